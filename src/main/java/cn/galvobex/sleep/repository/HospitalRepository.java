package cn.galvobex.sleep.repository;

import cn.galvobex.sleep.entity.Hospital;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 医院 Repository接口
 * </p>
 *
 */
@Repository
public interface HospitalRepository extends JpaRepository<Hospital, Long> {

    /**
     * 查询所有医院，按排序顺序排序
     *
     * @return 已排序的医院列表
     */
    List<Hospital> findAllByOrderBySortOrderAsc();

    /**
     * 根据医院编码查找医院
     *
     * @param code 医院编码
     * @return 医院（可选）
     */
    Optional<Hospital> findByCode(String code);

    /**
     * 查找指定用户创建的所有医院
     *
     * @param userId 用户ID
     * @return 医院列表
     */
    List<Hospital> findByCreatedByUserIdOrderBySortOrderAsc(Long userId);
}
