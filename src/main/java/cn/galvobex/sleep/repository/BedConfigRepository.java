package cn.galvobex.sleep.repository;

import cn.galvobex.sleep.entity.BedConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 床位配置 Repository接口
 * </p>
 *
 */
@Repository
public interface BedConfigRepository extends JpaRepository<BedConfig, Long> {
    
    /**
     * 根据医院ID查找所有床位配置
     * 
     * @param hospitalId 医院ID
     * @return 床位配置列表
     */
    List<BedConfig> findByHospitalIdOrderByBedIndexAsc(Long hospitalId);
    
    /**
     * 根据医院ID和床位索引查找床位配置
     * 
     * @param hospitalId 医院ID
     * @param bedIndex 床位索引
     * @return 床位配置（可选）
     */
    Optional<BedConfig> findByHospitalIdAndBedIndex(Long hospitalId, Integer bedIndex);
    
    /**
     * 删除医院的所有床位配置
     * 
     * @param hospitalId 医院ID
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("DELETE FROM BedConfig b WHERE b.hospital.id = :hospitalId")
    void deleteByHospitalId(@Param("hospitalId") Long hospitalId);
}
