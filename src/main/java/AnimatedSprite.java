/*
 * Holds one animated character's or effect's tables, position and facing, and draws it through
 * GameCanvas as a set of image parts. paint reads the current animation frame and draws a shadow.
 * For each part it composes the part's own transform with a facing transform through
 * lookupDirection, places the part from the frame offset and the sprite position, draws it, and
 * finally calls nextFrame to advance the frame timer. getPartBounds and paintShadow use
 * spriteTransform as the last paint left it. The copy constructor shares the image, part,
 * animation, hit and action arrays by reference.
 */
import javax.microedition.lcdui.Image;

public class AnimatedSprite implements app.config.GameConstants {
    // character states
    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_JUMP = 2;
    static final byte STATE_SKILL = 3;
    static final byte STATE_HURT = 4;
    static final byte STATE_DEFAULT = 0; // Initial state
    static final byte STATE_NONE = -1;

    /**
     * Each frameRects row is passed whole to drawFrame; index 0 picks the image in frameImages,
     * and indexes 3 and 4 give the width and height passed to rotateRect.
     */
    Image[] frameImages;
    short[][] frameRects;

    /**
     * partTable[animId] rows from index 2 are {frameRects index, transform (negative means 0), x,
     * y}; rows 0 and 1 hold bounds as left, top, right, bottom for getPartBounds, and row 1 sizes
     * the shadow.
     */
    short[][][] partTable;
    /**
     * animTable[animIndex][frameIndex] is {partTable index, x offset mirrored by facing, y offset,
     * duration in nextFrame calls}.
     */
    byte[][][] animTable, hitData, actionTable;
    byte[][] extraTable;
    /**
     * Parts are drawn at posY - offsetY, so offsetY raises the sprite while the round shadow stays
     * near posY.
     */
    int posX, offsetY, posY, palette, attX, attY;
    byte currentAction = -1;
    int otherX, otherOffsetY, otherY;
    /**
     * -1 or 1; it multiplies the frame's x offset and selects the facing code 0 or 2 that paint
     * feeds to lookupDirection.
     */
    int facing;
    int defX, defY, hitADD, attADD;
    byte moveFrame, frameCounter;
    int directionX, directionY;
    int startX, startY, orgHitX, orgHitY, ctrHitX, limitY, hitX, hitY, orgAttX, ctrAttX, limitX, ctrAttY;
    byte currentState, stateId, actionId, prevState, targetState;
    int health, maxHealth;
    byte frameSet;
    int invulnerabilityTimer = 0;
    int knockbackVelocity;
    boolean paused;
    int animId, animIndex, frameIndex, frameTimer;
    /**
     * Set by nextFrame once the last frame has played; no method of this class clears it.
     */
    boolean finished;
    private int partIndex;
    private int partTransform;
    GameCanvas gameCanvas;
    private int baseX;
    private int baseY;
    private int adjustedX;
    private int adjustedY;
    private int[] clipRegion;
    private int[] partRect;
    /**
     * Reused two-byte buffer for lookupDirection calls in paint, so no array is allocated per part
     * per frame.
     */
    private byte[] transformPair = new byte[2];
    private int spriteTransform;
    boolean hidden;
    // step within the current attack set, and the per-step motion: speed, height speed, gravity
    byte animStep;
    int lastX, lastY, elapsed, counter;
    int pivotY;
    // 0 the player, 1 the other characters; effects use 3 (projectile) and 4 (one-shot)
    int renderMode;

    public AnimatedSprite() {
        reset();
    }

    public AnimatedSprite(GameCanvas gc) {
        this.gameCanvas = gc;
        reset();
    }

    public AnimatedSprite(GameCanvas gc, Image[] someImages,
                          short[][] rects, short[][][] ptable, byte[][][] anims, byte[][][] hitData, byte[][][] actionData) {
        setFrames(someImages, rects, ptable, anims, hitData, actionData);
        gameCanvas = gc;
        System.out.println("new sprite canvas =" + gameCanvas);
        reset();
    }

