/*
 * Holds one process-wide volatile flag, bInitialized, which starts false.
 */
package com.calretro.busquerysystem;

public class ShowEventAndMotcSourceType {
    public static volatile boolean bInitialized = false;
}
