/*
 * User details returned to clients: id, username, display name, role, the managing user, and the
 * ids of the areas the user can access.
 */
package cn.galvobex.sleep.dto;

import java.util.List;

/**
 * 用户信息
 */
public class UserDto {
    /**
     * Record id of the user.
     */
    private Long id;
    /**
     * Login and display names of the user.
     */
    private String username;
    private String displayName;
    /**
     * Role as a String.
     */
    private String role;
    /**
     * Id and username of the user who manages this user; both may be null.
     */
    private Long managedByUserId;
    private String managedByUsername;
    /**
     * Ids of Hospital records the user can access.
     */
    private List<Long> hospitalIds; // 可访问的区域ID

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Long getManagedByUserId() {
        return managedByUserId;
    }

    public void setManagedByUserId(Long managedByUserId) {
        this.managedByUserId = managedByUserId;
    }

    public String getManagedByUsername() {
        return managedByUsername;
    }

    public void setManagedByUsername(String managedByUsername) {
        this.managedByUsername = managedByUsername;
    }

    public List<Long> getHospitalIds() {
        return hospitalIds;
    }

    public void setHospitalIds(List<Long> hospitalIds) {
        this.hospitalIds = hospitalIds;
    }
}
