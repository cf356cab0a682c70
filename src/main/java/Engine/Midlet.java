/*
 * Starts the application: on first start it creates one GameScreen, shows it and starts it, and on
 * later starts or pauses it forwards show and hide notices to that screen. shutdown releases the
 * screen and then ends the MIDlet. readProperty looks a key up in the application descriptor first
 * and then in a key:value resource file, which it loads once and keeps in a static table. The
 * static fields are shared with other code. readProperty reads through instance, so it returns
 * null until the constructor has run and again after shutdown.
 */
package Engine;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class Midlet extends MIDlet {

    /**
     * Set on first start and cleared by shutdown; startApp and pauseApp check it for null.
     */
    public static GameScreen screen;
    /**
     * Stays null until the first lookup falls back to the resource file; if the resource is
     * missing it stays null, so the load is tried again on the next lookup.
     */
    private static Hashtable appProps = null;
    public static Midlet instance;

    public Midlet() {
        try {
            instance = this;
            // initialize current MIDlet instance for others to access.
        } catch (Exception e) {
        }
    }

    protected void startApp() {
        Display d = Display.getDisplay(this);
        // No current displayable means this is the first start, so a new screen is built;
        // otherwise the MIDlet is resuming and the existing screen is only notified.
        if (d.getCurrent() == null) {
            screen = null;
            screen = new GameScreen(this); //Create our Screen
            d.setCurrent(screen);

            screen.start();
        } else if (screen != null) {
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        shutdown();
    }

    /**
     * Returns null when the key is in neither source or when any exception occurs, including when
     * instance is null.
     */
    public static String readProperty(String key) {
        String result;
        try {
            result = instance.getAppProperty(key);
            if (result != null) {
                boolean isUTF = false;
                for (int i = 0; i < result.length(); i++) {
                    // A character in the 128–255 range is taken to mean the descriptor value holds
                    // UTF-8 bytes read as single-byte characters, so it is turned back into bytes
                    // with the platform default encoding and decoded again as UTF-8.
                    if (result.charAt(i) >= 128 && result.charAt(i) <= 255) {
                        isUTF = true;
                        break;
                    }
                }
                if (isUTF == true) {
                    return new String(result.getBytes(), "utf-8");
                } else {
                    return result;
                }
            } else {
                if (appProps == null) {
                    appProps = loadProperties("/asjad");
                }
                if (appProps != null) {
                    if (appProps.containsKey(key)) {
                        result = appProps.get(key).toString();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            // values from the resource file are returned unconverted
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the resource cannot be opened; if parsing throws, it returns whatever
     * entries were stored before the exception.
     */
    private static Hashtable loadProperties(String filename) {
        Hashtable prop = new Hashtable();
        try {
            InputStream istr;
            if ((istr = filename.getClass().getResourceAsStream(filename)) != null) {

                int i = 0;
                // The first pass only counts bytes so the buffer can be sized; the stream is then
                // reopened and read into that buffer.
                while (istr.read() != -1) {
                    i++;
                }
                istr.close();
                InputStream istr_rest;
                if ((istr_rest = filename.getClass().getResourceAsStream(
                        filename)) != null) {
                    istr_rest.skip(-1);
                    byte[] mybuff = new byte[i];
                    istr_rest.read(mybuff);
                    istr_rest.close();
                    String string = new String(mybuff, "UTF-8");
                    mybuff = null;

                    int intIndex = -1;
                    intIndex = string.indexOf("\n");
                    // Each line is split at its first colon, and key and value are trimmed, so
                    // "name: Foo" is stored as "name" → "Foo". Lines without a colon, or starting
                    // with one, are skipped, and a repeated key keeps its last value.
                    while (intIndex != -1) {

                        String first = string.substring(0, intIndex);

                        string = string.substring(first.length() + 1,
                                string.length());
                        int pos = first.indexOf(":");
                        if (pos > 0) {
                            String key = first.substring(0, pos);
                            String value = first.substring(pos + 1, first
                                    .length());
                            prop.put(key.trim(), value.trim());
                        }

                        intIndex = string.indexOf("\n");
                    }
                    // Text after the last newline is parsed the same way, except that a colon at
                    // position 0 is accepted and stores an empty key.
                    if (string.indexOf(":") != -1) {
                        int last_pos = string.indexOf(":");

                        String key = string.substring(0, last_pos);

                        String value = string.substring(last_pos + 1, string
                                .length());
                        prop.put(key.trim(), value.trim());
                    }

                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            return prop;
        } finally {
            // Runs on every return path, including the null return when the resource is missing.
            System.gc();
        }
        return prop;
    }

    /**
     * Both fields are cleared after use, so a second call does nothing.
     */
    public final static void shutdown() {
        if (screen != null) {
            screen.release();
            screen = null;
        }
        if (instance != null) {
            instance.notifyDestroyed();
            instance = null;
        }
    }
}
