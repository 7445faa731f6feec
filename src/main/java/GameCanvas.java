import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean inGame;

    public static boolean paused = false;

    public static byte volume = 6;

    public static byte audioState;

    public static byte menuState;

    private static long frameStartTime;

    public static int screenId;

    public static int nextScreen;

    public static BattleMenu game;

    public static int frameCounter;

    private static int[] unitCounts = new int[GameTables.units.length];

    private static int selectedIndex = -1;

    public static int buttonImageId = -1;

    private static int hoverIndex;

    private static int cursorPos;

    private static int targetIndex = -1;

    private static int holdTimer;

    private static int tileCursor = -1;

    private static int chosenIndex = -1;

    private static int selectedTab = -1;

    private static int lastItemIndex = -1;

    private static int backgroundImageId = -1;

    public static int miscImageId = -1;

    private static int bg2ImageId = -1;

    public static int bg1ImageId = -1;

    public static int arrowImageId = -1;

    private static int bg3ImageId = -1;

    public static int font1ImageId = -1;

    private static int font5ImageId = -1;

    private static int cursorImageId = -1;

    private static int font7ImageId = -1;

    public static int misc4ImageId = -1;

    public static int number2ImageId = -1;

    private static int lastTouchX = -1;

    private static int lastTouchY = -1;

    public static int status1ImageId = -1;

    private static int title1ImageId = -1;

    private static int[] cachedImageIndex = new int[5];

    public static int selectedSlot;

    public static Cursor cursor;

    private static long lastSaveTime;

    public static Font smallFont;

    public static GameMenu saveManager;

    public static ImageBank imageLoader;

    private static long lastInputTime;

    public static Random random;

    public static Font font;

    private static int rowOffset;

    public static int lineHeight;

    public static byte cursor2;

    private static long lastFpsTime;

    public static long lastActionTime;

    public static WrappedText textBox;

    public static int[][][] cache = new int[10][][];

    public static int[] levelCounts = new int[13];

    private static int smallTextSelection;

    private static byte priceDivisor = 1;

    private static int menuAction = 0;

    private static int actionIndex = 0;

    private boolean active;

    private boolean running;

    private byte menuIndex;

    private byte menuPage;

    private int pendingScreen;

    private int scrollY;

    private int scrollLimit;

    public int selection;

    private byte pageIndex;

    private int animTick;

    private int animLength;

    private int[] cellStates;

    private Main midlet;

    private int panelX;

    private int panelY;

    private byte menuToggle = 0;

    private byte keyMode = 0;

    private byte buttonState = 0;

    private byte blinkState = 0;

    private byte quantity;

    private byte flashMode = 0;

    static Display display;

    private int animImageId = -1;

    private int flashImageId = -1;

    private short materialSlot = 0;

    private byte chosenSpell;

    private int[] hitAreas = {-1};

    private int loadedImageId;

    private int[] equipSlotIds;

    private int auxImageId;

    private int[] itemImageIds;

    private int barImageId;

    private int[] arrowImageIds;

    private int backgroundImage;

    static int bootStep = 0;

    static int lastStage = 0;

    private int[] rewardImageIds;

    private int frameIndex;

    private int flagImage;

    private int cityMarkImage;

    int difficultyImageId;

    private int actionStep;

    static byte inputMode = 0;

    public static boolean fullScreen;

    private Panel rules;

    private int[] bgImageIds;

    private int gridIndex;

    private int rowIndex;

    private int[] cooldowns;

    private byte[] inventory;

    private byte equipCooldown;

    private byte[] equipSlots;

    private byte materialNums;

    private Sprite animation;

    private byte selectedQuantity;

    private int cost;

    private short shopOffset;

    private byte bonusPoints;

    private Effect effect;

    private byte shopTab;

    private byte savedCol;

    private byte scrollOffset;

    private boolean gameOver;

    private byte shopSlot;

    private byte stateFlag;

    private int comboCount;

    private int damageTaken;

    private int highlightTimer;

    private byte bonusTier;

    private byte rankIndex;

    private byte stageTier;

    private byte slotStep;

    private byte lastRank;

    static GameHall chooser;

    private static GameCanvas instance;

    static byte mode = 0;

    private int[] itemCounts;

    private int enemyCount;

    private int enemyIndex;

    private Image backgroundImage2;

    private byte inputHold;

    private byte cursorIndex;

    private boolean saveDialogOpen;

    private Item currentItem;

    private byte[] menuOptions;

    private int hasMainActor;

    private int numberImage;

    private int saveDialogTimer;

    int rowCount;

    private static int claimedScore = 0;

    // Forum reward tiers: [claimed flag, then (item id, count) pairs]; item id 100 stands for money
    private static int[][] itemData = {{0, 2, 10, 5, 10}, {0, 2, 10, 100, 2500}, {0, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1}, {0, 2, 15, 5, 15, 6, 2, 7, 2, 8, 2, 9, 2, 10, 2, 11, 2}, {0, 17, 5, 100, 10000}, {0, 6, 3, 7, 3, 8, 3, 9, 3, 10, 3, 11, 3}, {0, 12, 2, 100, 5000}, {0, 2, 25, 5, 25, 6, 5, 7, 5, 8, 5, 9, 5, 10, 5, 11, 5}};

    private byte shopPage;

    private byte visibleRows;

    private byte cursorMode;

    private byte[] menuActions;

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
            buttonImageId = ImageBank.indexOf("ui_button");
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
        // Band height. For example, a 90px image gives txh 30: the top band covers 0 to 30, the
        // middle band repeats from 30 to 300, and the bottom band covers 290 to 320.
        int txh = ImageBank.images[backgroundImageId].getHeight() / 3;
        g.setClip(0, 0, 240, txh);
        g.drawImage(ImageBank.images[backgroundImageId], 0, 0, 20);
        for (int i = 0; i < 320 - (txh << 1); i += txh) {
            g.setClip(0, txh + 0 + i, 240, txh);
            // The image is drawn offset by i so that its middle band, rows txh to 2*txh, fills the
            // clip at txh+i.
            g.drawImage(ImageBank.images[backgroundImageId], 0, 0 + i, 20);
        }
        g.setClip(0, 320 - txh, 240, txh);
        // The image is placed so that its third band lines up with the bottom txh pixels of the
        // screen.
        g.drawImage(ImageBank.images[backgroundImageId], 0, 320 - 3 * txh, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Handles both menu entries and item effects. Ids 46 to 48 are menu entries and ignore k.
     * Every other id applies the effect kind k, with the amount taken from
     * GameTables.itemEffects[id][3].
     */
    public static void applyReward(byte id, byte k) {
        Item item;
        if (id >= 46 && id <= 48) {
            if (id == 46 && GameTables.licensed == 1) {
                actionIndex = 1;
                chooser.showEntry(1, instance);
            } else if (id == 46 && GameTables.licensed != 1) {
                MessageBox.show("\u8bf7\u5148\u6fc0\u6d3b\u6b63\u7248");
            } else if (id == 47) {
                chooser.showEntry(0, instance);
                actionIndex = 0;
            } else if (id == 48) {
                System.out.println("sForum=" + chooser.getForumScore());
                if (claimedScore < chooser.getForumScore()) {
                    // Each full 200 points of forum score unlocks one reward tier, capped at 8,
                    // the length of itemData. For example, a score of 950 gives 950/100 = 9, then
                    // 9/2 = 4, so tiers 0 to 3.
                    int tem = chooser.getForumScore() / 100 / 2;
                    if (tem > 8) {
                        tem = 8;
                    }
                    for (int a = 0; a < tem; a++) {
                        // A tier is granted only while its claimed flag is 0. The flag is set
                        // after all its pairs are paid, so a later, higher score pays only the new
                        // tiers.
                        if (itemData[a][0] == 0) {
                            for (int b = 1; b < itemData[a].length; b += 2) {
                                // Item id 100 is a money amount and is not an inventory item.
                                if (itemData[a][b] != 100) {
                                    game.log.add("\u83b7\u5f97:" + Strings.itemNames[itemData[a][b]] + "X" + itemData[a][b + 1]);
                                    item = new Item((byte) itemData[a][b], (byte) itemData[a][b + 1]);
                                    PlayerData.addItem(item);
                                    // Only ids 7 to 11 take effect at once. They are applied once
                                    // per unit and then consumed again from the inventory. All
                                    // other ids stay in the inventory.
                                    if (itemData[a][b] <= 6 || itemData[a][b] >= 12) {
                                        continue;
                                    }
                                    for (int m = 0; m < itemData[a][b + 1]; m++) {
                                        // This recursion never loops back here, because ids 7 to
                                        // 11 lie outside 46 to 48 and go to the effect switch with
                                        // item.type.
                                        applyReward((byte) itemData[a][b], item.type);
                                    }
                                    PlayerData.useItem(item, (byte) itemData[a][b + 1]);
                                    MessageBox.show(Strings.itemDescriptions[itemData[a][b]]);
                                    continue;
                                }
                                game.log.add("\u83b7\u5f97:" + itemData[a][b + 1] + Strings.itemNames[40]);
                                // Money is capped at 999999 so the balance stays within six
                                // digits.
                                PlayerData.money = Math.min(PlayerData.money + itemData[a][b + 1], 999999);
                            }
                            itemData[a][0] = 1;
                        }
                    }
                    // Only a score above claimedScore reaches the payout branch, so re-entering
                    // with the same score shows the other message.
                    claimedScore = chooser.getForumScore();
                    saveProgress();
                } else if (chooser.getForumScore() <= 0) {
                    MessageBox.show("\u4e0d\u53ef\u5151\u6362");
                } else {
                    MessageBox.show("\u5df2\u5151\u6362");
                }
            }
        } else {
            switch (k) {
                case 0:
                    BattleMenu b = game;
                    // Flat heal of the current actor, clamped to its maxHp.
                    b.world.actors[b.world.current].hp += GameTables.itemEffects[id][3];
                    if (game.world.actors[game.world.current].hp > game.world.actors[game.world.current].maxHp) {
                        BattleMenu b_ = game;
                        b_.world.actors[b_.world.current].hp = game.world.actors[game.world.current].maxHp;
                    }
                    return;
                case 1:
                    BattleMenu b2 = game;
                    // Percentage heal based on PlayerData.maxHp[0]. For example, maxHp 400 with
                    // effect 25 adds 400*25/100 = 100.
                    b2.world.actors[b2.world.current].hp += (PlayerData.maxHp[0] * GameTables.itemEffects[id][3]) / 100;
                    if (game.world.actors[game.world.current].hp > game.world.actors[game.world.current].maxHp) {
                        BattleMenu b_2 = game;
                        b_2.world.actors[b_2.world.current].hp = game.world.actors[game.world.current].maxHp;
                    }
                    return;
                case 2:
                    PlayerData.mp[0] += GameTables.itemEffects[id][3];
                    if (PlayerData.mp[0] > PlayerData.maxMp[0]) {
                        PlayerData.mp[0] = PlayerData.maxMp[0];
                    }
                    return;
                case 3:
                    // Percentage of maxMp[0]. The multiply happens before the divide so small
                    // percentages are not truncated to 0.
                    PlayerData.mp[0] += (PlayerData.maxMp[0] * GameTables.itemEffects[id][3]) / 100;
                    if (PlayerData.mp[0] > PlayerData.maxMp[0]) {
                        PlayerData.mp[0] = PlayerData.maxMp[0];
                    }
                    return;
                case 4:
                    BattleMenu b3 = game;
                    // Permanent gains raise the current hp past maxHp, up to 9999, and add the
                    // amount to hpBonus.
                    b3.world.actors[b3.world.current].hp = Math.min(game.world.actors[game.world.current].hp + GameTables.itemEffects[id][3], 9999);
                    PlayerData.hpBonus += GameTables.itemEffects[id][3];
                    return;
                case 5:
                    // Mp is capped at 999 here, not at maxMp[0], and the gain is added to mpBonus.
                    PlayerData.mp[0] = Math.min(PlayerData.mp[0] + GameTables.itemEffects[id][3], 999);
                    PlayerData.mpBonus += GameTables.itemEffects[id][3];
                    return;
                case 6:
                    PlayerData.attackBonus += GameTables.itemEffects[id][3];
                    return;
                case 7:
                    PlayerData.speedBonus += GameTables.itemEffects[id][3];
                    return;
                case 8:
                    PlayerData.defenseBonus += GameTables.itemEffects[id][3];
                    return;
                case 9:
                    BattleMenu.flushSound();
                    return;
                case 11:
                    if (id == 18) {
                        GameTables.ownsItem18 = 1;
                        // Owning item 18 sets priceDivisor to 2. The state is saved immediately so
                        // the flag persists.
                        priceDivisor = 2;
                        saveProgress();
                        return;
                    } else if (id == 19) {
                        GameTables.ownsItem19 = 1;
                        saveProgress();
                        return;
                    } else if (id == 20) {
                        GameTables.ownsItem20 = 1;
                        saveProgress();
                        return;
                    } else {
                        return;
                    }
                case 12:
                    // Clears the current event and schedules screen -7 with a 40-tick timer.
                    BattleMenu.eventId = -1;
                    BattleMenu.eventStep = 0;
                    game.timer = 40;
                    nextScreen = -7;
                    return;
                case 13:
                    PlayerData.expBonus += GameTables.itemEffects[id][3];
                    return;
                case 14:
                    if (id == 22) {
                        BattleMenu b4 = game;
                        b4.world.actors[b4.world.current].form = 18;
                    } else if (id == 23) {
                        BattleMenu b5 = game;
                        b5.world.actors[b5.world.current].form = 19;
                    } else if (id == 24) {
                        BattleMenu b6 = game;
                        b6.world.actors[b6.world.current].form = 20;
                    } else if (id == 25) {
                        BattleMenu b7 = game;
                        b7.world.actors[b7.world.current].form = 21;
                    }
                    // Stamps the time of the form change into lastActionTime.
                    lastActionTime = System.currentTimeMillis();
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
    public GameCanvas(Main midlet, Display display2) {
        (new int[1])[0] = -1;
        this.loadedImageId = -1;
        this.equipSlotIds = new int[2];
        this.auxImageId = -1;
        this.barImageId = -1;
        this.arrowImageIds = new int[]{-1, -1};
        this.backgroundImage = -1;
        this.frameIndex = -1;
        this.flagImage = -1;
        this.cityMarkImage = -1;
        this.difficultyImageId = -1;
        this.actionStep = 0;
        this.bgImageIds = new int[]{-1, -1, -1, -1, -1, -1};
        this.gridIndex = -1;
        int[] spareFrames = {-1, -1, -1};
        this.rowIndex = -1;
        this.cooldowns = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        this.inventory = new byte[20];
        this.equipSlots = new byte[]{0, -1, -1};
        byte[] spareSlots = {0, -1, -1};
        this.cost = 0;
        // Starts at the number of entries in GameTables.bonuses.
        this.bonusPoints = (byte) GameTables.bonuses.length;
        this.stateFlag = 0;
        this.highlightTimer = 7;
        this.bonusTier = 0;
        this.rankIndex = 0;
        this.stageTier = 0;
        this.slotStep = 0;
        this.lastRank = -1;
        this.enemyIndex = 0;
        this.inputHold = 0;
        this.cursorIndex = -1;
        this.currentItem = null;
        this.menuOptions = new byte[]{0, 1, 2, 5, 3, 6, 10, 4};
        this.hasMainActor = 0;
        this.numberImage = -1;
        this.saveDialogTimer = 0;
        this.rowCount = 31;
        this.menuActions = new byte[]{0, 1, 2, 3, 4};
        display = display2;
        this.midlet = midlet;
        instance = this;
        screenId = -1;
        nextScreen = -2;
        pendingScreen = screenId;
        animTick = 0;
        cellStates = new int[8];
        // The font is proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);
        smallFont = font;
        lineHeight = 18;
        cursor2 = 22;
        // Subtraction binds before the shift: (22 - 18) >> 1 = 2, which centres an 18px line in a
        // 22px row.
        rowOffset = 22 - lineHeight >> 1;
        imageLoader = new ImageBank();
        inGame = false;
        textBox = new WrappedText();
        textBox.setFont(font);
        cursor = new Cursor();
        audioState = 0;
        menuState = 1;
        saveManager = new GameMenu();
        menuIndex = 0;
        menuPage = 0;
        setFullScreenMode(true);
        font.stringWidth("\u662f");
        font.stringWidth("\u5426");
        MessageBox.setPosition(120, 135);
        imageLoader.loadAll();
        random = new Random();
        PlayerData.init();
        pickSpawnSlots();
        Runtime.getRuntime();
        textBox.setSize(180, 45);
        game = new BattleMenu(this);
        BattleMenu.eventId = -1;
        Preloader.init();
        bootStep = 1;
        GameCanvas gameCanvas = this;
        // The loop is marked running but inactive at the end of construction.
        running = true;
        gameCanvas.active = false;
    }
}
