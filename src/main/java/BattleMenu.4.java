import java.util.Enumeration;
import java.util.Vector;

// 游戏核心类 — 战斗/菜单/世界管理
public final class BattleMenu {

    World world;
    private GameCanvas gameConfig;
    Vector eventQueue = new Vector();
    private long[] timestamps = new long[2];

    private boolean messageDone = false;
    private byte dialogChoice = 0;
    private int fontHandle = -1;
    private int prevItemCol = -1;
    private int hintTicks = 0;
    int comboState2;
    private int listIndex = 0;
    private int[] listTypes;
    boolean autoFire;
    int actionCount;
    private int focusIndex;
    private int idleTicks;
    private int boundsMode = 0;
    private int flagN = 0;
    NoticeQueue activeView;
    private int activeCount;
    private int[] activeIndices;
    private int dialogueIndexA;
    private int pendingSlot;
    private int menuPage;
    private int[] itemData;
    private int menuCursor;
    private short costScaled;
    private int optionTotal;
    private byte hasTextButton;
    private int cooldown3;
    private byte busyState;
    private static int cooldownA;
    private static int cooldownB;

    // 全局游戏状态
    public static int[] slots = new int[4];
    public static int counter;
    public static byte alertLevel;
    public static short cameraX;
    public static byte currentLevel2;
    public static byte mode;
    public static byte[] buffer;
    public static byte[] imageData;
    public static byte bossSpawned;
    public static int levelTag;
    public static int footerImage;
    public static byte attackFlag;
    public static int attackStage;
    public static boolean hasInput;       // 输入标志
    public static int targetIndex;
    /**
     * Holds four direction codes (0 up, 1 right, 2 down, 3 left), most recent first, with -1
     * filling the empty slots at the end.
     */
    public static byte[] gridBytes;       // 方向键输入队列
    public static short lastLevel;
    public static short currentLevel;
    public static short cameraX2;

    public static int[] pageBuffer;
    public static int[] pendingIds;
    public static int[] comboCounts;

    private static int imageIndex;
    private static byte actionMode = -1;
    private static short bonusState;
    private static short bonusTimer;
    private static byte comboState;
    private static byte comboStep;
    private static short comboIndex;
    private static byte defaultColor;
    /**
     * Id of the screen this object is showing; handleKey dispatches on it, and flashTimer holds
     * the requested screen, which equals attackRange when no change is pending.
     */
    protected int attackRange;
    protected int flashTimer;
    protected int pendingTarget;
    static byte lastSlot;
    static int[] affectedIds;
    static byte frameCounter;
    private static int paletteIndex;
    static boolean fireReady;
    static short burstIndex;
    static boolean attackFlag2;
    static byte lastFlag;

