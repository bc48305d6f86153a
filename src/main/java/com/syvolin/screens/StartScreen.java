/*
 * Builds the animated start menu: a logo table that first fills the screen, and a controls table
 * with the title, the subtitle and two menu entries. show lays both out, and 0.5 s later showMenu
 * hides the controls' elements and runs a ResizeTableAction on the root table over the two cells.
 * Once the controls cell passes a quarter of the screen height, a one-off AlphaAction fades the
 * elements in through setElementsAlpha. Touch listeners tint each entry's background while it is
 * pressed, and a click opens the game against the computer or the connect screen.
 */
package com.syvolin.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.common.ResizeTableAction;
import com.common.ScreenBase;
import com.syvolin.Resources;
import com.syvolin.TicTacToe;

public class StartScreen extends ScreenBase {

    private Table rootTable;
    private Label appName;
    private Label appDescription;
    private Image singlePlayerMenuBackground;
    private Image multiPlayerMenuBackground;
    private Table multiPlayerMenuTable;
    private Table singlePlayerMenuTable;
    private Label singlePlayerButton;
    private Label multiPlayerButton;

    public StartScreen(TicTacToe game) {
        super(game);
    }

    @Override
    public void show() {
        super.show();

        Resources resources = getGame().getResources();

        rootTable = rootTable(Color.WHITE);

        // LOGO TABLE (CELL 1)
        Table logoTable = table(image(resources.getIconSplashLogo()));
        logoTable.background(colorDrawable(Color.WHITE));

        // CONTROLS TABLE (CELL 2)

        // app name & description
        appName = label("Tic Tac Toe", resources.getFonts().bold30, Color.BLACK.cpy());
        appDescription = label("Offline multiplayer", resources.getFonts().medium18, Color.BLACK.cpy());

        // menu buttons
        singlePlayerButton = label("Single\nPlayer", resources.getFonts().regular16, Color.BLACK.cpy());
        multiPlayerButton = label("Multiplayer\nvia Bluetooth", resources.getFonts().regular16, Color.BLACK.cpy());

        // single player menu
        Table bgSingle = new Table();
        // The background side in pixels is scaled by the screen-size ratio and truncated by the
        // int cast, e.g. 272 px times a ratio of 0.9 gives 244.8, stored as 244; both menu
        // backgrounds use it.
        int buttonBgSize = (int) (toPix(136) * resources.getScreenSizeRatio()); //136dp
        singlePlayerMenuBackground = new Image(resources.getIconMenuSingleBackground());
        // Alpha is set on a copy because libGDX Color objects are mutable and editing Color.WHITE
        // would change white everywhere; alpha 0 keeps the background invisible until it is
        // pressed or faded in.
        Color singlePlayerMenuColor = Color.WHITE.cpy();
        singlePlayerMenuColor.a = 0f;
        singlePlayerMenuBackground.setColor(singlePlayerMenuColor);
        bgSingle.add(singlePlayerMenuBackground).width(buttonBgSize).height(buttonBgSize);

        Table bgSingleFrame = new Table();
        // The frame holds the background cell at no less than 44 dp each way, even when the scaled
        // background is smaller.
        bgSingleFrame.add(bgSingle).minWidth(toPix(44)).minHeight(toPix(44));

        Image singlePlayerMenu = image(resources.getIconSinglePlayer());
        singlePlayerMenuTable = table(stack(bgSingleFrame, table(singlePlayerMenu)));
        singlePlayerMenuTable.row();
        singlePlayerMenuTable.add(singlePlayerButton);

        // multiplayer menu
        Table bgMulti = new Table();

        multiPlayerMenuBackground = new Image(resources.getIconMenuMultiBackground());
        Color multiPlayerMenuColor = Color.WHITE.cpy();
        multiPlayerMenuColor.a = 0f;
        multiPlayerMenuBackground.setColor(multiPlayerMenuColor);
        bgMulti.add(multiPlayerMenuBackground).width(buttonBgSize).height(buttonBgSize);

        Table bgMultiFrame = new Table();
        bgMultiFrame.add(bgMulti).minWidth(toPix(44)).minHeight(toPix(44));

        Image multiPlayerMenu = image(resources.getIconMultiPlayer());
        multiPlayerMenuTable = table(stack(bgMultiFrame, table(multiPlayerMenu)));
        multiPlayerMenuTable.row();
        multiPlayerMenuTable.add(multiPlayerButton);

        // Table with 2 menus at the bottom
        Table menuTable = new Table();
        // Both entries grow, so any extra width is split equally, and the outer 26 dp padding
        // keeps them off the edges.
        menuTable.add(singlePlayerMenuTable).padLeft(toPix(26)).growX().center();
        menuTable.add(multiPlayerMenuTable).padRight(toPix(26)).growX().center();


        // add everything to the table
        Table controlsTable = new Table();
        controlsTable.add(appName).growX().top();
        controlsTable.row();
        controlsTable.add(appDescription).padTop(toPix(18)).growX().top();
        controlsTable.row();
        // Empty growY tables above and below the menu take up the leftover height, which places
        // the menu midway in the space under the description.
        controlsTable.add(new Table()).growY();
        controlsTable.row();
        controlsTable.add(menuTable).growX();
        controlsTable.row();
        controlsTable.add(new Table()).growY();


        //cell with table[logo] and cell with table[controls]
        Cell<Table> logoTableCell = rootTable.add(logoTable).height(getViewport().getScreenHeight()).growX().center();
        rootTable.row().top();
        Cell<Table> controlsTableCell = rootTable.add(controlsTable).height(0).growX().top();


        // shared configuration for alpha for all labels and root table
        AlphaAction alpha = new AlphaAction() {
            @Override
            protected void update(float percent) {
                // percent runs from 0 to 1 along the exp10 curve, and the description tracks 72%
                // of it, so it ends at alpha 0.72 while everything else reaches 1.
                setElementsAlpha(percent, 0.72f * percent);
            }
        };
        alpha.setAlpha(1);
        alpha.setDuration(0.5f);
        alpha.setInterpolation(Interpolation.exp10);

        // action configuration
        ResizeTableAction action = new ResizeTableAction(getStage().getViewport(), rootTable) {
            /** Prevents invocation of Alpha Action during each resize operation, triggers it only once */
            private boolean alphaStarted;

            @Override
            protected void resized(int screenHeight, float c1Height, float c2Height) {
                // The fade starts once the controls cell is taller than a quarter of the screen,
                // e.g. above 480 px on a 1920 px screen; the flag stops later resize callbacks
                // from adding the same action again.
                if(!(c2Height > screenHeight * 0.25) || alphaStarted) return;

                rootTable.addAction(alpha);
                alphaStarted = true;
            }

            @Override
            public void restart() {
                super.restart();
                // Resetting both the fade and the flag lets the full sequence play again when
                // showMenu restarts the action.
                alpha.restart();
                alphaStarted = false;
            }
        };

        // init action with height
        // first Cell = height of Logo + 72dp
        int logoHeight = resources.getIconSplashLogo().getHeight() + toPix(72);
        // The logo cell's target is the splash texture height plus a 72 dp margin, e.g. 400 px
        // plus 144 px when toPix(72) returns 144, giving 544.
        action.setCells(logoTableCell, logoHeight, controlsTableCell);
        action.setDuration(1f);
        action.setInterpolation(Interpolation.exp10In);

        // menu buttons listener
        singlePlayerMenuTable.addListener(new ClickListener() {
            private Color color;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(super.touchDown(event, x, y, pointer, button)) {
                    // The current color is copied before tinting so that touchUp can put it back;
                    // after the fade this is the faded-in color.
                    color = singlePlayerMenuBackground.getColor().cpy();

                    Color orange = Color.valueOf("#aa8500");
                    orange.a = 0.8f;
                    singlePlayerMenuBackground.setColor(orange);
                    return true;
                }
                return false;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);

                // The saved color is restored on every release of the press, including one that
                // ends outside the entry, so no tint stays behind.
                singlePlayerMenuBackground.setColor(color);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                // The screenshot is taken before setScreen swaps screens, and it goes to
                // transitFrom together with the tap's stage coordinates.
                GameScreen next = new GameScreen(getGame(), GameScreen.COMPUTER);
                next.transitFrom(event.getStageX(), event.getStageY(), screenshot());
                getGame().setScreen(next);
            }
        });

        multiPlayerMenuTable.addListener(new ClickListener() {

            private Color color;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(super.touchDown(event, x, y, pointer, button)) {
                    color = multiPlayerMenuBackground.getColor().cpy();

                    Color teal = Color.valueOf("#00c0aa");
                    teal.a = 0.8f;
                    multiPlayerMenuBackground.setColor(teal);
                    return true;
                }
                return false;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);

                multiPlayerMenuBackground.setColor(color);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                ConnectAndPlayScreen next = new ConnectAndPlayScreen(getGame());
                next.transitFrom(event.getStageX(), event.getStageY(), screenshot());
                getGame().setScreen(next);
            }
        });

        getStage().addActor(rootTable);

        // show menu after 0.5s
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // Called through the Timer, so the logo is shown alone for 0.5 s before the menu
                // animation begins.
                showMenu(action);
            }
        }, 0.5f);
    }

    private void showMenu(Action action) {
        // The elements are zeroed first so that the fade always starts from invisible, and the
        // action is restarted so that its elapsed time and fade flag are cleared before it is
        // added.
        setElementsAlpha(0f, 0f);

        action.restart();
        rootTable.addAction(action);
    }

    /**
     * One alpha goes to the title, the entry labels, the menu tables and the backgrounds, and a
     * separate one goes to the description so that it can stay dimmer.
     */
    private void setElementsAlpha(float alpha, float alphaDescription) {
        setLabelFontAlpha(appName, alpha);
        setLabelFontAlpha(appDescription, alphaDescription);
        setLabelFontAlpha(singlePlayerButton, alpha);
        setLabelFontAlpha(multiPlayerButton, alpha);
        setActorAlpha(singlePlayerMenuTable, alpha);
        setActorAlpha(singlePlayerMenuBackground, alpha);
        setActorAlpha(multiPlayerMenuTable, alpha);
        setActorAlpha(multiPlayerMenuBackground, alpha);
    }
}
