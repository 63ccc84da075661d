/*
 * Routes Cordova action calls to Java methods found by ActionMethodLoader, which may be declared
 * on the plugin subclass or on PluginModule classes. Construction follows a fixed order. First the
 * method list is fetched from a static cache keyed by the concrete plugin class, and loaded on
 * first use. Next, one instance of each distinct module class is created with this plugin. Last,
 * every method is wrapped in an ActionExecutor keyed by its Java method name. execute looks up the
 * action string in that map and runs the executor with the JSON arguments.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.ActionMethodLoader.ActionMethod;
import com.midavel.android.plugin.ActionMethodLoader.ActionMethodOrigin;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Predicate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

import static com.googlecode.totallylazy.Pair.pair;
import static com.googlecode.totallylazy.Sequences.sequence;

public class ModularizedCordovaPlugin extends CordovaPlugin {
    // action methods loaded once per concrete plugin class
    private static final Map<Class<? extends ModularizedCordovaPlugin>, Iterable<Pair<ActionMethodOrigin, ActionMethod>>> rawActionMethodCache = new HashMap<>();

    /**
     * After the first construction, every plugin of the same concrete class receives this same
     * list instance from the cache.
     */
    private final Iterable<Pair<ActionMethodOrigin, ActionMethod>> originsAndActionMethods;
    /**
     * Holds one instance per module class and must be filled before actionExecutors is built,
     * because receivers are looked up here.
     */
    private final Map<Class<? extends PluginModule>, PluginModule> pluginModules;
    /**
     * Keys are bare method names, so the action string sent from JavaScript must equal the Java
     * method name, for example "openLeft".
     */
    private final Map<String, ActionExecutor> actionExecutors;

    public ModularizedCordovaPlugin() {
        // getClass() returns the runtime subclass, so each plugin subclass gets its own cache
        // entry.
        @SuppressWarnings("unchecked") final Class<? extends ModularizedCordovaPlugin> concreteClass = (Class<? extends ModularizedCordovaPlugin>) getClass();
        // getOrElse calls loadActionMethods only when the cache has no entry for this class.
        originsAndActionMethods = Maps.get(rawActionMethodCache, concreteClass).getOrElse(new Callable<Iterable<Pair<ActionMethodOrigin, ActionMethod>>>() {
            @Override
            public Iterable<Pair<ActionMethodOrigin, ActionMethod>> call() {
                return loadActionMethods();
            }
        });
        // Runs on every construction, and on a cache hit it simply stores the same value again.
        rawActionMethodCache.put(concreteClass, originsAndActionMethods);
        // Must come after originsAndActionMethods is set and before createActionExecutors, which
        // reads pluginModules.
        pluginModules = instantiateModules();
        actionExecutors = createActionExecutors();
    }

    final List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {
        // Scans the runtime plugin class, not ModularizedCordovaPlugin itself, for action methods.
        ActionMethodLoader actionMethodLoader = new ActionMethodLoader(getClass());
        return actionMethodLoader.loadActionMethods();
    }

    private Map<Class<? extends PluginModule>, PluginModule> instantiateModules() {
        // Keeps only the origins that come from a module and reduces them to module classes. It
        // drops duplicates so a module with several actions is created only once, then pairs each
        // class with a new instance.
        return Maps.map(sequence(originsAndActionMethods)
                .map(new Callable1<Pair<ActionMethodOrigin, ActionMethod>, ActionMethodOrigin>() {
                    @Override
                    public ActionMethodOrigin call(Pair<ActionMethodOrigin, ActionMethod> originAndMethod) {
                        return originAndMethod.first();
                    }
                }).filter(new Predicate<ActionMethodOrigin>() {
                    @Override
                    public boolean matches(ActionMethodOrigin origin) {
                        return origin.isFromModule();
                    }
                }).map(new Callable1<ActionMethodOrigin, Class<? extends PluginModule>>() {
                    @Override
                    public Class<? extends PluginModule> call(ActionMethodOrigin moduleOrigin) {
                        return moduleOrigin.getModuleClass();
                    }
                }).unique()
                .map(new Callable1<Class<? extends PluginModule>, Pair<Class<? extends PluginModule>, PluginModule>>() {
                    @Override
                    public Pair<Class<? extends PluginModule>, PluginModule> call(Class<? extends PluginModule> moduleClass) throws Exception {
                        return pair(moduleClass, instantiateModule(moduleClass));
                    }
                }));
    }

    private PluginModule instantiateModule(Class<? extends PluginModule> moduleClazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Needs a constructor declared with exactly one CordovaPlugin parameter.
        // getDeclaredConstructor also finds non-public ones, such as DrawerModule's protected
        // constructor, and throws NoSuchMethodException for a class without one.
        Constructor<? extends PluginModule> ctor = moduleClazz.getDeclaredConstructor(CordovaPlugin.class);
        // Passes this plugin as the single constructor argument.
        return ctor.newInstance(this);
    }

    private Map<String, ActionExecutor> createActionExecutors() {
        return Maps.map(sequence(originsAndActionMethods)
                .map(new Callable1<Pair<ActionMethodOrigin, ActionMethod>, Pair<String, ActionExecutor>>() {
                    @Override
                    public Pair<String, ActionExecutor> call(Pair<ActionMethodOrigin, ActionMethod> originAndMethod) throws Exception {
                        final ActionMethodOrigin origin = originAndMethod.first();
                        final ActionMethod actionMethod = originAndMethod.second();

                        // module actions run on their module instance, the rest on the plugin itself
                        Object receiver = Option.some(origin)
                                .filter(new Predicate<ActionMethodOrigin>() {
                                    @Override
                                    public boolean matches(ActionMethodOrigin origin) {
                                        return origin.isFromModule();
                                    }
                                })
                                .map(new Callable1<ActionMethodOrigin, Class<? extends PluginModule>>() {
                                    @Override
                                    public Class<? extends PluginModule> call(ActionMethodOrigin origin) {
                                        return origin.getModuleClass();
                                    }
                                })
                                .map(new Callable1<Class<? extends PluginModule>, PluginModule>() {
                                    @Override
                                    public PluginModule call(Class<? extends PluginModule> moduleClass) {
                                        return pluginModules.get(moduleClass);
                                    }
                                })
                                .flatMap(Fn.tryCast(Object.class))
                                .getOrElse(ModularizedCordovaPlugin.this);

                        // A DrawerModule method therefore runs on the shared DrawerModule
                        // instance, while a method with a non-module origin falls through
                        // getOrElse and runs on this plugin.
                        ActionExecutor actionExecutor = new ActionExecutor(receiver, actionMethod);
                        // A map holds one value per key, so two methods with the same name from
                        // different origins leave only one executor reachable for that action.
                        return pair(actionMethod.method.getName(), actionExecutor);
                    }
                }));
    }

    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            // Returns null for an action name with no loaded method. The check below then reports
            // it with an IllegalArgumentException whose message names the action.
            ActionExecutor actionExecutor = actionExecutors.get(action);
            Fn.enforce(actionExecutor != null, IllegalArgumentException.class,
                    new Callable<String>() {
                        @Override
                        public String call() {
                            return String.format("no executor found for action '%s', check your JsAPI annotation", action);
                        }
                    });

            Timber.d("-- executing action '%s' with arguments:\n%s", action, args.toString());
            actionExecutor.execute(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns true, so Cordova treats every action as handled, even an unknown or
        // failing one.
        return true;
    }
}
