import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {
    int comboState2;
    World world;
    private static int cooldownA;
    private static int cooldownB;
    private static byte comboState;
    private static byte comboStep;
    private static short comboIndex;
    public static byte mode;
    public static byte[] imageData;
    public static byte[] arrowImage;
    public static byte flashFlag;
    protected int attackRange;
    private int activeCount;
    private int[] activeIndices;
    public static int cooldown;
    private int scrollOffset;
    Vector eventQueue = new Vector();
    static byte lastSlot;
    static int[] affectedIds;
    static byte frameCounter;
    static boolean paused;
    private int activeTarget = -1;
    private int alpha = 100;
    private static int paletteIndex;
    static boolean fireReady;
    static short burstIndex;
    static boolean paletteEnabled;
    static boolean dialogOpen;
    private static int gustTimer;
    private static int gustBase;
    private static int paletteWhite;
    private static boolean paletteOn;
    private static boolean paletteDirty;
    private static boolean paletteVisible;
    private static int paletteTimeout;
    private static int paletteDelay;
    private static int gustDir;
    private static int paletteCount;
    private static int[] paletteTableA;
    private static int[] paletteTableB;
    private static int[] paletteTableC;
    private static byte[] paletteBytes;
    private static int detailLevel;
    /**
     * Spawns a new bullet (or other combat sprite) and configures its
     * animation, kind, and position based on the type and firing parameters.
     */
    public final void spawnBullet(int itemIndex, short type, int baseX, int baseY, short power, int direction) {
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
                    world.bossSlot = index;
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
                    world.sprites[index].itemIndex = itemIndex;
                    world.sprites[index].alertTimer = 125;
                    int speed = 15 + RandomUtil.randomInt(5);
                    world.sprites[index].spawnY = baseY + RandomUtil.randomBetween(-5, 5);
                    world.sprites[index].facingLeft = RandomUtil.randomInt(2);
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
                    world.sprites[index].alertTimer = 0;
                    world.sprites[index].fallSpeed = 10;
                    if (direction == 0) {
                        world.sprites[index].direction = 1;
                    } else {
                        world.sprites[index].direction = 3;
                    }
                    world.sprites[index].setAnimation(direction + 1);
                }
                if (type == 394) {
                    world.sprites[index].targetSprite = itemIndex;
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
                    world.sprites[index].fallSpeed = 5;
                    world.sprites[index].posX = world.sprites[index].spawnX + MathUtil.polarX(speed,
                            world.sprites[index].orbitRadius);
                    world.sprites[index].posY = world.sprites[index].spawnY + MathUtil.polarY(speed,
                            world.sprites[index].orbitRadius);
                }
                if (world.sprites[index].type == 396) {
                    world.sprites[index].setAnimation(3);
                }
                // Runs after the kind classification above. Kind 6 survives only when the owner is
                // the player; any other owner turns the sprite into kind 7 with linkId 1.
                if (world.sprites[index].kind == 6) {
                    if (itemIndex == GameCanvas.battleMenu.world.playerIndex) {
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
                    world.sprites[index].targetSprite = itemIndex;
                    world.sprites[index].linkId = 1;
                    world.sprites[index].setAnimation(direction);
                }
                if (type == 397) {
                    world.sprites[index].state = 2;
                    world.sprites[index].posY = -10;
                    world.sprites[index].targetSprite = itemIndex;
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
    private void updateBullets() {
        int i;
        int j;
        for (i = activeCount - 1; i >= 0; i--) {
            j = activeIndices[i];
            // While paused, only type 0 sprites update.
            if (!paused || world.sprites[j].type == 0) {
                if (world.sprites[j].state != 0) {
                    if (world.sprites[j].type <= 0 || world.sprites[j].type > 35) {
                        world.sprites[j].update();
                    } else if (activeTarget < 0 || alpha > 31) {
                        world.sprites[j].update();
                    } else if (world.sprites[j].state == 5
                            || world.sprites[j].state == 6
                            || world.sprites[j].state == 10
                            || world.sprites[j].state == 11) {
                        world.sprites[j].update();
                    }
                }
                // Movement timers tick down only when attackRange is 41 or 46, and never below
                // zero.
                if (attackRange == 41 || attackRange == 46) {
                    if (world.sprites[j].moveDelay > 0) {
                        world.sprites[j].moveDelay--;
                    }
                    if (world.sprites[j].idleLimit > 0) {
                        world.sprites[j].idleLimit--;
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
        if (comboIndex > 0) {
            comboIndex--;
            // Combo state and step reset in the same frame the combo timer reaches zero.
            if (comboIndex == 0) {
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
        int a2;
        int b2;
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
                        // The first live 91/94 leaving the window clears cooldownA and sets
                        // cooldownB. Later ones clear cooldown instead.
                        if (cooldownB != 0) {
                            cooldown = 0;
                        } else {
                            cooldownA = 0;
                            cooldownB = 1;
                        }
                    }
                    setUnitAction(i, (byte) 0);
                }
            }
            i--;
        }
        for (i = activeCount - 1; i > 0; i--) {
            for (j = i - 1; j >= 0; j--) {
                a2 = world.sprites[activeIndices[i]].posY;
                b2 = world.sprites[activeIndices[j]].posY;
                // Types 400..416, 395, 173, and 280 in state 23 sort by spawnY rather than posY.
                // Their posY moves through velocity or orbit, while spawnY stays at their ground
                // line.
                if ((world.sprites[activeIndices[i]].type >= 400 && world.sprites[activeIndices[i]].type <= 416)
                        || world.sprites[activeIndices[i]].type == 395
                        || world.sprites[activeIndices[i]].type == 173
                        || world.sprites[activeIndices[i]].type == 280 && world.sprites[activeIndices[i]].state == 23) {
                    a2 = world.sprites[activeIndices[i]].spawnY;
                }
                if ((world.sprites[activeIndices[j]].type >= 400 && world.sprites[activeIndices[j]].type <= 416)
                        || world.sprites[activeIndices[j]].type == 395
                        || world.sprites[activeIndices[j]].type == 173
                        || world.sprites[activeIndices[j]].type == 280 && world.sprites[activeIndices[j]].state == 23) {
                    b2 = world.sprites[activeIndices[j]].spawnY;
                }
                // Exchange sort: after the pass for i, slot i holds the lowest entry of 0..i. The
                // list therefore ends up with higher layer first and, within a layer, larger Y
                // first, so the lowest entries sit at the end.
                if (world.sprites[activeIndices[i]].layer > world.sprites[activeIndices[j]].layer
                        || world.sprites[activeIndices[i]].layer == world.sprites[activeIndices[j]].layer
                        && a2 > b2) {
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
        // Branch is chosen from the skill at lastSlot, but damage comes from selectedSkill. Other
        // values return without clearing hitPending.
        switch (PlayerData.skills[lastSlot].levels[0]) {
            default:
                return;
            case 11:
                // Skill ids are 1-based table indices. Damage is table value times powerScale[0]
                // percent: 40 at 150 gives 60.
                value = (short) (GameTables.splashDamage[PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]] - 1] * PlayerData.powerScale[0]
                        / 100);
                // The bullet appears only while the player is in state 25 or 26. The follow-up
                // flags are set either way.
                if (world.sprites[world.playerIndex].state == 25 || world.sprites[world.playerIndex].state == 26) {
                    GameCanvas.battleMenu.spawnBullet(GameCanvas.battleMenu.world.playerIndex, (short) 95, posX, posY, value, 1);
                }
                Sprite.hitPending = false;
                break;
            case 9:
                int skillId = PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]];
                value = (short) (GameTables.baseDamage[skillId - 1] * PlayerData.powerScale[0] / 100);
                if (world.sprites[world.playerIndex].state == 25 || world.sprites[world.playerIndex].state == 26) {
                    spawnBullet(GameCanvas.battleMenu.world.playerIndex, (short) 92, posX, posY, value, direction);
                }
                fireReady = true;
                Sprite.delaySeconds = GameTables.spellDelay[PlayerData.skills[lastSlot].ids[PlayerData.skills[lastSlot].levels[0]] - 1];
                break;
        }
    }

    /**
     * Fires projectiles at targeted enemies, one per call.
     */
    final void fireTargetedVolley() {
        int skillIndex = PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]];
        short value = (short) (GameTables.chainDamage[skillIndex - 1] * PlayerData.powerScale[0] / 100);
        // With no targets, the volley fires three shots at random X within 40 of the player, one
        // per call. hitPending is then cleared.
        if (affectedIds[0] == -1) {
            GameCanvas.battleMenu.spawnBullet(GameCanvas.battleMenu.world.playerIndex,
                    (short) 96,
                    RandomUtil.randomBetween(world.sprites[world.playerIndex].posX - 40, world.sprites[world.playerIndex].posX + 40),
                    world.sprites[world.playerIndex].posY,
                    value,
                    1);
            // paletteIndex is the volley cursor carried between calls. It is not reset here, and
            // frameCounter restarts on the first shot.
            paletteIndex++;
            if (paletteIndex == 1) {
                frameCounter = 0;
            }
            if (paletteIndex < 3) {
                return;
            }
        } else {
            if (affectedIds[paletteIndex] != -1) {
                spawnBullet(GameCanvas.battleMenu.world.playerIndex,
                        (short) 96,
                        world.sprites[affectedIds[paletteIndex]].posX,
                        world.sprites[affectedIds[paletteIndex]].posY,
                        value,
                        1);
            }
            paletteIndex++;
            if (paletteIndex == 1) {
                frameCounter = 0;
            }
            // With targets, the volley stops at the first -1 or once the cursor reaches the last
            // array slot, whichever comes first.
            if (paletteIndex < affectedIds.length - 1 && affectedIds[paletteIndex] != -1) {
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
        // powerScale[0] percent.
        short value =
                (short) (GameTables.difficulty == 1
                        ? 999
                        : GameTables.baseCost[
                                PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]]
                                        - 1]
                                * PlayerData.powerScale[0]
                                / 100);
        spawnBullet(GameCanvas.battleMenu.world.playerIndex,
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
                                PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]]
                                        - 1]
                                * PlayerData.powerScale[0]
                                / 100);
        // swarmOffsets needs at least 8 rows.
        for (int i = 0; i < 8; i++) {
            spawnBullet(GameCanvas.battleMenu.world.playerIndex,
                    (short) 97,
                    posX + GameTables.swarmOffsets[i][0],
                    posY + GameTables.swarmOffsets[i][1],
                    value,
                    3);
        }
        for (int i = 0; i < 12; i++) {
            addSpriteEffect((short) 90, 1,
                    posX + RandomUtil.randomBetween(-85, 70),
                    posY + RandomUtil.randomBetween(-45, 45));
        }
        paletteEnabled = false;
    }

    /**
     * Fires an area-of-effect storm attack and creates visual effects.
     */
    final void fireStorm(int posX, int posY) {
        short value =
                (short) (GameTables.difficulty == 1
                        ? 999
                        : GameTables.baseCost[
                                PlayerData.skills[PlayerData.selectedSkill].ids[PlayerData.skills[PlayerData.selectedSkill].levels[0]]
                                        - 1]
                                * PlayerData.powerScale[0]
                                / 100);
        for (int i = 0; i < 16; i++) {
            addSpriteEffect((short) 90, 1,
                    posX + RandomUtil.randomBetween(-110, 110),
                    posY + RandomUtil.randomBetween(-65, 65));
        }
        // stormOffsets needs at least 12 rows.
        for (int i = 0; i < 12; i++) {
            spawnBullet(GameCanvas.battleMenu.world.playerIndex,
                    (short) 97,
                    posX + GameTables.stormOffsets[i][0],
                    posY + GameTables.stormOffsets[i][1],
                    value,
                    3);
        }
        dialogOpen = false;
    }

    /**
     * Renders the animated starfield background "star rain" effect.
     */
    public final void drawStars(Graphics g) {
        if (!paletteOn) {
            return;
        }
        int cameraX = GameCanvas.cameraScroll ? world.camera.currentX + scrollOffset : 0;
        int cameraY = GameCanvas.cameraScroll ? world.camera.currentY + (scrollOffset < 0 ? 0 : scrollOffset) : 0;
        g.setClip(0, 0, 240, 320);
        // First call after paletteDirty is cleared allocates paletteTimeout stars and scatters
        // them across one screen at the current camera. paletteCount 2 is their per-frame vertical
        // step.
        if (!paletteDirty) {
            paletteTableA = new int[paletteTimeout];
            paletteTableB = new int[paletteTimeout];
            paletteTableC = new int[paletteTimeout];
            paletteBytes = new byte[paletteTimeout];
            paletteCount = 2;
            for (int i = 0; i < paletteTimeout; i++) {
                paletteTableA[i] = randomRange(0, 100) * 240 / 100 + cameraX;
                paletteTableB[i] = randomRange(0, 100) * 320 / 100 + cameraY;
                paletteTableC[i] = randomRange(0, 1);
                paletteBytes[i] = (byte) randomRange(0, 2);
            }
            paletteDirty = true;
        }
        g.setColor(paletteWhite);
        if (paletteVisible) {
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
        // paletteDelay must not exceed paletteTimeout, the length of the star arrays.
        for (int i = 0; i < paletteDelay; i++) {
            if (paletteVisible) {
                if (!paused) {
                    paletteTableA[i] += paletteTableC[i];
                    paletteTableB[i] += paletteCount;
                }
                // Wraps the star into a one-screen window anchored at the camera. With cameraX 100
                // and x 345, (345 - 100 + 240) % 240 + 100 = 105. Adding 240 before % keeps the
                // result non-negative only while the star is at most one screen width left of the
                // camera.
                paletteTableA[i] = (paletteTableA[i] - cameraX + 240) % 240 + cameraX;
                paletteTableB[i] = (paletteTableB[i] - cameraY + 320) % 320 + cameraY;
                if (gustTimer <= 1) {
                    int window = randomRange(0, 10);
                    if (window < -6) {
                        do {
                            paletteTableC[i] = randomRange(0, 2);
                        } while (paletteTableC[i] == 0);
                    } else {
                        paletteTableC[i] = gustDir;
                    }
                }
            }
            // At detail 5 or more, each star is a single pixel or a 2x2 rectangle. Lower detail
            // draws only the paletteBytes-0 stars, as small crosses, and leaves the color set to
            // the last cross color.
            if (detailLevel >= 5) {
                if (paletteBytes[i] != 0) {
                    g.drawLine(paletteTableA[i] - cameraX, paletteTableB[i] - cameraY,
                            paletteTableA[i] - cameraX, paletteTableB[i] - cameraY);
                } else {
                    g.drawRect(paletteTableA[i] - cameraX, paletteTableB[i] - cameraY, 1, 1);
                }
            } else if (paletteBytes[i] == 0) {
                int screenX = paletteTableA[i] - cameraX;
                int screenY = paletteTableB[i] - cameraY;
                int x0 = screenX;
                Graphics gfx = g;
                g.setColor(0xFF247B);
                gfx.drawLine(x0 - 1, screenY - 1, x0 + 1, screenY + 1);
                gfx.drawLine(x0 - 1, screenY + 1, x0 + 1, screenY - 1);
                gfx.setColor(0xAC0045);
                gfx.drawLine(x0, screenY, x0, screenY);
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
}
