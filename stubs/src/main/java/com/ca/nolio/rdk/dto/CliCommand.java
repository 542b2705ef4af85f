/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

import java.io.File;
import java.util.List;

/** A command line ready to run, made by CommandLineExecutorHelper.getExecutionCommand. */
public class CliCommand {
    private final List<String> command;
    private final File execDir;
    private final int timeout;
    private final boolean waitForProcessToFinish;

    public CliCommand(List<String> command, File execDir, int timeout, boolean waitForProcessToFinish) {
        this.command = command;
        this.execDir = execDir;
        this.timeout = timeout;
        this.waitForProcessToFinish = waitForProcessToFinish;
    }

    public List<String> getCommand() {
        return command;
    }

    /** null: the current directory. */
    public File getExecDir() {
        return execDir;
    }

    /** In seconds. */
    public int getTimeout() {
        return timeout;
    }

    public boolean getWaitForProcessToFinish() {
        return waitForProcessToFinish;
    }
}
