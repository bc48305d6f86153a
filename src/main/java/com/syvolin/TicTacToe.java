/*
 * Runs start-up in order: create loads the first resources and shows the splash, the first render
 * queues the full load, and that queued runnable swaps in the start screen. The loaded flag makes
 * the queueing happen only once. setShownScreen lets a caller return to a screen that is still
 * alive without Game's hide and show calls.
 */
package com.syvolin;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.common.ScreenBase;
import com.syvolin.screens.SplashScreen;
import com.syvolin.screens.StartScreen;

/**
 * The game: shows the splash logo while the rest of the resources load, then the start screen.
 */
public class TicTacToe extends Game {

    private Resources resources;
    private boolean loaded;

    public TicTacToe(String densityPrefix, int sizeUnit) {
        resources = new Resources(densityPrefix, sizeUnit);
    }

    @Override
    public void create() {
        resources.load0();
        setScreen(new SplashScreen(this));
    }

    @Override
    public void render() {
        super.render();
        // The splash has been drawn once; the blocking load runs on the next frame.
        if (!loaded) {
            loaded = true;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    resources.load();
                    setScreen(new StartScreen(TicTacToe.this));
                }
            });
        }
    }

    /**
     * Makes an already shown screen the current one, with no hide() or second show(), and hands
     * it the input.
     */
    public void setShownScreen(ScreenBase screen) {
        // Writes Game's screen field directly, so the previous screen is neither hidden nor
        // disposed here.
        this.screen = screen;
        Gdx.input.setInputProcessor(screen.getStage());
    }

    @Override
    public void dispose() {
        super.dispose();
        // Game.dispose only hides the current screen, so it is disposed explicitly before the
        // resources it draws with.
        if (screen != null) {
            screen.dispose();
        }
        resources.dispose();
    }

    public Resources getResources() {
        return resources;
    }
}
