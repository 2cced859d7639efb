/*
 * Checks map-0 play from a fresh game each time: the start position, bag and gold, walking into
 * units and rocks, a locked exit, an item pickup, the merchant's buy and sell rules, and a battle
 * reached on foot. Every move goes through Phone's walk and hold helpers, and every result is read
 * back from GameCanvas fields by reflection. The buying and selling test holds a quest item before
 * it sells, so the refusal can be checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs on the first map, each from a new game started at the title. */
public class MapTest {
    /**
     * Builds the {column, row} pair that SpriteAnimation.origin holds, with the column put through
     * Phone.c; e.g. cell(3, 18) is {291, 18}.
     */
    static int[] cell(int a, int r) {
        return new int[]{Phone.c(a), r};
    }

    @Test
    public void newGameReachesFreePlayWithTheHeroesAndMapMusic() {
        GameCanvas game = Phone.newGame();
        // A new game starts in chapter 0 with three heroes loaded, 100 gold, two of item 0 and map
        // track 2 playing.
        assertEquals(0, game.chapter);
        assertArrayEquals(cell(3, 18), Phone.hero().origin);
        assertEquals("艾文", Phone.hero().name);
        assertEquals(3, ((int[]) Phone.get("unitCounts"))[0]);
        assertEquals(100, Phone.gold());
        assertEquals(2, Phone.inBag(0));
        assertTrue(Phone.playing(2));
    }

    @Test
    public void walkingStopsAtUnitsAndBlockedCellsWhileTheViewFollows() {
        Phone.newGame();
        // Read before walking so the comparison after the downward walk shows that the view
        // scrolled with the hero.
        int camX = (int) Phone.get("camX");
        assertArrayEquals("the merchant stops the hero", cell(2, 18), Phone.walkUntilStopped(Phone.UP));
        assertArrayEquals("the rock stops the hero", cell(6, 18), Phone.walkUntilStopped(Phone.DOWN));
        assertNotEquals(camX, (int) Phone.get("camX"));
    }

    @Test
    public void aLockedExitStepsTheHeroBackAndAPickupLandsInTheBag() {
        GameCanvas game = Phone.newGame();
        // Holding LEFT reaches the locked exit: its message appears, the hero is set back at
        // {c(3), 13} and the chapter stays 0.
        Phone.hold(Phone.LEFT, "the locked exit's message", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("还是先去见长老吧。", game.ui.message);
        assertArrayEquals(cell(3, 13), Phone.hero().origin);
        assertEquals(0, game.chapter);
        Phone.readDialogsUntil("free play", Phone::freePlay);

        // STAR acts beside the hero; here it picks up item 7, which lands in the bag with a count
        // of 1.
        Phone.press(Phone.STAR);
        Phone.await("the pickup's message", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("找到物品:长老的信", game.ui.message);
        Phone.readDialogsUntil("free play", Phone::freePlay);
        assertEquals(1, Phone.inBag(7));
    }

    @Test
    public void theShopRefusesTooLittleGoldAndQuestItemsAndBuysAndSells() {
        GameCanvas game = Phone.newGame();
        Phone.hold(Phone.LEFT, "the locked exit", () -> game.ui.state == GameUi.STATE_MESSAGE);
        Phone.readDialogsUntil("free play", Phone::freePlay);
        // The letter is fetched first so that the bag holds a quest item for the sell refusal
        // further down.
        Phone.press(Phone.STAR);
        Phone.readDialogsUntil("the letter in the bag", () -> Phone.inBag(7) == 1 && Phone.freePlay());
        Phone.walkUntilStopped(Phone.UP);
        assertArrayEquals("beside the merchant", cell(1, 17), Phone.walkUntilStopped(Phone.RIGHT));

        Phone.press(Phone.STAR);
        Phone.await("buy or sell", () -> game.ui.state == GameUi.STATE_LIST);
        // Buy list: entry 4 costs more than the 100 gold held and is refused, while entry 0 costs
        // 40, leaving 60 gold and one of item 1.
        Phone.choose(0);
        Phone.choose(4);
        Phone.await("the refusal", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("金币不够！", game.ui.message);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(0);
        Phone.await("the purchase", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals(60, Phone.gold());
        assertEquals(1, Phone.inBag(1));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);

        Phone.press(Phone.STAR);
        Phone.await("buy or sell", () -> game.ui.state == GameUi.STATE_LIST);
        // Sell list: entry 1 is the quest letter and is refused; entry 0 sells one item 0 for 5,
        // taking gold from 60 to 65, and the letter stays.
        Phone.choose(1);
        Phone.choose(1);
        Phone.await("the quest item refused", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("任务道具不能交易", game.ui.message);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(0);
        Phone.await("a herb sold", () -> Phone.inBag(0) == 1);
        assertEquals(65, Phone.gold());
        assertEquals(1, Phone.inBag(7));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("free play", Phone::freePlay);
    }

    @Test
    public void walkingIntoTheEnemyStartsABattleWhoseVictoryPaysAndClearsTheMap() {
        GameCanvas game = Phone.newGame();
        Phone.walkUntilStopped(Phone.DOWN);
        // Same walk as BattleTest.encounter; two enemies are on the field.
        Phone.hold(Phone.LEFT, "the encounter", () -> Phone.mode() == Phone.MODE_BATTLE);
        Phone.await("the battle track", () -> Phone.playing(1));
        assertEquals(2, ((int[]) Phone.get("unitCounts"))[1]);
        Phone.fight();
        Phone.readDialogsUntil("free play", Phone::freePlay);
        // After the victory the hero has EXP, gold is above 100, the enemy has left the map so
        // unit group 2 holds only the merchant, and the map track plays again.
        assertTrue(Phone.hero().state[SpriteAnimation.SLOT_EXP] > 0);
        assertTrue(Phone.gold() > 100);
        assertEquals("only the merchant is left", 1, ((int[]) Phone.get("unitCounts"))[2]);
        Phone.await("the map track", () -> Phone.playing(2));
    }
}
