/*
 * Drives JW's token opening through its real dialogs and checks what reaches the disk. Opening
 * blocks on modal prompts, so it runs in CompletableFuture.supplyAsync while the test thread finds
 * and answers the windows with TestKit. get on the future then waits for the token. tearDown
 * disposes every window so a failed test leaves no prompt behind.
 */
package com.belnovia.jw;

import com.belnovia.TestKit;
import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.client.WikidException;
import com.belnovia.jw.controller.CreateTokenPassphraseDialog;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class JWTest {
    @After
    public void tearDown() throws Exception {
        TestKit.closeAll();
    }

    @Test
    public void firstStartCreatesTokenThatReopensWithItsPassphraseOnly() throws Exception {
        // The path has no file yet, so opening it shows the create-passphrase dialog.
        File file = TestKit.tokenFile();
        CompletableFuture<WiKIDToken> first = CompletableFuture.supplyAsync(() -> open(file));
        CreateTokenPassphraseDialog dialog = TestKit.window(CreateTokenPassphraseDialog.class);
        TestKit.onEdt(() -> {
            ((JPasswordField) TestKit.get(dialog, "passPhraseField")).setText("s3cret");
            ((JPasswordField) TestKit.get(dialog, "passPhraseField2")).setText("s3cret");
        });
        // Presses the dialog's own Continue after the same passphrase has been entered in both
        // fields on the event thread.
        TestKit.click(dialog, "continueButton");
        // The new token's private key, compared after reopening to show the same token came back.
        byte[] key = first.get().getTokenConfig().getKeys().exportPrivKey();

        CompletableFuture<WiKIDToken> later = CompletableFuture.supplyAsync(() -> open(file));
        // A wrong passphrase must bring the prompt back with the wrong-passphrase text as the
        // first element of its message.
        enterPassphrase("wrong");
        JOptionPane again = TestKit.optionPane();
        assertEquals(Messages.getString("JW.WrongPassphrase"), ((Object[]) again.getMessage())[0]);
        enterPassphrase("s3cret");
        assertArrayEquals(key, later.get().getTokenConfig().getKeys().exportPrivKey());
        try {
            // Opening directly with another passphrase throws instead of prompting.
            WiKIDToken.open(file, "other".toCharArray());
            fail("another passphrase opened the token");
        } catch (WikidException e) {
            assertEquals("Wrong passphrase", e.getMessage());
        }
    }

    private static WiKIDToken open(File file) {
        try {
            // Wraps the checked WikidException so this can run inside supplyAsync; the failure
            // then surfaces from get.
            return JW.openToken(file);
        } catch (WikidException e) {
            throw new RuntimeException(e);
        }
    }

    private static void enterPassphrase(String passphrase) throws Exception {
        JOptionPane pane = TestKit.optionPane();
        ((JPasswordField) ((Object[]) pane.getMessage())[2]).setText(passphrase);
        // Setting OK closes the prompt as a press would; waiting until it is gone keeps the next
        // optionPane call from finding this one again.
        TestKit.answer(pane, null, JOptionPane.OK_OPTION);
        TestKit.until("the prompt to close", () -> !pane.isShowing());
    }

    @Test
    public void savedTokenWithTwoDomainsReadsBack() throws Exception {
        TestKit.server(false);
        WiKIDToken token = TestKit.newToken();
        // Two domains with different PINs, each saved by register.
        TestKit.register(token, "127000000001", "1234");
        TestKit.register(token, "127000000002", "5678");
        // Reads the token's private file field to reopen the same file.
        File file = TestKit.get(token, "file");
        WiKIDToken read = WiKIDToken.open(file, TestKit.PASSPHRASE.toCharArray());
        assertArrayEquals(token.getTokenConfig().getKeys().exportPubKey(), read.getTokenConfig().getKeys().exportPubKey());
        // The test expects the public key to read back among the current keys and the private key
        // to read back among the legacy keys.
        assertArrayEquals(token.getTokenConfig().getKeys().exportPrivKey(), read.getTokenConfig().getLegacyKeys().exportPrivKey());
        assertEquals(2, read.getTokenConfig().getDomains().size());
        for (WiKIDDomain saved : token.getTokenConfig().getDomains()) {
            WiKIDDomain domain = read.getTokenConfig().getDomainByCode(saved.getServerCode());
            // Each domain is compared by its trace text, its server public key and its offline
            // key.
            assertEquals(saved.toTrace(), domain.toTrace());
            assertArrayEquals(saved.getPubKey().getEncoded(), domain.getPubKey().getEncoded());
            assertArrayEquals(saved.getOfflineKey(), domain.getOfflineKey());
        }
    }
}
