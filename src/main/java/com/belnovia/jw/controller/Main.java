/*
 * Builds and runs the main application window for a token and its domains. The constructor loads
 * the icon and logo, then setupMainWin reads the dedicatedDomainCode and preRegistration
 * properties from JW, builds the menu bar and four stacked panels, shows the window, and may at
 * once open a registration, pre-registration or passcode dialog. The size of the token
 * configuration's domain list decides whether the domain selector and Delete item appear, whether
 * the passcode button is enabled, and which startup dialog runs. Menu items and the button reach
 * the handler methods through small static adapter classes, and each handler opens a modal dialog
 * centred over the frame.
 */
package com.belnovia.jw.controller;

import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the main application window.
 *
 */
public class Main extends JFrame {

	private static final Logger log = LogManager.getLogger();
	/**
	 * True only when dedicatedDomainCode is non-null and exactly 12 characters long, so an
	 * 11-character code leaves it false; set in setupMainWin before the menu bar, which reads it,
	 * is built.
	 */
	public boolean dedicated;
	/**
	 * True only when the preRegistration property equals "required" exactly; a missing property or
	 * "Required" gives false.
	 */
	public boolean preRegRequired;

	protected static final String ICON_PATH = "/images/icon.png";
	protected static final String LOGO_PATH = "/images/logo.png";
	/**
	 * The frame's own content pane; setupMainWinAttributes gives it a GridBagLayout before the
	 * panels are added.
	 */
	private final JPanel mainWinRootPanel = (JPanel)this.getContentPane();
	private final JPanel mainWinTopPanel = new JPanel();
	private final JPanel mainWinDomainPanel = new JPanel();
	private final JPanel mainWinButtonPanel = new JPanel();
	private final JPanel mainWinLogoPanel = new JPanel();
	private final JMenuBar mainWinMenuBar = new JMenuBar();
	private final JMenu mainWinMenuBarFile = new JMenu();
	private final JMenuItem mainWinMenuBarExit = new JMenuItem();
	private final JMenu mainWinMenuBarActions = new JMenu();
	private final JMenuItem mainWinMenuBarActionsCreate = new JMenuItem();
	private final JMenuItem mainWinMenuBarActionsDelete = new JMenuItem();
	private final JMenuItem mainWinMenuBarActionsPreReg = new JMenuItem();
	private final JMenuItem mainWinMenuBarActionsPrefs = new JMenuItem();
	private final JMenu mainWinMenuBarHelp = new JMenu();
	private final JMenuItem mainWinMenuBarHelpAbout = new JMenuItem();
	private final JLabel copyrightLabel = new JLabel();
	private final JLabel selectDomainLabel = new JLabel();
	private final JComboBox domainSelectBox = new JComboBox();
	private final JButton getPasscodeButton = new JButton(Messages.getString("Main.GetPasscode")); //$NON-NLS-1$
	/**
	 * Not final because one of three constructor branches assigns it, depending on which image
	 * lookup succeeds.
	 */
	private JLabel mainWinLogo;
	private final WiKIDToken token;


	public Main(WiKIDToken token)
	{
		log.trace("Creating Main Window");
		try
		{
			// A missing classpath resource makes getResource return null, and the
			// NullPointerException that follows is caught. A missing icon also skips the classpath
			// logo, so the logo then comes from the file-path fallback.
			setIconImage(new ImageIcon(this.getClass().getResource(Main.ICON_PATH)).getImage());
			mainWinLogo = new JLabel(new ImageIcon(this.getClass().getResource(Main.LOGO_PATH)));
		} catch (java.lang.NullPointerException npe)
		{
			try
			{
				// Retries the same path as a plain file name; if that also throws, the logo label
				// is left with no image.
				mainWinLogo = new JLabel(new ImageIcon(Main.LOGO_PATH));
			}catch (java.lang.NullPointerException npe2)
			{
				mainWinLogo = new JLabel();
			}
		}

		// Must be assigned before setupMainWin, which reads the token's configuration throughout.
		this.token = token;
		//listen for window events
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Modal dialogs opened during setup block until closed, so the constructor may not return
		// until the user finishes with them.
		setupMainWin();
	}

