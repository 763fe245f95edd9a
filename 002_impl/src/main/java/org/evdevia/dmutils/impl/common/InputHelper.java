package org.evdevia.dmutils.impl.common;

import java.util.HashSet;
import java.util.Set;

import org.evdevia.dmutils.api.common.DbNameStyle;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.DataModel;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InputHelper {

	/**
	 * Checks whether a node contains only known attributes.
	 * Throws a parse error when an unknown attribute is found
	 *
	 * @param node A node that should be checked
	 * @param      legalNamesArray An array containing the names of the known attributes
	 */
	public static void checkForKnownAttributes(Node node, String... legalNamesArray) {
		Set<String> legalNames = new HashSet<>();
		for (int n = 0; n < legalNamesArray.length; n++) {
			legalNames.add(legalNamesArray[n]);
		}

		NamedNodeMap nodeMap = node.getAttributes();
		for (int n = 0; n < nodeMap.getLength(); n++) {
			Node currNode = nodeMap.item(n);
			if (!legalNames.contains(getNodeName(currNode))) {
				throw new ParseException("Error: Attribute \"" + getNodeName(currNode)
						+ "\" is not supported for node " + getNodeName(node));
			}
		}
	}

	/**
	 * Checks whether a node contains all expected attributes.
	 * Throws a parse error when an expected attribute is missing
	 *
	 * @param node A node that should be checked
	 * @param      expectedAttributesArray An array containing the names of the expected attributes
	 */
	public static void checkForMustAttributes(Node node, String... expectedAttributesArray) {
		Set<String> foundAttributes = new HashSet<>();
		NamedNodeMap nodeMap = node.getAttributes();
		for (int n = 0; n < nodeMap.getLength(); n++) {
			Node currNode = nodeMap.item(n);
			foundAttributes.add(getNodeName(currNode));
		}

		for (int n = 0; n < expectedAttributesArray.length; n++) {
			if (!foundAttributes.contains(expectedAttributesArray[n])) {
				throw new ParseException("Error: Expecting not-found attribute with name " + "\""
						+ expectedAttributesArray[n] + "\" as an attribute of node " + getNodeName(node));
			}
		}
	}

	/**
	 * Checks whether the children of a node contains only known sub nodes.
	 * Throws a ParseException when an unknown node is found
	 *
	 * @param node A  node that should be checked
	 * @param      legalNamesArray An array containing the names of the known nodes
	 */
	public static void checkForKnownChildNodes(Node node, String... legalNamesArray) {
		Set<String> legalNames = new HashSet<>();
		for (int n = 0; n < legalNamesArray.length; n++) {
			legalNames.add(legalNamesArray[n]);
		}

		// Whitespace text and XML comments between elements are always accepted, so formatting and
		// comments in the input never cause a parse error.
		legalNames.add(getTextTagName());
		legalNames.add(getCommentTagName());

		NodeList nodeList = node.getChildNodes();
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node currNode = nodeList.item(n);
			// Names are compared by local name, so a namespace prefix on a child element does not
			// matter here.
			if (!legalNames.contains(getNodeName(currNode))) {
				throw new ParseException("Error: Node " + getNodeName(currNode)
						+ " is not supported as a child node for node " + getNodeName(node));
			}
		}
	}

	private static String getTextTagName() {
		return "#text";
	}

	private static String getCommentTagName() {
		return "#comment";
	}

	/**
	 * Checks whether the children of a node contain all expected sub nodes.
	 * Throws a ParseException when an expected node is missing
	 *
	 * @param node A  node that should be checked
	 * @param      expectedChildNodesArray An array containing the names of the expected nodes
	 */
	public static void checkForMustChildNodes(Node node, String... expectedChildNodesArray) {
		Set<String> foundNodes = new HashSet<>();

		NodeList nodeList = node.getChildNodes();
		for (int n = 0; n < nodeList.getLength(); n++) {
			Node currNode = nodeList.item(n);
			// Only the presence of a name is recorded; a required child that appears several times
			// passes, and order is not checked.
			foundNodes.add(getNodeName(currNode));
		}

		for (int n = 0; n < expectedChildNodesArray.length; n++) {
			if (!foundNodes.contains(expectedChildNodesArray[n])) {
				throw new ParseException("Error: Expecting not-found attribute" + expectedChildNodesArray[n]
						+ " as a child attribute of node " + getNodeName(node));
			}
		}
	}

	/**
	 * Checks whether a node has the given attribute
	 *
	 * @param node A  node that should be checked
	 * @param      attributeName Name of the attribute
	 */
	public static boolean hasAttribute(Node node, String attributeName) {
		NamedNodeMap nodeMap = node.getAttributes();
		// Only attributes without a namespace are found; a prefixed attribute with the same local
		// name counts as absent.
		return nodeMap.getNamedItemNS(null, attributeName) != null;
	}

	/**
	 * Returns the content of a node attribute as a string
	 *
	 * @param node A  node that should be checked
	 * @param      attributeName Name of the attribute
	 */
	public static String getAttributeText(Node node, String attributeName) {
		NamedNodeMap nodeMap = node.getAttributes();
		if (nodeMap.getNamedItemNS(null, attributeName) == null) {
			throw new ParseException("Trying to read non existing attribute " + attributeName + " of node "
					+ getNodeName(node));
		}
		return nodeMap.getNamedItemNS(null, attributeName).getTextContent();
	}

	/**
	 * Returns the local name of the given node, or its node name if the node has no local name.
	 *
	 * @param node
	 *            Node of which the name should be returned
	 * @return Node name
	 */
	public static String getNodeName(Node node) {
		// Nodes built without namespace support have no local name, so the plain node name is used
		// instead; for text and comment nodes this gives "#text" and "#comment".
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	public static boolean parseBoolValue(String value) {

		// Only the exact lowercase strings are accepted; "True" or " true" throws a
		// ParseException. A null value throws a NullPointerException.
		if (value.equals("true")) {
			return true;
		} else if (value.equals("false")) {
			return false;
		}
		throw new ParseException("A boolean value can either be represented by true or false, not by " + value);
	}

    public static int parseIntValue(String value) {
        try {
            // Surrounding whitespace or values outside the int range throw the ParseException, not
            // a NumberFormatException.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new ParseException("The value " + value + " is not a valid Integer value.");
        }
    }

    private static boolean isUpperCase(String s) {
        // Characters without case, such as digits or '_', count as upper case here, so no
        // separator is put before them and they reset the lowercase flag.
        return s.equals(s.toUpperCase());
    }

    public static String transformCamelCaseForDB(DataModel dataModel, String in) {
        if (dataModel.transformCamelCaseForDB()) { 
            DbNameStyle nameStyle = dataModel.getDbNameStyle();

            if (nameStyle == DbNameStyle.CAMEL_CASE) {
                return in;
            }
            else {
                // Any style other than CAMEL_CASE and LOWER_CASE produces upper case output.
                boolean toLowerCase = nameStyle == DbNameStyle.LOWER_CASE;
                String retString = "";
                boolean foundLowerCase = false;

                // Go through every uppercase character and put a _ before this character if the character
                // is not the first character of the column name and the previous letter was lowercase
                // This handles cases like APIKey, CClass or such cases
                for (int n = 0; n < in.length(); n++) {
                    String current = in.substring(n, n + 1);
                    if (isUpperCase(current)) {
                        // A separator goes only at a lowercase-to-uppercase boundary. For example
                        // "APIKey" becomes "apikey" and "userName" becomes "user_name" in lower
                        // case; runs of capitals stay joined.
                        if (foundLowerCase) {
                            retString += "_";
                        }
                        retString += toLowerCase ? current.toLowerCase() : current;
                        foundLowerCase = false;
                    }
                    else {
                        retString += toLowerCase ? current : current.toUpperCase();
                        foundLowerCase = true;
                    }
                }
                return retString;
            }

        }
        else {
            return in;
        }

    } 

}
