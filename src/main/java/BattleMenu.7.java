import java.util.Enumeration;
import java.util.Vector;

/**
 * This class holds battle updates over the active units: unit AI, kill drops, quest kill counting,
 * attack-frame effects and pairwise collisions.
 */
public final class BattleMenu {
    NoticeQueue activeView;
    int comboState2;
    private int experience;
    private GameCanvas gameConfig;
    World world;
    private static byte actionMode = -1;
    public static int[] slots = new int[4];
    private static short bonusState;
    private static short bonusTimer;
    private static short cooldown2;
    public static byte mode;
    public static byte[] imageData;
    public static int counter;
    public static byte cursorStyle;
    public static byte[] arrowImage;
    public static short cameraX;
    public static short cameraY;
    public static short cameraX2;
    public static short bonus;
    public static byte attackFlag;
    public static int attackStage;
    private int pendingFlag = 0;
    public static int baseCooldown;
    public static int levelTag;
    public static int chainCount;
    protected int attackRange;
    public static short currentLevel;
    private int activeCount;
    private int[] activeIndices;
    public static byte stateFlag;
    public static short bonusPoints;
    public int fillColor;
    private int scoredKills = 0;
    Vector queue = new Vector();
    public static int[] comboCounts;
    private int activeTarget = -1;

