/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

/** An environment variable for a script; the pack only ever hands empty lists of them. */
public class EnvVariable {
}
