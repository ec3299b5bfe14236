/*
 * Pairs a numeric id with an image for MainCanvas's image cache.
 */
import javax.microedition.lcdui.Image;

public class ImageCacheEntry{
  public int id;
  public Image image;

  public ImageCacheEntry(MainCanvas source, int index, Image img){
    this.id = index;
    this.image = img;
  }
}
