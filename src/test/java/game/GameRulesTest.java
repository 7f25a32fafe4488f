/*
 * Checks the game's rules by calling MainPRG and GameCanvas methods directly on the one MIDlet
 * that Game.start runs, instead of driving them through menus. Before the tests the game is hidden
 * behind a Form, so its thread stands still on the pause message and its loop does not overwrite
 * the arrays the tests set. Afterwards the canvas is shown again and the game is waited back into
 * its main menu. Each test touches only the cars and fields it needs, and several put back the
 * player flags, throttle, gearbox and stored options they changed, so later tests and the job
 * tests start from the usual state.
 */
package game;

import static game.Game.*;
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game while it stands still on "Pause"
 * behind another screen.
 */
public class GameRulesTest {

    /**
     * The running MIDlet, set once in parkGame and shared by every test.
     */
    static MainPRG g;

    @BeforeClass
    public static void parkGame() throws Exception {
        // start returns the game standing in its main menu loop, starting the MIDlet only if no
        // test has done so yet.
        g = start();
        // park waits until the game thread stands in showMessage, so from here on no frame of the
        // game's own loop runs between the tests' calls.
        park(new Form("rules"));
        // Loads one known track before any test, so piece data and the fields derived from it are
        // filled whatever order JUnit picks.
        g.loadTrack("Lakeside");
    }

    @AfterClass
    public static void resumeGame() throws Exception {
        // Shows the canvas, answers the pause with '*' and waits for the menu loop, which is where
        // JobsTest's start expects to find the game.
        unpark();
    }

    @Test
    public void tablesGiveTrueSineAndCosineAndProjectionKeepsItsPoints() {
        // The tables are scaled by 128, so sin 90 and cos 0 give 128 and cos 180 gives -128.
        assertEquals(0, canvas.sin(0));
        assertEquals(128, canvas.cos(0));
        assertEquals(128, canvas.sin(90));
        assertEquals(-128, canvas.cos(180));
        // Camera at x 0, height 1000, depth -1000: both projected points below share its height.
        canvas.cameraX = 0;
        canvas.cameraY = 1000;
        canvas.cameraZ = -1000;
        // Ahead at yaw 0, a point 950 to the right lands 100 pixels right of the horizon point.
        canvas.project(950, 1000, -1000, (short) 0, (short) 0);
        assertEquals(canvas.horizonX + 100, canvas.projected[0]);
        // At yaw 90 the depth axis becomes the screen's x axis.
        canvas.project(0, 1000, -50, (short) 90, (short) 0);
        // The point sits at depth -50, which is 950 ahead of the camera's -1000, so turning 90
        // degrees moves it to the same 100-pixel offset as the sideways point above.
        assertEquals(canvas.horizonX + 100, canvas.projected[0]);
    }

    @Test
    public void formatTimeShowsMinutesSecondsHundredths() {
        // 83456 ms is 1 min 23 s 456 ms; hundredths are cut, not rounded, so 456 shows as 45.
        // 6005010 ms gives 100 minutes, so minutes are not capped at two digits.
        assertEquals("01:23:45", g.formatTime(83456L));
        assertEquals("100:05:01", g.formatTime(6005010L));
    }

