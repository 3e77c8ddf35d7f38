/*
 * One stretch of the timeline in which the posture stays the same, with start and end times, the
 * posture name and a display colour.
 */
package cn.galvobex.sleep.dto;

/**
 * 时间轴中一段连续的相同姿势
 */
public class TimelineDataDto {
    /**
     * Start and end times of the stretch as Strings.
     */
    private String startTime;
    private String endTime;
    /**
     * Posture held for the whole stretch.
     */
    private String posture;
    /**
     * Display colour for this posture, as text.
     */
    private String color;

    // Getters and Setters
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPosture() {
        return posture;
    }

    public void setPosture(String posture) {
        this.posture = posture;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
