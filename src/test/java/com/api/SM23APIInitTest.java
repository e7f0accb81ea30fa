/*
 * Checks that every SM23API entry point stays closed until SM23APIInit accepts an id: until then
 * each call returns null or false, even with a valid key pair and message. It then checks that the
 * accepted id works in upper or lower case, and that key generation, point parsing, signing and
 * encryption start returning values. SM23APITest accepts the id in its class setup, so this test
 * needs a JVM in which that has not yet happened.
 */
package com.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import com.cyravik.HandleData;
import com.cyravik.SM2;

/**
 * Runs in a JVM of its own (Surefire reuseForks=false), where no id has been accepted yet.
 */
public class SM23APIInitTest
{
    private static final String PUBKEY = "84f1370845ad72bfddf7d14331a3af38c7d3d71e14d8d87773f721e559a8a3ff35cb6d6c2fc832d0e5329bc15701787391954cfecb171592c87e657c6625870a";

    @Test
    public void callsStayClosedUntilTheIdIsAccepted()
    {
        // PUBKEY holds x then y in hex; the added 04 prefix tells decodePoint the point is
        // uncompressed.
        ECPoint key = SM2.Instance().ecc_curve.decodePoint(HandleData.HexString2Bytes("04" + PUBKEY));
        BigInteger d = new BigInteger("ec57328a05fb838d0080dd32856fb31effe1ea53af1bbe90503e38da18098bee", 16);
        byte[] message = "message".getBytes();

        assertFalse(SM23API.SM23APIInit("00000000000000000000000000000000"));
        assertNull(SM23API.generateKey());
        assertNull(SM23API.PubkeyCreateECPoint(PUBKEY));
        assertNull(SM23API.sm2sign(message, d, key));
        assertFalse(SM23API.sm2Verify(message, key, new byte[64]));
        assertNull(SM23API.SM2Encrypt(key, message));
        assertNull(SM23API.SM2Decrypt(d, new byte[100]));

        // the id of SM23API.main, in either case, opens the same calls
        assertTrue(SM23API.SM23APIInit("574c66007e00320000ff85075151513e"));
        assertTrue(SM23API.SM23APIInit("574C66007E00320000FF85075151513E"));
        assertNotNull(SM23API.generateKey());
        assertNotNull(SM23API.PubkeyCreateECPoint(PUBKEY));
        assertNotNull(SM23API.sm2sign(message, d, key));
        assertNotNull(SM23API.SM2Encrypt(key, message));
    }
}
