/*
 * Describes one area with its id, name, code and sort order, and can optionally carry that area's
 * bed settings. The constructor sets the four scalar fields; beds stays null until setBeds is
 * called.
 */
package cn.galvobex.sleep.dto;

import java.util.List;

/**
 * 医院（区域），可附带床位配置
 */
public class HospitalDto {
    /**
     * Identity and ordering fields, set through the constructor.
     */
    private Long id;
    private String name;
    private String code;
    private Integer sortOrder;
    /**
     * Null unless beds are attached, so callers must tell "no beds loaded" apart from an empty
     * list.
     */
    private List<BedConfigDto> beds;

    /**
     * There is no no-argument constructor; every instance must be created with these four values.
     */
    public HospitalDto(Long id, String name, String code, Integer sortOrder) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.sortOrder = sortOrder;
    }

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

    public List<BedConfigDto> getBeds() {
        return beds;
    }

    public void setBeds(List<BedConfigDto> beds) {
        this.beds = beds;
    }
}
