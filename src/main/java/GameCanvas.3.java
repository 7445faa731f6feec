import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 游戏画布类
// 继承自Canvas类,负责游戏界面的绘制和按键处理
public final class GameCanvas extends Canvas implements Runnable {

	// ==================== 游戏状态变量 ====================
	
	public static boolean inGame;
	
	public static boolean paused = false;
	
	public static byte volume = 6;
	
	public static byte audioState;
	
	public static byte menuState;
	
	/** 当前屏幕ID - 决定渲染哪个场景界面 */
	public static int screenId;
	
	/** 下一个要切换到的屏幕ID */
	public static int nextScreen;
	
	public static ItemMenu game;
	
	// ==================== 图像资源标识 ====================
	
	/** 属性差值数字图像ID */
	private static int diffImageId;
	
	/** 面板图像ID */
	public static int miscImageId;
	
	/** 底部提示背景图像ID */
	private static int bg2ImageId;
	
	/** 属性名称图像ID */
	private static int font5ImageId;
	
	/** 数字图像ID */
	public static int number2ImageId;
	
	/** 属性条背景图像ID */
	public static int status1ImageId;
	
	/** 菜单光标 */
	public static MenuCursor cursor;
	
	/** 文字行高 */
	public static int lineHeight;
	
	public static byte selectedSkillType;
	
	/** 说明文本框 */
	public static TextBox textBox;
	
	/** 价格除数 */
	private static byte priceDivisor;
	
	// ==================== 菜单状态变量 ====================
	
	/** 当前选择的等级索引 */
	private byte cityIndex;
	
	/** 合成数量 */
	private byte quantity;
	
	/** 材料在物品栏中的槽位索引 */
	private short materialSlot = 0;
	
	/** 选中的附魔类型 */
	private byte chosenSpell;
	
	/** 列表中的附魔类型 */
	private byte[] inventory;
	
	private byte menuCount;
	
	/** 附魔孔位光标 */
	private byte cursorIndex;
	
	/** 菜单步骤 */
	private byte menuStep;
	
	/** 当前费用 */
	private int cost;
	
	/** 用于属性对比的物品索引 */
	private short bonusPoints;
	
	/** 列表可见行数 */
	private byte visibleRows;
	
	/** 列表首个可见行 */
	private byte cursorMode;
	
	/** 保存的光标行 */
	private byte hoverMode;
	
	/** 保存的光标滚动位置 */
	private byte savedCol;
	
	/** 滚动偏移量 */
	private byte scrollOffset;
	
	/** 列表绘制的横向参数 */
	private int comboCount;
	
	/** 列表绘制的纵向参数 */
	private int damageTaken;
	
	// ==================== 法术系统 ====================
	
	/**
	 * 根据物品类型返回法术等级索引
	 * 
	 * @param gameItem 法术物品对象
	 * @return 法术等级索引 (0-4)
	 */
	private static int getSpellTier(Item gameItem) {
		// Type ids 26 to 30 map directly to tiers 0 to 4, for example 28 gives 2. Ids 31 to 39 map
		// as pairs. Any other id gives 0.
		int spellTier = 0;
		if (gameItem.typeId >= 26 && gameItem.typeId <= 30) {
			spellTier = gameItem.typeId - 26;
		}
		else if (gameItem.typeId == 31) {
			spellTier = 0;
		}
		else if (gameItem.typeId == 32 || gameItem.typeId == 35) {
			spellTier = 1;
		}
		else if (gameItem.typeId == 33 || gameItem.typeId == 36) {
			spellTier = 2;
		}
		else if (gameItem.typeId == 34 || gameItem.typeId == 37) {
			spellTier = 3;
		}
		else if (gameItem.typeId == 38 || gameItem.typeId == 39) {
			spellTier = 4;
		}
		return spellTier;
	}
	
	// ==================== 物品系统 ====================
	
	/**
	 * 在物品栏中查找指定类型物品的数量
	 * 
	 * @param itemId 物品ID
	 * @return 物品数量，未找到则返回0
	 */
	private static int getItemCount(final int itemId) {
		// Only the first slot with a matching type is counted. Every slot is dereferenced, so the
		// array must hold no null entries.
		for (int i = 0; i < PlayerData.items.length; ++i) {
			if (PlayerData.items[i].typeId == itemId) {
				return PlayerData.items[i].count;
			}
		}
		return 0;
	}
	
