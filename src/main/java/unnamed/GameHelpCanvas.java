/*
 * Shows a scrolling list of control instructions on a black screen through one shared instance
 * from getInstance. The constructor starts a thread that repaints over and over, so changes that
 * keyPressed makes to startY appear on the next frame. The right soft key hands the display back
 * to the menu with the help entry preselected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameHelpCanvas extends Canvas implements Runnable
                              
{
	/**
	 * Creates the instance on first use. It is synchronized so that two first callers cannot each
	 * build a canvas and start two repaint threads.
	 */
	public static synchronized GameHelpCanvas getInstance()
    {
        if(instance == null)
            instance = new GameHelpCanvas();
        return instance;
    }
	 private GameHelpCanvas()
	    {
	        setFullScreenMode(true);
	        width = 240;
	        height = 320;
	        // run never returns, so this thread lasts as long as the application.
	        thread = new Thread(this);
	        thread.start();
	        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    }

	    public void paint(Graphics g)
	    {
	        g.setFont(font);
	       
	        g.setColor(0, 0, 0);
	        g.fillRect(0, 0, width, height);
	       
	        g.setColor(255, 255, 255);
	        // The title sits 20 pixels above the first text line and scrolls with it; at the
	        // default startY of 20 it draws at y 0.
	        g.drawString("游戏帮助", width / 2, startY - 20, Graphics.TOP | Graphics.HCENTER);
	        g.setClip(0, 0, width, height);
	        // There are fourteen lines, 25 pixels apart, from startY to startY+325. At startY 20
	        // the last two lines start at y 320 and 345, below the 320-pixel height, so the text
	        // has to scroll.
	        g.drawString("本游戏是一款动作游戏", startX, startY, Graphics.TOP | Graphics.LEFT);
	        g.drawString("，作为勇士的你击", startX, startY + 25, Graphics.TOP | Graphics.LEFT);
	        g.drawString("倒阻挡你前进的敌人", startX, startY + 50, Graphics.TOP | Graphics.LEFT);
	        g.drawString("上键或数字2向上移动", startX, startY + 75, Graphics.TOP | Graphics.LEFT);
	        g.drawString("左键或数字4向左移动", startX, startY + 100, Graphics.TOP | Graphics.LEFT);
	        g.drawString("右键或数字6向右移动", startX, startY + 125, Graphics.TOP | Graphics.LEFT);
	        g.drawString("下键或数字8向下移动", startX, startY + 150, Graphics.TOP | Graphics.LEFT);
	        g.drawString("数字5：攻击", startX, startY + 175, Graphics.TOP | Graphics.LEFT);
	        g.drawString("数字0键:跳起", startX, startY + 200, Graphics.TOP | Graphics.LEFT);
	        g.drawString("数字9键:绝招(血减5)", startX, startY + 225, Graphics.TOP | Graphics.LEFT);
	        g.drawString("数字1键：左跳跃", startX, startY + 250, Graphics.TOP | Graphics.LEFT);
	        g.drawString("数字3键：右跳跃", startX, startY + 275, Graphics.TOP | Graphics.LEFT);
	        g.drawString("左软键：显示菜单", startX, startY + 300, Graphics.TOP | Graphics.LEFT);
	        g.drawString("右软键：暂停", startX, startY + 325, Graphics.TOP | Graphics.LEFT);
	     
	    }

	    /**
	     * DOWN lowers startY by 5 only while it is at least -38, so it stops at -40 after twelve
	     * presses from 20, and the last line then draws at y 285. UP raises it by 5 only while it
	     * is below 20, so it never passes 20.
	     */
	    public void keyPressed(int i)
	    {
	        // Right soft key returns to the menu; up/down scroll the text
	        if (i == -7) {
	            // Preselects index 1 so the menu reopens on the help entry.
	            MenuCanvas2.selectedIndex = 1;
	            KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
	        } else if (getGameAction(i) == DOWN) {
	            if (startY >= -38) {
	                startY -= 5;
	            }
	        } else if (getGameAction(i) == UP && startY < 20) {
	            startY += 5;
	        }
	    }

	    /**
	     * Each pass repaints, sleeps a full 25 ms if painting took under 25 ms, then repaints
	     * again. An interrupt only prints its trace, and the loop carries on.
	     */
	    public void run()
	    {
	        while(true) 
	        {
	            long time = System.currentTimeMillis();
	            repaint();
	            serviceRepaints();
	            
	            if(System.currentTimeMillis() - time < 25L) 
					try {Thread.sleep(25L);	} catch(InterruptedException e) {e.printStackTrace(); }   
	            repaint();
	            serviceRepaints();
	        }
	    }

	    private int width;
	    private int height; 
	    private int startX = 4;
	    /**
	     * Vertical position of the first text line; keyPressed keeps it between -40 and 20.
	     */
	    private int startY = 20;
	private static GameHelpCanvas instance;
	private Font font;
	private Thread thread;

	}
