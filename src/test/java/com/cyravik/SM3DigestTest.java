/*
 * Checks SM3Digest against two fixed digests and against BouncyCastle's SM3. It covers reusing one
 * instance after DoFinal, copying an instance mid-message, and padding for lengths 0 to 130. It
 * also captures main's output and checks that the third line is the hash of the first line's bytes
 * and that the last two lines are the abcd digest.
 */
package com.cyravik;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SM3DigestTest
{
    /**
     * ABC is the digest of "abc", and ABCD16 the digest of "abcd" repeated 16 times.
     */
    private static final String ABC = "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0";
    private static final String ABCD16 = "DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732";

    private static String Hash(SM3Digest sm3, byte[] data)
    {
        byte[] out = new byte[32];
        sm3.BlockUpdate(data, 0, data.length);
        sm3.DoFinal(out, 0);
        return HandleData.bytesToHexString1(out);
    }

    private static String BcHash(byte[] data)
    {
        org.bouncycastle.crypto.digests.SM3Digest bc = new org.bouncycastle.crypto.digests.SM3Digest();
        byte[] out = new byte[32];
        bc.update(data, 0, data.length);
        bc.doFinal(out, 0);
        return HandleData.bytesToHexString1(out);
    }

    @Test
    public void standardValuesCopyAndReuse()
    {
        SM3Digest sm3 = new SM3Digest();
        assertEquals(ABC, Hash(sm3, "abc".getBytes()));
        // DoFinal leaves the digest ready for the next message
        assertEquals(ABCD16, Hash(sm3, new String(new char[16]).replace("\0", "abcd").getBytes()));

        // a copy taken mid-block goes on with the same hash
        sm3.BlockUpdate("abcdab".getBytes(), 0, 6);
        SM3Digest copy = new SM3Digest(sm3);
        // The copy has seen 6 bytes, "abcdab". The 58 bytes left, starting "cdabcd", complete the
        // same 64-byte message.
        byte[] rest = new String(new char[15]).replace("\0", "abcd").substring(2).getBytes();
        assertEquals(ABCD16, Hash(copy, rest));
        // Hashing the original afterwards shows that the copy did not share its buffer state.
        assertEquals(ABCD16, Hash(sm3, rest));
    }

    @Test
    public void paddingMatchesBouncyCastleAcrossLengths()
    {
        // lengths 56 to 63 (mod 64) put the 0x80 byte into word 14 or 15
        SM3Digest sm3 = new SM3Digest();
        // Lengths 0 to 130 cover zero, one and two full 64-byte blocks, and every position of the
        // last word.
        for (int len = 0; len <= 130; len++)
        {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++)
            {
                // Each byte depends on both its index and the length, so each length hashes
                // different data.
                data[i] = (byte) (i * 7 + len);
            }
            assertEquals("length " + len, BcHash(data), Hash(sm3, data));
        }
    }

    @Test
    public void mainPrintsDigests() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            SM3Digest.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String[] lines = buf.toString("UTF-8").split("\\R");
        assertEquals(5, lines.length);
        // lines[1] is not checked.
        assertEquals(BcHash(HandleData.HexString2Bytes(lines[0])), lines[2]);
        assertEquals(ABCD16, lines[3]);
        assertEquals(ABCD16, lines[4]);
    }
}
