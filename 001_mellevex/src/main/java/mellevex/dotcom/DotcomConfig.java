package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The server network ("dotcom") as this server sees it: the settings $CONF/dotcom.cfg over
 * $DOTCOM_HOME/cfg/dotcom.cfg, DEVICE_ID (this server's device id), SERVERS (the ids of the network's
 * servers; this one is always among them), PARENT_<id> (the server above a server; none: it is at the top)
 * and PARENT_DB_ONLY ("yes": a parent server keeps only the database of the studies, not their objects).
 * The default is a network of one server: it has no parent and no children, and so a single cluster.
 */
public class DotcomConfig
{
  private IMProperties m_settings;

  private DotcomConfig(IMProperties parSettings)
  {
    m_settings = parSettings;
  }

  private static IMProperties getSettings()
  {
    return IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/dotcom.cfg", IMEnvBase.getEnv("DOTCOM_HOME") + "/cfg/dotcom.cfg");
  }

  /** the network as it is configured now */
  public static DotcomConfig getConfig()
  {
    return new DotcomConfig(getSettings());
  }

  /** the servers of the network, this one first */
  public String[] getServers()
  {
    List<String> servers = new ArrayList<String>();
    servers.add(m_settings.getProperty("DEVICE_ID", "").trim());
    StringTokenizer st = new StringTokenizer(m_settings.getProperty("SERVERS", ""));
    while (st.hasMoreTokens())
    {
      String id = st.nextToken();
      if (!servers.contains(id))
        servers.add(id);
    }
    return servers.toArray(new String[0]);
  }

  /** the server above a server, null at the top */
  private String getParent(String parServer)
  {
    String parent = m_settings.getProperty("PARENT_" + parServer, "").trim();
    return "".equals(parent) ? null : parent;
  }

  /** the servers right below a server */
  private String[] getChildren(String parServer)
  {
    List<String> children = new ArrayList<String>();
    String[] servers = getServers();
    for (int i = 0; i < servers.length; i++)
      if (parServer.equals(getParent(servers[i])))
        children.add(servers[i]);
    return children.toArray(new String[0]);
  }

  /** a server of the network and the servers below it (none for a server not in the network) */
  public Collection<String> getSubtree(String parServer)
  {
    List<String> tree = new ArrayList<String>();
    if (Arrays.asList(getServers()).contains(parServer))
      tree.add(parServer);
    for (int i = 0; i < tree.size(); i++)
      for (String child : getChildren(tree.get(i)))
        if (!tree.contains(child))
          tree.add(child);
    return tree;
  }

  /** this server */
  public static DotcomDevice selfDevice() throws IMException
  {
    DotcomConfig config = getConfig();
    String id = config.m_settings.getProperty("DEVICE_ID", "").trim();
    if ("".equals(id))
      throw new IMException("dotcom.cfg names no DEVICE_ID for this server");
    return new DotcomDevice(id, config.getParent(id), config.getChildren(id));
  }

  public static boolean isParentDbOnly()
  {
    return "yes".equals(getSettings().getProperty("PARENT_DB_ONLY", "no"));
  }

  /** whether the network has more than one top server (cluster) */
  public static boolean hasMultipleClusters()
  {
    DotcomConfig config = getConfig();
    String[] servers = config.getServers();
    int tops = 0;
    for (int i = 0; i < servers.length; i++)
      if (config.getParent(servers[i]) == null)
        tops++;
    return tops > 1;
  }
}
