/**
 * Anything placed on a map. Kinds: 0 the hero; 1-7 enemies (7 the boss); 10-14 village people;
 * 16-24 items, 29-64 equipment and 71 coins, which are picked up; 25-28 projectiles; the rest are
 * decorations. The hero, enemies and projectiles think: they are moved each tick.
 */
class Actor {

    /**
     * Starting hp of kinds 0 to 7; projectiles 25 to 27 fly while their hp lasts.
     */
    private static final int[] startHp = {60, 40, 60, 30, 50, 120, 160, 300};
    private static final int projectileHp = 40;

    int kind;
    int x, y;
    int dx, dy;
    int state;
    int facing;
    int hp;
    int maxHp;
    int frame;
    // kind of the actor that fired this projectile
    int owner;
    Actor nextInRow, prevInRow;
    Actor nextThinker;

    Actor(int kind) {
        this.kind = kind;
        if (kind >= 0 && kind < startHp.length) {
            hp = startHp[kind];
        } else if (kind >= 25 && kind <= 27) {
            hp = projectileHp;
        }
        maxHp = hp;
    }

    /**
     * A new state restarts the animation, so the frame stays inside the new cycle.
     */
    void setAnim(int newState) {
        if (state != newState) {
            state = newState;
            frame = 0;
        }
    }

    boolean isEnemy() {
        return kind >= 1 && kind <= 7;
    }

    boolean isPickup() {
        return kind >= 16 && kind <= 24 || kind >= 29 && kind <= 64 || kind == 71;
    }

    boolean isThinker() {
        return kind >= 0 && kind <= 7 || kind >= 25 && kind <= 28;
    }

    /**
     * The hero and the enemies are kept in a save; the map supplies everything else.
     */
    static boolean isPersistent(int kind) {
        return kind >= 0 && kind <= 7;
    }
}
