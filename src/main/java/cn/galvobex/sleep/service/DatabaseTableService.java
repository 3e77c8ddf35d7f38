/*
 * Maps a device number of the form gateway_sensor to a MySQL database and table, and creates both
 * on demand. The database is picked from the last six digits of the gateway part divided by 100,
 * and the table name is built from the zero-padded gateway and sensor ids.
 * createDeviceTableIfNotExists runs the whole chain: derive the names, check the in-memory cache,
 * create the database, look the table up in information_schema, create a year-partitioned table
 * and record it in the cache. The cache is shared across threads and is emptied by
 * clearTableCache, and getFullTablePath gives other code the same quoted database and table name.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.protocol.FrameFormat;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据库表管理服务
 * 负责动态数据库/表创建和管理
 */
@Service
public class DatabaseTableService {
    
    private static final Logger logger = LoggerFactory.getLogger(DatabaseTableService.class);
    
    /**
     * Field-injected by Spring, so it is null until the bean is wired, and the methods that run
     * SQL can only be used on a container-managed instance.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    
    // 缓存已检查的表，避免重复检查
    private final ConcurrentMap<String, Boolean> tableCache = new ConcurrentHashMap<>();
    
    @PostConstruct
    public void init() {
        logger.info("数据库表服务初始化完成");
    }
    
    /**
     * 从设备号中提取网关号
     * 设备号格式：网关号_传感器号
     * 例如：6978864830016000001_958999 → 网关号：6978864830016000001
     */
    public String extractGatewayFromDevice(String deviceNumber) {
        // Only the presence of an underscore is checked here; a value such as "a_b_c" passes and
        // yields "a".
        if (deviceNumber == null || !deviceNumber.contains("_")) {
            throw new IllegalArgumentException("无效的设备号格式: " + deviceNumber);
        }
        // String.split drops trailing empty strings, so "123_" becomes a single element and hits
        // the length check below, while "_123" gives an empty gateway part.
        String[] parts = deviceNumber.split("_");
        // 防止数组越界，要求至少有2部分
        if (parts.length < 2) {
            throw new IllegalArgumentException("设备号格式错误，应为 网关号_传感器号 格式: " + deviceNumber);
        }
        return parts[0];
    }
    
    /**
     * 计算数据库编号
     * 使用网关号后6位数字：0~99=00, 100~199=01, ..., 900~999=09
     */
    public int calculateDatabaseNumber(String gatewayNumber) {
        // The result is not limited to 0–9: last six digits "016000" give 16000 / 100 = 160, and
        // "000001" gives 0.
        if (gatewayNumber == null || gatewayNumber.length() < 6) {
            throw new IllegalArgumentException("无效的网关号: " + gatewayNumber);
        }
        
        // 提取后6位
        String lastSixDigits = gatewayNumber.substring(Math.max(0, gatewayNumber.length() - 6));
        
        try {
            // Non-digit characters, including a sign in the wrong place, end up in the
            // NumberFormatException branch, which is rethrown as IllegalArgumentException.
            int gatewayId = Integer.parseInt(lastSixDigits);
            // 0~99=00, 100~199=01, ..., 900~999=09
            return gatewayId / 100;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("网关号后6位不是有效数字: " + lastSixDigits);
        }
    }
    
    /**
     * 获取数据库名称
     */
    public String getDatabaseName(String gatewayNumber) {
        int dbNumber = calculateDatabaseNumber(gatewayNumber);
        // Example: gateway 6978864830016000001 has last six digits "000001", which gives database
        // number 0 and the name heartbreath_gateway_000000_000099.
        int rangeStart = dbNumber * 100;
        int rangeEnd = dbNumber * 100 + 99;
        
        return String.format("heartbreath_gateway_%06d_%06d", rangeStart, rangeEnd);
    }
    
    /**
     * 获取设备表名称
     */
    public String getDeviceTableName(String deviceNumber) {
        // Any underscore check or split failure surfaces here as IllegalArgumentException before
        // any prefix handling.
        String gatewayNumber = extractGatewayFromDevice(deviceNumber);
        
        // 获取网关号后6位
        String gatewayId = gatewayNumber.replace(FrameFormat.GATEWAY_PREFIX, "");
        if (gatewayId.isEmpty()) {
            // 去掉前缀后为空时，取网关号后6位
            gatewayId = gatewayNumber.length() >= 6 ? 
                gatewayNumber.substring(gatewayNumber.length() - 6) : 
                gatewayNumber;
        }
        // The id is trimmed to its last six characters and zero-padded, so "42" becomes "000042";
        // a non-numeric remainder throws NumberFormatException from parseInt.
        gatewayId = String.format("%06d", Integer.parseInt(gatewayId.length() > 6 ? 
            gatewayId.substring(gatewayId.length() - 6) : gatewayId));
        
        // 获取传感器号后6位
        String sensorId = deviceNumber.contains("_") ? 
            deviceNumber.split("_")[1].replace(FrameFormat.SENSOR_PREFIX, "") : "000000";
        // If removing the sensor prefix leaves nothing, the raw second segment is used instead, so
        // the parse below still gets a non-empty string.
        if (sensorId.isEmpty() && deviceNumber.contains("_")) {
            sensorId = deviceNumber.split("_")[1];
        }
        sensorId = String.format("%06d", Integer.parseInt(sensorId.length() > 6 ? 
            sensorId.substring(sensorId.length() - 6) : sensorId));
        
        // The table name depends only on the gateway and sensor ids, so two devices whose last six
        // digits match share one table within the same database.
        return String.format("device_%s_%s", gatewayId, sensorId);
    }
    
