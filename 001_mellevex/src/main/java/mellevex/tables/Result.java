package mellevex.tables;

/**
 * The rows of a table's contents, read one after the other: next() moves to the
 * next row (false after the last), getValue(field) gives the current row's value
 * of a field.
 */
public abstract class Result
{
  public abstract boolean next();

  public abstract String getValue(String field);
}
