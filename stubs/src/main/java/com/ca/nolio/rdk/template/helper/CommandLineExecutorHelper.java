/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.PowerShellScript;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.exception.ActionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Turns an action's scripts into a command line for this machine, and runs it. */
public final class CommandLineExecutorHelper {

    private static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");

    private CommandLineExecutorHelper() {
    }

    public static CliCommand getExecutionCommand(ScriptAction action) throws ActionException {
        if (action.getShellType() == Shell.POWERSHELL) {
            PowerShellScript script = action.getPowerShellScript();
            String content = ReplacementsHelper.replaceInputParameters(script.getContent(), action.getInputParamList());
            return new CliCommand(Arrays.asList("powershell", "-NoProfile", "-NonInteractive", "-Command", content),
                    execDir(script.getExecDir()), script.getExecutionTimeout(), true);
        }
        OS os = WINDOWS ? OS.WINDOWS : OS.LINUX;
        for (Script script : action.getScripts()) {
            if (script.getOsType() == os) {
                String content = ReplacementsHelper.replaceInputParameters(script.getContent(), action.getInputParamList());
                return new CliCommand(WINDOWS ? Arrays.asList("cmd", "/c", content) : Arrays.asList("/bin/sh", "-c", content),
                        execDir(script.getExecDir()), script.getTimeout(), script.getWaitForProcess());
            }
        }
        throw new ActionException("The action has no script for " + os, null);
    }

    /** Runs the command and returns its standard output and error as one text, with its exit code. */
    public static ExecutionResult executeCommand(CliCommand command) throws IOException, ActionException {
        Process process = new ProcessBuilder(command.getCommand())
                .directory(command.getExecDir())
                .redirectErrorStream(true)
                .start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (IOException e) {
                // the process was ended: keep what was read
            }
        });
        reader.start();
        try {
            if (!process.waitFor(command.getTimeout(), TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ActionException("The command did not finish within " + command.getTimeout() + " seconds", null);
            }
            reader.join();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new ActionException("Interrupted while waiting for the command", e);
        }
        return new ExecutionResult(output.toString(Charset.defaultCharset()), process.exitValue());
    }

    /** "" runs in the current directory; "~" is the home directory, as a shell reads it. */
    private static File execDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        if (dir.equals("~") || dir.startsWith("~/")) {
            return new File(System.getProperty("user.home") + dir.substring(1));
        }
        return new File(dir);
    }
}
