/*
 * Starts the MIDlet fresh and follows start-up: a splash, loading until state 5 with loadProgress
 * at entryCount - 2, then a title kept until a key brings the first picture with the panel. It
 * then runs the loader again on a stream that returns at most 100 bytes per read, checking that
 * the cursor icon and the picture data still come out whole.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class StartUpTest {
  @Test
  public void splashThenLoadingThenTitleUntilAKeyShowsTheFirstPictureWithThePanel() throws Exception {
    Host.start();
    Host.await(() -> Host.shows(Host.SPLASH, 176));
    long splash = System.currentTimeMillis();
    Host.await(() -> GameCore.state >= 4);
    // 2400 ms leaves timing slack against the 2.5 s splash.
    assertTrue("splash stays 2.5 s", System.currentTimeMillis() - splash >= 2400);
    Host.await(() -> GameCore.state == 5 && TransitionEffects.scratchGraphics != null);
    assertEquals(TransitionEffects.entryCount - 2, TransitionEffects.loadProgress);
    Host.sleep(300);
    assertTrue("title stays until a key", GameCore.state == 5 && Host.shows(Host.TITLE, 176));
    Host.press(Host.UP);
    Host.await(() -> Host.shows(Host.PICTURES[0], 153) && Host.panelUp());
    assertEquals(1, TransitionEffects.frameIndex);

    // A stream may hand a block over in parts, as a jar's stream can: the loader still takes each block whole.
    byte[] file = Files.readAllBytes(Paths.get("src/main/resources/files"));
    // The stream starts at entry 2's offset, and frameData must equal the file bytes from entry 7
    // to the end of the last entry.
    int start = TransitionEffects.entryOffsets[2];
    TransitionEffects.dataFile = new DataInputStream(new ByteArrayInputStream(file, start, file.length - start) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 100));
      }
    });
    TransitionEffects.instance.run();
    assertEquals(42, GameCore.cursorIcon.getWidth());
    assertArrayEquals(Arrays.copyOfRange(file, TransitionEffects.entryOffsets[7], TransitionEffects.entryOffsets[TransitionEffects.entryCount]), TransitionEffects.frameData);
  }
}
