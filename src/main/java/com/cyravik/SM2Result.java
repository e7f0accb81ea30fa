/*
 * Passes r and s out of Sm2Sign, and R out of Sm2Verify.
 */
package com.cyravik;

import java.math.BigInteger;

public class SM2Result
{
    // the signature
    public BigInteger r;
    public BigInteger s;

    // what Sm2Verify computes; the signature holds when it equals r
    public BigInteger R;
}
