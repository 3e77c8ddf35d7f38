/*
 * Decodes the 19-byte bed-occupancy frame. matches screens the header, exact length and datalen;
 * parse verifies the CRC over bytes 0 to 16 against bytes 17 and 18. It then reads four
 * little-endian ADC words from bytes 7 to 14, the occupancy byte at 15 and the sequence byte at
 * 16. The ADC values are scaled into the first four pressure slots, and the occupancy byte becomes
 * the posture text.
 */
package cn.galvobex.sleep.protocol;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 在离床数据帧解析（19 字节）。包含 4 路压电通道原始 ADC、占用状态和帧序号。
 *
 * <ul>
 *   <li>{@code datalen - 5} 必须是 9 或 10。</li>
 *   <li>压电字段为原始 ADC（uint16 LE），<b>不是</b> Mesh 那样的 0~255 单字节。
 *       为了对齐现有「32 路压力」约定，本解析器读取 4 路，归一化到 0~255，其余 28 路填 0。</li>
 * </ul>
 */
public final class Occupancy4PressureFrameParser {
    private Occupancy4PressureFrameParser() {
    }

    public static boolean matches(byte[] frame) {
        if (frame == null || frame.length != FrameFormat.OCCUPANCY_4PRESSURE_TOTAL_LENGTH) {
            return false;
        }
        if (frame[0] != FrameFormat.HEADER[0] || frame[1] != FrameFormat.HEADER[1]) {
            return false;
        }
        int payloadLength = (frame[2] & 0xFF) - 5;
        // Both accepted datalen values lead to the same fixed layout in parse.
        return payloadLength == 9
                || payloadLength == 10;
    }

    /**
     * Does no header or length check of its own, so it expects matches to have accepted the frame
     * first.
     */
    public static ParsedHealthData parse(byte[] frame) {
        // CRC 在最后两个字节
        int crcCalc = BinaryUtils.modbusCrc16(frame, 0, 17);
        int crcGot = BinaryUtils.readUInt16LE(frame, 17);
        if (crcCalc != crcGot) {
            throw new IllegalArgumentException(String.format(
                    "在离床帧 CRC 不匹配: 计算=%04X 帧内=%04X", crcCalc, crcGot));
        }

        DeviceIdentifiers ids = DeviceIdentifiers.fromFrame(frame);

        // 4 路 ADC，小端 uint16
        List<Integer> adc = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            adc.add(BinaryUtils.readUInt16LE(frame, 7 + i * 2));
        }

        // 占用字段与帧序号紧跟在 ADC 之后
        int occupancyRaw = frame[15] & 0xFF;
        int seq = frame[16] & 0xFF;
        // Any nonzero occupancy byte counts as in bed, which decides between the two posture texts
        // set below.
        boolean occupied = occupancyRaw != 0;

        // 归一化前 4 路到 0~255（ADC 0~65535 → 0~255），其余 28 路填 0
        List<Integer> pressureValues = new ArrayList<>(FrameFormat.PRESSURE_SENSORS);
        for (int i = 0; i < FrameFormat.PRESSURE_SENSORS; i++) {
            pressureValues.add(0);
        }
        for (int i = 0; i < 4; i++) {
            int v = adc.get(i);
            // Example: an ADC reading of 32768 scales to about 127.5 and rounds to 128; 65535 maps
            // to exactly 255, and Math.min keeps the result at or below 255.
            int scaled = Math.min(255, (int) Math.round(v / 65535.0 * 255.0));
            pressureValues.set(i, scaled);
        }

        ParsedHealthData result = new ParsedHealthData();
        result.setDeviceNumber(ids.deviceNumber);
        result.setGatewayNumber(ids.gatewayNumber);
        result.setSensorNumber(ids.sensorNumber);
        // 在离床帧无心率/呼吸，置 0
        result.setHeartRate(0.0);
        result.setRespirationRate(0.0);
        result.setPosture(occupied ? "在床" : "离床");
        result.setRespirationPressure(0);
        result.setSequenceId(seq);
        result.setSequenceSpace(SequenceSpace.MESH_U8);
        result.setPressureValues(pressureValues);
        result.setHeartRateWave(Collections.emptyList());
        result.setTimestamp(LocalDateTime.now());
        return result;
    }
}
