/*
 * Checks each job reached from the main menu: the splash, the cursor, exit, a new game over a
 * save, stage and hero select with locked entries, paid and unpaid purchases, continue, help,
 * about, the leaderboard, the village link, pause, music and a file store kept across two boots.
 * Every test boots a fresh game, most through atMainMenu, and steers it with keys and soft-key
 * touches while reading canvas and menu fields by reflection. The private helpers wrap those
 * reads. choose relies on the eight entries wrapping, so pressing right eventually reaches any of
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** The jobs reached from the main menu, each played from the splash screen. */
public class MenuJobsTest extends GameTest {
	private int menuInt(String name) throws Exception {
		return (Integer) Emulator.get(menu(), name);
	}

	/** Moves the main menu cursor right to the entry and confirms it with fire. */
	private void choose(int entry) throws Exception {
		// The entry must be 0 to 7, since only those values ever appear in menuIndex as right
		// wraps from 7 back to 0.
		while (menuInt("menuIndex") != entry) {
			game.key(Emulator.RIGHT);
		}
		game.key(Emulator.FIRE);
	}

	private boolean dialogShown() throws Exception {
		// These tests read GameCanvas.dataReady as whether a dialog or message is on screen.
		return (Boolean) game.stat("GameCanvas", "dataReady");
	}

	private int[] itemCounts() throws Exception {
		// Purchase counts indexed by item number; entry 8 is the stage unlock bought below.
		return (int[]) game.stat("GameCanvas", "itemCounts");
	}

	@Test
	public void splashFadesIntoTheMainMenu() throws Exception {
		// boot is used instead of atMainMenu, so the first scene read is the splash, scene 0.
		game = Emulator.boot(false);
		assertEquals(0, game.scene());
		game.waitForMainMenu();
		// A frame counter of at least 19 by the time the menu appears shows the splash spent its
		// frames first.
		assertTrue("the splash ran its fade first", game.frame() >= 19);
	}

	@Test
	public void mainMenuCyclesItsEightEntriesAndConfirms() throws Exception {
		game = Emulator.atMainMenu();
		assertEquals(0, menuInt("menuIndex"));
		// Left from 0 wraps to 7 and right wraps back to 0, so the eight entries form a cycle.
		game.key(Emulator.LEFT);
		assertEquals(7, menuInt("menuIndex"));
		game.key(Emulator.RIGHT);
		assertEquals(0, menuInt("menuIndex"));
		game.key(54); // 6 moves right too
		assertEquals(1, menuInt("menuIndex"));
		choose(5);
		assertEquals("about", 5, game.menuState());
	}

	@Test
	public void rightSoftKeyOnTheMainMenuExits() throws Exception {
		game = Emulator.atMainMenu();
		// The right soft key stops the loop, setting running to false, and the emulator then has a
		// different current MIDlet.
		game.back();
		game.waitUntil("the game to end", () -> !(Boolean) Emulator.get(game.canvas, "running")
				&& MIDletBridge.getCurrentMIDlet() != game.midlet);
	}

	@Test
	public void exitEntryEndsTheGame() throws Exception {
		game = Emulator.atMainMenu();
		choose(7);
		game.waitUntil("the game to end", () -> !(Boolean) Emulator.get(game.canvas, "running")
				&& MIDletBridge.getCurrentMIDlet() != game.midlet);
	}

