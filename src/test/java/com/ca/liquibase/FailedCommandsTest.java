/*
 * Gives every Liquibase action a driver class name that cannot load and expects each one to fail
 * with the driver error in its output.
 */
package com.ca.liquibase;

import com.nolio.platform.shared.datamodel.Action;

import org.junit.Test;

/** An action whose command exits with an error reports a failure, with the command's output. */
public class FailedCommandsTest extends LiquibaseTestSupport {

    @Test
    public void everyLiquibaseActionFailsWhenLiquibaseCannotLoadTheDriver() throws Exception {
        Action[] actions = {
            new LiquibaseUpdate(), new LiquibaseUpdateCount(), new LiquibaseUpdateTestingRollback(),
            new LiquibaseUpdateSQL(), new LiquibaseUpdateCountSQL(), new LiquibaseFutureRollbackSQL(),
            new LiquibaseTag(), new LiquibaseRollback(), new LiquibaseRollbackSQL(), new LiquibaseRollbackCount(),
            new LiquibaseRollbackCountSQL(), new LiquibaseRollbackToDate(), new LiquibaseRollbackToDateSQL(),
            new LiquibaseChangeLogSync(), new LiquibaseMarkNextChangeSetRan(), new LiquibaseClearCheckSums(),
            new LiquibaseListLocks(), new LiquibaseReleaseLocks(), new LiquibaseValidate(),
            new LiquibaseDatabaseDoc(), new LiquibaseGenerateChangeLog(), new LiquibaseDropAll()};
        // The setter is called by name through reflection, since the array is typed as Action. It
        // runs after connect, so it overrides the working org.h2.Driver.
        for (Action action : actions) {
            set(connect(action), "setjdbcdriverclassname7", "org.h2.Drivr");

            assertContains(run(action, false), "Cannot find database driver: org.h2.Drivr");
        }
    }
}
