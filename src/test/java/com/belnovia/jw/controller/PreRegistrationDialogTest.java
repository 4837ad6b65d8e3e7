/*
 * Tests pre-registration started from the main window's menu item. A wrong code must be refused
 * with no domain added. A right code must add domain 127000000002 with an offline key and a PIN
 * that yields passcodes. Continue must follow whether the two PINs match and are long enough.
 * fill() opens the dialog, enters the domain, a code and PIN 2468 twice, then presses Continue.
 */
package com.belnovia.jw.controller;

import com.belnovia.TestKit;
import com.belnovia.client.WiKIDToken;

import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PreRegistrationDialogTest {
    @After
    public void tearDown() throws Exception {
        TestKit.closeAll();
    }

    private static PreRegistrationDialog open(Main main) throws Exception {
        JMenuItem item = TestKit.get(main, "mainWinMenuBarActionsPreReg");
        // Clicking the real menu item, not calling a handler, also checks that the item is wired
        // to the dialog.
        SwingUtilities.invokeLater(item::doClick);
        return TestKit.window(PreRegistrationDialog.class);
    }

    /**
     * Only the code varies between calls; the domain is always 127000000002 and the PIN always
     * 2468.
     */
    private static PreRegistrationDialog fill(Main main, String code) throws Exception {
        PreRegistrationDialog dialog = open(main);
        TestKit.onEdt(() -> {
            ((JTextField) TestKit.get(dialog, "domainField")).setText("127000000002");
            ((JTextField) TestKit.get(dialog, "codeField")).setText(code);
            ((JTextField) TestKit.get(dialog, "pinField")).setText("2468");
            ((JTextField) TestKit.get(dialog, "pinField2")).setText("2468");
        });
        TestKit.click(dialog, "configContinueButton");
        return dialog;
    }

    @Test
    public void preRegisterWithGoodAndWrongCode() throws Exception {
        TestKit.server(false);
        WiKIDToken token = TestKit.newToken();
        Main main = TestKit.main(token);

        fill(main, "NOT-A-CODE");
        JOptionPane refused = TestKit.optionPane();
        assertEquals("Unknown pre-registration code (1)", refused.getMessage());
        // After closeAll a fresh Main is built, so the accepted attempt starts from a clean window
        // with the token still empty.
        TestKit.closeAll();
        assertTrue(token.getTokenConfig().getDomains().isEmpty());

        main = TestKit.main(token);
        PreRegistrationDialog dialog = fill(main, "PRE1");
        // On success the dialog closes by itself, and the assertions below wait for that.
        TestKit.until("the dialog to close", () -> !dialog.isShowing());
        assertNotNull(token.getTokenConfig().getDomainByCode("127000000002"));
        assertEquals("Stand-in 127000000002", ((JComboBox<?>) TestKit.get(main, "domainSelectBox")).getItemAt(0).toString());
        File file = TestKit.get(token, "file");
        WiKIDToken saved = WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray());
        // The saved copy must hold a non-empty offline key, and PIN 2468 from pre-registration
        // must give an eight-digit passcode from that copy.
        assertTrue(saved.getTokenConfig().getDomainByCode("127000000002").getOfflineKey().length > 0);
        assertTrue(saved.getPasscode(saved.getTokenConfig().getDomainByCode("127000000002"), "2468".toCharArray()).matches("\\d{8}"));
    }

    @Test
    public void continueFollowsThePinsAndTheFrameCloses() throws Exception {
        // No server is started, since this test only checks the form's button and closing.
        PreRegistrationDialog dialog = open(TestKit.main(TestKit.newToken()));
        JButton next = TestKit.get(dialog, "configContinueButton");
        JTextField pin = TestKit.get(dialog, "pinField");
        JTextField pin2 = TestKit.get(dialog, "pinField2");
        TestKit.onEdt(() -> {
            pin.setText("2468");
            pin2.setText("2468");
        });
        // Traced: matching 2468 enables Continue, 2468 with 2469 disables it, matching again
        // enables it, and the matching but short 24 disables it.
        assertTrue(next.isEnabled());
        TestKit.onEdt(() -> pin2.setText("2469"));
        assertFalse(next.isEnabled());
        TestKit.onEdt(() -> pin2.setText("2468"));
        assertTrue(next.isEnabled());
        TestKit.onEdt(() -> {
            pin.setText("24");
            pin2.setText("24");
        });
        assertFalse(next.isEnabled());
        // A window-closing event stands for the title bar's close box, and the wait confirms that
        // the dialog hides.
        TestKit.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        TestKit.until("the dialog to close", () -> !dialog.isShowing());
    }
}
