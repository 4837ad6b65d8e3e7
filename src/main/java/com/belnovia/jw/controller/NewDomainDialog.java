/*
 * Runs registration in one window that changes shape in three stages: a 12-digit code, then the
 * PIN panel once the config arrives, then the registration code. Each Continue disables itself and
 * calls start, which copies the code, domain and PIN into a new ConnectionThreader on a fresh
 * thread. The worker hands results to the event thread through invokeLater, to configReceived or
 * registrationComplete, and each of these repacks the dialog. The domain field is set only in
 * configReceived, which runs before the PIN fields are shown, so PINField_valueChanged and the PIN
 * exchange can rely on it. errorMessage is also used by PassCodeDialog.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.jw.PINField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the token on a new domain: the domain code fetches the server's domain config, then
 * the PIN entered twice is set on the server and the registration code for the administrator is
 * shown. The exchanges run on a ConnectionThreader worker thread.
 */
public class NewDomainDialog extends JDialog {
	private final static Logger log = LogManager.getLogger();
	private final NumericField domainField = new NumericField();
	/**
	 * Starts as blanks so the label takes up room in the first pack instead of collapsing while
	 * empty.
	 */
	private final JLabel statusText = new JLabel("       ");
	/**
	 * Two Continue buttons share the bottom row, each with its own handler: this one is hidden
	 * once the config arrives, and pinContinueButton is shown in its place.
	 */
	private final JButton configContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	private final JButton pinContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));
	private final PINField pinField = new PINField();
	private final PINField pinField2 = new PINField();
	private final JLabel domainName = new JLabel();
	private final JLabel minPinSize = new JLabel();
	private final JTextField regcodeField = new JTextField(14);
	private final JPanel pinPanel = new JPanel(new GridBagLayout());
	private final JPanel regcodePanel = new JPanel();
	private final Main owner;
	/**
	 * Null until configReceived stores the server's reply; start passes it on, so the config
	 * exchange always carries null.
	 */
	private WiKIDDomain domain;

	/**
	 * Without a dedicated code, the domain field starts empty and editable.
	 */
	public NewDomainDialog(final Main owner) {
		this(owner, null);
	}

	/**
	 * A dedicated domain code is filled in and cannot be changed.
	 */
	public NewDomainDialog(final Main owner, final String dedicatedDomainCode) {
		super(owner);
		this.owner = owner;
		log.trace("Creating New Domain Window");
		getContentPane().setLayout(new GridBagLayout());
		setTitle(Messages.getString("NewDomainDialog.Title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JPanel codePanel = new JPanel();
		codePanel.add(new JLabel(Messages.getString("NewDomainDialog.NewDomainDialogCodePrompt") + ":"));
		domainField.setMaxLength(12);
		domainField.setColumns(12);
		if (dedicatedDomainCode != null) {
			// setText passes through the LengthFilter, so a dedicated code with a non-digit or
			// more than 12 characters is dropped whole, and the field stays empty and locked.
			domainField.setText(dedicatedDomainCode);
			domainField.setEditable(false);
		}
		// Every caret move, typing included, rechecks the length; the filter already keeps the
		// text to digits and at most 12, so a length of exactly 12 means the code is complete.
		domainField.addCaretListener((final CaretEvent e) -> configContinueButton.setEnabled(domainField.getText().length() == 12));
		codePanel.add(domainField);

		pinPanel.setBorder(new LineBorder(Color.GRAY, 1, true));
		pinField.setMaxLength(12);
		pinField.setColumns(12);
		// Both PIN fields recheck on every caret event, so Continue follows whichever field was
		// edited last.
		pinField.addCaretListener(this::PINField_valueChanged);
		pinField2.setMaxLength(12);
		pinField2.setColumns(12);
		pinField2.addCaretListener(this::PINField_valueChanged);
		addRow(pinPanel, new JLabel(Messages.getString("NewDomainDialog.DomainName")), domainName);
		addRow(pinPanel, new JLabel(Messages.getString("pin")), pinField);
		addRow(pinPanel, new JLabel(Messages.getString("verify.pin")), pinField2);
		// The empty label fills the label column, so the minimum-length note lines up under the
		// fields.
		addRow(pinPanel, new JLabel(), minPinSize);
		pinPanel.setVisible(false);

		regcodeField.setEditable(false);
		regcodePanel.add(new JLabel(Messages.getString("NewDomainDialog.RegistrationCode")));
		regcodePanel.add(regcodeField);
		regcodePanel.setVisible(false);

		final JPanel statusPanel = new JPanel();
		statusPanel.add(statusText);

		final JPanel bottomPanel = new JPanel();
		// Also checked once here, because a dedicated code was set before the caret listener was
		// added and so never fired it.
		configContinueButton.setEnabled(domainField.getText().length() == 12);
		configContinueButton.addActionListener(this::step_1_continueButton_actionPerformed);
		bottomPanel.add(configContinueButton);
		pinContinueButton.setEnabled(false);
		pinContinueButton.setVisible(false);
		pinContinueButton.addActionListener(this::step_2_continueButton_actionPerformed);
		bottomPanel.add(pinContinueButton);
		cancelButton.addActionListener(this::cancelButton_actionPerformed);
		bottomPanel.add(cancelButton);

		final GridBagConstraints gbc = new GridBagConstraints();
		// Each top-level panel ends its own row, so the five panels stack in one column in the
		// order they are added.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipadx = 15;
		gbc.ipady = 5;
		getContentPane().add(codePanel, gbc);
		getContentPane().add(pinPanel, gbc);
		getContentPane().add(regcodePanel, gbc);
		getContentPane().add(statusPanel, gbc);
		getContentPane().add(bottomPanel, gbc);
		// Enter starts the config step first; the default button later moves to the PIN Continue
		// and then to OK as the dialog advances.
		getRootPane().setDefaultButton(configContinueButton);
		pack();
	}

	/**
	 * RELATIVE makes the label the next-to-last cell and REMAINDER closes the row, so each call
	 * starts a new row with a right-aligned label and a left-aligned field.
	 */
	private static void addRow(final JPanel panel, final JLabel label, final java.awt.Component field) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		panel.add(label, gbc);
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(field, gbc);
	}

	/**
	 * Continue is on only while both PINs match and meet the domain's minimum.
	 */
	private void PINField_valueChanged(final CaretEvent e) {
		// Turned off first, so that only the passing branch turns it back on.
		pinContinueButton.setEnabled(false);
		// A mismatch is reported before length, so while the second field is still being typed the
		// status says the PINs differ.
		if (!new String(pinField.getPassword()).equals(new String(pinField2.getPassword()))) {
			statusText.setText(Messages.getString("NewDomainDialog.PINsDontMatch"));
		} else if (pinField.getPassword().length < domain.getMinPIN()) {
			statusText.setText(Messages.getString("NewDomainDialog.PINTooShort"));
		} else {
			statusText.setText("   ");
			pinContinueButton.setEnabled(true);
		}
	}

	private void step_1_continueButton_actionPerformed(final ActionEvent e) {
		// The worker turns this back on after an exception; otherwise only a caret move in the
		// domain field does.
		configContinueButton.setEnabled(false);
		start(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
	}

	private void step_2_continueButton_actionPerformed(final ActionEvent e) {
		// The worker never re-enables this; after a failure, an edit in either PIN field does so
		// through PINField_valueChanged.
		pinContinueButton.setEnabled(false);
		start(ConnectionThreader.DOMAIN_PIN_OPERATION);
	}

	/**
	 * The worker's inputs are read here on the event thread and copied into its fields. Each call
	 * makes a new worker and thread, and only the disabled buttons keep two runs apart.
	 */
	private void start(final int operation) {
		final ConnectionThreader ct = new ConnectionThreader();
		ct.operation = operation;
		ct.token = owner.getToken();
		ct.servercode = domainField.getText().trim();
		ct.domain = domain;
		ct.pin = pinField.getPassword();
		new Thread(ct).start();
	}

	/**
	 * Step 2: the domain's name and minimum PIN, and the PIN fields.
	 */
	private void configReceived(final WiKIDDomain domain) {
		// Kept for the PIN check and the PIN exchange; the domain field is locked so the code sent
		// later matches this config.
		this.domain = domain;
		domainField.setEditable(false);
		configContinueButton.setVisible(false);
		domainName.setText(domain.getName());
		// The message is a MessageFormat pattern that takes the minimum PIN length as argument 0.
		minPinSize.setText(MessageFormat.format(Messages.getString("minimum.pin.length"), domain.getMinPIN()));
		pinPanel.setVisible(true);
		pinContinueButton.setVisible(true);
		getRootPane().setDefaultButton(pinContinueButton);
		// Repacked because the panel that was hidden now adds four rows.
		pack();
		pinField.requestFocusInWindow();
	}

	/**
	 * The domain is saved and listed; the registration code is shown for the administrator.
	 */
	private void registrationComplete(final String regcode) {
		// Added and saved before the owner is refreshed, so populateDomains lists the new domain.
		owner.getToken().getTokenConfig().addDomain(domain);
		owner.getToken().save();
		owner.populateDomains();
		owner.resetUI();
		pinField.setEnabled(false);
		pinField2.setEnabled(false);
		pinContinueButton.setVisible(false);
		regcodeField.setText(regcode);
		regcodePanel.setVisible(true);
		// Only the label changes to OK; the handler stays the same, and with a domain now saved it
		// just disposes the dialog.
		cancelButton.setText(Messages.getString("Dialog.OK"));
		getRootPane().setDefaultButton(cancelButton);
		pack();
	}

	/**
	 * Cancelling in dedicated mode with no registered domain exits the whole application; in every
	 * other case only this dialog is disposed.
	 */
	private void cancelButton_actionPerformed(final ActionEvent e) {
		// In dedicated mode, an empty domain list means no registration has completed, so the
		// application exits.
		if (owner.getToken().getTokenConfig().getDomains().size() <= 0 && owner.dedicated) {
			System.exit(0);
		} else {
			dispose();
		}
	}

	/**
	 * The text shown for a failed exchange: the two known failures name the server code.
	 */
	static String errorMessage(final Exception e, final String servercode) {
		final String message = e.getMessage();
		// Matched by prefix, so extra detail after the known start still maps; the bundle texts
		// are format patterns that take the server code as argument.
		if (message != null && message.startsWith("Could not connect to servercode:")) {
			return String.format(Messages.getString("NewDomainDialog.CouldNotConnect"), servercode);
		} else if (message != null && message.startsWith("Invalid Server Response")) {
			return String.format(Messages.getString("NewDomainDialog.InvalidResponse"), servercode);
		}
		// Any other failure shows its raw message, which may be null.
		return message;
	}

	/**
	 * Performs one server exchange off the UI thread and reports back to the dialog.
	 */
	class ConnectionThreader implements Runnable {
		/**
		 * Codes for the operation field; run treats every value other than DOMAIN_CONFIG_OPERATION
		 * as the PIN step.
		 */
		final static int DOMAIN_CONFIG_OPERATION = 0;
		final static int DOMAIN_PIN_OPERATION = 1;

		int operation = -1;
		WiKIDDomain domain;
		WiKIDToken token;
		String servercode;
		char[] pin;

		@Override
		public void run() {
			statusText.setText(Messages.getString("NewDomainDialog.Connecting"));
			// Two spaces by default, so a successful run blanks the status while keeping the label
			// non-empty.
			String message = "  ";
			try {
				if (operation == DOMAIN_CONFIG_OPERATION) {
					// A code already on the token stops here before any network call, and the
					// status names the existing domain.
					final WiKIDDomain existingDomain = token.getTokenConfig().getDomainByCode(servercode);
					if (existingDomain != null) {
						message = Messages.getString("NewDomainDialog.DomainExists") + " (" + existingDomain.getName() + ")";
					} else {
						// Blocks on the server exchange; the result, like every later UI change,
						// is handed to the event thread.
						final WiKIDDomain config = token.getDomainConfig(servercode);
						SwingUtilities.invokeLater(() -> configReceived(config));
					}
				} else {
					// Uses the domain from configReceived and the PIN read when Continue was
					// pressed.
					final String regcode = token.setPIN(domain, pin);
					SwingUtilities.invokeLater(() -> registrationComplete(regcode));
				}
			} catch (Exception e) {
				log.debug(e, e);
				message = errorMessage(e, servercode);
				// Only the config step re-enables its button here; the PIN step waits for an edit
				// in a PIN field.
				if (operation == DOMAIN_CONFIG_OPERATION) {
					SwingUtilities.invokeLater(() -> configContinueButton.setEnabled(true));
				}
			}
			// Copied to a final local because the lambda cannot capture message, which is
			// reassigned above.
			final String status = message;
			SwingUtilities.invokeLater(() -> {
				statusText.setText(status);
				// Packed again because a long message can widen the status row.
				pack();
			});
		}
	}
}
