/*
 * Stand-in for SQL Server, for tests and tries: a JDBC driver for jdbc:sqlserver: URLs that hands the SQL on
 * to an in-memory H2 database in its MSSQLServer mode. It adds only what H2 lacks: the catalog view
 * sys.schemas, and T-SQL's IF NOT EXISTS (query) statement and EXEC('...') sent through executeUpdate.
 */
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver extends org.h2.Driver {
	private static final String prefix = "jdbc:sqlserver:";
	private static final Pattern database = Pattern.compile("(?i);Database=([^;]*)");
	// the query may hold parentheses inside quoted literals, so those are read as a whole
	private static final Pattern if_not_exists = Pattern.compile("(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\(((?:'[^']*'|[^')])*)\\)(.*)");
	private static final Pattern exec = Pattern.compile("(?is)\\s*EXEC\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*");

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url){
		return url != null && url.startsWith(prefix);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)){
			return null;
		}
		Matcher m = database.matcher(url);
		String name = m.find() ? m.group(1) : "master";
		Connection con = super.connect("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", info);
		try (Statement stmt = con.createStatement()){
			stmt.execute("CREATE SCHEMA IF NOT EXISTS sys");
			stmt.execute("CREATE VIEW IF NOT EXISTS sys.schemas AS SELECT SCHEMA_NAME AS name FROM INFORMATION_SCHEMA.SCHEMATA");
		}
		return (Connection) wrap(con, Connection.class);
	}

	private static Object wrap(Object target, Class<?> type){
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			if (method.getName().equals("createStatement") && args == null){
				return wrap(invoke(target, method, args), Statement.class);
			}
			if (method.getName().equals("executeUpdate") && args != null && args.length == 1){
				return execute_update((Statement) target, (String) args[0]);
			}
			return invoke(target, method, args);
		});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static int execute_update(Statement stmt, String sql) throws SQLException {
		Matcher m = if_not_exists.matcher(sql);
		if (m.matches()){
			try (ResultSet rset = stmt.executeQuery(m.group(1))){
				if (rset.next()){
					return 0;
				}
			}
			sql = m.group(2);
		}
		m = exec.matcher(sql);
		if (m.matches()){
			sql = m.group(1).replace("''", "'");
		}
		return stmt.executeUpdate(sql);
	}
}
