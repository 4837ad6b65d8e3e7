/*
 * Tests the passcode dialog against a token that holds domain 127000000001 with PIN 1234. It
 * covers PIN entry through the KeyPad, the passcode and URL that come back, a wrong PIN, startup
 * straight into the jump-to-PIN domain, and offline challenge responses. open() builds Main and
 * asks it for the dialog. passcode() types a PIN, presses Continue and waits for the answer field
 * to fill. tearDown removes the override property that the offline test sets.
 */
package com.belnovia.jw.controller;

import com.belnovia.TestKit;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.JW;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TokenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PassCodeDialogTest {
    private WiKIDToken token;
    private Main main;

    @Before
    public void setUp() throws Exception {
        TestKit.server(false);
        token = TestKit.newToken();
        TestKit.register(token, "127000000001", "1234");
    }

    @After
    public void tearDown() throws Exception {
        JW.getJwProperties().remove("override.127000000001");
        TestKit.closeAll();
    }

    private PassCodeDialog open() throws Exception {
        main = TestKit.main(token);
        SwingUtilities.invokeLater(() -> main.getPasscodeButton_actionPerformed(null));
        return TestKit.window(PassCodeDialog.class);
    }

    /** Presses the KeyPad's button with this text. */
    private static void press(PassCodeDialog dialog, String text) throws Exception {
        // Clicks every KeyPad child whose text matches, casting each child to JButton; a text that
        // no button has presses nothing.
        for (Component c : ((KeyPad) TestKit.get(dialog, "keyPad")).getComponents()) {
            if (((JButton) c).getText().equals(text)) {
                TestKit.onEdt(((JButton) c)::doClick);
            }
        }
    }

    private static String passcode(PassCodeDialog dialog, String pin) throws Exception {
        JPasswordField pinField = TestKit.get(dialog, "pinField");
        TestKit.onEdt(() -> pinField.setText(pin));
        TestKit.click(dialog, "continueButton");
        JTextField passcode = TestKit.get(dialog, "passcodeField");
        // The field is empty until the reply arrives, so any text ends the wait, including
        // "Failed".
        TestKit.until("the passcode", () -> !passcode.getText().isEmpty());
        return passcode.getText();
    }

    @Test
    public void passcodeWithTheKeyPad() throws Exception {
        PassCodeDialog dialog = open();
        JPasswordField pin = TestKit.get(dialog, "pinField");
        // Traced: 9, then clear empties the field, then 1, 2, 3 and 5 are typed, del removes the
        // 5, and 4 leaves 1234.
        for (String key : new String[]{"9", "clear", "1", "2", "3", "5", "del", "4"}) {
            press(dialog, key);
        }
        assertEquals("1234", new String(pin.getPassword()));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured with autoflush only during the request and restored in finally.
        // This lets the printed line for this domain be matched against the passcode the dialog
        // shows.
        System.setOut(new PrintStream(printed, true));
        String passcode;
        try {
            passcode = passcode(dialog, "1234");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("domain 127000000001: passcode " + passcode));
        // The URL field must show the URL that the TokenServer class reports for the domain.
        assertEquals(TokenServer.registeredURL("127000000001"), ((JTextField) TestKit.get(dialog, "urlField")).getText());
    }

    @Test
    public void wrongPinFails() throws Exception {
        // A PIN other than 1234 gives the text Failed in the passcode field instead of a passcode.
        assertEquals("Failed", passcode(open(), "4321"));
    }

    @Test
    public void jumpToPinStartOpensTheDialogForTheSavedDomain() throws Exception {
        TestKit.register(token, "127000000002", "1234");
        // The jump-to-PIN domain is set before Main is built, so startup opens the dialog for
        // 127000000002 without any menu action.
        token.getTokenConfig().setJumpToPinDomain("127000000002");
        TestKit.main(token);
        PassCodeDialog dialog = TestKit.window(PassCodeDialog.class);
        assertEquals("127000000002", ((WiKIDDomain) TestKit.get(dialog, "domain")).getServerCode());
    }

    @Test
    public void offlineResponseForAChallenge() throws Exception {
        JW.getJwProperties().setProperty("override.127000000001", "127.0.0.9");
        PassCodeDialog dialog = open();
        String[] responses = new String[3];
        String[] challenges = {"123456", "123456", "654321"};
        // Each round re-enters PIN 1234, answers the prompt with that round's challenge and reads
        // the response.
        for (int i = 0; i < 3; i++) {
            JPasswordField pinField = TestKit.get(dialog, "pinField");
            TestKit.onEdt(() -> pinField.setText("1234"));
            TestKit.click(dialog, "continueButton");
            TestKit.answer(TestKit.optionPane(), challenges[i], JOptionPane.OK_OPTION);
            JTextField passcode = TestKit.get(dialog, "passcodeField");
            TestKit.until("the response", () -> !passcode.getText().isEmpty());
            responses[i] = passcode.getText();
        }
        // The same challenge gives the same response and a different challenge gives a different
        // one, so the response depends on the challenge.
        assertEquals(responses[0], responses[1]);
        assertNotEquals(responses[0], responses[2]);
    }
}
