/*
 * Pairs the moving player with the chosen cell index; the constructor does not range-check the
 * index, and Board.isMoveValid is the check for it.
 */
package com.syvolin.events;

import com.syvolin.logic.Player;

/**
 * Posted when a player chooses the cell at index (0..8, row by row from the top left).
 */
public class PlayerTurnEvent {
    private Player player;
    private int index;

    public PlayerTurnEvent(Player player, int index) {
        this.player = player;
        this.index = index;
    }

    public Player getPlayer() {
        return player;
    }

    public int getIndex() {
        return index;
    }
}
