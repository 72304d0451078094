/*
 * Extends DataPackage with an int CRC-32 value carried beside the byte content, set through the
 * constructor or the setter.
 */
package uz.yt.network.stunnel.dto;

public class EncryptedDataPackage extends DataPackage {
    private int crc32;

    public EncryptedDataPackage() {
    }

    public EncryptedDataPackage(byte[] content, int crc32) {
        super(content);
        this.crc32 = crc32;
    }

    public int getCrc32() {
        return crc32;
    }

    public void setCrc32(int crc32) {
        this.crc32 = crc32;
    }
}
