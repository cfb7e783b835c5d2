package mellevex.util;

import java.io.File;

/**
 * A configuration read from a file.
 */
public interface Configuration
{
  /** reads the file; false if it can't be read */
  public boolean load(File parFile);
}
