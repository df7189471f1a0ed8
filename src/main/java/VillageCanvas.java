import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Key handlers set the mode flags and cursor bounds, paint reads the same flags to choose a
 * screen, and tickActors moves the world between them, so a field one of them writes decides what
 * the next call of the others does.
 */
class VillageCanvas extends FullCanvas {

    /**
     * Owner screen: supplies the font and screen size at construction and is called for sounds,
     * saving, outlined text and switching to the help, options, splash and ending states.
     */
    GameScreen app;
    private int screenWidth, screenHeight;
    /**
     * Drawing step of the tile grid and of the scroll limits in loadMap; tileUnit is the grid used
     * for positions, rows and collisions, so the two must stay equal or drawn tiles and blocking
     * tiles drift apart.
     */
    private static int tileSize = 20;
    private static int tileUnit = 20;
    /**
     * Shared actor of kind -1 that represents a blocking tile or the map edge: stepActor sets its
     * state to the blocking value and passes it to interact, which turns enemies around and stops
     * shots against it.
     */
    private Actor probe;
    // head and tail of the actor list of every map row
    private Actor[] rowLists;
    /**
     * Singly linked through nextThinker; registerActor pushes onto the front, so the newest
     * thinker is stepped first. loadMap and releaseMap clear it.
     */
    private Actor thinkers;
    /**
     * Kept across level changes: loadMap creates it only when null and then only sets its
     * position, while loadGame replaces it with one read from the save.
     */
    Hero hero;
    ImageSheet itemSprites;
    private ImageSheet digitSprites;
    ImageSheet statusSprites;
    protected ImageSheet[] sprites;
    /**
     * inGameMenu marks the five-entry game menu; fadingOut runs the 30-frame save animation in
     * paint, which clears both flags when it ends.
     */
    boolean inGameMenu = false, fadingOut = false;
    String[] spareLabels = null;
    /**
     * Set by the help entry; the next game-menu paint hands control to the help state.
     */
    boolean inHelp = false;
    /**
     * 1-based selection shared by every menu, kept between cursorMin and cursorMax by the arrow
     * handling in keyPressed; each change of view resets all three.
     */
    int cursor = 1;
    String[] gameMenu = new String[]{"继  续",
		"存  储", "设  定", "帮  助", "返回主菜单"
    };
    /**
     * Buttons of the skill detail view: cursor 1 and 2 bind the skill to magicSlot1 and
     * magicSlot2, cursor 3 spends a level-up point on it.
     */
    String[] magicMenu = new String[]{"主魔法", "副魔法", "升级"};
    /**
     * Indexed by levelId to pick the tile sheet in sprites; there is one entry per map file.
     */
    private static final int[] mapSpriteIndex = {6, 6, 14, 14, 9, 9, 15, 15, 15, 17, 17};
    /**
     * Indexed by tile id: 0 lets actors walk, any other value blocks. loadMap sets every entry to
     * 1 and clears only the ids the map lists as walkable, so tile ids must stay below 24.
     */
    private byte[] blocking = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Shared by the hero's damage rolls and the drop rolls in onActorDefeated.
     */
    Random random = new Random();
    // sprite sheet index in the high 16 bits, first frame in the low 16 bits
    private static final int[] frameTable = new int[]{65536, 196608, 262144, 327680, 851968, 1048576, 1179648, 1245184, 327680, 327682, 524288, 524289, 524290, 524291, 524292,
		524292, 0, 1, 2, 3, 4, 5, 6, 7, 8, 131072, 131072, 131072, 786432, 458752, 458752, 458752, 458753,
		458753, 458753, 458754, 458754, 458754, 458755, 458755, 458755, 458756, 458756, 458756, 458757,
		458757, 458757, 458758, 458758, 458758, 458759, 458759, 458759, 458760, 458760, 458760, 458761,
		458761, 458761, 458762, 458762, 458762, 458763, 458763, 458763, 720896, 589834, 655360, 655361,
		393216, 393217, 8, 1310720};
    /**
     * Hit power of enemy kinds 1 to 7 at index kind - 1, used for contact damage and, through a
     * shot's owner, for enemy shots.
     */
    byte[] enemyPowers = new byte[]{30, 25, 20, 20, 70, 80, 100};
    /**
     * Experience for enemy kinds 1 to 7 at index kind - 1; onActorDefeated also uses it as the
     * amount of a gold drop.
     */
    int[] expRewards = new int[]{100, 500, 50, 300, 1000, 1500, 3000};
    /**
     * Speed per turn unit indexed by kind: index 0 is the hero, 25 to 28 are shots, and kinds with
     * 0 never move on their own.
     */
    byte[] moveSpeeds = new byte[]{2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 3, 3};
    /**
     * One-frame cycle shared by every kind with no animation.
     */
    private static final int[] zeroFrame = {0};
    /**
     * Indexed by phase = kind * 2 + min(state, 1), so each kind has an idle row and a moving row;
     * each entry is added to the frame picked by kind and facing, and a row's length is the cycle
     * after which tickActors wraps the frame and retires stopped shots.
     */
    private static final int[][] frameOffsets = new int[][]{{1, 3},
		{0, 1, 2, 1}, {1}, {0, 0, 0, 1, 1, 1}, {1}, {0}, {0}, {0}, {0}, {0}, {1}, {0, 0, 1, 1}, {1},
		{0, 0}, {2, 2, 2, 2, 0, 0, 0, 0}, {0, 0, 1, 1}, {1}, {0, 0, 1, 1}, {1}, {0, 0, 1, 1}, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, {3, 4}, {1}, {3, 4}, {0}, {3, 4},
		{2}, {0}, {0}, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame,
		zeroFrame, zeroFrame, zeroFrame, zeroFrame, zeroFrame};
    /**
     * Resource names indexed by the map number given to loadMap; tickActors uses levelId, read
     * from the file, as the map number when the hero takes an exit.
     */
    private static final String[] mapFiles = new String[]{"/collage.mp",
		"/collage1.mp", "/tree1.mp", "/tree2.mp", "/land1.mp", "/land2.mp", "/shandong1.mp", "/shandong2.mp", "/shandong3.mp", "/jitan1.mp",
		"/jitan2.mp"
    };

