/*
 * Takes each MQTT message delivered by the Paho client and hands its payload to a background task,
 * so the client's callback thread returns at once. The task passes the bytes to
 * HealthDataIngestionService.ingest and logs the total, successful, failed and duplicate frame
 * counts, the success rate and the elapsed time. Empty payloads and results with zero frames are
 * logged as warnings and go no further. A lost connection is only logged, and exceptions from
 * processing are caught and logged rather than passed back to the client.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.IngestionResult;

import java.util.concurrent.CompletableFuture;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * MQTT消息处理器，处理接收到的MQTT消息
 */
@Service
public class MqttMessageHandler implements MqttCallback {
    
    private static final Logger logger = LoggerFactory.getLogger(MqttMessageHandler.class);
    
    private final HealthDataIngestionService healthDataIngestionService;

    public MqttMessageHandler(HealthDataIngestionService healthDataIngestionService) {
        this.healthDataIngestionService = healthDataIngestionService;
    }
    
    /**
     * 处理接收到的MQTT消息
     */
    private void handleMessage(String topic, byte[] messageBytes) {
        // The start time is taken before the try block, so both the success log and the error log
        // measure duration from the same point.
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("收到MQTT消息: topic={}, messageLength={}", topic, messageBytes.length);
            if (messageBytes == null || messageBytes.length == 0) {
                logger.warn("收到空消息: topic={}", topic);
                return;
            }

            IngestionResult result = healthDataIngestionService.ingest(messageBytes);

            // Zero frames means the bytes held no recognisable data frame; returning here keeps a
            // success rate of an empty result out of the info log.
            if (result.totalFrames() == 0) {
                logger.warn("未找到有效数据帧: topic={}, dataLength={}", topic, messageBytes.length);
                return;
            }

            long processingTime = System.currentTimeMillis() - startTime;
            logger.info("MQTT消息处理完成: topic={}, totalFrames={}, successCount={}, failedCount={}, duplicateSkipped={}, successRate={}%, duration={}ms",
                topic, result.totalFrames(), result.successCount(), result.failedCount(), result.duplicateSkipped(),
                String.format("%.2f", result.successRatePercent()), processingTime);
            
        } catch (Exception e) {
            long processingTime = System.currentTimeMillis() - startTime;
            logger.error("MQTT消息处理主错误: topic={}, error={}, duration={}ms",
                topic, e.getMessage(), processingTime, e);
        }
    }
    
    /**
     * The cause can be null, so a fixed text stands in for its message when it is.
     */
    @Override
    public void connectionLost(Throwable cause) {
        // 这里不打印堆栈，只记录原因
        logger.warn("MQTT连接丢失: {}", cause != null ? cause.getMessage() : "未知原因");
    }
    
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // 消息发送完成（客户端发送，通常不需要处理）
    }
    
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        
        // 异步处理消息，避免阻塞MQTT回调线程
        try {
            byte[] messageBytes = message.getPayload();
            
            // runAsync with no executor runs on the common ForkJoinPool, so several messages can
            // be processed at once and may finish out of arrival order.
            CompletableFuture.runAsync(() -> {
                try {
                    handleMessage(topic, messageBytes);
                } catch (Exception e) {
                    logger.error("MQTT消息处理异常: topic={}, error={}", topic, e.getMessage(), e);
                }
            });
            
        } catch (Exception e) {
            // Because exceptions are caught here and inside the task, none reaches the Paho client
            // from this callback.
            logger.error("创建异步任务失败: topic={}, error={}", topic, e.getMessage(), e);
        }
    }
}
