/*
 * Drives a stage-0 battle and checks, by reading fields through Emulator, that the area's map
 * loads, that held keys walk the hero and scroll the view, that walls and exits hold, and that the
 * in-battle menu opens and returns. Each test starts its own battle, and those that move the hero
 * clear the enemies first so that none blocks or strikes him.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle's ground: the stage from its data, the hero walking it, the view, the exits, the menu. */
public class BattleGroundTest extends GameTest {
	@Test
	public void theStageLoadsFromItsDataWithTheHeroOnTheMap() throws Exception {
		startBattle();
		assertEquals("the loading bar filled", (byte) 100, Emulator.get(game.canvas, "loadPercentByte"));
		Object map = Emulator.get(battle, "collisionMap");
		assertEquals(20, Emulator.get(map, "mapRows"));
		assertEquals(19, Emulator.get(map, "mapCols"));
		assertNotNull(((Object[]) Emulator.get(map, "tileImages"))[1]);
		// enterArea with row -1 puts the hero at column 3 and at row mapRows / 2 = 10, in the
		// middle of 16-pixel cells: 3 * 16 + 8 = 56 and 10 * 16 + 8 = 168.
		assertEquals(3 * 16 + 8, heroInt("posX"));
		assertEquals(10 * 16 + 8, heroInt("posY"));
		// A new hero starts with BASE_HP, 100.
		assertEquals(100, heroInt("health"));
		assertEquals("the battle music", 1, Emulator.get(game.canvas, "musicId"));
	}

	@Test
	public void keysWalkTheHeroAndScrollTheView() throws Exception {
		startBattle();
		clearEnemies();
		game.hold(Emulator.DOWN, 3);
		// The hero starts at posY 168, so moving down raises it.
		assertTrue(heroInt("posY") > 168);
		game.hold(54, 20); // 6 walks right
		assertEquals(1, heroInt("facing"));
		assertTrue("walked right", heroInt("posX") > 120);
		assertTrue("the view follows", (Integer) game.stat("TileMap", "viewX") > 0);
		game.frames(2);
		assertEquals("he stops when the key is let go", 0, heroInt("state"));
	}

	@Test
	public void aBlockedTileStopsTheHero() throws Exception {
		startBattle();
		clearEnemies();
		Object map = Emulator.get(battle, "collisionMap");
		assertEquals("a point below the map is off it", (byte) -1, Emulator.call(map, "getTileValue", 100, 10000));
		game.hold(Emulator.UP, 40);
		// Row 2 begins at 2 * 16 = 32, the nearest the walls of rows 0-1 let him come.
		assertEquals("the wall along rows 0-1 holds him at row 2", 32, heroInt("posY"));
	}

	@Test
	public void anExitTakesTheHeroToItsTargetArea() throws Exception {
		startBattle();
		// spawnReady stays false until removeCharacter leaves only the hero, and until then
		// onPlayerMoved ignores the exits.
		assertEquals("closed while enemies remain", false, Emulator.get(battle, "spawnReady"));
		clearEnemies();
		assertEquals(true, Emulator.get(battle, "spawnReady"));
		game.hold(Emulator.DOWN, 6);
		game.hold(Emulator.RIGHT, 45);
		// The hero is walked down and right until he reaches an exit cell, which calls enterArea
		// with the exit's target.
		game.waitUntil("the next area", () -> (Integer) game.stat("BattleScene", "levelIndex") == 1);
		// The exit's target row 16 gives 16 * 16 + 8 = 264; he may have walked on from the target
		// column before the check.
		assertEquals("at the exit's target row", 16 * 16 + 8, heroInt("posY"));
		assertTrue("from its target column on", heroInt("posX") >= 1 * 16 + 8 && heroInt("posX") < 4 * 16);
		assertEquals(30, Emulator.get(Emulator.get(battle, "collisionMap"), "mapCols"));
	}

	@Test
	public void theInBattleMenuOpensOnTheSecondLeftSoftKeyAndReturns() throws Exception {
		startBattle();
		game.ok();
		assertEquals(2, game.scene());
		game.ok();
		assertEquals("the menu", 6, game.scene());
		game.key(Emulator.FIRE);
		assertEquals("continue", 2, game.scene());
		game.ok();
		game.ok();
		game.key(Emulator.DOWN);
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		assertEquals("help", 4, game.menuState());
		game.back();
		assertEquals("back to the menu", 6, game.scene());
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		game.waitForMainMenu();
	}
}
