import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds Actor notices: visible ones are drawn as text lines and aged each frame, dismissed ones
 * slide in beside the score, and both are removed by the rules below.
 */
public final class NoticeQueue
{
  Vector notices = new Vector();
  private int maxVisible = 5;
  private int baseX = 260;
  private int rowSpacing = 20;
  private int noticeColor = 16763904;
  
  public final void paint(Graphics g)
  {
    Enumeration be = notices.elements();
    int drawn = 0;
    int total = 0;
    g.setClip(0, 0, 240, 320);
    while (be.hasMoreElements())
    {
      Actor a;
      if (!(a = (Actor)be.nextElement()).dismissed)
      {
        total++;
        // Counts visible notices, capped at maxVisible.
        if (total > maxVisible)
        {
          total = maxVisible;
          break;
        }
      }
    }
    be = notices.elements();
    while (be.hasMoreElements())
    {
      Actor a;
      if (!(a = (Actor)be.nextElement()).dismissed)
      {
        g.setColor(noticeColor);
        // Stacked upward at the left edge: with 3 notices the lines sit at y 200, 220 and 240.
        RandomUtil.drawOutlinedText(g, a.text, 0, baseX - (total - drawn) * rowSpacing, 0, 16763904, 0);
        a.age++;
        drawn++;
        if (drawn >= maxVisible) {
          break;
        }
      }
    }
    be = notices.elements();
    char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    if (GameCanvas.screenId == -7) {
      while (be.hasMoreElements())
      {
        Actor a;
        if ((a = (Actor)be.nextElement()).dismissed)
        {
          // Leaves room for the icon image and the score digits; each digit is the strip width
          // divided by its 10 glyphs.
          int targetX = -15 - ImageBank.images[GameCanvas.font1ImageId].getWidth() - String.valueOf(BattleMenu.killExperience).length() * ImageBank.images[BattleMenu.comboDigitsImageId].getWidth() / digits.length;
          
          g.setClip(targetX + 240, 20, ImageBank.images[GameCanvas.font1ImageId].getWidth(), ImageBank.images[GameCanvas.font1ImageId].getHeight());
          g.drawImage(ImageBank.images[GameCanvas.font1ImageId], targetX + 240, 20 - ImageBank.images[GameCanvas.font1ImageId].getHeight() / 2, 20);
          RandomUtil.drawDigits(g, ImageBank.images[BattleMenu.comboDigitsImageId], 240 + ImageBank.images[GameCanvas.font1ImageId].getWidth() + a.slideX, 22, 0, 1, digits, String.valueOf(a.amount));
          if (!BattleMenu.paused)
          {
            a.slideX -= a.slideSpeed;
            if (a.slideX <= targetX) {
              a.slideX = targetX;
            } else {
              // Accelerates by 15 each frame until it reaches targetX.
              a.slideSpeed += 15;
            }
            if ((a.amount < GameCanvas.game.comboShown) && (a.slideX == targetX))
            {
              a.age++;
              if (a.age > 10) {
                a.age = 10;
              }
            }
          }
        }
      }
    }
    be = notices.elements();
    while (be.hasMoreElements())
    {
      Actor a;
      if ((a = (Actor)be.nextElement()).dismissed)
      {
        // Dismissed notices go once their amount exceeds comboShown or at age 5 unless it equals
        // comboShown; others go after maxAge painted frames.
        if ((a.amount > GameCanvas.game.comboShown) || ((a.age == 5) && (a.amount != GameCanvas.game.comboShown))) {
          notices.removeElementAt(notices.indexOf(a));
          // A removal shifts the next notice into this index, so the walk starts over.
          be = notices.elements();
        }
      }
      else if ((!a.dismissed) && (a.age > a.maxAge)) {
        notices.removeElementAt(notices.indexOf(a));
        be = notices.elements();
      }
    }
  }
  
  public final void addNotice(String text)
  {
    notices.addElement(new Actor(text));
  }
  
  public final void addTimedNotice(String text, int noticeMaxAge)
  {
    notices.addElement(new Actor(text, noticeMaxAge));
  }
}
