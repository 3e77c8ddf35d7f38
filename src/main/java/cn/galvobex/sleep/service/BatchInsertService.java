/*
 * Buffers parsed health readings per device table and writes each buffer as one multi-row JDBC
 * INSERT. A write happens when the buffer reaches the configured batch size, on a fixed-delay
 * schedule, or at shutdown; with batching disabled, each reading is written at once. addToBuffer,
 * flushBuffer, flushAllBuffers and shutdown take the same ReentrantLock, and because that lock is
 * reentrant, the other three can call flushBuffer while they already hold it. DatabaseTableService
 * creates the device table and supplies its path before a row is buffered.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.config.DatabaseProperties;
import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.entity.HealthData;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 批量插入服务类
 * 按设备号（表名）分别缓存并批量插入，提高数据库插入性能
 *
 */
@Service
public class BatchInsertService {
    private static final Logger logger = LoggerFactory.getLogger(BatchInsertService.class);

    /**
     * Supplies enableBatch, batchSize and the logged flushInterval; the scheduler reads its delay
     * from the database.flush-interval property itself, not from this bean.
     */
    @Autowired
    private DatabaseProperties databaseProperties;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DatabaseTableService databaseTableService;

    /**
     * 按表分别缓存的数据列表
     * Key: 完整表路径, Value: 待插入的健康数据列表
     */
    private final Map<String, List<HealthData>> insertBuffer = new ConcurrentHashMap<>();
    /**
     * Makes the append, size check and flush in addToBuffer one atomic step; the ConcurrentHashMap
     * alone would not, and its ArrayList values are not thread-safe to append to.
     */
    private final ReentrantLock bufferLock = new ReentrantLock();

    /**
     * 是否正在关闭
     */
    private boolean isShutdown = false;

    @PostConstruct
    public void init() {
        logger.info("批量插入服务初始化完成: batchSize={}, flushInterval={}ms, enableBatch={}",
                databaseProperties.getBatchSize(), databaseProperties.getFlushInterval(), databaseProperties.isEnableBatch());
    }

