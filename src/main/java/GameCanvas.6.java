import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean inGame;
	public static boolean paused = false;
	public static byte volume = 6;
	private static long lastTick;
	public static int screenId;
	public static int nextScreen;
	public static BattleMenu game;
	public static int frameCounter;
	private static int statusImageId = -1;
	public static int miscImageId;
	private static int bg2ImageId;
	public static int arrowImageId;
	private static int bg3ImageId;
	public static int font1ImageId;
	private static int font5ImageId;
	private static int cursorImageId;
	private static int font7ImageId;
	public static int number2ImageId;
	public static int status1ImageId;
	private static int title1ImageId;
	public static int selectedSlot;
	public static ImageBank imageLoader;
	private static long lastInputTime;
	public static Font font;
	public static int lineHeight;
	public static byte cursor2;
	private static long lastFpsTime;
	public static WrappedText textBox;
	public static int[][][] cache;
	private boolean active;
	private byte menuIndex;
	private byte menuPage;
	private int pendingScreen;
	private byte cityIndex;
	private short materialSlot = 0;
	private int[] arrowImageIds;
	private int backgroundImage;
	static int cityLevel;
	private int[] animFrames;
	private int frameIndex;
	private int flagImage;
	private int cityMarkImage;
	private int actionStep;
	private byte[] equipSlots;
	private byte bonusTier;
	private byte lastRank;
	private int numberImage;

	private void drawVolume(Graphics graphics)
	{
		if (inGame)
			paintScreen(graphics);
		RandomUtil.drawPanel(graphics, miscImageId, 80, lineHeight * 5 - 8 - 30, 80, lineHeight + 15, 2039593);
		graphics.setColor(16777215);
		graphics.drawString(Strings.menuTitles[1], 120, lineHeight * 5 - 30, 17);
		if (!inGame)
		{
			RandomUtil.drawPanel(graphics, miscImageId, 10, lineHeight * 5 - 7 - 30 + 40, 220, lineHeight * 10, 2039593);
			drawButton(graphics, 0, 216, 280, (byte)1);
		}
		graphics.setColor(16777215);
		// The volume is shown times ten, so volume 6 reads "60".
		String[] ss ={
			"音量", new StringBuffer().append(volume * 10).toString()
		};
		for (int j = 0; j < (inGame ? 1 : 1); j++)
		{
			// Label and value come from ss[j] and ss[j + 1], so ss must hold one more entry than
			// the number of rows.
			graphics.drawString(ss[j], 50, 110 - lineHeight / 2 + (j + 1) * 25, 17);
			graphics.drawString(ss[j + 1], 170, 110 - lineHeight / 2 + (j + 1) * 25, 17);
			// frameCounter % 6 / 2 runs 0, 0, 1, 1, 2, 2, making both arrows move outward by up to
			// 2 pixels and back.
			RandomUtil.drawArrow(graphics, 132 - frameCounter % 6 / 2, 135 + j * 25, 140 - frameCounter % 6 / 2, 128 + j * 25, 14, 5645056, 16777215);
			RandomUtil.drawArrow(graphics, 208 + frameCounter % 6 / 2, 135 + j * 25, 200 + frameCounter % 6 / 2, 128 + j * 25, 14, 5645056, 16777215);
		}
	}

	private static void drawTitleBackground(Graphics graphics, boolean flag)
	{
		RandomUtil.drawPanel(graphics, miscImageId, 0, 250, 240, 70, 2039593);
		textBox.setColor(16768094);
		textBox.paint(graphics, 35, 320 - (lineHeight << 1) - 28, 20, -1, true);
		drawButton(graphics, 0, 216, 318, (byte)1);
		drawButton(graphics, 0, 216, 318, (byte)2);
	}

	/**
	 * Drawn along the bottom when y is 250, so the panel fills y to 320 and the two buttons sit on
	 * its lower edge at y + 70.
	 */
	private static void drawDialog(Graphics graphics, String text , int y)
	{
		// The panel image is reloaded if it was released; loadPending must finish before
		// ImageBank.images[miscImageId] is read by drawPanel.
		if (miscImageId == -1 || ImageBank.images[miscImageId] == null)
		{
			miscImageId = ImageBank.load("ui_misc3");
			imageLoader.loadPending();
		}
		RandomUtil.drawPanel(graphics, miscImageId, 0, y, 240, 70, 2039593);
		graphics.setColor(16768094);
		graphics.drawString(text, 120, y + 25, 17);
		drawButton(graphics, 0, 216, y + 70, (byte)1);
		drawButton(graphics, 0, 216, y + 70, (byte)2);
	}

	// Draws a framed portrait card; the portrait image is loaded on demand.
	public static void drawCard(Graphics graphics, int index, int x, int y)
	{
		// The card's top is 55 pixels above the y passed in: 20 here plus 35 in top below.
		y -= 20;
		if (BattleMenu.pendingIds[index] == -1 || ImageBank.images[BattleMenu.pendingIds[index]] == null)
		{
			for (int i = 0; i < BattleMenu.pendingIds.length; i++)
				if (i != index)
					BattleMenu.pendingIds[index] = -1;
			BattleMenu.pendingIds[index] = ImageBank.load(GameTables.portraitImages[index]);
			imageLoader.loadPending();
		}
		int panelImage = miscImageId;
		// The card is 10 pixels wider than the portrait, leaving a 5 pixel margin on each side.
		int cardWidth = ImageBank.images[BattleMenu.pendingIds[index]].getWidth() + 10;
		int fillColor = 2039593;
		int height = 40;
		int width = cardWidth;
		int top = y - 35;
		int left = x;
		int frameImage = panelImage;
		int cardIndex = index;
		Graphics gfx = graphics;
		gfx.setColor(fillColor);
		gfx.setClip(left + 1, top + 1, width - 2, height - 2);
		gfx.fillRect(left + 1, top + 1, width - 2, height - 2);
		for (int row = 1; row <= 1; row++)
		{
			int offset = 0;
			gfx.setClip(left, top + 16 * row, 16, 8);
			gfx.drawImage(ImageBank.images[frameImage], left - offset - 32, top + 16 * row, 20);
			gfx.setClip(left + width - 16, top + 16 * row, 16, 8);
			gfx.drawImage(ImageBank.images[frameImage], left + width - 16 - 64, top + 16 * row - 16, 20);
		}
		// Edge tiles are 16 wide; the last one is cut to fit. For width 50 there are two columns,
		// and column 2 gets clipWidth 50 - 16 - 32 = 2.
		for (int col = 1; col <= (width - 16) / 16; col++)
		{
			int clipWidth = 16;
			if (16 + 16 * col > width - 16)
				clipWidth = width - 16 - 16 * col;
			gfx.setClip(left + 16 * col, top + (height - 16 * (0 + 1)), clipWidth, 16);
			gfx.drawImage(ImageBank.images[frameImage], left - 48 + 16 * col, top - 16 + (height - 16 * (0 + 1)), 20);
			gfx.setClip(left + 16 * col, top + 16 * (1 - 1), clipWidth, 16);
			gfx.drawImage(ImageBank.images[frameImage], left - 48 + 16 * col, top + 16 * (1 - 1), 20);
		}
		gfx.setClip(left, top + (height - 16 * (0 + 1)), 16, 16);
		gfx.drawImage(ImageBank.images[frameImage], left - 32, top + (height - 16 * (0 + 1)) - 16, 20);
		gfx.setClip(left + width - 16, top + 16 * (1 - 1), 16, 16);
		gfx.drawImage(ImageBank.images[frameImage], left + width - 16 - 64, top + 16 * (1 - 1), 20);
		gfx.setClip(left, top + 16 * (1 - 1), 16, 16);
		gfx.drawImage(ImageBank.images[frameImage], left, top + 16 * (1 - 1), 20);
		// The clip matches the portrait's bounds. Anchor 36 is BOTTOM|LEFT, so the portrait's
		// bottom edge sits 5 pixels above the card's bottom.
		gfx.setClip(left + 5, top - 5 + height - ImageBank.images[BattleMenu.pendingIds[cardIndex]].getHeight(), ImageBank.images[BattleMenu.pendingIds[cardIndex]].getWidth(), ImageBank.images[BattleMenu.pendingIds[cardIndex]].getHeight());
		gfx.drawImage(ImageBank.images[BattleMenu.pendingIds[cardIndex]], left + 5, top - 5 + height, 36);
		gfx.setClip(left + width - 16, top + (height - 16 * (0 + 1)), 16, 16);
		gfx.drawImage(ImageBank.images[frameImage], left + width - 16 - 16, top + (height - 16 * (0 + 1)) - 16, 20);
		// The full 240x320 clip is restored because later drawing in the same frame assumes it.
		gfx.setClip(0, 0, 240, 320);
	}

	private void drawCityInfo(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		RandomUtil.drawPanel(graphics, miscImageId, 30, (lineHeight << 1) - 5 + y, 123, lineHeight + 10, 2039593);
		graphics.setColor(12252926);
		graphics.drawString(new StringBuffer().append(Strings.stoneNames[cityIndex]).append("仙石").toString(), 40, (lineHeight << 1) + y, 0);
		// Slot -1 means no material, which shows as a single 0. The digit width is a tenth of the
		// number strip.
		int j = materialSlot == -1 ? 1 : String.valueOf(PlayerData.items[materialSlot].amount).length();
		RandomUtil.drawNumber(graphics, number2ImageId, materialSlot == -1 ? 0 : (int) PlayerData.items[materialSlot].amount, 117, (lineHeight << 1) + 6 + y, ImageBank.images[number2ImageId].getWidth() / 10, 1, j, 20);
	}

	private void drawCoins(Graphics graphics, int x, int y)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[title1ImageId], x + 230, lineHeight * 3 + y, 24);
		graphics.setClip(x + 120, (lineHeight << 1) + ImageBank.images[font7ImageId].getHeight() / 7 + 5 + y, ImageBank.images[title1ImageId].getWidth() / 2, ImageBank.images[font7ImageId].getHeight() / 7);
		graphics.drawImage(ImageBank.images[font7ImageId], x + 130, (lineHeight << 1) + 5 + y, 20);
		int j = String.valueOf(PlayerData.coins).length();
		if (numberImage == -1)
		{
			numberImage = ImageBank.load("ui_number3");
			imageLoader.loadPending();
		}
		RandomUtil.drawNumber(graphics, numberImage, PlayerData.coins, x + 230, lineHeight * 3 + 8 + y, ImageBank.images[numberImage].getWidth() / 10, 1, j, 24);
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawStatusBars(Graphics graphics)
	{
		paintScreen(graphics);
		int i = 1;
		graphics.drawImage(ImageBank.images[title1ImageId], 10, 320 - lineHeight * 9, 20);
		graphics.drawImage(ImageBank.images[title1ImageId], 230, 320 - lineHeight * 14, 24);
		graphics.setClip(30, (320 - lineHeight * 9) + 1, ImageBank.images[cursorImageId].getWidth(), ImageBank.images[cursorImageId].getHeight() / 2);
		graphics.drawImage(ImageBank.images[cursorImageId], 30, (320 - lineHeight * 9) + 1, 20);
		graphics.setClip(230 - ImageBank.images[title1ImageId].getWidth(), 2 + (320 - lineHeight * 14), ImageBank.images[title1ImageId].getWidth(), ImageBank.images[font1ImageId].getHeight() / 2);
		graphics.drawImage(ImageBank.images[font1ImageId], 230 - ImageBank.images[title1ImageId].getWidth(), 2 + (320 - lineHeight * 14), 20);
		if (PlayerData.level[0] >= 10)
			i = 2;
		RandomUtil.drawNumber(graphics, number2ImageId, PlayerData.level[0], 205, 4 + (320 - lineHeight * 14), ImageBank.images[number2ImageId].getWidth() / 10, 1, i, 0);
		drawCard(graphics, 0, 6, 165);
		RandomUtil.drawStrip(graphics, bg3ImageId, 230 - ImageBank.images[title1ImageId].getWidth(), 320 - (lineHeight << 4), ImageBank.images[title1ImageId].getWidth(), 25);
		graphics.setColor(16768094);
		// A title flag of -1 shows "无" instead of a title name. Either text is centred in the
		// title image's width, measured from the right edge at 230.
		if (PlayerData.titleFlags[PlayerData.currentTitle] == -1)
			graphics.drawString("无", 230 - (ImageBank.images[title1ImageId].getWidth() - font.stringWidth("无")) / 2, lineHeight << 1, 24);
		else
			graphics.drawString(Strings.titleNames[PlayerData.currentTitle], 230 - (ImageBank.images[title1ImageId].getWidth() - font.stringWidth(Strings.titleNames[PlayerData.currentTitle])) / 2, lineHeight << 1, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(3361279);
		graphics.fillRect(150, 14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight()) - ImageBank.images[font5ImageId].getHeight() / 3, PlayerData.energy[0] * 69 / PlayerData.maxEnergy[0], 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3 + 0, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 0, 20);
		int size = 1;
		if (PlayerData.energy[0] >= 10)
		{
			size = 2;
			if (PlayerData.energy[0] >= 100)
				size = 3;
		}
		RandomUtil.drawNumber(graphics, number2ImageId, PlayerData.energy[0], 225, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() / 3 + 0, ImageBank.images[number2ImageId].getWidth() / 10, 1, size, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(15925504);
		// Health bar width is health * 69 / maxHealth[0]; for example 40 of 80 gives 34 pixels.
		// maxHealth[0] and maxEnergy[0] must be nonzero.
		graphics.fillRect(150, (14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight())) + 10, game.world.units[game.world.current].health * 69 / PlayerData.maxHealth[0], 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, 20);
		size = String.valueOf(game.world.units[game.world.current].health).length();
		RandomUtil.drawNumber(graphics, number2ImageId, game.world.units[game.world.current].health, 225, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() + 10, ImageBank.images[number2ImageId].getWidth() / 10, 1, size, 24);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(9436673);
		graphics.fillRect(150, (14 + (320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3)) + 15, MathUtil.scale(PlayerData.experience[0], 69, PlayerData.maxExperience()), 5);
		graphics.drawImage(ImageBank.images[status1ImageId], 125, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3 + 15, 20);
		graphics.setClip(115, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - ImageBank.images[font5ImageId].getHeight() * 5 / 3 + 15, 48, ImageBank.images[font5ImageId].getHeight() / 3);
		graphics.drawImage(ImageBank.images[font5ImageId], 115 - ImageBank.images[font5ImageId].getWidth() / 2, 320 - (lineHeight << 2) - ImageBank.images[statusImageId].getHeight() - (ImageBank.images[font5ImageId].getHeight() << 1) + 15, 20);
		int j = 0;
		// The clip covers only the status frame, so bar lengths past its width are cut off.
		graphics.setClip(120 - (ImageBank.images[statusImageId].getWidth() >> 1), 320 - lineHeight * 6 - 20, ImageBank.images[statusImageId].getWidth(), ImageBank.images[statusImageId].getHeight());
		for (int k = 0; k < 3; k++)
		{
			if (k == 0)
			{
				graphics.setColor(15925504);
				// Attack is scaled against 999 and defense and agility against 100. With a
				// 90-pixel frame, attack 333 fills 30 pixels.
				j = ImageBank.images[statusImageId].getWidth() * PlayerData.attack[0] / 999;
			}
			else if (k == 1)
			{
				graphics.setColor(13435384);
				j = ImageBank.images[statusImageId].getWidth() * PlayerData.defense[0] / 100;
			}
			else
			{
				graphics.setColor(3361279);
				j = ImageBank.images[statusImageId].getWidth() * PlayerData.agility[0] / 100;
			}
			graphics.fillRect(120 - (ImageBank.images[statusImageId].getWidth() >> 1), (320 - lineHeight * 6 - 20) + k * ImageBank.images[statusImageId].getHeight() / 3, j, ImageBank.images[statusImageId].getHeight() / 3);
		}
		graphics.drawImage(ImageBank.images[statusImageId], 120, 320 - lineHeight * 6 - 20, 17);

		size = ImageBank.images[statusImageId].getHeight() / 3;
		char[] cs ={
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
		};
		for (int k = 0; k < 3; k++)
		{
			// Each pass clips one third-height row of font5. The image is shifted up by k thirds
			// so that row k shows through.
			graphics.setClip(50, 315 - lineHeight * 3 - 72 + k * size, 48, ImageBank.images[font5ImageId].getHeight() / 3);

			graphics.drawImage(ImageBank.images[font5ImageId], 50, 320 - lineHeight * 3 - 72 + k * size - 5 - ImageBank.images[font5ImageId].getHeight() / 3 * k, 20);
			if (k == 0)
			{
				i = PlayerData.attack[0];
			}
			else if (k == 1)
			{
				i = PlayerData.defense[0];
			}
			else
			{
				i = PlayerData.agility[0];
			}
			// cs maps the characters '0' to '9' onto the ten glyphs of the number strip.
			RandomUtil.drawGlyphs(graphics, ImageBank.images[number2ImageId], 130, 318 - lineHeight * 3 - 72 + k * size, 0, 1, cs, String.valueOf(i));
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[bg2ImageId], 120, 315, 33);
		graphics.setColor(16768094);
		graphics.drawString("按确定进入称号系统", 120, 320 - lineHeight, 33);
	}

	private void drawMap(Graphics graphics)
	{
		// Step 0 draws nothing, so the map keeps whatever the last frame left on screen.
		if (actionStep == 0)
			return;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(3323354);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(ImageBank.images[backgroundImage], 0, 0, 0);
		// A flag is drawn on every area whose progress entry [1] is -1.
		for (int j = 0; j < PlayerData.areaProgress.length; j++)
			if (PlayerData.areaProgress[j][1] == -1)
				graphics.drawImage(ImageBank.images[flagImage], GameTables.mapNodes[j][1], GameTables.mapNodes[j][2], 3);
		// Node 0 is the home city and gets no marker. Node columns 1 and 2 hold the marker
		// position, 7 the animation frame, and 8 and 9 where that frame is drawn.
		if (cityLevel != 0)
			graphics.drawImage(ImageBank.images[cityMarkImage], GameTables.mapNodes[cityLevel][1], GameTables.mapNodes[cityLevel][2], 3);
		graphics.drawImage(ImageBank.images[animFrames[GameTables.mapNodes[cityLevel][7]]], GameTables.mapNodes[cityLevel][8], GameTables.mapNodes[cityLevel][9], 0);
		if (cityLevel != 0 && actionStep == 2)
		{
			// Entry [1] is the highest row shown and [0] is the selected row. The list is drawn 15
			// pixels lower when [1] is 1.
			int k = 30 + (PlayerData.areaProgress[cityLevel][1] == 1 ? 15 : 0);
			RandomUtil.drawPanel(graphics, miscImageId, 80, 80, 80, 120, 2039593);
			graphics.drawImage(ImageBank.images[arrowImageIds[0]], 101, k + 80 + 20 * PlayerData.areaProgress[cityLevel][0], 24);
			graphics.drawImage(ImageBank.images[arrowImageIds[1]], 105 + ImageBank.images[frameIndex].getWidth() / 3 + 3, k + 80 + 20 * PlayerData.areaProgress[cityLevel][0], 20);
			for (int l = 0; l <= PlayerData.areaProgress[cityLevel][1]; l++)
			{
				graphics.setClip(105, k + 80 + 20 * l, ImageBank.images[frameIndex].getWidth() / 3, ImageBank.images[frameIndex].getHeight());
				// Row l draws the l-th third of the row image.
				graphics.drawImage(ImageBank.images[frameIndex], 105 - l * ImageBank.images[frameIndex].getWidth() / 3, k + 80 + 20 * l, 0);
			}
		}
		RandomUtil.drawPanel(graphics, miscImageId, 0, 270, 240, 50, 2039593);
		graphics.setColor(16768094);
		String string = "回到主城-翼州城";
		if (cityLevel != 0)
			string = new StringBuffer().append(Strings.areaNames[cityLevel - 1]).append("-").append("建议等级").append(Strings.areaLevels[cityLevel] + (PlayerData.areaProgress[cityLevel][0] << 3)).toString();
		graphics.drawString(string, 120, 320 - (lineHeight << 1), 17);
		drawButton(graphics, 0, 216, 318, (byte)1);
	}

	private void updateBubbles()
	{
		handleAudioCommand((byte)1);
		if (!inGame)
		{
			// Each slot moves one step per call toward 2 while it is highlighted (menuPage + j ==
			// menuIndex) and toward -2 otherwise. The value stays within -2 to 2.
			for (int j = 0; j < equipSlots.length; j++)
				if (menuPage + j == menuIndex)
				{
					if (equipSlots[j] < 2)
						equipSlots[j]++;
				}
				else if (equipSlots[j] > -2)
					equipSlots[j]--;
			// Every 15 frames a new group of particles is put into a free cache slot.
			if (frameCounter % 15 == 0)
			{
				int spawnX = RandomUtil.random(240) - 50;
				int lastRow = 1;
				int sizeBase = 100;
				int phaseRange = 10;
				int driftRange = 15;
				int startY = -50;
				int x = spawnX;
				int count = 2;
				int none = -1;
				int slot = -1;
				// The first null entry is a free slot. When none is free, no group is spawned on
				// this tick.
				for (int s = 0; s < cache.length; s++)
					if (cache[s] == null)
					{
						cache[s] = new int[lastRow + 1][6];
						slot = s;
						break;
					}
				if (slot >= 0)
				{
					// Both rows start at the same x, from -50 to 189, and at y -50 above the
					// screen. Field 2 is 0 to 14, field 3 is 0 to 9, field 4 is 100 to 104 and
					// field 5 is 0 to 2.
					for (int row = 0; row < lastRow + 1; row++)
					{
						cache[slot][row][0] = x;
						cache[slot][row][1] = -50;
						cache[slot][row][2] = RandomUtil.random(15);
						cache[slot][row][3] = RandomUtil.random(10);
						cache[slot][row][4] = RandomUtil.random(5) + 100;
						cache[slot][row][5] = RandomUtil.random(3);
						// When field 2 rolls 0, it becomes 1 about a third of the time, -1 another
						// third, and otherwise stays 0.
						if (cache[slot][row][2] == 0)
						{
							int roll;
							if ((roll = RandomUtil.random(100)) < 33)
								cache[slot][row][2]++;
							else if (roll < 66)
								cache[slot][row][2]--;
						}
					}
					return;
				}
			}
			return;
		}
	}

	// After a short countdown, resets the battle state for the next round.
	private void updateTimer()
	{
		// -1 means no countdown. The value starts counting up on each call and keeps rising past
		// 5, so the reset below runs once per start.
		if (lastRank > -1)
		{
			lastRank++;
			if (lastRank == 5)
			{
				BattleMenu.busy = false;
				if (BattleMenu.retry)
				{
					nextScreen = -7;
					// On retry the stage becomes 100 plus the bonus tier, and the enemy, item and
					// effect flags are reallocated as all zero.
					BattleMenu.stage = (short)(100 + bonusTier);
					BattleMenu.phase = -2;
					BattleMenu.scrollY = -30;
					BattleMenu.score = 0;
					BattleMenu.kills = 0;
					BattleMenu.combo = 0;
					BattleMenu.hits = 0;
					BattleMenu.misses = 0;
					PlayerData.energy[0] = 0;
					for (int i = 0; i < BattleMenu.counters.length; i++)
						BattleMenu.counters[i] = 0;
					BattleMenu.enemyFlags = new byte[BattleMenu.enemyCount];
					BattleMenu.itemFlags = new byte[BattleMenu.itemCount];
					BattleMenu.effectFlags = new byte[BattleMenu.effectCount];
					BattleMenu.wave = 0;
				}
				else
				{
					nextScreen = -7;
					BattleMenu.phase = -1;
					BattleMenu.score = 0;
					BattleMenu.kills = 0;
					BattleMenu.combo = 0;
					BattleMenu.hits = 0;
					BattleMenu.misses = 0;
					PlayerData.energy[0] = 0;
					for (int i = 0; i < BattleMenu.counters.length; i++)
						BattleMenu.counters[i] = 0;
					// Without a retry the flag arrays are kept, and only the wave is set back to
					// the bonus tier.
					BattleMenu.wave = (byte)(0 + bonusTier);
				}
			}
		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen.
	 */
	protected final void hideNotify()
	{
		active = true;
		if (paused)
			handleAudioCommand((byte)2);
		if (inGame)
		{
			BattleMenu.keyPressed = false;
			lastInputTime += lastTick - lastFpsTime;
			if (game.attackRange == 41)
			{
				// Every key state is set to -1 so no key stays held while the canvas is hidden.
				for (int i = 0; i < BattleMenu.keyStates.length; i++)
					BattleMenu.keyStates[i] = -1;
			}
		}
		// Screen -10 is not stored as the screen to return to, so a second hide keeps the screen
		// saved by the first.
		if (screenId != -10)
			pendingScreen = screenId;
		nextScreen = -10;
	}

	
}
