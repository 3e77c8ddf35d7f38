/*
 * Carries the settings for one bed: its position and label, the patient and department, the
 * gateway and sensor it is bound to, and its alarm thresholds for heart rate, breathing rate and
 * leaving the bed. Every field is a wrapper type, so a value that is not set reads as null, not
 * zero. Plain getters and setters let a JSON binder fill it and read it.
 */
package cn.galvobex.sleep.dto;

/**
 * 床位配置
 */
public class BedConfigDto {
    /**
     * Record id of the bed.
     */
    private Long id;
    /**
     * Position of the bed within its area.
     */
    private Integer bedIndex;
    /**
     * Display text for the bed.
     */
    private String bedLabel;
    private String patientName;
    /**
     * Takes two spellings of the same scale; nothing in this class converts between them.
     */
    private String fallRiskLevel; // level_1..level_3，也接受 low/medium/high
    private String department;
    /**
     * Gateway id, held as an Integer, while ParsedHealthData holds gateway and sensor numbers as
     * Strings.
     */
    private Integer boundGatewayId;
    /**
     * Sensor id, held as an Integer like the gateway id above.
     */
    private Integer boundSensorId;
    /**
     * Heart-rate alarm bounds; nothing here checks that min is at most max.
     */
    private Integer heartRateAlarmMin;
    private Integer heartRateAlarmMax;
    /**
     * Breathing-rate alarm bounds; as with heart rate, the order of min and max is not checked.
     */
    private Integer breathRateAlarmMin;
    private Integer breathRateAlarmMax;
    /**
     * Boolean wrapper, so it has three states: on, off, and null when not set.
     */
    private Boolean leaveBedAlarm;
    /**
     * Start and end of the leave-bed alarm window in minutes; this class does not enforce a range
     * or that start comes before end.
     */
    private Integer leaveBedAlarmStartMinutes;
    private Integer leaveBedAlarmEndMinutes;

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBedIndex() {
        return bedIndex;
    }

    public void setBedIndex(Integer bedIndex) {
        this.bedIndex = bedIndex;
    }

    public String getBedLabel() {
        return bedLabel;
    }

    public void setBedLabel(String bedLabel) {
        this.bedLabel = bedLabel;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getFallRiskLevel() {
        return fallRiskLevel;
    }

    public void setFallRiskLevel(String fallRiskLevel) {
        this.fallRiskLevel = fallRiskLevel;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public Integer getBoundGatewayId() {
        return boundGatewayId;
    }

    public void setBoundGatewayId(Integer boundGatewayId) {
        this.boundGatewayId = boundGatewayId;
    }

    public Integer getBoundSensorId() {
        return boundSensorId;
    }

    public void setBoundSensorId(Integer boundSensorId) {
        this.boundSensorId = boundSensorId;
    }

    public Integer getHeartRateAlarmMin() {
        return heartRateAlarmMin;
    }

    public void setHeartRateAlarmMin(Integer heartRateAlarmMin) {
        this.heartRateAlarmMin = heartRateAlarmMin;
    }

    public Integer getHeartRateAlarmMax() {
        return heartRateAlarmMax;
    }

    public void setHeartRateAlarmMax(Integer heartRateAlarmMax) {
        this.heartRateAlarmMax = heartRateAlarmMax;
    }

    public Integer getBreathRateAlarmMin() {
        return breathRateAlarmMin;
    }

    public void setBreathRateAlarmMin(Integer breathRateAlarmMin) {
        this.breathRateAlarmMin = breathRateAlarmMin;
    }

    public Integer getBreathRateAlarmMax() {
        return breathRateAlarmMax;
    }

    public void setBreathRateAlarmMax(Integer breathRateAlarmMax) {
        this.breathRateAlarmMax = breathRateAlarmMax;
    }

    public Boolean getLeaveBedAlarm() {
        return leaveBedAlarm;
    }

    public void setLeaveBedAlarm(Boolean leaveBedAlarm) {
        this.leaveBedAlarm = leaveBedAlarm;
    }

    public Integer getLeaveBedAlarmStartMinutes() {
        return leaveBedAlarmStartMinutes;
    }

    public void setLeaveBedAlarmStartMinutes(Integer leaveBedAlarmStartMinutes) {
        this.leaveBedAlarmStartMinutes = leaveBedAlarmStartMinutes;
    }

    public Integer getLeaveBedAlarmEndMinutes() {
        return leaveBedAlarmEndMinutes;
    }

    public void setLeaveBedAlarmEndMinutes(Integer leaveBedAlarmEndMinutes) {
        this.leaveBedAlarmEndMinutes = leaveBedAlarmEndMinutes;
    }
}
