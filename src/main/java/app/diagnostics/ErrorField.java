/*
 * Names the child tags of an error element, matched as lowercase names.
 */
package app.diagnostics;

public enum ErrorField implements XmlTagMatcher {

	CODE,
	NEW_EMAIL;

	public static final ErrorField[] VALUES = values();

	@Override
	public final String getTagName() {
		return this.name().toLowerCase();
	}
}
