package mellevex.util;

/**
 * Splits a text at every delimiter, keeping empty tokens: "a,,b," gives
 * "a", "", "b", "" (the columns of a row, an empty one standing for no value).
 */
public class IMStringTokenizer
{
  private String m_text;
  private char m_delim;
  private int m_pos = 0;

  public IMStringTokenizer(String parText, char parDelim)
  {
    m_text = parText;
    m_delim = parDelim;
  }

  public boolean hasMoreTokens()
  {
    return m_pos <= m_text.length();
  }

  public String nextToken()
  {
    int end = m_text.indexOf(m_delim,m_pos);
    if (end < 0) end = m_text.length();
    String token = m_text.substring(m_pos,end);
    m_pos = end+1;
    return token;
  }
}
