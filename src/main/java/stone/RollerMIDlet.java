/*
 * Hosts the game as a MIDlet. The constructor stores itself in the static instance, then shows and
 * starts a loading canvas. Later lifecycle calls start or stop the game canvas's loop thread, but
 * only once a game canvas has been assigned to the static field. Other screens reach the game
 * through the static instance, and startGame sets the canvas's mode to 2 before switching the
 * display to it.
 */
package stone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.HelpCanvas;
import unnamed.HighScoreForm;
import unnamed.LoadingCanvas;
import unnamed.MenuCanvas;

public class RollerMIDlet extends MIDlet {
  private LoadingCanvas startScreen;
  private Thread thread = null;
  /**
   * Static handle that lets screens such as MenuCanvas call back into the MIDlet without holding a
   * reference.
   */
  public static RollerMIDlet instance;
  public static GameCanvas gameCanvas;

  public HighScoreForm highScoreForm;
  public HelpCanvas helpScreen;
  public MenuCanvas aboutScreen;

  public RollerMIDlet() {
    instance = this;
    startScreen = new LoadingCanvas(100, 1, 1, 0, 0, "");
    Display.getDisplay(this).setCurrent(startScreen);
    startScreen.start();
  }

  protected void startApp() throws MIDletStateChangeException {
    if(gameCanvas != null)
      gameCanvas.startThread();
  }

  protected void pauseApp() {
    if(gameCanvas != null)
      gameCanvas.stopThread();
  }

  protected void destroyApp(boolean unconditional) {
    if(gameCanvas != null)
      gameCanvas.stopThread();
  }

  public void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }

  public void showHelp() {
    if(helpScreen != null)
      Display.getDisplay(this).setCurrent(helpScreen);
  }

  public void showAbout() {
    if(aboutScreen != null)
      Display.getDisplay(this).setCurrent(aboutScreen);
  }

  public void startGame() {
    if(gameCanvas != null)
      gameCanvas.mode = 2;
    // Skips setCurrent when the game canvas is already the current screen.
    if(gameCanvas != null && Display.getDisplay(this).getCurrent() != gameCanvas)
      Display.getDisplay(this).setCurrent(gameCanvas);
  }

}
