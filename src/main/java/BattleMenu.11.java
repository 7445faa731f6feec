import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {
    private static final int MAX_ROUNDS = 4;
    GameView activeView;
    int comboState2;
    World world; /* Game world reference */
    private static byte actionMode = -1;
    public static int[] slots = new int[MAX_ROUNDS];
    private static short bonusState;
    private static short bonusTimer;
    private static short cooldown2;
    public static byte mode;
    public static byte[] buffer;
    public static byte[] imageData;
    public static int counter;
    private static boolean busy;
    public static boolean chargeActive;
    public static byte[] backgroundImage;
    public static byte bonus;
    public static short cameraX;
    public static short cameraY;
    public static int attackStage;
    private int revealState = 0;
    public static int baseCooldown;
    public static int frameIcon;
    public static int[] damageRolls;
    public static int[] pageBuffer;
    public static int barIcon;
    public static int digitImage;
    public static int chainCount;
    public static int comboCount;
    private static int titleIcon;
    private static int borderImage;
    public static int footerImage;
    protected int attackRange;
    public static short currentLevel;
    private int activeCount;
    private int[] activeIndices;
    public static byte[] gridBytes;
    private int offsetX;
    private int scrollOffset;
    private int borderLeft; /* 屏幕左右黑边宽度 */
    private int borderBottom; /* 屏幕底部黑边高度 */
    public static short bonusPoints;
    public byte byteW;
    private String[] messageTexts; /* 文字信息 */
    private byte[] messageTimers; /* 显示时间 */
    private int[] signTexts = new int[2];
    Vector eventQueue = new Vector();
    private byte fadeStep = -1;
    static byte frameCounter;
    static boolean paused;
    private int activeTarget = -1;
    private int alpha = 100;
    private int[] colors = new int[]{16711680, 16777215};

    public final void pickUpItem(int newWeapon) {
        // Only the first matching reward entry is consumed.
        for (int i = 0; i < PlayerData.rewardIds.length; i++) {
            if (PlayerData.rewardIds[i] == newWeapon) {
                PlayerData.rewardIds[i] = -1;
                break;
            }
        }
        // The table is indexed one past the reward id.
        newWeapon++;
        if (ItemTable.items[newWeapon].gold > 0) {
            activeView.addMessage((new StringBuffer()).append("获得:").append(ItemTable.items[newWeapon].gold).append(Strings.text[40]).toString());
            PlayerData.gold += ItemTable.items[newWeapon].gold;
        }
        if (ItemTable.items[newWeapon].exp > 0) {
            activeView.addMessage((new StringBuffer()).append("获得:").append(ItemTable.items[newWeapon].exp).append("经验").toString());
            PlayerData.exp[0] += ItemTable.items[newWeapon].exp;
            // The threshold is queried again after each level-up, so one large gain can raise
            // several levels and the leftover exp carries over.
            do {
                if (PlayerData.exp[0] < PlayerData.expToNextLevel()) {
                    break;
                }
                PlayerData.exp[0] -= PlayerData.expToNextLevel();
                PlayerData.levelUp((byte) 0);
            } while (true);
        }

        if (ItemTable.items[newWeapon].type != 0) {
            if (ItemTable.items[newWeapon].type == 3) {
                // Rewards are granted from the last entry back, and entries with id -1 are
                // skipped.
                for (int i = ItemTable.items[newWeapon].rewards.length - 1; i >= 0; i--) {
                    if ((ItemTable.items[newWeapon].rewards[i]).id != -1) {
                        activeView.addMessage((new StringBuffer()).append("获得:").append(Strings.text[(ItemTable.items[newWeapon].rewards[i]).id]).toString());
                        PlayerData.addItem(ItemTable.items[newWeapon].rewards[i]);
                    }
                }
            }
        }
        clearFlaggedItems();
    }

    private void clearFlaggedItems() {
        // Category 3 actors lose their level mark and record. signIndex -1 stops their sign icon
        // from being drawn.
        for (int i = world.actorCount - 1; i >= 0; i--) {
            if (world.actors[i].category == 3) {
                DataLookup.clearMark(currentLevel, world.actors[i].id);
                DataLookup.clearRecord(currentLevel, world.actors[i].id);
                world.actors[i].signIndex = -1;
            }
        }
    }

    private void drawWorld(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        world.drawMap(graphics, 0, world.camera.x + scrollOffset, world.camera.y + (scrollOffset < 0 ? 0 : scrollOffset));
        {
            // 全屏闪烁每一帧所用的颜色下标
            byte FACE_ONCE_FRAME[] = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            // activeTarget is -1 when the flash is off. Otherwise it steps one frame each call and
            // picks red or white from the table. It stops at alpha or at the end of the table,
            // whichever comes first.
            if (activeTarget >= 0) {
                activeTarget++;
                if (activeTarget < alpha && activeTarget < FACE_ONCE_FRAME.length) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(colors[FACE_ONCE_FRAME[activeTarget]]);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    activeTarget = -1;
                }
            }
        }
        // While paused, every even frame is blacked out, so the scene flickers.
        if (paused && frameCounter % 2 == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 240, 320);
        }
        boolean zShadow = true;
        // Walks the sorted list from the end. Shadows are drawn only once, when the first layer 1
        // actor is reached, for that actor and every earlier one down to the first actor above
        // layer 1. This keeps the shadows under all actors drawn after them.
        for (int i = activeCount - 1; i >= 0; i--) {
            if (zShadow && world.actors[activeIndices[i]].layer == 1) {
                zShadow = false;
                graphics.setClip(0, 0, 240, 320);
                for (int j = i; j >= 0; j--) {
                    if (world.actors[activeIndices[j]].layer <= 1) { //绘制人物影子
                        if (((world.actors[activeIndices[j]].type <= 35 || world.actors[activeIndices[j]].type == 98) || (world.actors[activeIndices[j]].type >= 272 && world.actors[activeIndices[j]].type <= 281)) &&
                                ((world.actors[activeIndices[j]].action != 0) && (world.actors[activeIndices[j]].action != 1)) &&
                                ((world.actors[activeIndices[j]].shadowMode == 1) && ((world.actors[activeIndices[j]].type != 281) || ((world.actors[activeIndices[j]].type == 281) && ((world.actors[activeIndices[j]].action != 6) && (world.actors[activeIndices[j]].action != 27)))))) {
                            // The y offset uses half the scroll, matching the actor draw call
                            // below, so a shadow stays under its sprite.
                            graphics.drawImage(ImageBank.images[comboCount], world.actors[activeIndices[j]].x - (world.camera.x + scrollOffset), world.actors[activeIndices[j]].y - (world.camera.y + (scrollOffset >> 1)), 3);
                        }
                    } else {
                        break;
                    }
                }
            }
            // Blink and visibility rules. Types above 84 are hidden while the flash runs. Type 215
            // is shown only when revealState is 1. Action 6 is hidden on 2 of every 4 frames
            // unless attackStage is 5. The player is hidden on odd frames while flashTimer is
            // above 5. Type 161 is shown only while busy.
            if (((world.actors[activeIndices[i]].type <= 84 || activeTarget <= -1) && (world.actors[activeIndices[i]].type != 215 || (world.actors[activeIndices[i]].type == 215 && revealState == 1)))
                    && ((world.actors[activeIndices[i]].action != 6 || !((GameCanvas.frameCounter % 4) > 1)) || attackStage == 5) && ((activeIndices[i] != world.playerIndex || world.actors[activeIndices[i]].flashTimer <= 5) || !((GameCanvas.frameCounter % 2) > 0)) &&
                    ((world.actors[activeIndices[i]].type != 161) ? !paused || world.actors[activeIndices[i]].type < 165 || ((frameCounter % 2) != 0) || (world.actors[activeIndices[i]].type >= 272 && world.actors[activeIndices[i]].type <= 294) :
                            busy)) {
                /**【画出人物】*/
                world.actors[activeIndices[i]].draw(graphics, world.camera.x + scrollOffset, world.camera.y + (scrollOffset >> 1));
            }
            if (world.actors[activeIndices[i]].type == 393) {
                world.actors[activeIndices[i]].draw(graphics, world.camera.x + scrollOffset, world.camera.y + (scrollOffset >> 1));
            }
            if (attackRange == 41) {
                // Only actors whose sign was not cleared (signIndex -1) get a sign icon.
                if (world.actors[activeIndices[i]].category == 3 && world.actors[activeIndices[i]].action != 0 && world.actors[activeIndices[i]].signIndex != -1) {
                    graphics.setClip(world.actors[activeIndices[i]].x - world.camera.x - 6, world.actors[activeIndices[i]].y - world.camera.y - world.actors[activeIndices[i]].getHeight() - 80, 16, 21);
                    graphics.drawImage(ImageBank.images[signTexts[world.actors[activeIndices[i]].signIndex]], world.actors[activeIndices[i]].x - world.camera.x - 6, world.actors[activeIndices[i]].y - world.camera.y - world.actors[activeIndices[i]].getHeight() - 80, 20);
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
                world.effects[i].draw(graphics, world.camera.x, world.camera.y);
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
        if (actionMode == 10) {
            // The prompt shows on frames 4 to 7 of every 8, so it blinks.
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按5键攻击", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (actionMode == 14) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按1键使用封魔斩", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (actionMode == 18) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按3键使用无敌斩", 120, 100, 17, 0xffffff, 0xff0000);
            }
        } else if (actionMode == 22) {
            if (((GameCanvas.frameCounter % 8) / 2) >= 2) {
                RandomUtil.drawOutlinedText(graphics, "按7键使用法宝", 120, 100, 17, 0xffffff, 0xff0000);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Any runtime exception while drawing the banner is dropped, so the rest of the HUD still
        // draws this frame.
        try {
            int iconWidth = ImageBank.images[titleIcon].getWidth();
            int iconHeight = ImageBank.images[titleIcon].getHeight();
            int barHeight = ImageBank.images[borderImage].getHeight();
            if (fadeStep > -1) {
                graphics.clipRect(0, 0, 240, 320);
                graphics.setColor(0xc6e4ff);
                graphics.fillRect(0, 64, 240, barHeight + 2);
                graphics.setColor(0x176a);
                graphics.fillRect(0, 65, 240, barHeight);
                if (fadeStep > 18) {
                    // Set to -2 rather than -1 because the increment after this block runs in the
                    // same frame and leaves the banner switched off at -1.
                    fadeStep = -2;
                } else {
                    if (fadeStep <= 4) {
                        // Frames 0 to 4 move the bar in quarter steps: 0 puts it at x 0, 2 at x
                        // 120, 4 at x 240.
                        graphics.drawImage(ImageBank.images[borderImage], 240 - 240 * (4 - fadeStep) / 4, 65, 20 | 4);
                    } else if (fadeStep <= 8) {
                        graphics.drawImage(ImageBank.images[borderImage], 240, 65, 20 | 4);
                        graphics.setClip(4, 64 + (barHeight + 2 - iconHeight) / 2, iconWidth, iconHeight);
                        // Frames 5 to 8 raise the icon inside its final clip box. Frame 5 starts
                        // it 3/4 of its height lower, and frame 8 reaches the rest position.
                        graphics.drawImage(ImageBank.images[titleIcon], 4, iconHeight + 64 + (barHeight + 2 - iconHeight) / 2 + iconHeight * (8 - fadeStep) / 4, 4 | 32);
                    } else {
                        graphics.drawImage(ImageBank.images[borderImage], 240, 65, 20 | 4);
                        graphics.drawImage(ImageBank.images[titleIcon], 4, iconHeight + 64 + (barHeight + 2 - iconHeight) / 2, 4 | 32);
                    }
                }
                fadeStep++;
            }
        } catch (RuntimeException ex1) {
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < GameCanvas.cache.length; i++) {
            if (GameCanvas.cache[i] != null) {
                GameCanvas.drawCached(graphics, GameCanvas.cache[i], 0xffffff, 0xffffff, 1, true);
            }
            // An expired entry is still drawn on its last frame, then its slot is freed.
            if (GameCanvas.cache[i] != null && GameCanvas.isExpired(GameCanvas.cache[i])) {
                GameCanvas.cache[i] = null;
            }
        }
        drawStars(graphics);

        // The HUD is drawn only in mode 0.
        if (GameTables.mode == 0) {
            graphics.setColor(0);
            graphics.fillRect(7, 320 - ImageBank.images[footerImage].getHeight() + 5, 42, 40);
            graphics.setColor(0);
            graphics.fillRect(0, 320 - ImageBank.images[footerImage].getHeight() + 13, 240, ImageBank.images[footerImage].getHeight() - 13);
            int width = ImageBank.images[digitImage].getWidth() / 10;
            short value = cameraX;
            if (chargeActive) {
                value = (short) (bonus + 1);
            }
            // -1 hides the counter. While charging, bonus + 1 is shown in place of cameraX.
            if (value > -1) {
                RandomUtil.drawNumber(graphics, barIcon, value, 20, 5, ImageBank.images[barIcon].getWidth() / 10, 3, 3, 20);
                graphics.setClip(0, 0, 240, 320);
            }
            // bonusState holds the boss actor index, and -1 means no boss bar.
            if (bonusState > -1) {
                /* 首领血条 */
                graphics.setClip(0, 0, 240, 320);
                int barLen = 80;
                if (world.actors[bonusState].barSize == 1) {
                    barLen = 120;
                } else if (world.actors[bonusState].barSize == 2) {
                    barLen = 190;
                }
                int curBar = world.actors[bonusState].hp;
                int fullBar = world.actors[bonusState].maxHp;
                int fullCol = 0xfabfbf, curCol = 0xab0000, barCol = 0xfc0000;
                int barX = 33;
                int barY = 34;
                // Integer scaling to the inner bar width. With barLen 80, hp 50 and maxHp 200 this
                // gives 77 * 50 / 200 = 19 px. maxHp must not be zero.
                int fillW = (barLen - 3) * curBar / fullBar;
                int redW = (barLen - 3) * cooldown2 / fullBar;
                // A boss with any hp left always shows at least 1 px.
                if (curBar > 0 && fillW == 0) {
                    fillW = 1;
                }
                graphics.setColor(barCol);
                graphics.fillRect(barX, barY, fillW, 2);
                graphics.setColor(curCol);
                graphics.fillRect(barX, barY + 2, fillW, 1);
                graphics.setColor(fullCol);
                // The pale segment right after the fill shows recent damage held in cooldown2. It
                // shrinks by maxHp / 25 per frame and never goes below 0.
                graphics.fillRect(fillW + barX, barY, redW, 3);
                if (cooldown2 > 0) {
                    cooldown2 -= fullBar / 25;
                    if (cooldown2 < 0) {
                        cooldown2 = 0;
                    }
                }
                RandomUtil.drawBarFrame(graphics, chainCount, 30, 31, barLen, 0, 1);
                if (world.actors[bonusState].nameIndex > -1) {
                    graphics.drawImage(ImageBank.images[pageBuffer[world.actors[bonusState].nameIndex]], 30 - ImageBank.images[pageBuffer[world.actors[bonusState].nameIndex]].getWidth(), 41, 4 | 32);
                    graphics.setColor(0xffcc00);
                    graphics.drawString(Strings.titles[world.actors[bonusState].nameIndex], 30, 31, 4 | 32);
                } else if (world.actors[bonusState].nameIndex < -1) {
                    graphics.setColor(0xffcc00);
                    String s1 = "";
                    // Negative codes select titles at the end of the list. 290 gives the second
                    // from last, 292 the third, 293 the fourth and 294 the last. Any other code
                    // leaves the name empty.
                    switch (Math.abs(world.actors[bonusState].nameIndex)) {
                        case 290:
                            s1 = Strings.titles[Strings.titles.length - 1 - 1];
                            break;
                        case 292:
                            s1 = Strings.titles[Strings.titles.length - 1 - 2];
                            break;
                        case 293:
                            s1 = Strings.titles[Strings.titles.length - 1 - 3];
                            break;
                        case 294:
                            s1 = Strings.titles[Strings.titles.length - 1];
                            break;
                    }
                    graphics.drawString(s1, 30, 31, 4 | 32);
                }
                graphics.setClip(0, 0, 240, 320);
            }
            /* 经验条 */
            graphics.setColor(0x8ffe01);
            // Bars scale by integer division: 65 px for exp, 85 px for MP and 93 px for HP. For
            // example, hp 50 of 200 fills 93 * 50 / 200 = 23 px. The divisors must be nonzero.
            graphics.fillRect(53, 285, 65 * PlayerData.exp[0] / PlayerData.expToNextLevel(),
                    3); /* MP条 */
            graphics.setColor(0x3349ff);
            graphics.fillRect(71, 309, 85 * PlayerData.mp[0] / PlayerData.maxMp[0],
                    6); /* HP条 */
            graphics.setColor(0xf30100);
            graphics.fillRect(71, 300, 93 * world.actors[world.playerIndex].hp / PlayerData.maxHp[0], 6);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(ImageBank.images[frameIcon], 12, 262, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(ImageBank.images[damageRolls[13]], 174, 289, 0);
            if (PlayerData.activeSkill >= 0) {
                if ((PlayerData.skills[PlayerData.activeSkill] != null) && PlayerData.skills[PlayerData.activeSkill].iconIds[0] > 0) {
                    graphics.drawImage(ImageBank.images[damageRolls[PlayerData.skills[PlayerData.activeSkill].iconIds[0]]], 206, 270, 0);
                }
            }
            graphics.drawImage(ImageBank.images[footerImage], 0, 320, 4 | 32);
            char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/'};

            String[] s = {"7", "9"};
            for (int i = 0; i < 2; i++) {
                RandomUtil.drawGlyphs(graphics, ImageBank.images[digitImage], 190 + i * 32, 307 - i * 20, 0, 2, chars, s[i]);
            }
            if (world.actors[world.playerIndex].skillMode != 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0x8ffe01);
                // Passes the milliseconds left in a 25000 ms window since the last action, scaled
                // against a 55 px bar.
                graphics.fillRect(52, 268, MathUtil.proportion((int) (25000L - (System.currentTimeMillis() - GameCanvas.lastActionTime)), 55, 25000), 5);
                graphics.setClip(52, 255, ImageBank.images[GameCanvas.chargeBarImage].getWidth(), 320);
                graphics.drawImage(ImageBank.images[GameCanvas.chargeBarImage], 12, 255, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            RandomUtil.drawNumber(graphics, digitImage, world.actors[world.playerIndex].hp, 137, 292, width, 1, 0, 24);
            RandomUtil.drawNumber(graphics, digitImage, PlayerData.mp[0], 137, 305, width, 1, 0, 24);
            RandomUtil.drawNumber(graphics, digitImage, PlayerData.level[0], 153, 283, width, 1, 2, 20);
            if (world.actors[world.playerIndex].skillMode != 0) {
                graphics.setClip(53, 255, ImageBank.images[baseCooldown].getWidth() / 4, ImageBank.images[baseCooldown].getHeight());
                int x2 = world.actors[world.playerIndex].skillMode - 18;
                int width2 = 4;
                // skillMode must be 18 to 21; the table turns it into one of four frames in a
                // strip, and the clip above shows a quarter of the image. For example, skillMode
                // 18 gives frame 2, so the strip is drawn at 53 - 2 * width / 4.
                x2 = (new int[]{2, 3, 1, 0})[x2];
                graphics.drawImage(ImageBank.images[baseCooldown], 53 - x2 * ImageBank.images[baseCooldown].getWidth() / width2, 255, 0);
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

    private void addEffect(int type, int x, int y) {
        // Uses the first free of the 20 effect slots. If none is free, the effect is silently
        // dropped. The same applies to the two methods below.
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawn(type, x, y);
                return;
            }
        }

    }

    public final void addText(int color, String text, int maxHp) {
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawnText(color, text, maxHp);
                return;
            }
        }

    }

    public final void addSpriteEffect(short id, int u, int h, int d) {
        for (int i = 0; i < 20; i++) {
            if (world.effects[i].active == 0) {
                world.effects[i].spawnSprite(id, u, h, d);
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
}
