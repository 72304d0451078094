/*
 * Checks that CrypterCodec rejects a package whose ciphertext decrypts correctly but whose CRC32
 * field does not match. A writer channel with only PackageCodec turns the hand-built package into
 * wire bytes. A reader channel with both codecs then receives those bytes.
 */
package uz.yt.network.stunnel.codec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import java.util.zip.CRC32;

import uz.yt.network.stunnel.dto.EncryptedDataPackage;
import uz.yt.network.stunnel.engine.AesCryptEngine;

class CrypterCodecTest {

    @Test
    void crcMismatchClosesTheChannel() {
        byte[] key = {1, 2, 3};
        byte[] plain = "plain text".getBytes();
        CRC32 crc32 = new CRC32();
        crc32.update(plain);

        EmbeddedChannel writer = new EmbeddedChannel(new PackageCodec());
        writer.writeOutbound(new EncryptedDataPackage(
            new AesCryptEngine(key).encrypt(plain), (int)crc32.getValue() + 1));
        ByteBuf frame = writer.readOutbound();

        EmbeddedChannel reader = new EmbeddedChannel(
            new PackageCodec(), new CrypterCodec(new AesCryptEngine(key)));
        // The exception must propagate out of writeInbound and also leave the channel closed.
        assertThrows(Exception.class, () -> reader.writeInbound(frame));
        assertFalse(reader.isOpen());
    }
}