	// ==================== 菜单系统 ====================
	
	/**
	 * 附魔菜单按键处理方法
	 * 管理不同阶段的菜单导航和附魔操作
	 * 
	 * @param msgId 键盘按键编号
	 */
	private void handleEnchantKey(int msgId) {
		switch (msgId) {
			case 2: {
				if (menuStep < 2) {
					cursor.move(2);
				}
				if (menuStep == 2) {
					byte cursorIndex;
					// At the slot step, the cursor is clamped to slots 0 to 3 and does not wrap.
					if (this.cursorIndex <= 0) {
						cursorIndex = 0;
					}
					else {
						cursorIndex = this.cursorIndex = (byte)(this.cursorIndex - 1);
					}
					this.cursorIndex = cursorIndex;
					break;
				}
				break;
			}
			case 8: {
				if (menuStep < 2) {
					cursor.move(8);
				}
				if (menuStep == 2) {
					byte cursorIndex;
					if (this.cursorIndex >= 3) {
						cursorIndex = 3;
					}
					else {
						cursorIndex = this.cursorIndex = (byte)(this.cursorIndex + 1);
					}
					this.cursorIndex = cursorIndex;
					break;
				}
				break;
			}
			case 4: {
				if (menuStep == 0) {
					byte cityIndex;
					if (this.cityIndex == 0) {
						cityIndex = (byte)(Strings.enchantLevelNames.length - 1);
					}
					else {
						cityIndex = this.cityIndex = (byte)(this.cityIndex - 1);
					}
					this.cityIndex = cityIndex;
					if (this.cityIndex == Strings.enchantLevelNames.length - 1) {
						// Wrapping to the last level scrolls the list so the last visibleRows
						// entries show. For example, 5 levels with 3 visible rows give first row
						// 2.
						cursorMode = (byte)(Strings.enchantLevelNames.length - visibleRows);
					}
					else if (this.cityIndex < cursorMode && cursorMode != 0) {
						--cursorMode;
					}
					populateList((byte)20);
					// The description is built from inventory[0] and scaled by the level number
					// cityIndex + 1.
					textBox.setText(String.valueOf(Strings.enchantDescriptions[inventory[0]]) + GameTables.enchantStats[inventory[0]][1] * (this.cityIndex + 1));
					break;
				}
				break;
			}
			case 6: {
				if (menuStep == 0) {
					byte cityIndex;
					if (this.cityIndex == Strings.enchantLevelNames.length - 1) {
						cityIndex = 0;
					}
					else {
						cityIndex = this.cityIndex = (byte)(this.cityIndex + 1);
					}
					this.cityIndex = cityIndex;
					if (this.cityIndex == 0) {
						cursorMode = 0;
					}
					else if (this.cityIndex >= cursorMode + visibleRows) {
						++cursorMode;
					}
					populateList((byte)20);
					textBox.setText(String.valueOf(Strings.enchantDescriptions[inventory[0]]) + GameTables.enchantStats[inventory[0]][1] * (this.cityIndex + 1));
					break;
				}
				break;
			}
			case 5:
			case 10: {
				if (menuStep == 0) {
					if (PlayerData.enchanterLevel < this.cityIndex + 1) {
						MessageBox.show("附魔师需要升级");
						break;
					}
					if (PlayerData.money < this.cost / priceDivisor) {
						MessageBox.show("持有金钱：不够");
						break;
					}
					// Stone type ids are 13 + cityIndex, so each level consumes its own stone.
					if (getItemCount(13 + this.cityIndex) < 1) {
						MessageBox.show("仙石不够");
						break;
					}
					// The list row and scroll position are saved here so that leaving the slot
					// step can restore them.
					hoverMode = (byte)cursor.selected;
					savedCol = (byte)cursor.scroll;
					chosenSpell = inventory[cursor.selected];
					++menuStep;
					populateList((byte)20);
					break;
				}
				if (menuStep == 1) {
					boolean b = true;
					// The duplicate check starts at slot 1, so a spell in slot 0 never blocks the
					// same spell elsewhere.
					for (int i = 1; i < PlayerData.items[PlayerData.selectedItem].enchantSlots.length; ++i) {
						if (PlayerData.items[PlayerData.selectedItem].enchantSlots[i] == chosenSpell) {
							MessageBox.show("不能重复附魔");
							b = false;
							break;
						}
					}
					// Slot values below -1 mean the slot is not opened, and -1 means it is empty.
					// Slot 0 accepts only spells above 8, and slots 1 to 3 accept only spells 0 to
					// 8.
					if (b && (PlayerData.items[PlayerData.selectedItem].enchantSlots[cursor.selected] < -1 || (cursor.selected == 0 && chosenSpell <= 8) || (cursor.selected != 0 && chosenSpell > 8))) {
						MessageBox.show("不能在此孔附魔");
						b = false;
					}
					if (b && cursor.selected == 0 && chosenSpell <= 8) {
						MessageBox.show("无双专用");
						b = false;
					}
					if (b) {
						++menuStep;
						String s = "确定吗？";
						if (PlayerData.items[PlayerData.selectedItem].enchantSlots[cursor.selected] >= 0) {
							s = "附魔将被覆盖,确定吗？";
						}
						textBox.setText(s);
						break;
					}
					break;
				}
				else {
					if (menuStep == 2) {
						MessageBox.show("附魔成功");
						PlayerData.items[PlayerData.selectedItem].enchantSlots[cursor.selected] = chosenSpell;
						// Levels are stored per spell id, not per slot.
						PlayerData.items[PlayerData.selectedItem].enchantLevels[chosenSpell] = (byte)(this.cityIndex + 1);
						// Price is the spell's base cost times the level, divided by priceDivisor
						// with integer truncation. For example, base 100 at cityIndex 2 with
						// divisor 2 costs 150.
						PlayerData.money -= GameTables.enchantStats[chosenSpell][0] * (this.cityIndex + 1) / priceDivisor;
						PlayerData.moneySpent += GameTables.enchantStats[chosenSpell][0] * (this.cityIndex + 1) / priceDivisor;
						PlayerData.removeItem(materialSlot, 1);
						menuStep = 0;
						populateList((byte)20);
						cursor.selected = hoverMode;
						cursor.scroll = savedCol;
						break;
					}
					if (menuStep == 3) {
						// At step 3, list entries are used as inventory slot indices, and the
						// spell goes into slot cursorIndex.
						PlayerData.items[inventory[cursor.selected]].enchantSlots[cursorIndex] = chosenSpell;
						PlayerData.items[inventory[cursor.selected]].enchantLevels[chosenSpell] = (byte)(this.cityIndex + 1);
						PlayerData.money -= GameTables.enchantStats[chosenSpell][0] * (this.cityIndex + 1) / priceDivisor;
						PlayerData.moneySpent += GameTables.enchantStats[chosenSpell][0] * (this.cityIndex + 1) / priceDivisor;
						cursorIndex = 0;
						menuStep = 0;
						populateList((byte)20);
						cursor.selected = hoverMode;
						cursor.scroll = savedCol;
						break;
					}
					break;
				}
			}
			case 11: {
				if (menuStep == 0) {
					nextScreen = 18;
				}
				else if (menuStep == 1) {
					--menuStep;
					populateList((byte)20);
					cursor.selected = hoverMode;
					cursor.scroll = savedCol;
				}
				else {
					--menuStep;
				}
			}
		}
		// After every key, the description text is rebuilt for the current step.
		System.out.println("MenuStep=" + menuStep);
		switch (menuStep) {
			case 0: {
				materialSlot = -1;
				for (int i = 0; i < PlayerData.items.length; ++i) {
					switch (cityIndex) {
						case 0: {
							if (PlayerData.items[i].typeId == 13) {
								// The break here leaves only the inner switch, not the loop, so
								// when several slots hold the same stone the last matching slot is
								// kept. When no slot matches, materialSlot stays -1.
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 1: {
							if (PlayerData.items[i].typeId == 14) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 2: {
							if (PlayerData.items[i].typeId == 15) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 3: {
							if (PlayerData.items[i].typeId == 16) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
						case 4: {
							if (PlayerData.items[i].typeId == 17) {
								materialSlot = (byte)i;
								break;
							}
							break;
						}
					}
				}
				cost = GameTables.enchantStats[inventory[cursor.selected]][0] * (cityIndex + 1) / priceDivisor;
				if (inventory[cursor.selected] <= 1) {
					textBox.setText(String.valueOf(Strings.enchantDescriptions[inventory[cursor.selected]]) + GameTables.enchantStats[inventory[cursor.selected]][1] * (cityIndex + 1));
					break;
				}
				if (inventory[cursor.selected] >= 2 && inventory[cursor.selected] <= 7) {
					textBox.setText(String.valueOf(Strings.enchantDescriptions[inventory[cursor.selected]]) + GameTables.enchantStats[inventory[cursor.selected]][1] * (cityIndex + 1) + "%");
					break;
				}
				if (inventory[cursor.selected] == 8) {
					textBox.setText(Strings.enchantDescriptions[inventory[cursor.selected]]);
					break;
				}
				// Spells above 8 get the level digit patched into their text. 48 is the character
				// code of '0', so cityIndex 0 to 4 gives '1' to '5'. This only holds for
				// single-digit levels.
				textBox.setText(Strings.enchantDescriptions[inventory[cursor.selected]].replace('1', (char)(cityIndex + 1 + 48)));
				break;
			}
			case 1: {
				byte level;
				// Despite its name, level holds the spell id found in the slot. Negative values
				// show as empty.
				if ((level = PlayerData.items[PlayerData.selectedItem].enchantSlots[inventory[cursor.selected]]) < 0) {
					textBox.setText("空");
					break;
				}
				String s = null;
				if (level <= 1) {
					s = String.valueOf(Strings.enchantDescriptions[level]) + GameTables.enchantStats[level][1] * (cityIndex + 1);
				}
				else if (level >= 2 && level <= 7) {
					s = String.valueOf(Strings.enchantDescriptions[level]) + GameTables.enchantStats[level][1] * (cityIndex + 1) + "%";
				}
				else if (level == 8) {
					s = Strings.enchantDescriptions[level];
				}
				else {
					s = Strings.enchantDescriptions[level].replace('1', (char)(cityIndex + 1 + 48));
				}
				if (PlayerData.enchanterLevel >= cityIndex + 1) {
					textBox.setText(s);
					break;
				}
				break;
			}
		}
		// This runs after the step texts, so a level above enchanterLevel always ends with the
		// greeting text.
		if (PlayerData.enchanterLevel < cityIndex + 1) {
			textBox.setText("有什么需要我帮助就尽管说吧。");
		}
	}
	
	/**
	 * 获取任务标签方法
	 * 格式化任务显示文本，包含任务进度或完成状态
	 * 
	 * @param taskIndex 任务名称索引
	 * @return 格式化的任务标签文本
	 */
	private static String getTaskLabel(final int taskIndex) {
		String s = Strings.taskNames[taskIndex];
		// Task entries are offset by one from taskNames.
		final int n = taskIndex + 1;
		// A null progress array, or progress[0] == -1, means the task has no counter, and
		// completion is taken from isComplete. Otherwise progress[2] over progress[1] is shown,
		// for example "(3/5)".
		if (ItemTable.entries[n].progress != null && ItemTable.entries[n].progress[0] != -1) {
			if (ItemTable.entries[n].progress[2] < ItemTable.entries[n].progress[1]) {
				s = String.valueOf(s) + "(" + ItemTable.entries[n].progress[2] + "/" + ItemTable.entries[n].progress[1] + ")";
			}
			else {
				s = String.valueOf(s) + "(任务完成)";
			}
		}
		else if (ItemTable.isComplete(n)) {
			s = String.valueOf(s) + "(任务完成)";
		}
		return s;
	}
	
	// ==================== 仙石合成 ====================
	
	/**
	 * 仙石合成按键处理方法
	 * 消耗低级仙石和金钱合成高一级仙石
	 * 
	 * @param msgId 键盘按键编号
	 */
	private void handleStoneKey(int msgId) {
		switch (msgId) {
			case 6: {
				if (menuStep == 0) {
					materialSlot = -1;
					quantity = 0;
					byte cityIndex;
					if (this.cityIndex == Strings.stoneNames.length - 1) {
						cityIndex = 0;
					}
					else {
						cityIndex = this.cityIndex = (byte)(this.cityIndex + 1);
					}
					this.cityIndex = cityIndex;
					if (this.cityIndex == 0) {
						cursorMode = 0;
					}
					else if (this.cityIndex >= cursorMode + visibleRows) {
						++cursorMode;
					}
					for (int i = 0; i < PlayerData.items.length; ++i) {
						if (PlayerData.items[i].typeId == 13 + this.cityIndex) {
							materialSlot = (short)i;
							// The highest quantity is how many full upgrade batches the stack
							// holds. For example, 7 stones at 3 per upgrade allow 2.
							quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[this.cityIndex]);
							break;
						}
					}
					break;
				}
				break;
			}
			case 4: {
				if (menuStep == 0) {
					materialSlot = -1;
					quantity = 0;
					byte cityIndex;
					if (this.cityIndex == 0) {
						cityIndex = (byte)(Strings.stoneNames.length - 1);
					}
					else {
						cityIndex = this.cityIndex = (byte)(this.cityIndex - 1);
					}
					this.cityIndex = cityIndex;
					if (this.cityIndex == Strings.stoneNames.length - 1) {
						cursorMode = (byte)(Strings.stoneNames.length - visibleRows);
					}
					else if (this.cityIndex < cursorMode && cursorMode != 0) {
						--cursorMode;
					}
					for (int i = 0; i < PlayerData.items.length; ++i) {
						if (PlayerData.items[i].typeId == 13 + this.cityIndex) {
							materialSlot = (short)i;
							quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[this.cityIndex]);
							break;
						}
					}
					break;
				}
				break;
			}
			case 8: {
				// Without a stack of the selected stone, the quantity is held at 0.
				if (materialSlot == -1) {
					quantity = 0;
					break;
				}
				byte quantity;
				// The quantity is clamped to the number of full batches in the current stack.
				if (this.quantity >= PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[cityIndex]) {
					quantity = (byte)(PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[cityIndex]);
				}
				else {
					quantity = this.quantity = (byte)(this.quantity + 1);
				}
				this.quantity = quantity;
				break;
			}
			case 2: {
				byte quantity;
				if (this.quantity <= 0) {
					quantity = 0;
				}
				else {
					quantity = this.quantity = (byte)(this.quantity - 1);
				}
				this.quantity = quantity;
				break;
			}
			case 5:
			case 10: {
				if (menuStep == 0) {
					if (quantity > 0) {
						++menuStep;
					}
				}
				else if (menuStep == 1) {
					// Price is quantity * 250 * level / priceDivisor. For example, 2 stones at
					// cityIndex 2 with divisor 2 cost 750.
					if (PlayerData.money >= quantity * 250 * (cityIndex + 1) / priceDivisor) {
						PlayerData.money -= quantity * 250 * (cityIndex + 1) / priceDivisor;
						PlayerData.moneySpent += quantity * 250 * (cityIndex + 1) / priceDivisor;
						// The upgraded stone is added before the consumed stones are removed.
						// Removal takes quantity times stonesPerUpgrade stones.
						PlayerData.addItem(new Item((byte)(PlayerData.items[materialSlot].typeId + 1), quantity));
						PlayerData.removeItem(materialSlot, quantity * GameTables.stonesPerUpgrade[cityIndex]);
						++menuStep;
						materialSlot = -1;
						// The slot is searched again rather than reused, so quantity reflects what
						// is left after the trade.
						for (int i = 0; i < PlayerData.items.length; ++i) {
							if (PlayerData.items[i].typeId == 13 + cityIndex) {
								materialSlot = (short)i;
								break;
							}
						}
						quantity = (byte)((materialSlot == -1) ? 0 : (PlayerData.items[materialSlot].count / GameTables.stonesPerUpgrade[cityIndex]));
					}
					else {
						MessageBox.show(String.valueOf(Strings.terms[40]) + "不够");
						--menuStep;
					}
				}
				else {
					menuStep = 0;
				}
				break;
			}
			case 11: {
				if (menuStep == 0) {
					nextScreen = 18;
				}
				else {
					menuStep = 0;
				}
				break;
			}
		}
		// This is recomputed after every key, so the shown cost always follows the current
		// quantity and level.
		cost = quantity * 250 * (cityIndex + 1) / priceDivisor;
	}

	/**
	 * 绘制物品面板方法
	 * 渲染物品列表及其表头
	 * 
	 * @param graphics 图形绘制上下文
	 */
	private void paintItemPanel(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		int jump = -10;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			jump = -30;
		}
		RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 10, jump + 30, 220, 220, 2039593);
		// comboCount and damageTaken must be set before drawItemList, because they are its
		// horizontal and vertical offsets.
		comboCount = 45;
		damageTaken = -20;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			jump = -45;
			damageTaken = -55;
		}
		if (GameCanvas.screenId == 9) {
			jump = -15;
		}
		drawCoins(graphics, -60, jump);
		int headerY = -28;
		if (GameCanvas.screenId == 23 || GameCanvas.screenId == 24) {
			headerY = -60;
		}
		drawItemList(graphics);
		drawScrollArrows(graphics, 205, headerY + 120, 130);
		// The clip is reset to full screen so the header labels are not cut by a clip left from
		// the list drawing.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(12252926);
		// Column headers are hidden when cursorIndex is 3, and the holding column is also hidden
		// when it is 1.
		if (cursorIndex != 3) {
			graphics.drawString("物品", 70, headerY + 100, 17);
			graphics.drawString("价格", 125, headerY + 100, 0);
		}
		if (cursorIndex != 3 && cursorIndex != 1) {
			graphics.drawString("持有", 170, headerY + 100, 0);
		}
		drawTitleBackground(graphics, true);
	}
	
