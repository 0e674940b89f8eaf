import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.config.GameConstants;
import app.config.Flags;
import app.config.FlagState;

/**
 * The MainMenuScreen class manages the flow and UI of the main menu and its sub-screens.
 */
public class MainMenuScreen implements GameConstants, Flags {

    /**
     * The GameCanvas instance.
     */
    private GameCanvas canvas;

    /**
     * The states of the menu screen.
     */
    final static int MAIN_MENU = 0;
    final static int NEW_GAME = 1;
    final static int CONTINUE_GAME = 2;
    final static int SOUND_SETTINGS = 3;
    final static int HELP = 4;
    final static int ABOUT = 5;
    final static int LEADERBOARD = 6;
    final static int EXIT_APP = 7;
    final static int HERO_SELECT = 8;
    final static int IDLE = 9;
    final static int ENDLESS_MODE = 10;
    final static int GAME_VILLAGE = 11;

    /**
     * The current state of the menu.
     */
    int stateIndex;

    /**
     * The target state to transition to.
     */
    int nextState;

    /**
     * Strings for the main menu items.
     */
    private String[] menuItems = {"新游戏", "继续战役", "勇闯敌营", "游戏村专区", "帮  助", "关  于", "排  行", "退  出"};

    /**
     * IDs for the main menu items.
     */
    private int[] menuIds = {NEW_GAME, CONTINUE_GAME, ENDLESS_MODE, GAME_VILLAGE, HELP, ABOUT, LEADERBOARD, EXIT_APP};

    /**
     * The currently selected menu index.
     */
    private int menuIndex;

    private int[] offsets = {280, -100};

    /**
     * UI image resources.
     */
    private Image menuBackground;
    private Image menuWindow;

    /**
     * Main menu input is handled only while this is 1.
     */
    private byte inputMode = 1;

    /**
     * Set to 1 once the prompt about overwriting the saved game has been shown.
     */
    byte subState;

    /**
     * Icons for the sound settings screen.
     */
    Image[] soundIcons;
    Image headerImage;

    /**
     * Sub-states for the help screen.
     */
    final static int HELP_SUBMENU = 0;
    final static int HELP_CONTENT = 1;

    /**
     * Current help content page and max lines.
     */
    int pageIndex;
    int linesPerPage = 10;
    int pageCount;

    /**
     * Whether the help screen shows the section list or the text of a section.
     */
    int subMode;

    /**
     * The currently selected help section.
     */
    private int selectedIndex;

    /**
     * Number of help sub-menu items.
     */
    private int itemCount;

    /**
     * Titles of the help sections.
     */
    private String[] helpTitles;
    String[] creditLines;
    Image overlayImage;

    /**
     * Tab index for the leaderboard & Player high scores.
     */
    private int selectedTab;
    private int[] tabScores;

    /**
     * Stage reached for each leaderboard entry.
     */
    private int[] tabStages;

    /**
     * Hero selection UI.
     */
    private Image[] portraitImages;
    private Image nameTagImage;
    private int selectedStage;

    /**
     * Names of the campaign stages.
     */
    String[] stageNames = {"博望初捷", "孤身救主", "怒取贵阳", "助攻雒城", "勇闯汉水", "斜谷追击", "洛阳烽烟"};

    /**
     * Names of weapons for each hero.
     * The First is Zhao Yun, and the Second is Sun Shangxiang.
     */
    private String[][] weaponNames = {
            {"红樱枪", "直钢枪", "涯角枪", "赤豪枪", "龙胆枪"},
            {"桃木剑", "精铁剑", "碎玉剑", "越女剑", "倚天剑"}
    };

    /**
     * Names of the two main characters.
     */
    private String[] characterNames = {"赵  云", "孙尚香"};
    int unusedIndex;

    Image[] auxImages;
    private int tempValue;
    String[] unusedLabels;

    int topMargin = 45;

