/*
 * Covers validation, database documentation, changelog generation and dropping all objects. Each
 * test runs one action through run, which asserts the expected success or failure and returns the
 * Execution Output, and then checks either that text or files in the temporary folder.
 */
package com.ca.liquibase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Validate, documentation, generating a changelog and dropping everything. */
public class ChangeLogToolsTest extends LiquibaseTestSupport {

    @Test
    public void validatePassesAGoodChangeLog() throws Exception {
        assertContains(run(connect(new LiquibaseValidate())), "No validation errors found");
    }

    @Test
    public void validateFailsOnABrokenChangeLog() throws Exception {
        LiquibaseValidate action = connect(new LiquibaseValidate());
        // Removing "id='2' " leaves change set 2 with no id. The broken changelog is written
        // beside the good one and replaces the path that connect set.
        action.setchangelogpath3(writeChangeLog("broken.xml", CHANGE_SETS.replace("id='2' ", "")));

        // Passing false makes run assert a failure, and it still returns the output, so
        // Liquibase's schema error can be matched.
        assertContains(run(action, false), "Attribute 'id' must appear on element 'changeSet'");
    }

    @Test
    public void databaseDocWritesTheDocsToTheOutputDirectory() throws Exception {
        update();
        File docs = new File(folder.getRoot(), "docs");
        LiquibaseDatabaseDoc action = connect(new LiquibaseDatabaseDoc());
        action.setoutputdirectory8(docs.getAbsolutePath());

        assertContains(run(action), "Successful");
        // index.html is only checked for existence, as proof that the docs were written to the
        // given directory.
        assertTrue(new File(docs, "index.html").isFile());
    }

    @Test
    public void dropAllDropsEveryTable() throws Exception {
        update();

        assertContains(run(connect(new LiquibaseDropAll())), "Successful");
        // An empty list means that no table is left in the PUBLIC schema, including the ones
        // update had made.
        assertEquals(asList(), tables());
    }

    @Test
    public void generateChangeLogWritesTheDatabasesTables() throws Exception {
        update();
        File generated = new File(folder.getRoot(), "generated.xml");
        LiquibaseGenerateChangeLog action = connect(new LiquibaseGenerateChangeLog());
        // Here the changelog path is the file that gets written, not one that is read.
        action.setchangelogpath3(generated.getAbsolutePath());

        assertContains(run(action), "Successful");
        String changeLog = new String(Files.readAllBytes(generated.toPath()), "UTF-8");
        // The generated changelog uses the upper-cased names that H2 stores, not the lower-case
        // ones in CHANGE_SETS.
        assertContains(changeLog, "<createTable tableName=\"PERSON\">");
        assertContains(changeLog, "<column name=\"EMAIL\"");
    }
}
