/*
 * Answers device-list, device-detail and device-reading queries by running SQL through
 * JdbcTemplate and packing the results into response DTOs. The list path finds schemas whose names
 * start with heartbreath_gateway_, then their device_ tables, groups each table by device, gateway
 * and sensor, and pages the combined list in memory. The detail and reading paths ask
 * DatabaseTableService for the table that holds a device and query it with the device number bound
 * as a parameter. Reading rows pass through one shared mapper into HealthDataDto and can be
 * summarized into heart-rate and respiration statistics. The public query methods turn exceptions
 * into success=false responses with an error code, while the reading helpers log and rethrow so
 * the caller's handler builds that response.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.DeviceDataResponseDto;
import cn.galvobex.sleep.dto.DeviceInfoDto;
import cn.galvobex.sleep.dto.DeviceListResponseDto;
import cn.galvobex.sleep.dto.HealthDataDto;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备数据服务类
 * 处理设备列表查询和设备数据查询功能
 *
 */
@Service
public class DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    /**
     * Executes every query in this class; queryForList returns one map per row keyed by column
     * label, and the row readers below depend on those labels.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Maps a device number to the table that holds its rows; the returned string is placed as-is
     * in the FROM clause of the detail and reading queries.
     */
    @Autowired
    private DatabaseTableService databaseTableService;

    // API时间格式化器 (dd/MM/yyyy HH:mm:ss)
    private static final DateTimeFormatter API_FORMATTER =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * 获取设备列表
     *
     * @param limit 每页数量
     * @param offset 偏移量
     * @return 设备列表响应
     */
    public DeviceListResponseDto getDeviceList(Integer limit, Integer offset) {
        // The response starts as successful and only the outer catch flips it, so a list that
        // skipped a failed database still reports success.
        DeviceListResponseDto response = new DeviceListResponseDto();
        response.setSuccess(true);
        response.setTimestamp(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

        try {
            // 查询所有 heartbreath_gateway_ 开头的数据库
            String sql = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA " +
                    "WHERE SCHEMA_NAME LIKE 'heartbreath_gateway_%' ORDER BY SCHEMA_NAME";

            // Schema names come back sorted, which fixes the order of the combined device list and
            // so decides which devices land on which page.
            List<String> databases = jdbcTemplate.queryForList(sql, String.class);
            List<DeviceInfoDto> deviceList = new ArrayList<>();

            // 遍历每个数据库，查询表中的设备信息
            for (String dbName : databases) {
                // Each schema has its own try, so a failure in one is logged and skipped while the
                // remaining schemas are still scanned.
                try {
                    // 查询数据库中以 device_ 开头的表
                    String tablesSql = "SHOW TABLES FROM `" + dbName + "` LIKE 'device_%'";
                    List<String> tables = jdbcTemplate.queryForList(tablesSql, String.class);

                    for (String tableName : tables) {
                        // 查询每个表中的设备信息
                        String deviceSql = String.format(
                                "SELECT device_number, gateway_number, sensor_number, " +
                                        "MIN(timestamp) as first_seen, MAX(timestamp) as last_seen, " +
                                        "COUNT(*) as total_records " +
                                        "FROM `%s`.`%s` " +
                                        "GROUP BY device_number, gateway_number, sensor_number",
                                dbName, tableName);

                        // Yields one row per distinct device, gateway and sensor combination, so a
                        // device seen through two gateways gives two entries; the aggregates cover
                        // the whole table with no time filter.
                        List<Map<String, Object>> devices = jdbcTemplate.queryForList(deviceSql);

                        for (Map<String, Object> row : devices) {
                            DeviceInfoDto device = new DeviceInfoDto();
                            device.setDeviceNumber((String) row.get("device_number"));
                            device.setGatewayNumber((String) row.get("gateway_number"));
                            device.setSensorNumber((String) row.get("sensor_number"));

                            // 时间戳转换为LocalDateTime
                            if (row.get("first_seen") != null) {
                                device.setFirstSeen(convertTimestampToLocalDateTime(row.get("first_seen")));
                            }

                            if (row.get("last_seen") != null) {
                                device.setLastSeen(convertTimestampToLocalDateTime(row.get("last_seen")));
                            }

                            // COUNT(*) arrives as a driver-chosen numeric type, so it is read
                            // through Number rather than cast to Long.
                            device.setTotalRecords(((Number) row.get("total_records")).longValue());
                            device.setExists(true);

                            deviceList.add(device);
                        }
                    }
                } catch (Exception e) {
                    logger.error("查询数据库 {} 中的设备失败", dbName, e);
                }
            }

            // 分页作用于所有库表的设备整体
            int from = Math.min(offset, deviceList.size());
            // Paging happens after every table is read: with 5 devices, offset 3 and limit 10,
            // from is 3 and the end is min(5, 13) = 5, giving 2 devices; offset 7 clamps to 5 and
            // gives an empty page. A null limit or offset fails on unboxing and lands in the outer
            // catch.
            deviceList = deviceList.subList(from, Math.min(deviceList.size(), from + limit));
            response.setDevices(deviceList);
            // Count is the size of the returned page, not the number of devices found across all
            // schemas.
            response.setCount(deviceList.size());

            // 设置查询信息
            DeviceListResponseDto.QueryInfo queryInfo = new DeviceListResponseDto.QueryInfo();
            queryInfo.setLimit(limit);
            queryInfo.setOffset(offset);
            response.setQuery(queryInfo);

            logger.info("设备列表查询成功，共 {} 个设备", deviceList.size());

        } catch (Exception e) {
            // Reached when listing the schemas fails or paging throws; errors inside one schema
            // are handled by the inner catch and never get here.
            logger.error("获取设备列表失败", e);
            response.setSuccess(false);
            response.setError("查询设备列表失败");
            response.setCode("DEVICE_LIST_QUERY_FAILED");
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * 查询设备数据
     *
     * @param deviceNumber 设备编号
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param limit 每页数量
     * @param offset 偏移量
     * @param sortOrder 排序方式
     * @param latest 是否只返回最新一条
     * @param includeStats 是否包含统计信息
     * @param fields 指定返回字段
     * @return 设备数据响应
     */
    public DeviceDataResponseDto getDeviceData(
            String deviceNumber,
            LocalDateTime startTime,
            LocalDateTime endTime,
            Integer limit,
            Integer offset,
            String sortOrder,
            Boolean latest,
            Boolean includeStats,
            String fields) {

        DeviceDataResponseDto response = new DeviceDataResponseDto();
        response.setSuccess(true);
        response.setDeviceNumber(deviceNumber);
        response.setTimestamp(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

        try {
            // 参数验证
            if (deviceNumber == null || deviceNumber.isEmpty()) {
                response.setSuccess(false);
                response.setError("设备编号不能为空");
                response.setCode("MISSING_DEVICE_NUMBER");
                return response;
            }

            // 设备编号格式验证
            if (!deviceNumber.matches("^[A-Za-z0-9_-]+$")) {
                // The pattern allows only letters, digits, underscore and hyphen, and it is
                // checked before the device number reaches the table lookup.
                response.setSuccess(false);
                response.setError("设备编号格式无效");
                response.setCode("INVALID_DEVICE_FORMAT");
                return response;
            }

            List<HealthDataDto> dataList;

            // With latest set, only the newest row is fetched, and the time range, limit, offset
            // and sort order do not affect the query, though they are still echoed in the query
            // info below.
            if (Boolean.TRUE.equals(latest)) {
                // 查询最新一条数据
                dataList = getLatestDeviceData(deviceNumber, 1);
            } else {
                // 按时间范围查询数据
                dataList = queryDeviceDataByTimeRange(
                        deviceNumber, startTime, endTime, limit, offset, sortOrder);
            }

            // 字段过滤
            if (fields != null && !fields.isEmpty() && !dataList.isEmpty()) {
                dataList = filterFields(dataList, fields);
            }

            response.setData(dataList);
            response.setCount(dataList.size());

            // 设置查询信息
            DeviceDataResponseDto.QueryInfo queryInfo = new DeviceDataResponseDto.QueryInfo();

            // 将UTC+8时间格式化为ISO 8601格式的UTC时刻
            if (startTime != null) {
                // The caller's times are read as Asia/Shanghai wall-clock values and shown as UTC
                // instants, so 08:00 local is reported as 00:00Z on the same day; the database
                // query itself used the local values unchanged.
                queryInfo.setStartTime(startTime.atZone(ZoneId.of("Asia/Shanghai"))
                        .format(DateTimeFormatter.ISO_INSTANT));
            }

            if (endTime != null) {
                queryInfo.setEndTime(endTime.atZone(ZoneId.of("Asia/Shanghai"))
                        .format(DateTimeFormatter.ISO_INSTANT));
            }

            queryInfo.setLimit(limit);
            queryInfo.setOffset(offset);
            queryInfo.setSortOrder(sortOrder);
            queryInfo.setLatest(latest);
            queryInfo.setFields(fields);
            response.setQuery(queryInfo);

            // 统计信息
            if (Boolean.TRUE.equals(includeStats) && !dataList.isEmpty()) {
                // An empty result skips statistics, so the statistics field stays unset rather
                // than holding zeros.
                response.setStatistics(calculateStatistics(dataList));
            }

            logger.info("设备 {} 数据查询成功，共 {} 条记录", deviceNumber, dataList.size());

        } catch (Exception e) {
            // Exceptions rethrown by the two reading helpers end up here and become a
            // DEVICE_DATA_QUERY_FAILED response carrying the exception message.
            logger.error("查询设备 {} 数据失败", deviceNumber, e);
            response.setSuccess(false);
            response.setError("查询设备数据失败");
            response.setCode("DEVICE_DATA_QUERY_FAILED");
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * 获取设备信息
     *
     * @param deviceNumber 设备编号
     * @return 设备信息
     */
    public DeviceListResponseDto getDeviceInfo(String deviceNumber) {
        DeviceListResponseDto response = new DeviceListResponseDto();
        response.setSuccess(true);
        response.setTimestamp(LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

        try {
            if (deviceNumber == null || deviceNumber.isEmpty()) {
                response.setSuccess(false);
                response.setError("设备编号不能为空");
                response.setCode("MISSING_DEVICE_NUMBER");
                return response;
            }

            // The device number is bound as a parameter in the WHERE clause, while the resolved
            // table path is formatted into the statement text.
            String fullTablePath = databaseTableService.getFullTablePath(deviceNumber);
            String sql = String.format(
                    "SELECT device_number, gateway_number, sensor_number, " +
                            "MIN(timestamp) as first_seen, MAX(timestamp) as last_seen, " +
                            "COUNT(*) as total_records " +
                            "FROM %s " +
                            "WHERE device_number = ? " +
                            "GROUP BY device_number, gateway_number, sensor_number",
                    fullTablePath);

            List<Map<String, Object>> results = jdbcTemplate.queryForList(sql, deviceNumber);

            // A table with no rows for this device reports DEVICE_NOT_FOUND rather than an empty
            // success.
            if (results.isEmpty()) {
                response.setSuccess(false);
                response.setError("设备不存在");
                response.setCode("DEVICE_NOT_FOUND");
                return response;
            }

            // Only the first group is reported; if the device appears under several gateway and
            // sensor combinations, the other rows are dropped and count is still 1.
            Map<String, Object> row = results.get(0);
            DeviceInfoDto device = new DeviceInfoDto();
            device.setDeviceNumber((String) row.get("device_number"));
            device.setGatewayNumber((String) row.get("gateway_number"));
            device.setSensorNumber((String) row.get("sensor_number"));

            // 时间戳转换为LocalDateTime
            if (row.get("first_seen") != null) {
                device.setFirstSeen(convertTimestampToLocalDateTime(row.get("first_seen")));
            }

            if (row.get("last_seen") != null) {
                device.setLastSeen(convertTimestampToLocalDateTime(row.get("last_seen")));
            }

            device.setTotalRecords(((Number) row.get("total_records")).longValue());
            device.setExists(true);

            response.setDevices(Collections.singletonList(device));
            response.setCount(1);

            logger.info("获取设备 {} 信息成功", deviceNumber);

        } catch (Exception e) {
            logger.error("获取设备 {} 信息失败", deviceNumber, e);
            response.setSuccess(false);
            response.setError("获取设备信息失败");
            response.setCode("INFO_QUERY_FAILED");
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * 获取设备最新数据
     *
     * @param deviceNumber 设备编号
     * @param limit 限制数量
     * @return 健康数据列表
     */
    public List<HealthDataDto> getLatestDeviceData(String deviceNumber, Integer limit) {
        // getDeviceData calls this with limit 1; the descending timestamp order puts the newest
        // rows first.
        try {
            String fullTablePath = databaseTableService.getFullTablePath(deviceNumber);

            // 构建查询SQL，按照实际表结构排列字段
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT device_number, gateway_number, sensor_number, heart_rate, ");
            sql.append("respiration_rate, posture, respiration_pressure, ");

            // 添加32个压力数据点
            for (int i = 1; i <= 32; i++) {
                // Writes pressure_1 through pressure_32 with a comma between each and none after
                // the last, because the next append supplies its own leading comma.
                sql.append("pressure_").append(i);
                if (i < 32) {
                    sql.append(", ");
                }
            }
            sql.append(", timestamp, created_at ");
            sql.append("FROM ").append(fullTablePath);
            sql.append(" WHERE device_number = ? ORDER BY timestamp DESC LIMIT ?");

            List<Map<String, Object>> results = jdbcTemplate.queryForList(sql.toString(), deviceNumber, limit);

            // Device, gateway, sensor and created_at are selected, but the shared mapper reads
            // only the reading columns and timestamp, so those values never reach the DTO.
            return results.stream()
                    .map(this::mapToHealthDataDto)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            logger.error("获取设备 {} 最新数据失败", deviceNumber, e);
            // Logs and rethrows, so getDeviceData's handler, or any other caller, still sees the
            // failure.
            throw e;
        }
    }

    /**
     * 按时间范围查询设备数据
     *
     * @param deviceNumber 设备编号
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param limit 限制数量
     * @param offset 偏移量
     * @param sortOrder 排序方式
     * @return 健康数据列表
     */
    private List<HealthDataDto> queryDeviceDataByTimeRange(
            String deviceNumber, LocalDateTime startTime,
            LocalDateTime endTime, Integer limit, Integer offset,
            String sortOrder) {

        try {
            String fullTablePath = databaseTableService.getFullTablePath(deviceNumber);

            // 构建查询SQL，按照实际表结构排列字段
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT heart_rate, respiration_rate, posture, respiration_pressure, ");

            // 添加32个压力数据点
            for (int i = 1; i <= 32; i++) {
                // Unlike getLatestDeviceData, every pressure column is followed by a comma,
                // including the last, so timestamp must come next without a leading comma.
                sql.append("pressure_").append(i).append(", ");
            }
            sql.append("timestamp ");
            sql.append("FROM ").append(fullTablePath);
            sql.append(" WHERE device_number = ?");

            List<Object> params = new ArrayList<>();
            params.add(deviceNumber);

            // Each bound is optional: a null start or end leaves that side open, and params grows
            // in the same order as the placeholders are appended.
            if (startTime != null) {
                sql.append(" AND timestamp >= ?");
                params.add(Timestamp.valueOf(startTime));
            }

            if (endTime != null) {
                sql.append(" AND timestamp <= ?");
                params.add(Timestamp.valueOf(endTime));
            }

            // 排序方式只允许 ASC 或 DESC，默认 DESC
            sql.append(" ORDER BY timestamp ").append("ASC".equalsIgnoreCase(sortOrder) ? "ASC" : "DESC");
            // Only the literal ASC or DESC is written into the SQL; null or any other text becomes
            // DESC, so sortOrder itself never enters the statement. LIMIT and OFFSET are bound
            // last to match the placeholder order.
            sql.append(" LIMIT ? OFFSET ?");
            params.add(limit);
            params.add(offset);

            // params.toArray() supplies values by position: device number, then the optional
            // start, the optional end, limit and offset.
            List<Map<String, Object>> results = jdbcTemplate.queryForList(sql.toString(), params.toArray());

            return results.stream()
                    .map(this::mapToHealthDataDto)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            logger.error("按时间范围查询设备 {} 数据失败", deviceNumber, e);
            throw e;
        }
    }

    /**
     * 将数据库查询结果映射为HealthDataDto
     *
     * @param row 数据库查询结果行
     * @return 健康数据DTO
     */
    private HealthDataDto mapToHealthDataDto(Map<String, Object> row) {
        HealthDataDto dto = new HealthDataDto();

        // These casts expect the driver to return heart and respiration rates as BigDecimal and
        // respiration_pressure as Integer; any other type throws ClassCastException, which the
        // calling helper logs and rethrows.
        dto.setHeartRate((BigDecimal) row.get("heart_rate"));
        dto.setRespirationRate((BigDecimal) row.get("respiration_rate"));
        dto.setPosture((String) row.get("posture"));
        dto.setRespirationPressure((Integer) row.get("respiration_pressure"));

        // 提取32个压力数据点
        List<Integer> pressureValues = new ArrayList<>();
        // Always produces exactly 32 values in column order; a null or absent column becomes 0, so
        // a missing reading looks the same as a zero reading.
        for (int i = 1; i <= 32; i++) {
            Object pressureValue = row.get("pressure_" + i);
            if (pressureValue != null) {
                pressureValues.add(((Number) pressureValue).intValue());
            } else {
                pressureValues.add(0); // 默认值
            }
        }
        dto.setPressureValues(pressureValues);

        // 设置格式化的时间戳
        if (row.get("timestamp") != null) {
            // Formats day/month/year with a 24-hour clock, so a quarter past two in the afternoon
            // reads 14:15:00; a null timestamp leaves the field unset.
            LocalDateTime timestamp = convertTimestampToLocalDateTime(row.get("timestamp"));
            dto.setTimestamp(timestamp.format(API_FORMATTER));
        }

        return dto;
    }

    /**
     * 过滤字段（简化实现，直接返回完整数据）
     *
     * @param dataList 数据列表
     * @param fields 字段列表
     * @return 过滤后的数据列表
     */
    private List<HealthDataDto> filterFields(List<HealthDataDto> dataList, String fields) {
        // 由于DTO已经定义了标准字段，直接返回完整数据
        return dataList;
    }

    /**
     * 计算统计信息
     *
     * @param dataList 健康数据列表
     * @return 统计信息
     */
    private DeviceDataResponseDto.StatisticsInfo calculateStatistics(List<HealthDataDto> dataList) {
        DeviceDataResponseDto.StatisticsInfo stats = new DeviceDataResponseDto.StatisticsInfo();

        // 计算心率统计
        List<Double> heartRates = dataList.stream()
                .map(HealthDataDto::getHeartRate)
                .filter(Objects::nonNull)
                .map(BigDecimal::doubleValue)
                .filter(hr -> hr > 0)
                .collect(Collectors.toList());

        // 计算呼吸率统计
        List<Double> respirationRates = dataList.stream()
                .map(HealthDataDto::getRespirationRate)
                .filter(Objects::nonNull)
                .map(BigDecimal::doubleValue)
                .filter(rr -> rr > 0)
                .collect(Collectors.toList());

        // 设置心率统计
        if (!heartRates.isEmpty()) {
            // Nulls and values of zero or below are removed before this, so a row with heart rate
            // 0 does not pull the average down. The average is rounded to two places: 72.346 times
            // 100 is 7234.6, which rounds to 7235 and divides back to 72.35; max and min stay
            // unrounded.
            stats.setAvgHeartRate(Math.round(heartRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(0) * 100.0) / 100.0);

            stats.setMaxHeartRate(heartRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .max()
                    .orElse(0));

            stats.setMinHeartRate(heartRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .min()
                    .orElse(0));
        }

        // 设置呼吸率统计
        if (!respirationRates.isEmpty()) {
            // Uses the same filtering and two-place rounding as heart rate; if every respiration
            // rate is null or non-positive, these fields stay unset.
            stats.setAvgRespirationRate(Math.round(respirationRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(0) * 100.0) / 100.0);

            stats.setMaxRespirationRate(respirationRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .max()
                    .orElse(0));

            stats.setMinRespirationRate(respirationRates.stream()
                    .mapToDouble(Double::doubleValue)
                    .min()
                    .orElse(0));
        }

        // The total counts every row in the list, including rows left out of the averages, so it
        // can exceed the number of values averaged.
        stats.setTotalRecords(dataList.size());

        return stats;
    }

    /**
     * 将UTC+8时区的LocalDateTime转换为UTC时区的LocalDateTime
     *
     * @param utc8Time UTC+8时区的LocalDateTime
     * @return UTC时区的LocalDateTime
     */
    private LocalDateTime convertUtc8ToUtc(LocalDateTime utc8Time) {
        if (utc8Time == null) {
            return null;
        }

        ZoneId utc8Zone = ZoneId.of("Asia/Shanghai");
        ZoneId utcZone = ZoneId.of("UTC");

        // Attaching Asia/Shanghai and then shifting to UTC keeps the instant but moves the wall
        // clock back eight hours, so 10:00 becomes 02:00.
        ZonedDateTime zonedUtc8 = utc8Time.atZone(utc8Zone);
        ZonedDateTime zonedUtc = zonedUtc8.withZoneSameInstant(utcZone);

        return zonedUtc.toLocalDateTime();
    }

    /**
     * 将UTC时区的LocalDateTime转换为UTC+8时区的LocalDateTime
     *
     * @param utcTime UTC时区的LocalDateTime
     * @return UTC+8时区的LocalDateTime
     */
    private LocalDateTime convertUtcToUtc8(LocalDateTime utcTime) {
        if (utcTime == null) {
            return null;
        }

        ZoneId utcZone = ZoneId.of("UTC");
        ZoneId utc8Zone = ZoneId.of("Asia/Shanghai");

        // The reverse shift keeps the instant, so 02:00 in UTC becomes 10:00 in Asia/Shanghai.
        ZonedDateTime zonedUtc = utcTime.atZone(utcZone);
        ZonedDateTime zonedUtc8 = zonedUtc.withZoneSameInstant(utc8Zone);

        return zonedUtc8.toLocalDateTime();
    }

    /**
     * 将数据库中的时间戳转换为LocalDateTime
     *
     * @param timestampObj 数据库中的时间戳对象
     * @return LocalDateTime对象
     */
    private LocalDateTime convertTimestampToLocalDateTime(Object timestampObj) {
        // Accepts both a JDBC Timestamp and a driver that already returns LocalDateTime;
        // toLocalDateTime keeps the stored wall-clock fields. Any other type, including null,
        // returns null.
        if (timestampObj instanceof Timestamp) {
            return ((Timestamp) timestampObj).toLocalDateTime();
        } else if (timestampObj instanceof LocalDateTime) {
            return (LocalDateTime) timestampObj;
        }
        return null;
    }
}