	@Test
	public void newGameOverASaveWarnsFirstThenStartsAfresh() throws Exception {
		game = Emulator.atMainMenu();
		// A save is planted in record 1 as fourteen ints; recordSize(1) reports 28 while it is
		// there and 1 once the new game wipes it.
		Emulator.call(game.canvas, "openRecords", "yun", 11);
		Emulator.call(game.canvas, "writeInts", new int[] { 1, 3, 40, 200, 50, 9, 0, 2, 4, 2, 5, 1, 1, 1 }, 1);
		Emulator.call(game.canvas, "closeRecord");
		// The first fire shows the warning but stays in menu state 0; the second confirms it,
		// opening hero select in state 8 with the hero and weapon level reset to 0.
		game.key(Emulator.FIRE);
		assertTrue("the overwrite warning", dialogShown());
		assertEquals(0, game.menuState());
		assertEquals(28, Emulator.call(game.canvas, "recordSize", 1));
		game.key(Emulator.FIRE);
		assertEquals("hero select", 8, game.menuState());
		assertFalse(dialogShown());
		assertEquals("the save is wiped", 1, Emulator.call(game.canvas, "recordSize", 1));
		assertEquals((byte) 0, game.stat("BattleScene", "heroId"));
		assertEquals((byte) 0, game.stat("BattleScene", "weaponLevel"));
	}

	@Test
	public void selectScreenCyclesStagesAndHeroesBehindTheirPurchases() throws Exception {
		game = Emulator.atMainMenu();
		// With no save, fire goes straight to the select screen, state 8, on stage 0.
		game.key(Emulator.FIRE);
		assertEquals(8, game.menuState());
		assertEquals(0, menuInt("selectedStage"));
		// Left from stage 0 wraps to stage 6, which is locked; fire opens the item 8 purchase in
		// scene 7, and back returns to scene 4.
		game.key(Emulator.LEFT);
		assertEquals("stages wrap", 6, menuInt("selectedStage"));
		game.key(Emulator.FIRE);
		assertEquals("a locked stage asks for item 8", 7, game.scene());
		assertEquals((byte) 8, Emulator.get(game.canvas, "itemIndex"));
		game.back();
		assertEquals(4, game.scene());
		game.key(Emulator.RIGHT);
		assertEquals(0, menuInt("selectedStage"));
		// Up switches heroId to 1, and fire on that hero asks for item 1; down restores hero 0.
		game.key(Emulator.UP);
		assertEquals((byte) 1, game.stat("BattleScene", "heroId"));
		game.key(Emulator.FIRE);
		assertEquals("the second hero asks for item 1", 7, game.scene());
		assertEquals((byte) 1, Emulator.get(game.canvas, "itemIndex"));
		game.back();
		game.key(Emulator.DOWN);
		assertEquals((byte) 0, game.stat("BattleScene", "heroId"));
		game.back();
		assertEquals("back to the menu", 0, game.menuState());
	}

	/** From the select screen's locked stage, the left soft key sends the purchase message. */
	private void sendStagePurchase() throws Exception {
		// Fire opens select, left wraps to stage 6, fire shows its offer, and OK sends the
		// message.
		game.key(Emulator.FIRE);
		game.key(Emulator.LEFT);
		game.key(Emulator.FIRE);
		assertEquals(7, game.scene());
		game.ok();
	}

	@Test
	public void unpaidPurchaseReportsTheFailureAndCountsNothing() throws Exception {
		game = Emulator.atMainMenu();
		sendStagePurchase();
		// Unpaid, the sending screen is scene 8 with smsState 2, one message sent and none
		// succeeded, and neither itemCounts[8] nor stageState changes.
		assertEquals("the sending screen", 8, game.scene());
		assertEquals(2, Emulator.get(game.canvas, "smsState"));
		assertEquals(1, Emulator.get(game.canvas, "sentCount"));
		assertEquals(0, Emulator.get(game.canvas, "successCount"));
		assertEquals(0, itemCounts()[8]);
		assertEquals((byte) 0, game.stat("BattleScene", "stageState"));
		game.back();
		assertEquals("back to the message", 7, game.scene());
	}

