/*
 * Drives the game's front end through Phone: the start-up states 0 to 3, the main menu and the
 * screens it opens, hiding, pausing and text wrapping. Each test starts a fresh MIDlet, sends keys
 * through the emulator's display and reads the screen's private fields by reflection, while
 * InGame's @After ends the repaint thread. Screen states are bare numbers; the tests show 3 as the
 * main menu, 6 as about, 7 as the thanks on exit, 8 as help and 9 as settings. The three helpers
 * read the menu cursor, one loaded sound and the first settings value off the screen.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontEndTest extends InGame {

    /**
     * The screen keeps the cursor as a plain int, so the reflective read comes back as a boxed
     * Integer.
     */
    private int menuIndex() {
        return ((Integer) Phone.get(phone.screen, "menuIndex")).intValue();
    }

    /**
     * The tests use indexes 0 to 5; index 0 is the tune that plays from the title on into the
     * menu.
     */
    private Sound sound(int i) {
        return ((Sound[]) Phone.get(phone.screen, "sounds"))[i];
    }

    /**
     * Only the first setting is read: the settings test shows FIRE flipping it between 0 and 1,
     * and 1 stops the music.
     */
    private int option() {
        return ((int[]) Phone.get(phone.screen, "optionValues"))[0];
    }

    @Test
    public void startShowsLogoTitleLoadingThenMenuWithTitleTune() {
        phone = Phone.start();
        // The three waits must come in this order, since each polls for one state only.
        phone.waitState(1);
        phone.waitState(2);
        phone.waitState(3);
        ImageSheet title = (ImageSheet) Phone.get(phone.screen, "titleImages");
        assertNotNull(title.frames[0]);
        for (int i = 0; i < 6; i++) {
            assertNotNull(sound(i));
        }
        // Tune 0 is still playing when the menu appears.
        assertEquals(Sound.SOUND_PLAYING, sound(0).getState());
        // a sheet whose first frame does not decode loads empty and draws nothing
        ImageSheet broken = new ImageSheet("/broken", 1, 1);
        broken.load();
        assertNull(broken.frames[0]);
        // Drawing a null frame must not throw; the call passing is the check.
        broken.drawFrame(Image.createImage(176, 208).getGraphics(), 0, 0, 0);
    }

    @Test
    public void anyKeySkipsLogoAndTitle() {
        phone = Phone.start();
        // A slow clock leaves the key as the only way on.
        Phone.set(phone.screen, "frameDelay", Long.valueOf(2000L));
        assertEquals(0, phone.state());
        // Any key advances: DOWN here, the left soft key next.
        phone.press(Phone.DOWN);
        phone.waitState(1);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(2);
    }

    @Test
    public void menuWalksWithinItsSixEntriesAndConfirmsWithFireFiveOrLeftSoftKey() {
        phone = Phone.atMenu();
        // UP on the first entry stays at 0, so the cursor stops at the ends rather than wrapping.
        phone.key(Phone.UP);
        assertEquals(0, menuIndex());
        // Seven DOWNs from 0 stop at 5, the last of six entries.
        for (int i = 0; i < 7; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(5, menuIndex());
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        // Three UPs from 5 leave the cursor at 2, and the '5' key confirms it, opening settings.
        phone.key('5');
        assertEquals(9, phone.state());
        // Back from a sub-screen resets the cursor to the first entry.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(0, menuIndex());
        // Entry 3 opens help.
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        assertEquals(8, phone.state());
        phone.key(Phone.RIGHT_SOFT);
        // Two DOWNs from the reset cursor reach settings again, confirmed this time with the left
        // soft key.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(9, phone.state());
    }

    @Test
    public void settingsToggleTheSoundAndBackReturnsToTheMenu() {
        phone = Phone.atMenu();
        // Entry 2 is settings.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(9, phone.state());
        // The first FIRE turns the sound off and stops tune 0 at once; the second turns it back on
        // and the tune restarts.
        phone.key(Phone.FIRE);
        assertEquals(1, option());
        assertEquals(Sound.SOUND_STOPPED, sound(0).getState());
        phone.key(Phone.FIRE);
        assertEquals(0, option());
        assertEquals(Sound.SOUND_PLAYING, sound(0).getState());
        // A third FIRE leaves the sound off before going back.
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        // With the sound off the menu's tune stays silent.
        assertEquals(Sound.SOUND_STOPPED, sound(0).getState());
    }

    @Test
    public void helpOpensATopicInPagesAndPagesBackAndForth() {
        phone = Phone.atMenu();
        // Entry 3 is help; FIRE on its first topic switches textMode to 1, showing the topic's
        // wrapped lines.
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        assertEquals(8, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(1, Phone.get(phone.screen, "textMode"));
        String[] lines = (String[]) Phone.get(phone.screen, "pageLines");
        int perPage = ((Integer) Phone.get(phone.screen, "linesPerPage")).intValue();
        assertTrue("the first topic fills more than a page", lines.length > perPage);
        // textEndLine is one past the last line shown, so a full first page ends at linesPerPage.
        assertEquals(perPage, Phone.get(phone.screen, "textEndLine"));
        // DOWN turns a whole page, not a line; UP on the first page stays at 0.
        phone.key(Phone.DOWN);
        assertEquals(perPage, Phone.get(phone.screen, "textTopLine"));
        phone.key(Phone.UP);
        assertEquals(0, Phone.get(phone.screen, "textTopLine"));
        phone.key(Phone.UP);
        assertEquals(0, Phone.get(phone.screen, "textTopLine"));
        // Confirm pages on, and past the last page returns to the topics.
        int pages = (lines.length + perPage - 1) / perPage;
        for (int i = 1; i < pages; i++) {
            phone.key(Phone.FIRE);
        }
        assertEquals(lines.length, Phone.get(phone.screen, "textEndLine"));
        phone.key(Phone.FIRE);
        assertEquals(0, Phone.get(phone.screen, "textMode"));
        // The second topic fits one page; back leaves the text, then the help.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(1, Phone.get(phone.screen, "textMode"));
        lines = (String[]) Phone.get(phone.screen, "pageLines");
        // The second topic opens with this known first line.
        assertEquals("客服电话:", lines[0]);
        assertEquals(lines.length, Phone.get(phone.screen, "textEndLine"));
        // The first back returns to the topic list in help, the second to the menu.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(phone.screen, "textMode"));
        assertEquals(8, phone.state());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
    }

    @Test
    public void aboutScrollsTheCreditsAndBackReturnsToTheMenu() {
        phone = Phone.atMenu();
        // Entry 4 is about.
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        assertEquals(6, phone.state());
        // Two painted frames later the scroll offset is smaller, so the credits move up.
        int top = ((Integer) Phone.get(phone.screen, "creditScrollY")).intValue();
        phone.settle();
        phone.settle();
        assertTrue(((Integer) Phone.get(phone.screen, "creditScrollY")).intValue() < top);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        // Leaving about sets the frame delay to 10 ms.
        assertEquals(Long.valueOf(10L), Phone.get(phone.screen, "frameDelay"));
    }

    @Test
    public void exitShowsTheThanksThenEndsTheMIDlet() {
        phone = Phone.atMenu();
        // Entry 5 is exit.
        for (int i = 0; i < 5; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        assertEquals(7, phone.state());
        assertNotNull(Phone.get(phone.screen, "thanksLines"));
        // The emulator's MIDlet reports destroyed, and the screen's loop has stopped as well.
        Phone.waitFor("the MIDlet to end", () -> ((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());
        assertEquals(Boolean.FALSE, Phone.get(phone.screen, "running"));
    }

    @Test
    public void hiddenTheMusicStopsAndShownAgainItGoesOn() {
        phone = Phone.atMenu();
        Display display = Display.getDisplay(phone.midlet);
        Thread before = (Thread) Phone.get(phone.screen, "animThread");
        // Showing another screen hides the game: its loop stops and tune 0 stops with it.
        display.setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> !((Boolean) Phone.get(phone.screen, "running")).booleanValue());
        assertEquals(Sound.SOUND_STOPPED, sound(0).getState());
        // Showing the game again restarts both the loop and the music.
        display.setCurrent(phone.screen);
        Phone.waitFor("the music again", () -> sound(0).getState() == Sound.SOUND_PLAYING);
        assertTrue(((Boolean) Phone.get(phone.screen, "running")).booleanValue());
        phone.settle();
        // one repaint thread: the one from before the call has ended
        Phone.waitFor("the old repaint thread to end", () -> !before.isAlive());
    }

    @Test
    public void afterAPauseTheFirstKeyOnlyResumes() throws Exception {
        phone = Phone.atMenu();
        // Pause stops the loop; startApp leaves the game screen as it is when it is already
        // current, so running stays false.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals(Boolean.FALSE, Phone.get(phone.screen, "running"));
        // The first DOWN only resumes and leaves the cursor at 0; the second one moves it.
        phone.key(Phone.DOWN);
        assertEquals(0, menuIndex());
        phone.key(Phone.DOWN);
        assertEquals(1, menuIndex());
    }

    @Test
    public void wrappingSplitsAtNewlinesAndBreaksChineseTextToTheWidth() {
        phone = Phone.start();
        Font font = phone.screen.font;
        // Three wide characters fit exactly on a line.
        int width = font.charWidth('字') * 3;
        String[] lines = SealOfDark.textWrapper.wrap("一二三四五六七\n\n八", width, font);
        // The fourth character would pass the width, so 一二三 closes the line; 七 ends at the first
        // newline, the second newline gives an empty line and 八 is what remains at the end.
        assertArrayEquals(new String[] {"一二三", "四五六", "七", "", "八"}, lines);
        // wrap hands its text straight to wrapText, so both give the same lines.
        assertArrayEquals(lines, SealOfDark.instance.wrapText("一二三四五六七\n\n八", width, font));
        // A closing newline adds no empty line, and a character wider than the width stands alone.
        assertArrayEquals(new String[] {"ab"}, SealOfDark.textWrapper.wrap("ab\n", width, font));
        // With width 1 every character is too wide, but a line that is still empty always takes
        // its first character.
        assertArrayEquals(new String[] {"一", "二"}, SealOfDark.textWrapper.wrap("一二", 1, font));
    }
}
