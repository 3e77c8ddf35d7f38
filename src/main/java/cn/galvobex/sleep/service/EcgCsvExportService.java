/*
 * Writes one CSV row for each parsed frame that carries ECG wave samples, into a file per device
 * and day under a configurable directory. appendIfPresent checks the enabled flag, the wave and
 * the device number, and derives the file name. It then holds a per-file lock while it creates the
 * directory, opens the file for append, and writes a header first when the file did not exist yet.
 * buildHeaderLine and buildDataLine produce matching 91-column layouts: nine base fields, 32
 * pressure columns and 50 ECG columns. I/O failures are logged and swallowed, so they never reach
 * the caller.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.ParsedHealthData;

import jakarta.annotation.PostConstruct;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 心电原始数据落盘：仅当 heartRateWave 非空时追加 CSV。
 * 文件命名：ecg_[设备编号]_[日期].csv。
 */
@Service
public class EcgCsvExportService {

    private static final Logger logger = LoggerFactory.getLogger(EcgCsvExportService.class);
    /**
     * Row timestamps have second precision, while DATE_FMT only supplies the eight-digit day part
     * of the file name.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** 体压 32 路列 */
    private static final int PRESSURE_COLUMNS = 32;
    /** 心电 50 路列 */
    private static final int ECG_COLUMNS = 50;

    @Value("${ecg.csv.enabled:true}")
    private boolean enabled;

    @Value("${ecg.csv.output-dir:data/ecg}")
    private String outputDir;

    /**
     * Holds one lock per file name, so concurrent calls for the same device and day cannot
     * interleave rows or both write a header. Entries are created on first use and kept.
     */
    private final Map<String, ReentrantLock> fileLocks = new ConcurrentHashMap<>();

    /**
     * It is static, so the disabled warning appears at most once per loaded class instead of once
     * per frame.
     */
    private static final AtomicBoolean LOGGED_CSV_DISABLED = new AtomicBoolean(false);

    @PostConstruct
    public void init() {
        if (enabled) {
            try {
                Path dir = Paths.get(outputDir);
                Files.createDirectories(dir);
                logger.info("心电 CSV 导出已启用，输出目录: {}", dir.toAbsolutePath());
            } catch (IOException e) {
                // A failure here only logs, because appendIfPresent calls createDirectories again
                // before every write and the directory can still be created later.
                logger.warn("创建心电 CSV 输出目录失败: {}, 将尝试在首次写入时创建", outputDir);
            }
        } else {
            logger.info("心电 CSV 导出已禁用");
        }
    }