    void setFrames(Image[] img, short[][] frect, short[][][] fp, byte[][][] anis, byte[][][] fh, byte[][][] aa) {
        frameImages = img;
        frameRects = frect;
        partTable = fp;
        animTable = anis;
        this.hitData = fh;
        actionTable = aa;
        reset();
    }

    /**
     * reset runs first so it cannot overwrite the copied facing and palette; setRange gets the
     * source's orgHitX and limitY, which setRange set equal to its start and end, so the copy gets
     * the same range.
     */
    public AnimatedSprite(AnimatedSprite sprite) {
        reset();
        frameImages = sprite.frameImages;
        partTable = sprite.partTable;
        animTable = sprite.animTable;
        hitData = sprite.hitData;
        actionTable = sprite.actionTable;
        facing = sprite.facing;


        setRange(sprite.orgHitX, sprite.limitY);

        setPalette(sprite.palette);
        gameCanvas = sprite.gameCanvas;
    }

    /**
     * Rewinds the animation cursor, position, direction, palette and timers, and sets facing to
     * -1; tables, health, ranges, currentState and finished keep their values.
     */
    private void reset() {
        animId = 0;
        animIndex = 0;
        frameIndex = 0;
        partIndex = 0;
        posX = 0;
        offsetY = 0;
        posY = 0;
        prevState = 0;
        frameSet = 0;
        facing = -1;
        directionX = 0;
        directionY = 0;
        frameTimer = 0;
        palette = 0;
        targetState = -1;
        invulnerabilityTimer = 0;
        knockbackVelocity = 0;
        hidden = false;
        paused = false;
    }

    // position setter
    void setPosition(int x, int y, int z) {
        posX = x;
        offsetY = y;
        posY = z;
    }

    void setPalette(int max) {
        palette = max;
    }

    /**
     * Worked example: setRange(20, 40) leaves orgHitX and hitX at 20, limitY and limitX at 40, and
     * the other origins and counters at 0.
     */
    void setRange(int start, int end) {
        startX = start;
        startY = end;

        orgHitX = startX;
        orgHitY = 0;
        ctrHitX = 0;
        limitY = startY;
        hitX = orgHitX;
        hitY = 0;
        orgAttX = orgHitY;
        ctrAttX = 0;
        limitX = limitY;
        ctrAttY = 0;
    }

    // stat setters
    void setMaxHealthFull(int max) {
        maxHealth = max;
        health = max;
    }

    void setHealthClamped(int hp) {
        // With maxHealth 100, hp 150 stores 100; there is no lower bound, so a negative hp is
        // stored as given.
        health = hp > maxHealth ? maxHealth : hp; // clamp health to max
    }

    void setMaxHealth(int mp) {
        maxHealth = mp;
    }

    void paint() {
        // Read before the shadow so getPartBounds uses the current frame's part list.
        animId = animTable[animIndex][frameIndex][0];

        paintShadow();

        if (!hidden) {
            // entries before index 2 of a part table row are not drawn
            for (int partIdx = 2; partIdx < partTable[animId].length; partIdx++) {

                partIndex = partTable[animId][partIdx][0];

                partTransform = (partTable[animId][partIdx][1] < 0) ? 0 : partTable[animId][partIdx][1];

                baseX = posX;
                baseY = posY - offsetY;

                clipRegion = gameCanvas.rotateRect(partTransform,
                        partTable[animId][partIdx][2], partTable[animId][partIdx][3],
                        frameRects[partIndex][3], frameRects[partIndex][4]);

                // The first lookup combines the palette with the facing code into spriteTransform,
                // which goes with the part's rectangle to rotateCoords.
                transformPair[0] = (byte) palette;
                if (facing == 1) {
                    transformPair[1] = 2;
                } else if (facing == -1) {
                    transformPair[1] = 0;
                }
                spriteTransform = gameCanvas.lookupDirection(transformPair);
                partRect = gameCanvas.rotateCoords(spriteTransform, clipRegion[0], clipRegion[1], clipRegion[2], clipRegion[3]);

                // The second lookupDirection reuses the buffer, so its inputs must be written only after
                // the first result has been read.
                transformPair[0] = (byte) partTransform;
                transformPair[1] = (byte) spriteTransform;
                partTransform = gameCanvas.lookupDirection(transformPair);

                // The frame's x offset flips with facing: an offset of 5 lands 5 px right of posX
                // when facing is 1 and 5 px left when it is -1, before partRect[0] is added.
                adjustedX = baseX + (animTable[animIndex][frameIndex][1] * facing) +
                        partRect[0];
                adjustedY = baseY + animTable[animIndex][frameIndex][2] +
                        partRect[1];


                gameCanvas.drawFrame(frameImages[frameRects[partIndex][0]], frameRects[partIndex], partTransform,
                        adjustedX, adjustedY);

            }
        }

        nextFrame();


        gameCanvas.graphics.setColor(0xFF0000);

        gameCanvas.graphics.setColor(0xF0F0F0);
    }

