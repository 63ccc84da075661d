/*
 * Wraps org.json getters in totallylazy Option, Either and Sequence values, so that missing or
 * mistyped fields become values instead of exceptions or silent defaults. Most getters come in two
 * forms: one takes the object and key directly, and a curried Callable1 fixes one argument so it
 * can be passed to map over a sequence. The array helpers build an index sequence from zero to the
 * array length and map each index through the matching getter. A flexjson deserializer setup
 * treats "yes" as a boolean true. The class keeps no state.
 */
package com.midavel.android.json;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Numbers;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function-style, null-safe, totallylazy-friendly wrappers for Android JSON API
 */
public class JsonUtils {

    // OPTIONALS //
    // json.optBoolean(key) wrappers

    public static Option<Boolean> optBoolean(JSONObject json, String key) {
        // has(key) is checked first because optBoolean alone returns false for a missing key,
        // which can't be told apart from a stored false. With the check, a missing key gives none,
        // while a present value gives some of whatever optBoolean yields for it.
        return json.has(key) ? Option.some(json.optBoolean(key)) : Option.none();
    }

    /**
     * Fixing the key gives a function that can be mapped over a sequence of JSONObjects, yielding
     * one Option per object.
     */
    public static Callable1<JSONObject, Option<Boolean>> optBoolean(String key) {
        return json -> optBoolean(json, key);
    }

    // json.optInt(key) wrappers

