/**
 * Holds a string, its width of 20 per character plus 10 for an odd length (3 characters give 70),
 * a kind and a tag.
 */
final class TextItem
{
  String text;
  int width;
  int scrollOffset;
  byte kind = 0;
  public int tag = -1;
  
  public TextItem(String s)
  {
    setText(s);
  }
  
  private void setText(String s)
  {
    text = s;
    width = ((short)(this.text.length() * 20 + (this.text.length() % 2 == 0 ? 0 : 10)));
    scrollOffset = 0;
  }
  
  public TextItem(String s, byte itemKind, int itemTag)
  {
    setText(s);
    kind = itemKind;
    tag = itemTag;
  }
}
