/*
 * Maps one area to the hospital table. It stores a name, a lowercase code, a sort order and the id
 * of the user who created it, and the database assigns the id.
 */
package cn.galvobex.sleep.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * 医院（区域）实体类
 */
@Entity
@Table(name = "hospital")
public class Hospital {

    /**
     * IDENTITY means the database assigns the id on insert; it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * NOT NULL, up to 100 characters.
     */
    @Column(name = "name", nullable = false, length = 100)
    private String name;

    /**
     * NOT NULL, up to 50 characters; no unique constraint is declared on this column.
     */
    @Column(name = "code", nullable = false, length = 50)
    private String code; // 区域编码（小写）

    /**
     * A new instance starts at 0, so it is never null unless set to null.
     */
    @Column(name = "sort_order")
    private Integer sortOrder = 0;

    /**
     * Null for default areas, which have no creator.
     */
    @Column(name = "created_by_user_id")
    private Long createdByUserId; // 创建者用户ID，默认区域为空

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Long getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(Long createdByUserId) {
        this.createdByUserId = createdByUserId;
    }
}
