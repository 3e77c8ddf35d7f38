/*
 * Exercises user management under three signed-in roles: admin, ordinary USER and low-level
 * VIEWER. Each test starts as a freshly saved admin and switches the security context with signIn
 * to act as other users; the context is cleared afterwards. The class-level transaction rolls back
 * every saved user and area link. Refusals are checked by their exact message through
 * assertRefused. The area tests need hospitals with codes beijing, tianjin and hangzhou to exist
 * already, since each lookup throws otherwise.
 */
package cn.galvobex.sleep.service;

import static cn.galvobex.sleep.TestData.assertRefused;
import static cn.galvobex.sleep.TestData.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvobex.sleep.TestData;
import cn.galvobex.sleep.dto.HospitalDto;
import cn.galvobex.sleep.dto.RegisterRequest;
import cn.galvobex.sleep.dto.UserDto;
import cn.galvobex.sleep.entity.User;
import cn.galvobex.sleep.repository.UserRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户管理与角色规则（每个测试结束回滚）
 */
@SpringBootTest(properties = "ecg.csv.output-dir=target/ecg")
@Transactional
class UserServiceTest {

    @Autowired
    private UserService userService;

    @Autowired
    private HospitalService hospitalService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Saved anew before each test; the rollback removes it afterwards, so the fixed username
     * t-admin never clashes across tests.
     */
    private User admin;

    @BeforeEach
    void signInAsAdmin() {
        admin = userRepository.save(TestData.user("t-admin", User.Role.ADMIN));
        signIn(admin);
    }

    @AfterEach
    void signOut() {
        // Without this, the last signed-in user would stay bound to the thread and carry over into
        // the next test.
        SecurityContextHolder.clearContext();
    }

    private static RegisterRequest request(String username, String password, String role) {
        RegisterRequest req = new RegisterRequest();
        req.setUsername(username);
        req.setPassword(password);
        req.setRole(role);
        return req;
    }

    private User create(String username, String role) {
        // Creates the user through the service so the role and creator rules apply. It then
        // reloads the entity, because signIn needs the persisted User rather than the DTO.
        return userRepository.findById(userService.createUserByAdmin(request(username, "secret1", role)).getId())
                .orElseThrow();
    }

    private Long areaId(String code) {
        // orElseThrow turns an unknown code into a test failure instead of a null id.
        return hospitalService.getHospitalByCode(code).orElseThrow().getId();
    }

    @Test
    void users() {
        // A padded username and a lower-case role check that input is trimmed and the role is
        // upper-cased.
        UserDto created = userService.createUserByAdmin(request(" t-nurse ", "secret1", "user"));
        assertEquals("t-nurse", created.getUsername());
        assertEquals("t-nurse", created.getDisplayName());
        assertEquals("USER", created.getRole());
        User nurse = userRepository.findById(created.getId()).orElseThrow();
        // The stored password is encoded, so it is compared with matches rather than by equality.
        assertTrue(passwordEncoder.matches("secret1", nurse.getPassword()));

        signIn(nurse);
        HospitalDto ward = hospitalService.createHospital(new HospitalDto(null, "护理病区", "ward-nurse", 1));
        // A null role defaults to VIEWER, and the signed-in nurse is recorded as its manager.
        UserDto viewer = userService.createUserByAdmin(request("t-family", "secret2", null));
        assertEquals("VIEWER", viewer.getRole());
        assertEquals(nurse.getId(), viewer.getManagedByUserId());
        assertEquals("t-nurse", viewer.getManagedByUsername());

        userService.setUserHospitals(viewer.getId(), List.of(ward.getId()));
        // As the nurse, the list holds only the viewer it manages, with neither the admin nor the
        // nurse itself.
        List<UserDto> managed = userService.getAllUsers();
        assertEquals(List.of(viewer.getId()), managed.stream().map(UserDto::getId).collect(Collectors.toList()));
        assertEquals(List.of(ward.getId()), managed.get(0).getHospitalIds());

        userService.deleteUserByAdmin(viewer.getId());
        assertFalse(userRepository.existsByUsername("t-family"));
        // After the viewer is deleted, the admin still sees the nurse, so removing a viewer leaves
        // its manager in place.
        signIn(admin);
        assertTrue(userService.getAllUsers().stream().anyMatch(u -> "t-nurse".equals(u.getUsername())));
    }

