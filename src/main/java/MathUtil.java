/**
 * A static toolkit for a MIDP-style game: integer math, a seeded pseudo-random generator, bit
 * tricks, radix formatting, big-endian reading and writing, a loader for patched image variants,
 * and many drawing helpers. All randomness comes from one shared 48-bit state seeded from the
 * clock, so every random helper advances the same sequence. The radix formatters share one static
 * char buffer, so each call overwrites the previous result. The drawing helpers get the current
 * graphics object from MidpUtil and most of them reset the clip to the full GameCanvas screen when
 * they finish, so a clip set before calling them does not survive.
 */
public class MathUtil {
  /**
   * Digit characters indexed by digit value; formatRadix clamps the radix to 2..32, so only the
   * first 32 entries are reached.
   */
  private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
      'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

  private static char[] digitBuffer = new char[8];
  static final int HASH_SEED = 0x40C2A537;
  /**
   * Scratch buffer shared by writeRadixChars and toRadixString; 33 chars holds 32 binary digits
   * plus a minus sign.
   */
  static final char[] numberBuffer = new char[33];

  /**
   * The 48-bit generator state; next() is the only code that updates it.
   */
  private static long randomState = MidpUtil.getTimeMillis();

  private static final int MIN_RADIX = 2, MAX_RADIX = 32;

  public static final int VCENTER = 0x02;
  public static final int RIGHT = 0x08;
  public static final int LEFT = 0x04;

  /**
   * Shift binds looser than minus, so this is 1 << 7 = 128, and MAX_BYTE is 127.
   */
  public static final int BYTE_MIDPOINT = 1 << Byte.SIZE - 1;
  public static final int MAX_BYTE = BYTE_MIDPOINT - 1;
  public static final int MAX_BYTE_INDEX = MAX_BYTE;

  public static final int NONE = -1;

  private static final int[] DARK_GRADIENT_COLORS = { 0x7F0000, 0x7F7F00, 0x007F00 };
  private static final int[] BRIGHT_GRADIENT_COLORS = { 0xFF0000, 0xFFFF00,
      0x00FF00 };

  /**
   * align must be a power of two: the decremented value is a low-bit mask. Example alignUp(13, 8):
   * mask 7, (13 + 7) & ~7 = 16.
   */
  public static int alignUp(int v, int align) {
    align--;
    return v + align & ~align;
  }

  /**
   * Out-of-range values jump to the opposite end instead of taking a modulo: wrap(6, 0, 5) gives 0
   * and wrap(-3, 0, 5) gives 5.
   */
  public static int wrap(int c, int min, int max) {
    return c < min ? max : c > max ? min : c;
  }

  public static int clamp(int c, int min, int max) {
    return Math.max(min, Math.min(max, c));
  }

  /**
   * a is a fraction out of 256, and integer division truncates toward zero. Example lerp256(0,
   * 100, 128) = 50.
   */
  public static int lerp256(int x, int y, int a) {
    return x + a * (y - x) / 256;
  }

  /**
   * A zero max returns 0 instead of dividing by zero.
   */
  public static int lerp(int x, int y, int a, int max) {
    return max == 0 ? 0 : x + a * (y - x) / max;
  }

  /**
   * Builds the integer square root one bit at a time, from high to low: a bit is kept when (a +
   * y)^2 still fits under n, and an exact square returns early. Negative n gives -1. Example n =
   * 10: the bits down to 4 are rejected, y = 2 gives 4 <= 10 so a = 2, and y = 1 gives 9 <= 10 so
   * a = 3, the floor root.
   */
  public static int sqrt(int n) {
    int x = 1, y = 32;
    if (n < 0)
      return -1;
    if (n == 0)
      return 0;
    int a;
    int b;
    // For n up to 2 the search starts at bit 2. Otherwise it starts at 1 << 15, the highest
    // possible root bit for a 31-bit n.
    if (n <= 1 << x) {
      y = 1 << x;
    } else
      y = 1 << (y - 2 + x) / 2;

    a = 0;
    while (y != 0) {
      b = (a + y) * (a + y);
      if (b <= n)
        a += y;
      if (b == n)
        return a;

      y >>= 1;
    }

    return a;
  }

  public static int hypot(int x, int y) {
    return sqrt(x * x + y * y);
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    return sqrt(distanceSquared(x1, y1, x2, y2));
  }

  public static int distanceSquared(int x1, int y1, int x2, int y2) {
    int xDif = x1 - x2;
    int yDif = y1 - y2;
    return xDif * xDif + yDif * yDif;
  }

  /**
   * level runs from 0 to 256 across the whole list. position / 256 picks the segment and the
   * remainder a is the fraction inside it. Example: a three-entry list with level 192 gives
   * position 384, segment 1 to 2, and a = 128, so each channel lands halfway; from 0xFFFF00 to
   * 0x00FF00 that is red 255 + 128 * -255 / 256 = 128, giving 0x80FF00.
   */
  public static int interpolateColor(int[] colors, int level) {
    int max = colors.length - 1;
    int position = level * max;
    int r = Math.min(max, position / 256);
    int s = Math.min(max, r + 1);
    int c1 = colors[r];
    int c2 = colors[s];
    int a = position - 256 * r;

    // Each 8-bit channel is interpolated separately so no carry crosses into the next channel.
    int newLevel = lerp256(c1 >> 0 & 0xff, c2 >> 0 & 0xff, a) << 0;
    newLevel |= lerp256(c1 >> Byte.SIZE & 0xff, c2 >> Byte.SIZE & 0xff, a) << 8;
    newLevel |= lerp256(c1 >> Short.SIZE & 0xff, c2 >> Short.SIZE & 0xff, a) << 16;

    return newLevel;
  }

