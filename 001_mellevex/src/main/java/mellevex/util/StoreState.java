package mellevex.util;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The store state of a study: the rec file .info/storestate.rec of its directory, written by the
 * DICOM receiver and the tasks. Its attributes: OwnerDevice (the server that owns the study),
 * SourceDevice, ForwardDevices (the devices a new object is forwarded to, separated by blanks),
 * StagedDevices (servers holding a copy), DotcomDevices (servers of the network holding it),
 * ArchiveDevice (where it is archived: a device, "@TOP", or "<external store>@<device>"),
 * Retrieved ("yes" for a study retrieved from the archive), Folder and SourceStudy (copies, derived studies).
 */
public class StoreState
{
  private String m_studyUID;
  private int m_mode = 0;
  private IMProperties m_attributes = new IMProperties();

  public StoreState(String parStudyUID)
  {
    m_studyUID = parStudyUID;
  }

  /** 0: read only, 1: modify may write */
  public void setMode(int parMode)
  {
    m_mode = parMode;
  }

  private File getFile()
  {
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_studyUID) + "/.info/storestate.rec");
  }

  /**
   * Reads the attributes.
   * @return false if the study has no store state
   * @throws IMException if it can't be read
   */
  public boolean load() throws IMException
  {
    m_attributes = new IMProperties();
    File f = getFile();
    if (!f.exists())
      return false;
    try
    {
      InputStream in = new FileInputStream(f);
      try
      {
        m_attributes.recLoad(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new IMException("can't read " + f + ": " + e.getMessage());
    }
    return true;
  }

  public String getAttribute(String parName)
  {
    return m_attributes.getProperty(parName);
  }

  public String getAttribute(String parName, String parDefault)
  {
    return m_attributes.getProperty(parName, parDefault);
  }

  /**
   * the study this one is a shortcut of (its attribute SourceStudy), with parDeep followed on to a
   * study that is none; the study itself when it is no shortcut
   */
  public String getSourceStudy(boolean parDeep)
  {
    String study = m_studyUID;
    String source = getAttribute("SourceStudy");
    Set<String> seen = new LinkedHashSet<String>();
    while (source != null && !"".equals(source) && seen.add(study))
    {
      study = source;
      if (!parDeep)
        break;
      StoreState state = new StoreState(source);
      try
      {
        state.load();
      }
      catch (IMException e)
      {
        break;
      }
      source = state.getAttribute("SourceStudy");
    }
    return study;
  }

  private Set<String> getList(String parName)
  {
    Set<String> set = new LinkedHashSet<String>(Arrays.asList(getAttribute(parName, "").trim().split("\\s+")));
    set.remove("");
    return set;
  }

  public Set<String> getStagedDevices()
  {
    return getList("StagedDevices");
  }

  public String[] getDotcomDevices()
  {
    return getList("DotcomDevices").toArray(new String[0]);
  }

  public String getArchiveDevice()
  {
    return getAttribute("ArchiveDevice");
  }

  /** the neighbour of this server on the way to the archive device, null if this server archives */
  public String getNextToArchiveDevice(DotcomDevice parSelf) throws IMException
  {
    String archive = getArchiveDevice();
    if (archive == null)
      return null;
    if ("@TOP".equals(archive))
      return parSelf.getParent();
    return nextTo(parSelf, archive.substring(archive.indexOf('@') + 1));
  }

  /** the neighbour of this server on the way to the owner of the study, null if this server owns it */
  public String getNextToStudyTop(DotcomDevice parSelf) throws IMException
  {
    String owner = getAttribute("OwnerDevice");
    return (owner == null) ? null : nextTo(parSelf, owner);
  }

  /** the way to a server not below this one leads up through the parent */
  private String nextTo(DotcomDevice parSelf, String parDevice) throws IMException
  {
    if (parDevice.equals(parSelf.getId()))
      return null;
    if (parSelf.isChild(parDevice) || parSelf.isParent(parDevice))
      return parDevice;
    if (parSelf.getParent() == null)
      throw new IMException("no way from " + parSelf.getId() + " to the device " + parDevice);
    return parSelf.getParent();
  }

  /**
   * Changes the loaded attributes and writes them: "--setstaged DEVICE" adds a staged device,
   * "--archive @Archive-WHERE" sets the archive device.
   * @throws IMException in the read only mode, for an unknown option, or if it can't be written
   */
  public void modify(Vector parArgs) throws IMException
  {
    if (m_mode != 1)
      throw new IMException("the store state of " + m_studyUID + " is read only");
    for (int i = 0; i + 1 < parArgs.size(); i += 2)
    {
      String option = (String) parArgs.get(i);
      String value = (String) parArgs.get(i + 1);
      if ("--setstaged".equals(option))
      {
        Set<String> staged = getList("StagedDevices");
        staged.add(value);
        StringBuffer sb = new StringBuffer();
        for (String dev : staged)
          sb.append(dev).append(' ');
        m_attributes.setProperty("StagedDevices", sb.toString().trim());
      }
      else if ("--archive".equals(option) && value.startsWith("@Archive-"))
        m_attributes.setProperty("ArchiveDevice", value.substring("@Archive-".length()));
      else
        throw new IMException("unknown store state change: " + option + " " + value);
    }
    File f = getFile();
    f.getParentFile().mkdirs();
    m_attributes.recWrite(f.getPath());
    if (!f.exists())
      throw new IMException("can't write " + f);
  }
}
