/*
 * Binds the database.* settings that control batched writes: how many rows a per-table cache holds
 * before it is written, how often a timer flushes, and whether rows are inserted in batches or one
 * at a time. A missing key keeps its field default.
 */
package cn.galvobex.sleep.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 批量入库配置（database.*）
 */
@Component
@ConfigurationProperties(prefix = "database")
public class DatabaseProperties {

    /** 单表缓存达到该条数即写库 */
    private int batchSize = 100;

    /** 定时刷新间隔（毫秒） */
    private long flushInterval = 5000;

    /** 是否启用批量插入；关闭时逐条插入 */
    private boolean enableBatch = true;

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Called during property binding; no range check is made, so zero or a negative value is
     * stored as given.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    /**
     * Value is in milliseconds, so the default 5000 means a flush every five seconds.
     */
    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    public boolean isEnableBatch() {
        return enableBatch;
    }

    public void setEnableBatch(boolean enableBatch) {
        this.enableBatch = enableBatch;
    }
}
