/*
 * Counts for one MQTT message: total frames, successes, failures and duplicates skipped, plus a
 * success percentage.
 */
package cn.galvobex.sleep.dto;

/**
 * 一条 MQTT 消息的入库统计。
 */
public record IngestionResult(int totalFrames, int successCount, int failedCount, int duplicateSkipped) {

    /** 成功率（百分比），无帧时为 0。 */
    public double successRatePercent() {
        // The 100.0 forces floating-point division; for example, 3 successes out of 4 frames gives
        // 75.0, not an integer result.
        return totalFrames == 0 ? 0.0 : successCount * 100.0 / totalFrames;
    }
}
