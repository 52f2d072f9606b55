import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** ByteCodec's save helpers (record 2 is written and read with them) and its fixed-point and random numbers. */
public class CodecTest {
    @Test
    public void saveHelpersAreBigEndianAndReadBackWhatWasWritten() throws Exception {
        byte[] b = new byte[16];
        ByteCodec.writeShort(b, 1, (short) -300);
        ByteCodec.writeInt(b, 3, -2);
        ByteCodec.writeLong(b, 7, 0x80000001FFFFFFFEL);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.write(0);
        out.writeShort(-300);
        out.writeInt(-2);
        out.writeLong(0x80000001FFFFFFFEL);
        out.write(0);
        assertArrayEquals(expected.toByteArray(), b);
        assertEquals(-300, ByteCodec.readShort(b, 1));
        assertEquals(-2, ByteCodec.readInt(b, 3));
        assertEquals(0x80000001FFFFFFFEL, ByteCodec.readLong(b, 7));
    }

    @Test
    public void fixedPointKeepsSignAndDoesNotOverflow() {
        assertEquals(0x300, ByteCodec.fixedMul(0x180, 0x200)); // 1.5 * 2 = 3
        assertEquals(-0x300, ByteCodec.fixedMul(-0x180, 0x200));
        assertEquals(0xFFFE00, ByteCodec.fixedMul(0x7FFF00, 0x200)); // the raw product passes 2^31
        assertEquals(0x180, ByteCodec.fixedDiv(0x300, 0x200));
        assertEquals(-0x180, ByteCodec.fixedDiv(-0x300, 0x200));
        assertEquals(0x1000000, ByteCodec.fixedDiv(0x1000000, 0x100)); // a << 8 passes 2^31
    }

    @Test
    public void randomIntIsNeverNegative() {
        // MenuNav picks the quick-fight stage as 1 + randomInt() % 3, which must stay in 1..3.
        for (int i = 0; i < 200000; i++) {
            assertTrue(ByteCodec.randomInt() >= 0);
        }
    }
}
