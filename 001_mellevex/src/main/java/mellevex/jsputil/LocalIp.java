package mellevex.jsputil;

import com.hs.erad.Helper;

import java.util.StringTokenizer;

/**
 * Whether a client's IP address belongs to a set of addresses kept in a file, one
 * pattern a line: an address (10.0.1.7), an address with '*' for any number in
 * some places (10.0.1.*), or a network in CIDR notation (10.0.1.0/24). Blank lines
 * and '#' comments are skipped; a missing file holds no address.
 */
public class LocalIp
{
  public static boolean isLocal(String parIP, String parCfgFile)
  {
    String text = Helper.readTextFile(parCfgFile);
    long ip = toNumber(parIP);
    if (text == null || ip < 0)
      return false;
    StringTokenizer lines = new StringTokenizer(text,"\r\n");
    while (lines.hasMoreTokens())
    {
      String pattern = lines.nextToken().trim();
      if (pattern.length() == 0 || pattern.startsWith("#"))
        continue;
      if (matches(parIP,ip,pattern))
        return true;
    }
    return false;
  }

  private static boolean matches(String parIP, long parNumber, String parPattern)
  {
    int slash = parPattern.indexOf('/');
    if (slash != -1)
    {
      long net = toNumber(parPattern.substring(0,slash));
      int bits;
      try
      {
        bits = Integer.parseInt(parPattern.substring(slash+1).trim());
      }
      catch (NumberFormatException e)
      {
        return false;
      }
      if (net < 0 || bits < 0 || bits > 32)
        return false;
      long mask = (0xffffffffL << (32-bits)) & 0xffffffffL;
      return (parNumber & mask) == (net & mask);
    }
    String[] want = parPattern.split("\\.");
    String[] have = parIP.trim().split("\\.");
    if (want.length != 4)
      return false;
    for (int i=0; i<4; i++)
    {
      if (!"*".equals(want[i]) && toPart(want[i]) != toPart(have[i]))
        return false;
    }
    return true;
  }

  /** a dotted IPv4 address as a number, -1 if it is none */
  private static long toNumber(String parIP)
  {
    if (parIP == null)
      return -1;
    String[] parts = parIP.trim().split("\\.");
    if (parts.length != 4)
      return -1;
    long number = 0;
    for (int i=0; i<4; i++)
    {
      int part = toPart(parts[i]);
      if (part < 0)
        return -1;
      number = (number << 8) | part;
    }
    return number;
  }

  private static int toPart(String parPart)
  {
    try
    {
      int part = Integer.parseInt(parPart.trim());
      return (part >= 0 && part <= 255) ? part : -1;
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
}
