/*
 * Child tags of a success element, each the lowercased constant name, such as fileserver.
 */
package app.diagnostics;

public enum SuccessField implements XmlTagMatcher {

	COMPLETE,
	FILESERVER,
	CODEBASE,
	ARCHIVE,
	TERMS,
	PRIVACY,
	COWPAT;

	public static final SuccessField[] VALUES = values();

	@Override
	public final String getTagName() {
		return this.name().toLowerCase();
	}
}
