/*
 * Checks the actions that act on Liquibase's own bookkeeping tables rather than on the schema.
 * Each test connects an action to the temporary H2 database, runs it, and then reads
 * DATABASECHANGELOG, DATABASECHANGELOGLOCK or the table list over JDBC.
 */
package com.ca.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Actions that work on Liquibase's own tables, not on the changes. */
public class ChangeLogTableActionsTest extends LiquibaseTestSupport {

    @Test
    public void changeLogSyncRecordsEveryChangeSetWithoutRunningIt() throws Exception {
        assertContains(run(connect(new LiquibaseChangeLogSync())), "Successful");

        assertEquals(asList("1", "2", "3"), ranChangeSets());
        // H2 upper-cases the unquoted name person, so a missing PERSON table shows the change sets
        // were recorded but never run.
        assertFalse(tables().contains("PERSON"));
    }

    @Test
    public void markNextChangeSetRanRecordsOnlyTheNextOne() throws Exception {
        assertContains(run(connect(new LiquibaseMarkNextChangeSetRan())), "Successful");

        assertEquals(asList("1"), ranChangeSets());
        assertFalse(tables().contains("PERSON"));
    }

    @Test
    public void clearCheckSumsEmptiesEveryMd5Sum() throws Exception {
        update();

        assertContains(run(connect(new LiquibaseClearCheckSums())), "Successful");
        // The list holds one null for each of the three rows that the earlier update wrote.
        assertEquals(asList(null, null, null), query("SELECT MD5SUM FROM DATABASECHANGELOG"));
    }

    @Test
    public void listLocksShowsWhoHoldsTheLock() throws Exception {
        updateAndLeaveLockedByDeployHost();

        // The host name written by the helper below must come back in the action's output.
        assertContains(run(connect(new LiquibaseListLocks())), "deploy-host-7");
    }

    @Test
    public void releaseLocksFreesTheLock() throws Exception {
        updateAndLeaveLockedByDeployHost();

        assertContains(run(connect(new LiquibaseReleaseLocks())), "Successful");
        assertEquals(asList(false), query("SELECT LOCKED FROM DATABASECHANGELOGLOCK"));
    }

    private void updateAndLeaveLockedByDeployHost() throws Exception {
        update();
        // Marks the lock as held directly over JDBC, as another deployment would. This only works
        // after update(), because update creates the lock table and its single row.
        execute("UPDATE DATABASECHANGELOGLOCK SET LOCKED = TRUE, LOCKGRANTED = NOW(), LOCKEDBY = 'deploy-host-7'");
    }
}
