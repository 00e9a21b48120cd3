/*
 * Two value types for data privilege rules; each constant's valueType string equals its own name.
 */
package com.evletix.fsc.mybatis.base;

/**
 * <p>数据权限规则值的类型：Number按数值拼接，Default按字符串拼接</p>
 */
public enum DataPrivilegeRuleValueType {

	Default("Default"),
	Number("Number"),
	;

	private String valueType;

	private DataPrivilegeRuleValueType(String valueType){
		this.valueType = valueType;
	}

	public String getValueType() {
		return valueType;
	}
}
