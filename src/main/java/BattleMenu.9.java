import java.util.Vector;

public final class BattleMenu {
    int swayDelta;
    int actionCount;
    private int idleTicks;
    World world;
    public static int[] slots = new int[4];
    private static short bonusState;
    private static short bonusTimer;
    private static short cooldown2;
    private static short playerDamage;
    private static byte[] dialogBuffer;
    private static int dealtDamage;
    private static Sprite animator;
    public static byte format;
    public static byte[] spawnTimers;
    public static byte[] spawnFlags;
    public static int counter;
    public static byte[] spawnLevels;
    public static short pickupX;
    public static short pickupY;
    public static short gridSize;
    private static byte defaultColor;
    public static byte lockColor;
    private int boundsMode = 0;
    public static int[] pendingAnimations;
    public static int rankScore;
    public static int[] pendingPositions;
    protected int attackRange;
    protected int guardRange;
    public static short previousLevel;
    public static short currentLevel;
    public static int cooldown;
    public static byte flagU;
    public static short stageCount;
    public byte multiplier;
    public int cursorY;
    public static boolean hasInput;
    public static byte bossSpawned;
    private short damage;
    private int[] dialogInts;
    private int dialogA;
    private int dialogB;
    private byte alertFlag = 0;
    Vector eventQueue = new Vector<>();
    public static boolean hasSwapped;
    public static int[] comboCounts;
    static boolean bonusTriggered;