    /**
     * Constructor for MainMenuScreen. Initializes the screen with the given GameCanvas instance.
     *
     * @param canvas The GameCanvas instance to associate with this screen.
     */
    public MainMenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.nextState = -1;
    }

    /**
     * Enters the current state, performing actions specific to the state.
     */
    void enterState() {
        switch (stateIndex) {
            case MAIN_MENU:
                loadMenuAssets();
                break;
            case NEW_GAME:
                // NEW_GAME is never shown itself: entering it jumps straight to HERO_SELECT, so
                // its exit and paint cases are not needed.
                changeState(HERO_SELECT);
                break;
            case CONTINUE_GAME:
                // Set first so the hero screen hides the hero-switch arrows and ignores left/right
                // hero changes for a continued game.
                canvas.needsReload = true;
                // Loads slot 1 into the static battle state; cases with no break fall through into
                // HERO_SELECT, so the hero screen is loaded from the save values just set. Indices
                // 0, 6-9 and 11-13 of the save array are read here; the array must hold at least
                // 14 entries.
                int[] saveData = canvas.loadInts(1);
                BattleScene.heroId = (byte) saveData[0];
                BattleScene.savedProgress = (short) saveData[6];
                BattleScene.weaponLevel = (byte) saveData[7];
                BattleScene.maxWeaponLevel = (byte) saveData[8];
                BattleScene.stageState = (byte) saveData[9];
                BattleScene.savedKills = (byte) saveData[11];
                BattleScene.savedCombo = (byte) saveData[12];
                BattleScene.savedTime = (byte) saveData[13];
                BattleScene.itemFlags = canvas.loadCellData();
            case HERO_SELECT:
            case ENDLESS_MODE:
                loadHeroSelect();
                break;
            case SOUND_SETTINGS:
                loadSoundAssets();
                break;
            case HELP:
                loadHelpScreen();
                break;
            case ABOUT:
                loadCreditsScreen();
                break;
            case LEADERBOARD:
                loadRankingScreen();
                break;
            case IDLE:
                idleMode();
                break;
        }
    }

    /**
     * Paints the current state's UI.
     */
    void paint() {
        switch (stateIndex) {
            case MAIN_MENU:
                paintMainMenu();
                break;
            case HERO_SELECT:
            case CONTINUE_GAME:
            case ENDLESS_MODE:
                paintHeroSelect();
                break;
            case ABOUT:
                paintCredits();
                break;
            case LEADERBOARD:
                paintRanking();
                break;
            case HELP:
                paintHelp();
                break;
            case SOUND_SETTINGS:
                paintSound();
                break;
            case IDLE:
                paintIdle();
                break;
            case GAME_VILLAGE:
                drawFrame();
                canvas.drawText("免费下载更多精品游", 15, 140, 0, 0x993300);
                canvas.drawText("戏请访问游戏村专区。", 15, 160, 0, 0x993300);
                canvas.drawText("访问（免费）", 15, 290, 0, 0x993300);
                canvas.drawText("退出", 200, 290, 0, 0x993300);
                break;
        }
    }

    /**
     * Updates the current state, handling input and logic.
     */
    void updateState() {
        switch (stateIndex) {
            case MAIN_MENU:
                handleMainMenuInput();
                break;
            case HERO_SELECT:
            case CONTINUE_GAME:
            case ENDLESS_MODE:
                handleHeroInput();
                break;
            case ABOUT:
                handleCreditsInput();
                break;
            case HELP:
                handleHelpInput();
                break;
            case LEADERBOARD:
                handleRankingInput();
                break;
            case IDLE:
                idleInput();
                break;
            case SOUND_SETTINGS:
                handleSoundInput();
                break;
            case EXIT_APP:
                canvas.exitGame();
                break;
            case GAME_VILLAGE:
                if (canvas.rightPressed) {
                    resolvePending();
                }
                if (canvas.leftPressed) {
                    try {
                        if (canvas.midlet.platformRequest("http://village.example")) {
                            canvas.midlet.notifyDestroyed();
                        }
                    } catch (Exception e) {
                    }
                    resolvePending();
                }

                break;
        }
    }

    /**
     * Performs periodic updates based on the state.
     */
    void tickState() {
        switch (stateIndex) {
            case MAIN_MENU:
                idleState();
                break;
        }
    }

    /**
     * Exits the current state, performing cleanup and release of resources.
     *
     * @param state The state being exited.
     */
    void exitState(int state) {
        switch (state) {
            case MAIN_MENU:
                releaseMenuAssets();
                break;
            case CONTINUE_GAME:
            case HERO_SELECT:
            case ENDLESS_MODE:
                releaseHeroAssets();
                break;
            case SOUND_SETTINGS:
                releaseSoundAssets();
                break;
            case HELP:
                releaseHelpAssets();
                break;
            case ABOUT:
                releaseCreditsAssets();
                break;
            case LEADERBOARD:
                releaseRankingAssets();
                break;
            case IDLE:
                releaseIdleAssets();
                break;
        }
        System.gc();
    }

    /**
     * Transitions to a new state, cleaning up the old state and initializing the new one.
     *
     * @param newState The state to transition to.
     */
    void changeState(int newState) {
        try {
            // Order matters: the old state's assets are released before stateIndex changes,
            // because exitState switches on the state being left, and enterState reads stateIndex.
            exitState(stateIndex);
            stateIndex = newState;
            enterState();
            // Cleared after entering so a key press that caused the change is not handled again by
            // the new state on the next update.
            canvas.leftPressed = canvas.rightPressed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the background frame of the canvas.
     */
    private void drawFrame() {
        canvas.drawBackground();
    }

    /**
     * Updates the soft key labels.
     *
     * @param key  The key to update.
     * @param label The label to assign.
     */
    private void setSoftKeys(int key, int label) {
        canvas.drawSoftKey(key, label);
    }

    /**
     * Sets the target state to transition to after the current state.
     *
     * @param state The next state.
     */
    void setNextState(int state) {
        nextState = state;
    }

    /**
     * Resolves the pending state transition.
     */
    void resolvePending() {
        // A pending LEADERBOARD target hands control back to the in-battle menu instead of the
        // main menu; in every other case the menu is re-entered. nextState is reset to -1 either
        // way, so a pending target is used only once.
        if (nextState == LEADERBOARD) {
            canvas.scene = canvas.SCENE_BATTLE_MENU;
        } else {
            changeState(MAIN_MENU);
        }
        nextState = -1;
    }

    /**
     * Loads assets for the main menu.
     */
    private void loadMenuAssets() {
        menuIndex = 0;

        // The cursor starts on "continue" only when slot 1 reports more than one entry, the same
        // test used below to decide whether a save exists.
        if (canvas.recordSize(1) > 1) {
            menuIndex = 1;
        }
        menuBackground = canvas.loadImage("/ui/mb");
        menuWindow = canvas.loadImage("/ui/mw");
        subState = 0;
    }

    /**
     * Handles input for the main menu.
     */
    private void handleMainMenuInput() {

        if (inputMode == 1) {

            if (FlagState.isSnapshotSet(MASK_LEFT)) {
                // Pre-decrement then wrap: from index 0 the cursor moves to the last of the 8
                // items, and from 7 the increment below wraps to 0.
                menuIndex = --menuIndex < 0 ? menuIds.length - 1 : menuIndex;
            } else if (FlagState.isSnapshotSet(MASK_RIGHT)) {
                menuIndex = ++menuIndex > menuIds.length - 1 ? 0 : menuIndex;
            } else if (FlagState.isSnapshotSet(MASK_FIRE) || canvas.leftPressed) {

                // Endless mode is refused until item count 2 reaches its limit; the message is
                // shown and the key is left unconsumed.
                if (menuIds[menuIndex] == ENDLESS_MODE && GameCanvas.itemCounts[2] < canvas.itemLimits[2]) {

                    canvas.openItem(2);

                    return;

                }

                BattleScene.gameMode = 0;

                canvas.leftPressed = false;

                if (menuIds[menuIndex] == NEW_GAME) {

                    // First confirm on "new game" with an existing save only shows the overwrite
                    // warning and sets subState to 1; the next confirm falls to the else branch,
                    // which wipes the save and starts over.
                    if (subState != 1 && canvas.recordSize(1) >= 2) {

                        // The confirm key passes through the warning, so the next confirm
                        // reaches the else branch below.
                        canvas.setKeyMask(MASK_FIRE);

                        canvas.showWrappedText(
                                null,
                                new String[]{"开始新游戏将清空以前游戏记录.|        |是否开启新游戏？"},
                                200, 0, 100, 0);

                        subState = 1;

                        return;
                    } else {
                        canvas.resetSave();
                        canvas.initNewGame();
                    }

                } else {

                    // Continue with fewer than 2 entries in slot 1 stays on the menu with a "no
                    // record" dialog.
                    if (menuIds[menuIndex] == CONTINUE_GAME && canvas.recordSize(1) < 2) {
                        canvas.showWrappedText(null, new String[]{"没有游戏记录!|      |请选择\"新游戏\""}, 200, 0, 130, 0);
                        return;
                    } else if (menuIds[menuIndex] == ENDLESS_MODE) {
                        // gameMode is reset to 0 above on every confirm, so only the endless entry
                        // leaves it at 1.
                        BattleScene.gameMode = 1;
                    }

                }

                changeState(menuIds[menuIndex]);

            } else if (canvas.rightPressed) {

                canvas.exitGame();

                canvas.rightPressed = false;

            }

        }

    }

    /**
     * Paints the main menu UI.
     */
    private void paintMainMenu() {

        canvas.drawText("2008.Sample Soft Co.,Ltd.", 7, 0, Graphics.TOP|Graphics.LEFT, 0xffffff);

        canvas.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
        canvas.drawCounter(59, 240 - 6, 0);
        canvas.drawImage(canvas.arrowImages[0], 26 - GameCanvas.frame % 2, 245, Graphics.TOP|Graphics.LEFT, 0); //箭头
        canvas.drawImage(canvas.arrowImages[0], 191 + GameCanvas.frame % 2, 245, Graphics.TOP|Graphics.LEFT, 2);
        // The source rectangle moves down 20 pixels per item, so the menu window image holds one
        // 20-pixel-high label strip per menu entry, in menuIds order.
        canvas.drawFrame(menuWindow, new short[]{0, 0, (short) (20 * menuIndex), 100, 20}, 0, 73, 241);
    }

    /**
     * Idles the main menu state.
     */
    private void idleState() {
    }

    /**
     * Releases assets for the main menu.
     */
    private void releaseMenuAssets() {
        menuBackground = null;
        menuWindow = null;
    }

    /**
     * Loads assets for the sound settings screen.
     */
    private void loadSoundAssets() {
        // Both icon loads sit in one try; if either fails the array keeps null entries and
        // paintSound will draw a null image.
        if (soundIcons == null) {
            try {
                soundIcons = new Image[2];
                for (int i = 0; i < soundIcons.length; i++) {
                    soundIcons[i] = Image.createImage("/s" + i);
                }
            } catch (Exception e) {
            }
        }
        if (headerImage == null) {
            headerImage = canvas.loadImage("/ui/ha");
        }
    }

    /**
     * Handles input for the sound settings screen (volume up and down).
     */
    private void handleSoundInput() {

        if (!FlagState.isSnapshotSet(MASK_FIRE) && !canvas.rightPressed) {

            if (FlagState.isSnapshotSet(MASK_LEFT)) {

                // volumeLevel is clamped to 0..4; each change is applied and the music restarted so
                // the new level is heard at once.
                canvas.player.volumeLevel = --canvas.player.volumeLevel < 0 ? 0 : canvas.player.volumeLevel;
                canvas.player.refreshVolume();
                canvas.playMusic(canvas.musicId);

            } else if (FlagState.isSnapshotSet(MASK_RIGHT)) {

                canvas.player.volumeLevel = ++canvas.player.volumeLevel > 4 ? 4 : canvas.player.volumeLevel;
                canvas.player.refreshVolume();
                canvas.playMusic(canvas.musicId);

            }

        } else if (canvas.scene == SOUND_SETTINGS) {

            changeState(HERO_SELECT);

        } else if (canvas.scene == HELP) {

            resolvePending();

        }

    }

    /**
     * Paints the sound settings screen UI (volume bars).
     */
    private void paintSound() {
        drawFrame();

        drawClippedPanel(headerImage, new short[]{0, 0, 0, 79, 20});

        if (canvas.player != null && canvas.player.volumeLevel != 0) {
            canvas.drawImage(soundIcons[1], 82, 184, Graphics.TOP|Graphics.LEFT, 0);
        } else {
            canvas.drawImage(soundIcons[0], 82, 184, Graphics.TOP|Graphics.LEFT, 0);
        }

        // Four bars, each 13 pixels right of and 4 pixels taller than the last; for i = 3 the bar
        // is 35 high, with its top at 114 - 12 = 102. Bars below volumeLevel are filled, so a level
        // of 4 fills all of them.
        for (int i = 0; i < 4; i++) {
            canvas.graphics.setColor(0xf4e85e);
            if (i < canvas.player.volumeLevel) {
                canvas.graphics.fillRect(101 + i * 13, 126 - i * 4 + 60 - 12, 5, 23 + i * 4);
            }
            canvas.graphics.setColor(0xf0f0f0);
            canvas.graphics.drawRect(100 + i * 13, 126 - i * 4 + 60 - 12, 6, 23 + i * 4);
        }
        setSoftKeys(1, 0);
        setSoftKeys(-1, 1);

    }

    /**
     * Releases assets for the sound settings screen.
     */
    private void releaseSoundAssets() {
        soundIcons = null;
        headerImage = null;
    }

    /**
     * Loads assets for the help screen.
     */
    private void loadHelpScreen() {
        subMode = 0;
        helpTitles = new String[]{"操作说明", "道具说明", "模式说明"};
        itemCount = helpTitles.length;
        if (headerImage == null) {
            headerImage = canvas.loadImage("/ui/ha");
        }
    }

    /**
     * Handles input for the help screen.
     */
    private void handleHelpInput() {

        if (canvas.rightPressed) {

            canvas.rightPressed = false;

            if (subMode == HELP_SUBMENU) {
                if (canvas.scene == SOUND_SETTINGS) {
                    changeState(HERO_SELECT);
                } else if (canvas.scene == HELP) {
                    resolvePending();
                }
            } else {
                subMode = HELP_SUBMENU;
            }

        } else if (FlagState.isSnapshotSet(MASK_RIGHT)) {

            if (subMode == HELP_CONTENT) {
                // Steps one page forward and undoes it when the new first line would lie past the
                // text; with 23 lines and 10 per page, page 3 starts at line 30 > 22, so the index
                // stays 2.
                pageIndex = ++pageIndex * linesPerPage > wrappedLines.length - 1 ? pageIndex - 1 : pageIndex;
            }

        } else if (FlagState.isSnapshotSet(MASK_LEFT)) {

            if (subMode == HELP_CONTENT) {
                pageIndex = --pageIndex < 0 ? 0 : pageIndex;
            }

        } else if (FlagState.isSnapshotSet(MASK_FIRE)) {
            if (subMode == HELP_SUBMENU) {
                // selectedIndex is kept across visits; loadHelpText indexes its three texts with
                // it, so it must stay in 0..2.
                System.out.println("jjdkasdi    =" + selectedIndex);
                loadHelpText(selectedIndex);
            }
        } else if (FlagState.isSnapshotSet(MASK_DOWN)) {

            if (subMode == HELP_SUBMENU) {
                selectedIndex = ++selectedIndex > itemCount - 1 ? 0 : selectedIndex;
            }

        } else if (FlagState.isSnapshotSet(MASK_UP)) {

            if (subMode == HELP_SUBMENU) {
                selectedIndex = --selectedIndex < 0 ? itemCount - 1 : selectedIndex;
            }

        }
    }

    /**
     * Loads the help text for the selected section.
     *
     * @param section The index of the help section.
     */
    private void loadHelpText(int section) {
        selectedIndex = section;
        String[] helpText = {
                "导航键:上下左右|确定键：普通攻击，可按住|3键：特殊技，配合5使用|无双键：必杀技，需要满怒气|",
                "包子：补充20%生命|鸡腿：补充50%生命|猪：补充75%生命|酒杯：提升精力，怒气满|攻击之书：增加攻击力|暴击之书：增加暴击值|生命之书：增加生命值|山海经：集满20册即可获得顶级武器|",
                "独闯敌营：|" + "     源源不断的敌兵，挑战你的极限，让你感受一夫当关，斩杀千人的快感。" + "挑战模式将不断出现敌人，直到玩家战死沙场！" + "根据最后分数给予评级，并能增加主角的附加属性！"
        };

        wrappedLines = canvas.splitText(helpText[selectedIndex], 220);
        // Rounds up: 23 lines give 2 full pages plus 1, so pageCount is 3. Empty text gives 0, and
        // no page number is drawn.
        pageCount = wrappedLines.length / linesPerPage;
        pageCount = wrappedLines.length % linesPerPage > 0 ? pageCount + 1 : pageCount;
        pageIndex = 0;
        subMode = 1;
    }

    private String[] wrappedLines;

    /**
     * Paints the help screen UI.
     */
    private void paintHelp() {

        drawFrame();

        drawClippedPanel(headerImage, new short[]{0, 0, 20, 79, 20});

        switch (subMode) {

            case HELP_SUBMENU:
                for (int i = 0; i < itemCount; i++) {
                    //绘制选项
                    canvas.drawCounter(58, 110 + i * 50, 0);
                    // Centres by assuming 14 pixels per character on a 240-pixel-wide screen, then
                    // shifts 10 left.
                    canvas.drawText(helpTitles[i], (240 - helpTitles[i].length() * 14) / 2 - 10, 117 + i * 50, Graphics.TOP|Graphics.LEFT, 0xde5a00);
                }

                canvas.drawImage(canvas.arrowImages[0], 18 + GameCanvas.frame % 2, 110 + selectedIndex * 50 + 13, Graphics.TOP|Graphics.LEFT, 3); //箭头

                setSoftKeys(1, 1);
                break;
            case HELP_CONTENT:

                int line = pageIndex * linesPerPage;
                int row = 0;

                while (row < linesPerPage && line < wrappedLines.length) {
                    canvas.drawText(wrappedLines[line], 30, 20 + row * 20 + 10 + 60, Graphics.TOP|Graphics.LEFT, 0x993300);
                    ++line;
                    ++row;
                }

                if (pageCount > 1) {//总页数
                    canvas.drawText(pageIndex + 1 + "", (240 - 14) / 2, 270, Graphics.TOP|Graphics.LEFT, 0xff0000);
                }

                if (pageIndex > 0) {
                    canvas.drawImage(canvas.arrowImages[1], (240 - 14) / 2 - 20 - canvas.arrowImages[1].getWidth() - GameCanvas.frame % 2, 270, Graphics.TOP|Graphics.LEFT, 6); //箭头
                }

                // The right arrow appears only while lines remain past the current page, matching
                // the bound used when paging forward.
                if ((pageIndex + 1) * linesPerPage < wrappedLines.length) {
                    canvas.drawImage(canvas.arrowImages[1], (240 - 14) / 2 + 20 + 14 + GameCanvas.frame % 2, 270, Graphics.TOP|Graphics.LEFT, 5); //箭头
                }

                break;
        }

        setSoftKeys(-1, 1);
    }

    /**
     * Releases assets for the help screen.
     */
    private void releaseHelpAssets() {
        wrappedLines = null;
        headerImage = null;
        helpTitles = null;
        System.gc();
    }

    /**
     * Loads assets for the credits screen.
     */
    private void loadCreditsScreen() {
        creditLines = canvas.splitText("开发商: 示例软件|版本号：V1.0|网址：www.village.example", 200);
        if (headerImage == null) {
            headerImage = canvas.loadImage("/ui/ha");
        }
    }

    /**
     * Handles input for the credits screen.
     */
    private void handleCreditsInput() {

        if (FlagState.isSnapshotSet(MASK_FIRE) || canvas.rightPressed || canvas.leftPressed) {

            canvas.leftPressed = canvas.rightPressed = false;

            resolvePending();

        }
    }

    /**
     * Paints the credits screen UI.
     */
    private void paintCredits() {

        drawFrame();

        drawClippedPanel(headerImage, new short[]{0, 0, 40, 79, 20});

        for (int i = 0; i < creditLines.length; i++) {
            canvas.drawText(creditLines[i], 50, 24 + i * 20 + 60, Graphics.TOP|Graphics.LEFT, 0x993300);
        }

        setSoftKeys(-1, 1);
    }

    /**
     * Releases assets for the credits screen.
     */
    private void releaseCreditsAssets() {
        creditLines = null;
        headerImage = null;
        System.gc();
    }

    /**
     * Loads assets for the leaderboard (ranking) screen.
     */
    private void loadRankingScreen() {

        selectedTab = BattleScene.gameMode == 1 ? 1 : 0;
        selectTab(selectedTab);

        if (overlayImage == null) {
            overlayImage = canvas.loadImage("/ui/mo");
        }
    }

    /**
     * Handles input for the leaderboard (ranking) screen.
     */
    private void handleRankingInput() {

        if (FlagState.isSnapshotSet(MASK_FIRE) || canvas.rightPressed || canvas.leftPressed) {

            resolvePending();

            canvas.leftPressed = false;
            canvas.rightPressed = false;

        } else {

            if (FlagState.isSnapshotSet(MASK_RIGHT)) {
                // With two tabs both branches simply toggle: the ternary picks the other tab
                // whatever the incremented value is.
                selectTab(++selectedTab > 1 ? 0 : 1);
            } else if (FlagState.isSnapshotSet(MASK_LEFT)) {
                selectTab(--selectedTab < 0 ? 1 : 0);
            }

        }

    }

    /**
     * Paints the leaderboard (ranking) screen UI.
     */
    private void paintRanking() {

        drawFrame();

        // The panel source strip is chosen by the tab: tab 0 shows the strip at 20, tab 1 the
        // strip at 0.
        drawClippedPanel(overlayImage, new short[]{0, 0, (short) ((1 - selectedTab) * 20), 81, 20});

        if (selectedTab > 0) {
            canvas.drawImage(canvas.arrowImages[1], 34 - GameCanvas.frame % 2, 41, Graphics.TOP|Graphics.LEFT, 6);
        }

        if (selectedTab < 1) {
            canvas.drawImage(canvas.arrowImages[1], 192 + GameCanvas.frame % 2, 41, Graphics.TOP|Graphics.LEFT, 5);
        }

        int i = 0;

        while (i < tabStages.length) {

            // The highlighted row blinks
            if (i != canvas.rankSlots[selectedTab] || GameCanvas.frame % 2 != 1) {

                // An entry below 0 marks an empty slot, drawn as a placeholder with score 0000;
                // otherwise the value must be a valid index into the 7 stage names.
                if (tabStages[i] > -1) {
                    canvas.drawText((i + 1) + ". " + stageNames[tabStages[i]], 44, 89 + i * 20, Graphics.TOP|Graphics.LEFT, 0x993300);
                    canvas.drawText(tabScores[i] + "", 164, 89 + i * 20, Graphics.TOP|Graphics.LEFT, 0x993300);
                } else {
                    canvas.drawText((i + 1) + ". ____", 44, 89 + i * 20, Graphics.TOP|Graphics.LEFT, 0x993300);
                    canvas.drawText("0000", 164, 89 + i * 20, Graphics.TOP|Graphics.LEFT, 0x993300);
                }

            }

            ++i;

        }

        setSoftKeys(-1, 1);

    }

    /**
     * Selects a leaderboard tab and loads the corresponding data.
     *
     * @param tabIndex The index of the tab to select.
     */
    private void selectTab(int tabIndex) {
        selectedTab = tabIndex;

        canvas.openRecords(GameCanvas.SAVE_NAME, canvas.recordCount);
        tabScores = canvas.loadRankScores(selectedTab);
        tabStages = canvas.loadRankTimes(selectedTab);
        canvas.closeRecord();
    }

    /**
     * Releases assets for the leaderboard (ranking) screen.
     */
    private void releaseRankingAssets() {
        tabScores = null;
        tabStages = null;
        overlayImage = null;
        System.gc();
    }

    /**
     * Paints the sound prompt screen UI.
     */
    void paintSoundPrompt() {

        drawFrame();

        canvas.drawText("是否开启声音？", (240 - 7 * 14) / 2 - 6, (320 - 20) / 2, Graphics.TOP|Graphics.LEFT, 0x993300);
        setSoftKeys(1, 3);
        setSoftKeys(-1, 4);
    }

    /**
     * Loads assets for the hero selection screen.
     */
    private void loadHeroSelect() {
        portraitImages = new Image[2];
        for (int i = 0; i < portraitImages.length; i++) {
            portraitImages[i] = canvas.loadImage("/ui/ph" + i);
        }
        nameTagImage = canvas.loadImage("/ui/bam");
        selectedStage = 0;
        // The stage cursor starts on the furthest stage reached; the 0 before it is overwritten at
        // once.
        selectedStage = BattleScene.stageState;
        canvas.openRecords(GameCanvas.SAVE_NAME, canvas.recordCount);
        BattleScene.heroRanks = canvas.loadPackInfo();
        canvas.closeRecord();
        // Pads missing rank data to one entry per hero so paintHeroSelect can index it with heroId
        // 0 or 1.
        if (BattleScene.heroRanks.length < 2) {
            BattleScene.heroRanks = new byte[2];
        }

        if (BattleScene.gameMode == 1) {
            canvas.showWrappedText(null, new String[]{"挑战模式中将不断的出现敌人，直到玩家战死沙场！根据最后得分将给予评级." + "在战役模式中,级别称号将会给予主角附加属性!"}, 200, 0, 180, 0);
        }

        if (overlayImage == null) {
            overlayImage = canvas.loadImage("/ui/mo");
        }

    }

    /**
     * Releases assets for the hero selection screen.
     */
    private void releaseHeroAssets() {
        portraitImages = null;
        nameTagImage = null;
        overlayImage = null;
        System.gc();
    }

    /**
     * Paints the hero selection screen UI.
     */
    private void paintHeroSelect() {
        try {
            drawFrame();

            drawClippedPanel(overlayImage, new short[]{0, 0, (short) ((1 - BattleScene.gameMode) * 20), 81, 20});

            canvas.drawBox(23, 81, 0x0a0a0a, 0);
            // heroId % 2 keeps the portrait index inside the two loaded images.
            canvas.drawImage(portraitImages[BattleScene.heroId % 2], 26, 140, Graphics.LEFT|Graphics.BOTTOM, 0);

            for (int i = 0; i < 7; i++) {
                if (i <= BattleScene.stageState) {
                    canvas.graphics.setColor(0x993300);
                } else {
                    canvas.graphics.setColor(0x626262);
                }

                // Seven stage tags sit side by side; the selected one is drawn 10 pixels higher
                // and its name is written vertically, one character per 20 pixels.
                int xPos = 32 + i * nameTagImage.getWidth();

                if (selectedStage == i) {//标签
                    canvas.drawImage(nameTagImage, xPos, 167, Graphics.TOP|Graphics.LEFT, 0);
                    for (int j = 0; j < stageNames[i].length(); j++) {
                        canvas.graphics.drawString(String.valueOf(stageNames[i].charAt(j)), xPos + 4, 174 + j * 20 + 6, Graphics.TOP|Graphics.LEFT);
                    }
                } else {
                    canvas.drawImage(nameTagImage, xPos, 177, Graphics.TOP|Graphics.LEFT, 0);
                    for (int j = 0; j < stageNames[i].length(); j++) {
                        canvas.graphics.drawString(String.valueOf(stageNames[i].charAt(j)), xPos + 4, 184 + j * 20 + 6, Graphics.TOP|Graphics.LEFT);
                    }
                }
            }
            if (!canvas.needsReload) {

                canvas.drawImage(canvas.arrowImages[1], 41, 63 - GameCanvas.frame % 2, Graphics.TOP|Graphics.LEFT, 0); //箭头

                canvas.drawImage(canvas.arrowImages[1], 41, 146 + GameCanvas.frame % 2, Graphics.TOP|Graphics.LEFT, 3); //箭头
            }

            canvas.drawImage(canvas.arrowImages[1], 9 - GameCanvas.frame % 2, 213, Graphics.TOP|Graphics.LEFT, 6); //箭头

            canvas.drawImage(canvas.arrowImages[1], 215 + GameCanvas.frame % 2, 213, Graphics.TOP|Graphics.LEFT, 5); //箭头

            canvas.graphics.setColor(0x993300);
            canvas.graphics.drawString("人物： " + characterNames[BattleScene.heroId], 93, 81, Graphics.TOP|Graphics.LEFT);
            canvas.graphics.drawString("称谓： " + BattleScene.rankTitles[BattleScene.heroRanks[BattleScene.heroId]], 93, 107, Graphics.TOP|Graphics.LEFT);
            canvas.graphics.drawString("武器： " + weaponNames[BattleScene.heroId][BattleScene.weaponLevel], 93, 133, Graphics.TOP|Graphics.LEFT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        setSoftKeys(1, 0);
        setSoftKeys(-1, 1);

    }

    /**
     * Handles input for the hero selection screen.
     */
    private void handleHeroInput() {

        if (FlagState.isSnapshotSet(MASK_RIGHT)) {
            // The stage cursor wraps over all 7 stages, locked ones included; confirm refuses a
            // stage past unlockedStage with message 8.
            selectedStage = ++selectedStage > 6 ? 0 : selectedStage;
        } else if (FlagState.isSnapshotSet(MASK_LEFT)) {
            selectedStage = --selectedStage < 0 ? 6 : selectedStage;
        } else if (FlagState.isSnapshotSet(MASK_UP)) {
            if (!canvas.needsReload) {
                BattleScene.heroId = ++BattleScene.heroId > 1 ? (byte) 0 : BattleScene.heroId;
            }
        } else if (FlagState.isSnapshotSet(MASK_DOWN)) {
            if (!canvas.needsReload) {
                BattleScene.heroId = --BattleScene.heroId < 0 ? (byte) 1 : BattleScene.heroId;
            }
        } else {

            if (FlagState.isSnapshotSet(MASK_FIRE) || canvas.leftPressed) {

                // The second hero is refused until item count 1 reaches its limit.
                if (BattleScene.heroId == 1 && GameCanvas.itemCounts[1] < canvas.itemLimits[1]) {
                    canvas.openItem(1);
                    return;
                }
                if (selectedStage <= BattleScene.stageState) {
                    BattleScene.level = (byte) selectedStage;
                    // Assets are freed before the transition starts, since paint would otherwise
                    // keep them alive during the battle load.
                    releaseHeroAssets();
                    canvas.setScene(canvas.SCENE_BATTLE, true);
                } else {
                    canvas.openItem(8);
                }
            } else if (canvas.rightPressed) {
                canvas.rightPressed = false;
                resolvePending();
            }

        }

    }

    /**
     * Enters the idle state.
     */
    private void idleMode() {
    }

    /**
     * Paints the idle screen UI.
     */
    private void paintIdle() {
        drawFrame();
    }

    /**
     * Handles input for the idle screen.
     */
    private void idleInput() {
    }

    /**
     * Releases assets for the idle screen.
     */
    private void releaseIdleAssets() {
        portraitImages = null;
        auxImages = null;
        System.gc();
    }

    /**
     * Empty and unused.
     */
    private void onIdleEnter() {
    }

    /**
     * Empty and unused.
     */
    private void onIdleLeave() {
    }

    /**
     * Draws a title bar with the given text.
     *
     * @param title The text for the title.
     */
    void drawTitle(String title) {
        canvas.drawCounter(58, 30, 0);
        canvas.drawText(title, (240 - title.length() * 14) / 2 + 27, 39, Graphics.TOP|Graphics.LEFT, 0xffffff);
    }

    /**
     * Draws a cropped image panel.
     *
     * @param image The image to draw.
     * @param clip   The area to clip.
     */
    void drawClippedPanel(Image image, short[] clip) {
        canvas.drawCounter(58, 30, 0);
        // Centres a clip of width clip[3] on the 240-pixel screen; an 81-wide clip lands at x =
        // 79.
        canvas.drawFrame(image, clip, 0, (240 - clip[3]) / 2, 37);
    }

}
