package com.cyravik;

public class SM3Digest extends GeneralDigest
{
    private int digestLength = 32;
    private static int[] IV =
    { 0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e };

    // chaining value and per-block working registers A..H
    private int[] V = new int[8];
    private int[] X = new int[8];
    private static int[] ZERO =new int[16];
    // message words W0..W67 of the current block
    private int[] W = new int[68];
    private int xBufOff;  //第一步填充数据时，数据在缓存数组中的索引
    
    private int TLow  = 0x79cc4519;
 	private int THigh = 0x7a879d8a;

    public int GetDigestSize()
    {
        return digestLength;
    }

    public SM3Digest()
    {
        Reset();
    }
    
    

    // copy constructor
    public SM3Digest(SM3Digest t)
    {
        super(t);

        System.arraycopy(t.W,0,this.W,0,t.W.length);
        this.xBufOff = t.xBufOff;
        // X is not copied because processBlock overwrites it before reading it.
        System.arraycopy(t.V, 0, this.V, 0, t.V.length);
    }

    public void Reset()
    {
        super.Reset();

        //初始向量
        System.arraycopy(IV, 0, this.V, 0, IV.length);

        xBufOff = 0;
        System.arraycopy(ZERO,0,this.W,0,ZERO.length);
    }

    /**
     * Message expansion and compression of one 16-word block.
     */
    final void processBlock()
    {
    	int[] W1 = new int[64] ; // W'0..W'63

 
		// expand W16..W67
		for (int i = 16; i < 68; i++)
		{
			// Each word reads W[i-16] up to W[i-3], so the words must be produced in increasing
			// order of i.
			int k = W[i - 16] ^ W[i - 9] ^ rotl(W[i - 3], 15);
			W[i] = k ^ rotl(k, 15) ^ rotl(k, 23) ^ rotl(W[i - 13], 7) ^ W[i - 6];
  		}
		
 		for (int i = 0; i < 64; i++)
		{
 
			 // W'[i] needs W[i+4], which is why 68 expanded words are kept for 64 rounds.
			 W1[i] = W[i] ^ W[i+4] ; 
		}

		int[] Ai = this.X ;
		// The rounds work on X so that V keeps the chaining value until the XOR below.
		System.arraycopy(this.V, 0, Ai, 0, IV.length); // Vi->current_registers

		int anR ;
		int ss1 ;
		int ss2 ;
		int tt1 ;
		int tt2 ;
		for (int i = 0; i < 16; i++)
		{
			// rounds 0..15

			anR =  rotl(Ai[0], 12) ;
			ss1 = rotl(anR + Ai[4] + rotl(TLow, i), 7) ;
			ss2 = ss1 ^ anR ;
			tt1 = (Ai[0] ^ Ai[1] ^ Ai[2]) + Ai[3] + ss2 + W1[i];
			tt2 = (Ai[4] ^ Ai[5] ^ Ai[6]) + Ai[7] + ss1 + W[i];

			// Each register is overwritten only after its old value has been read, so this order
			// must stay.
			Ai[3] = Ai[2];
			Ai[2] = rotl(Ai[1], 9);
			Ai[1] = Ai[0];
			Ai[0] = tt1;
			Ai[7] = Ai[6];
			Ai[6] = rotl(Ai[5], 19);
			Ai[5] = Ai[4];
			Ai[4] = P0(tt2);
		}
		
		for (int i = 16; i < 64; i++)
		{
			// rounds 16..63

			anR =  rotl(Ai[0], 12) ;
			ss1 = rotl(anR + Ai[4] + rotl(THigh, i), 7) ;
			ss2 = ss1 ^ anR ;
			tt1 = (Ai[0] & Ai[1] | Ai[0] & Ai[2] | Ai[1] & Ai[2]) + Ai[3] + ss2 + W1[i];
			tt2 = (Ai[4] & Ai[5] | ~Ai[4] & Ai[6]) + Ai[7] + ss1 + W[i];

			Ai[3] = Ai[2];
			Ai[2] = rotl(Ai[1], 9);
			Ai[1] = Ai[0];
			Ai[0] = tt1;
			Ai[7] = Ai[6];
			Ai[6] = rotl(Ai[5], 19);
			Ai[5] = Ai[4];
			Ai[4] = P0(tt2);
		}
		
		for( int id =0 ;id < 8 ;id++ )
		{
			// The new chaining value is V XOR the final registers, not their sum.
			this.V[id] ^= this.X[id] ;
		}
		
		this.xBufOff = 0 ;
		
		System.arraycopy(ZERO, 0, this.W, 0, ZERO.length);
    }