    /**
     * 检查数据库是否存在
     */
    public boolean checkDatabaseExists(String dbName) {
        try {
            String sql = "SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?";
            // JdbcTemplate.queryForObject throws when no row matches, so a missing schema reaches
            // the catch block and returns false there, not through the null check.
            Integer count = jdbcTemplate.queryForObject(sql, Integer.class, dbName);
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("检查数据库是否存在失败: dbName={}", dbName, e);
            // A lookup failure and a plain absence both return false, so callers go on to attempt
            // creation in either case.
            return false;
        }
    }
    
    /**
     * 创建数据库（如果不存在）
     */
    public void createDatabaseIfNotExists(String dbName) {
        // The existence check avoids running DDL when it is not needed, and IF NOT EXISTS below
        // still covers a race with another caller.
        if (checkDatabaseExists(dbName)) {
            return;
        }
        
        try {
            String sql = String.format(
                "CREATE DATABASE IF NOT EXISTS `%s` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci",
                dbName
            );
            jdbcTemplate.execute(sql);
            logger.info("数据库创建成功: dbName={}", dbName);
        } catch (Exception e) {
            logger.error("创建数据库失败: dbName={}", dbName, e);
            // Wrapped as an unchecked exception so createDeviceTableIfNotExists can catch it and
            // rethrow it with its own message.
            throw new RuntimeException("创建数据库失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检查表是否存在
     */
    public boolean checkTableExists(String dbName, String tableName) {
        try {
            String sql = "SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?";
            Integer count = jdbcTemplate.queryForObject(sql, Integer.class, dbName, tableName);
            return count != null && count > 0;
        } catch (Exception e) {
            logger.error("检查表是否存在失败: dbName={}, tableName={}", dbName, tableName, e);
            return false;
        }
    }
    
    /**
     * 创建设备表（如果不存在）
     */
    public void createDeviceTableIfNotExists(String deviceNumber) {
        String gatewayNumber = extractGatewayFromDevice(deviceNumber);
        String dbName = getDatabaseName(gatewayNumber);
        String tableName = getDeviceTableName(deviceNumber);
        String cacheKey = dbName + "." + tableName;
        
        // 检查缓存
        if (tableCache.containsKey(cacheKey) && tableCache.get(cacheKey)) {
            return;
        }
        
        try {
            // 创建数据库
            createDatabaseIfNotExists(dbName);
            
            // 检查表是否存在
            if (checkTableExists(dbName, tableName)) {
                // A table created earlier or by another instance is cached here, so later calls
                // skip the information_schema query.
                tableCache.put(cacheKey, true);
                return;
            }
            
            // 生成压力字段
            StringBuilder pressureFields = new StringBuilder();
            // Produces pressure_1 through pressure_32, each followed by ", ", so the text fits
            // directly before the timestamp column in the template.
            for (int i = 1; i <= 32; i++) {
                pressureFields.append(String.format("pressure_%d SMALLINT, ", i));
            }
            
            // 创建表（包含所有必需字段）
            String createTableSQL = String.format(
                "CREATE TABLE IF NOT EXISTS `%s`.`%s` (" +
                "id BIGINT AUTO_INCREMENT, " +
                "device_number VARCHAR(40) NOT NULL, " +
                "gateway_number VARCHAR(20) NOT NULL, " +
                "sensor_number VARCHAR(20) NOT NULL, " +
                "heart_rate DECIMAL(5,2) NOT NULL, " +
                "respiration_rate DECIMAL(5,2) NOT NULL, " +
                "posture VARCHAR(10) NOT NULL, " +
                "respiration_pressure SMALLINT UNSIGNED DEFAULT 0, " +
                "%s" +
                "timestamp DATETIME NOT NULL, " +
                "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "PRIMARY KEY (id, timestamp), " +
                "INDEX idx_timestamp (timestamp), " +
                "INDEX idx_created_at (created_at), " +
                "INDEX idx_device_time (device_number, timestamp), " +
                "INDEX idx_gateway (gateway_number), " +
                "INDEX idx_sensor (sensor_number) " +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci " +
                "PARTITION BY RANGE (YEAR(timestamp)) (" +
                "PARTITION p2023 VALUES LESS THAN (2024), " +
                "PARTITION p2024 VALUES LESS THAN (2025), " +
                "PARTITION p2025 VALUES LESS THAN (2026), " +
                "PARTITION p2026 VALUES LESS THAN (2027), " +
                "PARTITION p_future VALUES LESS THAN MAXVALUE " +
                ")",
                dbName, tableName, pressureFields.toString()
            );
            
            // Two threads can both miss the cache and reach this line, and IF NOT EXISTS makes the
            // second call harmless.
            jdbcTemplate.execute(createTableSQL);
            
            // 缓存表状态
            tableCache.put(cacheKey, true);
            logger.info("设备表创建成功: dbName={}, tableName={}", dbName, tableName);
            
        } catch (Exception e) {
            logger.error("创建设备表失败: dbName={}, tableName={}", dbName, tableName, e);
            // Any failure in the steps above, including database creation, is rethrown, and the
            // table is not cached, so the next call retries.
            throw new RuntimeException("创建设备表失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取完整的表路径
     */
    public String getFullTablePath(String deviceNumber) {
        String gatewayNumber = extractGatewayFromDevice(deviceNumber);
        String dbName = getDatabaseName(gatewayNumber);
        String tableName = getDeviceTableName(deviceNumber);
        // The name is derived the same way as in createDeviceTableIfNotExists, so it points at the
        // table that method creates.
        return String.format("`%s`.`%s`", dbName, tableName);
    }
    
    /**
     * 清除表缓存
     */
    public void clearTableCache() {
        // After clearing, the next call for each device queries information_schema again.
        tableCache.clear();
    }
    
}
