/*
 * Runs a short-lived animated sprite that moves each tick using motion values read from its
 * current frame row, and frees itself when it is done. initSprite and setPosition prepare the
 * sprite, and loadFrameData copies speeds and accelerations out of hitData. updateBehavior calls
 * advancePosition and then, depending on renderMode, clears the sprite with clearTarget. Mode 3
 * clears when the battle scene answers 1 or the sprite leaves the view, and mode 4 clears when the
 * animation has finished with flag at 0.
 */
import javax.microedition.lcdui.Image;
import app.config.GameConstants;

public class ActionSprite extends AnimatedSprite implements GameConstants {

    Character owner;
    int timer;
    byte flag;
    byte outOfBounds;
    int accelX;

    public ActionSprite(GameCanvas canvas) {
        super(canvas);
    }

    public ActionSprite(GameCanvas canvas, Image[] images, short[][] data0, short[][][] data1, byte[][][] data2, byte[][][] data3, byte[][][] data4) {
        super(canvas, images, data0, data1, data2, data3, data4);
    }

    /**
     * Copies the owner reference as well as everything the superclass copy takes over.
     */
    public ActionSprite(ActionSprite other) {
        super(other);
        owner = other.owner;
    }

    /**
     * A targetState of -1 marks the sprite as inactive, the same value clearTarget sets.
     */
    void resetFlags() {
        targetState = -1;
        flag = 0;
        animIndex = 0;
        frameIndex = 0;
        renderMode = 0;
    }

    void initSprite(Image[] images, short[][] data0, short[][][] data1, byte[][][] data2, byte[][][] data3, byte[][][] data4) {
        // Logs how many actions the data2 table holds before the frames are installed.
        System.out.println(new StringBuffer().append(" actions = ").append(data2.length).toString());
        setFrames(images, data0, data1, data2, data3, data4);
        finished = false;
        frameTimer = 0;
        frameIndex = 0;
        // prevState is set to 100, a value distinct from the usual small state numbers.
        prevState = 100;
    }

    /**
     * The height argument goes into offsetY, and the fourth argument is ignored. A targetState of
     * 0 marks the sprite active again.
     */
    void setPosition(int x, int height, int y, int reserved) {
        posX = (short) x;
        offsetY = (short) height;
        posY = (short) y;
        targetState = 0;
    }

    void loadFrameData() {
        if (hitData != null) {
            // Per-step motion values come from columns 7-12 of the current frame row, so every row
            // must have at least 13 entries. The sign of the vertical speed sets directionY, and
            // zero keeps the old direction.
            lastX = hitData[frameSet][animStep][7];
            directionX = facing;
            lastY = hitData[frameSet][animStep][8];
            limitX = hitData[frameSet][animStep][9];
            if (limitX < 0) {
                directionY = -1;
            } else if (limitX > 0) {
                directionY = 1;
            }
            accelX = hitData[frameSet][animStep][10];
            elapsed = hitData[frameSet][animStep][11];
            counter = hitData[frameSet][animStep][12];
        }
    }

    void updateBehavior() {
        advancePosition();
        // Any renderMode other than 3 or 4 only moves the sprite and never clears it here.
        switch (renderMode) {
            case 3:
                if (notifyGame() == 1) {
                    clearTarget();
                } else if (outOfBounds == 1) {
                    clearTarget();
                }
                break;
            case 4:
                if (finished && flag == 0) {
                    clearTarget();
                }
                break;
        }
    }

    // Moves the sprite one step and returns 1 when it has left the visible area
    private int advancePosition() {
        // Working copies are used during the step and written back at the end. offsetY is restored
        // from otherOffsetY, so the height change made below does not last past this call.
        outOfBounds = 0;
        otherX = posX;
        otherOffsetY = offsetY;
        otherY = posY;
        if (directionX != 0) {
            // lastX is the horizontal speed and changes by accelX each step. A negative accelX is
            // clamped at 0 so the sprite slows but never reverses: lastX 3 with accelX -2 gives 1,
            // then -1 clamped to 0.
            lastX += accelX;
            if (accelX < 0) {
                lastX = lastX < 0 ? 0 : lastX;
            }
            otherX += directionX * lastX;
            // Leaving the view by more than 10 pixels on either side sets the out-of-bounds
            // result.
            if (otherX < TileMap.viewX - 10 || otherX > TileMap.viewX + TileMap.screenWidth + 10) {
                outOfBounds = 1;
            }
        }
        if (directionY != 0) {
            limitX += counter;
            otherY += directionY * limitX;
            // The top bound is fixed at -10, while the bottom bound follows viewY plus the screen
            // height.
            if (otherY < -10 || otherY > TileMap.viewY + TileMap.screenHeight + 10) {
                outOfBounds = 1;
            }
        }
        // lastY acts as a vertical speed on the height, and elapsed changes it every step.
        // Dropping below height 0 pins it at 0 and stops both values.
        offsetY += lastY;
        lastY += elapsed;
        if (offsetY < 0) {
            offsetY = 0;
            lastY = 0;
            elapsed = 0;
        }
        posX = otherX;
        offsetY = otherOffsetY;
        posY = otherY;
        return outOfBounds;
    }

    /**
     * Dropping the owner and image tables and setting targetState to -1 makes the sprite reusable
     * through initSprite and setPosition.
     */
    void clearTarget() {
        owner = null;
        frameImages = null;
        partTable = null;
        animTable = null;
        targetState = -1;
        finished = false;
        frameTimer = 0;
        frameIndex = 0;
    }

    int notifyGame() {
        return gameCanvas.battleScene.onSpriteEvent(this, getSpriteIndex());
    }
    /**
     * The index passed to the battle scene is the sprite's pivotY value.
     */
    private int getSpriteIndex() {
        return pivotY;
    }
}
