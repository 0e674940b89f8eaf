import javax.microedition.lcdui.Image;

import app.config.GameConstants;

/**
 * The battle: a stage of several areas, the hero, the enemies and the effects. Its statics are the
 * campaign state that the menus, the saves and the purchases read and write.
 */
public class BattleScene implements GameConstants {
	/** The hero played: 0 or 1 (save slot 0). */
	static byte heroId;
	/** Save slot 6. */
	static short savedProgress;
	/** The hero's weapon, 0 to 4 (save slot 7). */
	static byte weaponLevel;
	/** Books counted toward the top weapon (save slot 8). */
	static byte maxWeaponLevel;
	/** The furthest stage open, 0 to 6 (save slot 9 and record 11); -1 on a new store. */
	static byte stageState;
	/** The attack, crit and life books read (save slots 11, 12 and 13). */
	static byte savedKills, savedCombo, savedTime;
	/** Record 4. */
	static byte[] itemFlags = new byte[4];
	/** The endless-mode rank title of each hero, an index into rankTitles (record 5). */
	static byte[] heroRanks = new byte[2];
	/** The stage played, 0 to 6: set by the stage select. */
	static byte level;
	/** The stage and the area of it whose map is loaded. */
	static int stageIndex, levelIndex;
	/** 0 the campaign, 1 the endless mode. */
	static int gameMode;
	static String[] rankTitles = { "无名小卒", "百夫长", "千夫长", "先锋", "大将军" };
	/** True while a stage dialog runs. */
	static boolean scriptRunning;

	GameCanvas game;
	Character hero;
	TileMap collisionMap;
	/** 0 the battle, 1 the stat upgrade screen. */
	int controlState;
	boolean storyMode;
	Image heroPortrait;
	Image[] portraits;
	int killCount;
	/** True once the area holds no enemy: its exits are drawn and open. */
	boolean spawnReady;
	/** Power gained per hit landed (row 0, by hero) and per hit taken (row 1, by role). */
	int[][] powerGains = new int[2][14];

	BattleScene(GameCanvas game) {
		this.game = game;
	}

	int getScore() {
		return hero == null ? 0 : hero.score;
	}

	void loadLevel(int level) {
	}

	void draw() {
	}

	void tick() {
	}

	void handleInput() {
	}

	void setPhase(int phase) {
	}

	void skipDialog() {
	}

	void reviveHere() {
	}

	void continueAfterUnlock() {
	}

	void giveItem(Character target, int kind) {
	}

	void addLevelObject(int row, int col, byte[] data, Image image) {
	}

	void onPlayerMoved(Character sprite) {
	}

	void spawnEffect(byte id, int x, int y, int z, byte delay, byte facing, byte flip, int owner) {
	}

	void spawnCharacterEffect(Character owner, byte id, int x, int y, int z, byte delay, byte flip) {
	}

	int resolveAttack(Character attacker, int damage) {
		return 0;
	}

	int levelBonus(int kind) {
		return 0;
	}

	int equipmentBonus(int kind) {
		return 0;
	}

	int itemBonus(int kind) {
		return 0;
	}

	void onTargetKilled(Character target) {
	}

	void removeCharacter(Character target) {
	}

	int onSpriteEvent(ActionSprite sprite, int damage) {
		return 0;
	}
}
