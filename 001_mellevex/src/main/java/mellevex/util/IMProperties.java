package mellevex.util;

import com.hs.erad.Helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;

/**
 * Properties kept in "rec" files, the shell-style settings files of the server:
 * one KEY="value" a line, '#' comments and blank lines skipped. Inside the quotes
 * \" \\ and \n stand for a quote, a backslash and a line break; an unquoted value
 * is taken as it stands. Mode 1 reads a Java properties file (.prp) instead.
 */
public class IMProperties extends Properties
{
  public void recRead(String parFile)
  {
    recRead(parFile,0);
  }

  /** reads the file into these properties; a missing file adds nothing */
  public void recRead(String parFile, int parMode)
  {
    if (parFile == null) return;
    try
    {
      InputStream in = new FileInputStream(parFile);
      try
      {
        if (parMode == 1)
          load(in);
        else
          recLoad(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // A missing or unreadable file is logged only at debug level. Any keys read before a failure
      // stay set.
      Helper.DEBUG("IMProperties.recRead",parFile+": "+e);
    }
  }

  public void recLoad(InputStream parIn) throws IOException
  {
    // ISO-8859-1 maps each byte to one char and back, so a file written by recWrite reads back
    // unchanged.
    BufferedReader br = new BufferedReader(new InputStreamReader(parIn,"ISO-8859-1"));
    String line;
    while (null != (line = br.readLine()))
    {
      line = line.trim();
      int eq = line.indexOf('=');
      // eq < 1 skips lines without '=' (blank lines among them) and lines that start with '=',
      // which would give an empty key.
      if (line.startsWith("#") || eq < 1) continue;
      String value = line.substring(eq+1).trim();
      // Requiring length > 1 stops a lone quote from being taken as a quoted empty value. For
      // example, KEY="a\"b" gives a"b.
      if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
        value = unquote(value.substring(1,value.length()-1));
      setProperty(line.substring(0,eq).trim(),value);
    }
  }

  /** writes all properties, sorted by key, as a rec file */
  public void recWrite(String parFile)
  {
    String[] keys = stringPropertyNames().toArray(new String[0]);
    // Sorting the keys makes the same properties always give the same file.
    Arrays.sort(keys);
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<keys.length; i++)
      sb.append(keys[i]).append("=\"").append(quote(getProperty(keys[i]))).append("\"\n");
    try
    {
      // The file is overwritten in place.
      Writer out = new OutputStreamWriter(new FileOutputStream(parFile),"ISO-8859-1");
      try
      {
        out.write(sb.toString());
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      Helper.ERRORLOG("IMProperties.recWrite",parFile+": "+e);
    }
  }

  public static String readValueFromFile(String parFile, String parKey, int parMode)
  {
    IMProperties prop = new IMProperties();
    prop.recRead(parFile,parMode);
    return prop.getProperty(parKey);
  }

  /** sets one key of a rec file, keeping its others */
  public static void setValueInFile(String parFile, String parKey, String parValue)
  {
    IMProperties prop = new IMProperties();
    // Comments and lines that aren't KEY=value are dropped when the file is rewritten.
    prop.recRead(parFile);
    prop.setProperty(parKey,parValue);
    prop.recWrite(parFile);
  }

  private static String quote(String parValue)
  {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<parValue.length(); i++)
    {
      char c = parValue.charAt(i);
      if (c == '"' || c == '\\')
        sb.append('\\').append(c);
      else if (c == '\n')
        sb.append("\\n");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private static String unquote(String parValue)
  {
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<parValue.length(); i++)
    {
      char c = parValue.charAt(i);
      // A backslash at the end is kept as is. An escaped character other than n stands for itself.
      if (c == '\\' && i+1 < parValue.length())
      {
        c = parValue.charAt(++i);
        sb.append(c == 'n' ? '\n' : c);
      }
      else
        sb.append(c);
    }
    return sb.toString();
  }
}
