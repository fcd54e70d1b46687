/*
 * Each test opens a new RenneTro on database test and checks one part of it: connecting, running
 * SQL through its statement helpers, building an insert map, the null-safe column reads, and
 * disconnecting.
 */
package rennetro;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

public class RenneTroTest {
	private RenneTro helper;

	@Before
	public void connect(){
		helper = new RenneTro("//localhost", "test", "sa", "secret");
	}

	@Test
	public void connect_opens_the_named_database() throws Exception {
		assertEquals("test", helper.get_database());
		assertTrue(helper.get_connection().isValid(1));
	}

	@Test
	public void wrong_password_leaves_no_connection(){
		// A failed login does not throw from the constructor; it leaves get_connection returning
		// null.
		assertNull(new RenneTro("//localhost", "test", "sa", "wrong").get_connection());
	}

	@Test
	public void runs_sql() throws Exception {
		helper.get_statement().executeUpdate("CREATE TABLE Runs (n INT)");
		PreparedStatement ps = helper.get_prep_statement("INSERT INTO Runs VALUES (?)");
		ps.setInt(1, 7);
		ps.executeUpdate();
		ResultSet rset = helper.get_resultset("SELECT n FROM Runs");
		assertTrue(rset.next());
		assertEquals(7, rset.getInt(1));
	}

	@Test
	public void insert_map_lowercases_in_column_order() throws Exception {
		helper.get_statement().executeUpdate("CREATE TABLE Columns_Kept (Zeta INT, Alpha INT, MixedCase INT)");
		// Keys are lowercased column names in declaration order, and each value prints as NULL.
		assertEquals("{zeta=NULL, alpha=NULL, mixedcase=NULL}", helper.get_insert_map("Columns_Kept").toString());
		// A table that does not exist gives an empty map, not an exception.
		assertTrue(helper.get_insert_map("Never_Made").isEmpty());
	}

	@Test
	public void null_safe_reads() throws Exception {
		helper.get_statement().executeUpdate("CREATE TABLE Reads (s NVARCHAR(9), d DATETIME2)");
		PreparedStatement ps = helper.get_prep_statement("INSERT INTO Reads VALUES (?, ?)");
		ps.setString(1, "x");
		// 1234567890123 milliseconds after the epoch must come back from get_util_date with the
		// same getTime.
		ps.setTimestamp(2, new Timestamp(1234567890123L));
		ps.executeUpdate();
		helper.get_statement().executeUpdate("INSERT INTO Reads VALUES (NULL, NULL)");
		// This relies on NULL sorting last in descending order, so the x row comes first.
		ResultSet rset = helper.get_resultset("SELECT * FROM Reads ORDER BY s DESC");
		rset.next();
		assertEquals("x", RenneTro.get_string(rset, "s"));
		assertEquals(1234567890123L, RenneTro.get_util_date(rset, "d").getTime());
		rset.next();
		// For NULL, get_string returns an empty string, while get_util_date returns null.
		assertEquals("", RenneTro.get_string(rset, "s"));
		assertNull(RenneTro.get_util_date(rset, "d"));
	}

	@Test
	public void disconnect_closes() throws Exception {
		helper.disconnect();
		assertTrue(helper.get_connection().isClosed());
	}
}
