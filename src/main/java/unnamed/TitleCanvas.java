/*
 * Singleton canvas that scrolls a column of six centred text lines and redraws them continuously
 * on a thread started in the constructor. Key codes -1 and -2 shift the column in 5-pixel steps
 * between offsets 0 and -35. Key code -7 sets MenuCanvas2.selectedIndex to 2, shows that menu and
 * resets the scroll.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TitleCanvas extends Canvas implements Runnable {

  private Font font;
  private int screenWidth;
  private int screenHeight;
  private int menuOffset;
  private Thread thread;
  /**
   * Created lazily by getInstance, but the public constructor can still make further instances,
   * each starting its own thread.
   */
  private static TitleCanvas instance;

  public static synchronized TitleCanvas getInstance() {
    if (instance == null) {
      instance = new TitleCanvas();
    }
    return instance;
  }

  public TitleCanvas() {
    setFullScreenMode(true);
    screenWidth = 240;
    screenHeight = 320;
    font = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    thread = new Thread(this);
    thread.start();
  }

  public void paint(Graphics g) {
    g.setFont(font);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.drawString("", screenWidth / 2, menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 25 + menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 50 + menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 75 + menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 100 + menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 125 + menuOffset,
                 Graphics.HCENTER | Graphics.TOP);
  }

  public void keyPressed(int key) {
    if (key == -7) {
      MenuCanvas2.selectedIndex = 2;
      KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
      menuOffset = 0;
    }

    // Key code -1 moves the offset toward 0 and -2 toward -35. Both checks test exact values,
    // which 5-pixel steps starting from 0 always land on.
    if (key == -1 && menuOffset != 0)
      menuOffset += 5;
    if (key == -2 && menuOffset != -35)
      menuOffset -= 5;

  }

  /**
   * Each pass sleeps a full 25 ms whenever the repaint took under 25 ms, whatever its actual
   * length, and then repaints a second time; the loop never returns.
   */
  public void run() {
    while (true) {
      long start, elapsed;
      start = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      elapsed = System.currentTimeMillis() - start;

      if (elapsed < 25) {
        try {
          Thread.sleep(25);
        }
        catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
      repaint();
      serviceRepaints();
    }
  }

}
