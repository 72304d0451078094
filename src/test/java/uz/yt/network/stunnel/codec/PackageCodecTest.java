/*
 * Tests PackageCodec on its own with embedded channels. One test encodes three package types,
 * feeds the bytes back in three-byte pieces, and checks that type, size, content and CRC32
 * survive. The other test sends malformed frames and expects an exception and a closed channel.
 */
package uz.yt.network.stunnel.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import uz.yt.network.stunnel.dto.CertificatePackage;
import uz.yt.network.stunnel.dto.DataPackage;
import uz.yt.network.stunnel.dto.EncryptedDataPackage;
import uz.yt.network.stunnel.dto.Package;
import uz.yt.network.stunnel.dto.PublicKeyPackage;

class PackageCodecTest {

    @Test
    void packagesSurviveTheWireInSmallPieces() {
        EmbeddedChannel writer = new EmbeddedChannel(new PackageCodec());
        writer.writeOutbound(
            new PublicKeyPackage(new byte[] {1, 2, 3}),
            new CertificatePackage(new byte[] {4, 5}),
            new EncryptedDataPackage(new byte[] {6, 7, 8, 9}, 0xCAFEBABE));

        ByteBuf wire = Unpooled.buffer();
        // Each outbound buffer is copied into one wire buffer and then released, since the test
        // now owns it.
        for (ByteBuf part; (part = writer.readOutbound()) != null; part.release()) {
            wire.writeBytes(part);
        }

        // Three bytes at a time splits every size and CRC32 field across two reads.
        EmbeddedChannel reader = new EmbeddedChannel(new PackageCodec());
        while (wire.isReadable()) {
            // readBytes copies each piece into a new buffer, so the decoder must keep partial
            // frames between calls.
            reader.writeInbound(wire.readBytes(Math.min(3, wire.readableBytes())));
        }

        assertPackage(PublicKeyPackage.class, new byte[] {1, 2, 3}, reader.readInbound());
        assertPackage(CertificatePackage.class, new byte[] {4, 5}, reader.readInbound());
        EncryptedDataPackage edp = reader.readInbound();
        assertPackage(EncryptedDataPackage.class, new byte[] {6, 7, 8, 9}, edp);
        // 0xCAFEBABE has its top bit set, so the CRC32 survives the round trip even as a negative
        // int.
        assertEquals(0xCAFEBABE, edp.getCrc32());
        // Exactly three packages come out, with nothing extra decoded from leftover bytes.
        assertNull(reader.readInbound());
    }

    @Test
    void badTypeOrSizeClosesTheChannel() {
        // Each frame has a bad type or size, and the codec must reject it rather than wait for
        // more bytes.
        byte[][] frames = {
            {0x11, 0, 0, 0, 1, 0},
            {Package.ENCRYPTED, 0, 0, 0x2F, 0x09},
            {Package.PUBLIC_KEY, -1, -1, -1, -1},
        };
        for (byte[] frame : frames) {
            EmbeddedChannel channel = new EmbeddedChannel(new PackageCodec());
            assertThrows(Exception.class,
                () -> channel.writeInbound(Unpooled.wrappedBuffer(frame)));
            assertFalse(channel.isOpen());
        }
    }

    private static void assertPackage(Class<?> type, byte[] content, Object actual) {
        assertInstanceOf(type, actual);
        // The cast holds only because all three package types extend DataPackage.
        assertEquals(content.length, ((DataPackage)actual).getSize());
        assertArrayEquals(content, ((DataPackage)actual).getContent());
    }
}
