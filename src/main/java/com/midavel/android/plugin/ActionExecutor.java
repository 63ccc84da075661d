/*
 * Invokes one reflected action method on a fixed receiver, using arguments taken from a JSON
 * array. The method's deserializeArguments setting decides the call shape: with YES, each array
 * element is deserialized into the parameter type at the same index; otherwise the whole array is
 * passed as the only argument. Reflection and JSON failures are rethrown as unchecked
 * RuntimeExceptions.
 */
package com.midavel.android.plugin;

import com.midavel.android.json.JsonUtils;

import flexjson.JSONDeserializer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;

class ActionExecutor {
    private final Object receiver;
    private final ActionMethodLoader.ActionMethod actionMethod;
    /**
     * Cached once at construction; index i is the target type for JSON element i during
     * deserialization.
     */
    private final Class<?>[] methodArgumentTypes;

    public ActionExecutor(Object receiver, ActionMethodLoader.ActionMethod actionMethod) {
        this.receiver = receiver;
        this.actionMethod = actionMethod;

        this.methodArgumentTypes = actionMethod.method.getParameterTypes();
    }

    public void execute(JSONArray jsArguments) {
        // When deserialization is not YES, the raw JSONArray becomes the single argument, so
        // invoke succeeds only if the method takes one parameter that accepts a JSONArray.
        Object[] arguments = actionMethod.deserializeArguments == JsAPI.DeserializeArguments.YES ?
                deserializeArguments(jsArguments) : new Object[]{ jsArguments };

        executeActionMethodWith(arguments);
    }

    private Object[] deserializeArguments(JSONArray jsArguments) {
        // Arity is checked before anything is deserialized; for example, a two-parameter method
        // given three elements fails here.
        if (jsArguments.length() != methodArgumentTypes.length) {
            throw new IllegalArgumentException(String.format("expected %s arguments, got %s",
                    methodArgumentTypes.length,
                    jsArguments.length()));
        }

        Object[] arguments = new Object[jsArguments.length()];
        JSONDeserializer deserializer = JsonUtils.createYesNoAwareJsonDeserializer();

        int i = 0;
        while (i < arguments.length) {
            try {
                // Each element is read as a string and then deserialized into the parameter type
                // at the same index.
                arguments[i] = deserializer.deserialize(jsArguments.getString(i), methodArgumentTypes[i]);
                ++i;
            }
            catch (JSONException e) {
                // Wrapping keeps execute free of checked exceptions.
                throw new RuntimeException(e);
            }
        }

        return arguments;
    }

    private void executeActionMethodWith(Object[] arguments) {
        try {
            actionMethod.method.invoke(receiver, arguments);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown by the action method itself arrives wrapped in
            // InvocationTargetException and is wrapped once more here.
            throw new RuntimeException(e);
        }
    }
}
