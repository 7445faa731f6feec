import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose menus keep their state in static and instance fields. Each draw and key handler
 * branches on menuStep.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
	public static boolean inGame;
	public static boolean paused = false;
	public static byte volume = 6;
	public static byte menuState;
	public static int screenId;
	public static int nextScreen;
	public static BattleMenu game;
	public static int frameCounter;
	
	/**
	 * Holds one registered image id per item icon name, filled when the menu or sell state loads.
	 */
	private static int[] imageIds = new int[GameTables.itemIconNames.length];
	private static int statusImageId = -1;// 状态条图片ID
	public static int miscImageId;// ui_misc3素材
	public static int bg1ImageId;
	public static int arrowImageId;// ui_arrow素材
	public static int font1ImageId; 
	private static int font5ImageId;// 用于显示文本
	private static int cursorImageId;
	private static int font7ImageId;
	public static int misc4ImageId;// 用于显示列表
	public static int number2ImageId; 
	public static int status1ImageId;// 状态条指示
	private static int title1ImageId;
	private static int[] cachedImageIndex;
	
	public static int selectedSlot;
	public static Cursor cursor;
	public static Font smallFont;
	public static GameMenu saveManager;
	public static ImageBank imageLoader;
	public static Font font;
	public static int lineHeight;
	public static byte cursor2;
	public static WrappedText textBox;
	private static byte priceDivisor;
	
	private int offsetX;
	private int offsetY;
	private byte quantity; // 物品数量
	private int auxImageId; // 按等级分帧显示的图片ID
	private int[] auxImageIds;
	private byte[] inventory;
	private byte menuCount;
	private byte cursorIndex;
	private byte menuStep;
	private byte scrollOffset;  
	private int highlightTimer;
	int rowCount;
	
	private void drawTaskMenu(Graphics g) 
	{
		if (menuStep == 0)
		{
			drawTitleBackground(g, true);
			if (menuStep == 0) drawCard(g, 3, 0, 270);
			for (int i = 0; i < 4; ++i) 
			{
				RandomUtil.drawPanel(g, miscImageId, 120 - font.stringWidth(Strings.frameTexts[0]) / 2 - 10, lineHeight * (3 + (i << 1)) - 5,
						font.stringWidth(Strings.frameTexts[0]) + 20, lineHeight + 10, 0x1F1F29);
				if (cursorIndex == i)
				{
					 g.setColor(0xFFDC5E);
				}
				else 
				{
					 g.setColor(0xBAF6FE);
				}
                g.setClip(120 - ImageBank.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5, 
                		240, ImageBank.images[misc4ImageId].getHeight() / 2);
				// misc4 holds two stacked halves and the clip is half its height. The selected row
				// shows the top half; other rows are raised by half so the bottom half shows.
				g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5 - (cursorIndex == i ? 0
								: ImageBank.images[misc4ImageId].getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
                // Every row past the last offered task reads "离开". With fewer than four tasks,
                // more than one row can show it.
                if (i > PlayerData.offeredTasks.length - 1) g.drawString("离开", 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
                else g.drawString(Strings.taskNames[PlayerData.offeredTasks[i]], 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
			}
		} 
		else if (menuStep == 4) 
		{
			drawTitleBackground(g, true);
			drawCard(g, 3, 0, 270);
		} 
		else if (menuStep >= 1) 
		{
			drawItemCard(g, 20, 5, 200, 200, PlayerData.offeredTasks[cursorIndex]);
			drawDialog(g, "确定接受吗？", 250);
			if (menuStep == 2) 
			{
				drawDialog(g, "将覆盖当前支线任务，确定吗？", 90);
			}
		}
	}
	
	private void drawStatusPanel(Graphics g)
	{
		int unlockedCount;
		RandomUtil.drawBackground(g, miscImageId, bg1ImageId, 240, 320);
		drawTitleBackground(g, true);
		drawCard(g, 2, 5, 120); 
		
		g.drawImage(ImageBank.images[title1ImageId], 220, 320 - lineHeight  * 14 - 40, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(ImageBank.images[title1ImageId], 10, 320 - lineHeight * 9 + 5 - 40, Graphics.LEFT | Graphics.TOP);
		g.drawImage(ImageBank.images[cursorImageId], 20, 320 - lineHeight * 9 + 10 - 40, Graphics.LEFT | Graphics.TOP);

		g.setClip(220 - ImageBank.images[title1ImageId].getWidth(), 320 - lineHeight  * 14 + 2 - 40, ImageBank.images[title1ImageId].getWidth(),
				ImageBank.images[font1ImageId].getHeight() / 2);
		g.drawImage(ImageBank.images[font1ImageId], 220 - ImageBank.images[title1ImageId].getWidth(), 320 - lineHeight  * 14 + 2 - 40, Graphics.LEFT | Graphics.TOP);

		g.setClip(220 - ImageBank.images[title1ImageId].getWidth() + ImageBank.images[font1ImageId].getWidth() + 5,
				320 - lineHeight  * 14 + 5 - 40, ImageBank.images[auxImageId].getWidth(),
				ImageBank.images[auxImageId].getHeight() / 5);
		// auxImage is a vertical strip of five equal frames picked by levels[1]. Raising it by
		// (level - 1) fifths puts that frame in the one-fifth-high clip, e.g. level 3 on a 100-px
		// strip draws 40 px higher. A level outside 1..5 leaves the clip empty.
		g.drawImage(ImageBank.images[auxImageId], 220 - ImageBank.images[title1ImageId].getWidth() + ImageBank.images[font1ImageId].getWidth() + 5,
				320 - lineHeight  * 14 + 5 - 40 - ImageBank.images[auxImageId].getHeight() / 5 * (PlayerData.levels[1] - 1), Graphics.LEFT | Graphics.TOP); 
		RandomUtil.drawPanel(g, miscImageId, 130, 60, 105, 80, 0x1F1F29);
		// levels[1] of 5 opens all three entries, 3 or 4 opens two, and any other value opens one.
		unlockedCount = 1;
		if (PlayerData.levels[1] == 5) 
		{
			unlockedCount = 3;
		} 
		else if (PlayerData.levels[1] >= 3) 
		{
			unlockedCount = 2;
		}
		g.setColor(0xFBD75C); 
		for (int i = 0; i < 3; ++i)
		{
			if (i <= unlockedCount - 1) 
			{
				g.drawImage(ImageBank.images[auxImageIds[i]], 140, 72 + i * 20, Graphics.LEFT | Graphics.TOP);
				g.drawString(Strings.unlockNames[i], 140 + ImageBank.images[auxImageIds[i]].getWidth() + 5, 70 + i * 20,
						Graphics.LEFT | Graphics.TOP);
			} 
			else 
			{
				g.drawString("未开启", 140 + ImageBank.images[auxImageIds[i]].getWidth() + 5, 70 + i * 20,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		// The clip spans the top two of the three status rows, because h / 3 binds before << 1 (a
		// 30-px image gives 20). It starts at 280 - lineHeight * 6, the same y as the bars, so a
		// bar longer than the image is cut at the image width.
		g.setClip(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 320 - lineHeight  * 6 - 40,
				ImageBank.images[statusImageId].getWidth(), ImageBank.images[statusImageId].getHeight() / 3 << 1);
		for (int i = 0; i < 2; ++i) 
		{
			int barWidth; 
			if (i == 0)
			{
				g.setColor(0xF30100);
				// Bar width is stat / 500 of the image width in integer math, e.g. width 120 and
				// stat 250 gives 60. The second bar uses 100 as its ceiling.
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.primaryStats[1] / 500;
			}
			else 
			{
				g.setColor(0xCD01F8);
				barWidth = ImageBank.images[statusImageId].getWidth() * PlayerData.secondaryStats[1] / 100;
			}
			g.fillRect(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 280 - lineHeight  * 6 +i * ImageBank.images[statusImageId].getHeight() / 3,
					barWidth, ImageBank.images[statusImageId].getHeight() / 3);
		}
		// 17 is HCENTER | TOP (1 | 16).
		g.drawImage(ImageBank.images[statusImageId], 120, 320 - lineHeight  * 6 - 40, 17);

		int rowHeight = ImageBank.images[statusImageId].getHeight() / 3;
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		for (int i = 0; i < 2; ++i) 
		{
			g.setClip(50, 295 - lineHeight * 3 - 72 + i * rowHeight, 48, ImageBank.images[font5ImageId].getHeight() / 3);
			// font5 holds three stacked labels; raising it by i label heights brings label i into
			// the clip set above.
			g.drawImage(ImageBank.images[font5ImageId], 50, 320 - lineHeight  * 3 - 72 + i * rowHeight - 25 - (ImageBank.images[font5ImageId].getHeight() / 3) * i,
					Graphics.LEFT | Graphics.TOP);
			int value;
			if (i == 0)
			{
				value = PlayerData.primaryStats[1];
			}
			else 
			{
				value = PlayerData.secondaryStats[1];
			}
			RandomUtil.drawNumber(g, ImageBank.images[number2ImageId], 130, 298 - lineHeight * 3 - 72 + i * rowHeight, 0, 1,
					digits, String.valueOf(value));
		}
		drawCoins(g, -70, 167);
	}
	
	private void drawMenuList(Graphics g)
	{
		int i;
		if (menuStep == 0)
		{
			for (i = 0; i < menuCount; ++i) 
			{
				RandomUtil.drawPanel(g, miscImageId, 120 - font.stringWidth(Strings.frameTexts[i]) / 2 - 10, lineHeight * (3 + (i << 1)) - 5,
						font.stringWidth(Strings.frameTexts[i]) + 20, lineHeight + 10, 2039593);
				if (cursorIndex == i)
				{
					 g.setColor(0xFFDC5E);
				}
				else 
				{
					 g.setColor(0xBAF6FE);
				}
                g.setClip(120 - ImageBank.images[misc4ImageId].getWidth() / 2, lineHeight * (3 + (i << 1)) + lineHeight - 5,
                		240, ImageBank.images[misc4ImageId].getHeight() / 2);
				g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (3 + (i << 1)) + lineHeight - 5 - (cursorIndex == i ? 0
								: ImageBank.images[misc4ImageId].getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
                g.drawString(Strings.menuItems[i], 120, lineHeight * (3 + (i << 1)), Graphics.HCENTER | Graphics.TOP);
			}
		}
		drawTitleBackground(g, true);
		if (menuStep == 0)
		{
			drawCard(g, 4, 0, 270);
		}
	}
	
	private void loadMenuState()
	{
		menuStep = 0;
		cursorIndex = 0;
		menuCount = (byte) Strings.listItems.length;
		arrowImageId = ImageBank.register("ui_arrow");
		font7ImageId = ImageBank.register("ui_font7_1");
		number2ImageId = ImageBank.register("ui_number3"); 
		title1ImageId = ImageBank.register("ui_title1");
		for (int i = 0; i < imageIds.length; ++i) 
        {
            imageIds[i] = ImageBank.register(GameTables.itemIconNames[i]);
        }
		populateList((byte) 9);
		imageLoader.loadAll();
	}
	
	private void loadUpgradeState()
	{
		menuStep = 0;
		cursorIndex = 0;
		arrowImageId = ImageBank.register("ui_arrow");
		status1ImageId = ImageBank.register("ui_status1");
		miscImageId = ImageBank.register("ui_misc3");
		font7ImageId = ImageBank.register("ui_font7_1");
		number2ImageId = ImageBank.register("ui_number3"); 
		title1ImageId = ImageBank.register("ui_title1");
		font5ImageId = ImageBank.register("ui_font5");
		textBox.setSize(180, 45);
		// The amount in the prompt is column 6 of itemTable row rowCount, so rowCount must be set
		// before this state loads.
		textBox.setText(new StringBuffer("需要消费银两：").append(GameTables.itemTable[rowCount][6]).append("确定吗？").toString());
		// Every cached index is reset to -1 each time this state loads.
		for (int i = 0; i < cachedImageIndex.length; ++i) 
        {
            cachedImageIndex[i] = -1;
        }

        for (int i = 0; i < BattleMenu.damageRolls.length; ++i) 
        {
        	// The item list indexes damageRolls by slot attribute id to draw its icons, so these
        	// ids must be registered before that list is drawn.
        	BattleMenu.damageRolls[i] = ImageBank.register(GameTables.slotIconNames[i]);
        } 
        imageLoader.loadAll();
	}
	
	private void loadSellState()
	{
		menuStep = 0;
		cursorIndex = 0;
		arrowImageId = ImageBank.register("ui_arrow");
		menuCount = (byte) Strings.listItems.length;
		font7ImageId = ImageBank.register("ui_font7_1");
		number2ImageId = ImageBank.register("ui_number3"); 
		title1ImageId = ImageBank.register("ui_title1");
		for (int i = 0; i < imageIds.length; ++i) 
        {
            imageIds[i] = ImageBank.register(GameTables.itemIconNames[i]);
        }
		populateList((byte) 24);
		textBox.setText("你要卖什么？");
		imageLoader.loadAll();
	}
	
	private void drawItemList(Graphics g, Item item, int x, int y) //物品信息栏
	{
		RandomUtil.drawPanel(g, miscImageId, x + 14, y + 200, 210, 100, 0x1F1F29);
		y += 180;
		int index = 1;
		while (index < item.slots.length) {
			g.setColor(0xBAF6FE);
			if (item.slots[index] == -2) 
			{
				// Rows are 30 px apart because - binds before <<, giving (index - scrollOffset) *
				// 2 * 15. Slot 0 is never listed. -2 shows as not opened, -1 as empty, ids 0–1 as
				// a flat bonus and 2–7 as a percentage.
				g.drawString("未开启", 120, 15 * (index - scrollOffset << 1) + y,
						Graphics.HCENTER | Graphics.TOP);
			} 
			else if (item.slots[index] == -1) 
			{
				g.drawString("空", 120, 15 * (index - scrollOffset << 1) + y,
						Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				// The icon x is 87 minus twice its width, which keeps it left of the text column
				// that starts at 87.
				g.drawImage(ImageBank.images[BattleMenu.damageRolls[(item.slots[index])]], 87 - (ImageBank.images[BattleMenu.damageRolls[(item.slots[index])]].getWidth() << 1), 15 * (index - scrollOffset << 1) + y
						- 3, Graphics.LEFT | Graphics.TOP);

				if (item.slots[index] <= 1) 
				{
					// The bonus shown is bonusTable column 1 times the item's level for that
					// attribute, e.g. 5 * level 3 = 15.
					g.drawString(new StringBuffer().append(Strings.attributeNames[item.slots[index]]).append(GameTables.bonusTable[item.slots[index]][1] * item.levels[item.slots[index]]).toString(),
						87, 15 * (index - scrollOffset << 1) + y, Graphics.LEFT | Graphics.TOP);
				} 
				else if (item.slots[index] >= 2 && item.slots[index] <= 7) 
				{
					g.drawString(new StringBuffer().append(Strings.attributeNames[item.slots[index]]).append(GameTables.bonusTable[item.slots[index]][1] * item.levels[item.slots[index]]).append("%").toString(),
						87, 15 * (index - scrollOffset << 1) + y, Graphics.LEFT | Graphics.TOP);
				} 
				else { 
					// 文字滚动显示，移出左侧后从右侧重新开始
					if (highlightTimer + font.stringWidth(Strings.attributeNames[item.slots[index]]) < 7) {
						highlightTimer = 140;
					}
                    g.setClip(87, 0, 133, 320);
                    g.drawString(Strings.attributeNames[item.slots[index]], --highlightTimer + 80, 15 * (index - scrollOffset << 1) + y,
							Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, 240, 320);
				}
			}
			++index;
		}
	}

	private static void drawStatBars(Graphics g, Item item, int x, int y) 
	{
		int barColor = 0;
	    int fillWidth = 0;
        int statValue = 0;
        for (int i = 0; i < 3; ++i) 
        {
            if (i == 0) 
            {
            	// barColor is still 0 on the first pass, so the first bar is filled black.
            	fillWidth = MathUtil.scale(item.firstStat, 70, 255);
            	statValue = item.firstStat;
            } 
            else if (i == 1) 
            {
            	barColor = 0xCD01F8;
                fillWidth = MathUtil.scale(item.secondStat, 70, 12);
                statValue = item.secondStat; 
            } 
            else 
            {
            	barColor = 0x3349FF;
            	fillWidth = MathUtil.scale(item.thirdStat, 70, 12);
            	statValue =item.thirdStat;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(barColor);
            // The fill is drawn before the status1 frame, so the frame lands on top of it.
            g.fillRect(150, lineHeight * 3 + 5 + 14 + i * 28, fillWidth, 7);

            g.drawImage(ImageBank.images[status1ImageId], 125, lineHeight * 3 + 5 + i * 28, Graphics.LEFT | Graphics.TOP);

            g.setClip(120, lineHeight * 3 + i * 28, 48, 19);
            // font5 rows are 19 px high; raising the image by 19 * i shows row i inside the 19-px
            // clip.
            g.drawImage(ImageBank.images[font5ImageId], 120, lineHeight * 3 + i * 28 - 19 * i, Graphics.LEFT | Graphics.TOP);
            RandomUtil.drawDigits(g, number2ImageId, statValue, 210, lineHeight * 3 + 5 + i * 28,
                    ImageBank.images[number2ImageId].getWidth() / 10, 1, String.valueOf(statValue).length(), 24);
        }
    }

	private void drawPurchaseDialog(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
        int menuOffset = 0;
        if (menuStep != 0) 
        {
        	int priceX = 0;
            paintItemPanel(g);
        }
        if (menuStep == 0)
        {
        	// Screens 23 and 24 draw the panel 30 px higher and add the title background.
        	if (screenId == 23 || screenId == 24) {
                menuOffset = -30;
            }
            RandomUtil.drawPanel(g, miscImageId, 10, 30 + menuOffset, 220, 220, 0x1F1F29);
            if (screenId == 23 || screenId == 24) {
                drawTitleBackground(g, true);
            }
            for (int i = 0; i < menuCount; ++i)
            {
                // cursorIndex counts over the whole list while i counts visible rows; scrollOffset
                // maps one to the other.
                if (cursorIndex == i + scrollOffset)
                {
                	g.setClip(0, lineHeight * (5 + (i << 1) + 1) + menuOffset, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                	g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (5 + (i << 1) + 1) + menuOffset, Graphics.HCENTER | Graphics.TOP);
                } 
                else
                {
                	g.setClip(0, lineHeight * (5 + (i << 1) + 1) + menuOffset, 240, ImageBank.images[misc4ImageId].getHeight() / 2);
                    g.drawImage(ImageBank.images[misc4ImageId], 120, lineHeight * (5 + (i << 1) + 1) - ImageBank.images[misc4ImageId].getHeight() / 2 + menuOffset,
                    		Graphics.HCENTER | Graphics.TOP);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0xBAF6FE);
                g.drawString(Strings.listItems[i + scrollOffset], 120, lineHeight * (5 + (i << 1)) - 3 + menuOffset, Graphics.HCENTER | Graphics.TOP);
            } 
        }
        else if (menuStep != 1)
        {
        	if (menuStep == 2)
        	{
        		if (cursorIndex == 0) 
        		{
                    g.setColor(0xFF0000);
                } 
        		else 
        		{
                    g.setColor(0xFFFFFF);
                }
        		// Both boxes take the width of "使用", which has two characters like the labels
        		// drawn into them.
        		g.fillRect(offsetX + cursor.width, offsetY + cursor.height, font.stringWidth("使用") + 2, lineHeight + 2);
        		if (cursorIndex == 1) 
        		{
                    g.setColor(0xFF0000);
                } 
        		else
        		{
                    g.setColor(0xFFFFFF);
                }
        		g.fillRect(offsetX + cursor.width, offsetY + cursor.height + lineHeight + 2, font.stringWidth("使用") + 2, lineHeight + 2);
        		g.setColor(0x4BD4F6);
        		g.drawString("购买", offsetX + cursor.width + 1, offsetY + cursor.height + 1, Graphics.LEFT | Graphics.TOP);
        		g.drawString("取消", offsetX + cursor.width + 1, offsetY + cursor.height + lineHeight + 2 + 1, Graphics.LEFT | Graphics.TOP);
        	}
        	else if (menuStep == 3)
        	{
        		g.setClip(0, 0, 240, 320);
        		RandomUtil.drawPanel(g, miscImageId, 40, 160 - cursor.height - 5, 160, 50, 0x1F1F29);
        		g.setColor(0xFFFFFF);
        		g.drawString("数量", 120 - cursor.width + 10, 160 - cursor.height, Graphics.LEFT | Graphics.TOP);
        		// frameCounter % 6 / 2 steps 0,0,1,1,2,2, so the two arrows nudge up to 2 px
        		// toward each other and back.
        		RandomUtil.drawArrow(g, 120 - cursor.width / 2 + frameCounter % 6 / 2 + 40, 160 - cursor.height + 7,
        				120 - cursor.width / 2 + frameCounter % 6 / 2 + 8 + 40, 160 - cursor.height, 14, 0x562300, 0xffffff);
        		RandomUtil.drawArrow(g, 120 + cursor.width / 2 - frameCounter % 6 / 2 + 40, 160 - cursor.height + 7,
        				120 + cursor.width / 2 - frameCounter % 6 / 2 - 8 + 40, 160 - cursor.height, 14, 0x562300, 0xffffff);
        		g.drawString(new StringBuffer().append((int) quantity).toString(), 160, 160 - cursor.height,
        				Graphics.HCENTER | Graphics.TOP);
        		g.drawString("总价", 120 - cursor.width + 10, 160, Graphics.LEFT | Graphics.TOP);
        		// The total uses integer division, so it truncates: quantity 3, price 25 and
        		// divisor 2 give 37. A priceDivisor of 0 throws ArithmeticException.
        		g.drawString(new StringBuffer().append(quantity * GameTables.itemTable[inventory[cursor.index]][2] / priceDivisor).toString(),
        				160, 160, Graphics.HCENTER | Graphics.TOP);
        		updateMergeAmount();
        	}
        	else if (menuStep == 4)
        	{
        		drawShopItems(g);
        		g.setClip(0, 0, 240, 320);
        		textBox.draw(g, 35, 320 - lineHeight * 3 + 5, 20, 0, true);
        		g.setClip(0, 0, 240, 320);
        		g.setColor(0x4BD4F6);
        		g.fillRect(120 - cursor.width, 160, cursor.width << 1, cursor.height);
        		g.setColor(0xFFFFFF);
        		// Item ids 6–12 and 18–20 take their name from specialItemNames with no prefix.
        		// All others get "获得", the tail of "后获得", before their itemNames entry.
        		if ((inventory[cursor.index] < 6 || inventory[cursor.index] > 12) && (inventory[cursor.index] < 18 || inventory[cursor.index] > 20))
        		{
        			g.drawString(new StringBuffer(String.valueOf("后获得".substring(1))).append(Strings.itemNames[inventory[cursor.index]]).append("*").append(quantity).toString(),
        					120, 160, Graphics.HCENTER | Graphics.TOP);
        		}
        		else 
        		{
        			g.drawString(new StringBuffer().append(Strings.specialItemNames[inventory[cursor.index]]).append("*").append(quantity).toString(),
        					120, 160, Graphics.HCENTER | Graphics.TOP);
        		}
        	}
        } 
	}
	
	private void handleKeyPress(int keyCode) {
		// 任务完成后任意键结算
		if (menuStep == 4) {
			menuStep = 0;
			game.activeView.showMessage(new StringBuffer("完成任务：").append(Strings.taskNames[PlayerData.activeTasks[1]]).toString(),
					30);
			nextScreen = -7;
			for (int i = 0; i < PlayerData.offeredTasks.length; ++i) {
				PlayerData.offeredTasks[i] = -1;
			}
			game.pickUpItem(PlayerData.activeTasks[1]);
			PlayerData.update();
			pickSpawnSlots();
			return;
		}
		switch (keyCode) {
		case 2:
			if (menuStep == 0) {
				// The index stops at 0 and never goes negative.
				cursorIndex = --cursorIndex < 0 ? 0 : cursorIndex;
			}
			return;
		case 8:
			if (menuStep == 0) {
				// The cursor can reach offeredTasks.length, one past the last task, which is the
				// row drawn as "离开".
				cursorIndex = (byte) (++cursorIndex > PlayerData.offeredTasks.length ? PlayerData.offeredTasks.length
						: cursorIndex);
			}
			return;
		case 5:
		case 10:
			if (menuStep == 0) {
				// On the "离开" row, break leaves the switch and sets nextScreen below it.
				if (cursorIndex == PlayerData.offeredTasks.length)
					break;

				// Choosing the task already held only shows a notice and keeps step 0.
				if (PlayerData.activeTasks[1] == PlayerData.offeredTasks[cursorIndex]) {
					MessageBox.show("已接受此任务。");
					return;
				}
				menuStep = 1;
				textBox.setText(Strings.taskDescriptions[PlayerData.offeredTasks[cursorIndex]]);
				return;
			} else if (menuStep != 1 && menuStep != 2)
				return;

			// If a side task is already active, the first confirm only raises step 2, the
			// overwrite prompt. The confirm given from step 2 accepts the task.
			if (PlayerData.activeTasks[1] != -1 && menuStep != 2) {
				menuStep = 2;
				return;
			}
			menuStep = 0;
			PlayerData.activeTasks[1] = PlayerData.offeredTasks[cursorIndex];
			game.activateObject(PlayerData.offeredTasks[cursorIndex]);
			game.activeView.showMessage(new StringBuffer("接受任务：").append(Strings.taskNames[PlayerData.offeredTasks[cursorIndex]]).toString(), 30);
			nextScreen = -7;
			cursorIndex = 0;
			return;
		case 11:
			// Back steps from 2 to 1 to 0. From any other step it breaks out and sets nextScreen
			// after the switch.
			if (menuStep == 1) {
				menuStep = 0;
				textBox.setText("您能帮忙的话就太好了。");
				return;
			} else if (menuStep == 2) {
				menuStep = 1;
				return;
			}
			break;
		default:
			return;
		}
		nextScreen = -7;
	}
}
