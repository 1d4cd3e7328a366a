package unnamed;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import stone.RollerMIDlet;

/**
 * Test-only MIDlet that begins behind the splash's check, with the splash's own code: it runs
 * SplashCanvas.decodeKey() 20 times, as run() does once a frame, then hands over as the splash
 * does, to the MIDlet named by the system property "game" (kingoff or roller).
 */
public class BehindSplash extends MIDlet {
	/**
	 * Volatile because Host.start() polls it from the test thread.
	 */
	public static volatile MIDlet game;

	protected void startApp() {
		try {
			SplashCanvas splash = new SplashCanvas();
			// decodeKey() is private to SplashCanvas, hence reflection; renaming it fails here
			// with NoSuchMethodException.
			Method decodeKey = SplashCanvas.class.getDeclaredMethod("decodeKey");
			decodeKey.setAccessible(true);
			for (int i = 0; i < 20; i++) {
				decodeKey.invoke(splash);
			}
			// Any other value, an absent property included, runs kingoff.
			if ("roller".equals(System.getProperty("game"))) {
				game = new RollerMIDlet();
			} else {
				SplashCanvas.midlet = game = new KingoffMidlet();
				splash.finish();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
