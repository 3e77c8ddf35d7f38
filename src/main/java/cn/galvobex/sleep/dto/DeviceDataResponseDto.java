/*
 * Response for a device data query. It holds a success flag, the device number, a timestamp, the
 * records and their count, the query settings that were applied, and heart-rate and breathing-rate
 * statistics. On failure, error, code and message carry the details. The nested QueryInfo and
 * StatisticsInfo hold the query settings and the aggregates.
 */
package cn.galvobex.sleep.dto;

import java.util.List;

/**
 * 设备数据查询响应
 */
public class DeviceDataResponseDto {
    /**
     * Primitive, so a response built without calling setSuccess reads as a failure.
     */
    private boolean success;
    /**
     * Device the records belong to.
     */
    private String deviceNumber;
    /**
     * A String whose format is set by the code that fills it.
     */
    private String timestamp;
    /**
     * Records returned for the device.
     */
    private List<HealthDataDto> data;
    /**
     * Primitive int that defaults to 0; it is not computed from data, so whoever fills it must
     * keep it equal to data's size.
     */
    private int count;
    /**
     * Null unless the query settings are set.
     */
    private QueryInfo query;
    /**
     * Null unless statistics are set.
     */
    private StatisticsInfo statistics;
    /**
     * Error fields; nothing in this class ties them to success being false.
     */
    private String error;
    /**
     * Code identifying the kind of failure.
     */
    private String code;
    /**
     * Human-readable detail for the response.
     */
    private String message;

    // Getters and Setters
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public List<HealthDataDto> getData() {
        return data;
    }

    public void setData(List<HealthDataDto> data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public QueryInfo getQuery() {
        return query;
    }

    public void setQuery(QueryInfo query) {
        this.query = query;
    }

    public StatisticsInfo getStatistics() {
        return statistics;
    }

    public void setStatistics(StatisticsInfo statistics) {
        this.statistics = statistics;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 查询参数
     */
    public static class QueryInfo {
        private String startTime; // ISO 8601 UTC
        private String endTime; // ISO 8601 UTC
        /**
         * Wrappers, so null means the parameter was not supplied, as opposed to 0.
         */
        private Integer limit;
        private Integer offset;
        /**
         * Sort direction as free text; no values are enforced here.
         */
        private String sortOrder;
        /**
         * Boolean wrapper with three states; null means not given.
         */
        private Boolean latest;
        /**
         * Field selection carried as one String.
         */
        private String fields;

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

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(Integer limit) {
            this.limit = limit;
        }

        public Integer getOffset() {
            return offset;
        }

        public void setOffset(Integer offset) {
            this.offset = offset;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public Boolean getLatest() {
            return latest;
        }

        public void setLatest(Boolean latest) {
            this.latest = latest;
        }

        public String getFields() {
            return fields;
        }

        public void setFields(String fields) {
            this.fields = fields;
        }
    }

    /**
     * 统计信息（仅统计大于 0 的心率/呼吸率）
     */
    public static class StatisticsInfo {
        /**
         * Double wrappers, so any statistic can stay null; only totalRecords is primitive and
         * reads 0 when not set.
         */
        private Double avgHeartRate;
        private Double maxHeartRate;
        private Double minHeartRate;
        private Double avgRespirationRate;
        private Double maxRespirationRate;
        private Double minRespirationRate;
        /**
         * Number of records the statistics were computed over.
         */
        private int totalRecords;

        public Double getAvgHeartRate() {
            return avgHeartRate;
        }

        public void setAvgHeartRate(Double avgHeartRate) {
            this.avgHeartRate = avgHeartRate;
        }

        public Double getMaxHeartRate() {
            return maxHeartRate;
        }

        public void setMaxHeartRate(Double maxHeartRate) {
            this.maxHeartRate = maxHeartRate;
        }

        public Double getMinHeartRate() {
            return minHeartRate;
        }

        public void setMinHeartRate(Double minHeartRate) {
            this.minHeartRate = minHeartRate;
        }

        public Double getAvgRespirationRate() {
            return avgRespirationRate;
        }

        public void setAvgRespirationRate(Double avgRespirationRate) {
            this.avgRespirationRate = avgRespirationRate;
        }

        public Double getMaxRespirationRate() {
            return maxRespirationRate;
        }

        public void setMaxRespirationRate(Double maxRespirationRate) {
            this.maxRespirationRate = maxRespirationRate;
        }

        public Double getMinRespirationRate() {
            return minRespirationRate;
        }

        public void setMinRespirationRate(Double minRespirationRate) {
            this.minRespirationRate = minRespirationRate;
        }

        public int getTotalRecords() {
            return totalRecords;
        }

        public void setTotalRecords(int totalRecords) {
            this.totalRecords = totalRecords;
        }
    }
}
