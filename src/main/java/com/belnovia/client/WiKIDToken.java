/*
 * Owns the token file and the passphrase that unlocks it, and forwards each server request to a
 * wCommsProxy together with the configuration. The file is a 16-byte salt, a 12-byte nonce and the
 * AES-GCM ciphertext of the record from TokenConfiguration.write; the key comes from the
 * passphrase through a password-based key function. open and create are the only ways to get an
 * instance, and every save rewrites the whole file with a fresh salt and nonce.
 */
package com.belnovia.client;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.jw.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The token the dialogs work on: its configuration, kept in a file encrypted under the user's
 * passphrase, and its calls to the token servers.
 */
public class WiKIDToken {
    private static final Logger log = LogManager.getLogger();
    /**
     * The count is not stored in the file, so changing it makes every existing token fail to open
     * as a wrong passphrase.
     */
    private static final int ITERATIONS = 100000;
    /**
     * The text the server sent with the last pre-registration.
     */
    public static String message;
    private final wCommsBase comms = new wCommsProxy();
    private final File file;
    /**
     * Kept for the token's life because every save derives the key anew from it.
     */
    private final char[] passphrase;
    private final TokenConfiguration tokenConfig;

    private WiKIDToken(File file, char[] passphrase, TokenConfiguration tokenConfig) {
        this.file = file;
        this.passphrase = passphrase;
        this.tokenConfig = tokenConfig;
    }

    /**
     * A new token with a fresh key pair, saved in the file under the passphrase.
     */
    public static WiKIDToken create(File file, char[] passphrase) throws WikidException {
        try {
            WiKIDToken token = new WiKIDToken(file, passphrase, new TokenConfiguration());
            // Written at once, so the file exists and opens with the same passphrase before the
            // caller does anything else.
            token.write();
            return token;
        } catch (IOException | GeneralSecurityException | wCryptoException e) {
            log.error(e, e);
            throw new WikidException("Could not create the token: " + e.getMessage());
        }
    }

    /**
     * Opens the token saved in the file; a wrong passphrase is refused.
     */
    public static WiKIDToken open(File file, char[] passphrase) throws WikidException {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Only a read failure gets its own message; every failure after it is reported as a
            // wrong passphrase.
            throw new WikidException("Could not read the token: " + e.getMessage());
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            byte[] salt = new byte[16];
            byte[] nonce = new byte[12];
            // A file under 28 bytes throws BufferUnderflowException here, which the catch turns
            // into a wrong passphrase.
            in.get(salt).get(nonce);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, passphrase, salt, nonce);
            // GCM checks its 128-bit tag here, so a wrong passphrase or a changed file fails with
            // an exception instead of yielding garbage.
            byte[] plain = cipher.doFinal(data, in.position(), in.remaining());
            return new WiKIDToken(file, passphrase, TokenConfiguration.read(new DataInputStream(new ByteArrayInputStream(plain))));
        } catch (GeneralSecurityException | IOException | wCryptoException | RuntimeException e) {
            log.debug(e);
            throw new WikidException("Wrong passphrase");
        }
    }

    private static Cipher cipher(int mode, char[] passphrase, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        // Derives a 256-bit AES key; the salt and iteration count must equal those used when the
        // file was written.
        byte[] key = SecretKeyFactory.getInstance(Constant.AES_KEY_ALG)
                .generateSecret(new PBEKeySpec(passphrase, salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance(Constant.AES_GCM);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }

    public TokenConfiguration getTokenConfig() {
        return tokenConfig;
    }

    /**
     * Writes the token to its file; a failure is logged.
     */
    public void save() {
        try {
            write();
        } catch (IOException | GeneralSecurityException | wCryptoException e) {
            log.error("Could not save the token", e);
        }
    }

    private void write() throws IOException, GeneralSecurityException, wCryptoException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        tokenConfig.write(new DataOutputStream(plain));
        byte[] salt = wCrypt.getAESData();
        byte[] nonce = new byte[12];
        // The nonce is the first 12 bytes of a second random block, independent of the salt.
        System.arraycopy(wCrypt.getAESData(), 0, nonce, 0, 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(salt);
        out.write(nonce);
        out.write(cipher(Cipher.ENCRYPT_MODE, passphrase, salt, nonce).doFinal(plain.toByteArray()));
        // Creates the token directory on first save; an existing directory is left as is.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Files.write with no options truncates the old file, so its previous contents are
        // replaced.
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * Progress marks of the passcode exchange, for the trace log.
     */
    public static void setMsg(String msg) {
        log.trace("Passcode exchange: " + msg);
    }

    public WiKIDDomain getDomainConfig(String serverCode) throws WikidException, IOException, wCryptoException {
        return comms.pullConfig(serverCode, tokenConfig);
    }

    /**
     * Sends the PIN to the domain's server; returns the registration code for the administrator.
     */
    public String setPIN(WiKIDDomain domain, char[] pin) throws WikidException, IOException, wCryptoException {
        return comms.setPIN(domain, pin, tokenConfig);
    }

    public String getPasscode(WiKIDDomain domain, char[] pin) throws WikidException {
        return comms.proc(pin, tokenConfig, domain);
    }

    public String validateURL(WiKIDDomain domain) {
        return comms.validateURL(tokenConfig, domain);
    }

    /**
     * The response to a challenge when the domain's server cannot be reached.
     */
    public String getOfflineResponse(WiKIDDomain domain, String pin, String challenge) throws wCryptoException {
        Hashtable<String, Object> ht = new Hashtable<>();
        ht.put("offKeyPub", domain.getOfflineKey());
        ht.put("serverCode", domain.getServerCode());
        // The server key is passed with the current padding, not the legacy one.
        ht.put("serverPubKey", domain.getEncKeys());
        return wCommsBase.processChallenge(pin, challenge, tokenConfig, ht);
    }

    public byte[] getServerKey(String serverCode) throws WikidException, IOException {
        byte[] key = comms.getServerKey(serverCode, tokenConfig);
        // A null key from the comms is turned into the same error lconnect uses when no host
        // answers.
        if (key == null) {
            throw new WikidException("Could not connect to servercode: " + serverCode);
        }
        return key;
    }

    public WiKIDDomain getPreRegDomainConfig(String serverCode, String preRegCode, byte[] serverPubKey) throws WikidException, IOException, wCryptoException {
        return comms.pullPreRegConfig(serverCode, tokenConfig, preRegCode, serverPubKey);
    }

    /**
     * Pre-registers on the domain; result 0 adds the domain and saves the token. The server's
     * text is left in message.
     */
    public int preRegister(WiKIDDomain domain, String preRegCode, char[] pin) throws WikidException, IOException {
        int result = comms.preRegister(domain, pin, tokenConfig, preRegCode);
        message = comms.getMessage();
        // Any result other than 0 leaves the domain out and the file untouched.
        if (result == 0) {
            tokenConfig.addDomain(domain);
            save();
        }
        return result;
    }
}
