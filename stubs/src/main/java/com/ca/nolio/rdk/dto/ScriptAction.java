/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

import java.util.List;

/** What an action runs: its shell, its scripts and its parameters. */
public class ScriptAction {
    private Shell shellType;
    private List<Script> scripts;
    private PowerShellScript powerShellScript;
    private List<InputParam> inputParamList;
    private List<OutputParam> outputParamList;
    private String name;
    private String description;
    private String category;
    private String successMessage;

    public Shell getShellType() {
        return shellType;
    }

    public void setShellType(Shell shellType) {
        this.shellType = shellType;
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    public PowerShellScript getPowerShellScript() {
        return powerShellScript;
    }

    public void setPowerShellScript(PowerShellScript powerShellScript) {
        this.powerShellScript = powerShellScript;
    }

    public List<InputParam> getInputParamList() {
        return inputParamList;
    }

    public void setInputParamList(List<InputParam> inputParamList) {
        this.inputParamList = inputParamList;
    }

    public void setOutputParamList(List<OutputParam> outputParamList) {
        this.outputParamList = outputParamList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
