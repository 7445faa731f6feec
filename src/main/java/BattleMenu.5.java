import java.util.Vector;

public final class BattleMenu {

    Controller controller;
    int stageId;
    private GameCanvas canvas;
    World world;
    public static int[] slots = new int[4];
    private static int[] timers;
    public static byte cursorStyle;
    public static byte[] imageData;
    public static byte[] backgroundImage;
    public static int counter;
    public static boolean movable;
    public static byte[] paletteData;
    public static byte cursorX;
    public static byte[] mapData;
    public static byte cursorY;
    public static short regionStart;
    public static short regionEnd;
    public static short regionSize;
    public static byte groupIndex;
    public static int inputMode;
    private int boundsMode = 0;
    private int menuState = 0;
    private int pendingFlag = 0;
    private int lastItem = -1;
    private int lastIndex = -1;
    protected int screenCode;
    protected int flashTimer;
    private int menuMode;
    public static short currentLevel;
    public static int pendingLevel;
    private int activeCount;
    private int[] activeIndices;
    public static byte[] gridBytes;
    private int[] itemData;
    private int menuCursor;
    private int speakerIndex;
    private int selectedQuest;
    private int optionTotal;
    private byte hasTextButton;
    public static int cooldown;
    private int offsetX;
    public static byte partIndex;
    public int fillColor;
    private int[] dialogArgs;
    private String[] dialogLines;
    private long choiceTime = 0L;
    Vector eventQueue = new Vector();
    public static boolean hasPendingAnimations;
    private int[] actionSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static int[] stageStats;
    private int fontHandle = -1;
    private int prevItemCol = -1;
    private int hintTicks = 0;
    private int elapsed = 0;
    static boolean paused;
    private int activeTarget = -1;
    private int alpha = 100;
    static byte lastFlag;

