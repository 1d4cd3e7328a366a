/*
 * Drives the Kingoff game through Host's emulated keys and checks it by reading statics such as
 * Player and MenuCanvas2, or private fields by reflection. Tests run in name order. k1 stores the
 * menu canvas that key() needs to turn game actions into key codes, so no later test can run
 * alone. select and startLevel step through menus and level intros. play picks keys from
 * nearestEnemy's choice and the player's position. Every wait is bounded by a timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Kingoff's jobs K1-K9 (../shared/JOBS.md), in one session of the game that begins behind the
 * splash's check, so each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KingoffTest {
	/**
	 * Raw key codes, sent as they are, unlike game actions, which key() maps through the menu
	 * canvas.
	 */
	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Null until k1 stores the menu canvas; key() fails on null before then, so every later test
	 * depends on k1.
	 */
	static Canvas menu;
	/**
	 * Taken once the splash shows, so k1 can measure the splash's time on screen from it.
	 */
	static long splashShown;

	@BeforeClass
	public static void startBehindTheSplash() throws Exception {
		Host.start("kingoff");
		Host.waitForScreen(SplashCanvas2.class, 5000);
		splashShown = System.currentTimeMillis();
	}

	static int key(int gameAction) {
		return menu.getKeyCode(gameAction);
	}

	/**
	 * Taps down until the item matches, and each tap must move the selection within 5 s. Reaching
	 * an item above the current one relies on the menu wrapping from its last item to 0.
	 */
	static void select(final int index) throws Exception {
		while (MenuCanvas2.selectedIndex != index) {
			// Copied into a final local so the lambda compares against the index from before this
			// tap.
			final int from = MenuCanvas2.selectedIndex;
			Host.tap(key(Canvas.DOWN), "the next item", () -> MenuCanvas2.selectedIndex != from);
		}
	}

	static GameCanvas2 game() {
		return (GameCanvas2) Host.current();
	}

	/**
	 * map is private, so it is read by reflection; a negative scrollX means the level has
	 * scrolled.
	 */
	static int scrollX(GameCanvas2 game) throws Exception {
		return ((MapData) Host.field(game, "map")).scrollX;
	}

	static String mapName(GameCanvas2 game) throws Exception {
		return ((MapData) Host.field(game, "map")).mapName;
	}

	/**
	 * Waits for the intro, gameState 0, then holds select until play, gameState 1, begins.
	 */
	static void startLevel(final GameCanvas2 game) throws Exception {
		Host.waitFor("the level intro", 10000, () -> game.gameState == 0);
		Host.hold(SELECT, "play", () -> game.gameState == 1);
	}

	@Test
	public void k1SplashShowsTheMenuAfterAboutFourAndAHalfSeconds() throws Exception {
		Host.waitForScreen(MenuCanvas2.class, 10000);
		long shown = System.currentTimeMillis() - splashShown;
		// 3500 ms leaves slack below the expected time, for the emulator's start and the polling.
		assertTrue("the splash lasted " + shown + " ms", shown > 3500);
		menu = (Canvas) Host.current();
		assertSame(MenuCanvas2.getInstance(), menu);
	}

	@Test
	public void k2MenuCyclesItsFourItems() throws Exception {
		// With wrapAllItems false the menu has four items, so right steps through 1, 2, 3 and back
		// to 0.
		assertFalse(MenuCanvas2.wrapAllItems);
		int[] down = {1, 2, 3, 0};
		for (final int next : down) {
			Host.tap(key(Canvas.RIGHT), "item " + next, () -> MenuCanvas2.selectedIndex == next);
		}
		// Up from item 0 wraps to 3, then left and down step as up and down do.
		Host.tap(key(Canvas.UP), "the last item", () -> MenuCanvas2.selectedIndex == 3);
		Host.tap(key(Canvas.LEFT), "item 2", () -> MenuCanvas2.selectedIndex == 2);
		Host.tap(key(Canvas.DOWN), "item 3", () -> MenuCanvas2.selectedIndex == 3);
		Host.tap(key(Canvas.DOWN), "the first item", () -> MenuCanvas2.selectedIndex == 0);
	}

	@Test
	public void k3HelpScrollsAndReturnsToItsMenuItem() throws Exception {
		select(1);
		Host.tap(key(Canvas.FIRE), "help", () -> Host.current() != menu);
		final Canvas help = (Canvas) Host.current();
		assertTrue(help instanceof GameHelpCanvas);
		// Each scroll key moves startY by 5: down from 20 to 15, up back to 20.
		Host.tap(help.getKeyCode(Canvas.DOWN), "scrolled down", () -> (Integer) Host.field(help, "startY") == 15);
		Host.tap(help.getKeyCode(Canvas.UP), "scrolled up", () -> (Integer) Host.field(help, "startY") == 20);
		// Changing the index on the help screen shows that going back restores item 1 rather than
		// keeping the current value.
		MenuCanvas2.selectedIndex = 3;
		Host.tap(RIGHT_SOFT, "the menu", () -> Host.current() == menu);
		assertEquals(1, MenuCanvas2.selectedIndex);
	}

	@Test
	public void k4AboutReturnsToItsMenuItem() throws Exception {
		Host.tap(key(Canvas.DOWN), "about", () -> MenuCanvas2.selectedIndex == 2);
		// The left soft key opens the about screen from item 2; resetting the index below checks
		// that the return restores it.
		Host.tap(LEFT_SOFT, "the about screen", () -> Host.current() instanceof TitleCanvas);
		MenuCanvas2.selectedIndex = 0;
		Host.tap(RIGHT_SOFT, "the menu", () -> Host.current() == menu);
		assertEquals(2, MenuCanvas2.selectedIndex);
	}

	@Test
	public void k5PlayLoadsTheLevelAndTakesTheKeys() throws Exception {
		Host.tap(key(Canvas.UP), "游戏帮助", () -> MenuCanvas2.selectedIndex == 1);
		Host.tap(key(Canvas.UP), "开始游戏", () -> MenuCanvas2.selectedIndex == 0);
		Host.tap(key(Canvas.FIRE), "the game", () -> Host.current() instanceof GameCanvas2);
		final GameCanvas2 game = game();
		startLevel(game);
		// level is private; a new game starts at level 1 with 2 lives.
		assertEquals(1, Host.field(game, "level"));
		assertEquals(2, Player.lives);
		// Holding right scrolls the map while the player stays at x 100, which the next line
		// checks.
		Host.hold(Canvas.KEY_NUM6, "the scroll", () -> scrollX(game) < 0);
		assertEquals(100, Player.x);
		// Player.state 1 is the attack, 3 the jump and 0 standing; each wait lets a move end
		// before the next key.
		Host.hold(Canvas.KEY_NUM5, "an attack", () -> Player.state == 1);
		Host.waitFor("the attack's end", 2000, () -> Player.state == 0);
		Host.hold(Canvas.KEY_NUM0, "a jump", () -> Player.state == 3);
		Host.waitFor("the landing", 2000, () -> Player.state == 0);
		// The player starts at y 150, so a larger y means key 8 moved it down.
		Host.hold(Canvas.KEY_NUM8, "a step down", () -> Player.y > 150);
	}

	@Test
	public void k5SpecialMoveNeedsMoreThanFiveHealthAndCostsFive() throws Exception {
		// Health 5 must not start the move: the hold is expected to time out after 300 ms with
		// state 9 never reached.
		Player.health = 5;
		assertFalse(Host.hold(Canvas.KEY_NUM9, 300, () -> Player.state == 9));
		Player.health = 50;
		Host.hold(Canvas.KEY_NUM9, "the special move", () -> Player.state == 9);
		// Health 50 drops to 45 once the state returns to 0.
		Host.waitFor("its end, which costs 5 health", 2000, () -> Player.state == 0 && Player.health == 45);
	}

	@Test
	public void k6DeathsCostLivesThenTheGameIsLost() throws Exception {
		final GameCanvas2 game = game();
		// A wave holds the scroll at each screen. The player hurts one of its enemies, then waits.
		Host.hold(Canvas.KEY_NUM6, "the first wave", () -> !(Boolean) Host.field(game, "scrolling"));
		// Plays only until the nearest live enemy is hurt, then presses nothing while the wave's
		// enemies take both remaining lives.
		play(game, 30000, () -> nearestEnemy(game) != null && nearestEnemy(game).hp < nearestEnemy(game).maxHp);
		// Losing a life, 2 to 1, refills health to 100 and starts invulnerability.
		Host.waitFor("a respawn with full health and invulnerability", 60000,
				() -> Player.lives == 1 && Player.health == 100 && Player.invulnTimer > 0);
		Host.waitFor("the game lost", 60000, () -> game.gameState == 3);
		assertEquals(0, Player.lives);
		Host.waitForScreen(MenuCanvas2.class, 10000);
		// After a loss the menu comes back with four items and the first one selected.
		assertTrue(MenuCanvas2.gameLost);
		assertFalse(MenuCanvas2.wrapAllItems);
		assertEquals(0, MenuCanvas2.selectedIndex);
		// Starting again reuses the same GameCanvas2, with lives and health reset.
		Host.tap(key(Canvas.FIRE), "the game", () -> Host.current() == game);
		startLevel(game);
		assertEquals(2, Player.lives);
		assertEquals(100, Player.health);
	}

	/**
	 * Skips type 0 and state 7 entries. On equal distance the earlier entry stays, and null comes
	 * back when none is left. Example: Player.x 100 with enemies at 60 and 130 picks 130, which is
	 * 30 away.
	 */
	static Enemy nearestEnemy(GameCanvas2 game) throws Exception {
		Enemy nearest = null;
		for (Enemy e : (Enemy[]) Host.field(game, "enemies")) {
			if (e.type != 0 && e.state != 7
					&& (nearest == null || Math.abs(e.x - Player.x) < Math.abs(nearest.x - Player.x))) {
				nearest = e;
			}
		}
		return nearest;
	}

	/**
	 * Plays with the keys a user presses: walks right, and while a wave holds the scroll, lines up
	 * with the nearest enemy, faces it and attacks.
	 */
	static void play(final GameCanvas2 game, long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Only this overall deadline fails the test. Each hold below is bounded and its result
		// ignored, so a missed move is retried on the next pass.
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			assertTrue("timed out playing", System.currentTimeMillis() < end);
			// During a level intro, select is held for up to 500 ms to start play.
			if (game.gameState == 0) {
				Host.hold(SELECT, 500, () -> game.gameState != 0);
			}
			final Enemy e = nearestEnemy(game);
			final int x = Player.x, y = Player.y, facing = Player.facing, scroll = scrollX(game);
			// Outside play, or while an attack or jump runs, waits up to 50 ms for the player to
			// stand.
			if (game.gameState != 1 || Player.state != 0) {
				Host.poll(50, () -> Player.state == 0);
			} else if (e == null) {
				// With no enemy, walks right until the player moves or the map scrolls.
				Host.hold(Canvas.KEY_NUM6, 200, () -> Player.x != x || scrollX(game) != scroll);
			} else if (Math.abs(e.y - y) > 8) {
				Host.hold(e.y > y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, 200, () -> Player.y != y);
			} else if ((e.x >= x) != (facing == 1) || Math.abs(e.x - x) > 36) {
				Host.hold(e.x >= x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 200,
						() -> Player.x != x || Player.facing != facing);
			} else {
				// Lined up and in range, so it attacks.
				Host.hold(Canvas.KEY_NUM5, 200, () -> Player.state == 1);
			}
		}
	}

	@Test
	public void k7LevelsFollowEachOtherUntilTheGameIsWon() throws Exception {
		final GameCanvas2 game = game();
		// Set-up: attacks that fell an enemy with one hit keep the run short.
		Player.damage = 1000;
		// Plays until gameState reaches 4, then on until the map named 2 is loaded.
		play(game, 60000, () -> game.gameState == 4);
		play(game, 10000, () -> mapName(game).equals("2"));
		assertEquals(2, Host.field(game, "level"));
		// A new level starts unscrolled.
		assertEquals(0, scrollX(game));
		// Set again before each later level, since any new Player would put damage back to 4.
		Player.damage = 1000;
		play(game, 60000, () -> mapName(game).equals("3"));
		assertEquals(3, Host.field(game, "level"));
		Player.damage = 1000;
		// gameState 2 comes after the last level, and then the menu returns.
		play(game, 60000, () -> game.gameState == 2);
		Host.waitFor("the menu", 10000, () -> Host.current() == menu);
	}

	@Test
	public void k8PauseAndReturnToTheSameGame() throws Exception {
		// k7 left the menu on its first item.
		assertEquals(0, MenuCanvas2.selectedIndex);
		Host.tap(key(Canvas.FIRE), "the game", () -> Host.current() instanceof GameCanvas2);
		final GameCanvas2 game = game();
		startLevel(game);
		Host.hold(Canvas.KEY_NUM6, "a step", () -> Player.x > 0);
		// The right soft key toggles the pause both ways.
		Host.tap(RIGHT_SOFT, "the pause", () -> (Boolean) Host.field(game, "paused"));
		Host.tap(RIGHT_SOFT, "the game again", () -> !(Boolean) Host.field(game, "paused"));
		final int x = Player.x;
		// The left soft key leaves the running game for the menu, which now wraps over five items.
		Host.tap(LEFT_SOFT, "the menu", () -> Host.current() == menu);
		assertTrue(MenuCanvas2.wrapAllItems);
		for (int i = 1; i <= 5; i++) {
			final int next = i % 5;
			Host.tap(key(Canvas.DOWN), "item " + next, () -> MenuCanvas2.selectedIndex == next);
		}
		// Up from item 0 reaches item 4, which only the five-item menu has.
		Host.tap(key(Canvas.UP), "return to the game", () -> MenuCanvas2.selectedIndex == 4);
		Host.tap(key(Canvas.FIRE), "the same game", () -> Host.current() == game);
		// The same game comes back still in play, with the player where it was left.
		assertEquals(1, game.gameState);
		assertEquals(x, Player.x);
		// The game comes back paused, so the right soft key resumes it before the step shows that
		// it runs.
		Host.tap(RIGHT_SOFT, "the game again", () -> !(Boolean) Host.field(game, "paused"));
		Host.hold(Canvas.KEY_NUM6, "a step", () -> Player.x > x);
	}

	@Test
	public void k9ExitEndsTheMenuAndTheMidlet() throws Exception {
		// From the game, the left soft key opens the menu, where item 3 exits.
		Host.tap(LEFT_SOFT, "the menu", () -> Host.current() == menu);
		select(3);
		// Only the key press is sent: the MIDlet ends, and the menu thread's end shows that it has
		// stopped.
		Host.press(key(Canvas.FIRE));
		Host.waitFor("the menu thread's end", 5000, () -> !MenuCanvas2.thread.isAlive());
		assertTrue(Host.destroyed(KingoffMidlet.midlet));
	}
}
