/*
 * Finds the JsAPI-annotated methods declared on a Cordova plugin class and on each module class
 * named in its UseModules annotation, and pairs each method with the class it came from.
 * loadActionMethods drives the work: getModuleClasses reads and checks the module list,
 * collectActionMethods scans each class, and the combined list is checked for repeated names and
 * non-void return types. Each failed check throws a subclass of ModuleLoadingException, so a
 * faulty plugin is rejected while its methods load. Only declared methods are scanned, so
 * annotated methods a class inherits are not included.
 */
package com.midavel.android.plugin;

import android.support.annotation.NonNull;

import com.midavel.android.functional.Fn;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.cordova.CordovaPlugin;

import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Sequences.sequence;
import static java.lang.String.format;

class ActionMethodLoader {

    private final Class<? extends CordovaPlugin> pluginClass;

    public ActionMethodLoader(final Class<? extends CordovaPlugin> pluginClass) {
        this.pluginClass = pluginClass;
    }

    /**
     * The plugin's own methods come first in the result, then each module's in annotation order.
     * The duplicate check runs before the return-type check, so a list with both faults reports
     * the duplicates. For example, if the plugin and one module both declare echo, the group
     * "echo" holds two entries and DuplicateActionMethodsException is thrown.
     */
    public List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {
        final Iterable<Class<? extends PluginModule>> moduleClasses = getModuleClasses();

        final Sequence<Pair<ActionMethodOrigin, ActionMethod>> pluginActionMethods = collectActionMethods(pluginClass)
                .map(actionMethod -> Pair.pair(ActionMethodOrigin.fromPlugin(pluginClass), actionMethod));
        final Sequence<Pair<ActionMethodOrigin, ActionMethod>> moduleActionMethods = sequence(moduleClasses)
                .flatMap(moduleClass -> collectActionMethods(moduleClass)
                        .map(actionMethod -> Pair.pair(ActionMethodOrigin.fromModule(moduleClass), actionMethod)));

        final List<Pair<ActionMethodOrigin, ActionMethod>> actionMethods = pluginActionMethods
                .join(moduleActionMethods)
                .toList();

        enforceNoMethodDuplicates(actionMethods, duplicates -> {
            // Each group prints its method name, then one indented line per method. A dashed line
            // separates groups and also follows the last one.
            final String message = "the following action methods have duplicates:\n" + sequence(duplicates)
                    .map(group -> group.key() + ":\n" + group
                            .map(actionMethod -> "    " + actionMethod.method.toString())
                            .appendTo(new StringBuilder(), "\n"))
                    .appendTo(new StringBuilder(), "", "\n------------------------\n", "\n------------------------");

            throw new DuplicateActionMethodsException(message);
        });
        // Every collected method is checked, whether it came from the plugin or from a module.
        sequence(actionMethods)
                .map(pair -> pair.second())
                .each(Fn.toCallable(actionMethod -> enforceActionMethodCorrectness(actionMethod.method)));
        return actionMethods;
    }

    @NonNull
    private Sequence<Class<? extends PluginModule>> getModuleClasses() {
        // Without a UseModules annotation the module list is empty, and only the plugin's own
        // methods are collected.
        final Sequence<Class<? extends PluginModule>> moduleClasses = option(pluginClass.getAnnotation(UseModules.class))
                .map(useModules -> sequence(useModules.value()))
                .getOrElse(Sequences::<Class<? extends PluginModule>>empty);

        // Duplicates are listed by simple name, so listing ModuleA twice produces a message ending
        // in "ModuleA".
        enforceNoModuleDuplicates(moduleClasses, duplicates -> {
            final String commaSeparatedClassNames = sequence(duplicates)
                    .map(Class::getSimpleName)
                    .appendTo(new StringBuilder(), ", ")
                    .toString();

            throw new DuplicateModulesException(format(
                    "duplicate module classes in UseModule annotation of class %s: %s",
                    pluginClass.getName(),
                    commaSeparatedClassNames));
        });

        return moduleClasses;
    }

    private void enforceNoModuleDuplicates(
            final Iterable<Class<? extends PluginModule>> moduleClasses,
            final Fn.VoidUnary<Iterable<Class<? extends PluginModule>>> duplicateHandler
    ) {
        // Grouping by the class itself leaves one group per distinct class. Only classes named
        // more than once survive the filter, and each is reported once.
        final Sequence<Class<? extends PluginModule>> duplicateSequence = sequence(moduleClasses)
                .groupBy(moduleClass -> Fn.identity(moduleClass))
                .filter(group -> group.size() > 1)
                .map(group -> group.key());

        final Collection<Class<? extends PluginModule>> duplicates = duplicateSequence.toList();

        // The handler runs only when at least one duplicate exists.
        if (!duplicates.isEmpty()) {
            duplicateHandler.apply(duplicates);
        }
    }

