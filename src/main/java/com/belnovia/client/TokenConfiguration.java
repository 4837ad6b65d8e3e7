/*
 * Holds the whole token state and turns it into a flat binary record and back. write emits the key
 * pair, the jump-to-PIN domain, the proxy fields, a domain count and then each domain in a fixed
 * order, and read consumes exactly that order. WiKIDToken encrypts this record into the token
 * file. The legacy key set is never stored; it is rebuilt from the same key bytes whenever a
 * configuration is built, so both key sets always wrap one key pair.
 */
package com.belnovia.client;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wJceEncKeys;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * What the token file holds: the device's key pair, the domains it is registered on, the
 * jump-to-PIN domain and the proxy settings.
 */
public class TokenConfiguration {
    private final wEncKeys keys;
    private final wEncKeys legacyKeys;
    /**
     * Kept in insertion order, which is also the order written to the file; nothing stops two
     * entries with the same server code.
     */
    private final List<WiKIDDomain> domains = new ArrayList<>();
    private String jumpToPinDomain = "";
    private boolean proxyEnabled;
    /**
     * Null means no type was chosen; write stores it as an empty string.
     */
    private Proxy.Type proxyType;
    private String proxyHost = "";
    private String proxyPort = "";
    private boolean proxyCredsEnabled;
    private String proxyUser = "";
    private String proxyPass = "";

    /**
     * A configuration with a fresh device key pair and no domains.
     */
    public TokenConfiguration() throws wCryptoException {
        this(wCrypt.wkeyfactory.generatePair());
    }

    /**
     * Both the no-argument constructor and read pass through here; the legacy set is parsed from
     * the exported bytes of keys, so it shares their modulus and differs only in padding.
     */
    private TokenConfiguration(wEncKeys keys) throws wCryptoException {
        this.keys = keys;
        this.legacyKeys = wCrypt.wkeyfactoryLegacy.create(keys.exportPubKey(), keys.exportPrivKey());
    }

    /**
     * The device keys with the current (OAEP) padding.
     */
    public wEncKeys getKeys() {
        return keys;
    }

    /**
     * The same device keys with the legacy (PKCS#1) padding.
     */
    public wEncKeys getLegacyKeys() {
        return legacyKeys;
    }

    public List<WiKIDDomain> getDomains() {
        return domains;
    }

    /**
     * Returns the first domain whose server code equals the argument, or null; a domain with a
     * null server code throws NullPointerException here.
     */
    public WiKIDDomain getDomainByCode(String serverCode) {
        for (WiKIDDomain domain : domains) {
            if (domain.getServerCode().equals(serverCode)) {
                return domain;
            }
        }
        return null;
    }

    public void addDomain(WiKIDDomain domain) {
        domains.add(domain);
    }

    /**
     * WiKIDDomain does not override equals, so only the same instance is removed; an equal-looking
     * copy leaves the list unchanged.
     */
    public void deleteDomain(WiKIDDomain domain) {
        domains.remove(domain);
    }

    public String getJumpToPinDomain() {
        return jumpToPinDomain;
    }

    public void setJumpToPinDomain(String jumpToPinDomain) {
        this.jumpToPinDomain = jumpToPinDomain;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    public void setProxyType(Proxy.Type proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isProxyCredsEnabled() {
        return proxyCredsEnabled;
    }

    public void setProxyCredsEnabled(boolean proxyCredsEnabled) {
        this.proxyCredsEnabled = proxyCredsEnabled;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

    /**
     * Field order here is the file format and must match read step for step; strings go through
     * writeUTF, so each is limited to 65535 encoded bytes.
     */
    public void write(DataOutputStream dos) throws IOException, wCryptoException {
        keys.writePubKeyBytes(dos);
        keys.writePrivKeyBytes(dos);
        dos.writeUTF(jumpToPinDomain);
        dos.writeBoolean(proxyEnabled);
        dos.writeUTF(proxyType == null ? "" : proxyType.name());
        dos.writeUTF(proxyHost);
        dos.writeUTF(proxyPort);
        dos.writeBoolean(proxyCredsEnabled);
        dos.writeUTF(proxyUser);
        dos.writeUTF(proxyPass);
        dos.writeInt(domains.size());
        for (WiKIDDomain domain : domains) {
            dos.writeUTF(domain.getName());
            dos.writeInt(domain.getMinPIN());
            dos.writeInt(domain.getPINLifetime());
            dos.writeLong(domain.getDeviceID());
            dos.writeUTF(domain.getServerCode());
            // A null URL is stored as an empty string and comes back from read as "", not null.
            dos.writeUTF(domain.getRegisteredURL() == null ? "" : domain.getRegisteredURL());
            domain.getEncKeys().writePubKeyBytes(dos);
            // The offline key is length-prefixed like the key bytes; a null one is written as
            // length 0 and read back as an empty array.
            byte[] offlineKey = domain.getOfflineKey() == null ? new byte[0] : domain.getOfflineKey();
            dos.writeInt(offlineKey.length);
            dos.write(offlineKey);
        }
    }

    public static TokenConfiguration read(DataInputStream dis) throws IOException, wCryptoException {
        // The private key bytes are required here, since the stored keys are rebuilt as a full
        // pair with the current padding.
        TokenConfiguration tc = new TokenConfiguration(wCrypt.wkeyfactory.create(
                wCrypt.wkeyfactory.readPubKeyBytes(dis), wCrypt.wkeyfactory.readPrivKeyBytes(dis)));
        tc.jumpToPinDomain = dis.readUTF();
        tc.proxyEnabled = dis.readBoolean();
        String type = dis.readUTF();
        // An unknown type name makes valueOf throw IllegalArgumentException, which WiKIDToken.open
        // reports as a wrong passphrase.
        tc.proxyType = type.isEmpty() ? null : Proxy.Type.valueOf(type);
        tc.proxyHost = dis.readUTF();
        tc.proxyPort = dis.readUTF();
        tc.proxyCredsEnabled = dis.readBoolean();
        tc.proxyUser = dis.readUTF();
        tc.proxyPass = dis.readUTF();
        for (int i = dis.readInt(); i > 0; i--) {
            WiKIDDomain domain = new WiKIDDomain();
            domain.setName(dis.readUTF());
            domain.setMinPIN(dis.readInt());
            domain.setPINLifetime(dis.readInt());
            domain.setDeviceID(dis.readLong());
            domain.setServerCode(dis.readUTF());
            domain.setRegisteredURL(dis.readUTF());
            // The server key is stored as X.509 public bytes only; the cast holds because
            // wkeyfactory always builds wJceEncKeys.
            domain.setPubKey(((wJceEncKeys) wCrypt.wkeyfactory.create(wCrypt.wkeyfactory.readPubKeyBytes(dis), null)).getPublicKey());
            domain.setOfflineKey(wCrypt.wkeyfactory.readPubKeyBytes(dis));
            tc.domains.add(domain);
        }
        return tc;
    }
}
