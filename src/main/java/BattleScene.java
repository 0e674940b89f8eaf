import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.FlagState;
import app.config.Flags;
import app.config.GameConstants;

/**
 * The battle: a stage of several areas, the hero, the enemies and the effects. Its statics are the
 * campaign state that the menus, the saves and the purchases read and write.
 */
public class BattleScene implements GameConstants, Flags {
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

	/** The exits of each stage's areas, as TileMap holds them: the number of areas per stage. */
	static final byte[] AREA_COUNTS = { 4, 6, 4, 7, 5, 6, 6 };

	GameCanvas game;
	Character hero;
	TileMap collisionMap;
	EnemyAi ai;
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
	/** The hero first, then the area's enemies. */
	Vector characters = new Vector();
	/** The exit cells of the area: {row, col, target area, target row, target col}. */
	Vector exits = new Vector();
	Vector effects = new Vector();
	/** Each role's tables, read once: rects, part tables, animations, attack sets. */
	private Object[][] roleTables = new Object[15][];
	/** Set when the last area is cleared; the next stage starts once the tick ends. */
	private boolean stageCleared;

	BattleScene(GameCanvas game) {
		this.game = game;
		for (int i = 0; i < 14; i++) {
			powerGains[0][i] = 50;
			powerGains[1][i] = 30;
		}
	}

	int getScore() {
		return hero == null ? 0 : hero.score;
	}

	void loadLevel(int level) {
		stageIndex = level;
		game.setLoadPercent(10);
		if (game.effectImages == null) {
			game.effectImages = new Image[3];
			for (int i = 0; i < game.effectImages.length; i++) {
				game.effectImages[i] = game.loadImage("/role/e" + i);
			}
		}
		heroPortrait = game.loadImage("/ui/ph" + heroId);
		collisionMap = new TileMap(game);
		ai = new EnemyAi(game);
		game.setLoadPercent(40);
		hero = createRole(heroId);
		hero.renderMode = 0;
		hero.setRange(6, 4);
		hero.level = 1;
		hero.hp = 100;
		hero.attack = 10;
		hero.initHealth(90, 90, 0, 0);
		if (game.needsReload) {
			int[] save = game.loadInts(1);
			hero.level = save[1];
			hero.exp = hero.energy = save[2];
			hero.hp = save[3];
			hero.gold = save[4];
			hero.attack = save[5];
			hero.initHealth(save[10], save[10], 0, 0);
		}
		hero.setMaxHealthFull(hero.hp);
		hero.setAttackValues(hero.attack, hero.attack, 0, 0);
		hero.setHealth(hero.computeMaxEnergy());
		characters.addElement(hero);
		game.setLoadPercent(70);
		enterArea(0, -1, -1);
		// The key that confirmed the stage does not carry into the battle.
		FlagState.resetPending();
		game.setLoadPercent(100);
	}

	/** A character of the role (0-1 heroes, 2-13 enemies) built from RoleData's tables. */
	Character createRole(int role) {
		if (roleTables[role] == null) {
			roleTables[role] = new Object[] { new Image[] { game.loadImage("/role/p" + role) }, RoleData.getRoleMotion(role),
					RoleData.getRoleFrames(role), RoleData.getRoleActions(role), RoleData.getRoleAttackSequence(role) };
		}
		Object[] t = roleTables[role];
		Character c = new Character(game, (Image[]) t[0], (short[][]) t[1], (short[][][]) t[2], (byte[][][]) t[3],
				(byte[][][]) t[4], RoleData.getRoleSpecialBytes(role));
		c.stateId = (byte) role;
		if (RoleData.getRoleShortData(role) != null) {
			c.addSubSprite(game.effectImages, RoleData.getRoleShortData(role), RoleData.getRoleShortFrames(role),
					RoleData.getRoleByteFrames(role), RoleData.getRoleByteTable(role), RoleData.getEmptyRoleFrames(role));
		}
		return c;
	}

	/**
	 * Loads an area's map and exits and brings its enemies. The hero stands at the target cell, or
	 * at the stage's start when row is -1.
	 */
	void enterArea(int area, int row, int col) {
		levelIndex = area;
		collisionMap.loadMap();
		collisionMap.loadTileImages();
		exits.removeAllElements();
		collisionMap.loadObjects();
		if (row < 0) {
			row = collisionMap.mapRows / 2;
			col = 3;
		}
		hero.setPosition(col * collisionMap.tileWidth + collisionMap.tileWidth / 2, 0, row * collisionMap.tileHeight
				+ collisionMap.tileHeight / 2);
		hero.setState(Character.STATE_IDLE);
		characters.setSize(1);
		effects.removeAllElements();
		collisionMap.centerOnSprite(hero);
		spawnEnemies();
	}

