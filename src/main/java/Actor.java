/**
 * One notice of NoticeQueue. A text notice shows its text until it has been painted maxAge times;
 * a count notice (dismissed) slides its amount in beside the score.
 */
public final class Actor
{
  /** Colour of the highlighted texts shown above a sprite (BattleMenu.addText). */
  public static final int textColor = 16776960;
  String text;
  int age;
  int maxAge;
  boolean dismissed;
  int amount;
  int slideX;
  int slideSpeed;
  
  public Actor(String s)
  {
    this(s, 30);
  }
  
  public Actor(String s, int noticeMaxAge)
  {
    text = s;
    maxAge = noticeMaxAge;
  }
  
  public Actor(short count)
  {
    amount = count;
    dismissed = true;
  }
}
