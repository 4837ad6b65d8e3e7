package com.belnovia;

import com.belnovia.client.WiKIDToken;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import standin.TokenServer;

import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests: the stand-in server in this JVM, new tokens, and finding what the dialogs
 * show.
 */
public class TestKit {
    public static final String PASSPHRASE = "correct horse";
    private static TokenServer server;
    private static boolean serverNoModern;

    /** The stand-in, (re)started when the 404 option differs; pre-registration codes PRE1..PRE9. */
    public static synchronized void server(boolean noModern) throws Exception {
        if (server != null && serverNoModern == noModern) {
            return;
        }
        if (server != null) {
            server.stop();
        }
        server = new TokenServer(noModern, List.of("PRE1", "PRE2", "PRE3", "PRE4", "PRE5", "PRE6", "PRE7", "PRE8", "PRE9"));
        server.start();
        serverNoModern = noModern;
    }

    public static File tokenFile() throws Exception {
        File file = File.createTempFile("token", ".jw");
        file.delete();
        file.deleteOnExit();
        return file;
    }

    public static WiKIDToken newToken() throws Exception {
        return WiKIDToken.create(tokenFile(), PASSPHRASE.toCharArray());
    }

    public static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window of the type and returns it. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        Window[] found = new Window[1];
        until(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** A private field of the object, such as a dialog's field or button. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
