/*
 * Mutable holder for one sleep reading: device number, heart rate, respiration rate, posture and
 * timestamp, each read and written through its own accessor with no validation.
 */
package cn.galvobex.sleep.entity;

import java.time.LocalDateTime;

/**
 * 睡眠分析用数据：由设备表记录转换而来，或由调用方直接提供
 */
public class SleepData {
    private String deviceNumber;
    /**
     * A boxed Integer, so an unset rate stays null rather than 0, and callers must null-check
     * before doing arithmetic.
     */
    private Integer heartRate;
    private Integer respirationRate;
    private String posture;
    /**
     * A LocalDateTime carries no zone or offset, so comparing readings assumes every source uses
     * the same clock zone.
     */
    private LocalDateTime timestamp;

    // Getters and Setters
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public Integer getRespirationRate() {
        return respirationRate;
    }

    public void setRespirationRate(Integer respirationRate) {
        this.respirationRate = respirationRate;
    }

    public String getPosture() {
        return posture;
    }

    public void setPosture(String posture) {
        this.posture = posture;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
