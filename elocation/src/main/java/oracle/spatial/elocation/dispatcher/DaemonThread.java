package oracle.spatial.elocation.dispatcher;

import java.util.Date;

import oracle.spatial.util.Logger;

public class DaemonThread extends Thread {
  private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.DaemonThread");
  /**
   * In seconds. It is multiplied by 1000 for sleep().
   */
  int pollInterval;
  AgentPool pool;
  /**
   * Cleared by markDead(). The loop ends after the current probe.
   */
  volatile boolean run;
	
  public DaemonThread(AgentPool pool, int pollIntervalSeconds) {
    this.pool = pool;
    this.run = true;
    this.pollInterval = pollIntervalSeconds;
  }

  public void run()
  {
    while (run) {
      try {			
	      // size() is re-read on every step, so changes to the pool during a pass are picked up.
	      for (int i=0; run && i<pool.size(); i++) {
	        Agent a = pool.getAgent(i);
	        if (!a.isAlive()) {
	          // Mail only when an agent first goes dead, so an agent that stays down is reported
	          // once until it is marked alive again.
	          if (run && a.getStatus() != Agent.STATUS_DEAD) {
    	        a.markDead();
	            String message = "****["+new Date()+"] detected a dead component ["+a.getURL()+"]***";
	            log.warn(message);
	            if (Dispatcher.mailer != null)
	                Dispatcher.mailer.send("[LBS ERROR] component(s) down",message);
	        }
	      } else // component is alive, make sure that it is marked alive
		a.markAlive();
	    }
	} catch (Exception e) {
	  // errors while polling are ignored; the next poll retries
	}

        try {
            if (run) sleep(pollInterval*1000);
        } catch (InterruptedException e) {
            // ignore interrupts; we were probably called to destroy this thread...
        }
    }
  }

  public void markDead() {
    this.run = false;
  }
}
