/*
 * Runs one combat sprite as a state machine driven by key snapshots from FlagState. handleInput
 * chooses between attacking and walking, updateByState runs the update for the current state each
 * tick, and setState restarts the animation only when the state really changes. An attack walks
 * through hitData rows chosen by frameSet and animStep; startAction turns each row into motion
 * settings, and applyMovement applies them only where battleScene's collision map allows. A hit
 * enters through changeStance, which takes health and throws the sprite into a fall, and
 * fallUpdate later settles it back to idle or into the blinking removal of deadUpdate.
 */
import app.config.FlagState;
import app.config.Flags;
import app.config.GameConstants;
import javax.microedition.lcdui.Image;

public class Character extends AnimatedSprite implements
        GameConstants
{

	/**
	 * Rows of 12 bytes; a row whose byte 0 is -1 counts as free. addCollisionBox fills rows by
	 * index and replaces the array with a longer one when the index is past the end.
	 */
	byte[][] collisionFlags = new byte[20][12];

	final byte layerBack = 0;

	final byte layerMid = 1;

	final byte layerFront = 2;

	/** character states */
	static final byte STATE_IDLE = 0;

	static final byte STATE_WALK = 1;

	static final byte STATE_GUARD = 2;

	static final byte STATE_FALL = 3;

	/**
	 * setState never stores this value: a request for it stores STATE_FALL with animIndex 4.
	 */
	static final byte STATE_HURT = 4;

	static final byte STATE_STUN = 5;

	static final byte STATE_RECOVER = 6;

	static final byte STATE_DEAD = 8;

	static final byte STATE_ATTACK = 7;

	// stance
	static final byte STANCE_NORMAL = 0;

	static final byte STANCE_LOW = 1;

	static final byte STANCE_HIGH = 2;

	static final byte FLAG_OFF = 0;

	static final byte FLAG_ON = 1;

	/**
	 * One of the STATE_* values; setState writes it, and fallUpdate writes STATE_DEAD directly.
	 */
	int state;

	/**
	 * FLAG_ON makes setState restart the animation. WALK and ATTACK requests that repeat the
	 * current state set FLAG_OFF, so the running animation continues.
	 */
	int stateChanged;

	/**
	 * startAction sets this to 5, and updateByState lowers it once per tick outside the attack
	 * state. While it is above 0, a fire press continues the chain at animStep + 1. From 5 it
	 * reaches 0 after five such ticks, and the sixth tick also clears animStep.
	 */
	private byte actionTimer;

	/**
	 * Result of battleScene.resolveAttack, taken on every attack tick; a value of 1 gives the
	 * player power.
	 */
	int damage;

	static final byte PHASE_NONE = 0;

	static final byte PHASE_FIRST = 1;

	static final byte PHASE_THIRD = 3;

	static final byte PHASE_SECOND = 2;

	/**
	 * Holds both STANCE_* and PHASE_* values. PHASE_SECOND and STANCE_HIGH are both 2, so after a
	 * high knock-back changeStance refuses further hits until fallUpdate or deadUpdate sets
	 * STANCE_NORMAL again.
	 */
	int stance;

	/** cycle for stun animation */
	byte stunTimer;

	/**
	 * Set to 5 on entering STATE_DEAD; deadUpdate counts it down and uses its parity to blink the
	 * sprite.
	 */
	private byte deadTimer;

	/**
	 * Absolute displacement of the last moveSprite call; for the player, applyMovement also writes
	 * the current step here.
	 */
	int moveDistanceX;

	int moveDistanceY;

	byte flag;

	/**
	 * Grows by one entry for each addSubSprite call.
	 */
	SpriteData[] sprites;

	/**
	 * Kept at or below maxPower by setPower and addPower; the special attack costs the full
	 * maxPower.
	 */
	int power;

	final int maxPower = 1000;

	int energy;

	int score;

	int defense;

	int defMax;

	int defMin;

	int hitBack;

	int stunDelay;

	/**
	 * Health cap including level, equipment and item bonuses, refreshed by computeMaxHealth.
	 */
	short totalMaxHealth;

	/**
	 * 1 while frameSet is above 0; the automatic switch to frameSet 1 is only tried while this is
	 * 0.
	 */
	byte chained;

	/**
	 * Effect rows of the current step, 8 bytes each, read by drawHitBoxes; null when the step has
	 * none.
	 */
	byte[][] moveTable;

	/**
	 * flipCount holds the base attack value given to setAttackValues or setFlipAndPivot, and
	 * computeDamage builds from it.
	 */
	int flipCount, originX, originY, timer, attackRange, attackDelay;

	/** EnemyAi's state and the tick counter of an enemy's attack */
	byte aiType;

	int hitTimer;

	/** the hero's growth and purchases */
	int gold, level, exp, hp, attack;

	/**
	 * Image, tile, hit box, action, palette and sound tables for one extra sprite; the constructor
	 * keeps the given references.
	 */
	class SpriteData
	{
		Image[] frames;

		short[][] tiles;

		short[][][] hitBoxes;

		byte[][][] actions;

		byte[][][] sounds;

		byte[][][] palettes;

		public SpriteData(Image[] frames, short[][] tiles,
		        short[][][] hitBoxes, byte[][][] actions,
		        byte[][][] palettes, byte[][][] sounds)
		{
			this.frames = frames;
			this.tiles = tiles;
			this.hitBoxes = hitBoxes;
			this.actions = actions;
			this.palettes = palettes;
			this.sounds = sounds;
		}
	}

	public Character(GameCanvas game)
	{
		super(game);
		this.actionTimer = 0;
		this.damage = 0;
		power = 0;
		energy = 0;
		score = 0;
		defense = 0;
		defMax = 0;
		// resetState calls computeMaxHealth, which returns without setting totalMaxHealth when no
		// battleScene exists yet.
		resetState();
	}

	public Character(GameCanvas game, Image[] images, short[][] tiles,
	        short[][][] hitBoxes, byte[][][] actions,
	        byte[][][] palettes, byte[][][] sounds)
	{
		super(game, images, tiles, hitBoxes, actions, palettes, sounds);
		this.actionTimer = 0;
		this.damage = 0;
		power = 0;
		energy = 0;
		score = 0;
		defense = 0;
		defMax = 0;
		resetState();
	}

	public Character(Character source)
	{
		super(source);
		this.actionTimer = 0;
		this.damage = 0;
		power = 0;
		energy = 0;
		score = 0;
		defense = 0;
		defMax = 0;
		resetState();
	}

	/**
	 * Puts the sprite back to idle on frame 0, frees every collision row and recomputes the health
	 * cap, which also clamps health.
	 */
	void resetState()
	{
		state = STATE_IDLE;
		frameIndex = 0;
		damage = 0;
		clearCollisionFlags();
		computeMaxHealth();
	}

	void handleInput()
	{
		// Only idle and walking react to input; every other state ignores keys here.
		switch (state)
		{
			case STATE_IDLE:
				// A fire key that is held or pending starts the basic chain, frameSet 0.
				if (FlagState.isSnapshotSet(Flags.MASK_FIRE)
				        || FlagState.isSnapshotPending(Flags.MASK_FIRE))
				{

					setState(STATE_ATTACK);
					if (actionTimer > 0)
					{
						// startAction wraps a step past the last row back to 0: with three rows,
						// animStep 2 becomes 3 and then restarts at 0.
						animStep++;
					}
					startAction((byte) 0, animStep);
				} else
				{
					// special check for start attack
					if (chained == 0 && animStep == hitData[frameSet].length - 1
					        && gameCanvas.comboEnabled)
					{
						setState(STATE_ATTACK);
						startAction((byte) 1, (byte) 0);
						break;
					} else if (gameCanvas.specialPending && usePower(maxPower))
					{
						gameCanvas.specialPending = false;
						setState(STATE_ATTACK);
						startAction((byte) 2, (byte) 0);
						break;
					}
					checkKeyMove();
				}
				break;
			case STATE_WALK:
				if (FlagState.isSnapshotSet(Flags.MASK_FIRE)
				        || FlagState.isSnapshotPending(Flags.MASK_FIRE))
				{

					setState(STATE_ATTACK);
					if (actionTimer > 0)
					{
						animStep++;
					}
					startAction((byte) 0, animStep);
				} else
				{
					// Same as idle, except that walking cannot start the special.
					if (chained == 0 && animStep == hitData[frameSet].length - 1
					        && gameCanvas.comboEnabled)
					{
						setState(STATE_ATTACK);
						startAction((byte) 1, (byte) 0);
						break;
					} else
					{
						checkKeyMove();
					}
				}
				break;
		}
	}

	void updateByState()
	{
		// GUARD, HURT, STUN and RECOVER have no branch, so nothing runs for them here.
		switch (state)
		{
			case STATE_ATTACK:
				prevState = 2;
				attackUpdate();
				break;
			case STATE_IDLE:
				prevState = STATE_IDLE;
				idleUpdate();
				break;
			case STATE_FALL:
				prevState = STATE_IDLE;
				fallUpdate();
				break;
			case STATE_WALK:
				prevState = STATE_WALK;
				walkUpdate();
				break;
			case STATE_DEAD:
				prevState = STATE_IDLE;
				deadUpdate();
				break;
		}

		// reset action timer if needed
		if (state != STATE_ATTACK)
		{
			actionTimer--;
			if (actionTimer < 0)
			{
				actionTimer = 0;
				animStep = 0;
			}
		}
	}

	void setState(int state)
	{
		// Assumes a change; the WALK and ATTACK branches clear it when the requested state equals
		// the current one.
		stateChanged = FLAG_ON;
		switch (state)
		{
			case STATE_IDLE:
				resetMotion();
				animIndex = 0;
				this.state = state;
				break;
			case STATE_WALK:
				this.stateChanged = state == this.state ? FLAG_OFF
				        : stateChanged;
				// set parameter for walking
				setHorizontalMotion(directionX, startX, 0);
				// Vertical walking speed startY goes into limitX, the field applyMovement adds to
				// posY each tick.
				setMoveParams(directionY, startY, 0);
				// set move sequence
				animIndex = 1;
				this.state = state;
				break;
			case STATE_GUARD:
				this.state = state;
				break;
			case STATE_ATTACK:
				this.stateChanged = state == this.state ? FLAG_OFF
				        : stateChanged;
				// Directions are cleared here; startAction then sets directionX from the step's
				// hitData row.
				directionX = 0;
				directionY = 0;
				this.state = state;
				break;
			case STATE_FALL:
				// don't change to fall state if in hurt state
				if (this.state != Character.STATE_HURT)
				{
					directionX = 0;
					directionY = 0;
					this.state = state;
					animIndex = 3;
				}
				break;
			case STATE_HURT:
				// Stored as a fall; directions are left untouched, so the knock-back motion set by
				// changeStance keeps working.
				this.state = STATE_FALL;
				animIndex = 4;
				break;
		}
		// Restarts the animation from frame 0 on a real state change.
		if (this.stateChanged == FLAG_ON)
		{
			frameTimer = 0;
			this.frameIndex = 0;
			finished = false;
		}
	}

	private void idleUpdate()
	{
		checkKeyMove();
		// Loops the idle animation by rewinding it once it has finished.
		if (finished)
		{
			this.frameTimer = 0;
			this.frameIndex = 0;
			finished = false;
		}
	}

	private void walkUpdate()
	{

		if (finished)
		{
			this.frameTimer = 0;
			this.frameIndex = 0;
			finished = false;
		}
		// Walking moves one step per tick with the settings made in setState.
		applyMovement();
	}

	void setFlipAndPivot(int flip)
	{
		this.flipCount = flip;
		this.pivotY = this.flipCount;
	}

	/**
	 * 
	 * @param frameSet
	 * @param advanceAnim : step to start from
	 */
	void startAction(byte frameSet, byte advanceAnim)
	{
		prevState = 2;
		// Opens the window in which a further fire press continues the chain.
		actionTimer = 5;
		moveDistanceX = 0;
		animStep = advanceAnim > hitData[frameSet].length - 1 ? (byte) 0
		        : advanceAnim;
		// Switching to another frameSet always restarts at step 0. This compares against the old
		// this.frameSet, so it must come before the assignment below.
		animStep = this.frameSet != frameSet ? (byte) 0 : animStep;
		this.frameSet = frameSet;
		// set chained
		chained = this.frameSet > 0 ? (byte) 1 : (byte) 0;
		this.frameIndex = 0; // sub frame index
		this.frameTimer = 0;
		this.finished = false;
		// A hitData row gives the action table index (0), animIndex (1), forced continuation (3),
		// instant shift (5, 6), horizontal step (7), height (8), horizontal acceleration (10) and
		// gravity (11).
		animIndex = hitData[this.frameSet][this.animStep][1];
		// set draw offset..
		animId = animTable[animIndex][this.frameIndex][0];
		// set parameter..
		moveSprite(hitData[this.frameSet][this.animStep][5],
		        hitData[this.frameSet][this.animStep][6]);

		// The sign of column 7 picks forward or backward relative to facing; with 0, directionX
		// keeps the value the attack state cleared.
		if (hitData[this.frameSet][this.animStep][7] > 0)
		{
			directionX = facing;
		} else if (hitData[this.frameSet][this.animStep][7] < 0)
		{
			directionX = -1 * facing;
		}
		setHorizontalMotion(directionX,
		        hitData[this.frameSet][this.animStep][7],
		        hitData[this.frameSet][this.animStep][10]);
		setVerticalMotion(hitData[this.frameSet][this.animStep][8],
		        hitData[this.frameSet][this.animStep][11]);
		loadActionFrames();
	}

	/**
	 * load the action table of the current step.
	 */
	void loadActionFrames()
	{
		// An action type of -1 means the step spawns no effects.
		byte actionType = hitData[frameSet][animStep][0];
		if (actionType != -1)
		{
			moveTable = actionTable[actionType];
		} else
		{
			moveTable = null;
		}
	}

	private void drawHitBoxes()
	{
		// update hit box..
		if (moveTable != null)
		{
			for (int i = 0; i < moveTable.length; i++)
			{
				byte type = moveTable[i][0];
				byte spriteRef = moveTable[i][1];
				byte flip = moveTable[i][2];
				byte triggerFrame = moveTable[i][3];
				byte xOffset = moveTable[i][4];
				byte yOffset = moveTable[i][5];
				byte zOffset = moveTable[i][6];
				byte effectFlag = moveTable[i][7];
				// Checking frameTimer 0 spawns each effect once, on the first tick of its trigger
				// frame.
				if (frameTimer == 0 && triggerFrame == frameIndex)
				{
					// draw special fx..
					if (type == 4)
					{
						gameCanvas.battleScene.spawnEffect(spriteRef,
						        (posX + facing * xOffset), offsetY + yOffset,
						        posY + zOffset, effectFlag,
						        (byte) (-1 * facing), flip, 0);
					} else if (type == 3)
					{
						addEffect(spriteRef, posX + facing * xOffset, offsetY
						        + yOffset, posY + zOffset, effectFlag, flip);
					}
				}
			}
		}

	}

	void addEffect(byte id, int x, int y, int z, byte delay, byte flip)
	{
		gameCanvas.battleScene.spawnCharacterEffect(this, id, x, y, z, delay, flip);
	}

	void attackUpdate()
	{

		// computeDamage runs first and refreshes pivotY, which the bonus then reads. With pivotY
		// 50 and a dodge roll of 10, the bonus is (500+1)/100 = 5; with a roll of 0 it is 1/100 =
		// 0.
		damage = gameCanvas.battleScene.resolveAttack(this, (computeDamage() + (pivotY * randomDodge() + 1) / 100));

		if (renderMode == 0 && damage == 1)
		{
			// The player gains power when resolveAttack returns 1.
			addPower(gameCanvas.battleScene.powerGains[0][stateId % 2]);
		}

		// at the end of animation
		if (finished)
		{
			// The else branch covers the player ending the last step of the basic chain with
			// combos enabled: frameSet 1 follows.
			if (renderMode != 0 || frameSet != 0
			        || animStep != hitData[frameSet].length - 1
			        || !gameCanvas.comboEnabled)
			{

				// Goes on to the next step while the combo window is open and either the step
				// index passes column 1 minus 1 or the player has fire pending in the basic chain.
				// Column 3 equal to 1 forces the next step regardless.
				if ((actionTimer > 0)
				        && (animStep > hitData[frameSet][animStep][1] - 1 || (
				                renderMode == 0
				                        && FlagState.isSnapshotPending(Flags.MASK_FIRE) && frameSet == 0))
				        || hitData[frameSet][animStep][3] == 1)
				{
					startAction(frameSet, ++animStep);
				} else
				{
					this.frameTimer = 0;
					this.frameIndex = 0;
					finished = false;
					setState(STATE_IDLE);
				}
			} else
			{
				startAction((byte) 1, (byte) 0);
			}
		}
		// Effects spawn and movement runs on every attack tick, after the end-of-animation check.
		drawHitBoxes();
		applyMovement();
	}

	int computeDamage()
	{
		// randomDodge returns 0 when stateId is above 1, so this returns exactly flipCount: 40 +
		// (0+1)/100 = 40.
		if (stateId > 1)
		{
			return flipCount + (flipCount * randomDodge() + 1) / 100;
		}

		// The result is also stored in pivotY, which attackUpdate reads for its bonus.
		pivotY = this.flipCount + gameCanvas.battleScene.levelBonus(1)
		        + gameCanvas.battleScene.equipmentBonus(1) + gameCanvas.battleScene.itemBonus(1);

		return pivotY;
	}

	boolean changeStance(int targetStance, int facing, int amount)
	{
		// A sprite already in stance 2 or 3 takes neither damage nor knock-back.
		if (this.stance == PHASE_THIRD || this.stance == PHASE_SECOND)
		{
			return false;
		}
		applyDamage(amount);
		switch (targetStance)
		{
			case STANCE_NORMAL:
				switch (this.stance)
				{
					case STANCE_LOW: // stun (falling)from low mode
						// A negative lastY (sprite falling) is raised by 24, so -6 becomes 18.
						if (lastY < 0)
						{
							lastY = 24 + lastY;
						}
						this.frameIndex = 1;
						// A hit while low launches the sprite: height 13 with gravity -9, a
						// horizontal step of 37 shrinking by 9, and stance PHASE_SECOND.
						setState(STATE_HURT);
						setVerticalMotion(13, -9);
						setHorizontalMotion(facing, 37, -9);
						this.stance = PHASE_SECOND;
						break;
					case PHASE_SECOND:
					case PHASE_THIRD:
						return false;
					default:
						// With no health left, a normal hit becomes a high knock-back with no
						// further damage, and the outer call returns at once.
						if (health < 1)
						{
							changeStance(STANCE_HIGH, facing, 0);
							return true;
						}
						setState(STATE_FALL);
						setHorizontalMotion(facing, 10, -3);
						this.stance = targetStance;
						break;
				}
				break;
			case STANCE_LOW:
				switch (this.stance)
				{
					case STANCE_LOW:
						// A hit while already low re-launches from the current fall speed plus 15
						// and stops horizontal movement.
						if (lastY < 0)
						{
							lastY = 24 + lastY;
						}
						setVerticalMotion(lastY + 15, -10);
						setDirection((byte) 0, (byte) 0);
						break;
					case PHASE_SECOND:
					case PHASE_THIRD:
						return false;
					default:
						setState(STATE_HURT);
						setVerticalMotion(24, -10);
						this.stance = targetStance;
						break;
				}
				break;
			case STANCE_HIGH:
				switch (this.stance)
				{
					case PHASE_SECOND:
					case PHASE_THIRD:
						return false;
					default:
						setVerticalMotion(13, -9);
						setHorizontalMotion(facing, 37, -9);
						setState(STATE_HURT);
						this.stance = targetStance;
						break;
				}
				break;
		}
		// facing is the push direction, so the sprite turns to face the one who hit it.
		this.facing = -1 * facing;
		// fallUpdate post-decrements this, so with 2 the sprite settles on the fourth landed tick
		// after the animation has finished.
		this.stunTimer = 2;
		if (renderMode == 0)
		{
			// The player also gains power when being hit.
			addPower(gameCanvas.battleScene.powerGains[1][stateId]);
		}
		return true;
	}

	private void applyDamage(int amount)
	{
		// The kill is reported only for renderMode 1 and only on the hit that takes health from
		// above 0 to 0 or below.
		if (health > 0 && health - amount < 1 && renderMode == 1)
		{
			gameCanvas.battleScene.onTargetKilled(this);
		}
		health -= amount;
		// Health never goes below 0: 5 minus 8 is stored as 0.
		health = health < 1 ? 0 : health;
	}

	/**
	 * Algorithm: keep falling while applying movement movement should stop when
	 * X-&gt;ground or sprite hit.
	 */
	void fallUpdate()
	{
		switch (this.stance)
		{
			case STANCE_LOW:
			case PHASE_SECOND:
				// A launched fall that has landed switches to PHASE_THIRD with a short slide:
				// lastX 5 dropping by 2 per tick moves 3, then 1, then stops at 0 when directionX
				// is nonzero.
				if (lastY < 1 && offsetY < 1)
				{
					this.stance = PHASE_THIRD;
					this.animIndex = 5;
					this.timer = -2;
					this.lastX = 5;
					this.frameTimer = 0;
					this.frameIndex = 0;
					finished = false;
				}
				break;
		}
		if (health < 1 && currentAction != 0)
		{
			// GameThread sleeps until each frame has taken frameDelay milliseconds, so 300 slows
			// the game down while a sprite with no health is falling.
			gameCanvas.frameDelay = 300;
		}
		// end and no hit action
		if (finished && offsetY < 1 && stunTimer-- < 0)
		{
			if (health < 1)
			{
				// Assigned directly instead of through setState, so the current animation is not
				// restarted.
				this.state = STATE_DEAD;
				deadTimer = 5;
			} else
			{
				setState(STATE_IDLE);
				stance = STANCE_NORMAL;
			}
		}
		applyMovement();
	}

	void deadUpdate()
	{
		// Starting from 5, deadTimer goes 4, 3, 2, 1, 0, so the sprite is hidden, shown, hidden,
		// shown, hidden and then removed.
		this.hidden = (--deadTimer % 2) < 1;
		if (deadTimer < 1)
		{
			// set state = invisible/idle..
			targetState = -1;
			setState(STATE_IDLE);
			stance = STANCE_NORMAL;
			// Brings the frame time back to 100 ms after the slowdown from fallUpdate.
			gameCanvas.frameDelay = 100;
			gameCanvas.battleScene.removeCharacter(this);
		}
	}

	boolean addCollisionBox(byte index, byte[] data)
	{

		// An attack past its first step accepts no collision box.
		if ((state == STATE_ATTACK) && animStep > 0)
		{
			return false;
		}
		// Outside a fall every row is freed first, so the branch below always copies the new data.
		if (state != STATE_FALL)
		{
			clearCollisionFlags();
		}
		if (index < collisionFlags.length)
		{
			// In a fall, a row already in use with equal bytes 1, 2 and 4 is a repeat. It is
			// refused when byte 3 is 1 or less, or when byte 6 minus the stored byte 6 differs
			// from byte 5: stored 4, new 10 and step 6 pass.
			if (collisionFlags[index][0] != -1
			        && (data[1] == collisionFlags[index][1])
			        && (data[2] == collisionFlags[index][2])
			        && (data[4] == collisionFlags[index][4]))
			{
				if (collisionFlags[index][3] - 1 < 1)
				{
					return false;
				}
				if ((collisionFlags[index][3] - 1 > 0) && (data[6] - collisionFlags[index][6] != data[5]))
				{
					return false;
				}
			} else
			{ // add
				// Rows are 12 bytes long, so data longer than that throws
				// IndexOutOfBoundsException.
				System.arraycopy(data, 0, collisionFlags[index], 0,
				        data.length);
			}
		}
		// collisionFlags grown required..
		else
		{
			// Rows up to the old length are carried over by reference; rows between the old length
			// and index become new zero-filled rows.
			final byte[][] newBoxesArray = new byte[index + 1][data.length];
			System.arraycopy(data, 0, newBoxesArray[index], 0, data.length);
			for (int i = 0; i < collisionFlags.length; i++)
			{
				newBoxesArray[i] = collisionFlags[i];
			}
			this.collisionFlags = newBoxesArray;
		}
		// A positive byte 3 is stored as 0, and zero or negative values are kept: 3 becomes 0,
		// while -2 stays -2.
		collisionFlags[index][3] = -collisionFlags[index][3] < 0 ? (byte) 0
		        : collisionFlags[index][3];
		return true;
	}

	private void clearCollisionFlags()
	{
		for (int i = 0; i < collisionFlags.length; i++)
		{
			// Only byte 0 is reset; the other bytes keep their old values.
			collisionFlags[i][0] = -1;
		}
	}

	/**
	 * 
	 * @param horizontal -1/0/1 for left/none/right
	 * @param front -1/0/1 for up/none/down
	 */
	void setDirection(byte horizontal, byte front)
	{
		directionY = front;
		directionX = horizontal;
		// A new direction also clears the last recorded horizontal distance.
		moveDistanceX = 0;
	}

	/**
	 * 
	 * @param direction : -1/0/1 for left/none/right
	 * @param limitX
	 * @param veloX
	 */
	void setHorizontalMotion(int direction, int limitX, int veloX)
	{
		// lastX is the per-tick horizontal step, originX keeps the starting step, and timer is
		// added to lastX each tick; a negative value slows the step until it stops at 0.
		lastX = limitX;
		originX = limitX;
		directionX = direction;
		timer = veloX;
	}

	/**
	 * Set sprite initial height & gravity
	 * 
	 * @param initialHeight
	 * @param gravity
	 */
	void setVerticalMotion(int initialHeight, int gravity)
	{
		// lastY is added to offsetY each tick and elapsed to lastY. Height 13 with gravity -9
		// gives heights 13, 17, 12, then -2, which lands at 0.
		lastY = initialHeight;
		originY = initialHeight;
		this.elapsed = gravity;
	}

	/**
	 * 
	 * @param front
	 * @param limitY
	 * @param velocityY
	 */
	void setMoveParams(int front, int limitY, int velocityY)
	{
		// limitX receives the limitY argument because applyMovement uses limitX as the vertical
		// step and counter as its per-tick change.
		this.limitX = limitY;
		this.limitY = limitY;
		directionY = front;
		counter = velocityY;
	}

	void moveSprite(int dx, int dy)
	{
		// Keeps the start point so the move can be undone if applyMovement refuses it.
		this.otherX = posX;
		this.otherY = posY;
		posX += facing * dx;
		posY += dy;

		// Clamped to the visible screen: x from viewX to viewX + screenWidth - 2, and y from 30 to
		// viewY + screenHeight - 2.
		posX = posX > TileMap.viewX + TileMap.screenWidth - 2 ? (int) (short) (TileMap.viewX
		        + TileMap.screenWidth - 2)
		        : (int) (short) posX;
		posX = posX < TileMap.viewX ? TileMap.viewX : posX;
		posY = posY > TileMap.viewY + TileMap.screenHeight - 2 ? TileMap.viewY
		        + TileMap.screenHeight - 2 : posY;
		posY = posY < 30 ? 30 : posY;

		int tempX = this.otherX;
		int tempY = this.otherY;

		// applyMovement starts from the shifted position and adds the running motion; if the
		// collision map refuses, the sprite returns to where it was before the shift.
		if (!applyMovement())
		{
			posX = tempX;
			posY = tempY;
		}
		moveDistanceX = Math.abs(posX - tempX);
		moveDistanceY = Math.abs(posY - tempY);
	}

	void resetMotion()
	{
		// With everything at zero, applyMovement leaves position and height unchanged.
		lastX = 0;
		originX = 0;
		directionX = 0;
		timer = 0;

		lastY = 0;
		originY = 0;
		directionY = 0;
		elapsed = 0;

		limitX = 0;
		limitY = 0;
		counter = 0;
	}

	/**
	 * Sprite Movement logic based on input
	 * 
	 * @return true if the state was changed
	 */
	boolean checkKeyMove()
	{
		// Only the player (renderMode 0) reacts here, and only while GameCanvas.keyFlag is set.
		if ((renderMode != 0) || !GameCanvas.keyFlag)
		{

		} else
		{
			// Releasing the key of the current direction stops the walk first; otherwise the first
			// pressed key, checked left, right, up, down, starts a walk. Only left and right
			// change facing.
			if (directionX == -1
			        && !FlagState.isSnapshotPending(Flags.MASK_LEFT))
			{
				setState(STATE_IDLE);
				return true;
			} else if (directionX == 1
			        && !FlagState.isSnapshotPending(Flags.MASK_RIGHT))
			{
				setState(STATE_IDLE);
				return true;
			} else if (directionY == -1
			        && !FlagState.isSnapshotPending(Flags.MASK_UP))
			{
				setState(STATE_IDLE);
				return true;
			} else if (directionY == 1
			        && !FlagState.isSnapshotPending(Flags.MASK_DOWN))
			{
				setState(STATE_IDLE);
				return true;
			} else if (FlagState.isSnapshotSet(Flags.MASK_LEFT)
			        | FlagState.isSnapshotPending(Flags.MASK_LEFT))
			{
				// key set for moving
				setDirection((byte) -1, (byte) 0);
				this.facing = -1;
				setState(STATE_WALK);
				return true;
			} else if (FlagState.isSnapshotSet(Flags.MASK_RIGHT)
			        | FlagState.isSnapshotPending(Flags.MASK_RIGHT))
			{
				setDirection((byte) 1, (byte) 0);
				this.facing = 1;
				setState(STATE_WALK);
				return true;
			} else if (FlagState.isSnapshotSet(Flags.MASK_UP)
			        | FlagState.isSnapshotPending(Flags.MASK_UP))
			{
				setDirection((byte) 0, (byte) -1);
				setState(STATE_WALK);
				return true;
			} else if (FlagState.isSnapshotSet(Flags.MASK_DOWN)
			        | FlagState.isSnapshotPending(Flags.MASK_DOWN))
			{
				setDirection((byte) 0, (byte) 1);
				setState(STATE_WALK);
				return true;
			}
		}
		return false;
	}

	/**
	 * Try to apply motion according to current settings, if after moving the
	 * sprite hits a wall, the motion is cancelled.
	 * 
	 * @return true if there is a complete movement
	 */

	boolean applyMovement()
	{
		// The new position is built in the other* fields and written to posX and posY only at the
		// end, after the collision map accepts it.
		this.otherX = posX;
		this.otherOffsetY = offsetY;
		this.otherY = posY;
		if (renderMode == 0 && directionX != 0)
		{
			// For the player, this records the step before acceleration is added.
			moveDistanceX = lastX;
		}
		if (directionX != 0)
		{
			lastX += timer;
			if (timer < 0)
			{
				lastX = lastX < 0 ? 0 : lastX;
			}
			otherX += directionX * lastX;
			// The player is kept on screen, while other sprites are kept inside the map size from
			// TileMap.mapInfo.
			if (renderMode == 0)
			{
				otherX = otherX > TileMap.viewX + TileMap.screenWidth - 2 ? (int) (short) (TileMap.viewX
				        + TileMap.screenWidth - 2)
				        : (int) (short) otherX;
				otherX = otherX < TileMap.viewX ? TileMap.viewX : otherX;
			} else
			{
				otherX = otherX > TileMap.mapInfo[0] - 2 ? (int) (short) (TileMap.mapInfo[0] - 2)
				        : (int) (short) otherX;
				otherX = otherX < 0 ? 0 : otherX;
			}
		}
		// Vertical walking is skipped while hurt, falling or dead, so only the knock-back height
		// moves the sprite then.
		if (directionY != 0 && state != STATE_HURT && state != STATE_FALL
		        && state != STATE_DEAD)
		{
			limitX += counter;
			otherY += directionY * limitX;
			if (renderMode == 0)
			{
				otherY = otherY > TileMap.viewY + TileMap.screenHeight - 2 ? TileMap.viewY
				        + TileMap.screenHeight - 2
				        : otherY;
				otherY = otherY < 30 ? 30 : otherY;
				moveDistanceY = limitX;
			} else
			{
				otherY = otherY > TileMap.mapInfo[1] - 2 ? TileMap.mapInfo[1] - 2
				        : otherY;
				otherY = otherY < 0 ? 0 : otherY;
			}
		}
		// Height advances every tick regardless of state; going below the ground sets height,
		// speed and gravity to 0.
		otherOffsetY += lastY;
		lastY += elapsed;
		if (otherOffsetY < 0)
		{
			otherOffsetY = 0;
			lastY = 0;
			elapsed = 0;
		}
		offsetY = otherOffsetY;
		// Position is committed only if the collision map accepts it. Height is committed either
		// way, and a rejected move clears invulnerabilityTimer and knockbackVelocity.
		if (gameCanvas.battleScene.collisionMap.isAreaFree(this))
		{
			posX = otherX;
			posY = otherY;
			if ((renderMode == 0 && state != STATE_DEAD))
			{
				gameCanvas.battleScene.onPlayerMoved(this);
			}
			return true;
		}
		invulnerabilityTimer = 0;
		knockbackVelocity = 0;
		return false;
	}

	void addSubSprite(Image[] images, short[][] tiles, short[][][] hitBoxes,
	        byte[][][] actions, byte[][][] palettes, byte[][][] sounds)
	{
		// Each call copies the references into an array one longer, so entries keep the order in
		// which they were added.
		if (sprites != null)
		{
			final SpriteData[] newSprites = new SpriteData[sprites.length + 1];
			for (int i = 0; i < sprites.length; i++)
			{
				newSprites[i] = sprites[i];
			}
			newSprites[newSprites.length - 1] = new SpriteData(images, tiles,
			        hitBoxes, actions, palettes, sounds);
			this.sprites = newSprites;
		} else
		{
			sprites = new SpriteData[1];
			sprites[0] = new SpriteData(images, tiles, hitBoxes, actions,
			        palettes, sounds);
		}
	}

	/**
	 * set power value
	 * 
	 * @param power :power value 0-maxPower
	 */
	void setPower(int power)
	{
		// Only the top is capped, at 1000.
		this.power = power > this.maxPower ? this.maxPower : power;
	}

	void addPower(int add)
	{
		// 950 plus 80 is stored as 1000.
		this.power = power + add > this.maxPower ? this.maxPower : power + add;
	}

	boolean usePower(int power)
	{
		// All or nothing: with too little power, nothing is taken.
		if (power > this.power)
		{
			return false;
		}
		this.power -= power;
		return true;
	}

	void initDefense(int defense, int max, int min, int hitBack)
	{
		this.defMax = max;
		// defense is capped at max here, but computeDefense later overwrites it with defMax plus
		// bonuses.
		this.defense = defense > this.defMax ? this.defMax : defense;
		this.defMin = min;
		this.hitBack = hitBack;
	}

	void setAttackValues(int damage, int attack, int range, int delay)
	{
		this.flipCount = attack;
		// pivotY is limited to flipCount, the value just set from the attack argument.
		this.pivotY = damage > this.flipCount ? this.flipCount : damage;
		this.attackRange = range;
		this.attackDelay = delay;
	}

	boolean spendEnergy(int energy)
	{
		// All or nothing, like usePower.
		if (this.energy < energy)
		{
			return false;
		}
		this.energy -= energy;
		return true;
	}

	void addEnergy(int energy)
	{
		// Gains are doubled once item slot 4 has reached its limit.
		if (GameCanvas.itemCounts[4] >= gameCanvas.itemLimits[4])
		{
			energy *= 2;
		}
		// A sum above 100000 is stored as 99999: 99990 plus 20 gives 99999.
		this.energy = this.energy + energy > 100000 ? 99999
		        : this.energy + energy;
	}

	void setHealth(int health)
	{
		// The cap is refreshed first, so the clamp uses the current bonuses.
		computeMaxHealth();
		this.health = health > this.totalMaxHealth ? this.totalMaxHealth : health;
	}

	int computeMaxHealth()
	{
		// stateId above 1, or a missing scene, leaves totalMaxHealth unchanged and returns the base
		// maxHealth.
		if (gameCanvas.battleScene == null || this.stateId > 1)
		{
			return super.maxHealth;
		}
		// Bonus index 0 is health; the sum is narrowed to a short, and health is clamped to the
		// new cap.
		this.totalMaxHealth = (short) (super.maxHealth + gameCanvas.battleScene.levelBonus(0)
		        + gameCanvas.battleScene.equipmentBonus(0) + gameCanvas.battleScene.itemBonus(0));
		this.health = this.health > this.totalMaxHealth ? this.totalMaxHealth
		        : this.health;
		return this.totalMaxHealth;
	}

	int healthPercent()
	{
		// Integer percent: 37 health out of 120 gives 30.
		return health * 100 / computeMaxHealth();
	}

	int computeDefense()
	{
		// Bonus index 2 is defense; the result replaces the stored defense.
		defense = this.defMax + gameCanvas.battleScene.levelBonus(2)
		        + gameCanvas.battleScene.equipmentBonus(2)
		        + gameCanvas.battleScene.itemBonus(2);
		return defense;
	}

	int randomDodge()
	{
		if (this.stateId < 2)
		{
			defense = computeDefense();
			// The roll |nextInt() % 100| lies in 0 to 99. With defense 30, a roll of 75 returns 10
			// and a roll of 20 returns 0; a defense of 99 or more never returns 10.
			if (defense < Math.abs(random.nextInt() % 100))
			{
				return 10;
			}
		}
		return 0;
	}
}
