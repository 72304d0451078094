/*
 * Turns outbound plaintext buffers into encrypted packages, and inbound encrypted packages back
 * into plaintext buffers. A CryptEngine does the cipher work, and a CRC32 of the plaintext serves
 * as an integrity check. Encoding cuts the plaintext into chunks of at most 9632 bytes, each
 * becoming one package. Decoding decrypts, recomputes the CRC over the result and closes the
 * channel on a CRC mismatch or a decryption failure. A single CRC32 object is shared by both
 * directions and reset before each use.
 */
package uz.yt.network.stunnel.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.zip.CRC32;

import uz.yt.network.stunnel.dto.EncryptedDataPackage;
import uz.yt.network.stunnel.engine.CryptEngine;
import uz.yt.network.stunnel.exception.EngineException;

/**
 * ByteBuf messages going out are encoded and EncryptedDataPackage messages coming in are decoded;
 * other message types pass through untouched.
 */
public class CrypterCodec extends MessageToMessageCodec<EncryptedDataPackage, ByteBuf> {

    /**
     * 加解密引擎
     */
    private final CryptEngine engine;
    /**
     * 用於校驗明文內容的 CRC32
     */
    private final CRC32 crc32 = new CRC32();
    /**
     * 每個加密包所含明文分片的最大字節數
     */
    private final int ENCRYPTED_SIZE_LIMIT = 9632;

    // -----------------------------------------------------

    public CrypterCodec(CryptEngine engine) {
        this.engine = engine;
    }

    // -----------------------------------------------------

    /**
     * 將明文按分片上限切分，逐片加密並附上明文的 CRC32。
     */
    @Override
    protected void encode(
        ChannelHandlerContext ctx,
        ByteBuf buf,
        List<Object> list)
        throws Exception {

        int size;
        byte content[];
        byte encrypted[];

        while (buf.isReadable()) {
            // Example: 20000 readable bytes become chunks of 9632, 9632 and 736 bytes, giving
            // three packages; an empty buffer gives none.
            size = Math.min(
                ENCRYPTED_SIZE_LIMIT, buf.readableBytes());

            content = new byte[size];

            buf.readBytes(content);

            crc32.reset();

            // The CRC covers the plaintext chunk, not the ciphertext, so the receiver can only
            // check it after decrypting.
            crc32.update(content);

            encrypted = engine.encrypt(content);

            // The long CRC value is narrowed to its low 32 bits, the same narrowing decode applies
            // before comparing.
            list.add(new EncryptedDataPackage(
                encrypted, (int)crc32.getValue()));
        }
    }

    /**
     * 解密數據包並校驗 CRC32，失敗時關閉連接。
     */
    @Override
    protected void decode(
        ChannelHandlerContext ctx,
        EncryptedDataPackage msg,
        List<Object> list)
        throws Exception {

        if (msg instanceof EncryptedDataPackage) {
            byte[] encrypted = msg.getContent();
            byte[] data;

            try {
                data = engine.decrypt(encrypted);
            }
            catch (EngineException e) {
                // The channel is closed before throwing, so the connection ends even if nothing
                // downstream handles the exception.
                ctx.channel().close();
                throw new Exception(
                    "\u041d\u0435\u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u0435\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u0430\u043a\u0435\u0442", e);
            }

            crc32.reset();

            crc32.update(data);

            if ((int)crc32.getValue() != msg.getCrc32()) {
                ctx.channel().close();
                throw new Exception(
                    "CRC32 \u043f\u0430\u043a\u0435\u0442\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442");
            }

            // The plaintext is copied into a buffer from the channel's allocator, sized exactly to
            // the decrypted data.
            ByteBuf buf = ctx.alloc().buffer(data.length);
            buf.writeBytes(data);

            list.add(buf);
        }
        else {
            ctx.channel().close();
            throw new Exception(
                "\u041e\u0436\u0438\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u043f\u0430\u043a\u0435\u0442\u0430 EncryptedDataPackage");
        }
    }
}
