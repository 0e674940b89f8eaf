/*
 * Drives a real game through the emulator to check pickups, item effects, levelling, the upgrade
 * screen, death and revive, the gate after stage 0 and the shop. Each test boots a fresh game,
 * usually into the first stage through startBattle. It then mixes direct reflective calls on the
 * battle and hero with key presses and soft-key touches, and reads fields back to assert on them.
 * A purchase goes through only after a test sets SmsSender.paid, because send reports a message as
 * sent only when paid is true and a URL was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pickups, items, the hero's growth, the upgrade screen, death, the trial gate and the shop. */
public class ItemsAndDeathTest extends GameTest {
	/**
	 * Asks the hero for the computed value; the tests below see it read 110 at level 2 and rise by
	 * 10 with the life book.
	 */
	private int maxHealth() throws Exception {
		return (Integer) Emulator.call(hero(), "computeMaxHealth");
	}

	@Test
	public void aPickupIsTakenOnceAndGivesItsItem() throws Exception {
		startBattle();
		// Places the hero in area 1 at row 9, column 23, two columns left of the bun that the
		// assertion names.
		Emulator.call(battle, "enterArea", 1, 9, 23);
		// With no enemies, nothing else can change health during the walk.
		clearEnemies();
		// Starting from 20, the asserted 40 shows the bun added exactly 20 points.
		Emulator.call(hero(), "setHealthClamped", 20);
		// Holding right for six frames carries the hero over the pickup.
		game.hold(Emulator.RIGHT, 6);
		assertEquals("the bun at row 9, column 25 heals 20 percent", 40, heroInt("health"));
		// The pickup's flag, at pickupStates[1][0], must read 1 once it is taken.
		assertEquals((byte) 1, ((byte[][]) Emulator.get(battle, "pickupStates"))[1][0]);
		// Walking back and across the same spot again must leave health at 40, so a pickup gives
		// nothing a second time.
		game.hold(Emulator.LEFT, 4);
		game.hold(Emulator.RIGHT, 4);
		assertEquals("taken once", 40, heroInt("health"));
	}

	@Test
	public void eachKindOfItemDoesWhatTheHelpSays() throws Exception {
		startBattle();
		// Kinds 0 to 2 heal by these amounts; for example, from health 1, kind 1 gives 1 + 50 =
		// 51.
		int[] heals = { 20, 50, 75 };
		for (int kind = 0; kind < 3; kind++) {
			// Health is reset to 1 before each item so that each heal is measured on its own.
			Emulator.call(hero(), "setHealthClamped", 1);
			Emulator.call(battle, "giveItem", hero(), kind);
			assertEquals(1 + heals[kind], heroInt("health"));
		}
		Emulator.call(battle, "giveItem", hero(), 3);
		assertEquals("the cup fills the power", 1000, heroInt("power"));
		// Damage is read before book 4, so the +2 is measured against whatever the level already
		// gives.
		int attack = (Integer) Emulator.call(hero(), "computeDamage");
		Emulator.call(battle, "giveItem", hero(), 4);
		assertEquals("attack book", attack + 2, Emulator.call(hero(), "computeDamage"));
		Emulator.call(battle, "giveItem", hero(), 5);
		assertEquals("crit book", 88, Emulator.call(hero(), "computeDefense"));
		int max = maxHealth();
		Emulator.call(battle, "giveItem", hero(), 6);
		assertEquals("life book", max + 10, maxHealth());
		// Nineteen weapon books leave weaponLevel at 0 and the twentieth jumps it to 4, while
		// maxWeaponLevel counts all 20, so the level does not rise one step per book.
		for (int i = 0; i < 19; i++) {
			Emulator.call(battle, "giveItem", hero(), 8);
		}
		assertEquals((byte) 0, game.stat("BattleScene", "weaponLevel"));
		Emulator.call(battle, "giveItem", hero(), 8);
		assertEquals("the 20th book gives the top weapon", (byte) 4, game.stat("BattleScene", "weaponLevel"));
		assertEquals((byte) 20, game.stat("BattleScene", "maxWeaponLevel"));
	}

