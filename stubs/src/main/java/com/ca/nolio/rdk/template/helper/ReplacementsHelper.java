/* Stand-in for the release-automation agent SDK, which no registry serves: only the members this pack calls. */
package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;

import java.util.List;

/** Replaces ${Name} in a text with parameter values; a null value gives an empty string. */
public final class ReplacementsHelper {

    private ReplacementsHelper() {
    }

    public static String replaceInputParameters(String text, List<InputParam> inputs) {
        for (InputParam input : inputs) {
            text = replace(text, input.getName(), input.getValue());
        }
        return text;
    }

    public static String replaceOutputParameters(String text, List<OutputParam> outputs) {
        for (OutputParam output : outputs) {
            text = replace(text, output.getName(), output.getFilterValue());
        }
        return text;
    }

    private static String replace(String text, String name, String value) {
        return text.replace("${" + name + "}", value == null ? "" : value);
    }
}
