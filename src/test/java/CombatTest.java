/*
 * Plays stage-0 fights through the emulated canvas and checks the BattleScene and Character
 * behaviour behind them: enemy spawning and movement, the combo, special and rage attacks, hits
 * and knockback, kills with their score and opened exits, enemy blows and arrows, and the save
 * made when the last area is cleared. Tests reach fields and methods by name through Emulator, and
 * several place an enemy by hand with enemyInFront so that the hero's attack reaches it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Enemies, attacks, projectiles, kills and the stage's end, in stage 0. */
public class CombatTest extends GameTest {
	private static int intOf(Object target, String name) throws Exception {
		return (Integer) Emulator.get(target, name);
	}

	/** Turns the hero right and stands the area's enemy 30 pixels in front of him. */
	private Object enemyInFront() throws Exception {
		// One tick of RIGHT turns the hero to facing 1; the two idle frames bring him back to rest
		// before the enemy is placed.
		game.hold(Emulator.RIGHT, 1);
		game.frames(2);
		Object enemy = characters().elementAt(1);
		Emulator.call(enemy, "setPosition", intOf(hero(), "posX") + 30, 0, intOf(hero(), "posY"));
		return enemy;
	}

	@Test
	public void enemiesComeByKindAndAreDrivenByEnemyAi() throws Exception {
		startBattle();
		// spawnEnemies brings 1 + (0 + 0) % 3 = 1 enemy of kind 2 + 0 % 12 = 2, so the list holds
		// the hero and one enemy.
		assertEquals("stage 0 area 0 brings one enemy", 2, characters().size());
		Object enemy = characters().elementAt(1);
		assertEquals((byte) 2, Emulator.get(enemy, "stateId"));
		assertEquals(1, Emulator.get(enemy, "renderMode"));
		int x = intOf(enemy, "posX");
		int y = intOf(enemy, "posY");
		game.waitUntil("the enemy to move", () -> intOf(enemy, "posX") != x || intOf(enemy, "posY") != y, 90);
	}

	@Test
	public void heldFireChainsTheComboKeyThreeEndsItInTheSpecialAndFullPowerAllowsTheRage() throws Exception {
		startBattle();
		clearEnemies();
		Emulator.call(game.canvas, "keyPressed", Emulator.FIRE);
		// Held FIRE chains the combo; key code 51, the '3' key, sets comboEnabled so that the
		// combo's last step turns into the special, frame set 1.
		game.waitUntil("the combo's last step", () -> (Byte) Emulator.get(hero(), "animStep") == 2);
		Emulator.call(game.canvas, "keyPressed", 51);
		game.waitUntil("the special", () -> (Byte) Emulator.get(hero(), "frameSet") == 1);
		Emulator.call(game.canvas, "keyReleased", 51);
		Emulator.call(game.canvas, "keyReleased", Emulator.FIRE);
		game.waitUntil("the hero at rest", () -> heroInt("state") == 0);
		// Key code 49, the '1' key, sets specialPending; without full power the hero stays idle.
		game.key(49);
		assertEquals("no rage without full power", 0, heroInt("state"));
		// giveItem kind 3 fills the power to maxPower, which lets the rage attack start.
		Emulator.call(battle, "giveItem", hero(), 3);
		game.key(49);
		assertEquals("the rage attack", (byte) 2, Emulator.get(hero(), "frameSet"));
		assertEquals("it spends the power", 0, heroInt("power"));
	}

	@Test
	public void anAttackThatReachesAnEnemyLowersItsHealthAndKnocksItBack() throws Exception {
		startBattle();
		Object enemy = enemyInFront();
		int health = intOf(enemy, "health");
		game.key(Emulator.FIRE);
		game.waitUntil("the hit", () -> intOf(enemy, "health") < health);
		assertEquals("falling back", 3, intOf(enemy, "state"));
		byte[] blow = { 0, 1, 2, 1, 0, 0, 0 };
		assertEquals("the twentieth character's blow, at the last box row, lands", true, Emulator.call(enemy, "addCollisionBox", (byte) 19, blow));
		assertEquals("and not twice while it falls", false, Emulator.call(enemy, "addCollisionBox", (byte) 19, blow));
		assertTrue("power gained by the hit", intOf(hero(), "power") > 0);
	}

