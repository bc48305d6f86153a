/*
 * Checks Board's win, draw and move bookkeeping and ComputerPlayer's choices on small set-up
 * positions, with a HumanPlayer x against a ComputerPlayer o.
 */
package com.syvolin.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the games rest on: the board and the computer's minimax.
 */
public class RulesTest {

    private final Player x = new HumanPlayer();
    private final ComputerPlayer o = new ComputerPlayer();
    private final Board board = new Board();

    {
        // Runs for each test, since JUnit makes a fresh instance per test method.
        board.setOpponents(x, o);
    }

    /**
     * Places all given cells for one player; turns are not alternated here.
     */
    private void moves(Player player, int... cells) {
        for (int cell : cells) board.makeMove(cell, player);
    }

    @Test
    public void winsInARowAColumnAndADiagonalWithTheirEnds() {
        int[][] lines = {{3, 4, 5}, {1, 4, 7}, {2, 4, 6}};
        for (int[] line : lines) {
            Board b = new Board();
            // Played from the last cell back, yet getWinnings lists the line in ascending order.
            for (int i = line.length - 1; i >= 0; i--) b.makeMove(line[i], x);
            assertSame(x, b.getWinner());
            assertArrayEquals(new Integer[] {line[0], line[1], line[2]}, b.getWinnings());
            assertTrue(b.isGameOver());
        }
    }

    @Test
    public void fullBoardWithoutLineIsADraw() {
        // X holds 0, 2, 3, 7, 8 and O holds 1, 4, 5, 6: nine cells filled with no three in a line.
        moves(x, 0, 2, 3, 7, 8);
        moves(o, 1, 4, 5, 6);
        assertNull(board.getWinner());
        assertNull(board.getWinnings());
        assertTrue(board.isGameOver());
    }

    @Test
    public void rejectsTakenAndOutOfRangeCellsAndUndoes() {
        board.makeMove(4, x);
        assertFalse(board.isMoveValid(4));
        assertFalse(board.isMoveValid(-1));
        assertFalse(board.isMoveValid(9));
        assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6, 7, 8), board.getValidMoves());
        assertFalse(board.isGameOver());

        board.undoMove(4);
        assertTrue(board.isMoveValid(4));
        assertEquals(9, board.getValidMoves().size());
    }

    @Test
    public void computerTakesItsWinRatherThanBlocking() {
        // O needs 2 to win and X needs 5; O takes the win.
        moves(o, 0, 1);
        moves(x, 3, 4);
        assertEquals(2, o.play(board));
    }

    @Test
    public void computerBlocksTheOpponentsLine() {
        moves(x, 0, 1);
        moves(o, 4);
        assertEquals(2, o.play(board));
    }

    @Test
    public void computerOnlyPlaysEmptyCellsAndLeavesTheBoardAsItWas() {
        // Three cells taken leave six free after play(), so the computer's trial moves are all
        // undone.
        moves(x, 4, 8);
        moves(o, 0);
        int move = o.play(board);
        assertTrue(board.isMoveValid(move));
        assertEquals(6, board.getValidMoves().size());
    }
}
