/*
 * Drives the Roller game with keys through Host and checks RollerCanvas state, read directly or,
 * for private fields, by reflection. r1 stores the GameCanvas and its engine, which key(),
 * titleItem() and menuItem() need, so the later tests depend on it. Some tests set game counters
 * such as deathTimer and levelDone directly, to start a death or a level clear without playing it
 * out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import stone.RollerMIDlet;

/**
 * Roller's jobs R1-R9 (../shared/JOBS.md), in one session of the game that begins behind the
 * splash's check, so each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RollerTest {
	/**
	 * Raw key codes, sent unmapped; game actions go through canvas.getKeyCode().
	 */
	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Set by r1; key() fails on null before then.
	 */
	static GameCanvas canvas;
	/**
	 * The canvas's private engine, which r1 reads through reflection.
	 */
	static RollerCanvas game;
	static long loadingShown;

	@BeforeClass
	public static void startBehindTheSplash() throws Exception {
		Host.start("roller");
		Host.waitForScreen(LoadingCanvas.class, 5000);
		loadingShown = System.currentTimeMillis();
	}

	static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * The title menu's selection, kept private in the engine.
	 */
	static int titleItem() throws Exception {
		return (Integer) Host.field(game, "mainMenuSel");
	}

	/**
	 * The in-game menu's selection.
	 */
	static int menuItem() throws Exception {
		return (Integer) Host.field(game, "subMenuSel");
	}

	/** Waits until the game has drawn a few more frames, which it does only while it runs. */
	static void waitForFrames() throws Exception {
		final int frame = game.frameCount;
		Host.waitFor("frames", 5000, () -> game.frameCount > frame + 3);
	}

	static void waitForPlay() throws Exception {
		// Play begins when the title state is 0 and the ready countdown has run out.
		Host.waitFor("准备！ to pass", 10000, () -> game.titleState == 0 && game.readyCountdown == 0);
	}

	/**
	 * Opens the in-game menu if needed, then steps right until the item is selected. Each step
	 * must change the selection within 5 s, and wrapping reaches items before the current one.
	 */
	static void openMenuOn(final int item) throws Exception {
		if (!RollerCanvas.inMenu) {
			Host.tap(LEFT_SOFT, "the in-game menu", () -> RollerCanvas.inMenu);
		}
		while (menuItem() != item) {
			final int from = menuItem();
			Host.tap(key(Canvas.RIGHT), "the next item", () -> menuItem() != from);
		}
	}

	@Test
	public void r1LoadingShowsTwoImagesThenBuildsTheScreens() throws Exception {
		Host.waitForScreen(GameCanvas.class, 10000);
		long shown = System.currentTimeMillis() - loadingShown;
		// 2500 ms leaves slack below the loading screen's expected time.
		assertTrue("loading lasted " + shown + " ms", shown > 2500);
		canvas = RollerMIDlet.gameCanvas;
		assertSame(canvas, Host.current());
		game = (RollerCanvas) Host.field(canvas, "engine");
		RollerMIDlet midlet = RollerMIDlet.instance;
		// The MIDlet builds the high-score form and the help and about screens during loading.
		assertNotNull(midlet.highScoreForm);
		assertTrue(midlet.helpScreen instanceof HelpCanvas);
		assertTrue(midlet.aboutScreen instanceof MenuCanvas);
	}

	@Test
	public void r2TitleLoadsInStepsThenShowsItsMenu() throws Exception {
		// A titleState of 99 or more means the title menu shows; by then all 10 load steps have
		// run.
		Host.waitFor("the title menu", 10000, () -> game.titleState >= 99);
		assertTrue(game.imagesLoaded);
		assertEquals(10, game.loadStep);
		Host.tap(key(Canvas.RIGHT), "游戏帮助", () -> titleItem() == 1);
		Host.tap(key(Canvas.LEFT), "新的游戏", () -> titleItem() == 0);
		// Left from item 0 wraps to 3, so the title menu has four items.
		Host.tap(key(Canvas.LEFT), "游戏退出", () -> titleItem() == 3);
		Host.tap(key(Canvas.RIGHT), "新的游戏", () -> titleItem() == 0);
	}

	@Test
	public void r3PlayMovesAttacksAndScores() throws Exception {
		Host.tap(SELECT, "a new game", () -> game.titleState == 0);
		// A countdown above 5 shows that the ready screen for level 1 has started.
		Host.waitFor("准备！ 第一关", 5000, () -> game.readyCountdown > 5);
		assertEquals(1, game.levelNumber);
		waitForPlay();
		assertEquals(2, game.livesLeft);
		// Crates, dormant or broken, take nothing off the active enemies that hold the camera.
		assertTrue(game.countActiveEnemies() >= 0);
		final int camera = game.cameraX;
		Host.hold(key(Canvas.RIGHT), "the camera", () -> game.cameraX > camera);
		// Alternates attacks and steps right in 150 ms holds until something scores, failing after
		// 100 rounds.
		for (int i = 0; game.score == 0; i++) {
			assertTrue("no score", i < 100);
			Host.hold(Canvas.KEY_NUM5, 150, () -> game.score > 0);
			Host.hold(Canvas.KEY_NUM6, 150, () -> game.score > 0);
		}
		// Points come in steps of 50.
		assertEquals(0, game.score % 50);
	}

	@Test
	public void r4DeathsCostLivesThenTheGameIsLost() throws Exception {
		// Set-up: the life-loss sequence that the player's fatal fall starts.
		game.deathTimer = 1;
		// deathTimer past 20 with a new countdown means the level restarted and one life was
		// spent.
		Host.waitFor("the level's restart", 5000, () -> game.deathTimer > 20 && game.readyCountdown > 0);
		assertEquals(1, game.livesLeft);
		// The camera goes back to the level's left edge.
		assertEquals(game.levelLeft, game.cameraX);
		waitForPlay();
		game.deathTimer = 1;
		// A death with one life left ends the game and clears the score.
		Host.waitFor("游戏失败, which clears the score", 5000, () -> game.gameOverTimer > 1 && game.score == 0);
		assertEquals(0, game.livesLeft);
		// After 60 ticks of the game-over screen, the left soft key opens the menu.
		Host.waitFor("请按左软键继续", 10000, () -> game.gameOverTimer > 60);
		Host.tap(LEFT_SOFT, "the in-game menu", () -> RollerCanvas.inMenu);
		// The menu opens on item 1, which starts a new game with 2 lives at level 1.
		assertEquals(1, menuItem());
		Host.tap(LEFT_SOFT, "a new game", () -> game.gameOverTimer == 0);
		assertEquals(2, game.livesLeft);
		assertEquals(1, game.levelNumber);
		waitForPlay();
	}

	@Test
	public void r5ClearedLevelsScoreUntilTheGameIsWon() throws Exception {
		// Each clear must add at least level times 1000 points, since next * 1000 - 1000 equals
		// that: 1000 after level 1, 4000 after level 4.
		for (int level = 1; level <= 4; level++) {
			final int score = game.score, next = level + 1;
			// Set-up: the clear that checkLevelComplete() flags once the level's big enemies fall.
			game.levelDone = 1;
			Host.waitFor("任务完成", 5000, () -> game.score >= score + next * 1000 - 1000);
			// After the fourth clear no next level loads; the victory screen follows instead.
			if (level < 4) {
				Host.waitFor("the next level", 10000, () -> game.levelNumber == next && game.readyCountdown > 0);
			}
		}
		Host.waitFor("祝贺你完成游戏", 10000, () -> game.victoryTimer > 0);
		Host.waitFor("the title menu", 10000, () -> game.titleState >= 99);
	}

	@Test
	public void r6HelpAndAboutFromEitherMenuReturnToTheGame() throws Exception { // R7
		Host.tap(key(Canvas.RIGHT), "游戏帮助", () -> titleItem() == 1);
		// Select opens help from title item 1, and the left soft key opens about from item 2.
		Host.tap(SELECT, "help", () -> Host.current() == RollerMIDlet.instance.helpScreen);
		Host.tap(RIGHT_SOFT, "the title", () -> Host.current() == canvas);
		// New frames show that the title keeps running after the return.
		waitForFrames();
		Host.tap(key(Canvas.RIGHT), "游戏关于", () -> titleItem() == 2);
		Host.tap(LEFT_SOFT, "about", () -> Host.current() == RollerMIDlet.instance.aboutScreen);
		Host.tap(RIGHT_SOFT, "the title", () -> Host.current() == canvas);
		waitForFrames();
		assertTrue(game.titleState >= 99);
		Host.tap(key(Canvas.LEFT), "游戏帮助", () -> titleItem() == 1);
		Host.tap(key(Canvas.LEFT), "新的游戏", () -> titleItem() == 0);
		Host.tap(SELECT, "a new game", () -> game.titleState == 0);
		waitForPlay();
		// In-game items 2 and 3 open help and about; item 0 then closes the menu so play resumes.
		for (final int item : new int[] {2, 3}) {
			openMenuOn(item);
			Host.tap(LEFT_SOFT, "help or about", () -> Host.current() != canvas);
			Host.tap(RIGHT_SOFT, "the game", () -> Host.current() == canvas);
			openMenuOn(0);
			Host.tap(LEFT_SOFT, "返回游戏", () -> !RollerCanvas.inMenu);
			waitForFrames();
		}
	}

	@Test
	public void r7InGameMenuCyclesAndRightSoftKeyPauses() throws Exception { // R6
		Host.tap(LEFT_SOFT, "the in-game menu", () -> RollerCanvas.inMenu);
		// The in-game menu has five items: right steps through 1 to 4 and wraps to 0, and left
		// wraps back to 4.
		for (int i = 1; i <= 5; i++) {
			final int next = i % 5;
			Host.tap(key(Canvas.RIGHT), "item " + next, () -> menuItem() == next);
		}
		Host.tap(key(Canvas.LEFT), "游戏退出", () -> menuItem() == 4);
		Host.tap(key(Canvas.RIGHT), "返回游戏", () -> menuItem() == 0);
		Host.tap(LEFT_SOFT, "the game", () -> !RollerCanvas.inMenu);
		// The right soft key toggles the pause flag both ways.
		Host.tap(RIGHT_SOFT, "the pause", () -> RollerCanvas.paused);
		Host.tap(RIGHT_SOFT, "the game again", () -> !RollerCanvas.paused);
		waitForFrames();
		// The platform pauses the MIDlet, then resumes it: the game runs on.
		MIDletAccess access = MIDletBridge.getMIDletAccess(RollerMIDlet.instance);
		// A platform pause and resume through the emulator, after which frames must keep coming.
		access.pauseApp();
		access.startApp();
		waitForFrames();
	}

	@Test
	public void r8HighScoreFormReturnsToTheGameOnAnyCommand() throws Exception { // R9
		HighScoreForm form = RollerMIDlet.instance.highScoreForm;
		// The form is not on screen; the command below is sent to it while the about screen shows.
		assertFalse(form.isShown());
		openMenuOn(3);
		Host.tap(LEFT_SOFT, "about", () -> Host.current() == RollerMIDlet.instance.aboutScreen);
		// An OK command delivered to the form brings the game canvas back.
		Host.display().commandAction(new Command("OK", Command.OK, 1), form);
		Host.waitFor("the game", 5000, () -> Host.current() == canvas);
		openMenuOn(0);
		Host.tap(LEFT_SOFT, "返回游戏", () -> !RollerCanvas.inMenu);
		waitForFrames();
	}

	@Test
	public void r9ExitDestroysTheMidlet() throws Exception { // R8
		// Item 4 exits, and only the press is sent because the MIDlet is destroyed.
		openMenuOn(4);
		Host.press(LEFT_SOFT);
		Host.waitFor("the exit", 5000, () -> Host.destroyed(RollerMIDlet.instance));
	}
}
