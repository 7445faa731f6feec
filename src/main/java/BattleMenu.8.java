import java.util.Vector;

public final class BattleMenu {
    private static final byte ACTION_SPELL_CAST = 8;
    private static final byte ACTION_LIFT = 9;
    protected int atb;
    public static int side;
    public static int frameStart;

    NoticeQueue cond;
    int hp;
    World world;
    Vector eventQueue = new Vector();
    private int focusIndex;
    private int focusOffset;
    public static int item;
    private static byte selectedSlot = -1;
    public static int[] slotValues = new int[4];
    private static short tickCounter;
    public static byte menuState;
    public static byte[] menuItems;
    public static byte[] menuFlags;
    public static byte cursorX;
    public static byte cursorY;
    public static byte pageIndex;
    public static byte pageCount;
    public static short menuTimer;
    public static byte blinkPhase;
    public static int turnCount;
    public static short scrollOffset;
    public static boolean actionRequested;
    static int[] comboTable;
    boolean autoFire;
    static byte comboStep;
    static boolean comboActive;

    /**
     * Resolves contact between world.actors[i] and world.actors[j] for one call: hits against kind
     * 6 and 7 actors, pushing overlapping bodies apart, retargeting stuck actors, and attack
     * checks. Both indices must be valid in world.actors.
     */
    private void resolvePair(int i, int j) {
        int off;
        boolean flag;
        // A j of kind 6 or 7 is handled entirely in this branch, which always returns, so it never
        // reaches the push-apart or attack checks.
        if (world.actors[j].kind == 6 || world.actors[j].kind == 7) {
            if (world.actors[j].state <= 1) {
                return;
            }
            if (world.actors[i].hitTimer > 0) {
                return;
            }
            // && binds tighter than ||, so states 6, 10 and 11 enter this block for any j. States
            // 7, 8 and 9 enter it only inside their phase window and only when j's spriteId is
            // below 90.
            if (world.actors[i].state == 6 || world.actors[i].state == 10
                || world.actors[i].state == 11 || (world.actors[i].state == 7 && (world.actors[i].phase >= world.actors[i].loopStart && world.actors[i].phase <= world.actors[i].loopEnd))
                        && world.actors[j].spriteId < 90 || (world.actors[i].state == ACTION_SPELL_CAST && (world.actors[i].phase >= world.actors[i].cycleStart && world.actors[i].phase <= world.actors[i].cycleEnd))
                        && world.actors[j].spriteId < 90 || (world.actors[i].state == ACTION_LIFT && (world.actors[i].phase >= world.actors[i].sweepStart && world.actors[i].phase <= world.actors[i].sweepEnd))
                        && world.actors[j].spriteId < 90) {
                // Only the player in state 7, 8 or 9 reacts here; every other case in this block
                // returns with no effect.
                if (i == world.playerIndex && world.actors[i].hitTimer < 1
                        && (world.actors[i].state == 7 || world.actors[i].state == ACTION_SPELL_CAST || world.actors[i].state == ACTION_LIFT)) {
                    // Box 52 is checked first and only sets hitTimer. A box 51 overlap also resets
                    // j to state 0.
                    if (RandomUtil.overlap(world.actors[i].hitBox(50), world.actors[j].hitBox(52)) > 0) {
                        world.actors[i].hitTimer = 3;
                        return;
                    } else if (RandomUtil.overlap(world.actors[i].hitBox(50), world.actors[j].hitBox(51)) > 0) {
                        world.actors[i].hitTimer = 3;
                        world.actors[j].state = 0;
                    }
                }
                return;
            }
            // The box is 50 wide and 60 tall, centred on i's posX and ending at its posY. There is
            // no return here, so the box 52 and box 51 checks below still run in the same call.
            if (world.actors[j].side != world.actors[i].side
                    && world.actors[j].spriteId == 392 && world.actors[j].state == 3 && Math.abs(world.actors[i].posY - world.actors[j].anchorY) < 15 && RandomUtil.overlap(new int[] {
                    world.actors[i].posX - 25, world.actors[i].posY - 60, 50, 60 }, world.actors[j].hitBox(50)) > 0) {
                applyDamage(j, i, true);
                world.actors[j].attackStage = 0;
                world.actors[j].setState(5);
                // setState(5) runs first, then the field is overwritten, so the stored state ends
                // as 4.
                world.actors[j].state = 4;
            }

            // Box 52 is tested before box 51, and a hit returns, so one call never damages through
            // both. Sprites 395 and 392 also need i's posY within 10 of their anchorY; other
            // sprites are hit at any height.
            if (RandomUtil.overlap(world.actors[i].hitBox(50), world.actors[j].hitBox(52)) > 0) {
                if (world.actors[j].side != world.actors[i].side &&
                        ((world.actors[j].spriteId == 395 || world.actors[j].spriteId == 392)
                                && Math.abs(world.actors[i].posY - world.actors[j].anchorY) < 10
                                || world.actors[j].spriteId != 395 && world.actors[j].spriteId != 392)) {
                    applyDamage(j, i, true);
                    return;
                }
            }
            if (RandomUtil.overlap(world.actors[i].hitBox(50), world.actors[j].hitBox(51)) > 0) {
                if (world.actors[j].side != world.actors[i].side &&
                        ((world.actors[j].spriteId == 395 || world.actors[j].spriteId == 392)
                                && Math.abs(world.actors[i].posY - world.actors[j].anchorY) < 10
                                || world.actors[j].spriteId != 395 && world.actors[j].spriteId != 392)) {
                    // Damage applies only at attackStage 0, and flag2 is true only for sprite 392.
                    if (world.actors[j].attackStage == 0) {
                        boolean flag2 = false;
                        if (world.actors[j].spriteId == 392) {
                            flag2 = true;
                        }
                        applyDamage(j, i, flag2);

                        // Sprites 92 to 95, 392 and 393 keep their state after the hit; all others
                        // are reset to state 0.
                        if ((world.actors[j].spriteId <= 95 && world.actors[j].spriteId >= 92) ||
                                world.actors[j].spriteId == 392 || world.actors[j].spriteId == 393) {
                            return;
                        } else {
                            world.actors[j].state = 0;
                            return;
                        }
                    }
                }
            }
            return;
        }

        // Both box 50 areas must overlap. A j of kind 4 never counts, and kind 2 counts only while
        // its hitPoints is positive. Otherwise the facing check further down runs instead.
        if (RandomUtil.overlap(world.actors[i].hitBox(50), world.actors[j].hitBox(50)) > 0 && world.actors[j].kind != 4
                && (world.actors[j].hitPoints > 0 && world.actors[j].kind == 2 || world.actors[j].kind != 2)) {
            // Reads as (opposite sides, neither kind 7, both moveFlags nonzero), or either actor
            // is kind 5.
            if (world.actors[i].side != world.actors[j].side && world.actors[i].kind != 7 && world.actors[j].kind != 7
                    && world.actors[i].moveFlags != 0 && world.actors[j].moveFlags != 0
                    || world.actors[i].kind == 5 || world.actors[j].kind == 5) {
                // Push the two actors apart horizontally
                int i2 = world.actors[i].posX - world.actors[i].prevX;
                int j2 = world.actors[j].posX - world.actors[j].prevX;
                // i2 and j2 are the X displacement since prevX. Their signs decide which actor is
                // moved and to where.
                if (i2 > 0) {
                    if (j2 > 0) {
                        if (world.actors[i].prevX > world.actors[j].prevX) {
                            if ((world.actors[i].moveFlags & 0x3) == 3) {
                                // bounds holds left, top, width, height, so off is the gap between
                                // origins when j's right edge touches i's left edge. Both actors
                                // are moving right with i ahead, so the trailing j is set back to
                                // touch i. This happens only when i's moveFlags has both low bits
                                // set.
                                off = (world.actors[j].bounds[0] + world.actors[j].bounds[2]
                                        - world.actors[j].posX)
                                        + world.actors[i].posX
                                        - world.actors[i].bounds[0];
                                world.actors[j].posX = world.actors[i].posX
                                        - off;
                            }
                        } else if (world.actors[i].prevX < world.actors[j].prevX) {
                            if ((world.actors[j].moveFlags & 0x3) == 3) {
                                off = (world.actors[i].bounds[0] + world.actors[i].bounds[2]
                                        - world.actors[i].posX)
                                        + world.actors[j].posX
                                        - world.actors[j].bounds[0];
                                world.actors[i].posX = world.actors[j].posX
                                        - off;
                            }
                        }
                    } else if (j2 < 0) {
                        off = (world.actors[i].bounds[0] + world.actors[i].bounds[2]
                                - world.actors[i].posX)
                                + world.actors[j].posX
                                - world.actors[j].bounds[0];
                        // Head-on contact splits the meeting point in proportion to each actor's
                        // speed. Example: prevX 0 and 100, off 40, i2 10, j2 -20 gives 0 +
                        // 10*60/30 = 20, so i stops at 20 and j at 60. The product is taken before
                        // the integer division. i2 - j2 is at least 2 here, so the divisor is
                        // never zero.
                        world.actors[i].posX = world.actors[i].prevX
                                + i2
                                * ((world.actors[j].prevX - world.actors[i].prevX)
                                        - off) / (i2 - j2);
                        world.actors[j].posX = world.actors[i].posX
                                + off;
                    } else if ((world.actors[j].moveFlags & 0x3) == 3) {
                        off = (world.actors[i].bounds[0] + world.actors[i].bounds[2]
                                - world.actors[i].posX)
                                + world.actors[j].posX
                                - world.actors[j].bounds[0];
                        // Only i moved. It is snapped against j only if it started on its own side
                        // of the contact point, so an actor already past j is not pulled back.
                        if (world.actors[i].prevX + off <= world.actors[j].prevX) {
                            world.actors[i].posX = world.actors[j].posX
                                    - off;
                        }
                    }
                } else if (i2 < 0) {
                    if (j2 > 0) {
                        off = (world.actors[j].bounds[0] + world.actors[j].bounds[2]
                                - world.actors[j].posX)
                                + world.actors[i].posX
                                - world.actors[i].bounds[0];
                        // Mirror of the head-on case, with i moving left and j moving right. j2 -
                        // i2 is positive, so the divisor is never zero.
                        world.actors[i].posX = world.actors[i].prevX
                                + i2
                                * ((world.actors[i].prevX - world.actors[j].prevX)
                                        - off) / (j2 - i2);
                        world.actors[j].posX = world.actors[i].posX
                                - off;
                    } else if (j2 < 0) {
                        if (world.actors[i].prevX > world.actors[j].prevX) {
                            if ((world.actors[j].moveFlags & 1) == 1) {
                                off = (world.actors[j].bounds[0] + world.actors[j].bounds[2]
                                        - world.actors[j].posX)
                                        + world.actors[i].posX
                                        - world.actors[i].bounds[0];
                                world.actors[i].posX = world.actors[j].posX
                                        + off;
                            }
                        } else if (world.actors[i].prevX < world.actors[j].prevX) {
                            if ((world.actors[i].moveFlags & 1) == 1) {
                                off = (world.actors[i].bounds[0] + world.actors[i].bounds[2]
                                        - world.actors[i].posX)
                                        + world.actors[j].posX
                                        - world.actors[j].bounds[0];
                                world.actors[j].posX = world.actors[i].posX
                                        + off;
                            }
                        }
                    } else if ((world.actors[j].moveFlags & 1) == 1) {
                        off = (world.actors[j].bounds[0] + world.actors[j].bounds[2]
                                - world.actors[j].posX)
                                + world.actors[i].posX
                                - world.actors[i].bounds[0];
                        // Only i moved, toward smaller X. It is snapped against j only if it
                        // started at or beyond the contact point, and only when j's moveFlags has
                        // bit 1.
                        if (world.actors[i].prevX - off >= world.actors[j].prevX) {
                            world.actors[i].posX = world.actors[j].posX
                                    + off;
                        }
                    }
                } else if (j2 > 0) {
                    // Only j moved right. It is snapped back only if it started at or before the
                    // contact point, and only when i's moveFlags has both low bits set.
                    if ((world.actors[i].moveFlags & 0x3) == 3) {
                        off = (world.actors[j].bounds[0] + world.actors[j].bounds[2]
                                - world.actors[j].posX)
                                + world.actors[i].posX
                                - world.actors[i].bounds[0];
                        if (world.actors[j].prevX + off <= world.actors[i].prevX) {
                            world.actors[j].posX = world.actors[i].posX
                                    - off;
                        }
                    }
                } else if (j2 < 0) {
                    // Only j moved left. It is snapped only if it started at or beyond the contact
                    // point, and only when i's moveFlags has bit 1.
                    if ((world.actors[i].moveFlags & 1) == 1) {
                        off = (world.actors[i].bounds[0] + world.actors[i].bounds[2]
                                - world.actors[i].posX)
                                + world.actors[j].posX
                                - world.actors[j].bounds[0];
                        if (world.actors[j].prevX - off >= world.actors[i].prevX) {
                            world.actors[j].posX = world.actors[i].posX
                                    + off;
                        }
                    }
                }
                // Push the two actors apart vertically
                i2 = world.actors[i].posY - world.actors[i].prevY;
                j2 = world.actors[j].posY - world.actors[j].prevY;
                if (i2 > 0) {
                    if (j2 > 0) {
                        if (world.actors[i].prevY > world.actors[j].prevY) {
                            // off is the gap between origins when j's bottom edge touches i's top
                            // edge. Cases moving toward larger Y push without checking moveFlags,
                            // while the cases moving toward smaller Y below need bit 0x2.
                            off = (world.actors[i].posY - world.actors[i].bounds[1])
                                    + (world.actors[j].bounds[3] - (world.actors[j].posY - world.actors[j].bounds[1]));
                            world.actors[j].posY = world.actors[i].posY
                                    - off;
                        } else if (world.actors[i].prevY < world.actors[j].prevY) {
                            off = (world.actors[j].posY - world.actors[j].bounds[1])
                                    + (world.actors[i].bounds[3] - (world.actors[i].posY - world.actors[i].bounds[1]));
                            world.actors[i].posY = world.actors[j].posY
                                    - off;
                        }
                    } else if (j2 < 0) {
                        off = (world.actors[j].posY - world.actors[j].bounds[1])
                                + (world.actors[i].bounds[3] - (world.actors[i].posY - world.actors[i].bounds[1]));
                        world.actors[i].posY = world.actors[i].prevY
                                + i2
                                * ((world.actors[j].prevY - world.actors[i].prevY)
                                        - off) / (i2 - j2);
                        world.actors[j].posY = world.actors[i].posY
                                + off;
                    } else {
                        off = (world.actors[j].posY - world.actors[j].bounds[1])
                                + (world.actors[i].bounds[3] - (world.actors[i].posY - world.actors[i].bounds[1]));
                        if (world.actors[i].prevY + off <= world.actors[j].prevY) {
                            world.actors[i].posY = world.actors[j].posY
                                    - off;
                        }
                    }
                } else if (i2 < 0) {
                    if (j2 > 0) {
                        off = (world.actors[i].posY - world.actors[i].bounds[1])
                                + (world.actors[j].bounds[3] - (world.actors[j].posY - world.actors[j].bounds[1]));
                        world.actors[i].posY = world.actors[i].prevY
                                + i2
                                * ((world.actors[i].prevY - world.actors[j].prevY)
                                        - off) / (j2 - i2);
                        world.actors[j].posY = world.actors[i].posY
                                - off;
                    } else if (j2 < 0) {
                        if (world.actors[i].prevY > world.actors[j].prevY) {
                            // Uses j's flag bit 0x2 but moves i.
                            flag = (world.actors[j].moveFlags & 0x2) == 2;
                            if (flag) {
                                off = (world.actors[i].posY - world.actors[i].bounds[1])
                                        + (world.actors[j].bounds[3] - (world.actors[j].posY - world.actors[j].bounds[1]));
                                world.actors[i].posY = world.actors[j].posY
                                        + off;
                            }
                        } else if (world.actors[i].prevY < world.actors[j].prevY) {
                            flag = (world.actors[i].moveFlags & 0x2) == 2;
                            if (flag) {
                                off = (world.actors[j].posY - world.actors[j].bounds[1])
                                        + (world.actors[i].bounds[3] - (world.actors[i].posY - world.actors[i].bounds[1]));
                                world.actors[j].posY = world.actors[i].posY
                                        + off;
                            }
                        }
                    } else {
                        flag = (world.actors[j].moveFlags & 0x2) == 2;
                        if (flag) {
                            off = (world.actors[i].posY - world.actors[i].bounds[1])
                                    + (world.actors[j].bounds[3] - (world.actors[j].posY - world.actors[j].bounds[1]));
                            if (world.actors[i].prevY - off >= world.actors[j].prevY) {
                                world.actors[i].posY = world.actors[j].posY
                                        + off;
                            }
                        }
                    }
                } else if (j2 > 0) {
                    off = (world.actors[i].posY - world.actors[i].bounds[1])
                            + (world.actors[j].bounds[3] - (world.actors[j].posY - world.actors[j].bounds[1]));
                    if (world.actors[j].prevY + off <= world.actors[i].prevY) {
                        world.actors[j].posY = world.actors[i].posY
                                - off;
                    }
                } else if (j2 < 0) {
                    flag = (world.actors[i].moveFlags & 0x2) == 2;
                    if (flag) {
                        off = (world.actors[j].posY - world.actors[j].bounds[1])
                                + (world.actors[i].bounds[3] - (world.actors[i].posY - world.actors[i].bounds[1]));
                        if (world.actors[j].prevY - off >= world.actors[i].prevY) {
                            world.actors[j].posY = world.actors[i].posY
                                    + off;
                        }
                    }
                }
                // A stuck actor that still wants to move gets a new random target away from the other one
                int[] ai3 = {i, j};
                // Each actor of the pair is checked against the other. A candidate is the hero,
                // sprite 6 or 8, or sprites 272 to 281, in state 3, that did not move since prev
                // and is not at its target. It gets stunTimer 20 and a new target 40 plus a random
                // amount away from the other actor on each axis. Where a coordinate is equal, it
                // uses a random offset between -40 and 40 instead.
                for (int i6 = 0; i6 < 2; i6++) {
                    boolean flag1 = ai3[i6] == world.heroIndex || world.actors[ai3[i6]].spriteId == 8
                            || world.actors[ai3[i6]].spriteId == 6 || world.actors[ai3[i6]].spriteId >= 272
                            && world.actors[ai3[i6]].spriteId <= 281;
                    if (!flag1 || world.actors[ai3[i6]].state != 3 || world.actors[ai3[i6]].posX != world.actors[ai3[i6]].prevX || world.actors[ai3[i6]].posY != world.actors[ai3[i6]].prevY || world.actors[ai3[i6]].posX == world.actors[ai3[i6]].targetX && world.actors[ai3[i6]].posY == world.actors[ai3[i6]].targetY) {
                        continue;
                    }
                    world.actors[ai3[i6]].stunTimer = 20;
                    int l1 = 0;
                    int j7 = 0;
                    if (world.actors[ai3[i6]].posX < world.actors[ai3[1 - i6]].posX) {
                        l1 = world.actors[ai3[i6]].posX - 40 - RandomUtil.randomInt(20);
                        // Facing 3 goes with moving toward smaller X and facing 1 with larger X,
                        // matching the facing checks below.
                        world.actors[ai3[i6]].facing = 3;
                    } else if (world.actors[ai3[i6]].posX > world.actors[ai3[1 - i6]].posX) {
                        l1 = world.actors[ai3[i6]].posX + 40 + RandomUtil.randomInt(20);
                        world.actors[ai3[i6]].facing = 1;
                    } else {
                        l1 = world.actors[ai3[i6]].posX + RandomUtil.randomRange(
                                -40, 40);
                    }
                    if (world.actors[ai3[i6]].posY < world.actors[ai3[1 - i6]].posY) {
                        j7 = world.actors[ai3[i6]].posY - 40 - RandomUtil.randomInt(20);
                    } else if (world.actors[ai3[i6]].posY > world.actors[ai3[1 - i6]].posY) {
                        j7 = world.actors[ai3[i6]].posY + 40 + RandomUtil.randomInt(20);
                    } else {
                        j7 = world.actors[ai3[i6]].posY + RandomUtil.randomRange(
                                -40, 40);
                    }
                    world.actors[ai3[i6]].targetX = l1;
                    world.actors[ai3[i6]].targetY = j7;
                    setUnitAction(ai3[i6], (byte) 3);
                }
            }
            // Reads as stepCount 1, or stepCount 2 with position bit 0x4. Position 7 only sets
            // stepCount to 2 instead of attacking.
            if (world.actors[j].view.targetY != -1
                    && (world.actors[j].view.stepCount == 1 || world.actors[j].view.stepCount == 2 && (world.actors[j].view.position & 0x4) == 4)) {
                if (world.actors[j].view.position == 7) {
                    world.actors[j].view.stepCount = 2;
                } else {
                    tryRangedAttack(i, j);
                }
            }
            // This runs after the block above, so a stepCount just set to 2 becomes 4 in the same
            // call.
            if (world.actors[j].view.stepCount == 2
                    || world.actors[j].view.stepCount == 5) {
                world.actors[j].view.stepCount = 4;
            }
        } else {
            if (world.actors[i].kind == 0 && world.actors[j].kind == 3) {
                // autoFire is reset on every call, so it holds only this pair's result.
                autoFire = false;
                // Facing 0 needs i's posY greater than j's, 1 needs i's posX smaller, 2 needs posY
                // smaller, and 3 needs posX larger. Each also needs the boxes to overlap on the
                // other axis and the facing edges to be within 8 of each other.
                switch (world.actors[i].facing) {
                    case 0:
                        if (world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2] && world.actors[i].posY > world.actors[j].posY && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3] + 8) {
                            autoFire = true;
                        }
                        break;

                    case 1:
                        if (world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3] && world.actors[i].posX < world.actors[j].posX && world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] - 8) {
                            autoFire = true;
                        }
                        break;

