package cn.galvobex.sleep.repository;

import cn.galvobex.sleep.entity.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * <p>
 * 用户 Repository
 * </p>
 *
 */
public interface UserRepository extends JpaRepository<User, Long> {
    Optional<User> findByUsername(String username);

    boolean existsByUsername(String username);
    
    /**
     * 查找指定角色的所有用户
     * 
     * @param role 用户角色
     * @return 用户列表
     */
    List<User> findByRoleOrderByIdAsc(User.Role role);
    
    /**
     * 查找指定角色和管理员ID的用户列表
     * 
     * @param role 用户角色
     * @param managedByUserId 管理员用户ID
     * @return 用户列表
     */
    List<User> findByRoleAndManagedByUserIdOrderByIdAsc(User.Role role, Long managedByUserId);
}
