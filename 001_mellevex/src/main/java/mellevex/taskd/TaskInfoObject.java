/*
 * Exports one remote object whose calls run Taskd's static methods inside the daemon, so that
 * other local processes can steer its queue. main must run before stop. main sets the static
 * object and, when it had to create the registry itself, the static registry too. stop unbinds and
 * unexports whatever is set and then clears both fields. Only changeRelPriority wraps failures,
 * turning any Throwable into a RemoteException; the other calls return Taskd's result as it is.
 */
package mellevex.taskd;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * The server of TaskInfo in the daemon: each call is Taskd's method of the same name. main binds it as
 * "EradTaskInfo" in the RMI registry on 127.0.0.1:$RMIREGISTRY_PORT, creating the registry (on the
 * loopback only) when none runs there.
 */
public class TaskInfoObject extends UnicastRemoteObject implements TaskInfo
{
  public static final String NAME = "EradTaskInfo";

  private static TaskInfoObject s_object = null;
  private static Registry s_registry = null;

  /** sockets on the loopback only */
  private static class LoopbackSocketFactory implements RMIServerSocketFactory
  {
    public ServerSocket createServerSocket(int parPort) throws IOException
    {
      // A backlog of 0 lets ServerSocket use its default queue length, and binding to the loopback
      // address keeps remote hosts from connecting.
      return new ServerSocket(parPort, 0, InetAddress.getLoopbackAddress());
    }

    /**
     * All instances are equal, so RMI may treat two of these factories as one when it looks for a
     * listener to reuse.
     */
    public boolean equals(Object parOther)
    {
      return parOther instanceof LoopbackSocketFactory;
    }

    public int hashCode()
    {
      return LoopbackSocketFactory.class.hashCode();
    }
  }

  public TaskInfoObject() throws RemoteException
  {
    // Port 0 lets RMI pick any free port for the object, and the null client factory gives callers
    // plain default sockets.
    super(0, null, new LoopbackSocketFactory());
  }

  public static void main(String[] parArgs) throws Exception
  {
    // The stubs handed to clients carry this host name as the address to call back; a value
    // already set is kept.
    if (System.getProperty("java.rmi.server.hostname") == null)
      System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    // A value that is not a number makes parseInt throw, so main stops before anything is
    // exported.
    int port = Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"));
    s_object = new TaskInfoObject();
    // getRegistry makes no connection, so only the rebind below shows whether a registry answers
    // on the port.
    Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
    try
    {
      registry.rebind(NAME, s_object);
    }
    catch (RemoteException e)
    {
      // no registry runs there: the daemon holds it
      s_registry = LocateRegistry.createRegistry(port, null, new LoopbackSocketFactory());
      s_registry.rebind(NAME, s_object);
    }
    Helper.DEBUG("TaskInfoObject", NAME + " bound at 127.0.0.1:" + port);
  }

  public static void stop()
  {
    try
    {
      if (s_object != null)
      {
        // This uses the registry this process created, else the one main found running on the
        // port.
        Registry registry = (s_registry != null) ? s_registry
          : LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        registry.unbind(NAME);
        UnicastRemoteObject.unexportObject(s_object, true);
      }
      // A registry this process created is unexported after the object, which closes its listener
      // as well.
      if (s_registry != null)
        UnicastRemoteObject.unexportObject(s_registry, true);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("TaskInfoObject.stop", Helper.throwable2String(e));
    }
    // Both fields are cleared even after a failure, so a later main starts from nothing.
    s_object = null;
    s_registry = null;
  }

  public boolean changeRelPriority(String parJobID, int parRelPriority, String parSubjobID, String parTaskID) throws RemoteException
  {
    try
    {
      return Taskd.changeRelPriority(parJobID, parRelPriority, parSubjobID, parTaskID);
    }
    catch (Throwable t)
    {
      // The original failure is kept as the cause, so the caller sees why the change failed.
      throw new RemoteException("changeRelPriority " + parJobID + "/" + parSubjobID + "/" + parTaskID, t);
    }
  }

  public boolean suspend(String parJobID, String parSubjobID, String parTaskID)
  {
    return Taskd.suspend(parJobID, parSubjobID, parTaskID);
  }

  public boolean schedule(String parJobID, String parSubjobID, String parTaskID)
  {
    return Taskd.schedule(parJobID, parSubjobID, parTaskID);
  }

  public boolean schedule(String parTaskFileName)
  {
    return Taskd.schedule(parTaskFileName);
  }

  public boolean delete(String parJobID, String parSubjobID, String parTaskID)
  {
    return Taskd.delete(parJobID, parSubjobID, parTaskID);
  }

  public boolean delete(String parTaskFileName)
  {
    return Taskd.delete(parTaskFileName);
  }

  public boolean writeInfo(String[] parCodes, String parObjectType, String parStatus, String parFilterJobID)
  {
    return Taskd.writeInfo(parCodes, parObjectType, parStatus, parFilterJobID);
  }

  public String getJobInfo(String parJobID)
  {
    return Taskd.getJobInfo(parJobID);
  }

  public String getRelPriority(String parJobID)
  {
    return Taskd.getRelPriority(parJobID);
  }

  public boolean stopTaskd()
  {
    // Taskd.stop gives no result, so the caller always gets true once the stop has been asked for.
    Taskd.stop();
    return true;
  }
}
