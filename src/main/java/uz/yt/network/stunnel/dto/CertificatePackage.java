/*
 * Subclass of DataPackage that only passes its content to the parent constructor.
 */
package uz.yt.network.stunnel.dto;

public class CertificatePackage extends DataPackage {

    public CertificatePackage() {
    }

    public CertificatePackage(byte[] content) {
        super(content);
    }
}
