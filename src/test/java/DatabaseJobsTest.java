/*
 * Runs the two database programs end to end against one PostgreSQL database. Each test writes
 * eg_db.ini and eg_dbase.ini into a temporary install, builds tables over JDBC, and runs a program
 * with Programs.run. It then checks the printed output, the tables and indexes left in the public
 * schema, and the keys left in the ini files. The @Before step empties the schema, so tests share
 * the database but not its tables.
 */
import static com.eg.Programs.read;
import static com.eg.Programs.run;
import static com.eg.Programs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.eg.IniFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DeleteDbValue and com.eg.UpgradingIndex through their main, against the PostgreSQL server that
 * stubs/start-database.sh starts in place of SQL Server.
 */
public class DatabaseJobsTest {

	/**
	 * Both the helpers here and the programs, through sql.url, use this database.
	 */
	private static final String URL = "jdbc:postgresql://localhost:5432/upgradedb";
	// printf %s upgrade | openssl enc -aes-128-ecb -K 557067726164655574696c4b65793136 -base64
	private static final String PASSWORD = "nK8FhsM7AlTc95bTGOLZ1l==";
	// the same for the password "wrong"
	private static final String WRONG_PASSWORD = "spfJsZ3o/+fd8d6q7O5+7n==";

	/**
	 * A fresh folder for each test; its root serves as the install directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File install;
	private File dbIni;
	private File dbaseIni;

	/**
	 * Runs before each test. It rewrites both ini files and drops every public table, including
	 * backups an earlier upgrade made, so no test sees another's leftovers.
	 */
	@Before
	public void makeInstallAndEmptyDatabase() throws Exception {
		install = folder.getRoot();
		dbIni = dbIni(PASSWORD);
		dbaseIni = write(new File(install, "manager/config/eg_dbase.ini"), "[DYN_TABLES]", "CtxXcXAUserTest_ag=1", "CtxXcXAAppTest_ag=1",
				"OtherTest=1", "[PARTITIONED_TABLES]", "CtxXcXAUserTest_ag=1", "SqlAzuProStTest_DDD=1", "OtherTest=1");
		// Each name is wrapped in double quotes, so mixed-case tables such as the quoted ones in
		// the new-columns test are dropped by their exact name.
		for (String table : query("SELECT '\"' || tablename || '\"' FROM pg_tables WHERE schemaname = 'public'")) {
			sql("DROP TABLE " + table);
		}
		// A view is not listed in pg_tables, so the one the backup-failure test creates is dropped
		// here by name.
		sql("DROP VIEW IF EXISTS ctxxcxausertest_ag_631_agg_u");
	}

	/**
	 * Writes eg_db.ini with the given encrypted password and returns the file. A test can call it
	 * again to register mapping keys that a run has removed.
	 */
	private File dbIni(String password) throws Exception {
		return write(new File(install, "manager/config/eg_db.ini"), "[DB_PROPERTIES]", "DB_Server_Type=EgMsSqlAdapter",
				"sql.driver=org.postgresql.Driver", "sql.url=" + URL, "sql.user=upgrade", "sql.password=" + password,
				"[MEASUREMENT_DB_MAPPING]", "CtxXcXAUserTest_ag:db1=db1", "CtxXcXAAppTest_ag:db1=db1", "CtxXcXASessionTest_ag:db1=db1", "SqlAzuProStTest_DDD:db1=db1",
				"OtherTest:db1=db1");
	}

