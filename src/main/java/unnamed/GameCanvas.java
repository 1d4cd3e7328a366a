/*
 * Runs the game's frame loop and forwards painting and key events to a RollerCanvas engine made in
 * the constructor. startThread launches run on a new thread, while stopThread only clears the
 * field; the loop then ends at its next check, when it sees it is no longer the stored thread.
 * While RollerCanvas.paused is false, each pass repaints the 240x320 area synchronously and sleeps
 * so that a frame lasts at least 60 ms. Hiding the canvas sets paused, and showing it clears
 * paused only when mode is 2. Both visibility callbacks reset every static key flag in
 * RollerCanvas, so no key stays held across a screen change.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.RollerMIDlet;

public class GameCanvas extends Canvas implements Runnable {
  private static final Random random = new Random(System.currentTimeMillis());
  private Thread thread;
  private RollerMIDlet midletRef;
  private RollerCanvas engine;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCounter;
  public boolean running;
  public boolean active;
  public int imageCount;
  public Image[] images;
  /**
   * Set to 2 by RollerMIDlet.startGame; showNotify unpauses the engine only in that mode.
   */
  public int mode;

  public GameCanvas(RollerMIDlet midlet) {
    this.setFullScreenMode(true);
    thread = null;
    imageCount = 5;
    images = new Image[imageCount];
    midletRef = midlet;
    screenWidth = 240;
    screenHeight = 320;
    engine = new RollerCanvas(this);
    frameCounter = 0;
    running = true;
    active = true;
  }

  protected void showNotify() {
    RollerCanvas.keyLeft = false;
    RollerCanvas.keyRight = false;
    RollerCanvas.keyUp = false;
    RollerCanvas.keyDown = false;
    RollerCanvas.keyDigit1 = false;
    RollerCanvas.keyDigit2 = false;
    RollerCanvas.keyDigit3 = false;
    RollerCanvas.keyDigit4 = false;
    RollerCanvas.keyDigit5 = false;
    RollerCanvas.keyDigit6 = false;
    RollerCanvas.keyDigit7 = false;
    RollerCanvas.keyDigit8 = false;
    RollerCanvas.keyDigit9 = false;
    RollerCanvas.keyDigit0 = false;
    RollerCanvas.keyAux1 = false;
    RollerCanvas.keyAux2 = false;
    RollerCanvas.keyAux3 = false;
    RollerCanvas.keyAux4 = false;
    RollerCanvas.keyAux5 = false;
    RollerCanvas.keyFire = false;
    RollerCanvas.anyKeyHeld = false;
    if (mode == 2) {
      RollerCanvas.paused = false;
      repaint();
    }
  }

  protected void hideNotify() {
    RollerCanvas.paused = true;
    repaint();
    RollerCanvas.keyLeft = false;
    RollerCanvas.keyRight = false;
    RollerCanvas.keyUp = false;
    RollerCanvas.keyDown = false;
    RollerCanvas.keyDigit1 = false;
    RollerCanvas.keyDigit2 = false;
    RollerCanvas.keyDigit3 = false;
    RollerCanvas.keyDigit4 = false;
    RollerCanvas.keyDigit5 = false;
    RollerCanvas.keyDigit6 = false;
    RollerCanvas.keyDigit7 = false;
    RollerCanvas.keyDigit8 = false;
    RollerCanvas.keyDigit9 = false;
    RollerCanvas.keyDigit0 = false;
    RollerCanvas.keyAux1 = false;
    RollerCanvas.keyAux2 = false;
    RollerCanvas.keyAux3 = false;
    RollerCanvas.keyAux4 = false;
    RollerCanvas.keyAux5 = false;
    RollerCanvas.keyFire = false;
    RollerCanvas.anyKeyHeld = false;
  }

  public synchronized void startThread() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public synchronized void stopThread() {
    thread = null;
  }

  public void run() {
    long frameStart = 0L;
    Thread thisThread = Thread.currentThread();
    do {
      // Cycles spareTick through 1 to 5 on every pass, paused or not: a value of 5 goes to 6 and
      // is reset to 1.
      engine.spareTick++;
      if (engine.spareTick > 5) {
        engine.spareTick = 1;
      }
      // This identity check lets stopThread end the loop. It also retires an older loop after a
      // stop and restart, because only the thread stored last keeps running.
      if (thisThread != thread) {
        return;
      }
      if (!RollerCanvas.paused) {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
        long frameTime = System.currentTimeMillis() - frameStart;
        // Example: a frame that took 45 ms sleeps 15 ms, while one that took 60 ms or more does
        // not sleep at all.
        if (frameTime < 60L) {
          try {
            synchronized (this) {
              Thread.sleep(60L - frameTime);
            }
          }
          catch (InterruptedException interruptedexception) {
            System.out.println("error=" + String.valueOf(interruptedexception));
          }
        }
      }
    }
    while (true);
  }

  public void paint(Graphics g) {
    engine.paint(g);
  }

  public void keyPressed(int keyCode) {
    engine.keyPressed(keyCode);
  }

  public void keyReleased(int i) {
    engine.keyReleased(i);
  }

  public void restart() {
    startThread();
    engine.startLevel(1);
  }

  public void restartGame() {
    // The score is zeroed only after restart has already called startLevel(1).
    restart();
    engine.score = 0;
  }

  public void exitGame() {
    midletRef.exitGame();
  }

}
