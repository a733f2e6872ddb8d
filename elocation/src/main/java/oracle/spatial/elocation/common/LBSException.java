/*
 * Defines an exception that records a component code, creation time, host name, severity and an
 * optional nested cause. Every constructor stamps currentTime, which toString reads. toString
 * builds a multi-line report, and when a cause is set the printStackTrace overrides print that
 * report followed by the cause's trace instead of this exception's own trace.
 */
package oracle.spatial.elocation.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class LBSException extends Exception {
  public final static int UNKNOWN       = 0;
  public final static int GEOCODER      = 1;
  public final static int MAPPER        = 2;
  public final static int ROUTER        = 3;
  public final static int YP            = 4;
  public final static int DISPATCHER    = 10;

  public int componentId = 0;

  public String subComponent = "";
  public boolean isServer = true;
  public Date   currentTime = null;
  public String description = "";
  public int severityLevel = 0;
  /**
   * Static, so every instance shares one value, resolved once in the static initializer; it stays
   * empty if the local host name cannot be resolved.
   */
  public static String nodeName = "";

  /**
   * The cause is held here rather than passed to the superclass, so the printStackTrace overrides
   * print it explicitly.
   */
  public Throwable  detail = null;

  static {
    if (nodeName == null || nodeName.equals("")) {
      try {
        nodeName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
      }
    }
  }

  public LBSException() {
    super();
    currentTime = new Date();
  }

  public LBSException(String msg) {
    super(msg);
    currentTime = new Date();
  }

  public LBSException(String msg, Throwable e) {
    super(msg);
    currentTime = new Date();
    detail = e;
  }

  public LBSException(int component, String msg) {
    super(msg);
    this.componentId = component;
    currentTime = new Date();
  }

  public LBSException(int component, String msg, Throwable e) {
    super(msg);
    this.componentId = component;
    currentTime = new Date();
    detail = e;
  }

  /**
   * No message is passed on, so toString prints "Message:null".
   */
  public LBSException(int component, Throwable e) {
    this.componentId = component;
    detail = e;
    currentTime = new Date();
  }

  public String toString() {
    String nl = "\n";
    String msg = "Message:"+this.getMessage()+nl;
    msg += currentTime.toString()+nl;
    msg += "Machine Node Name: "+nodeName+nl;
    msg += "Component: ";
    // Codes without a label, such as UNKNOWN (0), append nothing, so "Sub-Component: " follows on
    // the same line.
    if (componentId == GEOCODER)
      msg += "Geocoder\n";
    else
    if (componentId == MAPPER)
      msg += "Mapper\n";
    else
    if (componentId == ROUTER)
      msg += "Router\n";
    else
    if (componentId == YP)
      msg += "Yellow Pages\n";
    else
    if (componentId == DISPATCHER)
      msg += "Dispatcher\n";

    msg += "Sub-Component: "+subComponent+nl;
    if (isServer)
      msg+= "Server Side"+nl;
    else
      msg+= "Client Side\n";

    msg += "Severity: "+severityLevel+nl;
    msg += "Description: "+description;

    if (detail != null) {
      msg += "Nested exception is:\n";
      msg += detail.toString();
    }
    return msg;
  }

  public void printStackTrace(PrintStream ps)
  {
    if (detail == null) {
      super.printStackTrace(ps);
    } else {
      // Locking the stream keeps the report and the nested trace together when other threads write
      // to it.
      synchronized(ps) {
        ps.println(this);
        detail.printStackTrace(ps);
      }
    }
  }

  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintWriter pw) {
    if (detail == null) {
      super.printStackTrace(pw);
    } else {
      synchronized(pw) {
	pw.println(this);
	detail.printStackTrace(pw);
      }
    }
  }
}
