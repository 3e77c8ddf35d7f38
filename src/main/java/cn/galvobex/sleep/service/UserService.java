/*
 * Enforces role rules for managing accounts and their hospital (area) links, reading the caller
 * from the Spring Security context. Each management method first checks that the caller is ADMIN
 * or USER, then branches on role: ADMIN may act on any non-admin account, while USER may act only
 * on VIEWER accounts whose managedByUserId is its own id. toUserDto builds the returned view,
 * looking up the manager's username and the linked hospital ids. Deletion and reassignment remove
 * the UserHospital link rows before saving new links or deleting the user.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.RegisterRequest;
import cn.galvobex.sleep.dto.UserDto;
import cn.galvobex.sleep.entity.Hospital;
import cn.galvobex.sleep.entity.User;
import cn.galvobex.sleep.entity.UserHospital;
import cn.galvobex.sleep.repository.HospitalRepository;
import cn.galvobex.sleep.repository.UserHospitalRepository;
import cn.galvobex.sleep.repository.UserRepository;
import cn.galvobex.sleep.security.CurrentUser;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

    private final UserRepository userRepository;
    private final UserHospitalRepository userHospitalRepository;
    private final HospitalRepository hospitalRepository;
    private final PasswordEncoder passwordEncoder;

    public UserService(UserRepository userRepository,
                       UserHospitalRepository userHospitalRepository,
                       HospitalRepository hospitalRepository,
                       PasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.userHospitalRepository = userHospitalRepository;
        this.hospitalRepository = hospitalRepository;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Yields null when the principal is not a CurrentUser, and every role check below treats null
     * as having no rights.
     */
    public CurrentUser getCurrentUser() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        return (principal instanceof CurrentUser) ? (CurrentUser) principal : null;
    }

    public boolean isAdmin() {
        CurrentUser u = getCurrentUser();
        return u != null && "ADMIN".equals(u.getRole());
    }

    /** ADMIN 与 USER 均可管理用户；VIEWER 不可 */
    public boolean canManageUsers() {
        CurrentUser u = getCurrentUser();
        return u != null && ("ADMIN".equals(u.getRole()) || "USER".equals(u.getRole()));
    }

    private void assertCanManageUsers() {
        if (!canManageUsers()) {
            throw new IllegalArgumentException("无权限");
        }
    }

    /** 当前用户拥有该区域（创建者或在 user_hospital 中） */
    private boolean userOwnsOrAssignedHospital(Long userId, Hospital h) {
        // A user holds a hospital either by having created it or through a user_hospital link row.
        if (userId == null || h == null) return false;
        if (userId.equals(h.getCreatedByUserId())) return true;
        return userHospitalRepository.existsByUserIdAndHospitalId(userId, h.getId());
    }

    public UserDto toUserDto(User user) {
        UserDto dto = new UserDto();
        dto.setId(user.getId());
        dto.setUsername(user.getUsername());
        dto.setDisplayName(user.getDisplayName());
        dto.setRole(user.getRole().name());
        dto.setManagedByUserId(user.getManagedByUserId());
        // The manager is looked up only when an id is set; if that row no longer exists,
        // managedByUsername stays unset.
        if (user.getManagedByUserId() != null) {
            userRepository.findById(user.getManagedByUserId()).ifPresent(m -> dto.setManagedByUsername(m.getUsername()));
        }
        // Each link row contributes one hospital id, in the order the repository returns them.
        List<Long> hospitalIds = userHospitalRepository.findByUserId(user.getId()).stream()
                .map(uh -> uh.getHospital().getId())
                .collect(Collectors.toList());
        dto.setHospitalIds(hospitalIds);
        return dto;
    }

    /**
     * 用户列表：ADMIN 看全部；USER 只看自己创建的低级用户（managedByUserId = 当前用户）
     */
    public List<UserDto> getAllUsers() {
        assertCanManageUsers();
        CurrentUser cur = getCurrentUser();
        // ADMIN sees every account, admins included; a USER sees only the VIEWERs it manages,
        // ordered by id, and not itself or other USERs.
        if ("ADMIN".equals(cur.getRole())) {
            return userRepository.findAll().stream().map(this::toUserDto).collect(Collectors.toList());
        }
        return userRepository.findByRoleAndManagedByUserIdOrderByIdAsc(User.Role.VIEWER, cur.getId())
                .stream()
                .map(this::toUserDto)
                .collect(Collectors.toList());
    }

    /**
     * ADMIN 创建普通用户（USER）或低级用户（VIEWER）
     * USER 创建低级用户（VIEWER），自动设置 managedByUserId
     */
    @Transactional
    public UserDto createUserByAdmin(RegisterRequest req) {
        assertCanManageUsers();
        CurrentUser cur = getCurrentUser();

        if (req.getUsername() == null || req.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("用户名不能为空");
        }
        if (req.getPassword() == null || req.getPassword().length() < 6) {
            throw new IllegalArgumentException("密码至少6位");
        }
        // Uniqueness is checked on the trimmed name, the same value stored below, so " bob " is
        // checked and saved as "bob".
        if (userRepository.existsByUsername(req.getUsername().trim())) {
            throw new IllegalArgumentException("用户名已存在");
        }

        // ADMIN with no role given gets USER; a role of "viewer" is uppercased to VIEWER, while
        // "ADMIN" is rejected, so admins cannot be created here.
        User.Role newRole = User.Role.USER;
        if ("USER".equals(cur.getRole())) {
            // USER 只能创建低级用户
            newRole = User.Role.VIEWER;
            // For a USER caller a blank role still yields VIEWER, but "user" or any other
            // non-VIEWER value is rejected.
            if (req.getRole() != null && !req.getRole().isBlank()) {
                String r = req.getRole().trim().toUpperCase();
                if (!"VIEWER".equals(r)) {
                    throw new IllegalArgumentException("普通用户只能创建低级用户");
                }
            }
        } else if (req.getRole() != null && !req.getRole().isBlank()) {
            // ADMIN 可指定 USER 或 VIEWER
            String r = req.getRole().trim().toUpperCase();
            if ("VIEWER".equals(r)) {
                newRole = User.Role.VIEWER;
            } else if ("USER".equals(r)) {
                newRole = User.Role.USER;
            } else {
                throw new IllegalArgumentException("角色只能是 USER（普通用户）或 VIEWER（低级用户）");
            }
        }

        User user = new User();
        user.setUsername(req.getUsername().trim());
        // The password length was checked on the raw value, and the raw, untrimmed value is what
        // gets encoded.
        user.setPassword(passwordEncoder.encode(req.getPassword()));
        user.setDisplayName(req.getDisplayName() != null ? req.getDisplayName().trim() : req.getUsername().trim());
        user.setRole(newRole);
        // USER 创建的低级用户自动设置管理关系
        if (newRole == User.Role.VIEWER && "USER".equals(cur.getRole())) {
            user.setManagedByUserId(cur.getId());
        }
        // The saved entity carries the generated id that toUserDto needs for its link lookup.
        user = userRepository.save(user);
        return toUserDto(user);
    }

    /**
     * ADMIN 可删任何非 ADMIN 用户。
     * USER 可删自己创建的低级用户。VIEWER 不可删除。
     */
    @Transactional
    public void deleteUserByAdmin(Long userId) {
        assertCanManageUsers();
        if (userId == null) {
            throw new IllegalArgumentException("用户 ID 无效");
        }
        CurrentUser current = getCurrentUser();
        // Self-deletion is refused before the account lookup, whatever the caller's role.
        if (current != null && userId.equals(current.getId())) {
            throw new IllegalArgumentException("不能删除当前登录账号");
        }
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("用户不存在"));
        if (user.getRole() == User.Role.ADMIN) {
            throw new IllegalArgumentException("不能删除管理员账号");
        }
        // USER 只能删除自己创建的低级用户
        if ("USER".equals(current.getRole())) {
            if (user.getRole() != User.Role.VIEWER) {
                throw new IllegalArgumentException("普通用户只能删除低级用户");
            }
            if (!current.getId().equals(user.getManagedByUserId())) {
                throw new IllegalArgumentException("只能删除由您创建的低级用户");
            }
        }
        // Link rows go first so no UserHospital row is left pointing at the removed user.
        userHospitalRepository.findByUserId(userId).forEach(userHospitalRepository::delete);
        userRepository.delete(user);
    }

    /**
     * 分配用户可访问区域。
     * ADMIN 可给任意用户分配任意区域。
     * USER 可给自己创建的低级用户分配自己拥有的区域。
     */
    @Transactional
    public void setUserHospitals(Long userId, List<Long> hospitalIds) {
        assertCanManageUsers();
        CurrentUser cur = getCurrentUser();
        User user = userRepository.findById(userId).orElseThrow(() -> new IllegalArgumentException("用户不存在"));

        // USER 只能给自己创建的低级用户分配区域
        if ("USER".equals(cur.getRole())) {
            if (user.getRole() != User.Role.VIEWER) {
                throw new IllegalArgumentException("普通用户只能为低级用户分配区域");
            }
            if (!cur.getId().equals(user.getManagedByUserId())) {
                throw new IllegalArgumentException("只能为由您创建的低级用户分配区域");
            }
            // 校验要分配的区域 USER 自己可访问
            if (hospitalIds != null) {
                for (Long hid : hospitalIds) {
                    if (hid == null) continue;
                    Hospital h = hospitalRepository.findById(hid).orElseThrow(() -> new IllegalArgumentException("区域不存在: " + hid));
                    if (!userOwnsOrAssignedHospital(cur.getId(), h)) {
                        throw new IllegalArgumentException("不能分配您无权访问的区域");
                    }
                }
            }
        }

        // Assignment replaces rather than adds: a null or empty list leaves the user with no
        // hospitals.
        userHospitalRepository.findByUserId(userId).forEach(userHospitalRepository::delete);
        if (hospitalIds != null && !hospitalIds.isEmpty()) {
            for (Long hid : hospitalIds) {
                if (hid == null) continue;
                // For an ADMIN, ids of hospitals that do not exist are skipped silently instead of
                // raising an error.
                Hospital hospital = hospitalRepository.findById(hid).orElse(null);
                if (hospital == null) continue;
                UserHospital uh = new UserHospital();
                uh.setUser(user);
                uh.setHospital(hospital);
                userHospitalRepository.save(uh);
            }
        }
    }
}
