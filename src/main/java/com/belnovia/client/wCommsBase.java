/*
 * Handles the client side of a token device's exchanges with its authentication server: fetching a
 * domain's configuration, registering a PIN, pre-registering with a code, checking the registered
 * URL and requesting one-time passcodes. Each request packs its fields with DataOutputStream and
 * encrypts them to the domain's public key. It then passes the bytes to the subclass's lconnect,
 * together with a URL made of an abstract base path plus a query string. Replies are AES-decrypted
 * with the fresh seed that was sent inside the request, then unpacked with the device's own keys.
 * The static useFallback flag, set lazily by proc through testServerEndpoint, picks the legacy or
 * the current key sets, factories and AES routines for every instance, and the static message
 * field carries the last pre-registration text to getMessage.
 */
package com.belnovia.client;

import com.belnovia.cert.utils;
import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.jw.Constant;
import com.belnovia.jw.JW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class wCommsBase {
    private static final Logger log = LogManager.getLogger();
    /**
     * Last text returned by the server from preRegister, or the text of the exception it caught.
     * The field is static, so all instances share it and each call overwrites it.
     */
    public static String message;
    /**
     * Protocol selector shared by all instances: -1 until testServerEndpoint has produced a
     * result, 1 for the legacy keys, factories and AES routines, 0 for the current ones. Every
     * branch tests only for 1, so -1 and 0 both take the current path.
     */
    static int useFallback = -1;



    /**
     * pulls down the config information for the server using the server code supplied
     */
    public WiKIDDomain pullConfig(String serverCode, TokenConfiguration tc) throws WikidException, IOException, wCryptoException {
        // Sends the device's public key followed by a 16-byte AES seed to the init URL with action
        // 0, then hands the reply to processDomainConfig, which fills newDom. A device ID that is
        // not a number surfaces as a NumberFormatException and is reported as an invalid server
        // response.
        log.trace("Entering pullConfig");
        WiKIDDomain newDom = new WiKIDDomain();
        try {
            byte[] aesSeed = wCrypt.getAESData();
            byte[] postdata;
            byte devPubKey[] = tc.getKeys().exportPubKey();
            log.trace("Exported public key is " + devPubKey.length + " bytes");
            log.debug("devPub.length: \n" + devPubKey.length);
            // The request body is the key bytes followed by exactly 16 seed bytes, so a 294-byte
            // key gives a 310-byte body. The seed must hold at least 16 bytes, or arraycopy
            // throws.
            postdata = new byte[devPubKey.length + 16];
            System.arraycopy(devPubKey, 0, postdata, 0, devPubKey.length);
            System.arraycopy(aesSeed, 0, postdata, devPubKey.length, 16);
            log.debug("Sending " + postdata.length + " bytes of post data from pullConfig");
            StringBuilder urlString = new StringBuilder(getBaseInitUrl(serverCode, wCommsProxy.getProxy(tc)));
            urlString.append("?a=0");
            urlString.append("&S=").append(serverCode);
            if( JW.LOCKED_CLIENT ){
                urlString.append("&lck=1");
            }
            log.trace("Requesting: " + urlString);
            byte[] data = lconnect(serverCode, urlString.toString(), postdata, wCommsProxy.getProxy(tc));
            log.trace("Received " + data.length + " bytes.");
            // The returned stream is positioned just after the device ID. The next read is the
            // registered URL, an optional trailing field that becomes an empty string when it is
            // missing or unreadable.
            DataInputStream dis = processDomainConfig(serverCode, tc, newDom, data);
            try {
                newDom.setRegisteredURL(dis.readUTF());
            } catch (Exception ex) {
                newDom.setRegisteredURL("");
            }
            log.debug("Received and Parsed Domain Configuration");
            log.trace(newDom.toTrace());
        } catch (NumberFormatException nfe) {
            log.error(nfe);
            throw new WikidException("Invalid Server Response");
        }
        log.trace("Leaving pullConfig");
        return newDom;
    }

    /**
     * Parses a domain configuration reply: a 4-byte length and that many bytes of ciphertext, then
     * a 4-byte length and that many bytes of server public key. The key becomes the domain's
     * public key through the legacy or current factory. The ciphertext is unpacked with the
     * device's matching key set to give the name, minimum PIN, PIN lifetime and device ID. Both
     * pullConfig and pullPreRegConfig use it and read further fields from the returned stream.
     */
    private DataInputStream processDomainConfig(String serverCode, TokenConfiguration tc, WiKIDDomain newDom, byte[] data) throws WikidException, IOException, wCryptoException {
        ByteArrayInputStream bais;
        DataInputStream dis;
        log.debug("Read " + data.length + " bytes from the server");
        byte[] rsa1024BlockLength = new byte[]{0, 0, 0, -128};
        byte[] rsa2048BlockLength = new byte[]{0, 0, 1, 0};

        // Every reply must hold at least a 4-byte length prefix.
        if (data == null || data.length < rsa1024BlockLength.length) {
            throw new WikidException("Invalid Server Response");
        }
        // Each of the first four bytes must equal the byte at the same position in either accepted
        // prefix; anything else is rejected before parsing starts.
        for (int i = 0; i < rsa1024BlockLength.length; i++) {
            if (data[i] != rsa1024BlockLength[i] && data[i] != rsa2048BlockLength[i]) {
                throw new WikidException("Invalid Server Response");
            }
        }
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        int datalength = dis.readInt();
        // Each length is bounded by the bytes still available in the in-memory array, so a corrupt
        // length cannot force a huge allocation or a read past the end.
        if (datalength < 0 || datalength > dis.available()) {
            throw new WikidException("Invalid Server Response");
        }
        byte[] ciphertext = new byte[(datalength)];
        log.debug("Reading " + ciphertext.length + " of ciphertext.");
        int result = dis.read(ciphertext);
        log.debug("Read " + result + " bytes");
        int keyLen = dis.readInt();
        log.debug("Reading " + keyLen + " of server pub key data.");
        if (keyLen < 0 || keyLen > dis.available()) {
            throw new WikidException("Invalid Server Response");
        }
        byte[] serverKey = new byte[keyLen];
        result = dis.read(serverKey, 0, keyLen);
        log.debug("Read " + result + " bytes");
        // The factory that decodes the server key and the device key set that opens the payload
        // are switched together on useFallback.
        if (useFallback == 1) {
            newDom.setPubKey(((wJceEncKeys) wCrypt.wkeyfactoryLegacy.create(serverKey, null)).getPublicKey());
            bais = new ByteArrayInputStream(tc.getLegacyKeys().unpackagePayload(ciphertext));
        } else {
            newDom.setPubKey(((wJceEncKeys) wCrypt.wkeyfactory.create(serverKey, null)).getPublicKey());
            bais = new ByteArrayInputStream(tc.getKeys().unpackagePayload(ciphertext));
        }
        dis = new DataInputStream(bais);
        // The decrypted payload has a fixed field order: encoded name, minimum PIN, PIN lifetime,
        // then the device ID as a decimal string. Long.parseLong throws NumberFormatException on a
        // non-numeric ID.
        newDom.setName(wUtil.decode(dis.readUTF()));
        newDom.setMinPIN(dis.readInt());
        newDom.setPINLifetime(dis.readInt());
        newDom.setDeviceID(Long.parseLong(dis.readUTF()));
        // This is the code the caller asked for; pullPreRegConfig may overwrite it afterwards.
        newDom.setServerCode(serverCode);
        return dis;
    }

    /**
     * sets the PIN value for a domain and computes the regcode value from the server's reply;
     * also stores the domain's offline key
     */
    public String setPIN(WiKIDDomain domain, String pin, TokenConfiguration tc) throws WikidException, IOException, wCryptoException {
        // Delegates to the char[] overload, which does all the work.
        return setPIN(domain, pin.toCharArray(), tc);
    }

    /**
     * Registers the PIN with action 1 and derives the registration code locally. The server
     * returns its own code string, an offline public key and an optional hash type. The returned
     * value is a digest of the server's code and the domain's exported public key, reduced to a
     * number and rendered by wUtil.b62. The offline key is stored on the domain only after the
     * whole reply has been read and hashed.
     */
    public String setPIN(WiKIDDomain domain, char[] pin, TokenConfiguration tc) throws WikidException, IOException, wCryptoException {
        byte[] AESSeed = wCrypt.getAESData();
        byte[] lockCode = new byte[0];
        String regcode;
        ByteArrayOutputStream bout;
        DataOutputStream dout;

        // Unlike preRegister, this always writes the lock-code length, as 0 with no bytes when the
        // client is not locked, so the payload layout never changes.
        if( JW.LOCKED_CLIENT ) {
            lockCode = JW.LOCK_CODE.getBytes();
        }
        bout = new ByteArrayOutputStream();
        dout = new DataOutputStream(bout);
        dout.writeUTF(new String(pin));
        dout.writeInt(AESSeed.length);
        dout.write(AESSeed);
        dout.writeInt(lockCode.length);
        dout.write(lockCode);
        byte[] ciphertxt = new byte[0];
        try {
            if (useFallback == 1) {
                ciphertxt = domain.getLegacyEncKeys().packagePayload(bout.toByteArray());
            } else {
                ciphertxt = domain.getEncKeys().packagePayload(bout.toByteArray());
            }
        } catch (wCryptoException e) {
            log.error(e);
            throw e;
        }

        // connect strips the AES layer using AESSeed; what remains is still packaged for the
        // device's keys and is opened just below.
        byte[] data = connect(domain, tc, AESSeed, ciphertxt, getBaseInitUrl(domain.getServerCode(), wCommsProxy.getProxy(tc)), "1");
        ByteArrayInputStream bais;
        if (useFallback == 1) {
            bais = new ByteArrayInputStream(tc.getLegacyKeys().unpackagePayload(data));
        } else {
            bais = new ByteArrayInputStream(tc.getKeys().unpackagePayload(data));
        }
        DataInputStream dis = new DataInputStream(bais);
        String regCode = dis.readUTF();
        byte[] offKeyPub;
        if (useFallback == 1) {
            offKeyPub = wCrypt.wkeyfactoryLegacy.readPubKeyBytes(dis);
        } else {
            offKeyPub = wCrypt.wkeyfactory.readPubKeyBytes(dis);
        }
        int hashType;
        // The hash type is an optional trailing int; if the reply ends before it, type 1 is used.
        // 256 selects SHA-256, and every other value, including 1, selects SHA-1.
        try {
            hashType = dis.readInt();
        } catch (Exception e) {
            hashType = 1;
        }
        wEncKeys domKeys = domain.getEncKeys();
        MessageDigest hash;
        try {
            if (hashType == 256) {
                hash = MessageDigest.getInstance("SHA-256");
            } else {
                hash = MessageDigest.getInstance("SHA-1");
            }
        } catch (NoSuchAlgorithmException e) {
            log.error(e);
            throw new WikidException("Could not obtain appropriate MessageDigest");
        }
        // The digest input is the server's code bytes followed by the domain's current exported
        // public key; getEncKeys is used here even on the legacy path.
        hash.update(regCode.getBytes(), 0, regCode.getBytes().length);
        log.debug("regcode length: " + regCode.getBytes().length);
        hash.update((domKeys.exportPubKey()), 0, domKeys.exportPubKey().length);
        log.debug("public key length: " + domKeys.exportPubKey().length);
        byte[] regHash = hash.digest();

        // Each digest byte is passed with 6 to wUtil.power, and the results are added to a total
        // that starts at 1. A SHA-1 digest adds 20 terms and a SHA-256 digest adds 32. Long
        // addition wraps if the sum overflows.
        long total = 1;
        for (byte aRegHash : regHash) {
            total += wUtil.power(aRegHash, 6);
        }
        regcode = wUtil.b62(total);
        domain.setOfflineKey(offKeyPub);
        log.debug("Offline key size: " + offKeyPub.length);
        return regcode;
    }

    /**
     * Shared request step for setPIN (action 1) and preRegister (action 0). It appends the action,
     * device ID, server code, the lock flag when locked, and cv=1 or cv=2 for the legacy or
     * current protocol. It posts ciphertxt through lconnect and AES-decrypts the reply with the
     * seed the caller embedded in the encrypted request. The bytes it returns must still be
     * unpacked by the caller with the device keys.
     */
    private byte[] connect(WiKIDDomain domain, TokenConfiguration tc, byte[] AESSeed, byte[] ciphertxt, String baseInitUrl, String action) throws WikidException {
        byte[] data;
        log.debug("Making connection to server.");
        StringBuilder urlString = new StringBuilder(baseInitUrl);
        urlString.append("?a=");
        urlString.append(action);
        urlString.append("&D=").append(domain.getDeviceID());
        urlString.append("&S=").append(domain.getServerCode());
        if( JW.LOCKED_CLIENT ){
            urlString.append("&lck=1");
        }
        urlString.append("&cv=").append(useFallback == 1 ? "1" : "2");
        data = lconnect(domain.getServerCode(), urlString.toString(), ciphertxt, wCommsProxy.getProxy(tc));
        // The same flag that chose the cv value picks the AES routine, so the declared version and
        // the decryption always agree.
        if (useFallback == 1) {
            data = wCrypt.AESDecryptLegacy(data, AESSeed);
        } else {
            data = wCrypt.AESDecrypt(data, AESSeed);
        }
        log.debug("Received " + data.length + " bytes from server.");
        return data;
    }


    /**
     * pre-registers the device on a domain using a pre-registration code;
     * returns the server's result code, or -1 on failure
     */
    public int preRegister(WiKIDDomain domain, char[] pin, TokenConfiguration tc, String preRegCode) throws IOException, WikidException {
        // Sends the pre-registration code and PIN to the pre-registration URL with action 0 and
        // returns the server's int result. It keeps the server's text in the static message field
        // and the offline key on the domain. Every Throwable is caught and logged. The result
        // stays -1 unless the server's int was already read, and only in the -1 case does the
        // exception text replace message. So a failure while reading the offline key keeps the
        // server's result and text.
        int result = -1;
        try {
            byte[] AESSeed = wCrypt.getAESData();
            byte[] lockCode = new byte[0];
            if( JW.LOCKED_CLIENT ) {
                lockCode = JW.LOCK_CODE.getBytes();
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(preRegCode);
            dout.writeUTF(new String(pin));
            dout.writeInt(AESSeed.length);
            dout.write(AESSeed);
            // Lock-code fields are written only for a locked client, so the payload is shorter
            // otherwise.
            if( JW.LOCKED_CLIENT ) {
                dout.writeInt(lockCode.length);
                dout.write(lockCode);
            }
            byte[] ciphertxt = new byte[0];
            try {
                if (useFallback == 1) {
                    ciphertxt = domain.getLegacyEncKeys().packagePayload(bout.toByteArray());
                } else {
                    ciphertxt = domain.getEncKeys().packagePayload(bout.toByteArray());
                }
            } catch (wCryptoException e) {
                log.error(e);
                throw e;
            }
            byte[] data = connect(domain, tc, AESSeed, ciphertxt, getBasePreRegUrl(domain.getServerCode(), wCommsProxy.getProxy(tc)), "0");
            ByteArrayInputStream bais;
            if (useFallback == 1) {
                bais = new ByteArrayInputStream(tc.getLegacyKeys().unpackagePayload(data));
            } else {
                bais = new ByteArrayInputStream(tc.getKeys().unpackagePayload(data));
            }
            DataInputStream dis = new DataInputStream(bais);
            result = dis.readInt();
            message = dis.readUTF();
            log.debug(message);
            byte[] offKeyPub;
            if (useFallback == 1) {
                offKeyPub = wCrypt.wkeyfactoryLegacy.readPubKeyBytes(dis);
            } else {
                offKeyPub = wCrypt.wkeyfactory.readPubKeyBytes(dis);
            }
            domain.setOfflineKey(offKeyPub);
            log.debug("Offline key size: " + offKeyPub.length);
        } catch( Throwable t ){
            log.error(t, t);
            if (result == -1) {
                message = t.getMessage();
            }
        }
        return result;
    }

    /**
     * Posts the device's current public key to the pre-registration lookup URL with action 0 and
     * cv=2, and returns the reply unparsed. Any Throwable, including one from lconnect, is logged
     * at debug level and turned into null, so callers must check for null.
     */
    public byte[] getServerKey( String serverCode, TokenConfiguration tc ) throws IOException, WikidException {
        byte[] data;
        try {
            byte devPubKey[] = tc.getKeys().exportPubKey();
            log.debug("Sending " + devPubKey.length + " bytes of post data from getServerKey");
            log.debug("Making connection to server.");
            String urlString = getBasePreRegLUUrl(serverCode, wCommsProxy.getProxy(tc)) + "?a=0&S=" + serverCode + "&cv=2";
            data = lconnect(serverCode, urlString, devPubKey, wCommsProxy.getProxy(tc));
            log.debug("Received " + data.length + " bytes from server.");
        } catch(Throwable t ){
            log.debug(t);
            return null;

        }
        return data;
    }

    /**
     * Pre-registration counterpart of pullConfig. The device key and 16-byte seed are wrapped with
     * the pre-registration code and encrypted to serverPubKey, a key the caller supplies. The
     * reply goes through processDomainConfig, after which the server code may be replaced by the
     * proxy's domain code. The optional registered URL is then read, defaulting to an empty
     * string.
     */
    public WiKIDDomain pullPreRegConfig( String serverCode, TokenConfiguration tc, String preRegCode, byte[] serverPubKey ) throws  WikidException, IOException, wCryptoException {
        log.trace("Entering pullPreRegConfig");
        WiKIDDomain newDom = new WiKIDDomain();
        try {
            wEncKeys domKey = null;
            wEncKeysFactory keyFact;
            byte[] ciphertextOut;
            byte[] aesSeed = wCrypt.getAESData();
            byte devPubKey[] = new byte[0] ;
            // The exported device key follows useFallback, as does the key set that
            // processDomainConfig later uses to open the reply, so both choices match.
            try {
                if (useFallback == 1) {
                    devPubKey = tc.getLegacyKeys().exportPubKey();
                } else {
                    devPubKey = tc.getKeys().exportPubKey();
                }
            }catch(Exception e){
                log.error(e);
                throw e;
            }
            log.trace("Exported public key is " + devPubKey.length + " bytes");
            log.debug("devPub.length: " + devPubKey.length);
            byte [] postdata = new byte[devPubKey.length + 16];
            System.arraycopy( devPubKey, 0, postdata, 0, devPubKey.length);
            System.arraycopy( aesSeed, 0, postdata, devPubKey.length, 16);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);
            // Plaintext layout: the code as UTF, the body length as an int, then the device key
            // and the seed.
            dos.writeUTF(preRegCode);
            dos.writeInt(postdata.length);
            dos.write(postdata);
            byte [] plaintext = baos.toByteArray();

            // The RSA padding follows the protocol flag: PKCS#1 for legacy, OAEP otherwise. A
            // factory failure is rethrown unchecked, so it escapes the NumberFormatException
            // handler below.
            try {
                if (useFallback == 1) {
                    keyFact = new wJceEncKeysFactory("RSA", Constant.RSA_PKCS1);
                } else {
                    keyFact = new wJceEncKeysFactory("RSA", Constant.RSA_OAEP);
                }
                domKey = keyFact.create(serverPubKey, null);
            } catch (wCryptoException e) {
                throw new RuntimeException(e);
            }
            ciphertextOut = domKey.packagePayload(plaintext);
            log.debug("Sending " + ciphertextOut.length + " bytes of post data from pullPreRegConfig");

            StringBuilder urlString = new StringBuilder( getBasePreRegLUUrl(serverCode, wCommsProxy.getProxy(tc)) );
            urlString.append("?a=1");
            urlString.append("&S=").append(serverCode);
            if( JW.LOCKED_CLIENT ){
                urlString.append("&lck=1");
            }
            urlString.append("&cv=2");

            log.trace("Requesting: "+urlString);

            byte[] data = lconnect(serverCode, urlString.toString(), ciphertextOut, wCommsProxy.getProxy(tc));

            log.trace("Received "+data.length+" bytes.");
            DataInputStream dis = processDomainConfig(serverCode, tc, newDom, data);
            // A domain code held by wCommsProxy takes precedence over the code the request was
            // made with.
            if(wCommsProxy.getDomaincode()!=null){
                newDom.setServerCode(wCommsProxy.getDomaincode());
            }
            try {
                newDom.setRegisteredURL(dis.readUTF());
            } catch (Exception ex) {
                newDom.setRegisteredURL("");
            }
            log.debug("Received and Parsed Domain Configuration");
            log.debug(newDom.toTrace());
            log.trace(newDom.toTrace());
        } catch (NumberFormatException nfe) {
            log.error(nfe);
            throw new WikidException("Invalid Server Response");
        }
        log.trace("Leaving pullPreRegConfig");
        return newDom;
    }

    /**
     * convenience method for getting the last message received during pre-registration,
     * which is a global variable in this class
     */
    public String getMessage() {
        // Reads the static field, so the result reflects the latest preRegister call from any
        // instance.
        return message;
    }

    /*
        Asks the server for the hash of the domain's registered url and
        compares it with the locally computed hash. Returns the url when
        both hashes match, otherwise null.
    */
    public String validateURL(TokenConfiguration tc, WiKIDDomain wikidD) {
        // The request carries only a fresh seed packaged with the domain's legacy key, plus the
        // stored registered URL, device ID and server code in the query. The reply must decrypt to
        // a URL and a hash. The result is the URL whose locally computed utils.getHash value
        // equals the server's hash. Any failure or mismatch yields null and leaves the domain's
        // URL unchanged.
        String validated_url = null;
        log.debug("Checking validity of the domain's registered_url.");
        byte[] AESSeed = wCrypt.getAESData();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            log.debug("validatedURL() writing seed length ...");
            log.debug("validatedURL() seed.length: " + AESSeed.length);
            dout.writeInt(AESSeed.length);
            log.debug("validatedURL() writing seed ...");
            dout.write(AESSeed);
            byte[] ciphertxt = new byte[0];
            try {
                ciphertxt = wikidD.getLegacyEncKeys().packagePayload(bout.toByteArray());
            } catch (wCryptoException e) {
                log.error(e);
            }

            log.debug("validatedURL() getting url ...");
            String registered_url = wikidD.getRegisteredURL();
            // A missing URL is sent and compared as an empty string, which forces the server's URL
            // to be adopted below.
            registered_url = (null != registered_url) ? registered_url : "";

            String getDomainHashUrl = "/wikid/servlet/com.belnovia.server.GetDomainHash";

            log.debug("validatedURL() starting request on url '" + registered_url + "' ...");
            log.debug("validatedURL() servercode: '" + wikidD.getServerCode() + "' ...");

            byte data[] = lconnect(wikidD.getServerCode(), getDomainHashUrl + "?H=" + wUtil.encode(registered_url) + "&D=" + wikidD.getDeviceID() + "&S=" + wikidD.getServerCode(), ciphertxt, wCommsProxy.getProxy(tc));
            log.debug("validatedURL() decrypting ciphertext of size " + data.length + " ...");
            // Only a whole number of 16-byte blocks is decrypted. Any other length, or a
            // decryption error, becomes an empty array, which the 24-byte check then turns into
            // null.
            if ((data.length % 16) == 0) {
                try {
                    data = wCrypt.AESDecryptLegacy(data, AESSeed);
                } catch (Exception e) {
                    log.error("validatedURL() decryption blew up!", e);
                    data = new byte[0];
                }
            } else {
                data = new byte[0];
            }
            log.debug("Received " + data.length + " bytes from server.");
            if (data.length < 24) {
                return null;
            }
            log.debug("validatedURL() processing response ...");
            ByteArrayInputStream bais;
            bais = new ByteArrayInputStream(tc.getLegacyKeys().unpackagePayload(data));
            DataInputStream dis = new DataInputStream(bais);
            String registered_url2 = wUtil.decode(dis.readUTF());
            // When the local URL is empty or differs, the server's URL is adopted. It must still
            // pass the hash check before it is stored or returned.
            if (registered_url.length() <= 0 || !registered_url.equals(registered_url2)) {
                log.debug("validatedURL() returned url: " + registered_url2);
                registered_url = registered_url2; // try to use this URL
                // now fall through to regular flow ...
            }

            String hash_from_server = dis.readUTF();
            log.debug("validatedURL() hash_from_server: " + hash_from_server);
            // reverse check ...
            String hash_from_me = utils.getHash(registered_url);
            log.debug("validatedURL() hash_from_me: " + hash_from_me);
            // Concatenating with an empty string lets a null hash be compared without a
            // NullPointerException.
            if (("" + hash_from_me).equals("" + hash_from_server)) { // the domain is ok :-)
                validated_url = registered_url;
                wikidD.setRegisteredURL(validated_url);
                log.debug("validatedURL() validated_url: " + validated_url);
            }
        } catch (Exception e) {
            log.error("validatedURL() caught exception: " + e, e);
            validated_url = null;
        }
        log.debug("Validity check returning: " + validated_url);
        return validated_url;
    }

    /**
     * proc values takes the PIN and sends codes back and forth with the server
     * in an attempt to get a passcode value for the current session
     */
    public String proc(char[] pin, TokenConfiguration tc, WiKIDDomain wikidD) throws WikidException {
        // Requests a one-time passcode. The PIN, the seed and, for a locked client, the lock code
        // are encrypted to the domain key and posted to the passcode URL. The reply is
        // AES-decrypted with the seed and unpacked with the device key set. The first call that
        // finds useFallback at -1 runs testServerEndpoint and caches the result for all instances;
        // a failed test leaves -1, so it is repeated on the next call. The result is the passcode,
        // Failed when the decrypted reply is under 24 bytes, or the initial placeholder after a
        // caught IOException or crypto error.
        String passcode;
        DataInputStream dis;
        ByteArrayInputStream bais;
        byte[] AESSeed = wCrypt.getAESData();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        passcode = "not assigned";
        try {
            dout.writeUTF(new String(pin));
            dout.writeInt(AESSeed.length);
            dout.write(AESSeed);
            // Here the lock code is written as a UTF string, not as length-prefixed bytes as in
            // setPIN.
            if (JW.LOCKED_CLIENT) {
                dout.writeUTF(JW.LOCK_CODE);
            }
            byte[] ciphertxt = new byte[0];
            try {
                // The endpoint test must finish before encryption, because its result decides
                // which key set packages the request.
                if( useFallback == -1 )
                    useFallback = testServerEndpoint(wikidD.getServerCode(), wCommsProxy.getProxy(tc), Constant.baseInitUrl);
                if (useFallback == 1) {
                    ciphertxt = wikidD.getLegacyEncKeys().packagePayload(bout.toByteArray());
                } else {
                    ciphertxt = wikidD.getEncKeys().packagePayload(bout.toByteArray());
                }
            } catch (wCryptoException e) {
                log.error(e);
            }

            StringBuilder urlString = new StringBuilder( getBasePasscodeUrl(wikidD.getServerCode(), wCommsProxy.getProxy(tc)) );
            urlString.append("?S=").append(wikidD.getServerCode());
            urlString.append("&D=").append(wikidD.getDeviceID());
            urlString.append("&withTTL=1");

            if( JW.LOCKED_CLIENT ){
                urlString.append("&lck=1");
            }
            
            byte[] data = lconnect(wikidD.getServerCode(), urlString.toString(), ciphertxt, wCommsProxy.getProxy(tc));
            // A progress marker is recorded through the token class's setMsg after each stage. On
            // a crypto error the exception's message is recorded instead.
            WiKIDToken.setMsg("6");
            if (useFallback == 1) {
                data = wCrypt.AESDecryptLegacy(data, AESSeed);
            } else {
                data = wCrypt.AESDecrypt(data, AESSeed);
            }
            WiKIDToken.setMsg("7");

            log.debug("Received " + data.length + " bytes from server.");
            // A decrypted reply shorter than 24 bytes is not unpacked, and the passcode becomes
            // Failed.
            if (data.length < 24) {
                WiKIDToken.setMsg("8");
                passcode = "Failed";
            } else {
                WiKIDToken.setMsg("a");
                if (useFallback == 1) {
                    bais = new ByteArrayInputStream(tc.getLegacyKeys().unpackagePayload(data));
                } else {
                    bais = new ByteArrayInputStream(tc.getKeys().unpackagePayload(data));
                }
                dis = new DataInputStream(bais);
                passcode = dis.readUTF();
                WiKIDToken.setMsg("d");
            }
        } catch (IOException ioe) {
            WiKIDToken.setMsg("e");
            log.error(ioe);
        } catch (wCryptoException e) {
            WiKIDToken.setMsg(e.getMessage());
            log.error(e);
        }

        return passcode;
    }


    /**
     * Turns a code whose first 12 characters are four 3-digit groups into dotted-decimal form,
     * dropping leading zeros: 010020030040 gives 10.20.30.40. Fewer than 12 characters throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException. Characters
     * beyond the twelfth are ignored.
     */
    String codeToIp( String serverCode ) {
        return Integer.parseInt(serverCode.substring(0,3)) +"."+
                Integer.parseInt(serverCode.substring(3,6)) +"."+
                Integer.parseInt(serverCode.substring(6,9)) +"."+
                Integer.parseInt(serverCode.substring(9,12));
    }

    /**
     * Probes the init endpoint by IP address and by DNS name and maps the outcome to a useFallback
     * value. HTTP 404 gives 1 and any other status gives 0. The result is -1 when both attempts
     * fail or when another I/O error occurs. The second address is tried only after a connect
     * timeout or an unknown host on the first; any other I/O error ends the test at once.
     */
    int testServerEndpoint( String domaincode, Proxy proxy, String baseInitUrl ) {
        log.debug("Beginning endpoint test.");
        int result = -1;
        boolean useIpBeforeDns = "true".equalsIgnoreCase(JW.getJwProperties().getProperty("useIpBeforeDns"));
        DomainOverrides.Override override = null;
        try {
            // A per-domain override wins; otherwise the default override applies. Either one
            // forces the IP address to be tried first and supplies that address in place of
            // codeToIp.
            override = DomainOverrides.getOverride(domaincode);
            if (override == null) {
                override = DomainOverrides.getDefaultOverride();
            }
            if (override != null) {
                log.debug("Using override for domain code "+domaincode+" Override: "+override);
                log.debug("Override in use.  Setting useIpBeforeDns to true.");
                useIpBeforeDns = true;
            }
        } catch(Exception e) {
            log.error(e, e);
        }
        // codeToIp runs outside the try, so a malformed code throws straight to the caller.
        String serverIp = (override!=null) ? override.getIpAddress() : codeToIp( domaincode );
        // The host suffix comes from the domainSuffix property, with a built-in default when it is
        // unset.
        String domainSuffix = JW.getJwProperties().getProperty("domainSuffix")==null ? "tokenhost.example" : JW.getJwProperties().getProperty("domainSuffix");
        // baseInitUrl is appended after the colon, so it must begin with the port and then the
        // path.
        String ipUrl = "http://"+serverIp+":"+baseInitUrl;
        String dnsUrl = "http://"+domaincode+"."+domainSuffix+":"+baseInitUrl;
        int responseCode;
        try {
            if( useIpBeforeDns ) {
                //Do IP first.
                log.debug("Testing endpoint "+ipUrl);
                try {
                    responseCode = getResponseCode(proxy, ipUrl);
                } catch( java.net.SocketTimeoutException | java.net.UnknownHostException ste ) {
                    responseCode = getResponseCode(proxy, dnsUrl);
                }
            } else {
                //DNS first
                log.debug("Testing endpoint "+dnsUrl);
                try {
                    responseCode = getResponseCode(proxy, dnsUrl);
                } catch( java.net.SocketTimeoutException | java.net.UnknownHostException ste ) {
                    responseCode = getResponseCode(proxy, ipUrl);
                }
            }
            //If the response code is 404 than the endpoint is missing.
            result = (responseCode==404) ? 1 : 0;
        } catch( java.net.UnknownHostException uhe ) {

        } catch( java.io.IOException ioe ) {
            log.error(ioe);
        }
        return result;
    }

    /**
     * Transport supplied by subclasses: posts data to url for serverCode through proxy and returns
     * the reply bytes. Every request in this class goes through it.
     */
    abstract byte[] lconnect(String serverCode, String url, byte[] data, Proxy proxy) throws WikidException;

    /**
     * Only the status code is needed: a GET through the given proxy with a 2-second connect
     * timeout.
     */
    private int getResponseCode(Proxy proxy, String ipUrl) throws IOException {
        URL u = new URL(ipUrl);
        HttpURLConnection huc = (HttpURLConnection) u.openConnection(proxy);
        huc.setConnectTimeout(2000);
        huc.setRequestMethod("GET");
        return huc.getResponseCode();
    }

    /**
     * Base URL builders: callers append a query starting with a question mark, so the returned
     * strings must not already contain one.
     */
    abstract String getBaseInitUrl(String serverCode, Proxy proxy);

    abstract String getBasePasscodeUrl(String serverCode, Proxy proxy);

    abstract String getBasePreRegUrl(String serverCode, Proxy proxy);

    abstract String getBasePreRegLUUrl(String serverCode, Proxy proxy);

    /**
     * Used only by getDomainData, which appends the S parameter with the server code.
     */
    abstract String getBaseDomainDataURL(String serverCode, Proxy proxy);

    /**
     * Consumes an HTTP header block and leaves the stream at the body. A CR is swallowed and
     * replaced by the byte after it, so CRLF counts as a single LF. Two LFs in a row end the
     * headers, and end of stream also stops the loop. Example: for Host: x, CR LF, CR LF, abc, the
     * loop stops after the second LF, leaving a as the next byte.
     */
    protected static void skipHeaders(InputStream is) throws IOException {
        int c;
        final char CR = (char) 13;
        final char LF = (char) 10;

        int prevC = -1;
        while (true) {
            c = is.read();
            // this if clause is to detect a CRLF
            if (c == CR) {
                c = is.read();
                // cut of illformed http
                if (c != LF) {
                    log.error("Warning: a CR was followed not by a LF, but instead value " + c + ".  Oh well.");
                }
            }
            // all headers in http are terminated by CRLF.. two in a row means body is just coming
            if (prevC == LF && c == LF) {
                break;
            }
            prevC = c;
            if (-1 == c) {
                break;
            }
        }
    }



    private static void doOffline() {
    }

    /**
     * Computes an offline response to a challenge. SHA-256 runs over the device's legacy public
     * key, the PIN, the challenge, the offline key, the server code and the server's public key,
     * in that order. The digest is reduced to a number as in setPIN and rendered by wUtil.b62. ht
     * must map offKeyPub to a byte array, serverCode to a String and serverPubKey to a wEncKeys.
     * Any exception, such as a missing entry or a wrong type, is only logged; if it happens before
     * the sum, the result is b62 of 1.
     */
    protected static String processChallenge(String PIN, String ccode, TokenConfiguration tc, Hashtable ht) {
        long total = 1;
        try {
            log.debug("DevPubKey length: " + tc.getKeys().exportPubKey().length
                    + "\nPIN length: " + PIN.length()
                    + "\nChallenge: " + ccode + "(" + ccode.length() + ")"
                    + "\nOfflinePubKey length: " + ((byte[]) ht.get("offKeyPub")).length
                    + "\nServer Code: " + ht.get("serverCode") + "(" + ((String) ht.get("serverCode")).length() + ")"
                    + "\nDomainKey Length: " + ((wEncKeys) ht.get("serverPubKey")).exportPubKey().length);

            MessageDigest hash;
            try {
                hash = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                log.error(e);
                throw new WikidException("Could not acquire SHA-256 MessageDigest");
            }
            byte[] tmpBA = tc.getLegacyKeys().exportPubKey();
            hash.update(tmpBA, 0, tmpBA.length);
            hash.update(PIN.getBytes(), 0, PIN.length());
            hash.update(ccode.getBytes(), 0, ccode.length());
            tmpBA = (byte[]) ht.get("offKeyPub");
            hash.update(tmpBA, 0, tmpBA.length);
            hash.update(((String) ht.get("serverCode")).getBytes(), 0, ((String) ht.get("serverCode")).length());
            tmpBA = ((wEncKeys) ht.get("serverPubKey")).exportPubKey();
            hash.update(tmpBA, 0, tmpBA.length);
            byte[] keyHash = hash.digest();
            for (int i = 0; i < keyHash.length; i++) {
                total += wUtil.power(keyHash[i], 6);
            }
        } catch (Exception e) {
            log.error(e);
        }
        log.debug("Hash Calc: " + total);
        return wUtil.b62(total);
    }

    /**
     * Opens a socket with a connect timeout. A timeout of 0 uses the blocking constructor; any
     * other value builds an unconnected socket and calls connect(address, timeout) through
     * reflection. If the reflective lookup or instantiation fails, it falls back to the plain
     * constructor without a timeout. A failure inside connect, such as a timeout, arrives wrapped
     * in InvocationTargetException.
     */
    public static java.net.Socket createSocket(String host, int port, int timeout) throws UnknownHostException, IOException, InvocationTargetException {
        if (timeout == 0) {
            return new java.net.Socket(host, port);
        }

        try {
            Class socketAddress = Class.forName("java.net.SocketAddress");
            Method connect = java.net.Socket.class.getMethod("connect",
                    new Class[]{socketAddress, Integer.TYPE});
            java.net.Socket s = java.net.Socket.class.newInstance();

            Class inetSocketAddress = Class.forName("java.net.InetSocketAddress");
            Constructor ctor =
                    inetSocketAddress.getConstructor(new Class[]{String.class, Integer.TYPE});
            Object address = ctor.newInstance(new Object[]{host, new Integer(port)});

            connect.invoke(s, new Object[]{address, new Integer(timeout)});
            return s;
        } catch (ClassNotFoundException cne) {
            return new java.net.Socket(host, port);
        } catch (InstantiationException cne) {
            return new java.net.Socket(host, port);
        } catch (NoSuchMethodException cne) {
            return new java.net.Socket(host, port);
        } catch (IllegalAccessException cne) {
            return new java.net.Socket(host, port);
        }
    }

    /**
     * Posts an empty body to the domain-data URL with the server code as S and returns the raw
     * reply. Any Throwable is logged at debug level and turned into null.
     */
    public byte[] getDomainData(String serverCode, TokenConfiguration tokenConfig) throws IOException {
        byte[] data;
        try {
            log.debug("Making DomainData connection to server.");
            data = lconnect(serverCode, getBaseDomainDataURL(serverCode, wCommsProxy.getProxy(tokenConfig)) + "?S=" + serverCode, new byte[0], wCommsProxy.getProxy(tokenConfig));
            log.debug("Received " + data.length + " bytes from server.");
        } catch(Throwable t ){
            log.debug(t);
            return null;

        }
        return data;
    }
}
