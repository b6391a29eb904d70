/*
 * Drives battles end to end. Each test places the hero next to a battle cell with a seeded Random,
 * so the enemy count and gold are fixed. It then walks onto the cell, picks commands with the
 * keys, and checks mana, hit points, gold, experience, levels, story counters and the cleared
 * cell. The command index is 0 summon, 1 spell, 2 item and 3 flee. The battle states seen are 0
 * command, 1 items, 2 summon, 5 spells, 7 defeat, 8 victory and 9 target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import src.Phone;
import src.RpgMidlet;

public class BattleTest {

    // new Random(0): one enemy, 8 gold; new Random(1): two enemies, 8 << 1 gold.
    private static final long ONE = 0, TWO = 1;

    private RpgCanvas game;
    private BattleScreen battle;

    /**
     * Attack is set after the new game begins, so damage depends on the test and not on the
     * starting value.
     */
    private void newGame(int attack) {
        game = Phone.newGame();
        battle = game.battleScreen;
        game.attack = (byte) attack;
    }

    /** Walks onto the battle cell (x, y) of the map the hero is on. */
    private void fight(int x, int y, long seed) {
        // The seed must be set before the step onto the cell, since the encounter is drawn from
        // game.random.
        game.random = new Random(seed);
        // The hero starts just left of the cell, so holding RIGHT walks onto it; cell (10, 8) puts
        // him at (152, 104).
        game.posX = x * 16 - 8;
        game.posY = y * 16 - 24;
        Phone.hold(Phone.RIGHT, () -> game.screenState == 3);
        assertEquals(0, battle.state);
    }

    /**
     * Pressing DOWN until the index matches relies on the command list wrapping.
     */
    private void command(int choice) {
        while (battle.choiceIndex != choice) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
    }

    /** Casts the group spell (skill 1) and leaves the victory screen. */
    private void win() {
        command(1);
        // In the spell list, RIGHT moves to the group spell and SELECT casts it; state 8 is the
        // victory screen, which SELECT leaves.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> battle.state == 8);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);
    }

    @Test
    public void aSpellWinsPaysGoldAndExperienceAndClearsTheCell() {
        newGame(50);
        // A maximum of 100 keeps the 2 experience points from raising the level.
        game.maxExp = 100;
        fight(10, 8, ONE);
        command(1);
        assertEquals(5, battle.state);
        Phone.key(Phone.SELECT);
        // The fireball costs 5, the same drop the two-target test sees from 12 to 7 and from 7 to
        // 2.
        assertEquals(55, game.mp);
        Phone.waitFor(() -> battle.state == 8);
        // This is 100 starting gold plus the 8 that seed ONE pays.
        assertEquals(108, game.gold);
        assertEquals(2, game.exp);
        assertEquals(1, game.level);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);
        // The cleared cell stops the same fight from starting again.
        assertEquals(0, RpgCanvas.collision[10][8]);
    }

    @Test
    public void levelRisesWhenExperienceReachesItsMaximumUpToLevel21() {
        newGame(50);
        // At level 21 a full experience bar no longer levels up, so the experience stays at 2.
        game.level = 21;
        game.exp = 0;
        game.maxExp = 2;
        fight(10, 8, ONE);
        win();
        assertEquals(21, game.level);
        assertEquals(2, game.exp);

        game.level = 1;
        game.exp = 0;
        // Cell (10, 8) was cleared by the first fight, so another battle cell is used.
        fight(15, 10, ONE);
        win();
        // The level rises from 1 to 2: experience resets to 0, the maximum becomes 15, attack and
        // defense rise by 1, and hit points and mana refill to their new maxima.
        assertEquals(2, game.level);
        assertEquals(0, game.exp);
        assertEquals(15, game.maxExp);
        assertEquals(51, game.attack);
        assertEquals(4, game.defense);
        assertEquals(110, game.maxHp);
        assertEquals(110, game.hp);
        assertEquals(65, game.maxMp);
        assertEquals(65, game.mp);
    }

    @Test
    public void summonDrinkAPotionThenFlee() {
        newGame(5);
        fight(10, 8, ONE);
        command(0);
        assertEquals(2, battle.state);
        Phone.key(Phone.SELECT);
        assertTrue(battle.hasPet);
        Phone.waitFor(() -> battle.state == 0);
        // Without a level-up the enemy's hit is 6, so 100 becomes 94.
        assertEquals(94, game.hp); // 8 + encounter 0 + level 1 - defense 3

        command(2);
        assertEquals(1, battle.state);
        // Two DOWNs reach the potion, the first SELECT picks it and the second drinks it, which
        // brings hit points back to 100 and leaves 2 potions.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(100, game.hp);
        assertEquals(2, game.itemScreen.potionCounts[0][0]);
        Phone.waitFor(() -> battle.state == 4); // the angel attacks, then the enemy
        Phone.waitFor(() -> battle.state == 0);
        assertEquals(94, game.hp);

        // UP from 0 wraps to 3, the flee command.
        Phone.key(Phone.UP);
        assertEquals(3, battle.choiceIndex);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);
        assertFalse(battle.hasPet);
        // Fleeing pays no gold, yet the cell is still cleared and the summoned pet is gone.
        assertEquals(100, game.gold);
        assertEquals(0, RpgCanvas.collision[10][8]);
    }

    @Test
    public void map5FileHoldsItsBattleCells() {
        game = Phone.toVillage();
        battle = game.battleScreen;
        // The collision table comes from map 5's file, and nonzero values there mark battle cells.
        assertEquals(53, RpgCanvas.collision[10][3]);
        fight(3, 3, ONE);
        command(0);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> battle.state == 0);
        assertEquals(69, game.hp); // 30 + encounter 3 + level 1 - defense 3
        command(3);
        assertEquals(1, game.screenState);
        assertEquals(5, game.mapId);
        assertEquals(0, RpgCanvas.collision[3][3]);
    }

    @Test
    public void theStrongestGroupSpellOfAStrongHeroStillWins() {
        newGame(30);
        fight(10, 8, ONE);
        command(1);
        // RIGHT reaches the group spells and the two DOWNs pick the strongest, which leaves 30
        // mana.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(30, game.mp);
        Phone.waitFor(() -> battle.state == 8 || battle.state == 0);
        assertEquals(8, battle.state); // 6 * 30 damage against 41 hit points
        Phone.key(Phone.SELECT);
    }

    @Test
    public void afterKillingTheFirstOfTwoAndFleeingTheNextEnemyFights() {
        newGame(50);
        fight(10, 8, TWO);
        // Seed TWO gives two enemies; only the first dies before the hero flees.
        command(1);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT); // a fireball on the first enemy
        Phone.waitFor(() -> battle.state == 0);
        command(3);
        assertEquals(1, game.screenState);

        // A new seed-ONE fight must start with a live enemy, whatever the last battle left behind.
        fight(15, 10, ONE);
        command(0);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> battle.state == 0); // the enemy is alive and attacks
        assertTrue(game.hp < 100);
        command(3);
    }

    @Test
    public void defeatShowsGameOverThenTheMenu() {
        newGame(5);
        fight(10, 8, ONE);
        // With 6 hit points, the enemy's hit of 6 reaches 0, which leads to the defeat state 7,
        // then game over 51, then the main menu.
        game.hp = 6;
        command(0);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> battle.state == 7);
        assertTrue(game.hp <= 0);
        Phone.key(Phone.SELECT);
        assertEquals(51, game.screenState);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> RpgMidlet.display.getCurrent() instanceof MenuCanvas);
    }

    @Test
    public void spellsCostManaAndOneTargetIsChosenAmongTwo() {
        newGame(50);
        fight(10, 8, TWO);
        // With 12 mana, wall of fire is refused and the spell list stays open.
        game.mp = 12;
        command(1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(5, battle.state); // wall of fire costs 15
        assertEquals(12, game.mp);

        // The fireball goes to the target screen, where UP wraps the target from 0 to 1; the cast
        // costs 5, so mana goes from 12 to 7.
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals(9, battle.state);
        Phone.key(Phone.UP);
        assertEquals(1, battle.targetId);
        Phone.key(Phone.SELECT);
        assertEquals(7, game.mp);
        Phone.waitFor(() -> battle.state == 0); // one enemy left, and it attacks

        command(1);
        Phone.key(Phone.SELECT); // the fireball goes to the one left
        assertEquals(2, game.mp);
        Phone.waitFor(() -> battle.state == 8);
        // This is 100 starting gold plus 8 << 1 = 16 for the two enemies.
        assertEquals(116, game.gold);
        Phone.key(Phone.SELECT);
    }

    @Test
    public void fiftyMonsterQuestCountsDownToStage7() {
        newGame(50);
        game.storyStage = 6;
        // At stage 6 each victory lowers the counter; when it reaches 0, the stage moves to 7 and
        // a dialogue opens.
        game.turnCounter = 2;
        fight(10, 8, ONE);
        win();
        assertEquals(1, game.turnCounter);
        assertEquals(6, game.storyStage);

        fight(15, 10, TWO);
        win();
        assertEquals(0, game.turnCounter);
        assertEquals(7, game.storyStage);
        assertTrue(game.dialogueActive);
        Phone.closeDialogue();
    }
}
