/*
 * Converts between byte arrays and hex text with BouncyCastle's Hex encoder, upper-casing the
 * output so that printed values match upper-case constants.
 */
package com.cyravik;

import org.bouncycastle.util.encoders.Hex;

public class HandleData
{
    /**
     * Upper-case hex, two digits a byte.
     */
    public static String bytesToHexString1(byte[] src)
    {
        return Hex.toHexString(src).toUpperCase();
    }

    /**
     * Two hex digits a byte, upper or lower case.
     */
    public static byte[] HexString2Bytes(String src)
    {
        return Hex.decode(src);
    }
}