	@Test
	public void keyZeroEatsABunOrOffersThemForSale() throws Exception {
		startBattle();
		clearEnemies();
		// Key code 48 is the '0' key; with no buns it opens scene 7 showing itemIndex 3.
		game.key(48);
		assertEquals("no buns: the bun purchase", 7, game.scene());
		assertEquals((byte) 3, Emulator.get(game.canvas, "itemIndex"));
		// Once paid is set, the sender reports the message as sent, so OK completes the purchase
		// of 10 buns.
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		game.ok();
		assertEquals(10, game.stat("GameCanvas", "packCount"));
		// Back leaves the result and shows the offer again; OK then returns to the battle, scene
		// 2.
		game.back();
		game.ok();
		assertEquals(2, game.scene());
		// From health 10, one bun brings the hero to 30 and the count drops from 10 to 9.
		Emulator.call(hero(), "setHealthClamped", 10);
		game.key(48);
		assertEquals(9, game.stat("GameCanvas", "packCount"));
		assertEquals(30, heroInt("health"));
	}

	@Test
	public void killsLevelTheHeroUpWhichRaisesHisBonus() throws Exception {
		startBattle();
		// Energy 95 plus the 7 a kill gives reaches 102, which is enough for level 2.
		Emulator.set(hero(), "energy", 95);
		Object enemy = characters().elementAt(1);
		Emulator.call(battle, "onTargetKilled", enemy);
		assertEquals(102, heroInt("energy"));
		assertEquals(2, heroInt("level"));
		assertEquals(10, Emulator.call(battle, "levelBonus", 0));
		assertEquals(110, maxHealth());
		// Setting itemCounts entry 4 to 1 doubles the next kill's gain: 102 + 14 = 116.
		game.setStat("GameCanvas", "itemCounts", new int[] { 0, 0, 0, 0, 1, 0, 0, 0, 0 });
		Emulator.call(battle, "onTargetKilled", enemy);
		assertEquals("double experience under item 4", 116, heroInt("energy"));
	}

	@Test
	public void theUpgradeScreenSpendsExperienceToRaiseAStat() throws Exception {
		startBattle();
		clearEnemies();
		// OK twice, then down and fire, reach the upgrade screen, which stays in scene 2 with
		// controlState 1 and phase 0.
		game.ok();
		game.ok();
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		assertEquals(2, game.scene());
		assertEquals(1, Emulator.get(battle, "controlState"));
		assertEquals(0, Emulator.get(battle, "phase"));
		// With 60 energy, one raise costing 50 lifts hp to 110 and leaves 10; the next raise costs
		// 100 and is refused.
		Emulator.set(hero(), "energy", 60);
		game.key(Emulator.FIRE);
		assertEquals("health raised", 110, heroInt("hp"));
		assertEquals("for 50", 10, heroInt("energy"));
		assertEquals(1, Emulator.get(battle, "phase"));
		game.key(Emulator.FIRE);
		assertEquals("100 is too dear", 110, heroInt("hp"));
		// Down moves to attack, and 50 energy raises it to 12.
		game.key(Emulator.DOWN);
		Emulator.set(hero(), "energy", 50);
		game.key(Emulator.FIRE);
		assertEquals(12, heroInt("attack"));
		// Back hands control back to the battle, with controlState 0.
		game.back();
		assertEquals(0, Emulator.get(battle, "controlState"));
	}

	@Test
	public void deathOffersARevivePurchasedThenUsedInPlace() throws Exception {
		startBattle();
		clearEnemies();
		heroFalls();
		// The position is kept to prove that the revive puts the hero back where he fell.
		int x = heroInt("posX");
		// With paid set, OK buys a revive, raising reviveCount to 1 and adding a weapon book; back
		// shows the offer again, where OK spends it.
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		game.ok();
		assertEquals(1, game.stat("GameCanvas", "reviveCount"));
		assertEquals("a book comes with it", (byte) 1, game.stat("BattleScene", "maxWeaponLevel"));
		game.back();
		assertEquals("the offer again, now to use it", 7, game.scene());
		game.ok();
		assertEquals(2, game.scene());
		assertEquals(0, game.stat("GameCanvas", "reviveCount"));
		// The revived hero has full computed health, is not hidden, and moves again, which the
		// posY check after holding down confirms.
		assertEquals(maxHealth(), heroInt("health"));
		assertEquals(x, heroInt("posX"));
		assertEquals(false, Emulator.get(hero(), "hidden"));
		game.hold(Emulator.DOWN, 2);
		assertTrue("he walks again", heroInt("posY") > 168);
	}

