/*
 * Drives the exit path from the splash: menu entry 8 opens menu state 11, key -6 backs out to
 * state 2 and key -7 reopens it. A -7 held down at state 11 ends with the host swapping the
 * current MIDlet away.
 */
package evol;

import static evol.Play.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitAsksThenClosesTheMidlet() {
    PMIDlet midlet = Play.start();
    Play.menuEntry(8);
    assertEquals(11, midlet.menu.state);
    key(-6);
    assertEquals(2, midlet.menu.state);
    key(-7);
    assertEquals(11, midlet.menu.state);
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    Play.press(-7);
    Play.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
  }
}
