import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
  @Test
  public void splashThenLoadingThenTitleUntilAKeyShowsTheFirstPictureWithThePanel() {
    Host.start();
    Host.await(() -> Host.shows(Host.SPLASH, 176));
    long splash = System.currentTimeMillis();
    Host.await(() -> GameCore.state >= 4);
    assertTrue("splash stays 2.5 s", System.currentTimeMillis() - splash >= 2400);
    Host.await(() -> GameCore.state == 5 && TransitionEffects.scratchGraphics != null);
    assertEquals(TransitionEffects.frameCount - 2, TransitionEffects.loadProgress);
    Host.sleep(300);
    assertTrue("title stays until a key", GameCore.state == 5 && Host.shows(Host.TITLE, 176));
    Host.press(Host.UP);
    Host.await(() -> Host.shows(Host.PICTURES[0], 153) && Host.panelUp());
    assertEquals(1, TransitionEffects.frameIndex);
  }
}
