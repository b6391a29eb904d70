/*
 * Tests the village chief's shop. The hero is moved next to the chief and talks to him: the first
 * talk moves the story to stage 4, and later talks open the shop, state 6. In the shop, SELECT
 * picks buy or sell and then a category, and SOFT2 backs out one level at a time. The checks cover
 * prices, refused purchases and wrapping cursors. The sell lists skip items that are not owned and
 * move on when an item sells out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import src.Phone;

public class ShopTest {

    private RpgCanvas game;
    private ShopMenu shop;

    private void toVillage() {
        game = Phone.toVillage();
        shop = game.itemScreen;
    }

    /**
     * The hero starts just left of the chief, so holding RIGHT walks into him.
     */
    private void talkToChief() {
        game.posX = 104;
        game.posY = 88;
        Phone.hold(Phone.RIGHT, () -> game.dialogueActive);
        Phone.closeDialogue();
    }

    private void openShop() {
        talkToChief();
        assertEquals(6, game.screenState);
        assertTrue(game.shopOpen);
    }

    @Test
    public void theChiefsShopBuysAndSells() {
        toVillage();
        talkToChief();
        assertEquals(4, game.storyStage);
        assertEquals(1, game.screenState);

        openShop();
        Phone.key(Phone.SELECT);
        // With the 100 starting gold, the first weapon costs all of it; a second purchase is
        // refused.
        Phone.key(Phone.SELECT);
        assertTrue(shop.buyMode);
        Phone.key(Phone.SELECT);
        assertEquals(0, game.gold);
        assertEquals(1, shop.weaponCounts[0][0]);
        // The key is held, not tapped, until the refusal message shows, and gold and stock stay
        // unchanged.
        Phone.keys().keyPressed(Phone.SELECT);
        Phone.waitFor(() -> "余额不足".equals(shop.messageBuffer.toString()));
        Phone.keys().keyReleased(Phone.SELECT);
        assertEquals(0, game.gold);
        assertEquals(1, shop.weaponCounts[0][0]);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertEquals(1, game.screenState);

        openShop();
        // Selling the same weapon pays 50, half of its 100 price.
        Phone.key(Phone.DOWN);
        assertEquals(1, game.shopChoice);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertTrue(shop.sellMode);
        Phone.key(Phone.SELECT);
        assertEquals(50, game.gold);
        assertEquals(0, shop.weaponCounts[0][0]);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertEquals(1, game.screenState);
    }

    @Test
    public void cursorsWrapInTheShopLists() {
        toVillage();
        game.storyStage = 4;
        openShop();
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        // The weapon buy list holds four items and wraps both ways; the categories wrap too, with
        // UP from 0 going to 2.
        Phone.key(Phone.UP);
        assertEquals(3, shop.cursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, shop.cursor);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.UP);
        assertEquals(2, shop.category);
        Phone.key(Phone.SELECT);
        // The potion list holds two items.
        Phone.key(Phone.UP);
        assertEquals(1, shop.cursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, shop.cursor);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.DOWN);
        assertEquals(0, shop.category);
        Phone.key(Phone.SOFT2);

        // Weapon 2 and armor 2 are not owned, so the sell lists skip them.
        byte[] owned = { 1, 1, 0, 1 };
        for (int i = 0; i < 4; i++) shop.weaponCounts[i][0] = shop.armorCounts[i][0] = owned[i];
        openShop();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(0, shop.cursor);
        Phone.key(Phone.UP);
        assertEquals(3, shop.cursor); // the last weapon owned
        Phone.key(Phone.DOWN);
        assertEquals(0, shop.cursor);
        Phone.key(Phone.SELECT);
        assertEquals(0, shop.weaponCounts[0][0]);
        assertEquals(1, shop.weaponCounts[3][0]);
        assertEquals(1, shop.cursor); // the sold-out weapon gives way to the next owned
        Phone.key(Phone.UP);
        assertEquals(3, shop.cursor); // nothing owned below: round to the last
        Phone.key(Phone.SOFT2);

        // The armor list behaves the same: DOWN from 0 skips nothing up to 1, and selling it
        // leaves armor 3.
        Phone.key(Phone.DOWN);
        assertEquals(1, shop.category);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        assertEquals(1, shop.cursor);
        Phone.key(Phone.SELECT);
        assertEquals(0, shop.armorCounts[1][0]);
        assertEquals(1, shop.armorCounts[3][0]);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
    }
}