    private void tryAttack(int attackerIdx, int targetIdx) {
        // Targets in state 6, 10 or 11 take no damage. Neither do targets in state 7, 8 or 9 while
        // tick is inside that state's window.
        if (world.sprites[targetIdx].state == 6
            || world.sprites[targetIdx].state == 10
            || world.sprites[targetIdx].state == 11
            || (world.sprites[targetIdx].state == 7 && world.sprites[targetIdx].tick >= world.sprites[targetIdx].ability && world.sprites[targetIdx].tick <= world.sprites[targetIdx].maxHp)
            || (world.sprites[targetIdx].state == 8 && world.sprites[targetIdx].tick >= world.sprites[targetIdx].comboStep && world.sprites[targetIdx].tick <= world.sprites[targetIdx].maxMana)
            || (world.sprites[targetIdx].state == 9 && world.sprites[targetIdx].tick >= world.sprites[targetIdx].hitCount && world.sprites[targetIdx].tick <= world.sprites[targetIdx].hitLimit)) {
            // A player inside one of those windows with no moveDelay still gets moveDelay 3 when
            // either attack box reaches it. That delay then shields the player from non-player
            // attackers.
            if (targetIdx == world.playerIndex && world.sprites[targetIdx].moveDelay < 1
                && (world.sprites[targetIdx].state == 7 || world.sprites[targetIdx].state == 8 || world.sprites[targetIdx].state == 9)) {
                if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(52), world.sprites[targetIdx].getBounds(50)) > 0) {
                    world.sprites[targetIdx].moveDelay = 3;
                } else if (RandomUtil.overlap(world.sprites[attackerIdx].getBounds(51), world.sprites[targetIdx].getBounds(50)) > 0) {
                    world.sprites[targetIdx].moveDelay = 3;
                }
            }
            return;
        }
        // While moveDelay remains, only the player can hit this target.
        if (world.sprites[targetIdx].moveDelay > 0 && attackerIdx != world.playerIndex) {
            return;
        }
        // Only negative values are rejected, so a target at exactly 0 health still reaches
        // applyDamage.
        if (world.sprites[targetIdx].maxHealth < 0 || world.sprites[targetIdx].health < 0) {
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
            // defaultColor equals lockColor.
            if (attackerIdx == world.playerIndex && defaultColor == lockColor) {
                boolean isSpecialDodge = true;
                if (world.sprites[targetIdx].type >= 290 && world.sprites[targetIdx].type <= 294) {
                    isSpecialDodge = false;
                }
                applyDamage(attackerIdx, targetIdx, isSpecialDodge);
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
        int weaknessMultiplier = 0;
        // swayDelta is set only on the exact third count. Later hits pass 3 without repeating it
        // until a hit on a type 0 target resets the count.
        if (world.sprites[attackerIdx].type == 0 || world.sprites[attackerIdx].type == 98) {
            actionCount++;
            if (actionCount == 3) { swayDelta = 2; }
            idleTicks = 0;
        } else if (world.sprites[targetIdx].type == 0) {
            actionCount = 0;
            idleTicks = 0;
        }

        int baseDamage = world.sprites[attackerIdx].attack;
        int skillBoost = 0;
        if (attackerIdx == world.playerIndex && world.sprites[world.playerIndex].statusEffect == 18) {
            // For example, attack 45 gains 45*20/100 = 9, giving 54.
            skillBoost = baseDamage * 20 / 100;
        }
        baseDamage += skillBoost;
        // These attacker types roll a crit against aiCounter but hit these target ranges at 70%,
        // so 54 becomes 37.
        if (world.sprites[attackerIdx].type >= 91 && world.sprites[attackerIdx].type <= 100
            && (world.sprites[targetIdx].type >= 16 && world.sprites[targetIdx].type <= 35 || world.sprites[targetIdx].type >= 272 && world.sprites[targetIdx].type <= 281)) {
            if (RandomUtil.roll(100) <= world.sprites[attackerIdx].aiCounter) {
                critBonus = 1;
            }
            baseDamage = baseDamage * 70 / 100;
        }

        // Because of operator precedence, the player as target loses dialogBuffer[0]*10 percent of
        // the base. With base 50 and dialogBuffer[0] of 3, that is 50 - 30*50/100 = 35. Other
        // targets take the full base.
        this.damage = (short)(baseDamage - (targetIdx == world.playerIndex ? dialogBuffer[0] * 10 : 0) * baseDamage / 100);
        // A crit is 150% of the reduced value, so 37 becomes 55.
        if (critBonus != 0) { this.damage = (short)(this.damage * 150 / 100); }
        // When dialogBuffer[0] is above 10, the reduction is larger than the base and the sign
        // flips here, so the result is never negative.
        if (this.damage < 0) { this.damage = (short)Math.abs(this.damage); }
        // The player always takes at least 1.
        if (this.damage == 0 && targetIdx == world.playerIndex) { this.damage = 1; }
        // dialogBuffer[2] is the percent of damage healed back to the player, capped at maxHealth.
        if (attackerIdx == world.playerIndex && dialogBuffer[2] > 0) {
            world.sprites[attackerIdx].health += this.damage * dialogBuffer[2] / 100;
            if (world.sprites[attackerIdx].health > world.sprites[attackerIdx].maxHealth) {
                world.sprites[attackerIdx].health = world.sprites[attackerIdx].maxHealth;
            }
        }

        // 1 means the hit was dodged
        int anomaly = 1;
        // The dodge holds when roll+1 is at most thresholds[0], and attackRange 46 cancels it. It
        // only affects a player target.
        if (RandomUtil.roll(100) + 1 > PlayerData.thresholds[0]) {
            anomaly = 0;
        }
        if (attackRange == 46) {
            anomaly = 0;
        }

        // The spark branch below in effect needs a non-crit hit by the player in state 4. Its
        // state 7/8 clause is then always met.
        if (world.sprites[targetIdx].health > 0) {
            if (targetIdx == world.playerIndex) {
                // Hits restart cooldown only after it has run out, so repeated hits do not extend
                // it.
                if (cooldown <= 0) {
                    cooldown = 4;
                }
            } else if (critBonus == 0
                && (attackerIdx != world.playerIndex || world.sprites[attackerIdx].state != 7 && world.sprites[attackerIdx].state != 8)
                && attackerIdx == world.playerIndex && world.sprites[attackerIdx].state == 4) {
                // Three distinct random spots around the target, each gets a hit effect
                int[] slotOrder = new int[3];
                int[][] sparkPositions = new int[3][2];

                // Each later slot is redrawn until it differs from the earlier ones, so three of
                // the six spots are used. They sit 22 pixels to the side and one to three heights
                // up.
                for (int i = 0; i < slotOrder.length; i++) {
                    slotOrder[i] = RandomUtil.roll(6);
                    if (i == 1) {
                        while (slotOrder[i] == slotOrder[i - 1]) {
                            slotOrder[i] = RandomUtil.roll(6);
                        }
                    }

                    if (i == 2) {
                        while (slotOrder[i] == slotOrder[i - 1] || slotOrder[i] == slotOrder[i - 2]) {
                            slotOrder[i] = RandomUtil.roll(6);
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
                int hpClamp = 0;
                short dmgDisplay;
                // The shown amount is capped at the remaining health, so overkill is not counted.
                if (this.damage < world.sprites[targetIdx].health) {
                    dmgDisplay = this.damage;
                } else {
                    dmgDisplay = (short)world.sprites[targetIdx].health;
                }

                // cooldown2 sums the damage of consecutive hits on the same target and restarts
                // when bonusState switches targets. bonusTimer is refreshed to 30 on every hit.
                if (bonusState == targetIdx) {
                    cooldown2 += dmgDisplay;
                } else {
                    bonusState = (short)targetIdx;
                    cooldown2 = (short)dmgDisplay;
                }

                bonusTimer = 30;
                if (attackerIdx == world.playerIndex && world.sprites[attackerIdx].state == 4) {
                    PlayerData.current[0] += 2 + dialogBuffer[1];
                    if (PlayerData.current[0] > PlayerData.max[0]) {
                        PlayerData.current[0] = PlayerData.max[0];
                    }
                }
            } else {
                int narrowPenalty = 0;
                short dmgDisplay;
                if (this.damage < world.sprites[targetIdx].health) {
                    dmgDisplay = this.damage;
                } else {
                    dmgDisplay = (short)world.sprites[targetIdx].health;
                }

                // comboCounts[0] counts dodges. playerDamage and the gain below still apply when
                // the hit is dodged; with dialogBuffer[1] of 2 the gain is 4 + 4 = 8, capped at
                // max[0].
                if (anomaly == 1) {
                    comboCounts[0]++;
                }

                playerDamage += dmgDisplay;
                PlayerData.current[0] += 4 + (dialogBuffer[1] << 1);
                if (PlayerData.current[0] > PlayerData.max[0]) {
                    PlayerData.current[0] = PlayerData.max[0];
                }
            }

            // Player targets show the number only when not dodged, while other targets always do.
            // Style 1 marks a crit.
            if (anomaly == 0 && targetIdx == world.playerIndex || targetIdx != world.playerIndex) {
                if (critBonus != 0) {
                    this.addEffect(targetIdx, this.damage, 1);
                } else {
                    this.addEffect(targetIdx, this.damage, 0);
                }

                if (attackerIdx == world.playerIndex && (world.sprites[attackerIdx].state == 7 || world.sprites[attackerIdx].state == 8)) {
                    dealtDamage += this.damage;
                } else if (world.sprites[attackerIdx].type >= 91 && world.sprites[attackerIdx].type <= 100) {
                    dealtDamage += this.damage;
                    if (flagU == 1) {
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
        if (targetIdx == world.playerIndex && isCounterAttack && flagU == 1) {
            try {
                GameCanvas.display.vibrate(300);
            } catch (RuntimeException ignored) {
            }
        }

        // Health changes only on a landed hit; a dodge shows the text instead.
        if (targetIdx == world.playerIndex && anomaly == 0 || targetIdx != world.playerIndex) {
            this.applyHealthChange(targetIdx, -this.damage, isCounterAttack);
        } else {
            this.addText(world.playerIndex, "回避", Actor.textColor);
        }

        if (targetIdx == world.playerIndex) {
            // This uses the full damage, even on a dodge.
            PlayerData.current[0] = PlayerData.current[0] + this.damage * PlayerData.stats[8] * GameTables.rates[8] / 100;
            if (PlayerData.current[0] >= PlayerData.max[0]) {
                PlayerData.current[0] = PlayerData.max[0];
            }
        }

        // This runs whenever health ends at 0 or below, including a target already at 0 on entry.
        // Both sides drop their links, and type 290 queues an Effect at its spawn point.
        if (world.sprites[targetIdx].health <= 0) {
            world.sprites[attackerIdx].targetSprite = -1;
            world.sprites[attackerIdx].pendingTarget = -1;
            world.sprites[targetIdx].targetSprite = -1;
            world.sprites[targetIdx].pendingTarget = -1;
            if (world.sprites[targetIdx].type == 290) {
                this.eventQueue.addElement(new Effect(this, world.sprites[targetIdx].type, world.sprites[targetIdx].spawnX, world.sprites[targetIdx].spawnY, currentLevel));
            }
        }
    }

    private void tryRangedAttack(int attackerIdx, int targetIdx) {
        // Type 98 attackers never trigger trail events.
        if ((world.sprites[targetIdx].kind == 3 || matchesTypeFlag(world.sprites[targetIdx].trail.kind, 1)) && world.sprites[attackerIdx].type != 98) {
            int prevIdx = this.findTargetIndex(world.sprites[targetIdx].trail, attackerIdx, targetIdx);
            // A trail of kind 5 fires only while hasInput holds. When modeEnabled is set, it also
            // needs alertFlag to be 1.
            if ((world.sprites[targetIdx].trail.kind == 5 && matchesTypeFlag(world.sprites[targetIdx].trail.kind, 5) || world.sprites[targetIdx].trail.kind != 5)
                && (GameTables.modeEnabled && alertFlag == 1 || !GameTables.modeEnabled)) {
                this.applyEvent(world.sprites[targetIdx].trail, prevIdx, targetIdx);
            }
        }
    }

    public final boolean moveTowards(int actorIndex, int targetX, int targetY, int speed, boolean playAnim) {
        // In bounds mode 1, a type 0 actor is kept inside a 240 by 320 window starting at the
        // world bounds' left and top.
        if (this.boundsMode == 1 && world.sprites[actorIndex].type == 0) {
            targetX = Math.min(targetX, world.bounds.left + 240);
            targetX = Math.max(targetX, world.bounds.left);
            targetY = Math.min(targetY, world.bounds.top + 320);
            targetY = Math.max(targetY, world.bounds.top);
        }

        if (speed >= 0 && world.sprites[actorIndex].posX == targetX && world.sprites[actorIndex].posY == targetY) {
            return false;
        }

        // This runs after the arrival check. A relative move passed with speed -1 becomes 0 here
        // and is then handled by the speed >= 0 branch.
        if (actorIndex == world.playerIndex && world.sprites[actorIndex].statusEffect == 21) {
            speed++;
        }

        if (playAnim && world.sprites[actorIndex].state != 3) {
            this.setUnitAction(actorIndex, (byte)3);
        }

        this.dialogInts = world.sprites[actorIndex].getBounds(50);
        // A non-negative speed steps towards the point and never overshoots it. A negative speed
        // treats targetX and targetY as a relative offset.
        if (speed >= 0) {
            if (world.sprites[actorIndex].posX == targetX) {
                this.dialogA = 0;
                this.dialogB = speed;
            } else if (world.sprites[actorIndex].posY == targetY) {
                this.dialogA = speed;
                this.dialogB = 0;
            } else {
                // Speed is split in proportion to the remaining distance on each axis. With dx 30,
                // dy 10 and speed 4, dialogB is 10*4/40 = 1 and dialogA is 3.
                this.dialogB = Math.abs(targetY - world.sprites[actorIndex].posY) * speed / (Math.abs(targetX - world.sprites[actorIndex].posX) + Math.abs(targetY - world.sprites[actorIndex].posY));
                this.dialogA = speed - this.dialogB;
            }

            if (this.dialogB != 0) {
                if (world.sprites[actorIndex].posY > targetY) {
                    // computeStep direction codes: 0 up, 1 right, 2 down, 3 left. The action
                    // restarts only when facing changes.
                    world.sprites[actorIndex].posY = Math.max(targetY, world.sprites[actorIndex].posY - world.computeStep(this.dialogInts, 0, this.dialogB, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 0) {
                        world.sprites[actorIndex].direction = 0;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                } else if (world.sprites[actorIndex].posY < targetY) {
                    world.sprites[actorIndex].posY = Math.min(targetY, world.sprites[actorIndex].posY + world.computeStep(this.dialogInts, 2, this.dialogB, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 2) {
                        world.sprites[actorIndex].direction = 2;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                }
            }

            // If Y is unchanged from prevY, the whole speed goes to X, so a stalled vertical step
            // does not slow the horizontal approach.
            if (world.sprites[actorIndex].kind < 3 && world.sprites[actorIndex].posX != targetX && world.sprites[actorIndex].posY == world.sprites[actorIndex].prevY) {
                this.dialogA = speed;
                this.dialogB = 0;
            }

            if (this.dialogA != 0) {
                if (world.sprites[actorIndex].posX > targetX) {
                    world.sprites[actorIndex].posX = Math.max(targetX, world.sprites[actorIndex].posX - world.computeStep(this.dialogInts, 3, this.dialogA, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 3) {
                        world.sprites[actorIndex].direction = 3;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                } else if (world.sprites[actorIndex].posX < targetX) {
                    world.sprites[actorIndex].posX = Math.min(targetX, world.sprites[actorIndex].posX + world.computeStep(this.dialogInts, 1, this.dialogA, world.sprites[actorIndex].speed));
                    if (playAnim && world.sprites[actorIndex].direction != 1) {
                        world.sprites[actorIndex].direction = 1;
                        this.setUnitAction(actorIndex, world.sprites[actorIndex].state);
                    }
                }
            }
        } else {
            this.dialogA = targetX;
            this.dialogB = targetY;
            if (this.dialogA > 0) {
                world.sprites[actorIndex].posX += world.computeStep(this.dialogInts, 1, this.dialogA, world.sprites[actorIndex].speed);
            } else if (this.dialogA < 0) {
                world.sprites[actorIndex].posX -= world.computeStep(this.dialogInts, 3, -this.dialogA, world.sprites[actorIndex].speed);
            }

            if (this.dialogB > 0) {
                world.sprites[actorIndex].posY += world.computeStep(this.dialogInts, 2, this.dialogB, world.sprites[actorIndex].speed);
            } else if (this.dialogB < 0) {
                world.sprites[actorIndex].posY -= world.computeStep(this.dialogInts, 0, -this.dialogB, world.sprites[actorIndex].speed);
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
     * and entry 1. A value of -1 depends only on bossSpawned, and 7 matches only flag 7.
     */
    private static boolean matchesTypeFlag(int value, int flag) {
        if (value < 0) {
            switch (value) {
                case -1:
                    if (bossSpawned == 1) {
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
                if (ItemTable.entries[value >>> 3].category == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (ItemTable.entries[value >>> 3].category == 4) {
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
}
