import java.util.Vector;

import org.junit.After;

/** What the game's tests share: the running game, its battle, and a few looks into them. */
abstract class GameTest {
	Emulator game;
	Object battle;

	@After
	public void stopGame() throws Exception {
		// Null when a test failed before booting.
		if (game != null) {
			game.stop();
		}
	}

	/** Boots the game and starts the first stage of a new game. */
	void startBattle() throws Exception {
		game = Emulator.atMainMenu();
		battle = game.startStage();
	}

	/** A blow the hero cannot survive, then the wait for his death to end in the revive offer. */
	void heroFalls() throws Exception {
		Emulator.call(hero(), "changeStance", 0, 1, 1000);
		game.waitUntil("the revive offer", () -> game.scene() == 7 && (Byte) Emulator.get(game.canvas, "itemIndex") == 5);
	}

	Object menu() throws Exception {
		return Emulator.get(game.canvas, "mainMenu");
	}

	Object hero() throws Exception {
		return Emulator.get(battle, "hero");
	}

	int heroInt(String name) throws Exception {
		return (Integer) Emulator.get(hero(), name);
	}

	/** The hero first, then the area's enemies. */
	Vector<?> characters() throws Exception {
		return (Vector<?>) Emulator.get(battle, "characters");
	}

	/** The area's enemies leave the way dead ones do, so the hero acts undisturbed. */
	void clearEnemies() throws Exception {
		// Taken from the end, so index 0, the hero, stays and is the only one left.
		while (characters().size() > 1) {
			Emulator.call(battle, "removeCharacter", characters().lastElement());
		}
	}
}
