/*
 * Plays through the levels beyond the village: the exits between them, fighting, drops, damage,
 * magic, the elder's quest counts and the ending. Tests enter the village through InGame, jump
 * between levels with requestLevel on the game thread, and wait until levelId matches and
 * changingLevel has cleared before settling. Scenes are set by moving actors through
 * relocateActor, stilling every thinker and replacing the world's random with one that always
 * returns the same number, so drops are known in advance. Actors are found by walking the thinkers
 * list through nextThinker; a defeated foe's kind reads -10 afterwards.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelsTest extends InGame {

    /**
     * The sprite sheet index of each level's tileset, for level ids 0 to 10.
     */
    private static final int[] TILESET = {6, 6, 14, 14, 9, 9, 15, 15, 15, 17, 17};

    private void arrive(int level) {
        // levelId alone is not enough: the id can change while the change of level is still
        // running.
        Phone.waitFor("level " + level, () -> world.levelId == level && !flag("changingLevel"));
        phone.settle();
    }

    private void goTo(int level) {
        // requestLevel runs between frames, so it never races the game loop.
        phone.onGameThread(() -> Phone.call(world, "requestLevel", Integer.valueOf(level)));
        arrive(level);
    }

    private Actor first(int kind) {
        // Returns the first match in list order and fails the test when the kind is absent.
        for (Actor a = (Actor) Phone.get(world, "thinkers"); a != null; a = a.nextThinker) {
            if (a.kind == kind) {
                return a;
            }
        }
        throw new AssertionError("no kind " + kind);
    }

    /** A random source that always gives the same number, so drops and hit bonuses are known. */
    private static Random always(final int n) {
        return new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    private void moveTo(Actor actor, int x, int y) {
        // Moves the actor through the world's relocateActor, then clears its velocity so it stays
        // where it was put.
        Phone.call(world, "relocateActor", actor, Integer.valueOf(x), Integer.valueOf(y));
        actor.dx = 0;
        actor.dy = 0;
    }

    /**
     * Stills every enemy, puts the foe at 440,300 and the hero the given distance to its left,
     * both on open ground, with the given hp.
     */
    private void stage(Actor foe, int gap, int hp) {
        // A single game-thread call, so no frame runs between stilling everyone and placing the
        // pair.
        phone.onGameThread(() -> {
            for (Actor a = (Actor) Phone.get(world, "thinkers"); a != null; a = a.nextThinker) {
                a.dx = 0;
                a.dy = 0;
            }
            moveTo(foe, 440, 300);
            moveTo(hero, 440 - gap, 300);
            hero.facing = 1;
            hero.hp = hp;
            // Raising baseMaxHp to at least hp keeps a large test hp within the hero's maximum.
            hero.baseMaxHp = Math.max(hp, hero.baseMaxHp);
        });
    }

    /** Stages the foe with 1 hp and knocks it down, holding right on. */
    private void finish(Actor foe, int heroHp) {
        stage(foe, 30, heroHp);
        // With 1 hp left, one landed hit knocks the foe down.
        phone.onGameThread(() -> foe.hp = 1);
        fight(foe);
    }

    /** The elder stands at 140,120; from the spawn at 180,200 this reaches his zone. */
    private void walkToElder() {
        // Walks left to x 164 or less, then up to y 150 or less.
        phone.walk(Phone.LEFT, () -> hero.x <= 164);
        phone.walk(Phone.UP, () -> hero.y <= 150);
    }

    /** Holds right into the foe and attacks until it is gone. */
    private void fight(Actor foe) {
        phone.hold(Phone.RIGHT);
        // At most 20 attacks; stops early once the foe's kind reads -10 or a dialog opens, since
        // -1 means no dialog.
        for (int i = 0; i < 20 && foe.kind != -10 && field("dialogId") == -1; i++) {
            phone.key(Phone.FIRE);
            phone.settle();
        }
    }

    @Test
    public void exitsLeadOnThroughEveryLevelAndBackEachWithItsTilesetAndTune() {
        enterVillage();
        Sound[] sounds = (Sound[]) Phone.get(phone.screen, "sounds");
        // from the village the exit at 340,340 leads to level 1
        phone.walk(Phone.DOWN, () -> hero.y >= 344);
        // With the hero down at y 344, holding right carries him into the exit.
        phone.hold(Phone.RIGHT);
        arrive(1);
        phone.release(Phone.RIGHT);
        // The order in which the exits lead on: level 9 is never reached, since 8 leads to 10.
        int[] next = {2, 3, 4, 5, 6, 7, 8, 10};
        // The sound index that plays on each level id from 0 to 10.
        int[] tune = {0, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5};
        for (int i = 0; i < next.length; i++) {
            int from = world.levelId;
            assertNotNull("tileset of level " + from, world.sprites[TILESET[from]].frames[0]);
            assertEquals(Sound.SOUND_PLAYING, sounds[tune[from]].getState());
            // the spawn lies outside the exits: the hero stays
            phone.settle();
            assertEquals(from, world.levelId);
            assertFalse(flag("changingLevel"));
            // The offsets 20 and 10 put the hero inside the exit's zone rather than on its corner.
            int x = field("nextExitX") + 20;
            int y = field("nextExitY") + 10;
            phone.onGameThread(() -> moveTo(hero, x, y));
            arrive(next[i]);
        }
        assertEquals(Sound.SOUND_PLAYING, sounds[5].getState());
        // A negative x for the exit on marks level 10 as the last.
        assertTrue("the exit on from level 10 is off the map", field("nextExitX") < 0);
        // back: 10 leads to 8, to the spot by 8's exit on
        int x = field("prevExitX") + 20;
        int y = field("prevExitY") + 10;
        phone.onGameThread(() -> moveTo(hero, x, y));
        arrive(8);
        // Coming back arrives at this fixed spot beside level 8's exit on.
        assertEquals(420, hero.x);
        assertEquals(500, hero.y);
        phone.settle();
        assertEquals(8, world.levelId);
    }

    @Test
    public void fireHitsTheFacedEnemyWhoseDefeatGivesExpALevelAndCoinsPickedUpByWalking() {
        enterVillage();
        goTo(1);
        // A random that always returns 60 makes the foe drop coins.
        world.random = always(60);
        Actor foe = first(1);
        stage(foe, 30, 1000);
        int gold = field("gold");
        phone.hold(Phone.RIGHT);
        phone.key(Phone.FIRE);
        Phone.waitFor("a hit", () -> foe.hp < foe.maxHp);
        // The first hit takes exactly the hero's attack off the foe.
        assertEquals(foe.maxHp - hero.getAttack(), foe.hp);
        fight(foe);
        assertEquals(-10, foe.kind);
        // The defeat gives 100 exp, and walking onto the coins with right still held adds 100
        // gold.
        assertEquals(100, hero.exp);
        Phone.waitFor("the coins", () -> field("gold") == gold + 100);
        phone.release(Phone.RIGHT);
        // The level-up comes only after right is released, and raises levelUps to 1.
        Phone.waitFor("the level up", () -> hero.level == 2);
        assertEquals(1, hero.levelUps);
    }

    @Test
    public void aHitLandsOnlyOnTheSideTheHeroFaces() {
        enterVillage();
        goTo(1);
        Actor foe = first(1);
        stage(foe, 30, 1000);
        phone.onGameThread(() -> {
            // Facing 3 turns the hero away from the foe on his right, so the queued attack misses
            // but is still used up.
            hero.facing = 3;
            Phone.set(world, "attackQueued", Boolean.TRUE);
            Phone.call(world, "interact", hero, foe);
        });
        assertEquals(foe.maxHp, foe.hp);
        assertFalse("the attack is spent all the same", ((Boolean) Phone.get(world, "attackQueued")).booleanValue());
        phone.onGameThread(() -> {
            hero.facing = 1;
            Phone.set(world, "attackQueued", Boolean.TRUE);
            Phone.call(world, "interact", hero, foe);
        });
        assertTrue(foe.hp < foe.maxHp);
    }

    @Test
    public void aDroppedCoinIsDrawnWithTheWorld() {
        enterVillage();
        goTo(1);
        // Coins are dropped at once, then the world is drawn with the coin in it before the hero
        // walks over it.
        world.random = always(60);
        Actor foe = first(1);
        stage(foe, 60, 1000);
        phone.onGameThread(() -> {
            Phone.call(world, "onActorDefeated", foe);
            Graphics g = Image.createImage(176, 220).getGraphics();
            world.drawWorld(g, true, world.maxScrollX, 300 - 110);
        });
        phone.walk(Phone.RIGHT, () -> field("gold") == 120);
    }

    @Test
    public void defeatedEnemiesMayLeaveAnItemThatWalkingOverPutsInTheBag() {
        enterVillage();
        goTo(1);
        // A random that always returns 12 makes the foe drop kind 30, an equipment pickup, which
        // lands in bag slot 5.
        world.random = always(12);
        Actor foe = first(1);
        finish(foe, 1000);
        Phone.waitFor("the sword", () -> hero.bag[5] == 30);
        phone.release(Phone.RIGHT);
    }

    @Test
    public void enemiesHurtByContactAndByShots() {
        enterVillage();
        goTo(1);
        Actor foe = first(1);
        // A gap of 20 puts the hero in contact with the foe; the shooter of kind 4 on level 3 is
        // staged 60 away and hits with a shot.
        stage(foe, 20, 1000);
        Phone.waitFor("contact damage", () -> hero.hp < 1000);
        // power 30 less the hero's 7
        assertEquals(1000 - 23, hero.hp);
        goTo(3);
        Actor shooter = first(4);
        stage(shooter, 60, 1000);
        Phone.waitFor("a shot", () -> hero.hp < 1000);
        // power 20 less the hero's 2
        assertEquals(1000 - 18, hero.hp);
    }

    @Test
    public void losingAllHpBringsTheHeroBackToTheVillage() {
        enterVillage();
        goTo(2);
        Actor foe = first(1);
        // One point of contact damage ends the hero; he arrives back in the village with 1 hp.
        stage(foe, 20, 1);
        arrive(0);
        assertEquals(1, hero.hp);
    }

    @Test
    public void magicSpendsManaFiresAndBoostsAndIsRefusedWithoutMana() {
        enterVillage();
        goTo(1);
        phone.onGameThread(() -> {
            // Skills 1, 2, 4 and 7 are learned; slot 1 casts skill 2 on FIRE and slot 2 casts
            // skill 1.
            hero.skillLevels[1] = 1;
            hero.skillLevels[2] = 3;
            hero.skillLevels[4] = 1;
            hero.skillLevels[7] = 1;
            hero.hp = 30;
            hero.facing = 1;
            Phone.set(world, "magicSlot1", Integer.valueOf(2));
            Phone.set(world, "magicSlot2", Integer.valueOf(1));
        });
        // sword qi, 5 mana; at level 3 its 18 hp of range last nine ticks
        phone.key(Phone.FIRE);
        // 40 mana less the sword qi's 5 leaves 35, and first throws unless a kind 28 projectile
        // exists.
        assertEquals(35, hero.magic);
        first(28);
        // again within the shared cooldown: refused, and no mana is taken
        phone.onGameThread(() -> {
            // Setting lastSkillTurn to the current turn makes the next skill fall within the
            // shared cooldown.
            Phone.set(world, "lastSkillTurn", Phone.get(world, "turnCounter"));
            Phone.call(world, "useAction", Integer.valueOf(2));
        });
        assertEquals(35, hero.magic);
        // prayer on 9 heals a fifth of 60, for 10 mana
        phone.key('9');
        // A fifth of 60 is 12, so hp goes from 30 to 42, and mana from 35 to 25.
        assertEquals(42, hero.hp);
        assertEquals(25, hero.magic);
        // holy light fans out two beams
        phone.onGameThread(() -> Phone.set(world, "magicSlot1", Integer.valueOf(4)));
        phone.key(Phone.FIRE);
        // Holy light costs 10: 25 leaves 15.
        assertEquals(15, hero.magic);
        int beams = 0;
        for (Actor a = (Actor) Phone.get(world, "thinkers"); a != null; a = a.nextThinker) {
            if (a.kind == 27) {
                beams++;
            }
        }
        assertEquals(2, beams);
        // at level 3 five beams fan out evenly, from -2 to 2 sideways
        int[] sideways = new int[5];
        phone.onGameThread(() -> {
            hero.skillLevels[4] = 3;
            Phone.call(world, "useAction", Integer.valueOf(4));
            // The five beams just fired are read from the head of the thinkers list.
            Actor a = (Actor) Phone.get(world, "thinkers");
            for (int i = 0; i < 5; i++, a = a.nextThinker) {
                sideways[i] = a.dy;
            }
        });
        assertArrayEquals(new int[] {2, 1, 0, -1, -2}, sideways);
        // hot blood boosts everything for a while
        phone.onGameThread(() -> {
            hero.magic = 40;
            Phone.set(world, "magicSlot1", Integer.valueOf(7));
        });
        // The attack before the boost; with hot blood it becomes half as much again, 20 to 30 for
        // instance.
        int attack = hero.getAttack();
        phone.key(Phone.FIRE);
        assertTrue(hero.boosted[2]);
        assertEquals(attack * 3 / 2, hero.getAttack());
        // Hot blood cost 30 of the 40 mana.
        assertEquals(10, hero.magic);
        // 10 mana left: the 10 of a prayer would leave none, so it is refused
        phone.onGameThread(() -> hero.hp = 30);
        phone.key('9');
        assertEquals(10, hero.magic);
        assertEquals(30, hero.hp);
    }

    @Test
    public void theEldersQuestCountsDownInLevelsFourAndFiveThenHeRewards() {
        enterVillage();
        walkToElder();
        phone.key(Phone.FIRE);
        // Dialog 4 is the elder's request; accepting it sets the first quest stage.
        assertEquals(4, field("dialogId"));
        phone.key(Phone.FIRE);
        assertTrue(world.questStages[0]);
        goTo(4);
        // Level 4 starts count A at 12, and each defeat there takes one off.
        assertEquals(12, world.questCountA);
        Actor foe = first(1);
        finish(foe, 1000);
        phone.release(Phone.RIGHT);
        assertEquals(11, world.questCountA);
        // Count A at 1 makes the next defeat finish it, moving the quest to stage 1; count B on
        // level 5 works the same way.
        phone.onGameThread(() -> world.questCountA = 1);
        Actor last = first(3);
        finish(last, 1000);
        phone.release(Phone.RIGHT);
        assertTrue(world.questStages[1]);
        goTo(5);
        phone.onGameThread(() -> world.questCountB = 1);
        Actor wolf = first(5);
        finish(wolf, 1000);
        phone.release(Phone.RIGHT);
        assertTrue(world.questStages[2]);
        goTo(0);
        walkToElder();
        phone.key(Phone.FIRE);
        // Back with the elder, dialog 6 hands over the reward: item 64 somewhere in the 15 bag
        // slots.
        assertEquals(6, field("dialogId"));
        phone.key(Phone.FIRE);
        assertTrue(world.questStages[3]);
        boolean rewarded = false;
        for (int i = 0; i < 15; i++) {
            rewarded |= hero.bag[i] == 64;
        }
        assertTrue(rewarded);
        // his closing words give nothing more: the mother's reward is hers
        assertEquals(9, field("dialogId"));
        phone.key(Phone.FIRE);
        assertEquals(-1, field("dialogId"));
        // questFlags[1] stays unset and no bag slot holds item 34.
        assertFalse(world.questFlags[1]);
        for (int i = 0; i < 15; i++) {
            assertTrue(hero.bag[i] != 34);
        }
    }

    @Test
    public void leavingTheQuestsLevelsBackwardsResetsTheCounts() {
        enterVillage();
        // Leaving level 4 back to 3 resets count A to 12 and keeps stage 0.
        phone.onGameThread(() -> world.questStages[0] = true);
        goTo(4);
        phone.onGameThread(() -> world.questCountA = 3);
        goTo(3);
        assertEquals(12, world.questCountA);
        assertTrue(world.questStages[0]);
        phone.onGameThread(() -> {
            world.questStages[0] = false;
            world.questStages[1] = true;
        });
        // Leaving level 5 on to 6 resets count B to 11 and sets the quest back from stage 1 to
        // stage 0.
        goTo(5);
        phone.onGameThread(() -> world.questCountB = 2);
        goTo(6);
        assertEquals(11, world.questCountB);
        assertTrue(world.questStages[0]);
        assertFalse(world.questStages[1]);
    }

    @Test
    public void defeatingTheLevelTenEnemyShowsTheEndingThenTheMenu() {
        enterVillage();
        // The boss is kind 7; 5000 hp leaves the hero enough to last the fight.
        goTo(10);
        Actor boss = first(7);
        finish(boss, 5000);
        // Its defeat shows the ending as state 13, then passes through state 4 and returns to the
        // menu, state 3.
        phone.waitState(13);
        assertNotNull(Phone.get(phone.screen, "endingLines"));
        phone.waitState(4);
        phone.waitState(3);
    }
}
