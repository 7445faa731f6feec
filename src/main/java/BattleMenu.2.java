import java.util.Enumeration;
import java.util.Vector;

/**
 * Per-tick driver for the battle screens. attackRange picks the state, and update runs one case of
 * it per tick.
 */
public final class BattleMenu {
    NoticeQueue activeView;
    int comboState2;
    int actionCount;
    private int comboDelay;
    private int idleTicks;
    private int experience;
    private GameCanvas gameConfig;
    World world;
    public static int[] slots = new int[4];
    private static short bonusState;
    private static short bonusTimer;
    private static short cooldown2;
    private static int[] timers;
    public static byte mode;
    public static byte[] buffer;
    public static byte[] arrowImage;
    public static int frameIcon;
    private static boolean busy;
    public static boolean chargeActive;
    public static byte flags;
    public static byte[] imageData;
    public static byte cursorStyle;
    public static byte flashFlag;
    public static short cameraX;
    public static short cameraY;
    public static short cameraX2;
    public static short cameraY2;
    public static byte displayMode;
    public static int footerImage;
    public static int levelTag;
    public static int[] damageRolls;
    public static int gridSize;
    public static int[] valueTable;
    public static int barIcon;
    public static int comboCount;
    public static int counter;
    private static int bankIndex;
    public static int baseCooldown;
    protected int attackRange;
    protected int flashTimer;
    protected int pendingTarget;
    private int resumeScreen;
    public static short lastLevel;
    public static short currentLevel; // 当前关卡
    private int[] activeIndices;
    private int tableIndex;
    private int dialogueIndexB;
    private int gaugeValue;
    public static int cooldown;
    private int scrollOffset;
    private int mapOffsetX;
    private int mapOffsetY;
    private static byte aiMode;
    public static short bonusPoints;
    public byte byteW;
    public int fillColor;
    public int attackPower;
    public static boolean fireReady;
    private byte busy2;
    private int dialogTimer;
    public static boolean aiEnabled;
    private int bonusCount = 0;
    private byte alertFlag = 0;
    private long choiceTime = 0L;
    Vector eventQueue = new Vector();
    private long[] timestamps = new long[2];
    private boolean messageDone = false;
    int holdTicks = 0;
    public static int[] comboCounts;
    private int hintTicks = 0;
    static boolean paused;
    private int activeTarget = -1;
    static boolean transitionActive;
    static boolean dialogOpen;