    public static Option<Integer> optInt(JSONObject json, String key) {
        // A missing key gives none rather than optInt's fallback of 0. A present value that can't
        // be read as an int still gives some(0).
        return json.has(key) ? Option.some(json.optInt(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Integer>> optInt(String key) {
        return json -> optInt(json, key);
    }

    // json.optLong(key) wrappers

    public static Option<Long> optLong(JSONObject json, String key) {
        return json.has(key) ? Option.some(json.optLong(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Long>> optLong(String key) {
        return json -> optLong(json, key);
    }

    // json.optDouble(key) wrappers

    public static Option<Double> optDouble(JSONObject json, String key) {
        // A missing key gives none rather than optDouble's NaN fallback.
        return json.has(key) ? Option.some(json.optDouble(key)) : Option.none();
    }

    public static Callable1<JSONObject, Option<Double>> optDouble(String key) {
        return json -> optDouble(json, key);
    }

    // json.optString(key) wrappers

    public static Option<String> optString(JSONObject json, String key) {
        // Passing null as the fallback makes a missing key come back as null, which Option.option
        // turns into none, so no has() check is needed here.
        return Option.option(json.optString(key, null));
    }

    public static Callable1<JSONObject, Option<String>> optString(String key) {
        return json -> Option.option(json.optString(key, null));
    }

    // json.optJSONObject(key) wrappers

    public static Option<JSONObject> optJson(JSONObject json, String key) {
        // optJSONObject returns null both when the key is absent and when the value is not an
        // object, so both cases give none.
        return Option.option(json.optJSONObject(key));
    }

    public static Callable1<JSONObject, Option<JSONObject>> optJson(String key) {
        return json -> optJson(json, key);
    }

    // json.optJSONArray(key) wrappers

    public static Option<JSONArray> optJsonArray(JSONObject json, String key) {
        return Option.option(json.optJSONArray(key));
    }

    public static Callable1<JSONObject, Option<JSONArray>> optJsonArray(String key) {
        return json -> optJsonArray(json, key);
    }

    // ARRAYS //
    // Converts every element of a JSONArray to a string

    public static String[] stringify(JSONArray arr) throws JSONException {
        // A single element that getString rejects aborts the whole conversion with a
        // JSONException. By contrast, jsonStrings records such failures per element.
        String[] result = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            result[i] = arr.getString(i);
        }
        return result;
    }

    // SEQUENCES //
    // Convenient wrappers over JSONArray element getters

    public static Sequence<Either<Exception, Boolean>> jsonBooleans(JSONArray arr) {
        // Each index is passed through Exceptions.either, so a failing element becomes a left
        // holding its exception while the other elements still yield rights. For example, [true,
        // {}] gives right(true) and then a left. The getters run only when the sequence is
        // iterated.
        return iterateJsonArray(arr).map(Exceptions.either(arr::getBoolean));
    }

    public static Sequence<Either<Exception, Integer>> jsonInts(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getInt));
    }

    public static Sequence<Either<Exception, Long>> jsonLongs(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getLong));
    }

    public static Sequence<Either<Exception, Double>> jsonDoubles(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getDouble));
    }

    public static Sequence<Either<Exception, String>> jsonStrings(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getString));
    }

    public static Sequence<Either<Exception, JSONArray>> jsonArrays(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getJSONArray));
    }

    public static Sequence<Either<Exception, JSONObject>> jsonObjects(JSONArray arr) {
        return iterateJsonArray(arr).map(Exceptions.either(arr::getJSONObject));
    }

    /**
     * The infinite counter starting at 0 is mapped to int because increment produces Number
     * values. It is then cut to the length read at call time, so an array of length 3 gives 0, 1,
     * 2 and an empty array gives an empty sequence.
     */
    public static Sequence<Integer> iterateJsonArray(JSONArray arr) {
        return Sequences.iterate(Numbers.increment, 0)
                .map(i -> i.intValue()).take(arr.length());
    }

    // EITHERS //
    // Function-style strict-null-safe json.getFoo(key) wrappers
    // Foo is Boolean|Int|Long|Double|String|JSONArray|JSONObject

    public static Either<Exception, Boolean> eitherBoolean(JSONObject json, String key) {
        // The getter runs inside Either.either, so a missing key or a value of the wrong type
        // comes back as a left holding the exception instead of being thrown. No default value is
        // substituted.
        return Either.either(() -> json.getBoolean(key));
    }

    public static Either<Exception, Integer> eitherInt(JSONObject json, String key) {
        return Either.either(() -> json.getInt(key));
    }

    public static Either<Exception, Long> eitherLong(JSONObject json, String key) {
        return Either.either(() -> json.getLong(key));
    }

    public static Either<Exception, Double> eitherDouble(JSONObject json, String key) {
        return Either.either(() -> json.getDouble(key));
    }

    public static Either<Exception, String> eitherString(JSONObject json, String key) {
        return Either.either(() -> json.getString(key));
    }

    public static Either<Exception, JSONArray> eitherArray(JSONObject json, String key) {
        return Either.either(() -> json.getJSONArray(key));
    }

    public static Either<Exception, JSONObject> eitherJson(JSONObject json, String key) {
        return Either.either(() -> json.getJSONObject(key));
    }

    /**
     * This curried form fixes the object and takes the key, so a sequence of keys can be mapped to
     * one result per key.
     */
    public static Callable1<String, Either<Exception, Boolean>> eitherBoolean(JSONObject json) {
        return Exceptions.either(json::getBoolean);
    }

    public static Callable1<String, Either<Exception, Integer>> eitherInt(JSONObject json) {
        return Exceptions.either(json::getInt);
    }

    public static Callable1<String, Either<Exception, Long>> eitherLong(JSONObject json) {
        return Exceptions.either(json::getLong);
    }

    public static Callable1<String, Either<Exception, Double>> eitherDouble(JSONObject json) {
        return Exceptions.either(json::getDouble);
    }

    public static Callable1<String, Either<Exception, String>> eitherString(JSONObject json) {
        return Exceptions.either(json::getString);
    }

    public static Callable1<String, Either<Exception, JSONArray>> eitherArray(JSONObject json) {
        return Exceptions.either(json::getJSONArray);
    }

    public static Callable1<String, Either<Exception, JSONObject>> eitherJson(JSONObject json) {
        return Exceptions.either(json::getJSONObject);
    }

    // JSON DESERIALIZER //
    // Some miscellaneous utils for the flexjson deserializer

    public static JSONDeserializer createYesNoAwareJsonDeserializer() {
        JSONDeserializer deserializer = new JSONDeserializer();
        // Registering the handler for Boolean.class sends every Boolean target field through
        // booleanFromString.
        deserializer.use(Boolean.class, JsonUtils::booleanFromString);
        return deserializer;
    }

    static Object booleanFromString(ObjectBinder context, Object current, Type targetType, Class targetClass) {
        String str = current.toString();
        // The comparison ignores case, so "YES" and "True" give true, while any other text, such
        // as "no" or "1", gives false.
        return str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true");
    }

}
