/*
 * Builds a typed configuration object from three layered sources: parameters read from two bundled
 * XML resources (base and app priority) and a server JSON object (server priority). It reflects
 * over @Param fields of the config object, recursing into nested objects and dictionaries, and
 * creates one binding per leaf field or dictionary key. Raw parameters whose id matches a binding
 * become Parameters grouped by annotation group. The list is then narrowed by deprecation,
 * override and priority rules, filled in from fallbacks, deprecation links and defaults, and
 * finally each value is read through the adapter for its class and written into its field.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.midavel.android.R;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.googlecode.totallylazy.Callables;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Maximum;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONObject;
import org.w3c.dom.Element;

import static com.googlecode.totallylazy.Maps.multiMap;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Sequences.empty;
import static com.googlecode.totallylazy.Sequences.flatten;
import static com.googlecode.totallylazy.Sequences.sequence;

class ParameterResolver {
    /**
     * Keyed by value class; a field whose class is a key here binds as a leaf, any other class is
     * instantiated and bound recursively.
     */
    private final Map<Class, ParameterIoAdapter> parameterIoAdapters = new HashMap<>();
    private final Logger logger = new Logger(getClass().getSimpleName());

    /**
     * Every leaf field and dictionary key binding, by its full dotted id; the final write loop
     * looks up each parameter's binding here.
     */
    private final Map<String, Binding> bindingsById = new HashMap<>();
    /**
     * Only raw parameters whose id matched a binding; any others from the sources are dropped
     * here. The same id can appear up to once per source.
     */
    private final Collection<RawParameter> boundRawParameters = new LinkedList<>();
    /**
     * Working list that each resolve step narrows or extends in turn.
     */
    private final List<Parameter> parameters = new LinkedList<>();

    private final Map<String, ParameterGroup> groupsByName = new HashMap<>();
    /**
     * Keeps the group most recently registered for an annotation; createParameters finds a
     * parameter's group through this map.
     */
    private final Map<Param, ParameterGroup> groupsByDescription = new HashMap<>();

    private final Context context;

    /**
     * Keyed by the id named in overriddenBy; the values are the parameters whose annotation names
     * that id.
     */
    private final Multimap<String, Parameter> overridden = HashMultimap.create();

    ParameterResolver(Context context) {
        this.context = context;

        // Adapters must exist before bind runs, because bind uses them to tell leaf fields from
        // nested objects.
        setupParameterIoAdapters();
    }

    void applyServerConfig(AppConfig appConfig,
                           JSONObject serverParameterJson,
                           Option<ProgressCallback> progressCallback) {
        {
            Option<Element> baseParameterXml = com.midavel.android.Utils.
                    readXmlDocument(context.getResources().openRawResource(R.raw.base_app_config));

            Option<Element> appParameterXml = com.midavel.android.Utils.
                    readXmlDocument(context.getResources().openRawResource(R.raw.app_config));

            Iterable<RawParameter> baseRawParameters = baseParameterXml.
                    map(x -> Utils.readRawParametersFromXml(x, Parameter.Priority.BASE)).
                    getOrElse(new LinkedList<>());

            Iterable<RawParameter> appRawParameters = appParameterXml.
                    map(x -> Utils.readRawParametersFromXml(x, Parameter.Priority.APP)).
                    getOrElse(new LinkedList<>());

            Iterable<RawParameter> serverRawParameters = Utils.
                    readRawParametersFromJson(serverParameterJson, Parameter.Priority.SERVER);

            // Joins the three sources in order base, app, server; duplicate ids are all kept here
            // and are settled later by priority.
            Collection<RawParameter> rawParameters = (Collection<RawParameter>) sequence(baseRawParameters,
                                                              appRawParameters,
                                                              serverRawParameters).
                    reduce((xs, ys) -> Sequences.join(xs, ys));

            // Populates bindingsById, boundRawParameters and the group maps, and assigns fresh
            // nested objects and dictionaries into appConfig's fields.
            bind(rawParameters, appConfig, Utils.ROOT_PARAMETER_ID);
        }

        logger.log("----- BINDINGS (%s) -----", bindingsById.values().size());
        Fn.forEach(bindingsById.values(), logger::logObject);

        logger.log("----- RAW PARAMETERS (%s) -----", boundRawParameters.size());
        Fn.forEach(boundRawParameters, logger::logObject);

        // Needs the bindings and groups produced by bind. The steps below each work on what the
        // previous one left, and fallbacks and missing values come last so they only fill ids that
        // still have no parameter after the removals.
        createParameters();

        logger.log("----- PARAMETERS (%s) -----", parameters.size());
        Collections.sort(parameters, (lhs, rhs) -> lhs.compareId(rhs));
        Fn.forEach(parameters, logger::logObject);

        logger.log("----- GROUPS (%s) -----", groupsByName.values().size());
        Fn.forEach(groupsByName.values(), logger::logObject);

        resolveDeprecatedParameters();
        logger.log("----- AFTER DEPRECATION (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveOverriddenParameters();
        logger.log("----- AFTER OVERRIDDEN (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveParameterPriorities();
        logger.log("----- AFTER PRIORITIES (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        resolveFallbackParameters();
        Collections.sort(parameters, (lhs, rhs) -> lhs.id.compareTo(rhs.id));
        logger.log("----- AFTER FALLBACKS (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);


        resolveMissingParameters();
        Collections.sort(parameters, (lhs, rhs) -> lhs.id.compareTo(rhs.id));
        logger.log("----- AFTER MISSING (%s) -----", parameters.size());
        Fn.forEach(parameters, logger::logObject);

        {
            // Progress is reported before each write, so with 4 parameters the callback sees 0,
            // 0.25, 0.5 and 0.75.
            for (int i = 0; i < parameters.size(); ++i) {
                final float progress = (float) i / (float) parameters.size();
                progressCallback.each((x) -> {
                    x.onProgress(progress);
                    return null;
                });

                Parameter parameter = parameters.get(i);
                // Every parameter id comes from a binding, either through a matching raw parameter
                // or from a fallback, deprecation or default built on the binding, so this lookup
                // finds one.
                Binding binding = bindingsById.get(parameter.id);
                ParameterIoAdapter ioAdapter = parameterIoAdapters.get(binding.valueClass);

                Object value = ioAdapter.read(parameter);
                binding.write(value);
            }

            logger.log("----- AFTER WRITING VALUES (%s) -----", parameters.size());
        }
    }

    private void bind(Iterable<RawParameter> rawParameters,
                      Object object,
                      String parentId) {
        for (Field field: object.getClass().getDeclaredFields()) {
            Param description = field.getAnnotation(Param.class);
            if (description == null) {
                continue;
            }

            if (description.name().isEmpty()) {
                throw new IllegalArgumentException(String.format(
                        "parameter name is empty for field '%s'",
                        field
                ));
            }

            if (description.group().startsWith(ParameterGroup.RESERVED_PREFIX)) {
                throw new IllegalArgumentException(String.format(
                        "group name should not start with '%s' (reserved): %s",
                        ParameterGroup.RESERVED_PREFIX,
                        description.group()
                ));
            }

            String bindingId = Utils.makeId(parentId, description.name());

            // A void or Void valueClass in the annotation means "use the field's declared type".
            Class valueClass = ((description.valueClass() == void.class) || (description.valueClass() == Void.class)) ?
                    field.getType() :
                    description.valueClass();

            if (parameterIoAdapters.containsKey(valueClass)) {
                // A dictionary field gets a new Dictionary, and one key binding for each distinct
                // raw id under "bindingId." across all sources; e.g. raw id "<bindingId>.primary"
                // yields key "primary" while the binding keeps the full raw id.
                if (field.getType() == Dictionary.class) {
                    String voidValueClassErrorMessage = String.format(
                            "the class of dictionary key parameter cannot be %s",
                            description.valueClass().getSimpleName()
                    );

                    Assert.assertNotSame(voidValueClassErrorMessage, void.class, description.valueClass());
                    Assert.assertNotSame(voidValueClassErrorMessage, Void.class, description.valueClass());

                    Dictionary dictionary = new Dictionary();
                    try {
                        field.setAccessible(true);
                        field.set(object, dictionary);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }

                    {
                        Map<String, Binding> keyBindingsById = new HashMap<>();
                        String bindingIdKeyPrefix = bindingId + '.';

                        Iterable<RawParameter> keyRawParameters = sequence(rawParameters).
                                filter(x -> x.id.startsWith(bindingIdKeyPrefix)).
                                toList();

                        for (RawParameter keyRawParameter: keyRawParameters) {
                            String keyBindingId = keyRawParameter.id;
                            Binding keyBinding = keyBindingsById.get(keyBindingId);
                            // The same key can arrive from several sources; they share one
                            // binding, but every raw parameter is still recorded.
                            if (keyBinding == null) {
                                String key = keyBindingId.substring(bindingIdKeyPrefix.length());
                                keyBinding = new DictionaryKeyBinding(description,
                                                                      keyBindingId,
                                                                      valueClass,
                                                                      registerGroup(description),
                                                                      dictionary,
                                                                      key);
                            }
                            keyBindingsById.put(keyBindingId, keyBinding);
                            boundRawParameters.add(keyRawParameter);
                        }

                        for (Binding keyBinding: keyBindingsById.values()) {
                            bindingsById.put(keyBinding.id, keyBinding);
                        }
                    }
                } else {
                    bindingsById.put(bindingId,
                                     new ObjectFieldBinding(description,
                                                            bindingId,
                                                            valueClass,
                                                            registerGroup(description),
                                                            object,
                                                            field));

                    // Leaf field: only raw parameters whose id equals the binding id exactly are
                    // kept.
                    Iterables.addAll(boundRawParameters, sequence(rawParameters).
                            filter(x -> x.id.equals(bindingId)));
                }
            } else {
                if (field.getType() == Dictionary.class) {
                    throw new RuntimeException(String.format(
                            "dictionary '%s' must have a valid valueClass parameter in @%s annotation",
                            field.getName(), Param.class.getSimpleName()
                    ));
                }

                // Nested config object: replaced by a new instance from its value class's no-arg
                // constructor, then bound with this binding's id as prefix.
                Object fieldObj;
                try {
                    fieldObj = valueClass.newInstance();
                    field.setAccessible(true);
                    field.set(object, fieldObj);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                bind(rawParameters, fieldObj, bindingId);
            }
        }
    }

    /**
     * With an empty group name each call creates its own uniquely named group, so such parameters
     * never share a group; a named group is reused across all annotations that name it.
     */
    private ParameterGroup registerGroup(Param description) {
        String groupName = description.
                group().
                isEmpty() ?
                        ParameterGroup.newUniqueName() :
                        description.
                                group();

        ParameterGroup group = Option
                .option(groupsByName.get(groupName))
                .getOrElse(() -> new ParameterGroup(groupName));

        groupsByName.put(group.name, group);
        groupsByDescription.put(description, group);

        return group;
    }

    /**
     * Turns each kept raw parameter into a Parameter attached to its binding's group and records
     * which ones may be overridden by another id.
     */
    private void createParameters() {
        for (RawParameter rawParameter: boundRawParameters) {
            Param description = bindingsById.get(rawParameter.id).description;
            ParameterGroup group = groupsByDescription.get(description);
            Parameter parameter = new Parameter(rawParameter, group, description);
            parameter.group.add(parameter);
            parameters.add(parameter);

            if (!description.overriddenBy().isEmpty()) {
                overridden.put(description.overriddenBy(), parameter);
            }
        }
    }

    /**
     * Drops whole groups based on deprecatedBy. For each parameter, it gathers the parameters in
     * groups that its group deprecates and compares priorities: e.g. "a" at BASE deprecated by "b"
     * at SERVER drops a's group; "b" at BASE and "a" at SERVER drops b's group instead.
     */
    private void resolveDeprecatedParameters() {
        Set<ParameterGroup> garbageGroups = new HashSet<>();

        // Pairs each parameter with the group of the binding named in its deprecatedBy; parameters
        // naming no existing binding are left out.
        List<Pair<Parameter, ParameterGroup>> deprecatedBy = sequence(parameters).
                map(parameter -> Pair.pair(parameter, parameter.description.deprecatedBy())).
                map(x -> x.second(Callables.apply(Maps::get, bindingsById))).
                filter(x -> x.second().isDefined()).
                map(x -> x.second(Option::get)).
                map(x -> x.second(Binding::description)).
                map(x -> x.second(groupsByDescription::get)).
                toList();

        // Maps each deprecator group to the distinct groups it deprecates.
        Map<ParameterGroup, List<ParameterGroup>> groupsByDeprecatorGroup = multiMap(
                sequence(deprecatedBy).
                        groupBy(Pair::second).
                        map(x-> new Group<>(
                                x.key(),
                                x.map(Pair::first).map(Parameter::group).unique())).
                        flatMap(x -> x.map(y -> Pair.pair(x.key(), y)))
        );

        for (Parameter parameter: parameters) {
            List<Parameter> parametersDeprecatedByIt = sequence(flatten((Iterable) Maps.get(groupsByDeprecatorGroup,
                    parameter.group).
                    map(x -> sequence(x)).
                    getOrElse(empty()))).
                    toList();

            // With nothing deprecated the fold returns LOWEST.
            Parameter.Priority deprecatedMaxPriority = sequence(parametersDeprecatedByIt).
                    map(x -> x.priority).
                    fold(Parameter.Priority.LOWEST,
                          (x, y) -> Maximum.methods.maximum(x, y));

            // On equal priority the deprecating parameter wins.
            if (parameter.priority.ordinal() >= deprecatedMaxPriority.ordinal()) {
                Iterables.addAll(garbageGroups, sequence(parametersDeprecatedByIt).
                        map(Parameter::group).
                        unique());
            } else {
                garbageGroups.add(parameter.group);
            }
        }

        Iterable<Parameter> garbageParameters = sequence(parameters).
                filter(x -> garbageGroups.contains(x.group)).
                toList();

        // Removal happens after the scan so the list is not changed while being iterated.
        for (Parameter garbage: garbageParameters) {
            parameters.remove(garbage);
            logger.log("DEPRECATED OUT %s", garbage);
        }
    }

    /**
     * For each parameter q whose overriddenBy names a present parameter p, keeps p when its
     * priority is at least q's, otherwise drops p; removal is deferred until the scan ends.
     */
    private void resolveOverriddenParameters() {
        Collection<Parameter> garbage = new LinkedList<>();
        for (Parameter parameter: parameters) {
            for (Parameter overriddenParameter: overridden.get(parameter.id)) {
                if (parameter.priority.ordinal() >= overriddenParameter.priority.ordinal()) {
                    garbage.add(overriddenParameter);
                } else {
                    garbage.add(parameter);
                }
            }
        }

        for (Parameter g: garbage) {
            parameters.remove(g);
            logger.log("OVERRIDDEN OUT %s", g);
        }
    }

    /**
     * Keeps one parameter per id, the one with the highest priority; on a tie the later one in the
     * list wins because only a strictly higher best survives. E.g. BASE then SERVER for one id
     * keeps SERVER.
     */
    private void resolveParameterPriorities() {
        Map<String, Parameter> bestParametersById = new HashMap<>();
        Collection<Parameter> garbageParameters = new LinkedList<>();

        for (Parameter parameter: parameters) {
            Parameter bestParameter = bestParametersById.get(parameter.id);

            if ((bestParameter != null) && (bestParameter.priority.ordinal() > parameter.priority.ordinal())) {
                garbageParameters.add(parameter);
            } else {
                if (bestParameter != null) {
                    garbageParameters.add(bestParameter);
                }
                bestParameter = parameter;
            }

            bestParametersById.put(parameter.id, bestParameter);
        }

        for (Parameter parameter: garbageParameters) {
            parameters.remove(parameter);
            logger.log("PRIORITIZE OUT %s", parameter);
        }
    }

    /**
     * Gives a binding with no parameter the value of the parameter named by its fallback. Only
     * parameters present before this step count, so a fallback to a value that is itself a
     * fallback is not followed.
     */
    private void resolveFallbackParameters() {
        Map<String, Parameter> parametersById = mapParameterById();
        sequence(parameters).forEach(parameter -> parametersById.
                put(parameter.id, parameter));

        for (Binding binding: bindingsById.values()) {
            String fallbackId = binding.description.fallback();
            if (!fallbackId.isEmpty() && !parametersById.containsKey(binding.id) && parametersById.containsKey(fallbackId)) {
                Parameter fallback = parametersById.get(fallbackId);
                parameters.add(new Parameter(binding, fallback));
            }
        }
    }

    /**
     * Each binding still without a value tries three sources in order: the parameter of the
     * binding it is deprecated by, then a binding that it deprecates (either value reused under its
     * own id), then the annotation's default value. If none applies, the field is left as
     * constructed.
     */
    private void resolveMissingParameters() {
        // Built once, so parameters added in this loop are not seen by bindings checked after
        // them.
        Map<String, Parameter> parametersById = mapParameterById();
        sequence(parameters).forEach(parameter -> parametersById.
                put(parameter.id, parameter));

        for (Binding binding: bindingsById.values()) {
            if (!parametersById.containsKey(binding.id)) {
                // The default-value option is computed for every missing binding, even when an
                // earlier source supplies the value. The binding search picks the first match in
                // the map's iteration order.
                Option<Parameter> missingParameter = Maps.get(parametersById, binding.description.deprecatedBy()).
                        map(x -> new Parameter(binding, x)).
                        orElse(() -> sequence(bindingsById.values()).
                                find(x -> x.description.deprecatedBy().equals(binding.id)).
                                map(Binding::id).
                                flatMap(Callables.apply(Maps::get, parametersById)).
                                map(x -> new Parameter(binding, x))).
                        orElse(parameterWithDefaultValue(binding));

                Fn.ifSome(missingParameter, (parameter) -> {
                    logger.log("WAS MISSING: %s", parameter);
                    parameters.add(parameter);
                });
            }
        }
    }

    /**
     * A binding is only created when an adapter exists for its value class, so this lookup finds
     * one; its default value becomes the parameter.
     */
    private Option<Parameter> parameterWithDefaultValue(Binding binding) {
        return binding.description.hasDefaultValue() ?
                some(parameterIoAdapters.get(binding.valueClass))
                        .map(ParameterIoAdapter::defaultValue)
                        .map(x -> new Parameter(binding, x)) :
                none();
    }

    private Map<String, Parameter> mapParameterById() {
        return Maps.map(sequence(parameters).
                map(x -> Pair.pair(x.id, x)));
    }

    /**
     * Primitive and boxed forms share one adapter, so int and Integer fields read alike; only the
     * classes listed here bind as leaves.
     */
    private void setupParameterIoAdapters() {
        BooleanParameterIoAdapter booleanParameterIoAdapter = new BooleanParameterIoAdapter();
        IntegerParameterIoAdapter integerParameterIoAdapter = new IntegerParameterIoAdapter();
        FloatParameterIoAdapter floatParameterIoAdapter = new FloatParameterIoAdapter();

        parameterIoAdapters.put(boolean.class,  booleanParameterIoAdapter);
        parameterIoAdapters.put(Boolean.class,  booleanParameterIoAdapter);

        parameterIoAdapters.put(int.class,      integerParameterIoAdapter);
        parameterIoAdapters.put(Integer.class,  integerParameterIoAdapter);

        parameterIoAdapters.put(float.class,    floatParameterIoAdapter);
        parameterIoAdapters.put(Float.class,    floatParameterIoAdapter);

        parameterIoAdapters.put(String.class,   new StringParameterIoAdapter());
        parameterIoAdapters.put(Color.class,    new ColorParameterIoAdapter());
        parameterIoAdapters.put(Bitmap.class,   new BitmapParameterIoAdapter(context));
    }

    /**
     * Receives the fraction of parameters processed so far, from 0 up to (n-1)/n.
     */
    public interface ProgressCallback {
        void onProgress(float progress);
    }
}
