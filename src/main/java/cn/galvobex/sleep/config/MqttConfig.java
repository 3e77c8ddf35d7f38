/*
 * Creates the single MQTT client at startup. It attaches MqttMessageHandler as the callback,
 * connects to the broker and subscribes to the configured topic. All three settings come from
 * mqtt.* properties, and Spring disconnects the client when the context closes.
 */
package cn.galvobex.sleep.config;

import cn.galvobex.sleep.service.MqttMessageHandler;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MQTT 连接配置：连接 Broker，订阅网关数据主题，消息交给 MqttMessageHandler
 */
@Configuration
public class MqttConfig {

    private static final Logger logger = LoggerFactory.getLogger(MqttConfig.class);

    /**
     * None of these placeholders has a default, so a missing mqtt.* key stops startup with a
     * resolution error.
     */
    @Value("${mqtt.broker-url}")
    private String brokerUrl;

    @Value("${mqtt.client-id}")
    private String clientId;

    @Value("${mqtt.topic}")
    private String topic;

    /**
     * Spring calls disconnect on this client when the context shuts down.
     */
    @Bean(destroyMethod = "disconnect")
    public MqttClient mqttClient(MqttMessageHandler mqttMessageHandler) throws MqttException {
        // MemoryPersistence keeps in-flight message state only in memory, so that state is lost on
        // restart.
        MqttClient client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
        // Set before connect and subscribe so the handler is in place before any message on the
        // topic arrives.
        client.setCallback(mqttMessageHandler);
        // Connects with default options; a failure throws MqttException, the bean is not created
        // and startup fails.
        client.connect();
        client.subscribe(topic);
        logger.info("MQTT已连接并订阅: broker={}, topic={}", brokerUrl, topic);
        return client;
    }
}
