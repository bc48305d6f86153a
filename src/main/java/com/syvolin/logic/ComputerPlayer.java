/*
 * Chooses the computer's move by searching the whole game tree. play runs minimax from depth 0 and
 * casts the result; at the root that result is the chosen move, not a score. The search changes
 * the shared Board in place and undoes each trial move before it tries the next.
 */
package com.syvolin.logic;

public class ComputerPlayer extends Player {

	@Override
	public int play(Board board) {
		return (int) minimax(board, this, 0);
	}

	/**
	 * Faster wins score higher: a win at depth 1 gives 1 and a win at depth 3 about 0.333. A loss
	 * gives the negated value, and a draw gives 0.
	 */
	private float score(Board board, Integer depth) {
		Player winner = board.getWinner();
		return (winner == this ? 1f / depth
				: (winner == null ? 0f : -1f / depth));
	}

	private float minimax(Board board, Player player, Integer depth) {
		if (board.isGameOver())
			return score(board, depth);
		// The starting value marks that no move has been scored yet, so the first move tried
		// replaces it. After that, this player keeps the highest score and the rival keeps the
		// lowest.
		float best = Float.MIN_VALUE;
		Integer move = 0;
		for (Integer m : board.getValidMoves()) {
			board.makeMove(m, player);
			float score = minimax(board, player.getRival(), depth + 1);
			board.undoMove(m);
			if (best == Float.MIN_VALUE || player == this && best < score
					|| player != this && best > score) {
				best = score;
				move = m;
			}
		}
		if (depth == 0)
			return move;
		else
			return best;
	}

	private float alphaBeta(Board board, Player player, Integer depth,
			Float alpha, Float beta, boolean maxPlayer) {
		if (board.isGameOver())
			return score(board, depth);
		float best = Float.MIN_VALUE;
		int bestMove = 0;
		if (maxPlayer) {
			for (Integer m : board.getValidMoves()) {
				board.makeMove(m, player);
				float score = alphaBeta(board, player.getRival(), depth + 1,
						alpha, beta, false);
				if (score > alpha)
					alpha = score;
				board.undoMove(m);
				if (best == Float.MAX_VALUE || (player == this && best < score)
						|| (player != this && best > score)) {
					best = score;
					bestMove = m;
				}
			}
		} else {
			for (Integer m : board.getValidMoves()) {
				board.makeMove(m, player);
				float score = alphaBeta(board, player.getRival(), depth + 1,
						alpha, beta, true);
				board.undoMove(m);
				if (score < beta)
					beta = score;
				if (best == Float.MIN_VALUE || (player == this && best < score)
						|| (player != this && best > score)) {
					best = score;
					bestMove = m;
				}
			}
		}
		if (depth == 0)
			return bestMove;
		else
			return best;
	}

}
