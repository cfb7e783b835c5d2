package mellevex.jsputil;

/**
 * One entry of an order's attachment list (AttachmentManager.listAttachments):
 * its title, its kind and the URL of the page that shows it. The page reads the
 * fields.
 */
public class Info
{
  public final String title;
  public final TYPE type;
  public final String url;

  public Info(String parTitle, TYPE parType, String parUrl)
  {
    title = parTitle;
    type = parType;
    url = parUrl;
  }

  public String toString()
  {
    return title+" ("+type+"): "+url;
  }
}
