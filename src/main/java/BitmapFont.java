/*
 * Renders text from bitmap font pages. load reads each font's page images, a character remap table
 * and tagged per-font metrics from a DataReader into parallel static arrays indexed by font
 * number. drawChars then turns each character into a glyph index, clips to that glyph's 5-byte
 * record and blits the page, sometimes with an accent glyph on top. selectFontForLocale sets the
 * active upper and lower letter ranges that the index mapping depends on, and charAdvance repeats
 * most of that mapping to measure widths. All state is static and shared by every caller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
   /**
    * Number of font slots; it is read first in load and sizes every per-font array.
    */
   public static int count;
	 private static ImageWrapper[] pages;
	 /**
	  * Run length per slot, filled by MathUtil.loadFrame; both loading loops step past repeats[i]
	  * slots at a time.
	  */
	 private static byte[] repeats;

	 // Unicode character ranges
	 private static final int LATIN_UPPER_START = 65,     LATIN_UPPER_END = 90;
	 private static final int LATIN_LOWER_START = 97,     LATIN_LOWER_END = 122;
	 private static final int CYRILLIC_UPPER_START = 1040, CYRILLIC_UPPER_END = 1071;
	 private static final int CYRILLIC_LOWER_START = 1072, CYRILLIC_LOWER_END = 1103;
	 private static final int GREEK_UPPER_START = 913,    GREEK_UPPER_END = 937;
	 private static final int GREEK_LOWER_START = 945,    GREEK_LOWER_END = 969;

	 // Active character range
	 private static int upperStart = LATIN_UPPER_START;
	 private static int upperEnd   = LATIN_UPPER_END;
	 private static int lowerStart = LATIN_LOWER_START;
	 private static int lowerEnd   = LATIN_LOWER_END;

	 /**
	  * Each span is end minus start, so 26 Latin capitals give upperSpan 25. Capitals take glyph
	  * indices 0..upperSpan and small letters follow from upperSpan+1, so 'a' is 26 and 'z' is 51.
	  * The spans must be recomputed whenever the bounds change.
	  */
	 private static int upperSpan  = upperEnd - upperStart;
	 private static int lowerSpan  = lowerEnd - lowerStart;
	 /**
	  * totalSpan+2 is the number of letter glyphs in a mixed-case font, 52 for Latin, so glyphs
	  * for glyphChars start there.
	  */
	 private static int totalSpan  = upperSpan + lowerSpan;

	 // Special characters
	 private static final int SPACE_CHAR  = ' ';   // 32
	 private static final int NBSP_CHAR   = 160;   // non-breaking space
	 private static final int SLOT_0 = 0;
	 private static final int SLOT_1 = 1;
	 private static final int SLOT_2 = 2;
	 private static final int SLOT_3 = 3;
	 private static final int SLOT_4 = 4;
	 private static final int SLOT_5 = 5;

	 /**
	  * Parallel by position: a character at position j of mapFrom is replaced by mapTo.charAt(j),
	  * and mapOffsets[j] picks an accent to draw over it, with 0 meaning none.
	  */
	 private static String mapFrom;
	 private static String mapTo;
	 private static byte[] mapOffsets;
	 /**
	  * Extra characters per font; the one at position j uses the glyph record j places after the
	  * letter glyphs.
	  */
	 private static String[] glyphChars;
   private static byte[] kerning;
   private static byte[] lineHeight;
   private static byte[] extraX;
   private static byte[] extraY;
   private static byte[] baseline;
   /**
    * Per font, 5-byte records: unsigned source x and y in the page, then width, height and y
    * offset. The last ten records serve as accent glyphs.
    */
   private static byte[][] glyphData;
   /**
    * True when a font holds only capital glyphs; small letters are folded to capitals and the
    * lower range is not looked up.
    */
   private static boolean[] uppercase;
   private static boolean[] bold;
   private static byte[] spaceWidth;
   public static byte[] letterSpacing;
   /** Current font suffix (e.g. "/font__el") to avoid unnecessary reloads */
   public static String currentFontSuffix;

   /**
    * Select font path suffix and active Unicode ranges for current locale.
    * @return true if the font path changed
    */
   public static boolean selectFontForLocale() {
     // The language code is compared in lower case, and any code other than "el" or "ru" gets the
     // Latin ranges.
     String lang = GameCanvas.langCodes[GameCanvas.langIndex].toLowerCase();
     String suffix;
     if (lang.equals("el")) {
       suffix = "/font__el";
       upperStart = GREEK_UPPER_START; upperEnd = GREEK_UPPER_END;
       lowerStart = GREEK_LOWER_START; lowerEnd = GREEK_LOWER_END;
     } else if (lang.equals("ru")) {
       suffix = "/font__ru";
       upperStart = CYRILLIC_UPPER_START; upperEnd = CYRILLIC_UPPER_END;
       lowerStart = CYRILLIC_LOWER_START; lowerEnd = CYRILLIC_LOWER_END;
     } else {
       suffix = "/font";
       upperStart = LATIN_UPPER_START; upperEnd = LATIN_UPPER_END;
       lowerStart = LATIN_LOWER_START; lowerEnd = LATIN_LOWER_END;
     }
     upperSpan  = upperEnd - upperStart;
     lowerSpan  = lowerEnd - lowerStart;
     totalSpan  = upperSpan + lowerSpan;
     // check if font suffix changed
     boolean changed = !suffix.equals(currentFontSuffix);
     // drop all current font images
     if(changed && pages != null && pages.length > 0) {
       for(int i = pages.length - 1; i > -1; i--) {
         pages[i] = null;
       }
     }
     // The suffix is stored even when it is unchanged, so a repeat call for the same locale
     // returns false.
     currentFontSuffix = suffix;
     return changed;
   }

 public static void load(DataReader data)
 {
     // This call is made for its side effect of setting the active ranges; its returned flag is
     // ignored.
     selectFontForLocale();
    count = data.readShort();
    pages = new ImageWrapper[count];
    repeats = new byte[count];

    for (int i=0; i<count; i+=repeats[i])
      MathUtil.loadFrame(data, pages, repeats, i, -1);

	// The read order must match the stream exactly: remap strings, offset count and bytes, then a
	// short that is discarded, as is the short after the arrays.
	mapFrom = data.readUTF();
	mapTo = data.readUTF();
	mapOffsets = new byte[data.readShort()];

	if (mapOffsets.length > 0)
	 data.readFully(mapOffsets);

	data.readShort();
	glyphChars = new String[count];
	lineHeight = new byte[count];
	kerning = new byte[count];
	extraX = new byte[count];
	extraY = new byte[count];
	baseline = new byte[count];
	uppercase = new boolean[count];
	bold = new boolean[count];
	glyphData = new byte[count][];
	letterSpacing = new byte[count];
	spaceWidth = new byte[count];
	data.readShort();

	for (int i=0; i<count; i++)
	{
	 // The run length is kept here because the copy loop below both uses it and advances i.
	 int repeat = repeats[i];
	 glyphChars[i] = data.readUTF();
	 uppercase[i] = false;
	 glyphData[i] = null;
	 letterSpacing[i] = 0;
   // m tagged properties follow. Each is a tag byte and its payload, applied in stream order, and
   // a tag outside 0..8 consumes only its tag byte.
   int m = data.readShort();

	 while(--m >= 0) {
     switch (data.readByte()) {
       case 0:
       uppercase[i] = data.readBoolean();
       break;

       case 1:
       short len = data.readShort();
       glyphData[i] = new byte[len];
       if (len > 0)
       data.readFully(glyphData[i]);

       // The default line height is glyph 0's height plus its y offset, so height 12 and offset 2
       // give 14. This needs a record of at least 5 bytes, and a later tag 4 overrides it.
       lineHeight[i] = (byte)(glyphData[i][3] + glyphData[i][4]);
       break;

       case 2:
       letterSpacing[i] = data.readByte();
       break;

       case 3:
       baseline[i] = data.readByte();
       break;

       case 4:
       lineHeight[i] = data.readByte();
       break;

       case 5:
       extraX[i] = data.readByte();
       break;

       case 6:
       extraY[i] = data.readByte();
       break;

       case 7:
       bold[i] = data.readByte()!= 0;
       break;

       case 8:
       spaceWidth[i] = data.readByte();
       break;
     }
   }

	 // A non-positive space width falls back to glyph 0's width byte, which requires that tag 1
	 // was read.
	 if (spaceWidth[i]<=0)
	  spaceWidth[i] = glyphData[i][2];

	 // A run of 3 fills slots i, i+1 and i+2 from one stream record, sharing the same glyph array.
	 // Advancing i here makes the for loop resume after the run.
	 while (repeat > 1) {
     i++;
     glyphChars[i] = glyphChars[i-1];
     lineHeight[i] = lineHeight[i-1];
     kerning[i] = kerning[i-1];
     uppercase[i] = uppercase[i-1];
     glyphData[i] = glyphData[i-1];
     letterSpacing[i] = letterSpacing[i-1];
     spaceWidth[i] = spaceWidth[i-1];
     extraX[i] = extraX[i-1];
     extraY[i] = extraY[i-1];
     baseline[i] = baseline[i-1];
     bold[i] = bold[i-1];
     repeat--;
   }
  }
 }

   public static void drawChars(int font, char[] characters, int offset, int len, int x, int y, int anchor)
   {
      GraphicsWrapper g = MidpUtil.getGraphics();
      int c = 0;
      // An out-of-range font draws nothing.
      if (glyphData != null && font < glyphData.length)
      {
        ImageWrapper page = pages[font];
        byte vx = extraX[font];
        byte vy = extraY[font];
        byte vb = baseline[font];
        boolean fontUpper = uppercase[font];
        // The number of glyph records; accents use the final ten records.
        int glyphEnd = glyphData[font].length / 5;
        if ((anchor & GraphicsWrapper.RIGHT) != 0)
        {
         x -= measureChars(font, characters, 0, len);
        }
        else if ((anchor & GraphicsWrapper.HCENTER) != 0)
        {
          x -= measureChars(font, characters, 0, len)>>1;
        }

        // BOTTOM moves up one line height. VCENTER and TOP add the height byte of the last record,
        // since (glyphEnd-10)+9 equals glyphEnd-1, plus the baseline. With glyphEnd 100 that is
        // byte 99*5+3 = 498.
        if ((anchor & GraphicsWrapper.BOTTOM) != 0)
          y -= lineHeight[font];
        else if ((anchor & GraphicsWrapper.VCENTER) != 0)
          y = (y - (lineHeight[font]>>1))+(glyphData[font][(((glyphEnd-10)+9)*5)+3]+vb);
        else if ((anchor & GraphicsWrapper.TOP) != 0)
          y += (glyphData[font][(((glyphEnd-10)+9)*5)+3]+vb);

        // The saved clip is used to cull glyphs vertically and is restored after the loop.
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        int currentAnchor = Graphics.TOP | Graphics.LEFT;
        int dy = 0;
        int index = 0;
        byte b = spaceWidth[font];
        int sp = b;
        int hh = lineHeight[font];
        int i = 0;
        byte ls = letterSpacing[font];
        // This is the first glyphChars glyph index: 52 for Latin when mixed case, or lowerSpan+1
        // (26) in capital-only fonts, right after the capitals.
        int repNum = totalSpan + 2;
        if (fontUpper)
          repNum = lowerSpan + 1;

        for ( i = offset, c = offset + len; i < c; i++)
        {
         char chr = characters[i];
         // In ru or el, Latin small letters are always folded. For example, 'b' 98 + 1040 - 1072 =
         // 66, which is 'B'.
         if (fontUpper && ((chr >= upperStart && chr <= upperEnd) || (chr >= lowerStart && chr <= lowerEnd) || (lowerStart != LATIN_LOWER_START && chr >= 'a' && chr <= 'z')))
         {
         chr = toUpperCase(chr);
         }
         else if (lowerStart != LATIN_LOWER_START && chr >= 'a' && chr <= 'z')
         {
         chr = toUpperCase(chr);
         }

         byte n = 0;
         boolean upperChar = chr >= upperStart && chr <= upperEnd;
         boolean lowerChar = false;
         if(!upperChar && !fontUpper) {
           lowerChar = chr >= lowerStart && chr <= lowerEnd;
         }
         if (!upperChar && !lowerChar)
         {
           // An unmatched character keeps n = 0 and draws glyph 0, as measuring does.
           int i2 = mapFrom.length();
           int j = 0;
           while(j < i2) {
             if (mapFrom.charAt(j) == chr) {
               chr = mapTo.charAt(j);
               // n keeps the accent selected by this remap entry.
               n = mapOffsets[j];

               if (fontUpper)
               {
                 chr = toUpperCase(chr);
               }
               break;
            }
          j++;
        }


        // The character is reclassified after remapping so that a mapped base letter gets its
        // letter glyph.
        upperChar = chr >= upperStart && chr <= upperEnd;
        lowerChar = false;
        if(!upperChar && !fontUpper) {
          lowerChar = chr >= lowerStart && chr <= lowerEnd;
        }
      }

      if (upperChar) {
        index = chr - upperStart;
      } else if (lowerChar) {
        index = chr - lowerStart + upperSpan + 1;
        // A plain 'i' gets accent 10. The accent test below skips it for fonts 0 and 1, so only
        // other fonts draw it.
        if (chr == 'i' && n == 0) {
          n = 10;
        }
      } else if (chr == ' ' || chr == NBSP_CHAR) {
        // Space and code 160 only advance the pen and draw nothing.
        x += b + ls;
        continue;
      } else {
        index = 0;
        int i2 = glyphChars[font].length();
        char otherCase = chr;
        // In capital-only fonts, four code points also match a paired one; for example, 231 also
        // matches a 199 entry.
        if (fontUpper) {
          if (chr == 231) {
            otherCase = 199;
          } else if (chr == 261) {
            otherCase = 260;
          } else if (chr == 281) {
            otherCase = 280;
          } else if (chr == 322) {
            otherCase = 321;
          }
        }

        for (int j=0; j < i2; j++) {
          char ch = glyphChars[font].charAt(j);
          if (ch == chr || (fontUpper && ch == otherCase)) {
            index = j + repNum;
            break;
          }
        }
      }

      int pos = index * 5;
      int rx = glyphData[font][pos++] & 0xFF;
      int ry = glyphData[font][pos++] & 0xFF;
      byte iw = glyphData[font][pos++];
      byte ih = glyphData[font][pos++];
      byte iy = glyphData[font][pos];

      // The glyph is drawn only if its top is at or above the saved clip's bottom and y is not
      // above the clip's top. The page is offset so that pixel (rx, ry) lands at (x, y+iy).
      if (y + iy <= oldY + oldH && y >= oldY)
      {
        g.setClip(x, y + iy, iw, ih);
        g.drawImage(page, x - rx, y - ry + iy, currentAnchor);
      }

      // accent glyph drawn on top of the base glyph
      if (n > 0 && (n != 10 || chr != 'i' || (font != 0 && font != 1)))
      {
        // The accent x starts at the glyph centre, or at its right edge for n 2. Decrementing n
        // above 1 means n 1 and 2 both read record glyphEnd-9, while n 10 reads glyphEnd-1.
        int accentX = iw >> 1;
        int accentY = iy;
        if (n == 2)
            accentX += iw >> 1;

        if (n > 1)
            n--;

        pos = (glyphEnd - 10 + n) * 5;
        int accentRx = glyphData[font][pos++] & 0xFF;
        int accentRy = glyphData[font][pos++] & 0xFF;
        byte accentW = glyphData[font][pos++];
        byte accentH = glyphData[font][pos++];
        // vx shifts accents right. Small letters add vy and others the baseline, and centring
        // subtracts half the accent width so the accent's bottom sits at y+accentY.
        accentX += vx;

        if (lowerChar) {
          accentY += vy;
        } else
          accentY += vb;

        accentX -= accentW >> 1;
        g.setClip((x + accentX), (y + accentY - accentH), accentW, accentH);
        g.drawImage(page, (x + accentX) - accentRx, (y + accentY - accentRy - accentH), currentAnchor);
      }

      x += iw + ls;
    }

      // Restoring the caller's clip undoes the per-glyph clips.
      g.setClip(oldX, oldY, oldW, oldH);
      }
   }

   public static void drawString(int id, String s, int x, int y, int anchor)
   {
      // charBuffer is shared, so each call overwrites the previous text.
      int len = copyToBuffer(s);
      drawChars(id, charBuffer, 0, len, x, y, anchor);
   }

   public static int measureString(int font,String chrs)
   {
      if (glyphData == null || font >= glyphData.length)
        return -1;

      int c = 0;
      int l = chrs.length();

      for (int i=0; i<l; i++)
        c += charAdvance(font, chrs.charAt(i));

      // Every advance includes letter spacing, so one trailing gap is removed. Widths 5 and 6 with
      // spacing 1 give 6+7-1 = 12.
      return c - letterSpacing[font];
   }

   public static int measureChars(int font, char[] characters, int offset, int len)
   {
      // The loop runs from offset up to len, so len acts as an end index; an offset past the array
      // returns 0.
      if (offset > characters.length)
        return 0;

      int c = 0;

      for(int i = offset; i < len; i++)
        c += charAdvance(font, characters[i]);

     return c;
   }

   public static int charAdvance(int font,char chr)
   {
      // An unknown font measures -1 per character.
      if (glyphData == null || font >= glyphData.length)
        return -1;

      boolean fontUpper = uppercase[font];
      byte ky = kerning[font];
      int index = 0;
      // As in drawing, Latin lowercase outside Latin locales is measured as upper case.
      if (lowerStart != LATIN_LOWER_START && chr >= 'a' && chr <= 'z')
        chr = toUpperCase(chr);
      boolean upperChar = chr >= upperStart && chr <= upperEnd;
      boolean lowerChar = false;
      if(!upperChar && !fontUpper) {
        lowerChar = chr >= lowerStart && chr <= lowerEnd;
      }

      // apply special character map if not in the active letter ranges
      if (!upperChar && !lowerChar)
      {
        // Unlike drawChars, the accent offset is not read, so accents add no width.
        int i = mapFrom.length();
        for(int j = 0; j < i; j++)
        if (mapFrom.charAt(j) == chr)
        {
         chr = mapTo.charAt(j);
         break;
        }
      }

      // normalize to uppercase glyph if font requires it
      if (fontUpper && ((chr >= upperStart && chr <= upperEnd) || (chr >= lowerStart && chr <= lowerEnd) || (lowerStart != LATIN_LOWER_START && chr >= 'a' && chr <= 'z')))
      {
       chr = toUpperCase(chr);
      }

      if (chr >= upperStart && chr <= upperEnd)
       index = chr - upperStart;
      else if (chr >= lowerStart && chr <= lowerEnd)
      {
       index = chr - lowerStart + upperSpan + 1;
       // In capital-only fonts a small letter uses the matching capital's slot.
       if (fontUpper)
        index -= upperSpan + 1;
      }
      else if (chr == ' ' || chr == NBSP_CHAR)
       return spaceWidth[font] + letterSpacing[font];
      else
      {
       int i = glyphChars[font].length();

     for (int j=0; j<i; j++)
     if (glyphChars[font].charAt(j) == chr)
     {
      // totalSpan-lowerSpan+1 equals upperSpan+1, the same start drawChars uses for capital-only
      // fonts.
      if (fontUpper)
       index = j+totalSpan-lowerSpan+1;
      else
       index = j+totalSpan+2;

      return glyphData[font][(index*5)+2] + letterSpacing[font];
     }
    }

     return glyphData[font][(index*5)+2] + letterSpacing[font];
   }

   /**
    * Latin, Greek and Cyrillic capitals all sit 32 below their small letters, so the shift also
    * maps Latin small letters to Latin capitals in every locale; 'q' 113 becomes 81. 0x3C2 would
    * shift to 930, so it is mapped to 0x3A3 explicitly.
    */
   public static char toUpperCase(char a) {
   if (a >= upperStart && a <= upperEnd)
      return a;
   switch (a) {
     case 0x3C2: return 0x3A3;
     default: return (char)(a + upperStart - lowerStart);
   }
   }

   public static int getLineHeight(int font)
   {
     return lineHeight[font];
   }

   public static void drawNumber(int font, int num, int x, int y, int anchor)
   {
      // The returned count of digits is used as the draw length.
      int len = MathUtil.writeRadixChars(num, 10, charBuffer, 0);
      drawChars(font, charBuffer, 0, len, x, y, anchor);
   }

   private static int copyToBuffer(String chrs)
   {
      int len = chrs.length();
      // The buffer grows to fit and never shrinks.
      if (charBuffer.length < len)
         charBuffer = new char[len];
      chrs.getChars(0, len, charBuffer, 0);
      return len;
   }

   private static char[] charBuffer = new char[64];

   public static String[] wrapText(int id, String input, int width)
   {
      // '|' becomes a newline before measuring; this method does not break lines at newlines
      // itself.
      input = input.replace('|', '\n');
      if(MidpUtil.getStringWidth(id, input) > width) {
         Vector vect = new Vector();
         // start opens the current line, space ends the candidate at the next space, and word
         // holds the previous break. If each character measured 1 and width were 6, "aa bb cc"
         // would yield "aa bb" and "cc".
         int start = 0;
         int space = 1;
         int word = 1;
         while(start < space) {
            if(MidpUtil.getStringWidth(id, input.substring(start, space)) >= width) {
               // word backs off one character at a time, so a word wider than width is split
               // inside the word.
               while(MidpUtil.getStringWidth(id, input.substring(start, word)) >= width)
                  word--;
               // A break at a space drops that space; otherwise the character at word stays on the
               // line.
               if(input.charAt(word) == ' ')
                  vect.addElement(input.substring(start, word));
               else
                  vect.addElement(input.substring(start, word + 1));
               start = word + 1;
            } else if(space == input.length()) {
               vect.addElement(input.substring(start, space));
               break;
            }
            word = space;
            space = input.indexOf(' ', space + 1);
            // With no further space, the candidate runs to the end of the text.
            if(space == -1)
               space = input.length();
         }
         String[] strings = new String[vect.size()];
         vect.copyInto(strings);
         return strings;
      }
      String[] retStrings = {input};
      return retStrings;
   }
}
