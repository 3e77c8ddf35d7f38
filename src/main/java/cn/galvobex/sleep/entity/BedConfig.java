/*
 * JPA-mapped configuration row for one bed, stored in table bed_config. It holds the owning
 * hospital and bed slot, the patient and department shown for it, the gateway and sensor ids bound
 * to it, and the vital-sign and leave-bed alarm settings. The unique constraint on hospital_id
 * plus bed_index allows at most one row per bed index within a hospital. Field initializers supply
 * defaults only to instances built in code; rows loaded by JPA take their stored column values.
 */
package cn.galvobex.sleep.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * 床位配置实体类
 */
@Entity
@Table(name = "bed_config", uniqueConstraints = @UniqueConstraint(columnNames = { "hospital_id", "bed_index" }))
public class BedConfig {

    // Database-assigned identity key; it stays null on a new instance until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required owning hospital, fetched lazily: it is loaded on first access, and that access
    // needs an open persistence context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "hospital_id", nullable = false)
    private Hospital hospital;

    // Slot number within the hospital; with hospital_id it must be unique, so saving a second row
    // with the same pair fails at the database.
    @Column(name = "bed_index", nullable = false)
    private Integer bedIndex; // 床位索引

    @Column(name = "bed_label", length = 20)
    private String bedLabel; // 床位标签

    @Column(name = "patient_name", length = 50)
    private String patientName;

    // Free text, defaulting to "level_1" for new instances; nothing here limits it to a fixed set
    // of values.
    @Column(name = "fall_risk_level", length = 20)
    private String fallRiskLevel = "level_1";

    @Column(name = "department", length = 50)
    private String department;

    // Starts at 0 rather than null, so a freshly built instance reports a number unless a setter
    // passes null.
    @Column(name = "bound_gateway_id")
    private Integer boundGatewayId = 0;

    @Column(name = "bound_sensor_id")
    private Integer boundSensorId = 0;

    // 监测阈值配置
    @Column(name = "heart_rate_alarm_min")
    private Integer heartRateAlarmMin = 50;

    // Upper heart-rate limit, default 120, paired with the lower default of 50; the setters change
    // each bound alone, so keeping min below max is up to the caller.
    @Column(name = "heart_rate_alarm_max")
    private Integer heartRateAlarmMax = 120;

    // Breathing-rate limits default to 8 and 30 for new instances and, like the heart-rate pair,
    // are set independently.
    @Column(name = "breath_rate_alarm_min")
    private Integer breathRateAlarmMin = 8;

    @Column(name = "breath_rate_alarm_max")
    private Integer breathRateAlarmMax = 30;

    @Column(name = "leave_bed_alarm")
    private Boolean leaveBedAlarm = false;

    // Minutes after midnight: 1320 = 22 × 60. The default start 1320 is later than the default end
    // 480 (8 × 60), so the default window spans midnight.
    @Column(name = "leave_bed_alarm_start_minutes")
    private Integer leaveBedAlarmStartMinutes = 1320; // 22:00

    @Column(name = "leave_bed_alarm_end_minutes")
    private Integer leaveBedAlarmEndMinutes = 480; // 08:00

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Hospital getHospital() {
        return hospital;
    }

    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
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
