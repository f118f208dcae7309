/*
 * Callback used to visit XML nodes or attributes by name and value.
 */
package org.syrivan.mapindex;

import org.w3c.dom.Node;

public interface ElementHandler {

	void handle(Node node, String name, String value);

}
