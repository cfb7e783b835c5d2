package mellevex.util;

/**
 * Reads the options of a command line as POSIX getopt does. The spec lists the
 * option letters, a letter followed by ':' takes an argument ("s:f:H:E").
 * Options end at the first argument that isn't one, or after "--". An unknown
 * option or a missing argument gives "?" and counts as an error.
 */
public class GetOpt
{
  private String[] m_args;
  private String m_spec;
  private int m_index = 0;
  private int m_charPos = 1;
  private String m_argument = null;
  private int m_errors = 0;

  public GetOpt(String[] parArgs, String parSpec)
  {
    m_args = parArgs;
    m_spec = parSpec;
  }

  /** the next option letter, null when there are no more */
  public String getNextOption()
  {
    m_argument = null;
    if (m_charPos == 1)
    {
      if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() < 2)
        return null;
      if ("--".equals(m_args[m_index]))
      {
        m_index++;
        return null;
      }
    }
    String arg = m_args[m_index];
    char c = arg.charAt(m_charPos++);
    boolean last = m_charPos >= arg.length();
    int at = m_spec.indexOf(c);
    if (c == ':' || at < 0)
    {
      m_errors++;
      nextArg(last);
      return "?";
    }
    if (at+1 < m_spec.length() && m_spec.charAt(at+1) == ':')
    {
      if (!last)
        m_argument = arg.substring(m_charPos);
      else if (m_index+1 < m_args.length)
        m_argument = m_args[++m_index];
      else
      {
        m_errors++;
        nextArg(true);
        return "?";
      }
      nextArg(true);
    }
    else
      nextArg(last);
    return String.valueOf(c);
  }

  /** the argument of the option just read */
  public String getArgument()
  {
    return m_argument;
  }

  /** the number of errors so far, 0 if none */
  public int getError()
  {
    return m_errors;
  }

  private void nextArg(boolean parDone)
  {
    if (parDone)
    {
      m_index++;
      m_charPos = 1;
    }
  }
}
