/*
 * Holds a shared, changeable refresh interval in seconds.
 */
package com.player;

public class myfunc {
    /** Seconds between two refreshes of the channel data. */
    public static int newTime = 60;
}
