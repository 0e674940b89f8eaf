/*
 * Runs a MIDP game on a 240 by 320 full-screen canvas. The scene field picks what paint draws and
 * what handleTick and updateLogic update, and setScene leaves the old scene, enters the new one
 * and starts its music. Shared drawing helpers build panels, bars and buttons from sprite tables
 * whose rows name a frame, a transform and an offset. A paged text panel, drawn over every scene
 * but pause, takes the snapshot input while dataReady is set. Saves, rankings and purchase counts
 * sit in one record store, opened before and closed after each use, and an SMS purchase flow
 * settles rewards in onSmsResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.config.FlagState;
import app.config.Flags;
import app.config.GameConstants;
import app.config.MusicPlayer;
import app.config.SmsInfo;
import sms.pay.sdk.core.SmsCallback;
import sms.pay.sdk.core.SmsSender;

/**
 * Implements SmsCallback so the sender reports each message's outcome to onSmsResult.
 */
public class GameCanvas extends Canvas implements GameConstants, Flags, SmsCallback {
	/**
	 * Cleared while a text panel is open, and set again when it closes or when a key in keyMask
	 * passes through updateInput.
	 */
	public static boolean keyFlag = true;

	/**
	 * Scene numbers drive the switches in paint, handleTick and updateLogic; the pause scene is
	 * entered only from hideNotify and left only through a right-corner touch in pointerPressed,
	 * since neither update method handles it.
	 */
	final int SCENE_LOGO = 0;
	final int SCENE_SOUND_PROMPT = 1;
	final int SCENE_PAUSE = 3;
	final int SCENE_BATTLE_MENU = 6;
	final int SCENE_MAIN = 4;
	final int SCENE_LOADING = 5;
	final int SCENE_MESSAGE = 7;
	final int SCENE_SMS = 8;
	final int SCENE_BATTLE = 2;
	final int SCENE_SHOP = 9;
	int scene;
	MusicPlayer player;
	BattleScene battleScene;
	SplashScreen splashScreen;
	MainMenuScreen mainMenu;
	Image menuImage;
	Image menuImage2;
	Image tipImage;
	Image packImage;
	/**
	 * Shared counter: in battle it counts left soft key presses, where an odd count slides the top
	 * menu image in and an even one opens the battle menu; in the shop each refused purchase adds
	 * one and drawShop clears the notice when it reaches 2.
	 */
	int menuCount;
	int spareInt;
	boolean showNotice;
	/**
	 * Starts at -35, off the left edge; drawTopBar moves it right by 4 per draw while menuCount is
	 * odd.
	 */
	int menuOffset;
	int screenRight;
	boolean leftPressed;
	boolean rightPressed;
	boolean centerPressed;
	boolean topPressed;
	Font font;
	/**
	 * Read for one-frame blinking (frame % 2) and two-frame pulsing (frame / 2 % 2).
	 */
	public static int frame;
	public static byte spareByte;
	MIDlet midlet;
	boolean running;
	boolean paused;
	long startTime;
	long lastTime;
	Thread gameThread;
	int frameDelay;
	Image okImage;
	Image noImage;
	Image slotImage;
	Image backgroundImage;
	Image barImage;
	Image boxImage;
	Image dialogImage;
	Image buttonImage;
	Image[] buttonImages;
	Image[] arrowImages;
	short buttonFrames[][];
	short buttonSprites[][][];
	short counterFrames[][];
	short counterSprites[][][];
	short barFrames[][];
	short barSprites[][][];
	short boxFrames[][];
	short boxSprites[][][];
	short dialogFrames[][];
	short dialogSprites[][][];
	short barSizes[][];
	int barColors[][];
	short boxSizes[][];
	boolean needsReload;
	int musicId;
	Graphics graphics;
	int previousScene;
	/**
	 * rotateCoords and rotateRect return these arrays themselves, so each call overwrites the
	 * previous result; copy the values before calling again.
	 */
	int tmpPos[];
	int rotatedRect[];
	/**
	 * Row a, column b gives the transform for the pair (a, b); each row is a permutation of 0..7,
	 * and row 0 and column 0 are the identity.
	 */
	byte directionTable[][];
	private String[][] panelText;
	private int textColors[];
	private int panelIcons[];
	private int boxX;
	private int boxY;
	private int panelKind;
	private int textStatus;
	/**
	 * Set to -1 by showText and to 1 whenever the fire key turns a panel page or closes the panel.
	 */
	int lastMusic;
	/**
	 * Lines per page for each panelKind, which indexes this array, so panelKind must be 0..4.
	 */
	private byte linesPerPage[];
	private byte pageIndex;
	private byte pageCount;
	/**
	 * Shared by two screens: the first text line shown in the open panel, and the first of the
	 * nine shop rows in view; startPage and openShop each reset it.
	 */
	private byte shopScroll;
	private byte panelIndex;
	private byte panelCount;
	/**
	 * Keys in this mask bypass the open panel: updateInput hands them to the scene instead of
	 * paging.
	 */
	private int keyMask;
	public static boolean dataReady;
	short buttonPulseFrames[][];
	short tipPulseFrames[][];
	byte loadPercentByte;
	final byte maxLoad = 100;
	/**
	 * Set only for the battle's loading pass, where it adds the level and rank overlay and makes
	 * drawLoading load its images.
	 */
	boolean showLoading;
	Image statusImage;
	Image rankImage;
	private String[] menuItems;
	Image menuLabelImage;
	private byte menuActions[];
	private byte menuTop;
	private byte menuRow;
	private byte menuSelect;
	private byte spareFlag;
	/**
	 * Number of records openRecords creates in a new store; record IDs 1..11 are used below.
	 */
	final int recordCount;
	static final String SAVE_NAME = "yun";
	/**
	 * Slot of the latest entry in the score table [0] and the kill table [1], or -1 before any.
	 */
	byte rankSlots[];
	private RecordStore recordStore;
	ByteArrayInputStream recordInput;
	DataInputStream recordReader;
	byte recordData[];
	String itemNames[];
	private SmsSender smsSender;
	private final int defaultSlot;
	final int itemLimits[];
	/**
	 * -1 shows the purchase prompt, 0 means a message is being sent, 1 success, 2 failure.
	 */
	int smsState;
	/**
	 * Successful messages per item; -1 marks pack or revive stock at the 99 cap, which blocks
	 * buying until takePack or useRevive brings stock below 90.
	 */
	static int itemCounts[] = new int[9];
	/**
	 * Capped at 99 by addPack and addRevive and clamped at 0 by takePack and useRevive; saved as
	 * single bytes in records 9 and 10.
	 */
	static int packCount;
	static int reviveCount;
	int extraCount;
	int pageSize;
	private int pendingIndex;
	SmsInfo smsInfo;
	private String smsNumber;
	private String smsCode;
	final byte codeNone;
	final byte codeOne;
	final byte codeTwo;
	final byte codeFive;
	final byte codeEight;
	final byte codeThree;
	final byte codeFour;
	final byte codeSix;
	final byte codeSeven;
	int prevScene;
	String message;
	byte itemIndex;
	/**
	 * One row per item: column 1 is the success line and column 2 the failure line, picked by
	 * smsState in drawMessage.
	 */
	private final String[][] messageTable;
	private final byte clearScene;
	int returnScene;
	String spareText;
	static boolean purchaseOk = false;
	/**
	 * Messages sent and succeeded in the current purchase; sendLimit is the item's limit minus
	 * those already counted.
	 */
	private int sentCount;
	private int successCount;
	private int sendLimit;
	private Image smsSheetImage;
	Image smsStateImage;
	int shopSelect;
	/**
	 * Maps a shop row (shopSelect + shopScroll) to an item index; here each row maps to the item
	 * of the same number.
	 */
	private int[] shopOrder;
	/** The battle's effect sheets; [1] is the exit arrow. */
	Image[] effectImages;
	/** Set by the battle's input: key 3 allows the special attack, the rage key asks for it. */
	boolean comboEnabled;
	boolean specialPending;

