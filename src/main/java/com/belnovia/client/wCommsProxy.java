/*
 * Implements the transport hooks of wCommsBase: lconnect posts a byte body to a domain's server
 * and returns the raw reply, and the URL getters pick the paths. Hosts come from DomainOverrides
 * or the domain code, and getProxy turns the token's proxy settings into a java.net.Proxy.
 * domaincode records the last code that answered and is shared by every instance.
 */
package com.belnovia.client;

import com.belnovia.jw.Constant;
import com.belnovia.jw.JW;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The comms to the token server: HTTP POSTs to port 80 of the domain's host, through the proxy
 * the token's preferences set.
 */
public class wCommsProxy extends wCommsBase {
    private static final Logger log = LogManager.getLogger();
    private static String domaincode;

    /**
     * The proxy of the token's preferences when it is enabled (the system's choice for the
     * System type), with its login when that is enabled; a direct connection otherwise.
     */
    public static Proxy getProxy(TokenConfiguration tc) {
        if (!tc.isProxyEnabled()) {
            return Proxy.NO_PROXY;
        }
        if (tc.isProxyCredsEnabled()) {
            final PasswordAuthentication login = new PasswordAuthentication(tc.getProxyUser(), tc.getProxyPass().toCharArray());
            // Authenticator.setDefault is JVM-wide, so this login replaces any earlier one for
            // every connection; it answers proxy prompts only and returns null to servers.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? login : null;
                }
            });
        }
        if (tc.getProxyType() == null || tc.getProxyType() == Proxy.Type.DIRECT) {
            // With no explicit type, the system ProxySelector decides, and the first proxy it
            // gives for a plain http URI is used.
            return ProxySelector.getDefault().select(URI.create("http://localhost/")).get(0);
        }
        // The port must be a decimal number; otherwise parseInt throws NumberFormatException out
        // of getProxy.
        return new Proxy(tc.getProxyType(), new InetSocketAddress(tc.getProxyHost(), Integer.parseInt(tc.getProxyPort())));
    }

    /**
     * The domain code lconnect last reached a server for; null before any.
     */
    public static String getDomaincode() {
        return domaincode;
    }

    @Override
    byte[] lconnect(String serverCode, String url, byte[] data, Proxy proxy) throws WikidException {
        DomainOverrides.Override override = DomainOverrides.getOverride(serverCode);
        if (override == null) {
            override = DomainOverrides.getDefaultOverride();
        }
        // The domain's own override wins over override.default; only with neither is the address
        // taken from codeToIp.
        String ip = override != null ? override.getIpAddress() : codeToIp(serverCode);
        String dns = serverCode + "." + JW.getJwProperties().getProperty("domainSuffix", "tokenhost.example");
        // An override always makes the IP go first; otherwise useIpBeforeDns must be "true" in any
        // letter case.
        boolean ipFirst = override != null || "true".equalsIgnoreCase(JW.getJwProperties().getProperty("useIpBeforeDns"));
        // Each of the two hosts is tried once in turn; the first full reply wins and the other is
        // never contacted.
        for (String host : ipFirst ? new String[]{ip, dns} : new String[]{dns, ip}) {
            try {
                // There is no port in the URL, so http goes to port 80.
                HttpURLConnection huc = (HttpURLConnection) new URL("http://" + host + url).openConnection(proxy);
                huc.setConnectTimeout(5000);
                huc.setReadTimeout(30000);
                huc.setRequestMethod("POST");
                huc.setDoOutput(true);
                huc.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = huc.getOutputStream()) {
                    out.write(data);
                }
                // An HTTP error status makes getInputStream throw IOException, so it also moves on
                // to the next host.
                byte[] reply = huc.getInputStream().readAllBytes();
                // Set only after a reply arrives, so a failed call leaves the previous code.
                domaincode = serverCode;
                return reply;
            } catch (IOException | RuntimeException e) {
                log.debug("No answer from " + host + ": " + e);
            }
        }
        throw new WikidException("Could not connect to servercode: " + serverCode);
    }

    @Override
    String getBaseInitUrl(String serverCode, Proxy proxy) {
        // The path depends only on useFallback, with 1 picking the fallback path.
        return useFallback == 1 ? Constant.baseInitUrlFallback : Constant.baseInitUrl;
    }

    @Override
    String getBasePasscodeUrl(String serverCode, Proxy proxy) {
        return useFallback == 1 ? Constant.basePasscodeUrlFallback : Constant.basePasscodeUrl;
    }

    @Override
    String getBasePreRegUrl(String serverCode, Proxy proxy) {
        return Constant.basePreRegUrl;
    }

    @Override
    String getBasePreRegLUUrl(String serverCode, Proxy proxy) {
        return Constant.basePreRegLUUrl;
    }

    @Override
    String getBaseDomainDataURL(String serverCode, Proxy proxy) {
        return Constant.baseDomainDataUrl;
    }
}
