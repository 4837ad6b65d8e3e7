/*
 * Helpers shared by the UI and client tests: one TokenServer in this JVM, restarted only when its
 * mode changes, throwaway token files, and ways to wait for, inspect and drive Swing windows.
 * Waiting is done by polling with until. Actions on components go through onEdt, so they run on
 * the event thread and finish before the test goes on. get reads private fields by reflection so
 * tests can press the dialogs' own buttons.
 */
package com.belnovia;

import com.belnovia.client.WiKIDDomain;
import com.belnovia.client.WiKIDToken;
import com.belnovia.jw.controller.Main;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
        // Reused across tests while the requested mode matches; the method is synchronized so
        // concurrent callers start only one server.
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
        // createTempFile reserves a unique name, and deleting the file leaves only a path where
        // the token is created fresh; deleteOnExit removes whatever the test writes there.
        File file = File.createTempFile("token", ".jw");
        file.delete();
        file.deleteOnExit();
        return file;
    }

    public static WiKIDToken newToken() throws Exception {
        // Built with PASSPHRASE so tests can reopen the token with it.
        return WiKIDToken.create(tokenFile(), PASSPHRASE.toCharArray());
    }

    /** Registers the token on the domain with the PIN, as NewDomainDialog does, and saves it. */
    public static WiKIDDomain register(WiKIDToken token, String code, String pin) throws Exception {
        WiKIDDomain domain = token.getDomainConfig(code);
        token.setPIN(domain, pin.toCharArray());
        token.getTokenConfig().addDomain(domain);
        token.save();
        return domain;
    }

    /** Starts the main window on the token, as JW does, and waits for it. */
    public static Main main(WiKIDToken token) throws Exception {
        // Built on the event thread, then window polls until the Main frame is showing.
        SwingUtilities.invokeLater(() -> new Main(token));
        return window(Main.class);
    }

    public static void closeAll() throws Exception {
        // Disposes every window, hidden ones included, so no dialog carries over into the next
        // test.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    public static void until(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 30 seconds and fails the test with the description on
        // timeout; the condition runs on the test thread.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window of the type and returns it. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        // A one-element array lets the lambda record the match; the last showing window of the
        // type in the list wins.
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

    /** Waits for a showing option pane (message, question or input) and returns it. */
    public static JOptionPane optionPane() throws Exception {
        JOptionPane[] found = new JOptionPane[1];
        until("an option pane", () -> {
            for (Window w : Window.getWindows()) {
                // A pane's dialog holds the pane as the first component of its content pane, and
                // that is how the dialog is recognised here.
                if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                    found[0] = pane;
                }
            }
            return found[0] != null;
        });
        // the pane resets its value when its dialog's shown event is handled, so wait for that first
        synchronized (found[0].getTreeLock()) { }
        // An empty invokeAndWait returns only after the events queued before it, such as the shown
        // event, have run.
        onEdt(() -> { });
        return found[0];
    }

    /** Answers the option pane as its button or input field would. */
    public static void answer(JOptionPane pane, Object input, Object value) throws Exception {
        onEdt(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            // Setting the value is what closes the pane's dialog, so it comes after any input
            // value.
            pane.setValue(value);
        });
    }

    public static void click(Object dialog, String button) throws Exception {
        AbstractButton b = get(dialog, button);
        // doClick on the event thread runs the button's listeners before onEdt returns.
        onEdt(b::doClick);
    }

    /** A private field of the object, such as a dialog's field or button. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        // Walks up the class chain so fields declared in a superclass are found; the nearest
        // declaration of the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Thrown when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    public static void onEdt(Runnable r) throws Exception {
        // Waits for the runnable to finish; an exception inside it comes back wrapped by
        // invokeAndWait.
        SwingUtilities.invokeAndWait(r);
    }
}
