/*
 * A Swing text field whose document filter refuses any edit that would add a non-digit or push the
 * text past a settable length. The same LengthFilter, built without the digit check, also serves
 * PINField.
 */
package com.belnovia.jw;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes digits only, up to its maximum length.
 */
public class NumericField extends JTextField {
	private final LengthFilter filter = new LengthFilter(true);

	public NumericField() {
		((AbstractDocument) getDocument()).setDocumentFilter(filter);
	}

	public void setMaxLength(int maxLength) {
		// Applies from the next edit on; text already in the field is not trimmed.
		filter.maxLength = maxLength;
	}

	/**
	 * Refuses an edit that would make the text longer than maxLength, or that adds a non-digit
	 * where only digits are taken.
	 */
	static class LengthFilter extends DocumentFilter {
		private final boolean digitsOnly;
		/**
		 * Unbounded until setMaxLength is called.
		 */
		int maxLength = Integer.MAX_VALUE;

		LengthFilter(boolean digitsOnly) {
			this.digitsOnly = digitsOnly;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
			// An insert is a replace of zero characters, so both kinds of edit pass the same
			// checks.
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			// A null replacement counts as a pure deletion, so it always passes the digit check
			// and only shortens the text.
			String added = text == null ? "" : text;
			// The length after the edit is the current length minus the replaced span plus the new
			// text. With 12 allowed and 10 held, replacing 2 characters with 3 gives 11 and is
			// accepted, but inserting 3 gives 13 and is dropped without notice.
			if ((!digitsOnly || added.chars().allMatch(Character::isDigit))
					&& fb.getDocument().getLength() - length + added.length() <= maxLength) {
				super.replace(fb, offset, length, text, attrs);
			}
		}
	}
}
