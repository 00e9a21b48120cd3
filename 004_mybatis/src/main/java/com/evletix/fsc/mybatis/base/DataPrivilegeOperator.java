/*
 * Lists the comparison kinds a data-permission rule may use, each pairing an English label, a
 * Chinese label and the text DataPrivilegeRule copies into its operator field and writes into SQL.
 * There are fourteen constants; all but the last two carry real SQL operator text.
 */
package com.evletix.fsc.mybatis.base;

/**
 * <p>DataPrivilegeOperator封装数据权限的所有运算符</p>
 * 
 *
 */
public enum DataPrivilegeOperator {
	
	IsNull("IsNull","为空","is null"),
	IsNotNull("IsNotNull","不为空","is not null"),
	EqualTo("EqualTo","等于","="),
	NotEqualTo("NotEqualTo","不等于","<>"),
	GreaterThan("GreaterThan","大于",">"),
	GreaterThanOrEqualTo("GreaterThanOrEqualTo","大于或等于",">="),
	LessThan("LessThan","小于","<"),
	LessThanOrEqualTo("LessThanOrEqualTo","小于或等于","<="),
	Between("Between","在某范围内","between"),
	NotBetween("NotBetween","不在某范围内","not between"),
	In("In","包含","in"),
	NotIn("NotIn","不包含","not in"),
	/**
	 * These two carry their own names rather than SQL; DataPrivilegeRule.initSql recognizes them
	 * and writes "like" with a trailing or leading % wildcard.
	 */
	WithPrefix("WithPrefix","以某值为前缀","WithPrefix"),
	WithSuffix("WithSuffix","以某值为后缀","WithSuffix"),
	;
	
	/*
	 * 英文描述
	 */
	private String operatorDescEN;
	
	/*
	 * 中文描述
	 */
	private String operatorDescCN;
	
	/*
	 * sql运算符
	 */
	private String operator;

	private DataPrivilegeOperator(String operatorDescEN,String operatorDescCN,String operator){
		this.operatorDescEN = operatorDescEN;
		this.operatorDescCN = operatorDescCN;
		this.operator = operator;
	}
	
	public String getOperatorDescEN() {
		return operatorDescEN;
	}

	/**
	 * Enum constants are single shared instances, so these setters change the value for every user
	 * of the constant in the JVM, including rules built afterwards.
	 */
	public void setOperatorDescEN(String operatorDescEN) {
		this.operatorDescEN = operatorDescEN;
	}

	public String getOperatorDescCN() {
		return operatorDescCN;
	}

	public void setOperatorDescCN(String operatorDescCN) {
		this.operatorDescCN = operatorDescCN;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
	
}
