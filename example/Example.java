/*
 * Connects through RenneTro and fills a People table twice, first with a plain Statement and then
 * with a PreparedStatement whose second row has a null name and birth time. It prints the table's
 * insert map and reads each row back through the static null-safe readers. It then stores a list
 * twice under the same table and key through BLOB, reads it back, and disconnects through BLOB.
 * The last line shows whether the helper's own connection is closed.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import rennetro.BLOB;
import rennetro.RenneTro;

// Runs each job once against the SQL Server stand-in in stubs/.
public class Example {
	public static void main(String[] args) throws Exception {
		RenneTro helper = new RenneTro("//localhost", "example", "sa", "secret");
		System.out.println("database: " + helper.get_database());
		try(Statement stmt = helper.get_statement()){
			stmt.executeUpdate("CREATE TABLE People (Id INT, Name NVARCHAR(50), Born DATETIME2)");
			stmt.executeUpdate("INSERT INTO People VALUES (1, 'Ann', '1990-05-01 10:20:30.456')");
		}
		try(PreparedStatement ps = helper.get_prep_statement("INSERT INTO People VALUES (?, ?, ?)")){
			ps.setInt(1, 2);
			// Leaving name and born null shows how get_string and get_util_date treat SQL NULL.
			ps.setString(2, null);
			ps.setTimestamp(3, null);
			ps.executeUpdate();
		}
		System.out.println("insert map: " + helper.get_insert_map("People"));
		try(ResultSet rset = helper.get_resultset("SELECT * FROM People ORDER BY Id")){
			while (rset.next()){
				// get_util_date yields null for a NULL column, so born must be checked before
				// toInstant.
				Date born = RenneTro.get_util_date(rset, "Born");
				System.out.println("row: name='" + RenneTro.get_string(rset, "Name") + "' born=" + (born == null ? null : born.toInstant()));
			}
		}
		BLOB blob = new BLOB(helper);
		blob.write("Baskets", "ann", new ArrayList<>(Arrays.asList("apples")));
		blob.write("Baskets", "ann", new ArrayList<>(Arrays.asList("apples", "pears")));
		System.out.println("read: " + blob.read("Baskets", "ann"));
		blob.disconnect();
		System.out.println("closed: " + helper.get_connection().isClosed());
	}
}
