/*
 * Runs one tic-tac-toe match between a human and either a computer player or a Bluetooth peer,
 * laid out with scene2d as a header, a status message, the board and a score bar. Taps, the
 * computer's delayed move and "T_" messages from the peer all become PlayerTurnEvents.
 * onPlayerTurnSync applies each one on the render thread: it checks the turn, updates the Board,
 * the cell icon and the message, then ends the game or schedules the computer's reply. Network
 * play adds a text protocol of BEGIN, NEW, READY, T_n and EXIT. Connection events drive a progress
 * animation whose last step starts the first game. Game state (board, players, firstPlayer, turns,
 * winner, scores) is cleared by resetGame and rebuilt by initialize, and each board swap is
 * followed by updateColor so newly built widgets take the current color scheme.
 */
package com.syvolin.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.common.BluetoothSingleton;
import com.common.ExpandCellAction;
import com.common.ScreenBase;
import com.common.util.L;
import com.common.util.TextUtils;
import com.common.widget.RadialDrawable;
import com.common.widget.RadialProgressBar;
import com.syvolin.Resources;
import com.syvolin.TicTacToe;
import com.syvolin.events.ConnectedEvent;
import com.syvolin.events.ConnectingEvent;
import com.syvolin.events.ConnectionFailedEvent;
import com.syvolin.events.ConnectionLostEvent;
import com.syvolin.events.DataReadEvent;
import com.syvolin.events.ListeningEvent;
import com.syvolin.events.PlayerTurnEvent;
import com.syvolin.logic.Board;
import com.syvolin.logic.ComputerPlayer;
import com.syvolin.logic.HumanPlayer;
import com.syvolin.logic.NetworkPlayer;
import com.syvolin.logic.Player;
import com.syvolin.logic.Winner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameScreen extends ScreenBase {

    /**
     * The two color schemes. colorScheme starts at 0, so a new screen opens in the white scheme
     * once updateColor runs.
     */
    private static final int COLOR_SCHEME_WHITE = 0;
    private static final int COLOR_SCHEME_BLACK = 1;
    /**
     * Values of nextTurn and nextGameTurn. A value of 0 means no side has the turn yet, and
     * canMove then accepts a move from either player.
     */
    private static final int TURN_ME = 1;
    private static final int TURN_RIVAL = 2;

    /**
     * Game types passed to the constructors. initialize builds a NetworkPlayer rival for NETWORK
     * and a ComputerPlayer for any other value.
     */
    static final int COMPUTER = 1;
    static final int NETWORK = 2;

    // game initialization
    private Player me, rival, firstPlayer;
    private int gameType;
    /**
     * nextTurn gates moves in canMove and flips after each accepted move. nextGameTurn is the
     * value resetGame copies into nextTurn when the next game starts; resetting the score sets it
     * back to 0.
     */
    private int nextTurn, nextGameTurn;

    /**
     * Single-color textures built in initializeStyles: plain white and black, plus black and white
     * at the alpha given by the hex string each is made from. The color scheme picks among them.
     */
    private Texture white, black, blackA1A, blackA26, blackA33, whiteA1A, whiteA26, whiteA33;

    // header
    private Table headerTable;
    private ImageButton menuButton, changeColorButton;
    private Label time, message;

    // connection
    private Table connectionTable;
    /**
     * Connection widgets stay null until showConnectionBoard or showConnectionMenu builds them,
     * which is why the styling code and the progress action check them for null.
     */
    private Label connectionState, countdown, connectionErrorMessage;
    private RadialProgressBar connectionProgress;
    private RadialProgressBar.CircularProgressBarStyle circleStyle;
    /**
     * Set when a retry or an automatic reconnect begins. The next ConnectingEvent then says
     * "Reconnecting", and connectionLost does not start a second connect; onConnecting clears the
     * flag.
     */
    private boolean reconnecting;
    private TextButton buttonRetry, buttonExit;

    // score
    private Table scoreTable;
    /**
     * The underscores mark whose figure moves next: the left one sits under the X icon, the right
     * one under the O icon. A clear color means hidden.
     */
    private Image leftUnderscore, rightUnderscore, scoreTableLeftDelimiter, scoreTableRightDelimiter;
    private Cell<Image> leftScoreCell, rightScoreCell, xImageCell, oImageCell;
    private Label score;
    /**
     * Match score. It is kept across games and zeroed only when resetGame is given resetScore
     * true.
     */
    private int myWins, rivalWins;

    // table
    private Board board;
    /**
     * Set by gameOver only when the board reports a winner, and read by GameTable to draw the
     * winning line. It is null for a draw and during play.
     */
    private Winner winner;
    /**
     * Draws the winning line of every game table; made in initializeStyles and freed with the
     * screen.
     */
    private ShapeRenderer shapeRenderer;
    /**
     * Board cells in row-major order, from index 0 at top-left to 8 at bottom-right, refilled by
     * prepareGameTable for each game. Each cell holds a wrapper table whose first cell holds the
     * ImageButton. Entries stay null until the first board is built, so resize skips them.
     */
    private Cell[] xoButtons = new Cell[9];

    // styles
    private Texture currentTexture, gameTableBackground, gameTableGrid, scoreTableBorder;
    /**
     * Tint for the grid lines in GameTable. It starts fully clear, so the grid stays invisible
     * until showGameTableGridSync fades its alpha up.
     */
    private Color gameTableGridColor;
    private int colorScheme;
    /**
     * The cell whose actor setGameTable swaps between the board, the connection progress board and
     * the connection error menu.
     */
    private Cell<Stack> mainTableCell;
    /**
     * Shared by every MenuTextButton. setStyles edits these objects in place, so a scheme change
     * reaches buttons that are already built.
     */
    private MenuTextButtonStyle textButtonStyle, textButtonStyleTouched;

    /**
     * Board and players are created here so they exist before show; each new game builds them
     * again.
     */
    GameScreen(TicTacToe game, int gameType) {
        super(game, true);
        this.gameType = gameType;
        initialize();
    }

    GameScreen(TicTacToe game, Viewport viewport, int gameType) {
        super(game, viewport, false);
        this.gameType = gameType;
        initialize();
    }

    /**
     * For a network game, the start is posted to the render thread and BEGIN (score reset) or NEW
     * (score kept) is sent. The peer answers READY, which fades in this side's grid. A local game
     * starts at once with the grid shown.
     */
    private void newGame(boolean resetScore) {
        L.sysErr("newGame()", gameType);
        if (gameType == NETWORK) {
            startGame(resetScore, false, resetScore ? "BEGIN" : "NEW");
        } else {
            startLocalGame(resetScore, true);
            // After resetGame(true), nextGameTurn is 0, so the computer opens automatically only
            // in a later game that it is due to start.
            if (nextGameTurn == TURN_RIVAL && isRivalComputerPlayer()) {
                computerMove();
            }
        }
    }

    /**
     * Builds the layout each time the screen is shown, and the order matters. initializeStyles
     * creates the textures the prepare methods use. The header, message and score widgets must
     * exist before resetGame and setGameTable, which write the clock, the message, the underscores
     * and the X/O cells.
     */
    @Override
    public void show() {
        super.show();

        // register event listener
        if (!EventBus.getDefault().isRegistered(this)) {
            // greenrobot EventBus throws when a subscriber is registered twice, so a repeated show
            // on this screen skips the call.
            EventBus.getDefault().register(this);
        }

        // don't catch back key
        Gdx.input.setCatchBackKey(false);

        // initialize styles & sizes
        initializeStyles();

        // shortcuts
        final Resources resources = getGame().getResources();

        // Its background is set later by setRootTableBackground through updateColor.
        Table rootTable = rootTable(Color.WHITE);

        // prepare header
        headerTable = new Table();
        prepareHeader();
        rootTable.add(headerTable).growX().top();
        rootTable.row();

        // prepare message
        prepareMessage();
        Cell<Label> messageCell = rootTable.add(message).grow().center();
        rootTable.row();

        // prepare table
        Table container = new Table();
        // Placeholder; setGameTable replaces this stack with the real board or a connection view.
        mainTableCell = container.add(stack(new Table())).grow().center();
        rootTable.add(container).grow().center();
        rootTable.row();

        rootTable.add(table(new Table(), true, true));
        rootTable.row();

        // prepare score
        scoreTable = new Table();
        prepareScoreTable();
        rootTable.add(scoreTable).growX().bottom();

        headerTable.padLeft(resources.getDimensions().dp28)
                .padRight(resources.getDimensions().dp28)
                .padTop(resources.getDimensions().dp38);
        messageCell.padLeft(resources.getDimensions().dp38)
                .padRight(resources.getDimensions().dp38)
                .padTop(resources.getDimensions().dp38)
                .padBottom(resources.getDimensions().dp38);
        scoreTable.padLeft(resources.getDimensions().dp38)
                .padRight(resources.getDimensions().dp38)
                .padBottom(resources.getDimensions().dp38);
        // Underscores are sized as a short bar, dp30 wide and dp2 tall.
        leftScoreCell.width(resources.getDimensions().dp30)
                .height(resources.getDimensions().dp2);
        rightScoreCell.width(resources.getDimensions().dp30)
                .height(resources.getDimensions().dp2);

        // add table to stage
        getStage().addActor(rootTable);

        // reset game
        resetGame(true);

        // update board
        setGameTable(new GameTable());

        // update color
        updateColor();

        // start local game
        if (gameType == COMPUTER) {
            // A computer game starts right away. A network game waits for the connection events,
            // whose final progress step starts it.
            newGame(true);
        }
    }

    /**
     * Called by libGDX when the window changes and by setGameTable after every swap. The board
     * cell side is dp92 scaled by the stage-to-screen height ratio and by the resource screen-size
     * ratio. For example, dp92 of 92, a stage half the screen height and a ratio of 1 give 46. The
     * same size goes to the X and O icons in the score bar.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        Resources resources = getGame().getResources();

        float ratioStage = getStage().getHeight() / Gdx.graphics.getHeight();

        float ratioScreenSize = getGame().getResources().getScreenSizeRatio();

        // The cast truncates toward zero, so the side is a whole number of units.
        int cellSize = (int) (resources.getDimensions().dp92 * ratioStage * ratioScreenSize);

        for (Cell xoButton : xoButtons) {
            if (xoButton == null) {
                continue;
            }
            Table actor = (Table) xoButton.getActor();
            Cell cell = actor.getCells().get(0);
            cell.width(cellSize).height(cellSize);
            invalidateParent(cell);
        }

        // The board area's height is tied to the stage width, less the difference between the two
        // paddings.
        mainTableCell.height(getStage().getWidth() -
                (resources.getDimensions().dp38 - resources.getDimensions().dp12)).center();
        invalidateParent(mainTableCell);

        xImageCell.width(cellSize).height(cellSize);
        invalidateParent(xImageCell);
        oImageCell.width(cellSize).height(cellSize);
        invalidateParent(oImageCell);
    }

    /**
     * Tells the peer EXIT before unsubscribing, which makes the peer's onDataRead return it to the
     * start screen.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (gameType == NETWORK) {
            BluetoothSingleton.getInstance().bluetooth.sendMessage("EXIT");
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * The first accepted move of a game fixes firstPlayer, who plays X, and starts the clock
     * ticking once a second; later moves leave both alone. gameOver and resetGame clear the timer.
     */
    private void checkGameStart(Player player) {
        if (firstPlayer == null) {
            firstPlayer = player;

            // update timer
            Timer.schedule(new TimeUpdateTask(), 0, 1);
        }
    }

    private boolean didFirstTurn(Player who) {
        return firstPlayer == who;
    }

    private boolean isRivalComputerPlayer() {
        return rival instanceof ComputerPlayer;
    }

    // 1 - X (first turn), 2 - O
    private int getFigure(Player player) {
        // Until the first move, firstPlayer is null, so every player maps to 2.
        return didFirstTurn(player) ? 1 : 2;
    }

    /**
     * With nextTurn at 0, either player may move; otherwise only the one it names may. For
     * example, TURN_ME admits me and rejects rival.
     */
    private boolean canMove(Player player) {
        return nextTurn == 0 || nextTurn == (player == me ? TURN_ME : TURN_RIVAL);
    }

    /**
     * Hands the turn to the other side and underlines the figure that moves next. After X (the
     * first mover) moves, the O underscore shows, and vice versa.
     */
    private void markPlayer(Player player) {
        nextTurn = player == me ? TURN_RIVAL : TURN_ME;
        boolean youFirstTurn = didFirstTurn(player);
        underscoreFigure(!youFirstTurn, youFirstTurn);
    }

    /**
     * updateWins runs first so the finished game is counted and the underscores are cleared. Then
     * the side that did not open this game is set to open the next, and the clock stops.
     */
    private void gameOver() {

        updateWins();

        // the player who did not move first starts the next game
        nextGameTurn = didFirstTurn(me) ? TURN_RIVAL : TURN_ME;

        // clear timer
        Timer.instance().clear();

        // A draw leaves winner null, so no line is drawn.
        if (board.getWinner() != null) {
            winner = new Winner();
            winner.player = board.getWinner();
            winner.figure = getFigure(board.getWinner());
            winner.combination = board.getWinnings();
        }
    }

    /**
     * The computer answers after a one-second Timer delay, and its move travels the same
     * PlayerTurnEvent path as a tap. Because resetGame clears the shared Timer instance, a restart
     * within that second cancels the pending move.
     */
    private void computerMove() {
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                int rivalMove = rival.play(board);
                PlayerTurnEvent event = new PlayerTurnEvent(rival, rivalMove);
                EventBus.getDefault().post(event);
            }
        }, 1);
    }

    /**
     * Shows the result when the board is over, otherwise the turn state. A nextTurn of 0 at the
     * start of a game with no fixed opener shows "...".
     */
    private void updateMessage() {
        if (board.isGameOver()) {
            if (board.getWinner() == me) {
                message.setText("You are victorious!");
            } else if (board.getWinner() == rival) {
                message.setText("You lose");
            } else {
                message.setText("Draw");
            }
        } else if (nextTurn == TURN_RIVAL) {
            message.setText("Waiting for opponent");
        } else if (nextTurn == TURN_ME) {
            message.setText("Your turn");
        } else {
            message.setText("...");
        }
    }

    /**
     * Counts a result only when the board is over, so calling this at the start of a game just
     * rewrites the score label.
     */
    private void updateWins() {

        if (board.isGameOver()) {
            if (board.getWinner() == me) {
                myWins++;
            } else if (board.getWinner() == rival) {
                rivalWins++;
            }
            // remove underscores while game not ready
            underscoreFigure(false, false);
        }

        score.setText(myWins + " : " + rivalWins);
    }

    /**
     * Drops the board and players; initialize must run before the next move, as startLocalGame
     * does. With resetScore false, the next game's opener comes from nextGameTurn, which gameOver
     * set.
     */
    private void resetGame(boolean resetScore) {
        board = null;
        me = null;
        rival = null;
        firstPlayer = null;
        if (resetScore) {
            nextGameTurn = 0;
        }
        nextTurn = nextGameTurn;
        winner = null;
        if (resetScore) {
            myWins = 0;
            rivalWins = 0;
        }
        // remove underscores while game not ready
        underscoreFigure(false, false);
        // Clears every task on the shared Timer: the clock and any pending computer move.
        Timer.instance().clear();
        // Shows a zero duration before the first move.
        time.setText(TextUtils.formatDuration(0L, false, true));
        message.setText("...");
    }

    /**
     * Ticks once a second from the first move. The first run shows 0 and each later run adds a
     * second, so the label shows whole seconds since that move.
     */
    private class TimeUpdateTask extends Timer.Task {

        int seconds;

        @Override
        public void run() {
            time.setText(TextUtils.formatDuration(seconds++ * 1000, false, true));
        }
    }

    /**
     * Called from Bluetooth event threads as well as the render thread. The rebuild is posted to
     * the render thread, while the protocol message is sent right away on the calling thread. A
     * null message sends nothing.
     */
    private void startGame(boolean resetScore, boolean showGrid, String sendMessage) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                startLocalGame(resetScore, showGrid);
            }
        });
        if (sendMessage != null) {
            BluetoothSingleton.getInstance().bluetooth.sendMessage(sendMessage);
        }
    }

    /**
     * Rebuilds one game in this order: clear the state, create board and players, set the message,
     * build and install a fresh board table, restyle it, refresh the score, and underline X, which
     * the first mover plays. Without showGrid, the grid keeps its current tint, which is clear
     * until a fade has run.
     */
    private void startLocalGame(boolean resetScore, boolean showGrid) {
        // reset game table
        resetGame(resetScore);

        // initialize board and players
        initialize();

        // update message
        updateMessage();

        // update and style game table
        Table gameTable = new GameTable();
        prepareGameTable(gameTable);
        setGameTable(gameTable);
        updateColor();

        // update wins
        updateWins();

        // initialize underscores
        underscoreFigure(true, false);

        if (showGrid) {
            showGameTableGridSync();
        }
    }

    /**
     * Replaces the transparent placeholder of the cell with the X icon (figure 1) or the O icon
     * and grows it in over half a second. It edits the button's own style in place.
     */
    private void showBoardCell(int index, int figure) {
        Table actor = (Table) xoButtons[index].getActor();
        Cell cell = actor.getCells().get(0);
        ImageButton button = (ImageButton) cell.getActor();
        button.getStyle().imageUp = textureDrawable(figure == 1 ?
                getGame().getResources().getIconX() : getGame().getResources().getIconO());
        actor.addAction(new ExpandCellAction(cell, .5f));
    }

    /**
     * Each call replaces the board and both players. Checks such as board.getWinner() == me rely
     * on the board being given these same objects.
     */
    private void initialize() {
        board = new Board();

        me = new HumanPlayer();
        rival = gameType == NETWORK ? new NetworkPlayer() : new ComputerPlayer();

        board.setOpponents(me, rival);
    }

    /**
     * Builds fresh connection widgets each time and installs them in place of the board. The ring
     * runs from 0 to 100 with the countdown number stacked over it. The last row is an empty
     * transparent label that serves as a spacer.
     */
    private void showConnectionBoard() {
        Resources resources = getGame().getResources();

        connectionTable = new ConnectionTable();
        connectionState = label("", resources.getFonts().regular20, Color.WHITE);
        countdown = label("", resources.getFonts().regular44, Color.WHITE);
        connectionProgress = new RadialProgressBar(0, 100, 1, circleStyle);
        Stack circleBarAndCounter = new Stack();
        circleBarAndCounter.add(connectionProgress);
        circleBarAndCounter.add(table(countdown));

        connectionTable.add(table(connectionState)).grow().center();
        connectionTable.row();
        connectionTable.add(circleBarAndCounter).center();
        connectionTable.row();
        connectionTable.add(
                table(label("", resources.getFonts().regular20, Color.CLEAR)))
                .grow();

        setGameTable(connectionTable);
        updateColor();
    }

    @Subscribe
    public void onConnecting(ConnectingEvent event) {
        // Connection events come on Bluetooth's threads, so this handler and the ones below change
        // the screen on the render thread, in the order the events came.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showConnectionBoard();
                // First of three 0.3-second steps: connecting fills 0 to 35 showing 3, connected
                // fills 35 to 65 showing 2, and listening fills 65 to 100 showing 1. The step that
                // shows 1 starts the game when it ends.
                addProgressAction(0, 35, reconnecting ? "Reconnecting" : "Connecting", 3);
                reconnecting = false;
            }
        });
    }

    @Subscribe
    public void onConnected(ConnectedEvent event) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Skips the step when no connection board has been built yet or it is hidden.
                if (connectionTable != null && connectionTable.isVisible()) {
                    addProgressAction(35, 65, "Get ready", 2);
                }
            }
        });
    }

    @Subscribe
    public void onListening(ListeningEvent event) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (connectionTable != null && connectionTable.isVisible()) {
                    addProgressAction(65, 100, "Go", 1);
                }
            }
        });
    }

    /**
     * Error view with Retry and Exit buttons. Retry reconnects to the address carried by the
     * failure event and sets reconnecting, so the following progress says "Reconnecting". Both
     * buttons use the shared style, so updateColor recolors them.
     */
    private void showConnectionMenu(final ConnectionFailedEvent event) {
        Resources resources = getGame().getResources();

        connectionErrorMessage = label("Connection\nError".toUpperCase(),
                resources.getFonts().regular20, Color.WHITE);

        buttonRetry = new MenuTextButton("Retry", textButtonStyle);
        buttonExit = new MenuTextButton("Exit to menu", textButtonStyle);

        buttonRetry.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                reconnecting = true;
                BluetoothSingleton.getInstance().bluetooth.connect(event.getAddress(), false);
            }
        });

        buttonExit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                exitToMenu();
            }
        });

        Table connectionMenuTable = new Table();
        connectionMenuTable.add(buttonRetry).growX().height(toPix(64));
        connectionMenuTable.row();
        connectionMenuTable.add().height(toPix(16));
        connectionMenuTable.row();
        connectionMenuTable.add(buttonExit).growX().height(toPix(64));

        Table connectionErrorTable = new ConnectionTable();
        connectionErrorTable.add().height(toPix(16));
        connectionErrorTable.row();
        connectionErrorTable.add(table(connectionErrorMessage)).center();
        connectionErrorTable.row();
        connectionErrorTable.add().height(toPix(16));
        connectionErrorTable.row();
        connectionErrorTable.add(connectionMenuTable)
                .padLeft(toPix(30))
                .padRight(toPix(30))
                .padBottom(toPix(30))
                .grow().center();

        setGameTable(connectionErrorTable);
        updateColor();
    }

    /**
     * Used from click handlers on the render thread. exitToMenuAsync posts the screen switch
     * instead, because it is reached from Bluetooth threads through onDataRead.
     */
    private void exitToMenu() {
        if (gameType == NETWORK) {
            BluetoothSingleton.getInstance().bluetooth.disconnect();
        }
        getGame().setScreen(new StartScreen(getGame()));
    }

    private void exitToMenuAsync() {
        if (gameType == NETWORK) {
            BluetoothSingleton.getInstance().bluetooth.disconnect();
        }
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                getGame().setScreen(new StartScreen(getGame()));
            }
        });
    }

    /**
     * Shows the progress board again and starts one reconnect to the lost address. While
     * reconnecting is set, a further loss does not start another.
     */
    @Subscribe
    public void connectionLost(ConnectionLostEvent event) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showConnectionBoard();
                message.setText("Connection interrupted");
                if (!reconnecting) {
                    reconnecting = true;
                    BluetoothSingleton.getInstance().bluetooth.connect(event.getAddress(), false);
                }
            }
        });
    }

    @Subscribe
    public void connectionFailed(final ConnectionFailedEvent event) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showConnectionMenu(event);
            }
        });
    }

    /**
     * Runs on whichever thread posted the event and has no postRunnable of its own. Each branch
     * hands screen work to the render thread through startGame, showGameTableGridAsync,
     * onPlayerTurn or exitToMenuAsync. BEGIN and NEW start a game here with the grid shown and
     * answer READY. READY fades in the grid on the side that asked. Unknown messages are ignored.
     */
    @Subscribe
    public void onDataRead(DataReadEvent event) {
        if (event.getData().equals("BEGIN")) {
            startGame(true, true, "READY");
        } else if (event.getData().equals("NEW")) {
            startGame(false, true, "READY");
        } else if (event.getData().equals("READY")) {
            showGameTableGridAsync();
        } else if (event.getData().startsWith("T_")) {
            // "T_4" gives index 4, applied as the rival's move. A non-numeric suffix makes
            // Integer.valueOf throw NumberFormatException.
            Integer index = Integer.valueOf(event.getData().substring(2));
            onPlayerTurn(new PlayerTurnEvent(rival, index));
        } else if (event.getData().equals("EXIT")) {
            exitToMenuAsync();
        }
    }

    /**
     * Every move source ends up here, and the work is posted so the board and widgets change only
     * on the render thread.
     */
    @Subscribe
    public void onPlayerTurn(final PlayerTurnEvent event) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                onPlayerTurnSync(event);
            }
        });
    }

    /**
     * Silently ignores a move made out of turn, onto an invalid square, or after the game ended.
     * checkGameStart runs before makeMove so firstPlayer is set when getFigure picks X or O.
     * markPlayer runs before updateMessage so the text shows the new turn.
     */
    private void onPlayerTurnSync(final PlayerTurnEvent event) {
        L.sysErr("onPlayerTurn", event.getIndex(), event.getPlayer());

        // check player turn
        if (canMove(event.getPlayer()) && board.isMoveValid(event.getIndex())) {
            // check if game is over
            if (!board.isGameOver()) {
                // start game
                checkGameStart(event.getPlayer());

                // mark move
                board.makeMove(event.getIndex(), event.getPlayer());
                markPlayer(event.getPlayer());
                showBoardCell(event.getIndex(), getFigure(event.getPlayer()));

                // update message
                updateMessage();

                // send data to bluetooth
                if (event.getPlayer() == me && rival instanceof NetworkPlayer) {
                    // Only this side's own moves are sent, so a move received as "T_n" is not
                    // echoed back. A tap on the center cell sends "T_4".
                    BluetoothSingleton.getInstance().bluetooth.sendMessage("T_" + event.getIndex());
                }

                // check if game is over
                if (board.isGameOver()) {
                    gameOver();
                } else {
                    // computer move
                    if (isRivalComputerPlayer() && !board.isGameOver() && canMove(rival)) {
                        // After my move, markPlayer has handed the turn to the rival, so
                        // canMove(rival) holds. After the computer's own move it does not, which
                        // stops the chain.
                        computerMove();
                    }
                }
            }
        }
    }

    /**
     * Called from show, so the textures and the ShapeRenderer are made anew each time the screen
     * is shown. The four scheme textures set at the end are overwritten by the first updateColor.
     * The grid tint starts clear, so the grid stays hidden until it is faded in.
     */
    private void initializeStyles() {
        Resources resources = getGame().getResources();

        white = colorTexture(Color.WHITE);
        black = colorTexture(Color.BLACK);
        blackA1A = colorTexture(Color.valueOf("#0000001A"));
        blackA26 = colorTexture(Color.valueOf("#00000026"));
        blackA33 = colorTexture(Color.valueOf("#00000033"));
        whiteA1A = colorTexture(Color.valueOf("#FFFFFF1A"));
        whiteA26 = colorTexture(Color.valueOf("#FFFFFF26"));
        whiteA33 = colorTexture(Color.valueOf("#FFFFFF33"));

        shapeRenderer = new ShapeRenderer();
        disposable(shapeRenderer);

        circleStyle = new RadialProgressBar.CircularProgressBarStyle();
        circleStyle.background = textureDrawable(resources.getCircularProgress());
        circleStyle.knob = new RadialDrawable(new TextureRegion(resources.getCircularProgressKnob()));

        textButtonStyle = new MenuTextButtonStyle();
        textButtonStyle.font = resources.getFonts().regular20;
        textButtonStyle.fontColor = Color.WHITE;
        textButtonStyle.border = white;
        textButtonStyle.background = black;

        textButtonStyleTouched = new MenuTextButtonStyle();
        textButtonStyleTouched.font = resources.getFonts().regular20;
        textButtonStyleTouched.fontColor = Color.BLACK;
        textButtonStyleTouched.border = white;
        textButtonStyleTouched.background = white;

        currentTexture = black;
        scoreTableBorder = blackA1A;
        gameTableBackground = black;
        gameTableGrid = whiteA33;
        gameTableGridColor = Color.CLEAR.cpy();
    }

    /**
     * Wraps any table in a Stack over a background layer and installs it in mainTableCell. The
     * nine-patch background is used only when the screen-size ratio is exactly 1. The method ends
     * by calling resize so the new board's cells get their computed size.
     */
    private void setGameTable(Table gameTable) {
        Resources resources = getGame().getResources();

        Table gameBackground = new Table();
        NinePatchDrawable fieldBackground = new NinePatchDrawable(
                getGame().getResources().getIconGameTableBackground().createPatch("bg_field"));
        if (resources.getScreenSizeRatio() == 1f) {
            gameBackground.background(fieldBackground);
        }

        Table container = new Table();
        container.add(gameTable)
                .padLeft(resources.getDimensions().dp38)
                .padRight(resources.getDimensions().dp38)
                .padTop(resources.getDimensions().dp12)
                .padBottom(resources.getDimensions().dp38)
                .grow().center();

        Stack stack = new Stack();
        stack.add(gameBackground);
        stack.add(container);
        this.mainTableCell.setActor(stack).grow().center();

        // resize cell
        resize(getViewport().getScreenWidth(), getViewport().getScreenHeight());
    }

    private void changeColor() {
        colorScheme = colorScheme == COLOR_SCHEME_WHITE ? COLOR_SCHEME_BLACK : COLOR_SCHEME_WHITE;
        updateColor();
    }

    /**
     * Picks the textures for the scheme: the white scheme has a white page and a black board with
     * a light grid, and the black scheme is the reverse. currentTexture must be updated before
     * underscoreFigure, which takes its colors from it.
     */
    private void updateColor() {
        currentTexture = colorScheme == COLOR_SCHEME_WHITE ? white : black;
        scoreTableBorder = colorScheme == COLOR_SCHEME_WHITE ? blackA1A : whiteA1A;
        gameTableBackground = colorScheme == COLOR_SCHEME_WHITE ? black : white;
        gameTableGrid = colorScheme == COLOR_SCHEME_WHITE ? whiteA33 : blackA33;

        setRootTableBackground();
        setLabelsFont();
        setButtonIcons();
        setStyles();
        setScoreTableDelimiters();

        // Keeps whichever underscore was showing, judged by its color not being clear, and redraws
        // it in the new contrast color.
        underscoreFigure(!Color.CLEAR.equals(leftUnderscore.getColor()),
                !Color.CLEAR.equals(rightUnderscore.getColor()));
    }

    /**
     * Sets the page color on every top-level Table on the stage, including the root table.
     */
    private void setRootTableBackground() {
        for (Actor actor : getStage().getActors()) {
            if (actor instanceof Table) {
                Table t = (Table) actor;
                t.background(textureDrawable(currentTexture));
            }
        }
    }

    /**
     * Header and score labels contrast with the page. The connection labels sit on the board
     * color, so they take the opposite color. Each label's style is edited and then set again so
     * the change takes effect.
     */
    private void setLabelsFont() {
        Resources resources = getGame().getResources();

        time.getStyle().font = resources.getFonts().regular22;
        time.getStyle().fontColor =
                colorScheme == COLOR_SCHEME_WHITE ? Color.BLACK : Color.WHITE;
        time.setStyle(time.getStyle());

        message.getStyle().font = resources.getFonts().bold22;
        message.getStyle().fontColor =
                colorScheme == COLOR_SCHEME_WHITE ? Color.BLACK : Color.WHITE;
        message.setStyle(message.getStyle());

        score.getStyle().font = resources.getFonts().bold24;
        score.getStyle().fontColor =
                colorScheme == COLOR_SCHEME_WHITE ? Color.BLACK : Color.WHITE;
        score.setStyle(score.getStyle());

        if (connectionState != null) {
            connectionState.getStyle().font = resources.getFonts().regular20;
            connectionState.getStyle().fontColor =
                    colorScheme == COLOR_SCHEME_WHITE ? Color.WHITE : Color.BLACK;
            connectionState.setStyle(connectionState.getStyle());
        }

        if (countdown != null) {
            countdown.getStyle().font = resources.getFonts().regular44;
            countdown.getStyle().fontColor =
                    colorScheme == COLOR_SCHEME_WHITE ? Color.WHITE : Color.BLACK;
            countdown.setStyle(countdown.getStyle());
        }

        if (connectionErrorMessage != null) {
            connectionErrorMessage.getStyle().font = resources.getFonts().regular20;
            connectionErrorMessage.getStyle().fontColor =
                    colorScheme == COLOR_SCHEME_WHITE ? Color.WHITE : Color.BLACK;
            connectionErrorMessage.setStyle(connectionErrorMessage.getStyle());
        }
    }

    private void setButtonIcons() {
        Resources r = getGame().getResources();
        menuButton.getStyle().imageUp =
                textureDrawable(colorScheme == COLOR_SCHEME_WHITE ?
                        r.getIconMenuBlack() : r.getIconMenuWhite());
        changeColorButton.getStyle().imageUp =
                textureDrawable(colorScheme == COLOR_SCHEME_WHITE ?
                        r.getIconColorBlack() : r.getIconColorWhite());
    }

    /**
     * Normal buttons use the board color as fill inside a page-colored frame, with page-colored
     * text; touched buttons invert the fill and text. Calling setStyle with the same object makes
     * existing buttons pick up the edits.
     */
    private void setStyles() {
        Resources resources = getGame().getResources();

        textButtonStyle.font = resources.getFonts().regular20;
        textButtonStyle.fontColor = colorScheme == COLOR_SCHEME_WHITE ? Color.WHITE : Color.BLACK;
        textButtonStyle.border = colorScheme == COLOR_SCHEME_WHITE ? white : black;
        textButtonStyle.background = colorScheme == COLOR_SCHEME_WHITE ? black : white;

        textButtonStyleTouched.font = resources.getFonts().regular20;
        textButtonStyleTouched.fontColor = colorScheme == COLOR_SCHEME_WHITE ? Color.BLACK : Color.WHITE;
        textButtonStyleTouched.border = colorScheme == COLOR_SCHEME_WHITE ? white : black;
        textButtonStyleTouched.background = colorScheme == COLOR_SCHEME_WHITE ? white : black;

        if (buttonRetry != null) {
            buttonRetry.setStyle(buttonRetry.getStyle());
        }
        if (buttonExit != null) {
            buttonExit.setStyle(buttonExit.getStyle());
        }
    }

    /**
     * Both underscores are cleared first, so (false, false) hides both. A shown underscore takes
     * the color opposite the page texture.
     */
    private void underscoreFigure(boolean left, boolean right) {
        leftUnderscore.setColor(Color.CLEAR);
        rightUnderscore.setColor(Color.CLEAR);
        if (left) {
            leftUnderscore.setColor(currentTexture == white ? Color.BLACK : Color.WHITE);
            leftUnderscore.setDrawable(textureDrawable(currentTexture == white ? black : white));
        }
        if (right) {
            rightUnderscore.setColor(currentTexture == white ? Color.BLACK : Color.WHITE);
            rightUnderscore.setDrawable(textureDrawable(currentTexture == white ? black : white));
        }
    }

    private void setScoreTableDelimiters() {
        scoreTableLeftDelimiter.setDrawable(textureDrawable(colorScheme == COLOR_SCHEME_WHITE ? blackA26 : whiteA26));
        scoreTableRightDelimiter.setDrawable(textureDrawable(colorScheme == COLOR_SCHEME_WHITE ? blackA26 : whiteA26));
    }

    /**
     * Builds the header row: menu button on the left, the clock growing in the middle, the color
     * button on the right. The menu opens a full-screen modal dialog with Restart and Exit. While
     * it is open the back key is caught and maps to the result "back", which closes the dialog,
     * and hide releases the key again.
     */
    private void prepareHeader() {
        final Resources resources = getGame().getResources();

        // menu button
        menuButton = new ImageButton(textureDrawable(resources.getIconMenuBlack()));
        menuButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                transitFrom(event.getStageX(), event.getStageY(), screenshot());

                Window.WindowStyle windowStyle = new Window.WindowStyle();
                windowStyle.titleFont = resources.getFonts().regular24;
                windowStyle.titleFontColor = Color.BLACK;
                windowStyle.background = colorDrawable(Color.valueOf("#000000E6"));

                final Dialog dialog = new Dialog("", windowStyle) {
                    @Override
                    public void result(Object obj) { // Button action
                        System.out.println("result " + obj);
                    }

                    @Override
                    public void hide(Action action) {
                        super.hide(action);
                        Gdx.input.setCatchBackKey(false);
                    }
                };

                dialog.setFillParent(true);

                // override button table params
                dialog.getCell(dialog.getContentTable()).expand(false, false);
                // The content table keeps its natural size, while the button table stretches
                // across the width with 38 dp of side padding.
                dialog.getCell(dialog.getContentTable()).fill(false, false);
                dialog.getCell(dialog.getButtonTable()).expand(true, false);
                dialog.getCell(dialog.getButtonTable()).fill(true, false);
                dialog.getCell(dialog.getButtonTable()).padLeft(toPix(38)).padRight(toPix(38));

                Button buttonRestart = new MenuTextButton("Restart", textButtonStyle);
                Button buttonExitToMenu = new MenuTextButton("Exit to menu", textButtonStyle);

                buttonRestart.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        dialog.hide();
                        // Restart resets the score; in a network game this also sends BEGIN to the
                        // peer.
                        newGame(true);
                    }
                });

                buttonExitToMenu.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        dialog.hide();
                        exitToMenu();
                    }
                });

                dialog.getButtonTable().add(buttonRestart).height(toPix(64)).padTop(16f).growX();
                dialog.getButtonTable().row();
                dialog.getButtonTable().add(buttonExitToMenu).height(toPix(64)).padTop(16f).growX();

                dialog.setModal(true);
                dialog.setMovable(false);
                dialog.setResizable(false);
                dialog.key(Input.Keys.BACK, "back");
                dialog.show(getStage());

                Gdx.input.setCatchBackKey(true);
            }
        });
        headerTable.add(menuButton).left();

        // time
        time = label("00:00", resources.getFonts().regular22, Color.BLACK);
        headerTable.add(time).growX().center();

        // color change button
        changeColorButton = new ImageButton(textureDrawable(resources.getIconColorBlack()));
        changeColorButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                transitFrom(event.getStageX(), event.getStageY(), screenshot());
                // The scheme flips after the transition starts from a screenshot of the old
                // colors.
                changeColor();
            }
        });
        headerTable.add(changeColorButton).right();
    }

    private void prepareMessage() {
        Resources resources = getGame().getResources();
        message = label("", resources.getFonts().bold22, Color.BLACK);
    }

    /**
     * A tap on a finished board starts the next game with the score kept. Otherwise it posts a
     * move for me at this cell, and onPlayerTurnSync decides whether the move is allowed. board is
     * null-checked because resetGame clears it.
     */
    private class GameButtonClickListener extends ClickListener {

        private final int index;

        GameButtonClickListener(int index) {
            this.index = index;
        }

        @Override
        public void clicked(InputEvent event, float x, float y) {
            // is game over
            if (board != null && board.isGameOver()) {
                newGame(false);
            } else {
                PlayerTurnEvent playerTurnEvent = new PlayerTurnEvent(me, index);
                EventBus.getDefault().post(playerTurnEvent);
            }
        }
    }

    /**
     * Adds two textures that MenuTextButton draws itself, as frame and fill.
     */
    private class MenuTextButtonStyle extends TextButton.TextButtonStyle {
        Texture background, border;
    }

    /**
     * Switches to the touched style while pressed and back on release. touchUp reaches this
     * listener only after touchDown has returned true.
     */
    private class MenuTextButton extends TextButton {

        int dp4 = toPix(4);

        MenuTextButton(String text, TextButton.TextButtonStyle style) {
            super(text, style);
            addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (super.touchDown(event, x, y, pointer, button)) {
                        setStyle(textButtonStyleTouched);
                        return true;
                    }
                    return false;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    setStyle(textButtonStyle);
                }
            });
        }

        @Override
        protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
            super.drawBackground(batch, parentAlpha, x, y);
            MenuTextButtonStyle style = (MenuTextButtonStyle) getStyle();
            batch.draw(style.border, x, y, getWidth(), getHeight());
            // The frame texture covers the whole button and the fill is inset by dp4 on each side,
            // leaving a 4 dp frame. A 200 by 64 button gets a fill of 200−2·dp4 by 64−2·dp4.
            batch.draw(style.background, x + dp4, y + dp4, getWidth() - dp4 * 2, getHeight() - dp4 * 2);
        }
    }

    /**
     * Builds nine transparent dp92 squares and records their cells in xoButtons. Each square sits
     * inside its own wrapper table, which carries the click listener.
     */
    private void prepareGameTable(Table gameTable) {
        Resources resources = getGame().getResources();

        for (int i = 0; i < 9; i++) {
            // A row break before indices 3 and 6 gives rows 0–2, 3–5 and 6–8.
            if (i > 0 && i % 3 == 0) {
                gameTable.row();
            }
            ImageButton imageButton = new ImageButton(
                    textureDrawable(colorTexture(
                            resources.getDimensions().dp92,
                            resources.getDimensions().dp92,
                            Color.CLEAR)));
            Table actor = table(imageButton, false, true);
            xoButtons[i] = gameTable.add(actor).grow().center();
            actor.addListener(new GameButtonClickListener(i));
        }
    }

    /**
     * For callers off the render thread, such as onDataRead on READY.
     */
    private void showGameTableGridAsync() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showGameTableGridSync();
            }
        });
    }

    /**
     * Resets the tint to transparent white and raises its alpha from 0 to 1 over one second.
     * GameTable reads the tint on each draw, so the fade shows while it runs. The action is
     * attached to the current board actor.
     */
    private void showGameTableGridSync() {
        gameTableGridColor = Color.WHITE.cpy();
        gameTableGridColor.a = 0;

        TemporalAction action = new TemporalAction() {
            @Override
            protected void update(float percent) {
                gameTableGridColor.a = percent;
            }
        };
        action.setDuration(1);

        if (mainTableCell.getActor() != null) {
            mainTableCell.getActor().addAction(action);
        }
    }

    /**
     * Draws the board itself: the board color, two vertical lines and six horizontal segments,
     * then the winning line when winner is set.
     */
    private class GameTable extends Table {

        int dp1 = toPix(1);
        int dp2 = toPix(2);
        int dp10 = toPix(10);

        @Override
        protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
            super.drawBackground(batch, parentAlpha, x, y);

            // Lines are 2·dp1 thick and centered on the thirds, and the vertical lines stop dp10
            // short of the top and bottom. Each horizontal third is drawn separately and ends
            // where a vertical line begins, so the translucent grid gets no darker crossings.
            float w3 = getWidth() / 3;
            float h3 = getHeight() / 3;

            batch.draw(gameTableBackground, x, y, getWidth(), getHeight());

            // The batch tint is saved here and restored after the grid, so children draw untinted.
            Color color = batch.getColor();
            batch.setColor(gameTableGridColor);

            // vertical lines
            batch.draw(gameTableGrid, x + w3 - dp1, y + dp10, dp1 * 2, getHeight() - dp10 * 2);
            batch.draw(gameTableGrid, x + w3 + w3 - dp1, y + dp10, dp1 * 2, getHeight() - dp10 * 2);

            // horizontal lines
            batch.draw(gameTableGrid, x + dp10, y + h3, w3 - dp10 - dp1, dp1 * 2);
            batch.draw(gameTableGrid, x + w3 + dp1, y + h3, w3 - dp1 * 2, dp1 * 2);
            batch.draw(gameTableGrid, x + w3 + w3 + dp1, y + h3, w3 - dp10 - dp1 * 2, dp1 * 2);

            batch.draw(gameTableGrid, x + dp10, y + h3 + h3, w3 - dp10 - dp1, dp1 * 2);
            batch.draw(gameTableGrid, x + w3 + dp1, y + h3 + h3, w3 - dp1 * 2, dp1 * 2);
            batch.draw(gameTableGrid, x + w3 + w3 + dp1, y + h3 + h3, w3 - dp10 - dp1 * 2, dp1 * 2);

            batch.setColor(color);

            // ShapeRenderer cannot draw while the batch is drawing, so the batch is ended and then
            // begun again around it.
            if (winner != null) {
                batch.end();

                shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                // Blue for X and orange for O.
                shapeRenderer.setColor(winner.figure == 1 ?
                        Color.valueOf("#00C0FF") : Color.valueOf("#FF8500"));

                // The first and third entries of the winning combination are used as the line's
                // two ends.
                int c1 = winner.combination[0], c2 = winner.combination[2];

                // Maps a cell index to a column counted left to right and a row counted from the
                // bottom, since y grows upward. Index 0 gives column 0 and row 2 (top left). Index
                // 5 gives 8−5=3, so column 2 and row 1. Index 8 gives column 2 and row 0.
                int column1 = 2 - (8 - c1) % 3, row1 = (8 - c1) / 3;
                int column2 = 2 - (8 - c2) % 3, row2 = (8 - c2) / 3;

                // Centers of those cells; for example, column 1 gives getX() + w3/2 + w3.
                float x1 = getX() + w3 / 2 + column1 * w3, y1 = getY() + h3 / 2 + row1 * h3;
                float x2 = getX() + w3 / 2 + column2 * w3, y2 = getY() + h3 / 2 + row2 * h3;

                // Dots at both ends round off the line, which is 2·dp2 wide.
                shapeRenderer.circle(x1, y1, dp2);
                shapeRenderer.rectLine(x1, y1, x2, y2, dp2 * 2);
                shapeRenderer.circle(x2, y2, dp2);

                shapeRenderer.end();
                batch.begin();
            }
        }
    }

    // Score table

    private void prepareScoreTable() {
        // Builds the score bar: the X icon over the left underscore, the "me : rival" score
        // between two thin delimiters, and the O icon over the right underscore, all inside a
        // bordered ScoreTable. The underscores must exist before underscoreFigure runs, which
        // starts with X marked.
        Resources resources = getGame().getResources();

        // underscores
        leftUnderscore = new Image(textureDrawable(currentTexture));
        rightUnderscore = new Image(textureDrawable(currentTexture));
        underscoreFigure(true, false);

        // x image
        Table left = new Table();
        xImageCell = left.add(new Image(resources.getIconX())).growY();
        left.row();
        leftScoreCell = left.add(leftUnderscore);
        leftScoreCell.bottom();

        // o image
        Table right = new Table();
        oImageCell = right.add(new Image(resources.getIconO())).growY();
        right.row();
        rightScoreCell = right.add(rightUnderscore);
        rightScoreCell.bottom();

        // delimiter left
        Table leftLine = new Table();
        scoreTableLeftDelimiter = new Image(textureDrawable(blackA26));
        leftLine.add(scoreTableLeftDelimiter)
                .width(resources.getDimensions().dp2).height(resources.getDimensions().dp46);

        // delimiter right
        Table rightLine = new Table();
        scoreTableRightDelimiter = new Image(textureDrawable(blackA26));
        rightLine.add(scoreTableRightDelimiter)
                .width(resources.getDimensions().dp2).height(resources.getDimensions().dp46);

        // text
        score = label("0 : 0", resources.getFonts().bold24, Color.BLACK);
        Table center = new Table();
        center.add(leftLine).left();
        center.add(score).growX().center();
        center.add(rightLine).right();

        // container
        ScoreTable container = new ScoreTable();
        container.add(left).growY().left();
        container.add(center).growY().growX().center();
        container.add(right).growY().right();
        scoreTable.add(container).growX();
    }

    /**
     * Frames the score bar with dp2 edges in the scheme's border texture. The top and bottom edges
     * are shortened by dp2 at each end, so the translucent corners are not drawn twice.
     */
    private class ScoreTable extends Table {

        int dp2 = toPix(2);

        @Override
        protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
            super.drawBackground(batch, parentAlpha, x, y);
            batch.draw(scoreTableBorder, x + dp2, y, getWidth() - dp2 * 2, dp2);
            batch.draw(scoreTableBorder, x, y, dp2, getHeight());
            batch.draw(scoreTableBorder, x + dp2, getHeight() + y - dp2, getWidth() - dp2 * 2, dp2);
            batch.draw(scoreTableBorder, getWidth() + x - dp2, y, dp2, getHeight());
        }
    }

    /**
     * Paints the connection views in the board color, in the place the board occupies.
     */
    private class ConnectionTable extends Table {
        @Override
        protected void drawBackground(Batch batch, float parentAlpha, float x, float y) {
            super.drawBackground(batch, parentAlpha, x, y);
            batch.draw(gameTableBackground, x, y, getWidth(), getHeight());
        }
    }

    /**
     * Marker type that lets addProgressAction find the running progress sequence among the stage
     * root's actions.
     */
    private class ProgressSequenceAction extends SequenceAction {
    }

    /**
     * One 0.3-second step of the connection animation. Each frame writes the uppercased status
     * text and the countdown number and moves the ring linearly; for example, from 35 to 65 it
     * shows 50 at half time.
     */
    private class ConnectionProgressAction extends TemporalAction {

        private float currentProgress, targetProgress;
        private String message;
        private int count;

        ConnectionProgressAction(float currentProgress, float targetProgress, String message, int count) {
            super(.3f);
            this.currentProgress = currentProgress;
            this.targetProgress = targetProgress;
            this.message = message;
            this.count = count;
        }

        @Override
        protected void update(float percent) {
            if (connectionState != null) {
                connectionState.setText(message.toUpperCase());
            }
            if (countdown != null) {
                countdown.setText(String.valueOf(count));
            }
            if (connectionProgress != null) {
                float value = currentProgress + ((targetProgress - currentProgress) * percent);
                connectionProgress.setValue(value);
            }
        }

        @Override
        protected void end() {
            // The step showing 1 is the last. When it ends, a timer task starts a fresh match with
            // the score reset, sends BEGIN, and leaves the grid hidden until the peer answers
            // READY.
            if (count == 1) {
                Timer.post(new Timer.Task() {
                    @Override
                    public void run() {
                        startGame(true, false, "BEGIN");
                    }
                });
            }
        }
    }

    /**
     * Appends the step to the sequence already on the stage root, so steps that arrive while
     * earlier ones are running play after them. When none is running, a new sequence is started. A
     * finished SequenceAction is removed from the root, so a later step starts a new one.
     */
    private void addProgressAction(float currentProgress, int targetProgress, String message, int count) {

        ConnectionProgressAction progressAction =
                new ConnectionProgressAction(currentProgress, targetProgress, message, count);

        ProgressSequenceAction sequenceAction = null;
        for (Action a : getStage().getRoot().getActions()) {
            if (a instanceof ProgressSequenceAction) {
                sequenceAction = (ProgressSequenceAction) a;
            }
        }

        if (sequenceAction == null) {
            sequenceAction = new ProgressSequenceAction();
            sequenceAction.addAction(progressAction);
            getStage().addAction(sequenceAction);
        } else {
            sequenceAction.addAction(progressAction);
        }
    }
}
