/*
 * Exercises HospitalService area create, update and delete, bed configuration and per-role
 * visibility through the real Spring context. Each test starts with a newly saved ADMIN signed in
 * and clears the security context afterwards. The class-level @Transactional rolls back everything
 * saved when each test ends, these users included. Role checks switch callers with signIn between
 * calls, so whoever is signed in at each call decides what the service returns or refuses.
 */
package cn.galvobex.sleep.service;

import static cn.galvobex.sleep.TestData.assertRefused;
import static cn.galvobex.sleep.TestData.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.BedConfigDto;
import cn.galvobex.sleep.dto.HospitalDto;
import cn.galvobex.sleep.entity.Hospital;
import cn.galvobex.sleep.entity.User;
import cn.galvobex.sleep.entity.UserHospital;
import cn.galvobex.sleep.repository.HospitalRepository;
import cn.galvobex.sleep.repository.UserHospitalRepository;
import cn.galvobex.sleep.repository.UserRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * 区域与床位配置，及各角色可见与可操作的区域（每个测试结束回滚）
 */
@SpringBootTest(properties = "ecg.csv.output-dir=target/ecg")
@Transactional
class HospitalServiceTest {

    @Autowired
    private HospitalService hospitalService;

    @Autowired
    private HospitalRepository hospitalRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private UserHospitalRepository userHospitalRepository;

    private User admin;

