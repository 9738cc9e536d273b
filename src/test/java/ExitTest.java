/*
 * Checks that the right soft key makes the emulator drop this MIDlet as its current one.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void rightSoftKeyEndsTheMidlet() {
    Host.boot();
    Host.press(Host.RIGHT_SOFT);
    Host.await(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet);
  }
}
