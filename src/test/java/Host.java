import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator's headless host and drives it as the host does. */
final class Host {
  // Key codes of the stubs/ profile
  static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -10, DOWN = -11, LEFT = -12, RIGHT = -13, FIRE = -5;

  // Flat colours of the placeholder items in /files
  static final int SPLASH = 0x282828, TITLE = 0x505078, PANEL = 0x006060;
  static final int[] PICTURES = { 0xC81E1E, 0x1EAA1E, 0x1E3CDC };

  static void start() {
    // The system class loader gives the test the same static fields the MIDlet writes.
    Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/default/softkeys.xml", "MainMidlet" });
  }

  /** Starts the MIDlet and takes it past the title to the first picture with the menu panel. */
  static void boot() {
    start();
    // The key is sent only once the title state is reached and drawing is set up.
    await(() -> GameCore.state == 5 && TransitionEffects.scratchGraphics != null);
    press(FIRE);
    // Only the top 153 rows are checked, as the panel covers the rows below.
    await(() -> shows(PICTURES[0], 153) && panelUp());
  }

  static void await(BooleanSupplier condition) {
    // Each wait fails the test after 30 seconds.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void press(int keyCode) {
    // Press and release arrive back to back, so the game sees a short tap.
    GameCore.instance.keyPressed(keyCode);
    GameCore.instance.keyReleased(keyCode);
  }

  /** Presses a key once no transition runs and the screen is still, so that it is not ignored. */
  static void menuKey(int keyCode) {
    await(() -> TransitionEffects.phase < 0);
    settle();
    press(keyCode);
  }

  /** Waits until the screen stays the same for 50 ms: no panel slides and nothing is drawn. */
  static void settle() {
    // An array holds the last capture so the lambda can replace it.
    int[][] last = { screen() };
    await(() -> {
      sleep(50);
      int[] now = screen();
      // Two equal captures 50 ms apart count as still.
      boolean still = Arrays.equals(last[0], now);
      last[0] = now;
      return still;
    });
  }

  static void select(int item) {
    // The cursor wraps over seven items, so stepping right always reaches the item.
    while (GameCore.selectedItem != item)
      menuKey(RIGHT);
  }

  /** Fires the given menu item and waits until its transition or zoom has ended. */
  static void fire(int item) {
    select(item);
    menuKey(FIRE);
    await(() -> TransitionEffects.phase < 0);
  }

  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    GameCore.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so colours compare as plain RGB.
    return rgb[0] & 0xFFFFFF;
  }

  static int[] screen() {
    // The screen is 132 by 176 pixels.
    int[] rgb = new int[132 * 176];
    GameCore.buffer.getRGB(rgb, 0, 132, 0, 0, 132, 176);
    return rgb;
  }

  /** Whether the top rows of the screen all show the colour. */
  static boolean shows(int colour, int rows) {
    int[] rgb = screen();
    for (int i = 0; i < 132 * rows; i++)
      if ((rgb[i] & 0xFFFFFF) != colour)
        return false;
    return true;
  }

  /** Colour of the picture that frameIndex points at. */
  static int picture() {
    // frameIndex counts from 1.
    return PICTURES[TransitionEffects.frameIndex - 1];
  }

  static boolean panelUp() {
    return pixel(1, 168) == PANEL;
  }
}
