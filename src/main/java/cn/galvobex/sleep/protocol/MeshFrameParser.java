/*
 * Checks and decodes Mesh sleep-data frames. matches accepts a frame only by its two header bytes
 * and an exact length tied to the datalen byte. parse runs after that check: it rechecks the
 * length, verifies a Modbus CRC-16 and reads fixed offsets from byte 7 into a new ParsedHealthData
 * stamped with the current time.
 */
package cn.galvobex.sleep.protocol;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mesh 网关睡眠数据帧解析。datalen=0x28（45 字节帧）或 0x73（120 字节帧）。
 *
 * <p>负载从第 7 字节开始：32 路压力、3 字节打包的呼吸/心率/姿态；120 字节帧在其后还有
 * 75 字节 12 位心电波形（50 点）。负载最后一字节为帧序号，帧尾 2 字节为 CRC（小端）。</p>
 */
public final class MeshFrameParser {
    private MeshFrameParser() {
    }

    /**
     * Returns false instead of throwing on null, too-short or unknown frames, so a caller can try
     * other parsers next. Only two payload sizes are accepted, each paired with one exact frame
     * length.
     */
    public static boolean matches(byte[] frame) {
        if (frame == null || frame.length < 3) {
            return false;
        }
        if ((frame[0] != FrameFormat.HEADER[0]) || (frame[1] != FrameFormat.HEADER[1])) {
            return false;
        }
        int datalen = frame[2] & 0xFF;
        int payloadLength = datalen - 5;
        if (payloadLength == FrameFormat.MESH_PAYLOAD_BASE) {
            return frame.length == FrameFormat.MESH_TOTAL_LENGTH_BASE;
        }
        if (payloadLength == FrameFormat.MESH_PAYLOAD_WITH_WAVE) {
            return frame.length == FrameFormat.MESH_TOTAL_LENGTH_WAVE;
        }
        return false;
    }

    public static ParsedHealthData parse(byte[] frame) {
        int datalen = frame[2] & 0xFF;
        int payloadLength = datalen - 5;
        if (payloadLength != FrameFormat.MESH_PAYLOAD_BASE
                && payloadLength != FrameFormat.MESH_PAYLOAD_WITH_WAVE) {
            throw new IllegalArgumentException("Mesh datalen 无效: " + datalen);
        }
        // Ten bytes of framing surround the payload; for datalen 0x28 from the class comment,
        // payloadLength is 35 and expectedLen is 45.
        int expectedLen = 10 + payloadLength;
        if (frame.length != expectedLen) {
            throw new IllegalArgumentException("Mesh 帧长错误: " + frame.length + ", 期望 " + expectedLen);
        }

        // The CRC covers every byte before the 2-byte little-endian CRC at the end; for a 45-byte
        // frame, bytes 0 to 42 are checked against bytes 43 and 44.
        int crcCalc = BinaryUtils.modbusCrc16(frame, 0, 8 + payloadLength);
        int crcGot = BinaryUtils.readUInt16LE(frame, 8 + payloadLength);
        if (crcCalc != crcGot) {
            throw new IllegalArgumentException(String.format(
                    "Mesh CRC 不匹配: 计算=%04X 帧内=%04X", crcCalc, crcGot));
        }

        int payloadStart = 7;
        // 32 路压力
        List<Integer> pressureValues = new ArrayList<>(FrameFormat.PRESSURE_SENSORS);
        for (int i = 0; i < FrameFormat.PRESSURE_SENSORS; i++) {
            pressureValues.add(frame[payloadStart + i] & 0xFF);
        }

        // 3 字节小端打包：bit[23..20]=posture, bit[19..9]=heart rate, bit[8..0]=respiration rate
        int v0 = frame[payloadStart + 32] & 0xFF;
        int v1 = frame[payloadStart + 33] & 0xFF;
        int v2 = frame[payloadStart + 34] & 0xFF;
        // Example: bytes A0 A0 25 give pack 0x25A0A0, so breath is 160, heartPacked is 720 and
        // postureCode is 2, before both rates are divided by the scale factor.
        int pack = v0 | (v1 << 8) | (v2 << 16);
        int breath = pack & 0x1FF;
        int heartPacked = (pack >> 9) & 0x7FF;
        int postureCode = (pack >> 20) & 0x0F;
        double heartRate = heartPacked / FrameFormat.SCALE_FACTOR;
        double respirationRate = breath / FrameFormat.SCALE_FACTOR;

        // The sequence byte sits just past the payload span and right before the CRC.
        int sequenceId = frame[payloadStart + payloadLength] & 0xFF;
        // The waveform begins right after the base payload, so only the longer frame carries
        // samples and the shorter one gets an empty list.
        List<Integer> heartRateWave = (payloadLength == FrameFormat.MESH_PAYLOAD_WITH_WAVE)
                ? decodeHeartWaveform12bit(frame, payloadStart + FrameFormat.MESH_PAYLOAD_BASE)
                : Collections.emptyList();

        DeviceIdentifiers ids = DeviceIdentifiers.fromFrame(frame);

        ParsedHealthData result = new ParsedHealthData();
        result.setDeviceNumber(ids.deviceNumber);
        result.setGatewayNumber(ids.gatewayNumber);
        result.setSensorNumber(ids.sensorNumber);
        result.setHeartRate(heartRate);
        result.setRespirationRate(respirationRate);
        result.setPosture(PostureMap.getPostureText(postureCode));
        result.setRespirationPressure(0);
        result.setSequenceId(sequenceId);
        result.setSequenceSpace(SequenceSpace.MESH_U8);
        result.setPressureValues(pressureValues);
        result.setHeartRateWave(heartRateWave);
        result.setTimestamp(LocalDateTime.now());
        return result;
    }

    /** 解心电波形：25 组，每 3 字节承载 2 个 12 位采样，共 50 点，低 12 位先出。 */
    private static List<Integer> decodeHeartWaveform12bit(byte[] frame, int offset) {
        List<Integer> wave = new ArrayList<>(FrameFormat.HEART_RATE_WAVE_COUNT);
        // 25 groups of 3 bytes consume 75 bytes and yield 50 samples, added two per group in
        // order.
        for (int k = 0; k < 25; k++) {
            int o = offset + k * 3;
            int b0 = frame[o] & 0xFF;
            int b1 = frame[o + 1] & 0xFF;
            int b2 = frame[o + 2] & 0xFF;
            // Example: bytes 34 12 AB give s0 = 0x234 (b0 plus the low nibble of b1) and s1 =
            // 0xAB1 (the high nibble of b1 plus b2 shifted up four bits).
            int s0 = (b0 | ((b1 & 0x0F) << 8)) & 0xFFF;
            int s1 = ((b1 >> 4) | (b2 << 4)) & 0xFFF;
            wave.add(s0);
            wave.add(s1);
        }
        return wave;
    }
}
