/*
 * Each test gets a new RenneTro on database test and a BLOB that shares it. Row counts come
 * straight from SQL, so stored entries can be checked apart from read.
 */
package rennetro;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

public class BLOBTest {
	private RenneTro helper;
	private BLOB blob;

	@Before
	public void connect(){
		helper = new RenneTro("//localhost", "test", "sa", "secret");
		blob = new BLOB(helper);
	}

	/**
	 * Counts rows in bin.<table>, so these tests expect BLOB to keep each table in schema bin.
	 */
	private int rows(String table) throws Exception {
		ResultSet rset = helper.get_resultset("SELECT COUNT(*) FROM bin." + table);
		rset.next();
		return rset.getInt(1);
	}

	@Test
	public void write_creates_schema_and_table() throws Exception {
		blob.write("Written", "a", "one");
		assertEquals(1, rows("Written"));
	}

	@Test
	public void second_write_keeps_only_the_newest_of_that_id() throws Exception {
		blob.write("Kept", "a", "first");
		blob.write("Kept", "b", "other");
		// Lets the rewrite of a happen at a later clock time than its first write.
		Thread.sleep(2);
		blob.write("Kept", "a", "second");
		assertEquals(2, rows("Kept"));
		assertEquals("second", blob.read("Kept", "a"));
		assertEquals("other", blob.read("Kept", "b"));
		// With the column cut to 99 bytes, the next write of a is expected to fail to store while
		// the value second stays readable.
		helper.get_statement().executeUpdate("ALTER TABLE bin.Kept ALTER COLUMN blob VARBINARY(99)");
		blob.write("Kept", "a", "x".repeat(99));
		assertEquals("second", blob.read("Kept", "a"));
	}

	@Test
	public void table_name_with_a_quote() throws Exception {
		// The table name holds a single quote.
		blob.write("O'Brien", "a", 42);
		assertEquals(42, blob.read("O'Brien", "a"));
	}

	@Test
	public void read_of_nothing_written_is_null(){
		blob.write("Read", "a", "one");
		assertNull(blob.read("Read", "b"));
		// Reading a table that was never written gives null rather than an exception.
		assertNull(blob.read("Never_Written", "a"));
	}

	@Test
	public void disconnect_closes() throws Exception {
		blob.disconnect();
		assertTrue(helper.get_connection().isClosed());
	}
}
