/*
 * TableInfo subclass adding no behavior; its constructor just forwards configuration and entity
 * class.
 */
package com.evletix.fsc.mybatis.plus.helper;

import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.session.Configuration;

public class TpTableInfo extends TableInfo {

    public TpTableInfo(Configuration configuration, Class<?> clazz) {
        super(configuration, clazz);
    }

}
