/*
 * Draws a fixed, non-scrolling page of control instructions on a dark grey screen. Pressing the
 * right soft key leaves it by calling RollerMIDlet.instance.startGame(). No timer repaints it, so
 * it paints only when the platform asks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import stone.RollerMIDlet;

public class HelpCanvas extends Canvas {

    /**
     * The screen size is fixed at 240 by 320 rather than read from the canvas, and every position
     * in paint assumes that size.
     */
    public HelpCanvas()
    {
        setFullScreenMode(true);
        width = 240;
        height = 320;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void paint(Graphics g)
    {
        g.setFont(font);
       
        g.setColor(50, 50, 50);
        g.fillRect(0, 0, width, height);
       
        g.setColor(255, 255, 255);
        g.drawString("远古勇者传说帮助", width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        // Lines sit at hand-set y values, mostly 18 pixels apart. All of them fit inside the
        // 320-pixel height, so no scrolling is needed.
        g.drawString("击倒阻挡你的前进的敌人", textOffsetX, 20 + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("通过四个关卡完成任务", textOffsetX, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("2或上：向上移动", textOffsetX, 58, Graphics.TOP | Graphics.LEFT);
        g.drawString("4或左：向左移动", textOffsetX, 76, Graphics.TOP | Graphics.LEFT);
        g.drawString("6或右：向右移动", textOffsetX, 94, Graphics.TOP | Graphics.LEFT);
        g.drawString("8或下：向下移动", textOffsetX, 112, Graphics.TOP | Graphics.LEFT);
        g.drawString("5或中：攻击/捡武器", textOffsetX, 130, Graphics.TOP | Graphics.LEFT);
        g.drawString("连续按4或左:前滚", textOffsetX, 148, Graphics.TOP | Graphics.LEFT);
        g.drawString("连续按6或右:前滚", textOffsetX, 166, Graphics.TOP | Graphics.LEFT);
        g.drawString("1或3：斜跳", textOffsetX, 184, Graphics.TOP | Graphics.LEFT);
        g.drawString("9:必杀  0:跳起", textOffsetX, 202, Graphics.TOP | Graphics.LEFT);
       
        // With the fixed size this label lands at x 195, y 300, in the bottom right corner.
        g.drawString("返回", width - 45, height - 20, Graphics.TOP | Graphics.LEFT);

     
    }

    /**
     * Only key code -7 acts; every other key falls to default and is ignored.
     */
    public void keyPressed(int i)
    {
        switch (i)
        {
        case -7:
            RollerMIDlet.instance.startGame();
            break;

        default:
            break;
        }
    }

    private Font font;
    private int width;
    private int height;
    private int textOffsetX = 0;
}
