/*
 * Subclass of DataPackage that only passes its content to the parent constructor.
 */
package uz.yt.network.stunnel.dto;

public class PublicKeyPackage extends DataPackage {

    public PublicKeyPackage() {
    }

    public PublicKeyPackage(byte[] content) {
        super(content);
    }
}
