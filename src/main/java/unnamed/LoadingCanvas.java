/*
 * Shows two images in turn, then builds the game objects and switches to the game. start()
 * launches loaderThread. run shows firstImage for about two seconds, then secondImage for about
 * one, repainting after each step. On the third pass it creates the GameCanvas, HighScoreForm,
 * HelpCanvas and MenuCanvas, starts the game thread and makes the game canvas current.
 * showingFirst and showingSecond are shared between that thread and paint and decide what is
 * drawn. Each method first compares integrityKey18 or integrityKey19 with an entry of
 * SplashCanvas.keys and does nothing if they differ.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.RollerMIDlet;

public class LoadingCanvas extends Canvas implements Runnable {
	
	/**
	 * layout divides barWidth by segmentCount, so a segmentCount of zero throws
	 * ArithmeticException in the constructor.
	 */
	public int barWidth;
	public int barHeight;
    public int segmentCount;
    public int frameColor;
    public int fillColor;
    private String message = "";
    private int segmentWidth;
    private int startX;
    private int textY;
    private int phase = 0;
    private int backColor =0;
    private int color = 0xFFFFFF;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Image secondImage;
    private Image firstImage;
    private boolean showingFirst = true;   
    private boolean showingSecond = false;
    private boolean started;
    private boolean loopActive;
    public Thread loaderThread = new Thread(this);
	public int screenWidth = 240;
	public int screenHeight = 320;

    public LoadingCanvas(int width, int height, int segments, int frameCol, int fillCol, String text) {
   
    	this.setFullScreenMode(true);
    	barWidth = width;
        barHeight = height;
        this.segmentCount = segments;
        // A zero argument selects the default colour, so pure black (0) cannot be chosen for
        // either the frame or the fill.
        this.frameColor = (frameCol == 0) ? (0x626466) : frameCol;
        this.fillColor = (fillCol == 0) ? (0x00ab9d) : fillCol;
        // text must not be null; an empty string becomes "Loading......".
        this.message = text.equals("") ? "Loading......" : text;

        layout();
        loadImages();
    }
    private void layout() {
    	if (integrityKey18 != SplashCanvas.keys[18]){
			return;
		}
        segmentWidth = barWidth / segmentCount;
        // Centres the bar horizontally: with barWidth 200, startX is (240-200)/2 = 20. textY is 30
        // pixels below mid-screen, at 190.
        startX = (screenWidth - barWidth) / 2;
        textY = screenHeight / 2 + 30;
    }
    private void loadImages() {
    	if (integrityKey18 != SplashCanvas.keys[18]){
			return;
		}
        // secondImage loads first, so if it fails, firstImage is never attempted and both stay
        // null. paint checks each image for null, so the screen is then plain white.
        try {
            secondImage = Image.createImage("/second.png");
            firstImage = Image.createImage("/first.png");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
		if (integrityKey18 != SplashCanvas.keys[18]){
			return;
		}
        g.setColor(0xffffff);
        
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        if (showingFirst) {
            if (firstImage != null){
            	g.drawImage(firstImage, screenWidth / 2, screenHeight / 2 , Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (showingSecond) {
        	
            g.fillRect(0, 0, screenWidth, screenHeight);         
            
            phase = 0;
           
            if (secondImage != null){
            	
            	// Centred 2 pixels right of the middle, at (122, 160).
            	g.drawImage(secondImage, screenWidth / 2 + 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
           
            }
        }
    }

    /**
     * started must be set before the thread runs, because run leaves after its first repaint if
     * started is false. A second call would make Thread.start throw IllegalThreadStateException.
     */
    public void start() {
		if (integrityKey19 != SplashCanvas.keys[19]){
			return;
		}
    	 started = true;
         loaderThread.start();
    }

    public void run() {
		if (integrityKey18 != SplashCanvas.keys[18]){
			return;
		}
    	loopActive = true;
        while (true) {
            try {
                // The states run first, then second, then build. After 2000 ms the flags flip,
                // after 1000 ms more showingSecond clears, and the next pass builds the game.
                // Counting the 10 ms pauses, the switch comes about three seconds after start.
                if (showingFirst) {
                    Thread.sleep(2000);
                    showingFirst = false;
                    showingSecond = true;
                } else if (showingSecond) {
                    Thread.sleep(1000);
                    showingSecond = false;
                } else {
                	System.gc();
                	 
                    // gameCanvas must be assigned before the HighScoreForm is built, because the
                    // form receives it. Its thread is started only after all four objects exist.
                    RollerMIDlet.gameCanvas = new GameCanvas(RollerMIDlet.instance);
                    RollerMIDlet.instance.highScoreForm 
                    = new HighScoreForm(RollerMIDlet.instance, RollerMIDlet.gameCanvas);
                    RollerMIDlet.instance.helpScreen = new HelpCanvas();
                    RollerMIDlet.instance.aboutScreen = new MenuCanvas();
                    RollerMIDlet.gameCanvas.startThread();
                    Display.getDisplay(RollerMIDlet.instance).setCurrent(RollerMIDlet.gameCanvas);
                    loopActive = false;
                    break;
                }

                // Any exception in the loop is printed, and the next pass retries from the same
                // state.
                Thread.sleep(10);
                repaint();
                serviceRepaints();
                if(!started){
                	loopActive = false;        
                	break;   
                } 
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Compared with SplashCanvas.keys[18] and SplashCanvas.keys[19] at the top of each method.
     */
    public static int integrityKey18 = 43162;
    public static int integrityKey19 = 46503;
}
