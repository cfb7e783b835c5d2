package mellevex.actions;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * An action run on the studies of a user's list (e.g. "Fax Report"). The list's page makes the action for
 * the user (initProp) and the list (setList), shows its settings in the list's form (getSubmitForm, the
 * JavaScript doSubmit checking the form; createParamInput, its rows), keeps what the form posts
 * (processParamInput, into m_prop, stored with the list under getExtension()) and runs it on the list's new
 * studies (runActions, each by runAction1, while m_lockManager holds the list's lock).
 */
public abstract class DcAction
{
  /** the action's settings */
  protected Properties m_prop;
  protected String m_user;
  protected String m_list;
  protected ActionLockManager m_lockManager = new ActionLockManager();

  /** the list the action runs on */
  public void setList(String parList)
  {
    m_list = parList;
  }

  public abstract void initProp(String parUser);

  public abstract String getSubmitForm();

  public abstract String createParamInput(IMSession parSession);

  public abstract void processParamInput(Map<String,String[]> parParams, IMSession parSession);

  public abstract String getExtension();

  public abstract String getName();

  public abstract void readConfig();

  /** runs the action on the studies parUids (separated by spaces), writing its progress to the page */
  public abstract void runActions(IMSession parSession, String parUids) throws Exception;

  public abstract void runAction1(IMSession parSession, String parUid) throws IOException;

  /** the action's code (the operation log's) */
  public abstract String getFID();
}