	/**
	 * Only reveals controls when more than one domain exists and never hides them; for example,
	 * adding a second domain to a dedicated window with one domain brings back the selector and
	 * the Delete item.
	 */
	public void resetUI() {
		if(token.getTokenConfig().getDomains().size() > 1) {
			selectDomainLabel.setVisible(true);
			domainSelectBox.setVisible(true);
			mainWinMenuBarActionsDelete.setVisible(true);
		}
	}
	
	private void setupMainWin()
	{
		String dedicatedDomainCode = JW.getJwProperties().getProperty("dedicatedDomainCode");
		dedicated = dedicatedDomainCode != null && dedicatedDomainCode.length() == 12;
		
		preRegRequired = "required".equals(JW.getJwProperties().getProperty("preRegistration"));

		// Builds the menu bar, which tests dedicated and preRegRequired, so both flags are
		// computed just above.
		setupMainWinAttributes();
		copyrightLabel.setText(Messages.getString("Main.CopyrightWord") + " 2001-2024 " + Messages.getString("Main.WiKIDCompanyName"));//$NON-NLS-1$ //$NON-NLS-2$
		copyrightLabel.setFont(new Font("Courier", Font.BOLD, 12));
		mainWinTopPanel.add(copyrightLabel);
		
		// Hidden by default and shown below unless the window is dedicated with at most one
		// domain.
		selectDomainLabel.setVisible(false);
		domainSelectBox.setVisible(false);

		selectDomainLabel.setText(Messages.getString("Main.SelectDomain"));//$NON-NLS-1$
		mainWinDomainPanel.add(selectDomainLabel);
		// Fixes the width at 200 pixels while keeping the combo box's own preferred height.
		domainSelectBox.setPreferredSize(new Dimension(200, (int) domainSelectBox.getPreferredSize().getHeight()));
		populateDomains();
		mainWinDomainPanel.add(domainSelectBox);

		// Dedicated with zero or one domain shows a centred logo instead of the selector; any
		// other case shows the selector, even with no domains.
		if (token.getTokenConfig().getDomains().size() <= 1 && dedicated) {
			// Resolved on the classpath under /images/; defaults to logo.png when centerLogo is
			// unset. An image that is not there leaves the label empty.
			URL logo = getClass().getResource( "/images/" + JW.getJwProperties().getProperty("centerLogo", "logo.png") );
			JLabel centerLogo = new JLabel(logo == null ? null : new ImageIcon( logo ) );
			mainWinDomainPanel.add(centerLogo);
		}
		else {
			selectDomainLabel.setVisible(true);
			domainSelectBox.setVisible(true);
		}

		getPasscodeButton.setEnabled(token.getTokenConfig().getDomains().size() > 0);
		mainWinButtonPanel.add(getPasscodeButton);
		getPasscodeButton.addActionListener(new getPassCodeButton_actionAdapter(this));

		mainWinLogoPanel.add(mainWinLogo);
		// Only gridy is set, so the four panels stack in one column, rows 0 to 3, top to bottom.
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridy = 0;
		mainWinRootPanel.add(mainWinTopPanel, constraints);
		constraints.gridy = 1;
		mainWinRootPanel.add(mainWinDomainPanel, constraints);
		constraints.gridy = 2;
		mainWinRootPanel.add(mainWinButtonPanel, constraints);
		constraints.gridy = 3;
		mainWinRootPanel.add(mainWinLogoPanel, constraints);
		// Sizes the window to its panels, replacing the 400 by 350 size set in
		// setupMainWinAttributes.
		pack();
		// The window is shown before any startup dialog so that the dialog can centre itself on
		// the frame's real size and location.
		setVisible(true);
		
		// Startup choice: dedicated with no domains opens pre-registration without a domain prompt
		// when required, else registration with the dedicated code; not dedicated with no domains
		// opens pre-registration with a prompt only when required; not dedicated with a non-empty
		// jump-to-PIN domain selects that domain and clicks the passcode button.
		TokenConfiguration config = token.getTokenConfig();
		if(dedicated && config.getDomains().size() < 1) {
			if(preRegRequired) {
				loadPreRegistration(false);
			}
			else {
				loadRegistration();
			}
		}
		else if(!dedicated && config.getDomains().size() < 1) {
			if(preRegRequired) {
				loadPreRegistration(true);
			}
		}
		else if(!dedicated && (config.getJumpToPinDomain() != null && config.getJumpToPinDomain().length() > 0 )) {
			domainSelectBox.setSelectedItem(config.getDomainByCode(config.getJumpToPinDomain()));
			// Enabled here because at least one domain exists; doClick runs the button's listener,
			// which opens the passcode dialog at once.
			getPasscodeButton.doClick();
		}
	}


