/*
 * Shows one GameCore canvas, created on the first start and reused on each later start, and
 * publishes the MIDlet in a static field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
  public static MIDlet midlet;

  private GameCore gameCore;

  public MainMidlet() {
    midlet = this;
  }

  public final void startApp() {
    if (gameCore == null)
      gameCore = new GameCore();
    Display.getDisplay(this).setCurrent(gameCore);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
  }
}
