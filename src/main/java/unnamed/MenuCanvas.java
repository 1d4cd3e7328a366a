/*
 * Draws a fixed screen of centred text lines on a 240x320 area and starts the game through
 * RollerMIDlet when key code -7 is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import stone.RollerMIDlet;

public class MenuCanvas extends Canvas {
  private Font font;
  private int screenWidth;
  private int screenHeight;

  public MenuCanvas() {
    this.setFullScreenMode(true);
    screenWidth = 240;
    screenHeight = 320;
    font = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public void paint(Graphics g) {
    g.setFont(font);
    // No colour is set before this fill, so it uses whatever colour the Graphics object holds on
    // entry.
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    // The first row sits at y = 4, and later rows run from 30 to 130 in 20-pixel steps, each
    // centred on x = 120.
    g.drawString("", screenWidth / 2, 4,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("示例工作室 移动娱乐", screenWidth / 2, 30,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 50,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("中国地区独家发行", screenWidth / 2, 70,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 90,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 110,
                 Graphics.HCENTER | Graphics.TOP);
    g.drawString("", screenWidth / 2, 130,
                 Graphics.HCENTER | Graphics.TOP);

    // MIDP treats anchor 0 as TOP|LEFT, so this text starts 45 pixels from the right edge and 20
    // pixels above the bottom.
    g.drawString("", screenWidth - 45, screenHeight - 20,
                 0);

  }

  public void keyPressed(int keyCode) {
    // Any other key code is ignored.
    if (keyCode == -7) { //right soft key
      RollerMIDlet.instance.startGame();
    }

  }
}
