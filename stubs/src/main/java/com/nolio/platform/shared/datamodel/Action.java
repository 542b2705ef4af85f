/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.nolio.platform.shared.datamodel;

import com.nolio.platform.shared.api.ActionResult;

import java.io.Serializable;

public abstract class Action implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract ActionResult execute();
}
