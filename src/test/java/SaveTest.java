/*
 * Saves through the in-game menu and continues from the main menu, checking what a save brings
 * back: level, position, gold, bag, exp, magic slots, skill levels, quest stages and which enemies
 * are left, with no coins left on the ground. A second save must overwrite the single record of
 * the gladsave record store. Continuing with no save returns to the menu, and a new game then
 * starts at the village spawn.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends InGame {

    private int count(int kind) {
        int n = 0;
        // Only the even entries of rowLists are walked, each chain linked through nextInRow.
        Actor[] rows = (Actor[]) Phone.get(world, "rowLists");
        for (int r = 0; r < rows.length; r += 2) {
            for (Actor a = rows[r]; a != null; a = a.nextInRow) {
                if (a.kind == kind) {
                    n++;
                }
            }
        }
        return n;
    }

    private void save() {
        // The left soft key opens the in-game menu, DOWN moves to save and FIRE saves; inGameMenu
        // clears once its fade has ended.
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        Phone.waitFor("the save's fade", () -> !flag("inGameMenu"));
    }

    /** The in-game menu's last entry, then 读取 on the main menu. */
    private void continueFromTheMenu() {
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        // DOWN from the first entry of the main menu picks the second, 读取.
        phone.waitState(3);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
    }

    private void loaded() {
        // Loading builds a new world, so world and hero are fetched again.
        phone.waitState(5);
        world = phone.world();
        hero = world.hero;
    }

    @Test
    public void continueBringsBackTheSavedLevelHeroBagQuestsAndEnemies() throws Exception {
        phone = Phone.inVillage();
        world = phone.world();
        hero = world.hero;
        phone.onGameThread(() -> {
            Phone.set(world, "gold", Integer.valueOf(345));
            hero.bag[7] = 42;
            hero.exp = 30;
            world.questStages[0] = true;
            world.questStages[3] = true;
            hero.skillLevels[6] = 2;
            hero.skillLevels[7] = 1;
            Phone.set(world, "magicSlot1", Integer.valueOf(6));
            Phone.set(world, "magicSlot2", Integer.valueOf(3));
            // Everything is set in one game-thread call before the level changes, so level 1
            // starts with these values.
            Phone.call(world, "requestLevel", Integer.valueOf(1));
        });
        Phone.waitFor("level 1", () -> world.levelId == 1 && !flag("changingLevel"));
        // one enemy falls and leaves its coins on the ground
        world.random = new Random() {
            public int nextInt() {
                return 60;
            }
        };
        phone.onGameThread(() -> {
            for (Actor a = (Actor) Phone.get(world, "thinkers"); a != null; a = a.nextThinker) {
                if (a.kind == 1) {
                    // Only the first kind 1 enemy is defeated; the fixed random of 60 makes it
                    // drop coins.
                    Phone.call(world, "onActorDefeated", a);
                    break;
                }
            }
        });
        phone.walk(Phone.DOWN, () -> hero.y >= 140);
        // Kinds 1 and 3 are the enemies counted on level 1.
        int enemies = count(1) + count(3);
        assertEquals(1, count(71));
        save();
        int x = hero.x;
        int y = hero.y;
        continueFromTheMenu();
        // Continuing passes through state 4 before play resumes.
        phone.waitState(4);
        loaded();
        assertEquals(1, world.levelId);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertEquals(345, field("gold"));
        assertEquals(42, hero.bag[7]);
        assertEquals(30, hero.exp);
        assertEquals(6, field("magicSlot1"));
        assertEquals(3, field("magicSlot2"));
        assertEquals(2, hero.skillLevels[6]);
        assertEquals(1, hero.skillLevels[7]);
        assertTrue(world.questStages[0]);
        assertTrue(world.questStages[3]);
        assertEquals("the defeated enemy stays gone", enemies, count(1) + count(3));
        assertEquals("coins are not kept", 0, count(71));
        // Play resumes with dialog 0 open; the FIRE below closes it before the second save.
        assertEquals("the greeting", 0, field("dialogId"));
        // a later save overwrites the one record
        phone.key(Phone.FIRE);
        phone.onGameThread(() -> Phone.set(world, "gold", Integer.valueOf(7)));
        save();
        RecordStore store = RecordStore.openRecordStore("gladsave", false);
        // Still exactly one record after two saves.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        continueFromTheMenu();
        loaded();
        assertEquals(7, field("gold"));
    }

    @Test
    public void continueWithNoSaveSaysSoAndReturnsToTheMenuAndANewGameThenStartsFresh() {
        phone = Phone.atMenu();
        // DOWN then FIRE picks continue; with no save the screen sets noSaveFound and goes back to
        // the menu.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(4);
        Phone.waitFor("没有记录", () -> ((Boolean) Phone.get(phone.screen, "noSaveFound")).booleanValue());
        phone.waitState(3);
        // UP returns to the new game entry; the later FIRE skips the story.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitState(4);
        phone.waitState(5);
        assertFalse(((Boolean) Phone.get(phone.screen, "noSaveFound")).booleanValue());
        world = phone.world();
        assertEquals(0, world.levelId);
        // The village spawn point, 180,200.
        assertEquals(180, world.hero.x);
        assertEquals(200, world.hero.y);
    }
}