	/**
	 * Runs the statements in order on one connection, which is closed afterwards even when a
	 * statement throws.
	 */
	private void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "upgrade", "upgrade"); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/**
	 * Collects the first column of each row as text, so a number comes back as a string such as
	 * "7".
	 */
	private List<String> query(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(URL, "upgrade", "upgrade"); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	/**
	 * PostgreSQL folds unquoted names to lower case, so most expected names are lower case and
	 * only quoted ones keep their case.
	 */
	private List<String> tables() throws Exception {
		return query("SELECT tablename FROM pg_tables WHERE schemaname = 'public' ORDER BY tablename");
	}

	/**
	 * Creates a base table holding one row plus its _TREND and _THRESH companions. The row lets a
	 * test check that data reached the backup.
	 */
	private void createAggregateTables(String table) throws Exception {
		sql("CREATE TABLE " + table + " (id int)", "INSERT INTO " + table + " VALUES (7)", "CREATE TABLE " + table + "_TREND (id int)",
				"CREATE TABLE " + table + "_THRESH (id int)");
	}

	/**
	 * Reads the keys with IniFile, the same parser the programs use.
	 */
	private String[] keys(File ini, String section) {
		return new IniFile(ini.getPath()).getVariables(section);
	}

	/**
	 * Expects every aggregate key, even for tables that were never created, to be gone from both
	 * eg_dbase.ini sections and the mapping, leaving only OtherTest.
	 */
	private void assertOnlyOtherTestRegistered() {
		assertEquals(Arrays.asList("OtherTest"), Arrays.asList(keys(dbaseIni, "DYN_TABLES")));
		assertEquals(Arrays.asList("OtherTest"), Arrays.asList(keys(dbaseIni, "PARTITIONED_TABLES")));
		assertEquals(Arrays.asList("OtherTest:db1"), Arrays.asList(keys(dbIni, "MEASUREMENT_DB_MAPPING")));
	}

	/**
	 * Three base tables with two companions each give nine backups, which with othertest make ten
	 * names. SqlAzuProStTest_DDD has keys but no table, yet its keys must still be removed.
	 */
	@Test
	public void deleteDbValueUpgradeBacksUpDropsAndUnregistersTheAggregateTables() throws Exception {
		for (String table : new String[] {"CtxXcXAUserTest_ag", "CtxXcXAAppTest_ag", "CtxXcXASessionTest_ag"}) {
			createAggregateTables(table);
		}
		sql("CREATE TABLE OtherTest (id int)");
		String output = run(install, "DeleteDbValue", "Upgrade", install.getPath());
		assertTrue(output, output.contains("Aggregate Updated!!!"));
		// Backup names are lower case and carry the suffix after the full table name, companion
		// suffix included.
		List<String> expected = new ArrayList<>(Arrays.asList("othertest"));
		for (String table : new String[] {"ctxxcxausertest_ag", "ctxxcxaapptest_ag", "ctxxcxasessiontest_ag"}) {
			expected.addAll(Arrays.asList(table + "_631_agg_u", table + "_thresh_631_agg_u", table + "_trend_631_agg_u"));
		}
		// Sorting makes the comparison independent of the order the names were added.
		expected.sort(null);
		assertEquals(expected, tables());
		assertEquals(Arrays.asList("7"), query("SELECT id FROM ctxxcxausertest_ag_631_agg_u"));
		assertOnlyOtherTestRegistered();
	}

	/**
	 * The second run must back up the recreated table holding 8, so its backup replaces the one
	 * holding 7 from the first run.
	 */
	@Test
	public void deleteDbValueUpgradeRunAgainRemakesTheBackupFromTheCurrentRows() throws Exception {
		createAggregateTables("CtxXcXAUserTest_ag");
		run(install, "DeleteDbValue", "Upgrade", install.getPath());
		sql("CREATE TABLE CtxXcXAUserTest_ag (id int)", "INSERT INTO CtxXcXAUserTest_ag VALUES (8)");
		// The first run removed this table's mapping key, so eg_db.ini is rewritten to register it
		// again.
		dbIni(PASSWORD);
		run(install, "DeleteDbValue", "Upgrade", install.getPath());
		assertEquals(Arrays.asList("8"), query("SELECT id FROM ctxxcxausertest_ag_631_agg_u"));
	}

	/**
	 * A table that already has its new column is kept along with its keys, even when the column
	 * was created unquoted. Only the user tables, which lack such a column, are backed up and
	 * dropped.
	 */
	@Test
	public void deleteDbValueUpgradeKeepsAnAggregateTableThatHasItsNewColumns() throws Exception {
		sql("CREATE TABLE \"CtxXcXAAppTest_ag\" (\"IO_data_rate\" int)");
		// column names come back in another case (lower here, upper on Oracle)
		sql("CREATE TABLE \"CtxXcXASessionTest_ag\" (Down_sessions int)");
		createAggregateTables("CtxXcXAUserTest_ag");
		String output = run(install, "DeleteDbValue", "Upgrade", install.getPath());
		assertTrue(output, output.contains("Aggregate Updated!!!"));
		assertEquals(Arrays.asList("CtxXcXAAppTest_ag", "CtxXcXASessionTest_ag", "ctxxcxausertest_ag_631_agg_u", "ctxxcxausertest_ag_thresh_631_agg_u",
				"ctxxcxausertest_ag_trend_631_agg_u"), tables());
		assertEquals(Arrays.asList("CtxXcXAAppTest_ag", "OtherTest"), Arrays.asList(keys(dbaseIni, "DYN_TABLES")));
		assertEquals(Arrays.asList("CtxXcXAAppTest_ag:db1", "CtxXcXASessionTest_ag:db1", "OtherTest:db1"), Arrays.asList(keys(dbIni, "MEASUREMENT_DB_MAPPING")));
	}

	/**
	 * A view already holding the backup name makes the backup fail, so the table must keep its row
	 * and its mapping key.
	 */
	@Test
	public void deleteDbValueUpgradeKeepsATableWhoseBackupFails() throws Exception {
		createAggregateTables("CtxXcXAUserTest_ag");
		sql("CREATE VIEW CtxXcXAUserTest_ag_631_Agg_U AS SELECT 1 AS x");
		String output = run(install, "DeleteDbValue", "Upgrade", install.getPath());
		assertTrue(output, output.contains("Unable to do the backup of table!!"));
		assertEquals(Arrays.asList("7"), query("SELECT id FROM CtxXcXAUserTest_ag"));
		assertEquals(Arrays.asList("CtxXcXAUserTest_ag:db1", "OtherTest:db1"), Arrays.asList(keys(dbIni, "MEASUREMENT_DB_MAPPING")));
	}

	/**
	 * Revert drops the tables and removes their keys but makes no backup, so only othertest
	 * remains.
	 */
	@Test
	public void deleteDbValueRevertDropsAndUnregistersWithoutBackup() throws Exception {
		createAggregateTables("CtxXcXAUserTest_ag");
		sql("CREATE TABLE OtherTest (id int)");
		run(install, "DeleteDbValue", "Revert", install.getPath());
		assertEquals(Arrays.asList("othertest"), tables());
		assertOnlyOtherTestRegistered();
	}

	/**
	 * Creates IdxTable with index IX_OLD and writes the script that the index program reads. The
	 * tests expect only the IX_NEW and PK_IDXTABLE statements to be queued. The blank line,
	 * UQ_NAME, both statements reusing the name IX_OLD, and the NOTABLE statements are all left
	 * out.
	 */
	private File indexScript() throws Exception {
		sql("CREATE TABLE IdxTable (id int, name varchar(20))", "CREATE INDEX IX_OLD ON IdxTable (id)");
		return write(new File(install, "bin/upgradeIndex_mssql.sql"), "CREATE INDEX IX_NEW ON IDXTABLE (NAME);", "", "ALTER TABLE IDXTABLE ADD CONSTRAINT UQ_NAME UNIQUE (NAME);",
				"CREATE INDEX IX_OLD ON IDXTABLE (NAME);", "CREATE INDEX IX_GONE ON NOTABLE (ID);",
				"ALTER TABLE IDXTABLE ADD CONSTRAINT PK_IDXTABLE PRIMARY KEY (ID);", "ALTER TABLE NOTABLE ADD CONSTRAINT PK_NOTABLE PRIMARY KEY (ID);",
				"ALTER TABLE IDXTABLE ADD CONSTRAINT IX_OLD PRIMARY KEY (NAME);");
	}

	/**
	 * Names come back lower case because the unquoted DDL folded them.
	 */
	private List<String> indexes() throws Exception {
		return query("SELECT indexname FROM pg_indexes WHERE schemaname = 'public' ORDER BY indexname");
	}

	/**
	 * Execute must print the two queued statements and run them, giving ix_new and pk_idxtable
	 * beside ix_old, and must not write the review file.
	 */
	@Test
	public void upgradingIndexExecuteCreatesOnlyTheMissingIndexes() throws Exception {
		indexScript();
		String output = run(install, "com.eg.UpgradingIndex", "Execute");
		assertTrue(output, output.contains("Total Indexes = [CREATE INDEX IX_NEW ON IDXTABLE (NAME);, ALTER TABLE IDXTABLE ADD CONSTRAINT PK_IDXTABLE PRIMARY KEY (ID);]"));
		assertEquals(Arrays.asList("ix_new", "ix_old", "pk_idxtable"), indexes());
		assertFalse(new File(install, "bin/IndexUpgrade.sql").exists());
	}

	/**
	 * An index on a missing column fails in the database, and the failure must show in the output.
	 */
	@Test
	public void upgradingIndexExecuteReportsAStatementThatFails() throws Exception {
		sql("CREATE TABLE IdxTable (id int)");
		write(new File(install, "bin/upgradeIndex_mssql.sql"), "CREATE INDEX IX_BAD ON IDXTABLE (NOCOLUMN);");
		String output = run(install, "com.eg.UpgradingIndex", "Execute");
		assertTrue(output, output.contains("Upgrade Failed"));
	}

	/**
	 * A mode other than Execute leaves the database untouched and writes the same two statements
	 * to bin/IndexUpgrade.sql, each followed by a newline.
	 */
	@Test
	public void upgradingIndexWithAnotherWordWritesTheQueuedLinesForReview() throws Exception {
		indexScript();
		run(install, "com.eg.UpgradingIndex", "Review");
		assertEquals(Arrays.asList("ix_old"), indexes());
		assertEquals("CREATE INDEX IX_NEW ON IDXTABLE (NAME);\nALTER TABLE IDXTABLE ADD CONSTRAINT PK_IDXTABLE PRIMARY KEY (ID);\n",
				read(new File(install, "bin/IndexUpgrade.sql")));
	}

	/**
	 * With a password the database refuses, neither program may change the ini files, tables or
	 * indexes, or write the review file. The snapshots taken before and after must be equal.
	 */
	@Test
	public void aWrongPasswordConnectsNeitherProgram() throws Exception {
		dbIni = dbIni(WRONG_PASSWORD);
		createAggregateTables("CtxXcXAUserTest_ag");
		indexScript();
		String before = read(dbIni) + read(dbaseIni) + tables() + indexes();
		String output = run(install, "DeleteDbValue", "Upgrade", install.getPath());
		assertTrue(output, output.contains("Connection not established!!"));
		output = run(install, "com.eg.UpgradingIndex", "Execute");
		assertTrue(output, output.contains("Error in establishing the database connection"));
		assertEquals(before, read(dbIni) + read(dbaseIni) + tables() + indexes());
		assertFalse(new File(install, "bin/IndexUpgrade.sql").exists());
	}
}
