/*
 * Hooks into MyBatis-Plus table initialization. When an entity is set up, this class has the
 * framework build a TpTableInfo. Once that metadata is complete, it registers a BaseResultMap and
 * two SQL fragments, Base_Column_List and Base_Select_By_Entity_Where, in the MyBatis
 * Configuration, all keyed by the mapper namespace. Each fragment is made by filling a small XML
 * template with SQL text taken from TableInfo and parsing it into an XNode, the form MyBatis keeps
 * for sql elements, so mapper XML can include them by id.
 */
package com.evletix.fsc.mybatis.plus.helper;

import com.baomidou.mybatisplus.core.handlers.PostInitTableInfoHandler;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;

/**
 * 数据库参数处理到对象具体方法，向当前 TableInfo 追加 自定义的Sql 处理方法
 *
 */
public class TpPostInitTableInfoHandler implements PostInitTableInfoHandler {

    /**
     * Makes MyBatis-Plus create a TpTableInfo instead of a plain TableInfo for the entity class.
     */
    @Override
    public TableInfo creteTableInfo(Configuration configuration, Class<?> clazz) {
        return new TpTableInfo(configuration, clazz);
    }

    @Override
    public void postTableInfo(TableInfo tableInfo, Configuration configuration) {
        // Every id registered below is prefixed with this namespace, so a namespace
        // com.x.UserMapper yields com.x.UserMapper.Base_Column_List and ids from different mappers
        // do not collide.
        final String namespace = tableInfo.getCurrentNamespace();

        final ResultMap resultMap = createBaseResultMap(tableInfo, configuration);
        // MyBatis keeps result maps in a strict map, so adding a second map with the same id
        // throws.
        configuration.addResultMap(resultMap);

        final XNode allColumnList = baseColumnList(tableInfo);
        configuration.getSqlFragments().put(namespace + ".Base_Column_List", allColumnList);

        final XNode entityWhere = baseSelectByEntityWhere(tableInfo);
        configuration.getSqlFragments().put(namespace + ".Base_Select_By_Entity_Where", entityWhere);
    }


    /**
     * Wraps the table's where-condition SQL in a where element. At runtime MyBatis drops a leading
     * AND or OR inside it, and when every inner condition is skipped it renders nothing.
     */
    private XNode baseSelectByEntityWhere(TableInfo tableInfo) {
        final String sqlTpl =
                "<sql id=\"Base_Select_By_Entity_Where\">\n" +
                        "    <where>\n" +
                        "        {0}\n" +
                        "    </where>\n" +
                        "</sql>\n";

        // 刷选所有列，按照TableFieldInfo的出产初始化进行拼接sql
        final String sqlWhere = tableInfo.getAllSqlWhere(true, false, true, "");

        // The where SQL is passed as an argument rather than as part of the pattern, so its quotes
        // and braces are inserted verbatim.
        final String sqlXml = MessageFormat.format(sqlTpl, sqlWhere);

        // The string is parsed as an XML document, so the inserted SQL must be well-formed XML; a
        // bare less-than sign or ampersand would make parsing fail.
        final XPathParser parser = new XPathParser(sqlXml);
        // Returns the root sql element, the node MyBatis looks up when a mapper includes this
        // fragment.
        return parser.evalNode("/sql");
    }

    private XNode baseColumnList(TableInfo tableInfo) {
        final String sqlTpl =
                "<sql id=\"Base_Column_List\">\n" +
                        "    {0}\n" +
                        "</sql>\n";

        // The table's select column list, dropped as-is into the Base_Column_List fragment.
        final String sqlSelect = tableInfo.getAllSqlSelect();

        final String sqlXml = MessageFormat.format(sqlTpl, sqlSelect);
        final XPathParser parser = new XPathParser(sqlXml);
        return parser.evalNode("/sql");
    }

    /**
     * <p>
     * 构建当前表的 BaseResultMap
     * </p>
     *
     * @param tableInfo   表信息
     * @param configuration
     * @return BaseResultMap
     */
    protected ResultMap createBaseResultMap(TableInfo tableInfo, Configuration configuration) {
        final String id = tableInfo.getCurrentNamespace() + ".BaseResultMap";
        List<ResultMapping> resultMappings = new ArrayList<>();
        // Tables without a primary key get no ID mapping. An entity with no key and no fields ends
        // up with an empty mapping list.
        if (tableInfo.havePK()) {
            // The ID flag tells MyBatis which property identifies a row. getTargetColumn strips
            // escape characters from the key column name so that it matches the returned column
            // label.
            final ResultMapping idMapping = new ResultMapping.Builder(configuration, tableInfo.getKeyProperty(), StringUtils.getTargetColumn(tableInfo.getKeyColumn()),
                    tableInfo.getKeyType())
                    .flags(Collections.singletonList(ResultFlag.ID))
                    .build();
            resultMappings.add(idMapping);
        }
        if (CollectionUtils.isNotEmpty(tableInfo.getFieldList())) {
            tableInfo.getFieldList().stream()
                    .map(field -> createResultMapping(configuration, field))
                    .forEach(resultMappings::add);
        }
        return new ResultMap.Builder(configuration, id, tableInfo.getEntityType(), resultMappings).build();
    }

    /**
     * Builds one field mapping. It sets a jdbcType only when one is declared and is not UNDEFINED,
     * and a type handler only when the field names a concrete handler class.
     */
    protected ResultMapping createResultMapping(final Configuration configuration, TableFieldInfo field) {
        final String property = field.getProperty();
        final String column = field.getColumn();
        final Class<?> type = field.getPropertyType();
        final JdbcType jdbcType = field.getJdbcType();
        final Class<? extends TypeHandler<?>> fieldTypeHandler = field.getTypeHandler();

        final ResultMapping.Builder builder = new ResultMapping.Builder(configuration, property, StringUtils.getTargetColumn(column), type);
        final TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
        if (jdbcType != null && jdbcType != JdbcType.UNDEFINED) {
            builder.jdbcType(jdbcType);
        }

        if (fieldTypeHandler != null && fieldTypeHandler != UnknownTypeHandler.class) {
            // Reuses a handler already registered for that class. Otherwise a new instance is
            // created for the property type and, as noted below, is not registered back.
            TypeHandler<?> typeHandler = registry.getMappingTypeHandler(fieldTypeHandler);
            if (typeHandler == null) {
                typeHandler = registry.getInstance(type, fieldTypeHandler);
                //不缓存
            }
            builder.typeHandler(typeHandler);
        }
        return builder.build();
    }
}