    /**
     * A non-zero selectedSlot freezes the simulation. Positive values count down and copy menuMode
     * into flashTimer on reaching 1; negative values count up toward 0. Only at 0 does the frame
     * step.
     */
    private void updateFrame() {
        if (GameCanvas.selectedSlot > 0) {
            if (--GameCanvas.selectedSlot == 1) {
                flashTimer = menuMode;
            }
        } else if (GameCanvas.selectedSlot < 0) {
            GameCanvas.selectedSlot++;
        } else if (activeTarget <= -1 || alpha <= 31 || GameCanvas.frameCounter % 2 != 0) {
            // while a strong target effect is active, every other frame is skipped
            if (cooldown > 0) {
                if (--cooldown > 0) {
                    // Screen shake offset: frameCounter % 4 minus 2 gives -2..1, -2 is folded to
                    // 0, and the result is doubled. For frames 4k..4k+3 the offset is 0, -2, 0, 2
                    // (for a non-negative frameCounter), and it returns to 0 when cooldown runs
                    // out.
                    offsetX = GameCanvas.frameCounter % 4 - 2;
                    if (offsetX == -2) {
                        offsetX = 0;
                    }
                    offsetX <<= 1;
                } else {
                    offsetX = 0;
                }
            }
            // Screen code 55 skips effect updates for this frame.
            if (screenCode != 55) {
                EffectPlayer.update();
            }
            collectVisible();
            updateBullets();
            if (hasPendingAnimations) {
                // Actors in state 0 fire no attacks.
                for (int i = activeCount - 1; i >= 0; --i) {
                    int act = activeIndices[i];
                    if (world.actors[act].state != 0) {
                        if (world.actors[act].state == 6) {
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
            for (o = world.actorCount - 1; o >= 0; --o) {
                int oo = activeIndices[o];
                if ((world.actors[oo].state == 3) && (world.actors[oo].lastStateArg > -1) && (!moveTowards(oo,
                        world.waypoints[world.actors[oo].lastStateArg].x, world.waypoints[world.actors[oo].lastStateArg].y,
                        world.actors[oo].fallSpeed, true))) {
                    if (matchesTypeFlag(world.waypoints[world.actors[oo].lastStateArg].flags, 1)) {
                        applyEvent(world.waypoints[world.actors[oo].lastStateArg], findTargetIndex(
                                world.waypoints[world.actors[oo].lastStateArg], oo, -1), -1);
                    }
                    world.actors[oo].lastStateArg = world.waypoints[world.actors[oo].lastStateArg].next;
                }
                if (world.actors[oo].type == 393) {
                    scatterEntity(oo);
                }
            }
            // The camera follows only once timers[0] has run out and boundsMode is 0.
            if (timers[0] <= 0) {
                if (boundsMode == 0) {
                    world.camera.update();
                }
            }
            // Input modes 0 and 5 give no direct player movement.
            if (inputMode != 0 && inputMode != 5) {
                stepCommandedMove();
            }
            // Waits until the actor whose uid is lastItem reaches state 0, then plays effect
            // lastIndex and clears the flag.
            if (pendingFlag == 1) {
                for (o = activeCount - 1; o >= 0; --o) {
                    int act = activeIndices[o];
                    if ((world.actors[act].uid == lastItem) && (world.actors[act].state == 0)) {
                        pendingFlag = 0;
                        EffectPlayer.play(lastIndex);
                    }
                }
            }
            // Collisions are resolved after all movement in this frame, so they see the final
            // positions.
            if ((inputMode != 0) || (menuState == 1) || (StoryState.mode == 1)) {
                resolveCollisions();
            }
        }
    }

    /**
     * itemData[0] is one more than the number of quest ids, which follow at indices 1 onward. Ids
     * start at 1 because questNames is read at id - 1.
     */
    private void buildDialogLines() {

        menuCursor = 0;
        optionTotal = 16;
        this.dialogLines = new String[1];
        this.dialogArgs = new int[1];
        this.dialogArgs[0] = 64;
        GameCanvas.cursor.setup(this.dialogArgs[0], (this.itemData[0] + 1) * GameCanvas.cursor2, GameCanvas.font, this.dialogArgs[0], GameCanvas.cursor2, 0, this.dialogArgs);
        // Type 181 speakers get no fixed first line and preselect the first quest id. Others get
        // the fixed line and selectedQuest -1.
        if (this.world.actors[this.speakerIndex].type == 181) {
            this.hasTextButton = 1;
            this.selectedQuest = this.itemData[this.menuCursor + 1];
        } else {
            this.hasTextButton = 0;
            this.selectedQuest = -1;
            this.dialogLines[0] = "\u5bf9\u8bdd";
            GameCanvas.cursor.addLine(0, this.dialogLines);
        }
        // The one-element dialogLines array is refilled for every entry, so each line is passed to
        // addLine before the next overwrite.
        for (int i = 1; i < this.itemData[0]; ++i) {
            this.dialogLines[0] = Strings.questNames[this.itemData[i] - 1];
            // The suffix is added for status 3, or for status 2 once isMet holds.
            if ((ItemTable.entries[this.itemData[i]].status == 2 && ItemTable.isMet(this.itemData[i])) || ItemTable.entries[this.itemData[i]].status == 3) {
                String[] dialogLines = this.dialogLines;
                String string = dialogLines[0];
                dialogLines[0] = new StringBuffer(String.valueOf(string)).append("(\u5b8c\u6210)").toString();
            }
            GameCanvas.cursor.addLine(0, this.dialogLines);
        }
    }

    public final void cycleSelection(int n) {
        switch (n) {
            case 11: {
                // coins works as a wrapping index over the text box lines. With 3 lines it goes 0,
                // 1, 2, and the press at 2 wraps it to 0 and leaves the menu.
                if (this.canvas.coins >= GameCanvas.textBox.lineCount() - 1) {
                    this.canvas.coins = 0;
                    // Outside a game this returns to screen -7 with the level reset to 1; inside,
                    // it sets the return flag and flashTimer 44.
                    if (!GameCanvas.inGame) {
                        GameCanvas.nextScreen = -7;
                        currentLevel = 1;
                        pendingLevel = -1;
                        return;
                    }
                    PlayerData.returnFlag = 1;
                    this.flashTimer = 44;
                    break;
                } else {
                    ++this.canvas.coins;
                    break;
                }
            }
        }
    }

    private void handleMenuKey(int n) {
        switch (n) {
            case 5:
            // After releasing all eight action slot images, execution falls through into the
            // return below. Each slot is reset to -1, so later passes find them empty.
            case 10: {
                this.flashTimer = 44;
                for (int i = 0; i < this.actionSlots.length; ++i) {
                    ImageBank.release(this.actionSlots[i]);
                    this.actionSlots[i] = -1;
                }
                ImageBank.flush();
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

    private void loadStatusResources() {
        this.hintTicks = 0;
        GameCanvas.lastStage = 0;
        // Milliseconds since choiceTime, narrowed to int.
        this.elapsed = (int) (System.currentTimeMillis() - this.choiceTime);
        // Only indices 0..2 contribute, so a statLabels array shorter than 3 leaves stats out.
        for (int i = 0; i < Strings.statLabels.length; ++i) {
            int n;
            if (i == 0) {
                // lastStage sums three stats, each kept in 0..100: stat 0 inverted as 100 - value
                // and floored at 0, stats 1 and 2 capped at 100. Stats 30, 120 and 50 give 70 +
                // 100 + 50 = 220.
                n = 100 - stageStats[0] < 0 ? 0 : 100 - stageStats[0];
                GameCanvas.lastStage += n;
            } else if (i == 1) {
                n = (stageStats[1] > 100) ? 100 : stageStats[1];
                GameCanvas.lastStage += n;
            }
            if (i == 2) {
                n = (stageStats[2] > 100) ? 100 : stageStats[2];
                // The uncapped stat 2 is added to the total score, which is then clamped to 9999.
                if ((PlayerData.totalScore += stageStats[2]) > 9999) {
                    PlayerData.totalScore = 9999;
                }
                GameCanvas.lastStage += n;
            }
        }
        GameCanvas.number2ImageId = ImageBank.load("ui_number2");
        this.fontHandle = ImageBank.load("ui_font6");
        this.prevItemCol = ImageBank.load("ui_title1");
        this.canvas.difficultyImageId = ImageBank.load("ui_star");
        GameCanvas.misc4ImageId = ImageBank.load("ui_misc4");
        GameCanvas.miscImageId = ImageBank.load("ui_misc3");
        // finish is called once, after every image of this screen has been requested.
        GameCanvas.imageLoader.finish();
    }

    public final void setUnitAction(int id, byte nextAction) {
        // Kind 10 actors only take the new state, with no unlock and no animation change.
        if (this.world.actors[id].kind == 10) {
            this.world.actors[id].state = nextAction;
            return;
        }
        this.world.actors[id].locked = false;
        if (nextAction == 0) {
            this.world.actors[id].setAnimation(0);
        } else if (nextAction == 1) {
            this.world.actors[id].setAnimation(0);
        } else if (nextAction == 2) {
            // Entering state 2 clears the player's direction grid to -1, so stepCommandedMove
            // stops early until a new direction is written.
            if (id == this.world.playerIndex) {
                for (int i = 0; i < gridBytes.length; ++i) {
                    gridBytes[i] = -1;
                }
            }
            this.world.actors[id].setAnimation(1 + this.world.actors[id].facing());
        } else if ((nextAction == 3)) {
            this.world.actors[id].setAnimation(3 + this.world.actors[id].facing());
        } else if ((nextAction == 4)) {
            if ((this.world.actors[id].type == 281) || this.world.actors[id].type == 280) {
                this.world.actors[id].hurtTimer = 20;
            }
            if (this.world.actors[id].type == 277 || this.world.actors[id].type == 272) {
                this.world.actors[id].comboTimer = 0;
            }
            this.world.actors[id].setAnimation(5 + this.world.actors[id].facing());
        } else if ((nextAction == (byte) 7)) {
            // The player's facing maps to -1 or 1 here. Facing 0 puts lastHitX at 0; facing 1 puts
            // it at 720.
            if (((GameCanvas.battleMenu.world.actors[GameCanvas.battleMenu.world.playerIndex].facing() << 1) - 1) == -1) {
                Sprite.lastHitX = 0;
            } else if (((GameCanvas.battleMenu.world.actors[GameCanvas.battleMenu.world.playerIndex].facing() << 1) - 1) == 1) {
                Sprite.lastHitX = 720;
            }
            Sprite.hitPendingAlt = true;
            Sprite.hitPending = true;
            this.world.actors[id].targetX = -1;
            this.world.actors[id].setAnimation(19 + this.world.actors[id].facing());
        } else if (nextAction == 8) {
            this.world.actors[id].targetX = -1;
            this.world.actors[id].setAnimation(23 + BattleMenu.lastFlag);
            paused = true;
        } else if (nextAction == 9) {
            this.world.actors[id].targetX = -1;
            this.world.actors[id].setAnimation(25 + this.world.actors[id].facing());
        } else if (nextAction == 5) {
            // Types up to 35 and 272..281 turn toward the player (direction 3 when to its right,
            // otherwise 1) and stop moving. The player itself keeps its direction.
            if (this.world.actors[id].type <= 35 || this.world.actors[id].type >= 272 && this.world.actors[id].type <= 281) {
                if (id != this.world.playerIndex) {
                    final byte side;
                    if ((side = ((this.world.actors[id].x > this.world.actors[this.world.playerIndex].x) ? ((byte) 1) : 0)) == 1) {
                        this.world.actors[id].direction = 3;
                        this.world.actors[id].lastDirection = 3;
                    } else {
                        this.world.actors[id].direction = 1;
                        this.world.actors[id].lastDirection = 1;
                    }
                }
                this.world.actors[id].velocity = 0;
            }
            this.world.actors[id].setAnimation(13 + this.world.actors[id].facing());
        } else if (nextAction == 6) {
            if (this.world.actors[id].type == 280) {
                this.world.actors[id].setAnimation(13 + this.world.actors[id].facing());
            } else {
                this.world.actors[id].setAnimation(17 + this.world.actors[id].facing());
            }
        } else if ((nextAction == 27)) {
            if (this.world.actors[id].type == 272) {
                this.world.actors[id].setAnimation(29 + this.world.actors[id].facing());
            } else {
                this.world.actors[id].setAnimation(17 + this.world.actors[id].facing());
            }
        } else if (nextAction >= 23 && nextAction <= 26) {
            this.world.actors[id].comboIndex = 0;
            this.world.actors[id].comboTimer = 0;
            this.world.actors[id].comboFrame = 0;
            // States 23..26 select row nextAction - 23 of comboMoves, whose first entry is the
            // base animation. The combo counters restart at 0.
            this.world.actors[id].setAnimation(this.world.actors[id].comboMoves[nextAction - 23][0] + this.world.actors[id].facing());
        } else if ((nextAction == (byte) 11)) {
            this.world.actors[id].targetX = -1;
            // For other types, except 293 and 294, the hit becomes a 5-tick stun and the stored
            // state is rewritten to 6 instead of 11. Types 293 and 294 use animation 15 whatever
            // their facing.
            if (this.world.actors[id].type > 35 && (this.world.actors[id].type < 272 || this.world.actors[id].type > 281)) {
                if (this.world.actors[id].type != 293 && this.world.actors[id].type != 294) {
                    this.world.actors[id].stunTimer = 5;
                    this.world.actors[id].setAnimation(19 + this.world.actors[id].facing());
                    nextAction = 6;
                } else {
                    this.world.actors[id].setAnimation(15);
                }
            } else {
                if (id != this.world.playerIndex) {
                    final byte side;
                    if ((side = ((this.world.actors[id].x > this.world.actors[this.world.playerIndex].x) ? ((byte) 1) : 0)) == 1) {
                        this.world.actors[id].direction = 3;
                        this.world.actors[id].lastDirection = 3;
                    } else {
                        this.world.actors[id].direction = 1;
                        this.world.actors[id].lastDirection = 1;
                    }
                }
                if (id == this.world.playerIndex) {
                    this.world.actors[id].velocity = 0;
                }
                if (this.world.actors[id].type == 280) {
                    this.world.actors[id].setAnimation(13 + this.world.actors[id].facing());
                } else {
                    this.world.actors[id].setAnimation(29 + this.world.actors[id].facing());
                }
            }
        }
        // Stores the state after any rewrite above, so an 11 may be saved as 6.
        this.world.actors[id].state = nextAction;
    }

    // moves the player by the pressed direction and slides around tile corners
    private void stepCommandedMove() {
        // A type 0 player in state 0 cannot move. Past level 2 this also sets flashTimer to 42.
        if (this.world.actors[this.world.playerIndex].type == 0 && this.world.actors[this.world.playerIndex].state == 0) {
            if (BattleMenu.currentLevel > 2) {
                this.flashTimer = 42;
            }
            return;
        }
        // A value of -1 means no direction is held, and a walking player drops back to standing.
        if (gridBytes[0] == -1) {
            if (this.world.actors[this.world.playerIndex].state == 3) {
                this.setUnitAction(this.world.playerIndex, (byte) 2);
            }
            return;
        }
        int n2;
        // Set only when the player is standing (state 2), so the walking state and direction are
        // applied once, at the start of a move.
        final byte b = (byte) ((this.world.actors[this.world.playerIndex].state == 2) ? 1 : 0);
        if (gridBytes[0] == 0) {
            if (b != 0) {
                if (this.world.actors[this.world.playerIndex].direction != 0) {
                    this.world.actors[this.world.playerIndex].direction = 0;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.actors[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, this.world.actors[this.world.playerIndex].y - this.world.actors[this.world.playerIndex].fallSpeed, this.world.actors[this.world.playerIndex].fallSpeed, true);
                // When the step upward left y unchanged, the player is blocked. The row one tile
                // above is probed just left and just right of the bounds box, with tile values 1
                // and 8 counting as solid. If exactly one side is open, the player slides toward
                // it by the part of a tile needed to clear the corner.
                if (this.world.actors[this.world.playerIndex].y == this.world.actors[this.world.playerIndex].prevY) {
                    n2 = this.world.actors[this.world.playerIndex].boundsBox[1] - this.world.tileHeight;
                    final int a;
                    final boolean b2 = ((a = this.world.tileAt(this.world.actors[this.world.playerIndex].boundsBox[0] - 1, n2)) != 1) && a != 8;
                    final int a2;
                    final boolean b3 = ((a2 = this.world.tileAt((this.world.actors[this.world.playerIndex].boundsBox[0] + this.world.actors[this.world.playerIndex].boundsBox[2]), n2)) != 1) && a2 != 8;
                    if (b2 != b3) {
                        if (b2) {
                            // The mask with tileWidth - 1 only gives the offset inside a tile when
                            // tileWidth is a power of two. With tileWidth 16, box left 37 and
                            // width 10, the left slide is (47 & 15) = 15 and the right slide is 16
                            // - (37 & 15) = 11.
                            this.moveTowards(this.world.playerIndex, (this.world.actors[this.world.playerIndex].x - ((this.world.actors[this.world.playerIndex].boundsBox[0] + this.world.actors[this.world.playerIndex].boundsBox[2]) & this.world.tileWidth - 1)), this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, (this.world.actors[this.world.playerIndex].x + this.world.tileWidth - (this.world.actors[this.world.playerIndex].boundsBox[0] & this.world.tileWidth - 1)), this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                    }
                }
            }
        } else if (gridBytes[0] == 2) {
            if (b != 0) {
                if (this.world.actors[this.world.playerIndex].direction != 2) {
                    this.world.actors[this.world.playerIndex].direction = 2;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.actors[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, this.world.actors[this.world.playerIndex].y + this.world.actors[this.world.playerIndex].fallSpeed, this.world.actors[this.world.playerIndex].fallSpeed, true);
                // Same corner slide as the upward case, probing the row just below the bounds box.
                if (this.world.actors[this.world.playerIndex].y == this.world.actors[this.world.playerIndex].prevY) {
                    n2 = this.world.actors[this.world.playerIndex].boundsBox[1] + this.world.actors[this.world.playerIndex].boundsBox[3] + this.world.tileHeight - 1;
                    final int a3;
                    final boolean b4 = ((a3 = this.world.tileAt(this.world.actors[this.world.playerIndex].boundsBox[0] - 1, n2)) != 1) && a3 != 8;
                    final int a4;
                    final boolean b5 = ((a4 = this.world.tileAt((this.world.actors[this.world.playerIndex].boundsBox[0] + this.world.actors[this.world.playerIndex].boundsBox[2]), n2)) != 1) && a4 != 8;
                    if (b4 != b5) {
                        if (b4) {
                            this.moveTowards(this.world.playerIndex, (this.world.actors[this.world.playerIndex].x - ((this.world.actors[this.world.playerIndex].boundsBox[0] + this.world.actors[this.world.playerIndex].boundsBox[2]) & this.world.tileWidth - 1)), this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, (this.world.actors[this.world.playerIndex].x + this.world.tileWidth - (this.world.actors[this.world.playerIndex].boundsBox[0] & this.world.tileWidth - 1)), this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                    }
                }
            }
        } else if (gridBytes[0] == 1) {
            if (b != 0) {
                if (this.world.actors[this.world.playerIndex].direction != 1) {
                    this.world.actors[this.world.playerIndex].direction = 1;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.actors[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x + this.world.actors[this.world.playerIndex].fallSpeed, this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                // Horizontal blocking probes the column beside the box, just above and just below
                // it, and slides vertically toward the open side using the tileHeight mask.
                if (this.world.actors[this.world.playerIndex].x == this.world.actors[this.world.playerIndex].prevX) {
                    n2 = this.world.actors[this.world.playerIndex].boundsBox[0] + this.world.actors[this.world.playerIndex].boundsBox[2] + this.world.tileWidth - 1;
                    final int a5;
                    final boolean b6 = ((a5 = this.world.tileAt(n2, this.world.actors[this.world.playerIndex].boundsBox[1] - 1)) != 1) && a5 != 8;
                    final int a6;
                    final boolean b7 = ((a6 = this.world.tileAt(n2, this.world.actors[this.world.playerIndex].boundsBox[1] + this.world.actors[this.world.playerIndex].boundsBox[3])) != 1) && a6 != 8;
                    if (b6 != b7) {
                        if (b6) {
                            this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, (this.world.actors[this.world.playerIndex].y - ((this.world.actors[this.world.playerIndex].boundsBox[1] + this.world.actors[this.world.playerIndex].boundsBox[3]) & this.world.tileHeight - 1)), this.world.actors[this.world.playerIndex].fallSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, (this.world.actors[this.world.playerIndex].y + this.world.tileHeight - (this.world.actors[this.world.playerIndex].boundsBox[1] & this.world.tileHeight - 1)), this.world.actors[this.world.playerIndex].fallSpeed, true);
                    }
                }
            }
        } else if (gridBytes[0] == 3) {
            if (b != 0) {
                if (this.world.actors[this.world.playerIndex].direction != 3) {
                    this.world.actors[this.world.playerIndex].direction = 3;
                }
                this.setUnitAction(this.world.playerIndex, (byte) 3);
            }
            if (this.world.actors[this.world.playerIndex].state == 3) {
                this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x - this.world.actors[this.world.playerIndex].fallSpeed, this.world.actors[this.world.playerIndex].y, this.world.actors[this.world.playerIndex].fallSpeed, true);
                if (this.world.actors[this.world.playerIndex].x == this.world.actors[this.world.playerIndex].prevX) {
                    n2 = this.world.actors[this.world.playerIndex].boundsBox[0] - this.world.tileWidth;
                    final int a7;
                    final boolean b8 = ((a7 = this.world.tileAt(n2, this.world.actors[this.world.playerIndex].boundsBox[1] - 1)) != 1) && a7 != 8;
                    final int a8;
                    final boolean b9 = ((a8 = this.world.tileAt(n2, this.world.actors[this.world.playerIndex].boundsBox[1] + this.world.actors[this.world.playerIndex].boundsBox[3])) != 1) && a8 != 8;
                    if (b8 != b9) {
                        if (b8) {
                            this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, (this.world.actors[this.world.playerIndex].y - ((this.world.actors[this.world.playerIndex].boundsBox[1] + this.world.actors[this.world.playerIndex].boundsBox[3]) & this.world.tileHeight - 1)), this.world.actors[this.world.playerIndex].fallSpeed, true);
                            return;
                        }
                        this.moveTowards(this.world.playerIndex, this.world.actors[this.world.playerIndex].x, (this.world.actors[this.world.playerIndex].y + this.world.tileHeight - (this.world.actors[this.world.playerIndex].boundsBox[1] & this.world.tileHeight - 1)), this.world.actors[this.world.playerIndex].fallSpeed, true);
                    }
                }
            }
        }
    }

    private void updateEnemyUnit(final int index, final boolean b) {
        this.world.actors[index].alertTimer--;
        if (this.world.actors[index].alertTimer < 0) {
            this.world.actors[index].alertTimer = 0;
        }
        // Enemies more than 180 pixels horizontally from camera.x + 120 only tick their alert
        // timer.
        if (Math.abs(this.world.actors[index].x - (this.world.camera.x + 120)) > 180) {
            return;
        }
        if (this.world.actors[index].state == 3 || this.world.actors[index].state == 2) {
            int b2 = 0;
            // An attack needs idleLimit at 0, the player outside states 10 and 5, and a 50 percent
            // roll.
            if (this.world.actors[index].idleLimit == 0 && this.world.actors[this.world.playerIndex].state != 10 && this.world.actors[this.world.playerIndex].state != 5 && this.world.actors[index].idleLimit == 0 && RandomUtil.next(100) < 50) {
                // In range means within 80 horizontally and 30 vertically of the player, or
                // already standing on the target point.
                if ((Math.abs(this.world.actors[this.world.playerIndex].x - this.world.actors[index].x) <= 80 && Math.abs(this.world.actors[this.world.playerIndex].y - this.world.actors[index].y) <= 30) || (this.world.actors[index].x == this.world.actors[index].targetX && this.world.actors[index].y == this.world.actors[index].targetY)) {
                    if (this.world.actors[index].x - this.world.actors[this.world.playerIndex].x > 0) {
                        this.world.actors[index].direction = 3;
                    } else {
                        this.world.actors[index].direction = 1;
                    }
                    // A combo (23) needs b, a second roll, and chainTimer at most half of
                    // chainLength. With chainLength 40, chainTimer must be 20 or less; otherwise
                    // it is a plain attack (4).
                    if ((b && RandomUtil.next(100) <= 50 && this.world.actors[index].chainTimer <= this.world.actors[index].chainLength * 50 / 100)) {
                        this.setUnitAction(index, (byte) 23);
                    } else {
                        this.setUnitAction(index, (byte) 4);
                    }
                    b2 = 1;
                    // Resetting idleLimit to baseIdle blocks another attack until idleLimit is
                    // back at 0.
                    this.world.actors[index].idleLimit = this.world.actors[index].baseIdle;
                }
            }
            // With no attack and the alert timer at 0, the enemy dashes, rearms the timer with 20
            // plus RandomUtil.next(10), turns toward the player if facing away, and walks.
            if (b2 == 0 && this.world.actors[index].alertTimer == 0) {
                this.dash(index);
                this.world.actors[index].alertTimer = (byte) (20 + RandomUtil.next(10));
                if (this.world.actors[index].facing() == 0 && this.world.actors[index].x > this.world.actors[this.world.playerIndex].x) {
                    this.world.actors[index].direction = 3;
                } else if (this.world.actors[index].facing() == 1 && this.world.actors[index].x < this.world.actors[this.world.playerIndex].x) {
                    this.world.actors[index].direction = 1;
                }
                this.setUnitAction(index, (byte) 3);
            }
        } else if (this.world.actors[index].state == 2) {
            if (this.world.actors[index].facing() == 0 && this.world.actors[index].x > this.world.actors[this.world.playerIndex].x) {
                this.world.actors[index].direction = 3;
                this.setUnitAction(index, (byte) 2);
            } else if (this.world.actors[index].facing() == 1 && this.world.actors[index].x < this.world.actors[this.world.playerIndex].x) {
                this.world.actors[index].direction = 1;
                this.setUnitAction(index, (byte) 2);
            }
            final Actor actor = this.world.actors[index];
            actor.alertTimer -= 2;
        }
        // When a walking enemy's move returns false, it keeps walking with jumpRange percent
        // chance, otherwise it stands. In both cases alertTimer ends at baseIdle.
        if ((this.world.actors[index].state == 3) && (!this.moveTowards(index, this.world.actors[index].targetX, this.world.actors[index].targetY, this.world.actors[index].fallSpeed, true))) {
            if (RandomUtil.next(100) < this.world.actors[index].jumpRange) {
                this.setUnitAction(index, (byte) 3);
                this.world.actors[index].alertTimer = 0;
            } else {
                this.setUnitAction(index, (byte) 2);
            }
            this.world.actors[index].alertTimer = this.world.actors[index].baseIdle;
        }
    }

}
