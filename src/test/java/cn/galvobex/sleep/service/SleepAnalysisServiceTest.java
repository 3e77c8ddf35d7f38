/*
 * Checks the sleep analysis service against one night of 30-second samples starting at START. The
 * samples reach the service either as device rows written by the batch insert service or as a list
 * passed in directly. Summary counts, per-posture minute metrics, the sleep period and the posture
 * timeline are all asserted as exact values, so a change to rounding, to which postures count as
 * empty bed, or to how gaps are bridged shows up here. The last test builds its own gapped samples
 * to pin down interval merging and the two error messages.
 */
package cn.galvobex.sleep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.SleepAnalysisResponseDto;
import cn.galvobex.sleep.dto.SleepAnalysisResult;
import cn.galvobex.sleep.dto.SleepPeriodDto;
import cn.galvobex.sleep.dto.TimelineDataDto;
import cn.galvobex.sleep.entity.SleepData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 睡眠分析：一夜数据见 {@link TestData#night}，每 30 秒一条，22:00 开始
 */
@SpringBootTest(properties = "ecg.csv.output-dir=target/ecg")
class SleepAnalysisServiceTest {

    /**
     * Fixed start shared by every test; each expected timestamp below is an offset from it in
     * 30-second steps.
     */
    private static final LocalDateTime START = LocalDateTime.of(2026, 3, 1, 22, 0, 0);

    @Autowired
    private SleepAnalysisService sleepAnalysisService;

    /**
     * Renders the timeline as "posture HH:mm:ss-HH:mm:ss" entries; substring(11) drops the
     * 11-character "yyyy-MM-dd " prefix, so it relies on times formatted as "yyyy-MM-dd HH:mm:ss".
     */
    private static String timeline(SleepAnalysisResponseDto response) {
        return response.getTimelineData().stream()
                .map(t -> t.getPosture() + " " + t.getStartTime().substring(11) + "-" + t.getEndTime().substring(11))
                .collect(Collectors.joining(", "));
    }

    @Test
    void analyzeNightFromDeviceTable(@Autowired JdbcTemplate jdbcTemplate,
            @Autowired DatabaseTableService databaseTableService, @Autowired BatchInsertService batchInsertService) {
        // Dropping the database first keeps leftover rows from earlier runs out of the count of
        // 172; clearing the table cache afterwards stops the service from treating the dropped
        // tables as still present.
        jdbcTemplate.execute("DROP DATABASE IF EXISTS heartbreath_gateway_000300_000399");
        databaseTableService.clearTableCache();
        for (SleepData d : TestData.night("", START)) {
            batchInsertService.addToBuffer(TestData.record(323, 1, d.getTimestamp(), d.getPosture(),
                    d.getHeartRate(), d.getRespirationRate()));
        }
        // Rows sit in the buffer until flushed, and the analysis below reads the table, so it has
        // to come after this call.
        batchInsertService.flushAllBuffers();
        String device = "6978864830016000323_6978864830023000001";

        // Null start and end cover all stored rows: 172 samples span 171 × 30 s = 85.5 min, hence
        // 22:00:00 ~ 23:25:30.
        SleepAnalysisResult summary = sleepAnalysisService.analyzeSleepData(device, null, null);
        assertEquals(172, summary.getTotalDataCount());
        assertEquals(60.0, summary.getAverageHeartRate());
        assertEquals(15.0, summary.getAverageRespirationRate());
        // The five counts add up to 172, so each sample falls in exactly one posture bucket.
        assertEquals(Map.of("无人", 14L, "仰卧", 50L, "体动", 4L, "左侧卧", 100L, "离床", 4L),
                summary.getPostureStatistics());
        assertEquals("2026-03-01 22:00:00 ~ 2026-03-01 23:25:30", summary.getAnalysisTimeRange());

        SleepAnalysisResponseDto response = sleepAnalysisService.analyzeSleepDataForResponse(device, null, null);
        assertNull(response.getError());
        assertEquals("2026-03-01 22:05:00", response.getSleepPeriod().getSleepStart());
        assertEquals("2026-03-01 23:23:30", response.getSleepPeriod().getSleepEnd());
    }

    @Test
    void detailedMetricsOfList() {
        SleepAnalysisResult r = sleepAnalysisService.analyzeSleepDataList(TestData.night("d1", START));
        assertEquals("d1", r.getDeviceNumber());
        assertEquals("2026-03-01 22:05:00", r.getSleepOnsetTime());
        // 起床时刻：最后一条非空床记录（无人与离床均为空床）
        assertEquals("2026-03-01 23:23:30", r.getWakeUpTime());
        // Onset 22:05:00 to wake 23:23:30 is 78.5 minutes, reported here as a whole 78.
        assertEquals(78L, r.getTotalSleepDuration());
        // 30 秒间隔先累加再折算分钟
        assertEquals(25L, r.getSupineDuration());
        assertEquals(50L, r.getLateralDuration());
        assertEquals(2L, r.getMovementDuration());
        assertEquals(8L, r.getOutOfBedDuration());
        assertEquals(0L, r.getUnknownDuration());
        // 有效睡眠只扣除入睡至起床之间的体动与离床，入睡前的无人不扣
        assertEquals(74L, r.getEffectiveSleepDuration());
        // 74 / 78 = 0.94872, shown as a percentage with two decimals.
        assertEquals(94.87, r.getSleepEfficiency());
        // 仰卧→左侧卧 一次翻身；空床不计翻身，三段空床计三次离床
        assertEquals(1, r.getTurnoverCount());
        assertEquals(3, r.getOutOfBedCount());
        assertEquals("离床->仰卧->体动->侧卧->离床->侧卧->离床", r.getPostureSequenceAnalysis());
    }

    @Test
    void sleepPeriodAndTimelineOfList() {
        SleepAnalysisResponseDto response = sleepAnalysisService.analyzeSleepDataListForResponse(
                TestData.night("d1", START));
        SleepPeriodDto period = response.getSleepPeriod();
        assertEquals("2026-03-01 22:05:00", period.getSleepStart());
        assertEquals("2026-03-01 23:23:30", period.getSleepEnd());
        // Unlike the list metrics, the period keeps the half minute: 22:05:00 to 23:23:30 is 78.5.
        assertEquals(78.5, period.getTotalDuration());
        // 离床 2 分钟不计入有效睡眠
        assertEquals(76.5, period.getEffectiveSleepTime());
        // Only postures inside the sleep period appear, with no entry for the pre-onset 无人
        // samples, and the four values add up to 78.5.
        assertEquals(Map.of("仰卧", 25.0, "体动", 2.0, "左侧卧", 49.5, "离床", 2.0), period.getPostureDurations());
        assertEquals("仰卧 22:05:00-22:30:00, 体动 22:30:00-22:32:00, 左侧卧 22:32:00-23:02:00, "
                + "离床 23:02:00-23:04:00, 左侧卧 23:04:00-23:23:30", timeline(response));
        // Entry 3 is the 离床 segment, which is drawn grey.
        assertEquals("#CCCCCC", response.getTimelineData().get(3).getColor());
    }

    @Test
    void intervalsMergeAcrossShortGapAndSplitAcrossLongGap() {
        List<SleepData> list = new ArrayList<>();
        // 22:00-22:10 仰卧，空 15 分钟，22:25-23:00 仰卧，空 30 分钟，23:30-23:40 左侧卧
        int[][] segments = { { 0, 20 }, { 50, 120 }, { 180, 200 } };
        for (int[] seg : segments) {
            for (int i = seg[0]; i <= seg[1]; i++) {
                SleepData d = new SleepData();
                d.setPosture(seg[0] == 180 ? "左侧卧" : "仰卧");
                d.setTimestamp(START.plusSeconds(30L * i));
                list.add(d);
            }
        }
        SleepAnalysisResponseDto response = sleepAnalysisService.analyzeSleepDataListForResponse(list);
        // The 15-minute gap (index 20 to 50) is bridged, so the period runs from 22:00 to 23:00 as
        // one block; the 30-minute gap (120 to 180) is not, which leaves the 23:30 lateral block
        // outside the period.
        assertEquals("2026-03-01 22:00:00", response.getSleepPeriod().getSleepStart());
        assertEquals("2026-03-01 23:00:00", response.getSleepPeriod().getSleepEnd());
        assertEquals(60.0, response.getSleepPeriod().getTotalDuration());
        // The bridged gap yields one timeline entry rather than two supine entries.
        assertEquals("仰卧 22:00:00-23:00:00", timeline(response));

        // 全程空床：无睡眠区间
        list.forEach(d -> d.setPosture("离床"));
        // Input made only of empty-bed samples has data but no period, so it gets a different
        // error from the empty list on the next line.
        assertEquals("未找到有效的睡眠区间", sleepAnalysisService.analyzeSleepDataListForResponse(list).getError());
        assertEquals("未找到睡眠数据", sleepAnalysisService.analyzeSleepDataListForResponse(List.of()).getError());
    }
}
