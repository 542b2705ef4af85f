/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** A PowerShell script, run whatever the operating system. */
public class PowerShellScript {
    private String execDir;
    private String content;
    private List<Option> options;
    private int executionTimeout;

    public String getExecDir() {
        return execDir;
    }

    public void setExecDir(String execDir) {
        this.execDir = execDir;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    /** In seconds. */
    public int getExecutionTimeout() {
        return executionTimeout;
    }

    public void setExecutionTimeout(int executionTimeout) {
        this.executionTimeout = executionTimeout;
    }
}
