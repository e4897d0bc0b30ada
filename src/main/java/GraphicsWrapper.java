/*
 * Wraps a MIDP Graphics so drawing code calls one type, whether it targets the screen or an
 * ImageWrapper's image. Most methods forward directly to the wrapped Graphics. The font methods
 * set a native font from MidpUtil.fonts before drawing, unlike BitmapFont, which blits glyph
 * images.
 */
import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper
   {
      /**
       * These bit values equal the MIDP Graphics anchor constants, so anchors built from them can
       * be passed straight to Graphics calls and tested bitwise, as BitmapFont does.
       */
      public static final int LEFT        = 1<<2;
	    public static final int RIGHT       = 1<<3;
      public static final int TOP         = 1<<4;
	    public static final int BOTTOM      = 1<<5;
      public static final int HCENTER     = 1<<0;
	    public static final int VCENTER     = 1<<1;
      /**
       * This field is package-visible and reassigned by GameCanvas2.paint through
       * MidpUtil.graphicsWrapper, so one wrapper can switch targets between frames.
       */
      Graphics graphics;
      private ImageWrapper sourceImage;

	    protected GraphicsWrapper()
	    {
	    }


	    protected GraphicsWrapper(Graphics graphics)
	    {
		      this.graphics = graphics;
	    }


	    /**
	     * Drawing goes into the wrapped image, which getSourceImage then returns; the other
	     * constructors leave it null.
	     */
	    protected GraphicsWrapper(ImageWrapper image)
	    {
		      sourceImage = image;
		      graphics = image.image.getGraphics();
	    }


	    public ImageWrapper getSourceImage()
	    {
		      return sourceImage;
	    }


      public int getClipX()
      {
         return graphics.getClipX();
      }


      public int getClipY()
      {
         return graphics.getClipY();
      }

      public int getClipWidth()
      {
	      return graphics.getClipWidth();
      }


      public int getClipHeight()
      {
	      return graphics.getClipHeight();
      }

      public int getTranslateX()
      {
	      return graphics.getTranslateX();
      }


      public int getTranslateY()
      {
	      return graphics.getTranslateY();
      }


      public void drawImage(ImageWrapper image, int x, int y, int anchor)
      {
         graphics.drawImage(image.image, x, y, anchor);
      }

      public void drawRegion(ImageWrapper image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
      {
	      graphics.drawRegion(image.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
      }

      public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
      {
	      graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
      }


      public void setColor(int RGB)
      {
         graphics.setColor(RGB);
      }

      public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
      {
         graphics.drawArc(x, y, width, height, startAngle, arcAngle);
      }

      public void drawLine(int x1, int y1, int x2, int y2)
      {
	      graphics.drawLine(x1, y1, x2, y2);
      }

      public void drawRect(int x, int y, int width, int height)
      {
         graphics.drawRect(x, y, width, height);
      }

      public void fillRect(int x, int y, int width, int height)
      {
         graphics.fillRect(x, y, width, height);
      }

      public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
      {
         graphics.fillArc(x, y, width, height, startAngle, arcAngle);
      }

      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
      {
	      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
      }

      public void setClip(int x, int y, int width, int height)
      {
	      graphics.setClip(x, y, width, height);
      }

      public void translate(int x, int y)
      {
	      graphics.translate(x, y);
      }

      public void drawFontString(int font,String str, int x, int y, int anchor)
      {
	       // Each call sets the font first, so the font choice stays on the Graphics after this
	       // returns.
	       graphics.setFont(MidpUtil.fonts[font]);
	       graphics.drawString(str, x, y, anchor);
      }

      public void drawFontChars(int font,char[] data, int offset, int length, int x, int y, int anchor)
      {
	       graphics.setFont(MidpUtil.fonts[font]);
	       graphics.drawChars(data, offset, length, x, y, anchor);
      }

   }
