package mellevex.dcprocessing;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Sends DICOM objects to the devices, one sender for each thread of the task daemon (createProcess,
 * deleteProcess), through dcmtk's storescu ($DCMTK_HOME/bin/storescu). A device is a row of the devices
 * table ($TARGETTBL): ID, HOST, PORT, AETITLE (the called AE title). What storescu said on the last send
 * of a thread is kept in <working directory>/<thread>.log.
 */
public class SendMan
{
  /** how a send ended; isGood: the object needs no further send */
  public enum SendResult
  {
    SEND_OK(true, 0),
    /** sent; the peer asks for the whole study */
    SEND_OK_APPLY(true, 0),
    /** not sent: the peer takes no objects of its SOP class */
    SEND_OK_SOPLIST(true, 0),
    /** no such device */
    SEND_NODEVICE(false, 0),
    /** the peer can't be reached or refused it now: again later */
    SEND_RETRY(false, 1),
    /** the object can't be sent */
    SEND_FAILED(false, -1);

    private boolean m_good;
    private int m_exitCode;

    SendResult(boolean parGood, int parExitCode)
    {
      m_good = parGood;
      m_exitCode = parExitCode;
    }

    public boolean isGood()
    {
      return m_good;
    }

    /** the task's result for it (see mellevex.taskd.IMScript.runCommand) */
    public int getExitCode()
    {
      return m_exitCode;
    }
  }

  /** the device a thread sends to; host null if the devices table doesn't know it */
  private static class Sender
  {
    String m_peer;
    String m_host;
    String m_port;
    String m_aeTitle;
  }

  private String m_dir;
  private Hashtable<String, Sender> m_senders = new Hashtable<String, Sender>();

  public SendMan(String parDir)
  {
    m_dir = parDir;
    new File(parDir).mkdirs();
  }

  /**
   * Prepares the thread's sender for the peer.
   * @return false if it can't be prepared now (no storescu, the devices table can't be read)
   */
  public boolean createProcess(String parThread, String parPeer)
  {
    if (!new File(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/storescu").canExecute())
    {
      Helper.ERRORLOG("SendMan", "no storescu in " + IMEnvBase.getEnv("DCMTK_HOME") + "/bin");
      return false;
    }
    Sender sender = new Sender();
    sender.m_peer = parPeer;
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select HOST, PORT, AETITLE from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
      try
      {
        ps.setString(1, parPeer);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
          sender.m_host = rs.getString("HOST");
          sender.m_port = rs.getString("PORT");
          sender.m_aeTitle = rs.getString("AETITLE");
        }
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("SendMan.createProcess", Helper.throwable2String(e));
      return false;
    }
    m_senders.put(parThread, sender);
    return true;
  }

  public void deleteProcess(String parThread)
  {
    m_senders.remove(parThread);
  }

  /**
   * Sends the object (and the PbR, if not null) to the peer of the thread's sender in one association.
   * @param parJobID the job, for a peer server to join its tasks to (logged here: a DICOM device has no jobs)
   */
  public SendResult sendObject(String parThread, String parObject, String parPbR, String parJobID)
  {
    Sender sender = m_senders.get(parThread);
    if (sender == null)
    {
      Helper.ERRORLOG("SendMan.sendObject", "no sender prepared for " + parThread);
      return SendResult.SEND_RETRY;
    }
    if (sender.m_host == null)
      return SendResult.SEND_NODEVICE;

    List<String> cmd = new ArrayList<String>();
    cmd.add(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/storescu");
    cmd.add("-to");
    cmd.add("10");
    cmd.add("-ta");
    cmd.add("30");
    cmd.add("-td");
    cmd.add("60");
    if (sender.m_aeTitle != null && sender.m_aeTitle.length() > 0)
    {
      cmd.add("-aec");
      cmd.add(sender.m_aeTitle);
    }
    cmd.add(sender.m_host);
    cmd.add(sender.m_port == null ? "104" : sender.m_port);
    cmd.add(parObject);
    if (parPbR != null)
      cmd.add(parPbR);
    RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[cmd.size()]));
    String err = res.getError() == null ? "" : res.getError();
    Helper.writeTextFile(m_dir + "/" + parThread + ".log", "job " + parJobID + ": " + cmd + "\nexit " + res.getExitCode() + "\n" + err);

    if (res.getExitCode() == 0)
      return SendResult.SEND_OK;
    if (err.indexOf("No presentation context") > -1)
      return SendResult.SEND_OK_SOPLIST;
    if (err.indexOf("Bad DICOM file") > -1 || err.indexOf("cannot access file") > -1)
      return SendResult.SEND_FAILED;
    return SendResult.SEND_RETRY;
  }
}
