/*
 * Each query's SQL is taken from the MappedStatement and passed through addDataPrivilege. If no
 * Pageable is found, addSort runs next. SQL that comes out unchanged goes on as the original call,
 * with only the row bound adjusted. Changed SQL is run again through the executor with a copied
 * BoundSql. When a Pageable is present, an optional count runs on the transaction's JDBC
 * connection before the page query, all inside a tracing span. The properties, tracer and LOG
 * fields are inherited, and the dialect and Redis template come through setters. All SQL parsing
 * is textual, finding keywords outside parentheses.
 */
package com.evletix.fsc.mybatis.plugin;

import brave.Span;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.fsc.core.util.SessionUtil;
import com.evletix.fsc.mybatis.base.DataPrivilege;
import com.evletix.fsc.mybatis.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.core.Ordered;
import org.springframework.data.domain.Sort;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 查询拦截器：数据权限条件注入、Sort排序、Pageable分页(计数及分页sql由Dialect生成，结果为Page)、
 * 非分页查询最多取maxFetchSize条
 */
@Intercepts({
		// Only the four-argument query overload is matched. The six-argument overload used by
		// query() below goes to inv.getTarget().
		@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class MybatisPageableInterceptor extends BaseMybatisInterceptor implements Ordered {

	public static final int ORDER = 10000;

	// Combined with the user code to form the Redis hash key, for example "DataPrivilegeRule:u9".
	// Its fields are lowercase table names.
	public static final String DATA_PRIVILEGE_KEY = "DataPrivilegeRule:";

	/** from/join后的表名及别名 */
	private static final Pattern TABLE_PATTERN = Pattern.compile("\\b(?:from|join)\\s+([\\w.]+)(?:\\s+(?:as\\s+)?(\\w+))?", Pattern.CASE_INSENSITIVE);

	// A sort property may hold only word characters and dots: "t.create_time" passes, while
	// anything with spaces, commas or brackets fails.
	private static final Pattern SORT_PROPERTY_PATTERN = Pattern.compile("[\\w.]+");

	// Words the table pattern can wrongly capture as an alias. In "from t_user where", for
	// example, "where" would be taken as the alias.
	private static final Set<String> KEYWORDS = Set.of("where", "left", "right", "inner", "outer", "full", "cross",
			"natural", "join", "on", "group", "order", "limit", "offset", "fetch", "having", "union", "for");

	// Clauses that end the body of a WHERE, so a new condition goes in front of them.
	private static final String[] CLAUSES_AFTER_WHERE = {"group by", "having", "order by", "limit", "offset", "fetch", "union", "for update"};

	private final AntPathMatcher pathMatcher = new AntPathMatcher();

	private Dialect dialect;

	private RedisTemplate<String, Object> jsonRedisTemplate;

	@Override
	public Object intercept(Invocation inv) throws Throwable {
		Object[] args = inv.getArgs();
		MappedStatement ms = (MappedStatement) args[MAPPED_STATEMENT_INDEX];
		Object parameter = args[PARAMETER_INDEX];
		RowBounds rowBounds = (RowBounds) args[ROWBOUNDS_INDEX];
		// RowBounds.DEFAULT is compared by identity, so explicit bounds from the caller are kept.
		// A maxFetchSize of 0 or less turns the cap off, while 500 gives RowBounds(0, 500). The
		// paged branch below does not use this bound.
		if (rowBounds == RowBounds.DEFAULT && properties.getMaxFetchSize() > 0) {
			rowBounds = new RowBounds(0, properties.getMaxFetchSize());
		}
		Pageable pageable = findParameter(parameter, Pageable.class);
		// When a Pageable is present, its own sort wins and any separate Sort parameter is
		// ignored.
		Sort sort = pageable != null ? pageable.getSort() : findParameter(parameter, Sort.class);
		BoundSql boundSql = ms.getBoundSql(parameter);
		String sql = addDataPrivilege(ms.getId(), boundSql.getSql());
		if (pageable == null) {
			sql = addSort(sql, sort);
			// This is a plain string comparison. Any rewrite, even one that only collapses
			// whitespace, sends the query down the rewritten path.
			if (sql.equals(boundSql.getSql())) {
				args[ROWBOUNDS_INDEX] = rowBounds;
				return inv.proceed();
			}
			// The rewritten non-paged query still carries the maxFetchSize bound.
			return query(inv, ms, parameter, rowBounds, boundSql, sql);
		}
		String id = ms.getId();
		// The span name drops everything up to and including "dao.": "com.x.dao.UserDao.find"
		// becomes "UserDao.find".
		Span span = tracer.nextSpan().name(id.replaceFirst(".*dao\\.", ""));
		span.remoteServiceName("Mybatis");
		span.kind(Span.Kind.CLIENT);
		span.tag("daoMethod", id);
		span.start();
		try {
			// The count runs on the SQL before sorting, so it carries no added ORDER BY. Without
			// counting, the total is -1.
			long total = pageable.isCount() ? count((Executor) inv.getTarget(), ms, parameter, boundSql, sql) : -1L;
			String pageSql = dialect.getLimitString(addSort(sql, sort), pageable.getOffset(), pageable.getPageSize());
			// The page SQL already limits the rows, so default bounds keep the fetch cap from
			// applying.
			List<Object> content = query(inv, ms, parameter, RowBounds.DEFAULT, boundSql, pageSql);
			LOG.debug("Pageable query {}, total: {}, page size: {}", id, total, content.size());
			// 声明返回Page的mapper方法通过selectOne取得结果
			return Collections.singletonList(new Page<>(content, pageable, total));
		} finally {
			// Runs whether the count or the query succeeds or throws.
			span.finish();
		}
	}

	@SuppressWarnings("unchecked")
	private <E> E findParameter(Object parameter, Class<E> type) {
		// The Pageable or Sort may be the parameter itself, or a value in MyBatis's parameter map
		// when there are several arguments. In that case the first match in iteration order is
		// used.
		if (type.isInstance(parameter)) {
			return (E) parameter;
		}
		if (parameter instanceof Map<?, ?> map) {
			for (Object value : map.values()) {
				if (type.isInstance(value)) {
					return (E) value;
				}
			}
		}
		return null;
	}

	private List<Object> query(Invocation inv, MappedStatement ms, Object parameter, RowBounds rowBounds,
							   BoundSql boundSql, String sql) throws Exception {
		Executor executor = (Executor) inv.getTarget();
		BoundSql newBoundSql = copyBoundSql(ms, boundSql, sql);
		// The original ResultHandler is passed on. The cache key is built from the rewritten
		// BoundSql, so rewritten SQL does not share cache entries with the original text.
		return executor.query(ms, parameter, rowBounds, (ResultHandler<?>) inv.getArgs()[3],
				executor.createCacheKey(ms, parameter, rowBounds, newBoundSql), newBoundSql);
	}

	private long count(Executor executor, MappedStatement ms, Object parameter, BoundSql boundSql, String sql) throws Exception {
		String countSql = dialect.getCountString(sql);
		BoundSql countBoundSql = copyBoundSql(ms, boundSql, countSql);
		// The connection belongs to the executor's transaction and is not closed here. Only the
		// statement and result set are closed.
		Connection connection = executor.getTransaction().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(countSql)) {
			// Wrapping only adds text around the SQL, so the placeholders stay in the same order
			// and the original mappings bind them.
			new DefaultParameterHandler(ms, parameter, countBoundSql).setParameters(ps);
			try (ResultSet rs = ps.executeQuery()) {
				// A count query that returns no row gives 0.
				return rs.next() ? rs.getLong(1) : 0L;
			}
		}
	}

	private BoundSql copyBoundSql(MappedStatement ms, BoundSql boundSql, String sql) {
		// The mappings are shared. Additional parameters, such as foreach items, are copied under
		// the root name of each mapping's property: "__frch_item_0.id" is looked up as
		// "__frch_item_0".
		BoundSql newBoundSql = new BoundSql(ms.getConfiguration(), sql, boundSql.getParameterMappings(), boundSql.getParameterObject());
		for (ParameterMapping mapping : boundSql.getParameterMappings()) {
			String name = new PropertyTokenizer(mapping.getProperty()).getName();
			if (boundSql.hasAdditionalParameter(name)) {
				newBoundSql.setAdditionalParameter(name, boundSql.getAdditionalParameter(name));
			}
		}
		return newBoundSql;
	}

	private String addSort(String sql, Sort sort) {
		if (sort == null || sort.isUnsorted()) {
			return sql;
		}
		List<String> orders = new ArrayList<>();
		for (Sort.Order order : sort) {
			// Every property is checked before any text is joined, so one bad property rejects the
			// whole sort with code 0001.
			if (!SORT_PROPERTY_PATTERN.matcher(order.getProperty()).matches()) {
				throw new TpcloudException("Invalid sort property: " + order.getProperty(), "0001");
			}
			orders.add(order.getProperty() + (order.isAscending() ? " asc" : " desc"));
		}
		String orderBy = String.join(", ", orders);
		// 排序加在limit、offset、fetch及行锁子句之前
		String flat = sql.replaceAll("\\s+", " ").trim();
		// Indexes found in the lowercase copy are used to cut the collapsed SQL.
		String lower = flat.toLowerCase();
		// In "select * from t limit 10", end stops at "limit", leaving "select * from t" as the
		// head.
		int end = firstClauseAtTopLevel(lower, "limit", "offset", "fetch", "for update");
		String head = flat.substring(0, end).trim();
		// An existing top-level ORDER BY gets the new orders after a comma: "... order by a" with
		// b descending becomes "... order by a, b desc limit 10".
		return ((indexAtTopLevel(lower, "order by") >= 0 ? head + ", " : head + " order by ") + orderBy + " " + flat.substring(end)).trim();
	}

	/**
	 * 当前用户在Redis中有该表的数据权限时，将其规则(AND)注入查询条件
	 */
	private String addDataPrivilege(String statementId, String sql) {
		// Data privilege stays off unless it is enabled and a template has been set.
		if (!properties.isEnableDataPrivilege() || jsonRedisTemplate == null) {
			return sql;
		}
		String userCode = SessionUtil.getUserCodeFromSession();
		// A session without a user code, or a statement that is not limited, keeps its SQL
		// unchanged.
		if (StringUtils.isBlank(userCode) || !isLimitedStatement(statementId)) {
			return sql;
		}
		Map<Object, Object> privileges = jsonRedisTemplate.opsForHash().entries(DATA_PRIVILEGE_KEY + userCode);
		if (privileges.isEmpty()) {
			return sql;
		}
		List<String> conditions = new ArrayList<>();
		Matcher matcher = TABLE_PATTERN.matcher(sql);
		while (matcher.find()) {
			String tableName = matcher.group(1).toLowerCase();
			String alias = matcher.group(2);
			// A captured keyword means the table had no alias, so the condition is built with a
			// null alias.
			if (alias != null && KEYWORDS.contains(alias.toLowerCase())) {
				alias = null;
			}
			List<String> limitedTables = properties.getLimitedTables();
			// A non-empty limitedTables list restricts conditions to the listed tables. A null or
			// empty list allows every table.
			if (limitedTables != null && !limitedTables.isEmpty() && limitedTables.stream().noneMatch(tableName::equalsIgnoreCase)) {
				continue;
			}
			// Each table occurrence in the SQL is checked on its own, so a table joined twice
			// under two aliases adds two conditions.
			if (privileges.get(tableName) instanceof DataPrivilege dataPrivilege && !dataPrivilege.getDataPrivilegeRules().isEmpty()) {
				conditions.add(dataPrivilege.getDataPrivilegeSqlWithAliasCust(alias));
			}
		}
		if (conditions.isEmpty()) {
			return sql;
		}
		LOG.debug("Data privilege of user {} on {}: {}", userCode, statementId, conditions);
		// Conditions are joined with "and", so for example "a.org='1'" and "b.org='1'" become
		// "a.org='1' and b.org='1'".
		return addCondition(sql.replaceAll("\\s+", " ").trim(), String.join(" and ", conditions));
	}

	private boolean isLimitedStatement(String statementId) {
		List<String> statementIds = properties.getLimitedMappedStatementIds();
		// A statement id in the list is always limited, whatever the URL.
		if (statementIds != null && statementIds.contains(statementId)) {
			return true;
		}
		String url = currentUrl();
		// An excluded URL wins over every rule below it.
		if (url != null && matches(properties.getExcludedUrls(), url)) {
			return false;
		}
		List<String> limitedUrls = properties.getLimitedUrls();
		if (limitedUrls != null && !limitedUrls.isEmpty()) {
			// When limitedUrls is set, only matching URLs are limited. Work outside a servlet
			// request has no URL and is not limited.
			return url != null && matches(limitedUrls, url);
		}
		// With no URL list, every statement is limited when no id list is configured. With an id
		// list, statements not on it are not limited.
		return statementIds == null || statementIds.isEmpty();
	}

	private boolean matches(List<String> patterns, String url) {
		return patterns != null && patterns.stream().anyMatch(pattern -> pathMatcher.match(pattern, url));
	}

	private String currentUrl() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes servletRequestAttributes) {
			HttpServletRequest request = servletRequestAttributes.getRequest();
			// The context path is removed from the URI: "/app/test/x" under "/app" becomes
			// "/test/x".
			return request.getRequestURI().substring(request.getContextPath().length());
		}
		return null;
	}

	private String addCondition(String sql, String condition) {
		String lower = sql.toLowerCase();
		int end = firstClauseAtTopLevel(lower, CLAUSES_AFTER_WHERE);
		int where = indexAtTopLevel(lower, "where");
		// The new condition goes first and the old predicate is wrapped in brackets, so an OR
		// inside it stays grouped. "select * from t where a=1 or b=2 order by c" becomes "select *
		// from t where C and (a=1 or b=2) order by c". Adding 5 skips the word "where".
		if (where >= 0 && where < end) {
			return sql.substring(0, where) + "where " + condition + " and (" + sql.substring(where + 5, end).trim() + ") "
					+ sql.substring(end);
		}
		// Without a top-level WHERE, one is inserted before the first trailing clause, or at the
		// end of the SQL.
		return sql.substring(0, end).trim() + " where " + condition + " " + sql.substring(end);
	}

	/**
	 * 括号外最先出现的子句的位置，没有时为语句长度
	 */
	private static int firstClauseAtTopLevel(String lower, String... clauses) {
		// If none of the clauses is found, the whole statement length is returned.
		int end = lower.length();
		for (String clause : clauses) {
			int index = indexAtTopLevel(lower, clause);
			if (index >= 0 && index < end) {
				end = index;
			}
		}
		return end;
	}

	/**
	 * 括号外第一次出现关键字的位置
	 */
	private static int indexAtTopLevel(String lower, String keyword) {
		// Only depth 0 counts as top level, so keywords inside subqueries or function calls are
		// skipped.
		int depth = 0;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && lower.startsWith(keyword, i) && (i == 0 || !isWordChar(lower.charAt(i - 1)))
					&& (i + keyword.length() == lower.length() || !isWordChar(lower.charAt(i + keyword.length())))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	@Override
	public int getOrder() {
		return ORDER;
	}

	// Must be set before any paged query, because both the count and the page SQL come from the
	// dialect.
	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	// While this is left null, addDataPrivilege returns the SQL unchanged.
	public void setJsonRedisTemplate(RedisTemplate<String, Object> jsonRedisTemplate) {
		this.jsonRedisTemplate = jsonRedisTemplate;
	}
}
