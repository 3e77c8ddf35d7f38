/*
 * Manages hospitals (areas) and their bed configurations, gating reads and writes by the role of
 * the principal in the Spring Security context. getCurrentUser supplies that principal.
 * getAllHospitals and canAccessHospital apply the same visibility rules: ADMIN sees all, VIEWER
 * sees only granted hospitals, and other roles see the ones they created plus granted ones. Each
 * write method rejects VIEWER, loads the hospital, checks access, then mutates inside a
 * transaction. Bed configs are replaced as a whole list, and conversion to DTOs normalizes the
 * fall-risk level and fills in alarm-window defaults.
 */
package cn.galvobex.sleep.service;

import cn.galvobex.sleep.dto.BedConfigDto;
import cn.galvobex.sleep.dto.HospitalDto;
import cn.galvobex.sleep.entity.BedConfig;
import cn.galvobex.sleep.entity.Hospital;
import cn.galvobex.sleep.repository.BedConfigRepository;
import cn.galvobex.sleep.repository.HospitalRepository;
import cn.galvobex.sleep.repository.UserHospitalRepository;
import cn.galvobex.sleep.security.CurrentUser;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HospitalService {

    /**
     * Target bed count per seeded hospital; seeding only adds beds, so a hospital that already has
     * six or more keeps them unchanged.
     */
    private static final int DEFAULT_BED_COUNT = 6;

    @Autowired
    private HospitalRepository hospitalRepository;

    @Autowired
    private BedConfigRepository bedConfigRepository;

    @Autowired
    private UserHospitalRepository userHospitalRepository;

    /**
     * Yields null when there is no authentication or when the principal is some other type than
     * CurrentUser; each caller decides what null means for it.
     */
    private CurrentUser getCurrentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return null;
        Object p = auth.getPrincipal();
        return p instanceof CurrentUser ? (CurrentUser) p : null;
    }

    /** 当前用户可见的区域列表：ADMIN=全部；VIEWER=仅已归属区域；其他角色=本人创建+归属区域 */
    @Transactional(readOnly = true)
    public List<HospitalDto> getAllHospitals() {
        CurrentUser user = getCurrentUser();
        // Kept in ascending sortOrder; the final filter below preserves this order, so every role
        // gets results sorted the same way.
        List<Hospital> all = hospitalRepository.findAllByOrderBySortOrderAsc();
        // Without a resolved CurrentUser the result is an empty list.
        if (user == null) {
            return List.of();
        }
        // Role checks are exact, case-sensitive string matches; any role other than "ADMIN" or
        // "VIEWER" takes the creator-plus-grants branch.
        if ("ADMIN".equals(user.getRole())) {
            return all.stream().map(this::toHospitalDto).collect(Collectors.toList());
        }
        Set<Long> visibleIds;
        if ("VIEWER".equals(user.getRole())) {
            // VIEWER 只看“被授权查看”的区域
            visibleIds = userHospitalRepository.findByUserId(user.getId()).stream()
                    .map(uh -> uh.getHospital().getId())
                    .collect(Collectors.toSet());
        } else {
            // 其他角色：本人创建的区域 + 授权查看的区域
            visibleIds = all.stream()
                    .filter(h -> user.getId().equals(h.getCreatedByUserId()))
                    .map(Hospital::getId)
                    .collect(Collectors.toSet());
            // Grants are added to the set of created hospitals; a hospital that is both created
            // and granted appears once because the ids are kept in a Set.
            userHospitalRepository.findByUserId(user.getId()).stream()
                    .map(uh -> uh.getHospital().getId())
                    .forEach(visibleIds::add);
        }
        // Example: all = [A(sort 1), B(sort 2), C(sort 3)] and visibleIds = {C, A} gives [A, C].
        return all.stream()
                .filter(h -> visibleIds.contains(h.getId()))
                .map(this::toHospitalDto)
                .collect(Collectors.toList());
    }

    /**
     * Applies the same per-role rules as getAllHospitals to one hospital, using an existence query
     * instead of loading all grants. Read methods use it as a filter, so an inaccessible hospital
     * looks absent. Write methods turn a false result into an exception.
     */
    private boolean canAccessHospital(Hospital h) {
        CurrentUser user = getCurrentUser();
        if (user == null || "ADMIN".equals(user.getRole())) return true;
        if ("VIEWER".equals(user.getRole())) {
            return userHospitalRepository.existsByUserIdAndHospitalId(user.getId(), h.getId());
        }
        if (user.getId().equals(h.getCreatedByUserId())) return true;
        return userHospitalRepository.existsByUserIdAndHospitalId(user.getId(), h.getId());
    }

    public Optional<HospitalDto> getHospitalByCode(String code) {
        // An inaccessible hospital and a nonexistent code both yield Optional.empty.
        return hospitalRepository.findByCode(code).filter(this::canAccessHospital).map(this::toHospitalDto);
    }

    public Optional<HospitalDto> getHospitalWithBeds(Long hospitalId) {
        return hospitalRepository.findById(hospitalId).filter(this::canAccessHospital).map(this::toHospitalDtoWithBeds);
    }

    public Optional<HospitalDto> getHospitalWithBedsByCode(String code) {
        return hospitalRepository.findByCode(code).filter(this::canAccessHospital).map(this::toHospitalDtoWithBeds);
    }

    @Transactional
    public HospitalDto createHospital(HospitalDto dto) {
        // Name and code must be non-blank after trimming; the code is stored trimmed and
        // lower-cased, so " BeiJing " becomes "beijing".
        if (dto.getCode() == null || dto.getCode().trim().isEmpty()) {
            throw new IllegalArgumentException("医院编码不能为空");
        }
        if (dto.getName() == null || dto.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("医院名称不能为空");
        }
        String code = dto.getCode().trim().toLowerCase();
        // The lookup uses the normalized code, so codes differing only in case or surrounding
        // spaces count as duplicates.
        if (hospitalRepository.findByCode(code).isPresent()) {
            throw new IllegalArgumentException("医院编码已存在: " + code);
        }
        Hospital h = new Hospital();
        h.setName(dto.getName().trim());
        h.setCode(code);
        // A missing sortOrder is stored as 0, which sorts ahead of the seeded hospitals (1 to 3).
        h.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        CurrentUser cur = getCurrentUser();
        if (cur != null) {
            if ("VIEWER".equals(cur.getRole())) {
                throw new IllegalArgumentException("当前账号无权限创建区域");
            }
            // Recording the creator is what later lets a non-admin creator see and edit this
            // hospital through the created-by rule.
            h.setCreatedByUserId(cur.getId());
        }
        h = hospitalRepository.save(h);
        return toHospitalDto(h);
    }

    @Transactional
    public HospitalDto updateHospital(Long id, HospitalDto dto) {
        CurrentUser cur = getCurrentUser();
        if (cur != null && "VIEWER".equals(cur.getRole())) {
            throw new IllegalArgumentException("当前账号无权限修改区域");
        }
        Hospital h = hospitalRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("医院不存在: " + id));
        if (!canAccessHospital(h)) {
            throw new IllegalArgumentException("无权限操作该医院");
        }
        // Partial update: a null or blank name or code leaves the stored value as it is.
        if (dto.getName() != null && !dto.getName().trim().isEmpty()) {
            h.setName(dto.getName().trim());
        }
        if (dto.getCode() != null && !dto.getCode().trim().isEmpty()) {
            String code = dto.getCode().trim().toLowerCase();
            // Keeping the hospital's own current code is allowed; only a change to a code held by
            // another hospital is rejected.
            if (!code.equals(h.getCode()) && hospitalRepository.findByCode(code).isPresent()) {
                throw new IllegalArgumentException("医院编码已存在: " + code);
            }
            h.setCode(code);
        }
        if (dto.getSortOrder() != null) {
            h.setSortOrder(dto.getSortOrder());
        }
        h = hospitalRepository.save(h);
        return toHospitalDto(h);
    }

    @Transactional
    public void deleteHospital(Long id) {
        CurrentUser cur = getCurrentUser();
        if (cur != null && "VIEWER".equals(cur.getRole())) {
            throw new IllegalArgumentException("当前账号无权限删除区域");
        }
        Hospital h = hospitalRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("医院不存在: " + id));
        if (!canAccessHospital(h)) {
            throw new IllegalArgumentException("无权限操作该医院");
        }
        // Grant links and bed configs are removed before the hospital row, all in one transaction,
        // so a failure in any step rolls back all three deletes.
        userHospitalRepository.deleteByHospitalId(id);
        bedConfigRepository.deleteByHospitalId(id);
        hospitalRepository.deleteById(id);
    }

    @Transactional
    public HospitalDto saveBedConfigs(Long hospitalId, List<BedConfigDto> beds) {
        CurrentUser cur = getCurrentUser();
        if (cur != null && "VIEWER".equals(cur.getRole())) {
            throw new IllegalArgumentException("当前账号无权限修改床位配置");
        }
        Hospital hospital = hospitalRepository.findById(hospitalId).orElseThrow(() -> new IllegalArgumentException("医院不存在: " + hospitalId));
        if (!canAccessHospital(hospital)) {
            throw new IllegalArgumentException("无权限操作该医院");
        }
        // Replace-all semantics: every existing bed row is deleted first, so a null or empty list
        // leaves the hospital with no beds, and re-saved beds get new ids.
        bedConfigRepository.deleteByHospitalId(hospitalId);
        int count = beds != null ? beds.size() : 0;
        for (int i = 0; i < count; i++) {
            BedConfigDto dto = beds.get(i);
            BedConfig entity = new BedConfig();
            entity.setHospital(hospital);
            // A missing bedIndex falls back to the 1-based list position, so a third entry with no
            // index gets 3.
            entity.setBedIndex(dto.getBedIndex() != null ? dto.getBedIndex() : i + 1);
            entity.setBedLabel(dto.getBedLabel());
            entity.setPatientName(dto.getPatientName());
            entity.setFallRiskLevel(normalizeFallRiskLevel(dto.getFallRiskLevel()));
            entity.setDepartment(dto.getDepartment());
            // Defaults for missing values: gateway and sensor 0, heart-rate alarm 50 to 120,
            // breath-rate alarm 8 to 30; the leave-bed alarm is on only when explicitly TRUE, so
            // null means off.
            entity.setBoundGatewayId(dto.getBoundGatewayId() != null ? dto.getBoundGatewayId() : 0);
            entity.setBoundSensorId(dto.getBoundSensorId() != null ? dto.getBoundSensorId() : 0);
            entity.setHeartRateAlarmMin(dto.getHeartRateAlarmMin() != null ? dto.getHeartRateAlarmMin() : 50);
            entity.setHeartRateAlarmMax(dto.getHeartRateAlarmMax() != null ? dto.getHeartRateAlarmMax() : 120);
            entity.setBreathRateAlarmMin(dto.getBreathRateAlarmMin() != null ? dto.getBreathRateAlarmMin() : 8);
            entity.setBreathRateAlarmMax(dto.getBreathRateAlarmMax() != null ? dto.getBreathRateAlarmMax() : 30);
            entity.setLeaveBedAlarm(Boolean.TRUE.equals(dto.getLeaveBedAlarm()));
            // Times are minutes since midnight: 22 * 60 = 1320 (22:00) for the start and 8 * 60 =
            // 480 (08:00) for the end.
            entity.setLeaveBedAlarmStartMinutes(dto.getLeaveBedAlarmStartMinutes() != null ? dto.getLeaveBedAlarmStartMinutes() : 22 * 60);
            entity.setLeaveBedAlarmEndMinutes(dto.getLeaveBedAlarmEndMinutes() != null ? dto.getLeaveBedAlarmEndMinutes() : 8 * 60);
            bedConfigRepository.save(entity);
        }
        // The hospital is looked up again, falling back to the already loaded instance, and its
        // beds are queried fresh, ordered by bedIndex.
        return toHospitalDtoWithBeds(hospitalRepository.findById(hospitalId).orElse(hospital));
    }

    @Transactional
    public void initDefaultHospitals() {
        String[][] defaults = {
            {"北京市医院", "beijing", "1"},
            {"天津市医院", "tianjin", "2"},
            {"杭州市医院", "hangzhou", "3"}
        };
        for (String[] row : defaults) {
            Hospital h = hospitalRepository.findByCode(row[1]).orElse(null);
            if (h == null) {
                h = new Hospital();
                h.setName(row[0]);
                h.setCode(row[1]);
                h.setSortOrder(Integer.parseInt(row[2]));
                hospitalRepository.save(h);
            }
            // The top-up is based on how many beds exist, not which indices they hold. With 4
            // beds, indices 5 and 6 are added. With beds 1, 2 and 7 (count 3), indices 4, 5 and 6
            // are added.
            int existingBeds = bedConfigRepository.findByHospitalIdOrderByBedIndexAsc(h.getId()).size();
            for (int i = existingBeds + 1; i <= DEFAULT_BED_COUNT; i++) {
                BedConfig bc = new BedConfig();
                bc.setHospital(h);
                bc.setBedIndex(i);
                bc.setBedLabel(String.valueOf(i));
                bc.setBoundGatewayId(0);
                bc.setBoundSensorId(0);
                bc.setHeartRateAlarmMin(50);
                bc.setHeartRateAlarmMax(120);
                bc.setBreathRateAlarmMin(8);
                bc.setBreathRateAlarmMax(30);
                // The leave-bed window fields are left unset here; when read back as null,
                // toBedConfigDto reports 1320 and 480 instead.
                bc.setLeaveBedAlarm(false);
                bedConfigRepository.save(bc);
            }
        }
    }

    private HospitalDto toHospitalDto(Hospital h) {
        return new HospitalDto(h.getId(), h.getName(), h.getCode(), h.getSortOrder());
    }

    /**
     * Beds are attached in ascending bedIndex order.
     */
    private HospitalDto toHospitalDtoWithBeds(Hospital h) {
        HospitalDto dto = toHospitalDto(h);
        List<BedConfigDto> beds = bedConfigRepository.findByHospitalIdOrderByBedIndexAsc(h.getId()).stream()
                .map(this::toBedConfigDto)
                .collect(Collectors.toList());
        dto.setBeds(beds);
        return dto;
    }

    private BedConfigDto toBedConfigDto(BedConfig b) {
        BedConfigDto dto = new BedConfigDto();
        dto.setId(b.getId());
        dto.setBedIndex(b.getBedIndex());
        dto.setBedLabel(b.getBedLabel());
        dto.setPatientName(b.getPatientName());
        // Normalizing on read as well means stored values such as "HIGH" are returned as
        // "level_3".
        dto.setFallRiskLevel(normalizeFallRiskLevel(b.getFallRiskLevel()));
        dto.setDepartment(b.getDepartment());
        dto.setBoundGatewayId(b.getBoundGatewayId());
        dto.setBoundSensorId(b.getBoundSensorId());
        dto.setHeartRateAlarmMin(b.getHeartRateAlarmMin());
        dto.setHeartRateAlarmMax(b.getHeartRateAlarmMax());
        dto.setBreathRateAlarmMin(b.getBreathRateAlarmMin());
        dto.setBreathRateAlarmMax(b.getBreathRateAlarmMax());
        dto.setLeaveBedAlarm(b.getLeaveBedAlarm());
        dto.setLeaveBedAlarmStartMinutes(b.getLeaveBedAlarmStartMinutes() != null ? b.getLeaveBedAlarmStartMinutes() : 22 * 60);
        dto.setLeaveBedAlarmEndMinutes(b.getLeaveBedAlarmEndMinutes() != null ? b.getLeaveBedAlarmEndMinutes() : 8 * 60);
        return dto;
    }

    /**
     * Null or blank input gives "level_1". Otherwise the value is trimmed and lower-cased, so "
     * Medium " maps to "level_2", the three level_N values pass through unchanged, and anything
     * unrecognized becomes "level_1".
     */
    private static String normalizeFallRiskLevel(String raw) {
        if (raw == null || raw.isBlank()) return "level_1";
        String s = raw.trim().toLowerCase();
        return switch (s) {
            case "level_1", "level_2", "level_3" -> s;
            case "low" -> "level_1";
            case "medium" -> "level_2";
            case "high" -> "level_3";
            default -> "level_1";
        };
    }
}
