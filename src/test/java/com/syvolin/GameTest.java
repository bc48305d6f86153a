/*
 * Plays single-player games through the real screens by tapping cells and menu buttons, and reads
 * the screen's private board, labels, players and winner by reflection. Waits are written as board
 * conditions because the computer answers on later frames: after each move by the player the test
 * waits until the free-cell count drops by two or the game ends. It also checks the Restart and
 * exit menu items, and that the colour button switches label colours and menu icon textures
 * between two schemes.
 */
package com.syvolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.syvolin.logic.Board;
import com.syvolin.logic.Player;
import com.syvolin.logic.Winner;
import com.syvolin.screens.StartScreen;

import org.junit.Test;

/**
 * A game against the computer, from the start screen, by taps.
 */
public class GameTest extends AppTestBase {

    private void startSinglePlayer() {
        start();
        tap("Single\nPlayer");
        waitFor(() -> screen().getClass().getSimpleName().equals("GameScreen"));
        gl.frames(600);
    }

    /**
     * Plays the first free cell whenever it is the player's turn, until the game is over.
     */
    private void playToTheEnd() {
        while (!board().isGameOver()) {
            int free = board().getValidMoves().size();
            tapCell(board().getValidMoves().get(0));
            // free - 2 covers the player's move plus the computer's reply; the game-over test ends
            // the wait when either move finishes the game.
            waitFor(() -> board().isGameOver() || board().getValidMoves().size() == free - 2);
        }
        gl.frames(200);
    }

    @Test
    public void playsAgainstTheComputer() {
        startSinglePlayer();
        assertEquals("00:00", text("time"));

        tapCell(4);
        // The player's tap registers at once, so 9 free cells become 8.
        assertEquals(8, board().getValidMoves().size());
        assertEquals("Waiting for opponent", text("message"));
        // Tapped while the computer is to move, so the board must stay at 8.
        tapCell(0);
        assertEquals("a tap out of turn does nothing", 8, board().getValidMoves().size());

        waitFor(() -> board().getValidMoves().size() == 7);
        gl.frames(200);
        assertEquals("Your turn", text("message"));
        // The clock has run one or two seconds by now, so both are accepted.
        assertTrue(text("time"), text("time").matches("00:0[12]"));
        tapCell(4);
        assertEquals("a taken cell does nothing", 7, board().getValidMoves().size());

        // The player's plain play (first free cell) loses to minimax along the bottom row.
        playToTheEnd();
        // The bottom row 6, 7, 8 is the line Board.getWinnings reports, in ascending order.
        Player rival = field("rival");
        Winner winner = field("winner");
        assertEquals("You lose", text("message"));
        // The player's score comes first: 0 for the player, 1 for the computer.
        assertEquals("0 : 1", text("score"));
        assertSame(rival, winner.player);
        assertArrayEquals(new Integer[] {6, 7, 8}, winner.combination);

        // The player opened, so the computer opens the next game by itself.
        tapCell(0);
        assertEquals(9, board().getValidMoves().size());
        waitFor(() -> board().getValidMoves().size() == 8);
        gl.frames(200);
        assertEquals("Your turn", text("message"));
        // firstPlayer now holds the very object the computer plays as.
        assertSame(field("rival"), field("firstPlayer"));
    }

    @Test
    public void menuRestartsAndExits() {
        startSinglePlayer();
        playToTheEnd();
        Board finished = board();

        tap(this.<Actor>field("menuButton"));
        tap("Restart");
        gl.frames(500);
        // Restart builds a new Board instead of clearing the old one, and it also resets the
        // score.
        assertTrue(finished != board());
        assertEquals(9, board().getValidMoves().size());
        assertEquals("0 : 0", text("score"));
        assertEquals("...", text("message"));

        tap(this.<Actor>field("menuButton"));
        tap("Exit to menu");
        waitFor(() -> screen() instanceof StartScreen);
    }

    @Test
    public void colourButtonSwitchesScheme() {
        startSinglePlayer();
        Resources resources = game().getResources();
        ImageButton menu = field("menuButton");

        tap(this.<Actor>field("changeColorButton"));
        // After the first tap the labels are white and the menu button uses the white icon
        // texture.
        assertEquals(Color.WHITE, this.<Label>field("time").getStyle().fontColor);
        assertSame(resources.getIconMenuWhite(), ((TextureRegionDrawable) menu.getStyle().imageUp).getRegion().getTexture());

        // Frames let the first switch finish before the second tap.
        gl.frames(600);
        tap(this.<Actor>field("changeColorButton"));
        assertEquals(Color.BLACK, this.<Label>field("message").getStyle().fontColor);
        assertSame(resources.getIconMenuBlack(), ((TextureRegionDrawable) menu.getStyle().imageUp).getRegion().getTexture());
    }
}
