/*
 * Reads an error element's code child into an integer; the code starts at -1, so the response
 * counts as valid only once a code of 0 or more is read.
 */
package app.diagnostics;

import org.w3c.dom.Node;

public class ErrorResponse extends AbstractXmlWalker {

	@Override
	public final XmlTagMatcher[] getHandlers() {
		return ErrorField.VALUES;
	}

	@Override
	public final boolean isValid() {
		return this.code >= 0;
	}

	@Override
	public final void handleElement(XmlTagMatcher field, Node node, String value) {
		switch ((ErrorField) field) {
		case CODE:
			this.code = XmlUtil.parseInteger(value);
			return;
		case NEW_EMAIL:
		default:
		}
	}

	public final int getCode() {
		return this.code;
	}

	private int code;

	public ErrorResponse() {
		this.code = -1;
	}
}
