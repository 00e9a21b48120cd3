/*
 * Entity for t_fsc_demo with Lombok accessors; of() fills only name, orgCode and amount, leaving
 * id, version and the four audit fields for the persistence layer to set.
 */
package com.evletix.fsc.test.mybatis;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 测试实体(t_fsc_demo)
 */
@Getter
@Setter
public class Demo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String orgCode;
    private BigDecimal amount;
    private Integer version;
    private String createBy;
    private Date createDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;

    /**
     * BigDecimal.valueOf(int) gives scale 0, while the tests read amounts back with scale 2.
     */
    public static Demo of(String name, String orgCode, int amount) {
        Demo demo = new Demo();
        demo.setName(name);
        demo.setOrgCode(orgCode);
        demo.setAmount(BigDecimal.valueOf(amount));
        return demo;
    }
}
