import java.util.Vector;

public final class BattleMenu {
		int level;
		private int moveStartTime;
		private GameCanvas gameConfig;
		World world;
		private EffectPlayer keyHandler;
		private static byte actionMode = -1;
		public static int[] slots = new int[4];
		private static short savedRow;
		private static short savedColumn;
		public static byte mode;
		public static byte[] buffer;
		public static byte[] imageData;
		public static int tick;
		private static boolean busy;
		public static boolean chargeActive;
		public static byte[] flagBytes;
		public static byte cursorStyle;
		public static byte[] markBytes;
		public static byte numberCount;
		public static byte alertLevel;
		public static short targetValue;
		public static short selectedNumber;
		public static short killCount;
		public static short bonus;
		public static int messageCount;
		public static byte flashFlag;
		public static int attackStage;
		private int boundsMode = 0;
		private int flagN = 0;
		private int eventValue = 0;
		private int pendingFlag = 0;
		private int lastItem = -1;
		private int lastIndex = -1;
		public static int frameCount;
		public static int[] arrowImage;
		public static int[] backgroundImage;
		public static int levelMap;
		public static int stepCount;
		public static int waveCount;
		protected int attackRange;
		protected int flashTimer;
		protected int pendingTarget;
		public static short sceneId;
		public static short currentLevel;
		public static int entryPoint;
		public static byte[] gridBytes;
		private int dialogueIndexA;
		private int pendingSlot;
		private int[] itemData;
		private int offsetX;
		private short costScaled;
		public static int cooldown;
		public static byte vibrationMode;
		private static byte aiMode;
		public static short value;
		public byte slideState;
		public int fillColor;
		public int attackPower;
		private int cooldown3;
		public int previousLevel = 0;
		Vector queue = new Vector<>();
		public static boolean hasPendingAnimations;
		private byte resumeMode = 0;
		public static int[] comboStats;
		private int elapsed = 0;
		private int activeTarget = -1;
		private int alpha = 100;
		private int[] colors = {16711680, 16777215};