	private void loadRegistration() {
		
		// Passes the dedicated code so the registration dialog starts from that code.
		NewDomainDialog newDomainDlg = new NewDomainDialog(this, JW.getJwProperties().getProperty("dedicatedDomainCode"));
		Dimension dlgSize = newDomainDlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres over the frame: a 400x300 frame at (100, 50) and a 200x100 dialog give (100 +
		// 100, 50 + 100) = (200, 150); a dialog larger than the frame gets a negative offset and
		// sits up and left of the frame's corner.
		newDomainDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		newDomainDlg.setSize(dlgSize);
		newDomainDlg.setModal(true);
		newDomainDlg.setVisible(true);
	}

	/**
	 * promptForDomain is true when the window is not dedicated, so the dialog asks for the domain.
	 */
	private void loadPreRegistration(boolean promptForDomain) {
		
		PreRegistrationDialog preRegistrationDialog = new PreRegistrationDialog(this, promptForDomain);
		Dimension dlgSize = preRegistrationDialog.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		preRegistrationDialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		preRegistrationDialog.setSize(dlgSize);
		preRegistrationDialog.setModal(true);
		preRegistrationDialog.setVisible(true);
	}



	/**
	 * Rebuilds the selector from the configuration's domains in their natural sort order and
	 * re-enables or disables the passcode button to match the count.
	 */
	protected void populateDomains()
	{
		log.trace("Entering populateDomains");
		// Cleared first so repeated calls, such as after a delete, do not duplicate entries.
		domainSelectBox.removeAllItems();
		List<WiKIDDomain> domains = token.getTokenConfig().getDomains();
		Collections.sort(domains);
		Iterator<WiKIDDomain> domainIterator = domains.iterator();
		while (domainIterator.hasNext())
		{
			WiKIDDomain domain = domainIterator.next();
			domainSelectBox.addItem(domain);
		}
		getPasscodeButton.setEnabled(token.getTokenConfig().getDomains().size() > 0);
		log.trace("Leaving populateDomains");
	}


	/**
	 * Which Actions items appear depends on the flags: Create only when not dedicated,
	 * pre-registration unless dedicated and required, and Delete added but hidden for a dedicated
	 * window with at most one domain.
	 */
	private void setupMenuBar()
	{
		mainWinMenuBarFile.setText(Messages.getString("Main.File"));//$NON-NLS-1$
		mainWinMenuBar.add(mainWinMenuBarFile);
		mainWinMenuBarExit.setText(Messages.getString("Main.Exit"));//$NON-NLS-1$
		mainWinMenuBarExit.addActionListener(new mainWinMenuBarExit_ActionAdapter(this));
		mainWinMenuBarFile.add(mainWinMenuBarExit);
		mainWinMenuBarActions.setText(Messages.getString("Main.Actions"));//$NON-NLS-1$
		mainWinMenuBar.add(mainWinMenuBarActions);
		mainWinMenuBarActionsCreate.setText(Messages.getString("Main.CreateNewDomain"));//$NON-NLS-1$
		mainWinMenuBarActionsCreate.addActionListener(new mainWinMenuBarActionsCreate_ActionAdapter(this));

		if (!dedicated) mainWinMenuBarActions.add(mainWinMenuBarActionsCreate);

		mainWinMenuBarActionsPreReg.setText(Messages.getString("Main.PreRegDomain"));//$NON-NLS-1$
		// The domain prompt is requested exactly when the window is not dedicated, read at click
		// time.
		mainWinMenuBarActionsPreReg.addActionListener(e -> loadPreRegistration(!dedicated));

		// The pre-registration item is added unless the window is both dedicated and requires
		// pre-registration.
		if (!(dedicated && preRegRequired)) mainWinMenuBarActions.add(mainWinMenuBarActionsPreReg);
		
		mainWinMenuBarActionsDelete.setText(Messages.getString("Main.DeleteDomain"));//$NON-NLS-1$
		mainWinMenuBarActionsDelete.addActionListener(new mainWinMenuBarActionsDelete_ActionAdapter(this));
		mainWinMenuBarActions.add(mainWinMenuBarActionsDelete);
		// Hidden rather than left out so that resetUI can make it visible later.
		if (token.getTokenConfig().getDomains().size() <= 1 && dedicated)
			mainWinMenuBarActionsDelete.setVisible(false);
		
		mainWinMenuBarActionsPrefs.setText(Messages.getString("Main.SetPreferences"));//$NON-NLS-1$
		mainWinMenuBarActionsPrefs.addActionListener(new mainWinMenuBarActionsPrefs_ActionAdapter(this));
		mainWinMenuBarActions.add(mainWinMenuBarActionsPrefs);
		mainWinMenuBarHelp.setText(Messages.getString("Main.Help"));//$NON-NLS-1$
		mainWinMenuBar.add(mainWinMenuBarHelp);
		mainWinMenuBarHelpAbout.setText(Messages.getString("Main.About"));//$NON-NLS-1$
		mainWinMenuBarHelpAbout.addActionListener(new mainWinMenuBarHelpAbout_ActionAdapter(this));
		mainWinMenuBarHelp.add(mainWinMenuBarHelpAbout);
	}

	private void setupMainWinAttributes()
	{
		// Closing is handled in processWindowEvent, which exits the process.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
		setSize(new Dimension(400, 350));
		// Centred using the 400 by 350 size set just above, before pack gives the window its final
		// size.
		setLocation(JW.centerOnScreen(this));
		setTitle(Messages.getString("Main.WindowTitle"));//$NON-NLS-1$
		setJMenuBar(mainWinMenuBar);
		setupMenuBar();
		mainWinRootPanel.setLayout(new GridBagLayout());
	}

	protected WiKIDToken getToken()
	{
		return token;
	}

	// Event handling methods
	public void mainWinMenuBarExit_actionPerformed(ActionEvent e)
	{
		System.exit(0);
	}


	public void mainWinMenuBarHelpAbout_actionPerformed(ActionEvent e)
	{
		AboutBoxDialog aboutDlg = new AboutBoxDialog(this);
		Dimension dlgSize = aboutDlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		aboutDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		aboutDlg.setModal(true);
		aboutDlg.pack();
		aboutDlg.setVisible(true);
	}

	public void mainWinMenuBarActionsPrefs_actionPerformed(ActionEvent e)
	{
		PreferencesDialog preferencesDlg = new PreferencesDialog(this);
		Dimension dlgSize = preferencesDlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		preferencesDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		preferencesDlg.setSize(dlgSize);
		preferencesDlg.setModal(true);
		preferencesDlg.setVisible(true);
	}

	public void mainWinMenuBarActionsDelete_actionPerformed(ActionEvent e)
	{
		// Null when the selector is empty, in which case nothing is asked or deleted.
		WiKIDDomain selectedDomain = (WiKIDDomain)domainSelectBox.getSelectedItem();
		if(selectedDomain == null) return;
		// The ConfirmDelete message must contain a format specifier that takes the domain name.
		String prompt = String.format(Messages.getString("Main.ConfirmDelete"), selectedDomain.getName());//$NON-NLS-1$
		JOptionPane popUp = new JOptionPane(prompt, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION);
		JDialog dlg = popUp.createDialog(this, Messages.getString("Main.ConfirmDeleteTitle"));//$NON-NLS-1$
		dlg.setVisible(true);
		// closing the dialog without choosing leaves no Integer value
		Object value = popUp.getValue();
		if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.YES_OPTION)
		{
			// Deletes the selected domain, saves the token so the change persists, then rebuilds
			// the selector, which disables the passcode button if no domains remain.
			token.getTokenConfig().deleteDomain((WiKIDDomain) domainSelectBox.getSelectedItem());
			token.save();
			populateDomains();
		}
	}

