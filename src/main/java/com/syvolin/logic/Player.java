/*
 * Subclasses supply play; setRival is package-private, so only classes in this package, such as
 * Board, can pair two players.
 */
package com.syvolin.logic;

/**
 * A side of the game. Its rival is set by Board.setOpponents.
 */
public abstract class Player {

	private Player rival;

	/**
	 * Returns the index of the cell this player chooses on the board.
	 */
	public abstract int play(Board board);

	public Player getRival() {
		return rival;
	}

	void setRival(Player rival) {
		this.rival = rival;
	}

}
