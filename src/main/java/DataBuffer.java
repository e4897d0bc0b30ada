/**
 * Reads and writes big-endian primitives and length-prefixed strings directly in a caller-supplied
 * byte array through one shared cursor. wrap must be called before any read or write, since data
 * starts out null. Every read and write consumes bytes at pos and advances it, so calls must
 * follow the exact order of the layout being parsed or built. No method checks pos against limit
 * or the array length, so running past the array throws ArrayIndexOutOfBoundsException. Strings
 * are a two-byte byte count followed by a modified UTF-8 body, and writeString emits the form that
 * readUtf decodes.
 */
public class DataBuffer {

    private int pos;
    private int limit;
    private byte[] data;

    public DataBuffer() {
    }

    public void wrap(byte[] data, int offset, int length) {
        this.data = data;
        this.pos = offset;
        // limit stores length as given, not offset + length, and isAtEnd compares pos against this
        // raw value.
        this.limit = length;
    }

    public int getPosition() {
        return this.pos;
    }

    public boolean isAtEnd() {
        // This is an equality test, so a cursor carried past limit by skip or by a multi-byte read
        // never reports the end.
        return this.limit == this.pos;
    }

    public void skip(int numBytes) {
        this.pos += numBytes;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public byte readByte() {
        return this.data[this.pos++];
    }

    public int readUnsignedByte() {
        return this.data[this.pos++] & 0xff;
    }

    /**
     * The first byte is the high byte, and the sign comes only from the cast: bytes 0xFF 0xFE give
     * -2 here but 65534 from readUnsignedShort.
     */
    public short readShort() {
        return (short) (((this.data[this.pos++] & 0xff) << 8) | (
                ((this.data[this.pos++] & 0xff) << 0)));
    }

    public int readUnsignedShort() {
        return ((this.data[this.pos++] & 0xff) << 8) | (
                ((this.data[this.pos++] & 0xff) << 0));
    }

    public int readInt() {
        // The first byte is the most significant, so bytes 0x00 0x00 0x01 0x02 yield 258.
        return ((this.data[this.pos++] & 0xff) << 24) |
                ((this.data[this.pos++] & 0xff) << 16) |
                ((this.data[this.pos++] & 0xff) << 8) |
                ((this.data[this.pos++] & 0xff) << 0);
    }

    public long readLong() {
        // Each byte is widened to long before shifting, because an int shift by 56 would use only
        // the low five bits of the count and land at 24.
        return ((long) (this.data[this.pos++] & 0xff) << 56) |
                ((long) (this.data[this.pos++] & 0xff) << 48) |
                ((long) (this.data[this.pos++] & 0xff) << 40) |
                ((long) (this.data[this.pos++] & 0xff) << 32) |
                ((long) (this.data[this.pos++] & 0xff) << 24) |
                ((long) (this.data[this.pos++] & 0xff) << 16) |
                ((long) (this.data[this.pos++] & 0xff) << 8) |
                ((long) (this.data[this.pos++] & 0xff) << 0);
    }

    public String readUtf() {
        // The prefix counts encoded bytes, not characters.
        int length = readUnsignedShort();
        if (length == 0) {
            return "";
        }
        int end = this.pos + length;
        int charCount = 0;
        // The first pass walks a separate index without moving pos, only to size the char array.
        // The high nibble of each lead byte picks the width: 0-7 is one byte, 12-13 is two, and 14
        // is three.
        for (int j = this.pos; j < end; ) {
            charCount++;
            switch ((this.data[j++] & 0xff) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 12:
                case 13:
                    j++;
                    break;
                case 14:
                    j += 2;
                    break;
            }
        }
        char[] chars = new char[charCount];
        for (int i = 0; this.pos < end; ) {
            int val1 = this.data[this.pos++] & 0xff;
            switch (val1 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    chars[i++] = (char) val1;
                    break;
                case 12:
                case 13: {
                    // val2 keeps its sign extension from the byte, but the 0x3F mask drops it. For
                    // example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    int val2 = this.data[this.pos++];
                    chars[i++] = (char) (((val1 & 0x1F) << 6) |
                            ((val2 & 0x3F) << 0));
                }
                break;
                case 14: {
                    // For example, E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                    int val2 = this.data[this.pos++];
                    int val3 = this.data[this.pos++];
                    chars[i++] = (char) (((val1 & 0x0F) << 12) |
                            ((val2 & 0x3F) << 6) |
                            ((val3 & 0x3F) << 0));
                }
                break;
            }
        }
        return new String(chars);
    }

    public void readBytes(byte[] buf, int offset, int numBytes) {
        MidpUtil.arraycopy(this.data, this.pos, buf, offset, numBytes);
        // The cursor moves only after the copy, by the full numBytes.
        this.pos += numBytes;
    }

    public void writeBoolean(boolean val) {
        // true is written as 1 and false as 0, while readBoolean treats any non-zero byte as true.
        writeByte(val ? 1 : 0);
    }

    public void writeByte(int val) {
        // Only the low eight bits of val are stored.
        this.data[this.pos++] = (byte) val;
    }

    public void writeShort(int val) {
        this.data[this.pos++] = (byte) ((val >>> 8) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 0) & 0xFF);
    }

    public void writeInt(int val) {
        this.data[this.pos++] = (byte) ((val >>> 24) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 16) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 8) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 0) & 0xFF);
    }

    public void writeLong(long val) {
        this.data[this.pos++] = (byte) ((val >>> 56) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 48) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 40) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 32) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 24) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 16) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 8) & 0xFF);
        this.data[this.pos++] = (byte) ((val >>> 0) & 0xFF);
    }

    public void writeString(String val) {
        // null and "" both produce a zero length prefix, so readUtf gives back "" for either.
        if (val == null) {
            writeShort(0);
            return;
        }
        // The first pass sizes the body for the prefix. U+0000 takes two bytes (C0 80), so no zero
        // byte appears in the body. For example, "Aé" counts 1 + 2 = 3 and is written as 00 03 41
        // C3 A9.
        int utfBytes = 0;
        int strLength = val.length();
        for (int i = 0; i < strLength; i++) {
            char ch = val.charAt(i);
            if (ch >= 0x01 && ch <= 0x7F) {
                utfBytes++;
            } else if (ch == 0 || (ch >= 0x80 && ch <= 0x7FF)) {
                utfBytes += 2;
            } else {
                utfBytes += 3;
            }
        }
        writeShort(utfBytes);
        for (int i = 0; i < strLength; i++) {
            char ch = val.charAt(i);
            if (ch >= 0x01 && ch <= 0x7F) {
                this.data[this.pos++] = (byte) ch;
            } else if (ch == 0 || (ch >= 0x80 && ch <= 0x7FF)) {
                this.data[this.pos++] = (byte) (0xC0 | (0x1F & (ch >> 6)));
                this.data[this.pos++] = (byte) (0x80 | (0x3F & ch));
            } else {
                this.data[this.pos++] = (byte) (0xE0 | (0x0F & (ch >> 12)));
                this.data[this.pos++] = (byte) (0x80 | (0x3F & (ch >> 6)));
                this.data[this.pos++] = (byte) (0x80 | (0x3F & ch));
            }
        }
    }

    public void write(byte[] b, int offset, int length) {
        MidpUtil.arraycopy(b, offset, this.data, this.pos, length);
        // As with readBytes, pos advances by length after the copy.
        this.pos += length;
    }
}