	/** The area's enemies: one to three of the kinds 2-13, placed on free cells to the right. */
	void spawnEnemies() {
		int count = 1 + (stageIndex + levelIndex) % 3;
		for (int i = 0; i < count; i++) {
			spawnEnemy(2 + (stageIndex * 3 + levelIndex + i) % 12, i);
		}
		spawnReady = characters.size() == 1;
	}

	void spawnEnemy(int role, int slot) {
		Character enemy = createRole(role);
		enemy.renderMode = 1;
		enemy.setRange(3, 2);
		enemy.setMaxHealthFull(30 + 10 * stageIndex + 5 * (role % 4));
		enemy.setAttackValues(4 + stageIndex + role % 3, 4 + stageIndex + role % 3, 0, 0);
		int x = TileMap.viewX + TileMap.screenWidth - 30 - slot * 24;
		int y = hero.posY + (slot % 2 == 0 ? -1 : 1) * 24 * ((slot + 1) / 2);
		y = y < 40 ? 40 : y > TileMap.mapInfo[1] - 8 ? TileMap.mapInfo[1] - 8 : y;
		while (collisionMap.getTileValue(x, y) > -1 && x > 8) {
			x -= collisionMap.tileWidth;
		}
		enemy.setPosition(x, 0, y);
		enemy.facing = -1;
		characters.addElement(enemy);
	}