    @Test
    public void pointsGoTenToOneAndRankingsBreakTies() {
        for (short rank = 1; rank <= 10; rank++) {
            // Ranks run from 1 to 10: rank 1 holds car 9, rank 10 holds car 0, and each car's
            // points are cleared first so the award is not added to old totals.
            g.carAtRank[rank] = (short) (10 - rank);
            g.points[10 - rank] = 0;
        }
        g.awardPoints();
        // Read by car index: car 9 (first) gets 10, then 8, 6, 5, 4, 3, 2, 1, and the ninth and
        // tenth cars get nothing.
        assertArrayEquals(new short[] {0, 0, 1, 2, 3, 4, 5, 6, 8, 10}, java.util.Arrays.copyOf(g.points, 10));
        short[] points = {5, 9, 5, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(points, 0, g.points, 0, 10);
        // Car 1 with 9 points ranks first; cars 0 and 2 tie on 5 and come second and third; the
        // seven cars on 0 follow in index order.
        g.rankByPoints();
        // Equal points: the lower car index ranks first.
        assertArrayEquals(new short[] {2, 1, 3, 4, 5, 6, 7, 8, 9, 10}, java.util.Arrays.copyOf(g.carRank, 10));
        // carAtRank is the inverse of carRank, so rank 1 holds car 1.
        assertEquals(1, g.carAtRank[1]);
        long[] laps = {70000, 65000, 70000, 500000, 500000, 500000, 500000, 500000, 500000, 500000};
        System.arraycopy(laps, 0, g.bestLap, 0, 10);
        // 500000 is the value used as no lap yet, as the crossing test below sets it.
        g.rankByBestLap();
        // Equal times share a rank; cars without a lap fall to the back.
        assertArrayEquals(new short[] {2, 1, 2, 4, 4, 4, 4, 4, 4, 4}, java.util.Arrays.copyOf(g.carRank, 10));
    }

    /**
     * Puts the car at the end of the last piece, at the same segment and depth that finishSession
     * uses, and moves its lap start back by lapMillis. One advanceSegment call then takes it over
     * the line, so the lap time comes out within a few milliseconds of lapMillis, which is why the
     * asserts allow 100.
     */
    private void crossLine(int car, long lapMillis) {
        g.currentPiece[car] = (short) (g.pieceCount - 1);
        g.lapSegment[car] = 0;
        g.depthPos[car] = 4001;
        g.lapStart[car] = System.currentTimeMillis() - lapMillis;
        g.advanceSegment(car);
    }

    @Test
    public void crossingTheLineTimesLapsKeepsBestAndRanksFinishers() {
        // A two-lap session, so the first crossing ends a lap and the second ends the session for
        // that car.
        g.sessionPhase = 2;
        g.raceLaps = 2;
        g.finishCounter = 0;
        for (int car = 3; car <= 4; car++) {
            g.lapsDone[car] = 0;
            g.finished[car] = 0;
            g.bestLap[car] = 500000L;
            // Car 3 runs first and car 4 second before either crosses.
            g.racePosition[car] = (short) (car - 2);
        }
        // Player number 1 makes car 3 a human car. Fuel going from 9000 at the last line to 3000
        // now means 6000 used in the lap, more than is left.
        g.playerNumber[3] = 1;
        g.fuelAtLap[3] = 9000;
        g.fuelLevel[3] = 3000;
        crossLine(3, 70000);
        assertEquals(1, g.lapsDone[3]);
        // The piece wraps from the last one back to 0.
        assertEquals(0, g.currentPiece[3]);
        assertEquals(70000, g.bestLap[3], 100);
        // One lap of two: not finished yet.
        assertEquals(0, g.finished[3]);
        // A human car that used 6000 fuel last lap and has 3000 left is called in.
        assertTrue(g.needsPit[3]);
        crossLine(3, 90000);
        assertEquals(90000, g.lapTime[3], 100);
        // The slower 90000 lap is shown as the lap time but does not replace the best of 70000.
        assertEquals(70000, g.bestLap[3], 100);
        assertEquals(1, g.finished[3]);
        // The second lap reaches raceLaps, so car 3 is the first finisher and takes rank 1.
        assertEquals(1, g.carRank[3]);
        assertEquals(3, g.carAtRank[1]);
        // Car 4 is given one lap already, so this single crossing finishes it.
        g.lapsDone[4] = 1;
        crossLine(4, 60000);
        // The second finisher never shows a time below the winner's.
        assertEquals(2, g.carRank[4]);
        // Its own lap was 60000, yet the shown time lands within 500 ms above the winner's.
        assertTrue(g.lapTime[4] >= g.lapTime[3] && g.lapTime[4] < g.lapTime[3] + 500);
        // Clears the human flag set above, so no later test sees an extra player.
        g.playerNumber[3] = 0;
    }

    @Test
    public void computerCarStopsRefuelsChangesTyresAndLeavesItsBox() {
        int car = 5;
        g.raceStarted = 0;
        g.viewedCar = 0;
        // Clears every car's state before the pit run, with the race not started and car 0
        // watched.
        g.resetAllCars();
        g.currentPiece[car] = 13;
        g.fuelLevel[car] = 1000;
        g.tyreLife[car] = 1000;
        g.needsPit[car] = true;
        // Piece 13, 5000 inside the edge, is the same entry offset that the pit job uses for the
        // watched car on piece 11.
        g.carX[car] = g.edgeDistance[car][2] - 5000;
        int frames = 0;
        // updateCar is called directly, one frame at a time; the 400-frame bound turns a stop that
        // never ends into a failed assert instead of a hang.
        while (g.pitState[car] != 5 && frames++ < 400) {
            g.updateCar((short) car);
        }
        assertEquals(5, g.pitState[car]);
        // Fuel is topped up from 1000 to above 7000 and never beyond 9000, while tyres are fully
        // renewed.
        assertTrue(g.fuelLevel[car] > 7000 && g.fuelLevel[car] <= 9000);
        assertEquals(9000, g.tyreLife[car]);
        // Resetting fuelAtLap to the new level makes the next lap's use count from the stop, not
        // from before it.
        assertEquals(g.fuelLevel[car], g.fuelAtLap[car]);
        assertFalse(g.needsPit[car]);
        // The pit slot the car held is freed again.
        assertEquals(0, g.pitSlots[9]);
        // The stop is taken once: the car is no longer held in the pit zone.
        g.updateCar((short) car);
        assertFalse(g.pitZone[car]);
    }

    @Test
    public void collidingCarsArePushedApartAndTheFasterRearCarTakesTheFrontSpeed() {
        short front = 6;
        short rear = 7;
        g.gear[front] = 2;
        g.gear[rear] = 2;
        // The cars stand 2000 apart sideways and 1000 apart in depth.
        g.carX[front] = 0;
        g.carX[rear] = 2000;
        g.carZ[front] = 10000;
        g.carZ[rear] = 9000;
        g.speedDelta[front] = 300;
        g.speedDelta[rear] = 500;
        g.pitZone[front] = true;
        g.pitZone[rear] = true;
        // While the front car is in the pit zone, the call leaves its depth where it was.
        g.collideCars(front, rear);
        assertEquals(10000, g.carZ[front]);
        // Only the front car's flag changes: the rear one stays in the pit zone for the second
        // call.
        g.pitZone[front] = false;
        g.collideCars(front, rear);
        // Each car is pushed 500 outwards: 0 goes to -500 and 2000 to 2500.
        assertEquals(-500, g.carX[front]);
        assertEquals(2500, g.carX[rear]);
        // The front car is moved 1000 ahead and the two swap speeds: front 300 becomes 500 and
        // rear 500 becomes 300.
        assertEquals(11000, g.carZ[front]);
        assertEquals(500, g.speedDelta[front]);
        assertEquals(300, g.speedDelta[rear]);
        assertEquals(5000, g.rpm[front]);
    }

    @Test
    public void edgesSlowTheCarAndKeepItOnTheRoad() {
        short car = 8;
        g.raceStarted = 0;
        int[] speeds = new int[2];
        // Run 0 starts on the centre line and run 1 starts 500 beyond the edge, each from the same
        // reset state with gear 3 at 6000 rpm.
        for (int run = 0; run < 2; run++) {
            g.resetCarState(car);
            g.gear[car] = 3;
            g.rpm[car] = 6000;
            g.carX[car] = run == 0 ? 0 : g.edgeDistance[car][2] + 500;
            g.updateCar(car);
            // speedDelta after one frame is the speed each run reached.
            speeds[run] = g.speedDelta[car];
        }
        // carX here is from run 1: the car has been put back inside, about 100 short of the edge.
        assertEquals(g.edgeDistance[car][2] - 100, g.carX[car], 50);
        assertTrue(speeds[1] < speeds[0]);
    }

    @Test
    public void gearboxAndThrottleOptionsDecideShiftsAndAcceleration() {
        short car = 2;
        // Car 2 starts from a reset with a manual gearbox and no automatic throttle.
        g.resetCarState(car);
        g.gearboxType[car] = 0;
        g.autoThrottle[car] = 0;
        g.rpm[car] = 6000;
        canvas.keyPressed(g.keyAccelerate);
        g.handlePlayerInput(car);
        // At 6000 rpm a fresh press of accelerate asks for one upshift.
        assertEquals(1, g.shiftRequest[car]);
        // A manual upshift needs a fresh press: a held key does not shift again.
        g.shiftRequest[car] = 0;
        g.handlePlayerInput(car);
        assertEquals(0, g.shiftRequest[car]);
        // Releasing the key clears it so the automatic throttle below runs with no key held.
        canvas.keyReleased(g.keyAccelerate);
        // The automatic throttle accelerates while the key is up.
        g.autoThrottle[car] = 1;
        g.rpm[car] = 1000;
        g.handlePlayerInput(car);
        // One call adds 10000 divided by gearDivisor[1] to the rpm, with no key pressed.
        assertEquals(1000 + 10000 / g.gearDivisor[1], g.rpm[car]);
        g.gearboxType[car] = 1;
        g.rpm[car] = 7900;
        g.handlePlayerInput(car);
        // With gearbox type 1 at 7900 rpm an upshift is asked for without any key.
        assertEquals(1, g.shiftRequest[car]);
        // Puts back the manual gearbox and key throttle for the jobs.
        g.autoThrottle[car] = 0;
        g.gearboxType[car] = 0;
    }

    @Test
    public void optionsStoreKeepsSoundAndKeysAndStopsAtAFieldItCannotRead() {
        canvas.soundEnabled = false;
        g.keyAccelerate = 49;
        g.keySteerPlus = 50;
        g.keySteerMinus = 51;
        // Saves sound off and keys 49, 50 and 51 to the store.
        g.loadOptions(true);
        canvas.soundEnabled = true;
        g.keyAccelerate = 52;
        // Reading back overwrites the changed in-memory values with the saved ones.
        g.loadOptions(false);
        assertFalse(canvas.soundEnabled);
        assertEquals(49, g.keyAccelerate);
        assertEquals(51, g.keySteerMinus);
        canvas.openStore("OptionDB");
        // Writes "x" through setRecord with 3, a value the loader cannot read as a key.
        canvas.setRecord("x", 3);
        canvas.closeStore();
        g.keySteerPlus = 53;
        g.keySteerMinus = 54;
        // Loading stops at the unreadable field, so both steering keys keep the 53 and 54 set in
        // memory.
        g.loadOptions(false);
        assertEquals(53, g.keySteerPlus);
        assertEquals(54, g.keySteerMinus);
        canvas.soundEnabled = true;
        g.keyAccelerate = 52;
        // Saves sound on and accelerate 52 again; job14 later reads 52 back from the store.
        g.loadOptions(true);
    }

    @Test
    public void everyTrackMapLoadsAsAClosedCircuitTheGameCanDraw() {
        for (int n = 0; n < g.trackCount; n++) {
            // Track names start at string 61, one a track in track order.
            String name = g.localizedStrings[61 + n];
            g.loadTrack(name);
            assertTrue(name, g.pieceCount > 20 && g.pieceCount <= 190);
            assertNotNull(name, getClass().getResourceAsStream("/pics/" + g.trackImageName + ".png"));
            int turn = 0;
            for (int piece = 0; piece < g.pieceCount; piece++) {
                // Curves are summed ten times over; a closed circuit adds up to one full turn of
                // 360 either way.
                turn += g.pieceCurve[piece] * 10;
                assertTrue(name, g.pieceWidth[piece] <= 11 && Math.abs(g.pieceCurve[piece]) <= 255);
            }
            assertEquals(name, 360, Math.abs(turn));
            // Each piece counts 8000 in track length.
            assertEquals(g.pieceCount * 8000L, g.trackLength);
        }
        // On a screen taller than the view, a quad down to the screen's last row still fills.
        GameCanvas tall = new GameCanvas();
        // A screen of 144 by 100, while the quad below reaches row 159.
        tall.initScreen(144, 100);
        tall.frameReady = true;
        tall.graphics.setColor(0xFF0000);
        tall.fillQuad((short) 0, (short) 50, (short) 100, (short) 50, (short) 100, (short) 159, (short) 0, (short) 159, (short) 0, (short) 0);
        int[] pixel = new int[1];
        // Reads the pixel at x 50 on row 99, the last row of the 100 given to initScreen.
        tall.backBuffer.getRGB(pixel, 0, 1, 50, 99, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        // Reloads the track that parkGame loaded and pins its piece count, sky colour and first
        // object value.
        g.loadTrack("Lakeside");
        assertEquals(102, g.pieceCount);
        assertEquals(8900331, g.skyColor);
        assertEquals(5, g.pieceObjectA[1]);
    }

    @Test
    public void textFilesReadLineByLineWithLatinLettersAndWrapToTheScreen() {
        GameCanvas reader = new GameCanvas();
        reader.initScreen(144, 160);
        String[] lines = new String[100];
        for (int language = 1; language <= 5; language++) {
            // Strings files are read at width 288, against 132 for the help text below.
            reader.loadTextLines("/lang0" + language + ".txt", -1, -1, lines, 0, 288);
            // One string a line: a wrapped string would shift every later index.
            assertEquals(88, reader.lineCount);
            // String 61 is the first track name, the one the map test above loads.
            assertFalse(lines[61].isEmpty());
            String help = "/help_" + lines[0].substring(0, 3) + ".txt";
            String first = lines[0];
            // 144 less 12 is 132, the width each wrapped help line is checked against.
            reader.loadTextLines(help, -1, -1, lines, 0, 144 - 12);
            assertTrue(help, reader.lineCount > 16 && reader.lineCount < 100);
            // A wrapped line fits the width up to its break character, which it keeps.
            for (int line = 0; line < reader.lineCount; line++) {
                String text = lines[line];
                assertTrue(help, text.isEmpty() || reader.textWidth(text.substring(0, text.length() - 1)) <= 132);
            }
            if (language == 2) {
                assertEquals("Fran\u00e7ais", first);
            }
        }
        // A stream that hands over 100 bytes a read, as a jar's may, gives the same strings.
        reader.loadTextLines("/lang01.txt", -1, -1, lines, 0, 288);
        // Opens the raw file again after the normal read above has filled lines with the expected
        // strings.
        reader.openResource("/lang01.txt");
        // Each read(byte[]) now returns at most 100 bytes, so a line can be split across reads and
        // must still come out whole.
        reader.inputStream = new FilterInputStream(reader.inputStream) {
            public int read(byte[] buffer) throws IOException {
                return super.read(buffer, 0, 100);
            }
        };
        for (int line = 0; line < 88; line++) {
            // readLine gives the raw line and convertText turns it into the same string as
            // loadTextLines.
            assertEquals(lines[line], reader.convertText(reader.readLine()));
        }
        reader.closeResource();
    }
}
