/*
 * Collects input bytes into a four-byte buffer and passes each full word to processWord, which a
 * subclass supplies along with processLength and processBlock. byteCount totals every byte seen,
 * so Finish can append the message length in bits after the word that holds the 0x80 marker.
 */
package com.cyravik;

/**
 * Base of SM3Digest: buffers the input and hands it on as 4-byte words.
 */
public abstract class GeneralDigest
{
    private byte[] xBuf = new byte[4];
    private int xBufOff;
    private long byteCount;

    protected GeneralDigest()
    {
    }

    // copy constructor
    protected GeneralDigest(GeneralDigest t)
    {
        System.arraycopy(t.xBuf, 0, this.xBuf, 0, t.xBuf.length);
        this.xBufOff = t.xBufOff;
        this.byteCount = t.byteCount;
    }

    public void BlockUpdate(
            byte[] in,
            int inOff,
            int length)
    {
        for (int i = 0; i < length; i++)
        {
            xBuf[xBufOff++] = in[inOff + i];
            if (xBufOff == xBuf.length)
            {
                processWord(xBuf, 0);
                xBufOff = 0;
            }
        }
        byteCount += length;
    }

    /**
     * Pads the message: a 0x80 byte, zero bytes up to the next word, then the bit length.
     */
    public void Finish()
    {
        long bitLength = byteCount << 3;

        // A free slot always exists here, because BlockUpdate flushes the buffer as soon as it
        // fills. For example, after 6 bytes xBufOff is 2, so the last word becomes two data bytes,
        // then 0x80, then one zero.
        xBuf[xBufOff++] = (byte) 0x80;
        while (xBufOff < xBuf.length)
        {
            xBuf[xBufOff++] = 0;
        }
        processWord(xBuf, 0);
        xBufOff = 0;

        processLength(bitLength);
        processBlock();
    }

    public void Reset()
    {
        // xBuf is left as it is; resetting the offset is enough, because each slot is rewritten
        // before processWord reads it again.
        byteCount = 0;
        xBufOff = 0;
    }

    abstract void processWord(byte[] in, int inOff);

    abstract void processLength(long bitLength);

    abstract void processBlock();
}
