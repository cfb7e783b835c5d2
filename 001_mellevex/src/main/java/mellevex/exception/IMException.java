package mellevex.exception;

/**
 * A failure the user is told about: its message is shown on the page.
 */
public class IMException extends Exception
{
  public IMException()
  {
    super();
  }

  public IMException(String parMessage)
  {
    super(parMessage);
  }
}
