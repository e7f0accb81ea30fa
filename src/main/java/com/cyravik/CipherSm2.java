/*
 * Carries out the per-message half of SM2 encryption and decryption around one shared point (x2,
 * y2), kept uncompressed in p2. A caller first runs Init_enc with the recipient's public point,
 * which returns C1, or Init_dec with the private scalar and a received C1. With matching keys,
 * both leave the same p2. Encrypt or Decrypt then XORs the data with an SM3 key stream drawn from
 * p2, and Dofinal hashes x2, the plaintext and y2 into C3. p2 is null until one of the Init
 * methods has run.
 */
package com.cyravik;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 public-key encryption (GM/T 0003.4), ciphertext C1 || C2 || C3.
 */
public class CipherSm2
{
    private byte[] p2;  // (x2, y2) encoded: 04 || x2 || y2

    /**
     * Draws k, keeps (x2, y2) = k*P and returns C1 = k*G.
     */
    public ECPoint Init_enc(SM2 sm2, ECPoint userKey)
    {
        AsymmetricCipherKeyPair key = sm2.ecc_key_pair_generator.generateKeyPair();
        BigInteger k = ((ECPrivateKeyParameters) key.getPrivate()).getD();
        p2 = userKey.multiply(k).getEncoded(false);
        return ((ECPublicKeyParameters) key.getPublic()).getQ();
    }

    /**
     * Keeps (x2, y2) = d*C1.
     */
    public void Init_dec(BigInteger userD, ECPoint c1)
    {
        p2 = c1.multiply(userD).getEncoded(false);
    }

    /**
     * XORs data in place with KDF(x2 || y2): SM3(x2 || y2 || ct) for ct = 1, 2, ...
     */
    public void Encrypt(byte[] data)
    {
        SM3Digest sm3 = new SM3Digest();
        byte[] t = new byte[32];
        byte[] ct = new byte[4];
        for (int i = 0; i < data.length; i++)
        {
            if (i % 32 == 0)
            {
                // Offset 1 skips the 04 prefix, so the 64 bytes hashed are x2 then y2. For
                // example, a 70-byte message takes three blocks, with counters 1, 2 and 3.
                sm3.BlockUpdate(p2, 1, 64);
                SM3Digest.IntToBigEndian(i / 32 + 1, ct, 0);
                sm3.BlockUpdate(ct, 0, 4);
                sm3.DoFinal(t, 0);
            }
            data[i] ^= t[i % 32];
        }
    }

    // the same XOR undoes it
    public void Decrypt(byte[] data)
    {
        Encrypt(data);
    }

    /**
     * c3 = SM3(x2 || m || y2), m being the plaintext.
     */
    public void Dofinal(byte[] c3, byte[] m)
    {
        SM3Digest sm3 = new SM3Digest();
        sm3.BlockUpdate(p2, 1, 32);
        sm3.BlockUpdate(m, 0, m.length);
        sm3.BlockUpdate(p2, 33, 32);
        sm3.DoFinal(c3, 0);
    }
}
