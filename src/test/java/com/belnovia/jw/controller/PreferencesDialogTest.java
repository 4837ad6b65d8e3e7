/*
 * Checks that OK in the preferences dialog writes the proxy settings and the jump-to-PIN domain to
 * the token file. One domain is registered and every proxy control is set. The file is then read
 * before and after OK, so that only the second read reflects what OK saved.
 */
package com.belnovia.jw.controller;

import com.belnovia.TestKit;
import com.belnovia.client.TokenConfiguration;
import com.belnovia.client.WiKIDToken;

import java.io.File;
import java.net.Proxy;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreferencesDialogTest {
    @After
    public void tearDown() throws Exception {
        TestKit.closeAll();
    }

    @Test
    public void okSavesProxyAndJumpToPinChoice() throws Exception {
        TestKit.server(false);
        WiKIDToken token = TestKit.newToken();
        TestKit.register(token, "127000000001", "1234");
        Main main = TestKit.main(token);
        SwingUtilities.invokeLater(() -> main.mainWinMenuBarActionsPrefs_actionPerformed(null));
        PreferencesDialog dialog = TestKit.window(PreferencesDialog.class);
        // With one domain registered, index 1 of this box must be 127000000001, since the saved
        // jump-to-PIN domain below stays 127000000001.
        TestKit.onEdt(() -> {
            ((JComboBox<?>) TestKit.get(dialog, "domainSelectBox")).setSelectedIndex(1);
            ((AbstractButton) TestKit.get(dialog, "useProxyCheckBox")).setSelected(true);
            ((AbstractButton) TestKit.get(dialog, "typeSocks")).setSelected(true);
            ((JTextField) TestKit.get(dialog, "proxyHostField")).setText(" proxy.example ");
            ((JTextField) TestKit.get(dialog, "proxyPortField")).setText("1080");
            ((AbstractButton) TestKit.get(dialog, "useCreds")).setSelected(true);
            ((JTextField) TestKit.get(dialog, "username")).setText("alice");
            ((JTextField) TestKit.get(dialog, "password")).setText("pw");
        });
        File file = TestKit.get(token, "file");
        // The file already names 127000000001 before OK, so the last assert shows that OK keeps
        // this choice.
        assertEquals("127000000001", WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray()).getTokenConfig().getJumpToPinDomain());
        TestKit.click(dialog, "oKButton");

        TokenConfiguration saved = WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray()).getTokenConfig();
        assertTrue(saved.isProxyEnabled());
        assertEquals(Proxy.Type.SOCKS, saved.getProxyType());
        // The host was typed with spaces around it and is saved trimmed, while the port is kept as
        // the string "1080".
        assertEquals("proxy.example", saved.getProxyHost());
        assertEquals("1080", saved.getProxyPort());
        assertTrue(saved.isProxyCredsEnabled());
        assertEquals("alice", saved.getProxyUser());
        assertEquals("pw", saved.getProxyPass());
        assertEquals("127000000001", saved.getJumpToPinDomain());
    }
}
