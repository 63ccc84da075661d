/*
 * Node for one parsed tag: its spec, optional value, arguments and child nodes, plus the source
 * span and closed flag that BBParser sets and its finish pass reads.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BBTag {

    public static class Argument {
        public final String name, value;

        public Argument(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    
    public final BBTagSpec spec;
    
    public Option<String> value = Option.none();
    
    public final Map<String, String> arguments = new HashMap<>();
        
    public final List<Object> children = new ArrayList<>();
    
    public final String name;
    /**
     * Character offsets into the parsed text; for a closed pair, end lies past the closing tag.
     */
    int start = 0, end = 0;
    
    String sourceText = "";

    boolean isClosed = false;

    public BBTag(BBTagSpec spec) {
        this.spec = spec;
        this.name = spec.name;
    }

    /**
     * Debug rendering, e.g. tag b with value x and one string child "y" gives "~ [b=x]\n-- y";
     * argument order follows the hash map.
     */
    @Override
    public String toString() {
        String nameAndValue = value.isDefined() ?
                String.format("%s=%s", name, value.get()) : name;

        String args =
                StringUtils.join(
                        Sequences.sequence(arguments.entrySet()).map(a -> String.format("%s=%s", a.getKey(), a.getValue())),
                        " ");

        String childrenList =
                StringUtils.join(Sequences.sequence(children).map(c -> "\n-- " + c.toString()), "");

        return String.format("~ [%s%s]%s",
                nameAndValue,
                arguments.isEmpty() ? "" : " " + args,
                childrenList);
    }
}
