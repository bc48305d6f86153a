/*
 * Player whose play always returns 0 without looking at the board.
 */
package com.syvolin.logic;

public class HumanPlayer extends Player {

	@Override
	public int play(Board board) {
		return 0;
	}

}