	@Test
	public void paidPurchaseIsCountedGrantedAndSaved() throws Exception {
		game = Emulator.atMainMenu();
		// Set before sending so the sender reports success.
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		sendStagePurchase();
		// Paid, smsState becomes 1, itemCounts[8] becomes 1, and stageState becomes 6.
		assertEquals(1, Emulator.get(game.canvas, "smsState"));
		assertEquals(1, itemCounts()[8]);
		assertEquals("all stages open", (byte) 6, game.stat("BattleScene", "stageState"));
		// loadCounts reloads the counts from the store, so a 1 here proves the count was written;
		// readByte(11) checks the stage the same way.
		Emulator.call(game.canvas, "loadCounts");
		assertEquals("the count is in record 8", 1, itemCounts()[8]);
		Emulator.call(game.canvas, "openRecords", "yun", 11);
		assertEquals("and the stage in record 11", (byte) 6, Emulator.call(game.canvas, "readByte", 11));
		Emulator.call(game.canvas, "closeRecord");
		// Back shows the success message, and OK closes it to the select screen, where fire on
		// stage 6 now sets level to 6 instead of refusing.
		game.back();
		assertEquals("the success message", 7, game.scene());
		game.ok();
		assertEquals("which closes to the select screen", 4, game.scene());
		game.key(Emulator.FIRE);
		assertEquals("the stage is no longer refused", (byte) 6, game.stat("BattleScene", "level"));
	}

	@Test
	public void continueWithoutASaveSaysThereIsNoRecord() throws Exception {
		game = Emulator.atMainMenu();
		// Continue, entry 1, shows a dialog when there is no save and stays in menu state 0; fire
		// dismisses it.
		choose(1);
		assertTrue(dialogShown());
		assertEquals(0, game.menuState());
		game.key(Emulator.FIRE);
		assertFalse("fire closes the dialog", dialogShown());
	}

	@Test
	public void helpHasThreeSectionsOfPagedText() throws Exception {
		game = Emulator.atMainMenu();
		// Help is entry 4; it opens menu state 4 with three section titles.
		choose(4);
		assertEquals(4, game.menuState());
		assertEquals(3, ((String[]) Emulator.get(menu(), "helpTitles")).length);
		// Up from 0 wraps to 2, and two presses of down then go 2 to 0 to 1.
		game.key(Emulator.UP);
		assertEquals("the list wraps", 2, menuInt("selectedIndex"));
		game.key(Emulator.DOWN);
		game.key(Emulator.DOWN);
		assertEquals(1, menuInt("selectedIndex"));
		// Fire opens section 1's text in subMode 1 as eight wrapped lines; eight lines fill a
		// single page, so right stays on page 0.
		game.key(Emulator.FIRE);
		assertEquals(1, menuInt("subMode"));
		String[] lines = (String[]) Emulator.get(menu(), "wrappedLines");
		assertEquals("道具说明", "包子：补充20%生命", lines[0]);
		assertEquals(8, lines.length);
		assertEquals("eight lines fill one page", 1, menuInt("pageCount"));
		game.key(Emulator.RIGHT);
		assertEquals(0, menuInt("pageIndex"));
		// The first back closes the text back to the list, and the second leaves help for state 0.
		game.back();
		assertEquals(0, menuInt("subMode"));
		game.back();
		assertEquals(0, game.menuState());
	}

	@Test
	public void aboutShowsTheCreditsUntilAKey() throws Exception {
		game = Emulator.atMainMenu();
		choose(5);
		// Three credit lines are shown, and fire, like any key, returns the menu to state 0.
		assertEquals(3, ((String[]) Emulator.get(menu(), "creditLines")).length);
		game.key(Emulator.FIRE);
		assertEquals(0, game.menuState());
	}

	@Test
	public void leaderboardHasTwoTabsOfTenRowsFromTheStore() throws Exception {
		game = Emulator.atMainMenu();
		choose(6);
		assertEquals(6, game.menuState());
		// On a fresh store both tabs have ten rows, each -1.
		int[] empty = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		assertArrayEquals(empty, (int[]) Emulator.get(menu(), "tabScores"));
		assertArrayEquals(empty, (int[]) Emulator.get(menu(), "tabStages"));
		// Right and left switch selectedTab between 0 and 1; back then leaves the leaderboard.
		game.key(Emulator.RIGHT);
		assertEquals(1, menuInt("selectedTab"));
		assertArrayEquals(empty, (int[]) Emulator.get(menu(), "tabScores"));
		game.key(Emulator.LEFT);
		assertEquals(0, menuInt("selectedTab"));
		game.back();
		assertEquals(0, game.menuState());
	}

