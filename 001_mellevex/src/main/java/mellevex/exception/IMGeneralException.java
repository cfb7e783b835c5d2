package mellevex.exception;

/**
 * A user-facing error with the page to go back to and the title of the error page.
 */
public class IMGeneralException extends IMException
{
  public final String m_backPage;
  public final String m_title;
  public final Object m_details;

  public IMGeneralException(String parMessage, String parBackPage, String parTitle, Object parDetails)
  {
    super(parMessage);
    m_backPage = parBackPage;
    m_title = parTitle;
    m_details = parDetails;
  }
}
