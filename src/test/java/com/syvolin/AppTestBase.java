/*
 * Base for tests that drive the real game inside Robolectric: start builds and resumes the
 * launcher activity, wraps it in a GlThread, and waits for the start screen. Helpers read private
 * fields of the current screen by reflection and tap actors by sending real touch events to the GL
 * view, running frames after each tap. Teardown finishes the activity if a test did not, then
 * clears every EventBus subscriber.
 */
package com.syvolin;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.common.ScreenBase;
import com.syvolin.logic.Board;
import com.syvolin.gpu.GlThread;
import com.syvolin.screens.StartScreen;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts AndroidLauncher as Android does, plays its GL thread, taps the stage and finishes the
 * activity after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class AppTestBase {

    protected ActivityController<AndroidLauncher> controller;
    protected AndroidLauncher launcher;
    protected GlThread gl;

    protected void start() {
        // setup runs create, start and resume, so the launcher's game exists once this returns.
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        gl = new GlThread(launcher);
        waitFor(() -> game().getScreen() instanceof StartScreen);
        // Extra frames let the start screen settle before the first tap.
        gl.frames(2000);
    }

    protected TicTacToe game() {
        return (TicTacToe) launcher.getApplicationListener();
    }

    protected ScreenBase screen() {
        return (ScreenBase) game().getScreen();
    }

    /**
     * A field of the current screen: the game screen's board, labels and cells.
     */
    protected <T> T field(String name) {
        // Reads the private field by its name, so renaming that field in a screen breaks tests
        // only at run time.
        return ReflectionHelpers.getField(screen(), name);
    }

    protected Board board() {
        return field("board");
    }

    protected String text(String labelField) {
        return this.<Label>field(labelField).getText().toString();
    }

    protected void tapCell(int index) {
        // The screen keeps its cells as table Cells, so the tapped button is each cell's actor.
        Cell[] cells = field("xoButtons");
        tap(cells[index].getActor());
    }

    protected void waitFor(BooleanSupplier condition) {
        // Each pass runs gl.frames(0) before checking again, and the assertion fails the test once
        // 15 seconds of wall-clock time have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            gl.frames(0);
        }
    }

    /**
     * The label or text button on the stage that reads text, or null.
     */
    protected static Actor find(Stage stage, String text) {
        return find(stage.getRoot(), text);
    }

    private static Actor find(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            // && binds tighter than ||, so each branch pairs its type test with its own text test.
            if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)
                    || actor instanceof Label && ((Label) actor).getText().toString().equals(text)) {
                return actor;
            }
            // A TextButton is itself a Group, but a match has already returned above, so only
            // non-matching groups are searched.
            if (actor instanceof Group) {
                Actor found = find((Group) actor, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static boolean shows(Stage stage, String text) {
        return find(stage, text) != null;
    }

    /**
     * A finger on the actor's centre, delivered on the next frame.
     */
    protected void tap(Actor actor) {
        // The centre is converted to stage coordinates and then to screen pixels, whose y runs
        // downward as touch events expect.
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        actor.getStage().stageToScreenCoordinates(point);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event uses the current uptime as both its down time and its event time.
            long now = android.os.SystemClock.uptimeMillis();
            ((AndroidGraphics) launcher.getGraphics()).getView()
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, action, point.x, point.y, 0));
        }
        // The frames let the render thread pick up the queued touches.
        gl.frames(100);
    }

    protected void tap(String text) {
        tap(find(screen().getStage(), text));
    }

    protected void finish() throws InterruptedException {
        launcher.finish();
        // The pause is handed to gl.finish, and stop and destroy run only after it returns.
        gl.finish(() -> controller.pause());
        controller.stop().destroy();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Skipped when a test already finished the activity, so the activity is not destroyed
        // twice.
        if (launcher != null && !launcher.isDestroyed()) {
            finish();
        }
        // Screens that were replaced, not disposed, stay subscribed: none may hear the next test.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        // Copied first because unregister removes entries from the very map being walked.
        for (Object subscriber : new ArrayList<Object>(subscribers.keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
