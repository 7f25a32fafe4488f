/*
 * Runs each job of the game end to end on the one MIDlet Game.start brings up, pressing keys on
 * the canvas and reading the game thread's stack to know which screen it stands in. Before each
 * test start waits for the main menu loop, and after each test backToMenu presses back out of
 * whatever screen a failure left, so one failed job does not strand the next. Order matters: job03
 * leaves a championship save and its track and points in static fields for job04, job08 sets the
 * accelerate key that job14 reads back from the option store, and job14 ends the MIDlet.
 * Throughout, -5 confirms, -1 and -2 move up and down, '*' is 42 and '#' is 35.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test a job of ../shared/jobs.md, each driving the running MIDlet from the main menu
 * back to it. They run in name order: loading needs the championship's save, and quitting ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Filled by job03 at the save menu and compared by job04 after loading.
     */
    static int savedTrack;
    static short[] savedPoints;

    /**
     * The same MIDlet each time, since start starts it only once.
     */
    MainPRG g;

    @Before
    public void inMenu() throws Exception {
        g = start();
    }

    @After
    public void leaveToMenu() {
        backToMenu();
    }

    @Test
    public void job01StartLoadsThenShowsMenu() {
        // Loading ran all its steps before the menu appeared.
        assertEquals(g.loadSteps, g.loadProgress);
        // The English strings file gave one string a line, 88 in all.
        assertEquals(88, canvas.lineCount);
        assertEquals("English", g.localizedStrings[0]);
        assertEquals("New game", g.localizedStrings[23]);
        assertNotNull(canvas.images[g.imgUiBase + 5]);
        assertEquals("runGameLoop", screen());
    }

    @Test
    public void job02SingleRace() throws Exception {
        menu(0);
        waitScreen("selectRaceType");
        press(-5);
        waitScreen("selectCar");
        // On the car screen, right then up leads to a race that watches car 1 with gearbox type 1.
        press(-4);
        press(-1);
        press(-5);
        waitScreen("selectTrack");
        // One press right moves from the first track to index 1, whose map image is map_02.
        press(-4);
        waitScreen("selectTrack");
        assertEquals(1, g.trackIndex);
        assertEquals("map_02", g.trackImageName);
        press(-5);
        waitScreen("showStandings");
        press(-5);
        waitScreen("runRace");
        // Session phase 1 is qualifying; after its standings, phase 2 is the race.
        assertEquals(1, g.sessionPhase);
        assertEquals(1, g.viewedCar);
        assertEquals(1, g.gearboxType[1]);
        finishSession();
        waitScreen("showStandings");
        // Qualifying gave car 1 a real lap, under the 500000 no-lap value.
        assertTrue(g.bestLap[1] < 500000L);
        press(-5);
        waitScreen("runRace");
        assertEquals(2, g.sessionPhase);
        finishSession();
        // After the race these four screens follow one another, each left with fire.
        for (String next : new String[] {"showStandings", "showPodium", "showStandings", "showPodium"}) {
            waitScreen(next);
            press(-5);
        }
        waitScreen("runGameLoop");
        short[] points = Arrays.copyOf(g.points, 10);
        Arrays.sort(points);
        // Sorted, because only the set of points is fixed, not which car earned which.
        assertArrayEquals(new short[] {0, 0, 1, 2, 3, 4, 5, 6, 8, 10}, points);
    }

    @Test
    public void job03ChampionshipsGoFromTrackToTrackWithASaveAfterEachRace() throws Exception {
        menu(0);
        waitScreen("selectRaceType");
        // One down on the race type screen picks a championship over every track.
        press(-2);
        press(-5);
        waitScreen("selectCar");
        press(-5);
        waitScreen("selectTrack");
        assertEquals(g.trackCount, g.raceCount);
        assertEquals(0, g.trackIndex);
        // '#' on the track screen goes back to the main menu without racing.
        press(35);
        waitScreen("runGameLoop");
        menu(0);
        waitScreen("selectRaceType");
        press(-2);
        // Two downs pick a three-race championship.
        press(-2);
        press(-5);
        waitScreen("selectCar");
        press(-5);
        waitScreen("selectTrack");
        assertEquals(3, g.raceCount);
        // From the last track the next race comes round to the start of the list.
        g.trackIndex = 9;
        press(-5);
        waitScreen("showStandings");
        press(-5);
        finishSession();
        waitScreen("showStandings");
        press(-5);
        finishSession();
        for (String next : new String[] {"showStandings", "showPodium", "showStandings"}) {
            waitScreen(next);
            press(-5);
        }
        // After the first race the championship stops at the save and load menu.
        waitScreen("saveLoadMenu");
        assertEquals(1, g.racesDone);
        savedTrack = g.trackIndex;
        savedPoints = Arrays.copyOf(g.points, 10);
        // Three ups and fire go on to the next race's track screen.
        for (int n = 0; n < 3; n++) {
            press(-1);
        }
        press(-5);
        waitScreen("selectTrack");
        // The next track came round from 9 to the front of the list.
        assertTrue(savedTrack < 7);
        assertEquals(g.localizedStrings[61 + savedTrack], g.trackName);
        assertTrue(g.pieceCount > 0);
        // '#' leaves the championship; the save stays for job04.
        press(35);
        waitScreen("runGameLoop");
    }

    @Test
    public void job04LoadGameGoesOnFromTheSavedRace() throws Exception {
        // Zeroing racesDone shows that the values asserted below come from the load.
        g.racesDone = 0;
        menu(1);
        waitScreen("saveLoadMenu");
        // Two ups and fire go back to the menu without loading anything.
        press(-1);
        press(-1);
        press(-5);
        waitScreen("runGameLoop");
        assertEquals(0, g.racesDone);
        menu(1);
        waitScreen("saveLoadMenu");
        // Three ups and fire load the save that job03 made.
        for (int n = 0; n < 3; n++) {
            press(-1);
        }
        press(-5);
        waitScreen("selectTrack");
        assertEquals(3, g.raceCount);
        assertEquals(1, g.racesDone);
        assertEquals(savedTrack, g.trackIndex);
        // The save also restores which car player 1 drives.
        assertEquals(1, g.playerNumber[g.playerCar[1]]);
        assertArrayEquals(savedPoints, Arrays.copyOf(g.points, 10));
        press(35);
        waitScreen("runGameLoop");
    }

    @Test
    public void job05HotSeatPlayersTakeTurns() throws Exception {
        // Menu row 2 sets the number of players.
        menu(2);
        waitScreen("runGameLoop");
        assertEquals(2, g.playerCount);
        menu(0);
        waitScreen("selectRaceType");
        press(-5);
        waitScreen("selectCar");
        // Fire takes car 0 for player 1, and the car screen comes back for player 2.
        press(-5);
        waitScreen("selectCar");
        // Going left from car 1 passes over car 0, which player 1 took.
        press(-3);
        press(-5);
        waitScreen("selectTrack");
        assertEquals(0, g.playerCar[1]);
        assertEquals(9, g.playerCar[2]);
        press(-5);
        waitScreen("showStandings");
        press(-5);
        waitScreen("runRace");
        assertEquals(0, g.viewedCar);
        finishSession();
        // After player 1's qualifying lap the session goes on with player 2 in car 9.
        waitFor("player 2's lap", () -> g.currentPlayer == 2 && looping("runRace"));
        assertEquals(9, g.viewedCar);
        // Making car 0's best lap slow puts player 2 first on the grid.
        g.bestLap[0] = 400000L;
        finishSession();
        waitScreen("showStandings");
        press(-5);
        waitScreen("runRace");
        // Player 2 qualified better and drives first.
        assertEquals(2, g.currentPlayer);
        assertEquals(9, g.viewedCar);
        lightsOut();
        // The turn timer is pushed near its end to start the hand-over countdown, then set to 1 to
        // finish it.
        g.turnTimer = 101;
        waitFor("the hand-over countdown", () -> g.playerSwitchTimer < 0);
        g.turnTimer = 1;
        waitFor("player 1's turn", () -> g.currentPlayer == 1);
        assertEquals(0, g.viewedCar);
        // Only the car of the player whose turn it is has its control flag set.
        assertTrue(g.controlFlag[0] != 0 && g.controlFlag[9] == 0);
        abandon();
        menu(2);
        // Two more presses on row 2 bring the count from 2 back to 1 player.
        menu(2);
        waitScreen("runGameLoop");
        assertEquals(1, g.playerCount);
    }

    @Test
    public void job06SoundFollowsTheEngineAndTheMenuToggle() throws Exception {
        // Sound is on here because the options test and every earlier job leave it on.
        assertTrue(canvas.soundEnabled);
        toQualifying();
        lightsOut();
        canvas.keyPressed(g.keyAccelerate);
        // The engine plays sound 1, and state 0 is SOUND_PLAYING in the Sound class.
        waitFor("the engine", () -> canvas.currentSound == 1 && canvas.sounds[1].getState() == 0);
        canvas.keyReleased(g.keyAccelerate);
        // Letting go of accelerate switches to sound 2.
        waitFor("the engine slowing down", () -> canvas.currentSound == 2);
        abandon();
        menu(3);
        waitScreen("runGameLoop");
        assertFalse(canvas.soundEnabled);
        // With sound off, playSound refuses to play.
        assertFalse(canvas.playSound(1, 100, 100, 1));
        menu(3);
        waitScreen("runGameLoop");
        assertTrue(canvas.soundEnabled);
    }

    @Test
    public void job07LanguagesCycleAndHelpFollows() throws Exception {
        // Row 4 steps the language from English to French.
        menu(4);
        waitScreen("runGameLoop");
        assertEquals("Fran\u00e7ais", g.localizedStrings[0]);
        assertEquals("Nouvelle partie", g.localizedStrings[23]);
        // '*' in the menu opens the help text and '#' leaves it.
        press(42);
        waitScreen("showTextScreen");
        int helpLines = canvas.lineCount;
        press(35);
        waitScreen("runGameLoop");
        GameCanvas reader = new GameCanvas();
        reader.initScreen(144, 160);
        reader.loadTextLines("/help_fra.txt", -1, -1, new String[100], 0, 132);
        // The help shown has as many lines as the French help file wrapped to 132.
        assertEquals(reader.lineCount, helpLines);
        for (String name : new String[] {"Deutsch", "Italiano", "Espa\u00f1ol", "English"}) {
            // The menu cursor is still on row 4, so each fire steps to the next language, ending
            // back on English.
            press(-5);
            waitScreen("runGameLoop");
            assertEquals(name, g.localizedStrings[0]);
        }
    }

    @Test
    public void job08RedefinedKeysRefuseReservedOnesAndDrive() throws Exception {
        menu(5);
        // 56 is refused and a message waits for fire, then 49, 51 and 55 are taken as accelerate,
        // steer plus and steer minus in that order.
        answer(56);
        waitScreen("showMessageWait");
        press(-5);
        for (int key : new int[] {49, 51, 55}) {
            answer(key);
        }
        waitScreen("runGameLoop");
        assertEquals(49, g.keyAccelerate);
        assertEquals(51, g.keySteerPlus);
        assertEquals(55, g.keySteerMinus);
        toQualifying();
        lightsOut();
        // Holding the new accelerate key for 1.5 s after the start sets the car moving.
        hold(49, 1500);
        assertTrue(g.speedDelta[g.viewedCar] > 0);
        abandon();
        menu(5);
        // 52, 53 and 54 replace the keys; 52 as accelerate is what job14 reads from the store.
        for (int key = 52; key <= 54; key++) {
            answer(key);
        }
        waitScreen("runGameLoop");
        assertEquals(54, g.keySteerMinus);
    }

    /** Presses a key once the redefine screen waits for one. */
    private void answer(int key) throws Exception {
        // readKeyCode on the game thread's stack means the redefine screen waits for a key.
        waitFor("the key prompt", () -> inStack("readKeyCode"));
        press(key);
    }

    @Test
    public void job09HelpScrollsAndFireLeaves() throws Exception {
        press(42);
        waitScreen("showTextScreen");
        // More than 16 lines, so the help has something to scroll.
        assertTrue(canvas.lineCount > 16);
        press(-2);
        press(-5);
        waitScreen("runGameLoop");
    }

    @Test
    public void job10DrivingAcceleratesShiftsSteersAndWears() throws Exception {
        menu(0);
        waitScreen("selectRaceType");
        press(-5);
        waitScreen("selectCar");
        // Up on the car screen before fire; the race below waits for the automatic gearbox to
        // reach gear 2.
        press(-1);
        press(-5);
        waitScreen("selectTrack");
        press(-5);
        waitScreen("showStandings");
        press(-5);
        waitScreen("runRace");
        lightsOut();
        int car = g.viewedCar;
        int start = g.carZ[car];
        canvas.keyPressed(g.keyAccelerate);
        waitFor("the automatic gearbox", () -> g.gear[car] >= 2);
        // The car has moved more than 3000 in depth while staying within 1000 of the centre.
        assertTrue(g.carZ[car] > start + 3000);
        assertTrue(Math.abs(g.carX[car]) < 1000);
        assertTrue(g.rpmDisplay[car] > 0 && g.fuelLevel[car] < 9000);
        int side = g.carX[car];
        // Steering with the plus key for a second lowers carX and wears the tyres.
        hold(g.keySteerPlus, 1000);
        canvas.keyReleased(g.keyAccelerate);
        assertTrue(g.carX[car] < side);
        assertTrue(g.tyreLife[car] < 9000);
        abandon();
    }

    @Test
    public void job11InRaceKeysCameraWatchedCarPauseAndAbandon() throws Exception {
        toQualifying();
        // During qualifying '8' leaves the watched car at 0.
        press(56);
        assertEquals(0, g.viewedCar);
        finishSession();
        waitScreen("showStandings");
        press(-5);
        waitScreen("runRace");
        // Zeroing the light timer lets the race run without waiting for the lights.
        g.startLightTimer = 0;
        press(57);
        // '9' changes the camera for the watched car 0.
        assertEquals(1, g.cameraMode);
        assertEquals(1, g.carCameraMode[0]);
        // The car card must have counted down before '8' moves the watch to car 1.
        waitFor("the car card", () -> g.carInfoTimer < 40);
        press(56);
        assertEquals(1, g.viewedCar);
        // Lap starts are copied before pausing.
        long[] before = Arrays.copyOf(g.lapStart, 10);
        press(42);
        waitScreen("showMessageWait");
        sleep(1000);
        press(-5);
        waitScreen("runRace");
        for (int car = 0; car < 10; car++) {
            // Each car's lap start moved on by at least the second spent paused, so the pause does
            // not count in lap times.
            assertTrue(g.lapStart[car] - before[car] >= 1000);
        }
        abandon();
    }

    @Test
    public void job12PitStopRefuelsChangesTyresAndAcceleratorLeaves() throws Exception {
        toQualifying();
        lightsOut();
        int car = g.viewedCar;
        waitScreen("runRace");
        g.fuelLevel[car] = 1000;
        g.tyreLife[car] = 1000;
        // Puts the watched car on piece 11, 5000 inside the edge, with low fuel and worn tyres.
        g.currentPiece[car] = 11;
        g.carX[car] = g.edgeDistance[car][2] - 5000;
        // Waits until the crew has finished, with the car still standing in its box.
        waitFor("the crew", () -> g.pitState[car] == 4 && g.pitProgress[car] == 0);
        assertEquals(0, g.speedDelta[car]);
        assertEquals(9000, g.tyreLife[car]);
        assertTrue(g.fuelLevel[car] > 1000);
        // Pressing accelerate releases the car from the box.
        press(g.keyAccelerate);
        assertEquals(5, g.pitState[car]);
        abandon();
    }

    @Test
    public void job13RegistrationRefusesAWrongCode() throws Exception {
        GameCanvas prompts = new GameCanvas();
        prompts.initScreen(144, 160);
        // A separate canvas is shown, and the game parked behind it, so the registration prompt
        // gets the keys.
        park(prompts);
        try {
            // checkRegistration runs on its own thread because it blocks until keys arrive.
            Thread asking = new Thread(prompts::checkRegistration);
            asking.start();
            // Each string is typed key by key with pauses, so the prompt sees every press and
            // release.
            for (String keys : new String[] {"*", "123456789012*", "12345678*"}) {
                for (char key : keys.toCharArray()) {
                    sleep(100);
                    prompts.keyPressed(key);
                    sleep(100);
                    prompts.keyReleased(key);
                }
            }
            sleep(300);
            // "INVALID REGISTRATION" stays up until '*'.
            assertTrue(inStack(asking, "promptInput"));
            prompts.keyPressed('*');
            sleep(100);
            prompts.keyReleased('*');
            // After the last '*' the check must end within 5 s and report the game as not
            // registered.
            asking.join(5000);
            assertFalse(asking.isAlive());
            assertFalse(prompts.isRegistered());
        } finally {
            // Shows the game again even when an assert fails, so the later jobs find it running.
            unpark();
        }
    }

    @Test
    public void job14QuitKeepsTheOptionsAndEndsTheMidlet() throws Exception {
        // Row 3 turns sound off before quitting, so the saved record shows it.
        menu(3);
        waitScreen("runGameLoop");
        // Row 7 exits; the game thread must end within 20 s.
        menu(7);
        g.thRunner.join(20000);
        assertFalse(g.thRunner.isAlive());
        RecordStore options = RecordStore.openRecordStore("OptionDB", false);
        // Record 1 holds sound off as "0" and record 2 holds accelerate 52 from job08.
        assertEquals("0", new String(options.getRecord(1)));
        assertEquals("52", new String(options.getRecord(2)));
        options.closeRecordStore();
    }
}
