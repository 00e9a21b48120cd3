/*
 * Groups data-permission rules for one table and turns them into a single parenthesized SQL
 * condition, in two forms: plain, and with each rule prefixed by a table alias. Rules are joined
 * with "and" when conformAllRule is true, otherwise with "or". Both strings are cached and rebuilt
 * whenever the rule list is replaced or appended through this class's methods; with no rules they
 * stay null. The alias used is tableAlias when non-blank, otherwise tableName plus "_alias", and
 * getDataPrivilegeSqlWithAliasCust can switch the alias and rebuild on demand.
 */
package com.evletix.fsc.mybatis.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>DataPrivilege代表一个数据权限的完整展示类，一般情况下，一个数据权限，可以配置多数规则，
 * 多数规则的集合验证方法可以设置为AND或OR，多数规则的集合可以生成固定的查询/更新语句，
 * 数据权限的作用原理是：针对查询/更新表数据时，自动查询DB判断并并将对应数据库表的查询/更新条件注入，
 * 以保证查询到的数据不是“越权”数据。</p>
 * 
 *
 */
public class DataPrivilege implements Serializable {
	/*
	 * 序列化值
	 */
	private static final long serialVersionUID = 2113941703211428193L;
	
	/*
	 * 数据权限ID
	 */
	private String dataPrivilegeId;
	
	/*
	 * 访问资源URL，对应数据库查询/更新涉及到的URL入口
	 */
	private String apiResourceUrl;
	
	/*
	 * URL的上下文
	 */
	private String apiContextPath;
	
	/*
	 * 访问资源名称
	 */
	private String apiResourceName;
	
	/*
	 * 查询/更新语句涉及到的表名
	 */
	private String tableName;
	
	/*
	 * 查询/更新语句涉及到的表别名
	 */
	private String tableAlias;
	
	/*
	 * 角色码，用于区分该条数据权限应用于哪个角色
	 */
	private String roleCode;
	
	/*
	 * 用户码，用于定制化数据权限场景下，针对“用户”数据进行的权限管控
	 */
	private String userCode;
	
	/*
	 * 可供设置数据权限的字段
	 */
	private List<String> availableFieldNames;
	
	/*
	 * 可供配置当前字段的运算
	 */
	private List<DataPrivilegeOperator> availableOperators;
	
	/*
	 * 数据权限的规则集合
	 */
	private List<DataPrivilegeRule> dataPrivilegeRules;
	
	/*
	 * 是否满足所有数据权限规则，false表示只需满足一条即可
	 */
	private boolean conformAllRule = true;
	
	/*
	 * 由某个数据规则条件合并生成的SQL语句（不包含表别名）
	 */
    private String dataPrivilegeSql;
	
	/*
	 * 由某个数据规则条件合并生成的SQL语句（包含表别名）
	 */
    private String dataPrivilegeSqlWithAlias;

	public String getDataPrivilegeId() {
		return dataPrivilegeId;
	}

	public void setDataPrivilegeId(String dataPrivilegeId) {
		this.dataPrivilegeId = dataPrivilegeId;
	}

	public String getApiResourceUrl() {
		return apiResourceUrl;
	}

	public void setApiResourceUrl(String apiResourceUrl) {
		this.apiResourceUrl = apiResourceUrl;
	}

	public String getApiContextPath() {
		return apiContextPath;
	}

	public void setApiContextPath(String apiContextPath) {
		this.apiContextPath = apiContextPath;
	}

	public String getApiResourceName() {
		return apiResourceName;
	}

