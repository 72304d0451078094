/*
 * Frames packages onto the byte stream and parses them back. Each frame is a one-byte type, a
 * four-byte content size and the content, and encrypted data packages also carry a trailing
 * four-byte CRC32. Decoding is a state machine whose fields hold the partly read package between
 * calls, so each channel needs its own instance, and a frame split across network reads resumes
 * where it stopped. An unknown type, or a size outside 0 to 12040, closes the channel.
 */
package uz.yt.network.stunnel.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

import uz.yt.network.stunnel.dto.CertificatePackage;
import uz.yt.network.stunnel.dto.DataPackage;
import uz.yt.network.stunnel.dto.EncryptedDataPackage;
import uz.yt.network.stunnel.dto.Package;
import uz.yt.network.stunnel.dto.PublicKeyPackage;

public class PackageCodec extends ByteToMessageCodec<Package> {

    /**
     * 為防止有人用惡意包造成超大尺寸，
     * 包內容尺寸超出此上限時關閉連接
     */
    private final int PACKAGE_SIZE_LIMIT = 12040;

    // -----------------------------------------------------

    private static final int TYPE_SIZE = 1;

    private static final int SIZE_SIZE = 4;

    private static final int CRC32_SIZE = 4;

    /**
     * The part of the frame that decode expects next; it returns to TYPE after each complete
     * package.
     */
    private enum State {
        TYPE,
        SIZE,
        CONTENT,
        CRC32,
    }

    private enum PackageType {
        PUBLIC_KEY_PACKAGE,
        CERTIFICATE_PACKAGE,
        ENCRYPTED_DATA_PACKAGE
    }

    // 初始時進入電文類型檢查的狀態
    private State state = State.TYPE;
    // 當前包的類型
    private PackageType packageType = PackageType.ENCRYPTED_DATA_PACKAGE;
    // 正在解碼的當前包
    private Package currentPackage = null;

    // -----------------------------------------------------

    /**
     * 寫出包類型字節、內容尺寸和內容；加密數據包另附 CRC32。
     */
    @Override
    protected void encode(
        ChannelHandlerContext context,
        Package pg,
        ByteBuf out)
        throws Exception {

        // The three checks are independent ifs, so a Package of none of these types writes
        // nothing. Example: an encrypted package with 3 content bytes becomes 1 + 4 + 3 + 4 = 12
        // bytes. The size written comes from getSize, not from the array length, so the two must
        // agree.
        if (pg instanceof PublicKeyPackage) {
            PublicKeyPackage dp = (PublicKeyPackage)pg;
            out.writeByte(Package.PUBLIC_KEY);
            out.writeInt(dp.getSize());
            out.writeBytes(dp.getContent());
        }
        if (pg instanceof CertificatePackage) {
            CertificatePackage dp = (CertificatePackage)pg;
            out.writeByte(Package.CERTIFICATE);
            out.writeInt(dp.getSize());
            out.writeBytes(dp.getContent());
        }
        if (pg instanceof EncryptedDataPackage) {
            EncryptedDataPackage edp = (EncryptedDataPackage)pg;
            out.writeByte(Package.ENCRYPTED);
            out.writeInt(edp.getSize());
            out.writeBytes(edp.getContent());
            out.writeInt(edp.getCrc32());
        }
    }

    /**
     * 按狀態機逐段解析：類型、尺寸、內容，加密數據包再讀取 CRC32。
     */
    @Override
    protected void decode(
        ChannelHandlerContext context,
        ByteBuf in,
        List<Object> out)
        throws Exception {

        // Each call advances at most one state, except that encrypted content falls through into
        // CRC32; ByteToMessageDecoder calls decode again while the previous call consumed bytes,
        // so a frame already fully buffered is parsed in one pass.
        switch (state) {
            case TYPE:
                // Returning without reading leaves the state unchanged, so this step is retried
                // when more bytes arrive.
                if (!in.isReadable(TYPE_SIZE)) { return; }

                byte type = in.readByte();

                switch (type) {
                    case Package.PUBLIC_KEY:
                        // Each frame gets a fresh package object, so packages already emitted are
                        // never modified afterwards.
                        currentPackage = new PublicKeyPackage();
                        packageType = PackageType.PUBLIC_KEY_PACKAGE;
                        break;

                    case Package.ENCRYPTED:
                        currentPackage = new EncryptedDataPackage();
                        packageType = PackageType.ENCRYPTED_DATA_PACKAGE;
                        break;

                    case Package.CERTIFICATE:
                        currentPackage = new CertificatePackage();
                        packageType = PackageType.CERTIFICATE_PACKAGE;
                        break;

                    default:
                        // The frame format has no delimiter, so after an unknown type there is no
                        // way to find the next frame; the channel is closed and decoding stops
                        // with an exception.
                        context.channel().close();
                        throw new Exception(
                            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043d\u0435\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u043d\u044b\u0439 \u043f\u0430\u043a\u0435\u0442");
                }

                state = State.SIZE; // 將狀態改變至尺寸狀態
                break;

            case SIZE:
                if (!in.isReadable(SIZE_SIZE)) { return; }

                // readInt is big-endian, matching writeInt in encode.
                int size =  in.readInt();

                // Example: a size of 12041 or -1 closes the channel, while 0 is accepted and
                // yields empty content; the check runs before any array is allocated.
                if (size < 0 || size > PACKAGE_SIZE_LIMIT) {
                    context.channel().close();
                    throw new Exception(
                        "\u041f\u043e\u043b\u0443\u0447\u0435\u043d \u043d\u0435\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u043d\u044b\u0439 \u0440\u0430\u0437\u043c\u0435\u0440 \u043f\u0430\u043a\u0435\u0442\u0430");
                }

                ((DataPackage)currentPackage).setSize(size);

                state = State.CONTENT; // 狀態改變至內容
                break;

            case CONTENT:
                // Nothing is consumed until the whole content is readable, so no partial content
                // is kept between calls.
                if (!in.isReadable(
                    ((DataPackage)currentPackage).getSize())) { return; }

                // The casts require all three package classes to be DataPackage subtypes.
                byte buf[] = new byte[((DataPackage)currentPackage).getSize()];
                in.readBytes(buf);

                ((DataPackage)currentPackage).setContent(buf);

                switch (packageType) {
                    case PUBLIC_KEY_PACKAGE:
                    case CERTIFICATE_PACKAGE:
                        out.add(currentPackage);
                        // 重置狀態爲電文類型
                        state = State.TYPE;
                        return;
                    case ENCRYPTED_DATA_PACKAGE:
                        // No break out of the outer switch follows, so control falls into the
                        // CRC32 case and reads the checksum at once if its four bytes are present.
                        state = State.CRC32;
                        break;
                    default:
                        throw new AssertionError(
                            packageType.name());
                }
            // 加密數據包在內容之後直接繼續讀取 CRC32
            case CRC32:
                // If the checksum is not readable yet, the state stays CRC32 and the next call
                // starts here.
                if (!in.isReadable(CRC32_SIZE)) { return; }

                // The checksum is only stored here; CrypterCodec compares it after decrypting.
                int crc32 = in.readInt();

                ((EncryptedDataPackage)currentPackage).setCrc32(crc32);
                // 將 edp 加入輸出列表
                out.add(currentPackage);
                // 重置狀態爲電文類型
                state = State.TYPE;
                break;

            default:
                throw new AssertionError(state.name());
        }
    }
}