    /**
     * Stores four big-endian bytes as the next message word.
     * @param in    source bytes
     * @param inOff offset of the word in the source
     */
    final void processWord(
            byte[] in,
            int inOff)
    {
        // The first byte needs no mask because shifting by 24 pushes the sign bits out, so 0x80
        // gives 0x80000000. The other bytes are masked so a negative byte cannot set higher bits.
        W[xBufOff] = in[inOff] << 24;
        W[xBufOff] |= (in[++inOff] &0xff) << 16;
        W[xBufOff] |= (in[++inOff] & 0xff) << 8;
        W[xBufOff] |= (in[++inOff] & 0xff) ;
        ++xBufOff;
        if (xBufOff == 16)
        {
            processBlock();
        }
    }

    /**
     * Writes the message bit length into the last two words of the block.
     * @param bitLength
     */
    final void processLength(
            long bitLength)
    {
        // The length needs words 14 and 15. If word 14 is already taken, the block is compressed
        // first and the length goes into the next, cleared block.
        if (xBufOff > 14)
        {
            processBlock();
        }
        //低位放到数组尾部 高位放在前面

        W[14] =(int) (SupportClass.URShift(bitLength, 32));
        // For a bitLength of 512, W[14] is 0 and W[15] is 0x200.
        W[15] =(int)(bitLength & 0xffffffff);
    }

    /**
     * Writes an int as four big-endian bytes.
     */
    public static void IntToBigEndian(int n,byte[] bs, int off)
    {
        bs[off]=(byte)(SupportClass.URShift(n, 24));
        bs[++off]=(byte)(SupportClass.URShift(n, 16));
        bs[++off]=(byte)(SupportClass.URShift(n, 8));
        bs[++off]=(byte)(n);
    }

    /**
     * @param out    receives the 32-byte digest
     * @param outOff offset in out
     * @return the digest length
     */
    public int DoFinal(
            byte[] out,
            int outOff)
    {
        Finish();

        for (int i = 0; i < 8; i++)
        {
            // Word i fills bytes 4i to 4i+3, so out needs 32 bytes from outOff.
            IntToBigEndian(V[i], out, outOff+ (i<<2));
        }

        Reset();
        return digestLength;
    }

    /**
     * Rotates x left by y bits.
     * @param x
     * @param y
     * @return
     */
    private static int rotl(
            int x,
            int y)
    {
        return x << y | (SupportClass.URShift(x, (32 - y)));
    }



    private int P0(int x)
    {
        return x ^ rotl(x, 9) ^ rotl(x, 17);
    }
	
	public static void Main()
    {
        byte[] buff = HandleData.HexString2Bytes("335E18D751E51F040E27D468138B7AB1DC86AD7F981D7D416222FD6AB3ED230D656E6372797074696F6E207374616E64617264ab743ebcfb22d64f7b6ab791f70658f25b48fa93e54064fdbfbed3f0bd847ac9");
        byte[] buff2 = "abcd".getBytes(); //"abcd"
        byte[] out = new byte[32];
        System.out.println(HandleData.bytesToHexString1(buff));
        System.out.println(HandleData.bytesToHexString1(buff2));
        SM3Digest b = new SM3Digest();
        b.BlockUpdate(buff, 0, buff.length);
        b.DoFinal(out, 0);
        System.out.println(HandleData.bytesToHexString1(out) );

        // hash "abcd" repeated 16 times
        for(int k =0 ;k < 16 ;k++)
        {
            b.BlockUpdate(buff2, 0, buff2.length);
        }
        b.DoFinal(out, 0);
        System.out.println(HandleData.bytesToHexString1(out) );

        // feed buff2 once, then continue on a copy
        SM3Digest md = new SM3Digest();

        md.BlockUpdate(buff2, 0, buff2.length);

        // md2 continues from md's state, so the 15 updates below hash the same 64 bytes as the
        // loop above.
        SM3Digest md2 = new SM3Digest(md);

        // the remaining 15 repetitions of buff2
        for (int k = 1; k < 16; k++)
        {
            md2.BlockUpdate(buff2, 0, buff2.length);
        }

        md2.DoFinal(out, 0);
        System.out.println(HandleData.bytesToHexString1(out) );

    }


    public static void main(String[] args)
    {
        SM3Digest.Main();
    }
}
