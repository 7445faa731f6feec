import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives every screen of the game. Each frame, paint does four things in this order.
 * It reacts to the last key for the current screenId. When nextScreen differs, it leaves the old
 * screen and enters the new one. It advances per-frame state. Then it draws.
 */
/**
 * The game canvas. Each draw method picks its layout from the static screenId and the per-screen
 * menuStep and selectedRow, so one instance serves every screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// ==================== 游戏状态变量 ====================
    public static boolean inGame;

    public static boolean soundEnabled = false;

    public static byte volume = 6;

    public static byte audioState;

    public static byte musicFormat;

	private static long frameTime;

	/** 当前屏幕ID - 决定渲染哪个场景界面 */
    public static int screenId;

	/** 下一个要切换到的屏幕ID */
    public static int nextScreen;

    public static BattleMenu game;

    public static int frameCounter;

    /**
     * Sized to match GameTables.statusImages. drawItemList reads indexes 0 to 5 through iconIndex,
     * and screen 20 reads index 4.
     */
	/**
	 * Holds one registered image id per item icon name, filled when the buy or sell screen loads.
	 */
	private static int[] itemIconImageIds = new int[GameTables.statusImages.length];

	/**
	 * Image id fields hold -1 while nothing is loaded.
	 */
    private static int statusImageId = -1;

    public static int buttonImageId = -1;

	// ==================== 图像资源标识 ====================
	/** 属性差值数字图像ID */
    private static int number1ImageId;

    private static int font4ImageId;

    private static int spareImageId = -1;

    private static int title2ImageId;

    private static int screenImageId = -1;

	private static int bufImageId = -1;

    private static int frameImageId = -1;

    private static int soundImageId = -1;

    private static int backgroundImageId = -1;

	/** 面板图像ID */
    public static int miscImageId = -1;

	/** 底部提示背景图像ID */
    private static int bg2ImageId = -1;

    public static int bg1ImageId = -1;

    public static int arrowImageId = -1;

    private static int bg3ImageId = -1;

    public static int font1ImageId = -1;

	/** 属性名称图像ID */
    private static int font5ImageId = -1;

    private static int labelFontImageId = -1;

    private static int font7ImageId = -1;

    public static int misc4ImageId = -1;

	/** 数字图像ID */
    public static int number2ImageId = -1;

    private static int skillImageId;

    private static int skillPointImageId;

	/** 属性条背景图像ID */
    public static int status1ImageId = -1;

    private static int title1ImageId = -1;

    private static int[] tierImageIds = new int[5];

    public static int fadeCounter;

	/** 菜单光标 */
    public static Cursor cursor;

	private static long lastRenderTime;

    public static Font smallFont;

    public static GameMenu musicPlayer;

    public static ImageBank imageLoader;

    private static long visiblePlayTime;

    public static Random random;

    public static Font font;

    private static int rowTextOffset;

	/** 文字行高 */
    public static int lineHeight;

    public static byte menuRowHeight;

    private static long lastShowTime;

    public static long buffStartTime;

	/** 说明文本框 */
    public static WrappedText textBox;

    public static int[][][] sparkGroups = new int[10][][];

    public static int[] levelCounts = new int[13];

    private static int lastKeyAction;

	/** 价格除数 */
    private static byte priceDivisor = 1;

  private static int paymentResult;

  private static int chargeIndex;

    private volatile boolean hidden;

    private volatile boolean running;

    private byte menuIndex;

    private byte menuPage;

    private int previousScreenId;

    private int loadIndex;

	private int loadTotal;

	public int textScroll;

	// ==================== 菜单状态变量 ====================
	/** 当前选中的标签页（城中页面、附魔等级或仙石等级） */
    private byte tabIndex;

    private int keyQueueLength;

    private int keyQueueIndex;

    private int[] keyQueue;

    private Main midlet;

    private int selectedRowX;

    private int selectedRowY;

    private byte optionToggle = 0;

    private byte optionIndex = 0;

    private byte upHighlight = 0;

    private byte downHighlight = 0;

	/** 合成数量 */
    private byte quantity;

    private byte volumeTick = 0;

    static Display display;

    private int animImageId = -1;

    private int openingImageId = -1;

	/** 材料在物品栏中的槽位索引 */
    private short materialSlot = 0;

	/** 选中的附魔类型 */
    private byte chosenSpell;

    private int[] menuImageIds = {-1};

    private int helpImageId;

    private int[] equipImageIds;

    private int auxImageId;

    private int[] auxImageIds;

    private int menuTextImageId;

    private int[] arrowImageIds;

    private int mapBackgroundImageId;

    static int currentStage = 0;

    static int stageScore = 0;

	private int[] areaImageIds;

    private int mapDifficultyImageId;

    private int mapFlagImageId;

    private int mapMarkImageId;

    int difficultyImageId;

    private int stageSelectStep;

    static byte difficulty = 0;

    public static boolean cameraPanning;

    private Cutscene cutscene;

    private int[] introImageIds;

    private int introImageId;

    private int introTextImageId;

    private int[] introFrameImageIds;

	/** 列表每行对应的编号（物品栏下标、物品类型或附魔类型） */
    private byte[] listEntries;

    private byte visibleMenuRows;

    private byte[] optionLift;

	/** 竖向菜单中选中的行（附魔时为孔位） */
    private byte selectedRow;

    private Sprite animation;

	/** 菜单步骤 */
    private byte menuStep;

	/** 当前费用 */
    private int cost;

	/** 用于属性对比的物品索引 */
    private short wornItemSlot;

	/** 可见标签页数 */
    private byte visibleTabs;

    private SaveManager animationSet;

	/** 首个可见标签页 */
    private byte firstVisibleTab;

	/** 保存的光标行 */
	private byte savedCursorIndex;

	/** 保存的光标滚动位置 */
	private byte savedCursorScroll;

    private boolean gameOver;

	/** 滚动偏移量 */
    private byte scrollOffset;

    private byte dialogType;

	/** 列表绘制的横向参数 */
    private int listOffsetX;

	/** 列表绘制的纵向参数 */
    private int listOffsetY;

    private int marqueeX;

    private byte challengeIndex;

    private byte rankIndex;

    private byte challengeStep;

    private byte slotStep;

    private byte startCountdown;

    static GameHall chooser;

    private static GameCanvas instance;

    static byte continuedSave = 0;

    private int[] itemCounts;

  private int billingState;

    private int taskIndex;

    private Image endImage;

    private byte saveState;

    private byte pressedArrow;

    private boolean showEndScreen;

    private Item currentItem;

    private byte[] mainMenuOptions;

    private int mainMenuIndex;

    private int moneyNumberImageId;

    private int saveDialogTimer;

    int shopItemId;

    private static int claimedScore = 0;

    // Forum reward tiers: [claimed flag, then (item id, count) pairs]; item id 100 stands for money
    private static int[][] forumRewards = {{0, 2, 10, 5, 10}, {0, 2, 10, 100, 2500}, {0, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1}, {0, 2, 15, 5, 15, 6, 2, 7, 2, 8, 2, 9, 2, 10, 2, 11, 2}, {0, 17, 5, 100, 10000}, {0, 6, 3, 7, 3, 8, 3, 9, 3, 10, 3, 11, 3}, {0, 12, 2, 100, 5000}, {0, 2, 25, 5, 25, 6, 5, 7, 5, 8, 5, 9, 5, 10, 5, 11, 5}};

  private byte listRow;

  private byte listTop;

  private byte listState;

    private byte[] pauseMenuOptions;

    static {
        int[] emptySlots = {-1, -1, -1, -1, -1, -1};
        byte[] emptyFlags = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] textColors = {16777215, 910336, 976090, 14572539, 16753152};
        int[] accentColors = {16777215, 976090, 16753152};
        byte[] defaultChars = {44, 44, 44, 44, 44, 44, 44};
    }

    /**
     * Draws one half of the two-part button strip. With which 1, the left half is drawn
     * bottom-left at x 0. With which 2, the right half lands at x 216 to 216+w. Any other value
     * draws nothing. The image is looked up and loaded on first use or after it has been dropped.
     */
    public static void drawButton(Graphics g, int left, int right, int y, byte which) {
        if (buttonImageId == -1 || ImageBank.images[buttonImageId] == null) {
            buttonImageId = ImageBank.load("ui_button");
            imageLoader.loadAll();
        }
        // The button image holds two states side by side, so each half is half the width.
        int w = ImageBank.images[buttonImageId].getWidth() / 2;
        if (which == 1) {
            g.setClip(0, y - ImageBank.images[buttonImageId].getHeight(), w, ImageBank.images[buttonImageId].getHeight());
            // Anchor 36 is BOTTOM|LEFT, so y is the bottom edge of the button.
            g.drawImage(ImageBank.images[buttonImageId], 0, y, 36);
        } else if (which == 2) {
            g.setClip(216, y - ImageBank.images[buttonImageId].getHeight(), w, ImageBank.images[buttonImageId].getHeight());
            // The image is shifted left by w so that only its right half falls inside the clip.
            g.drawImage(ImageBank.images[buttonImageId], 216 - w, y, 36);
        }
        // The clip is reset to the full 240x320 screen so later drawing is not cut off.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The background image is three equal horizontal bands: top, a middle band that repeats, and
     * bottom.
     */
    public static void drawTiledBackground(Graphics g, int x, int y) {
        // Band height. For example, a 90px image gives bandHeight 30: the top band covers 0 to 30, the
        // middle band repeats from 30 to 300, and the bottom band covers 290 to 320.
        int bandHeight = ImageBank.images[backgroundImageId].getHeight() / 3;
        g.setClip(0, 0, 240, bandHeight);
        g.drawImage(ImageBank.images[backgroundImageId], 0, 0, 20);
        for (int i = 0; i < 320 - (bandHeight << 1); i += bandHeight) {
            g.setClip(0, bandHeight + 0 + i, 240, bandHeight);
            // The image is drawn offset by i so that its middle band, rows bandHeight to 2*bandHeight, fills the
            // clip at bandHeight+i.
            g.drawImage(ImageBank.images[backgroundImageId], 0, 0 + i, 20);
        }
        g.setClip(0, 320 - bandHeight, 240, bandHeight);
        // The image is placed so that its third band lines up with the bottom bandHeight pixels of the
        // screen.
        g.drawImage(ImageBank.images[backgroundImageId], 0, 320 - 3 * bandHeight, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Handles both menu entries and item effects. Ids 46 to 48 are menu entries and ignore kind.
     * Every other id applies the effect by kind, with the amount taken from
     * GameTables.itemStats[id][3].
     */
    public static void applyReward(byte id, byte kind) {
        Item item;
        if (id >= 46 && id <= 48) {
            if (id == 46 && GameTables.item47Active == 1) {
                chargeIndex = 1;
                chooser.showEntry(1, instance);
            } else if (id == 46 && GameTables.item47Active != 1) {
                MessageBox.show("\u8bf7\u5148\u6fc0\u6d3b\u6b63\u7248");
            } else if (id == 47) {
                chooser.showEntry(0, instance);
                chargeIndex = 0;
            } else if (id == 48) {
                System.out.println("sForum=" + chooser.getUploadState());
                if (claimedScore < chooser.getUploadState()) {
                    // Each full 200 points of forum score unlocks one reward tier, capped at 8,
                    // the length of forumRewards. For example, a score of 950 gives 950/100 = 9, then
                    // 9/2 = 4, so tiers 0 to 3.
                    int tierCount = chooser.getUploadState() / 100 / 2;
                    if (tierCount > 8) {
                        tierCount = 8;
                    }
                    for (int tier = 0; tier < tierCount; tier++) {
                        // A tier is granted only while its claimed flag is 0. The flag is set
                        // after all its pairs are paid, so a later, higher score pays only the new
                        // tiers.
                        if (forumRewards[tier][0] == 0) {
                            for (int pair = 1; pair < forumRewards[tier].length; pair += 2) {
                                // Item id 100 is a money amount and is not an inventory item.
                                if (forumRewards[tier][pair] != 100) {
                                    game.noticeQueue.addNotice("\u83b7\u5f97:" + Strings.itemNames[forumRewards[tier][pair]] + "X" + forumRewards[tier][pair + 1]);
                                    item = new Item((byte) forumRewards[tier][pair], (byte) forumRewards[tier][pair + 1]);
                                    PlayerData.addItem(item);
                                    // Only ids 7 to 11 take effect at once. They are applied once
                                    // per unit and then consumed again from the inventory. All
                                    // other ids stay in the inventory.
                                    if (forumRewards[tier][pair] <= 6 || forumRewards[tier][pair] >= 12) {
                                        continue;
                                    }
                                    for (int unit = 0; unit < forumRewards[tier][pair + 1]; unit++) {
                                        // This recursion never loops back here, because ids 7 to
                                        // 11 lie outside 46 to 48 and go to the effect switch with
                                        // item.category.
                                        applyReward((byte) forumRewards[tier][pair], item.category);
                                    }
                                    PlayerData.useItem(item, (byte) forumRewards[tier][pair + 1]);
                                    MessageBox.show(Strings.itemDescriptions[forumRewards[tier][pair]]);
                                    continue;
                                }
                                game.noticeQueue.addNotice("\u83b7\u5f97:" + forumRewards[tier][pair + 1] + Strings.itemNames[40]);
                                // Money is capped at 999999 so the balance stays within six
                                // digits.
                                PlayerData.money = Math.min(PlayerData.money + forumRewards[tier][pair + 1], 999999);
                            }
                            forumRewards[tier][0] = 1;
                        }
                    }
                    // Only a score above claimedScore reaches the payout branch, so re-entering
                    // with the same score shows the other message.
                    claimedScore = chooser.getUploadState();
                    saveItems();
                } else if (chooser.getUploadState() <= 0) {
                    MessageBox.show("\u4e0d\u53ef\u5151\u6362");
                } else {
                    MessageBox.show("\u5df2\u5151\u6362");
                }
            }
        } else {
            switch (kind) {
                case 0:
                    // Flat heal of the current actor, clamped to its maxHp.
                    game.world.sprites[game.world.playerIndex].hp += GameTables.itemStats[id][3];
                    if (game.world.sprites[game.world.playerIndex].hp > game.world.sprites[game.world.playerIndex].maxHp) {
                        game.world.sprites[game.world.playerIndex].hp = game.world.sprites[game.world.playerIndex].maxHp;
                    }
                    return;
                case 1:
                    // Percentage heal based on PlayerData.maxHp[0]. For example, maxHp 400 with
                    // effect 25 adds 400*25/100 = 100.
                    game.world.sprites[game.world.playerIndex].hp += (PlayerData.maxHp[0] * GameTables.itemStats[id][3]) / 100;
                    if (game.world.sprites[game.world.playerIndex].hp > game.world.sprites[game.world.playerIndex].maxHp) {
                        game.world.sprites[game.world.playerIndex].hp = game.world.sprites[game.world.playerIndex].maxHp;
                    }
                    return;
                case 2:
                    PlayerData.current[0] += GameTables.itemStats[id][3];
                    if (PlayerData.current[0] > PlayerData.maxMp[0]) {
                        PlayerData.current[0] = PlayerData.maxMp[0];
                    }
                    return;
                case 3:
                    // Percentage of maxMp[0]. The multiply happens before the divide so small
                    // percentages are not truncated to 0.
                    PlayerData.current[0] += (PlayerData.maxMp[0] * GameTables.itemStats[id][3]) / 100;
                    if (PlayerData.current[0] > PlayerData.maxMp[0]) {
                        PlayerData.current[0] = PlayerData.maxMp[0];
                    }
                    return;
                case 4:
                    // Permanent gains raise the current hp past maxHp, up to 9999, and add the
                    // amount to hpBonus.
                    game.world.sprites[game.world.playerIndex].hp = Math.min(game.world.sprites[game.world.playerIndex].hp + GameTables.itemStats[id][3], 9999);
                    PlayerData.hpBonus += GameTables.itemStats[id][3];
                    return;
                case 5:
                    // Mp is capped at 999 here, not at maxMp[0], and the gain is added to mpBonus.
                    PlayerData.current[0] = Math.min(PlayerData.current[0] + GameTables.itemStats[id][3], 999);
                    PlayerData.mpBonus += GameTables.itemStats[id][3];
                    return;
                case 6:
                    PlayerData.attackBonus += GameTables.itemStats[id][3];
                    return;
                case 7:
                    PlayerData.speedBonus += GameTables.itemStats[id][3];
                    return;
                case 8:
                    PlayerData.defenseBonus += GameTables.itemStats[id][3];
                    return;
                case 9:
                    BattleMenu.grantOneLevel();
                    return;
                case 11:
                    if (id == 18) {
                        GameTables.item18Active = 1;
                        // Owning item 18 sets priceDivisor to 2. The state is saved immediately so
                        // the flag persists.
                        priceDivisor = 2;
                        saveItems();
                        return;
                    } else if (id == 19) {
                        GameTables.item19Active = 1;
                        saveItems();
                        return;
                    } else if (id == 20) {
                        GameTables.item20Active = 1;
                        saveItems();
                        return;
                    } else {
                        return;
                    }
                case 12:
                    // Clears the current event and schedules screen -7 with a 40-tick timer.
                    BattleMenu.entryMarkerId = -1;
                    BattleMenu.waveLevel = 0;
                    game.newState = 40;
                    nextScreen = -7;
                    return;
                case 13:
                    PlayerData.expBonus += GameTables.itemStats[id][3];
                    return;
                case 14:
                    if (id == 22) {
                        game.world.sprites[game.world.playerIndex].buffType = 18;
                    } else if (id == 23) {
                        game.world.sprites[game.world.playerIndex].buffType = 19;
                    } else if (id == 24) {
                        game.world.sprites[game.world.playerIndex].buffType = 20;
                    } else if (id == 25) {
                        game.world.sprites[game.world.playerIndex].buffType = 21;
                    }
                    // Stamps the time of the form change into buffStartTime.
                    buffStartTime = System.currentTimeMillis();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The static singletons are set first. The game is built only after the fonts, text box, image
     * loader, random source and PlayerData are set up.
     */
    public GameCanvas(Main midlet, Display appDisplay) {
        (new int[1])[0] = -1;
        this.helpImageId = -1;
        this.equipImageIds = new int[2];
        this.auxImageId = -1;
        this.menuTextImageId = -1;
        this.arrowImageIds = new int[]{-1, -1};
        this.mapBackgroundImageId = -1;
        this.mapDifficultyImageId = -1;
        this.mapFlagImageId = -1;
        this.mapMarkImageId = -1;
        this.difficultyImageId = -1;
        this.stageSelectStep = 0;
        this.introImageIds = new int[]{-1, -1, -1, -1, -1, -1};
        this.introImageId = -1;
        int[] spareFrames = {-1, -1, -1};
        this.introTextImageId = -1;
        this.introFrameImageIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.listEntries = new byte[20];
        this.optionLift = new byte[]{0, -1, -1};
        byte[] spareSlots = {0, -1, -1};
        this.cost = 0;
        // Starts at the number of entries in GameTables.cityScreens.
        this.visibleTabs = (byte) GameTables.cityScreens.length;
        this.dialogType = 0;
        this.marqueeX = 7;
        this.challengeIndex = 0;
        this.rankIndex = 0;
        this.challengeStep = 0;
        this.slotStep = 0;
        this.startCountdown = -1;
        this.taskIndex = 0;
        this.saveState = 0;
        this.pressedArrow = -1;
        this.currentItem = null;
        this.mainMenuOptions = new byte[]{0, 1, 2, 5, 7, 9, 3, 6, 10, 4};
        this.mainMenuIndex = 0;
        this.moneyNumberImageId = -1;
        this.saveDialogTimer = 0;
        this.shopItemId = 31;
        this.pauseMenuOptions = new byte[]{0, 1, 2, 3, 4};
        display = appDisplay;
        this.midlet = midlet;
        instance = this;
        screenId = -1;
        nextScreen = -2;
        previousScreenId = screenId;
        keyQueueLength = 0;
        keyQueue = new int[8];
        // The font is proportional face, plain style, small size.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFont = font;
        lineHeight = 18;
        menuRowHeight = 22;
        // Subtraction binds before the shift: (22 - 18) >> 1 = 2, which centres an 18px line in a
        // 22px row.
        rowTextOffset = 22 - lineHeight >> 1;
        imageLoader = new ImageBank();
        inGame = false;
        textBox = new WrappedText();
        textBox.setFont(font);
        cursor = new Cursor();
        audioState = 0;
        musicFormat = 1;
        musicPlayer = new GameMenu();
        menuIndex = 0;
        menuPage = 0;
        setFullScreenMode(true);
        font.stringWidth("\u662f");
        font.stringWidth("\u5426");
        MessageBox.setPosition(120, 135);
        imageLoader.loadAll();
        random = new Random();
        PlayerData.init();
        pickOfferedTasks();
        Runtime.getRuntime();
        textBox.setSize(180, 45);
        game = new BattleMenu(this);
        BattleMenu.entryMarkerId = -1;
        DataLookup.init();
        currentStage = 1;
        // The loop is marked running but inactive at the end of construction.
        running = true;
        hidden = false;
    }

    private void populateList(byte kind) {
        int[] highlightArea = new int[1];
        highlightArea[0] = 240;
        // Kinds 9, 23, 17 and 20 fill this 20-entry array in place, so their lists hold at most 20
        // rows. The other list kinds replace it.
        listEntries = new byte[20];
        // Every kind except 7, 8, 9, 23 and 24 sizes the list at five quarters of the first skill
        // name's width, so a 40-pixel name gives 50. The top edge rises 10 pixels per unit of
        // menuRowHeight, so 5 gives y 270.
        if (kind != 8 && kind != 9 && kind != 23 && kind != 24 && kind != 7) {
            cursor.setArea(font.stringWidth(Strings.skillNames[0]) / 4 * 5, 320 - menuRowHeight * 10, font, font.stringWidth(Strings.skillNames[0]) / 4 * 5, menuRowHeight, 5, highlightArea);
        } else if (screenId == 17) {
            cursor.setArea(font.stringWidth(Strings.itemNames[38]) + 10, 320 - menuRowHeight * (selectedRow == 0 ? 12 : 8), font, font.stringWidth(Strings.itemNames[38]) + 10, menuRowHeight, 5, highlightArea);
        } else {
            cursor.setArea(font.stringWidth(Strings.itemNames[38]) + 10, 320 - menuRowHeight * 10, font, font.stringWidth(Strings.itemNames[38]) + 10, menuRowHeight, 5, highlightArea);
        }

        String[] labels = new String[1];
        if (kind == 14) {
            for (int i = 0; i < Strings.skillNames.length; i++) {
                // Only a level of -1 hides the name; any other level, including 0, shows it.
                if (PlayerData.titleFlags[i] == -1) {
                    labels[0] = "？？？？";
                } else {
                    labels[0] = Strings.skillNames[i];
                }

                cursor.setLabels(i, labels);
            }
        }
        if (kind == 6) {
            for (int i = 0; i < Strings.unlockNames.length; i++) {
                // Unlocks show their name only from level 1 up.
                if (PlayerData.talentLevels[i] >= 1) {
                    labels[0] = Strings.unlockNames[i];
                } else {
                    labels[0] = "？？？？";
                }

                cursor.setLabels(i, labels);
            }
        }
        if (kind == 7 || kind == 8) {
            listEntries = new byte[PlayerData.items.length];

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            // count the matching items first to size the list
            int itemCount = 0;
            if (PlayerData.items != null) {
                for (int i = 0; i < PlayerData.items.length; i++) {
                    // Type 14 falls in neither list: kind 7 takes types below 14 and kind 8 takes
                    // unworn types above it, as listed below.
                    if (PlayerData.items[i] != null && (kind == 7 && PlayerData.items[i].typeId < 14 || kind == 8 && PlayerData.items[i].typeId > 14 && PlayerData.items[i].equipped == 0)) {
                        itemCount++;
                    }
                }
                // An empty result still gets one row holding -1, so the cursor always has an entry
                // to point at.
                if (itemCount == 0) {
                    listEntries = new byte[1];
                    listEntries[0] = -1;
                } else {
                    listEntries = new byte[itemCount];
                }
            }

            int row = 0;
            if (PlayerData.items != null) {
                for (int i = 0; i < PlayerData.items.length; i++) {
                    // Kind 8 lists only unequipped items. listEntries maps each list row to an index
                    // in PlayerData.items, while labels are keyed by that index rather than by the
                    // row.
                    if (PlayerData.items[i] != null && (kind == 7 && PlayerData.items[i].typeId < 14 || kind == 8 && PlayerData.items[i].typeId > 14 && PlayerData.items[i].equipped == 0)) {
                        listEntries[row] = (byte) i;
                        labels[0] = Strings.itemNames[PlayerData.items[i].typeId];

                        // The +level suffix appears only in the kind-8 list, and only above level
                        // 0.
                        if (PlayerData.items[i].level > 0 && kind == 8) {
                            labels[0] = labels[0] + "+" + PlayerData.items[i].level;
                        }

                        cursor.setLabels(i, labels);
                        row++;
                    }
                }
            }
        }
        if (kind == 44) {
            cursor.columns = 2;
            int[] categories = new int[]{6, 5};
            listEntries = new byte[categories.length];

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            for (int i = 0; i < categories.length; i++) {
                listEntries[i] = (byte) categories[i];
                labels[0] = Strings.equipNames[categories[i]];
                cursor.setLabels(listEntries[i], labels);
            }
        }
        if (kind == 24) {
            cursor.columns = 5;
            listEntries = new byte[PlayerData.items.length];

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            itemCounts = new int[PlayerData.items.length];
            int row = 0;

            for (int index = 0; index < PlayerData.items.length; index++) {
                // Rows are packed: only unequipped items take a row, and itemCounts[row] holds
                // that stack's own count.
                if (PlayerData.items[index].equipped == 0) {
                    listEntries[row] = (byte) index;
                    itemCounts[row] = PlayerData.items[index].count;
                    labels[0] = Strings.itemNames[PlayerData.items[index].typeId];
                    // Ids below 26 never show a level suffix.
                    if (PlayerData.items[index].typeId >= 26 && PlayerData.items[index].level > 0) {
                        labels[0] = labels[0] + "+" + PlayerData.items[index].level;
                    }

                    cursor.setLabels(listEntries[row], labels);
                    ++row;
                }
            }
        }

        if (kind == 26) {
            cursor.columns = 3;
            listEntries = new byte[PlayerData.equipIds.length];

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            for (int i = 0; i < PlayerData.equipIds.length; ++i) {
                listEntries[i] = PlayerData.equipIds[i];
                labels[0] = Strings.itemNames[listEntries[i]];
                cursor.setLabels(listEntries[i], labels);
            }
        }

        if (kind == 9 || kind == 23) {
            cursor.columns = 5;

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            int row = 0;
            for (int id = 0; id < Strings.itemNames.length; id++) {
                // selectedRow picks the group. 0 takes ids 0 to 5 plus 21, 1 takes 6 to 12 and 18
                // to 20, and 2 takes 13 to 17. 3 takes none here but gets ids 46 to 48 below.
                switch (selectedRow) {
                    case 0:
                        if (id > 5 && id != 21) {
                            break;
                        }

                        listEntries[row] = (byte) id;
                        break;
                    case 1:
                        if (id >= 6 && id <= 12 || id >= 18 && id <= 20) {
                            listEntries[row] = (byte) id;
                        }
                        break;
                    case 2:
                        if (id >= 13 && id <= 17) {
                            listEntries[row] = (byte) id;
                        }
                        break;
                    default:
                        break;
                }

                // A skipped id leaves the slot at -1, so the same row is tried again with the next
                // id. This relies on the array having been reset to -1 just above.
                if (listEntries[row] != -1) {
                    labels[0] = Strings.itemNames[listEntries[row]];
                    cursor.setLabels(listEntries[row], labels);
                    ++row;
                }
            }

            if (selectedRow == 3) {
                for (int id = 46; id <= 48; id++) {
                    listEntries[row] = (byte) id;
                    // These ids take their names from extraNames offset by 46, so id 46 is entry
                    // 0.
                    labels[0] = Strings.extraNames[listEntries[row] - 46];
                    cursor.setLabels(listEntries[row], labels);
                    row++;
                }
            }

            // total owned amount of each listed entry
            if (row > 0) {
                // This is skipped when no row was filled, which leaves itemCounts from the
                // previous list. Counts of every stack sharing an id add up, so stacks of 30 and
                // 15 give 45.
                itemCounts = new int[row];
                if (PlayerData.items != null) {
                    for (int i = 0; i < itemCounts.length; i++) {
                        for (int j = 0; j < PlayerData.items.length; j++) {
                            if (PlayerData.items[j].typeId == listEntries[i]) {
                                itemCounts[i] += PlayerData.items[j].count;
                            }
                        }
                    }
                }
            }
        }

        if (kind == 20 || kind == 17) {
            cursor.columns = 3;

            for (int i = 0; i < listEntries.length; i++) {
                listEntries[i] = -1;
            }

            int row = 0;
            int j;
            if (menuStep == 0 && kind != 17) {
                // tabIndex widens the enchant list. Levels 0, 1, 2 and 4 offer ids up to 9, 10,
                // 11 and 12, always without id 8. Level 3 offers 0 to 11 including 8.
                switch (tabIndex) {
                    case 0:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 9 && j != 8) {
                                listEntries[row] = (byte) j;
                            }

                            if (listEntries[row] != -1) {
                                labels[0] = Strings.enchantNames[listEntries[row]];
                                cursor.setLabels(listEntries[row], labels);
                                row++;
                            }
                        }
                        break;
                    case 1:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 10 && j != 8) {
                                listEntries[row] = (byte) j;
                            }

                            if (listEntries[row] != -1) {
                                System.out.println("id:" + listEntries[row]);
                                labels[0] = Strings.enchantNames[listEntries[row]];
                                cursor.setLabels(listEntries[row], labels);
                                row++;
                            }
                        }
                        break;
                    case 2:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 11 && j != 8) {
                                listEntries[row] = (byte) j;
                            }

                            if (listEntries[row] != -1) {
                                System.out.println("id:" + listEntries[row]);
                                labels[0] = Strings.enchantNames[listEntries[row]];
                                cursor.setLabels(listEntries[row], labels);
                                row++;
                            }
                        }
                        break;
                    case 3:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 11) {
                                listEntries[row] = (byte) j;
                            }

                            if (listEntries[row] != -1) {
                                System.out.println("id:" + listEntries[row]);
                                labels[0] = Strings.enchantNames[listEntries[row]];
                                cursor.setLabels(listEntries[row], labels);
                                row++;
                            }
                        }
                        break;
                    case 4:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 12 && j != 8) {
                                listEntries[row] = (byte) j;
                            }

                            if (listEntries[row] != -1) {
                                System.out.println("id:" + listEntries[row]);
                                labels[0] = Strings.enchantNames[listEntries[row]];
                                cursor.setLabels(listEntries[row], labels);
                                row++;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if ((menuStep == 1 || kind == 17) && PlayerData.items[PlayerData.selectedItem] != null) {
                for (j = 0; j < PlayerData.items[PlayerData.selectedItem].slotIds.length; j++) {
                    listEntries[row] = (byte) j;
                    if (listEntries[row] != -1) {
                        // Any negative slot id shows the first label, and exactly -1 shows the
                        // second instead. A non-negative id shows its enchant name with the level
                        // stored under that enchant id.
                        if (PlayerData.items[PlayerData.selectedItem].slotIds[j] < 0) {
                            labels[0] = "未开启";
                            if (PlayerData.items[PlayerData.selectedItem].slotIds[j] == -1) {
                                labels[0] = "空";
                            }
                        } else {
                            labels[0] = Strings.enchantNames[PlayerData.items[PlayerData.selectedItem].slotIds[j]] + PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[j]] + "级";
                        }

                        cursor.setLabels(listEntries[row], labels);
                        row++;
                    }
                }
            }
        }

        textBox.setSize(180, 45);
        textBox.setFont(font);
        textBox.setDefaultColor(16768094);
    }

    public static void handleAudioCommand(byte command) {
        // Commands are acted on only while soundEnabled is true; otherwise the call does nothing.
        if (!soundEnabled) {
            return;
        }

        // Command 0 stops and seeks back to 0, command 2 stops where it is, and command 1 loads at
        // the current volume and starts. audioState 1 marks playing, so a repeated start or stop
        // is ignored.
        if (command == 0) {
            if (audioState == 1) {
                audioState = 2;
                musicPlayer.stop();
                musicPlayer.seek(0L);
            }
        } else if (command == 2) {
            if (audioState == 1) {
                audioState = 2;
                musicPlayer.stop();
            }
        } else if (command == 1 && audioState != 1) {
            musicPlayer.setVolume(volume);
            // Tracks below 4 and track 6 get -1; every other track gets 1.
            if (musicPlayer.track < 4 || musicPlayer.track == 6) {
                musicPlayer.play(-1);
            } else {
                musicPlayer.play(1);
            }

            audioState = 1;
        }

    }

    private void releaseImages() {
        number2ImageId = -1;
        font7ImageId = -1;
        title1ImageId = -1;

        int j;
        for (j = 0; j < GameTables.equipImages.length; j++) {
            ImageBank.release(equipImageIds[j]);
            equipImageIds[j] = -1;
        }

        for (j = 0; j < tierImageIds.length; j++) {
            ImageBank.release(tierImageIds[j]);
            tierImageIds[j] = -1;
        }

        ImageBank.release(arrowImageId);
        arrowImageId = -1;

        // keep only the slot images still used by the selected item
        for (j = 0; j < BattleMenu.skillIconImageIds.length - 1; j++) {
            // A slot image is kept if its index appears in any of the selected item's slotIds. It
            // is released once the last slot has been checked without a match. The last
            // skillIconImageIds entry is never released here, and an item with no slots releases
            // nothing.
            for (int slot = 0; slot < PlayerData.items[PlayerData.selectedItem].slotIds.length; slot++) {
                if (j == PlayerData.items[PlayerData.selectedItem].slotIds[slot]) {
                    break;
                }

                if (slot == PlayerData.items[PlayerData.selectedItem].slotIds.length - 1) {
                    ImageBank.release(BattleMenu.skillIconImageIds[j]);
                    BattleMenu.skillIconImageIds[j] = -1;
                }
            }
        }

        ImageBank.release(itemIconImageIds[4]);
        itemIconImageIds[4] = -1;
        ImageBank.release(number1ImageId);
        number1ImageId = -1;
        // Trimming comes after every release so it covers all of them.
        ImageBank.collect();
    }

    private void drawCityTabs(Graphics graphics) {
        visibleTabs = (byte) GameTables.cityScreens.length;

        graphics.setClip(0, 0, 240, 320);

        graphics.fillRect(0, 0, 240, 320);

        RandomUtil.drawBackground(graphics, miscImageId, bg1ImageId, 240, 320);

        // Tabs start at 220 divided by the row count plus 4 and step 20 pixels right; with 4 rows
        // the first tab is at 59.
        int left = 220 / visibleTabs + 4;
        // The label strip holds eight labels stacked vertically, and the clip below shows one. The
        // image is shifted up by cityScreens[row] - 5 label heights, so an offset of 7 shows the
        // third label.
        int labelHeight = ImageBank.images[font4ImageId].getHeight() / 8;

        // tabs left of the selected one are drawn first, the rest from the right so the selection overlaps
        for (int row = 0; row < tabIndex; row++) {
            int highlighted = 0;
            // A tab turns red only at menuStep 0 and when tabIndex equals its row plus
            // firstVisibleTab.
            if (tabIndex == row + firstVisibleTab && menuStep == 0) {
                graphics.setColor(16711680);
                highlighted = 1;
            } else {
                graphics.setColor(16777215);
            }
            RandomUtil.drawFrame(graphics, title2ImageId, left + row * 20, 3, 60, highlighted, 2);
            graphics.setClip(left + row * 20 + 12, 8, ImageBank.images[font4ImageId].getWidth(), labelHeight);
            graphics.drawImage(ImageBank.images[font4ImageId], left + 12 + row * 20, 8 - labelHeight * (GameTables.cityScreens[row] - 5), 0);
        }

        // Counting down to tabIndex makes tab tabIndex the last one drawn, so it sits on top of
        // both neighbours.
        for (int row = visibleTabs - 1; row >= tabIndex; row--) {
            int highlighted = 0;
            if (tabIndex == row + firstVisibleTab && menuStep == 0) {
                graphics.setColor(16711680);
                highlighted = 1;
            } else {
                graphics.setColor(16777215);
            }
            RandomUtil.drawFrame(graphics, title2ImageId, left + row * 20, 3, 60, highlighted, 2);
            graphics.setClip(left + row * 20 + 12, 8, ImageBank.images[font4ImageId].getWidth(), labelHeight);
            graphics.drawImage(ImageBank.images[font4ImageId], left + 12 + row * 20, 8 - labelHeight * (GameTables.cityScreens[row] - 5), 0);
        }

        // The tab loops leave the clip narrowed to one label, so it is reset before the buttons
        // are drawn.
        graphics.setClip(0, 0, 240, 320);
        // Both buttons share one position. Screens 10 and 1 skip style 1, and screen 2 skips style
        // 2.
        if (screenId != 10 && screenId != 1) {
            drawButton(graphics, 0, 216, 315, (byte) 1);
        }

        if (screenId != 2) {
            drawButton(graphics, 0, 216, 315, (byte) 2);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void loadStrengthenScreen() {
        bg1ImageId = ImageBank.load("ui_bg1");
        miscImageId = ImageBank.load("ui_misc3");
        statusImageId = ImageBank.load("ui_status2");
        font5ImageId = ImageBank.load("ui_font5");
        status1ImageId = ImageBank.load("ui_status1");
        title1ImageId = ImageBank.load("ui_title1");
        labelFontImageId = ImageBank.load("ui_font8");
        bg3ImageId = ImageBank.load("ui_bg3");
        font1ImageId = ImageBank.load("ui_font1");
        auxImageId = ImageBank.load(GameTables.equipImages[1]);
        number2ImageId = ImageBank.load("ui_number2");
        misc4ImageId = ImageBank.load("ui_misc4");
        auxImageIds = new int[GameTables.auxNames.length];

        for (int i = 0; i < auxImageIds.length; ++i) {
            auxImageIds[i] = ImageBank.load(GameTables.auxNames[i]);
        }

        buttonImageId = ImageBank.load("ui_button");
        title2ImageId = ImageBank.load("ui_title2");
        font4ImageId = ImageBank.load("ui_font4");
        font7ImageId = ImageBank.load("ui_font7_1");
        textBox.setSize(180, 45);
        String prompt = "强化需要消费银两：";
        if (PlayerData.upgradeLevels[1] < 4) {
            prompt = prompt + PlayerData.strengthenCosts[PlayerData.upgradeLevels[1]];
        } else {
            prompt = "已经升至究级(最高等级)";
        }

        textBox.setText(prompt);
        BattleMenu.portraitImageIds[0] = ImageBank.load(GameTables.portraitImages[2]);
        imageLoader.loadAll();
    }

    private void loadEquipScreen() {
        number1ImageId = ImageBank.load("ui_number1");

        for (int i = 0; i < tierImageIds.length; i++) {
            tierImageIds[i] = -1;
        }

        for (int i = 0; i < BattleMenu.skillIconImageIds.length; i++) {
            BattleMenu.skillIconImageIds[i] = ImageBank.load(GameTables.skillImages[i]);
        }

        imageLoader.loadAll();
        scrollOffset = 0;
        visibleMenuRows = 3;
        // 14 is the value handleEquipKey restores whenever the selection changes, and wornItemSlot
        // -1 means no previous selection is stored.
        marqueeX = 14;
        menuStep = 0;
        wornItemSlot = -1;
    }

    private void initEnchantScreen() {
        firstVisibleTab = 0;
        tabIndex = 0;
        visibleTabs = (byte) Strings.menuNames.length;
        font.stringWidth(Strings.menuNames[0]);
        // materialSlot stays -1 when no item has id 13.
        materialSlot = -1;

        for (int i = 0; i < PlayerData.items.length; i++) {
            if (PlayerData.items[i].typeId == 13) {
                materialSlot = (short) i;
                break;
            }
        }

        menuStep = 0;
        selectedRow = 0;
        // This must run after tabIndex and menuStep are reset, since kind 20 at menuStep 0 lists
        // the enchants for level 0. It must also run before cost is computed, because cost reads
        // listEntries.
        populateList((byte) 20);
        textBox.setText(Strings.headerNames[0] + GameTables.enchantStats[0][1]);
        scrollOffset = 0;
        gameOver = false;
        loadEnchantImages();
        // The price scales with the level: a base of 300 at level 0 with a divisor of 2 costs 150. A
        // priceDivisor of 0 throws ArithmeticException.
        cost = GameTables.enchantStats[listEntries[cursor.index]][0] * (tabIndex + 1) / priceDivisor;
        imageLoader.loadAll();
    }

    private void initSynthesisScreen() {
        firstVisibleTab = 0;
        tabIndex = 0;
        visibleTabs = (byte) (Strings.menuNames.length - 1);
        font.stringWidth(Strings.subMenuNames[0]);
        menuStep = 0;

        // As in initEnchantScreen, materialSlot stays -1 when no item has id 13.
        materialSlot = -1;
        for (int i = 0; i < PlayerData.items.length; i++) {
            if (PlayerData.items[i].typeId == 13) {
                materialSlot = (short) i;
                break;
            }
        }

        // This is integer division, so 23 stones at 5 per unit give 4. The byte cast keeps only
        // the low byte, so results above 127 wrap.
        quantity = (byte) (materialSlot == -1 ? 0 : PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[0]);
        bg1ImageId = ImageBank.load("ui_bg1");
        miscImageId = ImageBank.load("ui_misc3");
        bg2ImageId = ImageBank.load("ui_bg2");
        arrowImageId = ImageBank.load("ui_arrow");
        title1ImageId = ImageBank.load("ui_title1");
        bg3ImageId = ImageBank.load("ui_bg3");
        number2ImageId = ImageBank.load("ui_number3");
        textBox.setText("帮助你把低级魔石合成高级魔石。");
        // With 4 units at level 0 and a divisor of 1, this is 1000.
        cost = quantity * 250 * (tabIndex + 1) / priceDivisor;
        imageLoader.loadAll();
    }

    public final void keyPressed(int keyCode) {
        // A key that closes a message box is not mapped, so it does not also act on the screen
        // below.
        if (MessageBox.isShowing()) {
            MessageBox.hide();
            // Once no box is showing and currentState is 55, newState takes the value saved in
            // previousState.
            if (!MessageBox.isShowing() && game.currentState == 55) {
                game.newState = game.previousState;
            }
        } else {
            lastKeyAction = KeyMapper.map(keyCode);
        }
        if (inGame) {
            // These checks run on every key press while in game, so the messages repeat as long as
            // the conditions hold. currentState is saved into previousState first, to be copied to
            // newState when the box closes.
            if (PlayerData.money >= 200000) {
                if (PlayerData.titleFlags[9] != 0) {
                    game.previousState = game.currentState;
                    game.showMessage(9);
                }
            }
            if (PlayerData.talentTotal >= 50) {
                if (PlayerData.titleFlags[10] != 0) {
                    game.previousState = game.currentState;
                    game.showMessage(10);
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // At most 8 released keys are held; later releases are dropped until keyQueueLength falls below
        // 8 again.
        if (keyQueueLength < 8) {
            keyQueue[keyQueueLength++] = KeyMapper.map(keyCode);
        }
    }

    private void adjustQuantity() {
        if (screenId == 23 || screenId == 9 || screenId == 24) {
            // Each entry is capped at 99 owned; with 95 owned there is room for 4.
            byte room = (byte) (99 - itemCounts[cursor.index]);
            byte maxQuantity;
            if (screenId == 24) {
                maxQuantity = PlayerData.items[listEntries[cursor.index]].count;
            } else {
                // Buying is bounded by room and by money at the divided price. A price of 100 with
                // divisor 2 costs 50, so 420 coins allow 8, then capped at room.
                maxQuantity = (byte) Math.min(room, PlayerData.money / (GameTables.itemStats[listEntries[cursor.index]][2] / priceDivisor));
            }
            // the amount wraps around between 1 and the maximum
            if (pressedArrow == 3 && menuStep == 3) {
                // Key 3 steps down and key 1 steps up, only at menuStep 3, wrapping between 1 and
                // the maximum.
                if (quantity > 1) {
                    quantity = (byte) (quantity - 1);
                } else {
                    quantity = maxQuantity;
                }
            }
            if (pressedArrow == 1 && menuStep == 3) {
                if (quantity >= maxQuantity) {
                    quantity = 1;
                } else {
                    quantity = (byte) (quantity + 1);
                }
            }
            // The amount is re-clamped on every call, so it follows a lower maximum even without a
            // key. With a maximum of 0 it ends at 0.
            quantity = (byte) Math.min(quantity, maxQuantity);
        }
    }

    private void handleEquipKey(int key) {
        int previousSelection = cursor.index;
        // The generic list handling runs first, and the cases below act on the selection it
        // leaves.
        moveCityTab(key);
        switch (key) {
            case 2:
                // In the item list, writing selectedItem previews the selection immediately.
                if (menuStep == 1) {
                    previousSelection = cursor.index;
                    cursor.move(2);
                    PlayerData.selectedItem = listEntries[cursor.index];
                    break;
                }
                // In the outer view, keys 2 and 8 scroll instead, between 0 and 3 - visibleMenuRows;
                // with visibleMenuRows 3 neither key moves it.
                if (scrollOffset > 0) {
                    scrollOffset = (byte) (scrollOffset - 1);
                } else {
                    scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                if (menuStep == 0) {
                    if (PlayerData.inventoryStatus() == 1) {
                        MessageBox.show("无物品");
                        break;
                    }
                    // The equipped item is remembered so step 1 can unequip it, or restore it on
                    // cancel.
                    wornItemSlot = PlayerData.selectedItem;
                    // This lists unequipped items of type above 14 and previews the first row.
                    populateList((byte) 8);
                    PlayerData.selectedItem = listEntries[cursor.index];
                    menuStep = 1;
                    break;
                }
                if (PlayerData.selectedItem != -1) {
                    // drop the effects granted by the item equipped until now; a cancel keeps them
                    if (BattleMenu.battleMode != 0 && wornItemSlot >= 0 && PlayerData.items[wornItemSlot].slotIds[0] != -1) {
                        // Only the first enchant slot decides the effects. This applies only when
                        // battleMode is not 0 and that slot is not -1. Each effect granted below
                        // on equipping is dropped.
                        game.world.spriteData.remove((short) 94);
                        if (PlayerData.items[wornItemSlot].slotIds[0] == 9) {
                            game.world.spriteData.remove((short) 92);
                            game.world.spriteData.remove((short) 93);
                        } else if (PlayerData.items[wornItemSlot].slotIds[0] == 10) {
                            game.world.spriteData.remove((short) 96);
                        } else if (PlayerData.items[wornItemSlot].slotIds[0] == 11) {
                            game.world.spriteData.remove((short) 95);
                        } else if (PlayerData.items[wornItemSlot].slotIds[0] == 12) {
                            game.world.spriteData.remove((short) 91);
                            game.world.spriteData.remove((short) 97);
                        }
                    }
                    // The old item is cleared before the new one is set, so choosing the already
                    // equipped item leaves it equipped. With no weapon worn before (wornItemSlot -1)
                    // there is none to clear.
                    if (wornItemSlot != -1) {
                        PlayerData.items[wornItemSlot].equipped = 0;
                    }
                    PlayerData.items[PlayerData.selectedItem].equipped = 1;
                    MessageBox.show("装备更换");
                    int keptImage = getTierIndex(PlayerData.items[PlayerData.selectedItem]);
                    // Only the cached image for the newly equipped item is kept; the trim runs
                    // after the rest are released.
                    for (int i = 0; i < tierImageIds.length; i++) {
                        if (i != keptImage) {
                            ImageBank.release(tierImageIds[i]);
                            tierImageIds[i] = -1;
                        }
                    }
                    ImageBank.collect();
                    // grant the effects of the newly equipped item
                    if (BattleMenu.battleMode != 0 && PlayerData.selectedItem >= 0 && PlayerData.items[PlayerData.selectedItem].slotIds[0] != -1) {
                        // 94 is added for any non-empty first slot, and the slot id then adds its
                        // own effects.
                        game.world.spriteData.add((short) 94);
                        if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 9) {
                            game.world.spriteData.add((short) 92);
                            game.world.spriteData.add((short) 93);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 10) {
                            game.world.spriteData.add((short) 96);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 11) {
                            game.world.spriteData.add((short) 95);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 12) {
                            game.world.spriteData.add((short) 91);
                            game.world.spriteData.add((short) 97);
                        }
                    }
                } else {
                    // With no selection, the previous item becomes selected again.
                    PlayerData.selectedItem = (byte) wornItemSlot;
                    MessageBox.show("更换失败");
                }
                // Either way the menu returns to the outer view with the cursor reset.
                menuStep = 0;
                cursor.reset();
                break;
            case 8:
                if (menuStep == 1) {
                    cursor.move(8);
                    PlayerData.selectedItem = listEntries[cursor.index];
                    break;
                }
                if (scrollOffset < (byte) (3 - visibleMenuRows)) {
                    scrollOffset = (byte) (scrollOffset + 1);
                } else {
                    scrollOffset = (byte) (3 - visibleMenuRows);
                }
                break;
            case 11:
                if (menuStep == 1) {
                    menuStep = 0;
                    cursor.reset();
                    PlayerData.selectedItem = (byte) wornItemSlot;
                    break;
                }
                nextScreen = -7;
                break;
            default:
                break;
        }
        // Any selection change during this call, including one from moveCityTab, restarts
        // marqueeX at 14.
        if (previousSelection != cursor.index) {
            marqueeX = 14;
        }
    }

	// ==================== 法术系统 ====================
	
	/**
	 * 根据物品类型返回法术等级索引
	 * 
	 * @param item 法术物品对象
	 * @return 法术等级索引 (0-4)
	 */
	private static int getTierIndex(Item item) {
		// Type ids 26 to 30 map directly to tiers 0 to 4, for example 28 gives 2. Ids 31 to 39 map
		// as pairs. Any other id gives 0.
		int tier = 0;
		if (item.typeId >= 26 && item.typeId <= 30) {
			tier = item.typeId - 26;
		}
		else if (item.typeId == 31) {
			tier = 0;
		}
		else if (item.typeId == 32 || item.typeId == 35) {
			tier = 1;
		}
		else if (item.typeId == 33 || item.typeId == 36) {
			tier = 2;
		}
		else if (item.typeId == 34 || item.typeId == 37) {
			tier = 3;
		}
		else if (item.typeId == 38 || item.typeId == 39) {
			tier = 4;
		}
		return tier;
	}

	// ==================== 物品系统 ====================
	
	/**
	 * 在物品栏中查找指定类型物品的数量
	 * 
	 * @param itemId 物品ID
	 * @return 物品数量，未找到则返回0
	 */
	private static int getItemCount(final int itemId) {
		// Only the first slot with a matching type is counted. Every slot is dereferenced, so the
		// array must hold no null entries.
		for (int i = 0; i < PlayerData.items.length; ++i) {
			if (PlayerData.items[i].typeId == itemId) {
				return PlayerData.items[i].count;
			}
		}
		return 0;
	}

	// ==================== 菜单系统 ====================
	
	/**
	 * 附魔菜单按键处理方法
	 * 管理不同阶段的菜单导航和附魔操作
	 * 
	 * @param key 键盘按键编号
	 */
	private void handleEnchantKey(int key) {
		switch (key) {
			case 2: {
				if (menuStep < 2) {
					cursor.move(2);
				}
				if (menuStep == 2) {
					// At the slot step, the cursor is clamped to slots 0 to 3 and does not wrap.
					if (this.selectedRow <= 0) {
						selectedRow = 0;
					}
					else {
						selectedRow = (byte)(selectedRow - 1);
					}
					break;
				}
				break;
			}
			case 8: {
				if (menuStep < 2) {
					cursor.move(8);
				}
				if (menuStep == 2) {
					if (this.selectedRow >= 3) {
						selectedRow = 3;
					}
					else {
						selectedRow = (byte)(selectedRow + 1);
					}
					break;
				}
				break;
			}
			case 4: {
				if (menuStep == 0) {
					if (this.tabIndex == 0) {
						tabIndex = (byte)(Strings.enchantLevelNames.length - 1);
					}
					else {
						tabIndex = (byte)(tabIndex - 1);
					}
					if (this.tabIndex == Strings.enchantLevelNames.length - 1) {
						// Wrapping to the last level scrolls the list so the last visibleTabs
						// entries show. For example, 5 levels with 3 visible rows give first row
						// 2.
						firstVisibleTab = (byte)(Strings.enchantLevelNames.length - visibleTabs);
					}
					else if (this.tabIndex < firstVisibleTab && firstVisibleTab != 0) {
						--firstVisibleTab;
					}
					populateList((byte)20);
					// The description is built from listEntries[0] and scaled by the level number
					// tabIndex + 1.
					textBox.setText(String.valueOf(Strings.enchantDescriptions[listEntries[0]]) + GameTables.enchantStats[listEntries[0]][1] * (this.tabIndex + 1));
					break;
				}
				break;
			}
			case 6: {
				if (menuStep == 0) {
					if (this.tabIndex == Strings.enchantLevelNames.length - 1) {
						tabIndex = 0;
					}
					else {
						tabIndex = (byte)(tabIndex + 1);
					}
					if (this.tabIndex == 0) {
						firstVisibleTab = 0;
					}
					else if (this.tabIndex >= firstVisibleTab + visibleTabs) {
						++firstVisibleTab;
					}
					populateList((byte)20);
					textBox.setText(String.valueOf(Strings.enchantDescriptions[listEntries[0]]) + GameTables.enchantStats[listEntries[0]][1] * (this.tabIndex + 1));
					break;
				}
				break;
			}
			case 5:
			case 10: {
				if (menuStep == 0) {
					if (PlayerData.magicLevel < this.tabIndex + 1) {
						MessageBox.show("附魔师需要升级");
						break;
					}
					if (PlayerData.money < this.cost) {
						MessageBox.show("持有金钱：不够");
						break;
					}
					// Stone type ids are 13 + tabIndex, so each level consumes its own stone.
					if (getItemCount(13 + this.tabIndex) < 1) {
						MessageBox.show("仙石不够");
						break;
					}
					// The list row and scroll position are saved here so that leaving the slot
					// step can restore them.
					savedCursorIndex = (byte)cursor.index;
					savedCursorScroll = (byte)cursor.scroll;
					chosenSpell = listEntries[cursor.index];
					++menuStep;
					populateList((byte)20);
					break;
				}
				if (menuStep == 1) {
					boolean allowed = true;
					// The duplicate check starts at slot 1, so a spell in slot 0 never blocks the
					// same spell elsewhere.
					for (int i = 1; i < PlayerData.items[PlayerData.selectedItem].slotIds.length; ++i) {
						if (PlayerData.items[PlayerData.selectedItem].slotIds[i] == chosenSpell) {
							MessageBox.show("不能重复附魔");
							allowed = false;
							break;
						}
					}
					// Slot values below -1 mean the slot is not opened, and -1 means it is empty.
					// Slot 0 accepts only spells above 8, and slots 1 to 3 accept only spells 0 to
					// 8.
					if (allowed && (PlayerData.items[PlayerData.selectedItem].slotIds[cursor.index] < -1 || (cursor.index == 0 && chosenSpell <= 8) || (cursor.index != 0 && chosenSpell > 8))) {
						MessageBox.show("不能在此孔附魔");
						allowed = false;
					}
					if (allowed && cursor.index == 0 && chosenSpell <= 8) {
						MessageBox.show("无双专用");
						allowed = false;
					}
					if (allowed) {
						++menuStep;
						String s = "确定吗？";
						if (PlayerData.items[PlayerData.selectedItem].slotIds[cursor.index] >= 0) {
							s = "附魔将被覆盖,确定吗？";
						}
						textBox.setText(s);
						break;
					}
					break;
				}
				else {
					if (menuStep == 2) {
						MessageBox.show("附魔成功");
						PlayerData.items[PlayerData.selectedItem].slotIds[cursor.index] = chosenSpell;
						// Levels are stored per spell id, not per slot.
						PlayerData.items[PlayerData.selectedItem].ids[chosenSpell] = (byte)(this.tabIndex + 1);
						// Price is the spell's base cost times the level, divided by priceDivisor
						// with integer truncation. For example, base 100 at tabIndex 2 with
						// divisor 2 costs 150.
						PlayerData.money -= GameTables.enchantStats[chosenSpell][0] * (this.tabIndex + 1) / priceDivisor;
						PlayerData.moneySpent += GameTables.enchantStats[chosenSpell][0] * (this.tabIndex + 1) / priceDivisor;
						PlayerData.removeItem(materialSlot, 1);
						menuStep = 0;
						populateList((byte)20);
						cursor.index = savedCursorIndex;
						cursor.scroll = savedCursorScroll;
						break;
					}
					if (menuStep == 3) {
						// At step 3, list entries are used as inventory slot indices, and the
						// spell goes into slot selectedRow.
						PlayerData.items[listEntries[cursor.index]].slotIds[selectedRow] = chosenSpell;
						PlayerData.items[listEntries[cursor.index]].ids[chosenSpell] = (byte)(this.tabIndex + 1);
						PlayerData.money -= GameTables.enchantStats[chosenSpell][0] * (this.tabIndex + 1) / priceDivisor;
						PlayerData.moneySpent += GameTables.enchantStats[chosenSpell][0] * (this.tabIndex + 1) / priceDivisor;
						selectedRow = 0;
						menuStep = 0;
						populateList((byte)20);
						cursor.index = savedCursorIndex;
						cursor.scroll = savedCursorScroll;
						break;
					}
					break;
				}
			}
			case 11: {
				if (menuStep == 0) {
					nextScreen = 18;
				}
				else if (menuStep == 1) {
					--menuStep;
					populateList((byte)20);
					cursor.index = savedCursorIndex;
					cursor.scroll = savedCursorScroll;
				}
				else {
					--menuStep;
				}
			}
		}
		// After every key, the description text is rebuilt for the current step.
		System.out.println("MenuStep=" + menuStep);
		switch (menuStep) {
			case 0: {
				materialSlot = -1;
				for (int i = 0; i < PlayerData.items.length; ++i) {
					switch (tabIndex) {
						case 0: {
							if (PlayerData.items[i].typeId == 13) {
								// The break here leaves only the inner switch, not the loop, so
								// when several slots hold the same stone the last matching slot is
								// kept. When no slot matches, materialSlot stays -1.
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 1: {
							if (PlayerData.items[i].typeId == 14) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 2: {
							if (PlayerData.items[i].typeId == 15) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 3: {
							if (PlayerData.items[i].typeId == 16) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 4: {
							if (PlayerData.items[i].typeId == 17) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
					}
				}
				cost = GameTables.enchantStats[listEntries[cursor.index]][0] * (tabIndex + 1) / priceDivisor;
				if (listEntries[cursor.index] <= 1) {
					textBox.setText(String.valueOf(Strings.enchantDescriptions[listEntries[cursor.index]]) + GameTables.enchantStats[listEntries[cursor.index]][1] * (tabIndex + 1));
					break;
				}
				if (listEntries[cursor.index] >= 2 && listEntries[cursor.index] <= 7) {
					textBox.setText(String.valueOf(Strings.enchantDescriptions[listEntries[cursor.index]]) + GameTables.enchantStats[listEntries[cursor.index]][1] * (tabIndex + 1) + "%");
					break;
				}
				if (listEntries[cursor.index] == 8) {
					textBox.setText(Strings.enchantDescriptions[listEntries[cursor.index]]);
					break;
				}
				// Spells above 8 get the level digit patched into their text. 48 is the character
				// code of '0', so tabIndex 0 to 4 gives '1' to '5'. This only holds for
				// single-digit levels.
				textBox.setText(Strings.enchantDescriptions[listEntries[cursor.index]].replace('1', (char)(tabIndex + 1 + 48)));
				break;
			}
			case 1: {
				byte spellId;
				// As read here, spellId holds the spell id found in the slot. Negative values
				// show as empty.
				if ((spellId = (byte) PlayerData.items[PlayerData.selectedItem].slotIds[listEntries[cursor.index]]) < 0) {
					textBox.setText("空");
					break;
				}
				String s = null;
				if (spellId <= 1) {
					s = String.valueOf(Strings.enchantDescriptions[spellId]) + GameTables.enchantStats[spellId][1] * (tabIndex + 1);
				}
				else if (spellId >= 2 && spellId <= 7) {
					s = String.valueOf(Strings.enchantDescriptions[spellId]) + GameTables.enchantStats[spellId][1] * (tabIndex + 1) + "%";
				}
				else if (spellId == 8) {
					s = Strings.enchantDescriptions[spellId];
				}
				else {
					s = Strings.enchantDescriptions[spellId].replace('1', (char)(tabIndex + 1 + 48));
				}
				if (PlayerData.magicLevel >= tabIndex + 1) {
					textBox.setText(s);
					break;
				}
				break;
			}
		}
		// This runs after the step texts, so a level above magicLevel always ends with the
		// greeting text.
		if (PlayerData.magicLevel < tabIndex + 1) {
			textBox.setText("有什么需要我帮助就尽管说吧。");
		}
	}

	/**
	 * 获取任务标签方法
	 * 格式化任务显示文本，包含任务进度或完成状态
	 * 
	 * @param taskId 任务名称索引
	 * @return 格式化的任务标签文本
	 */
	private static String getTaskLabel(final int taskId) {
		String s = Strings.taskNames[taskId];
		// Task entries are offset by one from taskNames.
		final int n = taskId + 1;
		// A null killTarget array, or killTarget[0] == -1, means the task has no counter, and
		// completion is taken from isObtained. Otherwise killTarget[2] over killTarget[1] is shown,
		// for example "(3/5)".
		if (ItemTable.entries[n].killTarget != null && ItemTable.entries[n].killTarget[0] != -1) {
			if (ItemTable.entries[n].killTarget[2] < ItemTable.entries[n].killTarget[1]) {
				s = String.valueOf(s) + "(" + ItemTable.entries[n].killTarget[2] + "/" + ItemTable.entries[n].killTarget[1] + ")";
			}
			else {
				s = String.valueOf(s) + "(任务完成)";
			}
		}
		else if (ItemTable.isObtained(taskId)) {
			s = String.valueOf(s) + "(任务完成)";
		}
		return s;
	}

	// ==================== 仙石合成 ====================
	
	/**
	 * 仙石合成按键处理方法
	 * 消耗低级仙石和金钱合成高一级仙石
	 * 
	 * @param key 键盘按键编号
	 */
	private void handleStoneKey(int key) {
		switch (key) {
			case 6: {
				if (menuStep == 0) {
					materialSlot = -1;
					quantity = 0;
					if (this.tabIndex == Strings.stoneNames.length - 1) {
						tabIndex = 0;
					}
					else {
						tabIndex = (byte)(tabIndex + 1);
					}
					if (this.tabIndex == 0) {
						firstVisibleTab = 0;
					}
					else if (this.tabIndex >= firstVisibleTab + visibleTabs) {
						++firstVisibleTab;
					}
					for (int i = 0; i < PlayerData.items.length; ++i) {
						if (PlayerData.items[i].typeId == 13 + this.tabIndex) {
							materialSlot = (short)i;
							// The highest quantity is how many full upgrade batches the stack
							// holds. For example, 7 stones at 3 per upgrade allow 2.
							quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[this.tabIndex]);
							break;
						}
					}
					break;
				}
				break;
			}
			case 4: {
				if (menuStep == 0) {
					materialSlot = -1;
					quantity = 0;
					if (this.tabIndex == 0) {
						tabIndex = (byte)(Strings.stoneNames.length - 1);
					}
					else {
						tabIndex = (byte)(tabIndex - 1);
					}
					if (this.tabIndex == Strings.stoneNames.length - 1) {
						firstVisibleTab = (byte)(Strings.stoneNames.length - visibleTabs);
					}
					else if (this.tabIndex < firstVisibleTab && firstVisibleTab != 0) {
						--firstVisibleTab;
					}
					for (int i = 0; i < PlayerData.items.length; ++i) {
						if (PlayerData.items[i].typeId == 13 + this.tabIndex) {
							materialSlot = (short)i;
							quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[this.tabIndex]);
							break;
						}
					}
					break;
				}
				break;
			}
			case 8: {
				// Without a stack of the selected stone, the quantity is held at 0.
				if (materialSlot == -1) {
					quantity = 0;
					break;
				}
				// The quantity is clamped to the number of full batches in the current stack.
				if (this.quantity >= PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[tabIndex]) {
					quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[tabIndex]);
				}
				else {
					quantity = (byte)(quantity + 1);
				}
				break;
			}
			case 2: {
				if (this.quantity <= 0) {
					quantity = 0;
				}
				else {
					quantity = (byte)(quantity - 1);
				}
				break;
			}
			case 5:
			case 10: {
				if (menuStep == 0) {
					if (quantity > 0) {
						++menuStep;
					}
				}
				else if (menuStep == 1) {
					// Price is quantity * 250 * level / priceDivisor. For example, 2 stones at
					// tabIndex 2 with divisor 2 cost 750.
					if (PlayerData.money >= quantity * 250 * (tabIndex + 1) / priceDivisor) {
						PlayerData.money -= quantity * 250 * (tabIndex + 1) / priceDivisor;
						PlayerData.moneySpent += quantity * 250 * (tabIndex + 1) / priceDivisor;
						// The upgraded stone is added before the consumed stones are removed.
						// Removal takes quantity times stonesPerUpgrade stones.
						PlayerData.addItem(new Item((byte)(PlayerData.items[materialSlot].typeId + 1), quantity));
						PlayerData.removeItem(materialSlot, quantity * GameTables.stonesPerUpgrade[tabIndex]);
						++menuStep;
						materialSlot = -1;
						// The slot is searched again rather than reused, so quantity reflects what
						// is left after the trade.
						for (int i = 0; i < PlayerData.items.length; ++i) {
							if (PlayerData.items[i].typeId == 13 + tabIndex) {
								materialSlot = (short)i;
								break;
							}
						}
						quantity = (byte)((materialSlot == -1) ? 0 : (PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[tabIndex]));
					}
					else {
						MessageBox.show(String.valueOf(Strings.itemNames[40]) + "不够");
						--menuStep;
					}
				}
				else {
					menuStep = 0;
				}
				break;
			}
			case 11: {
				if (menuStep == 0) {
					nextScreen = 18;
				}
				else {
					menuStep = 0;
				}
				break;
			}
		}
		// This is recomputed after every key, so the shown cost always follows the current
		// quantity and level.
		cost = quantity * 250 * (tabIndex + 1) / priceDivisor;
	}

	/**
	 * 绘制物品面板方法
	 * 渲染物品列表及其表头
	 * 
	 * @param graphics 图形绘制上下文
	 */
	private void paintItemPanel(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		int panelOffsetY = -10;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			panelOffsetY = -30;
		}
		RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 10, panelOffsetY + 30, 220, 220, 2039593);
		// listOffsetX and listOffsetY must be set before drawItemList, because they are its
		// horizontal and vertical offsets.
		listOffsetX = 45;
		listOffsetY = -20;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			panelOffsetY = -45;
			listOffsetY = -55;
		}
		if (GameCanvas.screenId == 9) {
			panelOffsetY = -15;
		}
		drawCoins(graphics, -60, panelOffsetY);
		int headerY = -28;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			headerY = -60;
		}
		drawItemList(graphics);
		drawScrollArrows(graphics, 205, headerY + 120, 130);
		// The clip is reset to full screen so the header labels are not cut by a clip left from
		// the list drawing.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(12252926);
		// Column headers are hidden when selectedRow is 3, and the holding column is also hidden
		// when it is 1.
		if (selectedRow != 3) {
			graphics.drawString("物品", 70, headerY + 100, 17);
			graphics.drawString("价格", 125, headerY + 100, 0);
		}
		if (selectedRow != 3 && selectedRow != 1) {
			graphics.drawString("持有", 170, headerY + 100, 0);
		}
		drawTextPanel(graphics, true);
	}

	/**
	 * 绘制装备菜单方法
	 * 显示物品属性条，选择孔位时显示属性对比和各孔位的附魔
	 * 
	 * @param graphics 图形绘制上下文
	 */
	private void paintEquipScreen(final Graphics graphics) {
		drawCityTabs(graphics);
		int offsetX = 0;
		short itemIndex;
		if (menuStep == 0) {
			itemIndex = PlayerData.selectedItem;
			drawItemCard(graphics, itemIndex, 0, 52, (byte)((menuStep == 0) ? 1 : 0));
		}
		else {
			itemIndex = wornItemSlot;
			offsetX = -6;
			drawItemCard(graphics, PlayerData.selectedItem, -6, 213, (byte)((menuStep == 0) ? 1 : 0));
		}
		int barWidth = 0;
		int compareBarWidth = 0;
		int barColor = 15925504;
		int value = 0;
		int compareValue = 0;
		int rowY;
		if (menuStep == 0) {
			rowY = -10;
		}
		else {
			rowY = 160;
		}
		for (int i = 0; i < 3; ++i) {
			if (PlayerData.items != null && PlayerData.items[PlayerData.selectedItem] != null) {
				if (i == 0) {
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].attack, 70, 255);
					value = PlayerData.items[itemIndex].attack;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].attack, 70, 255);
						compareValue = PlayerData.items[PlayerData.selectedItem].attack;
					}
				}
				else if (i == 1) {
					barColor = 13435384;
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].defense, 70, 12);
					value = PlayerData.items[itemIndex].defense;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].defense, 70, 12);
						compareValue = PlayerData.items[PlayerData.selectedItem].defense;
					}
				}
				else if (i == 2) {
					barColor = 3361279;
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].agility, 70, 12);
					value = PlayerData.items[itemIndex].agility;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].agility, 70, 12);
						compareValue = PlayerData.items[PlayerData.selectedItem].agility;
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// The longer comparison bar is drawn first, so the part beyond the main bar stays
			// visible in this color.
			if (menuStep == 1 && value < compareValue) {
				graphics.setColor(4717621);
				graphics.fillRect(offsetX + 150, lineHeight * 3 + 5 + 14 + i * 28 + rowY, compareBarWidth, 7);
			}
			graphics.setColor(barColor);
			graphics.fillRect(offsetX + 150, lineHeight * 3 + 5 + 14 + i * 28 + rowY, barWidth, 7);
			if (menuStep == 1 && value > compareValue) {
				graphics.setColor(87912);
				// The strip starts at offsetX + 150 + compareBarWidth and covers the excess. For
				// example, barWidth 50 and compareBarWidth 30 give a 20 px strip at offsetX + 180.
				graphics.fillRect(offsetX + 150 + barWidth - (barWidth - compareBarWidth), lineHeight * 3 + 5 + 14 + i * 28 + rowY, barWidth - compareBarWidth, 7);
			}
			graphics.drawImage(ImageBank.images[GameCanvas.status1ImageId], offsetX + 125, lineHeight * 3 + 5 + i * 28 + rowY, 20);
			graphics.setClip(offsetX + 120, lineHeight * 3 + i * 28 + rowY, 48, 19);
			// The clip is 19 px high and the label strip is shifted up by i * 19, so row i shows
			// only its own label. For example, i = 2 shifts it 38 px.
			graphics.drawImage(ImageBank.images[GameCanvas.font5ImageId], offsetX + 120, lineHeight * 3 + i * 28 - i * 19 + rowY, 20);
			int shownValue = value;
			// At step 1 the number shows the selected item's value, and the bar shows the compared
			// item.
			if (menuStep == 1) {
				shownValue = compareValue;
			}
			RandomUtil.drawNumber(graphics, GameCanvas.number2ImageId, shownValue, offsetX + 207, lineHeight * 3 + 5 + i * 28 + rowY, ImageBank.images[GameCanvas.number2ImageId].getWidth() / 10, 1, String.valueOf(shownValue).length(), 24);
			if (menuStep == 1) {
				final char[] array = { '+', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
				int signIndex = 0;
				// The sign glyph is minus when the compared item's value exceeds the selected
				// item's. signIndex picks the matching glyph.
				if (value > compareValue) {
					array[0] = '-';
					signIndex = 1;
				}
				if (value != compareValue) {
					String diffText;
					if (value - compareValue > 0) {
						diffText = new StringBuffer("-").append(Math.abs(value - compareValue)).toString();
					}
					else {
						diffText = new StringBuffer("+").append(Math.abs(value - compareValue)).toString();
					}
					RandomUtil.drawDigits(graphics, ImageBank.images[GameCanvas.number1ImageId], offsetX + 205, lineHeight * 3 + 5 + i * 28 + rowY, signIndex, 2, array, diffText);
				}
			}
		}
		if (menuStep == 1) {
			if (cursor.itemCount == 0) {
				// Painting itself drops back to step 0 when the list has no entries.
				--menuStep;
			}
			listOffsetX = 30;
			listOffsetY = -20;
			for (int j = 0; j < 2; ++j) {
				RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 14 + j * 95, 40, 90 + j * 25, 170, 2039593);
			}
			drawItemList(graphics);
			drawScrollArrows(graphics, 49, 60, 110);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(12252926);
			for (int k = 0; k < 4; ++k) {
				if (PlayerData.items[PlayerData.selectedItem].slotIds[k] < 0) {
					String slotText = "未开启";
					// A slot value of -1 is empty, and anything lower is not opened.
					if (PlayerData.items[PlayerData.selectedItem].slotIds[k] == -1) {
						slotText = "空";
					}
					graphics.drawString(slotText, 167, 50 + k * 40, 17);
				}
				else {
					graphics.drawImage(ImageBank.images[BattleMenu.skillIconImageIds[PlayerData.items[PlayerData.selectedItem].slotIds[k]]], 122, 50 + k * 40, 20);
					graphics.drawString(String.valueOf(Strings.enchantNames[PlayerData.items[PlayerData.selectedItem].slotIds[k]]) + PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[k]] + "级", 127 + ImageBank.images[BattleMenu.skillIconImageIds[PlayerData.items[PlayerData.selectedItem].slotIds[k]]].getWidth(), 50 + k * 40 + 2, 20);
				}
			}
		}
		else {
			drawStatBars(graphics, PlayerData.items[PlayerData.selectedItem], 0, -45);
			if (visibleMenuRows < 3) {
				RandomUtil.fillRect(graphics, 230, lineHeight * 22, 10, lineHeight * (visibleMenuRows + 1), 16777215);
				if (visibleMenuRows < 3) {
					if (scrollOffset + visibleMenuRows >= 3) {
						// The thumb starts scrollOffset thirds down a track lineHeight *
						// (visibleMenuRows + 1) high.
						RandomUtil.fillRect(graphics, 230, lineHeight * 22 + scrollOffset * lineHeight * (visibleMenuRows + 1) / 3, 10, lineHeight * (visibleMenuRows + 1) - scrollOffset * lineHeight * (visibleMenuRows + 1) / 3, 16711680);
					}
					else {
						RandomUtil.fillRect(graphics, 230, lineHeight * 22 + scrollOffset * lineHeight * (visibleMenuRows + 1) / 3, 10, visibleMenuRows * lineHeight * (visibleMenuRows + 1) / 3, 16711680);
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(ImageBank.images[bg2ImageId], 120, 320 - 5, 33);
			graphics.setColor(16768094);
			graphics.drawString("按左软键选择武器", 120, 320 - lineHeight, 33);
		}
	}

    private void drawItemCard(Graphics graphics, int slotIndex, int x, int y, byte showDesc) {
        int tier = 0;
        graphics.setClip(0, 0, 240, 320);
        if (screenId == 25) {
            currentItem = new Item((byte) slotIndex, 1);
        } else {
            currentItem = PlayerData.items[slotIndex];
        }

        // Equipment types 26..39 share five slot icons
        if (currentItem.typeId >= 26 && currentItem.typeId <= 30) {
            // Types 26 to 30 map straight to icons 0 to 4; for example, type 28 uses icon 2. Types
            // not matched below keep icon 0.
            tier = currentItem.typeId - 26;
        } else if (currentItem.typeId == 31) {
            tier = 0;
        } else if (currentItem.typeId == 32 || currentItem.typeId == 35) {
            tier = 1;
        } else if (currentItem.typeId == 33 || currentItem.typeId == 36) {
            tier = 2;
        } else if (currentItem.typeId == 34 || currentItem.typeId == 37) {
            tier = 3;
        } else if (currentItem.typeId == 38 || currentItem.typeId == 39) {
            tier = 4;
        }

        // Loads the icon the first time (-1) or again after its cache entry has been cleared
        // (null). The cache is then refreshed before the image is drawn.
        if (tierImageIds[tier] == -1 || ImageBank.images[tierImageIds[tier]] == null) {
            tierImageIds[tier] = ImageBank.load(GameTables.tierImages[tier]);
            imageLoader.loadAll();
        }
        graphics.drawImage(ImageBank.images[tierImageIds[tier]], x + 23, y, 0);
        y += 2;

        if (showDesc == 1) {
            RandomUtil.drawPanel(graphics, miscImageId, x + 12, (y - 32) + 2, 90, lineHeight + 10, 2039593);
            graphics.setColor(12252926);
            if (slotIndex == -1) {
                graphics.drawString("无", x + 57, (y - 32) + 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                String itemName = Strings.itemNames[currentItem.typeId];
                if (currentItem.level > 0) {
                    itemName = itemName + "+" + currentItem.level;
                }
                graphics.drawString(itemName, x + 57, (y - 32) + 6, Graphics.TOP | Graphics.HCENTER);
            }
            y -= 4;
            RandomUtil.drawPanel(graphics, miscImageId, x + 14, y + ImageBank.images[tierImageIds[tier]].getHeight() + 5, 90,
                    lineHeight + 10, 2039593);
            graphics.setColor(16768094);

            // slotIds[0] of -2 and -1 each show their own fixed label. Any other value indexes
            // the effect tables.
            if (currentItem.slotIds[0] == -2) {
                graphics.drawString("未开启", x + 57, y + ImageBank.images[tierImageIds[tier]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (currentItem.slotIds[0] == -1) {
                graphics.drawString("无", x + 57, y + ImageBank.images[tierImageIds[tier]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // Effect labels start at effect id 9, so id 9 uses effectLabels[0]. Every '1' in
                // the label becomes the first digit of the value; a value of 7 turns "+1" into
                // "+7".
                String effectText = Strings.effectLabels[currentItem.slotIds[0] - 9].replace('1',
                        String.valueOf(currentItem.ids[currentItem.slotIds[0]]).charAt(0));
                graphics.drawString(effectText, x + 57, y + ImageBank.images[tierImageIds[tier]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Upgrade screen: the price, the selected item's card and three stat bars. In menuStep 1 the
     * bars show the values after the upgrade.
     */
    private void drawForgeScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        RandomUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
        drawCoins(graphics, -80, -40);
        // The only characters drawDigits receives from this method's "-" price string.
        char glyphs[] = new char[] { '-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
        // cost already holds the price divided by priceDivisor, as it is charged.
        String priceText = "-" + cost;
        RandomUtil.drawDigits(graphics, ImageBank.images[number1ImageId], 150, 5 + lineHeight * 3 - 40, 1, 2, glyphs, priceText);
        if (menuStep == 0) {
            drawTextPanel(graphics, true);
        }
        byte slotId = PlayerData.selectedItem;
        drawItemCard(graphics, slotId, 10, 70, (byte) 1);

        if (selectedRow == 0) {
            int barWidths[];
            int values[];
            int previewWidths[];
            int upgradedValues[];
            int baseColor = 15925504;
            int bonus = 0;
            boolean fifthLevel = false;
            // Only positive multiples of 5 add the bonus. Levels 5 and 10 give +1 to the attack
            // and defense preview; level 0 gives nothing.
            if (PlayerData.items[slotId].level > 0 && PlayerData.items[slotId].level % 5 == 0) {
                fifthLevel = true;
            }
            if (fifthLevel) {
                bonus = 1;
            }
            barWidths = new int[3];
            values = new int[3];
            previewWidths = new int[3];
            upgradedValues = new int[3];
            // Rows: 0 attack, 1 critical, 2 evasion
            for (int i = 0; i < 3; i++) {
                if (PlayerData.items != null && PlayerData.items[slotId] != null) {
                    if (i == 0) {
                        barWidths[i] = MathUtil.scale(PlayerData.items[slotId].attack, 70, 255);
                        values[i] = PlayerData.items[slotId].attack;
                        // The attack preview adds the upgradeCosts of the current smithy level, capped at
                        // 255. smithyLevel starts at 1 because it is used as smithyLevel - 1.
                        previewWidths[i] = MathUtil.scale(Math.min(PlayerData.items[slotId].attack + PlayerData.upgradeCosts[PlayerData.smithyLevel - 1], 255), 70, 255);
                        upgradedValues[i] = Math.min(PlayerData.items[slotId].attack + PlayerData.upgradeCosts[PlayerData.smithyLevel - 1], 255);
                    } else if (i == 1) {
                        // Row 0 keeps the colour set before the loop; rows 1 and 2 replace it.
                        baseColor = 13435384;
                        barWidths[i] = MathUtil.scale(PlayerData.items[slotId].defense, 70, 12);
                        values[i] = PlayerData.items[slotId].defense;
                        previewWidths[i] = MathUtil.scale(Math.min(PlayerData.items[slotId].defense + bonus, 12), 70, 12);
                        upgradedValues[i] = Math.min(PlayerData.items[slotId].defense + bonus, 12);
                    } else if (i == 2) {
                        baseColor = 3361279;
                        barWidths[i] = MathUtil.scale(PlayerData.items[slotId].agility, 70, 12);
                        values[i] = PlayerData.items[slotId].agility;
                        previewWidths[i] = MathUtil.scale(Math.min(PlayerData.items[slotId].agility + bonus, 12), 70, 12);
                        upgradedValues[i] = Math.min(PlayerData.items[slotId].agility + bonus, 12);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                // The preview bar is drawn first so the current-value bar covers its start. Only
                // the gained part stays visible.
                if (values[i] < upgradedValues[i]) {
                    graphics.setColor(4717621);
                    graphics.fillRect(142, lineHeight * 3 + 5 + 14 + i * 28 + 18, previewWidths[i], 7);
                }

                graphics.setColor(baseColor);
                graphics.fillRect(142, lineHeight * 3 + 5 + 14 + i * 28 + 18, barWidths[i], 7);
                graphics.drawImage(ImageBank.images[status1ImageId], 117, lineHeight * 3 + 5 + i * 28 + 18, Graphics.TOP | Graphics.LEFT);
                // Clips to one 48x19 label cell and shifts the font5 strip up by i*19, so row i
                // shows its own label; row 2 is drawn 38 px higher.
                graphics.setClip(112, lineHeight * 3 + i * 28 + 18, 48, 19);
                graphics.drawImage(ImageBank.images[font5ImageId], 112, lineHeight * 3 + i * 28 - i * 19 + 18, Graphics.TOP | Graphics.LEFT);

                int num = values[i];
                // In menuStep 1 the number shows the upgraded value instead of the current one.
                if (menuStep == 1) {
                    num = upgradedValues[i];
                }
                RandomUtil.drawNumber(graphics, number2ImageId, num, 197, lineHeight * 3 + 5 + i * 28 + 18,
                        ImageBank.images[number2ImageId].getWidth() / 10, 1, String.valueOf(num).length(), Graphics.TOP | Graphics.RIGHT);
                char chars[] = new char[] { '+', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
                if (values[i] != upgradedValues[i]) {
                    String gainText = String.valueOf(values[i] - upgradedValues[i]);
                    gainText = "+" + gainText;
                    RandomUtil.drawDigits(graphics, ImageBank.images[number1ImageId], 194, lineHeight * 3 + 5 + i * 28 + 18, 0, 2, glyphs, gainText);
                }
            }

        } else if (selectedRow == 1) {
            drawItemList(graphics);
        }
    }

    /**
     * Rows sit two line heights apart from line 3: y = lineHeight*(3+2i). With lineHeight 18 the
     * rows fall at 48, 80 and 112.
     */
    private void drawSmithyMenu(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);

        graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
        for (int i = 0; i < visibleMenuRows; i++) {
            RandomUtil.drawFrame(graphics, bg3ImageId, 120 - font.stringWidth(Strings.menuTitles[i + scrollOffset]) / 2 - 10,
                    lineHeight * (3 + (i << 1)) - 5, font.stringWidth(Strings.menuTitles[i + scrollOffset]) + 20, lineHeight + 10);
            if (selectedRow == i + scrollOffset) {
                graphics.setColor(16768094);
            } else {
                graphics.setColor(12252926);
            }
            graphics.drawString(Strings.menuItems[i + scrollOffset], 120, lineHeight * (3 + (i << 1)), Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 240, 320);
        }

        if (menuStep == 0) {
            graphics.setColor(16768094);
            graphics.drawString("有什么需要我帮助就尽管说吧。", 120, 320 - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (menuStep == 1) {
            graphics.setClip(0, 0, 240, 320);

            RandomUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
            drawCoins(graphics, -100, 0);
            graphics.setColor(12252926);
            graphics.drawString("当前铁匠铺等级：" + Strings.levelNames[PlayerData.smithyLevel - 1], 120, 160 - (cursor.rowHeight << 1),
                    Graphics.TOP | Graphics.HCENTER);
            // With smithyLevel 1 this is (10-8)*625 = 1250 before dividing by priceDivisor.
            graphics.drawString("需要消费银两：" + (PlayerData.smithyLevel * 10 - 8) * 625 / priceDivisor, 120, 160 - cursor.rowHeight,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确定吗？", 120, 160, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(16768094);
            graphics.drawString("你有兴趣投资？嘿嘿", 120, 320 - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (menuStep == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12252926);
        }
        // The text panel is drawn after the panels in every step, so it sits on top of them.
        // The card is drawn only in step 0.
        drawTextPanel(graphics, true);
        if (menuStep == 0) {
            drawCard(graphics, 5, 0, 270);
        }
    }

    /**
     * Screen 19 shows four slots shifted right by 22 px and uses icon frames starting one later.
     */
    private void drawLevelTabs(Graphics graphics) {
        int startX = 18;
        int y = 0;
        int tabCount = 5;
        int frameOffset = 0;
        if (screenId == 19) {
            tabCount = 4;
            startX = 22 + 18;
            frameOffset = 1;
        }

        // Slots left of tabIndex are drawn left to right. The second loop goes from the last slot
        // down to tabIndex, so slot tabIndex is drawn last and overlaps both neighbours.
        for (int i = 0; i < tabIndex; i++) {
            int selected = 0;
            // Only the slot with i = tabIndex - firstVisibleTab can be highlighted, and only in
            // menuStep 0.
            if (tabIndex == i + firstVisibleTab && menuStep == 0) {
                selected = 1;
            }

            // The icon image stacks five frames vertically; frameHeight is the height of one frame.
            short frameHeight = (short) (ImageBank.images[equipImageIds[selected]].getHeight() / 5);
            RandomUtil.drawFrame(graphics, title2ImageId, startX + i * 38, 10 + y, 40 + 10, selected, 2);

            graphics.setClip(startX + i * 38 + 10, 10 + 5 + y, ImageBank.images[equipImageIds[selected]].getWidth(), frameHeight);

            // Shifting the image up by frameHeight*(i+frameOffset) puts frame i (frame i+1 on screen 19)
            // inside the clip. Slot 2 on screen 19 is drawn 3*frameHeight higher.
            graphics.drawImage(ImageBank.images[equipImageIds[selected]], startX + 10 + i * 38, 10 + 5 + y - frameHeight * (i + frameOffset), 0);

        }
        for (int i = tabCount - 1; i >= tabIndex; i--) {
            int selected = 0;
            if (tabIndex == i + firstVisibleTab && menuStep == 0) {
                selected = 1;
            }

            short frameHeight = (short) (ImageBank.images[equipImageIds[selected]].getHeight() / 5);
            RandomUtil.drawFrame(graphics, title2ImageId, startX + i * 38, 10 + y, 40 + 10, selected, 2);

            graphics.setClip(startX + i * 38 + 10, 10 + 5 + y, ImageBank.images[equipImageIds[selected]].getWidth(), frameHeight);

            graphics.drawImage(ImageBank.images[equipImageIds[selected]], startX + 10 + i * 38, 10 + 5 + y - frameHeight * (i + frameOffset), 0);

        }

    }

    private void drawUseDialog(Graphics graphics) {
        drawCityTabs(graphics);
        drawCoins(graphics, -100, 0);
        RandomUtil.drawPanel(graphics, miscImageId, 30, 85, 180, 160, 2039593);
        // Scroll arrows appear only when there are more items than visible rows. The up arrow is
        // hidden on the first item and the down arrow on the last.
        if (cursor.itemCount > cursor.visibleRows) {
            if (cursor.index != 0) {
                graphics.setClip(116, 92, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[arrowImageId], 116, 92, Graphics.TOP | Graphics.LEFT);
            }
            if (cursor.index < cursor.itemCount - 1) {
                graphics.setClip(116, 225, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                // Draws at 225 - h/2 against a clip starting at 225, so only the lower half of the
                // arrow image shows. With h = 20 the image starts at 215.
                graphics.drawImage(ImageBank.images[arrowImageId], 116, 105 - ImageBank.images[arrowImageId].getHeight() / 2 + 120,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (cursor.itemCount == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("无道具", 115, 160, Graphics.TOP | Graphics.HCENTER);
        }
        // Must run before the menuStep 1 popup, because it records the selected row's position in
        // selectedRowX/selectedRowY.
        drawItemList(graphics);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, Graphics.BOTTOM | Graphics.HCENTER);

        // A negative listEntries[0] means there is no entry, so the text box is skipped.
        if (PlayerData.items != null && listEntries[0] >= 0 && PlayerData.items[listEntries[0]].typeId != -1) {
            textBox.draw(graphics, 35, 320 - lineHeight * 3 + 5);
        }

        // The Use/Cancel popup is anchored beside the selected row recorded by drawItemList.
        if (menuStep == 1) {
            RandomUtil.drawPanel(graphics, miscImageId, selectedRowX + cursor.rowWidth - 8, (selectedRowY + cursor.rowHeight + 1) - 12, 50, 60, 2039593);
            String[] options = { "使用", "取消" };
            for (int i = 0; i < options.length; i++) {
                if (selectedRow == i) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(4969718);
                }
                graphics.drawString(options[i], selectedRowX + cursor.rowWidth + 1, (selectedRowY + cursor.rowHeight + 1) + i * (lineHeight + 2), 0);
            }

        }
    }

    private void drawItemList(Graphics graphics) {
        // Subtraction binds before the shift, so this is (240 - width)/2, which centres the list.
        int x = 240 - cursor.width >> 1;
        // Keeps this value only when the list is empty. Otherwise the loop leaves it at the top
        // row's y, which the arrows below use.
        int rowY = listOffsetY;
        int y = -30;

        // List origin depends on the current screen
        if (screenId == 6) {
            x = 180 - (cursor.width >> 1);
            y += lineHeight * 5;
        } else if (screenId == 7) {
            y += lineHeight * 5;
        } else if (screenId == 8) {
            x = 5 + listOffsetX;
            y += lineHeight * 3;
        } else if (screenId == 9 || screenId == 23 || screenId == 24) {
            x = 5;
            y += lineHeight * 5 - 20;
            if (menuStep != 0 || screenId == 24) {
                x = 5 + listOffsetX;
                y += listOffsetY + 20;
            }
            if ((screenId == 9 || screenId == 23) && selectedRow == 3) {
                x = 80;
            }
        } else if (screenId == 20) {
            x = 48;
            y += (lineHeight << 2);
            if (menuStep >= 1) {
                x += 100;
                y -= 30;
            }
        } else if (screenId == 17) {
            x = 125 + 15;
            y += (lineHeight << 1);
        } else if (screenId == 14) {
            x = 180 - (cursor.width >> 1);
            y += (lineHeight << 1);
        }
        int size = Math.min(cursor.itemCount, cursor.visibleRows);
        // listTop = y + 2*menuRowHeight + topPadding.
        int listTop = y + menuRowHeight + (menuRowHeight + cursor.topPadding);
        graphics.setClip(x, listTop, cursor.rowWidth, size * (cursor.rowHeight + cursor.rowGap));
        // Only screens outside this list get the framed background panel.
        if (screenId != 20 && screenId != 6 && screenId != 7 && screenId != 8 && screenId != 14 && screenId != 17 && screenId != 9 && screenId != 23
                && screenId != 24) {
            RandomUtil.drawFrame(graphics, bg3ImageId, x - 10, listTop - 10, cursor.rowWidth + 35, size * (cursor.rowHeight + cursor.rowGap) + 30);
        }

        // Rows are drawn last to first, so where row images overlap, upper rows end up on top.
        for (int i = size - 1; i >= 0; i--) {
            int index = i + cursor.scroll;
            rowY = listTop + i * (cursor.rowHeight + cursor.rowGap);

            boolean sel = false;
            if (index == cursor.index) {
                sel = true;
            }

            if (sel) {
                graphics.setColor(16768094);
            } else {
                if ((screenId == 8 && PlayerData.items[listEntries[index]].equipped == 1)) {
                    graphics.setColor(10682112);
                } else {
                    graphics.setColor(12252926);
                }
            }

            graphics.setClip(0, 0, 240, 320);
            if (sel) {
                // The selected row shows the top half of the misc4 image. Unselected rows shift it
                // up by half its height to show the bottom half.
                graphics.setClip(0, rowY + rowTextOffset + cursor.rowHeight - 5, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[misc4ImageId], x + cursor.rowWidth / 2, rowY + rowTextOffset + cursor.rowHeight - 5,
                        Graphics.TOP | Graphics.HCENTER);
                // Records the selected row for the popup in drawUseDialog.
                selectedRowX = x;
                selectedRowY = rowY;
            } else {
                graphics.setClip(0, rowY + rowTextOffset + cursor.rowHeight - 5, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[misc4ImageId], x + cursor.rowWidth / 2,
                        (rowY + rowTextOffset + cursor.rowHeight - 5) - ImageBank.images[misc4ImageId].getHeight() / 2 - 0,
                        Graphics.TOP | Graphics.HCENTER);
            }

            Cursor.drawItem(graphics, cursor.rows[index].labels[0], x + cursor.rowWidth / 2, rowY + rowTextOffset, cursor.fonts[0],
                    cursor.rowHeight, Graphics.TOP | Graphics.HCENTER, sel);

            if (screenId == 7 || (screenId == 9 && menuStep != 0) || screenId == 23 || screenId == 24) {
                int iconIndex = 3;
                byte type;
                // On screen 23, and on screen 9 past step 0, listEntries holds item types directly.
                // Elsewhere it holds indexes into PlayerData.items.
                if ((screenId == 9 && menuStep != 0) || screenId == 23) {
                    type = listEntries[index];
                } else {
                    type = PlayerData.items[listEntries[index]].typeId;
                }
                // Types not matched here, such as 18 to 25 other than 21, or above 39, keep icon
                // 3.
                if (type >= 0 && type <= 2) {
                    iconIndex = 0;
                } else if (type >= 3 && type <= 5) {
                    iconIndex = 1;
                } else if (type >= 6 && type <= 12) {
                    iconIndex = 3;
                } else if (type >= 13 && type <= 17) {
                    iconIndex = 4;
                } else if (type >= 26 && type <= 39) {
                    iconIndex = 5;
                } else if (type == 21) {
                    iconIndex = 2;
                }
                // The icon sits four icon widths left of the row centre.
                graphics.setClip(x + cursor.rowWidth / 2 - (ImageBank.images[itemIconImageIds[iconIndex]].getWidth() << 2), rowY + 3,
                        ImageBank.images[itemIconImageIds[iconIndex]].getWidth(), ImageBank.images[itemIconImageIds[iconIndex]].getHeight());
                graphics.drawImage(ImageBank.images[itemIconImageIds[iconIndex]], x + cursor.rowWidth / 2 - (ImageBank.images[itemIconImageIds[iconIndex]].getWidth() << 2),
                        rowY + 3, 0);
            }

            graphics.setClip(0, 0, 240, 320);
            if (screenId == 7) {
                graphics.drawString(PlayerData.items[listEntries[index]].count + "", x + cursor.rowWidth + 30, rowY + rowTextOffset,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if (screenId == 9 || screenId == 23 || screenId == 24) {
                graphics.setClip(0, 0, 240, 320);
                // Ids outside itemStats show a price of 0.
                int price = listEntries[index] < GameTables.itemStats.length ? GameTables.itemStats[listEntries[index]][2] / priceDivisor : 0;
                byte shownTypeId = listEntries[index];
                if (screenId == 24) {
                    // Screen 24 divides by 10 rather than priceDivisor. Equipment (type 26 and up)
                    // reads column 6 instead of column 2.
                    price = GameTables.itemStats[PlayerData.items[listEntries[index]].typeId][2] / 10;
                    if (PlayerData.items[listEntries[index]].typeId >= 26) {
                        price = GameTables.itemStats[PlayerData.items[listEntries[index]].typeId][6] / 10;
                    }
                    shownTypeId = PlayerData.items[listEntries[index]].typeId;
                }

                if (selectedRow != 3) {
                    graphics.drawString(String.valueOf(price), x + 80, rowY + rowTextOffset, 0);
                }
                // The count is hidden when selectedRow is 1, and for items whose first stat is 18,
                // 19 or 20.
                if (selectedRow != 1 && shownTypeId < GameTables.itemStats.length && GameTables.itemStats[shownTypeId][0] != 18
                        && GameTables.itemStats[shownTypeId][0] != 19 && GameTables.itemStats[shownTypeId][0] != 20) {
                    graphics.drawString(String.valueOf(itemCounts[index]), x + 150, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                }
                if (shownTypeId == 48 || (shownTypeId == 47 && GameTables.item47Active == 1)
                        || (shownTypeId < GameTables.itemStats.length && (GameTables.itemStats[shownTypeId][0] == 18 && GameTables.item18Active == 1
                                || GameTables.itemStats[shownTypeId][0] == 19 && GameTables.item19Active == 1
                                || GameTables.itemStats[shownTypeId][0] == 20 && GameTables.item20Active == 1))) {
                    String statusText = "已激活";
                    if (shownTypeId == 48) {
                        // Item 48 compares billingState with claimedScore. A higher count gives the
                        // first label, a positive count that is not higher gives the second, and
                        // zero gives the third.
                        statusText = billingState > claimedScore ? "可兑换" : billingState > 0 ? "已兑换" : "不可兑换";
                    }
                    graphics.drawString(statusText, 225, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                }
            }

            if (screenId == 20 && menuStep == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("消耗：1", 215, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(ImageBank.images[itemIconImageIds[4]], x + 90, rowY + rowTextOffset + 2, 0);
                graphics.drawImage(ImageBank.images[BattleMenu.skillIconImageIds[listEntries[index]]], x, rowY + rowTextOffset - 2,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if ((screenId == 20 && menuStep >= 1) || screenId == 17) {
                if (PlayerData.items[PlayerData.selectedItem].slotIds[listEntries[index]] >= 0) {
                    graphics.drawImage(ImageBank.images[BattleMenu.skillIconImageIds[PlayerData.items[PlayerData.selectedItem].slotIds[listEntries[index]]]], x,
                            rowY + rowTextOffset - 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // True for screen 17, and for screen 20 with any non-negative menuStep.
        if ((screenId == 20 && (menuStep == 0 || menuStep >= 1)) || screenId == 17) {
            int arrowX = 80;
            // rowY is the top row's y from the last loop pass; the arrows are placed 8 px above
            // it.
            rowY -= 8;
            if (menuStep >= 1) {
                arrowX = 180;
            }
            if (screenId == 17) {
                arrowX = 125 + 45;
            }
            if (cursor.index != 0) {
                graphics.setClip(arrowX, rowY, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[arrowImageId], arrowX, rowY, Graphics.TOP | Graphics.LEFT);
            }
            if (cursor.index < cursor.itemCount - 1) {
                // The down arrow's clip starts at rowY + 91 and the image is drawn half a height
                // higher, so only its lower half shows.
                graphics.setClip(arrowX, rowY + 25 + 66, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[arrowImageId], arrowX, rowY + 25 - ImageBank.images[arrowImageId].getHeight() / 2 + 66,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawEnchanterMenu(Graphics graphics) {
        if (menuStep == 1) {
            RandomUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
        }
        RandomUtil.drawPanel(graphics, miscImageId, 0, 250, 240, 70, 2039593);
        if (menuStep != 1) {
            for (int i = 0; i < visibleMenuRows; i++) {
                RandomUtil.drawPanel(graphics, miscImageId, 120 - font.stringWidth(Strings.menuTitles[i + scrollOffset]) / 2 - 10,
                        lineHeight * (3 + (i << 1)) - 5, font.stringWidth(Strings.menuTitles[i + scrollOffset]) + 20,
                        lineHeight + 10, 2039593);
                if (selectedRow == i + scrollOffset) {
                    graphics.setColor(16768094);
                } else {
                    graphics.setColor(12252926);
                }
                graphics.setClip(120 - ImageBank.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5,
                        240, ImageBank.images[misc4ImageId].getHeight() / 2);
                // As in the list rows, the selected option shows the top half of misc4 and the
                // others show the bottom half.
                graphics.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5
                        - (selectedRow == i + scrollOffset ? 0 : ImageBank.images[misc4ImageId].getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(Strings.optionNames[i + scrollOffset], 120, lineHeight * (3 + (i << 1)), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (menuStep == 1) {
            graphics.setClip(0, 0, 240, 320);
            drawCoins(graphics, -110, -25);
            graphics.setColor(16768094);
            // magicLevel starts at 1 because it is used as magicLevel - 1.
            graphics.drawString("当前附魔等级：" + Strings.levelNames[PlayerData.magicLevel - 1], 120, 160 - (cursor.rowHeight << 1) - 25,
                    Graphics.TOP | Graphics.HCENTER);
            // With magicLevel 1 this is (2*12-10)*525 = 7350 before dividing by priceDivisor.
            graphics.drawString("需要消费银两：" + ((PlayerData.magicLevel + 1) * 12 - 10) * 525 / priceDivisor, 120,
                    160 - cursor.rowHeight - 25, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确定吗？", 120, 160 - 25, Graphics.TOP | Graphics.HCENTER);
        }
        drawTextPanel(graphics, true);
        if (menuStep == 0) {
            drawCard(graphics, 1, 0, 270);
        }
    }

	// Draws the up/down arrows when the list has more entries than fit on one page.
	private static void drawScrollArrows(Graphics g, int x, int y, int height)
    {
        // Reloads the arrow if its id is unset or its bank slot is empty.
        if(arrowImageId == -1 || ImageBank.images[arrowImageId] == null)
        {
            arrowImageId = ImageBank.load("ui_arrow");
            imageLoader.loadAll();
        }
        if(cursor.itemCount > cursor.visibleRows)
        {
            if(cursor.index != 0)
            {
                // The arrow sheet holds two arrows stacked, and the clip is half its height. The
                // upper arrow shows while the list is not at its first entry.
                g.setClip(x, y, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                // Anchor 20 is TOP|LEFT.
                g.drawImage(ImageBank.images[arrowImageId], x, y, 20);
            }
            if(cursor.index < cursor.itemCount - 1)
            {
                g.setClip(x, y + height, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                // Drawing half a height higher puts the lower arrow inside the clip below the
                // list. It shows until the last entry is selected.
                g.drawImage(ImageBank.images[arrowImageId], x, (y - ImageBank.images[arrowImageId].getHeight() / 2) + height, 20);
            }
        }
    }

	// Draws both task cards, the selected one last so it lies on top.
	private void drawTaskCards(Graphics g)
    {
        drawCityTabs(g);
        for(int i = 0; i < 2; i++)
            if(i != taskIndex)
                drawTaskCard(g, 20 + i * 10, 60 + i * 10, 190, 210, i);

        drawTaskCard(g, 20 + taskIndex * 10, 60 + taskIndex * 10, 190, 210, taskIndex);
        int x = 40 + taskIndex * 10;
        // The font7 sheet is cut into seven rows, and the clip keeps one row of its left half. The
        // draw is shifted up by taskIndex + 2 rows, so cell 0 shows row 2 and cell 1 shows row
        // 3.
        g.setClip(x, ((60 + taskIndex * 10) - ImageBank.images[font7ImageId].getHeight() / 7) + 3, ImageBank.images[font7ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageBank.images[font7ImageId], x, ((60 + taskIndex * 10) - (ImageBank.images[font7ImageId].getHeight() / 7) * (taskIndex + 2) - ImageBank.images[font7ImageId].getHeight() / 7) + 3, 20);
    }

	private void drawTaskCard(Graphics g, int x, int y, int w, int h, int slot)
    {
        RandomUtil.drawPanel(g, miscImageId, x, y, w, h, 0x1f1f29);
        short baseValue = 0;
        short multiplier = 0;
        if(screenId != 10)
        {
            baseValue = ItemTable.taskTable[slot][3];
            multiplier = ItemTable.taskTable[slot][7];
        } else
        if(screenId == 10 && PlayerData.questIds[slot] != -1)
        {
            baseValue = ItemTable.taskTable[PlayerData.questIds[slot]][3];
            multiplier = ItemTable.taskTable[PlayerData.questIds[slot]][7];
        }
        // Integer division truncates: base 4 and multiplier 5 give 20 / 3 = 6 icons. An empty
        // equipped slot leaves both at 0, but that case draws no icons.
        int rating = (baseValue * multiplier) / 3;
        // difficulty is shown as 1 to 8 icons, four per row
        int icons = Math.min(Math.max(rating, 1), 8);
        if(screenId != 10 || screenId == 10 && PlayerData.questIds[slot] != -1)
        {
            // Column 0 holds a 1-based task id, hence the - 1. On screen 10 the equipped value is
            // used directly as a 0-based index.
            String name = Strings.taskNames[ItemTable.taskTable[slot][0] - 1];
            if(screenId == 10)
                name = Strings.taskNames[PlayerData.questIds[slot]];
            g.setColor(0xffdc5e);
            // Anchor 17 is TOP|HCENTER, which centres the name on the cell.
            g.drawString(name, x + (w >> 1), y + 10, 17);
            for(int i = 0; i < icons; i++)
                g.drawImage(ImageBank.images[difficultyImageId], (x + (w >> 1)) - 20 + (i % 4) * ImageBank.images[difficultyImageId].getWidth(), (y + (h >> 1)) + 40 + (i / 4) * ImageBank.images[difficultyImageId].getHeight(), 0);

            int offset = 0;
            // With more than four icons they take two rows, so the label moves down by half an
            // icon height to stay centred beside them.
            if(icons > 4)
                offset = ImageBank.images[difficultyImageId].getHeight() / 2;
            g.drawString("\u96be\u5ea6\uff1a", x + 30, ((y + (h >> 1)) + 40 + offset) - 3, 20);
            textBox.draw(g, x + 10, y + 40);
        } else
        {
            g.setColor(0xffdc5e);
            g.drawString("\u65e0", x + (w >> 1), y + (h >> 2), 17);
        }
        // Slot 0 shows the lower half of the arrow sheet just below its cell, and slot 1 the upper
        // half just above its cell.
        if(screenId == 10)
            if(slot == 0)
            {
                g.setClip(x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y + h, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                g.drawImage(ImageBank.images[arrowImageId], x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, (y + h) - ImageBank.images[arrowImageId].getHeight() / 2, 20);
            } else
            {
                g.setClip(x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y - ImageBank.images[arrowImageId].getHeight() / 2, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                g.drawImage(ImageBank.images[arrowImageId], x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y - ImageBank.images[arrowImageId].getHeight() / 2, 20);
            }
    }

	// Fills the empty slots with random tasks whose map range covers the highest map reached.
	private static void pickOfferedTasks()
    {
        int candidates[] = new int[ItemTable.taskTable.length];
        int found = 0;
        System.out.println((new StringBuffer()).append("SpriteMain.maxMap=").append(PlayerData.maxMap).toString());
        // Only the first 24 table rows are scanned. Columns 1 and 2 bound the map range, inclusive
        // at both ends, and column 0 goes in as a 1-based id.
        for(int i = 0; i < 24; i++)
            if(PlayerData.maxMap <= ItemTable.taskTable[i][2] && PlayerData.maxMap >= ItemTable.taskTable[i][1])
            {
                candidates[found] = ItemTable.taskTable[i][0];
                found++;
            }

        int pool[] = new int[found];
        int count = 0;
        // A stored id of 0 counts as an empty candidate and is skipped, so pool holds the found
        // ids in table order.
        for(int i = 0; i < candidates.length; i++)
            if(candidates[i] != 0)
            {
                pool[count] = candidates[i];
                count++;
            }

        int slot = 0;
        int next = 0;
        int total = 100;
        // Each visit to a pool entry succeeds with this percentage: 5 candidates give 100 / 5 =
        // 20. The pool must hold at least one task, since count is the divisor.
        int chance = total / count;
        // Runs until slots 0 to 2 are all filled. next cycles through the pool, so one task may be
        // tried many times.
        while(slot < 3)
        {
            if(PlayerData.offeredTasks[slot] == -1)
            {
                for(int i = 0; i < PlayerData.offeredTasks.length;)
                {
                    // A task already held in any slot is passed over, so no id appears twice.
                    if(PlayerData.offeredTasks[i] == pool[next] - 1)
                        break;
                    // The roll only happens once the last slot has been compared without a match.
                    // Slots store the 0-based id.
                    if(i == PlayerData.offeredTasks.length - 1 && RandomUtil.randomInt(100) + 1 <= chance)
                    {
                        PlayerData.offeredTasks[slot] = (byte)(pool[next] - 1);
                        slot++;
                        break;
                    }
                    i++;
                }

            } else
            if(PlayerData.offeredTasks[slot] != -1)
                slot++;
            next++;
            if(next > pool.length - 1)
                next = 0;
        }

    }

	private void drawSystemMenu(Graphics g)
    {
        drawCityTabs(g);
        // Rows sit on every second line from line 5. Each panel is the text width plus 10 on each
        // side, centred on x 120, and starts 5 pixels above the text.
        for(int i = 0; i < visibleMenuRows; i++)
        {
            RandomUtil.drawPanel(g, miscImageId, (120 - font.stringWidth(Strings.systemMenuItems[i + scrollOffset]) / 2) - 10, (lineHeight * (5 + (i << 1))) - 5, font.stringWidth(Strings.systemMenuItems[i + scrollOffset]) + 20, lineHeight + 10, 0x1f1f29);
            if(selectedRow == i + scrollOffset)
                g.setColor(0xffdc5e);
            else
                g.setColor(0xbaf6fe);
            g.drawString(Strings.systemMenuItems[i + scrollOffset], 120, lineHeight * (5 + (i << 1)), 17);
            g.setClip(0, 0, 240, 320);
        }

    }

	private void drawPauseMenu(Graphics g)
    {
        drawCityTabs(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageBank.images[title1ImageId], 10, lineHeight * 3, 20);
        g.setClip(5, (lineHeight << 1) + (ImageBank.images[font7ImageId].getHeight() / 7) + 5, ImageBank.images[title1ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageBank.images[font7ImageId], 15, ((lineHeight << 1) + 5) - ((ImageBank.images[font7ImageId].getHeight() / 7) << 2), 20);
        g.setClip(0, 0, 240, 320);
        if(menuStep == 0)
        {
            RandomUtil.drawFrame(g, bg3ImageId, 30, (lineHeight << 2) + 10, 180, lineHeight * 6);
            for(int i = 0; i < visibleMenuRows; i++)
            {
                g.setColor(0xbaf6fe);
                g.drawString(Strings.pauseMenuItems[i + scrollOffset], 120, lineHeight * (5 + (i << 1)), 17);
                // The selected row shows the top half of the misc4 sheet under its text, and the
                // other rows show the bottom half.
                if(selectedRow == i + scrollOffset)
                {
                    g.setClip(0, lineHeight * ((5 + (i << 1)) + 1), 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * ((5 + (i << 1)) + 1), 17);
                } else
                {
                    g.setClip(0, lineHeight * ((5 + (i << 1)) + 1), 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, (lineHeight * ((5 + (i << 1)) + 1)) - ImageBank.images[misc4ImageId].getHeight() / 2, 17);
                }
                g.setClip(0, 0, 240, 320);
            }

        }
        g.setClip(0, 0, 240, 320);
        // Anchor 33 is BOTTOM|HCENTER, so the image's bottom edge sits at y 315.
        g.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
    }

	public final void run()
    {
        // Frames are drawn only while hidden is false. Once running is cleared, the loop ends and
        // destroyApp(true) is called.
        while(running) 
            if(!hidden)
            {
                lastRenderTime = frameTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                // Busy-waits with yield until 52 ms have passed since the frame started, painting
                // included, then sleeps 10 ms. A frame therefore takes at least 62 ms, about 16
                // frames per second.
                while(System.currentTimeMillis() - lastRenderTime < 52L) 
                    Thread.yield();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception) { }
            }
        midlet.destroyApp(true);
    }

	private void loadForgeImages()
    {
        int tier = getTierIndex(PlayerData.items[PlayerData.selectedItem]);
        tierImageIds[tier] = ImageBank.load(GameTables.tierImages[tier]);
        number2ImageId = ImageBank.load("ui_number3");
        status1ImageId = ImageBank.load("ui_status1");
        arrowImageId = ImageBank.load("ui_arrow");
        // Negative skill entries are empty and load nothing.
        for(int i = 0; i < PlayerData.items[PlayerData.selectedItem].slotIds.length; i++)
            if(PlayerData.items[PlayerData.selectedItem].slotIds[i] >= 0)
                BattleMenu.skillIconImageIds[PlayerData.items[PlayerData.selectedItem].slotIds[i]] = ImageBank.load(GameTables.skillImages[PlayerData.items[PlayerData.selectedItem].slotIds[i]]);

        font7ImageId = ImageBank.load("ui_font7_1");
        number1ImageId = ImageBank.load("ui_number1");
        textBox.setSize(180, 45);
        // Row 0 prices by level, with level 1 reading entry 0. Row 1 prices by level and list
        // position: level 2 at index 0 with divisor 1 gives 2 * 525 * 1 = 1050. Any other row
        // keeps the previous cost. priceDivisor must not be 0.
        if(selectedRow == 0)
            cost = PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
        else
        if(selectedRow == 1)
            cost = (PlayerData.items[PlayerData.selectedItem].level * 525 * (cursor.index + 1)) / priceDivisor;
        imageLoader.loadAll();
    }

	private void loadEnchantImages()
    {
        textBox.setSize(180, 45);
        buttonImageId = ImageBank.load("ui_button");
        font7ImageId = ImageBank.load("ui_font7_1");
        number2ImageId = ImageBank.load("ui_number3");
        title1ImageId = ImageBank.load("ui_title1");
        miscImageId = ImageBank.load("ui_misc3");
        title2ImageId = ImageBank.load("ui_title2");
        for(int i = 0; i < GameTables.equipImages.length; i++)
            equipImageIds[i] = ImageBank.load(GameTables.equipImages[i]);

        // -1 marks every tier image as not loaded; loadForgeImages fills one tier later.
        for(int i = 0; i < tierImageIds.length; i++)
            tierImageIds[i] = -1;

        arrowImageId = ImageBank.load("ui_arrow");
        for(int i = 0; i < BattleMenu.skillIconImageIds.length; i++)
            BattleMenu.skillIconImageIds[i] = ImageBank.load(GameTables.skillImages[i]);

        itemIconImageIds[4] = ImageBank.load(GameTables.statusImages[4]);
        number1ImageId = ImageBank.load("ui_number1");
        imageLoader.loadAll();
    }

	private void enterGameplay()
    {
        if(inGame)
        {
            misc4ImageId = -1;
            number2ImageId = -1;
            bg3ImageId = -1;
            labelFontImageId = -1;
            title1ImageId = -1;
            font5ImageId = -1;
            statusImageId = -1;
            bg2ImageId = -1;
            bg1ImageId = -1;
            ImageBank.release(title2ImageId);
            title2ImageId = -1;
            ImageBank.release(font4ImageId);
            font4ImageId = -1;
            ImageBank.release(font7ImageId);
            font7ImageId = -1;
            itemIconImageIds = new int[GameTables.statusImages.length];
            for(int i = 0; i < itemIconImageIds.length; i++)
            {
                ImageBank.release(itemIconImageIds[i]);
                itemIconImageIds[i] = -1;
            }

            // Compacts after the unloads and before ui_font1 is loaded.
            ImageBank.collect();
            font1ImageId = ImageBank.load("ui_font1");
            imageLoader.loadAll();
            return;
        }
        // Fast mode sets speed to 65 instead of 50 for the new battle.
        if(BattleMenu.fastMode)
            GameTables.speed = 65;
        else
            GameTables.speed = 50;
        ImageBank.release(screenImageId);
        ImageBank.release(bufImageId);
        ImageBank.release(backgroundImageId);
        ImageBank.release(spareImageId);
        screenImageId = -1;
        bufImageId = -1;
        backgroundImageId = -1;
        spareImageId = -1;
        ImageBank.collect();
        // The previous battle is disposed before the new one replaces it.
        if(game != null)
        {
            game.release();
            game = null;
        }
        game = new BattleMenu(this);
        arrowImageId = ImageBank.load("ui_arrow");
        status1ImageId = ImageBank.load("ui_status1");
        BattleMenu.shadowSpotImageId = ImageBank.load("ui_buf");
        BattleMenu.skillModeImageId = ImageBank.load("ui_xtx");
        // Only the last five skill images are loaded here.
        for(int i = BattleMenu.skillIconImageIds.length - 5; i < BattleMenu.skillIconImageIds.length; i++)
            BattleMenu.skillIconImageIds[i] = ImageBank.load(GameTables.skillImages[i]);

        BattleMenu.comboDigitsImageId = ImageBank.load("ui_numbercombo");
        // The returned id is not kept.
        ImageBank.load("ui_numbercri");
        BattleMenu.hudFrameImageId = ImageBank.load("ui_misc1");
        BattleMenu.timerDigitsImageId = ImageBank.load("ui_number2");
        BattleMenu.statDigitsImageId = ImageBank.load("ui_number3");
        BattleMenu.bossBarFrameImageId = ImageBank.load("ui_number4");
        BattleMenu.hudFooterImageId = ImageBank.load("ui_misc2");
        BattleMenu.shadowImageId = ImageBank.load("yingzi");
        // All battle images are requested before reset and updateState.
        game.reset();
        game.updateState();
        // inGame is set only after the battle has started, which sends the next call down the
        // first branch.
        inGame = true;
        for(int i = 0; i < sparkGroups.length; i++)
            if(sparkGroups[i] != null)
                sparkGroups[i] = null;

    }

	// Mode 1 shows the game help, any other value the about text.
	private void showHelp(byte mode)
    {
        miscImageId = ImageBank.load("ui_misc3");
        imageLoader.loadAll();
        textBox.setSize(180, 160);
        if(mode == 1)
            textBox.setText("    \u4e71\u4e16\u4e4b\u4e2d\uff0c\u5c11\u5e74\u4e0e\u5c11\u5973\u7684\u76f8\u9047\uff0c\u5c31\u6b64\u5c55\u5f00\u4e86\u4e00\u6bb5\u4f20\u5947\u3002%n%%n%\u64cd\u4f5c\u8bf4\u660e\uff1a%n%%c0%\u79fb\u52a8\u4e0a%c%\uff1a%n%\u6570\u5b57\u952e2\u3002%n%%c0%\u79fb\u52a8\u4e0b%c%\uff1a%n%\u6570\u5b57\u952e8\u3002%n%%c0%\u79fb\u52a8\u5de6%c%\uff1a%n%\u6570\u5b57\u952e4\u3002%n%%c0%\u79fb\u52a8\u53f3%c%\uff1a%n%\u6570\u5b57\u952e6\u3002%n%%c0%\u653b\u51fb%c%\uff1a%n%\u6570\u5b57\u952e5\u3002%n%%c0%\u7279\u6b8a\u6280%c%\uff1a%n%\u6570\u5b57\u952e7\u3002%n%%c0%\u65e0\u53cc%c%\uff1a%n%\u6570\u5b57\u952e9\u3002(\u53ef\u901a\u8fc7%c0%\u9644\u9b54\u5e08%c%\u66f4\u6362)%n%%c0%\u83dc\u5355%c%\uff1a%n%\u5de6\u8f6f\u952e\u3002%n%%n%\u4e3b\u89d2\u5c5e\u6027\u8bf4\u660e\uff1a%n%%c0%\u751f\u547d%c%\uff1a%n%\u4e3a0\u65f6\uff0c\u4e3b\u89d2\u6b7b\u4ea1\u3002%n%%c0%\u6c14\u529b%c%\uff1a%n%\u4e0d\u591f\u5219\u4e0d\u80fd\u53d1\u52a8\u6280\u80fd\u3002%n%%c0%\u66b4\u51fb%c%\uff1a%n%\u51fa\u73b0\u989d\u5916\u4f24\u5bb3\u7684\u6982\u7387\u3002%n%%c0%\u56de\u907f%c%\uff1a%n%\u8eb2\u95ea\u654c\u4eba\u653b\u51fb\u7684\u6982\u7387\u3002%n%%c0%\u5929\u8d4b%c%\uff1a%n%\u5347\u7ea7\u65f6\u83b7\u5f97\uff0c\u53ef\u4ee5\u5728\u4fee\u70bc\u754c\u9762\u7528\u6765\u6253\u901a\u5404\u79cd\u7a74\u9053\u53d1\u6325\u51fa\u66f4\u52a0\u5f3a\u5927\u7684\u6218\u6597\u529b\u3002%n%%n%NPC\u8bf4\u660e\uff1a%n%%c0%\u516c\u5b59\u71d5\u7389%c%\uff1a%n%\u53ef\u4ee5\u901a\u8fc7\u652f\u4ed8\u91d1\u94b1\u5347\u7ea7\u5979\u7684\u6218\u6597\u529b\u3002%n%%c0%\u94c1\u5320%c%\uff1a%n%\u53ef\u4ee5\u5f3a\u5316\u548c\u6539\u9020\u6b66\u5668\u3002%n%%c0%\u9644\u9b54\u5e08%c%\uff1a%n%\u53ef\u4ee5\u9644\u9b54\u6b66\u5668\u5e76\u6539\u53d8\u6b66\u5668\u7684\u65e0\u53cc\u3002%n%%c0%\u5546\u4eba%c%\uff1a%n%\u8fdb\u884c\u7269\u54c1\u4e70\u5356\u3002%n%%c0%\u58eb\u5175%c%\uff1a%n%\u83b7\u5f97\u652f\u7ebf\u4efb\u52a1\u3002%n%");
        else
            textBox.setText("\u4e71\u4e16\u4e09\u56fd\u4e4b\u864e\u5c06\u864e\u5a01%n%\u7248\u672c\u53f7 1.0%n%\u7248\u6743\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4%n%\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4%n%\u4e3b\u9875\uff1a%n%www.studio.example%n%\u90ae\u7bb1\uff1a%n%support@studio.example%n%\u5ba2\u670d\u7535\u8bdd\uff1a%n%000-00000000%n%");
        textBox.setDefaultColor(0xffffff);
        textScroll = 0;
    }

	private void startLoading()
    {
        // A screenId of -10 skips loading and leaves loadTotal and loadIndex unchanged.
        if(screenId != -10)
        {
            loadTotal = ImageBank.loadListLength + 7;
            loadIndex = 0;
            ImageBank.load("caidan_7");
            ImageBank.load("caidan_word2");
            bg2ImageId = ImageBank.load("ui_bg2");
            imageLoader.loadAll();
        }
    }

	private void enterMainMenu()
    {
        if(animationSet == null)
            animationSet = new SaveManager();
        // In a game only the pause menu is reset. Otherwise the bank is cleared and the title
        // screen is loaded from scratch.
        if(inGame)
        {
            menuPage = 0;
            menuIndex = 0;
            ImageBank.load("caidan_7");
        } else
        {
            menuStep = 0;
            // A pending battle action is dropped before the bank is cleared.
            if(game != null && game.pending != null)
                game.pending = null;
            ImageBank.releaseAll();
            musicFormat = 1;
            if(musicPlayer.load(musicFormat, 6))
                audioState = 2;
            handleAudioCommand((byte)1);
            screenImageId = ImageBank.load("title_bg");
            menuTextImageId = ImageBank.load("fontfm");
            arrowImageIds[0] = ImageBank.load("ui_zjt");
            arrowImageIds[1] = ImageBank.load("ui_yjt");
            miscImageId = ImageBank.load("ui_misc3");
            // mainMenuIndex is 1 only when record 1 of the MainActor store reads back non-null, and
            // 0 otherwise.
            if(new SaveRecord("MainActor").read(1) != null)
                mainMenuIndex = 1;
            else
                mainMenuIndex = 0;
        }
        imageLoader.loadAll();
    }

	private void loadStatusImages()
    {
        firstVisibleTab = 0;
        tabIndex = 0;
        // The width is computed and discarded.
        font.stringWidth(Strings.menuTexts[0]);
        bg1ImageId = ImageBank.load("ui_bg1");
        miscImageId = ImageBank.load("ui_misc3");
        bg2ImageId = ImageBank.load("ui_bg2");
        statusImageId = ImageBank.load("ui_status2");
        font5ImageId = ImageBank.load("ui_font5");
        status1ImageId = ImageBank.load("ui_status1");
        title1ImageId = ImageBank.load("ui_title1");
        labelFontImageId = ImageBank.load("ui_font6");
        bg3ImageId = ImageBank.load("ui_bg3");
        font1ImageId = ImageBank.load("ui_font1");
        number2ImageId = ImageBank.load("ui_number2");
        misc4ImageId = ImageBank.load("ui_misc4");
        buttonImageId = ImageBank.load("ui_button");
        title2ImageId = ImageBank.load("ui_title2");
        font4ImageId = ImageBank.load("ui_font4");
        font7ImageId = ImageBank.load("ui_font7_1");
        arrowImageId = ImageBank.load("ui_arrow");
        for(int i = 0; i < itemIconImageIds.length; i++)
            itemIconImageIds[i] = ImageBank.load(GameTables.statusImages[i]);

        DataLookup.init();
        BattleMenu.bossNameImageIds[0] = ImageBank.load(GameTables.battleImages[0]);
        imageLoader.loadAll();
    }

	private void loadMapImages()
    {
        // Clearing the bank first invalidates every image id this class held before.
        ImageBank.releaseAll();
        game.eventQueue.removeAllElements();
        mapBackgroundImageId = ImageBank.load(GameTables.shopImages[3]);
        areaImageIds = new int[PlayerData.stageProgress.length];
        // Only stages whose column 1 is not -1 get an image. It is named shopImages[0] plus the
        // stage index and stored at the slot given by stageLinks column 7, not at the stage index.
        for(int i = 0; i < areaImageIds.length; i++)
            if(PlayerData.stageProgress[i][1] != -1)
                areaImageIds[GameTables.stageLinks[i][7]] = ImageBank.load((new StringBuffer()).append(GameTables.shopImages[0]).append(i).toString());

        mapFlagImageId = ImageBank.load(GameTables.shopImages[1]);
        mapMarkImageId = ImageBank.load(GameTables.shopImages[2]);
        mapDifficultyImageId = ImageBank.load(GameTables.shopImages[4]);
        arrowImageIds[0] = ImageBank.load("ui_zjt");
        arrowImageIds[1] = ImageBank.load("ui_yjt");
        stageSelectStep = 1;
        // Equipped id less 23, floored at 0: 25 gives 2, 10 gives 0.
        currentStage = PlayerData.questIds[0] - 23 >= 0 ? PlayerData.questIds[0] - 23 : 0;
        // Music is started here only from outside a game.
        if(!inGame)
        {
            if(musicPlayer.load(musicFormat, 0))
                audioState = 2;
            handleAudioCommand((byte)1);
        }
        miscImageId = ImageBank.load("ui_misc3");
        imageLoader.loadAll();
    }

	// Key 4 moves the selection left, key 6 right, wrapping around and scrolling the visible rows.
	private void moveCityTab(int key)
    {
        // Acts only in menu step 0; keys other than 4 and 6 change nothing.
        if(menuStep != 0)
            return;
        switch(key)
        {
        case 4:
            // Left from the first entry wraps to the last and scrolls to the last page: 6 screens
            // with 4 visible rows give firstVisibleTab 2.
            tabIndex = tabIndex != 0 ? (byte)(tabIndex - 1) : (byte)(GameTables.cityScreens.length - 1);
            if(tabIndex == GameTables.cityScreens.length - 1)
                firstVisibleTab = (byte)(GameTables.cityScreens.length - visibleTabs);
            else
            if(tabIndex < firstVisibleTab && firstVisibleTab != 0)
                firstVisibleTab--;
            nextScreen = GameTables.cityScreens[tabIndex];
            break;

        case 6:
            // Right from the last entry wraps to the first and scrolls back to the top. Otherwise
            // the view moves down one row once the selection passes its bottom row.
            tabIndex = tabIndex != GameTables.cityScreens.length - 1 ? (byte)(tabIndex + 1) : 0;
            if(tabIndex == 0)
                firstVisibleTab = 0;
            else
            if(tabIndex >= firstVisibleTab + visibleTabs)
                firstVisibleTab++;
            nextScreen = GameTables.cityScreens[tabIndex];
            break;
        }
    }

	private void drawVolume(Graphics graphics)
	{
		if (inGame)
			drawCityTabs(graphics);
		RandomUtil.drawPanel(graphics, miscImageId, 80, lineHeight * 5 - 8 - 30, 80, lineHeight + 15, 2039593);
		graphics.setColor(16777215);
		graphics.drawString(Strings.menuTitles[1], 120, lineHeight * 5 - 30, 17);
		if (!inGame)
		{
			RandomUtil.drawPanel(graphics, miscImageId, 10, lineHeight * 5 - 7 - 30 + 40, 220, lineHeight * 10, 2039593);
			drawButton(graphics, 0, 216, 280, (byte)1);
		}
		graphics.setColor(16777215);
		// The volume is shown times ten, so volume 6 reads "60".
		String[] texts ={
			"音量", new StringBuffer().append(volume * 10).toString()
		};
		for (int j = 0; j < 1; j++)
		{
			// Label and value come from texts[j] and texts[j + 1], so texts must hold one more entry than
			// the number of rows.
			graphics.drawString(texts[j], 50, 110 - lineHeight / 2 + (j + 1) * 25, 17);
			graphics.drawString(texts[j + 1], 170, 110 - lineHeight / 2 + (j + 1) * 25, 17);
			// frameCounter % 6 / 2 runs 0, 0, 1, 1, 2, 2, making both arrows move outward by up to
			// 2 pixels and back.
			RandomUtil.drawArrow(graphics, 132 - frameCounter % 6 / 2, 135 + j * 25, 140 - frameCounter % 6 / 2, 128 + j * 25, 14, 5645056, 16777215);
			RandomUtil.drawArrow(graphics, 208 + frameCounter % 6 / 2, 135 + j * 25, 200 + frameCounter % 6 / 2, 128 + j * 25, 14, 5645056, 16777215);
		}
	}

	private static void drawTextPanel(Graphics graphics, boolean flag)
	{
		RandomUtil.drawPanel(graphics, miscImageId, 0, 250, 240, 70, 2039593);
		textBox.setDefaultColor(16768094);
		textBox.drawPage(graphics, 35, 320 - (lineHeight << 1) - 28, 20, -1, true);
		drawButton(graphics, 0, 216, 318, (byte)1);
		drawButton(graphics, 0, 216, 318, (byte)2);
	}

	/**
	 * Drawn along the bottom when y is 250, so the panel fills y to 320 and the two buttons sit on
	 * its lower edge at y + 70.
	 */
	private static void drawDialog(Graphics graphics, String text , int y)
	{
		// The panel image is reloaded if it was released; loadAll must finish before
		// ImageBank.images[miscImageId] is read by drawPanel.
		if (miscImageId == -1 || ImageBank.images[miscImageId] == null)
		{
			miscImageId = ImageBank.load("ui_misc3");
			imageLoader.loadAll();
		}
		RandomUtil.drawPanel(graphics, miscImageId, 0, y, 240, 70, 2039593);
		graphics.setColor(16768094);
		graphics.drawString(text, 120, y + 25, 17);
		drawButton(graphics, 0, 216, y + 70, (byte)1);
		drawButton(graphics, 0, 216, y + 70, (byte)2);
	}

	// Draws a framed portrait card; the portrait image is loaded on demand.
	public static void drawCard(Graphics graphics, int index, int x, int y)
	{
		// The card's top is 55 pixels above the y passed in: 20 here plus 35 in top below.
		y -= 20;
		if (BattleMenu.portraitImageIds[index] == -1 || ImageBank.images[BattleMenu.portraitImageIds[index]] == null)
		{
			for (int i = 0; i < BattleMenu.portraitImageIds.length; i++)
				if (i != index)
				{
					ImageBank.release(BattleMenu.portraitImageIds[i]);
					BattleMenu.portraitImageIds[i] = -1;
				}
			BattleMenu.portraitImageIds[index] = ImageBank.load(GameTables.portraitImages[index]);
			imageLoader.loadAll();
		}
		// The card is 10 pixels wider than the portrait, leaving a 5 pixel margin on each side.
		int cardWidth = ImageBank.images[BattleMenu.portraitImageIds[index]].getWidth() + 10;
		int fillColor = 2039593;
		int height = 40;
		int top = y - 35;
		graphics.setColor(fillColor);
		graphics.setClip(x + 1, top + 1, cardWidth - 2, height - 2);
		graphics.fillRect(x + 1, top + 1, cardWidth - 2, height - 2);
		for (int row = 1; row <= 1; row++)
		{
			int offset = 0;
			graphics.setClip(x, top + 16 * row, 16, 8);
			graphics.drawImage(ImageBank.images[miscImageId], x - offset - 32, top + 16 * row, 20);
			graphics.setClip(x + cardWidth - 16, top + 16 * row, 16, 8);
			graphics.drawImage(ImageBank.images[miscImageId], x + cardWidth - 16 - 64, top + 16 * row - 16, 20);
		}
		// Edge tiles are 16 wide; the last one is cut to fit. For width 50 there are two columns,
		// and column 2 gets clipWidth 50 - 16 - 32 = 2.
		for (int col = 1; col <= (cardWidth - 16) / 16; col++)
		{
			int clipWidth = 16;
			if (16 + 16 * col > cardWidth - 16)
				clipWidth = cardWidth - 16 - 16 * col;
			graphics.setClip(x + 16 * col, top + (height - 16), clipWidth, 16);
			graphics.drawImage(ImageBank.images[miscImageId], x - 48 + 16 * col, top - 16 + (height - 16), 20);
			graphics.setClip(x + 16 * col, top, clipWidth, 16);
			graphics.drawImage(ImageBank.images[miscImageId], x - 48 + 16 * col, top, 20);
		}
		graphics.setClip(x, top + (height - 16), 16, 16);
		graphics.drawImage(ImageBank.images[miscImageId], x - 32, top + (height - 16) - 16, 20);
		graphics.setClip(x + cardWidth - 16, top, 16, 16);
		graphics.drawImage(ImageBank.images[miscImageId], x + cardWidth - 16 - 64, top, 20);
		graphics.setClip(x, top, 16, 16);
		graphics.drawImage(ImageBank.images[miscImageId], x, top, 20);
		// The clip matches the portrait's bounds. Anchor 36 is BOTTOM|LEFT, so the portrait's
		// bottom edge sits 5 pixels above the card's bottom.
		graphics.setClip(x + 5, top - 5 + height - ImageBank.images[BattleMenu.portraitImageIds[index]].getHeight(), ImageBank.images[BattleMenu.portraitImageIds[index]].getWidth(), ImageBank.images[BattleMenu.portraitImageIds[index]].getHeight());
		graphics.drawImage(ImageBank.images[BattleMenu.portraitImageIds[index]], x + 5, top - 5 + height, 36);
		graphics.setClip(x + cardWidth - 16, top + (height - 16), 16, 16);
		graphics.drawImage(ImageBank.images[miscImageId], x + cardWidth - 16 - 16, top + (height - 16) - 16, 20);
		// The full 240x320 clip is restored because later drawing in the same frame assumes it.
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawStoneCount(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		RandomUtil.drawPanel(graphics, miscImageId, 30, (lineHeight << 1) - 5 + y, 123, lineHeight + 10, 2039593);
		graphics.setColor(12252926);
		graphics.drawString(new StringBuffer().append(Strings.stoneNames[tabIndex]).append("仙石").toString(), 40, (lineHeight << 1) + y, 0);
		// Slot -1 means no material, which shows as a single 0. The digit width is a tenth of the
		// number strip.
		int digitCount = materialSlot == -1 ? 1 : String.valueOf(PlayerData.items[materialSlot].count).length();
		RandomUtil.drawNumber(graphics, number2ImageId, materialSlot == -1 ? 0 : PlayerData.items[materialSlot].count, 117, (lineHeight << 1) + 6 + y, ImageBank.images[number2ImageId].getWidth() / 10, 1, digitCount, 20);
	}

	private void drawCoins(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[title1ImageId], x + 230, lineHeight * 3 + y, 24);
		graphics.setClip(x + 120, (lineHeight << 1) + ImageBank.images[font7ImageId].getHeight() / 7 + 5 + y, ImageBank.images[title1ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
		graphics.drawImage(ImageBank.images[font7ImageId], x + 130, (lineHeight << 1) + 5 + y, 20);
		int digitCount = String.valueOf(PlayerData.money).length();
		if (moneyNumberImageId == -1)
		{
			moneyNumberImageId = ImageBank.load("ui_number3");
			imageLoader.loadAll();
		}
		RandomUtil.drawNumber(graphics, moneyNumberImageId, PlayerData.money, x + 230, lineHeight * 3 + 8 + y, ImageBank.images[moneyNumberImageId].getWidth() / 10, 1, digitCount, 24);
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawStatusBars(Graphics graphics)
	{
		drawCityTabs(graphics);
		int i = 1;
		graphics.drawImage(ImageBank.images[title1ImageId], 10, 320 - lineHeight * 9, 20);
		graphics.drawImage(ImageBank.images[title1ImageId], 230, 320 - lineHeight * 14, 24);
		graphics.setClip(30, (320 - lineHeight * 9) + 1, ImageBank.images[labelFontImageId].getWidth(), ImageBank.images[labelFontImageId].getHeight() / 2);
		graphics.drawImage(ImageBank.images[labelFontImageId], 30, (320 - lineHeight * 9) + 1, 20);
		graphics.setClip(230 - ImageBank.images[title1ImageId].getWidth(), 2 + (320 - lineHeight * 14), ImageBank.images[title1ImageId].getWidth(), ImageBank.images[font1ImageId].getHeight() / 2);
		graphics.drawImage(ImageBank.images[font1ImageId], 230 - ImageBank.images[title1ImageId].getWidth(), 2 + (320 - lineHeight * 14), 20);
		if (PlayerData.upgradeLevels[0] >= 10)
			i = 2;
		RandomUtil.drawNumber(graphics, number2ImageId, PlayerData.upgradeLevels[0], 205, 4 + (320 - lineHeight * 14), ImageBank.images[number2ImageId].getWidth() / 10, 1, i, 0);
		drawCard(graphics, 0, 6, 165);
		RandomUtil.drawFrame(graphics, bg3ImageId, 230 - ImageBank.images[title1ImageId].getWidth(), 320 - (lineHeight << 4), ImageBank.images[title1ImageId].getWidth(), 25);
		graphics.setColor(16768094);
		// A title flag of -1 shows "无" instead of a title name. Either text is centred in the
		// title image's width, measured from the right edge at 230.
		if (PlayerData.titleFlags[PlayerData.selectedTitle] == -1)
			graphics.drawString("无", 230 - (ImageBank.images[title1ImageId].getWidth() - font.stringWidth("无")) / 2, lineHeight << 1, 24);
		else
			graphics.drawString(Strings.skillNames[PlayerData.selectedTitle], 230 - (ImageBank.images[title1ImageId].getWidth() - font.stringWidth(Strings.skillNames[PlayerData.selectedTitle])) / 2, lineHeight << 1, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(3361279);
		graphics.fillRect(150, 14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight()) - ImageBank.images[font5ImageId].getHeight() / 3, PlayerData.current[0] * 69 / PlayerData.maxMp[0], 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3 + 0, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 0, 20);
		int size = 1;
		if (PlayerData.current[0] >= 10)
		{
			size = 2;
			if (PlayerData.current[0] >= 100)
				size = 3;
		}
		RandomUtil.drawNumber(graphics, number2ImageId, PlayerData.current[0], 225, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3 + 0, ImageBank.images[number2ImageId].getWidth() / 10, 1, size, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(15925504);
		// Health bar width is hp * 69 / maxHp[0]; for example 40 of 80 gives 34 pixels.
		// maxHp[0] and maxMp[0] must be nonzero.
		graphics.fillRect(150, (14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight())) + 10, game.world.sprites[game.world.playerIndex].hp * 69 / PlayerData.maxHp[0], 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 20);
		size = String.valueOf(game.world.sprites[game.world.playerIndex].hp).length();
		RandomUtil.drawNumber(graphics, number2ImageId, game.world.sprites[game.world.playerIndex].hp, 225, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, ImageBank.images[number2ImageId].getWidth() / 10, 1, size, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(9436673);
		graphics.fillRect(150, (14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3)) + 15, MathUtil.scale(PlayerData.experience[0], 69, PlayerData.expToNextLevel()), 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3 + 15, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3 + 15, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - (ImageBank.images[font5ImageId].getHeight() << 1) + 15, 20);
		int barWidth = 0;
		// The clip covers only the status frame, so bar lengths past its width are cut off.
		graphics.setClip(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 320 - lineHeight * 6 - 20, ImageBank.images[statusImageId].getWidth(), ImageBank.images[statusImageId].getHeight());
		for (int k = 0; k < 3; k++)
		{
			if (k == 0)
			{
				graphics.setColor(15925504);
				// Attack is scaled against 999 and defense and agility against 100. With a
				// 90-pixel frame, attack 333 fills 30 pixels.
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.attack[0] / 999;
			}
			else if (k == 1)
			{
				graphics.setColor(13435384);
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.defense[0] / 100;
			}
			else
			{
				graphics.setColor(3361279);
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.agility[0] / 100;
			}
			graphics.fillRect(120 - (ImageBank.images[statusImageId].getWidth() >> 1), (320 - lineHeight * 6 - 20) + k * ImageBank.images[statusImageId].getHeight() / 3, barWidth, ImageBank.images[statusImageId].getHeight() / 3);
		}
		graphics.drawImage(ImageBank.images[statusImageId], 120, 320 - lineHeight * 6 - 20, 17);

		size = ImageBank.images[statusImageId].getHeight() / 3;
		char[] digits ={
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
		};
		for (int k = 0; k < 3; k++)
		{
			// Each pass clips one third-height row of font5. The image is shifted up by k thirds
			// so that row k shows through.
			graphics.setClip(50, 315 - lineHeight * 3 - 72 + k * size, 48, ImageBank.images[font5ImageId].getHeight() / 3);

			graphics.drawImage(ImageBank.images[font5ImageId], 50, 320 - lineHeight * 3 - 72 + k * size - 5 - ImageBank.images[font5ImageId].getHeight() / 3 * k, 20);
			if (k == 0)
			{
				i = PlayerData.attack[0];
			}
			else if (k == 1)
			{
				i = PlayerData.defense[0];
			}
			else
			{
				i = PlayerData.agility[0];
			}
			// digits maps the characters '0' to '9' onto the ten glyphs of the number strip.
			RandomUtil.drawDigits(graphics, ImageBank.images[number2ImageId], 130, 318 - lineHeight * 3 - 72 + k * size, 0, 1, digits, String.valueOf(i));
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
		graphics.setColor(16768094);
		graphics.drawString("按确定进入称号系统", 120, 320 - lineHeight, 33);
	}

	private void drawMap(Graphics graphics)
	{
		// Step 0 draws nothing, so the map keeps whatever the last frame left on screen.
		if (stageSelectStep == 0)
			return;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(3323354);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[mapBackgroundImageId], 0, 0, 0);
		// A flag is drawn on every area whose progress entry [1] is -1.
		for (int j = 0; j < PlayerData.stageProgress.length; j++)
			if (PlayerData.stageProgress[j][1] == -1)
				graphics.drawImage(ImageBank.images[mapFlagImageId], GameTables.stageLinks[j][1], GameTables.stageLinks[j][2], 3);
		// Node 0 is the home city and gets no marker. Node columns 1 and 2 hold the marker
		// position, 7 the area image, and 8 and 9 where that image is drawn.
		if (currentStage != 0)
			graphics.drawImage(ImageBank.images[mapMarkImageId], GameTables.stageLinks[currentStage][1], GameTables.stageLinks[currentStage][2], 3);
		graphics.drawImage(ImageBank.images[areaImageIds[GameTables.stageLinks[currentStage][7]]], GameTables.stageLinks[currentStage][8], GameTables.stageLinks[currentStage][9], 0);
		if (currentStage != 0 && stageSelectStep == 2)
		{
			// Entry [1] is the highest row shown and [0] is the selected row. The list is drawn 15
			// pixels lower when [1] is 1.
			int listY = 30 + (PlayerData.stageProgress[currentStage][1] == 1 ? 15 : 0);
			RandomUtil.drawPanel(graphics, miscImageId, 80, 80, 80, 120, 2039593);
			graphics.drawImage(ImageBank.images[arrowImageIds[0]], 101, listY + 80 + 20 * PlayerData.stageProgress[currentStage][0], 24);
			graphics.drawImage(ImageBank.images[arrowImageIds[1]], 105 + ImageBank.images[mapDifficultyImageId].getWidth() / 3 + 3, listY + 80 + 20 * PlayerData.stageProgress[currentStage][0], 20);
			for (int row = 0; row <= PlayerData.stageProgress[currentStage][1]; row++)
			{
				graphics.setClip(105, listY + 80 + 20 * row, ImageBank.images[mapDifficultyImageId].getWidth() / 3, ImageBank.images[mapDifficultyImageId].getHeight());
				// Each row draws its own third of the row image.
				graphics.drawImage(ImageBank.images[mapDifficultyImageId], 105 - row * ImageBank.images[mapDifficultyImageId].getWidth() / 3, listY + 80 + 20 * row, 0);
			}
		}
		RandomUtil.drawPanel(graphics, miscImageId, 0, 270, 240, 50, 2039593);
		graphics.setColor(16768094);
		String label = "回到主城-翼州城";
		if (currentStage != 0)
			label = new StringBuffer().append(Strings.areaNames[currentStage - 1]).append("-").append("建议等级").append(Strings.areaLevels[currentStage] + (PlayerData.stageProgress[currentStage][0] << 3)).toString();
		graphics.drawString(label, 120, 320 - (lineHeight << 1), 17);
		drawButton(graphics, 0, 216, 318, (byte)1);
	}

	private void updateMainMenu()
	{
		handleAudioCommand((byte)1);
		if (!inGame)
		{
			// Each slot moves one step per call toward 2 while it is highlighted (menuPage + j ==
			// menuIndex) and toward -2 otherwise. The value stays within -2 to 2.
			for (int j = 0; j < optionLift.length; j++)
				if (menuPage + j == menuIndex)
				{
					if (optionLift[j] < 2)
						optionLift[j]++;
				}
				else if (optionLift[j] > -2)
					optionLift[j]--;
			// Every 15 frames a new group of particles is put into a free sparkGroups slot.
			if (frameCounter % 15 == 0)
			{
				int spawnX = RandomUtil.randomInt(240) - 50;
				int lastRow = 1;
				int slot = -1;
				// The first null entry is a free slot. When none is free, no group is spawned on
				// this tick.
				for (int s = 0; s < sparkGroups.length; s++)
					if (sparkGroups[s] == null)
					{
						sparkGroups[s] = new int[lastRow + 1][6];
						slot = s;
						break;
					}
				if (slot >= 0)
				{
					// Both rows start at the same x, from -50 to 189, and at y -50 above the
					// screen. Field 2 is 0 to 14, field 3 is 0 to 9, field 4 is 100 to 104 and
					// field 5 is 0 to 2.
					for (int row = 0; row < lastRow + 1; row++)
					{
						sparkGroups[slot][row][0] = spawnX;
						sparkGroups[slot][row][1] = -50;
						sparkGroups[slot][row][2] = RandomUtil.randomInt(15);
						sparkGroups[slot][row][3] = RandomUtil.randomInt(10);
						sparkGroups[slot][row][4] = RandomUtil.randomInt(5) + 100;
						sparkGroups[slot][row][5] = RandomUtil.randomInt(3);
						// When field 2 rolls 0, it becomes 1 about a third of the time, -1 another
						// third, and otherwise stays 0.
						if (sparkGroups[slot][row][2] == 0)
						{
							int roll;
							if ((roll = RandomUtil.randomInt(100)) < 33)
								sparkGroups[slot][row][2]++;
							else if (roll < 66)
								sparkGroups[slot][row][2]--;
						}
					}
					return;
				}
			}
			return;
		}
	}

	// After a short countdown, resets the battle state for the next round.
	private void updateStartCountdown()
	{
		// -1 means no countdown. The value starts counting up on each call and keeps rising past
		// 5, so the reset below runs once per start.
		if (startCountdown > -1)
		{
			startCountdown++;
			if (startCountdown == 5)
			{
				BattleMenu.waveCleared = false;
				if (BattleMenu.chargeActive)
				{
					nextScreen = -7;
					// On retry the stage becomes 100 plus the challenge index, and the enemy, item and
					// effect flags are reallocated as all zero.
					BattleMenu.currentLevel = (short)(100 + challengeIndex);
					BattleMenu.phase = -2;
					BattleMenu.scrollY = -30;
					BattleMenu.killExperience = 0;
					BattleMenu.killCount = 0;
					BattleMenu.combo = 0;
					BattleMenu.hits = 0;
					BattleMenu.misses = 0;
					PlayerData.current[0] = 0;
					for (int i = 0; i < BattleMenu.resultStats.length; i++)
						BattleMenu.resultStats[i] = 0;
					BattleMenu.firstSpawnTypes = new byte[BattleMenu.firstSpawnTypeCount];
					BattleMenu.secondSpawnTypes = new byte[BattleMenu.secondSpawnTypeCount];
					BattleMenu.extraSpawnTypes = new byte[BattleMenu.extraSpawnTypeCount];
					BattleMenu.waveLevel = 0;
				}
				else
				{
					nextScreen = -7;
					BattleMenu.phase = -1;
					BattleMenu.killExperience = 0;
					BattleMenu.killCount = 0;
					BattleMenu.combo = 0;
					BattleMenu.hits = 0;
					BattleMenu.misses = 0;
					PlayerData.current[0] = 0;
					for (int i = 0; i < BattleMenu.resultStats.length; i++)
						BattleMenu.resultStats[i] = 0;
					// Without a retry the flag arrays are kept, and only the wave is set back to
					// the challenge index.
					BattleMenu.waveLevel = (byte)(0 + challengeIndex);
				}
			}
		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen.
	 */
	protected final void hideNotify()
	{
		hidden = true;
		if (soundEnabled)
			handleAudioCommand((byte)2);
		if (inGame)
		{
			BattleMenu.hasInput = false;
			visiblePlayTime += frameTime - lastShowTime;
			if (game.currentState == 41)
			{
				// Every key state is set to -1 so no key stays held while the canvas is hidden.
				for (int i = 0; i < BattleMenu.directionKeys.length; i++)
					BattleMenu.directionKeys[i] = -1;
			}
		}
		// Screen -10 is not stored as the screen to return to, so a second hide keeps the screen
		// saved by the first.
		if (screenId != -10)
			previousScreenId = screenId;
		nextScreen = -10;
	}

    /**
     * One frame of the game. lastKeyAction is -1 when no key arrived, and keyQueue holds further
     * key entries. Key handling only sets nextScreen; the switch itself happens later in the
     * same frame, before the update and the drawing, so a newly entered screen is updated and
     * drawn on the frame it is entered.
     */
    protected final void paint(Graphics graphics) {
        // Every screen reads the queue from the start. The length is cleared after the key switch.
        keyQueueIndex = 0;
        // key handling for the current screen
        keys: switch (screenId) {
            case -19:
                // Keys are taken only while startCountdown is below 0. Setting it to 0 on the last step
                // stops further input on this screen.
                if (lastKeyAction > -1 && startCountdown <= -1) {
                    switch (lastKeyAction) {
                        case 2:
                            // challengeStep runs from 0 to 2. Up steps back, down steps forward, and
                            // confirm acts only on step 2.
                            if (challengeStep > 0) {
                                challengeStep--;
                            }
                            break;
                        case 5:
                        case 10:
                            if (challengeStep == 2) {
                                startCountdown = 0;
                            }
                            break;
                        case 8:
                            if (challengeStep < 2) {
                                challengeStep++;
                            }
                            break;
                        case 11:
                            // Back goes to -17 while a charge is active, otherwise to the stage
                            // select.
                            if (BattleMenu.chargeActive) {
                                nextScreen = -17;
                                break;
                            }
                            nextScreen = -13;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -18:
                if (lastKeyAction > -1) {
                    nextScreen = -13;
                }
                break;
            case -17:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            // challengeIndex wraps over 0..4: up from 0 gives 4, and down from 4
                            // gives 0.
                            challengeIndex--;
                            if (challengeIndex < 0) {
                                challengeIndex = 4;
                            }
                            break;
                        case 5:
                        case 10:
                            nextScreen = -19;
                            break;
                        case 8:
                            challengeIndex++;
                            if (challengeIndex > 4) {
                                challengeIndex = 0;
                            }
                            break;
                        case 11:
                            nextScreen = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -16:
                if (lastKeyAction > -1) {}
                break;
            case -15:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            optionIndex--;
                            // The highlight is set to 4 and lowered by one each frame in the
                            // update, so the arrow flash lasts four frames. optionIndex wraps over
                            // 0..4.
                            upHighlight = 4;
                            if (optionIndex < 0) {
                                optionIndex = 4;
                            }
                            break;
                        case 4:
                        case 6:
                            // optionToggle alternates between 0 and 1 on left or right.
                            optionToggle++;
                            optionToggle %= 2;
                            break;
                        case 8:
                            optionIndex++;
                            downHighlight = 4;
                            if (optionIndex > 4) {
                                optionIndex = 0;
                            }
                            break;
                        case 11:
                            nextScreen = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -13:
                if (lastKeyAction > -1) {
                    // direction stays -1 when there is no move. 7 means start the stage. Any other
                    // value indexes stageLinks[currentStage] as a neighbour.
                    int direction = -1;
                    switch (lastKeyAction) {
                        case 2:
                            // In step 1 the keys move between stages. In step 2 up and down set
                            // the difficulty in stageProgress[currentStage][0].
                            if (stageSelectStep == 1) {
                                direction = 3;
                                break;
                            }
                            if (stageSelectStep == 2) {
                                // The difficulty is clamped at 0: at 0 an up press gives -1, which
                                // is set back to 0.
                                PlayerData.stageProgress[currentStage][0] = --PlayerData.stageProgress[currentStage][0] < 0
                                        ? (byte) 0 : PlayerData.stageProgress[currentStage][0];
                            }
                            break;
                        case 4:
                            if (stageSelectStep == 1) {
                                direction = 5;
                            }
                            break;
                        case 5:
                        case 10:
                            // Stage 0, and stages whose progress[1] is 0, start at once. Other
                            // stages go from step 0 to 1 (starting music) and then from 1 to 2.
                            // Confirm in step 2 starts the stage.
                            if (currentStage != 0 && PlayerData.stageProgress[currentStage][1] != 0 && stageSelectStep != 2) {
                                if (stageSelectStep == 1) {
                                    stageSelectStep = 2;
                                    break;
                                }
                                if (stageSelectStep == 0) {
                                    stageSelectStep = 1;
                                    if (musicPlayer.load(musicFormat, 0)) {
                                        audioState = 2;
                                    }
                                    handleAudioCommand((byte) 1);
                                }
                                break;
                            }
                            direction = 7;
                            break;
                        case 6:
                            if (stageSelectStep == 1) {
                                direction = 6;
                            }
                            break;
                        case 8:
                            if (stageSelectStep == 1) {
                                direction = 4;
                                break;
                            }
                            if (stageSelectStep == 2) {
                                // The difficulty is clamped at stageProgress[currentStage][1].
                                // With a maximum of 3, a down press at 3 gives 4, which is set
                                // back to 3.
                                PlayerData.stageProgress[currentStage][0] = ++PlayerData.stageProgress[currentStage][0] > PlayerData.stageProgress[currentStage][1]
                                        ? PlayerData.stageProgress[currentStage][1] : PlayerData.stageProgress[currentStage][0];
                            }
                            break;
                        case 11:
                            // Back from step 0 returns to gameplay at the level game already
                            // holds. Back from step 2 returns to step 1. Step 1 ignores back.
                            if (stageSelectStep == 0) {
                                nextScreen = -7;
                                BattleMenu.currentLevel = (short) game.previousLevel;
                                break;
                            }
                            if (stageSelectStep == 2) {
                                stageSelectStep--;
                            }
                            break;
                        default:
                            break;
                    }
                    // move to a linked stage that is open
                    if (direction != -1 && direction != 7 && GameTables.stageLinks[currentStage][direction] != -1
                            && PlayerData.stageProgress[GameTables.stageLinks[currentStage][direction]][1] != -1) {
                        // A link of -1 means there is no neighbour. A progress[1] of -1 marks a
                        // locked stage, which cannot be entered.
                        currentStage = GameTables.stageLinks[currentStage][direction];
                    }
                    System.out.println(new StringBuffer("curSelectStage=").append(currentStage).toString());
                    if (direction == 7) {
                        // Column 10 of stageLinks holds the level to start. The difficulty comes
                        // from the chosen stage's progress[0].
                        BattleMenu.currentLevel = (short) GameTables.stageLinks[currentStage][10];
                        enterMainMenu();
                        startLoading();
                        BattleMenu.waveLevel = 0;
                        BattleMenu.entryMarkerId = -1;
                        // Combo counts, flash and target are cleared so the new stage starts
                        // without them.
                        for (int i = 0; i < BattleMenu.resultStats.length; i++) {
                            BattleMenu.resultStats[i] = 0;
                        }
                        inGame = false;
                        nextScreen = -7;
                        difficulty = PlayerData.stageProgress[currentStage][0];
                    }
                }
                break;
            case -11:
                if (lastKeyAction > -1) {}
                break;
            case -10:
                if (lastKeyAction > -1) {
                    if (previousScreenId == -7) {
                        // Setting screenId as well as nextScreen makes the two equal, so the
                        // leave and enter blocks below are skipped and enterGameplay does not run
                        // again. The battle continues exactly where the pause left it.
                        screenId = previousScreenId;
                        nextScreen = previousScreenId;
                        if (soundEnabled) {
                            handleAudioCommand((byte) 1);
                        }
                        break;
                    }
                    nextScreen = previousScreenId;
                }
                break;
            case -8:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            // dialogType 0 resets upgrade slot 0 to level 1. Type 1 is the exit
                            // dialog. Type 2 leaves the current game for the main menu.
                            switch (dialogType) {
                                case 0:
                                    menuPage = menuIndex;
                                    rankIndex = 0;
                                    PlayerData.upgradeLevels[0] = 1;
                                    PlayerData.experience[0] = 0;
                                    break;
                                case 1:
                                    // Exit takes two confirms. The first shows the end screen. The
                                    // second hands a URL to platformRequest and ends the MIDlet.
                                    if (!showEndScreen) {
                                        showEndScreen = true;
                                        break;
                                    }
                                    try {
                                        midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                                    } catch (Exception e) {
                                        // A failed platform request is ignored so the exit still
                                        // goes ahead.
                                        e.toString();
                                    }
                                    running = false;
                                    midlet.destroyApp(true);
                                    break;
                                case 2:
                                    game.release();
                                    inGame = false;
                                    nextScreen = -6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            switch (dialogType) {
                                case 0:
                                    nextScreen = -6;
                                    break;
                                case 1:
                                    // Back on the end screen also quits. Before the end screen,
                                    // back returns to the main menu.
                                    if (showEndScreen) {
                                        running = false;
                                        midlet.destroyApp(true);
                                        break;
                                    }
                                    nextScreen = -6;
                                    break;
                                case 2:
                                    // Back from the leave-game dialog returns to the city screen
                                    // for tabIndex.
                                    nextScreen = GameTables.cityScreens[tabIndex];
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -7:
                if (lastKeyAction > -1) {
                    game.handleKey(lastKeyAction);
                }
                // Every queued key goes to the game in order. The queue is cleared after the
                // switch.
                while (keyQueueIndex < keyQueueLength) {
                    int key = keyQueue[keyQueueIndex++];
                    game.releaseDirectionKey(key);
                }
                break;
            case -6:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (inGame) {
                                // The in-game menu wraps over gameMenuItems: up from item 0 goes
                                // to the last item, and down from the last goes to 0.
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = (byte) (Strings.gameMenuItems.length - 1);
                                }
                            }
                            break;
                        case 4:
                            // Left and right cycle the options only while no question is open.
                            // Left from index 0 wraps to the last option, and right from the last
                            // wraps to 0.
                            if (!inGame && menuStep == 0) {
                                if (mainMenuIndex == 0) {
                                    mainMenuIndex = mainMenuOptions.length - 1;
                                } else {
                                    mainMenuIndex--;
                                }
                            }
                            break;
                        case 5:
                        case 10: {
                            if (inGame) {
                                // In-game items: 0 returns to gameplay, 1 opens screen 5, 2 the
                                // volume screen, 3 text pages 1, and 4 the leave-game dialog.
                                switch (menuIndex) {
                                    case 0:
                                        nextScreen = -7;
                                        break;
                                    case 1:
                                        nextScreen = 5;
                                        break;
                                    case 2:
                                        nextScreen = 2;
                                        break;
                                    case 3:
                                        nextScreen = 1;
                                        break;
                                    case 4:
                                        dialogType = 2;
                                        nextScreen = -8;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            SaveRecord record = new SaveRecord("MainActor");
                            // The switch reads the option value, not the position, so
                            // mainMenuOptions can hold any subset of options in any order.
                            switch (mainMenuOptions[mainMenuIndex]) {
                                case 0: {
                                    boolean startNew = false;
                                    // Record 1 of "MainActor" marks an existing save. With such a
                                    // save, the first confirm only opens the question (menuStep
                                    // 1). The second confirm, made while menuStep is 1, starts the
                                    // new game.
                                    if (record.read(1) != null && menuStep == 0) {
                                        // an existing save would be overwritten: ask first
                                        menuStep = 1;
                                        textBox.setDefaultColor(16768094);
                                        textBox.setText("\u6e38\u620f\u8fdb\u7a0b\u4e2d\u5c06\u8986\u76d6\u4e4b\u524d\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f");
                                        buttonImageId = ImageBank.load("ui_button");
                                        imageLoader.loadAll();
                                    } else {
                                        startNew = true;
                                    }
                                    if (startNew) {
                                        nextScreen = 3;
                                        // fadeLevel 7 counts down once per frame outside gameplay,
                                        // so this fade lasts seven frames.
                                        game.fadeMode = 2;
                                        game.fadeLevel = 7;
                                        menuStep = 0;
                                        ItemTable.reset();
                                        PlayerData.reset();
                                        pickOfferedTasks();
                                        GameTables.challengeActive = false;
                                        resetForumRewards();
                                        resetSession();
                                        claimedScore = 0;
                                        GameTables.runScore = 0;
                                        GameTables.runTime = 0;
                                        GameTables.runKills = 0;
                                        // An existing "Item" record restores the sell state into
                                        // the fresh game.
                                        if (new SaveRecord("Item").read(1) != null) {
                                            loadItems();
                                        }
                                    }
                                    break;
                                }
                                case 1:
                                    GameTables.challengeActive = false;
                                    // Without record 1 there is nothing to continue, so a message
                                    // is shown and the menu stays.
                                    if (record.read(1) == null) {
                                        MessageBox.show("\u6ca1\u6709\u8bb0\u5f55");
                                        break;
                                    }
                                    // Continue always starts in level 0.
                                    continuedSave = 1;
                                    PlayerData.load();
                                    game.fadeMode = 2;
                                    game.fadeLevel = 7;
                                    BattleMenu.currentLevel = 0;
                                    BattleMenu.entryMarkerId = -1;
                                    nextScreen = -7;
                                    resetSession();
                                    break;
                                case 2:
                                    if (record.read(1) == null) {
                                        MessageBox.show("\u6ca1\u6709\u8bb0\u5f55");
                                        break;
                                    }
                                    PlayerData.load();
                                    game.fadeMode = 2;
                                    game.fadeLevel = 7;
                                    GameTables.challengeActive = true;
                                    // Challenge mode loads the saved player and starts in level
                                    // 101.
                                    BattleMenu.currentLevel = 101;
                                    BattleMenu.entryMarkerId = -1;
                                    PlayerData.challengeMode = 1;
                                    for (int i = 0; i < BattleMenu.resultStats.length; i++)
                                        BattleMenu.resultStats[i] = 0;
                                    nextScreen = -7;
                                    break;
                                case 3:
                                    nextScreen = 1;
                                    break;
                                case 4:
                                    dialogType = 1;
                                    nextScreen = -8;
                                    break;
                                // Option 5 opens the exit dialog with the end screen already
                                // showing, so one more confirm or back quits.
                                case 5:
                                    dialogType = 1;
                                    showEndScreen = true;
                                    nextScreen = -8;
                                    break;
                                case 6:
                                    nextScreen = 2;
                                    break;
                                case 7:
                                    chooser.showCatalog();
                                    break;
                                case 9: {
                                    String[] titles = {"\u6392\u884c\u699c"};
                                    chooser.storeRankings(titles, 1, 1024);
                                    chooser.showRankingPage();
                                    break;
                                }
                                case 10:
                                    nextScreen = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 6:
                            if (!inGame && menuStep == 0) {
                                if (mainMenuIndex == mainMenuOptions.length - 1) {
                                    mainMenuIndex = 0;
                                } else {
                                    mainMenuIndex++;
                                }
                            }
                            break;
                        case 8:
                            if (inGame) {
                                menuIndex++;
                                if (menuIndex > Strings.gameMenuItems.length - 1) {
                                    menuIndex = 0;
                                }
                            }
                            break;
                        case 11:
                            // Back only closes the overwrite question; it does not leave the menu.
                            if (menuStep == 1) {
                                menuStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -5:
                if (lastKeyAction > -1) {
                    nextScreen = -6;
                    menuIndex = 1;
                    menuPage = 1;
                }
                break;
            case -3:
                // Input is taken only once the fade has finished. Confirm turns sound on and back
                // turns it off; both start level 200 in cutscene mode.
                if (lastKeyAction > -1 && fadeCounter == 0) {
                    boolean chosen = false;
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            soundEnabled = true;
                            chosen = true;
                            break;
                        case 11:
                            soundEnabled = false;
                            chosen = true;
                            break;
                        default:
                            break;
                    }
                    if (chosen) {
                        BattleMenu.currentLevel = 200;
                        nextScreen = -7;
                        GameTables.mode = 1;
                    }
                }
                break;
            case -2:
                // Skipping goes straight to level 200 in cutscene mode, the same as when the logos
                // run out. It acts only while fadeCounter is 0.
                if (lastKeyAction > -1 && fadeCounter == 0) {
                    BattleMenu.currentLevel = 200;
                    nextScreen = -7;
                    GameTables.mode = 1;
                }
                break;
            case 1:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 4:
                            // Paging wraps and works only with more than one page. With three
                            // pages, left from page 0 shows page 2.
                            if (textBox.getPageCount() > 1) {
                                textScroll--;
                                if (textScroll < 0) {
                                    textScroll = textBox.getPageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textBox.getPageCount() > 1) {
                                textScroll++;
                                if (textScroll > textBox.getPageCount() - 1) {
                                    textScroll = 0;
                                }
                            }
                            break;
                        case 11:
                            // In gameplay, back frees the text image and returns to the city
                            // screen. From the front end it returns to the main menu.
                            if (inGame) {
                                ImageBank.release(helpImageId);
                                helpImageId = -1;
                                nextScreen = GameTables.cityScreens[tabIndex];
                                break;
                            }
                            nextScreen = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 4:
                            // Volume moves in steps of 2 within 0..10. Repeated right presses from
                            // 6 give 8, 10, 10.
                            if ((volume -= 2) <= 0) {
                                volume = 0;
                            }
                            musicPlayer.setVolume(volume);
                            break;
                        case 6:
                            if ((volume += 2) >= 10) {
                                volume = 10;
                            }
                            musicPlayer.setVolume(volume);
                            break;
                        // Only action 10 leaves this screen. A volume of 0 also turns sound off
                        // and stops the music when audioState is 1.
                        case 10:
                            if (volume > 0) {
                                soundEnabled = true;
                            } else {
                                soundEnabled = false;
                                if (audioState == 1) {
                                    audioState = 2;
                                    musicPlayer.stop();
                                }
                            }
                            if (inGame) {
                                ImageBank.release(helpImageId);
                                helpImageId = -1;
                                ImageBank.collect();
                                nextScreen = GameTables.cityScreens[tabIndex];
                                break;
                            }
                            nextScreen = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (lastKeyAction > -1) {
                    game.turnTextPage(lastKeyAction);
                }
                // The story screen uses only the last action. Queued entries are skipped.
                while (keyQueueIndex < keyQueueLength) {
                    keyQueueIndex++;
                }
                break;
            case 4:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 4:
                            if (textBox.getPageCount() > 1) {
                                textScroll--;
                                if (textScroll < 0) {
                                    textScroll = textBox.getPageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textBox.getPageCount() > 1) {
                                textScroll++;
                                if (textScroll > textBox.getPageCount() - 1) {
                                    textScroll = 0;
                                }
                            }
                            break;
                        case 11:
                            ImageBank.release(helpImageId);
                            helpImageId = -1;
                            nextScreen = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    switch (key) {
                        case 5:
                        case 10:
                            // Confirm opens the title list 14. Back returns to gameplay.
                            nextScreen = 14;
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    switch (key) {
                        case 2:
                            cursor.move(2);
                            break;
                        case 5:
                        case 10:
                            if (PlayerData.talentPoints * 0 + 1 > 0 && PlayerData.talentLevels[cursor.index] * 0 + 1 != 0) {
                                if (cursor.index * 0 <= 6) {
                                    if (PlayerData.talentLevels[cursor.index] * 0 < 10) {
                                        PlayerData.talentLevels[cursor.index] += 10;
                                        PlayerData.talentPoints -= 0;
                                        PlayerData.talentTotal += 10;
                                        textBox.setText(DataLookup.talentText((byte) cursor.index));
                                        MessageBox.show("\u4fee\u70bc\u6210\u529f");
                                        break;
                                    }
                                    MessageBox.show("\u4fee\u70bc\u5df2\u6ee1");
                                    break;
                                }
                                if (cursor.index * 0 <= 11) {
                                    if (PlayerData.talentLevels[cursor.index] * 0 < 5) {
                                        PlayerData.talentLevels[cursor.index] += 10;
                                        PlayerData.talentPoints -= 0;
                                        PlayerData.talentTotal += 10;
                                        textBox.setText(DataLookup.talentText((byte) cursor.index));
                                        MessageBox.show("\u4fee\u70bc\u6210\u529f");
                                        break;
                                    }
                                    MessageBox.show("\u4fee\u70bc\u5df2\u6ee1");
                                }
                                break;
                            }
                            if (PlayerData.talentLevels[cursor.index] == 0) {
                                MessageBox.show("\u672a\u6253\u901a");
                                break;
                            }
                            MessageBox.show("\u5929\u8d4b\u70b9\u4e0d\u591f");
                            break;
                        case 8:
                            cursor.move(8);
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                    // After any key the description follows the cursor. A talent at level 0 shows
                    // a placeholder instead.
                    if (PlayerData.talentLevels[cursor.index] == 0) {
                        textBox.setText("????");
                    } else {
                        textBox.setText(DataLookup.talentText((byte) cursor.index));
                    }
                }
                break;
            case 7:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    switch (key) {
                        case 2:
                            // menuStep 0 browses the list. menuStep 1 is a two-choice prompt in
                            // which up and down flip selectedRow between 0 and 1.
                            if (menuStep == 0) {
                                cursor.move(2);
                                // Negative listEntries values are empty slots and have no
                                // description.
                                if (listEntries[cursor.index] >= 0) {
                                    textBox.setText(Strings.itemDescriptions[PlayerData.items[listEntries[cursor.index]].typeId]);
                                }
                                break;
                            }
                            selectedRow = selectedRow == 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 1 && selectedRow == 0) {
                                // Category 12 items are refused while currentLevel is 0.
                                if (BattleMenu.currentLevel == 0 && PlayerData.items[listEntries[cursor.index]].category == 12) {
                                    MessageBox.show("\u5df2\u5728\u4e3b\u57ce");
                                } else {
                                    applyReward(PlayerData.items[listEntries[cursor.index]].typeId,
                                            PlayerData.items[listEntries[cursor.index]].category);
                                    // For stackable items the cursor is refreshed after removal,
                                    // before the description is read again.
                                    if (PlayerData.items[listEntries[cursor.index]].stackable == 1) {
                                        PlayerData.removeItem(listEntries[cursor.index], 1);
                                        cursor.refresh(cursor.index);
                                        textBox.setText(Strings.itemDescriptions[PlayerData.items[listEntries[cursor.index]].typeId]);
                                    } else {
                                        PlayerData.removeItem(listEntries[cursor.index], 1);
                                    }
                                }
                            }
                            // This also runs after the use branch. From step 1 it always returns
                            // to 0. From step 0, only typeId 0..5 or 21 opens the prompt.
                            if (listEntries[cursor.index] >= 0) {
                                menuStep = menuStep == 0 && (PlayerData.items[listEntries[cursor.index]].typeId <= 5
                                        || PlayerData.items[listEntries[cursor.index]].typeId == 21) ? (byte) 1 : (byte) 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                cursor.move(8);
                                if (listEntries[cursor.index] >= 0) {
                                    textBox.setText(Strings.itemDescriptions[PlayerData.items[listEntries[cursor.index]].typeId]);
                                }
                                break;
                            }
                            selectedRow = selectedRow == 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreen = -7;
                                break;
                            }
                            // Back in the prompt closes it and resets the choice. Back while
                            // browsing returns to gameplay.
                            menuStep = 0;
                            selectedRow = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                if (lastKeyAction > -1) {
                    handleEquipKey(lastKeyAction);
                }
                break;
            case 9:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    // The selection moves only while no quantity dialog is open.
                    if (menuStep == 0) {
                        moveCityTab(key);
                    }
                    handleShopKey(key);
                }
                // Each queued entry sets pressedArrow back to -1, clearing the arrow highlight set
                // by the left and right keys.
                while (keyQueueIndex < keyQueueLength) {
                    keyQueueIndex++;
                    pressedArrow = -1;
                }
                break;
            case 10:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    int previousTask = taskIndex;
                    switch (key) {
                        case 2:
                            taskIndex = 0;
                            break;
                        case 8:
                            taskIndex = 1;
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                    // The text changes only when the task row changed and that row holds a quest;
                    // -1 means none.
                    if (previousTask != taskIndex && PlayerData.questIds[taskIndex] != -1) {
                        textBox.setText(getTaskLabel(PlayerData.questIds[taskIndex]));
                    }
                }
                break;
            case 11:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    switch (key) {
                        case 2:
                            if (menuStep == 0) {
                                if (selectedRow != 0) {
                                    selectedRow--;
                                }
                                if (selectedRow == Strings.systemMenuItems.length - 1) {
                                    // scrollOffset is the first visible row, and selectedRow is kept
                                    // between scrollOffset and scrollOffset + visibleMenuRows - 1. On entry
                                    // visibleMenuRows is the whole list, so scrollOffset normally stays 0.
                                    scrollOffset = (byte) (Strings.systemMenuItems.length - visibleMenuRows);
                                    break;
                                }
                                if (selectedRow < scrollOffset && scrollOffset != 0) {
                                    scrollOffset--;
                                }
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (selectedRow != Strings.systemMenuItems.length - 1) {
                                    selectedRow++;
                                }
                                if (selectedRow == 0) {
                                    scrollOffset = 0;
                                    break;
                                }
                                if (selectedRow >= scrollOffset + visibleMenuRows) {
                                    scrollOffset++;
                                }
                            }
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 12:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveCityTab(key);
                    switch (key) {
                        case 2:
                            if (menuStep == 0) {
                                if (selectedRow != 0) {
                                    selectedRow--;
                                }
                                if (selectedRow == Strings.pauseMenuItems.length - 1) {
                                    scrollOffset = (byte) (Strings.pauseMenuItems.length - visibleMenuRows);
                                    break;
                                }
                                if (selectedRow < scrollOffset && scrollOffset != 0) {
                                    scrollOffset--;
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            // Pause options by value: 0 opens the save screen 57, 1 the volume
                            // screen, 2 text pages 1, 3 returns to gameplay, and 4 opens the
                            // leave-game dialog.
                            switch (pauseMenuOptions[selectedRow]) {
                                case 0:
                                    nextScreen = 57;
                                    break;
                                case 1:
                                    nextScreen = 2;
                                    break;
                                case 2:
                                    nextScreen = 1;
                                    break;
                                case 3:
                                    nextScreen = -7;
                                    break;
                                case 4:
                                    dialogType = 2;
                                    nextScreen = -8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (selectedRow != Strings.pauseMenuItems.length - 1) {
                                    selectedRow++;
                                }
                                if (selectedRow == 0) {
                                    scrollOffset = 0;
                                    break;
                                }
                                if (selectedRow >= scrollOffset + visibleMenuRows) {
                                    scrollOffset++;
                                }
                            }
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 14:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            cursor.move(2);
                            if (PlayerData.titleFlags[cursor.index] == -1) {
                                textBox.setText(Strings.lockedTitles[cursor.index]);
                                // Up and down only move the cursor and refresh the text. break
                                // keys leaves before the return to screen 5 below. Confirm stores
                                // the title and back keeps the old one, and both reach that
                                // return.
                                break keys;
                            }
                            textBox.setText(Strings.titleDescriptions[cursor.index]);
                            break keys;
                        case 5:
                        case 10:
                            PlayerData.selectedTitle = (byte) cursor.index;
                            break;
                        case 8:
                            cursor.move(8);
                            if (PlayerData.titleFlags[cursor.index] == -1) {
                                textBox.setText(Strings.lockedTitles[cursor.index]);
                                break keys;
                            }
                            textBox.setText(Strings.titleDescriptions[cursor.index]);
                            break keys;
                        case 11:
                            break;
                        default:
                            break keys;
                    }
                    nextScreen = 5;
                }
                break;
            case 16:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (menuStep == 0) {
                                if (selectedRow != 0) {
                                    selectedRow--;
                                }
                                if (selectedRow == Strings.smithyItems.length) {
                                    scrollOffset = (byte) (Strings.smithyItems.length - visibleMenuRows);
                                } else if (selectedRow < scrollOffset && scrollOffset != 0) {
                                    scrollOffset--;
                                }
                                System.out.println(new StringBuffer("MenuStep=").append(menuStep).append("MenuIndex2=")
                                        .append(selectedRow).append("topIndex=").append(scrollOffset).toString());
                            }
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 0) {
                                // Rows 0 and 1 open screen 17, where selectedRow keeps the choice.
                                // Row 2 asks to upgrade the smithy while it is below level 5.
                                // Other rows return to gameplay.
                                if (selectedRow != 0 && selectedRow != 1) {
                                    if (selectedRow == 2) {
                                        if (PlayerData.smithyLevel < 5) {
                                            menuStep++;
                                        }
                                        break;
                                    }
                                    nextScreen = -7;
                                    break;
                                }
                                nextScreen = 17;
                                break;
                            }
                            if (menuStep == 1) {
                                // The smithy upgrade price is (smithyLevel * 10 - 8) * 625 /
                                // priceDivisor. Level 1 pays 2 * 625 = 1250 and level 2 pays 12 *
                                // 625 = 7500, both before the divisor. The same expression is used
                                // for the check, the charge and the total spent, so all three must
                                // change together.
                                if (PlayerData.money >= (PlayerData.smithyLevel * 10 - 8) * 625 / priceDivisor) {
                                    PlayerData.money -= (PlayerData.smithyLevel * 10 - 8) * 625 / priceDivisor;
                                    PlayerData.moneySpent += (PlayerData.smithyLevel * 10 - 8) * 625 / priceDivisor;
                                    // Level 5 is the top. Reaching it shows the max-level message
                                    // and leaves the confirm step; below 5 the step stays open for
                                    // another upgrade.
                                    if (++PlayerData.smithyLevel < 5) {
                                        MessageBox.show("\u5347\u7ea7\u6210\u529f");
                                        break;
                                    }
                                    MessageBox.show("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                    menuStep = 0;
                                    break;
                                }
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                                break;
                            }
                            if (menuStep == 2) {
                                menuStep = 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (selectedRow != Strings.shopItems.length) {
                                    selectedRow++;
                                }
                                if (selectedRow == 0) {
                                    scrollOffset = 0;
                                } else if (selectedRow >= scrollOffset + visibleMenuRows) {
                                    scrollOffset++;
                                }
                                System.out.println(new StringBuffer("MenuStep=").append(menuStep).append("MenuIndex2=")
                                        .append(selectedRow).append("topIndex=").append(scrollOffset).toString());
                            }
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreen = -7;
                                releaseImages();
                                break;
                            }
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                    // The tip follows selectedRow after every key. Once smithyLevel is 5, row 2
                    // shows the max-level message instead.
                    String tip = Strings.smithyTips[selectedRow];
                    if (PlayerData.smithyLevel >= 5 && selectedRow == 2) {
                        tip = "\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)";
                    }
                    textBox.setText(tip);
                }
                break;
            case 17:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (selectedRow == 1) {
                                cursor.move(2);
                                scrollOffset = scrollOffset > 0 ? (byte) (scrollOffset - 1) : (byte) 0;
                            }
                            break;
                        case 5:
                        case 10:
                            materialSlot = PlayerData.selectedItem;
                            if (selectedRow == 0) {
                                // forgeCaps[4] is the cap of the highest smithy level and stops
                                // forging outright. forgeCaps[smithyLevel - 1] is the cap of the
                                // current level. Both imply smithyLevel lies in 1..5 here.
                                if (PlayerData.items[materialSlot].attack >= PlayerData.forgeCaps[4]) {
                                    MessageBox.show("\u953b\u9020\u5df2\u8fbe\u4e0a\u9650");
                                    break;
                                }
                                if (PlayerData.items[materialSlot].attack >= PlayerData.forgeCaps[PlayerData.smithyLevel - 1]) {
                                    textBox.setText("\u8bf7\u5347\u7ea7\u94c1\u5320\u94fa\u65b9\u53ef\u7ee7\u7eed\u953b\u9020\u3002");
                                    break;
                                }
                                if (PlayerData.money < PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor) {
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                                    break;
                                }
                                // every fifth forge also raises critical and evasion
                                if (PlayerData.items[materialSlot].level > 0 && PlayerData.items[materialSlot].level % 5 == 0) {
                                    // The test uses level before this forge is counted. So
                                    // the sixth forge (count 5 beforehand) and the eleventh (count
                                    // 10) add one critical and one evasion; the first forge, at
                                    // count 0, never does.
                                    PlayerData.items[materialSlot].defense++;
                                    PlayerData.items[materialSlot].agility++;
                                }
                                PlayerData.items[materialSlot].level++;
                                PlayerData.items[materialSlot].attack += PlayerData.upgradeCosts[PlayerData.smithyLevel - 1];
                                PlayerData.money -= PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                                PlayerData.moneySpent += PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                                MessageBox.show("\u953b\u9020\u6210\u529f");
                                break;
                            }
                            if (selectedRow == 1) {
                                if (PlayerData.items[PlayerData.selectedItem].slotIds[cursor.index] == -2) {
                                    // Opening socket n (cursor index n - 1) costs level * 525 * n
                                    // / priceDivisor. The third socket of a level 3 weapon costs 3
                                    // * 525 * 3 = 4725 before the divisor. A socket of -2 is
                                    // closed, and opening it sets -1.
                                    int price = PlayerData.items[PlayerData.selectedItem].level * 525 * (cursor.index + 1) / priceDivisor;
                                    if (PlayerData.money >= price) {
                                        PlayerData.money -= price;
                                        PlayerData.moneySpent += price;
                                        PlayerData.items[PlayerData.selectedItem].slotIds[cursor.index] = -1;
                                        MessageBox.show("\u6253\u5b54\u6210\u529f");
                                        // The cursor index and row are saved and put back around
                                        // the list rebuild, so the highlight stays on the socket
                                        // just opened.
                                        savedCursorIndex = (byte) cursor.index;
                                        savedCursorScroll = (byte) cursor.scroll;
                                        populateList((byte) screenId);
                                        cursor.index = savedCursorIndex;
                                        cursor.scroll = savedCursorScroll;
                                        break;
                                    }
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                                    break;
                                }
                                MessageBox.show("\u5df2\u5f00\u542f");
                            }
                            break;
                        case 8:
                            if (selectedRow == 1) {
                                cursor.move(8);
                                // The top row is capped at 3 - visibleMenuRows. With visibleMenuRows set
                                // to 3 on entry, it stays 0.
                                scrollOffset = scrollOffset < (byte) (3 - visibleMenuRows) ? (byte) (scrollOffset + 1) : (byte) (3 - visibleMenuRows);
                            }
                            break;
                        // Back from step 0 returns to the smithy. Step 3 resets to 0, and other
                        // steps go back one.
                        case 11:
                            if (menuStep == 0) {
                                nextScreen = 16;
                            } else if (menuStep == 3) {
                                menuStep = 0;
                            } else {
                                menuStep--;
                            }
                            if (menuStep == 0) {}
                            break;
                        default:
                            break;
                    }
                    if (selectedRow == 0) {
                        // cost is refreshed after every key so the drawn price matches the current
                        // row or socket. The break leaves the outer switch.
                        cost = PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                        break;
                    }
                    if (selectedRow == 1) {
                        cost = PlayerData.items[PlayerData.selectedItem].level * 525 * (cursor.index + 1) / priceDivisor;
                    }
                }
                break;
            case 18:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (menuStep == 0) {
                                if (selectedRow != 0) {
                                    selectedRow--;
                                }
                                if (selectedRow == Strings.smithyItems.length) {
                                    scrollOffset = (byte) (Strings.smithyItems.length - visibleMenuRows);
                                } else if (selectedRow < scrollOffset && scrollOffset != 0) {
                                    scrollOffset--;
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 0) {
                                // Row 3 returns to gameplay. Row 2 upgrades magic while it is
                                // below level 5. Row 1 opens synthesis screen 19, and row 0 opens
                                // enchant screen 20.
                                if (selectedRow == 3) {
                                    nextScreen = -7;
                                    break;
                                }
                                if (selectedRow == 2) {
                                    if (PlayerData.magicLevel < 5) {
                                        menuStep++;
                                        break;
                                    }
                                    menuStep = 0;
                                    textBox.setText("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                    break;
                                }
                                if (selectedRow == 1) {
                                    nextScreen = 19;
                                    break;
                                }
                                nextScreen = 20;
                                break;
                            }
                            if (menuStep == 1) {
                                // The magic upgrade price is ((magicLevel + 1) * 12 - 10) * 525 /
                                // priceDivisor. Level 0 pays 2 * 525 = 1050 and level 1 pays 14 *
                                // 525 = 7350, before the divisor. The same expression is used
                                // three times and must change together.
                                if (PlayerData.money >= ((PlayerData.magicLevel + 1) * 12 - 10) * 525 / priceDivisor) {
                                    PlayerData.money -= ((PlayerData.magicLevel + 1) * 12 - 10) * 525 / priceDivisor;
                                    PlayerData.moneySpent += ((PlayerData.magicLevel + 1) * 12 - 10) * 525 / priceDivisor;
                                    if (++PlayerData.magicLevel < 5) {
                                        textBox.setText("\u54fc\u54fc\uff0c\u6211\u611f\u89c9\u9b54\u529b\u5728\u4e0d\u65ad\u7684\u6d8c\u52a8\u2026\u2026");
                                    } else {
                                        textBox.setText("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                        menuStep = 0;
                                    }
                                    MessageBox.show("\u5347\u7ea7\u6210\u529f");
                                    break;
                                }
                                // Not enough money drops menuStep from 1 back to 0, which ends the
                                // confirmation.
                                menuStep--;
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                                break;
                            }
                            if (menuStep == 2) {
                                menuStep = 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (selectedRow != Strings.shopItems.length) {
                                    selectedRow++;
                                }
                                if (selectedRow == 0) {
                                    scrollOffset = 0;
                                } else if (selectedRow >= scrollOffset + visibleMenuRows) {
                                    scrollOffset++;
                                }
                            }
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreen = -7;
                                releaseImages();
                                break;
                            }
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                    String tip = Strings.magicTips[selectedRow];
                    if (PlayerData.magicLevel >= 5 && selectedRow == 2) {
                        tip = "\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)";
                    }
                    textBox.setText(tip);
                }
                break;
            case 19:
                if (lastKeyAction > -1) {
                    handleStoneKey(lastKeyAction);
                }
                break;
            case 20:
                if (lastKeyAction > -1) {
                    handleEnchantKey(lastKeyAction);
                }
                break;
            case 21:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10: {
                            if (PlayerData.upgradeLevels[1] != 5) {
                                // upgradeLevels[1] runs from 0 to 5, and the price is
                                // strengthenCosts at the current level, so that table needs at
                                // least five entries. At level 5 confirm charges nothing and only
                                // refreshes the text.
                                if (PlayerData.money >= PlayerData.strengthenCosts[PlayerData.upgradeLevels[1]] / priceDivisor) {
                                    PlayerData.money -= PlayerData.strengthenCosts[PlayerData.upgradeLevels[1]] / priceDivisor;
                                    PlayerData.moneySpent += PlayerData.strengthenCosts[PlayerData.upgradeLevels[1]] / priceDivisor;
                                    PlayerData.upgradeLevels[1]++;
                                    // The attack bonus uses the level after the increment: going
                                    // from 0 to 1 adds 10, and from 1 to 2 adds 20. Defense always
                                    // rises by 8.
                                    PlayerData.attack[1] += PlayerData.upgradeLevels[1] * 10;
                                    PlayerData.defense[1] += 8;
                                    if (PlayerData.upgradeLevels[1] == 5) {
                                        MessageBox.show("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                    } else {
                                        MessageBox.show("\u5347\u7ea7\u6210\u529f");
                                    }
                                } else {
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                                }
                            }
                            String prefix = "\u5f3a\u5316\u9700\u8981\u6d88\u8d39\u94f6\u4e24\uff1a";
                            String text;
                            if (PlayerData.upgradeLevels[1] < 5) {
                                text = new StringBuffer(String.valueOf(prefix)).append(PlayerData.strengthenCosts[PlayerData.upgradeLevels[1]]).toString();
                            } else {
                                text = "\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)";
                            }
                            textBox.setText(text);
                            break;
                        }
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 22:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            // selectedRow toggles between 0 (buy list 23) and 1 (sell list 24).
                            selectedRow = --selectedRow < 0 ? (byte) 1 : selectedRow;
                            break;
                        case 5:
                        case 10:
                            if (selectedRow == 0) {
                                nextScreen = 23;
                                textBox.setText("\u968f\u4fbf\u6311\u6311\u5427\u3002");
                                break;
                            }
                            if (selectedRow == 1) {
                                nextScreen = 24;
                            }
                            break;
                        case 8:
                            selectedRow = ++selectedRow > 1 ? (byte) 0 : selectedRow;
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 23:
                if (lastKeyAction > -1) {
                    handleShopKey(lastKeyAction);
                }
                while (keyQueueIndex < keyQueueLength) {
                    keyQueueIndex++;
                    pressedArrow = -1;
                }
                break;
            case 24:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            cursor.move(2);
                            break;
                        case 4:
                            // pressedArrow 3 and 1 mark the left and right arrows of the quantity
                            // control. Queued entries set it back to -1.
                            pressedArrow = 3;
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 0) {
                                // The quantity dialog, step 3, opens only when itemCount is above
                                // 1.
                                if (PlayerData.itemCount > 1) {
                                    menuStep = 3;
                                    quantity = 1;
                                    break;
                                }
                                MessageBox.show("\u65e0\u7269\u54c1");
                                break;
                            }
                            if (menuStep == 3) {
                                // The sale price is a tenth of itemStats column 2, or of column 6
                                // for typeId 26 and above. An entry of 500 sells at 50 each, so
                                // three bring 150. The total drawn by paint uses the same rule, so
                                // both must change together.
                                int unitPrice = GameTables.itemStats[PlayerData.items[listEntries[cursor.index]].typeId][2] / 10;
                                if (PlayerData.items[listEntries[cursor.index]].typeId >= 26) {
                                    unitPrice = GameTables.itemStats[PlayerData.items[listEntries[cursor.index]].typeId][6] / 10;
                                }
                                PlayerData.money += unitPrice * quantity;
                                PlayerData.removeItem(listEntries[cursor.index], quantity);
                                // The list is rebuilt after removal, and the dialog closes.
                                populateList((byte) 24);
                                menuStep = 0;
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("+").append(unitPrice * quantity).toString());
                            }
                            break;
                        case 6:
                            pressedArrow = 1;
                            break;
                        case 8:
                            cursor.move(8);
                            break;
                        case 11:
                            if (menuStep == 3) {
                                menuStep = 0;
                                break;
                            }
                            nextScreen = 22;
                            break;
                        default:
                            break;
                    }
                    if (PlayerData.itemCount > 1) {
                        byte typeId = PlayerData.items[listEntries[cursor.index]].typeId;
                        String text;
                        // Items from typeId 26 up show attack, critical and evasion. Lower types
                        // show their description.
                        if (typeId >= 26) {
                            text = new StringBuffer("\u653b\u51fb+").append(PlayerData.items[listEntries[cursor.index]].attack).append(" ")
                                    .append("\u4f1a\u5fc3+").append(PlayerData.items[listEntries[cursor.index]].defense).append(" ")
                                    .append("\u56de\u907f+").append(PlayerData.items[listEntries[cursor.index]].agility).toString();
                        } else {
                            text = Strings.itemDescriptions[typeId];
                        }
                        textBox.setText(text);
                    }
                }
                while (keyQueueIndex < keyQueueLength) {
                    keyQueueIndex++;
                    pressedArrow = -1;
                }
                break;
            case 25:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            // The price is the last column of the item's itemStats row. shopStock
                            // is indexed by shopItemId - 31, so only ids from 31 upward can be
                            // bought here. A purchase sets that stock entry to 0.
                            if (PlayerData.money >= GameTables.itemStats[shopItemId][GameTables.itemStats[shopItemId].length - 1] / priceDivisor) {
                                PlayerData.money -= GameTables.itemStats[shopItemId][GameTables.itemStats[shopItemId].length - 1] / priceDivisor;
                                PlayerData.moneySpent += GameTables.itemStats[shopItemId][GameTables.itemStats[shopItemId].length - 1] / priceDivisor;
                                Item item = new Item((byte) shopItemId, 1);
                                game.needsRefresh = false;
                                PlayerData.shopStock[shopItemId - 31] = 0;
                                PlayerData.addItem(item);
                                MessageBox.show("\u8d2d\u4e70\u6210\u529f");
                                break;
                            }
                            MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("\u4e0d\u591f").toString());
                            // When money is short the screen stays open: break keys skips the
                            // return to gameplay below. Any key other than confirm or back does
                            // the same.
                            break keys;
                        case 11:
                            break;
                        default:
                            break keys;
                    }
                    nextScreen = -7;
                }
                break;
            case 26:
                if (lastKeyAction > -1) {
                    handleTaskKey(lastKeyAction);
                }
                break;
            case 56:
                if (lastKeyAction > -1) {
                    nextScreen = -7;
                }
                // Queued entries on this screen only set direction 14, which the per-frame update
                // does not move, so the cutscene view stops panning.
                while (keyQueueIndex < keyQueueLength) {
                    keyQueueIndex++;
                    cutscene.direction = 14;
                }
                break;
            case 57:
                // Keys are ignored while saveState is 1, so a second confirm cannot start another
                // save.
                if (lastKeyAction > -1 && saveState == 0) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            // Levels 1 and 2 refuse saving. Elsewhere confirm only sets saveState;
                            // the save itself happens in the per-frame update.
                            if (BattleMenu.currentLevel >= 1 && BattleMenu.currentLevel <= 2) {
                                MessageBox.show("\u6b64\u5904\u65e0\u6cd5\u8bb0\u5f55");
                                break;
                            }
                            saveState = 1;
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                while (keyQueueIndex < keyQueueLength) {
                    int key = keyQueue[keyQueueIndex++];
                    game.releaseDirectionKey(key);
                }
                break;
            case 58:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            nextScreen = -13;
                            break;
                        case 11:
                            nextScreen = -7;
                            break;
                        default:
                            break;
                    }
                }
                while (keyQueueIndex < keyQueueLength) {
                    int key = keyQueue[keyQueueIndex++];
                    game.releaseDirectionKey(key);
                }
                break;
            default:
                break;
        }
        // Both are cleared after handling, so a key acts on one frame only and the next frame
        // starts with an empty queue.
        keyQueueLength = 0;
        lastKeyAction = -1;
        // release what the screen being left has loaded
        if (nextScreen != screenId) {
            // After a release each id is set back to -1. -1 is the not-loaded marker that later
            // checks such as screenImageId > -1 and miscImageId == -1 rely on.
            switch (screenId) {
                case -19:
                    for (int i = 0; i < introFrameImageIds.length; i++) {
                        ImageBank.release(introFrameImageIds[i]);
                        introFrameImageIds[i] = -1;
                    }
                    ImageBank.release(introImageId);
                    introImageId = -1;
                    ImageBank.release(introTextImageId);
                    introTextImageId = -1;
                    ImageBank.collect();
                    break;
                case -18:
                    animationSet.release();
                    animation = null;
                    animationSet = null;
                    ImageBank.release(animImageId);
                    animImageId = -1;
                    ImageBank.release(openingImageId);
                    openingImageId = -1;
                    ImageBank.collect();
                    break;
                case -17:
                    ImageBank.collect();
                    break;
                case -16:
                    for (int i = 0; i < ((Object[]) null).length; i++) {
                        ImageBank.release(((int[]) null)[i]);
                    }
                    ImageBank.collect();
                    break;
                case -15:
                    for (int i = 0; i < menuImageIds.length; i++) {
                        ImageBank.release(menuImageIds[i]);
                        menuImageIds[i] = -1;
                    }
                    ImageBank.collect();
                    break;
                case -13:
                    ImageBank.releaseAll();
                    mapBackgroundImageId = -1;
                    // The map id array is rebuilt at the stage count. Only the slots named by
                    // column 7 of stageLinks for open stages (progress[1] != -1) are set to -1.
                    areaImageIds = new int[PlayerData.stageProgress.length];
                    for (int i = 0; i < areaImageIds.length; i++) {
                        if (PlayerData.stageProgress[i][1] != -1) {
                            areaImageIds[GameTables.stageLinks[i][7]] = -1;
                        }
                    }
                    mapFlagImageId = -1;
                    mapMarkImageId = -1;
                    mapDifficultyImageId = -1;
                    break;
                case -6:
                    if (animationSet != null) {
                        animationSet.release();
                    }
                    animationSet = null;
                    animation = null;
                    // In gameplay the main menu is drawn over the world, so the bank is emptied
                    // only when leaving the front-end menu.
                    if (!inGame) {
                        ImageBank.releaseAll();
                        menuTextImageId = -1;
                        screenImageId = -1;
                    }
                    ImageBank.collect();
                    break;
                case -5:
                    ImageBank.release(screenImageId);
                    screenImageId = -1;
                    ImageBank.release(soundImageId);
                    soundImageId = -1;
                    ImageBank.collect();
                    break;
                case -2:
                    ImageBank.release(screenImageId);
                    ImageBank.collect();
                    screenImageId = -1;
                    break;
                case 6:
                    // The stats of the active role are applied again on leaving, after any changes
                    // made on this screen. Screens 8, 14, 17 and 20 do the same.
                    DataLookup.applyStats(game.world.sprites[game.world.playerIndex]);
                    textBox.clear();
                    cursor.reset();
                    skillPointImageId = -1;
                    skillImageId = -1;
                    ImageBank.collect();
                    break;
                case 8:
                    listOffsetX = 0;
                    listOffsetY = 0;
                    for (int i = 0; i < tierImageIds.length; i++) {
                        ImageBank.release(tierImageIds[i]);
                        tierImageIds[i] = -1;
                    }
                    ImageBank.release(number1ImageId);
                    number1ImageId = -1;
                    DataLookup.applyStats(game.world.sprites[game.world.playerIndex]);
                    textBox.clear();
                    cursor.reset();
                    ImageBank.collect();
                    break;
                case 9:
                    listOffsetX = 0;
                    listOffsetY = 0;
                    ImageBank.collect();
                    break;
                case 14:
                    DataLookup.applyStats(game.world.sprites[game.world.playerIndex]);
                    textBox.clear();
                    cursor.reset();
                    break;
                case 17:
                    DataLookup.applyStats(game.world.sprites[game.world.playerIndex]);
                    cursor.reset();
                    break;
                case 19:
                    number2ImageId = -1;
                    bg3ImageId = -1;
                    title1ImageId = -1;
                    bg2ImageId = -1;
                    miscImageId = -1;
                    bg1ImageId = -1;
                    ImageBank.collect();
                    break;
                case 20:
                    DataLookup.applyStats(game.world.sprites[game.world.playerIndex]);
                    textBox.clear();
                    cursor.reset();
                    for (int i = 0; i < tierImageIds.length; i++) {
                        ImageBank.release(tierImageIds[i]);
                        tierImageIds[i] = -1;
                    }
                    ImageBank.release(itemIconImageIds[4]);
                    itemIconImageIds[4] = -1;
                    arrowImageId = -1;
                    misc4ImageId = -1;
                    number2ImageId = -1;
                    bg3ImageId = -1;
                    title1ImageId = -1;
                    status1ImageId = -1;
                    number1ImageId = -1;
                    title2ImageId = -1;
                    font5ImageId = -1;
                    bg2ImageId = -1;
                    miscImageId = -1;
                    bg1ImageId = -1;
                    ImageBank.collect();
                    break;
                case 21:
                    bg1ImageId = -1;
                    statusImageId = -1;
                    font5ImageId = -1;
                    status1ImageId = -1;
                    title1ImageId = -1;
                    labelFontImageId = -1;
                    bg3ImageId = -1;
                    auxImageId = -1;
                    misc4ImageId = -1;
                    for (int i = 0; i < auxImageIds.length; i++) {
                        auxImageIds[i] = -1;
                    }
                    buttonImageId = -1;
                    title2ImageId = -1;
                    font4ImageId = -1;
                    font7ImageId = -1;
                    BattleMenu.bossNameImageIds[0] = -1;
                    ImageBank.collect();
                    break;
                default:
                    break;
            }
        }
        // This runs on every frame whose target is -7 while inGame, not only on the return from a
        // menu.
        if (nextScreen == -7 && inGame) {
            game.updateState();
        }
        // set up the screen being entered
        if (nextScreen != screenId) {
            System.out.println(new StringBuffer("frameStateNew = ").append(nextScreen).toString());
            // Leaving gameplay clears BattleMenu.hasInput.
            if (screenId == -7) {
                BattleMenu.hasInput = false;
            }
            // frameCounter restarts at 0 on every screen change, so each screen's animation starts in
            // the same phase.
            frameCounter = 0;
            switch (nextScreen) {
                case -18: {
                    if (animationSet == null) {
                        animationSet = new SaveManager();
                    }
                    short[] animationIds = {162};
                    animationSet.load(animationIds.length, animationIds);
                    animation = new Sprite((short) 162);
                    animation.bindSpriteData(animationSet);
                    animation.state = 1;
                    animation.posX = 120;
                    animation.posY = 89;
                    animation.setAnimation(1);
                    introImageIds[0] = ImageBank.load("bg");
                    introImageIds[1] = ImageBank.load("chatu_2");
                    animImageId = ImageBank.load("donghua_2");
                    openingImageId = ImageBank.load("kaiji");
                    imageLoader.loadAll();
                    textScroll = 0;
                    break;
                }
                case -17:
                    imageLoader.loadAll();
                    BattleMenu.chargeActive = true;
                    break;
                case -15:
                    upHighlight = 0;
                    downHighlight = 0;
                    optionToggle = 0;
                    optionIndex = 0;
                    menuImageIds[0] = ImageBank.load("caidan_13");
                    imageLoader.loadAll();
                    break;
                case -13:
                    loadMapImages();
                    break;
                case -11:
                    // Coming back from the pause screen keeps the current fade instead of starting
                    // a new one. The same rule applies at -3 and -2.
                    if (screenId != -10) {
                        fadeCounter = -8;
                    }
                    break;
                case -9:
                    fadeCounter = 20;
                    break;
                case -8:
                    textBox.setSize(220, 320);
                    textBox.setText(Strings.exitTexts[dialogType]);
                    textBox.setDefaultColor(16777215);
                    // The end image is loaded once and kept. If loading fails it stays null, and
                    // the drawing of -8 skips it.
                    if (endImage == null) {
                        try {
                            endImage = Image.createImage("/logo/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case -7:
                    enterGameplay();
                    break;
                case -6:
                    enterMainMenu();
                    break;
                case -5:
                    musicFormat = 1;
                    // A true result from play marks audioState 2. The stage select uses the same
                    // pattern.
                    if (musicPlayer.load(musicFormat, 6)) {
                        audioState = 2;
                    }
                    fadeCounter = 0;
                    imageLoader.loadAll();
                    break;
                case -4:
                    startLoading();
                    break;
                case -3:
                    if (screenId != -10) {
                        // The sound prompt starts with sound on, unless it is entered from the
                        // pause screen.
                        fadeCounter = 0;
                        soundEnabled = true;
                    }
                    break;
                case -2:
                    if (screenId != -10) {
                        fadeCounter = 0;
                    }
                    screenImageId = -1;
                    break;
                case 1:
                    showHelp((byte) 1);
                    break;
                case 2:
                    volumeTick = 0;
                    miscImageId = ImageBank.load("ui_misc3");
                    imageLoader.loadAll();
                    break;
                case 3:
                    if (textBox == null) {
                        textBox = new WrappedText();
                    }
                    textBox.setSize(200, 160);
                    textBox.setDefaultColor(16777215);
                    textBox.setText(Strings.texts[301]);
                    textScroll = 0;
                    handleAudioCommand((byte) 2);
                    break;
                case 4:
                    showHelp((byte) 0);
                    break;
                case 5:
                    loadStatusImages();
                    break;
                case 6:
                    populateList((byte) 6);
                    textBox.setSize(180, 45);
                    textBox.setText(DataLookup.talentText((byte) 0));
                    title1ImageId = ImageBank.load("ui_title1");
                    skillImageId = ImageBank.load("ui_skill");
                    skillPointImageId = ImageBank.load("ui_skillpoint");
                    imageLoader.loadAll();
                    break;
                case 7:
                    menuStep = 0;
                    selectedRow = 0;
                    populateList((byte) 7);
                    // A description is shown only when the first slot holds an item with a type.
                    if (PlayerData.items != null && listEntries[0] >= 0 && PlayerData.items[listEntries[0]].typeId != -1) {
                        textBox.setText(Strings.itemDescriptions[PlayerData.items[listEntries[0]].typeId]);
                    }
                    break;
                case 8:
                    loadEquipScreen();
                    break;
                case 9:
                    menuStep = 0;
                    scrollOffset = 0;
                    selectedRow = 0;
                    // Setting visibleMenuRows to the list length makes the whole list visible at once,
                    // so scrollOffset stays 0.
                    visibleMenuRows = (byte) Strings.shopItems.length;
                    quantity = 1;
                    textBox.setDefaultColor(16768094);
                    textBox.setSize(180, 45);
                    ImageBank.load("ui_number4");
                    imageLoader.loadAll();
                    break;
                case 10:
                    difficultyImageId = ImageBank.load("ui_star");
                    font7ImageId = ImageBank.load("ui_font7_1");
                    imageLoader.loadAll();
                    taskIndex = 0;
                    arrowImageId = ImageBank.load("ui_arrow");
                    if (PlayerData.questIds[0] != -1) {
                        textBox.setSize(180, 45);
                        textBox.setText(getTaskLabel(PlayerData.questIds[taskIndex]));
                    }
                    break;
                case 11:
                    menuStep = 0;
                    visibleMenuRows = (byte) Strings.systemMenuItems.length;
                    scrollOffset = 0;
                    selectedRow = 0;
                    break;
                case 12:
                    menuStep = 0;
                    visibleMenuRows = (byte) Strings.pauseMenuItems.length;
                    scrollOffset = 0;
                    selectedRow = 0;
                    break;
                case 14:
                    textBox.setSize(180, 55);
                    populateList((byte) 14);
                    if (PlayerData.titleFlags[PlayerData.selectedTitle] == -1) {
                        textBox.setText(Strings.lockedTitles[PlayerData.selectedTitle]);
                        break;
                    }
                    textBox.setText(Strings.titleDescriptions[PlayerData.selectedTitle]);
                    break;
                case 16:
                    menuStep = 0;
                    visibleMenuRows = (byte) Strings.smithyItems.length;
                    scrollOffset = 0;
                    selectedRow = 0;
                    bg1ImageId = ImageBank.load("ui_bg1");
                    miscImageId = ImageBank.load("ui_misc3");
                    bg2ImageId = ImageBank.load("ui_bg2");
                    font5ImageId = ImageBank.load("ui_font5");
                    font7ImageId = ImageBank.load("ui_font7_1");
                    status1ImageId = ImageBank.load("ui_status1");
                    title1ImageId = ImageBank.load("ui_title1");
                    bg3ImageId = ImageBank.load("ui_bg3");
                    misc4ImageId = ImageBank.load("ui_misc4");
                    textBox.setText("\u60f3\u8ba9\u6b66\u5668\u53d8\u5f3a\uff1f\u627e\u6211\u5c31\u5bf9\u4e86\u3002");
                    textBox.setSize(180, 45);
                    imageLoader.loadAll();
                    break;
                case 17:
                    materialSlot = PlayerData.selectedItem;
                    // selectedRow still holds the smithy row: 0 for forging, 1 for sockets. Only
                    // the socket view needs the item list.
                    if (selectedRow == 1) {
                        materialSlot = PlayerData.selectedItem;
                        populateList((byte) 17);
                    }
                    menuStep = 0;
                    scrollOffset = 0;
                    visibleMenuRows = 3;
                    loadForgeImages();
                    textBox.setDefaultColor(16768094);
                    if (selectedRow == 1) {
                        textBox.setText("\u6253\u5b54\u53ef\u4ee5\u589e\u52a0\u6b66\u5668\u9644\u9b54\u7684\u79cd\u7c7b");
                    } else {
                        textBox.setText(new StringBuffer("\u5f3a\u5316\u9700\u8981\u6d88\u8d39\u94f6\u4e24\uff1a")
                                .append(PlayerData.forgeCosts[PlayerData.smithyLevel - 1]).toString());
                    }
                    // The cap messages replace the cost or socket text set just above.
                    if (PlayerData.items[materialSlot].attack >= PlayerData.forgeCaps[4]) {
                        textBox.setText("\u953b\u9020\u5df2\u8fbe\u4e0a\u9650");
                    } else if (PlayerData.items[materialSlot].attack >= PlayerData.forgeCaps[PlayerData.smithyLevel - 1]) {
                        textBox.setText("\u8bf7\u5347\u7ea7\u94c1\u5320\u94fa\u65b9\u53ef\u7ee7\u7eed\u953b\u9020\u3002");
                    }
                    imageLoader.loadAll();
                    break;
                case 18:
                    menuStep = 0;
                    visibleMenuRows = (byte) Strings.magicItems.length;
                    scrollOffset = 0;
                    selectedRow = 0;
                    misc4ImageId = ImageBank.load("ui_misc4");
                    miscImageId = ImageBank.load("ui_misc3");
                    loadEnchantImages();
                    textBox.setText("\u6709\u4ec0\u4e48\u9700\u8981\u6211\u5e2e\u52a9\u5c31\u5c3d\u7ba1\u8bf4\u5427\u3002");
                    imageLoader.loadAll();
                    break;
                case 19:
                    initSynthesisScreen();
                    break;
                case 20:
                    initEnchantScreen();
                    break;
                case 21:
                    loadStrengthenScreen();
                    break;
                case 22:
                    selectedRow = 0;
                    menuStep = 0;
                    visibleMenuRows = 2;
                    misc4ImageId = ImageBank.load("ui_misc4");
                    miscImageId = ImageBank.load("ui_misc3");
                    textBox.setSize(180, 45);
                    textBox.setText("\u6709\u4ec0\u4e48\u9700\u8981\u6211\u5e2e\u52a9\u5c31\u5c3d\u7ba1\u8bf4\u5427\u3002");
                    imageLoader.loadAll();
                    break;
                case 23:
                    loadBuyScreen();
                    break;
                case 24:
                    loadSellScreen();
                    break;
                case 25:
                    loadOfferScreen();
                    break;
                case 26:
                    miscImageId = ImageBank.load("ui_misc3");
                    buttonImageId = ImageBank.load("ui_button");
                    selectedRow = 0;
                    menuStep = 0;
                    visibleMenuRows = 2;
                    difficultyImageId = ImageBank.load("ui_star");
                    misc4ImageId = ImageBank.load("ui_misc4");
                    textBox.setSize(180, 45);
                    textBox.setText("\u60a8\u80fd\u5e2e\u5fd9\u7684\u8bdd\u5c31\u592a\u597d\u4e86\u3002");
                    // a finished quest is ready to be rewarded
                    if (PlayerData.questIds[1] != -1 && ItemTable.entries[PlayerData.questIds[1] + 1].status == 3) {
                        menuStep = 4;
                        textBox.setText("\u8f9b\u82e6\u4e86\uff0c\u8fd9\u662f\u60a8\u7684\u5956\u52b1\u3002");
                    }
                    imageLoader.loadAll();
                    break;
                case 56:
                    // cutsceneIds is indexed by currentStage - 1, so currentStage must be at least
                    // 1 here.
                    cutscene = new Cutscene(GameTables.cutsceneIds[currentStage - 1], (byte) BattleMenu.currentLevel);
                    miscImageId = ImageBank.load("ui_misc3");
                    imageLoader.loadAll();
                    break;
                case 57:
                    miscImageId = ImageBank.load("ui_misc3");
                    textBox.setSize(200, 100);
                    textBox.setDefaultColor(16777215);
                    textBox.setText("\u4fdd\u5b58\u5f53\u524d\u6e38\u620f\u6570\u636e\uff0c\u4e0b\u6b21\u8bfb\u53d6\u6e38\u620f\u65f6\u5c06%c0%\u8fd4\u56de\u4e3b\u57ce%c%%n%\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f");
                    saveState = 0;
                    saveDialogTimer = 0;
                    break;
                case 58:
                    miscImageId = ImageBank.load("ui_misc3");
                    imageLoader.loadAll();
                    break;
                default:
                    break;
            }
            // previousScreenId is the screen that the pause screen -10 returns to.
            previousScreenId = screenId;
            screenId = nextScreen;
        }
        // per-frame update
        if (!inGame) {
            // Outside gameplay the game fade counts down one step per frame first. Only once it
            // reaches 0 does a negative fadeCounter count up toward 0. Entering -11 sets -8, so
            // that fade takes eight frames after the game fade has ended.
            if (game.fadeLevel > 0) {
                game.fadeLevel--;
            } else if (fadeCounter < 0) {
                fadeCounter++;
            }
        }
        // The counter runs from 0 to 2520 and then restarts at 0. 2520 is divisible by every n
        // from 1 to 10, so frameCounter % n for those n reads 0 both at 2520 and after the restart.
        // The drawing uses frameCounter % 6 / 2, which gives 0, 0, 1, 1, 2, 2 px of arrow bob.
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        System.out.println(new StringBuffer("bSound=").append(soundEnabled).append("   ").append(volume).toString());
        switch (screenId) {
            case -19:
                updateStartCountdown();
                break;
            case -15:
                if (upHighlight > 0) {
                    upHighlight--;
                }
                if (downHighlight > 0) {
                    downHighlight--;
                }
                break;
            case -10:
                handleAudioCommand((byte) 2);
                break;
            case -9:
                // Entering -9 sets 20, so shutdown waits 20 frames. Then it releases the game,
                // clears the image bank and clears running.
                if (fadeCounter > 0 && --fadeCounter == 0) {
                    if (game != null) {
                        game.release();
                    }
                    game = null;
                    ImageBank.releaseAll();
                    running = false;
                }
                break;
            case -7:
                game.update();
                break;
            case -6:
                updateMainMenu();
                break;
            case -4:
                System.out.println(new StringBuffer("loadListLen:").append(ImageBank.loadListLength).toString());
                // The <= lets loadIndex reach loadListLength itself, at one entry per frame,
                // before the sound prompt at -5 is entered.
                if (loadIndex <= ImageBank.loadListLength) {
                    imageLoader.loadEntry(loadIndex);
                    loadIndex++;
                    break;
                }
                nextScreen = -5;
                break;
            case -3:
                if (fadeCounter > 0) {
                    fadeCounter--;
                }
                break;
            case -2:
                // show the next logo every 30 frames
                if (fadeCounter % 30 == 0) {
                    if (screenImageId > -1) {
                        ImageBank.release(screenImageId);
                        ImageBank.collect();
                        screenImageId = -1;
                    }
                    // The name comes from fadeCounter / 30 + 1: counter 0 loads "Logo1", 30 loads
                    // "Logo2", 60 loads "Logo3". The previous logo is released first, and the
                    // counter rises by one every frame.
                    screenImageId = ImageBank.load(new StringBuffer("Logo").append(fadeCounter / 30 + 1).toString());
                    imageLoader.loadEntry(screenImageId);
                    // A logo name with no image behind it ends the sequence and starts level 200
                    // in cutscene mode. This is the same exit the -2 key handler takes.
                    if (ImageBank.images[screenImageId] == null) {
                        BattleMenu.currentLevel = 200;
                        nextScreen = -7;
                        GameTables.mode = 1;
                    }
                }
                fadeCounter++;
                break;
            case 2:
                handleAudioCommand((byte) 1);
                break;
            case 3:
                game.storyDelay++;
                if (game.storyDelay >= 2) {
                    game.storyDelay = 2;
                }
                break;
            case 56:
                // Directions 2, 4, 6 and 8 pan the view 5 px per frame up, left, right and down.
                // Any other value, such as 14, leaves it still.
                switch (cutscene.direction) {
                    case 2:
                        cutscene.y -= 5;
                        break;
                    case 4:
                        cutscene.x -= 5;
                        break;
                    case 6:
                        cutscene.x += 5;
                        break;
                    case 8:
                        cutscene.y += 5;
                        break;
                    default:
                        break;
                }
                break;
            case 57:
                // saveState 1 is held for six frames before PlayerData.save runs, so the saving
                // text drawn for state 1 is already on screen when the save starts. Afterwards the
                // screen returns to gameplay.
                if (saveState == 1) {
                    saveDialogTimer++;
                    if (saveDialogTimer > 5) {
                        PlayerData.save();
                        saveState = 0;
                        nextScreen = -7;
                    }
                }
                break;
            default:
                break;
        }
        // drawing
        graphics.setFont(font);
        switch (screenId) {
            case -13:
                drawMap(graphics);
                break;
            case -10:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u6682\u505c\u4e2d", 120, 140, 17);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 180, 17);
                break;
            case -8:
                if (inGame) {
                    drawCityTabs(graphics);
                    graphics.setColor(16777215);
                    // The panel image is loaded here if no screen has loaded it yet.
                    if (miscImageId == -1) {
                        miscImageId = ImageBank.load("ui_misc3");
                        imageLoader.loadAll();
                    }
                    RandomUtil.drawPanel(graphics, miscImageId, 60, 150, 120, 40, 2039593);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(12449791);
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.exitTexts[4])).append("?").toString(), 120, 160, 17);
                    break;
                }
                if (!showEndScreen) {
                    drawDialog(graphics, Strings.exitTexts[1], 160);
                    break;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (endImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, which centres the image on (120, 160), the
                    // middle of the screen.
                    graphics.drawImage(endImage, 120, 160, 3);
                }
                break;
            case -7:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                game.paint(graphics);
                // The shop, forge and quest screens draw on top of the world painted by
                // game.paint.
                if (screenId == 18) {
                    drawEnchanterMenu(graphics);
                }
                if (screenId == 19) {
                    graphics.setClip(0, 0, 240, 320);
                    RandomUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
                    drawLevelTabs(graphics);
                    drawCoins(graphics, -100, -10);
                    char[] digits = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
                    String costText = new StringBuffer("-").append(cost).toString();
                    RandomUtil.drawDigits(graphics, ImageBank.images[number1ImageId], 130, lineHeight * 3 + 5 - 10, 1, 2, digits, costText);
                    drawStoneCount(graphics, 25, 40);
                    RandomUtil.drawPanel(graphics, miscImageId, 30, lineHeight * 5 - 10 + 20, 180, (lineHeight << 2) + 20, 2039593);
                    graphics.setColor(12252926);
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.synthesisTexts[0])).append(Strings.stoneNames[tabIndex])
                            .append(Strings.synthesisTexts[1]).toString(), 120, lineHeight * 5 + 20, 17);
                    int digitCount = 0;
                    // digitCount follows the number of decimal digits: 7 gives 1, 42 gives 2, and
                    // 350 gives 3.
                    if (quantity < 10) {
                        digitCount = 1;
                    } else if (quantity < 100) {
                        digitCount = 2;
                    } else if (quantity < 1000) {
                        digitCount = 3;
                    }
                    // number2ImageId width / 10 is the width of one digit, so a 100 px strip gives 10
                    // px digits.
                    RandomUtil.drawNumber(graphics, number2ImageId, quantity, 120, lineHeight * 7 + 20 + 5,
                            ImageBank.images[number2ImageId].getWidth() / 10, 1, digitCount, 24);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(Strings.synthesisTexts[2], 120, lineHeight * 7 + 20, 20);
                    // The two arrows bob by 0..2 px with frameCounter % 6 / 2, and each is clipped to
                    // half the arrow image height.
                    graphics.setClip(0, lineHeight * 6 - frameCounter % 6 / 2 + 8 + 20, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                    graphics.drawImage(ImageBank.images[arrowImageId], 120, lineHeight * 6 - frameCounter % 6 / 2 + 8 + 20, 17);
                    graphics.setClip(0, (lineHeight << 3) + frameCounter % 6 / 2 + 20, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                    graphics.drawImage(ImageBank.images[arrowImageId], 120,
                            (lineHeight << 3) - ImageBank.images[arrowImageId].getHeight() / 2 + frameCounter % 6 / 2 + 20, 17);
                    graphics.setClip(0, 0, 240, 320);
                    if (menuStep == 1) {
                        RandomUtil.drawFrame(graphics, bg3ImageId, 40, 160 - cursor.rowHeight - 5, 160, (cursor.rowHeight << 1) + 10);
                        graphics.setColor(12252926);
                        // The price shown is quantity * 250 * (tabIndex + 1). Two items with
                        // tabIndex 1 cost 2 * 250 * 2 = 1000.
                        graphics.drawString(new StringBuffer("\u9700\u8981\u6d88\u8d39\u94f6\u4e24\uff1a")
                                .append(quantity * 250 * (tabIndex + 1)).toString(), 120, 160 - cursor.rowHeight, 17);
                        graphics.drawString("\u786e\u5b9a\u5417\uff1f", 120, 160, 17);
                    } else if (menuStep == 2) {
                        RandomUtil.drawFrame(graphics, bg3ImageId, 120 - cursor.width, 160 - cursor.rowHeight / 2 - 5,
                                cursor.width << 1, cursor.rowHeight + 10);
                        graphics.drawString("\u5408\u6210\u6210\u529f", 120, 160 - cursor.rowHeight / 2, 17);
                    }
                    drawTextPanel(graphics, true);
                    if (menuStep == 0) {
                        drawCard(graphics, 1, 0, 270);
                    }
                }
                if (screenId == 20) {
                    graphics.setClip(0, 0, 240, 320);
                    RandomUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
                    if (menuStep == 0) {
                        drawLevelTabs(graphics);
                    }
                    // Enchanting is open only when magicLevel is at least tabIndex + 1. Otherwise
                    // a closed notice is drawn.
                    if (PlayerData.magicLevel >= tabIndex + 1) {
                        int offsetX = 20;
                        int offsetY = 33;
                        if (menuStep == 0) {
                            drawStoneCount(graphics, 25, 33);
                            offsetX = -105;
                            offsetY = -18;
                        }
                        if (menuStep >= 1) {
                            offsetX = -50;
                            offsetY = -40;
                        }
                        drawCoins(graphics, offsetX, offsetY);
                        char[] digits = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
                        String costText = new StringBuffer("-").append(cost).toString();
                        RandomUtil.drawDigits(graphics, ImageBank.images[number1ImageId], offsetX + 230, lineHeight * 3 + 5 + offsetY, 1, 2, digits, costText);
                        drawItemList(graphics);
                        if (menuStep >= 1) {
                            drawItemCard(graphics, PlayerData.selectedItem, 10, 70, (byte) 1);
                        }
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(12122110);
                        graphics.drawString("\u672a\u5f00\u542f", 120, 110, 17);
                    }
                    drawTextPanel(graphics, true);
                }
                if (screenId == 16) {
                    drawSmithyMenu(graphics);
                }
                if (screenId == 17) {
                    drawForgeScreen(graphics);
                }
                if (screenId == 22) {
                    drawMerchantMenu(graphics);
                }
                if (screenId == 23) {
                    drawPurchaseDialog(graphics);
                }
                if (screenId == 24) {
                    graphics.setClip(0, 0, 240, 320);
                    drawCoins(graphics, -100, 0);
                    paintItemPanel(graphics);
                    if (menuStep == 3) {
                        graphics.setClip(0, 0, 240, 320);
                        RandomUtil.drawPanel(graphics, miscImageId, 40, 160 - cursor.rowHeight - 5, 160, 50, 2039593);
                        graphics.setColor(16777215);
                        graphics.drawString("\u6570\u91cf", 120 - cursor.width + 10, 160 - cursor.rowHeight, 0);
                        RandomUtil.drawArrow(graphics, 120 - cursor.width / 2 + frameCounter % 6 / 2 + 40, 160 - cursor.rowHeight + 7,
                                120 - cursor.width / 2 + frameCounter % 6 / 2 + 8 + 40, 160 - cursor.rowHeight, 14, 5645056, 16777215);
                        RandomUtil.drawArrow(graphics, 120 + cursor.width / 2 - frameCounter % 6 / 2 + 40, 160 - cursor.rowHeight + 7,
                                120 + cursor.width / 2 - frameCounter % 6 / 2 - 8 + 40, 160 - cursor.rowHeight, 14, 5645056, 16777215);
                        graphics.drawString(new StringBuffer().append(quantity).toString(), 160, 160 - cursor.rowHeight, 17);
                        graphics.drawString("\u603b\u4ef7", 120 - cursor.width + 10, 160, 0);
                        int unitPrice = GameTables.itemStats[PlayerData.items[listEntries[cursor.index]].typeId][2] / 10;
                        // Same unit price rule as the sale above.
                        if (PlayerData.items[listEntries[cursor.index]].typeId >= 26) {
                            unitPrice = GameTables.itemStats[PlayerData.items[listEntries[cursor.index]].typeId][6] / 10;
                        }
                        graphics.drawString(new StringBuffer().append(quantity * unitPrice).toString(), 160, 160, 17);
                        // The quantity changes from the drawing pass, and only while the dialog is
                        // open.
                        adjustQuantity();
                    }
                }
                if (screenId == 25) {
                    graphics.setClip(0, 0, 240, 320);
                    RandomUtil.drawPanel(graphics, miscImageId, 10, 0, 220, 250, 2039593);
                    drawCoins(graphics, -10, -40);
                    drawItemCard(graphics, shopItemId, 10, 40, (byte) 1);
                    drawTextPanel(graphics, true);
                    Item item = new Item((byte) shopItemId, 1);
                    drawEnchantSlots(graphics, item, 0, 0);
                    drawStatBars(graphics, item, 1, -55);
                }
                if (screenId == 26) {
                    drawTaskMenu(graphics);
                }
                break;
            case -6:
                if (inGame) {
                    int[] offsets = new int[6];
                    offsets[0] = 2;
                    offsets[1] = -3;
                    offsets[3] = 3;
                    offsets[4] = 1;
                    offsets[5] = -2;
                    break;
                }
                graphics.setClip(0, 0, 240, 320);
                // The MIDP anchors here: 20 is TOP|LEFT, 24 is TOP|RIGHT, and 17 is TOP|HCENTER.
                graphics.drawImage(ImageBank.images[screenImageId], 0, 0, 20);
                graphics.drawImage(ImageBank.images[arrowImageIds[0]], 71, 288, 24);
                graphics.drawImage(ImageBank.images[arrowImageIds[1]], 77 + ImageBank.images[menuTextImageId].getWidth(), 288, 20);
                // the menu labels are stacked in one image: clip to the selected one
                graphics.setClip(0, 283, 240, ImageBank.images[menuTextImageId].getHeight() / Strings.menuLabels.length);
                // One label row is image height / menuLabels.length. With a 300 px image and 10
                // labels a row is 30 px. Option 3 is drawn at 283 - 90 = 193, which lines its row
                // up with the clip starting at y 283. The value of the option decides the row, not
                // its position in mainMenuOptions.
                graphics.drawImage(ImageBank.images[menuTextImageId], 74,
                        283 - mainMenuOptions[mainMenuIndex] * ImageBank.images[menuTextImageId].getHeight() / Strings.menuLabels.length, 20);
                game.drawStars(graphics);
                if (menuStep == 1) {
                    RandomUtil.drawPanel(graphics, miscImageId, 0, 120, 240, 70, 2039593);
                    textBox.drawPage(graphics, 10, 126, 17, -1, true);
                    drawButton(graphics, 0, 216, 190, (byte) 1);
                    drawButton(graphics, 0, 216, 190, (byte) 2);
                }
                break;
            case -5:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 120, 160, 17);
                drawButton(graphics, 0, 216, 296, (byte) 1);
                drawButton(graphics, 0, 216, 296, (byte) 2);
                break;
            case -4:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(font);
                graphics.setClip(0, 0, 240, 320);
                // loading bar
                if (loadTotal > 0) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(34, 153, 172, 5, 2, 2);
                    graphics.setColor(16777215);
                    graphics.drawRoundRect(34, 153, 171, 4, 2, 2);
                    graphics.setColor(16777215);
                    // The bar fill is loadIndex * 168 / loadTotal px, so 10 of 40 entries fill 42
                    // px. The loadTotal > 0 test above keeps the division away from zero.
                    graphics.fillRoundRect(36, 155, loadIndex * 168 / loadTotal, 1, 2, 2);
                }
                break;
            case -3:
                graphics.setFont(font);
                // While fadeCounter is positive only the fade is drawn. The prompt appears once it
                // reaches 0, which is also when keys are taken.
                if (fadeCounter > 0) {
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, fadeCounter);
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 120, 152, 33);
                drawButton(graphics, 0, 216, 320, (byte) 1);
                drawButton(graphics, 0, 216, 320, (byte) 2);
                break;
            case -2:
                if (ImageBank.images[screenImageId] != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    // Shift binds looser than subtraction, so this is (240 - width) / 2. A 100 px
                    // wide logo is drawn at x = 70, centred on the 240 x 320 screen; the same
                    // holds for the height.
                    graphics.drawImage(ImageBank.images[screenImageId], 240 - ImageBank.images[screenImageId].getWidth() >> 1,
                            320 - ImageBank.images[screenImageId].getHeight() >> 1, 20);
                }
                return;
            case 1:
            case 4: {
                if (inGame) {
                    drawCityTabs(graphics);
                }
                RandomUtil.drawPanel(graphics, miscImageId, 80, lineHeight * 5 - 8 - 30, 80, lineHeight + 15, 2039593);
                graphics.setColor(16768094);
                String title = Strings.menuLabels[3];
                if (screenId == 4) {
                    title = Strings.menuLabels[10];
                }
                graphics.setColor(16777215);
                graphics.drawString(title, 120, lineHeight * 5 - 30, 17);
                RandomUtil.drawPanel(graphics, miscImageId, 10, lineHeight * 5 - 7 - 30 + 40, 220, lineHeight * 12 + 5, 2039593);
                textBox.drawPage(graphics, 30, lineHeight * 5 - 5 - 30 + 45, 17, textScroll, true);
                if (textBox.getPageCount() > 1) {
                    graphics.drawString(new StringBuffer(String.valueOf(textScroll + 1)).append(" / ").append(textBox.getPageCount())
                            .toString(), 120, 294 + (14 - lineHeight) / 2, 17);
                    RandomUtil.drawArrow(graphics, 82 - frameCounter % 6 / 2, 300, 90 - frameCounter % 6 / 2, 293, 14, 5645056, 16777215);
                    RandomUtil.drawArrow(graphics, 158 + frameCounter % 6 / 2, 300, 150 + frameCounter % 6 / 2, 293, 14, 5645056, 16777215);
                }
                if (!inGame) {
                    drawButton(graphics, 0, 216, 320, (byte) 2);
                }
                break;
            }
            case 2:
                drawVolume(graphics);
                break;
            case 3:
                if (game.fadeLevel == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    boolean pageDone = textBox.drawPage(graphics, 20, 60, 20, textScroll, false);
                    // The bottom label appears only on the last page, or once drawPage reports the
                    // page done. The last page uses a different label from the earlier ones.
                    if (textScroll < textBox.getPageCount() - 1 && !pageDone) {
                        break;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    String label = "\u5f00\u59cb\u6e38\u620f";
                    if (textScroll < textBox.getPageCount() - 1) {
                        label = "\u4e0b\u4e00\u9875";
                    }
                    // Anchor 40 is BOTTOM|RIGHT, which puts the label in the lower-right corner.
                    graphics.drawString(label, 235, 315, 40);
                }
                break;
            case 5:
                drawStatusBars(graphics);
                break;
            case 6: {
                drawCityTabs(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ImageBank.images[title1ImageId], 120, lineHeight * 3, 17);
                graphics.setClip(120 - ImageBank.images[font7ImageId].getWidth() / 2 - 10, lineHeight * 3 + 5,
                        ImageBank.images[title1ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
                graphics.drawImage(ImageBank.images[font7ImageId], 120 + ImageBank.images[title1ImageId].getWidth() / 2 - 10, lineHeight * 3 + 5, 24);
                int digitCount = 1;
                if (PlayerData.talentPoints < 10) {
                    digitCount = 1;
                } else if (PlayerData.talentPoints < 100) {
                    digitCount = 2;
                }
                RandomUtil.drawNumber(graphics, number2ImageId, PlayerData.talentPoints, 125, lineHeight * 3 + 5,
                        ImageBank.images[number2ImageId].getWidth() / 10, 1, digitCount, 20);
                RandomUtil.drawPanel(graphics, miscImageId, 122, 80, 110, 168, 2039593);
                drawItemList(graphics);
                drawScrollArrows(graphics, 174, 100, 110);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ImageBank.images[skillImageId], 12, 80, 20);
                graphics.drawImage(ImageBank.images[skillPointImageId], GameTables.skillPositions[cursor.index][0],
                        GameTables.skillPositions[cursor.index][1], 20);
                switch (cursor.index) {
                    case 2:
                        graphics.drawImage(ImageBank.images[skillPointImageId], GameTables.skillLinkA[0], GameTables.skillLinkA[1], 20);
                        break;
                    case 5:
                        graphics.drawImage(ImageBank.images[skillPointImageId], GameTables.skillLinkB[0], GameTables.skillLinkB[1], 20);
                        break;
                    case 6:
                        graphics.drawImage(ImageBank.images[skillPointImageId], GameTables.skillLinkC[0], GameTables.skillLinkC[1], 20);
                        break;
                    case 11:
                        graphics.drawImage(ImageBank.images[skillPointImageId], GameTables.skillLinkD[0], GameTables.skillLinkD[1], 20);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 240, 320);
                // Anchor 33 is BOTTOM|HCENTER, which sits the image on y 315.
                graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
                textBox.drawPage(graphics, 35, 320 - lineHeight * 3 + 5, 20, 0, true);
                break;
            }
            case 7:
                drawUseDialog(graphics);
                break;
            case 8:
                paintEquipScreen(graphics);
                break;
            case 9:
                drawCityTabs(graphics);
                drawPurchaseDialog(graphics);
                break;
            case 10:
                drawTaskCards(graphics);
                break;
            case 11:
                drawSystemMenu(graphics);
                break;
            case 12:
                drawPauseMenu(graphics);
                break;
            case 14:
                RandomUtil.drawPanel(graphics, miscImageId, 122, 28, 110, 168, 2039593);
                drawItemList(graphics);
                drawScrollArrows(graphics, 171, 48, 100);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
                graphics.setClip(0, 0, 240, 320);
                textBox.drawPage(graphics, 35, 320 - (lineHeight << 1), 20, -1, true);
                break;
            case 21:
                drawStatusPanel(graphics);
                break;
            case 56:
                cutscene.paint(graphics);
                break;
            case 57:
                graphics.setClip(0, 0, 240, 320);
                RandomUtil.drawPanel(graphics, miscImageId, 10, 30, 220, 250, 2039593);
                if (saveState == 0) {
                    textBox.draw(graphics, 20, 60);
                    break;
                }
                if (saveState == 1) {
                    graphics.setColor(16777215);
                    graphics.drawString(Strings.savingTexts[0], 120, 160, 17);
                }
                break;
            case 58:
                game.paint(graphics);
                RandomUtil.drawPanel(graphics, miscImageId, 0, 110, 240, 60, 2039593);
                graphics.setColor(16768094);
                graphics.drawString("\u662f\u5426\u79bb\u5f00\u6b64\u5730\uff1f", 120, 120, 17);
                drawButton(graphics, 0, 216, 180, (byte) 1);
                drawButton(graphics, 0, 216, 180, (byte) 2);
                break;
            default:
                break;
        }
        // The popup and then the message box are drawn after the screen, so they appear above it.
        if (game != null && game.noticeQueue != null) {
            game.noticeQueue.paint(graphics);
        }
        MessageBox.paint(graphics, miscImageId, 16768094);
        // Fades are drawn last, over the popup and the message box, and only outside gameplay.
        if (!inGame) {
            if (game != null && game.fadeLevel != 0) {
                RandomUtil.drawFade(graphics, 0, 0, 240, 320, game.fadeColor, game.fadeLevel);
            }
            if (fadeCounter != 0) {
                RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, fadeCounter);
                return;
            }
        } else if (GameTables.mode == 1) {
            // letterbox bars with the skip label
            graphics.setColor(0);
            // Two 50 px bars cover y 0..50 and 270..320 of the 320 px screen. The skip label sits
            // in the lower bar.
            graphics.setClip(0, 0, 240, 50);
            graphics.fillRect(0, 0, 240, 50);
            graphics.setClip(0, 270, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
            // The skip label is white except on frames where game.currentState is 40. On those frames the
            // color stays black on the black bar, which makes the label blink.
            if (game.currentState != 40) {
                graphics.setColor(16777215);
            }
            graphics.drawString("\u8df3\u8fc7", 235, 315, 40);
        }
    }

	private void drawTaskMenu(Graphics g) 
	{
		if (menuStep == 0)
		{
			drawTextPanel(g, true);
			if (menuStep == 0) drawCard(g, 3, 0, 270);
			for (int i = 0; i < 4; ++i) 
			{
				RandomUtil.drawPanel(g, miscImageId, 120 - font.stringWidth(Strings.frameTexts[0]) / 2 - 10, lineHeight * (3 + (i << 1)) - 5,
						font.stringWidth(Strings.frameTexts[0]) + 20, lineHeight + 10, 0x1F1F29);
				if (selectedRow == i)
				{
					 g.setColor(0xFFDC5E);
				}
				else 
				{
					 g.setColor(0xBAF6FE);
				}
                g.setClip(120 - ImageBank.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5, 
                		240, ImageBank.images[misc4ImageId].getHeight() / 2);
				// misc4 holds two stacked halves and the clip is half its height. The selected row
				// shows the top half; other rows are raised by half so the bottom half shows.
				g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5 - (selectedRow == i ? 0
								: ImageBank.images[misc4ImageId].getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
                // Every row past the last offered task reads "离开". With fewer than four tasks,
                // more than one row can show it.
                if (i > PlayerData.offeredTasks.length - 1) g.drawString("离开", 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
                else g.drawString(Strings.taskNames[PlayerData.offeredTasks[i]], 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
			}
		} 
		else if (menuStep == 4) 
		{
			drawTextPanel(g, true);
			drawCard(g, 3, 0, 270);
		} 
		else if (menuStep >= 1) 
		{
			drawTaskCard(g, 20, 5, 200, 200, PlayerData.offeredTasks[selectedRow]);
			drawDialog(g, "确定接受吗？", 250);
			if (menuStep == 2) 
			{
				drawDialog(g, "将覆盖当前支线任务，确定吗？", 90);
			}
		}
	}

	private void drawStatusPanel(Graphics g)
	{
		int unlockedCount;
		RandomUtil.drawBackground(g, miscImageId, bg1ImageId, 240, 320);
		drawTextPanel(g, true);
		drawCard(g, 2, 5, 120); 
		
		g.drawImage(ImageBank.images[title1ImageId], 220, 320 - lineHeight  * 14 - 40, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(ImageBank.images[title1ImageId], 10, 320 - lineHeight * 9 + 5 - 40, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ImageBank.images[labelFontImageId], 20, 320 - lineHeight * 9 + 10 - 40, Graphics.LEFT | Graphics.TOP);

		g.setClip(220 - ImageBank.images[title1ImageId].getWidth(), 320 - lineHeight  * 14 + 2 - 40, ImageBank.images[title1ImageId].getWidth(),
				ImageBank.images[font1ImageId].getHeight() / 2);
		g.drawImage(ImageBank.images[font1ImageId], 220 - ImageBank.images[title1ImageId].getWidth(), 320 - lineHeight  * 14 + 2 - 40, Graphics.LEFT | Graphics.TOP);

		g.setClip(220 - ImageBank.images[title1ImageId].getWidth() + ImageBank.images[font1ImageId].getWidth() + 5,
				320 - lineHeight  * 14 + 5 - 40, ImageBank.images[auxImageId].getWidth(),
				ImageBank.images[auxImageId].getHeight() / 5);
		// auxImage is a vertical strip of five equal frames picked by levels[1]. Raising it by
		// (level - 1) fifths puts that frame in the one-fifth-high clip, e.g. level 3 on a 100-px
		// strip draws 40 px higher. A level outside 1..5 leaves the clip empty.
		g.drawImage(ImageBank.images[auxImageId], 220 - ImageBank.images[title1ImageId].getWidth() + ImageBank.images[font1ImageId].getWidth() + 5,
				320 - lineHeight  * 14 + 5 - 40 - ImageBank.images[auxImageId].getHeight() / 5 * (PlayerData.upgradeLevels[1] - 1), Graphics.LEFT | Graphics.TOP); 
		RandomUtil.drawPanel(g, miscImageId, 130, 60, 105, 80, 0x1F1F29);
		// levels[1] of 5 opens all three entries, 3 or 4 opens two, and any other value opens one.
		unlockedCount = 1;
		if (PlayerData.upgradeLevels[1] == 5) 
		{
			unlockedCount = 3;
		} 
		else if (PlayerData.upgradeLevels[1] >= 3) 
		{
			unlockedCount = 2;
		}
		g.setColor(0xFBD75C); 
		for (int i = 0; i < 3; ++i)
		{
			if (i <= unlockedCount - 1) 
			{
				g.drawImage(ImageBank.images[auxImageIds[i]], 140, 72 + i * 20, Graphics.LEFT | Graphics.TOP);
				g.drawString(Strings.unlockNames[i], 140 + ImageBank.images[auxImageIds[i]].getWidth() + 5, 70 + i * 20,
						Graphics.LEFT | Graphics.TOP);
			} 
			else 
			{
				g.drawString("未开启", 140 + ImageBank.images[auxImageIds[i]].getWidth() + 5, 70 + i * 20,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		// The clip spans the top two of the three status rows, because h / 3 binds before << 1 (a
		// 30-px image gives 20). It starts at 280 - lineHeight * 6, the same y as the bars, so a
		// bar longer than the image is cut at the image width.
		g.setClip(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 320 - lineHeight  * 6 - 40,
				ImageBank.images[statusImageId].getWidth(), ImageBank.images[statusImageId].getHeight() / 3 << 1);
		for (int i = 0; i < 2; ++i) 
		{
			int barWidth; 
			if (i == 0)
			{
				g.setColor(0xF30100);
				// Bar width is stat / 500 of the image width in integer math, e.g. width 120 and
				// stat 250 gives 60. The second bar uses 100 as its ceiling.
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.attack[1] / 500;
			}
			else 
			{
				g.setColor(0xCD01F8);
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.defense[1] / 100;
			}
			g.fillRect(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 280 - lineHeight  * 6 +i * ImageBank.images[statusImageId].getHeight() / 3,
					barWidth, ImageBank.images[statusImageId].getHeight() / 3);
		}
		// 17 is HCENTER | TOP (1 | 16).
		g.drawImage(ImageBank.images[statusImageId], 120, 320 - lineHeight  * 6 - 40, 17);

		int rowHeight = ImageBank.images[statusImageId].getHeight() / 3;
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		for (int i = 0; i < 2; ++i) 
		{
			g.setClip(50, 295 - lineHeight * 3 - 72 + i * rowHeight, 48, ImageBank.images[font5ImageId].getHeight() / 3);
			// font5 holds three stacked labels; raising it by i label heights brings label i into
			// the clip set above.
			g.drawImage(ImageBank.images[font5ImageId], 50, 320 - lineHeight  * 3 - 72 + i * rowHeight - 25 - (ImageBank.images[font5ImageId].getHeight() / 3) * i,
					Graphics.LEFT | Graphics.TOP);
			int value;
			if (i == 0)
			{
				value = PlayerData.attack[1];
			}
			else 
			{
				value = PlayerData.defense[1];
			}
			RandomUtil.drawDigits(g, ImageBank.images[number2ImageId], 130, 298 - lineHeight * 3 - 72 + i * rowHeight, 0, 1,
					digits, String.valueOf(value));
		}
		drawCoins(g, -70, 167);
	}

	private void drawMerchantMenu(Graphics g)
	{
		int i;
		if (menuStep == 0)
		{
			for (i = 0; i < visibleMenuRows; ++i) 
			{
				RandomUtil.drawPanel(g, miscImageId, 120 - font.stringWidth(Strings.frameTexts[i]) / 2 - 10, lineHeight * (3 + (i << 1)) - 5,
						font.stringWidth(Strings.frameTexts[i]) + 20, lineHeight + 10, 2039593);
				if (selectedRow == i)
				{
					 g.setColor(0xFFDC5E);
				}
				else 
				{
					 g.setColor(0xBAF6FE);
				}
                g.setClip(120 - ImageBank.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5,
                		240, ImageBank.images[misc4ImageId].getHeight() / 2);
				g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5 - (selectedRow == i ? 0
								: ImageBank.images[misc4ImageId].getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
                g.drawString(Strings.frameTexts[i], 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
			}
		}
		drawTextPanel(g, true);
		if (menuStep == 0)
		{
			drawCard(g, 4, 0, 270);
		}
	}

	private void loadBuyScreen()
	{
		menuStep = 0;
		selectedRow = 0;
		visibleMenuRows = (byte) Strings.shopTabs.length;
		arrowImageId = ImageBank.load("ui_arrow");
		font7ImageId = ImageBank.load("ui_font7_1");
		number2ImageId = ImageBank.load("ui_number3"); 
		title1ImageId = ImageBank.load("ui_title1");
		for (int i = 0; i < itemIconImageIds.length; ++i) 
        {
            itemIconImageIds[i] = ImageBank.load(GameTables.statusImages[i]);
        }
		populateList((byte) 9);
		imageLoader.loadAll();
	}

	private void loadOfferScreen()
	{
		menuStep = 0;
		selectedRow = 0;
		arrowImageId = ImageBank.load("ui_arrow");
		status1ImageId = ImageBank.load("ui_status1");
		miscImageId = ImageBank.load("ui_misc3");
		font7ImageId = ImageBank.load("ui_font7_1");
		number2ImageId = ImageBank.load("ui_number3"); 
		title1ImageId = ImageBank.load("ui_title1");
		font5ImageId = ImageBank.load("ui_font5");
		textBox.setSize(180, 45);
		// The amount in the prompt is column 6 of itemStats row shopItemId, so shopItemId must be set
		// before this state loads.
		textBox.setText(new StringBuffer("需要消费银两：").append(GameTables.itemStats[shopItemId][6]).append("确定吗？").toString());
		// Every cached index is reset to -1 each time this state loads.
		for (int i = 0; i < tierImageIds.length; ++i) 
        {
            tierImageIds[i] = -1;
        }

        for (int i = 0; i < BattleMenu.skillIconImageIds.length; ++i) 
        {
        	// The item list indexes skillIconImageIds by slot attribute id to draw its icons, so these
        	// ids must be registered before that list is drawn.
        	BattleMenu.skillIconImageIds[i] = ImageBank.load(GameTables.skillImages[i]);
        } 
        imageLoader.loadAll();
	}

	private void loadSellScreen()
	{
		menuStep = 0;
		selectedRow = 0;
		arrowImageId = ImageBank.load("ui_arrow");
		visibleMenuRows = (byte) Strings.shopTabs.length;
		font7ImageId = ImageBank.load("ui_font7_1");
		number2ImageId = ImageBank.load("ui_number3"); 
		title1ImageId = ImageBank.load("ui_title1");
		for (int i = 0; i < itemIconImageIds.length; ++i) 
        {
            itemIconImageIds[i] = ImageBank.load(GameTables.statusImages[i]);
        }
		populateList((byte) 24);
		textBox.setText("你要卖什么？");
		imageLoader.loadAll();
	}

	private void drawEnchantSlots(Graphics g, Item item, int x, int y) //物品信息栏
	{
		RandomUtil.drawPanel(g, miscImageId, x + 14, y + 200, 210, 100, 0x1F1F29);
		y += 180;
		int index = 1;
		while (index < item.slotIds.length) {
			g.setColor(0xBAF6FE);
			if (item.slotIds[index] == -2) 
			{
				// Rows are 30 px apart because - binds before <<, giving (index - scrollOffset) *
				// 2 * 15. Slot 0 is never listed. -2 shows as not opened, -1 as empty, ids 0–1 as
				// a flat bonus and 2–7 as a percentage.
				g.drawString("未开启", 120, 15 * (index - scrollOffset << 1) + y,
						Graphics.HCENTER | Graphics.TOP);
			} 
			else if (item.slotIds[index] == -1) 
			{
				g.drawString("空", 120, 15 * (index - scrollOffset << 1) + y,
						Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				// The icon x is 87 minus twice its width, which keeps it left of the text column
				// that starts at 87.
				g.drawImage(ImageBank.images[BattleMenu.skillIconImageIds[(item.slotIds[index])]], 87 - (ImageBank.images[BattleMenu.skillIconImageIds[(item.slotIds[index])]].getWidth() << 1), 15 * (index - scrollOffset << 1) + y
						- 3, Graphics.LEFT | Graphics.TOP);

				if (item.slotIds[index] <= 1) 
				{
					// The bonus shown is enchantStats column 1 times the item's level for that
					// attribute, e.g. 5 * level 3 = 15.
					g.drawString(new StringBuffer().append(Strings.enchantNames[item.slotIds[index]]).append(GameTables.enchantStats[item.slotIds[index]][1] * item.ids[item.slotIds[index]]).toString(),
						87, 15 * (index - scrollOffset << 1) + y, Graphics.LEFT | Graphics.TOP);
				} 
				else if (item.slotIds[index] >= 2 && item.slotIds[index] <= 7) 
				{
					g.drawString(new StringBuffer().append(Strings.enchantNames[item.slotIds[index]]).append(GameTables.enchantStats[item.slotIds[index]][1] * item.ids[item.slotIds[index]]).append("%").toString(),
						87, 15 * (index - scrollOffset << 1) + y, Graphics.LEFT | Graphics.TOP);
				} 
				else { 
					// 文字滚动显示，移出左侧后从右侧重新开始
					if (marqueeX + font.stringWidth(Strings.enchantNames[item.slotIds[index]]) < 7) {
						marqueeX = 140;
					}
                    g.setClip(87, 0, 133, 320);
                    g.drawString(Strings.enchantNames[item.slotIds[index]], --marqueeX + 80, 15 * (index - scrollOffset << 1) + y,
							Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, 240, 320);
				}
			}
			++index;
		}
	}

	private static void drawStatBars(Graphics g, Item item, int x, int y) 
	{
		int barColor = 0;
	    int fillWidth = 0;
        int statValue = 0;
        for (int i = 0; i < 3; ++i) 
        {
            if (i == 0) 
            {
            	// barColor is still 0 on the first pass, so the first bar is filled black.
            	fillWidth = MathUtil.scale(item.attack, 70, 255);
            	statValue = item.attack;
            } 
            else if (i == 1) 
            {
            	barColor = 0xCD01F8;
                fillWidth = MathUtil.scale(item.defense, 70, 12);
                statValue = item.defense; 
            } 
            else 
            {
            	barColor = 0x3349FF;
            	fillWidth = MathUtil.scale(item.agility, 70, 12);
            	statValue =item.agility;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(barColor);
            // The fill is drawn before the status1 frame, so the frame lands on top of it.
            g.fillRect(150, lineHeight * 3 + 5 + 14 + i * 28, fillWidth, 7);

            g.drawImage(ImageBank.images[status1ImageId], 125, lineHeight * 3 + 5 + i * 28, Graphics.LEFT | Graphics.TOP);

            g.setClip(120, lineHeight * 3 + i * 28, 48, 19);
            // font5 rows are 19 px high; raising the image by 19 * i shows row i inside the 19-px
            // clip.
            g.drawImage(ImageBank.images[font5ImageId], 120, lineHeight * 3 + i * 28 - 19 * i, Graphics.LEFT | Graphics.TOP);
            RandomUtil.drawNumber(g, number2ImageId, statValue, 210, lineHeight * 3 + 5 + i * 28,
                    ImageBank.images[number2ImageId].getWidth() / 10, 1, String.valueOf(statValue).length(), 24);
        }
    }

	private void drawPurchaseDialog(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
        int menuOffset = 0;
        if (menuStep != 0) 
        {
            paintItemPanel(g);
        }
        if (menuStep == 0)
        {
        	// Screens 23 and 24 draw the panel 30 px higher and add the text panel.
        	if (screenId == 23 || screenId == 24) {
                menuOffset = -30;
            }
            RandomUtil.drawPanel(g, miscImageId, 10, 30 + menuOffset, 220, 220, 0x1F1F29);
            if (screenId == 23 || screenId == 24) {
                drawTextPanel(g, true);
            }
            for (int i = 0; i < visibleMenuRows; ++i)
            {
                // selectedRow counts over the whole list while i counts visible rows; scrollOffset
                // maps one to the other.
                if (selectedRow == i + scrollOffset)
                {
                	g.setClip(0, lineHeight * (5 + (i << 1) + 1) + menuOffset, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                	g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (5 + (i << 1) + 1) + menuOffset, Graphics.HCENTER | Graphics.TOP);
                } 
                else
                {
                	g.setClip(0, lineHeight * (5 + (i << 1) + 1) + menuOffset, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (5 + (i << 1) + 1) - ImageBank.images[misc4ImageId].getHeight() / 2 + menuOffset,
                    		Graphics.HCENTER | Graphics.TOP);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0xBAF6FE);
                g.drawString(Strings.shopTabs[i + scrollOffset], 120, lineHeight * (5 + (i << 1)) - 3 + menuOffset, Graphics.HCENTER | Graphics.TOP);
            } 
        }
        else if (menuStep != 1)
        {
        	if (menuStep == 2)
        	{
        		if (selectedRow == 0) 
        		{
                    g.setColor(0xFF0000);
                } 
        		else 
        		{
                    g.setColor(0xFFFFFF);
                }
        		// Both boxes take the width of "使用", which has two characters like the labels
        		// drawn into them.
        		g.fillRect(selectedRowX + cursor.width, selectedRowY + cursor.rowHeight, font.stringWidth("使用") + 2, lineHeight + 2);
        		if (selectedRow == 1) 
        		{
                    g.setColor(0xFF0000);
                } 
        		else
        		{
                    g.setColor(0xFFFFFF);
                }
        		g.fillRect(selectedRowX + cursor.width, selectedRowY + cursor.rowHeight + lineHeight + 2, font.stringWidth("使用") + 2, lineHeight + 2);
        		g.setColor(0x4BD4F6);
        		g.drawString("购买", selectedRowX + cursor.width + 1, selectedRowY + cursor.rowHeight + 1, Graphics.LEFT | Graphics.TOP);
        		g.drawString("取消", selectedRowX + cursor.width + 1, selectedRowY + cursor.rowHeight + lineHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);
        	}
        	else if (menuStep == 3)
        	{
        		g.setClip(0, 0, 240, 320);
        		RandomUtil.drawPanel(g, miscImageId, 40, 160 - cursor.rowHeight - 5, 160, 50, 0x1F1F29);
        		g.setColor(0xFFFFFF);
        		g.drawString("数量", 120 - cursor.width + 10, 160 - cursor.rowHeight, Graphics.LEFT | Graphics.TOP);
        		// frameCounter % 6 / 2 steps 0,0,1,1,2,2, so the two arrows nudge up to 2 px
        		// toward each other and back.
        		RandomUtil.drawArrow(g, 120 - cursor.width / 2 + frameCounter % 6 / 2 + 40, 160 - cursor.rowHeight + 7,
        				120 - cursor.width / 2 + frameCounter % 6 / 2 + 8 + 40, 160 - cursor.rowHeight, 14, 0x562300, 0xffffff);
        		RandomUtil.drawArrow(g, 120 + cursor.width / 2 - frameCounter % 6 / 2 + 40, 160 - cursor.rowHeight + 7,
        				120 + cursor.width / 2 - frameCounter % 6 / 2 - 8 + 40, 160 - cursor.rowHeight, 14, 0x562300, 0xffffff);
        		g.drawString(new StringBuffer().append(quantity).toString(), 160, 160 - cursor.rowHeight,
        				Graphics.HCENTER | Graphics.TOP);
        		g.drawString("总价", 120 - cursor.width + 10, 160, Graphics.LEFT | Graphics.TOP);
        		// The total uses integer division, so it truncates: quantity 3, price 25 and
        		// divisor 2 give 37. A priceDivisor of 0 throws ArithmeticException.
        		g.drawString(new StringBuffer().append(quantity * GameTables.itemStats[listEntries[cursor.index]][2] / priceDivisor).toString(),
        				160, 160, Graphics.HCENTER | Graphics.TOP);
        		adjustQuantity();
        	}
        	else if (menuStep == 4)
        	{
        		drawBottomPanel(g);
        		g.setClip(0, 0, 240, 320);
        		textBox.drawPage(g, 35, 320 - lineHeight * 3 + 5, 20, 0, true);
        		g.setClip(0, 0, 240, 320);
        		g.setColor(0x4BD4F6);
        		g.fillRect(120 - cursor.width, 160, cursor.width << 1, cursor.rowHeight);
        		g.setColor(0xFFFFFF);
        		// Item ids 6–12 and 18–20 take their name from itemNames with no prefix.
        		// All others get "获得", the tail of "后获得", before their itemNames entry.
        		if ((listEntries[cursor.index] < 6 || listEntries[cursor.index] > 12) && (listEntries[cursor.index] < 18 || listEntries[cursor.index] > 20))
        		{
        			g.drawString(new StringBuffer(String.valueOf("后获得".substring(1))).append(Strings.itemNames[listEntries[cursor.index]]).append("*").append(quantity).toString(),
        					120, 160, Graphics.HCENTER | Graphics.TOP);
        		}
        		else 
        		{
        			g.drawString(new StringBuffer().append(Strings.itemNames[listEntries[cursor.index]]).append("*").append(quantity).toString(),
        					120, 160, Graphics.HCENTER | Graphics.TOP);
        		}
        	}
        } 
	}

	private void handleTaskKey(int key) {
		// 任务完成后任意键结算
		if (menuStep == 4) {
			menuStep = 0;
			game.noticeQueue.addTimedNotice(new StringBuffer("完成任务：").append(Strings.taskNames[PlayerData.questIds[1]]).toString(),
					30);
			nextScreen = -7;
			for (int i = 0; i < PlayerData.offeredTasks.length; ++i) {
				PlayerData.offeredTasks[i] = -1;
			}
			game.pickUpItem(PlayerData.questIds[1]);
			PlayerData.update();
			pickOfferedTasks();
			return;
		}
		switch (key) {
		case 2:
			if (menuStep == 0) {
				// The index stops at 0 and never goes negative.
				selectedRow = --selectedRow < 0 ? 0 : selectedRow;
			}
			return;
		case 8:
			if (menuStep == 0) {
				// The cursor can reach offeredTasks.length, one past the last task, which is the
				// row drawn as "离开".
				selectedRow = (byte) (++selectedRow > PlayerData.offeredTasks.length ? PlayerData.offeredTasks.length
						: selectedRow);
			}
			return;
		case 5:
		case 10:
			if (menuStep == 0) {
				// On the "离开" row, break leaves the switch and sets nextScreen below it.
				if (selectedRow == PlayerData.offeredTasks.length)
					break;

				// Choosing the task already held only shows a notice and keeps step 0.
				if (PlayerData.questIds[1] == PlayerData.offeredTasks[selectedRow]) {
					MessageBox.show("已接受此任务。");
					return;
				}
				menuStep = 1;
				textBox.setText(Strings.taskDescriptions[PlayerData.offeredTasks[selectedRow]]);
				return;
			} else if (menuStep != 1 && menuStep != 2)
				return;

			// If a side task is already active, the first confirm only raises step 2, the
			// overwrite prompt. The confirm given from step 2 accepts the task.
			if (PlayerData.questIds[1] != -1 && menuStep != 2) {
				menuStep = 2;
				return;
			}
			menuStep = 0;
			PlayerData.questIds[1] = PlayerData.offeredTasks[selectedRow];
			game.activateObject(PlayerData.offeredTasks[selectedRow]);
			game.noticeQueue.addTimedNotice(new StringBuffer("接受任务：").append(Strings.taskNames[PlayerData.offeredTasks[selectedRow]]).toString(), 30);
			nextScreen = -7;
			selectedRow = 0;
			return;
		case 11:
			// Back steps from 2 to 1 to 0. From any other step it breaks out and sets nextScreen
			// after the switch.
			if (menuStep == 1) {
				menuStep = 0;
				textBox.setText("您能帮忙的话就太好了。");
				return;
			} else if (menuStep == 2) {
				menuStep = 1;
				return;
			}
			break;
		default:
			return;
		}
		nextScreen = -7;
	}

  private void handleShopKey(int key)
  {
    switch (key)
    {
    case 2: 
      if (this.menuStep == 0)
      {
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 0 : this.selectedRow - 1));
        if (this.selectedRow == Strings.shopTabs.length - 1) {
          this.scrollOffset = ((byte)(Strings.shopTabs.length - this.visibleMenuRows));
        } else if ((this.selectedRow < this.scrollOffset) && (this.scrollOffset != 0)) {
          this.scrollOffset = ((byte)(this.scrollOffset - 1));
        }
      }
      else if (this.menuStep == 1)
      {
        cursor.move(2);
      }
      else if (this.menuStep == 2)
      {
        // In state 2 there are only two rows, so both up and down toggle between 0 and 1.
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 1 : 0));
      }
      break;
    case 8: 
      if (this.menuStep == 0)
      {
        this.selectedRow = ((byte)(this.selectedRow == Strings.shopTabs.length - 1 ? Strings.shopTabs.length - 1 : this.selectedRow + 1));
        if (this.selectedRow == 0) {
          this.scrollOffset = 0;
        } else if (this.selectedRow >= this.scrollOffset + this.visibleMenuRows) {
          this.scrollOffset = ((byte)(this.scrollOffset + 1));
        }
      }
      else if (this.menuStep == 1)
      {
        cursor.move(8);
      }
      else if (this.menuStep == 2)
      {
        this.selectedRow = ((byte)(this.selectedRow == 0 ? 1 : 0));
      }
      break;
    case 5: 
    case 10: 
      if (this.menuStep == 0)
      {
        populateList((byte)9);
        if (this.listEntries[0] != -1) {
          if ((this.listEntries[cursor.index] >= 18) && (this.listEntries[cursor.index] <= 20)) {
            textBox.setText(Strings.itemDescriptions[this.listEntries[0]] + "，只需激活一次");
          } else if ((this.listEntries[cursor.index] >= 46) && (this.listEntries[cursor.index] <= 48)) {
            textBox.setText("请选择");
          } else {
            textBox.setText(Strings.itemDescriptions[this.listEntries[0]]);
          }
        }
        this.menuStep = ((byte)(this.menuStep + 1));
        cursor.scroll = 0;
        cursor.index = 0;
      }
      else if (this.menuStep == 1)
      {
        // Items 18, 19, 20 and 47 are activated once, so a second activation is refused.
        if (((this.listEntries[cursor.index] == 18) && (GameTables.item18Active == 1)) || ((this.listEntries[cursor.index] == 19) && (GameTables.item19Active == 1)) || ((this.listEntries[cursor.index] == 20) && (GameTables.item20Active == 1)) || ((this.listEntries[cursor.index] == 47) && (GameTables.item47Active == 1)))
        {
          MessageBox.show("已激活");
          break;
        }
        // A stack is capped at 99, and a full slot cannot be bought into.
        if (this.itemCounts[cursor.index] == 99)
        {
          MessageBox.show("数量已满");
          break;
        }
        // Row 3 takes no money check, and the call below hands its items over with kind 0.
        if ((this.selectedRow != 3) && (PlayerData.money < GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor))
        {
          MessageBox.show(Strings.itemNames[40] + "不够");
          break;
        }
        // Rows 1 and 3 apply the item at once. The other rows go to state 3 to choose a quantity.
        if ((this.selectedRow == 1) || (this.selectedRow == 3))
        {
          if (this.selectedRow != 3)
          {
            PlayerData.money -= GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor;
            PlayerData.moneySpent += GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor;
            MessageBox.show(Strings.itemDescriptions[this.listEntries[cursor.index]]);
          }
          applyReward(this.listEntries[cursor.index], this.selectedRow == 3 ? (byte)0 : (byte)GameTables.itemStats[this.listEntries[cursor.index]][1]);
          break;
        }
        this.menuStep = 3;
        this.quantity = 1;
        this.pressedArrow = -1;
        adjustQuantity();
      }
      else if (this.menuStep == 3)
      {
        // Unit price is divided before it is multiplied by the count: price 151 with divisor 2
        // gives 75, and 3 units cost 225.
        if (PlayerData.money >= GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor * this.quantity)
        {
          PlayerData.money -= GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor * this.quantity;
          PlayerData.moneySpent += GameTables.itemStats[this.listEntries[cursor.index]][2] / priceDivisor * this.quantity;
          MessageBox.show("购买成功");
          Item stack = new Item(this.listEntries[cursor.index], this.quantity);
          PlayerData.addItem(stack);
          // populateList refills the list, so the cursor is saved here and restored afterwards to
          // keep the selection on the bought item.
          this.savedCursorIndex = ((byte)cursor.index);
          this.savedCursorScroll = ((byte)cursor.scroll);
          populateList((byte)9);
          cursor.index = this.savedCursorIndex;
          cursor.scroll = this.savedCursorScroll;
        }
        else
        {
          MessageBox.show(Strings.itemNames[40] + "不够");
        }
        this.menuStep = 1;
      }
      break;
    case 6: 
      this.pressedArrow = 1;
      break;
    case 4: 
      this.pressedArrow = 3;
      break;
    case 11: 
      if (this.menuStep == 0)
      {
        // Backing out of the tab list returns to screen 22 from screen 23, and to -7 from anywhere
        // else.
        if (screenId == 23) {
          nextScreen = 22;
        } else {
          nextScreen = -7;
        }
      }
      else if (this.menuStep == 1)
      {
        this.selectedRow = 0;
        this.menuStep = ((byte)(this.menuStep - 1));
        // On screen 23 the cursor and text are left in place when returning to the tabs.
        if (screenId != 23)
        {
          cursor.reset();
          textBox.clear();
        }
      }
      else if (this.menuStep == 4)
      {
        this.menuStep = 1;
        this.selectedRow = 0;
      }
      else if (this.menuStep == 3)
      {
        this.menuStep = 1;
      }
      break;
    default: 
      break;
    }
    // After any key in the item list, the description follows the cursor. Items 18 to 20 get the
    // activate-once suffix.
    if ((this.menuStep == 1) && (this.selectedRow != 3)) {
      if ((this.listEntries[cursor.index] < 18) || (this.listEntries[cursor.index] > 20)) {
        textBox.setText(Strings.itemDescriptions[this.listEntries[cursor.index]]);
      } else {
        textBox.setText(Strings.itemDescriptions[this.listEntries[cursor.index]] + "，只需激活一次");
      }
    }
  }

  protected final void showNotify()
  {
    this.hidden = false;
    // Restoring the frame clock to the pause moment keeps time spent hidden out of the next frame
    // step.
    if (inGame) {
      lastShowTime = frameTime;
    }
    // Result 2 comes from a successful charge of index 0 and result 3 from a failed one. On screen
    // 9 the result is cleared without being acted on.
    if (paymentResult == 2)
    {
      if (screenId != 9)
      {
        game.newState = 40;
        nextScreen = -7;
      }
      paymentResult = 0;
    }
    else if (game.currentState == 61)
    {
      game.newState = 42;
      nextScreen = -7;
    }
    else if (paymentResult == 3)
    {
      if (screenId != 9)
      {
        nextScreen = -7;
      }
      paymentResult = 0;
    }
  }

  // Each spark row holds x, y, dx, dy and remaining life.
  static void drawSparks(Graphics graphics, int[][] sparks, int tipColor, int trailColor, int spare, boolean spareFlag)
  {
    for (int i = 0; i < sparks.length; i++) {
      if (sparks[i][4] > 0)
      {
        graphics.setColor(trailColor);
        graphics.drawLine(sparks[i][0], sparks[i][1], sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3]);
        // A second line one pixel higher makes the trail two pixels thick.
        graphics.drawLine(sparks[i][0], sparks[i][1] - 1, sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3] - 1);
        graphics.setColor(tipColor);
        graphics.fillRect(sparks[i][0] + sparks[i][2], sparks[i][1] + sparks[i][3], 1, 1);
      }
    }
  }

  // Moves the sparks one step; returns true once none of them is alive.
  static boolean updateSparks(int[][] sparks)
  {
    boolean allDone = true;
    for (int i = 0; i < sparks.length; i++) {
      if (sparks[i][4] > 0)
      {
        allDone = false;
        sparks[i][0] += sparks[i][2];
        sparks[i][1] += sparks[i][3];
        // Horizontal speed decays toward ±1 at random: one third of steps by 1, one third by 2,
        // and the rest unchanged.
        if (sparks[i][2] > 1)
        {
          int roll;
          if ((roll = RandomUtil.randomInt(100)) < 33) {
            sparks[i][2] -= 1;
          } else if (roll < 66) {
            sparks[i][2] -= 2;
          }
        }
        else if (sparks[i][2] < -1) {
          int roll;
          if ((roll = RandomUtil.randomInt(100)) < 33) {
            sparks[i][2] += 1;
          } else if (roll < 66) {
            sparks[i][2] += 2;
          }
        }
        // Vertical speed drifts toward 4. Above 4 it drops by 1, below 0 it rises by 2, and from 0
        // to 3 it rises by 1, each half the time.
        if (sparks[i][3] > 4)
        {
          if (RandomUtil.randomInt(100) < 50) {
            sparks[i][3] -= 1;
          }
        }
        else if (sparks[i][3] < 0)
        {
          if (RandomUtil.randomInt(100) < 50) {
            sparks[i][3] += 2;
          }
        }
        else if ((sparks[i][3] < 4) && (RandomUtil.randomInt(100) < 50)) {
          sparks[i][3] += 1;
        }
        sparks[i][4] -= 1;
      }
    }
    return allDone;
  }

  public final void clear()
  {
    if (chooser.isSuccess(chargeIndex)) {
      switch (chargeIndex)
      {
      case 0: 
        GameTables.item47Active = 1;
        paymentResult = 2;
        // Money is capped at 999999 after a purchase. Only charge 0 saves the item record; charge
        // 1 changes money alone.
        PlayerData.money = Math.min(PlayerData.money + 5000, 999999);
        saveItems();
        this.billingState = chooser.getUploadState();
        break;
      case 1: 
        PlayerData.money = Math.min(PlayerData.money + 50000, 999999);
        this.billingState = chooser.getUploadState();
        break;
      default: 
        break;
      }
    } else {
      switch (chargeIndex)
      {
      case 0: 
        paymentResult = 3;
        break;
      default: 
        break;
      }
    }
  }

  private static void loadItems()
  {
    SaveRecord storage = new SaveRecord("Item");
    byte[] data;
    if ((data = storage.read(1)) != null)
    {
      // The shared buffer position must be reset before the fields are read in sequence.
      PlayerData.bufferPos = 0;
      // Item 18 being active halves every shop price through priceDivisor, so it has to be read
      // before any price is shown.
      if ((GameTables.item18Active = data[PlayerData.bufferPos++]) == 1) {
        priceDivisor = 2;
      }
      GameTables.item19Active = data[PlayerData.bufferPos++];
      GameTables.item20Active = data[PlayerData.bufferPos++];
      GameTables.item47Active = data[PlayerData.bufferPos++];
      claimedScore = PlayerData.readInt(data);
      for (int i = 0; i < forumRewards.length; i++) {
        forumRewards[i][0] = PlayerData.readInt(data);
      }
    }
  }

  // Record layout: four flag bytes, then claimedScore and one int per table row.
  private static void saveItems()
  {
    // Size is four flag bytes, four for claimedScore and four per table row; with 3 rows that is 4 +
    // 4 + 12 = 20 bytes. loadItems must read fields in this same order.
    byte[] data = new byte[8 + (forumRewards.length << 2)];
    PlayerData.bufferPos = 0;
    SaveRecord storage = new SaveRecord("Item");
    data[PlayerData.bufferPos++] = GameTables.item18Active;
    data[PlayerData.bufferPos++] = GameTables.item19Active;
    data[PlayerData.bufferPos++] = GameTables.item20Active;
    data[PlayerData.bufferPos++] = GameTables.item47Active;
    PlayerData.writeInt(data, claimedScore);
    for (int i = 0; i < forumRewards.length; i++) {
      PlayerData.writeInt(data, forumRewards[i][0]);
    }
    storage.write(1, data);
    if (game.noticeQueue == null) {
      game.noticeQueue = new NoticeQueue();
    }
    game.noticeQueue.addNotice(Strings.messages[2]);
  }

  public final void removeEmptySlots()
  {
    // This drops the last shop tab.
    String[] tabs = new String[Strings.shopTabs.length - 1];
    for (int i = 0; i < tabs.length; i++) {
      tabs[i] = Strings.shopTabs[i];
    }
    Strings.shopTabs = tabs;
    // The list shrinks, so its selection and scroll are reset to the top.
    this.listRow = 0;
    this.listTop = 0;
    this.listState = 0;
    byte[] ids = Strings.menuIds;
    // All four of these slots are cleared, so the kept array is exactly four shorter. Any entry
    // that was already -1 would leave trailing zeros in kept.
    ids[8] = -1;
    ids[5] = -1;
    ids[6] = -1;
    ids[9] = -1;
    byte[] kept = new byte[ids.length - 4];
    int count = 0;
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != -1) {
        kept[count++] = ids[i];
      }
    }
    Strings.menuIds = kept;
  }

    // A new game has claimed no forum reward tier yet; loadItems then restores the saved flags.
    private void resetForumRewards() {
        for (int i = 0; i < forumRewards.length; i++) {
            forumRewards[i][0] = 0;
        }
    }

    // New game and continue both leave challenge and charge play.
    private void resetSession() {
        PlayerData.challengeMode = 0;
        BattleMenu.chargeActive = false;
    }

    // The panel under the text of the item just taken from the shop.
    private void drawBottomPanel(Graphics g) {
        RandomUtil.drawPanel(g, miscImageId, 0, 250, 240, 70, 2039593);
    }
}
