import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	public static boolean inGame;
	public static boolean paused = false;
	public static byte volume = 6;
	public static byte audioState;
	public static byte menuState;
	private static long frameTime;
	public static int screenId;
	public static int nextScreen;
	public static BattleMenu game;
	public static int frameCounter;
	private static int imageIds[] = new int[GameTables.statusImages.length];
	/**
	 * Image id fields hold -1 while nothing is loaded.
	 */
	private static int statusImageId = -1;
	public static int buttonImageId = -1;
	private static int number1ImageId;
	private static int font4ImageId;
	private static int targetIndex = -1;
	private static int title2ImageId;
	private static int logoImageId = -1;
	private static int bufImageId = -1;
	private static int extraImageId = -1;
	public static int miscImageId;
	private static int bg2ImageId;
	public static int bg1ImageId;
	public static int arrowImageId;
	private static int bg3ImageId;
	public static int font1ImageId;
	private static int font5ImageId;
	private static int font6ImageId;
	private static int font7ImageId;
	public static int misc4ImageId;
	public static int number2ImageId;
	public static int status1ImageId;
	private static int title1ImageId;
	private static int cachedImageIndex[];
	public static ScrollList scrollList;
	private static long lastRenderTime;
	public static GameMenu saveManager;
	public static ImageBank imageLoader;
	public static Font font;
	public static int lineHeight;
	public static byte stage;
	public static WrappedText wrappedText;
	public static int cache[][][];
	private static byte priceDivisor;
	private boolean active;
	private boolean running;
	private byte menuIndex;
	private byte menuPage;
	private int lastSelection;
	private int loadTotal;
	public int coins;
	private byte cityIndex;
	private Main midlet;
	private int equipSlotIds[];
	private int barImageId;
	private int arrowImageIds[];
	private int backgroundImage;
	static int bootStep;
	private int animFrames[];
	private int frameIndex;
	private int flagImage;
	private int cityMarkImage;
	int difficultyImageId;
	private int actionStep;
	private byte menuCount;
	private byte cursorIndex;
	private byte menuStep;
	private int cost;
	private byte visibleRows;
	private SaveManager playerData;
	private byte cityScroll;
	private byte scrollOffset;
	private int selectedCell;
	private int hasMainActor;

	// Draws the up/down arrows when the list has more entries than fit on one page.
	private static void drawScrollArrows(Graphics g, int x, int y, int height)
    {
        // Reloads the arrow if its id is unset or its bank slot is empty.
        if(arrowImageId == -1 || ImageBank.images[arrowImageId] == null)
        {
            arrowImageId = ImageBank.load("ui_arrow");
            imageLoader.flush();
        }
        if(scrollList.count > scrollList.pageSize)
        {
            if(scrollList.index != 0)
            {
                // The arrow sheet holds two arrows stacked, and the clip is half its height. The
                // upper arrow shows while the list is not at its first entry.
                g.setClip(x, y, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                // Anchor 20 is TOP|LEFT.
                g.drawImage(ImageBank.images[arrowImageId], x, y, 20);
            }
            if(scrollList.index < scrollList.count - 1)
            {
                g.setClip(x, y + height, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                // Drawing half a height higher puts the lower arrow inside the clip below the
                // list. It shows until the last entry is selected.
                g.drawImage(ImageBank.images[arrowImageId], x, (y - ImageBank.images[arrowImageId].getHeight() / 2) + height, 20);
            }
        }
    }

	// Draws both item cells, the selected one last so it lies on top.
	private void drawItemCells(Graphics g)
    {
        paintScreen(g);
        for(int i = 0; i < 2; i++)
            if(i != selectedCell)
                drawItemCell(g, 20 + i * 10, 60 + i * 10, 190, 210, i);

        drawItemCell(g, 20 + selectedCell * 10, 60 + selectedCell * 10, 190, 210, selectedCell);
        int x = 40 + selectedCell * 10;
        // The font7 sheet is cut into seven rows, and the clip keeps one row of its left half. The
        // draw is shifted up by selectedCell + 2 rows, so cell 0 shows row 2 and cell 1 shows row
        // 3.
        g.setClip(x, ((60 + selectedCell * 10) - ImageBank.images[font7ImageId].getHeight() / 7) + 3, ImageBank.images[font7ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageBank.images[font7ImageId], x, ((60 + selectedCell * 10) - (ImageBank.images[font7ImageId].getHeight() / 7) * (selectedCell + 2) - ImageBank.images[font7ImageId].getHeight() / 7) + 3, 20);
    }

	private void drawItemCell(Graphics g, int x, int y, int w, int h, int slot)
    {
        RandomUtil.drawPanel(g, miscImageId, x, y, w, h, 0x1f1f29);
        short baseValue = 0;
        short multiplier = 0;
        if(screenId != 10)
        {
            baseValue = ItemTable.entries[slot][3];
            multiplier = ItemTable.entries[slot][7];
        } else
        if(screenId == 10 && PlayerData.equipped[slot] != -1)
        {
            baseValue = ItemTable.entries[PlayerData.equipped[slot]][3];
            multiplier = ItemTable.entries[PlayerData.equipped[slot]][7];
        }
        // Integer division truncates: base 4 and multiplier 5 give 20 / 3 = 6 icons. An empty
        // equipped slot leaves both at 0, but that case draws no icons.
        int rating = (baseValue * multiplier) / 3;
        // difficulty is shown as 1 to 8 icons, four per row
        int icons = Math.min(Math.max(rating, 1), 8);
        if(screenId != 10 || screenId == 10 && PlayerData.equipped[slot] != -1)
        {
            // Column 0 holds a 1-based item id, hence the - 1. On screen 10 the equipped value is
            // used directly as a 0-based index.
            String name = Strings.itemNames[ItemTable.entries[slot][0] - 1];
            if(screenId == 10)
                name = Strings.itemNames[PlayerData.equipped[slot]];
            g.setColor(0xffdc5e);
            // Anchor 17 is TOP|HCENTER, which centres the name on the cell.
            g.drawString(name, x + (w >> 1), y + 10, 17);
            for(int i = 0; i < icons; i++)
                g.drawImage(ImageBank.images[difficultyImageId], (x + (w >> 1)) - 20 + (i % 4) * ImageBank.images[difficultyImageId].getWidth(), (y + (h >> 1)) + 40 + (i / 4) * ImageBank.images[difficultyImageId].getHeight(), 0);

            int offset = 0;
            // With more than four icons they take two rows, so the label moves down by half an
            // icon height to stay centred beside them.
            if(icons > 4)
                offset = ImageBank.images[difficultyImageId].getHeight() / 2;
            g.drawString("\u96be\u5ea6\uff1a", x + 30, ((y + (h >> 1)) + 40 + offset) - 3, 20);
            wrappedText.draw(g, x + 10, y + 40);
        } else
        {
            g.setColor(0xffdc5e);
            g.drawString("\u65e0", x + (w >> 1), y + (h >> 2), 17);
        }
        // Slot 0 shows the lower half of the arrow sheet just below its cell, and slot 1 the upper
        // half just above its cell.
        if(screenId == 10)
            if(slot == 0)
            {
                g.setClip(x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y + h, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                g.drawImage(ImageBank.images[arrowImageId], x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, (y + h) - ImageBank.images[arrowImageId].getHeight() / 2, 20);
            } else
            {
                g.setClip(x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y - ImageBank.images[arrowImageId].getHeight() / 2, 240, ImageBank.images[arrowImageId].getHeight() / 2);
                g.drawImage(ImageBank.images[arrowImageId], x + (w >> 1) - ImageBank.images[arrowImageId].getWidth() / 2, y - ImageBank.images[arrowImageId].getHeight() / 2, 20);
            }
    }

	// Fills the empty slots with random items whose map range covers the highest map reached.
	private static void pickSpawnSlots()
    {
        int candidates[] = new int[ItemTable.entries.length];
        int found = 0;
        System.out.println((new StringBuffer()).append("SpriteMain.maxMap=").append(PlayerData.maxMap).toString());
        // Only the first 24 table rows are scanned. Columns 1 and 2 bound the map range, inclusive
        // at both ends, and column 0 goes in as a 1-based id.
        for(int i = 0; i < 24; i++)
            if(PlayerData.maxMap <= ItemTable.entries[i][2] && PlayerData.maxMap >= ItemTable.entries[i][1])
            {
                candidates[found] = ItemTable.entries[i][0];
                found++;
            }

        int pool[] = new int[found];
        int count = 0;
        // A stored id of 0 counts as an empty candidate and is skipped, so pool holds the found
        // ids in table order.
        for(int i = 0; i < candidates.length; i++)
            if(candidates[i] != 0)
            {
                pool[count] = candidates[i];
                count++;
            }

        int slot = 0;
        int next = 0;
        int total = 100;
        // Each visit to a pool entry succeeds with this percentage: 5 candidates give 100 / 5 =
        // 20. The pool must hold at least one item, since count is the divisor.
        int chance = total / count;
        // Runs until slots 0 to 2 are all filled. next cycles through the pool, so one item may be
        // tried many times.
        while(slot < 3)
        {
            if(PlayerData.slotIds[slot] == -1)
            {
                for(int i = 0; i < PlayerData.slotIds.length;)
                {
                    // An item already held in any slot is passed over, so no id appears twice.
                    if(PlayerData.slotIds[i] == pool[next] - 1)
                        break;
                    // The roll only happens once the last slot has been compared without a match.
                    // Slots store the 0-based id.
                    if(i == PlayerData.slotIds.length - 1 && RandomUtil.random(100) + 1 <= chance)
                    {
                        PlayerData.slotIds[slot] = (byte)(pool[next] - 1);
                        slot++;
                        break;
                    }
                    i++;
                }

            } else
            if(PlayerData.slotIds[slot] != -1)
                slot++;
            next++;
            if(next > pool.length - 1)
                next = 0;
        }

    }

	private void drawOptionList(Graphics g)
    {
        paintScreen(g);
        // Rows sit on every second line from line 5. Each panel is the text width plus 10 on each
        // side, centred on x 120, and starts 5 pixels above the text.
        for(int i = 0; i < menuCount; i++)
        {
            RandomUtil.drawPanel(g, miscImageId, (120 - font.stringWidth(Strings.optionTexts[i + scrollOffset]) / 2) - 10, (lineHeight * (5 + (i << 1))) - 5, font.stringWidth(Strings.optionTexts[i + scrollOffset]) + 20, lineHeight + 10, 0x1f1f29);
            if(cursorIndex == i + scrollOffset)
                g.setColor(0xffdc5e);
            else
                g.setColor(0xbaf6fe);
            g.drawString(Strings.optionTexts[i + scrollOffset], 120, lineHeight * (5 + (i << 1)), 17);
            g.setClip(0, 0, 240, 320);
        }

    }

	private void drawListPanel(Graphics g)
    {
        paintScreen(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageBank.images[title1ImageId], 10, lineHeight * 3, 20);
        g.setClip(5, (lineHeight << 1) + (ImageBank.images[font7ImageId].getHeight() / 7) + 5, ImageBank.images[title1ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
        g.drawImage(ImageBank.images[font7ImageId], 15, ((lineHeight << 1) + 5) - ((ImageBank.images[font7ImageId].getHeight() / 7) << 2), 20);
        if(menuStep == 0)
        {
            RandomUtil.drawBox(g, bg3ImageId, 30, (lineHeight << 2) + 10, 180, lineHeight * 6);
            for(int i = 0; i < menuCount; i++)
            {
                g.setColor(0xbaf6fe);
                g.drawString(Strings.panelTexts[i + scrollOffset], 120, lineHeight * (5 + (i << 1)), 17);
                // The selected row shows the top half of the misc4 sheet under its text, and the
                // other rows show the bottom half.
                if(cursorIndex == i + scrollOffset)
                {
                    g.setClip(0, lineHeight * ((5 + (i << 1)) + 1), 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * ((5 + (i << 1)) + 1), 17);
                } else
                {
                    g.setClip(0, lineHeight * ((5 + (i << 1)) + 1), 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, (lineHeight * ((5 + (i << 1)) + 1)) - ImageBank.images[misc4ImageId].getHeight() / 2, 17);
                }
                g.setClip(0, 0, 240, 320);
            }

        }
        g.setClip(0, 0, 240, 320);
        // Anchor 33 is BOTTOM|HCENTER, so the image's bottom edge sits at y 315.
        g.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
    }

	public final void run()
    {
        // Frames are drawn only while active is false. Once running is cleared, the loop ends and
        // destroyApp(true) is called.
        while(running) 
            if(!active)
            {
                lastRenderTime = frameTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                // Busy-waits with yield until 52 ms have passed since the frame started, painting
                // included, then sleeps 10 ms. A frame therefore takes at least 62 ms, about 16
                // frames per second.
                while(System.currentTimeMillis() - lastRenderTime < 52L) 
                    Thread.yield();
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception) { }
            }
        midlet.destroyApp(true);
    }

	private void loadMenuImages()
    {
        int tier = getSpellTier(PlayerData.actors[PlayerData.actorIndex]);
        cachedImageIndex[tier] = ImageBank.load(GameTables.tierImages[tier]);
        number2ImageId = ImageBank.load("ui_number3");
        status1ImageId = ImageBank.load("ui_status1");
        arrowImageId = ImageBank.load("ui_arrow");
        // Negative skill entries are empty and load nothing.
        for(int i = 0; i < PlayerData.actors[PlayerData.actorIndex].skills.length; i++)
            if(PlayerData.actors[PlayerData.actorIndex].skills[i] >= 0)
                BattleMenu.skillImageIds[PlayerData.actors[PlayerData.actorIndex].skills[i]] = ImageBank.load(GameTables.skillImages[PlayerData.actors[PlayerData.actorIndex].skills[i]]);

        font7ImageId = ImageBank.load("ui_font7_1");
        number1ImageId = ImageBank.load("ui_number1");
        wrappedText.setSize(180, 45);
        // Cursor 0 prices by level, with level 1 reading entry 0. Cursor 1 prices by rank and list
        // position: rank 2 at index 0 with divisor 1 gives 2 * 525 * 1 = 1050. Any other cursor
        // keeps the previous cost. priceDivisor must not be 0.
        if(cursorIndex == 0)
            cost = PlayerData.priceTable[PlayerData.level - 1] / priceDivisor;
        else
        if(cursorIndex == 1)
            cost = (PlayerData.actors[PlayerData.actorIndex].rank * 525 * (scrollList.index + 1)) / priceDivisor;
        imageLoader.flush();
    }

	private void loadTitleImages()
    {
        wrappedText.setSize(180, 45);
        buttonImageId = ImageBank.load("ui_button");
        font7ImageId = ImageBank.load("ui_font7_1");
        number2ImageId = ImageBank.load("ui_number3");
        title1ImageId = ImageBank.load("ui_title1");
        miscImageId = ImageBank.load("ui_misc3");
        title2ImageId = ImageBank.load("ui_title2");
        for(int i = 0; i < GameTables.equipImages.length; i++)
            equipSlotIds[i] = ImageBank.load(GameTables.equipImages[i]);

        // -1 marks every tier image as not loaded; loadMenuImages fills one tier later.
        for(int i = 0; i < cachedImageIndex.length; i++)
            cachedImageIndex[i] = -1;

        arrowImageId = ImageBank.load("ui_arrow");
        for(int i = 0; i < BattleMenu.skillImageIds.length; i++)
            BattleMenu.skillImageIds[i] = ImageBank.load(GameTables.skillImages[i]);

        imageIds[4] = ImageBank.load(GameTables.statusImages[4]);
        number1ImageId = ImageBank.load("ui_number1");
        imageLoader.flush();
    }

	private void reloadResources()
    {
        if(inGame)
        {
            misc4ImageId = -1;
            number2ImageId = -1;
            bg3ImageId = -1;
            font6ImageId = -1;
            title1ImageId = -1;
            font5ImageId = -1;
            statusImageId = -1;
            bg2ImageId = -1;
            bg1ImageId = -1;
            ImageBank.unload(title2ImageId);
            title2ImageId = -1;
            ImageBank.unload(font4ImageId);
            font4ImageId = -1;
            ImageBank.unload(font7ImageId);
            font7ImageId = -1;
            imageIds = new int[GameTables.statusImages.length];
            for(int i = 0; i < imageIds.length; i++)
            {
                ImageBank.unload(imageIds[i]);
                imageIds[i] = -1;
            }

            // Compacts after the unloads and before ui_font1 is loaded.
            ImageBank.compact();
            font1ImageId = ImageBank.load("ui_font1");
            imageLoader.flush();
            return;
        }
        // Fast mode sets speed to 65 instead of 50 for the new battle.
        if(BattleMenu.fastMode)
            GameTables.speed = 65;
        else
            GameTables.speed = 50;
        ImageBank.unload(logoImageId);
        ImageBank.unload(bufImageId);
        ImageBank.unload(extraImageId);
        ImageBank.unload(targetIndex);
        logoImageId = -1;
        bufImageId = -1;
        extraImageId = -1;
        targetIndex = -1;
        ImageBank.compact();
        // The previous battle is disposed before the new one replaces it.
        if(game != null)
        {
            game.dispose();
            game = null;
        }
        game = new BattleMenu(this);
        arrowImageId = ImageBank.load("ui_arrow");
        status1ImageId = ImageBank.load("ui_status1");
        BattleMenu.bufImageId = ImageBank.load("ui_buf");
        BattleMenu.xtxImageId = ImageBank.load("ui_xtx");
        // Only the last five skill images are loaded here.
        for(int i = BattleMenu.skillImageIds.length - 5; i < BattleMenu.skillImageIds.length; i++)
            BattleMenu.skillImageIds[i] = ImageBank.load(GameTables.skillImages[i]);

        BattleMenu.comboImageId = ImageBank.load("ui_numbercombo");
        // The returned id is not kept.
        ImageBank.load("ui_numbercri");
        BattleMenu.misc1ImageId = ImageBank.load("ui_misc1");
        BattleMenu.number2ImageId = ImageBank.load("ui_number2");
        BattleMenu.number3ImageId = ImageBank.load("ui_number3");
        BattleMenu.number4ImageId = ImageBank.load("ui_number4");
        BattleMenu.misc2ImageId = ImageBank.load("ui_misc2");
        BattleMenu.shadowImageId = ImageBank.load("yingzi");
        // All battle images are requested before init and start.
        game.init();
        game.start();
        // inGame is set only after the battle has started, which sends the next call down the
        // first branch.
        inGame = true;
        for(int i = 0; i < cache.length; i++)
            if(cache[i] != null)
                cache[i] = (int[][])null;

    }

	// Mode 1 shows the game help, any other value the about text.
	private void showHelp(byte mode)
    {
        miscImageId = ImageBank.load("ui_misc3");
        imageLoader.flush();
        wrappedText.setSize(180, 160);
        if(mode == 1)
            wrappedText.setText("    \u4e71\u4e16\u4e4b\u4e2d\uff0c\u5c11\u5e74\u4e0e\u5c11\u5973\u7684\u76f8\u9047\uff0c\u5c31\u6b64\u5c55\u5f00\u4e86\u4e00\u6bb5\u4f20\u5947\u3002%n%%n%\u64cd\u4f5c\u8bf4\u660e\uff1a%n%%c0%\u79fb\u52a8\u4e0a%c%\uff1a%n%\u6570\u5b57\u952e2\u3002%n%%c0%\u79fb\u52a8\u4e0b%c%\uff1a%n%\u6570\u5b57\u952e8\u3002%n%%c0%\u79fb\u52a8\u5de6%c%\uff1a%n%\u6570\u5b57\u952e4\u3002%n%%c0%\u79fb\u52a8\u53f3%c%\uff1a%n%\u6570\u5b57\u952e6\u3002%n%%c0%\u653b\u51fb%c%\uff1a%n%\u6570\u5b57\u952e5\u3002%n%%c0%\u7279\u6b8a\u6280%c%\uff1a%n%\u6570\u5b57\u952e7\u3002%n%%c0%\u65e0\u53cc%c%\uff1a%n%\u6570\u5b57\u952e9\u3002(\u53ef\u901a\u8fc7%c0%\u9644\u9b54\u5e08%c%\u66f4\u6362)%n%%c0%\u83dc\u5355%c%\uff1a%n%\u5de6\u8f6f\u952e\u3002%n%%n%\u4e3b\u89d2\u5c5e\u6027\u8bf4\u660e\uff1a%n%%c0%\u751f\u547d%c%\uff1a%n%\u4e3a0\u65f6\uff0c\u4e3b\u89d2\u6b7b\u4ea1\u3002%n%%c0%\u6c14\u529b%c%\uff1a%n%\u4e0d\u591f\u5219\u4e0d\u80fd\u53d1\u52a8\u6280\u80fd\u3002%n%%c0%\u66b4\u51fb%c%\uff1a%n%\u51fa\u73b0\u989d\u5916\u4f24\u5bb3\u7684\u6982\u7387\u3002%n%%c0%\u56de\u907f%c%\uff1a%n%\u8eb2\u95ea\u654c\u4eba\u653b\u51fb\u7684\u6982\u7387\u3002%n%%c0%\u5929\u8d4b%c%\uff1a%n%\u5347\u7ea7\u65f6\u83b7\u5f97\uff0c\u53ef\u4ee5\u5728\u4fee\u70bc\u754c\u9762\u7528\u6765\u6253\u901a\u5404\u79cd\u7a74\u9053\u53d1\u6325\u51fa\u66f4\u52a0\u5f3a\u5927\u7684\u6218\u6597\u529b\u3002%n%%n%NPC\u8bf4\u660e\uff1a%n%%c0%\u516c\u5b59\u71d5\u7389%c%\uff1a%n%\u53ef\u4ee5\u901a\u8fc7\u652f\u4ed8\u91d1\u94b1\u5347\u7ea7\u5979\u7684\u6218\u6597\u529b\u3002%n%%c0%\u94c1\u5320%c%\uff1a%n%\u53ef\u4ee5\u5f3a\u5316\u548c\u6539\u9020\u6b66\u5668\u3002%n%%c0%\u9644\u9b54\u5e08%c%\uff1a%n%\u53ef\u4ee5\u9644\u9b54\u6b66\u5668\u5e76\u6539\u53d8\u6b66\u5668\u7684\u65e0\u53cc\u3002%n%%c0%\u5546\u4eba%c%\uff1a%n%\u8fdb\u884c\u7269\u54c1\u4e70\u5356\u3002%n%%c0%\u58eb\u5175%c%\uff1a%n%\u83b7\u5f97\u652f\u7ebf\u4efb\u52a1\u3002%n%");
        else
            wrappedText.setText("\u4e71\u4e16\u4e09\u56fd\u4e4b\u864e\u5c06\u864e\u5a01%n%\u7248\u672c\u53f7 1.0%n%\u7248\u6743\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4%n%\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4%n%\u4e3b\u9875\uff1a%n%www.studio.example%n%\u90ae\u7bb1\uff1a%n%support@studio.example%n%\u5ba2\u670d\u7535\u8bdd\uff1a%n%000-00000000%n%");
        wrappedText.setColor(0xffffff);
        coins = 0;
    }

	private void loadCaidanImages()
    {
        // A screenId of -10 skips loading and leaves loadTotal and lastSelection unchanged.
        if(screenId != -10)
        {
            loadTotal = ImageBank.loadedCount + 7;
            lastSelection = 0;
            ImageBank.load("caidan_7");
            ImageBank.load("caidan_word2");
            bg2ImageId = ImageBank.load("ui_bg2");
            imageLoader.flush();
        }
    }

	private void enterGame()
    {
        if(playerData == null)
            playerData = new SaveManager();
        // In a game only the pause menu is reset. Otherwise the bank is cleared and the title
        // screen is loaded from scratch.
        if(inGame)
        {
            menuPage = 0;
            menuIndex = 0;
            ImageBank.load("caidan_7");
        } else
        {
            menuStep = 0;
            // A pending battle action is dropped before the bank is cleared.
            if(game != null && game.pending != null)
                game.pending = null;
            ImageBank.clear();
            menuState = 1;
            if(saveManager.check(menuState, 6))
                audioState = 2;
            handleAudioCommand((byte)1);
            logoImageId = ImageBank.load("title_bg");
            barImageId = ImageBank.load("fontfm");
            arrowImageIds[0] = ImageBank.load("ui_zjt");
            arrowImageIds[1] = ImageBank.load("ui_yjt");
            miscImageId = ImageBank.load("ui_misc3");
            ActorLoader actorloader;
            // hasMainActor is 1 only when record 1 of the MainActor store reads back non-null, and
            // 0 otherwise.
            if((actorloader = new ActorLoader("MainActor")).read(1) != null)
                hasMainActor = 1;
            else
                hasMainActor = 0;
        }
        imageLoader.flush();
    }

	private void loadBattleImages()
    {
        cityScroll = 0;
        cityIndex = 0;
        // The width is computed and discarded.
        font.stringWidth(Strings.menuTexts[0]);
        bg1ImageId = ImageBank.load("ui_bg1");
        miscImageId = ImageBank.load("ui_misc3");
        bg2ImageId = ImageBank.load("ui_bg2");
        statusImageId = ImageBank.load("ui_status2");
        font5ImageId = ImageBank.load("ui_font5");
        status1ImageId = ImageBank.load("ui_status1");
        title1ImageId = ImageBank.load("ui_title1");
        font6ImageId = ImageBank.load("ui_font6");
        bg3ImageId = ImageBank.load("ui_bg3");
        font1ImageId = ImageBank.load("ui_font1");
        number2ImageId = ImageBank.load("ui_number2");
        misc4ImageId = ImageBank.load("ui_misc4");
        buttonImageId = ImageBank.load("ui_button");
        title2ImageId = ImageBank.load("ui_title2");
        font4ImageId = ImageBank.load("ui_font4");
        font7ImageId = ImageBank.load("ui_font7_1");
        arrowImageId = ImageBank.load("ui_arrow");
        for(int i = 0; i < imageIds.length; i++)
            imageIds[i] = ImageBank.load(GameTables.statusImages[i]);

        DataLookup.init();
        BattleMenu.effectImageIds[0] = ImageBank.load(GameTables.battleImages[0]);
        imageLoader.flush();
    }

	private void loadShopImages()
    {
        // Clearing the bank first invalidates every image id this class held before.
        ImageBank.clear();
        game.events.removeAllElements();
        backgroundImage = ImageBank.load(GameTables.shopImages[3]);
        animFrames = new int[PlayerData.cities.length];
        // Only cities whose column 1 is not -1 get an image. It is named shopImages[0] plus the
        // city index and stored at the slot given by cityInfo column 7, not at the city index.
        for(int i = 0; i < animFrames.length; i++)
            if(PlayerData.cities[i][1] != -1)
                animFrames[GameTables.cityInfo[i][7]] = ImageBank.load((new StringBuffer()).append(GameTables.shopImages[0]).append(i).toString());

        flagImage = ImageBank.load(GameTables.shopImages[1]);
        cityMarkImage = ImageBank.load(GameTables.shopImages[2]);
        frameIndex = ImageBank.load(GameTables.shopImages[4]);
        arrowImageIds[0] = ImageBank.load("ui_zjt");
        arrowImageIds[1] = ImageBank.load("ui_yjt");
        actionStep = 1;
        // Equipped id less 23, floored at 0: 25 gives 2, 10 gives 0.
        bootStep = PlayerData.equipped[0] - 23 >= 0 ? PlayerData.equipped[0] - 23 : 0;
        // Music is started here only from outside a game.
        if(!inGame)
        {
            if(saveManager.check(menuState, 0))
                audioState = 2;
            handleAudioCommand((byte)1);
        }
        miscImageId = ImageBank.load("ui_misc3");
        imageLoader.flush();
    }

	// Key 4 moves the selection left, key 6 right, wrapping around and scrolling the visible rows.
	private void moveSelection(int key)
    {
        // Acts only in menu step 0; keys other than 4 and 6 change nothing.
        if(menuStep != 0)
            return;
        switch(key)
        {
        case 4:
            // Left from the first entry wraps to the last and scrolls to the last page: 6 screens
            // with 4 visible rows give cityScroll 2.
            cityIndex = cityIndex != 0 ? (byte)(cityIndex - 1) : (byte)(GameTables.cityScreens.length - 1);
            if(cityIndex == GameTables.cityScreens.length - 1)
                cityScroll = (byte)(GameTables.cityScreens.length - visibleRows);
            else
            if(cityIndex < cityScroll && cityScroll != 0)
                cityScroll--;
            nextScreen = GameTables.cityScreens[cityIndex];
            break;

        case 6:
            // Right from the last entry wraps to the first and scrolls back to the top. Otherwise
            // the view moves down one row once the selection passes its bottom row.
            cityIndex = cityIndex != GameTables.cityScreens.length - 1 ? (byte)(cityIndex + 1) : 0;
            if(cityIndex == 0)
                cityScroll = 0;
            else
            if(cityIndex >= cityScroll + visibleRows)
                cityScroll++;
            nextScreen = GameTables.cityScreens[cityIndex];
            break;
        }
    }

}
