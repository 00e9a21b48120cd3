/*
 * Entity mapped to table t_fsc_plus, with a factory that fills the three data columns and leaves
 * id to the database.
 */
package com.evletix.fsc.test.plus;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Getter;
import lombok.Setter;

/**
 * 测试实体(t_fsc_plus)
 */
@Getter
@Setter
@TableName("t_fsc_plus")
public class PlusDemo {

    /**
     * The database assigns the id on insert; the tests read getId() after save.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String name;
    private String orgCode;
    private Integer amount;

    public static PlusDemo of(String name, String orgCode, Integer amount) {
        PlusDemo demo = new PlusDemo();
        demo.setName(name);
        demo.setOrgCode(orgCode);
        demo.setAmount(amount);
        return demo;
    }
}
