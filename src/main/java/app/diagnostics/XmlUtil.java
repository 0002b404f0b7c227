/*
 * Gathers static helpers for window placement, path and file reading with MD5 checksums, and XML
 * handling, and doubles as a path of element names used to find nodes in a DOM. An XML response
 * flows from parseDocument to parseResponse, which looks up top-level error or success elements
 * through the segment paths. It hands each matching node to parseNode, which builds a handler by
 * reflection, lets it read the node's children and keeps it only if it reports itself valid. Most
 * helpers report failure by returning null rather than throwing.
 */
package app.diagnostics;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
	// Centers the window in the usable screen area, or pins it to the top-left corner when it does not fit
	public static void centerWindow(Window window) {
		GraphicsDevice device = window.getGraphicsConfiguration().getDevice();
		GraphicsConfiguration configuration = device.getDefaultConfiguration();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
		Rectangle bounds = configuration.getBounds();
		// Shrinks the device bounds by the screen insets, such as a taskbar, so the window lands
		// inside the usable area.
		bounds.x += insets.left;
		bounds.y += insets.top;
		bounds.width -= insets.left + insets.right;
		bounds.height -= insets.top + insets.bottom;
		if (window.getWidth() > bounds.getWidth() || window.getHeight() > bounds.getHeight()) {
			window.setLocation(bounds.x, bounds.y);
			return;
		}

		// Example: a 1920x1080 screen with a 40-pixel bottom inset leaves 1920x1040, so an 800x600
		// window goes to (560, 220).
		int x = bounds.x + (bounds.width - window.getWidth()) / 2;
		int y = bounds.y + (bounds.height - window.getHeight()) / 2;
		window.setLocation(x, y);
	}

	/**
	 * Returns null instead of throwing when the value is null or not a valid path on this
	 * platform.
	 */
	public static Path toPath(String value) {
		if (value == null) {
			return null;
		}

		try {
			return Paths.get(value);
		} catch (InvalidPathException e) {
			return null;
		}
	}

	/**
	 * Builds the digest as lowercase hex, two characters per byte, so 16 digest bytes give 32
	 * characters.
	 */
	public static String md5Hex(byte[] data) {
		byte[] digest = md5(data);
		StringBuffer hex = new StringBuffer();

		for (int index = 0; index < digest.length; ++index) {
			// Masking with 255 turns a negative byte such as -1 into 255 ("ff"), and a
			// single-digit result such as "a" is padded to "0a".
			String part = Integer.toHexString(255 & digest[index]);
			if (part.length() == 1) {
				hex.append('0');
			}

			hex.append(part);
		}

		return String.valueOf(hex);
	}

	/**
	 * Reads the whole file into memory and pairs its file name with the MD5 hex of its contents;
	 * returns null when the file is missing, the extension check fails or reading fails.
	 */
	public static FileChecksum readFile(Path path, String extension) {
		if (!Files.exists(path)) {
			return null;
		}

		// The name is lowercased before the check, so only a lowercase extension can match; a null
		// extension accepts any file.
		if (extension != null && !path.getFileName().toString().toLowerCase().endsWith(extension)) {
			return null;
		}

		byte[] buffer = new byte[4096];

		try {
			try (InputStream input = Files.newInputStream(path)) {
				try (ByteArrayOutputStream output = new ByteArrayOutputStream(4096)) {
					int read;

					while ((read = input.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}

					String hash = md5Hex(output.toByteArray());
					return new FileChecksum(path.getFileName().toString(), hash);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	public static boolean hasElement(XmlUtil path, NodeList nodes) {
		return path.findElement(nodes) != null;
	}

	/**
	 * Returns null if the MD5 algorithm is not available.
	 */
	private static byte[] md5(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(data);
			return digest.digest();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Element names to match, used as sibling steps by findElement and as tree levels by
	 * findElements.
	 */
	private final String[] segments;

	public XmlUtil(String path) {
		// Splits on a single backslash, so the text a\b gives the segments a and b.
		this(path.split("\\\\"));
	}

	public XmlUtil(String ... segments) {
		this.segments = segments;
	}

	// Matches the segments in order against the siblings of the given list
	public Node findElement(NodeList nodes) {
		// Scans only the given list, never its children: each sibling element matching the current
		// name makes the next segment the target, so segments [a, b] over siblings <a/><c/><b/>
		// return the <b> node. Names compare case-insensitively and segments must be non-empty.
		int matched = 0;
		String name = this.segments[matched];
		int length = nodes.getLength();

		for (int index = 0; index < length; ++index) {
			Node node = nodes.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name)) {
				if (++matched == this.segments.length) {
					return node;
				}

				name = this.segments[matched];
			}
		}

		return null;
	}

	/**
	 * Returns the matching nodes in document order, or null rather than an empty list when nothing
	 * matches.
	 */
	public ArrayList findElements(NodeList nodes) {
		ArrayList result = new ArrayList(1);
		this.collectElements(nodes, 0, result);
		return result.isEmpty() ? null : result;
	}

	/**
	 * Matches elements named by the segment at depth; once depth reaches the segment count the
	 * node is collected, otherwise its children are searched with the advanced depth. With a
	 * single segment such as "error", every matching element in the list is collected.
	 */
	private void collectElements(NodeList nodes, int depth, ArrayList result) {
		String name = this.segments[depth];
		int length = nodes.getLength();

		for (int index = 0; index < length; ++index) {
			Node node = nodes.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name)) {
				int next = depth + 1;
				if (next == this.segments.length) {
					if (result == null) {
						result = new ArrayList(1);
					}

					result.add(node);
				} else {
					this.collectElements(node.getChildNodes(), next, result);
				}
			}
		}

	}

	public static Document parseDocument(String xml) {
		// Asks for the JDK's bundled Xerces factory by class name, falling back to the default
		// lookup when that class cannot be loaded.
		DocumentBuilderFactory factory = null;
		try {
			factory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
		} catch (FactoryConfigurationError e) {
			factory = DocumentBuilderFactory.newInstance();
		} finally {
			if (factory == null) {
				factory = DocumentBuilderFactory.newInstance();
			}
		}

		try {
			// Reject DOCTYPE declarations so the document cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// When the parser lacks the DOCTYPE feature, entity references are at least left
			// unexpanded.
			factory.setExpandEntityReferences(false);
		}

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is encoded as UTF-8 bytes before parsing; any parse or I/O failure is
			// printed and yields null.
			return builder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the path is null or finds nothing; otherwise the handlers that parsed and
	 * validated, a list that is empty if every node was rejected.
	 */
	public static ArrayList parseList(XmlUtil path, NodeList nodes, Class type) {
		if (path == null) {
			return null;
		}
		ArrayList elements = path.findElements(nodes);
		if (elements == null) {
			return null;
		}

		int size = elements.size();
		ArrayList result = new ArrayList(size);

		for (int index = 0; index < size; ++index) {
			XmlHandler handler = parseNode((Node) elements.get(index), type);
			if (handler != null) {
				result.add(handler);
			}
		}

		return result;
	}

	/**
	 * Needs a public no-argument constructor on a type whose instances are XmlHandler;
	 * construction failures are printed and give null, as does a handler that reports itself
	 * invalid after reading the node's children.
	 */
	public static XmlHandler parseNode(Node node, Class type) {
		XmlHandler handler;
		try {
			handler = (XmlHandler) type.getConstructor().newInstance();
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
		        | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}

		handler.parseChildren(node);
		return handler.isValid() ? handler : null;
	}

	/**
	 * Null or empty text gives 0, and non-numeric text is printed and gives null; for example "12"
	 * gives 12, "" gives 0 and "x" gives null.
	 */
	public static Integer parseInteger(String value) {
		if (value != null && !value.equals("")) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				System.out.println("Data format exception: " + value);
				return null;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Looks only at the document's top-level children, so the root element decides the outcome: an
	 * error root wins, its first parsed code is printed and null is returned, while a success root
	 * yields its first SuccessResponse.
	 */
	public static SuccessResponse parseResponse(Document document) {
		NodeList nodes = document.getChildNodes();
		if (hasElement(SuccessResponse.errorTag, nodes)) {
			ArrayList errors = parseList(SuccessResponse.errorTag, nodes, ErrorResponse.class);
			if (errors != null && !errors.isEmpty()) {
				int code = ((ErrorResponse) errors.get(0)).getCode();
				System.out.println("Unable to read XML, error code: " + code);
			}
		} else if (hasElement(SuccessResponse.successTag, nodes)) {
			ArrayList successes = parseList(SuccessResponse.successTag, nodes, SuccessResponse.class);
			if (successes != null && !successes.isEmpty()) {
				return (SuccessResponse) successes.get(0);
			}
		}

		return null;
	}
}
