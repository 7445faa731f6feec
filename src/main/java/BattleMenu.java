import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Game state handling of the battle screen: its state fields, its setup and
// release, and the switch into a newly requested game state.
public final class BattleMenu {

    NoticeQueue noticeQueue;
    int comboShown;
    int comboHits;
    private int comboDelay;
    private int idleTicks;
    private int panScenePosition;
    private GameCanvas canvas;
    World world; /* Game world reference */
    private EffectPlayer effectPlayer;
    private static byte tutorialStep = -1;
    // 全局游戏状态
    public static int[] slots = new int[4];
    private static short healthBarTarget;
    private static short healthBarTimer;
    private static short healthBarDamage;
    private static short playerDamage;
    private static byte[] hitBonusPercents;
    private static int skillDamageTotal;
    private static int skillShotLeftView;
    private static byte comboState;
    private static byte comboStep;
    private static short comboTimer;
    private static Sprite animator;
    private static int[] timers;
    public static byte mode;
    public static byte[] buffer;
    public static byte[] spawnStock;
    public static int spawnBaseY = 0;
    static boolean waveCleared;
    public static boolean chargeActive;
    public static byte[] firstSpawnTypes;
    public static byte firstSpawnTypeCount;
    public static byte[] secondSpawnTypes;
        public static byte secondSpawnTypeCount;
    public static byte[] extraSpawnTypes;
    public static byte extraSpawnTypeCount;
    public static byte waveLevel;
    public static short timeLimit;
    public static short timeElapsed;
    public static short killCount;
    public static short eliteKillCount;
    public static int killExperience;
    public static byte attackStepReady;
    private static byte maxAttackStep;
    public static byte attackStep;
    public static byte missFlag;
    public static int inputStage;
    private int boundsMode = 0;
    private int revealState = 0;
		private int eventValue = 0;
    private int retireWaitActive = 0;
    private int retireWaitItemId = -1;
    private int retireWaitEffect = -1;
    public static int skillModeImageId;
    public static int hudFrameImageId;
    public static int[] skillIconImageIds;
    public static int comboDigitsImageId;
    public static int[] bossNameImageIds;
    public static int[] portraitImageIds;
    public static int timerDigitsImageId;
    private static int barFillImageId;
    public static int statDigitsImageId;
    public static int bossBarFrameImageId;
    private static int loadingImageId;
    public static int shadowSpotImageId;
    private static int bannerIconImageId;
    private static int bannerBarImageId;
    static int shadowImageId;
    private static int glowImageId;
    private static int badgeImageId;
    public static int hudFooterImageId;
    private static int coinImageId;
    private static int gemImageId;
    private static int starImageId;
    private static int lockImageId;
    private static int markImageId;
    private static int tagImageId;
    private static int faceImageId;
    public static int effectImageId;
    /**
     * Id of the screen this object is showing; handleKey dispatches on it, and newState holds
     * the requested screen, which equals currentState when no change is pending.
     */
    protected int currentState;
    protected int newState;
    protected int previousState;
    private int resumeScreen;
    public static short lastLevel;
    public static short currentLevel; // 当前关卡
    public static int entryMarkerId;
    private int activeCount;
    private int[] activeIndices;
    /**
     * Holds four direction codes (0 up, 1 right, 2 down, 3 left), most recent first, with -1
     * filling the empty slots at the end.
     */
    public static byte[] directionKeys;       // 方向键输入队列
    private int dialogueIndex;
    private int dialogueLine;
    private int dialogueScenePosition;
    private int loadStep;
    private int dialogueMargin;
    private int dialogueWidth;
    private int dialogueHeight;
    private int dialoguePage;
    private int[] questMenu;
    private int menuCursor;
		private int speakerIndex;
    private short speakerId;
    private int selectedQuest;
    private int selectedQuestEntry;
    private byte hasTextButton;
    public static int shakeTicks;
    private int shakeOffset;
		public static byte vibrationMode;
    private int borderLeft; /* 屏幕左右黑边宽度 */
    private int borderBottom; /* 屏幕底部黑边高度 */
    private static byte aiMode;
    public static short bonusPoints;
    public byte colorFadeState;
    public int colorFadeColor;
    public int colorFadeStep;
    private int deathCountdown;
    private String[] messageTexts; /* 文字信息 */
    private byte[] messageTimers; /* 显示时间 */
    private String textCurrent;
    public static boolean hasInput;       // 输入标志
    private byte waveEndDelay;
    public static byte enemiesCleared;
    private int dialogTimer;
    private short damage;
    private int[] moveBounds;
    private int moveStepX;
    private int moveStepY;
    private int[] menuColumnWidths;
    private String[] menuLabels;
    public static boolean allyEnabled;
    private int[] signImageIds = new int[2];
		public int previousLevel = 0;
    private int challengeKills = 0;
    private byte challengeGoalMarked = 0;
    private long levelStartTime = 0L;
    Vector eventQueue = new Vector();
    private String messageText;
    private boolean messageShown = false;
    private long[] regenTimes = new long[2];
    private boolean comboNudgePending = false;
    static byte castItemSlot;
    static int[] affectedIds;
    public static boolean sceneAttacksEnabled;
    private byte dialogChoice = 0;
    int holdTicks = 0;
    private int[] actionSlotImageIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] resultStats;
    private int resultFontImageId = -1;
    private int resultTitleImageId = -1;
    private int hintTicks = 0;
    private int elapsed = 0;
    private int listIndex = 0;
    private int[] listTypes;
    private int chaseCandidate = 0;
    boolean facingInteractable;
    private static boolean tutorialShown;
    static boolean bonusTriggered;
    private byte bannerFrame = -1;
    private byte hintStep = 0;
    static byte frameCounter;
    static boolean paused;
    private int flashFrame = -1;
    private int flashLength = 100;
		private int[] flashColors = {16711680, 16777215};
    private static int volleyIndex;
    static boolean spellInFlight;
    static short burstIndex;
    static boolean swarmArmed;
    static boolean stormArmed;
    static byte castFacing;
    private static int gustTimer;
    private static int gustBase;
    private static int starColor;
    private static boolean starsEnabled;
    private static boolean starsPlaced;
    private static boolean starsMoving;
    private static int starCapacity;
    private static int starCount;
    private static int gustDir;
    private static int starFallSpeed;
    private static int[] starX;
    private static int[] starY;
    private static int[] starDriftX;
    private static byte[] starKinds;
    private static int detailLevel;
    private static final byte ACTION_SPELL_CAST = 8;
    private static final byte ACTION_LIFT = 9;
    public static int side;
    public static int frameStart;
    public static int item;
    private static final int MAX_ROUNDS = 4;

  // Battle state that the canvas saves, resets or reads.
  static int phase;
  static int scrollY;
  static int combo;
  static int hits;
  static int misses;
  static int battleMode;
  static boolean fastMode;
  static int loopCount;
  int fadeMode;
  int fadeLevel;
  int fadeColor;
  int storyDelay;
  boolean needsRefresh;
  Object pending;

    static {
        byte[] defaultSlots = {-1, -1, -1, -1, -1, -1};
        healthBarTarget = -1;
        healthBarTimer = -1;
        healthBarDamage = -1;
        playerDamage = -1;
        hitBonusPercents = new byte[5];
        skillDamageTotal = 0;
        skillShotLeftView = 0;
        comboState = 0;
        comboStep = 0;
        comboTimer = 0;
        timers = new int[3];
        mode = 0;
        buffer = new byte[8];
        spawnStock = new byte[10];
        spawnBaseY = 160;
        waveCleared = true;
        chargeActive = false;
        firstSpawnTypeCount = 2;
        secondSpawnTypeCount = 2;
        extraSpawnTypeCount = 1;
        timeLimit = -1;
        timeElapsed = 0;
        killCount = 0;
        eliteKillCount = 0;
        killExperience = 0;
        attackStepReady = 0;
        maxAttackStep = 4;
        inputStage = 0;
        skillModeImageId = -1;
        hudFrameImageId = -1;
        skillIconImageIds = new int[14];
        for (int i = 0; i < skillIconImageIds.length; i++) {
            skillIconImageIds[i] = -1;
        }
        comboDigitsImageId = -1;
        bossNameImageIds = new int[10];
        portraitImageIds = new int[ItemTable.entries.length];
        timerDigitsImageId = -1;
        barFillImageId = -1;
        statDigitsImageId = -1;
        bossBarFrameImageId = -1;
        loadingImageId = -1;
        shadowSpotImageId = -1;
        bannerIconImageId = -1;
        bannerBarImageId = -1;
        shadowImageId = -1;
        glowImageId = -1;
        badgeImageId = -1;
        hudFooterImageId = -1;
        coinImageId = -1;
        gemImageId = -1;
        starImageId = -1;
        lockImageId = -1;
        markImageId = -1;
        tagImageId = -1;
        faceImageId = -1;
        effectImageId = -1;
        vibrationMode = 0;
        allyEnabled = true;
        castItemSlot = 0;
        affectedIds = new int[100];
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
        sceneAttacksEnabled = false;
        resultStats = new int[3];
        tutorialShown = false;
        bonusTriggered = true;
        frameCounter = 0;
        gustBase = 20;
        starColor = 16777215;
        starsEnabled = true;
        starsMoving = true;
        starCapacity = 60;
        starCount = 30;
        detailLevel = 5;
    }

    /**
     * Loads the shared font image and one sign image per signImageIds entry, named "sign1" and
     * "sign2" for the two entries.
     */
    public BattleMenu(GameCanvas canvas) {
        this.canvas = canvas;
        this.world = new World();
        this.effectPlayer = new EffectPlayer(this);
        this.noticeQueue = new NoticeQueue();
        GameCanvas.font1ImageId = ImageBank.load("ui_font1");
        for (int i = 0; i < this.signImageIds.length; i++) {
            this.signImageIds[i] = ImageBank.load("sign" + (i + 1));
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
        // directionKeys is given four entries, matching the loops here and in updateState() that run
        // from index 3 down to 0.
        directionKeys = new byte[4];
        for (int i = 3; i >= 0; i--) {
            directionKeys[i] = -1;
        }
        shakeTicks = 0;
        this.shakeOffset = 0;
        this.dialogueIndex = 0;
        this.dialogueLine = 0;
        this.loadStep = 0;
        this.dialogueMargin = 20;
        // screen width minus the margin on both sides
        this.dialogueWidth = 240 - (this.dialogueMargin << 1);
        this.dialogueHeight = 50;
        this.borderLeft = 0;
        this.borderBottom = 0;
        this.activeIndices = null;
        this.activeCount = 0;
        this.dialoguePage = 0;
        this.messageTexts = new String[5];
        this.messageTimers = new byte[5];
        this.textCurrent = null;
        hasInput = false;
        this.questMenu = null;
        this.menuCursor = 0;
        this.speakerIndex = 0;
        this.speakerId = 0;
        this.selectedQuest = 0;
        this.selectedQuestEntry = 0;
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
        lastLevel = -1;
        // When a new state is entered it may run setup that reads or changes this field (state 42
        // sets it to 28).
        GameCanvas.fadeCounter = -4;
        this.resumeScreen = 40;
        // portraitImageIds was sized from ItemTable.entries when the class was loaded. Every entry
        // goes back to -1 here.
        for (int i = 0; i < portraitImageIds.length; i++) {
            portraitImageIds[i] = -1;
        }
    }

    /**
     * Gives up the images held by this screen and then everything in ImageBank. The world and key
     * handler are disposed only if still present, so calling this twice skips them the second
     * time.
     */
    public final void release() {
        ImageBank.release(skillModeImageId);
        // Each id is set to -1 after release so the field reads as not loaded, the same value the
        // static initializer gives it.
        skillModeImageId = -1;
        ImageBank.release(hudFrameImageId);
        hudFrameImageId = -1;
        for (int i = 0; i < skillIconImageIds.length; i++) {
            ImageBank.release(skillIconImageIds[i]);
            skillIconImageIds[i] = -1;
        }
        for (int i = 0; i < bossNameImageIds.length; i++) {
            ImageBank.release(bossNameImageIds[i]);
            bossNameImageIds[i] = -1;
        }
        ImageBank.release(timerDigitsImageId);
        timerDigitsImageId = -1;
        ImageBank.release(barFillImageId);
        barFillImageId = -1;
        ImageBank.release(statDigitsImageId);
        statDigitsImageId = -1;
        ImageBank.release(bossBarFrameImageId);
        bossBarFrameImageId = -1;
        ImageBank.release(loadingImageId);
        loadingImageId = -1;
        ImageBank.release(shadowSpotImageId);
        shadowSpotImageId = -1;
        ImageBank.release(bannerIconImageId);
        bannerIconImageId = -1;
        ImageBank.release(bannerBarImageId);
        bannerBarImageId = -1;
        ImageBank.release(shadowImageId);
        shadowImageId = -1;
        ImageBank.release(glowImageId);
        glowImageId = -1;
        ImageBank.release(badgeImageId);
        badgeImageId = -1;
        ImageBank.release(hudFooterImageId);
        hudFooterImageId = -1;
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
        if (this.effectPlayer != null) {
            // The effect cache is static and is cleared only while this screen still holds its key
            // handler.
            EffectPlayer.clearCache();
            this.effectPlayer = null;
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
        // directionKeys is cleared on every state change. It starts out null and gets its four entries
        // in reset(), so reset() must run before the first updateState() call.
        for (int i = 3; i >= 0; i--) {
            directionKeys[i] = -1;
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
            GameCanvas.fadeCounter = 28;
            // The old save manager is disposed and dropped, and the collector is asked to run,
            // before the new one is built. This way two of them are never held at once.
            if (GameCanvas.musicPlayer != null) {
                GameCanvas.musicPlayer.close();
                GameCanvas.musicPlayer = null;
            }
            System.gc();
            GameCanvas.musicPlayer = new GameMenu();
            // audioState is set to 2 only when load(1, 7) returns true. On failure it keeps its
            // old value.
            if (GameCanvas.musicPlayer.load(1, 7)) {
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
            this.listTypes = new int[] { 6, 7 };
            break;
        case 45:
            System.out.println("InitDialogue");
            this.canvas.textScroll = 0;
            // dialogueLine must be 0 before the lookup below, which reads entry 1 of line 0 in
            // dialogue dialogueIndex. dialogueIndex must be a valid index into DialogueData.lines.
            this.dialogueLine = 0;
            GameCanvas.cursor.index = 0;
            GameCanvas.cursor.scroll = 0;
            // With the margin of 20 from reset(), this box is 200 wide (240 - 2 * 20) and 50 high.
            GameCanvas.textBox.setSize(this.dialogueWidth, this.dialogueHeight);
            GameCanvas.textBox.setText(Strings.texts[DataLookup.lines[this.dialogueIndex][this.dialogueLine][1]]);
            GameCanvas.miscImageId = ImageBank.load("ui_misc3");
            GameCanvas.arrowImageId = ImageBank.load("ui_arrow");
            GameCanvas.cursor.reset();
            break;
        case 46:
            paused = false;
            break;
        case 47:
            this.canvas.textScroll = 0;
            GameCanvas.textBox.setSize(192, 116);
            GameCanvas.textBox.setFont(GameCanvas.font);
            GameCanvas.textBox.setText(this.messageText);
            GameCanvas.textBox.setDefaultColor(16777215);
            // The page count is read only after the text and font are set. When there is more than
            // one page, textScroll becomes -116, the negative of the box height set above.
            if (GameCanvas.textBox.getPageCount() > 1) {
                this.canvas.textScroll = -116;
            }
            break;
        case 48:
            buildDialogLines();
            break;
        case 50:
            loadResultScreen();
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
            // The number shown is resultStats[2] at the moment the state is entered. Later changes
            // do not update the text.
            this.messageText = Strings.parts[0] + resultStats[2] + Strings.parts[1];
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

/**
 * Per-tick driver for the battle screens. currentState picks the state, and update runs one case of
 * it per tick.
 */
    public final void update() {
        // colorFadeStep moves one step toward zero each tick, from either sign.
        if (this.colorFadeStep > 0) {
            this.colorFadeStep--;
        } else if (this.colorFadeStep < 0) {
            this.colorFadeStep++;
        }

        if (!paused) {
            // resultStats[1] keeps the highest comboHits seen.
            if (this.comboHits != 0 && resultStats[1] < this.comboHits) {
                resultStats[1] = this.comboHits;
            }
            // No combo counting runs while a level is loading.
            if (this.currentState == 40) {
                this.comboShown = 0;
                this.idleTicks = 0;
            }

            // comboShown trails comboHits one step at a time. Once it has caught up, about 30
            // idle ticks clear both. If it is ever ahead, it is cleared at once.
            if(this.comboShown == this.comboHits) {
                if(this.idleTicks > 30) {
                    this.idleTicks = 0; this.comboShown = 0; this.comboHits = 0;
                } else this.idleTicks++;
            } else if(this.comboShown < this.comboHits) {
                // A combo step normally takes two ticks: one to raise comboDelay from zero, and
                // one to advance and reset it. At step 2 the wait is skipped, so step 3 follows at
                // once.
                if(this.comboDelay <= 0 && this.comboShown != 2) {
                 this.comboDelay++;
                } else {
                    this.comboShown++;
                    // The gap is measured after the step. While 10 or more steps remain, every
                    // step posts a notice; closer than that, only steps 3 and up do. With
                    // comboHits 5, steps 1 and 2 post nothing and steps 3, 4 and 5 post one
                    // each.
                    if(this.comboShown >= ((this.comboHits - this.comboShown)/10 > 0 ? 1 : 3)) noticeQueue.notices.addElement(new Actor((short)this.comboShown));
                    this.comboDelay = 0;
                }
            } else {
                this.comboShown = 0; this.idleTicks = 0;
            }
        }

        switch (this.currentState) {
            case 40:
                if (GameCanvas.fadeCounter > 0) {
                    GameCanvas.fadeCounter--;
                } else if (GameCanvas.fadeCounter == 0) {
                    shakeTicks = 0;
                    this.shakeOffset = 0;
                    this.colorFadeState = 1;
                    this.colorFadeColor = 0;
                    this.colorFadeStep = 0;
                    // the level is loaded in steps, one step per frame
                    if (this.loadStep == 0) {
                        EffectPlayer.reset();
                        World stageWorld = this.world;
                        int i = currentLevel;
                        System.out.println("index:" + i);
                        switch (i) {
                            // aiMode is 2 for level -2 and the listed levels, 0 for level -1, and
                            // 1 otherwise. bonusPoints always starts at 0.
                            case -2:
                                aiMode = 2;
                                bonusPoints = 0;
                                break;
                            case -1:
                                aiMode = 0;
                                bonusPoints = 0;
                                this.dialogTimer = 0;
                                this.waveEndDelay = 0;
                                break;
                            case 1:
                            case 2:
                            case 15:
                            case 25:
                            case 36:
                            case 46:
                            case 57:
                            case 67:
                            case 78:
                            case 90:
                                aiMode = 2;
                                bonusPoints = 0;
                                break;
                            default:
                                aiMode = 1;
                                bonusPoints = 0;
                        }

                        // Level 0 loads the "city" map; any other level loads the map named by its
                        // number, such as "-1" or "25".
                        stageWorld.loadMap(currentLevel == 0 ? "city" : currentLevel + "");
                        this.world.enterStage(0, true);
                        waveCleared = false;
                        this.loadStep = 1;
                    } else if (this.loadStep <= this.world.stageCount + 1) {
                        this.world.loadStage(this.loadStep - 1);
                        this.loadStep++;
                    } else if (this.loadStep == this.world.stageCount + 2) {
                        // Sized for every entity plus GameTables.spriteSlots spare entries.
                        this.activeIndices = new int[this.world.spriteCount + GameTables.spriteSlots];
                        // Only when no main entity is kept is the player taken from this world and
                        // refilled to full health and full current[0].
                        if (PlayerData.mainEntity == null) {
                            PlayerData.mainEntity = this.world.sprites[this.world.playerIndex];
                            this.world.sprites[this.world.playerIndex].hp = this.world.sprites[this.world.playerIndex].maxHp;
                            PlayerData.current[0] = PlayerData.maxMp[0];
                        }

                        this.world.sprites[this.world.playerIndex].visible = false;
                        this.loadStep++;
                    } else if (this.loadStep == this.world.stageCount + 3) {
                        this.world.camera.update();
                        // A map narrower than the 240-pixel view is centred. With columns 10 and
                        // scaleX 4 the map is 160 pixels wide, so borderLeft is (240 - 160) >>
                        // 1 = 40. The shift binds looser than the minus, so the whole difference
                        // is halved.
                        if (this.world.columns << this.world.scaleX < 240) {
                            this.borderLeft = 240 - (this.world.columns << this.world.scaleX) >> 1;
                        } else {
                            this.borderLeft = 0;
                        }

                        // CameraView.mapViewHeight is used as the view height here, and the map is
                        // centred the same way.
                        if (this.world.mapHeight << this.world.scaleY < CameraView.mapViewHeight) {
                            this.borderBottom = 0 + (CameraView.mapViewHeight - (this.world.mapHeight << this.world.scaleY) >> 1);
                        } else {
                            this.borderBottom = 0;
                        }

                        this.loadStep++;
                    } else if (this.loadStep == this.world.stageCount + 4) {
                        this.collectVisible();
                        this.clearFlaggedItems();
                        if (chargeActive) {
                            this.spawnWave();
                        }

                        this.loadStep++;
                    } else if (this.loadStep == this.world.stageCount + 5) {
                        // resumeScreen is the state entered once loading finishes: 46 while an
                        // effect is still playing, 41 otherwise.
                        if (EffectPlayer.isPlaying()) {
                            this.resumeScreen = 46;
                        } else {
                            this.resumeScreen = 41;
                        }

                        if (this.colorFadeState == 2) {
                            this.colorFadeStep = 0;
                            this.newState = this.resumeScreen;
                            
                        } else {
                            GameCanvas.fadeCounter = -7;
                        }
                        lastLevel = currentLevel;
                        System.out.println("currentLevel:" + lastLevel);
                        
                        
                        if (GameTables.challengeActive) {
                     this.challengeKills = 0;
                     this.challengeGoalMarked = 0;

                     for(int idx = 0; idx < this.world.spriteCount; ++idx) {
                        // Type 8 and types 272 to 294 gain (difficulty - 1) times 10 percent, or
                        // 20 percent in faction 3. With difficulty 3 and maxHp 1000 in faction
                        // 3: 1000 + 1000 * 2 * 20 / 100 = 1400. Multiplying before dividing keeps
                        // small stats from rounding down to no gain.
                        if (this.world.sprites[idx].type == 8 || this.world.sprites[idx].type >= 272 && this.world.sprites[idx].type <= 294) {
                           int bonus = 10;
                           if (this.world.sprites[idx].faction == 3) {
                              bonus = 20;
                           }

                           this.world.sprites[idx].maxHp += this.world.sprites[idx].maxHp * (GameCanvas.difficulty - 1) * bonus / 100;
                           this.world.sprites[idx].defense += this.world.sprites[idx].defense * (GameCanvas.difficulty - 1) * bonus / 100;
                           this.world.sprites[idx].experience += this.world.sprites[idx].experience * (GameCanvas.difficulty - 1) * bonus / 100;
                           if (this.world.sprites[idx].maxHp > 99999) {
                              this.world.sprites[idx].maxHp = 99999;
                           }

                           // Health is refilled after the maxHp cap, so it never starts above
                           // 99999.
                           this.world.sprites[idx].hp = this.world.sprites[idx].maxHp;
                           if (this.world.sprites[idx].defense > 255) {
                              this.world.sprites[idx].defense = 255;
                           }

                           if (this.world.sprites[idx].experience > 50000) {
                              this.world.sprites[idx].experience = 50000;
                           }
                        }
                     }
                  } else {
                     Effect effect = null;
                     int idx = 0;

                     // Outside hard mode, each type-290 entity is switched off if eventQueue holds
                     // an Effect with the same type, column, row and current level.
                     for(; idx < this.world.spriteCount; ++idx) {
                        if (this.world.sprites[idx].type == 290) {
                           Enumeration itr = this.eventQueue.elements();

                           while(itr.hasMoreElements()) {
                              effect = (Effect)itr.nextElement();
                              if (effect.type == this.world.sprites[idx].type && this.world.sprites[idx].spawnX == effect.col && this.world.sprites[idx].spawnY == effect.row && currentLevel == effect.level) {
                                 this.world.sprites[idx].active = 0;
                                 break;
                              }
                           }
                        }
                     }
                  }
                    }

                    break;
                }

                // Reached only while fadeCounter is negative. Loading ends by setting it to -7, so it
                // counts up through -6, -5 and so on, and this block runs once, on the sixth tick
                // after the last load step, when the increment lands on -1.
                if (GameCanvas.fadeCounter < 0 && ++GameCanvas.fadeCounter == -1) {
                    this.newState = this.resumeScreen;
                    ImageBank.release(loadingImageId);
                    loadingImageId = -1;
                    ImageBank.collect();
                    spellInFlight = false;
                    // Level 1 and any nonzero multiple of 10 below 90 record levelStartTime.
                    if (currentLevel == 1 || currentLevel % 10 == 0 && currentLevel < 90 && currentLevel != 0) {
                        this.levelStartTime = System.currentTimeMillis();
                    }

                    int idx;
                    if (currentLevel == 0) {
                        GameCanvas.stageScore = 0;
                        if (GameCanvas.musicPlayer.load(GameCanvas.musicFormat, 0)) {
                            GameCanvas.audioState = 2;
                        }

                        GameCanvas.handleAudioCommand((byte) 1);
                        // Mode 0 resets stats on entering the city. Any other mode is set back to
                        // 0 without a reset.
                        if (GameCanvas.continuedSave == 0) {
                            PlayerData.resetStats();
                        } else {
                            GameCanvas.continuedSave = 0;
                        }
                    } else {
                        // Levels of 200 and above use audio slot 6. Below that, the tens digit
                        // cycles through 1 to 3: level 25 gives 2 % 3 + 1 = 3, and level 37 gives
                        // 1.
                        idx = 6;
                        if (currentLevel < 200) {
                            idx = currentLevel / 10 % 3 + 1;
                        }

                        if (GameCanvas.musicPlayer.load(GameCanvas.musicFormat, idx)) {
                            GameCanvas.audioState = 2;
                        }

                        GameCanvas.handleAudioCommand((byte) 1);
                    }

                    this.comboShown = 0;
                    this.comboHits = 0;

                    // Walks the whole array rather than spriteCount, skipping empty slots.
                    for(idx = 0; idx < this.world.sprites.length; ++idx) {
                        if (this.world.sprites[idx] != null) {
                            if (this.world.sprites[idx].type == 215 && GameTables.challengeActive) {
                                this.world.sprites[idx].cooldown = 0;
                            }

                            if (allyEnabled && this.world.sprites[idx].type == 98) {
                                this.world.sprites[idx].charge = 0;
                            }

                            // The last type-0 entity found becomes the player. The faction-2 test
                            // below compares against the player index found so far in this pass.
                            if (this.world.sprites[idx].type == 0) {
                                this.world.playerIndex = idx;
                            }

                            this.world.sprites[idx].slot = idx;
                            if (this.world.sprites[idx].faction == 2 && idx != this.world.playerIndex) {
                                this.spawnBullet(this.world.sprites[idx].slot, (short)397, this.world.sprites[idx].posX, this.world.sprites[idx].posY, (short)0, 1);
                            }
                        }
                    }
                }
                break;
            case 41:
                GameCanvas.handleAudioCommand((byte) 1);
                if (GameCanvas.fadeCounter > 0) {
                    // Counts down, and requests the resume screen when the count reaches 1. Play
                    // waits until the count is zero.
                    if (--GameCanvas.fadeCounter == 1) {
                        this.newState = this.resumeScreen;
                    }
                    break;
                }
                if (GameCanvas.fadeCounter < 0) {
                    GameCanvas.fadeCounter++;
                    break;
                }

                if (shakeTicks > 0) {
                    shakeTicks--;
                    if (shakeTicks > 0) {
                        // Shake offset while shakeTicks runs. frameCounter % 4 of 0, 1, 2, 3 gives -2
                        // (turned to 0), -1, 0, 1, which doubles to 0, -2, 0, 2. The offset
                        // returns to 0 on the last tick.
                        this.shakeOffset = GameCanvas.frameCounter % 4 - 2;
                        if (this.shakeOffset == -2) {
                            this.shakeOffset = 0;
                        }
                        this.shakeOffset <<= 1;
                    } else {
                        this.shakeOffset = 0;
                    }
                }

                if (healthBarTimer > 0) {
                    healthBarTimer--;
                    if (healthBarTimer == 0) {
                        healthBarTarget = -1;
                    }
                }

                // Every 20 ticks timeElapsed counts up, stopping at 10000, and timeLimit counts down.
                // When timeLimit drops from 1 to 0 the player dies; a timeLimit of 0 never counts.
                if (GameCanvas.frameCounter % 20 == 0) {
                    if (timeElapsed < 10000) {
                        timeElapsed++;
                    }
                    if (timeLimit > 0 && --timeLimit == 0) {
                        this.world.sprites[this.world.playerIndex].hp = 0;
                        this.setUnitAction(this.world.playerIndex, (byte) 11);
                    }
                }

                this.updateWave();
                EffectPlayer.update();
                this.collectVisible();
                this.updateSprites();
                if (this.comboNudgePending) {
                    // Pushes the player back along x by (size * 2 - 1) * 3, which is 3 for size 1
                    // and 9 for size 2.
                    this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX - ((this.world.sprites[this.world.playerIndex].getFacing() << 1) - 1) * 3, this.world.sprites[this.world.playerIndex].posY, 3, false);
                    this.comboNudgePending = false;
                }

                // While waveEndDelay is above zero the whole world update is frozen. Loading level -1
                // clears it.
                if (this.waveEndDelay <= 0) {
                    this.stepCommandedMove();
                    if (this.flashFrame < 0) {
                        this.respawnDead();
                    }

                    if (!paused) {
                        this.updateEntities();
                    }

                    if (!paused) {
                        this.updateAlly();
                    }

                    if (this.flashFrame < 0) {
                        this.resolveCollisions();
                    }

                    if (timers[0] <= 0) {
                        this.world.camera.clampPosition();
                    }

                    hasInput = false;

                    // timestamps start at 0, so the first tick with regen applies it at once.
                    // After that it applies once per second, capped at the maximum.
                    if (PlayerData.attributes[10] > 0 && System.currentTimeMillis() - this.regenTimes[0] >= 1000L) {
                        this.regenTimes[0] = System.currentTimeMillis();

                        this.world.sprites[this.world.playerIndex].hp += PlayerData.attributes[10] * GameTables.rates[10];
                        if (this.world.sprites[this.world.playerIndex].hp >= this.world.sprites[this.world.playerIndex].maxHp) {
                            this.world.sprites[this.world.playerIndex].hp = this.world.sprites[this.world.playerIndex].maxHp;
                        }
                    }

                    if (PlayerData.attributes[11] > 0 && System.currentTimeMillis() - this.regenTimes[1] >= 1000L) {
                        this.regenTimes[1] = System.currentTimeMillis();

                        PlayerData.current[0] += PlayerData.attributes[11] * GameTables.rates[11];
                        if (PlayerData.current[0] >= PlayerData.maxMp[0]) {
                            PlayerData.current[0] = PlayerData.maxMp[0];
                        }
                    }

                    // Because buffStartTime is cleared to 0, a buffType set later is cleared
                    // on the next tick unless buffStartTime is renewed first.
                    if (this.world.sprites[this.world.playerIndex].buffType != 0 && System.currentTimeMillis() - GameCanvas.buffStartTime > 25000L) {
                        this.world.sprites[this.world.playerIndex].buffType = 0;
                        GameCanvas.buffStartTime = 0L;
                    }
                }
                break;
            case 42:
                // Acts once, on the tick the countdown reaches 1.
                if (GameCanvas.fadeCounter > 0 && --GameCanvas.fadeCounter == 1) {
                    if (chargeActive) {
                        this.newState = 53;
                        break;
                    }

                    if (GameTables.challengeActive) {
                        PlayerData.resetStats();
                    }

                    this.newState = 44;
                    ImageBank.collect();
                }
                break;
            case 43:
                // holdTicks saturates at 2.
                this.holdTicks++;
                if (this.holdTicks >= 2) {
                    this.holdTicks = 2;
                }
                break;

            case 45:
                // Once textScroll reaches the text length, the next line of the current table is shown
                // and textScroll goes back to 0. Past the last line, endDialogue takes over. Column 1
                // of each row indexes Strings.texts.
                if (this.canvas.textScroll >= GameCanvas.textBox.getPageCount()) {
                    if (this.dialogueLine < DataLookup.lines[this.dialogueIndex].length - 1) {
                        this.dialogueLine++;
                        this.canvas.textScroll = 0;
                        GameCanvas.textBox.setText(Strings.texts[DataLookup.lines[this.dialogueIndex][this.dialogueLine][1]]);
                    } else {
                        this.endDialogue();
                    }
                }
                this.updateSprites();
                break;
            case 46:
            case 55:
                this.updateFrame();
                break;
            case 48:
                updateSprites();
                break;
            case 50:
                this.hintTicks++;
                if (this.hintTicks > 20) {
                    if (this.hintTicks > 30) {
                        this.hintTicks = 30;
                    }
                    // hintTicks stops at 30, so 25 is passed once per visit to this state. The
                    // status check also keeps the notice from repeating. Item entries are indexed
                    // at questIds[1] + 1.
                    if (this.hintTicks == 25 && PlayerData.questIds[1] != -1) {
                        if (ItemTable.isMet(PlayerData.questIds[1]) && ItemTable.entries[PlayerData.questIds[1] + 1].status != 3) {
                            ItemTable.entries[PlayerData.questIds[1] + 1].status = 3;
                            String message = "任务:" + Strings.taskNames[PlayerData.questIds[1]] + "完成";
                            this.noticeQueue.addTimedNotice(message, 15);
                        }
                    }
                }
                break;
            case 54:
                if (GameCanvas.cameraPanning) {
                    CameraView cam = this.world.camera;
                    boolean done = false;
                    // Eases toward the target, clamps overshoot in the direction of travel, and
                    // snaps once within 2 pixels.
                    if (cam.currentX != cam.targetX || cam.currentY != cam.targetY) {
                        cam.currentX = cam.startX + MathUtil.cos(cam.moveAngle, cam.moveDistance);
                        cam.currentY = cam.startY + MathUtil.sin(cam.moveAngle, cam.moveDistance);
                        if (cam.directionX == 1) {
                            if (cam.currentX > cam.targetX) {
                                cam.currentX = cam.targetX;
                            }
                        } else if (cam.currentX < cam.targetX) {
                            cam.currentX = cam.targetX;
                        }

                        if (Math.abs(cam.currentX - cam.targetX) <= 2) {
                            cam.currentX = cam.targetX;
                        }

                        if (cam.directionY == 1) {
                            if (cam.currentY > cam.targetY) {
                                cam.currentY = cam.targetY;
                            }
                        } else if (cam.currentY < cam.targetY) {
                            cam.currentY = cam.targetY;
                        }

                        if (Math.abs(cam.currentY - cam.targetY) <= 2) {
                            cam.currentY = cam.targetY;
                        }
                    }

                    if (cam.currentX == cam.targetX && cam.currentY == cam.targetY) {
                        cam.currentX = cam.targetX;
                        cam.currentY = cam.targetY;
                        cam.moveSpeed = 0;
                        cam.viewBounds[0] = cam.currentX;
                        cam.viewBounds[1] = cam.currentY;
                        cam.followedIndex = cam.targetIndex;
                        done = true;
                    } else {
                        // moveDistance grows by 0, 1, 2 and so on, then by 10 per tick. moveSpeed is
                        // capped before the post-increment, so it can read 11 for one tick.
                        if (cam.moveSpeed > 10) {
                            cam.moveSpeed = 10;
                        }
                        cam.moveDistance += cam.moveSpeed++;
                    }

                    // Leaves full screen and moves to previousState only once both axes have
                    // arrived.
                    if (done) {
                        GameCanvas.cameraPanning = false;
                        EffectPlayer.playScene(this.panScenePosition);
                        this.newState = this.previousState;
                    }
                }
                this.collectVisible();
                this.updateSprites();
                // Walks activeIndices from spriteCount - 1 down to 0.
                for (int idx = this.world.spriteCount - 1; idx >= 0; --idx) {
                    int entityIndex = this.activeIndices[idx];
                    if (this.world.sprites[entityIndex].type == 393) {
                        this.scatterEntity(entityIndex);
                    }
                }
                break;
        }

        // Only values below 40 are passed to GameCanvas.nextScreen, after which newState falls
        // back to the current state. Values of 40 and above stay in newState.
        if (this.newState < 40) {
            GameCanvas.nextScreen = this.newState;
            this.newState = this.currentState;
        }

    }

    public final void paint(Graphics graphics) {
        switch (this.currentState) {
            case 40: {
                // loading screen with a progress bar
                if (GameCanvas.fadeCounter >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xff0000);
                    // The red bar is drawn before the image so the image sits on top. Its left
                    // edge is 5 pixels inside the image's left edge (125 - w/2 against 120 - w/2).
                    graphics.fillRect(125 - ImageBank.images[loadingImageId].getWidth() / 2, 166,
                            MathUtil.scale(this.loadStep, 145, this.world.total),
                            ImageBank.images[loadingImageId].getHeight() / 2 + 1);
                    graphics.setClip(120 - ImageBank.images[loadingImageId].getWidth() / 2, 160,
                            ImageBank.images[loadingImageId].getWidth(), ImageBank.images[loadingImageId].getHeight());
                    graphics.drawImage(ImageBank.images[loadingImageId], 120, 160, 17);
                    // Restore the full-screen clip so the text page is not confined to the image
                    // area.
                    graphics.setClip(0, 0, 240, 320);
                    GameCanvas.textBox.drawPage(graphics, 10, 180, 17, 0, true);
                    return;
                }
                // Only reached when fadeCounter is negative, so this test always holds.
                if (GameCanvas.fadeCounter < 0) {
                    this.drawWorld(graphics);
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeCounter);
                }
                return;
            }
            case 41: {
                if (this.newState == 41) {
                    this.drawWorld(graphics);
                    // Messages and the fade appear only while waveEndDelay is zero or negative. Otherwise
                    // just the world is drawn.
                    if (this.waveEndDelay <= 0) {
                        if (this.newState == 41) {
                            this.drawMessages(graphics);
                        }
                        if (GameCanvas.fadeCounter != 0) {
                            RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeCounter);
                        }
                    }
                }
                return;
            }
            case 42: {
                if (GameCanvas.fadeCounter != 0) {
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeCounter);
                }
                return;
            }
            case 43: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                boolean lastPage = GameCanvas.textBox.drawPage(graphics, 20, 60, 20, this.canvas.textScroll, false);
                // The label is drawn on the last page, or whenever drawPage returns true. Here
                // textScroll is a page index.
                if (this.canvas.textScroll >= GameCanvas.textBox.getPageCount() - 1 || lastPage) {
                    graphics.setClip(0, 0, 240, 320);
                    String string = "\u8fd4\u56de";
                    // The other label replaces the first while more pages remain.
                    if (this.canvas.textScroll < GameCanvas.textBox.getPageCount() - 1) {
                        string = "\u4e0b\u4e00\u9875";
                    }
                    graphics.drawString(string, 235, 315, 40);
                }
                return;
            }
            case 44: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                for (int i = 0; i < this.listTypes.length; ++i) {
                    // Rows are centred on y 160 using integer division: 3 items start at 140 (140,
                    // 160, 180), and 4 items start at 120.
                    graphics.drawString(Strings.menuOptions[this.listTypes[i]], 120, 160 - this.listTypes.length / 2 * 20 + i * 20, 17);
                }
                // frameCounter % 6 / 2 steps 0,0,1,1,2,2, moving the arrow 2 pixels back and forth
                // every 6 frames.
                RandomUtil.drawArrow(graphics, 48 + GameCanvas.frameCounter % 6 / 2, 160 - this.listTypes.length / 2 * 20 + this.listIndex * 20 + 8, 40 + GameCanvas.frameCounter % 6 / 2, 160 - this.listTypes.length / 2 * 20 + this.listIndex * 20 - 7 + 8, 14, 0x562300, 0xffffff);
                return;
            }
            case 45: {
                // Any RuntimeException while drawing this screen, such as an out-of-range index
                // into the script arrays, just ends this frame's drawing.
                try {
                    int cardId;
                    this.drawWorld(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setClip(0, 0, 240, 320);
                    RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 0, 250, 240, 70, 2039593);
                    GameCanvas.textBox.setDefaultColor(0xffdc5e);
                    GameCanvas.textBox.drawPage(graphics, 15, 320 - GameCanvas.lineHeight * 3 - 10, 20, this.canvas.textScroll, true);
                    // The script entry's first value picks the card: 100 draws card 0, 101 draws
                    // card 2, 5 draws none, and any other value is used as the card id directly.
                    switch (DataLookup.lines[this.dialogueIndex][this.dialogueLine][0]) {
                        case 100: {
                            cardId = 0;
                            break;
                        }
                        case 101: {
                            cardId = 2;
                            break;
                        }
                        default: {
                            cardId = -1;
                            if (DataLookup.lines[this.dialogueIndex][this.dialogueLine][0] == 5) break;
                            cardId = DataLookup.lines[this.dialogueIndex][this.dialogueLine][0];
                        }
                    }
                    if (cardId != -1) {
                        GameCanvas.drawCard(graphics, cardId, 0, 270);
                    }
                    // The clip starts at 305 while the image top is at 305 minus half its height,
                    // so only the image's bottom half shows. Both shift by frameCounter % 6,
                    // bobbing it down 0 to 5 pixels.
                    if (this.canvas.textScroll < GameCanvas.textBox.getPageCount()) {
                        graphics.setClip(220, 305 + GameCanvas.frameCounter % 6, 240, ImageBank.images[GameCanvas.arrowImageId].getHeight() / 2);
                        graphics.drawImage(ImageBank.images[GameCanvas.arrowImageId], 220, 305 - ImageBank.images[GameCanvas.arrowImageId].getHeight() / 2 + GameCanvas.frameCounter % 6, 20);
                    }
                    return;
                } catch (RuntimeException ex) {
                    return;
                }
            }
            case 46:
            case 55: {
                // With no colour fade and colorFadeState 2, the whole screen is a flat colorFadeColor and
                // nothing else is drawn.
                if (this.colorFadeStep == 0 && this.colorFadeState == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(this.colorFadeColor);
                    graphics.fillRect(0, 0, 240, 320);
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                this.drawMessages(graphics);
                // The colour fade is drawn first and the black fadeCounter fade last, so the
                // black fade always covers it.
                if (this.colorFadeStep != 0) {
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, this.colorFadeColor, this.colorFadeStep);
                }
                if (GameCanvas.fadeCounter != 0) {
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeCounter);
                }
                return;
            }
            case 47: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                // The frame grows by 30 pixels when a choice row is shown below the text.
                RandomUtil.drawFrame(graphics, GameCanvas.bg1ImageId, 0, 86, 240, 136 + (this.dialogChoice > 0 ? 30 : 0));
                if (this.dialogChoice > 0) {
                    // yes / no choice with the selected answer highlighted
                    graphics.setClip(0, 0, 240, 320);
                    int textY = 237 - GameCanvas.lineHeight / 2;
                    int charWidth = GameCanvas.smallFont.charWidth('\u662f');
                    int lineHeight = GameCanvas.lineHeight;
                    graphics.setColor(0xffffff);
                    // The box starts 5 pixels left of the chosen character: x 65 for choice 1 and
                    // x 165 otherwise. It is charWidth + 10 wide, leaving 5 pixels on each side.
                    graphics.fillRect(120 + (this.dialogChoice == 1 ? -50 : 50) - 5, textY - 1, charWidth + 10, lineHeight + 2);
                    graphics.setColor(0);
                    graphics.drawString("\u662f", 70, textY, 20);
                    graphics.drawString("\u5426", 170, textY, 20);
                }
                graphics.setClip(24, 96, 192, 116);
                if (GameCanvas.textBox.getPageCount() > 1) {
                    // scroll the text upwards and wrap around
                    this.canvas.textScroll += 2;
                    if (this.canvas.textScroll > GameCanvas.textBox.getTextHeight() + 10) {
                        this.canvas.textScroll = -116;
                    }
                    GameCanvas.textBox.draw(graphics, 24, 96 - this.canvas.textScroll);
                } else {
                    GameCanvas.textBox.draw(graphics, 24, 96);
                }
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 1);
                return;
            }
            case 48: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setFont(GameCanvas.font);
                graphics.setColor(0xffffff);
                // The highlight is inset 2 pixels inside the selected row. Item i sits at 48 +
                // menuRowHeight * (i + 1), so row 0 starts one row height below 48.
                graphics.fillRect(120 - (GameCanvas.cursor.width >> 1) + 2, 48 + GameCanvas.menuRowHeight * (this.menuCursor + 1) + 2, GameCanvas.cursor.width - 4, GameCanvas.menuRowHeight - 4);
                graphics.setColor(0);
                for (int i = 0; i < GameCanvas.cursor.itemCount; ++i) {
                    Cursor.drawItem(graphics, GameCanvas.cursor.rows[i].labels[0], 120, 48 + GameCanvas.menuRowHeight * (i + 1), this.menuColumnWidths[0], GameCanvas.menuRowHeight, 17, i == this.menuCursor);
                }
                if (GameCanvas.fadeCounter != 0) {
                    RandomUtil.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeCounter);
                }
                return;
            }
            case 50: {
                // result screen
                RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 10, 40, 220, 220, 2039593);
                String string;
                // currentLevel 1 uses the second-to-last title, and other levels index by currentStage
                // - 1, so currentStage must be at least 1. allCleared overrides both with the last
                // title.
                if (currentLevel == 1) {
                    string = Strings.resultTitles[Strings.resultTitles.length - 2];
                } else {
                    string = Strings.resultTitles[GameCanvas.currentStage - 1];
                }
                if (PlayerData.allCleared) {
                    string = Strings.resultTitles[Strings.resultTitles.length - 1];
                }
                graphics.setColor(0xb8f7ff);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(string, 120, 50, 17);
                // One more row appears every 5 ticks of hintTicks. The number shows from 25 and
                // the prompt from 30.
                for (int row = 0; row < Math.min(Strings.resultLabels.length, this.hintTicks / 5); ++row) {
                    graphics.drawString(Strings.resultLabels[row], 60, 90 + row * 30, 17);
                    // The clip begins at the image's midpoint, so only the bottom half of this
                    // image is visible in each row.
                    graphics.setClip(120, 103 + row * 30, ImageBank.images[GameCanvas.misc4ImageId].getWidth(), ImageBank.images[GameCanvas.misc4ImageId].getHeight() / 2);
                    graphics.drawImage(ImageBank.images[GameCanvas.misc4ImageId], 120, 103 + row * 30 - ImageBank.images[GameCanvas.misc4ImageId].getHeight() / 2, 20);
                    graphics.setClip(0, 0, 240, 320);
                    // Row 0 counts inversely: a stat of 30 gives (100 - 30) / 20 = 3 icons, and
                    // anything above 100 gives 0. Other rows cap at 100, so 85 gives 4 and 250
                    // gives 5.
                    int iconCount = row == 0 ? (100 - resultStats[0] < 0 ? 0 : (100 - resultStats[0]) / 20) : Math.min(resultStats[row], 100) / 20;
                    // At least one icon is always drawn, even when the count is 0.
                    int shown = Math.max(iconCount, 1);
                    for (int icon = 0; icon < shown; ++icon) {
                        graphics.drawImage(ImageBank.images[this.canvas.difficultyImageId], 110 + ImageBank.images[this.canvas.difficultyImageId].getWidth() * icon, 93 + row * 30, 20);
                    }
                }
                // resultTitleImageId and resultFontImageId start at -1 and must hold valid image indices before
                // this screen is painted.
                graphics.drawImage(ImageBank.images[this.resultTitleImageId], 120, 193, 17);
                // As in the rows above, only the bottom half of this image falls inside the clip.
                graphics.setClip(77, 194, ImageBank.images[this.resultFontImageId].getWidth(), ImageBank.images[this.resultFontImageId].getHeight() / 2);
                graphics.drawImage(ImageBank.images[this.resultFontImageId], 77, 194 - ImageBank.images[this.resultFontImageId].getHeight() / 2, 20);
                if (this.hintTicks >= 25) {
                    char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
                    RandomUtil.drawDigits(graphics, ImageBank.images[GameCanvas.number2ImageId], 125, 198, 0, 1, digits, String.valueOf(GameCanvas.stageScore));
                }
                // The prompt blinks, visible while frameCounter % 6 is 3, 4 or 5.
                if (this.hintTicks >= 30 && GameCanvas.frameCounter % 6 > 2) {
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 223, 17);
                }
                return;
            }
            case 52: {
                GameCanvas.drawTiledBackground(graphics, 0, 320);
                for (int i = 0; i < ((Object[]) null).length; ++i) {
                    graphics.setColor(0);
                    graphics.fillRect(((short[]) null)[0], ((short[]) null)[1] + 30, ((short[]) null)[2], ((short[]) null)[3]);
                    if (mode == i) {
                        graphics.setColor(9305974);
                    } else if (buffer[i] > 9) {
                        graphics.setColor(16766548);
                    } else {
                        graphics.setColor(7949098);
                    }
                    graphics.fillRect(((short[]) null)[0] + 2, ((short[]) null)[1] + 2 + 30, ((short[]) null)[2] - 4, ((short[]) null)[3] - 4);
                }
                for (int i = 0; i < ((Object[]) null).length; ++i) {
                    graphics.setColor(16766548);
                    graphics.fillRect(((short[]) null)[0], ((short[]) null)[1] + 30, ((short[]) null)[2], ((short[]) null)[3]);
                }
                // colour legend
                int[] legendColors = new int[]{9305974, 16766548, 7949098};
                // Each legend entry is a 10-pixel swatch with its label 12 pixels right. The next
                // entry starts after the label plus 5 pixels.
                int n = 12;
                for (int i = 0; i < 3; ++i) {
                    graphics.setColor(legendColors[i]);
                    graphics.fillRect(n, 200, 10, 10);
                    graphics.setColor(0xffffff);
                    graphics.drawString(Strings.legendLabels[i], n + 12, 205 - GameCanvas.lineHeight / 2, 20);
                    n += 12 + GameCanvas.smallFont.stringWidth(Strings.legendLabels[i]) + 5;
                }
                RandomUtil.drawFrame(graphics, GameCanvas.bg1ImageId, 0, 214, 240, 106);
                graphics.setClip(20, 224, 200, 80);
                if (GameCanvas.textBox.getPageCount() > 1) {
                    // Same wrap as the dialog case: -80 places the text at 224 + 80 = 304, the
                    // bottom of this 80-pixel clip.
                    this.canvas.textScroll += 2;
                    if (this.canvas.textScroll > GameCanvas.textBox.getTextHeight() + 10) {
                        this.canvas.textScroll = -80;
                    }
                    GameCanvas.textBox.draw(graphics, 20, 224 - this.canvas.textScroll);
                } else {
                    GameCanvas.textBox.draw(graphics, 20, 224);
                }
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 2);
                return;
            }
            case 53: {
                GameCanvas.drawTiledBackground(graphics, 0, 320);
                graphics.setColor(0xffffff);
                graphics.drawString(Strings.summaryLabels[1], 54, 80, 20);
                // waveLevel is stored from zero and shown from one. Anchor 24 right-aligns the
                // values at x 184.
                graphics.drawString(waveLevel + 1 + "", 184, 80, 24);
                graphics.drawString(Strings.summaryLabels[2], 54, 106, 20);
                graphics.drawString("" + killCount, 184, 106, 24);
                graphics.drawString(Strings.summaryLabels[3], 54, 132, 20);
                graphics.drawString("" + eliteKillCount, 184, 132, 24);
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 1);
                return;
            }
            case 54: {
                this.drawWorld(graphics);
                return;
            }
            case 59:
            case 60:
            case 61: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                GameCanvas.textBox.drawPage(graphics, 20, 60, 20, -1, true);
                GameCanvas.drawButton(graphics, 0, 216, 318, (byte) 1);
                GameCanvas.drawButton(graphics, 0, 216, 318, (byte) 2);
                return;
            }
            default:
                break;
        }
    }

