/*
 * Caps how many user IDs may hold a session at once, with all state in static fields shared by the
 * whole JVM. sessionTable maps each ID to a timestamp in milliseconds. sessionStack orders the IDs
 * from least recently touched at index 0 to most recent on top. sessionControl is the synchronized
 * entry point: it checks or admits an ID, refreshes or extends it, or changes the limit. A new ID
 * gets in when the table is below the limit, or when the bottom ID's timestamp is more than
 * TIME_OUT_SECONDS old, in which case that bottom ID is evicted.
 */
package oracle.spatial.elocation.webpage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

public class UserLimitControl {
  final public static int IS_SESSION_ALLOWED = 0;
  final public static int SET_SESSION_ACTIVE = 1;
  final public static int UPDATE_SESSION = 2;
  final public static int SET_USER_LIMIT = 3;
  /**
   * An idle session may be evicted once its stored time is more than 60 seconds in the past.
   */
  final static int TIME_OUT_SECONDS = 60;
  /**
   * SET_SESSION_ACTIVE stores now plus 120 seconds, so that session cannot be evicted for 180
   * seconds after the call.
   */
  final static int MAXIMUM_ACTIVE_TIME = 2 * 60;
  static int MAXIMUM_NUMBER_OF_USER = 3;
  static Stack sessionStack = new Stack();
  static Hashtable sessionTable = new Hashtable();
  static Random random = new Random();
  static boolean critical_free = true;

  static boolean userSessionIsActive(String userID) {
    if (userID == null)
      return false;
    Long time = (Long)sessionTable.get(userID);
    if (time == null)
      return false;
    return true;
  }

  /**
   * Checks only the bottom of the stack. With a limit of 3 and three IDs, a bottom ID last touched
   * 70 s ago is evicted and false is returned; one touched 30 s ago gives true.
   */
  static boolean userLimitReached() {
    if (sessionTable.size() < MAXIMUM_NUMBER_OF_USER)
      return false;
    String uid = (String)sessionStack.get(0);
    Long time = (Long)sessionTable.get(uid);

    // A stack entry with no table entry means the two structures disagree. Both are printed, the
    // stray entry is dropped, and the limit is still reported as reached.
    if (time == null) {
      displayStack();
      displayTable();

      if (uid != null) {
        sessionStack.remove(0);
        sessionTable.remove(uid);
      }

      return true;
    }

    if ((System.currentTimeMillis() - time.longValue()) > (TIME_OUT_SECONDS * 1000)) {
      sessionStack.remove(0);
      sessionTable.remove(uid);
      return false;
    }
    else
      return true;
  }

  public static boolean isUserIDValid (String uid) {
    if (uid == null || uid.trim().length() == 0)
      return false;

    return true;
  }

  private static void displayStack() {
    Stack tmp = new Stack();
    System.out.println("Session Stack:");
    for (int i = sessionStack.size() - 1; i >=0; i--)
      System.out.println(sessionStack.get(i));
    System.out.println("**************************");
  }

  private static void displayTable() {
    Enumeration enu = sessionTable.keys();
    System.out.println("Session Table:");
    while (enu.hasMoreElements()) {
      String key = (String)enu.nextElement();
      System.out.println(key + ":" + sessionTable.get(key));
    }
    System.out.println("**************************");
  }

  /**
   * Only IS_SESSION_ALLOWED can return true. For SET_USER_LIMIT the uid argument carries the new
   * limit as a number.
   */
  public static synchronized boolean sessionControl (int type, String uid) {
    if (uid == null || uid.trim().length() == 0)
      return false;
    switch (type) {
    case IS_SESSION_ALLOWED:
      return isUserSessionAllowed(uid);
    case SET_SESSION_ACTIVE:
      updateUserSession(uid, MAXIMUM_ACTIVE_TIME); //2 mins
      return false;
    case UPDATE_SESSION:
      updateUserSession(uid,0);
      return false;
    case SET_USER_LIMIT:
      setUserLimit(uid);
      return false;
    default:
      return false;
    }
  }

  /**
   * Non-numeric or non-positive values leave the limit unchanged.
   */
  private static void setUserLimit(String uid) {
    try {
      int i = Integer.parseInt(uid);
      if (i > 0)
        UserLimitControl.MAXIMUM_NUMBER_OF_USER = i;
    }
    catch (Exception e) {}
  }

  private static boolean isUserSessionAllowed(String uid) {
    if (uid == null || uid.trim().length() == 0)
      return false;

    // A known ID is refreshed and allowed even when the limit is full.
    if (userSessionIsActive(uid)) {
      updateUserSession(uid,0);
      return true;
    }

    if (userLimitReached())
      return false;
    else {
      addUserSession(uid);
      return true;
    }
  }

  /**
   * Acts only on IDs already in the table. Callers here pass 0 or 120, which stores now or now
   * plus that many seconds, and the ID moves to the top of the stack.
   */
  private static void updateUserSession(String userID, int extTime) {
    if (userID == null)
      return;
    if (sessionTable.get(userID) == null)
      return;
    if (extTime < 0)
      sessionTable.put(userID,new Long(System.currentTimeMillis()));
    else
      sessionTable.put(userID,new Long(System.currentTimeMillis()+(extTime*1000)));
    sessionStack.remove(sessionStack.indexOf(userID));
    sessionStack.push(userID);
  }

  private static void addUserSession(String userID) {
    if (userID == null)
      return;
    sessionTable.put(userID,new Long(System.currentTimeMillis()));
    // Removing first keeps each ID in the stack only once.
    sessionStack.remove(userID);
    sessionStack.push(userID);
  }

}
