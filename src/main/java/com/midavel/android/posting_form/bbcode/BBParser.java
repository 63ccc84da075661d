/*
 * Turns BBCode-style text into a list whose items are plain strings and BBTag nodes, according to
 * the registered tag specs. parse calls step over a shared BBParserState until the text is used
 * up; step appends text runs and tags to the state's flat node list, and closeTag folds the nodes
 * after a matching opening tag into that tag's children. finish then walks the tree, turns tags
 * that were never closed back into their source text, flattens tags that disable inner tags and
 * merges neighbouring strings.
 */
package com.midavel.android.posting_form.bbcode;

import com.google.common.collect.Iterables;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BBParser {
    private enum AllowWhitespace {
        YES, NO
    }

    /**
     * Specs are tried in insertion order, so when several could match the same tag, the first one
     * that fully matches wins.
     */
    private final Collection<BBTagSpec> specs = new LinkedList<>();

    public void addSpec(BBTagSpec spec) {
        specs.add(spec);
    }

    public void addSpecs(Iterable<BBTagSpec> specs) {
        Iterables.addAll(this.specs, specs);
    }

    /**
     * With a pair spec b, "a[b]x[/b]" gives ["a", tag b with children ["x"]], while "a[b]x" gives
     * the single string "a[b]x", because the unclosed tag becomes text and is merged with its
     * neighbours.
     */
    public List<Object> parse(String sourceText) {
        BBParserState state = new BBParserState(sourceText);

        while (!state.isAtEnd()) {
            step(state);
        }

        finish(state, state.getNodes());

        return state.getNodes();
    }

    /**
     * An unclosed tag is replaced by only its opening-bracket text, since closeTag never gave it
     * children; whatever followed it stays as siblings.
     */
    private void finish(BBParserState state, final List<Object> nodes) {
        for (int i = 0; i < nodes.size(); ++i) {
            Object node = nodes.get(i);

            if (node instanceof BBTag) {
                BBTag tag = (BBTag) node;

                if (tag.isClosed) {
                    finish(state, tag.children);

                    // Flattening runs after the recursive finish, so unclosed inner tags are
                    // already strings and closed ones contribute their full source text.
                    if (tag.spec.disableInnerTags == BBTagSpec.DisableInnerTags.YES) {
                        final String innerString = untagifySequence(tag.children);
                        tag.children.clear();
                        tag.children.add(innerString);
                    }

                    mergeStrings(tag.children);
                } else {
                    nodes.set(i, state.sourceText.substring(tag.start, tag.end));
                }
            }
        }

        mergeStrings(nodes);
    }

    /**
     * Tags yield the raw text recorded by the parser, which for a closed pair spans the opening
     * through the closing tag.
     */
    public static String untagify(Object x) {
        if (x instanceof BBTag) {
            return ((BBTag) x).sourceText;
        } else {
            return x.toString();
        }
    }

    public static String untagifySequence(Iterable<Object> nodes) {
        return StringUtils.join(Sequences.sequence(nodes).map(BBParser::untagify), "");
    }

    /**
     * Each run of consecutive strings collapses into its first slot, e.g. ["a", "b", tag, "c"]
     * becomes ["ab", tag, "c"].
     */
    private void mergeStrings(List<Object> nodes) {
        for (int index = 0; index < nodes.size(); ++index) {
            final StringBuilder builder = new StringBuilder();

            int j = index;

            if (nodes.get(j) instanceof String) {
                while (j < nodes.size() && nodes.get(j) instanceof String) {
                    builder.append((String) nodes.get(j));
                    ++j;
                }

                for (int n = 0; n < (j - index) - 1; ++n) {
                    nodes.remove(index);
                }

                nodes.set(index, builder.toString());
            }
        }
    }

    /**
     * Each spec attempt restarts at the tag name, one character past '[', so every call consumes
     * input and parse's loop ends.
     */
    private void step(final BBParserState state) {
        // Parse the contents until the next tag.
        final StringBuilder contentsBuilder = new StringBuilder();

        while (!state.isAtEnd() && !state.startsWith('[')) {
            contentsBuilder.append(state.getChar());
            state.advancePosition();
        }

        if (contentsBuilder.length() > 0) {
            state.push(contentsBuilder.toString());
        }

        // Now at '[', try to parse the tag.
        if (state.startsWith('[')) {
            final int savedPosition = state.getPosition();
            state.advancePosition();
            final boolean isCloseTag = state.startsWith('/');
            if (isCloseTag) {
                state.advancePosition();
            }
            boolean finished = false;
            final int namePosition = state.getPosition();

            specLoop:
            for (BBTagSpec spec : specs) {
                // Each spec is tried from the tag's name, whatever an earlier one consumed.
                state.skip(namePosition - state.getPosition());
                if (state.startsWith(spec.name)) {
                    // Names match by prefix, so the next character must be '=', ']' or whitespace;
                    // this keeps spec "b" from matching "[bold]".
                    if (!state.startsWith(c -> isTagNameTerminator(c), state.getPosition() + spec.name.length())) {
                        continue;
                    }
                    state.skip(spec.name.length());
                    Option<String> value = Option.none();
                    Map<String, String> arguments = new HashMap<>();
                    if (!isCloseTag) {
                        if (spec.tagHasValue == BBTagSpec.TagHasValue.YES) {
                            if (state.getChar() == '=') {
                                state.advancePosition();
                                // Whitespace stays in the value only when the spec declares no
                                // arguments, e.g. "[quote=John Smith]"; otherwise the value stops
                                // at whitespace so arguments can follow.
                                value = Option.some(parseTagOrArgumentValue(state, spec.arguments.length == 0
                                        ? AllowWhitespace.YES
                                        : AllowWhitespace.NO));

                                for (BBTagSpec.ValueValidator validator : spec.valueValidator) {
                                    if (!validator.validate(spec.name, value.get())) {
                                        // A rejected value abandons this spec; the next spec is
                                        // tried from the name position.
                                        continue specLoop;
                                    }
                                }
                            } else {
                                if (spec.tagValueIsMandatory == BBTagSpec.TagValueIsMandatory.YES) {
                                    continue;
                                }
                            }
                        }

                        if (!parseArguments(state, spec, arguments)) {
                            continue;
                        }

                        final boolean haveAllMandatoryArguments =
                                Sequences.sequence(spec.arguments)
                                        .map(a -> arguments.containsKey(a.name) || !a.isMandatory)
                                        .fold(true, (a, b) -> a && b);

                        if (!haveAllMandatoryArguments) {
                            continue;
                        }
                    }

                    // Close tags skip value and argument parsing, so "[/b]" matches only when ']'
                    // follows the name directly; any leftover text here leaves the spec unmatched.
                    if (state.startsWith(']')) {
                        state.advancePosition();
                        finished = true;

                        if (isCloseTag) {
                            if (spec.isPair == BBTagSpec.IsPair.YES) {
                                closeTag(state, spec, savedPosition);
                            } else {
                                // A closing tag for a non-pair spec has nothing to close and is
                                // kept as literal text.
                                state.push(state.sourceText.substring(savedPosition, state.getPosition()));
                            }
                        } else {
                            // The tag is finished.
                            BBTag result = new BBTag(spec);

                            result.value = value;
                            result.arguments.putAll(arguments);
                            result.start = savedPosition;
                            result.end = state.getPosition();

                            result.sourceText = state.sourceText.substring(result.start, result.end);

                            result.isClosed = spec.isPair != BBTagSpec.IsPair.YES;

                            state.push(result);
                        }
                        break;
                    }
                }
            }

            // If we haven't finished the parsing of this tag, dump the whole string directly.
            if (!finished) {
                // The literal runs from '[' to wherever the last spec attempt stopped.
                state.push(state.sourceText.substring(savedPosition, state.getPosition()));
            }
        }
    }

    /**
     * Searches backwards for the innermost still-open tag of the same spec object, so
     * "[b][b]x[/b]" closes the second b; with no match the close tag stays literal.
     */
    private void closeTag(BBParserState state, BBTagSpec spec, int openPosition) {
        boolean found = false;
        final List<Object> nodes = state.getNodes();

        for (int i = nodes.size() - 1; i >= 0; --i) {
            Object x = nodes.get(i);

            final BBTag node = (x instanceof BBTag) ? (BBTag) x : null;

            if (node == null || node.spec != spec || node.isClosed) {
                continue;
            }

            found = true;
            node.isClosed = true;
            node.end = state.getPosition();
            node.sourceText = state.sourceText.substring(node.start, node.end);

            // Move every node after the opening tag into its children.
            int j = i + 1;
            // Removing at j shifts the next node into j, so j stays fixed until the list ends.
            while (j < nodes.size()) {
                node.children.add(nodes.get(j));
                nodes.remove(j);
            }

            break;
        }

        if (!found) {
            state.push(state.sourceText.substring(openPosition, state.getPosition()));
        }
    }

    /**
     * Arguments are matched in the order the spec declares them, each after optional whitespace;
     * one written out of order is not consumed and then fails the ']' check in step. Returns false
     * when a name lacks '=' or a validator rejects the value.
     */
    private boolean parseArguments(BBParserState state, BBTagSpec spec, Map<String, String> arguments) {
        for (BBTagSpec.Argument argumentSpec : spec.arguments) {
            skipWhitespace(state);

            if (state.startsWith(argumentSpec.name)) {
                state.skip(argumentSpec.name.length());

                if (!state.startsWith('=')) {
                    return false;
                }

                state.advancePosition();

                final String value = parseTagOrArgumentValue(state, AllowWhitespace.NO);

                for (BBTagSpec.ValueValidator validator : spec.valueValidator) {
                    if (!validator.validate(argumentSpec.name, value)) {
                        return false;
                    }
                }

                arguments.put(argumentSpec.name, value);
            }
        }

        return true;
    }

    /**
     * Stops at ']', the end of text, or, when whitespace is not allowed, at whitespace; the
     * terminator is not consumed and the value may be empty.
     */
    private String parseTagOrArgumentValue(BBParserState state, AllowWhitespace allowWhitespace) {
        final StringBuilder builder = new StringBuilder();

        while (!state.isAtEnd()
                && !state.startsWith(']')
                && (!state.startsWith(c -> Character.isWhitespace(c))
                    || allowWhitespace != AllowWhitespace.NO)) {
            builder.append(state.getChar());
            state.advancePosition();
        }

        return builder.toString();
    }

    final boolean isTagNameTerminator(char c) {
        return c == '=' || c == ']' || Character.isWhitespace(c);
    }

    private void skipWhitespace(BBParserState state) {
        while (state.startsWith(c -> Character.isWhitespace(c))) {
            state.advancePosition();
        }
    }
}