    @Test
    void roleRules() {
        // Each line breaks one rule in turn: a name that is blank after trimming, a 5-character
        // password, an existing name, the ADMIN role, and deleting the current account.
        assertRefused("用户名不能为空", () -> userService.createUserByAdmin(request(" ", "secret1", null)));
        assertRefused("密码至少6位", () -> userService.createUserByAdmin(request("t-x", "12345", null)));
        assertRefused("用户名已存在", () -> userService.createUserByAdmin(request("t-admin", "secret1", null)));
        assertRefused("角色只能是 USER（普通用户）或 VIEWER（低级用户）",
                () -> userService.createUserByAdmin(request("t-x", "secret1", "ADMIN")));
        assertRefused("不能删除当前登录账号", () -> userService.deleteUserByAdmin(admin.getId()));

        User user1 = create("t-user1", "USER");
        User user2 = create("t-user2", "USER");
        User foreignViewer = create("t-viewer2", "VIEWER");
        User adminViewer = create("t-viewer0", "VIEWER");
        // Saved directly through the repository, since the service refuses ADMIN as a role.
        User otherAdmin = userRepository.save(TestData.user("t-admin2", User.Role.ADMIN));

        // All users above were made while signed in as admin, so viewer below is the only user
        // that user1 creates.
        signIn(user1);
        User viewer = create("t-viewer1", null);
        assertRefused("普通用户只能创建低级用户", () -> userService.createUserByAdmin(request("t-x", "secret1", "USER")));
        assertRefused("不能删除管理员账号", () -> userService.deleteUserByAdmin(otherAdmin.getId()));
        assertRefused("普通用户只能删除低级用户", () -> userService.deleteUserByAdmin(user2.getId()));
        assertRefused("只能删除由您创建的低级用户", () -> userService.deleteUserByAdmin(adminViewer.getId()));
        assertRefused("普通用户只能为低级用户分配区域", () -> userService.setUserHospitals(user2.getId(), List.of()));
        assertRefused("只能为由您创建的低级用户分配区域",
                () -> userService.setUserHospitals(foreignViewer.getId(), List.of()));
        // The area lookup runs as admin; back as user1, the test is refused assigning that area to
        // user1's own viewer.
        signIn(admin);
        Long beijing = areaId("beijing");
        signIn(user1);
        assertRefused("不能分配您无权访问的区域", () -> userService.setUserHospitals(viewer.getId(), List.of(beijing)));

        // A VIEWER may neither list users nor create them.
        signIn(viewer);
        assertRefused("无权限", () -> userService.getAllUsers());
        assertRefused("无权限", () -> userService.createUserByAdmin(request("t-x", "secret1", null)));
    }

    @Test
    void reassignOverlappingAreas() {
        User viewer = create("t-viewer", "VIEWER");
        List<Long> ids = List.of(areaId("beijing"), areaId("tianjin"), areaId("hangzhou"));
        userService.setUserHospitals(viewer.getId(), ids.subList(0, 2));
        // The second call replaces the first: tianjin stays once, beijing is dropped and hangzhou
        // is added.
        userService.setUserHospitals(viewer.getId(), ids.subList(1, 3));
        assertEquals(ids.subList(1, 3), userService.toUserDto(viewer).getHospitalIds());

        signIn(viewer);
        // Signed in as the viewer, the area list narrows to exactly the two assigned areas, in the
        // order they were assigned.
        assertEquals(List.of("tianjin", "hangzhou"),
                hospitalService.getAllHospitals().stream().map(HospitalDto::getCode).collect(Collectors.toList()));
    }
}
