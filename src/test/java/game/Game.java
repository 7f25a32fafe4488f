package game;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.MainPRG once in MicroEmulator without a window, as the README starts it, and
 * drives it the way the host does: key presses on the canvas and a look at where the game
 * thread stands.
 */
final class Game {

    static MainPRG game;
    static GameCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet once and returns it standing in the main menu. */
    static synchronized MainPRG start() throws Exception {
        if (game == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system",
                "--resizableDevice", "144", "160", "game.MainPRG"}));
            host.setDaemon(true);
            host.start();
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
            game = (MainPRG) MIDletBridge.getCurrentMIDlet();
            canvas = game.canvas;
            // The host may hide the canvas once at start: the game then waits on "Pause" for '*'.
            waitFor("the menu or the pause", () -> looping("runGameLoop") || inStack("awaitKey"));
            if (inStack("awaitKey")) {
                press(42);
            }
        }
        waitScreen("runGameLoop");
        return game;
    }

    /** Shows another screen: the game stops at its next frame on "Pause" until shown again. */
    static void park(Displayable other) throws Exception {
        Display.getDisplay(game).setCurrent(other);
        waitFor("the game to stop", () -> inStack("showMessage"));
    }

    static void unpark() throws Exception {
        Display.getDisplay(game).setCurrent(canvas);
        waitFor("the pause", () -> inStack("awaitKey"));
        press(42);
        waitScreen("runGameLoop");
    }

    /** The innermost screen of MainPRG the game thread stands in. */
    static String screen() {
        String[] screens = {"showTextScreen", "redefineKeys", "showMessageWait", "saveLoadMenu", "selectRaceType",
            "selectCar", "selectTrack", "showStandings", "showPodium", "runRace", "runChampionship", "runGameLoop"};
        for (StackTraceElement frame : game.thRunner.getStackTrace()) {
            for (String name : screens) {
                if (frame.getMethodName().equals(name)) {
                    return name;
                }
            }
        }
        return game.thRunner.isAlive() ? "" : "ended";
    }

    static boolean inStack(String method) {
        return inStack(game.thRunner, method);
    }

    static boolean inStack(Thread thread, String method) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** True while the screen's own loop waits for its next frame, after which it reads the keys. */
    static boolean looping(String name) {
        StackTraceElement[] stack = game.thRunner.getStackTrace();
        for (int i = 0; i + 1 < stack.length; i++) {
            if (stack[i].getMethodName().equals("waitFrame")) {
                return stack[i + 1].getMethodName().equals(name);
            }
        }
        return false;
    }

    static void waitScreen(String name) throws Exception {
        waitFor("screen " + name, () -> looping(name));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", game at " + screen());
            }
            sleep(20);
        }
    }

    /** Holds a key for about two frames, as a thumb does. */
    static void press(int key) {
        hold(key, 280);
    }

    static void hold(int key, int millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** Moves the main menu to a row (0 new game ... 7 exit) and confirms it. */
    static void menu(int row) throws Exception {
        waitScreen("runGameLoop");
        for (int n = 0; n < 8; n++) {
            press(-1);
        }
        for (int n = 0; n < row - (row > 6 ? 1 : 0); n++) {
            press(-2);
        }
        press(-5);
    }

    /** New game, single race, the first free car and the first track, into qualifying. */
    static void toQualifying() throws Exception {
        menu(0);
        for (String next : new String[] {"selectRaceType", "selectCar", "selectTrack", "showStandings"}) {
            waitScreen(next);
            press(-5);
        }
        waitScreen("runRace");
    }

    static void lightsOut() throws Exception {
        game.startLightTimer = 204;
        waitFor("the start", () -> game.raceStarted == 10);
    }

    /** Lets the lights go out, then brings every car to its last line so the session ends. */
    static void finishSession() throws Exception {
        waitScreen("runRace");
        lightsOut();
        sleep(1000);
        waitScreen("runRace");
        for (int car = 0; car < game.carCount; car++) {
            game.lapsDone[car] = (short) (game.raceLaps - 1);
            game.lapSegment[car] = 0;
            game.currentPiece[car] = game.pieceCount;
            game.depthPos[car] = 4001;
        }
        waitFor("every car at the line", () -> game.allFinished());
        game.finishCounter = 99;
    }

    /** Leaves whatever screen a failed test stopped on, back to the main menu. */
    static void backToMenu() {
        long end = System.currentTimeMillis() + 60000;
        while (game.thRunner.isAlive() && !looping("runGameLoop") && System.currentTimeMillis() < end) {
            String at = screen();
            press(inStack("awaitKey") ? 42 : at.equals("runRace") || at.startsWith("select") ? 35 : -5);
        }
    }

    static void abandon() throws Exception {
        press(35);
        waitScreen("runGameLoop");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
