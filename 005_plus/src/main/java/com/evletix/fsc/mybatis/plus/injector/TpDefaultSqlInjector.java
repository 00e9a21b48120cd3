/*
 * Extends the default MyBatis-Plus SQL injector so each mapper it builds gets the standard
 * statements plus one extra batch-insert statement.
 */
package com.evletix.fsc.mybatis.plus.injector;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;

import java.util.List;

public class TpDefaultSqlInjector extends DefaultSqlInjector {

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass, TableInfo tableInfo) {
        // Starting from the parent's list keeps every default statement; the batch insert is
        // appended, not substituted.
        List<AbstractMethod> baseMethodList = super.getMethodList(mapperClass, tableInfo);

        // batch insert mapped as "saveList", taking every column
        baseMethodList.add(new InsertBatchSomeColumn("saveList", (v) -> true));
        return baseMethodList;
    }

}
