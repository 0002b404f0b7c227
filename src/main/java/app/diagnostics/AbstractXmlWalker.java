/*
 * Walks the direct element children of a node, picks for each the first matcher from getHandlers
 * whose tag name equals the element name ignoring case, and passes the element and its text to
 * handleElement.
 */
package app.diagnostics;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractXmlWalker implements XmlHandler {

  @Override
  public final void parseChildren(Node root) {
    NodeList list = root.getChildNodes();
    int count = list.getLength();
    for (int i = 0; i < count; ++i) {
      Node node = list.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // Fetched again for every element.
      XmlTagMatcher[] matchers = getHandlers();
      XmlTagMatcher handler = null;
      for (XmlTagMatcher matcher : matchers) {
        if (testEquality(node, matcher)) {
          handler = matcher;
          break;
        }
      }
      if (handler != null) {
        try {
          // getTextContent includes the text of all descendants, not just direct text.
          String content = node.getTextContent();
          handleElement(handler, node, content);
        } catch (ClassCastException | NullPointerException e) {
          e.printStackTrace();
          return;
        }
      }
    }
  }

  private static boolean testEquality(Node node, XmlTagMatcher matcher) {
    if (node == null) return false;
    if (node.getNodeType() != Node.ELEMENT_NODE) return false;
    String matcherName = matcher.getTagName();
    String name = node.getNodeName();
    return name.equalsIgnoreCase(matcherName);
  }

}
