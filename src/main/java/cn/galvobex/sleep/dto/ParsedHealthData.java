/*
 * Holds one decoded sensor frame: device, gateway and sensor numbers, heart and breathing rates,
 * posture, breathing pressure, a sequence number with its sequence space, the pressure readings,
 * the heart-rate waveform and a timestamp. Numeric vitals are primitives, so a value that is not
 * set reads as 0, not null. Lists and the timestamp stay null until set.
 */
package cn.galvobex.sleep.dto;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 单帧解析结果：设备号、生命体征、32 路压力、心电波形及帧序号。
 */
public class ParsedHealthData {
    /**
     * All three identifiers are Strings, while BedConfigDto holds gateway and sensor ids as
     * Integers.
     */
    private String deviceNumber;
    private String gatewayNumber;
    private String sensorNumber;
    /**
     * Primitive double, so a frame without a rate shows 0.0; DeviceDataResponseDto's statistics
     * count only values above 0.
     */
    private double heartRate;
    /**
     * Breathing rate, read the same way as heart rate.
     */
    private double respirationRate;
    /**
     * Posture as free text; null if not set.
     */
    private String posture;
    /**
     * Primitive, so an unset value is 0.
     */
    private int respirationPressure;
    /**
     * Sequence number of the frame as an int.
     */
    private int sequenceId;
    /**
     * Sequence space the sequence number belongs to.
     */
    private SequenceSpace sequenceSpace;
    /**
     * Size is not checked here.
     */
    private List<Integer> pressureValues;
    /**
     * Waveform samples in the order set; size is not checked here.
     */
    private List<Integer> heartRateWave;
    /**
     * LocalDateTime without a zone, unlike the ISO 8601 UTC strings in
     * DeviceDataResponseDto.QueryInfo.
     */
    private LocalDateTime timestamp;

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

    public double getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(double heartRate) {
        this.heartRate = heartRate;
    }

    public double getRespirationRate() {
        return respirationRate;
    }

    public void setRespirationRate(double respirationRate) {
        this.respirationRate = respirationRate;
    }

    public String getPosture() {
        return posture;
    }

    public void setPosture(String posture) {
        this.posture = posture;
    }

    public int getRespirationPressure() {
        return respirationPressure;
    }

    public void setRespirationPressure(int respirationPressure) {
        this.respirationPressure = respirationPressure;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public SequenceSpace getSequenceSpace() {
        return sequenceSpace;
    }

    public void setSequenceSpace(SequenceSpace sequenceSpace) {
        this.sequenceSpace = sequenceSpace;
    }

    public List<Integer> getPressureValues() {
        return pressureValues;
    }

    public void setPressureValues(List<Integer> pressureValues) {
        this.pressureValues = pressureValues;
    }

    public List<Integer> getHeartRateWave() {
        return heartRateWave;
    }

    public void setHeartRateWave(List<Integer> heartRateWave) {
        this.heartRateWave = heartRateWave;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
