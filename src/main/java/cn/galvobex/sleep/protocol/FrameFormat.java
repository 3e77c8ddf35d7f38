/*
 * Defines the byte layout of a sleep-sensor frame and works out how many bytes one frame takes.
 * The layout is header, length byte, gateway and sensor IDs, 32 two-byte pressure values, scaled
 * respiration and heart rate, posture, a 50-value wave, sequence number and CRC.
 * frameLengthFromDatalen maps the length byte and the count of buffered bytes to a frame length,
 * or to -1 so the caller waits for more data.
 */
package cn.galvobex.sleep.protocol;

/**
 * 帧结构定义：偏移、长度推算规则、ID 前缀。
 */
public class FrameFormat {
    // 旧协议帧头
    public static final byte[] HEADER = { (byte) 0xC5, 0x5C };

    // 旧网关 mesh 长度推算规则（datalen 减去 5 后为特殊载荷）
    public static final int MESH_PAYLOAD_BASE = 35;
    /**
     * Each mesh total is its payload plus 10: 35 gives 45 and 110 gives 120.
     */
    public static final int MESH_PAYLOAD_WITH_WAVE = 110;
    public static final int MESH_TOTAL_LENGTH_BASE = 45;
    public static final int MESH_TOTAL_LENGTH_WAVE = 120;
    public static final int OCCUPANCY_4PRESSURE_TOTAL_LENGTH = 19;
    public static final int TOTAL_LENGTH_FULL = 182;
    public static final int TOTAL_LENGTH_SIMPLE = 80;
    /**
     * 0xB0 is 176, so datalen 176 or more selects the 182-byte frame.
     */
    public static final int LENGTH_BYTE_FULL_MIN = 0xB0; // datalen >= 176 视为完整帧

    // 帧长度
    public static final int TOTAL_LENGTH = 182;
    /**
     * Equals TOTAL_LENGTH minus 5.
     */
    public static final int DATA_LENGTH = 177;

    // 字节偏移量
    public static final int POS_HEADER_START = 0;
    public static final int POS_HEADER_END = 2; // C5 5C

    public static final int POS_LENGTH_START = 2;
    public static final int POS_LENGTH_END = 3; // 长度字节

    public static final int POS_GATEWAY_START = 3;
    public static final int POS_GATEWAY_END = 5; // 网关ID

    public static final int POS_SENSOR_START = 5;
    public static final int POS_SENSOR_END = 7; // 探测器ID

    public static final int POS_PRESSURE_START = 7;
    public static final int POS_PRESSURE_END = 71; // 32个压力值，每2字节

    public static final int POS_RESPIRATION_START = 71;
    public static final int POS_RESPIRATION_END = 73; // 呼吸 (×10，除以10得实际值)

    public static final int POS_HEART_RATE_START = 73;
    public static final int POS_HEART_RATE_END = 75; // 心率 (×10，除以10得实际值)

    public static final int POS_POSTURE_START = 75;
    public static final int POS_POSTURE_END = 76; // 在床状态

    public static final int POS_RESPIRATION_PRESSURE_START = 76;
    public static final int POS_RESPIRATION_PRESSURE_END = 78; // 呼吸压力值

    public static final int POS_HEART_RATE_WAVE_START = 78;
    public static final int POS_HEART_RATE_WAVE_END = 178; // 50个心率波形值，每2字节

    public static final int POS_SEQUENCE_ID_START = 178;
    public static final int POS_SEQUENCE_ID_END = 180; // 序列号，CRC前的2字节

    public static final int POS_CRC_START = 180;
    public static final int POS_CRC_END = 182; // CRC16校验码

    // 简化帧的偏移量
    public static final int POS_CRC_SIMPLE_START = 78;

    /**
     * 32 values times 2 bytes fill offsets 7 to 71, and 50 times 2 fill 78 to 178.
     */
    public static final int PRESSURE_SENSORS = 32;
    public static final int HEART_RATE_WAVE_COUNT = 50;

    public static final double SCALE_FACTOR = 10.0;

    // ID 前缀（含类型码）
    public static final String GATEWAY_PREFIX = "6978864830016";
    public static final String SENSOR_PREFIX = "6978864830023";
    public static final int ID_LENGTH = 6;

    /**
     * 根据 datalen 推断帧长度：先匹配 mesh 特殊数据类型，否则走原有规则；数据不足时返回 -1。
     */
    public static int frameLengthFromDatalen(int datalen, int remaining) {
        // Under 3 bytes the length byte at offset 2 has not yet arrived.
        if (remaining < 3) {
            return -1;
        }
        // Example: datalen 115 gives payload 110, so 120 bytes are needed.
        int payloadLength = datalen - 5;

        // datalen 14 or 15 both give a 19-byte frame.
        if (payloadLength == 9 || payloadLength == 10) {
            return remaining >= OCCUPANCY_4PRESSURE_TOTAL_LENGTH ? OCCUPANCY_4PRESSURE_TOTAL_LENGTH : -1;
        } else if (payloadLength == MESH_PAYLOAD_BASE) {
            return remaining >= MESH_TOTAL_LENGTH_BASE ? MESH_TOTAL_LENGTH_BASE : -1;
        } else if (payloadLength == MESH_PAYLOAD_WITH_WAVE) {
            return remaining >= MESH_TOTAL_LENGTH_WAVE ? MESH_TOTAL_LENGTH_WAVE : -1;
        }
        // 原有规则：< 80 不完整
        if (remaining < TOTAL_LENGTH_SIMPLE) {
            return -1;
        }
        // Example: datalen 177 gives 182, but only 100 buffered bytes returns -1; datalen 75 gives
        // 80.
        boolean isFull = datalen >= LENGTH_BYTE_FULL_MIN;
        int frameLen = isFull ? TOTAL_LENGTH_FULL : TOTAL_LENGTH_SIMPLE;
        return remaining >= frameLen ? frameLen : -1;
    }
}
