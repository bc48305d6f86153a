/*
 * Stores the cells as a Player array and answers every game question by scanning it: the free
 * indices, the first complete line, and whether the game is over. makeMove and undoMove write
 * without any checks, so a search can place and take back moves freely; isMoveValid is the guard
 * for real moves.
 */
package com.syvolin.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3 x 3 cells, indexed 0..8 row by row from the top left. An empty cell holds null.
 */
public class Board {

	/**
	 * Rows, then columns, then diagonals; winningLine returns the first match, and every line is
	 * already ascending.
	 */
	private static final int[][] LINES = {
			{0, 1, 2}, {3, 4, 5}, {6, 7, 8},
			{0, 3, 6}, {1, 4, 7}, {2, 5, 8},
			{0, 4, 8}, {2, 4, 6}};

	private Player[] cells = new Player[9];

	public void setOpponents(Player a, Player b) {
		a.setRival(b);
		b.setRival(a);
	}

	public boolean isMoveValid(int index) {
		return index >= 0 && index < cells.length && cells[index] == null;
	}

	public void makeMove(Integer index, Player player) {
		// The index is unboxed here, so a null index throws.
		cells[index] = player;
	}

	public void undoMove(Integer index) {
		cells[index] = null;
	}

	public List<Integer> getValidMoves() {
		List<Integer> moves = new ArrayList<Integer>();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == null) {
				moves.add(i);
			}
		}
		return moves;
	}

	public Player getWinner() {
		int[] line = winningLine();
		return line == null ? null : cells[line[0]];
	}

	/**
	 * The winning line's three indices in ascending order, or null without a winner.
	 */
	public Integer[] getWinnings() {
		int[] line = winningLine();
		return line == null ? null : new Integer[] {line[0], line[1], line[2]};
	}

	public boolean isGameOver() {
		return getWinner() != null || getValidMoves().isEmpty();
	}

	private int[] winningLine() {
		for (int[] line : LINES) {
			Player player = cells[line[0]];
			if (player != null && player == cells[line[1]] && player == cells[line[2]]) {
				return line;
			}
		}
		return null;
	}

}
