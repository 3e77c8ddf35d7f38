/*
 * Turns per-device bed-sensor readings into sleep summaries, either reading rows from a
 * device-specific table through JdbcTemplate or taking a caller-supplied list. Database rows are
 * mapped to HealthData, copied into SleepData, then filtered to timestamped records and sorted
 * before any analysis. Two result shapes are built. SleepAnalysisResult holds averages, posture
 * counts and record-based metrics such as onset, wake-up, efficiency and turnovers.
 * SleepAnalysisResponseDto picks the longest in-bed interval and describes it as a posture
 * timeline plus totals derived from that timeline. Posture strings are classified by substring
 * checks, and the configured gap threshold decides both where in-bed runs break and which runs are
 * merged again.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.SleepAnalysisResponseDto;
import cn.galvobex.sleep.dto.SleepAnalysisResult;
import cn.galvobex.sleep.dto.SleepPeriodDto;
import cn.galvobex.sleep.dto.TimelineDataDto;
import cn.galvobex.sleep.entity.HealthData;
import cn.galvobex.sleep.entity.SleepData;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 睡眠数据分析服务
 */
@Service
public class SleepAnalysisService {

    private static final Logger log = LoggerFactory.getLogger(SleepAnalysisService.class);
    
    /**
     * Resolves, per device number, the table path that queryHealthDataFromDatabase splices into
     * its SQL text.
     */
    @Autowired
    private DatabaseTableService databaseTableService;
    
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 相邻入床记录的最大时间间隔（分钟），超过则视为新的一段睡眠
     */
    @Value("${sleep.analysis.sleep-gap-threshold-minutes:20}")
    private int sleepGapThresholdMinutes;

