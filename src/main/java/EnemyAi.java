/*
 * Chooses and steers enemy movement and attacks, one call per enemy per tick. updateEnemy picks
 * the target and runAi treats aiType as a small state machine, using knockbackVelocity as the tick
 * counter of the current state. Idle type 0 rolls weighted dice from stateTable to choose an
 * attack approach, a wait, a step away from or toward the target, or a pass across the target; the
 * other types steer through setDirection and setState until resetState returns them to 0. Attacks
 * are checked against attackTable range windows in tryAttack and launched through resetAttack. The
 * roll, facing and attackParams fields are scratch state shared by these helpers.
 */
import app.config.GameConstants;

public class EnemyAi implements GameConstants {

    /**
     * Two numbered series in which ACTION_5A and ACTION_5B are both 5. Of all of them, only
     * ACTION_11 is read here, as the aiType set by startApproach.
     */
    static final byte ACTION_5A = 5;
    static final byte ACTION_6A = ACTION_5A + 1;
    static final byte ACTION_7A = ACTION_5A + 2;
    static final byte ACTION_8A = ACTION_5A + 3;
    static final byte ACTION_9A = ACTION_5A + 4;
    static final byte ACTION_10A = ACTION_5A + 5;
    static final byte ACTION_0 = 0;
    static final byte ACTION_1 = ACTION_0 + 1;
    static final byte ACTION_2 = ACTION_0 + 2;
    static final byte ACTION_3 = ACTION_0 + 3;
    static final byte ACTION_4 = ACTION_0 + 4;
    static final byte ACTION_5B = ACTION_0 + 5;
    static final byte ACTION_6B = ACTION_5B + 1;
    static final byte ACTION_7B = ACTION_5B + 2;
    static final byte ACTION_8B = ACTION_5B + 3;
    static final byte ACTION_9B = ACTION_5B + 4;
    static final byte ACTION_10B = ACTION_5B + 5;
    static final byte ACTION_11 = ACTION_5B + 6;
    static final byte ACTION_12 = ACTION_5B + 7;
    static final byte ACTION_13 = ACTION_5B + 8;
    byte moveDir;
    byte moveDirY;
    Character player;
    Character target;
    GameCanvas game;
    // Per enemy kind and attack type: {max y distance, min x distance, max x distance}
    short[][][] attackTable = {
      {{8, 0, 53}}, {{8, 65, 240}}, {{8, 0, 43}}, {{8, 10, 100}, {8, 10, 80}}, {{8, 10, 65}, {8, 10, 68}}, {{8, 0, 65}, {8, 65, 130}}, {{8, 10, 80}}, {{8, 10, 50}}, {{8, 10, 80}}, {{8, 10, 50}, {8, 10, 50}}, {{8, 10, 80}, {8, 10, 80}, {8, 10, 80}}, {{8, 10, 70}, {8, 10, 70}, {8, 80, 240}}
    };
    // Per enemy kind and AI state: decision weights and durations
    byte[][][] stateTable = {
      {{15, 35, 15, 15, 100, 0, 0, 0, 30, 60, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {20}, {3}, {15}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{10, 40, 15, 15, 100, 0, 0, 0, 30, 60, 20, 0}, {20, 0}, {0, 0}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 40}, {10, 30}, new byte[0], new byte[0]}, {{15, 35, 5, 25, 100, 0, 0, 0, 30, 60, 20, 0}, {25, 0}, {0, 0}, new byte[0], new byte[0], {15}, {3}, {8}, {10, 40}, {10, 30}, new byte[0], new byte[0]}, {{20, 20, 15, 25, 60, 40, 0, 0, 40, 60, 20, 0}, {20, 0}, {10, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{25, 15, 25, 15, 50, 50, 0, 0, 30, 60, 20, 0}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{25, 15, 15, 20, 60, 40, 0, 0, 30, 70, 25, 0}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{25, 25, 10, 15, 100, 0, 0, 0, 30, 60, 25, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{25, 20, 15, 20, 100, 0, 30, 0, 30, 60, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{25, 20, 15, 20, 100, 0, 30, 0, 30, 60, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{35, 20, 10, 15, 50, 50, 0, 0, 30, 60, 20, 0}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{35, 20, 10, 15, 40, 20, 20, 0, 30, 60, 20, 0}, {20, 0}, {20, 1}, {20, 2}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}, {{35, 20, 10, 15, 30, 30, 40, 0, 30, 60, 20, 0}, {20, 2}, {20, 1}, {30, 2}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0]}
    };
    /**
     * Holds the last rollDie result, so each later roll overwrites the one the decision chain in
     * runAi compares against.
     */
    private int roll;
    /**
     * Scratch sign written by setFacing: 1 when the target is to the right, otherwise -1.
     */
    byte facing;
    /**
     * Range window for the current attack type: {max y distance, min x distance, max x distance}.
     */
    short[] attackParams;

    public EnemyAi(GameCanvas game) {
        this.game = game;
    }

    /**
     * While GameCanvas.dataReady is set, each enemy is switched once into aiType 5 with state 0
     * and the AI is skipped. Otherwise the hero becomes the target on first use and the AI runs.
     */
    void updateEnemy(Character enemy) {
        if (GameCanvas.dataReady) {
            if (enemy.aiType != 5) {
                enemy.aiType = 5;
                enemy.setState(0);
            }
        } else {
            if (target == null) {
                target = game.battleScene.hero;
            }
            runAi(enemy);
        }
    }

    private int rollDie() {
        // Reduces the shared random source modulo 100 so each roll can be compared directly with
        // the percentage weights in stateTable.
        roll = Math.abs(GameConstants.random.nextInt()) % 100;
        return roll;
    }

    private void runAi(Character enemy) {
        try {
            // Rows are chosen by enemy kind (stateId minus 2) and aiType. Row 0 holds decision
            // weights, rows 1 to 3 hold {ticks, action index}, rows 5 to 7 hold a tick limit, and
            // rows 8 and 9 hold {ticks, x distance}.
            byte[] aiParams = stateTable[enemy.stateId - 2][enemy.aiType];
            // Decisions are made only in states 0 and 1. In any other state, such as state 7 set
            // by resetAttack, both aiType and the counter stay untouched.
            if (enemy.state == 0 || enemy.state == 1) {
                rollDie();
                switch (enemy.aiType) {
                    case 0:
                        if (enemy.posX >= TileMap.viewX - 60 && enemy.posX <= TileMap.viewX + TileMap.screenWidth + 60 && enemy.posY <= TileMap.viewY + TileMap.screenHeight + 60 && enemy.posY >= TileMap.viewY - 20) {
                            // Weights in aiParams[0..3] and [10] are cumulative thresholds. For
                            // kind 0 ({15, 35, 15, 15, ..., 20}), a roll of 0-14 attacks, 15-49
                            // waits, 50-64 steps away, 65-79 steps toward the target, and 80-99
                            // starts an approach.
                            if (roll < aiParams[0]) {
                                int subAction = rollDie();
                                // A second roll picks attack type 1, 2 or 3 from weights [4], [5]
                                // and [6]. If those weights sum below 100, as with kind 10 (40 +
                                // 20 + 20), a high roll leaves aiType at 0 for this tick.
                                if (subAction < aiParams[4]) {
                                    enemy.aiType = 1;
                                } else if (subAction < aiParams[5] + aiParams[4]) {
                                    enemy.aiType = 2;
                                } else if (subAction < aiParams[6] + aiParams[5] + aiParams[4]) {
                                    enemy.aiType = 3;
                                }
                            } else if (roll < aiParams[1] + aiParams[0]) {
                                enemy.aiType = 5;
                                enemy.setState(0);
                            } else if (roll < aiParams[2] + aiParams[1] + aiParams[0]) {
                                // aiParams[8] splits the step-away choice into a vertical move
                                // (type 6) or a horizontal move (type 7). The direction grows the
                                // distance to the target.
                                if (rollDie() < aiParams[8]) {
                                    enemy.aiType = 6;
                                    if (enemy.posY > target.posY) {
                                        moveVertical(enemy, (byte) 1);
                                    } else {
                                        moveVertical(enemy, (byte) -1);
                                    }
                                } else {
                                    enemy.aiType = 7;
                                    if (enemy.posX > target.posX) {
                                        moveHorizontal(enemy, (byte) 1);
                                    } else {
                                        moveHorizontal(enemy, (byte) -1);
                                    }
                                }
                            } else if (roll < aiParams[3] + aiParams[2] + aiParams[1] + aiParams[0]) {
                                // aiParams[9] splits the step-toward choice into type 8, which
                                // closes vertically first, or type 9, which closes horizontally
                                // first.
                                if (rollDie() < aiParams[9]) {
                                    enemy.aiType = 8;
                                    if (enemy.posY > target.posY) {
                                        moveVertical(enemy, (byte) -1);
                                    } else {
                                        moveVertical(enemy, (byte) 1);
                                    }
                                } else {
                                    enemy.aiType = 9;
                                    if (enemy.posX > target.posX) {
                                        moveHorizontal(enemy, (byte) -1);
                                    } else {
                                        moveHorizontal(enemy, (byte) 1);
                                    }
                                }
                            } else if (roll < aiParams[10] + aiParams[3] + aiParams[2] + aiParams[1] + aiParams[0]) {
                                startApproach(enemy);
                            }
                            // The state counter restarts so the newly chosen state gets its full
                            // tick limit.
                            enemy.knockbackVelocity = 0;
                            break;
                        }
                        // Reached only when the enemy is outside the extended view, using the
                        // first roll. About three rolls in four either approach the target, when
                        // the target sits near a screen edge, or walk back toward the view as type
                        // 10. A lower roll does nothing this tick.
                        if (roll >= 25) {
                            if (target.posX < TileMap.viewX + 50 || target.posX > TileMap.viewX + TileMap.screenWidth - 50 || target.posY > TileMap.viewY + TileMap.screenHeight - 40 || target.posY < TileMap.viewY + 40) {
                                startApproach(enemy);
                            } else {
                                enemy.aiType = 10;
                                moveHorizontal(enemy, (byte) enemy.facing);
                            }
                        }
                        enemy.knockbackVelocity = 0;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        tryAttack(enemy, aiParams);
                        break;
                    case 5:
                        // Types 5 and 6 keep whatever state and direction were set when they were
                        // chosen, until the counter reaches the tick limit in aiParams[0].
                        if (enemy.knockbackVelocity < aiParams[0]) {
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 6:
                        if (enemy.knockbackVelocity < aiParams[0]) {
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 7:
                        if (enemy.knockbackVelocity < aiParams[0]) {
                            // A sign of -1 makes the enemy face away from the target while it
                            // steps away.
                            setFacing(enemy, -1);
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 8:
                        // The vertical move started at selection continues until the enemy is
                        // within 4 pixels of the target's y. It then closes horizontally until it
                        // is within aiParams[1] pixels, and stops early once both hold.
                        if (enemy.knockbackVelocity < aiParams[0]) {
                            if (Math.abs(target.posY - enemy.posY) >= 4) {
                                setFacing(enemy, 1);
                            } else if (Math.abs(target.posX - enemy.posX) >= aiParams[1]) {
                                if (target.posX > enemy.posX) {
                                    enemy.setDirection((byte) 1, (byte) 0);
                                } else {
                                    enemy.setDirection((byte) -1, (byte) 0);
                                }
                            } else {
                                resetState(enemy);
                            }
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 9:
                        // Mirror of type 8: horizontal distance is closed first, then vertical
                        // alignment within 4 pixels.
                        if (enemy.knockbackVelocity < aiParams[0]) {
                            if (Math.abs(target.posX - enemy.posX) >= aiParams[1]) {
                                setFacing(enemy, 1);
                            } else if (Math.abs(target.posY - enemy.posY) >= 4) {
                                if (target.posY > enemy.posY) {
                                    enemy.setDirection((byte) 0, (byte) 1);
                                } else {
                                    enemy.setDirection((byte) 0, (byte) -1);
                                }
                            } else {
                                resetState(enemy);
                            }
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 10:
                        // Steers the enemy back inside the view rectangle, checking left, right,
                        // top and bottom in that order. There is no tick limit, so the state ends
                        // only once the enemy is inside.
                        if (enemy.posX < TileMap.viewX) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) 1, (byte) 0);
                        } else if (enemy.posX > TileMap.viewX + TileMap.screenWidth) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) -1, (byte) 0);
                        } else if (enemy.posY < TileMap.viewY) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) 0, (byte) 1);
                        } else if (enemy.posY > TileMap.viewY + TileMap.screenHeight) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) 0, (byte) -1);
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 11:
                        // Within 15 pixels of the target's height, the enemy moves vertically away
                        // from the target's row, toward the middle when the target is near the top
                        // or bottom limit. Otherwise it runs horizontally past the target until it
                        // is 40 pixels beyond it, on the side opposite where the approach began.
                        if (Math.abs(enemy.posY - target.posY) < 15) {
                            if (target.posY < TileMap.hudHeight + 22) {
                                enemy.setDirection((byte) 0, (byte) 1);
                            } else if (target.posY > TileMap.maxScreenHeight - 48) {
                                enemy.setDirection((byte) 0, (byte) -1);
                            } else if (enemy.posY < target.posY) {
                                enemy.setDirection((byte) 0, (byte) -1);
                            } else {
                                enemy.setDirection((byte) 0, (byte) 1);
                            }
                        } else if (enemy.posX <= target.posX + 40 && enemy.paused) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) 1, (byte) 0);
                        } else if (enemy.posX >= target.posX - 40 && !enemy.paused) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) -1, (byte) 0);
                        } else {
                            resetState(enemy);
                        }
                        // The pass is capped at 30 ticks no matter how far it has got.
                        if (enemy.knockbackVelocity < 30) {
                            enemy.knockbackVelocity++;
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 12:
                        // The post-increment compares the old count, so the reset comes once the
                        // counter has passed 10. The steering below still runs on that same tick,
                        // moving the enemy toward the horizontal middle of the view.
                        if (enemy.knockbackVelocity++ > 10) {
                            resetState(enemy);
                        }
                        if (enemy.posX < TileMap.viewX + (TileMap.screenWidth / 2)) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) 1, (byte) 0);
                        } else if (enemy.posX > TileMap.viewX + (TileMap.screenWidth / 2)) {
                            setFacing(enemy, 1);
                            enemy.setDirection((byte) -1, (byte) 0);
                        } else {
                            resetState(enemy);
                        }
                        break;
                    case 13:
                        // Same timing as type 12, but the steering here is toward the vertical
                        // middle of the view.
                        if (enemy.knockbackVelocity++ > 10) {
                            resetState(enemy);
                        }
                        if (enemy.posY < TileMap.viewY + (TileMap.screenHeight / 2)) {
                            enemy.setDirection((byte) 0, (byte) 1);
                        } else if (enemy.posY > TileMap.viewY + (TileMap.screenHeight / 2)) {
                            enemy.setDirection((byte) 0, (byte) -1);
                        } else {
                            resetState(enemy);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception in a tick is logged with the enemy's aiType and stateId, and the enemy
            // is sent back to idle instead of the error being passed up.
            System.out.println(new StringBuffer().append("enemy aiType = ").append(
                    enemy.aiType).append(" enemy.spriteindex = ").append(
                            enemy.stateId).toString());
            e.printStackTrace();
            resetState(enemy);
        }
    }

    /**
     * Back to idle type 0 with the tick counter cleared. The current state and direction are left
     * as they are.
     */
    void resetState(Character enemy) {
        enemy.aiType = 0;
        enemy.knockbackVelocity = 0;
    }

    /**
     * paused records the starting side for type 11: false when the enemy begins to the right of
     * the target, true otherwise.
     */
    void startApproach(Character enemy) {
        if (enemy.posX > target.posX) {
            enemy.paused = false;
        } else {
            enemy.paused = true;
        }
        enemy.knockbackVelocity = 0;
        enemy.setState(1);
        enemy.aiType = ACTION_11;
    }

    private void moveVertical(Character enemy, byte dir) {
        enemy.setDirection((byte) 0, dir);
        enemy.setState(1);
    }

    private void moveHorizontal(Character enemy, byte dir) {
        enemy.setDirection(dir, (byte) 0);
        enemy.setState(1);
    }

    /**
     * When the enemy is not yet moving, it first starts moving left. It then heads toward the
     * target on x, and equal x keeps the current direction.
     */
    void faceAndMoveX(Character enemy) {
        if (enemy.state != 1) {
            enemy.setDirection((byte) -1, (byte) 0);
            enemy.setState(1);
        }
        if (target.posX < enemy.posX) {
            enemy.setDirection((byte) -1, (byte) 0);
        } else if (target.posX > enemy.posX) {
            enemy.setDirection((byte) 1, (byte) 0);
        }
    }

    /**
     * Same setup as faceAndMoveX but heading away from the target on x.
     */
    void retreatX(Character enemy) {
        if (enemy.state != 1) {
            enemy.setDirection((byte) -1, (byte) 0);
            enemy.setState(1);
        }
        if (target.posX < enemy.posX) {
            enemy.setDirection((byte) 1, (byte) 0);
        } else if (target.posX > enemy.posX) {
            enemy.setDirection((byte) -1, (byte) 0);
        }
    }

    /**
     * Moves away horizontally while still facing the target.
     */
    void attackX(Character enemy) {
        retreatX(enemy);
        setFacing(enemy, 1);
    }

    /**
     * Faces the target on x, then moves vertically toward it. The direction is cleared before
     * state 1 is entered.
     */
    void moveY(Character enemy) {
        if (target.posX < enemy.posX) {
            enemy.facing = -1;
        } else if (target.posX > enemy.posX) {
            enemy.facing = 1;
        }
        if (enemy.state != 1) {
            enemy.setDirection((byte) 0, (byte) 0);
            enemy.setState(1);
        }
        if (target.posY < enemy.posY) {
            enemy.setDirection((byte) 0, (byte) -1);
        } else if (target.posY > enemy.posY) {
            enemy.setDirection((byte) 0, (byte) 1);
        }
    }

    private void setFacing(Character enemy, int sign) {
        // Equal x counts as the target being on the left. The enemy's facing becomes this sign
        // times the given sign.
        facing = (byte) ((target.posX - enemy.posX > 0) ? 1 : -1);
        enemy.facing = sign * facing;
    }

    private void tryAttack(Character enemy, byte[] aiParams) {
        // Attack types 1 to 3 map to columns 0 to 2 of the kind's attackTable row.
        attackParams = attackTable[enemy.stateId - 2][enemy.aiType - 1];
        if (enemy.knockbackVelocity < aiParams[0]) {
            // Once vertically aligned, the enemy backs off when closer than the max x distance and
            // closes in otherwise. When not aligned but far enough on x, it aligns vertically only
            // while inside the max, where a negative max means no upper limit.
            if (Math.abs(target.posY - enemy.posY) < attackParams[0]) {
                if (Math.abs(target.posX - enemy.posX) < attackParams[2]) {
                    attackX(enemy);
                } else {
                    faceAndMoveX(enemy);
                }
            } else if (Math.abs(target.posX - enemy.posX) > attackParams[1]) {
                if (attackParams[2] < 0 || Math.abs(target.posX - enemy.posX) < attackParams[2]) {
                    moveY(enemy);
                }
            } else if (rollDie() < 50) {
                faceAndMoveX(enemy);
            } else {
                moveY(enemy);
            }
            // With kind 0's window {8, 0, 53}, the attack fires when the y gap is under 8 and the
            // x gap is between 1 and 52. The action index comes from aiParams[1], and the AI
            // returns to idle.
            if (Math.abs(target.posY - enemy.posY) < attackParams[0] && Math.abs(target.posX - enemy.posX) > attackParams[1] && (attackParams[2] < 0 || Math.abs(target.posX - enemy.posX) < attackParams[2])) {
                setFacing(enemy, 1);
                resetAttack(enemy, aiParams[1]);
                resetState(enemy);
            }
            enemy.knockbackVelocity++;
        } else {
            resetState(enemy);
        }
    }

    /**
     * Stops movement, resets the hit timer and animation, and starts the chosen action. It then
     * sets state 7, so runAi makes no decisions until the state returns to 0 or 1.
     */
    private void resetAttack(Character enemy, byte weaponIdx) {
        enemy.setDirection((byte) 0, (byte) 0);
        enemy.hitTimer = 0;
        enemy.startAction(weaponIdx, enemy.animStep);
        enemy.state = 7;
        enemy.frameIndex = 0;
        enemy.frameTimer = 0;
        enemy.finished = false;
    }
}
