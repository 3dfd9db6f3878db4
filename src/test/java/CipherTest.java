/*
 * Round-trips Cipher's helpers through one stream: strings (including null), flags and a trailing
 * int are read back in write order, so each helper must consume exactly its own bytes. The
 * transform output must also pass through encode unchanged.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CipherTest {
    @Test
    public void saveRecordRoundTrip() throws Exception {
        boolean[] flags = new boolean[38];
        flags[0] = flags[9] = flags[37] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Cipher.writeString(out, "Zoë");
        Cipher.writeString(out, null);
        Cipher.writeFlags(out, flags);
        out.writeInt(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Zoë", Cipher.readString(in));
        assertNull(Cipher.readString(in));
        boolean[] back = new boolean[38];
        Cipher.readFlags(in, back);
        assertArrayEquals(flags, back);
        assertEquals(7, in.readInt());
    }

    @Test
    public void transformIsPrintableAndReversible() {
        byte[] payload = {0, 4, -1, 'L', 1, (byte) 0x80};
        String sent = new String(Cipher.transform(payload));
        assertEquals(sent, Cipher.encode(sent));
        // Two hex characters per payload byte.
        byte[] back = new byte[sent.length() / 2];
        for (int i = 0; i < back.length; i++) {
            // Each byte is a hex pair XORed with a key that grows by 31 per position. payload[0]
            // is 0, so the first pair must read 0x5A.
            back[i] = (byte) (Integer.parseInt(sent.substring(2 * i, 2 * i + 2), 16) ^ (0x5A + 31 * i));
        }
        assertArrayEquals(payload, back);
    }
}
