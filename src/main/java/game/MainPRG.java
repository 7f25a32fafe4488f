/*
 * Runs a MIDlet road-racing game on one worker thread: the constructor creates the GameCanvas and
 * starts the thread, whose run enters runGameLoop to load images and sounds and then drive the
 * main menu. A championship in runChampionship loops over tracks, loading each through selectTrack
 * and readTrackMap, then runs a one-lap qualifying per human player and a race, both through
 * runRace. Each race frame calls updatePositions, resolveCollisions in the race, updateCar and
 * advanceSegment for each moving car, then drawRoad, drawMiniMap and drawHud for viewedCar.
 * Per-car state sits in parallel arrays indexed by car number 0 to carCount - 1, and each car
 * carries a sliding window of road slots [car][0..maxSegment] that advanceSegment shifts and
 * refills from the track piece arrays. Ranking calls must keep their order: rankByBestLap before
 * resetAllCars builds the grid, and awardPoints before rankByPoints.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    /**
     * Text table filled from /lang0N.txt by loadTextLines; index 0 is shown on the language row
     * and its first three characters name the help file, 12 + car and 32 + car hold driver and car
     * names, and 61 + trackIndex holds track names.
     */
    String[] localizedStrings = new String[100];
    /**
     * saveLoadMenu uses indices 1 to 3, matching record ids 1 to 3 in the SaveDB store.
     */
    String[] saveSlots = new String[4];
    /**
     * Created with this object as its Runnable; the constructor starts it, so run and the whole
     * game loop execute on this thread.
     */
    Thread thRunner = new Thread(this);
    /**
     * Copy of canvas.registered as 1 or 0; when 0 it locks menu rows, tracks and cars, and
     * advanceSegment hands the car to driveAi after its first lap.
     */
    short registered = 1;
    /**
     * Added to computer power in driveAi; runChampionship sets it per race and updateAiBoost
     * rewrites it on each drawn frame.
     */
    short aiBoost = 2;
    /**
     * Key codes for throttle and the two steering directions; runGameLoop sets defaults,
     * loadOptions replaces them from OptionDB records 2 to 4, and redefineKeys lets the player
     * change them.
     */
    int keyAccelerate = 0;
    int keySteerPlus = 0;
    int keySteerMinus = 0;
    /**
     * Chosen per race by canvas.random(3); above 0 it darkens the sky and shows blinking car
     * lights, above 1 it adds rain, spray and lightning, and it also slows human steering in
     * updateCar.
     */
    short weather = 0;
    /**
     * Scratch screen position set and read inside drawCar and drawMirrorCar.
     */
    short screenX;
    short screenY;
    /**
     * First field of the track map header; selectTrack loads /pics/ plus this name into image slot
     * imgCockpitBase + 32, which drawMiniMap draws as the map background.
     */
    String trackImageName = "";
    String trackField2 = "";
    String trackField3 = "";
    /**
     * Height of the loading image on screens taller than 120 pixels, else 1; the menus start their
     * rows below it.
     */
    int logoHeight = 0;
    int skyColor = 0;
    int groundColor = 0;
    /**
     * Current track number: picks the name at localizedStrings[61 + trackIndex], indexes
     * trackRecords and previewCar, and is written into the save string.
     */
    int trackIndex = 0;
    /**
     * Window steps of 4000 units per track piece; advanceSegment counts lapSegment down through
     * them, and loadTrack multiplies by it for trackLength.
     */
    int subSegments = 2;
    /**
     * Frames counted while playersFinished or humansFinished reports true; at 100 runRace stops
     * the engine sounds, shows the end message and stops drawing.
     */
    int finishCounter = 0;
    /**
     * Races in the championship as returned by selectRaceType (1, trackCount or 3), and the number
     * already run.
     */
    short raceCount = 0;
    short racesDone = 0;
    String trackName = "";
    /**
     * Human players, cycled 1 to 3 on the main menu; each gets a car, a marker colour and a
     * qualifying run.
     */
    short playerCount = 1;
    /**
     * Language number 1 to languageCount used in the /lang0N.txt file name.
     */
    short language = 1;
    short languageCount = 5;
    /**
     * Number of tracks; track names come from localizedStrings[61] onward.
     */
    short trackCount = 10;
    /**
     * Car chosen by each player, indexed by player number 1 to playerCount.
     */
    short[] playerCar = new short[10];
    /**
     * Record lap time in milliseconds per track, regenerated by generateTrackRecords each time
     * selectTrack opens.
     */
    long[] trackRecords = new long[20];
    /**
     * Car whose card is drawn on the track selection screen.
     */
    short[] previewCar = new short[20];
    /**
     * Per-piece track data read from map file columns 1 to 7; pieceCount entries are valid and
     * advanceSegment reads them by currentPiece when a car enters a piece.
     */
    short[] pieceCurve = new short[210];
    short[] pieceSlope = new short[210];
    short[] pieceWidth = new short[210];
    short[] pieceObjectB = new short[210];
    short[] pieceObjectA = new short[210];
    short[] pieceBorderA = new short[210];
    short[] pieceBorderB = new short[210];
    /**
     * Bounds and average of the map points computed by buildMap; drawMiniMap offsets by mapMin and
     * drawTrackPreview rotates the map about mapCenter.
     */
    short mapMinX = 0;
    short mapMinY = 0;
    short mapCenterX = 0;
    short mapCenterY = 0;
    /**
     * Map coordinate of each piece's start point, in buildMap units divided by 50.
     */
    short[] mapX = new short[210];
    short[] mapY = new short[210];
    short spareValue = 0;
    /**
     * Advances by 5 per drawWallpaper call to move the wave in the tiled background.
     */
    short wallpaperPhase = 0;
    /**
     * Car that drawCar will try next while drawRoad walks the slots; a value of carCount stops car
     * drawing for the frame.
     */
    short nextDrawCar = 0;
    short pieceCount = 0;
    /**
     * Lap length in track units, pieceCount * 4000 * subSegments; carZ gaps are wrapped to it when
     * measuring distances between cars.
     */
    long trackLength = 0L;
    /**
     * Car whose view, HUD, minimap highlight and engine sound are shown.
     */
    short viewedCar = 0;
    /**
     * Player whose car is driven by keys; switchPlayer rotates it during multiplayer races.
     */
    short currentPlayer = 1;
    /**
     * Camera position in track units; follows viewedCar directly in modes 0 and 2 and eases
     * halfway toward it each frame in mode 1.
     */
    int cameraX;
    int cameraZ;
    /**
     * View mode 0 to 2 chosen with key 9; modes 0 and 2 skip the viewed car's sprite and roll the
     * view with steering, mode 1 draws the car from behind without roll.
     */
    short cameraMode = 0;
    /**
     * Mode to restore after finishing or leaving the pits, since both force a fixed mode on the
     * viewed car.
     */
    short savedCameraMode = 0;
    /**
     * Frames left before key 9 may change the camera again; while above 0 the HUD shows the mode
     * name.
     */
    short cameraKeyDelay = 10;
    /**
     * Frames the car card stays on the HUD; key 8 changes the viewed car only while it is below
     * 40.
     */
    short carInfoTimer = 0;
    /**
     * Counts toward 0 from either sign: -50 warns of the coming hand-over, 100 follows a switch,
     * and while positive driveAi steers the new player's car.
     */
    short playerSwitchTimer = 0;
    /**
     * Race frames left before switchPlayer; it starts at 1000 and counts down only in sessionPhase
     * 2 with more than one player.
     */
    int turnTimer = 0;
    /**
     * Positive shows the new best lap, negative shows the last lap time; runRace steps it toward 0
     * each frame.
     */
    short lapMessageTimer = 0;
    /**
     * Steps 2, 4, 6, 8, 10 then back to 0, so tests for values above 5 are true on three frames of
     * each six, which makes text and cards blink.
     */
    short blinkCounter = 0;
    /**
     * Window slot whose curve and slope push the car in updateCar; 2 for the viewed car in camera
     * mode 1, otherwise 1.
     */
    short lookAhead = 1;
    /**
     * Running sum of lateralForce and longForce over the nearer slots, written by drawRoad and
     * read at segment + 1 by drawCar and drawTrackObject so sprites bend with the road.
     */
    int[] curveOffsetX = new int[15];
    int[] curveOffsetY = new int[15];
    /**
     * Per-car road window, first index car and second index slot 0 to maxSegment; slot maxSegment
     * takes new piece data and advanceSegment shifts all slots one nearer on each step.
     */
    short[][] lateralForce = new short[11][15];
    short[][] longForce = new short[11][15];
    /**
     * Half width of the road per slot, eased toward targetDepth; updateCar holds carX inside plus
     * or minus the value at slot 2.
     */
    short[][] edgeDistance = new short[11][15];
    /**
     * Object ids and side values carried along the window; drawRoad draws roadside objects, verges
     * and walls from them.
     */
    short[][] eventType = new short[11][15];
    short[][] eventSide = new short[11][15];
    short[][] eventFlag = new short[11][15];
    short[][] markerA = new short[11][15];
    short[][] sideAngle = new short[11][15];
    short[][] sideOffset = new short[11][15];
    /**
     * Screen coordinates of each slot's projected road edges, kerbs and wall tops, filled by
     * drawRoad and used to draw the bands between slot seg and seg + 1.
     */
    short[] roadRightX = new short[15];
    short[] roadLeftX = new short[15];
    short[] roadRightY = new short[15];
    short[] roadLeftY = new short[15];
    short[] kerbRightX = new short[15];
    short[] kerbLeftX = new short[15];
    short[] kerbRightY = new short[15];
    short[] kerbLeftY = new short[15];
    short[] edgeLeftY = new short[15];
    short[] edgeRightY = new short[15];
    short[] edgeTopY = new short[15];
    /**
     * Pending values that advanceSegment loads from the next track piece and feeds into slot
     * maxSegment on each step.
     */
    short[] steerTarget = new short[11];
    short[] pitchTarget = new short[11];
    short[] targetDepth = new short[11];
    short[] eventAngle = new short[11];
    short[] eventOffset = new short[11];
    short[] eventState = new short[11];
    short[] eventValue = new short[11];
    short[] eventMarkA = new short[11];
    short[] eventMarkB = new short[11];
    /**
     * Gear tables for gears 1 to 6: speedDelta = rpm * gearTopSpeed / 1000, and gearDivisor sets
     * both throttle gain 10000 / divisor and rpm decay rpm / divisor.
     */
    short[] gearTopSpeed = new short[7];
    short[] gearDivisor = new short[7];
    /**
     * Names copied from localizedStrings in resetCarState.
     */
    String[] carName = new String[11];
    String[] driverName = new String[11];
    /**
     * Pit slot to car map; 0 marks a free slot, and freePitSlot hands out the highest free index.
     */
    short[] pitSlots = new short[11];
    /**
     * Offset inside the team's 30-image block for the card icon; 28 is the slot loadCarSprites
     * fills with the pilot image.
     */
    short[] carIconOffset = new short[11];
    /**
     * 1 while the throttle was active last frame, so a manual upshift in handlePlayerInput needs a
     * fresh press.
     */
    short[] throttleHeld = new short[11];
    /**
     * Frames in a row without throttle.
     */
    short[] sideCommand = new short[11];
    /**
     * Engine sound id last started by setEngineSound for the viewed car, 0 before any.
     */
    short[] throttleOn = new short[11];
    /**
     * Camera mode remembered per car and restored when that car becomes viewed.
     */
    short[] carCameraMode = new short[11];
    /**
     * Fuel and tyre life, full at 9000; fuelAtLap and tyresAtLap snapshot them at lap start, and
     * fuelUsed and tyresUsed hold the last lap's use.
     */
    short[] fuelLevel = new short[11];
    short[] tyreLife = new short[11];
    short[] fuelAtLap = new short[11];
    short[] tyresAtLap = new short[11];
    short[] fuelUsed = new short[11];
    short[] tyresUsed = new short[11];
    /**
     * Set at each lap crossing when fuel or tyres may not last another lap; driveAi then heads for
     * the pit edge and the HUD shows the pit sign.
     */
    boolean[] needsPit = new boolean[11];
    /**
     * Pit slot held by the car, 0 when none.
     */
    short[] pitIndex = new short[11];
    /**
     * Counts window steps left in the current piece, from subSegments - 1 down.
     */
    short[] lapSegment = new short[11];
    /**
     * Nonzero makes updateCar read keys through handlePlayerInput; 0 hands the car to driveAi.
     */
    short[] controlFlag = new short[11];
    /**
     * Player number 1 to 3 owning the car, 0 for a computer car; unlike controlFlag it stays set
     * while the AI drives.
     */
    short[] playerNumber = new short[11];
    /**
     * Track piece the window has reached; reaching pieceCount closes a lap.
     */
    short[] currentPiece = new short[11];
    short[] carStatus = new short[11];
    /**
     * Place on track, 1 plus the number of cars further along carZ; carAtPosition is its inverse.
     */
    short[] racePosition = new short[11];
    /**
     * Grid slot resetCarState uses for the race start distance.
     */
    short[] startGrid = new short[11];
    short[] carAtPosition = new short[12];
    short[] speed = new short[11];
    /**
     * 0 before drawing, 1 while drawCar handles the car, 2 once it is done this frame.
     */
    short[] drawState = new short[11];
    /**
     * Steering request, plus or minus 50 per key frame for humans or computed by driveAi;
     * updateCar removes a third of it each frame.
     */
    short[] steerInput = new short[11];
    /**
     * Car speed used by movement, gauges and collisions; derived each frame from rpm and gear.
     */
    short[] speedDelta = new short[11];
    /**
     * Engine revs clamped to 0 to 8500; rpmDisplay eases toward it for the gauge and the sound
     * trend.
     */
    short[] rpm = new short[11];
    short[] rpmDisplay = new short[11];
    /**
     * Gear 1 to 6.
     */
    short[] gear = new short[11];
    /**
     * 1 asks for an upshift, -1 for a downshift; cleared at the start of each updateCar.
     */
    short[] shiftRequest = new short[11];
    /**
     * Type 1 shifts up and down by rev limits; type 0 shifts up on a fresh throttle press above a
     * rev threshold and down by a rev limit.
     */
    short[] gearboxType = new short[11];
    /**
     * 1 inverts the throttle key, so the car accelerates while the key is up.
     */
    short[] autoThrottle = new short[11];
    /**
     * Pit stop stage 0 to 5 run by updateCar; 5 blocks re-entry until the car leaves the pit
     * straight.
     */
    short[] pitState = new short[11];
    /**
     * Pit animation values: pitProgress raises the camera, pitLift spreads the wheels in the
     * cockpit view, pitTimer drives the crew swing and pitOffset slides the crew bar.
     */
    short[] pitProgress = new short[11];
    short[] pitLift = new short[11];
    int[] pitTimer = new int[11];
    short[] pitOffset = new short[11];
    boolean[] spareFlag = new boolean[11];
    /**
     * True while the car is in the pit entry strip; it disables throttle keys and camera changes
     * and stops collisions between two pitting cars.
     */
    boolean[] pitZone = new boolean[11];
    /**
     * True on pieces 0 to 13 of the lap.
     */
    boolean[] onPitStraight = new boolean[11];
    boolean[] spareM = new boolean[11];
    /**
     * Shift indicator: -1 after a downshift, which drawCar shows on the right and turns into 1,
     * then shows on the left and clears.
     */
    short[] shiftLight = new short[11];
    /**
     * Frames after a shift during which updateEngineSound leaves the sound alone.
     */
    short[] shiftDelay = new short[11];
    /**
     * Consecutive falling-rev checks in updateEngineSound.
     */
    short[] downshiftCount = new short[11];
    /**
     * Rank from the last ranking call and its inverse carAtRank[rank] = car; standings, podium and
     * points read carAtRank.
     */
    short[] carRank = new short[11];
    short[] carAtRank = new short[11];
    /**
     * 1 once the car completed raceLaps in this session.
     */
    short[] finished = new short[11];
    /**
     * Championship points, stored as 3-character fields in the save string.
     */
    short[] points = new short[11];
    /**
     * Laps completed; starts at -1 so the first crossing of the line after the grid start makes it
     * 0.
     */
    short[] lapsDone = new short[11];
    /**
     * Milliseconds: lapTime is the last or running lap, bestLap the best this session, lapStart
     * the clock at the lap's start.
     */
    long[] lapTime = new long[11];
    long[] bestLap = new long[11];
    long[] lapStart = new long[11];
    /**
     * 0 or 1 parity that drawRoad matches against seg % 2 to alternate stripe colours.
     */
    short[] stripePhase = new short[11];
    short[] speedChange = new short[11];
    /**
     * Lateral target for driveAi and the pit entry steering.
     */
    short[] targetX = new short[11];
    /**
     * Lateral position, 0 at the road centre, kept inside plus or minus edgeDistance.
     */
    int[] carX = new int[11];
    /**
     * Distance along the track since the session start; gaps between cars are wrapped to
     * trackLength.
     */
    int[] carZ = new int[11];
    /**
     * Distance into the first window slot; advanceSegment removes 4000 each time it passes 4000.
     */
    int[] depthPos = new int[11];
    /**
     * Team 1 to 5 picking the sprite block, marker colour and card icon; with 10 cars two cars
     * share each team.
     */
    short[] teamIndex = new short[11];
    /**
     * Per-wheel bounce in pixels, random near the verge and small otherwise.
     */
    short[] leftWheelLift = new short[11];
    short[] rightWheelLift = new short[11];
    /**
     * Heading values; movement uses bodyAngle minus trackHeading, scaled down by 1024 and wrapped
     * to 360 before sin and cos, and bodyAngle lags steerAngle.
     */
    int[] trackHeading = new int[11];
    int[] steerAngle = new int[11];
    int[] bodyAngle = new int[11];
    /**
     * Rate of turn built from steerInput and damped by a quarter each frame.
     */
    short[] steerVelocity = new short[11];
    short[] spinCount = new short[11];
    /**
     * Per object id, 0 when loadTrackObject filled frame 4 of the id's block, otherwise frame 0.
     */
    short[] objectType = new short[11];
    /**
     * RGB colour per team for markers and cockpit trim.
     */
    int[] teamColor = new int[11];
    /**
     * Screen row of the horizon: canvas.horizonY plus horizonShake scaled down by
     * canvas.fixedShift.
     */
    short horizonLine;
    /**
     * Number of cars in a session, set to 10 in runGameLoop.
     */
    short carCount = 1;
    /**
     * Laps in the session: 1 in qualifying, 4 + playerCount in the race.
     */
    short raceLaps = 1;
    /**
     * 0 before qualifying, 1 qualifying, 2 race, 3 championship standings; 5 + sessionPhase picks
     * the session title string.
     */
    short sessionPhase = 1;
    /**
     * Gearbox and throttle choices from selectCar, copied to the chosen car.
     */
    short gearOption = 0;
    short throttleOption = 0;
    String sessionName = "";
    /**
     * Formatted time shown by the lap message.
     */
    String lapTimeText;
    /**
     * Horizontal offset of the background strip, derived from trackHeading.
     */
    short backgroundScroll = 0;
    /**
     * Vertical horizon offset driven by slopes, clamped to plus or minus 1000.
     */
    short horizonShake = 0;
    /**
     * Last window slot; the window arrays hold 15 slots, enough for the segment + 1 reads in
     * drawCar and drawTrackObject.
     */
    short maxSegment = 8;
    /**
     * Camera yaw in degrees and roll passed to canvas.project.
     */
    short viewAngle = 0;
    short viewRoll = 0;
    short spareCounter = 1;
    short spareIndex = 0;
    /**
     * Base indices into canvas.images: UI from 0, cars from 50 in blocks of 30 per team with block
     * 9 holding shared far views, cockpit from 350, track objects from 450 in blocks of 15.
     */
    short imgCockpitBase = 350;
    short imgCarBase = 50;
    short imgObjectBase = 450;
    short imgUiBase = 0;
    int spareInt = 0;
    /**
     * Display of this MIDlet, used to show or hide the canvas.
     */
    private Display display;
    GameCanvas canvas;
    short spareShort = 0;
    /**
     * Loading bar length and position; advanceLoadingBar clamps progress to loadSteps.
     */
    short loadSteps = 0;
    short loadProgress = 0;
    /**
     * Counts up by 4 per race frame to 220 and drives the start lights in drawHud.
     */
    int startLightTimer = 0;
    /**
     * Becomes 10 when the lights go out; until then updateCar reads no input and runs no AI.
     */
    short raceStarted = 0;
    boolean spareBool = false;
    /**
     * Ends the runRace loop.
     */
    boolean raceOver = false;

    /**
     * Thread body; the whole game runs inside runGameLoop, which ends with notifyDestroyed.
     */
    public void run() {
        runGameLoop();
    }

    /**
     * Builds the canvas, sets it current and starts the game thread.
     */
    public MainPRG() {
        if (canvas == null) {
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            canvas.initRegistration("007");
            try {
                // Errors from setCurrent are ignored so the thread still starts.
                display.setCurrent(canvas);
            } catch (Exception e) {}
            thRunner.start();
        }
    }

    /**
     * Clearing the current displayable hides the game while paused; startApp sets the canvas back.
     */
    public void pauseApp() {
        display.setCurrent(null);
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    void exitGame() {
        notifyDestroyed();
    }

    // reset car position when start a new race
    void resetCarState(int i) {
        // Clears the whole window up to maxSegment; edgeDistance starts at 8000 so the road has a
        // width before piece data eases it toward targetDepth.
        for (int j = 0; j <= maxSegment; j++) {
            lateralForce[i][j] = 0;
            longForce[i][j] = 0;
            edgeDistance[i][j] = 8000;
            eventType[i][j] = 0;
            eventSide[i][j] = 0;
            eventFlag[i][j] = 0;
            markerA[i][j] = 0;
            sideAngle[i][j] = 0;
            sideOffset[i][j] = 0;
        }
        steerTarget[i] = 0;
        pitchTarget[i] = 0;
        targetDepth[i] = 8000;
        eventState[i] = 0;
        eventValue[i] = 0;
        eventAngle[i] = 0;
        eventOffset[i] = 0;
        eventMarkA[i] = 0;
        eventMarkB[i] = 0;
        pitIndex[i] = 0;
        lapSegment[i] = 0;
        carStatus[i] = 0;
        // Full tank and new tyres; the snapshot and delta calls below then make fuelUsed and
        // tyresUsed 0.
        fuelLevel[i] = 9000;
        tyreLife[i] = 9000;
        controlFlag[i] = 0;
        saveCarPosition(i);
        computeCarDelta(i);
        speedDelta[i] = 0;
        pitState[i] = 0;
        pitProgress[i] = 0;
        pitLift[i] = 0;
        spareFlag[i] = false;
        pitZone[i] = false;
        onPitStraight[i] = false;
        spareM[i] = false;
        pitTimer[i] = 0;
        pitOffset[i] = 0;
        // Qualifying puts every car on the same spot, carCount * 4000 before the end of the track.
        // With 10 cars this is trackLength - 40000.
        if (sessionPhase == 1) {
            carZ[i] = (int) (-carCount * 4000 + trackLength);
            carX[i] = 0;
            // In qualifying startGrid runs from 11 for car 0 down to 2 for car 9; the carZ above
            // does not use it.
            startGrid[i] = (short) (11 - i);
        }
        if (sessionPhase == 2) { // Start in grid order
            // carRank still holds the qualifying rank from rankByBestLap here, and it is
            // overwritten near the end of this method, so it must be read first. Rank 1 starts
            // 4000 back at carX +3000, rank 2 starts 8000 back at -3000, and the sides keep
            // alternating.
            startGrid[i] = carRank[i];
            carZ[i] = (int) (-startGrid[i] * 4000 + trackLength);
            carX[i] = 0 + (startGrid[i] % 2 * 2 - 1) * 3000;
        }
        // depthPos starts at the full track distance and is stepped down so the window and piece
        // match the grid spot. The pre-roll also moves lapSegment, lapsDone and the lap clocks,
        // which is why those are reset after the loop.
        depthPos[i] = carZ[i];
        currentPiece[i] = 0;
        while (depthPos[i] > 4000) {
            advanceSegment(i);
        }
        // stripePhase is recomputed here because the pre-roll flips it only for the viewed car.
        stripePhase[i] = (short) canvas.wrap(carZ[i] / 4000, 2);
        speed[i] = 0;
        sideCommand[i] = 0;
        throttleOn[i] = 0;
        depthPos[i] = 0;
        // Team 1 to 5: cars 0 and 5 get team 1, cars 4 and 9 team 5.
        teamIndex[i] = (short) (i % 5 + 1);
        leftWheelLift[i] = 0;
        rightWheelLift[i] = 0;
        spinCount[i] = 0;
        trackHeading[i] = 0;
        steerAngle[i] = 0;
        bodyAngle[i] = 0;
        steerVelocity[i] = 0;
        rpm[i] = 0;
        rpmDisplay[i] = 0;
        // First gear and an engine at rest.
        gear[i] = 1;
        shiftDelay[i] = 0;
        downshiftCount[i] = 0;
        // The first line crossing raises this to 0 without counting a lap time.
        lapsDone[i] = -1;
        lapTime[i] = 0L;
        // Lap clock starts now; runRace shifts it forward by any pause.
        lapStart[i] = System.currentTimeMillis();
        finished[i] = 0;
        // The default rank is car index + 1, and carAtRank is rebuilt as its inverse.
        carRank[i] = (short) (i + 1);
        carAtRank[carRank[i]] = (short) i;
        // Car i takes driver string 12 + i and car string 32 + i.
        driverName[i] = localizedStrings[i + 12];
        carName[i] = localizedStrings[i + 32];
        carIconOffset[i] = 28;
    }

    /**
     * Snapshots fuel and tyres so computeCarDelta can measure the next lap's use.
     */
    void saveCarPosition(int i) {
        fuelAtLap[i] = fuelLevel[i];
        tyresAtLap[i] = tyreLife[i];
    }

    /**
     * Use since the last snapshot: fuelAtLap 9000 and fuelLevel 7600 give fuelUsed 1400.
     */
    void computeCarDelta(int i) {
        fuelUsed[i] = (short) (fuelAtLap[i] - fuelLevel[i]);
        tyresUsed[i] = (short) (tyresAtLap[i] - tyreLife[i]);
    }

    /**
     * Fills frame 4 of the object's 15-image block for type 0 and frame 0 otherwise, matching the
     * frame drawTrackObject picks; id 5 with type 0 loads into image 450 + 75 + 4 = 529.
     */
    void loadTrackObject(int index, String path, int type) {
        objectType[index] = (short) type;
        if (type == 0) {
            canvas.loadImage(imgObjectBase + index * 15 + 4, path + "/obj_09");
        } else {
            canvas.loadImage(imgObjectBase + index * 15 + 0, path + "/obj_01");
        }
    }

    /**
     * Fills slot 17, the near body drawCar uses at size 2, and slot 28, the card icon at
     * carIconOffset, in the team's block.
     */
    void loadCarSprites(int index, String path) {
        canvas.loadImage(imgCarBase + index * 30 + 17, path + "/CR_05");
        canvas.loadImage(imgCarBase + index * 30 + 28, path + "/pilot_01");
    }

    /**
     * Fills block 9: slots 18 and 19 are the far bodies drawCar uses at sizes 3 and 4, slot 15 is
     * the menu marker and slot 13 the mirror image.
     */
    void loadCarViews(int index, String path) {
        canvas.loadImage(imgCarBase + index * 30 + 13, path + "/specdx");
        canvas.loadImage(imgCarBase + index * 30 + 15, path + "/sil");
        canvas.loadImage(imgCarBase + index * 30 + 18, path + "/CR_07");
        canvas.loadImage(imgCarBase + index * 30 + 19, path + "/CR_09");
    }

    /**
     * Fills slots 2 to 4 of the base block, the wheels drawCar picks by size 2 to 4.
     */
    void loadWheelSprites(String path) {
        canvas.loadImage(imgCarBase + 2, path + "/wh_05");
        canvas.loadImage(imgCarBase + 3, path + "/wh_07");
        canvas.loadImage(imgCarBase + 4, path + "/wh_09");
    }

    void refreshScreen() {
        canvas.presentFrame();
    }

    /**
     * Loads resources behind a loading bar, then runs the main menu until quit, saving options
     * before the MIDlet ends.
     */
    void runGameLoop() {
        canvas.initScreen(144, 160);
        canvas.initTables();
        // Reads the language file into localizedStrings, wrapping text at twice the screen width.
        canvas.loadTextLines("/lang0" + language + ".txt", -1, -1, localizedStrings, 0, canvas.screenWidth << 1);
        // Default keys, replaced by loadOptions when the saved values parse.
        keyAccelerate = Canvas.KEY_NUM4;
        keySteerPlus = Canvas.KEY_NUM5;
        keySteerMinus = Canvas.KEY_NUM6;
        canvas.resetInput();
        canvas.frameReady = true;
        canvas.initAudio();
        refreshScreen();
        // Sound 1 plays on rising revs and upshifts, sound 2 on falling revs and downshifts,
        // through setEngineSound.
        canvas.loadSound(1, "/sound/salita01.ott", 1);
        canvas.loadSound(2, "/sound/discesa01.ott", 1);
        canvas.soundVolume[1] = 10;
        canvas.soundVolume[2] = 10;
        canvas.soundVolume[3] = 10;
        canvas.soundEnabled = true;
        canvas.loadImage(imgUiBase + 2, "/pics/loading");
        // advanceLoadingBar is called 18 times below, so with 15 steps the bar fills at the
        // fifteenth call and then stays full.
        loadSteps = 15;
        loadProgress = 0;
        advanceLoadingBar();
        canvas.loadImage(imgUiBase + 5, "/pics/wallpaper_01");
        canvas.loadImage(imgCockpitBase + 1, "/pics/car_01/wheel");
        advanceLoadingBar();
        canvas.loadImage(imgCockpitBase + 3, "/pics/car_01/ster_00");
        canvas.loadImage(imgCockpitBase + 5, "/pics/car_01/signaloff");
        advanceLoadingBar();
        canvas.loadImage(imgCockpitBase + 7, "/pics/car_01/revs");
        canvas.loadImage(imgCockpitBase + 8, "/pics/car_01/cockpit");
        advanceLoadingBar();
        canvas.loadImage(imgCockpitBase + 14, "/pics/car_01/start");
        advanceLoadingBar();
        canvas.loadImage(imgCockpitBase + 16, "/pics/car_01/water");
        advanceLoadingBar();
        canvas.loadImage(imgCockpitBase + 50, "/pics/sole");
        canvas.loadImage(imgCockpitBase + 51, "/pics/nuvolo");
        canvas.loadImage(imgCockpitBase + 52, "/pics/pioggia");
        advanceLoadingBar();
        // Block 9 holds the far views shared by all teams.
        loadCarViews(9, "/pics/ecar_01");
        advanceLoadingBar();
        // Teams 1 to 5 each get their own sprites and colour.
        loadCarSprites(1, "/pics/ecar_01");
        teamColor[1] = 15394529;
        advanceLoadingBar();
        loadCarSprites(2, "/pics/ecar_02");
        teamColor[2] = 14230295;
        advanceLoadingBar();
        loadCarSprites(3, "/pics/ecar_03");
        teamColor[3] = 1663768;
        advanceLoadingBar();
        loadCarSprites(4, "/pics/ecar_04");
        teamColor[4] = 13944129;
        advanceLoadingBar();
        loadCarSprites(5, "/pics/ecar_05");
        teamColor[5] = 7256784;
        advanceLoadingBar();
        loadWheelSprites("/pics/wheel_01");
        advanceLoadingBar();
        // carCount is the number of cars from here on. Per-car arrays are 11 long and
        // carAtPosition reads carCount + 1, so it must stay at most 10.
        carCount = 10;
        maxSegment = 8;
        // With these tables 8000 rpm gives speedDelta 384 in first gear and 1600 in sixth, shown
        // on the HUD as 76 and 320.
        gearTopSpeed[1] = 48;
        gearTopSpeed[2] = 100;
        gearTopSpeed[3] = 140;
        gearTopSpeed[4] = 170;
        gearTopSpeed[5] = 190;
        gearTopSpeed[6] = 200;
        gearDivisor[1] = 18;
        gearDivisor[2] = 26;
        gearDivisor[3] = 35;
        gearDivisor[4] = 50;
        gearDivisor[5] = 65;
        gearDivisor[6] = 90;
        advanceLoadingBar();
        // Object ids 1, 2 and 5 are loaded; drawRoad draws id 5 beside pit lane slots.
        loadTrackObject(1, "/pics/road_01/obj_01", 0);
        advanceLoadingBar();
        loadTrackObject(5, "/pics/box_01", 0);
        advanceLoadingBar();
        loadTrackObject(2, "/pics/road_01/obj_02", 0);
        advanceLoadingBar();
        int quit = 0;
        if (canvas.screenHeight > 120) {
            logoHeight = canvas.imageHeight(imgUiBase + 2);
        } else {
            logoHeight = 1;
        }
        // Nine equal rows fit below the logo; rows 0 to 7 hold menu items.
        int lineStep = (canvas.screenHeight - logoHeight) / 9;
        int menuX = canvas.screenWidth >> 2;
        short selection = 0;
        int itemCount = 8;
        // Three sway phases 90 degrees apart so the player markers move out of step.
        short phaseA = 0;
        short phaseB = 90;
        short phaseC = 180;
        boolean forceCheck = false;
        canvas.registered = !forceCheck | forceCheck & canvas.isRegistered();
        if (!canvas.registered) {
            canvas.showAppCode();
        }
        // registered mirrors canvas.registered as 1 or 0 for the menus and race rules.
        if (canvas.registered) {
            registered = 1;
        } else {
            registered = 0;
        }
        // Fades to black, then loadOptions(false) restores sound and keys from OptionDB.
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
        loadOptions(false);
        while (quit == 0) {
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            if (canvas.screenHeight > 120) {
                canvas.drawImageCentered(imgUiBase + 2, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + 18);
            }
            // Row text y is logo height plus row times lineStep; the markers use the same formula
            // with selection.
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 0, localizedStrings[23], 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 1, localizedStrings[79], 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 2, localizedStrings[25] + " " + playerCount, 1);
            if (canvas.soundEnabled) {
                canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 3, localizedStrings[26] + "(*)", 1);
            } else {
                canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 3, localizedStrings[26], 1);
            }
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 4,
                    localizedStrings[27] + " " + localizedStrings[0], 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 5, localizedStrings[28], 1);
            // The registration row appears, blinking, only when unregistered.
            if (blinkCounter > 5 & registered == 0) {
                canvas.drawText(0, menuX, canvas.offsetY + logoHeight + lineStep * 6, localizedStrings[22], 1);
            }
            canvas.drawText(1, menuX, canvas.offsetY + logoHeight + lineStep * 7, localizedStrings[29], 1);
            canvas.drawText(0, canvas.screenWidth - 5, canvas.screenHeight - 15, localizedStrings[86], -1);
            canvas.drawText(0, canvas.screenWidth - 2, canvas.offsetY + 1 + lineStep * 0, localizedStrings[87], -1);
            // Each phase advances 10 degrees per frame and wraps at 360; canvas.cos of it divided
            // by 30 sways the marker sideways.
            phaseA = (short) canvas.wrap((short) (phaseA + 10), 360);
            phaseB = (short) canvas.wrap((short) (phaseB + 10), 360);
            phaseC = (short) canvas.wrap((short) (phaseC + 10), 360);
            // One marker per player, in team 3, 1 and 2 order, stacked a few pixels apart on the
            // selected row.
            if (playerCount > 2) {
                drawCarMarker(3, canvas.cos(phaseA) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 10,
                        canvas.offsetY + logoHeight - 1 + lineStep * selection);
            }
            if (playerCount > 0) {
                drawCarMarker(1, canvas.cos(phaseC) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 6,
                        canvas.offsetY + logoHeight + 2 + lineStep * selection);
            }
            if (playerCount > 1) {
                drawCarMarker(2, canvas.cos(phaseB) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 8,
                        canvas.offsetY + logoHeight + 4 + lineStep * selection);
            }
            refreshScreen();
            canvas.waitFrame(130);
            if (canvas.isUpPressed()) {
                canvas.clearKeys();
                selection--;
                // The registered version skips the registration row
                if (selection == 6 & registered != 0) {
                    selection--;
                }
                // Up stops at row 0 and down at row 7; neither wraps.
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (canvas.isDownPressed()) {
                canvas.clearKeys();
                selection++;
                if (selection == 6 & registered != 0) {
                    selection++;
                }
                if (selection >= itemCount) {
                    selection = (short) (itemCount - 1);
                }
            }
            if (canvas.isFirePressed()) {
                canvas.clearKeys();
                // New championship; afterwards track images are freed and the loading image, which
                // runChampionship freed, is reloaded.
                if (selection == 0) {
                    runChampionship(true);
                    freeTrackImages();
                    canvas.loadImage(imgUiBase + 2, "/pics/loading");
                    fadeScreen(0, 0, 0);
                    canvas.resetFrame();
                }
                // Loaded championship; this path does not free the loading image, so none is
                // reloaded.
                if (selection == 1) {
                    runChampionship(false);
                    freeTrackImages();
                    fadeScreen(0, 0, 0);
                    canvas.resetFrame();
                }
                // Player count cycles 1, 2, 3, 1.
                if (selection == 2) {
                    playerCount++;
                    if (playerCount > 3) {
                        playerCount = 1;
                    }
                }
                if (selection == 3) {
                    canvas.soundEnabled = !canvas.soundEnabled;
                }
                // Language cycles 1 to languageCount and the text is reloaded at once.
                if (selection == 4) {
                    language++;
                    if (language > languageCount) {
                        language = 1;
                    }
                    canvas.loadTextLines("/lang0" + language + ".txt", -1, -1, localizedStrings, 0,
                            canvas.screenWidth << 1);
                }
                if (selection == 5) {
                    redefineKeys();
                }
                if (selection == 6 & registered == 0) {
                    registerGame();
                }
                if (selection == 7) {
                    quit = 1;
                }
            }
            // # quits from any row.
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                quit = 1;
                canvas.releaseKey(Canvas.KEY_POUND);
            }
            if (canvas.isKeyDown(Canvas.KEY_STAR)) {
                canvas.releaseKey(Canvas.KEY_STAR);
                // * shows the help file named by the first three characters of
                // localizedStrings[0].
                showTextScreen("/help_" + localizedStrings[0].substring(0, 3) + ".txt", 1);
            }
        }
        // Saves sound and keys before the exit fade.
        loadOptions(true);
        fadeScreen(255, 255, 255);
        notifyDestroyed();
    }

    /**
     * Scrolls a text file upward one pixel per frame; align 1 draws lines left at x 8, other
     * values centre them.
     */
    void showTextScreen(String path, int align) {
        int done = 0;
        String[] lines = new String[100];
        fadeScreen(0, 0, 0);
        canvas.resetInput();
        canvas.resetFrame();
        canvas.loadTextLines(path, -1, -1, lines, 0, canvas.screenWidth - 12);
        // Starts two lines before the first, so the text enters from below.
        int firstLine = -2;
        int scroll = 0;
        while (done == 0) {
            drawWallpaper(imgUiBase + 5);
            // Rows that fit at 13 pixels each after 40 pixels of margin; a 160-pixel screen gives
            // 9, and small screens get at least 3.
            int visible = (canvas.screenHeight - 40) / 13;
            if (visible < 3) {
                visible = 3;
            }
            canvas.graphics.setColor(255, 255, 255);
            int row = 0;
            // Draws visible + 2 lines so partial rows at the edges are covered; row numbering
            // starts at 1.
            for (int line = firstLine; line < firstLine + visible + 2; line++) {
                row++;
                if (line >= 0 & line < canvas.lineCount) {
                    if (align == 1) {
                        canvas.drawText(0, 8, 10 + row * 13 - scroll, lines[line], 1);
                    } else {
                        canvas.drawText(0, canvas.screenWidth >> 1, 10 + row * 13 - scroll, lines[line], 0);
                    }
                }
            }
            // After one row height of scrolling, move on to the next line
            if (++scroll > 13) {
                scroll = 0;
                firstLine++;
                // Ends once the last lines have scrolled up: with 30 lines and 9 visible, at
                // firstLine 23.
                if (firstLine >= canvas.lineCount - visible + 2) {
                    done = 1;
                }
            }
            // Key code -2 or key 8 jumps one line down, -1 or 2 one line up.
            if (canvas.isKeyDown(-2) | canvas.isKeyDown(Canvas.KEY_NUM8)) {
                scroll = 13;
                canvas.releaseKey(-2);
                canvas.releaseKey(Canvas.KEY_NUM8);
                if (firstLine < canvas.lineCount - visible) {
                    firstLine++;
                }
            }
            if (canvas.isKeyDown(-1) | canvas.isKeyDown(Canvas.KEY_NUM2)) {
                scroll = 0;
                canvas.releaseKey(-1);
                canvas.releaseKey(Canvas.KEY_NUM2);
                if (firstLine > 0) {
                    firstLine--;
                }
            }
            // Any of these key codes closes the screen.
            if (canvas.isKeyDown(Canvas.KEY_POUND) | canvas.isKeyDown(Canvas.KEY_NUM5) | canvas.isKeyDown(-5) | canvas.isKeyDown(32)
                    | canvas.isKeyDown(-32) | canvas.isKeyDown(13)) {
                done = 1;
                canvas.resetInput();
            }
            refreshScreen();
            canvas.waitFrame(130);
        }
        // Loads the menu image into slot imgCockpitBase + 10, the slot drawRoad tiles as
        // background and selectTrack reloads.
        canvas.loadImage(imgCockpitBase + 10, "/pics/menu.png");
        canvas.resetInput();
        fadeScreen(0, 0, 0);
    }

    /**
     * Draws the shared marker image from block 9 slot 15 with a line in the team colour two pixels
     * below its top.
     */
    void drawCarMarker(int team, int x, int y) {
        canvas.drawImage(imgCarBase + 270 + 15, x, y);
        canvas.graphics.setColor(teamColor[team]);
        canvas.graphics.drawLine(x + 6, y + 2, x + canvas.imageWidth(imgCarBase + 270 + 15) - 5, y + 2);
    }

    /**
     * Runs the canvas registration step, then refreshes registered from isRegistered.
     */
    void registerGame() {
        canvas.checkRegistration();
        canvas.registered = canvas.isRegistered();
        if (canvas.registered) {
            registered = 1;
        } else {
            registered = 0;
        }
        canvas.clearKeys();
        canvas.resetFrame();
        canvas.frameReady = true;
    }

    /**
     * Draws the message once and returns at once, for loading notices.
     */
    short showMessage(String text) {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        canvas.frameReady = true;
        canvas.clearKeys();
        drawWallpaper(imgUiBase + 5);
        canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1) - 5, text, 0);
        canvas.graphics.setColor(200, 190, 0);
        canvas.drawLine(canvas.offsetX + 10, 5, canvas.rightX - 10, 5);
        canvas.drawLine(canvas.offsetX + 10, canvas.screenHeight - 5, canvas.rightX - 10, canvas.screenHeight - 5);
        refreshScreen();
        return 1;
    }

    /**
     * Redraws the message until fire is pressed; used for pause and key errors.
     */
    short showMessageWait(String text) {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        int done = 0;
        canvas.clearKeys();
        while (done == 0) {
            drawWallpaper(imgUiBase + 5);
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1) - 5, text, 0);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, 5, canvas.rightX - 10, 5);
            canvas.drawLine(canvas.offsetX + 10, canvas.screenHeight - 5, canvas.rightX - 10, canvas.screenHeight - 5);
            refreshScreen();
            canvas.waitFrame(130);
            if (canvas.isFirePressed()) {
                canvas.clearKeys();
                done = 1;
            }
        }
        return 1;
    }

    /**
     * Returns the race count for the championship: 1, trackCount, 3, or -1 when # is pressed.
     */
    short selectRaceType() {
        if (canvas.screenHeight > 120) {
            logoHeight = canvas.imageHeight(imgUiBase + 2);
        } else {
            logoHeight = 1;
        }
        // Five rows below the logo; the items use rows 1 to 3.
        int lineStep = (canvas.screenHeight - logoHeight) / 5;
        int menuX = canvas.screenWidth >> 2;
        short phaseA = 0;
        short phaseB = 45;
        short phaseC = 90;
        short selection = 0;
        int itemCount = 3;
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        int done = 0;
        canvas.clearKeys();
        while (done == 0) {
            // The unregistered version cannot choose the second row
            boolean locked = registered == 0 & selection == 1;
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            if (canvas.screenHeight > 120) {
                canvas.drawImageCentered(imgUiBase + 2, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + 18);
            }
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 5 + lineStep * 1, localizedStrings[47], 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 5 + lineStep * 2, localizedStrings[48], 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 5 + lineStep * 3, localizedStrings[77], 1);
            phaseA = (short) canvas.wrap((short) (phaseA + 10), 360);
            phaseB = (short) canvas.wrap((short) (phaseB + 10), 360);
            phaseC = (short) canvas.wrap((short) (phaseC + 10), 360);
            if (playerCount > 2) {
                drawCarMarker(3, canvas.cos(phaseA) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 10,
                        canvas.offsetY + logoHeight + 3 + lineStep * (selection + 1));
            }
            if (playerCount > 0) {
                drawCarMarker(1, canvas.cos(phaseC) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 6,
                        canvas.offsetY + logoHeight + 6 + lineStep * (selection + 1));
            }
            if (playerCount > 1) {
                drawCarMarker(2, canvas.cos(phaseB) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 8,
                        canvas.offsetY + logoHeight + 8 + lineStep * (selection + 1));
            }
            // When locked the lock text blinks in mid screen.
            if (blinkCounter > 5 & locked) {
                canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1),
                        localizedStrings[46], 0);
            }
            if (blinkCounter > 5 & registered == 0) {
                canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 20, localizedStrings[54], 0);
            }
            refreshScreen();
            canvas.waitFrame(130);
            if (canvas.isUpPressed()) {
                canvas.clearKeys();
                selection--;
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (canvas.isDownPressed()) {
                canvas.clearKeys();
                selection++;
                if (selection >= itemCount) {
                    selection = (short) (itemCount - 1);
                }
            }
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.clearKeys();
                return -1;
            }
            // Fire does nothing while the locked row is selected.
            if (canvas.isFirePressed() & !locked) {
                done = 1;
                canvas.clearKeys();
                // Row 0 is one race, row 1 all trackCount tracks, row 2 three races starting from
                // a random track.
                if (selection == 0) {
                    return 1;
                }
                if (selection == 1) {
                    return trackCount;
                }
                if (selection == 2) {
                    return 3;
                }
            }
        }
        return 1;
    }

    /**
     * Right-aligns value in width characters by prepending width - 1 spaces and keeping the last
     * width characters: padNumber(7, 3) is "  7" and padNumber(1234, 3) is "234".
     */
    String padNumber(int value, int width) {
        String padding = "";
        for (short n = 1; n < width; n++) {
            padding = padding + " ";
        }
        String text = padding + "" + value;
        return text.substring(text.length() - width, text.length());
    }

    /**
     * Opens OptionDB, whose records 1 to 4 hold the sound flag and the three key codes as decimal
     * text.
     */
    public int loadOptions(boolean save) {
        canvas.openStore("OptionDB");
        if (canvas.readRecord(1) == "") {
            canvas.addRecord("1");
        }
        if (canvas.readRecord(2) == "") {
            canvas.addRecord(Integer.toString(keyAccelerate));
        }
        if (canvas.readRecord(3) == "") {
            canvas.addRecord(Integer.toString(keySteerPlus));
        }
        if (canvas.readRecord(4) == "") {
            canvas.addRecord(Integer.toString(keySteerMinus));
        }
        // Saving writes the sound flag as "1" or "0" and the keys as decimal text.
        if (save) {
            if (canvas.soundEnabled) {
                canvas.setRecord("1", 1);
            } else {
                canvas.setRecord("0", 1);
            }
            canvas.setRecord(Integer.toString(keyAccelerate), 2);
            canvas.setRecord(Integer.toString(keySteerPlus), 3);
            canvas.setRecord(Integer.toString(keySteerMinus), 4);
        } else {
            // One try covers all four reads, so a record that fails to parse stops the reads after
            // it, and those values stay as they were.
            try {
                canvas.soundEnabled = Integer.parseInt(canvas.readRecord(1)) == 1;
                keyAccelerate = Integer.parseInt(canvas.readRecord(2));
                keySteerPlus = Integer.parseInt(canvas.readRecord(3));
                keySteerMinus = Integer.parseInt(canvas.readRecord(4));
            } catch (NumberFormatException e) {}
        }
        canvas.closeStore();
        return 0;
    }

    /**
     * Shows three save slots and a back row; in save mode fire writes the current championship
     * into the slot, in load mode it restores a slot and returns 1, and back returns 0.
     */
    int saveLoadMenu(boolean save, String title) {
        String prefix = "";
        if (canvas.screenHeight > 120) {
            logoHeight = canvas.imageHeight(imgUiBase + 2);
        } else {
            logoHeight = 1;
        }
        int lineStep = (canvas.screenHeight - logoHeight) / 8;
        int menuX = canvas.screenWidth >> 2;
        short phaseA = 0;
        short phaseB = 45;
        short phaseC = 90;
        // Starts on the back row.
        short selection = 3;
        int itemCount = 4;
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        int done = 0;
        canvas.clearKeys();
        saveSlots[1] = "";
        saveSlots[2] = "";
        saveSlots[3] = "";
        canvas.openStore("SaveDB");
        // Slots are read from SaveDB records 1 to 3.
        saveSlots[1] = canvas.readRecord(1);
        saveSlots[2] = canvas.readRecord(2);
        saveSlots[3] = canvas.readRecord(3);
        if (saveSlots[1] == "") {
            canvas.addRecord("1");
        }
        if (saveSlots[2] == "") {
            canvas.addRecord("2");
        }
        if (saveSlots[3] == "") {
            canvas.addRecord("3");
        }
        // The save string joins fixed-width number fields
        String header = prefix + padNumber(raceCount, 2) + padNumber(racesDone, 2) + padNumber(trackIndex, 2)
                + padNumber(playerCount, 2);
        // Fields so far: race count, races done, track and player count at 2 characters each, then
        // three 3-character car numbers ending at offset 17.
        String cars = header + padNumber(playerCar[1], 3) + padNumber(playerCar[2], 3) + padNumber(playerCar[3], 3);
        // Gearbox and throttle flags add one character each per player, ending at offset 23.
        String gearboxes = cars + gearboxType[playerCar[1]] + gearboxType[playerCar[2]] + gearboxType[playerCar[3]];
        String saveData = gearboxes + autoThrottle[playerCar[1]] + autoThrottle[playerCar[2]] + autoThrottle[playerCar[3]];
        // Then 3 characters of points per car; 10 cars give a 53-character string, matching the
        // offsets restoreGame reads.
        for (short n = 0; n < carCount; n++) {
            saveData = saveData + padNumber(points[n], 3);
        }
        while (done == 0) {
            // Slot 2 is locked when unregistered.
            boolean locked = registered == 0 & selection == 1;
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            canvas.drawText(0, canvas.offsetX + 5, canvas.offsetY + 1, title, 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 15 + lineStep * 0, localizedStrings[80] + " 1", 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 15 + lineStep * 1, localizedStrings[80] + " 2", 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 15 + lineStep * 2, localizedStrings[80] + " 3", 1);
            canvas.drawText(0, menuX, canvas.offsetY + logoHeight + 15 + lineStep * 3, localizedStrings[29], 1);
            phaseA = (short) canvas.wrap((short) (phaseA + 10), 360);
            phaseB = (short) canvas.wrap((short) (phaseB + 10), 360);
            phaseC = (short) canvas.wrap((short) (phaseC + 10), 360);
            if (playerCount > 2) {
                drawCarMarker(3, canvas.cos(phaseA) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 10,
                        canvas.offsetY + logoHeight + 14 + lineStep * selection);
            }
            if (playerCount > 0) {
                drawCarMarker(1, canvas.cos(phaseC) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 6,
                        canvas.offsetY + logoHeight + 17 + lineStep * selection);
            }
            if (playerCount > 1) {
                drawCarMarker(2, canvas.cos(phaseB) / 30 + menuX - canvas.imageWidth(imgCarBase + 270 + 15) - 8,
                        canvas.offsetY + logoHeight + 19 + lineStep * selection);
            }
            refreshScreen();
            canvas.waitFrame(130);
            if (canvas.isUpPressed()) {
                canvas.clearKeys();
                selection--;
                if (selection < 0) {
                    selection = 0;
                }
            }
            if (canvas.isDownPressed()) {
                canvas.clearKeys();
                selection++;
                if (selection >= itemCount) {
                    selection = (short) (itemCount - 1);
                }
            }
            if (canvas.isFirePressed() & !locked) {
                done = 1;
                canvas.clearKeys();
                // Row 3 is back; fire there ends the loop and returns 0.
                if (selection != 3) {
                    // Save writes the slot and reads it back; continue skips the load branch and,
                    // with done set, leaves the loop to return 0.
                    if (save) {
                        saveSlots[selection + 1] = saveData;
                        canvas.setRecord(saveSlots[selection + 1], selection + 1);
                        saveData = canvas.readRecord(selection + 1);
                        continue;
                    }
                    saveData = canvas.readRecord(selection + 1);
                    // Load restores only data longer than two characters and returns 1; shorter
                    // records end the loop with 0, which runChampionship treats as cancel.
                    if (saveData.length() > 2) {
                        restoreGame(saveData);
                        canvas.closeStore();
                        return 1;
                    }
                }
            }
        }
        canvas.closeStore();
        return 0;
    }

    /**
     * Drops spaces so the padded fields parse: "  7" becomes "7".
     */
    String stripSpaces(String text) {
        String result = "";
        for (short n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            if (ch != ' ') {
                result = result + ch;
            }
        }
        return result;
    }

    /**
     * Reads the fixed offsets written by saveLoadMenu: 2-character header fields to 8, 3-character
     * cars to 17, one-character flags to 23, then 3 characters of points per car.
     */
    void restoreGame(String data) {
        raceCount = (short) Integer.parseInt(stripSpaces(data.substring(0, 2)));
        racesDone = (short) Integer.parseInt(stripSpaces(data.substring(2, 4)));
        trackIndex = (short) Integer.parseInt(stripSpaces(data.substring(4, 6)));
        playerCount = (short) Integer.parseInt(stripSpaces(data.substring(6, 8)));
        // Player cars are read first because the flags below are stored under those car numbers.
        playerCar[1] = (short) Integer.parseInt(stripSpaces(data.substring(8, 11)));
        playerCar[2] = (short) Integer.parseInt(stripSpaces(data.substring(11, 14)));
        playerCar[3] = (short) Integer.parseInt(stripSpaces(data.substring(14, 17)));
        gearboxType[playerCar[1]] = (short) Integer.parseInt(stripSpaces(data.substring(17, 18)));
        gearboxType[playerCar[2]] = (short) Integer.parseInt(stripSpaces(data.substring(18, 19)));
        gearboxType[playerCar[3]] = (short) Integer.parseInt(stripSpaces(data.substring(19, 20)));
        autoThrottle[playerCar[1]] = (short) Integer.parseInt(stripSpaces(data.substring(20, 21)));
        autoThrottle[playerCar[2]] = (short) Integer.parseInt(stripSpaces(data.substring(21, 22)));
        autoThrottle[playerCar[3]] = (short) Integer.parseInt(stripSpaces(data.substring(22, 23)));
        for (short n = 0; n < carCount; n++) {
            // Car n's points sit at offsets 23 + 3n to 26 + 3n.
            points[n] = (short) Integer.parseInt(stripSpaces(data.substring(23 + n * 3, 23 + (n + 1) * 3)));
        }
    }

    /**
     * Asks for the three keys in turn; each loop starts from KEY_NUM8, a reserved key, so each
     * prompt shows at least once, and a reserved answer brings an error message and a new prompt.
     */
    void redefineKeys() {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        canvas.clearKeys();
        keyAccelerate = Canvas.KEY_NUM8;
        while (isReservedKey(keyAccelerate)) {
            canvas.resetFrame();
            drawWallpaper(imgUiBase + 5);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + 30 - 15, localizedStrings[55], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3, localizedStrings[56], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3 + 20, localizedStrings[43], 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            refreshScreen();
            canvas.waitFrame(130);
            // Reads the current key after the frame wait.
            keyAccelerate = canvas.readKeyCode();
            if (isReservedKey(keyAccelerate)) {
                showMessageWait(localizedStrings[57]);
            }
        }
        canvas.clearKeys();
        keySteerPlus = Canvas.KEY_NUM8;
        while (isReservedKey(keySteerPlus)) {
            canvas.resetFrame();
            drawWallpaper(imgUiBase + 5);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + 30 - 15, localizedStrings[55], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3, localizedStrings[56], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3 + 20, localizedStrings[45], 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            refreshScreen();
            canvas.waitFrame(130);
            keySteerPlus = canvas.readKeyCode();
            if (isReservedKey(keySteerPlus)) {
                showMessageWait(localizedStrings[57]);
            }
        }
        canvas.clearKeys();
        keySteerMinus = Canvas.KEY_NUM8;
        while (isReservedKey(keySteerMinus)) {
            canvas.resetFrame();
            drawWallpaper(imgUiBase + 5);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + 30 - 15, localizedStrings[55], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3, localizedStrings[56], 1);
            canvas.drawText(0, canvas.offsetX + 10, canvas.offsetY + canvas.screenHeight / 3 + 20, localizedStrings[44], 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            refreshScreen();
            canvas.waitFrame(130);
            keySteerMinus = canvas.readKeyCode();
            if (isReservedKey(keySteerMinus)) {
                showMessageWait(localizedStrings[57]);
            }
        }
        canvas.clearKeys();
    }

    // Keys the game itself uses (8, 9, #, *) cannot be redefined
    boolean isReservedKey(int key) {
        return key == Canvas.KEY_NUM8 | key == Canvas.KEY_NUM9 | key == Canvas.KEY_POUND | key == Canvas.KEY_STAR;
    }

    /**
     * Sets up a new or loaded championship, then for each race runs track choice, qualifying,
     * race, points and standings, saving between races when more than one race is planned.
     */
    void runChampionship(boolean newGame) {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        // Clears options and ownership for all cars before choosing.
        for (short n = 0; n < carCount; n++) {
            carCameraMode[n] = 0;
            gearboxType[n] = 0;
            autoThrottle[n] = 0;
        }
        resetBestLaps();
        resetAllCars();
        for (short n = 0; n < carCount; n++) {
            controlFlag[n] = 0;
            playerNumber[n] = controlFlag[n];
        }
        int loaded = 0;
        if (!newGame) {
            // Load path: 0 from saveLoadMenu cancels back to the menu.
            loaded = saveLoadMenu(false, localizedStrings[79]);
            if (loaded == 0) {
                return;
            }
        }
        if (loaded == 1) {
            // Restored playerCar values mark the human cars.
            for (int player = 1; player <= playerCount; player++) {
                controlFlag[playerCar[player]] = (short) player;
                playerNumber[playerCar[player]] = (short) player;
            }
        } else {
            raceCount = selectRaceType();
            if (raceCount == -1) {
                return;
            }
            // Frees the loading image; runGameLoop reloads it after this call returns.
            canvas.images[imgUiBase + 2] = null;
            System.gc();
            clearPoints();
            for (int player = 1; player <= playerCount; player++) {
                // Each choice sets playerNumber at once, so selectCar for the next player skips
                // that car; -10000 means # was pressed.
                short chosen = selectCar(player, localizedStrings[24] + " " + player);
                if (chosen == -10000) {
                    return;
                }
                playerCar[player] = chosen;
                controlFlag[playerCar[player]] = (short) player;
                playerNumber[playerCar[player]] = (short) player;
                gearboxType[playerCar[player]] = gearOption;
                autoThrottle[playerCar[player]] = throttleOption;
            }
            trackIndex = 0;
            // Three-race mode starts from a random track.
            if (raceCount == 3) {
                trackIndex = canvas.random(4L);
            }
            racesDone = 0;
        }
        while (racesDone < raceCount) {
            // Computer power for the race; updateAiBoost replaces it once frames are drawn.
            aiBoost = (short) (3 + canvas.wrap(raceCount, 1));
            // Phase 0 makes the first standings use string 5 as its title.
            sessionPhase = 0;
            weather = (short) canvas.random(3L);
            // Tracks can be browsed only in single-race mode; otherwise trackIndex stays as set.
            if (selectTrack(raceCount == 1) == -10000) {
                return;
            }
            resetAllCars();
            showStandings(trackName + ":" + localizedStrings[5 + sessionPhase]);
            sessionName = localizedStrings[5 + sessionPhase];
            // Qualifying: one lap per player.
            raceLaps = 1;
            sessionPhase = 1;
            resetBestLaps();
            currentPlayer = 1;
            // Qualifying: the players drive one after another
            while (currentPlayer <= playerCount) {
                // Each player qualifies from a fresh start; bestLap survives because resetBestLaps
                // ran before the loop.
                resetAllCars();
                viewedCar = playerCar[currentPlayer];
                // resetAllCars cleared controlFlag, so only this player's car reads keys, and
                // runRace marks the other human cars finished.
                controlFlag[playerCar[currentPlayer]] = playerNumber[playerCar[currentPlayer]];
                if (runRace() == -10000) {
                    return;
                }
                currentPlayer++;
            }
            // rankByBestLap writes the grid into carRank before resetAllCars reads it back as
            // startGrid. Swapping these two calls would start the race from the default order.
            rankByBestLap();
            showStandings(trackName + ":" + localizedStrings[5 + sessionPhase]);
            sessionName = localizedStrings[5 + sessionPhase];
            // Race length grows with players: two players race 6 laps.
            raceLaps = (short) (4 + playerCount);
            sessionPhase = 2;
            // The race starts viewing the best qualified player.
            currentPlayer = (short) bestPlacedPlayer();
            resetAllCars();
            resetBestLaps();
            viewedCar = playerCar[currentPlayer];
            controlFlag[playerCar[currentPlayer]] = playerNumber[playerCar[currentPlayer]];
            if (runRace() == -10000) {
                return;
            }
            showStandings(trackName + ":" + localizedStrings[5 + sessionPhase]);
            sessionName = localizedStrings[5 + sessionPhase];
            // awardPoints reads the finishing order from carAtRank before rankByPoints
            // overwrites it with the points table. The race podium is shown in between, so it
            // still sees the race result.
            awardPoints();
            showPodium(trackName + " : " + localizedStrings[50], 3);
            rankByPoints();
            sessionPhase = 3;
            showStandings(localizedStrings[5 + sessionPhase]);
            sessionName = localizedStrings[5 + sessionPhase];
            racesDone++;
            // Three-race mode jumps ahead by 1 plus a random step, wrapped to trackCount; other
            // modes take the next track.
            if (raceCount == 3) {
                trackIndex = canvas.wrap(trackIndex + 1 + canvas.random(6L), trackCount);
            } else {
                trackIndex++;
            }
            // racesDone is at least 1 here, so saving depends on raceCount above 1.
            if (racesDone > 0 & raceCount > 1) {
                saveLoadMenu(true, localizedStrings[78]);
            }
        }
        // Final podium shows the points leader from the last rankByPoints.
        showPodium(localizedStrings[49] + " " + localizedStrings[48], 1);
    }

    /**
     * Picks the lowest carRank among human cars, which is the best rank from the last ranking
     * call.
     */
    int bestPlacedPlayer() {
        short best = 100;
        for (int n = 0; n < carCount; n++) {
            if (carRank[n] < best & playerNumber[n] != 0) {
                best = carRank[n];
            }
        }
        // carAtRank maps the best rank back to a car and playerOfCar maps that to its player.
        return playerOfCar(carAtRank[best]);
    }

    /**
     * Player number driving car, or 1 when no player owns it.
     */
    int playerOfCar(short car) {
        for (short player = 1; player <= playerCount; player++) {
            if (playerCar[player] == car) {
                return player;
            }
        }
        return 1;
    }

    void clearPoints() {
        for (short n = 0; n < carCount; n++) {
            points[n] = 0;
        }
    }

    /**
     * Starts at 500000 ms so a first completed lap under that becomes best; cars without a lap
     * keep it and rank behind.
     */
    void resetBestLaps() {
        for (short n = 0; n < carCount; n++) {
            bestLap[n] = 500000L;
        }
    }

    /**
     * carAtRank[rank] is the car holding that rank. Ranks 1 to 8 score 10, 8, 6, 5, 4, 3, 2 and
     * 1.
     */
    void awardPoints() {
        points[carAtRank[1]] += 10;
        points[carAtRank[2]] += 8;
        points[carAtRank[3]] += 6;
        points[carAtRank[4]] += 5;
        points[carAtRank[5]] += 4;
        points[carAtRank[6]] += 3;
        points[carAtRank[7]] += 2;
        // Ranks 9 and 10 score nothing.
        points[carAtRank[8]]++;
    }

    /**
     * Records are 80000 ms plus a random amount, shown by formatTime as 01:20:00 or later; the
     * preview car is n % 10.
     */
    void generateTrackRecords() {
        for (int n = 0; n < trackCount; n++) {
            trackRecords[n] = 80000 + canvas.random(10000L);
            previewCar[n] = (short) (n % 10);
        }
    }

    /**
     * Scans from carCount - 1 down and returns the first slot holding 0, or 0 when none is free.
     */
    short freePitSlot() {
        for (short n = (short) (carCount - 1); n >= 0; n--) {
            if (pitSlots[n] == 0) {
                return n;
            }
        }
        return 0;
    }

    /**
     * Resets every car, then frees all pit slots.
     */
    void resetAllCars() {
        for (short n = 0; n < carCount; n++) {
            resetCarState(n);
        }
        for (short n = 0; n < carCount; n++) {
            pitSlots[n] = 0;
        }
    }

    /**
     * Runs one session until the human cars finish or # is pressed; returns 1 or -10000.
     */
    int runRace() {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        System.gc();
        // Camera position and mode start at the viewed car.
        cameraX = carX[viewedCar];
        cameraZ = carZ[viewedCar];
        cameraMode = this.carCameraMode[viewedCar];
        raceOver = false;
        raceStarted = 0;
        playerSwitchTimer = 0;
        startLightTimer = 0;
        lapMessageTimer = 0;
        // Shows the car card for the first 50 frames.
        carInfoTimer = 50;
        turnTimer = 1000;
        finishCounter = 0;
        int frame = 0;
        savedCameraMode = cameraMode;
        while (!raceOver) {
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            horizonLine = (short) (canvas.horizonY + (this.horizonShake >> canvas.fixedShift));
            canvas.graphics.setColor(skyColor);
            // Sky fills from the top down to the horizon.
            canvas.fillRect(canvas.offsetX, canvas.offsetY, canvas.screenWidth, horizonLine);
            // Order matters: positions are ranked before collisions so only current neighbours are
            // tested, then cars move, then the road is drawn from the new state.
            updatePositions();
            if (sessionPhase == 2) {
                resolveCollisions();
            }
            for (short car = 0; car < carCount; car++) {
                // In qualifying only the current player's car and the computer cars move
                if (sessionPhase != 1 | sessionPhase == 1 & playerNumber[car] == 0
                        | sessionPhase == 1 & car == playerCar[currentPlayer]) {
                    updateCar(car);
                    advanceSegment(car);
                } else {
                    // Human cars not running this qualifying turn count as finished.
                    finished[car] = 1;
                }
            }
            // frameReady goes false after the finish message, which stops drawing.
            if (canvas.frameReady) {
                drawRoad(viewedCar);
                drawMiniMap(viewedCar);
                if (weather > 1) {
                    drawRain(viewedCar);
                }
                drawHud(viewedCar);
                updateAiBoost();
            }
            if (startLightTimer < 220) {
                startLightTimer += 4;
            }
            // Key 8 cycles the viewed car in the race; carInfoTimer below 40 limits this to one
            // change per 10 frames.
            if (canvas.isKeyDown(Canvas.KEY_NUM8) & carInfoTimer < 40 & sessionPhase != 1) {
                viewedCar++;
                carInfoTimer = 50;
                if (viewedCar > carCount - 1) {
                    viewedCar = 0;
                }
                cameraX = carX[viewedCar];
                cameraZ = carZ[viewedCar];
                cameraMode = this.carCameraMode[viewedCar];
            }
            if (this.cameraKeyDelay > 0) {
                this.cameraKeyDelay--;
            }
            // Pause: the lap clocks move forward by the paused time so lapTime does not count it.
            if (canvas.isKeyDown(Canvas.KEY_STAR)) {
                canvas.clearKeys();
                long pauseStart = System.currentTimeMillis();
                showMessageWait(localizedStrings[42]);
                long pausedTime = System.currentTimeMillis() - pauseStart;
                for (short car = 0; car < carCount; car++) {
                    lapStart[car] += pausedTime;
                }
            }
            // These timers step one toward 0 from either sign.
            if (lapMessageTimer != 0) {
                lapMessageTimer -= canvas.sign(lapMessageTimer);
            }
            if (playerSwitchTimer != 0) {
                playerSwitchTimer -= canvas.sign(playerSwitchTimer);
            }
            if (carInfoTimer > 0) {
                carInfoTimer--;
            }
            // turnTimer counts only in a multiplayer race; at 100 the warning starts, and at 0,
            // once started, control passes to the next player.
            if (turnTimer > 0) {
                if (sessionPhase == 2 & playerCount > 1) {
                    turnTimer--;
                }
                if (turnTimer == 100) {
                    playerSwitchTimer = -50;
                }
            } else if (raceStarted == 10 & sessionPhase == 2) {
                switchPlayer();
            }
            // Engine sound is updated on one frame in three.
            if (frame == 0 & finishCounter < 100) {
                updateEngineSound(viewedCar);
            }
            if (++frame > 2) {
                frame = 0;
            }
            // Both checks run each frame; when humansFinished returns true it also sets
            // controlFlag to 1 for all cars.
            if (playersFinished() | humansFinished()) {
                finishCounter++;
                // After 100 frames sound stops, the message shows once at exactly 100, and the
                // session ends once humansFinished holds.
                if (finishCounter >= 100) {
                    canvas.stopSound(1);
                    canvas.stopSound(2);
                    if (finishCounter == 100) {
                        showMessage(localizedStrings[85]);
                    }
                    canvas.frameReady = false;
                    if (humansFinished()) {
                        raceOver = true;
                    }
                }
            }
            // Key 9 cycles the camera 0, 1, 2 outside the pit zone.
            if (canvas.isKeyDown(Canvas.KEY_NUM9) & this.cameraKeyDelay < 1 & !pitZone[viewedCar]) {
                this.cameraKeyDelay = 10;
                cameraMode++;
                if (cameraMode > 2) {
                    cameraMode = 0;
                }
                this.carCameraMode[viewedCar] = cameraMode;
            }
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.clearKeys();
                canvas.stopSound(1);
                canvas.stopSound(2);
                return -10000;
            }
            // After 100 finish frames the loop no longer presents or waits.
            if (finishCounter < 100) {
                refreshScreen();
                canvas.waitFrame(130);
            }
        }
        // Restores the camera mode saved at the start or at the finish.
        canvas.stopSound(1);
        canvas.stopSound(2);
        cameraMode = savedCameraMode;
        canvas.clearKeys();
        return 1;
    }

    /**
     * Frees the minimap and background images loaded for a track.
     */
    void freeTrackImages() {
        canvas.images[imgCockpitBase + 32] = null;
        canvas.images[imgCockpitBase + 10] = null;
        System.gc();
    }

    /**
     * Only the viewed car plays engine sound; throttleOn records the id so updateEngineSound can
     * avoid restarting it.
     */
    void setEngineSound(short car, short sound, short loop) {
        if (car == viewedCar) {
            throttleOn[car] = sound;
            canvas.playSound(throttleOn[car], 100, 100, loop);
        }
    }

    /**
     * Compares rpm with the gauge value: rising revs start sound 1 unless it plays, falling revs
     * on three calls in a row switch sound 1 or 3 to sound 2, and flat revs reset the count.
     */
    void updateEngineSound(short car) {
        // rpm 5000 with rpmDisplay 4800 gives a trend of 100, rising.
        int rpmTrend = (rpm[car] - rpmDisplay[car]) / 2;
        // No change while shiftDelay runs after a shift.
        if (shiftDelay[car] <= 0) {
            if (rpmTrend < 0) {
                downshiftCount[car]++;
                if (downshiftCount[car] > 2 && throttleOn[car] != 0) {
                    if (throttleOn[car] == 1) {
                        setEngineSound(car, (short) 2, (short) 1);
                    } else if (throttleOn[car] != 2) {
                        if (throttleOn[car] == 3) {
                            setEngineSound(car, (short) 2, (short) 1);
                        } else if (throttleOn[car] == 4) {}
                    }
                }
            }
            if (rpmTrend > 0) {
                downshiftCount[car] = 0;
                if (throttleOn[car] == 0) {
                    setEngineSound(car, (short) 1, (short) 1);
                } else if (throttleOn[car] != 1) {
                    if (throttleOn[car] == 2) {
                        setEngineSound(car, (short) 1, (short) 1);
                    } else if (throttleOn[car] != 3 && throttleOn[car] == 4) {
                        setEngineSound(car, (short) 1, (short) 1);
                    }
                }
            }
            if (rpmTrend == 0) {
                downshiftCount[car] = 0;
                if (throttleOn[car] == 0 || speedDelta[car] < 5) {}
            }
        }
    }

    // Sets the computer cars' power from the position of the leading player
    void updateAiBoost() {
        for (short position = 1; position <= carCount; position++) {
            if (playerNumber[carAtPosition[position]] != 0) {
                // Positions 1 and 2 give 1 + 2 = 3, positions 3 to 6 give 2 and positions 7 to 10
                // give 1.
                aiBoost = (short) (1 + (10 - position >> 2));
                return;
            }
        }
    }

    boolean allFinished() {
        for (int n = 0; n < carCount; n++) {
            if (finished[n] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every car with controlFlag 0 has finished; it then sets controlFlag to 1 for all
     * cars.
     */
    boolean humansFinished() {
        for (int n = 0; n < carCount; n++) {
            if (controlFlag[n] == 0 && finished[n] != 1) {
                return false;
            }
        }
        for (int n = 0; n < carCount; n++) {
            controlFlag[n] = 1;
        }
        return true;
    }

    /**
     * True when every car owned by a player has finished.
     */
    boolean playersFinished() {
        for (int n = 0; n < carCount; n++) {
            if (playerNumber[n] != 0 && finished[n] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the current track rotating on screen with its record and preview car until fire;
     * returns trackIndex, or -10000 on #.
     */
    int selectTrack(boolean selectable) {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        showMessage(localizedStrings[85]);
        // Record times are regenerated each time this screen opens.
        generateTrackRecords();
        // Projection setup for the rotating preview.
        canvas.cameraX = 0;
        canvas.cameraY = 1000;
        canvas.cameraZ = -1000;
        canvas.projectionScale = 1000;
        canvas.verticalScale = 1000;
        canvas.depthFactor = 48;
        canvas.depthOffset = 9500;
        canvas.horizonX = (short) (canvas.offsetX - 1 + (canvas.screenWidth >> 1));
        canvas.horizonY = (short) (canvas.bottomY - 5 - 64);
        trackName = localizedStrings[61 + trackIndex];
        loadTrack(trackName);
        String title = trackName;
        short angle = 0;
        short previewPiece = 0;
        int done = 0;
        canvas.resetFrame();
        canvas.frameReady = true;
        while (done == 0) {
            // Unregistered play is locked to track 0.
            boolean locked = registered == 0 & trackIndex > 0;
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.releaseKey(Canvas.KEY_POUND);
                return -10000;
            }
            if (canvas.isFirePressed() & !locked) {
                done = 1;
                canvas.clearKeys();
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY + 10, canvas.screenWidth, canvas.screenHeight - 5);
            canvas.graphics.setColor(255, 255, 255);
            canvas.drawRect(canvas.offsetX + 9, canvas.offsetY + 14, 11, 11);
            // Weather icon: image 50, 51 or 52 for weather 0 to 2.
            canvas.drawImage(imgCockpitBase + 50 + weather, canvas.offsetX + 10, canvas.offsetY + 15);
            viewAngle = 0;
            // Rotates the preview 10 degrees per frame.
            angle += 10;
            if (angle > 360) {
                angle = 0;
            }
            // The preview uses a higher horizon; it is set back before the card is drawn.
            canvas.horizonY = (short) (canvas.offsetY + (canvas.screenHeight >> 2));
            // The highlighted piece moves one per frame and wraps.
            previewPiece++;
            if (previewPiece >= pieceCount) {
                previewPiece = 0;
            }
            if (canvas.frameReady) {
                drawTrackPreview(angle, previewPiece);
            }
            canvas.horizonY = (short) (-5 + (canvas.screenHeight >> 1));
            short cardCar = previewCar[trackIndex];
            int cardY = canvas.bottomY - 22;
            drawCarCard(cardCar, (canvas.screenWidth - 100 >> 1) + canvas.offsetX, cardY);
            canvas.drawText(0, canvas.screenWidth - 10, canvas.offsetY + 15, "" + formatTime(trackRecords[trackIndex]), -1);
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 10, canvas.rightX - 10, canvas.offsetY + 10);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            canvas.drawText(0, canvas.offsetX + 10, 0, title, 1);
            // Browsing reloads the track map and minimap for the new index, wrapping at both ends.
            if (selectable) {
                if (canvas.isUpPressed() | canvas.isLeftPressed()) {
                    canvas.clearKeys();
                    trackIndex--;
                    if (trackIndex < 0) {
                        trackIndex = trackCount - 1;
                    }
                    showMessage(localizedStrings[85]);
                    trackName = localizedStrings[61 + trackIndex];
                    loadTrack(trackName);
                    title = trackName;
                    canvas.resetFrame();
                    canvas.frameReady = true;
                }
                if (canvas.isDownPressed() | canvas.isRightPressed()) {
                    canvas.clearKeys();
                    trackIndex++;
                    if (trackIndex >= trackCount) {
                        trackIndex = 0;
                    }
                    showMessage(localizedStrings[85]);
                    trackName = localizedStrings[61 + trackIndex];
                    loadTrack(trackName);
                    title = trackName;
                    canvas.resetFrame();
                    canvas.frameReady = true;
                }
            }
            if (blinkCounter > 5 & locked) {
                canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1) - 5,
                        localizedStrings[46], 0);
            }
            canvas.presentFrame();
            canvas.waitFrame(130);
        }
        // Any weather above 0 replaces the map's sky colour.
        if (weather > 0) {
            skyColor = 5263472;
        }
        // Loads the minimap image and the two background images for the race.
        canvas.loadImage(imgCockpitBase + 32, "/pics/" + trackImageName);
        canvas.loadImage(imgCockpitBase + 10, "/pics/road_01/fondo_02");
        canvas.loadImage(imgCockpitBase + 11, "/pics/road_01/back");
        canvas.clearKeys();
        return trackIndex;
    }

    /**
     * Scrolls the cards up 2 pixels per frame from mid screen until scrollY reaches 20 - 10 * 47 =
     * -450, or until fire; a 160-pixel screen starts at 80 and scrolls for 265 frames.
     */
    void showStandings(String title) {
        int scrollY = canvas.screenHeight / 2;
        int rowStep = 47;
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        int done = 0;
        while (done == 0) {
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            if (canvas.isFirePressed()) {
                done = 1;
                canvas.clearKeys();
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY + 10, canvas.screenWidth, canvas.screenHeight - 15);
            if (scrollY > 20 - rowStep * 10) {
                scrollY -= 2;
            } else {
                done = 1;
            }
            for (int position = 1; position <= carCount; position++) {
                int cardX = canvas.screenWidth - 100 >> 1;
                // carAtRank maps rank to car, so the rows follow the last ranking.
                short car = carAtRank[position];
                int cardY = rowStep * position + scrollY;
                // Only cards on screen are drawn.
                if (cardY < canvas.screenHeight + 15 & cardY > 0) {
                    // Human cars blink.
                    if (blinkCounter > 5 || playerNumber[car] == 0) {
                        drawCarCard(car, cardX, cardY);
                    }
                    // Qualifying and race rows show best lap; standings rows show points.
                    if (sessionPhase == 1) {
                        canvas.drawText(0, cardX + canvas.offsetX + 40, cardY - 25,
                                localizedStrings[4] + ": " + formatTime(bestLap[car]), 0);
                    }
                    if (sessionPhase == 2) {
                        canvas.drawText(0, cardX + canvas.offsetX + 40, cardY - 25,
                                localizedStrings[4] + ": " + formatTime(bestLap[car]), 0);
                    }
                    if (sessionPhase == 3) {
                        canvas.drawText(0, cardX + canvas.offsetX + 40, cardY - 25,
                                localizedStrings[11] + ": " + points[car], 0);
                        canvas.graphics.setColor(240, 230, 0);
                    } else {
                        canvas.graphics.setColor(240, 100, 0);
                    }
                    canvas.fillRect(cardX + canvas.offsetX + 87, cardY - 15, 13, 13);
                    canvas.drawText(1, cardX + canvas.offsetX + 94, cardY - 14, "" + position, 0);
                }
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
            canvas.drawText(0, canvas.offsetX + 10, 0, title, 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 10, canvas.rightX - 10, canvas.offsetY + 10);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            canvas.presentFrame();
            canvas.waitFrame(130);
        }
        canvas.clearKeys();
    }

    /**
     * Shows the top places cards scrolling to stopY: 35 for one place, -17 for two and -20 for
     * three, then waits for fire.
     */
    void showPodium(String title, int places) {
        int scrollY = canvas.screenHeight / 2;
        int rowStep = 35;
        int stopY = 0;
        if (places == 1) {
            stopY = rowStep * (2 - places);
        }
        if (places == 2) {
            stopY = rowStep * (2 - places) - rowStep / 2;
        }
        if (places == 3) {
            stopY = rowStep * (3 - places) - rowStep + 15;
        }
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        System.gc();
        int done = 0;
        while (done == 0) {
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            drawWallpaper(imgUiBase + 5);
            if (canvas.isFirePressed()) {
                done = 1;
                canvas.clearKeys();
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY + 12, canvas.screenWidth, canvas.screenHeight - 12);
            if (scrollY > stopY) {
                scrollY -= 2;
            }
            for (int position = 1; position <= places; position++) {
                // Cards are staggered sideways by 8 pixels times canvas.wrap(position + 1, 2).
                int cardX = (canvas.screenWidth - 100 >> 1) + (canvas.wrap(position + 1, 2) << 3);
                short car = carAtRank[position];
                int cardY = rowStep * position + scrollY;
                if (blinkCounter > 5 || playerNumber[car] == 0) {
                    drawCarCard(car, cardX, cardY);
                }
                // Points are shown at the card's right.
                canvas.drawText(0, cardX + canvas.offsetX + 110, cardY - 12, "pts.:" + points[car], -1);
                if (places == 1) {
                    canvas.graphics.setColor(0, 190, 200);
                } else {
                    canvas.graphics.setColor(100, 100, 200);
                }
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
            canvas.drawText(0, canvas.offsetX + 5, canvas.offsetY + 1, title, 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            refreshScreen();
            canvas.waitFrame(130);
        }
        canvas.clearKeys();
    }

    void drawCardBackground(int x, int y) {
        canvas.graphics.setColor(40, 40, 150);
        canvas.fillRect(x, y, 100, 15);
        canvas.graphics.setColor(240, 240, 240);
        canvas.drawRect(x, y, 100, 15);
    }

    /**
     * Draws a 100 by 15 card with the team marker, the icon from the team block at carIconOffset,
     * and the car and driver names.
     */
    void drawCarCard(int car, int x, int y) {
        short spriteBase = (short) (30 * teamIndex[car]);
        drawCardBackground(x, y);
        drawCarMarker(teamIndex[car], x + 70, y + 5);
        canvas.graphics.setColor(255, 255, 255);
        canvas.drawRect(x + 4, y - 11, 16, 19);
        canvas.drawImage(imgCarBase + spriteBase + carIconOffset[car], x + 5, y - 10);
        canvas.drawText(0, x + 25, y - 12, "" + carName[car], 1);
        canvas.drawText(0, x + 25, y + 2, "" + driverName[car], 1);
    }

    /**
     * Lets one player pick a free car and the gearbox and throttle options; returns the car or
     * -10000 on #.
     */
    short selectCar(int player, String title) {
        fadeScreen(0, 0, 0);
        canvas.resetFrame();
        System.gc();
        int done = 0;
        gearOption = 0;
        throttleOption = 0;
        int car = 0;
        // Skips cars another player has already chosen
        while (playerNumber[car] != 0) {
            car++;
            if (car > carCount - 1) {
                car = 0;
            }
        }
        while (done == 0) {
            blinkCounter += 2;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            // Unregistered play is locked to car 0.
            boolean locked = registered == 0 & car > 0;
            drawWallpaper(imgUiBase + 5);
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.releaseKey(Canvas.KEY_POUND);
                return -10000;
            }
            if (canvas.isFirePressed() & !locked) {
                done = 1;
                canvas.clearKeys();
            }
            // Up or down cycles the (gear, throttle) options (0,0), (1,0), (0,1), (1,1) and back.
            if (canvas.isUpPressed() | canvas.isDownPressed()) {
                canvas.clearKeys();
                if (gearOption == 1 & throttleOption == 1) {
                    gearOption = 0;
                    throttleOption = 0;
                } else if (gearOption == 0 & throttleOption == 1) {
                    gearOption = 1;
                    throttleOption = 1;
                } else if (gearOption == 0 & throttleOption == 0) {
                    gearOption = 1;
                    throttleOption = 0;
                } else if (gearOption == 1 & throttleOption == 0) {
                    gearOption = 0;
                    throttleOption = 1;
                }
            }
            if (canvas.isLeftPressed()) {
                canvas.clearKeys();
                // Left and right wrap and skip cars owned by a player.
                if (--car < 0) {
                    car = carCount - 1;
                }
                while (playerNumber[car] != 0) {
                    if (--car < 0) {
                        car = carCount - 1;
                    }
                }
            }
            if (canvas.isRightPressed()) {
                canvas.clearKeys();
                car++;
                if (car > carCount - 1) {
                    car = 0;
                }
                while (playerNumber[car] != 0) {
                    car++;
                    if (car > carCount - 1) {
                        car = 0;
                    }
                }
            }
            canvas.setClip(canvas.offsetX, canvas.offsetY + 12, canvas.screenWidth, canvas.screenHeight - 12);
            drawCockpitPreview(car);
            canvas.setClip(canvas.offsetX, canvas.offsetY + 12, canvas.screenWidth, canvas.screenHeight - 12);
            int cardX = canvas.screenWidth - 100 >> 1;
            int cardY = canvas.offsetY + 90;
            drawCarCard(car, cardX + canvas.offsetX, cardY - 45);
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
            canvas.drawText(0, canvas.offsetX + 5, canvas.offsetY + 1, title, 1);
            canvas.graphics.setColor(200, 190, 0);
            canvas.drawLine(canvas.offsetX + 10, canvas.offsetY + 12, canvas.rightX - 10, canvas.offsetY + 12);
            canvas.drawLine(canvas.offsetX + 10, canvas.bottomY - 5, canvas.rightX - 10, canvas.bottomY - 5);
            if (blinkCounter > 5 & registered == 0) {
                canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 20, localizedStrings[54], 0);
            }
            if (blinkCounter > 5 & locked) {
                canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.screenHeight >> 1, localizedStrings[46], 0);
            }
            // Option texts come from strings 84 - throttleOption and 82 - gearOption.
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 50, localizedStrings[84 - throttleOption], 0);
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 40, localizedStrings[82 - gearOption], 0);
            refreshScreen();
            canvas.waitFrame(130);
        }
        canvas.clearKeys();
        return (short) car;
    }

    // Ranks the cars by their place on the track
    void updatePositions() {
        // Position is 1 plus the number of cars further along carZ; carAtPosition is the
        // inverse.
        for (int n = 0; n < carCount; n++) {
            racePosition[n] = 1;
        }
        for (int n = 0; n < carCount; n++) {
            for (int other = 0; other < carCount; other++) {
                // Strict comparison: cars at equal carZ share a position, as at the qualifying
                // start.
                if (n != other && carZ[n] < carZ[other]) {
                    racePosition[n]++;
                }
            }
        }
        for (int n = 0; n < carCount; n++) {
            carAtPosition[racePosition[n]] = (short) n;
        }
        // End entry at carCount + 1, which is why carAtPosition has 12 entries for 10 cars.
        carAtPosition[carCount + 1] = (short) (carCount + 1);
    }

    /**
     * Selection ranking: each pass takes the highest points not above the last taken and not yet
     * ranked, so points 10, 8, 8 give ranks 1, 2, 3 with the lower car index first among equals.
     */
    void rankByPoints() {
        for (int n = 0; n < carCount; n++) {
            carRank[n] = 0;
        }
        short limit = 1000;
        int best = 0;
        for (short rank = 1; rank <= carCount; rank++) {
            short bestPoints = -1;
            for (int n = 0; n < carCount; n++) {
                if (points[n] > bestPoints & points[n] <= limit & carRank[n] == 0) {
                    best = n;
                    bestPoints = points[best];
                }
            }
            carRank[best] = rank;
            // limit lets the next pass take an equal score.
            limit = bestPoints;
        }
        for (int n = 0; n < carCount; n++) {
            carAtRank[carRank[n]] = (short) n;
        }
    }

    /**
     * Rank is 1 plus the number of cars with a strictly lower bestLap; equal times share a rank.
     */
    void rankByBestLap() {
        for (int n = 0; n < carCount; n++) {
            carRank[n] = 1;
        }
        for (int n = 0; n < carCount; n++) {
            for (int other = 0; other < carCount; other++) {
                if (n != other && bestLap[n] > bestLap[other]) {
                    carRank[n]++;
                }
            }
        }
        for (int n = 0; n < carCount; n++) {
            carAtRank[carRank[n]] = (short) n;
        }
    }

    /**
     * Only neighbours in position order are tested, from (1, 2) to (carCount - 1, carCount). Cars
     * two places apart never touch directly.
     */
    void resolveCollisions() {
        for (short position = 1; position < carCount; position++) {
            collideCars(carAtPosition[position], carAtPosition[position + 1]);
        }
    }

    /**
     * Called by drawRoad from the farthest slot to the nearest; draws car when the slot reaches
     * its distance and returns true to let drawRoad try nextDrawCar at the same slot, false to
     * wait for a nearer slot.
     */
    boolean drawCar(short car, short segment) {
        // A car already drawn this frame returns at once.
        if (drawState[car] == 2) {
            return true;
        }
        int distance = 0;
        int depthOffset = 0;
        int sizeOffset = 0;
        if (cameraMode == 0) {
            depthOffset = 3000;
            sizeOffset = 1;
            // Gap ahead of the viewer wrapped to trackLength and scaled by the view angle's
            // cosine; modes differ in depth offset and size bias, and mode 1 measures from the
            // eased cameraZ.
            distance = canvas.wrap(carZ[car] - carZ[viewedCar], (int) trackLength) * canvas.cos(this.viewAngle) >> 7;
        }
        if (cameraMode == 1) {
            depthOffset = 3500;
            sizeOffset = 2;
            distance = canvas.wrap(carZ[car] - cameraZ, (int) trackLength) * canvas.cos(this.viewAngle) >> 7;
        }
        if (cameraMode == 2) {
            depthOffset = 2000;
            sizeOffset = 1;
            distance = canvas.wrap(carZ[car] - carZ[viewedCar], (int) trackLength) * canvas.cos(this.viewAngle) >> 7;
        }
        drawState[car] = 1;
        // In range means 0 to (40 * (maxSegment - 1)) squared, 78400 when maxSegment is 8; in
        // qualifying only the running car is drawn.
        if (distance >= 0 && distance <= 40 * (maxSegment - 1) * 40 * (maxSegment - 1)
                && (sessionPhase != 1 || car == playerCar[currentPlayer])) {
            // A car still further away than this segment is drawn later
            if (distance + 1000 < segment * 40 * segment * 40) {
                // A car at distance 20000 waits at slot 8, where the bound is 102400, and is drawn
                // at slot 3, the first bound at or below 21000 (14400).
                return false;
            }
            // In modes 0 and 2 the viewed car's sprite is skipped; drawHud draws the cockpit
            // instead.
            boolean visible = cameraMode != 2 && cameraMode != 0 || car != viewedCar;
            if (visible) {
                // Wheel bounce shrinks with distance: at distance 0 the lift is scaled by 8/5.
                short liftLeft = (short) ((leftWheelLift[car] << 3) / (distance / 100 + 5));
                short liftRight = (short) ((rightWheelLift[car] << 3) / (distance / 100 + 5));
                short liftMid = (short) (liftLeft + liftRight >> 1);
                short angle = this.viewAngle;
                // The viewed car is drawn straight, without the view yaw.
                if (viewedCar == car) {
                    angle = 0;
                }
                short tilt = (short) (steerVelocity[car] >> 3);
                // Rear wheel pair drawn 1500 further back, only while closer than 16000.
                int rearDepth = distance + 1500 + depthOffset;
                if (rearDepth < 16000) {
                    short sprite = teamIndex[car];
                    // Size step from distance, clamped 2 to 4: mode 0 at 6000 gives 2 and the
                    // team's near body; at 10000 it gives 3 and the shared far body of block 9.
                    short size = (short) ((distance + 500) / 4000 + sizeOffset);
                    if (size > 4) {
                        size = 4;
                    }
                    if (size < 2) {
                        size = 2;
                    }
                    if (size > 2) {
                        sprite = 9;
                    }
                    int depthStep = rearDepth >> 6;
                    // Bend grows with the square of depth / 64 and uses the road's curve sum at
                    // segment + 1, so the car sits on the same curve as the road.
                    int bend = depthStep * (depthStep >> 1);
                    int bendX = bend * curveOffsetX[segment + 1] >> 8 >> 7;
                    int bendY = bend * curveOffsetY[segment + 1] >> 8 >> 7;
                    canvas.project(carX[car] + bendX - (tilt >> 1), 50 + bendY + liftMid, rearDepth, angle, viewRoll);
                    screenX = canvas.projected[0];
                    screenY = (short) (canvas.offsetY + canvas.projected[1]);
                    short bodyImage = (short) (imgCarBase + sprite * 30 + size + 15);
                    short wheelImage = (short) (imgCarBase + size);
                    canvas.drawImageCentered(wheelImage, screenX - (canvas.imageWidth(bodyImage) >> 1),
                            screenY - (canvas.imageHeight(wheelImage) >> 2) - liftLeft);
                    canvas.drawImageCentered(wheelImage, screenX + (canvas.imageWidth(bodyImage) >> 1),
                            screenY - (canvas.imageHeight(wheelImage) >> 2) - liftRight);
                }
                int depth = distance + depthOffset;
                short sprite = teamIndex[car];
                short size = (short) ((distance + 500) / 4000 + sizeOffset);
                if (size > 4) {
                    size = 4;
                }
                if (size < 2) {
                    size = 2;
                }
                if (size > 2) {
                    sprite = 9;
                }
                int depthStep = depth >> 6;
                int bend = depthStep * (depthStep >> 1);
                int bendX = bend * curveOffsetX[segment + 1] >> 8 >> 7;
                int bendY = bend * curveOffsetY[segment + 1] >> 8 >> 7;
                canvas.project(carX[car] + bendX + (tilt >> 2), 50 + bendY + liftMid, depth, angle, viewRoll);
                screenX = canvas.projected[0];
                screenY = (short) (canvas.offsetY + canvas.projected[1]);
                short bodyImage = (short) (imgCarBase + sprite * 30 + size + 15);
                short wheelImage = (short) (imgCarBase + size);
                canvas.drawImage(bodyImage, screenX - (canvas.imageWidth(bodyImage) >> 1),
                        screenY - canvas.imageHeight(bodyImage) * 4 / 5 - liftMid);
                canvas.drawImage(wheelImage, screenX - (canvas.imageWidth(bodyImage) >> 1) - canvas.imageWidth(wheelImage),
                        screenY - canvas.imageHeight(wheelImage) * 8 / 11 - liftLeft);
                canvas.drawImage(wheelImage, screenX + (canvas.imageWidth(bodyImage) >> 1),
                        screenY - canvas.imageHeight(wheelImage) * 8 / 11 - liftRight);
                // Other human cars carry a player label.
                if (playerNumber[car] > 0 & car != viewedCar) {
                    canvas.drawText(0, screenX, screenY - (canvas.imageHeight(wheelImage) << 1), "" + playerNumber[car] + "up", 0);
                }
                if (weather > 0) {
                    // blinkCounter >> 2 runs 0, 0, 1, 1, 2, 2 through its cycle, so lights blink
                    // for cars 0 to 3, 4 to 7 and 8 to 10 in turn.
                    if (blinkCounter >> 2 == car >> 2) {
                        canvas.graphics.setColor(255, 0, 0);
                        canvas.fillRect(screenX, screenY - liftMid - (canvas.imageHeight(bodyImage) >> 2), 2, 3);
                    }
                    if (speedDelta[car] > 5 & weather > 1) {
                        canvas.drawImageCentered(imgCockpitBase + 16, screenX - (canvas.imageWidth(bodyImage) >> 1), screenY);
                        canvas.drawImageCentered(imgCockpitBase + 16, screenX + (canvas.imageWidth(bodyImage) >> 1), screenY);
                    }
                }
                // Shift indicator within 20000: -1 draws the right dot and becomes 1, 1 draws the
                // left dot and clears, so a downshift shows right then left.
                if (depth < 20000 && shiftLight[car] != 0) {
                    canvas.graphics.setColor(200, 200, 0);
                    if (shiftLight[car] == 1) {
                        canvas.fillRect(screenX - canvas.imageWidth(bodyImage) * 3 / 10 - 1, screenY - liftMid - 1, 2, 2);
                        shiftLight[car] = 0;
                    }
                    if (shiftLight[car] == -1) {
                        canvas.fillRect(screenX + canvas.imageWidth(bodyImage) * 3 / 10 - 1, screenY - liftMid - 1, 2, 2);
                        shiftLight[car] = 1;
                    }
                }
            }
            drawState[car] = 2;
            // Hands on to the next car by position. After the last car, nextDrawCar = carCount
            // ends drawRoad's car drawing.
            if (racePosition[car] < carCount) {
                nextDrawCar = carAtPosition[racePosition[car] + 1];
                return true;
            }
            nextDrawCar = carCount;
            return false;
        }
        // Out-of-range cars are marked drawn and still pass the turn on; the last place keeps
        // itself as next, and its drawState of 2 makes further tries return at once.
        drawState[car] = 2;
        if (racePosition[car] <= carCount) {
            if (racePosition[car] < carCount) {
                nextDrawCar = carAtPosition[racePosition[car] + 1];
            } else {
                nextDrawCar = carAtPosition[racePosition[car]];
            }
            return true;
        }
        nextDrawCar = carCount;
        return false;
    }

    /**
     * Depth is the signed square of the slot distance / 100, as in drawRoad; objects nearer than
     * 1500 or past the drawing range are skipped.
     */
    void drawTrackObject(short type, short segment, int x, int y) {
        int dz = (segment * 4000 - depthPos[viewedCar]) / 100;
        int depth = dz * dz * canvas.signum(dz);
        if (depth < 1500) {
            return;
        }
        if (depth > 40 * (maxSegment - 1) * 40 * (maxSegment - 1)) {
            return;
        }
        int frame;
        if (objectType[type] == 0) {
            // For type 0 both clamps leave frame 4, the slot loadTrackObject fills.
            frame = depth / 9500 + 3;
            if (frame > 4) {
                frame = 4;
            }
            if (frame < 4) {
                frame = 4;
            }
        } else {
            frame = 0;
        }
        int image = imgObjectBase + type * 15 + frame;
        int depthStep = depth >> 6;
        int bend = depthStep * (depthStep >> 1);
        int bendX = bend * curveOffsetX[segment + 1] >> 8 >> 7;
        int bendY = bend * curveOffsetY[segment + 1] >> 8 >> 7;
        // The object is anchored at its base, centred on the projected point.
        canvas.project(x + bendX, y + bendY, depth, viewAngle, viewRoll);
        canvas.drawImage(image, canvas.projected[0] - (canvas.imageWidth(image) >> 1),
                canvas.offsetY + canvas.projected[1] - canvas.imageHeight(image));
    }

    /**
     * Two cars touch when both their carX and carZ differences are under 3000. Two cars that
     * are both in the pit zone never touch.
     */
    void collideCars(short first, short second) {
        if (pitZone[first] & pitZone[second]) {
            return;
        }
        int dx = carX[first] - carX[second];
        if (canvas.abs(dx) < 3000) {
            int dz = carZ[first] - carZ[second];
            if (canvas.abs(dz) < 3000) {
                // Sideways push when more than 1000 apart: each car moves half the overlap, so dx
                // 2000 grows to 3000.
                if (canvas.abs(dx) > 1000) {
                    carX[first] += (3000 - canvas.abs(dx) >> 1) * canvas.signum(dx);
                    carX[second] -= (3000 - canvas.abs(dx) >> 1) * canvas.signum(dx);
                }
                // depthPos moves with carZ so the segment window stays in step with the
                // track distance.
                if (carZ[first] > carZ[second]) {
                    // The leading first car moves ahead by half the overlap: dz 1000 becomes 2000.
                    carZ[first] += 3000 - dz >> 1;
                    depthPos[first] += 3000 - dz >> 1;
                }
                if (carZ[second] > carZ[first]) {
                    carZ[second] -= 3000 - dz >> 1;
                    depthPos[second] -= 3000 - dz >> 1;
                }
                if (first == viewedCar) {
                    cameraZ = carZ[first];
                }
                if (second == viewedCar) {
                    cameraZ = carZ[second];
                }
                // When the car behind is faster, the speeds are swapped
                if (canvas.signum(dz) != canvas.signum(speedDelta[first] - speedDelta[second])) {
                    short swap = speedDelta[first];
                    speedDelta[first] = speedDelta[second];
                    speedDelta[second] = swap;
                    // rpm follows the swapped speed and is clamped as in updateCar.
                    updateRpmFromSpeed(first);
                    updateRpmFromSpeed(second);
                    if (rpm[first] < 100) {
                        rpm[first] = 0;
                    }
                    if (rpm[first] > 8500) {
                        rpm[first] = 8500;
                    }
                    if (rpm[second] < 100) {
                        rpm[second] = 0;
                    }
                    if (rpm[second] > 8500) {
                        rpm[second] = 8500;
                    }
                }
            }
        }
    }

    // After each 4000-unit segment, shifts the segment data one slot and reads the next piece
    void advanceSegment(int i) {
        // Moves at most one step per call; runRace calls it once per frame after updateCar, and
        // resetCarState calls it in a loop.
        if (depthPos[i] > 4000) {
            depthPos[i] -= 4000;
            // stripePhase flips on every step, only for the viewed car. drawRoad compares seg % 2
            // with it to alternate stripe colours, and the flip keeps the stripes fixed to the
            // road while the slots shift under them.
            if (i == viewedCar) {
                stripePhase[i] = (short) (1 - stripePhase[i]);
            }
            // The new far slot takes the pending object values.
            eventType[i][maxSegment] = eventAngle[i];
            eventSide[i][maxSegment] = eventOffset[i];
            eventFlag[i][maxSegment] = eventState[i];
            markerA[i][maxSegment] = eventValue[i];
            sideAngle[i][maxSegment] = eventMarkA[i];
            sideOffset[i][maxSegment] = eventMarkB[i];
            // The far slot eases halfway toward the piece target: 0 toward 1280 gives 640, then
            // 960.
            lateralForce[i][maxSegment] += steerTarget[i] - lateralForce[i][maxSegment] >> 1;
            longForce[i][maxSegment] += pitchTarget[i] - longForce[i][maxSegment] >> 1;
            edgeDistance[i][maxSegment] += targetDepth[i] - edgeDistance[i][maxSegment] >> 1;
            // Shifts each slot one nearer; the += a - b form assigns the next slot's value.
            for (int j = 0; j < maxSegment; j++) {
                lateralForce[i][j] += lateralForce[i][j + 1] - lateralForce[i][j];
                longForce[i][j] += longForce[i][j + 1] - longForce[i][j];
                edgeDistance[i][j] += edgeDistance[i][j + 1] - edgeDistance[i][j];
                eventType[i][j] = eventType[i][j + 1];
                eventSide[i][j] = eventSide[i][j + 1];
                eventFlag[i][j] = eventFlag[i][j + 1];
                markerA[i][j] = markerA[i][j + 1];
                sideAngle[i][j] = sideAngle[i][j + 1];
                sideOffset[i][j] = sideOffset[i][j + 1];
            }
            // lapSegment % 1 is 0 for any value, so the flags depend on currentPiece being even.
            if (lapSegment[i] % 1 == 0 && currentPiece[i] % 2 == 0) {
                eventState[i] = 1;
                eventValue[i] = 1;
            } else {
                eventState[i] = 0;
                eventValue[i] = 0;
            }
            // With subSegments 2 a piece spans two steps, 8000 units, matching trackLength.
            lapSegment[i]--;
            if (lapSegment[i] < 0) {
                lapSegment[i] = (short) (subSegments - 1);
                currentPiece[i]++;
                // Reaching pieceCount closes a lap. lapTime is measured from lapStart, which the
                // pause handler in runRace shifts forward by the time spent paused.
                if (currentPiece[i] >= pieceCount) {
                    // Lap completed
                    lapTime[i] = (int) (System.currentTimeMillis() - lapStart[i]);
                    lapStart[i] = System.currentTimeMillis();
                    currentPiece[i] = 0;
                    lapsDone[i]++;
                    // Unregistered play: after the first lap controlFlag is cleared, so driveAi
                    // takes the car.
                    if (lapsDone[i] > 0 & registered == 0) {
                        controlFlag[i] = 0;
                    }
                    // Measures the lap just run before taking the new snapshot.
                    computeCarDelta(i);
                    saveCarPosition(i);
                    if (playerNumber[i] != 0) {
                        // Humans are warned when fuel or tyres are within 2000 of last lap's use;
                        // computer cars use a random margin in steps of 500.
                        needsPit[i] = fuelLevel[i] < fuelUsed[i] + 2000 | tyreLife[i] < tyresUsed[i] + 2000;
                    } else {
                        needsPit[i] = fuelLevel[i] < fuelUsed[i] + 500 * canvas.random(4L)
                                | tyreLife[i] < tyresUsed[i] + 500 * canvas.random(4L);
                    }
                    if (lapsDone[i] > 0) {
                        if (lapTime[i] < bestLap[i]) {
                            // After 100 finish frames of a race the best lap is frozen.
                            if (!(sessionPhase == 2 & finishCounter > 100)) {
                                bestLap[i] = lapTime[i];
                            }
                            // Viewed car: a new best shows with a positive timer, otherwise the
                            // lap time shows with a negative timer.
                            if (i == viewedCar) {
                                lapTimeText = formatTime(bestLap[i]);
                                lapMessageTimer = 50;
                            }
                        } else if (i == viewedCar) {
                            lapTimeText = formatTime(lapTime[i]);
                            lapMessageTimer = -50;
                        }
                    }
                    // Finishing freezes the rank. carRank takes the current racePosition, and
                    // carAtRank maps that rank back to the car; awardPoints and showStandings
                    // read this later. Clearing controlFlag hands the car to driveAi for the rest
                    // of the session.
                    if (lapsDone[i] >= raceLaps & finished[i] != 1) {
                        if (i == viewedCar) {
                            savedCameraMode = cameraMode;
                            cameraMode = 1;
                        }
                        finished[i] = 1;
                        controlFlag[i] = 0;
                        carRank[i] = racePosition[i];
                        carAtRank[carRank[i]] = (short) i;
                        // A car finishing behind with a lap time not above the car ranked ahead
                        // gets that car's time plus canvas.random(500).
                        if (racePosition[i] > 1 && lapTime[i] <= lapTime[carAtRank[carRank[i] - 1]]) {
                            lapTime[i] = lapTime[carAtRank[carRank[i] - 1]] + canvas.random(500L);
                        }
                    }
                }
                // Next piece targets: curve 10 gives steerTarget 1280, width 2 gives targetDepth
                // 4096 + 10000 = 14096, and slope times 60 gives pitchTarget.
                steerTarget[i] = (short) (pieceCurve[currentPiece[i]] << 7);
                targetDepth[i] = (short) ((pieceWidth[currentPiece[i]] << 8 << 3) + 10000);
                pitchTarget[i] = (short) (pieceSlope[currentPiece[i]] * 60);
                // Border and object columns feed the pending side and object values as paired
                // here.
                eventMarkA[i] = pieceBorderB[currentPiece[i]];
                eventMarkB[i] = pieceBorderA[currentPiece[i]];
                eventAngle[i] = pieceObjectA[currentPiece[i]];
                eventOffset[i] = pieceObjectB[currentPiece[i]];
            }
        }
    }

    /**
     * Hands the keys to the next player in turn and moves the view to that car; reached only in a
     * multiplayer race, because turnTimer otherwise stays at 1000.
     */
    void switchPlayer() {
        turnTimer = 1000;
        short next = (short) (currentPlayer + 1);
        if (next > playerCount) {
            next = 1;
        }
        // The outgoing car is driven by driveAi until its player's turn returns.
        controlFlag[playerCar[currentPlayer]] = 0;
        if (next != currentPlayer) {
            currentPlayer = next;
            viewedCar = playerCar[currentPlayer];
            controlFlag[playerCar[currentPlayer]] = playerNumber[playerCar[currentPlayer]];
            cameraX = carX[viewedCar];
            cameraZ = carZ[viewedCar];
            cameraMode = carCameraMode[viewedCar];
            carInfoTimer = 50;
            // Positive playerSwitchTimer lets driveAi steer the new car for 100 frames while the
            // count shows.
            playerSwitchTimer = 100;
        }
    }

    /**
     * Each dot sits at currentPiece - 3, wrapped backward, at half map scale relative to mapMin.
     * In qualifying only the running car is shown.
     */
    void drawMiniMap(int car) {
        canvas.drawImage(imgCockpitBase + 32, canvas.offsetX, canvas.offsetY);
        canvas.graphics.setColor(0, 0, 255);
        for (int n = 0; n < carCount; n++) {
            if (sessionPhase == 2 | n == playerCar[currentPlayer]) {
                int piece = currentPiece[n] - 3;
                if (piece < 0) {
                    piece += pieceCount;
                }
                if (viewedCar == n) {
                    canvas.graphics.setColor(255, 0, 0);
                } else if (playerNumber[n] != 0) {
                    canvas.graphics.setColor(255, 155, 0);
                } else {
                    canvas.graphics.setColor(0, 0, 255);
                }
                // Half scale: map x 40 with mapMinX -10 lands 25 pixels from the left.
                canvas.fillRect(canvas.offsetX + (mapX[piece] - mapMinX >> 1), canvas.offsetY + (mapY[piece] - mapMinY >> 1) - 1, 2, 2);
            }
        }
    }

    /**
     * Walks the pieces like a turtle: each turns the heading by curve * 10 degrees and steps 100
     * units along it, and mapX and mapY take each piece's start point divided by 50.
     */
    void buildMap(int limit) {
        int angle = 0;
        int px = 0;
        int py = 0;
        mapMinX = 10000;
        mapMinY = 10000;
        mapCenterX = 0;
        mapCenterY = 0;
        // Clears the frame to black before later drawing.
        canvas.resetFrame();
        canvas.frameReady = true;
        canvas.graphics.setColor(0, 0, 0);
        canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        canvas.graphics.setColor(255, 255, 255);
        int count = this.pieceCount;
        // limit caps how many pieces are mapped.
        if (count > limit) {
            count = limit;
        }
        for (int n = 0; n < count; n++) {
            int prevX = px;
            int prevY = py;
            int turned = angle + pieceCurve[n] * 10;
            angle = canvas.wrap(turned, 360);
            // The minimum is taken from the start point before the step, one unit below it.
            if (px / 50 - 1 < mapMinX) {
                mapMinX = (short) (px / 50 - 1);
            }
            if (py / 50 - 1 < mapMinY) {
                mapMinY = (short) (py / 50 - 1);
            }
            px += (short) (canvas.cos((short) angle) * 100 >> canvas.fixedShift);
            py += (short) (canvas.sin((short) angle) * 100 >> canvas.fixedShift);
            mapX[n] = (short) (prevX / 50);
            mapY[n] = (short) (prevY / 50);
            mapCenterX += mapX[n];
            mapCenterY += mapY[n];
        }
        // Clears the rest of the first 200 entries.
        for (int n = count; n < 200; n++) {
            mapX[n] = 0;
            mapY[n] = 0;
        }
        // Average point of the mapped pieces, used as the preview's rotation centre.
        mapCenterX /= count;
        mapCenterY /= count;
    }

    void buildFullMap() {
        buildMap(pieceCount);
    }

    /**
     * Draws the map outline up to piece upTo in white and the segment at upTo - 1 in red, offset
     * by the map minimum.
     */
    void drawMapProgress(int upTo) {
        canvas.graphics.setColor(255, 255, 255);
        int last = pieceCount - 1;
        if (last > upTo) {
            last = upTo;
        }
        for (int n = 0; n < last; n++) {
            canvas.drawLine(-mapMinX + canvas.offsetX + mapX[n], -mapMinY + canvas.offsetY + mapY[n],
                    -mapMinX + canvas.offsetX + mapX[n + 1], -mapMinY + canvas.offsetY + mapY[n + 1]);
        }
        canvas.graphics.setColor(255, 0, 0);
        int n = upTo - 1;
        canvas.drawLine(-mapMinX + canvas.offsetX + mapX[n], -mapMinY + canvas.offsetY + mapY[n],
                -mapMinX + canvas.offsetX + mapX[n + 1], -mapMinY + canvas.offsetY + mapY[n + 1]);
    }

    /**
     * Rotates the map about its centre by angle and projects it from radius distance; every third
     * piece is joined by a shaded line, piece to piece + 2 in white, and the start flag at piece
     * 0.
     */
    void drawTrackPreview(short angle, short piece) {
        int radius;
        if (mapCenterX > mapCenterY) {
            // Distance grows with the larger centre coordinate so bigger maps fit.
            radius = (mapCenterX << 4) + 1000;
        } else {
            radius = (mapCenterY << 4) + 1000;
        }
        for (int n = 0; n < pieceCount; n += 3) {
            int x1 = mapX[n] - mapCenterX << 5;
            int z1 = -(mapY[n] - mapCenterY << 5);
            canvas.projectRotated(0, 0, radius, x1, 0, z1, viewAngle, viewRoll, angle);
            short sx1 = canvas.projected[0];
            short sy1 = canvas.projected[1];
            int x2 = mapX[n + 3] - mapCenterX << 5;
            int z2 = -(mapY[n + 3] - mapCenterY << 5);
            canvas.projectRotated(0, 0, radius, x2, 0, z2, viewAngle, viewRoll, angle);
            short sx2 = canvas.projected[0];
            short sy2 = canvas.projected[1];
            // Brighter toward the bottom of the screen
            int shade = sy1 + sy2 >> 2;
            if (shade > 32) {
                shade = 32;
            }
            if (shade < 0) {
                shade = 0;
            }
            // Shade 10 gives colour 78, 15, 15; the cap of 32 gives 250, 50, 50.
            canvas.graphics.setColor(250 * shade >> 5, 50 * shade >> 5, 50 * shade >> 5);
            canvas.drawLine(sx1, sy1 - 10, sx2, sy2 - 10);
        }
        int x1 = mapX[piece] - mapCenterX << 5;
        int z1 = -(mapY[piece] - mapCenterY << 5);
        canvas.projectRotated(0, 0, radius, x1, 0, z1, viewAngle, viewRoll, angle);
        short sx1 = canvas.projected[0];
        short sy1 = canvas.projected[1];
        int x2 = mapX[piece + 2] - mapCenterX << 5;
        int z2 = -(mapY[piece + 2] - mapCenterY << 5);
        canvas.projectRotated(0, 0, radius, x2, 0, z2, viewAngle, viewRoll, angle);
        short sx2 = canvas.projected[0];
        short sy2 = canvas.projected[1];
        canvas.graphics.setColor(250, 250, 250);
        canvas.drawLine(sx1, sy1 - 10, sx2, sy2 - 10);
        int startX = mapX[0] - mapCenterX << 5;
        int startZ = -(mapY[0] - mapCenterY << 5);
        canvas.projectRotated(0, 0, radius, startX, 0, startZ, viewAngle, viewRoll, angle);
        short flagX = canvas.projected[0];
        short flagY = canvas.projected[1];
        canvas.drawImage(imgCockpitBase + 14, flagX, -10 + flagY - canvas.imageHeight(imgCockpitBase + 14));
    }

    // Milliseconds as "minutes:seconds:hundredths"
    String formatTime(long millis) {
        // 83456 ms gives 1 minute, 23 seconds and 45 hundredths, "01:23:45".
        long minutes = millis / 60000L;
        long rest = millis - minutes * 60000L;
        long seconds = rest / 1000L;
        long hundredths = (rest - seconds * 1000L) / 10L;
        String minuteText;
        if (minutes < 10L) {
            minuteText = "0" + minutes;
        } else {
            minuteText = "" + minutes;
        }
        String secondText;
        if (seconds < 10L) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        String hundredthText;
        if (hundredths < 10L) {
            hundredthText = "0" + hundredths;
        } else {
            hundredthText = "" + hundredths;
        }
        return "" + minuteText + ":" + secondText + ":" + hundredthText;
    }

    /**
     * Redraws the loading screen and grows the bar by one step: on a 144-pixel wide screen step 5
     * of 15 fills 124 * 5 / 15 = 41 pixels.
     */
    private void advanceLoadingBar() {
        canvas.frameReady = true;
        canvas.graphics.setColor(0, 0, 0);
        canvas.fillRect(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
        canvas.drawImageCentered(imgUiBase + 2, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1));
        canvas.graphics.setColor(250, 170, 0);
        canvas.drawRect((short) (5 + canvas.offsetX), (short) (5 + canvas.offsetY), (short) (canvas.screenWidth - 10),
                (short) (canvas.screenHeight - 10));
        loadProgress++;
        if (loadProgress > loadSteps) {
            loadProgress = loadSteps;
        }
        // The clip confines the fill to the done part.
        canvas.setClip(10 + canvas.offsetX, canvas.bottomY - 30, (canvas.screenWidth - 20) * loadProgress / loadSteps, 20);
        canvas.graphics.setColor(250, 100, 100);
        canvas.fillRect(10 + canvas.offsetX, canvas.bottomY - 20, (canvas.screenWidth - 20) * loadProgress / loadSteps, 10);
        canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
        canvas.graphics.setColor(200, 200, 200);
        canvas.drawRect(10 + canvas.offsetX, canvas.bottomY - 20, canvas.screenWidth - 20, 10);
        canvas.drawText(1, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 25, "Loading...", 0);
        refreshScreen();
    }

    // Covers the screen by filling its rows in four passes
    private void fadeScreen(int red, int green, int blue) {
        System.gc();
        canvas.resetFrame();
        canvas.frameReady = true;
        // Pass p draws rows p, p + 4, p + 8 and so on, showing a frame after each pass, so the
        // screen is covered in four steps.
        for (int pass = 0; pass <= 3; pass++) {
            canvas.graphics.setColor(red, green, blue);
            for (int y = pass; y <= canvas.screenHeight; y += 4) {
                canvas.graphics.drawLine(0, y, canvas.screenWidth, y);
            }
            refreshScreen();
            canvas.waitFrame(150);
        }
    }

    /**
     * Turns keys into throttle, shift requests and steering for a human-driven car; updateCar
     * applies them.
     */
    void handlePlayerInput(int i) {
        // Throttle is active when the key is down with autoThrottle 0 or up with autoThrottle 1,
        // and never in the pit zone.
        if ((canvas.isKeyDown(keyAccelerate) & autoThrottle[i] == 0 | !canvas.isKeyDown(keyAccelerate) & autoThrottle[i] == 1)
                & !pitZone[i]) {
            sideCommand[i] = 0;
            // Gearbox 0 upshifts on a fresh press above 2500 + gear * 800: 4100 in second.
            if (gearboxType[i] == 0 && throttleHeld[i] == 0 && rpm[i] > 2500 + gear[i] * 800) {
                shiftRequest[i] = 1;
            }
            throttleHeld[i] = 1;
            // First gear adds 10000 / 18 = 555 rpm per frame, sixth adds 111.
            rpm[i] += 10000 / gearDivisor[gear[i]];
        } else {
            sideCommand[i]++;
            throttleHeld[i] = 0;
            // Coasting below speed 50 stops the car and lines the body up with the steering.
            if (canvas.abs(speedDelta[i]) < 50) {
                speedDelta[i] = 0;
                steerVelocity[i] = 0;
                bodyAngle[i] = steerAngle[i];
            }
        }
        // Gearbox 1 shifts up above 8000 - gear * 200 and down below 3000 + (gear - 1) * 700, so
        // third gear shifts at 7400 and 4400; gearbox 0 shifts down below 2000 + (gear - 1) * 800.
        if (gearboxType[i] == 1) {
            if (rpm[i] > 8000 - gear[i] * 200) {
                shiftRequest[i] = 1;
            }
            if (rpm[i] < 3000 + (gear[i] - 1) * 700) {
                shiftRequest[i] = -1;
            }
        } else if (rpm[i] < 2000 + (gear[i] - 1) * 800) {
            shiftRequest[i] = -1;
        }
        // Each key frame adds or removes 50 steering.
        if (canvas.isKeyDown(keySteerPlus)) {
            steerInput[i] += 50;
        }
        if (canvas.isKeyDown(keySteerMinus)) {
            steerInput[i] -= 50;
        }
    }

    /**
     * Chooses a lateral target from the road ahead, the car in front and pit needs, steers toward
     * it, and applies throttle and shifts.
     */
    void driveAi(int i) {
        short carAhead = -1;
        if (racePosition[i] > 1) {
            carAhead = carAtPosition[racePosition[i] - 1];
        }
        // A slot 3 curve magnitude above 2 counts as a curve ahead.
        if (canvas.abs(lateralForce[i][3]) > 2) {
            // Before a curve, move to the outside
            if (lateralForce[i][3] > 0) {
                targetX[i] = (short) (edgeDistance[i][maxSegment] - 4000);
            } else {
                targetX[i] = (short) (-edgeDistance[i][maxSegment] + 4000);
            }
        } else {
            // To pass a car ahead slower by more than 200: if it aims left and is within 5000, go
            // right, otherwise go left, each 4000 inside the edge.
            if (carAhead >= 0) {
                if (speedDelta[carAhead] < speedDelta[i] - 200) {
                    if (targetX[carAhead] < 0 && carZ[carAhead] - carZ[i] < 5000) {
                        targetX[i] = (short) (edgeDistance[i][maxSegment] - 4000);
                    } else {
                        targetX[i] = (short) (-edgeDistance[i][maxSegment] + 4000);
                    }
                }
            } else if (onPitStraight[i]) {
                // The leader keeps left on the pit straight.
                targetX[i] = (short) (-edgeDistance[i][2] + 4000);
            }
            // A pit need overrides the target with 2000 inside the right edge at slot 2, inside
            // the strip where updateCar starts the pit stop.
            if (needsPit[i]) {
                targetX[i] = (short) (edgeDistance[i][2] - 2000);
            }
        }
        int offset = targetX[i] - carX[i];
        // Steering from offset and heading error: offset 3000 with no heading error gives -30,
        // clamped to plus or minus 200.
        steerInput[i] = (short) (-offset / 100 - (steerAngle[i] - trackHeading[i]) / 200);
        if (canvas.abs(steerInput[i]) > 200) {
            steerInput[i] = (short) (200 * canvas.sign(steerInput[i]));
        }
        // No throttle while in the pit zone with a pit need.
        if (!(pitZone[i] & needsPit[i])) {
            int power;
            if (playerNumber[i] == 0 | sessionPhase == 1) {
                // Computer power grows with car index; a player's car under AI in the race gets
                // more the further back it runs.
                power = i + aiBoost;
            } else {
                power = 11 - racePosition[i] + aiBoost;
            }
            if (sessionPhase == 1) {
                // Qualifying: car 5 with boost 3 in first gear on a straight gains (9000 + 800) /
                // 18 = 544 rpm; strong curves add to the divisor.
                rpm[i] += (9000 + power * 100) / (gearDivisor[gear[i]] + (canvas.abs(lateralForce[i][3] + lateralForce[i][maxSegment]) >> 9));
            }
            if (sessionPhase == 2) {
                rpm[i] += (7500 + power * 200) / (gearDivisor[gear[i]] + (canvas.abs(lateralForce[i][3] + lateralForce[i][maxSegment]) >> 9));
            }
        }
        // Same shift points as gearbox 1 in handlePlayerInput.
        if (rpm[i] > 8000 - gear[i] * 200) {
            shiftRequest[i] = 1;
        }
        if (rpm[i] < 3000 + (gear[i] - 1) * 700) {
            shiftRequest[i] = -1;
        }
    }

    /**
     * Inverse of the speed formula: speed 200 in second gives 1000 * 200 / 100 = 2000.
     */
    void updateRpmFromSpeed(short car) {
        rpm[car] = (short) (1000 * speedDelta[car] / gearTopSpeed[gear[car]]);
    }

    /**
     * One physics frame: control input, revs and gears, speed from revs, verge and pit handling,
     * then steering, wear, fuel and movement, and camera updates for the viewed car.
     */
    void updateCar(short car) {
        short oldSpeed = speedDelta[car];
        shiftRequest[car] = 0;
        // No input or AI until the lights go out.
        if (raceStarted == 10) {
            if (controlFlag[car] != 0) {
                // The computer drives the player's car just before the hand-over
                if (playerSwitchTimer > 0 & car == playerCar[currentPlayer]) {
                    driveAi(car);
                } else {
                    handlePlayerInput(car);
                }
            } else {
                driveAi(car);
            }
        }
        if (rpm[car] < 100) {
            rpm[car] = 0;
        }
        if (rpm[car] > 8500) {
            rpm[car] = 8500;
        }
        if (shiftDelay[car] > 0) {
            shiftDelay[car]--;
        }
        // Shifts recompute rpm from speed so speed carries over, start a sound and hold sound
        // changes for 20 frames.
        if (gear[car] < 6 && shiftRequest[car] == 1) {
            gear[car]++;
            updateRpmFromSpeed(car);
            setEngineSound(car, (short) 1, (short) 1);
            shiftDelay[car] = 20;
            shiftLight[car] = 0;
        }
        if (gear[car] > 1 && shiftRequest[car] == -1) {
            gear[car]--;
            updateRpmFromSpeed(car);
            setEngineSound(car, (short) 2, (short) 1);
            shiftDelay[car] = 20;
            shiftLight[car] = -1;
        }
        // Revs fall by rpm / divisor + 1: 5000 in first drops to 4722.
        rpm[car] -= rpm[car] / gearDivisor[gear[car]] + canvas.sign(rpm[car]);
        // Steering decays by a third: 150 becomes 100.
        steerInput[car] -= steerInput[car] / 3;
        // rpm 5000 in third gives speed 700.
        speedDelta[car] = (short) (rpm[car] * gearTopSpeed[gear[car]] / 1000);
        // Steering scrubs speed: 700 with steering 200 loses 28.
        speedDelta[car] -= (short) (speedDelta[car] * canvas.abs(steerInput[car]) / 5000);
        // Within 1000 of the right edge the car slows by 1/40 and the wheel bounces; past the edge
        // it slows again, is put 100 inside and its body lines up with its steering.
        if (carX[car] > edgeDistance[car][2] - 1000) {
            speedDelta[car] -= speedDelta[car] / 40;
            rightWheelLift[car] = (short) (canvas.random((long) ((canvas.sign(speedDelta[car]) << 1) + (speedDelta[car] >> 8))) + 3);
            if (carX[car] > edgeDistance[car][2]) {
                speedDelta[car] -= speedDelta[car] / 40;
                carX[car] = edgeDistance[car][2] - 100;
                bodyAngle[car] = steerAngle[car];
            }
        } else {
            // On the road the wheel lift toggles from carZ bits.
            rightWheelLift[car] = (short) canvas.wrap(carZ[car] >> 8, 2);
        }
        if (carX[car] < -edgeDistance[car][2] + 1000) {
            speedDelta[car] -= speedDelta[car] / 40;
            leftWheelLift[car] = (short) (canvas.random((long) ((canvas.sign(speedDelta[car]) << 1) + (speedDelta[car] >> 8))) + 3);
            if (carX[car] < -edgeDistance[car][2]) {
                speedDelta[car] -= speedDelta[car] / 40;
                carX[car] = -edgeDistance[car][2] + 100;
                bodyAngle[car] = steerAngle[car];
            }
        } else {
            leftWheelLift[car] = (short) canvas.wrap(carZ[car] >> 7, 2);
        }
        // rpm follows the reduced speed, so braking on the verge lowers revs for the next frame.
        updateRpmFromSpeed(car);
        lookAhead = 1;
        if (car == viewedCar) {
            if (cameraMode == 0) {
                lookAhead = 1;
            }
            if (cameraMode == 1) {
                lookAhead = 2;
            }
            if (cameraMode == 2) {
                lookAhead = 1;
            }
        }
        // onPitStraight covers pieces 0 to 13 of each lap, where the pit lane is. pitState 5 holds
        // until the car leaves this stretch, because the else branch resets it, so a car stops at
        // most once per lap.
        onPitStraight[car] = currentPiece[car] < 14;
        pitZone[car] = false;
        if (onPitStraight[car]) {
            // Pit entry stretch
            if (carX[car] > edgeDistance[car][2] - 7000 & pitState[car] != 5) {
                pitZone[car] = true;
                if (pitIndex[car] == 0) {
                    // Claims a pit slot once per stop.
                    pitIndex[car] = freePitSlot();
                    pitSlots[pitIndex[car]] = car;
                }
                // Drives slowly until 3 pieces past the slot, then brakes by a fifth plus 2 per
                // frame: slot 9 stops from piece 12.
                if (currentPiece[car] < pitIndex[car] + 3 && speedDelta[car] < 400) {
                    rpm[car] += 10000 / gearDivisor[gear[car]];
                } else {
                    speedDelta[car] -= speedDelta[car] / 5 + (canvas.sign(speedDelta[car]) << 1);
                }
                // Steers toward 4000 inside the edge, replacing earlier steering.
                targetX[car] = (short) (edgeDistance[car][2] - 4000);
                int offset = targetX[car] - carX[car];
                steerInput[car] = (short) (-offset / 100 - (steerAngle[car] - trackHeading[car]) / 200);
                if (currentPiece[car] >= pitIndex[car] + 3) {
                    // Stage 0 becomes 1 when speed drops below 10; the car stops and the viewed
                    // car switches to camera 0.
                    if (pitState[car] == 0) {
                        pitTimer[car] = 0;
                        pitOffset[car] = (short) canvas.screenWidth;
                        if (speedDelta[car] < 10) {
                            if (car == viewedCar) {
                                savedCameraMode = cameraMode;
                                cameraMode = 0;
                            }
                            speedDelta[car] = 0;
                            pitState[car] = 1;
                        }
                    }
                    // Stage 1: the crew slides in and pitProgress climbs to 40 in 20 frames.
                    if (pitState[car] == 1) {
                        if (pitOffset[car] > 0) {
                            pitOffset[car] -= 10;
                        }
                        if (pitTimer[car] < 90) {
                            pitTimer[car] += 10;
                        }
                        if (pitProgress[car] < 40) {
                            pitProgress[car] += 2;
                        } else {
                            pitState[car] = 2;
                        }
                    }
                    // Stage 2: the car lifts to 52 in 13 frames of 4.
                    if (pitState[car] == 2) {
                        if (pitTimer[car] < 90) {
                            pitTimer[car] += 10;
                        }
                        if (pitLift[car] < 50) {
                            pitLift[car] += 4;
                        } else {
                            pitState[car] = 3;
                        }
                    }
                    // Stage 3: tyres reset to full, fuel rises 100 per frame and the car lowers by
                    // 3.
                    if (pitState[car] == 3) {
                        tyreLife[car] = 9000;
                        fuelLevel[car] += 100;
                        if (fuelLevel[car] > 9000) {
                            fuelLevel[car] = 9000;
                        }
                        if (pitTimer[car] < 270) {
                            pitTimer[car] += 10;
                        }
                        if (pitLift[car] > 0) {
                            pitLift[car] -= 3;
                        } else {
                            pitState[car] = 4;
                        }
                    }
                    // Stage 4: refuels, the crew slides out and pitProgress returns to 0.
                    if (pitState[car] == 4) {
                        fuelLevel[car] += 100;
                        if (fuelLevel[car] > 9000) {
                            fuelLevel[car] = 9000;
                        }
                        if (pitOffset[car] < canvas.screenWidth) {
                            pitOffset[car] += 10;
                        }
                        if (pitTimer[car] < 270) {
                            pitTimer[car] += 10;
                        }
                        // Once pitProgress is 0 the car leaves when the accelerate key is down, or
                        // when fuel passes 7000 plus a random amount on a car with controlFlag 0.
                        if (pitProgress[car] > 0) {
                            pitProgress[car] -= 2;
                        } else if (canvas.isKeyDown(keyAccelerate)
                                | fuelLevel[car] > 7000 + canvas.random(1500L) & controlFlag[car] == 0) {
                            if (car == viewedCar) {
                                cameraMode = savedCameraMode;
                            }
                            // New lap snapshot after refuelling, so the refill is not counted
                            // against use at the next lap.
                            fuelAtLap[car] = fuelLevel[car];
                            tyresAtLap[car] = tyreLife[car];
                            pitState[car] = 5;
                            needsPit[car] = false;
                            pitSlots[pitIndex[car]] = 0;
                            pitIndex[car] = 0;
                        }
                    }
                }
            }
        } else {
            // Leaving the straight resets the stage, allowing a stop next lap.
            pitState[car] = 0;
        }
        // Speed 800 gives speedFactor 100; curve and slope forces scale with it.
        int speedFactor = canvas.abs(speedDelta[car]) >> 3;
        int curvePush = lateralForce[car][lookAhead] * speedFactor / 10;
        int slopePush = longForce[car][lookAhead] * speedFactor;
        speedChange[car] = (short) (speedDelta[car] - oldSpeed);
        // Turns faster at low speed and reverses sign backward; at speeds 0 to 15 it adds nothing.
        steerVelocity[car] += steerInput[car] * (canvas.signum(speedDelta[car] >> 4) << 7 << 4) / (150 + (speedFactor >> 1));
        // Damps turn rate by a quarter plus 1.
        steerVelocity[car] -= (steerVelocity[car] >> 2) + canvas.sign(steerVelocity[car]);
        if (tyreLife[car] > 0) {
            // Tyres wear with turn rate, steerVelocity >> 9 per frame.
            tyreLife[car] -= canvas.abs(steerVelocity[car] >> 8 >> 1);
        } else {
            tyreLife[car] = 0;
        }
        // Grip 0 to 4 in steps of 2000 of tyre life; human steering then scales by (5 + grip) /
        // (10 + 2 * weather) times 2, so grip 4 in the dry gives 9/10 times 2 and grip 0 at
        // weather 2 gives 5/14 times 2.
        short grip = (short) (tyreLife[car] / 2000);
        if (controlFlag[car] == 0) {
            steerAngle[car] += steerVelocity[car];
        } else {
            // Steering gets slower with tyre wear and weather
            steerAngle[car] += steerVelocity[car] * (5 + grip) / (10 + (weather << 1)) << 1;
        }
        // Fuel use rises with speed: 1024 costs 0 + 0 + 2 + 1 = 3 per frame.
        if (fuelLevel[car] > 0) {
            fuelLevel[car] -= (speedDelta[car] >> 8 >> 4) + (speedDelta[car] >> 8 >> 3) + (speedDelta[car] >> 8 >> 1)
                    + canvas.signum(speedDelta[car] >> 6);
        } else {
            // Empty tank: revs fade by a random fraction.
            rpm[car] -= rpm[car] / (15 + canvas.random(10L));
            fuelLevel[car] = 0;
        }
        // Steering is held within 15000 of the road heading.
        if (steerAngle[car] > trackHeading[car] + 15000) {
            steerAngle[car] = trackHeading[car] + 15000;
        }
        if (steerAngle[car] < trackHeading[car] - 15000) {
            steerAngle[car] = trackHeading[car] - 15000;
        }
        // The body follows steering more slowly at speed or under speed change.
        bodyAngle[car] += (steerAngle[car] - bodyAngle[car]) / (1 + (speedFactor >> 6) + (canvas.abs(speedChange[car]) >> 6));
        bodyAngle[car] += canvas.signum(steerAngle[car] - bodyAngle[car]);
        // Curves push the road heading by curvePush times the cosine of the steering offset.
        trackHeading[car] -= curvePush * canvas.cos((short) canvas.wrap((steerAngle[car] - trackHeading[car] >> 8) * 3 >> 1, 360)) >> 7;
        // Motion follows body angle minus track heading, shifted right by 10 and wrapped. Sideways
        // movement is divided by 50 and forward movement by 100. The extra 2 units in the
        // direction of travel keep slow cars moving. carZ and depthPos must always move
        // together.
        short moveAngle = (short) canvas.wrap(bodyAngle[car] - trackHeading[car] >> 8 >> 2, 360);
        carX[car] -= speedDelta[car] * canvas.sin(moveAngle) / 50;
        depthPos[car] += speedDelta[car] * canvas.cos(moveAngle) / 100;
        carZ[car] += speedDelta[car] * canvas.cos(moveAngle) / 100;
        carX[car] -= canvas.signum(speedDelta[car] * canvas.sin(moveAngle)) << 1;
        depthPos[car] += canvas.signum(speedDelta[car] * canvas.cos(moveAngle)) << 1;
        carZ[car] += canvas.signum(speedDelta[car] * canvas.cos(moveAngle)) << 1;
        if (car == viewedCar) {
            // Slopes move the horizon.
            horizonShake += slopePush >> 6;
            if (horizonShake > 1000) {
                horizonShake = 1000;
            }
            if (horizonShake < -1000) {
                horizonShake = -1000;
            }
            if (cameraMode == 0) {
                cameraX = carX[car];
                cameraZ = carZ[car];
                canvas.horizonY = (short) (canvas.bottomY - (canvas.screenHeight >> 1) - (canvas.offsetY >> 1));
                // pitProgress lifts the camera, 40 giving 640 more.
                canvas.cameraY = 3000 + (pitProgress[car] << 4);
                canvas.cameraX = carX[car];
                canvas.cameraZ = -1000;
                viewRoll = (short) (steerVelocity[car] >> 4);
                viewAngle = (short) canvas.wrap(steerAngle[car] - trackHeading[car] >> 8 >> 3, 360);
            }
            if (cameraMode == 1) {
                cameraX += carX[car] - cameraX >> 1;
                cameraZ += carZ[car] - cameraZ >> 1;
                canvas.horizonY = (short) (canvas.bottomY - (canvas.screenHeight >> 2) - (canvas.screenHeight >> 3) - (canvas.offsetY >> 1));
                canvas.cameraY = 2800;
                canvas.cameraX = cameraX;
                canvas.cameraZ = -1000;
                viewRoll = 0;
                viewAngle = (short) canvas.wrap(bodyAngle[car] - trackHeading[car] >> 8 >> 3, 360);
            }
            if (cameraMode == 2) {
                cameraX = carX[car];
                cameraZ = carZ[car];
                canvas.horizonY = (short) (canvas.bottomY - (canvas.screenHeight >> 1) - (canvas.offsetY >> 1));
                canvas.cameraY = 3000 + (pitProgress[car] << 4);
                canvas.cameraX = carX[car];
                canvas.cameraZ = -1000;
                viewRoll = (short) (steerVelocity[car] >> 4);
                viewAngle = (short) canvas.wrap(steerAngle[car] - trackHeading[car] >> 8 >> 3, 360);
            }
            // Background scroll follows the road heading, wrapped to the image width.
            backgroundScroll = (short) canvas.wrap(trackHeading[car] >> 8 >> 2, canvas.imageWidth(imgCockpitBase + 10));
        }
    }

    /**
     * Draws three lamp images and red squares in the first lit of them.
     */
    void drawStartLights(short x, short y, short lit) {
        for (int n = 0; n < 3; n++) {
            canvas.drawImage(imgCockpitBase + 5, x + canvas.imageWidth(imgCockpitBase + 5) * n, y);
        }
        canvas.graphics.setColor(200, 0, 0);
        for (int n = 0; n < lit; n++) {
            canvas.fillRect(x + canvas.imageWidth(imgCockpitBase + 5) * n + 3, y + 3, 5, 5);
        }
    }

    /**
     * Draws cars behind, from last place up to the one just behind, into the mirrors, then resets
     * the clip.
     */
    void drawMirrorCars(int car, int x, int y) {
        short firstBehind = (short) (racePosition[car] + 1);
        for (int position = carCount; position >= firstBehind; position--) {
            drawMirrorCar(carAtPosition[position], x, y);
        }
        canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
    }

    /**
     * Cars 100 to 15000 behind appear as a grey block in each mirror's clip; size 7 to 11 from
     * distance makes far cars smaller: 3000 behind gives size 8 and a 7 by 3 block.
     */
    void drawMirrorCar(int car, int x, int y) {
        int behindOffset = 500;
        int distance = canvas.wrap(carZ[viewedCar] - carZ[car], (int) trackLength) * canvas.cos(viewAngle) >> 7;
        if (distance <= 15000 && distance >= 100) {
            int depth = distance + 1000 + behindOffset;
            short size = (short) (distance / 1000 + 5);
            if (size > 11) {
                size = 11;
            }
            if (size < 7) {
                size = 7;
            }
            // Projects the lateral gap times 8 and scales the result down by 64 around the horizon
            // to fit the mirror.
            canvas.project(carX[car] - carX[viewedCar] << 3, 1500, depth, (short) 0, viewRoll);
            screenY = (short) ((canvas.projected[1] - canvas.horizonY >> 6) + y);
            screenX = (short) ((canvas.projected[0] - canvas.horizonX >> 6) + x - 30);
            canvas.graphics.setColor(50, 50, 50);
            canvas.setClip(x - 41, y - 3, 13, 6);
            canvas.fillRect(screenX - (15 - size >> 1), screenY - (15 - size >> 2), 15 - size, 15 - size >> 1);
            screenX = (short) ((canvas.projected[0] - canvas.horizonX >> 6) + x + 30);
            canvas.setClip(x + 30, y - 3, 13, 6);
            canvas.fillRect(screenX - (15 - size >> 1), screenY - (15 - size >> 2), 15 - size, 15 - size >> 1);
        }
    }

    /**
     * Two random streaks per frame; the lower end leans outward from the centre as speed grows.
     */
    void drawRain(int car) {
        for (short drop = 1; drop <= 2; drop++) {
            short x1 = (short) canvas.random((long) canvas.screenWidth);
            short y1 = (short) (canvas.random((long) (canvas.screenHeight >> 1)) + (canvas.screenHeight >> 3));
            short x2 = (short) (x1 + ((speedDelta[car] >> 9) * (x1 - (canvas.screenWidth >> 1)) >> 4));
            short y2 = (short) (y1 + 5);
            short shade = (short) (200 + canvas.random(20L));
            canvas.graphics.setColor(shade, shade, shade + 10);
            canvas.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        }
    }

    /**
     * Draws the cockpit for the car selection screen, with the wheel and mirrors moved by steering
     * and bounce.
     */
    void drawCockpitPreview(int car) {
        short steerOffset = (short) -(steerInput[car] * 5 * canvas.signum(canvas.abs(speedDelta[car])) >> canvas.fixedShift);
        short cockpitImage = (short) (imgCockpitBase + 8);
        short cockpitDepth = (short) (canvas.imageHeight(cockpitImage) * 4 / 10);
        short halfWidth = (short) (canvas.imageWidth(cockpitImage) >> 1);
        short leftMirror = (short) (imgCarBase + 270 + 13);
        short rightMirror = (short) (imgCarBase + 270 + 13);
        short baseY = (short) (canvas.bottomY - cockpitDepth - 30);
        short bounce = (short) (leftWheelLift[car] + rightWheelLift[car] >> 2);
        short centerX = (short) ((canvas.screenWidth >> 1) + steerOffset + canvas.offsetX);
        canvas.graphics.setColor(0, 0, 0);
        canvas.fillRect(0, canvas.bottomY - 40, canvas.screenWidth, 40);
        canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) - halfWidth - 10 - pitLift[car], baseY - leftWheelLift[car] - 7);
        canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) + halfWidth + 10 + pitLift[car], baseY - rightWheelLift[car] - 7);
        canvas.graphics.setColor(teamColor[teamIndex[car]]);
        canvas.drawRect(centerX - halfWidth + 4, baseY - cockpitDepth - bounce - 5, 14, 7);
        canvas.drawImageCentered(leftMirror, centerX - halfWidth + 10, baseY - cockpitDepth - bounce);
        canvas.drawRect(centerX + halfWidth - 18, baseY - cockpitDepth - bounce - 5, 14, 7);
        canvas.drawImageCentered(rightMirror, centerX + halfWidth - 10, baseY - cockpitDepth - bounce);
        canvas.drawLine(centerX - 15, baseY - cockpitDepth - 4 - bounce, centerX + 15, baseY - cockpitDepth - 4 - bounce);
        canvas.drawLine(centerX - 10, baseY - cockpitDepth - 5 - bounce, centerX + 10, baseY - cockpitDepth - 5 - bounce);
        canvas.graphics.setColor(0, 0, 0);
        canvas.drawLine(centerX, baseY - cockpitDepth - 3 - bounce, centerX, baseY - cockpitDepth - 7 - bounce);
        canvas.drawImageCentered(cockpitImage, centerX, baseY - bounce);
        canvas.drawRotated(imgCockpitBase + 3, centerX, (short) (baseY + 5 - bounce), (short) (steerOffset << 2));
    }

    /**
     * Draws the cockpit or a lighter overlay for the camera mode, pit crew, start lights, rev
     * gauge and texts, and sets raceStarted when the lights go out.
     */
    void drawHud(int car) {
        short steerOffset = (short) -((steerInput[car] << 1) * canvas.signum(canvas.abs(speedDelta[car])) >> canvas.fixedShift);
        short cockpitImage = (short) (imgCockpitBase + 8);
        short cockpitDepth = (short) ((canvas.imageHeight(cockpitImage) << 1) / 5);
        short halfWidth = (short) (canvas.imageWidth(cockpitImage) >> 1);
        short leftMirror = (short) (imgCarBase + 270 + 13);
        short rightMirror = (short) (imgCarBase + 270 + 13);
        short baseY = (short) (canvas.bottomY - (cockpitDepth >> 1) - 2);
        short bounce = (short) (leftWheelLift[car] + rightWheelLift[car] >> 2);
        short centerX = (short) ((canvas.screenWidth >> 1) + steerOffset + canvas.offsetX);
        // Mode 0 draws the full cockpit and mirrors; mode 2 draws the wheels and a lighter nose.
        if (cameraMode == 0) {
            canvas.graphics.setColor(0, 0, 0);
            canvas.fillRect(0, canvas.bottomY - 20, canvas.screenWidth, 20);
            canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) - halfWidth - 10 - pitLift[car], baseY - leftWheelLift[car] - 7);
            canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) + halfWidth + 10 + pitLift[car], baseY - rightWheelLift[car] - 7);
            canvas.graphics.setColor(teamColor[teamIndex[car]]);
            canvas.drawImageCentered(leftMirror, centerX - halfWidth + 10, baseY - cockpitDepth - bounce);
            canvas.drawImageCentered(rightMirror, centerX + halfWidth - 10, baseY - cockpitDepth - bounce);
            canvas.graphics.setColor(0, 0, 0);
            canvas.drawLine(centerX, baseY - 3 - bounce, centerX, baseY - 1 - cockpitDepth - bounce);
            canvas.drawImageCentered(cockpitImage, centerX, baseY - bounce);
            canvas.drawRotated(imgCockpitBase + 3, centerX, (short) (baseY + 5 - bounce), (short) (steerOffset << 2));
            if (sessionPhase != 1) {
                drawMirrorCars(car, centerX, baseY - cockpitDepth - bounce);
            }
            canvas.graphics.setColor(teamColor[teamIndex[car]]);
            canvas.drawLine(centerX - 15, baseY - 3 - cockpitDepth - bounce, centerX + 15, baseY - 3 - cockpitDepth - bounce);
            canvas.drawLine(centerX - 10, baseY - 4 - cockpitDepth - bounce, centerX + 10, baseY - 4 - cockpitDepth - bounce);
        }
        if (cameraMode == 2) {
            canvas.graphics.setColor(teamColor[teamIndex[car]]);
            canvas.drawLine(centerX - 15, baseY + 8 - bounce, centerX + 15, baseY + 8 - bounce);
            canvas.drawLine(centerX - 10, baseY + 7 - bounce, centerX + 10, baseY + 7 - bounce);
            canvas.graphics.setColor(0, 0, 0);
            canvas.drawLine(centerX, baseY + 3 - bounce, centerX, baseY + 5 - bounce);
            canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) - halfWidth - 10 - pitLift[car], baseY + 5 - leftWheelLift[car]);
            canvas.drawImageCentered(imgCockpitBase + 1, centerX + (steerOffset << 1) + halfWidth + 10 + pitLift[car], baseY + 5 - rightWheelLift[car]);
        }
        // The pit crew bar slides in by pitOffset and swings with pitTimer; its colour changes at
        // pitTimer 180.
        if (onPitStraight[car]) {
            // Pit crew
            if (pitState[car] == 1 | pitState[car] == 2) {
                int swing = canvas.sin(pitTimer[car]) >> 4;
                int crewY = baseY - 64 - (pitOffset[car] >> 2);
                int crewX = centerX + pitOffset[car];
                canvas.graphics.setColor(100, 100, 110);
                canvas.fillRect(crewX, crewY - 1, canvas.screenWidth, 3);
                if (pitTimer[car] < 180) {
                    canvas.graphics.setColor(255, 0, 0);
                    canvas.fillRect(crewX - 8, crewY - swing - canvas.offsetY, 16, swing << 1);
                } else {
                    canvas.graphics.setColor(255, 255, 0);
                    canvas.fillRect(crewX - 8, crewY + swing - canvas.offsetY, 16, canvas.abs(swing << 1));
                }
            }
            if (pitState[car] == 3 | pitState[car] == 4) {
                int swing = canvas.sin(pitTimer[car]) >> 4;
                int crewY = baseY - 64 - (pitOffset[car] >> 2);
                int crewX = centerX + pitOffset[car];
                canvas.graphics.setColor(100, 100, 110);
                canvas.fillRect(crewX, crewY - 1, canvas.screenWidth, 3);
                if (pitTimer[car] < 180) {
                    canvas.graphics.setColor(255, 0, 0);
                    canvas.fillRect(crewX - 8, crewY - swing - canvas.offsetY, 16, swing << 1);
                } else {
                    canvas.graphics.setColor(255, 255, 0);
                    canvas.fillRect(crewX - 8, crewY + swing - canvas.offsetY, 16, canvas.abs(swing << 1));
                }
            }
        }
        // Lights: one lamp up to 100, two up to 150, three up to 200, then none and the start; at
        // 4 per frame the start comes after 51 increments.
        if (startLightTimer < 220) {
            if (startLightTimer > 200) {
                drawStartLights((short) canvas.offsetX, (short) (canvas.horizonY - 22), (short) 0);
                raceStarted = 10;
            } else if (startLightTimer > 150) {
                drawStartLights((short) canvas.offsetX, (short) (canvas.horizonY - 22), (short) 3);
            } else if (startLightTimer > 100) {
                drawStartLights((short) canvas.offsetX, (short) (canvas.horizonY - 22), (short) 2);
            } else {
                drawStartLights((short) canvas.offsetX, (short) (canvas.horizonY - 22), (short) 1);
            }
        }
        // The gauge value eases halfway to rpm.
        rpmDisplay[car] += rpm[car] - rpmDisplay[car] >> 1;
        canvas.graphics.setColor(255, 0, 0);
        int gaugeX = canvas.rightX - 10;
        int gaugeY = canvas.offsetY + 10;
        // Needle angle runs from 100 at 0 rpm to 329 at 8500.
        int needleAngle = rpmDisplay[car] / 37 + 100;
        canvas.drawImage(imgCockpitBase + 7, gaugeX - 10, gaugeY - 10);
        // The upshift light blinks above 3000 + gear * 800.
        if (rpm[car] > 3000 + gear[car] * 800 && blinkCounter % 3 == 0) {
            canvas.graphics.setColor(255, 0, 0);
            canvas.fillRect(gaugeX - 9, gaugeY - 9, 2, 2);
        }
        canvas.drawLine(gaugeX, gaugeY, gaugeX + (canvas.cos((short) needleAngle) >> 4), gaugeY + (canvas.sin((short) needleAngle) >> 4));
        canvas.drawText(0, gaugeX + 6, gaugeY + 4, "" + gear[car], 0);
        // Displayed speed is speedDelta / 5.
        canvas.drawText(0, gaugeX + 9, gaugeY + 16, "" + speedDelta[car] / 5, -1);
        // Finishing position in the race.
        if (finishCounter > 0 & sessionPhase == 2 & finished[car] == 1) {
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1) - 12,
                    localizedStrings[1] + carRank[car], 0);
        }
        // While the car card shows, lap and position text is hidden.
        if (carInfoTimer > 0) {
            drawCarCard(car, canvas.offsetX + 5, canvas.bottomY - 20);
        } else {
            if (lapsDone[car] >= 0) {
                canvas.drawText(0, canvas.offsetX, canvas.offsetY + 5 + (canvas.imageHeight(imgCockpitBase + 32) >> 3 << 3),
                        localizedStrings[3] + formatTime(lapTime[car]), 1);
                // The lap counter shows the lap in progress, held at raceLaps after the finish.
                if (1 + lapsDone[car] <= raceLaps) {
                    canvas.drawText(0, canvas.rightX - 2, canvas.bottomY - 15,
                            localizedStrings[2] + (1 + lapsDone[car]) + "/" + raceLaps, -1);
                } else {
                    canvas.drawText(0, canvas.rightX - 2, canvas.bottomY - 15,
                            localizedStrings[2] + lapsDone[car] + "/" + raceLaps, -1);
                }
            } else {
                canvas.drawText(0, canvas.offsetX, canvas.offsetY + 5 + (canvas.imageHeight(imgCockpitBase + 32) >> 3 << 3),
                        localizedStrings[3] + formatTime(0L), 1);
                canvas.drawText(0, canvas.rightX - 2, canvas.bottomY - 15, localizedStrings[2] + 0 + "/" + raceLaps, -1);
            }
            if (sessionPhase == 1) {
                canvas.drawText(0, canvas.offsetX + 2, canvas.bottomY - 15, sessionName, 1);
            } else {
                canvas.drawText(0, canvas.offsetX, canvas.bottomY - 15, localizedStrings[1], 1);
                canvas.drawText(0, canvas.offsetX + 40, canvas.bottomY - 15, "" + racePosition[car], -1);
            }
            // Option icons 53 and 54 mark gearbox 1 and autoThrottle 1.
            if (gearboxType[car] == 1 & autoThrottle[car] == 0) {
                canvas.drawImage(imgCockpitBase + 53, canvas.offsetX + 5, canvas.bottomY - 20);
            } else if (gearboxType[car] == 0 & autoThrottle[car] == 1) {
                canvas.drawImage(imgCockpitBase + 54, canvas.offsetX + 5, canvas.bottomY - 20);
            } else if (gearboxType[car] == 1 & autoThrottle[car] == 1) {
                canvas.drawImage(imgCockpitBase + 53, canvas.offsetX + 5, canvas.bottomY - 20);
                canvas.drawImage(imgCockpitBase + 54, canvas.offsetX + 25, canvas.bottomY - 20);
            }
        }
        // lapTime runs live until the last lap. advanceSegment replaces it at each crossing.
        if (lapsDone[car] < raceLaps) {
            lapTime[car] = (int) (System.currentTimeMillis() - lapStart[car]);
        }
        if (lapMessageTimer > 0) {
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1),
                    localizedStrings[4] + lapTimeText, 0);
        }
        if (lapMessageTimer < 0) {
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1),
                    localizedStrings[3] + lapTimeText, 0);
        }
        if (cameraKeyDelay > 0 & carInfoTimer <= 0) {
            canvas.drawText(0, canvas.offsetX + (canvas.screenWidth >> 1), canvas.offsetY + (canvas.screenHeight >> 1) + 10,
                    localizedStrings[cameraMode + 51], 0);
        }
        // Player switch countdown: string 31 after a switch, string 30 before it.
        if (playerSwitchTimer != 0) {
            if (playerSwitchTimer > 0) {
                canvas.drawText(1, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 40,
                        localizedStrings[31] + " " + canvas.abs(playerSwitchTimer >> 3), 0);
            } else {
                canvas.drawText(1, canvas.offsetX + (canvas.screenWidth >> 1), canvas.bottomY - 40,
                        localizedStrings[30] + " " + canvas.abs(playerSwitchTimer >> 3), 0);
            }
        }
        // The pit sign blinks on the pit straight when a stop is needed.
        if (onPitStraight[car] & needsPit[car] & blinkCounter > 5) {
            canvas.graphics.setColor(0, 0, 0);
            canvas.fillRect(canvas.offsetX + 5, 25, 39, 28);
            canvas.graphics.setColor(255, 200, 0);
            canvas.drawRect(canvas.offsetX + 5, 25, 39, 28);
            canvas.graphics.drawString("to Pit", canvas.offsetX + 25, 35, Graphics.TOP | Graphics.HCENTER);
        }
        // Fuel and tyre gauges
        short fuelBar = (short) (fuelLevel[car] >> 8 >> 1);
        // Full fuel 9000 >> 9 gives a 17-pixel bar, the frame's height; red grows and green
        // shrinks as the bar drops.
        canvas.graphics.setColor(250 - (fuelBar << 3), fuelBar << 3, 0);
        canvas.fillRect(canvas.rightX - 40, canvas.offsetY + 19 - fuelBar, 5, fuelBar);
        canvas.graphics.setColor(0, 0, 0);
        canvas.drawRect(canvas.rightX - 40, canvas.offsetY + 1, 5, 17);
        short tyreBar = (short) (tyreLife[car] >> 8 >> 1);
        canvas.graphics.setColor(250 - (tyreBar << 3), tyreBar << 3, 0);
        canvas.fillRect(canvas.rightX - 48, canvas.offsetY + 19 - tyreBar, 5, tyreBar);
        canvas.graphics.setColor(0, 0, 0);
        canvas.drawRect(canvas.rightX - 48, canvas.offsetY + 1, 5, 17);
        // Labels blink once a bar is 10 pixels or less.
        if (canvas.screenHeight > 100) {
            if (blinkCounter > 5 | fuelBar > 10) {
                canvas.drawText(0, canvas.rightX - 40, canvas.offsetY + 20, "f", 1);
            }
            if (blinkCounter > 5 | tyreBar > 10) {
                canvas.drawText(0, canvas.rightX - 48, canvas.offsetY + 20, "t", 1);
            }
        }
    }

    /**
     * Projects each window slot, fills ground and background, then draws the road from far to near
     * with stripes, verges, objects and cars interleaved.
     */
    void drawRoad(int car) {
        int horizonMin = 100000;
        int curveX = 0;
        int curveY = 0;
        short horizonSegment = 0;
        // Cockpit view outside a pit stop draws the road 15 pixels shorter; the height is restored
        // at the end, so both changes must stay paired.
        if (cameraMode == 0 && pitState[car] == 0) {
            canvas.screenHeight -= 15;
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
        }
        // Resets drawState for cars 0 to carCount.
        for (int n = 0; n <= carCount; n++) {
            drawState[n] = 0;
        }
        // Car drawing starts with the leader and follows carAtPosition.
        nextDrawCar = carAtPosition[1];
        // Projects the road edges of each segment onto the screen
        for (short seg = 0; seg <= this.maxSegment; seg++) {
            // Signed square of the slot distance / 100: slot 8 with depthPos 2000 gives 300 and
            // depth 90000.
            int dz = (4000 * seg - depthPos[car]) / 100;
            long depth = dz * dz * canvas.signum(dz);
            long depthStep = depth >> 6;
            long bend = depthStep * (depthStep >> 1);
            // A slot's curve offset sums the forces of the nearer slots, so slot 0 has none.
            curveOffsetX[seg] = curveX;
            curveOffsetY[seg] = curveY;
            int bendX = (int) (bend * curveOffsetX[seg] >> 8 >> 7);
            int bendY = (int) (bend * curveOffsetY[seg] >> 8 >> 7);
            // Edges at height 10000 give the wall tops; the ground edges below use no roll.
            canvas.project(-edgeDistance[car][seg] + bendX, bendY + 10000, (int) depth, viewAngle, viewRoll);
            edgeLeftY[seg] = canvas.projected[1];
            canvas.project(edgeDistance[car][seg] + bendX, bendY + 10000, (int) depth, viewAngle, viewRoll);
            edgeRightY[seg] = canvas.projected[1];
            if (edgeLeftY[seg] > edgeRightY[seg]) {
                edgeTopY[seg] = edgeRightY[seg];
            } else {
                edgeTopY[seg] = edgeLeftY[seg];
            }
            canvas.project(-edgeDistance[car][seg] + bendX, bendY, (int) depth, viewAngle, (short) 0);
            roadLeftX[seg] = canvas.projected[0];
            roadLeftY[seg] = canvas.projected[1];
            canvas.project(edgeDistance[car][seg] + bendX, bendY, (int) depth, viewAngle, (short) 0);
            roadRightX[seg] = canvas.projected[0];
            roadRightY[seg] = roadLeftY[seg];
            // Tracks the highest road point on screen and its slot.
            if (canvas.projected[1] < horizonMin) {
                horizonMin = canvas.projected[1];
                horizonSegment = seg;
            }
            // Kerbs widen by 2 pixels per slot nearer the viewer.
            kerbRightX[seg] = (short) (roadRightX[seg] + (this.maxSegment - seg << 1));
            kerbRightY[seg] = roadRightY[seg];
            kerbLeftX[seg] = (short) (roadLeftX[seg] - (this.maxSegment - seg << 1));
            kerbLeftY[seg] = roadLeftY[seg];
            curveX += lateralForce[car][seg];
            curveY += longForce[car][seg];
        }
        canvas.graphics.setColor(this.groundColor);
        // Ground band from the horizon down to the highest road point.
        canvas.fillRect(canvas.offsetX, canvas.offsetY + horizonLine, canvas.screenWidth, horizonMin - horizonLine);
        // Background tiles span the width from one tile left; in rain, canvas.random(20) returning
        // 9 draws a lightning flash instead.
        if (!(canvas.random(20L) == 9 & weather > 1)) {
            int tiles = canvas.screenWidth / canvas.imageWidth(imgCockpitBase + 10) + 1;
            for (int n = -1; n < tiles; n++) {
                canvas.drawImage(imgCockpitBase + 10, backgroundScroll + n * canvas.imageWidth(imgCockpitBase + 10),
                        canvas.offsetY + horizonLine - canvas.imageHeight(imgCockpitBase + 10));
            }
        } else {
            // Lightning in the rain
            canvas.graphics.setColor(240, 240, 250);
            canvas.fillRect(canvas.offsetX, canvas.offsetY, canvas.screenWidth, horizonLine - canvas.offsetY);
        }
        int stripeShade = 70;
        int kerbRed = 130;
        int laneBlue = 130;
        int laneGreen = 140;
        if (weather > 0) {
            stripeShade = 80;
            laneGreen = 130;
            laneBlue = 150;
            kerbRed = 120;
        }
        // Draws from the farthest segment to the nearest
        for (short seg = this.maxSegment; seg >= 0; seg--) {
            // Fog from distance: slot 8 at depthPos 0 gives 250 and the cap 65, slot 4 gives 125
            // and shade 12.
            int fog = seg * 4000 - depthPos[car] >> 7;
            int shade = fog * fog / 250 - 50;
            if (shade > 65) {
                shade = 65;
            }
            if (shade < 0) {
                shade = 0;
            }
            if (seg < this.maxSegment) {
                // Object types 5 and 6 mark pit lane slots.
                boolean pitLane = eventType[car][seg] == 5 | eventType[car][seg] == 6;
                // Verge shade adds the size of the side values to the fog shade.
                short sideShade = (short) ((canvas.abs(sideOffset[car][seg] + sideAngle[car][seg]) << 3) + shade);
                // Stripe parity compares with stripePhase, which flips on every window step.
                if (seg % 2 == stripePhase[car]) {
                    canvas.graphics.setColor(0, 0, 0);
                    // Side values below -8 draw wall posts at the kerb.
                    if (sideAngle[car][seg] < -8) {
                        canvas.drawLine((int) kerbRightX[seg + 1], (int) edgeTopY[seg + 1], (int) kerbRightX[seg + 1], (int) kerbRightY[seg + 1]);
                    }
                    if (sideOffset[car][seg] < -8) {
                        canvas.drawLine((int) kerbLeftX[seg + 1], (int) edgeTopY[seg + 1], (int) kerbLeftX[seg + 1], (int) kerbLeftY[seg + 1]);
                    }
                    canvas.graphics.setColor(sideShade + 20, sideShade + 20, sideShade);
                    if (sideOffset[car][seg] > 0) {
                        canvas.fillRect(0, edgeTopY[seg], kerbLeftX[seg + 1], kerbLeftY[seg] - edgeTopY[seg]);
                    }
                    if (sideAngle[car][seg] > 0) {
                        canvas.fillRect(kerbRightX[seg + 1], edgeTopY[seg], canvas.screenWidth - kerbRightX[seg + 1], kerbRightY[seg] - edgeTopY[seg]);
                    }
                    if (pitLane) {
                        canvas.fillRect(kerbLeftX[seg + 1] + (kerbRightX[seg + 1] - kerbLeftX[seg + 1]) * 2 / 3, edgeTopY[seg],
                                (kerbRightX[seg + 1] - kerbLeftX[seg + 1]) * 2 / 3, edgeTopY[seg + 1] - edgeTopY[seg]);
                    } else if (sideAngle[car][seg] != 0 | sideOffset[car][seg] != 0) {
                        canvas.fillRect(kerbLeftX[seg + 1], edgeTopY[seg], kerbRightX[seg + 1] - kerbLeftX[seg + 1], edgeTopY[seg + 1] - edgeTopY[seg]);
                    }
                    canvas.graphics.setColor(57 + shade, 57 + shade, 57 + shade);
                    canvas.fillRect(roadLeftX[seg], roadLeftY[seg + 1], roadRightX[seg] - roadLeftX[seg], roadLeftY[seg] - roadLeftY[seg + 1]);
                    // Kerb colour marks curves above 10.
                    if (canvas.abs(lateralForce[car][seg]) > 10) {
                        canvas.graphics.setColor(140 + shade, 140 + shade, laneBlue + shade);
                    } else {
                        canvas.graphics.setColor(150 + shade, laneGreen + shade, 0 + shade);
                    }
                    canvas.fillRect(kerbLeftX[seg] + kerbLeftX[seg + 1] >> 1, kerbLeftY[seg + 1], roadLeftX[seg] - kerbLeftX[seg],
                            roadRightY[seg] - roadRightY[seg + 1] >> 1);
                    canvas.fillRect(roadRightX[seg] + roadRightX[seg + 1] >> 1, roadRightY[seg + 1], roadLeftX[seg] - kerbLeftX[seg],
                            roadRightY[seg] - roadRightY[seg + 1] >> 1);
                    canvas.fillRect(kerbLeftX[seg], kerbLeftY[seg + 1] + kerbLeftY[seg] >> 1, roadLeftX[seg] - kerbLeftX[seg],
                            (roadRightY[seg] - roadRightY[seg + 1] >> 1) + 1);
                    canvas.fillRect(roadRightX[seg], kerbLeftY[seg + 1] + kerbLeftY[seg] >> 1, roadLeftX[seg] - kerbLeftX[seg],
                            (roadRightY[seg] - roadRightY[seg + 1] >> 1) + 1);
                    // Pit lane slots draw object 5 inside the right edge and a lane line; other
                    // objects sit 4500 outside the right edge.
                    if (eventType[car][seg] != 0) {
                        if (pitLane) {
                            drawTrackObject((short) 5, seg, -1500 + edgeDistance[car][seg], 50);
                            canvas.drawLine((short) (roadLeftX[seg + 0] + (roadRightX[seg + 0] - roadLeftX[seg + 0]) * 20 / 30),
                                    (short) (roadLeftY[seg + 0] + (roadRightY[seg + 0] - roadLeftY[seg + 0]) * 20 / 30 - 1),
                                    roadRightX[seg + 0], roadRightY[seg + 0] - 1);
                        } else if (eventType[car][seg] != 0) {
                            drawTrackObject(eventType[car][seg], seg, 4500 + edgeDistance[car][seg], 50);
                        }
                    }
                } else {
                    // Other stripe: verges, dark walls, grey road and red or yellow kerbs.
                    canvas.graphics.setColor(sideShade + 20, sideShade + 20, sideShade);
                    if (sideOffset[car][seg] > 0) {
                        canvas.fillRect(0, edgeTopY[seg], kerbLeftX[seg + 1], kerbLeftY[seg] - edgeTopY[seg]);
                    }
                    if (sideOffset[car][seg] < 0 && sideOffset[car][seg] >= -8) {
                        canvas.fillRect(kerbLeftX[seg], edgeTopY[seg], kerbLeftX[seg + 1] - kerbLeftX[seg], kerbLeftY[seg] - edgeTopY[seg]);
                    }
                    if (sideAngle[car][seg] > 0) {
                        canvas.fillRect(kerbRightX[seg + 1], edgeTopY[seg], canvas.screenWidth - kerbRightX[seg + 1], kerbRightY[seg] - edgeTopY[seg]);
                    }
                    if (sideAngle[car][seg] < 0 && sideAngle[car][seg] >= -8) {
                        canvas.fillRect(kerbRightX[seg + 1], edgeTopY[seg], kerbRightX[seg] - kerbRightX[seg + 1], kerbRightY[seg] - edgeTopY[seg]);
                    }
                    canvas.graphics.setColor(20, 20, 20);
                    if (pitLane) {
                        canvas.fillRect(kerbLeftX[seg + 1] + (kerbRightX[seg + 1] - kerbLeftX[seg + 1]) * 2 / 3, edgeTopY[seg],
                                (kerbRightX[seg + 1] - kerbLeftX[seg + 1]) * 2 / 3, edgeTopY[seg + 1] - edgeTopY[seg]);
                    } else if ((sideOffset[car][seg] != 0 | sideAngle[car][seg] != 0) && sideAngle[car][seg] >= -8
                            && sideOffset[car][seg] >= -8) {
                        canvas.fillRect(kerbLeftX[seg + 1], edgeTopY[seg], kerbRightX[seg + 1] - kerbLeftX[seg + 1], edgeTopY[seg + 1] - edgeTopY[seg]);
                    }
                    canvas.graphics.setColor(stripeShade + shade, stripeShade + shade, stripeShade + shade);
                    canvas.fillRect(roadLeftX[seg], roadLeftY[seg + 1], roadRightX[seg] - roadLeftX[seg], roadLeftY[seg] - roadLeftY[seg + 1]);
                    if (canvas.abs(lateralForce[car][seg]) > 10) {
                        canvas.graphics.setColor(kerbRed + shade, 0 + shade, 0 + shade);
                    } else {
                        canvas.graphics.setColor(120 + shade, 100 + shade, 0 + shade);
                    }
                    canvas.fillRect(kerbLeftX[seg] + kerbLeftX[seg + 1] >> 1, kerbLeftY[seg + 1], roadLeftX[seg] - kerbLeftX[seg],
                            roadRightY[seg] - roadRightY[seg + 1] >> 1);
                    canvas.fillRect(roadRightX[seg] + roadRightX[seg + 1] >> 1, roadRightY[seg + 1], roadLeftX[seg] - kerbLeftX[seg],
                            roadRightY[seg] - roadRightY[seg + 1] >> 1);
                    canvas.fillRect(kerbLeftX[seg], kerbLeftY[seg + 1] + kerbLeftY[seg] >> 1, roadLeftX[seg] - kerbLeftX[seg],
                            (roadRightY[seg] - roadRightY[seg + 1] >> 1) + 1);
                    canvas.fillRect(roadRightX[seg], kerbLeftY[seg + 1] + kerbLeftY[seg] >> 1, roadLeftX[seg] - kerbLeftX[seg],
                            (roadRightY[seg] - roadRightY[seg + 1] >> 1) + 1);
                    // Objects on this stripe sit 4500 outside the left edge.
                    if (eventSide[car][seg] != 0) {
                        drawTrackObject(eventSide[car][seg], seg, -4500 - edgeDistance[car][seg], 50);
                    }
                }
            }
            // Up to three cars can be drawn at each slot once the road behind them is painted.
            if (nextDrawCar < carCount) {
                for (int tries = 0; drawCar(nextDrawCar, seg) && tries < 3; tries++) {}
            }
            // Below the highest road point the screen is filled with a fixed colour before nearer
            // slots paint over it.
            if (seg == horizonSegment) {
                canvas.graphics.setColor(1192464);
                canvas.fillRect(0, horizonMin + canvas.offsetY, canvas.screenWidth, canvas.screenHeight - (horizonMin + canvas.offsetY));
            }
        }
        if (cameraMode == 0 && pitState[car] == 0) {
            canvas.screenHeight += 15;
            canvas.setClip(canvas.offsetX, canvas.offsetY, canvas.screenWidth, canvas.screenHeight);
        }
    }

    /**
     * Reads the map, sets the lap length (100 pieces give 800000) and rebuilds the minimap points.
     */
    void loadTrack(String name) {
        readTrackMap("/tracks/" + name + "/map.txt");
        trackLength = pieceCount * 4000 * subSegments;
        buildFullMap();
    }

    /**
     * Tiles the image over the screen, each row shifted by a cosine of its y plus wallpaperPhase.
     */
    public void drawWallpaper(int image) {
        short tileWidth = canvas.imageWidth(image);
        short tileHeight = canvas.imageHeight(image);
        int maxX = canvas.screenWidth + tileWidth;
        int maxY = canvas.screenHeight + tileHeight;
        wallpaperPhase += 5;
        // Tiled background that sways like a wave, with a different phase on each row
        for (int y = 0; y <= maxY; y += tileHeight) {
            for (int x = (canvas.cos(canvas.wrap((y << 5) + wallpaperPhase, 360)) >> 3) - tileWidth; x <= maxX; x += tileWidth) {
                canvas.drawImage(image, x, y);
            }
        }
    }

    /**
     * Reads a map file: the header line gives the image name, two more fields and the sky and
     * ground colours, and later lines give seven piece columns until a line starting with '#'.
     */
    public void readTrackMap(String path) {
        pieceCount = 0;
        canvas.openResource(path);
        String line = canvas.readLine();
        trackImageName = canvas.field(line, 1);
        trackField2 = canvas.field(line, 2);
        trackField3 = canvas.field(line, 3);
        skyColor = Integer.parseInt(canvas.field(line, 4));
        this.groundColor = Integer.parseInt(canvas.field(line, 5));
        // Reads track pieces up to a line starting with '#'
        while (!line.substring(0, 1).equals("#")) {
            line = canvas.readLine();
            // Stops adding pieces at end of stream.
            if (!canvas.endOfStream & !line.substring(0, 1).equals("#")) {
                pieceCurve[pieceCount] = (short) canvas.parseInt(canvas.field(line, 1));
                pieceSlope[pieceCount] = (short) canvas.parseInt(canvas.field(line, 2));
                pieceWidth[pieceCount] = (short) canvas.parseInt(canvas.field(line, 3));
                pieceObjectB[pieceCount] = (short) canvas.parseInt(canvas.field(line, 4));
                pieceObjectA[pieceCount] = (short) canvas.parseInt(canvas.field(line, 5));
                pieceBorderA[pieceCount] = (short) canvas.parseInt(canvas.field(line, 6));
                pieceBorderB[pieceCount] = (short) canvas.parseInt(canvas.field(line, 7));
                pieceCount++;
            }
        }
        canvas.closeResource();
    }

    /**
     * Draws a filled quad shifted by the canvas origin, skipped when no frame is ready.
     */
    void drawQuad(short x1, short y1, short x2, short y2, short x3, short y3, short x4, short y4, short mode, short color) {
        if (!canvas.frameReady) {
            return;
        }
        if (mode == 1) {
            canvas.fillQuad((short) (x1 + canvas.offsetX), (short) (y1 + canvas.offsetY), (short) (x2 + canvas.offsetX),
                    (short) (y2 + canvas.offsetY), (short) (x3 + canvas.offsetX), (short) (y3 + canvas.offsetY),
                    (short) (x4 + canvas.offsetX), (short) (y4 + canvas.offsetY), mode, color);
        } else {
            canvas.fillQuad((short) (x1 + canvas.offsetX), (short) (y1 + canvas.offsetY), (short) (x2 + canvas.offsetX),
                    (short) (y2 + canvas.offsetY), (short) (x3 + canvas.offsetX), (short) (y3 + canvas.offsetY),
                    (short) (x4 + canvas.offsetX), (short) (y4 + canvas.offsetY), mode, color);
        }
    }
}