	public void setApiResourceName(String apiResourceName) {
		this.apiResourceName = apiResourceName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public List<String> getAvailableFieldNames() {
		return availableFieldNames;
	}

	public void setAvailableFieldNames(List<String> availableFieldNames) {
		this.availableFieldNames = availableFieldNames;
	}
	
	public List<DataPrivilegeOperator> getAvailableOperators() {
		return availableOperators;
	}

	public void setAvailableOperators(List<DataPrivilegeOperator> availableOperators) {
		this.availableOperators = availableOperators;
	}
	
	/**
	 * Lazily creates an empty list so callers never receive null; adding to the returned list
	 * directly does not rebuild the cached SQL strings.
	 */
	public List<DataPrivilegeRule> getDataPrivilegeRules() {
		if(dataPrivilegeRules == null){
			dataPrivilegeRules  = new ArrayList<DataPrivilegeRule>();
		}
		return dataPrivilegeRules;
	}
	
	/**
	 * Replacing the rule list immediately rebuilds both SQL strings; a null or empty list leaves
	 * both null.
	 */
	public void setDataPrivilegeRules(List<DataPrivilegeRule> dataPrivilegeRules) {
		this.dataPrivilegeRules = dataPrivilegeRules;
		refreshDataPrivilegeSql();
	}
	
	/**
	 * Appends one rule and regenerates both cached SQL strings, so each add costs a full rebuild
	 * over all rules.
	 */
	public void addDataPrivilegeRules(DataPrivilegeRule dataPrivilegeRule){
		if(dataPrivilegeRules == null){
			dataPrivilegeRules = new ArrayList<DataPrivilegeRule>();
		}
		dataPrivilegeRules.add(dataPrivilegeRule);
		refreshDataPrivilegeSql();
	}
	
	public boolean isConformAllRule() {
		return conformAllRule;
	}

	/**
	 * Does not reset the cached SQL, so set this before rules are added; otherwise existing
	 * strings keep the previous and/or connector.
	 */
	public void setConformAllRule(boolean conformAllRule) {
		this.conformAllRule = conformAllRule;
	}
	
	/**
	 * Builds on first access; the result stays null when there are no rules, because
	 * initDataPrivilegeSql then assigns nothing.
	 */
	public String getDataPrivilegeSql() {
		if(dataPrivilegeSql == null){
			initDataPrivilegeSql();
		}
		return dataPrivilegeSql;
	}

	public void setDataPrivilegeSql(String dataPrivilegeSql) {
		this.dataPrivilegeSql = dataPrivilegeSql;
	}
	
	/**
	 * Example with rules "dept_id = 5" and "status in('A','B')", alias "t" and conformAllRule
	 * true: plain gives " ( dept_id = 5 and status in('A','B') )" and aliased gives " ( t.dept_id
	 * = 5 and t.status in('A','B') )". With conformAllRule false both use " or ".
	 */
	private void initDataPrivilegeSql(){
		if(dataPrivilegeRules != null && !dataPrivilegeRules.isEmpty()){
			StringBuilder sb = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			sb.append(" ( ");
			sb2.append(" ( ");
			for(int i = 0 ; i < dataPrivilegeRules.size(); i++){
				// The connector goes before every rule except the first, so n rules get n-1
				// connectors.
				if(i > 0){
					sb.append(conformAllRule ? " and " : " or ");
					sb2.append(conformAllRule ? " and " : " or ");
				}
				
				DataPrivilegeRule dataPrivilegeRule = dataPrivilegeRules.get(i);
				sb.append(dataPrivilegeRule.getSql());
				
				// The alias applies only to the whole rule text, so the rule's SQL must begin with
				// its field name, which DataPrivilegeRule.getSql guarantees.
				if(tableAlias!=null && !tableAlias.trim().equals("")){
					sb2.append(tableAlias + "." + dataPrivilegeRule.getSql());
				}else{
					// With a blank alias, a table named "orders" yields "orders_alias.field"; a
					// null tableName yields "null_alias.field".
					sb2.append(tableName + "_alias" + "." + dataPrivilegeRule.getSql());
				}
			}
			sb.append(" )");
			sb2.append(" )");
			dataPrivilegeSql = sb.toString();
			dataPrivilegeSqlWithAlias = sb2.toString();
		}
	}

	/**
	 * Clears both caches before rebuilding, so an empty rule list leaves both strings null instead
	 * of stale.
	 */
	private void refreshDataPrivilegeSql(){
		dataPrivilegeSql = null;
		dataPrivilegeSqlWithAlias = null;
		initDataPrivilegeSql();
	}
	
	public String getDataPrivilegeSqlWithAlias() {
		if(dataPrivilegeSqlWithAlias == null){
			initDataPrivilegeSql();
		}
		return dataPrivilegeSqlWithAlias;
	}
	
	/**
	 * 经由原sql中的tableAlias来获取该DataPrivilege的SqlWithAlias
	 * 
	 * @param tableAlias 表别名
	 * @return 用SQL表达的具体规则内容
	 */
	public String getDataPrivilegeSqlWithAliasCust(String tableAlias){
		// A blank alias falls back to the unaliased SQL and leaves the stored tableAlias
		// untouched.
		if(tableAlias == null || tableAlias.trim().equals("")){
			return getDataPrivilegeSql();
		}else{
			// The given alias is written into this object, so it also affects later calls to
			// getDataPrivilegeSqlWithAlias; it rebuilds only when there is no cached string or the
			// alias changes, e.g. "t" then "o" triggers a rebuild.
			if(dataPrivilegeSqlWithAlias == null){
				this.tableAlias = tableAlias;
				initDataPrivilegeSql();
			}else if(this.tableAlias == null){
				this.tableAlias = tableAlias;
				initDataPrivilegeSql();
			}else if(this.tableAlias != null && !this.tableAlias.equals(tableAlias)){
				this.tableAlias = tableAlias;
				initDataPrivilegeSql();
			}
			return dataPrivilegeSqlWithAlias;
		}
	}

	public void setDataPrivilegeSqlWithAlias(String dataPrivilegeSqlWithAlias) {
		this.dataPrivilegeSqlWithAlias = dataPrivilegeSqlWithAlias;
	}
	
}
