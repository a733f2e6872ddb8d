/*
 * Exercises the static session cap. With a limit of 2, a third user is refused until the least
 * recently seen user has been idle over a minute. That user is then evicted to make room. The
 * table and stack are static, so their state outlives each call.
 */
package oracle.spatial.elocation.webpage;

import static oracle.spatial.elocation.webpage.UserLimitControl.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// the cap on concurrent users
class UserLimitControlTest {
  @Test
  @SuppressWarnings("unchecked")
  void capsUsersAndEvictsTheStalest() {
    sessionControl(SET_USER_LIMIT, "2");
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "u1"));
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "u2"));
    assertFalse(sessionControl(IS_SESSION_ALLOWED, "u3"));
    // A known user is still let in at the cap, and becomes the most recently seen.
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "u1"));

    // u2, now the least recently touched, was last seen over a minute ago
    assertEquals("u2", sessionStack.get(0));
    // Backdating by 61 s makes u2 older than the one-minute idle limit.
    sessionTable.put("u2", System.currentTimeMillis() - 61000L);
    assertTrue(sessionControl(IS_SESSION_ALLOWED, "u3"));
    assertFalse(sessionTable.containsKey("u2"));

    // A blank id is refused.
    assertFalse(sessionControl(IS_SESSION_ALLOWED, " "));
    assertFalse(isUserIDValid(null));
  }
}