	/**
	 * 绘制附魔菜单方法
	 * 显示物品属性条，选择孔位时显示属性对比和各孔位的附魔
	 * 
	 * @param graphics 图形绘制上下文
	 */
	private void paintEnchantMenu(final Graphics graphics) {
		paintScreen(graphics);
		int offsetX = 0;
		short itemIndex;
		if (menuStep == 0) {
			itemIndex = PlayerData.selectedItem;
			drawItemCard(graphics, itemIndex, 0, 52, (byte)((menuStep == 0) ? 1 : 0));
		}
		else {
			itemIndex = bonusPoints;
			offsetX = -6;
			drawItemCard(graphics, PlayerData.selectedItem, -6, 213, (byte)((menuStep == 0) ? 1 : 0));
		}
		int barWidth = 0;
		int compareBarWidth = 0;
		int barColor = 15925504;
		int value = 0;
		int compareValue = 0;
		int rowY;
		if (menuStep == 0) {
			rowY = -10;
		}
		else {
			rowY = 160;
		}
		for (int i = 0; i < 3; ++i) {
			if (PlayerData.items != null && PlayerData.items[PlayerData.selectedItem] != null) {
				if (i == 0) {
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].attack, 70, 255);
					value = PlayerData.items[itemIndex].attack;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].attack, 70, 255);
						compareValue = PlayerData.items[PlayerData.selectedItem].attack;
					}
				}
				else if (i == 1) {
					barColor = 13435384;
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].defense, 70, 12);
					value = PlayerData.items[itemIndex].defense;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].defense, 70, 12);
						compareValue = PlayerData.items[PlayerData.selectedItem].defense;
					}
				}
				else if (i == 2) {
					barColor = 3361279;
					barWidth = MathUtil.scale(PlayerData.items[itemIndex].agility, 70, 12);
					value = PlayerData.items[itemIndex].agility;
					if (menuStep == 1) {
						compareBarWidth = MathUtil.scale(PlayerData.items[PlayerData.selectedItem].agility, 70, 12);
						compareValue = PlayerData.items[PlayerData.selectedItem].agility;
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			// The longer comparison bar is drawn first, so the part beyond the main bar stays
			// visible in this color.
			if (menuStep == 1 && value < compareValue) {
				graphics.setColor(4717621);
				graphics.fillRect(offsetX + 150, lineHeight * 3 + 5 + 14 + i * 28 + rowY, compareBarWidth, 7);
			}
			graphics.setColor(barColor);
			graphics.fillRect(offsetX + 150, lineHeight * 3 + 5 + 14 + i * 28 + rowY, barWidth, 7);
			if (menuStep == 1 && value > compareValue) {
				graphics.setColor(87912);
				// The strip starts at offsetX + 150 + compareBarWidth and covers the excess. For
				// example, barWidth 50 and compareBarWidth 30 give a 20 px strip at offsetX + 180.
				graphics.fillRect(offsetX + 150 + barWidth - (barWidth - compareBarWidth), lineHeight * 3 + 5 + 14 + i * 28 + rowY, barWidth - compareBarWidth, 7);
			}
			graphics.drawImage(ImageBank.images[GameCanvas.status1ImageId], offsetX + 125, lineHeight * 3 + 5 + i * 28 + rowY, 20);
			graphics.setClip(offsetX + 120, lineHeight * 3 + i * 28 + rowY, 48, 19);
			// The clip is 19 px high and the label strip is shifted up by i * 19, so row i shows
			// only its own label. For example, i = 2 shifts it 38 px.
			graphics.drawImage(ImageBank.images[GameCanvas.font5ImageId], offsetX + 120, lineHeight * 3 + i * 28 - i * 19 + rowY, 20);
			int shownValue = value;
			// At step 1 the number shows the selected item's value, and the bar shows the compared
			// item.
			if (menuStep == 1) {
				shownValue = compareValue;
			}
			RandomUtil.drawNumber(graphics, GameCanvas.number2ImageId, shownValue, offsetX + 207, lineHeight * 3 + 5 + i * 28 + rowY, ImageBank.images[GameCanvas.number2ImageId].getWidth() / 10, 1, String.valueOf(shownValue).length(), 24);
			if (menuStep == 1) {
				final char[] array = { '+', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
				int signIndex = 0;
				// The sign glyph is minus when the compared item's value exceeds the selected
				// item's. signIndex picks the matching glyph.
				if (value > compareValue) {
					array[0] = '-';
					signIndex = 1;
				}
				if (value != compareValue) {
					String diffText;
					if (value - compareValue > 0) {
						diffText = new StringBuffer("-").append(Math.abs(value - compareValue)).toString();
					}
					else {
						diffText = new StringBuffer("+").append(Math.abs(value - compareValue)).toString();
					}
					RandomUtil.drawText(graphics, ImageBank.images[GameCanvas.diffImageId], offsetX + 205, lineHeight * 3 + 5 + i * 28 + rowY, signIndex, 2, array, diffText);
				}
			}
		}
		if (menuStep == 1) {
			if (cursor.itemCount == 0) {
				// Painting itself drops back to step 0 when the list has no entries.
				--menuStep;
			}
			comboCount = 30;
			damageTaken = -20;
			for (int j = 0; j < 2; ++j) {
				RandomUtil.drawPanel(graphics, GameCanvas.miscImageId, 14 + j * 95, 40, 90 + j * 25, 170, 2039593);
			}
			drawItemList(graphics);
			drawScrollArrows(graphics, 49, 60, 110);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(12252926);
			for (int k = 0; k < 4; ++k) {
				if (PlayerData.items[PlayerData.selectedItem].enchantSlots[k] < 0) {
					String slotText = "未开启";
					// A slot value of -1 is empty, and anything lower is not opened.
					if (PlayerData.items[PlayerData.selectedItem].enchantSlots[k] == -1) {
						slotText = "空";
					}
					graphics.drawString(slotText, 167, 50 + k * 40, 17);
				}
				else {
					graphics.drawImage(ImageBank.images[ItemMenu.IMG_TAB[PlayerData.items[PlayerData.selectedItem].enchantSlots[k]]], 122, 50 + k * 40, 20);
					graphics.drawString(String.valueOf(Strings.enchantNames[PlayerData.items[PlayerData.selectedItem].enchantSlots[k]]) + PlayerData.items[PlayerData.selectedItem].enchantLevels[PlayerData.items[PlayerData.selectedItem].enchantSlots[k]] + "级", 127 + ImageBank.images[ItemMenu.IMG_TAB[PlayerData.items[PlayerData.selectedItem].enchantSlots[k]]].getWidth(), 50 + k * 40 + 2, 20);
				}
			}
		}
		else {
			drawItemStats(graphics, PlayerData.items[PlayerData.selectedItem], 0, -45);
			if (menuCount < 3) {
				RandomUtil.fillRect(graphics, 230, lineHeight * 22, 10, lineHeight * (menuCount + 1), 16777215);
				if (menuCount < 3) {
					if (scrollOffset + menuCount >= 3) {
						// The thumb starts scrollOffset thirds down a track lineHeight *
						// (menuCount + 1) high.
						RandomUtil.fillRect(graphics, 230, lineHeight * 22 + scrollOffset * lineHeight * (menuCount + 1) / 3, 10, lineHeight * (menuCount + 1) - scrollOffset * lineHeight * (menuCount + 1) / 3, 16711680);
					}
					else {
						RandomUtil.fillRect(graphics, 230, lineHeight * 22 + scrollOffset * lineHeight * (menuCount + 1) / 3, 10, menuCount * lineHeight * (menuCount + 1) / 3, 16711680);
					}
				}
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(ImageBank.images[bg2ImageId], 120, 320 - 5, 33);
			graphics.setColor(16768094);
			graphics.drawString("按左软键选择武器", 120, 320 - lineHeight, 33);
		}
	}
}
