/*
 * Holds one-byte type tags as shared constants; the class declares nothing else.
 */
package uz.yt.network.stunnel.dto;

public abstract class Package {
    /**
     * The casts turn values above 0x7F into negative bytes, so 0xC0 is stored as -64.
     */
    public static final byte PUBLIC_KEY = (byte)0xC0;
    public static final byte CERTIFICATE = (byte)0x50;
    public static final byte DATA =      (byte)0xD0;
    public static final byte ENCRYPTED = (byte)0xEE;
}