	@Test
	public void aKillCountsScoresAndRemovesTheEnemyWhichOpensTheExits() throws Exception {
		startBattle();
		Object enemy = enemyInFront();
		// With 1 health left, the first blow that lands kills the enemy.
		Emulator.call(enemy, "setHealthClamped", 1);
		assertEquals(false, Emulator.get(battle, "spawnReady"));
		game.key(Emulator.FIRE);
		game.waitUntil("the kill", () -> intOf(battle, "killCount") == 1);
		// onTargetKilled adds 10 * stateId, and the enemy is kind 2: 10 * 2 = 20.
		assertEquals(20, Emulator.call(battle, "getScore"));
		assertTrue("experience", intOf(hero(), "exp") > 0);
		assertTrue("gold", intOf(hero(), "gold") > 0);
		game.waitUntil("the body to go", () -> characters().size() == 1);
		// In the campaign, removeCharacter sets spawnReady once only the hero remains.
		assertEquals(true, Emulator.get(battle, "spawnReady"));
	}

	@Test
	public void anEnemyAttacksTheHero() throws Exception {
		startBattle();
		Object enemy = enemyInFront();
		// Facing -1 turns the enemy toward the hero, who stands 30 pixels to its left.
		Emulator.set(enemy, "facing", -1);
		game.waitUntil("the enemy's blow", () -> intOf(hero(), "health") < 100, 90);
		assertTrue("the hero gains power when hit", intOf(hero(), "power") > 0);
	}

	@Test
	public void anArchersProjectileFliesAndHits() throws Exception {
		startBattle();
		// The kind-2 enemy leaves and a kind-3 archer takes slot 0 in its place.
		Emulator.call(battle, "removeCharacter", characters().elementAt(1));
		Emulator.call(battle, "spawnEnemy", 3, 0);
		Object archer = characters().elementAt(1);
		Emulator.call(archer, "startAction", (byte) 0, (byte) 0);
		Emulator.set(archer, "state", 7);
		Vector<?> effects = (Vector<?>) Emulator.get(battle, "effects");
		// spawnCharacterEffect gives the arrow renderMode 3 and its owner's facing, -1 from
		// spawnEnemy, so it flies left toward the hero.
		game.waitUntil("the arrow", () -> effects.size() > 0 && intOf(effects.elementAt(0), "renderMode") == 3);
		Object arrow = effects.elementAt(0);
		int x = intOf(arrow, "posX");
		game.waitUntil("the hit", () -> intOf(hero(), "health") < 100);
		assertTrue("it flew toward him", intOf(hero(), "posX") < x);
		game.waitUntil("the arrow to go", () -> (Byte) Emulator.get(arrow, "targetState") == -1 || intOf(arrow, "renderMode") != 3);
	}

	@Test
	public void clearingTheLastAreaUnlocksTheNextStageAndSaves() throws Exception {
		startBattle();
		// Area 3 is stage 0's last, so once its enemies are gone removeCharacter sets stageCleared
		// and the next tick runs nextStage.
		Emulator.call(battle, "enterArea", 3, -1, -1);
		clearEnemies();
		game.waitUntil("the next stage", () -> Emulator.get(game.canvas, "battleScene") != battle
				&& (Integer) game.stat("BattleScene", "stageIndex") == 1);
		// nextStage raises stageState and level from 0 to 1 before saving, and stageState is save
		// slot 9.
		assertEquals((byte) 1, game.stat("BattleScene", "stageState"));
		assertEquals((byte) 1, game.stat("BattleScene", "level"));
		assertEquals(1, game.stat("BattleScene", "stageIndex"));
		assertEquals("the campaign is saved", 28, Emulator.call(game.canvas, "recordSize", 1));
		int[] save = (int[]) Emulator.call(game.canvas, "loadInts", 1);
		assertEquals("save slot 9", 1, save[9]);
	}
}