    /**
     * 添加待插入的数据
     * 按设备号分别缓存，达到批量大小时自动插入对应设备的表
     *
     * @param parsedData 解析后的健康数据
     */
    public void addToBuffer(ParsedHealthData parsedData) {
        // Checked before taking the lock, so unbatched writes never wait on a flush and ignore
        // isShutdown.
        if (!databaseProperties.isEnableBatch()) {
            // 如果禁用批量插入，直接插入单条记录
            insertSingle(parsedData);
            return;
        }

        try {
            bufferLock.lock();
            
            // A rejected reading is dropped, not queued or written.
            if (isShutdown) {
                logger.warn("服务已关闭，拒绝新数据");
                return;
            }

            // 确保表存在
            databaseTableService.createDeviceTableIfNotExists(parsedData.getDeviceNumber());
            // 获取该设备的表名
            String fullTablePath = databaseTableService.getFullTablePath(parsedData.getDeviceNumber());
            
            // 转换为实体对象
            HealthData healthData = convertToEntity(parsedData);

            // 添加到该表的缓存列表中
            insertBuffer.computeIfAbsent(fullTablePath, k -> new ArrayList<>()).add(healthData);

            // 检查缓存大小
            List<HealthData> buffer = insertBuffer.get(fullTablePath);
            // Example: with batchSize 100, the 100th buffered reading for a table flushes all 100
            // and removes the list, so the 101st starts a new list.
            if (buffer.size() >= databaseProperties.getBatchSize()) {
                // This thread already holds bufferLock, so flushBuffer's lock call raises the hold
                // count from 1 to 2 and its unlock lowers it back to 1.
                flushBuffer(fullTablePath);
            }
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * 刷新指定表的缓存（将缓存数据批量插入数据库）
     *
     * @param fullTablePath 完整表路径
     */
    @Transactional
    public void flushBuffer(String fullTablePath) {
        bufferLock.lock();
        try {
            // Removing rather than reading the list leaves no entry after a successful write; the
            // next addToBuffer for this table recreates it.
            List<HealthData> records = insertBuffer.remove(fullTablePath);
            if (records == null || records.isEmpty()) {
                return;
            }

            batchInsert(fullTablePath, records);
            logger.debug("批量插入完成: fullTablePath={}, recordCount={}", fullTablePath, records.size());
        } catch (Exception e) {
            logger.error("批量插入失败: fullTablePath={}", fullTablePath, e);
            // 失败的记录不再重试，该表缓存重置为空列表
            List<HealthData> failedRecords = insertBuffer.getOrDefault(fullTablePath, new ArrayList<>());
            insertBuffer.put(fullTablePath, failedRecords);
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * 定时刷新所有设备的缓存
     * 根据配置的刷新间隔自动执行
     */
    @Scheduled(fixedDelayString = "${database.flush-interval:5000}")
    @Transactional
    public void flushAllBuffers() {
        // Read before locking; once shutdown sets the flag, scheduled runs stop and leave flushing
        // to shutdown.
        if (isShutdown) {
            return;
        }

        bufferLock.lock();
        try {
            // Copying the keys lets flushBuffer remove map entries during the loop without
            // disturbing the iteration.
            List<String> fullTablePaths = new ArrayList<>(insertBuffer.keySet());
            for (String fullTablePath : fullTablePaths) {
                // Skips the empty lists left by failed flushes; flushBuffer would return early for
                // them anyway.
                if (insertBuffer.get(fullTablePath).size() > 0) {
                    flushBuffer(fullTablePath);
                }
            }
        } finally {
            bufferLock.unlock();
        }
    }

    /**
     * 批量插入记录到指定设备的表
     *
     * @param fullTablePath 完整表路径
     * @param records       待插入的记录列表
     */
    private void batchInsert(String fullTablePath, List<HealthData> records) {
        // Without at least one tuple, the statement would end at VALUES and be invalid SQL.
        if (records.isEmpty()) {
            return;
        }

        try {
            // 构建批量插入SQL
            StringBuilder sql = new StringBuilder();
            // The table path is concatenated rather than bound because JDBC placeholders stand
            // only for values.
            sql.append("INSERT INTO ").append(fullTablePath).append(" (");
            sql.append("device_number, gateway_number, sensor_number, ");
            sql.append("heart_rate, respiration_rate, posture, respiration_pressure, ");

            // The column order must match the order of values.add below: seven fixed columns,
            // pressure_1 to pressure_32, then timestamp and created_at.
            for (int i = 1; i <= 32; i++) {
                sql.append("pressure_").append(i);
                if (i < 32) {
                    sql.append(", ");
                }
            }
            sql.append(", timestamp, created_at) VALUES ");

            // 构建值列表
            List<Object> values = new ArrayList<>();
            // Each record adds a tuple of 7 + 32 + 2 = 41 placeholders, so 100 records bind 4100
            // parameters in one statement.
            for (int i = 0; i < records.size(); i++) {
                HealthData record = records.get(i);
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append("(?, ?, ?, ?, ?, ?, ?, ");
                for (int j = 1; j <= 32; j++) {
                    sql.append("?");
                    if (j < 32) {
                        sql.append(", ");
                    }
                }
                sql.append(", ?, ?)");

                // 添加值
                values.add(record.getDeviceNumber());
                values.add(record.getGatewayNumber());
                values.add(record.getSensorNumber());
                values.add(record.getHeartRate());
                values.add(record.getRespirationRate());
                values.add(record.getPosture());
                values.add(record.getRespirationPressure());
                
                // 添加32个压力值
                for (int j = 1; j <= 32; j++) {
                    // Indexes 1 to 32 line up with the pressure_N column names built above.
                    values.add(record.getPressure(j));
                }
                
                values.add(record.getTimestamp());
                // created_at falls back to the time of the write when the entity carries none.
                values.add(record.getCreatedAt() != null ? record.getCreatedAt() : LocalDateTime.now());
            }

            // 执行批量插入
            jdbcTemplate.update(sql.toString(), values.toArray());
            logger.debug("批量插入成功: fullTablePath={}, count={}", fullTablePath, records.size());
        } catch (Exception e) {
            logger.error("批量插入SQL执行失败: fullTablePath={}", fullTablePath, e);
            // Rethrown so that flushBuffer's catch can log it and reset the table's list;
            // insertSingle catches it as well.
            throw new RuntimeException("批量插入失败: " + e.getMessage(), e);
        }
    }

    /**
     * 单条插入（当批量插入禁用时使用）
     */
    private void insertSingle(ParsedHealthData parsedData) {
        // On this path, failures are logged and the reading is dropped, so callers of addToBuffer
        // see no exception.
        try {
            // 确保表存在
            databaseTableService.createDeviceTableIfNotExists(parsedData.getDeviceNumber());
            // 获取表名
            String fullTablePath = databaseTableService.getFullTablePath(parsedData.getDeviceNumber());
            
            // 转换为实体并插入
            HealthData healthData = convertToEntity(parsedData);
            // Reuses the multi-row builder with a one-element list, which yields a single-tuple
            // INSERT.
            batchInsert(fullTablePath, List.of(healthData));
        } catch (Exception e) {
            logger.error("插入单条记录失败: deviceNumber={}", parsedData.getDeviceNumber(), e);
        }
    }

    /**
     * 将解析结果转换为数据库实体
     */
    private HealthData convertToEntity(ParsedHealthData parsedData) {
        HealthData healthData = new HealthData();
        healthData.setDeviceNumber(parsedData.getDeviceNumber());
        healthData.setGatewayNumber(parsedData.getGatewayNumber());
        healthData.setSensorNumber(parsedData.getSensorNumber());
        healthData.setHeartRate(BigDecimal.valueOf(parsedData.getHeartRate()));
        healthData.setRespirationRate(BigDecimal.valueOf(parsedData.getRespirationRate()));
        healthData.setPosture(parsedData.getPosture());
        healthData.setRespirationPressure(parsedData.getRespirationPressure());
        // Under batching, this fallback time is the moment of conversion, which can come well
        // before the flush that writes the row.
        healthData.setTimestamp(parsedData.getTimestamp() != null ? parsedData.getTimestamp() : LocalDateTime.now());
        
        // 设置32个压力值字段
        if (parsedData.getPressureValues() != null) {
            // When the parsed values are null, the pressure fields keep whatever HealthData holds
            // by default, and batchInsert binds those.
            healthData.setPressureValues(parsedData.getPressureValues());
        }
        
        return healthData;
    }

    /**
     * 关闭服务时刷新所有缓存
     */
    @PreDestroy
    public void shutdown() {
        logger.info("批量插入服务关闭中，刷新所有缓存数据...");
        // Set before locking, so later scheduled runs return early, and an addToBuffer that gets
        // the lock after this flush drops its reading.
        isShutdown = true;
        bufferLock.lock();
        try {
            List<String> fullTablePaths = new ArrayList<>(insertBuffer.keySet());
            for (String fullTablePath : fullTablePaths) {
                // Same loop as flushAllBuffers, but it runs even though isShutdown is now true,
                // since it has just set that flag itself.
                if (insertBuffer.get(fullTablePath).size() > 0) {
                    flushBuffer(fullTablePath);
                }
            }
            logger.info("批量插入服务已关闭");
        } finally {
            bufferLock.unlock();
        }
    }
}
