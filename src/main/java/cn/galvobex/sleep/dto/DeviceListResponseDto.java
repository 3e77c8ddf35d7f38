/*
 * Response for a device list or device info query: a success flag, a timestamp, the devices and
 * their count, the paging settings used, and error, code and message for failures. The nested
 * QueryInfo holds only limit and offset.
 */
package cn.galvobex.sleep.dto;

import java.util.List;

/**
 * 设备列表/设备信息查询响应
 */
public class DeviceListResponseDto {
    /**
     * Primitive, so it reads false until set.
     */
    private boolean success;
    /**
     * Response time as a String in the format chosen by whoever fills it.
     */
    private String timestamp;
    /**
     * Devices returned by the query.
     */
    private List<DeviceInfoDto> devices;
    /**
     * Defaults to 0 and is not derived from devices; callers must keep it equal to the list size.
     */
    private int count;
    /**
     * Null unless paging settings are set.
     */
    private QueryInfo query;
    /**
     * Failure details; this class does not require success to be false when they are set.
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public List<DeviceInfoDto> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceInfoDto> devices) {
        this.devices = devices;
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
        /**
         * Paging settings; null means the parameter was not given.
         */
        private Integer limit;
        private Integer offset;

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
    }
}
