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
	/** The kills in one endless run that earn each title. */
	static final int[] RANK_KILLS = { 0, 10, 30, 60, 100 };
	/** True while a stage dialog runs. */
	static boolean scriptRunning;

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
	/**
	 * The stage's pickups per area, {4, row, col, 0, kind}, and a state byte each: 1 once taken. The
	 * table has a row for each area of the stage.
	 */
	byte[][][] pickups;
	byte[][] pickupStates;
	/** Set when the hero's death has ended: the revive offer is open, or the run is over. */
	boolean heroDown;
	/** True once the stage's opening dialog has been shown. */
	private boolean introShown;
	/** The upgrade screen: 0 the stat list, 1 a stat was raised, 2 no upgrades in the endless mode. */
	int phase;
	/** The stat chosen on the upgrade screen: 0 health, 1 attack, 2 crit. */
	int statIndex;
	static final String[] STAT_NAMES = { "生命", "攻击", "暴击" };
	/**
	 * A new hero's health and attack, and his crit threshold: a blow is critical when a roll of
	 * 0-99 passes it.
	 */
	static final int BASE_HP = 100, BASE_ATTACK = 10, BASE_CRIT = 90;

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

	/**
	 * The order matters: the effect sheets load before createRole, which hands them to
	 * sub-sprites, and the hero is added before enterArea, which keeps only the first character
	 * and places enemies from the hero's row.
	 */
	void loadLevel(int level) {
		stageIndex = level;
		pickups = RoleData.getRoleSequenceTable(level);
		pickupStates = RoleData.getRoleIndexBytes(level);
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
		hero.hp = BASE_HP;
		hero.attack = BASE_ATTACK;
		hero.initDefense(BASE_CRIT, BASE_CRIT, 0, 0);
		// A reload takes the saved values over the new-hero ones. The saved crit minus
		// itemBonus(2) adds back 2 per crit book: 84 saved with 2 books gives 88.
		if (game.needsReload) {
			int[] save = game.loadInts(1);
			hero.level = save[1];
			hero.exp = hero.energy = save[2];
			hero.hp = save[3];
			hero.gold = save[4];
			hero.attack = save[5];
			hero.initDefense(save[10] - itemBonus(2), save[10] - itemBonus(2), 0, 0);
		}
		// The hero starts at full health of the maximum just set.
		hero.setMaxHealthFull(hero.hp);
		hero.setAttackValues(hero.attack, hero.attack, 0, 0);
		hero.setHealth(hero.computeMaxHealth());
		characters.addElement(hero);
		game.setLoadPercent(70);
		enterArea(0, -1, -1);
		// The key that confirmed the stage does not carry into the battle.
		FlagState.resetPending();
		game.setLoadPercent(100);
	}

	/** A character of the role (0-1 heroes, 2-13 enemies) built from RoleData's tables. */
	Character createRole(int role) {
		// Each role's images and tables load once per scene, and every later character of that
		// role shares them.
		if (roleTables[role] == null) {
			roleTables[role] = new Object[] { new Image[] { game.loadImage("/role/p" + role) }, RoleData.getRoleMotion(role),
					RoleData.getRoleFrames(role), RoleData.getRoleActions(role), RoleData.getRoleAttackSequence(role) };
		}
		Object[] t = roleTables[role];
		Character c = new Character(game, (Image[]) t[0], (short[][]) t[1], (short[][][]) t[2], (byte[][][]) t[3],
				(byte[][][]) t[4], RoleData.getRoleSpecialBytes(role));
		c.stateId = (byte) role;
		// Only roles with sub-sprite data get one, drawn from game.effectImages, so those must be
		// loaded first.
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
		// The stage start is the middle row, column 3: with 20 rows and 16-pixel tiles that is
		// (56, 168).
		if (row < 0) {
			row = collisionMap.mapRows / 2;
			col = 3;
		}
		hero.setPosition(col * collisionMap.tileWidth + collisionMap.tileWidth / 2, 0, row * collisionMap.tileHeight
				+ collisionMap.tileHeight / 2);
		hero.setState(Character.STATE_IDLE);
		// This keeps only the hero, so he must stay at index 0.
		characters.setSize(1);
		effects.removeAllElements();
		collisionMap.centerOnSprite(hero);
		spawnEnemies();
	}

	/** The area's enemies: one to three of the kinds 2-13, placed on free cells to the right. */
	void spawnEnemies() {
		// Stage 0 area 0 gives 1 enemy of kind 2. Stage 2 area 1 gives 1 + 3 % 3 = 1 enemy of kind
		// 2 + 7 % 12 = 9.
		int count = 1 + (stageIndex + levelIndex) % 3;
		for (int i = 0; i < count; i++) {
			spawnEnemy(2 + (stageIndex * 3 + levelIndex + i) % 12, i);
		}
		// The exits open only when the hero stands alone in the list.
		spawnReady = characters.size() == 1;
	}

	void spawnEnemy(int role, int slot) {
		Character enemy = createRole(role);
		enemy.renderMode = 1;
		enemy.setRange(3, 2);
		// Stage 1, role 5: 30 + 10 + 5 = 45 health and 4 + 1 + 2 = 7 attack.
		enemy.setMaxHealthFull(30 + 10 * stageIndex + 5 * (role % 4));
		enemy.setAttackValues(4 + stageIndex + role % 3, 4 + stageIndex + role % 3, 0, 0);
		int x = TileMap.viewX + TileMap.screenWidth - 30 - slot * 24;
		// Slots alternate about the hero's row: slot 0 at 0, slot 1 at +24, slot 2 at -24, slot 3
		// at +48. Each slot also starts 24 pixels further left.
		int y = hero.posY + (slot % 2 == 0 ? -1 : 1) * 24 * ((slot + 1) / 2);
		// The row is clamped to 40 through mapInfo[1] - 8.
		y = y < 40 ? 40 : y > TileMap.mapInfo[1] - 8 ? TileMap.mapInfo[1] - 8 : y;
		// A blocked cell moves the enemy a tile left, until the cell is free or x is 8 or less.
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
		// The map, pickups, characters and effects draw in map coordinates. The HUD after the
		// translate back draws in screen coordinates.
		g.translate(-viewX, -viewY);
		collisionMap.paintMap();
		byte[][] here = pickups[levelIndex];
		for (int i = 0; i < here.length; i++) {
			if (pickupStates[levelIndex][i] == 0) {
				// Anchor 20 is TOP|LEFT: the image sits at the cell's top-left corner.
				g.drawImage(game.packImage, here[i][2] * collisionMap.tileWidth, here[i][1] * collisionMap.tileHeight, 20);
			}
		}
		// An insertion sort by posY on a copy, so lower characters draw over higher ones and the
		// list keeps the hero first. Equal rows keep their list order.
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
			// targetState -1 marks a free effect slot, which is neither drawn nor updated until
			// freeEffect reuses it.
			if (effect.targetState != -1) {
				effect.paint();
			}
		}
		g.translate(viewX, viewY);
		game.drawBar(2, 2, hero.healthPercent(), 1, 0);
		game.drawWideBar(4, 18, hero.power * 100 / hero.maxPower, 1);
		g.drawImage(game.packImage, 190, 2, 20);
		game.drawText("x" + GameCanvas.packCount, 208, 2, 20, 0xffffff);
		game.drawText("Lv" + hero.level, 4, 30, 20, 0xffffff);
		game.drawTopBar();
		if (controlState == 1) {
			drawUpgrade();
		}
	}

	/** The stat upgrade screen: each raise costs experience, up to the stat's cap. */
	private void drawUpgrade() {
		game.drawBackground();
		if (phase == 2) {
			game.drawText("挑战模式中不能提升属性", 40, 150, 20, 0x993300);
		} else {
			game.drawText("经验：" + hero.energy, 60, 80, 20, 0x993300);
			for (int i = 0; i < 3; i++) {
				game.drawCounter(58, 110 + i * 46, 0);
				game.drawText(STAT_NAMES[i] + " " + statLevel(i) + "/" + statCap() + "  " + upgradeCost(i), 80, 119 + i * 46, 20,
						0xde5a00);
			}
			game.drawImage(game.arrowImages[0], 23 + GameCanvas.frame % 2, 120 + statIndex * 46, 20, 2);
			if (phase == 1) {
				game.drawText(STAT_NAMES[statIndex] + "提升了！", 80, 260, 20, 0xff0000);
			}
			game.drawSoftKey(1, 0);
		}
		game.drawSoftKey(-1, 1);
	}

	/** How many times the stat has been raised, read back from the hero's base values. */
	int statLevel(int stat) {
		// Each raise adds 10 health or 2 attack, or lowers the crit threshold by 2. Health 130
		// reads as 3 raises, and so does a threshold of 84.
		return stat == 0 ? (hero.hp - BASE_HP) / 10 : stat == 1 ? (hero.attack - BASE_ATTACK) / 2 : (BASE_CRIT - hero.defMax) / 2;
	}

	/** Each stat can be raised 8 times, 12 once item 7 is bought. */
	int statCap() {
		return GameCanvas.itemCounts[7] >= game.itemLimits[7] ? 12 : 8;
	}

	int upgradeCost(int stat) {
		// The next raise costs 50 per raise already made plus 50: after 2 raises, 150.
		return 50 * (statLevel(stat) + 1);
	}

	void tick() {
		// The battle stands still while the upgrade screen is open.
		if (controlState != 0) {
			return;
		}
		if (heroDown) {
			endRun();
			return;
		}
		// The free part ends with the first stage: the others ask for item 0 first.
		if (level > 0 && gameMode == 0 && GameCanvas.itemCounts[0] < game.itemLimits[0]) {
			game.openItem(0);
			return;
		}
		// The opening dialog shows once per scene, in the campaign only, and holds storyMode until
		// skipDialog.
		if (!introShown && gameMode == 0) {
			introShown = true;
			storyMode = scriptRunning = true;
			game.showWrappedText(new int[] { 0 }, new String[] { "第" + (level + 1) + "关：" + game.mainMenu.stageNames[level] }, 200, 0, 230, 0);
		}
		// The endless mode keeps two enemies on the field, of kinds in turn, until the hero falls.
		if (gameMode == 1 && characters.size() < 3) {
			// Fewer than 3 characters means fewer than two enemies. The slot is the count of
			// enemies, and one enemy joins per tick.
			spawnEnemy(2 + (killCount + characters.size()) % 12, characters.size() - 1);
		}
		hero.updateByState();
		// Enemies update from the end back, so one removed during its own update does not make the
		// loop skip another.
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
			handleUpgradeInput();
			return;
		}
		if (game.topPressed || game.centerPressed) {
			// The flags are cleared so one press opens the shop once.
			game.topPressed = game.centerPressed = false;
			game.enterShop();
			return;
		}
		// Key 0 eats a bun; with none left it offers them for sale.
		if (FlagState.isSnapshotSet(BIT_0)) {
			if (game.takePack(1)) {
				giveItem(hero, 0);
			} else {
				game.openItem(3);
				return;
			}
		}
		// Key 3 held lets the combo end in the special attack; key 1 asks for the rage attack.
		game.comboEnabled = FlagState.isSnapshotPending(BIT_3);
		game.specialPending = FlagState.isSnapshotSet(BIT_1);
		hero.handleInput();
	}

	private void handleUpgradeInput() {
		// The right key always leaves. In phase 2 no other key does anything.
		if (game.rightPressed) {
			game.rightPressed = false;
			controlState = 0;
		} else if (phase == 2) {
			return;
		} else if (FlagState.isSnapshotSet(MASK_UP)) {
			// Up and down wrap through the three stats and clear the raised message.
			statIndex = statIndex == 0 ? 2 : statIndex - 1;
			phase = 0;
		} else if (FlagState.isSnapshotSet(MASK_DOWN)) {
			statIndex = statIndex == 2 ? 0 : statIndex + 1;
			phase = 0;
		} else if ((FlagState.isSnapshotSet(MASK_FIRE) || game.leftPressed) && statLevel(statIndex) < statCap()
				&& hero.spendEnergy(upgradeCost(statIndex))) {
			game.leftPressed = false;
			// exp mirrors energy after every change.
			hero.exp = hero.energy;
			if (statIndex == 0) {
				hero.hp += 10;
				hero.setMaxHealth(hero.hp);
			} else if (statIndex == 1) {
				hero.attack += 2;
				hero.setAttackValues(hero.attack, hero.attack, 0, 0);
			} else {
				// A lower threshold means more crits: 90 becomes 88.
				hero.initDefense(hero.defMax - 2, hero.defMax - 2, 0, 0);
			}
			phase = 1;
		}
	}

	void setPhase(int phase) {
		this.phase = phase;
		// Each new phase starts on the health row.
		statIndex = 0;
	}

	/** The right soft key ends the stage's dialog. */
	void skipDialog() {
		scriptRunning = storyMode = false;
		game.closeText();
	}

	/** A revive in stock brings the hero back where he fell, at full health. */
	void reviveHere() {
		// The revive used is saved at once, before the hero returns.
		game.useRevive(1);
		game.saveCounts();
		heroDown = false;
		hero.hidden = false;
		hero.stance = Character.STANCE_NORMAL;
		hero.setState(Character.STATE_IDLE);
		hero.setHealth(hero.computeMaxHealth());
	}

	/** Item 0 was bought in battle: the stage goes on, the confirming key left behind. */
	void continueAfterUnlock() {
		FlagState.resetPending();
	}

	/**
	 * Kinds 0-2 (bun, chicken, pig) heal 20, 50 and 75 percent, 3 (cup) fills the power, 4-6 are
	 * the attack, crit and life books, 7-8 the books counted toward the top weapon.
	 */
	void giveItem(Character target, int kind) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
			// The sum goes to setHealth as is. Max 200 and health 50 with a chicken gives 50 + 100
			// = 150.
			target.setHealth(target.health + target.computeMaxHealth() * (kind == 0 ? 20 : kind == 1 ? 50 : 75) / 100);
			break;
		case 3:
			target.setPower(target.maxPower);
			break;
		case 4:
			savedKills++;
			break;
		case 5:
			savedCombo++;
			break;
		case 6:
			savedTime++;
			break;
		default:
			// Each book counts until maxCount, and the book that reaches it sets weapon 4. Books
			// past it do nothing.
			if (maxWeaponLevel < maxCount && ++maxWeaponLevel == maxCount) {
				weaponLevel = 4;
			}
			break;
		}
	}

	void addLevelObject(int row, int col, byte[] data, Image image) {
		// {trigger row, trigger col, target area, target row, target col}, the targets from data
		// bytes 4 to 6.
		exits.addElement(new int[] { row, col, data[4], data[5], data[6] });
	}

	/** Scrolls the view after the hero, and takes him through an open exit. */
	void onPlayerMoved(Character sprite) {
		collisionMap.onSpriteMoved(sprite);
		int row = collisionMap.pixelToRow(sprite.posY);
		int col = collisionMap.pixelToCol(sprite.posX);
		byte[][] here = pickups[levelIndex];
		// A pickup under the hero's cell is taken once: its state stays 1 for the rest of the
		// stage.
		for (int i = 0; i < here.length; i++) {
			if (pickupStates[levelIndex][i] == 0 && here[i][1] == row && here[i][2] == col) {
				pickupStates[levelIndex][i] = 1;
				giveItem(sprite, here[i][4]);
			}
		}
		// Exits stay shut while enemies remain.
		if (!spawnReady) {
			return;
		}
		for (int i = 0; i < exits.size(); i++) {
			int[] exit = (int[]) exits.elementAt(i);
			if (exit[0] == row && exit[1] == col) {
				// enterArea rebuilds the exits, so the loop must stop here.
				enterArea(exit[2], exit[3], exit[4]);
				return;
			}
		}
	}

	/** The spark of a hit: one rect of effect sheet 0, shown twice for two ticks, with no motion. */
	static final short[][] SPARK_RECTS = { { 0, 0, 0, 20, 20 } };
	static final short[][][] SPARK_PARTS = { { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, -10, -10 } } };
	static final byte[][][] SPARK_ANIMS = { { { 0, 0, 0, 2 }, { 0, 0, 0, 2 } } };
	static final byte[][][] SPARK_STEPS = { { new byte[14] } };

	/** A scene effect: 0 is the spark of a hit, on effect sheet 0. */
	void spawnEffect(byte id, int x, int y, int z, byte flag, byte facing, byte flip, int owner) {
		// Every effect here uses the spark tables.
		ActionSprite effect = freeEffect();
		effect.initSprite(game.effectImages, SPARK_RECTS, SPARK_PARTS, SPARK_ANIMS, SPARK_STEPS, null);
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
		// pivotY carries the owner's damage as worked out at launch.
		effect.pivotY = owner.computeDamage();
		effect.setPosition(x, y, z, 0);
		effect.loadFrameData();
	}

	/**
	 * The first free slot is reused, or else the list grows. It never shrinks.
	 */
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
		// A frame without an attack box, zero width or height, hits nothing.
		if (box[2] <= 0 || box[3] <= 0) {
			return 0;
		}
		int hit = 0;
		byte stance = attacker.hitData[attacker.frameSet][attacker.animStep][2];
		for (int i = characters.size() - 1; i >= 0; i--) {
			Character target = (Character) characters.elementAt(i);
			// This skips the attacker's own side (renderMode 0 is the hero), the dead, boxes that
			// miss, and targets whose addCollisionBox refuses this blow, so one blow lands once.
			if ((target.renderMode == 0) == (attacker.renderMode == 0) || target.health < 1 || !overlaps(box, target.getPartBounds(1))
					|| !target.addCollisionBox((byte) characters.indexOf(attacker), new byte[] { 0, attacker.frameSet, attacker.animStep, 1, 0, 0, 0 })) {
				continue;
			}
			if (target.changeStance(stance, attacker.facing, damage)) {
				spark(target);
				hit = 1;
			}
		}
		return hit;
	}

	/** The spark of a hit, on the character hit. */
	private void spark(Character target) {
		spawnEffect((byte) 0, target.posX, target.offsetY + 24, target.posY + 1, (byte) 0, (byte) target.facing, (byte) 0, 0);
	}

	private static boolean overlaps(int[] a, int[] b) {
		// Boxes are {x, y, w, h}, and the test is strict: x 0 width 10 against x 10 does not
		// overlap.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** Each level past the first: 10 health and 2 attack. Kind 0 health, 1 attack, 2 crit. */
	int levelBonus(int kind) {
		// Level 3 gives 20 health and 4 attack.
		return hero == null || kind == 2 ? 0 : (hero.level - 1) * (kind == 0 ? 10 : 2);
	}

	/** The weapon: 3 attack per level. */
	int equipmentBonus(int kind) {
		return kind == 1 ? 3 * weaponLevel : 0;
	}

	/**
	 * The books: 10 health per life book, 2 attack per attack book, and each crit book lowers the
	 * crit threshold by 2; in the campaign the hero's rank title adds 10 health and 2 attack per
	 * rank.
	 */
	int itemBonus(int kind) {
		// A campaign rank of 2 with 1 life book gives 30 health. 3 crit books give -6.
		int rank = gameMode == 0 ? heroRanks[heroId] : 0;
		return kind == 0 ? 10 * (savedTime + rank) : kind == 1 ? 2 * (savedKills + rank) : -2 * savedCombo;
	}

	/** An enemy's health ran out: the kill counts, and the hero gains score, experience and gold. */
	void onTargetKilled(Character target) {
		killCount++;
		// Kind 2 scores 20 and gives 7 energy.
		hero.score += 10 * target.stateId;
		hero.addEnergy(5 + target.stateId);
		hero.exp = hero.energy;
		// Energy 250 at level 1 reaches level 3: 250 >= 100 and 250 >= 200, but not 300. The climb
		// stops at levelCap.
		while (hero.level < levelCap && hero.energy >= hero.level * 100) {
			hero.level++;
		}
		hero.gold += 5 + stageIndex;
	}

	/** A dead character leaves; the area without enemies opens its exits, and the last area ends the stage. */
	void removeCharacter(Character target) {
		if (target == hero) {
			// The hero stays in the list. The next tick ends the run unless reviveHere clears
			// heroDown first.
			heroDown = true;
			game.openItem(5);
			return;
		}
		characters.removeElement(target);
		// Only the campaign opens exits, since the endless mode refills in tick. The last row of
		// the pickup table is the stage's last area.
		if (characters.size() == 1 && gameMode == 0) {
			spawnReady = true;
			stageCleared = levelIndex == pickups.length - 1;
		}
	}

	/** A projectile hits the first opponent of its owner that it reaches; returns 1 then. */
	int onSpriteEvent(ActionSprite sprite, int damage) {
		int[] box = sprite.getPartBounds(0);
		// A projectile hits at most one character, the first in list order.
		for (int i = 0; i < characters.size(); i++) {
			Character target = (Character) characters.elementAt(i);
			if ((target.renderMode == 0) != (sprite.owner.renderMode == 0) && target.health > 0
					&& overlaps(box, target.getPartBounds(1)) && target.changeStance(0, sprite.facing, damage)) {
				spark(target);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The hero's death was not revived: the campaign ranks the score; the endless mode ranks the
	 * kills and gives the hero the title they earn, if it is higher than his. The main menu returns.
	 */
	private void endRun() {
		if (gameMode == 1) {
			int rank = 0;
			// This finds the highest title whose kills are met: 45 kills gives rank 2. A title is
			// never lowered.
			while (rank < rankTitles.length - 1 && killCount >= RANK_KILLS[rank + 1]) {
				rank++;
			}
			heroRanks[heroId] = (byte) Math.max(heroRanks[heroId], rank);
			game.recordRank3();
		} else {
			game.recordRank();
		}
		game.setScene(game.SCENE_MAIN, true);
	}

	/**
	 * The stage is cleared: the next stage opens and the campaign is saved; the hero carries on into
	 * it from the save, or back to the stage select after the last.
	 */
	private void nextStage() {
		stageCleared = false;
		// The furthest open stage only rises, and no higher than 6.
		if (level < 6 && stageState < level + 1) {
			stageState = (byte) (level + 1);
		}
		hero.computeDefense();
		game.saveGame();
		// The next loadLevel reads the hero back from this save.
		game.needsReload = true;
		if (level < 6) {
			level++;
			game.setScene(game.SCENE_BATTLE, true);
		} else {
			game.setScene(game.SCENE_MAIN, true);
			game.mainMenu.changeState(MainMenuScreen.HERO_SELECT);
		}
	}
}
