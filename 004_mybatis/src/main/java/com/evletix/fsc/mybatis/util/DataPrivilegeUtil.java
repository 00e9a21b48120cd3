/*
 * Rebuilds and reads one user's data-privilege rules in a Redis hash keyed "DataPrivilegeRule:"
 * plus the user code. The refresh deletes that key and queries the user's power entries, joined to
 * factor fields and valid factors. It groups the rows by entity code into DataPrivilege objects,
 * writes one hash field per lower-cased table name and sets a 12-hour expiry.
 * getDataPrivilegeByUserCode reads every value of that hash back. Between the delete and the
 * writes, and after expiry until the next refresh, readers get null.
 */
package com.evletix.fsc.mybatis.util;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.core.util.SequenceUtil;
import com.evletix.fsc.mybatis.base.DataPrivilege;
import com.evletix.fsc.mybatis.base.DataPrivilegeOperator;
import com.evletix.fsc.mybatis.base.DataPrivilegeRule;
import com.evletix.fsc.mybatis.base.DataPrivilegeRuleValueType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.Assert;

public class DataPrivilegeUtil {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private JdbcTemplate jdbcTemplate;

    private RedisTemplate<String, Object> jsonRedisTemplate;

    public DataPrivilegeUtil(JdbcTemplate jdbcTemplate, RedisTemplate<String, Object> jsonRedisTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.jsonRedisTemplate = jsonRedisTemplate;
    }

    /**
     * When called through a Spring proxy with async enabled, the caller returns at once and never
     * sees exceptions thrown here.
     */
    @Async
    public void refreshDataPrivilegeToRedis(String userCode) {
        // Null, empty and whitespace-only codes are rejected.
        Assert.hasText(userCode, "Usercode cannot be null!");

        // Deleting first stops rules removed from the database from surviving. If the query
        // returns no rows, the key stays deleted and nothing is rewritten.
        if (jsonRedisTemplate.hasKey("DataPrivilegeRule:" + userCode)) {
            jsonRedisTemplate.delete("DataPrivilegeRule:" + userCode);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT sff.field_code,sup.data_oper,sup.data_value,sf.data_type,sff.entity_code FROM ");
        sb.append("saa_user_power sup, saa_factor_field sff, saa_factor sf WHERE ");
        sb.append("sup.factor_code = sff.factor_code ");
        sb.append("and sff.factor_code = sf.factor_code ");
        sb.append("and sup.user_code = ? ");
        sb.append("and sf.validind = '1' ");

        String getRoleSql = sb.toString();
        LOG.debug("DataPrivilegeUtil getRoleSql: " + getRoleSql);
        List<Map<String,Object>> saaConfigList = jdbcTemplate.queryForList(getRoleSql, userCode);
        LOG.debug("DataPrivilegeUtil saaConfigList: " + JSON.toJSONString(saaConfigList));
        if(saaConfigList != null && !saaConfigList.isEmpty()){
            Map<String, DataPrivilege> dataPrivilegeMap = new HashMap<>();

            for(Map<String,Object> saaConfig:saaConfigList){
                String tableName = (String) saaConfig.get("entity_code");
                String fieldName = (String) saaConfig.get("field_code");
                // For example, "A,B,C" gives three values, while a null column stays null.
                String[] values = saaConfig.get("data_value") != null ? ((String) saaConfig.get("data_value")).split(",") : null;
                // valueOf throws IllegalArgumentException for a name that is not an enum constant,
                // which ends the refresh after the key was already deleted.
                DataPrivilegeOperator operator = saaConfig.get("data_oper") != null ? DataPrivilegeOperator.valueOf((String) saaConfig.get("data_oper")) : null;
                // A missing data type falls back to Default.
                DataPrivilegeRuleValueType valueType = saaConfig.get("data_type") != null ? DataPrivilegeRuleValueType.valueOf((String) saaConfig.get("data_type")) : DataPrivilegeRuleValueType.Default;

                DataPrivilege dataPrivilege = null;
                // The first row for a table creates its DataPrivilege, with a new "DP" id and
                // conformAllRule set to true, and later rows append rules to it. For example, rows
                // for t1, t1 and t2 give two objects, the first holding two rules.
                if(dataPrivilegeMap.containsKey(tableName)){
                    dataPrivilege = dataPrivilegeMap.get(tableName);
                }else{
                    dataPrivilege = new DataPrivilege();

                    String dataPrivilegeId = SequenceUtil.createSeqNo("DP");
                    dataPrivilege.setDataPrivilegeId(dataPrivilegeId);
                    dataPrivilege.setTableName(tableName);
                    dataPrivilege.setUserCode(userCode);
                    dataPrivilege.setConformAllRule(true);
                }

                DataPrivilegeRule dataPrivilegeRule = new DataPrivilegeRule(tableName, fieldName, operator, values, valueType);

                dataPrivilege.addDataPrivilegeRules(dataPrivilegeRule);
                dataPrivilegeMap.put(tableName, dataPrivilege);
            }

            if(!dataPrivilegeMap.isEmpty()){

                for(Map.Entry<String, DataPrivilege> entry : dataPrivilegeMap.entrySet()){
                    // Hash fields are lower-cased table names, so tables whose names differ only
                    // in case end up in the same field and the last one written wins.
                    jsonRedisTemplate.opsForHash().put("DataPrivilegeRule:" + userCode, entry.getKey().toLowerCase(), entry.getValue());
                }
                // The expiry is set only after all fields are written, and it applies to the whole
                // hash.
                jsonRedisTemplate.expire("DataPrivilegeRule:" + userCode, 12L, TimeUnit.HOURS);
                LOG.debug("DataPrivilegeUtil refreshDataPrivilegeToRedis finished! DataPrivilege size: {}", dataPrivilegeMap.size());
            }else{
                LOG.debug("DataPrivilegeUtil refreshDataPrivilegeToRedis finished! DataPrivilege is Empty!");
            }
            dataPrivilegeMap.clear();
            dataPrivilegeMap = null;
        }
    }

    public List<DataPrivilege> getDataPrivilegeByUserCode(String userCode) {
        List<Object> result = null;
        try {
            // Exceptions are logged and treated as no result.
            result = jsonRedisTemplate.opsForHash().values("DataPrivilegeRule:" + userCode);
        } catch (Exception e) {
            LOG.error(e.getLocalizedMessage());
        }
        // A missing or empty hash gives null rather than an empty list. The values are cast
        // unchecked, so their element types depend on how the template deserialized them.
        return (result != null && !result.isEmpty()) ? (List) result : null;
    }
}
