/*
 * Holds a MIDP Image so that drawing code passes ImageWrapper values and GraphicsWrapper can
 * unwrap them.
 */
import javax.microedition.lcdui.Image;

public class ImageWrapper
   {
      Image image;

      protected ImageWrapper(Image image)
      {
         this.image = image;
      }

      public int getWidth()
      {
         return image.getWidth();
      }

      public int getHeight()
      {
	      return image.getHeight();
      }

      public void getRGB(final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height)
      {
	       image.getRGB(rgbData, offset, scanlength, x, y, width, height);
      }

      boolean hasGraphics;

      public GraphicsWrapper createGraphics()
      {
         // This returns null unless hasGraphics has been set; this class never sets it.
         if (!hasGraphics)
            return null;
         return new GraphicsWrapper(this);
      }
   }
