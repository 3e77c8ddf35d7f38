/*
 * Takes one incoming message through the pipeline: split it into frames, parse each frame, skip
 * duplicates, buffer the rest for batch insert, and export ECG waves to CSV. Frames are handled
 * one at a time in their original order. A failure in one frame is counted and logged and does not
 * stop the others.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.IngestionResult;
import cn.galvobex.sleep.dto.ParsedHealthData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 健康数据入库编排：
 * 1) 拆分多帧；2) 逐帧解析并按序列ID去重；3) 入批量缓冲；4) 心电波形非空时落盘 CSV。
 */
@Service
public class HealthDataIngestionService {

    private static final Logger log = LoggerFactory.getLogger(HealthDataIngestionService.class);

    private final DataParserService dataParserService;
    private final BatchInsertService batchInsertService;
    private final EcgCsvExportService ecgCsvExportService;
    private final SequenceDedupService sequenceDedupService;
    /** 每批处理的帧数（至少为 1）。 */
    private final int frameBatchSize;

    public HealthDataIngestionService(
            DataParserService dataParserService,
            BatchInsertService batchInsertService,
            EcgCsvExportService ecgCsvExportService,
            SequenceDedupService sequenceDedupService,
            @Value("${sleep.ingestion.frame-batch-size:5}") int frameBatchSize) {
        this.dataParserService = dataParserService;
        this.batchInsertService = batchInsertService;
        this.ecgCsvExportService = ecgCsvExportService;
        this.sequenceDedupService = sequenceDedupService;
        // The size is clamped because a zero or negative step would keep the outer loop in ingest
        // from advancing.
        this.frameBatchSize = Math.max(1, frameBatchSize);
    }

    public IngestionResult ingest(byte[] messageBytes) {
        List<byte[]> frames = dataParserService.splitFrames(messageBytes);
        // 统计总量：总帧数、成功帧、失败帧、重复跳过帧。
        int success = 0;
        int failed = 0;
        int duplicateSkipped = 0;
        // 按批次顺序逐帧处理
        for (int i = 0; i < frames.size(); i += frameBatchSize) {
            int end = Math.min(i + frameBatchSize, frames.size());
            for (int j = i; j < end; j++) {
                try {
                    ParsedHealthData parsed = dataParserService.parseFrame(frames.get(j));
                    if (sequenceDedupService.isDuplicate(parsed)) {
                        duplicateSkipped++;
                        continue;
                    }
                    // Buffering happens before CSV export, so a runtime exception from the export
                    // counts the frame as failed even though it is already buffered. Duplicates
                    // reach neither step.
                    batchInsertService.addToBuffer(parsed);
                    ecgCsvExportService.appendIfPresent(parsed);
                    success++;
                } catch (Exception e) {
                    failed++;
                    log.warn("数据帧处理失败: frameIndex={}, error={}", j, e.getMessage());
                }
            }
        }
        // Each frame ends as exactly one of success, failure or duplicate, so the three counts add
        // up to the total.
        return new IngestionResult(frames.size(), success, failed, duplicateSkipped);
    }
}
