package io.bugtags.ui.vender.nineoldandroids.util;

/**
 * Unchecked, so callers need not catch or declare it.
 */
public class NoSuchPropertyException extends RuntimeException {

	/**
	 * Constructs and initializes a new instance with the specified detail message.
	 *
	 * @param detailMessage the detail message for this exception.
	 */
	public NoSuchPropertyException(String detailMessage) {
		super(detailMessage);
	}

}
