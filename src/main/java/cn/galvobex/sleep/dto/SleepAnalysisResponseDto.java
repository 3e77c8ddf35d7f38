/*
 * Response for a sleep analysis: the longest sleep period, the timeline of posture segments, and
 * an error text when the analysis fails.
 */
package cn.galvobex.sleep.dto;

import java.util.List;

/**
 * 睡眠分析响应：最长睡眠区间与时间轴
 */
public class SleepAnalysisResponseDto {
    /**
     * Null when no period was set.
     */
    private SleepPeriodDto sleepPeriod;
    /**
     * Ordered segments, each a run of one posture.
     */
    private List<TimelineDataDto> timelineData;
    /**
     * Error text; null when not set.
     */
    private String error;

    // Getters and Setters
    public SleepPeriodDto getSleepPeriod() {
        return sleepPeriod;
    }

    public void setSleepPeriod(SleepPeriodDto sleepPeriod) {
        this.sleepPeriod = sleepPeriod;
    }

    public List<TimelineDataDto> getTimelineData() {
        return timelineData;
    }

    public void setTimelineData(List<TimelineDataDto> timelineData) {
        this.timelineData = timelineData;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
