package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads configuration values out of an XML document (a server's configuration file).
 */
public class EgXmlConfig {

	/**
	 * For each element at path ("a>b>c": c elements in b elements in the root element a), the
	 * values of its attributes attrs, in that order ("-" for one it does not set), under a key
	 * that names it: the path's elements, each followed by ":" and its name attribute when it has
	 * one, with the last one written as its own name (its username, name or className
	 * attribute; its tag when it has none), e.g. "tomcat-users>tomcat" or
	 * "Server>Service:Catalina>Engine:Catalina>Host:localhost>org.apache.catalina.valves.AccessLogValve".
	 */
	public static Hashtable getConfigList(Document data, String path, String[] attrs) {
		Hashtable ret = new Hashtable();
		String[] names = path.split(">");
		Element root = data.getDocumentElement();
		// Only a root element whose tag is the first path element is searched. Any other root
		// gives an empty table, not null.
		if (root == null || !root.getTagName().equals(names[0]))
			return ret;
		// Depth starts at 1 because names[0] is the root, which is already matched.
		collect(root, names, 1, names[0], attrs, ret);
		return ret;
	}

	private static void collect(Element parent, String[] names, int depth, String key, String[] attrs, Hashtable ret) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Text, comment and whitespace nodes are skipped, as are elements whose tag differs
			// from the path element at this depth.
			if (node.getNodeType() != Node.ELEMENT_NODE || !((Element) node).getTagName().equals(names[depth]))
				continue;
			Element e = (Element) node;
			if (depth < names.length - 1) {
				String name = e.getAttribute("name");
				// ":name" is added only when the element has a name attribute. Two unnamed
				// siblings on the path therefore give the same key prefix.
				collect(e, names, depth + 1, key + ">" + names[depth] + (name.length() > 0 ? ":" + name : ""), attrs, ret);
				continue;
			}
			String name = e.getAttribute("username");
			if (name.length() == 0)
				name = e.getAttribute("name");
			if (name.length() == 0)
				name = e.getAttribute("className");
			// The naming order is username, then name, then className, then the tag.
			if (name.length() == 0)
				name = names[depth];
			ArrayList values = new ArrayList();
			for (int j = 0; j < attrs.length; j++) {
				String value = e.getAttribute(attrs[j]);
				// DOM getAttribute returns "" for an absent attribute, so an attribute set to ""
				// also gives "-".
				values.add(value.length() == 0 ? "-" : value);
			}
			// A later element with the same key replaces the earlier one.
			ret.put(key + ">" + name, values);
		}
	}
}
