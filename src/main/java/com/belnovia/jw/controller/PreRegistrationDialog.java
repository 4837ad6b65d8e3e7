/*
 * Collects a pre-registration code, a PIN typed twice and, when promptForDomain is true, a domain
 * code, then registers the owner's token with that domain on a background thread. Caret events on
 * the two PIN fields re-check that the PINs match and are long enough, and that check is the only
 * place the Continue button gets enabled. Continue hands the entered values to a
 * ConnectionThreader, which fetches the server key, downloads the pre-registration domain config,
 * rejects a domain the token already holds and calls preRegister, writing progress into the shared
 * status label. On a zero result control returns to the event thread to refresh and show the owner
 * window and dispose this dialog; Cancel or closing only disposes it, or exits when a dedicated
 * owner has no domains.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;
import com.belnovia.jw.NumericField;
import com.belnovia.jw.PINField;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreRegistrationDialog extends JDialog {
	private final static Logger log = LogManager.getLogger();
	private final NumericField domainField = new NumericField();
	private final JTextField codeField = new JTextField();
	private final JLabel statusText = new JLabel("       ");
	private final JButton configContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	private final JButton pinContinueButton = new JButton(Messages.getString("Dialog.Continue"));
	private final PINField pinField = new PINField();
	private final PINField pinField2 = new PINField();
	/**
	 * Starts with the minimum from the defaultMinPin property and is rewritten by the worker
	 * thread with the domain's own minimum once its config arrives.
	 */
	private final JLabel minPinSize;
	private final Main owner;
	/**
	 * Null until registrationComplete stores the domain that was registered.
	 */
	private WiKIDDomain domain;
	/**
	 * True adds the domain-code row and reads the server code from domainField; false takes it
	 * from the dedicatedDomainCode property instead.
	 */
	private final boolean promptForDomain;

	public PreRegistrationDialog(final Main owner, final boolean promptForDomain) throws HeadlessException {
		super(owner);
		this.promptForDomain = promptForDomain;
		log.trace("Creating Pre-registration Window");
		this.owner = owner;
		getContentPane().setLayout(new GridBagLayout());
		setTitle(Messages.getString("token.registration"));
		final JLabel promptText = new JLabel();
		promptText.setText(Messages.getString("registration"));

		final JTextArea advice = new JTextArea(2, 40);
		advice.setEnabled(false);
		advice.setFocusable(false);
		advice.setDisabledTextColor(Color.BLACK);
		advice.setOpaque(false);
		advice.setLineWrap(true);
		advice.setWrapStyleWord(true);
		advice.setMargin(new Insets(5, 12, 5, 12));
		advice.setText(Messages.getString("enter.the.registration.code.and.select.your.personal.identification.number.pin"));

		// A missing classpath resource makes getResource return null and the ImageIcon constructor
		// throw, so the code falls back to a file path; if that also throws, the label just has no
		// icon.
		try {
			promptText.setIcon(new ImageIcon(getClass().getResource("/images/icon.png"))); //$NON-NLS-1$
		} catch (final NullPointerException npe) {
			try {
				promptText.setIcon(new ImageIcon("/images/icon.png")); //$NON-NLS-1$
			} catch (final NullPointerException e) {
				// do nothing
			}
		}
		final JPanel newDomainTopPanel = new JPanel();
		newDomainTopPanel.add(promptText);

		final JPanel newDomainTopPanel2 = new JPanel();
		newDomainTopPanel2.add(advice);

		final JPanel newDomainMiddlePanel = new JPanel();
		newDomainMiddlePanel.setLayout(new GridBagLayout());
		newDomainMiddlePanel.setBorder(new LineBorder(Color.GRAY, 1, true));
		final JLabel domainPrompt = new JLabel();
		domainPrompt
				.setText(Messages.getString("NewDomainDialog.NewDomainDialogCodePrompt") + ":");
		domainField.setText("");
		domainField.setMaxLength(12);
		domainField.setColumns(12);
		final JLabel codePrompt = new JLabel();
		codePrompt.setText(Messages.getString("registration.code") + ":");
		codeField.setText("");
		codeField.setColumns(25);
		final JLabel pinPromptText = new JLabel();
		pinPromptText.setText(Messages.getString("enter.your.pin.in.the.fields.below"));
		final JLabel pinPrompt = new JLabel();
		pinPrompt.setText(Messages.getString("pin"));
		pinField.setText("");
		pinField.setMaxLength(12);
		pinField.setColumns(12);
		// Both PIN fields share one check, so typing in either field re-validates the pair.
		pinField.addCaretListener(new PINField_Adapter(this));
		final JLabel pinPrompt2 = new JLabel();
		pinPrompt2.setText(Messages.getString("verify.pin"));
		pinField2.setText("");
		pinField2.setMaxLength(12);
		pinField2.setColumns(12);
		pinField2.addCaretListener(new PINField_Adapter(this));

		// The domain-code row is added only in this mode, so in dedicated mode domainField exists
		// but is never shown or read.
		if (promptForDomain) {
			GridBagConstraints gbc;
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			newDomainMiddlePanel.add(domainPrompt, gbc);

			gbc = new GridBagConstraints();
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.WEST;
			newDomainMiddlePanel.add(domainField, gbc);
		}
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		newDomainMiddlePanel.add(codePrompt, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		newDomainMiddlePanel.add(codeField, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		newDomainMiddlePanel.add(pinPrompt, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		newDomainMiddlePanel.add(pinField, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		newDomainMiddlePanel.add(pinPrompt2, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		newDomainMiddlePanel.add(pinField2, gbc);
		// Reuses the REMAINDER constraints from pinField2, so the minimum-length note sits on its
		// own row below the verify field.
		minPinSize = new JLabel(MessageFormat.format(Messages.getString("minimum.pin.length"), JW.getJwProperties().getProperty("defaultMinPin")));
		newDomainMiddlePanel.add(minPinSize, gbc);

		final JPanel newDomainStatusPanel = new JPanel();
		newDomainStatusPanel.add(statusText);

		// Stays disabled until PINField_valueChanged sees matching PINs of at least the minimum
		// length.
		configContinueButton.setEnabled(false);
		configContinueButton
				.addActionListener(new step_1_continueButton_actionAdapter(this));

		final JPanel newDomainBottomPanel = new JPanel();
		newDomainBottomPanel.add(configContinueButton);

		final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));
		cancelButton.addActionListener(new cancelButton_actionAdapter(this));
		newDomainBottomPanel.add(cancelButton);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(newDomainTopPanel, gbc);

		getContentPane().add(newDomainTopPanel2, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipadx = 15;
		gbc.ipady = 10;
		getContentPane().add(newDomainMiddlePanel, gbc);

		final JPanel newDomainKeyPadPanel = new JPanel();
		getContentPane().add(newDomainKeyPadPanel, gbc);

		getContentPane().add(newDomainStatusPanel, gbc);
		getContentPane().add(newDomainBottomPanel, gbc);
		// Makes Enter press Continue, which only acts while the button is enabled.
		getRootPane().setDefaultButton(configContinueButton);
		domain = null;
		setVisible(true);
		pack();
	}

	/**
	 * Hands every event on, so that processWindowEvent receives WINDOW_CLOSING.
	 */
	@Override
	protected void processEvent(final AWTEvent e) {
		super.processEvent(e);
	}

	private void codeField_valueChanged(final CaretEvent e) {
		configContinueButton.setEnabled(codeField.getText().length() == 12);
	}

	/**
	 * Disables Continue first so every early return leaves it off; for example, with a minimum of
	 * 4, "123" in both fields shows the too-short message, while "1234" in both clears the status
	 * and enables the button.
	 */
	private void PINField_valueChanged(final CaretEvent e) {
		configContinueButton.setEnabled(false);
		if (!new String(pinField.getPassword()).equals(new String(
				pinField2.getPassword()))) {
			statusText.setText(Messages.getString("NewDomainDialog.PINsDontMatch"));
			return;
		}
		// Falls back to 4 when defaultMinPin is unset; a value that is not an integer makes
		// parseInt throw.
		int minPin = JW.getJwProperties().getProperty("defaultMinPin") == null ? 4
				: Integer.parseInt(JW.getJwProperties().getProperty(
						"defaultMinPin"));
		if (pinField.getPassword().length < minPin) {
			statusText.setText(Messages.getString("NewDomainDialog.PINTooShort"));
			return;
		}
		statusText.setText("   ");
		// Both conditions were already checked above, so on reaching this line the button is
		// always enabled.
		configContinueButton.setEnabled(pinField.getPassword().length >= minPin
				&& new String(pinField.getPassword()).equals(new String(
						pinField2.getPassword())));
	}

	/**
	 * Runs on the event thread, so the network work is pushed to a new thread to keep the dialog
	 * responsive.
	 */
	private void step_1_continueButton_actionPerformed(final ActionEvent e) {
		// Prevents a second submission while the worker runs; the button comes back on only when a
		// caret event in a PIN field re-runs the PIN check.
		configContinueButton.setEnabled(false);
		final WiKIDToken token = owner.getToken();
		String servercode;
		if(this.promptForDomain) {
			servercode = domainField.getText().trim();
		}else {
			servercode = JW.getJwProperties().getProperty("dedicatedDomainCode");
		}
		final ConnectionThreader ct = new ConnectionThreader();
		ct.setCallbackHandler(this);
		ct.setToken(token);
		ct.setServercode(servercode);
		ct.setPin(pinField.getPassword());
		ct.setPreRegCode(codeField.getText().trim());
		// Records the config operation, although run follows the same pre-registration path
		// whatever code is set.
		ct.setOperation(ConnectionThreader.DOMAIN_CONFIG_OPERATION);
		// The worker writes progress and the final message straight into this dialog's status
		// label.
		ct.setStatusText(statusText);
		final Thread t = new Thread(ct);
		t.start();

	}
	
	/**
	 * Called through invokeLater from the worker, so the owner's domain list and UI are refreshed
	 * on the event thread before this dialog is disposed.
	 */
	private void registrationComplete(WiKIDDomain domain) {
		this.domain = domain;
		owner.populateDomains();
		setVisible(false);
		removeAll();
		owner.resetUI();
		owner.setVisible(true);
		owner.toFront();
		dispose();
	}
	
	private void registrationFailed() {
	}

	/**
	 * When the owner is dedicated and its token holds no domains, the whole application exits,
	 * since there is no domain to fall back to; otherwise the dialog is just disposed.
	 */
	private void cancelButton_actionPerformed(final ActionEvent e) {
		if (owner.getToken().getTokenConfig().getDomains().size() <= 0
				&& owner.dedicated) {
			System.exit(0);
		} else {
			cancel();
		}
	}

	/**
	 * Closing the window takes the same path as cancel() but never exits the application, even in
	 * the dedicated case.
	 */
	@Override
	protected void processWindowEvent(final WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}
		super.processWindowEvent(e);
	}

	void cancel() {
		dispose();
	}

	/**
	 * Forwards caret events to the dialog's private handler; a nested class may call private
	 * members of its enclosing class.
	 */
	static class PINField_Adapter implements CaretListener {
		PreRegistrationDialog adaptee;

		PINField_Adapter(final PreRegistrationDialog adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void caretUpdate(final CaretEvent e) {
			adaptee.PINField_valueChanged(e);
		}
	}

	static class step_1_continueButton_actionAdapter implements ActionListener {
		PreRegistrationDialog adaptee;

		step_1_continueButton_actionAdapter(final PreRegistrationDialog adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			adaptee.step_1_continueButton_actionPerformed(e);
		}
	}

	static class cancelButton_actionAdapter implements ActionListener {
		PreRegistrationDialog adaptee;

		cancelButton_actionAdapter(final PreRegistrationDialog adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	/**
	 * Use this class in order to perform commands on the server in a separate
	 * thread from the UI and inform the user on the status.
	 */
	class ConnectionThreader implements Runnable {
		/**
		 * Operation codes for setOperation; operation stays -1 until one is set.
		 */
		final static int DOMAIN_CONFIG_OPERATION = 0;
		final static int DOMAIN_PIN_OPERATION = 1;
		final static int DOMAIN_PASSCODE_OPERATION = 2;

		boolean started = false;
		boolean finished = false;
		int operation = -1;
		WiKIDDomain domain;
		WiKIDToken token;
		String servercode;
		char[] pin;
		String regcode;
		char[] passcode;
		String preRegCode;
		JLabel statusText;
        private PreRegistrationDialog callbackHandler;

		@Override
		public void run() {
			started = true;
			statusText.setText(Messages.getString("NewDomainDialog.Connecting"));
			String message = "  ";
			try {
				PreRegistrationDialog.log.trace("Started comm thread for domain config..");
				PreRegistrationDialog.log.trace("Exchanging public keys for pre-registration");
				// The server's public key is fetched first because getPreRegDomainConfig needs it
				// together with the pre-registration code.
				byte[] serverPubKey = token.getServerKey(servercode);
				PreRegistrationDialog.log.trace("Received server key for domain "+servercode);
				
				domain = token.getPreRegDomainConfig(servercode, preRegCode, serverPubKey);
				// A null config skips the lookup, so existingDomain is null and the null-domain
				// branch below reports the failure.
				WiKIDDomain existingDomain = domain == null ? null
						: token.getTokenConfig().getDomainByCode(domain.getServerCode());
				// A server code the token already has is refused, and the existing domain's name
				// is added to the message.
				if (existingDomain != null) {
					message = Messages.getString("NewDomainDialog.DomainExists") + " (" + existingDomain.getName() + ")";
                    callbackHandler.registrationFailed();
				} else {
					if (domain == null) {
						message = Messages.getString("could.not.get.configuration.data.from.server");
                        callbackHandler.registrationFailed();
					} else {
						// Replaces the property-based minimum shown in the dialog with the one
						// this domain demands.
						minPinSize.setText(MessageFormat.format(Messages.getString("minimum.pin.length"), domain.getMinPIN()));
						int result = token.preRegister(domain, this.preRegCode, this.pin);
						// Zero is the only result treated as success; any other value is shown in
						// a message box next to the token's message text.
						if(result == 0) {
							SwingUtilities.invokeLater(() -> callbackHandler.registrationComplete(domain));
						}else {
							JOptionPane.showMessageDialog(owner, token.message+" ("+result+")");
						}
					}
				}
			} catch (Exception e) {
				// Any exception during key exchange, config download or registration becomes a
				// message built from the exception and the server code.
				message = NewDomainDialog.errorMessage(e, servercode);
			}
			finished = true;
			statusText.setText(message);
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setOperation(final int operation) {
			this.operation = operation;
		}

		public WiKIDDomain getDomain() {
			return domain;
		}

		/**
		 * Also overwrites servercode with the domain's code, so a later setServercode call is
		 * needed if a different code should be used.
		 */
		public void setDomain(final WiKIDDomain domain) {
			this.domain = domain;
			servercode = domain.getServerCode();
		}

		public WiKIDToken getToken() {
			return token;
		}

		public void setToken(final WiKIDToken token) {
			this.token = token;
		}

		public String getServercode() {
			return servercode;
		}

		public void setServercode(final String servercode) {
			this.servercode = servercode;
		}

		public char[] getPin() {
			return pin;
		}

		public void setPin(final char[] pin) {
			this.pin = pin;
		}

		public String getRegcode() {
			return regcode;
		}

		public void setRegcode(final String regcode) {
			this.regcode = regcode;
		}

		public char[] getPasscode() {
			return passcode;
		}

		public void setPasscode(final char[] passcode) {
			this.passcode = passcode;
		}

		public void setStatusText(final JLabel statusText) {
			this.statusText = statusText;
		}

        public void setCallbackHandler(PreRegistrationDialog callbackHandler) {
            this.callbackHandler = callbackHandler;
        }

        public void setPreRegCode(String preRegCode) {
            this.preRegCode = preRegCode;
        }
	}
}