	@Test
	public void decliningTheReviveEndsTheRunRanked() throws Exception {
		startBattle();
		// The score is set before the fall so that declining the revive records 120.
		Emulator.set(hero(), "score", 120);
		heroFalls();
		game.back();
		game.waitForMainMenu();
		// rankSlots[0] reads 0 for the newest entry; the store is then opened to read the first
		// score of rank list 0 and closed again.
		assertEquals("the newest score entry", (byte) 0, ((byte[]) Emulator.get(game.canvas, "rankSlots"))[0]);
		Emulator.call(game.canvas, "openRecords", "yun", 11);
		assertEquals(120, ((int[]) Emulator.call(game.canvas, "loadRankScores", 0))[0]);
		Emulator.call(game.canvas, "closeRecord");
	}

	/** Clears stage 0's last area, which leads into stage 1. */
	private void clearFirstStage() throws Exception {
		Emulator.call(battle, "enterArea", 3, -1, -1);
		clearEnemies();
		// The wait compares by identity, because the canvas holds a different battleScene object
		// once stage 1 begins.
		game.waitUntil("stage 1", () -> Emulator.get(game.canvas, "battleScene") != battle);
	}

	@Test
	public void theTrialGateHoldsUnpaid() throws Exception {
		startBattle();
		clearFirstStage();
		// The unlock offer is scene 7 with itemIndex 0.
		game.waitUntil("the unlock", () -> game.scene() == 7 && (Byte) Emulator.get(game.canvas, "itemIndex") == 0);
		game.ok();
		// Unpaid, the send is reported as failed and smsState becomes 2; two presses of back leave
		// the offer and return to the main menu.
		assertEquals(2, Emulator.get(game.canvas, "smsState"));
		game.back();
		game.back();
		game.waitForMainMenu();
	}

	@Test
	public void theTrialGateOpensWhenPaid() throws Exception {
		startBattle();
		clearFirstStage();
		game.waitUntil("the unlock", () -> game.scene() == 7 && (Byte) Emulator.get(game.canvas, "itemIndex") == 0);
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		game.ok();
		// The game gets three frames after OK; item 0's count then reads 2, one per message.
		game.frames(3);
		assertEquals("both messages sent", 2, ((int[]) game.stat("GameCanvas", "itemCounts"))[0]);
		// Back leaves the result and OK on the offer continues into stage 1.
		game.back();
		game.ok();
		assertEquals(2, game.scene());
		game.waitUntil("stage 1's dialog", () -> (Boolean) game.stat("GameCanvas", "dataReady"));
	}

	@Test
	public void theStageDialogShowsUntilSkipped() throws Exception {
		game = Emulator.atMainMenu();
		// Fire twice from the menu starts the first stage, as startStage does, but here the dialog
		// is kept open to inspect.
		game.key(Emulator.FIRE);
		game.key(Emulator.FIRE);
		game.waitUntil("the stage's dialog", () -> game.scene() == 2 && (Boolean) game.stat("GameCanvas", "dataReady"));
		battle = Emulator.get(game.canvas, "battleScene");
		assertEquals(true, game.stat("BattleScene", "scriptRunning"));
		// panelText[0][0] holds the stage's opening line while the dialog is up.
		assertEquals("第1关：博望初捷", ((String[][]) Emulator.get(game.canvas, "panelText"))[0][0]);
		// Fire leaves dataReady true while the script runs; only the right soft key clears both
		// dataReady and scriptRunning.
		game.key(Emulator.FIRE);
		assertEquals("fire does not close a running script", true, game.stat("GameCanvas", "dataReady"));
		game.back();
		assertEquals(false, game.stat("GameCanvas", "dataReady"));
		assertEquals(false, game.stat("BattleScene", "scriptRunning"));
	}

	@Test
	public void theShopOpensFromTheBunCountAndReturns() throws Exception {
		startBattle();
		// On the 240x320 screen the boot sets, a touch at (190, 10) hits the bun count and opens
		// the shop, scene 9.
		game.touch(190, 10);
		assertEquals("the shop", 9, game.scene());
		// Three steps down select the bun entry and fire opens its offer; each back then steps out
		// one level, first to the shop and then to the battle.
		game.key(Emulator.DOWN);
		game.key(Emulator.DOWN);
		game.key(Emulator.DOWN);
		game.key(Emulator.FIRE);
		assertEquals("the bun offer", 7, game.scene());
		game.back();
		assertEquals(9, game.scene());
		game.back();
		assertEquals(2, game.scene());
	}
}
