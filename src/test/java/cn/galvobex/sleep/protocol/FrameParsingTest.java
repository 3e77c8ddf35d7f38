/*
 * Drives DataParserService.parseFrame and FrameSplitter.split with frames built by TestData,
 * checking the decoded IDs, vitals, pressure, waveform and sequence fields for each format. It
 * also checks that a single flipped payload bit is rejected with a CRC error. Finally, the
 * splitter must recover whole frames from a stream with stray bytes and a truncated tail.
 */
package cn.galvobex.sleep.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;
import cn.galvobex.sleep.service.DataParserService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 各帧格式的解析、CRC 校验与切帧
 */
class FrameParsingTest {

    private final DataParserService parser = new DataParserService();

    /**
     * IDs are a fixed 13-digit prefix plus the number padded to six digits, so gateway 7 becomes
     * ...016000007.
     */
    private static void assertIds(ParsedHealthData d, String gateway, String sensor) {
        assertEquals("6978864830016" + gateway, d.getGatewayNumber());
        assertEquals("6978864830023" + sensor, d.getSensorNumber());
        assertEquals(d.getGatewayNumber() + "_" + d.getSensorNumber(), d.getDeviceNumber());
    }

    @Test
    void legacyFullAndSimpleFrames() {
        ParsedHealthData full = parser.parseFrame(TestData.legacy(65535, 45, 0xBEEF, true));
        assertIds(full, "065535", "000045");
        assertEquals(72.5, full.getHeartRate());
        assertEquals(16.3, full.getRespirationRate());
        assertEquals("仰卧", full.getPosture());
        assertEquals(300, full.getRespirationPressure());
        assertEquals(100, full.getPressureValues().get(0));
        assertEquals(131, full.getPressureValues().get(31));
        assertEquals(2000, full.getHeartRateWave().get(0));
        assertEquals(2049, full.getHeartRateWave().get(49));
        // 0xBEEF is 48879, so matching it shows that the 16-bit sequence is read unsigned.
        assertEquals(0xBEEF, full.getSequenceId());
        assertEquals(SequenceSpace.LEGACY_U16, full.getSequenceSpace());

        ParsedHealthData simple = parser.parseFrame(TestData.legacy(7, 8, 0, false));
        assertIds(simple, "000007", "000008");
        assertEquals(72.5, simple.getHeartRate());
        assertEquals(131, simple.getPressureValues().get(31));
        // A simple legacy frame still yields 50 zero samples, and its sequence is 0 in the NONE
        // space.
        assertEquals(Collections.nCopies(50, 0), simple.getHeartRateWave());
        assertEquals(0, simple.getSequenceId());
        assertEquals(SequenceSpace.NONE, simple.getSequenceSpace());
    }

    @Test
    void meshFramesWithAndWithoutWave() {
        ParsedHealthData base = parser.parseFrame(TestData.mesh(300, 2, 200, false));
        assertIds(base, "000300", "000002");
        assertEquals(65.5, base.getHeartRate());
        assertEquals(14.2, base.getRespirationRate());
        assertEquals("右侧卧", base.getPosture());
        assertEquals(1, base.getPressureValues().get(0));
        assertEquals(32, base.getPressureValues().get(31));
        // 200 is beyond a signed byte, so this checks that the 8-bit sequence is read unsigned.
        assertEquals(200, base.getSequenceId());
        assertEquals(SequenceSpace.MESH_U8, base.getSequenceSpace());
        // Unlike the simple legacy frame, a Mesh frame without a wave gives an empty list rather
        // than zeros.
        assertTrue(base.getHeartRateWave().isEmpty());

        ParsedHealthData wave = parser.parseFrame(TestData.mesh(300, 2, 201, true));
        assertEquals(TestData.meshWave(), wave.getHeartRateWave());
        assertEquals(65.5, wave.getHeartRate());
        assertEquals(201, wave.getSequenceId());
    }

    @Test
    void occupancyFrame() {
        ParsedHealthData out = parser.parseFrame(TestData.occupancy(5, 6, 9, false));
        assertIds(out, "000005", "000006");
        assertEquals("离床", out.getPosture());
        // The four ADC readings come back as 255, 128, 0 and 4 followed by a zero, and the list is
        // padded to 32 entries.
        assertEquals(List.of(255, 128, 0, 4, 0), out.getPressureValues().subList(0, 5));
        assertEquals(32, out.getPressureValues().size());
        assertEquals(0.0, out.getHeartRate());
        assertEquals(9, out.getSequenceId());
        assertEquals(SequenceSpace.MESH_U8, out.getSequenceSpace());
        // Occupied flag 1 decodes to 在床 and 0 to 离床.
        assertEquals("在床", parser.parseFrame(TestData.occupancy(5, 6, 10, true)).getPosture());
    }

    @Test
    void badCrcIsRejected() {
        // CRC-16/MODBUS 标准校验值
        assertEquals(0x4B37, BinaryUtils.modbusCrc16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        for (byte[] frame : List.of(TestData.legacy(1, 1, 1, true), TestData.legacy(1, 1, 0, false),
                TestData.mesh(1, 1, 1, true), TestData.mesh(1, 1, 1, false), TestData.occupancy(1, 1, 1, true))) {
            // Byte 8 is the second payload byte after the seven header bytes, so flipping its low
            // bit keeps the frame shape and only the CRC can catch it.
            frame[8] ^= 0x01;
            RuntimeException e = assertThrows(RuntimeException.class, () -> parser.parseFrame(frame));
            assertTrue(e.getMessage().contains("CRC"), e.getMessage());
        }
    }

    @Test
    void splitterFindsFramesInConcatenatedAndGarbledInput() {
        byte[] legacy = TestData.legacy(1, 1, 1, true);
        byte[] simple = TestData.legacy(1, 2, 0, false);
        byte[] mesh = TestData.mesh(1, 3, 1, true);
        byte[] occupancy = TestData.occupancy(1, 4, 1, true);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The leading junk is 0x01 and a lone 0xC5 not followed by 0x5C.
        in.writeBytes(new byte[] { 0x01, (byte) 0xC5 });
        in.writeBytes(legacy);
        in.writeBytes(simple);
        // Sync bytes separated by 0x00 must not be taken as the start of a frame.
        in.writeBytes(new byte[] { (byte) 0xC5, 0x00, 0x5C, 0x11 });
        in.writeBytes(mesh);
        in.writeBytes(occupancy);
        // 末尾不完整的 Mesh 帧被丢弃
        in.writeBytes(Arrays.copyOf(TestData.mesh(1, 5, 1, false), 30));

        List<byte[]> frames = FrameSplitter.split(in.toByteArray());
        // The garbage makes no frame, and neither does the 30-byte tail, which is shorter than the
        // 45 bytes its length byte announces.
        assertEquals(4, frames.size());
        assertArrayEquals(legacy, frames.get(0));
        assertArrayEquals(simple, frames.get(1));
        assertArrayEquals(mesh, frames.get(2));
        assertArrayEquals(occupancy, frames.get(3));
    }
}
