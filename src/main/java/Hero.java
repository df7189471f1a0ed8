/**
 * Tracks a hero's level, experience, magic and base stats, and derives effective combat values
 * from base stats, equipped items and boost flags. The attack and defense getters add bonusTable
 * entries for the equipped item ids, then apply the 3/2 boost with truncating integer division.
 * levelUp raises the base stats, resets maxHp, refills magic and moves the experience threshold.
 * The skill arrays run in parallel, with eight entries each, indexed by skill position.
 */
class Hero extends Actor {

    int exp;
    int prevLevelExp;
    int level;
    int maxMagic;
    int magic;
    int baseMaxHp;

    int attack;
    int magicAttack;
    int defense;
    int magicDefense;
    int nextLevelExp;

    /**
     * Each flag scales by 3/2: [0] attack and magic attack, [1] defense, [2] all three.
     */
    protected boolean[] boosted = new boolean[3]; // [0] attack and magic attack, [1] defense, [2] all

    int levelUps;
    String[] skills = {
        "\u653b\u51fb", "\u7948\u7977", "\u5251\u6c14", "\u7075\u6ce2", "\u5723\u5149", "\u727a\u7272",
        "\u575a\u5b88", "\u70ed\u8840"};

    /**
     * Parallel to skills by index, so all four arrays must keep the same length and order.
     */
    int[] skillLevels ={1,0,0,0,0,0,0,0};
    int[] costs      = {  0, 10, 5, 10, 10, 20, 25, 30};
    int[] requiredLevels = {  1,  3, 6,  9, 12,  6,  8, 12};

    /**
     * Holds 36 entries, so an equipped id must lie from 29 to 64; a slot holding 0 is empty and
     * adds nothing.
     */
    int[] bonusTable = new int[]{
        6, 12, 18, 24, 30, 36, 2, 4, 6, 8, 10, 12,
        4, 8, 12, 16, 20, 24, 1, 2, 3, 4, 5, 6,
        1, 2, 3, 4, 5, 6, 3, 6, 9, 12, 15, 18
    };

    int[] bag = {
        16,16,18,18,23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    // equipped item ids; an id of 29 or more indexes bonusTable at id - 29
    int[] equipSlots = { 0,0,29,35,0, 0 };

    public Hero(int kind) {
        super(kind);
        exp = 0;

        attack = 10;
        magicAttack = 5;
        defense = 5;
        magicDefense = 2;
        level = 1;
        magic = 40;
        maxHp = 60;
        nextLevelExp = 50;
        prevLevelExp = 0;
        maxMagic = 40;
        baseMaxHp = 60;
        boosted[0] = false;
        boosted[1] = false;
        boosted[2] = false;
        levelUps = 0;
    }


    protected int getAttack() {
        int extra = 0;
        // Only slots 1 and 2 add to attack: the default 10 plus bonusTable[0] = 6 gives 16, and a
        // boost makes it 24.
        if (equipSlots[2]!=0) {
            extra += bonusTable[equipSlots[2]-29];
        }
        if (equipSlots[1]!=0) {
            extra += bonusTable[equipSlots[1]-29];
        }
        int t = attack + extra;
        if (boosted[0] || boosted[2]) {
            t = (t * 3) / 2;
        }
        return t;
    }

    /**
     * Equipment does not affect magic attack; only the boost does.
     */
    protected int getMagicAttack() {
        if (boosted[0] || boosted[2]) {
            return (magicAttack * 3) / 2;
        }
        return magicAttack;
    }

    /**
     * Slots 0, 3, 4 and 5 add to defense: the default 5 plus bonusTable[6] = 2 gives 7, and a
     * boost truncates 7 * 3 / 2 to 10.
     */
    protected int getDefense() {
        int t = defense;
        if (equipSlots[0]!=0) {
            t += bonusTable[equipSlots[0]-29]; 
        }
        if (equipSlots[3]!=0) {
            t += bonusTable[equipSlots[3]-29]; 
        }
        if (equipSlots[4]!=0) {
            t += bonusTable[equipSlots[4]-29];
        }
        if (equipSlots[5]!=0) {
            t += bonusTable[equipSlots[5]-29];
        }
        if (boosted[1] || boosted[2]) {
            t = (t * 3) / 2;
        }
        return t;
    }

    protected int getMagicDefense() {
        return magicDefense;
    }

    protected boolean levelUp() {
        // Raises at most one level per call, so an experience gain past several thresholds needs
        // repeated calls, each returning true.
        if (exp >= nextLevelExp) {
            level++;
            prevLevelExp = nextLevelExp;
            // Adds 100 * (new level - 1) plus the current exp: at exp 50 reaching level 2, the
            // threshold goes from 50 to 50 + 100 + 50 = 200.
            nextLevelExp += 100 * (level - 1) + exp;
            baseMaxHp += 5;
            maxHp = baseMaxHp;
            maxMagic += 2;
            magic = maxMagic;
            attack += 2;
                       magicAttack+=2;
                       defense+=2;
                       magicDefense +=1 ;
            levelUps++;
            System.out.println(level);
            return true;
        }
        return false;
    }
}
