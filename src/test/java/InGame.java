import org.junit.After;

/** What the game's tests share: the phone, the world and its hero, and reading the world. */
abstract class InGame {

    Phone phone;
    VillageCanvas world;
    Hero hero;

    @After
    public void stopPhone() {
        if (phone != null) {
            phone.stop();
        }
    }

    void enterVillage() {
        phone = Phone.inVillage();
        world = phone.world();
        hero = world.hero;
    }

    int field(String name) {
        return ((Number) Phone.get(world, name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) Phone.get(world, name)).booleanValue();
    }
}