	/**
	 * Order matters: tables are filled before initGame draws, midlet is stored before initSms
	 * passes it to SmsInfo.load, and the thread is only created here for startGame to start.
	 */
	public GameCanvas(MIDlet midlet) {
		player = new MusicPlayer();
		menuOffset = -35;
		screenRight = 240 - 4;
		// Monospace, plain, small system font, by the MIDP Font constants 32, 0 and 8.
		font = Font.getFont(32, 0, 8);
		// Frame rows are {image index, source x, y, width, height}; drawFrame uses entries 1 to 4
		// as the source region, and drawButtonSprite alone reads entry 0 to pick from
		// buttonImages.
		buttonFrames = new short[][] { { 0, 0, 51, 11, 8 }, { 0, 0, 0, 11, 51 }, { 1, 0, 0, 33, 34 } };
		// Sprite rows are {frame row, transform, dx, dy}; the draw loops here start at row 2, so
		// they skip the first two rows of each set.
		buttonSprites = new short[][][] { { { 0, 0, 0, 0 }, { -24, 140, -24, 136 }, { 0, 0, 109, 152 }, { 0, 2, -120, 152 },
				{ 1, 0, 109, -152 }, { 1, 5, -109, 149 }, { 1, 2, -120, -152 }, { 0, 3, -120, -160 }, { 1, 6, 58, -160 },
				{ 0, 1, 109, -160 }, { 1, 0, 109, -101 }, { 1, 0, 109, -50 }, { 1, 0, 109, 1 }, { 1, 0, 109, 52 },
				{ 1, 0, 109, 101 }, { 1, 2, -120, -101 }, { 1, 2, -120, -50 }, { 1, 2, -120, 1 }, { 1, 2, -120, 52 },
				{ 1, 2, -120, 101 }, { 1, 6, 7, -160 }, { 1, 6, -44, -160 }, { 1, 6, -95, -160 }, { 1, 6, -109, -160 },
				{ 1, 5, -58, 149 }, { 1, 5, -7, 149 }, { 1, 5, 44, 149 }, { 1, 5, 58, 149 }, { 2, 0, 76, -149 },
				{ 2, 2, -109, -149 } } };
		counterFrames = new short[][] { { 0, 13, 0, 7, 36 }, { 0, 0, 0, 13, 36 } };
		counterSprites = new short[][][] { { { 0, 0, 0, 0 }, { 0, 0, 139, -53 }, { 1, 0, 0, 0 }, { 0, 0, 13, 0 }, { 0, 0, 20, 0 }, { 0, 0, 27, 0 },
				{ 0, 0, 34, 0 }, { 0, 0, 41, 0 }, { 0, 0, 48, 0 }, { 0, 0, 55, 0 }, { 0, 0, 62, 0 }, { 0, 0, 69, 0 }, { 0, 0, 76, 0 },
				{ 0, 0, 83, 0 }, { 0, 0, 90, 0 }, { 0, 0, 97, 0 }, { 0, 0, 104, 0 }, { 1, 2, 111, 0 } } };
		barFrames = new short[][] { { 0, 0, 13, 13, 4 }, { 0, 0, 0, 13, 13 } };
		barSprites = new short[][][] { { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 143, 0 }, { 0, 0, 0, 0 }, { 0, 0, 13, 0 }, { 0, 0, 26, 0 },
				{ 0, 0, 39, 0 }, { 0, 0, 52, 0 }, { 0, 0, 65, 0 }, { 0, 0, 78, 0 }, { 0, 0, 91, 0 }, { 0, 0, 104, 0 },
				{ 0, 0, 117, 0 }, { 0, 0, 130, 0 } },
				{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 104, 0 }, { 0, 0, 0, 0 }, { 0, 0, 13, 0 }, { 0, 0, 26, 0 }, { 0, 0, 39, 0 },
						{ 0, 0, 52, 0 }, { 0, 0, 65, 0 }, { 0, 0, 78, 0 }, { 0, 0, 91, 0 } },
				{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 91, 0 }, { 0, 0, 0, 0 }, { 0, 0, 13, 0 }, { 0, 0, 26, 0 }, { 0, 0, 39, 0 },
						{ 0, 0, 52, 0 }, { 0, 0, 65, 0 }, { 0, 0, 78, 0 } },
				{ { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 0, 0 }, { 0, 0, 13, 0 }, { 0, 0, 26, 0 }, { 0, 0, 39, 0 }, { 0, 0, 52, 0 },
						{ 0, 0, 65, 0 }, { 0, 0, 78, 0 } } };
		boxFrames = new short[][] { { 0, 0, 2, 2, 23 }, { 0, 0, 0, 2, 2 } };
		boxSprites = new short[][][] { { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 5, 31, 60 }, { 1, 0, 54, 0 }, { 0, 0, 54, 2 }, { 0, 2, 0, 2 },
				{ 0, 7, 2, 0 }, { 1, 2, 0, 0 }, { 1, 4, 0, 60 }, { 0, 5, 2, 60 }, { 0, 0, 54, 25 }, { 0, 0, 54, 38 },
				{ 0, 5, 25, 60 }, { 1, 5, 54, 60 }, { 0, 2, 0, 25 }, { 0, 2, 0, 37 }, { 0, 6, 25, 0 }, { 0, 6, 31, 0 } } };
		dialogFrames = new short[][] { { 0, 60, 0, 10, 88 }, { 0, 35, 2, 25, 82 }, { 0, 0, 2, 35, 82 } };
		dialogSprites = new short[][][] { { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, -120, 0 }, { 0, 2, 110, 0 }, { 2, 0, -110, 3 },
				{ 2, 0, -75, 3 }, { 2, 0, -40, 3 }, { 2, 0, -5, 3 }, { 2, 0, 30, 3 }, { 2, 0, 65, 3 }, { 2, 0, 75, 3 },
				{ 1, 5, 28, 6 } } };
		// Entry [1] is the outline width; the fill is (width - 2) * percent / 100, so kind 0 at 50
		// percent fills 141 * 50 / 100 = 70 pixels.
		barSizes = new short[][] { { 153, 143 }, { 118, 105 }, { 104, 93 }, { 90, 77 } };
		// Three colours per bar kind for fillBar's outer, middle and centre strips.
		barColors = new int[][] { { 5826704, 2676832, 47104 }, { 16274516, 14496820, 13902356 }, { 4771583, 4698619, 3839972 },
				{ 16274516, 14496820, 13902356 } };
		boxSizes = new short[][] { { 56, 62 } };
		tmpPos = new int[2];
		rotatedRect = new int[4];
		directionTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 },
				{ 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 },
				{ 7, 5, 6, 4, 3, 1, 2, 0 } };
		textColors = new int[] { 0, 16777215 };
		textStatus = -1;
		lastMusic = -1;
		linesPerPage = new byte[] { 3, 3, 3, 3, 3 };
		buttonPulseFrames = new short[][] { { 0, 0, 16, 16, 16 }, { 0, 0, 0, 16, 16 } };
		tipPulseFrames = new short[][] { { 0, 0, 19, 40, 19 }, { 0, 0, 0, 40, 19 } };
		// Menu labels are drawn from menuLabelImage rows, not from these strings; only the array's
		// length is read, as the row count.
		menuItems = new String[] { "继续游戏", "属性提升", "游戏帮助", "回主菜单" };
		// -1 resumes the battle, -4 resumes it in control state 1 at a new phase, -2 returns to
		// the main menu, and 4 opens main menu state 4.
		menuActions = new byte[] { -1, -4, 4, -2 };
		recordCount = 11;
		rankSlots = new byte[] { -1, -1 };
		smsSender = null;
		defaultSlot = 1;
		itemLimits = new int[] { 2, 1, 1, 1, 1, 1, 1, 1, 1 };
		pageSize = 4;
		smsInfo = null;
		smsNumber = null;
		smsCode = null;
		codeNone = 0;
		codeOne = 1;
		codeTwo = 2;
		codeFive = 5;
		codeEight = 8;
		codeThree = 3;
		codeFour = 4;
		codeSix = 6;
		codeSeven = 7;
		messageTable = new String[][] {
				{ "", "开启游戏成功！", "开启游戏失败！是否继续尝试？" },
				{ "", "开启孙尚香物成功！", "开启孙尚香失败！是否继续尝试？" },
				{ "", "开启“独闯敌营”模式成功！", "开启“独闯敌营”模式失败！是否继续尝试？" },
				{ "", "成功获得包子一个！", "获取包子失败，是否继续尝试？" },
				{ "", "开启双倍经验成功！", "开启双倍经验失败，是否继续尝试？" },
				{ "", "成功获得一次原地复活的机会！", "获取原地复活机会失败，是否继续尝试？" },
				{ "", "成功获得终极武器！", "获取终极武器失败，是否继续尝试？" },
				{ "", "成功增加各项属性升级上线！", "增加各项属性级别上线失败，是否继续尝试？" },
				{ "", "成功开启所有关卡!", "开启所有关卡失败，是否继续尝试？" } };
		clearScene = 11;
		shopOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		this.midlet = midlet;
		setFullScreenMode(true);
		frameDelay = 100;
		initGame();
		initSms();
		// startGame must run it exactly once; Thread.start on a started thread throws
		// IllegalThreadStateException.
		gameThread = new GameThread(this);
	}

	private void initGame() {
		// Images load first because every scene draws from them; loadSaveData then makes sure the
		// record store exists before initSms reads counts from it.
		loadImages();
		loadSaveData();
		setScene(SCENE_LOGO, false);
	}

	/**
	 * loadImage gives null for a missing resource; the four plain PNGs share one try block, so a
	 * failure leaves that image and those after it null.
	 */
	private void loadImages() {
		okImage = loadImage("/ui/ok.png");
		noImage = loadImage("/ui/no.png");
		slotImage = loadImage("/ui/sl");
		arrowImages = new Image[2];
		for (int i = 0; i < arrowImages.length; i++) {
			arrowImages[i] = loadImage(new StringBuffer().append("/ui/ar").append(i).toString());
		}
		buttonImages = new Image[2];
		for (int i = 0; i < buttonImages.length; i++) {
			buttonImages[i] = loadImage(new StringBuffer().append("/ui/b").append(i).toString());
		}
		backgroundImage = loadImage("/ui/bs");
		barImage = loadImage("/ui/br");
		boxImage = loadImage("/ui/wr");
		dialogImage = loadImage("/ui/dr");
		buttonImage = loadImage("/ui/bu");
		try {
			menuImage = Image.createImage("/imgmenu.png");
			menuImage2 = Image.createImage("/imgmenu1.png");
			tipImage = Image.createImage("/9.png");
			packImage = Image.createImage("/baozi.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each sprite is offset from (x, y); menus, the shop and the loading overlay use set 0 as the
	 * slot behind a row.
	 */
	void drawCounter(int x, int y, int i) {
		for (int j = 2; j < counterSprites[i].length; j++) {
			drawFrame(slotImage, counterFrames[counterSprites[i][j][0]], counterSprites[i][j][1], x + counterSprites[i][j][2], y + counterSprites[i][j][3]);
		}
	}

	/**
	 * Offsets are relative to the screen centre, hence +120 and +160.
	 */
	void drawButtonSprite(int x, int y, int i) {
		for (int j = 2; j < buttonSprites[i].length; j++) {
			drawFrame(buttonImages[buttonFrames[buttonSprites[i][j][0]][0]], buttonFrames[buttonSprites[i][j][0]], buttonSprites[i][j][1], x + buttonSprites[i][j][2] + 120, y + buttonSprites[i][j][3] + 160);
		}
	}

	/**
	 * Clears the whole screen, lays button set 0 over it, then places backgroundImage at (32, 64)
	 * with anchor 20, TOP | LEFT.
	 */
	void drawBackground() {
		graphics.setColor(10847820);
		graphics.fillRect(0, 0, 240, 320);
		drawButtonSprite(0, 0, 0);
		drawImage(backgroundImage, 32, 64, 20, 0);
	}

	/**
	 * Draws the fill, a black outline, then the kind's sprite overlay; kind 3 fills from the right
	 * and its outline starts 13 pixels in, so at 40 percent it fills 75 * 40 / 100 = 30 pixels
	 * from x + 13 + 75 - 30 = x + 58.
	 */
	void drawBar(int x, int y, int percent, int i, int color) {
		graphics.setColor(color);
		// Low or full bars blink on odd frames.
		if ((percent >= 20 || i == 2 || frame % 2 != 1) && (percent <= 99 || i != 2 || frame % 2 != 1)) {
			if (i == 3) {
				fillBar(x + 13 + (barSizes[i][1] - 2) - (barSizes[i][1] - 2) * percent / 100, y + 3 + 1, (barSizes[i][1] - 2) * percent / 100, 8, barColors[i]);
			} else {
				fillBar(x + 1, y + 3 + 1, (barSizes[i][1] - 2) * percent / 100, 8, barColors[i]);
			}
		}
		graphics.setColor(0);
		if (i == 3) {
			graphics.drawRect(x + 13, y + 3, barSizes[i][1], 9);
		} else {
			graphics.drawRect(x, y + 3, barSizes[i][1], 9);
		}
		for (int j = 2; j < barSprites[i].length; j++) {
			drawFrame(barImage, barFrames[barSprites[i][j][0]], barSprites[i][j][1], x + barSprites[i][j][2], y + barSprites[i][j][3]);
		}
	}

	/**
	 * Same fill over a fixed 91-pixel width, no outline; i is shifted up first, so caller kind 2
	 * behaves as bar kind 3 and at 50 percent fills 45 pixels from x + 46.
	 */
	void drawWideBar(int x, int y, int percent, int i) {
		i++;
		if ((percent >= 20 || i == 2 || frame % 2 != 1) && (percent <= 99 || i != 2 || frame % 2 != 1)) {
			if (i == 3) {
				fillBar(x + 91 - 91 * percent / 100, y, 91 * percent / 100, 8, barColors[i]);
			} else {
				fillBar(x, y, 91 * percent / 100, 8, barColors[i]);
			}
		}
	}

	/**
	 * With height 8, colors[0] covers rows 0 to 7, colors[1] rows 2 to 5 and colors[2] rows 3 to
	 * 4, giving a shaded strip.
	 */
	private void fillBar(int x, int y, int width, int height, int[] colors) {
		for (int i = 0; i < 2; i++) {
			graphics.setColor(colors[i]);
			graphics.fillRect(x, y + i * 2, width, height - i * 4);
		}
		graphics.setColor(colors[2]);
		graphics.fillRect(x, y + 3, width, height - 6);
	}

	/**
	 * i is a fill colour, or -1 to skip the fill; boxSizes[j] sets the filled area before the
	 * frame sprites go over it.
	 */
	void drawBox(int x, int y, int i, int j) {
		if (i != -1) {
			graphics.setColor(i);
			graphics.fillRect(x, y, boxSizes[j][0], boxSizes[j][1]);
		}
		for (int k = 2; k < boxSprites[j].length; k++) {
			drawFrame(boxImage, boxFrames[boxSprites[j][k][0]], boxSprites[j][k][1], x + boxSprites[j][k][2], y + boxSprites[j][k][3]);
		}
	}

	/**
	 * leaveScene is skipped when switching to loading, so the previous scene's resources stay
	 * alive during the load. A true flag resets the loading percentage.
	 */
	public void setScene(int i, boolean flag) {
		// Both soft-key flags are cleared so a press that changed scene does not also act in the
		// new one.
		frameDelay = 100;
		if (i != SCENE_LOADING)
			leaveScene();
		if (flag) {
			loadPercentByte = 0;
		}
		leftPressed = false;
		rightPressed = false;
		scene = i;
		// enterScene may itself switch to loading and later set scene back directly, so
		// playSceneMusic after it sees the final scene.
		enterScene(flag);
		playSceneMusic();
	}

	/**
	 * With flag true, battle and main menu show the loading scene while they set up, then write
	 * scene back without setScene, so the loading scene's leaveScene does not run.
	 */
	void enterScene(boolean flag) {
		switch (scene) {
		case SCENE_LOGO:
			splashScreen = new SplashScreen(this);
			break;

		case SCENE_SOUND_PROMPT:
			if (mainMenu == null)
				mainMenu = new MainMenuScreen(this);
			break;

		case SCENE_BATTLE:
			// The loading scene stays current during loadLevel, so any setLoadPercent call
			// meanwhile repaints progress; without flag the level loads with no loading screen.
			if (flag) {
				showLoading = true;
				setScene(SCENE_LOADING, false);
			}
			if (battleScene == null) {
				battleScene = new BattleScene(this);
			}
			battleScene.loadLevel(BattleScene.level);
			if (flag) {
				showLoading = false;
				scene = SCENE_BATTLE;
			}
			break;

		case SCENE_MAIN:
			if (flag) {
				setScene(SCENE_LOADING, false);
			}
			// Each call repaints only while the loading scene is current, so without flag these
			// steps draw nothing.
			setLoadPercent(10);
			setLoadPercent(50);
			if (mainMenu == null) {
				mainMenu = new MainMenuScreen(this);
				setLoadPercent(80);
			}
			mainMenu.changeState(MainMenuScreen.MAIN_MENU);
			setLoadPercent(100);
			if (flag) {
				scene = SCENE_MAIN;
			}
			break;
		case SCENE_LOADING:
			drawLoading();
			break;
		}
	}

	void leaveScene() {
		// Cleared on every exit so the battle overlay does not reappear on a later loading screen.
		showLoading = false;
		switch (scene) {
		case SCENE_LOGO:
			splashScreen = null;
			break;

		case SCENE_BATTLE:
			// The next battle entry builds a fresh BattleScene in enterScene.
			battleScene = null;
			releaseMenuLabel();
			break;
		case SCENE_LOADING:
			releaseStatusImages();
			break;
		}
		System.gc();
	}

	void startGame() {
		running = true;
		gameThread.start();
	}

	void exitGame() {
		running = false;
		midlet.notifyDestroyed();
	}

	void destroyGame() {
		// player is null afterwards; pauseGame returns early in that case.
		player.close();
		player = null;
		gameThread = null;
		System.gc();
	}

	public void pauseGame() {
		paused = true;
		if (player == null) {
			return;
		} else {
			player.stop();
			// With paused set, updateMusic stops playback rather than restarting it.
			updateMusic();
			return;
		}
	}

	void resumeGame() {
		paused = false;
		updateMusic();
		scene = previousScene;
	}

	public void hideNotify() {
		// Skipping pause keeps previousScene from being overwritten with the pause scene, which
		// resumeGame would then return to.
		if (scene == SCENE_LOGO || scene == SCENE_PAUSE || scene == SCENE_SMS) {
			return;
		} else {
			previousScene = scene;
			scene = SCENE_PAUSE;
			pauseGame();
			return;
		}
	}

	public void showNotify() {
		setFullScreenMode(true);
	}

	void playMusic(int i) {
		// Loads "/<i>.mid", e.g. "/1.mid" for battle, when the id changes or the player has no
		// sequencer; otherwise the track keeps playing.
		if (i != musicId || (i == musicId && player.sequencer == null)) {
			musicId = i;
			player.load(new StringBuffer().append("/").append(i).append(".mid").toString());
		}
	}

	public void updateMusic() {
		// handleTick calls this every tick outside pause, so playback follows the paused flag
		// continuously.
		if (paused) {
			player.stop();
		} else {
			player.restore();
			player.play();
		}
	}

	void playSceneMusic() {
		// Sound prompt and main menu share track 0 and battle uses track 1; other scenes keep
		// whatever plays.
		switch (scene) {
		case SCENE_SOUND_PROMPT:
		case SCENE_MAIN:
			playMusic(0);
			break;

		case SCENE_BATTLE:
			playMusic(1);
			break;
		}
	}

	protected void paint(Graphics g) {
		// The drawing helpers use this stored Graphics, so they draw through whatever the latest
		// paint received.
		graphics = g;
		graphics.setColor(10526880);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		switch (scene) {
		case SCENE_LOGO:
			splashScreen.drawFade();
			break;

		case SCENE_SOUND_PROMPT:
			mainMenu.paintSoundPrompt();
			break;

		case SCENE_BATTLE:
			battleScene.draw();
			break;

		case SCENE_PAUSE:
			drawPause();
			break;
		case SCENE_MAIN:
			mainMenu.paint();
			break;
		case SCENE_BATTLE_MENU:
			drawMenu();
			break;
		case SCENE_LOADING:
			drawLoadingScreen();
			break;
		case SCENE_MESSAGE:
			drawMessage();
			break;
		case SCENE_SMS:
			drawSmsSending();
			break;
		case SCENE_SHOP:
			drawShop();
			break;
		}
		if (scene != SCENE_PAUSE) {
			drawTip();
		}
	}

	public void pointerPressed(int x, int y) {
		// The 32-pixel bottom corners act as left and right soft keys, a strip just right of
		// bottom centre as centre, and a strip at the top right as top.
		if (x < 32 && y > 288) {
			leftPressed = true;
			System.out.println("左功能键响应");
		}
		if (x > 208 && y > 288) {
			rightPressed = true;
			System.out.println("右功能键响应");
		}
		if (x > 120 && x < 152 && y > 288) {
			centerPressed = true;
		}

		if (x > 165 && x < 215 && y < 20) {
			topPressed = true;
		}

		// Neither update method handles pause, so a right-corner touch here is what resumes it.
		if (scene == SCENE_PAUSE) {
			if (rightPressed) {
				resumeGame();
				rightPressed = false;
			}
		}
	}

	public void pointerReleased(int x, int y) {
		leftPressed = false;
		rightPressed = false;
		centerPressed = false;
		topPressed = false;
	}

	public void drawTopBar() {

		// While menuCount is odd the image moves 4 pixels per draw until the offset stops being
		// negative: from -35, nine draws reach 1.
		if (menuCount % 2 != 0) {
			if (menuOffset < 0) {
				menuOffset += 4;
			}
		}
		drawImage(menuImage, menuOffset, 300, 0, 0);
		drawImage(menuImage2, screenRight - 20, 300, 0, 0);
		// battleScene must exist here; above 999 gold a pulsing tip icon appears between the
		// images.
		if (battleScene.hero.gold > 999) {
			drawTipIcon(105, 300);
		}
	}

	protected void keyPressed(int i) {
		// Presses are dropped during pause; FlagState collects them and updateLogic snapshots
		// them.
		if (scene != SCENE_PAUSE) {
			FlagState.setFlag(i);
		}
	}

	protected void keyReleased(int i) {
		FlagState.clearFlag(i);
	}

	final void handleTick() {
		if (scene != SCENE_PAUSE)
			updateMusic();
		switch (scene) {
		case SCENE_LOGO:
			// After the fade the main menu opens without a loading screen.
			if (splashScreen.advanceFade()) {
				setScene(SCENE_MAIN, false);
			}
			break;
		case SCENE_BATTLE:
			battleScene.tick();

			break;
		case SCENE_MAIN:
			mainMenu.tickState();
			break;
		case SCENE_MESSAGE:
			updateNothing();
			break;
		}
	}

	final void updateLogic() {
		// Input collected since the last update becomes the snapshot scenes read; with FlagState
		// disabled it is discarded.
		if (FlagState.enabled) {
			FlagState.commitSnapshot();
		} else {
			FlagState.resetPending();
		}
		// updateInput returns false while an open panel consumes the input, so scene logic waits
		// during dialogue unless a keyMask key was pressed.
		if (updateInput()) {
			switch (scene) {
			case SCENE_SOUND_PROMPT:
				if (leftPressed) {
					player.soundMode = 2;
					player.applySoundMode();
					setScene(SCENE_MAIN, false);
				} else if (rightPressed) {
					player.soundMode = 0;
					player.applySoundMode();
					setScene(SCENE_MAIN, false);
				}
				break;
			case SCENE_BATTLE:
				// In control state 0 the left soft key drives the top bar: the first press starts
				// the slide, and the next press, or one once the bar is fully out, opens the
				// battle menu.
				if (battleScene.controlState == 0) {
					if (leftPressed) {
						leftPressed = false;
						menuCount += 1;
						if (menuCount % 2 == 0 || menuOffset >= 0) {
							menuOffset = -35;
							scene = SCENE_BATTLE_MENU;
							loadMenuLabel();
						}
					} else {
						battleScene.handleInput();
					}
				} else {
					battleScene.handleInput();
				}
				break;

			case SCENE_MAIN:
				mainMenu.updateState();
				break;
			case SCENE_BATTLE_MENU:
				updateMenu();
				break;
			case SCENE_MESSAGE:
				updateMessage();
				break;
			case SCENE_SMS:
				updateSmsSending();
				break;
			case SCENE_SHOP:
				updateShop();
				break;
			}
		}
	}

	void drawImage(Image i, int x, int y, int anchor, int transform) {
		// Transform 0 uses drawImage; other values are MIDP Sprite transforms on the whole image,
		// e.g. 2 mirrors it and 1 flips it vertically.
		if (transform == 0) {
			graphics.drawImage(i, x, y, anchor);
		} else {
			graphics.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), transform, x, y, anchor);
		}
	}

	void drawFrame(Image i, short frame[], int transform, int x, int y) {
		// Anchor 20 places the region's top-left corner at (x, y).
		graphics.drawRegion(i, frame[1], frame[2], frame[3], frame[4], transform, x, y, 20);
	}

	void drawRectOutline(int[] rect, int color) {
		graphics.setColor(color);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
	}

	void drawText(String text, int x, int y, int align, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, align);
	}

	Image cropImage(Image image, short frame[]) {
		try {
			return Image.createImage(image, frame[1], frame[2], frame[3], frame[4], 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	Image loadImage(String fname) {
		// Reads at most 22136 bytes, so a larger resource is cut short; a missing resource or bad
		// data is caught and gives null.
		try {
			java.io.InputStream is = getClass().getResourceAsStream(fname);
			byte[] bb = new byte[22136];
			int sp = -1;
			int i = 0;
			// Image resources are stored with every byte shifted up by 4.
			do {
				if (i >= bb.length)
					break;
				sp = is.read();
				if (sp == -1)
					break;
				bb[i] = (byte) (sp - 4);
				i++;
			} while (true);
			Image image = Image.createImage(bb, 0, i);
			is.close();
			System.gc();
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gives where a width by height region at offset (x, y) lands under transform i: transform 2
	 * with x 5 and width 10 gives x -15; unknown values leave the offset unchanged.
	 */
	public int[] rotateCoords(int i, int x, int y, int width, int height) {
		tmpPos[0] = x;
		tmpPos[1] = y;
		switch (i) {
		case 1:
			tmpPos[0] = x;
			tmpPos[1] = -y - height;
			break;

		case 2:
			tmpPos[0] = -x - width;
			tmpPos[1] = y;
			break;

		case 3:
			tmpPos[0] = -x - width;
			tmpPos[1] = -y - height;
			break;

		case 4:
			tmpPos[0] = y;
			tmpPos[1] = x;
			break;

		case 5:
			tmpPos[0] = -y - height;
			tmpPos[1] = x;
			break;

		case 6:
			tmpPos[0] = y;
			tmpPos[1] = -x - width;
			break;

		case 7:
			tmpPos[0] = -y - height;
			tmpPos[1] = -x - width;
			break;
		}
		return tmpPos;
	}

	public int[] rotateRect(int i, int x, int y, int width, int height) {
		// Transforms 4 to 7 turn the region by a quarter turn, so width and height swap.
		rotatedRect[0] = x;
		rotatedRect[1] = y;
		rotatedRect[2] = width;
		rotatedRect[3] = height;
		switch (i) {
		case 4:
		case 5:
		case 6:
		case 7:
			rotatedRect[2] = height;
			rotatedRect[3] = width;
			break;
		}
		return rotatedRect;
	}

	/**
	 * Combines two transform indices through an 8x8 table. Both pair[0] and pair[1] must be in
	 * 0..7.
	 */
	public byte lookupDirection(byte[] pair) {
		return directionTable[pair[0]][pair[1]];
	}

	private void resetText() {
		textStatus = -1;
		keyFlag = true;
	}

	long showWrappedText(int faceIndices[], String[] text, int pixel, int x, int y, int panelKind) {
		// Pending input is dropped so the key that opened the panel does not also page it; a hero
		// in state 1 is put back to state 0.
		FlagState.resetPending();
		if (battleScene != null && battleScene.hero != null && battleScene.hero.state == 1) {
			battleScene.hero.setState(0);
		}
		String panelText[][] = new String[text.length][];
		// Each entry of text becomes one panel, split by splitText into lines at most pixel wide.
		for (int page = 0; page < panelText.length; page++) {
			panelText[page] = splitText(text[page], pixel);
		}

		return showText(faceIndices, panelText, x, y, panelKind);
	}

	long showText(int faceIndices[], String[][] text, int x, int y, int panelKind) {
		// The arrays are kept by reference; the return value is the opening time from
		// System.currentTimeMillis.
		panelText = text;
		boxX = x;
		boxY = y;
		this.panelKind = panelKind;
		lastMusic = -1;
		panelIcons = faceIndices;
		textColors[0] = 0;
		textColors[1] = 0xffffff;
		keyFlag = false;
		panelIndex = 0;
		panelCount = (byte) panelText.length;
		startPage();
		textStatus = 1;
		dataReady = true;
		return System.currentTimeMillis();
	}

	private void startPage() {
		// pageCount is lines divided by lines per page, rounded up: 7 lines at 3 per page give 2,
		// plus 1 for the remainder, so 3.
		pageIndex = 0;
		pageCount = (byte) (panelText[panelIndex].length / linesPerPage[panelKind]);
		if (panelText[panelIndex].length % linesPerPage[panelKind] > 0) {
			pageCount++;
		}
		shopScroll = 0;
	}

	void setTextColor(int i) {
		textColors[1] = i;
	}

	void setKeyMask(int i) {
		keyMask = i;
	}

	void closeText() {
		// Clears the panel, icons, keyMask and dataReady, so updateInput and drawTip go idle.
		panelText = null;
		textStatus = -1;
		keyMask = 0;
		dataReady = false;
		keyFlag = true;
		panelIcons = null;
		System.gc();
	}

	boolean updateInput() {
		// Returns true when the scene may use this update's input, which is always so with no
		// panel open.
		if (!dataReady) {
			return true;
		}
		keyFlag = false;
		if ((FlagState.snapshotSet & keyMask) != 0 || (FlagState.snapshotClear & keyMask) != 0) {
			keyFlag = true;
			return true;
		}
		// Down moves a page forward; past the last page it moves to the next panel if any,
		// otherwise stays without closing.
		if (FlagState.isSnapshotSet(MASK_DOWN)) {
			pageIndex++;
			if (pageIndex > pageCount - 1) {
				pageIndex = (byte) (pageCount - 1);
				if (panelIndex < panelCount - 1) {
					panelIndex++;
					startPage();
				}
			}
			shopScroll = (byte) (pageIndex * linesPerPage[panelKind]);
			return false;
		}
		if (FlagState.isSnapshotSet(MASK_UP)) {
			// Up moves back only within the current panel, stopping at its first page.
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
			shopScroll = (byte) (pageIndex * linesPerPage[panelKind]);
			return false;
		}
		// Fire is ignored while a battle script runs; in kind 0 it pages like down but closes
		// after the last page of the last panel, and other kinds close at once.
		if (!BattleScene.scriptRunning && FlagState.isSnapshotSet(MASK_FIRE)) {
			switch (panelKind) {
			case 0:
				pageIndex++;
				if (pageIndex > pageCount - 1) {
					pageIndex = (byte) (pageCount - 1);
					if (panelIndex >= panelCount - 1) {
						lastMusic = 1;
						closeText();
						return false;
					}
					panelIndex++;
					// In story mode the last panel moves to y 150.
					if (battleScene.storyMode && panelIndex == panelCount - 1) {
						boxY = 150;
					}
					startPage();
					lastMusic = 1;
				}
				shopScroll = (byte) (pageIndex * linesPerPage[panelKind]);
				return false;

			default:
				lastMusic = 1;
				closeText();
				break;
			}
		} else {
			// Without fire, the right soft key skips the running script's dialog or else closes
			// the panel; every path here reports the input as used.
			if (rightPressed) {
				rightPressed = false;
				if (BattleScene.scriptRunning) {
					battleScene.skipDialog();
				} else {
					closeText();
				}
				return false;
			}
			return false;
		}
		return false;
	}

	void drawDialogSprite(int x, int y, int i) {
		// Offsets are relative to the horizontal centre only; y is used as given.
		for (int j = 2; j < dialogSprites[i].length; j++) {
			drawFrame(dialogImage, dialogFrames[dialogSprites[i][j][0]], dialogSprites[i][j][1], x + dialogSprites[i][j][2] + 120, y + dialogSprites[i][j][3]);
		}
	}

	void drawButton(int x, int y) {
		// Alternates every two frames between the source rows at y 16 and y 0.
		drawFrame(buttonImage, buttonPulseFrames[frame / 2 % 2], 0, x, y);
	}

	void drawTipIcon(int x, int y) {
		drawFrame(tipImage, tipPulseFrames[frame / 2 % 2], 0, x, y);
	}

	void drawTip() {
		if (!dataReady) {
			return;
		}
		// The panel frame goes first so text and portrait land on it.
		drawDialogSprite(boxX, boxY, 0);
		// Each line is drawn twice: a shadow first, then the text colour offset by one pixel.
		for (int i = 0; i < textColors.length; i++) {
			graphics.setColor(textColors[i]);
			int k = 0;
			for (int j = shopScroll; j < panelText[panelIndex].length && k < linesPerPage[panelKind]; k++, j++) {
				graphics.drawString(panelText[panelIndex][j], boxX + 10 + (1 - i), boxY + 10 + (1 - i) + k * 20, 20);
			}
		}
		// Icons below 2 show the hero portrait anchored BOTTOM | LEFT on the panel top; higher
		// values index battleScene.portraits anchored BOTTOM | RIGHT; -1 shows none.
		if (panelIcons != null && panelIcons[panelIndex] != -1 && battleScene != null) {
			if (panelIcons[panelIndex] < 2) {
				drawImage(battleScene.heroPortrait, boxX + 12, boxY + 3, 36, 0);
			} else {
				drawImage(battleScene.portraits[panelIcons[panelIndex]], boxX + 210, boxY + 3, 40, 0);
			}
		}
		drawButton(204, boxY + 60);
	}

	/**
	 * Reads nested big-endian tables where each level starts with a short count. Mode 2 skips skip
	 * bytes and reads one set of arrays; mode 3 skips skip bytes and reads one group of sets;
	 * other modes read a group count and every group. A failure is printed and returns what was
	 * built so far, or null.
	 */
	public static short[][][][] readShorts(String path, int i, int skip) {
		short[][][][] a = null;
		try {
			InputStream in = new Object().getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(in);
			switch (i) {
			case 2:
				a = new short[1][1][][];
				break;

			case 3:
				a = new short[1][][][];
				dis.skip(skip);
				break;

			default:
				// Any other mode is treated as 4, so the loop below reads a set count for each
				// group.
				i = 4;
				a = new short[dis.readShort()][][][];
			}
			for (int j = 0; j < a.length; j++) {
				if (i != 2) {
					a[j] = new short[dis.readShort()][][];
				}
				if (i == 2) {
					dis.skip(skip);
				}
				for (int k = 0; k < a[j].length; k++) {
					a[j][k] = new short[dis.readShort()][];
					for (int l = 0; l < a[j][k].length; l++) {
						a[j][k][l] = new short[dis.readShort()];
						for (int n = 0; n < a[j][k][l].length; n++) {
							a[j][k][l][n] = dis.readShort();
						}

					}

				}

			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return a;
	}

	/**
	 * Same layout as readShorts, but innermost values are single bytes while counts stay shorts.
	 */
	public static byte[][][][] readBytes(String path, int i, int skip) {
		byte a[][][][] = null;
		try {
			InputStream in = new Object().getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(in);

			switch (i) {
			case 2:
				a = new byte[1][1][][];
				break;

			case 3:
				a = new byte[1][][][];
				dis.skip(skip);
				break;

			default:
				i = 4;
				a = new byte[dis.readShort()][][][];
				break;
			}
			for (int j = 0; j < a.length; j++) {
				if (i != 2)
					a[j] = new byte[dis.readShort()][][];

				if (i == 2)
					dis.skip(skip);

				for (int k = 0; k < a[j].length; k++) {
					a[j][k] = new byte[dis.readShort()][];
					for (int l = 0; l < a[j][k].length; l++) {
						a[j][k][l] = new byte[dis.readShort()];
						for (int n = 0; n < a[j][k][l].length; n++) {
							a[j][k][l][n] = dis.readByte();
						}

					}

				}

			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return a;
	}

	/**
	 * Music stops as loading starts; status and rank images load only for the battle's loading
	 * pass.
	 */
	void drawLoading() {
		player.stop();
		if (showLoading) {
			loadStatusImages();
		}
	}

	private void releaseStatusImages() {
		statusImage = null;
		rankImage = null;
	}

	/**
	 * Outside the loading scene only garbage collection runs; inside it, repaint plus
	 * serviceRepaints draws the new percentage at once while the caller keeps loading.
	 */
	void setLoadPercent(int percent) {
		System.gc();
		if (scene == SCENE_LOADING) {
			loadPercentByte = (byte) percent;
			repaint();
			serviceRepaints();
			System.gc();
		}
	}

	void drawLoadingScreen() {
		drawBackground();
		// The black copy one pixel down and right shadows the red text.
		graphics.setColor(0x000000);
		graphics.drawString(new StringBuffer().append("载入").append(loadPercentByte).append("%")
				.toString(), 52, 216, 20);
		graphics.setColor(0xff0000);
		graphics.drawString(new StringBuffer().append("载入").append(loadPercentByte).append("%")
				.toString(), 51, 215, 20);
		if (showLoading) {
			drawLoadingOverlay();
		}
		// Scaling by maxLoad, 100, makes the bar show loadPercentByte directly.
		drawBar(51, 235, 100 * loadPercentByte / maxLoad, 0, 0xff0000);
	}

	void loadStatusImages() {
		statusImage = loadImage("/ui/st");
		rankImage = loadImage(new StringBuffer().append("/ui/rd").append(BattleScene.heroId).toString());
	}

	void drawLoadingOverlay() {
		drawCounter(58, 40, 0);
		// One 20-pixel status row per level and two rank rows per level: level 2 uses status y 40
		// and rank y 80 and 100.
		drawFrame(statusImage, new short[] { 0, 0, (short) (BattleScene.level * 20), 84, 20 }, 0, 78, 47);
		for (int i = 0; i < 2; i++) {
			drawFrame(rankImage, new short[] { 0, 0, (short) ((BattleScene.level * 2 + i) * 20), 220, 20 }, 0, 10, 120 + i * 40
					+ 10);
		}
	}

	private void drawPause() {
		drawBackground();
		// (240 - 56) / 2 = 92 centres four 14-pixel cells; (320 - 20) / 2 = 150 centres one
		// 20-pixel line.
		drawText("暂    停", (240 - 4 * 14) / 2, (320 - 20) / 2, 20, 0xffffff);
		drawSoftKey(-1, 1);
	}

	void loadMenuLabel() {
		// Loaded when the battle menu opens; leaveScene drops it on leaving battle.
		menuLabelImage = loadImage("/ui/ml");
	}

	void releaseMenuLabel() {
		menuLabelImage = null;
	}

	void drawMenu() {
		drawBackground();
		for (int i = 0; i < menuItems.length; i++) {
			drawCounter(58, 54 + i * 46, 0);
			// Rows sit 46 pixels apart from y 54; label i is the 20-pixel row at y 20 * i.
			drawFrame(menuLabelImage, new short[] { 0, 0, (short) (20 * i), 82, 20 }, 0, 80, 54 + i * 46 + 9);
		}

		// The arrow is mirrored (transform 2) and shakes one pixel on alternate frames.
		drawImage(arrowImages[0], 23 + frame % 2, 54 + menuSelect * 46 + 10, 20, 2);
		drawSoftKey(1, 0);
		drawSoftKey(-1, 1);
	}

	void updateMenu() {
		if (FlagState.isSnapshotSet(MASK_UP)) {
			// menuSelect clamps to 0..3; menuRow and menuTop are tracked too, but with four items
			// menuTop stays 0 and drawing uses menuSelect alone.
			menuSelect = --menuSelect < 0 ? 0 : menuSelect;
			menuRow--;
			if (menuRow < 0) {
				menuRow = 0;
				menuTop = --menuTop < 0 ? 0 : menuTop;
			}
		} else if (rightPressed) {
			scene = SCENE_BATTLE;
		} else if (FlagState.isSnapshotSet(MASK_DOWN)) {
			menuSelect++;
			if (menuSelect > menuItems.length - 1) {
				menuSelect = (byte) (menuItems.length - 1);
			}
			menuRow++;
			if (menuRow > 3) {
				menuRow = 3;
				menuTop = ++menuTop > menuItems.length - 1 - 3 ? (byte) (menuItems.length - 1 - 3)
						: menuTop;
			}
		} else if (FlagState.isSnapshotSet(MASK_FIRE) || leftPressed) {
			// Negative actions are commands handled here. Non-negative values are state numbers
			// passed to mainMenu. The indices match menuItems.
			switch (menuActions[menuSelect]) {
			case -4:
				scene = SCENE_BATTLE;
				battleScene.controlState = 1;
				if (BattleScene.gameMode == 1) {
					battleScene.setPhase(2);
				} else {
					battleScene.setPhase(0);
				}
				return;

			case -3:
				exitGame();
				return;

			case -2:
				// scene is set to battle first so setScene's leaveScene releases the battle and
				// menu labels; from the menu scene it would free nothing.
				scene = SCENE_BATTLE;
				setScene(SCENE_MAIN, true);
				return;

			case -1:
				scene = SCENE_BATTLE;
				return;
			}
			// Non-negative actions open that main menu state with state 6 queued to follow.
			mainMenu.changeState(menuActions[menuSelect]);
			mainMenu.setNextState(6);
			scene = SCENE_MAIN;
		}
	}

	void drawSoftKey(int side, int pos) {
		// side 1 draws okImage bottom-left; any other value draws noImage bottom-right.
		if (side == 1)
			drawImage(okImage, 0, 320 - okImage.getHeight(), 20, 0);
		else
			drawImage(noImage, 240 - noImage.getWidth(), 320 - okImage.getHeight(), 20, 0);
	}

	// Breaks text into lines no wider than maxWidth; runs of Latin letters stay together and '|' forces a break.
	public String[] splitText(String text, int maxWidth) {
		// Empty text returns null. j scans ahead and k marks the start of the unit being placed; a
		// unit is one non-letter character or a whole run of ASCII letters, and a unit that would
		// pass maxWidth starts a new line.
		String ret[] = null;
		int count = 0;
		int begin = 0;
		int currentWidth = 0;
		int j = -1;
		int k = -1;
		int tempWidth = 0;
		int wordWidth = 0;
		while (begin < text.length()) {
			if (j == k) {
				k++;
				j = k;
				if (k > text.length() - 1) {
					String value = text.substring(begin);
					ret = appendLine(ret, value);
					break;
				}
			}
			// A non-letter either stands alone (j == k) or ends a letter run (j > k); then the
			// run's width is added and j steps back to its last letter, so the next pass measures
			// the ending character separately.
			if ((text.charAt(j) < 'A' || text.charAt(j) > 'Z') && (text.charAt(j) < 'a' || text.charAt(j) > 'z')) {
				if (text.charAt(j) == '|') {
					String value = text.substring(begin, k);
					ret = appendLine(ret, value);
					currentWidth = 0;
					tempWidth = 0;
					begin = k + 1;
					j = k;
					continue;
				}
				if (j > k) {
					count = j - k;
					currentWidth += wordWidth;
					j--;
				} else {
					currentWidth += Font.getDefaultFont().charWidth(text.charAt(j));
				}
				// The line ends before the unit, and j and k step back so the next pass measures
				// the unit again on the new line.
				if (currentWidth > maxWidth) {
					String value = text.substring(begin, k);
					ret = appendLine(ret, value);
					currentWidth = 0;
					begin = k;
					tempWidth = 0;
					j = --k;
					continue;
				}
				k = j;
				wordWidth = 0;
			} else {
				// Letters only add to wordWidth; the run is placed once a non-letter or the end
				// arrives.
				j++;
				wordWidth += Font.getDefaultFont().charWidth(text.charAt(j - 1));
				// A final run that does not fit goes on its own line.
				if (j > text.length() - 1) {
					count = j - k;
					if (currentWidth + wordWidth > maxWidth) {
						String line1 = text.substring(begin, k);
						ret = appendLine(ret, line1);
						String line2 = text.substring(k);
						ret = appendLine(ret, line2);
					} else {
						String value = text.substring(begin);
						ret = appendLine(ret, value);
					}
					break;
				}
			}
		}
		return ret;
	}

	private String[] appendLine(String a[], String line) {
		// Each call copies into an array one longer.
		if (a == null) {
			String na[] = new String[1];
			na[0] = line;
			return na;
		}
		String na[] = new String[a.length + 1];
		System.arraycopy(a, 0, na, 0, a.length);
		na[na.length - 1] = line;
		return na;
	}

	public void loadSaveData() {
		// 1 means the store was just created; records 2, 3, 6 and 7 then get ten -1 entries each,
		// so any score of 0 or more ranks.
		byte rms = openRecords(SAVE_NAME, recordCount);
		if (rms == 1) {
			int init[] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
			writeInts(init, 2);
			writeInts(init, 3);
			writeInts(init, 6);
			writeInts(init, 7);
		}
		closeRecord();
	}

	/**
	 * A new game's defaults, after resetSave: the overwrite warning closes, and the battle builds the
	 * hero afresh instead of from record 1.
	 */
	void initNewGame() {
		closeText();
		needsReload = false;
		BattleScene.level = 0;
	}

	void resetSave() {
		// The store stays open across loadStage, which reads record 11.
		openRecords(SAVE_NAME, recordCount);
		BattleScene.heroId = 0;
		BattleScene.savedProgress = 0;
		BattleScene.weaponLevel = 0;
		BattleScene.maxWeaponLevel = 0;
		// Stage unlocks are kept; only the fresh value -1 becomes 0.
		loadStage();
		if (BattleScene.stageState == -1) {
			BattleScene.stageState = 0;
		}
		BattleScene.savedKills = 0;
		BattleScene.savedCombo = 0;
		BattleScene.savedTime = 0;
		BattleScene.itemFlags = new byte[4];
		needsReload = false;
		BattleScene.heroRanks = new byte[2];
		// Record 1 becomes a single zero byte, replacing the saved hero.
		writeRecord(new byte[1], 1);
		closeRecord();
	}

	void saveGame() {
		openRecords(SAVE_NAME, recordCount);
		// Fourteen values in fixed order; each keeps only its low 16 bits, so gold of 70000 reads
		// back as 4464.
		int data[] = { BattleScene.heroId, battleScene.hero.level, battleScene.hero.exp, battleScene.hero.hp, battleScene.hero.gold, battleScene.hero.attack, BattleScene.savedProgress, BattleScene.weaponLevel, BattleScene.maxWeaponLevel, BattleScene.stageState, battleScene.hero.defense, BattleScene.savedKills, BattleScene.savedCombo, BattleScene.savedTime };
		writeInts(data, 1);
		// recordRank and saveStage open the store themselves, so it is closed first.
		closeRecord();
		recordRank();
		saveStage();
	}

	/**
	 * Inserts the score into the ten-entry descending table in record 2, with the level in record
	 * 3: scores {50, 30, -1, ...} and a new 40 give {50, 40, 30, -1, ...} and rankSlots[0] = 1.
	 */
	void recordRank() {
		openRecords(SAVE_NAME, recordCount);
		int scores[] = readInts(2);
		int times[] = readInts(3);
		for (int j = 0; j < scores.length; j++) {
			if (battleScene != null && battleScene.getScore() >= scores[j]) {
				// Walks from the end down to slot j, shifting entries one place down; the last
				// falls off.
				for (int k = scores.length - 1; k > -1; k--)
					if (k == j) {
						scores[k] = battleScene.getScore();
						times[k] = BattleScene.level;
						rankSlots[0] = (byte) k;
						writeInts(scores, 2);
						writeInts(times, 3);
						closeRecord();
						return;
					} else {
						scores[k] = scores[k - 1];
						times[k] = times[k - 1];
					}

			}
		}

		// With no qualifying slot the tables are written back unchanged.
		writeInts(scores, 2);
		writeInts(times, 3);
		closeRecord();
	}

	/**
	 * Same insertion as recordRank, but battleScene must exist.
	 */
	void recordRank2() {
		openRecords(SAVE_NAME, recordCount);
		int scores[] = readInts(2);
		int times[] = readInts(3);
		for (int j = 0; j < scores.length; j++) {
			if (battleScene.getScore() >= scores[j]) {
				for (int k = scores.length - 1; k > -1; k--)
					if (k == j) {
						scores[k] = battleScene.getScore();
						times[k] = BattleScene.level;
						rankSlots[0] = (byte) k;
						writeInts(scores, 2);
						writeInts(times, 3);
						closeRecord();
						return;
					} else {
						scores[k] = scores[k - 1];
						times[k] = times[k - 1];
					}

			}
		}

		writeInts(scores, 2);
		writeInts(times, 3);
		closeRecord();
	}

	/**
	 * Stores heroRanks in record 5, then ranks the kill count in records 6 and 7, noting its slot
	 * in rankSlots[1].
	 */
	void recordRank3() {
		openRecords(SAVE_NAME, recordCount);
		writeRecord(BattleScene.heroRanks, 5);
		int scores[] = readInts(6);
		int times[] = readInts(7);
		for (int j = 0; j < scores.length; j++) {
			if (battleScene.killCount >= scores[j]) {
				for (int k = scores.length - 1; k > -1; k--)
					if (k == j) {
						scores[k] = battleScene.killCount;
						times[k] = BattleScene.level;
						rankSlots[1] = (byte) k;
						writeInts(scores, 6);
						writeInts(times, 7);
						closeRecord();
						return;
					} else {
						scores[k] = scores[k - 1];
						times[k] = times[k - 1];
					}

			}
		}

		writeInts(scores, 6);
		writeInts(times, 7);
		closeRecord();
	}

	void loadStage() {
		// The store must already be open; record 11's first byte becomes stageState.
		System.out.println(new StringBuffer().append("stagestate11         =").append(BattleScene.stageState).toString());
		BattleScene.stageState = readByte(11);
		System.out.println(new StringBuffer().append("stagestate         =").append(BattleScene.stageState).toString());
	}

	void saveStage() {
		openRecords(SAVE_NAME, recordCount);
		writeRecord(BattleScene.itemFlags, 4);
		closeRecord();
	}

	byte[] loadCellData() {
		byte data[] = null;
		openRecords(SAVE_NAME, recordCount);
		data = readRecordBytes(4);
		closeRecord();
		return data;
	}

	int[] loadInts(int param) {
		int data[] = null;
		openRecords(SAVE_NAME, recordCount);
		data = readInts(param);
		closeRecord();
		return data;
	}

	/**
	 * A record never written since creation is one byte long.
	 */
	int recordSize(int param) {
		openRecords(SAVE_NAME, recordCount);
		byte data[] = readRecordBytes(param);
		closeRecord();
		return data.length;
	}

	/**
	 * Mode 0 uses records 2 and 3, mode 1 records 6 and 7; unlike loadInts these do not open the
	 * store.
	 */
	int[] loadRankScores(int mode) {
		return readInts(2 + 4 * mode);
	}

	int[] loadRankTimes(int mode) {
		return readInts(3 + 4 * mode);
	}

	/**
	 * Record 5 holds the heroRanks bytes from recordRank3; the store must be open.
	 */
	byte[] loadPackInfo() {
		return readRecordBytes(5);
	}

	/**
	 * Returns 0 when the store exists, 1 when it was just created with records 1..records each
	 * holding the byte -1, and 2 when creation failed; RMS numbers records from 1.
	 */
	byte openRecords(String recordStoreName, int records) {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			return 0;
		} catch (RecordStoreException ex) {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				recordData = new byte[1];
				recordData[0] = -1;
				for (int i = 0; i < records; i++) {
					recordStore.addRecord(recordData, 0, recordData.length);
				}

				return 1;
			} catch (Exception ex2) {
				return 2;
			}
		}
	}

	void closeRecord() {
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	private void readRecord(int index) {
		try {
			recordData = null;
			// On a failed read recordData stays null and the previous reader is kept.
			recordData = recordStore.getRecord(index);
			recordInput = new ByteArrayInputStream(recordData);
			recordReader = new DataInputStream(recordInput);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(new StringBuffer().append("readData error index = ").append(index).toString());
		}
	}

	private int readInt(int i) {
		readRecord(i);
		try {
			// Reads a 4-byte big-endian int; any failure gives 0.
			return recordReader.readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	private byte readByte(int i) {
		readRecord(i);
		return recordData[0];
	}

	private byte[] readRecordBytes(int i) {
		readRecord(i);
		return recordData;
	}

	// Values are stored as 16-bit pairs, low byte first.
	private int[] readInts(int i) {
		readRecord(i);
		// A one-byte record gives an empty array; bytes {0x2C, 0x01} give 300.
		int ret[] = new int[recordData.length / 2];
		int k = 0;
		for (int j = 0; j < ret.length; j++) {
			short low = (short) recordData[k];
			short high = (short) recordData[++k];
			k++;
			ret[j] = high << 8 | low & 0xff;
		}

		return ret;
	}

	private void writeInt(int i, int j) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		try {
			// Big-endian, 4 bytes; failures are ignored.
			out.writeInt(i);
			out.flush();
			recordStore.setRecord(j, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
		} catch (Exception e) {
		}
	}

	private void writeByte(byte value, int index) {
		byte data[] = new byte[1];
		data[0] = value;
		try {
			recordStore.setRecord(index, data, 0, 1);
		} catch (Exception e) {
		}
	}

	private void writeRecord(byte data[], int index) {
		try {
			recordStore.setRecord(index, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeInts(int data[], int index) {
		// Each value keeps its low 16 bits, low byte first: 300 becomes {0x2C, 0x01} and -1
		// becomes {0xFF, 0xFF}.
		try {
			byte bytes[] = new byte[data.length * 2];
			int j = 0;
			for (int l = 0; l < data.length; l++) {
				bytes[j] = (byte) data[l];
				j++;
				bytes[j] = (byte) (data[l] >> 8);
				j++;
			}

			recordStore.setRecord(index, bytes, 0, bytes.length);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSms() {
		// Counts load before SMS setup, so they are in place even if it fails.
		loadCounts();
		try {
			smsSender = new SmsSender(this);
			smsSender.open("sms://");
			smsInfo = SmsInfo.load("/sinfo", midlet);
			smsNumber = smsInfo.getNumber();
			System.out.println(new StringBuffer().append(" sms number = ").append(smsNumber).toString());
			smsCode = smsInfo.getCode();
		} catch (Exception ex) {
			return;
		}
		String tempItemNames[] = { "穿梭时空，体验三国。化身常胜将军，以一敌百，破军杀敌,发送短信即可终身开启。每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "英勇挂帅战沙场，不爱红妆爱武装。“弓腰姬”孙尚香，巾帼不让须眉，三国勇将，不逞多让。发送短信即可终身开启，还可赠送3个包子和复活机会一次，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "孤身救主，独闯敌营。百万敌军视之草芥，乱军之中取敌首级。发送短信终身开启使用，还可赠送5个包子，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "想要爽快杀敌，可是有心无力。血量不够？发送短信即可获得包子10个，游戏中按0随时加血，不再担心体力。每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "事倍功半，快速提升，让你凌驾万人之上。发送短信即可开启双倍经验，还可赠送3个包子，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "胜负兵家常事，将军勿需烦恼。是否不甘饮恨沙场，发送短信即可原地复活，还赠送《山海经》一册，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "人靠衣装，佛靠金装。天将神兵岂可无趁手武器。想获得终极武器必须获得20本山海经!只需发送短信即可终身开启所有武器，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "开发潜力，提高极限，让您提升更高等级。发送短信即可终身升至12级。每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678", "只有通过前一关才能开启本关。想开启所有关卡，鏖战曹操，决战天下。发送短信即可终身开启使用，还可赠送复活机会一次，每条壹元(不含通讯费)，共发贰次。当前发送第叁条短信。客服电话：01012345678" };
		int abcNum = -1;
		int bleNum = -1;
		// Replace the price mark (壹) with 1 and the message-count mark (贰) with the item's limit.
		for (int i = 0; i < tempItemNames.length; i++) {
			String tempString = tempItemNames[i];
			abcNum = tempString.indexOf(22777);
			if (abcNum != -1) {
				tempString = new StringBuffer().append(tempString.substring(0, abcNum)).append(1).append(tempString.substring(abcNum + 1)).toString();
			}
			bleNum = tempString.indexOf(36144);
			if (bleNum != -1) {
				tempString = new StringBuffer().append(tempString.substring(0, bleNum)).append(itemLimits[i]).append(tempString.substring(bleNum + 1)).toString();
			}
			tempItemNames[i] = tempString;
		}

		itemNames = tempItemNames;
	}

	// Replaces the current-message mark (叁) with the number of the next message to send.
	private String formatText(String a, int text) {
		String tempString = a;
		int abcNum = tempString.indexOf(21441);
		if (abcNum != -1) {
			// Shows count plus one, or 0 past the limit: item 0 with one sent shows 2, with two
			// sent 0.
			int count = itemCounts[text] + 1 > itemLimits[text] ? 0 : itemCounts[text] + 1;
			tempString = new StringBuffer().append(tempString.substring(0, abcNum)).append(count).append(tempString.substring(abcNum + 1)).toString();
		}
		return tempString;
	}

	/**
	 * Record 8 longer than one byte means counts were saved; a fresh record is replaced with nine
	 * zero counts, 18 bytes.
	 */
	public void loadCounts() {
		openRecords(SAVE_NAME, recordCount);

		byte data[] = readRecordBytes(8);
		if (data.length > 1) {
			itemCounts = readInts(8);
			packCount = readByte(9);
			// A fresh pack record reads -1 and is treated as 0.
			if (packCount == -1) {
				packCount = 0;
			}
			reviveCount = readByte(10);
		} else {
			itemCounts = new int[9];
			writeInts(itemCounts, 8);
		}

		closeRecord();
	}

	public void saveCounts() {
		openRecords(SAVE_NAME, recordCount);
		writeInts(itemCounts, 8);
		writeByte((byte) packCount, 9);
		writeByte((byte) reviveCount, 10);
		closeRecord();
	}

	void openItem(int i) {
		// The scene to return to goes in prevScene, and smsState -1 makes drawMessage show the
		// item's prompt.
		int tempIndex = i;
		smsState = -1;
		prevScene = scene;
		itemIndex = (byte) tempIndex;
		scene = SCENE_MESSAGE;
		message = itemNames[itemIndex];
		message = formatText(message, tempIndex);
	}

	void closeMessage() {
		// Returning to the shop refreshes its text, since counts may have changed.
		scene = prevScene;
		if (scene == SCENE_SHOP)
			refreshShopText();
	}

	private void drawMessage() {
		drawBackground();
		// The prompt shows the item text, success one line from messageTable, and failure the
		// stored message with the cancel key.
		if (smsState == -1) {
			switch (itemIndex) {
			case 5:
				// From battle, with revives in stock, the prompt offers to use one instead of
				// buying.
				if (prevScene == SCENE_BATTLE && reviveCount > 0) {
					drawWrappedText(new StringBuffer().append("你当前有复活机会：").append(reviveCount).append("次。是否使用一次复活机会原地复活？").toString(), 20, 80, 10040064);
					break;
				}
				drawWrappedText(message, 20, 80, 10040064);
				break;

			default:
				drawWrappedText(message, 20, 80, 10040064);
				break;
			}
			drawSoftKey(-1, 1);
		} else if (smsState == 1) {
			drawText(messageTable[itemIndex][smsState], 20, 80, 20, 10040064);
		} else if (smsState == 2) {
			drawWrappedText(message, 20, 80, 10040064);
			drawSoftKey(-1, 1);
		}
		drawSoftKey(1, 1);
	}

	/**
	 * Sending continues from paint: after each result, if the item is not capped and fewer than
	 * sendLimit messages went out, the next is sent and the state returns to 0. Fresh item 0 has
	 * sendLimit 2, so a second message follows before the summary.
	 */
	private void drawSmsSending() {
		drawBackground();
		switch (smsState) {
		case 0:
			drawText("短信发送中", 50, 200, 20, 10040064);
			break;

		case 1:
		case 2:
			if (itemCounts[itemIndex] <= -1 || sentCount >= sendLimit) {
				drawText(new StringBuffer().append("本次共发送短信").append(sentCount).append("次").toString(), 50, 200, 20, 10040064);
				drawText(new StringBuffer().append("成功发送").append(successCount).append("次!").toString(), 50, 200 + 20, 20, 10040064);
				drawSoftKey(-1, 1);
			} else {
				smsState = 0;
				smsSender.send(smsNumber, smsCode, null);
			}
			break;
		}
	}

	private void updateSmsSending() {
		// Only after the final result does the right soft key act, returning to the message scene
		// with its text rebuilt.
		switch (smsState) {
		case 1:
		case 2:
			if (rightPressed) {
				rightPressed = false;
				scene = returnScene;
				int tmpIndex = itemIndex;
				message = itemNames[tmpIndex];
				message = formatText(message, tmpIndex);
				// With revives in stock from battle the revive prompt opens; openItem records the
				// message scene, so prevScene is reset to battle.
				if (prevScene == SCENE_BATTLE && reviveCount > 0) {
					int tmpScene = prevScene;
					openItem(5);
					prevScene = tmpScene;
				}
			}
			break;
		}
	}

	private void updateMessage() {
		// On the prompt or after failure the left key buys, except the revive item with stock
		// revives at once; after success it closes, and unlocking item 0 from battle lets the
		// battle continue.
		if (leftPressed) {
			leftPressed = false;
			if (smsState != 1) {
				switch (itemIndex) {
				case 5:
					if (reviveCount > 0) {
						battleScene.reviveHere();
						closeMessage();
						return;
					}
					break;

				}
				sendSms("ss");
			} else if (smsState == 1) {
				closeMessage();
				if (itemIndex == 0 && prevScene == SCENE_BATTLE) {
					battleScene.continueAfterUnlock();
				}
			}
		} else if (rightPressed) {
			rightPressed = false;
			// Declining item 0 from battle ends it and returns to the main menu through loading.
			if (itemIndex == 0) {
				closeMessage();
				if (prevScene == SCENE_BATTLE) {
					battleScene = null;
					setScene(SCENE_MAIN, true);
				}
			} else {
				closeMessage();
			}
		}
	}

	private void updateNothing() {
	}

	void drawWrappedText(String text, int x, int y, int color) {
		// 11 characters per line, 20 pixels apart: 25 characters give lines of 11, 11 and 3.
		if (text.length() < 11) {
			drawText(text, x, y, 20, color);
		} else {
			graphics.setColor(color);
			for (int i = 0; i * 11 < text.length(); i++) {
				if ((i + 1) * 11 > text.length()) {
					graphics.drawString(text.substring(i * 11), x, y + i * 20, 20);
					break;
				}
				graphics.drawString(text.substring(i * 11, (i + 1) * 11), x, y + i * 20, 20);
			}
		}
	}

	private void sendSms(String param) {
		// Fresh item 0 gets sendLimit 2 - 0 = 2.
		sentCount = 0;
		successCount = 0;
		returnScene = scene;
		scene = SCENE_SMS;
		smsState = 0;
		sendLimit = itemLimits[itemIndex] - itemCounts[itemIndex];
		smsSender.send(smsNumber, smsCode, null);
	}

	/**
	 * Called per message. A success raises the count; at the limit the purchase completes,
	 * consumable items 3 and 5 return to 0 for rebuying, and the rest stay at their limit as
	 * owned.
	 */
	public void onSmsResult(String param, String response, String thecode, boolean flag) {
		sentCount++;
		if (flag) {
			successCount++;
			itemCounts[itemIndex] = itemCounts[itemIndex] + 1;
			if (itemLimits[itemIndex] > itemCounts[itemIndex]) {
				purchaseOk = false;
			} else {
				switch (itemIndex) {
				// Item 3, limit 1: the count goes 0 to 1, resets to 0, and 10 packs are added.
				case 3:
				case 5:
					itemCounts[itemIndex] = 0;
					break;
				default:
					itemCounts[itemIndex] = itemLimits[itemIndex];
					break;

				}
				purchaseOk = true;
			}

			// The reset comes before rewards so a cap mark from addPack or addRevive survives.
			if (purchaseOk) {
				switch (itemIndex) {
				case 1:
					addPack(3);
					addRevive(1);
					break;

				case 2:
					addPack(5);
					break;
				case 8:
					// All stages open by writing stage state 6 to record 11 at once.
					openRecords(SAVE_NAME, recordCount);
					BattleScene.stageState = 6;
					writeByte(BattleScene.stageState, 11);
					closeRecord();
					break;
				case 6:
					// Rewrites record 1 in saveGame's layout with weaponLevel at maximum;
					// battleScene must exist.
					BattleScene.weaponLevel = BattleScene.maxWeaponLevel;
					openRecords(SAVE_NAME, recordCount);
					int data[] = { BattleScene.heroId, battleScene.hero.level, battleScene.hero.exp, battleScene.hero.hp, battleScene.hero.gold, battleScene.hero.attack, BattleScene.savedProgress, BattleScene.weaponLevel, BattleScene.maxWeaponLevel, BattleScene.stageState, battleScene.hero.defense, BattleScene.savedKills, BattleScene.savedCombo, BattleScene.savedTime };
					writeInts(data, 1);
					closeRecord();
					break;

				case 3:
					addPack(10);
					break;

				case 5:
					addRevive(1);
					if (battleScene != null) {
						battleScene.giveItem(battleScene.hero, 8);
						saveStage();
					}
					break;

				case 4:
					addPack(3);
					break;

				default:
					break;

				}
				purchaseOk = false;
			}
			// Saved after every success, so a later failure keeps earlier messages counted.
			saveCounts();
			smsState = 1;
		} else {
			// A failure leaves the count unchanged.
			purchaseOk = false;
			smsState = 2;
		}
	}

	void openShop() {
		// Both sheets load once and are kept.
		if (smsSheetImage == null)
			smsSheetImage = loadImage("/sms/sw");
		if (smsStateImage == null)
			smsStateImage = loadImage("/sms/st");
		shopSelect = 0;
		shopScroll = 0;
		refreshShopText();
	}

	void clearSmsState() {
	}

	private void drawSmsRow(int row, int x, int y) {
		// Each row is a 79 by 20 strip at y 20 * row.
		graphics.drawRegion(smsSheetImage, 0, row * 20, 79, 20, 0, x, y, 20);
	}

	void enterShop() {
		prevScene = scene;
		scene = SCENE_SHOP;
		openShop();
	}

	private void drawShop() {
		drawBackground();
		// Five of nine items show, rows shopScroll to shopScroll + 4, 44 pixels apart.
		for (int i = shopScroll, j = 0; j < 5 && i < 9; j++, i++) {
			drawCounter(58, 47 + j * 44, 0);
			drawSmsRow(i, 80, 54 + j * 44);
		}

		drawImage(arrowImages[0], 26 + frame % 2, 59 + shopSelect * 44, 20, 2);
		// shopScroll runs 0..4; the lower arrow is flipped with transform 1.
		if (shopScroll > 0) {
			drawImage(arrowImages[1], 191, 42 - frame % 2, 20, 0);
		}
		if (shopScroll < 4) {
			drawImage(arrowImages[1], 191, 230 + frame % 2, 20, 1);
		}
		if (showNotice) {
			drawDialogSprite(0, 320 / 2, 0);
			drawWrappedText(message, 15, 320 / 2 + 6, 10040064);
			if (menuCount == 2) {
				showNotice = false;
				menuCount = 0;
			}
		}
		drawSoftKey(1, 1);
		drawSoftKey(-1, 1);
	}

	private void updateShop() {
		// Past the top wraps to item 8 (select 4, scroll 4); past the bottom back to item 0.
		if (FlagState.isSnapshotSet(MASK_UP)) {
			shopSelect--;
			if (shopSelect < 0) {
				shopSelect = 0;
				shopScroll--;
				if (shopScroll < 0) {
					shopSelect = 4;
					shopScroll = 4;
				}
			}
			refreshShopText();
		} else if (FlagState.isSnapshotSet(MASK_DOWN)) {
			shopSelect++;
			if (shopSelect > 4) {
				shopSelect = 4;
				shopScroll++;
				if (shopScroll > 4) {
					shopScroll = 0;
					shopSelect = 0;
				}
			}
			refreshShopText();
		} else if (FlagState.isSnapshotSet(MASK_FIRE) || leftPressed) {
			leftPressed = false;
			// Buying needs a count below the limit and not -1; otherwise the refusal notice shows.
			if (itemLimits[shopSelect + shopScroll] > itemCounts[shopOrder[shopSelect + shopScroll]] && itemCounts[shopOrder[shopSelect + shopScroll]] > -1) {
				openItem(shopOrder[shopSelect + shopScroll]);
			} else {
				menuCount++;
				showNotice = true;
			}
		} else if (rightPressed) {
			rightPressed = false;
			scene = SCENE_BATTLE;
		}
	}

	private void refreshShopText() {
		// Capped stock, an owned item and one still for sale get different text; packs and revives
		// also show stock.
		if (itemCounts[shopOrder[shopSelect + shopScroll]] == -1) {
			message = "当前物品您已经获得足够多了！";
			return;
		}
		if (itemCounts[shopOrder[shopSelect + shopScroll]] == itemLimits[shopSelect + shopScroll]) {
			message = "当前物品已经获得";
			return;
		}
		message = itemNames[shopOrder[shopSelect + shopScroll]];
		switch (shopOrder[shopSelect + shopScroll]) {
		case 3:
			message = new StringBuffer().append(message).append("现有包子：").append(packCount).append("个").toString();
			break;

		case 5:
			message = new StringBuffer().append(message).append("现有复活次数：").append(reviveCount).append("次").toString();
			break;
		}
		message = formatText(message, shopOrder[shopSelect + shopScroll]);
	}

	void setStageState(int i) {
		BattleScene.stageState = (byte) i;
	}

	void addPack(int i) {
		// 95 packs plus 10 gives 99 and marks itemIndex -1.
		packCount += i;
		if (packCount > 99) {
			packCount = 99;
			itemCounts[itemIndex] = -1;
		}
	}

	boolean takePack(int amount) {
		// Refuses when stock is short; item 3's cap mark clears below 90, e.g. 99 - 10 = 89.
		if (packCount < amount) {
			return false;
		}
		packCount -= amount;
		packCount = packCount < 0 ? 0 : packCount;
		if (itemCounts[3] == -1 && packCount < 90) {
			itemCounts[3] = 0;
		}
		return true;
	}

	void addRevive(int i) {
		reviveCount += i;
		if (reviveCount > 99) {
			reviveCount = 99;
			itemCounts[itemIndex] = -1;
		}
	}

	void useRevive(int i) {
		// No stock check; clamped at 0, and item 5's cap mark clears below 90.
		reviveCount -= i;
		reviveCount = reviveCount < 0 ? 0 : reviveCount;
		if (itemCounts[5] == -1 && reviveCount < 90) {
			itemCounts[5] = 0;
		}
	}

}
