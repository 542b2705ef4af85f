/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

public class Option {
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
