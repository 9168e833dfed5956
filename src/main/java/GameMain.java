/*
 * Sets up and drives the game: it reads descriptor properties for key codes, locale and demo
 * limits, loads and saves settings in record storage, and runs the frame loop. resumeGame starts a
 * thread on the canvas and clears `running`; pauseGame sets `running` and nulls `mainThread`, so
 * runGameLoop ends on its next pass. Each loop pass measures elapsed time, hands latched keys and
 * the elapsed milliseconds to GameFlow, then forces a synchronous repaint that paintFrame serves.
 * Update and paint both lock on the midlet, so they never interleave. All state is static and
 * shared by these threads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameMain
{
    /**
     * `midlet` must be assigned before createCanvas, readAppProperties or startThread run, since
     * each reads descriptor properties from it or wraps it in a thread.
     */
    public static GameCanvas	canvas;
    public static Game_WEDDASH_2P midlet;

    // Frame throttling
    public static Thread[]		threads		= new Thread[ 5 ];
    /**
     * Holds only the most recent ID passed to startThread.
     */
    public static int			threadIndex;
    /**
     * `running` is true while the game is paused: the loop only sleeps then. It is false once
     * resumeGame has started the loop thread. `needsPaint` lets paintFrame skip paints that
     * runGameLoop did not request.
     */
    private static boolean		needsPaint	= true, running = true;
    public static Display		display;
    public static int			screenHeight, screenWidth;
    public static String		headerText;
    public static int			upSellFlag;
    public static String			upSellUrl;
    private static long			lastFrameTime, frameDelta, totalRunTime;
    public static int			throttle	= 0;
    /**
     * The loop keeps running only while these two are the same thread. Nulling `mainThread` from
     * pause, exit or an error makes the loop break.
     */
    private static Thread		mainThread, gameThread;

    // More feature flags
    public static String			demoUrl, extraUrl, menuText;
    public static int			savedSetting, demoDuration,
            levelCount						= 3;
    public static boolean		demoMode;
    public static String			gameVersion;
    public static boolean		needsInit		= true;
    public static String			demoMenuLabel,
            demoMenuText, demoTitle, demoSubtitle;
    public static int			demoFlags, demoModeValue, demoLevels;
    public static int			priority		= 2, stepSize = 1;


    // ************ Launching ************


    public static void initStrings()
    {
        // Both strings are only fetched when still null, so repeat calls keep values already set.
        GameFlow.prepareMenu( -2000000006, 0 );
        if ( menuText == null )
        {
            menuText = ResourceCache.getString( 0 );
        }

        if ( headerText == null )
        {
            headerText = ResourceCache.getString( 570360334 );
        }
    }

    public static GameCanvas createCanvas()
    {
        canvas = new GameCanvas();
        display = Display.getDisplay( midlet );

        midlet.readAppProperty( "Cheat-Code", "" );

        // Check for demo limits.  Default to full version
        String value = midlet.readAppProperty( "ms-demoMode", "0" );
        if ( value != null )
            demoModeValue = Integer.parseInt( value );

        // Any nonzero `ms-demoMode` turns on the trial limits read below.
        demoMode = demoModeValue != 0;

        // Check for up-sell settings
        value = midlet.readAppProperty( "ms-upSell", "0" );
        if ( value != null )
            upSellFlag = Integer.parseInt( value );

        if ( demoMode )
        {
            // Read demo level limits
            value = midlet.readAppProperty( "ms-demoDuration", null );
            // A duration setting wins over a level limit. Bit 2 marks a time limit, and a value of
            // zero or less becomes 60.
            if ( value != null )
            {
                // Find trial restriction by time
                demoFlags |= 2;
                demoDuration = Integer.parseInt( value );

                // Check for valid range
                if ( demoDuration <= 0 )
                    demoDuration = 60;
            }
            else
            {
                value = midlet.readAppProperty( "ms-demoLevels", null );

                // Find trial restriction by levels
                demoFlags |= 1;
                // Bit 1 marks a level limit. A missing or non-positive count falls back to 3
                // levels.
                demoLevels = value == null ? 3 : Integer.parseInt( value );

                // Check for valid range
                if ( demoLevels <= 0 )
                    demoLevels = 3;
            }

            // for up-sell
            upSellUrl = midlet.readAppProperty( "ms-upSellUrl", null );

            // for demo complete
            demoUrl = midlet.readAppProperty( "ms-demoUrl", null );
        }

        setScreenSize( canvas.getWidth(), canvas.getHeight() );
        return canvas;
    }


    public static void readAppProperties()
    {
        // From MIDlet descriptor
        gameVersion = midlet.readAppProperty( "MIDlet-Version", "0.0.0" );

        // Defaults are -6 for select, -7 for back and 255 for menu when the descriptor gives no
        // code.
        KeyHandler.keyCodeSelect = Integer.parseInt( midlet.readAppProperty(
                "Glu-Left-Key-Code", String.valueOf( -6 ) ) );
        KeyHandler.keyCodeBack = Integer.parseInt( midlet.readAppProperty(
                "Glu-Right-Key-Code", String.valueOf( -7 ) ) );
        KeyHandler.keyCodeMenu = Integer.parseInt( midlet.readAppProperty(
                "Glu-Back-Key-Code", String.valueOf( 255 ) ) );
        String reversed = midlet.readAppProperty( "Glu-Softkey-Reverse", null );

        // Either "true" or "1" swaps the soft keys.
        KeyHandler.init( "true".equals( reversed ) || "1".equals( reversed ) );

        // Grab text locale
        String locale = midlet.readAppProperty( "Glu-Locale", null );
        ResourceCache.selectEntry( locale );
    }


    public static void loadSettings()
    {
        // Read persistent settings
        boolean loaded = false;
        if ( RecordStorage.hasRecords( 0 ) )
        {
            try
            {
                // The read order here must match the write order in saveSettings: a music boolean
                // first, then the high scores.
                byte[] buffer = RecordStorage.readRecord( 0, 1 );

                DataInputStream din = new DataInputStream(
                        new ByteArrayInputStream( buffer ) );

                SoundPlayer.musicEnabled = din.readBoolean();
                HighScores.load( din );

                loaded = true;
            }
            catch ( IOException exc )
            {
                // On an unreadable record the whole store is deleted before the exception is
                // thrown, so the next launch starts from defaults.
                RecordStorage.deleteStore();

                throw new RuntimeException( "Control:  Could not load settings" );
            }
        }

        if ( !loaded )
        {
            // Default settings
            HighScores.reset();
        }

        if ( demoMode )
        {
            if ( RecordStorage.hasRecords( 2 ) )
            {
                byte[] buffer = RecordStorage.readRecord( 2, 1 );

                // Load last status in trial version
                savedSetting = buffer[ 0 ];
            }
            else
                savedSetting = 0;
        }
    }


    public static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream( 512 );
            DataOutputStream dout = new DataOutputStream( bout );

            dout.writeBoolean( SoundPlayer.musicEnabled );
            HighScores.save( dout );

            // Pad out settings to fixed rec size
            int fill = ( 512 - bout.size() );
            // Writes exactly 512 minus the current size in zero bytes, so every record has the
            // same length. For example, 100 bytes of data gets 412 padding bytes; data already at
            // 512 bytes or more gets none.
            while ( --fill >= 0 )
                bout.write( 0 );

            bout.close();

            // Write settings to static store
            RecordStorage.writeRecord( 0,
                                       1,
                                       bout.toByteArray() );
        }
        catch ( IOException exc )
        {
        }
    }


    public static void setScreenSize( int width, int height )
    {
        screenWidth = width;
        screenHeight = height;
    }

    public static void runGameLoop()
    {
        // Ensure that nobody else is using the loop
        Thread thread = Thread.currentThread();
        // Another thread may already own the loop. A caller that is not `mainThread` gives up at
        // once, while `mainThread` polls every 50 ms until the owner leaves. It keeps the canvas
        // lock while polling.
        synchronized ( canvas )
        {
            while ( gameThread != null )
            {
                if ( mainThread != thread )
                    return;

                // Wait a little and check again.
                RandomUtil.sleep( 50L );
            }
            gameThread = thread;
        }

        for ( ;; )
        {
            try
            {
                // Exit loop if there's a conflict
                if ( mainThread != gameThread )
                    break;

                long curTime, elapsedEstimate;
                // Busy-waits until at least 10 ms have passed since the last frame. Any gap over
                // 1000 ms, such as a stall, is replaced by the previous frame's delta so game time
                // does not jump.
                do
                {
                    curTime = System.currentTimeMillis();
                    elapsedEstimate = curTime - lastFrameTime;
                }
                while ( elapsedEstimate < 10 );
                lastFrameTime = curTime;
                if ( elapsedEstimate > 1000 )
                    elapsedEstimate = frameDelta;

                // Update game status using measured wall-clock time
                frameDelta = elapsedEstimate;
                FrameTimer.tick( frameDelta );
                // While paused, the loop only sleeps and skips game updates.
                if ( running )
                {
                    // Prevent hogging the CPU for a little
                    RandomUtil.sleep( 50L );
                }
                else
                {
                    // Only update game frame on timer
                    synchronized ( midlet )
                    {
                        // Update controls
                        KeyHandler.keyBits = KeyHandler.rawKeyBits;
                        // Keys are latched once per frame, under the same lock as paintFrame. Key
                        // presses that arrive during an update wait for the next frame.
                        KeyHandler.rawKeyBits = 0;
                        GameFlow.updateState( ( int ) frameDelta );
                    }

                    // State 0x27 ends the application. Nulling `mainThread` also stops this loop.
                    if ( GameFlow.currentState == 0x27 )
                    {
                        // Exit requested
                        mainThread = null;
                        GameMain.midlet.notifyDestroyed();
                    }
                }

                if ( !running )
                {
                    // needsPaint is set before repaint. serviceRepaints then blocks until
                    // paintFrame has drawn and cleared the flag.
                    needsPaint = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }

                // Allow 5ms slack on OS scheduling
                long elapsedActual = -elapsedEstimate;
                // When throttle is nonzero the sleep is 100 ms. Otherwise elapsedActual is the
                // negated estimate, which is at least 10, so the max gives 5 ms.
                long delay = 100L;
                if ( throttle == 0 )
                {
                    delay = Math.max( elapsedActual, 5 );
                }

                // Keep score
                totalRunTime += elapsedEstimate;

                if ( delay > 0 )
                {
                    // Yield to help OS scheduler
                    RandomUtil.sleep( delay );
                }
            }
            catch ( Exception exc )
            {
                // Stop the loop on any error
                mainThread = null;
            }
        }

        // Allow another frame to run
        gameThread = null;
    }


    public static void paintFrame( Graphics g )
    {
        // Skip unless a repaint was requested
        if ( !needsPaint )
            return;

        try
        {
            // After a pause, the first paint clears the whole screen once before the state draws.
            if ( needsInit )
            {
                ScreenUtil.resetClip( g );
                ScreenUtil.fillScreen( g, 0 );
                needsInit = false;
            }

            synchronized ( midlet )
            {
                // Delegate to the game flow controller
                GameFlow.paintState( g );
                KeyHandler.drawLabels( g );
            }

            // Let other threads continue
            needsPaint = false;
        }
        catch ( Exception exc )
        {
            // Stop the game loop
            mainThread = null;
        }
    }


    protected static void pauseGame()
    {
        // Trigger main thread termination
        if ( running == false )
        {
            // Nulling `mainThread` ends runGameLoop on its next pass. The rest marks resources and
            // input as paused.
            mainThread = null;
            running = true;
            ResourceCache.loadPaused = true;

            FocusFlags.busy = true;

            // Ignore any held keys.
            KeyHandler.clearHeld();

            needsInit = true;

            // Allow any open panel to be redrawn immediately
            TextPanel.paintEnabled = true;
        }
    }


    protected static void resumeGame()
    {
        TextPanel.paintEnabled = true;

        // Only acts when paused, so a second resume does not start a second loop thread.
        if ( running )
        {
            // Resume from pause
            running = false;
            ResourceCache.loadPaused = false;

            // Don't confuse the timing
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 1000;
            // The canvas's run method is expected to enter runGameLoop as this new `mainThread`.
            mainThread = new Thread( canvas );
            mainThread.start();
        }
    }


    public static void startThread( int threadID )
    {
        threadIndex = threadID;
        // threadID must be between 0 and 4, the size of `threads`.
        threads[ threadID ] = new Thread( midlet );
        threads[ threadID ].start();
    }
}
