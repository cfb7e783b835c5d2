package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Something a table offers for a row (a link, a checkbox) or, in the header, for the checked rows.
 * Its HTML may name fields of the row as $$CODE$$: they are replaced by the row's (URL-encoded) values,
 * "null" for a field the row hasn't.
 */
public abstract class Action
{
  private static final Pattern FIELD = Pattern.compile("\\$\\$(\\w+)\\$\\$");

  /** the HTML for the current row of the result; in a header the row is null */
  public abstract String getHtml(Result parRow, IMSession parSession);

  /** the fields of the row the action reads */
  public Set<String> getFields()
  {
    return new HashSet<String>();
  }

  /** the fields named $$CODE$$ in the text */
  protected static Set<String> fieldsOf(String parText)
  {
    Set<String> fields = new HashSet<String>();
    Matcher m = FIELD.matcher(parText == null ? "" : parText);
    while (m.find())
      fields.add(m.group(1));
    return fields;
  }

  /** the text with $$CODE$$ replaced by the row's values */
  protected static String fillIn(String parText, Result parRow)
  {
    Matcher m = FIELD.matcher(parText);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = (parRow == null) ? null : parRow.getValue(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "null" : Helper.URLEncode(value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
