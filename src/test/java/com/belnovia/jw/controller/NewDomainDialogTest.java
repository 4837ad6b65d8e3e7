/*
 * Drives the new-domain dialog as a user would: it types a domain code, fetches its config, enters
 * a PIN twice and waits for the registration code. It then checks the token in memory, the main
 * window's domain box and the saved file. The register helper is shared by both tests and expects
 * the dialog to be showing with a code already entered. tearDown removes the dedicatedDomainCode
 * property that the second test sets, so that property cannot carry into a later test's Main.
 */
package com.belnovia.jw.controller;

import com.belnovia.TestKit;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;
import com.belnovia.jw.Messages;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NewDomainDialogTest {
    private WiKIDToken token;

    @Before
    public void setUp() throws Exception {
        TestKit.server(false);
        token = TestKit.newToken();
    }

    @After
    public void tearDown() throws Exception {
        JW.getJwProperties().remove("dedicatedDomainCode");
        TestKit.closeAll();
    }

    private NewDomainDialog openFromMenu(Main main) throws Exception {
        // The menu action opens the dialog, so it is queued rather than awaited, and
        // TestKit.window then returns the dialog once it appears.
        SwingUtilities.invokeLater(() -> main.mainWinMenuBarActionsCreate_actionPerformed(null));
        return TestKit.window(NewDomainDialog.class);
    }

    private static void set(NewDomainDialog dialog, String field, String text) throws Exception {
        JTextField f = TestKit.get(dialog, field);
        TestKit.onEdt(() -> f.setText(text));
    }

    private static String status(NewDomainDialog dialog) {
        return ((JLabel) TestKit.get(dialog, "statusText")).getText();
    }

    /** Fetches the config for the code in the dialog, then enters the PIN twice. */
    private static void register(NewDomainDialog dialog) throws Exception {
        TestKit.click(dialog, "configContinueButton");
        JButton pinContinue = TestKit.get(dialog, "pinContinueButton");
        // The PIN step appears only after the config has been fetched, so the helper waits for its
        // Continue button to show.
        TestKit.until("the PIN step", pinContinue::isShowing);
        set(dialog, "pinField", "12");
        set(dialog, "pinField2", "13");
        // With "12" and "13" the status reports the mismatch, and Continue stays disabled.
        assertEquals(Messages.getString("NewDomainDialog.PINsDontMatch"), status(dialog));
        assertFalse(pinContinue.isEnabled());
        set(dialog, "pinField2", "12");
        // Once both fields read "12" they match but are too short, so the status moves to the
        // too-short message; "1234" passes both checks.
        assertEquals(Messages.getString("NewDomainDialog.PINTooShort"), status(dialog));
        assertFalse(pinContinue.isEnabled());
        set(dialog, "pinField", "1234");
        set(dialog, "pinField2", "1234");
        TestKit.click(dialog, "pinContinueButton");
        JTextField regcode = TestKit.get(dialog, "regcodeField");
        // A non-empty registration code that is showing marks the end of registration, and the
        // caller's token asserts rely on it.
        TestKit.until("the registration code", () -> regcode.isShowing() && !regcode.getText().isEmpty());
    }

    @Test
    public void createDomainsFromTheMenu() throws Exception {
        Main main = TestKit.main(token);
        // The domains are created as 002 and then 001, so the box asserts below show that the box
        // is not in creation order.
        for (String code : new String[]{"127000000002", "127000000001"}) {
            NewDomainDialog dialog = openFromMenu(main);
            set(dialog, "domainField", code);
            register(dialog);
            assertNotNull(token.getTokenConfig().getDomainByCode(code));
            // The domain is already in the token before Cancel, and the box and file checks
            // afterwards show that Cancel does not undo it.
            TestKit.click(dialog, "cancelButton");
        }
        JComboBox<?> box = TestKit.get(main, "domainSelectBox");
        assertEquals("Stand-in 127000000001", box.getItemAt(0).toString());
        assertEquals("Stand-in 127000000002", box.getItemAt(1).toString());
        File file = TestKit.get(token, "file");
        assertEquals(2, WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray()).getTokenConfig().getDomains().size());

        // A code that is already registered must be refused at the config step.
        NewDomainDialog again = openFromMenu(main);
        set(again, "domainField", "127000000001");
        TestKit.click(again, "configContinueButton");
        // The wait requires both the DomainExists prefix and the content pane having grown to its
        // preferred width, so the whole refusal is laid out before the count check.
        TestKit.until("the whole refusal", () -> status(again).startsWith(Messages.getString("NewDomainDialog.DomainExists"))
                && again.getContentPane().getWidth() >= again.getContentPane().getPreferredSize().width);
        assertEquals(2, token.getTokenConfig().getDomains().size());
    }

    @Test
    public void dedicatedStartRegistersItsFixedDomain() throws Exception {
        // With this property set, starting Main opens the new-domain dialog by itself, with the
        // code filled in and not editable.
        JW.getJwProperties().setProperty("dedicatedDomainCode", "127000000002");
        TestKit.main(token);
        NewDomainDialog dialog = TestKit.window(NewDomainDialog.class);
        JTextField code = TestKit.get(dialog, "domainField");
        assertEquals("127000000002", code.getText());
        assertFalse(code.isEditable());
        register(dialog);
        assertTrue(token.getTokenConfig().getDomainByCode("127000000002") != null);
    }
}
