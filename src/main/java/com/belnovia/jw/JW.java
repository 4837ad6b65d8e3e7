/*
 * Starts the client: loads jw.properties once at class initialization, opens or creates the token
 * file on the calling thread, then builds the main window on the Swing event thread. The
 * properties feed the lock settings here and the overrides and host settings in the client
 * package.
 */
package com.belnovia.jw;

import com.belnovia.client.WiKIDToken;
import com.belnovia.client.WikidException;
import com.belnovia.jw.controller.CreateTokenPassphraseDialog;
import com.belnovia.jw.controller.Main;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The start: opens the token (creating it on the first run) and shows the main window.
 */
public class JW {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Loaded during class initialization, so the static fields below that read it must stay after
	 * this one.
	 */
	private static final Properties jwProperties = loadProperties();
	/** Set from the lockCode property; the client is locked when it is set. */
	public static String LOCK_CODE = jwProperties.getProperty("lockCode");
	/**
	 * Any lockCode value, even an empty one, locks the client; only a missing key leaves it
	 * unlocked.
	 */
	public static boolean LOCKED_CLIENT = LOCK_CODE != null;
	/** The token file, under the user's home directory. */
	public static final File TOKEN_FILE = new File(System.getProperty("user.home"), ".jw/token.jw");

	private static Properties loadProperties() {
		Properties properties = new Properties();
		try (InputStream in = JW.class.getResourceAsStream("/jw.properties")) {
			// A missing resource gives empty properties rather than an error.
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			log.error("Could not read jw.properties", e);
		}
		return properties;
	}

	public static Properties getJwProperties() {
		return jwProperties;
	}

	public static Point centerOnScreen(Component component) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = component.getSize();
		// Returns the top-left corner that centers the component, which must already have its
		// size; for example, 800x600 on 1920x1080 gives (560, 240).
		return new Point((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}

	/**
	 * Creates the token on the first run, else asks its passphrase until it opens it; cancel exits.
	 * Called off the event thread, as CreateTokenPassphraseDialog waits for its answer.
	 */
	static WiKIDToken openToken(File file) throws WikidException {
		if (!file.exists()) {
			CreateTokenPassphraseDialog dialog = new CreateTokenPassphraseDialog();
			dialog.dispose();
			return WiKIDToken.create(file, dialog.getPassphrase());
		}
		// Blank on the first prompt; after a failure it holds the wrong-passphrase text shown
		// above the field.
		String error = "";
		while (true) {
			JPasswordField field = new JPasswordField(20);
			Object[] prompt = {error, Messages.getString("JW.EnterPassphrase"), field};
			int answer = JOptionPane.showOptionDialog(null, prompt, Messages.getString("JW.PassphraseTitle"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			// Cancel and closing the dialog both exit the process.
			if (answer != JOptionPane.OK_OPTION) {
				System.exit(0);
			}
			try {
				return WiKIDToken.open(file, field.getPassword());
			} catch (WikidException e) {
				// An unreadable file also lands here, so it is shown as a wrong passphrase too.
				error = Messages.getString("JW.WrongPassphrase");
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final WiKIDToken token = openToken(TOKEN_FILE);
		// The window is built on the event thread only after the token is open.
		SwingUtilities.invokeLater(() -> new Main(token));
	}
}