  /**
   * A 48-bit linear congruential step. The result is the top bits of the state, so next(31) is
   * never negative, while next(32) can be.
   */
  private static int next(int bits) {
    randomState = (randomState * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
    return (int) (randomState >>> 48 - bits);
  }

  public static int randomBits(int bits) {
    return next(bits);
  }

  public static int randomRange(int min, int max) {
    int range = Math.abs(max - min) + 1;
    // The result lies from min to min + range - 1. The modulo of a 31-bit value keeps it
    // non-negative.
    return min + next(Integer.SIZE - 1) % range;
  }

  /**
   * The spread is a percentage of center, truncated: center 200 with percent 10 gives 180..220.
   */
  public static int randomPercentJitter(int center, int percent) {
    int range = Math.abs(center * percent / 100);
    return randomRange(center - range, center + range);
  }

  public static int randomSign() {
    // Maps the single random bit 0 or 1 to -1 or +1.
    return 2 * (next(1) & 1) - 1;
  }

  public static boolean chancePercent(int percent) {
    // The draw spans 0..100 inclusive, so percent 0 still succeeds when 0 is drawn, and 100 always
    // succeeds.
    return randomRange(0, 100) <= percent;
  }

  /**
   * Adds neighbouring bit counts in widening fields: pairs, then nibbles, bytes, halves, and
   * finally the whole word. The masks remove the sign bits that the arithmetic shift brings in.
   */
  public static int bitCount(int i) {
    i = (i >> 1 & 0x55555555) + (i & 0x55555555);
    i = (i >> 2 & 0x33333333) + (i & 0x33333333);
    i = (i >> 4 & 0x0f0f0f0f) + (i & 0x0f0f0f0f);
    i = (i >> 8 & 0x00ff00ff) + (i & 0x00ff00ff);
    i = (i >> 16 & 0x0000ffff) + (i & 0x0000ffff);
    return i;
  }

  /**
   * Spreads the top set bit into every lower position, then the xor keeps only that bit. Example
   * 0x50 spreads to 0x7F, and 0x7F ^ 0x3F = 0x40. Zero stays 0, and any negative input gives
   * 0x80000000.
   */
  public static int highestOneBit(int i) {
    i |= i >>> 1;
    i |= i >>> 2;
    i |= i >>> 4;
    i |= i >>> 8;
    i |= i >>> 16;
    i ^= i >>> 1;
    return i;
  }

  public static int lowestOneBit(int i) {
    return i & -i;
  }

  /**
   * After spreading, only the leading zeros stay clear, so counting the ones of ~x counts them.
   * Example 0xF0 spreads to 0xFF and gives 24; input 0 gives 32.
   */
  public static int numberOfLeadingZeros(int i) {
    int x = i;
    x |= x >>> 1;
    x |= x >>> 2;
    x |= x >>> 4;
    x |= x >>> 8;
    x |= x >>> 16;

    return bitCount(~x);
  }

  public static int numberOfTrailingZeros(int i) {
    // i & -i isolates the lowest set bit, and minus one turns it into a mask of the zeros below
    // it. Example 8 gives 7, which has three ones. Input 0 gives -1, which counts as 32.
    return bitCount((i & -i) - 1);
  }

  public static boolean isBitSet(int value, int index) {
    return (value & 1 << index) != 0;
  }

  public static int setBit(int value, int index, boolean set) {
    // The bit is cleared first so the same call can both set it and clear it.
    value &= ~(1 << index);
    value |= (set ? 1 : 0) << index;
    return value;
  }

  /**
   * Formats into the shared buffer, then copies the digits to buf at pos and returns how many
   * chars were written. buf must have room for up to 33 chars.
   */
  public static int writeRadixChars(int value, int radix, char[] buf, int pos) {
    int zero = formatRadix(value, radix, numberBuffer, numberBuffer.length);
    int len = numberBuffer.length - zero;
    MidpUtil.arraycopy(numberBuffer, zero, buf, pos, len);
    return len;
  }

  public static String toRadixString(int value, int radix) {
    int zero = formatRadix(value, radix, numberBuffer, numberBuffer.length);
    int len = numberBuffer.length - zero;
    return new String(numberBuffer, zero, len);
  }

  /**
   * Writes digits right to left, ending just before index i, and returns the index of the first
   * char written. A radix outside 2..32 falls back to 10.
   */
  public static int formatRadix(int value, int radix, char[] buf, int i) {
    if (radix < MIN_RADIX || radix > MAX_RADIX)
      radix = 10;

    boolean negative = false;

    int charPos = i;

    if (value < 0) {
      negative = true;
      value = -value;
      // Only Integer.MIN_VALUE stays negative after negation. Its last digit is taken while the
      // value is still negative, then the rest is made positive. Example radix 10: the digit is
      // 2147483638 % 10 = 8, and the value continues as 214748364.
      if (value < 0) {
        buf[--charPos] = DIGITS[-(value + radix) % radix];
        value = -(value / radix);
      }
    }

    // The do-while makes 0 produce the single digit "0".
    do {
      buf[--charPos] = DIGITS[value % radix];
      value /= radix;
    } while (value > 0);

    if (negative) {
      buf[--charPos] = '-';
    }

    return charPos;
  }

  /**
   * Loads count slots with all variations each. After each call, frameSpecs[i] holds the frame
   * count that loadFrame wrote. A count above 1 makes the loop read that many minus one further
   * entries with base slot 0 and advance i by the count. When bit 0x80 is set the byte is
   * negative, so i advances by only 1.
   */
  public static void loadFrames(DataReader in, ImageWrapper[] assembledFrames,
      byte[] frameSpecs, int count) {
    int i = 0;
    while (i < count) {
      loadFrame(in, assembledFrames, frameSpecs, i, -1);
      int frames = frameSpecs[i];
      i += Math.max(1, frames);
      for (; frames > 1; frames--) {
        loadFrame(in, assembledFrames, frameSpecs, 0, -1);
      }
    }
  }

  // Reads one image entry; a negative variation builds every variation,
  // otherwise only the requested one is built and the rest are skipped.
  public static void loadFrame(DataReader in, ImageWrapper[] assembledFrames,
      byte[] frameSpecs, int baseFrame, int variation) {
    // Entry layout: a spec byte, a signed short image size, the image bytes, and, when spec bit
    // 0x02 is set, a short frame count. Then each frame after the first has a patch list: an
    // unsigned byte count (0 means a short count follows), then that many 3-byte patches, each a
    // short offset and a byte value.
    boolean pairedSlots = true;
    short numVariations = 0;
    ImageWrapper part = null;

    byte specs = in.readByte();
    short bytesOfImageInfo = in.readShort();
    boolean dynamicFrames = true;

    if ((specs & 0x02) == 0) {
      dynamicFrames = false;
      variation = 0;
    }

    // An empty image returns after reading only three bytes and leaves frameSpecs unchanged.
    if (bytesOfImageInfo == 0)
      return;

    byte[] image = new byte[bytesOfImageInfo];
    in.readFully(image);

    short loadFrames = 1;
    if (dynamicFrames)
      loadFrames = in.readShort();

    if (variation < 0) {
      int imageIndex = baseFrame;
      byte[] variant = new byte[bytesOfImageInfo];

      // Each frame starts again from a fresh copy of the base image, so each patch applies to the
      // base image and patches never stack.
      for (int k = 0; k < loadFrames; k++) {

        numVariations |= 1 << (k + 8);
        MidpUtil.arraycopy(image, 0, variant, 0, image.length);

        if (k > 0) {

          int variations = in.readUnsignedByte();
          variations = variations == 0 ? in.readShort() : variations;

          for (int x = 0; x < variations; x++) {
            int xy = in.readShort();
            int rgb = in.readByte();

            variant[xy] = (byte) rgb;
          }
        }

        // An already filled slot is not rebuilt, but its patch bytes are still consumed so the
        // stream stays aligned.
        if (assembledFrames[imageIndex] == null) {
          part = MidpUtil.imageFromBytes(0, variant, 0, variant.length);
          assembledFrames[imageIndex] = part;
        }

        ++imageIndex;

        // Spec bit 0x04 adds a second image in the next slot, made with copyImage(part, 2).
        if ((specs & 0x04) != 0 && assembledFrames[imageIndex] == null) {
          assembledFrames[imageIndex] = MidpUtil.copyImage(part, 2);
        }

        // A frame takes two slots when it has that extra image or when this slot's spec byte is
        // -1.
        if (((specs & 0x04) != 0 || frameSpecs[baseFrame] == -1)
            && pairedSlots) {
          ++imageIndex;
        }
      }
    } else {
      int index = 0;

      // Skips patches 1 to variation - 1, then applies only patch number variation to the base
      // image. Example with four frames and variation 2: patch 1 is skipped, patch 2 is applied,
      // and the loop below skips patch 3.
      if (variation > 0) {

        while (++index < variation) {
          int variations = in.readUnsignedByte();
          variations = variations == 0 ? in.readShort() : variations;
          in.skipBytes(variations * 3);
        }

        int variations = in.readUnsignedByte();
        variations = variations == 0 ? in.readShort() : variations;

        for (int x = 0; x < variations; x++) {
          int xy = in.readShort();
          int rgb = in.readByte();

          image[xy] = (byte) rgb;
        }

      }

      numVariations |= 1 << (variation + 8);

      // The requested variation goes to slot baseFrame + 2 * variation, and its extra image, if
      // any, goes to the slot after it.
      if ((pairedSlots && assembledFrames[baseFrame + variation * 2] == null)
          || (!pairedSlots && assembledFrames[baseFrame] == null)) {

        part = MidpUtil.imageFromBytes(0, image, 0, image.length);

        if (pairedSlots)
          assembledFrames[baseFrame + variation * 2] = part;
        else
          assembledFrames[baseFrame] = part;

        if ((specs & 0x04) != 0)
          assembledFrames[baseFrame + variation * 2 + 1] = MidpUtil.copyImage(
              part, 2);
      }

      // Consumes the remaining patch lists so the reader ends at the start of the next entry.
      while (++index < loadFrames) {
        int variations = in.readUnsignedByte();
        variations = variations == 0 ? in.readShort() : variations;
        in.skipBytes(variations * 3);
      }
    }

    // The low bits hold the frame count, and bit 0x80 marks the extra images. The compound
    // assignment narrows to a byte, so numVariations, whose bits start at 8, drops out.
    frameSpecs[baseFrame] = (byte) loadFrames;
    frameSpecs[baseFrame] |= numVariations;

    if ((specs & 0x04) != 0)
      frameSpecs[baseFrame] |= 0x80;
  }

  public static final ImageWrapper readImage(DataReader in) {
    // The size is a signed short, so sizes above 32767 read as negative and the method returns
    // null without reading the image. readImageUnsigned masks the size to allow up to 65535.
    short fileSize = in.readShort();
    ImageWrapper i = null;
    if (fileSize > 0) {
      byte[] buffer = new byte[fileSize];
      in.readFully(buffer, 0, buffer.length);
      i = MidpUtil.imageFromBytes(0, buffer, 0, buffer.length);
      buffer = null;
      MidpUtil.pause(50);
    }
    return i;
  }

  public static final ImageWrapper readImageUnsigned(DataReader in) {
    int fileSize = in.readShort() & 0xffff;
    ImageWrapper i = null;
    if (fileSize > 0) {
      byte[] buffer = new byte[fileSize];
      in.readFully(buffer, 0, buffer.length);
      i = MidpUtil.imageFromBytes(0, buffer, 0, buffer.length);
      buffer = null;
      MidpUtil.pause(50);
    }
    return i;
  }

  /**
   * Picks an index with probability proportional to its weight. The running sum is compared with a
   * draw from 0..weightSum-1. Example weights {2,3,5}, sum 10, draw 4: the sums are 2 and then 5,
   * so index 1 is returned. The last index is the fallback and its weight is never read. A
   * non-positive sum returns defaultWeight.
   */
  public static int findWeightIndex(byte[] weights, int length, int weightSum,
      int defaultWeight) {
    int r;

    if (weightSum <= 0)
      return defaultWeight;

    r = randomRange(0, weightSum - 1);
    weightSum = 0;

    for (int i = 0; i < length - 1; i++) {
      weightSum += weights[i];
      if (r < weightSum)
        return i;
    }

    return length - 1;
  }

  /**
   * listA must be ascending. Returns i with listA[i] <= x < listA[i+1], using pivot as the first
   * guess for a bisection. Values at or past either end clamp to the first or last segment.
   * Example {0,10,20,30}, x = 25, pivot 1: low becomes 1, mid becomes 2, and 25 < 30 returns 2.
   */
  public static int findSegment(int[] listA, int x, int pivot) {
    int listLen = listA.length - 1;
    if (x >= listA[listLen])
      return listLen - 1;
    if (x <= listA[0])
      return 0;

    int high = listLen;
    int low = 0;
    int mid = pivot;

    while (true) {
      if (x < listA[mid])
        high = mid;
      else if (x < listA[mid + 1])
        return mid;
      else
        low = mid;
      mid = (high + low) / 2;
    }
  }

  /**
   * Walks linearly from pivot instead of bisecting, and the boundaries differ: moving upward it
   * stops at map2[mid] < x <= map2[mid+1]. Example {0,10,20,30}, x = 20, pivot 0 returns 1, while
   * findSegment returns 2 for the same x.
   */
  public static int findSegmentShort(short[] map2, int x, int pivot) {
    int listLen = map2.length - 1;
    if (x >= map2[listLen])
      return listLen - 1;
    if (x <= map2[0])
      return 0;

    int mid = pivot;

    if (x > map2[mid]) {
      while (x > map2[mid + 1]) {
        mid++;
      }
    } else {
      while (x < map2[mid]) {
        mid--;
      }
    }
    return mid;
  }

  /**
   * Returns value's position inside segment pivot on a 0..256 scale: map {0,10,20}, pivot 1, value
   * 15 gives 256 * 5 / 10 = 128. Equal endpoints throw ArithmeticException.
   */
  public static int segmentFraction(int[] map, int pivot, int value) {
    int firstValue = map[pivot + 0];
    int lastValue = map[pivot + 1];
    int fraction = 256 * (value - firstValue) / (lastValue - firstValue);
    return fraction;
  }

  public static int segmentFractionShort(short[] map, int pivot, int value) {
    short firstValue = map[pivot + 0];
    short lastValue = map[pivot + 1];
    int fraction = 256 * (value - firstValue) / (lastValue - firstValue);
    return fraction;
  }

  /**
   * The caller keeps the count and must store the returned array, because a full array is replaced
   * by one of size 2n + 4 (4 becomes 12). Incrementing entries here does not reach the caller.
   */
  public static Object[] appendElement(Object[] array, int entries, Object value) {
    if (entries == array.length) {
      Object[] buffer = new Object[2 * entries + 4];
      MidpUtil.arraycopy(array, 0, buffer, 0, entries);
      array = buffer;
    }
    array[entries++] = value;
    return array;
  }

  /**
   * Matches by reference, not equals, and removes only the first match. The caller must decrement
   * its own count.
   */
  public static Object[] removeElement(Object[] array, int entries, Object value) {
    for (int i = 0; i < entries; i++) {
      if (value == array[i]) {
        removeElementAt(array, entries, i);
        return array;
      }
    }
    return array;
  }

  /**
   * Shifts the tail left one place and nulls the freed last slot so it no longer holds a
   * reference.
   */
  public static void removeElementAt(Object[] array, int entries, int i) {
    if (i != --entries)
      MidpUtil.arraycopy(array, i + 1, array, i, entries - i);
    array[entries] = null;
  }

  public static int readUnsignedByte(byte[] bytes, int pos) {
    int c = bytes[pos] & 0xFF;
    return c;
  }

  /**
   * Big-endian: the first byte is the high byte. The short cast restores the sign.
   */
  public static short readShort(byte[] bytes, int pos) {
    int a = (bytes[pos++] & 0xFF) << 8;
    int b = (bytes[pos++] & 0xFF) << 0;
    return (short) (a | b);
  }

  public static int readUnsignedShort(byte[] bytes, int pos) {
    int c = readShort(bytes, pos) & 0xFFFF;
    return c;
  }

  public static int readInt(byte[] bytes, int pos) {
    int a = (bytes[pos++] & 0xFF) << 24;
    int b = (bytes[pos++] & 0xFF) << 16;
    int c = (bytes[pos++] & 0xFF) << 8;
    int d = (bytes[pos++] & 0xFF) << 0;
    return a | b | c | d;
  }

  /**
   * Reads an unsigned big-endian 16-bit length at pos, then copies that many bytes that follow it.
   */
  public static byte[] readByteArray(byte[] bytes, int pos) {
    int len = readUnsignedShort(bytes, pos);
    pos += 2;
    byte[] list = new byte[len];
    MidpUtil.arraycopy(bytes, pos, list, 0, len);
    return list;
  }

  public static short[] readShortArray(byte[] bytes, int pos) {
    int len = readUnsignedShort(bytes, pos);
    pos += 2;
    short[] list = new short[len];
    for (int i = 0; i < list.length; i++) {
      list[i] = readShort(bytes, pos);
      pos += 2;
    }
    return list;
  }

  public static int[] readIntArray(byte[] bytes, int pos) {
    int len = readUnsignedShort(bytes, pos);
    pos += 2;
    int[] list = new int[len];
    for (int i = 0; i < list.length; i++) {
      list[i] = readInt(bytes, pos);
      pos += 4;
    }
    return list;
  }

  public static byte[] readSizedBytes(DataReader in) {
    // The length is a signed short, so a negative length makes the array allocation throw
    // NegativeArraySizeException.
    int len = in.readShort();
    byte[] list = new byte[len];
    if (len > 0)
      in.readFully(list);
    return list;
  }

  public static short[] readSizedShorts(DataReader in) {
    int len = in.readShort();
    short[] list = new short[len];
    for (int i = 0; i < list.length; i++) {
      list[i] = in.readShort();
    }
    return list;
  }

  public static short[] readShortsInto(DataReader in, short[] list, int start,
      int entries) {
    for (int i = 0; i < entries; i++) {
      list[start + i] = in.readShort();
    }
    return list;
  }

  public static int[] readSizedInts(DataReader in) {
    int len = in.readShort();
    int[] list = new int[len];
    for (int i = 0; i < list.length; i++) {
      list[i] = in.readInt();
    }
    return list;
  }

  /**
   * Assembles three big-endian bytes into a value from 0 to 0xFFFFFF.
   */
  public static int readUInt24(DataReader in) {
    int a = (in.readByte() & 0xff) << 16;
    int b = (in.readByte() & 0xff) << 8;
    int c = (in.readByte() & 0xff) << 0;
    return a | b | c;
  }

  public static String[] readStringArray(DataReader in) {
    int len = in.readShort();
    String[] list = new String[len];
    for (int i = 0; i < list.length; i++) {
      list[i] = in.readUTF();
    }
    return list;
  }

  /**
   * Only the low 16 bits of v are stored, high byte first.
   */
  public static void writeShort(byte[] bytes, int pos, int v) {
    bytes[pos++] = (byte) ((v >>> 8) & 0xFF);
    bytes[pos++] = (byte) ((v >>> 0) & 0xFF);
  }

  public static void writeInt(byte[] bytes, int pos, int v) {
    bytes[pos++] = (byte) ((v >>> 24) & 0xFF);
    bytes[pos++] = (byte) ((v >>> 16) & 0xFF);
    bytes[pos++] = (byte) ((v >>> 8) & 0xFF);
    bytes[pos++] = (byte) ((v >>> 0) & 0xFF);
  }

  public static void drawBorderedRect(int x, int y, int width, int height,
      int border, int interiorColor, int exteriorColor) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    // The fill covers the rectangle grown by border on every side. drawRect spans w+1 pixels, so
    // the -1 keeps the outline on the filled area's edge.
    final int tx = x - border;
    final int ty = y - border;
    final int tw = width + 2 * border;
    final int th = height + 2 * border;

    g.setColor(interiorColor);
    g.fillRect(tx, ty, tw, th);
    g.setColor(exteriorColor);
    g.drawRect(tx, ty, tw - 1, th - 1);
  }

