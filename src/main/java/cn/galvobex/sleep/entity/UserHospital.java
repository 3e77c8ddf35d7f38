/*
 * Join entity that links one User to one Hospital under its own generated id. Both sides are
 * required many-to-one references fetched lazily, so a user gains access to several hospitals
 * through several rows.
 */
package cn.galvobex.sleep.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * 用户-医院关联实体类（用户可访问的区域）
 * 重新分配时先删后插，故 (user_id, hospital_id) 不设唯一约束
 */
@Entity
@Table(name = "user_hospital")
public class UserHospital {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * With LAZY fetching, getUser may return an uninitialized proxy. Reading its fields after the
     * persistence context closes can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * This side is lazy as well, and hospital_id is not nullable, so a row cannot be persisted
     * without a hospital set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "hospital_id", nullable = false)
    private Hospital hospital;

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Hospital getHospital() {
        return hospital;
    }

    public void setHospital(Hospital hospital) {
        this.hospital = hospital;
    }
}
