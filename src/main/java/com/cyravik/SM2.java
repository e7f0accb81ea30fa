/*
 * Holds one shared set of SM2 curve parameters and a key-pair generator seeded with SecureRandom,
 * both reached through Instance(). The generator supplies user keys and also each random k:
 * Sm2Sign and CipherSm2.Init_enc draw a fresh pair and use its scalar as k and its public point as
 * k*G. Sm2GetZ hashes the id, the curve and the public key into the 32-byte Z value. Sm2Verify
 * reports through SM2Result rather than returning a boolean.
 */
package com.cyravik;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 on the recommended 256-bit prime curve of GM/T 0003.5.
 */
public class SM2
{
    /**
     * Built during class initialisation. The instance fields below are set in declaration order
     * before the constructor body runs, so the generator receives a finished curve and base point.
     */
    private static SM2 instance = new SM2();

    public BigInteger ecc_p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private BigInteger ecc_a = ecc_p.subtract(BigInteger.valueOf(3));
    private BigInteger ecc_b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private BigInteger ecc_n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private BigInteger ecc_gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private BigInteger ecc_gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    public ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b, ecc_n, BigInteger.ONE);
    private ECPoint ecc_point_g = ecc_curve.createPoint(ecc_gx, ecc_gy);
    public ECKeyPairGenerator ecc_key_pair_generator = new ECKeyPairGenerator();

    public static SM2 Instance()
    {
        return instance;
    }

    private SM2()
    {
        ecc_key_pair_generator.init(new ECKeyGenerationParameters(new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n), new SecureRandom()));
    }

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), each coordinate 32 bytes.
     */
    public byte[] Sm2GetZ(byte[] userId, ECPoint userKey)
    {
        SM3Digest sm3 = new SM3Digest();
        // ENTL is the id length in bits, written as two big-endian bytes. For example, a 16-byte
        // id gives 128, written as bytes 00 80.
        int entl = userId.length * 8;
        sm3.BlockUpdate(new byte[] { (byte) (entl >> 8), (byte) entl }, 0, 2);
        sm3.BlockUpdate(userId, 0, userId.length);

        // On this 256-bit field the field elements encode to 32 big-endian bytes each, the same
        // width as the point coordinates hashed below.
        byte[] a = ecc_curve.getA().getEncoded();
        byte[] b = ecc_curve.getB().getEncoded();
        sm3.BlockUpdate(a, 0, a.length);
        sm3.BlockUpdate(b, 0, b.length);
        // the points without their leading 04 byte: x then y
        sm3.BlockUpdate(ecc_point_g.getEncoded(false), 1, 64);
        sm3.BlockUpdate(userKey.getEncoded(false), 1, 64);

        byte[] z = new byte[32];
        sm3.DoFinal(z, 0);
        return z;
    }

    /**
     * Signs the digest md (GM/T 0003.2); r and s go into sm2Result.
     */
    public void Sm2Sign(byte[] md, BigInteger userD, SM2Result sm2Result)
    {
        // The digest is read as an unsigned big-endian integer.
        BigInteger e = new BigInteger(1, md);
        BigInteger k;
        BigInteger r;
        BigInteger s;
        do
        {
            do
            {
                // k and (x1, y1) = k*G
                AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
                k = ((ECPrivateKeyParameters) keypair.getPrivate()).getD();
                ECPoint kp = ((ECPublicKeyParameters) keypair.getPublic()).getQ();
                // r = (e + x1) mod n. The inner loop redraws k whenever r is 0 or r + k equals n.
                r = e.add(kp.getX().toBigInteger()).mod(ecc_n);
            }
            while (r.signum() == 0 || r.add(k).equals(ecc_n));

            // s = (1 + d)^-1 * (k - r*d) mod n. modInverse throws an ArithmeticException when d +
            // 1 is a multiple of n.
            s = userD.add(BigInteger.ONE).modInverse(ecc_n).multiply(k.subtract(r.multiply(userD))).mod(ecc_n);
        }
        while (s.signum() == 0);

        sm2Result.r = r;
        sm2Result.s = s;
    }

    /**
     * Puts R = (e + x1) mod n, with (x1, y1) = s*G + t*P, into sm2Result; none when t = 0.
     */
    public void Sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2Result)
    {
        BigInteger e = new BigInteger(1, md);
        // t = (r + s) mod n. When t is 0, R keeps whatever value it already had, which is null on
        // a new SM2Result.
        BigInteger t = r.add(s).mod(ecc_n);
        if (t.signum() == 0)
        {
            return;
        }

        ECPoint x1y1 = ecc_point_g.multiply(s).add(userKey.multiply(t));
        // For a valid signature, s*G + t*P works out to (s(1 + d) + r*d)G = k*G, so R comes back
        // equal to r.
        sm2Result.R = e.add(x1y1.getX().toBigInteger()).mod(ecc_n);
    }
}
