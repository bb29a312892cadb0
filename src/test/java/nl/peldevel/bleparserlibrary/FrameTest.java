/*
 * Checks BLEParserLibrary against the gateway's frame rules. An STL frame becomes a prefixed,
 * checksummed BLE stream split into counted segments of at most 20 bytes. Feeding the final
 * segment back yields the matching response frame. The frame helper writes the nine-byte STL
 * header, so each test states a frame by protocol, version, type bytes and declared length.
 */
package nl.peldevel.bleparserlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import nl.peldevel.bleparserlibrary.ble.CRC16Modbus;

import org.junit.Test;

/**
 * The rules that carry the device jobs over the Bluetooth gateway: STL frames to and from BLE
 * messages, their segments and their CRC.
 */
public class FrameTest {

    private static final String REQUEST = "496B1B03-CEBC-4D59-9C32-14EA88C266F9";

    @Test
    public void checksumIsCrc16ModbusLowByteFirst() {
        // The CRC-16/MODBUS check value for "123456789" is 0x4B37, so low byte first gives 0x37,
        // 0x4B; empty input leaves the initial register 0xFFFF.
        assertArrayEquals(new byte[] {0x37, 0x4B}, CRC16Modbus.INSTANCE.calculateChecksum("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, CRC16Modbus.INSTANCE.calculateChecksum(new byte[0]));
    }

    @Test
    public void frameGoesOutInCountedSegmentsWithItsChecksumAndComesBackAsAResponse() {
        byte[] payload = "{\"deviceAddress\":\"0\",\"dataIdentifier\":\"sample\"}".getBytes(StandardCharsets.UTF_8);
        BLEParserLibrary parser = new BLEParserLibrary();
        SendMessage message = parser.parseSTLMessage(frame(2, 0, 0, 1, payload, payload.length));

        assertEquals(REQUEST, message.getCharacteristicUuid());
        List<byte[]> segments = message.getMessages();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < segments.size(); i++) {
            byte[] segment = segments.get(i);
            assertTrue(segment.length <= 20);
            // Each segment starts with its counter 0, 1, 2 and so on, except the last, which
            // carries 0xFF; the rest of each segment is joined to rebuild the stream.
            assertEquals(i == segments.size() - 1 ? (byte) 0xFF : (byte) i, segment[0]);
            joined.write(segment, 1, segment.length - 1);
        }
        byte[] ble = joined.toByteArray();
        byte[] body = Arrays.copyOf(ble, ble.length - 2);
        // The stream is a two-byte prefix (2, 2 for protocol 2), the payload, then the CRC of
        // prefix and payload.
        assertArrayEquals(concat(new byte[] {2, 2}, payload), body);
        assertArrayEquals(CRC16Modbus.INSTANCE.calculateChecksum(body), Arrays.copyOfRange(ble, ble.length - 2, ble.length));

        for (int i = 0; i < segments.size() - 1; i++) {
            // Segments before the last return an empty array.
            assertEquals(0, parser.parseBLEMessage(segments.get(i)).length);
        }
        // The response has its type bytes swapped to 1 then 0, with length and payload unchanged.
        assertArrayEquals(frame(2, 0, 1, 0, payload, payload.length), parser.parseBLEMessage(segments.get(segments.size() - 1)));
    }

    @Test
    public void protocolsMapToTheirBleFormAndBadFramesAreDropped() {
        byte[] payload = {1, 2, 3};
        BLEParserLibrary parser = new BLEParserLibrary();
        // Three payload bytes fit in one segment, marked 0xFF at once; protocol 6 with version 1
        // gets prefix 1, 1, and protocol 7 with version 0 gets 2, 6.
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 1, 2, 3}, Arrays.copyOf(parser.parseSTLMessage(frame(6, 1, 0, 1, payload, 3)).getMessages().get(0), 5));
        assertArrayEquals(new byte[] {(byte) 0xFF, 2, 6, 1, 2, 3}, Arrays.copyOf(parser.parseSTLMessage(frame(7, 0, 0, 1, payload, 3)).getMessages().get(0), 6));

        // Each returns null: protocol 6 with version 0, a declared length of 4 for 3 bytes,
        // protocol 9, first type byte 1, and a first header byte other than 1.
        assertNull(parser.parseSTLMessage(frame(6, 0, 0, 1, payload, 3)));
        assertNull(parser.parseSTLMessage(frame(2, 0, 0, 1, payload, 4)));
        assertNull(parser.parseSTLMessage(frame(9, 0, 0, 1, payload, 3)));
        assertNull(parser.parseSTLMessage(frame(2, 0, 1, 1, payload, 3)));
        byte[] badVersion = frame(2, 0, 0, 1, payload, 3);
        badVersion[0] = 2;
        assertNull(parser.parseSTLMessage(badVersion));
    }

    @Test
    public void segmentCountersWrapAfter0x7F() {
        // With at most 19 data bytes per 20-byte segment, 2470 payload bytes need at least 130
        // segments, so the counters pass 0x7F and restart at 0.
        byte[] payload = new byte[19 * 130];
        List<byte[]> segments = new BLEParserLibrary().parseSTLMessage(frame(2, 0, 0, 1, payload, payload.length)).getMessages();
        assertEquals(0x7F, segments.get(0x7F)[0]);
        assertEquals(0, segments.get(0x80)[0]);
        assertEquals((byte) 0xFF, segments.get(segments.size() - 1)[0]);
    }

    /**
     * Byte 0 is 1, then type1, type2, protocol, version and the length as four big-endian bytes;
     * length 3 gives 0, 0, 0, 3.
     */
    private static byte[] frame(int protocol, int version, int type1, int type2, byte[] payload, int length) {
        byte[] header = {1, (byte) type1, (byte) type2, (byte) protocol, (byte) version,
                (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
        return concat(header, payload);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
