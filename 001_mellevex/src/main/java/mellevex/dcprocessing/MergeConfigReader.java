package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Configuration;

import java.io.File;

/**
 * The merge settings of the server, $CONF/merge.cfg (lines "FIELD S" soft, "FIELD H" hard, "FIELD M" the
 * default, as Merge.writeMergeConfig writes them), read again when the file changed.
 */
class MergeConfigReader
{
  private File m_file = new File(IMEnvBase.getEnv("CONF") + "/merge.cfg");
  private long m_loaded = -1;
  private long m_length = -1;
  private MergeConfiguration m_configuration = new MergeConfiguration();

  /** reads the file if it changed since it was read (no file: no hard and no soft fields) */
  public synchronized void checkAndLoad()
  {
    long modified = m_file.exists() ? m_file.lastModified() : 0;
    if (modified == m_loaded && m_file.length() == m_length)
      return;
    MergeConfiguration configuration = new MergeConfiguration();
    if (modified == 0 || configuration.load(m_file))
    {
      m_configuration = configuration;
      m_loaded = modified;
      m_length = m_file.length();
    }
  }

  public synchronized Configuration getConfiguration()
  {
    return m_configuration;
  }
}
