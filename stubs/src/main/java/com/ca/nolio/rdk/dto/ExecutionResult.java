/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

/** What a finished command printed (standard output and error together) and its exit code. */
public class ExecutionResult {
    private final String standardOutput;
    private final int exitCode;

    public ExecutionResult(String standardOutput, int exitCode) {
        this.standardOutput = standardOutput;
        this.exitCode = exitCode;
    }

    public String getStandardOutput() {
        return standardOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isEmpty() {
        return standardOutput == null || standardOutput.isEmpty();
    }
}
