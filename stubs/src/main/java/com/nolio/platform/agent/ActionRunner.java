/*
 * Stand-in for the release-automation agent that loads this pack: it does the agent's part and no more.
 * Usage: ActionRunner <action class> ["Parameter Name=value" ...], names as in the action's @ParameterDescriptor.
 */
package com.nolio.platform.agent;

import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

public final class ActionRunner {

    private ActionRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: ActionRunner <action class> [\"Parameter Name=value\" ...]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            values.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Action action = (Action) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        List<Field> outputs = new ArrayList<>();
        for (Field field : action.getClass().getDeclaredFields()) {
            ParameterDescriptor descriptor = field.getAnnotation(ParameterDescriptor.class);
            if (descriptor == null) {
                continue;
            }
            field.setAccessible(true);
            if (descriptor.out()) {
                outputs.add(field);
            }
            if (descriptor.in()) {
                String value = values.get(descriptor.name());
                if (!descriptor.nullable() && (value == null || value.isEmpty())) {
                    System.err.println("Missing required parameter: " + descriptor.name());
                    System.exit(2);
                }
                field.set(action, value);
            }
        }
        ActionResult result = action.execute();
        System.out.println("Success: " + result.isSucceeded());
        System.out.println("Description: " + result.getDescription());
        for (Field field : outputs) {
            System.out.println(field.getAnnotation(ParameterDescriptor.class).name() + ": " + field.get(action));
        }
        System.exit(result.isSucceeded() ? 0 : 1);
    }
}
