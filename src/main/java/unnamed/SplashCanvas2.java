/*
 * Runs a timed opening sequence, then opens the menu. The thread started in the constructor raises
 * progress by one about every 50 ms. paint shows the logo while progress is below 30 and the team
 * image below 60. From 60 to 90 it shows the progress image with a filling bar. After that it
 * drops the images and makes MenuCanvas2 current.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas2 extends Canvas implements Runnable {
	private SplashCanvas2() {
       
		setFullScreenMode(true);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		thread = new Thread(this);
		thread.start();
        
		// The images load in order: logo, progress, team. A failure prints the trace and leaves
		// that image and any later ones null.
		try {
			logoImage = Image.createImage("/40logo.png");
			progressImage = Image.createImage("/cp.png");
			teamImage =  Image.createImage("/sp.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		g.setFont(font);
		
		clearScreen(g);
	
		if (progress < 30) {
		
			g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
					(screenHeight - logoImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		} else if (progress < 60) {
			
			g.drawImage(teamImage, (screenWidth - teamImage.getWidth()) / 2,
					(screenHeight - teamImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 255, 0);
		} else if (progress < 91) {
			
			g.drawImage(progressImage,
					(screenWidth - progressImage.getWidth()) / 2,(screenHeight - progressImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 255, 0);
			g.drawRect((screenWidth - progressImage.getWidth()) / 2,
					(screenHeight - progressImage.getHeight()) / 2 
					+ progressImage.getHeight() + 10, progressImage.getWidth(),	8);
			g.setColor(255, 0, 0);
			// The bar is (width-2)*(progress-60)/30 pixels wide. At progress 75 with a 100-pixel
			// image that is 98*15/30 = 49 pixels, and it is full at 90.
			g.fillRect((screenWidth - progressImage.getWidth()) / 2 + 1,
					(screenHeight - progressImage.getHeight()) / 2
					+ progressImage.getHeight() + 11, (progressImage.getWidth() - 2)
					* (progress - 60) / 30, 6);
			g.setColor(255, 0, 0);
			g.drawString("读取中...", screenWidth / 2, 158, Graphics.TOP | Graphics.HCENTER);
		} else {
			 // The thread stops once the menu has replaced this screen.
			 logoImage = null;
			teamImage = null;
			progressImage = null;
			// The image references are dropped before asking for a collection, so their memory can
			// be reclaimed as the menu takes over.
			System.gc();
			KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
		}
	}

	private void clearScreen(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void run() {
		// progress reaches 91 after about 91 passes of 50 ms, roughly 4.5 seconds. Past that, the
		// loop continues only while isShown() is true, and each pass still increments progress.
		while (progress < 91 || isShown()) {
			long startTime = System.currentTimeMillis();
			
			progress++;
		
			// startTime is read just before this check, so the 50 ms sleep runs on almost every
			// pass.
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
	}

	private Thread thread;
	private int progress;
	private Image logoImage;
	private Image teamImage;
	private Image progressImage;
	private Font font;
	public int screenWidth = 240;
	public int screenHeight = 320;
	
	private static SplashCanvas2 instance;
	
	/**
	 * Creates the instance on first use. It is synchronized so that concurrent first calls cannot
	 * start two threads.
	 */
	public static synchronized SplashCanvas2 getInstance() {
		if (instance == null) {
			instance = new SplashCanvas2();
		}
		return instance;
	}
}
