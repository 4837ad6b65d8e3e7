/*
 * Asks the user to type a new token passphrase twice, and the constructor blocks until the user
 * confirms or cancels. Caret listeners on both password fields compare the entries after each
 * caret change, and they enable Continue and the Enter key only when the two match; otherwise a
 * warning label is shown. Continue clears the volatile flag that the constructor's sleep loop
 * polls, after which the caller reads the first field through getPassphrase. Cancel, or closing
 * the window, clears the same flag, disposes the dialog and ends the whole process.
 */
package com.belnovia.jw.controller;

import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialogue for the user to specify the passphrase for the token.
 */
public class CreateTokenPassphraseDialog extends JDialog {

    private static final Logger log = LogManager.getLogger();

    /**
     * Cleared by Continue or cancel on the event thread; the constructor polls it and does not
     * return while it is true.
     */
    private volatile boolean waiting = true;

    private final JPanel topPanel = new JPanel();
    private final JPanel middleTopPanel = new JPanel();
    private final JPanel middleBottomPanel = new JPanel();
    private final JPanel warningPanel = new JPanel();
    private final JPanel bottomPanel = new JPanel();
    private final JTextArea createPassphraseText = new JTextArea();
    private final JLabel passphrasePrompt = new JLabel(Messages.getString("CreateTokenPassphraseDialog.EnterTokenPassphrase"));
    private final JLabel passphrasePrompt2 = new JLabel(Messages.getString("CreateTokenPassphraseDialog.VerifyTokenPassphrase"));
    private final JPasswordField passPhraseField = new JPasswordField();
    private final JPasswordField passPhraseField2 = new JPasswordField();
    private final JLabel warning = new JLabel();

    private final JButton continueButton = new JButton(Messages.getString("Dialog.Continue")); //$NON-NLS-1$

    private final JButton cancelButton = new JButton(Messages.getString("Dialog.Cancel")); //$NON-NLS-1$

    /**
     * Constructor.
     */
    public CreateTokenPassphraseDialog() throws HeadlessException {
        log.trace("Entering CreateTokenPassphraseDialog");

        // Enabling window events sends WINDOW_CLOSING to processWindowEvent, which treats closing
        // the window the same as Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        setTitle(Messages.getString("CreateTokenPassphraseDialog.PassphraseRequired")); //$NON-NLS-1$

        // Five rows, one for each panel added below in this order: explanation text, first field,
        // confirmation field, warning, buttons.
        this.setLayout(new GridLayout(5,1));

        createPassphraseText.setText(Messages.getString("CreateTokenPassphraseDialog.CreatePassphraseText"));
        createPassphraseText.setLineWrap(true);
        createPassphraseText.setWrapStyleWord(true);
        createPassphraseText.setColumns(40);
        createPassphraseText.setEditable(false);
        // Make the text area not focusable so the JPanels with the password fields will get initial focus
        createPassphraseText.setFocusable(false);
        // Giving the read-only text area the dialog's background makes it look like plain text
        // while it still wraps whole words at 40 columns.
        createPassphraseText.setBackground(getBackground());
        topPanel.add(createPassphraseText);

        middleTopPanel.add(passphrasePrompt);
        passPhraseField.setColumns(20);
        passPhraseField.addCaretListener(new passphrase_Adapter(this));
        middleTopPanel.add(passPhraseField);

        middleBottomPanel.add(passphrasePrompt2);
        passPhraseField2.setColumns(20);
        passPhraseField2.addCaretListener(new passphrase_Adapter(this));
        middleBottomPanel.add(passPhraseField2);

        warningPanel.add(warning);

        continueButton.addActionListener(new continueButton_actionAdapter(this));
        bottomPanel.add(continueButton);

        cancelButton.addActionListener(new cancelButton_actionAdapter(this));
        bottomPanel.add(cancelButton);

        // Both fields start empty and therefore equal, so Continue begins enabled and Enter
        // triggers it until the first mismatch.
        this.getRootPane().setDefaultButton(continueButton);

        add(topPanel);
        add(middleTopPanel);
        add(middleBottomPanel);
        add(warningPanel);
        add(bottomPanel);

        this.pack();
        this.setSize(this.getPreferredSize());
        this.setLocation(JW.centerOnScreen(this));

        this.setVisible(true);
        this.setModal(true);

        try {
            // The loop checks the flag every 100 ms and ends only when Continue or cancel sets
            // waiting to false from the event thread, which is why the field is volatile. An
            // interruption is caught below and logged, and the constructor then returns as well.
            while (waiting) {
                Thread.yield();
                Thread.sleep(100);
                log.trace("Leaving CreateTokenPassphraseDialog");
            }
            log.trace("Leaving CreateTokenPassphraseDialog");
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Get the user specified passphrase
     * @return the passphrase
     */
    public char[] getPassphrase() {
        // Only the first field is returned; passphrase_actionPerformed keeps Continue disabled
        // whenever the two fields differ.
        return passPhraseField.getPassword();
    }

    private void continueButton_actionPerformed(ActionEvent e) {
        waiting = false;
    }

    private void cancelButton_actionPerformed(ActionEvent e) {
        cancel();
    }

    private void passphrase_actionPerformed(CaretEvent e) {
        // Both char arrays are turned into Strings for equals. For example, "abc" against "ab"
        // disables Continue, removes Enter as the default button and shows the mismatch text;
        // typing the final "c" then re-enables both and clears the warning.
        if (!new String(passPhraseField.getPassword()).equals(new String(passPhraseField2.getPassword()))) {
            continueButton.setEnabled(false);
            warning.setText(Messages.getString("CreateTokenPassphraseDialog.PassphrasesDoNotMatch"));

            // Set the default button to null so 'Enter' won't activate the Continue button
            this.getRootPane().setDefaultButton(null);

        } else {
            continueButton.setEnabled(true);
            this.getRootPane().setDefaultButton(continueButton);
            warning.setText("");
        }
    }

    /**
     * Close the form if the close button is clicked.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Only WINDOW_CLOSING is intercepted, and every other window event goes straight to the
        // superclass.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }

        super.processWindowEvent(e);
    }

    /**
     * Make sure the window destroyed if the cancel button is pressed.
     */
    void cancel() {
        // The flag is cleared so the constructor's loop can stop; System.exit(0) then ends the
        // application with a normal status, so a cancelled dialog never hands a passphrase back to
        // its caller.
        waiting = false;
        dispose();

        log.trace("PIN Entry Cancelled.  Closing Dialog.");
        log.trace("Leaving CreateTokenPassphraseDialog");
        System.exit(0);
    }

    /**
     * Forwards caret changes to the dialog's comparison; the constructor attaches a separate
     * instance to each password field.
     */
    static class passphrase_Adapter implements CaretListener {
        CreateTokenPassphraseDialog adaptee;

        passphrase_Adapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        @Override
        public void caretUpdate(CaretEvent e) {
            adaptee.passphrase_actionPerformed(e);
        }
    }

    /**
     * Relays Continue clicks to the dialog, where they only clear the waiting flag.
     */
    static class continueButton_actionAdapter implements ActionListener {
        CreateTokenPassphraseDialog adaptee;

        continueButton_actionAdapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            adaptee.continueButton_actionPerformed(e);
        }
    }

    /**
     * Relays Cancel clicks to the dialog's cancel path, which exits the process.
     */
    static class cancelButton_actionAdapter implements ActionListener {
        CreateTokenPassphraseDialog adaptee;

        cancelButton_actionAdapter(CreateTokenPassphraseDialog adaptee) {
            this.adaptee = adaptee;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            adaptee.cancelButton_actionPerformed(e);
        }
    }
}
