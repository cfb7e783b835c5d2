package mellevex.layout;

/**
 * The mode a layout is shown in (LayoutPart.VIEWING, EDITING, BATCHAPPROVING). A mode may be a kind
 * of another: BATCHAPPROVING is a kind of EDITING. equals takes a mode for its kind too,
 * equalsStrict only for itself.
 */
public class OperatingMode
{
  private String m_name;
  private OperatingMode m_kindOf;

  OperatingMode(String parName, OperatingMode parKindOf)
  {
    m_name = parName;
    m_kindOf = parKindOf;
  }

  public boolean equalsStrict(OperatingMode parMode)
  {
    return this == parMode;
  }

  /** the same mode, or one is a kind of the other */
  public boolean equals(Object parMode)
  {
    return this == parMode
      || (parMode instanceof OperatingMode && (m_kindOf == parMode || ((OperatingMode) parMode).m_kindOf == this));
  }

  public int hashCode()
  {
    return (m_kindOf == null) ? m_name.hashCode() : m_kindOf.hashCode();
  }

  public String toString()
  {
    return m_name;
  }
}
