/*
 * Checks that each SQL-producing action prints the statements for the right change sets. After
 * each run the test confirms that the database or DATABASECHANGELOG did not change. The constants
 * are matched as substrings of the output, so one rollback's statements are told apart from
 * another's.
 */
package com.ca.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The *SQL actions print the SQL they would run, and leave the database as it was. */
public class SqlOutputActionsTest extends LiquibaseTestSupport {

    /**
     * Names stay in the lower case of the changelog, qualified with the PUBLIC schema.
     */
    private static final String CREATE = "CREATE TABLE PUBLIC.person";
    private static final String ADD_EMAIL = "ALTER TABLE PUBLIC.person ADD email";
    private static final String DROP_EMAIL = "ALTER TABLE PUBLIC.person DROP COLUMN email";
    private static final String DELETE_ROW = "DELETE FROM PUBLIC.person WHERE id = 1";
    private static final String DROP = "DROP TABLE PUBLIC.person";

    @Test
    public void updateSqlPrintsEveryChangeSet() throws Exception {
        String output = run(connect(new LiquibaseUpdateSQL()));

        assertContains(output, CREATE);
        assertContains(output, ADD_EMAIL);
        assertContains(output, "INSERT INTO PUBLIC.person");
        // With no PERSON table, the printed SQL was not executed.
        assertFalse(tables().contains("PERSON"));
    }

    @Test
    public void updateCountSqlPrintsOnlyTheNextChangeSets() throws Exception {
        LiquibaseUpdateCountSQL action = connect(new LiquibaseUpdateCountSQL());
        // A count of 1 limits the output to change set 1, the create table, so ADD_EMAIL must be
        // absent.
        action.setversionid8("1");
        String output = run(action);

        assertContains(output, CREATE);
        assertFalse(output.contains(ADD_EMAIL));
        assertFalse(tables().contains("PERSON"));
    }

    @Test
    public void futureRollbackSqlUndoesOnlyTheChangeSetsNotYetRun() throws Exception {
        // Change set 1 is applied, so the future rollback covers only change sets 3 and 2. Their
        // undo statements appear, but DROP, which would undo change set 1, does not.
        updateCount(1);

        String output = run(connect(new LiquibaseFutureRollbackSQL()));

        assertContains(output, DELETE_ROW);
        assertContains(output, DROP_EMAIL);
        assertFalse(output.contains(DROP));
        // Only change set 1 is still recorded, proving that the printed rollback was not run.
        assertEquals(asList("1"), ranChangeSets());
    }

    @Test
    public void rollbackSqlUndoesTheChangeSetsAfterTheTag() throws Exception {
        updateWithFirstChangeSetTaggedV1();
        LiquibaseRollbackSQL action = connect(new LiquibaseRollbackSQL());
        // After tag v1 on change set 1, the rollback SQL covers change sets 2 and 3.
        action.settag9("v1");

        String output = run(action);

        assertContains(output, DROP_EMAIL);
        assertFalse(output.contains(DROP));
        // All three change sets are still recorded, so nothing was rolled back.
        assertEquals(asList("1", "2", "3"), ranChangeSets());
    }

    @Test
    public void rollbackCountSqlUndoesTheLastChangeSets() throws Exception {
        update();
        LiquibaseRollbackCountSQL action = connect(new LiquibaseRollbackCountSQL());
        // A count of 1 prints only change set 3's delete, not change set 2's drop column.
        action.setcounttorollback9("1");

        String output = run(action);

        assertContains(output, DELETE_ROW);
        assertFalse(output.contains(DROP_EMAIL));
        // The row survives because the delete was only printed.
        assertEquals(asList("Ann"), query("SELECT NAME FROM PERSON"));
    }

    @Test
    public void rollbackToDateSqlUndoesTheChangeSetsAfterTheDate() throws Exception {
        updateWithFirstChangeSetRunIn2001();
        LiquibaseRollbackToDateSQL action = connect(new LiquibaseRollbackToDateSQL());
        // Only change sets 2 and 3 fall after the 2010 cut-off, since change set 1 is dated 2001.
        action.setdatetime9("2010-01-01T00:00:00");

        String output = run(action);

        assertContains(output, DROP_EMAIL);
        assertFalse(output.contains(DROP));
        assertEquals(asList("1", "2", "3"), ranChangeSets());
    }
}
