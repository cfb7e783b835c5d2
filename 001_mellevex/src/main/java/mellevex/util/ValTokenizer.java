package mellevex.util;

/**
 * Splits a text into the non-empty values between a delimiter (e.g. the lines of
 * a command's output); a null text has none.
 */
public class ValTokenizer
{
  private String m_text;
  private char m_delim;
  private int m_pos = 0;

  public ValTokenizer(String parText, char parDelim)
  {
    m_text = (parText == null) ? "" : parText;
    m_delim = parDelim;
    skipDelims();
  }

  public boolean hasMoreTokens()
  {
    return m_pos < m_text.length();
  }

  public String nextToken()
  {
    int end = m_text.indexOf(m_delim,m_pos);
    if (end < 0) end = m_text.length();
    String token = m_text.substring(m_pos,end);
    m_pos = end;
    skipDelims();
    return token;
  }

  private void skipDelims()
  {
    while (m_pos < m_text.length() && m_text.charAt(m_pos) == m_delim) m_pos++;
  }
}