    private void updateEntities() {
        for (int i = this.activeCount - 1; i >= 0; i--) {
            int unit = this.activeIndices[i];
            if (unit != this.world.playerIndex) {
                // Non-player units update only while no activeTarget is set and actionMode lies
                // outside 0 to 21. The default of -1 keeps them running.
                if (this.world.units[unit].state != 0 && this.world.units[unit].active == 1 && this.activeTarget < 0 && (actionMode < 0 || actionMode > 21)) {
                    if (this.world.units[unit].state == 6) {
                        // Only units of these type ranges with spawnFlag 1 drop loot. Any unit in
                        // state 6 gets no further processing here and no fireAttacks.
                        if ((this.world.units[unit].typeId >= 6 && this.world.units[unit].typeId <= 35 || this.world.units[unit].typeId >= 272 && this.world.units[unit].typeId <= 294) && this.world.units[unit].spawnFlag == 1) {
                            // Score goes into comboCounts[2] by level: 1, 5 or 10. Any other level
                            // adds nothing but still counts in scoredKills.
                            if (GameTables.scoreEnabled) {
                                if (this.world.units[unit].level == 1) {
                                    comboCounts[2] += 1;
                                } else if (this.world.units[unit].level == 2) {
                                    comboCounts[2] += 5;
                                } else if (this.world.units[unit].level == 3) {
                                    comboCounts[2] += 10;
                                }
                                this.scoredKills++;
                            }
                            int[] pairs = this.world.units[unit].pairs;
                            Vector pool = new Vector();
                            int j2 = 0;
                            while (j2 < pairs.length) {
                                // pairs holds (id, weight) entries, with even slots as drop ids
                                // and odd slots as their weights. Its length must be even, or
                                // reading j2 + 1 throws.
                                int n = pairs[j2 + 1];
                                if (GameCanvas.inputMode == 1) {
                                    // Weights scale by inputMode with integer division. A weight
                                    // of 250 becomes 300 in mode 1 and 375 in mode 2, while a
                                    // weight of 1 stays 1 in mode 1.
                                    n = (n * 120) / 100;
                                } else if (GameCanvas.inputMode == 2) {
                                    n = (n * 150) / 100;
                                }
                                // countHundreds(n) sets how many copies of the id enter the pool.
                                // Every copy later spawns its own drop, so a larger weight can
                                // mean several drops of one id.
                                for (int k = 0; k < countHundreds(n); k++) {
                                    pool.addElement(new Integer(pairs[j2]));
                                }
                                j2 += 2;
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
                            for (int j3 = 0; j3 < ids.length; j3++) {
                                if (ids[j3] >= 0 && ids[j3] <= 5) {
                                    spriteId = 403 + ids[j3];
                                } else if (ids[j3] >= 6 && ids[j3] <= 12) {
                                    spriteId = 412;
                                } else if (ids[j3] >= 13 && ids[j3] <= 17) {
                                    spriteId = 410;
                                } else if (ids[j3] >= 22 && ids[j3] <= 25) {
                                    spriteId = 413 + (ids[j3] - 22);
                                } else if (ids[j3] >= 26 && ids[j3] <= 30) {
                                    spriteId = 409;
                                } else if (ids[j3] >= 40 && ids[j3] <= 42) {
                                    spriteId = 400 + (ids[j3] - 40);
                                } else if (ids[j3] == 21) {
                                    spriteId = 411;
                                }
                                spawnBullet(ids[j3], (short) spriteId, this.world.units[unit].x, this.world.units[unit].y, (short) 0, 0);
                            }
                        }
                    } else {
                        if (this.world.units[unit].typeId == 99) {
                            // Type 99 is moved onto the player's position on every update.
                            this.world.units[unit].x = this.world.units[this.world.playerIndex].x;
                            this.world.units[unit].y = this.world.units[this.world.playerIndex].y;
                            if (GameCanvas.counter % 3 == 0) {
                                for (int k = this.activeCount - 1; k >= 0; k--) {
                                    int n = this.activeIndices[k];
                                    // Every third value of GameCanvas.counter, type 99 hits each
                                    // unit of types 6 to 35 whose getBox(50) overlaps a 240 by 320
                                    // rectangle at the screen's left and top. Units in states 0,
                                    // 1, 6, 10 and 11 are left out. The bullet is spawned with the
                                    // player as owner.
                                    if (this.world.units[n].typeId >= 6 && this.world.units[n].typeId <= 35 && RandomUtil.rectOverlap(this.world.units[n].getBox(50), new int[]{this.world.screen.left, this.world.screen.top, 240, 320}) == 1 && this.world.units[n].state != 0 && this.world.units[n].state != 1 && this.world.units[n].state != 6 && this.world.units[n].state != 10 && this.world.units[n].state != 11) {
                                        spawnBullet(this.world.playerIndex, (short) 100, this.world.units[n].x, this.world.units[n].y, (short) 1113, 0);
                                    }
                                }
                            }
                        } else if (this.world.units[unit].typeId != 93) {
                            // Types 71 to 83, except 73, 79 and 80, either move straight along
                            // their direction or head for their linked anchor.
                            if (this.world.units[unit].typeId >= 71 && this.world.units[unit].typeId <= 83 && this.world.units[unit].typeId != 73 && this.world.units[unit].typeId != 79 && this.world.units[unit].typeId != 80) {
                                boolean moved;
                                if (this.world.units[unit].linkIndex == -1) {
                                    switch (this.world.units[unit].direction) {
                                        case 0: {
                                            // The target lies speed + 1 pixels ahead, one more
                                            // than the step passed in.
                                            moved = moveTowards(unit, this.world.units[unit].x, this.world.units[unit].y - this.world.units[unit].speed - 1, this.world.units[unit].speed, true);
                                            break;
                                        }
                                        case 1: {
                                            moved = moveTowards(unit, this.world.units[unit].x + this.world.units[unit].speed + 1, this.world.units[unit].y, this.world.units[unit].speed, true);
                                            break;
                                        }
                                        case 2: {
                                            moved = moveTowards(unit, this.world.units[unit].x, this.world.units[unit].y + this.world.units[unit].speed + 1, this.world.units[unit].speed, true);
                                            break;
                                        }
                                        case 3: {
                                            moved = moveTowards(unit, this.world.units[unit].x - this.world.units[unit].speed - 1, this.world.units[unit].y, this.world.units[unit].speed, true);
                                            break;
                                        }
                                        default: {
                                            moved = false;
                                            break;
                                        }
                                    }
                                } else {
                                    // A linkIndex other than -1 must be a valid index into
                                    // world.anchors.
                                    moved = moveTowards(unit, this.world.anchors[this.world.units[unit].linkIndex].x, this.world.anchors[this.world.units[unit].linkIndex].y, this.world.units[unit].speed, true);
                                }
                                // A failed move retires the unit to state 0, whether it was moving
                                // straight or toward an anchor.
                                if (!moved) {
                                    this.world.units[unit].state = 0;
                                }
                            } else if (this.world.units[unit].typeId == 274) {
                                // attackStage is cleared on every update, whatever the state.
                                this.world.units[unit].attackStage = 0;
                                if (this.world.units[unit].state == 3) {
                                    boolean f = false;
                                    // A target of (-1, -1) means no target, which forces a new
                                    // exit point.
                                    if (this.world.units[unit].targetX == -1 && this.world.units[unit].targetY == -1) {
                                        f = true;
                                    }
                                    if (!moveTowards(unit, this.world.units[unit].targetX, this.world.units[unit].targetY, this.world.units[unit].speed, true)) {
                                        f = true;
                                    }
                                    // Range is doubled here, so range 40 triggers within 80. When
                                    // the unit is not in state 10 and still has a target, it takes
                                    // a facing from the player's: player facing 1 gives 3, and any
                                    // other facing gives 1. It then starts action 3 and picks a
                                    // new target.
                                    if (!(this.world.units[unit].state == 10 || f || MathUtil.distance(this.world.units[unit].x, this.world.units[unit].y, this.world.units[this.world.playerIndex].x, this.world.units[this.world.playerIndex].y) >= this.world.units[unit].range << 1)) {
                                        f = true;
                                        if (this.world.units[this.world.playerIndex].direction == 1) {
                                            this.world.units[unit].direction = 3;
                                        } else {
                                            this.world.units[unit].direction = 1;
                                        }
                                        setUnitAction(unit, (byte) 3);
                                    }
                                    if (f) {
                                        if (this.world.units[unit].direction == 3) {
                                            // New targets are off screen, either 60 left of the
                                            // screen's left edge or 480 right of it. The target y
                                            // is 30 pixels above or below the player, on the side
                                            // the unit is already on.
                                            this.world.units[unit].targetX = this.world.screen.left - 60;
                                        } else {
                                            this.world.units[unit].targetX = this.world.screen.left + 480;
                                        }
                                        if (this.world.units[unit].y < this.world.units[this.world.playerIndex].y) {
                                            this.world.units[unit].targetY = this.world.units[this.world.playerIndex].y - 30;
                                        } else {
                                            this.world.units[unit].targetY = this.world.units[this.world.playerIndex].y + 30;
                                        }
                                    }
                                    // The map width is mapCols * cellSize. Passing more than half
                                    // of getBox(50)[3] beyond either end switches the unit to
                                    // action 0.
                                    if (this.world.units[unit].x < this.world.units[unit].getBox(50)[3] / 2 || this.world.units[unit].x > (this.world.mapCols * this.world.cellSize) + (this.world.units[unit].getBox(50)[3] / 2)) {
                                        setUnitAction(unit, (byte) 0);
                                    }
                                }
                            } else if (this.world.units[unit].typeId == 291 || this.world.units[unit].typeId == 293) {
                                // Type 293 acts only while hp > 0, and 291 acts regardless of hp.
                                // Both wait for cooldown 0 and do not restart while already in
                                // state 4.
                                if (this.world.units[unit].state != 4 && (this.world.units[unit].hp > 0 || this.world.units[unit].typeId == 291) && this.world.units[unit].cooldown == 0) {
                                    this.world.units[unit].state = 4;
                                    if (this.world.units[unit].typeId == 293) {
                                        // After acting, 293 waits 100 and 291 waits its own speed
                                        // value.
                                        this.world.units[unit].cooldown = 100;
                                    } else {
                                        this.world.units[unit].cooldown = this.world.units[unit].speed;
                                    }
                                    setUnitAction(unit, this.world.units[unit].state);
                                }
                            } else if (this.world.units[unit].typeId == 272 || this.world.units[unit].typeId == 277) {
                                if (this.world.units[unit].typeId == 272) {
                                    updateEnemyUnit(unit, true);
                                } else {
                                    updateEnemyUnit(unit, false);
                                }
                            } else if (this.world.units[unit].typeId >= 6 && this.world.units[unit].typeId <= 15 || this.world.units[unit].typeId > 272 && this.world.units[unit].typeId <= 281) {
                                stepMonster(unit, 6, 4, false);
                            } else if (this.world.units[unit].typeId >= 16 && this.world.units[unit].typeId <= 25) {
                                stepMonster(unit, 6, 4, false);
                            } else if (this.world.units[unit].typeId >= 26 && this.world.units[unit].typeId <= 35) {
                                stepMonster(unit, 4, 4, true);
                            } else if (this.world.units[unit].typeId == 39) {
                                if (this.world.units[unit].state == 1) {
                                    // In state 1 the unit is parked 30 pixels left of the screen
                                    // until its cooldown reaches 0. It is then placed 30 beyond
                                    // the left edge when facing 1, or beyond the right edge
                                    // otherwise, and starts action 3.
                                    this.world.units[unit].x = this.world.screen.left - 30;
                                    if (this.world.units[unit].cooldown == 0) {
                                        if (this.world.units[unit].direction == 1) {
                                            this.world.units[unit].x = this.world.screen.left - 30;
                                        } else {
                                            this.world.units[unit].x = this.world.screen.left + 240 + 30;
                                        }
                                        setUnitAction(unit, (byte) 3);
                                    }
                                } else {
                                    boolean touchedEdge = false;
                                    if (this.world.units[unit].direction == 1) {
                                        // It crosses by speed per update. Once it passes 30 beyond
                                        // the far edge, it returns to action 1 beside the player
                                        // with a fresh cooldownTime.
                                        if (this.world.units[unit].x > this.world.screen.left + 240 + 30) {
                                            touchedEdge = true;
                                        } else {
                                            this.world.units[unit].x += this.world.units[unit].speed;
                                        }
                                    } else if (this.world.units[unit].x < this.world.screen.left - 30) {
                                        touchedEdge = true;
                                    } else {
                                        this.world.units[unit].x -= this.world.units[unit].speed;
                                    }
                                    if (touchedEdge) {
                                        setUnitAction(unit, (byte) 1);
                                        this.world.units[unit].x = this.world.units[this.world.playerIndex].x + 50;
                                        this.world.units[unit].cooldown = this.world.units[unit].cooldownTime;
                                    }
                                }
                            } else if (this.world.units[unit].typeId == 40) {
                                if (this.world.units[unit].state == 1) {
                                    if (this.world.units[unit].cooldown == 0) {
                                        // When the cooldown ends, the unit appears near the
                                        // player, offset by randomInt(50) - 25 across and
                                        // randomInt(40) - 20 down. It then plays animation 2 in
                                        // state 8.
                                        this.world.units[unit].x = this.world.units[this.world.playerIndex].x + RandomUtil.randomInt(50) - 25;
                                        this.world.units[unit].y = this.world.units[this.world.playerIndex].y + RandomUtil.randomInt(40) - 20;
                                        this.world.units[unit].setAnimation(2);
                                        this.world.units[unit].state = 8;
                                        this.world.units[unit].cooldown = this.world.units[unit].cooldownTime;
                                    } else if (this.world.units[unit].lifeTimer == -1) {
                                        this.world.units[unit].state = 0;
                                    }
                                } else if (this.world.units[unit].state == 8) {
                                    if (this.world.units[unit].frameIndex >= this.world.units[unit].frameCount - 1) {
                                        this.world.units[unit].setAnimation(1);
                                        // offsetY starts at y + 60 and drops by speed each update,
                                        // clamped at 0. With y at 100 and speed at 40, it reaches
                                        // 0 after 4 updates, and the next update switches to state
                                        // 4.
                                        this.world.units[unit].offsetY = this.world.units[unit].y + 60;
                                        this.world.units[unit].state = 7;
                                    }
                                } else if (this.world.units[unit].state == 7) {
                                    if (this.world.units[unit].offsetY > 0) {
                                        this.world.units[unit].offsetY -= this.world.units[unit].speed;
                                        if (this.world.units[unit].offsetY < 0) {
                                            this.world.units[unit].offsetY = 0;
                                        }
                                    } else {
                                        this.world.units[unit].setAnimation(5);
                                        this.world.units[unit].state = 4;
                                    }
                                } else if (this.world.units[unit].frameIndex >= this.world.units[unit].frameCount - 1) {
                                    // In any other state, the last frame returns the unit to
                                    // action 1 at 30, 30 from the player.
                                    setUnitAction(unit, (byte) 1);
                                    this.world.units[unit].x = this.world.units[this.world.playerIndex].x + 30;
                                    this.world.units[unit].y = this.world.units[this.world.playerIndex].y + 30;
                                }
                            } else if (this.world.units[unit].typeId == 52) {
                                // Type 52 starts action 4 each time its cooldown runs out, then
                                // waits cooldownTime.
                                if (this.world.units[unit].cooldown == 0) {
                                    setUnitAction(unit, (byte) 4);
                                    this.world.units[unit].cooldown = this.world.units[unit].cooldownTime;
                                }
                            } else if (this.world.units[unit].typeId == 393) {
                                scatterEntity(unit);
                            }
                        }
                        // Every non-player unit that passes the checks and is not in state 6
                        // advances its attack phases here, including types 93 and 99.
                        fireAttacks(unit);
                    }
                }
            } else {
                // The player skips every AI branch and the state, active and actionMode checks,
                // but still advances its attack phases.
                fireAttacks(unit);
            }
        }
    }

    /**
     * Quest entries are read at questId + 1, and killTarget holds the target type, the required
     * count and the current count. A kill counts only when the quest is not -1 and not completed,
     * bootStep matches requiredStep, and inputMode is at least requiredMode - 1.
     */
    private void updateQuestProgress(int unit) {
        for (int b = 0; b < PlayerData.questIds.length; b++) {
            if (PlayerData.questIds[b] != -1 && !ItemTable.isCompleted(PlayerData.questIds[b]) && ItemTable.entries[PlayerData.questIds[b] + 1].killTarget != null && ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[0] != -1 && GameCanvas.bootStep == ItemTable.entries[PlayerData.questIds[b] + 1].requiredStep && GameCanvas.inputMode >= ItemTable.entries[PlayerData.questIds[b] + 1].requiredMode - 1 && ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[0] == this.world.units[unit].typeId) {
                int[] iArr = ItemTable.entries[PlayerData.questIds[b] + 1].killTarget;
                iArr[2] = iArr[2] + 1;
                // The count is clamped to the required value, status becomes 3 and a completion
                // notice is queued. Otherwise a progress notice such as "(3/10)" is added with 15
                // as its timing argument.
                if (ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[2] >= ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[1]) {
                    ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[2] = ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[1];
                    ItemTable.entries[PlayerData.questIds[b] + 1].status = 3;
                    this.activeView.addNotice(new StringBuffer("\u4efb\u52a1:").append(Strings.names[PlayerData.questIds[b]]).append("\u5b8c\u6210").toString());
                } else {
                    this.activeView.addTimedNotice(new StringBuffer(String.valueOf(Strings.names[PlayerData.questIds[b]])).append("(").append(ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[2]).append("/").append(ItemTable.entries[PlayerData.questIds[b] + 1].killTarget[1]).append(")").toString(), 15);
                }
            }
        }
    }

    /**
     * The unit moves away by side, and its speed grows each update by 8 plus randomInt(10). Once
     * speed reaches 120, the unit is retired to state 0.
     */
    private void scatterEntity(int unit) {
        if (this.world.units[unit].side() == 0) {
            this.world.units[unit].x += this.world.units[unit].speed;
        } else {
            this.world.units[unit].x -= this.world.units[unit].speed;
        }
        this.world.units[unit].speed += 8 + RandomUtil.randomInt(10);
        if (this.world.units[unit].speed >= 120) {
            this.world.units[unit].state = 0;
        }
    }

    /**
     * States 7, 8 and 9 are attack phases A, B and C. Each phase has its own sprite, step, frame
     * window and period fields.
     */
    private void fireAttacks(int unit) {
        if (this.world.units[unit].state == 7) {
            if (this.world.units[unit].spriteA < 7000 || this.world.units[unit].spriteA > 8400) {
                if (this.world.units[unit].stepA > 0) {
                    if (this.world.units[unit].frame >= this.world.units[unit].loStartA && this.world.units[unit].frame <= this.world.units[unit].hiA) {
                        // The offset sign comes from side(): side 0 targets x + stepA and side 1
                        // targets x - stepA, so a stepA of 12 lunges 12 pixels one way or the
                        // other while y stays put.
                        moveTowards(unit, this.world.units[unit].x - (((this.world.units[unit].side() << 1) - 1) * this.world.units[unit].stepA), this.world.units[unit].y, this.world.units[unit].stepA, false);
                    }
                } else if (this.world.units[unit].stepA == -1 && this.world.units[unit].frame >= this.world.units[unit].loStartA && this.world.units[unit].frame <= this.world.units[unit].hiA) {
                    // A stepA of -1 pulls the unit to 20 pixels beside the player, on the +x side
                    // for side 0 and the -x side for side 1, with a step of 500. It then faces the
                    // player: side 0 ends right of the player and takes direction 3, the -x
                    // direction.
                    moveTowards(unit, this.world.units[this.world.playerIndex].x - (((this.world.units[unit].side() << 1) - 1) * 20), this.world.units[this.world.playerIndex].y, 500, false);
                    if (this.world.units[unit].side() == 0) {
                        this.world.units[unit].direction = 3;
                    } else {
                        this.world.units[unit].direction = 1;
                    }
                }
            } else if (this.world.units[unit].frame >= this.world.units[unit].loStartA && this.world.units[unit].frame <= this.world.units[unit].hiA && (this.world.units[unit].frame - this.world.units[unit].loStartA) % this.world.units[unit].periodA == 0) {
                // Sprite values 7000 to 8400 stand for a projectile, and dividing by 100 gives the
                // bullet sprite, so 7300 spawns 73. One bullet fires every periodA frames from
                // loStartA through hiA. With loStartA 2, hiA 10 and periodA 4, it fires on frames
                // 2, 6 and 10. periodA must not be 0 once the frame is in range, or the modulo
                // throws. The last argument maps side 0 to 1 and side 1 to 3, the same codes the
                // direction switch uses for +x and -x.
                spawnBullet(unit, (short) (this.world.units[unit].spriteA / 100), this.world.units[unit].x, this.world.units[unit].y, this.world.units[unit].stepA, (this.world.units[unit].side() << 1) + 1);
            }
        } else if (this.world.units[unit].state == 8) {
            if (this.world.units[unit].spriteB >= 7000 && this.world.units[unit].spriteB <= 8400) {
                if (this.world.units[unit].frame >= this.world.units[unit].loStartB && this.world.units[unit].frame <= this.world.units[unit].hiB && (this.world.units[unit].frame - this.world.units[unit].loStartB) % this.world.units[unit].periodB == 0) {
                    spawnBullet(unit, (short) (this.world.units[unit].spriteB / 100), this.world.units[unit].x, this.world.units[unit].y, this.world.units[unit].stepB, (this.world.units[unit].side() << 1) + 1);
                }
            } else if (this.world.units[unit].stepB > 0) {
                if (this.world.units[unit].frame >= this.world.units[unit].loStartB && this.world.units[unit].frame <= this.world.units[unit].hiB) {
                    moveTowards(unit, this.world.units[unit].x - (((this.world.units[unit].side() << 1) - 1) * this.world.units[unit].stepB), this.world.units[unit].y, this.world.units[unit].stepB, false);
                }
            } else if (this.world.units[unit].stepB == -1 && this.world.units[unit].frame >= this.world.units[unit].loStartB && this.world.units[unit].frame <= this.world.units[unit].hiB && unit != this.world.playerIndex) {
                // This is the same pull as in phase A, but it is skipped for the player and the
                // facing is left unchanged.
                moveTowards(unit, this.world.units[this.world.playerIndex].x - (((this.world.units[unit].side() << 1) - 1) * 20), this.world.units[this.world.playerIndex].y, 500, false);
            }
        } else if (this.world.units[unit].state == 9) {
            if (this.world.units[unit].spriteC >= 7000 && this.world.units[unit].spriteC <= 8400) {
                if (this.world.units[unit].frame >= this.world.units[unit].loStartC && this.world.units[unit].frame <= this.world.units[unit].hiC && (this.world.units[unit].frame - this.world.units[unit].loStartC) % this.world.units[unit].periodC == 0) {
                    spawnBullet(unit, (short) (this.world.units[unit].spriteC / 100), this.world.units[unit].x, this.world.units[unit].y, this.world.units[unit].stepC, (this.world.units[unit].side() << 1) + 1);
                }
            } else if (this.world.units[unit].spriteC < 0) {
                // A negative sprite value heals the unit by its magnitude, capped at max hp
                if (this.world.units[unit].frame >= this.world.units[unit].loStartC && this.world.units[unit].frame <= this.world.units[unit].hiC && (this.world.units[unit].frame - this.world.units[unit].loStartC) % this.world.units[unit].periodC == 0) {
                    this.world.units[unit].hp -= this.world.units[unit].spriteC;
                    // This records the healed unit and restarts a 30 bonusTimer with cooldown2 at
                    // 0.
                    bonusState = (short) unit;
                    cooldown2 = 0;
                    bonusTimer = 30;
                    if (this.world.units[unit].hp > this.world.units[unit].maxHp) {
                        this.world.units[unit].hp = this.world.units[unit].maxHp;
                    }
                }
            } else if (this.world.units[unit].stepC > 0) {
                if (this.world.units[unit].frame >= this.world.units[unit].loStartC && this.world.units[unit].frame <= this.world.units[unit].hiC) {
                    moveTowards(unit, this.world.units[unit].x - (((this.world.units[unit].side() << 1) - 1) * this.world.units[unit].stepC), this.world.units[unit].y, this.world.units[unit].stepC, false);
                }
            } else if (this.world.units[unit].stepC == -1 && this.world.units[unit].frame >= this.world.units[unit].loStartC && this.world.units[unit].frame <= this.world.units[unit].hiC) {
                moveTowards(unit, this.world.units[this.world.playerIndex].x - (((this.world.units[unit].side() << 1) - 1) * 20), this.world.units[this.world.playerIndex].y, 500, false);
                if (this.world.units[unit].side() == 0) {
                    this.world.units[unit].direction = 3;
                } else {
                    this.world.units[unit].direction = 1;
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
            if (this.world.units[unit].state != 0 && this.world.units[unit].active == 1 && this.world.units[unit].state != 6) {
                for (int j = i - 1; j >= 0; j--) {
                    int n = this.activeIndices[j];
                    // The n != unit check keeps a unit listed twice in activeIndices from being
                    // paired with itself.
                    if (n != unit && this.world.units[n].state != 0 && this.world.units[n].state != 6 && this.world.units[n].active == 1) {
                        byte k;
                        byte b = this.world.units[unit].kind;
                        byte u = this.world.units[n].kind;
                        // The table is read with this unit's kind as the row, and this unit is the
                        // later one in activeIndices. Both 1 and -1 trigger a resolve; only 0
                        // skips. Because the rows are not mirror images, some pairs depend on
                        // order: kinds 0 and 11 are handled only when the kind-0 unit comes later.
                        if (b == (byte) 0) {
                            if (u == (byte) 2 || u == (byte) 1 || u == (byte) 3 || u == (byte) 4 || u == (byte) 5 || u == (byte) 11 || u == (byte) 7 || u == (byte) 10 || u == (byte) 0) {
                                k = (byte) 1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 1) {
                            if (u == (byte) 2 || u == (byte) 1 || u == (byte) 4 || u == (byte) 5 || u == (byte) 7) {
                                k = (byte) 1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 2) {
                            if (u == (byte) 2 || u == (byte) 5 || u == (byte) 7 || u == (byte) 6) {
                                k = (byte) 1;
                            } else if (u == (byte) 0 || u == (byte) 1) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 3) {
                            if (u == (byte) 5) {
                                k = (byte) 1;
                            } else if (u == (byte) 0) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 4) {
                            if (u == (byte) 0 || u == (byte) 1) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 5) {
                            if (u == (byte) 6 || u == (byte) 7) {
                                k = (byte) 1;
                            } else if (u == (byte) 0 || u == (byte) 1 || u == (byte) 2 || u == (byte) 3) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 6) {
                            if (u == (byte) 2 || u == (byte) 5) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 7) {
                            if (u == (byte) 0 || u == (byte) 2 || u == (byte) 1 || u == (byte) 5) {
                                k = (byte) -1;
                            } else {
                                k = (byte) 0;
                            }
                        } else if (b == (byte) 10 && u == (byte) 0) {
                            k = (byte) -1;
                        } else {
                            k = (byte) 0;
                        }
                        if (k != (byte) 0) {
                            // Kinds 6 and 7 are only ever passed as the second argument of
                            // resolvePair. Kind 3 is passed both ways, and every other kind only
                            // as the first.
                            if (!(this.world.units[unit].kind == (byte) 6 || this.world.units[unit].kind == (byte) 7)) {
                                resolvePair(unit, n);
                            }
                            if (this.world.units[unit].kind == (byte) 6 || this.world.units[unit].kind == (byte) 7 || this.world.units[unit].kind == (byte) 3) {
                                resolvePair(n, unit);
                            }
                        }
                    }
                }
                // This runs after all pairs for this unit are checked. Target stage 4 drops to 2,
                // and stage 5 drops to 1; a type 7 target leaving stage 5 also fires applyEvent.
                if (this.world.units[unit].target.stage == 4) {
                    this.world.units[unit].target.stage = 2;
                } else if (this.world.units[unit].target.stage == 5) {
                    this.world.units[unit].target.stage = 1;
                    if (this.world.units[unit].target.type == 7) {
                        applyEvent(this.world.units[unit].target, findTargetIndex(this.world.units[unit].target, -1, unit), unit);
                    }
                }
            }
        }
    }

}
