/*
 * STAND-IN token server, for running and testing jw on one machine. The real token server is a
 * sign-in service and is not rebuilt: this plain stand-in only speaks the wire protocol the client
 * uses (read off wCommsBase), on port 80 of 127.0.0.1 and 127.0.0.2, so that domain codes 127000000001
 * and 127000000002 reach it. It keeps its own RSA key pair, the devices it registered and the PIN
 * each set, and prints every passcode and pre-registration result it gives.
 *
 *   java standin.TokenServer [--no-modern] [--prereg CODE]...
 *
 * --no-modern makes GET /wikid/InitDevice6AES answer 404, so clients use the fallback paths.
 * --prereg adds a pre-registration code; each is accepted once.
 */
package standin;

import com.belnovia.cert.utils;
import com.belnovia.client.wCrypt;
import com.belnovia.client.wUtil;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.jw.Constant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenServer {
    static final String GET_DOMAIN_HASH = "/wikid/servlet/com.belnovia.server.GetDomainHash";
    static final int MIN_PIN = 4;
    static final int PIN_LIFETIME = 60;

    private final SecureRandom random = new SecureRandom();
    private final wEncKeys serverKeys;
    private final wEncKeys offlineKeys;
    private final Map<Long, Device> devices = new ConcurrentHashMap<>();
    private final AtomicLong nextDeviceID = new AtomicLong(1000);
    private final Set<String> preRegCodes = ConcurrentHashMap.newKeySet();
    private final boolean noModern;
    private final List<HttpServer> servers = new ArrayList<>();

    static class Device {
        final byte[] pubKey;
        final String domain;
        String pin;

        Device(byte[] pubKey, String domain) {
            this.pubKey = pubKey;
            this.domain = domain;
        }
    }

    /** A request body decrypted with the server key, and whether that took the legacy padding. */
    record Plain(DataInputStream in, boolean legacy) {
    }

    public TokenServer(boolean noModern, List<String> preRegCodes) throws Exception {
        this.noModern = noModern;
        this.preRegCodes.addAll(preRegCodes);
        serverKeys = wCrypt.wkeyfactory.generatePair();
        offlineKeys = wCrypt.wkeyfactory.generatePair();
    }

    public void start() throws IOException {
        for (String address : new String[]{"127.0.0.1", "127.0.0.2"}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
    }

    public static String registeredURL(String domain) {
        return "https://login.example/" + domain;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestBody().readAllBytes());
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = new byte[0];
        }
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? wUtil.decode(kv[1]) : "");
        }
        return q;
    }

    byte[] answer(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (method.equals("GET")) {
            return noModern && path.equals(Constant.baseInitUrl) ? null : new byte[0];
        }
        String domain = q.get("S");
        Device device = q.containsKey("D") ? devices.get(Long.parseLong(q.get("D"))) : null;
        switch (path) {
            case Constant.baseInitUrl:
            case Constant.baseInitUrlFallback:
                if ("0".equals(q.get("a"))) {
                    return newDevice(Arrays.copyOf(body, body.length - 16), domain, path.equals(Constant.baseInitUrlFallback));
                }
                return setPIN(device, decrypt(body));
            case Constant.basePasscodeUrl:
            case Constant.basePasscodeUrlFallback:
                return passcode(device, decrypt(body));
            case Constant.basePreRegLUUrl:
                if ("0".equals(q.get("a"))) {
                    return serverKeys.exportPubKey();
                }
                Plain lookup = decrypt(body);
                lookup.in.readUTF();
                byte[] postdata = new byte[lookup.in.readInt()];
                lookup.in.readFully(postdata);
                return newDevice(Arrays.copyOf(postdata, postdata.length - 16), domain, lookup.legacy);
            case Constant.basePreRegUrl:
                return preRegister(device, decrypt(body));
            case GET_DOMAIN_HASH:
                return domainHash(device, decrypt(body));
            case Constant.baseDomainDataUrl:
                return (domainName(domain) + "\n" + registeredURL(domain)).getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }

    private static String domainName(String domain) {
        return "Stand-in " + domain;
    }

    private Plain decrypt(byte[] body) throws Exception {
        byte[] plain;
        boolean legacy = false;
        try {
            plain = keys(false, serverKeys.exportPubKey(), serverKeys.exportPrivKey()).unpackagePayload(body);
        } catch (Exception e) {
            plain = keys(true, serverKeys.exportPubKey(), serverKeys.exportPrivKey()).unpackagePayload(body);
            legacy = true;
        }
        return new Plain(new DataInputStream(new ByteArrayInputStream(plain)), legacy);
    }

    private static wEncKeys keys(boolean legacy, byte[] pub, byte[] priv) throws Exception {
        return new wJceEncKeysFactory("RSA", legacy ? Constant.RSA_PKCS1 : Constant.RSA_OAEP).create(pub, priv);
    }

    /** Registers a device and answers with the domain config. */
    private byte[] newDevice(byte[] devPub, String domain, boolean legacy) throws Exception {
        long id = nextDeviceID.getAndIncrement();
        Device device = new Device(devPub, domain);
        devices.put(id, device);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(config);
        dos.writeUTF(wUtil.encode(domainName(domain)));
        dos.writeInt(MIN_PIN);
        dos.writeInt(PIN_LIFETIME);
        dos.writeUTF(Long.toString(id));
        dos.writeUTF(registeredURL(domain));
        byte[] encrypted = keys(legacy, devPub, null).packagePayload(config.toByteArray());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeInt(encrypted.length);
        out.write(encrypted);
        out.writeInt(serverKeys.exportPubKey().length);
        out.write(serverKeys.exportPubKey());
        System.out.println("domain " + domain + ": new device " + id);
        return reply.toByteArray();
    }

    private static byte[] readSeed(DataInputStream in) throws IOException {
        byte[] seed = new byte[in.readInt()];
        in.readFully(seed);
        return seed;
    }

    private byte[] setPIN(Device device, Plain plain) throws Exception {
        device.pin = plain.in.readUTF();
        byte[] seed = readSeed(plain.in);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(payload);
        dos.writeUTF(Long.toString(Math.abs(random.nextLong()), 36));
        offlineKeys.writePubKeyBytes(dos);
        dos.writeInt(256);
        System.out.println("domain " + device.domain + ": PIN set");
        return reply(device, plain.legacy, seed, payload.toByteArray());
    }

    private byte[] passcode(Device device, Plain plain) throws Exception {
        String pin = plain.in.readUTF();
        byte[] seed = readSeed(plain.in);
        if (device == null || device.pin == null || !device.pin.equals(pin)) {
            System.out.println("wrong PIN");
            return aes(plain.legacy, seed, "Failed".getBytes(StandardCharsets.UTF_8));
        }
        String passcode = String.format("%08d", random.nextInt(100000000));
        System.out.println("domain " + device.domain + ": passcode " + passcode);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        new DataOutputStream(payload).writeUTF(passcode);
        return reply(device, plain.legacy, seed, payload.toByteArray());
    }

    private byte[] preRegister(Device device, Plain plain) throws Exception {
        String code = plain.in.readUTF();
        String pin = plain.in.readUTF();
        byte[] seed = readSeed(plain.in);
        boolean accepted = preRegCodes.remove(code);
        if (accepted) {
            device.pin = pin;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(payload);
        dos.writeInt(accepted ? 0 : 1);
        dos.writeUTF(accepted ? "Registered" : "Unknown pre-registration code");
        offlineKeys.writePubKeyBytes(dos);
        System.out.println("domain " + device.domain + ": pre-registration " + (accepted ? "accepted" : "refused"));
        return reply(device, plain.legacy, seed, payload.toByteArray());
    }

    private byte[] domainHash(Device device, Plain plain) throws Exception {
        byte[] seed = readSeed(plain.in);
        String url = registeredURL(device.domain);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(payload);
        dos.writeUTF(wUtil.encode(url));
        dos.writeUTF(utils.getHash(url));
        return reply(device, true, seed, payload.toByteArray());
    }

    /** AES(seed)(RSA_dev(payload)). */
    private byte[] reply(Device device, boolean legacy, byte[] seed, byte[] payload) throws Exception {
        return aes(legacy, seed, keys(legacy, device.pubKey, null).packagePayload(payload));
    }

    /** The counterpart of wCrypt.AESDecrypt (GCM) and AESDecryptLegacy (CBC), IV ahead. */
    private byte[] aes(boolean legacy, byte[] seed, byte[] data) throws Exception {
        byte[] iv = new byte[legacy ? 16 : 12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(legacy ? wCrypt.AES_LEGACY : Constant.AES_GCM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"),
                legacy ? new IvParameterSpec(iv) : new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(data));
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        List<String> codes = new ArrayList<>();
        boolean noModern = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-modern")) {
                noModern = true;
            } else if (args[i].equals("--prereg") && i + 1 < args.length) {
                codes.add(args[++i]);
            }
        }
        new TokenServer(noModern, codes).start();
        System.out.println("Stand-in token server on 127.0.0.1:80 and 127.0.0.2:80"
                + (noModern ? " (modern paths answer 404)" : "") + ", pre-registration codes " + codes);
    }
}
