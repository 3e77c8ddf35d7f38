/*
 * Plain in-memory record of one health reading: device, gateway and sensor identifiers, heart and
 * respiration rates, posture, respiration pressure, 32 pressure channels, the reading time and a
 * creation time. The pressure channels are 32 separate fields reached through the index-based
 * getPressure and setPressure. setPressureValues fills them in order from a list by calling
 * setPressure. Channel numbers are 1-based throughout, so list element 0 lands in pressure1, and
 * the class carries no persistence annotations.
 */
package cn.galvobex.sleep.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

public class HealthData {
    private Long id;
    private String deviceNumber;
    private String gatewayNumber;
    private String sensorNumber;

    // 生理信号
    private BigDecimal heartRate;
    /**
     * Held as BigDecimal like heartRate, so a caller holding a double must convert it before
     * setting.
     */
    private BigDecimal respirationRate;
    private String posture;
    private Integer respirationPressure;

    // 32路压力值
    private Integer pressure1;
    /**
     * Each of the 32 channel fields starts null and stays null until written, so readers must
     * handle missing channels.
     */
    private Integer pressure2;
    private Integer pressure3;
    private Integer pressure4;
    private Integer pressure5;
    private Integer pressure6;
    private Integer pressure7;
    private Integer pressure8;
    private Integer pressure9;
    private Integer pressure10;
    private Integer pressure11;
    private Integer pressure12;
    private Integer pressure13;
    private Integer pressure14;
    private Integer pressure15;
    private Integer pressure16;
    private Integer pressure17;
    private Integer pressure18;
    private Integer pressure19;
    private Integer pressure20;
    private Integer pressure21;
    private Integer pressure22;
    private Integer pressure23;
    private Integer pressure24;
    private Integer pressure25;
    private Integer pressure26;
    private Integer pressure27;
    private Integer pressure28;
    private Integer pressure29;
    private Integer pressure30;
    private Integer pressure31;
    private Integer pressure32;

    /**
     * Time of the reading itself, null until set; separate from createdAt.
     */
    private LocalDateTime timestamp;
    /**
     * Taken from the local clock when the object is constructed, not when it is stored;
     * setCreatedAt can overwrite it.
     */
    private LocalDateTime createdAt = LocalDateTime.now();

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    /**
     * Maps a 1-based channel number to its field: getPressure(1) returns pressure1 and
     * getPressure(32) returns pressure32. Any other index, including 0 and negatives, returns
     * null, the same as an unset channel, so a caller cannot tell an out-of-range index from a
     * missing reading.
     */
    public Integer getPressure(int index) {
        switch (index) {
            case 1:
                return pressure1;
            case 2:
                return pressure2;
            case 3:
                return pressure3;
            case 4:
                return pressure4;
            case 5:
                return pressure5;
            case 6:
                return pressure6;
            case 7:
                return pressure7;
            case 8:
                return pressure8;
            case 9:
                return pressure9;
            case 10:
                return pressure10;
            case 11:
                return pressure11;
            case 12:
                return pressure12;
            case 13:
                return pressure13;
            case 14:
                return pressure14;
            case 15:
                return pressure15;
            case 16:
                return pressure16;
            case 17:
                return pressure17;
            case 18:
                return pressure18;
            case 19:
                return pressure19;
            case 20:
                return pressure20;
            case 21:
                return pressure21;
            case 22:
                return pressure22;
            case 23:
                return pressure23;
            case 24:
                return pressure24;
            case 25:
                return pressure25;
            case 26:
                return pressure26;
            case 27:
                return pressure27;
            case 28:
                return pressure28;
            case 29:
                return pressure29;
            case 30:
                return pressure30;
            case 31:
                return pressure31;
            case 32:
                return pressure32;
            default:
                return null;
        }
    }

    /**
     * Writes one 1-based channel. An index outside 1 to 32 matches no case, so the call does
     * nothing and throws nothing; passing null clears the channel.
     */
    public void setPressure(int index, Integer value) {
        switch (index) {
            case 1:
                pressure1 = value;
                break;
            case 2:
                pressure2 = value;
                break;
            case 3:
                pressure3 = value;
                break;
            case 4:
                pressure4 = value;
                break;
            case 5:
                pressure5 = value;
                break;
            case 6:
                pressure6 = value;
                break;
            case 7:
                pressure7 = value;
                break;
            case 8:
                pressure8 = value;
                break;
            case 9:
                pressure9 = value;
                break;
            case 10:
                pressure10 = value;
                break;
            case 11:
                pressure11 = value;
                break;
            case 12:
                pressure12 = value;
                break;
            case 13:
                pressure13 = value;
                break;
            case 14:
                pressure14 = value;
                break;
            case 15:
                pressure15 = value;
                break;
            case 16:
                pressure16 = value;
                break;
            case 17:
                pressure17 = value;
                break;
            case 18:
                pressure18 = value;
                break;
            case 19:
                pressure19 = value;
                break;
            case 20:
                pressure20 = value;
                break;
            case 21:
                pressure21 = value;
                break;
            case 22:
                pressure22 = value;
                break;
            case 23:
                pressure23 = value;
                break;
            case 24:
                pressure24 = value;
                break;
            case 25:
                pressure25 = value;
                break;
            case 26:
                pressure26 = value;
                break;
            case 27:
                pressure27 = value;
                break;
            case 28:
                pressure28 = value;
                break;
            case 29:
                pressure29 = value;
                break;
            case 30:
                pressure30 = value;
                break;
            case 31:
                pressure31 = value;
                break;
            case 32:
                pressure32 = value;
                break;
        }
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Copies list element i into channel i + 1. A list of 5 values sets pressure1 to pressure5 and
     * leaves pressure6 to pressure32 as they were; a list of 40 ignores elements 33 to 40. A null
     * list changes nothing, and a null element clears its channel.
     */
    public void setPressureValues(List<Integer> values) {
        if (values != null) {
            // Math.min stops at the list length or at 32, whichever is smaller, so a short list is
            // never read past its end and no index beyond channel 32 is written.
            for (int i = 0; i < Math.min(values.size(), 32); i++) {
                setPressure(i + 1, values.get(i));
            }
        }
    }
}
