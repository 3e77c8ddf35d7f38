/*
 * A sleep period: start and end as strings, total and effective sleep time in minutes, and minutes
 * spent in each posture.
 */
package cn.galvobex.sleep.dto;

import java.util.Map;

/**
 * 睡眠区间（时长单位：分钟）
 */
public class SleepPeriodDto {
    /**
     * Period start, held as a String.
     */
    private String sleepStart;
    /**
     * Period end, held as a String.
     */
    private String sleepEnd;
    /**
     * Minutes as Double, so fractions are kept; for example, 90 seconds is 1.5.
     */
    private Double totalDuration;
    /**
     * Minutes of effective sleep within the period.
     */
    private Double effectiveSleepTime;
    /**
     * Posture name mapped to minutes spent in it.
     */
    private Map<String, Double> postureDurations;

    // Getters and Setters
    public String getSleepStart() {
        return sleepStart;
    }

    public void setSleepStart(String sleepStart) {
        this.sleepStart = sleepStart;
    }

    public String getSleepEnd() {
        return sleepEnd;
    }

    public void setSleepEnd(String sleepEnd) {
        this.sleepEnd = sleepEnd;
    }

    public Double getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(Double totalDuration) {
        this.totalDuration = totalDuration;
    }

    public Double getEffectiveSleepTime() {
        return effectiveSleepTime;
    }

    public void setEffectiveSleepTime(Double effectiveSleepTime) {
        this.effectiveSleepTime = effectiveSleepTime;
    }

    public Map<String, Double> getPostureDurations() {
        return postureDurations;
    }

    public void setPostureDurations(Map<String, Double> postureDurations) {
        this.postureDurations = postureDurations;
    }
}
