/*
 * Seeds the database for gateway 223 through BatchInsertService, then checks DeviceService against
 * it. The checks cover device listing, device info, paged and sorted data queries, statistics and
 * error codes. Three records for sensor 1 and one for sensor 2 are buffered and flushed once,
 * before either test runs. It needs the full Spring context with a reachable database.
 */
package cn.galvobex.sleep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.DeviceDataResponseDto;
import cn.galvobex.sleep.dto.DeviceInfoDto;
import cn.galvobex.sleep.dto.DeviceListResponseDto;
import cn.galvobex.sleep.dto.HealthDataDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 设备列表、设备信息与设备数据查询（数据经批量入库服务写入设备表）
 */
@SpringBootTest(properties = "ecg.csv.output-dir=target/ecg")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeviceServiceTest {

    private static final String DEVICE = "6978864830016000223_6978864830023000001";
    private static final LocalDateTime T0 = LocalDateTime.of(2026, 3, 1, 22, 0, 0);

    @Autowired
    private DeviceService deviceService;

    @BeforeAll
    void storeRecords(@Autowired JdbcTemplate jdbcTemplate, @Autowired DatabaseTableService databaseTableService,
            @Autowired BatchInsertService batchInsertService) {
        // Dropping the 200–299 database removes rows from earlier runs, so the record counts below
        // hold; the table cache is cleared alongside, since the tables it knew of are gone.
        jdbcTemplate.execute("DROP DATABASE IF EXISTS heartbreath_gateway_000200_000299");
        databaseTableService.clearTableCache();
        batchInsertService.addToBuffer(TestData.record(223, 1, T0, "仰卧", 60, 12));
        batchInsertService.addToBuffer(TestData.record(223, 1, T0.plusSeconds(30), "左侧卧", 70, 14));
        batchInsertService.addToBuffer(TestData.record(223, 1, T0.plusSeconds(60), "离床", 0, 0));
        batchInsertService.addToBuffer(TestData.record(223, 2, T0, "仰卧", 60, 12));
        // Flushing writes the buffered records before any test queries them.
        batchInsertService.flushAllBuffers();
    }

    private static List<String> times(DeviceDataResponseDto response) {
        return response.getData().stream().map(HealthDataDto::getTimestamp).collect(Collectors.toList());
    }

    @Test
    void deviceListAndInfo() {
        DeviceListResponseDto list = deviceService.getDeviceList(100, 0);
        assertTrue(list.isSuccess());
        DeviceInfoDto listed = list.getDevices().stream()
                .filter(d -> DEVICE.equals(d.getDeviceNumber())).findFirst().orElseThrow();
        assertEquals(3L, listed.getTotalRecords());
        // 分页作用于所有库表的设备整体，而非每张表
        List<String> all = list.getDevices().stream().map(DeviceInfoDto::getDeviceNumber).collect(Collectors.toList());
        // The first argument is the page size and the second the offset. Size 1 at offset 1 must
        // equal the second device of the full list, which relies on both seeded sensors being
        // there.
        DeviceListResponseDto page = deviceService.getDeviceList(1, 1);
        assertEquals(all.subList(1, 2), page.getDevices().stream().map(DeviceInfoDto::getDeviceNumber)
                .collect(Collectors.toList()));

        DeviceListResponseDto info = deviceService.getDeviceInfo(DEVICE);
        assertTrue(info.isSuccess());
        DeviceInfoDto device = info.getDevices().get(0);
        assertEquals("6978864830023000001", device.getSensorNumber());
        assertEquals(T0, device.getFirstSeen());
        assertEquals(T0.plusSeconds(60), device.getLastSeen());
        assertEquals(3L, device.getTotalRecords());

        // 映射到同一张表但设备号不同
        DeviceListResponseDto unknown = deviceService.getDeviceInfo("1000000000000000223_2000000000000000001");
        assertFalse(unknown.isSuccess());
        assertEquals("DEVICE_NOT_FOUND", unknown.getCode());
    }

    @Test
    void deviceDataQueries() {
        // With the seventh argument true only the newest row comes back, and with the eighth false
        // no statistics are attached.
        DeviceDataResponseDto latest = deviceService.getDeviceData(DEVICE, null, null, 10, 0, null, true, false, null);
        assertEquals(List.of("01/03/2026 22:01:00"), times(latest));
        assertEquals("离床", latest.getData().get(0).getPosture());
        assertNull(latest.getStatistics());

        DeviceDataResponseDto asc = deviceService.getDeviceData(DEVICE, T0, T0.plusSeconds(30), 10, 0, "asc", false,
                false, null);
        // Both bounds are inclusive: the rows at exactly T0 and T0 + 30 s return, with timestamps
        // written day/month/year.
        assertEquals(List.of("01/03/2026 22:00:00", "01/03/2026 22:00:30"), times(asc));
        assertEquals(new BigDecimal("60.00"), asc.getData().get(0).getHeartRate());
        assertEquals(7, asc.getData().get(0).getPressureValues().get(31));
        // The echoed start is T0 minus eight hours with a Z suffix, so this expectation depends on
        // the zone used for the conversion.
        assertEquals("2026-03-01T14:00:00Z", asc.getQuery().getStartTime());

        DeviceDataResponseDto desc = deviceService.getDeviceData(DEVICE, null, null, 2, 1, "DESC", false, true, null);
        // The sort order is matched regardless of case, and limit 2 at offset 1 skips the 22:01:00
        // row.
        assertEquals(List.of("01/03/2026 22:00:30", "01/03/2026 22:00:00"), times(desc));

        // 统计只计大于 0 的心率与呼吸率
        DeviceDataResponseDto.StatisticsInfo stats = deviceService
                .getDeviceData(DEVICE, null, null, 10, 0, null, false, true, null).getStatistics();
        // The heart rates above zero are 60 and 70, averaging 65, and the respiration rates are 12
        // and 14, averaging 13. The record count still includes the zero row.
        assertEquals(65.0, stats.getAvgHeartRate());
        assertEquals(70.0, stats.getMaxHeartRate());
        assertEquals(60.0, stats.getMinHeartRate());
        assertEquals(13.0, stats.getAvgRespirationRate());
        assertEquals(3, stats.getTotalRecords());

        assertEquals("MISSING_DEVICE_NUMBER",
                deviceService.getDeviceData("", null, null, 10, 0, null, false, false, null).getCode());
        assertEquals("INVALID_DEVICE_FORMAT",
                deviceService.getDeviceData("x'; DROP TABLE t", null, null, 10, 0, null, false, false, null).getCode());
        // 查询出错（设备表不存在）报失败，而非 0 条成功
        String noTable = "6978864830016000223_6978864830023000999";
        // This number is well formed but its table does not exist; both the range query and the
        // latest-only path must report the failure code.
        assertEquals("DEVICE_DATA_QUERY_FAILED",
                deviceService.getDeviceData(noTable, null, null, 10, 0, null, false, false, null).getCode());
        assertEquals("DEVICE_DATA_QUERY_FAILED",
                deviceService.getDeviceData(noTable, null, null, 10, 0, null, true, false, null).getCode());
    }
}
