/*
 * Keeps the player's item counts in three categories and drives three full-screen menus over them:
 * an inventory screen that equips or uses items, a buy screen and a sell screen. Category 0 items
 * raise attack, category 1 items raise defense, and category 2 items are used up to restore hp or
 * mp. Each paint method is meant to be called once per frame. It reads and clears the key flags on
 * the shared RpgCanvas, updates state, and then draws the 240x320 frame, so input and drawing
 * happen in the same call. All three screens share category, cursor and the
 * messageBuffer/messageTimer pair. Each screen has two levels: a category column left with the
 * menu key, and an item list entered with confirm, tracked by useMode, buyMode or sellMode.
 * Purchases, sales and equipment changes write straight into the canvas's gold, attack, defense,
 * hp, mp, weapon and armor fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu
{
    /**
     * Shared game canvas. Every paint method reads and clears its keyConfirm, keyUp, keyDown and
     * keyMenu flags, and changes its gold, attack, defense, hp, mp, weapon and armor fields
     * directly.
     */
    public RpgCanvas game;
    /**
     * Selected category column. 0 works on weaponCounts and attack, 1 on armorCounts and defense,
     * and 2 on potionCounts and hp/mp. Up and Down wrap it within 0..2, and every way out of a
     * screen resets it to 0.
     */
    public byte category;
    public static String[] buttonLabels = {
        "确定", "返回"
    };

    static
    {
        String[] menuOptions = {
            "购买", "卖出"
        };
        String[] weaponNames = {
            "木杖", "白金杖", "火焰杖", "圣杖"
        };
        String[] armorNames = {
            "布袍", "镶银袍", "法师之袍", "圣袍"
        };
        String[] potionNames = {
            "红药水", "蓝药水"
        };
    }

    /**
     * Row index inside the current category. In the inventory and sell lists it only moves between
     * rows whose count is positive. In the buy list it visits every row: 0..3 for categories 0 and
     * 1, and 0..1 for category 2.
     */
    public byte cursor;
    /**
     * Owned counts per item, indexed [item][0]; only column 0 is ever read or written. A row
     * appears in the inventory and sell lists only while its count is above zero.
     */
    public byte[][] weaponCounts;
    public byte[][] armorCounts;
    public byte[][] potionCounts;
    /**
     * Single line of text drawn centred at y 280. Equip and use notices, the shortage warning and
     * item descriptions all reuse it, and every writer empties it with delete(0, length()) before
     * appending.
     */
    public StringBuffer messageBuffer;
    /**
     * Frame counter for messageBuffer; the text is drawn only while the counter is below 20.
     * Setting it to 0 starts a notice that lasts until the counter reaches 20. showItemDescription
     * sets -20 every frame to keep a description up, and 20 or 21 hides any text.
     */
    public byte messageTimer;
    /**
     * True while the buy screen's item list has focus; false means the category column has focus.
     */
    public boolean buyMode = false;
    /**
     * Same role for the sell screen; it is cleared in the constructor rather than at the
     * declaration.
     */
    public boolean sellMode;
    /**
     * Same role for the inventory screen; it is also cleared when an inventory notice finishes.
     */
    public boolean useMode = false;
    /**
     * Set by paintInventory when an equip or use notice starts. While it is true, that method
     * counts messageTimer up, and at 20 it ends the notice and leaves the item list.
     */
    public boolean messageActive;

    /**
     * Starts every item at a count of 2 and messageTimer at 21, so no message is drawn until
     * something sets the timer below 20.
     */
    public ShopMenu(RpgCanvas game)
    {
        sellMode = false;
        messageTimer = 21;
        this.game = game;
        messageBuffer = new StringBuffer();
        // Each array has one inner slot per item. The outer length (4, 4 or 2) is what the list
        // and navigation loops use as the row count.
        weaponCounts = new byte[4][1];
        armorCounts = new byte[4][1];
        potionCounts = new byte[2][1];

        for (int i = 0; i < 4; i++)
        {
            weaponCounts[i][0] = 2;
            armorCounts[i][0] = 2;
            // Only the first two iterations touch potionCounts, because it has two rows while the
            // loop runs over the four rows of the other two categories.
            if (i < 2)
            {
                potionCounts[i][0] = 2;
            }
        }
    }

    /**
     * Inventory screen, reachable both from the menu and in battle (screenState 3). At the
     * category level, Up/Down pick a column, confirm opens its list and the menu key leaves. At
     * the item level, Up/Down move between owned rows, confirm equips a row of category 0 or 1 or
     * consumes a row of category 2, and the menu key returns to the column. Equipping never
     * changes counts; using a potion lowers its count by one.
     */
    public final void paintInventory(Graphics graphics)
    {
    	// Rows start at y 20 and advance by 40 only for rows that are drawn, so unowned items
    	// leave no gaps. For example, owning only items 1 and 3 puts them at y 20 and y 60.
    	int listY = 20;
        graphics.setFont(MenuCanvas.font);
        graphics.setColor(0x2695D3);
        // Paints the background and the panel over the whole 240x320 screen, then resets the clip
        // to the full screen before any text is drawn.
        graphics.fillRect(0, 0, 240, 320);
        RpgCanvas.drawPanel(graphics, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Vertical divider at x 40 between the category labels and the item list.
        graphics.drawLine(40, 20, 40, 280);        
        graphics.setColor(0xFFFFFF);
        // The selected category label is drawn in red and the other two in white, as with the
        // ternaries that follow.
        if (category == 0)
        {
            graphics.setColor(0xFF0000);
        }
        graphics.drawString("武器", 5, 30, 20);
        graphics.setColor(category == 1 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("防具", 5, 60, 20);
        graphics.setColor(category == 2 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("道具", 5, 90, 20);
        graphics.setColor(0xFFFFFF);        
        // Category level: the else-if chain handles one key per frame. Each handled flag is
        // cleared so the same press is not seen again on the next frame.
        if (!useMode)
        {
        	// Entering the list here consumes keyConfirm, so the equip/use code in the else branch
        	// cannot run on the same press.
        	if (game.keyConfirm)
            {
                game.keyConfirm = false;
                useMode = true;
                // Place the cursor on the first owned item of the category
                switch (category)
                {
                    // If no row in the category is owned, the cursor keeps its earlier value. No
                    // rows are then drawn; confirm shows the nothing-to-equip notice for
                    // categories 0 and 1 and does nothing for category 2.
                    case 0: 
                    	if (weaponCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (weaponCounts[1][0] > 0)
                        {
                            cursor = 1;
                        } else if (weaponCounts[2][0] > 0)
                        {
                            cursor = 2;
                        } else if (weaponCounts[3][0] > 0)
                        {
                            cursor = 3;
                        }                    	
                    	break;
                    
                    case 1: 
                    	if (armorCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (armorCounts[1][0] > 0)
                        {
                            cursor = 1;
                        } else if (armorCounts[2][0] > 0)
                        {
                            cursor = 2;
                        } else if (armorCounts[3][0] > 0)
                        {
                            cursor = 3;
                        }                    	
                    	break;
                    
                    case 2: 
                    	if (potionCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (potionCounts[1][0] > 0)
                        {
                            cursor = 1;
                        }
                        break;
                }
                
            } else if (game.keyUp)
            {
                game.keyUp = false;
                // The byte goes to -1 below 0 and is wrapped to 2; Down below wraps 3 back to 0 in
                // the same way.
                category--;
                category = category < 0 ? (byte) 2 : category;
            } else if (game.keyDown)
            {
                game.keyDown = false;
                category++;
                category = category > 2 ? (byte) 0 : category;
            } else if (game.keyMenu)
            {
                // Leaving the inventory. In battle (screenState 3) only the battle screen's state
                // is reset to 0 and screenState is kept; otherwise screenState becomes 1. Timer 21
                // keeps any old message hidden on the next visit.
                game.keyMenu = false;
                if (game.screenState == 3)
                {
                    game.battleScreen.state = 0;
                } else
                {
                    game.screenState = 1;
                }
                category = 0;
                messageTimer = 21;
            }
        } else
        {
            // Item level: the menu key returns to the category column and leaves counts, stats and
            // cursor as they are.
            if (game.keyMenu)
            {
                game.keyMenu = false;
                useMode = false;
            } else
            {
                if (game.keyUp)
                {
                    game.keyUp = false;
                    // The cursor is stepped first; the switch then searches backward from the new
                    // value for an owned row.
                    cursor--;
                    // Move back to the previous owned item, wrapping to the last one
                    switch (category)
                    {
                        
                        case 0: // '\0'
                            // Stepping back from row 0 scans from the last row down and takes the
                            // first owned one; for example, counts {1,0,2,0} give row 2. If no row
                            // is owned the cursor stays at -1.
                            if (cursor < 0)
                            {
                                for (int index = weaponCounts.length - 1; index >= 0; index--)
                                {
                                    if (weaponCounts[index][0] <= 0)
                                        continue;
                                    cursor = (byte) index;
                                    break;
                                }

                            } else
                            {
                                // Tests the stepped row, then the rows before it, wrapping through
                                // the end, and tests the starting row last. For example, starting
                                // on 2 with counts {0,0,3,0}, the stepped cursor 1 tests rows 1,
                                // 0, 3, 2 and lands back on 2.
                                for (int index = cursor + weaponCounts.length; index > cursor; index--)
                                {
                                    if (weaponCounts[index % weaponCounts.length][0] <= 0)
                                        continue;
                                    cursor = (byte) (index % weaponCounts.length);
                                    break;
                                }

                            }
                            break;

                        // Same backward search as category 0, over armorCounts.
                        case 1: // '\001'
                            if (cursor < 0)
                            {
                                for (int index = armorCounts.length - 1; index >= 0; index--)
                                {
                                    if (armorCounts[index][0] <= 0)
                                        continue;
                                    cursor = (byte) index;
                                    break;
                                }

                            } else
                            {
                                for (int index = cursor + armorCounts.length; index > cursor; index--)
                                {
                                    if (armorCounts[index % armorCounts.length][0] <= 0)
                                        continue;
                                    cursor = (byte) (index % armorCounts.length);
                                    break;
                                }

                            }
                            break;

                        case 2: // '\002'
                            // With only two rows, Up toggles: it picks the other row when that row
                            // is owned, and otherwise keeps the same row. From row 0 with nothing
                            // owned, the cursor becomes 0.
                            if (cursor < 0)
                            {
                                if (potionCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else
                                {
                                    cursor = 0;
                                }
                            } else if (potionCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else
                            {
                                cursor = 1;
                            }
                            break;
                    }
                } else if (game.keyDown)
                {
                    game.keyDown = false;
                    // Advance to the next owned item, wrapping around
                    switch (category)
                    {
                        
                        case 0: // '\0'
                        
                        	// Each starting row tests the other three in forward order, wrapping
                        	// past row 3, and takes the first owned one; if none is owned the
                        	// cursor does not move. For example, cursor 3 with counts {0,2,0,1}
                        	// tests 0, then 1, and stops on 1.
                        	if (cursor == 0)
                            {
                                if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else if (cursor == 1)
                            {
                                if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else if (cursor == 2)
                            {
                                if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                }
                            } else if (cursor == 3)
                            {
                                if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                }
                            }
                            break;

                        // Same forward search as category 0, over armorCounts.
                        case 1: // '\001'
                            if (cursor == 0)
                            {
                                if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else if (cursor == 1)
                            {
                                if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else if (cursor == 2)
                            {
                                if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                }
                            } else if (cursor == 3)
                            {
                                if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                }
                            }
                            break;

                        case 2: // '\002'
                            // Down toggles the two potion rows the same way as Up: it picks the
                            // other row if owned, and otherwise stays.
                            if (cursor == 0)
                            {
                                if (potionCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else
                                {
                                    cursor = 0;
                                }
                            } else if (potionCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else
                            {
                                cursor = 1;
                            }
                            break;
                    }
                }
            }
            // Draws only owned rows, each as an item icon plus its count. The icon index passed to
            // drawArmIcon is the row for category 0, row+4 for category 1 and row+8 for category
            // 2. Index 10 is drawn first at the selected row, so the item icon is painted over it
            // at the same position.
            switch (category)
            {
                case 0: // '\0'
                    for (int index = 0; index < weaponCounts.length; index++)
                    {
                        if (weaponCounts[index][0] <= 0)
                            continue;
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, listY);
                            
                        }
                        game.drawArmIcon(graphics, index, 50, listY);
                        // Anchor 20 is Graphics.TOP | LEFT, which every list string on these
                        // screens uses.
                        graphics.drawString("数量:" + weaponCounts[index][0], 105, listY, 20);
                        listY += 40;
                    }

                    break;

                case 1: // '\001'
                    for (int index = 0; index < armorCounts.length; index++)
                    {
                        if (armorCounts[index][0] <= 0)
                            continue;
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, listY);

                        }
                        game.drawArmIcon(graphics, index + 4, 50, listY);
                        graphics.drawString("数量:" + armorCounts[index][0], 105, listY, 20);
                        listY += 40;
                    }

                    break;

                case 2: // '\002'
                    for (int index = 0; index < potionCounts.length; index++)
                    {
                        if (potionCounts[index][0] <= 0)
                            continue;
                        graphics.setColor(0xFF0000);
                        // When exactly one potion row is owned, the cursor is moved onto it; for
                        // example, after using the last of row 0 with counts {0,3}, it becomes 1.
                        // Row 0 is skipped while its count is 0, so this runs before the marker
                        // check for row 1 and the marker lands on the corrected row.
                        if (potionCounts[0][0] == 0 && potionCounts[1][0] > 0)
                        {
                            cursor = 1;
                        }
                        if (potionCounts[1][0] == 0 && potionCounts[0][0] > 0)
                        {
                            cursor = 0;
                        }
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, listY);

                        }
                        game.drawArmIcon(graphics, index + 8, 50, listY);
                        graphics.drawString("数量:" + potionCounts[index][0], 105, listY, 20);
                        listY += 40;
                    }
                    break;
            }
            // Confirm is applied after the list was drawn, so the changed count or stats appear on
            // the next frame.
            if (game.keyConfirm)
            {
                game.keyConfirm = false;
                switch (category)
                {
                    case 0: // '\0'
                        // Replace the bonus of the current weapon with the new one
                        if (cursor == 0 && weaponCounts[0][0] != 0)
                        {
                            // Timer 0 together with messageActive starts the notice that is
                            // handled after the switch.
                            messageTimer = 0;
                            messageActive = true;
                            // weapon << 1 is the bonus of the weapon now equipped (2 per level,
                            // levels 1 to 4). It is taken off before the new bonus is added, so
                            // attack keeps base plus 2×weapon; at level 0 nothing is removed. For
                            // example, with weapon 2 equipped (+4), equipping row 3 gives attack
                            // −4 +8 and weapon 4, a net +4.
                            game.attack -= game.weapon << 1;
                            game.attack += 2;
                            game.weapon = 1;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("已装备.");
                        } else
                        {
                            if (cursor == 1 && weaponCounts[1][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.attack -= game.weapon << 1;
                                game.attack += 4;
                                game.weapon = 2;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                                break;
                            }
                            if (cursor == 2 && weaponCounts[2][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.attack -= game.weapon << 1;
                                game.attack += 6;
                                game.weapon = 3;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                                break;
                            }
                            if (cursor == 3 && weaponCounts[3][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.attack -= game.weapon << 1;
                                game.attack += 8;
                                game.weapon = 4;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                            } else
                            {
                                // Reached when the cursor row is not owned, for example when
                                // nothing in the category is owned. Only the notice is shown;
                                // attack and weapon stay unchanged.
                                messageTimer = 0;
                                messageActive = true;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("无可装备物品");
                            }
                        }
                        break;

                    case 1: // '\001'
                        // Replace the bonus of the current armor with the new one
                        if (cursor == 0 && armorCounts[0][0] != 0)
                        {
                            messageTimer = 0;
                            messageActive = true;
                            // Same replacement on defense, where armor << 1 is the equipped item's
                            // bonus. For example, armor 1 (+2) replaced by row 2 gives defense −2
                            // +6 and armor 3.
                            game.defense -= game.armor << 1;
                            game.defense += 2;
                            game.armor = 1;
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("已装备.");
                        } else
                        {
                            if (cursor == 1 && armorCounts[1][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.defense -= game.armor << 1;
                                game.defense += 4;
                                game.armor = 2;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                                break;
                            }
                            if (cursor == 2 && armorCounts[2][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.defense -= game.armor << 1;
                                game.defense += 6;
                                game.armor = 3;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                                break;
                            }
                            if (cursor == 3 && armorCounts[3][0] != 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                game.defense -= game.armor << 1;
                                game.defense += 8;
                                game.armor = 4;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("已装备.");
                            } else
                            {
                                messageTimer = 0;
                                messageActive = true;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("无可装备物品");
                            }
                        }
                        break;

                    case 2: // '\002'
                        // Row 0 consumes one item and restores half of maxHp using integer
                        // division, capped at maxHp. For example, maxHp 151 and hp 120 give 120+75
                        // = 195, clamped to 151. With a count of 0 nothing happens and no notice
                        // is shown.
                        if (cursor == 0)
                        {
                            if (potionCounts[0][0] > 0)
                            {
                                messageTimer = 0;
                                messageActive = true;
                                potionCounts[0][0]--;
                                game.hp += game.maxHp / 2;
                                if (game.hp > game.maxHp)
                                {
                                    game.hp = game.maxHp;
                                }
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("体力值提升.");
                            }
                            break;
                        }
                        // Row 1 does the same for mp; for example, maxMp 80 and mp 10 give 10+40 =
                        // 50. An unowned row again changes nothing.
                        if (cursor == 1 && potionCounts[1][0] > 0)
                        {
                            messageTimer = 0;
                            messageActive = true;
                            potionCounts[1][0]--;
                            game.mp += game.maxMp / 2;
                            if (game.mp > game.maxMp)
                            {
                                game.mp = game.maxMp;
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("魔力值提升.");
                        }
                        break;
                }
            }
        }
        // Notice phase: the text is drawn while the timer is below 20 and the timer rises once per
        // frame, so a notice started at 0 is drawn for 20 frames. The next frame ends it and
        // returns to the category column.
        if (messageActive)
        {
            if (messageTimer < 20)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                // x is (240 - length*charWidth) >> 1, because shift binds looser than minus. For
                // example, 5 characters at charWidth 12 give (240-60)/2 = 90, which centres the
                // line.
                graphics.drawString(messageBuffer.toString(), 240 - messageBuffer.length() * MenuCanvas.charWidth >> 1, 280, 20);
                messageTimer++;
            } else
            {
                // Message finished: return the battle screen to its matching state
                if (game.screenState == 3)
                {
                    // Reads category before the line below resets it: category 2 gives 4 or 6
                    // depending on hasPet, and the other categories give 0.
                    game.battleScreen.state = (byte) (category != 2 ? 0 : (game.battleScreen.hasPet ? 4 : 6));
                }
                messageActive = false;
                useMode = false;
                category = 0;
            }
        }
        graphics.setColor(0xFFFFFF);
        // Soft-key labels sit at the bottom corners: anchor 36 is BOTTOM | LEFT and 40 is BOTTOM |
        // RIGHT.
        if (!useMode)
        {
            graphics.drawString("查看", 3, 317, 36);
            graphics.drawString("返回", 237, 317, 40);
            return;
        }
        // At the item level, the left label depends on the category: one text for categories 0 and
        // 1 and another for 2. The default case returns before the right label.
        switch (category)
        {
            default:
                return;

            case 0: // '\0'
            case 1: // '\001'
                graphics.drawString("装备", 3, 317, 36);
                break;

            case 2: // '\002'
                graphics.drawString("使用", 3, 317, 36);
                break;
        }
        graphics.drawString("取消", 237, 317, 40);
    }

    /**
     * Buy screen, with the same two levels as the inventory, but the list shows every row with its
     * price, owned or not. Confirm buys one of the selected row when gold allows; otherwise a
     * shortage warning replaces the description for a while. Prices are 100 + 100×row for
     * categories 0 and 1, and 20 for each potion.
     */
    public final void paintBuy(Graphics graphics)
    {
        graphics.setFont(MenuCanvas.font);
        graphics.setColor(0x4874D8);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        int y = 20;
        graphics.setColor(0);
        graphics.drawLine(40, 20, 40, 280);
        graphics.setColor(0xFFFFFF);
        if (category == 0)
        {
            graphics.setColor(0xFF0000);
        }
        graphics.drawString("武器", 5, 30, 20);
        graphics.setColor(category == 1 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("防具", 5, 60, 20);
        graphics.setColor(category == 2 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("道具", 5, 90, 20);
        graphics.setColor(0xFFFFFF);
        // Current gold is shown under the category labels, at y 110 and 130.
        graphics.drawString("钱:", 5, 110, 20);
        graphics.drawString("" + game.gold, 5, 130, 20);
        if (!buyMode)
        {
            // Opening the list or changing category always puts the cursor on row 0, because every
            // row is listed here.
            if (game.keyConfirm)
            {
                game.keyConfirm = false;
                buyMode = true;
                cursor = 0;
            } else if (game.keyUp)
            {
                game.keyUp = false;
                category--;
                category = category < 0 ? (byte) 2 : category;
                cursor = 0;
            } else if (game.keyDown)
            {
                game.keyDown = false;
                category++;
                category = category > 2 ? (byte) 0 : category;
                cursor = 0;
            } else if (game.keyMenu)
            {
                // Leaving the shop sets screenState 1 and clears category and cursor; timer 21
                // hides any text.
                game.keyMenu = false;
                game.screenState = 1;
                category = 0;
                cursor = 0;
                messageTimer = 21;
            }
        } else
        {
            // Describe the item unless a warning is still showing
            if (messageTimer < 0 || messageTimer >= 20) showItemDescription();
            // Leaving the list sets the timer to 20, which hides the description and cuts off any
            // warning at once.
            if (game.keyMenu)
            {
                game.keyMenu = false;
                buyMode = false;
                messageTimer = 20;
            } else
            {
                if (game.keyUp)
                {
                    game.keyUp = false;
                    // Wraps below 0 to the last row: 3 for categories 0 and 1, and 1 for category
                    // 2.
                    cursor--;
                    if (cursor < 0)
                    {
                        cursor = (byte) (category != 2 ? 3 : 1);
                    }
                } else if (game.keyDown)
                {
                    game.keyDown = false;
                    // Wraps past the last row back to 0; the category 0 branch uses the inverted
                    // test to the same effect.
                    cursor++;
                    if (category == 2)
                    {
                        cursor = cursor > 1 ? (byte) 0 : cursor;
                    } else if (category == 1)
                    {
                        cursor = cursor > 3 ? (byte) 0 : cursor;
                    } else
                    {
                        cursor = cursor <= 3 ? cursor : 0;
                    }
                }
            }
            // Every row is drawn with its price; for example, row 3 of categories 0 and 1 shows
            // 400, and both potion rows show 20.
            switch (category)
            {
                case 0: // '\0'
                    for (int index = 0; index < weaponCounts.length; index++)
                    {
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);

                        }
                        game.drawArmIcon(graphics, index, 50, y);
                        graphics.drawString("价钱:" + (100 + 100 * index), 85, y, 20);
                        y += 40;
                    }

                    break;

                case 1: // '\001'
                    for (int index = 0; index < armorCounts.length; index++)
                    {
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);

                        }
                        game.drawArmIcon(graphics, index + 4, 50, y);
                        graphics.drawString("价钱:" + (100 + 100 * index), 85, y, 20);
                        y += 40;
                    }
                    break;

                case 2: // '\002'
                    for (int index = 0; index < potionCounts.length; index++)
                    {
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);
                        }
                        game.drawArmIcon(graphics, index + 8, 50, y);
                        graphics.drawString("价钱:20", 85, y, 20);
                        y += 40;
                    }
                    break;
            }
            if (game.keyConfirm)
            {
                game.keyConfirm = false;
                switch (category)
                {
                    case 0: // '\0'
                        // Only rows 0..3 are bought, and only when gold is at least the price. For
                        // example, with 250 gold, row 1 (200) is bought and leaves 50, while row 2
                        // (300) sets timer 0 and shows the shortage warning.
                        if (cursor < 4)
                        {
                            if (game.gold < 100 + cursor * 100)
                            {
                                messageTimer = 0;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("余额不足");
                            } else
                            {
                                weaponCounts[cursor][0]++;
                                game.gold -= 100 + cursor * 100;
                            }
                        }
                        break;

                    case 1: // '\001'
                        if (cursor < 4)
                        {
                            if (game.gold < 100 + cursor * 100)
                            {
                                messageTimer = 0;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("余额不足");
                            } else
                            {
                                armorCounts[cursor][0]++;
                                game.gold -= 100 + cursor * 100;
                            }
                        }
                        break;

                    // Potions cost 20 each; for example, 35 gold buys one and leaves 15.
                    case 2: // '\002'
                        if (cursor < 2)
                        {
                            if (game.gold < 20)
                            {
                                messageTimer = 0;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append("余额不足");
                            } else
                            {
                                potionCounts[cursor][0]++;
                                game.gold -= 20;
                            }
                        }
                        break;
                }
            }
        }
        // The counter is raised before the draw test, so the -20 set by showItemDescription
        // becomes -19, is drawn, and is reset the next frame, which keeps the description up. A
        // warning set to 0 is drawn at 1..19 and stops at 20, after which showItemDescription runs
        // again.
        if (messageTimer < 20)
        {
            messageTimer++;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff0000);
        if (messageTimer < 20)
        {
            graphics.drawString(messageBuffer.toString(), 240 - messageBuffer.length() * MenuCanvas.charWidth >> 1, 280, 20);
        }
        graphics.setColor(0xFFFFFF);
        // Bottom soft-key labels change with the level: one pair for the category column and one
        // for the item list.
        if (!buyMode)
        {
            graphics.drawString("购买", 3, 317, 36);
            graphics.drawString("退出", 237, 317, 40);
            return;
        } else
        {
            graphics.drawString("确定", 3, 317, 36);
            graphics.drawString("取消", 237, 317, 40);
            return;
        }
    }

    /**
     * Sell screen, with the same layout and key handling as the buy screen, but only owned rows
     * are listed with their counts. Up/Down skip unowned rows as in the inventory. Confirm sells
     * one of the selected row for half its buy price: 50 + 50×row for categories 0 and 1, and 10
     * per potion.
     */
    public final void paintSell(Graphics graphics)
    {
        graphics.setFont(MenuCanvas.font);
        graphics.setColor(0x4874D8);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        int y = 20;
        graphics.setColor(0);
        graphics.drawLine(40, 20, 40, 280);
        graphics.setColor(0xFFFFFF);
        if (category == 0)
        {
            graphics.setColor(0xFF0000);
        }
        graphics.drawString("武器", 5, 30, 20);
        graphics.setColor(category == 1 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("防具", 5, 60, 20);
        graphics.setColor(category == 2 ? 0xFF0000 : 0xFFFFFF);
        graphics.drawString("道具", 5, 90, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("钱:", 5, 110, 20);
        graphics.drawString("" + game.gold, 5, 130, 20);
        if (!sellMode)
        {
            if (game.keyConfirm)
            {
                game.keyConfirm = false;
                // The cursor goes to the first owned row, as in the inventory; with nothing owned
                // it keeps its earlier value.
                sellMode = true;
                // Place the cursor on the first owned item of the category
                switch (category)
                {                    
                    case 0: 
                    	if (weaponCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (weaponCounts[1][0] > 0)
                        {
                            cursor = 1;
                        } else if (weaponCounts[2][0] > 0)
                        {
                            cursor = 2;
                        } else if (weaponCounts[3][0] > 0)
                        {
                            cursor = 3;
                        }                    	
                    	break;
                    
                    case 1: 
                    	if (armorCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (armorCounts[1][0] > 0)
                        {
                            cursor = 1;
                        } else if (armorCounts[2][0] > 0)
                        {
                            cursor = 2;
                        } else if (armorCounts[3][0] > 0)
                        {
                            cursor = 3;
                        }                    	
                    	break;
                    
                    case 2: 
                    	if (potionCounts[0][0] > 0)
                    	{
                            cursor = 0;
                        } else if (potionCounts[1][0] > 0)
                        {
                            cursor = 1;
                        }
                        break;
                }
                
            } else if (game.keyUp)
            {
                game.keyUp = false;
                category--;
                category = category < 0 ? (byte) 2 : category;
            } else if (game.keyDown)
            {
                game.keyDown = false;
                category++;
                category = category > 2 ? (byte) 0 : category;
            } else if (game.keyMenu)
            {
                game.keyMenu = false;
                // Leaving sets screenState 1 and resets category; timer 21 hides any text.
                game.screenState = 1;
                category = 0;
                messageTimer = 21;
            }
        } else
        {
            // Called every frame with no timer check, so the timer is always -20 here and the
            // description of the selected owned row stays on screen. The sell list sets no
            // warnings of its own.
            showItemDescription();
            if (game.keyMenu)
            {
                game.keyMenu = false;
                // Back to the category column; timer 20 hides the description immediately.
                sellMode = false;
                messageTimer = 20;
            } else
            {
                if (game.keyUp)
                {
                    game.keyUp = false;
                    // Backward search for an owned row, the same as the inventory's Up handling.
                    cursor--;
                    // Move back to the previous owned item, wrapping to the last one
                    switch (category)
                    {
                        case 0: // '\0'
                            if (cursor < 0)
                            {
                                for (int index = weaponCounts.length - 1; index >= 0; index--)
                                {
                                    if (weaponCounts[index][0] <= 0)
                                        continue;
                                    cursor = (byte) index;
                                    break;
                                }

                            } else
                            {
                                for (int index = cursor + weaponCounts.length; index > cursor; index--)
                                {
                                    if (weaponCounts[index % weaponCounts.length][0] <= 0)
                                        continue;
                                    cursor = (byte) (index % weaponCounts.length);
                                    break;
                                }
                            }
                            break;

                        case 1: // '\001'
                            if (cursor < 0)
                            {
                                for (int index = armorCounts.length - 1; index >= 0; index--)
                                {
                                    if (armorCounts[index][0] <= 0)
                                        continue;
                                    cursor = (byte) index;
                                    break;
                                }

                            } else
                            {
                                for (int index = cursor + armorCounts.length; index > cursor; index--)
                                {
                                    if (armorCounts[index % armorCounts.length][0] <= 0)
                                        continue;
                                    cursor = (byte) (index % armorCounts.length);
                                    break;
                                }
                            }
                            break;

                        case 2: // '\002'
                            if (cursor < 0)
                            {
                                if (potionCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else
                                {
                                    cursor = 0;
                                }
                            } else if (potionCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else
                            {
                                cursor = 1;
                            }
                            break;
                    }
                } else if (game.keyDown)
                {
                    game.keyDown = false;
                    // Advance to the next owned item, wrapping around
                    switch (category)
                    {
                        // Forward search for an owned row, the same as the inventory's Down
                        // handling.
                        case 0: // '\0'
                            if (cursor == 0)
                            {
                                if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else if (cursor == 1)
                            {
                                if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else if (cursor == 2)
                            {
                                if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                }
                            } else if (cursor == 3)
                            {
                                if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (weaponCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (weaponCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                }
                            }
                            break;

                        case 1: // '\001'
                            if (cursor == 0)
                            {
                                if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else if (cursor == 1)
                            {
                                if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                } else if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else if (cursor == 2)
                            {
                                if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                }
                            } else if (cursor == 3)
                            {
                                if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                } else if (armorCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else if (armorCounts[2][0] > 0)
                                {
                                    cursor = 2;
                                }
                            }
                            break;

                        case 2: // '\002'
                            if (cursor == 0)
                            {
                                if (potionCounts[1][0] > 0)
                                {
                                    cursor = 1;
                                } else
                                {
                                    cursor = 0;
                                }
                            } else if (potionCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else
                            {
                                cursor = 1;
                            }
                            break;
                    }
                }
            }
            switch (category)
            {
                case 0: // '\0'
                    for (int index = 0; index < weaponCounts.length; index++)
                    {
                        // Unowned rows are skipped, so the repair below runs only once an owned
                        // row exists. When the cursor's row has just been sold out, it picks the
                        // next owned row in forward order. For example, counts {0,3,0,1} with
                        // cursor 0 give 1, and counts {2,0,0,1} with cursor 1 give 3.
                        if (weaponCounts[index][0] <= 0)
                            continue;
                        // Keep the cursor on an item that is still owned
                        if (weaponCounts[cursor][0] > 0)
                        {
                            // it is: leave it there
                        } else if (weaponCounts[0][0] <= 0)
                        {
                            if (weaponCounts[1][0] > 0)
                            {
                                cursor = 1;
                            } else if (weaponCounts[2][0] <= 0)
                            {
                                if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else
                            {
                                cursor = 2;
                            }
                        } else if (weaponCounts[1][0] <= 0)
                        {
                            if (weaponCounts[2][0] <= 0)
                            {
                                if (weaponCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (weaponCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else
                            {
                                cursor = 2;
                            }
                        } else if (weaponCounts[2][0] <= 0)
                        {
                            if (weaponCounts[3][0] > 0)
                            {
                                cursor = 3;
                            } else if (weaponCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else if (weaponCounts[1][0] > 0)
                            {
                                cursor = 1;
                            }
                        } else if (weaponCounts[3][0] <= 0)
                        {
                            if (weaponCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else if (weaponCounts[1][0] > 0)
                            {
                                cursor = 1;
                            } else if (weaponCounts[2][0] > 0)
                            {
                                cursor = 2;
                            }
                        }
                        // The repair runs before the marker test, so the marker is drawn on the
                        // corrected row in the same frame.
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);
                        }
                        game.drawArmIcon(graphics, index, 50, y);
                        graphics.drawString("数量:" + weaponCounts[index][0], 105, y, 20);
                        y += 40;
                    }

                    break;

                case 1: // '\001'
                    // Same skip-and-repair pass as category 0, applied to armorCounts.
                    for (int index = 0; index < armorCounts.length; index++)
                    {
                        if (armorCounts[index][0] <= 0)
                            continue;
                        // Keep the cursor on an item that is still owned
                        if (armorCounts[cursor][0] > 0)
                        {
                            // it is: leave it there
                        } else if (armorCounts[0][0] <= 0)
                        {
                            if (armorCounts[1][0] > 0)
                            {
                                cursor = 1;
                            } else if (armorCounts[2][0] <= 0)
                            {
                                if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                }
                            } else
                            {
                                cursor = 2;
                            }
                        } else if (armorCounts[1][0] <= 0)
                        {
                            if (armorCounts[2][0] <= 0)
                            {
                                if (armorCounts[3][0] > 0)
                                {
                                    cursor = 3;
                                } else if (armorCounts[0][0] > 0)
                                {
                                    cursor = 0;
                                }
                            } else
                            {
                                cursor = 2;
                            }
                        } else if (armorCounts[2][0] <= 0)
                        {
                            if (armorCounts[3][0] > 0)
                            {
                                cursor = 3;
                            } else if (armorCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else if (armorCounts[1][0] > 0)
                            {
                                cursor = 1;
                            }
                        } else if (armorCounts[3][0] <= 0)
                        {
                            if (armorCounts[0][0] > 0)
                            {
                                cursor = 0;
                            } else if (armorCounts[1][0] > 0)
                            {
                                cursor = 1;
                            } else if (armorCounts[2][0] > 0)
                            {
                                cursor = 2;
                            }
                        }
                        graphics.setColor(0xFF0000);
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);
                        }
                        game.drawArmIcon(graphics, index + 4, 50, y);
                        graphics.drawString("数量:" + armorCounts[index][0], 85, y, 20);
                        y += 40;
                    }

                    break;

                case 2: // '\002'
                    for (int index = 0; index < potionCounts.length; index++)
                    {
                        if (potionCounts[index][0] <= 0)
                            continue;
                        graphics.setColor(0xFF0000);
                        // Same potion cursor correction as the inventory list, so the cursor
                        // follows the one remaining owned row.
                        if (potionCounts[0][0] == 0 && potionCounts[1][0] > 0)
                        {
                            cursor = 1;
                        }
                        if (potionCounts[1][0] == 0 && potionCounts[0][0] > 0)
                        {
                            cursor = 0;
                        }
                        if (cursor == index)
                        {
                            game.drawArmIcon(graphics, 10, 50, y);
                        }
                        game.drawArmIcon(graphics, index + 8, 50, y);
                        graphics.drawString("数量:" + potionCounts[index][0], 85, y, 20);
                        y += 40;
                    }
                    break;
            }
            // The sale is applied after drawing, so the new count and gold appear on the next
            // frame, and the repair step then moves the cursor if the row emptied.
            if (game.keyConfirm)
            {
                game.keyConfirm = false;
                switch (category)
                {
                    case 0: 
                    	// A row is sold only while owned, at half its buy price; for example, row
                    	// 2 buys for 300 and sells for 50 + 100 = 150.
                    	if (cursor < 4 && weaponCounts[cursor][0] > 0)
                    	{
                            weaponCounts[cursor][0]--;
                            game.gold += 50 + cursor * 50;
                        }                	
                    	break;
                    
                    case 1: 
                    	if (cursor < 4 && armorCounts[cursor][0] > 0)
                    	{
                            armorCounts[cursor][0]--;
                            game.gold += 50 + cursor * 50;
                        }                	
                    	break;
                    
                    case 2: 
                    	if (cursor < 2 && potionCounts[cursor][0] > 0)
                    	{
                            potionCounts[cursor][0]--;
                            // Potions sell for 10, half their buy price of 20.
                            game.gold += 10;
                        }
                    	break;                	
                }
            }
        }
        // Same timer step and centred draw as the buy screen; in sell mode the -20 from
        // showItemDescription keeps the description drawn.
        if (messageTimer < 20)
        {
            messageTimer++;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff0000);
        if (messageTimer < 20)
        {
            graphics.drawString(messageBuffer.toString(), 240 - messageBuffer.length() * MenuCanvas.charWidth >> 1, 280, 20);
        }
        graphics.setColor(0xFFFFFF);
        // Soft-key labels for the category column or the item list, as on the buy screen.
        if (!sellMode)
        {
            graphics.drawString("出售", 3, 317, 36);
            graphics.drawString("退出", 237, 317, 40);
        } else
        {
            graphics.drawString("确定", 3, 317, 36);
            graphics.drawString("取消", 237, 317, 40);
        }
    }

    // Fills the message buffer with the description of the selected item;
    // outside buy mode only owned items are described.
    private void showItemDescription()
    {
        // Timer -20 keeps the text drawn by the paint methods, which raise it to -19 before
        // comparing it with 20. Every inner case returns, so an outer category case never falls
        // through into the next one.
        messageTimer = -20;
        switch (category)
        {
            case 0: // '\0'
                switch (cursor)
                {
                    // Cursor values outside the category's rows, such as -1, leave the buffer
                    // untouched.
                    default:
                        return;

                    case 0: // '\0'
                        // For rows 0 to 2 of category 0, the buffer is cleared only when text is
                        // written, so an unowned row keeps the previous text; the later cases
                        // clear it first and leave it empty.
                        if (!buyMode && weaponCounts[0][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("木杖：增加攻击力2");
                            return;
                        }

                    case 1: // '\001'
                        if (!buyMode && weaponCounts[1][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("白金杖：增加攻击力4");
                            return;
                        }

                    case 2: // '\002'
                        if (!buyMode && weaponCounts[2][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("火焰杖：增加攻击力6");
                            return;
                        }

                    case 3: // '\003'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && weaponCounts[3][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("圣杖：增加攻击力8");
                            return;
                        }
                }

            // Category 1 rows describe the defense items; each clears the buffer before the
            // ownership check.
            case 1: // '\001'
                switch (cursor)
                {
                    default:
                        return;

                    case 0: // '\0'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && armorCounts[0][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("布袍：增加防御力2");
                            return;
                        }

                    case 1: // '\001'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && armorCounts[1][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("镶银袍：增加防御力4");
                            return;
                        }

                    case 2: // '\002'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && armorCounts[2][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("法师之袍：增加防御力6");
                            return;
                        }

                    case 3: // '\003'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && armorCounts[3][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("圣袍：增加防御力8");
                            return;
                        }
                }

            // Category 2 rows are handled like category 1, one case per potion row.
            case 2: // '\002'
                switch (cursor)
                {
                    default:
                        return;

                    case 0: // '\0'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && potionCounts[0][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("红药水：增加50%体力");
                            return;
                        }

                    case 1: // '\001'
                        messageBuffer.delete(0, messageBuffer.length());
                        if (!buyMode && potionCounts[1][0] <= 0)
                        {
                            return;
                        } else
                        {
                            messageBuffer.append("蓝药水：增加50%气力");
                            return;
                        }
                }
        }
    }

}
