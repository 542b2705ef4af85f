/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto.exception;

public class ActionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
