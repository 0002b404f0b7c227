/*
 * Supplies the tag name that AbstractXmlWalker compares, ignoring case, against element names.
 */
package app.diagnostics;

public interface XmlTagMatcher {

  public abstract String getTagName();

}
