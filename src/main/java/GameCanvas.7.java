import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that drives every screen of the game. Each frame, paint does four things in this order.
 * It reacts to the last key for the current screenId. When nextScreenId differs, it leaves the old
 * screen and enters the new one. It advances per-frame state. Then it draws.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean inGame;
    public static boolean soundEnabled = false;
    public static byte volume = 6;
    public static byte audioState;
    public static byte musicTrack;
    private static long frameTime;
    public static int screenId;
    public static int nextScreenId;
    public static BattleMenu game;
    public static int tickCount;
    private static int[] imageIds = new int[GameTables.imageNames.length];
    private static int panelImageId = -1;
    public static int buttonImageId = -1;
    private static int digitImageId;
    private static int labelImageId;
    private static int spriteImageId;
    private static int screenImageId = -1;
    private static int overlayImageId = -1;
    private static int frameImageId = -1;
    private static int soundImageId = -1;
    private static int extraImageId = -1;
    public static int miscImageId;
    private static int bg2ImageId;
    public static int bg1ImageId;
    public static int arrowImageId;
    private static int bg3ImageId;
    public static int fontImageId;
    private static int font5ImageId;
    private static int font6ImageId;
    private static int font7ImageId;
    public static int misc4ImageId;
    public static int numberImageId;
    private static int skillImageId;
    private static int skillPointImageId;
    public static int statusImageId;
    private static int titleImageId;
    private static int[] slotImageIds;
    public static int fadeCounter;
    public static Cursor cursor;
    private static long lastTime;
    public static Font smallFont;
    public static SoundManager soundManager;
    public static ImageBank imageLoader;
    public static Random random;
    public static Font font;
    public static int lineHeight;
    public static byte gameMode;
    public static long startTime;
    public static WrappedText textBox;
    public static int[][][] layoutTable;
    public static int[] layoutValues;
    private static int lastKeyAction;
    private static byte priceDivisor;
    private static int pageCounter;
    private boolean running;
    private byte menuIndex;
    private byte menuPage;
    private int previousScreenId;
    private int loadIndex;
    private int loadTotal;
    public int pageIndex;
    private byte cityIndex;
    private int keyQueueLength;
    private int keyQueueIndex;
    private int[] keyQueue;
    private Main midlet;
    private byte optionToggle = 0;
    private byte optionIndex = 0;
    private byte upHighlight = 0;
    private byte downHighlight = 0;
    private byte quantity;
    private byte volumeTick = 0;
    static Display display;
    private int animImageId = -1;
    private int openingImageId = -1;
    private short materialSlot = 0;
    private int[] menuImageIds = {-1};
    private int helpImageId;
    private int forgeImageId;
    private int[] forgeImageIds;
    private int menuTextImageId;
    private int[] menuArrowImageIds;
    private int mapImageId;
    static int currentStage;
    static int stageOffset;
    private int[] stageMapImageIds;
    private int stageMarkImageId;
    private int stageFrameImageId;
    private int stageNameImageId;
    int starImageId;
    private int stageSelectStep;
    static byte difficulty;
    public static boolean keyLocked;
    private Cutscene cutscene;
    private int[] introImageIds;
    private int introImageId;
    private int introTextImageId;
    private int[] introFrameImageIds;
    private byte[] inventory;
    private byte visibleRows;
    private byte menuIndex2;
    private Actor animation;
    private byte menuStep;
    private int cost;
    private AnimationSet animationSet;
    private byte savedCursorIndex;
    private byte savedCursorRow;
    private byte topIndex;
    private byte dialogType;
    private int scrollX;
    private int scrollY;
    private byte chargeIndex;
    private byte confirmStep;
    private byte introStep;
    private byte introExit;
    static PlatformService platform;
    static byte loadMode;
    private int taskIndex;
    private Image endImage;
    private byte saveState;
    private byte pressedArrow;
    private boolean showEndScreen;
    private byte[] mainMenuOptions;
    private int mainMenuIndex;
    private int saveDialogTimer;
    int shopItemId;
    private static int progressCounter;
    private byte[] menuOptions;

    /**
     * One frame of the game. lastKeyAction is -1 when no key arrived, and keyQueue holds further
     * key entries. Key handling only sets nextScreenId; the switch itself happens later in the
     * same frame, before the update and the drawing, so a newly entered screen is updated and
     * drawn on the frame it is entered.
     */
    protected final void paint(Graphics graphics) {
        // Every screen reads the queue from the start. The length is cleared after the key switch.
        keyQueueIndex = 0;
        // key handling for the current screen
        keys: switch (screenId) {
            case -19:
                // Keys are taken only while introExit is below 0. Setting it to 0 on the last step
                // stops further input on this screen.
                if (lastKeyAction > -1 && introExit <= -1) {
                    switch (lastKeyAction) {
                        case 2:
                            // introStep runs from 0 to 2. Up steps back, down steps forward, and
                            // confirm acts only on step 2.
                            if (introStep > 0) {
                                introStep--;
                            }
                            break;
                        case 5:
                        case 10:
                            if (introStep == 2) {
                                introExit = 0;
                            }
                            break;
                        case 8:
                            if (introStep < 2) {
                                introStep++;
                            }
                            break;
                        case 11:
                            // Back goes to -17 while a charge is active, otherwise to the stage
                            // select.
                            if (BattleMenu.chargeActive) {
                                nextScreenId = -17;
                                break;
                            }
                            nextScreenId = -13;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -18:
                if (lastKeyAction > -1) {
                    nextScreenId = -13;
                }
                break;
            case -17:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            // chargeIndex wraps over 0..4: up from 0 gives 4, and down from 4
                            // gives 0.
                            chargeIndex--;
                            if (chargeIndex < 0) {
                                chargeIndex = 4;
                            }
                            break;
                        case 5:
                        case 10:
                            nextScreenId = -19;
                            break;
                        case 8:
                            chargeIndex++;
                            if (chargeIndex > 4) {
                                chargeIndex = 0;
                            }
                            break;
                        case 11:
                            nextScreenId = -6;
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
                            nextScreenId = -6;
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
                                    if (soundManager.play(musicTrack, 0)) {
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
                                nextScreenId = -7;
                                BattleMenu.currentLevel = (short) game.levelId;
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
                        initMainMenu();
                        initLoading();
                        BattleMenu.flashFlag = 0;
                        BattleMenu.targetIndex = -1;
                        // Combo counts, flash and target are cleared so the new stage starts
                        // without them.
                        for (int i = 0; i < BattleMenu.comboCounts.length; i++) {
                            BattleMenu.comboCounts[i] = 0;
                        }
                        inGame = false;
                        nextScreenId = -7;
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
                        // Setting screenId as well as nextScreenId makes the two equal, so the
                        // leave and enter blocks below are skipped and initGameplay does not run
                        // again. The battle continues exactly where the pause left it.
                        screenId = previousScreenId;
                        nextScreenId = previousScreenId;
                        if (soundEnabled) {
                            handleAudioCommand((byte) 1);
                        }
                        break;
                    }
                    nextScreenId = previousScreenId;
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
                                    confirmStep = 0;
                                    PlayerData.upgradeLevels[0] = 1;
                                    PlayerData.upgradeProgress[0] = 0;
                                    break;
                                case 1:
                                    // Exit takes two confirms. The first shows the end screen. The
                                    // second hands a URL to platformRequest and ends the MIDlet.
                                    if (!showEndScreen) {
                                        showEndScreen = true;
                                        break;
                                    }
                                    try {
                                        ((MIDlet) midlet).platformRequest("http://portal.example/gamecms/go/jpgd");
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
                                    nextScreenId = -6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            switch (dialogType) {
                                case 0:
                                    nextScreenId = -6;
                                    break;
                                case 1:
                                    // Back on the end screen also quits. Before the end screen,
                                    // back returns to the main menu.
                                    if (showEndScreen) {
                                        running = false;
                                        midlet.destroyApp(true);
                                        break;
                                    }
                                    nextScreenId = -6;
                                    break;
                                case 2:
                                    // Back from the leave-game dialog returns to the city screen
                                    // for cityIndex.
                                    nextScreenId = GameTables.cityScreens[cityIndex];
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
                    game.handleQueuedKey(key);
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
                                        nextScreenId = -7;
                                        break;
                                    case 1:
                                        nextScreenId = 5;
                                        break;
                                    case 2:
                                        nextScreenId = 2;
                                        break;
                                    case 3:
                                        nextScreenId = 1;
                                        break;
                                    case 4:
                                        dialogType = 2;
                                        nextScreenId = -8;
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
                                        nextScreenId = 3;
                                        // fadeLevel 7 counts down once per frame outside gameplay,
                                        // so this fade lasts seven frames.
                                        game.fadeMode = 2;
                                        game.fadeLevel = 7;
                                        menuStep = 0;
                                        ItemTable.reset();
                                        PlayerData.reset();
                                        GameTables.challengeActive = false;
                                        resetProgress();
                                        resetSession();
                                        progressCounter = 0;
                                        GameTables.runScore = 0;
                                        GameTables.runTime = 0;
                                        GameTables.runKills = 0;
                                        // An existing "Item" record restores the sell state into
                                        // the fresh game.
                                        if (new SaveRecord("Item").read(1) != null) {
                                            loadSellState();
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
                                    loadMode = 1;
                                    PlayerData.load();
                                    game.fadeMode = 2;
                                    game.fadeLevel = 7;
                                    BattleMenu.currentLevel = 0;
                                    BattleMenu.targetIndex = -1;
                                    nextScreenId = -7;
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
                                    BattleMenu.targetIndex = -1;
                                    PlayerData.challengeMode = 1;
                                    nextScreenId = -7;
                                    break;
                                case 3:
                                    nextScreenId = 1;
                                    break;
                                case 4:
                                    dialogType = 1;
                                    nextScreenId = -8;
                                    break;
                                // Option 5 opens the exit dialog with the end screen already
                                // showing, so one more confirm or back quits.
                                case 5:
                                    dialogType = 1;
                                    showEndScreen = true;
                                    nextScreenId = -8;
                                    break;
                                case 6:
                                    nextScreenId = 2;
                                    break;
                                case 7:
                                    platform.openCatalog();
                                    break;
                                case 9: {
                                    String[] titles = {"\u6392\u884c\u699c"};
                                    platform.submitScores(titles, 1, 1024);
                                    platform.showRanking();
                                    break;
                                }
                                case 10:
                                    nextScreenId = 4;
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
                    nextScreenId = -6;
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
                        nextScreenId = -7;
                        GameTables.cutsceneMode = 1;
                    }
                }
                break;
            case -2:
                // Skipping goes straight to level 200 in cutscene mode, the same as when the logos
                // run out. It acts only while fadeCounter is 0.
                if (lastKeyAction > -1 && fadeCounter == 0) {
                    BattleMenu.currentLevel = 200;
                    nextScreenId = -7;
                    GameTables.cutsceneMode = 1;
                }
                break;
            case 1:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 4:
                            // Paging wraps and works only with more than one page. With three
                            // pages, left from page 0 shows page 2.
                            if (textBox.pageCount() > 1) {
                                pageIndex--;
                                if (pageIndex < 0) {
                                    pageIndex = textBox.pageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textBox.pageCount() > 1) {
                                pageIndex++;
                                if (pageIndex > textBox.pageCount() - 1) {
                                    pageIndex = 0;
                                }
                            }
                            break;
                        case 11:
                            // In gameplay, back frees the text image and returns to the city
                            // screen. From the front end it returns to the main menu.
                            if (inGame) {
                                ImageBank.release(helpImageId);
                                helpImageId = -1;
                                nextScreenId = GameTables.cityScreens[cityIndex];
                                break;
                            }
                            nextScreenId = -6;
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
                            soundManager.setVolume(volume);
                            break;
                        case 6:
                            if ((volume += 2) >= 10) {
                                volume = 10;
                            }
                            soundManager.setVolume(volume);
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
                                    soundManager.stop();
                                }
                            }
                            if (inGame) {
                                ImageBank.release(helpImageId);
                                helpImageId = -1;
                                ImageBank.collect();
                                nextScreenId = GameTables.cityScreens[cityIndex];
                                break;
                            }
                            nextScreenId = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (lastKeyAction > -1) {
                    game.handleStoryKey(lastKeyAction);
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
                            if (textBox.pageCount() > 1) {
                                pageIndex--;
                                if (pageIndex < 0) {
                                    pageIndex = textBox.pageCount() - 1;
                                }
                            }
                            break;
                        case 6:
                            if (textBox.pageCount() > 1) {
                                pageIndex++;
                                if (pageIndex > textBox.pageCount() - 1) {
                                    pageIndex = 0;
                                }
                            }
                            break;
                        case 11:
                            ImageBank.release(helpImageId);
                            helpImageId = -1;
                            nextScreenId = -6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveSelection(key);
                    switch (key) {
                        case 5:
                        case 10:
                            // Confirm opens the title list 14. Back returns to gameplay.
                            nextScreenId = 14;
                            break;
                        case 11:
                            nextScreenId = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveSelection(key);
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
                            nextScreenId = -7;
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
                    moveSelection(key);
                    switch (key) {
                        case 2:
                            // menuStep 0 browses the list. menuStep 1 is a two-choice prompt in
                            // which up and down flip menuIndex2 between 0 and 1.
                            if (menuStep == 0) {
                                cursor.move(2);
                                // Negative inventory entries are empty slots and have no
                                // description.
                                if (inventory[cursor.index] >= 0) {
                                    textBox.setText(Strings.itemDescriptions[PlayerData.items[inventory[cursor.index]].typeId]);
                                }
                                break;
                            }
                            menuIndex2 = menuIndex2 == 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 1 && menuIndex2 == 0) {
                                // Category 12 items are refused while currentLevel is 0.
                                if (BattleMenu.currentLevel == 0 && PlayerData.items[inventory[cursor.index]].category == 12) {
                                    MessageBox.show("\u5df2\u5728\u4e3b\u57ce");
                                } else {
                                    applyReward(PlayerData.items[inventory[cursor.index]].typeId,
                                            PlayerData.items[inventory[cursor.index]].category);
                                    // For stackable items the cursor is refreshed after removal,
                                    // before the description is read again.
                                    if (PlayerData.items[inventory[cursor.index]].stackable == 1) {
                                        PlayerData.removeItem(inventory[cursor.index], 1);
                                        cursor.refresh(cursor.index);
                                        textBox.setText(Strings.itemDescriptions[PlayerData.items[inventory[cursor.index]].typeId]);
                                    } else {
                                        PlayerData.removeItem(inventory[cursor.index], 1);
                                    }
                                }
                            }
                            // This also runs after the use branch. From step 1 it always returns
                            // to 0. From step 0, only typeId 0..5 or 21 opens the prompt.
                            if (inventory[cursor.index] >= 0) {
                                menuStep = menuStep == 0 && (PlayerData.items[inventory[cursor.index]].typeId <= 5
                                        || PlayerData.items[inventory[cursor.index]].typeId == 21) ? (byte) 1 : (byte) 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                cursor.move(8);
                                if (inventory[cursor.index] >= 0) {
                                    textBox.setText(Strings.itemDescriptions[PlayerData.items[inventory[cursor.index]].typeId]);
                                }
                                break;
                            }
                            menuIndex2 = menuIndex2 == 0 ? (byte) 1 : (byte) 0;
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreenId = -7;
                                break;
                            }
                            // Back in the prompt closes it and resets the choice. Back while
                            // browsing returns to gameplay.
                            menuStep = 0;
                            menuIndex2 = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                if (lastKeyAction > -1) {
                    handleEquipmentKey(lastKeyAction);
                }
                break;
            case 9:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    // The selection moves only while no quantity dialog is open.
                    if (menuStep == 0) {
                        moveSelection(key);
                    }
                    handleShopListKey(key);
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
                    moveSelection(key);
                    int previousTask = taskIndex;
                    switch (key) {
                        case 2:
                            taskIndex = 0;
                            break;
                        case 8:
                            taskIndex = 1;
                            break;
                        case 11:
                            nextScreenId = -7;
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
                    moveSelection(key);
                    switch (key) {
                        case 2:
                            if (menuStep == 0) {
                                if (menuIndex2 != 0) {
                                    menuIndex2--;
                                }
                                if (menuIndex2 == Strings.systemMenuItems.length - 1) {
                                    // topIndex is the first visible row, and menuIndex2 is kept
                                    // between topIndex and topIndex + visibleRows - 1. On entry
                                    // visibleRows is the whole list, so topIndex normally stays 0.
                                    topIndex = (byte) (Strings.systemMenuItems.length - visibleRows);
                                    break;
                                }
                                if (menuIndex2 < topIndex && topIndex != 0) {
                                    topIndex--;
                                }
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (menuIndex2 != Strings.systemMenuItems.length - 1) {
                                    menuIndex2++;
                                }
                                if (menuIndex2 == 0) {
                                    topIndex = 0;
                                    break;
                                }
                                if (menuIndex2 >= topIndex + visibleRows) {
                                    topIndex++;
                                }
                            }
                            break;
                        case 11:
                            nextScreenId = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 12:
                if (lastKeyAction > -1) {
                    int key = lastKeyAction;
                    moveSelection(key);
                    switch (key) {
                        case 2:
                            if (menuStep == 0) {
                                if (menuIndex2 != 0) {
                                    menuIndex2--;
                                }
                                if (menuIndex2 == Strings.pauseMenuItems.length - 1) {
                                    topIndex = (byte) (Strings.pauseMenuItems.length - visibleRows);
                                    break;
                                }
                                if (menuIndex2 < topIndex && topIndex != 0) {
                                    topIndex--;
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            // Pause options by value: 0 opens the save screen 57, 1 the volume
                            // screen, 2 text pages 1, 3 returns to gameplay, and 4 opens the
                            // leave-game dialog.
                            switch (menuOptions[menuIndex2]) {
                                case 0:
                                    nextScreenId = 57;
                                    break;
                                case 1:
                                    nextScreenId = 2;
                                    break;
                                case 2:
                                    nextScreenId = 1;
                                    break;
                                case 3:
                                    nextScreenId = -7;
                                    break;
                                case 4:
                                    dialogType = 2;
                                    nextScreenId = -8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (menuIndex2 != Strings.pauseMenuItems.length - 1) {
                                    menuIndex2++;
                                }
                                if (menuIndex2 == 0) {
                                    topIndex = 0;
                                    break;
                                }
                                if (menuIndex2 >= topIndex + visibleRows) {
                                    topIndex++;
                                }
                            }
                            break;
                        case 11:
                            nextScreenId = -7;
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
                    nextScreenId = 5;
                }
                break;
            case 16:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (menuStep == 0) {
                                if (menuIndex2 != 0) {
                                    menuIndex2--;
                                }
                                if (menuIndex2 == Strings.smithyItems.length) {
                                    topIndex = (byte) (Strings.smithyItems.length - visibleRows);
                                } else if (menuIndex2 < topIndex && topIndex != 0) {
                                    topIndex--;
                                }
                                System.out.println(new StringBuffer("MenuStep=").append(menuStep).append("MenuIndex2=")
                                        .append(menuIndex2).append("topIndex=").append(topIndex).toString());
                            }
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 0) {
                                // Rows 0 and 1 open screen 17, where menuIndex2 keeps the choice.
                                // Row 2 asks to upgrade the smithy while it is below level 5.
                                // Other rows return to gameplay.
                                if (menuIndex2 != 0 && menuIndex2 != 1) {
                                    if (menuIndex2 == 2) {
                                        if (PlayerData.smithyLevel < 5) {
                                            menuStep++;
                                        }
                                        break;
                                    }
                                    nextScreenId = -7;
                                    break;
                                }
                                nextScreenId = 17;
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
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
                                break;
                            }
                            if (menuStep == 2) {
                                menuStep = 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (menuIndex2 != Strings.shopItems.length) {
                                    menuIndex2++;
                                }
                                if (menuIndex2 == 0) {
                                    topIndex = 0;
                                } else if (menuIndex2 >= topIndex + visibleRows) {
                                    topIndex++;
                                }
                                System.out.println(new StringBuffer("MenuStep=").append(menuStep).append("MenuIndex2=")
                                        .append(menuIndex2).append("topIndex=").append(topIndex).toString());
                            }
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreenId = -7;
                                releaseImages();
                                break;
                            }
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                    // The tip follows menuIndex2 after every key. Once smithyLevel is 5, row 2
                    // shows the max-level message instead.
                    String tip = Strings.smithyTips[menuIndex2];
                    if (PlayerData.smithyLevel >= 5 && menuIndex2 == 2) {
                        tip = "\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)";
                    }
                    textBox.setText(tip);
                }
                break;
            case 17:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (menuIndex2 == 1) {
                                cursor.move(2);
                                topIndex = topIndex > 0 ? (byte) (topIndex - 1) : (byte) 0;
                            }
                            break;
                        case 5:
                        case 10:
                            materialSlot = PlayerData.selectedWeapon;
                            if (menuIndex2 == 0) {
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
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
                                    break;
                                }
                                // every fifth forge also raises critical and evasion
                                if (PlayerData.items[materialSlot].forgeCount > 0 && PlayerData.items[materialSlot].forgeCount % 5 == 0) {
                                    // The test uses forgeCount before this forge is counted. So
                                    // the sixth forge (count 5 beforehand) and the eleventh (count
                                    // 10) add one critical and one evasion; the first forge, at
                                    // count 0, never does.
                                    PlayerData.items[materialSlot].critical++;
                                    PlayerData.items[materialSlot].evasion++;
                                }
                                PlayerData.items[materialSlot].forgeCount++;
                                PlayerData.items[materialSlot].attack += PlayerData.forgeGains[PlayerData.smithyLevel - 1];
                                PlayerData.money -= PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                                PlayerData.moneySpent += PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                                MessageBox.show("\u953b\u9020\u6210\u529f");
                                break;
                            }
                            if (menuIndex2 == 1) {
                                if (PlayerData.items[PlayerData.selectedWeapon].sockets[cursor.index] == -2) {
                                    // Opening socket n (cursor index n - 1) costs level * 525 * n
                                    // / priceDivisor. The third socket of a level 3 weapon costs 3
                                    // * 525 * 3 = 4725 before the divisor. A socket of -2 is
                                    // closed, and opening it sets -1.
                                    int price = PlayerData.items[PlayerData.selectedWeapon].level * 525 * (cursor.index + 1) / priceDivisor;
                                    if (PlayerData.money >= price) {
                                        PlayerData.money -= price;
                                        PlayerData.moneySpent += price;
                                        PlayerData.items[PlayerData.selectedWeapon].sockets[cursor.index] = -1;
                                        MessageBox.show("\u6253\u5b54\u6210\u529f");
                                        // The cursor index and row are saved and put back around
                                        // the list rebuild, so the highlight stays on the socket
                                        // just opened.
                                        savedCursorIndex = (byte) cursor.index;
                                        savedCursorRow = (byte) cursor.row;
                                        buildItemList((byte) screenId);
                                        cursor.index = savedCursorIndex;
                                        cursor.row = savedCursorRow;
                                        break;
                                    }
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
                                    break;
                                }
                                MessageBox.show("\u5df2\u5f00\u542f");
                            }
                            break;
                        case 8:
                            if (menuIndex2 == 1) {
                                cursor.move(8);
                                // The top row is capped at 3 - visibleRows. With visibleRows set
                                // to 3 on entry, it stays 0.
                                topIndex = topIndex < (byte) (3 - visibleRows) ? (byte) (topIndex + 1) : (byte) (3 - visibleRows);
                            }
                            break;
                        // Back from step 0 returns to the smithy. Step 3 resets to 0, and other
                        // steps go back one.
                        case 11:
                            if (menuStep == 0) {
                                nextScreenId = 16;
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
                    if (menuIndex2 == 0) {
                        // cost is refreshed after every key so the drawn price matches the current
                        // row or socket. The break leaves the outer switch.
                        cost = PlayerData.forgeCosts[PlayerData.smithyLevel - 1] / priceDivisor;
                        break;
                    }
                    if (menuIndex2 == 1) {
                        cost = PlayerData.items[PlayerData.selectedWeapon].level * 525 * (cursor.index + 1) / priceDivisor;
                    }
                }
                break;
            case 18:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 2:
                            if (menuStep == 0) {
                                if (menuIndex2 != 0) {
                                    menuIndex2--;
                                }
                                if (menuIndex2 == Strings.smithyItems.length) {
                                    topIndex = (byte) (Strings.smithyItems.length - visibleRows);
                                } else if (menuIndex2 < topIndex && topIndex != 0) {
                                    topIndex--;
                                }
                            }
                            break;
                        case 5:
                        case 10:
                            if (menuStep == 0) {
                                // Row 3 returns to gameplay. Row 2 upgrades magic while it is
                                // below level 5. Row 1 opens synthesis screen 19, and row 0 opens
                                // enchant screen 20.
                                if (menuIndex2 == 3) {
                                    nextScreenId = -7;
                                    break;
                                }
                                if (menuIndex2 == 2) {
                                    if (PlayerData.magicLevel < 5) {
                                        menuStep++;
                                        break;
                                    }
                                    menuStep = 0;
                                    textBox.setText("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                    break;
                                }
                                if (menuIndex2 == 1) {
                                    nextScreenId = 19;
                                    break;
                                }
                                nextScreenId = 20;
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
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
                                break;
                            }
                            if (menuStep == 2) {
                                menuStep = 0;
                            }
                            break;
                        case 8:
                            if (menuStep == 0) {
                                if (menuIndex2 != Strings.shopItems.length) {
                                    menuIndex2++;
                                }
                                if (menuIndex2 == 0) {
                                    topIndex = 0;
                                } else if (menuIndex2 >= topIndex + visibleRows) {
                                    topIndex++;
                                }
                            }
                            break;
                        case 11:
                            if (menuStep == 0) {
                                nextScreenId = -7;
                                releaseImages();
                                break;
                            }
                            menuStep = 0;
                            break;
                        default:
                            break;
                    }
                    String tip = Strings.magicTips[menuIndex2];
                    if (PlayerData.magicLevel >= 5 && menuIndex2 == 2) {
                        tip = "\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)";
                    }
                    textBox.setText(tip);
                }
                break;
            case 19:
                if (lastKeyAction > -1) {
                    handleSynthesisKey(lastKeyAction);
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
                                    PlayerData.bonusAttack[1] += PlayerData.upgradeLevels[1] * 10;
                                    PlayerData.bonusDefense[1] += 8;
                                    if (PlayerData.upgradeLevels[1] == 5) {
                                        MessageBox.show("\u5df2\u7ecf\u5347\u81f3\u7a76\u7ea7(\u6700\u9ad8\u7b49\u7ea7)");
                                    } else {
                                        MessageBox.show("\u5347\u7ea7\u6210\u529f");
                                    }
                                } else {
                                    MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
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
                            nextScreenId = -7;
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
                            // menuIndex2 toggles between 0 (buy list 23) and 1 (sell list 24).
                            menuIndex2 = --menuIndex2 < 0 ? (byte) 1 : menuIndex2;
                            break;
                        case 5:
                        case 10:
                            if (menuIndex2 == 0) {
                                nextScreenId = 23;
                                textBox.setText("\u968f\u4fbf\u6311\u6311\u5427\u3002");
                                break;
                            }
                            if (menuIndex2 == 1) {
                                nextScreenId = 24;
                            }
                            break;
                        case 8:
                            menuIndex2 = ++menuIndex2 > 1 ? (byte) 0 : menuIndex2;
                            break;
                        case 11:
                            nextScreenId = -7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 23:
                if (lastKeyAction > -1) {
                    handleShopListKey(lastKeyAction);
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
                                // The sale price is a tenth of itemData column 2, or of column 6
                                // for typeId 26 and above. An entry of 500 sells at 50 each, so
                                // three bring 150. The total drawn at 2286 uses the same rule, so
                                // both must change together.
                                int unitPrice = GameTables.itemData[PlayerData.items[inventory[cursor.index]].typeId][2] / 10;
                                if (PlayerData.items[inventory[cursor.index]].typeId >= 26) {
                                    unitPrice = GameTables.itemData[PlayerData.items[inventory[cursor.index]].typeId][6] / 10;
                                }
                                PlayerData.money += unitPrice * quantity;
                                PlayerData.removeItem(inventory[cursor.index], quantity);
                                // The list is rebuilt after removal, and the dialog closes.
                                buildItemList((byte) 24);
                                menuStep = 0;
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("+").append(unitPrice * quantity).toString());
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
                            nextScreenId = 22;
                            break;
                        default:
                            break;
                    }
                    if (PlayerData.itemCount > 1) {
                        byte typeId = PlayerData.items[inventory[cursor.index]].typeId;
                        String text;
                        // Items from typeId 26 up show attack, critical and evasion. Lower types
                        // show their description.
                        if (typeId >= 26) {
                            text = new StringBuffer("\u653b\u51fb+").append(PlayerData.items[inventory[cursor.index]].attack).append(" ")
                                    .append("\u4f1a\u5fc3+").append(PlayerData.items[inventory[cursor.index]].critical).append(" ")
                                    .append("\u56de\u907f+").append(PlayerData.items[inventory[cursor.index]].evasion).toString();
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
                            // The price is the last column of the item's itemData row. shopStock
                            // is indexed by shopItemId - 31, so only ids from 31 upward can be
                            // bought here. A purchase sets that stock entry to 0.
                            if (PlayerData.money >= GameTables.itemData[shopItemId][GameTables.itemData[shopItemId].length - 1] / priceDivisor) {
                                PlayerData.money -= GameTables.itemData[shopItemId][GameTables.itemData[shopItemId].length - 1] / priceDivisor;
                                PlayerData.moneySpent += GameTables.itemData[shopItemId][GameTables.itemData[shopItemId].length - 1] / priceDivisor;
                                GameItem item = new GameItem((byte) shopItemId, 1);
                                game.needsRefresh = false;
                                PlayerData.shopStock[shopItemId - 31] = 0;
                                PlayerData.addItem(item);
                                MessageBox.show("\u8d2d\u4e70\u6210\u529f");
                                break;
                            }
                            MessageBox.show(new StringBuffer(String.valueOf(Strings.terms[40])).append("\u4e0d\u591f").toString());
                            // When money is short the screen stays open: break keys skips the
                            // return to gameplay below. Any key other than confirm or back does
                            // the same.
                            break keys;
                        case 11:
                            break;
                        default:
                            break keys;
                    }
                    nextScreenId = -7;
                }
                break;
            case 26:
                if (lastKeyAction > -1) {
                    handleQuestKey(lastKeyAction);
                }
                break;
            case 56:
                if (lastKeyAction > -1) {
                    nextScreenId = -7;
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
                            nextScreenId = -7;
                            break;
                        default:
                            break;
                    }
                }
                while (keyQueueIndex < keyQueueLength) {
                    int key = keyQueue[keyQueueIndex++];
                    game.handleQueuedKey(key);
                }
                break;
            case 58:
                if (lastKeyAction > -1) {
                    switch (lastKeyAction) {
                        case 5:
                        case 10:
                            nextScreenId = -13;
                            break;
                        case 11:
                            nextScreenId = -7;
                            break;
                        default:
                            break;
                    }
                }
                while (keyQueueIndex < keyQueueLength) {
                    int key = keyQueue[keyQueueIndex++];
                    game.handleQueuedKey(key);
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
        if (nextScreenId != screenId) {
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
                    mapImageId = -1;
                    // The map id array is rebuilt at the stage count. Only the slots named by
                    // column 7 of stageLinks for open stages (progress[1] != -1) are set to -1.
                    stageMapImageIds = new int[PlayerData.stageProgress.length];
                    for (int i = 0; i < stageMapImageIds.length; i++) {
                        if (PlayerData.stageProgress[i][1] != -1) {
                            stageMapImageIds[GameTables.stageLinks[i][7]] = -1;
                        }
                    }
                    stageFrameImageId = -1;
                    stageNameImageId = -1;
                    stageMarkImageId = -1;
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
                    DataLookup.applyStats(game.player.roles[game.player.roleIndex]);
                    textBox.clear();
                    cursor.reset();
                    skillPointImageId = -1;
                    skillImageId = -1;
                    ImageBank.collect();
                    break;
                case 8:
                    scrollX = 0;
                    scrollY = 0;
                    for (int i = 0; i < slotImageIds.length; i++) {
                        ImageBank.release(slotImageIds[i]);
                        slotImageIds[i] = -1;
                    }
                    ImageBank.release(digitImageId);
                    digitImageId = -1;
                    DataLookup.applyStats(game.player.roles[game.player.roleIndex]);
                    textBox.clear();
                    cursor.reset();
                    ImageBank.collect();
                    break;
                case 9:
                    scrollX = 0;
                    scrollY = 0;
                    ImageBank.collect();
                    break;
                case 14:
                    DataLookup.applyStats(game.player.roles[game.player.roleIndex]);
                    textBox.clear();
                    cursor.reset();
                    break;
                case 17:
                    DataLookup.applyStats(game.player.roles[game.player.roleIndex]);
                    cursor.reset();
                    break;
                case 19:
                    numberImageId = -1;
                    bg3ImageId = -1;
                    titleImageId = -1;
                    bg2ImageId = -1;
                    miscImageId = -1;
                    bg1ImageId = -1;
                    ImageBank.collect();
                    break;
                case 20:
                    DataLookup.applyStats(game.player.roles[game.player.roleIndex]);
                    textBox.clear();
                    cursor.reset();
                    for (int i = 0; i < slotImageIds.length; i++) {
                        ImageBank.release(slotImageIds[i]);
                        slotImageIds[i] = -1;
                    }
                    ImageBank.release(imageIds[4]);
                    imageIds[4] = -1;
                    arrowImageId = -1;
                    misc4ImageId = -1;
                    numberImageId = -1;
                    bg3ImageId = -1;
                    titleImageId = -1;
                    statusImageId = -1;
                    digitImageId = -1;
                    spriteImageId = -1;
                    font5ImageId = -1;
                    bg2ImageId = -1;
                    miscImageId = -1;
                    bg1ImageId = -1;
                    ImageBank.collect();
                    break;
                case 21:
                    bg1ImageId = -1;
                    panelImageId = -1;
                    font5ImageId = -1;
                    statusImageId = -1;
                    titleImageId = -1;
                    font6ImageId = -1;
                    bg3ImageId = -1;
                    forgeImageId = -1;
                    misc4ImageId = -1;
                    for (int i = 0; i < forgeImageIds.length; i++) {
                        forgeImageIds[i] = -1;
                    }
                    buttonImageId = -1;
                    spriteImageId = -1;
                    labelImageId = -1;
                    font7ImageId = -1;
                    BattleMenu.effectImageIds[0] = -1;
                    ImageBank.collect();
                    break;
                default:
                    break;
            }
        }
        // This runs on every frame whose target is -7 while inGame, not only on the return from a
        // menu.
        if (nextScreenId == -7 && inGame) {
            game.resume();
        }
        // set up the screen being entered
        if (nextScreenId != screenId) {
            System.out.println(new StringBuffer("frameStateNew = ").append(nextScreenId).toString());
            // Leaving gameplay clears BattleMenu.hasInput.
            if (screenId == -7) {
                BattleMenu.hasInput = false;
            }
            // tickCount restarts at 0 on every screen change, so each screen's animation starts in
            // the same phase.
            tickCount = 0;
            switch (nextScreenId) {
                case -18: {
                    if (animationSet == null) {
                        animationSet = new AnimationSet();
                    }
                    short[] animationIds = {162};
                    animationSet.load(animationIds.length, animationIds);
                    animation = new Actor((short) 162);
                    animation.attach(animationSet);
                    animation.state = 1;
                    animation.posX = 120;
                    animation.posY = 89;
                    animation.setAction(1);
                    introImageIds[0] = ImageBank.load("bg");
                    introImageIds[1] = ImageBank.load("chatu_2");
                    animImageId = ImageBank.load("donghua_2");
                    openingImageId = ImageBank.load("kaiji");
                    imageLoader.loadAll();
                    pageIndex = 0;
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
                    initStageSelect();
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
                    // the drawing at 2160 skips it.
                    if (endImage == null) {
                        try {
                            endImage = Image.createImage("/logo/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case -7:
                    initGameplay();
                    break;
                case -6:
                    initMainMenu();
                    break;
                case -5:
                    musicTrack = 1;
                    // A true result from play marks audioState 2. The stage select uses the same
                    // pattern.
                    if (soundManager.play(musicTrack, 6)) {
                        audioState = 2;
                    }
                    fadeCounter = 0;
                    imageLoader.loadAll();
                    break;
                case -4:
                    initLoading();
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
                    initTextPages((byte) 1);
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
                    textBox.setText(Strings.storyTexts[301]);
                    pageIndex = 0;
                    handleAudioCommand((byte) 2);
                    break;
                case 4:
                    initTextPages((byte) 0);
                    break;
                case 5:
                    initCharacterScreen();
                    break;
                case 6:
                    buildItemList((byte) 6);
                    textBox.setSize(180, 45);
                    textBox.setText(DataLookup.talentText((byte) 0));
                    titleImageId = ImageBank.load("ui_title1");
                    skillImageId = ImageBank.load("ui_skill");
                    skillPointImageId = ImageBank.load("ui_skillpoint");
                    imageLoader.loadAll();
                    break;
                case 7:
                    menuStep = 0;
                    menuIndex2 = 0;
                    buildItemList((byte) 7);
                    // A description is shown only when the first slot holds an item with a type.
                    if (PlayerData.items != null && inventory[0] >= 0 && PlayerData.items[inventory[0]].typeId != -1) {
                        textBox.setText(Strings.itemDescriptions[PlayerData.items[inventory[0]].typeId]);
                    }
                    break;
                case 8:
                    initEquipmentScreen();
                    break;
                case 9:
                    menuStep = 0;
                    topIndex = 0;
                    menuIndex2 = 0;
                    // Setting visibleRows to the list length makes the whole list visible at once,
                    // so topIndex stays 0.
                    visibleRows = (byte) Strings.shopItems.length;
                    quantity = 1;
                    textBox.setDefaultColor(16768094);
                    textBox.setSize(180, 45);
                    ImageBank.load("ui_number4");
                    imageLoader.loadAll();
                    break;
                case 10:
                    starImageId = ImageBank.load("ui_star");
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
                    visibleRows = (byte) Strings.systemMenuItems.length;
                    topIndex = 0;
                    menuIndex2 = 0;
                    break;
                case 12:
                    menuStep = 0;
                    visibleRows = (byte) Strings.pauseMenuItems.length;
                    topIndex = 0;
                    menuIndex2 = 0;
                    break;
                case 14:
                    textBox.setSize(180, 55);
                    buildItemList((byte) 14);
                    if (PlayerData.titleFlags[PlayerData.selectedTitle] == -1) {
                        textBox.setText(Strings.lockedTitles[PlayerData.selectedTitle]);
                        break;
                    }
                    textBox.setText(Strings.titleDescriptions[PlayerData.selectedTitle]);
                    break;
                case 16:
                    menuStep = 0;
                    visibleRows = (byte) Strings.smithyItems.length;
                    topIndex = 0;
                    menuIndex2 = 0;
                    bg1ImageId = ImageBank.load("ui_bg1");
                    miscImageId = ImageBank.load("ui_misc3");
                    bg2ImageId = ImageBank.load("ui_bg2");
                    font5ImageId = ImageBank.load("ui_font5");
                    font7ImageId = ImageBank.load("ui_font7_1");
                    statusImageId = ImageBank.load("ui_status1");
                    titleImageId = ImageBank.load("ui_title1");
                    bg3ImageId = ImageBank.load("ui_bg3");
                    misc4ImageId = ImageBank.load("ui_misc4");
                    textBox.setText("\u60f3\u8ba9\u6b66\u5668\u53d8\u5f3a\uff1f\u627e\u6211\u5c31\u5bf9\u4e86\u3002");
                    textBox.setSize(180, 45);
                    imageLoader.loadAll();
                    break;
                case 17:
                    materialSlot = PlayerData.selectedWeapon;
                    // menuIndex2 still holds the smithy row: 0 for forging, 1 for sockets. Only
                    // the socket view needs the item list.
                    if (menuIndex2 == 1) {
                        materialSlot = PlayerData.selectedWeapon;
                        buildItemList((byte) 17);
                    }
                    menuStep = 0;
                    topIndex = 0;
                    visibleRows = 3;
                    loadForgeImages();
                    textBox.setDefaultColor(16768094);
                    if (menuIndex2 == 1) {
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
                    visibleRows = (byte) Strings.magicItems.length;
                    topIndex = 0;
                    menuIndex2 = 0;
                    misc4ImageId = ImageBank.load("ui_misc4");
                    miscImageId = ImageBank.load("ui_misc3");
                    loadMagicShopImages();
                    textBox.setText("\u6709\u4ec0\u4e48\u9700\u8981\u6211\u5e2e\u52a9\u5c31\u5c3d\u7ba1\u8bf4\u5427\u3002");
                    imageLoader.loadAll();
                    break;
                case 19:
                    initSynthesis();
                    break;
                case 20:
                    initEnchant();
                    break;
                case 21:
                    initStrengthen();
                    break;
                case 22:
                    menuIndex2 = 0;
                    menuStep = 0;
                    visibleRows = 2;
                    misc4ImageId = ImageBank.load("ui_misc4");
                    miscImageId = ImageBank.load("ui_misc3");
                    textBox.setSize(180, 45);
                    textBox.setText("\u6709\u4ec0\u4e48\u9700\u8981\u6211\u5e2e\u52a9\u5c31\u5c3d\u7ba1\u8bf4\u5427\u3002");
                    imageLoader.loadAll();
                    break;
                case 23:
                    initBuyScreen();
                    break;
                case 24:
                    initSellScreen();
                    break;
                case 25:
                    initPurchaseScreen();
                    break;
                case 26:
                    miscImageId = ImageBank.load("ui_misc3");
                    buttonImageId = ImageBank.load("ui_button");
                    menuIndex2 = 0;
                    menuStep = 0;
                    visibleRows = 2;
                    starImageId = ImageBank.load("ui_star");
                    misc4ImageId = ImageBank.load("ui_misc4");
                    textBox.setSize(180, 45);
                    textBox.setText("\u60a8\u80fd\u5e2e\u5fd9\u7684\u8bdd\u5c31\u592a\u597d\u4e86\u3002");
                    // a finished quest is ready to be rewarded
                    if (PlayerData.questIds[1] != -1 && ItemTable.entries[PlayerData.questIds[1] + 1].state == 3) {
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
            screenId = nextScreenId;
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
        // from 1 to 10, so tickCount % n for those n reads 0 both at 2520 and after the restart.
        // The drawing uses tickCount % 6 / 2, which gives 0, 0, 1, 1, 2, 2 px of arrow bob.
        if (tickCount < 2520) {
            tickCount++;
        } else {
            tickCount = 0;
        }
        System.out.println(new StringBuffer("bSound=").append(soundEnabled).append("   ").append(volume).toString());
        switch (screenId) {
            case -19:
                updateIntro();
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
                    ImageBank.clear();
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
                nextScreenId = -5;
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
                    imageLoader.loadNow(screenImageId);
                    // A logo name with no image behind it ends the sequence and starts level 200
                    // in cutscene mode. This is the same exit the -2 key handler takes.
                    if (ImageBank.images[screenImageId] == null) {
                        BattleMenu.currentLevel = 200;
                        nextScreenId = -7;
                        GameTables.cutsceneMode = 1;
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
                        nextScreenId = -7;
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
                drawStageSelect(graphics);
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
                    drawWorldBackground(graphics);
                    graphics.setColor(16777215);
                    // The panel image is loaded here if no screen has loaded it yet.
                    if (miscImageId == -1) {
                        miscImageId = ImageBank.load("ui_misc3");
                        imageLoader.loadAll();
                    }
                    DrawUtil.drawPanel(graphics, miscImageId, 60, 150, 120, 40, 2039593);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(12449791);
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.exitTexts[4])).append("?").toString(), 120, 160, 17);
                    break;
                }
                if (!showEndScreen) {
                    drawMessageScreen(graphics, Strings.exitTexts[1], 160);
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
                    drawMagicShop(graphics);
                }
                if (screenId == 19) {
                    graphics.setClip(0, 0, 240, 320);
                    DrawUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
                    drawItemGrid(graphics);
                    drawMoney(graphics, -100, -10);
                    char[] digits = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
                    String costText = new StringBuffer("-").append(cost / priceDivisor).toString();
                    DrawUtil.drawDigits(graphics, ImageBank.images[digitImageId], 130, lineHeight * 3 + 5 - 10, 1, 2, digits, costText);
                    drawSelectedItem(graphics, 25, 40);
                    DrawUtil.drawPanel(graphics, miscImageId, 30, lineHeight * 5 - 10 + 20, 180, (lineHeight << 2) + 20, 2039593);
                    graphics.setColor(12252926);
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.synthesisTexts[0])).append(Strings.cityNames[cityIndex])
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
                    // numberImage width / 10 is the width of one digit, so a 100 px strip gives 10
                    // px digits.
                    DrawUtil.drawNumber(graphics, numberImageId, quantity, 120, lineHeight * 7 + 20 + 5,
                            ImageBank.images[numberImageId].getWidth() / 10, 1, digitCount, 24);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(Strings.synthesisTexts[2], 120, lineHeight * 7 + 20, 20);
                    // The two arrows bob by 0..2 px with tickCount % 6 / 2, and each is clipped to
                    // half the arrow image height.
                    graphics.setClip(0, lineHeight * 6 - tickCount % 6 / 2 + 8 + 20, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                    graphics.drawImage(ImageBank.images[arrowImageId], 120, lineHeight * 6 - tickCount % 6 / 2 + 8 + 20, 17);
                    graphics.setClip(0, (lineHeight << 3) + tickCount % 6 / 2 + 20, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                    graphics.drawImage(ImageBank.images[arrowImageId], 120,
                            (lineHeight << 3) - ImageBank.images[arrowImageId].getHeight() / 2 + tickCount % 6 / 2 + 20, 17);
                    graphics.setClip(0, 0, 240, 320);
                    if (menuStep == 1) {
                        DrawUtil.drawFrame(graphics, bg3ImageId, 40, 160 - cursor.halfHeight - 5, 160, (cursor.halfHeight << 1) + 10);
                        graphics.setColor(12252926);
                        // The price shown is quantity * 250 * (cityIndex + 1). Two items with
                        // cityIndex 1 cost 2 * 250 * 2 = 1000.
                        graphics.drawString(new StringBuffer("\u9700\u8981\u6d88\u8d39\u94f6\u4e24\uff1a")
                                .append(quantity * 250 * (cityIndex + 1)).toString(), 120, 160 - cursor.halfHeight, 17);
                        graphics.drawString("\u786e\u5b9a\u5417\uff1f", 120, 160, 17);
                    } else if (menuStep == 2) {
                        DrawUtil.drawFrame(graphics, bg3ImageId, 120 - cursor.halfWidth, 160 - cursor.halfHeight / 2 - 5,
                                cursor.halfWidth << 1, cursor.halfHeight + 10);
                        graphics.drawString("\u5408\u6210\u6210\u529f", 120, 160 - cursor.halfHeight / 2, 17);
                    }
                    drawBottomBar(graphics, true);
                    if (menuStep == 0) {
                        drawHint(graphics, 1, 0, 270);
                    }
                }
                if (screenId == 20) {
                    graphics.setClip(0, 0, 240, 320);
                    DrawUtil.drawPanel(graphics, miscImageId, 10, 5, 220, 200, 2039593);
                    if (menuStep == 0) {
                        drawItemGrid(graphics);
                    }
                    // Enchanting is open only when magicLevel is at least cityIndex + 1. Otherwise
                    // a closed notice is drawn.
                    if (PlayerData.magicLevel >= cityIndex + 1) {
                        int offsetX = 20;
                        int offsetY = 33;
                        if (menuStep == 0) {
                            drawSelectedItem(graphics, 25, 33);
                            offsetX = -105;
                            offsetY = -18;
                        }
                        if (menuStep >= 1) {
                            offsetX = -50;
                            offsetY = -40;
                        }
                        drawMoney(graphics, offsetX, offsetY);
                        char[] digits = {'-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
                        String costText = new StringBuffer("-").append(cost / priceDivisor).toString();
                        DrawUtil.drawDigits(graphics, ImageBank.images[digitImageId], offsetX + 230, lineHeight * 3 + 5 + offsetY, 1, 2, digits, costText);
                        drawListCursor(graphics);
                        if (menuStep >= 1) {
                            drawItemInfo(graphics, PlayerData.selectedWeapon, 10, 70, (byte) 1);
                        }
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(12122110);
                        graphics.drawString("\u672a\u5f00\u542f", 120, 110, 17);
                    }
                    drawBottomBar(graphics, true);
                }
                if (screenId == 16) {
                    drawSmithy(graphics);
                }
                if (screenId == 17) {
                    drawForge(graphics);
                }
                if (screenId == 22) {
                    drawShopMenu(graphics);
                }
                if (screenId == 23) {
                    drawShopList(graphics);
                }
                if (screenId == 24) {
                    graphics.setClip(0, 0, 240, 320);
                    drawMoney(graphics, -100, 0);
                    drawSellList(graphics);
                    if (menuStep == 3) {
                        graphics.setClip(0, 0, 240, 320);
                        DrawUtil.drawPanel(graphics, miscImageId, 40, 160 - cursor.halfHeight - 5, 160, 50, 2039593);
                        graphics.setColor(16777215);
                        graphics.drawString("\u6570\u91cf", 120 - cursor.halfWidth + 10, 160 - cursor.halfHeight, 0);
                        DrawUtil.drawArrow(graphics, 120 - cursor.halfWidth / 2 + tickCount % 6 / 2 + 40, 160 - cursor.halfHeight + 7,
                                120 - cursor.halfWidth / 2 + tickCount % 6 / 2 + 8 + 40, 160 - cursor.halfHeight, 14, 5645056, 16777215);
                        DrawUtil.drawArrow(graphics, 120 + cursor.halfWidth / 2 - tickCount % 6 / 2 + 40, 160 - cursor.halfHeight + 7,
                                120 + cursor.halfWidth / 2 - tickCount % 6 / 2 - 8 + 40, 160 - cursor.halfHeight, 14, 5645056, 16777215);
                        graphics.drawString(new StringBuffer().append(quantity).toString(), 160, 160 - cursor.halfHeight, 17);
                        graphics.drawString("\u603b\u4ef7", 120 - cursor.halfWidth + 10, 160, 0);
                        int unitPrice = GameTables.itemData[PlayerData.items[inventory[cursor.index]].typeId][2] / 10;
                        // Same unit price rule as the sale at 1403.
                        if (PlayerData.items[inventory[cursor.index]].typeId >= 26) {
                            unitPrice = GameTables.itemData[PlayerData.items[inventory[cursor.index]].typeId][6] / 10;
                        }
                        graphics.drawString(new StringBuffer().append(quantity * unitPrice).toString(), 160, 160, 17);
                        // The quantity changes from the drawing pass, and only while the dialog is
                        // open.
                        updateSellQuantity();
                    }
                }
                if (screenId == 25) {
                    graphics.setClip(0, 0, 240, 320);
                    DrawUtil.drawPanel(graphics, miscImageId, 10, 0, 220, 250, 2039593);
                    drawMoney(graphics, -10, -40);
                    drawItemInfo(graphics, shopItemId, 10, 40, (byte) 1);
                    drawBottomBar(graphics, true);
                    GameItem item = new GameItem((byte) shopItemId, 1);
                    drawItemIcon(graphics, item, 0, 0);
                    drawItemStats(graphics, item, 1, -55);
                }
                if (screenId == 26) {
                    drawQuest(graphics);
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
                graphics.drawImage(ImageBank.images[menuArrowImageIds[0]], 71, 288, 24);
                graphics.drawImage(ImageBank.images[menuArrowImageIds[1]], 77 + ImageBank.images[menuTextImageId].getWidth(), 288, 20);
                // the menu labels are stacked in one image: clip to the selected one
                graphics.setClip(0, 283, 240, ImageBank.images[menuTextImageId].getHeight() / Strings.menuLabels.length);
                // One label row is image height / menuLabels.length. With a 300 px image and 10
                // labels a row is 30 px. Option 3 is drawn at 283 - 90 = 193, which lines its row
                // up with the clip starting at y 283. The value of the option decides the row, not
                // its position in mainMenuOptions.
                graphics.drawImage(ImageBank.images[menuTextImageId], 74,
                        283 - mainMenuOptions[mainMenuIndex] * ImageBank.images[menuTextImageId].getHeight() / Strings.menuLabels.length, 20);
                game.paintOverlay(graphics);
                if (menuStep == 1) {
                    DrawUtil.drawPanel(graphics, miscImageId, 0, 120, 240, 70, 2039593);
                    textBox.drawPage(graphics, 10, 126, 17, -1, true);
                    drawSoftKey(graphics, 0, 216, 190, (byte) 1);
                    drawSoftKey(graphics, 0, 216, 190, (byte) 2);
                }
                break;
            case -5:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 120, 160, 17);
                drawSoftKey(graphics, 0, 216, 296, (byte) 1);
                drawSoftKey(graphics, 0, 216, 296, (byte) 2);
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
                    DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0, fadeCounter);
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f", 120, 152, 33);
                drawSoftKey(graphics, 0, 216, 320, (byte) 1);
                drawSoftKey(graphics, 0, 216, 320, (byte) 2);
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
                break;
            case 1:
            case 4: {
                if (inGame) {
                    drawWorldBackground(graphics);
                }
                DrawUtil.drawPanel(graphics, miscImageId, 80, lineHeight * 5 - 8 - 30, 80, lineHeight + 15, 2039593);
                graphics.setColor(16768094);
                String title = Strings.menuLabels[3];
                if (screenId == 4) {
                    title = Strings.menuLabels[10];
                }
                graphics.setColor(16777215);
                graphics.drawString(title, 120, lineHeight * 5 - 30, 17);
                DrawUtil.drawPanel(graphics, miscImageId, 10, lineHeight * 5 - 7 - 30 + 40, 220, lineHeight * 12 + 5, 2039593);
                textBox.drawPage(graphics, 30, lineHeight * 5 - 5 - 30 + 45, 17, pageIndex, true);
                if (textBox.pageCount() > 1) {
                    graphics.drawString(new StringBuffer(String.valueOf(pageIndex + 1)).append(" / ").append(textBox.pageCount())
                            .toString(), 120, 294 + (14 - lineHeight) / 2, 17);
                    DrawUtil.drawArrow(graphics, 82 - tickCount % 6 / 2, 300, 90 - tickCount % 6 / 2, 293, 14, 5645056, 16777215);
                    DrawUtil.drawArrow(graphics, 158 + tickCount % 6 / 2, 300, 150 + tickCount % 6 / 2, 293, 14, 5645056, 16777215);
                }
                if (!inGame) {
                    drawSoftKey(graphics, 0, 216, 320, (byte) 2);
                }
                break;
            }
            case 2:
                drawVolumeScreen(graphics);
                break;
            case 3:
                if (game.fadeLevel == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    boolean pageDone = textBox.drawPage(graphics, 20, 60, 20, pageIndex, false);
                    // The bottom label appears only on the last page, or once drawPage reports the
                    // page done. The last page uses a different label from the earlier ones.
                    if (pageIndex < textBox.pageCount() - 1 && !pageDone) {
                        break;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    String label = "\u5f00\u59cb\u6e38\u620f";
                    if (pageIndex < textBox.pageCount() - 1) {
                        label = "\u4e0b\u4e00\u9875";
                    }
                    // Anchor 40 is BOTTOM|RIGHT, which puts the label in the lower-right corner.
                    graphics.drawString(label, 235, 315, 40);
                }
                break;
            case 5:
                drawCharacterScreen(graphics);
                break;
            case 6: {
                drawWorldBackground(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ImageBank.images[titleImageId], 120, lineHeight * 3, 17);
                graphics.setClip(120 - ImageBank.images[font7ImageId].getWidth() / 2 - 10, lineHeight * 3 + 5,
                        ImageBank.images[titleImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
                graphics.drawImage(ImageBank.images[font7ImageId], 120 + ImageBank.images[titleImageId].getWidth() / 2 - 10, lineHeight * 3 + 5, 24);
                int digitCount = 1;
                if (PlayerData.talentPoints < 10) {
                    digitCount = 1;
                } else if (PlayerData.talentPoints < 100) {
                    digitCount = 2;
                }
                DrawUtil.drawNumber(graphics, numberImageId, PlayerData.talentPoints, 125, lineHeight * 3 + 5,
                        ImageBank.images[numberImageId].getWidth() / 10, 1, digitCount, 20);
                DrawUtil.drawPanel(graphics, miscImageId, 122, 80, 110, 168, 2039593);
                drawListCursor(graphics);
                drawScrollBar(graphics, 174, 100, 110);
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
                drawItemScreen(graphics);
                break;
            case 8:
                drawEquipmentScreen(graphics);
                break;
            case 9:
                drawWorldBackground(graphics);
                drawShopList(graphics);
                break;
            case 10:
                drawTaskScreen(graphics);
                break;
            case 11:
                drawSystemMenu(graphics);
                break;
            case 12:
                drawPauseMenu(graphics);
                break;
            case 14:
                DrawUtil.drawPanel(graphics, miscImageId, 122, 28, 110, 168, 2039593);
                drawListCursor(graphics);
                drawScrollBar(graphics, 171, 48, 100);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
                graphics.setClip(0, 0, 240, 320);
                textBox.drawPage(graphics, 35, 320 - (lineHeight << 1), 20, -1, true);
                break;
            case 21:
                drawStrengthen(graphics);
                break;
            case 56:
                cutscene.paint(graphics);
                break;
            case 57:
                graphics.setClip(0, 0, 240, 320);
                DrawUtil.drawPanel(graphics, miscImageId, 10, 30, 220, 250, 2039593);
                if (saveState == 0) {
                    textBox.drawAll(graphics, 20, 60);
                    break;
                }
                if (saveState == 1) {
                    graphics.setColor(16777215);
                    graphics.drawString(Strings.savingTexts[0], 120, 160, 17);
                }
                break;
            case 58:
                game.paint(graphics);
                DrawUtil.drawPanel(graphics, miscImageId, 0, 110, 240, 60, 2039593);
                graphics.setColor(16768094);
                graphics.drawString("\u662f\u5426\u79bb\u5f00\u6b64\u5730\uff1f", 120, 120, 17);
                drawSoftKey(graphics, 0, 216, 180, (byte) 1);
                drawSoftKey(graphics, 0, 216, 180, (byte) 2);
                break;
            default:
                break;
        }
        // The popup and then the message box are drawn after the screen, so they appear above it.
        if (game != null && game.popup != null) {
            game.popup.paint(graphics);
        }
        MessageBox.paint(graphics, miscImageId, 16768094);
        // Fades are drawn last, over the popup and the message box, and only outside gameplay.
        if (!inGame) {
            if (game.fadeLevel != 0) {
                DrawUtil.drawFade(graphics, 0, 0, 240, 320, game.fadeColor, game.fadeLevel);
            }
            if (fadeCounter != 0) {
                DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0, fadeCounter);
                return;
            }
        } else if (GameTables.cutsceneMode == 1) {
            // letterbox bars with the skip label
            graphics.setColor(0);
            // Two 50 px bars cover y 0..50 and 270..320 of the 320 px screen. The skip label sits
            // in the lower bar.
            graphics.setClip(0, 0, 240, 50);
            graphics.fillRect(0, 0, 240, 50);
            graphics.setClip(0, 270, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
            // The skip label is white except on frames where skipBlink is 40. On those frames the
            // color stays black on the black bar, which makes the label blink.
            if (game.skipBlink != 40) {
                graphics.setColor(16777215);
            }
            graphics.drawString("\u8df3\u8fc7", 235, 315, 40);
        }
    }
}
