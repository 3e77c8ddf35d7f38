/*
 * Publishes one MQTT message holding several concatenated frames to the configured broker, then
 * waits for the running service to store them. It therefore needs the broker and the database from
 * the Spring configuration. The message mixes a full legacy frame, stray bytes, a waveform Mesh
 * frame sent twice with the same sequence, an occupancy frame and a Mesh frame with a broken CRC.
 * Each good frame must give exactly one row in its own device table and the bad one no table. The
 * waveform frame must also give one CSV line.
 */
package cn.galvobex.sleep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.galvobex.sleep.TestData;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 端到端：网关经 mosquitto 发布一条含多帧的消息，服务切帧、解析、去重后写入 MariaDB 与心电 CSV
 */
@SpringBootTest(properties = "ecg.csv.output-dir=target/ecg")
class MqttIngestionTest {

    private static final String DB = "heartbreath_gateway_000100_000199";
    private static final String DEVICE_PREFIX = "6978864830016000123_6978864830023";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private DatabaseTableService databaseTableService;

    @Value("${mqtt.broker-url}")
    private String brokerUrl;

    @Value("${ecg.csv.output-dir}")
    private String ecgDir;

    /**
     * Polls up to 60 times at 250 ms, about 15 s, because storage happens asynchronously. Query
     * errors count as not there yet, and more than one row fails the test, which is how the
     * repeated Mesh frame would show.
     */
    private Map<String, Object> waitForRow(String table) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            try {
                List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT * FROM `" + DB + "`.`" + table + "`");
                if (!rows.isEmpty()) {
                    assertEquals(1, rows.size(), table);
                    return rows.get(0);
                }
            } catch (DataAccessException e) {
                // 表尚未创建
            }
            Thread.sleep(250);
        }
        throw new AssertionError("未入库: " + table);
    }

    @Test
    void gatewayMessageIsStoredAndEcgExported() throws Exception {
        // Dropping the 100–199 database and today's CSV keeps the one-row and two-line checks
        // independent of earlier runs.
        jdbcTemplate.execute("DROP DATABASE IF EXISTS " + DB);
        databaseTableService.clearTableCache();
        Path csv = Path.of(ecgDir, "ecg_" + DEVICE_PREFIX + "000047_"
                + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".csv");
        Files.deleteIfExists(csv);

        byte[] badCrc = TestData.mesh(123, 48, 4, false);
        // Byte 10 lies inside the payload, so only the CRC check can reject this frame.
        badCrc[10] ^= 0x01;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(TestData.legacy(123, 45, 7, true));
        // These are two stray bytes between frames that the splitter has to skip.
        message.writeBytes(new byte[] { 0x00, 0x11 });
        message.writeBytes(TestData.mesh(123, 47, 9, true));
        message.writeBytes(TestData.mesh(123, 47, 9, true)); // 重复序号
        message.writeBytes(TestData.occupancy(123, 49, 5, false));
        message.writeBytes(badCrc);

        MqttClient gateway = new MqttClient(brokerUrl, "sleep-test-gateway", new MemoryPersistence());
        gateway.connect();
        // The message is sent with QoS 1, not retained, on the gateway's topic.
        gateway.publish("sleep/gateway/000123", message.toByteArray(), 1, false);
        gateway.disconnect();
        gateway.close();

        Map<String, Object> legacy = waitForRow("device_000123_000045");
        assertEquals(DEVICE_PREFIX + "000045", legacy.get("device_number"));
        assertEquals(new BigDecimal("72.50"), legacy.get("heart_rate"));
        assertEquals(new BigDecimal("16.30"), legacy.get("respiration_rate"));
        assertEquals("仰卧", legacy.get("posture"));
        assertEquals(300, ((Number) legacy.get("respiration_pressure")).intValue());
        assertEquals(131, ((Number) legacy.get("pressure_32")).intValue());

        Map<String, Object> mesh = waitForRow("device_000123_000047");
        assertEquals(new BigDecimal("65.50"), mesh.get("heart_rate"));
        assertEquals("右侧卧", mesh.get("posture"));
        assertEquals(32, ((Number) mesh.get("pressure_32")).intValue());

        Map<String, Object> occupancy = waitForRow("device_000123_000049");
        assertEquals("离床", occupancy.get("posture"));
        assertEquals(255, ((Number) occupancy.get("pressure_1")).intValue());
        assertEquals(4, ((Number) occupancy.get("pressure_4")).intValue());

        // The broken-CRC frame for sensor 48 must not even create a table.
        assertFalse(databaseTableService.checkTableExists(DB, "device_000123_000048"));

        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        // One header line plus one data line means the duplicate Mesh frame added nothing.
        assertEquals(2, lines.size());
        String[] fields = lines.get(1).split(",");
        assertEquals(DEVICE_PREFIX + "000047", fields[1]);
        // Field 8 carries the sequence number 9, and the last 50 fields carry the waveform.
        assertEquals("9", fields[8]);
        List<Integer> wave = Arrays.stream(fields, fields.length - 50, fields.length)
                .map(Integer::valueOf).collect(Collectors.toList());
        assertEquals(TestData.meshWave(), wave);
    }
}
