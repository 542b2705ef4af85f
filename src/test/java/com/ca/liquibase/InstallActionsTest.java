/*
 * Tests the install and uninstall actions without the shared Liquibase fixture. The Linux test
 * serves the bundled archive from a local HTTP server, installs from it and then uninstalls from
 * the same directory. The Windows test expects both actions to fail when powershell cannot be
 * started.
 */
package com.ca.liquibase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nolio.platform.shared.api.ActionResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installLinuxPutsLiquibaseJarInTheInstallDirectoryAndUnInstallLinuxRemovesIt() throws Exception {
        byte[] archive = Files.readAllBytes(new File(LiquibaseTestSupport.TOOLS, "liquibase-core-3.5.5-bin.tar.gz").toPath());
        // Port 0 lets the system pick a free port, which is read back when the URL is built. The
        // server binds only to the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/liquibase-bin.tar.gz", exchange -> {
            // The fixed length equals the size of the archive, so the whole file is sent in one
            // response.
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(archive);
            }
        });
        server.start();
        File jar = new File(folder.getRoot(), "liquibase.jar");
        try {
            LiquibaseInstallLinux install = new LiquibaseInstallLinux();
            install.seturltotarfile1("http://127.0.0.1:" + server.getAddress().getPort() + "/liquibase-bin.tar.gz");
            install.setinstalldirectory2(folder.getRoot().getAbsolutePath());

            assertTrue(install.execute().isSucceeded());
            assertTrue(jar.isFile());
            // The install output must name the jar it extracted.
            LiquibaseTestSupport.assertContains(install.getexecutionoutput1(), "liquibase.jar");
        } finally {
            server.stop(0);
        }

        // Uninstall runs after the server has stopped, so it needs only the directory that install
        // filled.
        LiquibaseUnInstallLinux uninstall = new LiquibaseUnInstallLinux();
        uninstall.setinstalldirectory1(folder.getRoot().getAbsolutePath());

        assertTrue(uninstall.execute().isSucceeded());
        assertFalse(jar.exists());
    }

    @Test
    public void windowsActionsFailWhenPowerShellCannotBeStarted() {
        LiquibaseInstallWindows install = new LiquibaseInstallWindows();
        install.seturltozipfile1("http://localhost/liquibase.zip");
        install.settempzippath2(folder.getRoot() + "\\liquibase.zip");
        install.setinstalldirectory3(folder.getRoot().getAbsolutePath());
        LiquibaseUnInstallWindows uninstall = new LiquibaseUnInstallWindows();
        uninstall.setinstalldirectory1(folder.getRoot().getAbsolutePath());

        // Both actions run inside the array initializer, install first, before any assertion is
        // made.
        for (ActionResult result : new ActionResult[] {install.execute(), uninstall.execute()}) {
            assertFalse(result.isSucceeded());
            LiquibaseTestSupport.assertContains(result.getDescription(), "Cannot run program \"powershell\"");
        }
    }
}