	public void mainWinMenuBarActionsCreate_actionPerformed(ActionEvent e)
	{
		NewDomainDialog newDomainDlg = new NewDomainDialog(this);
		Dimension dlgSize = newDomainDlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		newDomainDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		newDomainDlg.setSize(dlgSize);
		newDomainDlg.setModal(true);
		newDomainDlg.setVisible(true);
	}

	public void getPasscodeButton_actionPerformed(ActionEvent e)
	{
		PassCodeDialog passCodeDlg = new PassCodeDialog(this);
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// The dialog's preferred size, read after construction, sets both its centred position and
		// its size.
		Dimension dlgSize = passCodeDlg.getPreferredSize();
		passCodeDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		passCodeDlg.setSize(dlgSize);
		passCodeDlg.setModal(true);
		passCodeDlg.setVisible(true);
	}





	//Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// The superclass runs first so that registered window listeners see the event before the
		// process exits.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Passes null because the exit handler ignores its event.
			mainWinMenuBarExit_actionPerformed(null);
		}
	}

	/**
	 * Returns null when the selector holds no domains.
	 */
	protected WiKIDDomain getSelectedDomain()
	{
		return (WiKIDDomain)domainSelectBox.getSelectedItem();
	}



	//Event adapter classes


	static class mainWinMenuBarExit_ActionAdapter implements java.awt.event.ActionListener
	{
		/**
		 * Each adapter stores the frame and forwards actionPerformed to one handler method on it;
		 * being static, it reaches the frame only through this field.
		 */
		Main adaptee;

		mainWinMenuBarExit_ActionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			adaptee.mainWinMenuBarExit_actionPerformed(e);
		}
	}

	static class mainWinMenuBarHelpAbout_ActionAdapter implements ActionListener
	{
		Main adaptee;

		mainWinMenuBarHelpAbout_ActionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			adaptee.mainWinMenuBarHelpAbout_actionPerformed(e);
		}
	}

	static class mainWinMenuBarActionsDelete_ActionAdapter implements ActionListener
	{
		Main adaptee;

		mainWinMenuBarActionsDelete_ActionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			adaptee.mainWinMenuBarActionsDelete_actionPerformed(e);
		}
	}

	static class mainWinMenuBarActionsCreate_ActionAdapter implements ActionListener
	{
		Main adaptee;

		mainWinMenuBarActionsCreate_ActionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			adaptee.mainWinMenuBarActionsCreate_actionPerformed(e);
		}
	}

	static class getPassCodeButton_actionAdapter implements ActionListener
	{
		Main adaptee;

		getPassCodeButton_actionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Also the path taken by doClick during startup, so the jump-to-PIN case opens the
			// same dialog as a user click.
			adaptee.getPasscodeButton_actionPerformed(e);
		}
	}

	static class mainWinMenuBarActionsPrefs_ActionAdapter implements ActionListener
	{
		Main adaptee;

		mainWinMenuBarActionsPrefs_ActionAdapter(Main adaptee)
		{
			this.adaptee = adaptee;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Opens the modal preferences dialog centred over the frame.
			adaptee.mainWinMenuBarActionsPrefs_actionPerformed(e);
		}
	}


}
