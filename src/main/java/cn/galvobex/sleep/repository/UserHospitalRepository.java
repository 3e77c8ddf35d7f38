/*
 * Spring Data JPA repository for user-to-hospital link rows. It reads a user's links, deletes
 * links with JPQL bulk deletes (by user and hospital, or by hospital alone), and answers an access
 * check with a count query that reports true when any matching link exists.
 */
package cn.galvobex.sleep.repository;

import cn.galvobex.sleep.entity.UserHospital;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * <p>
 * 用户-医院关联 Repository
 * </p>
 *
 */
public interface UserHospitalRepository extends JpaRepository<UserHospital, Long> {
    /**
     * Derived query: Spring Data builds it from the method name, and it returns an empty list when
     * the user has no links.
     */
    List<UserHospital> findByUserId(Long userId);

    @Modifying
    @Query("DELETE FROM UserHospital uh WHERE uh.user.id = :userId AND uh.hospital.id = :hospitalId")
    void deleteByUserIdAndHospitalId(Long userId, Long hospitalId);
    
    /**
     * 根据医院ID删除所有关联记录
     * 
     * @param hospitalId 医院ID
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("DELETE FROM UserHospital uh WHERE uh.hospital.id = :hospitalId")
    void deleteByHospitalId(@Param("hospitalId") Long hospitalId);
    
    /**
     * 检查用户是否有权限访问该医院
     * 
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @return 如果用户有权限访问则返回true
     */
    @Query("SELECT CASE WHEN COUNT(uh) > 0 THEN true ELSE false END FROM UserHospital uh WHERE uh.user.id = :userId AND uh.hospital.id = :hospitalId")
    boolean existsByUserIdAndHospitalId(Long userId, Long hospitalId);
}
