/*
 * Edits the token configuration's jump-to-PIN domain and proxy settings in six stacked rows,
 * filled at construction from the owner Main's token configuration. Picking an entry in the domain
 * box writes and saves the jump-to-PIN setting at once. The proxy and credential fields reach the
 * configuration only when OK is pressed, which also saves the token and brings the owner window
 * forward. Closing the window disposes the dialog without copying those fields, so proxy edits are
 * dropped but a domain choice already made stays saved.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.jw.Messages;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferencesDialog extends JDialog {
	private final static Logger log = LogManager.getLogger();
	private final JComboBox domainSelectBox = new JComboBox<>();
	private final JPanel prefTopTopPanel = new JPanel();
	private final JLabel jumpToPin = new JLabel();
	private final JPanel prefTopPanel = new JPanel();
	private final JPanel prefUpperMiddlePanel = new JPanel();
	private final JPanel prefMiddlePanel = new JPanel();
	private final JPanel credentialsPanel = new JPanel();
	private final JPanel prefBottomPanel = new JPanel();
	private final JLabel useProxyPrompt = new JLabel();
	private final JCheckBox useProxyCheckBox = new JCheckBox();
	private final JLabel proxyTypePrompt = new JLabel();
	private final ButtonGroup typeGroup = new ButtonGroup();
	private final JRadioButton typeHttp = new JRadioButton();
	private final JRadioButton typeSocks = new JRadioButton();
	private final JRadioButton typeSystem = new JRadioButton();
	private final JLabel proxyHostPrompt = new JLabel();
	private final JTextField proxyHostField = new JTextField();
	private final JLabel proxyPortPrompt = new JLabel();
	private final JTextField proxyPortField = new JTextField();
	private final JCheckBox useCreds = new JCheckBox();
	private final JLabel usernameLabel = new JLabel();
	private final JTextField username = new JTextField();
	private final JLabel passwordLabel = new JLabel();
	private final JPasswordField password = new JPasswordField();
	private final JButton oKButton = new JButton(Messages.getString("Dialog.OK"));
	/**
	 * The frame given to the constructor, cast to Main; any other frame type fails with a
	 * ClassCastException at construction.
	 */
	private final Main parent;

	public PreferencesDialog(final Frame parent) throws HeadlessException {
		super(parent);
		this.parent = (Main) parent;
		// One grid row per panel, in the order the panels are added at the end of the constructor.
		getContentPane().setLayout(new GridLayout(6,1));
		setTitle(Messages.getString("PreferencesDialog.PrefDialogTitle"));
		jumpToPin.setText(Messages.getString("PreferencesDialog.JumpToPin"));
		prefTopTopPanel.add(jumpToPin);
		// Filled before the listener is attached, so the selection changes made while populating
		// do not trigger a save.
		populateDomains();
		// Saves right away on every selection, independent of OK.
		domainSelectBox.addActionListener((final ActionEvent e) -> {
            Object jtd = domainSelectBox.getItemAt(domainSelectBox
                    .getSelectedIndex());
            TokenConfiguration config = this.parent.getToken()
                    .getTokenConfig();
            // The only non-domain entry is the "-- Disabled --" string at index 0, which maps to
            // an empty jump-to-PIN domain code.
            if (jtd instanceof WiKIDDomain) {
                config.setJumpToPinDomain(((WiKIDDomain) jtd).getServerCode());	
            } else {
                config.setJumpToPinDomain("");
            }
            this.parent.getToken().save();
        });
		prefTopTopPanel.add(domainSelectBox);
		prefTopTopPanel.setBorder(BorderFactory.createEtchedBorder());

		useProxyPrompt.setText(Messages.getString("PreferencesDialog.UseProxyPrompt"));
		prefTopPanel.add(useProxyPrompt);
		prefTopPanel.add(useProxyCheckBox);
		useProxyCheckBox.setSelected(this.parent.getToken().getTokenConfig()
				.isProxyEnabled());
		proxyTypePrompt.setText(Messages.getString("PreferencesDialog.ProxyTypePrompt"));
		typeHttp.setText(Messages.getString("PreferencesDialog.ProxyTypeHttp"));
		typeSocks.setText(Messages.getString("PreferencesDialog.ProxyTypeSocks"));
		typeSystem.setText(Messages.getString("PreferencesDialog.ProxyTypeSystem"));
		typeGroup.add(typeHttp);
		typeGroup.add(typeSocks);
		typeGroup.add(typeSystem);
		prefUpperMiddlePanel.add(proxyTypePrompt);
		prefUpperMiddlePanel.add(typeHttp);
		prefUpperMiddlePanel.add(typeSocks);
		prefUpperMiddlePanel.add(typeSystem);
		// SOCKS and HTTP select their own buttons; null or any other type selects the system
		// button, which OK saves back as DIRECT.
		Proxy.Type pType = this.parent.getToken().getTokenConfig()
				.getProxyType();
		if (pType != null && pType.equals(Proxy.Type.SOCKS)) {
			typeSocks.setSelected(true);
		} else if (pType != null && pType.equals(Proxy.Type.HTTP)) {
			typeHttp.setSelected(true);
		} else {
			typeSystem.setSelected(true);
		}
		prefUpperMiddlePanel
				.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY,
						1));
		proxyHostPrompt.setText(Messages.getString("PreferencesDialog.ProxyHostPrompt")); //$NON-NLS-1$
		prefMiddlePanel.add(proxyHostPrompt);
		proxyHostField.setText(this.parent.getToken().getTokenConfig()
				.getProxyHost());
		proxyHostField.setColumns(30);
		proxyHostPrompt.setLabelFor(proxyHostField);
		prefMiddlePanel.add(proxyHostField);
		proxyPortPrompt.setText(Messages.getString("PreferencesDialog.ProxyPortPrompt")); //$NON-NLS-1$
		prefMiddlePanel.add(proxyPortPrompt);
		proxyPortField.setText(this.parent.getToken().getTokenConfig()
				.getProxyPort());
		proxyPortField.setColumns(5);
		proxyPortPrompt.setLabelFor(proxyPortField);
		prefMiddlePanel.add(proxyPortField);
		
		useCreds.setText(Messages.getString("use.proxy.login"));
		useCreds.setSelected(this.parent.getToken().getTokenConfig().isProxyCredsEnabled());
		usernameLabel.setText(Messages.getString("user"));
		username.setText(this.parent.getToken().getTokenConfig().getProxyUser());
		username.setColumns(12);
		passwordLabel.setText(Messages.getString("pass"));
		password.setText(this.parent.getToken().getTokenConfig().getProxyPass());
		password.setColumns(12);
		credentialsPanel.add(useCreds);
		credentialsPanel.add(usernameLabel);
		credentialsPanel.add(username);
		credentialsPanel.add(passwordLabel);
		credentialsPanel.add(password);
		
		// OK stays enabled at all times; the entered values are not checked before saving.
		oKButton.setEnabled(true);
		oKButton.addActionListener(new oKButton_actionAdapter(this));
		prefBottomPanel.add(oKButton);

		add(prefTopTopPanel);
		add(prefTopPanel);
		add(prefUpperMiddlePanel);
		add(prefMiddlePanel);
		add(credentialsPanel);
		add(prefBottomPanel);	
		getRootPane().setDefaultButton(oKButton);
		pack();
		setVisible(true);	
	}

	/**
	 * Rebuilds the combo box from scratch, so calling it again leaves no duplicate entries.
	 */
	protected void populateDomains() {
		log.trace("Entering preferences populateDomains");

		domainSelectBox.removeAllItems();
		// Added first to the empty box, so it is selected unless a domain matches the stored
		// jump-to-PIN code.
		domainSelectBox.addItem("-- Disabled --");
		TokenConfiguration config = parent.getToken().getTokenConfig();
		List<WiKIDDomain> l = config.getDomains();
		// Sorts the list returned by getDomains in place, using WiKIDDomain's natural order,
		// before the entries are added.
		Collections.sort(l);
		Iterator<WiKIDDomain> i = l.iterator();
		while (i.hasNext()) {
			WiKIDDomain domain = i.next();
			domainSelectBox.addItem(domain);
			// Compares server codes, so a stored code that matches no domain leaves the disabled
			// entry selected.
			if (config.getJumpToPinDomain() != null
					&& domain.getServerCode().equals(
							config.getJumpToPinDomain())) {
				// set the selected index to this new entry
				domainSelectBox.setSelectedItem(domain);
			}
		}
		log.trace("Leaving preferences populateDomains");
	}

	/**
	 * Copies every proxy field into the configuration and saves the token once at the end.
	 */
	private void oKButton_actionPerformed(final ActionEvent e) {
		parent.getToken().getTokenConfig().setProxyEnabled(useProxyCheckBox.isSelected());
		// Host, port, user and password are trimmed, so a field holding only spaces is stored as
		// an empty string.
		parent.getToken().getTokenConfig().setProxyHost(proxyHostField.getText().trim());
		parent.getToken().getTokenConfig().setProxyPort(proxyPortField.getText().trim());
		parent.getToken().getTokenConfig().setProxyCredsEnabled(useCreds.isSelected());
		parent.getToken().getTokenConfig().setProxyUser(username.getText().trim());
		parent.getToken().getTokenConfig().setProxyPass(new String(password.getPassword()).trim());
		// Stays null only if no radio button is selected; with the system button chosen, DIRECT is
		// stored.
		Proxy.Type type = null;
		if(typeHttp.isSelected()) {
			type = Proxy.Type.HTTP;
		}else if(typeSocks.isSelected()) {
			type = Proxy.Type.SOCKS;
		}else if(typeSystem.isSelected()) {
			type = Proxy.Type.DIRECT;
		}

		parent.getToken().getTokenConfig().setProxyType(type);
		parent.getToken().save();

		setVisible(false);
		removeAll();
		parent.setVisible(true);
		parent.toFront();
		dispose();
	}

	/**
	 * Closing discards the proxy edits because only OK copies them into the configuration.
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
	 * Forwards the OK click to the dialog's private handler, which a nested class is allowed to
	 * call.
	 */
	static class oKButton_actionAdapter implements ActionListener {
		PreferencesDialog adaptee;

		oKButton_actionAdapter(final PreferencesDialog adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			adaptee.oKButton_actionPerformed(e);
		}
	}

}
