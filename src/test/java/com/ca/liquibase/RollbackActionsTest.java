/*
 * Covers tagging and the three kinds of real rollback. Each test first builds history through the
 * update helpers, then runs the action and checks both the recorded change sets and the PERSON
 * table's columns or rows.
 */
package com.ca.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RollbackActionsTest extends LiquibaseTestSupport {

    @Test
    public void tagMarksTheLastChangeSetRun() throws Exception {
        update();
        LiquibaseTag action = connect(new LiquibaseTag());
        action.settag8("v1");

        assertContains(run(action), "Successful");
        // Only the last change set to run, id 3, gets the tag, so ids 1 and 2 keep null.
        assertEquals(asList(null, null, "v1"), query("SELECT TAG FROM DATABASECHANGELOG ORDER BY ORDEREXECUTED"));
    }

    @Test
    public void rollbackUndoesTheChangeSetsAfterTheTag() throws Exception {
        // Change set 1 is tagged v1, and change sets 2 and 3 run after it.
        updateWithFirstChangeSetTaggedV1();
        LiquibaseRollback action = connect(new LiquibaseRollback());
        action.settag8("v1");

        assertContains(run(action), "Liquibase Rollback Successful");
        assertEquals(asList("1"), ranChangeSets());
        // With EMAIL gone, change set 2 has been undone; change set 3 was undone through its
        // rollback delete.
        assertEquals(asList("ID", "NAME"), personColumns());
    }

    @Test
    public void rollbackCountUndoesTheLastChangeSets() throws Exception {
        update();
        LiquibaseRollbackCount action = connect(new LiquibaseRollbackCount());
        // A count of 1 undoes only change set 3, through its rollback delete. The table ends up
        // empty, but the EMAIL column from change set 2 stays.
        action.setcountchangsets8("1");

        assertContains(run(action), "Successful");
        assertEquals(asList("1", "2"), ranChangeSets());
        assertEquals(asList(), query("SELECT NAME FROM PERSON"));
        assertEquals(asList("ID", "NAME", "EMAIL"), personColumns());
    }

    @Test
    public void rollbackToDateUndoesTheChangeSetsAfterTheDate() throws Exception {
        updateWithFirstChangeSetRunIn2001();
        LiquibaseRollbackToDate action = connect(new LiquibaseRollbackToDate());
        // 2010 is later than the 2001 date given to change set 1 and earlier than the dates
        // recorded for change sets 2 and 3, so only those two are rolled back.
        action.setdatetime8("2010-01-01T00:00:00");

        assertContains(run(action), "Liquibase Rollback Successful");
        assertEquals(asList("1"), ranChangeSets());
        assertEquals(asList("ID", "NAME"), personColumns());
    }
}
