/*
 * Flattens JSON or XML configuration trees into raw parameters with dot-separated ids, all tagged
 * with the one priority passed in. Both walks recurse depth-first. Nested objects or child
 * elements extend the id, and leaf values become RawParameter entries, appended in the order they
 * are visited. JSON ids start at the fixed root id "config", while XML ids start with the root
 * element's own tag name.
 */
package com.midavel.android.app_config;

import com.midavel.android.app_config.Parameter.Priority;
import com.googlecode.totallylazy.Option;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;

class Utils
{
    static final String ID_NAME_SEPARATOR = ".";
    static final String ROOT_PARAMETER_ID = "config";

    static Iterable<RawParameter> readRawParametersFromJson(final JSONObject json,
                                                            final Priority priority)
    {
        final Collection<RawParameter> list = new LinkedList<>();
        // Example: {"a":{"b":"1"}} yields one raw parameter with id config.a.b and value 1.
        addRawParametersFromJsonTo(list, json, priority, ROOT_PARAMETER_ID);
        return list;
    }

    static Iterable<RawParameter> readRawParametersFromXml(final Element root, final Priority priority)
    {
        final Collection<RawParameter> list = new LinkedList<>();
        // Passing none makes the root tag the first id component, so <config><a>1</a></config>
        // gives config.a with value 1.
        addRawParametersFromXmlTo(list, root, priority, none());
        return list;
    }

    private static void addRawParametersFromJsonTo(final Collection<RawParameter> parameters,
        final JSONObject currentJsonNode,
        final Priority priority,
        final String parentId)
    {
        // The JSONObject's own key order decides the order in which parameters are added.
        final Iterator<String> childKeys = currentJsonNode.keys();
        while (childKeys.hasNext())
        {
            final String key = childKeys.next();
            final String parameterId = makeId(parentId, key);

            try // to interpret JSON as a new parent node.
            {
                // getJSONObject throws for values that are not objects, which sends them to the
                // value branch below.
                JSONObject childJson = currentJsonNode.getJSONObject(key);
                addRawParametersFromJsonTo(parameters, childJson, priority, parameterId);
            }
            catch (JSONException nonParent)
            {
                try // to interpret JSON as a value
                {
                    final String value = currentJsonNode.getString(key);
                    parameters.add(new RawParameter(parameterId, value, priority));
                }
                catch (JSONException whatIsThis)
                {
                    // A key readable neither as an object nor as a string is skipped after the
                    // trace is printed, and the loop moves on to the next key.
                    whatIsThis.printStackTrace();
                }
            }
        }
    }

    private static void addRawParametersFromXmlTo(final Collection<RawParameter> parameters,
        final Element currentXmlNode,
        final Priority priority,
        final Option<String> parentId)
    {
        final String parameterId = makeId(parentId, currentXmlNode.getTagName());
        final Iterator<Element> childNodes = getXmlNodeChildElements(currentXmlNode).iterator();
        // Only child elements count, so text mixed in beside child elements is dropped once any
        // child element exists.
        if (childNodes.hasNext())
        {
            while (childNodes.hasNext())
            {
                final Element child = childNodes.next();
                addRawParametersFromXmlTo(parameters, child, priority, some(parameterId));
            }
        }
        else // XML node has no child elements and is interpreted as a pure value
        {
            // With no child elements this is the node's own text. An empty element gives an empty
            // value rather than being skipped.
            final String value = currentXmlNode.getTextContent();
            parameters.add(new RawParameter(parameterId, value, priority));
        }
    }

    private static LinkedList<Element> getXmlNodeChildElements(Node parent)
    {
        final NodeList allNodes = parent.getChildNodes();
        final LinkedList<Element> elementNodes = new LinkedList<>();
        for (int nodeIndex = 0; nodeIndex < allNodes.getLength(); nodeIndex++)
        {
            final Node node = allNodes.item(nodeIndex);
            // Text, comment and other non-element nodes are ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                elementNodes.add((Element) node);
            }
        }

        return elementNodes;
    }

    static String makeId(final String... components)
    {
        // Example: makeId("config", "a") gives config.a.
        return StringUtils.join(components, ID_NAME_SEPARATOR);
    }

    private static String makeId(final Option<String> parentId, final String component)
    {
        // Without a parent the component is used alone, otherwise it is joined after the parent
        // with a dot.
        return parentId.map(parent -> makeId(parent, component)).getOrElse(component);
    }
}
