package mellevex.jsputil;

/**
 * The kind of an attachment as the attachment pages show it: a PDF document, or
 * an image (a page of a scan) shown as JPEG.
 */
public enum TYPE
{
  PDF,
  JPEG
}
