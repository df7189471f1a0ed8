import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class VillageTest extends InGame {

    /** Walks to a spot from the spawn at 180,200 along paths that no one blocks. */
    private void walkToDoctor() {
        phone.walk(Phone.UP, () -> hero.y <= 84);
        phone.walk(Phone.LEFT, () -> hero.x <= 110);
    }

    private void walkToBlacksmith() {
        phone.walk(Phone.UP, () -> hero.y <= 100);
        phone.walk(Phone.RIGHT, () -> hero.x >= 230);
    }

    /** FIRE opens the dialog; each later key pages on its release, the last one runs its command. */
    private void talk() {
        phone.key(Phone.FIRE);
        assertTrue(field("dialogId") != -1);
    }

    private void finishDialog() {
        while (field("dialogId") != -1) {
            phone.key(Phone.FIRE);
        }
    }

    @Test
    public void newGameShowsTheStoryThenTheSplashThenTheVillageWithItsTune() {
        phone = Phone.atMenu();
        phone.key(Phone.FIRE);
        assertEquals(11, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(4);
        phone.waitState(5);
        world = phone.world();
        assertEquals(0, world.levelId);
        assertEquals(180, world.hero.x);
        assertEquals(200, world.hero.y);
        assertEquals(60, world.hero.hp);
        Sound[] sounds = (Sound[]) Phone.get(phone.screen, "sounds");
        assertEquals(Sound.SOUND_PLAYING, sounds[2].getState());
    }

    @Test
    public void arrowsAndNumberKeysWalkTheViewFollowsAndZeroTogglesTheMinimap() {
        enterVillage();
        phone.walk(Phone.RIGHT, () -> hero.x >= 240);
        assertEquals(hero.x - 176 / 2, field("cameraX"));
        int x = hero.x;
        phone.walk('4', () -> hero.x <= x - 20);
        phone.walk('8', () -> hero.y >= 220);
        phone.walk('2', () -> hero.y <= 200);
        assertTrue(flag("showMinimap"));
        phone.key('0');
        assertFalse(flag("showMinimap"));
        phone.key('0');
        assertTrue(flag("showMinimap"));
    }

    @Test
    public void hiddenTheHeroStopsAndStaysStoppedWhenShownAgain() {
        enterVillage();
        phone.hold(Phone.RIGHT);
        Phone.waitFor("walking", () -> hero.x > 190);
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> !((Boolean) Phone.get(phone.screen, "running")).booleanValue());
        display.setCurrent(phone.screen);
        Phone.waitFor("shown", () -> ((Boolean) Phone.get(phone.screen, "running")).booleanValue());
        phone.settle();
        int x = hero.x;
        phone.settle();
        phone.settle();
        assertEquals(x, hero.x);
        assertEquals(-1, world.heldAction);
    }

    @Test
    public void wallsAndPeopleBlockTheWay() {
        enterVillage();
        // the wall row along the top: the hero stops on the first free row
        phone.hold(Phone.UP);
        Phone.waitFor("the wall", () -> hero.y == 20);
        phone.settle();
        phone.settle();
        phone.release(Phone.UP);
        assertEquals(20, hero.y);
        // the blacksmith stands at 240,60: walking right along y 60 stops short of him
        phone.walk(Phone.DOWN, () -> hero.y >= 60);
        int y = hero.y;
        phone.hold(Phone.RIGHT);
        Phone.waitFor("the blacksmith", () -> hero.x >= 220);
        phone.settle();
        phone.settle();
        phone.release(Phone.RIGHT);
        assertEquals(y, hero.y);
        assertTrue(hero.x < 240 - 13);
    }

    @Test
    public void eachVillagerTalksInTurnAndPagesAdvanceOnRelease() {
        enterVillage();
        // the mother stands at 200,120
        phone.walk(Phone.RIGHT, () -> hero.x >= 200);
        phone.walk(Phone.UP, () -> hero.y <= 140);
        talk();
        assertEquals(5, field("dialogId"));
        // the release of the key that opened it is not a page turn
        assertEquals(5, field("dialogId"));
        finishDialog();
        // the elder, at 140,120, gives the quest
        phone.walk(Phone.LEFT, () -> hero.x <= 164);
        talk();
        assertEquals(4, field("dialogId"));
        // a press alone turns no page: the dialog ends on the key's release
        phone.hold(Phone.FIRE);
        phone.settle();
        assertEquals(4, field("dialogId"));
        phone.release(Phone.FIRE);
        assertEquals(-1, field("dialogId"));
        assertTrue(world.questStages[0]);
        // the guard, at 120,240, gives his tips in turn
        phone.walk(Phone.LEFT, () -> hero.x <= 150);
        phone.walk(Phone.DOWN, () -> hero.y >= 264);
        String[] said = new String[3];
        for (int i = 0; i < 3; i++) {
            talk();
            assertEquals(3, field("dialogId"));
            said[i] = (String) Phone.get(world, "dialogText");
            finishDialog();
        }
        assertTrue(said[0].startsWith("大部分"));
        assertTrue(said[1].startsWith("在被"));
        assertTrue(said[2].startsWith("我是守护"));
    }

    @Test
    public void theDoctorSellsPotionsAndBuysFromTheBag() {
        enterVillage();
        walkToDoctor();
        talk();
        assertEquals(1, field("dialogId"));
        finishDialog();
        assertTrue(flag("inShop"));
        assertFalse(flag("shopMode"));
        // 7 switches to the shop's pane; the small life potion costs all 20 gold
        phone.key('7');
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, field("gold"));
        assertEquals(16, hero.bag[5]);
        // with no gold left the next one is refused
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, field("gold"));
        assertEquals(0, hero.bag[6]);
        // back to the bag: sell the large life potion in slot 3 for its full price
        phone.key('7');
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, hero.bag[2]);
        assertEquals(20, field("gold"));
        phone.key(Phone.RIGHT_SOFT);
        assertFalse(flag("inShop"));
    }

    @Test
    public void theBlacksmithSellsEquipmentOnlyWithGoldAndAFreeSlot() {
        enterVillage();
        Phone.set(world, "gold", Integer.valueOf(1000));
        for (int i = 0; i < 15; i++) {
            hero.bag[i] = 16;
        }
        walkToBlacksmith();
        talk();
        assertEquals(2, field("dialogId"));
        finishDialog();
        assertTrue(flag("shopMode"));
        phone.key('7');
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals("a full bag costs nothing", 1000, field("gold"));
        hero.bag[14] = 0;
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(29, hero.bag[14]);
        assertEquals(1000 - 60, field("gold"));
    }

    @Test
    public void pauseMenuShowsStatusUsesAndDiscardsItemsAndSwapsEquipment() {
        enterVillage();
        phone.key(Phone.RIGHT_SOFT);
        assertTrue(flag("inPauseMenu"));
        phone.key(Phone.FIRE);
        assertTrue(flag("inStats"));
        phone.key(Phone.RIGHT_SOFT);
        assertFalse(flag("inStats"));
        // the bag: a small life potion in slot 1 heals 20, capped at the maximum
        hero.hp = 30;
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertTrue(flag("inInventory"));
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(50, hero.hp);
        assertEquals(0, hero.bag[0]);
        // a potion that would heal nothing stays in the bag
        hero.hp = hero.baseMaxHp;
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(16, hero.bag[1]);
        // discard it
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(0, hero.bag[1]);
        // 7 shows the equipment: take the sword off slot 2 into the bag
        phone.key('7');
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, hero.equipSlots[2]);
        assertEquals(29, hero.bag[0]);
        // back in the bag, equip it again; a second sword finds its slot taken
        phone.key('7');
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(29, hero.equipSlots[2]);
        assertEquals(0, hero.bag[0]);
        hero.bag[0] = 30;
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(29, hero.equipSlots[2]);
        assertEquals(30, hero.bag[0]);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT_SOFT);
        assertFalse(flag("inPauseMenu"));
    }

    @Test
    public void theReturnScrollTakesTheHeroBackToTheVillageSpawn() {
        enterVillage();
        phone.walk(Phone.RIGHT, () -> hero.x >= 240);
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, hero.bag[4]);
        assertFalse(flag("inPauseMenu"));
        Phone.waitFor("the level change", () -> !flag("changingLevel"));
        assertEquals(180, hero.x);
        assertEquals(200, hero.y);
        // the village's own tune, as when the game starts there
        assertEquals(Sound.SOUND_PLAYING, ((Sound[]) Phone.get(phone.screen, "sounds"))[2].getState());
    }

    @Test
    public void skillsNeedTheirLevelAndPointsRaiseThem() {
        enterVillage();
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertTrue(flag("inSkills"));
        // prayer needs level 3
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertFalse(flag("inSkillDetail"));
        hero.level = 3;
        hero.levelUps = 1;
        phone.key(Phone.FIRE);
        assertTrue(flag("inSkillDetail"));
        // not learnt yet: it cannot go in a slot
        phone.key(Phone.FIRE);
        assertEquals(0, field("magicSlot1"));
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertEquals(1, hero.skillLevels[1]);
        assertEquals(0, hero.levelUps);
        // no points left
        phone.key(Phone.FIRE);
        assertEquals(1, hero.skillLevels[1]);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(1, field("magicSlot1"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(1, field("magicSlot2"));
        // attack is never raised
        hero.levelUps = 1;
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertEquals(1, hero.skillLevels[0]);
        assertEquals(1, hero.levelUps);
    }

    @Test
    public void inGameMenuContinuesAndItsSettingsAndHelpComeBackToTheGame() {
        enterVillage();
        phone.key(Phone.LEFT_SOFT);
        assertTrue(flag("inGameMenu"));
        phone.key(Phone.FIRE);
        assertFalse(flag("inGameMenu"));
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(9, phone.state());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(8);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, phone.state());
        // the last entry goes back to the main menu
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(4);
        phone.waitState(3);
    }
}
