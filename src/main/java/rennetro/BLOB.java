/*
 * Stores Java objects as FST-serialized bytes in SQL Server tables under a schema named bin, one
 * table per name given, and reads the newest copy back by id. A write first makes sure the schema
 * exists (once per instance) and creates the table if it is absent. It then inserts a row stamped
 * with the current millisecond and deletes that id's other rows. A read picks the row with the
 * largest timestamp. Every SQL error is logged and swallowed, so read then yields null. All
 * statements come from the shared RenneTro connection.
 */
package rennetro;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import logging.Logger;

import org.nustaq.serialization.FSTConfiguration;

public class BLOB {
	/**
	 * Static, so all instances serialize and deserialize through one configuration, keeping
	 * written bytes readable by read.
	 */
	private final static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();
	private boolean schema_checked = false;
	private final RenneTro helper;
	
	public BLOB(RenneTro helper){
		this.helper = helper;
	}
	
	/**
	 * The flag is set even when the statement fails, so this instance never retries the check.
	 */
	private void check_schema(){
		try(Statement stmt = helper.get_statement()){
			String create_schema = "IF NOT EXISTS ( SELECT  *\n" +
            "                FROM    sys.schemas\n" +
            "                WHERE   name = N'bin' )\n" +
            "    EXEC('CREATE SCHEMA bin');\n";
			stmt.executeUpdate(create_schema);
		}catch(SQLException e){
			Logger.add_log(e);
		}
		schema_checked = true;
	}
	
	/**
	 * Doubles closing brackets so the name stays one identifier, e.g. a]b becomes [a]]b].
	 */
	private static String quote_name(String name){
		return "[" + name.replace("]", "]]") + "]";
	}
	
	/**
	 * Doubles single quotes, e.g. o'x becomes 'o''x'.
	 */
	private static String quote_literal(String value){
		return "'" + value.replace("'", "''") + "'";
	}
	
	public void write(String table, String id, Object instance){
		if (!schema_checked){
			check_schema();
		}
		
		try(Statement stmt = helper.get_statement()){
			// The table name appears twice: as a string literal for the INFORMATION_SCHEMA lookup
			// and as a bracketed identifier for CREATE TABLE.
			String create_blob = String.format("IF NOT EXISTS (\n\t\tSELECT *\n\t\tFROM INFORMATION_SCHEMA.TABLES\n\t\tWHERE TABLE_SCHEMA = 'bin'\n\t\t\tAND TABLE_NAME = %s\n\t\t)\n\tCREATE TABLE bin.%s (\n\t\tid NVARCHAR(MAX) NOT NULL\n\t\t,TIMESTAMP BIGINT NOT NULL\n\t\t,blob VARBINARY(max) NOT NULL\n\t\t);\n", quote_literal(table), quote_name(table));
			stmt.executeUpdate(create_blob);
		}catch (SQLException e){
			Logger.add_log(e);
		}
		// This value is both stored and used by the delete below to tell the new row from older
		// ones.
		long time_stamp = System.currentTimeMillis();
		try(PreparedStatement ps = helper.get_prep_statement(String.format("Insert into bin.%s(id, timestamp, blob) VALUES (?,?,?)", quote_name(table)))){
			ps.setString(1, id);
			ps.setLong(2, time_stamp);
			ps.setBytes(3,conf.asByteArray(instance));
			ps.executeUpdate();
		}catch(SQLException e){
			Logger.add_log(e);
			// Returning here skips the delete, so when the insert fails, earlier rows for the id
			// stay readable.
			return;
		}
		
		// keep only the row just written for this id
		try(PreparedStatement ps = helper.get_prep_statement(String.format("delete from bin.%s where id = ? and timestamp != ?", quote_name(table)))){
			ps.setString(1, id);
			ps.setLong(2, time_stamp);
			ps.executeUpdate();
		}catch(SQLException e){
			Logger.add_log(e);
		}
	}
	
	public Object read(String table, String id){
		// The id is bound twice, once for the outer filter and once for the max(timestamp)
		// subquery.
		String query = String.format("Select blob from bin.%s where id=? and timestamp=(select max(timestamp) from bin.%s where id=?)", quote_name(table), quote_name(table));
		try(PreparedStatement ps = this.helper.get_prep_statement(query)){
			ps.setString(1, id);
			ps.setString(2, id);
			try(ResultSet rset = ps.executeQuery()){
				if (rset.next()){
					return conf.asObject(rset.getBytes("blob"));
				}
			}
		} catch (SQLException e){
			Logger.add_log(e);
		}
		return null;
	}
	
	public void disconnect() throws SQLException{
		this.helper.disconnect();
	}
}
