/*
 * Plays runs whose results must survive back into the menu: a campaign save continued with its
 * stats, an endless run whose kills are ranked and titled, and a campaign score shown on the
 * leaderboard. Stats are set directly on the hero and battle, and then the game's own screens are
 * driven by keys, so saving and loading happen as they do in play. heroFallsUnrevived lets the
 * hero die, declines the revive with back, and waits for the main menu, where the run has been
 * recorded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue from the save, the endless mode's kill ranking and titles, and the leaderboard. */
public class SaveAndRankTest extends GameTest {
	private void heroFallsUnrevived() throws Exception {
		heroFalls();
		game.back();
		game.waitForMainMenu();
	}

	@Test
	public void aSavedGameContinuesWithTheSameHeroStageAndStats() throws Exception {
		startBattle();
		// These stats are set before stage 0 ends, so the save that continue reads back must carry
		// them.
		Emulator.set(hero(), "level", 3);
		Emulator.set(hero(), "gold", 50);
		Emulator.set(hero(), "hp", 120);
		Emulator.set(hero(), "energy", 77);
		Emulator.set(hero(), "exp", 77);
		// savedKills is set to 2 here and cleared to 0 at the menu, so reading 2 after continue
		// proves it was loaded from the save.
		game.setStat("BattleScene", "savedKills", (byte) 2);
		Emulator.call(battle, "enterArea", 3, -1, -1);
		clearEnemies();
		game.waitUntil("the unlock for stage 1", () -> game.scene() == 7);
		game.back();
		game.waitForMainMenu();
		game.setStat("BattleScene", "savedKills", (byte) 0);
		// With a save present, fire on the starting cursor opens state 2 and sets needsReload.
		assertEquals("the cursor starts on continue", 1, Emulator.get(menu(), "menuIndex"));
		game.key(Emulator.FIRE);
		assertEquals(2, game.menuState());
		assertEquals(true, Emulator.get(game.canvas, "needsReload"));
		assertEquals("the stage cursor on the saved progress", 1, Emulator.get(menu(), "selectedStage"));
		assertEquals((byte) 2, game.stat("BattleScene", "savedKills"));
		// Up leaves the saved hero in place, and left moves the stage cursor before fire starts
		// the battle.
		game.key(Emulator.UP);
		assertEquals("the saved hero stays", (byte) 0, game.stat("BattleScene", "heroId"));
		game.key(Emulator.LEFT);
		// The old battle is dropped, and the field is filled from the canvas only once scene 2
		// shows the new dialog.
		battle = null;
		game.key(Emulator.FIRE);
		game.waitUntil("the battle", () -> game.scene() == 2 && (Boolean) game.stat("GameCanvas", "dataReady"));
		battle = Emulator.get(game.canvas, "battleScene");
		assertEquals(3, Emulator.get(hero(), "level"));
		assertEquals(50, Emulator.get(hero(), "gold"));
		assertEquals(120, Emulator.get(hero(), "hp"));
		assertEquals(77, Emulator.get(hero(), "energy"));
		assertEquals("hp, level and no books", 120 + 20, Emulator.call(hero(), "computeMaxHealth"));
		assertEquals("attack, level and two attack books", 10 + 4 + 4, Emulator.call(hero(), "computeDamage"));
	}

	@Test
	public void anEndlessRunKeepsEnemiesComingThenRanksKillsAndGivesATitle() throws Exception {
		game = Emulator.atMainMenu();
		// Entry 2 needs item 2; paid, OK buys it, back leaves the result, OK closes the message,
		// and fire then enters state 10.
		game.key(Emulator.RIGHT);
		game.key(Emulator.RIGHT);
		game.key(Emulator.FIRE);
		assertEquals("the endless mode needs item 2", 7, game.scene());
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		game.ok();
		game.back();
		game.ok();
		game.key(Emulator.FIRE);
		assertEquals(10, game.menuState());
		assertEquals(true, game.stat("GameCanvas", "dataReady"));
		// Each fire pages the note on while dataReady stays true; one more fire starts the battle.
		while ((Boolean) game.stat("GameCanvas", "dataReady")) {
			game.key(Emulator.FIRE); // pages through the endless mode's note
		}
		game.key(Emulator.FIRE);
		// The lambda assigns battle as it polls, and three characters means the hero plus two
		// enemies.
		game.waitUntil("the endless battle", () -> game.scene() == 2 && (battle = Emulator.get(game.canvas, "battleScene")) != null
				&& characters().size() == 3);
		assertEquals(1, game.stat("BattleScene", "gameMode"));
		Object enemy = characters().elementAt(1);
		// A killCount of 9 plus this enemy gives 10, the count the title is checked against;
		// another enemy takes its place while spawnReady stays false.
		Emulator.set(battle, "killCount", 9);
		Emulator.call(enemy, "changeStance", 0, 1, 1000);
		game.waitUntil("another enemy in its place", () -> !characters().contains(enemy) && characters().size() == 3);
		assertEquals(10, Emulator.get(battle, "killCount"));
		assertEquals("exits stay shut", false, Emulator.get(battle, "spawnReady"));
		heroFallsUnrevived();
		// heroRanks[0] set to 1 is the title, and loadPackInfo reads the same value back from the
		// store.
		assertEquals("the title for ten kills", (byte) 1, ((byte[]) game.stat("BattleScene", "heroRanks"))[0]);
		assertEquals((byte) 0, ((byte[]) Emulator.get(game.canvas, "rankSlots"))[1]);
		Emulator.call(game.canvas, "openRecords", "yun", 11);
		assertEquals("the title is saved", (byte) 1, ((byte[]) Emulator.call(game.canvas, "loadPackInfo"))[0]);
		Emulator.call(game.canvas, "closeRecord");
		// Left twice reaches the leaderboard, and right selects the kills tab, whose first row
		// shows 10 kills at stage 0.
		game.key(Emulator.LEFT);
		game.key(Emulator.LEFT);
		game.key(Emulator.FIRE);
		game.key(Emulator.RIGHT);
		assertEquals("the kills tab", 1, Emulator.get(menu(), "selectedTab"));
		assertEquals(10, ((int[]) Emulator.get(menu(), "tabScores"))[0]);
		assertEquals("stage 0", 0, ((int[]) Emulator.get(menu(), "tabStages"))[0]);
	}

	@Test
	public void theLeaderboardShowsACampaignScore() throws Exception {
		startBattle();
		// A score of 340 should top tab 0 once the run ends, with rankSlots[0] at 0.
		Emulator.set(hero(), "score", 340);
		heroFallsUnrevived();
		game.key(Emulator.LEFT);
		game.key(Emulator.LEFT);
		game.key(Emulator.FIRE);
		assertEquals(6, game.menuState());
		assertEquals(0, Emulator.get(menu(), "selectedTab"));
		assertEquals(340, ((int[]) Emulator.get(menu(), "tabScores"))[0]);
		assertEquals((byte) 0, ((byte[]) Emulator.get(game.canvas, "rankSlots"))[0]);
	}
}