    /**
     * Map number last given to loadMap; saveGame writes it and resumeLevel reloads it.
     */
    private int currentMap;
    /**
     * One tile id per cell, row by row, mapCols * mapRows long.
     */
    private byte[] tileMap;
    private int mapCols;
    private int mapRows;
    /**
     * Read from the map file; selects the tile sheet, quest rules, music, exits and whether skills
     * work (useAction does nothing on level 0).
     */
    int levelId;
    /**
     * Largest camera offsets, map pixel size minus screen size; e.g. 30 columns of 20 px on a 176
     * px screen give 600 - 176 = 424.
     */
    int maxScrollX;
    int maxScrollY;
    /**
     * Top-left of the view in map pixels, set only by updateCamera.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Grows by the tick delta (2 per updateWorld); enemy contact damage and shots fire when it is
     * a multiple of 20, which is every 10 ticks.
     */
    private int turnCounter;
    /**
     * Last tick delta, used by stepActor to scale velocity and by updateActor to drain shot
     * lifetime.
     */
    private int turnDelta;
    /**
     * turnCounter when skill 2 or 3 last fired; useAction refuses either until 10 turn units have
     * passed.
     */
    private int lastSkillTurn;
    private int gold;
    /**
     * previousAction and heldAction keep the last two arrow keys pressed, so releasing the newer
     * one steers back to the older one; -1 means none.
     */
    private int previousAction;
    int heldAction;
    /**
     * Dialog being shown, -1 for none; while set, paint draws the dialog and tickActors does
     * nothing. Being static, it is shared by every instance.
     */
    private static int dialogId;
    /**
     * textScroll is the first wrapped line shown; textPage is where drawDialog found the next page
     * to start, 0 when the last page is up.
     */
    private int textScroll;
    private int textPage;
    /**
     * Set by a key press during a dialog so that only the release of that press advances it;
     * openDialog clears it, so the release of the key that opened the dialog is ignored.
     */
    private boolean waitingForKey;
    boolean active;
    private Font font;
    Thread gameThread;
    /**
     * actionPending is raised by every useAction and read by the talk zones and the hero's attack
     * pose; shopMode false is the potion stock and true the equipment stock; helpRedraw redraws
     * the world on the first game-menu paint after help.
     */
    private boolean actionPending, shopMode, inShop, helpRedraw;
    /**
     * Frame count of the save animation, from 0 up to 30.
     */
    private int fadeTick;
    /**
     * Pause menu: a bar of three buttons over the world that leads to stats, inventory or skills.
     */
    private boolean inPauseMenu;
    //for map menu
    private boolean inStats = false;
    private boolean inInventory = false;
    private boolean inSkills = false;
    private boolean inSkillDetail = false;
    /**
     * Skill id chosen in the skill list, the one the detail buttons act on.
     */
    private int selectedSkill = 0;
    /**
     * Cursor range of the current view, both ends inclusive.
     */
    private int cursorMin = 0, cursorMax = 5;
    /**
     * Skill ids bound to FIRE (slot 1) and key 9 (slot 2); both start at 0, the plain attack.
     */
    private int magicSlot1 = 0, magicSlot2 = 0;
    /**
     * Set by the attack action and spent by the next contact with an enemy in interact, or cleared
     * when the hero's attack frame is shown in tickActors.
     */
    private boolean attackQueued = false;
    /**
     * inItemDetail shows one item's panel; showingItems tells whether the cursor is in the bag
     * (true) or in the equipment slots or shop stock (false).
     */
    private boolean inItemDetail = false, showingItems = true;
    /**
     * Index into the bag, equipment slots or stock of the item whose panel is open.
     */
    private int selectedItem = 1;
    /**
     * Stock of the potion shop, 15 cells, 0 for an empty cell.
     */
    private byte[] potionIds = new byte[]{16,
		17, 18, 19, 20, 21, 22, 23, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Prices: ids 16 to 24 sit at index id - 16 and ids 29 to 64 at index id - 20; e.g. id 30
     * costs itemPrices[10] = 120. The shop buys and sells at these prices and the pause menu shows
     * half.
     */
    private int[] itemPrices = new int[]{20,
		40, 20, 40, 40, 80, 5000, 40, 15, 60, 120,
		180, 480, 600, 1, 20, 40, 60, 160, 200, 1,
		40, 80, 120, 320, 400, 1, 10, 20, 30, 80,
		100, 1, 10, 20, 30, 80, 100, 1, 30, 60,
		90, 240, 300, 1};
    /**
     * Stock of the equipment shop, 15 cells, 0 for an empty cell.
     */
    private byte[] shopItemIds = new byte[]{29, 30,
		35, 36, 41, 42, 47, 48, 53, 54, 59, 60, 0, 0, 0};

    ImageSheet buttonSprites;
    ImageSheet bagSprites;
    private ImageSheet goldFrame;
    ImageSheet magicIcons;
    ImageSheet bloodBar;
    /**
     * Hit flash drawn at screen position hitFxX, hitFxY for 3 world draws counted in effectTimer,
     * which paint also uses to count the 30-frame level change.
     */
    private boolean hitFxActive = false;
    private int hitFxX = 0, hitFxY = 0, effectTimer = 0;
    protected ImageSheet playerSprite;
    private ImageSheet magicSpriteSet;
    /**
     * Timed skill effects; created in onPhaseChange at frame 4.
     */
    MagicEffects magicEffects;

    /**
     * Toggled by key 0.
     */
    private boolean showMinimap = true;
    /**
     * Exit corners from the map file; tickActors treats each as a box 40 px wide and 20 px high
     * from that corner.
     */
    private short prevExitX, prevExitY, nextExitX, nextExitY;
    /**
     * Where loadMap puts the hero: 1 the main spawn, 2 the alternate one, 3 the fixed spot (340,
     * 560); tickActors sets it from the exit taken.
     */
    private int spawnPoint = 1;
    private short spawnX, spawnY, altSpawnX, altSpawnY;

    /**
     * Quest chain: stage 0 needs questCountA kills on level 4, stage 1 needs questCountB kills on
     * level 5, stage 2 leads to the reward of dialog 6 and stage 3 follows it. questFlags[0] is
     * set by a kill on level 9 and questFlags[1] after the reward of dialog 7.
     */
    boolean[] questStages = new boolean[4];
    boolean[] questFlags = new boolean[2];
    /**
     * Kills still needed in stage 0 and stage 1; enterLevel resets them to 12 and 11 when it
     * restarts the quest.
     */
    int questCountA = 12;
    int questCountB = 11;

    /**
     * Counts talks with the guard; with the increment in checkZoneTriggers and the wrap in
     * openDialog the lines shown run case 1, 2, 0, 1, 2, 0 and so on.
     */
    private int guardTalks = 0;

    /**
     * Draws a red hp bar above each enemy.
     */
    private boolean showHpBars = true;

    /**
     * changingLevel runs the 30-frame transition in paint, which loads pendingLevel at frame 20.
     */
    private boolean changingLevel = false;
    private int pendingLevel;
    /**
     * Text of the open dialog; ids 10 and 12 have none.
     */
    private String dialogText = null;
    /**
     * Centered message drawn by drawWorld for 21 draws and then cleared.
     */
    private String floatText = null;
    private int floatTimer = 0;

    /**
     * Sets starting values (20 gold, no dialog, no held key) but builds no map; onPhaseChange
     * creates the sheets and a map is loaded later through enterLevel or loadGame.
     */
    VillageCanvas(GameScreen app) {
	this.app = app;
	font = app.font;

	probe = new Actor(-1);
	shopMode = false;
	inShop = false;
	inPauseMenu = false;
	currentMap = 0;
	turnCounter = 0;
	turnDelta = 0;
	lastSkillTurn = -1;
	gold = 20;
	heldAction = -1;
	previousAction = -1;
	dialogId = -1;
	textScroll = 0;
	fadeTick = 0;
	textPage = 0;
	active = true;
	helpRedraw = false;
	screenWidth = app.screenWidth;
	screenHeight = app.screenHeight;

	// Made here because it is both sprites[1] and the figure drawn in dialogs and in the save and
	// level-change animations.
	playerSprite = new ImageSheet("man", 4, 4);
    }

    /**
     * Unloads every sheet plus the item and magic icons and drops the thinkers, row lists and
     * tiles; drawWorld, tickActors and saveGame must not run until loadMap rebuilds them. The hero
     * field survives with its row links still set.
     */
    private void releaseMap() {
	for (int idx = 0; idx < sprites.length; idx++) {
	    if (sprites[idx] != null) {
		sprites[idx].unload();
	    }
	}
	thinkers = null;
	itemSprites.unload();
	magicIcons.unload();
	if (rowLists != null) {
	    for (int idx = 0; idx < rowLists.length; idx++) {
		rowLists[idx] = null;
	    }
	}
	rowLists = null;
	tileMap = null;
	System.gc();
    }

    /**
     * Resets paging and the key latch, records the dialog id and picks its text; paint then shows
     * it through drawDialog until runCommand clears dialogId. Ids without a case keep whatever
     * text was set before.
     */
    void openDialog(int dialog) {
	textPage = 0;
	textScroll = 0;
	waitingForKey = false;
	actionPending = false;
	dialogId = dialog;
	switch (dialogId) {
	    case 0:
		dialogText = "再次走上封印之路\n祝你好运...";
		break;
	    case 1:
		dialogText = "我是这个村子里的\n医生。你有什么需\n要帮忙吗？\n";
		break;
	    case 2:
		dialogText = "我是这个村子里的\n铁匠。你有什么需\n要帮忙吗？\n";
		break;
	    case 3:
		// Wraps the count so the guard's third talk shows case 0 again.
		if (guardTalks == 3) {
		    guardTalks = 0;
		}
		switch (guardTalks) {
		    case 0:
			dialogText = "我是守护这个村子\n的士兵，可以送你\n出城";
			repaint();
			return;
		    case 1:
			dialogText = "大部分怪物比较害\n怕光明的魔法，所\n以记的适当使用魔\n法对一些难对付的\n怪物。";
			repaint();
			return;
		    case 2:
			dialogText = "在被众多怪物包围\n起来无法脱身的时\n候，记的使用回城\n卷逃脱啊。";
			repaint();
			return;
		    default:
			repaint();
			return;
		}
	    case 4:
		dialogText = "年轻人，封印马上\n失效了，黑暗已经\n渐渐逼近村子，我\n们也准备搬迁了，\n但是村子通往外面\n的路全部被怪物占\n领了，唉……你能\n帮我们把冰冷荒地\n的怪物全杀死吗？";
		break;
	    case 5:
		dialogText = "呜……我的孩子在\n村外打猎的时候被\n三头犬杀死了。";
		break;
	    case 6:
		dialogText = "真是不可思议，你\n竟然真的把冰冷荒\n地里的怪物全部收\n拾掉了。这个就给\n你吧，希望在你以\n后的道路上，它能\n给你帮助。";
		break;
	    case 7:
		dialogText = "你是个神奇的人，\n希望你可以创造出\n奇迹。我们把希望\n交给你了。";
		break;
	    case 8:
		dialogText = "什么？你杀了三头\n犬？谢谢你替我孩\n子报了仇，这个给\n你吧，希望对你以\n后有帮助。";
		break;
	    case 9:
		dialogText = "希望你可以打败魔\n王，拯救整个村子\n和整个世界。";
		break;
	}
	repaint();
    }

    public void paint(Graphics g) {
	g.setFont(font);
	// Screens take priority in this order: dialog, save fade, level change, pause menu, shop, game
	// menu.
	if (inGameMenu || inPauseMenu || inShop || changingLevel || dialogId != -1) {
	    if (dialogId != -1) {
		drawDialog(g, dialogText);
	    } else if (fadingOut) {
		// Save animation: 30 paints, the bar growing 3 px each so it reaches the 90 px the
		// centering assumes; at 30 the sheets unloaded before saving are loaded again.
		fadeTick++;
		if (fadeTick == 30) {
		    fadeTick = 0;
		    fadingOut = false;
		    inGameMenu = false;
		    buttonSprites.load();
		    itemSprites.load();
		    bagSprites.load();
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		playerSprite.drawFrame(g, 8 + fadeTick % 4, screenWidth / 2 - playerSprite.width / 2, screenHeight / 2 - 10);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(170);
		g.fillRect((screenWidth - 90) / 2, screenHeight / 2 + 20, fadeTick * 3, 8);
		g.setColor(255);
		g.fillRect((screenWidth - 90) / 2 + 2, screenHeight / 2 + 22, fadeTick * 3 - 4, 4);
	    } else if (changingLevel) {
		// Level transition: the new map is loaded at frame 20 of 30, and at 30 the flag clears and
		// the world is drawn once.
		effectTimer++;
		if (effectTimer >= 30) {
		    effectTimer = 0;
		    changingLevel = false;
		    drawWorld(g, true, cameraX, cameraY);
		    return;
		}
		if (effectTimer == 20) {
		    // loadMap rebuilds the row lists and registerActor keeps an actor's old nextInRow, so
		    // the hero's links to actors of the old map are cut first.
		    hero.nextInRow = hero.prevInRow = null;
		    enterLevel(pendingLevel);
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		playerSprite.drawFrame(g, 8 + effectTimer % 4, screenWidth / 2 - playerSprite.width / 2, screenHeight / 2 - 10);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(170);
		g.fillRect((screenWidth - 90) / 2, screenHeight / 2 + 20, effectTimer * 3, 8);
		g.setColor(255);
		g.fillRect((screenWidth - 90) / 2 + 2, screenHeight / 2 + 22, effectTimer * 3 - 4, 4);
	    } else if (inPauseMenu) {
		drawPauseOverlay(g);
	    } else if (inShop) {
		drawShopScreen(g);
	    } else {
		drawGameMenu(g);
	    }
	} else {
	    try {
		drawWorld(g, true, cameraX, cameraY);
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * The left half shows the stock chosen by shopMode in a 3-by-5 grid, the right half the hero's
     * bag with gold under it; cell size comes from the item sheet. With inItemDetail set, a
     * full-screen panel covers the grids: buy and cancel for a stock item when showingItems is
     * false, sell and cancel for a bag item when it is true.
     */
    private void drawShopScreen(Graphics g) {
	// Loaded on every shop paint for the gold digits; leaving the shop unloads it.
	digitSprites.load();
	ImageSheet is = sprites[frameTable[29] >> 16];
	int w = is.width, h = is.height;
	g.setColor(0xa03333);
	g.fillRect(0, 0, screenWidth, screenHeight);
	g.setColor(0xffff00);
	g.drawRect(1, 1, screenWidth / 2 - 2, screenHeight - 2);
	g.drawRect(screenWidth / 2 + 1, 1, screenWidth / 2 - 2, screenHeight - 2);
	if (inItemDetail) {
	    if (!showingItems) {
		g.setColor(0xa03333);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffff00);
		g.drawRect(2, 2, screenWidth - 4, screenHeight - 9 - font.getHeight());
		g.setColor(0xffffff);
		byte id;
		if (!shopMode) {
		    id = potionIds[selectedItem];
		} else {
		    id = shopItemIds[selectedItem];
		}
		drawItemInfo(g, id, 6, 6, screenWidth - 12, font);
		int bX = 10;
		int bY = screenHeight - 4 - font.getHeight();
		for (int idx = 0; idx < 2; idx++) {
		    String blurb = null;
		    if (idx == 0) {
			blurb = "购 买";
		    } else if (idx == 1) {
			blurb = "取 消";
		    }
		    // Cursor 1 and 2 select the two buttons; keyPressed limits the cursor to 2 for this
		    // panel.
		    if (idx + 1 == cursor) {
			g.setColor(0xffffff);
		    } else {
			g.setColor(0xaaaaaa);
		    }
		    g.drawString(blurb, bX + idx * (font.stringWidth("购 买") + 5), bY, Graphics.TOP | Graphics.LEFT);
		}
	    }
	} else {
	    // Centers three cells in the left quarter; e.g. a 176 px screen and 18 px cells give 44 -
	    // 27 - 3 = 14.
	    int sX = screenWidth / 4 - w * 3 / 2 - 3;
	    int sY = screenHeight / 2 - h * 3 - 5;
	    if (!shopMode) {
		for (int idx = 0; idx < 15; idx++) {
		    // Cell idx sits at row idx / 3 and column idx % 3, each w + 3 by h + 3; the highlight
		    // follows cursor - 1 only while the cursor is in this grid.
		    int cellRow = idx / 3;
		    int cellCol = idx % 3;
		    bagSprites.drawFrame(g, 0,
			    sX + cellCol * (w + 3), sY + cellRow * (h + 3));
		    byte id = potionIds[idx];
		    if (id != 0) {
			sprites[frameTable[id] >> 16].drawFrame(g, frameTable[id] & 0xffff,
				sX + cellCol * (w + 3) + 1, sY + cellRow * (h + 3) + 1);
			g.setClip(0, 0, screenWidth, screenHeight);
		    }
		    if (!showingItems && idx + 1 == cursor) {
			g.setColor(0xffff00);
			g.drawRect(sX + cellCol * (w + 3), sY + cellRow * (h + 3), w, h);
		    }
		}
	    } else {
		for (int idx = 0; idx < 15; idx++) {
		    int cellRow = idx / 3;
		    int cellCol = idx % 3;
		    bagSprites.drawFrame(g, 0,
			    sX + cellCol * (w + 3), sY + cellRow * (h + 3));
		    byte id = shopItemIds[idx];
		    if (id != 0) {
			sprites[frameTable[id] >> 16].drawFrame(g, frameTable[id] & 0xffff,
				sX + cellCol * (w + 3) + 1, sY + cellRow * (h + 3) + 1);
			g.setClip(0, 0, screenWidth, screenHeight);
		    }
		    if (!showingItems && idx + 1 == cursor) {
			g.setColor(0xffff00);
			g.drawRect(sX + cellCol * (w + 3), sY + cellRow * (h + 3), w, h);
		    }
		}

	    }
	}
	// Drawn after the grids so the sell panel covers them; selectedItem indexes hero.bag here.
	if (inItemDetail) {
	    if (showingItems) {
		g.setColor(0xa03333);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffff00);
		g.drawRect(2, 2, screenWidth - 4, screenHeight - 9 - font.getHeight());
		g.setColor(0xffffff);
		drawItemInfo(g, hero.bag[selectedItem], 6, 6, screenWidth - 12, font);
		int bX = 10;
		int bY = screenHeight - 4 - font.getHeight();
		for (int idx = 0; idx < 2; idx++) {
		    String blurb = null;
		    if (idx == 0) {
			blurb = "贩 卖";
		    } else if (idx == 1) {
			blurb = "取 消";
		    }
		    if (idx + 1 == cursor) {
			g.setColor(0xffffff);
		    } else {
			g.setColor(0xaaaaaa);
		    }
		    g.drawString(blurb, bX + idx * (font.stringWidth("贩 卖") + 5), bY, Graphics.TOP | Graphics.LEFT);

		}
	    }
	} else {
	    int sRow = screenHeight / 2 - h * 3 - 5;
	    int sCol = screenWidth * 3 / 4 - w * 3 / 2 - 3;

	    for (int idx = 0; idx < 15; idx++) {
		int cellRow = idx / 3;
		int cellCol = idx % 3;
		bagSprites.drawFrame(g, 0,
			sCol + cellCol * (w + 3), sRow + cellRow * (h + 3));
		int id = hero.bag[idx];
		if (id != 0) {
		    sprites[frameTable[id] >> 16].drawFrame(g, frameTable[id] & 0xffff,
			    sCol + cellCol * (w + 3) + 1, sRow + cellRow * (h + 3) + 1);
		    g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (showingItems && idx + 1 == cursor) {
		    g.setColor(0xffff00);
		    g.drawRect(sCol + cellCol * (w + 3), sRow + cellRow * (h + 3), w, h);
		}
	    }
	    sprites[frameTable[71] >> 16].drawFrame(g, 0,
		    sCol, sRow + 5 * (h + 3));
	    g.setClip(0, 0, screenWidth, screenHeight);
	    goldFrame.load();
	    goldFrame.drawFrameClipped(g, 0,
		    sCol + w + 3, sRow + 5 * (h + 3));

	    g.setClip(0, 0, screenWidth, screenHeight);
	    // Counts decimal digits with a do-while so a gold of 0 still draws one digit; e.g. 120
	    // gives 3.
	    int cache = gold;
	    int digits = 0;
	    do {
		digits++;
		cache /= 10;
	    } while (cache != 0);
	    drawNumber(g, gold, digits, sCol + w + 4, sRow + 5 * (h + 3) + 1);
	    g.setClip(0, 0, screenWidth, screenHeight);
	}
    }

    /**
     * Draws one of four pause views: stats over the world, the inventory (equipment around a hero
     * figure on the left, bag and gold on the right), the skill list or its detail, or the world
     * with the three pause buttons.
     */
    private void drawPauseOverlay(Graphics t) {
	if (inStats) {
	    drawWorld(t, true, cameraX, cameraY);
	    t.setColor(0xa03333);
	    int sX = screenWidth / 2 - 65, sY = screenHeight / 2 - 60;
	    t.fillRect(0, 0, screenWidth, screenHeight);
	    t.setColor(0xffff00);
	    t.drawRect(2, 4, screenWidth - 4, screenHeight - 8);
	    t.setColor(0xffffff);
	    int lineY;
	    // lineY is assigned inside the call, and each later line sits one font height plus 3 px
	    // lower.
	    t.drawString("等级 " + String.valueOf(hero.level), sX + 5, lineY = sY + 5, Graphics.TOP | Graphics.LEFT);
	    t.drawString("经验 " + String.valueOf(hero.exp), sX + 5, lineY + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
	    t.drawString("生命 " + String.valueOf(hero.hp), sX + 5, lineY + 2 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("魔法 " + String.valueOf(hero.magic), sX + 5, lineY + 3 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("物理攻 " + String.valueOf(hero.getAttack()), sX + 5, lineY + 4 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("金钱 " + String.valueOf(gold), sX + 5, lineY + 5 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("物理防 " + String.valueOf(hero.getDefense()), screenWidth / 2, lineY + 2 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("魔法防 " + String.valueOf(hero.getMagicDefense()), screenWidth / 2, lineY + 3 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	    t.drawString("魔法攻 " + String.valueOf(hero.getMagicAttack()), screenWidth / 2, lineY + 4 * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
	} else if (inInventory) {
	    ImageSheet is = sprites[frameTable[29] >> 16];
	    int w = is.width, h = is.height;
	    t.setColor(0xa03333);
	    int sCol = screenWidth / 4;
	    int sRow = screenHeight / 2 - 2 * (h + 3);
	    t.fillRect(0, 0, screenWidth, screenHeight);
	    t.setColor(0xffff00);
	    t.drawRect(1, 1, screenWidth / 2 - 2, screenHeight - 2);
	    t.drawRect(screenWidth / 2 + 1, 1, screenWidth / 2 - 2, screenHeight - 2);
	    if (inItemDetail) {
		if (!showingItems) {
		    t.setColor(0xa03333);
		    t.fillRect(0, 0, screenWidth, screenHeight);
		    t.setColor(0xffff00);
		    t.drawRect(2, 2, screenWidth - 4, screenHeight - 9 - font.getHeight());
		    t.setColor(0xffffff);
		    drawItemInfo(t, hero.equipSlots[selectedItem], 6, 6, screenWidth - 12, font);
		    int bX = 10;
		    int bY = screenHeight - 4 - font.getHeight();
		    for (int idx = 0; idx < 2; idx++) {
			String blurb = null;
			if (idx == 0) {
			    blurb = "卸 载";
			} else if (idx == 1) {
			    blurb = "取 消";
			}
			if (idx + 1 == cursor) {
			    t.setColor(0xffffff);
			} else {
			    t.setColor(0xaaaaaa);
			}
			t.drawString(blurb, bX + idx * (font.stringWidth("取 消") + 3), bY, Graphics.TOP | Graphics.LEFT);
		    }
		}
	    } else {
		// Hero figure drawn between the equipment slots.
		sprites[1].drawFrame(t, 9, sCol - 19, sRow + h + 4);
		t.setClip(0, 0, screenWidth, screenHeight);
		int bX = 0, bY = 0;
		// bX, bY is the center-top of each slot: 0 and 1 on top, 2 and 3 beside the figure, 4 and
		// 5 at the bottom. applyItem fills slot 2 from ids 29-34, 3 from 35-40, 4 from 41-46, 0
		// from 47-52, 5 from 53-58 and 1 from 59-64.
		for (int slot = 0; slot < hero.equipSlots.length; slot++) {
		    if (slot == 0) {
			bX = sCol;
			bY = sRow;
		    } else if (slot == 2) {
			bX = sCol - 4 - w;
			bY = sRow + h + 4;
		    } else if (slot == 3) {
			bX = sCol + w + 4;
			bY = sRow + h + 4;
		    } else if (slot == 1) {
			bX = sCol + w + 4;
			bY = sRow;
		    } else if (slot == 4) {
			bX = sCol - 4 - w;
			bY = sRow + (h + 4) * 2 + 10;
		    } else if (slot == 5) {
			bX = sCol + 4 + w;
			bY = sRow + (h + 4) * 2 + 10;
		    }
		    t.setClip(0, 0, screenWidth, screenHeight);
		    bagSprites.drawFrame(t, 0, bX - w / 2 - 1, bY - 1);
		    t.setClip(0, 0, screenWidth, screenHeight);
		    int id = hero.equipSlots[slot];

		    if (id != 0) {
			sprites[frameTable[id] >> 16].drawFrame(t, frameTable[id] & 0xffff,
				bX - w / 2, bY + 1);
			t.setClip(0, 0, screenWidth, screenHeight);
		    }
		    // Highlighted only while showingItems is false, that is after key 7 moved the cursor
		    // to the equipment.
		    if (!showingItems && slot + 1 == cursor) {
			t.setColor(0xffff00);
			t.drawRect(bX - w / 2, bY, w, h);

		    }
		}
	    }
	    if (inItemDetail) {
		if (showingItems) {
		    t.setColor(0xa03333);
		    t.fillRect(0, 0, screenWidth, screenHeight);
		    t.setColor(0xffff00);
		    t.drawRect(2, 2, screenWidth - 4, screenHeight - 9 - font.getHeight());
		    t.setColor(0xffffff);
		    drawItemInfo(t, hero.bag[selectedItem], 6, 6, screenWidth - 12, font);
		    int bX = 10;
		    int bY = screenHeight - 4 - font.getHeight();
		    // Three buttons, matching the cursorMax of 3 that keyPressed sets when a bag item's
		    // panel opens.
		    for (int idx = 0; idx < 3; idx++) {
			String blurb = null;
			if (idx == 0) {
			    blurb = "使 用";
			} else if (idx == 1) {
			    blurb = "丢 弃";
			} else if (idx == 2) {
			    blurb = "取 消";
			}
			if (idx + 1 == cursor) {
			    t.setColor(0xffffff);
			} else {
			    t.setColor(0xaaaaaa);
			}
			t.drawString(blurb, bX + idx * (font.stringWidth("使 用") + 10), bY, Graphics.TOP | Graphics.LEFT);

		    }
		}
	    } else {
		t.setColor(0xaaaaaa);
		int gridRow = screenHeight / 2 - h * 3 - 5;
		int gridCol = screenWidth - screenWidth / 4;
		gridCol -= w * 3 / 2 + 3;
		for (int idx = 0; idx < 15; idx++) {
		    int cellRow = idx / 3;
		    int cellCol = idx % 3;
		    bagSprites.drawFrame(t, 0,
			    gridCol + cellCol * (w + 3), gridRow + cellRow * (h + 3));
		    int id = hero.bag[idx];
		    if (id != 0) {
			sprites[frameTable[id] >> 16].drawFrame(t, frameTable[id] & 0xffff,
				gridCol + cellCol * (w + 3) + 1, gridRow + cellRow * (h + 3) + 1);
			t.setClip(0, 0, screenWidth, screenHeight);
		    }
		    if (showingItems && idx + 1 == cursor) {
			t.setColor(0xffff00);
			t.drawRect(gridCol + cellCol * (w + 3), gridRow + cellRow * (h + 3), w, h);
		    }

		}
		sprites[frameTable[71] >> 16].drawFrame(t, 0,
			gridCol, gridRow + 5 * (h + 3));
		t.setClip(0, 0, screenWidth, screenHeight);
		goldFrame.load();
		goldFrame.drawFrameClipped(t, 0,
			gridCol + w + 3, gridRow + 5 * (h + 3));
		t.setClip(0, 0, screenWidth, screenHeight);
		int cache = gold;
		int digits = 0;
		do {
		    digits++;
		    cache /= 10;
		} while (cache != 0);
		drawNumber(t, gold, digits, gridCol + w + 5, gridRow + 5 * (h + 3) + 1);
		t.setClip(0, 0, screenWidth, screenHeight);
	    }
	} else {
	    // Skill list: the points left and the skill icons on the left, and on the right the name,
	    // description and required level of the skill under the cursor; the detail view shows the
	    // full text with cost and the three magicMenu buttons.
	    if (inSkills) {
		t.setColor(0xa03333);
		int sX = 0;
		int sY = 7;
		t.fillRect(0, 0, screenWidth, screenHeight);
		if (inSkillDetail) {
		    t.setColor(0xffff00);
		    t.drawRect(2, 2, screenWidth - 4, screenHeight - 9 - font.getHeight());
		    sX = 4;
		    sY = 4;
		    String[] lines = skillDescription(selectedSkill, screenWidth - 8, font, true);
		    t.setColor(0xffffff);
		    for (int idx = 0; idx < lines.length; idx++, sY += font.getHeight() + 2) {
			t.drawString(lines[idx], sX, sY, Graphics.TOP | Graphics.LEFT);
		    }
		    int bX = 5;
		    int bY = screenHeight - 4 - font.getHeight();
		    for (int idx = 0; idx < magicMenu.length; idx++) {
			if (idx + 1 == cursor) {
			    t.setColor(0xffffff);
			} else {
			    t.setColor(0x999999);
			}
			t.drawString(magicMenu[idx], bX + font.stringWidth(magicMenu[0] + 10) * idx, bY, Graphics.TOP | Graphics.LEFT);
		    }
		} else {
		    t.setColor(0xffffff);
		    app.drawOutlinedText(t, "剩余点:" + String.valueOf(hero.levelUps), sX + 5, sY, Graphics.TOP | Graphics.LEFT, 0xffff00, 0);
		    int w = magicIcons.width, h = magicIcons.height;
		    int sCol = screenWidth / 4 - w / 2;
		    int sRow = screenHeight / 2 - 2 * (h + 3);
		    int cursorCol = sCol;
		    int cursorRow = sRow;
		    // Icon positions are cumulative: 0 and 1 stack at sCol, 2 to 4 go on down in a column
		    // to the left, and 5 to 7 start a right-hand column at mid-screen.
		    for (int idx = 0; idx < hero.skills.length; idx++) {
			switch (idx) {
			    case 1:
				cursorRow += h + 3;
				break;
			    case 2:
				cursorCol = sCol - w / 2 - 4;
				cursorRow += h + 3;
				break;
			    case 3:
				cursorRow += h + 3;
				break;
			    case 4:
				cursorRow += h + 3;
				break;
			    case 5:
				cursorCol = sCol + 4 + w / 2;
				cursorRow = screenHeight / 2;
				break;
			    case 6:
				cursorRow += h + 3;
				break;
			    case 7:
				cursorRow += h + 3;
				break;
			}
			// The selected icon gets a shadow offset by 2 px and is drawn 1 px higher, so it looks
			// raised; cursorRow is put back so the next icon is placed from the unshifted row.
			if (idx + 1 == cursor && !inSkillDetail) {
			    t.setColor(0x0);
			    t.fillRect(cursorCol + 2, cursorRow + 2, w, h);
			    cursorRow--;
			    magicIcons.drawFrame(t, idx, cursorCol, cursorRow);
			    t.setClip(0, 0, screenWidth, screenHeight);
			    cursorRow++;
			} else {
			    t.setColor(0x0);
			    t.fillRect(cursorCol + 1, cursorRow + 1, w, h);
			    magicIcons.drawFrame(t, idx, cursorCol, cursorRow);
			    t.setClip(0, 0, screenWidth, screenHeight);
			}
		    }
		    sX = screenWidth / 2;
		    sY = screenHeight / 2 - 60 + 5;
		    // cursor - 1 is the skill id under the cursor; 65 is the wrap width of the right
		    // column.
		    String[] lines = skillDescription(cursor - 1, 65, font, false);
		    t.setColor(0xffffff);
		    for (int idx = 0; idx < lines.length; idx++, sY += font.getHeight() + 2) {
			t.drawString(lines[idx], sX, sY, Graphics.TOP | Graphics.LEFT);
		    }
		    // Red when the hero's level is below the requirement; keyPressed refuses to open such
		    // a skill.
		    if (hero.level >= hero.requiredLevels[cursor - 1]) {
			t.setColor(0xffffff);
		    } else {
			t.setColor(0xff0000);
		    }
		    t.drawString("等级 " + String.valueOf(hero.requiredLevels[cursor - 1]), sX, sY, Graphics.TOP | Graphics.LEFT);

		}
	    } else {
		drawWorld(t, true, cameraX, cameraY);
		// Three buttons 18 px apart, the selected one drawn 5 px higher.
		for (int idx = 0; idx <= 2; idx++) {
		    if (idx + 1 == cursor) {
			buttonSprites.drawFrame(t, idx, screenWidth / 2 - 27 + idx * 18, screenHeight - 35);
		    } else {
			buttonSprites.drawFrame(t, idx, screenWidth / 2 - 27 + idx * 18, screenHeight - 30);
		    }
		}
	    }
	}

    }

    /**
     * Draws the wrapped description and then a price: index id - 16 for ids 16 to 24, else id -
     * 20, the same index the shop code gets from id - 29 + 9. The pause menu shows half; e.g. id
     * 30 shows 120 in the shop and 60 in the inventory.
     */
    private void drawItemInfo(Graphics t, int id, int sX, int sY, int wrap, Font font) {
	String[] lines = itemDescription(id, wrap, font);
	for (int idx = 0; idx < lines.length; idx++) {
	    t.drawString(lines[idx], sX, sY, Graphics.TOP | Graphics.LEFT);
	    sY += font.getHeight() + 2;
	}
	int price = 0;
	if (id >= 16 && id <= 24) {
	    price = itemPrices[id - 16];
	} else {
	    price = itemPrices[id - 20];
	}
	if (inPauseMenu) {
	    t.drawString("价格 " + String.valueOf(price / 2), sX, sY, Graphics.TOP | Graphics.LEFT);
	} else {
	    t.drawString("价格 " + String.valueOf(price), sX, sY, Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Both forms start with name and level; the detailed form adds cost and the level-scaled
     * effect, e.g. skill 1 at level 3 heals 20 + 5 * 2 = 30 %, the formula activateMagic applies.
     * The 10 + 5 * (level - 1) seconds shown equal activateMagic's 200 + 100 * (level - 1) draws
     * divided by 20. Unknown ids get a one-word fallback.
     */
    private String[] skillDescription(int id, int wrap, Font font, boolean detailed) {
	if (detailed) {
	    switch (id) {
		case 0:
		    return SealOfDark.textWrapper.wrap("攻击\n用手中的武器向敌人攻击。", wrap, font);
		case 1:
		    return SealOfDark.textWrapper.wrap("祈祷  级别 " + String.valueOf(hero.skillLevels[1]) + "\n向光明祈祷，回复生命值。\n消耗10点魔法\n恢复" +
			    String.valueOf(20 + 5 * (hero.skillLevels[1] - 1)) + "%生命", wrap, font);
		case 2:
		    return SealOfDark.textWrapper.wrap("剑气  级别 " + String.valueOf(hero.skillLevels[2]) + "\n挥出剑光，伤害远距离敌人。\n消耗5点魔法\n距离" +
			    String.valueOf(2 + hero.skillLevels[2] - 1), wrap, font);
		case 3:
		    return SealOfDark.textWrapper.wrap("灵波  级别 " + String.valueOf(hero.skillLevels[3]) + "\n凝聚光明力量产生的灵丸。\n消耗10点魔法\n威力 1.2*" +
			    String.valueOf(hero.skillLevels[3]) + "倍", wrap, font);
		case 4:
		    return SealOfDark.textWrapper.wrap("圣光  级别 " + String.valueOf(hero.skillLevels[4]) + "\n凝聚最圣洁之光给敌人最大的攻击。\n消耗10点魔法\n方向" +
			    String.valueOf(2 + (hero.skillLevels[4] - 1)), wrap, font);
		case 5:
		    return SealOfDark.textWrapper.wrap("牺牲  级别 " + String.valueOf(hero.skillLevels[5]) + "\n消耗部分生命来提高自己攻击力。\n消耗20点魔法 20点生命 提高攻击1.5倍\n时间" +
			    String.valueOf(10 + 5 * (hero.skillLevels[5] - 1)) + "秒", wrap, font);
		case 6:
		    return SealOfDark.textWrapper.wrap("坚守  级别 " + String.valueOf(hero.skillLevels[6]) + "\n产生魔法盾提高自己防御力。\n消耗25点魔法 提高防御1.5倍\n时间" +
			    String.valueOf(10 + 5 * (hero.skillLevels[6] - 1)) + "秒", wrap, font);
		case 7:
		    return SealOfDark.textWrapper.wrap("热血  级别 " + String.valueOf(hero.skillLevels[7]) + "\n爆发力量，让自己突破极限。\n消耗30点魔法 提高攻击和防御1.5倍\n时间" +
			    String.valueOf(10 + 5 * (hero.skillLevels[7] - 1)) + "秒", wrap, font);
	    }
	} else {
	    switch (id) {
		case 0:
		    return SealOfDark.textWrapper.wrap("攻击\n用手中的武器向敌人攻击。", wrap, font);
		case 1:
		    return SealOfDark.textWrapper.wrap("祈祷  级别 " + String.valueOf(hero.skillLevels[1]) + "\n向光明祈祷，回复生命值。", wrap, font);
		case 2:
		    return SealOfDark.textWrapper.wrap("剑气  级别 " + String.valueOf(hero.skillLevels[2]) + "\n挥出剑光，伤害远距离敌人。", wrap, font);
		case 3:
		    return SealOfDark.textWrapper.wrap("灵波  级别 " + String.valueOf(hero.skillLevels[3]) + "\n凝聚光明力量产生的灵丸。", wrap, font);
		case 4:
		    return SealOfDark.textWrapper.wrap("圣光  级别 " + String.valueOf(hero.skillLevels[4]) + "\n凝聚最圣洁之光给敌人最大的攻击。", wrap, font);
		case 5:
		    return SealOfDark.textWrapper.wrap("牺牲  级别 " + String.valueOf(hero.skillLevels[5]) + "\n消耗部分生命来提高自己攻击力。", wrap, font);
		case 6:
		    return SealOfDark.textWrapper.wrap("坚守  级别 " + String.valueOf(hero.skillLevels[6]) + "\n产生魔法盾提高自己防御力。", wrap, font);
		case 7:
		    return SealOfDark.textWrapper.wrap("热血  级别 " + String.valueOf(hero.skillLevels[7]) + "\n爆发力量，让自己突破极限。", wrap, font);
	    }
	}
	return SealOfDark.textWrapper.wrap("无", wrap, font);
    }

    /**
     * Text for item ids 16 to 24 and 29 to 64; addToBag puts the first wrapped line into its
     * pickup message. Other ids get a one-word fallback.
     */
    private String[] itemDescription(int id, int wrap, Font f) {
	switch (id) {
	    case 16:
		return SealOfDark.textWrapper.wrap("小瓶生命药水\n恢复生命值的药水\n恢复20生命", wrap, f);
	    case 17:
		return SealOfDark.textWrapper.wrap("小瓶魔力药水\n恢复魔力值的药水\n恢复20魔法", wrap, f);
	    case 18:
		return SealOfDark.textWrapper.wrap("大瓶生命药水\n恢复生命值的药水\n恢复40生命", wrap, f);
	    case 19:
		return SealOfDark.textWrapper.wrap("大瓶魔力药水\n恢复魔力值的药水\n恢复40魔法", wrap, f);
	    case 20:
		return SealOfDark.textWrapper.wrap("小瓶精神药水\n神奇的治疗药水\n恢复25%的生命值和魔法值", wrap, f);
	    case 21:
		return SealOfDark.textWrapper.wrap("大瓶精神药水\n神奇的治疗药水\n恢复50%的生命值和魔法值", wrap, f);
	    case 22:
		return SealOfDark.textWrapper.wrap("圣水\n上古传下来的神奇药水\n恢复100%的生命值和魔法值", wrap, f);
	    case 23:
		return SealOfDark.textWrapper.wrap("回城卷\n可以把使用者传送回城的卷轴", wrap, f);
	    case 24:
		return SealOfDark.textWrapper.wrap("瞬移卷\n可以把使用者随机传送的卷轴", wrap, f);
	    case 29:
		return SealOfDark.textWrapper.wrap("铁剑\n纯铁打造的剑，攻击性能比较一般。\n攻击2-4", wrap, f);
	    case 30:
		return SealOfDark.textWrapper.wrap("钢剑\n纯钢打造的剑，虽然轻便，性能一般。\n攻击4-8", wrap, f);
	    case 31:
		return SealOfDark.textWrapper.wrap("精钢剑\n初级剑士使用的剑，轻便实用，攻击较好。\n攻击6-12", wrap, f);
	    case 32:
		return SealOfDark.textWrapper.wrap("十字剑\n剑身带有龙鳞形状的锯齿，可以给敌人更大伤害。\n攻击8-16", wrap, f);
	    case 33:
		return SealOfDark.textWrapper.wrap("极光剑\n象征太阳一般的强烈热量的光明之剑，威力巨大。\n攻击10-20", wrap, f);
	    case 34:
		return SealOfDark.textWrapper.wrap("圣龙剑\n上古流传下来传说最强之剑，可以摧毁敌人的战斗意识。\n攻击12-24", wrap, f);
	    case 35:
		return SealOfDark.textWrapper.wrap("铁盾\n纯铁打造的盾，防御性能比较一般。\n防御0-2", wrap, f);
	    case 36:
		return SealOfDark.textWrapper.wrap("钢盾\n纯钢打造的盾，虽然轻便，性能一般。\n防御1-3", wrap, f);
	    case 37:
		return SealOfDark.textWrapper.wrap("精钢盾\n初级剑士使用的盾，轻便实用，防御半身。\n防御2-4", wrap, f);
	    case 38:
		return SealOfDark.textWrapper.wrap("天鹰盾\n盾表面多了些尖刺，用来阻挡敌人的攻击。\n防御3-5", wrap, f);
	    case 39:
		return SealOfDark.textWrapper.wrap("巨蛇盾\n十分巨大的盾面，可以遮全身，防御力好。\n防御4-6", wrap, f);
	    case 40:
		return SealOfDark.textWrapper.wrap("圣龙盾\n上古流传下来传说最强之盾，可以无视一般攻击。\n防御5-7", wrap, f);
	    case 41:
		return SealOfDark.textWrapper.wrap("铁甲\n纯铁打造的甲，防御性能比较一般。\n防御1-3", wrap, f);
	    case 42:
		return SealOfDark.textWrapper.wrap("钢甲\n纯钢打造的甲，虽然轻便，性能一般。\n防御2-6", wrap, f);
	    case 43:
		return SealOfDark.textWrapper.wrap("精钢甲\n初级剑士使用的甲，轻便实用，防御较好。\n防御4-8", wrap, f);
	    case 44:
		return SealOfDark.textWrapper.wrap("帝王甲\n国王赠与的铠甲，外观相当华丽，防御力强。\n防御6-10", wrap, f);
	    case 45:
		return SealOfDark.textWrapper.wrap("狮子甲\n象征着勇士的铠甲。\n防御8-12", wrap, f);
	    case 46:
		return SealOfDark.textWrapper.wrap("圣龙甲\n上古流传下来传说最强之甲，可以在全身形成保护层。\n防御10-14", wrap, f);
	    case 47:
		return SealOfDark.textWrapper.wrap("铁盔\n纯铁打造的盔，防御性能比较一般。\n防御0-1", wrap, f);
	    case 48:
		return SealOfDark.textWrapper.wrap("钢盔\n纯钢打造的盔，虽然轻便，性能一般。\n防御1-1", wrap, f);
	    case 49:
		return SealOfDark.textWrapper.wrap("精钢盔\n初级剑士使用的盔，轻便实用，防御较好。\n防御1-2", wrap, f);
	    case 50:
		return SealOfDark.textWrapper.wrap("骷髅冠\n外表恐怖的头盔，但是它的防御力却是非常强的。\n防御1-3", wrap, f);
	    case 51:
		return SealOfDark.textWrapper.wrap("死亡面具\n据说是邪恶力量留下的头盔，防御虽强，但是……\n防御2-3", wrap, f);
	    case 52:
		return SealOfDark.textWrapper.wrap("圣龙盔\n上古流传下来传说最强头盔，防御力超强。\n防御3-3", wrap, f);
	    case 53:
		return SealOfDark.textWrapper.wrap("草鞋\n最普通的鞋子，仅保护脚而已。\n防御0-1", wrap, f);
	    case 54:
		return SealOfDark.textWrapper.wrap("布鞋\n一般鞋子，防御一般。\n防御1-1", wrap, f);
	    case 55:
		return SealOfDark.textWrapper.wrap("铁靴\n纯铁打造的靴，防御比较一般。\n防御1-2", wrap, f);
	    case 56:
		return SealOfDark.textWrapper.wrap("飞鸟靴\n鞋子两侧带有翅膀，轻便且实用。\n防御1-3", wrap, f);
	    case 57:
		return SealOfDark.textWrapper.wrap("鬼影靴\n穿上之后，疾走如飞，防御力也十分强。\n防御2-3", wrap, f);
	    case 58:
		return SealOfDark.textWrapper.wrap("圣龙靴\n上古流传下来传说最强靴子，穿上后行动加快。\n防御3-3", wrap, f);
	    case 59:
		return SealOfDark.textWrapper.wrap("金项链\n最普通的装饰品。\n攻击1-2", wrap, f);
	    case 60:
		return SealOfDark.textWrapper.wrap("水晶链\n用水晶做为项链的坠子，可以带来祝福。\n攻击2-4", wrap, f);
	    case 61:
		return SealOfDark.textWrapper.wrap("十字架\n象征着圣洁的装饰品，可以驱除邪恶。\n攻击3-6", wrap, f);
	    case 62:
		return SealOfDark.textWrapper.wrap("狼之心\n项链坠子是巨大的心型红宝石，可以提高力量。\n攻击4-8", wrap, f);
	    case 63:
		return SealOfDark.textWrapper.wrap("精灵链\n精灵族的神器，带有神奇的力量。\n攻击5-10", wrap, f);
	    case 64:
		return SealOfDark.textWrapper.wrap("圣龙链\n上古流传下来传说最强项链，可以带来超级力量。\n攻击6-12", wrap, f);
	}
	return SealOfDark.textWrapper.wrap("无", wrap, f);
    }

    void drawGameMenu(Graphics g) {
	if (helpRedraw) {
	    drawWorld(g, true, cameraX, cameraY);
	    helpRedraw = false;
	}
	if (!inHelp) {
	    g.setColor(0xa03333);

	    g.fillRect(0, 0, screenWidth, screenHeight);
	    int sY = 30;
	    int sX = 0;
	    int typeSizeY = font.getHeight() + 7;
	    for (int idx = 0; idx < 5; idx++) {
		int black = idx == cursor - 1 ? 0xff : 0;
		// The entry under the cursor passes 0xff instead of 0 as the last color, which is how the
		// selection shows.
		app.drawOutlinedText(g, gameMenu[idx], sX = getWidth() / 2, sY + idx * typeSizeY, Graphics.HCENTER | Graphics.TOP, 0xffff00, black);
	    }
	} else {
	    // Help is drawn by another state; helpRedraw makes the next menu paint redraw the world
	    // first.
	    helpRedraw = true;
	    app.setState(app.helpState);
	}
    }

    /**
     * Draws the tiles that cover the screen from the camera offset, then actors row by row, and
     * with withOverlays the minimap, HUD, hit flash, skill timers and float text; those overlays
     * also advance their timers, so each call with overlays counts as one frame for them.
     */
    void drawWorld(Graphics g, boolean withOverlays, int xOffset, int yOffset) {
	g.setClip(0, 0, screenWidth, screenHeight);
	ImageSheet currentImageSheet = sprites[mapSpriteIndex[levelId]];
	int firstColumnIndex = xOffset / tileUnit;
	int firstRowIndex = yOffset / tileUnit;
	// Offset of the first tile; e.g. xOffset 45 gives column 2 drawn from x = -5.
	int xOffs = firstColumnIndex * tileUnit - xOffset;
	int yOffs = firstRowIndex * tileUnit - yOffset;

	int rowIdx = 0;
	for (int tileY = yOffs; tileY < screenHeight; tileY += tileSize) {
	    int colIdx = 0;
	    for (int tileX = xOffs; tileX < screenWidth; tileX += tileSize) {
		int tileIdx = (firstRowIndex + rowIdx) *
			mapCols +
			firstColumnIndex +
			colIdx;
		currentImageSheet.drawFrame(g, tileMap[tileIdx], tileX, tileY);
		colIdx++;
	    }
	    rowIdx++;
	}

	// Starts one row above the first visible one so sprites centered there but reaching down still
	// draw.
	int actorRow = firstRowIndex > 0 ? firstRowIndex - 1 : firstRowIndex;
	int endRow = yOffset + screenHeight / tileUnit;
	endRow += 2;
	if (endRow > mapRows) {
	    endRow = mapRows;
	}

	while (actorRow < endRow) {

	    // Only the heads at even slots are read; each list is walked through nextInRow.
	    for (Actor actor = rowLists[actorRow * 2 + 0];
		    actor != null; actor = actor.nextInRow) {
		if (actor.kind != -10) {
		    int frameInfo = frameTable[actor.kind];
		    ImageSheet curDrawing = sprites[frameInfo >> 16];
		    int baseFrame = frameInfo & 65535;
		    int facingRow = actor.facing;
		    // Sheets with fewer rows than the facing value use row 0.
		    if (facingRow >= curDrawing.rows) {
			facingRow = 0;
		    }

		    // Frame = base + facing row * columns + the offset for the current frame; e.g. kind 3
		    // in state 2 uses phase 3 * 2 + 1 = 7.
		    int phase = actor.kind * 2 + Math.min(actor.state, 1);
		    curDrawing.drawFrame(g, baseFrame + facingRow * curDrawing.columns +
			    frameOffsets[phase][actor.frame],
			    actor.x - xOffset - curDrawing.width / 2, actor.y - yOffset - curDrawing.height / 2);
		    g.setClip(0, 0, screenWidth, screenHeight);
		    if (actor.isEnemy() && showHpBars) {
			g.setColor(0xff0000);
			// Width scales with hp; e.g. a 20 px sprite at 15 of 30 hp gets a 10 px bar.
			g.fillRect(actor.x - xOffset - curDrawing.width / 2, actor.y - yOffset - curDrawing.height / 2 - 3, curDrawing.width * actor.hp / actor.maxHp, 2);
		    }
		}
	    }

	    ++actorRow;
	}

	if (!withOverlays) {
	    return;
	}
	g.setClip(0, 0, screenWidth, screenHeight);
	if (showMinimap) {
	    drawMinimap(g);
	    g.setClip(0, 0, screenWidth, screenHeight);
	}
	drawHud(g);
	g.setClip(0, 0, screenWidth, screenHeight);
	// The flash stays for 3 draws.
	if (hitFxActive) {
	    bloodBar.drawFrame(g, 0, hitFxX, hitFxY);
	    effectTimer++;
	    if (effectTimer >= 3) {
		effectTimer = 0;
		hitFxActive = false;
	    }
	}
	g.setClip(0, 0, screenWidth, screenHeight);
	magicEffects.drawEffects(g);
	g.setClip(0, 0, screenWidth, screenHeight);
	if (floatText != null) {
	    g.setColor(0xffff00);
	    g.drawString(floatText, screenWidth / 2 - font.stringWidth(floatText) / 2, screenHeight / 2 - 30, Graphics.TOP | Graphics.LEFT);
	    // Shown for 21 draws: the timer counts from 0 to 20 before clearing.
	    if (floatTimer == 20) {
		floatTimer = 0;
		floatText = null;
	    } else {
		floatTimer++;
	    }
	}
    }

    /**
     * Two pixels per tile in the top-right corner, red for blocking tiles and 0xff for the hero's
     * tile; e.g. a 30-column map is 60 px wide starting at screenWidth - 61.
     */
    private void drawMinimap(Graphics g) {
	g.setColor(0xff0000);
	for (int t = 0; t < mapCols * mapRows; t++) {
	    if (blocking[tileMap[t]] != 0) {
		g.fillRect(screenWidth - mapCols * 2 - 1 + t % mapCols * 2, 1 + t / mapCols * 2, 2, 2);
	    }
	}
	g.setColor(0xff);
	g.fillRect(screenWidth - mapCols * 2 - 1 + hero.x / tileUnit * 2, 1 + hero.y / tileUnit * 2, 2, 2);
    }

    /**
     * Status frame 0 along the bottom, hp frame 2 clipped in the lower left, magic frame 1 in the
     * lower right, the two bound skill icons at the top left and an 85 px experience bar from x 46
     * near the bottom.
     */
    private void drawHud(Graphics g) {
	int y = screenHeight - statusSprites.height;
	int x = 0;
	statusSprites.drawFrame(g, 0, x, y);
	y += 12;
	x += 4;
	// Bars are 16 px tall and fill from the bottom; e.g. 30 of 120 hp clips to 4 px. baseMaxHp and
	// maxMagic must not be 0.
	int height = hero.hp * 16 / hero.baseMaxHp;
	g.setClip(x, y + 16 - height, 16, height);
	statusSprites.drawFrameClipped(g, 2, x, y);
	g.setClip(0, 0, screenWidth, screenHeight);
	x = screenWidth;
	y = screenHeight;
	x = x - 16 - 4;
	y = y - 16 - 5;
	// Same bottom-up fill as hp; e.g. 50 of 100 magic shows 8 px.
	int barHeight = hero.magic * 16 / hero.maxMagic;
	g.setClip(x, y + 16 - barHeight, 16, barHeight);
	statusSprites.drawFrameClipped(g, 1, x, y);
	g.setClip(0, 0, screenWidth, screenHeight);

	magicIcons.drawFrame(g, magicSlot1, 3, 3);
	magicIcons.drawFrame(g, magicSlot2, 3, 23);
	g.setClip(0, 0, screenWidth, screenHeight);

	int expRequirementForNextLevel = hero.nextLevelExp;
	// Share of the current level's experience span; e.g. prevLevelExp 100, nextLevelExp 300 and
	// exp 200 give 100 * 85 / 200 = 42 px. The span must not be 0.
	int expAmountToFill = (hero.exp - hero.prevLevelExp) * 85 / (expRequirementForNextLevel - hero.prevLevelExp);
	g.setColor(0xff0000);
	g.fillRect(46, screenHeight - 8, expAmountToFill, 2);
    }

    /**
     * e.g. value 305 with 3 digits draws 5 at x + 12, 0 at x + 6 and 3 at x; a value with more
     * digits than given loses its high digits.
     */
    private void drawNumber(Graphics g, int value, int digits, int x, int y) {
	// digits are drawn right to left, 6 pixels apart
	for (int digitX = x + (digits - 1) * 6; digitX >= x; digitX -= 6) {
	    int digitValue = value % 10;
	    digitSprites.drawFrame(g, digitValue, digitX, y);
	    value /= 10;
	}

    }

    /**
     * Dialogs 10 and 12 carry no text and run their command on their first paint. Others draw a
     * portrait chosen by id, clipped to 40 by 25 px at the top left, then a bordered box of
     * wrapped text starting at textScroll, each line with a 1 px black shadow.
     */
    private void drawDialog(Graphics g, String text) {
	if (dialogId == 10 || dialogId == 12) {
	    textPage = 0;
	    runCommand(dialogId);
	    return;
	}
	g.setClip(10, 2, 40, 25);
	switch (dialogId) {
	    case 0:
		playerSprite.drawFrame(g, 9, 10, 2);
		break;
	    case 1:
		sprites[8].drawFrameClipped(g, 0, 10, 2);
		break;
	    case 2:
		sprites[8].drawFrameClipped(g, 1, 10, 2);
		break;
	    case 3:
		sprites[8].drawFrameClipped(g, 2, 10, 2);
		break;
	    case 4:
		sprites[8].drawFrameClipped(g, 3, 10, 2);
		break;
	    case 5:
		sprites[8].drawFrameClipped(g, 4, 10, 2);
		break;
	}
	int sY = 30;
	int sX = 10;
	int boxWidth = screenWidth - 20;
	int boxHeight = screenHeight - 70;
	g.setClip(sX - 2, sY - 2, boxWidth + 4, boxHeight + 4);
	g.setColor(0xffaa00);
	g.fillRect(sX - 2, sY - 2, boxWidth + 4, boxHeight + 4);
	g.setColor(0x888888);
	g.fillRect(sX, sY, boxWidth, boxHeight);
	sX += 2;
	sY += 2;
	boxWidth -= 4;
	boxHeight -= 4;
	g.setColor(0xffffff);
	g.setFont(font);
	int textPos = textScroll;
	String[] lines = SealOfDark.textWrapper.wrap(text, boxWidth, font);

	// Lines per page = (inner height + 4) / (font height + 2); e.g. an inner height of 90 px and a
	// 12 px font give 94 / 14 = 6.
	for (int idx = 1; (idx <= (boxHeight + 4) / (font.getHeight() + 2)) && textPos < lines.length;
		textPos++, ++idx) {
	    g.setColor(0);
	    g.drawString(lines[textPos], sX + 1, sY + (idx - 1) * (font.getHeight() + 2) + 1, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0xffffff);
	    g.drawString(lines[textPos], sX, sY + (idx - 1) * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
	}

	// remember where the next page starts, 0 when the text is done
	if (textPos < lines.length) {
	    textPage = textPos;
	} else {
	    textPage = 0;
	}
	g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Advances the world one step with a delta of 2 unless a menu or the shop is open; an open
     * dialog stops it inside tickActors.
     */
    public void updateWorld() {
	if (inGameMenu || inPauseMenu || inShop) {
	    return;
	}
	tickActors(2);
    }

    /**
     * Order per tick: exit boxes (taking one requests a level and ends the tick), the level-up
     * message, the turn counters, then for each thinker its behaviour, its move and its animation
     * frame, and last the camera. Actors killed during the loop have kind -10 and are skipped.
     */
    private void tickActors(int deltaTime) {
	if (dialogId != -1) {
	    return;
	}
	// Back exit: map levelId - 1, except from 10, which returns to 8; leaving 9 this way puts the
	// hero at spawn 3, any other level at the alternate spawn.
	if (hero.x >= prevExitX && hero.x <= prevExitX + 40 &&
		hero.y >= prevExitY && hero.y <= prevExitY + 20) {
	    if (levelId == 9) {
		this.spawnPoint = 3;
	    } else {
		this.spawnPoint = 2;
	    }
	    if (levelId != 10) {
		requestLevel(levelId - 1);
	    } else {
		requestLevel(8);
	    }
	    return;
	} else if (hero.x >= nextExitX && hero.x <= nextExitX + 40 &&
		hero.y >= nextExitY && hero.y <= nextExitY + 20) {
	    System.out.println(levelId);
	    this.spawnPoint = 1;
	    // Forward exit: map levelId + 1, except from 8, which goes to 10; the hero then starts at
	    // the main spawn.
	    if (levelId != 8) {
		requestLevel(levelId + 1);
	    } else {
		requestLevel(10);
	    }

	    return;
	}

	// The message is set on each tick on which levelUp returns true.
	if (hero.levelUp()) {
	    this.floatText = "我似乎更加强壮了";
	}

	turnDelta = deltaTime;
	this.turnCounter += deltaTime;

	for (Actor thinker = thinkers; thinker != null; thinker = thinker.nextThinker) {
	    if (thinker.kind != -10) {
		updateActor(thinker);
		stepActor(thinker);

		if (thinker.kind != -10 && (turnCounter & 0) == 0) {
		    ++thinker.frame;
		    int phase = thinker.kind * 2 + Math.min(thinker.state, 1);
		    // Phase 0 is the hero standing: its frame is 1, the attack pose, for one tick after an
		    // action and 0 otherwise, and the pending action and queued attack are cleared with
		    // it.
		    if (phase == 0) {
			if (actionPending) {
			    thinker.frame = 1;
			    actionPending = false;
			    attackQueued = false;
			} else {
			    thinker.frame = 0;
			}
		    }

		    // At the end of a cycle the frame wraps; a shot that has stopped is removed there.
		    int frameCount = frameOffsets[phase].length;
		    if (thinker.frame >= frameCount) {
			expireEffect(thinker);
			thinker.frame = 0;
		    }
		}
	    }
	}

	updateCamera();
    }

    /**
     * Enemy behaviour per kind, setting state through setAnim, facing and velocity, while
     * stepActor does the moving. Kinds 1, 3, 5 and 6 only chase; 2, 4 and 7 also shoot kind-26
     * shots when turnCounter is a multiple of 20; shots of kinds 25 to 28 only lose lifetime.
     */
    private void updateActor(Actor actor) {
	int distance;
	Actor newActor;
	switch (actor.kind) {
	    case 1:
	    case 3:
	    case 5:
	    case 6:
		distance = distanceBetween(actor, hero);
		// Near means within 40 px on the larger axis, or 50 for kind 6; farther away a chasing
		// actor (state 2) goes back to state 1.
		if (distance >= 40 && (actor.kind != 6 || distance >= 50)) {
		    if (actor.state == 2) {
			actor.setAnim(1);
		    }
		} else {
		    actor.setAnim(2);
		    int offsetX = hero.x - actor.x;
		    int offsetY = hero.y - actor.y;
		    // Moves along the axis with the larger gap, and a tie goes vertical; e.g. offsets (10,
		    // -10) give dx 0 and dy -speed.
		    if (Math.abs(offsetX) > Math.abs(offsetY)) {
			actor.dx = moveSpeeds[actor.kind] * (offsetX > 0 ? 1 : -1);
			actor.dy = 0;
		    } else {
			actor.dx = 0;
			actor.dy = moveSpeeds[actor.kind] * (offsetY > 0 ? 1 : -1);
		    }
		}
		break;
	    case 2:
	    case 7:
		distance = distanceBetween(actor, hero);
		// Within 30 px: chase, and kind 2 also faces the hero and shoots.
		if (distance < 30) {
		    actor.setAnim(2);
		    int offsetX = hero.x - actor.x;
		    int offsetY = hero.y - actor.y;
		    if (Math.abs(offsetX) > Math.abs(offsetY)) {
			actor.dx = moveSpeeds[actor.kind] * (offsetX > 0 ? 1 : -1);
			actor.dy = 0;
		    } else {
			actor.dx = 0;
			actor.dy = moveSpeeds[actor.kind] * (offsetY > 0 ? 1 : -1);
		    }
		    if (actor.kind == 2) {
			if (Math.abs(offsetX) > Math.abs(offsetY)) {
			    actor.facing = offsetX > 0 ? 1 : 3;
			} else {
			    actor.facing = offsetY > 0 ? 2 : 0;
			}
			if (turnCounter % 20 == 0) {
			    newActor = spawnProjectile(actor, 26, 0);
			    newActor.owner = actor.kind;
			    // Shot velocity is the offset scaled by the shot's speed over the distance; e.g.
			    // offsets (20, 10), distance 20 and speed 2 give (2, 1).
			    newActor.dx = (offsetX * moveSpeeds[newActor.kind] / distance);
			    newActor.dy = (offsetY * moveSpeeds[newActor.kind] / distance);
			}
		    }
		} else if (distance >= 40 && (actor.kind != 7 || distance >= 70)) {
		    // Beyond 40 px (70 for kind 7): kind 7 still chases up to 200; otherwise an actor in
		    // state 0 or 3 walks, kind 2 downward and kind 7 to the right, at its speed.
		    if (distance < 200 && actor.kind == 7) {
			actor.setAnim(2);
			int offsetX = hero.x - actor.x;
			int offsetY = hero.y - actor.y;
			if (Math.abs(offsetX) > Math.abs(offsetY)) {
			    actor.dx = moveSpeeds[actor.kind] * (offsetX > 0 ? 1 : -1);
			    actor.dy = 0;
			} else {
			    actor.dx = 0;
			    actor.dy = moveSpeeds[actor.kind] * (offsetY > 0 ? 1 : -1);
			}
		    } else if ((actor.state == 3 || actor.state == 0) && actor.kind != 7) {
			actor.setAnim(1);
			actor.dy = moveSpeeds[actor.kind];
		    } else if (actor.kind == 7 && (actor.state == 3 || actor.state == 0)) {
			actor.setAnim(1);
			actor.dx = moveSpeeds[actor.kind];
		    }
		} else {
		    // Between the near and far ranges, 30 to 40 px for kind 2 and 30 to 70 for kind 7:
		    // stop, face the hero and shoot.
		    actor.setAnim(0);
		    actor.dy = 0;
		    actor.dx = 0;
		    int dx = hero.x - actor.x;
		    int dy = hero.y - actor.y;
		    if (Math.abs(dx) > Math.abs(dy)) {
			actor.facing = dx > 0 ? 1 : 3;
		    } else {
			actor.facing = dy > 0 ? 2 : 0;
		    }
		    if (turnCounter % 20 == 0) {
			newActor = spawnProjectile(actor, 26, 0);
			newActor.owner = actor.kind;
			newActor.dx = (dx * moveSpeeds[newActor.kind] / distance);
			newActor.dy = (dy * moveSpeeds[newActor.kind] / distance);
		    }
		}
		break;
	    case 4:
		distance = distanceBetween(actor, hero);
		// Kind 4: within 25 px chase and shoot, within 70 stand and shoot, and beyond that a
		// chasing one goes idle.
		if (distance < 25) {
		    actor.setAnim(2);
		    int offsetX = hero.x - actor.x;
		    int offsetY = hero.y - actor.y;
		    if (Math.abs(offsetX) > Math.abs(offsetY)) {
			actor.dx = moveSpeeds[actor.kind] * (offsetX > 0 ? 1 : -1);
			actor.dy = 0;
		    } else {
			actor.dx = 0;
			actor.dy = moveSpeeds[actor.kind] * (offsetY > 0 ? 1 : -1);
		    }
		    if (Math.abs(offsetX) > Math.abs(offsetY)) {
			actor.facing = offsetX > 0 ? 1 : 3;
		    } else {
			actor.facing = offsetY > 0 ? 2 : 0;
		    }
		    if (turnCounter % 20 == 0) {
			newActor = spawnProjectile(actor, 26, 0);
			newActor.owner = actor.kind;
			newActor.dx = (offsetX * moveSpeeds[newActor.kind] / distance);
			newActor.dy = (offsetY * moveSpeeds[newActor.kind] / distance);
		    }
		} else if (distance < 70) {
		    actor.setAnim(0);
		    actor.dy = 0;
		    actor.dx = 0;
		    int offsetX = hero.x - actor.x;
		    int offsetY = hero.y - actor.y;
		    if (Math.abs(offsetX) > Math.abs(offsetY)) {
			actor.facing = offsetX > 0 ? 1 : 3;
		    } else {
			actor.facing = offsetY > 0 ? 2 : 0;
		    }
		    if (turnCounter % 20 == 0) {
			newActor = spawnProjectile(actor, 26, 0);
			newActor.owner = actor.kind;
			newActor.dx = (offsetX * moveSpeeds[newActor.kind] / distance);
			newActor.dy = (offsetY * moveSpeeds[newActor.kind] / distance);
		    }
		    break;
		}
		if (actor.state == 2) {
		    actor.setAnim(0);
		}
		break;
	    case 25:
	    case 26:
	    case 27:
	    case 28:
		// Kinds 25 to 28 fall into default. In flight (state 1) their hp drains by turnDelta per
		// tick; below zero the projectile stops and expires at the end of its cycle.
		if (actor.state == 1) {
		    actor.hp -= turnDelta;
		    if (actor.hp < 0) {
			actor.dy = 0;
			actor.dx = 0;
		    }
		}
	    default:
		return;
	}

    }

    /**
     * Larger of the two axis distances, e.g. 30 for actors (30, 15) apart, so every range in
     * updateActor is a square box.
     */
    private int distanceBetween(Actor first, Actor second) {
	return Math.max(Math.abs(first.x - second.x), Math.abs(first.y - second.y));
    }

    /**
     * Resolves actorA moving into actorB and returns whether the move may go on. When the other
     * actor is a thinker of lower kind, stepActor passes it as actorA, so each pair is handled in
     * the lower kind's case: the hero's case for hero contacts, the enemy's case for hero shots
     * hitting enemies. actorB may be the probe.
     */
    private boolean interact(Actor actorA, Actor actorB) {
	boolean allowMove = true;
	int frameId;
	ImageSheet enemySprite;
	switch (actorA.kind) {
	    case 0:
		if (actorB.isEnemy()) {
		    // Contact damage to the hero lands once every 10 ticks, with enemyPowers[kind - 1] as
		    // the enemy's strength.
		    if (turnCounter % 20 == 0) {
			actorB.setAnim(0);
			applyHit(enemyPowers[actorB.kind - 1], 0);
		    }
		    // An attack lands only on an enemy on the side the hero faces: facing 0 needs the
		    // enemy above (smaller y), 1 to the right, 2 below and 3 to the left. The queued
		    // attack is spent on this contact even when it misses.
		    if (attackQueued) {
			frameId = frameTable[actorB.kind];
			enemySprite = sprites[frameId >> 16];
			switch (actorA.facing) {
			    case 0:
				if (actorA.y > actorB.y) {
				    actorB.hp -= hero.getAttack() + random.nextInt() % hero.level;

				    hitFxActive = true;
				    hitFxX = actorB.x - cameraX - enemySprite.width / 2;
				    hitFxY = actorB.y - cameraY - enemySprite.height / 2;
				}
				break;
			    case 1:
				if (actorA.x < actorB.x) {
				    actorB.hp -= hero.getAttack() + random.nextInt() % hero.level;

				    hitFxActive = true;
				    hitFxX = actorB.x - cameraX - enemySprite.width / 2;
				    hitFxY = actorB.y - cameraY - enemySprite.height / 2;
				}
				break;
			    case 2:
				if (actorA.y < actorB.y) {
				    actorB.hp -= hero.getAttack() + random.nextInt() % hero.level;

				    hitFxActive = true;
				    hitFxX = actorB.x - cameraX - enemySprite.width / 2;
				    hitFxY = actorB.y - cameraY - enemySprite.height / 2;
				}
				break;
			    case 3:
				if (actorA.x > actorB.x) {
				    actorB.hp -= hero.getAttack() + random.nextInt() % hero.level;

				    hitFxActive = true;
				    hitFxX = actorB.x - cameraX - enemySprite.width / 2;
				    hitFxY = actorB.y - cameraY - enemySprite.height / 2;
				}
				break;
			}
			attackQueued = false;
		    }

		    // Experience for enemy kind k is expRewards[k - 1].
		    if (actorB.hp <= 0) {
			hero.exp += expRewards[actorB.kind - 1];
			onActorDefeated(actorB);
		    }

		    // The hero's move is blocked by any enemy.
		    allowMove = false;
		} else if (actorB.kind == 26) {
		    // A moving enemy shot hurts through magic defense with its owner's power, then is
		    // parked on the hero with no velocity, so it stops and is retired at the end of its
		    // cycle.
		    if (actorB.dx != 0 || actorB.dy != 0) {
			applyHit(enemyPowers[actorB.owner - 1], 1);
			relocateActor(actorB, actorA.x, actorA.y);
			actorB.dx = 0;
			actorB.dy = 0;
			allowMove = false;
		    }
		} else {
		    // Pickups never block; the move goes on even when the bag is full.
		    if (actorB.isPickup()) {
			pickUp(actorA, actorB);

			return true;
		    }

		    // The hero passes through its own shots 25, 27 and 28; anything else that is not a
		    // pickup or an enemy shot blocks, the probe included.
		    if (actorB.kind != 25 && actorB.kind != 27 && actorB.kind != 28) {
			if (actorB.kind == -1) {
			    allowMove = false;
			} else {
			    allowMove = false;
			}
		    }
		}
		break;
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 7:
	    case 8:
	    case 9:
		// When actorB is the hero, the hero's case runs first for contact damage and a queued
		// attack. The enemy then passes through pickups, enemies and kind-26 shots and turns
		// around on anything else, the hero and walls included.
		if (actorB.kind == 0) {
		    interact(actorB, actorA);
		}

		if (actorB.kind != 25 && actorB.kind != 27 && actorB.kind != 28) {
		    if (actorB.isPickup() || actorB.isEnemy() || actorB.kind == 26) {
			allowMove = true;
		    } else {
			actorA.dx = -actorA.dx;
			actorA.dy = -actorA.dy;
			allowMove = false;
		    }
		} else {
		    // Kind 28 also shows the hit flash on the enemy.
		    if (actorB.kind == 28) {
			frameId = frameTable[actorA.kind];
			enemySprite = sprites[frameId >> 16];
			hitFxX = actorA.x - cameraX - enemySprite.width / 2;
			hitFxY = actorA.y - cameraY - enemySprite.height / 2;
			hitFxActive = true;
		    }
		    // Only a moving shot hurts: the hero's magic attack is the damage, scaled for kind 27,
		    // and the shot then parks on the enemy with no velocity.
		    if (actorB.dx != 0 || actorB.dy != 0) {
			int damage = hero.getMagicAttack();
			switch (actorB.kind) {
			    case 27:
				// *= rounds the factor down: skillLevels[4] of 1, 2 and 3 gives 6/5 = 1, 12/5 = 2 and
				// 18/5 = 3.
				damage *= (hero.skillLevels[4] * 6) / 5;
				break;
			}
			actorA.hp -= damage;
			if (actorA.hp <= 0) {
			    hero.exp += expRewards[actorA.kind - 1];
			    System.out.println(hero.exp);
			    onActorDefeated(actorA);
			}
			relocateActor(actorB, actorA.x, actorA.y);
			actorB.dx = 0;
			actorB.dy = 0;
		    }
		}
		break;
	    case 25:
	    case 26:
	    case 27:
	    case 28:
		// Shots pass through pickups and other shots; anything else stops them, and a stopped shot
		// is removed at the end of its cycle.
		if (actorB.isPickup() || actorB.kind == 25 || actorB.kind == 26 || actorB.kind == 27 || actorB.kind == 28) {
		    allowMove = true;
		} else {
		    actorA.dx = 0;
		    actorA.dy = 0;
		    allowMove = false;
		}
		break;
	}

	return allowMove;
    }

    /**
     * Kind 71 is gold with its amount in hp; other pickups go to the bag and stay on the ground
     * while it is full.
     */
    private void pickUp(Actor picker, Actor pickup) {
	boolean pickedUp = false;
	if (pickup.kind == 71) {
	    gold += pickup.hp;
	    floatText = " 得到金币" + pickup.hp;
	    pickedUp = true;
	} else {
	    pickedUp = addToBag(pickup.kind);
	}

	if (pickedUp) {
	    onActorDefeated(pickup);
	}
    }

    /**
     * Removes a shot of kind 25 to 28 whose state is 0, as stepActor sets once it has stopped.
     */
    private void expireEffect(Actor effect) {
	if ((effect.kind == 25 || effect.kind == 26 || effect.kind == 27 || effect.kind == 28) && effect.state == 0) {
	    onActorDefeated(effect);

	}
    }

    /**
     * Moves an actor by velocity times turnDelta and returns whether it moved. A standstill sets
     * state 0; otherwise the facing follows the velocity, the target must keep the sprite on the
     * map, a blocking tile there must be let through by interact, and every overlapping actor in
     * the nearby rows must let it through too.
     */
    private boolean stepActor(Actor actor) {
	if (actor.dx == 0 && actor.dy == 0) {
	    actor.setAnim(0);
	    return false;
	} else {
	    if (actor.state == 0) {
		actor.setAnim(1);
	    }

	    // Horizontal velocity decides the facing before vertical: 1 right, 3 left, 2 down, 0 up.
	    if (actor.dx != 0) {
		actor.facing = actor.dx >= 0 ? 1 : 3;
	    } else {
		actor.facing = actor.dy >= 0 ? 2 : 0;
	    }

	    // Velocity is per turn unit; with updateWorld passing 2, a speed of 2 moves 4 px per tick.
	    int newX = actor.x + actor.dx * turnDelta;
	    int newY = actor.y + actor.dy * turnDelta;
	    int idx = frameTable[actor.kind];
	    ImageSheet curSprite = sprites[idx >> 16];
	    int halfWidth = curSprite.width / 2;
	    int halfHeight = curSprite.height / 2;
	    // Keeps the sprite inside the map; e.g. a 20 px sprite on 30 columns may have x from 10 to
	    // 590.
	    if (newX >= halfWidth && newX <= mapCols * tileUnit - halfWidth &&
		    newY >= halfHeight && newY <= mapRows * tileUnit - halfHeight) {
		// Tile under the new center.
		int tileIdx = newY / tileUnit * mapCols + newX / tileUnit;
		byte tileValue = tileMap[tileIdx];
		byte tileState = blocking[tileValue];
		if (tileState != 0) {
		    probe.state = tileState;
		    // The probe's state carries the tile's blocking value; a false result from interact
		    // cancels the move.
		    if (!interact(actor, probe)) {
			return false;
		    }
		}

		int firstRow = actor.y / tileUnit;
		// Checks the actor's own row and the rows above and below it.
		for (int i = firstRow - 1; i <= firstRow + 1; ++i) {
		    if (i >= 0 && i < mapRows) {
			for (Actor otherActor = rowLists[i * 2 + 0]; otherActor != null; otherActor = otherActor.nextInRow) {
			    if (otherActor != actor && otherActor.kind != -10) {
				int otherIdx = frameTable[otherActor.kind];
				ImageSheet other = sprites[otherIdx >> 16];
				// Overlap test with the larger half size plus 3 px; e.g. half widths 10 and 8 give
				// a reach of 13.
				int reach = Math.max(other.width / 2, halfWidth) + 3;
				if (newX <= otherActor.x + reach && newX >= otherActor.x - reach) {
				    reach = Math.max(other.height / 2, halfHeight) + 3;
				    if (newY <= otherActor.y + reach &&
					    newY >= otherActor.y - reach) {
					if (actor.kind > otherActor.kind &&
						otherActor.isThinker()) {
					    if (!interact(otherActor, actor)) {
						return false;
					    }
					} else if (!interact(actor, otherActor)) {
					    return false;
					}

					// The actor may have been killed inside interact.
					if (actor.kind == -10) {
					    return false;
					}
				    }
				}
			    }
			}
		    }
		}

		// The row lists follow the new y.
		relocateActor(actor, newX, newY);
		return true;
	    } else {
		// Off the map the probe acts as a wall.
		probe.state = 1;
		interact(actor, probe);
		return false;
	    }
	}
    }

    /**
     * Closes the dialog and then acts on its id: 1 opens the potion shop, 2 the equipment shop, 4
     * starts the quest, 6 and 7 give a reward when the bag has room and open a follow-up dialog,
     * 10 returns to map 0 and 12 moves to the ending state. Other ids only close.
     */
    private void runCommand(int command) {
	dialogId = -1;
	dialogText = null;
	switch (command) {
	    case 1:
		inShop = true;
		cursorMin = 1;
		cursor = 1;
		cursorMax = 15;
		break;
	    case 2:
		inShop = true;
		shopMode = true;
		cursorMin = 1;
		cursor = 1;
		cursorMax = 15;
		break;
	    case 4:
		questStages[0] = true;
		break;
	    case 6:
		// With a full bag nothing changes, so the reward can be claimed on a later talk.
		if (addToBag(64)) {
		    questStages[2] = false;
		    questStages[3] = true;
		    openDialog(9);
		}
		break;
	    case 7:
		if (addToBag(34)) {
		    questFlags[0] = false;
		    questFlags[1] = true;
		    openDialog(8);
		}
		break;
	    case 10:
		requestLevel(0);
		break;
	    case 12:
		releaseMap();
		System.gc();
		app.setState(app.endingState);
		break;
	}
	repaint();
	serviceRepaints();
    }

    /**
     * Kind 0 uses defense and kind 1 magic defense; damage is power minus defense and at least 1,
     * e.g. power 30 against 12 takes 18 and against 35 takes 1. Below 0 hp the hero is set to 1
     * and dialog 10 sends them to map 0.
     */
    private void applyHit(int power, int kind) {
	switch (kind) {
	    case 0:
		int dmg = 0;
		if ((dmg = power - hero.getDefense()) > 0) {
		    hero.hp -= dmg;
		} else {
		    --hero.hp;
		}
		break;
	    case 1:
		dmg = 0;
		if ((dmg = power - hero.getMagicDefense()) > 0) {
		    hero.hp -= dmg;
		} else {
		    --hero.hp;
		}
		break;
	    default:
		break;
	}
	if (hero.hp < 0) {
	    hero.hp = 1;
	    openDialog(10);
	}


    }

    /**
     * Runs skill id: actionPending is raised first so the talk zones see it even on level 0, where
     * nothing else happens. Skill 0 queues an attack; other skills need more magic than their
     * cost, e.g. 10 magic cannot pay a cost of 10.
     */
    private void useAction(int id) {
	actionPending = true;
	if (levelId == 0) {
	    return;
	}
	if (id == 0) {
	    attackQueued = true;
	    return;
	}
	if (hero.magic - hero.costs[id] <= 0) {
	    return;
	}
	hero.magic -= hero.costs[id];
	if (id == 2) {
	    // Skills 2 and 3 share lastSkillTurn, so using one also blocks the other for 10 turn
	    // units; a refused one gives its magic back.
	    if (turnCounter - lastSkillTurn < 10) {
		hero.magic += hero.costs[id];
		return;
	    }
	    spawnProjectile(hero, 28, 0);
	    lastSkillTurn = turnCounter;
	    return;
	} else if (id == 3) {
	    if (turnCounter - lastSkillTurn < 10) {
		hero.magic += hero.costs[id];
		return;
	    }
	    spawnProjectile(hero, 25, 0);
	    lastSkillTurn = turnCounter;
	    return;
	} else if (id == 4) {

	    // Beam count grows with level: 2, 3 or 5 beams spread by sideways speeds -2 to 2;
	    // keyPressed caps this skill at level 3.
	    switch (hero.skillLevels[4]) {
		case 1:
		    spawnProjectile(hero, 27, -1);
		    spawnProjectile(hero, 27, 1);
		    break;
		case 2:
		    spawnProjectile(hero, 27, -1);
		    spawnProjectile(hero, 27, 0);
		    spawnProjectile(hero, 27, 1);
		    break;
		case 3:
		    spawnProjectile(hero, 27, -2);
		    spawnProjectile(hero, 27, -1);
		    spawnProjectile(hero, 27, 0);
		    spawnProjectile(hero, 27, 1);
		    spawnProjectile(hero, 27, 2);
		    break;
	    }
	}
	// The heal and the three timed boosts are handled by MagicEffects.
	if (id == 1 || id >= 5 && id <= 7) {
	    magicEffects.activateMagic(id);
	}
    }

    /**
     * Creates a shot moving the way source faces at its kind's speed, with velocityX as a sideways
     * part turned with the facing, places it two velocity steps ahead of source and registers it
     * as a thinker.
     */
    private Actor spawnProjectile(Actor source, int kind, int velocityX) {

	Actor proj = new Actor(kind);
	if (kind == 28) {
	    // Lifetime drained by turnDelta in updateActor; e.g. level 2 gives 12, which drops below 0
	    // on the 7th tick at 2 per tick, when the shot stops.
	    proj.hp = 6 * hero.skillLevels[2];
	}
	proj.setAnim(1);
	byte speed = moveSpeeds[proj.kind];
	switch (source.facing) {
	    case 0:
		proj.dx += velocityX;
		proj.dy -= speed;
		break;
	    case 1:
		proj.dx += speed;
		proj.dy += velocityX;
		break;
	    case 2:
		proj.dx -= velocityX;
		proj.dy += speed;
		break;
	    case 3:
		proj.dx -= speed;
		proj.dy -= velocityX;
		break;
	}
	// e.g. source at (100, 100) facing right with speed 3 starts the shot at (106, 100).
	proj.x = source.x + (proj.dx) * 2;
	proj.y = source.y + (proj.dy) * 2;
	registerActor(proj, true);
	return proj;
    }

    /**
     * Centers on the hero and clamps to the map; e.g. hero x 50 on a 176 px screen gives -38,
     * clamped to 0.
     */
    private void updateCamera() {
	int xPos = hero.x - screenWidth / 2;
	if (xPos < 0) {
	    xPos = 0;
	} else if (xPos > maxScrollX) {
	    xPos = maxScrollX;
	}

	cameraX = xPos;
	int yPos = hero.y - screenHeight / 2;
	if (yPos < 0) {
	    yPos = 0;
	} else if (yPos > maxScrollY) {
	    yPos = maxScrollY;
	}

	cameraY = yPos;
    }

    /**
     * Maps the game actions UP, LEFT, RIGHT and DOWN to hero velocity; any other value, -1
     * included, stops the hero.
     */
    private void steerHero(int direction) {
	switch (direction) {
	    case UP:
		hero.dx = 0;
		hero.dy = -moveSpeeds[0];
		break;
	    case LEFT:
		hero.dx = -moveSpeeds[0];
		hero.dy = 0;
		break;
	    case RIGHT:
		hero.dx = moveSpeeds[0];
		hero.dy = 0;
		break;
	    case DOWN:
		hero.dx = 0;
		hero.dy = moveSpeeds[0];
		break;
	    default:
		hero.dy = 0;
		hero.dx = 0;
	}

    }

    /**
     * Only flags the change; paint loads the level at frame 20 of the transition.
     */
    private void requestLevel(int idx) {
	pendingLevel = idx;
	changingLevel = true;
    }

    /**
     * Releases the old map, restarts the quest at stage 0 with fresh counts when leaving level 5
     * during stage 1 or going from level 4 to map 3, loads the new map, recenters the camera and
     * starts the music for its range. The quest test reads levelId before loadMap overwrites it.
     */
    private void enterLevel(int idx) {
	releaseMap();
	if (levelId == 5 && questStages[1] || levelId == 4 && idx == 3) {
	    questStages[0] = true;
	    questStages[1] = false;
	    questCountA = 12;
	    questCountB = 11;
	}
	loadMap(idx, true);
	updateCamera();
	app.stopSound();
	if (idx == 0) {
	    app.pendingSound = 2;
	    app.playSound(2, 0);
	} else if (idx >= 1 & idx <= 5) {
	    app.pendingSound = 3;
	    app.playSound(3, 0);
	} else if (idx >= 6 & idx <= 8) {
	    app.pendingSound = 4;
	    app.playSound(4, 0);
	} else if (idx == 9 || idx == 10) {
	    app.pendingSound = 5;
	    app.playSound(5, 0);
	}
    }

    /**
     * Reloads the current map unless the app has a load pending.
     */
    void resumeLevel() {
	if (!app.loadPending) {
	    enterLevel(currentMap);
	}
    }

    /**
     * Reads the header in saveGame's order, rebuilds the saved map without its persistent actors,
     * then reads actors until the stream ends: kind 0 starts a full hero record, any other kind is
     * followed by six shorts. Reading past the end throws, which is how the loop ends: the camera
     * is set and dialog 0 opens.
     */
    void loadGame(DataInputStream dis) throws IOException {
	gold = dis.readShort();
	magicSlot2 = dis.readShort();
	magicSlot1 = dis.readShort();
	byte targetMap = dis.readByte();
	questStages[0] = dis.readBoolean();
	questStages[1] = dis.readBoolean();
	questStages[2] = dis.readBoolean();
	questStages[3] = dis.readBoolean();
	questFlags[0] = dis.readBoolean();
	questFlags[1] = dis.readBoolean();
	questCountA = dis.readByte();
	questCountB = dis.readByte();
	// fullLoad false skips persistent actors in the map file, since the save supplies them.
	loadMap(targetMap, false);

	// actors follow until the end of the stream
	while (true) {
	    try {
		short kind = dis.readShort();
		System.out.println(kind);
		if (kind == 0) {
		    hero = new Hero(kind);
		    hero.x = dis.readShort();
		    hero.y = dis.readShort();
		    hero.state = dis.readShort();
		    hero.facing = dis.readShort();
		    hero.baseMaxHp = dis.readShort();
		    hero.hp = dis.readShort();
		    hero.maxMagic = dis.readShort();
		    hero.magic = dis.readShort();
		    hero.exp = dis.readInt();
		    hero.level = dis.readShort();
		    hero.nextLevelExp = dis.readInt();
		    hero.attack = dis.readShort();
		    hero.magicAttack = dis.readShort();
		    hero.defense = dis.readShort();
		    hero.magicDefense = dis.readShort();
		    hero.levelUps = dis.readByte();
		    int slot;
		    for (slot = 0; slot < 15; ++slot) {
			hero.bag[slot] = dis.readByte();
		    }
		    for (slot = 0; slot < 6; ++slot) {
			hero.equipSlots[slot] = dis.readByte();
		    }
		    for (slot = 0; slot < 8; ++slot) {
			hero.skillLevels[slot] = dis.readByte();
		    }

		    // Registered after its y is read so it lands in the right row.
		    registerActor(hero, true);
		    if (playerSprite != null) {
			playerSprite.load();
		    }
		    System.out.println(hero.x + " " + hero.y);
		} else {
		    Actor actor = new Actor(kind);
		    actor.x = dis.readShort();
		    actor.y = dis.readShort();
		    actor.dx = dis.readShort();
		    actor.dy = dis.readShort();
		    actor.state = dis.readShort();
		    actor.facing = dis.readShort();
		    registerActor(actor, true);
		    // Loads the sheet for the actor's kind so it can be drawn.
		    int sheet = frameTable[actor.kind] >> 16;
		    if (sprites[sheet] != null) {
			sprites[sheet].load();
		    }
		    System.out.println(actor.kind + " " + actor.x + " " + actor.y);
		}
	    } catch (Exception e) {
		updateCamera();
		System.out.println("readDATA");
		openDialog(0);
		return;
	    }
	}
    }

    /**
     * Writes gold, skill slots, map number, quest flags and counts, then every persistent actor
     * row by row: the hero as a full record of stats, bag, equipment and skill levels, other
     * actors as kind, position, velocity, state and facing. loadGame reads the same order, so the
     * two must change together.
     */
    void saveGame(DataOutputStream dos) throws IOException {
	dos.writeShort(gold);
	dos.writeShort(magicSlot2);
	dos.writeShort(magicSlot1);
	dos.writeByte(currentMap);
	dos.writeBoolean(questStages[0]);
	dos.writeBoolean(questStages[1]);
	dos.writeBoolean(questStages[2]);
	dos.writeBoolean(questStages[3]);
	dos.writeBoolean(questFlags[0]);
	dos.writeBoolean(questFlags[1]);
	dos.writeByte(questCountA);
	dos.writeByte(questCountB);

	for (int row = 0; row < mapRows; row++) {
	    for (Actor actor = rowLists[row * 2]; actor != null; actor = actor.nextInRow) {
		if (Actor.isPersistent(actor.kind)) {
		    // hero.kind is 0 here, the marker loadGame uses to read a hero record.
		    if (actor.kind == 0) {
			dos.writeShort(hero.kind);
			dos.writeShort(hero.x);
			dos.writeShort(hero.y);
			dos.writeShort(hero.state);
			dos.writeShort(hero.facing);
			dos.writeShort(hero.baseMaxHp);
			dos.writeShort(hero.hp);
			dos.writeShort(hero.maxMagic);
			dos.writeShort(hero.magic);
			dos.writeInt(hero.exp);
			dos.writeShort(hero.level);
			dos.writeInt(hero.nextLevelExp);
			dos.writeShort(hero.attack);
			dos.writeShort(hero.magicAttack);
			dos.writeShort(hero.defense);
			dos.writeShort(hero.magicDefense);
			dos.writeByte(hero.levelUps);
			int slot;
			for (slot = 0; slot < 15; ++slot) {
			    dos.writeByte(hero.bag[slot]);
			}

			for (slot = 0; slot < 6; ++slot) {
			    dos.writeByte(hero.equipSlots[slot]);
			}

			for (slot = 0; slot < 8; ++slot) {
			    dos.writeByte(hero.skillLevels[slot]);
			}

		    } else {
			dos.writeShort(actor.kind);
			dos.writeShort(actor.x);
			dos.writeShort(actor.y);
			dos.writeShort(actor.dx);
			dos.writeShort(actor.dy);
			dos.writeShort(actor.state);
			dos.writeShort(actor.facing);
		    }
		}
	    }
	}
    }

    /**
     * Map file: a skipped UTF header, columns, rows, level id, a count of walkable tile ids
     * followed by the ids, next and previous exits, main and alternate spawns, run-length tiles,
     * then an actor count with a kind byte and x, y shorts per actor. With fullLoad false,
     * persistent kinds are skipped so a save can supply them. Read errors are printed, and the
     * sheet loads at the end still run.
     */
    private void loadMap(int mapIndex, boolean fullLoad) {
	currentMap = mapIndex;
	String mapFile = mapFiles[mapIndex];

	try {
	    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(mapFile));
	    dis.readUTF();
	    mapCols = dis.readShort();
	    mapRows = dis.readShort();
	    // Scroll limits follow the map size; a map smaller than the screen gives negative limits.
	    maxScrollX = mapCols * tileSize - screenWidth;
	    maxScrollY = mapRows * tileSize - screenHeight;
	    int idx;
	    byte mapLevel = dis.readByte();
	    levelId = mapLevel;

	    // Every tile blocks unless the file lists it as walkable.
	    for (idx = 0; idx < blocking.length; ++idx) {
		blocking[idx] = 1;
	    }
	    short walkableCount = dis.readShort();

	    for (idx = 0; idx < walkableCount; ++idx) {
		byte tile = dis.readByte();
		blocking[tile] = 0;
		System.out.println(tile);
	    }

	    nextExitX = dis.readShort();
	    nextExitY = dis.readShort();
	    prevExitX = dis.readShort();
	    prevExitY = dis.readShort();
	    spawnX = dis.readShort();
	    spawnY = dis.readShort();
	    altSpawnX = dis.readShort();
	    altSpawnY = dis.readShort();

	    tileMap = null;
	    tileMap = new byte[mapCols * mapRows];

	    idx = 0;

	    // Run-length tiles: a byte with the top bit set is followed by a count; e.g. 0x85 0x03
	    // writes tile 5 three times, and 0x07 writes tile 7 once.
	    while (idx < tileMap.length) {
		int tileRef = dis.readByte() & 255;
		if ((tileRef & 128) == 128) {
		    // run of one tile: tile id in the low 7 bits, count in the next byte
		    int runTile = tileRef & 127;
		    int runEnd = idx + (dis.readByte() & 255);

		    while (idx < runEnd) {
			tileMap[idx] = (byte) runTile;
			++idx;
		    }
		} else {
		    tileMap[idx] = (byte) tileRef;
		    ++idx;
		}
	    }
	    thinkers = null;
	    // Two slots per row: head at row * 2, tail at row * 2 + 1.
	    rowLists = new Actor[mapRows * 2];
	    int thinkerCount = dis.readShort();

	    byte kind;
	    while (thinkerCount > 0) {
		--thinkerCount;
		kind = dis.readByte();
		short x = dis.readShort();
		short y = dis.readShort();
		// With fullLoad false, kinds the save keeps are skipped.
		if (fullLoad || !Actor.isPersistent(kind)) {
		    if (kind == 0) {
			// The hero keeps its stats across maps; only its position comes from spawnPoint, and
			// the x, y in the file are not used for it.
			if (hero == null) {
			    hero = new Hero(kind);
			}

			switch (spawnPoint) {
			    case 1:
				hero.x = spawnX;
				hero.y = spawnY;
				break;
			    case 2:
				hero.x = altSpawnX;
				hero.y = altSpawnY;
				break;
			    case 3:
				hero.x = 340;
				hero.y = 560;
				break;
			}

			registerActor(hero, true);
			int heroSheet = frameTable[hero.kind] >> 16;
			sprites[heroSheet].load();
		    } else {
			Actor actor = new Actor(kind);
			actor.x = x;
			actor.y = y;
			registerActor(actor, true);
			int actorSheet = frameTable[actor.kind] >> 16;
			sprites[actorSheet].load();
			// Starting patrol: kinds 1, 3 and 7 move sideways, 2, 5 and 6 downward.
			if (kind == 1 || kind == 3 || kind == 7) {
			    actor.dx = moveSpeeds[actor.kind];
			}

			if (kind == 2 || kind == 5 || kind == 6) {
			    actor.dy = moveSpeeds[actor.kind];
			}
		    }
		}
	    }

	    dis.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// Runs even after a read error.
	itemSprites.load();
	magicIcons.load();

	sprites[mapSpriteIndex[levelId]].load();
	sprites[frameTable[29] >> 16].load();

	// Maps other than the village also load the sheet of kind 25 and sheet 12.
	if (levelId != 0) {
	    sprites[frameTable[25] >> 16].load();
	    sprites[12].load();
	}
    }

    /**
     * Appends the actor to the tail of the row its y falls in, e.g. y 45 with tileUnit 20 goes to
     * row 2. Its old nextInRow is kept, so the actor must be unlinked first. With addThinker a
     * thinker is pushed onto the front of thinkers; relocateActor passes false because the actor
     * is still in that list.
     */
    private void registerActor(Actor actor, boolean addThinker) {
	int rowIdx = actor.y / tileUnit;
	Actor lastActorInRow = rowLists[rowIdx * 2 + 1];
	if (lastActorInRow == null) {
	    rowLists[rowIdx * 2] = actor;
	    rowLists[rowIdx * 2 + 1] = actor;
	} else {
	    // Handles a head left null while the tail is still set.
	    if (rowLists[rowIdx * 2] == null) {
		rowLists[rowIdx * 2] = actor;
	    }

	    lastActorInRow.nextInRow = actor;
	    actor.prevInRow = lastActorInRow;
	    rowLists[rowIdx * 2 + 1] = actor;
	}

	if (addThinker && actor.isThinker()) {
	    actor.nextThinker = thinkers;
	    thinkers = actor;
	}
    }

    /**
     * For kinds 1 to 9 it updates quest counts, opens dialog 12 on level 10 or for kind 7 and
     * returns, and otherwise rolls for a drop and removes the actor. Other kinds are only removed.
     */
    private void onActorDefeated(Actor actor) {
	if (actor.kind >= 1 && actor.kind <= 9) {
	    // Each kill on level 4 in stage 0 counts down, and at 0 the quest moves to stage 1; kills
	    // on level 5 in stage 1 lead to stage 2 the same way.
	    if (levelId == 4 && questStages[0]) {
		questCountA--;
		if (questCountA == 0) {
		    questStages[0] = false;
		    questStages[1] = true;
		}
	    }
	    if (levelId == 5 && questStages[1]) {
		questCountB--;
		if (questCountB == 0) {
		    questStages[1] = false;
		    questStages[2] = true;
		}
	    }
	    if (levelId == 9) {
		questFlags[0] = true;
	    }
	    if (levelId == 10) {
		openDialog(12);
		return;
	    }
	    int dropId = 0;
	    // chance is the roll made positive, mod 100.
	    int roll = random.nextInt();
	    if (roll < 0) {
		roll = -roll;
	    }
	    int chance = roll % 100;
	    System.out.println(chance);
	    int pick;
	    Actor coins;
	    switch (actor.kind) {
		case 1:
		    // 51 or more: gold worth expRewards[kind - 1] replaces the enemy, and the method
		    // returns without an item roll.
		    if (chance <= 100 && chance >= 51) {
			coins = new Actor(71);
			coins.hp = expRewards[actor.kind - 1];
			coins.x = actor.x;
			coins.y = actor.y;
			registerActor(coins, true);
			removeActor(actor, true);
			return;
		    }
		    if (chance <= 43 && chance >= 41) {
			dropId = 16;
			break;
		    }
		    if (chance <= 33 && chance >= 31) {
			dropId = 18;
			break;
		    }
		    if (chance <= 30 && chance >= 26) {
			dropId = 17;
			break;
		    }
		    if (chance <= 25 && chance >= 21) {
			dropId = 19;
			break;
		    }
		    if (chance <= 20 && chance >= 16) {
			dropId = 23;
			break;
		    }
		    if (chance <= 15 && chance >= 11) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			// Picks one of six groups of six item ids: 30 + n * 6 for n from 0 to 5 gives 30, 36,
			// 42, 48, 54 or 60, the second id of each group; the other kinds pick other offsets
			// the same way.
			dropId = 30 + pick % 6 * 6;
			break;
		    }
		    if (chance >= 0 && chance <= 10) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 29 + pick % 6 * 6;
		    }
		    break;
		case 2:
		    if (chance <= 100 && chance >= 51) {
			coins = new Actor(71);
			coins.hp = expRewards[actor.kind - 1];
			coins.x = actor.x;
			coins.y = actor.y;
			registerActor(coins, true);
			removeActor(actor, true);
			return;
		    }
		    if (chance <= 40 && chance >= 36) {
			dropId = 19;
			break;
		    }
		    if (chance <= 35 && chance >= 31) {
			dropId = 17;
			break;
		    }
		    if (chance <= 30 && chance >= 21) {
			dropId = 20;
			break;
		    }
		    if (chance <= 20 && chance >= 16) {
			dropId = 23;
			break;
		    }
		    if (chance <= 15 && chance >= 11) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 33 + pick % 6 * 6;
			break;
		    }
		    if (chance >= 0 && chance <= 10) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 32 + pick % 6 * 6;
		    }
		    break;
		case 3:
		    if (chance <= 100 && chance >= 51) {
			coins = new Actor(71);
			coins.hp = expRewards[actor.kind - 1];
			coins.x = actor.x;
			coins.y = actor.y;
			registerActor(coins, true);
			removeActor(actor, true);
			return;
		    }
		    if (chance <= 22 && chance >= 20) {
			dropId = 23;
			break;
		    }
		    if (chance <= 18 && chance >= 15) {
			dropId = 18;
			break;
		    }
		    if (chance <= 13 && chance >= 10) {
			dropId = 16;
			break;
		    }
		    if (chance >= 0 && chance <= 7) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 29 + pick % 6 * 6;
		    }
		    break;
		case 4:
		    if (chance <= 100 && chance >= 51) {
			coins = new Actor(71);
			coins.hp = expRewards[actor.kind - 1];
			coins.x = actor.x;
			coins.y = actor.y;
			registerActor(coins, true);
			removeActor(actor, true);
			return;
		    }
		    if (chance <= 36 && chance >= 31) {
			dropId = 20;
			break;
		    }
		    if (chance <= 30 && chance >= 26) {
			dropId = 19;
			break;
		    }
		    if (chance <= 25 && chance >= 21) {
			dropId = 17;
			break;
		    }
		    if (chance <= 20 && chance >= 16) {
			dropId = 23;
			break;
		    }
		    if (chance <= 15 && chance >= 11) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 32 + pick % 6 * 6;
			break;
		    }
		    if (chance >= 0 && chance <= 10) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 31 + pick % 6 * 6;
		    }
		    break;
		case 5:
		    if (chance <= 100 && chance >= 51) {
			coins = new Actor(71);
			coins.hp = expRewards[actor.kind - 1];
			coins.x = actor.x;
			coins.y = actor.y;
			registerActor(coins, true);
			removeActor(actor, true);
			return;
		    }
		    if (chance <= 35 && chance >= 31) {
			dropId = 23;
			break;
		    }
		    if (chance <= 30 && chance >= 26) {
			dropId = 22;
			break;
		    }
		    if (chance <= 25 && chance >= 16) {
			dropId = 21;
			break;
		    }
		    if (chance <= 15 && chance >= 11) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 34 + pick % 6 * 6;
			break;
		    }
		    if (chance >= 0 && chance <= 10) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 33 + pick % 6 * 6;
		    }
		    break;
		case 6:
		    // Kind 6 rolls an item for any chance from 0 to 100, from the last id of a group (34 +
		    // n * 6).
		    if (chance <= 100 && chance >= 0) {
			pick = random.nextInt();
			if (pick < 0) {
			    pick = -pick;
			}
			dropId = 34 + pick % 6 * 6;
		    }
		    break;
		case 7:
		    openDialog(12);
		    return;
		default:
		    break;
	    }
	    System.out.println(actor.kind + " " + dropId + " " + chance);
	    // dropId 0, from a roll in no band, drops nothing.
	    if (dropId >= 16 && dropId <= 24 || dropId >= 29 && dropId <= 64) {
		Actor drop = new Actor(dropId);
		drop.x = actor.x;
		drop.y = actor.y;
		registerActor(drop, true);
	    }
	    removeActor(actor, true);
	} else {
	    removeActor(actor, true);
	}
    }

    /**
     * Unlinks the actor from the row its current y falls in, so it must run before x or y change;
     * relocateActor depends on this order. With kill set, a thinker also leaves the
     * thinkers list and its kind becomes -10. It keeps its nextThinker, so the thinker loop that
     * is on it goes on to the next. Every loop checks for -10 to skip an actor that was removed
     * while another reference still points at it.
     */
    private void removeActor(Actor actor, boolean kill) {
	int rowIdx = actor.y / tileUnit;
	Actor firstInRow = rowLists[rowIdx * 2 + 0];
	Actor lastInRow = rowLists[rowIdx * 2 + 1];
	if (actor.prevInRow != null) {
	    actor.prevInRow.nextInRow = actor.nextInRow;
	}

	// First and last may both be this actor; each end is moved to its neighbour separately.
	if (actor == firstInRow) {
	    rowLists[rowIdx * 2 + 0] = actor.nextInRow;
	}

	if (actor.nextInRow != null) {
	    actor.nextInRow.prevInRow = actor.prevInRow;
	}

	if (actor == lastInRow) {
	    rowLists[rowIdx * 2 + 1] = actor.prevInRow;
	}

	actor.nextInRow = null;
	actor.prevInRow = null;
	if (kill && actor.isThinker()) {
	    actor.kind = -10;
	    Actor unlinked;
	    if (thinkers != actor) {
		for (unlinked = thinkers; unlinked != null; unlinked = unlinked.nextThinker) {
		    if (unlinked.nextThinker == actor) {
			unlinked.nextThinker = actor.nextThinker;
			break;
		    }
		}
	    } else {
		thinkers = actor.nextThinker;
	    }
	}

	Runtime.getRuntime().gc();
    }

    /**
     * Moves an actor and relinks it only when its row changes, e.g. y 39 to 41 moves it from row 1
     * to row 2: it is unlinked under its old y and linked under its new one.
     */
    private void relocateActor(Actor actor, int destX, int destY) {
	int oldRow = actor.y / tileUnit;
	int newRow = destY / tileUnit;
	if (oldRow != newRow) {
	    removeActor(actor, false);
	}

	actor.x = destX;
	actor.y = destY;
	if (oldRow != newRow) {
	    registerActor(actor, false);
	}

    }

    /**
     * Loading hook: frame 4 creates the shared sheets and MagicEffects, 6 the sprites array, 10
     * loads the HUD sheets, 15 clears the shop and quest flags and 23 enters the current map.
     * Other frames do nothing.
     */
    public void onPhaseChange(int frame) {
	if (frame == 4) {
	    itemSprites = new ImageSheet("/sitems", 9, 1);
	    bagSprites = new ImageSheet("/bag", 1, 1);
	    statusSprites = new ImageSheet("/state", 3, 1);
	    buttonSprites = new ImageSheet("/button", 3, 1);
	    goldFrame = new ImageSheet("/goldframe", 1, 1);
	    magicIcons = new ImageSheet("/magic", 8, 1);
	    bloodBar = new ImageSheet("/pblood", 1, 1);
	    magicSpriteSet = new ImageSheet("/magics", 4, 1);
	    // The MagicEffects constructor loads magicSpriteSet, so it must come after that sheet is
	    // created.
	    magicEffects = new MagicEffects();
	    digitSprites = new ImageSheet("/num", 10, 1);
	}

	if (frame == 6) {
	    // Order is the sheet index held in frameTable, with itemSprites at 0 and playerSprite at
	    // 1; this class also uses indexes 1, 2, 8 and 12 directly, so the order must not change.
	    sprites = new ImageSheet[]{
		itemSprites, playerSprite, new ImageSheet("/attrack", 5, 1), new ImageSheet("/jiangshi", 2, 4),
		new ImageSheet("/wuyao", 2, 4), new ImageSheet("/kulou", 1, 4), new ImageSheet("/collage", 7, 1), new ImageSheet("/zhuangbei", 6, 2),
		new ImageSheet("/npc", 5, 1), new ImageSheet("/bingyuan", 4, 3, 11), new ImageSheet("/collageapp", 2, 1),
		new ImageSheet("/bingyuanapp", 1, 1),
		new ImageSheet("/jianqi", 1, 4), new ImageSheet("/flower", 1, 1), new ImageSheet("/tree", 10, 1),
		new ImageSheet("/shandong", 14, 1), new ImageSheet("/bianfu", 2, 4),
		new ImageSheet("/jitan", 5, 1), new ImageSheet("/sboss", 2, 4), new ImageSheet("/boss", 3, 4), new ImageSheet("/jitanapp", 1, 1)
	    };
	}

	if (frame == 10) {
	    buttonSprites.load();
	    bagSprites.load();
	    statusSprites.load();
	    bloodBar.load();
	}

	if (frame == 15) {
	    inShop = false;
	    for (int idx = 0; idx < questStages.length; idx++) {
		questStages[idx] = false;
	    }
	    for (int idx = 0; idx < questFlags.length; idx++) {
		questFlags[idx] = false;
	    }
	}
	if (frame == 23) {
	    resumeLevel();
	}

    }

    /**
     * During a dialog, a release after a press turns the page or, on the last page, runs the
     * dialog's command. Otherwise releasing the held arrow falls back to the one held before it.
     */
    public void keyReleased(int keyCode) {
	if (dialogId != -1 && waitingForKey) {
	    if (textPage != 0) {
		textScroll = textPage;
		repaint();
		serviceRepaints();
		return;
	    }
	    runCommand(dialogId);
	    return;
	}
	int logicalKey = getGameAction(keyCode);
	switch (logicalKey) {
	    case UP:
	    case LEFT:
	    case RIGHT:
	    case DOWN:
		// e.g. hold LEFT, press UP, release UP: heldAction goes back to LEFT and the hero turns
		// left; previousAction becomes -1, so only one earlier key is remembered.
		if (logicalKey == heldAction) {
		    heldAction = previousAction;
		    steerHero(heldAction);
		}
		previousAction = -1;
		break;
	}

	repaint();
	serviceRepaints();
    }

    /**
     * During a dialog only waitingForKey is set. The soft keys walk the menu tree, then the key's
     * game action moves the hero or the cursor, and number keys 9, 7 and 0 are checked last. Each
     * entry into a view resets cursor, cursorMin and cursorMax for it.
     */
    public void keyPressed(int keyCode) {
	if (dialogId != -1) {
	    waitingForKey = true;
	    return;
	}
	// Soft key -7 backs out one menu level or opens the pause menu; -6 opens the game menu or
	// confirms.
	if (keyCode == -7) {
	    if (inGameMenu) {
		inGameMenu = false;
	    } else if (inPauseMenu) {
		if (inStats) {
		    cursorMin = 1;
		    cursor = 1;
		    cursorMax = 3;
		    inStats = false;
		} else if (inInventory) {
		    if (inItemDetail) {
			if (showingItems) {
			    cursorMin = 1;
			    cursor = 1;
			    cursorMax = 15;
			    inItemDetail = false;
			} else {
			    cursorMin = 1;
			    cursor = 1;
			    cursorMax = 6;
			    inItemDetail = false;
			}
		    } else {
			cursorMin = 1;
			cursor = 1;
			cursorMax = 3;
			// Leaving the inventory unloads the sheets it loaded.
			digitSprites.unload();
			goldFrame.unload();
			inInventory = false;
		    }
		} else if (inSkills) {
		    if (inSkillDetail) {
			inSkillDetail = false;
			cursorMin = 1;
			cursor = 1;
			cursorMax = hero.skills.length;
		    } else {
			cursorMin = 1;
			cursor = 1;
			cursorMax = 3;
			inSkills = false;
		    }
		} else {
		    // Sheet 2 is unloaded when a pause entry is confirmed and loaded again when the pause
		    // menu closes.
		    sprites[2].load();
		    inPauseMenu = false;
		}
	    } else if (inShop) {
		if (inItemDetail) {
		    cursorMin = 1;
		    cursor = 1;
		    cursorMax = 15;
		    inItemDetail = false;
		} else {
		    inShop = false;
		    shopMode = false;
		    digitSprites.unload();
		}
	    } else {
		cursorMin = 1;
		cursor = 1;
		cursorMax = 3;
		inPauseMenu = true;
	    }

	    return;
	} else if (keyCode == -6) {
	    if (!inGameMenu && !inPauseMenu && !inShop) {
		cursorMin = 1;
		cursor = 1;
		cursorMax = 5;
		inGameMenu = true;
		return;
	    } else if (inPauseMenu) {
		sprites[2].unload();
		System.gc();
		if (inSkills) {
		    if (inSkillDetail) {
			switch (cursor) {
			    case 1:
				if (hero.skillLevels[selectedSkill] != 0) {
				    magicSlot1 = selectedSkill;
				    inSkillDetail = false;
				    cursorMin = 1;
				    cursor = 1;
				    cursorMax = hero.skills.length;
				}
				break;
			    case 2:
				if (hero.skillLevels[selectedSkill] != 0) {
				    magicSlot2 = selectedSkill;
				    inSkillDetail = false;
				    cursorMin = 1;
				    cursor = 1;
				    cursorMax = hero.skills.length;
				}
				break;
			    case 3:
				// An upgrade needs a spare point and a level below 5; skill 0 cannot be raised and
				// skill 4 stops at 3.
				if (hero.levelUps > 0 && hero.skillLevels[selectedSkill] < 5) {
				    if (selectedSkill != 0 &&
					    (selectedSkill != 4 || hero.skillLevels[selectedSkill] < 3)) {
					++hero.skillLevels[selectedSkill];
					--hero.levelUps;
				    }
				}
				break;
			}
		    } else if (hero.level >= hero.requiredLevels[cursor - 1]) {
			inSkillDetail = true;
			selectedSkill = cursor - 1;
			cursorMin = 1;
			cursor = 1;
			cursorMax = 3;
		    }
		} else if (inInventory) {
		    if (inItemDetail) {
			if (showingItems) {
			    switch (cursor) {
				case 1:
				    // The bag slot empties only when applyItem used or equipped the item.
				    if (applyItem(hero.bag[selectedItem])) {
					hero.bag[selectedItem] = 0;
				    }

				    cursorMin = 1;
				    cursor = 1;
				    cursorMax = 15;
				    inItemDetail = false;
				    return;
				case 2:
				    // Discard falls through to the cancel reset.
				    hero.bag[selectedItem] = 0;
				case 3:
				    cursorMin = 1;
				    cursor = 1;
				    cursorMax = 15;
				    inItemDetail = false;
				    break;
				default:
				    return;
			    }
			} else {
			    switch (cursor) {
				case 1:
				    // Unequipping needs room in the bag, and the pickup message addToBag set is
				    // cleared; falls through to close the panel.
				    if (addToBag(hero.equipSlots[selectedItem])) {
					hero.equipSlots[selectedItem] = 0;
					floatText = null;
				    }
				case 2:
				    cursorMin = 1;
				    cursor = 1;
				    cursorMax = 6;
				    inItemDetail = false;
				    return;
				default:
				    return;
			    }
			}
		    } else {
			// selectedItem is taken before the cursor resets; an empty slot opens nothing.
			selectedItem = cursor - 1;
			if (showingItems) {
			    if (hero.bag[cursor - 1] == 0) {
				return;
			    }

			    cursorMin = 1;
			    cursor = 1;
			    cursorMax = 3;
			} else {
			    if (hero.equipSlots[cursor - 1] == 0) {
				return;
			    }

			    cursorMin = 1;
			    cursor = 1;
			    cursorMax = 2;
			}
			inItemDetail = true;

		    }
		} else switch (cursor) {
		    // Pause bar: 1 opens stats, 2 the inventory with the gold digits loaded, 3 the skills.
		    case 1:
			cursorMin = 1;
			cursor = 1;
			cursorMax = 4;
			inStats = true;
			break;
		    case 2:
			digitSprites.load();
			cursorMin = 1;
			cursor = 1;
			cursorMax = 15;
			showingItems = true;
			inInventory = true;
			break;
		    case 3:
			cursorMin = 1;
			cursor = 1;
			cursorMax = hero.skills.length;
			inSkills = true;
			break;
		}
		return;
	    } else if (inShop) {
		if (inItemDetail) {
		    if (showingItems) {
			switch (cursor) {
			    case 1:
				int id = hero.bag[selectedItem];
				int pIdx = 0;
				// Selling pays the full price at index id - 16 or id - 20; e.g. id 30 pays 120.
				if (id >= 16 && id <= 24) {
				    pIdx = id - 16;
				} else {
				    pIdx = id - 29 + 9;
				}
				gold += itemPrices[pIdx];
				hero.bag[selectedItem] = 0;
			    case 2:
				cursorMin = 1;
				cursor = 1;
				cursorMax = 15;
				inItemDetail = false;
				break;
			    default:
				return;
			}
		    } else {
			switch (cursor) {
			    case 1:
				boolean bought = false;
				int priceIdx = 0;
				if (shopMode) {
				    byte id = shopItemIds[selectedItem];
				    if (id >= 16 && id <= 24) {
					priceIdx = id - 16;
				    } else {
					priceIdx = id - 29 + 9;
				    }
				    // A purchase needs enough gold and a free bag slot; gold is taken only when
				    // the item went in.
				    if (gold - itemPrices[priceIdx] >= 0) {
					bought = addToBag(shopItemIds[selectedItem]);
					floatText = null;
				    }
				} else {
				    byte id = potionIds[selectedItem];
				    if (id >= 16 && id <= 24) {
					priceIdx = id - 16;
				    } else {
					priceIdx = id - 29 + 9;
				    }
				    if (gold - itemPrices[priceIdx] >= 0) {
					bought = addToBag(potionIds[selectedItem]);
					floatText = null;
				    }
				}
				if (bought) {
				    gold -= itemPrices[priceIdx];
				}
			    // Falls through to close the panel.
			    case 2:
				cursorMin = 1;
				cursor = 1;
				cursorMax = 15;
				inItemDetail = false;
				break;
			    default:
				return;
			}
		    }
		} else {
		    selectedItem = cursor - 1;
		    if (showingItems) {
			if (hero.bag[cursor - 1] == 0) {
			    return;
			}
			cursorMin = 1;
			cursor = 1;
			cursorMax = 2;
		    } else {
			if (shopMode) {
			    if (shopItemIds[cursor - 1] == 0) {
				return;
			    }
			} else if (potionIds[cursor - 1] == 0) {
			    return;
			}
			cursorMin = 1;
			cursor = 1;
			cursorMax = 2;
		    }

		    inItemDetail = true;
		}
		return;
	    } else if (inHelp) {
		// leaving help goes on to the key handling below
		inHelp = false;
	    } else {
		switch (cursor) {
		    case 1:
			inGameMenu = false;
			break;
		    case 2:
			// Saving: these sheets are unloaded first and the fade animation loads them back when
			// it ends.
			buttonSprites.unload();
			itemSprites.unload();
			bagSprites.unload();
			System.gc();
			app.saveGame();
			fadingOut = true;
			break;
		    case 3:
			app.setState(app.optionsState);
			break;
		    case 4:
			inHelp = true;
			break;
		    case 5:
			// Back to the splash state with the map released.
			releaseMap();
			System.gc();
			app.reloadMode = true;
			app.setState(app.splashState);
			break;
		}
		return;
	    }
	}
	int logicalKey = getGameAction(keyCode);
	boolean moveHero = false;
	switch (logicalKey) {
	    case DOWN:
		if (inGameMenu || inPauseMenu || inShop) {
		    // Bag and stock grids move by rows of 3 and wrap within the column; e.g. cursor 14
		    // down gives 2, and cursor 2 up gives 14.
		    if (inInventory && showingItems && !inItemDetail ||
			    inShop && !inItemDetail) {
			if (cursor + 3 > 15) {
			    cursor -= 12;
			} else {
			    cursor += 3;
			}
		    } else if (cursor == cursorMax) {
			cursor = cursorMin;
		    } else {
			++cursor;
		    }
		} else {
		    moveHero = true;
		}
		break;
	    case UP:
		if (inGameMenu || inPauseMenu || inShop) {
		    if (inInventory && showingItems && !inItemDetail ||
			    inShop && !inItemDetail) {
			if (cursor - 3 <= 0) {
			    cursor += 12;
			} else {
			    cursor -= 3;
			}
		    } else if (cursor == cursorMin) {
			cursor = cursorMax;
		    } else {
			--cursor;
		    }
		} else {
		    moveHero = true;
		}
		break;
	    case LEFT:
		// Left and right step through the cursor range in the pause menu and shop and do nothing
		// in the game menu.
		if (inPauseMenu || inShop) {
		    if (cursor == cursorMin) {
			cursor = cursorMax;
		    } else {
			--cursor;
		    }
		} else if (!inGameMenu) {
		    moveHero = true;
		}
		break;
	    case RIGHT:
		if (inPauseMenu || inShop) {
		    if (cursor == cursorMax) {
			cursor = cursorMin;
		    } else {
			++cursor;
		    }
		} else if (!inGameMenu) {
		    moveHero = true;
		}
		break;
	    case FIRE:
		// In the world FIRE uses the slot-1 skill and, on level 0, checks the talk zones, which
		// need the actionPending it just raised; in menus it confirms like -6.
		if (!inGameMenu && !inPauseMenu && !inShop) {
		    useAction(magicSlot1);
		    if (levelId == 0) {
			checkZoneTriggers();
		    }
		} else {
		    keyPressed(-6);
		}
		break;
	}
	if (moveHero) {
	    // Moving cancels a pending attack pose.
	    if (actionPending) {
		actionPending = false;
	    }

	    previousAction = heldAction;
	    heldAction = logicalKey;
	    steerHero(heldAction);
	}

	// The 9, 7 and 0 number keys: second magic, switching between bag and equipment, and the
	// minimap.
	if (keyCode == KEY_NUM9 && !inGameMenu && !inPauseMenu && !inShop) {
	    useAction(magicSlot2);
	}
	// Key 7 moves the cursor between bag and equipment in the inventory, or between stock and bag
	// in the shop.
	if (keyCode == KEY_NUM7 && (inPauseMenu || inShop) && !inItemDetail) {
	    if (showingItems && inInventory) {
		cursorMin = 1;
		cursor = 1;
		cursorMax = 6;
		showingItems = false;
	    } else {
		cursorMin = 1;
		cursor = 1;
		cursorMax = 15;
		if (!showingItems) {
		    showingItems = true;
		} else {
		    showingItems = false;
		}
	    }
	}
	if (keyCode == KEY_NUM0) {
	    if (showMinimap) {
		showMinimap = false;
	    } else {
		showMinimap = true;
	    }
	}

    }

    /**
     * Uses or equips an item and returns whether its bag slot should be emptied. Potions are
     * refused when already full, else fill by a fixed amount or a share of the maximum, capped at
     * it; 23 requests map 0 at the main spawn and 24 is refused. Equipment goes in only when its
     * slot is empty.
     */
    private boolean applyItem(int id) {
	System.out.println(id);
	boolean usedUp = false;
	if (id >= 16 && id <= 24) {

	    switch (id) {
		case 16:
		    // e.g. 110 of 120 hp heals to 120, and 80 heals 20 to 100.
		    if (hero.hp != hero.baseMaxHp) {
			if (hero.baseMaxHp - hero.hp < 20) {
			    hero.hp = hero.baseMaxHp;
			} else {
			    hero.hp += 20;
			}
			usedUp = true;
		    } else {
			usedUp = false;
		    }
		    break;
		case 17:
		    if (hero.magic != hero.maxMagic) {
			if (hero.maxMagic - hero.magic < 20) {
			    hero.magic = hero.maxMagic;
			} else {
			    hero.magic += 20;
			}
			usedUp = true;
		    } else {
			usedUp = false;
		    }
		    break;
		case 18:
		    if (hero.hp != hero.baseMaxHp) {
			if (hero.baseMaxHp - hero.hp < 40) {
			    hero.hp = hero.baseMaxHp;
			} else {
			    hero.hp += 40;
			}
			usedUp = true;
		    } else {
			usedUp = false;
		    }
		    break;
		case 19:
		    if (hero.magic != hero.maxMagic) {
			if (hero.maxMagic - hero.magic < 40) {
			    hero.magic = hero.maxMagic;
			} else {
			    hero.magic += 40;
			}
			usedUp = true;
		    } else {
			usedUp = false;
		    }
		    break;
		case 20:
		    if (hero.magic == hero.maxMagic && hero.hp == hero.baseMaxHp) {
			usedUp = false;
		    } else {
			// maxMagic / 5 is 20 % of the maximum; e.g. a maximum of 100 restores 20.
			if (hero.maxMagic < hero.magic + hero.maxMagic / 5) {
			    hero.magic = hero.maxMagic;
			} else {
			    hero.magic += hero.maxMagic / 5;
			}
			if (hero.baseMaxHp < hero.hp + hero.baseMaxHp / 5) {
			    hero.hp = hero.baseMaxHp;
			} else {
			    hero.hp += hero.baseMaxHp / 5;
			}
			usedUp = true;
		    }
		    break;
		case 21:
		    if (hero.magic == hero.maxMagic && hero.hp == hero.baseMaxHp) {
			usedUp = false;
		    } else {
			if (hero.maxMagic < hero.magic + hero.maxMagic / 2) {
			    hero.magic = hero.maxMagic;
			} else {
			    hero.magic += hero.maxMagic / 2;
			}
			if (hero.baseMaxHp < hero.hp + hero.baseMaxHp / 2) {
			    hero.hp = hero.baseMaxHp;
			} else {
			    hero.hp += hero.baseMaxHp / 2;
			}
			usedUp = true;
		    }
		    break;
		case 22:
		    if (hero.magic == hero.maxMagic && hero.hp == hero.baseMaxHp) {
			usedUp = false;
		    } else {
			hero.magic = hero.maxMagic;
			hero.hp = hero.baseMaxHp;
			usedUp = true;
		    }
		    break;
		// Closes the menus and requests map 0 at the main spawn.
		case 23:
		    inInventory = false;
		    inPauseMenu = false;
		    spawnPoint = 1;
		    requestLevel(0);
		    usedUp = true;
		    break;
		case 24:
		    usedUp = false;
		    break;
	    }
	    return usedUp;
	}
	// Ids come in groups of six, each group bound to one equipment slot.
	if (id >= 29 && id <= 34) {
	    if (hero.equipSlots[2] == 0) {
		hero.equipSlots[2] = id;
		return true;
	    }
	    return false;
	} else if (id >= 35 && id <= 40) {
	    if (hero.equipSlots[3] == 0) {
		hero.equipSlots[3] = id;
		return true;
	    }
	    return false;
	} else if (id >= 41 && id <= 46) {
	    if (hero.equipSlots[4] == 0) {
		hero.equipSlots[4] = id;
		return true;
	    }
	    return false;
	} else if (id >= 47 && id <= 52) {
	    if (hero.equipSlots[0] == 0) {
		hero.equipSlots[0] = id;
		return true;
	    }
	    return false;
	} else if (id >= 53 && id <= 58) {
	    if (hero.equipSlots[5] == 0) {
		hero.equipSlots[5] = id;
		return true;
	    }
	    return false;
	} else if (id >= 59 && id <= 64) {
	    if (hero.equipSlots[1] == 0) {
		hero.equipSlots[1] = id;
		return true;
	    }
	    return false;
	}
	return false;
    }

    /**
     * Puts the item in the first empty one of the 15 bag slots (hero.bag) and announces it;
     * returns false when all are full. Shop callers clear floatText again.
     */
    private boolean addToBag(int itemId) {
	// Only the first 15 slots are searched.
	for (int slotIdx = 0; slotIdx < 15; ++slotIdx) {
	    if (hero.bag[slotIdx] == 0) {
		hero.bag[slotIdx] = itemId;
		String[] sd = itemDescription(itemId, 65, font);
		floatText = "得到" + sd[0];
		return true;
	    }
	}

	return false;
    }

    /**
     * Finds the village talk zone the hero stands in while an action is pending, opens that zone's
     * dialog and returns whether one matched. The boxes overlap and the first match wins, e.g.
     * (150, 140) lies in the first two and opens the first.
     */
    private boolean checkZoneTriggers() {
	if (hero.x >= 100 && hero.x <= 180 && hero.y >= 110 && hero.y <= 170 && actionPending) {
	    // Stage 2 gives the reward dialog, stage 3 the closing one, and otherwise the quest
	    // starts.
	    if (questStages[2]) {
		openDialog(6);
	    } else if (questStages[3]) {
		openDialog(9);
	    } else {
		questStages[0] = true;
		openDialog(4);
	    }
	    return true;
	} else if (hero.x >= 140 && hero.x <= 220 && hero.y >= 110 && hero.y <= 170 && actionPending) {
	    if (questFlags[0]) {
		openDialog(7);
	    } else if (questFlags[1]) {
		openDialog(8);
	    } else {
		openDialog(5);
	    }
	    return true;
	} else if (hero.x >= 80 && hero.x <= 160 && hero.y >= 220 && hero.y <= 300 && actionPending) {
	    // A talk is counted only when no dialog is open.
	    if (dialogId == -1) {
		guardTalks++;
		openDialog(3);
	    }
	    return true;
	} else if (hero.x >= 40 && hero.x <= 120 && hero.y >= 20 && hero.y <= 100 && actionPending) {
	    if (!inShop) {
		openDialog(1);
	    }
	    return true;
	} else if (hero.x >= 200 && hero.x <= 280 && hero.y >= 40 && hero.y <= 120 && actionPending) {
	    if (!inShop) {
		openDialog(2);
	    }
	    return true;
	}
	return false;
    }

    /**
     * Timers for four magic effects: index 0 the heal flash, 1 to 3 the boosts kept in
     * hero.boosted[0] to [2]. drawEffects counts them down once per world draw with overlays and
     * clears a boost when its timer reaches 0.
     */
    class MagicEffects {

	int[] effectTimers = new int[4];

	MagicEffects() {
	    magicSpriteSet.load();
	    for (int idx = 0; idx < effectTimers.length; idx++) {
		effectTimers[idx] = 0;
	    }

	}

	protected void activateMagic(int magicId) {
	    switch (magicId) {
		case 1:
		    effectTimers[0] = 20;
		    // Heals 20 % plus 5 % per level above 1, capped at the maximum; e.g. level 2 on 120
		    // max hp adds 30.
		    hero.hp += (20 + 5 * (hero.skillLevels[1] - 1)) * hero.baseMaxHp / 100;
		    if (hero.hp > hero.baseMaxHp) {
			hero.hp = hero.baseMaxHp;
		    }
		    break;
		case 5:
		    hero.boosted[0] = true;
		    // Lasts 200 draws at level 1 plus 100 per level above it.
		    effectTimers[1] = 200 + (hero.skillLevels[5] - 1) * 100;
		    break;
		case 6:
		    hero.boosted[1] = true;
		    effectTimers[2] = 200 + (hero.skillLevels[6] - 1) * 100;
		    break;
		case 7:
		    hero.boosted[2] = true;
		    effectTimers[3] = 200 + (hero.skillLevels[7] - 1) * 100;
		    break;
	    }
	}

	protected void drawEffects(Graphics g) {
	    for (int idx = 0; idx < 4; idx++) {
		if (effectTimers[idx] > 0) {
		    // Active effects stack up the left side, one icon height plus 4 px apart.
		    magicSpriteSet.drawFrame(g, idx, 5, screenHeight - 40 - idx * (magicSpriteSet.height + 4));
		    effectTimers[idx]--;
		} else {
		    effectTimers[idx] = 0;
		    if (idx >= 1 && idx <= 3) {
			hero.boosted[idx - 1] = false;
		    }
		}
	    }
	}
    }
}
