package mellevex.taskd;

/**
 * The counter of one resource (full dotted name) in Taskd: how many running tasks use it, and how many
 * may (-1: no limit).
 */
public class ResourceThreadObject
{
  private String m_name;
  private int m_maxThreadNum;
  private int m_actThreadNum = 0;

  public ResourceThreadObject(String parName, int parMaxThreadNum)
  {
    m_name = parName;
    m_maxThreadNum = parMaxThreadNum;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String parName)
  {
    m_name = parName;
  }

  public int getMaxThreadNum()
  {
    return m_maxThreadNum;
  }

  public void setMaxThreadNum(int parMaxThreadNum)
  {
    m_maxThreadNum = parMaxThreadNum;
  }

  public int getActThreadNum()
  {
    return m_actThreadNum;
  }

  public void countThread()
  {
    m_actThreadNum++;
  }

  public void threadOver()
  {
    if (m_actThreadNum > 0)
      m_actThreadNum--;
  }
}
