import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean inGame;
    public static boolean paused = false;
    public static byte volume = 6;
    public static byte audioState;
    public static byte menuState;
    public static int screenId;
    public static int nextScreen;
    public static BattleMenu game;
    public static int selectedSlot;
    private static int[] imageIds = new int[GameTables.spriteNames.length];
    private static int statusImageId = -1;
    public static int buttonImageId = -1;
    private static int number1ImageId;
    private static int font4ImageId;
    private static int title2ImageId;
    public static int miscImageId;
    private static int bg2ImageId;
    public static int bg1ImageId;
    public static int arrowImageId;
    private static int bg3ImageId;
    public static int font1ImageId;
    private static int font5ImageId;
    private static int cursorImageId;
    private static int font7ImageId;
    public static int misc4ImageId;
    public static int number2ImageId;
    public static int status1ImageId;
    private static int title1ImageId;
    private static int[] cachedImageIndex;
    public static int frameCounter;
    public static Cursor cursor;
    public static Font smallFont;
    public static GameMenu saveManager;
    public static ImageBank imageLoader;
    public static Font font;
    public static byte cursor2;
    public static long lastActionTime;
    public static WrappedText textBox;
    public static int[] levelCounts;
    private static int lastKeyAction;
    private static byte priceDivisor;
    private byte cityIndex;
    private int animTick;
    private int[] cellStates;
    private byte quantity;
    private short materialSlot = 0;
    private int[] equipSlotIds;
    private int auxImageId;
    private int[] auxImageIds;
    static byte inputMode;
    private byte[] inventory;
    private byte menuCount;
    private byte cursorIndex;
    private byte menuStep;
    private int cost;
    private short bonusPoints;
    private byte visibleRows;
    private byte cursorMode;
    private boolean gameOver;
    private byte scrollOffset;
    private int highlightTimer;
    private int[] itemCounts;
    private byte inputHold;

    private void populateList(byte kind) {
        int[] highlightArea = new int[1];
        highlightArea[0] = 240;
        // Kinds 9, 23, 17 and 20 fill this 20-entry array in place, so their lists hold at most 20
        // rows. The other list kinds replace it.
        inventory = new byte[20];
        // Every kind except 7, 8, 9, 23 and 24 sizes the list at five quarters of the first skill
        // name's width, so a 40-pixel name gives 50. The top edge rises 10 pixels per unit of
        // cursor2, so 5 gives y 270.
        if (kind != 8 && kind != 9 && kind != 23 && kind != 24 && kind != 7) {
            cursor.setArea(font.stringWidth(Strings.skillNames[0]) / 4 * 5, 320 - cursor2 * 10, font, font.stringWidth(Strings.skillNames[0]) / 4 * 5, cursor2, 5, highlightArea);
        } else if (screenId == 17) {
            cursor.setArea(font.stringWidth(Strings.itemNames[38]) + 10, 320 - cursor2 * (cursorIndex == 0 ? 12 : 8), font, font.stringWidth(Strings.itemNames[38]) + 10, cursor2, 5, highlightArea);
        } else {
            cursor.setArea(font.stringWidth(Strings.itemNames[38]) + 10, 320 - cursor2 * 10, font, font.stringWidth(Strings.itemNames[38]) + 10, cursor2, 5, highlightArea);
        }

        String[] menuOptions = new String[1];
        if (kind == 14) {
            for (int i = 0; i < Strings.skillNames.length; i++) {
                // Only a level of -1 hides the name; any other level, including 0, shows it.
                if (PlayerData.skillLevels[i] == -1) {
                    menuOptions[0] = "？？？？";
                } else {
                    menuOptions[0] = Strings.skillNames[i];
                }

                cursor.setLabels(i, menuOptions);
            }
        }
        if (kind == 6) {
            for (int i = 0; i < Strings.unlockNames.length; i++) {
                // Unlocks show their name only from level 1 up.
                if (PlayerData.unlockLevels[i] >= 1) {
                    menuOptions[0] = Strings.unlockNames[i];
                } else {
                    menuOptions[0] = "？？？？";
                }

                cursor.setLabels(i, menuOptions);
            }
        }
        if (kind == 7 || kind == 8) {
            inventory = new byte[PlayerData.items.length];

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            // count the matching items first to size the list
            int itemCount = 0;
            if (PlayerData.items != null) {
                for (int i = 0; i < PlayerData.items.length; i++) {
                    // Type 14 falls in neither list: kind 7 takes types below 14 and kind 8 takes
                    // types above it.
                    if (PlayerData.items[i] != null && (kind == 7 && PlayerData.items[i].type < 14 || kind == 8 && PlayerData.items[i].type > 14)) {
                        itemCount++;
                    }
                }
                // An empty result still gets one row holding -1, so the cursor always has an entry
                // to point at.
                if (itemCount == 0) {
                    inventory = new byte[1];
                    inventory[0] = -1;
                } else {
                    inventory = new byte[itemCount];
                }
            }

            int row = 0;
            if (PlayerData.items != null) {
                for (int i = 0; i < PlayerData.items.length; i++) {
                    // Kind 8 lists only unequipped items. inventory maps each list row to an index
                    // in PlayerData.items, while labels are keyed by that index rather than by the
                    // row.
                    if (PlayerData.items[i] != null && (kind == 7 && PlayerData.items[i].type < 14 || kind == 8 && PlayerData.items[i].type > 14 && PlayerData.items[i].equipped == 0)) {
                        inventory[row] = (byte) i;
                        menuOptions[0] = Strings.itemNames[PlayerData.items[i].id];

                        // The +level suffix appears only in the kind-8 list, and only above level
                        // 0.
                        if (PlayerData.items[i].level > 0 && kind == 8) {
                            menuOptions[0] = menuOptions[0] + "+" + PlayerData.items[i].level;
                        }

                        cursor.setLabels(i, menuOptions);
                        row++;
                    }
                }
            }
        }
        if (kind == 44) {
            cursor.columns = 2;
            int[] categories = new int[]{6, 5};
            inventory = new byte[categories.length];

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            for (int i = 0; i < categories.length; i++) {
                inventory[i] = (byte) categories[i];
                menuOptions[0] = Strings.equipNames[categories[i]];
                cursor.setLabels(inventory[i], menuOptions);
            }
        }
        if (kind == 24) {
            cursor.columns = 5;
            inventory = new byte[PlayerData.items.length];

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            itemCounts = new int[PlayerData.items.length];
            int row = 0;

            for (int index = 0; index < PlayerData.items.length; index++) {
                // Rows are packed: only unequipped items take a row, and itemCounts[row] holds
                // that stack's own count.
                if (PlayerData.items[index].equipped == 0) {
                    inventory[row] = (byte) index;
                    itemCounts[row] = PlayerData.items[index].count;
                    menuOptions[0] = Strings.itemNames[PlayerData.items[index].id];
                    // Ids below 26 never show a level suffix.
                    if (PlayerData.items[index].id >= 26 && PlayerData.items[index].level > 0) {
                        menuOptions[0] = menuOptions[0] + "+" + PlayerData.items[index].level;
                    }

                    cursor.setLabels(inventory[row], menuOptions);
                    ++row;
                }
            }
        }

        if (kind == 26) {
            cursor.columns = 3;
            inventory = new byte[PlayerData.equipIds.length];

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            for (int i = 0; i < PlayerData.equipIds.length; ++i) {
                inventory[i] = PlayerData.equipIds[i];
                menuOptions[0] = Strings.materialNames[inventory[i]];
                cursor.setLabels(inventory[i], menuOptions);
            }
        }

        if (kind == 9 || kind == 23) {
            cursor.columns = 5;

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            int row = 0;
            for (int id = 0; id < Strings.categoryNames.length; id++) {
                // cursorIndex picks the group. 0 takes ids 0 to 5 plus 21, 1 takes 6 to 12 and 18
                // to 20, and 2 takes 13 to 17. 3 takes none here but gets ids 46 to 48 below.
                switch (cursorIndex) {
                    case 0:
                        if (id > 5 && id != 21) {
                            break;
                        }

                        inventory[row] = (byte) id;
                        break;
                    case 1:
                        if (id >= 6 && id <= 12 || id >= 18 && id <= 20) {
                            inventory[row] = (byte) id;
                        }
                        break;
                    case 2:
                        if (id >= 13 && id <= 17) {
                            inventory[row] = (byte) id;
                        }
                        break;
                    default:
                        break;
                }

                // A skipped id leaves the slot at -1, so the same row is tried again with the next
                // id. This relies on the array having been reset to -1 just above.
                if (inventory[row] != -1) {
                    menuOptions[0] = Strings.itemNames[inventory[row]];
                    cursor.setLabels(inventory[row], menuOptions);
                    ++row;
                }
            }

            if (cursorIndex == 3) {
                for (int id = 46; id <= 48; id++) {
                    inventory[row] = (byte) id;
                    // These ids take their names from extraNames offset by 46, so id 46 is entry
                    // 0.
                    menuOptions[0] = Strings.extraNames[inventory[row] - 46];
                    cursor.setLabels(inventory[row], menuOptions);
                    row++;
                }
            }

            // total owned amount of each listed entry
            if (row > 0) {
                // This is skipped when no row was filled, which leaves itemCounts from the
                // previous list. Counts of every stack sharing an id add up, so stacks of 30 and
                // 15 give 45.
                itemCounts = new int[row];
                if (PlayerData.items != null) {
                    for (int i = 0; i < itemCounts.length; i++) {
                        for (int j = 0; j < PlayerData.items.length; j++) {
                            if (PlayerData.items[j].id == inventory[i]) {
                                itemCounts[i] += PlayerData.items[j].count;
                            }
                        }
                    }
                }
            }
        }

        if (kind == 20 || kind == 17) {
            cursor.columns = 3;

            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = -1;
            }

            int row = 0;
            int j;
            if (menuStep == 0 && kind != 17) {
                // cityIndex widens the enchant list. Cities 0, 1, 2 and 4 offer ids up to 9, 10,
                // 11 and 12, always without id 8. City 3 offers 0 to 11 including 8.
                switch (cityIndex) {
                    case 0:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 9 && j != 8) {
                                inventory[row] = (byte) j;
                            }

                            if (inventory[row] != -1) {
                                menuOptions[0] = Strings.enchantNames[inventory[row]];
                                cursor.setLabels(inventory[row], menuOptions);
                                row++;
                            }
                        }
                        break;
                    case 1:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 10 && j != 8) {
                                inventory[row] = (byte) j;
                            }

                            if (inventory[row] != -1) {
                                System.out.println("id:" + inventory[row]);
                                menuOptions[0] = Strings.enchantNames[inventory[row]];
                                cursor.setLabels(inventory[row], menuOptions);
                                row++;
                            }
                        }
                        break;
                    case 2:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 11 && j != 8) {
                                inventory[row] = (byte) j;
                            }

                            if (inventory[row] != -1) {
                                System.out.println("id:" + inventory[row]);
                                menuOptions[0] = Strings.enchantNames[inventory[row]];
                                cursor.setLabels(inventory[row], menuOptions);
                                row++;
                            }
                        }
                        break;
                    case 3:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 11) {
                                inventory[row] = (byte) j;
                            }

                            if (inventory[row] != -1) {
                                System.out.println("id:" + inventory[row]);
                                menuOptions[0] = Strings.enchantNames[inventory[row]];
                                cursor.setLabels(inventory[row], menuOptions);
                                row++;
                            }
                        }
                        break;
                    case 4:
                        for (j = 0; j < Strings.enchantNames.length; j++) {
                            if (j <= 12 && j != 8) {
                                inventory[row] = (byte) j;
                            }

                            if (inventory[row] != -1) {
                                System.out.println("id:" + inventory[row]);
                                menuOptions[0] = Strings.enchantNames[inventory[row]];
                                cursor.setLabels(inventory[row], menuOptions);
                                row++;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if ((menuStep == 1 || kind == 17) && PlayerData.items[PlayerData.selectedItem] != null) {
                for (j = 0; j < PlayerData.items[PlayerData.selectedItem].slotIds.length; j++) {
                    inventory[row] = (byte) j;
                    if (inventory[row] != -1) {
                        // Any negative slot id shows the first label, and exactly -1 shows the
                        // second instead. A non-negative id shows its enchant name with the level
                        // stored under that enchant id.
                        if (PlayerData.items[PlayerData.selectedItem].slotIds[j] < 0) {
                            menuOptions[0] = "未开启";
                            if (PlayerData.items[PlayerData.selectedItem].slotIds[j] == -1) {
                                menuOptions[0] = "空";
                            }
                        } else {
                            menuOptions[0] = Strings.enchantNames[PlayerData.items[PlayerData.selectedItem].slotIds[j]] + PlayerData.items[PlayerData.selectedItem].slotLevels[PlayerData.items[PlayerData.selectedItem].slotIds[j]] + "级";
                        }

                        cursor.setLabels(inventory[row], menuOptions);
                        row++;
                    }
                }
            }
        }

        textBox.setSize(180, 45);
        textBox.setFont(font);
        textBox.setDefaultColor(16768094);
    }

    public static void handleAudioCommand(byte command) {
        // Commands are acted on only while paused is true; otherwise the call does nothing.
        if (!paused) {
            return;
        }

        // Command 0 stops and seeks back to 0, command 2 stops where it is, and command 1 loads at
        // the current volume and starts. audioState 1 marks playing, so a repeated start or stop
        // is ignored.
        if (command == 0) {
            if (audioState == 1) {
                audioState = 2;
                saveManager.stop();
                saveManager.seek(0L);
            }
        } else if (command == 2) {
            if (audioState == 1) {
                audioState = 2;
                saveManager.stop();
            }
        } else if (command == 1 && audioState != 1) {
            saveManager.load(volume);
            // Tracks below 4 and track 6 get -1; every other track gets 1.
            if (saveManager.track < 4 || saveManager.track == 6) {
                saveManager.play(-1);
            } else {
                saveManager.play(1);
            }

            audioState = 1;
        }

    }

    private void releaseImages() {
        number2ImageId = -1;
        font7ImageId = -1;
        title1ImageId = -1;

        int j;
        for (j = 0; j < GameTables.bgNames.length; j++) {
            ImageBank.releaseImage(equipSlotIds[j]);
            equipSlotIds[j] = -1;
        }

        for (j = 0; j < cachedImageIndex.length; j++) {
            ImageBank.releaseImage(cachedImageIndex[j]);
            cachedImageIndex[j] = -1;
        }

        ImageBank.releaseImage(arrowImageId);
        arrowImageId = -1;

        // keep only the slot images still used by the selected item
        for (j = 0; j < BattleMenu.damageRolls.length - 1; j++) {
            // A slot image is kept if its index appears in any of the selected item's slotIds. It
            // is released once the last slot has been checked without a match. The last
            // damageRolls entry is never released here, and an item with no slots releases
            // nothing.
            for (int slot = 0; slot < PlayerData.items[PlayerData.selectedItem].slotIds.length; slot++) {
                if (j == PlayerData.items[PlayerData.selectedItem].slotIds[slot]) {
                    break;
                }

                if (slot == PlayerData.items[PlayerData.selectedItem].slotIds.length - 1) {
                    ImageBank.releaseImage(BattleMenu.damageRolls[j]);
                    BattleMenu.damageRolls[j] = -1;
                }
            }
        }

        ImageBank.releaseImage(imageIds[4]);
        imageIds[4] = -1;
        ImageBank.releaseImage(number1ImageId);
        number1ImageId = -1;
        // Trimming comes after every release so it covers all of them.
        ImageBank.trim();
    }

    private void paintScreen(Graphics graphics) {
        visibleRows = (byte) GameTables.rowOffsets.length;

        graphics.setClip(0, 0, 240, 320);

        graphics.fillRect(0, 0, 240, 320);

        RandomUtil.drawTiled(graphics, miscImageId, bg1ImageId, 240, 320);

        // Tabs start at 220 divided by the row count plus 4 and step 20 pixels right; with 4 rows
        // the first tab is at 59.
        int left = 220 / visibleRows + 4;
        // The label strip holds eight labels stacked vertically, and the clip below shows one. The
        // image is shifted up by rowOffsets[row] - 5 label heights, so an offset of 7 shows the
        // third label.
        int labelHeight = ImageBank.images[font4ImageId].getHeight() / 8;

        // tabs left of the selected one are drawn first, the rest from the right so the selection overlaps
        for (int row = 0; row < cityIndex; row++) {
            int highlighted = 0;
            // A tab turns red only at menuStep 0 and when cityIndex equals its row plus
            // cursorMode.
            if (cityIndex == row + cursorMode && menuStep == 0) {
                graphics.setColor(16711680);
                highlighted = 1;
            } else {
                graphics.setColor(16777215);
            }
            RandomUtil.drawFrame(graphics, title2ImageId, left + row * 20, 3, 60, highlighted, 2);
            graphics.setClip(left + row * 20 + 12, 8, ImageBank.images[font4ImageId].getWidth(), labelHeight);
            graphics.drawImage(ImageBank.images[font4ImageId], left + 12 + row * 20, 8 - labelHeight * (GameTables.rowOffsets[row] - 5), 0);
        }

        // Counting down to cityIndex makes tab cityIndex the last one drawn, so it sits on top of
        // both neighbours.
        for (int row = visibleRows - 1; row >= cityIndex; row--) {
            int highlighted = 0;
            if (cityIndex == row + cursorMode && menuStep == 0) {
                graphics.setColor(16711680);
                highlighted = 1;
            } else {
                graphics.setColor(16777215);
            }
            RandomUtil.drawFrame(graphics, title2ImageId, left + row * 20, 3, 60, highlighted, 2);
            graphics.setClip(left + row * 20 + 12, 8, ImageBank.images[font4ImageId].getWidth(), labelHeight);
            graphics.drawImage(ImageBank.images[font4ImageId], left + 12 + row * 20, 8 - labelHeight * (GameTables.rowOffsets[row] - 5), 0);
        }

        // The tab loops leave the clip narrowed to one label, so it is reset before the buttons
        // are drawn.
        graphics.setClip(0, 0, 240, 320);
        // Both buttons share one position. Screens 10 and 1 skip style 1, and screen 2 skips style
        // 2.
        if (screenId != 10 && screenId != 1) {
            drawButton(graphics, 0, 216, 315, (byte) 1);
        }

        if (screenId != 2) {
            drawButton(graphics, 0, 216, 315, (byte) 2);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    private void loadUiImages() {
        bg1ImageId = ImageBank.loadImage("ui_bg1");
        miscImageId = ImageBank.loadImage("ui_misc3");
        statusImageId = ImageBank.loadImage("ui_status2");
        font5ImageId = ImageBank.loadImage("ui_font5");
        status1ImageId = ImageBank.loadImage("ui_status1");
        title1ImageId = ImageBank.loadImage("ui_title1");
        cursorImageId = ImageBank.loadImage("ui_font8");
        bg3ImageId = ImageBank.loadImage("ui_bg3");
        font1ImageId = ImageBank.loadImage("ui_font1");
        auxImageId = ImageBank.loadImage(GameTables.bgNames[1]);
        number2ImageId = ImageBank.loadImage("ui_number2");
        misc4ImageId = ImageBank.loadImage("ui_misc4");
        auxImageIds = new int[GameTables.auxNames.length];

        for (int i = 0; i < auxImageIds.length; ++i) {
            auxImageIds[i] = ImageBank.loadImage(GameTables.auxNames[i]);
        }

        buttonImageId = ImageBank.loadImage("ui_button");
        title2ImageId = ImageBank.loadImage("ui_title2");
        font4ImageId = ImageBank.loadImage("ui_font4");
        font7ImageId = ImageBank.loadImage("ui_font7_1");
        textBox.setSize(180, 45);
        String prompt = "强化需要消费银两：";
        if (PlayerData.levels[1] < 4) {
            prompt = prompt + PlayerData.levelLabels[PlayerData.levels[1]];
        } else {
            prompt = "已经升至究级(最高等级)";
        }

        textBox.setText(prompt);
        BattleMenu.pendingIds[0] = ImageBank.loadImage(GameTables.buttonNames[2]);
        imageLoader.flush();
    }

    private void loadSelectionImages() {
        number1ImageId = ImageBank.loadImage("ui_number1");

        for (int i = 0; i < cachedImageIndex.length; i++) {
            cachedImageIndex[i] = -1;
        }

        for (int i = 0; i < BattleMenu.damageRolls.length; i++) {
            BattleMenu.damageRolls[i] = ImageBank.loadImage(GameTables.slotImageNames[i]);
        }

        imageLoader.flush();
        scrollOffset = 0;
        menuCount = 3;
        // 14 is the value handleEquipKey restores whenever the selection changes, and bonusPoints
        // -1 means no previous selection is stored.
        highlightTimer = 14;
        menuStep = 0;
        bonusPoints = -1;
    }

    private void initMenu() {
        cursorMode = 0;
        cityIndex = 0;
        visibleRows = (byte) Strings.menuNames.length;
        font.stringWidth(Strings.menuNames[0]);
        // materialSlot stays -1 when no item has id 13.
        materialSlot = -1;

        for (int i = 0; i < PlayerData.items.length; i++) {
            if (PlayerData.items[i].id == 13) {
                materialSlot = (short) i;
                break;
            }
        }

        menuStep = 0;
        cursorIndex = 0;
        // This must run after cityIndex and menuStep are reset, since kind 20 at menuStep 0 lists
        // the enchants for city 0. It must also run before cost is computed, because cost reads
        // inventory.
        populateList((byte) 20);
        textBox.setText(Strings.headerNames[0] + GameTables.priceTable[0][1]);
        scrollOffset = 0;
        gameOver = false;
        loadTitleImages();
        // The price scales with the city: a base of 300 at city 0 with a divisor of 2 costs 150. A
        // priceDivisor of 0 throws ArithmeticException.
        cost = GameTables.priceTable[inventory[cursor.selected]][0] * (cityIndex + 1) / priceDivisor;
        imageLoader.flush();
    }

    private void initMaterialMenu() {
        cursorMode = 0;
        cityIndex = 0;
        visibleRows = (byte) (Strings.menuNames.length - 1);
        font.stringWidth(Strings.subMenuNames[0]);
        menuStep = 0;

        // Unlike initMenu, materialSlot is not reset to -1 first, so without an id-13 item it
        // keeps its earlier value.
        for (int i = 0; i < PlayerData.items.length; i++) {
            if (PlayerData.items[i].id == 13) {
                materialSlot = (short) i;
                break;
            }
        }

        // This is integer division, so 23 stones at 5 per unit give 4. The byte cast keeps only
        // the low byte, so results above 127 wrap.
        quantity = (byte) (PlayerData.items[materialSlot].count / GameTables.unitCosts[0]);
        bg1ImageId = ImageBank.loadImage("ui_bg1");
        miscImageId = ImageBank.loadImage("ui_misc3");
        bg2ImageId = ImageBank.loadImage("ui_bg2");
        arrowImageId = ImageBank.loadImage("ui_arrow");
        title1ImageId = ImageBank.loadImage("ui_title1");
        bg3ImageId = ImageBank.loadImage("ui_bg3");
        number2ImageId = ImageBank.loadImage("ui_number3");
        textBox.setText("帮助你把低级魔石合成高级魔石。");
        // With 4 units at city 0 and a divisor of 1, this is 1000.
        cost = quantity * 250 * (cityIndex + 1) / priceDivisor;
        imageLoader.flush();
    }

    public final void keyPressed(int keyCode) {
        // debug shortcut: the 0 key fills up the coins
        if (keyCode == Canvas.KEY_NUM0) {
            PlayerData.coins = PlayerData.coins * 0 + 999999999;
        }
        // A key that closes a message box is not mapped, so it does not also act on the screen
        // below.
        if (MessageBox.isShowing()) {
            MessageBox.hide();
            // Once no box is showing and attackRange is 55, flashTimer takes the value saved in
            // pendingTarget.
            if (!MessageBox.isShowing() && game.attackRange == 55) {
                game.flashTimer = game.pendingTarget;
            }
        } else {
            lastKeyAction = KeyMapper.map(keyCode);
        }
        if (inGame) {
            // These checks run on every key press while in game, so the messages repeat as long as
            // the conditions hold. attackRange is saved into pendingTarget first, to be copied to
            // flashTimer when the box closes.
            if (PlayerData.gold >= 200000) {
                if (PlayerData.skillLevels[9] != 0) {
                    game.pendingTarget = game.attackRange;
                    game.showMessage(9);
                }
            }
            if (PlayerData.points >= 50) {
                if (PlayerData.skillLevels[10] != 0) {
                    game.pendingTarget = game.attackRange;
                    game.showMessage(10);
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // At most 8 released keys are held; later releases are dropped until animTick falls below
        // 8 again.
        if (animTick < 8) {
            cellStates[animTick++] = KeyMapper.map(keyCode);
        }
    }

    private void adjustQuantity() {
        if (screenId == 23 || screenId == 9 || screenId == 24) {
            // Each entry is capped at 99 owned; with 95 owned there is room for 4.
            byte room = (byte) (99 - itemCounts[cursor.selected]);
            byte maxQuantity;
            if (screenId == 24) {
                maxQuantity = PlayerData.items[inventory[cursor.selected]].count;
            } else {
                // Buying is bounded by room and by coins at the divided price. A price of 100 with
                // divisor 2 costs 50, so 420 coins allow 8, then capped at room.
                maxQuantity = (byte) Math.min(room, PlayerData.coins / (GameTables.goodsPrices[inventory[cursor.selected]][2] / priceDivisor));
            }
            // the amount wraps around between 1 and the maximum
            if (inputHold == 3 && menuStep == 3) {
                // Key 3 steps down and key 1 steps up, only at menuStep 3, wrapping between 1 and
                // the maximum.
                if (quantity > 1) {
                    quantity = (byte) (quantity - 1);
                } else {
                    quantity = maxQuantity;
                }
            }
            if (inputHold == 1 && menuStep == 3) {
                if (quantity >= maxQuantity) {
                    quantity = 1;
                } else {
                    quantity = (byte) (quantity + 1);
                }
            }
            // The amount is re-clamped on every call, so it follows a lower maximum even without a
            // key. With a maximum of 0 it ends at 0.
            quantity = (byte) Math.min(quantity, maxQuantity);
        }
    }

    private void handleEquipKey(int key) {
        int previousSelection = cursor.selected;
        // The generic list handling runs first, and the cases below act on the selection it
        // leaves.
        handleListKey(key);
        switch (key) {
            case 2:
                // In the item list, writing selectedItem previews the selection immediately.
                if (menuStep == 1) {
                    previousSelection = cursor.selected;
                    cursor.move(2);
                    PlayerData.selectedItem = inventory[cursor.selected];
                    break;
                }
                // In the outer view, keys 2 and 8 scroll instead, between 0 and 3 - menuCount;
                // with menuCount 3 neither key moves it.
                if (scrollOffset > 0) {
                    scrollOffset = (byte) (scrollOffset - 1);
                } else {
                    scrollOffset = 0;
                }
                break;
            case 5:
            case 10:
                if (menuStep == 0) {
                    if (PlayerData.inventoryStatus() == 1) {
                        MessageBox.show("无物品");
                        break;
                    }
                    // The equipped item is remembered so step 1 can unequip it, or restore it on
                    // cancel.
                    bonusPoints = PlayerData.selectedItem;
                    // drop the effects granted by the currently equipped item
                    if (BattleMenu.battleMode != 0 && PlayerData.selectedItem >= 0 && PlayerData.items[PlayerData.selectedItem].slotIds[0] != -1) {
                        // Only the first enchant slot decides the effects. This applies only when
                        // battleMode is not 0 and that slot is not -1.
                        if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 9) {
                            game.effects.remove((short) 92);
                            game.effects.remove((short) 93);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 11) {
                            game.effects.remove((short) 95);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 12) {
                            game.effects.remove((short) 97);
                        }
                    }
                    // This lists unequipped items of type above 14 and previews the first row.
                    populateList((byte) 8);
                    PlayerData.selectedItem = inventory[cursor.selected];
                    menuStep = 1;
                    break;
                }
                if (PlayerData.selectedItem != -1) {
                    // The old item is cleared before the new one is set, so choosing the already
                    // equipped item leaves it equipped.
                    PlayerData.items[bonusPoints].equipped = 0;
                    PlayerData.items[PlayerData.selectedItem].equipped = 1;
                    MessageBox.show("装备更换");
                    int keptImage = itemImageIndex(PlayerData.items[PlayerData.selectedItem]);
                    // Only the cached image for the newly equipped item is kept; the trim runs
                    // after the rest are released.
                    for (int i = 0; i < cachedImageIndex.length; i++) {
                        if (i != keptImage) {
                            ImageBank.releaseImage(cachedImageIndex[i]);
                            cachedImageIndex[i] = -1;
                        }
                    }
                    ImageBank.trim();
                    // grant the effects of the newly equipped item
                    if (BattleMenu.battleMode != 0 && PlayerData.selectedItem >= 0 && PlayerData.items[PlayerData.selectedItem].slotIds[0] != -1) {
                        // 94 is added for any non-empty first slot, and the slot id then adds its
                        // own effects.
                        game.effects.add((short) 94);
                        if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 9) {
                            game.effects.add((short) 92);
                            game.effects.add((short) 93);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 10) {
                            game.effects.add((short) 96);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 11) {
                            game.effects.add((short) 95);
                        } else if (PlayerData.items[PlayerData.selectedItem].slotIds[0] == 12) {
                            game.effects.add((short) 91);
                            game.effects.add((short) 97);
                        }
                    }
                } else {
                    // With no selection, the previous item becomes selected again.
                    PlayerData.selectedItem = (byte) bonusPoints;
                    MessageBox.show("更换失败");
                }
                // Either way the menu returns to the outer view with the cursor reset.
                menuStep = 0;
                cursor.reset();
                break;
            case 8:
                if (menuStep == 1) {
                    cursor.move(8);
                    PlayerData.selectedItem = inventory[cursor.selected];
                    break;
                }
                if (scrollOffset < (byte) (3 - menuCount)) {
                    scrollOffset = (byte) (scrollOffset + 1);
                } else {
                    scrollOffset = (byte) (3 - menuCount);
                }
                break;
            case 11:
                if (menuStep == 1) {
                    menuStep = 0;
                    cursor.reset();
                    PlayerData.selectedItem = (byte) bonusPoints;
                    break;
                }
                nextScreen = -7;
                break;
            default:
                break;
        }
        // Any selection change during this call, including one from handleListKey, restarts
        // highlightTimer at 14.
        if (previousSelection != cursor.selected) {
            highlightTimer = 14;
        }
    }
}
