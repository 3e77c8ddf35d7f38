/*
 * Static helpers for byte decoding: a little-endian 16-bit read and a Modbus CRC-16 over a byte
 * range.
 */
package cn.galvobex.sleep.protocol;

/**
 * 字节读取与 CRC 校验工具。
 */
public final class BinaryUtils {
    private BinaryUtils() {
    }

    /** 读取小端无符号 16 位整数。 */
    public static int readUInt16LE(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension. For example, the bytes 0x34, 0x12 give 0x1234.
        // offset+1 must lie inside the array.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /** CRC-16/MODBUS：初值 0xFFFF，反射多项式 0xA001。 */
    public static int modbusCrc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // For each bit, the register shifts right and is XORed with 0xA001 when the
                // dropped low bit was 1, so it stays within 16 bits.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
