/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.nolio.platform.shared.api;

public class ActionResult {
    private final boolean succeeded;
    private final String description;

    public ActionResult(boolean succeeded, String description) {
        this.succeeded = succeeded;
        this.description = description;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public String getDescription() {
        return description;
    }
}