    // Advance animation frame
    void nextFrame() {
        // A frame with duration 3 shows for three calls: frameTimer goes to 1, then 2, then 3,
        // which exceeds 2, so the timer resets and the index moves on; durations 0 and 1 both
        // advance on every call.
        if (++frameTimer > animTable[animIndex][frameIndex][3] - 1) {
            frameTimer = 0;
            frameIndex += 1;

            // Past the end, the index stays on the last frame, so the animation holds its final
            // pose.
            if (frameIndex > animTable[animIndex].length - 1) {
                frameIndex = (byte) (animTable[animIndex].length - 1);
                finished = true;
            }
        }
        animId = animTable[animIndex][frameIndex][0];
    }


    void paintShadow() {
        // Outside the skill state the shadow is an ellipse as wide as bounds row 1, spanning posY
        // - 5 to posY + 4; in the skill state it is a 28 by 2 bar that starts 9 px left of posX.
        if (currentState != STATE_SKILL) {
            arcRect = getPartBounds(1);
            gameCanvas.graphics.setColor(0);
            gameCanvas.graphics.fillArc(arcRect[0], posY - 5, arcRect[2], 9, 0, 360);
        }
        else {
            gameCanvas.graphics.setColor(0);
            gameCanvas.graphics.fillRect(posX - 9, posY, 28, 2);
        }
    }
    private int[] arcRect = new int[4];

    /**
     * Uses spriteTransform from the previous paint, so the first call reads whatever value that
     * field holds.
     */
    int[] getPartBounds(int partIdx) {
        // The bounds row's corners become x, y, width and height (width = right - left); the
        // position comes from rotateCoords and the size from rotateRect.
        partRect = gameCanvas.rotateCoords(spriteTransform, partTable[animId][partIdx][0],
                partTable[animId][partIdx][1], partTable[animId][partIdx][2] - partTable[animId][partIdx][0], partTable[animId][partIdx][3] - partTable[animId][partIdx][1]);
        clipRegion = gameCanvas.rotateRect(spriteTransform,
                partTable[animId][partIdx][0], partTable[animId][partIdx][1],
                partTable[animId][partIdx][2] - partTable[animId][partIdx][0],
                partTable[animId][partIdx][3] - partTable[animId][partIdx][1]);
        rectResult[0] = posX + partRect[0] + (animTable[animIndex][frameIndex][1] * facing);
        rectResult[1] = posY - offsetY + partRect[1] + animTable[animIndex][frameIndex][2];
        rectResult[2] = clipRegion[2];
        rectResult[3] = clipRegion[3];
        return rectResult;
    }
    /**
     * Shared result buffer: each getPartBounds call overwrites the previous result, so a caller
     * that keeps it must copy it.
     */
    private int[] rectResult = new int[4];

    /**
     * Returns a new eight-byte array on each call; bytes 6 and 7 come from columns 13 and 4 of
     * hitData[frameSet][frameCounter], so those rows need at least 14 entries, and byte 3 is
     * always 1.
     */
    byte[] saveState() {
        byte[] states = new byte[8];
        states[0] = actionId;
        states[1] = moveFrame;
        states[2] = frameCounter;
        states[3] = 1;
        states[4] = stateId;
        states[5] = GameCanvas.spareByte;
        states[6] = hitData[frameSet][frameCounter][13];
        states[7] = hitData[frameSet][frameCounter][4];

        return states;
    }

}
