package com.ca.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the actions as the agent joins them, against the real Liquibase 3.5.5 and an H2 file database
 * in a temporary folder, and reads that database over JDBC.
 */
public abstract class LiquibaseTestSupport {

    /**
     * The default "liquibase" resolves against the working directory; the tools.dir property
     * overrides it.
     */
    static final File TOOLS = new File(System.getProperty("tools.dir", "liquibase"));
    /**
     * The path is absolute, so it stays valid whatever directory the action's command runs in.
     */
    static final String LIQUIBASE_JAR = new File(TOOLS, "liquibase-core-3.5.5.jar").getAbsolutePath();
    static final String H2_JAR = new File(TOOLS, "h2-1.4.200.jar").getAbsolutePath();

    /** Three change sets: a table, a column, a row. */
    static final String CHANGE_SETS =
            "  <changeSet id='1' author='test'>\n"
            + "    <createTable tableName='person'>\n"
            + "      <column name='id' type='int'><constraints primaryKey='true'/></column>\n"
            + "      <column name='name' type='varchar(50)'/>\n"
            + "    </createTable>\n"
            + "  </changeSet>\n"
            + "  <changeSet id='2' author='test'>\n"
            + "    <addColumn tableName='person'><column name='email' type='varchar(100)'/></addColumn>\n"
            + "  </changeSet>\n"
            + "  <changeSet id='3' author='test'>\n"
            + "    <insert tableName='person'><column name='id' valueNumeric='1'/><column name='name' value='Ann'/></insert>\n"
            + "    <rollback><delete tableName='person'><where>id = 1</where></delete></rollback>\n"
            + "  </changeSet>\n";

    /**
     * Each test gets a new folder, so each gets its own database file and changelog.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String url;
    String changeLog;

    @Before
    public void createDatabaseAndChangeLog() throws IOException {
        // The H2 URL names the file without an extension; every test starts with an empty
        // database.
        url = "jdbc:h2:file:" + new File(folder.getRoot(), "db").getAbsolutePath();
        changeLog = writeChangeLog("changelog.xml", CHANGE_SETS);
    }

    String writeChangeLog(String name, String changeSets) throws IOException {
        File file = new File(folder.getRoot(), name);
        // The schemaLocation makes Liquibase check the file against its XSD. That check produces
        // the missing-id error the validate test expects.
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<databaseChangeLog xmlns='http://www.liquibase.org/xml/ns/dbchangelog'\n"
                + "    xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n"
                + "    xsi:schemaLocation='http://www.liquibase.org/xml/ns/dbchangelog"
                + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.5.xsd'>\n"
                + changeSets + "</databaseChangeLog>\n").getBytes("UTF-8"));
        return file.getAbsolutePath();
    }

    /** Sets the inputs every Liquibase action has, through the action's own setters. */
    <A extends Action> A connect(A action) throws Exception {
        set(action, "setliquibasejarfile1", LIQUIBASE_JAR);
        set(action, "setjdbcdriverpath2", H2_JAR);
        set(action, "setchangelogpath3", changeLog);
        set(action, "seturl4", url);
        set(action, "setusername5", "");
        set(action, "setpassword6", "");
        set(action, "setjdbcdriverclassname7", "org.h2.Driver");
        return action;
    }

    static void set(Action action, String setter, String value) throws Exception {
        // getMethod throws NoSuchMethodException when the action has no public setter by that
        // name, so a renamed input fails the test.
        action.getClass().getMethod(setter, String.class).invoke(action, value);
    }

    /** Runs the action, checks that it returned success, and gives its Execution Output. */
    static String run(Action action) throws Exception {
        return run(action, true);
    }

    /** Runs the action, checks that it succeeded or failed as expected, and gives its Execution Output. */
    static String run(Action action, boolean succeeded) throws Exception {
        ActionResult result = action.execute();
        assertNotNull(result);
        // The action's description is the assertion message, so a wrong outcome shows why.
        assertEquals(result.getDescription(), succeeded, result.isSucceeded());
        return (String) action.getClass().getMethod("getexecutionoutput1").invoke(action);
    }

    static void assertContains(String text, String part) {
        // Null text fails the assertion instead of throwing NullPointerException.
        assertTrue("expected \"" + part + "\" in:\n" + text, text != null && text.contains(part));
    }

    Connection connection() throws SQLException {
        // Every caller closes its connection at once, so the test never holds the H2 file open
        // while an action's command uses it.
        return DriverManager.getConnection(url, "", "");
    }

    void execute(String sql) throws SQLException {
        try (Connection c = connection(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The first column of each row. */
    List<Object> query(String sql) throws SQLException {
        List<Object> values = new ArrayList<>();
        try (Connection c = connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    List<Object> tables() throws SQLException {
        return query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME");
    }

    List<Object> personColumns() throws SQLException {
        return query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'PERSON' ORDER BY ORDINAL_POSITION");
    }

    /** The ids of the change sets recorded as run, in the order they ran. */
    List<Object> ranChangeSets() throws SQLException {
        // ORDEREXECUTED gives the run order even when DATEEXECUTED values are equal.
        return query("SELECT ID FROM DATABASECHANGELOG ORDER BY ORDEREXECUTED");
    }

    /** Applies the whole changelog with the Update action. */
    void update() throws Exception {
        run(connect(new LiquibaseUpdate()));
    }

    /** Applies the first change sets with the Update Count action. */
    void updateCount(int count) throws Exception {
        LiquibaseUpdateCount action = connect(new LiquibaseUpdateCount());
        // The count travels as text through the versionid8 input. For example, 1 applies only
        // change set 1.
        action.setversionid8(String.valueOf(count));
        run(action);
    }

    /** Applies change set 1, tags it v1, then applies the rest. */
    void updateWithFirstChangeSetTaggedV1() throws Exception {
        // Only change set 1 is recorded when the tag is written. Rolling back to v1 then undoes
        // change sets 2 and 3 and keeps 1.
        updateCount(1);
        execute("UPDATE DATABASECHANGELOG SET TAG = 'v1' WHERE ID = '1'");
        update();
    }

    /** Applies every change set, with change set 1 recorded as run in 2001. */
    void updateWithFirstChangeSetRunIn2001() throws Exception {
        update();
        // The other rows keep their real run time. A target date between 2001 and now (the tests
        // use 2010) keeps change set 1 and undoes 2 and 3.
        execute("UPDATE DATABASECHANGELOG SET DATEEXECUTED = '2001-01-01 00:00:00' WHERE ID = '1'");
    }
}
