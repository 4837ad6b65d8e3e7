/*
 * Exercises the client's server exchanges against the local TokenServer: config, PIN and passcode
 * round trips, the switch to fallback paths on 404, URL validation, malformed replies, unreachable
 * codes, host overrides and proxies. wCommsBase.useFallback is static state shared by every
 * exchange, so it is reset to -1 before and after each test. The assertions expect 0 after success
 * on the normal paths, 1 once 404 replies have moved the client to the fallback paths, and -1
 * after nothing but failures.
 */
package com.belnovia.client;

import com.belnovia.TestKit;
import com.belnovia.jw.JW;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TokenServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommsTest {
    private WiKIDToken token;

    @Before
    public void setUp() throws Exception {
        // The server runs in its normal mode; a test that switches the mode puts it back in
        // finally.
        TestKit.server(false);
        wCommsBase.useFallback = -1;
        // A fresh token for each test, so no domains carry over.
        token = TestKit.newToken();
    }

    @After
    public void tearDown() {
        wCommsBase.useFallback = -1;
    }

    /**
     * Registers without adding the domain to the token config or saving, which these exchanges do
     * not need; every domain here gets PIN 1234.
     */
    private WiKIDDomain register(String code) throws Exception {
        WiKIDDomain domain = token.getDomainConfig(code);
        token.setPIN(domain, "1234".toCharArray());
        return domain;
    }

    /** Gets a passcode and checks it is the one the stand-in printed. */
    private void assertPasscode(WiKIDDomain domain) throws Exception {
        // System.out is swapped while the passcode is fetched because the TokenServer in this JVM
        // prints each passcode it issues; finally restores the stream even on failure.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String passcode;
        try {
            passcode = token.getPasscode(domain, "1234".toCharArray());
        } finally {
            System.setOut(out);
        }
        // The passcode must be exactly eight digits, and the same value must appear in the
        // server's printed line for this domain.
        assertTrue(passcode, passcode.matches("\\d{8}"));
        assertTrue(printed.toString().contains("domain " + domain.getServerCode() + ": passcode " + passcode));
    }

    @Test
    public void configPinAndPasscodeRoundTrip() throws Exception {
        // Two codes, so the second exchange runs after the endpoint choice the first one made.
        for (String code : new String[]{"127000000001", "127000000002"}) {
            WiKIDDomain domain = register(code);
            assertEquals("Stand-in " + code, domain.getName());
            assertEquals(code, domain.getServerCode());
            assertTrue(domain.getOfflineKey().length > 0);
            assertPasscode(domain);
        }
        assertEquals(0, wCommsBase.useFallback);
    }

    @Test
    public void wrongPinFails() throws Exception {
        // A wrong PIN comes back as the string Failed rather than as an exception.
        assertEquals("Failed", token.getPasscode(register("127000000001"), "9999".toCharArray()));
    }

    @Test
    public void fallbackRoundTripAfter404() throws Exception {
        try {
            // In this mode the server answers the normal paths with 404.
            TestKit.server(true);
            WiKIDDomain domain = register("127000000001");
            assertPasscode(domain);
            assertEquals(1, wCommsBase.useFallback);
            // now on the fallback paths with the legacy ciphers from the start
            assertPasscode(register("127000000002"));
        } finally {
            // Restores the normal server for the tests that follow, which share it.
            TestKit.server(false);
        }
    }

    @Test
    public void validateURLReturnsRegisteredURLAndNullWhenUnreachable() throws Exception {
        WiKIDDomain domain = register("127000000002");
        assertEquals(TokenServer.registeredURL("127000000002"), token.validateURL(domain));
        // Pointing the domain at a code with no server behind it makes validateURL return null
        // rather than throw.
        domain.setServerCode("127000000009");
        assertNull(token.validateURL(domain));
    }

    @Test
    public void domainData() throws Exception {
        // The domain data is the name and the registered URL joined by a newline, as UTF-8 bytes.
        assertArrayEquals(("Stand-in 127000000001\n" + TokenServer.registeredURL("127000000001")).getBytes(StandardCharsets.UTF_8),
                new wCommsProxy().getDomainData("127000000001", token.getTokenConfig()));
    }

    @Test
    public void replyWithWrongLengthWordIsInvalid() throws Exception {
        wCommsBase comms = new wCommsProxy() {
            @Override
            byte[] lconnect(String serverCode, String url, byte[] data, Proxy proxy) throws WikidException {
                byte[] reply = super.lconnect(serverCode, url, data, proxy);
                // Overwrites byte 2 of the real reply so its length word no longer matches, which
                // pullConfig must reject.
                reply[2] = 2;
                return reply;
            }
        };
        assertFails("Invalid Server Response", () -> comms.pullConfig("127000000001", token.getTokenConfig()));
    }

    @Test
    public void unreachableDomainCannotConnect() throws Exception {
        // The message carries the server code and starts with the prefix that errorMessage in
        // NewDomainDialog maps.
        assertFails("Could not connect to servercode: 127000000009", () -> token.getDomainConfig("127000000009"));
        WiKIDDomain domain = register("127000000001");
        domain.setServerCode("127000000009");
        assertFails("Could not connect to servercode: 127000000009", () -> token.getPasscode(domain, "1234".toCharArray()));
        assertEquals(-1, wCommsBase.useFallback); // the failed endpoint test is tried again next time
        // preRegister reports the failure as -1 and leaves the message in the static
        // WiKIDToken.message instead of throwing.
        assertEquals(-1, token.preRegister(domain, "PRE1", "1234".toCharArray()));
        assertEquals("Could not connect to servercode: 127000000009", WiKIDToken.message);
        // The override property sends the same code to the local host, after which the config
        // fetch succeeds; finally removes it so the code is unreachable again for later tests.
        JW.getJwProperties().setProperty("override.127000000009", "127.0.0.1");
        try {
            assertEquals("Stand-in 127000000009", token.getDomainConfig("127000000009").getName());
        } finally {
            JW.getJwProperties().remove("override.127000000009");
        }
    }

    @Test
    public void proxyFromPreferencesIsUsed() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once gives a port that is very likely closed, so the proxy
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        TokenConfiguration tc = token.getTokenConfig();
        tc.setProxyEnabled(true);
        tc.setProxyType(Proxy.Type.HTTP);
        tc.setProxyHost("127.0.0.1");
        tc.setProxyPort(Integer.toString(closedPort));
        // Both HTTP and SOCKS proxies are used once enabled, since each fails the same way;
        // turning the proxy off brings back the direct connection.
        assertFails("Could not connect to servercode: 127000000001", () -> token.getDomainConfig("127000000001"));
        tc.setProxyType(Proxy.Type.SOCKS);
        assertFails("Could not connect to servercode: 127000000001", () -> token.getDomainConfig("127000000001"));
        tc.setProxyEnabled(false);
        assertEquals("127000000001", token.getDomainConfig("127000000001").getServerCode());
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on a WikidException with exactly this message; success fails the test and any
     * other exception propagates.
     */
    static void assertFails(String message, Call call) throws Exception {
        try {
            call.run();
            fail("expected: " + message);
        } catch (WikidException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
