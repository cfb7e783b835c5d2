package mellevex.dicom;

/**
 * A DICOM data element tag: group and element, e.g. (0032,000C) Study Priority ID.
 */
public class DicomTag
{
  private int m_group;
  private int m_element;

  public DicomTag(int parGroup, int parElement)
  {
    m_group = parGroup;
    m_element = parElement;
  }

  /** "gggg,eeee" in hex, as dcmtk's tools take a tag */
  public String toString()
  {
    return String.format("%04x,%04x", m_group, m_element);
  }
}
