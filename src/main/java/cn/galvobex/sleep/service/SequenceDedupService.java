/*
 * Flags a parsed message as a repeat when its sequence number equals the last one recorded for the
 * same device and sequence space, keeping that last number in a concurrent map shared by all
 * calls.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 序号去重：按「设备号 + 序号维度」过滤重复消息。
 * <p>
 * 只跳过与上一条同流同号的重复，不同流同号不丢，避免误丢数据。
 * </p>
 */
@Service
public class SequenceDedupService {

    private static final Logger log = LoggerFactory.getLogger(SequenceDedupService.class);

    /**
     * When false, every message passes as new and the map is never touched.
     */
    private final boolean enabled;

    /** key: deviceNumber + "|" + sequenceSpace.name()，维护该序号维度下的最近序号 */
    private final ConcurrentHashMap<String, Integer> lastSequenceByKey = new ConcurrentHashMap<>();

    public SequenceDedupService(@Value("${sleep.ingestion.sequence-dedup.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 判断一条已解析数据是否为重复（同设备+同序号空间下与上一条序号相同）。
     * 判定后会更新记录，便于下次比较。
     *
     * @param data 已解析的数据（含 deviceNumber、sequenceSpace、sequenceId）
     * @return true 表示应跳过（重复序号），false 表示应入库
     */
    public boolean isDuplicate(ParsedHealthData data) {
        // Disabled or null input counts as new and records nothing.
        if (!enabled || data == null) return false;

        var space = data.getSequenceSpace();
        // Messages without a sequence space are never treated as duplicates.
        if (space == null || space == SequenceSpace.NONE) return false;

        String deviceNumber = data.getDeviceNumber();
        if (deviceNumber == null || deviceNumber.isBlank()) return false;

        // Each space on a device keeps its own last number, so equal numbers in different spaces
        // are not dropped.
        String key = deviceNumber + "|" + space.name();
        int sequenceId = data.getSequenceId();

        // 原子地记录本次序号并取回上一条序号，并发处理同号消息时只有一条判为新
        Integer lastSeq = lastSequenceByKey.put(key, sequenceId);
        // Only a repeat of the immediately preceding number matches: for sequences 5, 6, 5 the
        // third call sees last 6 and returns false.
        if (lastSeq != null && lastSeq == sequenceId) {
            log.debug("跳过重复序号: device={}, space={}, seq={}", deviceNumber, space, sequenceId);
            return true;
        }

        // A first-seen or differing number stays stored as the new last value.
        return false;
    }
}
