import java.util.Vector;

// Game state handling of the battle screen: its state fields, its setup and
// release, and the switch into a newly requested game state.
public final class BattleMenu {

    NoticeQueue noticeQueue;
    int cursorRow;
    int cursorColumn;
    private int scrollX;
    private int scrollY;
    private int scrollMax;
    private GameCanvas gameConfig;
    World world;
    private EffectPlayer keyHandler;
    private static byte selectedTab = -1;
    public static int[] slots = new int[4];
    private static short bonusState;
    private static short bonusTimer;
    private static short comboTimer;
    private static short cooldown;
    private static byte[] dialogBuffer;
    private static int attackCooldown;
    private static int skillCooldown;
    private static byte comboState;
    private static byte comboStep;
    private static short comboIndex;
    private static Sprite animator;
    private static int[] comboHits;
    public static byte flags;
    public static byte[] slotFlags;
    public static byte[] itemFlags;
    public static int panelHeight;
    private static boolean soundOn;
    public static boolean chargeActive;
    public static byte[] barValues;
    public static byte barStyle;
    public static byte[] imageData;
    public static byte digitStyle;
    public static byte[] markData;
    public static byte cursorStyle;
    public static byte flashFlag;
    public static short cameraTarget;
    public static short cameraX;
    public static short cameraY;
    public static short cameraShift;
    public static int messageCount;
    public static byte attackFlag;
    private static byte speedLevel;
    public static byte hitFlag;
    public static byte missFlag;
    public static int tickCount;
    private int offsetX = 0;
    private int offsetY = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int touchX = -1;
    private int touchY = -1;
    public static int backgroundImageId;
    public static int frameImageId;
    public static int[] iconImageIds;
    public static int portraitImageId;
    public static int[] digitImageIds;
    public static int[] pendingIds;
    public static int barImageId;
    private static int barFillImageId;
    public static int cursorImageId;
    public static int buttonImageId;
    private static int tabImageId;
    public static int panelImageId;
    private static int boxImageId;
    private static int lineImageId;
    private static int shadowImageId;
    private static int glowImageId;
    private static int badgeImageId;
    public static int titleImageId;
    private static int coinImageId;
    private static int gemImageId;
    private static int starImageId;
    private static int lockImageId;
    private static int markImageId;
    private static int tagImageId;
    private static int faceImageId;
    public static int effectImageId;
    protected int currentState;
    protected int newState;
    protected int previousState;
    private int stateTimer;
    public static short selectedSkill;
    public static short selectedItem;
    public static int resultValue;
    private int activeCount;
    private int[] markers;
    public static byte[] textBytes;
    private int dialogueIndex;
    private int dialogueLine;
    private int dialogueState;
    private int dialogueMargin;
    private int dialogueWidth;
    private int dialogueHeight;
    private int dialoguePage;
    private int[] choiceIds;
    private int choiceCount;
    private int choiceIndex;
    private short choiceCost;
    private int choiceOffset;
    private int choiceTimer;
    private byte vibrateStyle;
    public static int textLen;
    private int selectTimer;
    public static byte screenMode;
    private int selectState;
    private int keyCursor;
    private static byte menuPage;
    public static short menuValue;
    public byte optionIndex;
    public int optionX;
    public int optionY;
    private int optionCount;
    private String[] messages;
    private byte[] messageStates;
    private String textCurrent;
    public static boolean hasInput;
    private byte inputMode;
    public static byte inputType;
    private int inputValue;
    private short inputLimit;
    private int[] inputDigits;
    private int inputCursor;
    private int inputLength;
    private int[] listValues;
    private String[] listLabels;
    public static boolean listVisible;
    private int[] signTexts = new int[2];
    public int actionCount = 0;
    private int clickCount = 0;
    private byte clickState = 0;
    private long clickTime = 0L;
    Vector noticeList = new Vector<>();
    private String messageText;
    private boolean messageShown = false;
    private long[] timestamps = new long[2];
    private boolean handleClick = false;
    static byte effectIndex;
    static int[] effectQueue;
    public static boolean effectsPaused;
    private byte blinkState = 0;
    int blinkTimer = 0;
    private int[] slotImageIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] comboCounts;
    private int dragStartX = -1;
    private int dragStartY = -1;
    private int dragX = 0;
    private int dragY = 0;
    private int dragState = 0;
    private int[] items;
    private int itemIndex = 0;
    boolean itemsLocked;
    private static boolean tutorialShown;
    static boolean tutorialEnabled;
    private byte hintIndex = -1;
    private byte hintStep = 0;
    static byte hintMode;
    static boolean paused;
    private int flashIndex = -1;
    private int flashTimer = 100;
    private int[] flashColors = {16711680, 16777215};
    private static int shakeTimer;
    static boolean shakeActive;
    static short shakePower;
    static boolean autoBattle;
    static boolean fastForward;
    static byte battleSpeed;
    private static int tipTimer;
    private static int tipDelay;
    private static int tipColor;
    private static boolean tipVisible;
    private static boolean tipBlink;
    private static boolean tipEnabled;
    private static int tipWidth;
    private static int tipHeight;
    private static int tipX;
    private static int tipY;
    private static int[] tipLineStarts;
    private static int[] tipLineEnds;
    private static int[] tipColors;
    private static byte[] tipFlags;
    private static int tipLines;

    static {
        byte[] defaultSlots = {-1, -1, -1, -1, -1, -1};
        bonusState = -1;
        bonusTimer = -1;
        comboTimer = -1;
        cooldown = -1;
        dialogBuffer = new byte[5];
        attackCooldown = 0;
        skillCooldown = 0;
        comboState = 0;
        comboStep = 0;
        comboIndex = 0;
        comboHits = new int[3];
        flags = 0;
        slotFlags = new byte[8];
        itemFlags = new byte[10];
        panelHeight = 160;
        soundOn = true;
        chargeActive = false;
        barStyle = 2;
        digitStyle = 2;
        cursorStyle = 1;
        cameraTarget = -1;
        cameraX = 0;
        cameraY = 0;
        cameraShift = 0;
        messageCount = 0;
        attackFlag = 0;
        speedLevel = 4;
        tickCount = 0;
        backgroundImageId = -1;
        frameImageId = -1;
        iconImageIds = new int[14];
        portraitImageId = -1;
        digitImageIds = new int[10];
        pendingIds = new int[ItemCatalog.entries.length];
        barImageId = -1;
        barFillImageId = -1;
        cursorImageId = -1;
        buttonImageId = -1;
        tabImageId = -1;
        panelImageId = -1;
        boxImageId = -1;
        lineImageId = -1;
        shadowImageId = -1;
        glowImageId = -1;
        badgeImageId = -1;
        titleImageId = -1;
        coinImageId = -1;
        gemImageId = -1;
        starImageId = -1;
        lockImageId = -1;
        markImageId = -1;
        tagImageId = -1;
        faceImageId = -1;
        effectImageId = -1;
        screenMode = 0;
        listVisible = true;
        effectIndex = 0;
        effectQueue = new int[100];
        byte[] slotMask = new byte[17];
        slotMask[1] = 1;
        slotMask[2] = 1;
        slotMask[3] = 1;
        slotMask[4] = 1;
        slotMask[5] = 1;
        slotMask[6] = 1;
        slotMask[7] = 1;
        slotMask[8] = 1;
        slotMask[9] = 1;
        slotMask[10] = 1;
        slotMask[11] = 1;
        slotMask[12] = 1;
        slotMask[13] = 1;
        slotMask[14] = 1;
        slotMask[15] = 1;
        slotMask[16] = 1;
        int[] slotIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        effectsPaused = false;
        comboCounts = new int[3];
        tutorialShown = false;
        tutorialEnabled = true;
        hintMode = 0;
        tipDelay = 20;
        tipColor = 16777215;
        tipVisible = true;
        tipEnabled = true;
        tipWidth = 60;
        tipHeight = 30;
        tipLines = 5;
    }

    /**
     * Loads the shared font image and one sign image per signTexts entry, named "sign1" and
     * "sign2" for the two entries.
     */
    public BattleMenu(GameCanvas gameConfig) {
        this.gameConfig = gameConfig;
        this.world = new World();
        this.keyHandler = new EffectPlayer(this);
        this.noticeQueue = new NoticeQueue();
        GameCanvas.font1ImageId = ImageBank.load("ui_font1");
        for (int i = 0; i < this.signTexts.length; i++) {
            this.signTexts[i] = ImageBank.load("sign" + (i + 1));
        }
    }

    /**
     * Puts the screen back to its starting state and requests state 40, which updateState() then
     * enters. It reads this.world.spriteData, so it must not run after release() has set world to
     * null.
     */
    public final void reset() {
        this.previousState = -1;
        this.currentState = -1;
        this.newState = 40;
        // textBytes is given four entries, matching the loops here and in updateState() that run
        // from index 3 down to 0.
        textBytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            textBytes[i] = -1;
        }
        textLen = 0;
        this.selectTimer = 0;
        this.dialogueIndex = 0;
        this.dialogueLine = 0;
        this.dialogueState = 0;
        this.dialogueMargin = 20;
        // screen width minus the margin on both sides
        this.dialogueWidth = 240 - (this.dialogueMargin << 1);
        this.dialogueHeight = 50;
        this.selectState = 0;
        this.keyCursor = 0;
        this.markers = null;
        this.activeCount = 0;
        this.dialoguePage = 0;
        this.messages = new String[5];
        this.messageStates = new byte[5];
        this.textCurrent = null;
        hasInput = false;
        this.choiceIds = null;
        this.choiceCount = 0;
        this.choiceIndex = 0;
        this.choiceCost = 0;
        this.choiceOffset = 0;
        this.choiceTimer = 0;
        Math.min(60, 80);
        World world = this.world;
        world.selectedIndex = -1;
        world.frameTick = 0;
        // Each sprite slot is cleared before the array itself is dropped.
        if (world.sprites != null) {
            for (int i = world.sprites.length - 1; i >= 0; i--) {
                world.sprites[i] = null;
            }
        }
        world.sprites = null;
        world.spriteCount = 0;
        world.tileData = null;
        world.mapData = null;
        world.layerData = null;
        world.spriteOffsets = new int[5];
        // A fresh animator is made on every reset and bound to the current world's sprite data, so
        // it never keeps data from an earlier world.
        animator = new Sprite((short) -1);
        animator.posX = 210;
        animator.posY = 288;
        animator.bindSpriteData(this.world.spriteData);
        selectedSkill = -1;
        // When a new state is entered it may run setup that reads or changes this field (state 42
        // sets it to 28).
        GameCanvas.selectedSlot = -4;
        this.stateTimer = 40;
        // pendingIds was sized from ItemCatalog.entries when the class was loaded. Every entry
        // goes back to -1 here.
        for (int i = 0; i < pendingIds.length; i++) {
            pendingIds[i] = -1;
        }
    }

    /**
     * Gives up the images held by this screen and then everything in ImageBank. The world and key
     * handler are disposed only if still present, so calling this twice skips them the second
     * time.
     */
    public final void release() {
        ImageBank.release(backgroundImageId);
        // Each id is set to -1 after release so the field reads as not loaded, the same value the
        // static initializer gives it.
        backgroundImageId = -1;
        ImageBank.release(frameImageId);
        frameImageId = -1;
        for (int i = 0; i < iconImageIds.length; i++) {
            ImageBank.release(iconImageIds[i]);
            iconImageIds[i] = -1;
        }
        for (int i = 0; i < digitImageIds.length; i++) {
            ImageBank.release(digitImageIds[i]);
            digitImageIds[i] = -1;
        }
        ImageBank.release(barImageId);
        barImageId = -1;
        ImageBank.release(barFillImageId);
        barFillImageId = -1;
        ImageBank.release(cursorImageId);
        cursorImageId = -1;
        ImageBank.release(buttonImageId);
        buttonImageId = -1;
        ImageBank.release(tabImageId);
        tabImageId = -1;
        ImageBank.release(panelImageId);
        panelImageId = -1;
        ImageBank.release(boxImageId);
        boxImageId = -1;
        ImageBank.release(lineImageId);
        lineImageId = -1;
        ImageBank.release(shadowImageId);
        shadowImageId = -1;
        ImageBank.release(glowImageId);
        glowImageId = -1;
        ImageBank.release(badgeImageId);
        badgeImageId = -1;
        ImageBank.release(titleImageId);
        titleImageId = -1;
        ImageBank.release(markImageId);
        markImageId = -1;
        ImageBank.release(tagImageId);
        tagImageId = -1;
        ImageBank.release(coinImageId);
        coinImageId = -1;
        ImageBank.release(gemImageId);
        gemImageId = -1;
        ImageBank.release(starImageId);
        starImageId = -1;
        ImageBank.release(lockImageId);
        lockImageId = -1;
        // This runs after the single releases, so it also covers any images loaded through
        // ImageBank that have no field here.
        ImageBank.releaseAll();
        if (this.world != null) {
            this.world.dispose();
            this.world = null;
        }
        if (this.keyHandler != null) {
            // The effect cache is static and is cleared only while this screen still holds its key
            // handler.
            EffectPlayer.clearCache();
            this.keyHandler = null;
        }
    }

    /**
     * Runs the one-time setup of newState when it differs from currentState, then makes it
     * current. States with no case here change without any setup.
     */
    public final void updateState() {
        // Returning early when the requested state is already current means setting newState to
        // the current value never runs that state's setup again. reset() sets currentState to -1
        // so that state 40 is always entered afterwards.
        if (this.newState == this.currentState) {
            return;
        }
        System.out.println("gameStateNew = " + this.newState);
        // textBytes is cleared on every state change. It starts out null and gets its four entries
        // in reset(), so reset() must run before the first updateState() call.
        for (int i = 3; i >= 0; i--) {
            textBytes[i] = -1;
        }
        GameCanvas.frameCounter = 0;
        switch (this.newState) {
        case 40:
            resetState();
            break;
        case 41:
            clearAffectedIds();
            break;
        case 42:
            GameCanvas.selectedSlot = 28;
            // The old save manager is disposed and dropped, and the collector is asked to run,
            // before the new one is built. This way two of them are never held at once.
            if (GameCanvas.saveManager != null) {
                GameCanvas.saveManager.dispose();
                GameCanvas.saveManager = null;
            }
            System.gc();
            GameCanvas.saveManager = new GameMenu();
            // audioState is set to 2 only when load(1, 7) returns true. On failure it keeps its
            // old value.
            if (GameCanvas.saveManager.load(1, 7)) {
                GameCanvas.audioState = 2;
            }
            break;
        case 43:
            // States 43, 45 and 47 assume textBox already exists. Only showMessage() creates it
            // when it is missing.
            GameCanvas.textBox.setSize(200, 160);
            GameCanvas.textBox.setDefaultColor(16777215);
            GameCanvas.textBox.setText(Strings.texts[300]);
            break;
        case 44:
            this.items = new int[] { 6, 7 };
            break;
        case 45:
            System.out.println("InitDialogue");
            this.gameConfig.coins = 0;
            // dialogueLine must be 0 before the lookup below, which reads entry 1 of line 0 in
            // dialogue dialogueIndex. dialogueIndex must be a valid index into DialogueData.lines.
            this.dialogueLine = 0;
            DialogueBox.current.lineIndex = 0;
            DialogueBox.current.scrollOffset = 0;
            // With the margin of 20 from reset(), this box is 200 wide (240 - 2 * 20) and 50 high.
            GameCanvas.textBox.setSize(this.dialogueWidth, this.dialogueHeight);
            GameCanvas.textBox.setText(Strings.texts[DialogueData.lines[this.dialogueIndex][this.dialogueLine][1]]);
            GameCanvas.miscImageId = ImageBank.load("ui_misc3");
            GameCanvas.arrowImageId = ImageBank.load("ui_arrow");
            GameCanvas.panel.reset();
            break;
        case 46:
            paused = false;
            break;
        case 47:
            this.gameConfig.coins = 0;
            GameCanvas.textBox.setSize(192, 116);
            GameCanvas.textBox.setFont(GameCanvas.font);
            GameCanvas.textBox.setText((String) null);
            GameCanvas.textBox.setDefaultColor(16777215);
            // The page count is read only after the text and font are set. When there is more than
            // one page, coins becomes -116, the negative of the box height set above.
            if (GameCanvas.textBox.getPageCount() > 1) {
                this.gameConfig.coins = -116;
            }
            break;
        case 48:
            initItemScreen();
            break;
        case 50:
            loadStatusResources();
            break;
        case 59:
            showMessage((byte) 0);
            break;
        case 60:
            showMessage((byte) 1);
            break;
        case 61:
            showMessage((byte) 2);
            break;
        default:
            break;
        }
        // previousState must be taken before currentState is overwritten, or both would hold the
        // new state.
        this.previousState = this.currentState;
        this.currentState = this.newState;
    }

    /**
     * Builds the message text for a type from 0 to 2 and shows it in a 200 by 160 box with the
     * default color 16777215. Any other type leaves messageText unchanged, so the previous message
     * is shown again.
     */
    private void showMessage(byte type) {
        switch (type) {
        case 0:
            this.messageText = "人物达到30级，将不再获得经验。花费50000开启最高99级的上限，此功能也可以在商城中的特效物品中激活。";
            break;
        case 1:
            this.messageText = "角色已经筋疲力尽，是否花费20000金币帮助主角脱离困境？";
            break;
        case 2:
            // The number shown is comboCounts[2] at the moment the state is entered. Later changes
            // do not update the text.
            this.messageText = Strings.parts[0] + comboCounts[2] + Strings.parts[1];
            break;
        default:
            break;
        }
        // The text box is created only when missing, so an existing one is reused and keeps its
        // font.
        if (GameCanvas.textBox == null) {
            GameCanvas.textBox = new WrappedText();
        }
        GameCanvas.textBox.setSize(200, 160);
        GameCanvas.textBox.setDefaultColor(16777215);
        GameCanvas.textBox.setText(this.messageText);
    }
}