	public final void applyEvent(EntityRef npcEvent, int spriteIndex, int targetSprite) {
		int i;

		switch (npcEvent.type) {
		case -3:	{
					// A level change is handled only while the player is alive, or when the
					// current level is 2.
					if ((this.world.sprites[world.playerIndex].hp>=1)||(currentLevel==2)) {
						// Saved before line 81 overwrites currentLevel, because the achievement
						// checks below read the level just left.
						this.previousLevel=currentLevel;
					if ((currentLevel = (short) npcEvent.value) == -100) {
						GameCanvas.inGame = false;
						GameCanvas.nextScreen = -6;
						GameTables.mode = 0;
						break;
					}
					if (currentLevel==-1) {
						System.out.println("aaaaaaaaaaaaa="+currentLevel);
						if (npcEvent.target==-100) GameCanvas.inGame = false;
						GameCanvas.nextScreen = 58;
						entryPoint = -1;
						for (int n = 0; n < 3; n++) {
							gridBytes[n] = -1;
						}
						setUnitAction(world.playerIndex, (byte) 2);
						break;
						}
					// Retry path: retries 1 to 4 go to levels 101 to 104 in turn; later retries
					// pick a level from RandomUtil instead.
					if (currentLevel==-3) {
						System.out.println("bbbbbbbbbbbbb="+currentLevel);
						PlayerData.retryCount++;
						if (PlayerData.retryCount<5) {
							currentLevel=(short)(100+PlayerData.retryCount);
						}
						else {
							currentLevel=(short)(101+RandomUtil.nextInt(5));
						}
						if (PlayerData.retryCount>5) showMessage(16);
						entryPoint = -1;
						for (int n = 0; n < 3; n++) {
							gridBytes[n] = -1;
						}
						setUnitAction(world.playerIndex, (byte) 2);
						// Timer value 55 is set while a message box is showing. In that case the
						// 40 is parked in pendingTarget so the open box is not replaced.
						if (flashTimer!=55) flashTimer = 40;
						else pendingTarget=40;
						break;
					}
					switch(this.previousLevel) {
					case 2:
						showMessage(0);
					break;
					case 25:
						showMessage(1);
					break;
					case 46:
						showMessage(2);
					break;
					case 67:
						showMessage(3);
					break;
					case 90:
						showMessage(4);
					break;
					}
					// Every threshold is checked on its own, so reaching 200 combos can show
					// messages 8, 7 and 6 together. showMessage clears each flag, so an index
					// never shows twice.
					if ((aiMode==2)&&(this.previousLevel!=2)) {
						if (this.previousLevel==90) {
							if (elapsed<=180000) showMessage(5);
						}
						if (comboStats[1]>=200) showMessage(8);
						if (comboStats[1]>=100) showMessage(7);
						if (comboStats[1]>=40) showMessage(6);
						if (PlayerData.gold>=5000) showMessage(15);
						if (PlayerData.gold>=2000) showMessage(14);
						if (PlayerData.gold>=200) showMessage(13);
						// Combo counters are reset only after the thresholds above have read them.
						comboStats[0]=0;
						comboStats[1]=0;
						comboStats[2]=0;
						if (GameCanvas.inputMode==1) {
							PlayerData.modeOneClears++;
							// Clear counters stop at 100.
							if (PlayerData.modeOneClears>100) PlayerData.modeOneClears=100;
							if (PlayerData.modeOneClears>10) showMessage(11);
						}
						if (GameCanvas.inputMode==2) {
							PlayerData.modeTwoClears++;
							if (PlayerData.modeTwoClears>100) PlayerData.modeTwoClears=100;
							if (PlayerData.modeTwoClears>10) showMessage(12);
						}
					}
					entryPoint = npcEvent.target;
							if (flashTimer!=55) flashTimer = 40;
							else pendingTarget=40;
					System.out.println("newLevelaaaaaaaaaaaaa:"+currentLevel);
					break;
				}
				else {break;}
		}
		case -4:
			flashTimer = 46;
			break;
		case -7:
			EffectPlayer.playEffect(npcEvent.value);
			break;
		case -6:
			EffectPlayer.playMusic(npcEvent.value);
			break;

		case -8:
			dialogueIndexA = npcEvent.value;
			pendingSlot = EffectPlayer.now();
			flashTimer = 45;
			break;
		case -9:
			runScript(Strings.scripts[npcEvent.value]);
			break;
		case -10:
			npcEvent.status = 0;
			flashTimer = 47;
			this.resumeMode = 0;
			break;
		case -13:
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].id == npcEvent.target) {
					this.world.camera.follow(i);
					break;
				}
			}
			break;
		case -12:
			cooldown = 5;
			break;
		case -11:
			// The previous save manager is closed and released before a new one is created.
			if (GameCanvas.saveManager != null) {
				(GameCanvas.saveManager).close();
				GameCanvas.saveManager = null;
			}
			System.gc();
			GameCanvas.saveManager = new GameMenu();
			if (GameCanvas.saveManager.load(1, npcEvent.value)) {
				GameCanvas.audioState = 2;
				;
			}
			break;
		case -14:
			for (i = this.world.markerCount - 1; i >= 0; --i) {
				if (npcEvent.value == this.world.markers[i].id) {
					// Mode -100 first moves the marker to the player's y, then the sprite is
					// pointed at that marker.
					if (npcEvent.mode == -100) {
						this.world.markers[i].y = this.world.sprites[this.world.playerIndex].y;
					}
					this.world.sprites[spriteIndex].lastStateArg = (short) i;
					if (this.world.sprites[spriteIndex].category <= 3) {
						this.setUnitAction(spriteIndex, (byte) 3);
					}
					break;
				}
			}
			break;
		case -15:
			// values and targets are read as parallel arrays; targets must be at least as long as
			// values.
			if (npcEvent.values != null) {
				for (int n = 0; n < npcEvent.values.length; ++n) {
					for (int s = this.world.spriteCount
							- 1; s >= 0; --s) {
						if (this.world.sprites[s].id == npcEvent.targets[n]) {
							setUnitAction(s,
									(byte) npcEvent.values[n]);
							break;
						}
					}
				}
			} else {
				this.setUnitAction(spriteIndex, (byte) npcEvent.value);
			}
			break;
		case -16:
			if (npcEvent.values != null) {
				for (int n = 0; n < npcEvent.values.length; ++n) {
					for (int s = this.world.spriteCount
							- 1; s >= 0; --s) {
						if (this.world.sprites[s].id == npcEvent.targets[n]) {
							this.world.sprites[s].skin = (byte) npcEvent.values[n];
							// Re-applies the current state so the sprite restarts it with the new
							// skin.
							this.setUnitAction(s, this.world.sprites[s].state);
							break;
						}
					}
				}
			} else {
				for (i = this.world.spriteCount - 1; i >= 0; --i) {
					if (this.world.sprites[i].id == npcEvent.target) {
						this.world.sprites[i].skin = (byte) npcEvent.value;
						this.setUnitAction(i, this.world.sprites[i].state);
						break;
					}
				}
			}
			break;
		case -17:
			ItemTable.unlocked[npcEvent.value] = 1;
			break;
		case -18: {

			// A target of -1 means use the id of the sprite that triggered the event.
			if (npcEvent.target == -1) {
				this.costScaled = this.world.sprites[targetSprite].id;
			} else {
				this.costScaled = npcEvent.target;
			}

			this.offsetX = targetSprite;

			this.itemData = DataLookup.getEntry(sceneId, this.costScaled);

			// When the entry's first field is 1, only the dialogue path runs. If no dialogue is
			// found, nothing else happens.
			if (itemData[0] == 1) {
				dialogueIndexA = DataLookup.findDialogue(sceneId, this.costScaled);
				if (dialogueIndexA > -1) {
					pendingSlot = -1;

					flashTimer = 45;

					this.setUnitAction(this.world.playerIndex, (byte) 2);

				}
				break;
			}
			this.setUnitAction(this.world.playerIndex, (byte) 2);

			if (this.world.sprites[this.offsetX].state == 3) {
				setUnitAction(this.offsetX, (byte) 2);
			}

			// From id 7 up, only unit type 256 opens a screen; the others at most set timer 48 for
			// the player.
			if ((this.costScaled >= 7)
				&& (this.world.sprites[targetSprite].unitType != 256)) {
				if (this.world.sprites[this.world.playerIndex].unitType == 0) {
					flashTimer = 48;
				}
				break;
			}

			switch (this.world.sprites[targetSprite].unitType) {
			case 250:
				GameCanvas.nextScreen = 18;
				break;
			case 251:
				GameCanvas.nextScreen = 21;
				break;
			case 252:
				GameCanvas.nextScreen = 26;
				break;
			case 253:
				GameCanvas.nextScreen = 22;
				break;
			case 254:
				GameCanvas.nextScreen = 16;
				break;
			case 256:
				GameCanvas.nextScreen = 25;
				this.gameConfig.npcId = this.world.sprites[targetSprite].id;
				break;
			}
			break;
		}
		case -19:
			// Toggles slideState between 1 and 2, with attackPower's sign following the new state.
			// Any other state ignores the event.
			if (slideState == 1) {
				slideState = 2;
				attackPower = 7;
				fillColor = npcEvent.value;
				EffectPlayer.playEffect(8);
			} else if (this.slideState == 2) {
				slideState = 1;
				attackPower = -7;
				fillColor = npcEvent.value;
				EffectPlayer.playEffect(8);
			}
			break;
		case -21:
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].id == npcEvent.target) {
					// The outer loop has no break, so every sprite with the target id is moved to
					// the marker.
					for (int m = this.world.markerCount - 1; m >= 0; --m) {
						if (npcEvent.value == this.world.markers[m].id) {
							this.world.sprites[i].x = this.world.markers[m].x;
							this.world.sprites[i].y = this.world.markers[m].y;
							break;
						}
					}
				}
			}
			break;
		case -24:
			flashTimer = 50;
			break;
		case -25: {

			this.activeTarget = 0;
			this.alpha = 100;
			this.colors[0] = 16711680;
			this.colors[1] = 16777215;
			hasPendingAnimations = true;
			// Walks the whole sprites array, with a null check, rather than stopping at
			// spriteCount.
			for (i = 0; i < this.world.sprites.length; ++i) {
				if ((this.world.sprites[i] != null)
						&& (this.world.sprites[i].state != 0)
						&& (this.world.sprites[i].unitType >= 6)
						&& (this.world.sprites[i].unitType <= 35)) {
					this.world.sprites[i].hp = 0;
					setUnitAction(i, (byte) 11);
				}
			}

			if (vibrationMode == 1) {
				try {
					GameCanvas.display.vibrate(2000);
				} catch (RuntimeException ignored) {
					;
				}
			}
			break;
		}
		case -26: {

			// value packs two numbers: value % 100 is the bonus needed and value / 100 is the
			// music index. For example 1205 plays music 12 once bonus is at least 5.
			if (bonus >= npcEvent.value % 100) {
				EffectPlayer.playMusic(npcEvent.value / 100);
			}
			break;
		}
		case -27: {

			if (bonus >= npcEvent.value) {
				for (i = this.world.spriteCount - 1; i >= 0; --i) {
					if (this.world.sprites[i].id == 2) {
						this.world.sprites[i].x = this.world.camera.left + 240;
					}
				}
				for (i = this.world.markerCount - 1; i >= 0; --i) {
					if (this.world.markers[i].id == 1) {
						this.world.markers[i].x = this.world.camera.left + 160;
					}
				}
				EffectPlayer.playMusic(3);
			}
			break;
		}
		case -28: {

			int sx = 0;
			int sy = 0;
			byte sd = 0;

			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].id == 2) {
					// Spawn point is 80 px to one side of the id-2 sprite, kept 10 px inside the
					// map width. With 20 columns of 16 px it is held to 10..310. The loop has no
					// break, so the lowest-index id-2 sprite wins.
					sx = this.world.sprites[i].x + ((this.world.sprites[i].getDirection()) == 0 ? -80 : 80);
					sy = this.world.sprites[i].y;
					sd = this.world.sprites[i].skin;
					if (sx < 10) {
						sx = 10;
					} else if (sx > this.world.columns * this.world.tileWidth - 10) {
						sx = this.world.columns * this.world.tileWidth - 10;
					}
				}
			}
			// Every id-3 sprite is moved. If no id-2 sprite exists they go to (0, 0) with skin 0.
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].id == 3) {
					this.world.sprites[i].skin = sd;
					this.world.sprites[i].x = sx;
					this.world.sprites[i].y = sy;
				}
			}

			EffectPlayer.playMusic(40);
			break;
		}
		case -29: {

			npcEvent.status = 0;
			flashTimer = 47;
			this.resumeMode = 1;
			break;
		}

		case -31: {
			for (i = this.world.spriteCount - 1; i >= 0; --i) {
				if (this.world.sprites[i].id == npcEvent.target) {
					System.err.println("AFFAIR_SCREEN_MOVETO"+"scene.sprite[i].id="+this.world.sprites[i].id);
					this.world.camera.moveTo(i);
					this.moveStartTime = EffectPlayer.now();
					flashTimer = 54;
					break;
				}
			}
			break;
		}

		case -32: {
			attackStage = npcEvent.value;
			break;
		}
		case -33: {
			flagN = 1;
			break;
		}

		case -34: {
			flagN = 0;
			break;
		}

		case -36: {
			this.boundsMode = 1;
			break;
		}

		case -37: {
			this.boundsMode = 0;
			break;
		}
		case -38: {
			this.pendingFlag = 1;
			this.lastItem = npcEvent.target;
			this.lastIndex = npcEvent.value;
			break;
		}

		case -39: {

			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].id == npcEvent.targets[n]) {

							this.world.sprites[i].active = (byte) npcEvent.values[n];

							break;
						}
					}
				}
			} else {
				for (i = 0; i <= this.world.spriteCount-1; ++i) {
					if (this.world.sprites[i].id == npcEvent.target) {
						this.world.sprites[i].active = (byte) npcEvent.value;
						break;
					}
				}
			}
			break;
		}

		case -40: {
			this.eventValue = npcEvent.value;
		}
			break;

		case -41: {

			flashTimer = 55;
			MessageBox.show(Strings.messages[npcEvent.value]);

				// Message 313 also equips and grants item 9 to the active hero.
				if (npcEvent.value==313) {
					PlayerData.heroes[PlayerData.activeHero].equipment[0]=9;
					PlayerData.heroes[PlayerData.activeHero].ownedItems[9]=1;
				}

			break;
		}
		case -42: {

			final Item newItem = new Item((byte) npcEvent.target, npcEvent.value);
			// Items 26 to 39 are flagged when no hero is active.
			if (npcEvent.target >= 26 && npcEvent.target <= 39
					&& PlayerData.activeHero == -1) {
				newItem.flag = 1;
			}
			PlayerData.addItem(newItem);
			break;
		}
		case -43: {

			PlayerData.giveItem(npcEvent.target, npcEvent.value);
			break;
		}
		case -44: {

			// progress[0] stores the value offset by 24. Case -45 then reads progress[0] + 1 as an
			// ItemTable entry index.
			PlayerData.progress[0] = (byte) (npcEvent.value + 24);
			break;
		}
		case -45: {

			int entryIndex = PlayerData.progress[0];
			entryIndex++;
			ItemTable.entries[entryIndex].state = 3;

			break;
		}
		case -46: {

			// Values below 32 are replaced by the stored progress[0].
			if (npcEvent.value >= 32) {
				this.pickUpItem(npcEvent.value);
			} else {
				this.pickUpItem(PlayerData.progress[0]);
			}
			break;
		}
		case -47: {

			// A quest moves to state 2 only from -1; any other state is left alone.
			if (PlayerData.questStates[npcEvent.value][1] == -1) {
				PlayerData.questStates[npcEvent.value][1] = 2;
			}
			break;
		}

		case -48: {

			if (npcEvent.value == 0) {

				for (i = 0; i < this.world.spriteCount; ++i) {
					if ((this.world.sprites[i].faction != 2)&&(this.world.sprites[i].category==2)
							&&(this.world.sprites[i].unitType!=0)&&(this.world.sprites[i].unitType!=98)&&(this.world.sprites[i].state != 0)) {
						this.world.sprites[i].state = 0;
						setUnitAction(i, this.world.sprites[i].state);
					}
				}

			}
			// Extra sprites sit just past spriteCount. Only their state is cleared; setUnitAction
			// is not called for them.
			for (i = this.world.spriteCount; i < this.world.spriteCount+GameTables.extraSprites; ++i) {
				if ((this.world.sprites[i].state != 0)) {
					this.world.sprites[i].state = 0;
				}
			}
			break;
		}

		case -50: {
			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].id == npcEvent.targets[n]) {
							this.world.sprites[i].x = this.world.sprites[i].homeX;
							this.world.sprites[i].y = this.world.sprites[i].homeY;
							this.world.sprites[i].state = 2;
							setUnitAction(i,
									this.world.sprites[i].state);
							break;
						}
					}
				}
			}
			break;
		}

		case -51: {

			if (npcEvent.targets != null) {
				for (int n = 0; n < npcEvent.targets.length; ++n) {
					for (i = 0; i < this.world.spriteCount; ++i) {
						if (this.world.sprites[i].id == npcEvent.targets[n]) {
							this.world.sprites[i].hp = npcEvent.values[n];
							break;
						}
					}
				}
			}
			break;
		}

		case -49:
			// Each pass adds exactly one level's worth of experience, then levels up while enough
			// is held, so value is the number of levels granted.
			for (i = 0; i < npcEvent.value; ++i) {
				PlayerData.experience[0] += PlayerData.expToNextLevel();
				while (PlayerData.experience[0] >= PlayerData.expToNextLevel()) {
					PlayerData.experience[0] -= PlayerData.expToNextLevel();
					PlayerData.levelUp((byte) 0);
				}
			}
			break;
		case -5: {

			flashTimer = 41;
			this.world.sprites[this.world.playerIndex].active = 1;

			attackStage = 0;

			break;
		}
		case -2:
			flashTimer = 43;
			break;
		case -1:
			return;
		default:
			// Types 1 to 24 mark the matching ItemTable entry with state 4; other unknown types do
			// nothing.
			if (npcEvent.type > 0 && npcEvent.type < 25) {
				ItemTable.entries[npcEvent.type].state = 4;
			}
		}
		// Status 1 becomes 2 and stops there; status 3 is reset to 0. Event type -1 returns
		// earlier and skips both.
		if (npcEvent.status == 1) {
			npcEvent.status = 2;
			return;
		}
		if (npcEvent.status == 3) {
			npcEvent.status = 0;
		}
	}

	/**
	 * Returns false without showing anything once the flag for this index is 0. Otherwise it
	 * clears the flag, shows the box and sets timer 55.
	 */
	public final boolean showMessage(int index) {
		if (PlayerData.achievementFlags[index] == 0) {
			return false;
		}
		PlayerData.achievementFlags[index] = 0;
		MessageBox.show(Strings.achievements[index],(byte)1,(short)index);
		this.attackRange=55;
		flashTimer = 55;
		return true;
	}

 /**
  * Performs a single PlayerData.levelUp for slot 0 and nothing else.
  */
 public static void flushSound() {
	PlayerData.levelUp((byte) 0);
}

 // Applies a hit-point change to a sprite and runs its hurt, death and health-threshold reactions.
 private void applyHealthChange(int spriteIndex, int delta, boolean silent) {
	// Certain unit-type ranges and every faction-1 sprite always take the full hurt reaction,
	// whatever the caller passed as silent.
	if ((world.sprites[spriteIndex].unitType > 35)&&(world.sprites[spriteIndex].unitType < 272)||(world.sprites[spriteIndex].unitType>=290)&&(world.sprites[spriteIndex].unitType<=294)||(world.sprites[spriteIndex].faction==1)) silent = false;
	if (world.sprites[spriteIndex].hp > 0) {
		final int playerIndex = world.playerIndex;
		// Health is clamped to 0..maxHp. Sprites already at 0 hp never reach this point, so a dead
		// sprite is never revived or killed twice.
		world.sprites[spriteIndex].hp = Math.max(0, Math.min(world.sprites[spriteIndex].maxHp, world.sprites[spriteIndex].hp + delta));

		if (delta <= 0) {
			if (!silent && world.sprites[spriteIndex].hp >= 1) {
				world.sprites[spriteIndex].recoverTime = world.sprites[spriteIndex].recoverDuration;
				if (!world.sprites[spriteIndex].hurt) {
					world.sprites[spriteIndex].hurt = true;
				}
				if ((world.sprites[spriteIndex].faction != 0 && world.sprites[spriteIndex].state != 23 && world.sprites[spriteIndex].state != 4
						|| world.sprites[spriteIndex].faction == 0 && world.sprites[spriteIndex].unitType != 290 && world.sprites[spriteIndex].unitType != 292)
						&& (spriteIndex == world.playerIndex && world.sprites[spriteIndex].action != 19 || spriteIndex != world.playerIndex)
						&& (world.sprites[spriteIndex].unitType != 273 || GameTables.mode != 1)) {
					setUnitAction(spriteIndex, (byte) 5);
				}
				if (((world.sprites[spriteIndex].unitType <= 35) || ((world.sprites[spriteIndex].unitType >= 272) && (world.sprites[spriteIndex].unitType <= 281)))
						&& spriteIndex != world.playerIndex) {
					// (direction << 1) - 1 maps direction 0 to -1 and 1 to +1. Knockback is
					// therefore 80 px along x and 20 px along y, to one side or the other.
					world.sprites[spriteIndex].knockX = world.sprites[spriteIndex].x + ((world.sprites[spriteIndex].getDirection() << 1) - 1) * 80;
					world.sprites[spriteIndex].knockY = world.sprites[spriteIndex].y + ((world.sprites[spriteIndex].getDirection() << 1) - 1) * 20;
				}
			} else {
				world.sprites[spriteIndex].recoverTime = world.sprites[spriteIndex].recoverDuration;
				if (spriteIndex == world.playerIndex && world.sprites[spriteIndex].action != 19 || spriteIndex != world.playerIndex || world.sprites[spriteIndex].hp < 1) {
					setUnitAction(spriteIndex, (byte) 11);
				}

				if (world.sprites[spriteIndex].unitType > 35
						&& (world.sprites[spriteIndex].unitType < 272 || world.sprites[spriteIndex].unitType > 281)
						&&(world.sprites[spriteIndex].unitType!=293)&&(world.sprites[spriteIndex].unitType!=294)) {
					if (world.sprites[spriteIndex].hp < 1 && world.sprites[spriteIndex].unitType == 54) {
						if ((world.sprites[spriteIndex].rank < 1 || world.sprites[spriteIndex].rank > 5) && world.sprites[spriteIndex].rank >= 6) {
							world.sprites[spriteIndex].getClass();
						}
					} else if (world.sprites[spriteIndex].hp < 1 && world.sprites[spriteIndex].unitType == 51
							&& world.sprites[spriteIndex].rank >= 1 && world.sprites[spriteIndex].rank <= 4) {
						spawnSprite(spriteIndex, (short) (world.sprites[spriteIndex].rank + 40), world.sprites[spriteIndex].x, world.sprites[spriteIndex].y, (short) 0, 0);
					}
				} else {
					if (spriteIndex != world.playerIndex && (world.sprites[spriteIndex].unitType<290||world.sprites[spriteIndex].unitType>294)) {
						if (world.sprites[spriteIndex].y > world.sprites[world.playerIndex].y - 20
								&& world.sprites[spriteIndex].y < world.sprites[world.playerIndex].y + 20) {
							if (world.sprites[spriteIndex].y < world.sprites[world.playerIndex].y - 8) {
								world.sprites[spriteIndex].targetX = -2;
							} else if (world.sprites[spriteIndex].y > world.sprites[world.playerIndex].y + 8) {
								world.sprites[spriteIndex].targetX = 2;
							} else {
								world.sprites[spriteIndex].targetX = 0;
							}
						} else {
							world.sprites[spriteIndex].targetX = 0;
						}
					}
					// Kills count only while the player is still alive, and only for unit types
					// from 6 up.
					if ((world.sprites[spriteIndex].hp < 1) && (world.sprites[spriteIndex].unitType >= 6) && (world.sprites[world.playerIndex].hp >= 1)) {
						killCount++;
						if ((world.sprites[spriteIndex].unitType >= 16) || (world.sprites[spriteIndex].rank > 1)) {
							bonus++;
						}
						messageCount += world.sprites[spriteIndex].experience;

						if (GameTables.doubleExp==1) {
							PlayerData.experience[0] += world.sprites[spriteIndex].experience<<1;
						} else {
							// Without double experience a percentage bonus is added: experience 50
							// with expBonus 20 gives 50 + 1000/100 = 60. Double experience gives
							// 100 and ignores expBonus.
							PlayerData.experience[0] += world.sprites[spriteIndex].experience+world.sprites[spriteIndex].experience*PlayerData.expBonus/100;
						}

						// Loops so one large gain can grant several levels, keeping the remainder
						// as carried-over experience.
						while (PlayerData.experience[0] >= PlayerData.expToNextLevel()) {
							PlayerData.experience[0] -= PlayerData.expToNextLevel();
							PlayerData.levelUp((byte) 0);
						}
					}
				}

				if ((world.sprites[spriteIndex].hp < 1)) {

					if ((world.sprites[spriteIndex].trail.type != -1) && (world.sprites[spriteIndex].trail.status == 1)
							&& matchesTypeFlag(world.sprites[spriteIndex].trail.condition, 2)) {
						final int targetIndex = findTargetIndex(world.sprites[spriteIndex].trail, -1, spriteIndex);
						applyEvent(world.sprites[spriteIndex].trail, targetIndex, spriteIndex);
					}
					// cooldown3 counts down once per death; music 0 starts on the death that takes
					// it to zero.
					if (this.cooldown3 > 0) {
						this.cooldown3--;
						if (this.cooldown3 == 0) {
							EffectPlayer.playMusic(0);
						}
					}
				}
			}

			// A trail condition from 30 to 90 is tested against remaining health as a whole
			// percentage, so hp 30 of maxHp 120 passes 25. This runs only on damage, after any
			// death handling.
			if ((world.sprites[spriteIndex].trail.condition >= 30) && (world.sprites[spriteIndex].trail.condition <= 90)
					&& (world.sprites[spriteIndex].trail.type != -1)
					&& (world.sprites[spriteIndex].trail.status == 1)
					&& matchesTypeFlag(world.sprites[spriteIndex].trail.condition, world.sprites[spriteIndex].hp * 100 / world.sprites[spriteIndex].maxHp)) {
				int targetIndex = findTargetIndex(
						world.sprites[spriteIndex].trail, -1, spriteIndex);
				applyEvent(world.sprites[spriteIndex].trail, targetIndex,
						spriteIndex);
				// busy stays true only when no imageData entry is positive and no other active
				// unit of type 6 to 35 is alive or has respawns left. Only then, with chargeActive
				// set, is a wave spawned.
				busy = true;
				for (int n = 0; n < imageData.length; ++n) {
					if (imageData[n] > 0) {
						busy = false;
						break;
					}
				}
				for (int n = 0; n < this.world.sprites.length; ++n) {
					if ((this.world.sprites[n] != null)
							&& ((spriteIndex != n))
							&& (this.world.sprites[n].state != 0)
							&& (this.world.sprites[n].unitType >= 6)
							&& (this.world.sprites[n].unitType <= 35) &&
							((this.world.sprites[n].hp > 0)||(this.world.sprites[n].respawns>0))) {
						busy = false;
						break;
					}
				}
				if ((chargeActive)
						&& (busy)) {
					// alertLevel is a byte, so it stops at 127 instead of wrapping to negative.
					if (alertLevel < 127) {
						alertLevel++;
					}
					this.spawnWave();
					busy = false;
				}

				// After a health-threshold trail has fired, nothing else runs for this hit.
				return;
			}
		}
	}
	}

	public final void activateObject(int itemIndex) {
		ItemTable.select(itemIndex);
		// The entry after itemIndex is the one set to state 2.
		ItemTable.entries[(itemIndex + 1)].state = 2;
		clearFlaggedItems();
	}
}