    @BeforeEach
    void signInAsAdmin() {
        admin = userRepository.save(TestData.user("t-admin", User.Role.ADMIN));
        signIn(admin);
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Codes come back in the service's order, which the exact list comparisons in roleRules depend
     * on.
     */
    private List<String> visibleCodes() {
        return hospitalService.getAllHospitals().stream().map(HospitalDto::getCode).collect(Collectors.toList());
    }

    /**
     * The link is stored with the Hospital entity loaded by the DTO's id; a missing id fails with
     * NoSuchElementException.
     */
    private void assign(User user, HospitalDto hospital) {
        UserHospital uh = new UserHospital();
        uh.setUser(user);
        uh.setHospital(hospitalRepository.findById(hospital.getId()).orElseThrow());
        userHospitalRepository.save(uh);
    }

    @Test
    void areas() {
        // 启动时已建默认区域，再次初始化不重复
        hospitalService.initDefaultHospitals();
        // beijing already has 6 beds from startup and still has 6 after the repeated call.
        assertEquals(6, hospitalService.getHospitalWithBedsByCode("beijing").orElseThrow().getBeds().size());
        assertTrue(visibleCodes().containsAll(List.of("beijing", "tianjin", "hangzhou")));

        // Name and code are trimmed and the code is lowercased, so " Ward-A " is stored as ward-a;
        // a null sort order becomes 0.
        HospitalDto created = hospitalService.createHospital(new HospitalDto(null, " 测试病区 ", " Ward-A ", null));
        assertEquals("ward-a", created.getCode());
        assertEquals("测试病区", created.getName());
        assertEquals(0, created.getSortOrder());
        assertEquals(created.getId(), hospitalService.getHospitalByCode("ward-a").orElseThrow().getId());

        // Update normalizes the code the same way create does.
        HospitalDto updated = hospitalService.updateHospital(created.getId(), new HospitalDto(null, "二病区", "Ward-B", 7));
        assertEquals("二病区", updated.getName());
        assertEquals("ward-b", updated.getCode());
        assertEquals(7, updated.getSortOrder());

        User viewer = userRepository.save(TestData.user("t-viewer", User.Role.VIEWER));
        assign(viewer, updated);
        // A viewer link and one bed config are set up so that the delete below must remove them as
        // well.
        hospitalService.saveBedConfigs(updated.getId(), List.of(new BedConfigDto()));
        hospitalService.deleteHospital(updated.getId());
        assertFalse(hospitalService.getHospitalWithBeds(updated.getId()).isPresent());
        assertTrue(userHospitalRepository.findByUserId(viewer.getId()).isEmpty());
        assertFalse(visibleCodes().contains("ward-b"));
    }

    @Test
    void bedConfigs() {
        HospitalDto ward = hospitalService.createHospital(new HospitalDto(null, "床位病区", "ward-beds", 1));
        BedConfigDto first = new BedConfigDto();
        first.setBedLabel("A1");
        first.setFallRiskLevel("HIGH");
        BedConfigDto second = new BedConfigDto();
        second.setBedIndex(5);
        second.setFallRiskLevel("medium");
        second.setHeartRateAlarmMin(40);
        second.setLeaveBedAlarm(true);
        BedConfigDto third = new BedConfigDto();
        third.setFallRiskLevel("unknown");

        List<BedConfigDto> beds = hospitalService.saveBedConfigs(ward.getId(), List.of(first, second, third)).getBeds();
        // first and third had no index and come back as 1 and 3, their list positions counted from
        // 1, while second keeps 5; the returned list is ordered by index.
        assertEquals(List.of(1, 3, 5), beds.stream().map(BedConfigDto::getBedIndex).collect(Collectors.toList()));
        BedConfigDto bed1 = beds.get(0);
        assertEquals("A1", bed1.getBedLabel());
        // Risk levels are matched regardless of case: HIGH becomes level_3, medium becomes
        // level_2, and an unknown value falls back to level_1.
        assertEquals("level_3", bed1.getFallRiskLevel());
        // These are the defaults for unset fields; read as minutes after midnight, 1320 and 480
        // are 22:00 and 08:00.
        assertEquals(List.of(50, 120, 8, 30, 1320, 480, 0, 0), List.of(bed1.getHeartRateAlarmMin(),
                bed1.getHeartRateAlarmMax(), bed1.getBreathRateAlarmMin(), bed1.getBreathRateAlarmMax(),
                bed1.getLeaveBedAlarmStartMinutes(), bed1.getLeaveBedAlarmEndMinutes(), bed1.getBoundGatewayId(),
                bed1.getBoundSensorId()));
        assertFalse(bed1.getLeaveBedAlarm());
        // Index 3 is third, with the unknown risk; index 5 is second, which keeps its own
        // heart-rate minimum and leave-bed flag.
        assertEquals("level_1", beds.get(1).getFallRiskLevel());
        assertEquals("level_2", beds.get(2).getFallRiskLevel());
        assertEquals(40, beds.get(2).getHeartRateAlarmMin());
        assertTrue(beds.get(2).getLeaveBedAlarm());

        // 再次保存整体替换
        assertEquals(1, hospitalService.saveBedConfigs(ward.getId(), List.of(second)).getBeds().size());
    }

    @Test
    void roleRules() {
        // While ADMIN is signed in, a blank code and a null name are refused with these messages.
        assertRefused("医院编码不能为空", () -> hospitalService.createHospital(new HospitalDto(null, "x", " ", 1)));
        assertRefused("医院名称不能为空", () -> hospitalService.createHospital(new HospitalDto(null, null, "x", 1)));
        // The duplicate check compares normalized codes, so BeiJing collides with the default
        // beijing and the message shows the lowercase form.
        assertRefused("医院编码已存在: beijing",
                () -> hospitalService.createHospital(new HospitalDto(null, "x", "BeiJing", 1)));

        User user1 = userRepository.save(TestData.user("t-user1", User.Role.USER));
        User user2 = userRepository.save(TestData.user("t-user2", User.Role.USER));
        User viewer = userRepository.save(TestData.user("t-viewer", User.Role.VIEWER));
        signIn(user1);
        HospitalDto own1 = hospitalService.createHospital(new HospitalDto(null, "甲", "ward-u1", 1));
        signIn(user2);
        HospitalDto own2 = hospitalService.createHospital(new HospitalDto(null, "乙", "ward-u2", 2));
        // A USER does not see default areas it neither created nor was granted.
        assertFalse(hospitalService.getHospitalByCode("beijing").isPresent());
        assign(user2, own1);
        assign(viewer, own2);

        // USER：本人创建 + 被授权的区域
        assertEquals(List.of("ward-u1", "ward-u2"), visibleCodes());
        signIn(user1);
        assertEquals(List.of("ward-u1"), visibleCodes());
        assertFalse(hospitalService.getHospitalWithBedsByCode("ward-u2").isPresent());
        // user1 neither created nor was granted own2, so both update and delete are refused.
        assertRefused("无权限操作该医院", () -> hospitalService.updateHospital(own2.getId(), new HospitalDto(null, "x", null, null)));
        assertRefused("无权限操作该医院", () -> hospitalService.deleteHospital(own2.getId()));

        // VIEWER：只看被授权的区域，不能建、改、删
        signIn(viewer);
        assertEquals(List.of("ward-u2"), visibleCodes());
        assertFalse(hospitalService.getHospitalWithBeds(own1.getId()).isPresent());
        assertRefused("当前账号无权限创建区域", () -> hospitalService.createHospital(new HospitalDto(null, "丙", "ward-v", 3)));
        assertRefused("当前账号无权限删除区域", () -> hospitalService.deleteHospital(own2.getId()));
        assertRefused("当前账号无权限修改区域",
                () -> hospitalService.updateHospital(own2.getId(), new HospitalDto(null, "x", null, null)));
        // The viewer cannot save bed configs even on its granted area, and even with an empty
        // list.
        assertRefused("当前账号无权限修改床位配置", () -> hospitalService.saveBedConfigs(own2.getId(), List.of()));

        // ADMIN 看全部；未登录看不到任何区域
        signIn(admin);
        assertTrue(visibleCodes().containsAll(List.of("beijing", "ward-u1", "ward-u2")));
        SecurityContextHolder.clearContext();
        // With no authentication at all the list is empty rather than an error.
        assertTrue(hospitalService.getAllHospitals().isEmpty());
    }
}
