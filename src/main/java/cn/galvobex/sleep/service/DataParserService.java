/*
 * Turns raw bytes into frames and frames into ParsedHealthData. splitFrames hands the buffer to
 * FrameSplitter. parseFrame tries the Mesh matcher, then the occupancy matcher, sends anything
 * else to the legacy parser, and logs which format it chose.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.ParsedHealthData;
import cn.galvobex.sleep.protocol.FrameFormat;
import cn.galvobex.sleep.protocol.FrameSplitter;
import cn.galvobex.sleep.protocol.LegacyFrameParser;
import cn.galvobex.sleep.protocol.MeshFrameParser;
import cn.galvobex.sleep.protocol.Occupancy4PressureFrameParser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 数据解析服务类
 * 负责将原始二进制数据解析为健康数据
 *
 */
@Service
public class DataParserService {
    private static final Logger logger = LoggerFactory.getLogger(DataParserService.class);

    /**
     * 从原始数据中分割出完整的数据帧
     *
     * @param data 原始二进制数据
     * @return 分割出的数据帧列表
     */
    public List<byte[]> splitFrames(byte[] data) {
        return FrameSplitter.split(data);
    }

    /**
     * 解析数据帧，提取三个设备号和各项健康指标
     * 自动识别 Mesh、在离床及旧版（简化/完整）格式
     *
     * @param frame 数据帧
     * @return 解析后的健康数据
     */
    public ParsedHealthData parseFrame(byte[] frame) {
        try {
            // 按帧结构自动分发到对应协议的解析器；都不匹配时按旧版格式解析
            ParsedHealthData result;
            String formatLabel;
            // Order matters: once a matcher accepts a frame, only its parser is used, so a Mesh
            // frame that fails its CRC is not retried as another format.
            if (MeshFrameParser.matches(frame)) {
                result = MeshFrameParser.parse(frame);
                formatLabel = frame.length == FrameFormat.MESH_TOTAL_LENGTH_WAVE
                        ? "Mesh(120字节,含50点心电)"
                        : "Mesh(45字节)";
            } else if (Occupancy4PressureFrameParser.matches(frame)) {
                result = Occupancy4PressureFrameParser.parse(frame);
                formatLabel = "在离床(19字节,4路ADC)";
            } else {
                result = LegacyFrameParser.parse(frame);
                // The label looks only at length, so any legacy-parsed frame that is not the full
                // length is logged as simplified.
                formatLabel = frame.length == FrameFormat.TOTAL_LENGTH_FULL ? "完整(182字节)" : "简化(80字节)";
            }

            logger.info("解析数据帧: 格式={}, 设备={}, 帧长度={}",
                    formatLabel, result.getDeviceNumber(), frame.length);
            logger.debug("数据帧解析成功: deviceNumber={}, heartRate={}, respirationRate={}, posture={}",
                    result.getDeviceNumber(), result.getHeartRate(), result.getRespirationRate(), result.getPosture());

            return result;
        } catch (Exception e) {
            logger.error("数据解析错误: {}", e.getMessage(), e);
            throw new RuntimeException("数据解析失败: " + e.getMessage(), e);
        }
    }

}
