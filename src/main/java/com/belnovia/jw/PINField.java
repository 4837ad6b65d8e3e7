/*
 * A password field that shares NumericField's LengthFilter with the digit check off, so any
 * characters are taken, but never more than the set maximum.
 */
package com.belnovia.jw;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;

/**
 * A password field for a PIN, up to its maximum length.
 */
public class PINField extends JPasswordField {
	private final NumericField.LengthFilter filter = new NumericField.LengthFilter(false);

	public PINField() {
		((AbstractDocument) getDocument()).setDocumentFilter(filter);
	}

	public void setMaxLength(int maxLength) {
		filter.maxLength = maxLength;
	}
}
