/*
 * Holds a single JDBC connection to a SQL Server database, opened in the constructor, and hands
 * out statements built on it. If connecting fails, the error is only logged and the connection
 * stays unset. The static getters map SQL NULL to an empty string or a null Date.
 */
package rennetro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;

import logging.Logger;

public class RenneTro {
	private final String server;
	private final String database;
	private final String user;

	private Connection con;

	public RenneTro(String server, String database, String dbuser, String password) {
		this.database = database;
		this.server = server;
		this.user = dbuser;
		this.connect(password);
	}

    public Connection get_connection() {
		return this.con;
	}
	
	private String connection_string(){
		return String.format("jdbc:sqlserver:%s;Database=%s", server, database);
	}
	
    public String get_database() {
		return this.database;
	}

    private void connect(String password) {
		try {

			this.con = DriverManager
					.getConnection(this.connection_string(), this.user, password);
			Logger.add_log("!!! MSSQL Helper connected to: " + this.database + " !!!");
		} catch (SQLException e) {
			Logger.add_log(e);
		}
	}
	
    /**
     * Returns lowercased column names in ordinal order, each mapped to the text NULL. The
     * LinkedHashMap keeps that order. The lookup filters on table name only, so same-named tables
     * in other schemas add their columns too.
     */
    public LinkedHashMap<String, String> get_insert_map(String table_name) throws SQLException {
		LinkedHashMap<String,String> insert_map = new LinkedHashMap<>();
		
		String query = "SELECT COLUMN_NAME\r\n" + 
				"  FROM INFORMATION_SCHEMA.COLUMNS\r\n" + 
				" WHERE table_name = ?\r\n" + 
				"order by ordinal_position asc";
		
		PreparedStatement ps = this.get_prep_statement(query);
		ps.setString(1, table_name);
		ResultSet rset = ps.executeQuery();
		while(rset.next()){
			insert_map.put(RenneTro.get_string(rset, "COLUMN_NAME").toLowerCase(), "NULL");
		}
		ps.close();
		return insert_map;
	}

	public void disconnect() throws SQLException {
		this.con.close();
	}
	
    public Statement get_statement() throws SQLException {
		return this.con.createStatement();
	}

    public ResultSet get_resultset(String query) throws SQLException {
		return this.get_statement().executeQuery(query);
	}

    public PreparedStatement get_prep_statement(String query) throws SQLException {
		return this.con.prepareStatement(query);
	}

    /**
	 * Returns empty string if the resultset value is a null value
	 */
	public static String get_string(ResultSet result_set, String col_name) throws SQLException{
		String v = result_set.getString(col_name);
		// wasNull must follow the getString call, since it reports on the last column read.
		if (result_set.wasNull()){
			return "";
		}
		return v;
	}

    /**
	 * Returns null if null else returns date
	 */
	public static Date get_util_date(ResultSet rset, String col_name) throws SQLException{
		Timestamp v = rset.getTimestamp(col_name);
		if (rset.wasNull()){
			return null;
		}
		// Copies the milliseconds into a plain Date, so any precision below a millisecond is
		// dropped.
		return new Date(v.getTime());
	}
}