	void draw() {
		Graphics g = game.graphics;
		int viewX = TileMap.viewX;
		int viewY = TileMap.viewY;
		g.translate(-viewX, -viewY);
		collisionMap.paintMap();
		Character[] sorted = new Character[characters.size()];
		characters.copyInto(sorted);
		for (int i = 1; i < sorted.length; i++) {
			for (int j = i; j > 0 && sorted[j - 1].posY > sorted[j].posY; j--) {
				Character swap = sorted[j];
				sorted[j] = sorted[j - 1];
				sorted[j - 1] = swap;
			}
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].paint();
		}
		for (int i = 0; i < effects.size(); i++) {
			ActionSprite effect = (ActionSprite) effects.elementAt(i);
			if (effect.targetState != -1) {
				effect.paint();
			}
		}
		g.translate(viewX, viewY);
		game.drawBar(2, 2, hero.healthPercent(), 1, 0);
		game.drawWideBar(4, 18, hero.power * 100 / hero.maxPower, 1);
		g.drawImage(game.packImage, 190, 2, 20);
		game.drawText("x" + GameCanvas.packCount, 208, 2, 20, 0xffffff);
		game.drawTopBar();
	}

	void tick() {
		if (controlState != 0) {
			return;
		}
		hero.updateByState();
		for (int i = characters.size() - 1; i > 0; i--) {
			Character enemy = (Character) characters.elementAt(i);
			ai.updateEnemy(enemy);
			enemy.updateByState();
		}
		for (int i = 0; i < effects.size(); i++) {
			ActionSprite effect = (ActionSprite) effects.elementAt(i);
			if (effect.targetState != -1) {
				effect.updateBehavior();
			}
		}
		if (stageCleared) {
			nextStage();
		}
	}

	void handleInput() {
		if (controlState != 0) {
			return;
		}
		// Key 3 held lets the combo end in the special attack; key 1 asks for the rage attack.
		game.comboEnabled = FlagState.isSnapshotPending(BIT_3);
		game.specialPending = FlagState.isSnapshotSet(BIT_1);
		hero.handleInput();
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
		exits.addElement(new int[] { row, col, data[4], data[5], data[6] });
	}

	/** Scrolls the view after the hero, and takes him through an open exit. */
	void onPlayerMoved(Character sprite) {
		collisionMap.onSpriteMoved(sprite);
		if (!spawnReady) {
			return;
		}
		int row = collisionMap.pixelToRow(sprite.posY);
		int col = collisionMap.pixelToCol(sprite.posX);
		for (int i = 0; i < exits.size(); i++) {
			int[] exit = (int[]) exits.elementAt(i);
			if (exit[0] == row && exit[1] == col) {
				enterArea(exit[2], exit[3], exit[4]);
				return;
			}
		}
	}

	/** A scene effect: 0 is the spark of a hit, on effect sheet 0. */
	void spawnEffect(byte id, int x, int y, int z, byte flag, byte facing, byte flip, int owner) {
		ActionSprite effect = freeEffect();
		effect.initSprite(game.effectImages, new short[][] { { 0, 0, 0, 20, 20 } }, new short[][][] { { { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, flip, -10, -10 } } }, new byte[][][] { { { 0, 0, 0, 2 }, { 0, 0, 0, 2 } } },
				new byte[][][] { { new byte[14] } }, null);
		effect.renderMode = 4;
		effect.flag = flag;
		effect.facing = facing;
		effect.setPosition(x, y, z, 0);
		effect.loadFrameData();
	}

	/** A character's sub-sprite, such as the archers' projectile, flying the way its owner faces. */
	void spawnCharacterEffect(Character owner, byte id, int x, int y, int z, byte delay, byte flip) {
		Character.SpriteData data = owner.sprites[id];
		ActionSprite effect = freeEffect();
		effect.initSprite(data.frames, data.tiles, data.hitBoxes, data.actions, data.palettes, data.sounds);
		effect.owner = owner;
		effect.renderMode = 3;
		effect.facing = owner.facing;
		effect.pivotY = owner.computeDamage();
		effect.setPosition(x, y, z, 0);
		effect.loadFrameData();
	}

	private ActionSprite freeEffect() {
		for (int i = 0; i < effects.size(); i++) {
			ActionSprite effect = (ActionSprite) effects.elementAt(i);
			if (effect.targetState == -1) {
				return effect;
			}
		}
		ActionSprite effect = new ActionSprite(game);
		effects.addElement(effect);
		return effect;
	}

	/**
	 * The attacker's attack box of this frame against the bodies of its opponents: the hero's
	 * against the enemies', theirs against his. Returns 1 when it hit.
	 */
	int resolveAttack(Character attacker, int damage) {
		int[] box = attacker.getPartBounds(0);
		if (box[2] <= 0 || box[3] <= 0) {
			return 0;
		}
		int hit = 0;
		byte stance = attacker.hitData[attacker.frameSet][attacker.animStep][2];
		for (int i = characters.size() - 1; i >= 0; i--) {
			Character target = (Character) characters.elementAt(i);
			if ((target.renderMode == 0) == (attacker.renderMode == 0) || target.health < 1 || !overlaps(box, target.getPartBounds(1))
					|| !target.addCollisionBox((byte) characters.indexOf(attacker), new byte[] { 0, attacker.frameSet, attacker.animStep, 1, 0, 0, 0 })) {
				continue;
			}
			if (target.changeStance(stance, attacker.facing, damage)) {
				spawnEffect((byte) 0, target.posX, target.offsetY + 24, target.posY + 1, (byte) 0, (byte) target.facing, (byte) 0, 0);
				hit = 1;
			}
		}
		return hit;
	}

	private static boolean overlaps(int[] a, int[] b) {
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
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

	/** An enemy's health ran out: the kill counts, and the hero gains score, experience and gold. */
	void onTargetKilled(Character target) {
		killCount++;
		hero.score += 10 * target.stateId;
		hero.addEnergy(5 + target.stateId);
		hero.exp = hero.energy;
		hero.gold += 5 + stageIndex;
	}

	/** A dead character leaves; the area without enemies opens its exits, and the last area ends the stage. */
	void removeCharacter(Character target) {
		if (target == hero) {
			return;
		}
		characters.removeElement(target);
		if (characters.size() == 1) {
			spawnReady = true;
			stageCleared = levelIndex == AREA_COUNTS[stageIndex] - 1;
		}
	}

	/** A projectile hits the first opponent of its owner that it reaches; returns 1 then. */
	int onSpriteEvent(ActionSprite sprite, int damage) {
		int[] box = sprite.getPartBounds(0);
		for (int i = 0; i < characters.size(); i++) {
			Character target = (Character) characters.elementAt(i);
			if ((target.renderMode == 0) != (sprite.owner.renderMode == 0) && target.health > 0
					&& overlaps(box, target.getPartBounds(1)) && target.changeStance(0, sprite.facing, damage)) {
				spawnEffect((byte) 0, target.posX, target.offsetY + 24, target.posY + 1, (byte) 0, (byte) target.facing, (byte) 0, 0);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The stage is cleared: the next stage opens and the campaign is saved; the hero carries on into
	 * it from the save, or back to the stage select after the last.
	 */
	private void nextStage() {
		stageCleared = false;
		if (level < 6 && stageState < level + 1) {
			stageState = (byte) (level + 1);
		}
		game.saveGame();
		game.needsReload = true;
		if (level < 6) {
			level++;
			game.setScene(game.SCENE_BATTLE, true);
		} else {
			game.setScene(game.SCENE_MAIN, true);
			game.shopScene.changeState(MainMenuScreen.HERO_SELECT);
		}
	}
}
