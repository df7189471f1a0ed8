import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen and wraps the game's texts into lines.
 */
public class SealOfDark extends MIDlet {

    static SealOfDark instance;
    static SealOfDark textWrapper;
    private GameScreen screen;

    public SealOfDark() {
        instance = this;
        textWrapper = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display display = Display.getDisplay(this);
        // Showing the current screen again would hide it right after, so only another screen is
        // replaced.
        if (display.getCurrent() != screen) {
            display.setCurrent(screen);
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.stopLoop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Splits the text at '\n' and breaks each part where the next character would pass the width;
     * any character may start a line, since the Chinese text has no spaces.
     */
    String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    String[] wrap(String text, int width, Font font) {
        return wrapText(text, width, font);
    }
}
