/*
 * Covers the update actions against a fresh database. Each test runs one action and checks its
 * success text, the change sets recorded as run, and the PERSON table's columns and rows.
 */
package com.ca.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UpdateActionsTest extends LiquibaseTestSupport {

    @Test
    public void updateAppliesEveryChangeSet() throws Exception {
        String output = run(connect(new LiquibaseUpdate()));

        assertContains(output, "Liquibase Update Successful");
        assertEquals(asList("1", "2", "3"), ranChangeSets());
        assertEquals(asList("ID", "NAME", "EMAIL"), personColumns());
        // Ann's row shows that change set 3's insert ran after the table and column existed.
        assertEquals(asList("Ann"), query("SELECT NAME FROM PERSON"));
    }

    @Test
    public void updateCountAppliesOnlyTheNextChangeSets() throws Exception {
        LiquibaseUpdateCount action = connect(new LiquibaseUpdateCount());
        // A count of 1 applies change set 1 only, so EMAIL is not yet a column.
        action.setversionid8("1");

        assertContains(run(action), "Liquibase 'updateCount' Successful");
        assertEquals(asList("1"), ranChangeSets());
        assertEquals(asList("ID", "NAME"), personColumns());
    }

    @Test
    public void updateTestingRollbackLeavesEveryChangeSetApplied() throws Exception {
        // The action applies every change set and, as the assertions show, ends with all three
        // recorded and the row present.
        String output = run(connect(new LiquibaseUpdateTestingRollback()));

        assertContains(output, "Liquibase 'updateTestingRollback' Successful");
        assertEquals(asList("1", "2", "3"), ranChangeSets());
        assertEquals(asList("Ann"), query("SELECT NAME FROM PERSON"));
    }

    @Test
    public void aMissingChangeLogFailsWithLiquibasesError() throws Exception {
        LiquibaseUpdate action = connect(new LiquibaseUpdate());
        // The path points at a file in the temporary folder that is never written.
        action.setchangelogpath3(folder.getRoot() + "/missing.xml");

        assertContains(run(action, false), "missing.xml does not exist");
        // No PERSON table shows that the failure stopped everything before any change set ran.
        assertFalse(tables().contains("PERSON"));
    }
}
