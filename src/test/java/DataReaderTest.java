/*
 * Writes big-endian fields with DataOutputStream and reads them back through DataReader, then
 * reads past the end to check the defaults and the sticky failure flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class DataReaderTest {

    @Test
    public void readsBigEndianFieldsThenFailsAtTheEnd() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeUTF("en");
        out.writeByte(0xF0);
        out.writeInt(0x01020304);
        DataReader in = new DataReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(2, in.readShort());
        assertEquals("en", in.readUTF());
        // Read unsigned, the byte written as 0xF0 comes back as 240, not the -16 a signed read
        // gives.
        assertEquals(0xF0, in.readUnsignedByte());
        assertEquals(0x01020304, in.readInt());
        assertFalse(in.hasFailed());

        // Past the end a read gives its default and the failure stays set, as the /lang loop expects.
        assertEquals("", in.readUTF());
        assertTrue(in.hasFailed());
        // A short read after the failure still returns 0 instead of throwing.
        assertEquals(0, in.readShort());
        assertTrue(in.hasFailed());
    }
}
