package oracle.spatial.elocation.dispatcher;

import java.util.ArrayList;
import java.util.Date;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;

//
// An implementation of a pool of agents, providing round-robin selection
// of agents at the component level.
//
public class AgentPool {
    private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.AgentPool");
    int count = 0;
    /**
     * Starts at -1 so the first getAgent() call picks index 0.
     */
    int next = -1;
    Agent[] agents = null;
    int capacity = 0;
    int size = 0;
    DaemonThread daemon =null;

    public AgentPool()
    {
        capacity = 128;
        agents = new Agent[capacity];
        size = 0;
    }

    public synchronized int size() {
        return this.size;
    }

    public synchronized void spawnDaemon() {
        // One daemon per pool. destroy() resets count to 0 so a new daemon can be spawned.
        if (count == 0) { // only one daemon thread is started
            ++count;

            daemon = new DaemonThread(this,60); // run daemon after every 60 seconds
            daemon.setDaemon(true); // so that the thread does not block the return of this JVM
            // we want the daemon to operate in the background
            daemon.setPriority(Thread.MIN_PRIORITY); // time slice of daemon is small
            daemon.start(); // start the daemon thread
            log.info("Daemon thread started.");
        }
    }

    /**
     * Duplicates are not checked. Use agentExists() first to avoid adding the same URL twice.
     */
    public synchronized int addAgent(Agent a)
    {
        // A null agent is ignored and the size is returned unchanged.
        if (a == null)
            return size; // null value do not count...

        // Capacity doubles when full, for example 128, 256, 512.
        if (size >= capacity) { // need to append; array is full
            // grow the array by doubling its size
            Agent agents_[] = new Agent[capacity*2];
            capacity *= 2;

            // copy old agents into new array
            System.arraycopy(this.agents,0,agents_,0,size);
            agents = agents_; // assign the new array out
        }

        // append the agent on the free index
        agents[size++] = a;
        return size;
    }

    public synchronized void removeAgent(Agent a)
    {
        int i = -1;
        int j;

        // Removes only the first match. Later entries shift one slot left, so round-robin order is
        // kept. An agent that is not in the pool leaves the pool unchanged.
        for (j=0; j < size; j++) {
            if (i < 0 && agents[j] == a) { // found it in array
                i = j;
            }

            if (i >= 0) {
                if (i <= j && j < (size-1))
                    agents[j] = agents[j+1];
            }
        }

        if (i >= 0)
            --size;
    }
    
    public synchronized boolean agentExists(String url)
    {
	for (int i=0; i < size; i++)
	    if (agents[i].url.equalsIgnoreCase(url))
		return true;
	return false;
    }

    public synchronized Agent getAgent()
        throws LBSException
    {
        if (size == 0) {
            throw new LBSException(LBSException.DISPATCHER, "No agent in pool.");
        }

        // Example with size 3: next goes -1, 0, 1, 2, 0. The modulo also brings next back in range
        // after removals.
        next = (++next) % size;
        Agent a = agents[next];
        int status = a.getStatus();
        if (status != Agent.STATUS_DEAD)
            return a;

        // looks like the agent is not up... find a new one that is alive
        for (int i=0; i<size; i++) {
            next = (++next) % size;
            if (agents[next].isAlive())
                return agents[next];
        }

        throw new LBSException(LBSException.DISPATCHER, "could not find an active agent.");
    }

    /**
     * i must lie in 0..size-1. There is no bounds check against size.
     */
    public synchronized Agent getAgent(int i) 
    {
        return agents[i];
    }

    public synchronized Agent getAgent(String url)
        throws LBSException    
    {
        if (size == 0) {
            throw new LBSException(LBSException.DISPATCHER, "No agent in pool.");
        }

        for (int i=0; i<size; i++) {
            Agent a = agents[i];
            if (a.url.equalsIgnoreCase(url))
                return a;
        }

        // An unknown URL returns null, while an empty pool throws.
        return null;
    }

    public synchronized void destroy() {
        if (daemon != null) {
            // Clear the flag before interrupting, so the daemon wakes from sleep and sees run is
            // false.
            daemon.markDead(); // ask thread to die..
            daemon.interrupt(); // signal the thread in case it is waiting on a sleep
            try {
                while (daemon.isAlive()) wait(100); // wait for the thread to die; waiting frees the pool for it
            } catch (InterruptedException e) {
                e.printStackTrace(System.err);
            } finally {
                daemon = null;
            }
        }

        for (int i=0; i<size; i++) {
            agents[i] = null;
        }
        
        // Resetting count lets spawnDaemon() start a new daemon.
        size = count = 0; 
    }

    public synchronized void inspectAllAgents()
    {
        for (int i=0; i < size; i++) {
            Agent a = agents[i];
            // Only logs and mails. Agent status is not changed here.
            if (!a.isAlive()) {
                String message = "****["+new Date()+"] detected a dead component ["+a.getURL()+"]***";
                log.error(message);
                if (Dispatcher.mailer != null)
                    Dispatcher.mailer.send("[ELOCATION ERROR] component(s) down",message);
            }
        }
    }

    /**
     * getServerStatus() also updates each agent's status. An empty pool returns null, not an empty
     * array.
     */
    public synchronized String[] reportAgentStatus() {
        ArrayList l = new ArrayList(size);
        for (int i=0; i < size; i++) {
            Agent a = agents[i];
            l.add(a.getServerStatus());
        }

        if (l.size() == 0)
            return null;

        return (String[])l.toArray(new String[l.size()]);
    }
}
