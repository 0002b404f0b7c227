/*
 * Contract for handlers that match XML element tags against matchers and process each matched
 * element's text.
 */
package app.diagnostics;

import org.w3c.dom.Node;

public interface XmlHandler {

  public abstract boolean isValid();

  public abstract XmlTagMatcher[] getHandlers();

  public void handleElement(XmlTagMatcher matcher, Node node, String textContent);

  public void parseChildren(Node root);

}
