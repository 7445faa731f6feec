import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu {
    int frame;
    private GameCanvas gameConfig;
    World world;
    public static int[] slots = new int[4];

    public static byte mode;

    public static byte[] buffer;
    public static int counter = 0;

    public static byte[] backgroundImage;
    public static byte cursorStyle;

    public static byte[] arrowImage;
    public static byte[] barImageId;
    public static byte digitImageId;

    public static byte alertLevel;
    public static short cameraX;
    public static short cameraY;
    public static short cameraX2;
    public static short bonus;
    public static byte attackFlag;

    public static int frameIcon;
    public static int[] pageBuffer;

    public static int levelTag = 0;

    public static int barIcon = 0;

    public static int digitImage;
    private static int imageIndex;

    protected int attackRange;

    protected int nextState;

    public static short currentLevel;

    private int dialogueIndexA;

    private int dialogueIndexB;

    private int gaugeValue;

    private int menuCursor;

    private int menuX;

    public byte byteW;

    public int fillColor;

    public int attackPower;

    private byte busy2;

    private int[] dialogArgs;

    Vector eventQueue = new Vector();
    private byte dialogChoice = 0;
    public static int[] resultStats;
    private int fontHandle = -1;
    private int prevItemCol = -1;
    private int flashTimer = 0;
    private int listIndex = 0;
    private int[] listTypes;

    public final void paint(Graphics graphics) {
        switch (this.attackRange) {
            case 40: {
                // loading screen with a progress bar
                if (GameCanvas.selectedSlot >= 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xff0000);
                    // The red bar is drawn before the image so the image sits on top. Its left
                    // edge is 5 pixels inside the image's left edge (125 - w/2 against 120 - w/2).
                    graphics.fillRect(125 - Resources.images[imageIndex].getWidth() / 2, 166,
                            MathUtil.scale(this.gaugeValue, 145, this.world.total),
                            Resources.images[imageIndex].getHeight() / 2 + 1);
                    graphics.setClip(120 - Resources.images[imageIndex].getWidth() / 2, 160,
                            Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight());
                    graphics.drawImage(Resources.images[imageIndex], 120, 160, 17);
                    // Restore the full-screen clip so the text page is not confined to the image
                    // area.
                    graphics.setClip(0, 0, 240, 320);
                    GameCanvas.textBox.drawPage(graphics, 10, 180, 17, 0, true);
                    return;
                }
                // Only reached when selectedSlot is negative, so this test always holds.
                if (GameCanvas.selectedSlot < 0) {
                    this.drawWorld(graphics);
                    Painter.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.selectedSlot);
                }
                return;
            }
            case 41: {
                if (this.nextState == 41) {
                    this.drawWorld(graphics);
                    // Messages and the fade appear only while busy2 is zero or negative. Otherwise
                    // just the world is drawn.
                    if (this.busy2 <= 0) {
                        if (this.nextState == 41) {
                            this.drawMessages(graphics);
                        }
                        if (GameCanvas.selectedSlot != 0) {
                            Painter.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.selectedSlot);
                        }
                    }
                }
                return;
            }
            case 42: {
                if (GameCanvas.selectedSlot != 0) {
                    Painter.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.selectedSlot);
                }
                return;
            }
            case 43: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                boolean bl = GameCanvas.textBox.drawPage(graphics, 20, 60, 20, this.gameConfig.coins, false);
                // The label is drawn on the last page, or whenever drawPage returns true. Here
                // coins is a page index.
                if (this.gameConfig.coins >= GameCanvas.textBox.getPageCount() - 1 || bl) {
                    graphics.setClip(0, 0, 240, 320);
                    String string = "\u8fd4\u56de";
                    // The other label replaces the first while more pages remain.
                    if (this.gameConfig.coins < GameCanvas.textBox.getPageCount() - 1) {
                        string = "\u4e0b\u4e00\u9875";
                    }
                    graphics.drawString(string, 235, 315, 40);
                }
                return;
            }
            case 44: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                for (int i = 0; i < this.listTypes.length; ++i) {
                    // Rows are centred on y 160 using integer division: 3 items start at 140 (140,
                    // 160, 180), and 4 items start at 120.
                    graphics.drawString(Texts.menuOptions[this.listTypes[i]], 120, 160 - this.listTypes.length / 2 * 20 + i * 20, 17);
                }
                // frameCounter % 6 / 2 steps 0,0,1,1,2,2, moving the arrow 2 pixels back and forth
                // every 6 frames.
                Painter.drawArrow(graphics, 48 + GameCanvas.frameCounter % 6 / 2, 160 - this.listTypes.length / 2 * 20 + this.listIndex * 20 + 8, 40 + GameCanvas.frameCounter % 6 / 2, 160 - this.listTypes.length / 2 * 20 + this.listIndex * 20 - 7 + 8, 14, 0x562300, 0xffffff);
                return;
            }
            case 45: {
                // Any RuntimeException while drawing this screen, such as an out-of-range index
                // into the script arrays, just ends this frame's drawing.
                try {
                    int hintTypeId;
                    this.drawWorld(graphics);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setClip(0, 0, 240, 320);
                    int n = this.gameConfig.coins;
                    Graphics g2 = graphics;
                    Painter.drawPanel(graphics, GameCanvas.miscImageId, 0, 250, 240, 70, 2039593);
                    GameCanvas.textBox.setColor(0xffdc5e);
                    GameCanvas.textBox.drawPage(g2, 15, 320 - GameCanvas.lineHeight * 3 - 10, 20, n, true);
                    // The script entry's first value picks the card: 100 draws card 0, 101 draws
                    // card 2, 5 draws none, and any other value is used as the card id directly.
                    switch (DialogueData.scripts[this.dialogueIndexA][this.dialogueIndexB][0]) {
                        case 100: {
                            hintTypeId = 0;
                            break;
                        }
                        case 101: {
                            hintTypeId = 2;
                            break;
                        }
                        default: {
                            hintTypeId = -1;
                            if (DialogueData.scripts[this.dialogueIndexA][this.dialogueIndexB][0] == 5) break;
                            hintTypeId = DialogueData.scripts[this.dialogueIndexA][this.dialogueIndexB][0];
                        }
                    }
                    if (hintTypeId != -1) {
                        GameCanvas.drawCard(graphics, hintTypeId, 0, 270);
                    }
                    // The clip starts at 305 while the image top is at 305 minus half its height,
                    // so only the image's bottom half shows. Both shift by frameCounter % 6,
                    // bobbing it down 0 to 5 pixels.
                    if (this.gameConfig.coins < GameCanvas.textBox.getPageCount()) {
                        graphics.setClip(220, 305 + GameCanvas.frameCounter % 6, 240, Resources.images[GameCanvas.arrowImageId].getHeight() / 2);
                        graphics.drawImage(Resources.images[GameCanvas.arrowImageId], 220, 305 - Resources.images[GameCanvas.arrowImageId].getHeight() / 2 + GameCanvas.frameCounter % 6, 20);
                    }
                    return;
                } catch (RuntimeException ex) {
                    return;
                }
            }
            case 46:
            case 55: {
                // With no attack fade and byteW 2, the whole screen is a flat fillColor and
                // nothing else is drawn.
                if (this.attackPower == 0 && this.byteW == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(0, 0, 240, 320);
                    return;
                }
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                this.drawMessages(graphics);
                // The colour fade is drawn first and the black selectedSlot fade last, so the
                // black fade always covers it.
                if (this.attackPower != 0) {
                    Painter.drawFade(graphics, 0, 0, 240, 320, this.fillColor, this.attackPower);
                }
                if (GameCanvas.selectedSlot != 0) {
                    Painter.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.selectedSlot);
                }
                return;
            }
            case 47: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                // The frame grows by 30 pixels when a choice row is shown below the text.
                Painter.drawFrame(graphics, GameCanvas.bg1ImageId, 0, 86, 240, 136 + (this.dialogChoice > 0 ? 30 : 0));
                if (this.dialogChoice > 0) {
                    // yes / no choice with the selected answer highlighted
                    graphics.setClip(0, 0, 240, 320);
                    int textY = 237 - GameCanvas.lineHeight / 2;
                    int charWidth = GameCanvas.smallFont.charWidth('\u662f');
                    int lineHeight = GameCanvas.lineHeight;
                    graphics.setColor(0xffffff);
                    // The box starts 5 pixels left of the chosen character: x 65 for choice 1 and
                    // x 165 otherwise. It is charWidth + 10 wide, leaving 5 pixels on each side.
                    graphics.fillRect(120 + (this.dialogChoice == 1 ? -50 : 50) - 5, textY - 1, charWidth + 10, lineHeight + 2);
                    graphics.setColor(0);
                    graphics.drawString("\u662f", 70, textY, 20);
                    graphics.drawString("\u5426", 170, textY, 20);
                }
                graphics.setClip(24, 96, 192, 116);
                if (GameCanvas.textBox.getPageCount() > 1) {
                    // scroll the text upwards and wrap around
                    this.gameConfig.coins += 2;
                    if (this.gameConfig.coins > GameCanvas.textBox.getHeight() + 10) {
                        this.gameConfig.coins = -116;
                    }
                    GameCanvas.textBox.draw(graphics, 24, 96 - this.gameConfig.coins);
                } else {
                    GameCanvas.textBox.draw(graphics, 24, 96);
                }
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 1);
                return;
            }
            case 48: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setFont(GameCanvas.font);
                graphics.setColor(0xffffff);
                // The highlight is inset 2 pixels inside the selected row. Item i sits at 48 +
                // cursor2 * (i + 1), so row 0 starts one row height below 48.
                graphics.fillRect(this.menuX + 2, 48 + GameCanvas.cursor2 * (this.menuCursor + 1) + 2, GameCanvas.cursor.width - 4, GameCanvas.cursor2 - 4);
                graphics.setColor(0);
                for (int i = 0; i < GameCanvas.cursor.count; ++i) {
                    TextRenderer.drawItem(graphics, GameCanvas.cursor.items[i].labels[0], this.menuX + 4, 48 + GameCanvas.cursor2 * (i + 1), this.dialogArgs[0], GameCanvas.cursor2, 17, i == this.menuCursor);
                }
                if (GameCanvas.selectedSlot != 0) {
                    Painter.drawFade(graphics, 0, 0, 240, 320, 0, GameCanvas.selectedSlot);
                }
                return;
            }
            case 50: {
                // result screen
                Painter.drawPanel(graphics, GameCanvas.miscImageId, 10, 40, 220, 220, 2039593);
                String string;
                // currentLevel 1 uses the second-to-last title, and other levels index by bootStep
                // - 1, so bootStep must be at least 1. allCleared overrides both with the last
                // title.
                if (currentLevel == 1) {
                    string = Texts.resultTitles[Texts.resultTitles.length - 2];
                } else {
                    string = Texts.resultTitles[GameCanvas.bootStep - 1];
                }
                if (Progress.allCleared) {
                    string = Texts.resultTitles[Texts.resultTitles.length - 1];
                }
                graphics.setColor(0xb8f7ff);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(string, 120, 50, 17);
                // One more row appears every 5 ticks of flashTimer. The number shows from 25 and
                // the prompt from 30.
                for (int row = 0; row < Math.min(Texts.resultLabels.length, this.flashTimer / 5); ++row) {
                    graphics.drawString(Texts.resultLabels[row], 60, 90 + row * 30, 17);
                    // The clip begins at the image's midpoint, so only the bottom half of this
                    // image is visible in each row.
                    graphics.setClip(120, 103 + row * 30, Resources.images[GameCanvas.misc4ImageId].getWidth(), Resources.images[GameCanvas.misc4ImageId].getHeight() / 2);
                    graphics.drawImage(Resources.images[GameCanvas.misc4ImageId], 120, 103 + row * 30 - Resources.images[GameCanvas.misc4ImageId].getHeight() / 2, 20);
                    graphics.setClip(0, 0, 240, 320);
                    // Row 0 counts inversely: a stat of 30 gives (100 - 30) / 20 = 3 icons, and
                    // anything above 100 gives 0. Other rows cap at 100, so 85 gives 4 and 250
                    // gives 5.
                    int iconCount = row == 0 ? (100 - resultStats[0] < 0 ? 0 : (100 - resultStats[0]) / 20) : Math.min(resultStats[row], 100) / 20;
                    // At least one icon is always drawn, even when the count is 0.
                    int shown = Math.max(iconCount, 1);
                    for (int icon = 0; icon < shown; ++icon) {
                        graphics.drawImage(Resources.images[this.gameConfig.difficultyImageId], 110 + Resources.images[this.gameConfig.difficultyImageId].getWidth() * icon, 93 + row * 30, 20);
                    }
                }
                // prevItemCol and fontHandle start at -1 and must hold valid image indices before
                // this screen is painted.
                graphics.drawImage(Resources.images[this.prevItemCol], 120, 193, 17);
                // As in the rows above, only the bottom half of this image falls inside the clip.
                graphics.setClip(77, 194, Resources.images[this.fontHandle].getWidth(), Resources.images[this.fontHandle].getHeight() / 2);
                graphics.drawImage(Resources.images[this.fontHandle], 77, 194 - Resources.images[this.fontHandle].getHeight() / 2, 20);
                if (this.flashTimer >= 25) {
                    char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
                    Painter.drawNumber(graphics, Resources.images[GameCanvas.number2ImageId], 125, 198, 0, 1, digits, String.valueOf(GameCanvas.lastStage));
                }
                // The prompt blinks, visible while frameCounter % 6 is 3, 4 or 5.
                if (this.flashTimer >= 30 && GameCanvas.frameCounter % 6 > 2) {
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 223, 17);
                }
                return;
            }
            case 52: {
                GameCanvas.drawTiledBackground(graphics, 0, 320);
                for (int i = 0; i < ((Object[]) null).length; ++i) {
                    graphics.setColor(0);
                    graphics.fillRect(((short[]) null)[0], ((short[]) null)[1] + 30, ((short[]) null)[2], ((short[]) null)[3]);
                    if (mode == i) {
                        graphics.setColor(9305974);
                    } else if (buffer[i] > 9) {
                        graphics.setColor(16766548);
                    } else {
                        graphics.setColor(7949098);
                    }
                    graphics.fillRect(((short[]) null)[0] + 2, ((short[]) null)[1] + 2 + 30, ((short[]) null)[2] - 4, ((short[]) null)[3] - 4);
                }
                for (int i = 0; i < ((Object[]) null).length; ++i) {
                    graphics.setColor(16766548);
                    graphics.fillRect(((short[]) null)[0], ((short[]) null)[1] + 30, ((short[]) null)[2], ((short[]) null)[3]);
                }
                // colour legend
                int[] arrn = new int[]{9305974, 16766548, 7949098};
                // Each legend entry is a 10-pixel swatch with its label 12 pixels right. The next
                // entry starts after the label plus 5 pixels.
                int n = 12;
                for (int i = 0; i < 3; ++i) {
                    graphics.setColor(arrn[i]);
                    graphics.fillRect(n, 200, 10, 10);
                    graphics.setColor(0xffffff);
                    graphics.drawString(Texts.legendLabels[i], n + 12, 205 - GameCanvas.lineHeight / 2, 20);
                    n += 12 + GameCanvas.smallFont.stringWidth(Texts.legendLabels[i]) + 5;
                }
                Painter.drawFrame(graphics, GameCanvas.bg1ImageId, 0, 214, 240, 106);
                graphics.setClip(20, 224, 200, 80);
                if (GameCanvas.textBox.getPageCount() > 1) {
                    // Same wrap as the dialog case: -80 places the text at 224 + 80 = 304, the
                    // bottom of this 80-pixel clip.
                    this.gameConfig.coins += 2;
                    if (this.gameConfig.coins > GameCanvas.textBox.getHeight() + 10) {
                        this.gameConfig.coins = -80;
                    }
                    GameCanvas.textBox.draw(graphics, 20, 224 - this.gameConfig.coins);
                } else {
                    GameCanvas.textBox.draw(graphics, 20, 224);
                }
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 2);
                return;
            }
            case 53: {
                GameCanvas.drawTiledBackground(graphics, 0, 320);
                graphics.setColor(0xffffff);
                graphics.drawString(Texts.summaryLabels[1], 54, 80, 20);
                // alertLevel is stored from zero and shown from one. Anchor 24 right-aligns the
                // values at x 184.
                graphics.drawString(alertLevel + 1 + "", 184, 80, 24);
                graphics.drawString(Texts.summaryLabels[2], 54, 106, 20);
                graphics.drawString("" + cameraX2, 184, 106, 24);
                graphics.drawString(Texts.summaryLabels[3], 54, 132, 20);
                graphics.drawString("" + bonus, 184, 132, 24);
                GameCanvas.drawButton(graphics, 0, 216, 320, (byte) 1);
                return;
            }
            case 54: {
                this.drawWorld(graphics);
                return;
            }
            case 59:
            case 60:
            case 61: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                GameCanvas.textBox.drawPage(graphics, 20, 60, 20, -1, true);
                GameCanvas.drawButton(graphics, 0, 216, 318, (byte) 1);
                GameCanvas.drawButton(graphics, 0, 216, 318, (byte) 2);
                return;
            }
            default:
                break;
        }
    }
}
