/*
 * Builds the gateway, sensor and combined device identifiers from two little-endian 16-bit ids
 * read at fixed frame offsets. Each id is zero-padded to six digits after its prefix; for ids 258
 * and 7 the device number is GATEWAY_PREFIX + "000258" + "_" + SENSOR_PREFIX + "000007".
 */
package cn.galvobex.sleep.protocol;

/**
 * 从帧内派生设备/网关/传感器 ID。
 */
public final class DeviceIdentifiers {
    public final String deviceNumber;
    public final String gatewayNumber;
    public final String sensorNumber;

    private DeviceIdentifiers(String deviceNumber, String gatewayNumber, String sensorNumber) {
        this.deviceNumber = deviceNumber;
        this.gatewayNumber = gatewayNumber;
        this.sensorNumber = sensorNumber;
    }

    public static DeviceIdentifiers fromFrame(byte[] frame) {
        int gatewayId = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_GATEWAY_START);
        int sensorId = BinaryUtils.readUInt16LE(frame, FrameFormat.POS_SENSOR_START);

        // An unsigned 16-bit value is at most 65535, so the padding always yields exactly six
        // digits.
        String gatewayIdStr = String.format("%06d", gatewayId);
        String sensorIdStr = String.format("%06d", sensorId);

        String gatewayNumber = FrameFormat.GATEWAY_PREFIX + gatewayIdStr;
        String sensorNumber = FrameFormat.SENSOR_PREFIX + sensorIdStr;
        String deviceNumber = gatewayNumber + "_" + sensorNumber;

        return new DeviceIdentifiers(deviceNumber, gatewayNumber, sensorNumber);
    }
}
