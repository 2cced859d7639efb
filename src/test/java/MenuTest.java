/*
 * Works the map menu through list picks: saving and loading, equipping, the formation, the magic
 * list and the quit confirmation. openMenu holds the left soft key until a list opens. message
 * waits for a message, compares its text and closes it. Each step therefore starts only after the
 * previous screen has appeared. Every test ends in free play or at the title, so the next newGame
 * can carry on from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (left soft key on the map) and the quit confirmation (right soft key). */
public class MenuTest {
    static void openMenu(GameCanvas game) {
        Phone.hold(Phone.LEFT_SOFT, "the menu", () -> game.ui.state == GameUi.STATE_LIST);
    }

    /**
     * The expected text doubles as the wait's label, so a timeout names the message that never
     * came; the left soft key then closes it.
     */
    static void message(GameCanvas game, String text) {
        Phone.await(text, () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals(text, game.ui.message);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void saveThenLoadBringsBackThePlaceTheBagAndTheGold() {
        GameCanvas game = Phone.newGame();
        openMenu(game);
        // Item 4 then 0 saves at the start cell with 100 gold and two of item 0; two right soft
        // presses then leave the menus.
        Phone.choose(4);
        Phone.choose(0);
        message(game, " 存储成功!");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);

        // The walk and the pickup change the position and raise item 0 to 3, so each value
        // returning to its saved state proves the load.
        Phone.walkUntilStopped(Phone.DOWN);
        Phone.press(Phone.STAR);
        Phone.readDialogsUntil("the herb picked up", () -> Phone.inBag(0) == 3 && Phone.freePlay());
        openMenu(game);
        Phone.choose(4);
        Phone.choose(1);
        // The load counts as done once the bag is back to 2 and ready is set; only then are the
        // chapter, position, gold and map units compared.
        Phone.await("the saved bag", () -> Phone.inBag(0) == 2 && (boolean) Phone.get("ready"));
        Phone.await("free play after the load", Phone::freePlay);
        assertEquals(0, game.chapter);
        assertArrayEquals(new int[]{Phone.c(3), 18}, Phone.hero().origin);
        assertEquals(100, Phone.gold());
        assertEquals(2, ((int[]) Phone.get("unitCounts"))[2]);
    }

    @Test
    public void equippingAPieceRaisesAttackAndOtherItemsAreRefused() {
        GameCanvas game = Phone.newGame();
        Phone.walkUntilStopped(Phone.UP);
        Phone.press(Phone.STAR);
        Phone.await("buy or sell", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(0);
        Phone.choose(0);
        message(game, "获得物品 铜剑");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);
        // Attack through calculate mode 3 is read before equipping so the gain of 5 can be
        // checked.
        int attack = game.calculate(3, Phone.hero(), null, 0);

        openMenu(game);
        // Menu item 2, bag entry 1 and option 0 equip the bought item 1 into the weapon slot and
        // take it out of the bag.
        Phone.choose(2);
        Phone.choose(1);
        Phone.choose(0);
        message(game, "装备成功");
        assertEquals(1, Phone.hero().state[SpriteAnimation.SLOT_WEAPON]);
        assertEquals(attack + 5, game.calculate(3, Phone.hero(), null, 0));
        assertEquals(0, Phone.inBag(1));
        // With the weapon gone, bag entry 0 is item 0, which cannot be equipped.
        Phone.choose(0);
        Phone.choose(0);
        message(game, "该物品不能装备");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);
    }

    @Test
    public void theFormationKeepsTheHeroAndAddsACompanion() {
        GameCanvas game = Phone.newGame();
        openMenu(game);
        // Removing the first party member, the hero, is refused; adding entry 1 then places that
        // companion in party slot 1 after the hero.
        Phone.choose(3);
        Phone.choose(1);
        Phone.choose(0);
        message(game, "主角不能删除!");
        Phone.choose(0);
        Phone.choose(1);
        Phone.choose(0);
        message(game, "添加成功!");
        SpriteAnimation[] party = (SpriteAnimation[]) Phone.get("party");
        assertEquals("艾文", party[0].name);
        assertEquals("艾梅尔", party[1].name);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);
    }

    @Test
    public void theMagicListShowsAHerosSpellsOrThatHeHasNone() {
        GameCanvas game = Phone.newGame();
        openMenu(game);
        // Item 1 on hero 1 opens sub-view 3 with the spells of units[0][1], who knows two; hero 2
        // knows none and gets a message in place of the list.
        Phone.choose(1);
        Phone.choose(1);
        Phone.await("the magic list", () -> (int) Phone.get("subView") == 3);
        assertEquals(2, Phone.units()[0][1].spellCount);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the menu", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(1);
        Phone.choose(2);
        message(game, "雷慕未学任何魔法");
        Phone.await("the menu", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);
    }

    @Test
    public void theQuitConfirmationGoesBackToTheGameOrToTheTitle() {
        GameCanvas game = Phone.newGame();
        // The right soft key on the map opens a two-entry list: entry 0 goes back to play with the
        // mode still on the map, and entry 1 goes to the title.
        Phone.hold(Phone.RIGHT_SOFT, "the confirmation", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(0);
        Phone.await("free play", Phone::freePlay);
        assertTrue((game.state & 0xf000) == Phone.MODE_MAP);
        Phone.hold(Phone.RIGHT_SOFT, "the confirmation", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(1);
        Phone.await("the title", () -> Phone.atTitle(game));
    }
}
