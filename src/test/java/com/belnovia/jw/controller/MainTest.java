/*
 * Checks that the main window's Delete menu action removes the selected domain from the domain box
 * and from the token file on disk. Two domains are registered first, and tearDown closes every
 * window after the test.
 */
package com.belnovia.jw.controller;

import com.belnovia.TestKit;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MainTest {
    @After
    public void tearDown() throws Exception {
        TestKit.closeAll();
    }

    @Test
    public void deleteRemovesTheChosenDomainAndSaves() throws Exception {
        TestKit.server(false);
        WiKIDToken token = TestKit.newToken();
        TestKit.register(token, "127000000002", "1234");
        // This domain is registered second, yet the assert below finds it at index 0, so the box
        // does not list domains in registration order and selecting index 0 picks 127000000001.
        WiKIDDomain first = TestKit.register(token, "127000000001", "1234");
        Main main = TestKit.main(token);
        JComboBox<?> box = TestKit.get(main, "domainSelectBox");
        assertEquals(first, box.getItemAt(0));
        TestKit.onEdt(() -> box.setSelectedIndex(0));
        // The action is queued with invokeLater and not awaited, so the test thread stays free to
        // answer the confirmation it shows.
        SwingUtilities.invokeLater(() -> main.mainWinMenuBarActionsDelete_actionPerformed(null));
        TestKit.answer(TestKit.optionPane(), null, JOptionPane.YES_OPTION);
        // The removal is checked by polling the box, because it happens after the confirmation is
        // answered.
        TestKit.until("the domain to go", () -> box.getItemCount() == 1);
        File file = TestKit.get(token, "file");
        // Reopening the file with the passphrase shows that the delete was saved, not only applied
        // to the in-memory token.
        WiKIDToken saved = WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray());
        assertNull(saved.getTokenConfig().getDomainByCode("127000000001"));
        assertEquals(1, saved.getTokenConfig().getDomains().size());
    }
}
