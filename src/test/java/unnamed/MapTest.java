/*
 * Walks the hero around the maps with held keys and teleports, which set posX and posY directly.
 * It covers the opening, the talks that gate the way out of map 1, every map exit with its arrival
 * point, and the status, inventory and system menus. The last test saves, spoils the state, leaves
 * and continues to check the restore. Each test starts from Phone.newGame, which sets music off
 * and closes the opening dialogue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import src.Phone;
import src.RpgMidlet;

public class MapTest {

    private RpgCanvas game;

    private void teleport(int x, int y) {
        game.posX = x;
        game.posY = y;
    }

    /**
     * Holding the key until a dialogue opens means the hero has walked into the one he talks to.
     */
    private void talk(int key) {
        Phone.hold(key, () -> game.dialogueActive);
        Phone.closeDialogue();
    }

    /** Walks with the key until the map changes, then checks the map and the arrival point. */
    private void exit(int key, int map, int x, int y) {
        // The position is taken on the first poll that sees the new map, before the held key moves
        // the hero on; the array lets the lambda write it.
        int[] at = new int[2];
        Phone.hold(key, () -> {
            if (game.mapId != map) return false;
            at[0] = game.posX;
            at[1] = game.posY;
            return true;
        });
        assertEquals(x, at[0]);
        assertEquals(y, at[1]);
    }

    /**
     * SOFT1 opens the system menu, state 7, and DOWN wraps to the wanted item.
     */
    private void systemMenu(int item) {
        Phone.key(Phone.SOFT1);
        assertEquals(7, game.screenState);
        while (game.menuCursor != item) Phone.key(Phone.DOWN);
    }

    @Test
    public void newGameReadsTheOpeningAndWalksUntilAWall() {
        Phone.menu();
        while (RpgMidlet.menuScreen.selection != 0) Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> RpgMidlet.gameScreen != null && RpgMidlet.gameScreen.screenState == 1);
        game = RpgMidlet.gameScreen;
        // A new game starts on map 1 at (208, 80) with the opening dialogue up.
        assertEquals(1, game.mapId);
        assertEquals(208, game.posX);
        assertEquals(80, game.posY);
        assertTrue(game.dialogueActive);
        Phone.frames(2);
        int page = game.dialoguePage;
        Phone.key(Phone.SOFT1);
        // One SOFT1 press moves the dialogue page index by 2.
        assertEquals(page + 2, game.dialoguePage);
        Phone.closeDialogue();

        // A raw press is held for a fixed time, not until a condition, so the wall must stop the
        // hero: 208 + 14 × 4 = 264.
        Phone.keys().keyPressed(Phone.RIGHT);
        Phone.sleep(1500);
        Phone.keys().keyReleased(Phone.RIGHT);
        assertEquals(264, game.posX); // fourteen steps, then the east wall
        assertEquals(108, game.posY);
        assertEquals(1, game.screenState);
    }

    @Test
    public void threeTalksOpenTheWayOutOfMap1() {
        game = Phone.newGame();
        game.talkedA = game.talkedB = game.talkedC = false;

        // Before the three talks, talking at the west edge neither changes the map nor moves the
        // story.
        teleport(20, 112);
        talk(Phone.LEFT);
        assertEquals(1, game.mapId);
        assertEquals(0, game.storyStage);

        teleport(208, 80);
        talk(Phone.UP);
        teleport(256, 60);
        talk(Phone.RIGHT);
        teleport(180, 36);
        talk(Phone.UP);
        assertTrue(game.talkedA && game.talkedB && game.talkedC);

        // After all three talks, the west-edge talk moves to stage 1 and the talk at the start
        // point to stage 2; only then does walking west leave the map.
        teleport(20, 112);
        talk(Phone.LEFT);
        assertEquals(1, game.storyStage);
        assertEquals(1, game.mapId);
        teleport(208, 80);
        talk(Phone.UP);
        assertEquals(2, game.storyStage);

        teleport(20, 112);
        exit(Phone.LEFT, 3, 352, 32);
        assertEquals(3, game.storyStage);
        assertTrue(game.dialogueActive);
        Phone.closeDialogue();
    }

    @Test
    public void everyExitLoadsItsMapAtTheArrival() {
        game = Phone.newGame();
        game.talkedA = game.talkedB = game.talkedC = true;
        // Stage 4 and all talks done keep every exit open. The arrival point depends on the map
        // left and, on map 2, on the exit that led into it: UP into map 1 lands at (16, 112) from
        // map 3 but at (208, 208) from map 2.
        game.storyStage = 4;

        teleport(20, 112);
        exit(Phone.LEFT, 3, 352, 32); // 32 from map 1
        exit(Phone.UP, 1, 16, 112); // 30 from map 3
        teleport(208, 208);
        exit(Phone.DOWN, 2, 448, 32); // 33 from map 1
        exit(Phone.UP, 1, 208, 208); // 30 from map 2 entered by 33
        exit(Phone.DOWN, 2, 448, 32);
        teleport(16, 32);
        exit(Phone.LEFT, 3, 352, 288); // 32 from map 2 entered by 33
        exit(Phone.DOWN, 2, 16, 32); // 33 from map 3
        teleport(16, 336);
        exit(Phone.LEFT, 5, 208, 160); // 34
        exit(Phone.DOWN, 6, 16, 192); // 35
        exit(Phone.LEFT, 5, 208, 160); // 34 from map 6
        exit(Phone.UP, 2, 16, 336); // 31 from map 5
        teleport(16, 32);
        exit(Phone.LEFT, 3, 32, 32); // 32 from map 2 entered by 31
        exit(Phone.LEFT, 2, 432, 448); // 31 from map 3
        exit(Phone.DOWN, 3, 32, 32); // the other 32 of map 2
        exit(Phone.LEFT, 2, 432, 448);
        teleport(456, 20);
        exit(Phone.UP, 1, 208, 208); // 30 from map 2 entered by 31
    }

    @Test
    public void statusScreenOpensOnlyOutsideDialogue() {
        game = Phone.newGame();
        // A dialogue is opened by hand so SOFT2 can be tried while it is up.
        game.showDialogue("~6a~b~");
        Phone.key(Phone.SOFT2);
        // SOFT2 is ignored during a dialogue; afterwards it opens status, state 4, which SOFT1 or
        // SELECT closes.
        assertEquals(1, game.screenState);
        Phone.closeDialogue();
        Phone.key(Phone.SOFT2);
        assertEquals(4, game.screenState);
        Phone.key(Phone.SOFT1);
        assertEquals(1, game.screenState);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);
    }

    @Test
    public void inventoryEquipsAWeaponAndAPotionHealsUpToTheMaximum() {
        game = Phone.newGame();
        ShopMenu items = game.itemScreen;
        items.weaponCounts[2][0] = 1;
        items.weaponCounts[3][0] = 1;
        game.hp = 80;
        // SOFT2 opens status and a second SOFT2 goes on to the inventory, state 5.
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertEquals(5, game.screenState);

        Phone.key(Phone.SELECT);
        // The weapon list opens on the first weapon owned, here 2.
        assertEquals(2, items.cursor);
        Phone.key(Phone.UP);
        assertEquals(3, items.cursor); // nothing owned below: round to the last
        Phone.key(Phone.DOWN);
        assertEquals(2, items.cursor);
        Phone.key(Phone.SELECT);
        assertEquals(9, game.attack); // 5 - 2 for the wooden staff + 6 for the flame staff
        assertEquals(3, game.weapon);
        Phone.waitFor(() -> !items.useMode);

        // Two DOWNs reach category 2, the potions; drinking one at 80 hit points stops at the
        // maximum of 100.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, items.category);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(2, items.potionCounts[0][0]);
        assertEquals(100, game.hp);
        Phone.waitFor(() -> !items.useMode);
        Phone.key(Phone.SOFT2);
        assertEquals(1, game.screenState);
    }

    @Test
    public void systemMenuResumesShowsHelpTogglesMusicAndLeaves() {
        game = Phone.newGame();
        systemMenu(0);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);
        // SOFT2 closes the system menu, as resume does.
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT2);
        assertEquals(1, game.screenState);

        systemMenu(2);
        Phone.key(Phone.SELECT);
        // Help is state 9, and it scrolls between 0 and 13 like the main menu's intro; SOFT2
        // returns to the system menu.
        assertEquals(9, game.screenState);
        Phone.key(Phone.UP);
        assertEquals(0, game.scrollOffset);
        for (int i = 0; i < 15; i++) Phone.key(Phone.DOWN);
        assertEquals(13, game.scrollOffset);
        Phone.key(Phone.SOFT2);
        assertEquals(7, game.screenState);

        while (game.menuCursor != 3) Phone.key(Phone.DOWN);
        // Music starts off here, so SOFT1 turns it on and SELECT turns it off again.
        Phone.key(Phone.SOFT1);
        assertTrue(RpgMidlet.musicOn);
        Phone.key(Phone.SELECT);
        assertFalse(RpgMidlet.musicOn);

        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> RpgMidlet.display.getCurrent() instanceof MenuCanvas);
    }

    @Test
    public void saveThenContinueRestoresTheGame() {
        game = Phone.newGame();
        game.level = 3;
        game.gold = 1234;
        game.hp = 77;
        game.itemScreen.weaponCounts[3][0] = 1;
        game.itemScreen.potionCounts[1][0] = 5;
        game.talkedA = game.talkedB = game.talkedC = true;
        game.storyStage = 6;
        game.turnCounter = 40;
        systemMenu(1);
        Phone.key(Phone.SELECT);
        assertEquals(1, game.screenState);

        // Every saved field is changed after the save, so the checks below can only pass if
        // continue loads the save.
        game.level = 1;
        game.gold = 0;
        game.hp = 1;
        game.itemScreen.weaponCounts[3][0] = 0;
        game.itemScreen.potionCounts[1][0] = 0;
        game.talkedA = false;
        game.storyStage = 0;
        game.turnCounter = 0;
        game.posX = 100;
        systemMenu(4);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> RpgMidlet.display.getCurrent() instanceof MenuCanvas);

        while (RpgMidlet.menuScreen.selection != 1) Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> RpgMidlet.display.getCurrent() == game && game.screenState == 1);
        assertEquals(3, game.level);
        assertEquals(1234, game.gold);
        assertEquals(77, game.hp);
        assertEquals(1, game.itemScreen.weaponCounts[3][0]);
        assertEquals(5, game.itemScreen.potionCounts[1][0]);
        assertTrue(game.talkedA);
        assertEquals(6, game.storyStage);
        assertEquals(40, game.turnCounter);
        assertEquals(1, game.mapId);
        // The position comes back as (208, 80), where the game was saved, not the 100 set
        // afterwards.
        assertEquals(208, game.posX);
        assertEquals(80, game.posY);
    }
}
