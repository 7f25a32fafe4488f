/*
 * Gathers what a full-screen MIDP game needs into one canvas: an off-screen back buffer with
 * drawing helpers, frame pacing with frame skipping, polled key flags, fixed-point 3D projection
 * with a scanline quad filler, line-based text resources with word wrapping, prioritised sound
 * slots, and record-store storage that includes an application and registration code check.
 * initScreen must run before any drawing, because it creates the back buffer, its Graphics and the
 * scan-row array; initTables must run before sin, cos or either projection. The drawing helpers
 * only write to the back buffer and return early while frameReady is false. waitFrame sets that
 * flag from elapsed time, and presentFrame hands the buffer to paint through frameDirty, blocking
 * until paint has copied it. The platform's key callbacks set flags in two arrays that the polling
 * helpers read and clear.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas
{

    // All Declaration
    int borderEnabled;
    /**
     * Key codes the device reports for the game actions, looked up once in the constructor; the
     * is...Pressed helpers accept them alongside fixed codes.
     */
    int keyUp;
    int keyDown;
    int keyLeft;
    int keyRight;
    int keyFire;
    boolean running;
    /**
     * When set together with frameDirty, the next paint blacks out the whole canvas once, which
     * covers the margins around the centred back buffer.
     */
    boolean clearPending;
    /**
     * Handshake between the game thread and paint: presentFrame sets it and spins until paint
     * clears it after copying the back buffer, so it is volatile for the spinning thread to see
     * the change.
     */
    volatile boolean frameDirty;
    /**
     * Fill and outline colours used by drawPanel; showMessage sets them to two greys.
     */
    int lightColor;
    int darkColor;
    int idleCounter;
    boolean paused;
    boolean visible;
    /**
     * Set by hideNotify; the next presentFrame consumes it and shows the pause message.
     */
    boolean wasHidden;
    String pauseLabel;
    int lineCount;
    /**
     * Fraction bits of the fixed-point maths: table values peak at 128, so each product with a
     * table value is shifted right by 7.
     */
    short fixedShift;
    /**
     * State of the buffered resource reader shared by openResource, readByte, readLine and
     * closeResource; readOffset counts bytes consumed and bytesRead counts bytes fetched so far.
     */
    byte readBuffer[];
    int bufferSize;
    InputStream inputStream;
    boolean endOfStream;
    int lineIndex;
    int charIndex;
    int readOffset;
    int totalBytes;
    int bytesRead;
    int bufferBase;
    Font font;
    /**
     * Milliseconds of frame budget carried between waitFrame calls: positive when ahead of
     * schedule, negative when behind.
     */
    long frameDebt;
    long frameStartTime;
    /**
     * Frame-skip gate: while it is false every drawing helper returns at once, so a late frame
     * costs no drawing time.
     */
    boolean frameReady;
    boolean active;
    /**
     * When true, drawText draws nothing.
     */
    boolean textHidden;
    short spriteFrame;
    short spriteIndex;
    short spriteCount;
    Random random;
    /**
     * Camera position in world units, subtracted from each point before the view rotation in
     * project and projectRotated.
     */
    int cameraX;
    int cameraY;
    int cameraZ;
    /**
     * Perspective parameters: a screen offset is coordinate * scale / (depthOffset + depth *
     * depthFactor / 4).
     */
    short projectionScale;
    short verticalScale;
    short depthFactor;
    short depthOffset;
    short shadowOffset;
    short spareShort;
    /**
     * Intermediate values of the most recent projection, left set after each call.
     */
    int rotatedX;
    int rotatedY;
    int rotatedZ;
    long viewX;
    long viewY;
    long viewDepth;
    int relX;
    int relY;
    int relZ;
    /**
     * Screen point that the view-space origin projects to; initScreen places it near the centre.
     */
    short horizonX;
    short horizonY;
    /**
     * Two-element result of project and projectRotated, x then y; every call reuses this same
     * array.
     */
    short projected[];
    /**
     * Per-row x limits written by scanEdge and read by fillQuad: column 1 holds the x from
     * downward edges and column 0 the x from upward edges.
     */
    short scanSpans[][];
    /**
     * Scaled vertex coordinates for fillQuad, x and y interleaved; only the first eight entries
     * are written.
     */
    short polyCoords[];
    /**
     * One entry per whole degree from 0 to 360, filled by initTables.
     */
    int sinTable[];
    int cosTable[];
    boolean updateFlag;
    short pendingKey;
    char lastChar;
    boolean wasDrawn;
    /**
     * Graphics of backBuffer; all game drawing goes here, and paint copies the image to the
     * screen.
     */
    Graphics graphics;
    Image backBuffer;
    /**
     * Top-left corner of the back buffer on the canvas, which centres it when the canvas is
     * larger.
     */
    int offsetX;
    int offsetY;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    /**
     * Real canvas size from getWidth and getHeight; it bounds the rows that scanEdge and fillQuad
     * may touch.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Bounds used by fillQuad's trivial reject; clipLeft and clipTop also restore the clip after
     * drawRotated.
     */
    int clipLeft;
    int rightX;
    int clipTop;
    int bottomY;
    short cursorX;
    short cursorY;
    /**
     * Pressed flags indexed by key code: keyStates covers codes 0..100, and negKeyStates covers
     * -1..-100 through their negation, so keyPressed never sets entry 0 of negKeyStates.
     */
    private volatile boolean keyStates[];
    private volatile boolean negKeyStates[];
    short lastSlot;
    /**
     * Image slots filled by loadImage; empty slots stay null and the draw helpers skip them.
     */
    Image images[];
    RecordStore recordStore;
    static final short SOUND_SLOTS = 10;
    /**
     * Per-slot sound data: priority (loadSound sets it to the slot number), a paused flag, the
     * byte length and the Sound itself. currentSound 0 stands for nothing current.
     */
    int soundPriority[];
    short soundPaused[];
    int soundLength[];
    int soundVolume[];
    Sound sounds[];
    Sound loopSound;
    boolean soundEnabled;
    /**
     * Set by playSound to the playing slot's length minus 45 and compared by canPlaySound; it is
     * zeroed whenever the current sound is stopped.
     */
    int soundRemaining;
    int currentSound;
    int playLoops;
    int spare;
    boolean registered;

    // GAMECANVAS
    GameCanvas()
    {
        // A value of 1 lets drawPanel draw rounded corners; 0 forces square ones.
        borderEnabled = 1;
        keyUp = getKeyCode(Canvas.UP);
        keyDown = getKeyCode(Canvas.DOWN);
        keyLeft = getKeyCode(Canvas.LEFT);
        keyRight = getKeyCode(Canvas.RIGHT);
        keyFire = getKeyCode(Canvas.FIRE);
        running = true;
        clearPending = true;
        frameDirty = true;
        idleCounter = 0;
        paused = false;
        visible = false;
        wasHidden = false;
        pauseLabel = "Pause";
        // Shift 7 means a scale of 128, which matches the peak value stored in the trig tables.
        fixedShift = 7;
        readBuffer = null;
        bufferSize = 1024;
        endOfStream = false;
        lineIndex = 0;
        charIndex = 0;
        readOffset = 0;
        totalBytes = 0;
        bytesRead = 0;
        bufferBase = 0;
        font = null;
        textHidden = false;
        spriteFrame = 0;
        spriteIndex = 0;
        spriteCount = 0;
        random = new Random();
        projected = new short[2];
        polyCoords = new short[16];
        // 361 entries so that angle 360 is a valid index; they stay zero until initTables runs.
        sinTable = new int[361];
        cosTable = new int[361];
        updateFlag = true;
        pendingKey = 0;
        wasDrawn = false;
        // 101 entries so that codes 0..100 fit; keyPressed drops any code outside -100..100.
        keyStates = new boolean[101];
        negKeyStates = new boolean[101];
        lastSlot = 0;
        images = new Image[600];
        soundPriority = new int[SOUND_SLOTS];
        soundPaused = new short[SOUND_SLOTS];
        soundLength = new int[SOUND_SLOTS];
        sounds = new Sound[SOUND_SLOTS];
        soundEnabled = true;
        soundRemaining = 0;
        currentSound = 0;
        playLoops = 1;
    }

    // HIDENOTIFY
    protected void hideNotify()
    {
        // Restarting the frame timer keeps the time spent hidden out of frameDebt, and wasHidden
        // makes the next presentFrame show the pause message.
        wasHidden = true;
        resetFrame();
    }

    // SHOWNOTIFY
    protected void showNotify()
    {
        resetFrame();
    }

    // AFFICHER TOUT EN FONCTION DE LA TAILLE
    void initScreen(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // A canvas reported as 146 pixels tall is treated as 160 pixels tall.
        if(canvasHeight == 146)
            canvasHeight = 160;
        if(canvasWidth <= screenWidth)
            screenWidth = canvasWidth;
        if(canvasHeight <= screenHeight)
            screenHeight = canvasHeight;
        // Subtraction binds before the shift, so a 176-wide canvas with a 128-wide screen gives
        // (176 - 128) >> 1 = 24 pixels of margin on each side.
        offsetX = canvasWidth - screenWidth >> 1;
        offsetY = canvasHeight - screenHeight >> 1;
        clipLeft = 0;
        rightX = screenWidth;
        clipTop = 0;
        bottomY = screenHeight;
        backBuffer = null;
        // The back buffer and its Graphics must exist before setFont or any drawing helper runs.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        random.setSeed(System.currentTimeMillis());
        cameraX = 0;
        cameraY = 1000;
        cameraZ = -1000;
        projectionScale = 1000;
        verticalScale = 1000;
        depthFactor = 48;
        depthOffset = 9500;
        // For a 128 by 128 screen the centre is (64, 64) and the horizon point is (63, 59).
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        horizonX = (short)(-1+ (screenWidth >> 1));
        horizonY = (short)(-5 + (screenHeight >> 1));
        // Makes paint clear the whole canvas before the first frame is copied.
        clearPending = true;
        frameDirty = true;
        idleCounter = 0;
        // Two spare rows beyond canvasHeight, since scanEdge may write row canvasHeight.
        scanSpans = new short[canvasHeight + 2][2];
        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // SET FONT DU TEXT
    void setFont(int face, int style, int size)
    {
        // The stored font is also used by textWidth and getFontHeight, so wrapping measures with
        // the font that is actually drawn.
        font = Font.getFont(face, style, size);
        graphics.setFont(font);
    }

    // DRAW LE TEXT DANS LE JEU (shadow == 1 : OMBRE NOIRE DECALEE)
    void drawText(int shadow, int x, int y, String text, int textAlignment)
    {
        if(!frameReady)
            return;
        // Alignment 1 anchors left, 0 centres and -1 anchors right; any other value leaves anchor
        // 0, which MIDP treats as top-left.
        int textAnchor = 0;
        if(!textHidden)
        {
            if(textAlignment == 1)
                textAnchor = Graphics.TOP | Graphics.LEFT;
            if(textAlignment == 0)
                textAnchor = Graphics.TOP | Graphics.HCENTER;
            if(textAlignment == -1)
                textAnchor = Graphics.TOP | Graphics.RIGHT;
            // The black copy is drawn first, one pixel down and to the right, so the white text
            // lands on top of it; the colour is left white afterwards.
            if(shadow == 1)
            {
                graphics.setColor(0);
                graphics.drawString(text, x + 1, y + 1, textAnchor);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawString(text, x, y, textAnchor);
        }
    }

    // CREATE IMAGE AVEC FICHIER QUI SONT EN PNG
    void loadImage(int slotIndex, String prefix)
    {
        try
        {
            // The name is lowercased and ".png" is appended; a missing resource throws
            // IOException, which leaves the slot as it was.
            images[slotIndex] = Image.createImage(prefix.toLowerCase() + ".png");
        }
        catch(IOException ioexception) { }
    }

    // ATTENTE D'UN BOUTON PRESSE 
    int awaitKey(int keyCode)
    {
        // keyCode 0 waits for any key, scanning codes -100..100 and keeping the highest one that
        // is down; any other value waits for that one code. The loop only spins, so it ends only
        // once keyPressed has set a flag; the flag is not cleared before returning.
        int keyResult = 0;
        do
        {
            if(keyResult != 0)
                break;
            if(keyCode == 0)
            {
                for(int k = (-negKeyStates.length + 1); k < keyStates.length; k++)
                    if(isKeyDown(k))
                        keyResult = k;

            } else
            if(isKeyDown(keyCode))
                keyResult = keyCode;
        } while(true);
        return keyResult;
    }

    // RESETTER LES BOUTONS PRESSE
    void resetInput()
    {
        // Clears both flag arrays; a key that is still held stays cleared until it is pressed
        // again, because only keyPressed sets flags.
        for(short k = 0; k < keyStates.length; k++)
            keyStates[k] = false;

        for(short k = 0; k < negKeyStates.length; k++)
            negKeyStates[k] = false;

    }

    // RECUPERER LA TAILLE DE LA HAUTEUR
    short imageHeight(int slotIndex)
    {
        if(images[slotIndex] != null)
            return (short)images[slotIndex].getHeight();
        else
            return 0;
    }

    // RECUPERER LA TAILLE DE LA LARGEUR
    short imageWidth(int slotIndex)
    {
        if(images[slotIndex] != null)
            return (short)images[slotIndex].getWidth();
        else
            return 0;
    }

    // AFFICHER UNE IMAGE ANCREE EN HAUT A GAUCHE
    void drawImage(int slotIndex, int x, int y)
    {
        if(frameReady && images[slotIndex] != null)
            graphics.drawImage(images[slotIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // AFFICHER UNE IMAGE CENTREE SUR LE POINT
    void drawImageCentered(int slotIndex, int x, int y)
    {
        if(frameReady && images[slotIndex] != null)
            graphics.drawImage(images[slotIndex], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // SLICES POUR LES IMAGES
    void drawRotated(int slotIndex, short x, short y, short slices)
    {
        if(!frameReady)
            return;
        if(images[slotIndex] == null)
            return;
        short sliceWidth = (short)images[slotIndex].getWidth();
        short sliceHeight = (short)images[slotIndex].getHeight();
        // Fixed-point with 7 fraction bits, where slices is the total vertical shift in pixels
        // spread over the strips. For a 32-wide image and slices 8: step x = 4096 / 5 = 819 (about
        // 6.4 px), count = 4096 / 820 + 1 = 5 strips, and step y = 1024 / 5 = 204 (about 1.6 px
        // per strip).
        short sliceStepX = (short)((sliceWidth << fixedShift) / (abs((short)(slices >> 1)) + 1));
        short sliceCount = (short)((sliceWidth << fixedShift) / (sliceStepX + 1) + 1);
        short sliceStepY = (short)((slices << fixedShift) / sliceCount);
        // fixedShift - 1 binds before the shift, so half the width and half the height are
        // subtracted to centre the image on (x, y). The accumulators are shorts, so x << 7 and y
        // << 7 must stay below 32768.
        short sliceXAcc = (short)((x << fixedShift) - (sliceWidth << fixedShift - 1));
        short sliceYAcc = (short)(((y << fixedShift) - (sliceHeight << fixedShift - 1)) - ((sliceStepY * sliceCount) >> 1));
        short sliceDrawX = (short)(sliceXAcc >> fixedShift);
        // The image is drawn at the same x on every pass; only the clip window moves right by one
        // strip while the image moves down, so each strip shows its own columns shifted
        // vertically.
        for(short slice = 0; slice < sliceCount; slice++)
        {
            graphics.setClip(sliceXAcc >> fixedShift, sliceYAcc >> fixedShift, (sliceStepX >> fixedShift) + 1, sliceHeight);
            graphics.drawImage(images[slotIndex], sliceDrawX, sliceYAcc >> fixedShift, Graphics.TOP | Graphics.LEFT);
            sliceXAcc += sliceStepX;
            sliceYAcc += sliceStepY;
        }

        // Restores the clip, since the strip loop leaves it narrowed to the last strip.
        setClip(clipLeft, clipTop, screenWidth, screenHeight);
    }

    @Override
    protected void paint(Graphics graphics)
    {
        // Blacks out the whole canvas, including the margins around the centred buffer, and queues
        // another repaint; the copy below still runs in this same pass when a frame is ready.
        if(clearPending & frameDirty)
        {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            repaint();
            clearPending = false;
        }
        // Clearing frameDirty releases presentFrame, which spins until this happens.
        if(frameReady && frameDirty)
        {
            frameDirty = false;
            graphics.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // RACINE CARREE ENTIERE
    static short isqrt(int input)
    {
        if(input < 0){
            return 0;
        }
        if(input < 3)
            return 1;
        // Newton iteration on input - 1; + binds before >>, so each step is (previous + input /
        // previous + 1) / 2. isqrt(16) works on 15, goes 15, 8, 5, 4, 4 and returns 4. Inputs 0..2
        // return 1 and negatives return 0.
        input--;
        int root = input;
        for(int previous = 0; root != previous; previous = root, root = previous + input / previous + 1 >> 1) { }

        return (short)root;
    }
    
    // VALEUR DU SIN
    int sin(int degrees)
    {
        // The angle must be in 0..360; callers wrap it first, for example with wrap(angle, 360).
        return cosTable[degrees];
    }

    // VALEUR DU COS
    int cos(int degrees)
    {
        // Same 0..360 range as sin; cos(0) is 128 and cos(90) is 0.
        return sinTable[degrees];
    }

    // INIT DE LA TABLE
    void initTables()
    {
        // sinTable starts at 128 and reaches 0 at 90, so it follows a cosine curve; cosTable
        // follows a sine curve. sin() therefore reads cosTable and cos() reads sinTable.
        sinTable[0] = 128;
        sinTable[22] = 117;
        sinTable[45] = 89;
        sinTable[68] = 47;
        sinTable[90] = 0;
        sinTable[112] = -47;
        sinTable[135] = -89;
        sinTable[158] = -117;
        sinTable[180] = -128;
        sinTable[202] = -117;
        sinTable[225] = -89;
        sinTable[248] = -47;
        sinTable[270] = 0;
        sinTable[292] = 47;
        sinTable[315] = 89;
        sinTable[338] = 117;
        sinTable[360] = 128;
        cosTable[0] = 0;
        cosTable[22] = 47;
        cosTable[45] = 89;
        cosTable[68] = 117;
        cosTable[90] = 128;
        cosTable[112] = 117;
        cosTable[135] = 89;
        cosTable[158] = 47;
        cosTable[180] = 0;
        cosTable[202] = -47;
        cosTable[225] = -89;
        cosTable[248] = -117;
        cosTable[270] = -128;
        cosTable[292] = -117;
        cosTable[315] = -89;
        cosTable[338] = -47;
        cosTable[360] = 0;
        // Straight-line fill across each of the 16 intervals, so values between key angles are
        // linear approximations; for example sinTable[11] = 128 + (-11 * 11) / 22 = 128 - 5 = 123.
        interpolateTable(0, 22);
        interpolateTable(22, 45);
        interpolateTable(45, 68);
        interpolateTable(68, 90);
        interpolateTable(90, 112);
        interpolateTable(112, 135);
        interpolateTable(135, 158);
        interpolateTable(158, 180);
        interpolateTable(180, 202);
        interpolateTable(202, 225);
        interpolateTable(225, 248);
        interpolateTable(248, 270);
        interpolateTable(270, 292);
        interpolateTable(292, 315);
        interpolateTable(315, 338);
        interpolateTable(338, 360);
    }

    // INTER COS/SIN
    void interpolateTable(int startAngle, int endAngle)
    {
        int startSin = sinTable[startAngle];
        int endSin = sinTable[endAngle];
        int startCos = cosTable[startAngle];
        int endCos = cosTable[endAngle];
        int range = endAngle - startAngle;
        // The endpoints keep their set values; integer division truncates toward zero, so a
        // negative step such as -5.5 becomes -5.
        for(int angle = startAngle + 1; angle < endAngle; angle++)
        {
            sinTable[angle] = startSin + ((endSin - startSin) * (angle - startAngle)) / range;
            cosTable[angle] = startCos + ((endCos - startCos) * (angle - startAngle)) / range;
        }

    }

    // MODULO POSITIF
    int wrap(int value, int modulus)
    {
        // Java's remainder keeps the sign of value, so negative results are moved up by one
        // modulus. wrap(-30, 360) is 330. A modulus of 0 throws ArithmeticException.
        int result = value - (value / modulus) * modulus;
        if(result < 0)
            result += modulus;
        return result;
    }

    // SOUSTRACTION SHORT
    short subtractShort(short value, short amount)
    {
        return (short)(value - amount);
    }

    // DIFFERENCE ANGULAIRE
    short angleDifference(short angle1, short angle2)
    {
        // Example: angleDifference(10, 350) computes wrap(190) = 190, then 190 - 350 = -160, which
        // wraps to 200, then 10 + 200 = 210, which wraps to 210.
        return (short)wrap(angle1 + (short)wrap((short)wrap(angle1 + 180, 360) - angle2, 360), 360);
    }

    // SIGNE
    short sign(short value)
    {
        if(value > 0)
            return 1;
        return value >= 0 ? (short)0 : (short)-1;
    }

    // ABSOLU
    int abs(int value)
    {
        return Math.abs(value);
    }

    // KEY PRESSEE
    boolean isKeyDown(int keyIndex)
    {
        // Callers must pass codes in -100..100; there is no range check, and other codes fall
        // outside the arrays.
        if(keyIndex >= 0)
            return keyStates[keyIndex];
        else
            return negKeyStates[-keyIndex];
    }

    // KEY RELACHE
    protected void keyReleased(int keyIndex)
    {
        // Codes outside -100..100 are ignored so that they cannot index past the arrays.
        if(keyIndex > 100)
            return;
        if(keyIndex < -100)
            return;
        if(keyIndex >= 0)
            keyStates[keyIndex] = false;
        else
            negKeyStates[-keyIndex] = false;
    }

    // KEY PRESSEE
    protected void keyPressed(int keyIndex)
    {
        if(keyIndex > 100)
            return;
        if(keyIndex < -100)
            return;
        if(keyIndex >= 0)
            keyStates[keyIndex] = true;
        else
            negKeyStates[-keyIndex] = true;
    }

    // TOUCHE RELACHE
    void releaseKey(int keyIndex)
    {
        // Clears a flag without waiting for the physical release, so a held key reads as up until
        // it is pressed again; this is how a single press is consumed.
        if(keyIndex >= 0)
            keyStates[keyIndex] = false;
        else
            negKeyStates[-keyIndex] = false;
    }

    // ATTENTE RELACHE
    void waitKeyUp(int keyIndex)
    {
        // Spins until keyReleased clears the flag, or until the code calls releaseKey.
        do
            if(!isKeyDown(keyIndex))
                return;
        while(true);
    }

    // CLEAR LES TOUCHES
    void clearKeys()
    {
        for(short input = 0; input < keyStates.length; input++)
            keyStates[input] = false;

        for(short input = 0; input < negKeyStates.length; input++)
            negKeyStates[input] = false;

    }

    // ATTENDRE TOUTES
    short readKeyCode()
    {
        short keyIndex = 0;
        do
        {
            if(keyIndex != 0)
                break;
            // Scans -100..100 and keeps the highest code that is down, then waits for that key to
            // be released before returning it, so one press yields one result.
            for(short k = (short)(-negKeyStates.length + 1); k < keyStates.length; k++)
                if(isKeyDown(k))
                    keyIndex = k;

        } while(true);
        waitKeyUp(keyIndex);
        return keyIndex;
    }

    // RESETTER LE TEMPS
    void resetFrame()
    {
        // Called on hide, show and before messages, so the next waitFrame measures from now with
        // no carried debt.
        frameStartTime = System.currentTimeMillis();
        frameDebt = 0L;
        frameReady = true;
    }

    // FPS
    void waitFrame(int targetFps)
    {
        // targetFps is used as a millisecond budget per frame. With 50, a frame that took 30 ms
        // leaves a debt of 20; the loop busy-waits 20 ms and the debt returns to about 0. A frame
        // that took 80 ms leaves -30, so frameReady goes false and the next frame's drawing is
        // skipped.
        long currentTime = System.currentTimeMillis();
        long frameDuration = currentTime - frameStartTime;
        frameDebt += targetFps - frameDuration;
        if(frameDebt > 0L)
        {
            // The wait only happens if the previous frame was drawn; after a skipped frame the
            // surplus is kept and drawing is enabled again.
            if(frameReady)
            {
                long waitStart = currentTime;
                long remaining = 0L;
                do
                {
                    remaining = System.currentTimeMillis() - waitStart;
                    if(frameDebt - remaining <= 0L)
                        break;
                } while(true);
                frameDebt -= remaining;
            }
            frameReady = true;
        } else{
            frameReady = false;
            // Once the debt falls more than eight budgets behind (below -400 for 50), catching up
            // stops: the debt is dropped and drawing resumes.
            if(frameDebt < -(targetFps << 3))
            {
                frameReady = true;
                frameDebt = 0L;
            }
            
        }
        frameStartTime = System.currentTimeMillis();
        return;
    }

    // PRESENT FRAME
    public void presentFrame()
    {
        // After the canvas was hidden, the pause message is shown first; that call presents its
        // own frame and blocks until '*' is pressed, and then the timer restarts.
        if(wasHidden)
        {
            wasHidden = false;
            showMessage(pauseLabel, Canvas.KEY_STAR);
            resetFrame();
        }
        // Skipped frames are not shown, and the previous screen stays in place.
        if(!frameReady)
            return;
        frameDirty = true;
        // Repaints only the buffer's area; serviceRepaints together with the spin on frameDirty
        // makes this call block until paint has copied the buffer.
        repaint(offsetX, offsetY, screenWidth, screenHeight);
        serviceRepaints();
        do
            if(!frameDirty)
                break;
        while(true);
    }

    // CLEAR BACK BUFFER
    void clearBackBuffer()
    {
        if(!frameReady)
            return;
        // Also resets the clip to the whole buffer, which undoes any narrower setClip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // LES COULEUR EN RGB
    int packRgb(int red, int green, int blue)
    {
        // Equals (red << 16) | (green << 8) | blue for components 0..255, so packRgb(100, 100,
        // 100) is 0x646464.
        return blue + (green << 8) + ((red << 8) << 8);
    }

    // AFFICHAGE MESSAGE
    void showMessage(String text, int waitKey)
    {
        // Forces frameReady so that the message is drawn even while frames are being skipped;
        // clearPending false keeps paint from blacking out the canvas.
        resetFrame();
        idleCounter = 0;
        frameReady = true;
        clearPending = false;
        clearBackBuffer();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        darkColor = packRgb(100, 100, 100);
        lightColor = packRgb(190, 190, 190);
        drawPanel(5, centerY - 5, screenWidth - 10, 20, 8, 8);
        drawText(0, centerX, centerY, text, 0);
        presentFrame();
        // Blocks until waitKey is down (0 accepts any key), then clears every key flag so the
        // press does not reach the game.
        awaitKey(waitKey);
        resetInput();
    }

    // DESSINER DES PANELS
    void drawPanel(int x, int y, int width, int height, int cornerRadius, int cornerRadius2)
    {
        if(!frameReady)
            return;
        // With borderEnabled 0 the corners are square.
        if(borderEnabled == 0)
        {
            cornerRadius = 0;
            cornerRadius2 = 0;
        }
        // Rounded panels get a light filled round rect and then a dark outline; square panels get
        // a light fillRect and the same outline drawn with zero arcs.
        boolean isRounded = cornerRadius != 0 | cornerRadius2 != 0;
        if(isRounded)
        {
            graphics.setColor(lightColor);
            drawRoundRectMode(4, x, y, width, height, cornerRadius, cornerRadius2);
            graphics.setColor(darkColor);
            drawRoundRectMode(3, x, y, width, height, cornerRadius, cornerRadius2);
        } else
        {
            graphics.setColor(lightColor);
            drawLineOrRect(2, x, y, width, height);
            graphics.setColor(darkColor);
            drawRoundRectMode(3, x, y, width, height, 0, 0);
        }
    }

    // RECTANGLE ARRONDI SELON LE MODE (3 : CONTOUR, 4 : REMPLI)
    void drawRoundRectMode(int mode, int x, int y, int width, int height, int cornerRadius, int cornerRadius2)
    {
        if(!frameReady)
            return;
        // Mode values other than 3 and 4 draw nothing.
        if(mode == 3)
            graphics.drawRoundRect(x, y, width, height, cornerRadius, cornerRadius2);
        if(mode == 4)
            graphics.fillRoundRect(x, y, width, height, cornerRadius, cornerRadius2);
    }

    // LIGNE OU RECTANGLE SELON LE MODE (0 : LIGNE, 1 : CONTOUR, 2 : REMPLI)
    void drawLineOrRect(int mode, int param1, int param2, int param3, int param4)
    {
        if(!frameReady)
            return;
        // Mode values other than 0, 1 and 2 draw nothing.
        if(mode == 0)
            graphics.drawLine(param1, param2, param3, param4);
        if(mode == 1)
            graphics.drawRect(param1, param2, param3, param4);
        if(mode == 2)
            graphics.fillRect(param1, param2, param3, param4);
    }

    // PROJECTION 3D
    void project(int x, int y, int z, short yaw, short pitch)
    {
        // yaw must be in 0..360 for the tables. With initScreen's defaults and yaw 0, pitch 0, the
        // point (100, 1000, 1000) becomes relative (100, 0, 2000), so viewX is 100 and depth is
        // 2000. The divisor is 9500 + (2000 * 48 >> 2) = 33500, which gives x = horizonX + 100000
        // / 33500 = horizonX + 2 and y = horizonY.
        relX = x - cameraX;
        relY = y - cameraY;
        relZ = z - cameraZ;
        viewX = (relX * cos(yaw) + relZ * sin(yaw)) >> fixedShift;
        // pitch shears the height by viewX in units of 1/10000.
        viewY = relY + (((pitch * viewX) / 10000L));
        viewDepth = (-relX * sin(yaw) + relZ * cos(yaw)) >> fixedShift;
        // Points behind the camera are flattened to depth 0, so the divisor stays at least
        // depthOffset.
        if(viewDepth < 0L)
            viewDepth = 0L;
        projected[0] = (short)(horizonX + ((viewX * projectionScale) / (depthOffset + ((viewDepth * depthFactor) >> 2))));
        projected[1] = (short)(horizonY - ((viewY * verticalScale) / (depthOffset + ((viewDepth * depthFactor) >> 2))));
    }


    // TRANSFORME POINT EN POINT ECRAN
    short[] projectRotated(int originX, int originY, int originZ, int worldX, int worldY, int worldZ, short yaw, short pitch, short roll)
    {
        // First rotates the model point about the vertical axis by roll, then adds the origin and
        // applies the same camera transform as project; roll and yaw must both be in 0..360.
        rotatedX = (worldX * cos(roll) + worldZ * sin(roll)) >> fixedShift;
        rotatedY = worldY;
        rotatedZ = (-worldX * sin(roll) + worldZ * cos(roll)) >> fixedShift;
        relX = rotatedX - cameraX + originX;
        relY = rotatedY - cameraY + originY;
        relZ = rotatedZ - cameraZ + originZ;
        viewX = (relX * cos(yaw) + relZ * sin(yaw)) >> fixedShift;
        viewY = relY + (pitch * viewX / 10000L);
        viewDepth = (-relX * sin(yaw) + relZ * cos(yaw)) >> fixedShift;
        if(viewDepth < 0L)
            viewDepth = 0L;
        projected[0] = (short)(horizonX + ((viewX * projectionScale) / (depthOffset + ((depthFactor * viewDepth) >> 2))));
        projected[1] = (short)(horizonY - ((viewY * verticalScale) / (depthOffset + ((depthFactor * viewDepth) >> 2))));
        // Returns the shared projected array, so a caller that keeps several points must copy the
        // values before the next call.
        return projected;
    }




    // SCANNER
    void scanEdge(short x1, short y1, short x2, short y2)
    {
        // Walks one polygon edge row by row with an integer error term and stores the x reached on
        // each row in scanSpans: upward edges (y1 > y2) fill column 0 and downward edges fill
        // column 1. Horizontal edges store nothing.
        short maxY = (short)canvasHeight;
        if(y1 == y2)
            return;
        short deltaY = (short)(y2 - y1);
        short deltaX = (short)(x2 - x1);
        short errorThreshold = 0;
        short xPos = x1;
        int steps = 0;
        if(deltaY < 0)
            deltaY = (short)-deltaY;
        short xStep;
        if(deltaX < 0)
        {
            deltaX = (short)-deltaX;
            xStep = -1;
        } else
        {
            xStep = 1;
        }
        // Steep edges start the error at half a row so the x steps are centred; shallow edges can
        // advance x several pixels in one row through the inner do loop.
        if(deltaY > deltaX)
            errorThreshold = (short)(deltaY >> 1);
        short adjustedThreshold = (short)(deltaY - 1);
        short y;

        if(xStep == 1){

            if(y1 > y2)
		{
                short endY = (short)(y2 - 1);
                if(endY < 0)
                    endY = -1;
                for(y = y1; y > endY; y--)
		{
                    // Rows outside 0..maxY are skipped; x itself is never clipped.
                    if(y <= maxY && y >= 0)
                        scanSpans[y][0] = xPos;
                    errorThreshold += deltaX;
                    if(errorThreshold > adjustedThreshold)
			{
                        do
			{
                            errorThreshold -= deltaY;
                            xPos++;
                        } while(errorThreshold >= deltaY);

                    }
                }
            } else
            {
                // Downward walks stop before row maxY. Example, (0, 0) to (4, 2): deltaY is 2,
                // deltaX is 4 and the threshold starts at 0, so rows 0, 1 and 2 get x 0, 2 and 4,
                // because x is stored before it steps.
                short endY = (short)(y2 + 1);
                if(endY >= maxY)
                    endY = maxY;
                for(y = y1; y < endY; y++)
		{
                    if(y <= maxY && y >= 0)
                        scanSpans[y][1] = xPos;
                    errorThreshold += deltaX;
                    if(errorThreshold > adjustedThreshold)
			{
                        do
			{
                            errorThreshold -= deltaY;
                            xPos++;
                        } while(errorThreshold >= deltaY);
                    }

                }

            }
        } else if(y1 > y2)
	{
            // The two walks below mirror the ones above, with x decreasing for edges that go left.
            short endY = (short)(y2 - 1);
            if(endY < 0)
                endY = -1;
            for(y = y1; y > endY; y--)
	    {
		if(y <= maxY && y >= 0)
                    scanSpans[y][0] = xPos;
                errorThreshold += deltaX;
                if(errorThreshold > adjustedThreshold)
		{
                    do
		    {
                        errorThreshold -= deltaY;
                        xPos--;
                    } while(errorThreshold >= deltaY);

                }
            }

        } else
        {
            short endY = (short)(y2 + 1);
            if(endY >= maxY)
                endY = maxY;
            for(y = y1; y < endY; y++)
	    {
                if(y <= maxY && y >= 0)
                    scanSpans[y][1] = xPos;
                errorThreshold += deltaX;
                if(errorThreshold > adjustedThreshold)
		{
                    do
		    {
                        errorThreshold -= deltaY;
                        xPos--;
                    } while(errorThreshold >= deltaY);
                }
            }
        }
    }

    // FILLPOLYGON
    void fillQuad(short x1, short y1, short x2, short y2, short x3, short y3, short x4, short y4, short scaleFactor, short mode)
    {
        if(!frameReady){
            return;
        }
        // The quad is rejected only when all four vertices lie beyond the same side of the clip
        // bounds; the comparison uses unscaled coordinates.
        boolean allOutLeft = (x1 < clipLeft & x2 < clipLeft & x3 < clipLeft & x4 < clipLeft);
        boolean allOutRight = (x1 > rightX & x2 > rightX & x3 > rightX & x4 > rightX);
        if(allOutLeft | allOutRight){
            return;
        }
        boolean allOutTop = (y1 < clipTop & y2 < clipTop & y3 < clipTop & y4 < clipTop);
        boolean allOutBottom = (y1 > bottomY & y2 > bottomY & y3 > bottomY & y4 > bottomY);
        if(allOutTop | allOutBottom){
            return;
        }
        // minY starts at the bottom clip edge and maxY at the top one, and each vertex then widens
        // them.
        short minY = (short)(bottomY >> scaleFactor);
        short maxY = (short)(clipTop >> scaleFactor);
        // scaleFactor 1 halves every coordinate, so the spans are built at half resolution and
        // drawn doubled below.
        polyCoords[0] = (short)(x1 >> scaleFactor);
        polyCoords[1] = (short)(y1 >> scaleFactor);
        polyCoords[2] = (short)(x2 >> scaleFactor);
        polyCoords[3] = (short)(y2 >> scaleFactor);
        polyCoords[4] = (short)(x3 >> scaleFactor);
        polyCoords[5] = (short)(y3 >> scaleFactor);
        polyCoords[6] = (short)(x4 >> scaleFactor);
        polyCoords[7] = (short)(y4 >> scaleFactor);
        // Edges 0-1, 1-2 and 2-3 are walked in the loop, and the closing edge 3-0 after it.
        short edgeCount = 3;
        for(short idx = 0; idx < edgeCount; idx++)
	{
            short ptr = (short)(idx * 2);
            short startX = polyCoords[ptr];
            short startY = polyCoords[ptr + 1];
            if(startY < minY)
                minY = startY;
            if(startY > maxY)
                maxY = startY;
            scanEdge(startX, startY, polyCoords[ptr + 2], polyCoords[ptr + 3]);
        }
        short lastBase = (short)(edgeCount * 2);
        short lastX = polyCoords[lastBase];
        short lastY = polyCoords[lastBase + 1];
        if(lastY < minY)
            minY = lastY;
        if(lastY > maxY)
            maxY = lastY;
        // A quad with no height after scaling is dropped before its closing edge is walked.
        if(maxY <= minY)
            return;
        scanEdge(lastX, lastY, polyCoords[0], polyCoords[1]);
        // Limits the rows to those scanSpans holds and the canvas shows.
        if(minY < 0)
            minY = 0;
        if(maxY > (canvasHeight - 1))
            maxY = (short)(canvasHeight - 1);
        // With scale 1, each span becomes a 2-pixel-high fillRect in mode 0, or one line on the
        // even row in any other mode. fillRect starts at column 1 and runs to column 0, so mode 0
        // needs vertices ordered with the downward edges on the left; a reversed quad gives
        // negative widths, which MIDP draws as nothing.
        if(scaleFactor == 1)
	{
            if(mode == 0)
	    {
                for(int row = minY; row <= maxY; row++)
                    graphics.fillRect(scanSpans[row][1] << 1, row << 1, (scanSpans[row][0] - scanSpans[row][1] + 1) << 1, 2);

            } else
	    {
		for(int row = minY; row <= maxY; row++)
                {
                    graphics.drawLine(scanSpans[row][1] << 1, row << 1, scanSpans[row][0] << 1, row << 1);
                }
            }
        }
        // Any scale other than 0 or 1 draws nothing; scale 0 draws full-resolution lines and
        // ignores mode.
        if(scaleFactor != 0){
            return;
        }
        for(int row = minY; row <= maxY; row++)
            graphics.drawLine(scanSpans[row][1], row, scanSpans[row][0], row);

    }

    // ZONE
    void setClip(int x, int y, int width, int height)
    {
        if(!frameReady)
            return;
        graphics.setClip(x, y, width, height);
    }

    // DESSINER UNE LIGNE
    void drawLine(int x1, int y1, int x2, int y2)
    {
        if(!frameReady)
            return;
        graphics.drawLine(x1, y1, x2, y2);
    }

    // REMPLIR UN RECTANGLE
    void fillRect(int x, int y, int width, int height)
    {
        if(!frameReady)
            return;
        graphics.fillRect(x, y, width, height);
    }

    // ENCADRE UN RECTANGLE
    void drawRect(int x, int y, int width, int height)
    {
        if(!frameReady)
            return;
        graphics.drawRect(x, y, width, height);
    }

    // CONVERTIR LES TEXTS
    char mapLatin1Char(char ch)
    {
        byte code = (byte)ch;
        if(code > 0)
            return ch;
        if(code == -2)
            return '\u00fe';
        if(code == -3)
            return '\u00fd';
        if(code == -4)
            return '\u00fc';
        if(code == -5)
            return '\u00fb';
        if(code == -6)
            return '\u00fa';
        if(code == -7)
            return '\u00f9';
        if(code == -10)
            return '\u00f6';
        if(code == -11)
            return '\u00f5';
        if(code == -12)
            return '\u00f4';
        if(code == -13)
            return '\u00f3';
        if(code == -14)
            return '\u00f2';
        if(code == -15)
            return '\u00f1';
        if(code == -16)
            return '\u00f0';
        if(code == -17)
            return '\u00ef';
        if(code == -18)
            return '\u00ee';
        if(code == -19)
            return '\u00ed';
        if(code == -20)
            return '\u00ec';
        if(code == -21)
            return '\u00eb';
        if(code == -22)
            return '\u00ea';
        if(code == -23)
            return '\u00e9';
        if(code == -24)
            return '\u00e8';
        if(code == -25)
            return '\u00e7';
        if(code == -26)
            return '\u00e6';
        if(code == -27)
            return '\u00e5';
        if(code == -28)
            return '\u00e4';
        if(code == -29)
            return '\u00e3';
        if(code == -30)
            return '\u00e2';
        if(code == -31)
            return '\u00e1';
        if(code == -32)
            return '\u00e0';
        if(code == -33)
            return '\u00df';
        else
            return ch;
    }

    // CONVERTIR LES CARACTERES D'UN TEXTE
    String convertText(String inputText)
    {
        String outputText = "";
        // Applies mapLatin1Char to each character; an empty input returns an empty string.
        for(int charIndex = 0; charIndex <= inputText.length() - 1; charIndex++)
            outputText = outputText + mapLatin1Char(inputText.charAt(charIndex));

        return outputText;
    }

    // FIN DE COUPE
    String findWrapPoint(String text, int maxWidth)
    {
        // Break candidates are spaces, periods and the last character. The text up to each
        // candidate is measured, and at the first one that is too wide the text through the
        // previous candidate is returned. If "AB CD EF" fits up to "AB CD" but not "AB CD E", the
        // result is "AB CD " with its space. lastBreakIndex starts at 0, so at least one character
        // comes back and the caller's loop always advances.
        int lastBreakIndex = 0;
        for(int charIndex = 0; charIndex < text.length(); charIndex++)
            if(text.charAt(charIndex) == ' ' | text.charAt(charIndex) == '.' | charIndex == text.length() - 1)
            {
                if(textWidth(text.substring(0, charIndex)) > maxWidth)
                    return text.substring(0, lastBreakIndex + 1);
                lastBreakIndex = charIndex;
            }

        return text;
    }

    // RECUPERER UN POINT POUR LA COUPE
    String loadTextLines(String path, int stopLine, int tokenNumber, String outputLines[], int firstLine, int wrapWidth)
    {
        // firstLine is the first index of outputLines written, and wrapWidth is in pixels.
        // outputLines needs room for every wrapped line.
        int currentLine = firstLine;
        openResource(path);
        do
	{
            if(!endOfStream)
            {
                String rawLine = readLine();
                // A final line with no line break is still kept; an empty read at end of stream
                // ends the load.
                if(!endOfStream | rawLine.length() > 0)
                {
                    String inputLine = convertText(rawLine);
                    // Each over-wide line is cut at findWrapPoint into consecutive entries until
                    // the remainder fits.
                    while(textWidth(inputLine) > wrapWidth)
                    {
                        outputLines[currentLine] = findWrapPoint(inputLine, wrapWidth);
                        inputLine = inputLine.substring(outputLines[currentLine].length(), inputLine.length());
                        currentLine++;
                    }

                    outputLines[currentLine] = inputLine;
                    // Reading stops as soon as line stopLine has been produced.
                    if(stopLine == currentLine)
                    {
                        closeResource();
                        lineCount = currentLine;
                        // Returns token tokenNumber of that line through field, where -1 gives the
                        // whole line; lineCount is left equal to stopLine.
                        return field(outputLines[currentLine], tokenNumber);
                    }
                } else{
                    closeResource();
                    // lineCount ends as the index after the last written entry, which equals the
                    // line count when firstLine is 0.
                    lineCount = currentLine;
                    return "";
                }
                currentLine++;
            } else{
                closeResource();
                lineCount = currentLine;
                return "";
            }
        } while(true);
    }

    // LARGEUR DU TEXT
    int textWidth(String inputText)
    {
        return font.stringWidth(inputText);
    }

    // RECUPERER LA HAUTEUR DE LA POLICE
    int getFontHeight()
    {
        return font.getHeight();
    }

    // TAILLE DE RESSOURCES RAJOUTE
    int getResourceSize(String path)
    {
        // Reads the whole stream once in bufferSize chunks only to count its bytes, then closes
        // it, so openResource must open the resource again afterwards. A missing resource or a
        // read error gives 0.
        int chunkSize = -2;
        int totalSize = 0;
        readBuffer = null;
        inputStream = null;
        // The old buffer and stream are released and a collection is requested before the new
        // buffer is allocated.
        System.gc();
        readBuffer = new byte[bufferSize];
        inputStream = getClass().getResourceAsStream(path.toLowerCase());
        if(inputStream == null)
            return 0;
        try
        {
            while(chunkSize != -1 & chunkSize != 0)
            {
                chunkSize = inputStream.read(readBuffer);
                if(chunkSize != -1)
                    totalSize += chunkSize;
            }
            inputStream.close();
            return totalSize;
        }
        catch(IOException ioexception)
        {
            inputStream = null;
        }
        return 0;
    }

    // OUVRIR UNE RESSOURCE
    boolean openResource(String path)
    {
        endOfStream = false;
        lineIndex = 0;
        charIndex = 0;
        bytesRead = 0;
        readOffset = 0;
        bufferBase = 0;
        inputStream = null;
        // A size of 0 covers both a missing and an empty resource, and either case returns false
        // with no stream open.
        totalBytes = getResourceSize(path.toLowerCase());
        if(totalBytes == 0)
            return false;
        inputStream = getClass().getResourceAsStream(path.toLowerCase());
        if(inputStream == null)
            return false;
        readBuffer = null;
        readBuffer = new byte[bufferSize];
        return true;
    }

    // FERMETURE D'UN RESSOURCE
    void closeResource()
    {
        try
        {
            // Must follow a successful openResource; it closes the stream and resets every reader
            // counter so the next openResource starts from zero.
            inputStream.close();
            endOfStream = false;
        }
        catch(IOException ioexception) { }
        endOfStream = false;
        readBuffer = null;
        lineIndex = 0;
        charIndex = 0;
        readOffset = 0;
        bytesRead = 0;
        bufferBase = 0;
        System.gc();
    }

    // LIRE UN BYTE
    int readByte()
    {
        int bytesJustRead = 0;
        // Refills the buffer once every fetched byte has been consumed. read may return fewer
        // bytes than the buffer holds, so bufferBase records where this chunk starts to keep the
        // index below within it.
        readOffset++;
        if(readOffset > bytesRead)
        {
            int chunkSize = 0;
            try
            {
                chunkSize = inputStream.read(readBuffer);
                // End of stream returns -1 and an exception returns 0; readLine treats both as the
                // end.
                if(chunkSize == -1 | chunkSize == 0)
                    return -1;
            }
            catch(Exception exception)
            {
                return 0;
            }
            bytesRead += chunkSize;
            bufferBase = bytesRead - chunkSize + bufferSize;
        }
        // readOffset counts from 1 and bufferBase is the chunk's first offset plus bufferSize. On
        // the first call, with a 1024 buffer, the index is 1 - 1024 + 1024 - 1 = 0.
        return readBuffer[(readOffset - bufferBase) + bufferSize - 1];
    }

    // LIRE UNE LIGNES
    String readLine()
    {
        String lineString = "";
        char currentChar = '\0';
        // Reads until CR, LF or the end; the terminator is not included, and characters are built
        // from signed bytes that mapLatin1Char later maps back.
        for(int value = -2; currentChar != '\n' && currentChar != '\r' && value != -1 && value != 0;)
	{
            value = readByte();
            if(value == -1 | value == 0)
                endOfStream = true;
            currentChar = (char)((byte)value);
            if(currentChar != '\n' && currentChar != '\r' && value != -1 && value != 0)
                lineString += currentChar;
        }

        // SAUTER LE CARACTERE QUI SUIT LA FIN DE LIGNE
        readByte();
        return lineString;
    }

    // RECUPERE UN INT DANS STRING
    int parseInt(String inputString)
    {
        // Keeps only digits and minus signs, so "x=-12;" parses as -12; a string with neither
        // makes Integer.parseInt throw NumberFormatException.
        String numberString = "";
        for(int charIndex = 0; charIndex < inputString.length(); charIndex++)
            if(inputString.charAt(charIndex) >= '0' & inputString.charAt(charIndex) <= '9' | inputString.charAt(charIndex) == '-')
                numberString = numberString + inputString.charAt(charIndex);

        return Integer.parseInt(numberString);
    }

    // RECUPERE UN STRING
    String field(String text, int tokenNumber)
    {
        // Fields are split on ',' or '#' and counted from 1: field("a,b#c", 2) is "b" and
        // field("a,b#c", 3) is "c". A number of 0 or past the last separator returns the final
        // field.
        int tokenCount = 0;
        int tokenStart = 0;
        if(tokenNumber == -1)
            return text;
        int charIndex;
        for(charIndex = 0; charIndex < text.length(); charIndex++)
        {
            boolean isSeparator = text.charAt(charIndex) == ',' | text.charAt(charIndex) == '#';
            if(isSeparator)
            {
                tokenCount++;
                if(tokenNumber == tokenCount)
                    return text.substring(tokenStart, charIndex);
                tokenStart = charIndex + 1;
            }
        }

        return text.substring(tokenStart, charIndex);
    }

    // SIGNE D'UN INT
    short signum(int value)
    {
        if(value < 0)
            return -1;
        return value <= 0 ? (short)0 : (short)1;
    }

    // NOMBRE ALEATOIRE ENTRE 0 ET maxValue
    int random(long maxValue)
    {
        // nextInt is made non-negative in a long, so even Integer.MIN_VALUE turns positive, and is
        // then scaled by maxValue / Integer.MAX_VALUE. The result runs from 0 up to maxValue and
        // reaches maxValue only when the magnitude is at least Integer.MAX_VALUE.
        long randomValue = random.nextInt();
        if(randomValue < 0L)
            randomValue = -randomValue;
        return (int)((maxValue * randomValue) / Integer.MAX_VALUE);
    }

    // TOUCHE VALIDER
    boolean isFirePressed()
    {
        // Any of several fixed codes, the device FIRE code or KEY_NUM5 counts as fire; all of them
        // go through isKeyDown, so they must lie within -100..100.
        return isKeyDown(-6) | isKeyDown(-5) | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(keyFire) | isKeyDown(Canvas.KEY_NUM5);
    }

    // TOUCHE HAUT
    boolean isUpPressed()
    {
        // Each direction follows the same pattern: a group of fixed codes in both signs plus the
        // device code looked up in the constructor.
        return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59) | isKeyDown(1) | isKeyDown(10) | isKeyDown(59) | isKeyDown(keyUp);
    }


    // TOUCHE BAS
    boolean isDownPressed()
    {
        return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(2) | isKeyDown(11) | isKeyDown(60) | isKeyDown(keyDown);
    }

    // TOUCHE GAUCHE
    boolean isLeftPressed()
    {
        return isKeyDown(-3) | isKeyDown(-12) | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12) | isKeyDown(61) | isKeyDown(keyLeft);
    }

    // TOUCHE DROITE
    boolean isRightPressed()
    {
        return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62) | isKeyDown(4) | isKeyDown(13) | isKeyDown(62) | isKeyDown(keyRight);
    }

    // RELACHER LE BOUTON HAUT
    void releaseUpKeys()
    {
        // Clears each listed code so that a held key stops registering until it is pressed again.
        releaseKey(-1);
        releaseKey(-10);
        releaseKey(-59);
        releaseKey(10);
        releaseKey(59);
        releaseKey(keyUp);
    }

    // RELACHER LE BOUTON BAS
    void releaseDownKeys()
    {
        releaseKey(-2);
        releaseKey(-11);
        releaseKey(-60);
        releaseKey(11);
        releaseKey(60);
        releaseKey(keyDown);
    }

    // RELACHER LE BOUTON GAUCHE
    void releaseLeftKeys()
    {
        releaseKey(-3);
        releaseKey(-12);
        releaseKey(-61);
        releaseKey(12);
        releaseKey(61);
        releaseKey(keyLeft);
    }

    // RELACHER LE BOUTON DE DROITE
    void releaseRightKeys()
    {
        releaseKey(-4);
        releaseKey(-13);
        releaseKey(-62);
        releaseKey(13);
        releaseKey(62);
        releaseKey(keyRight);
    }

    // RELACHER LES BOUTONS ACTION
    void releaseActionKeys()
    {
        // Clears each listed action code, including the device FIRE code and KEY_NUM5, so the
        // press is consumed.
        releaseKey(-5);
        releaseKey(-6);
        releaseKey(-13);
        releaseKey(-32);
        releaseKey(5);
        releaseKey(6);
        releaseKey(13);
        releaseKey(32);
        releaseKey(keyFire);
        releaseKey(Canvas.KEY_NUM5);
    }

    // BOUTON DE CONFIRMATION
    private boolean consumeConfirmKey()
    {
        // Checks the confirm codes in order and consumes the first one found; '*' (42) is waited
        // out until released rather than just cleared.
        if(isKeyDown(-5))
        {
            releaseKey(-5);
            return true;
        }
        if(isKeyDown(5))
        {
            releaseKey(5);
            return true;
        }
        if(isKeyDown(32))
        {
            releaseKey(32);
            return true;
        }
        if(isKeyDown(13))
        {
            releaseKey(13);
            return true;
        }
        if(isKeyDown(42))
        {
            waitKeyUp(42);
            return true;
        } else
        {
            return false;
        }
    }

    // PEUT ON JOUER LE SON ?
    boolean canPlaySound(int slotIndex)
    {
        // A playing current slot returns true and an idle non-current slot returns false. In the
        // two mixed cases the answer depends on whether soundRemaining is above half of
        // (length - 45).
        if((sounds[slotIndex].getState() == Sound.SOUND_PLAYING) == (slotIndex == currentSound))
            return slotIndex == currentSound;

        if(sounds[slotIndex].getState() == Sound.SOUND_PLAYING)
        {
            // Example: with a length of 245 the threshold is (245 - 45) / 2 = 100.
            if(soundRemaining > (soundLength[slotIndex] - 45) / 2)
                return true;
            else
                return false;
        }
        if(soundRemaining > (soundLength[slotIndex] - 45) / 2)
            return false;
        else
            return true;
    }

    // SON EN COURS ?
    boolean isSoundPlaying()
    {
        // currentSound 0 means no sound is current, so nothing counts as playing.
        if(currentSound != 0)
            return sounds[currentSound].getState() == Sound.SOUND_PLAYING;
        else
            return false;
    }

    // STOP LE SON
    void stopSound(int soundIndex)
    {
        if(sounds[soundIndex] != null)
        {
            // Stopping the current slot also clears currentSound, soundRemaining and playLoops,
            // which lets any priority play next.
            if(currentSound == soundIndex)
            {
                currentSound = 0;
                soundRemaining = 0;
                playLoops = 1;
            }
            sounds[soundIndex].stop();
            soundPaused[soundIndex] = 1;
        }
    }

    // JOUER LE SON
    boolean playSound(int soundIndex, int volume, int balance, int loops)
    {
        // Returns false for an empty slot without touching the current sound.
        if(sounds[soundIndex] == null)
            return false;
        // With sound disabled, the requested and current sounds are both stopped and the current
        // slot is cleared.
        if(!soundEnabled)
        {
            stopSound(soundIndex);
            if(currentSound != 0 && sounds[currentSound] != null)
            {
                sounds[currentSound].stop();
                soundPaused[currentSound] = 1;
            }
            currentSound = 0;
            soundRemaining = 0;
            playLoops = 1;
            return false;
        }
        if(currentSound > 0)
        {
            // Priority equals the slot number, so a higher-numbered slot interrupts a lower one
            // but not the reverse; requesting the current slot again restarts it.
            boolean cannotReplace = soundPriority[currentSound] > soundPriority[soundIndex];
            if(cannotReplace)
                return false;
            if(sounds[currentSound] != null)
            {
                soundPaused[currentSound] = 1;
                soundRemaining = 0;
                playLoops = 1;
            }
        }
        try
        {
            // The current slot is stopped before a restart of itself; otherwise the new sound
            // starts first and the old one is stopped after it.
            if(sounds[soundIndex] != null && soundIndex == currentSound)
                sounds[soundIndex].stop();
            sounds[soundIndex].play(loops);
            if(sounds[currentSound] != null && soundIndex != currentSound)
                sounds[currentSound].stop();
            soundRemaining = soundLength[soundIndex] - 45;
            soundPaused[soundIndex] = 0;
            playLoops = loops;
            currentSound = soundIndex;
            return true;
        }
        catch(Exception exception)
        {
            // A failed play leaves no current sound and stops the requested slot.
            currentSound = 0;
            if(sounds[soundIndex] != null)
                sounds[soundIndex].stop();
            return false;
        }
    }

    // PREPARER LES SONS
    void initAudio()
    {
        soundVolume = new int[SOUND_SLOTS];
    }

    // CHARGER LE SON
    void loadSound(int soundIndex, String path, int volume)
    {
        InputStream inputStream = null;
        InputStream countStream = null;
        byte countBuffer[] = new byte[100];
        int totalBytes = 0;
        int bytesRead = 0;
        byte audioBytes[] = null;
        // A slot that already holds a sound has it released first; a soundLength above 0 marks a
        // loaded slot.
        if(soundLength[soundIndex] > 0)
        {
            sounds[soundIndex].release();
            sounds[soundIndex] = null;
        }
        try
        {
            countStream = getClass().getResourceAsStream(path);
            if(countStream != null)
            {
                // Counts the bytes in 100-byte reads, then opens the resource again to read them
                // fully into an array of exactly that size.
                do
                {
                    bytesRead = countStream.read(countBuffer);
                    if(bytesRead > 0)
                        totalBytes += bytesRead;
                } while(bytesRead > 0);
                countStream.close();
                inputStream = getClass().getResourceAsStream(path);
                // The size passes through a short, so the resource must be under 32768 bytes.
                short audioSize = (short)totalBytes;
                audioBytes = new byte[audioSize];
                new DataInputStream(inputStream).readFully(audioBytes);
                inputStream.close();
                // The priority becomes the slot number, which playSound compares.
                soundPriority[soundIndex] = soundIndex;
                soundLength[soundIndex] = totalBytes;
                sounds[soundIndex] = new Sound(audioBytes, volume);
                soundPaused[soundIndex] = 1;
            }
        }
        catch(IOException ioexception) { }
    }

    // REGISTRATION DU JEU
    void initRegistration(String applicationCode)
    {
        RecordStore recordStore = null;
        try
        {
            // Opening with create set to true makes an empty "PR" store if none exists; it is
            // closed at once.
            recordStore = RecordStore.openRecordStore("PR", true);
        }
        catch(Exception exception)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception1) { }
        try
        {
            recordStore = RecordStore.openRecordStore("PAC", true);
        }
        catch(Exception exception)
        {
            return;
        }
        // Only an empty "PAC" store receives a generated code, so later calls keep the first code.
        if(getRecordCount(recordStore) == 0)
        {
            String appCode = buildAppCode(applicationCode);
            try
            {
                writeRecord(appCode, recordStore);
            }
            catch(Exception exception3)
            {
                return;
            }
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception2) { }
    }

    // COMPTER LE NOMBRE DE RECORD
    private int getRecordCount(RecordStore recordStore)
    {
        // Returns -1 when the store cannot report a count.
        int recordCount = -1;
        try
        {
            recordCount = recordStore.getNumRecords();
        }
        catch(Exception exception) { }
        return recordCount;
    }

    // ENTREE D'UN RECORD
    private void writeRecord(String recordText, RecordStore recordStore)
        throws Exception
    {
        byte buffer[] = new byte[recordText.length()];
        byte bytes[] = recordText.getBytes();
        // Stores the string's bytes, in the platform default encoding, as a new record.
        recordStore.addRecord(bytes, 0, bytes.length);
    }

    // LIRE UN RECORD
    private String readLastRecord(RecordStore recordStore)
        throws Exception
    {
        String recordText = "";
        byte buffer[] = new byte[150];
        // The last issued record ID belongs to the most recently added record; the text is rebuilt
        // one signed byte per char.
        int recordId = recordStore.getNextRecordID() - 1;
        byte recordBytes[] = recordStore.getRecord(recordId);
        for(int charIndex = 0; charIndex < recordBytes.length; charIndex++)
            recordText = recordText + (char)recordBytes[charIndex];

        return recordText;
    }

    // DECODE SYMBOL
    private char decodeSymbol(byte b1)
    {
        if(b1 <= 7)
            return (char)((int)b1 + 0x32 - 0);
        if(b1 >= 8 && b1 <= 15)
            return (char)((int)b1 + 0x41 - 8);
        if(b1 >= 16 && b1 <= 20)
            return (char)((int)b1 + 0x4a - 16);
        if(b1 >= 21 && b1 <= 31)
            return (char)((int)b1 + 0x50 - 21);
        if(b1 == 32)
            return '\117';
        if(b1 == 33)
            return '\111';
        if(b1 == 34)
            return '\060';
        if(b1 == 35)
            return '\061';
        if(b1 == 36)
            return '\040';
        if(b1 == 37)
            return '\056';
        if(b1 == 38)
            return '\043';
        return b1 != 39 ? '?' : '*';
    }

    private char digitChar(byte b1)
    {
        // Values up to 9 are offset from '0'; anything larger gives '?'.
        if(b1 <= 9)
            return (char)((int)b1 + 0x30);
        else
            return '?';
    }

    private byte encodeSymbol(char ch)
    {
        byte b1 = (byte)ch;
        if(b1 >= 50 && b1 <= 57)
            return (byte)((int)b1 - 0x32 + 0);
        if(b1 >= 65 && b1 <= 72)
            return (byte)((int)b1 - 0x41 + 8);
        if(b1 >= 74 && b1 <= 78)
            return (byte)((int)b1 - 0x4a + 16);
        if(b1 >= 80 && b1 <= 90)
            return (byte)((int)b1 - 0x50 + 21);
        if(ch == '\117')
            return 32;
        if(ch == '\111')
            return 33;
        if(ch == '\060')
            return 34;
        if(ch == '\061')
            return 35;
        if(ch == '\040')
            return 36;
        if(ch == '\056')
            return 37;
        if(ch == '\043')
            return 38;
        return ch != '*' ? (byte)0 : 39;
    }

    private byte digitValue(char ch)
    {
        // '0'..'9' give 0..9, and any other character gives -1.
        byte b1 = (byte)ch;
        if(b1 >= 48 && b1 <= 57)
            return (byte)((int)b1 - 48);
        else
            return -1;
    }

    // APPLICATION CODE
    private String buildAppCode(String applicationCode)
    {
        // Example: with id "123" and random digits 4, 5 and 6, the sum is 15 + 1 + 2 + 3 = 21, so
        // the check digit is 1 and the code is "1234561". Each non-digit id character counts as
        // -1.
        int checksum = 0;
        String result = "";
        // A length other than 3 is only logged, and the code is still built.
        if(applicationCode.length() != 3)
            System.out.println("GenerateAppCode Error: invalid application id!!!");
        String appCode = applicationCode;
        for(int charIndex = 0; charIndex < 3; charIndex++)
        {
            byte randomDigit = (byte)random(10L);
            checksum += randomDigit;
            appCode = appCode + digitChar(randomDigit);
        }

        char appCodeArray[] = new char[applicationCode.length()];
        char charArray[] = applicationCode.toCharArray();
        for(int j = 0; j < charArray.length; j++)
            checksum += digitValue(charArray[j]);

        byte finalByte = (byte)(checksum % 10);
        return appCode + digitChar(finalByte);
    }

    // LIRE LE CODE APPLICATION
    String readAppCode()
        throws Exception
    {
        RecordStore recordStore = null;
        // Opens "PAC" without creating it, so this throws to the caller when initRegistration has
        // not made the store.
        recordStore = RecordStore.openRecordStore("PAC", false);
        int recordCount = recordStore.getNextRecordID();
        String result = readLastRecord(recordStore);
        recordStore.closeRecordStore();
        return result;
    }

    // RECUPERER LE CODE
    private String computeRegCode(String applicationCode, String inputCode)
    {
        byte appCodeBytes[] = new byte[applicationCode.length()];
        byte inputCodeBytes[] = new byte[inputCode.length()];
        byte tempDigits[] = new byte[16];
        String magicString = "2754318209768193";
        byte outputDigits[] = new byte[16];
        // Needs at least 12 characters of applicationCode and 7 of inputCode; otherwise it returns
        // "NULL".
        if(applicationCode.length() < 12 | inputCode.length() < 7)
            return "NULL";

        byte bytesA[] = applicationCode.toUpperCase().getBytes();
        byte bytesB[] = inputCode.getBytes();
        byte bytesM[] = magicString.getBytes();
        // Builds 16 digits in groups of four: three from applicationCode positions 3i..3i+2 and
        // one from inputCode position i + 3.
        for(int i = 0; i < 4; i++)
	{
            tempDigits[i * 4] = digitValue((char)bytesA[i * 3]);
            tempDigits[i * 4 + 1] = digitValue((char)bytesA[i * 3 + 1]);
            tempDigits[i * 4 + 2] = digitValue((char)bytesA[i * 3 + 2]);
            tempDigits[i * 4 + 3] = digitValue((char)bytesB[i + 3]);
        }

        // Adds the matching digit of the fixed 16-digit string to each digit and keeps the last
        // digit of the sum.
        for(int j = 0; j < 16; j++)
        {
            byte digitSum = (byte)(tempDigits[j] + digitValue((char)bytesM[j]));
            tempDigits[j] = (byte)(digitSum % 10);
        }

        String resultCode = "";
        // Folds neighbouring pairs, again modulo 10, into the 8-digit result.
        for(int k = 0; k < 8; k++)
	{
            byte pairSum = (byte)(tempDigits[k * 2] + tempDigits[k * 2 + 1]);
            resultCode = resultCode + digitChar((byte)(pairSum % 10));
        }

        return resultCode;
    }

    // VERIFIER SI ENREGISTRE
    boolean isRegistered()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("PR", false);
        }
        catch(Exception exception)
        {
            return false;
        }
        // Registered means the "PR" store exists and does not report zero records.
        boolean registered = getRecordCount(recordStore) == 0 ? false : true;
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception1) { }
        return registered;
    }

    // INITIALISER LE PRSTORE
    private void initPrStore()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("PR", false);
        }
        catch(Exception exception)
        {
            return;
        }
        // Writes a fixed marker record into "PR" when it is empty, after which isRegistered
        // reports true.
        if(getRecordCount(recordStore) == 0)
        {
            try
            {
                writeRecord("Noemie", recordStore);
            }
            catch(Exception exception3)
            {
                return;
            }
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception2) { }
    }

    // PROMPT DE L'ENTREE
    private String promptInput(String title, String prompt, boolean allowEdit)
    {
        int sideSpace = 5;
        int verticalSpace = 2;
        String userInput = "";
        // Forces frameReady so that drawText and presentFrame act during the loop; each pass
        // redraws the screen, presents it and polls the keys.
        frameReady = true;
        int cursorBlink = 0;
        do
	{
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
            graphics.setColor(255, 204, 51);
            graphics.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);
            if(allowEdit)
	    {
                graphics.setColor(200, 200, 200);
                graphics.fillRoundRect(0, 0, screenWidth - 1, 20, 10, 10);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, 20, screenWidth, 20);
                graphics.drawLine(0, 21, screenWidth, 21);
                // The title blinks with a 400 ms period, but each frame that shows it raises
                // cursorBlink, and after more than 100 such frames it stays on.
                boolean isActive = System.currentTimeMillis() / 400L % 2L > 0L | cursorBlink > 100;
                if(isActive)
		{
                    cursorBlink++;
                    graphics.setColor(255, 255, 255);
                    drawText(1, screenWidth >> 1, 6, title, 0);
                }
                graphics.drawLine(0, 20, screenWidth, 20);
                graphics.drawLine(0, 22, screenWidth, 22);
                graphics.setColor(255, 255, 255);
                drawText(1, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 2) + 7, "#  TO DELETE", 0);
                drawText(1, screenWidth >> 1, (screenHeight >> 1) + 4, "*  TO CONFIRM", 0);
                drawText(1, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), userInput + "-", 0);
            } else
            {
                graphics.setColor(255, 255, 255);
                drawText(1, screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 2), title, 0);
                drawText(1, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), prompt, 0);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);
            presentFrame();
            // Digit keys are the ASCII codes 48..57, and each press is consumed with releaseKey so
            // one press adds one digit; digits are collected even when allowEdit is false.
            if(isKeyDown(48))
	    {
                releaseKey(48);
                userInput = userInput + "0";
            }
            if(isKeyDown(49))
	    {
                releaseKey(49);
                userInput = userInput + "1";
            }
            if(isKeyDown(50))
	    {
                releaseKey(50);
                userInput = userInput + "2";
            }
            if(isKeyDown(51))
	    {
                releaseKey(51);
                userInput = userInput + "3";
            }
            if(isKeyDown(52))
	    {
                releaseKey(52);
                userInput = userInput + "4";
            }
            if(isKeyDown(53))
	    {
                releaseKey(53);
                userInput = userInput + "5";
            }
            if(isKeyDown(54))
	    {
                releaseKey(54);
                userInput = userInput + "6";
            }
            if(isKeyDown(55))
	    {
                releaseKey(55);
                userInput = userInput + "7";
            }
            if(isKeyDown(56))
	    {
                releaseKey(56);
                userInput = userInput + "8";
            }
            if(isKeyDown(57))
	    {
                releaseKey(57);
                userInput = userInput + "9";
            }
            // A confirm key or '*' ends the prompt and returns the digits; '#' (35) removes the
            // last one.
            if(consumeConfirmKey() || isKeyDown(42))
	    {
                releaseKey(42);
                return userInput;
            }
            if(isKeyDown(35))
	    {
                releaseKey(35);
                if(userInput.length() > 0)
                    userInput = userInput.substring(0, userInput.length() - 1);
            }
        } while(true);
    }

    // PROMPT ENTREE
    private String promptEntry(String title)
    {
        return promptInput(title, "", true);
    }

    // PROMPT NOTICE
    private void showNotice(String title, String prompt)
    {
        promptInput(title, prompt, false);
    }

    // AFFICHER LE CODE
    void showAppCode()
    {
        String appCode = null;
        try
        {
            appCode = readAppCode();
        }
        catch(Exception exception)
        {
            return;
        }
        showNotice("APP.CODE: " + appCode, "Press *");
    }

    // VERIFIER L'ENREGISTREMENT
    void checkRegistration()
    {
        String appCode = "????";
        try
        {
            appCode = readAppCode();
        }
        catch(Exception exception)
        {
            return;
        }
        // Shows the stored code, asks for the two codes, and compares the code computed from the
        // first entry and the stored app code with the second entry, which is uppercased.
        showNotice("APP.CODE " + appCode, "PRESS *");
        String boxCode = promptEntry("ENTER BOX.CODE");
        String userCode = promptEntry("ENTER REG.CODE");
        String calculatedCode = computeRegCode(boxCode, appCode);
        String computed = calculatedCode;
        String input = userCode.toUpperCase();
        if(computed.equals(input))
        {
            initPrStore();
            showNotice("APPLICATION", "REGISTERED");
        } else
        {
            showNotice("INVALID", "REGISTRATION");
        }
    }

    // OUVRIR STORE
    boolean openStore(String storeName)
    {
        try
        {
            // Keeps the store in the recordStore field for the record helpers below, creating it
            // if it is missing; those helpers all assume this call succeeded.
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    // AJOUTER UN RECORD
    void addRecord(String record)
    {
        byte bytes[] = record.getBytes();
        try
        {
            // Failures are swallowed, so the caller gets no sign that nothing was stored.
            recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception e) { }
    }

    // MODIFIER UN ENREGISTREMENT
    void setRecord(String record, int recordIndex)
    {
        byte bytes[] = record.getBytes();
        try
        {
            recordStore.setRecord(recordIndex, bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
    }

    // RECUPERER UN RECORD
    String readRecord(int recordIndex)
    {
        String recordString = "";
        try
        {
            // Record IDs start at 1; a missing ID or any failure returns the text built so far,
            // usually empty.
            byte recordBytes[] = recordStore.getRecord(recordIndex);
            for(int j = 0; j < recordBytes.length; j++)
                recordString = recordString + (char)recordBytes[j];

            return recordString;
        }
        catch(Exception exception)
        {
            return recordString;
        }
    }

    // SUPPRIMER UN ENREGISTREMENT
    void deleteRecord(int recordIndex)
    {
        try
        {
            recordStore.deleteRecord(recordIndex);
        }
        catch(Exception exception) { }
    }

    // SUPPRIMER STOCKAGE
    void deleteStore(String storeName)
    {
        try
        {
            // deleteRecordStore is static, so the field only supplies the call; MIDP refuses to
            // delete a store that is still open, and that failure is swallowed here.
            recordStore.deleteRecordStore(storeName);
        }
        catch(Exception exception) { }
    }

    // STOCKAGE FERME
    void closeStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }
}
