/*
 * Represents one data-permission condition on a field and renders it as a SQL fragment such as
 * "amount > 100". The five-argument constructor classifies the rule by operator and value count
 * into exactly one of noValue, listValue, singleValue or betweenValue, throwing for combinations
 * that fit none. getSql builds the fragment once from those flags, validating numeric values and
 * escaping quotes in text values, and caches it. Setters do not clear the cache or recompute the
 * flags, so all fields must be final before the first getSql.
 */
package com.evletix.fsc.mybatis.base;

import com.evletix.fsc.core.exception.TpcloudException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.EnumSet;

/**
 *
 * <p>一个数据权限可以配置多数规则，通过拆解多数规则成sql语句，可以构造一条具体规则+参数sql的管控条件</p>
 * <p>此处的DataPrivilegeRule代表的是一条规则表达</p>
 * 
 *
 */
public class DataPrivilegeRule implements Serializable {

	/*
	 * 序列化值
	 */
	private static final long serialVersionUID = -275537605562491584L;
	
	/*
	 * 表名
	 */
	private String tableName;
	
	/*
	 * 字段名
	 */
	private String fieldName;
	
	/*
	 * 规则运算符
	 */
	private String operator;
	
	/*
	 * 规则值,若operator为Between或NotBetween,则values的length必须为2;
	 * 若operator为In或NotIn,则values数组没有长度限制
	 */
	private String[] values;
	
	/*
	 * 规则的值类型
	 */
	private String valueType;
	
	/*
	 * 规则转化的Sql语句
	 */
	private String sql;
	
	/*
	 * 此规则判断仅针对字段,没有条件值.
	 * 比如:isNull,isNotNull.
	 */
	private boolean noValue;
	
	/*
	 * 在operator为IsNull,IsNotNull时,noValue视为true,若为单一条件值,则此处为true.
	 * 比如:<,>,=等
	 */
	private boolean singleValue;
	
	/*
	 * between,not between时,此处为true
	 */
	private boolean betweenValue;
	
	/*
	 * in,not in时,此处为true
	 */
	private boolean listValue;
	
	public boolean isNoValue() {
		return noValue;
	}

	public boolean isSingleValue() {
		return singleValue;
	}

	public boolean isBetweenValue() {
		return betweenValue;
	}

	public boolean isListValue() {
		return listValue;
	}

	/**
	 * Leaves every flag false, so initSql emits only the field and operator unless the flags and
	 * values are set through the setters.
	 */
	public DataPrivilegeRule(){}
	
	/**
	 *
	 * <p>没有规则值的配置</p>
	 *
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @param operator 规则运算符
	 */
	public DataPrivilegeRule(String tableName, String fieldName,
			DataPrivilegeOperator operator) {
		// Used for operators that take no value such as IsNull; noValue makes initSql emit e.g.
		// "deleted is null".
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.operator = operator.getOperator();
		this.valueType = DataPrivilegeRuleValueType.Default.getValueType();
		this.noValue = true;
	}
	
	/**
	 *
	 * <p>有规则值的配置</p>
	 *
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @param operator 规则的运算符
	 * @param values 规则的值
	 * @param valueType 值类型
	 */
	public DataPrivilegeRule(String tableName, String fieldName,
			DataPrivilegeOperator operator, String[] values,
			DataPrivilegeRuleValueType valueType) {
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.operator = operator.getOperator();
		this.values = values;
		this.valueType = valueType.getValueType();
		
		// Checks run in order: null or empty values with IsNull/IsNotNull give noValue; In/NotIn
		// give listValue for any count; one value with another non-range operator gives
		// singleValue; two values with Between/NotBetween give betweenValue. Anything else, such
		// as EqualTo with two values, throws with code "0014", and a null array reaching the
		// length checks raises NullPointerException.
		if((values == null || values.length == 0)
				&&(operator.equals(DataPrivilegeOperator.IsNull)
				|| operator.equals(DataPrivilegeOperator.IsNotNull))){
			this.noValue = true;
		}else if((operator.equals(DataPrivilegeOperator.In)
				|| operator.equals(DataPrivilegeOperator.NotIn))){
			// An empty In list passes here; it is rejected later, when initSql runs.
			this.listValue = true;
		}else if(values.length == 1 && !EnumSet.of(DataPrivilegeOperator.Between, DataPrivilegeOperator.NotBetween,
				DataPrivilegeOperator.IsNull, DataPrivilegeOperator.IsNotNull).contains(operator)){
			this.singleValue = true;
		}else if(values.length == 2
				&&(operator.equals(DataPrivilegeOperator.Between)
				|| operator.equals(DataPrivilegeOperator.NotBetween))){
			this.betweenValue = true;
		}else{
			//报错,抛异常
			throw new TpcloudException("Error in creating DataPrivilegeRule, reason: values length is "
					+ values.length 
					+ ", but operator is " + operator.getOperator(), "0014");
		}
	}
	
