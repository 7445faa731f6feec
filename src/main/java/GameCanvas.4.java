import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. Each draw method picks its layout from the static screenId and the per-screen
 * menuStep and cursorIndex, so one instance serves every screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean active;
    public static boolean paused = false;
    public static byte gameSpeed = 6;
    public static byte prevState;
    public static byte state;
    public static int screenId;
    public static int prevScreenId;
    public static Battle battle;
    public static int frameCount;
    /**
     * Sized to match GameData.slotIconIds. drawItemList reads indexes 0 to 5 through iconState,
     * and screen 20 reads index 4.
     */
    private static int[] imageIds = new int[GameData.slotIconIds.length];
    public static int pendingScreenId = -1;
    private static int number1ImageId;
    private static int frameImageId;
    public static int misc3ImageId;
    private static int bg2ImageId;
    public static int arrowImageId;
    private static int bg3ImageId;
    private static int font5ImageId;
    public static int misc4ImageId;
    public static int number2ImageId;
    public static int status1ImageId;
    private static int[] equipImageIds;
    public static ListMenu cursor;
    public static ImageCache imageCache;
    public static Font font;
    private static int rowTextOffset;
    public static int lineHeight;
    public static byte cursor2;
    public static long startTime;
    public static TextBox textBox;
    public static int[][][] animFrames;
    private static byte priceDivisor;

    private byte cityIndex;
    private int offsetX;
    private int offsetY;
    private int[] equipSlotIds;
    private byte[] inventory;
    private byte menuCount;
    private byte cursorIndex;
    private byte menuStep;
    private int cost;
    private byte cursorMode;
    private byte scrollOffset;
    private int comboCount;
    private int damageTaken;
    private int[] itemCounts;
    private int enemyCount;
    private Item currentItem;
    private static int claimedScore;

    private void drawItemCard(Graphics graphics, int slotIndex, int x, int y, byte showDesc) {
        int typeId = 0;
        graphics.setClip(0, 0, 240, 320);
        if (screenId == 25) {
            currentItem = new Item((byte) slotIndex, 1);
        } else {
            currentItem = PlayerData.items[slotIndex];
        }

        // Equipment types 26..39 share five slot icons
        if (currentItem.type >= 26 && currentItem.type <= 30) {
            // Types 26 to 30 map straight to icons 0 to 4; for example, type 28 uses icon 2. Types
            // not matched below keep icon 0.
            typeId = currentItem.type - 26;
        } else if (currentItem.type == 31) {
            typeId = 0;
        } else if (currentItem.type == 32 || currentItem.type == 35) {
            typeId = 1;
        } else if (currentItem.type == 33 || currentItem.type == 36) {
            typeId = 2;
        } else if (currentItem.type == 34 || currentItem.type == 37) {
            typeId = 3;
        } else if (currentItem.type == 38 || currentItem.type == 39) {
            typeId = 4;
        }

        // Loads the icon the first time (-1) or again after its cache entry has been cleared
        // (null). The cache is then refreshed before the image is drawn.
        if (equipImageIds[typeId] == -1 || ImageCache.images[equipImageIds[typeId]] == null) {
            equipImageIds[typeId] = ImageCache.loadImage(GameData.slotImageIds[typeId]);
            imageCache.refresh();
        }
        graphics.drawImage(ImageCache.images[equipImageIds[typeId]], x + 23, y, 0);
        y += 2;

        if (showDesc == 1) {
            DrawUtil.fillPanel(graphics, misc3ImageId, x + 12, (y - 32) + 2, 90, lineHeight + 10, 2039593);
            graphics.setColor(12252926);
            if (slotIndex == -1) {
                graphics.drawString("无", x + 57, (y - 32) + 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                String itemName = Texts.itemNames[currentItem.type];
                if (currentItem.level > 0) {
                    itemName = itemName + "+" + currentItem.level;
                }
                graphics.drawString(itemName, x + 57, (y - 32) + 6, Graphics.TOP | Graphics.HCENTER);
            }
            y -= 4;
            DrawUtil.fillPanel(graphics, misc3ImageId, x + 14, y + ImageCache.images[equipImageIds[typeId]].getHeight() + 5, 90,
                    lineHeight + 10, 2039593);
            graphics.setColor(16768094);

            // effectIds[0] of -2 and -1 each show their own fixed label. Any other value indexes
            // the effect tables.
            if (currentItem.effectIds[0] == -2) {
                graphics.drawString("未开启", x + 57, y + ImageCache.images[equipImageIds[typeId]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (currentItem.effectIds[0] == -1) {
                graphics.drawString("无", x + 57, y + ImageCache.images[equipImageIds[typeId]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // Effect labels start at effect id 9, so id 9 uses effectLabels[0]. Every '1' in
                // the label becomes the first digit of the value; a value of 7 turns "+1" into
                // "+7".
                String effectText = Texts.effectLabels[currentItem.effectIds[0] - 9].replace('1',
                        String.valueOf(currentItem.values[currentItem.effectIds[0]]).charAt(0));
                graphics.drawString(effectText, x + 57, y + ImageCache.images[equipImageIds[typeId]].getHeight() + 8,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Upgrade screen: the price, the selected item's card and three stat bars. In menuStep 1 the
     * bars show the values after the upgrade.
     */
    private void drawStatsPanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        DrawUtil.fillPanel(graphics, misc3ImageId, 10, 5, 220, 200, 2039593);
        drawCoins(graphics, -80, -40);
        // The only characters drawChars receives from this method's "-" price string.
        char indexChar[] = new char[] { '-', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
        // priceDivisor must be set non-zero before any draw, because every price on these screens
        // is divided by it.
        String str1 = "-" + cost / priceDivisor;
        DrawUtil.drawChars(graphics, ImageCache.images[number1ImageId], 150, 5 + lineHeight * 3 - 40, 1, 2, indexChar, str1);
        if (menuStep == 0) {
            drawTitleBackground(graphics, true);
        }
        byte slotId = PlayerData.selectedItem;
        drawItemCard(graphics, slotId, 10, 70, (byte) 1);

        if (cursorIndex == 0) {
            int stat[];
            int diff[];
            int bg[];
            int fill[];
            int baseColor = 15925504;
            int bonus = 0;
            boolean bonus5 = false;
            // Only positive multiples of 5 add the bonus. Levels 5 and 10 give +1 to the attack
            // and defense preview; level 0 gives nothing.
            if (PlayerData.items[slotId].level > 0 && PlayerData.items[slotId].level % 5 == 0) {
                bonus5 = true;
            }
            if (bonus5) {
                bonus = 1;
            }
            stat = new int[3];
            diff = new int[3];
            bg = new int[3];
            fill = new int[3];
            // Rows: 0 health, 1 attack, 2 defense
            for (int i = 0; i < 3; i++) {
                if (PlayerData.items != null && PlayerData.items[slotId] != null) {
                    if (i == 0) {
                        stat[i] = MathUtil.clamp(PlayerData.items[slotId].health, 70, 255);
                        diff[i] = PlayerData.items[slotId].health;
                        // The health preview adds the cost for the current shop level, capped at
                        // 255. shopLevel starts at 1 because it is used as shopLevel - 1.
                        bg[i] = MathUtil.clamp(Math.min(PlayerData.items[slotId].health + PlayerData.upgradeCosts[PlayerData.shopLevel - 1], 255), 70, 255);
                        fill[i] = Math.min(PlayerData.items[slotId].health + PlayerData.upgradeCosts[PlayerData.shopLevel - 1], 255);
                    } else if (i == 1) {
                        // Row 0 keeps the colour set before the loop; rows 1 and 2 replace it.
                        baseColor = 13435384;
                        stat[i] = MathUtil.clamp(PlayerData.items[slotId].attack, 70, 12);
                        diff[i] = PlayerData.items[slotId].attack;
                        bg[i] = MathUtil.clamp(Math.min(PlayerData.items[slotId].attack + bonus, 12), 70, 12);
                        fill[i] = Math.min(PlayerData.items[slotId].attack + bonus, 12);
                    } else if (i == 2) {
                        baseColor = 3361279;
                        stat[i] = MathUtil.clamp(PlayerData.items[slotId].defense, 70, 12);
                        diff[i] = PlayerData.items[slotId].defense;
                        bg[i] = MathUtil.clamp(Math.min(PlayerData.items[slotId].defense + bonus, 12), 70, 12);
                        fill[i] = Math.min(PlayerData.items[slotId].defense + bonus, 12);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                // The preview bar is drawn first so the current-value bar covers its start. Only
                // the gained part stays visible.
                if (diff[i] < fill[i]) {
                    graphics.setColor(4717621);
                    graphics.fillRect(142, lineHeight * 3 + 5 + 14 + i * 28 + 18, bg[i], 7);
                }

                graphics.setColor(baseColor);
                graphics.fillRect(142, lineHeight * 3 + 5 + 14 + i * 28 + 18, stat[i], 7);
                graphics.drawImage(ImageCache.images[status1ImageId], 117, lineHeight * 3 + 5 + i * 28 + 18, Graphics.TOP | Graphics.LEFT);
                // Clips to one 48x19 label cell and shifts the font5 strip up by i*19, so row i
                // shows its own label; row 2 is drawn 38 px higher.
                graphics.setClip(112, lineHeight * 3 + i * 28 + 18, 48, 19);
                graphics.drawImage(ImageCache.images[font5ImageId], 112, lineHeight * 3 + i * 28 - i * 19 + 18, Graphics.TOP | Graphics.LEFT);

                int num = diff[i];
                // In menuStep 1 the number shows the upgraded value instead of the current one.
                if (menuStep == 1) {
                    num = fill[i];
                }
                DrawUtil.drawNumber(graphics, number2ImageId, num, 197, lineHeight * 3 + 5 + i * 28 + 18,
                        ImageCache.images[number2ImageId].getWidth() / 10, 1, String.valueOf(num).length(), Graphics.TOP | Graphics.RIGHT);
                char chars[] = new char[] { '+', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
                if (diff[i] != fill[i]) {
                    String str = String.valueOf(diff[i] - fill[i]);
                    str = "+" + str;
                    DrawUtil.drawChars(graphics, ImageCache.images[number1ImageId], 194, lineHeight * 3 + 5 + i * 28 + 18, 0, 2, indexChar, str);
                }
            }

        } else if (cursorIndex == 1) {
            drawItemList(graphics);
        }
    }

    /**
     * Rows sit two line heights apart from line 3: y = lineHeight*(3+2i). With lineHeight 16 the
     * rows fall at 48, 80 and 112.
     */
    private void drawMainMenu(Graphics graphics) {

        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);

        graphics.drawImage(ImageCache.images[bg2ImageId], 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
        for (int i = 0; i < menuCount; i++) {
            DrawUtil.drawPanel(graphics, bg3ImageId, 120 - font.stringWidth(Texts.menuTitles[i + scrollOffset]) / 2 - 10,
                    lineHeight * (3 + (i << 1)) - 5, font.stringWidth(Texts.menuTitles[i + scrollOffset]) + 20, lineHeight + 10);
            if (cursorIndex == i + scrollOffset) {
                graphics.setColor(16768094);
            } else {
                graphics.setColor(12252926);
            }
            graphics.drawString(Texts.menuItems[i + scrollOffset], 120, lineHeight * (3 + (i << 1)), Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 240, 320);
        }

        if (menuStep == 0) {
            graphics.setColor(16768094);
            graphics.drawString("有什么需要我帮助就尽管说吧。", 120, 320 - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (menuStep == 1) {
            graphics.setClip(0, 0, 240, 320);

            DrawUtil.fillPanel(graphics, misc3ImageId, 10, 5, 220, 200, 2039593);
            drawCoins(graphics, -100, 0);
            graphics.setColor(12252926);
            graphics.drawString("当前铁匠铺等级：" + Texts.levelNames[PlayerData.shopLevel - 1], 120, 160 - (cursor.rowHeight << 1),
                    Graphics.TOP | Graphics.HCENTER);
            // With shopLevel 1 this is (10-8)*625 = 1250 before dividing by priceDivisor.
            graphics.drawString("需要消费银两：" + (PlayerData.shopLevel * 10 - 8) * 625 / priceDivisor, 120, 160 - cursor.rowHeight,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确定吗？", 120, 160, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(16768094);
            graphics.drawString("你有兴趣投资？嘿嘿", 120, 320 - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (menuStep == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12252926);
        }
        // The title background is drawn after the panels in every step, so it sits on top of them.
        // The card is drawn only in step 0.
        drawTitleBackground(graphics, true);
        if (menuStep == 0) {
            drawCard(graphics, 5, 0, 270);
        }
    }

    /**
     * Screen 19 shows four slots shifted right by 22 px and uses icon frames starting one later.
     */
    private void drawSlots(Graphics graphics) {
        int startX = 18;
        int y = 0;
        int nSlot = 5;
        int frameOffset = 0;
        if (screenId == 19) {
            nSlot = 4;
            startX = 22 + 18;
            frameOffset = 1;
        }

        // Slots left of cityIndex are drawn left to right. The second loop goes from the last slot
        // down to cityIndex, so slot cityIndex is drawn last and overlaps both neighbours.
        for (int i = 0; i < cityIndex; i++) {
            int selected = 0;
            // Only the slot with i = cityIndex - cursorMode can be highlighted, and only in
            // menuStep 0.
            if (cityIndex == i + cursorMode && menuStep == 0) {
                selected = 1;
            }

            // The icon image stacks five frames vertically; iw is the height of one frame.
            short iw = (short) (ImageCache.images[equipSlotIds[selected]].getHeight() / 5);
            DrawUtil.drawFrame(graphics, frameImageId, startX + i * 38, 10 + y, 40 + 10, selected, 2);

            graphics.setClip(startX + i * 38 + 10, 10 + 5 + y, ImageCache.images[equipSlotIds[selected]].getWidth(), iw);

            // Shifting the image up by iw*(i+frameOffset) puts frame i (frame i+1 on screen 19)
            // inside the clip. Slot 2 on screen 19 is drawn 3*iw higher.
            graphics.drawImage(ImageCache.images[equipSlotIds[selected]], startX + 10 + i * 38, 10 + 5 + y - iw * (i + frameOffset), 0);

        }
        for (int i = nSlot - 1; i >= cityIndex; i--) {
            int selected = 0;
            if (cityIndex == i + cursorMode && menuStep == 0) {
                selected = 1;
            }

            short iw = (short) (ImageCache.images[equipSlotIds[selected]].getHeight() / 5);
            DrawUtil.drawFrame(graphics, frameImageId, startX + i * 38, 10 + y, 40 + 10, selected, 2);

            graphics.setClip(startX + i * 38 + 10, 10 + 5 + y, ImageCache.images[equipSlotIds[selected]].getWidth(), iw);

            graphics.drawImage(ImageCache.images[equipSlotIds[selected]], startX + 10 + i * 38, 10 + 5 + y - iw * (i + frameOffset), 0);

        }

    }

    private void drawUseDialog(Graphics graphics) {
        drawPaintScreenHelper(graphics);
        drawCoins(graphics, -100, 0);
        DrawUtil.fillPanel(graphics, misc3ImageId, 30, 85, 180, 160, 2039593);
        // Scroll arrows appear only when there are more items than visible rows. The up arrow is
        // hidden on the first item and the down arrow on the last.
        if (cursor.itemCount > cursor.visibleRows) {
            if (cursor.selectedIndex != 0) {
                graphics.setClip(116, 92, 240, ImageCache.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageCache.images[arrowImageId], 116, 92, Graphics.TOP | Graphics.LEFT);
            }
            if (cursor.selectedIndex < cursor.itemCount - 1) {
                graphics.setClip(116, 225, 240, ImageCache.images[arrowImageId].getHeight() / 2);
                // Draws at 225 - h/2 against a clip starting at 225, so only the lower half of the
                // arrow image shows. With h = 20 the image starts at 215.
                graphics.drawImage(ImageCache.images[arrowImageId], 116, 105 - ImageCache.images[arrowImageId].getHeight() / 2 + 120,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (cursor.itemCount == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("无道具", 115, 160, Graphics.TOP | Graphics.HCENTER);
        }
        // Must run before the menuStep 1 popup, because it records the selected row's position in
        // offsetX/offsetY.
        drawItemList(graphics);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[bg2ImageId], 120, 315, Graphics.BOTTOM | Graphics.HCENTER);

        // A negative inventory[0] means there is no entry, so the text box is skipped.
        if (PlayerData.items != null && inventory[0] >= 0 && PlayerData.items[inventory[0]].type != -1) {
            textBox.draw(graphics, 35, 320 - lineHeight * 3 + 5);
        }

        // The Use/Cancel popup is anchored beside the selected row recorded by drawItemList.
        if (menuStep == 1) {
            DrawUtil.fillPanel(graphics, misc3ImageId, offsetX + cursor.rowWidth - 8, (offsetY + cursor.rowHeight + 1) - 12, 50, 60, 2039593);
            String[] options = { "使用", "取消" };
            for (int i = 0; i < options.length; i++) {
                if (cursorIndex == i) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(4969718);
                }
                graphics.drawString(options[i], offsetX + cursor.rowWidth + 1, (offsetY + cursor.rowHeight + 1) + i * (lineHeight + 2), 0);
            }

        }
    }

    private void drawItemList(Graphics graphics) {
        // Subtraction binds before the shift, so this is (240 - width)/2, which centres the list.
        int x = 240 - cursor.width >> 1;
        // Keeps this value only when the list is empty. Otherwise the loop leaves it at the top
        // row's y, which the arrows below use.
        int rowY = damageTaken;
        int y = -30;

        // List origin depends on the current screen
        if (screenId == 6) {
            x = 180 - (cursor.width >> 1);
            y += lineHeight * 5;
        } else if (screenId == 7) {
            y += lineHeight * 5;
        } else if (screenId == 8) {
            x = 5 + comboCount;
            y += lineHeight * 3;
        } else if (screenId == 9 || screenId == 23 || screenId == 24) {
            x = 5;
            y += lineHeight * 5 - 20;
            if (menuStep != 0 || screenId == 24) {
                x = 5 + comboCount;
                y += damageTaken + 20;
            }
            if ((screenId == 9 || screenId == 23) && cursorIndex == 3) {
                x = 80;
            }
        } else if (screenId == 20) {
            x = 48;
            y += (lineHeight << 2);
            if (menuStep >= 1) {
                x += 100;
                y -= 30;
            }
        } else if (screenId == 17) {
            x = 125 + 15;
            y += (lineHeight << 1);
        } else if (screenId == 14) {
            x = 180 - (cursor.width >> 1);
            y += (lineHeight << 1);
        }
        int size = Math.min(cursor.itemCount, cursor.visibleRows);
        // listTop = y + 2*cursor2 + topPadding.
        int listTop = y + cursor2 + (cursor2 + cursor.topPadding);
        graphics.setClip(x, listTop, cursor.rowWidth, size * (cursor.rowHeight + cursor.rowGap));
        // Only screens outside this list get the framed background panel.
        if (screenId != 20 && screenId != 6 && screenId != 7 && screenId != 8 && screenId != 14 && screenId != 17 && screenId != 9 && screenId != 23
                && screenId != 24) {
            DrawUtil.drawPanel(graphics, bg3ImageId, x - 10, listTop - 10, cursor.rowWidth + 35, size * (cursor.rowHeight + cursor.rowGap) + 30);
        }

        // Rows are drawn last to first, so where row images overlap, upper rows end up on top.
        for (int i = size - 1; i >= 0; i--) {
            int index = i + cursor.firstVisible;
            rowY = listTop + i * (cursor.rowHeight + cursor.rowGap);

            boolean sel = false;
            if (index == cursor.selectedIndex) {
                sel = true;
            }

            if (sel) {
                graphics.setColor(16768094);
            } else {
                if ((screenId == 8 && PlayerData.items[inventory[index]].tagged == 1)) {
                    graphics.setColor(10682112);
                } else {
                    graphics.setColor(12252926);
                }
            }

            graphics.setClip(0, 0, 240, 320);
            if (sel) {
                // The selected row shows the top half of the misc4 image. Unselected rows shift it
                // up by half its height to show the bottom half.
                graphics.setClip(0, rowY + rowTextOffset + cursor.rowHeight - 5, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                graphics.drawImage(ImageCache.images[misc4ImageId], x + cursor.rowWidth / 2, rowY + rowTextOffset + cursor.rowHeight - 5,
                        Graphics.TOP | Graphics.HCENTER);
                // Records the selected row for the popup in drawUseDialog.
                offsetX = x;
                offsetY = rowY;
            } else {
                graphics.setClip(0, rowY + rowTextOffset + cursor.rowHeight - 5, 240, ImageCache.images[misc4ImageId].getHeight() / 2);
                graphics.drawImage(ImageCache.images[misc4ImageId], x + cursor.rowWidth / 2,
                        (rowY + rowTextOffset + cursor.rowHeight - 5) - ImageCache.images[misc4ImageId].getHeight() / 2 - 0,
                        Graphics.TOP | Graphics.HCENTER);
            }

            ListMenu.drawyj(graphics, cursor.rows[index].indexes[0], x + cursor.rowWidth / 2, rowY + rowTextOffset, cursor.fonts[0],
                    cursor.rowHeight, Graphics.TOP | Graphics.HCENTER, sel);

            if (screenId == 7 || (screenId == 9 && menuStep != 0) || screenId == 23 || screenId == 24) {
                int iconState = 3;
                byte type;
                // On screen 23, and on screen 9 past step 0, inventory holds item types directly.
                // Elsewhere it holds indexes into PlayerData.items.
                if ((screenId == 9 && menuStep != 0) || screenId == 23) {
                    type = inventory[index];
                } else {
                    type = PlayerData.items[inventory[index]].type;
                }
                // Types not matched here, such as 18 to 25 other than 21, or above 39, keep icon
                // 3.
                if (type >= 0 && type <= 2) {
                    iconState = 0;
                } else if (type >= 3 && type <= 5) {
                    iconState = 1;
                } else if (type >= 6 && type <= 12) {
                    iconState = 3;
                } else if (type >= 13 && type <= 17) {
                    iconState = 4;
                } else if (type >= 26 && type <= 39) {
                    iconState = 5;
                } else if (type == 21) {
                    iconState = 2;
                }
                // The icon sits four icon widths left of the row centre.
                graphics.setClip(x + cursor.rowWidth / 2 - (ImageCache.images[imageIds[iconState]].getWidth() << 2), rowY + 3,
                        ImageCache.images[imageIds[iconState]].getWidth(), ImageCache.images[imageIds[iconState]].getHeight());
                graphics.drawImage(ImageCache.images[imageIds[iconState]], x + cursor.rowWidth / 2 - (ImageCache.images[imageIds[iconState]].getWidth() << 2),
                        rowY + 3, 0);
            }

            graphics.setClip(0, 0, 240, 320);
            if (screenId == 7) {
                graphics.drawString(PlayerData.items[inventory[index]].label + "", x + cursor.rowWidth + 30, rowY + rowTextOffset,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if (screenId == 9 || screenId == 23 || screenId == 24) {
                graphics.setClip(0, 0, 240, 320);
                // Ids outside itemStats show a price of 0.
                int costNum = inventory[index] < GameData.itemStats.length ? GameData.itemStats[inventory[index]][2] / priceDivisor : 0;
                byte showItem = inventory[index];
                if (screenId == 24) {
                    // Screen 24 divides by 10 rather than priceDivisor. Equipment (type 26 and up)
                    // reads column 6 instead of column 2.
                    costNum = GameData.itemStats[PlayerData.items[inventory[index]].type][2] / 10;
                    if (PlayerData.items[inventory[index]].type >= 26) {
                        costNum = GameData.itemStats[PlayerData.items[inventory[index]].type][6] / 10;
                    }
                    showItem = PlayerData.items[inventory[index]].type;
                }

                if (cursorIndex != 3) {
                    graphics.drawString(String.valueOf(costNum), x + 80, rowY + rowTextOffset, 0);
                }
                // The count is hidden when cursorIndex is 1, and for items whose first stat is 18,
                // 19 or 20.
                if (cursorIndex != 1 && showItem < GameData.itemStats.length && GameData.itemStats[showItem][0] != 18
                        && GameData.itemStats[showItem][0] != 19 && GameData.itemStats[showItem][0] != 20) {
                    graphics.drawString(String.valueOf(itemCounts[index]), x + 150, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                }
                if (showItem == 48 || (showItem == 47 && GameData.unlockE == 1)
                        || (showItem < GameData.itemStats.length && (GameData.itemStats[showItem][0] == 18 && GameData.unlockB == 1
                                || GameData.itemStats[showItem][0] == 19 && GameData.unlockC == 1
                                || GameData.itemStats[showItem][0] == 20 && GameData.unlockD == 1))) {
                    String typeStr = "已激活";
                    if (showItem == 48) {
                        // Item 48 compares enemyCount with claimedScore. A higher count gives the
                        // first label, a positive count that is not higher gives the second, and
                        // zero gives the third.
                        typeStr = enemyCount > claimedScore ? "可兑换" : enemyCount > 0 ? "已兑换" : "不可兑换";
                    }
                    graphics.drawString(typeStr, 225, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                }
            }

            if (screenId == 20 && menuStep == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString("消耗：1", 215, rowY + rowTextOffset, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(ImageCache.images[imageIds[4]], x + 90, rowY + rowTextOffset + 2, 0);
                graphics.drawImage(ImageCache.images[Battle.damageRolls[inventory[index]]], x, rowY + rowTextOffset - 2,
                        Graphics.TOP | Graphics.RIGHT);
            }
            if ((screenId == 20 && menuStep >= 1) || screenId == 17) {
                if (PlayerData.items[PlayerData.selectedItem].effectIds[inventory[index]] >= 0) {
                    graphics.drawImage(ImageCache.images[Battle.damageRolls[PlayerData.items[PlayerData.selectedItem].effectIds[inventory[index]]]], x,
                            rowY + rowTextOffset - 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // True for screen 17, and for screen 20 with any non-negative menuStep.
        if ((screenId == 20 && (menuStep == 0 || menuStep >= 1)) || screenId == 17) {
            int arrowX = 80;
            // rowY is the top row's y from the last loop pass; the arrows are placed 8 px above
            // it.
            rowY -= 8;
            if (menuStep >= 1) {
                arrowX = 180;
            }
            if (screenId == 17) {
                arrowX = 125 + 45;
            }
            if (cursor.selectedIndex != 0) {
                graphics.setClip(arrowX, rowY, 240, ImageCache.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageCache.images[arrowImageId], arrowX, rowY, Graphics.TOP | Graphics.LEFT);
            }
            if (cursor.selectedIndex < cursor.itemCount - 1) {
                // The down arrow's clip starts at rowY + 91 and the image is drawn half a height
                // higher, so only its lower half shows.
                graphics.setClip(arrowX, rowY + 25 + 66, 240, ImageCache.images[arrowImageId].getHeight() / 2);
                graphics.drawImage(ImageCache.images[arrowImageId], arrowX, rowY + 25 - ImageCache.images[arrowImageId].getHeight() / 2 + 66,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawSubMenu(Graphics graphics) {
        if (menuStep == 1) {
            DrawUtil.fillPanel(graphics, misc3ImageId, 10, 5, 220, 200, 2039593);
        }
        DrawUtil.fillPanel(graphics, misc3ImageId, 0, 250, 240, 70, 2039593);
        if (menuStep != 1) {
            for (int i = 0; i < menuCount; i++) {
                DrawUtil.fillPanel(graphics, misc3ImageId, 120 - font.stringWidth(Texts.menuTitles[i + scrollOffset]) / 2 - 10,
                        lineHeight * (3 + (i << 1)) - 5, font.stringWidth(Texts.menuTitles[i + scrollOffset]) + 20,
                        lineHeight + 10, 2039593);
                if (cursorIndex == i + scrollOffset) {
                    graphics.setColor(16768094);
                } else {
                    graphics.setColor(12252926);
                }
                graphics.setClip(120 - ImageCache.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5,
                        240, ImageCache.images[misc4ImageId].getHeight() / 2);
                // As in the list rows, the selected option shows the top half of misc4 and the
                // others show the bottom half.
                graphics.drawImage(ImageCache.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5
                        - (cursorIndex == i + scrollOffset ? 0 : ImageCache.images[misc4ImageId].getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(Texts.optionNames[i + scrollOffset], 120, lineHeight * (3 + (i << 1)), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (menuStep == 1) {
            graphics.setClip(0, 0, 240, 320);
            drawCoins(graphics, -110, -25);
            graphics.setColor(16768094);
            // enchantLevel starts at 1 because it is used as enchantLevel - 1.
            graphics.drawString("当前附魔等级：" + Texts.levelNames[PlayerData.enchantLevel - 1], 120, 160 - (cursor.rowHeight << 1) - 25,
                    Graphics.TOP | Graphics.HCENTER);
            // With enchantLevel 1 this is (2*12-10)*525 = 7350 before dividing by priceDivisor.
            graphics.drawString("需要消费银两：" + ((PlayerData.enchantLevel + 1) * 12 - 10) * 525 / priceDivisor, 120,
                    160 - cursor.rowHeight - 25, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确定吗？", 120, 160 - 25, Graphics.TOP | Graphics.HCENTER);
        }
        drawTitleBackground(graphics, true);
        if (menuStep == 0) {
            drawCard(graphics, 1, 0, 270);
        }
    }

}