    /**
     * 若 heartRateWave 非空则追加一行到 ecg_{deviceNumber}_{yyyyMMdd}.csv。
     *
     * @param parsedData 解析后的一帧数据
     */
    public void appendIfPresent(ParsedHealthData parsedData) {
        if (!enabled) {
            // compareAndSet lets only the first caller through, even when several threads arrive
            // at once.
            if (LOGGED_CSV_DISABLED.compareAndSet(false, true)) {
                logger.warn("心电 CSV 未写入：ecg.csv.enabled=false（需在配置中开启并重启）");
            }
            return;
        }
        List<Integer> wave = parsedData.getHeartRateWave();
        // Frames without wave samples produce no row, even if they carry pressure values.
        if (wave == null || wave.isEmpty()) {
            logger.trace("跳过心电 CSV：heartRateWave 为空, device={}", parsedData.getDeviceNumber());
            return;
        }
        String deviceNumber = parsedData.getDeviceNumber();
        // A missing or blank device number leaves no file name to build, so the frame is silently
        // dropped.
        if (deviceNumber == null || deviceNumber.isBlank()) {
            return;
        }
        // Every character other than letters, digits, underscore and hyphen becomes an underscore.
        // For example, device A1:B2 writes to ecg_A1_B2_<day>.csv, so the name cannot form a path.
        String safeDeviceId = deviceNumber.replaceAll("[^a-zA-Z0-9_-]", "_");
        // A null timestamp falls back to the current clock, which then decides which day's file
        // receives the row.
        LocalDateTime ts = parsedData.getTimestamp() != null ? parsedData.getTimestamp() : LocalDateTime.now();
        String dateStr = ts.format(DATE_FMT);
        String filename = String.format("ecg_%s_%s.csv", safeDeviceId, dateStr);
        ReentrantLock lock = fileLocks.computeIfAbsent(filename, k -> new ReentrantLock());
        lock.lock();
        try {
            Path dir = Paths.get(outputDir);
            Files.createDirectories(dir);
            Path file = dir.resolve(filename);
            // Existence is checked under the lock before opening. Because CREATE with APPEND never
            // truncates, the header is written only for a file that did not exist.
            boolean isNewFile = !Files.exists(file);
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                if (isNewFile) {
                    writer.write(buildHeaderLine());
                    writer.newLine();
                    logger.info("心电 CSV 新建文件: {}", file.toAbsolutePath());
                }
                writer.write(buildDataLine(parsedData, wave));
                writer.newLine();
            } catch (IOException e) {
                // This catch stays inside the outer try, so the finally block still releases the
                // lock.
                logger.warn("心电 CSV 写入失败: file={}, path={}, error={}", filename, file.toAbsolutePath(), e.getMessage());
            }
        } catch (IOException e) {
            logger.warn("心电 CSV 创建目录失败: {}", e.getMessage());
        } finally {
            // Unlocking in finally means a failed write or a directory error never leaves the file
            // locked for later frames.
            lock.unlock();
        }
    }

    /** 表头：基础字段 + pressure_1..32 + ecg_1..50 */
    private static String buildHeaderLine() {
        StringBuilder h = new StringBuilder();
        // These are the nine base columns, in the same order that buildDataLine writes them.
        h.append("timestamp,device_number,gateway_number,sensor_number,heart_rate,respiration_rate,posture,respiration_pressure,sequence_id");
        for (int i = 1; i <= PRESSURE_COLUMNS; i++) {
            h.append(",pressure_").append(i);
        }
        for (int i = 1; i <= ECG_COLUMNS; i++) {
            h.append(",ecg_").append(i);
        }
        return h.toString();
    }

    private static String buildDataLine(ParsedHealthData p, List<Integer> wave) {
        StringBuilder row = new StringBuilder(1168);
        // This is evaluated separately from appendIfPresent, so a null timestamp is read from the
        // clock a second time here.
        LocalDateTime ts = p.getTimestamp() != null ? p.getTimestamp() : LocalDateTime.now();
        row.append(ts.format(TIMESTAMP_FMT));
        row.append(',');
        appendCsvField(row, nullToEmpty(p.getDeviceNumber()));
        row.append(',');
        appendCsvField(row, nullToEmpty(p.getGatewayNumber()));
        row.append(',');
        appendCsvField(row, nullToEmpty(p.getSensorNumber()));
        row.append(',').append(p.getHeartRate());
        row.append(',').append(p.getRespirationRate());
        row.append(',');
        appendCsvField(row, nullToEmpty(p.getPosture()));
        row.append(',').append(p.getRespirationPressure());
        row.append(',').append(p.getSequenceId());
        // 32 个体压：不足补空，多余截断
        appendIntListPadded(row, p.getPressureValues(), PRESSURE_COLUMNS);
        // 50 个心电：不足补空，多余截断
        appendIntListPadded(row, wave, ECG_COLUMNS);
        return row.toString();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Quotes a field only when it contains a comma, double quote, CR or LF, and doubles any inner
     * quotes. For example, ab"c becomes "ab""c"; any other string passes through unchanged.
     */
    private static void appendCsvField(StringBuilder sb, String s) {
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            sb.append('"').append(s.replace("\"", "\"\"")).append('"');
        } else {
            sb.append(s);
        }
    }

    /** 追加整数列表到 row，最多 count 个；不足补空（连续逗号），多余截断 */
    private static void appendIntListPadded(StringBuilder row, List<Integer> list, int count) {
        // Always emits exactly count commas. A 3-element list with count 5 gives ",1,2,3,,". Extra
        // elements are ignored, and a null list or null element produces empty fields.
        for (int i = 0; i < count; i++) {
            row.append(',');
            if (list != null && i < list.size()) {
                Integer v = list.get(i);
                if (v != null) {
                    row.append(v);
                }
            }
        }
    }
}