                    case 2:
                        if (world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2] && world.actors[i].posY < world.actors[j].posY && world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] - 8) {
                            autoFire = true;
                        }
                        break;

                    case 3:
                        if (world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3] && world.actors[i].posX > world.actors[j].posX && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2] + 8) {
                            autoFire = true;
                        }
                        break;
                }
                if (autoFire) {
                    world.actors[j].view.stepCount = 1;
                    // stepCount was just set to 1, so this depends only on targetY and
                    // actionRequested. Clearing actionRequested makes one request fire at most
                    // once.
                    if (world.actors[j].view.targetY != -1 && world.actors[j].view.stepCount == 1 && actionRequested) {
                        tryRangedAttack(i, j);
                        setUnitAction(i, (byte) 2);
                        actionRequested = false;
                    }
                }
            }
            // This is reached only for pairs that failed the overlap test above.
            if (world.actors[j].view.stepCount == 2 && world.actors[j].view.targetY == -3) {
                world.actors[j].view.stepCount = 5;
            }
        }

        // Actors on the same side, and targets of kind 3, never trade attacks. Both directions are
        // tried with i first, so both actors can hit each other in one call.
        if (world.actors[i].side == world.actors[j].side
                || world.actors[j].kind == 3) {
            return;
        }
        if (world.actors[i].state == 4 || world.actors[i].state == 7
                || world.actors[i].state == ACTION_SPELL_CAST || world.actors[i].state == ACTION_LIFT
                || world.actors[i].state == 23 || world.actors[i].state == 24
                || world.actors[i].state == 25 || world.actors[i].state == 26
                || world.actors[i].kind == 7) {
            tryAttack(i, j);
        }
        if (world.actors[j].state == 4 || world.actors[j].state == 7
                || world.actors[j].state == ACTION_SPELL_CAST || world.actors[j].state == ACTION_LIFT
                || world.actors[j].state == 23 || world.actors[j].state == 24
                || world.actors[j].state == 25 || world.actors[j].state == 26
                || world.actors[j].kind == 7) {
            tryAttack(j, i);
        }
    }
}
