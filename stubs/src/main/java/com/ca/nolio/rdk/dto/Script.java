/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** A shell script for one operating system. */
public class Script {
    private OS osType;
    private String content;
    private String execDir;
    private int timeout;
    private Boolean overwriteOutput;
    private Boolean waitForProcess;
    private List<?> envVariables;

    public OS getOsType() {
        return osType;
    }

    public void setOsType(OS osType) {
        this.osType = osType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExecDir() {
        return execDir;
    }

    public void setExecDir(String execDir) {
        this.execDir = execDir;
    }

    /** In seconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setOverwriteOutput(Boolean overwriteOutput) {
        this.overwriteOutput = overwriteOutput;
    }

    public Boolean getWaitForProcess() {
        return waitForProcess;
    }

    public void setWaitForProcess(Boolean waitForProcess) {
        this.waitForProcess = waitForProcess;
    }

    /** Takes names (List&lt;String&gt;) as well as EnvVariable objects. */
    public void setEnvVariables(List<?> envVariables) {
        this.envVariables = envVariables;
    }
}
