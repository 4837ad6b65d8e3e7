/*
 * Requests a one-time passcode for the domain that was selected in Main when the dialog was built.
 * Continue reads the PIN on the event thread and gives it to a background thread. That thread
 * calls getPasscode and, for a domain with a registered URL, validateURL, then reports through
 * invokeLater to showPasscode or failed. A connection failure passes the PIN along so failed can
 * ask for a challenge; any other failure passes null and only shows the message.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.Messages;
import com.belnovia.jw.PINField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the selected domain's server for a passcode. The PIN is typed or entered on the shuffled
 * KeyPad; where the server cannot be reached, a challenge code gets the offline response.
 */
public class PassCodeDialog extends JDialog {
	private final static Logger log = LogManager.getLogger();
	private final PINField pinField = new PINField();
	private final KeyPad keyPad;
	private final JLabel statusText = new JLabel("       ");
	private final JTextField passcodeField = new JTextField(14);
	private final JTextField urlField = new JTextField(30);
	private final JButton continueButton = new JButton(Messages.getString("Dialog.Continue"));
	private final Main owner;
	private final WiKIDDomain domain;

	public PassCodeDialog(final Main owner) {
		super(owner);
		this.owner = owner;
		// Read once, so a later change of selection in Main does not affect this dialog.
		this.domain = owner.getSelectedDomain();
		log.trace("Creating Passcode Window");
		getContentPane().setLayout(new GridBagLayout());
		setTitle(Messages.getString("PassCodeDialog.Title"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JPanel domainPanel = new JPanel();
		domainPanel.add(new JLabel(Messages.getString("PassCodeDialog.Domain") + " " + domain.getName()));

		final JPanel pinPanel = new JPanel();
		pinPanel.add(new JLabel(Messages.getString("pin")));
		pinField.setMaxLength(12);
		pinField.setColumns(12);
		pinPanel.add(pinField);

		// Typed digits also reach the PIN through the KeyPad's key listener. Each append resets
		// the whole text, which still passes the LengthFilter, so a 13th character is refused.
		keyPad = new KeyPad(this::keyPad_actionPerformed, new KeyAdapter() {
			@Override
			public void keyTyped(final KeyEvent e) {
				if (Character.isDigit(e.getKeyChar())) {
					pinField.setText(new String(pinField.getPassword()) + e.getKeyChar());
				}
			}
		});

		final JPanel resultPanel = new JPanel(new GridBagLayout());
		passcodeField.setEditable(false);
		urlField.setEditable(false);
		// Shown only when validateURL returned a value.
		urlField.setVisible(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		resultPanel.add(new JLabel(Messages.getString("PassCodeDialog.Passcode")), gbc);
		// The passcode field closes the label's row and the URL field takes a row of its own below
		// it.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		resultPanel.add(passcodeField, gbc);
		resultPanel.add(urlField, gbc);

		final JPanel statusPanel = new JPanel();
		statusPanel.add(statusText);

		final JPanel bottomPanel = new JPanel();
		continueButton.addActionListener(this::continueButton_actionPerformed);
		bottomPanel.add(continueButton);
		final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel"));
		cancelButton.addActionListener(e -> dispose());
		bottomPanel.add(cancelButton);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipadx = 15;
		gbc.ipady = 5;
		getContentPane().add(domainPanel, gbc);
		getContentPane().add(pinPanel, gbc);
		getContentPane().add(keyPad, gbc);
		getContentPane().add(resultPanel, gbc);
		getContentPane().add(statusPanel, gbc);
		getContentPane().add(bottomPanel, gbc);
		getRootPane().setDefaultButton(continueButton);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * A digit adds to the PIN, del removes its last digit and clear empties it.
	 */
	private void keyPad_actionPerformed(final ActionEvent e) {
		// Works on the whole text: del turns 123 into 12 and leaves an empty PIN empty, and any
		// other key appends its label, so 12 plus the 7 key gives 127.
		final String pin = new String(pinField.getPassword());
		if (e.getSource() == keyPad.delButton) {
			pinField.setText(pin.isEmpty() ? "" : pin.substring(0, pin.length() - 1));
		} else if (e.getSource() == keyPad.clearButton) {
			pinField.setText("");
		} else {
			// Every button other than del and clear is taken as a digit key labelled with its
			// digit; the filter refuses the append once 12 characters are held.
			pinField.setText(pin + ((JButton) e.getSource()).getText());
		}
	}

	private void continueButton_actionPerformed(final ActionEvent e) {
		// Stays off until showPasscode or failed runs, so only one request is in flight at a time.
		continueButton.setEnabled(false);
		passcodeField.setText("");
		urlField.setVisible(false);
		statusText.setText(Messages.getString("NewDomainDialog.Connecting"));
		final WiKIDToken token = owner.getToken();
		// The same array is used for getPasscode and, when the server is unreachable, for the
		// offline response.
		final char[] pin = pinField.getPassword();
		new Thread(() -> {
			try {
				final String passcode = token.getPasscode(domain, pin);
				// validateURL is called only for a domain with a non-empty registered URL;
				// otherwise url stays null and the URL field stays hidden.
				final String url = domain.getRegisteredURL() == null || domain.getRegisteredURL().isEmpty()
						? null : token.validateURL(domain);
				SwingUtilities.invokeLater(() -> showPasscode(passcode, url));
			} catch (Exception ex) {
				log.debug(ex, ex);
				final String message = NewDomainDialog.errorMessage(ex, domain.getServerCode());
				// String.valueOf turns a null message into the text null, so this test cannot
				// throw; it checks a shorter prefix than errorMessage does.
				final boolean unreachable = String.valueOf(ex.getMessage()).startsWith("Could not connect");
				// The PIN is passed only when the server could not be reached, and failed uses its
				// presence to decide whether to ask for a challenge.
				SwingUtilities.invokeLater(() -> failed(token, unreachable ? pin : null, message));
			}
		}).start();
	}

	private void showPasscode(final String passcode, final String url) {
		passcodeField.setText(passcode);
		urlField.setText(url == null ? "" : url);
		urlField.setVisible(url != null);
		statusText.setText("   ");
		continueButton.setEnabled(true);
		pack();
	}

	/**
	 * Where the server could not be reached (pin given), a challenge code gets the offline
	 * response; otherwise the failure is shown.
	 */
	private void failed(final WiKIDToken token, final char[] pin, final String message) {
		// The prompt blocks on the event thread until it is answered; a cancel gives null, and a
		// null or blank answer falls back to showing the failure.
		final String challenge = pin == null ? null : JOptionPane.showInputDialog(this, Messages.getString("PassCodeDialog.EnterChallenge"));
		try {
			if (challenge == null || challenge.trim().isEmpty()) {
				statusText.setText(message);
			} else {
				passcodeField.setText(token.getOfflineResponse(domain, new String(pin), challenge.trim()));
				statusText.setText(Messages.getString("PassCodeDialog.OfflineResponse"));
			}
		} catch (Exception e) {
			// An error in the offline calculation is logged, and its message replaces the status.
			log.error(e, e);
			statusText.setText(e.getMessage());
		}
		// Re-enabled on every path so the user can try again.
		continueButton.setEnabled(true);
		pack();
	}

}
