package biz.drameza.bluehome.exception;

/**
 * Exception that occurred with the jKNX parser
 */
public class JKnxXmlException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String item;
	private final int line;

	/**
	 * Without an item and line, getBadItem returns null and getLineNumber returns 0.
	 */
	public JKnxXmlException() {
		super();
		item = null;
		line = 0;
	}

	public JKnxXmlException(final String message) {
		super(message);
		item = null;
		line = 0;
	}

	public JKnxXmlException(final String message, final String item, int line) {
		super(message);
		this.item = item;
		this.line = line;
	}

	public final String getBadItem() {
		return item;
	}

	public final int getLineNumber() {
		return line;
	}
}
