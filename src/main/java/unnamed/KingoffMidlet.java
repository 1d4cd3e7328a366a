/*
 * Starts the app by showing a SplashCanvas and running its thread, on the first startApp only;
 * later startApp calls go to resume, which just returns. When the splash ends it calls initialize,
 * which stores this MIDlet and its Display in static fields and shows the SplashCanvas2 singleton.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class KingoffMidlet extends MIDlet{
  public static Display display;
  public static MIDlet midlet;
  public static int startCount = 0;

  protected void startApp() throws MIDletStateChangeException {
    if (startCount == 0) {
      SplashCanvas splash = new SplashCanvas(this);
      splash.start2();
      startCount++;
    } else {
      resume();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) throws
      MIDletStateChangeException {
  }

  public void setupDisplay() {
    midlet = this;
    display = Display.getDisplay(this);
    display.setCurrent(SplashCanvas2.getInstance());
  }

  public void resume() throws MIDletStateChangeException {
    return;
  }

  public void initialize() {
    setupDisplay();
  }

  public void resumeGame() throws MIDletStateChangeException {
    resume();
  }
}
