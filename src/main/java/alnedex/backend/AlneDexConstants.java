/*
 * Status values pack a mode in the low byte, masked by STATUSMODE_MODE, and flag bits above it,
 * masked by STATUSMODE_FLAGS; e.g. 0x0101 gives mode away plus the female flag.
 */
package alnedex.backend;

public class AlneDexConstants {
    public static final int STATUSMODE_AVAILABLE = 0x0000;

    public static final int STATUSMODE_AWAY =  0x0001;

    public static final int STATUSMODE_QUESTION =  0x0002;

    public static final int STATUSMODE_MODE =  0x00FF;

    public static final int STATUSMODE_FLAGS = 0xFFFFFF00;

    public static final int STATUSMODE_FEMALE = 0x0100;

    public static final int STATUSMODE_VIDEOTX = 0x0200;

    public static final int STATUSMODE_DESKTOP = 0x0400;

    public static final int STATUSMODE_STREAM_MEDIAFILE =  0x0800;
}