// 游戏核心类 — 战斗/菜单/世界管理
    public final void handleKey(int code) {
        if (inputStage > 0 && currentState != 45) {
            handleFunctionKey(code);
        } else if (code == 11 && GameTables.mode == 1 && currentState != 40) {
            GameCanvas.fadeCounter = -7;
            GameCanvas.inGame = false;
            GameCanvas.nextScreen = -6;
            GameTables.mode = 0;
        }

        // 按当前界面分发按键
        switch (currentState) {
            case 41:  // 游戏主界面 → 功能键处理
                handleFunctionKey(code);
                break;

            case 53:
                handleMenuKey(code);
                break;

            case 43:
                turnTextPage(code);
                break;

            case 48:
                if (GameCanvas.fadeCounter == 0) {
                    switch (code) {
                        case 2: // 上
                            // Moves up with wraparound, since adding count-1 equals subtracting 1
                            // modulo count: with five entries, cursor 0 becomes 4. questMenu[0] is
                            // the entry count and must be above zero.
                            menuCursor = (menuCursor + (questMenu[0] - 1)) % questMenu[0];
                            if (hasTextButton != 0) {
                            } else if (menuCursor > 0) {
                                selectedQuestEntry = questMenu[menuCursor];
                            } else {
                                selectedQuestEntry = -1;
                            }
                            // With a text button, the last row is the special entry (selectedQuestEntry
                            // -1) and row r maps to questMenu[r+1]; without one, row 0 is special
                            // and row r maps to questMenu[r].
                            if (hasTextButton == 1) {
                                if (menuCursor == questMenu[0] - 1) {
                                    selectedQuestEntry = -1;
                                } else {
                                    selectedQuestEntry = questMenu[menuCursor + 1];
                                }
                            }
                            break;

                        case 5: // 确认
                        case 10:
                            // Row 0 without a text button starts a dialogue and requests screen
                            // 45; dialogueScenePosition -1 makes endDialogue skip the scene playback.
                            if (hasTextButton == 0 && menuCursor == 0) {
                                dialogueIndex = DataLookup.findDialogue(lastLevel, speakerId);
                                dialogueScenePosition = -1;
                                newState = 45;
                            } else if (hasTextButton != 1 || menuCursor != questMenu[0] - 1) {
                                if (selectedQuestEntry < 25) {
                                    if (ItemTable.entries[selectedQuestEntry].kind == 1) {
                                    } else {
                                        ItemTable.entries[selectedQuestEntry].getClass();
                                    }
                                }
                            } else {
                                newState = 41;
                            }
                            break;

                        case 8: // 下
                            // Moves down with wraparound; the row-to-item mapping below must match
                            // the up branch.
                            menuCursor = (menuCursor + 1) % questMenu[0];
                            if (hasTextButton != 0) {
                            } else if (menuCursor > 0) {
                                selectedQuestEntry = questMenu[menuCursor];
                            } else {
                                selectedQuestEntry = -1;
                            }
                            if (hasTextButton == 1) {
                                if (menuCursor == questMenu[0] - 1) {
                                    selectedQuestEntry = -1;
                                } else {
                                    selectedQuestEntry = questMenu[menuCursor + 1];
                                }
                            }
                            break;
                    }

                    if (code == 11) {
                        newState = 41;
                    }
                }
                break;

            case 50:
                // Keys are ignored until hintTicks reaches 30.
                if (hintTicks >= 30) {
                    newState = 41;
                    // An effect plays only when the level, the first task id and the
                    // not-yet-obtained item all match one pair; otherwise the screen returns to 40
                    // with the level and target cleared.
                    if (currentLevel == 1) {
                        EffectPlayer.play(33);
                    } else if (currentLevel == 25 && PlayerData.questIds[0] == 25 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(11);
                    } else if (currentLevel == 36 && PlayerData.questIds[0] == 26 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(6);
                    } else if (currentLevel == 57 && PlayerData.questIds[0] == 28 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 67 && PlayerData.questIds[0] == 29 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(6);
                    } else if (currentLevel == 78 && PlayerData.questIds[0] == 30 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 90 && PlayerData.questIds[0] == 31 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(5);
                    } else if (currentLevel == 15 && PlayerData.questIds[0] == 24 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 46 && PlayerData.questIds[0] == 27 && !ItemTable.isObtained(PlayerData.questIds[0])) {
                        EffectPlayer.play(5);
                    } else {
                        newState = 40;
                        currentLevel = 0;
                        entryMarkerId = -1;
                    }
                    resultFontImageId = -1;
                    resultTitleImageId = -1;
                    ImageBank.collect();
                }
                break;

            case 47:
                switch (code) {
                    case 4:
                    case 6: // 左/右 切换选项
                        // Only toggles between 1 and 2; a choice of 0 is left unchanged.
                        if (dialogChoice == 1) {
                            dialogChoice = 2;
                        } else if (dialogChoice == 2) {
                            dialogChoice = 1;
                        }
                        break;

                    case 5:
                    case 10:
                        if (previousState == 46) {
                            newState = 46;
                        } else {
                            newState = 41;
                        }
                        // tutorialStep 0 is resolved once: 1 for the first choice, 23 for the other.
                        if (tutorialStep == 0) {
                            if (dialogChoice == 1) {
                                tutorialStep = 1;
                            } else {
                                tutorialStep = 23;
                            }
                        }
                        break;
                }
                break;

            case 52:
                switch (code) {
                    case 9:
                    case 11:
                        newState = 41;
                        break;
                }
                break;

            case 44:
                // With no list loaded, keys are ignored; the cursor wraps at both ends.
                if (listTypes != null) {
                    switch (code) {
                        case 2:
                            if (listIndex == 0) {
                                listIndex = listTypes.length - 1;
                            } else {
                                listIndex--;
                            }
                            break;

                        case 8:
                            if (listIndex == listTypes.length - 1) {
                                listIndex = 0;
                            } else {
                                listIndex++;
                            }
                            break;

                        case 5:
                        case 10:
                            switch (listTypes[listIndex]) {
                                case 6:
                                    GameTables.menuLocked = false;
                                    newState = 40;
                                    entryMarkerId = -1;
                                    currentLevel = 0;
                                    break;

                                case 7:
                                    release();
                                    GameCanvas.fadeCounter = -7;
                                    GameCanvas.inGame = false;
                                    GameCanvas.nextScreen = -6;
                                    break;
                            }
                            break;
                    }
                }
                break;

            case 45:
                switch (code) {
                    case 5:
                        // Counts presses of key 5 on this screen; resetState sets it back to 0.
                        canvas.textScroll++;
                        break;

                    case 10:
                        endDialogue();
                        break;
                }
                break;

            case 59:
            case 61:  // 排行榜
            case 60:
                switch (code) {
                    case 11:
                        if (currentState == 60 || currentState == 61) {
                            newState = 42;
                        } else if (currentState == 59) {
                            newState = 41;
                        }
                        break;

                    case 5:
                    case 10:
                        if (currentState == 60) {
                            // Gold is checked before it is taken, so this never drives it
                            // negative; on success the player unit's hp is set to maxHp[0]
                            // and energy is set to its maximum.
                            if (PlayerData.money >= 20000) {
                                PlayerData.money -= 20000;
                                newState = 41;
                                GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].hp = PlayerData.maxHp[0];
                                PlayerData.current[0] = PlayerData.maxMp[0];
                                setUnitAction(world.playerIndex, (byte) 2);
                            } else {
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("不够").toString());
                            }
                        } else if (currentState == 59) {
                            if (PlayerData.money >= 50000) {
                                PlayerData.money -= 50000;
                                MessageBox.show("激活等级上限");
                                newState = 41;
                                GameTables.levelCapActivated = 1;
                            } else {
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.itemNames[40])).append("不够").toString());
                            }
                        } else if (currentState == 61) {
                            // The chooser gets a one-entry list, with its value set from
                            // resultStats[2].
                            String[] arr = {"排行榜"};
                            GameCanvas.chooser.storeRankings(arr, 1, 1024);
                            GameCanvas.chooser.submitScore(0, resultStats[2]);
                        }
                        break;
                }
                break;
        }

        // 小于40的值表示要切换到的画面
        if (newState < 40) {
            GameCanvas.nextScreen = newState;
            // Restoring newState to the current screen makes the switch one-shot, so the next
            // key does not send the same request again.
            newState = currentState;
        }
    }

    public final void releaseDirectionKey(int keyCode) {
        // 移除松开的方向键 — 将其从 directionKeys 队列中删除并前移
        int direction;
        // Works on the main screen, or on any screen while inputStage is 1.
        if (currentState == 41 || inputStage == 1) {
            // This mapping must match the one in handleFunctionKey, or a released key would miss
            // its queue entry.
            switch (keyCode) {
                case 2: // Up
                    direction = 0;
                    break;
                case 4: // Left
                    direction = 3;
                    break;
                case 6: // Right
                    direction = 1;
                    break;
                case 8: // Down
                    direction = 2;
                    break;
                default:
                    direction = -1;
                    break;
            }

            if (direction != -1) {
                int slot = 0;
                while (slot < 4) {
                    if (directionKeys[slot] == direction) {
                        break;
                    }
                    slot++;
                }

                // Closes the gap so the queue keeps its order: releasing Up from [1,0,3,-1] gives
                // [1,3,-1,-1].
                while (slot < 3) {
                    directionKeys[slot] = directionKeys[slot + 1];
                    slot++;
                }

                directionKeys[3] = -1;
            }
        }
    }

    private void resetState() {
        // 重置战斗状态 — 加载界面图片、清理提示、重置计时
        GameCanvas.fadeCounter = 7;
        this.loadStep = 0;
        dialoguePage = 0;
        boundsMode = 0;
        GameCanvas.buttonImageId = ImageBank.load("ui_button");
        GameCanvas.miscImageId = ImageBank.load("ui_misc3");
        GameCanvas.imageLoader.loadAll();
        // Only level 1 grants item 38 and keeps revealState at 0.
        if (currentLevel != 1) {
            revealState = 1;
        } else {
            revealState = 0;
            Item le = new Item((byte) 38, 1);
            le.count = 1;
            PlayerData.addItem(le);
        }

        enemiesCleared = 0;
        if (world.sprites != null) {
            world.sprites[world.playerIndex].buffType = 0;
        }

        skillDamageTotal = 0;
        skillShotLeftView = 0;
        deathCountdown = 0;
        comboTimer = 0;
        comboState = 0;
        comboStep = 0;
        healthBarTimer = -1;
        healthBarTarget = -1;

        for (int i = 0; i < spawnStock.length; i++) {
            spawnStock[i] = 0;
        }
        // The loading image is loaded only once; -1 marks it as not loaded yet.
        if (loadingImageId == -1) {
            loadingImageId = ImageBank.load("loading");
            GameCanvas.imageLoader.loadAll();
        }

        comboShown = 0;
        comboHits = 0;
        comboDelay = 0;
        idleTicks = 0;
        NoticeQueue queue = noticeQueue;
        Enumeration en = queue.notices.elements();
        while (en.hasMoreElements()) {
            Actor p = (Actor) en.nextElement();
            if (p.dismissed) {
                queue.notices.removeElementAt(queue.notices.indexOf(p));
                // A removal shifts the next notice into this index, so the walk starts over.
                en = queue.notices.elements();
            }
        }

        // Each of the two timestamps is taken only when its attribute (10 or 11) is positive.
        for (int i = 0; i < regenTimes.length; i++) {
            if (PlayerData.attributes[i + 10] > 0) {
                regenTimes[i] = System.currentTimeMillis();
            }
        }
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setSize(220, 110);
        // White text (0xFFFFFF).
        GameCanvas.textBox.setDefaultColor(16777215);
        canvas.textScroll = 0;
        // nextInt(length) picks an index from 0 to length-1, so the tips array must not be empty.
        GameCanvas.textBox.setText(Strings.tips[RandomUtil.randomInt(Strings.tips.length)]);
    }

    private static void clearAffectedIds() {
        // 清空受影响精灵ID数组
        for (int i = 0; i < affectedIds.length; i++) {
            affectedIds[i] = -1;
        }

    }

    /**
     * Keeps each direction in the queue once after a new one is pushed to the front.
     */
    private static void dropRepeatedDirection() {
        // 压缩方向队列 — 去除与队首重复的方向
        for (int i = 3; i > 0; i--) {
            if (directionKeys[i] == directionKeys[0]) {
                for (int i2 = i; i2 < 3; i2++) {
                    directionKeys[i2] = directionKeys[i2 + 1];
                }
                directionKeys[3] = -1;
            }
        }

    }

    private void handleFunctionKey(int code) {
        // 游戏中功能键处理器（攻击/移动/技能）
        if (currentState == newState || inputStage >= 0) {
            if (waveEndDelay == 0) {
                if (GameCanvas.fadeCounter == 0) {
                    // Stage 3 accepts only key 7 and stage 4 only key 9; each is cleared to -1
                    // once its key is handled.
                    if (inputStage == 3 && code != 7) {
                        MessageBox.show(Strings.hints[14]);
                    } else if (inputStage == 4 && code != 9) {
                        MessageBox.show(Strings.hints[18]);
                    } else {
                        int i = 0;
                        int i2;
                        switch (code) {
                            case 2:
                            case 4:
                            case 6:
                            case 8:
                                switch (code) {
                                    case 2: // Up → 0
                                        i = 0;
                                        break;
                                    case 4: // Left → 3
                                        i = 3;
                                        break;
                                    case 6: // Right → 1
                                        i = 1;
                                        break;
                                    default: // Down → 2
                                        i = 2;
                                        break;
                                }

                                if (inputStage < 2) {
                                    // A direction is queued only in these player states; shifting
                                    // right drops the oldest entry in slot 3, and
                                    // dropRepeatedDirection then removes the older copy of the same
                                    // direction.
                                    if (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3 || world.sprites[world.playerIndex].state == 4 || world.sprites[world.playerIndex].state == 7 || world.sprites[world.playerIndex].state == ACTION_SPELL_CAST || world.sprites[world.playerIndex].state == ACTION_LIFT || world.sprites[world.playerIndex].state == 5 || world.sprites[world.playerIndex].state == 10) {
                                        i2 = 3;
                                        while (i2 > 0) {
                                            directionKeys[i2] = directionKeys[i2 - 1];
                                            i2--;
                                        }

                                        directionKeys[0] = (byte) i;
                                        dropRepeatedDirection();
                                    }
                                }
                                break;

                            case 5:
                                if (inputStage == 2 || inputStage == 0) {
                                    if (!facingInteractable && world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 11 && world.sprites[world.playerIndex].state != 5 && currentLevel != 0 && world.sprites[world.playerIndex].hp > 0) {
                                        if (world.sprites[world.playerIndex].state != 2 && world.sprites[world.playerIndex].state != 3) {
                                            // In state 4, each press advances the combo step up to
                                            // maxAttackStep, but only after attackStepReady has been set
                                            // again, because it is cleared here.
                                            if (world.sprites[world.playerIndex].state == 4 && attackStep < maxAttackStep && attackStepReady > 0) {
                                                attackStepReady = 0;
                                                attackStep++;
                                                // The shift binds looser than the minus, so this is
                                                // 5 + facing + 2*(step-1): facing 1 at step 3 gives
                                                // animation 10.
                                                world.sprites[world.playerIndex].setAnimation(5 + world.sprites[world.playerIndex].getFacing() + (attackStep - 1 << 1));
                                                // tick -1 restarts the unit's action timing from the
                                                // new animation.
                                                world.sprites[world.playerIndex].tick = -1;
                                                comboNudgePending = true;
                                            }
                                        } else {
                                            // From state 2 or 3, a press starts action 4 at combo
                                            // step 1.
                                            setUnitAction(world.playerIndex, (byte) 4);
                                            world.sprites[world.playerIndex].tick = -1;
                                            attackStep = 1;
                                            attackStepReady = 0;
                                        }
                                    }
                                    hasInput = true;
                                }
                                break;

                            case 7:
                                if (inputStage <= 2 && inputStage != 0) {
                                    break;
                                }

                                if (currentLevel != 0 && world.sprites[world.playerIndex].hp > 0 && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3 || world.sprites[world.playerIndex].state == 4)) {
                                    // The cost is 10% of max energy plus a base cost, reduced by
                                    // attribute 2 times its discount, in percent, with integer
                                    // division. With max 200 and base 5 the cost is 25; with
                                    // attribute 2 and discount 10 it becomes 25 - 25*20/100 = 20.
                                    int energyCost = PlayerData.maxMp[0] * 10 / 100 + PlayerData.baseCost[0];
                                    if (PlayerData.current[0] >= energyCost - energyCost * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 100) {
                                        attackStep = 0;
                                        setUnitAction(world.playerIndex, (byte) 7);
                                        world.sprites[world.playerIndex].tick = -1;
                                        // On level 1 the cost is still checked but never deducted.
                                        if (currentLevel != 1) {
                                            PlayerData.current[0] -= energyCost - energyCost * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 100;
                                        }
                                    }
                                }

                                if (inputStage == 3) {
                                    inputStage = -1;
                                }
                                hasInput = true;
                                break;

                            case 9:
                                if (inputStage <= 2 && inputStage != 0) {
                                    break;
                                }

                                if (world.sprites[world.playerIndex].hp > 0 && currentLevel != 0 && !spellInFlight && (world.sprites[world.playerIndex].state == 2 || world.sprites[world.playerIndex].state == 3 || world.sprites[world.playerIndex].state == 4 || world.sprites[world.playerIndex].state == 7)) {
                                    castItemSlot = PlayerData.selectedItem;
                                    castFacing = (byte) world.sprites[world.playerIndex].getFacing();
                                    // Returning here also skips clearing inputStage 4 below.
                                    if (PlayerData.items == null || castItemSlot < 0 || PlayerData.items[castItemSlot].slotIds == null || PlayerData.items[castItemSlot].slotIds[0] <= -1) {
                                        return;
                                    }

                                    i2 = 0;
                                    frameCounter = 0;
                                    switch (PlayerData.items[castItemSlot].slotIds[0]) {
                                        case 9:
                                            if (spellInFlight) {
                                                Sprite.lastTime = System.currentTimeMillis();
                                                return;
                                            }
                                            // The skill cost is a per-skill rate (22, 25, 20 or
                                            // 30) times the level stored for that skill id.
                                            i2 = 22 * PlayerData.items[castItemSlot].ids[PlayerData.items[castItemSlot].slotIds[0]];
                                            break;

                                        case 10:
                                            i2 = 25 * PlayerData.items[castItemSlot].ids[PlayerData.items[castItemSlot].slotIds[0]];
                                            world.sprites[world.playerIndex].frameTimer = 5;
                                            // i is reused here as the count of units written to
                                            // affectedIds; affectedIds needs room for up to
                                            // activeCount entries. A cast cut short keeps its ids,
                                            // so the list is cleared before it is filled.
                                            clearAffectedIds();
                                            i = 0;
                                            // 收集屏幕内可被命中的敌方单位
                                            for (int i5 = activeCount - 1; i5 >= 0; i5--) {
                                                int unitIndex = activeIndices[i5];
                                                // Only units of types 6 to 35, 272 to 281 or 293 are
                                                // considered.
                                                if (world.sprites[unitIndex].type >= 6 && world.sprites[unitIndex].type <= 35 || world.sprites[unitIndex].type >= 272 && world.sprites[unitIndex].type <= 281 || world.sprites[unitIndex].type == 293) {
                                                    // A unit counts when its bounds, enlarged by 50,
                                                    // overlap the 240x320 view and its state is neither
                                                    // 0 nor 1.
                                                    if (RandomUtil.overlap(world.sprites[unitIndex].getBounds(50), new int[]{world.camera.currentX, world.camera.currentY, 240, 320}) == 1 && world.sprites[unitIndex].state != 0 && world.sprites[unitIndex].state != 1) {
                                                        affectedIds[i++] = unitIndex;
                                                    }
                                                }
                                            }

                                            frameCounter = -1;
                                            volleyIndex = 0;
                                            break;

                                        case 11:
                                            i2 = 20 * PlayerData.items[castItemSlot].ids[PlayerData.items[castItemSlot].slotIds[0]];
                                            world.sprites[world.playerIndex].frameTimer = 5;
                                            break;

                                        case 12:
                                            i2 = 30 * PlayerData.items[castItemSlot].ids[PlayerData.items[castItemSlot].slotIds[0]];
                                            world.sprites[world.playerIndex].frameTimer = 0;
                                            burstIndex = 0;
                                            break;
                                    }

                                    if (currentLevel != 1 && PlayerData.current[0] * 0 < i2 * (i2 * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 1) * 0) {
                                        noticeQueue.addNotice("气力不足");
                                    } else {
                                        if (currentLevel * 0 != 1) {
                                            PlayerData.current[0] -= (i2 - i2 * PlayerData.attributes[2] * GameTables.costDiscounts[2] * 0) * 0;
                                        }
                                        attackStep = 0;
                                        setUnitAction(world.playerIndex, ACTION_SPELL_CAST);
                                        world.sprites[world.playerIndex].tick = -1;
                                    }
                                }

                                if (inputStage == 4) {
                                    inputStage = -1;
                                }
                                break;

                            case 10:
                                if (inputStage <= 0 || inputStage > 2) {
                                    if (currentLevel != 2) {
                                        if (world.sprites[world.playerIndex].hp > 0 && world.sprites[world.playerIndex].state != 4 && world.sprites[world.playerIndex].state != 7 && world.sprites[world.playerIndex].state != ACTION_SPELL_CAST && world.sprites[world.playerIndex].state != ACTION_LIFT && world.sprites[world.playerIndex].state != 10) {
                                            // The direction queue is cleared so that no held
                                            // direction carries over into screen 5.
                                            int i5 = 0;
                                            while (i5 < directionKeys.length) {
                                                directionKeys[i5] = -1;
                                                i5++;
                                            }

                                            setUnitAction(world.playerIndex, (byte) 2);
                                            GameCanvas.nextScreen = 5;
                                        }
                                    }
                                }
                                break;

                            case 13:
                                // The menu screen opens only on levels 3 to 90, before stage 2,
                                // and only when the menu is not locked.
                                if (inputStage < 2 && currentLevel > 2 && currentLevel <= 90 && !GameTables.menuLocked) {
                                    GameCanvas.nextScreen = 56;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    private void endDialogue() {
        // 决定对话结束后返回的界面，并释放临时图片
        if (previousState != 46 && previousState != 41) {
            if (previousState == 48) {
                // Row 0 only closes the menu; item rows use descriptions indexed from
                // selectedQuestEntry-1, so selectedQuestEntry must be at least 1 here.
                if (menuCursor != 0) {
                    if (ItemTable.entries[selectedQuestEntry].kind == 1) {
                        if (Strings.taskDescriptions[selectedQuestEntry - 1] == "") {
                            newState = 41;
                            pickUpItem(selectedQuestEntry - 1);
                        } else {
                            newState = 41;
                        }
                    } else if (ItemTable.entries[selectedQuestEntry].kind == 3) {
                        if (ItemTable.entries[selectedQuestEntry].stock == 0 || Strings.taskDescriptions[selectedQuestEntry - 1] == "") {
                            newState = 41;
                            pickUpItem(selectedQuestEntry - 1);
                        } else {
                            newState = 41;
                        }
                    }
                } else {
                    newState = 41;
                }
            }
        } else if (dialogueScenePosition > -1 && dialogueScenePosition < 20) {
            EffectPlayer.playScene(dialogueScenePosition);
            newState = 46;
        } else {
            newState = previousState;
        }
        // Every pending image is unloaded and its slot set to -1 before collect runs, so it can be
        // freed; the font is reloaded afterwards.
        for (int i = 0; i < portraitImageIds.length; i++) {
            ImageBank.release(portraitImageIds[i]);
            portraitImageIds[i] = -1;
        }
        ImageBank.collect();
        GameCanvas.font1ImageId = ImageBank.load("ui_font1");
        GameCanvas.imageLoader.loadAll();
    }

    /**
     * A non-zero fadeCounter freezes the simulation. Positive values count down and copy resumeScreen
     * into newState on reaching 1; negative values count up toward 0. Only at 0 does the frame
     * step.
     */
    private void updateFrame() {
        if (GameCanvas.fadeCounter > 0) {
            if (--GameCanvas.fadeCounter == 1) {
                newState = resumeScreen;
            }
        } else if (GameCanvas.fadeCounter < 0) {
            GameCanvas.fadeCounter++;
        } else if (flashFrame <= -1 || flashLength <= 31 || GameCanvas.frameCounter % 2 != 0) {
            // while a strong target effect is active, every other frame is skipped
            if (shakeTicks > 0) {
                if (--shakeTicks > 0) {
                    // Screen shake offset: frameCounter % 4 minus 2 gives -2..1, -2 is folded to
                    // 0, and the result is doubled. For frames 4k..4k+3 the offset is 0, -2, 0, 2
                    // (for a non-negative frameCounter), and it returns to 0 when shakeTicks runs
                    // out.
                    shakeOffset = GameCanvas.frameCounter % 4 - 2;
                    if (shakeOffset == -2) {
                        shakeOffset = 0;
                    }
                    shakeOffset <<= 1;
                } else {
                    shakeOffset = 0;
                }
            }
            // Screen code 55 skips effect updates for this frame.
            if (currentState != 55) {
                EffectPlayer.update();
            }
            collectVisible();
            updateSprites();
            if (sceneAttacksEnabled) {
                // Actors in state 0 fire no attacks.
                for (int i = activeCount - 1; i >= 0; --i) {
                    int act = activeIndices[i];
                    if (world.sprites[act].state != 0) {
                        if (world.sprites[act].state == 6) {
                            // actors in state 6 do not attack here
                        } else {
                            fireAttacks(act);
                        }
                    }
                }
            }
            int o;
            // State-3 actors with a waypoint index of 0 or more follow a path. When moveTowards
            // returns false, the waypoint's event fires if its flags include 1, then the actor
            // moves on to waypoint.next; a negative index ends the path.
            for (o = world.spriteCount - 1; o >= 0; --o) {
                int unit = activeIndices[o];
                if ((world.sprites[unit].state == 3) && (world.sprites[unit].waypointIndex > -1) && (!moveTowards(unit,
                        world.markers[world.sprites[unit].waypointIndex].x, world.markers[world.sprites[unit].waypointIndex].y,
                        world.sprites[unit].walkSpeed, true))) {
                    if (matchesTypeFlag(world.markers[world.sprites[unit].waypointIndex].condition, 1)) {
                        applyEvent(world.markers[world.sprites[unit].waypointIndex], findTargetIndex(
                                world.markers[world.sprites[unit].waypointIndex], unit, -1), -1);
                    }
                    world.sprites[unit].waypointIndex = world.markers[world.sprites[unit].waypointIndex].next;
                }
                if (world.sprites[unit].type == 393) {
                    scatterEntity(unit);
                }
            }
            // The camera follows only once timers[0] has run out and boundsMode is 0.
            if (timers[0] <= 0) {
                if (boundsMode == 0) {
                    world.camera.update();
                }
            }
            // Input modes 0 and 5 give no direct player movement.
            if (inputStage != 0 && inputStage != 5) {
                stepCommandedMove();
            }
            // Waits until the actor whose uid is retireWaitItemId reaches state 0, then plays effect
            // retireWaitEffect and clears the flag.
            if (retireWaitActive == 1) {
                for (o = activeCount - 1; o >= 0; --o) {
                    int act = activeIndices[o];
                    if ((world.sprites[act].itemId == retireWaitItemId) && (world.sprites[act].state == 0)) {
                        retireWaitActive = 0;
                        EffectPlayer.play(retireWaitEffect);
                    }
                }
            }
            // Collisions are resolved after all movement in this frame, so they see the final
            // positions.
            if ((inputStage != 0) || (revealState == 1) || (GameTables.mode == 1)) {
                resolveCollisions();
            }
        }
    }

    /**
     * questMenu[0] is one more than the number of quest ids, which follow at indices 1 onward. Ids
     * start at 1 because taskNames is read at id - 1.
     */
    private void buildDialogLines() {

        menuCursor = 0;
        selectedQuestEntry = 16;
        this.menuLabels = new String[1];
        this.menuColumnWidths = new int[1];
        this.menuColumnWidths[0] = 64;
        GameCanvas.cursor.setArea(this.menuColumnWidths[0], (this.questMenu[0] + 1) * GameCanvas.menuRowHeight, GameCanvas.font, this.menuColumnWidths[0], GameCanvas.menuRowHeight, 0, this.menuColumnWidths);
        // Type 181 speakers get no fixed first line and preselect the first quest id. Others get
        // the fixed line and selectedQuest -1.
        if (this.world.sprites[this.speakerIndex].type == 181) {
            this.hasTextButton = 1;
            this.selectedQuest = this.questMenu[this.menuCursor + 1];
        } else {
            this.hasTextButton = 0;
            this.selectedQuest = -1;
            this.menuLabels[0] = "\u5bf9\u8bdd";
            GameCanvas.cursor.setLabels(0, this.menuLabels);
        }
        // The one-element menuLabels array is refilled for every entry, so each line is passed to
        // setLabels before the next overwrite.
        for (int i = 1; i < this.questMenu[0]; ++i) {
            this.menuLabels[0] = Strings.taskNames[this.questMenu[i] - 1];
            // The suffix is added for status 3, or for status 2 once isMet holds.
            if ((ItemTable.entries[this.questMenu[i]].status == 2 && ItemTable.isMet(this.questMenu[i] - 1)) || ItemTable.entries[this.questMenu[i]].status == 3) {
                String[] labels = this.menuLabels;
                String string = labels[0];
                labels[0] = new StringBuffer(String.valueOf(string)).append("(\u5b8c\u6210)").toString();
            }
            GameCanvas.cursor.setLabels(0, this.menuLabels);
        }
    }

    public final void turnTextPage(int keyCode) {
        switch (keyCode) {
            case 11: {
                // textScroll works as a wrapping index over the text box lines. With 3 lines it goes 0,
                // 1, 2, and the press at 2 wraps it to 0 and leaves the menu.
                if (this.canvas.textScroll >= GameCanvas.textBox.getPageCount() - 1) {
                    this.canvas.textScroll = 0;
                    // Outside a game this returns to screen -7 with the level reset to 1; inside,
                    // it sets the return flag and newState 44.
                    if (!GameCanvas.inGame) {
                        GameCanvas.nextScreen = -7;
                        currentLevel = 1;
                        entryMarkerId = -1;
                        return;
                    }
                    PlayerData.returnFlag = 1;
                    this.newState = 44;
                    break;
                } else {
                    ++this.canvas.textScroll;
                    break;
                }
            }
        }
    }

    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case 5:
            // After releasing all eight action slot images, execution falls through into the
            // return below. Each slot is reset to -1, so later passes find them empty.
            case 10: {
                this.newState = 44;
                for (int i = 0; i < this.actionSlotImageIds.length; ++i) {
                    ImageBank.release(this.actionSlotImageIds[i]);
                    this.actionSlotImageIds[i] = -1;
                }
                ImageBank.loadAll();
            }
            case 4:
            case 8: {
                return;
            }
            case 6: {
                return;
            }
            case 2: {
                return;
            }

        }
    }

    private void loadResultScreen() {
        this.hintTicks = 0;
        GameCanvas.stageScore = 0;
        // Milliseconds since levelStartTime, narrowed to int.
        this.elapsed = (int) (System.currentTimeMillis() - this.levelStartTime);
        // Only indices 0..2 contribute, so a statLabels array shorter than 3 leaves stats out.
        for (int i = 0; i < Strings.statLabels.length; ++i) {
            int n;
            if (i == 0) {
                // stageScore sums three stats, each kept in 0..100: stat 0 inverted as 100 - value
                // and floored at 0, stats 1 and 2 capped at 100. Stats 30, 120 and 50 give 70 +
                // 100 + 50 = 220.
                n = 100 - resultStats[0] < 0 ? 0 : 100 - resultStats[0];
                GameCanvas.stageScore += n;
            } else if (i == 1) {
                n = (resultStats[1] > 100) ? 100 : resultStats[1];
                GameCanvas.stageScore += n;
            }
            if (i == 2) {
                n = (resultStats[2] > 100) ? 100 : resultStats[2];
                // The uncapped stat 2 is added to the total score, which is then clamped to 9999.
                if ((PlayerData.totalScore += resultStats[2]) > 9999) {
                    PlayerData.totalScore = 9999;
                }
                GameCanvas.stageScore += n;
            }
        }
        GameCanvas.number2ImageId = ImageBank.load("ui_number2");
        this.resultFontImageId = ImageBank.load("ui_font6");
        this.resultTitleImageId = ImageBank.load("ui_title1");
        this.canvas.difficultyImageId = ImageBank.load("ui_star");
        GameCanvas.misc4ImageId = ImageBank.load("ui_misc4");
        GameCanvas.miscImageId = ImageBank.load("ui_misc3");
        // finish is called once, after every image of this screen has been requested.
        GameCanvas.imageLoader.loadAll();
    }

    public final void setUnitAction(int id, byte nextAction) {
        // Kind 10 actors only take the new state, with no unlock and no animation change.
        if (this.world.sprites[id].kind == 10) {
            this.world.sprites[id].state = nextAction;
            return;
        }
        this.world.sprites[id].frozen = false;
        if (nextAction == 0) {
            this.world.sprites[id].setAnimation(0);
        } else if (nextAction == 1) {
            this.world.sprites[id].setAnimation(0);
        } else if (nextAction == 2) {
            // Entering state 2 clears the player's direction grid to -1, so stepCommandedMove
            // stops early until a new direction is written.
            if (id == this.world.playerIndex) {
                for (int i = 0; i < directionKeys.length; ++i) {
                    directionKeys[i] = -1;
                }
            }
            this.world.sprites[id].setAnimation(1 + this.world.sprites[id].getFacing());
        } else if ((nextAction == 3)) {
            this.world.sprites[id].setAnimation(3 + this.world.sprites[id].getFacing());
        } else if ((nextAction == 4)) {
            if ((this.world.sprites[id].type == 281) || this.world.sprites[id].type == 280) {
                this.world.sprites[id].velocity = 20;
            }
            if (this.world.sprites[id].type == 277 || this.world.sprites[id].type == 272) {
                this.world.sprites[id].frameTimer = 0;
            }
            this.world.sprites[id].setAnimation(5 + this.world.sprites[id].getFacing());
        } else if (nextAction == 7) {
            // The player's facing maps to -1 or 1 here. Facing 0 puts lastHitX at 0; facing 1 puts
            // it at 720.
            if (((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) == -1) {
                Sprite.lastHitX = 0;
            } else if (((GameCanvas.game.world.sprites[GameCanvas.game.world.playerIndex].getFacing() << 1) - 1) == 1) {
                Sprite.lastHitX = 720;
            }
            Sprite.thirdHitPending = true;
            Sprite.hitPending = true;
            this.world.sprites[id].targetX = -1;
            this.world.sprites[id].setAnimation(19 + this.world.sprites[id].getFacing());
        } else if (nextAction == ACTION_SPELL_CAST) {
            this.world.sprites[id].targetX = -1;
            this.world.sprites[id].setAnimation(23 + BattleMenu.castFacing);
            paused = true;
        } else if (nextAction == ACTION_LIFT) {
            this.world.sprites[id].targetX = -1;
            this.world.sprites[id].setAnimation(25 + this.world.sprites[id].getFacing());
        } else if (nextAction == 5) {
            // Types up to 35 and 272..281 turn toward the player (direction 3 when to its right,
            // otherwise 1) and stop moving. The player itself keeps its direction.
            if (this.world.sprites[id].type <= 35 || this.world.sprites[id].type >= 272 && this.world.sprites[id].type <= 281) {
                if (id != this.world.playerIndex) {
                    if (this.world.sprites[id].posX > this.world.sprites[this.world.playerIndex].posX) {
                        this.world.sprites[id].direction = 3;
                        this.world.sprites[id].prevDirection = 3;
                    } else {
                        this.world.sprites[id].direction = 1;
                        this.world.sprites[id].prevDirection = 1;
                    }
                }
                this.world.sprites[id].velocity = 0;
            }
            this.world.sprites[id].setAnimation(13 + this.world.sprites[id].getFacing());
        } else if (nextAction == 6) {
            if (this.world.sprites[id].type == 280) {
                this.world.sprites[id].setAnimation(13 + this.world.sprites[id].getFacing());
            } else {
                this.world.sprites[id].setAnimation(17 + this.world.sprites[id].getFacing());
            }
        } else if ((nextAction == 27)) {
            if (this.world.sprites[id].type == 272) {
                this.world.sprites[id].setAnimation(29 + this.world.sprites[id].getFacing());
            } else {
                this.world.sprites[id].setAnimation(17 + this.world.sprites[id].getFacing());
            }
        } else if (nextAction >= 23 && nextAction <= 26) {
            this.world.sprites[id].sequenceIndex = 0;
            this.world.sprites[id].frameTimer = 0;
            this.world.sprites[id].phaseState = 0;
            // States 23..26 select row nextAction - 23 of animationSequences, whose first entry is the
            // base animation. The combo counters restart at 0.
            this.world.sprites[id].setAnimation(this.world.sprites[id].animationSequences[nextAction - 23][0] + this.world.sprites[id].getFacing());
        } else if (nextAction == 11) {
            this.world.sprites[id].targetX = -1;
            // For other types, except 293 and 294, the hit becomes a 5-tick stun and the stored
            // state is rewritten to 6 instead of 11. Types 293 and 294 use animation 15 whatever
            // their facing.
            if (this.world.sprites[id].type > 35 && (this.world.sprites[id].type < 272 || this.world.sprites[id].type > 281)) {
                if (this.world.sprites[id].type != 293 && this.world.sprites[id].type != 294) {
                    this.world.sprites[id].waitTimer = 5;
                    this.world.sprites[id].setAnimation(19 + this.world.sprites[id].getFacing());
                    nextAction = 6;
                } else {
                    this.world.sprites[id].setAnimation(15);
                }
            } else {
                if (id != this.world.playerIndex) {
                    if (this.world.sprites[id].posX > this.world.sprites[this.world.playerIndex].posX) {
                        this.world.sprites[id].direction = 3;
                        this.world.sprites[id].prevDirection = 3;
                    } else {
                        this.world.sprites[id].direction = 1;
                        this.world.sprites[id].prevDirection = 1;
                    }
                }
                if (id == this.world.playerIndex) {
                    this.world.sprites[id].velocity = 0;
                }
                if (this.world.sprites[id].type == 280) {
                    this.world.sprites[id].setAnimation(13 + this.world.sprites[id].getFacing());
                } else {
                    this.world.sprites[id].setAnimation(29 + this.world.sprites[id].getFacing());
                }
            }
        }
        // Stores the state after any rewrite above, so an 11 may be saved as 6.
        this.world.sprites[id].state = nextAction;
    }

    // moves the player by the pressed direction and slides around tile corners
    private void stepCommandedMove() {
        // A type 0 player in state 0 cannot move. Past level 2 this also requests the challenge
        // score (61) in challenge mode, else the revive offer (60); both go on to the death (42).
        if (this.world.sprites[this.world.playerIndex].type == 0 && this.world.sprites[this.world.playerIndex].state == 0) {
            if (BattleMenu.currentLevel > 2) {
                this.newState = GameTables.challengeActive ? 61 : 60;
            }
            return;
        }
        // A value of -1 means no direction is held, and a walking player drops back to standing.
        if (directionKeys[0] == -1) {
            if (this.world.sprites[this.world.playerIndex].state == 3) {
                this.setUnitAction(this.world.playerIndex, (byte) 2);
            }
            return;
        }
        int probe;
        // Set only when the player is standing (state 2), so the walking state and direction are
        // applied once, at the start of a move.
        final byte startsWalk = (byte) ((this.world.sprites[this.world.playerIndex].state == 2) ? 1 : 0);
        if (directionKeys[0] == 0) {
            if (startsWalk != 0) {
                if (this.world.sprites[this.world.playerIndex].direction != 0) {
                    this.world.sprites[this.world.playerIndex].direction = 0;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.sprites[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, this.world.sprites[this.world.playerIndex].posY - this.world.sprites[this.world.playerIndex].walkSpeed, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                // When the step upward left y unchanged, the player is blocked. The row one tile
                // above is probed just left and just right of the bounds box, with tile values 1
                // and 8 counting as solid. If exactly one side is open, the player slides toward
                // it by the part of a tile needed to clear the corner.
                if (this.world.sprites[this.world.playerIndex].posY == this.world.sprites[this.world.playerIndex].prevY) {
                    probe = this.world.sprites[this.world.playerIndex].boundsBox[1] - this.world.tileHeight;
                    final int leftTile;
                    final boolean leftOpen = ((leftTile = this.world.tileAt(this.world.sprites[this.world.playerIndex].boundsBox[0] - 1, probe)) != 1) && leftTile != 8;
                    final int rightTile;
                    final boolean rightOpen = ((rightTile = this.world.tileAt((this.world.sprites[this.world.playerIndex].boundsBox[0] + this.world.sprites[this.world.playerIndex].boundsBox[2]), probe)) != 1) && rightTile != 8;
                    if (leftOpen != rightOpen) {
                        if (leftOpen) {
                            // The mask with tileSize - 1 only gives the offset inside a tile when
                            // tileSize is a power of two. With tileSize 16, box left 37 and
                            // width 10, the left slide is (47 & 15) = 15 and the right slide is 16
                            // - (37 & 15) = 11.
                            this.moveTowards(this.world.playerIndex, (this.world.sprites[this.world.playerIndex].posX - ((this.world.sprites[this.world.playerIndex].boundsBox[0] + this.world.sprites[this.world.playerIndex].boundsBox[2]) & this.world.tileSize - 1)), this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, (this.world.sprites[this.world.playerIndex].posX + this.world.tileSize - (this.world.sprites[this.world.playerIndex].boundsBox[0] & this.world.tileSize - 1)), this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                    }
                }
            }
        } else if (directionKeys[0] == 2) {
            if (startsWalk != 0) {
                if (this.world.sprites[this.world.playerIndex].direction != 2) {
                    this.world.sprites[this.world.playerIndex].direction = 2;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.sprites[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, this.world.sprites[this.world.playerIndex].posY + this.world.sprites[this.world.playerIndex].walkSpeed, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                // Same corner slide as the upward case, probing the row just below the bounds box.
                if (this.world.sprites[this.world.playerIndex].posY == this.world.sprites[this.world.playerIndex].prevY) {
                    probe = this.world.sprites[this.world.playerIndex].boundsBox[1] + this.world.sprites[this.world.playerIndex].boundsBox[3] + this.world.tileHeight - 1;
                    final int lowerLeftTile;
                    final boolean lowerLeftOpen = ((lowerLeftTile = this.world.tileAt(this.world.sprites[this.world.playerIndex].boundsBox[0] - 1, probe)) != 1) && lowerLeftTile != 8;
                    final int lowerRightTile;
                    final boolean lowerRightOpen = ((lowerRightTile = this.world.tileAt((this.world.sprites[this.world.playerIndex].boundsBox[0] + this.world.sprites[this.world.playerIndex].boundsBox[2]), probe)) != 1) && lowerRightTile != 8;
                    if (lowerLeftOpen != lowerRightOpen) {
                        if (lowerLeftOpen) {
                            this.moveTowards(this.world.playerIndex, (this.world.sprites[this.world.playerIndex].posX - ((this.world.sprites[this.world.playerIndex].boundsBox[0] + this.world.sprites[this.world.playerIndex].boundsBox[2]) & this.world.tileSize - 1)), this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, (this.world.sprites[this.world.playerIndex].posX + this.world.tileSize - (this.world.sprites[this.world.playerIndex].boundsBox[0] & this.world.tileSize - 1)), this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                    }
                }
            }
        } else if (directionKeys[0] == 1) {
            if (startsWalk != 0) {
                if (this.world.sprites[this.world.playerIndex].direction != 1) {
                    this.world.sprites[this.world.playerIndex].direction = 1;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.sprites[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX + this.world.sprites[this.world.playerIndex].walkSpeed, this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                // Horizontal blocking probes the column beside the box, just above and just below
                // it, and slides vertically toward the open side using the tileHeight mask.
                if (this.world.sprites[this.world.playerIndex].posX == this.world.sprites[this.world.playerIndex].prevX) {
                    probe = this.world.sprites[this.world.playerIndex].boundsBox[0] + this.world.sprites[this.world.playerIndex].boundsBox[2] + this.world.tileSize - 1;
                    final int aboveTile;
                    final boolean aboveOpen = ((aboveTile = this.world.tileAt(probe, this.world.sprites[this.world.playerIndex].boundsBox[1] - 1)) != 1) && aboveTile != 8;
                    final int belowTile;
                    final boolean belowOpen = ((belowTile = this.world.tileAt(probe, this.world.sprites[this.world.playerIndex].boundsBox[1] + this.world.sprites[this.world.playerIndex].boundsBox[3])) != 1) && belowTile != 8;
                    if (aboveOpen != belowOpen) {
                        if (aboveOpen) {
                            this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, (this.world.sprites[this.world.playerIndex].posY - ((this.world.sprites[this.world.playerIndex].boundsBox[1] + this.world.sprites[this.world.playerIndex].boundsBox[3]) & this.world.tileHeight - 1)), this.world.sprites[this.world.playerIndex].walkSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, (this.world.sprites[this.world.playerIndex].posY + this.world.tileHeight - (this.world.sprites[this.world.playerIndex].boundsBox[1] & this.world.tileHeight - 1)), this.world.sprites[this.world.playerIndex].walkSpeed, true);
                    }
                }
            }
        } else if (directionKeys[0] == 3) {
            if (startsWalk != 0) {
                if (this.world.sprites[this.world.playerIndex].direction != 3) {
                    this.world.sprites[this.world.playerIndex].direction = 3;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.sprites[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX - this.world.sprites[this.world.playerIndex].walkSpeed, this.world.sprites[this.world.playerIndex].posY, this.world.sprites[this.world.playerIndex].walkSpeed, true);
                if (this.world.sprites[this.world.playerIndex].posX == this.world.sprites[this.world.playerIndex].prevX) {
                    probe = this.world.sprites[this.world.playerIndex].boundsBox[0] - this.world.tileSize;
                    final int leftAboveTile;
                    final boolean leftAboveOpen = ((leftAboveTile = this.world.tileAt(probe, this.world.sprites[this.world.playerIndex].boundsBox[1] - 1)) != 1) && leftAboveTile != 8;
                    final int leftBelowTile;
                    final boolean leftBelowOpen = ((leftBelowTile = this.world.tileAt(probe, this.world.sprites[this.world.playerIndex].boundsBox[1] + this.world.sprites[this.world.playerIndex].boundsBox[3])) != 1) && leftBelowTile != 8;
                    if (leftAboveOpen != leftBelowOpen) {
                        if (leftAboveOpen) {
                            this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, (this.world.sprites[this.world.playerIndex].posY - ((this.world.sprites[this.world.playerIndex].boundsBox[1] + this.world.sprites[this.world.playerIndex].boundsBox[3]) & this.world.tileHeight - 1)), this.world.sprites[this.world.playerIndex].walkSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, this.world.sprites[this.world.playerIndex].posX, (this.world.sprites[this.world.playerIndex].posY + this.world.tileHeight - (this.world.sprites[this.world.playerIndex].boundsBox[1] & this.world.tileHeight - 1)), this.world.sprites[this.world.playerIndex].walkSpeed, true);
                    }
                }
            }
        }
    }

    private void updateEnemyUnit(final int index, final boolean canCombo) {
        this.world.sprites[index].idleTimer--;
        if (this.world.sprites[index].idleTimer < 0) {
            this.world.sprites[index].idleTimer = 0;
        }
        // Enemies more than 180 pixels horizontally from camera.currentX + 120 only tick their idle
        // timer.
        if (Math.abs(this.world.sprites[index].posX - (this.world.camera.currentX + 120)) > 180) {
            return;
        }
        if (this.world.sprites[index].state == 3 || this.world.sprites[index].state == 2) {
            int attacked = 0;
            // An attack needs attackWait at 0, the player outside states 10 and 5, and a 50 percent
            // roll.
            if (this.world.sprites[index].attackWait == 0 && this.world.sprites[this.world.playerIndex].state != 10 && this.world.sprites[this.world.playerIndex].state != 5 && this.world.sprites[index].attackWait == 0 && RandomUtil.randomInt(100) < 50) {
                // In range means within 80 horizontally and 30 vertically of the player, or
                // already standing on the target point.
                if ((Math.abs(this.world.sprites[this.world.playerIndex].posX - this.world.sprites[index].posX) <= 80 && Math.abs(this.world.sprites[this.world.playerIndex].posY - this.world.sprites[index].posY) <= 30) || (this.world.sprites[index].posX == this.world.sprites[index].targetX && this.world.sprites[index].posY == this.world.sprites[index].targetY)) {
                    if (this.world.sprites[index].posX - this.world.sprites[this.world.playerIndex].posX > 0) {
                        this.world.sprites[index].direction = 3;
                    } else {
                        this.world.sprites[index].direction = 1;
                    }
                    // A combo (23) needs canCombo, a second roll, and hp at most half of
                    // maxHp. With maxHp 40, hp must be 20 or less; otherwise
                    // it is a plain attack (4).
                    if ((canCombo && RandomUtil.randomInt(100) <= 50 && this.world.sprites[index].hp <= this.world.sprites[index].maxHp * 50 / 100)) {
                        this.setUnitAction(index, (byte) 23);
                    } else {
                        this.setUnitAction(index, (byte) 4);
                    }
                    attacked = 1;
                    // Resetting attackWait to baseIdle blocks another attack until attackWait is
                    // back at 0.
                    this.world.sprites[index].attackWait = this.world.sprites[index].baseIdle;
                }
            }
            // With no attack and the idle timer at 0, the enemy dashes, rearms the timer with 20
            // plus RandomUtil.randomInt(10), turns toward the player if facing away, and walks.
            if (attacked == 0 && this.world.sprites[index].idleTimer == 0) {
                this.dash(index);
                this.world.sprites[index].idleTimer = (byte) (20 + RandomUtil.randomInt(10));
                if (this.world.sprites[index].getFacing() == 0 && this.world.sprites[index].posX > this.world.sprites[this.world.playerIndex].posX) {
                    this.world.sprites[index].direction = 3;
                } else if (this.world.sprites[index].getFacing() == 1 && this.world.sprites[index].posX < this.world.sprites[this.world.playerIndex].posX) {
                    this.world.sprites[index].direction = 1;
                }
                this.setUnitAction(index, (byte) 3);
            }
        } else if (this.world.sprites[index].state == 2) {
            if (this.world.sprites[index].getFacing() == 0 && this.world.sprites[index].posX > this.world.sprites[this.world.playerIndex].posX) {
                this.world.sprites[index].direction = 3;
                this.setUnitAction(index, (byte) 2);
            } else if (this.world.sprites[index].getFacing() == 1 && this.world.sprites[index].posX < this.world.sprites[this.world.playerIndex].posX) {
                this.world.sprites[index].direction = 1;
                this.setUnitAction(index, (byte) 2);
            }
            this.world.sprites[index].idleTimer -= 2;
        }
        // When a walking enemy's move returns false, it keeps walking with moveChance percent
        // chance, otherwise it stands. In both cases idleTimer ends at baseIdle.
        if ((this.world.sprites[index].state == 3) && (!this.moveTowards(index, this.world.sprites[index].targetX, this.world.sprites[index].targetY, this.world.sprites[index].walkSpeed, true))) {
            if (RandomUtil.randomInt(100) < this.world.sprites[index].moveChance) {
                this.setUnitAction(index, (byte) 3);
                this.world.sprites[index].idleTimer = 0;
            } else {
                this.setUnitAction(index, (byte) 2);
            }
            this.world.sprites[index].idleTimer = this.world.sprites[index].baseIdle;
        }
    }

/**
 * Per-frame battle logic for enemies, the ally, waves and respawns. It works on world.sprites by
 * index.
 */
        /**
         * Enemy AI for one frame: attack when the player is in reach, otherwise wander toward a
         * target.
         */
        private void stepMonster(int idx, int range, int variant, boolean altAi) {
                int hit = 0;
                world.sprites[idx].idleTimer--;
                if (world.sprites[idx].idleTimer < 0) world.sprites[idx].idleTimer = 0;

                // units far away from the visible area are not updated
                if (Math.abs(world.sprites[idx].posX - (world.camera.currentX + 120)) > 180) return;
                // The distance check above measures from camera.currentX + 120, the middle of the
                // 240-wide view, so a unit more than 60 px beyond either edge is frozen. Only
                // states 3 and 2 act.
                if (world.sprites[idx].state != 3 && world.sprites[idx].state != 2) return;

                if (world.sprites[world.playerIndex].state != 10 && world.sprites[world.playerIndex].state != 5) {
                        if (world.sprites[idx].attackWait == 0) {
                                // The attack window spans from range above the unit down to 3
                                // below. Horizontally it reaches attackReach px in front: facing 0
                                // looks toward larger X and facing 1 toward smaller X.
                                if (world.sprites[world.playerIndex].posY > world.sprites[idx].posY - range && world.sprites[world.playerIndex].posY < world.sprites[idx].posY + 4 &&
                                        (world.sprites[idx].getFacing() == 0 && world.sprites[world.playerIndex].posX > world.sprites[idx].posX && world.sprites[world.playerIndex].posX < world.sprites[idx].posX + world.sprites[idx].attackReach ||
                                         world.sprites[idx].getFacing() == 1 && world.sprites[world.playerIndex].posX < world.sprites[idx].posX && world.sprites[world.playerIndex].posX > world.sprites[idx].posX - world.sprites[idx].attackReach)) {
                                        // Types 273 and 280 choose among special actions. Half of
                                        // maxHp is the threshold, so maxHp 200 gives
                                        // 100.
                                        if (world.sprites[idx].type != 273 && world.sprites[idx].type != 280) {
                                                setUnitAction(idx, (byte) 4);
                                        } else if (world.sprites[idx].type == 273 && world.sprites[idx].hp < world.sprites[idx].maxHp * 50 / 100 && RandomUtil.randomInt(100) < 30) {
                                                if (RandomUtil.randomInt(100) < 50) {
                                                        setUnitAction(idx, (byte) 26);
                                                } else {
                                                        setUnitAction(idx, (byte) 25);
                                                }
                                                world.sprites[idx].attackWait = world.sprites[idx].baseIdle;
                                        } else if (world.sprites[idx].type == 273 && RandomUtil.randomInt(100) < 50) {
                                                setUnitAction(idx, (byte) 24);
                                                world.sprites[idx].attackWait = world.sprites[idx].baseIdle;
                                        } else if (world.sprites[idx].type != 273
                                                        && (world.sprites[idx].type != 280 || RandomUtil.randomInt(100) > 30 || world.sprites[idx].hp >= world.sprites[idx].maxHp * 50 / 100)) {
                                                setUnitAction(idx, (byte) 4);
                                        } else {
                                                setUnitAction(idx, (byte) 23);
                                        }
                                }
                                // hit is set whenever attackWait is 0, even when the player is
                                // outside the attack window. That also blocks the wandering branch
                                // below for this frame.
                                hit = 1;
                        } else {
                                if (world.sprites[world.playerIndex].posY > world.sprites[idx].posY - range && world.sprites[world.playerIndex].posY < world.sprites[idx].posY + 4 &&
                                        (world.sprites[idx].getFacing() == 0 && world.sprites[world.playerIndex].posX > world.sprites[idx].posX && world.sprites[world.playerIndex].posX < world.sprites[idx].posX + world.sprites[idx].attackReach ||
                                         world.sprites[idx].getFacing() == 1 && world.sprites[world.playerIndex].posX < world.sprites[idx].posX && world.sprites[world.playerIndex].posX > world.sprites[idx].posX - world.sprites[idx].attackReach)) {
                                        setUnitAction(idx, (byte) 2);
                                }
                        }
                        // After an attack attempt the unit may also be sent 40 px up or down, 25%
                        // each.
                        if (hit != 0) {
                                world.sprites[idx].attackWait = world.sprites[idx].baseIdle;
                                if (RandomUtil.randomInt(100) < 50) {
                                        if (RandomUtil.randomInt(100) < 50) {
                                                world.sprites[idx].targetX = world.sprites[idx].posX;
                                                world.sprites[idx].targetY = world.sprites[idx].posY - 40;
                                        } else {
                                                world.sprites[idx].targetX = world.sprites[idx].posX;
                                                world.sprites[idx].targetY = world.sprites[idx].posY + 40;
                                        }
                                }
                        }
                }

                // The unit wanders only when it did not try to attack and its idle time has run
                // out. It is pushed by walkSpeed per frame while its X is within half its bounds
                // height of the left edge or beyond the map width plus that half.
                if (hit == 0 && world.sprites[idx].idleTimer == 0) {
                        // push units back inside the map borders
                        if (world.sprites[idx].posX < world.sprites[idx].getBounds(50)[3] / 2) {
                                setUnitAction(idx, (byte) 3);
                                world.sprites[idx].posX += world.sprites[idx].walkSpeed;
                        } else if (world.sprites[idx].posX > world.columns * world.tileSize + world.sprites[idx].getBounds(50)[3] / 2) {
                                setUnitAction(idx, (byte) 3);
                                world.sprites[idx].posX -= world.sprites[idx].walkSpeed;
                        } else {
                                if (world.sprites[idx].targetX < 0) {
                                        if (world.sprites[idx].type == 7 || world.sprites[idx].type == 10 || world.sprites[idx].type == 31) {
                                                dash(idx);
                                        } else {
                                                chooseMoveTarget(idx, altAi);
                                        }
                                }

                                // Clamps the target to the map in pixels, using columns <<
                                // scaleX and mapHeight << scaleY. After this, targetX is
                                // never negative, so the no-target test above only sees a negative
                                // value set outside this method.
                                world.sprites[idx].targetX = Math.max(world.sprites[idx].targetX, 0);
                                world.sprites[idx].targetX = Math.min(world.sprites[idx].targetX, world.columns << world.scaleX);
                                world.sprites[idx].targetY = Math.max(world.sprites[idx].targetY, 0);
                                world.sprites[idx].targetY = Math.min(world.sprites[idx].targetY, world.mapHeight << world.scaleY);

                                if (world.sprites[idx].getFacing() == 0 && world.sprites[idx].posX > world.sprites[world.playerIndex].posX) {
                                        world.sprites[idx].direction = 3;
                                } else if (world.sprites[idx].getFacing() == 1 && world.sprites[idx].posX < world.sprites[world.playerIndex].posX) {
                                        world.sprites[idx].direction = 1;
                                }

                                // Reaching the target, or failing to move, makes the unit idle for
                                // baseIdle frames, unless the roll below picks a new target and
                                // clears the wait.
                                if (!moveTowards(idx, world.sprites[idx].targetX, world.sprites[idx].targetY, world.sprites[idx].walkSpeed, true)) {
                                        setUnitAction(idx, (byte) 2);
                                        world.sprites[idx].idleTimer = world.sprites[idx].baseIdle;

                                        // Manhattan distance. The chance to pick a new target at
                                        // once is moveChance percent, plus half of the rest when
                                        // closer than 100. For example, moveChance 40 at distance
                                        // 80 gives 40 + 30 = 70%. Type 31 dashes only when
                                        // choosing its first target above; here it uses
                                        // chooseMoveTarget.
                                        int dist = Math.abs(world.sprites[idx].posX - world.sprites[world.playerIndex].posX) + Math.abs(world.sprites[idx].posY - world.sprites[world.playerIndex].posY);
                                        if (RandomUtil.randomInt(100) < world.sprites[idx].moveChance + (dist < 100 ? (100 - world.sprites[idx].moveChance) / 2 : 0)) {
                                                if (world.sprites[idx].type == 7 || world.sprites[idx].type == 10) {
                                                        dash(idx);
                                                } else {
                                                        chooseMoveTarget(idx, altAi);
                                                }
                                                world.sprites[idx].idleTimer = 0;
                                        }
                                }
                        }
                } else if (world.sprites[idx].state == 2) {
                        if (world.sprites[idx].getFacing() == 0 && world.sprites[idx].posX > world.sprites[world.playerIndex].posX) {
                                world.sprites[idx].direction = 3;
                                setUnitAction(idx, (byte) 2);
                        } else if (world.sprites[idx].getFacing() == 1 && world.sprites[idx].posX < world.sprites[world.playerIndex].posX) {
                                world.sprites[idx].direction = 1;
                                setUnitAction(idx, (byte) 2);
                        }
                }
        }

        private void chooseMoveTarget(int idx, boolean altAi) {
                // The player box is 40 × 50, centred on the player's position. A unit already
                // touching it steps 30 px to either side, on the player's row.
                if (RandomUtil.overlap(world.sprites[idx].getBounds(50),
                                new int[]{world.sprites[world.playerIndex].posX - 20, world.sprites[world.playerIndex].posY - 25, 40, 50}) == 1) {
                        // already touching the player: step to one of its sides
                        if (RandomUtil.randomInt(2) == 0) {
                                world.sprites[idx].targetX = world.sprites[world.playerIndex].posX - 30;
                        } else {
                                world.sprites[idx].targetX = world.sprites[world.playerIndex].posX + 30;
                        }
                        world.sprites[idx].targetY = world.sprites[world.playerIndex].posY;
                } else {
                        int dx = Math.abs(world.sprites[idx].posX - world.sprites[world.playerIndex].posX);
                        int dy = Math.abs(world.sprites[idx].posY - world.sprites[world.playerIndex].posY);

                        // Wide horizontal gaps favour closing in sideways and tall vertical gaps
                        // favour moving vertically. With dx 200 and dy 20 the chance is 50 + 16 =
                        // 66%. With dx 0 and dy 300 the bound is -10, so this branch is never
                        // taken. A bound above 100 always takes it.
                        if (RandomUtil.randomInt(100) < 50 + (dx - (dy * 2)) / 10) {
                                if (world.sprites[idx].posX > world.sprites[world.playerIndex].posX) {
                                        world.sprites[idx].targetX = world.sprites[idx].posX - 40;
                                        world.sprites[idx].targetY = world.sprites[idx].posY;
                                } else {
                                        world.sprites[idx].targetX = world.sprites[idx].posX + 40;
                                        world.sprites[idx].targetY = world.sprites[idx].posY;
                                }
                        } else if (altAi || RandomUtil.randomInt(100) < 35) {
                                if (world.sprites[idx].posY > world.sprites[world.playerIndex].posY) {
                                        world.sprites[idx].targetX = world.sprites[idx].posX;
                                        // Approaching vertically uses 20 px steps when within 40,
                                        // so the unit does not overshoot.
                                        world.sprites[idx].targetY = world.sprites[idx].posY - (dy < 40 ? 20 : 40);
                                } else {
                                        world.sprites[idx].targetX = world.sprites[idx].posX;
                                        world.sprites[idx].targetY = world.sprites[idx].posY + (dy < 40 ? 20 : 40);
                                }
                        } else {
                                if (RandomUtil.randomInt(100) < 50) {
                                        world.sprites[idx].targetX = world.sprites[idx].posX;
                                        world.sprites[idx].targetY = world.sprites[idx].posY + 40;
                                } else {
                                        world.sprites[idx].targetX = world.sprites[idx].posX;
                                        world.sprites[idx].targetY = world.sprites[idx].posY - 40;
                                }
                        }
                }
        }

        private void dash(int idx) {
                // (facing << 1) - 1 maps facing 0 to -1 and facing 1 to +1. Facing 0 targets (posX
                // - 80, posY - 40) and facing 1 targets (posX + 80, posY + 40).
                world.sprites[idx].targetX = world.sprites[idx].posX + ((world.sprites[idx].getFacing() << 1) - 1) * 80;
                world.sprites[idx].targetY = world.sprites[idx].posY + ((world.sprites[idx].getFacing() << 1) - 1) * 40;
        }

        private void updateWave() {
                // The arena threshold is level * 10, capped at 100. Level 4 needs 40 and level 12
                // needs 100. Every enemy of types 6–35 or 272–294 is then marked with neededForClear =
                // 1.
                if (GameTables.challengeActive && challengeKills >= Math.min(PlayerData.upgradeLevels[0] * 10, 100)) {
                        for (int idx = world.spriteCount - 1; idx >= 0; idx--) {
                                if ((world.sprites[idx].type >= 6 && world.sprites[idx].type <= 35 || world.sprites[idx].type >= 272 && world.sprites[idx].type <= 294) && world.sprites[idx].neededForClear == 0) {
                                        world.sprites[idx].neededForClear = 1;
                                }
                        }
                        // challengeGoalMarked latches after the first type-215 unit is marked, so this
                        // happens once. The marking waits until no busy == 2 enemy is left with
                        // hp > 0 or neededForClear still 0.
                        if (challengeGoalMarked == 0) {
                                byte allCleared = 1;
                                for (int idx = 0; idx < world.spriteCount; idx++) {
                                        if ((world.sprites[idx].type >= 6 && world.sprites[idx].type <= 35 || world.sprites[idx].type >= 272 && world.sprites[idx].type <= 294) &&
                                                        world.sprites[idx].busy == 2 && (world.sprites[idx].hp > 0 || world.sprites[idx].neededForClear == 0)) {
                                                allCleared = 0;
                                                break;
                                        }
                                }
                                if (allCleared != 0) {
                                        for (int idx2 = 0; idx2 < world.spriteCount; idx2++) {
                                                if (world.sprites[idx2].type == 215 && world.sprites[idx2].neededForClear == 0) {
                                                        world.sprites[idx2].neededForClear = 1;
                                                        challengeGoalMarked = 1;
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                if (aiMode == 2) {
                        for (int idx = world.spriteCount - 1; idx >= 0; idx--) {
                                boolean handled = false;
                                // on some levels an enemy cannot drop below a health threshold
                                switch (currentLevel) {
                                        case 15:
                                                // While quest 24 is open on level 15, the busy == 2
                                                // unit cannot fall below half its maxHp. On
                                                // level 46, with quest 27, the floor is 10%, so
                                                // maxHp 300 gives a floor of 30.
                                                if (world.sprites[idx].busy == 2 && PlayerData.questIds[0] == 24 && !ItemTable.isObtained(PlayerData.questIds[0]) &&
                                                                world.sprites[idx].hp <= world.sprites[idx].maxHp / 2) {
                                                        world.sprites[idx].hp = world.sprites[idx].maxHp / 2;
                                                        newState = 50;
                                                        handled = true;
                                                        break;
                                                }
                                                break;
                                        case 46:
                                                if (world.sprites[idx].busy == 2 && PlayerData.questIds[0] == 27 && !ItemTable.isObtained(PlayerData.questIds[0]) &&
                                                                world.sprites[idx].hp <= world.sprites[idx].maxHp * 10 / 100) {
                                                        newState = 50;
                                                        world.sprites[idx].hp = world.sprites[idx].maxHp * 10 / 100;
                                                        handled = true;
                                                        break;
                                                }
                                                break;
                                }
                                // Once any unit is clamped by a level floor, this break leaves the
                                // whole loop, so units at lower indices skip both the floor check
                                // and the fallKillsOthers check for this frame.
                                if (handled) break;
                                // A fallKillsOthers unit at hp 0 or below takes each living
                                // category-2 unit with busy != 2 down by its whole hp.
                                if (world.sprites[idx].fallKillsOthers == 1 && world.sprites[idx].hp <= 0) {
                                        for (int idx2 = world.spriteCount - 1; idx2 >= 0; idx2--) {
                                                if (world.sprites[idx2].busy != 2 && world.sprites[idx2].hp > 0 &&
                                                                world.sprites[idx2].state != 0 && world.sprites[idx2].state != 6 && world.sprites[idx2].kind == 2) {
                                                        applyHealthChange(idx2, -world.sprites[idx2].hp, true);
                                                }
                                        }
                                }
                        }
                }
                // waveEndDelay delays the wave-end check. Setting it to 14 below skips the check for 14
                // frames.
                if (waveEndDelay > 0) {
                        waveEndDelay--;
                        return;
                }
                // A wave is done when no typeGroup 2 unit outside types 290–294 is alive with
                // neededForClear 1, and no extra unit of type 400–416 is alive. enemiesCleared latches to
                // 1, so this runs once until it is reset elsewhere.
                if (aiMode == 2 && enemiesCleared == 0) {
                        boolean waveDone = true;
                        for (int idx = world.spriteCount - 1; idx >= 0; idx--) {
                                if (World.typeGroup(world.sprites[idx].type) == 2 && (world.sprites[idx].type < 290 || world.sprites[idx].type > 294) &&
                                                world.sprites[idx].state != 0 && world.sprites[idx].neededForClear == 1) {
                                        waveDone = false;
                                        break;
                                }
                        }
                        // Extra units are stored right after the regular ones, at indices
                        // spriteCount to spriteCount + spriteSlots - 1, so sprites must hold at least
                        // that many entries.
                        for (int idx = world.spriteCount; idx < world.spriteCount + GameTables.spriteSlots; idx++) {
                                if (world.sprites[idx].state != 0 && world.sprites[idx].type >= 400 && world.sprites[idx].type <= 416) {
                                        waveDone = false;
                                        break;
                                }
                        }
                        if (waveDone) {
                                if (!GameTables.challengeActive && currentLevel != 2) newState = 50;
                                // The delay and dialog reset are applied only when no effect is
                                // playing. enemiesCleared is set either way.
                                if (!EffectPlayer.isPlaying()) {
                                        waveEndDelay = 14;
                                        dialogTimer = 0;
                                }
                                enemiesCleared = 1;
                        }
                }
        }

        private void spawnWave() {
                // The counts are rebuilt from waveLevel on every call. For waveLevel 6: total
                // 14, spawnStock[1] = 5, spawnStock[0] = 9, batch 5, secondCount = 5 * 5 / 14 = 1,
                // firstCount 4. The integer division happens after the multiply.
                int total = 6 + 4 * waveLevel / 3;
                int extra = 0;
                spawnStock[1] = (byte) Math.min(1 + 2 * waveLevel / 3, total);
                spawnStock[0] = (byte) (total - spawnStock[1]);
                int batch;
                if ((batch = 4 + waveLevel / 5) > 10) {
                        batch = 10;
                }
                int secondCount = batch * spawnStock[1] / total;
                int firstCount = batch - secondCount;
                // Whenever a group still has a quota, at least one unit of that group spawns, even
                // when this makes the batch exceed its cap.
                if (secondCount == 0 && spawnStock[1] > 0) {
                        secondCount = 1;
                }
                if (firstCount == 0 && spawnStock[0] > 0) {
                        firstCount = 1;
                }
                // One extra unit is added at waveLevel 10, 19, 28 and so on. Level 1 also
                // satisfies the modulo, so it is excluded by the > 1 test.
                if (waveLevel > 1) {
                        extra = (waveLevel - 1) % 9 == 0 ? 1 : 0;
                }
                // The spawned counts are subtracted to leave the remaining quota in spawnStock. The
                // next call overwrites it from waveLevel.
                spawnStock[1] -= secondCount;
                spawnStock[0] -= firstCount;
                // units enter from a random side just outside the screen
                for (int n = 0; n < firstCount; n++) {
                        // Units appear 40 px beyond the left or right edge of the 240-wide view.
                        // Units from the left get direction 1 and units from the right get
                        // direction 3. Y is spawnBaseY plus up to 80.
                        int side = RandomUtil.randomInt(100);
                        // randomInt(firstSpawnTypeCount) indexes firstSpawnTypes, so firstSpawnTypeCount must not
                        // exceed its length. flags and extraSpawnTypeCount bound secondSpawnTypes and
                        // extraSpawnTypes in the same way.
                        spawnBullet(-1, firstSpawnTypes[RandomUtil.randomInt(firstSpawnTypeCount)], side < 50 ? world.camera.currentX - 40 : world.camera.currentX + 240 + 40, spawnBaseY + RandomUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
                for (int n = 0; n < secondCount; n++) {
                        int side = RandomUtil.randomInt(100);
                        spawnBullet(-1, secondSpawnTypes[RandomUtil.randomInt(secondSpawnTypeCount)], side < 50 ? world.camera.currentX - 40 : world.camera.currentX + 240 + 40, spawnBaseY + RandomUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
                for (int n = 0; n < extra; n++) {
                        int side = RandomUtil.randomInt(100);
                        spawnBullet(-1, extraSpawnTypes[RandomUtil.randomInt(extraSpawnTypeCount)], side < 50 ? world.camera.currentX - 40 : world.camera.currentX + 240 + 40, spawnBaseY + RandomUtil.randomInt(80), (short) 0, side < 50 ? 1 : 3);
                }
        }

        private void respawnDead() {
                if (deathCountdown > 0) return;

                for (int idx = activeCount - 1; idx >= 0; idx--) {
                        // A set bit 1 in aiMode disables respawning for every unit. Categories 6
                        // and 7 never respawn.
                        if ((aiMode & 0x2) == 0x2) continue;
                        if (world.sprites[activeIndices[idx]].kind == 6 || world.sprites[activeIndices[idx]].kind == 7) {
                                continue;
                        }

                        // Type 274 waits 30 frames dead before respawning. The counter is reset on
                        // each respawn pass.
                        if (world.sprites[activeIndices[idx]].type == 274 && world.sprites[activeIndices[idx]].state == 0 && world.sprites[activeIndices[idx]].frameTimer < 30) {
                                world.sprites[activeIndices[idx]].frameTimer++;
                        }

                        // dead units respawn at their origin once it is off screen
                        if (((world.sprites[activeIndices[idx]].cooldown > 0 || world.sprites[activeIndices[idx]].cooldown == -2)
                                && world.sprites[activeIndices[idx]].type != 274 || world.sprites[activeIndices[idx]].type == 274 && world.sprites[activeIndices[idx]].frameTimer >= 30)
                                && world.sprites[activeIndices[idx]].state == 0 && world.sprites[activeIndices[idx]].neededForClear == 1
                                && (world.sprites[activeIndices[idx]].originX < world.camera.currentX || world.sprites[activeIndices[idx]].originX > world.camera.currentX + 240)) {
                                // A cooldown above 0 counts down only on frames when the dead
                                // unit's origin is off screen. When it reaches 0 the unit respawns
                                // once, and the > 0 test then fails for good. A cooldown of -2 is
                                // never decremented, so the unit respawns every time.
                                if (world.sprites[activeIndices[idx]].cooldown != -2) {
                                        world.sprites[activeIndices[idx]].cooldown--;
                                }
                                if (world.sprites[activeIndices[idx]].type == 274) {
                                        world.sprites[activeIndices[idx]].frameTimer = 0;
                                }
                                if (world.sprites[activeIndices[idx]].cooldown == 0 || world.sprites[activeIndices[idx]].cooldown == -2) {
                                        // A respawn restores full hp and the origin
                                        // position, with a random facing and the unit's default
                                        // state; its next fall scores and drops again.
                                        world.sprites[activeIndices[idx]].lootPending = 1;
                                        world.sprites[activeIndices[idx]].hp = world.sprites[activeIndices[idx]].maxHp;
                                        world.sprites[activeIndices[idx]].posX = world.sprites[activeIndices[idx]].originX;
                                        world.sprites[activeIndices[idx]].posY = world.sprites[activeIndices[idx]].originY;
                                        world.sprites[activeIndices[idx]].direction = RandomUtil.randomInt(100) < 50 ? (byte) 3 : (byte) 1;
                                        setUnitAction(activeIndices[idx], world.sprites[activeIndices[idx]].defaultState);
                                }
                        }
                }
        }

        private void updateAlly() {
                if (!allyEnabled || currentLevel == 0) return;

                int target = world.playerIndex;
                if (world.sprites[world.allyIndex].chaseTarget != -1) {
                        target = world.sprites[world.allyIndex].chaseTarget;
                }

                // Only enemies within 320 are taken. Because the test is >=, a tie goes to the one
                // checked later, which is the lower index. The retarget test below holds only when
                // idleTimer still equals baseIdle, which is the frame after it was reset at the
                // end of a move or an attack, before the decrement further down.
                int nearest = 320;
                // the ally picks the nearest visible enemy when it has no living target
                if (world.sprites[world.allyIndex].idleTimer == world.sprites[world.allyIndex].baseIdle && (world.sprites[world.allyIndex].chaseTarget == -1
                                || world.sprites[world.allyIndex].chaseTarget != -1
                                && (world.sprites[target].state == 0 || world.sprites[target].state == 10 || world.sprites[target].state == 6))) {
                        for (int i = activeCount - 1; i >= 0; i--) {
                                chaseCandidate = activeIndices[i];
                                int[] bounds = world.sprites[chaseCandidate].getBounds(50);
                                int[] view = {world.camera.currentX, world.camera.currentY, 240, 320};
                                if ((world.sprites[chaseCandidate].type < 8 || world.sprites[chaseCandidate].type >= 272)
                                                && chaseCandidate != world.playerIndex && world.sprites[chaseCandidate].type != 291
                                                && RandomUtil.overlap(bounds, view) != 0 && world.sprites[chaseCandidate].state != 0
                                                && world.sprites[chaseCandidate].state != 6 && world.sprites[chaseCandidate].state != 11 && world.sprites[chaseCandidate].state != 10
                                                && world.sprites[chaseCandidate].kind == 2 && world.sprites[chaseCandidate].neededForClear != 0) {
                                        int dist = MathUtil.distance(world.sprites[chaseCandidate].posX, world.sprites[chaseCandidate].posY,
                                                        world.sprites[world.allyIndex].posX, world.sprites[world.allyIndex].posY);
                                        if (nearest >= dist) {
                                                nearest = dist;
                                                target = chaseCandidate;
                                                world.sprites[world.allyIndex].chaseTarget = chaseCandidate;
                                                if (RandomUtil.randomInt(100) < 50) {
                                                        world.sprites[world.allyIndex].targetX = world.sprites[target].posX - 60;
                                                        world.sprites[world.allyIndex].targetY = world.sprites[target].posY;
                                                } else {
                                                        world.sprites[world.allyIndex].targetX = world.sprites[target].posX + 60;
                                                        world.sprites[world.allyIndex].targetY = world.sprites[target].posY;
                                                }
                                        }
                                }
                        }
                }

                // Without a target, or when more than 240 from the player, the ally regroups at a
                // random spot within ±30 x and ±40 y of the player.
                if (world.sprites[world.allyIndex].targetX < 0 || MathUtil.distance(world.sprites[world.playerIndex].posX, world.sprites[world.playerIndex].posY,
                                world.sprites[world.allyIndex].posX, world.sprites[world.allyIndex].posY) > 240) {
                        world.sprites[world.allyIndex].targetX = world.sprites[world.playerIndex].posX + RandomUtil.randomRange(-30, 30);
                        world.sprites[world.allyIndex].targetY = world.sprites[world.playerIndex].posY + RandomUtil.randomRange(-40, 40);
                        if (world.sprites[world.allyIndex].getFacing() == 0 && world.sprites[world.allyIndex].posX > world.sprites[world.playerIndex].posX) {
                                world.sprites[world.allyIndex].direction = 3;
                        } else if (world.sprites[world.allyIndex].getFacing() == 1 && world.sprites[world.allyIndex].posX < world.sprites[world.playerIndex].posX) {
                                world.sprites[world.allyIndex].direction = 1;
                        }
                        setUnitAction(world.allyIndex, (byte) 3);
                }

                world.sprites[world.allyIndex].idleTimer--;
                if (world.sprites[world.allyIndex].idleTimer < 0) {
                        world.sprites[world.allyIndex].idleTimer = 0;
                }

                if (world.sprites[world.allyIndex].state == 3 || world.sprites[world.allyIndex].state == 2) {
                        if (world.sprites[world.allyIndex].idleTimer == 0) {
                                if (world.sprites[world.allyIndex].posX < world.sprites[world.allyIndex].getBounds(50)[3] / 2) {
                                        setUnitAction(world.allyIndex, (byte) 3);
                                        world.sprites[world.allyIndex].posX += world.sprites[world.allyIndex].walkSpeed;
                                } else if (world.sprites[world.allyIndex].posX > world.columns * world.tileSize + world.sprites[world.allyIndex].getBounds(50)[3] / 2) {
                                        setUnitAction(world.allyIndex, (byte) 3);
                                        world.sprites[world.allyIndex].posX -= world.sprites[world.allyIndex].walkSpeed;
                                } else {
                                        if (world.sprites[world.allyIndex].getFacing() == 0 && world.sprites[world.allyIndex].posX > world.sprites[target].posX) {
                                                world.sprites[world.allyIndex].direction = 3;
                                        } else if (world.sprites[world.allyIndex].getFacing() == 1 && world.sprites[world.allyIndex].posX < world.sprites[target].posX) {
                                                world.sprites[world.allyIndex].direction = 1;
                                        }
                                        if (!moveTowards(world.allyIndex, world.sprites[world.allyIndex].targetX, world.sprites[world.allyIndex].targetY,
                                                        world.sprites[world.allyIndex].walkSpeed, true)) {
                                                setUnitAction(world.allyIndex, (byte) 2);
                                                world.sprites[world.allyIndex].idleTimer = world.sprites[world.allyIndex].baseIdle;
                                                if (world.sprites[target].state != 0) {
                                                        if (RandomUtil.randomInt(100) < 50) {
                                                                world.sprites[world.allyIndex].targetX = world.sprites[target].posX - 60;
                                                                world.sprites[world.allyIndex].targetY = world.sprites[target].posY;
                                                        } else {
                                                                world.sprites[world.allyIndex].targetX = world.sprites[target].posX + 60;
                                                                world.sprites[world.allyIndex].targetY = world.sprites[target].posY;
                                                        }
                                                } else {
                                                        // A dead target is dropped, so the retarget scan can
                                                        // pick a new one.
                                                        world.sprites[world.allyIndex].chaseTarget = -1;
                                                }
                                        }
                                }
                        }

                        // The target must be within attackReach horizontally and no more than 6
                        // above to 3 below the ally's Y. The player is never attacked.
                        if (target != world.playerIndex && Math.abs(world.sprites[target].posX - world.sprites[world.allyIndex].posX) <= world.sprites[world.allyIndex].attackReach &&
                                        world.sprites[target].posY >= world.sprites[world.allyIndex].posY - 6 && world.sprites[target].posY < world.sprites[world.allyIndex].posY + 4
                                        && world.sprites[world.allyIndex].attackWait == 0) {
                                world.sprites[world.allyIndex].idleTimer = world.sprites[world.allyIndex].baseIdle;

                                if (world.sprites[world.allyIndex].posX > world.sprites[target].posX) {
                                        world.sprites[world.allyIndex].direction = 3;
                                } else if (world.sprites[world.allyIndex].posX < world.sprites[target].posX) {
                                        world.sprites[world.allyIndex].direction = 1;
                                }

                                // stronger attacks unlock with the skill level
                                int roll;
                                // A roll of 0–30 gives action 23. Rolls 31–50 and 51–70 give 24
                                // and 25 only at talentLevels[1] >= 3, and 71–80 gives 26 only at
                                // exactly 5. Every other roll falls back to action 4, so below
                                // skill 3 that is 69% of attacks.
                                if ((roll = RandomUtil.randomInt(100)) <= 30) {
                                        setUnitAction(world.allyIndex, (byte) 23);
                                } else if (roll > 30 && roll <= 50 && PlayerData.talentLevels[1] >= 3) {
                                        setUnitAction(world.allyIndex, (byte) 24);
                                        world.sprites[world.allyIndex].velocity = 15;
                                } else if (roll > 50 && roll <= 70 && PlayerData.talentLevels[1] >= 3) {
                                        world.sprites[world.allyIndex].velocity = 15;
                                        setUnitAction(world.allyIndex, (byte) 25);
                                } else if (roll > 70 && roll <= 80 && PlayerData.talentLevels[1] == 5) {
                                        world.sprites[world.allyIndex].frameTimer = 0;
                                        setUnitAction(world.allyIndex, (byte) 26);
                                } else {
                                        setUnitAction(world.allyIndex, (byte) 4);
                                }

                                // After attacking, the ally holds its position. attackWait 20
                                // blocks the next attack until it is brought back to 0.
                                world.sprites[world.allyIndex].targetX = world.sprites[world.allyIndex].posX;
                                world.sprites[world.allyIndex].targetY = world.sprites[world.allyIndex].posY;
                                world.sprites[world.allyIndex].attackWait = 20;
                        }
                }
        }

/**
 * This class holds battle updates over the active units: unit AI, kill drops, quest kill counting,
 * attack-frame effects and pairwise collisions.
 */
    private void updateEntities() {
        for (int i = this.activeCount - 1; i >= 0; i--) {
            int unit = this.activeIndices[i];
            if (unit != this.world.playerIndex) {
                // Non-player units update only while no flashFrame is set and tutorialStep lies
                // outside 0 to 21. The default of -1 keeps them running.
                if (this.world.sprites[unit].state != 0 && this.world.sprites[unit].active == 1 && this.flashFrame < 0 && (tutorialStep < 0 || tutorialStep > 21)) {
                    if (this.world.sprites[unit].state == 6) {
                        // Only units of these type ranges with lootPending 1 drop loot. Any unit in
                        // state 6 gets no further processing here and no fireAttacks.
                        if ((this.world.sprites[unit].type >= 6 && this.world.sprites[unit].type <= 35 || this.world.sprites[unit].type >= 272 && this.world.sprites[unit].type <= 294) && this.world.sprites[unit].lootPending == 1) {
                            // In challenge mode a kill scores into resultStats[2] by rank: 1, 5 or
                            // 10 (any other rank adds nothing), and counts in challengeKills.
                            if (GameTables.challengeActive) {
                                if (this.world.sprites[unit].rank == 1) {
                                    resultStats[2] += 1;
                                } else if (this.world.sprites[unit].rank == 2) {
                                    resultStats[2] += 5;
                                } else if (this.world.sprites[unit].rank == 3) {
                                    resultStats[2] += 10;
                                }
                                this.challengeKills++;
                            }
                            // A fallen unit drops and scores once, not on every frame it lies in state 6.
                            this.world.sprites[unit].lootPending = 0;
                            int[] pairs = this.world.sprites[unit].dropTable;
                            Vector pool = new Vector();
                            int pairIndex = 0;
                            while (pairIndex < pairs.length) {
                                // pairs holds (id, weight) entries, with even slots as drop ids
                                // and odd slots as their weights. Its length must be even, or
                                // reading pairIndex + 1 throws.
                                int n = pairs[pairIndex + 1];
                                if (GameCanvas.difficulty == 1) {
                                    // Weights scale by difficulty with integer division. A weight
                                    // of 250 becomes 300 in mode 1 and 375 in mode 2, while a
                                    // weight of 1 stays 1 in mode 1.
                                    n = (n * 120) / 100;
                                } else if (GameCanvas.difficulty == 2) {
                                    n = (n * 150) / 100;
                                }
                                // countHundreds(n) sets how many copies of the id enter the pool.
                                // Every copy later spawns its own drop, so a larger weight can
                                // mean several drops of one id.
                                for (int k = 0; k < countHundreds(n); k++) {
                                    pool.addElement(new Integer(pairs[pairIndex]));
                                }
                                pairIndex += 2;
                            }
                            int[] ids = new int[pool.size()];
                            int idx = 0;
                            Enumeration en = pool.elements();
                            while (en.hasMoreElements()) {
                                // Pool elements are Integer, so toString followed by parseInt
                                // gives back the stored id.
                                ids[idx] = Integer.parseInt(en.nextElement().toString());
                                idx++;
                            }
                            // Quest kills are counted once per kill, after the drop list is built
                            // and before any drop spawns, whatever the pool size.
                            updateQuestProgress(unit);
                            // Map each id to its sprite; an unmatched id reuses the previous sprite
                            int spriteId = 0;
                            // Ids 18 to 20, 31 to 39, negative ids and ids above 42 fall through
                            // all ranges. If the first id is one of them, the sprite is 0.
                            // Examples: id 3 gives 406, id 24 gives 415, id 41 gives 401.
                            for (int d = 0; d < ids.length; d++) {
                                if (ids[d] >= 0 && ids[d] <= 5) {
                                    spriteId = 403 + ids[d];
                                } else if (ids[d] >= 6 && ids[d] <= 12) {
                                    spriteId = 412;
                                } else if (ids[d] >= 13 && ids[d] <= 17) {
                                    spriteId = 410;
                                } else if (ids[d] >= 22 && ids[d] <= 25) {
                                    spriteId = 413 + (ids[d] - 22);
                                } else if (ids[d] >= 26 && ids[d] <= 30) {
                                    spriteId = 409;
                                } else if (ids[d] >= 40 && ids[d] <= 42) {
                                    spriteId = 400 + (ids[d] - 40);
                                } else if (ids[d] == 21) {
                                    spriteId = 411;
                                }
                                spawnBullet(ids[d], (short) spriteId, this.world.sprites[unit].posX, this.world.sprites[unit].posY, (short) 0, 0);
                            }
                        }
                    } else {
                        if (this.world.sprites[unit].type == 99) {
                            // Type 99 is moved onto the player's position on every update.
                            this.world.sprites[unit].posX = this.world.sprites[this.world.playerIndex].posX;
                            this.world.sprites[unit].posY = this.world.sprites[this.world.playerIndex].posY;
                            if (GameCanvas.frameCounter % 3 == 0) {
                                for (int k = this.activeCount - 1; k >= 0; k--) {
                                    int n = this.activeIndices[k];
                                    // Every third value of GameCanvas.frameCounter, type 99 hits each
                                    // unit of types 6 to 35 whose getBounds(50) overlaps a 240 by 320
                                    // rectangle at the screen's left and top. Units in states 0,
                                    // 1, 6, 10 and 11 are left out. The bullet is spawned with the
                                    // player as owner.
                                    if (this.world.sprites[n].type >= 6 && this.world.sprites[n].type <= 35 && RandomUtil.overlap(this.world.sprites[n].getBounds(50), new int[]{this.world.camera.currentX, this.world.camera.currentY, 240, 320}) == 1 && this.world.sprites[n].state != 0 && this.world.sprites[n].state != 1 && this.world.sprites[n].state != 6 && this.world.sprites[n].state != 10 && this.world.sprites[n].state != 11) {
                                        spawnBullet(this.world.playerIndex, (short) 100, this.world.sprites[n].posX, this.world.sprites[n].posY, (short) 1113, 0);
                                    }
                                }
                            }
                        } else if (this.world.sprites[unit].type != 93) {
                            // Types 71 to 83, except 73, 79 and 80, either move straight along
                            // their direction or head for their linked anchor.
                            if (this.world.sprites[unit].type >= 71 && this.world.sprites[unit].type <= 83 && this.world.sprites[unit].type != 73 && this.world.sprites[unit].type != 79 && this.world.sprites[unit].type != 80) {
                                boolean moved;
                                if (this.world.sprites[unit].linkId == -1) {
                                    switch (this.world.sprites[unit].direction) {
                                        case 0: {
                                            // The target lies speed + 1 pixels ahead, one more
                                            // than the step passed in.
                                            moved = moveTowards(unit, this.world.sprites[unit].posX, this.world.sprites[unit].posY - this.world.sprites[unit].speed - 1, this.world.sprites[unit].speed, true);
                                            break;
                                        }
                                        case 1: {
                                            moved = moveTowards(unit, this.world.sprites[unit].posX + this.world.sprites[unit].speed + 1, this.world.sprites[unit].posY, this.world.sprites[unit].speed, true);
                                            break;
                                        }
                                        case 2: {
                                            moved = moveTowards(unit, this.world.sprites[unit].posX, this.world.sprites[unit].posY + this.world.sprites[unit].speed + 1, this.world.sprites[unit].speed, true);
                                            break;
                                        }
                                        case 3: {
                                            moved = moveTowards(unit, this.world.sprites[unit].posX - this.world.sprites[unit].speed - 1, this.world.sprites[unit].posY, this.world.sprites[unit].speed, true);
                                            break;
                                        }
                                        default: {
                                            moved = false;
                                            break;
                                        }
                                    }
                                } else {
                                    // A linkId other than -1 must be a valid index into
                                    // world.markers.
                                    moved = moveTowards(unit, this.world.markers[this.world.sprites[unit].linkId].x, this.world.markers[this.world.sprites[unit].linkId].y, this.world.sprites[unit].speed, true);
                                }
                                // A failed move retires the unit to state 0, whether it was moving
                                // straight or toward an anchor.
                                if (!moved) {
                                    this.world.sprites[unit].state = 0;
                                }
                            } else if (this.world.sprites[unit].type == 274) {
                                // attackStage is cleared on every update, whatever the state.
                                this.world.sprites[unit].attackStage = 0;
                                if (this.world.sprites[unit].state == 3) {
                                    boolean retarget = false;
                                    // A target of (-1, -1) means no target, which forces a new
                                    // exit point.
                                    if (this.world.sprites[unit].targetX == -1 && this.world.sprites[unit].targetY == -1) {
                                        retarget = true;
                                    }
                                    if (!moveTowards(unit, this.world.sprites[unit].targetX, this.world.sprites[unit].targetY, this.world.sprites[unit].speed, true)) {
                                        retarget = true;
                                    }
                                    // Range is doubled here, so range 40 triggers within 80. When
                                    // the unit is not in state 10 and still has a target, it takes
                                    // a facing from the player's: player facing 1 gives 3, and any
                                    // other facing gives 1. It then starts action 3 and picks a
                                    // new target.
                                    if (!(this.world.sprites[unit].state == 10 || retarget || MathUtil.distance(this.world.sprites[unit].posX, this.world.sprites[unit].posY, this.world.sprites[this.world.playerIndex].posX, this.world.sprites[this.world.playerIndex].posY) >= this.world.sprites[unit].range << 1)) {
                                        retarget = true;
                                        if (this.world.sprites[this.world.playerIndex].direction == 1) {
                                            this.world.sprites[unit].direction = 3;
                                        } else {
                                            this.world.sprites[unit].direction = 1;
                                        }
                                        setUnitAction(unit, (byte) 3);
                                    }
                                    if (retarget) {
                                        if (this.world.sprites[unit].direction == 3) {
                                            // New targets are off screen, either 60 left of the
                                            // screen's left edge or 480 right of it. The target y
                                            // is 30 pixels above or below the player, on the side
                                            // the unit is already on.
                                            this.world.sprites[unit].targetX = this.world.camera.currentX - 60;
                                        } else {
                                            this.world.sprites[unit].targetX = this.world.camera.currentX + 480;
                                        }
                                        if (this.world.sprites[unit].posY < this.world.sprites[this.world.playerIndex].posY) {
                                            this.world.sprites[unit].targetY = this.world.sprites[this.world.playerIndex].posY - 30;
                                        } else {
                                            this.world.sprites[unit].targetY = this.world.sprites[this.world.playerIndex].posY + 30;
                                        }
                                    }
                                    // The map width is columns * tileSize. Passing more than half
                                    // of getBounds(50)[3] beyond either end switches the unit to
                                    // action 0.
                                    if (this.world.sprites[unit].posX < this.world.sprites[unit].getBounds(50)[3] / 2 || this.world.sprites[unit].posX > (this.world.columns * this.world.tileSize) + (this.world.sprites[unit].getBounds(50)[3] / 2)) {
                                        setUnitAction(unit, (byte) 0);
                                    }
                                }
                            } else if (this.world.sprites[unit].type == 291 || this.world.sprites[unit].type == 293) {
                                // Type 293 acts only while hp > 0, and 291 acts regardless of hp.
                                // Both wait for cooldown 0 and do not restart while already in
                                // state 4.
                                if (this.world.sprites[unit].state != 4 && (this.world.sprites[unit].hp > 0 || this.world.sprites[unit].type == 291) && this.world.sprites[unit].cooldown == 0) {
                                    this.world.sprites[unit].state = 4;
                                    if (this.world.sprites[unit].type == 293) {
                                        // After acting, 293 waits 100 and 291 waits its own speed
                                        // value.
                                        this.world.sprites[unit].cooldown = 100;
                                    } else {
                                        this.world.sprites[unit].cooldown = this.world.sprites[unit].speed;
                                    }
                                    setUnitAction(unit, this.world.sprites[unit].state);
                                }
                            } else if (this.world.sprites[unit].type == 272 || this.world.sprites[unit].type == 277) {
                                if (this.world.sprites[unit].type == 272) {
                                    updateEnemyUnit(unit, true);
                                } else {
                                    updateEnemyUnit(unit, false);
                                }
                            } else if (this.world.sprites[unit].type >= 6 && this.world.sprites[unit].type <= 15 || this.world.sprites[unit].type > 272 && this.world.sprites[unit].type <= 281) {
                                stepMonster(unit, 6, 4, false);
                            } else if (this.world.sprites[unit].type >= 16 && this.world.sprites[unit].type <= 25) {
                                stepMonster(unit, 6, 4, false);
                            } else if (this.world.sprites[unit].type >= 26 && this.world.sprites[unit].type <= 35) {
                                stepMonster(unit, 4, 4, true);
                            } else if (this.world.sprites[unit].type == 39) {
                                if (this.world.sprites[unit].state == 1) {
                                    // In state 1 the unit is parked 30 pixels left of the screen
                                    // until its cooldown reaches 0. It is then placed 30 beyond
                                    // the left edge when facing 1, or beyond the right edge
                                    // otherwise, and starts action 3.
                                    this.world.sprites[unit].posX = this.world.camera.currentX - 30;
                                    if (this.world.sprites[unit].cooldown == 0) {
                                        if (this.world.sprites[unit].direction == 1) {
                                            this.world.sprites[unit].posX = this.world.camera.currentX - 30;
                                        } else {
                                            this.world.sprites[unit].posX = this.world.camera.currentX + 240 + 30;
                                        }
                                        setUnitAction(unit, (byte) 3);
                                    }
                                } else {
                                    boolean touchedEdge = false;
                                    if (this.world.sprites[unit].direction == 1) {
                                        // It crosses by speed per update. Once it passes 30 beyond
                                        // the far edge, it returns to action 1 beside the player
                                        // with a fresh cooldownTime.
                                        if (this.world.sprites[unit].posX > this.world.camera.currentX + 240 + 30) {
                                            touchedEdge = true;
                                        } else {
                                            this.world.sprites[unit].posX += this.world.sprites[unit].speed;
                                        }
                                    } else if (this.world.sprites[unit].posX < this.world.camera.currentX - 30) {
                                        touchedEdge = true;
                                    } else {
                                        this.world.sprites[unit].posX -= this.world.sprites[unit].speed;
                                    }
                                    if (touchedEdge) {
                                        setUnitAction(unit, (byte) 1);
                                        this.world.sprites[unit].posX = this.world.sprites[this.world.playerIndex].posX + 50;
                                        this.world.sprites[unit].cooldown = this.world.sprites[unit].cooldownTime;
                                    }
                                }
                            } else if (this.world.sprites[unit].type == 40) {
                                if (this.world.sprites[unit].state == 1) {
                                    if (this.world.sprites[unit].cooldown == 0) {
                                        // When the cooldown ends, the unit appears near the
                                        // player, offset by randomInt(50) - 25 across and
                                        // randomInt(40) - 20 down. It then plays animation 2 in
                                        // state 8.
                                        this.world.sprites[unit].posX = this.world.sprites[this.world.playerIndex].posX + RandomUtil.randomInt(50) - 25;
                                        this.world.sprites[unit].posY = this.world.sprites[this.world.playerIndex].posY + RandomUtil.randomInt(40) - 20;
                                        this.world.sprites[unit].setAnimation(2);
                                        this.world.sprites[unit].state = 8;
                                        this.world.sprites[unit].cooldown = this.world.sprites[unit].cooldownTime;
                                    } else if (this.world.sprites[unit].maxHp == -1) {
                                        this.world.sprites[unit].state = 0;
                                    }
                                } else if (this.world.sprites[unit].state == 8) {
                                    if (this.world.sprites[unit].frame >= this.world.sprites[unit].frameCount - 1) {
                                        this.world.sprites[unit].setAnimation(1);
                                        // offsetY starts at y + 60 and drops by speed each update,
                                        // clamped at 0. With y at 100 and speed at 40, it reaches
                                        // 0 after 4 updates, and the next update switches to state
                                        // 4.
                                        this.world.sprites[unit].offsetY = this.world.sprites[unit].posY + 60;
                                        this.world.sprites[unit].state = 7;
                                    }
                                } else if (this.world.sprites[unit].state == 7) {
                                    if (this.world.sprites[unit].offsetY > 0) {
                                        this.world.sprites[unit].offsetY -= this.world.sprites[unit].speed;
                                        if (this.world.sprites[unit].offsetY < 0) {
                                            this.world.sprites[unit].offsetY = 0;
                                        }
                                    } else {
                                        this.world.sprites[unit].setAnimation(5);
                                        this.world.sprites[unit].state = 4;
                                    }
                                } else if (this.world.sprites[unit].frame >= this.world.sprites[unit].frameCount - 1) {
                                    // In any other state, the last frame returns the unit to
                                    // action 1 at 30, 30 from the player.
                                    setUnitAction(unit, (byte) 1);
                                    this.world.sprites[unit].posX = this.world.sprites[this.world.playerIndex].posX + 30;
                                    this.world.sprites[unit].posY = this.world.sprites[this.world.playerIndex].posY + 30;
                                }
                            } else if (this.world.sprites[unit].type == 52) {
                                // Type 52 starts action 4 each time its cooldown runs out, then
                                // waits cooldownTime.
                                if (this.world.sprites[unit].cooldown == 0) {
                                    setUnitAction(unit, (byte) 4);
                                    this.world.sprites[unit].cooldown = this.world.sprites[unit].cooldownTime;
                                }
                            } else if (this.world.sprites[unit].type == 393) {
                                scatterEntity(unit);
                            }
                        }
                        // Every non-player unit that passes the checks and is not in state 6
                        // advances its attack phases here, including types 93 and 99.
                        fireAttacks(unit);
                    }
                }
            } else {
                // The player skips every AI branch and the state, active and tutorialStep checks,
                // but still advances its attack phases.
                fireAttacks(unit);
            }
        }
    }

    /**
     * Quest entries are read at questId + 1, and killTarget holds the target type, the required
     * count and the current count. A kill counts only when the quest is not -1 and not completed,
     * currentStage matches requiredStep, and difficulty is at least requiredMode - 1.
     */
    private void updateQuestProgress(int unit) {
        for (int slot = 0; slot < PlayerData.questIds.length; slot++) {
            if (PlayerData.questIds[slot] != -1 && !ItemTable.isObtained(PlayerData.questIds[slot]) && ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget != null && ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[0] != -1 && GameCanvas.currentStage == ItemTable.entries[PlayerData.questIds[slot] + 1].requiredStep && GameCanvas.difficulty >= ItemTable.entries[PlayerData.questIds[slot] + 1].requiredMode - 1 && ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[0] == this.world.sprites[unit].type) {
                int[] killTarget = ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget;
                killTarget[2] = killTarget[2] + 1;
                // The count is clamped to the required value, status becomes 3 and a completion
                // notice is queued. Otherwise a progress notice such as "(3/10)" is added with 15
                // as its timing argument.
                if (ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[2] >= ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[1]) {
                    ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[2] = ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[1];
                    ItemTable.entries[PlayerData.questIds[slot] + 1].status = 3;
                    this.noticeQueue.addNotice(new StringBuffer("\u4efb\u52a1:").append(Strings.taskNames[PlayerData.questIds[slot]]).append("\u5b8c\u6210").toString());
                } else {
                    this.noticeQueue.addTimedNotice(new StringBuffer(String.valueOf(Strings.taskNames[PlayerData.questIds[slot]])).append("(").append(ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[2]).append("/").append(ItemTable.entries[PlayerData.questIds[slot] + 1].killTarget[1]).append(")").toString(), 15);
                }
            }
        }
    }

    /**
     * The unit moves away by side, and its speed grows each update by 8 plus randomInt(10). Once
     * speed reaches 120, the unit is retired to state 0.
     */
    private void scatterEntity(int unit) {
        if (this.world.sprites[unit].getFacing() == 0) {
            this.world.sprites[unit].posX += this.world.sprites[unit].speed;
        } else {
            this.world.sprites[unit].posX -= this.world.sprites[unit].speed;
        }
        this.world.sprites[unit].speed += 8 + RandomUtil.randomInt(10);
        if (this.world.sprites[unit].speed >= 120) {
            this.world.sprites[unit].state = 0;
        }
    }

    /**
     * States 7, 8 and 9 are attack phases A, B and C. Each phase has its own sprite, step, frame
     * window and period fields.
     */
    private void fireAttacks(int unit) {
        if (this.world.sprites[unit].state == 7) {
            if (this.world.sprites[unit].spriteA < 7000 || this.world.sprites[unit].spriteA > 8400) {
                if (this.world.sprites[unit].stepA > 0) {
                    if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameA && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameA) {
                        // The offset sign comes from getFacing(): facing 0 targets x + stepA and facing 1
                        // targets x - stepA, so a stepA of 12 lunges 12 pixels one way or the
                        // other while y stays put.
                        moveTowards(unit, this.world.sprites[unit].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * this.world.sprites[unit].stepA), this.world.sprites[unit].posY, this.world.sprites[unit].stepA, false);
                    }
                } else if (this.world.sprites[unit].stepA == -1 && this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameA && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameA) {
                    // A stepA of -1 pulls the unit to 20 pixels beside the player, on the +x side
                    // for side 0 and the -x side for side 1, with a step of 500. It then faces the
                    // player: side 0 ends right of the player and takes direction 3, the -x
                    // direction.
                    moveTowards(unit, this.world.sprites[this.world.playerIndex].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * 20), this.world.sprites[this.world.playerIndex].posY, 500, false);
                    if (this.world.sprites[unit].getFacing() == 0) {
                        this.world.sprites[unit].direction = 3;
                    } else {
                        this.world.sprites[unit].direction = 1;
                    }
                }
            } else if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameA && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameA && (this.world.sprites[unit].frame - this.world.sprites[unit].firstFrameA) % this.world.sprites[unit].periodA == 0) {
                // Sprite values 7000 to 8400 stand for a projectile, and dividing by 100 gives the
                // bullet sprite, so 7300 spawns 73. One bullet fires every periodA frames from
                // firstFrameA through lastFrameA. With firstFrameA 2, lastFrameA 10 and periodA 4, it fires on frames
                // 2, 6 and 10. periodA must not be 0 once the frame is in range, or the modulo
                // throws. The last argument maps side 0 to 1 and side 1 to 3, the same codes the
                // direction switch uses for +x and -x.
                spawnBullet(unit, (short) (this.world.sprites[unit].spriteA / 100), this.world.sprites[unit].posX, this.world.sprites[unit].posY, this.world.sprites[unit].stepA, (this.world.sprites[unit].getFacing() << 1) + 1);
            }
        } else if (this.world.sprites[unit].state == ACTION_SPELL_CAST) {
            if (this.world.sprites[unit].spriteB >= 7000 && this.world.sprites[unit].spriteB <= 8400) {
                if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameB && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameB && (this.world.sprites[unit].frame - this.world.sprites[unit].firstFrameB) % this.world.sprites[unit].periodB == 0) {
                    spawnBullet(unit, (short) (this.world.sprites[unit].spriteB / 100), this.world.sprites[unit].posX, this.world.sprites[unit].posY, this.world.sprites[unit].stepB, (this.world.sprites[unit].getFacing() << 1) + 1);
                }
            } else if (this.world.sprites[unit].stepB > 0) {
                if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameB && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameB) {
                    moveTowards(unit, this.world.sprites[unit].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * this.world.sprites[unit].stepB), this.world.sprites[unit].posY, this.world.sprites[unit].stepB, false);
                }
            } else if (this.world.sprites[unit].stepB == -1 && this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameB && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameB && unit != this.world.playerIndex) {
                // This is the same pull as in phase A, but it is skipped for the player and the
                // facing is left unchanged.
                moveTowards(unit, this.world.sprites[this.world.playerIndex].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * 20), this.world.sprites[this.world.playerIndex].posY, 500, false);
            }
        } else if (this.world.sprites[unit].state == ACTION_LIFT) {
            if (this.world.sprites[unit].spriteC >= 7000 && this.world.sprites[unit].spriteC <= 8400) {
                if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameC && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameC && (this.world.sprites[unit].frame - this.world.sprites[unit].firstFrameC) % this.world.sprites[unit].periodC == 0) {
                    spawnBullet(unit, (short) (this.world.sprites[unit].spriteC / 100), this.world.sprites[unit].posX, this.world.sprites[unit].posY, this.world.sprites[unit].stepC, (this.world.sprites[unit].getFacing() << 1) + 1);
                }
            } else if (this.world.sprites[unit].spriteC < 0) {
                // A negative sprite value heals the unit by its magnitude, capped at max hp
                if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameC && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameC && (this.world.sprites[unit].frame - this.world.sprites[unit].firstFrameC) % this.world.sprites[unit].periodC == 0) {
                    this.world.sprites[unit].hp -= this.world.sprites[unit].spriteC;
                    // This records the healed unit and restarts a 30 healthBarTimer with healthBarDamage at
                    // 0.
                    healthBarTarget = (short) unit;
                    healthBarDamage = 0;
                    healthBarTimer = 30;
                    if (this.world.sprites[unit].hp > this.world.sprites[unit].maxHp) {
                        this.world.sprites[unit].hp = this.world.sprites[unit].maxHp;
                    }
                }
            } else if (this.world.sprites[unit].stepC > 0) {
                if (this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameC && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameC) {
                    moveTowards(unit, this.world.sprites[unit].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * this.world.sprites[unit].stepC), this.world.sprites[unit].posY, this.world.sprites[unit].stepC, false);
                }
            } else if (this.world.sprites[unit].stepC == -1 && this.world.sprites[unit].frame >= this.world.sprites[unit].firstFrameC && this.world.sprites[unit].frame <= this.world.sprites[unit].lastFrameC) {
                moveTowards(unit, this.world.sprites[this.world.playerIndex].posX - (((this.world.sprites[unit].getFacing() << 1) - 1) * 20), this.world.sprites[this.world.playerIndex].posY, 500, false);
                if (this.world.sprites[unit].getFacing() == 0) {
                    this.world.sprites[unit].direction = 3;
                } else {
                    this.world.sprites[unit].direction = 1;
                }
            }
        }
    }

    /**
     * Each unit is paired only with units before it in activeIndices, so every pair is checked
     * once per pass.
     */
    private void resolveCollisions() {
        for (int i = this.activeCount - 1; i >= 0; i--) {
            int unit = this.activeIndices[i];
            if (this.world.sprites[unit].state != 0 && this.world.sprites[unit].active == 1 && this.world.sprites[unit].state != 6) {
                for (int j = i - 1; j >= 0; j--) {
                    int n = this.activeIndices[j];
                    // The n != unit check keeps a unit listed twice in activeIndices from being
                    // paired with itself.
                    if (n != unit && this.world.sprites[n].state != 0 && this.world.sprites[n].state != 6 && this.world.sprites[n].active == 1) {
                        byte contact;
                        byte kindA = this.world.sprites[unit].kind;
                        byte kindB = this.world.sprites[n].kind;
                        // The table is read with this unit's kind as the row, and this unit is the
                        // later one in activeIndices. Both 1 and -1 trigger a resolve; only 0
                        // skips. Because the rows are not mirror images, some pairs depend on
                        // order: kinds 0 and 11 are handled only when the kind-0 unit comes later.
                        if (kindA == 0) {
                            if (kindB == 2 || kindB == 1 || kindB == 3 || kindB == 4 || kindB == 5 || kindB == 11 || kindB == 7 || kindB == 10 || kindB == 0) {
                                contact = 1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 1) {
                            if (kindB == 2 || kindB == 1 || kindB == 4 || kindB == 5 || kindB == 7) {
                                contact = 1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 2) {
                            if (kindB == 2 || kindB == 5 || kindB == 7 || kindB == 6) {
                                contact = 1;
                            } else if (kindB == 0 || kindB == 1) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 3) {
                            if (kindB == 5) {
                                contact = 1;
                            } else if (kindB == 0) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 4) {
                            if (kindB == 0 || kindB == 1) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 5) {
                            if (kindB == 6 || kindB == 7) {
                                contact = 1;
                            } else if (kindB == 0 || kindB == 1 || kindB == 2 || kindB == 3) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 6) {
                            if (kindB == 2 || kindB == 5) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 7) {
                            if (kindB == 0 || kindB == 2 || kindB == 1 || kindB == 5) {
                                contact = -1;
                            } else {
                                contact = 0;
                            }
                        } else if (kindA == 10 && kindB == 0) {
                            contact = -1;
                        } else {
                            contact = 0;
                        }
                        if (contact != 0) {
                            // Kinds 6 and 7 are only ever passed as the second argument of
                            // resolvePair. Kind 3 is passed both ways, and every other kind only
                            // as the first.
                            if (!(this.world.sprites[unit].kind == 6 || this.world.sprites[unit].kind == 7)) {
                                resolvePair(unit, n);
                            }
                            if (this.world.sprites[unit].kind == 6 || this.world.sprites[unit].kind == 7 || this.world.sprites[unit].kind == 3) {
                                resolvePair(n, unit);
                            }
                        }
                    }
                }
                // This runs after all pairs for this unit are checked. Target stage 4 drops to 2,
                // and stage 5 drops to 1; a type 7 target leaving stage 5 also fires applyEvent.
                if (this.world.sprites[unit].event.status == 4) {
                    this.world.sprites[unit].event.status = 2;
                } else if (this.world.sprites[unit].event.status == 5) {
                    this.world.sprites[unit].event.status = 1;
                    if (this.world.sprites[unit].event.condition == 7) {
                        applyEvent(this.world.sprites[unit].event, findTargetIndex(this.world.sprites[unit].event, -1, unit), unit);
                    }
                }
            }
        }
    }

    /**
     * Resolves contact between world.sprites[i] and world.sprites[j] for one call: hits against kind
     * 6 and 7 actors, pushing overlapping bodies apart, retargeting stuck actors, and attack
     * checks. Both indices must be valid in world.sprites.
     */
    private void resolvePair(int i, int j) {
        int off;
        boolean canPush;
        // A j of kind 6 or 7 is handled entirely in this branch, which always returns, so it never
        // reaches the push-apart or attack checks.
        if (world.sprites[j].kind == 6 || world.sprites[j].kind == 7) {
            if (world.sprites[j].state <= 1) {
                return;
            }
            if (world.sprites[i].guardTimer > 0) {
                return;
            }
            // && binds tighter than ||, so states 6, 10 and 11 enter this block for any j. States
            // 7, 8 and 9 enter it only inside their phase window and only when j's type is
            // below 90.
            if (world.sprites[i].state == 6 || world.sprites[i].state == 10
                || world.sprites[i].state == 11 || (world.sprites[i].state == 7 && (world.sprites[i].frame >= world.sprites[i].firstFrameA && world.sprites[i].frame <= world.sprites[i].lastFrameA))
                        && world.sprites[j].type < 90 || (world.sprites[i].state == ACTION_SPELL_CAST && (world.sprites[i].frame >= world.sprites[i].firstFrameB && world.sprites[i].frame <= world.sprites[i].lastFrameB))
                        && world.sprites[j].type < 90 || (world.sprites[i].state == ACTION_LIFT && (world.sprites[i].frame >= world.sprites[i].firstFrameC && world.sprites[i].frame <= world.sprites[i].lastFrameC))
                        && world.sprites[j].type < 90) {
                // Only the player in state 7, 8 or 9 reacts here; every other case in this block
                // returns with no effect.
                if (i == world.playerIndex && world.sprites[i].guardTimer < 1
                        && (world.sprites[i].state == 7 || world.sprites[i].state == ACTION_SPELL_CAST || world.sprites[i].state == ACTION_LIFT)) {
                    // Box 52 is checked first and only sets guardTimer. A box 51 overlap also resets
                    // j to state 0.
                    if (RandomUtil.overlap(world.sprites[i].getBounds(50), world.sprites[j].getBounds(52)) > 0) {
                        world.sprites[i].guardTimer = 3;
                        return;
                    } else if (RandomUtil.overlap(world.sprites[i].getBounds(50), world.sprites[j].getBounds(51)) > 0) {
                        world.sprites[i].guardTimer = 3;
                        world.sprites[j].state = 0;
                    }
                }
                return;
            }
            // The box is 50 wide and 60 tall, centred on i's posX and ending at its posY. There is
            // no return here, so the box 52 and box 51 checks below still run in the same call.
            if (world.sprites[j].faction != world.sprites[i].faction
                    && world.sprites[j].type == 392 && world.sprites[j].state == 3 && Math.abs(world.sprites[i].posY - world.sprites[j].spawnY) < 15 && RandomUtil.overlap(new int[] {
                    world.sprites[i].posX - 25, world.sprites[i].posY - 60, 50, 60 }, world.sprites[j].getBounds(50)) > 0) {
                applyDamage(j, i, true);
                world.sprites[j].attackStage = 0;
                world.sprites[j].setAnimation(5);
                // setAnimation(5) runs first, then the field is overwritten, so the stored state ends
                // as 4.
                world.sprites[j].state = 4;
            }

            // Box 52 is tested before box 51, and a hit returns, so one call never damages through
            // both. Sprites 395 and 392 also need i's posY within 10 of their spawnY; other
            // sprites are hit at any height.
            if (RandomUtil.overlap(world.sprites[i].getBounds(50), world.sprites[j].getBounds(52)) > 0) {
                if (world.sprites[j].faction != world.sprites[i].faction &&
                        ((world.sprites[j].type == 395 || world.sprites[j].type == 392)
                                && Math.abs(world.sprites[i].posY - world.sprites[j].spawnY) < 10
                                || world.sprites[j].type != 395 && world.sprites[j].type != 392)) {
                    applyDamage(j, i, true);
                    return;
                }
            }
            if (RandomUtil.overlap(world.sprites[i].getBounds(50), world.sprites[j].getBounds(51)) > 0) {
                if (world.sprites[j].faction != world.sprites[i].faction &&
                        ((world.sprites[j].type == 395 || world.sprites[j].type == 392)
                                && Math.abs(world.sprites[i].posY - world.sprites[j].spawnY) < 10
                                || world.sprites[j].type != 395 && world.sprites[j].type != 392)) {
                    // Damage applies only at attackStage 0, and isCounter is true only for sprite 392.
                    if (world.sprites[j].attackStage == 0) {
                        boolean isCounter = false;
                        if (world.sprites[j].type == 392) {
                            isCounter = true;
                        }
                        applyDamage(j, i, isCounter);

                        // Sprites 92 to 95, 392 and 393 keep their state after the hit; all others
                        // are reset to state 0.
                        if ((world.sprites[j].type <= 95 && world.sprites[j].type >= 92) ||
                                world.sprites[j].type == 392 || world.sprites[j].type == 393) {
                            return;
                        } else {
                            world.sprites[j].state = 0;
                            return;
                        }
                    }
                }
            }
            return;
        }

        // Both box 50 areas must overlap. A j of kind 4 never counts, and kind 2 counts only while
        // its hp is positive. Otherwise the facing check further down runs instead.
        if (RandomUtil.overlap(world.sprites[i].getBounds(50), world.sprites[j].getBounds(50)) > 0 && world.sprites[j].kind != 4
                && (world.sprites[j].hp > 0 && world.sprites[j].kind == 2 || world.sprites[j].kind != 2)) {
            // Reads as (opposite sides, neither kind 7, both moveFlags nonzero), or either actor
            // is kind 5.
            if (world.sprites[i].faction != world.sprites[j].faction && world.sprites[i].kind != 7 && world.sprites[j].kind != 7
                    && world.sprites[i].moveFlags != 0 && world.sprites[j].moveFlags != 0
                    || world.sprites[i].kind == 5 || world.sprites[j].kind == 5) {
                // Push the two actors apart horizontally
                int moveI = world.sprites[i].posX - world.sprites[i].prevX;
                int moveJ = world.sprites[j].posX - world.sprites[j].prevX;
                // moveI and moveJ are the X displacement since prevX. Their signs decide which actor is
                // moved and to where.
                if (moveI > 0) {
                    if (moveJ > 0) {
                        if (world.sprites[i].prevX > world.sprites[j].prevX) {
                            if ((world.sprites[i].moveFlags & 0x3) == 3) {
                                // bounds holds left, top, width, height, so off is the gap between
                                // origins when j's right edge touches i's left edge. Both actors
                                // are moving right with i ahead, so the trailing j is set back to
                                // touch i. This happens only when i's moveFlags has both low bits
                                // set.
                                off = (world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2]
                                        - world.sprites[j].posX)
                                        + world.sprites[i].posX
                                        - world.sprites[i].boundsBox[0];
                                world.sprites[j].posX = world.sprites[i].posX
                                        - off;
                            }
                        } else if (world.sprites[i].prevX < world.sprites[j].prevX) {
                            if ((world.sprites[j].moveFlags & 0x3) == 3) {
                                off = (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2]
                                        - world.sprites[i].posX)
                                        + world.sprites[j].posX
                                        - world.sprites[j].boundsBox[0];
                                world.sprites[i].posX = world.sprites[j].posX
                                        - off;
                            }
                        }
                    } else if (moveJ < 0) {
                        off = (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2]
                                - world.sprites[i].posX)
                                + world.sprites[j].posX
                                - world.sprites[j].boundsBox[0];
                        // Head-on contact splits the meeting point in proportion to each actor's
                        // speed. Example: prevX 0 and 100, off 40, moveI 10, moveJ -20 gives 0 +
                        // 10*60/30 = 20, so i stops at 20 and j at 60. The product is taken before
                        // the integer division. moveI - moveJ is at least 2 here, so the divisor is
                        // never zero.
                        world.sprites[i].posX = world.sprites[i].prevX
                                + moveI
                                * ((world.sprites[j].prevX - world.sprites[i].prevX)
                                        - off) / (moveI - moveJ);
                        world.sprites[j].posX = world.sprites[i].posX
                                + off;
                    } else if ((world.sprites[j].moveFlags & 0x3) == 3) {
                        off = (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2]
                                - world.sprites[i].posX)
                                + world.sprites[j].posX
                                - world.sprites[j].boundsBox[0];
                        // Only i moved. It is snapped against j only if it started on its own side
                        // of the contact point, so an actor already past j is not pulled back.
                        if (world.sprites[i].prevX + off <= world.sprites[j].prevX) {
                            world.sprites[i].posX = world.sprites[j].posX
                                    - off;
                        }
                    }
                } else if (moveI < 0) {
                    if (moveJ > 0) {
                        off = (world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2]
                                - world.sprites[j].posX)
                                + world.sprites[i].posX
                                - world.sprites[i].boundsBox[0];
                        // Mirror of the head-on case, with i moving left and j moving right. moveJ -
                        // moveI is positive, so the divisor is never zero.
                        world.sprites[i].posX = world.sprites[i].prevX
                                + moveI
                                * ((world.sprites[i].prevX - world.sprites[j].prevX)
                                        - off) / (moveJ - moveI);
                        world.sprites[j].posX = world.sprites[i].posX
                                - off;
                    } else if (moveJ < 0) {
                        if (world.sprites[i].prevX > world.sprites[j].prevX) {
                            if ((world.sprites[j].moveFlags & 1) == 1) {
                                off = (world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2]
                                        - world.sprites[j].posX)
                                        + world.sprites[i].posX
                                        - world.sprites[i].boundsBox[0];
                                world.sprites[i].posX = world.sprites[j].posX
                                        + off;
                            }
                        } else if (world.sprites[i].prevX < world.sprites[j].prevX) {
                            if ((world.sprites[i].moveFlags & 1) == 1) {
                                off = (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2]
                                        - world.sprites[i].posX)
                                        + world.sprites[j].posX
                                        - world.sprites[j].boundsBox[0];
                                world.sprites[j].posX = world.sprites[i].posX
                                        + off;
                            }
                        }
                    } else if ((world.sprites[j].moveFlags & 1) == 1) {
                        off = (world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2]
                                - world.sprites[j].posX)
                                + world.sprites[i].posX
                                - world.sprites[i].boundsBox[0];
                        // Only i moved, toward smaller X. It is snapped against j only if it
                        // started at or beyond the contact point, and only when j's moveFlags has
                        // bit 1.
                        if (world.sprites[i].prevX - off >= world.sprites[j].prevX) {
                            world.sprites[i].posX = world.sprites[j].posX
                                    + off;
                        }
                    }
                } else if (moveJ > 0) {
                    // Only j moved right. It is snapped back only if it started at or before the
                    // contact point, and only when i's moveFlags has both low bits set.
                    if ((world.sprites[i].moveFlags & 0x3) == 3) {
                        off = (world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2]
                                - world.sprites[j].posX)
                                + world.sprites[i].posX
                                - world.sprites[i].boundsBox[0];
                        if (world.sprites[j].prevX + off <= world.sprites[i].prevX) {
                            world.sprites[j].posX = world.sprites[i].posX
                                    - off;
                        }
                    }
                } else if (moveJ < 0) {
                    // Only j moved left. It is snapped only if it started at or beyond the contact
                    // point, and only when i's moveFlags has bit 1.
                    if ((world.sprites[i].moveFlags & 1) == 1) {
                        off = (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2]
                                - world.sprites[i].posX)
                                + world.sprites[j].posX
                                - world.sprites[j].boundsBox[0];
                        if (world.sprites[j].prevX - off >= world.sprites[i].prevX) {
                            world.sprites[j].posX = world.sprites[i].posX
                                    + off;
                        }
                    }
                }
                // Push the two actors apart vertically
                moveI = world.sprites[i].posY - world.sprites[i].prevY;
                moveJ = world.sprites[j].posY - world.sprites[j].prevY;
                if (moveI > 0) {
                    if (moveJ > 0) {
                        if (world.sprites[i].prevY > world.sprites[j].prevY) {
                            // off is the gap between origins when j's bottom edge touches i's top
                            // edge. Cases moving toward larger Y push without checking moveFlags,
                            // while the cases moving toward smaller Y below need bit 0x2.
                            off = (world.sprites[i].posY - world.sprites[i].boundsBox[1])
                                    + (world.sprites[j].boundsBox[3] - (world.sprites[j].posY - world.sprites[j].boundsBox[1]));
                            world.sprites[j].posY = world.sprites[i].posY
                                    - off;
                        } else if (world.sprites[i].prevY < world.sprites[j].prevY) {
                            off = (world.sprites[j].posY - world.sprites[j].boundsBox[1])
                                    + (world.sprites[i].boundsBox[3] - (world.sprites[i].posY - world.sprites[i].boundsBox[1]));
                            world.sprites[i].posY = world.sprites[j].posY
                                    - off;
                        }
                    } else if (moveJ < 0) {
                        off = (world.sprites[j].posY - world.sprites[j].boundsBox[1])
                                + (world.sprites[i].boundsBox[3] - (world.sprites[i].posY - world.sprites[i].boundsBox[1]));
                        world.sprites[i].posY = world.sprites[i].prevY
                                + moveI
                                * ((world.sprites[j].prevY - world.sprites[i].prevY)
                                        - off) / (moveI - moveJ);
                        world.sprites[j].posY = world.sprites[i].posY
                                + off;
                    } else {
                        off = (world.sprites[j].posY - world.sprites[j].boundsBox[1])
                                + (world.sprites[i].boundsBox[3] - (world.sprites[i].posY - world.sprites[i].boundsBox[1]));
                        if (world.sprites[i].prevY + off <= world.sprites[j].prevY) {
                            world.sprites[i].posY = world.sprites[j].posY
                                    - off;
                        }
                    }
                } else if (moveI < 0) {
                    if (moveJ > 0) {
                        off = (world.sprites[i].posY - world.sprites[i].boundsBox[1])
                                + (world.sprites[j].boundsBox[3] - (world.sprites[j].posY - world.sprites[j].boundsBox[1]));
                        world.sprites[i].posY = world.sprites[i].prevY
                                + moveI
                                * ((world.sprites[i].prevY - world.sprites[j].prevY)
                                        - off) / (moveJ - moveI);
                        world.sprites[j].posY = world.sprites[i].posY
                                - off;
                    } else if (moveJ < 0) {
                        if (world.sprites[i].prevY > world.sprites[j].prevY) {
                            // Uses j's flag bit 0x2 but moves i.
                            canPush = (world.sprites[j].moveFlags & 0x2) == 2;
                            if (canPush) {
                                off = (world.sprites[i].posY - world.sprites[i].boundsBox[1])
                                        + (world.sprites[j].boundsBox[3] - (world.sprites[j].posY - world.sprites[j].boundsBox[1]));
                                world.sprites[i].posY = world.sprites[j].posY
                                        + off;
                            }
                        } else if (world.sprites[i].prevY < world.sprites[j].prevY) {
                            canPush = (world.sprites[i].moveFlags & 0x2) == 2;
                            if (canPush) {
                                off = (world.sprites[j].posY - world.sprites[j].boundsBox[1])
                                        + (world.sprites[i].boundsBox[3] - (world.sprites[i].posY - world.sprites[i].boundsBox[1]));
                                world.sprites[j].posY = world.sprites[i].posY
                                        + off;
                            }
                        }
                    } else {
                        canPush = (world.sprites[j].moveFlags & 0x2) == 2;
                        if (canPush) {
                            off = (world.sprites[i].posY - world.sprites[i].boundsBox[1])
                                    + (world.sprites[j].boundsBox[3] - (world.sprites[j].posY - world.sprites[j].boundsBox[1]));
                            if (world.sprites[i].prevY - off >= world.sprites[j].prevY) {
                                world.sprites[i].posY = world.sprites[j].posY
                                        + off;
                            }
                        }
                    }
                } else if (moveJ > 0) {
                    off = (world.sprites[i].posY - world.sprites[i].boundsBox[1])
                            + (world.sprites[j].boundsBox[3] - (world.sprites[j].posY - world.sprites[j].boundsBox[1]));
                    if (world.sprites[j].prevY + off <= world.sprites[i].prevY) {
                        world.sprites[j].posY = world.sprites[i].posY
                                - off;
                    }
                } else if (moveJ < 0) {
                    canPush = (world.sprites[i].moveFlags & 0x2) == 2;
                    if (canPush) {
                        off = (world.sprites[j].posY - world.sprites[j].boundsBox[1])
                                + (world.sprites[i].boundsBox[3] - (world.sprites[i].posY - world.sprites[i].boundsBox[1]));
                        if (world.sprites[j].prevY - off >= world.sprites[i].prevY) {
                            world.sprites[j].posY = world.sprites[i].posY
                                    + off;
                        }
                    }
                }
                // A stuck actor that still wants to move gets a new random target away from the other one
                int[] pair = {i, j};
                // Each actor of the pair is checked against the other. A candidate is the hero,
                // sprite 6 or 8, or sprites 272 to 281, in state 3, that did not move since prev
                // and is not at its target. It gets waitTimer 20 and a new target 40 plus a random
                // amount away from the other actor on each axis. Where a coordinate is equal, it
                // uses a random offset between -40 and 40 instead.
                for (int p = 0; p < 2; p++) {
                    boolean canRetarget = pair[p] == world.playerIndex || world.sprites[pair[p]].type == 8
                            || world.sprites[pair[p]].type == 6 || world.sprites[pair[p]].type >= 272
                            && world.sprites[pair[p]].type <= 281;
                    if (!canRetarget || world.sprites[pair[p]].state != 3 || world.sprites[pair[p]].posX != world.sprites[pair[p]].prevX || world.sprites[pair[p]].posY != world.sprites[pair[p]].prevY || world.sprites[pair[p]].posX == world.sprites[pair[p]].targetX && world.sprites[pair[p]].posY == world.sprites[pair[p]].targetY) {
                        continue;
                    }
                    world.sprites[pair[p]].waitTimer = 20;
                    int newTargetX = 0;
                    int newTargetY = 0;
                    if (world.sprites[pair[p]].posX < world.sprites[pair[1 - p]].posX) {
                        newTargetX = world.sprites[pair[p]].posX - 40 - RandomUtil.randomInt(20);
                        // Facing 3 goes with moving toward smaller X and facing 1 with larger X,
                        // matching the facing checks below.
                        world.sprites[pair[p]].direction = 3;
                    } else if (world.sprites[pair[p]].posX > world.sprites[pair[1 - p]].posX) {
                        newTargetX = world.sprites[pair[p]].posX + 40 + RandomUtil.randomInt(20);
                        world.sprites[pair[p]].direction = 1;
                    } else {
                        newTargetX = world.sprites[pair[p]].posX + RandomUtil.randomRange(
                                -40, 40);
                    }
                    if (world.sprites[pair[p]].posY < world.sprites[pair[1 - p]].posY) {
                        newTargetY = world.sprites[pair[p]].posY - 40 - RandomUtil.randomInt(20);
                    } else if (world.sprites[pair[p]].posY > world.sprites[pair[1 - p]].posY) {
                        newTargetY = world.sprites[pair[p]].posY + 40 + RandomUtil.randomInt(20);
                    } else {
                        newTargetY = world.sprites[pair[p]].posY + RandomUtil.randomRange(
                                -40, 40);
                    }
                    world.sprites[pair[p]].targetX = newTargetX;
                    world.sprites[pair[p]].targetY = newTargetY;
                    setUnitAction(pair[p], (byte) 3);
                }
            }
            // Reads as status 1, or status 2 with condition bit 0x4. Condition 7 only sets
            // status to 2 instead of triggering the event.
            if (world.sprites[j].event.type != -1
                    && (world.sprites[j].event.status == 1 || world.sprites[j].event.status == 2 && (world.sprites[j].event.condition & 0x4) == 4)) {
                if (world.sprites[j].event.condition == 7) {
                    world.sprites[j].event.status = 2;
                } else {
                    triggerContactEvent(i, j);
                }
            }
            // This runs after the block above, so a status just set to 2 becomes 4 in the same
            // call.
            if (world.sprites[j].event.status == 2
                    || world.sprites[j].event.status == 5) {
                world.sprites[j].event.status = 4;
            }
        } else {
            if (world.sprites[i].kind == 0 && world.sprites[j].kind == 3) {
                // facingInteractable is reset on every call, so it holds only this pair's result.
                facingInteractable = false;
                // Facing 0 needs i's posY greater than j's, 1 needs i's posX smaller, 2 needs posY
                // smaller, and 3 needs posX larger. Each also needs the boxes to overlap on the
                // other axis and the facing edges to be within 8 of each other.
                switch (world.sprites[i].direction) {
                    case 0:
                        if (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2] > world.sprites[j].boundsBox[0] && world.sprites[i].boundsBox[0] < world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2] && world.sprites[i].posY > world.sprites[j].posY && world.sprites[i].boundsBox[1] < world.sprites[j].boundsBox[1] + world.sprites[j].boundsBox[3] + 8) {
                            facingInteractable = true;
                        }
                        break;

                    case 1:
                        if (world.sprites[i].boundsBox[1] + world.sprites[i].boundsBox[3] > world.sprites[j].boundsBox[1] && world.sprites[i].boundsBox[1] < world.sprites[j].boundsBox[1] + world.sprites[j].boundsBox[3] && world.sprites[i].posX < world.sprites[j].posX && world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2] > world.sprites[j].boundsBox[0] - 8) {
                            facingInteractable = true;
                        }
                        break;

                    case 2:
                        if (world.sprites[i].boundsBox[0] + world.sprites[i].boundsBox[2] > world.sprites[j].boundsBox[0] && world.sprites[i].boundsBox[0] < world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2] && world.sprites[i].posY < world.sprites[j].posY && world.sprites[i].boundsBox[1] + world.sprites[i].boundsBox[3] > world.sprites[j].boundsBox[1] - 8) {
                            facingInteractable = true;
                        }
                        break;

                    case 3:
                        if (world.sprites[i].boundsBox[1] + world.sprites[i].boundsBox[3] > world.sprites[j].boundsBox[1] && world.sprites[i].boundsBox[1] < world.sprites[j].boundsBox[1] + world.sprites[j].boundsBox[3] && world.sprites[i].posX > world.sprites[j].posX && world.sprites[i].boundsBox[0] < world.sprites[j].boundsBox[0] + world.sprites[j].boundsBox[2] + 8) {
                            facingInteractable = true;
                        }
                        break;
                }
                if (facingInteractable) {
                    world.sprites[j].event.status = 1;
                    // status was just set to 1, so this depends only on the event type and
                    // hasInput. Clearing hasInput makes one request fire at most
                    // once.
                    if (world.sprites[j].event.type != -1 && world.sprites[j].event.status == 1 && hasInput) {
                        triggerContactEvent(i, j);
                        setUnitAction(i, (byte) 2);
                        hasInput = false;
                    }
                }
            }
            // This is reached only for pairs that failed the overlap test above.
            if (world.sprites[j].event.status == 2 && world.sprites[j].event.type == -3) {
                world.sprites[j].event.status = 5;
            }
        }

        // Actors on the same side, and targets of kind 3, never trade attacks. Both directions are
        // tried with i first, so both actors can hit each other in one call.
        if (world.sprites[i].faction == world.sprites[j].faction
                || world.sprites[j].kind == 3) {
            return;
        }
        if (world.sprites[i].state == 4 || world.sprites[i].state == 7
                || world.sprites[i].state == ACTION_SPELL_CAST || world.sprites[i].state == ACTION_LIFT
                || world.sprites[i].state == 23 || world.sprites[i].state == 24
                || world.sprites[i].state == 25 || world.sprites[i].state == 26
                || world.sprites[i].kind == 7) {
            tryAttack(i, j);
        }
        if (world.sprites[j].state == 4 || world.sprites[j].state == 7
                || world.sprites[j].state == ACTION_SPELL_CAST || world.sprites[j].state == ACTION_LIFT
                || world.sprites[j].state == 23 || world.sprites[j].state == 24
                || world.sprites[j].state == 25 || world.sprites[j].state == 26
                || world.sprites[j].kind == 7) {
            tryAttack(j, i);
        }
    }

    private void tryAttack(int attackerIdx, int targetIdx) {
        // Targets in state 6, 10 or 11 take no damage. Neither do targets in state 7, 8 or 9 while
        // tick is inside that state's window.
        if (world.sprites[targetIdx].state == 6
            || world.sprites[targetIdx].state == 10
            || world.sprites[targetIdx].state == 11
            || (world.sprites[targetIdx].state == 7 && world.sprites[targetIdx].tick >= world.sprites[targetIdx].firstFrameA && world.sprites[targetIdx].tick <= world.sprites[targetIdx].lastFrameA)
            || (world.sprites[targetIdx].state == ACTION_SPELL_CAST && world.sprites[targetIdx].tick >= world.sprites[targetIdx].firstFrameB && world.sprites[targetIdx].tick <= world.sprites[targetIdx].lastFrameB)
            || (world.sprites[targetIdx].state == ACTION_LIFT && world.sprites[targetIdx].tick >= world.sprites[targetIdx].firstFrameC && world.sprites[targetIdx].tick <= world.sprites[targetIdx].lastFrameC)) {
            // A player inside one of those windows with no guardTimer still gets guardTimer 3 when
            // either attack box reaches it. That delay then shields the player from non-player
            // attackers.
            if (targetIdx == world.playerIndex && world.sprites[targetIdx].guardTimer < 1
                && (world.sprites[targetIdx].state == 7 || world.sprites[targetIdx].state == ACTION_SPELL_CAST || world.sprites[targetIdx].state == ACTION_LIFT)) {
                if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(52), world.sprites[targetIdx].getBounds(50)) > 0) {
                    world.sprites[targetIdx].guardTimer = 3;
                } else if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(51), world.sprites[targetIdx].getBounds(50)) > 0) {
                    world.sprites[targetIdx].guardTimer = 3;
                }
            }
            return;
        }
        // While guardTimer remains, only the player can hit this target.
        if (world.sprites[targetIdx].guardTimer > 0 && attackerIdx != world.playerIndex) {
            return;
        }
        // Only negative values are rejected, so a target at exactly 0 health still reaches
        // applyDamage.
        if (world.sprites[targetIdx].maxHp < 0 || world.sprites[targetIdx].hp < 0) {
            return;
        }
        // Kind 1 attackers hit only the sprite they already target.
        if (world.sprites[attackerIdx].kind == 1 && world.sprites[attackerIdx].targetSprite != targetIdx) {
            return;
        }
        // Box 52 is checked before box 51, so a target inside both takes only this branch. A type
        // 280 attacker also needs its spawnY within 10 of the target's posY.
        if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(52), world.sprites[targetIdx].getBounds(50)) > 0
            && (world.sprites[attackerIdx].type == 280 && Math.abs(world.sprites[attackerIdx].spawnY - world.sprites[targetIdx].posY) <= 10 || world.sprites[attackerIdx].type != 280)) {
            boolean isCounter = true;
            // Types 290 to 294 never receive the counter flag.
            if (world.sprites[targetIdx].type >= 290 && world.sprites[targetIdx].type <= 294) {
                isCounter = false;
            }
            applyDamage(attackerIdx, targetIdx, isCounter);
            world.sprites[attackerIdx].targetSprite = targetIdx;
            // The target adopts the attacker as its target only if it has none.
            if (world.sprites[targetIdx].targetSprite == -1) {
                world.sprites[targetIdx].targetSprite = attackerIdx;
                return;
            }
            return;
        }
        if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(51), world.sprites[targetIdx].getBounds(50)) > 0) {
            // Through box 51, only the player can pass the counter flag, and only while
            // maxAttackStep equals attackStep.
            if (attackerIdx == world.playerIndex && maxAttackStep == attackStep) {
                boolean isCounter = true;
                if (world.sprites[targetIdx].type >= 290 && world.sprites[targetIdx].type <= 294) {
                    isCounter = false;
                }
                applyDamage(attackerIdx, targetIdx, isCounter);
            } else {
                applyDamage(attackerIdx, targetIdx, false);
            }
            world.sprites[attackerIdx].targetSprite = targetIdx;
            if (world.sprites[targetIdx].targetSprite == -1) {
                world.sprites[targetIdx].targetSprite = attackerIdx;
            }
        }
    }

    private void applyDamage(int attackerIdx, int targetIdx, boolean isCounterAttack) {
        int critBonus = 0;
        // comboShown is set only on the exact third count. Later hits pass 3 without repeating it
        // until a hit on a type 0 target resets the count.
        if (world.sprites[attackerIdx].type == 0 || world.sprites[attackerIdx].type == 98) {
            comboHits++;
            if (comboHits == 3) { comboShown = 2; }
            idleTicks = 0;
        } else if (world.sprites[targetIdx].type == 0) {
            comboHits = 0;
            idleTicks = 0;
        }

        int baseDamage = world.sprites[attackerIdx].power;
        int skillBoost = 0;
        if (attackerIdx == world.playerIndex && world.sprites[world.playerIndex].buffType == 18) {
            // For example, attack 45 gains 45*20/100 = 9, giving 54.
            skillBoost = baseDamage * 20 / 100;
        }
        baseDamage += skillBoost;
        // These attacker types roll a crit against critChance but hit these target ranges at 70%,
        // so 54 becomes 37.
        if (world.sprites[attackerIdx].type >= 91 && world.sprites[attackerIdx].type <= 100
            && (world.sprites[targetIdx].type >= 16 && world.sprites[targetIdx].type <= 35 || world.sprites[targetIdx].type >= 272 && world.sprites[targetIdx].type <= 281)) {
            if (RandomUtil.randomInt(100) <= world.sprites[attackerIdx].critChance) {
                critBonus = 1;
            }
            baseDamage = baseDamage * 70 / 100;
        }

        // Because of operator precedence, the player as target loses hitBonusPercents[0]*10 percent of
        // the base. With base 50 and hitBonusPercents[0] of 3, that is 50 - 30*50/100 = 35. Other
        // targets take the full base.
        this.damage = (short)(baseDamage - (targetIdx == world.playerIndex ? hitBonusPercents[0] * 10 : 0) * baseDamage / 100);
        // A crit is 150% of the reduced value, so 37 becomes 55.
        if (critBonus != 0) { this.damage = (short)(this.damage * 150 / 100); }
        // When hitBonusPercents[0] is above 10, the reduction is larger than the base and the sign
        // flips here, so the result is never negative.
        if (this.damage < 0) { this.damage = (short)Math.abs(this.damage); }
        // The player always takes at least 1.
        if (this.damage == 0 && targetIdx == world.playerIndex) { this.damage = 1; }
        // hitBonusPercents[2] is the percent of damage healed back to the player, capped at maxHp.
        if (attackerIdx == world.playerIndex && hitBonusPercents[2] > 0) {
            world.sprites[attackerIdx].hp += this.damage * hitBonusPercents[2] / 100;
            if (world.sprites[attackerIdx].hp > world.sprites[attackerIdx].maxHp) {
                world.sprites[attackerIdx].hp = world.sprites[attackerIdx].maxHp;
            }
        }

        // 1 means the hit was dodged
        int dodged = 1;
        // The dodge holds when roll+1 is at most agility[0], and currentState 46 cancels it. It
        // only affects a player target.
        if (RandomUtil.randomInt(100) + 1 > PlayerData.agility[0]) {
            dodged = 0;
        }
        if (currentState == 46) {
            dodged = 0;
        }

        // The spark branch below in effect needs a non-crit hit by the player in state 4. Its
        // state 7/8 clause is then always met.
        if (world.sprites[targetIdx].hp > 0) {
            if (targetIdx == world.playerIndex) {
                // Hits restart shakeTicks only after it has run out, so repeated hits do not extend
                // it.
                if (shakeTicks <= 0) {
                    shakeTicks = 4;
                }
            } else if (critBonus == 0
                && (attackerIdx != world.playerIndex || world.sprites[attackerIdx].state != 7 && world.sprites[attackerIdx].state != ACTION_SPELL_CAST)
                && attackerIdx == world.playerIndex && world.sprites[attackerIdx].state == 4) {
                // Three distinct random spots around the target, each gets a hit effect
                int[] slotOrder = new int[3];
                int[][] sparkPositions = new int[3][2];

                // Each later slot is redrawn until it differs from the earlier ones, so three of
                // the six spots are used. They sit 22 pixels to the side and one to three heights
                // up.
                for (int i = 0; i < slotOrder.length; i++) {
                    slotOrder[i] = RandomUtil.randomInt(6);
                    if (i == 1) {
                        while (slotOrder[i] == slotOrder[i - 1]) {
                            slotOrder[i] = RandomUtil.randomInt(6);
                        }
                    }

                    if (i == 2) {
                        while (slotOrder[i] == slotOrder[i - 1] || slotOrder[i] == slotOrder[i - 2]) {
                            slotOrder[i] = RandomUtil.randomInt(6);
                        }
                    }

                    switch (slotOrder[i]) {
                        case 0:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - (world.sprites[targetIdx].getHeight() << 1);
                            break;
                        case 1:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX - 10 - 8 - 4;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - (world.sprites[targetIdx].getHeight() << 1);
                            break;
                        case 2:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX + 10 + 8 + 4;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - (world.sprites[targetIdx].getHeight() << 1);
                            break;
                        case 3:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - world.sprites[targetIdx].getHeight() * 3 - 8 - 4;
                            break;
                        case 4:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX + 10 + 8 + 4;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - world.sprites[targetIdx].getHeight();
                            break;
                        case 5:
                            sparkPositions[i][0] = world.sprites[targetIdx].posX - 10 - 8 - 4;
                            sparkPositions[i][1] = world.sprites[targetIdx].posY - world.sprites[targetIdx].getHeight();
                    }
                }

                for (int[] position : sparkPositions) {
                    this.addSpriteEffect((short)160, 5 + world.sprites[targetIdx].getFacing(), position[0], position[1]);
                }

                if (world.sprites[attackerIdx].animId <= 10) {
                    bonusTriggered = true;
                }
            }

            if (targetIdx != world.playerIndex) {
                short dmgDisplay;
                // The shown amount is capped at the remaining health, so overkill is not counted.
                if (this.damage < world.sprites[targetIdx].hp) {
                    dmgDisplay = this.damage;
                } else {
                    dmgDisplay = (short)world.sprites[targetIdx].hp;
                }

                // healthBarDamage sums the damage of consecutive hits on the same target and restarts
                // when healthBarTarget switches targets. healthBarTimer is refreshed to 30 on every hit.
                if (healthBarTarget == targetIdx) {
                    healthBarDamage += dmgDisplay;
                } else {
                    healthBarTarget = (short)targetIdx;
                    healthBarDamage = (short)dmgDisplay;
                }

                healthBarTimer = 30;
                if (attackerIdx == world.playerIndex && world.sprites[attackerIdx].state == 4) {
                    PlayerData.current[0] += 2 + hitBonusPercents[1];
                    if (PlayerData.current[0] > PlayerData.maxMp[0]) {
                        PlayerData.current[0] = PlayerData.maxMp[0];
                    }
                }
            } else {
                short dmgDisplay;
                if (this.damage < world.sprites[targetIdx].hp) {
                    dmgDisplay = this.damage;
                } else {
                    dmgDisplay = (short)world.sprites[targetIdx].hp;
                }

                // resultStats[0] counts dodges. playerDamage and the gain below still apply when
                // the hit is dodged; with hitBonusPercents[1] of 2 the gain is 4 + 4 = 8, capped at
                // max[0].
                if (dodged == 1) {
                    resultStats[0]++;
                }

                playerDamage += dmgDisplay;
                PlayerData.current[0] += 4 + (hitBonusPercents[1] << 1);
                if (PlayerData.current[0] > PlayerData.maxMp[0]) {
                    PlayerData.current[0] = PlayerData.maxMp[0];
                }
            }

            // Player targets show the number only when not dodged, while other targets always do.
            // Style 1 marks a crit.
            if (dodged == 0 && targetIdx == world.playerIndex || targetIdx != world.playerIndex) {
                if (critBonus != 0) {
                    this.addEffect(targetIdx, this.damage, 1);
                } else {
                    this.addEffect(targetIdx, this.damage, 0);
                }

                if (attackerIdx == world.playerIndex && (world.sprites[attackerIdx].state == 7 || world.sprites[attackerIdx].state == ACTION_SPELL_CAST)) {
                    skillDamageTotal += this.damage;
                } else if (world.sprites[attackerIdx].type >= 91 && world.sprites[attackerIdx].type <= 100) {
                    skillDamageTotal += this.damage;
                    if (vibrationMode == 1) {
                        // Any RuntimeException from vibrate is ignored, so the hit still
                        // completes.
                        try {
                            GameCanvas.display.vibrate(250);
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        }

        // This sits outside the health check, so it also fires on a dodge or on a player already
        // at 0.
        if (targetIdx == world.playerIndex && isCounterAttack && vibrationMode == 1) {
            try {
                GameCanvas.display.vibrate(300);
            } catch (RuntimeException ignored) {
            }
        }

        // Health changes only on a landed hit; a dodge shows the text instead.
        if (targetIdx == world.playerIndex && dodged == 0 || targetIdx != world.playerIndex) {
            this.applyHealthChange(targetIdx, -this.damage, isCounterAttack);
        } else {
            this.addText(world.playerIndex, "回避", Actor.textColor);
        }

        if (targetIdx == world.playerIndex) {
            // This uses the full damage, even on a dodge.
            PlayerData.current[0] = PlayerData.current[0] + this.damage * PlayerData.attributes[8] * GameTables.rates[8] / 100;
            if (PlayerData.current[0] >= PlayerData.maxMp[0]) {
                PlayerData.current[0] = PlayerData.maxMp[0];
            }
        }

        // This runs whenever health ends at 0 or below, including a target already at 0 on entry.
        // Both sides drop their links, and type 290 queues an Effect at its spawn point.
        if (world.sprites[targetIdx].hp <= 0) {
            world.sprites[attackerIdx].targetSprite = -1;
            world.sprites[attackerIdx].chaseTarget = -1;
            world.sprites[targetIdx].targetSprite = -1;
            world.sprites[targetIdx].chaseTarget = -1;
            if (world.sprites[targetIdx].type == 290) {
                this.eventQueue.addElement(new Effect(this, world.sprites[targetIdx].type, world.sprites[targetIdx].spawnX, world.sprites[targetIdx].spawnY, currentLevel));
            }
        }
    }

    private void triggerContactEvent(int attackerIdx, int targetIdx) {
        // Type 98 attackers never trigger their events.
        if ((world.sprites[targetIdx].kind == 3 || matchesTypeFlag(world.sprites[targetIdx].event.condition, 1)) && world.sprites[attackerIdx].type != 98) {
            int prevIdx = this.findTargetIndex(world.sprites[targetIdx].event, attackerIdx, targetIdx);
            // An event of kind 5 fires only while hasInput holds. When challengeActive is set, it also
            // needs challengeGoalMarked to be 1.
            if ((world.sprites[targetIdx].event.condition == 5 && matchesTypeFlag(world.sprites[targetIdx].event.condition, 5) || world.sprites[targetIdx].event.condition != 5)
                && (GameTables.challengeActive && challengeGoalMarked == 1 || !GameTables.challengeActive)) {
                this.applyEvent(world.sprites[targetIdx].event, prevIdx, targetIdx);
            }
        }
    }

    public final boolean moveTowards(int actorIndex, int targetX, int targetY, int speed, boolean playAnim) {
        // In bounds mode 1, a type 0 actor is kept inside a 240 by 320 window starting at the
        // world bounds' left and top.
        if (this.boundsMode == 1 && world.sprites[actorIndex].type == 0) {
            targetX = Math.min(targetX, world.camera.currentX + 240);
            targetX = Math.max(targetX, world.camera.currentX);
            targetY = Math.min(targetY, world.camera.currentY + 320);
            targetY = Math.max(targetY, world.camera.currentY);
        }

        if (speed >= 0 && world.sprites[actorIndex].posX == targetX && world.sprites[actorIndex].posY == targetY) {
            return false;
        }

        // This runs after the arrival check. A relative move passed with speed -1 becomes 0 here
        // and is then handled by the speed >= 0 branch.
        if (actorIndex == world.playerIndex && world.sprites[actorIndex].buffType == 21) {
            speed++;
        }

        if (playAnim && world.sprites[actorIndex].state != 3) {
            this.setUnitAction(actorIndex, (byte)3);
        }

        this.moveBounds = world.sprites[actorIndex].getBounds(50);
        // A non-negative speed steps towards the point and never overshoots it. A negative speed
        // treats targetX and targetY as a relative offset.
        if (speed >= 0) {
            if (world.sprites[actorIndex].posX == targetX) {
                this.moveStepX = 0;
                this.moveStepY = speed;
            } else if (world.sprites[actorIndex].posY == targetY) {
                this.moveStepX = speed;
                this.moveStepY = 0;
            } else {
                // Speed is split in proportion to the remaining distance on each axis. With dx 30,
                // dy 10 and speed 4, moveStepY is 10*4/40 = 1 and moveStepX is 3.
                this.moveStepY = Math.abs(targetY - world.sprites[actorIndex].posY) * speed / (Math.abs(targetX - world.sprites[actorIndex].posX) + Math.abs(targetY - world.sprites[actorIndex].posY));
                this.moveStepX = speed - this.moveStepY;
            }

            if (this.moveStepY != 0) {
                if (world.sprites[actorIndex].posY > targetY) {
                    // computeStep direction codes: 0 up, 1 right, 2 down, 3 left. The action
                    // restarts only when facing changes.
                    world.sprites[actorIndex].posY = Math.max(targetY, world.sprites[actorIndex].posY - world.computeStep(this.moveBounds, 0, this.moveStepY, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 0) {
                        world.sprites[actorIndex].direction = 0;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                } else if (world.sprites[actorIndex].posY < targetY) {
                    world.sprites[actorIndex].posY = Math.min(targetY, world.sprites[actorIndex].posY + world.computeStep(this.moveBounds, 2, this.moveStepY, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 2) {
                        world.sprites[actorIndex].direction = 2;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                }
            }

            // If Y is unchanged from prevY, the whole speed goes to X, so a stalled vertical step
            // does not slow the horizontal approach.
            if (world.sprites[actorIndex].kind < 3 && world.sprites[actorIndex].posX != targetX && world.sprites[actorIndex].posY == world.sprites[actorIndex].prevY) {
                this.moveStepX = speed;
                this.moveStepY = 0;
            }

            if (this.moveStepX != 0) {
                if (world.sprites[actorIndex].posX > targetX) {
                    world.sprites[actorIndex].posX = Math.max(targetX, world.sprites[actorIndex].posX - world.computeStep(this.moveBounds, 3, this.moveStepX, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 3) {
                        world.sprites[actorIndex].direction = 3;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                } else if (world.sprites[actorIndex].posX < targetX) {
                    world.sprites[actorIndex].posX = Math.min(targetX, world.sprites[actorIndex].posX + world.computeStep(this.moveBounds, 1, this.moveStepX, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 1) {
                        world.sprites[actorIndex].direction = 1;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                }
            }
        } else {
            this.moveStepX = targetX;
            this.moveStepY = targetY;
            if (this.moveStepX > 0) {
                world.sprites[actorIndex].posX += world.computeStep(this.moveBounds, 1, this.moveStepX, world.sprites[actorIndex].speed);
            } else if (this.moveStepX < 0) {
                world.sprites[actorIndex].posX -= world.computeStep(this.moveBounds, 3, -this.moveStepX, world.sprites[actorIndex].speed);
            }

            if (this.moveStepY > 0) {
                world.sprites[actorIndex].posY += world.computeStep(this.moveBounds, 2, this.moveStepY, world.sprites[actorIndex].speed);
            } else if (this.moveStepY < 0) {
                world.sprites[actorIndex].posY -= world.computeStep(this.moveBounds, 0, -this.moveStepY, world.sprites[actorIndex].speed);
            }
        }

        // Arriving at the target returns false, even on the step that arrived. Otherwise it
        // returns true only if the position differs from prevX/prevY.
        return speed < 0 || world.sprites[actorIndex].posX != targetX || world.sprites[actorIndex].posY != targetY
            ? world.sprites[actorIndex].posX != world.sprites[actorIndex].prevX || world.sprites[actorIndex].posY != world.sprites[actorIndex].prevY
            : false;
    }

    /**
     * Packed value: the low two bits must equal flag, bit 2 also requires hasInput, and bits 3 and
     * up index ItemTable.entries, whose category must be 4. For example, 13 means flag 1, hasInput
     * and entry 1. A value of -1 depends only on enemiesCleared, and 7 matches only flag 7.
     */
    private static boolean matchesTypeFlag(int value, int flag) {
        if (value < 0) {
            switch (value) {
                case -1:
                    if (enemiesCleared == 1) {
                        return true;
                    }
                    return false;
            }
        }
        // A value of 5 checked against flag 5 passes on hasInput alone and skips the item lookup.
        // Without hasInput it fails, because 5 & 3 is 1.
        if (value == 5 && flag == 5 && hasInput) {
            return true;
        }
        if (value == 7) {
            if (flag == 7) {
                return true;
            }
            return false;
        }
        if ((value & 3) != flag) {
            return false;
        }
        if ((value & 4) == 4) {
            if (hasInput) {
                if (ItemTable.entries[value >>> 3].status == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (ItemTable.entries[value >>> 3].status == 4) {
            return true;
        }
        return false;
    }

    /**
     * An index of -1 returns fallback, and other negatives return excludeSlot. Otherwise the
     * highest sprite index whose itemId matches wins, and excludeSlot is returned if none match.
     */
    public final int findTargetIndex(EntityRef entry, int excludeSlot, int fallback) {
        if (entry.index == -1) {
            return fallback;
        }
        if (entry.index < 0) {
            return excludeSlot;
        }
        for (int i = world.spriteCount - 1; i >= 0; i--) {
            if (world.sprites[i].itemId == entry.index) {
                return i;
            }
        }
        return excludeSlot;
    }

	public final void applyEvent(EntityRef npcEvent, int spriteIndex, int targetSprite) {
		int i;

		switch (npcEvent.type) {
		case -3:	{
					// A level change is handled only while the player is alive, or when the
					// current level is 2.
					if ((this.world.sprites[world.playerIndex].hp>=1)||(currentLevel==2)) {
						// Saved before the next line overwrites currentLevel, because the achievement
						// checks below read the level just left.
						this.previousLevel=currentLevel;
					if ((currentLevel = (short) npcEvent.value) == -100) {
						GameCanvas.inGame = false;
						GameCanvas.nextScreen = -6;
						GameTables.mode = 0;
						break;
					}
					if (currentLevel==-1) {
						System.out.println("aaaaaaaaaaaaa="+currentLevel);
						if (npcEvent.target==-100) GameCanvas.inGame = false;
						GameCanvas.nextScreen = 58;
						entryMarkerId = -1;
						for (int n = 0; n < 3; n++) {
							directionKeys[n] = -1;
						}
						setUnitAction(world.playerIndex, (byte) 2);
						break;
						}
					// Retry path: retries 1 to 4 go to levels 101 to 104 in turn; later retries
					// pick a level from RandomUtil instead.
					if (currentLevel==-3) {
						System.out.println("bbbbbbbbbbbbb="+currentLevel);
						PlayerData.retryCount++;
						if (PlayerData.retryCount<5) {
							currentLevel=(short)(100+PlayerData.retryCount);
						}
						else {
							currentLevel=(short)(101+RandomUtil.randomInt(5));
						}
						if (PlayerData.retryCount>5) showMessage(16);
						entryMarkerId = -1;
						for (int n = 0; n < 3; n++) {
							directionKeys[n] = -1;
						}
						setUnitAction(world.playerIndex, (byte) 2);
						// Timer value 55 is set while a message box is showing. In that case the
						// 40 is parked in previousState so the open box is not replaced.
						if (newState!=55) newState = 40;
						else previousState=40;
						break;
					}
					switch(this.previousLevel) {
					case 2:
						showMessage(0);
					break;
					case 25:
						showMessage(1);
					break;
					case 46:
						showMessage(2);
					break;
					case 67:
						showMessage(3);
					break;
					case 90:
						showMessage(4);
					break;
					}
					// Every threshold is checked on its own, so reaching 200 combos can show
					// messages 8, 7 and 6 together. showMessage clears each flag, so an index
					// never shows twice.
					if ((aiMode==2)&&(this.previousLevel!=2)) {
						if (this.previousLevel==90) {
							if (elapsed<=180000) showMessage(5);
						}
						if (resultStats[1]>=200) showMessage(8);
						if (resultStats[1]>=100) showMessage(7);
						if (resultStats[1]>=40) showMessage(6);
						if (PlayerData.money>=5000) showMessage(15);
						if (PlayerData.money>=2000) showMessage(14);
						if (PlayerData.money>=200) showMessage(13);
						// Combo counters are reset only after the thresholds above have read them.
						resultStats[0]=0;
						resultStats[1]=0;
						resultStats[2]=0;
						if (GameCanvas.difficulty==1) {
							PlayerData.modeOneClears++;
							// Clear counters stop at 100.
							if (PlayerData.modeOneClears>100) PlayerData.modeOneClears=100;
							if (PlayerData.modeOneClears>10) showMessage(11);
						}
						if (GameCanvas.difficulty==2) {
							PlayerData.modeTwoClears++;
							if (PlayerData.modeTwoClears>100) PlayerData.modeTwoClears=100;
							if (PlayerData.modeTwoClears>10) showMessage(12);
						}
					}
					entryMarkerId = npcEvent.target;
							if (newState!=55) newState = 40;
							else previousState=40;
					System.out.println("newLevelaaaaaaaaaaaaa:"+currentLevel);
					break;
				}
				else {break;}
		}
		case -4:
			newState = 46;
			break;
		case -7:
			EffectPlayer.playEffect(npcEvent.value);
			break;
		case -6:
			EffectPlayer.play(npcEvent.value);
			break;

		case -8:
			dialogueIndex = npcEvent.value;
			dialogueScenePosition = EffectPlayer.now();
			newState = 45;
			break;
		case -9:
			EffectPlayer.play(Strings.scripts[npcEvent.value]);
			break;
		case -10:
			npcEvent.status = 0;
			newState = 47;
			this.dialogChoice = 0;
			this.messageText = Strings.texts[npcEvent.value];
			break;
		case -13:
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].itemId == npcEvent.target) {
					this.world.camera.snapTo(i);
					break;
				}
			}
			break;
		case -12:
			shakeTicks = 5;
			break;
		case -11:
			// The previous save manager is closed and released before a new one is created.
			if (GameCanvas.musicPlayer != null) {
				(GameCanvas.musicPlayer).close();
				GameCanvas.musicPlayer = null;
			}
			System.gc();
			GameCanvas.musicPlayer = new GameMenu();
			if (GameCanvas.musicPlayer.load(1, npcEvent.value)) {
				GameCanvas.audioState = 2;
				;
			}
			break;
		case -14:
			for (i = this.world.markerCount - 1; i >= 0; --i) {
				if (npcEvent.value == this.world.markers[i].id) {
					// Mode -100 first moves the marker to the player's y, then the sprite is
					// pointed at that marker.
					if (npcEvent.mode == -100) {
						this.world.markers[i].y = this.world.sprites[this.world.playerIndex].posY;
					}
					this.world.sprites[spriteIndex].waypointIndex = (short) i;
					if (this.world.sprites[spriteIndex].kind <= 3) {
						this.setUnitAction(spriteIndex, (byte) 3);
					}
					break;
				}
			}
			break;
		case -15:
			// values and targets are read as parallel arrays; targets must be at least as long as
			// values.
			if (npcEvent.values != null) {
				for (int n = 0; n < npcEvent.values.length; ++n) {
					for (int s = this.world.spriteCount
							- 1; s >= 0; --s) {
						if (this.world.sprites[s].itemId == npcEvent.targets[n]) {
							setUnitAction(s,
									(byte) npcEvent.values[n]);
							break;
						}
					}
				}
			} else {
				this.setUnitAction(spriteIndex, (byte) npcEvent.value);
			}
			break;
		case -16:
			if (npcEvent.values != null) {
				for (int n = 0; n < npcEvent.values.length; ++n) {
					for (int s = this.world.spriteCount
							- 1; s >= 0; --s) {
						if (this.world.sprites[s].itemId == npcEvent.targets[n]) {
							this.world.sprites[s].startDirection = (byte) npcEvent.values[n];
							// Re-applies the current state; the new start direction is read when the
							// sprite is next reset.
							this.setUnitAction(s, this.world.sprites[s].state);
							break;
						}
					}
				}
			} else {
				for (i = this.world.spriteCount - 1; i >= 0; --i) {
					if (this.world.sprites[i].itemId == npcEvent.target) {
						this.world.sprites[i].startDirection = (byte) npcEvent.value;
						this.setUnitAction(i, this.world.sprites[i].state);
						break;
					}
				}
			}
			break;
		case -17:
			ItemTable.unlocked[npcEvent.value] = 1;
			break;
		case -18: {

			// A target of -1 means use the id of the sprite that triggered the event.
			if (npcEvent.target == -1) {
				this.speakerId = this.world.sprites[targetSprite].itemId;
			} else {
				this.speakerId = npcEvent.target;
			}

			this.speakerIndex = targetSprite;

			this.questMenu = DataLookup.getEntry(lastLevel, this.speakerId);

			// When the entry's first field is 1, only the dialogue path runs. If no dialogue is
			// found, nothing else happens.
			if (questMenu[0] == 1) {
				dialogueIndex = DataLookup.findDialogue(lastLevel, this.speakerId);
				if (dialogueIndex > -1) {
					dialogueScenePosition = -1;

					newState = 45;

					this.setUnitAction(this.world.playerIndex, (byte) 2);

				}
				break;
			}
			this.setUnitAction(this.world.playerIndex, (byte) 2);

			if (this.world.sprites[this.speakerIndex].state == 3) {
				setUnitAction(this.speakerIndex, (byte) 2);
			}

			// From id 7 up, only unit type 256 opens a screen; the others at most set timer 48 for
			// the player.
			if ((this.speakerId >= 7)
				&& (this.world.sprites[targetSprite].type != 256)) {
				if (this.world.sprites[this.world.playerIndex].type == 0) {
					newState = 48;
				}
				break;
			}

			switch (this.world.sprites[targetSprite].type) {
			case 250:
				GameCanvas.nextScreen = 18;
				break;
			case 251:
				GameCanvas.nextScreen = 21;
				break;
			case 252:
				GameCanvas.nextScreen = 26;
				break;
			case 253:
				GameCanvas.nextScreen = 22;
				break;
			case 254:
				GameCanvas.nextScreen = 16;
				break;
			case 256:
				GameCanvas.nextScreen = 25;
				this.canvas.shopItemId = this.world.sprites[targetSprite].itemId;
				break;
			}
			break;
		}
		case -19:
			// Toggles colorFadeState between 1 and 2, with colorFadeStep's sign following the new state.
			// Any other state ignores the event.
			if (colorFadeState == 1) {
				colorFadeState = 2;
				colorFadeStep = 7;
				colorFadeColor = npcEvent.value;
				EffectPlayer.playEffect(8);
			} else if (this.colorFadeState == 2) {
				colorFadeState = 1;
				colorFadeStep = -7;
				colorFadeColor = npcEvent.value;
				EffectPlayer.playEffect(8);
			}
			break;
		case -21:
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].itemId == npcEvent.target) {
					// The outer loop has no break, so every sprite with the target id is moved to
					// the marker.
					for (int m = this.world.markerCount - 1; m >= 0; --m) {
						if (npcEvent.value == this.world.markers[m].id) {
							this.world.sprites[i].posX = this.world.markers[m].x;
							this.world.sprites[i].posY = this.world.markers[m].y;
							break;
						}
					}
				}
			}
			break;
		case -24:
			newState = 50;
			break;
		case -25: {

			this.flashFrame = 0;
			this.flashLength = 100;
			this.flashColors[0] = 16711680;
			this.flashColors[1] = 16777215;
			sceneAttacksEnabled = true;
			// Walks the whole sprites array, with a null check, rather than stopping at
			// spriteCount.
			for (i = 0; i < this.world.sprites.length; ++i) {
				if ((this.world.sprites[i] != null)
						&& (this.world.sprites[i].state != 0)
						&& (this.world.sprites[i].type >= 6)
						&& (this.world.sprites[i].type <= 35)) {
					this.world.sprites[i].hp = 0;
					setUnitAction(i, (byte) 11);
				}
			}

			if (vibrationMode == 1) {
				try {
					GameCanvas.display.vibrate(2000);
				} catch (RuntimeException ignored) {
					;
				}
			}
			break;
		}
		case -26: {

			// value packs two numbers: value % 100 is the eliteKillCount needed and value / 100 is the
			// music index. For example 1205 plays music 12 once eliteKillCount is at least 5.
			if (eliteKillCount >= npcEvent.value % 100) {
				EffectPlayer.play(npcEvent.value / 100);
			}
			break;
		}
		case -27: {

			if (eliteKillCount >= npcEvent.value) {
				for (i = this.world.spriteCount - 1; i >= 0; --i) {
					if (this.world.sprites[i].itemId == 2) {
						this.world.sprites[i].posX = this.world.camera.currentX + 240;
					}
				}
				for (i = this.world.markerCount - 1; i >= 0; --i) {
					if (this.world.markers[i].id == 1) {
						this.world.markers[i].x = this.world.camera.currentX + 160;
					}
				}
				EffectPlayer.play(3);
			}
			break;
		}
		case -28: {

			int placeX = 0;
			int placeY = 0;
			byte startDirection = 0;

			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].itemId == 2) {
					// Spawn point is 80 px to one side of the id-2 sprite, kept 10 px inside the
					// map width. With 20 columns of 16 px it is held to 10..310. The loop has no
					// break, so the lowest-index id-2 sprite wins.
					placeX = this.world.sprites[i].posX + ((this.world.sprites[i].getFacing()) == 0 ? -80 : 80);
					placeY = this.world.sprites[i].posY;
					startDirection = this.world.sprites[i].startDirection;
					if (placeX < 10) {
						placeX = 10;
					} else if (placeX > this.world.columns * this.world.tileSize - 10) {
						placeX = this.world.columns * this.world.tileSize - 10;
					}
				}
			}
			// Every id-3 sprite is moved. If no id-2 sprite exists they go to (0, 0) with start direction 0.
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].itemId == 3) {
					this.world.sprites[i].startDirection = startDirection;
					this.world.sprites[i].posX = placeX;
					this.world.sprites[i].posY = placeY;
				}
			}

			EffectPlayer.play(40);
			break;
		}
		case -29: {

			npcEvent.status = 0;
			newState = 47;
			this.dialogChoice = 1;
			this.messageText = Strings.texts[npcEvent.value];
			break;
		}

		case -31: {
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].itemId == npcEvent.target) {
					System.err.println("AFFAIR_SCREEN_MOVETO"+"scene.sprite[i].id="+this.world.sprites[i].itemId);
					this.world.camera.animateTo(i);
					this.panScenePosition = EffectPlayer.now();
					newState = 54;
					break;
				}
			}
			break;
		}

		case -32: {
			inputStage = npcEvent.value;
			break;
		}
		case -33: {
			revealState = 1;
			break;
		}

		case -34: {
			revealState = 0;
			break;
		}

		case -36: {
			this.boundsMode = 1;
			break;
		}

		case -37: {
			this.boundsMode = 0;
			break;
		}
		case -38: {
			this.retireWaitActive = 1;
			this.retireWaitItemId = npcEvent.target;
			this.retireWaitEffect = npcEvent.value;
			break;
		}

		case -39: {

			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].itemId == npcEvent.targets[n]) {

							this.world.sprites[i].active = (byte) npcEvent.values[n];

							break;
						}
					}
				}
			} else {
				for (i = 0; i <= this.world.spriteCount-1; ++i) {
					if (this.world.sprites[i].itemId == npcEvent.target) {
						this.world.sprites[i].active = (byte) npcEvent.value;
						break;
					}
				}
			}
			break;
		}

		case -40: {
			this.eventValue = npcEvent.value;
		}
			break;

		case -41: {

			newState = 55;
			MessageBox.show(Strings.messages[npcEvent.value]);

				// Message 313 also equips and grants item 9 to the active hero.
				if (npcEvent.value==313) {
					PlayerData.items[PlayerData.selectedItem].slotIds[0]=9;
					PlayerData.items[PlayerData.selectedItem].ids[9]=1;
				}

			break;
		}
		case -42: {

			final Item newItem = new Item((byte) npcEvent.target, npcEvent.value);
			// Items 26 to 39 are flagged when no hero is active.
			if (npcEvent.target >= 26 && npcEvent.target <= 39
					&& PlayerData.selectedItem == -1) {
				newItem.equipped = 1;
			}
			PlayerData.addItem(newItem);
			break;
		}
		case -43: {

			PlayerData.giveItem(npcEvent.target, npcEvent.value);
			break;
		}
		case -44: {

			// progress[0] stores the value offset by 24. Case -45 then reads progress[0] + 1 as an
			// ItemTable entry index.
			PlayerData.questIds[0] = (byte) (npcEvent.value + 24);
			break;
		}
		case -45: {

			ItemTable.entries[PlayerData.questIds[0] + 1].status = 3;

			break;
		}
		case -46: {

			// Values below 32 are replaced by the stored progress[0].
			if (npcEvent.value >= 32) {
				this.pickUpItem(npcEvent.value);
			} else {
				this.pickUpItem(PlayerData.questIds[0]);
			}
			break;
		}
		case -47: {

			// A quest moves to state 2 only from -1; any other state is left alone.
			if (PlayerData.stageProgress[npcEvent.value][1] == -1) {
				PlayerData.stageProgress[npcEvent.value][1] = 2;
			}
			break;
		}

		case -48: {

			if (npcEvent.value == 0) {

				for (i = 0; i < this.world.spriteCount; ++i) {
					if ((this.world.sprites[i].faction != 2)&&(this.world.sprites[i].kind==2)
							&&(this.world.sprites[i].type!=0)&&(this.world.sprites[i].type!=98)&&(this.world.sprites[i].state != 0)) {
						this.world.sprites[i].state = 0;
						setUnitAction(i, this.world.sprites[i].state);
					}
				}

			}
			// Extra sprites sit just past spriteCount. Only their state is cleared; setUnitAction
			// is not called for them.
			for (i = this.world.spriteCount; i < this.world.spriteCount+GameTables.spriteSlots; ++i) {
				if ((this.world.sprites[i].state != 0)) {
					this.world.sprites[i].state = 0;
				}
			}
			break;
		}

		case -50: {
			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].itemId == npcEvent.targets[n]) {
							this.world.sprites[i].posX = this.world.sprites[i].spawnX;
							this.world.sprites[i].posY = this.world.sprites[i].spawnY;
							this.world.sprites[i].state = 2;
							setUnitAction(i,
									this.world.sprites[i].state);
							break;
						}
					}
				}
			}
			break;
		}

		case -51: {

			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].itemId == npcEvent.targets[n]) {
							this.world.sprites[i].hp = npcEvent.values[n];
							break;
						}
					}
				}
			}
			break;
		}

		case -49:
			// Each pass adds exactly one level's worth of experience, then levels up while enough
			// is held, so value is the number of levels granted.
			for (i = 0; i < npcEvent.value; ++i) {
				PlayerData.experience[0] += PlayerData.expToNextLevel();
				while (PlayerData.experience[0] >= PlayerData.expToNextLevel()) {
					PlayerData.experience[0] -= PlayerData.expToNextLevel();
					PlayerData.levelUp((byte) 0);
				}
			}
			break;
		case -5: {

			newState = 41;
			this.world.sprites[this.world.playerIndex].active = 1;

			inputStage = 0;

			break;
		}
		case -2:
			newState = 43;
			break;
		case -1:
			return;
		default:
			// Types 1 to 24 mark the matching ItemTable entry with state 4; other unknown types do
			// nothing.
			if (npcEvent.type > 0 && npcEvent.type < 25) {
				ItemTable.entries[npcEvent.type].status = 4;
			}
		}
		// Status 1 becomes 2 and stops there; status 3 is reset to 0. Event type -1 returns
		// earlier and skips both.
		if (npcEvent.status == 1) {
			npcEvent.status = 2;
			return;
		}
		if (npcEvent.status == 3) {
			npcEvent.status = 0;
		}
	}

	/**
	 * Returns false without showing anything once the flag for this index is 0. Otherwise it
	 * clears the flag, shows the box and sets timer 55.
	 */
	public final boolean showMessage(int index) {
		if (PlayerData.titleFlags[index] == 0) {
			return false;
		}
		PlayerData.titleFlags[index] = 0;
		MessageBox.show(Strings.achievements[index],(byte)1,(short)index);
		this.currentState=55;
		newState = 55;
		return true;
	}

 /**
  * Performs a single PlayerData.levelUp for slot 0 and nothing else.
  */
 public static void grantOneLevel() {
	PlayerData.levelUp((byte) 0);
}

 // Applies a hit-point change to a sprite and runs its hurt, death and health-threshold reactions.
 private void applyHealthChange(int spriteIndex, int delta, boolean silent) {
	// Certain unit-type ranges and every faction-1 sprite always take the full hurt reaction,
	// whatever the caller passed as silent.
	if ((world.sprites[spriteIndex].type > 35)&&(world.sprites[spriteIndex].type < 272)||(world.sprites[spriteIndex].type>=290)&&(world.sprites[spriteIndex].type<=294)||(world.sprites[spriteIndex].faction==1)) silent = false;
	if (world.sprites[spriteIndex].hp > 0) {
		final int playerIndex = world.playerIndex;
		// Health is clamped to 0..maxHp. Sprites already at 0 hp never reach this point, so a dead
		// sprite is never revived or killed twice.
		world.sprites[spriteIndex].hp = Math.max(0, Math.min(world.sprites[spriteIndex].maxHp, world.sprites[spriteIndex].hp + delta));

		if (delta <= 0) {
			if (!silent && world.sprites[spriteIndex].hp >= 1) {
				world.sprites[spriteIndex].recoverTime = world.sprites[spriteIndex].recoverDuration;
				if (!world.sprites[spriteIndex].hurt) {
					world.sprites[spriteIndex].hurt = true;
				}
				if ((world.sprites[spriteIndex].faction != 0 && world.sprites[spriteIndex].state != 23 && world.sprites[spriteIndex].state != 4
						|| world.sprites[spriteIndex].faction == 0 && world.sprites[spriteIndex].type != 290 && world.sprites[spriteIndex].type != 292)
						&& (spriteIndex == world.playerIndex && world.sprites[spriteIndex].state != 19 || spriteIndex != world.playerIndex)
						&& (world.sprites[spriteIndex].type != 273 || GameTables.mode != 1)) {
					setUnitAction(spriteIndex, (byte) 5);
				}
				if (((world.sprites[spriteIndex].type <= 35) || ((world.sprites[spriteIndex].type >= 272) && (world.sprites[spriteIndex].type <= 281)))
						&& spriteIndex != world.playerIndex) {
					// (direction << 1) - 1 maps direction 0 to -1 and 1 to +1. Knockback is
					// therefore 80 px along x and 20 px along y, to one side or the other.
					world.sprites[spriteIndex].knockX = world.sprites[spriteIndex].posX + ((world.sprites[spriteIndex].getFacing() << 1) - 1) * 80;
					world.sprites[spriteIndex].knockY = world.sprites[spriteIndex].posY + ((world.sprites[spriteIndex].getFacing() << 1) - 1) * 20;
				}
			} else {
				world.sprites[spriteIndex].recoverTime = world.sprites[spriteIndex].recoverDuration;
				if (spriteIndex == world.playerIndex && world.sprites[spriteIndex].state != 19 || spriteIndex != world.playerIndex || world.sprites[spriteIndex].hp < 1) {
					setUnitAction(spriteIndex, (byte) 11);
				}

				if (world.sprites[spriteIndex].type > 35
						&& (world.sprites[spriteIndex].type < 272 || world.sprites[spriteIndex].type > 281)
						&&(world.sprites[spriteIndex].type!=293)&&(world.sprites[spriteIndex].type!=294)) {
					if (world.sprites[spriteIndex].hp < 1 && world.sprites[spriteIndex].type == 54) {
						if ((world.sprites[spriteIndex].rank < 1 || world.sprites[spriteIndex].rank > 5) && world.sprites[spriteIndex].rank >= 6) {
							world.sprites[spriteIndex].getClass();
						}
					} else if (world.sprites[spriteIndex].hp < 1 && world.sprites[spriteIndex].type == 51
							&& world.sprites[spriteIndex].rank >= 1 && world.sprites[spriteIndex].rank <= 4) {
						spawnBullet(spriteIndex, (short) (world.sprites[spriteIndex].rank + 40), world.sprites[spriteIndex].posX, world.sprites[spriteIndex].posY, (short) 0, 0);
					}
				} else {
					if (spriteIndex != world.playerIndex && (world.sprites[spriteIndex].type<290||world.sprites[spriteIndex].type>294)) {
						if (world.sprites[spriteIndex].posY > world.sprites[world.playerIndex].posY - 20
								&& world.sprites[spriteIndex].posY < world.sprites[world.playerIndex].posY + 20) {
							if (world.sprites[spriteIndex].posY < world.sprites[world.playerIndex].posY - 8) {
								world.sprites[spriteIndex].targetX = -2;
							} else if (world.sprites[spriteIndex].posY > world.sprites[world.playerIndex].posY + 8) {
								world.sprites[spriteIndex].targetX = 2;
							} else {
								world.sprites[spriteIndex].targetX = 0;
							}
						} else {
							world.sprites[spriteIndex].targetX = 0;
						}
					}
					// Kills count only while the player is still alive, and only for unit types
					// from 6 up.
					if ((world.sprites[spriteIndex].hp < 1) && (world.sprites[spriteIndex].type >= 6) && (world.sprites[world.playerIndex].hp >= 1)) {
						killCount++;
						if ((world.sprites[spriteIndex].type >= 16) || (world.sprites[spriteIndex].rank > 1)) {
							eliteKillCount++;
						}
						killExperience += world.sprites[spriteIndex].experience;

						if (GameTables.item19Active==1) {
							PlayerData.experience[0] += world.sprites[spriteIndex].experience<<1;
						} else {
							// Without double experience a percentage bonus is added: experience 50
							// with expBonus 20 gives 50 + 1000/100 = 60. Double experience gives
							// 100 and ignores expBonus.
							PlayerData.experience[0] += world.sprites[spriteIndex].experience+world.sprites[spriteIndex].experience*PlayerData.expBonus/100;
						}

						// Loops so one large gain can grant several levels, keeping the remainder
						// as carried-over experience.
						while (PlayerData.experience[0] >= PlayerData.expToNextLevel()) {
							PlayerData.experience[0] -= PlayerData.expToNextLevel();
							PlayerData.levelUp((byte) 0);
						}
					}
				}

				if ((world.sprites[spriteIndex].hp < 1)) {

					if ((world.sprites[spriteIndex].event.type != -1) && (world.sprites[spriteIndex].event.status == 1)
							&& matchesTypeFlag(world.sprites[spriteIndex].event.condition, 2)) {
						final int targetIndex = findTargetIndex(world.sprites[spriteIndex].event, -1, spriteIndex);
						applyEvent(world.sprites[spriteIndex].event, targetIndex, spriteIndex);
					}
					// deathCountdown counts down once per death; music 0 starts on the death that takes
					// it to zero.
					if (this.deathCountdown > 0) {
						this.deathCountdown--;
						if (this.deathCountdown == 0) {
							EffectPlayer.play(0);
						}
					}
				}
			}

			// An event condition from 30 to 90 is tested against remaining health as a whole
			// percentage, so hp 30 of maxHp 120 passes 25. This runs only on damage, after any
			// death handling.
			if ((world.sprites[spriteIndex].event.condition >= 30) && (world.sprites[spriteIndex].event.condition <= 90)
					&& (world.sprites[spriteIndex].event.type != -1)
					&& (world.sprites[spriteIndex].event.status == 1)
					&& matchesTypeFlag(world.sprites[spriteIndex].event.condition, world.sprites[spriteIndex].hp * 100 / world.sprites[spriteIndex].maxHp)) {
				int targetIndex = findTargetIndex(
						world.sprites[spriteIndex].event, -1, spriteIndex);
				applyEvent(world.sprites[spriteIndex].event, targetIndex,
						spriteIndex);
				// waveCleared stays true only when no spawnStock entry is positive and no other active
				// unit of type 6 to 35 is alive or has respawns left. Only then, with chargeActive
				// set, is a wave spawned.
				waveCleared = true;
				for (int n = 0; n < spawnStock.length; ++n) {
					if (spawnStock[n] > 0) {
						waveCleared = false;
						break;
					}
				}
				for (int n = 0; n < this.world.sprites.length; ++n) {
					if ((this.world.sprites[n] != null)
							&& ((spriteIndex != n))
							&& (this.world.sprites[n].state != 0)
							&& (this.world.sprites[n].type >= 6)
							&& (this.world.sprites[n].type <= 35) &&
							((this.world.sprites[n].hp > 0)||(this.world.sprites[n].lives>0))) {
						waveCleared = false;
						break;
					}
				}
				if ((chargeActive)
						&& (waveCleared)) {
					// waveLevel is a byte, so it stops at 127 instead of wrapping to negative.
					if (waveLevel < 127) {
						waveLevel++;
					}
					this.spawnWave();
					waveCleared = false;
				}

				// After a health-threshold event has fired, nothing else runs for this hit.
				return;
			}
		}
	}
	}

	public final void activateObject(int itemIndex) {
		ItemTable.select(itemIndex);
		// The entry after itemIndex is the one set to state 2.
		ItemTable.entries[(itemIndex + 1)].status = 2;
		clearFlaggedItems();
	}

    public final void pickUpItem(int rewardId) {
        // Only the first matching reward entry is consumed.
        for (int i = 0; i < PlayerData.questIds.length; i++) {
            if (PlayerData.questIds[i] == rewardId) {
                PlayerData.questIds[i] = -1;
                break;
            }
        }
        // The table is indexed one past the reward id.
        rewardId++;
        if (ItemTable.entries[rewardId].gold > 0) {
            noticeQueue.addNotice((new StringBuffer()).append("获得:").append(ItemTable.entries[rewardId].gold).append(Strings.itemNames[40]).toString());
            PlayerData.money += ItemTable.entries[rewardId].gold;
        }
        if (ItemTable.entries[rewardId].exp > 0) {
            noticeQueue.addNotice((new StringBuffer()).append("获得:").append(ItemTable.entries[rewardId].exp).append("经验").toString());
            PlayerData.experience[0] += ItemTable.entries[rewardId].exp;
            // The threshold is queried again after each level-up, so one large gain can raise
            // several levels and the leftover exp carries over.
            do {
                if (PlayerData.experience[0] < PlayerData.expToNextLevel()) {
                    break;
                }
                PlayerData.experience[0] -= PlayerData.expToNextLevel();
                PlayerData.levelUp((byte) 0);
            } while (true);
        }

        if (ItemTable.entries[rewardId].kind != 0) {
            if (ItemTable.entries[rewardId].kind == 3) {
                // Rewards are granted from the last entry back, and entries with id -1 are
                // skipped.
                for (int i = ItemTable.entries[rewardId].rewards.length - 1; i >= 0; i--) {
                    if ((ItemTable.entries[rewardId].rewards[i]).typeId != -1) {
                        noticeQueue.addNotice((new StringBuffer()).append("获得:").append(Strings.itemNames[(ItemTable.entries[rewardId].rewards[i]).typeId]).toString());
                        PlayerData.addItem(ItemTable.entries[rewardId].rewards[i]);
                    }
                }
            }
        }
        clearFlaggedItems();
    }

    private void clearFlaggedItems() {
        // Category 3 actors lose their level mark and record. signIndex -1 stops their sign icon
        // from being drawn.
        for (int i = world.spriteCount - 1; i >= 0; i--) {
            if (world.sprites[i].kind == 3) {
                DataLookup.loadItem(currentLevel, world.sprites[i].itemId);
                DataLookup.placeItem(currentLevel, world.sprites[i].itemId);
                world.sprites[i].signIndex = -1;
            }
        }
    }

    private void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        world.drawMap(graphics, 0, world.camera.currentX + shakeOffset, world.camera.currentY + (shakeOffset < 0 ? 0 : shakeOffset));
        {
            // 全屏闪烁每一帧所用的颜色下标
            byte FACE_ONCE_FRAME[] = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            // flashFrame is -1 when the flash is off. Otherwise it steps one frame each call and
            // picks red or white from the table. It stops at flashLength or at the end of the table,
            // whichever comes first.
            if (flashFrame >= 0) {
                flashFrame++;
                if (flashFrame < flashLength && flashFrame < FACE_ONCE_FRAME.length) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(flashColors[FACE_ONCE_FRAME[flashFrame]]);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    flashFrame = -1;
                }
            }
        }
        // While paused, every even frame is blacked out, so the scene flickers.
        if (paused && frameCounter % 2 == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 240, 320);
        }
        boolean shadowsPending = true;
        // Walks the sorted list from the end. Shadows are drawn only once, when the first layer 1
        // actor is reached, for that actor and every earlier one down to the first actor above
        // layer 1. This keeps the shadows under all actors drawn after them.
        for (int i = activeCount - 1; i >= 0; i--) {
            if (shadowsPending && world.sprites[activeIndices[i]].layer == 1) {
                shadowsPending = false;
                graphics.setClip(0, 0, 240, 320);
                for (int j = i; j >= 0; j--) {
                    if (world.sprites[activeIndices[j]].layer <= 1) { //绘制人物影子
                        if (((world.sprites[activeIndices[j]].type <= 35 || world.sprites[activeIndices[j]].type == 98) || (world.sprites[activeIndices[j]].type >= 272 && world.sprites[activeIndices[j]].type <= 281)) &&
                                ((world.sprites[activeIndices[j]].state != 0) && (world.sprites[activeIndices[j]].state != 1)) &&
                                ((world.sprites[activeIndices[j]].layer == 1) && ((world.sprites[activeIndices[j]].type != 281) || ((world.sprites[activeIndices[j]].type == 281) && ((world.sprites[activeIndices[j]].state != 6) && (world.sprites[activeIndices[j]].state != 27)))))) {
                            // The y offset uses half the scroll, matching the actor draw call
                            // below, so a shadow stays under its sprite.
                            graphics.drawImage(ImageBank.images[shadowSpotImageId], world.sprites[activeIndices[j]].posX - (world.camera.currentX + shakeOffset), world.sprites[activeIndices[j]].posY - (world.camera.currentY + (shakeOffset >> 1)), 3);
                        }
                    } else {
                        break;
                    }
                }
            }
            // Blink and visibility rules. Types above 84 are hidden while the flash runs. Type 215
            // is shown only when revealState is 1. Action 6 is hidden on 2 of every 4 frames
            // unless inputStage is 5. The player is hidden on odd frames while recoverTime is
            // above 5. Type 161 is shown only while waveCleared.
            if (((world.sprites[activeIndices[i]].type <= 84 || flashFrame <= -1) && (world.sprites[activeIndices[i]].type != 215 || (world.sprites[activeIndices[i]].type == 215 && revealState == 1)))
                    && ((world.sprites[activeIndices[i]].state != 6 || !((GameCanvas.frameCounter % 4) > 1)) || inputStage == 5) && ((activeIndices[i] != world.playerIndex || world.sprites[activeIndices[i]].recoverTime <= 5) || !((GameCanvas.frameCounter % 2) > 0)) &&
                    ((world.sprites[activeIndices[i]].type != 161) ? !paused || world.sprites[activeIndices[i]].type < 165 || ((frameCounter % 2) != 0) || (world.sprites[activeIndices[i]].type >= 272 && world.sprites[activeIndices[i]].type <= 294) :
                            waveCleared)) {
                /**【画出人物】*/
                world.sprites[activeIndices[i]].draw(graphics, world.camera.currentX + shakeOffset, world.camera.currentY + (shakeOffset >> 1));
            }
            if (world.sprites[activeIndices[i]].type == 393) {
                world.sprites[activeIndices[i]].draw(graphics, world.camera.currentX + shakeOffset, world.camera.currentY + (shakeOffset >> 1));
            }
            if (currentState == 41) {
                // Only actors whose sign was not cleared (signIndex -1) get a sign icon.
                if (world.sprites[activeIndices[i]].kind == 3 && world.sprites[activeIndices[i]].state != 0 && world.sprites[activeIndices[i]].signIndex != -1) {
                    graphics.setClip(world.sprites[activeIndices[i]].posX - world.camera.currentX - 6, world.sprites[activeIndices[i]].posY - world.camera.currentY - world.sprites[activeIndices[i]].getHeight() - 80, 16, 21);
                    graphics.drawImage(ImageBank.images[signImageIds[world.sprites[activeIndices[i]].signIndex]], world.sprites[activeIndices[i]].posX - world.camera.currentX - 6, world.sprites[activeIndices[i]].posY - world.camera.currentY - world.sprites[activeIndices[i]].getHeight() - 80, 20);
                }
            }
        }

        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active != 0) {
                // Type 160 effects are stopped once they reach stage 10.
                if (world.effects[i].type == 160 && world.effects[i].stage == 10) {
                    (world.effects[i]).speedX = 0;
                    (world.effects[i]).speedY = 0;
                }
                world.effects[i].draw(graphics, world.camera.currentX, world.camera.currentY);
            }
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // Drawn after the world and effects so the borders cover anything spilling outside the
        // play area.
        if (borderLeft > 0) {
            graphics.fillRect(0, 0, borderLeft, 320);
            graphics.fillRect(240 - borderLeft, 0, borderLeft, 320);
        }
        if (borderBottom > 0) {
            graphics.fillRect(0, 320 - borderBottom, 240, borderBottom);
        }
        if (tutorialStep == 10) {
            // The prompt shows on frames 4 to 7 of every 8, so it blinks.
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按5键攻击", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (tutorialStep == 14) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按1键使用封魔斩", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (tutorialStep == 18) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按3键使用无敌斩", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (tutorialStep == 22) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按7键使用法宝", 120, 100, 17, 0xffffff, 0xff0000);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Any runtime exception while drawing the banner is dropped, so the rest of the HUD still
        // draws this frame.
        try {
            int iconWidth = ImageBank.images[bannerIconImageId].getWidth();
            int iconHeight = ImageBank.images[bannerIconImageId].getHeight();
            int barHeight = ImageBank.images[bannerBarImageId].getHeight();
            if (bannerFrame > -1) {
                graphics.clipRect(0, 0, 240, 320);
                graphics.setColor(0xc6e4ff);
                graphics.fillRect(0, 64, 240, barHeight + 2);
                graphics.setColor(0x176a);
                graphics.fillRect(0, 65, 240, barHeight);
                if (bannerFrame > 18) {
                    // Set to -2 rather than -1 because the increment after this block runs in the
                    // same frame and leaves the banner switched off at -1.
                    bannerFrame = -2;
                } else {
                    if (bannerFrame <= 4) {
                        // Frames 0 to 4 move the bar in quarter steps: 0 puts it at x 0, 2 at x
                        // 120, 4 at x 240.
                        graphics.drawImage(ImageBank.images[bannerBarImageId], 240 - 240 * (4 - bannerFrame) / 4, 65, 20 | 4);
                    } else if (bannerFrame <= 8) {
                        graphics.drawImage(ImageBank.images[bannerBarImageId], 240, 65, 20 | 4);
                        graphics.setClip(4, 64 + (barHeight + 2 - iconHeight) / 2, iconWidth, iconHeight);
                        // Frames 5 to 8 raise the icon inside its final clip box. Frame 5 starts
                        // it 3/4 of its height lower, and frame 8 reaches the rest position.
                        graphics.drawImage(ImageBank.images[bannerIconImageId], 4, iconHeight + 64 + (barHeight + 2 - iconHeight) / 2 + iconHeight * (8 - bannerFrame) / 4, 4 | 32);
                    } else {
                        graphics.drawImage(ImageBank.images[bannerBarImageId], 240, 65, 20 | 4);
                        graphics.drawImage(ImageBank.images[bannerIconImageId], 4, iconHeight + 64 + (barHeight + 2 - iconHeight) / 2, 4 | 32);
                    }
                }
                bannerFrame++;
            }
        } catch (RuntimeException ex1) {
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < GameCanvas.sparkGroups.length; i++) {
            if (GameCanvas.sparkGroups[i] != null) {
                GameCanvas.drawSparks(graphics, GameCanvas.sparkGroups[i], 0xffffff, 0xffffff, 1, true);
            }
            // An expired entry is still drawn on its last frame, then its slot is freed.
            if (GameCanvas.sparkGroups[i] != null && GameCanvas.updateSparks(GameCanvas.sparkGroups[i])) {
                GameCanvas.sparkGroups[i] = null;
            }
        }
        drawStars(graphics);

        // The HUD is drawn only in mode 0.
        if (GameTables.mode == 0) {
            graphics.setColor(0);
            graphics.fillRect(7, 320 - ImageBank.images[hudFooterImageId].getHeight() + 5, 42, 40);
            graphics.setColor(0);
            graphics.fillRect(0, 320 - ImageBank.images[hudFooterImageId].getHeight() + 13, 240, ImageBank.images[hudFooterImageId].getHeight() - 13);
            int width = ImageBank.images[statDigitsImageId].getWidth() / 10;
            short value = timeLimit;
            if (chargeActive) {
                value = (short) (waveLevel + 1);
            }
            // -1 hides the counter. While charging, waveLevel + 1 is shown in place of timeLimit.
            if (value > -1) {
                RandomUtil.drawNumber(graphics, timerDigitsImageId, value, 20, 5, ImageBank.images[timerDigitsImageId].getWidth() / 10, 3, 3, 20);
                graphics.setClip(0, 0, 240, 320);
            }
            // healthBarTarget holds the boss actor index, and -1 means no boss bar.
            if (healthBarTarget > -1) {
                /* 首领血条 */
                graphics.setClip(0, 0, 240, 320);
                int barLen = 80;
                if (world.sprites[healthBarTarget].bossTier == 1) {
                    barLen = 120;
                } else if (world.sprites[healthBarTarget].bossTier == 2) {
                    barLen = 190;
                }
                int curBar = world.sprites[healthBarTarget].hp;
                int fullBar = world.sprites[healthBarTarget].maxHp;
                int fullCol = 0xfabfbf, curCol = 0xab0000, barCol = 0xfc0000;
                int barX = 33;
                int barY = 34;
                // Integer scaling to the inner bar width. With barLen 80, hp 50 and maxHp 200 this
                // gives 77 * 50 / 200 = 19 px. maxHp must not be zero.
                int fillW = (barLen - 3) * curBar / fullBar;
                int redW = (barLen - 3) * healthBarDamage / fullBar;
                // A boss with any hp left always shows at least 1 px.
                if (curBar > 0 && fillW == 0) {
                    fillW = 1;
                }
                graphics.setColor(barCol);
                graphics.fillRect(barX, barY, fillW, 2);
                graphics.setColor(curCol);
                graphics.fillRect(barX, barY + 2, fillW, 1);
                graphics.setColor(fullCol);
                // The pale segment right after the fill shows recent damage held in healthBarDamage. It
                // shrinks by maxHp / 25 per frame and never goes below 0.
                graphics.fillRect(fillW + barX, barY, redW, 3);
                if (healthBarDamage > 0) {
                    healthBarDamage -= fullBar / 25;
                    if (healthBarDamage < 0) {
                        healthBarDamage = 0;
                    }
                }
                RandomUtil.drawFrame(graphics, bossBarFrameImageId, 30, 31, barLen, 0, 1);
                if (world.sprites[healthBarTarget].nameIndex > -1) {
                    graphics.drawImage(ImageBank.images[bossNameImageIds[world.sprites[healthBarTarget].nameIndex]], 30 - ImageBank.images[bossNameImageIds[world.sprites[healthBarTarget].nameIndex]].getWidth(), 41, 4 | 32);
                    graphics.setColor(0xffcc00);
                    graphics.drawString(Strings.titles[world.sprites[healthBarTarget].nameIndex], 30, 31, 4 | 32);
                } else if (world.sprites[healthBarTarget].nameIndex < -1) {
                    graphics.setColor(0xffcc00);
                    String bossName = "";
                    // Negative codes select titles at the end of the list. 290 gives the second
                    // from last, 292 the third, 293 the fourth and 294 the last. Any other code
                    // leaves the name empty.
                    switch (Math.abs(world.sprites[healthBarTarget].nameIndex)) {
                        case 290:
                            bossName = Strings.titles[Strings.titles.length - 1 - 1];
                            break;
                        case 292:
                            bossName = Strings.titles[Strings.titles.length - 1 - 2];
                            break;
                        case 293:
                            bossName = Strings.titles[Strings.titles.length - 1 - 3];
                            break;
                        case 294:
                            bossName = Strings.titles[Strings.titles.length - 1];
                            break;
                    }
                    graphics.drawString(bossName, 30, 31, 4 | 32);
                }
                graphics.setClip(0, 0, 240, 320);
            }
            /* 经验条 */
            graphics.setColor(0x8ffe01);
            // Bars scale by integer division: 65 px for exp, 85 px for MP and 93 px for HP. For
            // example, hp 50 of 200 fills 93 * 50 / 200 = 23 px. The divisors must be nonzero.
            graphics.fillRect(53, 285, 65 * PlayerData.experience[0] / PlayerData.expToNextLevel(),
                    3); /* MP条 */
            graphics.setColor(0x3349ff);
            graphics.fillRect(71, 309, 85 * PlayerData.current[0] / PlayerData.maxMp[0],
                    6); /* HP条 */
            graphics.setColor(0xf30100);
            graphics.fillRect(71, 300, 93 * world.sprites[world.playerIndex].hp / PlayerData.maxHp[0], 6);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(ImageBank.images[hudFrameImageId], 12, 262, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(ImageBank.images[skillIconImageIds[13]], 174, 289, 0);
            if (PlayerData.selectedItem >= 0) {
                if ((PlayerData.items[PlayerData.selectedItem] != null) && PlayerData.items[PlayerData.selectedItem].slotIds[0] > 0) {
                    graphics.drawImage(ImageBank.images[skillIconImageIds[PlayerData.items[PlayerData.selectedItem].slotIds[0]]], 206, 270, 0);
                }
            }
            graphics.drawImage(ImageBank.images[hudFooterImageId], 0, 320, 4 | 32);
            char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/'};

            String[] labels = {"7", "9"};
            for (int i = 0; i < 2; i++) {
                RandomUtil.drawDigits(graphics, ImageBank.images[statDigitsImageId], 190 + i * 32, 307 - i * 20, 0, 2, chars, labels[i]);
            }
            if (world.sprites[world.playerIndex].buffType != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0x8ffe01);
                // Passes the milliseconds left in a 25000 ms window since the last action, scaled
                // against a 55 px bar.
                graphics.fillRect(52, 268, MathUtil.scale((int) (25000L - (System.currentTimeMillis() - GameCanvas.buffStartTime)), 55, 25000), 5);
                graphics.setClip(52, 255, ImageBank.images[GameCanvas.status1ImageId].getWidth(), 320);
                graphics.drawImage(ImageBank.images[GameCanvas.status1ImageId], 12, 255, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            RandomUtil.drawNumber(graphics, statDigitsImageId, world.sprites[world.playerIndex].hp, 137, 292, width, 1, 0, 24);
            RandomUtil.drawNumber(graphics, statDigitsImageId, PlayerData.current[0], 137, 305, width, 1, 0, 24);
            RandomUtil.drawNumber(graphics, statDigitsImageId, PlayerData.upgradeLevels[0], 153, 283, width, 1, 2, 20);
            if (world.sprites[world.playerIndex].buffType != 0) {
                graphics.setClip(53, 255, ImageBank.images[skillModeImageId].getWidth() / 4, ImageBank.images[skillModeImageId].getHeight());
                int frame = world.sprites[world.playerIndex].buffType - 18;
                int frameCount = 4;
                // buffType must be 18 to 21; the table turns it into one of four frames in a
                // strip, and the clip above shows a quarter of the image. For example, buffType
                // 18 gives frame 2, so the strip is drawn at 53 - 2 * width / 4.
                frame = (new int[]{2, 3, 1, 0})[frame];
                graphics.drawImage(ImageBank.images[skillModeImageId], 53 - frame * ImageBank.images[skillModeImageId].getWidth() / frameCount, 255, 0);
            }
        }
    }

    private void drawMessages(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; i--) {
            if (messageTimers[i] > 0) {
                messageTimers[i]--;
                if (messageTimers[i] == 0) {
                    messageTexts[i] = null;
                } else if (messageTimers[i] < 24 + 4) {
                    if (messageTimers[i] >= 4 && messageTimers[i] <= 24) {
                        RandomUtil.drawOutlinedText(graphics, messageTexts[i], 2, 296 - (i + 1) * GameCanvas.lineHeight, 20, 0xffff00, 0x0);
                    } else if (messageTimers[i] == 3 || messageTimers[i] == 25) {
                        RandomUtil.drawOutlinedText(graphics, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) >> 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 0xffff00, 0x0);
                    } else if (messageTimers[i] == 2 || messageTimers[i] == 26) {
                        RandomUtil.drawOutlinedText(graphics, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) / 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 0xffff00, 0x0);
                    } else if (messageTimers[i] == 1 || messageTimers[i] == 27) {
                        RandomUtil.drawOutlinedText(graphics, messageTexts[i], 2 - (GameCanvas.font.stringWidth(messageTexts[i]) * 3 / 4), 296 - (i + 1) * GameCanvas.lineHeight, 20, 0xffff00, 0x0);
                    }
                }
            }
        }
    }

    private void addEffect(int spriteIndex, int amount, int style) {
        // Uses the first free of the 20 effect slots. If none is free, the effect is silently
        // dropped. The same applies to the two methods below.
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawn(spriteIndex, amount, style);
                return;
            }
        }

    }

    public final void addText(int spriteIndex, String text, int color) {
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawnText(spriteIndex, text, color);
                return;
            }
        }

    }

    public final void addSpriteEffect(short id, int animation, int x, int y) {
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawnSprite(id, animation, x, y);
                return;
            }
        }

    }

    private void showMessage(String message) {
        int maxDuration = 4 + 20;
        for (int i = 4; i >= 0; i--) {
            if (messageTimers[i] > 0) {
                maxDuration = Math.max(maxDuration, messageTimers[i]);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (messageTimers[i] == 0) {
                messageTexts[i] = message;
                // Each new message is timed 4 frames after the longest running one, with a floor
                // of 24 + 4 = 28, so stacked lines slide in one after another. With one message at
                // 24, the next gets 28. If all five slots are busy, the message is dropped.
                messageTimers[i] = (byte) (maxDuration + 4);
                return;
            }
        }
    }

    /**
     * Spawns a new bullet (or other combat sprite) and configures its
     * animation, kind, and position based on the type and firing parameters.
     */
    public final void spawnBullet(int ownerOrItemId, short type, int baseX, int baseY, short power, int direction) {
        if (type == 91) {
            // Bonus is integer percent, truncated. For example, power 50 with bonusPercent 20
            // becomes 60, narrowed back to short by the compound assignment.
            power += power * PlayerData.bonusPercent / 100;
        }
        int index = world.spriteBase;
        // First slot from spriteBase whose state is 0 or less is reused. The scan stops before
        // index spriteBase + spriteSlots - 1. With no free slot the sprite is dropped and only
        // logged.
        do {
            if (world.sprites[index].state <= 0) {
                world.sprites[index].slot = index;
                world.sprites[index].setType(type);
                DataLookup.initSprite(world.sprites[index]);
                // A negative power spawns the sprite on the player with direction 1 instead of at
                // baseX/baseY. Only its magnitude is kept as power.
                if (power < 0) {
                    world.sprites[index].direction = 1;
                    if (type == 80 || type == 79) {
                        // Types 79 and 80 scatter around the player by -40 plus
                        // RandomUtil.randomInt(80) on each axis.
                        world.sprites[index].posX = world.sprites[world.playerIndex].posX - 40 + RandomUtil.randomInt(80);
                        world.sprites[index].posY = world.sprites[world.playerIndex].posY - 40 + RandomUtil.randomInt(80);
                    } else {
                        world.sprites[index].posX = world.sprites[world.playerIndex].posX;
                        world.sprites[index].posY = world.sprites[world.playerIndex].posY;
                    }
                    power = (short) Math.abs(power);
                } else {
                    world.sprites[index].direction = (byte) direction;
                    if (direction != 0 && direction != 2) {
                        if (type == 91 || type == 98) {
                            world.sprites[index].posX = baseX;
                        } else {
                            // (getFacing() << 1) - 1 maps facing 0/1 to -1/+1. The bullet starts
                            // 10 pixels behind the facing direction: baseX + 10 for facing 0,
                            // baseX - 10 for facing 1.
                            world.sprites[index].posX = baseX - ((world.sprites[index].getFacing() << 1) - 1) * 10;
                        }
                    } else {
                        world.sprites[index].posX = baseX;
                    }
                    world.sprites[index].posY = baseY;
                }
                if (type >= 91 && type <= 93) {
                    world.sprites[index].setAnimation(direction + 1);
                }
                if (type >= 94 && type <= 98) {
                    world.sprites[index].setAnimation(direction);
                }
                if (type == 98) {
                    world.allyIndex = index;
                }
                if (type == 417) {
                    world.sprites[index].state = 2;
                    world.sprites[index].setAnimation(1);
                }
                // Zero power keeps whatever initSprite left in the sprite.
                if (power != 0) {
                    world.sprites[index].power = power;
                }
                world.sprites[index].offsetY = 0;
                // Classification reads the sprite's type field as set by setType. Types up to 35,
                // and 272..281, become kind 2 and get an immediate setUnitAction.
                if ((world.sprites[index].type >= 392 && world.sprites[index].type <= 396)
                        || (world.sprites[index].type >= 70 && world.sprites[index].type <= 84)) {
                    world.sprites[index].kind = 7;
                } else if (type >= 400 && type <= 416) {
                    world.sprites[index].itemIndex = ownerOrItemId;
                    world.sprites[index].idleTimer = 125;
                    int speed = 15 + RandomUtil.randomInt(5);
                    world.sprites[index].spawnY = baseY + RandomUtil.randomRange(-5, 5);
                    world.sprites[index].driftSide = RandomUtil.randomInt(2);
                    // Items start moving upward at 15 plus randomInt(5). spawnY is their resting
                    // line, jittered by up to 5 either way.
                    world.sprites[index].velocity = -speed;
                    world.sprites[index].setAnimation(1);
                } else if (world.sprites[index].type > 35
                        && (world.sprites[index].type < 272 || world.sprites[index].type > 281)) {
                    if (world.sprites[index].type >= 90) {
                        world.sprites[index].kind = 6;
                    }
                } else {
                    world.sprites[index].kind = 2;
                    world.sprites[index].linkId = 1;
                    setUnitAction(index, world.sprites[index].state);
                }
                if (type == 393) {
                    world.sprites[index].state = 2;
                    world.sprites[index].idleTimer = 0;
                    world.sprites[index].walkSpeed = 10;
                    if (direction == 0) {
                        world.sprites[index].direction = 1;
                    } else {
                        world.sprites[index].direction = 3;
                    }
                    world.sprites[index].setAnimation(direction + 1);
                }
                if (type == 394) {
                    world.sprites[index].targetSprite = ownerOrItemId;
                    world.sprites[index].setAnimation(direction);
                    world.sprites[index].frameTimer = 0;
                }
                if (type == 395) {
                    if (direction == 0) {
                        world.sprites[index].direction = 1;
                    } else {
                        world.sprites[index].direction = 3;
                    }
                    world.sprites[index].setAnimation(2 - direction);
                    world.sprites[index].spawnX = world.sprites[index].posX;
                    world.sprites[index].spawnY = world.sprites[index].posY;
                    // Orbit radius is posY + 40. The start point is placed on that orbit at angle
                    // 255, or 285 when direction is 1, around the spawn point.
                    world.sprites[index].orbitRadius = world.sprites[index].posY + 40;
                    int speed = 255;
                    if (direction == 1) {
                        speed = 285;
                    }
                    world.sprites[index].walkSpeed = 5;
                    world.sprites[index].posX = world.sprites[index].spawnX + MathUtil.cos(speed,
                            world.sprites[index].orbitRadius);
                    world.sprites[index].posY = world.sprites[index].spawnY + MathUtil.sin(speed,
                            world.sprites[index].orbitRadius);
                }
                if (world.sprites[index].type == 396) {
                    world.sprites[index].setAnimation(3);
                }
                // Runs after the kind classification above. Kind 6 survives only when the owner is
                // the player; any other owner turns the sprite into kind 7 with linkId 1.
                if (world.sprites[index].kind == 6) {
                    if (ownerOrItemId == GameCanvas.game.world.playerIndex) {
                        world.sprites[index].linkId = 0;
                    } else {
                        world.sprites[index].kind = 7;
                        world.sprites[index].linkId = 1;
                    }
                }
                if (type == 392) {
                    if (direction == 3) {
                        world.sprites[index].posX = baseX + 3;
                        world.sprites[index].spawnY = baseY;
                        world.sprites[index].posY = -30;
                        world.sprites[index].velocity = 20;
                        world.sprites[index].state = 3;
                        world.sprites[index].kind = 7;
                    } else {
                        world.sprites[index].state = 2;
                    }
                    world.sprites[index].targetSprite = ownerOrItemId;
                    world.sprites[index].linkId = 1;
                    world.sprites[index].setAnimation(direction);
                }
                if (type == 397) {
                    world.sprites[index].state = 2;
                    world.sprites[index].posY = -10;
                    world.sprites[index].targetSprite = ownerOrItemId;
                    world.sprites[index].setAnimation(direction);
                }
                if (type == 255) {
                    world.sprites[index].direction = 1;
                    world.sprites[index].state = 2;
                    world.sprites[index].setAnimation(1);
                }
                // Exactly one sprite is created per call.
                return;
            }
            index++;
        } while (index != world.spriteBase + GameTables.spriteSlots - 1);
        System.out.println(new StringBuffer("type =").append(type).append(" is lost").toString());
        System.out.println("Bullet overflow.");
    }

    /**
     * Updates the visible sprites each frame, ticks their timers, applies damage
     * for sprites in state 11, counts down the combo timer and updates the effect slots.
     */
    private void updateSprites() {
        int i;
        int j;
        for (i = activeCount - 1; i >= 0; i--) {
            j = activeIndices[i];
            // While paused, only type 0 sprites update.
            if (!paused || world.sprites[j].type == 0) {
                if (world.sprites[j].state != 0) {
                    if (world.sprites[j].type <= 0 || world.sprites[j].type > 35) {
                        world.sprites[j].update();
                    } else if (flashFrame < 0 || flashLength > 31) {
                        world.sprites[j].update();
                    } else if (world.sprites[j].state == 5
                            || world.sprites[j].state == 6
                            || world.sprites[j].state == 10
                            || world.sprites[j].state == 11) {
                        world.sprites[j].update();
                    }
                }
                // Movement timers tick down only when currentState is 41 or 46, and never below
                // zero.
                if (currentState == 41 || currentState == 46) {
                    if (world.sprites[j].guardTimer > 0) {
                        world.sprites[j].guardTimer--;
                    }
                    if (world.sprites[j].attackWait > 0) {
                        world.sprites[j].attackWait--;
                    }
                }
                if (world.sprites[j].state == 11) {
                    if (world.sprites[j].type < 290 || world.sprites[j].type > 294) {
                        // The damage point is 10 pixels ahead of the facing, the opposite sign
                        // from the spawn offset in spawnBullet. lives is used as the vertical
                        // offset, and its magnitude plus 10 is used as the reach.
                        applyDamage(j, world.sprites[j].posX + ((world.sprites[j].getFacing() << 1) - 1) * 10,
                                world.sprites[j].posY + world.sprites[j].lives,
                                10 + Math.abs(world.sprites[j].lives),
                                false);
                    }
                }
            }
        }
        if (comboTimer > 0) {
            comboTimer--;
            // Combo state and step reset in the same frame the combo timer reaches zero.
            if (comboTimer == 0) {
                comboState = 0;
                comboStep = 0;
            }
        }
        // Effects use a fixed block of 20 slots, indices 0..19.
        for (i = 19; i >= 0; i--) {
            if (world.effects[i].life != 0) {
                world.effects[i].update();
            }
        }
    }

    /**
     * Collects visible sprites and sorts them for rendering (bubble-sort by depth layer and Y).
     * Off-screen projectiles are reset.
     */
    private void collectVisible() {
        int j;
        int i;
        int sortYI;
        int sortYJ;
        activeCount = 0;
        // activeIndices must hold at least spriteBase + spriteSlots entries, since every slot from
        // there down to 0 can qualify.
        i = world.spriteBase + GameTables.spriteSlots - 1;
        while (i >= 0) {
            // Window is the 240x320 screen plus a 160-pixel margin on every side. Type 40 is
            // always kept.
            if ((world.sprites[i].posX >= world.camera.currentX - 160
                    && world.sprites[i].posX <= world.camera.currentX + 240 + 160
                    && world.sprites[i].posY >= world.camera.currentY - 160
                    && world.sprites[i].posY <= world.camera.currentY + 320 + 160)
                    || world.sprites[i].type == 40) {
                activeIndices[activeCount++] = i;
            } else if (world.sprites[i].kind == 6 || world.sprites[i].kind == 7) {
                // Off-window kind 6/7 sprites are reset to action 0, except types 36..40.
                if (world.sprites[i].type < 36 || world.sprites[i].type > 40) {
                    if ((world.sprites[i].type == 91 || world.sprites[i].type == 94) && world.sprites[i].state != 0) {
                        // The first live 91/94 leaving the window clears skillDamageTotal and sets
                        // skillShotLeftView. Later ones clear shakeTicks instead.
                        if (skillShotLeftView != 0) {
                            shakeTicks = 0;
                        } else {
                            skillDamageTotal = 0;
                            skillShotLeftView = 1;
                        }
                    }
                    setUnitAction(i, (byte) 0);
                }
            }
            i--;
        }
        for (i = activeCount - 1; i > 0; i--) {
            for (j = i - 1; j >= 0; j--) {
                sortYI = world.sprites[activeIndices[i]].posY;
                sortYJ = world.sprites[activeIndices[j]].posY;
                // Types 400..416, 395, 173, and 280 in state 23 sort by spawnY rather than posY.
                // Their posY moves through velocity or orbit, while spawnY stays at their ground
                // line.
                if ((world.sprites[activeIndices[i]].type >= 400 && world.sprites[activeIndices[i]].type <= 416)
                        || world.sprites[activeIndices[i]].type == 395
                        || world.sprites[activeIndices[i]].type == 173
                        || world.sprites[activeIndices[i]].type == 280 && world.sprites[activeIndices[i]].state == 23) {
                    sortYI = world.sprites[activeIndices[i]].spawnY;
                }
                if ((world.sprites[activeIndices[j]].type >= 400 && world.sprites[activeIndices[j]].type <= 416)
                        || world.sprites[activeIndices[j]].type == 395
                        || world.sprites[activeIndices[j]].type == 173
                        || world.sprites[activeIndices[j]].type == 280 && world.sprites[activeIndices[j]].state == 23) {
                    sortYJ = world.sprites[activeIndices[j]].spawnY;
                }
                // Exchange sort: after the pass for i, slot i holds the lowest entry of 0..i. The
                // list therefore ends up with higher layer first and, within a layer, larger Y
                // first, so the lowest entries sit at the end.
                if (world.sprites[activeIndices[i]].layer > world.sprites[activeIndices[j]].layer
                        || world.sprites[activeIndices[i]].layer == world.sprites[activeIndices[j]].layer
                        && sortYI > sortYJ) {
                    int temp = activeIndices[i];
                    activeIndices[i] = activeIndices[j];
                    activeIndices[j] = temp;
                }
            }
        }
    }

    /**
     * Fires the selected weapon based on player's weapon choice.
     */
    final void fireWeapon(int posX, int posY, int direction) {
        short value = 0;
        // Branch is chosen from the skill at castItemSlot, but damage comes from selectedItem. Other
        // values return without clearing hitPending.
        switch (PlayerData.items[castItemSlot].slotIds[0]) {
            default:
                return;
            case 11:
                // Skill ids are 1-based table indices. Damage is table value times attack[0]
                // percent: 40 at 150 gives 60.
                value = (short) (GameTables.splashDamage[PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]] - 1] * PlayerData.attack[0]
                        / 100);
                // The bullet appears only while the player is in state 25 or 26. The follow-up
                // flags are set either way.
                if (world.sprites[world.playerIndex].state == 25 || world.sprites[world.playerIndex].state == 26) {
                    GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex, (short) 95, posX, posY, value, 1);
                }
                Sprite.hitPending = false;
                break;
            case 9:
                int skillId = PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]];
                value = (short) (GameTables.baseDamage[skillId - 1] * PlayerData.attack[0] / 100);
                if (world.sprites[world.playerIndex].state == 25 || world.sprites[world.playerIndex].state == 26) {
                    spawnBullet(GameCanvas.game.world.playerIndex, (short) 92, posX, posY, value, direction);
                }
                spellInFlight = true;
                Sprite.delaySeconds = GameTables.spellDelay[PlayerData.items[castItemSlot].ids[PlayerData.items[castItemSlot].slotIds[0]] - 1];
                break;
        }
    }

    /**
     * Fires projectiles at targeted enemies, one per call.
     */
    final void fireTargetedVolley() {
        int skillIndex = PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]];
        short value = (short) (GameTables.chainDamage[skillIndex - 1] * PlayerData.attack[0] / 100);
        // With no targets, the volley fires three shots at random X within 40 of the player, one
        // per call. hitPending is then cleared.
        if (affectedIds[0] == -1) {
            GameCanvas.game.spawnBullet(GameCanvas.game.world.playerIndex,
                    (short) 96,
                    RandomUtil.randomRange(world.sprites[world.playerIndex].posX - 40, world.sprites[world.playerIndex].posX + 40),
                    world.sprites[world.playerIndex].posY,
                    value,
                    1);
            // volleyIndex is the volley cursor carried between calls. It is not reset here, and
            // frameCounter restarts on the first shot.
            volleyIndex++;
            if (volleyIndex == 1) {
                frameCounter = 0;
            }
            if (volleyIndex < 3) {
                return;
            }
        } else {
            if (affectedIds[volleyIndex] != -1) {
                spawnBullet(GameCanvas.game.world.playerIndex,
                        (short) 96,
                        world.sprites[affectedIds[volleyIndex]].posX,
                        world.sprites[affectedIds[volleyIndex]].posY,
                        value,
                        1);
            }
            volleyIndex++;
            if (volleyIndex == 1) {
                frameCounter = 0;
            }
            // With targets, the volley stops at the first -1 or once the cursor reaches the last
            // array slot, whichever comes first.
            if (volleyIndex < affectedIds.length - 1 && affectedIds[volleyIndex] != -1) {
                return;
            }
        }
        Sprite.hitPending = false;
    }

    /**
     * Fires one projectile of a six-shot burst and advances the burst index.
     */
    final void fireBurst(int posX, int posY) {
        // Difficulty 1 uses a flat 999. Otherwise the value is the baseCost entry scaled by
        // attack[0] percent.
        short value =
                (short) (GameTables.difficulty == 1
                        ? 999
                        : GameTables.baseCost[
                                PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]]
                                        - 1]
                                * PlayerData.attack[0]
                                / 100);
        spawnBullet(GameCanvas.game.world.playerIndex,
                (short) 97,
                posX + GameTables.burstOffsets[burstIndex][0],
                posY + GameTables.burstOffsets[burstIndex][1],
                value,
                1);
        // burstOffsets needs at least 6 rows. After the sixth shot the burst ends and the index
        // returns to 0.
        if (++burstIndex >= 6) {
            Sprite.hitPending = false;
            burstIndex = 0;
        }
    }

    /**
     * Fires multiple projectiles in a spread pattern and creates visual effects.
     */
    final void fireSwarm(int posX, int posY) {
        short value =
                (short) (GameTables.difficulty == 1
                        ? 999
                        : GameTables.baseCost[
                                PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]]
                                        - 1]
                                * PlayerData.attack[0]
                                / 100);
        // swarmOffsets needs at least 8 rows.
        for (int i = 0; i < 8; i++) {
            spawnBullet(GameCanvas.game.world.playerIndex,
                    (short) 97,
                    posX + GameTables.swarmOffsets[i][0],
                    posY + GameTables.swarmOffsets[i][1],
                    value,
                    3);
        }
        for (int i = 0; i < 12; i++) {
            addSpriteEffect((short) 90, 1,
                    posX + RandomUtil.randomRange(-85, 70),
                    posY + RandomUtil.randomRange(-45, 45));
        }
        swarmArmed = false;
    }

    /**
     * Fires an area-of-effect storm attack and creates visual effects.
     */
    final void fireStorm(int posX, int posY) {
        short value =
                (short) (GameTables.difficulty == 1
                        ? 999
                        : GameTables.baseCost[
                                PlayerData.items[PlayerData.selectedItem].ids[PlayerData.items[PlayerData.selectedItem].slotIds[0]]
                                        - 1]
                                * PlayerData.attack[0]
                                / 100);
        for (int i = 0; i < 16; i++) {
            addSpriteEffect((short) 90, 1,
                    posX + RandomUtil.randomRange(-110, 110),
                    posY + RandomUtil.randomRange(-65, 65));
        }
        // stormOffsets needs at least 12 rows.
        for (int i = 0; i < 12; i++) {
            spawnBullet(GameCanvas.game.world.playerIndex,
                    (short) 97,
                    posX + GameTables.stormOffsets[i][0],
                    posY + GameTables.stormOffsets[i][1],
                    value,
                    3);
        }
        stormArmed = false;
    }

    /**
     * Renders the animated starfield background "star rain" effect.
     */
    public final void drawStars(Graphics g) {
        if (!starsEnabled) {
            return;
        }
        int cameraX = GameCanvas.cameraPanning ? world.camera.currentX + shakeOffset : 0;
        int cameraY = GameCanvas.cameraPanning ? world.camera.currentY + (shakeOffset < 0 ? 0 : shakeOffset) : 0;
        g.setClip(0, 0, 240, 320);
        // First call after starsPlaced is cleared allocates starCapacity stars and scatters
        // them across one screen at the current camera. starFallSpeed 2 is their per-frame vertical
        // step.
        if (!starsPlaced) {
            starX = new int[starCapacity];
            starY = new int[starCapacity];
            starDriftX = new int[starCapacity];
            starKinds = new byte[starCapacity];
            starFallSpeed = 2;
            for (int i = 0; i < starCapacity; i++) {
                starX[i] = randomRange(0, 100) * 240 / 100 + cameraX;
                starY[i] = randomRange(0, 100) * 320 / 100 + cameraY;
                starDriftX[i] = randomRange(0, 1);
                starKinds[i] = (byte) randomRange(0, 2);
            }
            starsPlaced = true;
        }
        g.setColor(starColor);
        if (starsMoving) {
            if (gustTimer > 1) {
                if (!paused) {
                    gustTimer--;
                }
            } else {
                // New gust lasts gustBase plus 0..7 frames.
                gustTimer = gustBase + randomRange(0, 8);
                do {
                    gustDir = randomRange(0, 2);
                } while (gustDir == 0);
            }
        }
        // starCount must not exceed starCapacity, the length of the star arrays.
        for (int i = 0; i < starCount; i++) {
            if (starsMoving) {
                if (!paused) {
                    starX[i] += starDriftX[i];
                    starY[i] += starFallSpeed;
                }
                // Wraps the star into a one-screen window anchored at the camera. With cameraX 100
                // and x 345, (345 - 100 + 240) % 240 + 100 = 105. Adding 240 before % keeps the
                // result non-negative only while the star is at most one screen width left of the
                // camera.
                starX[i] = (starX[i] - cameraX + 240) % 240 + cameraX;
                starY[i] = (starY[i] - cameraY + 320) % 320 + cameraY;
                if (gustTimer <= 1) {
                    int window = randomRange(0, 10);
                    if (window < -6) {
                        do {
                            starDriftX[i] = randomRange(0, 2);
                        } while (starDriftX[i] == 0);
                    } else {
                        starDriftX[i] = gustDir;
                    }
                }
            }
            // At detail 5 or more, each star is a single pixel or a 2x2 rectangle. Lower detail
            // draws only the starKinds-0 stars, as small crosses, and leaves the color set to
            // the last cross color.
            if (detailLevel >= 5) {
                if (starKinds[i] != 0) {
                    g.drawLine(starX[i] - cameraX, starY[i] - cameraY,
                            starX[i] - cameraX, starY[i] - cameraY);
                } else {
                    g.drawRect(starX[i] - cameraX, starY[i] - cameraY, 1, 1);
                }
            } else if (starKinds[i] == 0) {
                int screenX = starX[i] - cameraX;
                int screenY = starY[i] - cameraY;
                g.setColor(0xFF247B);
                g.drawLine(screenX - 1, screenY - 1, screenX + 1, screenY + 1);
                g.drawLine(screenX - 1, screenY + 1, screenX + 1, screenY - 1);
                g.setColor(0xAC0045);
                g.drawLine(screenX, screenY, screenX, screenY);
            }
        }
    }

    /**
     * Returns 0..max-1; >>> 1 clears the sign bit so the remainder is never negative. max 0
     * returns 0 to avoid a modulo by zero.
     */
    private static int randomRange(int min, int max) {
        if (max == 0) {
            return 0;
        }
        return (GameCanvas.random.nextInt() >>> 1) % max;
    }

    /**
     * Each full 100 counts 1, and the last 100 or less is a percent chance of one more. 250
     * recurses with 150 and then 50, giving 2 plus one roll of RandomUtil.randomInt(100) + 1
     * against 50. Recursion depth grows with value / 100.
     */
    private int countHundreds(int value) {
        int count = 0;
        if (value <= 100) {
            if (RandomUtil.randomInt(100) + 1 <= value) {
                return 1;
            }
            return 0;
        }
        count = 1 + countHundreds(value - 100);
        return count;
    }

  /**
   * Hits every living unit of the other side that stands within reach of (x, y) on both axes.
   */
  private void applyDamage(int attackerIdx, int x, int y, int reach, boolean isCounterAttack)
  {
    boolean fromPlayer = attackerIdx == world.playerIndex;
    for (int i = world.spriteCount - 1; i >= 0; i--)
    {
      if (i != attackerIdx && (i == world.playerIndex) != fromPlayer && world.sprites[i].state != 0
          && Math.abs(world.sprites[i].posX - x) <= reach && Math.abs(world.sprites[i].posY - y) <= reach)
      {
        applyDamage(attackerIdx, i, isCounterAttack);
      }
    }
  }
}
