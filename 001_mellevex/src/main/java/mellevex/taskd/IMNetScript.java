package mellevex.taskd;

import java.util.Properties;

/**
 * A task script that talks to a peer: the tasks a thread runs one after the other for the same peer
 * (and the same "Batch." resource) share one batch (batchOpen/batchClose), i.e. one connection.
 */
public abstract class IMNetScript extends IMScript
{
  /** the peer (device id) of the task */
  protected abstract String getPeer(Properties parProps);
}
