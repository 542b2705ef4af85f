/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

/** An action input, replaced as ${name} in the script. */
public class InputParam {
    private String name;
    private String variableName;
    private VarType type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public void setType(VarType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
