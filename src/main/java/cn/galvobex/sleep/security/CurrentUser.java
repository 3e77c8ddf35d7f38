/*
 * Snapshots a User's id and role name so the security layer no longer holds the entity.
 */
package cn.galvobex.sleep.security;

import cn.galvobex.sleep.entity.User;

/**
 * 当前登录用户：调用方登录后作为 principal 放入 SecurityContextHolder
 */
public class CurrentUser {
    private final Long id;
    private final String role;

    public CurrentUser(User user) {
        this.id = user.getId();
        // This throws if the role is null. Later role changes on the User are not reflected here.
        this.role = user.getRole().name();
    }

    public Long getId() {
        return id;
    }

    /** 角色名：ADMIN / USER / VIEWER */
    public String getRole() {
        return role;
    }
}
