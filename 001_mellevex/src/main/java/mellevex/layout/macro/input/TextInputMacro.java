package mellevex.layout.macro.input;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The text input of a layout. A text kept also as HTML (the formatted version the editor made) is
 * stored with the checksum of its plain text: when the plain text no longer matches it, it was
 * changed without the editor and the HTML version is out of date.
 */
public class TextInputMacro
{
  /** the checksum of a text (MD5, 32 hex digits); null is taken as "" */
  public static String createChecksum(String parText)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("MD5").digest(
        ((parText == null) ? "" : parText).getBytes(StandardCharsets.UTF_8));
      return String.format("%032x",new BigInteger(1,digest));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
