/*
 * Holds the file server and codebase addresses read from a success element, along with the
 * single-segment paths that find error and success elements at the top of a response document;
 * every instance counts as valid.
 */
package app.diagnostics;

import org.w3c.dom.Node;

public class SuccessResponse extends AbstractXmlWalker {
	public static final XmlUtil errorTag = new XmlUtil("error");
	public static final XmlUtil successTag = new XmlUtil("success");

	@Override
	public final XmlTagMatcher[] getHandlers() {
		return SuccessField.VALUES;
	}

	@Override
	public final boolean isValid() {
		return true;
	}

	@Override
	public final void handleElement(XmlTagMatcher field, Node node, String value) {
		switch ((SuccessField) field) {
		case CODEBASE:
			// A trailing slash is added when missing, so "host/app" becomes "host/app/"; the file
			// server value gets the same treatment.
			if (value != null && !value.endsWith("/")) {
				value = value + "/";
			}

			this.codebase = value;
			return;
		case COMPLETE:
			// The completion flag is read but not stored
			Integer complete = XmlUtil.parseInteger(value);
			boolean isComplete = complete != null && complete.intValue() == 1;
			return;
		case FILESERVER:
			if (value != null && !value.endsWith("/")) {
				value = value + "/";
			}

			this.fileServer = value;
			return;
		case COWPAT:
		case ARCHIVE:
		case PRIVACY:
		case TERMS:
		default:
			return;
		}
	}

	public final String getFileServer() {
		return this.fileServer;
	}

	public final String getCodebase() {
		return this.codebase;
	}

	private String fileServer;
	private String codebase;
}