	/**
	 * Computed once and cached, so later changes to field, operator or values are not reflected
	 * unless setSql(null) is called first.
	 */
	public String getSql() {
		if(sql == null){
			initSql();
		}
		return sql;
	}
	
	// 转义字符串值中的单引号，防止拼接进sql后破坏语句
	private static String escapeValue(String value){
		// Doubling single quotes keeps a text value inside its literal, e.g. O'Neil becomes
		// O''Neil and renders as 'O''Neil'.
		return value == null ? null : value.replace("'", "''");
	}
	
	// 数值类型的规则值必须是合法数字
	private static String numberValue(String value){
		// Returns the trimmed text, so " 42 " is written as 42; parsing as BigDecimal accepts
		// forms like 1.5 and 1e3 and rejects anything else with code "0014".
		if(value == null){
			return null;
		}
		String trimmed = value.trim();
		try{
			new BigDecimal(trimmed);
		}catch(NumberFormatException e){
			throw new TpcloudException("Error in creating DataPrivilegeRule sql, reason: value is not a number", "0014");
		}
		return trimmed;
	}
	
	/**
	 * Examples: Number GreaterThan {"100"} gives "amount > 100"; text WithPrefix {"ab"} gives
	 * "name like 'ab%'"; WithSuffix gives "'%ab'"; Number In {"1","2"} gives "id in(1,2)"; text
	 * Between {"a","m"} gives "code between 'a' and 'm'".
	 */
	private void initSql(){
		StringBuilder sb = new StringBuilder();
		// 前缀、后缀运算以like实现
		boolean prefix = DataPrivilegeOperator.WithPrefix.getOperator().equals(operator);
		boolean suffix = DataPrivilegeOperator.WithSuffix.getOperator().equals(operator);
		sb.append(fieldName);
		sb.append(" ");
		// Prefix and suffix matching become "like"; every other operator text is written as
		// stored.
		sb.append(prefix || suffix ? "like" : operator);
		if(!noValue){
			if(singleValue){
				// Only the Number value type yields unquoted, validated values; any other type is
				// quoted and escaped as text.
				if(valueType.equals(DataPrivilegeRuleValueType.Number.getValueType())){
					sb.append(" " + numberValue(values[0]));
				}else{
					// The % is placed opposite to the name: a suffix match needs the wildcard in
					// front, a prefix match needs it behind.
					sb.append(" '" + (suffix ? "%" : "") + escapeValue(values[0]) + (prefix ? "%" : "") + "'");
				}
			}else if(betweenValue){
				if(valueType.equals(DataPrivilegeRuleValueType.Number.getValueType())){
					sb.append(" " + numberValue(values[0]) + " and " + numberValue(values[1]));
				}else{
					sb.append(" '" + escapeValue(values[0]) + "' and '" + escapeValue(values[1]) + "'");
				}
			}else if(listValue){
				// Guards the In/NotIn case, where the constructor accepts any length, so an empty
				// list fails here with code "0014" instead of producing "in()".
				if(values == null || values.length == 0){
					throw new TpcloudException("Error in creating DataPrivilegeRule sql, reason: no values, but operator is " + operator, "0014");
				}
				sb.append("(");
				if(valueType.equals(DataPrivilegeRuleValueType.Number.getValueType())){
					for(String v : values){
						sb.append(numberValue(v) + ",");
					}
					// Removes the comma left after the last value; the list is known to be
					// non-empty, so this is always a comma.
					sb.deleteCharAt(sb.length() - 1);
				}else{
					for(String v : values){
						sb.append("'" + escapeValue(v) + "',");
					}
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append(")");
			}
		}
		sql = sb.toString();
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(DataPrivilegeOperator operator) {
		this.operator = operator.getOperator();
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(DataPrivilegeRuleValueType valueType) {
		this.valueType = valueType.getValueType();
	}

	/**
	 * Changing a flag after getSql has run has no effect on the cached SQL.
	 */
	public void setNoValue(boolean noValue) {
		this.noValue = noValue;
	}

	public void setSingleValue(boolean singleValue) {
		this.singleValue = singleValue;
	}

	public void setBetweenValue(boolean betweenValue) {
		this.betweenValue = betweenValue;
	}

	public void setListValue(boolean listValue) {
		this.listValue = listValue;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}
	
	
}
