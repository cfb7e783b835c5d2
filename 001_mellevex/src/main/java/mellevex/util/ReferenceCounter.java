package mellevex.util;

import java.io.File;
import java.util.Enumeration;

/**
 * The references held on a study directory ("STUDYDIR", key: the study uid) or on an object file
 * ("OBJECTFILE", key: "study uid/file name"): which referrers (tasks, child servers ...) still need it,
 * each with its count. While any reference is held the directory or file must be kept. They are kept in the
 * study's .info directory: references.rec for the directory, references.<file>.rec for an object.
 */
public class ReferenceCounter
{
  private String m_kind;
  private String m_key;
  private IMProperties m_referrers = new IMProperties();

  public ReferenceCounter(String parKind, String parKey)
  {
    m_kind = parKind;
    m_key = parKey;
  }

  /** reads the referrers held now */
  public void load()
  {
    synchronized (ReferenceCounter.class)
    {
      m_referrers = read(m_kind, m_key);
    }
  }

  public boolean containsReferrer(String parReferrer)
  {
    return m_referrers.getProperty(parReferrer) != null;
  }

  /** takes a reference for the referrer if it holds none */
  public void createReferrer(String parReferrer)
  {
    createReference(m_kind, m_key, parReferrer);
    load();
  }

  /** the referrer holds a reference (taken once, however often this is called) */
  public static void createReference(String parKind, String parKey, String parReferrer)
  {
    synchronized (ReferenceCounter.class)
    {
      IMProperties refs = read(parKind, parKey);
      if (refs.getProperty(parReferrer) == null)
      {
        refs.setProperty(parReferrer, "1");
        write(parKind, parKey, refs);
      }
    }
  }

  /** the referrer takes one more reference */
  public static void addReference(String parKind, String parKey, String parReferrer)
  {
    synchronized (ReferenceCounter.class)
    {
      IMProperties refs = read(parKind, parKey);
      refs.setProperty(parReferrer, "" + (count(refs, parReferrer) + 1));
      write(parKind, parKey, refs);
    }
  }

  /** the referrer gives back one reference */
  public static void removeReference(String parKind, String parKey, String parReferrer)
  {
    synchronized (ReferenceCounter.class)
    {
      IMProperties refs = read(parKind, parKey);
      int n = count(refs, parReferrer) - 1;
      if (n > 0)
        refs.setProperty(parReferrer, "" + n);
      else
        refs.remove(parReferrer);
      write(parKind, parKey, refs);
    }
  }

  private static int count(IMProperties parRefs, String parReferrer)
  {
    try
    {
      return Integer.parseInt(parRefs.getProperty(parReferrer, "0"));
    }
    catch (NumberFormatException e)
    {
      return 1;
    }
  }

  private static File file(String parKind, String parKey)
  {
    int slash = parKey.indexOf('/');
    String study = (slash < 0) ? parKey : parKey.substring(0, slash);
    String name = ("OBJECTFILE".equals(parKind) && slash > -1) ? "references." + parKey.substring(slash + 1) + ".rec"
      : "references.rec";
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info", name);
  }

  private static IMProperties read(String parKind, String parKey)
  {
    IMProperties refs = new IMProperties();
    refs.recRead(file(parKind, parKey).getPath());
    return refs;
  }

  private static void write(String parKind, String parKey, IMProperties parRefs)
  {
    File f = file(parKind, parKey);
    if (parRefs.isEmpty())
      f.delete();
    else
    {
      f.getParentFile().mkdirs();
      parRefs.recWrite(f.getPath());
    }
  }
}
