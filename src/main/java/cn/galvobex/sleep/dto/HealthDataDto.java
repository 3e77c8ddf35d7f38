/*
 * One device health record as returned in query results: heart rate, breathing rate, posture,
 * breathing pressure, the pressure readings and a formatted timestamp string. Fields that are not
 * set are null.
 */
package cn.galvobex.sleep.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 设备健康数据
 */
public class HealthDataDto {
    /**
     * BigDecimal here, while ParsedHealthData holds the same rates as double.
     */
    private BigDecimal heartRate;
    /**
     * Breathing rate in the same BigDecimal form.
     */
    private BigDecimal respirationRate;
    /**
     * Posture as free text.
     */
    private String posture;
    /**
     * Integer wrapper, so it may be null.
     */
    private Integer respirationPressure;
    /**
     * The list size is not checked here, so a list other than 32 entries is stored as given.
     */
    private List<Integer> pressureValues; // 32 路压力
    /**
     * Day comes before month in this format, so a parser expecting ISO order would misread it.
     */
    private String timestamp; // dd/MM/yyyy HH:mm:ss

    // Getters and Setters
    public BigDecimal getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(BigDecimal heartRate) {
        this.heartRate = heartRate;
    }

    public BigDecimal getRespirationRate() {
        return respirationRate;
    }

    public void setRespirationRate(BigDecimal respirationRate) {
        this.respirationRate = respirationRate;
    }

    public String getPosture() {
        return posture;
    }

    public void setPosture(String posture) {
        this.posture = posture;
    }

    public Integer getRespirationPressure() {
        return respirationPressure;
    }

    public void setRespirationPressure(Integer respirationPressure) {
        this.respirationPressure = respirationPressure;
    }

    public List<Integer> getPressureValues() {
        return pressureValues;
    }

    public void setPressureValues(List<Integer> pressureValues) {
        this.pressureValues = pressureValues;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