    public final void update() {
        // attackPower moves one step toward zero each tick, from either sign.
        if (this.attackPower > 0) {
            this.attackPower--;
        } else if (this.attackPower < 0) {
            this.attackPower++;
        }

        if (!paused) {
            // comboCounts[1] keeps the highest actionCount seen.
            if (this.actionCount != 0 && comboCounts[1] < this.actionCount) {
                comboCounts[1] = this.actionCount;
            }
            // No combo counting runs while a level is loading.
            if (this.attackRange == 40) {
                this.comboState2 = 0;
                this.idleTicks = 0;
            }

            // comboState2 trails actionCount one step at a time. Once it has caught up, about 30
            // idle ticks clear both. If it is ever ahead, it is cleared at once.
            if(this.comboState2 == this.actionCount) {
                if(this.idleTicks > 30) {
                    this.idleTicks = 0; this.comboState2 = 0; this.actionCount = 0;
                } else this.idleTicks++;
            } else if(this.comboState2 < this.actionCount) {
                // A combo step normally takes two ticks: one to raise comboDelay from zero, and
                // one to advance and reset it. At step 2 the wait is skipped, so step 3 follows at
                // once.
                if(this.comboDelay <= 0 && this.comboState2 != 2) {
                 this.comboDelay++;
                } else {
                    this.comboState2++;
                    // The gap is measured after the step. While 10 or more steps remain, every
                    // step posts a notice; closer than that, only steps 3 and up do. With
                    // actionCount 5, steps 1 and 2 post nothing and steps 3, 4 and 5 post one
                    // each.
                    if(this.comboState2 >= ((this.actionCount - this.comboState2)/10 > 0 ? 1 : 3)) activeView.notices.addElement(new Actor((short)this.comboState2));
                    this.comboDelay = 0;
                }
            } else {
                this.comboState2 = 0; this.idleTicks = 0;
            }
        }

        switch (this.attackRange) {
            case 40:
                if (GameCanvas.curMemu0 > 0) {
                    GameCanvas.curMemu0--;
                } else if (GameCanvas.curMemu0 == 0) {
                    cooldown = 0;
                    this.scrollOffset = 0;
                    this.byteW = 1;
                    this.fillColor = 0;
                    this.attackPower = 0;
                    // the level is loaded in steps, one step per frame
                    if (this.gaugeValue == 0) {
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
                                this.busy2 = 0;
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
                        busy = false;
                        this.gaugeValue = 1;
                    } else if (this.gaugeValue <= this.world.stageCount + 1) {
                        this.world.loadStage(this.gaugeValue - 1);
                        this.gaugeValue++;
                    } else if (this.gaugeValue == this.world.stageCount + 2) {
                        // Sized for every entity plus GameTables.extraSlots spare entries.
                        this.activeIndices = new int[this.world.entityCount + GameTables.extraSlots];
                        // Only when no main entity is kept is the player taken from this world and
                        // refilled to full health and full current[0].
                        if (PlayerData.mainEntity == null) {
                            PlayerData.mainEntity = this.world.entities[this.world.playerIndex];
                            this.world.entities[this.world.playerIndex].health = this.world.entities[this.world.playerIndex].maxHealth;
                            PlayerData.current[0] = PlayerData.maximum[0];
                        }

                        this.world.entities[this.world.playerIndex].visible = false;
                        this.gaugeValue++;
                    } else if (this.gaugeValue == this.world.stageCount + 3) {
                        this.world.camera.update();
                        // A map narrower than the 240-pixel view is centred. With mapWidth 10 and
                        // tileShiftX 4 the map is 160 pixels wide, so mapOffsetX is (240 - 160) >>
                        // 1 = 40. The shift binds looser than the minus, so the whole difference
                        // is halved.
                        if (this.world.mapWidth << this.world.tileShiftX < 240) {
                            this.mapOffsetX = 240 - (this.world.mapWidth << this.world.tileShiftX) >> 1;
                        } else {
                            this.mapOffsetX = 0;
                        }

                        // CameraView.rotation is used as the view height here, and the map is
                        // centred the same way.
                        if (this.world.mapHeight << this.world.tileShiftY < CameraView.rotation) {
                            this.mapOffsetY = 0 + (CameraView.rotation - (this.world.mapHeight << this.world.tileShiftY) >> 1);
                        } else {
                            this.mapOffsetY = 0;
                        }

                        this.gaugeValue++;
                    } else if (this.gaugeValue == this.world.stageCount + 4) {
                        this.collectVisible();
                        this.clearFlaggedItems();
                        if (chargeActive) {
                            this.spawnWave();
                        }

                        this.gaugeValue++;
                    } else if (this.gaugeValue == this.world.stageCount + 5) {
                        // resumeScreen is the state entered once loading finishes: 46 while an
                        // effect is still playing, 41 otherwise.
                        if (EffectPlayer.isActive()) {
                            this.resumeScreen = 46;
                        } else {
                            this.resumeScreen = 41;
                        }

                        if (this.byteW == 2) {
                            this.attackPower = 0;
                            this.flashTimer = this.resumeScreen;
                            
                        } else {
                            GameCanvas.curMemu0 = -7;
                        }
                        lastLevel = currentLevel;
                        System.out.println("currentLevel:" + lastLevel);
                        
                        
                        if (GameTables.hardMode) {
                     this.bonusCount = 0;
                     this.alertFlag = 0;

                     for(int idx = 0; idx < this.world.entityCount; ++idx) {
                        // Type 8 and types 272 to 294 gain (difficulty - 1) times 10 percent, or
                        // 20 percent in faction 3. With difficulty 3 and maxHealth 1000 in faction
                        // 3: 1000 + 1000 * 2 * 20 / 100 = 1400. Multiplying before dividing keeps
                        // small stats from rounding down to no gain.
                        if (this.world.entities[idx].typeId == 8 || this.world.entities[idx].typeId >= 272 && this.world.entities[idx].typeId <= 294) {
                           int bonus = 10;
                           if (this.world.entities[idx].faction == 3) {
                              bonus = 20;
                           }

                           this.world.entities[idx].maxHealth += this.world.entities[idx].maxHealth * (PlayerData.difficulty - 1) * bonus / 100;
                           this.world.entities[idx].defense += this.world.entities[idx].defense * (PlayerData.difficulty - 1) * bonus / 100;
                           this.world.entities[idx].gold += this.world.entities[idx].gold * (PlayerData.difficulty - 1) * bonus / 100;
                           if (this.world.entities[idx].maxHealth > 99999) {
                              this.world.entities[idx].maxHealth = 99999;
                           }

                           // Health is refilled after the maxHealth cap, so it never starts above
                           // 99999.
                           this.world.entities[idx].health = this.world.entities[idx].maxHealth;
                           if (this.world.entities[idx].defense > 255) {
                              this.world.entities[idx].defense = 255;
                           }

                           if (this.world.entities[idx].gold > 50000) {
                              this.world.entities[idx].gold = 50000;
                           }
                        }
                     }
                  } else {
                     this.eventQueue.elements();
                     Effect effect = null;
                     int idx = 0;

                     // Outside hard mode, each type-290 entity is switched off if eventQueue holds
                     // an Effect with the same type, column, row and current level.
                     for(; idx < this.world.entityCount; ++idx) {
                        if (this.world.entities[idx].typeId == 290) {
                           Enumeration itr = this.eventQueue.elements();

                           while(itr.hasMoreElements()) {
                              effect = (Effect)itr.nextElement();
                              if (effect.type == this.world.entities[idx].typeId && this.world.entities[idx].col == effect.col && this.world.entities[idx].row == effect.row && currentLevel == effect.level) {
                                 this.world.entities[idx].activeFlag = 0;
                                 break;
                              }
                           }
                        }
                     }
                  }
                    }

                    break;
                }

                // Reached only while curMemu0 is negative. Loading ends by setting it to -7, so it
                // counts up through -6, -5 and so on, and this block runs once, on the sixth tick
                // after the last load step, when the increment lands on -1.
                if (GameCanvas.curMemu0 < 0 && ++GameCanvas.curMemu0 == -1) {
                    this.flashTimer = this.resumeScreen;
                    ImageBank.select(bankIndex);
                    bankIndex = -1;
                    ImageBank.release();
                    transitionActive = false;
                    // Level 1 and any nonzero multiple of 10 below 90 record choiceTime.
                    if (currentLevel == 1 || currentLevel % 10 == 0 && currentLevel < 90 && currentLevel != 0) {
                        this.choiceTime = System.currentTimeMillis();
                    }

                    int idx;
                    if (currentLevel == 0) {
                        GameCanvas.lastStage = 0;
                        if (GameCanvas.saveManager.isUnlocked(GameCanvas.menuState, 0)) {
                            GameCanvas.audioState = 2;
                        }

                        GameCanvas.handleAudioCommand((byte) 1);
                        // Mode 0 resets stats on entering the city. Any other mode is set back to
                        // 0 without a reset.
                        if (GameCanvas.mode == 0) {
                            PlayerData.resetStats();
                        } else {
                            GameCanvas.mode = 0;
                        }
                    } else {
                        // Levels of 200 and above use audio slot 6. Below that, the tens digit
                        // cycles through 1 to 3: level 25 gives 2 % 3 + 1 = 3, and level 37 gives
                        // 1.
                        idx = 6;
                        if (currentLevel < 200) {
                            idx = currentLevel / 10 % 3 + 1;
                        }

                        if (GameCanvas.saveManager.isUnlocked(GameCanvas.menuState, idx)) {
                            GameCanvas.audioState = 2;
                        }

                        GameCanvas.handleAudioCommand((byte) 1);
                    }

                    this.comboState2 = 0;
                    this.actionCount = 0;

                    // Walks the whole array rather than entityCount, skipping empty slots.
                    for(idx = 0; idx < this.world.entities.length; ++idx) {
                        if (this.world.entities[idx] != null) {
                            if (this.world.entities[idx].typeId == 215 && GameTables.hardMode) {
                                this.world.entities[idx].attackCooldown = 0;
                            }

                            if (aiEnabled && this.world.entities[idx].typeId == 98) {
                                this.world.entities[idx].charge = 0;
                            }

                            // The last type-0 entity found becomes the player. The faction-2 test
                            // below compares against the player index found so far in this pass.
                            if (this.world.entities[idx].typeId == 0) {
                                this.world.playerIndex = idx;
                            }

                            this.world.entities[idx].index = idx;
                            if (this.world.entities[idx].faction == 2 && idx != this.world.playerIndex) {
                                this.spawnBullet(this.world.entities[idx].index, (short)397, this.world.entities[idx].x, this.world.entities[idx].y, (short)0, 1);
                            }
                        }
                    }
                }
                break;
            case 41:
                GameCanvas.handleAudioCommand((byte) 1);
                if (GameCanvas.curMemu0 > 0) {
                    // Counts down, and requests the resume screen when the count reaches 1. Play
                    // waits until the count is zero.
                    if (--GameCanvas.curMemu0 == 1) {
                        this.flashTimer = this.resumeScreen;
                    }
                    break;
                }
                if (GameCanvas.curMemu0 < 0) {
                    GameCanvas.curMemu0++;
                    break;
                }

                if (cooldown > 0) {
                    cooldown--;
                    if (cooldown > 0) {
                        // Shake offset while cooldown runs. curLeave % 4 of 0, 1, 2, 3 gives -2
                        // (turned to 0), -1, 0, 1, which doubles to 0, -2, 0, 2. The offset
                        // returns to 0 on the last tick.
                        this.scrollOffset = GameCanvas.curLeave % 4 - 2;
                        if (this.scrollOffset == -2) {
                            this.scrollOffset = 0;
                        }
                        this.scrollOffset <<= 1;
                    } else {
                        this.scrollOffset = 0;
                    }
                }

                if (bonusTimer > 0) {
                    bonusTimer--;
                    if (bonusTimer == 0) {
                        bonusState = -1;
                    }
                }

                // Every 20 ticks cameraY counts up, stopping at 10000, and cameraX counts down.
                // When cameraX drops from 1 to 0 the player dies; a cameraX of 0 never counts.
                if (GameCanvas.curLeave % 20 == 0) {
                    if (cameraY < 10000) {
                        cameraY++;
                    }
                    if (cameraX > 0 && --cameraX == 0) {
                        this.world.entities[this.world.playerIndex].health = 0;
                        this.setUnitAction(this.world.playerIndex, (byte) 11);
                    }
                }

                this.updateWave();
                EffectPlayer.advance();
                this.collectVisible();
                this.updateBullets();
                if (this.messageDone) {
                    // Pushes the player back along x by (size * 2 - 1) * 3, which is 3 for size 1
                    // and 9 for size 2.
                    this.stepMonster(this.world.playerIndex, this.world.entities[this.world.playerIndex].x - ((this.world.entities[this.world.playerIndex].size() << 1) - 1) * 3, this.world.entities[this.world.playerIndex].y, 3, false);
                    this.messageDone = false;
                }

                // While busy2 is above zero the whole world update is frozen. Loading level -1
                // clears it.
                if (this.busy2 <= 0) {
                    this.stepCommandedMove();
                    if (this.activeTarget < 0) {
                        this.respawnDead();
                    }

                    if (!paused) {
                        this.updateEntities();
                    }

                    if (!paused) {
                        this.updateChase();
                    }

                    if (this.activeTarget < 0) {
                        this.resolveCollisions();
                    }

                    if (timers[0] <= 0) {
                        this.world.camera.clampPosition();
                    }

                    fireReady = false;

                    // timestamps start at 0, so the first tick with regen applies it at once.
                    // After that it applies once per second, capped at the maximum.
                    if (PlayerData.regen[10] > 0 && System.currentTimeMillis() - this.timestamps[0] >= 1000L) {
                        this.timestamps[0] = System.currentTimeMillis();

                        this.world.entities[this.world.playerIndex].health += PlayerData.regen[10] * GameTables.rates[10];
                        if (this.world.entities[this.world.playerIndex].health >= this.world.entities[this.world.playerIndex].maxHealth) {
                            this.world.entities[this.world.playerIndex].health = this.world.entities[this.world.playerIndex].maxHealth;
                        }
                    }

                    if (PlayerData.regen[11] > 0 && System.currentTimeMillis() - this.timestamps[1] >= 1000L) {
                        this.timestamps[1] = System.currentTimeMillis();

                        PlayerData.current[0] += PlayerData.regen[11] * GameTables.rates[11];
                        if (PlayerData.current[0] >= PlayerData.maximum[0]) {
                            PlayerData.current[0] = PlayerData.maximum[0];
                        }
                    }

                    // Because lastActionTime is cleared to 0, a statusTimer set later is cleared
                    // on the next tick unless lastActionTime is renewed first.
                    if (this.world.entities[this.world.playerIndex].statusTimer != 0 && System.currentTimeMillis() - GameCanvas.lastActionTime > 25000L) {
                        this.world.entities[this.world.playerIndex].statusTimer = 0;
                        GameCanvas.lastActionTime = 0L;
                    }
                }
                break;
            case 42:
                // Acts once, on the tick the countdown reaches 1.
                if (GameCanvas.curMemu0 > 0 && --GameCanvas.curMemu0 == 1) {
                    if (chargeActive) {
                        this.flashTimer = 53;
                        break;
                    }

                    if (GameTables.hardMode) {
                        PlayerData.resetStats();
                    }

                    this.flashTimer = 44;
                    ImageBank.release();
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
                // Once coins reaches the text length, the next line of the current table is shown
                // and coins goes back to 0. Past the last line, refreshMenu takes over. Column 1
                // of each row indexes Strings.messageTexts.
                if (this.gameConfig.coins >= GameCanvas.textBox.length()) {
                    if (this.dialogueIndexB < DataLookup.tables[this.tableIndex].length - 1) {
                        this.dialogueIndexB++;
                        this.gameConfig.coins = 0;
                        GameCanvas.textBox.setText(Strings.messageTexts[DataLookup.tables[this.tableIndex][this.dialogueIndexB][1]]);
                    } else {
                        this.refreshMenu();
                    }
                }
                this.updateBullets();
                break;
            case 46:
            case 55:
                this.updateFrame();
                break;
            case 48:
                updateBullets();
                break;
            case 50:
                this.hintTicks++;
                if (this.hintTicks > 20) {
                    if (this.hintTicks > 30) {
                        this.hintTicks = 30;
                    }
                    // hintTicks stops at 30, so 25 is passed once per visit to this state. The
                    // status check also keeps the notice from repeating. Item entries are indexed
                    // at taskIds[1] + 1.
                    if (this.hintTicks == 25 && PlayerData.taskIds[1] != -1) {
                        if (ItemTable.hasItem(PlayerData.taskIds[1]) && ItemTable.items[PlayerData.taskIds[1] + 1].status != 3) {
                            ItemTable.items[PlayerData.taskIds[1] + 1].status = 3;
                            String message = "任务:" + Strings.taskNames[PlayerData.taskIds[1]] + "完成";
                            this.activeView.addTimedNotice(message, 15);
                        }
                    }
                }
                break;
            case 54:
                if (GameCanvas.fullScreen) {
                    CameraView cam = this.world.camera;
                    boolean done = false;
                    // Eases toward the target, clamps overshoot in the direction of travel, and
                    // snaps once within 2 pixels.
                    if (cam.currentX != cam.targetX || cam.currentY != cam.targetY) {
                        cam.currentX = cam.startX + MathUtil.offsetX(cam.easeStep, cam.stepCount);
                        cam.currentY = cam.startY + MathUtil.offsetY(cam.easeStep, cam.stepCount);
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
                        cam.pending = 0;
                        cam.position[0] = cam.currentX;
                        cam.position[1] = cam.currentY;
                        cam.index = cam.targetIndex;
                        done = true;
                    } else {
                        // stepCount grows by 0, 1, 2 and so on, then by 10 per tick. pending is
                        // capped before the post-increment, so it can read 11 for one tick.
                        if (cam.pending > 10) {
                            cam.pending = 10;
                        }
                        cam.stepCount += cam.pending++;
                    }

                    // Leaves full screen and moves to pendingTarget only once both axes have
                    // arrived.
                    if (done) {
                        GameCanvas.fullScreen = false;
                        EffectPlayer.advance(this.experience);
                        this.flashTimer = this.pendingTarget;
                    }
                }
                this.collectVisible();
                this.updateBullets();
                // Walks activeIndices from entityCount - 1 down to 0.
                for (int idx = this.world.entityCount - 1; idx >= 0; --idx) {
                    int entityIndex = this.activeIndices[idx];
                    if (this.world.entities[entityIndex].typeId == 393) {
                        this.scatterEntity(entityIndex);
                    }
                }
                break;
        }

        // Only values below 40 are passed to GameCanvas.nextScreen, after which flashTimer falls
        // back to the current state. Values of 40 and above stay in flashTimer.
        if (this.flashTimer < 40) {
            GameCanvas.nextScreen = this.flashTimer;
            this.flashTimer = this.attackRange;
        }

    }

}
