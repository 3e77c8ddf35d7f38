/*
 * Checks how a device number maps to a database named after the hundred-block of its gateway and
 * to a table named after both six-digit IDs. A number without the underscore and sensor part is
 * refused.
 */
package cn.galvobex.sleep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * 设备数据的分库与表命名
 */
class DatabaseTableServiceTest {

    private final DatabaseTableService tables = new DatabaseTableService();

    @Test
    void databaseAndTableNamesFollowGatewayAndSensorIds() {
        String device = "6978864830016000123_6978864830023000045";
        // Gateway 123 falls in block 100–199; gateway 99 lands in 000000_000099 and 65535 in
        // 065500_065599.
        assertEquals("heartbreath_gateway_000100_000199", tables.getDatabaseName(tables.extractGatewayFromDevice(device)));
        assertEquals("device_000123_000045", tables.getDeviceTableName(device));
        assertEquals("`heartbreath_gateway_000100_000199`.`device_000123_000045`", tables.getFullTablePath(device));
        assertEquals("`heartbreath_gateway_000000_000099`.`device_000099_065535`",
                tables.getFullTablePath("6978864830016000099_6978864830023065535"));
        assertEquals("`heartbreath_gateway_065500_065599`.`device_065535_000001`",
                tables.getFullTablePath("6978864830016065535_6978864830023000001"));
        assertThrows(IllegalArgumentException.class, () -> tables.getFullTablePath("6978864830016000123"));
    }
}
