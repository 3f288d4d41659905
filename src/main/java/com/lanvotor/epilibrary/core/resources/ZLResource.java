/*
 * Loads the string tree once, on the first lookup, and answers lookups by walking the children by
 * name. The parsed root is kept for the life of the process, so every later lookup is a map read.
 */
package com.lanvotor.epilibrary.core.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;

/**
 * The application's strings, a tree of named nodes read once from the asset
 * resources/application.xml (&lt;node name="..." value="..."&gt;, nested). A key that is not there
 * gives a resource whose value is the key itself.
 */
public final class ZLResource {
	/**
	 * Set only after a whole parse succeeds; if reading fails it stays null, and the next lookup
	 * tries again.
	 */
	private static ZLResource ourRoot;

	private final String myValue;
	private final HashMap<String,ZLResource> myChildren = new HashMap<String,ZLResource>();

	private ZLResource(String value) {
		myValue = value;
	}

	public static ZLResource resource(String key) {
		return root().getResource(key);
	}

	private static synchronized ZLResource root() {
		if (ourRoot == null) {
			final ZLResource root = new ZLResource("");
			try {
				final InputStream stream = ZLFile.createFileByPath("resources/application.xml").getInputStream();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(stream, "UTF-8");
					// The last entry is the node that new child nodes go under: a start tag pushes
					// and an end tag pops, so nesting in the XML becomes nesting in the tree.
					final ArrayList<ZLResource> stack = new ArrayList<ZLResource>();
					stack.add(root);
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event == XmlPullParser.START_TAG && "node".equals(parser.getName())) {
							final String name = parser.getAttributeValue(null, "name");
							final String value = parser.getAttributeValue(null, "value");
							// A node without a value attribute shows its own name.
							final ZLResource node = new ZLResource(value != null ? value : name);
							// A repeated name under the same parent replaces the earlier node.
							stack.get(stack.size() - 1).myChildren.put(name, node);
							stack.add(node);
						} else if (event == XmlPullParser.END_TAG && "node".equals(parser.getName())) {
							stack.remove(stack.size() - 1);
						}
					}
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				// Any read or parse error reaches the caller as a RuntimeException from the lookup
				// that started the load.
				throw new RuntimeException("Cannot read resources/application.xml", e);
			}
			ourRoot = root;
		}
		return ourRoot;
	}

	public ZLResource getResource(String key) {
		final ZLResource child = myChildren.get(key);
		// Example: resource("language").getResource("xyz"), with no such node, gives the value
		// "xyz"; the new node has no children, so further lookups under it give back their own
		// keys too.
		return child != null ? child : new ZLResource(key);
	}

	public String getValue() {
		return myValue;
	}
}
