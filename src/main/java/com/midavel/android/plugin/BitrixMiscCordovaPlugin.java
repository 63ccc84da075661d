/*
 * Cordova plugin base that dispatches a JS action name to a method declared on the concrete
 * subclass. The constructor captures that class's declared methods. execute asks
 * pickMatchingMethod for the first same-named candidate that has the MiscJsAPI annotation, returns
 * exactly PluginResult, has the right arity and accepts every argument after conversion. It then
 * invokes that candidate and sends the result to the callback. Any exception along this path is
 * printed and reported back to Cordova as false.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.json.JsonUtils;
import com.midavel.android.log.Logger;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;
import flexjson.factories.BooleanAsStringObjectFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BitrixMiscCordovaPlugin extends CordovaPlugin {
    protected final Logger logger = new Logger(getClass().getSimpleName());
    /**
     * Receives the reason each rejected candidate method was skipped.
     */
    protected final Logger failLogger = new Logger(String.format("%s/error", getClass().getSimpleName()));

    /**
     * Compared by identity, so a method returning a subclass of PluginResult is rejected.
     */
    private static final Class PLUGIN_METHOD_RETURN_TYPE = PluginResult.class;

    private final Method[] methods;

    public BitrixMiscCordovaPlugin() {
        // getClass() is the concrete subclass, and getDeclaredMethods lists only methods declared
        // there, not inherited ones.
        methods = getClass().getDeclaredMethods();
    }

    @Override
    public boolean execute(final String methodName, JSONArray jsArgs, CallbackContext callbackContext) throws JSONException {
        // Stays true only if a method was found, invoked and returned a non-null result; every
        // failure sets it to false.
        boolean result = true;

        try {
            // The JS arguments are handed over as a String array, one entry per argument.
            final MethodMatch methodMatch = pickMatchingMethod(methodName, JsonUtils.stringify(jsArgs));

            // Only parameter types are logged here, never values, so methods whose annotation
            // forbids argument logging are not exposed.
            final String argumentTypesString = StringUtils.join(Fn.map(methodMatch.argumentTypes, Fn.ToString), ", ");
            logger.log("invoking %s(%s)", methodName, argumentTypesString);

            PluginResult methodsResult = (PluginResult)methodMatch.method.invoke(this, methodMatch.arguments);

            // Turning null into an exception sends it down the same false path instead of silently
            // sending nothing.
            if (methodsResult == null) {
                throw new NullPointerException("result is null");
            }

            callbackContext.sendPluginResult(methodsResult);
        }
        catch (Exception exception) {
            exception.printStackTrace();

            result = false;
        }

        return result;
    }

    /**
     * Shared static instance, configured once in the static block below; used for every parameter
     * type except JSONObject and JSONArray.
     */
    private static final JSONDeserializer jsonDeserializer = new JSONDeserializer();

    static {
        // Boolean parameters also accept the strings "yes" and "no". The factory alone would read
        // every value as a string, turning JSON true into false, so real booleans pass through.
        jsonDeserializer.use(Boolean.class, new BooleanAsStringObjectFactory("yes", "no") {
            @Override
            public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
                return value instanceof Boolean ? value : super.instantiate(context, value, targetType, targetClass);
            }
        });
    }

    private MethodMatch pickMatchingMethod(final String methodName, String[] jsonArgs) throws MethodMatchException {
        // Overloads share a name, so all of them are kept and tried in the order
        // getDeclaredMethods returns, which Java does not specify.
        Method[] namesakes = Fn.filter(methods, new Fn.Unary<Boolean, Method>() {
            @Override
            public Boolean apply(Method method) {
                String name = method.getName();

                return name.equals(methodName);
            }
        });

        if (namesakes.length == 0) {
            throw new MethodMatchException("JS method '%s' has no method associated with it", methodName);
        }

        // Each rejection throws MethodPickException, which is caught at the bottom of the loop so
        // the next namesake is tried; the first candidate passing every check wins.
        for (Method method : namesakes) {
            try {
                MiscJsAPI apiAnnotation = method.getAnnotation(MiscJsAPI.class);

                if (apiAnnotation == null) {
                    throw new MethodPickException("method '%s' has no MiscJsAPI annotation", methodName);
                }

                logger.log("-----");

                // When the annotation's logArguments is false, a notice is logged in place of the
                // values.
                logger.log("trying %s(%s)", methodName, apiAnnotation.logArguments() ?
                        String.format(" with arguments: '%s'", StringUtils.join(jsonArgs, ", ")) :
                        ", arguments logging is forbidden for this method");

                Class actionMethodReturnType = method.getReturnType();

                if (actionMethodReturnType != PLUGIN_METHOD_RETURN_TYPE) {
                    throw new MethodPickException("method '%s' return type is '%s' rather than '%s'",
                            methodName,
                            actionMethodReturnType.getSimpleName(),
                            PLUGIN_METHOD_RETURN_TYPE.getSimpleName());
                }

                Class[] argumentTypes = method.getParameterTypes();

                // For example, two JS arguments skip a one-parameter overload and move on to the
                // next namesake.
                if (jsonArgs.length != argumentTypes.length) {
                    throw new MethodPickException("method '%s' requires %s arguments, but %s given",
                            methodName,
                            argumentTypes.length,
                            jsonArgs.length);
                }

                Object[] convertedArguments = new Object[argumentTypes.length];

                for (int i = 0; i < argumentTypes.length; ++i) {
                    final Class type = argumentTypes[i];
                    final String argument = jsonArgs[i];

                    Object objectArgument;

                    try {
                        // JSONObject and JSONArray parameters are parsed directly by org.json
                        // rather than going through the deserializer.
                        if (type == JSONObject.class) {
                            objectArgument = new JSONObject(argument);
                        }
                        else if (type == JSONArray.class) {
                            objectArgument = new JSONArray(argument);
                        }
                        else {
                            // String arguments arrive unquoted, so they are quoted into a JSON
                            // string literal. For example, hello becomes "hello".
                            String toDeserialize = type == String.class ? JSONObject.quote(argument) : argument;

                            objectArgument = jsonDeserializer.deserialize(toDeserialize, type);
                        }
                    }
                    catch (Exception e) {
                        // A conversion failure disqualifies only this candidate; the search
                        // continues.
                        throw new MethodPickException(e);
                    }

                    convertedArguments[i] = objectArgument;
                }

                // argumentTypes is carried along for the invocation log line in execute.
                return new MethodMatch(method, convertedArguments, argumentTypes);
            }
            catch (MethodPickException e) {
                failLogger.log("%s", e.toString());
            }
        }

        // Reached only when every namesake was rejected; execute turns this into false.
        throw new MethodMatchException("no matching method found for JS method '%s'", methodName);
    }

    /**
     * Internal signal that one candidate was rejected; it never leaves pickMatchingMethod.
     */
    private class MethodPickException extends Exception {
        public MethodPickException(String format, Object... args) {
            super(String.format(format, args));
        }

        public MethodPickException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Signals that no candidate matched at all; it propagates out to execute.
     */
    private class MethodMatchException extends Exception {
        public MethodMatchException(String format, Object... args) {
            super(String.format(format, args));
        }
    }

    /**
     * The chosen method together with its arguments, already converted and in parameter order,
     * ready for invoke.
     */
    private class MethodMatch {
        public final Method method;
        public final Object[] arguments;
        public final Class[] argumentTypes;

        public MethodMatch(Method method, Object[] arguments, Class[] argumentTypes) {
            this.method = method;
            this.arguments = arguments;
            this.argumentTypes = argumentTypes;
        }
    }
}