    public final void handleKey(int code) {
        if (attackStage > 0 && attackRange != 45) {
            handleFunctionKey(code);
        } else if (code == 11 && GameTables.exitPrompt == 1 && attackRange != 40) {
            GameCanvas.selectedSlot = -7;
            GameCanvas.inGame = false;
            GameCanvas.nextScreen = -6;
            GameTables.exitPrompt = 0;
        }

        // 按当前界面分发按键
        switch (attackRange) {
            case 41:  // 游戏主界面 → 功能键处理
                handleFunctionKey(code);
                break;

            case 53:
                handleMenuKey(code);
                break;

            case 43:
                cycleSelection(code);
                break;

            case 48:
                if (GameCanvas.selectedSlot == 0) {
                    switch (code) {
                        case 2: // 上
                            // Moves up with wraparound, since adding count-1 equals subtracting 1
                            // modulo count: with five entries, cursor 0 becomes 4. itemData[0] is
                            // the entry count and must be above zero.
                            menuCursor = (menuCursor + (itemData[0] - 1)) % itemData[0];
                            if (hasTextButton != 0) {
                            } else if (menuCursor > 0) {
                                optionTotal = itemData[menuCursor];
                            } else {
                                optionTotal = -1;
                            }
                            // With a text button, the last row is the special entry (optionTotal
                            // -1) and row r maps to itemData[r+1]; without one, row 0 is special
                            // and row r maps to itemData[r].
                            if (hasTextButton == 1) {
                                if (menuCursor == itemData[0] - 1) {
                                    optionTotal = -1;
                                } else {
                                    optionTotal = itemData[menuCursor + 1];
                                }
                            }
                            break;

                        case 5: // 确认
                        case 10:
                            // Row 0 without a text button starts a dialogue and requests screen
                            // 45; pendingSlot -1 makes refreshMenu skip the scene playback.
                            if (hasTextButton == 0 && menuCursor == 0) {
                                dialogueIndexA = DialogueTable.lookup(lastLevel, costScaled);
                                pendingSlot = -1;
                                flashTimer = 45;
                            } else if (hasTextButton != 1 || menuCursor != itemData[0] - 1) {
                                if (optionTotal < 25) {
                                    if (ItemTable.items[optionTotal].kind == 1) {
                                    } else {
                                        ItemTable.items[optionTotal].getClass();
                                    }
                                }
                            } else {
                                flashTimer = 41;
                            }
                            break;

                        case 8: // 下
                            // Moves down with wraparound; the row-to-item mapping below must match
                            // the up branch.
                            menuCursor = (menuCursor + 1) % itemData[0];
                            if (hasTextButton != 0) {
                            } else if (menuCursor > 0) {
                                optionTotal = itemData[menuCursor];
                            } else {
                                optionTotal = -1;
                            }
                            if (hasTextButton == 1) {
                                if (menuCursor == itemData[0] - 1) {
                                    optionTotal = -1;
                                } else {
                                    optionTotal = itemData[menuCursor + 1];
                                }
                            }
                            break;
                    }

                    if (code == 11) {
                        flashTimer = 41;
                    }
                }
                break;

            case 50:
                // Keys are ignored until hintTicks reaches 30.
                if (hintTicks >= 30) {
                    flashTimer = 41;
                    // An effect plays only when the level, the first task id and the
                    // not-yet-obtained item all match one pair; otherwise the screen returns to 40
                    // with the level and target cleared.
                    if (currentLevel == 1) {
                        EffectPlayer.play(33);
                    } else if (currentLevel == 25 && PlayerData.taskIds[0] == 25 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(11);
                    } else if (currentLevel == 36 && PlayerData.taskIds[0] == 26 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(6);
                    } else if (currentLevel == 57 && PlayerData.taskIds[0] == 28 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 67 && PlayerData.taskIds[0] == 29 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(6);
                    } else if (currentLevel == 78 && PlayerData.taskIds[0] == 30 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 90 && PlayerData.taskIds[0] == 31 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(5);
                    } else if (currentLevel == 15 && PlayerData.taskIds[0] == 24 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(3);
                    } else if (currentLevel == 46 && PlayerData.taskIds[0] == 27 && !ItemTable.isObtained(PlayerData.taskIds[0])) {
                        EffectPlayer.play(5);
                    } else {
                        flashTimer = 40;
                        currentLevel = 0;
                        targetIndex = -1;
                    }
                    fontHandle = -1;
                    prevItemCol = -1;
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
                        if (pendingTarget == 46) {
                            flashTimer = 46;
                        } else {
                            flashTimer = 41;
                        }
                        // actionMode 0 is resolved once: 1 for the first choice, 23 for the other.
                        if (actionMode == 0) {
                            if (dialogChoice == 1) {
                                actionMode = 1;
                            } else {
                                actionMode = 23;
                            }
                        }
                        break;
                }
                break;

            case 52:
                switch (code) {
                    case 9:
                    case 11:
                        flashTimer = 41;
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
                                    flashTimer = 40;
                                    targetIndex = -1;
                                    currentLevel = 0;
                                    break;

                                case 7:
                                    release();
                                    GameCanvas.selectedSlot = -7;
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
                        gameConfig.coins++;
                        break;

                    case 10:
                        refreshMenu();
                        break;
                }
                break;

            case 59:
            case 61:  // 排行榜
            case 60:
                switch (code) {
                    case 11:
                        if (attackRange == 60 || attackRange == 61) {
                            flashTimer = 42;
                        } else if (attackRange == 59) {
                            flashTimer = 41;
                        }
                        break;

                    case 5:
                    case 10:
                        if (attackRange == 60) {
                            // Gold is checked before it is taken, so this never drives it
                            // negative; on success the player unit's chainTimer is set to maxHp[0]
                            // and energy is set to its maximum.
                            if (PlayerData.gold >= 20000) {
                                PlayerData.gold -= 20000;
                                flashTimer = 41;
                                GameCanvas.game.world.units[GameCanvas.game.world.playerIndex].chainTimer = PlayerData.maxHp[0];
                                PlayerData.energy[0] = PlayerData.maxEnergy[0];
                                setUnitAction(world.playerIndex, (byte) 2);
                            } else {
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.names[40])).append("不够").toString());
                            }
                        } else if (attackRange == 59) {
                            if (PlayerData.gold >= 50000) {
                                PlayerData.gold -= 50000;
                                MessageBox.show("激活等级上限");
                                flashTimer = 41;
                                GameTables.levelCapActivated = 1;
                            } else {
                                MessageBox.show(new StringBuffer(String.valueOf(Strings.names[40])).append("不够").toString());
                            }
                        } else if (attackRange == 61) {
                            // The chooser gets a one-entry list, with its value set from
                            // comboCounts[2].
                            String[] arr = new String[1];
                            int ci = 0;
                            arr[ci] = "排行榜";
                            GameCanvas.chooser.setItems(arr, 1, 1024);
                            GameCanvas.chooser.setValue(0, comboCounts[2]);
                        }
                        break;
                }
                break;
        }

        // 小于40的值表示要切换到的画面
        if (flashTimer < 40) {
            GameCanvas.nextScreen = flashTimer;
            // Restoring flashTimer to the current screen makes the switch one-shot, so the next
            // key does not send the same request again.
            flashTimer = attackRange;
        }
    }

    public final void removeSkillSlot(int dir) {
        // 移除松开的方向键 — 将其从 gridBytes 队列中删除并前移
        int target = -1;
        int val;
        // Works on the main screen, or on any screen while attackStage is 1.
        if (attackRange == 41 || attackStage == 1) {
            // This mapping must match the one in handleFunctionKey, or a released key would miss
            // its queue entry.
            switch (dir) {
                case 2: // Up
                    val = 0;
                    break;
                case 4: // Left
                    val = 3;
                    break;
                case 6: // Right
                    val = 1;
                    break;
                case 8: // Down
                    val = 2;
                    break;
                default:
                    val = target;
                    break;
            }

            if (val != -1) {
                int ri = 0;
                while (ri < 4) {
                    if (gridBytes[ri] == val) {
                        break;
                    }
                    ri++;
                }

                // Closes the gap so the queue keeps its order: releasing Up from [1,0,3,-1] gives
                // [1,3,-1,-1].
                while (ri < 3) {
                    gridBytes[ri] = gridBytes[ri + 1];
                    ri++;
                }

                gridBytes[3] = -1;
            }
        }
    }

    private void resetState() {
        // 重置战斗状态 — 加载界面图片、清理提示、重置计时
        GameCanvas.selectedSlot = 7;
        menuPage = 0;
        boundsMode = 0;
        GameCanvas.buttonImageId = ImageBank.load("ui_button");
        GameCanvas.miscImageId = ImageBank.load("ui_misc3");
        GameCanvas.imageLoader.flush();
        // Only level 1 grants item 38 and keeps flagN at 0.
        if (currentLevel != 1) {
            flagN = 1;
        } else {
            flagN = 0;
            Item le = new Item((byte) 38, 1);
            le.amount = 1;
            PlayerData.addItem(le);
        }

        bossSpawned = 0;
        if (world.units != null) {
            world.units[world.playerIndex].moveType = 0;
        }

        cooldownA = 0;
        cooldownB = 0;
        cooldown3 = 0;
        comboIndex = 0;
        comboState = 0;
        comboStep = 0;
        bonusTimer = -1;
        bonusState = -1;

        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = 0;
        }
        // The loading image is loaded only once; -1 marks it as not loaded yet.
        if (imageIndex == -1) {
            imageIndex = ImageBank.load("loading");
            GameCanvas.imageLoader.flush();
        }

        comboState2 = 0;
        actionCount = 0;
        focusIndex = 0;
        idleTicks = 0;
        NoticeQueue gq = activeView;
        Enumeration en = gq.notices.elements();
        while (en.hasMoreElements()) {
            Actor p = (Actor) en.nextElement();
            if (p.finished) {
                gq.notices.removeElementAt(gq.notices.indexOf(p));
            }
        }

        // Each of the two timestamps is taken only when its attribute (10 or 11) is positive.
        for (int i = 0; i < timestamps.length; i++) {
            if (PlayerData.attributes[i + 10] > 0) {
                timestamps[i] = System.currentTimeMillis();
            }
        }
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setSize(220, 110);
        // White text (0xFFFFFF).
        GameCanvas.textBox.setColor(16777215);
        gameConfig.coins = 0;
        // nextInt(length) picks an index from 0 to length-1, so the tips array must not be empty.
        GameCanvas.textBox.setText(Strings.tips[RandomUtil.nextInt(Strings.tips.length)]);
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
    private static void compactSkillQueue() {
        // 压缩方向队列 — 去除与队首重复的方向
        for (int i = 3; i > 0; i--) {
            if (gridBytes[i] == gridBytes[0]) {
                for (int i2 = i; i2 < 3; i2++) {
                    gridBytes[i2] = gridBytes[i2 + 1];
                }
                gridBytes[3] = -1;
            }
        }

    }

    private void handleFunctionKey(int code) {
        // 游戏中功能键处理器（攻击/移动/技能）
        if (attackRange == flashTimer || attackStage >= 0) {
            if (busyState == 0) {
                if (GameCanvas.selectedSlot == 0) {
                    // Stage 3 accepts only key 7 and stage 4 only key 9; each is cleared to -1
                    // once its key is handled.
                    if (attackStage == 3 && code != 7) {
                        MessageBox.show(Strings.hints[14]);
                    } else if (attackStage == 4 && code != 9) {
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

                                if (attackStage < 2) {
                                    // A direction is queued only in these player states; shifting
                                    // right drops the oldest entry in slot 3, and
                                    // compactSkillQueue then removes the older copy of the same
                                    // direction.
                                    if (world.units[world.playerIndex].state == 2 || world.units[world.playerIndex].state == 3 || world.units[world.playerIndex].state == 4 || world.units[world.playerIndex].state == 7 || world.units[world.playerIndex].state == 8 || world.units[world.playerIndex].state == 9 || world.units[world.playerIndex].state == 5 || world.units[world.playerIndex].state == 10) {
                                        i2 = 3;
                                        while (i2 > 0) {
                                            gridBytes[i2] = gridBytes[i2 - 1];
                                            i2--;
                                        }

                                        gridBytes[0] = (byte) i;
                                        compactSkillQueue();
                                    }
                                }
                                break;

                            case 5:
                                if (attackStage == 2 || attackStage == 0) {
                                    if (!autoFire && world.units[world.playerIndex].state != 10 && world.units[world.playerIndex].state != 11 && world.units[world.playerIndex].state != 5 && currentLevel != 0 && world.units[world.playerIndex].chainTimer > 0) {
                                        if (world.units[world.playerIndex].state != 2 && world.units[world.playerIndex].state != 3) {
                                            // In state 4, each press advances the combo step up to
                                            // defaultColor, but only after attackFlag has been set
                                            // again, because it is cleared here.
                                            if (world.units[world.playerIndex].state == 4 && currentLevel2 < defaultColor && attackFlag > 0) {
                                                attackFlag = 0;
                                                currentLevel2++;
                                                // The shift binds looser than the minus, so this is
                                                // 5 + facing + 2*(step-1): facing 1 at step 3 gives
                                                // animation 10.
                                                world.units[world.playerIndex].setAnimation(5 + world.units[world.playerIndex].getFacing() + (currentLevel2 - 1 << 1));
                                                // tick -1 restarts the unit's action timing from the
                                                // new animation.
                                                world.units[world.playerIndex].tick = -1;
                                                messageDone = true;
                                            }
                                        } else {
                                            // From state 2 or 3, a press starts action 4 at combo
                                            // step 1.
                                            setUnitAction(world.playerIndex, (byte) 4);
                                            world.units[world.playerIndex].tick = -1;
                                            currentLevel2 = 1;
                                            attackFlag = 0;
                                        }
                                    }
                                    hasInput = true;
                                }
                                break;

                            case 7:
                                if (attackStage <= 2 && attackStage != 0) {
                                    break;
                                }

                                if (currentLevel != 0 && world.units[world.playerIndex].chainTimer > 0 && (world.units[world.playerIndex].state == 2 || world.units[world.playerIndex].state == 3 || world.units[world.playerIndex].state == 4)) {
                                    // The cost is 10% of max energy plus a base cost, reduced by
                                    // attribute 2 times its discount, in percent, with integer
                                    // division. With max 200 and base 5 the cost is 25; with
                                    // attribute 2 and discount 10 it becomes 25 - 25*20/100 = 20.
                                    int i3 = PlayerData.maxEnergy[0] * 10 / 100 + PlayerData.baseCost[0];
                                    if (PlayerData.energy[0] >= i3 - i3 * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 100) {
                                        currentLevel2 = 0;
                                        setUnitAction(world.playerIndex, (byte) 7);
                                        world.units[world.playerIndex].tick = -1;
                                        // On level 1 the cost is still checked but never deducted.
                                        if (currentLevel != 1) {
                                            PlayerData.energy[0] -= i3 - i3 * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 100;
                                        }
                                    }
                                }

                                if (attackStage == 3) {
                                    attackStage = -1;
                                }
                                hasInput = true;
                                break;

                            case 9:
                                if (attackStage <= 2 && attackStage != 0) {
                                    break;
                                }

                                if (world.units[world.playerIndex].chainTimer > 0 && currentLevel != 0 && !fireReady && (world.units[world.playerIndex].state == 2 || world.units[world.playerIndex].state == 3 || world.units[world.playerIndex].state == 4 || world.units[world.playerIndex].state == 7)) {
                                    lastSlot = PlayerData.currentSkillSet;
                                    lastFlag = (byte) world.units[world.playerIndex].getFacing();
                                    // Returning here also skips clearing attackStage 4 below.
                                    if (PlayerData.skillSets == null || lastSlot < 0 || PlayerData.skillSets[lastSlot].skillIds == null || PlayerData.skillSets[lastSlot].skillIds[0] <= -1) {
                                        return;
                                    }

                                    i2 = 0;
                                    frameCounter = 0;
                                    switch (PlayerData.skillSets[lastSlot].skillIds[0]) {
                                        case 9:
                                            if (fireReady) {
                                                Sprite.lastTime = System.currentTimeMillis();
                                                return;
                                            }
                                            // The skill cost is a per-skill rate (22, 25, 20 or
                                            // 30) times the level stored for that skill id.
                                            i2 = 22 * PlayerData.skillSets[lastSlot].skillLevels[PlayerData.skillSets[lastSlot].skillIds[0]];
                                            break;

                                        case 10:
                                            i2 = 25 * PlayerData.skillSets[lastSlot].skillLevels[PlayerData.skillSets[lastSlot].skillIds[0]];
                                            world.units[world.playerIndex].frameTimer = 5;
                                            // i is reused here as the count of units written to
                                            // affectedIds; affectedIds needs room for up to
                                            // activeCount entries.
                                            i = 0;
                                            // 收集屏幕内可被命中的敌方单位
                                            for (int i5 = activeCount - 1; i5 >= 0; i5--) {
                                                int i4 = activeIndices[i5];
                                                // Only units of types 6 to 35, 272 to 281 or 293 are
                                                // considered.
                                                if (world.units[i4].type >= 6 && world.units[i4].type <= 35 || world.units[i4].type >= 272 && world.units[i4].type <= 281 || world.units[i4].type == 293) {
                                                    // A unit counts when its bounds, enlarged by 50,
                                                    // overlap the 240x320 view and its state is neither
                                                    // 0 nor 1.
                                                    if (RandomUtil.overlap(world.units[i4].getBounds(50), new int[]{world.camera.viewX, world.camera.viewY, 240, 320}) == 1 && world.units[i4].state != 0 && world.units[i4].state != 1) {
                                                        affectedIds[i++] = i4;
                                                    }
                                                }
                                            }

                                            frameCounter = -1;
                                            paletteIndex = 0;
                                            break;

                                        case 11:
                                            i2 = 20 * PlayerData.skillSets[lastSlot].skillLevels[PlayerData.skillSets[lastSlot].skillIds[0]];
                                            world.units[world.playerIndex].frameTimer = 5;
                                            break;

                                        case 12:
                                            i2 = 30 * PlayerData.skillSets[lastSlot].skillLevels[PlayerData.skillSets[lastSlot].skillIds[0]];
                                            world.units[world.playerIndex].frameTimer = 0;
                                            burstIndex = 0;
                                            break;
                                    }

                                    if (currentLevel != 1 && PlayerData.energy[0] * 0 < i2 * (i2 * PlayerData.attributes[2] * GameTables.costDiscounts[2] / 1) * 0) {
                                        activeView.addNotice("气力不足");
                                    } else {
                                        if (currentLevel * 0 != 1) {
                                            PlayerData.energy[0] -= (i2 - i2 * PlayerData.attributes[2] * GameTables.costDiscounts[2] * 0) * 0;
                                        }
                                        currentLevel2 = 0;
                                        setUnitAction(world.playerIndex, (byte) 8);
                                        world.units[world.playerIndex].tick = -1;
                                    }
                                }

                                if (attackStage == 4) {
                                    attackStage = -1;
                                }
                                break;

                            case 10:
                                if (attackStage <= 0 || attackStage > 2) {
                                    if (currentLevel != 2) {
                                        if (world.units[world.playerIndex].chainTimer > 0 && world.units[world.playerIndex].state != 4 && world.units[world.playerIndex].state != 7 && world.units[world.playerIndex].state != 8 && world.units[world.playerIndex].state != 9 && world.units[world.playerIndex].state != 10) {
                                            // The direction queue is cleared so that no held
                                            // direction carries over into screen 5.
                                            int i5 = 0;
                                            while (i5 < gridBytes.length) {
                                                gridBytes[i5] = -1;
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
                                if (attackStage < 2 && currentLevel > 2 && currentLevel <= 90 && !GameTables.menuLocked) {
                                    GameCanvas.nextScreen = 56;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    private void refreshMenu() {
        // 决定对话结束后返回的界面，并释放临时图片
        if (pendingTarget != 46 && pendingTarget != 41) {
            if (pendingTarget == 48) {
                // Row 0 only closes the menu; item rows use descriptions indexed from
                // optionTotal-1, so optionTotal must be at least 1 here.
                if (menuCursor != 0) {
                    if (ItemTable.items[optionTotal].kind == 1) {
                        if (Strings.descriptions[optionTotal - 1] == "") {
                            flashTimer = 41;
                            useItem(optionTotal);
                        } else {
                            flashTimer = 41;
                        }
                    } else if (ItemTable.items[optionTotal].kind == 3) {
                        if (ItemTable.items[optionTotal].stock == 0 || Strings.descriptions[optionTotal - 1] == "") {
                            flashTimer = 41;
                            useItem(optionTotal);
                        } else {
                            flashTimer = 41;
                        }
                    }
                } else {
                    flashTimer = 41;
                }
            }
        } else if (pendingSlot > -1 && pendingSlot < 20) {
            EffectPlayer.playScene(pendingSlot);
            flashTimer = 46;
        } else {
            flashTimer = pendingTarget;
        }
        // Every pending image is unloaded and its slot set to -1 before collect runs, so it can be
        // freed; the font is reloaded afterwards.
        for (int i = 0; i < pendingIds.length; i++) {
            ImageBank.unload(pendingIds[i]);
            pendingIds[i] = -1;
        }
        ImageBank.collect();
        GameCanvas.font1ImageId = ImageBank.load("ui_font1");
        GameCanvas.imageLoader.flush();
    }
}
