import javax.microedition.lcdui.Graphics;

/**
 * One of the world's 20 floating-effect slots: a damage number or a short text rising from a
 * unit, or a one-shot sprite animation. active is nonzero while the slot is drawn and life while
 * it is updated; both return to 0 when the effect ends.
 */
public final class EffectSlot
{
  private World world;
  public int active;
  public int life;
  public int type;
  public int stage;
  public int speedX;
  public int speedY;
  private int x;
  private int y;
  private String text;
  private int color;
  private int typeIndex;
  private int animIndex;
  private int frame;
  
  EffectSlot(World world)
  {
    this.world = world;
  }
  
  /**
   * A damage number over the unit at index target; style 1 (a critical hit) is yellow.
   */
  public final void spawn(int target, int value, int style)
  {
    spawnText(target, String.valueOf(value), style == 1 ? 0xFFFF00 : 0xFF0000);
  }
  
  /**
   * A text over the unit at index target that rises for 15 frames.
   */
  public final void spawnText(int target, String text, int color)
  {
    this.text = text;
    this.color = color;
    type = -1;
    x = world.sprites[target].posX;
    y = world.sprites[target].posY - world.sprites[target].getHeight();
    speedX = 0;
    speedY = -2;
    stage = 0;
    life = 15;
    active = 1;
  }
  
  /**
   * Plays animation anim of a sprite type once at x, y. Type 160 travels sideways, to the right
   * for the odd animations (facing 0) and to the left for the even ones.
   */
  public final void spawnSprite(short type, int anim, int x, int y)
  {
    this.type = type;
    this.x = x;
    this.y = y;
    typeIndex = world.spriteData.indexOfType(type);
    animIndex = world.spriteData.indexOfAnimation(typeIndex, anim);
    speedX = type == 160 ? ((anim & 1) == 1 ? 6 : -6) : 0;
    speedY = 0;
    stage = 0;
    frame = 0;
    life = 1;
    active = 1;
  }
  
  public final void update()
  {
    x += speedX;
    y += speedY;
    stage++;
    if (type == -1)
    {
      life--;
    }
    else
    {
      // The animation has ended once its frame number wraps back.
      int next = world.spriteData.frameAt(typeIndex, animIndex, (short) stage);
      if (next < frame)
      {
        life = 0;
      }
      frame = next;
    }
    if (life == 0)
    {
      active = 0;
    }
  }
  
  public final void draw(Graphics graphics, int cameraX, int cameraY)
  {
    if (type == -1)
    {
      graphics.setColor(color);
      graphics.drawString(text, x - cameraX, y - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    else
    {
      world.spriteData.drawFrame(graphics, x - cameraX, y - cameraY, typeIndex, animIndex, (short) frame);
    }
  }
}
