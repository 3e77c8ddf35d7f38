/*
 * Result of a sleep analysis for one device. It holds the time range, average heart and breathing
 * rates, counts per posture, sleep onset and wake-up times, durations in minutes for each state,
 * sleep efficiency as a percentage, turnover and out-of-bed counts, and text summaries. All fields
 * are wrappers, so any value that was not computed stays null.
 */
package cn.galvobex.sleep.dto;

import java.util.Map;

/**
 * 睡眠分析结果（时长单位：分钟）
 */
public class SleepAnalysisResult {
    /**
     * Device the analysis is for.
     */
    private String deviceNumber;
    /**
     * The analysed range as text, not as two time values.
     */
    private String analysisTimeRange;
    /**
     * Average heart and breathing rates over the analysed data.
     */
    private Double averageHeartRate;
    private Double averageRespirationRate;
    /**
     * Keyed by posture name; values are counts of records, not minutes.
     */
    private Map<String, Long> postureStatistics;
    /**
     * Number of data records the analysis used.
     */
    private Integer totalDataCount;
    /**
     * Summary of the analysis as text.
     */
    private String analysisSummary;
    /**
     * Time of falling asleep, held as a String, not a time type.
     */
    private String sleepOnsetTime; // 入睡时刻
    /**
     * Time of getting up, also a String.
     */
    private String wakeUpTime; // 起床时刻
    /**
     * Minutes as a Long; for example, a 7-hour night is 420.
     */
    private Long totalSleepDuration;
    /**
     * Minutes spent on the back.
     */
    private Long supineDuration;
    /**
     * Minutes spent on the side.
     */
    private Long lateralDuration;
    /**
     * Minutes spent moving.
     */
    private Long movementDuration;
    /**
     * Minutes whose posture could not be classified.
     */
    private Long unknownDuration;
    /**
     * Minutes spent out of bed.
     */
    private Long outOfBedDuration;
    /**
     * Minutes of effective sleep; this class does not derive it from the other durations.
     */
    private Long effectiveSleepDuration;
    /**
     * A percentage, so 90 means 90 percent, not 0.9.
     */
    private Double sleepEfficiency; // 睡眠效率（%）
    /**
     * Number of times the sleeper turned over.
     */
    private Integer turnoverCount;
    /**
     * Number of times the sleeper left the bed.
     */
    private Integer outOfBedCount;
    /**
     * Text describing the order of postures.
     */
    private String postureSequenceAnalysis;

    // Getters and Setters
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getAnalysisTimeRange() {
        return analysisTimeRange;
    }

    public void setAnalysisTimeRange(String analysisTimeRange) {
        this.analysisTimeRange = analysisTimeRange;
    }

    public Double getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(Double averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public Double getAverageRespirationRate() {
        return averageRespirationRate;
    }

    public void setAverageRespirationRate(Double averageRespirationRate) {
        this.averageRespirationRate = averageRespirationRate;
    }

    public Map<String, Long> getPostureStatistics() {
        return postureStatistics;
    }

    public void setPostureStatistics(Map<String, Long> postureStatistics) {
        this.postureStatistics = postureStatistics;
    }

    public Integer getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(Integer totalDataCount) {
        this.totalDataCount = totalDataCount;
    }

    public String getAnalysisSummary() {
        return analysisSummary;
    }

    public void setAnalysisSummary(String analysisSummary) {
        this.analysisSummary = analysisSummary;
    }

    public String getSleepOnsetTime() {
        return sleepOnsetTime;
    }

    public void setSleepOnsetTime(String sleepOnsetTime) {
        this.sleepOnsetTime = sleepOnsetTime;
    }

    public String getWakeUpTime() {
        return wakeUpTime;
    }

    public void setWakeUpTime(String wakeUpTime) {
        this.wakeUpTime = wakeUpTime;
    }

    public Long getTotalSleepDuration() {
        return totalSleepDuration;
    }

    public void setTotalSleepDuration(Long totalSleepDuration) {
        this.totalSleepDuration = totalSleepDuration;
    }

    public Long getSupineDuration() {
        return supineDuration;
    }

    public void setSupineDuration(Long supineDuration) {
        this.supineDuration = supineDuration;
    }

    public Long getLateralDuration() {
        return lateralDuration;
    }

    public void setLateralDuration(Long lateralDuration) {
        this.lateralDuration = lateralDuration;
    }

    public Long getMovementDuration() {
        return movementDuration;
    }

    public void setMovementDuration(Long movementDuration) {
        this.movementDuration = movementDuration;
    }

    public Long getUnknownDuration() {
        return unknownDuration;
    }

    public void setUnknownDuration(Long unknownDuration) {
        this.unknownDuration = unknownDuration;
    }

    public Long getOutOfBedDuration() {
        return outOfBedDuration;
    }

    public void setOutOfBedDuration(Long outOfBedDuration) {
        this.outOfBedDuration = outOfBedDuration;
    }

    public Long getEffectiveSleepDuration() {
        return effectiveSleepDuration;
    }

    public void setEffectiveSleepDuration(Long effectiveSleepDuration) {
        this.effectiveSleepDuration = effectiveSleepDuration;
    }

    public Double getSleepEfficiency() {
        return sleepEfficiency;
    }

    public void setSleepEfficiency(Double sleepEfficiency) {
        this.sleepEfficiency = sleepEfficiency;
    }

    public Integer getTurnoverCount() {
        return turnoverCount;
    }

    public void setTurnoverCount(Integer turnoverCount) {
        this.turnoverCount = turnoverCount;
    }

    public Integer getOutOfBedCount() {
        return outOfBedCount;
    }

    public void setOutOfBedCount(Integer outOfBedCount) {
        this.outOfBedCount = outOfBedCount;
    }

    public String getPostureSequenceAnalysis() {
        return postureSequenceAnalysis;
    }

    public void setPostureSequenceAnalysis(String postureSequenceAnalysis) {
        this.postureSequenceAnalysis = postureSequenceAnalysis;
    }
}
