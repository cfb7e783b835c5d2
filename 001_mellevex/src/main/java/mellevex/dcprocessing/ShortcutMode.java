package mellevex.dcprocessing;

/**
 * What an edit of a study with a shortcut (a study standing for another, its source) changes: NONE the
 * study alone; STUDY the source study and the rows of the shortcut too; SHORTCUT_DETACH the shortcut
 * alone, which from then on is edited on its own (EditShortcut=true of its .info/shortcut.cfg).
 */
public enum ShortcutMode
{
  NONE("none"), STUDY("study"), SHORTCUT_DETACH("detach");

  private String m_value;

  ShortcutMode(String parValue)
  {
    m_value = parValue;
  }

  /** the value of the edit form's cShortcutMode */
  public String getValue()
  {
    return m_value;
  }

  /** whether the edit changes the shortcut rather than its source study */
  public boolean isEditShortcut()
  {
    return this == SHORTCUT_DETACH;
  }
}
