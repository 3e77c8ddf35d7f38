/*
 * Summarises one device: its device, gateway and sensor numbers, the time of its earliest and
 * latest data, its total record count, and whether it exists. Getters and setters expose each
 * field.
 */
package cn.galvobex.sleep.dto;

import java.time.LocalDateTime;

/**
 * 设备信息
 */
public class DeviceInfoDto {
    /**
     * Identifiers for the device, the gateway it reports through, and its sensor, all held as
     * Strings.
     */
    private String deviceNumber;
    private String gatewayNumber;
    private String sensorNumber;
    /**
     * LocalDateTime carries no time zone, so these times are in whatever zone the writer used.
     */
    private LocalDateTime firstSeen; // 最早数据时间
    private LocalDateTime lastSeen; // 最新数据时间
    /**
     * Long wrapper, so a count that is not set is null, not 0.
     */
    private Long totalRecords; // 记录总数
    /**
     * Primitive, so it reads false unless set to true.
     */
    private boolean exists;

    // Getters and Setters
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getGatewayNumber() {
        return gatewayNumber;
    }

    public void setGatewayNumber(String gatewayNumber) {
        this.gatewayNumber = gatewayNumber;
    }

    public String getSensorNumber() {
        return sensorNumber;
    }

    public void setSensorNumber(String sensorNumber) {
        this.sensorNumber = sensorNumber;
    }

    public LocalDateTime getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(LocalDateTime firstSeen) {
        this.firstSeen = firstSeen;
    }

    public LocalDateTime getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(LocalDateTime lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(Long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
