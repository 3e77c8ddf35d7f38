/*
 * Request body for creating a user: username, password, display name and requested role.
 */
package cn.galvobex.sleep.dto;

/**
 * 创建用户请求
 */
public class RegisterRequest {
    /**
     * Login name for the new user.
     */
    private String username;
    /**
     * Carried as plain text in the request.
     */
    private String password;
    /**
     * Name shown for the user.
     */
    private String displayName;
    /**
     * A free String; this class does not restrict it to the two listed roles.
     */
    private String role; // USER 或 VIEWER

    // Getters and Setters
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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
