/*
 * Turns one legacy gateway frame into a ParsedHealthData. parse checks length and header, then the
 * CRC, and only then reads identifiers, pressure channels, vital signs and the heart-rate wave.
 * Two sizes are accepted, TOTAL_LENGTH (full) and TOTAL_LENGTH_SIMPLE, and isFullFrame picks
 * between them. That choice sets the CRC range, whether a sequence id and wave are read, and the
 * sequence space. A failed check throws IllegalArgumentException, so no partly filled object is
 * returned.
 */
package cn.galvobex.sleep.protocol;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 旧网关帧解析：校验头、CRC，读 ID、压力值、生命体征、心率波形，组装 ParsedHealthData。
 * 简化帧下心率波形全部为 0，序列号为 0。
 */
public final class LegacyFrameParser {
    private LegacyFrameParser() {
    }

    public static ParsedHealthData parse(byte[] frame) {
        validate(frame);
        verifyCrc(frame);

        DeviceIdentifiers ids = DeviceIdentifiers.fromFrame(frame);
        List<Integer> pressureValues = readPressureUInt16(frame);
        Vitals vitals = readVitals(frame);
        List<Integer> heartRateWave = readHeartRateWave(frame);

        ParsedHealthData data = new ParsedHealthData();
        data.setDeviceNumber(ids.deviceNumber);
        data.setGatewayNumber(ids.gatewayNumber);
        data.setSensorNumber(ids.sensorNumber);

        data.setHeartRate(vitals.heartRate);
        data.setRespirationRate(vitals.respirationRate);
        data.setPosture(vitals.postureText);
        data.setRespirationPressure(vitals.respirationPressure);
        data.setSequenceId(vitals.sequenceId);
        // Full frames carry a 16-bit sequence id and are tagged LEGACY_U16; simple frames keep
        // sequenceId 0 and are tagged NONE.
        data.setSequenceSpace(isFullFrame(frame) ? SequenceSpace.LEGACY_U16 : SequenceSpace.NONE);

        data.setPressureValues(pressureValues);
        data.setHeartRateWave(heartRateWave);
        // Local time at parsing, not a time carried in the frame.
        data.setTimestamp(LocalDateTime.now());
        return data;
    }

    private static void validate(byte[] frame) {
        if (frame.length != FrameFormat.TOTAL_LENGTH && frame.length != FrameFormat.TOTAL_LENGTH_SIMPLE) {
            throw new IllegalArgumentException(
                    String.format("帧长度错误: %d, 期望: %d 或 %d", frame.length, FrameFormat.TOTAL_LENGTH,
                            FrameFormat.TOTAL_LENGTH_SIMPLE));
        }
        if (frame[0] != FrameFormat.HEADER[0] || frame[1] != FrameFormat.HEADER[1]) {
            throw new IllegalArgumentException("帧头错误");
        }
    }

    /**
     * For a full frame, POS_SEQUENCE_ID_END is passed as the CRC data length, so the sequence id
     * is covered, and the checksum is read at POS_CRC_START. For a simple frame, everything before
     * POS_CRC_SIMPLE_START is covered and the checksum starts there. The computed Modbus CRC-16
     * must equal the stored value read little-endian.
     */
    private static void verifyCrc(byte[] frame) {
        int crcDataLen;
        int crcOffset;
        if (frame.length == FrameFormat.TOTAL_LENGTH) {
            crcDataLen = FrameFormat.POS_SEQUENCE_ID_END;
            crcOffset = FrameFormat.POS_CRC_START;
        } else {
            crcDataLen = FrameFormat.POS_CRC_SIMPLE_START;
            crcOffset = FrameFormat.POS_CRC_SIMPLE_START;
        }
        int crcCalc = BinaryUtils.modbusCrc16(frame, 0, crcDataLen);
        int crcGot = BinaryUtils.readUInt16LE(frame, crcOffset);
        if (crcCalc != crcGot) {
            throw new IllegalArgumentException(
                    String.format("旧网关 CRC 不匹配: 计算=%04X 帧内=%04X", crcCalc, crcGot));
        }
    }

    private static boolean isFullFrame(byte[] frame) {
        return frame.length == FrameFormat.TOTAL_LENGTH;
    }

    // ========== 数据读取 ==========

    private static List<Integer> readPressureUInt16(byte[] frame) {
        // Two little-endian bytes per channel from POS_PRESSURE_START; a channel whose second byte
        // would reach POS_PRESSURE_END or the frame end gets 0, so the list always has
        // PRESSURE_SENSORS entries.
        List<Integer> values = new ArrayList<>(FrameFormat.PRESSURE_SENSORS);
        int start = FrameFormat.POS_PRESSURE_START;
        int end = FrameFormat.POS_PRESSURE_END;
        for (int i = 0; i < FrameFormat.PRESSURE_SENSORS; i++) {
            int offset = start + i * 2;
            if (offset + 1 < end && offset + 1 < frame.length) {
                values.add(BinaryUtils.readUInt16LE(frame, offset));
            } else {
                values.add(0);
            }
        }
        return values;
    }

    /**
     * Simple frames carry no wave, so the result is HEART_RATE_WAVE_COUNT zeros; full frames use
     * the same bounds rule as the pressure channels.
     */
    private static List<Integer> readHeartRateWave(byte[] frame) {
        List<Integer> wave = new ArrayList<>(FrameFormat.HEART_RATE_WAVE_COUNT);
        if (!isFullFrame(frame)) {
            for (int i = 0; i < FrameFormat.HEART_RATE_WAVE_COUNT; i++) {
                wave.add(0);
            }
            return wave;
        }
        int start = FrameFormat.POS_HEART_RATE_WAVE_START;
        int end = FrameFormat.POS_HEART_RATE_WAVE_END;
        for (int i = 0; i < FrameFormat.HEART_RATE_WAVE_COUNT; i++) {
            int offset = start + i * 2;
            if (offset + 1 < end && offset + 1 < frame.length) {
                wave.add(BinaryUtils.readUInt16LE(frame, offset));
            } else {
                wave.add(0);
            }
        }
        return wave;
    }

    /**
     * Rates are unsigned 16-bit raw values divided by SCALE_FACTOR; posture is one unsigned byte
     * turned into text by PostureMap.
     */
    private static Vitals readVitals(byte[] frame) {
        int respirationRaw = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_RESPIRATION_START);
        int heartRaw = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_HEART_RATE_START);
        int postureCode = frame[FrameFormat.POS_POSTURE_START] & 0xFF;
        int respirationPressure = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_RESPIRATION_PRESSURE_START);

        int sequenceId = 0;
        // The sequence id is read only from full frames long enough to hold its last byte;
        // otherwise it stays 0.
        if (isFullFrame(frame) && (FrameFormat.POS_SEQUENCE_ID_END - 1) < frame.length) {
            sequenceId = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_SEQUENCE_ID_START);
        }

        Vitals v = new Vitals();
        v.respirationRate = respirationRaw / FrameFormat.SCALE_FACTOR;
        v.heartRate = heartRaw / FrameFormat.SCALE_FACTOR;
        v.postureText = PostureMap.getPostureText(postureCode);
        v.respirationPressure = respirationPressure;
        v.sequenceId = sequenceId;
        return v;
    }

    private static final class Vitals {
        double respirationRate;
        double heartRate;
        String postureText;
        int respirationPressure;
        int sequenceId;
    }
}
