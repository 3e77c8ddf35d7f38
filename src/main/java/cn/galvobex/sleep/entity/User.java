/*
 * JPA entity for the user table. The database assigns the id through an identity column, and the
 * role is stored by its enum name with USER as the default. The managing user is kept as a bare id
 * column rather than as a mapped relation.
 */
package cn.galvobex.sleep.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * 用户实体类
 */
@Entity
@Table(name = "user")
public class User {

    /** 角色：管理员 / 普通用户 / 低级用户 */
    public enum Role {
        /**
         * The role is persisted with EnumType.STRING, so renaming a constant orphans existing
         * rows, while reordering the constants is harmless.
         */
        ADMIN, USER, VIEWER
    }

    /**
     * The id stays null until the entity is persisted. The IDENTITY strategy makes the provider
     * insert the row at persist time to obtain the key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "username", nullable = false, length = 50)
    private String username;

    @Column(name = "password", nullable = false)
    private String password; // BCrypt 密文

    @Column(name = "display_name", length = 50)
    private String displayName;

    @Enumerated(EnumType.STRING)
    @Column(name = "role", nullable = false, length = 20)
    private Role role = Role.USER;

    @Column(name = "managed_by_user_id")
    private Long managedByUserId; // 创建该低级用户的普通用户ID

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Long getManagedByUserId() {
        return managedByUserId;
    }

    public void setManagedByUserId(Long managedByUserId) {
        this.managedByUserId = managedByUserId;
    }
}