    /**
     * 分析睡眠数据（从数据库获取数据）
     * @param deviceNumber 设备号
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     * @return 睡眠分析结果
     */
    public SleepAnalysisResult analyzeSleepData(String deviceNumber, LocalDateTime startTime, LocalDateTime endTime) {
        // Every early return reports its reason only through the summary text and leaves the
        // statistic fields unset, so callers must read the summary to tell failure from success.
        SleepAnalysisResult result = new SleepAnalysisResult();
        
        // 如果设备号为空，返回错误
        if (deviceNumber == null || deviceNumber.isEmpty()) {
            result.setAnalysisSummary("请提供设备号以从动态数据库查询数据");
            return result;
        }

        // 从动态数据库查询数据
        List<SleepData> sleepDataList;
        // Any failure while querying or converting, including database errors, is caught and
        // turned into a summary message instead of propagating.
        try {
            // 获取数据库表中的数据（返回HealthData列表）
            List<HealthData> healthDataList = queryHealthDataFromDatabase(deviceNumber, startTime, endTime);
            sleepDataList = convertHealthDataToSleepData(healthDataList);
        } catch (Exception e) {
            result.setAnalysisSummary("查询数据失败: " + e.getMessage());
            return result;
        }
        
        // An empty list occurs when the table has no rows in the requested window; the device
        // number stays unset in that case.
        if (sleepDataList.isEmpty()) {
            result.setAnalysisSummary("未找到符合条件的睡眠数据");
            return result;
        }
        
        result.setDeviceNumber(deviceNumber);
        
        // 设置分析时间范围
        if (startTime != null && endTime != null) {
            // When both bounds are given, the reported range echoes the request rather than the
            // data found: a request for 22:00 to 08:00 reads that way even if readings span only
            // 23:10 to 06:40.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            result.setAnalysisTimeRange(
                startTime.format(formatter) + " ~ " + endTime.format(formatter)
            );
        } else {
            // With either bound missing, the range falls back to the earliest and latest stored
            // timestamps, computed independently of the query's ordering.
            LocalDateTime minTime = sleepDataList.stream()
                .map(SleepData::getTimestamp)
                .min(LocalDateTime::compareTo)
                .orElse(null);
            LocalDateTime maxTime = sleepDataList.stream()
                .map(SleepData::getTimestamp)
                .max(LocalDateTime::compareTo)
                .orElse(null);
            if (minTime != null && maxTime != null) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                result.setAnalysisTimeRange(
                    minTime.format(formatter) + " ~ " + maxTime.format(formatter)
                );
            }
        }
        
        // 计算平均心率
        List<Integer> heartRates = sleepDataList.stream()
            .map(SleepData::getHeartRate)
            .filter(hr -> hr != null && hr > 0)
            .collect(Collectors.toList());
        
        // Only positive, non-null readings count, so zero values do not pull the mean down; when
        // none remain the average stays unset and the summary omits it.
        if (!heartRates.isEmpty()) {
            double avgHeartRate = heartRates.stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0.0);
            // Rounds to two decimals: a mean of 72.456 becomes 7245.6, rounds to 7246, then
            // divides back to 72.46.
            result.setAverageHeartRate(Math.round(avgHeartRate * 100.0) / 100.0);
        }
        
        // 计算平均呼吸率
        List<Integer> respirationRates = sleepDataList.stream()
            .map(SleepData::getRespirationRate)
            .filter(rr -> rr != null && rr > 0)
            .collect(Collectors.toList());
        
        if (!respirationRates.isEmpty()) {
            double avgRespirationRate = respirationRates.stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0.0);
            result.setAverageRespirationRate(Math.round(avgRespirationRate * 100.0) / 100.0);
        }
        
        // 统计姿势分布
        Map<String, Long> postureStats = sleepDataList.stream()
            .filter(sd -> sd.getPosture() != null && !sd.getPosture().isEmpty())
            .collect(Collectors.groupingBy(
                SleepData::getPosture,
                Collectors.counting()
            ));
        // Postures are counted as raw strings, so differently worded variants of one posture
        // become separate keys; null or empty postures are not counted at all.
        result.setPostureStatistics(postureStats);
        
        // 设置数据统计
        result.setTotalDataCount(sleepDataList.size());
        
        // 生成分析摘要
        result.setAnalysisSummary(generateAnalysisSummary(result));
        
        // Unlike analyzeSleepDataList, this path stops at averages and counts and does not compute
        // onset, wake-up or duration metrics.
        return result;
    }

    /**
     * 生成分析摘要
     */
    private String generateAnalysisSummary(SleepAnalysisResult result) {
        // Builds the text from whatever fields are already set, so it must run after all
        // statistics are filled in; an unset average simply drops its sentence.
        StringBuilder summary = new StringBuilder();
        summary.append("睡眠数据分析完成。");
        summary.append("共分析 ").append(result.getTotalDataCount()).append(" 条数据。");
        
        if (result.getAverageHeartRate() != null) {
            summary.append("平均心率: ").append(result.getAverageHeartRate()).append(" bpm。");
        }
        
        if (result.getAverageRespirationRate() != null) {
            summary.append("平均呼吸率: ").append(result.getAverageRespirationRate()).append(" 次/分钟。");
        }
        
        if (result.getPostureStatistics() != null && !result.getPostureStatistics().isEmpty()) {
            summary.append("姿势分布: ");
            // Entries appear in the map's iteration order, not sorted by count or time.
            result.getPostureStatistics().forEach((posture, count) -> {
                summary.append(posture).append("(").append(count).append("次) ");
            });
        }
        
        return summary.toString();
    }

    /**
     * 分析睡眠数据列表（用于自定义数据源）
     * @param sleepDataList 睡眠数据列表
     * @return 睡眠分析结果
     */
    public SleepAnalysisResult analyzeSleepDataList(List<SleepData> sleepDataList) {
        // Input may come from any source, so it is not assumed sorted or single-device; sorting
        // and the device check happen below.
        SleepAnalysisResult result = new SleepAnalysisResult();
        
        if (sleepDataList == null || sleepDataList.isEmpty()) {
            result.setAnalysisSummary("未找到睡眠数据");
            return result;
        }
        
        // 数据预处理：过滤并排序
        List<SleepData> sortedDataList = sleepDataList.stream()
            .filter(sd -> sd.getTimestamp() != null)
            .sorted((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()))
            .collect(Collectors.toList());
        
        // Records lacking a timestamp are discarded first, so an input made only of such records
        // ends here instead of failing on the time range.
        if (sortedDataList.isEmpty()) {
            result.setAnalysisSummary("数据中没有有效的时间戳");
            return result;
        }
        
        // 设备号和时间范围
        List<String> deviceNumbers = sortedDataList.stream()
            .map(SleepData::getDeviceNumber)
            .distinct()
            .limit(2)
            .collect(Collectors.toList());
        // Two distinct device numbers are enough to tell one device from many; a single distinct
        // value is used as is, even when that value is null.
        if (deviceNumbers.size() == 1) {
            result.setDeviceNumber(deviceNumbers.get(0));
        } else {
            result.setDeviceNumber("多个设备");
        }
        
        // The list is sorted ascending, so its first and last elements give the time span without
        // another pass.
        LocalDateTime minTime = sortedDataList.get(0).getTimestamp();
        LocalDateTime maxTime = sortedDataList.get(sortedDataList.size() - 1).getTimestamp();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        result.setAnalysisTimeRange(minTime.format(formatter) + " ~ " + maxTime.format(formatter));
        
        // 基础统计：心率、呼吸率、姿势分布
        List<Integer> heartRates = sortedDataList.stream()
            .map(SleepData::getHeartRate)
            .filter(hr -> hr != null && hr > 0)
            .collect(Collectors.toList());
        if (!heartRates.isEmpty()) {
            double avgHeartRate = heartRates.stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0.0);
            result.setAverageHeartRate(Math.round(avgHeartRate * 100.0) / 100.0);
        }
        
        List<Integer> respirationRates = sortedDataList.stream()
            .map(SleepData::getRespirationRate)
            .filter(rr -> rr != null && rr > 0)
            .collect(Collectors.toList());
        if (!respirationRates.isEmpty()) {
            double avgRespirationRate = respirationRates.stream()
                .mapToInt(Integer::intValue)
                .average()
                .orElse(0.0);
            result.setAverageRespirationRate(
                Math.round(avgRespirationRate * 100.0) / 100.0);
        }
        
        Map<String, Long> postureStats = sortedDataList.stream()
            .filter(sd -> sd.getPosture() != null && !sd.getPosture().isEmpty())
            .collect(Collectors.groupingBy(
                SleepData::getPosture,
                Collectors.counting()
            ));
        result.setPostureStatistics(postureStats);
        // Counts only timestamped records, so the total can be lower than the input size.
        result.setTotalDataCount(sortedDataList.size());
        
        // 详细睡眠指标计算
        calculateDetailedSleepMetrics(sortedDataList, result, formatter);
        
        // 生成分析摘要
        result.setAnalysisSummary(generateAnalysisSummary(result));
        
        // Detailed metrics are filled in before the summary is generated, though the summary text
        // itself reports only count, averages and postures.
        return result;
    }

    /**
     * 分析睡眠数据并返回前端响应DTO（新格式）
     * @param deviceNumber 设备号
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     * @return 前端响应DTO
     */
    public SleepAnalysisResponseDto analyzeSleepDataForResponse(String deviceNumber, LocalDateTime startTime, LocalDateTime endTime) {
        // 如果设备号为空，返回错误
        if (deviceNumber == null || deviceNumber.isEmpty()) {
            // Validation failure is returned through the DTO's error field rather than thrown,
            // like every other failure path of this method.
            log.warn("[sleep-analysis] 拒绝：设备号为空");
            SleepAnalysisResponseDto response = new SleepAnalysisResponseDto();
            response.setError("设备号不能为空，请提供设备号以查询对应的数据库");
            return response;
        }

        // 从动态数据库查询数据
        try {
            // 获取数据库表中的数据（返回HealthData列表）
            List<HealthData> healthDataList = queryHealthDataFromDatabase(deviceNumber, startTime, endTime);
            List<SleepData> sleepDataList = convertHealthDataToSleepData(healthDataList);

            // Delegates all analysis to the list-based method, so database data and
            // caller-supplied data go through the same interval and timeline logic.
            SleepAnalysisResponseDto out = analyzeSleepDataListForResponse(sleepDataList);
            if (out.getError() != null) {
                log.warn("[sleep-analysis] 分析未成功: {}", out.getError());
            }
            return out;
        } catch (Exception e) {
            // Logs the full exception with the request context, while the response carries only
            // the exception message.
            log.error("[sleep-analysis] 异常 device={} start={} end={}", deviceNumber, startTime, endTime, e);
            SleepAnalysisResponseDto response = new SleepAnalysisResponseDto();
            response.setError("查询数据失败: " + e.getMessage());
            return response;
        }
    }

    /**
     * 从数据库查询健康数据（原始数据）
     * @param deviceNumber 设备号
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     * @return 健康数据列表
     */
    private List<HealthData> queryHealthDataFromDatabase(String deviceNumber, LocalDateTime startTime, LocalDateTime endTime) {
        // The table name comes from DatabaseTableService for each device and is concatenated into
        // the SQL text, while the optional time bounds are passed as bind parameters.
        String fullTablePath = databaseTableService.getFullTablePath(deviceNumber);
        
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT device_number, gateway_number, sensor_number, ");
        sql.append("heart_rate, respiration_rate, posture, respiration_pressure, ");
        sql.append("timestamp ");
        sql.append("FROM ").append(fullTablePath);
        // The always-true condition lets each optional filter be appended with a leading AND,
        // whether or not another filter precedes it.
        sql.append(" WHERE 1=1");
        
        List<Object> params = new ArrayList<>();
        // Bounds are inclusive on both ends; a null bound leaves that side open, so with both null
        // the whole table for the device is read.
        if (startTime != null) {
            sql.append(" AND timestamp >= ?");
            params.add(Timestamp.valueOf(startTime));
        }
        if (endTime != null) {
            sql.append(" AND timestamp <= ?");
            params.add(Timestamp.valueOf(endTime));
        }
        
        // Rows arrive in ascending time order, though both analysis methods sort again on their
        // own.
        sql.append(" ORDER BY timestamp ASC");
        
        // BeanPropertyRowMapper matches underscore column names such as heart_rate to camel-case
        // bean properties such as heartRate.
        BeanPropertyRowMapper<HealthData> rowMapper = new BeanPropertyRowMapper<>(HealthData.class);
        return jdbcTemplate.query(sql.toString(), rowMapper, params.toArray());
    }
    
    /**
     * 将HealthData转换为SleepData（用于分析）
     * @param healthDataList 健康数据列表
     * @return 睡眠数据列表
     */
    private List<SleepData> convertHealthDataToSleepData(List<HealthData> healthDataList) {
        // Copies only device number, heart rate, respiration rate, posture and timestamp; gateway,
        // sensor and pressure columns are dropped here.
        return healthDataList.stream().map(healthData -> {
            SleepData sleepData = new SleepData();
            sleepData.setDeviceNumber(healthData.getDeviceNumber());
            // Null readings stay null so the averaging filters can skip them; non-null values go
            // through intValue(), which discards any fractional part.
            if (healthData.getHeartRate() != null) {
                sleepData.setHeartRate(healthData.getHeartRate().intValue());
            }
            if (healthData.getRespirationRate() != null) {
                sleepData.setRespirationRate(healthData.getRespirationRate().intValue());
            }
            sleepData.setPosture(healthData.getPosture());
            sleepData.setTimestamp(healthData.getTimestamp());
            return sleepData;
        }).collect(Collectors.toList());
    }
    

    /**
     * 分析睡眠数据列表并返回前端响应DTO（新格式）
     * @param sleepDataList 睡眠数据列表
     * @return 前端响应DTO
     */
    public SleepAnalysisResponseDto analyzeSleepDataListForResponse(List<SleepData> sleepDataList) {
        // Builds the front-end view around one interval: pick the longest in-bed interval, keep
        // the records inside it, split them into posture segments, then derive totals from those
        // segments.
        SleepAnalysisResponseDto response = new SleepAnalysisResponseDto();
        
        if (sleepDataList == null || sleepDataList.isEmpty()) {
            log.warn("[sleep-analysis] 输入为空");
            response.setError("未找到睡眠数据");
            return response;
        }
        
        // 数据预处理：过滤并排序
        List<SleepData> sortedDataList = sleepDataList.stream()
            .filter(sd -> sd.getTimestamp() != null)
            .sorted((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()))
            .collect(Collectors.toList());
        
        if (sortedDataList.isEmpty()) {
            log.warn("[sleep-analysis] 无有效时间戳 rawSize={}", sleepDataList.size());
            response.setError("数据中没有有效的时间戳");
            return response;
        }
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        
        // 找到最长的睡眠区间
        SleepInterval longestInterval = findLongestSleepInterval(sortedDataList);
        // Null means no in-bed run had two or more records within the gap threshold of each other,
        // for example when every reading is a no-one reading.
        if (longestInterval == null) {
            log.warn("[sleep-analysis] 未找到有效睡眠区间 gapThresholdMin={}", sleepGapThresholdMinutes);
            response.setError("未找到有效的睡眠区间");
            return response;
        }
        
        LocalDateTime sleepStart = longestInterval.getStartTime();
        LocalDateTime sleepEnd = longestInterval.getEndTime();
        
        // 过滤出在睡眠区间内的数据
        List<SleepData> periodDataList = sortedDataList.stream()
            .filter(sd -> {
                LocalDateTime timestamp = sd.getTimestamp();
                // Both ends are inclusive, so the records at the interval's first and last
                // timestamps are kept; since the interval may be a merge of runs, no-one records
                // between them fall inside too and appear in the timeline.
                return (timestamp.isAfter(sleepStart) || timestamp.isEqual(sleepStart)) &&
                       (timestamp.isBefore(sleepEnd) || timestamp.isEqual(sleepEnd));
            })
            .collect(Collectors.toList());
        
        
        // 生成时间轴数据
        List<TimelineDataDto> timelineData = generateTimelineData(periodDataList, sleepStart, sleepEnd, formatter);
        
        // 生成sleep_period
        SleepPeriodDto sleepPeriod = generateSleepPeriod(longestInterval, timelineData, formatter);
        
        response.setSleepPeriod(sleepPeriod);
        response.setTimelineData(timelineData);
        // The error is cleared explicitly so callers can treat a null error as success.
        response.setError(null);
        
        return response;
    }
    
    /**
     * 生成时间轴数据
     * 连续的相同姿势合并，不同姿势分开
     */
    private List<TimelineDataDto> generateTimelineData(List<SleepData> sortedDataList, 
                                                      LocalDateTime sleepStart, 
                                                      LocalDateTime sleepEnd, 
                                                      DateTimeFormatter formatter) {
        List<TimelineDataDto> timelineData = new ArrayList<>();
        
        if (sortedDataList.isEmpty()) {
            return timelineData;
        }
        
        // 按时间顺序遍历，检测姿势变化
        LocalDateTime segmentStart = sleepStart;
        // Segments open at the interval start, which equals the first record's timestamp because
        // intervals are built from record times; null or empty postures are normalized so they
        // merge with each other.
        String currentPosture = sortedDataList.get(0).getPosture();
        if (currentPosture == null || currentPosture.isEmpty()) {
            currentPosture = "未知";
        }
        
        // Each segment closes at the timestamp of the first record with a different posture, which
        // also opens the next segment, so segments tile the interval without gaps. Example: supine
        // at 00:00 and 00:01, lateral at 00:02, interval ending 00:05 gives supine 00:00–00:02 and
        // lateral 00:02–00:05.
        for (int i = 1; i < sortedDataList.size(); i++) {
            SleepData data = sortedDataList.get(i);
            String nextPosture = data.getPosture();
            if (nextPosture == null || nextPosture.isEmpty()) {
                nextPosture = "未知";
            }
            
            // 如果姿势变化
            if (!nextPosture.equals(currentPosture)) {
                // 创建当前姿势的时间段
                TimelineDataDto timelineItem = new TimelineDataDto();
                // Times are written at second precision, so any sub-second part is lost; the
                // duration sums later parse these strings back.
                timelineItem.setStartTime(segmentStart.format(formatter));
                timelineItem.setEndTime(data.getTimestamp().format(formatter));
                timelineItem.setPosture(currentPosture);
                timelineItem.setColor(getPostureColor(currentPosture));
                timelineData.add(timelineItem);
                
                // 开始新的时间段
                segmentStart = data.getTimestamp();
                currentPosture = nextPosture;
            }
        }
        
        // 处理最后一个时间段
        if (currentPosture != null && segmentStart != null) {
            // The final segment runs to the interval end rather than to the last record, so the
            // last posture covers everything up to sleepEnd.
            TimelineDataDto lastItem = new TimelineDataDto();
            lastItem.setStartTime(segmentStart.format(formatter));
            lastItem.setEndTime(sleepEnd.format(formatter));
            lastItem.setPosture(currentPosture);
            lastItem.setColor(getPostureColor(currentPosture));
            timelineData.add(lastItem);
        }
        
        return timelineData;
    }
    
    /**
     * 生成sleep_period对象
     */
    private SleepPeriodDto generateSleepPeriod(SleepInterval longestInterval, 
                                              List<TimelineDataDto> timelineData,
                                              DateTimeFormatter formatter) {
        SleepPeriodDto sleepPeriod = new SleepPeriodDto();
        sleepPeriod.setSleepStart(longestInterval.getStartTime().format(formatter));
        sleepPeriod.setSleepEnd(longestInterval.getEndTime().format(formatter));
        
        // 总时长（分钟）
        Duration totalDuration = Duration.between(longestInterval.getStartTime(), longestInterval.getEndTime());
        // Seconds divided by 60.0 keep fractional minutes: 7 h 30 min 30 s is 27030 s, giving
        // 450.5.
        double totalMinutes = totalDuration.toSeconds() / 60.0;
        sleepPeriod.setTotalDuration(Math.round(totalMinutes * 100.0) / 100.0);
        
        // 有效睡眠时间（排除无人，包含体动）
        double effectiveSleepTime = calculateEffectiveSleepTime(timelineData);
        // Effective time and per-posture durations both come from the timeline segments, so they
        // agree with what the timeline shows; only the total duration comes from the interval
        // itself.
        sleepPeriod.setEffectiveSleepTime(effectiveSleepTime);
        
        // 各姿势持续时间（从timeline数据直接计算，保证与timeline一致）
        Map<String, Double> postureDurations = calculatePostureDurationsFromTimeline(timelineData);
        sleepPeriod.setPostureDurations(postureDurations);
        
        return sleepPeriod;
    }
    
    /**
     * 睡眠区间内部类
     */
    private static class SleepInterval {
        /**
         * Start and end are timestamps of in-bed records; the end is the run's last in-bed record,
         * not the no-one record that may follow it.
         */
        private LocalDateTime startTime;
        private LocalDateTime endTime;
        private long durationMinutes;
        
        public SleepInterval(LocalDateTime startTime, LocalDateTime endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            // Whole minutes, truncated: a 29 min 59 s interval stores 29.
            this.durationMinutes = Duration.between(startTime, endTime).toMinutes();
        }
        
        public LocalDateTime getStartTime() {
            return startTime;
        }
        
        public LocalDateTime getEndTime() {
            return endTime;
        }
        
        public long getDurationMinutes() {
            return durationMinutes;
        }

        /** 区间长度（秒），用于与 gap 阈值（秒）同单位比较 */
        public long getDurationSeconds() {
            // A negative span is clamped to zero so it ranks as the shortest interval.
            return Math.max(0, Duration.between(startTime, endTime).getSeconds());
        }
    }
    
    /**
     * 找到最长的睡眠区间
     * 规则：1）合并「时间间隔 ≤ sleepGapThresholdMinutes」的相邻区间；2）选最长区间（按秒长度，多段同长取结束更晚）。
     */
    private SleepInterval findLongestSleepInterval(List<SleepData> sortedDataList) {
        // Both passes use the same threshold: the first splits in-bed runs on time gaps and on
        // no-one records, the second rejoins neighbouring runs whose separation, including any
        // no-one time between them, is within the threshold.
        List<SleepInterval> sleepIntervals = findAllSleepIntervals(sortedDataList);
        
        if (sleepIntervals.isEmpty()) {
            return null;
        }

        // The long literal keeps the multiplication in long arithmetic; the default of 20 minutes
        // gives 1200 seconds.
        long maxGapSeconds = sleepGapThresholdMinutes * 60L;
        // 合并时按区间首尾间隔（秒）合并
        List<SleepInterval> mergedIntervals = mergeCloseIntervals(sleepIntervals, maxGapSeconds);
        // Ties on duration go to the interval that ends later, because thenComparing orders by end
        // time and max keeps the greatest.
        return mergedIntervals.stream()
            .max(Comparator.comparingLong(SleepInterval::getDurationSeconds)
                .thenComparing(SleepInterval::getEndTime))
            .orElse(null);
    }
    
    /**
     * 找到所有非无人数据的睡眠区间（至少包含两条记录）
     */
    private List<SleepInterval> findAllSleepIntervals(List<SleepData> sortedDataList) {
        List<SleepInterval> intervals = new ArrayList<>();

        LocalDateTime segmentStart = null;
        LocalDateTime lastInBedTime = null;
        int pointCount = 0;

        long maxGapSeconds = sleepGapThresholdMinutes * 60L;

        // Walks the sorted records once, growing a run while records are in bed and close in time.
        // With a 20-minute threshold, in-bed records at 23:00, 23:10 and 23:40 close the run
        // 23:00–23:10 at the 30-minute gap, and the lone 23:40 record is discarded unless more
        // in-bed records follow within 20 minutes.
        for (SleepData data : sortedDataList) {
            String posture = data.getPosture();
            LocalDateTime t = data.getTimestamp();
            if (t == null) continue;

            // A null posture is not a no-one marker, so records without a posture extend runs like
            // any in-bed reading.
            if (!isNoOne(posture)) {
                // 非无人状态：累积到当前段并维护最后一条入床时间
                if (segmentStart == null) {
                    segmentStart = t;
                    lastInBedTime = t;
                    pointCount = 1;
                } else {
                    long gapSec = Duration.between(lastInBedTime, t).getSeconds();
                    // The gap is measured from the previous in-bed record, not from the run start,
                    // so a long night of steady readings stays one run.
                    if (gapSec <= maxGapSeconds) {
                        lastInBedTime = t;
                        pointCount++;
                    } else {
                        // 时间断开：收尾旧段并开启新段
                        if (pointCount >= 2) {
                            intervals.add(new SleepInterval(segmentStart, lastInBedTime));
                        }
                        segmentStart = t;
                        lastInBedTime = t;
                        pointCount = 1;
                    }
                }
            } else {
                // 无人：终结当前段
                if (segmentStart != null && lastInBedTime != null && pointCount >= 2) {
                    intervals.add(new SleepInterval(segmentStart, lastInBedTime));
                }
                segmentStart = null;
                lastInBedTime = null;
                pointCount = 0;
            }
        }

        // 结束后如果在段中，收尾
        if (segmentStart != null && lastInBedTime != null && pointCount >= 2) {
            intervals.add(new SleepInterval(segmentStart, lastInBedTime));
        }

        return intervals;
    }

    private boolean isNoOne(String posture) {
        // Substring match, so any posture text containing either marker counts as nobody in bed;
        // isOutOfBed delegates here, so both checks always agree.
        return posture != null && (posture.contains("无人") || posture.contains("离床"));
    }

    /**
     * 合并相邻区间：首尾间隔（秒）≤ maxGapSeconds 则合并。
     */
    private List<SleepInterval> mergeCloseIntervals(List<SleepInterval> intervals, long maxGapSeconds) {
        if (intervals.isEmpty()) {
            return new ArrayList<>();
        }
        // Works on fresh copies sorted by start time, leaving the caller's list and its order
        // untouched.
        List<SleepInterval> sorted = new ArrayList<>(intervals.size());
        for (SleepInterval s : intervals) {
            sorted.add(new SleepInterval(s.getStartTime(), s.getEndTime()));
        }
        sorted.sort(Comparator.comparing(SleepInterval::getStartTime));
        List<SleepInterval> merged = new ArrayList<>();
        SleepInterval current = sorted.get(0);
        // Each next interval is absorbed into current when the gap from current's end to its start
        // is within the threshold; otherwise current is emitted and next takes over. With 1200 s,
        // 22:00–23:00 and 23:15–06:00 are 900 s apart and merge into 22:00–06:00, whose duration
        // includes the 15 minutes between them.
        for (int i = 1; i < sorted.size(); i++) {
            SleepInterval next = sorted.get(i);
            long gapSec = Duration.between(current.getEndTime(), next.getStartTime()).getSeconds();
            if (gapSec <= maxGapSeconds) {
                // The merged end is taken from next; intervals from findAllSleepIntervals are
                // disjoint and in time order, so next always ends after current there.
                current = new SleepInterval(current.getStartTime(), next.getEndTime());
            } else {
                merged.add(current);
                current = next;
            }
        }
        // The last open interval is added after the loop, so non-empty input always yields at
        // least one interval.
        merged.add(current);
        return merged;
    }
    
    /**
     * 计算有效睡眠时间（从时间轴数据，排除无人，包含体动）
     */
    private double calculateEffectiveSleepTime(List<TimelineDataDto> timelineData) {
        double totalMinutes = 0.0;
        // Counts every segment except no-one ones, so movement and unknown segments add to
        // effective time; each duration is recovered by parsing the formatted segment times.
        for (TimelineDataDto item : timelineData) {
            String posture = item.getPosture();
            // 包含体动，排除无人
            if (posture != null && !isNoOne(posture)) {
                // 解析时间计算持续时间
                LocalDateTime start = LocalDateTime.parse(item.getStartTime(), 
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                LocalDateTime end = LocalDateTime.parse(item.getEndTime(), 
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                Duration duration = Duration.between(start, end);
                totalMinutes += duration.toSeconds() / 60.0;
            }
        }
        // Fractional minutes are summed first and rounded once at the end, so per-segment rounding
        // does not accumulate.
        return Math.round(totalMinutes * 100.0) / 100.0;
    }
    
    
    /**
     * 从时间轴数据计算各姿势持续时间（分钟），保证与timeline_data一致
     */
    private Map<String, Double> calculatePostureDurationsFromTimeline(List<TimelineDataDto> timelineData) {
        Map<String, Double> postureDurations = new HashMap<>();
        
        for (TimelineDataDto item : timelineData) {
            String posture = item.getPosture();
            // Timeline postures are already normalized when built, so this fallback only applies
            // if a segment still carries a null or empty posture.
            if (posture == null || posture.isEmpty()) {
                posture = "未知";
            }
            
            // 解析时间计算持续时间
            LocalDateTime start = LocalDateTime.parse(item.getStartTime(), 
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateTime end = LocalDateTime.parse(item.getEndTime(), 
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            Duration duration = Duration.between(start, end);
            // Repeated postures, such as supine before and after a lateral segment, are summed
            // under one key by the merge below.
            double minutes = duration.toSeconds() / 60.0;
            
            // 累计到对应姿势
            postureDurations.merge(posture, minutes, Double::sum);
        }
        
        // 四舍五入到2位小数
        postureDurations.replaceAll((k, v) -> Math.round(v * 100.0) / 100.0);
        // Rounding happens after summation: 10.004 plus 5.003 gives 15.007, stored as 15.01.
        return postureDurations;
    }
    
    /**
     * 根据姿势获取颜色
     */
    private String getPostureColor(String posture) {
        // Checks run in order, so text containing both the supine marker and the movement marker
        // gets the supine color; null, no-one, out-of-bed and every unmatched posture all get the
        // same gray value.
        if (posture == null) {
            return "#CCCCCC";
        }
        if (posture.contains("仰卧")) {
            return "#FF9999"; // 红色
        }
        if (posture.contains("侧卧")) {
            return "#99FF99"; // 绿色
        }
        if (isMovement(posture)) {
            return "#FFFF99"; // 黄色
        }
        if (isOutOfBed(posture) || posture.contains("无人")) {
            return "#CCCCCC"; // 灰色
        }
        return "#CCCCCC"; // 默认灰色
    }
    
    /**
     * 计算详细的睡眠指标
     */
    private void calculateDetailedSleepMetrics(List<SleepData> sortedDataList, 
                                             SleepAnalysisResult result,
                                             DateTimeFormatter formatter) {
        // 计算入睡时刻和起床时刻
        LocalDateTime sleepOnsetTime = calculateSleepOnsetTime(sortedDataList);
        // The two times are found independently over the whole sorted list: onset searches forward
        // for a stable posture window, wake-up searches backward for the last in-bed record.
        LocalDateTime wakeUpTime = calculateWakeUpTime(sortedDataList);
        
        if (sleepOnsetTime != null && wakeUpTime != null) {
            result.setSleepOnsetTime(sleepOnsetTime.format(formatter));
            result.setWakeUpTime(wakeUpTime.format(formatter));
            
            // 计算总睡眠时长
            Duration totalDuration = Duration.between(sleepOnsetTime, wakeUpTime);
            // toMinutes truncates, so 7 h 59 min 59 s counts as 479; this whole-minute total is
            // the base for effective duration and efficiency.
            result.setTotalSleepDuration(totalDuration.toMinutes());
        } else {
            // 回退到整个有效数据的时间范围
            LocalDateTime minTime = sortedDataList.get(0).getTimestamp();
            LocalDateTime maxTime = sortedDataList.get(sortedDataList.size() - 1).getTimestamp();
            result.setSleepOnsetTime(minTime.format(formatter));
            result.setWakeUpTime(maxTime.format(formatter));
            
            Duration totalDuration = Duration.between(minTime, maxTime);
            result.setTotalSleepDuration(totalDuration.toMinutes());
        }
        
        // 计算各姿势持续时长
        calculatePostureDurations(sortedDataList, result);
        
        // 计算有效睡眠时长（只扣除入睡至起床之间的体动与离床时长）
        SleepAnalysisResult inBed = result;
        // The result's posture durations cover the whole list, but the deduction below uses a
        // second set computed only from records between onset and wake-up inclusive, kept in a
        // scratch result so the reported durations are not overwritten.
        if (sleepOnsetTime != null && wakeUpTime != null) {
            inBed = new SleepAnalysisResult();
            calculatePostureDurations(sortedDataList.stream()
                .filter(sd -> !sd.getTimestamp().isBefore(sleepOnsetTime) && !sd.getTimestamp().isAfter(wakeUpTime))
                .collect(Collectors.toList()), inBed);
        }
        // Effective duration is the total minus movement and out-of-bed minutes inside the window,
        // floored at zero: 480 total, 15 movement and 5 out of bed give 460.
        long effectiveDuration = result.getTotalSleepDuration() != null ? 
            result.getTotalSleepDuration() : 0;
        if (inBed.getMovementDuration() != null) {
            effectiveDuration -= inBed.getMovementDuration();
        }
        if (inBed.getOutOfBedDuration() != null) {
            effectiveDuration -= inBed.getOutOfBedDuration();
        }
        result.setEffectiveSleepDuration(Math.max(0, effectiveDuration));
        
        // 计算睡眠效率
        if (result.getTotalSleepDuration() != null && result.getTotalSleepDuration() > 0) {
            // Efficiency is effective over total as a percentage rounded to two decimals: 460 of
            // 480 gives 95.833…, stored as 95.83; a zero total leaves it unset, avoiding division
            // by zero.
            double efficiency = (double) result.getEffectiveSleepDuration() / result.getTotalSleepDuration() * 100;
            result.setSleepEfficiency(Math.round(efficiency * 100.0) / 100.0);
        }
        
        // 计算翻身和离床次数
        result.setTurnoverCount(calculateTurnoverCount(sortedDataList));
        // Turnover count, out-of-bed count and the posture sequence use the full list, not only
        // the onset-to-wake window.
        result.setOutOfBedCount(calculateOutOfBedCount(sortedDataList));
        
        // 生成姿势序列分析
        result.setPostureSequenceAnalysis(generatePostureSequence(sortedDataList));
    }
    
    /**
     * 计算入睡时刻
     * 规则：
     * 1. 必须持续≥20分钟保持同一姿势
     * 2. 离床默认为醒着
     */
    private LocalDateTime calculateSleepOnsetTime(List<SleepData> sortedDataList) {
        final int STABLE_MINUTES = 20; // 稳定时间：20分钟
        // The window is measured in records, not clock time: 20 × 2 gives 40 consecutive records.
        final int REQUIRED_STABLE_COUNT = STABLE_MINUTES * 2; // 需要连续稳定的数据条数

        // Each start index is tried as a candidate onset; the first whose following window has no
        // out-of-bed record and only one non-movement posture wins. Movement records inside the
        // window are tolerated and do not reset it.
        for (int i = 0; i < sortedDataList.size() - REQUIRED_STABLE_COUNT; i++) {
            boolean isStable = true;
            String firstPosture = null;
            
            // 检查接下来的数据是否保持稳定
            for (int j = i; j < i + REQUIRED_STABLE_COUNT && j < sortedDataList.size(); j++) {
                SleepData data = sortedDataList.get(j);
                String posture = data.getPosture();

                // 如果遇到离床，则不稳定
                if (isOutOfBed(posture)) {
                    isStable = false;
                    break;
                }

                // 记录第一个非体动姿势作为参考
                if (firstPosture == null && !isMovement(posture)) {
                    firstPosture = posture;
                } 
                // 后续姿势（排除体动）必须与参考姿势一致
                else if (firstPosture != null && !isMovement(posture)) {
                    if (!firstPosture.equals(posture)) {
                        isStable = false;
                        break;
                    }
                }
            }

            // A window consisting only of movement records has no reference posture and is
            // rejected.
            if (isStable && firstPosture != null) {
                return sortedDataList.get(i).getTimestamp();
            }
        }

        // 如果没有找到稳定期间，则使用第一个非离床时间点作为入睡时间
        return sortedDataList.stream()
            .filter(sd -> !isOutOfBed(sd.getPosture()))
            .map(SleepData::getTimestamp)
            .findFirst()
            .orElse(sortedDataList.get(0).getTimestamp());
    }
    
    /**
     * 计算起床时刻（最后一次进入离床状态之前的时刻）
     */
    private LocalDateTime calculateWakeUpTime(List<SleepData> sortedDataList) {
        // Scans from the end, so trailing out-of-bed records are skipped and the time of the last
        // in-bed record is returned.
        for (int i = sortedDataList.size() - 1; i >= 0; i--) {
            SleepData data = sortedDataList.get(i);
            if (!isOutOfBed(data.getPosture())) {
                return data.getTimestamp();
            }
        }
        // 如果全程离床，返回最后一条数据时间
        return sortedDataList.get(sortedDataList.size() - 1).getTimestamp();
    }
    
    /**
     * 计算各姿势持续时长
     */
    private void calculatePostureDurations(List<SleepData> sortedDataList, SleepAnalysisResult result) {
        long supineDuration = 0;
        long lateralDuration = 0;
        long movementDuration = 0;
        long unknownDuration = 0;
        long outOfBedDuration = 0;
        
        // Each gap between consecutive records is credited to the earlier record's posture, so the
        // last record contributes nothing and a single-record list yields all zeros.
        for (int i = 0; i < sortedDataList.size() - 1; i++) {
            SleepData current = sortedDataList.get(i);
            SleepData next = sortedDataList.get(i + 1);
            String posture = current.getPosture();
            // Category checks run in order, so out-of-bed and movement take precedence over supine
            // or lateral text in the same string; null, empty and unmatched postures all go to
            // unknown.
            if (posture == null || posture.isEmpty()) {
                unknownDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            } else if (isOutOfBed(posture)) {
                outOfBedDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            } else if (isMovement(posture)) {
                movementDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            } else if (posture.contains("仰卧")) {
                supineDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            } else if (posture.contains("侧卧")) {
                lateralDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            } else {
                // 其他情况归为未知
                unknownDuration += calculateSecondsBetween(
                    current.getTimestamp(), next.getTimestamp()
                );
            }
        }
        
        // Seconds are summed per category, then converted to whole minutes by truncating division:
        // 150 seconds of supine time is stored as 2.
        result.setSupineDuration(supineDuration / 60);
        result.setLateralDuration(lateralDuration / 60);
        result.setMovementDuration(movementDuration / 60);
        result.setUnknownDuration(unknownDuration / 60);
        result.setOutOfBedDuration(outOfBedDuration / 60);
    }
    
    /**
     * 计算两个时间点之间的秒数
     */
    private long calculateSecondsBetween(LocalDateTime start, LocalDateTime end) {
        // Null endpoints contribute nothing, and an end earlier than the start is clamped to zero
        // instead of subtracting time.
        if (start == null || end == null) {
            return 0;
        }
        Duration duration = Duration.between(start, end);
        return Math.max(0, duration.getSeconds());
    }
    
    /**
     * 计算翻身次数
     * 规则：
     * 1. 跳过离床、体动和空姿势
     * 2. 相邻两个有效姿势不同时计为一次翻身
     */
    private Integer calculateTurnoverCount(List<SleepData> sortedDataList) {
        int count = 0;
        String lastValidPosture = null;
        
        // Only postures that are not out-of-bed, movement, null or empty take part, and each
        // change from the previous such posture counts once: supine, movement, lateral, lateral,
        // supine gives 2, since the movement record is skipped.
        for (SleepData data : sortedDataList) {
            String posture = data.getPosture();
            // 跳过离床和体动状态
            if (isOutOfBed(posture) || isMovement(posture) || posture == null || posture.isEmpty()) {
                continue;
            }
            
            // 记录有效姿势（非离床非体动）
            if (lastValidPosture != null && !posture.equals(lastValidPosture)) {
                count++;
            }
            // The reference updates on every valid record, so returning to an earlier posture
            // counts again.
            lastValidPosture = posture;
        }
        
        return count;
    }
    
    /**
     * 计算离床次数
     */
    private Integer calculateOutOfBedCount(List<SleepData> sortedDataList) {
        int count = 0;
        boolean wasOutOfBed = false;
        
        for (SleepData data : sortedDataList) {
            boolean isOutOfBed = isOutOfBed(data.getPosture());
            // Counts transitions into out-of-bed rather than out-of-bed records, so consecutive
            // out-of-bed records count once, and a list that starts out of bed counts that first
            // run: in bed, out, out, in bed, out gives 2.
            if (isOutOfBed && !wasOutOfBed) {
                count++;
            }
            wasOutOfBed = isOutOfBed;
        }
        
        return count;
    }
    
    /**
     * 生成姿势序列字符串
     */
    private String generatePostureSequence(List<SleepData> sortedDataList) {
        List<String> sequence = new ArrayList<>();
        String lastPosture = null;
        
        for (SleepData data : sortedDataList) {
            String posture = data.getPosture();
            // Null and empty postures are skipped without ending the current run, so the postures
            // on either side can still collapse into one entry.
            if (posture == null || posture.isEmpty()) {
                continue;
            }
            
            // 只记录变化的姿势
            if (!posture.equals(lastPosture)) {
                // 简化姿势名称
                String simplifiedPosture = simplifyPostureName(posture);
                // Entries are compared by simplified name, so two supine variants in a row produce
                // one entry; lastPosture moves only when an entry is added, so comparison is
                // always against the last emitted posture.
                if (lastPosture == null || !simplifiedPosture.equals(simplifyPostureName(lastPosture))) {
                    sequence.add(simplifiedPosture);
                    lastPosture = posture;
                }
            }
        }
        
        // 如果序列太长，只返回前10个和后10个
        if (sequence.size() > 20) {
            // Sequences longer than 20 keep the first 10 and last 10 entries around a "..."
            // marker, giving at most 21 parts joined by arrows.
            List<String> shortened = new ArrayList<>();
            shortened.addAll(sequence.subList(0, 10));
            shortened.add("...");
            shortened.addAll(sequence.subList(sequence.size() - 10, sequence.size()));
            return String.join("->", shortened);
        }
        
        return String.join("->", sequence);
    }
    
    /**
     * 简化姿势名称
     */
    private String simplifyPostureName(String posture) {
        if (posture == null) {
            return "未知";
        }
        
        // Supine and lateral are tested before movement and out-of-bed, so text with several
        // markers is named by the first matching check; anything unmatched is returned unchanged.
        if (posture.contains("仰卧")) {
            return "仰卧";
        } else if (posture.contains("侧卧")) {
            return "侧卧";
        } else if (isMovement(posture)) {
            return "体动";
        } else if (isOutOfBed(posture)) {
            return "离床";
        } else {
            return posture;
        }
    }
    
    /**
     * 判断是否为离床状态
     */
    private boolean isOutOfBed(String posture) {
        return isNoOne(posture);
    }
    
    private boolean isMovement(String posture) {
        // Substring match on the movement marker; null is never movement.
        return posture != null && posture.contains("体动");
    }
}
