/*
 * Draws the main menu through one shared instance from getInstance and sends the chosen item to
 * another screen. The constructor starts a thread that repaints about every 50 ms while running is
 * true, then calls notifyDestroyed once the exit item clears it. keyPressed moves selectedIndex,
 * and activateSelected switches KingoffMidlet.display to the game, help or title screen.
 * wrapAllItems decides whether all five items cycle or only the first four, which leaves out the
 * last. Each method first compares one of integrityKey14 to integrityKey17 with SplashCanvas.keys
 * and returns when they differ; getInstance then returns null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas2 extends Canvas implements Runnable {

	private MenuCanvas2() {
		this.setFullScreenMode(true);
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		running = true;
		thread = new Thread(this);
		
		thread.start();
		screenWidth = 240;
		screenHeight = 320;
		wrapAllItems = false;
		selectedIndex = 0;
		
		backgroundColor = 0x000000;
		textColor = 0xffffff;
		itemSpacing = 10;
		itemsY = 260;
		itemsX = 120;
		// activateSelected acts on these entries by index, so reordering the array changes what
		// each entry does.
		menuItems = new String[] { "开始游戏", "游戏帮助", "关于游戏", "退出游戏", "返回游戏" };

		try {
			titleImage = Image.createImage("/title.png");
			arrowImage = Image.createImage("/up.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics g) {
		if (integrityKey17 != SplashCanvas.keys[17]){
 			return;
 		}
		// The clip is reset every frame because drawArrows and drawMenuItems narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		drawBackground(g);
		drawTitle(g);
		drawArrows(g);
		drawMenuItems(g);
	}

	private void drawBackground(Graphics g) {
		if (integrityKey14 != SplashCanvas.keys[14]){
			return;
		}
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawTitle(Graphics g) {
		if (integrityKey14 != SplashCanvas.keys[14]){
			return;
		}
		g.drawImage(titleImage, 0, 0, 0);
	}

	private void drawArrows(Graphics g) {
		if (integrityKey17 != SplashCanvas.keys[17]){
			return;
		}
		// Toggled on every paint, so at the 50 ms repaint rate the arrows blink.
		arrowVisible = !arrowVisible;
		if (arrowVisible) {
			g.setClip(77, 285, 8, 13);
			g.drawImage(arrowImage, 77, 285, 0);
			// The image is drawn at 147 but the clip starts at 155, so this copy shows the image
			// from its ninth column onward, while the first copy shows its first eight columns.
			g.setClip(155, 285, 8, 13);
			g.drawImage(arrowImage, 147, 285, 0);
		}
	}

	private void drawMenuItems(Graphics g) {
		if (integrityKey15 != SplashCanvas.keys[15]){
			return;
		}
		// A 25-pixel band from y 283 mainly shows the selected item drawn at 285. The neighbouring
		// rows at 260 and 310 lie mostly outside it.
		g.setClip(0, 283, screenWidth, 25);
		if (wrapAllItems) {
			g.setColor(textColor);
			drawShadowedText(g,menuItems[(selectedIndex - 1 + menuItems.length) % menuItems.length],itemsX, itemsY, Graphics.TOP | Graphics.HCENTER);
			g.setColor(textColor);
			drawShadowedText(g,menuItems[(selectedIndex + menuItems.length) % menuItems.length],itemsX, itemsY + 25, Graphics.TOP | Graphics.HCENTER);
			g.setColor(textColor);
			drawShadowedText(g,menuItems[(selectedIndex + 1 + menuItems.length) % menuItems.length],itemsX, itemsY + 50, Graphics.TOP | Graphics.HCENTER);
		} else {
			
			g.setColor(textColor);
			// Without wrap, indices cycle mod 4, so the last item never shows. With selectedIndex
			// 0 the rows are (0-1+4)%4 = 3, then 0, then 1.
			drawShadowedText(g,menuItems[(selectedIndex - 1 + menuItems.length - 1) % (menuItems.length - 1)],itemsX, itemsY, Graphics.TOP | Graphics.HCENTER);
			g.setColor(textColor);
			drawShadowedText(g,menuItems[(selectedIndex + menuItems.length - 1) % (menuItems.length - 1)],itemsX, itemsY + 25, Graphics.TOP | Graphics.HCENTER);
			g.setColor(textColor);
			drawShadowedText(g,menuItems[(selectedIndex + 1 + menuItems.length - 1) % (menuItems.length - 1)],itemsX, itemsY + 50, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawShadowedText(Graphics g, String text, int x, int y, int anchor) {
		if (integrityKey16 != SplashCanvas.keys[16]){
			return;
		}
		// Draws a grey outline 2 pixels out, a dark blue one 1 pixel out, then light text on top.
		// These colours override the textColor the caller set.
		g.setColor(100, 100, 100);
		g.drawString(text, x - 2, y, anchor);
		g.drawString(text, x + 2, y, anchor);
		g.drawString(text, x, y - 2, anchor);
		g.drawString(text, x, y + 2, anchor);

		g.setColor(0, 0, 129);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
	
		g.setColor(199, 218, 243);
		g.drawString(text, x, y, anchor);
	}

	public void keyPressed(int keyCode) {
		if (integrityKey16 != SplashCanvas.keys[16]){
			return;
		}
		// Left soft key (-6 or 6) selects the current item
		if (keyCode == -6 || keyCode == 6) {
			activateSelected();
			return;
		}
		
		// Key code 1111 or -1111 goes back to the game, but returnToGame acts only when
		// wrapAllItems is true.
		if (keyCode == -1111 || keyCode == 1111) {
			returnToGame();
			return;
		}

		switch (getGameAction(keyCode)) {
		case UP:
		case LEFT:
			
			if (wrapAllItems) {
				selectedIndex--;
				selectedIndex = (selectedIndex + menuItems.length)
						% menuItems.length;
			} else {
				// Decrement, then wrap: from 0 without wrap, -1 becomes (-1+4)%4 = 3; with wrap it
				// becomes (-1+5)%5 = 4. Adding the length first keeps the % operand non-negative.
				selectedIndex--;
				selectedIndex = (selectedIndex + menuItems.length - 1)
						% (menuItems.length - 1);
			}
			break;
		case DOWN:
		case RIGHT:
			
			if (wrapAllItems) {
				selectedIndex++;
				selectedIndex = (selectedIndex + menuItems.length)
						% menuItems.length;
			} else {
				// From 3 without wrap, 4 becomes (4+4)%4 = 0.
				selectedIndex++;
				selectedIndex = (selectedIndex + menuItems.length - 1)
						% (menuItems.length - 1);
			}
			break;
		case FIRE: 
			activateSelected();
			break;
		default:
			break;
		}
	}

	private void activateSelected() {
		if (integrityKey15 != SplashCanvas.keys[15]){
			return;
		}
		switch (selectedIndex) {
		
		case 0:
			gameLost = false;
			KingoffMidlet.display.setCurrent(GameCanvas2.getInstance(false));
			break;
		case 2:
			
			KingoffMidlet.display.setCurrent(TitleCanvas.getInstance());
			
			break;
		case 1:
		     
		    KingoffMidlet.display.setCurrent(GameHelpCanvas.getInstance());
			 
			break;
		case 3:
			// This only clears running; the repaint thread then leaves its loop and calls
			// notifyDestroyed.
			running = false;
			break;
		case 4:
			// After a lost game this passes false to GameCanvas2.getInstance and clears gameLost;
			// otherwise it passes true.
			if (gameLost) {
				KingoffMidlet.display.setCurrent(GameCanvas2.getInstance(false));
				gameLost = false;
			} else
				KingoffMidlet.display.setCurrent(GameCanvas2.getInstance(true));
			break;
		}
	}


	private void returnToGame() {
		if (integrityKey16 != SplashCanvas.keys[16]){
			return;
		}
		if (wrapAllItems) {
			KingoffMidlet.display.setCurrent(GameCanvas2.getInstance(true));
		}
	}

	public void run() {
		if (integrityKey14 != SplashCanvas.keys[14]){
			return;
		}
		while (running) {
			long startTime = System.currentTimeMillis();
			
			// startTime is read just before this check, so the elapsed time is near zero and the
			// 50 ms sleep runs on almost every pass.
			if (System.currentTimeMillis() - startTime < 50L) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			repaint();
			serviceRepaints();
		}
		
		// Runs once running is false, ending the application from this thread.
		KingoffMidlet.midlet.notifyDestroyed();
	}

	private int backgroundColor;
	
	private int textColor;
	
	private int itemSpacing;
	
	private int itemsY;
	
	private int itemsX;
	
	/**
	 * It is static so other screens can set the entry the menu opens on, as GameHelpCanvas does
	 * with 1.
	 */
	public static int selectedIndex;
	
	private String menuItems[];
	public static boolean gameLost;
	/**
	 * While false, only the first four items can be reached and returnToGame does nothing.
	 */
	public static boolean wrapAllItems;
	public static Thread thread;
	public static boolean running;
	private Image titleImage;
	private boolean arrowVisible;
	private Image arrowImage;
	
	private Font font;
	private int screenWidth;
	private int screenHeight;
	
	private static MenuCanvas2 instance;
	
	/**
	 * Synchronized, so first callers cannot build two menus and start two repaint threads. It
	 * returns null when integrityKey14 does not match SplashCanvas.keys[14].
	 */
	public static synchronized MenuCanvas2 getInstance() {
		if (MenuCanvas2.integrityKey14 != SplashCanvas.keys[14]){
			return null;
		}
		if (instance == null) {
			instance = new MenuCanvas2();
		}
		return instance;
	}

	public static int integrityKey14 = 36383;
	public static int integrityKey15 = 18925;
	public static int integrityKey16 = 2240;
	public static int integrityKey17 = 26416;
}
