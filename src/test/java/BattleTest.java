/*
 * Drives battles through Phone's key handlers and checks the results in the game's own fields.
 * encounter walks the hero down and then left into the enemy on map 0. awaitPartysTurn polls until
 * the bits of game.state below the mode and the ui state are both zero, and castFirstSpell goes on
 * from there to the spell list and the first target. Each test starts from a new game or the
 * chief's battle and writes unit stats in place to force one case. It ends with Phone.fight, so
 * the next test's newGame can quit to the title from the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battle rules the jobs rest on: MP costs, whole-side spells, the turn order and the party after a victory. */
public class BattleTest {
    /**
     * Down until blocked, then LEFT held until the mode bits show a battle; it returns only once
     * track 1 is playing.
     */
    static GameCanvas encounter() {
        GameCanvas game = Phone.newGame();
        Phone.walkUntilStopped(Phone.DOWN);
        Phone.hold(Phone.LEFT, "the encounter", () -> Phone.mode() == Phone.MODE_BATTLE);
        Phone.await("the battle track", () -> Phone.playing(1));
        return game;
    }

    /**
     * No bits set below the mode and no message or list open is the test's sign that the party can
     * act, so keys sent after this wait reach the command step rather than an animation or the
     * enemies' turn.
     */
    static void awaitPartysTurn(GameCanvas game) {
        Phone.await("the party's turn", () -> Phone.mode() == Phone.MODE_BATTLE && (game.state & 0xfff) == 0
                && game.ui.state == 0);
    }

    /**
     * LEFT then the left soft key opens the magic view, which is sub-view 8 once shown. The second
     * soft press picks the first spell, and the third confirms the target once the low state byte
     * reads 1.
     */
    static void castFirstSpell(GameCanvas game) {
        awaitPartysTurn(game);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the spell list", () -> (int) Phone.get("subView") == 8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the target", () -> (game.state & 0xff) == 1);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void aCastSpendsItsCostAndTooLittleMpIsRefused() {
        GameCanvas game = encounter();
        SpriteAnimation hero = Phone.hero();
        // A new game's hero enters battle with 12 MP, so fire's cost of 4 leaves 8.
        assertEquals(12, hero.state[SpriteAnimation.SLOT_MP]);
        castFirstSpell(game);
        Phone.await("the enemies' turn", () -> (game.state & 0xf00) != 0);
        assertEquals("fire costs 4 MP", 8, hero.state[SpriteAnimation.SLOT_MP]);

        awaitPartysTurn(game);
        // 3 is below fire's cost of 4, so this cast must be refused, spend nothing and leave the
        // turn with the hero.
        hero.state[SpriteAnimation.SLOT_MP] = 3;
        castFirstSpell(game);
        Phone.await("the refusal", () -> game.ui.state == GameUi.STATE_MESSAGE);
        assertEquals("魔法值不够,不能使用该魔法", game.ui.message);
        // Closing the refusal returns to the party's turn with selected still 0, the hero, and MP
        // still 3.
        Phone.press(Phone.LEFT_SOFT);
        awaitPartysTurn(game);
        assertEquals(3, hero.state[SpriteAnimation.SLOT_MP]);
        assertEquals("still the hero's turn", 0, (int) Phone.get("selected"));
        Phone.fight();
    }

    @Test
    public void anEnemyWithASpellAndNoMpAttacksPlainly() {
        // In the chief's battle the wolf is units[1][1] and knows exactly one spell.
        Phone.playToTheChiefsBattle();
        SpriteAnimation wolf = Phone.units()[1][1];
        assertEquals(1, wolf.spellCount);
        // The MP is read only to name it in the failure message.
        int mp = wolf.state[SpriteAnimation.SLOT_MP];
        // The wolf acts last, so after the enemies' turn battleMode is its action.
        Phone.fight(() -> assertNotEquals("the wolf cast fire with " + mp + " MP", 0x200,
                (int) Phone.get("battleMode") & 0xff00));
    }

