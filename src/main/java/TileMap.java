/*
 * Loads and draws one stage level's tile map and keeps the scrolling view over it. loadMap reads
 * the tile layers and fills mapInfo, loadTileImages crops tiles from the stage's sheets, and
 * loadObjects expands this level's spawnData entries through the battle scene. paintMap then draws
 * every layer but the last, plus the object markers. The last layer is never drawn and serves as
 * the collision grid read by getTileValue, getTileRaw and isAreaFree. The view position lives in
 * static fields clamped against mapInfo, so loadMap has to run before any scrolling, lookup or
 * painting.
 */
import app.config.GameConstants;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap implements GameConstants {

    /**
     * Top-left corner of the view in map pixels; it is static, so every instance shares it, and
     * scrolling keeps it between 0 and the map size minus the screen size.
     */
    static int viewX;
    static int viewY;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int maxScreenHeight = 320;
    static int hudHeight = 60;
    /**
     * Indexed by stage, then level, then object; loadObjects and paintMap read column 1 as tile
     * row, column 2 as tile column and column 3 as object kind, and the whole row goes to
     * addLevelObject. Its seven stages match the seven entries of backgrounds in loadTileImages.
     */
    private byte[][][][] spawnData = {
            {
                    {
                            {2, 12, 18, 1, 1, 16, 1, 0}
                    },
                    {
                            {2, 12, 0, 0, 0, 16, 16, 0},
                            {2, 2, 25, 2, 2, 18, 5, 0},
                    },
                    {
                            {2, 18, 4, 3, 1, 3, 26, 0},
                            {2, 2, 25, 2, 3, 18, 3, 0},
                    },
                    {
                            {2, 19, 1, 3, 2, 3, 27, 0},
                    }
            },
            {
                    {
                            {2, 9, 18, 1, 1, 12, 0, 0}
                    },
                    {
                            {2, 8, 0, 0, 0, 9, 16, 0},
                            {2, 2, 26, 2, 2, 17, 5, 0},
                            {2, 19, 26, 3, 4, 2, 13, 0},
                    },
                    {
                            {2, 19, 2, 3, 1, 3, 28, 0},
                            {2, 19, 18, 3, 3, 3, 15, 0},
                    },
                    {
                            {2, 2, 13, 2, 2, 18, 20, 0},
                            {2, 19, 4, 3, 4, 3, 22, 0},
                            {2, 19, 23, 3, 5, 3, 11, 0},
                    },
                    {
                            {2, 1, 12, 2, 1, 18, 28, 0},
                            {2, 1, 21, 2, 3, 18, 6, 0},
                    },
                    {
                            {2, 2, 10, 2, 3, 18, 25, 0},
                    }
            },
            {
                    {
                            {2, 1, 5, 2, 1, 18, 7, 0},
                    },
                    {
                            {2, 19, 6, 3, 0, 6, 7, 0},
                            {2, 5, 29, 1, 2, 12, 1, 0},
                    },
                    {
                            {2, 7, 0, 0, 1, 12, 28, 0},
                            {2, 1, 21, 2, 3, 17, 24, 0},
                    },
                    {
                            {2, 19, 22, 3, 2, 3, 25, 0},
                    }
            },
            {
                    {
                            {2, 19, 1, 3, 1, 9, 20, 0},
                            {2, 2, 0, 0, 4, 14, 28, 0},
                    },
                    {
                            {2, 1, 18, 2, 0, 18, 3, 0},
                            {2, 7, 0, 0, 2, 12, 28, 0},
                    },
                    {
                            {2, 7, 29, 1, 1, 13, 1, 0},
                            {2, 7, 0, 0, 3, 13, 23, 0},
                    },
                    {
                            {2, 7, 24, 1, 2, 14, 0, 0},
                            {2, 1, 5, 2, 6, 18, 24, 0},
                    },
                    {
                            {2, 8, 29, 1, 0, 4, 1, 0},
                            {2, 7, 0, 0, 5, 14, 28, 0},
                    },
                    {
                            {2, 8, 29, 1, 4, 13, 2, 0},
                            {2, 7, 0, 0, 6, 5, 27, 0},
                    },
                    {
                            {2, 5, 29, 1, 5, 13, 2, 0},
                            {2, 19, 21, 3, 3, 19, 21, 0},
                    }
            },
            {
                    {
                            {2, 9, 0, 0, 1, 13, 28, 0}
                    },
                    {
                            {2, 9, 29, 1, 0, 14, 1, 0},
                            {2, 8, 0, 0, 2, 18, 19, 0},
                    },
                    {
                            {2, 19, 18, 3, 1, 14, 1, 0},
                            {2, 1, 13, 2, 3, 18, 18, 0},
                    },
                    {
                            {2, 19, 16, 3, 2, 2, 17, 0},
                            {2, 4, 0, 0, 4, 18, 18, 0},
                    },
                    {
                            {2, 17, 22, 1, 3, 7, 1, 0},
                    }
            },
            {
                    {
                            {2, 1, 0, 2, 1, 28, 18, 0},
                            {2, 1, 23, 2, 3, 27, 1, 0},
                    },
                    {
                            {2, 25, 19, 1, 0, 3, 1, 0},
                            {2, 2, 19, 1, 2, 27, 1, 0},
                    },
                    {
                            {2, 24, 0, 0, 1, 5, 18, 0},
                            {2, 1, 3, 2, 5, 27, 1, 0},
                    },
                    {
                            {2, 24, 0, 0, 0, 5, 18, 0},
                            {2, 1, 3, 2, 4, 28, 6, 0},
                    },
                    {
                            {2, 29, 4, 3, 3, 2, 5, 0},
                            {2, 3, 0, 0, 5, 26, 16, 0},
                    },
                    {
                            {2, 28, 0, 3, 2, 2, 5, 0},
                            {2, 24, 19, 1, 4, 6, 1, 0},
                    }
            },
            {
                    {
                            {2, 7, 29, 1, 1, 13, 1, 0},
                    },
                    {
                            {2, 8, 0, 0, 0, 13, 28, 0},
                            {2, 3, 15, 2, 2, 28, 9, 0},
                    },
                    {
                            {2, 29, 7, 3, 1, 4, 17, 0},
                            {2, 1, 7, 2, 3, 18, 20, 0},
                    },
                    {
                            {2, 19, 18, 3, 2, 2, 9, 0},
                            {2, 8, 0, 0, 4, 12, 28, 0},
                    },
                    {
                            {2, 8, 29, 1, 3, 13, 1, 0},
                            {2, 19, 4, 3, 5, 2, 13, 0},
                    },
                    {
                            {2, 1, 11, 2, 4, 18, 6, 0},
                    }
            },

    };
    /**
     * Indexed [layer][row][column]; a value is an index into tileImages, and -1 leaves the cell
     * empty.
     */
    byte[][][] tileData;
    byte[][] levelObjects;
    int tileWidth = 16;
    int tileHeight = 16;
    /**
     * Copied from layer 0 by loadMap; loadObjects skips entries whose tile lies beyond them.
     */
    int mapRows;
    int mapCols;
    /**
     * {map width in pixels, map height in pixels, tile width, tile height}, rebuilt by each
     * loadMap.
     */
    static int[] mapInfo;
    private int[] colorPalette = {0x000000, 0xF0F0F0};

    Image[] tileImages;
    /**
     * {rows, columns} that paintMap draws at most per layer.
     */
    private int[] visibleCount = new int[2];
    GameCanvas gameCanvas;
    /**
     * Tile box last tested by isAreaFree.
     */
    int minRow;
    int maxRow;
    int minCol;
    int maxCol;
    int firstRow;
    int firstCol;
    private int currentRow;
    private int currentCol;

    public TileMap(GameCanvas gc) {
        gameCanvas = gc;
    }

    // scrolls the view to follow the sprite
    private void followSprite(Character li) {
        if (li.facing == -1) {
            if (li.posX < viewX + (screenWidth / 2) + 12) {
                viewX -= li.moveDistanceX;
                viewX = viewX < 0 ? 0 : viewX;
            }
        }
        else if (li.facing == 1) {
            if (li.posX > viewX + (screenWidth / 2) - 12) {
                viewX += li.moveDistanceX;
                viewX = viewX > mapInfo[0] - screenWidth ? mapInfo[0] - screenWidth : viewX;
            }
        }
        // Vertically, the view stays still while the sprite is within 4 px of the centre.
        if (li.posY > viewY + (screenHeight / 2) + 4) {
            viewY += li.moveDistanceY;
            viewY = viewY > mapInfo[1] - screenHeight ? mapInfo[1] - screenHeight : viewY;
        }
        else if (li.posY < viewY + (screenHeight / 2) - 4) {
            viewY -= li.moveDistanceY;
            viewY = viewY < 0 ? 0 : viewY;
        }
        // If stepping has left the sprite outside the view, the view jumps to centre it: posY 500
        // gives viewY 340, before clamping to the map height.
        if (li.posY < viewY || li.posY > viewY + screenHeight) {
            int newY = li.posY - screenHeight / 2;
            newY = newY < 0 ? 0 : newY;
            viewY = newY > mapInfo[1] - screenHeight ? mapInfo[1] - screenHeight : newY;
        }
    }

    /**
     * Sets the view at once instead of stepping it: with posX 300 and facing 1, viewX becomes 300
     * - 120 - 12 = 168, then is clamped to 0 and mapInfo[0] - 240. The upper clamp comes last, so
     * it wins when the map is narrower than the screen.
     */
    void centerOnSprite(Character sprite) {
        viewStartX = sprite.posX - (screenWidth / 2) - (sprite.facing * 12);
        viewStartX = viewStartX < 0 ? 0 : viewStartX;
        viewStartX = viewStartX > mapInfo[0] - screenWidth ? mapInfo[0] - screenWidth : viewStartX;
        viewX = viewStartX;

        viewStartY = sprite.posY - (screenHeight / 2);
        viewStartY = viewStartY < 0 ? 0 : viewStartY;
        viewStartY = viewStartY > mapInfo[1] - screenHeight ? mapInfo[1] - screenHeight : viewStartY;
        viewY = viewStartY;
    }

    // Build tileImages[] from the tiles used by the current map
    void loadTileImages() {
        // tileLists[sheet][tile] holds the {row, column} of a tile in that sheet's 16 px grid.
        // Tiles get consecutive indexes across the sheets in order, and these are the values
        // tileData stores.
        byte[][][] tileLists = RoleData.loadMapSprite(BattleScene.stageIndex, BattleScene.levelIndex);
        System.out.println(" tileLists[][][] = " + tileLists.length);
        String[][] backgrounds = {
                {"0.png", "3.png"},
                {"0.png", "4.png"},
                {"0.png", "5.png"},
                {"1.png"},
                {"0.png", "2.png"},
                {"0.png", "6.png"},
                {"0.png", "7.png"},
        };
        // Stage 4, level 0 loads its two sheets in this order instead of the order in
        // backgrounds[4].
        String[] stage4StartSheets = {"2.png", "0.png"};
        int totalTiles = 0;
        for (int i = 0; i < tileLists.length; i++) {
            totalTiles += tileLists[i].length;
        }
        tileImages = new Image[totalTiles];
        Image backgroundImg = null;
        int tileIn = 0;
        // This section crops each tile slot into the array
        for (int i = 0; i < tileLists.length && i < backgrounds[BattleScene.stageIndex].length; i++) {
            if (BattleScene.stageIndex == 4 && BattleScene.levelIndex == 0) {
                backgroundImg = gameCanvas.loadImage("/map/" + stage4StartSheets[i]);
            }
            else if (BattleScene.stageIndex == 6 && BattleScene.levelIndex > 1) {
                // levels after 1 of stage 6 always use the stage's second image
                backgroundImg = gameCanvas.loadImage("/map/" + backgrounds[BattleScene.stageIndex][1]);
            }
            else {
                backgroundImg = gameCanvas.loadImage("/map/" + backgrounds[BattleScene.stageIndex][i]);
            }
            for (int j = 0; j < tileLists[i].length; j++) {
                // The crop rectangle is {0, x, y, width, height}, with x from the column and y
                // from the row: row 2, column 5 crops {0, 80, 32, 16, 16}.
                tileImages[tileIn++] = gameCanvas.cropImage(backgroundImg, new short[]{0, (short) (tileLists[i][j][1] * tileWidth), (short) (tileLists[i][j][0] * tileHeight), (short) tileWidth, (short) tileHeight});
            }
        }
    }

    private int viewStartX;
    private int viewStartY;


    void loadMap() {
        tileData = RoleData.loadMapMeta(BattleScene.stageIndex, BattleScene.levelIndex);
        mapRows = tileData[0].length;
        mapCols = tileData[0][0].length;
        // For example, a layer of 20 rows by 30 columns gives a 480 by 320 pixel map.
        mapInfo = new int[]{tileData[0][0].length * tileWidth, tileData[0].length * tileHeight, tileWidth, tileHeight};

        System.out.println("initAreaMapData mapinfo[0]=" + mapInfo[0] + " mapinfo[1]=" + mapInfo[1] + " mapR = " + this.mapRows + " mapC=" + this.mapCols);
        // Compute the number of rows and columns visible on screen at once
        computeVisibleCounts();

        // Compute the first visible row and column from the view position
        computeFirstTile();
    }

    void computeVisibleCounts() {
        // With 16 px tiles on a 240 by 320 screen this gives 22 rows and 17 columns. The two extra
        // cover the tile stepped back by computeFirstTile and a partly shown tile at the far edge,
        // and a remainder adds one more.
        visibleCount[0] = screenHeight / mapInfo[3] + 2;
        visibleCount[0] = screenHeight % mapInfo[3] > 0 ? visibleCount[0] + 1 : visibleCount[0];
        visibleCount[1] = screenWidth / mapInfo[2] + 2;
        visibleCount[1] = screenWidth % mapInfo[2] > 0 ? visibleCount[1] + 1 : visibleCount[1];
    }

    /**
     * Each spawn entry becomes five level objects: kinds 0 and 1 run down the column from the
     * entry's tile, and kinds 2 and 3 run across the row. So row 3, column 7, kind 2 adds tiles
     * (3, 7) to (3, 11); other kinds add nothing.
     */
    void loadObjects() {
        levelObjects = spawnData[BattleScene.stageIndex][BattleScene.levelIndex];
        for (int i = 0; i < levelObjects.length; i++) {
            byte row = levelObjects[i][1];
            byte col = levelObjects[i][2];
            // Only the entry's first tile is checked against the map size; the later tiles of its
            // run are not.
            if (row >= mapRows || col >= mapCols) {continue;}
            switch (levelObjects[i][3]) {
                case 0:
                case 1:
                    for (int j = 0; j < 5; j++) {
                        gameCanvas.battleScene.addLevelObject(row + j, col, levelObjects[i], null);
                    }
                    break;
                case 2:
                case 3:
                    for (int j = 0; j < 5; j++) {
                        gameCanvas.battleScene.addLevelObject(row, col + j, levelObjects[i], null);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    boolean isAreaFree(Character li) {
        // The box spans the sprite's current position and otherX, otherY, so the area is blocked
        // if any collision tile lies between them: posY 40 and otherY 70 test rows 2 to 4. Cells
        // outside the map read -1 and count as free.
        int top = (li.posY > li.otherY ? li.otherY : li.posY);
        int bottom = (li.posY > li.otherY ? li.posY : li.otherY);
        int left = (li.posX > li.otherX ? li.otherX : li.posX);
        int right = (li.posX > li.otherX ? li.posX : li.otherX);
        minRow = pixelToRow(top);
        maxRow = pixelToRow(bottom);
        minCol = pixelToCol(left);
        maxCol = pixelToCol(right);
        for (int i = minRow; i < maxRow + 1; i++) {
            for (int j = minCol; j < maxCol + 1; j++) {
                if (getTileRaw(i, j) > -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Also leaves the cell in currentRow and currentCol. Bounds come from layer 0 but the value
     * comes from the last layer, so all layers must share layer 0's size.
     */
    byte getTileValue(int locX, int locY) {
        currentRow = pixelToRow(locY);
        if (currentRow >= 0 && currentRow <= tileData[0].length - 1)
        {
            currentCol = pixelToCol(locX);
            if (currentCol >= 0 && currentCol <= tileData[0][currentRow].length - 1)
            {
                return tileData[tileData.length - 1][currentRow][currentCol];
            }
            return -1;
        }
        return -1;
    }

    byte getTileRaw(int row, int col) {
        if (row >= 0 && row <= tileData[0].length - 1)
        {
            if (col >= 0 && col <= tileData[0][row].length - 1)
            {
                return tileData[tileData.length - 1][row][col];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Division truncates toward zero, so -1 to -15 all map to row 0 rather than -1.
     */
    int pixelToRow(int y) {
        return y / mapInfo[3];
    }

    int pixelToCol(int x) {
        return x / mapInfo[2];
    }

    /**
     * Uses tileWidth while pixelToCol uses mapInfo[2]; loadMap makes the two equal.
     */
    int colToPixel(int x) {
        return x * tileWidth;
    }

    int rowToPixel(int y) {
        return y * tileHeight;
    }

    /**
     * Starts one tile before the view when it can: viewX 100 gives column 6, so drawing starts at
     * column 5.
     */
    private void computeFirstTile() {
        firstRow = pixelToRow(viewY);
        firstRow = firstRow - 1 > -1 ? firstRow - 1 : firstRow;
        firstCol = pixelToCol(viewX);
        firstCol = firstCol - 1 > -1 ? firstCol - 1 : firstCol;
    }

    void onSpriteMoved(Character li) {
        // Update view position
        followSprite(li);
    }

    /**
     * Tiles are drawn at map pixel positions; BattleScene.draw translates the view offset.
     */
    void paintMap() {
        // Compute the first tile to draw based on the current view position
        computeFirstTile();

        // Draw each layer of the tile map except the last one
        for (int k = 0; k < tileData.length - 1; k++) {
            // Draw tiles for the visible portion of the map
            for (int i = firstRow, p = 0;
                 i < tileData[k].length && p < visibleCount[0]; i++, p++) {
                for (int j = firstCol, q = 0;
                     j < tileData[k][i].length && q < visibleCount[1]; j++, q++) {

                    if (tileData[k][i][j] > -1) {
                        gameCanvas.drawImage(
                                tileImages[tileData[k][i][j]],
                                (j * mapInfo[2]), (i * mapInfo[3]),
                                Graphics.TOP | Graphics.LEFT,
                                0);
                    }
                }
            }
        }
        // Markers appear only once the battle scene sets spawnReady, and levelObjects must already
        // be loaded by then, since its length is read. GameCanvas.frame % 2 shifts each marker by
        // one pixel on alternate frames: left for kind 0, right for kind 1, and up for kinds 2 and
        // 3.
        for (int i = 0; gameCanvas.battleScene.spawnReady && i < levelObjects.length; i++)
        {
            switch (levelObjects[i][3]) {
                case 0:
                    gameCanvas.drawImage(gameCanvas.effectImages[1], ((levelObjects[i][2] + 1) * tileWidth) - GameCanvas.frame % 2, ((levelObjects[i][1] + 2) * tileHeight), Graphics.TOP | Graphics.LEFT, 6);
                    break;
                case 1:
                    gameCanvas.drawImage(gameCanvas.effectImages[1], (levelObjects[i][2] * tileWidth) + GameCanvas.frame % 2, ((levelObjects[i][1] + 2) * tileHeight), Graphics.TOP | Graphics.LEFT, 5);
                    break;
                case 2:
                    gameCanvas.drawImage(gameCanvas.effectImages[1], (levelObjects[i][2] + 2) * tileWidth, ((levelObjects[i][1] + 2) * tileHeight) - GameCanvas.frame % 2, Graphics.TOP | Graphics.LEFT, 0);
                    break;
                case 3:
                    gameCanvas.drawImage(gameCanvas.effectImages[1], (levelObjects[i][2] + 2) * tileWidth, (levelObjects[i][1] * tileHeight) - GameCanvas.frame % 2, Graphics.TOP | Graphics.LEFT, 3);
                    break;
                default:
                    break;
            }
        }

    }
}
