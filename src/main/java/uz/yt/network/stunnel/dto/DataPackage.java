package uz.yt.network.stunnel.dto;

/**
 * A package that carries content. Made from its content, its size is the content's length.
 */
public class DataPackage extends Package {

    private int size;

    private byte[] content;

    public DataPackage() {
    }

    public DataPackage(byte[] content) {
        this.size = content.length;
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