    @Test
    public void anEnemysWholeSideSpellHitsThePartyAlone() {
        GameCanvas game = encounter();
        // 999 HP keeps the hero standing through as many enemy rounds as the loop needs.
        Phone.hero().state[SpriteAnimation.SLOT_HP] = 999;
        SpriteAnimation caster = Phone.units()[1][0];
        // The first enemy is given spell id 1 and 99 MP, so its MP dropping below 99 is the loop's
        // sign that it has cast.
        caster.spells[0] = 1;
        caster.spellCount = 1;
        caster.state[SpriteAnimation.SLOT_MP] = 99;
        // units[0][1] is a hero loaded on the map but not in the fighting party, so its HP must
        // stay the same.
        SpriteAnimation outside = Phone.units()[0][1];
        int hp = outside.state[SpriteAnimation.SLOT_HP];
        // Each round the party presses UP and then the left soft key; 30 rounds without the enemy
        // spending MP fail the test instead of waiting forever.
        for (int turn = 0; caster.state[SpriteAnimation.SLOT_MP] == 99; turn++) {
            assertTrue("no cast in 30 turns", turn < 30);
            awaitPartysTurn(game);
            Phone.press(Phone.UP);
            Phone.press(Phone.LEFT_SOFT);
        }
        // Waiting for the next party turn lets the spell's effects finish before the HP is
        // compared.
        awaitPartysTurn(game);
        assertEquals("a hero outside the party was hit", hp, outside.state[SpriteAnimation.SLOT_HP]);
        Phone.fight();
    }

    @Test
    public void aReorderedPartySkipsItsKnockedOutMemberAndIsRestoredAfterVictory() {
        GameCanvas game = Phone.newGame();
        // The formation menu, item 3, is walked to put this companion into party slot 1, as the
        // name check below confirms; three right soft presses then leave the name list and the
        // menus.
        Phone.hold(Phone.LEFT_SOFT, "the menu", () -> game.ui.state == GameUi.STATE_LIST);
        Phone.choose(3);
        Phone.choose(0);
        Phone.choose(2);
        Phone.choose(0);
        Phone.readDialogsUntil("the name list", () -> game.ui.state == GameUi.STATE_LIST);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.await("free play", Phone::freePlay);
        SpriteAnimation member = ((SpriteAnimation[]) Phone.get("party"))[1];
        assertEquals("雷慕", member.name);

        Phone.walkUntilStopped(Phone.DOWN);
        Phone.hold(Phone.LEFT, "the encounter", () -> Phone.mode() == Phone.MODE_BATTLE);
        Phone.await("the battle track", () -> Phone.playing(1));
        // 1 HP and layer flag 256 are what this test uses for a knocked-out member, and 14 EXP
        // lets this battle's reward raise it to level 2.
        member.state[SpriteAnimation.SLOT_HP] = 1;
        member.layerFlags = 256;
        member.state[SpriteAnimation.SLOT_EXP] = 14;
        // Read before the fight so the level-up can be shown to change it.
        int hpBase = member.state[SpriteAnimation.SLOT_HP_BASE];
        awaitPartysTurn(game);
        // The hero acts with two soft presses. If the knocked-out member were given a turn,
        // selected would then read 1, not 0.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        awaitPartysTurn(game);
        assertEquals("the knocked-out member got a turn", 0, (int) Phone.get("selected"));
        Phone.fight();
        Phone.readDialogsUntil("free play", Phone::freePlay);
        assertEquals(2, member.state[SpriteAnimation.SLOT_LEVEL]);
        assertNotEquals(hpBase, member.state[SpriteAnimation.SLOT_HP_BASE]);
        // After the level-up the maximum HP is four times the HP base, and HP is refilled to that
        // maximum.
        assertEquals("the new maximum HP", member.state[SpriteAnimation.SLOT_HP_BASE] * 4,
                member.state[SpriteAnimation.SLOT_MAX_HP]);
        assertEquals("full HP", member.state[SpriteAnimation.SLOT_MAX_HP], member.state[SpriteAnimation.SLOT_HP]);
    }
}
