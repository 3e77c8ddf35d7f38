/*
 * Checks SequenceDedupService on records from TestData.record, each given a chosen sensor,
 * sequence space and number. When enabled, a frame counts as a duplicate only if it repeats the
 * last sequence seen for the same device and space. When disabled, nothing is dropped.
 */
package cn.galvobex.sleep.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.dto.SequenceSpace;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * 序号去重规则：只跳过同设备、同序号维度下与上一条相同的序号
 */
class SequenceDedupServiceTest {

    /**
     * The gateway is fixed at 1, so different sensor values give different device numbers.
     */
    private static ParsedHealthData frame(int sensor, SequenceSpace space, int seq) {
        ParsedHealthData p = TestData.record(1, sensor, LocalDateTime.now(), "仰卧", 60, 15);
        p.setSequenceSpace(space);
        p.setSequenceId(seq);
        return p;
    }

    @Test
    void skipsOnlyRepeatOfPreviousSequenceInSameDeviceAndSpace() {
        SequenceDedupService dedup = new SequenceDedupService(true);
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 5)));
        assertTrue(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 5)));
        // 其他设备、其他序号维度的同号不算重复
        assertFalse(dedup.isDuplicate(frame(2, SequenceSpace.MESH_U8, 5)));
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.LEGACY_U16, 5)));
        // 只与上一条比较：5、6、5 不丢
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 6)));
        // The 5 that follows 6 passes because it is compared only with the number just before it,
        // 6.
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 5)));
        // 无序号的简化帧从不去重
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.NONE, 0)));
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.NONE, 0)));
    }

    @Test
    void disabledKeepsEveryFrame() {
        SequenceDedupService dedup = new SequenceDedupService(false);
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 5)));
        assertFalse(dedup.isDuplicate(frame(1, SequenceSpace.MESH_U8, 5)));
    }
}