    private Sequence<ActionMethod> collectActionMethods(final Class<?> originClass) {
        // getAnnotation returns null for methods without JsAPI, and the filter drops those. Each
        // kept method also keeps the argument deserialization setting from its own annotation.
        return sequence(originClass.getDeclaredMethods())
                .map(method -> Pair.pair(method, method.getAnnotation(JsAPI.class)))
                .filter(pair -> pair.second() != null)
                .map(pair -> new ActionMethod(pair.first(), pair.second().deserializeArguments()));
    }

    private void enforceNoMethodDuplicates(
            final Iterable<Pair<ActionMethodOrigin, ActionMethod>> actionMethods,
            final Fn.VoidUnary<Iterable<Group<String, ActionMethod>>> duplicateHandler
    ) {
        // Methods are grouped by bare name only. Overloads in one class clash, and so do methods
        // with the same name in different origins, whatever their parameter types. Each group is
        // rebuilt to hold ActionMethods without their origins.
        final List<Group<String, ActionMethod>> duplicates = sequence(actionMethods)
                .groupBy(pair -> pair.second().method.getName())
                .filter(group -> group.size() > 1)
                .map(group -> new Group<>(group.key(), group.map(pair -> pair.second())))
                .toList();

        if (!duplicates.isEmpty()) {
            duplicateHandler.apply(duplicates);
        }
    }

    private void enforceActionMethodCorrectness(final Method method) {
        // Void.TYPE is primitive void, so a method declared to return the boxed Void type is also
        // rejected.
        if (method.getReturnType() != Void.TYPE) {
            throw new WrongReturnTypeException(format("method return type is not void: %s", method));
        }
    }

    /**
     * Holds a reflected action method together with the argument deserialization mode read from
     * its JsAPI annotation.
     */
    public static class ActionMethod {
        public final Method method;
        public final JsAPI.DeserializeArguments deserializeArguments;

        public ActionMethod(final Method method, final JsAPI.DeserializeArguments deserializeArguments) {
            this.method = method;
            this.deserializeArguments = deserializeArguments;
        }
    }

    /**
     * The two factories are the only way to build an origin, and each defines exactly one of the
     * two options.
     */
    public static class ActionMethodOrigin {
        private final Option<Class<? extends PluginModule>> moduleClass;
        private final Option<Class<? extends CordovaPlugin>> pluginClass;

        public static ActionMethodOrigin fromModule(final Class<? extends PluginModule> moduleClass) {
            return new ActionMethodOrigin(Option.some(moduleClass), Option.none());
        }

        public static ActionMethodOrigin fromPlugin(final Class<? extends CordovaPlugin> pluginClass) {
            return new ActionMethodOrigin(Option.none(), Option.some(pluginClass));
        }

        private ActionMethodOrigin(
                final Option<Class<? extends PluginModule>> moduleClass,
                final Option<Class<? extends CordovaPlugin>> pluginClass
        ) {
            this.moduleClass = moduleClass;
            this.pluginClass = pluginClass;
        }

        public boolean isFromModule() {
            return moduleClass.isDefined();
        }

        /**
         * Has a value only when isFromModule returns true; for a plugin origin the option is
         * empty.
         */
        public Class<? extends PluginModule> getModuleClass() {
            return moduleClass.get();
        }

        @Override
        public boolean equals(final Object other) {
            // Two origins are equal when both options match. Two origins built from the same
            // plugin class are therefore equal, which keeps them consistent with hashCode.
            return Fn.tryCast(other, ActionMethodOrigin.class)
                    .is(otherOrigin -> moduleClass.equals(otherOrigin.moduleClass)
                            && pluginClass.equals(otherOrigin.pluginClass));
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(moduleClass)
                    .append(pluginClass)
                    .toHashCode();
        }
    }

    /**
     * A shared base type, so callers can catch every loading failure raised here with a single
     * catch clause.
     */
    public static class ModuleLoadingException extends RuntimeException {
        public ModuleLoadingException(final String detailMessage) {
            super(detailMessage);
        }
    }

    public static class DuplicateModulesException extends ModuleLoadingException {
        public DuplicateModulesException(final String detailMessage) {
            super(detailMessage);
        }
    }

    public static class DuplicateActionMethodsException extends ModuleLoadingException {
        public DuplicateActionMethodsException(final String detailMessage) {
            super(detailMessage);
        }
    }

    public static class WrongReturnTypeException extends ModuleLoadingException {
        public WrongReturnTypeException(final String detailMessage) {
            super(detailMessage);
        }
    }
}
