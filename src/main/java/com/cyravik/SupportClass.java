/*
 * Wraps Java's >>> operator for int and long, so zeros shift in at the top; for example,
 * URShift(-1, 28) returns 15.
 */
package com.cyravik;

public class SupportClass
{
    /**
     * Unsigned right shift, as Java's >>> does it.
     */
    public static int URShift(int number, int bits)
    {
        return number >>> bits;
    }

    public static long URShift(long number, int bits)
    {
        return number >>> bits;
    }
}
