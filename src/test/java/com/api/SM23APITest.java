/*
 * Exercises SM23API against BouncyCastle's own SM2 on the sm2p256v1 curve, unlocking the API once
 * for the whole class. generateKey also leaves its scalar and point in SM23API.userD and userKey,
 * which the tests read. Signatures are 64 bytes, r then s, and are cross-checked with SM2Signer.
 * Ciphertexts are C1 || C2 || C3 and are read back by SM2Engine. A wrong key, message, tag, point
 * or length must make verify return false and decrypt return null.
 */
package com.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyravik.HandleData;

public class SM23APITest
{
    private static final X9ECParameters SM2P256V1 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * DOMAIN is built from BouncyCastle's named curve, independently of SM2's fields, so a
     * mismatch in SM2's curve or base point shows up in the comparisons below.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2P256V1.getCurve(), SM2P256V1.getG(), SM2P256V1.getN());

    @BeforeClass
    public static void init()
    {
        assertTrue(SM23API.SM23APIInit("574C66007E00320000FF85075151513E"));
    }

    @Test
    public void generateKeyGivesThePointThatPubkeyCreateECPointReads()
    {
        String key = SM23API.generateKey();
        // The 128 hex digits are x then y, 32 bytes each, with no 04 prefix.
        assertEquals(128, key.length());
        ECPoint point = SM23API.PubkeyCreateECPoint(key);
        assertEquals(SM23API.userKey.normalize(), point.normalize());
        assertEquals(DOMAIN.getG().multiply(SM23API.userD).normalize(), DOMAIN.getCurve().decodePoint(point.getEncoded(false)));
        // Dropping the first two digits leaves 126, which PubkeyCreateECPoint must refuse.
        assertNull(SM23API.PubkeyCreateECPoint(key.substring(2)));
    }

    @Test
    public void signAndVerify() throws Exception
    {
        SM23API.generateKey();
        BigInteger d = SM23API.userD;
        ECPoint key = SM23API.userKey;
        byte[] message = "message digest".getBytes();
        byte[] sign = SM23API.sm2sign(message, d, key);
        assertEquals(64, sign.length);
        assertTrue(SM23API.sm2Verify(message, key, sign));

        // A single changed letter, a different public key and a signature cut to 63 bytes must
        // each fail.
        assertFalse(SM23API.sm2Verify("message digesT".getBytes(), key, sign));
        SM23API.generateKey();
        assertFalse(SM23API.sm2Verify(message, SM23API.userKey, sign));
        assertFalse(SM23API.sm2Verify(message, key, Arrays.copyOf(sign, 63)));

        // the same signature checked by BouncyCastle's SM2 with the same user id
        SM2Signer signer = new SM2Signer();
        ECPublicKeyParameters pub = new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(key.getEncoded(false)), DOMAIN);
        // Verification succeeds only if this id matches the one SM23API hashed into Z, because Z
        // feeds the digest e.
        signer.init(false, new ParametersWithID(pub, "sm2user@vendor.example".getBytes()));
        signer.update(message, 0, message.length);
        // r and s are the unsigned 32-byte halves of the signature; SM2Signer expects them as a
        // DER SEQUENCE of two INTEGERs.
        BigInteger r = new BigInteger(1, Arrays.copyOf(sign, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, 32, 64));
        assertTrue(signer.verifySignature(new DERSequence(new ASN1Encodable[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded()));
    }

    @Test
    public void encryptDecrypt() throws Exception
    {
        SM23API.generateKey();
        BigInteger d = SM23API.userD;
        // Length 0 gives an empty C2, and length 70 needs a key stream spanning three SM3 blocks.
        for (int len : new int[] { 0, 70 })
        {
            byte[] message = new byte[len];
            Arrays.fill(message, (byte) 0x5A);
            // The clone keeps message unchanged for the comparison, in case the array is XORed in
            // place as CipherSm2.Encrypt does.
            byte[] c1c2c3 = SM23API.SM2Encrypt(SM23API.userKey, message.clone());
            // 65 bytes of C1 (04 || x || y), then C2 as long as the message, then 32 bytes of C3;
            // for example, length 70 gives 167.
            assertEquals(65 + len + 32, c1c2c3.length);
            // SM2Decrypt takes the ciphertext without C1's leading 04 byte, so 64 + len + 32
            // bytes.
            byte[] c = Arrays.copyOfRange(c1c2c3, 1, c1c2c3.length);
            assertArrayEquals(message, SM23API.SM2Decrypt(d, c));
            // Decrypting with d + 1 must be rejected.
            assertNull(SM23API.SM2Decrypt(d.add(BigInteger.ONE), c));
            c[c.length - 1] ^= 1;  // C3
            assertNull(SM23API.SM2Decrypt(d, c));
            c[63] ^= 1;  // C1 off the curve
            assertNull(SM23API.SM2Decrypt(d, c));
        }

        // BouncyCastle's SM2 engine (which refuses an empty C2) reads the same C1 || C2 || C3
        byte[] message = "encryption standard".getBytes();
        byte[] c1c2c3 = SM23API.SM2Encrypt(SM23API.userKey, message.clone());
        SM2Engine engine = new SM2Engine();
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        assertArrayEquals(message, engine.processBlock(c1c2c3, 0, c1c2c3.length));
        c1c2c3[65] ^= 1;  // C2
        assertNull(SM23API.SM2Decrypt(d, Arrays.copyOfRange(c1c2c3, 1, c1c2c3.length)));
        // 95 bytes are one short of the 96 needed for C1 plus C3 with an empty C2.
        assertNull(SM23API.SM2Decrypt(d, new byte[95]));
        byte[] ff = new byte[96];
        Arrays.fill(ff, (byte) 0xFF);  // C1's x and y above p
        assertNull(SM23API.SM2Decrypt(d, ff));
    }

    @Test
    public void mainDecryptsItsMessage() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured as UTF-8 because the plaintext label is not ASCII.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            SM23API.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String[] lines = buf.toString("UTF-8").split("\\R");
        // main prints two pairs of lines, a ciphertext and then its plaintext.
        assertEquals(4, lines.length);
        BigInteger d = new BigInteger("ec57328a05fb838d0080dd32856fb31effe1ea53af1bbe90503e38da18098bee", 16);
        for (int i = 0; i < 4; i += 2)
        {
            assertTrue(lines[i].startsWith("c1c2c3:"));
            assertTrue(lines[i + 1].startsWith("明文："));
            // substring(3) drops the three-character label, leaving the plaintext hex.
            String plain = lines[i + 1].substring(3);
            // The fixed start and end show that main decrypts the same message in both rounds.
            assertTrue(plain.startsWith("AF4F9B51055E2000") && plain.endsWith("2509DC65D2907"));
            // the printed plaintext is what BouncyCastle reads from the printed ciphertext
            byte[] c1c2c3 = HandleData.HexString2Bytes(lines[i].substring(7));
            SM2Engine engine = new SM2Engine();
            engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
            assertEquals(plain, HandleData.bytesToHexString1(engine.processBlock(c1c2c3, 0, c1c2c3.length)));
        }
    }
}
