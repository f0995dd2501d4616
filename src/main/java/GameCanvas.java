/*
 * Runs the whole game on one full-screen canvas. The constructor starts a worker thread that plays
 * the intro and loads assets, then calls for a synchronous paint about 14 times a second. paint
 * dispatches on screenState to a screen routine that reads keys, updates state and draws. Nearly
 * all state is static and shared between screens: a screen stack records where to return to, and
 * backBuffer serves as a cached menu or card image and also as a wrapping tile-map buffer.
 * Resources come from chunked files opened with openResource and read with getChunk. Levels are
 * built from run-length maps and palette blending into per-cell pixel arrays, actors live in typed
 * lists, scripted scenes run from a bytecode stream, and progress persists in one record of a
 * record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static Random random = new Random();
	/**
	 * Replaced by the application property named by versionKey once the menus load; drawCredits
	 * appends it to credit entry 2.
	 */
	public static String appVersion = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	/**
	 * Name of the record store that saveProgress opens, creating it if absent, and keeps a single
	 * progress record in.
	 */
	private static String storeName = "POPWW";
	/**
	 * Three about pages that runIntro shows in turn for 3.5, 3.5 and 2.5 seconds; drawAbout
	 * centres pages 0 and 1 and draws page 2 under the logo.
	 */
	private static String[] aboutTexts = {
			"\u00a9 2004 Examplesoft.\nAll Rights Reserved.\nExamplesoft\nand the Examplesoft logo\nare trademarks of Examplesoft\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Sampleworks\nin the US\nand/or other countries.",
			"Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
			"www.desertquest.example"};
	/**
	 * Selects the routine paint runs each frame (1 intro, 2 about, 4 loading, 6 menus, 16
	 * gameplay, 17 pause and so on). Setting it to 0 ends the loop in run, which saves and exits
	 * the application.
	 */
	public static int screenState;
	/**
	 * Screen that a message screen returns to when it closes, set by showMessage.
	 */
	public static int returnState;
	/**
	 * Frame counter for the current screen. Most screens compose their static image into
	 * backBuffer when it reaches 1, and callers set it to -1 so that the next increment yields 0
	 * for one-time setup.
	 */
	public static int stateTicks = 0;
	public static boolean paused = false;
	/**
	 * Guards paint against re-entry: a paint call that arrives while one is running returns at
	 * once.
	 */
	public static boolean painting = false;
	public static Sprite introSprite;
	public static Sprite logoSprite;
	public static Sprite fontSprite;
	public static Sprite[] uiSprites;
	public static Sprite[] tileSprites;
	public static Sprite[] levelSprites;
	public static Actor cameraActor;
	public static Actor playerActor;
	/**
	 * Key masks that must be pressed in this order on menu 0 or 5, each within 2 seconds of the
	 * last, to toggle the cheat. As mapped by keyToMask they are star, pound, 1 and 3.
	 */
	private static int[] cheatSequence = {262144, 524288, 2, 8};
	private static int cheatStep = 0;
	private static long cheatTime = 0L;
	private static boolean cheatUnlocked = false;
	/**
	 * 0 while playing, 1 after the player's death animation finishes (state 9 and isDone), 2 when
	 * survival time runs out. A non-zero value shows the end panel and blocks pausing.
	 */
	public static int endState = 0;
	/**
	 * Multiplies the frame period in run, which is speedDivisor * 1000 / 14 ms: 71 ms at 1 and 142
	 * ms at 2.
	 */
	public static int speedDivisor = 1;
	public static Actor cameraTarget = null;
	public static boolean hintsOn = true;
	/**
	 * Redraw request bits whose meaning depends on the screen; for message overlays, bit 1 is the
	 * text band and bit 2 the backdrop. -1 requests everything, and each screen clears what it
	 * drew.
	 */
	public static int dirtyFlags = -1;
	/**
	 * Menu definitions. Element 0 is the title item (38 means none), elements 1 to length-3 are
	 * entries, and the last two are the left and right soft key items. Values are bank 0 text
	 * indices and also selectMenuItem codes; bit 0x10000 disables an entry and 0x20000 hides it,
	 * and updateMenuLocks changes these bits at run time.
	 */
	public static int[][] menuTable = {{38, 1, 2, 3, 4, 5, 6, 7, 32, 38}, {1, 9, 8, 32, 31}, {2, 11, 10, 32, 31},
			{3, 12, 16, 32, 31}, {5, 18, 19, 20, 32, 31}, {38, 22, 3, 20, 23, 24, 7, 32, 31}, {25, 26, 27, 32, 31},
			{28, 29, 30, 32, 38}};
	/**
	 * Set by paint when more than 2 seconds pass between paints; run then opens the pause menu if
	 * gameplay was showing.
	 */
	public static boolean timeoutFlag = false;
	/**
	 * Table of the chunk file opened by openResource: its name, chunkCount offsets and, when
	 * preloaded, the chunk bytes. The last offset only marks the end, so the file holds chunkCount
	 * - 1 chunks.
	 */
	public static String resourceName;
	public static int chunkCount;
	public static int[] chunkOffsets;
	public static byte[][] chunkData;
	public static boolean soundOn = false;
	public static boolean subtitlesOn = true;
	/**
	 * The 23 sound players built by createPlayers and indexed by playSound.
	 */
	public static Player[] players;
	public static String[] mimeTypes = {"audio/amr", "audio/x-wav", "audio/midi"};
	public static int frameTick;
	public static long lastFrameTime;
	public static boolean pendingTick;
	public static Graphics currentGraphics;
	public static long lastPaintTime = 0L;
	/**
	 * Intro frame counter that runIntro steps from -1 to 127; drawIntro draws only on steps 10 to
	 * 19.
	 */
	public static int introStep = -1;
	public static int[] bandColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
	/**
	 * Left and right insets for 8 bands of 20 scan lines each, stored as pairs in band order (8 *
	 * 20 * 2 = 320).
	 */
	public static int[] bandOffsets = new int[320];
	/**
	 * Loading progress step. It is -1 when no loading screen is active, and tickLoad then does
	 * nothing. drawProgress fills 31 squares over 48 steps.
	 */
	public static int loadPhase = -1;
	public static int progressDrawn = 0;
	/**
	 * Screen stack used by pushScreen and popScreen, holding the state, menu and selection of each
	 * entry. stackDepth -1 means empty, and 8 entries is the capacity.
	 */
	public static int[] screenStack = new int[8];
	public static int[] menuStack = new int[8];
	public static int[] selectionStack = new int[8];
	public static int stackDepth = -1;
	public static int currentMenu;
	public static int menuSelection;
	public static int[] menuItems;
	/**
	 * Counts from enterMenu: entries that are not hidden, and of those, the entries that are also
	 * not disabled and so can be selected.
	 */
	public static int menuVisibleCount;
	public static int menuNavCount;
	public static int cursorBlink = 0;
	/**
	 * Inclusive page range and current page for the help and cinematics pagers; paging past either
	 * end wraps to the other.
	 */
	public static int rangeStart = 0;
	public static int rangeEnd = 1;
	public static int pageIndex;
	/**
	 * Whether the current cinematic card is unlocked. When false, a locked text is shown and the
	 * scene actors are not drawn.
	 */
	private static boolean cardReady;
	/**
	 * Credits layout from buildCreditsLayout: the y of each of the 49 credit entries (-1 for
	 * spacing entries), and the total height rounded to 16.
	 */
	public static int[] rowYPositions;
	public static int totalRowsHeight;
	public static int creditsScroll;
	public static int lastDrawnRow;
	public static int bufferRow;
	public static int creditsSpeed;
	/**
	 * Number of story levels that can be played, kept in 1..10 by saveProgress; levels 0 to
	 * levelsUnlocked - 1 can be chosen.
	 */
	public static int levelsUnlocked;
	public static int selectedLevel;
	public static int maxChapter;
	public static int chapter;
	/**
	 * Level statistics for drawLevelSummary. levelTime counts frames and is shown divided by 10 as
	 * seconds.
	 */
	public static int levelTime;
	public static int bonusCount;
	public static int collectedCount;
	public static int deathCount;
	public static int levelScore;
	public static int[] highScores = new int[10];
	/**
	 * Per-level score thresholds: a score below the low value gives rank text 107, below the high
	 * value 108, otherwise 109.
	 */
	public static short[] rankLowScores = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
	public static short[] rankHighScores = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
	public static boolean timedMode;
	public static int survivalUnlocked;
	public static int survivalLevel;
	public static int survivalPhase;
	public static int phaseTimer;
	public static int savedHealth;
	public static int savedEnergy;
	public static int savedTime;
	public static int savedScore;
	/**
	 * Survival clock in frames, shown as timeLeft / 10 seconds; 600 displays as 1:00.
	 */
	public static int timeLeft;
	public static int score;
	public static int bestScore;
	public static int survivalPickups;
	public static int timeBonus;
	public static int roundPoints;
	public static boolean clearScreenPending;
	public static int storyIndex;
	public static int storyPage;
	/**
	 * Story screens, indexed by storyIndex: first bank 1 text index, number of pages, and frame of
	 * the story picture.
	 */
	public static final int[] storyTextBase;
	public static final int[] storyPageCounts;
	public static final int[] storyImageFrames;
	public static boolean newRecord;
	private static String messageText;
	private static long messageDuration;
	private static long messageStart;
	/**
	 * HUD redraw bits: 1 top frame, 2 top message text, 0x10000 bottom panel or hint, 0x20000
	 * health bar, 0x40000 energy bar, 0x80000 spark icon. showHint and clearHint set all upper 16
	 * bits at once, and -1 redraws everything.
	 */
	public static int hudDirty;
	/**
	 * Item state last drawn in each of the three top HUD slots, so a slot is redrawn only when its
	 * state changes.
	 */
	public static int[] hudSlotCache;
	public static int rewardFlags;
	public static int hudMessage;
	public static int hudMessageShown;
	public static int hudMessageTicks;
	/**
	 * Health and energy bar widths last drawn (0 to 212 pixels, -1 before the first draw), plus a
	 * short highlight drawn over the bar after a change.
	 */
	public static int healthBarShown;
	public static int healthFlash;
	public static int healthFlashFrom;
	public static int healthFlashTo;
	public static int energyBarShown;
	public static int energyFlash;
	public static int energyFlashFrom;
	public static int energyFlashTo;
	public static boolean sparkShown;
	/**
	 * Letterbox bars drawn by drawHud: mode 1 grows letterboxSize up to 4, mode 2 holds it, mode 3
	 * shrinks it to 0 and then goes back to mode 0; each step is 8 pixels.
	 */
	public static int letterboxSize;
	public static int letterboxMode;
	public static int hintIndex;
	public static boolean clearHudBottom;
	/**
	 * Actor lists filled by addActor according to actor type. The idle and static lists hold 48
	 * actors; the main, effect, enemy and pickup lists hold 128. The enemy and pickup lists are
	 * extra indexes into actors that are also in the main list.
	 */
	public static Actor[] idleActors;
	public static int idleCount;
	public static Actor[] staticActors;
	public static int staticCount;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] effectActors;
	public static int effectCount;
	public static Actor[] enemyActors;
	public static int enemyCount;
	public static int exitCount;
	public static Actor[] pickupActors;
	public static int pickupCount;
	/**
	 * Type byte for each colour frame, loaded once from /d2 chunk 5; buildCells copies it into
	 * cellTypes for lookups through getCellType.
	 */
	public static byte[] tileTypes;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapArea;
	/**
	 * Level tile data: tileIds maps a tile index to a skin sprite cell (negative means none), and
	 * tileFrameMap gives the tile index of each map cell.
	 */
	public static short[] tileIds;
	public static byte[] tileFrameMap;
	/**
	 * Colour and light frame tables with their per-cell index maps; buildCells consumes them and
	 * then sets them to null.
	 */
	public static short[] layerTable1;
	public static byte[] layerMap1;
	public static short[] layerTable2;
	public static byte[] layerMap2;
	/**
	 * Per-cell index into cellTypes and cellPixels, -1 when the cell's key was not found.
	 */
	public static short[] tileCellIndex;
	public static byte[] cellTypes;
	public static int uniqueCount;
	public static int[] uniqueKeys;
	/**
	 * Pre-lit 20x20 overlays in 4444 ARGB, one per colour/light pair, null where the pair has no
	 * colour frame.
	 */
	public static short[][] cellPixels;
	public static Image[] tileImages;
	public static int loadedLevel;
	/**
	 * Checkpoint copy: the saveState arrays of main-list actors, their count, and the level and
	 * frameTick they belong to.
	 */
	public static int[][] savedActors;
	public static int savedActorCount;
	public static int savedLevel;
	public static int savedFrameTick;
	/**
	 * Checkpoint spawn position in 8.8 fixed point (-1 when unset), the facing, and an event that
	 * spawnActors replays after respawning.
	 */
	public static int spawnX;
	public static int spawnY;
	public static boolean spawnFacing;
	public static int spawnEvent;
	/**
	 * True while spawnActors runs. addActor then gives each actor the next sequential id, so the
	 * same script yields the same ids on every respawn.
	 */
	public static boolean loadingActors;
	public static int nextActorId;
	public static int removedCount;
	/**
	 * Ids of spawned actors removed since the checkpoint, up to 128; the saved copy makes addActor
	 * skip those actors on respawn.
	 */
	public static int[] removedIds;
	public static int savedRemovedCount;
	public static int[] savedRemovedIds;
	public static int playerSpawned;
	/**
	 * Per-level scripts from /l0b: the actor spawn commands and the table of scene bytecode
	 * streams.
	 */
	public static byte[] actorScript;
	public static byte[] sceneScript;
	public static boolean inGameScene;
	/**
	 * Scene transition state. startScene sets 19 and drawSceneBars lowers it by 2 each frame down
	 * to 0, where the scene runs with subtitles.
	 */
	public static int sceneMode;
	public static int sceneIndex;
	/**
	 * Byte positions in sceneScript: start and end of the running scene and the next opcode to
	 * execute. executedOps counts the opcodes run.
	 */
	public static int scriptPos;
	public static int scriptEnd;
	public static int scriptCursor;
	public static int executedOps;
	public static int waitTicks;
	/**
	 * Scene camera position and target, both in 8.8 fixed point; panFrames is the number of frames
	 * left to reach the target.
	 */
	public static int cameraPanX;
	public static int cameraPanY;
	public static int panTargetX;
	public static int panTargetY;
	public static int panFrames;
	public static Actor[] sceneActors;
	public static int[] scriptVars;
	public static int subtitleTimer;
	public static int subtitleIndex;
	public static boolean cameraOverride;
	public static int overrideX;
	public static int overrideY;
	/**
	 * Frames each direction group has been held, which drive the look-ahead pan in
	 * updateCameraTarget.
	 */
	public static int leftHold;
	public static int rightHold;
	public static int upHold;
	public static int downHold;
	/**
	 * Wanted camera offset in 8.8 fixed point. The camera is the negative of the view origin, so
	 * it stays in minX..0 and minY..0.
	 */
	public static int camTargetX;
	public static int camTargetY;
	public static int lastCamX;
	public static int lastCamY;
	/**
	 * Ring buffer state. tileView is the map tile at the top-left of the 19x21 tiles held in
	 * backBuffer, tileWrap is where that tile sits in the buffer, and lastCam is the last scroll
	 * position in map units.
	 */
	public static int tileViewX;
	public static int tileViewY;
	public static int tileWrapX;
	public static int tileWrapY;
	/**
	 * Forces scrollMapTo to redraw all resident tiles; this is needed whenever backBuffer has been
	 * used for something else.
	 */
	public static boolean fullRedraw;
	/**
	 * One 380x420 image shared by the menus, cards, credits and the tile ring buffer; anything
	 * drawn into it invalidates the map tiles.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	/**
	 * Lit colour for each light index and colour index in 4444 ARGB, built once by
	 * buildBlendTable.
	 */
	public static short[][] blendTable;
	/**
	 * Scratch space for buildCellPixels that holds one decoded 20x20 frame of palette indices.
	 */
	public static byte[] pixelIndexBuffer;
	public static int shakeTicks;
	public static int lastScrollX;
	public static int lastScrollY;
	public static boolean cameraMoved;
	public static int[] rainX;
	public static int[] rainY;
	public static int rainInit;
	public static int[] sparkLife;
	public static int[] sparkX;
	public static int[] sparkY;
	public static int sparkInit;
	public static int[] swirlLife;
	public static int[] swirlX;
	public static int[] swirlY;
	public static int swirlInit;
	/**
	 * keyState is written by the key callbacks. paint copies it to keysDown each frame and derives
	 * keysPressed for keys that are new; keysReleased collects releases to be cleared after the
	 * frame.
	 */
	public static int keysDown;
	public static int keysPressed;
	public static int keyState;
	public static int keysReleased;
	public static int inputLockTicks;
	/**
	 * Double-tap tracker: 1, 3 or 5 after one tap of the up, left or right group, and 2, 4 or 6
	 * after a second tap of the same group within 500 ms.
	 */
	public static int tapState;
	public static long lastTapTime;

	/**
	 * Creates the off-screen buffer and the effect arrays at class load, before any instance
	 * exists.
	 */
	static
	{
		levelsUnlocked = 1;
		selectedLevel = 0;
		timedMode = false;
		survivalUnlocked = 1;
		survivalLevel = 0;
		survivalPhase = 0;
		phaseTimer = 0;
		savedHealth = 0;
		savedEnergy = 0;
		savedTime = 0;
		savedScore = 0;
		timeLeft = 0;
		score = 0;
		bestScore = 0;
		survivalPickups = 0;
		timeBonus = 0;
		roundPoints = 0;
		clearScreenPending = false;
		storyIndex = 0;
		storyPage = 0;
		storyTextBase = new int[]{22, 26, 28, 30, 32, 36, 40};
		storyPageCounts = new int[]{4, 2, 2, 2, 4, 4, 3};
		storyImageFrames = new int[]{0, 1, 3, 0, 1, 2, 0};
		hudDirty = -1;
		hudSlotCache = new int[]{0, 0, 0};
		rewardFlags = 0;
		hudMessage = -1;
		hudMessageShown = -1;
		hudMessageTicks = 0;
		healthBarShown = -1;
		healthFlash = 0;
		energyBarShown = -1;
		energyFlash = 0;
		sparkShown = false;
		letterboxSize = 0;
		letterboxMode = 0;
		hintIndex = -1;
		clearHudBottom = false;
		tileTypes = null;
		mapWidth = 0;
		mapHeight = 0;
		mapArea = 0;
		tileIds = null;
		tileFrameMap = null;
		layerTable1 = null;
		layerMap1 = null;
		layerTable2 = null;
		layerMap2 = null;
		tileCellIndex = null;
		cellTypes = null;
		loadedLevel = -1;
		savedLevel = -1;
		spawnX = -1;
		spawnY = -1;
		spawnFacing = false;
		spawnEvent = 0;
		removedIds = new int[128];
		savedRemovedIds = new int[128];
		playerSpawned = 0;
		actorScript = null;
		inGameScene = false;
		cameraOverride = false;
		leftHold = 0;
		rightHold = 0;
		upHold = 0;
		downHold = 0;
		lastCamX = 0;
		lastCamY = 0;
		tileViewX = 0;
		tileViewY = 0;
		tileWrapX = 0;
		tileWrapY = 0;
		fullRedraw = false;
		backBuffer = null;
		backGraphics = null;
		// off-screen buffer holding a wrapping 19x21 grid of 20 pixel tiles
		backBuffer = Image.createImage(380, 420);
		backGraphics = backBuffer.getGraphics();
		pixelIndexBuffer = new byte[528];
		shakeTicks = 0;
		lastScrollX = -1;
		lastScrollY = -1;
		cameraMoved = true;
		rainX = new int[32];
		rainY = new int[32];
		rainInit = 0;
		sparkLife = new int[40];
		sparkX = new int[40];
		sparkY = new int[40];
		sparkInit = 0;
		swirlLife = new int[40];
		swirlX = new int[40];
		swirlY = new int[40];
		swirlInit = 0;
		keysDown = 0;
		keysPressed = 0;
		keyState = 0;
		keysReleased = 0;
		inputLockTicks = 0;
		tapState = 0;
		lastTapTime = 0L;
	}

	/**
	 * Shows this canvas on the application's display and starts the worker thread that runs run();
	 * a failure is only printed.
	 */
	public GameCanvas()
	{
		try
		{
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
			new Thread(this).start();
			return;
		}
		catch(Exception exception)
		{
			System.out.println("BOOOOOO");
			exception.printStackTrace();
			return;
		}
	}

	public final void refresh()
	{
		repaint();
	}

	/**
	 * Stops all sound before releasing the display.
	 */
	public final void releaseDisplay()
	{
		stopSounds();
		Display.getDisplay(cMIDlet.instance).setCurrent(null);
	}

	/**
	 * Called when the canvas loses the screen. paused halts frame updates, sound stops, and both
	 * dirty masks are set so everything is redrawn on return. A loading screen repaints and the
	 * credits drop held keys. Gameplay opens the pause menu, except when the end panel is showing
	 * or, in survival, outside the play phase.
	 */
	public final void hideNotify()
	{
		System.gc();
		paused = true;
		stopSounds();
		dirtyFlags = -1;
		hudDirty = -1;
		switch(screenState)
		{
			case 4:
				repaint();
				return;

			case 10:
				keysDown = 0;
				keysPressed = 0;
				keyState = 0;
				break;

			case 16:
				if(endState != 0)
					return;
				if(timedMode && survivalPhase != 1)
					return;
				pushScreen();
				screenState = 17;
				enterMenu(5, 1);
				return;

			case 17:
				enterMenu(5, 1);
				return;

			default:
				break;
		}
	}

	/**
	 * Resumes frame updates and drops any key state left from before the interruption.
	 */
	public final void showNotify()
	{
		System.gc();
		paused = false;
		keysDown = 0;
		keysPressed = 0;
		keyState = 0;
	}

	/**
	 * Reads the chunk table: a 2-byte little-endian count, then that many 4-byte little-endian
	 * offsets measured from the start of the data. Chunk i spans offsets i to i+1. With preload,
	 * every non-empty chunk is read in order and empty ones stay null. Example: count 3 with
	 * offsets 0, 10, 10 gives a 10-byte chunk 0 and an empty chunk 1. Any exception returns false
	 * with the table partly filled.
	 */
	private static boolean openResource(String name, boolean preload)
	{
		// Drops the previous file's table first, so only one chunk file is held at a time.
		closeResource();
		resourceName = name;
		try
		{
			System.gc();
			InputStream inputstream = "a".getClass().getResourceAsStream(name);
			System.gc();
			chunkCount = inputstream.read() & 0xff;
			chunkCount += (inputstream.read() & 0xff) << 8;
			chunkOffsets = new int[chunkCount];
			for(int i = 0; i < chunkCount; i++)
			{
				chunkOffsets[i] = inputstream.read() & 0xff;
				chunkOffsets[i] += (inputstream.read() & 0xff) << 8;
				chunkOffsets[i] += (inputstream.read() & 0xff) << 16;
				chunkOffsets[i] += (inputstream.read() & 0xff) << 24;
			}
			if(preload)
			{
				chunkData = new byte[chunkCount][];
				for(int i = 0; i < chunkCount - 1; i++)
				{
					int size;
					if((size = chunkOffsets[i + 1] - chunkOffsets[i]) > 0)
					{
						chunkData[i] = new byte[size];
						// Chunks are read back to back, so offsets must increase and leave no
						// gaps.
						new DataInputStream(inputstream).readFully(chunkData[i]);
					}
				}
			}
			inputstream.close();
			System.gc();
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * Forgets the current chunk file and its preloaded data.
	 */
	private static void closeResource()
	{
		resourceName = null;
		chunkOffsets = null;
		chunkData = null;
		chunkCount = 0;
		System.gc();
	}

	/**
	 * Releases one preloaded chunk after it has been parsed; a later getChunk for it without copy
	 * returns null.
	 */
	private static void freeChunk(int index)
	{
		if(index >= 0 && index < chunkCount - 1 && chunkData != null)
		{
			chunkData[index] = null;
			return;
		}
	}

	/**
	 * Returns chunk index, either from preloaded data (the shared array, or a copy when copy is
	 * true) or by reopening resourceName and skipping to the chunk; with chunkCount 3 and offset
	 * 10 the stream skips 2 + 12 + 10 = 24 bytes. An empty chunk gives null, and an index outside
	 * 0..chunkCount-2 prints a message and gives null. A read error after allocation returns the
	 * partly filled array.
	 */
	private static byte[] getChunk(int index, boolean copy)
	{
		if(index >= 0 && index < chunkCount - 1)
		{
			int size;
			if((size = chunkOffsets[index + 1] - chunkOffsets[index]) == 0)
				return null;
			if(chunkData != null)
			{
				if(copy)
				{
					byte[] data = new byte[size];
					System.arraycopy(chunkData[index], 0, data, 0, size);
					return data;
				}
				return chunkData[index];
			}
			byte[] data = null;
			try
			{
				InputStream inputstream;
				// chunk data follows the 2 byte count and the 4 byte offsets
				(inputstream = "a".getClass().getResourceAsStream(resourceName)).skip(2 + 4 * chunkCount + chunkOffsets[index]);
				data = new byte[size];
				new DataInputStream(inputstream).readFully(data);
				inputstream.close();
			}
			catch(Exception exception)
			{
			}
			System.gc();
			return data;
		}
		System.out.println(new StringBuffer().append("_lib_nChunks !!!!  ").append(chunkCount).toString());
		return null;
	}

	/**
	 * Builds one player for each of chunks 6 to 28 of the chunk file that is currently open (it is
	 * called while /d2 is open). Players 0 to 14 are MIDI and 15 to 22 are AMR. Each player is
	 * realized and prefetched up front; a failure leaves its slot null, and later calls absorb
	 * that in their catch blocks.
	 */
	public static final void createPlayers()
	{
		players = new Player[23];
		for(int i = 0; i < 23; i++)
		{
			int type = i >= 15 ? 0 : 2;
			try
			{
				players[i] = Manager.createPlayer(new ByteArrayInputStream(getChunk(6 + i, false)), mimeTypes[type]);
				players[i].realize();
				players[i].prefetch();
			}
			catch(Exception exception)
			{
			}
			System.gc();
		}
	}

	/**
	 * True if any player is started; null slots throw inside the try and are passed over.
	 */
	public static final boolean isAnyPlaying()
	{
		if(players != null)
		{
			for(int i = 0; i < 23; i++)
			{
				try
				{
					if(players[i].getState() == Player.STARTED)
						return true;
				}
				catch(Exception exception)
				{
				}
			}
		}
		return false;
	}

	/**
	 * Plays sound index when sound is on; any negative index plays nothing. Indices 0 to 7 and 13
	 * stop every other sound first, while any other index is dropped when something is already
	 * playing. The volume is set to 30 and the media time is reset to 0 so the sound plays from
	 * its start; any exception is ignored.
	 */
	public static final void playSound(int index)
	{
		if(index == -1)
			return;
		if(soundOn && index >= 0)
		{
			if(index >= 8 && index != 13)
			{
				if(isAnyPlaying())
					return;
			} else
			{
				stopSounds();
			}
			try
			{
				// A player released by the system is brought back to prefetched before starting.
				if(players[index].getState() == Player.UNREALIZED)
					players[index].realize();
				if(players[index].getState() == Player.REALIZED)
					players[index].prefetch();
				((VolumeControl) players[index].getControl("VolumeControl")).setLevel(30);
				players[index].start();
				players[index].setMediaTime(0L);
				players[index].start();
				return;
			}
			catch(Exception exception)
			{
				return;
			}
		}
	}

	/**
	 * Stops every player, ignoring null slots and players that throw.
	 */
	public static final void stopSounds()
	{
		if(players != null)
		{
			for(int i = 0; i < 23; i++)
			{
				try
				{
					players[i].stop();
				}
				catch(Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Loads what the intro needs from /d1: chunk 0 becomes the shared sprite palette data, and
	 * chunks 1 to 3 become the intro picture, the logo and the font. Font frames are pre-cached
	 * and the file table is dropped; an exception leaves the rest unloaded.
	 */
	private static void loadStartupAssets()
	{
		try
		{
			Sprite.status[0] = 0;
			Actor.playerActor = null;
			System.gc();
			Display.getDisplay(cMIDlet.instance).numAlphaLevels();
			openResource("/d1", true);
			System.gc();
			Sprite.paletteData = getChunk(0, false);
			System.gc();
			introSprite = new Sprite();
			introSprite.load(getChunk(1, false), 0);
			logoSprite = new Sprite();
			logoSprite.load(getChunk(2, false), 0);
			System.gc();
			fontSprite = new Sprite();
			fontSprite.load(getChunk(3, false), 0);
			fontSprite.reset();
			fontSprite.cacheFrames(0, 0, -1, -1);
			fontSprite.cacheFrames(8, 0, -1, -1);
			fontSprite.cacheFrames(9, 0, -1, -1);
			System.gc();
			closeResource();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Runs on the worker thread before the frame loop. The intro steps introStep from -1 to 127
	 * with one synchronous paint per step, at least 20 ms apart, so it lasts about 2.6 s. The
	 * three about pages follow, then the loading screen while loadMenuAssets runs, then the sound
	 * menu with the saved choice preselected.
	 */
	public final void runIntro()
	{
		setFullScreenMode(true);
		loadStartupAssets();
		long time = System.currentTimeMillis();
		screenState = 1;
		while(introStep < 128)
		{
			refreshScreen();
			introStep++;
			do
			{
				Thread.yield();
			} while(System.currentTimeMillis() - time < 20L);
			time = System.currentTimeMillis();
		}
		introSprite = null;
		System.gc();
		screenState = 2;
		long start = System.currentTimeMillis();
		pageIndex = 0;
		refreshScreen();
		while(System.currentTimeMillis() - start < 3500L)
			Thread.yield();
		start = System.currentTimeMillis();
		pageIndex = 1;
		refreshScreen();
		while(System.currentTimeMillis() - start < 3500L)
			Thread.yield();
		start = System.currentTimeMillis();
		pageIndex = 2;
		refreshScreen();
		while(System.currentTimeMillis() - start < 2500L)
			Thread.yield();
		screenState = 4;
		loadMenuAssets();
		screenState = 6;
		// loadMenuAssets has just read soundOn from the record; in menu 7, entry 1 turns sound on
		// and entry 2 turns it off. soundOn is cleared so that nothing plays until the player
		// chooses.
		int selection = soundOn ? 1 : 2;
		soundOn = false;
		enterMenu(7, selection);
		lockInput(10);
	}

	/**
	 * Loads everything needed after the intro while the loading screen (state 4) shows progress:
	 * /s0 UI sprites, /s2 level sprites, the /d2 sine table, text banks 0 and 1, tile types and
	 * sounds, then the actor lists and the menu background level. Each tickLoad repaints the bar.
	 * When every step runs, the 48 calls here plus the increment inside loadLevel take loadPhase
	 * past 48, and drawProgress clamps that to a full bar.
	 */
	private void loadMenuAssets()
	{
		// Reads the saved record first, so soundOn and the progress are known before the sound
		// menu appears.
		saveProgress(false);
		appVersion = cMIDlet.instance.getAppProperty(versionKey);
		System.gc();
		loadPhase = 0;
		try
		{
			openResource("/s0", true);
			uiSprites = new Sprite[4];
			for(int i = 0; i < 4; i++)
			{
				// /s0 chunk 3 is the story picture, loaded only when drawStoryScreen or
				// updateSurvivalEnding needs it.
				if(i != 3)
				{
					uiSprites[i] = new Sprite();
					uiSprites[i].load(getChunk(i, false), 0);
					freeChunk(i);
					if(i == 0)
					{
						// A second palette for the loading logo: drawProgress draws the logo with
						// palette 1 and reveals palette 0 over it as loading advances.
						uiSprites[0].palettes[1] = Sprite.makePalette(4, uiSprites[0].palettes[0]);
						uiSprites[0].paletteCount = 2;
						dirtyFlags = -1;
					}
					if(i == 2)
						dirtyFlags = -1;
					tickLoad();
				}
			}
			closeResource();
		}
		catch(Exception exception)
		{
		}
		tickLoad();
		uiSprites[1].cacheFrames(0, 0, 12, -1);
		System.gc();
		try
		{
			openResource("/s2", true);
			levelSprites = new Sprite[18];
			for(int i = 0; i < 18; i++)
			{
				levelSprites[i] = new Sprite();
				levelSprites[i].load(getChunk(i, false), 0);
				freeChunk(i);
				tickLoad();
			}
			byte[][] palettes = new byte[8][];
			for(int i = 0; i < 8; i++)
				palettes[i] = getChunk(18 + i, false);
			closeResource();
			Sprite sprite;
			(sprite = levelSprites[0]).paletteCount = 9;
			for(int i = 1; i <= 8; i++)
				sprite.palettes[i] = Sprite.makePalette(4, sprite.palettes[0]);
			sprite.cacheFrames(0, 0, -1, -1);
			for(int i = 0; i < 8; i++)
				sprite.setFramePalette(i, palettes[i]);
			// After caching, the raw frame data and palettes are dropped to save memory, so these
			// sprites can only draw cached frames from here on.
			sprite.rawData = null;
			sprite.offsets = null;
			sprite.palettes = null;
			System.gc();
			tickLoad();
			for(int i = 1; i < 18; i++)
			{
				levelSprites[i].cacheFrames(0, 0, -1, -1);
				levelSprites[i].rawData = null;
				levelSprites[i].offsets = null;
				levelSprites[i].palettes = null;
				System.gc();
				tickLoad();
			}
		}
		catch(Exception exception)
		{
		}
		openResource("/d2", true);
		tickLoad();
		Actor.sinTable = new short[181];
		byte[] table = getChunk(0, false);
		// 181 little-endian 16-bit entries are read into Actor.sinTable.
		for(int i = 0; i <= 180; i++)
			Actor.sinTable[i] = (short) ((table[2 * i + 1] & 0xff) << 8 | table[2 * i] & 0xff);
		tickLoad();
		TextBank.load(0, getChunk(1, false), getChunk(2, false));
		freeChunk(1);
		freeChunk(2);
		tickLoad();
		TextBank.load(1, getChunk(3, false), getChunk(4, false));
		freeChunk(3);
		freeChunk(4);
		tickLoad();
		tileTypes = getChunk(5, false);
		createPlayers();
		tickLoad();
		closeResource();
		tickLoad();
		idleActors = new Actor[48];
		staticActors = new Actor[48];
		actors = new Actor[128];
		effectActors = new Actor[128];
		enemyActors = new Actor[128];
		pickupActors = new Actor[128];
		// The camera and player actors must exist before unloadLevel runs, because it writes to
		// cameraActor and clears the lists allocated just above.
		cameraActor = new Actor();
		Actor.cameraActor = cameraActor;
		playerActor = new Actor(Actor.KIND_PLAYER, 0, 0, 0, null);
		Actor.playerActor = playerActor;
		unloadLevel();
		tickLoad();
		// Loads menu level 11 and draws it into backBuffer, so the first menu frame has its
		// background ready.
		drawMenuBackground(backGraphics);
		tickLoad();
		loadPhase = -1;
		lastFrameTime = System.currentTimeMillis();
		System.gc();
		// Holds the loading screen until 400 ms have passed since lastFrameTime was set.
		waitSince(400L);
	}

	/**
	 * Busy-waits with yields until duration ms have passed since lastFrameTime.
	 */
	private static void waitSince(long duration)
	{
		while(System.currentTimeMillis() - lastFrameTime < duration)
			Thread.yield();
	}

	/**
	 * Worker thread body: the intro, then one frame per loop pass until screenState becomes 0,
	 * then the progress record is saved and the application destroyed. Each frame is a synchronous
	 * paint followed by a yield loop that pads it to speedDivisor * 1000 / 14 ms.
	 */
	public final void run()
	{
		Thread.yield();
		runIntro();
		frameTick = 0;
		while(screenState != 0)
		{
			// A gap of more than 2 s between paints, such as after an interruption, pauses
			// gameplay.
			if(timeoutFlag)
			{
				if(screenState == 16)
				{
					pushScreen();
					screenState = 17;
					enterMenu(5, 1);
				}
				timeoutFlag = false;
			}
			if(paused)
				continue;
			Thread.yield();
			if(inputLockTicks > 0)
				inputLockTicks--;
			long start = System.currentTimeMillis();
			if(pendingTick)
				pendingTick = false;
			lastFrameTime = start;
			refreshScreen();
			while(System.currentTimeMillis() - start < speedDivisor * 1000 / 14)
				Thread.yield();
		}
		saveProgress(true);
		cMIDlet.instance.destroyApp(true);
	}

	/**
	 * repaint plus serviceRepaints makes paint run before this returns, which keeps frames and
	 * load steps in step with the worker thread.
	 */
	private void refreshScreen()
	{
		System.gc();
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		// Flags a long gap for run; lastPaintTime is updated even when the frame is skipped below.
		if(System.currentTimeMillis() - lastPaintTime > 2000L)
			timeoutFlag = true;
		lastPaintTime = System.currentTimeMillis();
		if(painting)
			return;
		painting = true;
		// keys that went down since the previous frame
		keysPressed = ~keysDown & keyState;
		// Example: keysDown 0x20 and keyState 0x820 give keysPressed 0x800, so a held key counts
		// as pressed only on its first frame.
		keysDown = keyState;
		if(paused)
		{
			painting = false;
			return;
		}
		currentGraphics = g;
		DirectUtils.getDirectGraphics(g);
		clipScreen(0, 0, 352, 416);
		switch(screenState)
		{
			case 1:
				drawIntro();
				break;

			case 2:
				drawAbout();
				break;

			case 4:
				drawProgress();
				break;

			case 5:
				drawPressStart();
				break;

			case 6:
				drawMainMenu();
				break;

			case 7:
				drawHighScores();
				break;

			case 8:
				drawCinematics();
				break;

			case 9:
				drawHelpPages();
				break;

			case 10:
				drawCredits();
				break;

			case 11:
				drawChapterMenu();
				break;

			case 12:
				drawLevelMenu();
				break;

			case 14:
				drawSurvivalLoading();
				break;

			case 15:
				drawLevelLoading();
				break;

			case 16:
				updateGameplay();
				break;

			case 17:
				drawPauseMenu();
				break;

			case 18:
				drawStoryScreen();
				break;

			case 19:
				drawLevelSummary();
				break;

			case 20:
				drawMessage();
				break;

			case 21:
				drawMessageScreen();
				break;

			// Reached after the message that follows the last level. The first time, survival is
			// fully unlocked and a key-wait message is shown that returns here; the second pass
			// records the main menu on the stack and opens the credits.
			case 22:
				if(survivalUnlocked < 15)
				{
					stateTicks = 0;
					survivalUnlocked = 15;
					showMessage(getText(1, 70), -1L, 22);
					break;
				}
				stateTicks = 0;
				screenState = 6;
				pushScreen();
				buildCreditsLayout();
				break;

			default:
				break;
		}
		// A key released before any frame saw it down stays in keyState for this one frame and is
		// cleared now, so very short taps still register.
		if(keysReleased != 0)
			keyState = 0;
		keysReleased = 0;
		currentGraphics = null;
		painting = false;
	}

	private static void resetBandOffsets()
	{
		int index = 0;
		for(int band = 0; band < 8; band++)
		{
			for(int line = 0; line < 20; line++)
			{
				int distance;
				if((distance = line - 10) < 0)
					distance = -distance;
				int curve = distance * distance;
				bandOffsets[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
				bandOffsets[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
			}
		}
	}

	private static void drawBands(int count, int shift)
	{
		int index = 0;
		for(int band = 0; band < count; band++)
		{
			currentGraphics.setColor(bandColors[band]);
			for(int line = 0; line < 20; line++)
			{
				int left = bandOffsets[index++] - shift * 10;
				int right = 352 - bandOffsets[index++] + shift * 10;
				if(left < right)
					currentGraphics.drawLine(left, 198 + line, right, 198 + line);
			}
		}
	}

	/**
	 * Step 10 clears the screen and picks new insets. Steps 11 to 14 draw 2, 4, 6 and 8 bands with
	 * shift 14, 10, 6 and 2; steps 15 to 18 draw 2, 4, 6 and 8 bands with a shift equal to the
	 * band count; step 19 draws the intro picture. The band strip is cleared on each of steps 11
	 * to 19.
	 */
	private static void drawIntro()
	{
		if(introStep == 10)
		{
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
		}
		if(introStep == 10)
			resetBandOffsets();
		if(introStep >= 11 && introStep <= 19)
		{
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 188, 352, 40);
		}
		if(introStep >= 11 && introStep <= 14)
		{
			int bands;
			drawBands(bands = (introStep - 10) * 2, 2 * (9 - bands));
		}
		if(introStep >= 15 && introStep <= 18)
		{
			int bands;
			drawBands(bands = (introStep - 14) * 2, bands);
		}
		if(introStep == 19)
			introSprite.draw(currentGraphics, 0, 176, 208, 0, 0, 0);
	}

	/**
	 * Draws about page pageIndex on black in font palette 3.
	 */
	private static void drawAbout()
	{
		currentGraphics.setColor(-16777216);
		currentGraphics.fillRect(0, 0, 352, 416);
		fontSprite.paletteIndex = 3;
		if(pageIndex == 2)
		{
			logoSprite.draw(currentGraphics, 0, 176, 228, 0, 0, 0);
			fontSprite.drawText(currentGraphics, aboutTexts[pageIndex], 176, 240, 17);
			return;
		}
		fontSprite.drawText(currentGraphics, aboutTexts[pageIndex], 176, 208, 3);
	}

	/**
	 * Advances the loading bar and paints it at once; it does nothing unless a loading screen has
	 * set loadPhase to 0 or more.
	 */
	public final void tickLoad()
	{
		if(loadPhase >= 0)
		{
			loadPhase++;
			refreshScreen();
		}
	}

	/**
	 * Loading screen. filled = 31 * loadPhase / 48, clamped to 0..31, so loadPhase 24 gives 15
	 * squares. Dirty bit 1 redraws the frame, the dim logo and 31 empty squares. Bit 2, set
	 * whenever the count changes, paints the logo in palette 0 clipped to a band loadPhase pixels
	 * high from y 188, and fills only the squares added since progressDrawn.
	 */
	private static void drawProgress()
	{
		int filled;
		if((filled = 31 * loadPhase / 48) < 0)
			filled = 0;
		if(filled > 31)
			filled = 31;
		if(progressDrawn != filled)
			dirtyFlags |= 2;
		if((dirtyFlags & 1) != 0)
		{
			clipScreen(0, 0, 352, 416);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
			if(uiSprites != null)
			{
				if(uiSprites[0] != null)
				{
					uiSprites[0].paletteIndex = 1;
					uiSprites[0].draw(currentGraphics, 0, 176, 188, 0, 0, 0);
					uiSprites[0].paletteIndex = 0;
				}
				if(uiSprites[2] != null)
				{
					uiSprites[2].draw(currentGraphics, 0, 176, 0, 0, 0, 0);
					uiSprites[2].draw(currentGraphics, 2, 0, 0, 0, 0, 0);
					uiSprites[2].draw(currentGraphics, 2, 352, 0, 1, 0, 0);
					uiSprites[2].draw(currentGraphics, 1, 176, 416, 0, 0, 0);
				}
			}
			currentGraphics.setColor(7798784);
			currentGraphics.drawRect(97, 375, 157, 7);
			currentGraphics.setColor(3342336);
			for(int i = 0; i < 31; i++)
				currentGraphics.fillRect(99 + i * 5, 377, 4, 4);
			progressDrawn = 0;
		}
		if((dirtyFlags & 2) != 0)
		{
			if(uiSprites != null && uiSprites[0] != null)
			{
				clipScreen(0, 188, 352, 48 * loadPhase / 48);
				uiSprites[0].draw(currentGraphics, 0, 176, 188, 0, 0, 0);
				clipScreen(0, 0, 352, 416);
			}
			currentGraphics.setColor(13369344);
			for(int i = progressDrawn; i < filled; i++)
				currentGraphics.fillRect(99 + i * 5, 377, 4, 4);
			progressDrawn = filled;
		}
		dirtyFlags = 0;
	}

	/**
	 * Press-any-key screen. Holding any key opens main menu 0 and locks input for 10 frames, so
	 * the same press does not also select an entry.
	 */
	private static void drawPressStart()
	{
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
			uiSprites[0].draw(currentGraphics, 0, 176, 188, 0, 0, 0);
			uiSprites[2].draw(currentGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(currentGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(currentGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(currentGraphics, 1, 176, 416, 0, 0, 0);
		}
		fontSprite.paletteIndex = 0;
		fontSprite.drawString(currentGraphics, getText(1, 159), 176, 384, 33);
		if(keysDown != 0)
		{
			screenState = 6;
			enterMenu(0, 1);
			stateTicks = 0;
			dirtyFlags = -1;
			lockInput(10);
		}
	}

	/**
	 * Draws the labels of two items along the bottom edge, left-aligned at x 2 and right-aligned
	 * at x 350; item 38 leaves that side empty.
	 */
	private static void drawSoftKeys(Graphics g, int left, int right)
	{
		if(left != 38)
		{
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(g, getText(0, left), 2, 415, 36);
		}
		if(right != 38)
		{
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(g, getText(0, right), 350, 415, 40);
		}
	}

	/**
	 * Saves the current screen, menu and selection on the stack, and resets the selection and tick
	 * count for the screen being opened.
	 */
	public static final void pushScreen()
	{
		stackDepth++;
		screenStack[stackDepth] = screenState;
		menuStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = menuSelection;
		menuSelection = 1;
		stateTicks = 0;
	}

	/**
	 * Returns to the top stack entry; enterMenu re-applies the saved selection and moves it off
	 * entries that have become hidden or disabled since.
	 */
	public static final void popScreen()
	{
		screenState = screenStack[stackDepth];
		enterMenu(menuStack[stackDepth], selectionStack[stackDepth]);
		stackDepth--;
		stateTicks = 0;
	}

	private static void pushMenu(int menu)
	{
		pushScreen();
		enterMenu(menu, 1);
	}

	/**
	 * Makes menu current and counts its entries. If any entry can be selected, the selection moves
	 * forward, wrapping around, to the first entry that is neither hidden nor disabled. Example:
	 * with one level unlocked, entry 1 of menu 1 (item 9) is disabled, so selection 1 becomes 2.
	 * With no selectable entry the search is skipped, which keeps it from looping forever.
	 */
	private static void enterMenu(int menu, int selection)
	{
		currentMenu = menu;
		menuSelection = selection;
		menuItems = menuTable[menu];
		menuVisibleCount = 0;
		menuNavCount = 0;
		// 0x20000 marks hidden items, 0x10000 disabled ones
		for(int i = 1; i <= menuItems.length - 3; i++)
		{
			if((menuItems[i] & 0x20000) == 0)
			{
				menuVisibleCount++;
				if((menuItems[i] & 0x10000) == 0)
					menuNavCount++;
			}
		}
		if(menuNavCount > 0)
		{
			while((menuItems[menuSelection] & 0x30000) != 0)
			{
				menuSelection++;
				if(menuSelection > menuItems.length - 3)
					menuSelection = 1;
			}
		}
	}

	/**
	 * Items 12, 14 and 16 are on/off options: the label is the item's own text when the option is
	 * on and the next text index when it is off.
	 */
	public static final String getMenuLabel(int item)
	{
		if(item == 12)
			return getText(0, soundOn ? item : item + 1);
		if(item == 14)
			return getText(0, subtitlesOn ? item : item + 1);
		if(item == 16)
			return getText(0, hintsOn ? item : item + 1);
		return getText(0, item);
	}

	/**
	 * Fading rule: 16 lines are drawn over each other on row y, each narrower and brighter than
	 * the last, from grey 15 across the full 352 pixels to 255 over the middle 22 pixels.
	 */
	private static void drawSeparator(Graphics g, int y)
	{
		for(int i = 0; i < 16; i++)
		{
			int shade = 15 + (i << 4);
			g.setColor(shade, shade, shade);
			int halfWidth = 176 - (i * 176 >> 4);
			g.drawLine(176 - halfWidth, y, 176 + halfWidth - 1, y);
		}
	}

	/**
	 * Draws the title and entries in 24-pixel rows centred on centerY, with disabled entries in
	 * font palette 7. Example: menu 0 has 7 visible entries and no title, so its rows run from 210
	 * - 84 - 21 + 24 = 129 to 273.
	 */
	private static void drawMenuItems(Graphics g, int centerY)
	{
		setClip(g, 0, 0, 352, 416);
		int y = centerY - menuVisibleCount * 24 / 2;
		if((menuItems[0] & 0xffff) != 38)
		{
			y += 15;
			fontSprite.paletteIndex = 6;
			fontSprite.drawString(g, getMenuLabel(menuItems[0] & 0xffff), 176, y - 30, 17);
			drawSeparator(g, y - 4);
		}
		y -= 21;
		fontSprite.paletteIndex = 8;
		int row = 1;
		for(int i = 1; i <= menuItems.length - 3; i++)
		{
			int item;
			if(((item = menuItems[i]) & 0x20000) == 0)
			{
				if((item & 0x10000) != 0)
					fontSprite.paletteIndex = 7;
				fontSprite.drawString(g, getMenuLabel(item & 0xffff), 176, y + row * 24, 17);
				if((item & 0x10000) != 0)
					fontSprite.paletteIndex = 8;
				row++;
			}
		}
	}

	/**
	 * Redraws the selected label in palette 9 over the cached menu image, using the same row
	 * formula as drawMenuItems minus one row for each hidden entry before the selection.
	 */
	private static void drawMenuCursor(Graphics g, int centerY)
	{
		if(menuNavCount <= 0)
			return;
		int y = centerY - menuVisibleCount * 24 / 2 - 21;
		if((menuItems[0] & 0xffff) != 38)
			y += 15;
		int row = menuSelection;
		for(int i = 1; i < menuSelection; i++)
		{
			if((menuItems[i] & 0x20000) != 0)
				row--;
		}
		fontSprite.paletteIndex = 9;
		fontSprite.drawString(g, getMenuLabel(menuItems[menuSelection] & 0xffff), 176, y + row * 24, 17);
		cursorBlink++;
		setClip(g, 0, 0, 352, 416);
	}

	/**
	 * Reads menu keys. The 0x404 group (keycode -1 or 2) moves up and the 0x900 group (-2 or 8)
	 * moves down, skipping hidden and disabled entries and wrapping around. Keycodes -6 and -7
	 * trigger the left and right soft key items, and keycode -5 or 5 selects the current entry. On
	 * menus 0 and 5 the same keys also feed the cheat sequence.
	 */
	private static void handleMenuInput()
	{
		if(menuNavCount > 0)
		{
			if((keysPressed & 0x404) != 0)
			{
				playSound(-2);
				do
				{
					menuSelection--;
					if(menuSelection <= 0)
						menuSelection = menuItems.length - 3;
				} while((menuItems[menuSelection] & 0x30000) != 0);
				cursorBlink = 0;
			} else
			if((keysPressed & 0x900) != 0)
			{
				playSound(-2);
				do
				{
					menuSelection++;
					if(menuSelection > menuItems.length - 3)
						menuSelection = 1;
				} while((menuItems[menuSelection] & 0x30000) != 0);
				cursorBlink = 0;
			}
		}
		if((keysPressed & 0x8000) != 0)
		{
			if(menuItems[menuItems.length - 2] != 38)
			{
				playSound(-2);
				selectMenuItem(menuItems[menuItems.length - 2]);
			}
		} else
		if((keysPressed & 0x10000) != 0)
		{
			if(menuItems[menuItems.length - 1] != 38)
			{
				playSound(-2);
				selectMenuItem(menuItems[menuItems.length - 1]);
			}
		} else
		if((keysPressed & 0x4020) != 0 && menuNavCount > 0)
		{
			playSound(-2);
			selectMenuItem(menuItems[menuSelection]);
		}
		// The timeout check runs every frame, so a pause of more than 2 s between correct keys
		// also restarts the sequence.
		if(currentMenu == 0 || currentMenu == 5)
		{
			long now;
			if((now = System.currentTimeMillis()) - cheatTime > 2000L)
			{
				cheatTime = now;
				cheatStep = 0;
			}
			if(keysPressed != 0)
			{
				if((keysPressed & cheatSequence[cheatStep]) != 0)
				{
					cheatTime = now;
					cheatStep++;
					if(cheatStep == cheatSequence.length)
					{
						cheatStep = 0;
						toggleCheat();
						if(cheatUnlocked)
							showMessage(getText(1, 73), 3000L, screenState);
						else
							showMessage(getText(1, 74), 3000L, screenState);
						enterMenu(currentMenu, 1);
						stateTicks = 0;
						return;
					}
				} else
				{
					cheatTime = now;
					cheatStep = 0;
				}
			}
		}
	}

	/**
	 * Performs one menu action code; disabled items do nothing. Codes 0 to 7 open submenus or
	 * screens, 8 to 11 start story or survival play, 12, 14 and 16 toggle and save options, 22
	 * resumes, 23 restarts, 24 leaves play, 26 exits, 27 and 31 go back, 29 and 30 choose sound,
	 * and 32 acts on the highlighted entry.
	 */
	private static void selectMenuItem(int item)
	{
		if((item & 0x10000) != 0)
			return;
		switch(item & 0xffff)
		{
			case 0:
			case 36:
				pushMenu(0);
				return;

			case 1:
				updateMenuLocks();
				pushMenu(1);
				return;

			case 2:
				updateMenuLocks();
				pushMenu(2);
				return;

			case 3:
				pushMenu(3);
				return;

			case 4:
				pushScreen();
				screenState = 7;
				return;

			case 5:
				pushMenu(4);
				return;

			case 6:
				pushScreen();
				buildCreditsLayout();
				return;

			case 7:
				pushMenu(6);
				menuSelection = 2;
				return;

			case 8:
				pushScreen();
				timedMode = false;
				screenState = 11;
				return;

			case 9:
				pushScreen();
				timedMode = false;
				screenState = 15;
				return;

			case 10:
				pushScreen();
				timedMode = true;
				// Item 10 starts a new survival run from level 1; item 11 continues from the saved
				// survival level.
				resetSurvival(1);
				screenState = 14;
				return;

			case 11:
				pushScreen();
				timedMode = true;
				screenState = 14;
				return;

			case 12:
				soundOn = !soundOn;
				if(soundOn)
					playSound(-2);
				else
					stopSounds();
				saveProgress(true);
				stateTicks = 0;
				return;

			case 14:
				subtitlesOn = !subtitlesOn;
				if(subtitlesOn)
					playSound(-1);
				saveProgress(true);
				stateTicks = 0;
				return;

			case 16:
				hintsOn = !hintsOn;
				saveProgress(true);
				stateTicks = 0;
				if(!hintsOn)
				{
					clearHint();
					return;
				}
				break;

			case 18:
				pushScreen();
				openCinematics(0, -1);
				return;

			case 19:
				pushScreen();
				openCinematics(1, -1);
				return;

			case 20:
				pushScreen();
				screenState = 9;
				rangeStart = 0;
				rangeEnd = 2;
				pageIndex = 0;
				return;

			case 22:
				lockInput(10);
				dirtyFlags = -1;
				hudDirty = -1;
				popScreen();
				return;

			case 23:
				lockInput(10);
				popScreen();
				if(timedMode)
				{
					resetSurvival(255);
					return;
				}
				startLevel(255);
				return;

			// Leaves play: unloads the level and pops the pause and game screens, plus one more
			// screen when the restored state is the level list and level 9 was selected. The 0 ms
			// message closes on the frame it first appears.
			case 24:
				unloadLevel();
				updateMenuLocks();
				if(screenState == 17)
					popScreen();
				if(screenState == 16)
					popScreen();
				if(screenState == 12 && selectedLevel == 9)
					popScreen();
				lockInput(10);
				showMessage(getText(1, 75), 0L, screenState);
				return;

			case 26:
				// State 0 ends the loop in run, which saves and exits.
				screenState = 0;
				return;

			case 27:
			case 31:
				popScreen();
				return;

			case 29:
				soundOn = true;
				playSound(2);
				saveProgress(true);
				screenState = 5;
				dirtyFlags = -1;
				lockInput(10);
				return;

			case 30:
				soundOn = false;
				saveProgress(true);
				screenState = 5;
				dirtyFlags = -1;
				lockInput(10);
				break;

			case 32:
				if(menuNavCount > 0)
				{
					selectMenuItem(menuItems[menuSelection]);
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Disables entry 1 of menu 2 (item 11) while survivalLevel is 1 or less, and entry 1 of menu 1
	 * (item 9) while only one level is unlocked.
	 */
	private static void updateMenuLocks()
	{
		if(survivalLevel <= 1)
			menuTable[2][1] |= 0x10000;
		else
			menuTable[2][1] &= ~0x10000;
		if(levelsUnlocked <= 1)
		{
			menuTable[1][1] |= 0x10000;
			return;
		}
		menuTable[1][1] &= ~0x10000;
	}

	/**
	 * Draws the menu backdrop into g: menu level 11 (loaded first if another level is in memory)
	 * from map row 1 down at 20 pixels per cell, then black bars over the top 70 and bottom 30
	 * pixels, and the logo.
	 */
	private static void drawMenuBackground(Graphics g)
	{
		setClip(g, 0, 0, 352, 416);
		if(loadedLevel != 11)
		{
			unloadLevel();
			loadLevel(11);
		}
		if(loadedLevel == 11)
		{
			for(int row = 1; row < mapHeight; row++)
			{
				int cell = row * mapWidth;
				int y = row * 20;
				for(int column = 0; column < mapWidth; column++)
				{
					drawCell(g, cell, column * 20, y);
					cell++;
				}
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, 352, 70);
		g.fillRect(0, 386, 352, 30);
		if(uiSprites != null && uiSprites[0] != null)
			uiSprites[0].draw(g, 0, 176, 4, 0, 0, 0);
	}

	/**
	 * The menu image is composed into backBuffer on tick 1 only; later frames copy it and draw the
	 * highlight on top. Any change to the labels must reset stateTicks to 0, as the option toggles
	 * do, so the image is composed again.
	 */
	private static void drawMainMenu()
	{
		stateTicks++;
		if(stateTicks == 1)
		{
			System.gc();
			drawMenuBackground(backGraphics);
			drawMenuItems(backGraphics, 210);
			clipBuffer(0, 0, 352, 416);
			drawSoftKeys(backGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
		}
		clipScreen(0, 0, 352, 416);
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
		drawMenuCursor(currentGraphics, 210);
		handleMenuInput();
	}

	/**
	 * Turning the cheat on unlocks all cards and rewards, 10 levels and 15 survival levels;
	 * turning it off resets these to their starting values and restarts the survival run. The
	 * result is saved either way.
	 */
	private static void toggleCheat()
	{
		if(cheatUnlocked)
		{
			cheatUnlocked = false;
			Actor.unlockMask = 1;
			rewardFlags = 0;
			levelsUnlocked = 1;
			survivalUnlocked = 1;
			resetSurvival(1);
		} else
		{
			cheatUnlocked = true;
			Actor.unlockMask = 65535;
			rewardFlags = 65535;
			levelsUnlocked = 10;
			if(levelsUnlocked >= 12)
				levelsUnlocked = 11;
			survivalUnlocked = 15;
		}
		saveProgress(true);
	}

	/**
	 * High score table, composed into backBuffer on tick 1. Row i is labelled with chapter i / 3 +
	 * 1 and level i % 3 + 1, so row 4 reads 2.2, and its rank text comes from that level's
	 * thresholds. The right soft key returns.
	 */
	private static void drawHighScores()
	{
		stateTicks++;
		if((keysPressed & 0x10000) != 0)
		{
			playSound(-2);
			popScreen();
			dirtyFlags = -1;
			return;
		}
		if(stateTicks == 1)
		{
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 352, 416);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			drawSeparator(backGraphics, 90);
			fontSprite.paletteIndex = 1;
			fontSprite.drawString(backGraphics, getText(0, 4), 176, 52, 17);
			fontSprite.paletteIndex = 0;
			for(int i = 0; i < 10; i++)
			{
				fontSprite.drawString(backGraphics, new StringBuffer().append("").append(i / 3 + 1).toString(), 35, 100 + i * 24, 17);
				fontSprite.drawString(backGraphics, ".", 45, 100 + i * 24, 17);
				fontSprite.drawString(backGraphics, new StringBuffer().append("").append(i % 3 + 1).toString(), 53, 100 + i * 24, 17);
				fontSprite.drawString(backGraphics, new StringBuffer().append("").append(highScores[i]).toString(), 165, 100 + i * 24, 24);
				int rank;
				if(highScores[i] < rankLowScores[i])
					rank = 107;
				else
				if(highScores[i] < rankHighScores[i])
					rank = 108;
				else
					rank = 109;
				fontSprite.drawString(backGraphics, getText(1, rank), 280, 100 + i * 24, 17);
			}
			drawSeparator(backGraphics, 350);
			fontSprite.drawString(backGraphics, new StringBuffer().append(getText(1, 55)).append(bestScore).toString(), 176, 370, 17);
			drawSoftKeys(backGraphics, 38, 31);
		}
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * Opens the cinematics viewer. Group 0 shows scenes 0 to 6 and group 1 scenes 7 to 15; single
	 * >= 0 plays that one scene as a cutscene between levels. Outside menu level 11 it drops the
	 * level and loads only the scene table from /l0b chunk 23. It also places the camera at a
	 * fixed position for the scenes.
	 */
	private static void openCinematics(int group, int single)
	{
		if(loadedLevel != 11)
		{
			unloadLevel();
			openResource("/l0b", false);
			sceneScript = getChunk(23, false);
			closeResource();
		}
		camTargetX = 0;
		camTargetY = -5939;
		cameraActor.x = camTargetX;
		cameraActor.y = camTargetY;
		if(group == 0)
		{
			rangeStart = 0;
			rangeEnd = 6;
		} else
		{
			rangeStart = 7;
			rangeEnd = 15;
		}
		if(single != -1)
		{
			rangeStart = single;
			rangeEnd = single;
			playSound(7);
		}
		pageIndex = rangeStart;
		screenState = 8;
		stateTicks = 0;
		startScene(pageIndex);
	}

	/**
	 * Cinematics frame. A scene that has ended is started again, so it loops. In single mode the
	 * right soft key ends it and goes on to the next level, or back to main menu after scene 15.
	 * In gallery mode the right soft key returns, and the left and right key groups change scene
	 * with wraparound.
	 */
	private static void drawCinematics()
	{
		stateTicks++;
		if(!inGameScene)
			startScene(pageIndex);
		if(rangeStart == rangeEnd)
		{
			if((keysPressed & 0x10000) != 0)
			{
				playSound(-2);
				endScene();
				if(rangeStart == 15)
				{
					unloadLevel();
					while(currentMenu != 0)
						popScreen();
				} else
				{
					selectedLevel++;
					screenState = 15;
					stateTicks = 0;
				}
				return;
			}
		} else
		{
			if((keysPressed & 0x10000) != 0)
			{
				playSound(-2);
				endScene();
				popScreen();
				return;
			}
			if((keysPressed & 0x1010) != 0)
			{
				playSound(-2);
				endScene();
				pageIndex--;
				if(pageIndex < rangeStart)
					pageIndex = rangeEnd;
				startScene(pageIndex);
				stateTicks = 1;
			} else
			if((keysPressed & 0x2040) != 0)
			{
				playSound(-2);
				endScene();
				pageIndex++;
				if(pageIndex > rangeEnd)
					pageIndex = rangeStart;
				startScene(pageIndex);
				stateTicks = 1;
			}
		}
		if(inGameScene)
		{
			sceneMode = 0;
			stepScene();
		}
		// On the first frame of a scene the card is composed: the menu map from row 4, the frame,
		// the separators and a caption. Scenes 0 to 6 show text 80 + page; scenes 7 to 15 need
		// unlock bit 1 << (page - 7), so scene 9 needs bit 4, and show a locked text otherwise.
		if(stateTicks == 1)
		{
			cardReady = true;
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 352, 416);
			if(loadedLevel == 11)
			{
				for(int row = 4; row < mapHeight; row++)
				{
					int cell = row * mapWidth;
					int y = row * 20;
					for(int column = 0; column < mapWidth; column++)
					{
						drawCell(backGraphics, cell, column * 20, y);
						cell++;
					}
				}
			}
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 386, 352, 30);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			drawSeparator(backGraphics, 74);
			drawSeparator(backGraphics, 388);
			if(pageIndex >= 0 && pageIndex < 7)
			{
				fontSprite.setStyle(1);
				fontSprite.paletteIndex = 0;
				fontSprite.drawText(backGraphics, getText(1, 80 + pageIndex), 176, 40, 3);
				fontSprite.reset();
			} else
			if(pageIndex >= 7 && pageIndex <= 15)
			{
				int bit = 0;
				switch(pageIndex)
				{
					case 7:
						bit = 1;
						break;

					case 8:
						bit = 2;
						break;

					case 9:
						bit = 4;
						break;

					case 10:
						bit = 8;
						break;

					case 11:
						bit = 16;
						break;

					case 12:
						bit = 32;
						break;

					case 13:
						bit = 64;
						break;

					case 14:
						bit = 128;
						break;

					case 15:
						bit = 256;
						break;

					default:
						break;
				}
				if((Actor.unlockMask & bit) == 0)
				{
					cardReady = false;
				} else
				{
					fontSprite.paletteIndex = 0;
					fontSprite.drawText(backGraphics, getText(1, 96 + pageIndex - 7), 176, 40, 3);
				}
			}
			if(!cardReady)
			{
				fontSprite.paletteIndex = 2;
				fontSprite.drawText(backGraphics, getText(1, 105), 176, 40, 3);
			}
			if(rangeStart == rangeEnd)
			{
				fontSprite.paletteIndex = 2;
				fontSprite.drawString(backGraphics, getText(1, 106), 176, 80, 17);
				drawSoftKeys(backGraphics, 38, 34);
			} else
			{
				drawPageCounter();
			}
		}
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
		if(inGameScene && cardReady)
		{
			clipScreen(0, 65, 352, 339);
			drawSceneActors();
			// Scene 12 draws the spark effect around a fixed player position once more than 30
			// opcodes have run.
			if(pageIndex == 12 && executedOps > 30)
			{
				playerActor.x = 31488;
				playerActor.y = 53760;
				drawSparks();
			}
			clipScreen(0, 0, 352, 416);
		}
	}

	/**
	 * Help pager over text 77 + page, composed into backBuffer again whenever the page changes
	 * (stateTicks reset to 1).
	 */
	private static void drawHelpPages()
	{
		stateTicks++;
		if((keysPressed & 0x10000) != 0)
		{
			playSound(-2);
			popScreen();
			dirtyFlags = -1;
			return;
		}
		if((keysPressed & 0x1010) != 0)
		{
			playSound(-2);
			pageIndex--;
			if(pageIndex < rangeStart)
				pageIndex = rangeEnd;
			stateTicks = 1;
		} else
		if((keysPressed & 0x2040) != 0)
		{
			playSound(-2);
			pageIndex++;
			if(pageIndex > rangeEnd)
				pageIndex = rangeStart;
			stateTicks = 1;
		}
		if(stateTicks == 1)
		{
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 352, 416);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			fontSprite.drawText(backGraphics, getText(1, 77 + pageIndex), 176, 48, 17);
			drawPageCounter();
		}
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * Draws the page arrows and "page of total"; scene 8 in the range 7..15 reads 2 / 9.
	 */
	private static void drawPageCounter()
	{
		levelSprites[9].draw(backGraphics, 4, 152, 402, 0, 0, 0);
		levelSprites[9].draw(backGraphics, 0, 200, 402, 0, 0, 0);
		backGraphics.setColor(-16777216);
		backGraphics.fillRect(152, 399, 49, 17);
		fontSprite.paletteIndex = 0;
		fontSprite.drawString(backGraphics, new StringBuffer().append("").append(pageIndex - rangeStart + 1).append(" / ").append(rangeEnd - rangeStart + 1).toString(), 176, 410, 33);
		drawSoftKeys(backGraphics, 38, 31);
	}

	/**
	 * Lays out 49 credit entries (bank 1 texts 110 to 158). An empty text adds an 18-pixel gap,
	 * one starting with '*' a 30-pixel gap and one starting with '-' a 6-pixel gap; any other text
	 * is placed at the running y, which then advances by 18. Then it opens the credits screen with
	 * a cleared buffer.
	 */
	public static final void buildCreditsLayout()
	{
		rowYPositions = new int[49];
		int y = 0;
		for(int i = 0; i < 49; i++)
		{
			rowYPositions[i] = -1;
			String text;
			if((text = getText(1, 110 + i)).length() == 0)
				y += 18;
			else
			if(text.charAt(0) == '*')
				y += 30;
			else
			if(text.charAt(0) == '-')
				y += 6;
			else
			{
				rowYPositions[i] = y;
				y += 18;
			}
		}
		// Total height plus 100 pixels of blank space, rounded down to a multiple of 16: 1000
		// becomes 1088.
		totalRowsHeight = y + 100 & ~0xf;
		creditsScroll = 0;
		lastDrawnRow = -1;
		bufferRow = 0;
		creditsSpeed = 512;
		stateTicks = 0;
		dirtyFlags = -1;
		screenState = 10;
		clipBuffer(0, 0, 380, 420);
		backGraphics.setColor(-16777216);
		backGraphics.fillRect(0, 0, 380, 420);
	}

	/**
	 * Scrolls the credits through a 280-pixel ring of 28 bands, each 10 pixels high, in
	 * backBuffer. Only when the scroll enters a new 10-pixel row is one band cleared and the
	 * entries overlapping it drawn. Then the 270-pixel window at y 73 is copied to the screen, in
	 * two parts when it wraps around the ring.
	 */
	private static void drawCredits()
	{
		stateTicks++;
		if((keysPressed & 0x10000) != 0)
		{
			rowYPositions = null;
			playSound(-2);
			popScreen();
			return;
		}
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			clipScreen(0, 0, 352, 416);
			currentGraphics.setColor(-16777216);
			currentGraphics.fillRect(0, 0, 352, 416);
			drawSeparator(currentGraphics, 72);
			drawSeparator(currentGraphics, 343);
			drawSoftKeys(currentGraphics, 38, 31);
		}
		int targetSpeed = keysDown == 0 ? 512 : 2048;
		// Speed eases a quarter of the way each frame towards 512 (2 pixels per frame), or 2048 (8
		// pixels) while a key is held; from 512 the next value is 896, a 3-pixel step.
		creditsSpeed = (3 * creditsSpeed + targetSpeed) / 4;
		int drawn = 0;
		creditsScroll += creditsSpeed >> 8;
		if(creditsScroll >= totalRowsHeight)
		{
			lastDrawnRow = -1;
			creditsScroll = 0;
		}
		int row = creditsScroll / 10;
		int scrollPx = creditsScroll % 10;
		if(row != lastDrawnRow)
		{
			lastDrawnRow = row;
			bufferRow++;
			if(bufferRow == 28)
				bufferRow = 0;
			int bandY;
			if((bandY = (bufferRow - 1) * 10) < 0)
				bandY += 280;
			clipBuffer(0, bandY, 352, 10);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, bandY, 352, 10);
			int top = row * 10;
			for(int line = 0; line < 49; line++)
			{
				int lineY;
				if((lineY = rowYPositions[line]) >= 0 && lineY + 18 >= top)
				{
					if(lineY > top + 10)
						break;
					String text = getText(1, 110 + line);
					if(line == 2)
						text = new StringBuffer().append(text).append(appVersion).toString();
					fontSprite.paletteIndex = 0;
					fontSprite.drawString(backGraphics, text, 176, bandY + lineY - top, 17);
					drawn++;
				}
			}
		}
		if(drawn == 0)
		{
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, "Prince of Persia", 176, 208, 17);
		}
		// Example: bufferRow 25 and scrollPx 4 give visible 26, so buffer rows 254 to 279 fill
		// screen rows 73 to 98 and buffer rows 0 to 243 fill the rest.
		int bufferY = bufferRow * 10;
		int remaining;
		int visible;
		if((visible = (remaining = 280 - bufferY) - scrollPx) > 0)
		{
			if(visible > 270)
				visible = 270;
			clipScreen(0, 73, 352, visible);
			currentGraphics.drawImage(backBuffer, 0, 73 - scrollPx - bufferY, 20);
		}
		if(visible < 270)
		{
			clipScreen(0, 73 + visible, 352, 270 - visible);
			currentGraphics.drawImage(backBuffer, 0, 73 + visible, 20);
		}
		clipScreen(0, 0, 352, 416);
	}

	/**
	 * Chapter list: maxChapter = (levelsUnlocked - 1) / 3, so 5 unlocked levels allow chapters 0
	 * and 1. With one level unlocked it goes straight to the level list. The select keys push this
	 * screen and open the level list for the highlighted chapter.
	 */
	private static void drawChapterMenu()
	{
		if(stateTicks == 0)
		{
			maxChapter = (levelsUnlocked - 1) / 3;
			chapter = selectedLevel / 3;
		}
		if(levelsUnlocked < 2)
		{
			screenState = 12;
			drawLevelMenu();
			return;
		}
		if((keysPressed & 0xc020) != 0)
		{
			playSound(-2);
			pushScreen();
			screenState = 12;
			return;
		}
		if((keysPressed & 0x10000) != 0)
		{
			playSound(-2);
			popScreen();
			return;
		}
		if((keysPressed & 0x404) != 0)
		{
			playSound(-2);
			chapter--;
			if(chapter < 0)
				chapter = maxChapter;
		}
		if((keysPressed & 0x900) != 0)
		{
			playSound(-2);
			chapter++;
			if(chapter > maxChapter)
				chapter = 0;
		}
		stateTicks++;
		if(stateTicks == 1)
		{
			drawMenuBackground(backGraphics);
			fontSprite.paletteIndex = 6;
			fontSprite.drawString(backGraphics, getText(1, 0), 176, 86, 17);
			drawSeparator(backGraphics, 110);
			for(int i = 0; i < 4; i++)
				drawChapterTitle(backGraphics, 125 + 45 * i, i, i > maxChapter ? 7 : 8);
		}
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
		drawChapterTitle(currentGraphics, 125 + 45 * chapter, chapter, 9);
		cursorBlink++;
		drawSoftKeys(currentGraphics, 32, 31);
	}

	private static void drawChapterTitle(Graphics g, int y, int index, int palette)
	{
		fontSprite.paletteIndex = palette;
		fontSprite.drawString(g, getText(1, 1 + index), 176, y, 17);
		fontSprite.drawString(g, getText(1, 5 + index), 176, y + 12, 17);
	}

	/**
	 * Level list for the chosen chapter, limited to unlocked levels; chapter 1 with 5 unlocked
	 * levels offers levels 3 and 4. Chapter 3, or only one unlocked level, skips the list and
	 * starts loading. savedLevel is cleared so that unloadLevel drops any checkpoint.
	 */
	private static void drawLevelMenu()
	{
		timedMode = false;
		int first = chapter * 3;
		int last;
		if((last = (chapter + 1) * 3 - 1) > levelsUnlocked - 1)
			last = levelsUnlocked - 1;
		if(stateTicks == 0)
		{
			if(selectedLevel < first)
				selectedLevel = first;
			if(selectedLevel > last)
				selectedLevel = last;
		}
		if(chapter != 3 && levelsUnlocked >= 2)
		{
			if((keysPressed & 0xc020) != 0)
			{
				playSound(-2);
				pushScreen();
				savedLevel = -1;
				screenState = 15;
				return;
			}
			if((keysPressed & 0x10000) != 0)
			{
				playSound(-2);
				popScreen();
				return;
			}
			if((keysPressed & 0x404) != 0)
			{
				playSound(-2);
				selectedLevel--;
				if(selectedLevel < first)
					selectedLevel = last;
			}
			if((keysPressed & 0x900) != 0)
			{
				playSound(-2);
				selectedLevel++;
				if(selectedLevel > last)
					selectedLevel = first;
			}
			stateTicks++;
			if(stateTicks == 1)
			{
				drawMenuBackground(backGraphics);
				drawChapterTitle(backGraphics, 99, chapter, 6);
				fontSprite.paletteIndex = 6;
				fontSprite.drawString(backGraphics, getText(1, 9), 176, 146, 17);
				drawSeparator(backGraphics, 173);
				for(int i = 0; i < 3; i++)
				{
					fontSprite.paletteIndex = i + first > last ? 7 : 8;
					fontSprite.drawString(backGraphics, getText(1, 10 + i + first), 176, 184 + 22 * i, 17);
				}
			}
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
			int row = selectedLevel - first;
			fontSprite.paletteIndex = 9;
			fontSprite.drawString(currentGraphics, getText(1, 10 + selectedLevel), 176, 184 + 22 * row, 17);
			cursorBlink++;
			drawSoftKeys(currentGraphics, 32, 31);
			return;
		}
		savedLevel = -1;
		screenState = 15;
		drawLevelLoading();
	}

	/**
	 * Survival loading. Tick 1 frees the old level and draws the text, tick 2 loads level 10
	 * (which blocks for the whole frame), and later ticks blink a prompt until a key starts play.
	 */
	private static void drawSurvivalLoading()
	{
		stateTicks++;
		if(stateTicks == 1)
		{
			unloadLevel();
			System.gc();
		}
		if(stateTicks == 1 || dirtyFlags != 0)
		{
			clipScreen(0, 0, 352, 416);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, getText(1, 68), 347, 411, 40);
			fontSprite.paletteIndex = 8;
			fontSprite.drawString(currentGraphics, getText(1, 44), 176, 208, 17);
		}
		if(stateTicks == 2)
		{
			lastFrameTime = System.currentTimeMillis();
			loadLevel(10);
			saveProgress(true);
			lockInput(10);
		}
		if(stateTicks > 2)
		{
			currentGraphics.setColor(-16777216);
			currentGraphics.fillRect(0, 386, 352, 30);
			if(stateTicks % 8 > 4)
			{
				fontSprite.paletteIndex = 0;
				fontSprite.drawString(currentGraphics, getText(1, 159), 176, 411, 33);
			}
			if(keysDown != 0)
				resetSurvival(2);
		}
	}

	/**
	 * Flag 1 restarts the run: level 1, full health and energy, 600 frames (1:00) and no score.
	 * Flag 2 enters gameplay at the level intro phase and starts the music. 255 does both.
	 */
	private static void resetSurvival(int flags)
	{
		if((flags & 1) != 0)
		{
			survivalLevel = 1;
			savedHealth = 100;
			savedEnergy = 100;
			savedTime = 600;
			savedScore = 0;
		}
		if((flags & 2) != 0)
		{
			lockInput(10);
			fullRedraw = true;
			clearScreenPending = true;
			screenState = 16;
			survivalPhase = 0;
			phaseTimer = 0;
			playSound(3);
		}
	}

	/**
	 * Story level loading: tick 1 frees memory, tick 2 loads selectedLevel, spawns its actors and
	 * saves, and any key afterwards enters play.
	 */
	private static void drawLevelLoading()
	{
		stateTicks++;
		if(stateTicks == 1)
		{
			unloadLevel();
			System.gc();
		}
		if(stateTicks == 1 || dirtyFlags != 0)
		{
			clipScreen(0, 0, 352, 416);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, getText(1, 68), 347, 411, 40);
			chapter = selectedLevel / 3;
			drawChapterTitle(currentGraphics, 56, chapter, 8);
			fontSprite.paletteIndex = 8;
			fontSprite.drawString(currentGraphics, getText(1, 10 + selectedLevel), 176, 220, 17);
		}
		if(stateTicks == 2)
		{
			lastFrameTime = System.currentTimeMillis();
			loadLevel(selectedLevel);
			startLevel(2);
			saveProgress(true);
			lockInput(10);
		}
		if(stateTicks > 2)
		{
			currentGraphics.setColor(-16777216);
			currentGraphics.fillRect(0, 389, 352, 27);
			if(stateTicks % 8 > 4)
			{
				fontSprite.paletteIndex = 0;
				fontSprite.drawString(currentGraphics, getText(1, 159), 176, 411, 33);
			}
			if(keysDown != 0)
				startLevel(4);
		}
	}

	/**
	 * Flag 1 clears the checkpoint and actor lists. Flag 2 spawns the level script and zeroes the
	 * level statistics. Flag 4 enters gameplay and starts the level's sound: 5 for levels 0 and 1,
	 * 4 for levels 4 and 7, 3 for the rest. A restart passes 255.
	 */
	private static void startLevel(int flags)
	{
		if((flags & 1) != 0)
		{
			clearCheckpoint();
			clearActorLists();
		}
		if((flags & 2) != 0)
		{
			spawnActors();
			deathCount = 0;
			bonusCount = 0;
			collectedCount = 0;
			levelTime = 0;
		}
		if((flags & 4) != 0)
		{
			lockInput(10);
			fullRedraw = true;
			clearScreenPending = true;
			screenState = 16;
			switch(selectedLevel)
			{
				case 0:
				case 1:
					playSound(5);
					return;

				case 4:
				case 7:
					playSound(4);
					return;

				default:
					playSound(3);
					break;
			}
		}
	}

	/**
	 * Survival phases: 0 level intro, 1 play, 2 results, 3 final ending.
	 */
	private static void updateSurvival()
	{
		switch(survivalPhase)
		{
			case 0:
				updateSurvivalIntro();
				return;

			case 1:
				updateSurvivalPlay();
				return;

			case 2:
				updateSurvivalResults();
				return;

			case 3:
				updateSurvivalEnding();
				break;

			default:
				break;
		}
	}

	/**
	 * On the first frame it spawns the survival map. spawnActors with survivalLevel 0 spawns the
	 * records before the first section marker, then with the real level it spawns that level's
	 * section into the same lists. The carried-over health (at least 1), energy, time and score
	 * are applied. A banner shows the level and time for 20 frames and a second text until frame
	 * 30; select skips each part.
	 */
	private static void updateSurvivalIntro()
	{
		phaseTimer++;
		if(phaseTimer == 1)
		{
			clearCheckpoint();
			clearActorLists();
			int level = survivalLevel;
			survivalLevel = 0;
			spawnActors();
			survivalLevel = level;
			spawnActors();
			if(savedHealth <= 0)
				savedHealth = 1;
			playerActor.health = savedHealth;
			playerActor.stats[5] = savedEnergy;
			timeLeft = savedTime;
			score = savedScore;
			saveProgress(true);
		}
		updateCameraTarget();
		drawWorld();
		drawHud();
		if(phaseTimer < 20)
		{
			if((keysPressed & 0x4020) != 0)
				phaseTimer = 20;
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, getText(1, 44), 176, 183, 17);
			fontSprite.drawString(currentGraphics, new StringBuffer().append(getText(1, 45)).append(" ").append(survivalLevel).append("/").append(15).toString(), 176, 198, 17);
			int minutes = timeLeft / 10 / 60;
			int seconds = timeLeft / 10 % 60;
			fontSprite.drawString(currentGraphics, new StringBuffer().append(getText(1, 60)).append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 176, 213, 17);
			return;
		}
		if(phaseTimer < 30)
		{
			if((keysPressed & 0x4020) != 0)
				phaseTimer = 30;
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, getText(1, 62), 176, 198, 17);
			return;
		}
		survivalPhase = 1;
		survivalPickups = 0;
		timeBonus = 0;
		roundPoints = 0;
		endState = 0;
		phaseTimer = 0;
	}

	/**
	 * Play phase: the clock and logic run every frame. The run ends when the death animation
	 * finishes or the time reaches 0, and the end panel then waits for a soft key.
	 */
	private static void updateSurvivalPlay()
	{
		if(!inGameScene && endState == 0 && (keysPressed & 0x10000) != 0)
		{
			playSound(-2);
			pushScreen();
			screenState = 17;
			enterMenu(5, 1);
			dirtyFlags = -1;
			return;
		}
		timeBonus++;
		if(timeLeft > 0)
			timeLeft--;
		updateLogic();
		updateCameraTarget();
		drawWorld();
		drawHud();
		updateActors();
		if(endState == 0)
		{
			if(playerActor.state == 9 && playerActor.isDone())
			{
				endState = 1;
				playSound(6);
			}
			if(timeLeft == 0)
			{
				endState = 2;
				playSound(6);
			}
		}
		if(endState != 0)
		{
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 358, 352, 58);
			currentGraphics.setColor(7829367);
			currentGraphics.drawLine(0, 357, 352, 357);
			currentGraphics.setColor(16777215);
			currentGraphics.drawLine(0, 356, 352, 356);
			fontSprite.paletteIndex = 0;
			fontSprite.drawText(currentGraphics, getText(1, 63 + endState - 1), 176, 383, 3);
			drawSoftKeys(currentGraphics, 23, 24);
			// The left soft key restarts the run from level 1. The right soft key ends the run and
			// returns to the menu.
			if((keysPressed & 0x10000) != 0)
			{
				resetSurvival(1);
				playSound(-2);
				selectMenuItem(24);
				return;
			}
			if((keysPressed & 0x8000) != 0)
				resetSurvival(255);
			return;
		}
		// A survival level is cleared when no enemy or exit actors remain. It then shows a 10
		// frame banner before the results.
		if(phaseTimer == 0 && (enemyCount == 0 && exitCount == 0 || cheatUnlocked && (keysPressed & 0x80) != 0))
			phaseTimer = 10;
		if(phaseTimer > 0)
		{
			fontSprite.paletteIndex = 0;
			fontSprite.drawString(currentGraphics, new StringBuffer().append(getText(1, 57)).append(survivalLevel).append(getText(1, 58)).toString(), 176, 198, 17);
			phaseTimer--;
			if(phaseTimer == 0)
			{
				survivalPhase = 2;
				lockInput(10);
			}
		}
	}

	/**
	 * The first frame scores the level. timeBonus is the seconds left, and roundPoints = 1000 *
	 * level + 100 * seconds + 100 * pickups; level 3 with timeLeft 250 and 2 pickups gives 3000 +
	 * 2500 + 200 = 5700. 400 frames (40 s) are added to the clock, and health, energy, time and
	 * score are carried to the next level.
	 */
	private static void updateSurvivalResults()
	{
		if(phaseTimer == 0)
		{
			phaseTimer = 1;
			timeBonus = timeLeft / 10;
			roundPoints = 1000 * survivalLevel + 100 * timeBonus + 100 * survivalPickups;
			timeLeft += 400;
			score += roundPoints;
			if(bestScore < score)
			{
				bestScore = score;
				saveProgress(true);
			}
			savedHealth = playerActor.health;
			savedEnergy = playerActor.stats[5];
			savedTime = timeLeft;
			savedScore = score;
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 352, 416);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(backGraphics, 1, 176, 416, 0, 0, 0);
			fontSprite.paletteIndex = 12;
			fontSprite.drawString(backGraphics, new StringBuffer().append(getText(1, 57)).append(survivalLevel).append(getText(1, 58)).toString(), 176, 70, 17);
			fontSprite.paletteIndex = 0;
			drawStatLine(backGraphics, 95, getText(1, 59), 1000 * survivalLevel);
			drawStatLine(backGraphics, 110, new StringBuffer().append(getText(1, 49)).append(survivalPickups).toString(), 100 * survivalPickups);
			drawStatLine(backGraphics, 125, new StringBuffer().append(getText(1, 60)).append(timeBonus).append(getText(1, 51)).toString(), 100 * timeBonus);
			drawSeparator(backGraphics, 140);
			drawStatLine(backGraphics, 145, getText(1, 53), roundPoints);
			fontSprite.drawString(backGraphics, new StringBuffer().append(getText(1, 61)).append(40).append(getText(1, 51)).toString(), 176, 170, 17);
			fontSprite.drawString(backGraphics, new StringBuffer().append(getText(1, 56)).append(": ").append(score).toString(), 176, 195, 17);
			if(bestScore == score)
			{
				fontSprite.paletteIndex = 12;
				fontSprite.drawString(backGraphics, getText(1, 54), 176, 210, 17);
			}
			drawSoftKeys(backGraphics, 38, 34);
			dirtyFlags = -1;
		}
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
		}
		// On confirm: after level 15 the ending follows; when the level just cleared is at or past
		// survivalUnlocked the run ends with a message; otherwise the next level's intro starts.
		if((keysPressed & 0x14020) != 0)
		{
			lockInput(10);
			if(survivalLevel == 15)
			{
				resetSurvival(1);
				phaseTimer = 0;
				survivalPhase = 3;
				return;
			}
			if(survivalLevel >= survivalUnlocked)
			{
				resetSurvival(1);
				savedLevel = -1;
				unloadLevel();
				while(currentMenu != 0)
					popScreen();
				showMessage(getText(1, 69), 5000L, screenState);
				return;
			}
			survivalLevel++;
			survivalPhase = 0;
			phaseTimer = 0;
			hudDirty = -1;
		}
	}

	/**
	 * Final survival screen. The story picture is loaded from /s0 for this one draw and then
	 * dropped. On confirm, unlock bit 0x100 is set; the first time it also plays scene 15,
	 * otherwise it returns to main menu.
	 */
	private static void updateSurvivalEnding()
	{
		if(phaseTimer == 0)
		{
			phaseTimer = 1;
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 352, 416);
			openResource("/s0", false);
			byte[] data = getChunk(3, false);
			closeResource();
			uiSprites[3] = new Sprite();
			uiSprites[3].load(data, 0);
			uiSprites[3].draw(backGraphics, 0, 176, 208, 0, 0, 0);
			uiSprites[3] = null;
			System.gc();
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(backGraphics, 1, 176, 416, 0, 0, 0);
			fontSprite.paletteIndex = 0;
			fontSprite.drawText(backGraphics, getText(1, 72), 176, 392, 33);
			drawSoftKeys(backGraphics, 38, 34);
			dirtyFlags = -1;
		}
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
		}
		if((keysPressed & 0x14020) != 0)
		{
			playSound(-2);
			Actor.unlockMask |= 0x100;
			if((rewardFlags & 0x100) == 0)
			{
				rewardFlags |= 0x100;
				saveProgress(true);
				openCinematics(1, 15);
			} else
			{
				saveProgress(true);
				unloadLevel();
				while(currentMenu != 0)
					popScreen();
				showMessage(getText(1, 75), 0L, screenState);
			}
			lockInput(10);
			dirtyFlags = -1;
		}
	}

	/**
	 * Gameplay frame. With the cheat on, star refills health and energy. Survival has its own
	 * loop. Otherwise the right soft key pauses, and then logic, camera, world, HUD or scene bars,
	 * and actor ticks run in that order.
	 */
	private static void updateGameplay()
	{
		if(cheatUnlocked && endState == 0 && (keysPressed & 0x40000) != 0)
		{
			playerActor.health = 100;
			playerActor.stats[5] = 100;
			Actor.sparkOn = true;
		}
		if(timedMode)
		{
			updateSurvival();
			return;
		}
		if(!inGameScene && endState == 0 && (keysPressed & 0x10000) != 0)
		{
			playSound(-2);
			pushScreen();
			screenState = 17;
			enterMenu(5, 1);
			dirtyFlags = -1;
			return;
		}
		updateLogic();
		// Logic can finish the level and switch to the story screen, in which case nothing more is
		// drawn this frame.
		if(screenState != 16)
			return;
		updateCameraTarget();
		drawWorld();
		if(inGameScene)
		{
			drawSceneBars();
		} else
		{
			drawHud();
			if(endState == 0)
				levelTime++;
		}
		updateActors();
		if(clearScreenPending)
		{
			clearScreenPending = false;
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
			hudDirty = -1;
		}
		if(endState == 0 && playerActor.state == 9 && playerActor.isDone())
		{
			endState = 1;
			playSound(6);
		}
		if(endState == 1)
		{
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 358, 352, 58);
			currentGraphics.setColor(7829367);
			currentGraphics.drawLine(0, 357, 352, 357);
			currentGraphics.setColor(16777215);
			currentGraphics.drawLine(0, 356, 352, 356);
			fontSprite.paletteIndex = 0;
			fontSprite.drawText(currentGraphics, getText(1, 76), 176, 380, 3);
			drawSoftKeys(currentGraphics, 37, 24);
			if((keysPressed & 0x10000) != 0)
			{
				playSound(-2);
				selectMenuItem(24);
				return;
			}
			// A retry respawns from the checkpoint, because the lists are refilled by spawnActors
			// without clearing it; the second death on level 9 starts scene 1.
			if((keysPressed & 0x8000) != 0)
			{
				deathCount++;
				clearActorLists();
				spawnActors();
				startLevel(4);
				if(selectedLevel == 9 && deathCount == 2)
					startScene(1);
			}
			return;
		}
		if(cheatUnlocked && (keysPressed & 0x80) != 0)
		{
			finishLevel(0);
			return;
		}
	}

	/**
	 * Ticks actors for which isActive(1) holds, plus main-list actors with flag 0x40000000. While
	 * Actor.frozen is set, only the player ticks.
	 */
	private static void updateActors()
	{
		if(Actor.frozen)
		{
			playerActor.tick();
			return;
		}
		for(int i = 0; i < staticCount; i++)
		{
			if(staticActors[i].isActive(1))
				staticActors[i].tick();
		}
		for(int i = 0; i < actorCount; i++)
		{
			if((actors[i].flags & 0x40000000) != 0 || actors[i].isActive(1))
				actors[i].tick();
		}
		for(int i = 0; i < effectCount; i++)
		{
			if(effectActors[i].isActive(1))
				effectActors[i].tick();
		}
	}

	/**
	 * Pause frame. On a full redraw, the world and HUD are drawn and darkened with black diagonals
	 * every 2 pixels. The panel is composed into backBuffer at 76,118, overwriting map tiles
	 * there, so fullRedraw is set to rebuild the map after resuming. Each frame copies only the
	 * panel area and draws the highlight.
	 */
	private static void drawPauseMenu()
	{
		stateTicks++;
		if(stateTicks == 1 || dirtyFlags != 0)
		{
			System.gc();
			if(dirtyFlags != 0)
			{
				drawWorld();
				if(inGameScene)
					drawSceneBars();
				else
					drawHud();
				clipScreen(0, 0, 352, 416);
				currentGraphics.setColor(0);
				for(int x = -416; x < 352; x += 2)
					currentGraphics.drawLine(x, 0, x + 416, 416);
				uiSprites[2].draw(currentGraphics, 3, 176, 208, 0, 0, 0);
				drawSoftKeys(currentGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
				dirtyFlags = 0;
			}
			backGraphics.setColor(2826511);
			backGraphics.fillRect(76, 118, 200, 180);
			drawMenuItems(backGraphics, 208);
			backGraphics.setColor(4207126);
			backGraphics.drawRect(76, 118, 199, 179);
			uiSprites[2].draw(backGraphics, 3, 176, 208, 0, 0, 0);
			fullRedraw = true;
			hudDirty = -1;
		}
		clipScreen(76, 118, 200, 180);
		currentGraphics.drawImage(backBuffer, 0, 0, 20);
		drawMenuCursor(currentGraphics, 208);
		handleMenuInput();
	}

	/**
	 * Marks the level done. Levels 0 to 6 set unlock bit 2 << level, so level 3 sets 16. Progress
	 * is saved and the story screen opens with stateTicks -1, so its first frame runs at 0.
	 */
	private static void finishLevel(int unused)
	{
		if(inGameScene)
			endScene();
		int bit = 0;
		switch(selectedLevel)
		{
			case 0:
				bit = 2;
				break;

			case 1:
				bit = 4;
				break;

			case 2:
				bit = 8;
				break;

			case 3:
				bit = 16;
				break;

			case 4:
				bit = 32;
				break;

			case 5:
				bit = 64;
				break;

			case 6:
				bit = 128;
				break;

			default:
				break;
		}
		Actor.unlockMask |= bit;
		saveProgress(true);
		screenState = 18;
		stateTicks = -1;
	}

	/**
	 * Story pages after a level. Levels 0, 1, 2, 4, 5, 8 and 9 map to stories 0 to 6; any other
	 * level goes straight to the summary. Tick 0 frees the level and composes the picture and
	 * frame. Each key press shows the next page, text storyTextBase + page, and after the last
	 * page the summary opens.
	 */
	private static void drawStoryScreen()
	{
		stateTicks++;
		System.gc();
		if(stateTicks == 0)
		{
			storyIndex = -1;
			storyPage = 0;
			if(selectedLevel == 0)
				storyIndex = 0;
			if(selectedLevel == 1)
				storyIndex = 1;
			if(selectedLevel == 2)
				storyIndex = 2;
			if(selectedLevel == 4)
				storyIndex = 3;
			if(selectedLevel == 5)
				storyIndex = 4;
			if(selectedLevel == 8)
				storyIndex = 5;
			if(selectedLevel == 9)
				storyIndex = 6;
			if(storyIndex < 0)
			{
				screenState = 19;
				stateTicks = -1;
				return;
			}
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 352, 416);
			unloadLevel();
			openResource("/s0", false);
			byte[] data = getChunk(3, false);
			closeResource();
			uiSprites[3] = new Sprite();
			uiSprites[3].load(data, 0);
			uiSprites[3].draw(backGraphics, storyImageFrames[storyIndex], 176, 192, 0, 0, 0);
			uiSprites[3] = null;
			System.gc();
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(backGraphics, 1, 176, 416, 0, 0, 0);
		}
		if(stateTicks == 1)
			playSound(2);
		if(keysPressed != 0)
		{
			storyPage++;
			if(storyPage >= storyPageCounts[storyIndex])
			{
				screenState = 19;
				stateTicks = -1;
				return;
			}
			stateTicks = 1;
		}
		if(stateTicks == 1 || dirtyFlags != 0)
		{
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
			fontSprite.paletteIndex = 8;
			fontSprite.drawText(currentGraphics, getText(1, storyTextBase[storyIndex] + storyPage), 176, 382, 33);
			drawSoftKeys(currentGraphics, 38, 34);
		}
	}

	/**
	 * Draws the label left-aligned at x 10 and the value right-aligned at x 342.
	 */
	private static void drawStatLine(Graphics g, int y, String label, int value)
	{
		fontSprite.drawString(g, label, 10, y, 20);
		fontSprite.drawString(g, new StringBuffer().append("").append(value).toString(), 342, y, 24);
	}

	/**
	 * Level summary. Score = 1000 * (level + 1) + 50 * bonuses + 100 * pickups - levelTime / 10 -
	 * 500 * deaths, floored at 0; level 2 with 4 bonuses, 3 pickups, 1200 frames and 1 death gives
	 * 3000 + 200 + 300 - 120 - 500 = 2880. A better score is saved, and the next level is
	 * unlocked, up to 10.
	 */
	private static void drawLevelSummary()
	{
		stateTicks++;
		if(stateTicks == 0)
		{
			levelScore = 1000 * (1 + selectedLevel) + 50 * bonusCount + 100 * collectedCount - levelTime / 10 - 500 * deathCount;
			if(levelScore < 0)
				levelScore = 0;
			newRecord = false;
			if(levelScore > highScores[selectedLevel])
			{
				highScores[selectedLevel] = levelScore;
				newRecord = true;
				saveProgress(true);
			}
			if(levelsUnlocked <= selectedLevel + 1)
				levelsUnlocked = selectedLevel + 2;
			if(levelsUnlocked > 10)
				levelsUnlocked = 10;
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, 352, 416);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(backGraphics, 1, 176, 416, 0, 0, 0);
			fontSprite.paletteIndex = 12;
			fontSprite.drawString(backGraphics, getText(1, 46), 176, 55, 17);
			fontSprite.paletteIndex = 0;
			drawStatLine(backGraphics, 110, getText(1, 47), 1000 * (1 + selectedLevel));
			drawStatLine(backGraphics, 135, new StringBuffer().append(getText(1, 48)).append(bonusCount).toString(), 50 * bonusCount);
			drawStatLine(backGraphics, 160, new StringBuffer().append(getText(1, 49)).append(collectedCount).toString(), 100 * collectedCount);
			int seconds = levelTime / 10;
			drawStatLine(backGraphics, 185, new StringBuffer().append(getText(1, 50)).append(seconds).append(getText(1, 51)).toString(), -seconds);
			drawStatLine(backGraphics, 210, new StringBuffer().append(getText(1, 52)).append(deathCount).toString(), -500 * deathCount);
			drawSeparator(backGraphics, 245);
			drawStatLine(backGraphics, 260, getText(1, 53), levelScore);
			fontSprite.paletteIndex = 12;
			int y = 285;
			if(newRecord)
			{
				fontSprite.drawString(backGraphics, getText(1, 54), 176, 285, 17);
				y = 310;
			}
			int rank;
			if(levelScore < rankLowScores[selectedLevel])
				rank = 107;
			else
			if(levelScore < rankHighScores[selectedLevel])
				rank = 108;
			else
				rank = 109;
			fontSprite.drawString(backGraphics, getText(1, rank), 176, y, 17);
			drawSoftKeys(backGraphics, 38, 34);
			dirtyFlags = -1;
		}
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
		}
		// On confirm, levels 0 to 6 play their cutscene 8 + level the first time only, tracked by
		// the same bit in rewardFlags. After level 9 the menus are unwound and the final message
		// leads to state 22; otherwise the next level loads.
		if((keysPressed & 0x14020) != 0)
		{
			int reward = 0;
			int cinematic = 0;
			switch(selectedLevel)
			{
				case 0:
					reward = 2;
					cinematic = 8;
					break;

				case 1:
					reward = 4;
					cinematic = 9;
					break;

				case 2:
					reward = 8;
					cinematic = 10;
					break;

				case 3:
					reward = 16;
					cinematic = 11;
					break;

				case 4:
					reward = 32;
					cinematic = 12;
					break;

				case 5:
					reward = 64;
					cinematic = 13;
					break;

				case 6:
					reward = 128;
					cinematic = 14;
					break;

				default:
					break;
			}
			if((rewardFlags & reward) != 0)
				reward = 0;
			rewardFlags |= reward;
			saveProgress(true);
			if(reward != 0)
			{
				openCinematics(1, cinematic);
				return;
			}
			if(selectedLevel == 9)
			{
				while(currentMenu != 0)
					popScreen();
				stateTicks = -1;
				showMessage(getText(1, 71), -1L, 22);
				return;
			}
			selectedLevel++;
			screenState = 15;
			stateTicks = 0;
		}
	}

	/**
	 * A negative duration shows a framed screen (state 21) that waits for a confirm key. Otherwise
	 * an overlay (state 20) closes after duration ms, or on any key once 1 s has passed. Both
	 * return to nextState.
	 */
	private static void showMessage(String text, long duration, int nextState)
	{
		messageText = text;
		messageDuration = duration;
		messageStart = -1L;
		returnState = nextState;
		if(duration < 0L)
		{
			screenState = 21;
			dirtyFlags = -1;
			return;
		}
		screenState = 20;
		dirtyFlags = 1;
	}

	private static void drawMessageBand(int top, int bottom)
	{
		currentGraphics.setColor(-61167);
		currentGraphics.fillRect(0, top, 352, bottom - top);
		currentGraphics.setColor(-16777216);
		currentGraphics.drawLine(0, top, 352, top);
		currentGraphics.drawLine(0, bottom, 352, bottom);
	}

	/**
	 * On its first frame the overlay darkens the screen with diagonals, and the band is sized to
	 * the measured text plus 20 pixels above and below around y 208. With duration 0 it closes on
	 * the frame it first appears.
	 */
	private static void drawMessage()
	{
		if((dirtyFlags & 2) != 0)
		{
			dirtyFlags &= ~2;
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 416);
		}
		if(messageStart < 0L)
		{
			currentGraphics.setColor(11154227);
			for(int x = -416; x < 352; x += 2)
				currentGraphics.drawLine(x, 0, x + 416, 416);
		}
		if((dirtyFlags & 1) != 0)
		{
			dirtyFlags &= ~1;
			fontSprite.measureText(messageText);
			drawMessageBand(208 - Sprite.textHeight / 2 - 20, 208 + Sprite.textHeight / 2 + 20);
			fontSprite.paletteIndex = 0;
			fontSprite.drawText(currentGraphics, messageText, 176, 208, 3);
		}
		long now = System.currentTimeMillis();
		if(messageStart < 0L)
			messageStart = now;
		if(keysPressed != 0 && now - messageStart >= 1000L || now - messageStart >= messageDuration)
		{
			screenState = returnState;
			dirtyFlags = -1;
		}
	}

	/**
	 * Composes the framed message into backBuffer and copies it to the screen only when dirty; the
	 * confirm keys return to returnState.
	 */
	private static void drawMessageScreen()
	{
		if(dirtyFlags != 0)
		{
			clipBuffer(0, 0, 352, 416);
			backGraphics.setColor(-16777216);
			backGraphics.fillRect(0, 0, 352, 416);
			uiSprites[2].draw(backGraphics, 0, 176, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 0, 0, 0, 0, 0);
			uiSprites[2].draw(backGraphics, 2, 352, 0, 1, 0, 0);
			uiSprites[2].draw(backGraphics, 1, 176, 416, 0, 0, 0);
			fontSprite.paletteIndex = 12;
			fontSprite.drawText(backGraphics, messageText, 176, 208, 3);
			drawSoftKeys(backGraphics, 38, 34);
		}
		if(dirtyFlags != 0)
		{
			dirtyFlags = 0;
			currentGraphics.drawImage(backBuffer, 0, 0, 20);
		}
		if((keysPressed & 0x14020) != 0)
		{
			playSound(-2);
			screenState = returnState;
			dirtyFlags = -1;
		}
	}

	/**
	 * Counts the pickup for the current mode, plays sound 13 and shows message text for 30 frames.
	 */
	public static final void collectPickup(int message)
	{
		if(timedMode)
			survivalPickups++;
		else
			collectedCount++;
		playSound(13);
		setHudMessage(message, 30);
	}

	public static final void setHudMessage(int message, int ticks)
	{
		hudMessage = message;
		hudMessageTicks = ticks;
	}

	/**
	 * Shows a bank 3 hint in the bottom panel; setting every upper bit redraws the whole bottom
	 * area.
	 */
	public static final void showHint(int hint)
	{
		hintIndex = hint;
		hudDirty |= 0xffff0000;
	}

	public static final void clearHint()
	{
		hintIndex = -1;
		hudDirty |= 0xffff0000;
	}

	/**
	 * Draws the HUD incrementally. Each frame it compares what is shown with the player's state
	 * and sets hudDirty bits, then redraws only those parts and clears hudDirty. Health and energy
	 * of 0..100 scale to 0..212 pixels, so 50 gives 106. A hint replaces the bottom bars.
	 */
	private static void drawHud()
	{
		if(hudMessageTicks > 0)
			hudMessageTicks--;
		else
			hudMessage = -1;
		if(hudMessageShown != hudMessage)
			hudDirty |= 3;
		int health;
		if((health = playerActor.health * 212 / 100) < 0)
			health = 0;
		if(health > 212)
			health = 212;
		// A change after the first draw starts a flash; the highlight is drawn on odd counts, so
		// the bar blinks for a few frames.
		if(healthBarShown != health)
		{
			hudDirty |= 0x20000;
			if(healthBarShown >= 0)
			{
				if((healthFlash & 1) != 0)
					healthFlash = 5;
				else
					healthFlash = 6;
				healthFlashFrom = 0;
				healthFlashTo = health;
			}
		}
		if(healthFlash > 0)
		{
			healthFlash--;
			hudDirty |= 0x20000;
		}
		int energy;
		if((energy = playerActor.stats[5] * 212 / 100) < 0)
			energy = 0;
		if(energy > 212)
			energy = 212;
		if(energyBarShown != energy)
		{
			hudDirty |= 0x40000;
			// Energy flashes only for changes of more than 4 pixels, so a slow drain does not
			// blink.
			if(energyBarShown >= 0 && Math.abs(energyBarShown - energy) > 4)
			{
				if((energyFlash & 1) != 0)
					energyFlash = 5;
				else
					energyFlash = 6;
				energyFlashFrom = 0;
				energyFlashTo = energy;
			}
		}
		if(energyFlash > 0)
		{
			energyFlash--;
			hudDirty |= 0x40000;
		}
		if(sparkShown != Actor.sparkOn)
			hudDirty |= 0x80000;
		clipScreen(0, 0, 352, 416);
		// Letterbox bars are 8 pixels per step; with a hint showing, the bottom bar extends down
		// to the hint panel at 352.
		if(letterboxMode != 0)
		{
			if(letterboxMode == 1)
			{
				letterboxSize++;
				if(letterboxSize >= 4)
					letterboxMode = 2;
			}
			if(letterboxMode == 3)
			{
				letterboxSize--;
				if(letterboxSize <= 0)
				{
					letterboxMode = 0;
					hudDirty |= 0xffff0000;
				}
			}
			if(letterboxSize > 0)
			{
				int barHeight = letterboxSize * 8;
				int bottomY = 387 - barHeight;
				currentGraphics.setColor(0);
				currentGraphics.fillRect(0, 29, 352, barHeight);
				if(hintIndex >= 0)
					barHeight = 352 - bottomY;
				if(barHeight > 0)
					currentGraphics.fillRect(0, bottomY, 352, barHeight);
			}
		} else
		{
			clearHudBottom = true;
		}
		Sprite hud = uiSprites[1];
		if((hudDirty & 1) != 0)
		{
			hud.draw(currentGraphics, 1, 60, 0, 0, 0, 0);
			hud.draw(currentGraphics, 2, 197, 0, 0, 0, 0);
		}
		// Three item slots; slots up to Actor.lastHudSlot show Actor.hudStates. State 1 is
		// animated and cached as -1, so it redraws every frame.
		for(int slot = 0; slot < 3; slot++)
		{
			int state = 0;
			if(Actor.lastHudSlot >= slot)
				state = Actor.hudStates[slot];
			if((hudDirty & 1) != 0)
				hudSlotCache[slot] = -1;
			if(state != hudSlotCache[slot])
			{
				hud.drawCell(currentGraphics, 1, 9 + slot * 32, 0, 0);
				if(slot == 0)
					hud.drawCell(currentGraphics, 0, 0, 0, 0);
				Sprite icons = levelSprites[9];
				int iconX = (slot << 5) + 30;
				switch(state)
				{
					case 1:
						{
							state = -1;
							int frame;
							if((frame = frameTick % 4) > 2)
								frame = 4 - frame;
							levelSprites[15].draw(currentGraphics, frame, iconX, 17, 0, 0, 0);
							break;
						}

					case 2:
						icons.draw(currentGraphics, 2, iconX, 17, 0, 0, 0);
						break;

					case 4:
						icons.draw(currentGraphics, 4, iconX, 17, 0, 0, 0);
						break;

					case 5:
						icons.draw(currentGraphics, 8, iconX, 17, 0, 0, 0);
						break;

					case 6:
						icons.draw(currentGraphics, 0, iconX, 17, 0, 0, 0);
						break;

					case 8:
						icons.draw(currentGraphics, 6, iconX, 17, 0, 0, 0);
						break;

					case 9:
						icons.draw(currentGraphics, 3, iconX, 17, 0, 0, 0);
						break;

					case 10:
						icons.draw(currentGraphics, 1, iconX, 17, 0, 0, 0);
						break;

					default:
						break;
				}
				hudSlotCache[slot] = state;
			}
		}
		if((hudDirty & 2) != 0)
		{
			if((hudDirty & 1) == 0)
			{
				currentGraphics.setColor(2826511);
				currentGraphics.fillRect(66, 0, 102, 11);
			}
			if(hudMessage >= 0)
			{
				fontSprite.paletteIndex = 13;
				fontSprite.drawString(currentGraphics, getText(1, hudMessage), 239, 3, 17);
			}
			hudMessageShown = hudMessage;
		}
		hud.draw(currentGraphics, 0, 60, 0, 0, 0, 0);
		// Survival time as m:ss: 1234 frames are 123 s and read 2:03.
		if(timedMode)
		{
			currentGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			currentGraphics.setColor(16777215);
			int minutes = timeLeft / 10 / 60;
			int seconds = timeLeft / 10 % 60;
			currentGraphics.drawString(new StringBuffer().append("").append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 348, 30, 24);
		}
		if(hintIndex >= 0)
		{
			if((hudDirty & 0x10000) != 0)
			{
				currentGraphics.setColor(2826511);
				currentGraphics.fillRect(0, 352, 352, 64);
				currentGraphics.setColor(6112796);
				currentGraphics.drawLine(0, 353, 352, 353);
				currentGraphics.setColor(0);
				currentGraphics.drawLine(0, 352, 352, 352);
				fontSprite.paletteIndex = 0;
				fontSprite.drawText(currentGraphics, getText(3, hintIndex), 176, 384, 3);
			}
		} else
		{
			if((hudDirty & 0x10000) != 0)
			{
				if(clearHudBottom)
				{
					currentGraphics.setColor(0);
					currentGraphics.fillRect(0, 358, 352, 416);
					clearHudBottom = false;
				}
				hud.draw(currentGraphics, 4, 0, 416, 0, 0, 0);
				hud.draw(currentGraphics, 5, 234, 416, 0, 0, 0);
			}
			if((hudDirty & 0x20000) != 0)
			{
				if(health > 0)
				{
					currentGraphics.setColor(12255232);
					currentGraphics.drawLine(78, 397, 78 + health, 397);
					currentGraphics.drawLine(78, 402, 78 + health, 402);
					currentGraphics.setColor(16056320);
					currentGraphics.drawLine(78, 398, 78 + health, 398);
					currentGraphics.drawLine(78, 399, 78 + health, 399);
					currentGraphics.drawLine(78, 400, 78 + health, 400);
					currentGraphics.drawLine(78, 401, 78 + health, 401);
				}
				currentGraphics.setColor(5177344);
				currentGraphics.drawLine(78 + health, 397, 294, 397);
				currentGraphics.drawLine(78 + health, 402, 294, 402);
				currentGraphics.setColor(8781824);
				currentGraphics.drawLine(78 + health, 398, 294, 398);
				currentGraphics.drawLine(78 + health, 399, 294, 399);
				currentGraphics.drawLine(78 + health, 400, 294, 400);
				currentGraphics.drawLine(78 + health, 401, 294, 401);
				if(healthFlash % 2 == 1)
				{
					currentGraphics.setColor(13421772);
					currentGraphics.drawLine(78 + healthFlashFrom, 397, 78 + healthFlashTo + 4, 397);
					currentGraphics.drawLine(78 + healthFlashFrom, 402, 78 + healthFlashTo + 4, 402);
					currentGraphics.setColor(16777215);
					currentGraphics.drawLine(78 + healthFlashFrom, 398, 78 + healthFlashTo + 4, 398);
					currentGraphics.drawLine(78 + healthFlashFrom, 399, 78 + healthFlashTo + 4, 399);
					currentGraphics.drawLine(78 + healthFlashFrom, 400, 78 + healthFlashTo + 4, 400);
					currentGraphics.drawLine(78 + healthFlashFrom, 401, 78 + healthFlashTo + 4, 401);
				}
				if(health > 0)
					hud.draw(currentGraphics, 7, 78 + health, 397, 0, 0, 0);
				healthBarShown = health;
			}
			if((hudDirty & 0x40000) != 0)
			{
				if(energy > 0)
				{
					currentGraphics.setColor(47093);
					currentGraphics.drawLine(78, 406, 78 + energy, 406);
					currentGraphics.drawLine(78, 411, 78 + energy, 411);
					currentGraphics.setColor(36027);
					currentGraphics.drawLine(78, 407, 78 + energy, 407);
					currentGraphics.drawLine(78, 408, 78 + energy, 408);
					currentGraphics.drawLine(78, 409, 78 + energy, 409);
					currentGraphics.drawLine(78, 410, 78 + energy, 410);
				}
				currentGraphics.setColor(18822);
				currentGraphics.drawLine(78 + energy, 406, 294, 406);
				currentGraphics.drawLine(78 + energy, 411, 294, 411);
				currentGraphics.setColor(11087);
				currentGraphics.drawLine(78 + energy, 407, 294, 407);
				currentGraphics.drawLine(78 + energy, 408, 294, 408);
				currentGraphics.drawLine(78 + energy, 409, 294, 409);
				currentGraphics.drawLine(78 + energy, 410, 294, 410);
				if(energyFlash % 2 == 1)
				{
					currentGraphics.setColor(13421772);
					currentGraphics.drawLine(78 + energyFlashFrom, 406, 78 + energyFlashTo + 4, 406);
					currentGraphics.drawLine(78 + energyFlashFrom, 411, 78 + energyFlashTo + 4, 411);
					currentGraphics.setColor(16777215);
					currentGraphics.drawLine(78 + energyFlashFrom, 407, 78 + energyFlashTo + 4, 407);
					currentGraphics.drawLine(78 + energyFlashFrom, 408, 78 + energyFlashTo + 4, 408);
					currentGraphics.drawLine(78 + energyFlashFrom, 409, 78 + energyFlashTo + 4, 409);
					currentGraphics.drawLine(78 + energyFlashFrom, 410, 78 + energyFlashTo + 4, 410);
				}
				if(energy > 0)
					hud.draw(currentGraphics, 9, 78 + energy, 406, 0, 0, 0);
				energyBarShown = energy;
			}
			if((hudDirty & 0x80000) != 0)
			{
				hud.draw(currentGraphics, Actor.sparkOn ? 10 : 11, 234, 416, 0, 0, 0);
				sparkShown = Actor.sparkOn;
			}
			hud.draw(currentGraphics, 3, 0, 416, 0, 0, 0);
		}
		hudDirty = 0;
	}

	/**
	 * Little-endian writers that return the next position.
	 */
	private static int writeShort(byte[] data, int pos, short value)
	{
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		return pos;
	}

	private static int writeInt(byte[] data, int pos, int value)
	{
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		data[pos++] = (byte) (value >>> 16 & 0xff);
		data[pos++] = (byte) (value >>> 24 & 0xff);
		return pos;
	}

	/**
	 * Little-endian readers; readShort returns a signed short, so stored values above 32767 come
	 * back negative.
	 */
	private static short readShort(byte[] data, int pos)
	{
		return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
	}

	private static int readInt(byte[] data, int pos)
	{
		return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
	}

	/**
	 * Loads (save false) or writes (save true) the progress record kept as the first record of the
	 * store. Errors are swallowed; either way the unlock counts are then clamped to 1..15 and
	 * 1..10 and the store is closed.
	 */
	private static void saveProgress(boolean save)
	{
		RecordStore store = null;
		try
		{
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore(storeName, true)).enumerateRecords(null, null, false);
			if(save)
			{
				// layout: 3 option flags, unlock masks, survival state, chapter/level, 10 high scores
				byte[] data = new byte[65];
				data[0] = soundOn ? (byte) 1 : (byte) 0;
				data[1] = hintsOn ? (byte) 1 : (byte) 0;
				data[2] = subtitlesOn ? (byte) 1 : (byte) 0;
				int pos = writeShort(data, writeShort(data, 3, (short) Actor.unlockMask), (short) rewardFlags);
				data[pos++] = (byte) survivalLevel;
				data[pos++] = (byte) survivalUnlocked;
				data[pos++] = (byte) savedHealth;
				data[pos++] = (byte) savedEnergy;
				pos = writeInt(data, writeInt(data, writeShort(data, pos, (short) savedTime), savedScore), bestScore);
				data[pos++] = (byte) chapter;
				data[pos++] = (byte) levelsUnlocked;
				data[pos++] = (byte) selectedLevel;
				for(int i = 0; i < 10; i++)
					pos = writeInt(data, pos, highScores[i]);
				if(enumeration.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				else
					store.addRecord(data, 0, data.length);
			} else
			if(enumeration.hasNextElement())
			{
				// Offsets: 0 to 2 options, 3 unlockMask, 5 rewardFlags, 7 and 8 survival level and
				// unlocks, 9 health, 10 energy, 11 time, 13 score, 17 best score, 21 chapter, 22
				// levels unlocked, 23 selected level, and from 24 ten 4-byte high scores. Single
				// bytes are read with & 0xff, so they give 0..255.
				byte[] record = store.getRecord(enumeration.nextRecordId());
				soundOn = record[0] != 0;
				hintsOn = record[1] != 0;
				subtitlesOn = record[2] != 0;
				Actor.unlockMask = readShort(record, 3);
				rewardFlags = readShort(record, 5);
				survivalLevel = record[7] & 0xff;
				survivalUnlocked = record[8] & 0xff;
				savedHealth = record[9] & 0xff;
				savedEnergy = record[10] & 0xff;
				savedTime = readShort(record, 11);
				savedScore = readInt(record, 13);
				bestScore = readInt(record, 17);
				chapter = record[21] & 0xff;
				levelsUnlocked = record[22] & 0xff;
				selectedLevel = record[23] & 0xff;
				int pos = 24;
				for(int i = 0; i < 10; i++)
				{
					highScores[i] = readInt(record, pos);
					pos += 4;
				}
			}
			enumeration.destroy();
		}
		catch(Exception exception)
		{
		}
		if(survivalUnlocked < 1)
			survivalUnlocked = 1;
		if(survivalUnlocked > 15)
			survivalUnlocked = 15;
		if(levelsUnlocked < 1)
			levelsUnlocked = 1;
		if(levelsUnlocked > 10)
			levelsUnlocked = 10;
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch(Exception exception)
		{
		}
		System.gc();
	}

	/**
	 * Registers an actor in its lists. During spawnActors, ids count up in script order, and an id
	 * saved as removed at the checkpoint is not added, so objects taken before the checkpoint stay
	 * gone. Actors added at other times get id -1.
	 */
	public static final void addActor(Actor actor)
	{
		if(loadingActors)
		{
			actor.id = nextActorId++;
			// actors removed before the checkpoint are not spawned again
			for(int i = 0; i < savedRemovedCount; i++)
			{
				if(actor.id == savedRemovedIds[i])
					return;
			}
		} else
		{
			actor.id = -1;
		}
		// type -1 goes to the idle list, 0 to the static list, 3 to the effects list, and any
		// other type to the main list with extra indexes for enemies, exits and pickups. An actor
		// is dropped without error when its list is full.
		if(actor.type == -1)
		{
			if(idleCount < 48)
			{
				idleActors[idleCount] = actor;
				idleCount++;
				return;
			}
		} else
		if(actor.type == 0)
		{
			if(staticCount < 48)
			{
				staticActors[staticCount] = actor;
				staticCount++;
				return;
			}
		} else
		if(actor.type == 3)
		{
			if(effectCount < 128)
			{
				effectActors[effectCount] = actor;
				effectCount++;
				return;
			}
		} else
		if(actorCount < 128)
		{
			actors[actorCount] = actor;
			actorCount++;
			if(actor.kind == Actor.KIND_ENEMY)
			{
				enemyActors[enemyCount] = actor;
				enemyCount++;
			}
			if(actor.kind == Actor.KIND_EXIT)
				exitCount++;
			if(actor.kind == Actor.KIND_PICKUP)
			{
				pickupActors[pickupCount] = actor;
				pickupCount++;
			}
		}
	}

	/**
	 * Removes an actor from every list it is in. A spawned actor's id is recorded, up to 128, so
	 * that saveCheckpoint can keep it removed.
	 */
	public static final void removeActor(Actor actor)
	{
		if(actor == null)
			return;
		if(actor.id != -1 && removedCount < removedIds.length)
			removedIds[removedCount++] = actor.id;
		if(actor.type == -1)
		{
			idleCount = removeFromList(actor, idleActors, idleCount);
			return;
		}
		if(actor.type == 0)
		{
			staticCount = removeFromList(actor, staticActors, staticCount);
			return;
		}
		if(actor.type == 3)
		{
			effectCount = removeFromList(actor, effectActors, effectCount);
			return;
		}
		if(actor.kind == Actor.KIND_ENEMY)
		{
			for(int i = 0; i < enemyCount; i++)
			{
				if(enemyActors[i] == actor)
				{
					// Enemy and pickup indexes remove by swapping with the last entry, so their
					// order changes. The main lists keep their order.
					enemyActors[i] = enemyActors[enemyCount - 1];
					enemyActors[enemyCount - 1] = null;
					enemyCount--;
					break;
				}
			}
		}
		if(actor.kind == Actor.KIND_EXIT)
			exitCount--;
		if(actor.kind == Actor.KIND_PICKUP)
		{
			for(int i = 0; i < pickupCount; i++)
			{
				if(pickupActors[i] == actor)
				{
					pickupActors[i] = pickupActors[pickupCount - 1];
					pickupActors[pickupCount - 1] = null;
					pickupCount--;
					break;
				}
			}
		}
		actorCount = removeFromList(actor, actors, actorCount);
	}

	/**
	 * Removes every occurrence of actor, shifting later entries down to keep their order; i--
	 * re-checks the shifted slot, so adjacent duplicates are removed too. Returns the new count.
	 */
	public static final int removeFromList(Actor actor, Actor[] list, int count)
	{
		for(int i = 0; i < count; i++)
		{
			if(list[i] == actor)
			{
				list[i] = null;
				for(int j = i + 1; j < count; j++)
					list[j - 1] = list[j];
				count--;
				list[count] = null;
				i--;
			}
		}
		return count;
	}

	/**
	 * Frees the loaded level, its scripts and its bank 3 texts, resets the camera and clears the
	 * actor lists. The checkpoint survives only when the same story level is reloaded.
	 */
	private static void unloadLevel()
	{
		cameraActor.x = 0;
		cameraActor.y = 0;
		camTargetX = 0;
		camTargetY = 0;
		tileIds = null;
		tileFrameMap = null;
		layerTable1 = null;
		layerMap1 = null;
		layerTable2 = null;
		layerMap2 = null;
		tileCellIndex = null;
		cellTypes = null;
		uniqueKeys = null;
		cellPixels = null;
		tileImages = null;
		sceneScript = null;
		actorScript = null;
		TextBank.unload(3);
		loadedLevel = -1;
		if(timedMode || savedLevel != selectedLevel)
			clearCheckpoint();
		System.gc();
		clearActorLists();
	}

	private static void clearActorLists()
	{
		for(int i = 0; i < 48; i++)
			idleActors[i] = null;
		idleCount = 0;
		for(int i = 0; i < 48; i++)
			staticActors[i] = null;
		staticCount = 0;
		for(int i = 0; i < 128; i++)
			actors[i] = null;
		actorCount = 0;
		for(int i = 0; i < 128; i++)
			effectActors[i] = null;
		effectCount = 0;
		for(int i = 0; i < 128; i++)
			enemyActors[i] = null;
		enemyCount = 0;
		exitCount = 0;
		for(int i = 0; i < 128; i++)
			pickupActors[i] = null;
		pickupCount = 0;
		resetRuntimeFlags();
	}

	/**
	 * Resets per-level flags so a new level starts with no end panel, scene, letterbox, hint or
	 * camera override, and with a full HUD and map redraw.
	 */
	private static void resetRuntimeFlags()
	{
		endState = 0;
		speedDivisor = 1;
		cameraTarget = null;
		letterboxSize = 0;
		letterboxMode = 0;
		hudDirty = -1;
		fullRedraw = true;
		pendingTick = false;
		inGameScene = false;
		hudMessageTicks = 0;
		hudMessage = -1;
		subtitleIndex = -1;
		hintIndex = -1;
		cameraOverride = false;
		System.gc();
	}

	/**
	 * Builds level from two chunk files. For each level, /l0a holds the tile data (chunk level),
	 * the run-length tile map (12 + level), the colour layer table and map (24 + and 36 +) and the
	 * light layer table and map (48 + and 60 +). /l0b holds the actor script (level), the scene
	 * table (12 + level) and text bank 3 (24 + and 36 +). Each table is a count at byte 2 followed
	 * by little-endian shorts; the map width and height are bytes 0 and 1 of the colour table
	 * chunk.
	 */
	private static void loadLevel(int level)
	{
		loadedLevel = level;
		System.gc();
		openResource("/l0a", true);
		tileFrameMap = getChunk(12 + level, false);
		layerMap1 = getChunk(36 + level, false);
		layerMap2 = getChunk(60 + level, false);
		byte[] tileData = getChunk(0 + level, false);
		byte[] layerData1 = getChunk(24 + level, false);
		byte[] layerData2 = getChunk(48 + level, false);
		closeResource();
		System.gc();
		mapWidth = layerData1[0] & 0xff;
		mapHeight = layerData1[1] & 0xff;
		mapArea = mapWidth * mapHeight;
		tileFrameMap = expandRle(tileFrameMap, mapArea);
		layerMap1 = expandRle(layerMap1, mapArea);
		layerMap2 = expandRle(layerMap2, mapArea);
		System.gc();
		openResource("/l0b", true);
		sceneScript = getChunk(12 + level, false);
		actorScript = getChunk(0 + level, false);
		TextBank.load(3, getChunk(24 + level, false), getChunk(36 + level, false));
		closeResource();
		System.gc();
		try
		{
			mapWidth = layerData1[0] & 0xff;
			mapHeight = layerData1[1] & 0xff;
			mapArea = mapWidth * mapHeight;
			int count;
			tileIds = new short[count = tileData[2] & 0xff];
			int pos = 3;
			for(int i = 0; i < count; i++)
				tileIds[i] = (short) ((tileData[pos++] & 0xff) + ((tileData[pos++] & 0xff) << 8));
			System.gc();
			int count1;
			layerTable1 = new short[count1 = layerData1[2] & 0xff];
			int pos1 = 3;
			for(int i = 0; i < count1; i++)
				layerTable1[i] = (short) ((layerData1[pos1++] & 0xff) + ((layerData1[pos1++] & 0xff) << 8));
			System.gc();
			int count2;
			layerTable2 = new short[count2 = layerData2[2] & 0xff];
			int pos2 = 3;
			for(int i = 0; i < count2; i++)
				layerTable2[i] = (short) ((layerData2[pos2++] & 0xff) + ((layerData2[pos2++] & 0xff) << 8));
			System.gc();
		}
		catch(Exception exception)
		{
		}
		cameraActor.x = 0;
		cameraActor.y = 0;
		loadPhase++;
		// Order matters: the back and light sprites feed buildBlendTable and buildCells, which
		// then drops them; the skin sprite is loaded afterwards and dropped by buildTileImages.
		tileSprites = new Sprite[3];
		System.gc();
		loadBackSprite();
		loadLightmapSprite();
		System.gc();
		buildBlendTable();
		buildCells();
		loadSkinSprite();
		buildTileImages();
	}

	/**
	 * Decodes run-length data into size bytes. A header with bit 7 set copies the next (header &
	 * 0x7f) bytes; otherwise the next byte is repeated (header & 0x7f) times. Example: 0x83 a b c
	 * 0x04 x gives a b c x x x x.
	 */
	private static byte[] expandRle(byte[] data, int size)
	{
		byte[] output = new byte[size];
		int length = data.length;
		int src = 0;
		int dst = 0;
		while(src < length)
		{
			int header;
			if(((header = data[src++] & 0xff) & 0x80) != 0)
			{
				// literal run
				int count = header & 0x7f;
				while(count-- > 0)
					output[dst++] = data[src++];
				continue;
			}
			// repeated byte
			int count = header & 0x7f;
			byte value = data[src++];
			while(count-- > 0)
				output[dst++] = value;
		}
		return output;
	}

	/**
	 * Loaders for the three level sprites: slot 0 is the skin (tile images), slot 1 the back
	 * sprite (colour frames) and slot 2 the light map (light frames).
	 */
	private static void loadSkinSprite()
	{
		try
		{
			openResource("/s1sk", true);
			tileSprites[0] = new Sprite();
			tileSprites[0].load(getChunk(0, false), 0);
			closeResource();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	private static void loadBackSprite()
	{
		try
		{
			openResource("/s1bk", true);
			tileSprites[1] = new Sprite();
			tileSprites[1].load(getChunk(0, false), 0);
			closeResource();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	private static void loadLightmapSprite()
	{
		try
		{
			openResource("/s1lm", true);
			tileSprites[2] = new Sprite();
			tileSprites[2].load(getChunk(0, false), 0);
			closeResource();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Pre-renders each skin tile into a 20x20 image; negative tile ids get none. Menu level 11
	 * uses skin palette 1.
	 */
	private static void buildTileImages()
	{
		try
		{
			tileImages = new Image[tileIds.length];
			if(loadedLevel == 11)
				tileSprites[0].paletteIndex = 1;
			else
				tileSprites[0].paletteIndex = 0;
			for(int i = 0; i < tileIds.length; i++)
			{
				if(tileIds[i] >= 0)
				{
					tileImages[i] = Image.createImage(20, 20);
					tileSprites[0].drawCell(tileImages[i].getGraphics(), tileIds[i], 0, 0, 0);
					System.gc();
				}
			}
		}
		catch(Exception exception)
		{
		}
		tileSprites[0] = null;
		System.gc();
	}

	/**
	 * Finds the distinct pairs of colour frame and light frame used by map cells, ordered by how
	 * often they are used, and builds one lit 20x20 overlay per pair. Each cell then stores the
	 * index of its pair, and cellTypes holds the type of each pair's colour frame. Only the first
	 * 256 pairs get pixels, so cells of later pairs draw only their tile image. The layer data and
	 * the back and light sprites are dropped at the end.
	 */
	private static void buildCells()
	{
		short[] colorKeys = new short[mapArea];
		short[] lightKeys = new short[mapArea];
		short[] usage = new short[mapArea];
		int count = 0;
		for(int row = 0; row < mapHeight; row++)
		{
			for(int column = 0; column < mapWidth; column++)
			{
				int cell = column + row * mapWidth;
				short color = layerTable1[layerMap1[cell] & 0xff];
				short light = layerTable2[layerMap2[cell] & 0xff];
				int found = -1;
				for(int i = 0; i < count; i++)
				{
					if(colorKeys[i] == color && lightKeys[i] == light)
					{
						found = i;
						break;
					}
				}
				if(found < 0)
				{
					found = count;
					count++;
					colorKeys[found] = color;
					lightKeys[found] = light;
				}
				usage[found]++;
			}
		}
		System.gc();
		// most used combinations first
		for(int i = 0; i < count; i++)
		{
			int best = i;
			for(int j = i; j < count; j++)
			{
				if(usage[j] > usage[best])
					best = j;
			}
			if(best != i)
			{
				short swap = usage[i];
				usage[i] = usage[best];
				usage[best] = swap;
				swap = colorKeys[i];
				colorKeys[i] = colorKeys[best];
				colorKeys[best] = swap;
				swap = lightKeys[i];
				lightKeys[i] = lightKeys[best];
				lightKeys[best] = swap;
			}
		}
		System.gc();
		uniqueCount = count;
		for(int i = 0; i < count; i++)
		{
			if(i >= 256)
			{
				uniqueCount = i;
				break;
			}
		}
		try
		{
			System.gc();
			uniqueKeys = new int[count];
			// Packs the pair into one int, with the colour in the low 16 bits and the light in the
			// high 16 bits.
			for(int i = 0; i < count; i++)
				uniqueKeys[i] = colorKeys[i] | lightKeys[i] << 16;
			System.gc();
			for(int i = 0; i < uniqueCount; i++)
			{
				int smallest = i;
				for(int j = i; j < uniqueCount; j++)
				{
					if(uniqueKeys[j] < uniqueKeys[smallest])
						smallest = j;
				}
				if(smallest != i)
				{
					int swap = uniqueKeys[i];
					uniqueKeys[i] = uniqueKeys[smallest];
					uniqueKeys[smallest] = swap;
				}
			}
			cellPixels = new short[count][];
		}
		catch(Exception exception)
		{
		}
		try
		{
			tileCellIndex = new short[mapArea];
			cellTypes = new byte[count];
			System.gc();
			for(int cell = 0; cell < mapArea; cell++)
			{
				short color = layerTable1[layerMap1[cell] & 0xff];
				int key = color | layerTable2[layerMap2[cell] & 0xff] << 16;
				int found = -1;
				int i = 0;
				while(i < count)
				{
					if(uniqueKeys[i] != key)
					{
						i++;
						continue;
					}
					found = i;
					// Pairs with a negative colour frame keep type 0 and get no overlay.
					if(color >= 0)
						cellTypes[i] = tileTypes[color];
					break;
				}
				tileCellIndex[cell] = (short) found;
			}
			layerMap1 = null;
			layerMap2 = null;
			layerTable1 = null;
			layerTable2 = null;
			System.gc();
		}
		catch(Exception exception)
		{
		}
		try
		{
			for(int i = 0; i < uniqueCount; i++)
			{
				short color = (short) (uniqueKeys[i] & 0xffff);
				short light = (short) (uniqueKeys[i] >> 16);
				if(color < 0)
				{
					cellPixels[i] = null;
				} else
				{
					if(light < 0)
						light = 0;
					cellPixels[i] = buildCellPixels(color, light);
				}
				System.gc();
			}
			uniqueKeys = null;
		}
		catch(Exception exception)
		{
		}
		tileSprites[1] = null;
		tileSprites[2] = null;
		System.gc();
	}

	/**
	 * Type of a map cell: -1 outside the map, 0 when the cell has no pair, otherwise the pair's
	 * type.
	 */
	public static final int getCellType(int column, int row)
	{
		if(column >= 0 && column < mapWidth && row >= 0 && row < mapHeight)
		{
			short cell;
			if((cell = tileCellIndex[column + row * mapWidth]) < 0)
				return 0;
			return cellTypes[cell];
		}
		return -1;
	}

	/**
	 * Forgets the spawn point, the saved actors and the removed ids; savedLevel is kept.
	 */
	public static final void clearCheckpoint()
	{
		spawnX = -1;
		spawnY = -1;
		spawnFacing = false;
		spawnEvent = 0;
		savedActors = null;
		removedCount = 0;
		savedActorCount = 0;
		savedRemovedCount = 0;
	}

	/**
	 * Snapshots the saveState of main-list actors, the removed ids and frameTick for the current
	 * level.
	 */
	public static final void saveCheckpoint()
	{
		savedLevel = selectedLevel;
		savedActorCount = 0;
		savedActors = new int[128][];
		System.gc();
		for(int i = 0; i < actorCount; i++)
		{
			// The player, enemy and pickup actors, and actors of kind 196622, are left out of
			// the checkpoint.
			if(actors[i].kind != Actor.KIND_ENEMY && actors[i].kind != Actor.KIND_PICKUP && actors[i].kind != Actor.KIND_PLAYER && actors[i].kind != 196622)
			{
				savedActors[savedActorCount] = actors[i].saveState();
				savedActorCount++;
			}
		}
		for(int i = 0; i < removedCount; i++)
			savedRemovedIds[i] = removedIds[i];
		savedRemovedCount = removedCount;
		savedFrameTick = frameTick;
	}

	/**
	 * After a respawn, restores the removed ids and the saved state of each actor whose id matches
	 * element 0 of a saved array. Does nothing for a different level.
	 */
	public static final void restoreCheckpoint()
	{
		if(savedLevel != selectedLevel)
			return;
		for(int i = 0; i < savedRemovedCount; i++)
			removedIds[i] = savedRemovedIds[i];
		removedCount = savedRemovedCount;
		for(int i = 0; i < actorCount; i++)
		{
			for(int j = 0; j < savedActorCount; j++)
			{
				if(savedActors[j][0] == actors[i].id)
					actors[i].loadState(savedActors[j]);
			}
		}
		frameTick = savedFrameTick;
	}

	/**
	 * Sets the spawn point from map units (x << 8 gives 8.8 fixed point) and saves the checkpoint.
	 */
	public static final void setCheckpoint(int x, int y, boolean facing, int event)
	{
		spawnX = x << 8;
		spawnY = y << 8;
		spawnFacing = facing;
		spawnEvent = event;
		saveCheckpoint();
	}

	/**
	 * Spawns a level from actorScript. Each record is a count byte followed by that many
	 * little-endian 16-bit values: a command, x and y in script units scaled by 4/5 (100 becomes
	 * 80), then up to 14 parameters. Command 0 places the player, command 17 starts a section, and
	 * other known commands create actors of a given kind and sprite. In survival mode only one
	 * section is spawned. Afterwards the checkpoint is reapplied and its event replayed.
	 */
	public static final void spawnActors()
	{
		nextActorId = 0;
		loadingActors = true;
		int pos = 0;
		int[] values = new int[17];
		int[] params = new int[14];
		byte[] script = actorScript;
		playerSpawned = 0;
		int section = 0;
		while(pos < script.length)
		{
			for(int i = 0; i < 17; i++)
				values[i] = 0;
			int count = script[pos++] & 0xff;
			for(int i = 0; i < count; i++)
				values[i] = (short) ((script[pos++] & 0xff) + ((script[pos++] & 0xff) << 8));
			int command = values[0];
			int x = (values[1] << 2) / 5;
			int y = (values[2] << 2) / 5;
			for(int i = 0; i < 14; i++)
				params[i] = values[i + 3];
			int kind = -1;
			int sprite = -1;
			if(timedMode)
			{
				// Survival keeps only section survivalLevel: records of earlier sections are
				// skipped while their section markers still count, and the first later section
				// stops the scan.
				if(section < survivalLevel && command != 17)
					continue;
				if(section > survivalLevel)
					break;
			}
			switch(command)
			{
				case 0:
					playerSpawned = 1;
					// The checkpoint spawn point takes precedence over the script position; the
					// camera jumps to its target so the level does not open with a glide.
					if(spawnX == -1 && spawnY == -1)
					{
						spawnX = x << 8;
						spawnY = y << 8;
						spawnFacing = params[0] != 0;
					}
					addActor(playerActor);
					playerActor.placeAt(spawnX, spawnY, spawnFacing);
					updateCameraTarget();
					cameraActor.x = camTargetX;
					cameraActor.y = camTargetY;
					fullRedraw = true;
					break;

				case 1:
					kind = Actor.KIND_ENEMY;
					sprite = 0;
					break;

				case 4:
					kind = Actor.KIND_HINT;
					sprite = -1;
					break;

				case 5:
					kind = 131079;
					sprite = 3;
					break;

				case 6:
					kind = Actor.KIND_DOOR;
					sprite = 4;
					break;

				case 7:
					kind = 131080;
					sprite = 5;
					break;

				case 8:
					kind = 9;
					sprite = 11;
					break;

				case 9:
					kind = Actor.KIND_PICKUP;
					sprite = 10;
					break;

				case 10:
					kind = Actor.KIND_CHECKPOINT;
					sprite = -1;
					break;

				case 11:
					kind = Actor.KIND_EVENT;
					sprite = -1;
					break;

				case 12:
					kind = 524305;
					sprite = -1;
					break;

				case 13:
					kind = 524306;
					sprite = 9;
					break;

				case 14:
					kind = 19;
					sprite = 9;
					break;

				case 15:
					kind = Actor.KIND_EXIT;
					sprite = 17;
					break;

				case 16:
					kind = 15;
					sprite = 16;
					break;

				case 17:
					section = params[0];
					break;

				default:
					break;
			}
			if(kind >= 0)
				new Actor(kind, sprite, x, y, params);
		}
		loadingActors = false;
		restoreCheckpoint();
		if(spawnEvent != 0)
			handleEvent(spawnEvent, 1);
		System.gc();
	}

	/**
	 * Starts scene index of sceneScript. The table skips one byte, then stores each scene as a
	 * 2-byte little-endian length followed by its bytecode; with lengths 5 and 8, scene 0 runs
	 * from byte 3 to 8 and scene 1 from byte 10 to 18. Scene actors and variables start fresh, the
	 * camera pan starts from the current camera position, and sceneMode 19 starts the bar
	 * transition.
	 */
	public static final void startScene(int index)
	{
		inGameScene = true;
		sceneMode = 19;
		sceneIndex = 0;
		scriptPos = 1;
		scriptEnd = (sceneScript[scriptPos] & 0xff) + ((sceneScript[scriptPos + 1] & 0xff) << 8);
		// each scene is stored as a 2 byte length followed by its bytecode
		while(sceneIndex < index)
		{
			sceneIndex++;
			scriptPos += 2 + scriptEnd;
			scriptEnd = (sceneScript[scriptPos] & 0xff) + ((sceneScript[scriptPos + 1] & 0xff) << 8);
		}
		scriptPos += 2;
		scriptEnd += scriptPos;
		scriptCursor = scriptPos;
		executedOps = 0;
		waitTicks = 0;
		playerActor.flags |= 0x20000000;
		cameraPanX = cameraActor.x & ~0xff;
		cameraPanY = cameraActor.y & ~0xff;
		panTargetX = 0;
		panTargetY = 0;
		panFrames = 0;
		sceneActors = new Actor[16];
		scriptVars = new int[32];
		hudDirty = -1;
		// Scene 0 of levels 0, 2 and 8 freezes the world at once and runs its first script step,
		// skipping the first half of the bar transition.
		if(index == 0 && (loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 8))
		{
			sceneMode = 9;
			stepScene();
			sceneMode = 8;
			stepScene();
		}
	}

	/**
	 * Returns control to the player: scene flags are cleared, the state is set to 1 with an idle
	 * animation, and enemies are re-enabled. If scene actor 0 exists, the player takes its facing
	 * bit and its position, 2048 (8 units) above it; sprites 63, 107 and 65 put the player in
	 * state 27 with variant 63.
	 */
	public static final void endScene()
	{
		if(!inGameScene)
			return;
		inGameScene = false;
		subtitleIndex = -1;
		Actor.lastHudSlot = -1;
		playerActor.flags |= 0x80000000;
		playerActor.flags &= 0xdfffffff;
		playerActor.flags &= ~0x800000;
		playerActor.flags &= ~0x80000;
		playerActor.state = 1;
		if((playerActor.flags & 0x40000) != 0)
			playerActor.setAnim(47);
		else
			playerActor.setAnim(0);
		for(int i = 0; i < enemyCount; i++)
			enemyActors[i].flags &= ~0x800000;
		if(sceneActors != null && sceneActors[0] != null)
		{
			if((sceneActors[0].flags & 1) != 0)
				playerActor.flags |= 1;
			else
				playerActor.flags &= ~1;
			playerActor.x = sceneActors[0].x;
			playerActor.y = sceneActors[0].y - 2048;
			int sprite;
			if((sprite = sceneActors[0].spriteId) == 63 || sprite == 107 || sprite == 65)
			{
				playerActor.flags |= 0x80000;
				playerActor.state = 27;
				playerActor.variant = 63;
				playerActor.stats[7] = -1;
				playerActor.stats[6] = -1;
				playerActor.stats[11] = -1;
				playerActor.stats[12] = -1;
				playerActor.setAnim(playerActor.variant);
			}
		}
		sceneActors = null;
		scriptVars = null;
	}

	/**
	 * sceneMode 9 freezes the player, disables enemies and stops pickups. At 9 or above the
	 * script does not run; drawSceneBars counts sceneMode down by 2 per frame.
	 */
	public static final void stepScene()
	{
		// Mode 9 is passed once on the way down from 19 and freezes the scene's surroundings.
		if(sceneMode == 9)
		{
			playerActor.flags &= 0x7fffffff;
			playerActor.flags |= 0x800000;
			for(int i = 0; i < enemyCount; i++)
				enemyActors[i].flags |= 0x800000;
			for(int i = 0; i < actorCount; i++)
			{
				if(actors[i].kind == Actor.KIND_PICKUP)
				{
					actors[i].stats[2] = 0;
					actors[i].stats[3] = 0;
				}
			}
		}
		if(sceneMode >= 9)
			return;
		// The subtitle countdown runs only once the bars have opened; when it expires, the bottom
		// band is redrawn without text.
		if(sceneMode == 0 && subtitleTimer > 0)
		{
			subtitleTimer--;
			if(subtitleTimer == 0)
			{
				subtitleIndex = -1;
				dirtyFlags |= 2;
			}
		}
		// The scene ends when its bytecode is used up and no wait remains, or while keycode -7 or
		// 5 is held and scene actor 0 exists. Some scenes of levels 1, 3, 4 and 9 then complete
		// the level.
		if(scriptCursor == scriptEnd && waitTicks == 0 || (keysDown & 0x10020) != 0 && sceneActors[0] != null)
		{
			endScene();
			if((selectedLevel == 1 && sceneIndex == 0 || selectedLevel == 3 && sceneIndex == 0 || selectedLevel == 4 && sceneIndex == 2 || selectedLevel == 9 && sceneIndex == 0) && loadedLevel != 11)
				handleEvent(255, 0);
			return;
		}
		// Moves 1/panFrames of the remaining distance each frame: from 0 towards 1000 over 4
		// frames gives 250, 500, 750, 1000.
		if(panFrames > 0)
		{
			cameraPanX = ((panFrames - 1) * cameraPanX + panTargetX) / panFrames;
			cameraPanY = ((panFrames - 1) * cameraPanY + panTargetY) / panFrames;
			panFrames--;
		}
		// Ticks the visible scene actors; with flag 0x8000000, a finished animation restarts from
		// its first step.
		for(int i = 0; i < 16; i++)
		{
			Actor actor;
			if((actor = sceneActors[i]) != null && (actor.flags & 0x20000000) == 0)
			{
				if((actor.flags & 0x8000000) != 0 && actor.isDone())
				{
					actor.restart();
					actor.animTick = 0;
					actor.animStep = 0;
				}
				actor.tick();
			}
		}
		// Runs opcodes until a wait or the end of the scene. Operands are bytes, and coordinates
		// are little-endian shorts scaled by 4/5.
		do
		{
			if(waitTicks > 0)
			{
				waitTicks--;
				return;
			}
			if(scriptCursor >= scriptEnd)
				return;
			int opStart = scriptCursor;
			byte opcode = sceneScript[scriptCursor++];
			executedOps++;
			switch(opcode)
			{
				case 11:
					{
						int x = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						int y = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						int frames = sceneScript[scriptCursor++] & 0xff;
						// Pan targets are negated because camera values are the negative of the
						// view origin.
						panTargetX = -(x << 8);
						panTargetY = -(y << 8);
						if(frames == 0)
						{
							cameraPanX = panTargetX;
							cameraPanY = panTargetY;
						}
						panFrames = frames;
						break;
					}

				case 21:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int kind = sceneScript[scriptCursor++] & 0xff;
						int sprite = sceneScript[scriptCursor++] & 0xff;
						int x = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						int y = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						int extra = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot] = new Actor(kind, sprite, x, y, extra);
						if(sprite == 0)
							sceneActors[slot].flags |= 0x4000000;
						break;
					}

				case 22:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot] = null;
						break;
					}

				case 23:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						// 4-byte little-endian mask.
						int mask = (sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8)
								+ ((sceneScript[scriptCursor++] & 0xff) << 16) + ((sceneScript[scriptCursor++] & 0xff) << 24);
						sceneActors[slot].flags |= mask;
						break;
					}

				case 24:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int mask = (sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8)
								+ ((sceneScript[scriptCursor++] & 0xff) << 16) + ((sceneScript[scriptCursor++] & 0xff) << 24);
						sceneActors[slot].flags &= ~mask;
						break;
					}

				case 25:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int sprite;
						if((sprite = sceneScript[scriptCursor++] & 0xff) == 255)
							sprite = -1;
						int alternate;
						if((alternate = sceneScript[scriptCursor++] & 0xff) == 255)
							alternate = -1;
						if(sprite < 0 && alternate < 0)
						{
							sceneActors[slot].spriteMode = 0;
							break;
						}
						sceneActors[slot].spriteId = sprite;
						sceneActors[slot].spriteAlt = alternate;
						sceneActors[slot].spriteMode = -1;
						break;
					}

				case 26:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int anim = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot].setAnim(anim);
						break;
					}

				case 27:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int anim = sceneScript[scriptCursor++] & 0xff;
						int variable = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot].setAnim(anim + scriptVars[variable]);
						break;
					}

				case 29:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot].restart();
						break;
					}

				case 30:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int x = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						int y = ((sceneScript[scriptCursor++] & 0xff) + ((sceneScript[scriptCursor++] & 0xff) << 8) << 2) / 5;
						sceneActors[slot].x = x << 8;
						sceneActors[slot].y = y << 8;
						break;
					}

				case 33:
					{
						int slot = sceneScript[scriptCursor++] & 0xff;
						int variant = sceneScript[scriptCursor++] & 0xff;
						sceneActors[slot].variant = variant;
						break;
					}

				case 41:
					{
						// wait until the actor's animation is done
						int slot = sceneScript[scriptCursor++] & 0xff;
						if(!sceneActors[slot].isDone())
						{
							scriptCursor = opStart;
							executedOps--;
							return;
						}
						break;
					}

				case 42:
					{
						// Waits this many frames; the wait is used up at the top of the loop on
						// later calls.
						waitTicks = sceneScript[scriptCursor++] & 0xff;
						break;
					}

				case 43:
					handleEvent(sceneScript[scriptCursor++] & 0xff, sceneScript[scriptCursor++] & 0xff);
					break;

				case 46:
					{
						int variable = sceneScript[scriptCursor++] & 0xff;
						int value = sceneScript[scriptCursor++] & 0xff;
						scriptVars[variable] = value;
						break;
					}

				default:
					break;
			}
		} while(scriptCursor != scriptEnd);
	}

	/**
	 * Draws scene actors from slot 15 down to 0, so slot 0 is drawn last and appears on top.
	 */
	public static final void drawSceneActors()
	{
		if(sceneMode >= 9)
			return;
		int i = 0;
		try
		{
			for(i = 15; i >= 0; i--)
			{
				if(sceneActors[i] != null)
					sceneActors[i].render(currentGraphics);
			}
			return;
		}
		catch(Exception exception)
		{
			System.out.println(new StringBuffer().append("_aSprInstances[i]._type ").append(sceneActors[i].kind).toString());
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Draws the scene letterbox bars. While sceneMode > 0 it drops by 2 each frame and the bar
	 * size follows it: 17 gives 24 pixels, growing to 88 at 9, then shrinking back to the resting
	 * 16 at the top and 72 at the bottom at 0. Dirty bit 1 redraws the top bar, and bit 2 the
	 * bottom bar with the subtitle.
	 */
	public static final void drawSceneBars()
	{
		clipScreen(0, 0, 352, 416);
		int top = 16;
		int bottom = 72;
		if(sceneMode > 0)
		{
			sceneMode -= 2;
			if(sceneMode < 0)
				sceneMode = 0;
			int size = (sceneMode >= 9 ? 20 - sceneMode : sceneMode + 2) * 8;
			if(sceneMode >= 9)
			{
				top = size;
				bottom = size;
			} else
			{
				if(size > 16)
					top = size;
				if(size > 72)
					bottom = size;
			}
			dirtyFlags |= 1;
			dirtyFlags |= 2;
		}
		if((dirtyFlags & 1) != 0)
		{
			dirtyFlags &= ~1;
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 352, 29 + top);
			currentGraphics.setColor(-3407872);
			currentGraphics.drawLine(0, 28 + top, 352, 28 + top);
			currentGraphics.setColor(-8978432);
			currentGraphics.fillRect(0, 26 + top, 352, 2);
		}
		if((dirtyFlags & 2) != 0)
		{
			dirtyFlags &= ~2;
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 387 - bottom, 352, bottom + 29);
			currentGraphics.setColor(-3407872);
			currentGraphics.drawLine(0, 387 - bottom, 352, 387 - bottom);
			currentGraphics.setColor(-8978432);
			currentGraphics.fillRect(0, 388 - bottom, 352, 2);
			if(subtitleIndex != -1)
			{
				fontSprite.paletteIndex = 2;
				fontSprite.drawText(currentGraphics, getText(3, subtitleIndex), 176, 359, 3);
			}
		}
		if(sceneActors != null && sceneActors[0] != null)
			drawSoftKeys(currentGraphics, 38, 35);
	}

	/**
	 * Event dispatcher shared by scenes, actors and checkpoints. 1 redraws the subtitle band, 2
	 * sets the subtitle time, 3 sets the subtitle text; 100 to 199 go to onEvent of the actors in
	 * that group; 241 to 244 change health and energy within 0..100; 250 plays a sound; 251 and
	 * 400 to 450 start a scene; 254 sets the camera override; 255 and 500 finish the level.
	 */
	public static final void handleEvent(int event, int value)
	{
		if(event == 1)
		{
			dirtyFlags |= 2;
		} else
		if(event == 2)
		{
			subtitleTimer = value;
		} else
		if(event == 3)
		{
			subtitleIndex = value;
			dirtyFlags |= 2;
		} else
		if(event >= 100 && event <= 199)
		{
			for(int i = 0; i < actorCount; i++)
			{
				if(actors[i].group == event)
					actors[i].onEvent(value);
			}
			for(int i = 0; i < effectCount; i++)
			{
				if(effectActors[i].group == event)
					effectActors[i].onEvent(value);
			}
		} else
		if(event == 241)
		{
			playerActor.health -= value;
			if(playerActor.health < 0)
				playerActor.health = 0;
		} else
		if(event == 242)
		{
			playerActor.health += value;
			if(playerActor.health > 100)
				playerActor.health = 100;
		} else
		if(event == 243)
		{
			playerActor.stats[5] -= value;
			if(playerActor.stats[5] < 0)
				playerActor.stats[5] = 0;
		} else
		if(event == 244)
		{
			playerActor.stats[5] += value;
			if(playerActor.stats[5] > 100)
				playerActor.stats[5] = 100;
		} else
		if(event == 250)
		{
			playSound(value);
		} else
		if(event == 251)
		{
			startScene(value);
		} else
		if(event == 255)
		{
			finishLevel(value);
		} else
		if(event == 254)
		{
			cameraOverride = value == 1;
		}
		if(event >= 400 && event <= 450)
			startScene(event - 400);
		if(event == 500)
			finishLevel(0);
	}

	/**
	 * frameTick stops while Actor.frozen. Per-frame contact state on the player and the enemies
	 * is cleared before the actors advance.
	 */
	private static void updateLogic()
	{
		try
		{
			if(!Actor.frozen)
				frameTick++;
			// During a scene only the script advances; actor advance is skipped.
			if(inGameScene)
			{
				stepScene();
				return;
			}
			playerActor.flags &= ~0x100000;
			playerActor.stats[0] = 0;
			for(int i = 0; i < enemyCount; i++)
				enemyActors[i].stats[0] = 0;
			for(int i = 0; i < actorCount; i++)
			{
				if((actors[i].flags & 0x40000000) != 0 || actors[i].isActive(1))
					actors[i].advance();
			}
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Computes camTargetX and camTargetY. With the override on, it steps 1024 (4 units) per frame
	 * towards -overrideX and -overrideY and snaps once within 1024. Otherwise it offsets from the
	 * followed actor: facing flag 1 picks 23808 or 47872 (93 or 187 units) horizontally, anchored
	 * or explicit targets use 35840, and y uses 48640. Death and flag 0x20000 shift it further.
	 */
	public static final void updateCameraTarget()
	{
		if(cameraOverride)
		{
			if(Math.abs(camTargetX + overrideX) > 1024)
			{
				if(camTargetX < -overrideX)
					camTargetX += 1024;
				else
					camTargetX -= 1024;
			} else
			{
				camTargetX = -overrideX;
			}
			if(Math.abs(camTargetY + overrideY) > 1024)
			{
				if(camTargetY < -overrideY)
				{
					camTargetY += 1024;
					return;
				}
				camTargetY -= 1024;
				return;
			}
			camTargetY = -overrideY;
			return;
		}
		Actor focus = playerActor;
		if(cameraTarget != null)
			focus = cameraTarget;
		if(cameraTarget == null && ((focus.flags & 0x80000) == 0 || Actor.leftAnchor == null || Actor.rightAnchor == null))
			camTargetX = -focus.x + ((focus.flags & 1) == 0 ? 23808 : 47872);
		else
			camTargetX = -focus.x + 35840;
		camTargetY = -focus.y + 48640;
		if(cameraTarget == null && (focus.flags & 0x20000) != 0)
			camTargetY -= 8192;
		if(!cameraOverride && playerActor.health <= 0)
		{
			camTargetX = -focus.x + 35840;
			camTargetY -= 12288;
		}
		if((keysDown & 0x1010) != 0)
			leftHold++;
		else
			leftHold = 0;
		if((keysDown & 0x2040) != 0)
			rightHold++;
		else
			rightHold = 0;
		if((keysDown & 0x404) != 0)
			upHold++;
		else
			upHold = 0;
		if((keysDown & 0x900) != 0)
			downHold++;
		else
			downHold = 0;
		// holding a direction pans the view towards it
		camTargetX += leftHold < 6 ? 12288 * leftHold / 6 : 12288;
		// The pan ramps up over 6 frames: leftHold 3 adds 6144, and from 6 frames on the full
		// 12288 (48 units) applies; up reaches only 4096.
		camTargetX -= rightHold < 6 ? 12288 * rightHold / 6 : 12288;
		camTargetY += upHold < 6 ? 4096 * upHold / 6 : 4096;
		camTargetY -= downHold < 6 ? 12288 * downHold / 6 : 12288;
	}

	/**
	 * Keeps the 19x21 tile ring in backBuffer covering map position x, y (map units, 16 per tile).
	 * Moving left or up draws the columns or rows now needed; 20 units left of the view draws 2
	 * columns. Moving right needs more than 23 units, since 19 tiles span 304 units and the
	 * 352-pixel view about 282; moving down needs more than 50. A jump of a whole ring, or
	 * fullRedraw, redraws everything, clamped so the view stays inside the map.
	 */
	public static final void scrollMapTo(int x, int y)
	{
		boolean redraw;
		if(!(redraw = fullRedraw))
		{
			int deltaX;
			if((deltaX = x - tileViewX * 16) < 0)
			{
				int columns;
				if((columns = (-deltaX + 15) / 16) >= 19)
				{
					redraw = true;
				} else
				{
					tileViewX -= columns;
					tileWrapX -= columns;
					if(tileWrapX < 0)
						tileWrapX += 19;
					renderMapRegion(tileViewX, tileViewY, columns, 21);
				}
			} else
			if(deltaX > 23)
			{
				int columns;
				if((columns = (deltaX - 1) / 16) >= 19)
				{
					redraw = true;
				} else
				{
					tileViewX += columns;
					tileWrapX += columns;
					if(tileWrapX >= 19)
						tileWrapX -= 19;
					renderMapRegion(tileViewX + 19 - columns, tileViewY, columns, 21);
				}
			}
		}
		if(!redraw)
		{
			int deltaY;
			if((deltaY = y - tileViewY * 16) < 0)
			{
				int rows;
				if((rows = (-deltaY + 15) / 16) >= 21)
				{
					redraw = true;
				} else
				{
					tileViewY -= rows;
					tileWrapY -= rows;
					if(tileWrapY < 0)
						tileWrapY += 21;
					renderMapRegion(tileViewX, tileViewY, 19, rows);
				}
			} else
			if(deltaY > 50)
			{
				int rows;
				if((rows = (deltaY - 33) / 16) >= 21)
				{
					redraw = true;
				} else
				{
					tileViewY += rows;
					tileWrapY += rows;
					if(tileWrapY >= 21)
						tileWrapY -= 21;
					renderMapRegion(tileViewX, tileViewY + 21 - rows, 19, rows);
				}
			}
		}
		if(redraw)
		{
			tileViewX = x / 16;
			tileViewY = y / 16;
			tileWrapX = 0;
			tileWrapY = 0;
			if(tileViewX > mapWidth - 19)
			{
				tileWrapX = tileViewX - (mapWidth - 19);
				tileViewX = mapWidth - 19;
			}
			if(tileViewY > mapHeight - 21)
			{
				tileWrapY = tileViewY - (mapHeight - 21);
				tileViewY = mapHeight - 21;
			}
			renderMapRegion(tileViewX, tileViewY, 19, 21);
		}
		fullRedraw = false;
		lastCamX = x;
		lastCamY = y;
	}

	/**
	 * Draws the tiles of a region, clamped to the resident window, into their ring positions.
	 * Column c goes to ((c - tileViewX + tileWrapX) mod 19) * 20, so with view 10 and wrap 5,
	 * column 25 lands at x 20. Positions wrap at 380 and 420.
	 */
	public static final void renderMapRegion(int column, int row, int columns, int rows)
	{
		int endColumn = column + columns;
		int endRow = row + rows;
		if(column < tileViewX)
			column = tileViewX;
		if(endColumn > tileViewX + 19)
			endColumn = tileViewX + 19;
		if(row < tileViewY)
			row = tileViewY;
		if(endRow > tileViewY + 21)
			endRow = tileViewY + 21;
		if(column < endColumn && row < endRow)
		{
			clipBuffer(0, 0, 380, 420);
			int rowStart = row * mapWidth;
			int startX = (column + (tileWrapX - tileViewX)) % 19 * 20;
			int startY = (row + (tileWrapY - tileViewY)) % 21 * 20;
			if(columns == 1)
			{
				int drawY = startY;
				for(int r = row; r < endRow; r++)
				{
					if(drawY >= 420)
						drawY -= 420;
					drawCell(backGraphics, column + rowStart, startX, drawY);
					rowStart += mapWidth;
					drawY += 20;
				}
			} else
			if(rows == 1)
			{
				int drawX = startX;
				for(int c = column; c < endColumn; c++)
				{
					if(drawX >= 380)
						drawX -= 380;
					drawCell(backGraphics, c + rowStart, drawX, startY);
					drawX += 20;
				}
			} else
			{
				int drawX = startX;
				for(int c = column; c < endColumn; c++)
				{
					if(drawX >= 380)
						drawX -= 380;
					int cell = rowStart;
					int drawY = startY;
					for(int r = row; r < endRow; r++)
					{
						if(drawY >= 420)
							drawY -= 420;
						drawCell(backGraphics, c + cell, drawX, drawY);
						cell += mapWidth;
						drawY += 20;
					}
					drawX += 20;
				}
			}
			return;
		}
	}

	/**
	 * Copies the map from the ring to the 352x358 screen area at y 29. The source corner is the
	 * wrap offset plus the camera's offset within the tile in pixels (units * 5 / 4). When the
	 * window crosses the ring's right or bottom edge, the copy splits into 2 or 4 parts.
	 */
	public static final void drawMap()
	{
		int wrapX = tileWrapX * 20;
		int wrapY = tileWrapY * 20;
		int sourceX = tileWrapX * 20 + ((lastCamX - tileViewX * 16) * 5 >> 2);
		int sourceY = tileWrapY * 20 + ((lastCamY - tileViewY * 16) * 5 >> 2);
		if(sourceX > 380)
			sourceX -= 380;
		if(sourceY > 420)
			sourceY -= 420;
		int singleX = sourceX >= wrapX && sourceX > 28 ? 0 : 1;
		int singleY = sourceY >= wrapY && sourceY > 62 ? 0 : 1;
		if(singleX != 0)
		{
			if(singleY != 0)
			{
				drawMapPart(0, 29, 352, 358, 0 - sourceX, 29 - sourceY);
				return;
			}
			int height = 420 - sourceY;
			drawMapPart(0, 29, 352, height, 0 - sourceX, 29 - sourceY);
			drawMapPart(0, 29 + height, 352, 358 - height, 0 - sourceX, 29 + height);
			return;
		}
		if(singleY != 0)
		{
			int width = 380 - sourceX;
			drawMapPart(0, 29, width, 358, 0 - sourceX, 29 - sourceY);
			drawMapPart(0 + width, 29, 352 - width, 358, 0 + width, 29 - sourceY);
			return;
		}
		int width = 380 - sourceX;
		int height = 420 - sourceY;
		drawMapPart(0, 29, width, height, 0 - sourceX, 29 - sourceY);
		drawMapPart(0 + width, 29, 352 - width, height, 0 + width, 29 - sourceY);
		drawMapPart(0, 29 + height, width, 358 - height, 0 - sourceX, 29 + height);
		drawMapPart(0 + width, 29 + height, 352 - width, 358 - height, 0 + width, 29 + height);
	}

	/**
	 * Copies one part, trimmed to 45..315 while a scene runs with open bars, and to above y 352
	 * while a hint shows.
	 */
	public static final void drawMapPart(int x, int y, int width, int height, int imageX, int imageY)
	{
		if(inGameScene && sceneMode == 0)
		{
			if(y + height < 45)
				return;
			if(y < 45)
			{
				height -= 45 - y;
				y = 45;
			}
			if(y > 315)
				return;
			if(y + height > 315)
				height = 315 - y;
		}
		if(hintIndex >= 0)
		{
			if(y > 352)
				return;
			if(y + height > 352)
				height = 352 - y;
		}
		clipScreen(x, y, width, height);
		currentGraphics.drawImage(backBuffer, imageX, imageY, 0);
	}

	/**
	 * Brightens one 8-bit channel by light: color * 256 / (255 - light), capped at 255. Example:
	 * colour 64 with light 128 gives 129; light 255 always gives 255.
	 */
	private static int blendChannel(int color, int light)
	{
		if(light == 255)
			return 255;
		int value;
		if((value = (color << 8) / (255 - light)) > 255)
			return 255;
		return value;
	}

	/**
	 * Builds the blend table once, from palette 0 of the back sprite (colours) and palette 0 of
	 * the light sprite (lights). Channels are 4-bit nibbles scaled to 8 bits, blended, rounded up
	 * when bit 3 is set, and repacked with the colour's alpha; 0x88 becomes 0x98 and keeps nibble
	 * 9.
	 */
	private static void buildBlendTable()
	{
		if(blendTable != null)
			return;
		short[] colors = tileSprites[1].palettes[0];
		short[] lights = tileSprites[2].palettes[0];
		int colorCount = colors.length;
		int lightCount;
		blendTable = new short[lightCount = lights.length][];
		for(int i = 0; i < lightCount; i++)
			blendTable[i] = new short[colorCount];
		for(int i = 0; i < lightCount; i++)
		{
			for(int j = 0; j < colorCount; j++)
			{
				short color = colors[j];
				short light = lights[i];
				int red = blendChannel((color & 0xf00) >> 4, (light & 0xf00) >> 4);
				int green = blendChannel(color & 0xf0, light & 0xf0);
				int blue = blendChannel((color & 0xf) << 4, (light & 0xf) << 4);
				if((red & 8) == 8)
					red |= 0x10;
				if((green & 8) == 8)
					green |= 0x10;
				if((blue & 8) == 8)
					blue |= 0x10;
				blendTable[i][j] = (short) (color & 0xf000 | (red & 0xf0) << 4 | green & 0xf0 | (blue & 0xf0) >> 4);
			}
		}
	}

	/**
	 * Builds the lit overlay for colour frame frame and light frame lightFrame. The back sprite's
	 * frame data is run-length coded, where a byte over 127 repeats the next byte (byte - 128)
	 * times, and decodes to 400 palette indices. Each light byte then lights two pixels through
	 * blendTable, high nibble first.
	 */
	private static short[] buildCellPixels(int frame, int lightFrame)
	{
		short[] pixels = new short[528];
		byte[] indexData = tileSprites[1].rawData;
		int src = tileSprites[1].offsets[frame];
		int count = 0;
		while(count < 400)
		{
			int value;
			if((value = indexData[src++] & 0xff) > 127)
			{
				byte repeated = indexData[src++];
				value -= 128;
				while(value-- > 0)
					pixelIndexBuffer[count++] = repeated;
				continue;
			}
			pixelIndexBuffer[count++] = (byte) value;
		}
		byte[] lightData = tileSprites[2].rawData;
		int lightPos = tileSprites[2].offsets[lightFrame];
		int i = 0;
		// one light nibble per pixel, two pixels per byte
		while(i < 400)
		{
			pixels[i] = blendTable[lightData[lightPos] >> 4 & 0xf][pixelIndexBuffer[i] & 0xff];
			i++;
			pixels[i] = blendTable[lightData[lightPos] & 0xf][pixelIndexBuffer[i] & 0xff];
			i++;
			lightPos++;
		}
		// Menu level 11 replaces each pixel with the mean of its colour nibbles, placed in the red
		// nibble with the alpha kept: 0xF963 becomes 0xF600.
		if(loadedLevel == 11)
		{
			for(int j = 0; j < 400; j++)
			{
				int gray = (((pixels[j] & 0xf00) >> 8) + ((pixels[j] & 0xf0) >> 4) + (pixels[j] & 0xf)) / 3;
				pixels[j] = (short) (pixels[j] & 0xf000 | gray << 8);
			}
		}
		return pixels;
	}

	/**
	 * Draws one map cell: its skin tile image, then its lit overlay with alpha through
	 * DirectGraphics.
	 */
	private static void drawCell(Graphics g, int cell, int x, int y)
	{
		if(cell >= 0 && cell <= mapArea)
		{
			Image image;
			if(tileFrameMap != null && (image = tileImages[tileFrameMap[cell] & 0xff]) != null)
				g.drawImage(image, x, y, 0);
			short pixelIndex;
			if((pixelIndex = tileCellIndex[cell]) >= 0 && cellPixels[pixelIndex] != null)
				DirectUtils.getDirectGraphics(g).drawPixels(cellPixels[pixelIndex], true, 0, 20, x, y, 20, 20, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			return;
		}
	}

	public static final void startShake(int ticks)
	{
		shakeTicks = ticks;
	}

	/**
	 * Per-frame world draw. The camera eases a quarter of the way to its target, clamped so the
	 * view stays inside the map (minX for a 40-tile-wide map is -91750), snapped to whole screen
	 * pixels, and shaken when requested. Actors then update their screen positions (most lists
	 * only when the camera moved), the map is scrolled and copied, and actors, scene actors,
	 * effects and weather are drawn in that order.
	 */
	private static void drawWorld()
	{
		int minX = -((mapWidth * 20 - 352) << 8) * 4 / 5;
		int minY = -((mapHeight * 20 - 358) << 8) * 4 / 5;
		if(inGameScene)
		{
			cameraActor.x = cameraPanX;
			cameraActor.y = cameraPanY;
		} else
		{
			if(camTargetX > 0)
				camTargetX = 0;
			if(camTargetX < minX)
				camTargetX = minX;
			if(camTargetY > 0)
				camTargetY = 0;
			if(camTargetY < minY)
				camTargetY = minY;
			cameraActor.x = 3 * cameraActor.x + camTargetX >> 2;
			cameraActor.y = 3 * cameraActor.y + camTargetY >> 2;
			if(shakeTicks > 0)
			{
				// The shake alternates up and down by shakeTicks * 128 (half a unit per tick) and
				// fades as shakeTicks counts down.
				cameraActor.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
				shakeTicks--;
			}
		}
		// snap the camera to whole screen pixels (map units are 4/5 of a pixel)
		cameraActor.x = cameraActor.x * 5 >> 2;
		cameraActor.x &= ~0xff;
		cameraActor.x = (cameraActor.x << 2) / 5;
		cameraActor.y = cameraActor.y * 5 >> 2;
		cameraActor.y &= ~0xff;
		cameraActor.y = (cameraActor.y << 2) / 5;
		if(cameraActor.x > 0)
			cameraActor.x = 0;
		if(cameraActor.x < minX)
			cameraActor.x = minX;
		if(cameraActor.y > 0)
			cameraActor.y = 0;
		if(cameraActor.y < minY)
			cameraActor.y = minY;
		cameraMoved = cameraActor.x >> 8 != lastScrollX || cameraActor.y >> 8 != lastScrollY;
		if(cameraMoved)
		{
			lastScrollX = cameraActor.x >> 8;
			lastScrollY = cameraActor.y >> 8;
		}
		try
		{
			if(cameraMoved)
			{
				for(int i = 0; i < idleCount; i++)
					idleActors[i].relocate();
			}
			if(cameraMoved)
			{
				for(int i = 0; i < staticCount; i++)
					staticActors[i].relocate();
			}
			for(int i = 0; i < actorCount; i++)
				actors[i].relocate();
			if(cameraMoved)
			{
				for(int i = 0; i < effectCount; i++)
					effectActors[i].relocate();
			}
		}
		catch(Exception exception)
		{
		}
		try
		{
			scrollMapTo(-(cameraActor.x >> 8), -(cameraActor.y >> 8));
			drawMap();
		}
		catch(Exception exception)
		{
		}
		try
		{
			int top = 29;
			int height = 358;
			if(inGameScene && sceneMode == 0)
			{
				top = 45;
				height = 270;
			}
			if(hintIndex >= 0 && top + height > 352)
				height = 352 - top;
			clipScreen(0, top, 352, height);
			for(int i = 0; i < idleCount; i++)
			{
				if(idleActors[i].isActive(4))
					idleActors[i].render(currentGraphics);
			}
			for(int i = 0; i < staticCount; i++)
			{
				if((staticActors[i].flags & 0x80000000) != 0 || staticActors[i].isActive(4))
					staticActors[i].render(currentGraphics);
			}
			// Main-list actors are drawn by type, 1 before 2, so type 2 appears above type 1.
			for(int layer = 1; layer <= 2; layer++)
			{
				for(int i = 0; i < actorCount; i++)
				{
					if(actors[i].type == layer && ((actors[i].flags & 0x80000000) != 0 || actors[i].isActive(4)))
						actors[i].render(currentGraphics);
				}
			}
			if(inGameScene)
				drawSceneActors();
			for(int i = 0; i < effectCount; i++)
			{
				if((effectActors[i].flags & 0x80000000) != 0 || effectActors[i].isActive(4))
					effectActors[i].render(currentGraphics);
			}
			if(!timedMode && selectedLevel == 1)
				drawRain();
			if(Actor.frozen)
				drawSparks();
			if(!timedMode && (selectedLevel == 4 || selectedLevel == 7))
				drawSwirl();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Rain for story level 1: 32 drops, 16 short ones and 16 longer ones, moving 10 left and 20
	 * down per frame and respawning at y 13 to 28 when they leave; while frozen they stop moving.
	 */
	private static void drawRain()
	{
		if(rainInit == 0)
		{
			rainInit = 1;
			for(int i = 0; i < 32; i++)
			{
				rainX[i] = Math.abs(random.nextInt()) % 704;
				rainY[i] = 29 + Math.abs(random.nextInt()) % 358;
			}
		}
		currentGraphics.setColor(3355511);
		for(int i = 0; i < 16; i++)
			currentGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
		currentGraphics.setColor(5592473);
		for(int i = 0; i < 16; i++)
			currentGraphics.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
		currentGraphics.setColor(2237030);
		for(int i = 16; i < 32; i++)
			currentGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
		currentGraphics.setColor(4473992);
		for(int i = 16; i < 32; i++)
			currentGraphics.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
		currentGraphics.setColor(6710954);
		for(int i = 16; i < 32; i++)
			currentGraphics.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
		if(!Actor.frozen)
		{
			for(int i = 0; i < 32; i++)
			{
				rainX[i] -= 10;
				rainY[i] += 20;
				if(rainX[i] < 0 || rainY[i] > 387)
				{
					rainX[i] = Math.abs(random.nextInt()) % 704;
					rainY[i] = 29 + Math.abs(random.nextInt()) % 16 - 16;
				}
			}
		}
	}

	/**
	 * Sparks around the player, centred 16 units above it. Each spark follows a spiral from its
	 * random start angle as sparkLife counts down from 200, and is drawn as a short black segment.
	 */
	private static void drawSparks()
	{
		int centerX = 0 + ((cameraActor.x + playerActor.x >> 8) * 5 >> 2);
		int centerY = 29 + (((cameraActor.y + playerActor.y >> 8) - 8 - 8) * 5 >> 2);
		if(sparkInit == 0)
		{
			sparkInit = 1;
			for(int i = 0; i < 40; i++)
			{
				int angle = Math.abs(random.nextInt()) % 360;
				sparkX[i] = 10 * Actor.cos(angle);
				sparkY[i] = 10 * Actor.sin(angle);
				sparkLife[i] = Math.abs(random.nextInt()) % 200;
			}
		}
		for(int i = 0; i < 40; i++)
		{
			sparkLife[i]--;
			if(sparkLife[i] <= 0)
			{
				int angle = Math.abs(random.nextInt()) % 360;
				sparkX[i] = 10 * Actor.cos(angle);
				sparkY[i] = 10 * Actor.sin(angle);
				sparkLife[i] = 200;
			}
		}
		currentGraphics.setColor(0);
		for(int i = 0; i < 40; i++)
		{
			int life = sparkLife[i];
			int x1 = sparkX[i] + life * Actor.cos(life * 10) >> 9;
			int y1 = sparkY[i] + life * Actor.sin(life * 10) >> 9;
			int nextLife = sparkLife[i] + 1;
			int x2 = sparkX[i] + nextLife * Actor.cos(nextLife * 10) >> 9;
			int y2 = sparkY[i] + nextLife * Actor.sin(nextLife * 10) >> 9;
			currentGraphics.drawLine(centerX + x1, centerY + y1, centerX + x2, centerY + y2);
		}
	}

	/**
	 * Swirl at a fixed map point on story levels 4 and 7, drawn only when that point is within one
	 * screen of the view. 40 particles each live 20 frames; the first 20 move inwards as life
	 * falls and the last 20 move outwards, in four colours.
	 */
	private static void drawSwirl()
	{
		int worldX = 0;
		int worldY = 0;
		if(selectedLevel == 4)
		{
			worldX = 800;
			worldY = 110;
		}
		if(selectedLevel == 7)
		{
			worldX = 36;
			worldY = 1154;
		}
		int centerX = ((worldX + (cameraActor.x >> 8)) * 5 >> 2) + 0;
		int centerY = ((worldY + (cameraActor.y >> 8)) * 5 >> 2) + 29;
		if(centerX >= -352 && centerX <= 704 && centerY >= -329 && centerY <= 745)
		{
			if(swirlInit == 0)
			{
				swirlInit = 1;
				for(int i = 0; i < 40; i++)
				{
					int angle = Math.abs(random.nextInt()) % 360;
					swirlX[i] = 2 * Actor.cos(angle);
					swirlY[i] = 2 * Actor.sin(angle);
					swirlLife[i] = Math.abs(random.nextInt()) % 20;
				}
			}
			if(!Actor.frozen)
			{
				for(int i = 0; i < 40; i++)
				{
					swirlLife[i]--;
					if(swirlLife[i] <= 0)
					{
						int angle = Math.abs(random.nextInt()) % 360;
						swirlX[i] = 2 * Actor.cos(angle);
						swirlY[i] = 2 * Actor.sin(angle);
						swirlLife[i] = 20;
					}
				}
			}
			currentGraphics.setColor(0);
			for(int i = 0; i < 10; i++)
			{
				int life;
				int dx = (life = swirlLife[i]) * swirlX[i] >> 8;
				int dy = life * swirlY[i] >> 8;
				currentGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
			}
			currentGraphics.setColor(51);
			for(int i = 10; i < 20; i++)
			{
				int life;
				int dx = (life = swirlLife[i]) * swirlX[i] >> 8;
				int dy = life * swirlY[i] >> 8;
				currentGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
			}
			currentGraphics.setColor(13421823);
			for(int i = 20; i < 30; i++)
			{
				int life;
				int dx = (life = 20 - swirlLife[i]) * swirlX[i] >> 8;
				int dy = life * swirlY[i] >> 8;
				currentGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
			}
			currentGraphics.setColor(16777215);
			for(int i = 30; i < 40; i++)
			{
				int life;
				int dx = (life = 20 - swirlLife[i]) * swirlX[i] >> 8;
				int dy = life * swirlY[i] >> 8;
				currentGraphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
			}
			return;
		}
	}

	/**
	 * Drops the current keys and ignores key presses and repeats for ticks frames, counted down in
	 * run.
	 */
	public static final void lockInput(int ticks)
	{
		inputLockTicks = ticks;
		keysDown = 0;
		keysPressed = 0;
		keyState = 0;
	}

	/**
	 * Records the newest key. keyState is replaced rather than combined, so only the last key
	 * pressed is held. The tap tracker moves to the second state on a second tap of the same group
	 * within 500 ms; pressing 4 twice gives 3, then 4.
	 */
	public final void keyPressed(int keyCode)
	{
		if(inputLockTicks > 0)
			return;
		keyState = keyToMask(keyCode);
		// double taps within 500 ms are tracked per direction
		if((keyState & 0x404) != 0)
		{
			long now = System.currentTimeMillis();
			if(tapState == 1 && now - lastTapTime < 500L)
			{
				tapState = 2;
				lastTapTime = 0L;
			} else
			{
				tapState = 1;
				lastTapTime = now;
			}
		}
		if((keyState & 0x1010) != 0)
		{
			long now = System.currentTimeMillis();
			if(tapState == 3 && now - lastTapTime < 500L)
			{
				tapState = 4;
				lastTapTime = 0L;
			} else
			{
				tapState = 3;
				lastTapTime = now;
			}
		}
		if((keyState & 0x2040) != 0)
		{
			long now = System.currentTimeMillis();
			if(tapState == 5 && now - lastTapTime < 500L)
			{
				tapState = 6;
				lastTapTime = 0L;
				return;
			}
			tapState = 5;
			lastTapTime = now;
		}
	}

	public final void keyRepeated(int keyCode)
	{
		if(inputLockTicks > 0)
			return;
		keyState = keyToMask(keyCode);
	}

	/**
	 * A key already seen down by a frame is cleared at once; a key pressed and released between
	 * frames is only marked, so paint still sees it for one frame.
	 */
	public final void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		if((keysDown & mask) != 0)
		{
			keyState &= ~mask;
			return;
		}
		keysReleased |= mask;
	}

	/**
	 * Maps key codes to bit masks: digits 0 to 9 to bits 1 to 512, codes -1 to -7 to 0x400 up to
	 * 0x10000, star to 0x40000, pound to 0x80000, and codes 23, 10 and 11 to 0x20000, 0x100000 and
	 * 0x200000; anything else gives 0.
	 */
	private static int keyToMask(int keyCode)
	{
		switch(keyCode)
		{
			case -7:
				return 65536;

			case -6:
				return 32768;

			case -5:
				return 16384;

			case -4:
				return 8192;

			case -3:
				return 4096;

			case -2:
				return 2048;

			case -1:
				return 1024;

			case 10:
				return 1048576;

			case 11:
				return 2097152;

			case 23:
				return 131072;

			case KEY_POUND:
				return 524288;

			case KEY_STAR:
				return 262144;

			case KEY_NUM0:
				return 1;

			case KEY_NUM1:
				return 2;

			case KEY_NUM2:
				return 4;

			case KEY_NUM3:
				return 8;

			case KEY_NUM4:
				return 16;

			case KEY_NUM5:
				return 32;

			case KEY_NUM6:
				return 64;

			case KEY_NUM7:
				return 128;

			case KEY_NUM8:
				return 256;

			case KEY_NUM9:
				return 512;

			default:
				return 0;
		}
	}

	/**
	 * Looks up text index in bank: menu labels use bank 0, screens bank 1, and hints and subtitles
	 * the per-level bank 3.
	 */
	public static final String getText(int bank, int index)
	{
		return TextBank.getText(bank, index);
	}

	private static void setClip(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	/**
	 * clipScreen sets the clip on the graphics being painted, and clipBuffer sets it on
	 * backBuffer.
	 */
	private static void clipScreen(int x, int y, int width, int height)
	{
		currentGraphics.setClip(x, y, width, height);
	}

	private static void clipBuffer(int x, int y, int width, int height)
	{
		backGraphics.setClip(x, y, width, height);
	}
}