  /**
   * Draws the four edges in the current color but skips the corner pixels, which gives rounded
   * corners.
   */
  public static void drawFrameOutline(int x, int y, int width, int height) {
    final GraphicsWrapper g = MidpUtil.getGraphics();
    g.drawLine(x + 1, y, x + width - 2, y);
    g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    g.drawLine(x, y + 1, x, y + height - 2);
    g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
  }

  public static void drawImageClipped(ImageWrapper image, int srcX, int srcY, int width,
      int height, int x, int y, int anchor) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    // The anchor bits follow the MIDP anchor values: RIGHT 8, HCENTER 1, BOTTOM 0x20, VCENTER 2.
    if ((anchor & RIGHT) != 0)
      x -= width;
    else if ((anchor & 0x01) != 0)
      x -= width / 2;
    if ((anchor & 0x20) != 0)
      y -= height;
    else if ((anchor & VCENTER) != 0)
      y -= height / 2;

    g.setClip(x, y, width, height);
    // Shifts the image so the source region (srcX, srcY) lands at the clip origin. 20 is TOP|LEFT.
    g.drawImage(image, x - srcX, y - srcY, 20);
    // Resetting to the full screen discards whatever clip was set before the call.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public static void drawImageFill(int x, int y, int width, int height,
      ImageWrapper image) {
    drawTiledImage(x, y, x, y, width, height, image, 0, 0, image.getWidth(),
        image.getHeight());
  }

  public static void drawImageRegion(int x, int y, int width, int height,
      ImageWrapper image, int srcX, int srcY, int srcWidth, int srcHeight) {
    drawTiledImage(x, y, x, y, width, height, image, srcX, srcY, srcWidth, srcHeight);
  }

  /**
   * x2 and y2 arrive as a width and height and are turned into right and bottom edges. Tiles start
   * at (x, y) and step by the source size, and the last row and column are cut short. Example
   * width 25 with srcWidth 10: tiles at offsets 0, 10 and 20 with widths 10, 10 and 5.
   */
  public static void drawTiledImage(int x, int y, int x1, int y1, int x2,
      int y2, ImageWrapper image, int srcX, int srcY, int srcWidth, int srcHeight) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    g.setClip(x1, y1, x2, y2);
    x2 += x1;
    y2 += y1;

    for (; y < y2; y += srcHeight) {
      final int ay = Math.min(srcHeight, y2 - y);
      for (int ax = x; ax < x2; ax += srcWidth) {
        final int aw = Math.min(srcWidth, x2 - ax);
        drawImageClipped(image, srcX, srcY, aw, ay, ax, y, 0);
      }
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public static void drawLeftRightIcons(ImageWrapper left, ImageWrapper right) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    final int y = GameCanvas.screenHeight;

    // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which anchor the icons to the bottom screen
    // corners.
    if (left != null)
      g.drawImage(left, 2, y, 36);
    if (right != null)
      g.drawImage(right, GameCanvas.screenWidth - 2, y, 40);
  }

  public static void drawSoftkeys(String leftKey, String rightKey) {
    drawSoftkeyLabels(6, leftKey, rightKey);
  }

  public static void drawSoftkeyLabels(int fontIndex, String leftKey,
      String rightKey) {
    GraphicsWrapper g = MidpUtil.getGraphics();
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    int y = GameCanvas.screenHeight - 1;

    if (leftKey != null)
      BitmapFont.drawString(fontIndex, leftKey, 2, y, 36);
    if (rightKey != null)
      BitmapFont.drawString(fontIndex, rightKey, GameCanvas.screenWidth - 2, y,
          40);
  }

  public static void drawCommandIcons(int leftKey, int rightKey) {
    GraphicsWrapper g = MidpUtil.getGraphics();
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    final int y = GameCanvas.screenHeight;
    int index;

    // images[3] is treated as a strip of 7 one-row cells. A command with an icon draws its cell,
    // and any other command draws its message text.
    if (leftKey != NONE) {
      index = keyToIconIndex(leftKey);
      if (index != NONE) {
        if (GameCanvas.images[3] != null)
          drawImageCell(GameCanvas.images[3], 0, y - GameCanvas.imageHeight(3), 0x07, 0x01,
              index, 0);
      } else {
        BitmapFont.drawString(6,
            GameCanvas.messages[leftKey], 2, y - 1, 36);
      }
    }

    if (rightKey != NONE) {
      index = keyToIconIndex(rightKey);
      if (index != NONE) {
        if (GameCanvas.images[3] != null)
          drawImageCell(GameCanvas.images[3], GameCanvas.screenWidth - GameCanvas.imageWidth(3) / 7, y - GameCanvas.imageHeight(3), 0x07,
              0x01, index, 0);
      } else {
        BitmapFont.drawString(6,
            GameCanvas.messages[rightKey], GameCanvas.screenWidth - 2, y - 1,
            40);
      }
    }
  }

  /**
   * Returns the icon column for a command, or -1 (NONE) when the command has no icon.
   */
  public static int keyToIconIndex(int commandIndex) {
    switch (commandIndex) {
      case 68:
      case 10:
        return 3;
      case 72:
      case 67:
      case 69:
      case 28:
        return 0;
      case 66:
        return 2;
      case 74:
        return 4;
      case 70:
        return 1;
    }
    return -1;
  }

  public static void drawBottomBar(int fontIndex, int color) {
    GraphicsWrapper g = MidpUtil.getGraphics();
    g.setColor(color);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // The bar is four thirds of a text line: a 12-pixel line gives a 16-pixel bar.
    int height = 4 * BitmapFont.getLineHeight(fontIndex) / 3;
    g.fillRect(0, GameCanvas.screenHeight - height, GameCanvas.screenWidth, height);
  }

  public static void drawProgressBar(int x, int y, int width, int height,
      int borderColor, int color, int value, int maxValue) {
    final GraphicsWrapper g = MidpUtil.getGraphics();
    // The fill is clamped to the full width when value exceeds maxValue. A zero maxValue throws
    // ArithmeticException.
    int length = Math.min(width, value * width / maxValue);

    g.setColor(borderColor);
    g.fillRect(x - 1, y - 1, width + 2, height + 2);
    g.setColor(color);
    g.fillRect(x, y, length, height);
  }

  public static void drawDualProgress(int x, int y, int width, int height,
      ImageWrapper background, ImageWrapper foreground, int value, int maxValue) {

    int m = Math.min(width, value * width / maxValue);
    drawImageFill(x, y, width, height, background);
    drawImageFill(x, y, m, height, foreground);

  }

  public static void drawDualVerticalProgress(int x, int y, int width,
      int height, ImageWrapper background, ImageWrapper foreground, int value,
      int maxValue) {
    // The foreground fills from the bottom edge upward by the filled share of the height.
    int m = Math.min(height, value * height / maxValue);
    drawRepeatedVertical(x, y, width, height, background);
    drawRepeatedVertical(x, y + height - m, width, m, foreground);
  }

  private static void drawRepeatedVertical(int x, int y, int width, int height,
      ImageWrapper image) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    // Despite the name, iw holds the image height. Tiles are stacked upward from the bottom edge
    // until one starts above y, and the clip set below keeps them inside the region. The clip is
    // left in place afterwards.
    int iw = image.getHeight();
    int ix = x;
    int iy = y + height;

    g.setClip(x, y, width, height);

    while (iy >= y) {
      iy -= iw;
      g.drawImage(image, ix, iy, 20);
    }
  }

  public static void drawGaugeBar(int x, int y, int width, int height,
      int percent) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    // percent is on a 0..256 scale: it sets the fill width and picks the bright fill color and
    // dark border color from the red, yellow and green gradients.
    g.setColor(interpolateColor(BRIGHT_GRADIENT_COLORS, percent));
    g.fillRect(x, y, width * percent / 256, height);
    g.setColor(interpolateColor(DARK_GRADIENT_COLORS, percent));
    g.drawRect(x - 1, y - 1, width + 1, height + 1);
  }

  public static void drawGaugeImage(int x, int y, int width, int height,
      int value, ImageWrapper image) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    drawImageFill(x, y, width * value / 256, height, image);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0);
    g.drawRect(x - 1, y - 1, width + 1, height + 1);
  }

  public static void drawGaugeImageVertical(int x, int y, int width,
      int height, int value, ImageWrapper image) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    drawImageFill(x, y, width, height * value / 256, image);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0);
    g.drawRect(x - 1, y - 1, width + 1, height + 1);
  }

  public static void drawArrow(int originX, int originY, int dx, int dy, int r) {
    final GraphicsWrapper g = MidpUtil.getGraphics();

    // When dy is non-zero the arrow is drawn smaller, at three quarters of r.
    if (dy != 0)
      r = r * 3 / 4;

    // (-dy, dx) is perpendicular to the direction and sets the base, r to each side. The tip is 3r
    // along the direction. Example dx = 1, dy = 0, r = 4: base (x, y+4) and (x, y-4), tip (x+12,
    // y).
    int leftY = -dy;
    int leftX = dx;

    g.fillTriangle(originX + r * leftY, originY + r * leftX, originX - r
        * leftY, originY - r * leftX, originX + 3 * r * dx, originY + 3 * r
        * dy);
  }

  public static int drawStringGlyphs(ImageWrapper glyphs, String symbols,
      char[] s, int length, int x, int y, int pivot) {
    // The strip holds one equal-width glyph for each char of symbols, and indexOf picks the
    // column. Only exact pivots 0x01 (centre) and RIGHT move x. Returns the x just past the last
    // glyph.
    int glyphWidth = glyphs.getWidth() / symbols.length();
    int glyphHeight = glyphs.getHeight();
    int textWidth = length * glyphWidth;

    switch (pivot) {
      case 0x01:
        x -= textWidth / 2;
        break;
      case RIGHT:
        x -= textWidth;
        break;
    }

    for (int i = 0; i < length; i++) {
      drawImageClipped(glyphs, symbols.indexOf(s[i]) * glyphWidth, 0,
          glyphWidth, glyphHeight, x, y, 0);
      x += glyphWidth;
    }
    return x;
  }

  /**
   * kerning[n] is the x where glyph n starts in the strip, and kerning[n+1] is where it ends. key
   * is the char code of glyph 0. The total width is measured first so the run can be centred or
   * right-aligned.
   */
  public static int drawGlyphs(ImageWrapper glyphs, int[] kerning, int key,
      char[] s, int length, int x, int y, int pivot, int hGap) {
    int glyphHeight = glyphs.getHeight();

    if ((pivot & RIGHT) != 0) {
      x -= measureGlyphs(kerning, key, s, length, hGap);
    } else if ((pivot & 0x01) != 0) {
      x -= measureGlyphs(kerning, key, s, length, hGap) / 2;
    }
    if ((pivot & 0x20) != 0) {
      y -= glyphHeight;
    } else if ((pivot & VCENTER) != 0) {
      y -= glyphHeight / 2;
    }

    for (int i = 0; i < length; i++) {
      int index = s[i] - key;
      int glyphWidth = kerning[index + 1] - kerning[index];
      drawImageClipped(glyphs, kerning[index], 0, glyphWidth, glyphHeight, x,
          y, 0);
      x += glyphWidth + hGap;
    }
    return x;
  }

  public static int drawGlyph(ImageWrapper glyphs, int[] kerning, int o, int x,
      int y, int pivot) {
    int glyphWidth = kerning[o + 1] - kerning[o];
    return drawRegionAligned(glyphs, kerning[o], glyphWidth, x, y, pivot);
  }

  public static int drawRegionAligned(ImageWrapper image, int xSrc,
      int w, int left, int y, int alignment) {
    int h = image.getHeight();
    if ((alignment & RIGHT) != 0)
      left -= w;
    else if ((alignment & 0x01) != 0)
      left -= w / 2;
    if ((alignment & 0x20) != 0)
      y -= h;
    else if ((alignment & VCENTER) != 0)
      y -= h / 2;
    drawImageClipped(image, xSrc, 0, w, h, left, y, 0);
    return left + w;
  }

  /**
   * Adds each glyph width plus a gap, then removes the trailing gap. Zero length therefore gives
   * -hGap.
   */
  public static int measureGlyphs(int[] kerning, int key, char[] s, int length,
      int hGap) {
    int totalWidth = 0;
    for (int i = 0; i < length; i++) {
      int index = s[i] - key;
      totalWidth += kerning[index + 1] - kerning[index] + hGap;
    }
    totalWidth -= hGap;
    return totalWidth;
  }

  /**
   * Builds start offsets for ten equal cells of width base in the layout that drawGlyphs reads as
   * kerning. The last entry adds the leftover width as an eleventh cell. Example width 75, base 6:
   * 0, 6, ..., 60, then 75.
   */
  public static int[] computeColumnOffsets(ImageWrapper image, int base) {
    int remainder = image.getWidth() - (0x0a * base);
    int frameIndex = 0;
    int[] offsets = new int[0x0a + 2];
    for (int i = 0; i < 0x0a; i++) {
      offsets[i] = frameIndex;
      frameIndex += base;
    }
    offsets[0x0a] = frameIndex;
    offsets[0x0a + 1] = frameIndex + remainder;
    return offsets;
  }

  /**
   * Returns the top y of a band that ends offset pixels above the screen bottom and is at least
   * one text line plus one pixel tall.
   */
  public static int computeBottomOffset(int offset, int minHeight) {
    int height = Math.max(minHeight, BitmapFont.getLineHeight(6) + 1);
    return GameCanvas.screenHeight - offset - height;
  }

  /**
   * The image is a grid of columns by rows. It is shifted so cell (column, row) lands at (left,
   * top), and the clip limits drawing to that cell.
   */
  public static void drawImageCell(ImageWrapper image, int left, int top,
      int columns, int rows, int column, int row) {
    GraphicsWrapper g = MidpUtil.getGraphics();
    int width = image.getWidth() / columns;
    int height = image.getHeight() / rows;
    int x = left - width * column;
    int y = top - height * row;
    g.setClip(left, top, width, height);
    g.drawImage(image, x, y, 20);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public static boolean regionEquals(char[] left, int leftOffset,
      char[] right, int rightOffset, int length) {
    for (int i = 0; i < length; i++) {
      if (left[leftOffset + i] != right[rightOffset + i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * The returned index is relative to offset, not to the start of the array.
   */
  public static int indexOfInt(int value, int[] s, int offset, int length) {
    for (int i = 0; i < length; i++) {
      if (s[offset + i] == value)
        return i;
    }
    return -1;
  }

  public static int indexOfChar(int c, char[] s, int offset, int length) {
    for (int i = 0; i < length; i++) {
      if (s[offset + i] == c)
        return i;
    }
    return -1;
  }

  /**
   * Checks that each of previous's first length chars occurs somewhere in current's first length
   * chars. Duplicates are not counted, so a repeated char counts as present once it is found.
   */
  public static boolean containsAll(char[] previous, char[] current, int length) {
    for (int i = 0; i < length; i++) {
      if (indexOfChar(previous[i], current, 0, length) == -1)
        return false;
    }
    return true;
  }

  /**
   * Insertion sort that reorders indices so their keys ascend, leaving keys unchanged. The loop
   * stops only at a strictly smaller key, so an element moves past equal keys, and among equal
   * keys the later one ends up first.
   */
  public static void sortByKey(int[] indices, int[] keys, int length) {
    for (int i = 0; i < length; i++) {
      int elt1 = indices[i];
      int key = keys[elt1];
      for (int j = i; j >= 1; j--) {
        int elt2 = indices[j - 1];
        if (keys[elt2] < key)
          break;
        int tmp = indices[j];
        indices[j] = indices[j - 1];
        indices[j - 1] = tmp;
      }
    }
  }

  /**
   * Swaps length / 2 pairs from the two ends, and the middle element of an odd length stays put.
   */
  public static void reverseArray(int[] indices, int length) {
    int i = 0;
    int j = length >> 1;
    int k = length - 1;
    while (i < j) {
      int swap = indices[i];
      indices[i] = indices[k];
      indices[k] = swap;
      i++;
      k--;
    }
  }

  public static boolean inRect(int x, int y, int left, int top, int width,
      int height) {
    // Half-open: the left and top edges are inside, the right and bottom edges are not.
    return x >= left && x < left + width && y >= top && y < top + height;
  }

  public static boolean rectsOverlap(int a1_x1, int a1_y1, int a1_x2, int a1_y2,
      int a2_x1, int a2_y1, int a2_x2, int a2_y2) {
    // Corner coordinates are inclusive, so rectangles that only share an edge count as
    // overlapping.
    return a1_x2 >= a2_x1 && a1_x1 <= a2_x2 && a1_y2 >= a2_y1
        && a1_y1 <= a2_y2;
  }

  public static boolean rectsOverlapSized(int a1_x, int a1_y, int a1_w,
      int a1_h, int a2_x, int a2_y, int a2_w, int a2_h) {
    // Turns the sizes into inclusive far corners, so rectangles that only touch do not overlap.
    return (a1_x + a1_w - 1) >= a2_x && a1_x <= (a2_x + a2_w - 1)
        && (a1_y + a1_h - 1) >= a2_y && a1_y <= (a2_y + a2_h - 1);
  }

  /**
   * Returns the shorter signed step from j to i on a ring of size max, and a tie picks the
   * positive step. Example max 360: i = 10, j = 350 gives 20, and i = 350, j = 10 gives -20.
   */
  public static int wrappedDifference(int max, int i, int j) {
    int p = i - j;
    if (p < 0)
      p += max;
    int n = i - j;
    if (n > 0)
      n -= max;
    return p <= -n ? p : n;
  }

  public static void fillArray(int[] array, int value) {
    if (array == null)
      return;
    for (int i = 0; i < array.length; i++)
      array[i] = value;
  }

}
