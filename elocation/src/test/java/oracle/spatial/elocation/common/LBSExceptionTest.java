/*
 * Checks the text LBSException builds: a Message line, the Component, Sub-Component, side and
 * Severity lines, and then the nested exception. It also checks that printStackTrace prints that
 * text followed by the nested exception's own trace.
 */
package oracle.spatial.elocation.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

// the error report
class LBSExceptionTest {
  @Test
  void reportsTextAndNestedTrace() {
    LBSException e = new LBSException(LBSException.DISPATCHER, "could not find an active agent.",
                                      new IOException("refused"));
    String text = e.toString();
    // The message comes first, with no space after "Message:".
    assertTrue(text.startsWith("Message:could not find an active agent.\n"));
    // DISPATCHER maps to the component name Dispatcher; the sub-component is empty and the
    // severity is 0.
    assertTrue(text.contains("\nComponent: Dispatcher\nSub-Component: \nServer Side\nSeverity: 0\n"));
    assertTrue(text.endsWith("Nested exception is:\njava.io.IOException: refused"));

    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    // The printed trace is the toString text, then a line separator, then the nested exception's
    // trace.
    assertTrue(trace.toString().startsWith(text + System.lineSeparator() + "java.io.IOException: refused"));
    assertTrue(trace.toString().contains("at oracle.spatial.elocation.common.LBSExceptionTest"));

    // The two-argument constructor, without a nested exception, still names its component, here
    // Geocoder.
    String geocoder = new LBSException(LBSException.GEOCODER, "no match").toString();
    assertTrue(geocoder.contains("\nComponent: Geocoder\n"));
  }
}
