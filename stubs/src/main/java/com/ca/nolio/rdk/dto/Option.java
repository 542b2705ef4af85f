/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.dto;

/** An option for a PowerShell script; the pack only ever hands empty lists of them. */
public class Option {
}