	@Test
	public void gameVillageVisitsOrGoesBack() throws Exception {
		game = Emulator.atMainMenu();
		// Entry 3 opens state 11; back returns from it, and OK also ends in state 0 with the loop
		// still running.
		choose(3);
		assertEquals(11, game.menuState());
		game.back();
		assertEquals(0, game.menuState());
		choose(3);
		game.ok();
		assertEquals("the visit hands the link to the phone and returns", 0, game.menuState());
		assertTrue((Boolean) Emulator.get(game.canvas, "running"));
	}

	@Test
	public void hidingTheGamePausesItUntilTheRightSoftKey() throws Exception {
		game = Emulator.atMainMenu();
		// hideNotify is the MIDP canvas callback for being hidden; here it switches to scene 3 and
		// sets paused.
		Emulator.call(game.canvas, "hideNotify");
		assertEquals(3, game.scene());
		assertTrue((Boolean) Emulator.get(game.canvas, "paused"));
		int frozen = menuInt("menuIndex");
		// A right key while paused must not move the cursor; the right soft key resumes the game
		// to scene 4.
		game.key(Emulator.RIGHT);
		assertEquals("keys are ignored while paused", frozen, menuInt("menuIndex"));
		game.back();
		assertEquals(4, game.scene());
		assertFalse((Boolean) Emulator.get(game.canvas, "paused"));
	}

	@Test
	public void menuMusicPlaysUntilThePause() throws Exception {
		game = Emulator.atMainMenu();
		// The player object keeps an MMAPI Player in its sequencer field, and the wait allows for
		// it to take a while to reach STARTED.
		Object music = Emulator.get(game.canvas, "player");
		assertEquals(0, Emulator.get(game.canvas, "musicId"));
		game.waitUntil("the menu music", () -> {
			Player p = (Player) Emulator.get(music, "sequencer");
			return p != null && p.getState() == Player.STARTED;
		});
		// Two frames after hideNotify the Player is PREFETCHED, the MMAPI state a stopped player
		// returns to; back starts it again.
		Emulator.call(game.canvas, "hideNotify");
		game.frames(2);
		assertEquals(Player.PREFETCHED, ((Player) Emulator.get(music, "sequencer")).getState());
		game.back();
		game.waitUntil("the music again", () -> ((Player) Emulator.get(music, "sequencer")).getState() == Player.STARTED);
	}

	@Test
	public void theStoreKeepsElevenRecordsForTheNextStart() throws Exception {
		// Deletes the folder under the user's home so the first file-backed boot starts with an
		// empty store.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		// boot(true) adds the file store option, so what the first game writes is still there for
		// the second boot.
		game = Emulator.boot(true);
		game.waitForMainMenu();
		game.setStat("sms.pay.sdk.core.SmsSender", "paid", true);
		sendStagePurchase();
		// The first game's loop is stopped before the second boot, which uses its own class
		// loader.
		game.stop();
		game = Emulator.boot(true);
		game.waitForMainMenu();
		assertEquals("the purchase is read back", 1, itemCounts()[8]);
		// openRecords returns 0 for a store that already exists; the store "yun" holds 11 records,
		// with record 11 at 6.
		assertEquals("the store exists", (byte) 0, Emulator.call(game.canvas, "openRecords", "yun", 11));
		RecordStore store = (RecordStore) Emulator.get(game.canvas, "recordStore");
		assertEquals("yun", store.getName());
		assertEquals(11, store.getNumRecords());
		assertEquals((byte) 6, Emulator.call(game.canvas, "readByte", 11));
		Emulator.call(game.canvas, "closeRecord");
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that is not empty; a path that
	 * does not exist lists null and its delete just returns false.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
