/*
 * Plain holder for one registered domain; TokenConfiguration writes and reads its fields, and its
 * server key is rewrapped on demand for either padding.
 */
package com.belnovia.client;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;

import java.security.PublicKey;

/**
 * One domain the token is registered on: its server's settings and keys, and this device's ID.
 */
public class WiKIDDomain implements Comparable<WiKIDDomain> {
    private String name;
    private int minPIN;
    private int PINLifetime;
    private long deviceID;
    private String serverCode;
    private String registeredURL;
    /**
     * The server's RSA public key; getEncKeys and getLegacyEncKeys both throw NullPointerException
     * while it is unset.
     */
    private PublicKey pubKey;
    /**
     * Raw bytes stored as given; the getter returns the same array, not a copy.
     */
    private byte[] offlineKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinPIN() {
        return minPIN;
    }

    public void setMinPIN(int minPIN) {
        this.minPIN = minPIN;
    }

    public int getPINLifetime() {
        return PINLifetime;
    }

    public void setPINLifetime(int PINLifetime) {
        this.PINLifetime = PINLifetime;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getRegisteredURL() {
        return registeredURL;
    }

    public void setRegisteredURL(String registeredURL) {
        this.registeredURL = registeredURL;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public void setPubKey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    public byte[] getOfflineKey() {
        return offlineKey;
    }

    public void setOfflineKey(byte[] offlineKey) {
        this.offlineKey = offlineKey;
    }

    /**
     * The server's key with the current (OAEP) padding.
     */
    public wEncKeys getEncKeys() throws wCryptoException {
        // Re-parses the key's X.509 encoding on each call, so every call returns a new public-only
        // wEncKeys that can encrypt but not decrypt.
        return wCrypt.wkeyfactory.create(pubKey.getEncoded(), null);
    }

    /**
     * The server's key with the legacy (PKCS#1) padding.
     */
    public wEncKeys getLegacyEncKeys() throws wCryptoException {
        return wCrypt.wkeyfactoryLegacy.create(pubKey.getEncoded(), null);
    }

    @Override
    public int compareTo(WiKIDDomain other) {
        // Case-insensitive by name; String.valueOf turns a null name into "null", so it sorts
        // among the n's instead of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        // Returns null when the name is unset.
        return name;
    }

    public String toTrace() {
        // Lists the settings for logs and leaves out the server key and the offline key.
        return "WiKIDDomain[name=" + name + ", serverCode=" + serverCode + ", deviceID=" + deviceID
                + ", minPIN=" + minPIN + ", PINLifetime=" + PINLifetime + ", registeredURL=" + registeredURL + "]";
    }
}
