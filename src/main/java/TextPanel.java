import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
    public static boolean		paintEnabled	= true;
    public static Sprite2		background;
    public static Sprite2		border;
    public static Sprite2		titleIcon;
    public static Sprite2		selectionIcon;
    public static Sprite2		itemFont,
                                scrollArrows;
    public static boolean		drawBackground	= true,
                                confirmExit;
    public static int			margin			= 0,
                                mode;

    public static int			progressPercent;
    public static boolean		ready;
    private static Sprite2		contentView;
    private static char[]		topText, middleText, bottomText;
    private static int			originX, originY, width, height, flags;
    private static String		loadingLabel;
    private static int[]		layoutResult	= new int[ 2 ];
    private static int			displayTime;
    public static int			selectedIndex;

    // Text panel internals
    private static char[][]		wrappedLines;
    private static String[]		lines;
    private static int			visibleLines, scrollRange;
    public static int			scrollOffset;
    private static int			blinkTimer		= 0;


    public static final void setMode( int newMode )
    {
        mode = newMode;
        ready = false;
        originX = originY = 0;

        // Full-screen dimensions used by default.
        width = GameMain.screenWidth;
        height = GameMain.screenHeight;
        flags = 0;

        // Clear all buffers.
        contentView = null;
        lines = null;
        wrappedLines = null;
        setTexts( null, null );
    }


    public static final void showText( String[] newLines, String topStr,
                                       String middleStr, String bottomStr )
    {
        setMode( 1 );
        TextPanel.lines = newLines;
        selectedIndex = 0;
        topText = middleText = bottomText = null;
        if ( topStr != null )
            topText = topStr.toCharArray();
        if ( middleStr != null )
            middleText = middleStr.toCharArray();
        if ( bottomStr != null )
            bottomText = bottomStr.toCharArray();
        refresh();
    }


    public static final void showList( String[] newLines, String text )
    {
        setMode( 1 );
        lines = newLines;
        selectedIndex = 0;
        setTexts( text, null );
        refresh();
    }

    private static final void setTexts( String topStr, String bottomStr )
    {
        topText = middleText = bottomText = null;
        if ( topStr != null )
            topText = topStr.toCharArray();
    }

    public static final void showMessage( String text, String iconText )
    {
        setMode( 2 );
        lines = new String[]
                { text };
        setTexts( iconText, null );
        refresh();
    }


    public static final void showTitle( String text )
    {
        setMode( 3 );

        // Progress bar title
        displayTime = 0;
        setTexts( text, null );
        refresh();
    }


    public static final void showContent( Sprite2 content, int time )
    {
        setMode( 4 );
        GraphicsUtil.clearFlags();
        contentView = content;
        if ( time < 0 )
        {
            // Wait for key
            time = Integer.MAX_VALUE;
        }
        displayTime = time;
        refresh();
    }


    private static final void refresh()
    {
        String text = null;
        switch ( mode )
        {
            case 1: // List
                StringBuffer buf = new StringBuffer( 500 );
                for ( int i = 0; i < lines.length; ++i )
                    buf.append( '\u000B' ).append( lines[ i ] ).append( '\n' );
                text = buf.toString();
                break;

            case 2: // Message
                text = lines[ 0 ];
                break;

            case 3: // Progress
                layout( width, height );
                break;

            case 4: // Content
                layout( contentView.getWidth(), contentView.getHeight() );
                break;

            case 5: // Scorecard
                text = buildScoreTable();
                break;
        }

        if ( text != null )
            wrapText( text );

        ready = true;
    }


    private static final String buildScoreTable()
    {
        int spaceWidth = BitmapFont.charWidth( ' ' );
        StringBuffer buf = new StringBuffer( 500 );

        // Append index
        int dotWidth = BitmapFont.stringWidth( ". " ), indexWidth = 0;
        String[] indexes = new String[ HighScores.scores.length ];
        for ( int i = 0; i < indexes.length; ++i )
        {
            indexes[ i ] = String.valueOf( i + 1 );
            indexWidth = Math.max( indexWidth,
                                   BitmapFont.stringWidth( indexes[ i ] ) );
        }

        indexWidth += dotWidth;
        for ( int i = 0; i < indexes.length; ++i )
        {
            // Right align score
            String valText = String.valueOf( i );
            String score = String.valueOf( HighScores.scores[ i ] );
            int spaceCount = width - 1 - indexWidth
                             - BitmapFont.stringWidth( valText )
                             - BitmapFont.stringWidth( score );

            // Prepad index
            int prepad = indexWidth - dotWidth
                         - BitmapFont.stringWidth( indexes[ i ] );
            while ( --prepad >= 0 )
                buf.append( '\u0002' );
            buf.append( indexes[ i ] ).append( ". " ).append( valText );

            int spaces = spaceCount / spaceWidth;
            spaceCount -= spaces * spaceWidth;
            while ( --spaces >= 0 )
                buf.append( ' ' );
            while ( --spaceCount >= 0 )
                buf.append( '\u0002' );
            buf.append( score ).append( '\n' );
        }

        return buf.toString();
    }


    private static final void wrapText( String source )
    {
        if ( source == null )
            return;

        int i, limit, charWidth, lineWidth = width, pos = 0, lineW = 0, startCur = 0, startWord = 0;

        limit = source.length();

        // Allocate arrays as strings for compactness
        StringBuffer lineStarts = new StringBuffer( 200 );
        StringBuffer lineLengths = new StringBuffer( 200 );
        StringBuffer lineWidths = new StringBuffer( 200 );
        char[] chars = source.toCharArray();
        while ( pos < limit )
        {
            char ch = chars[ pos ];

            // Advance the word separation pointer
            switch ( ch )
            {
                case '\n':
                    lineStarts.append( ( char ) startCur );
                    lineLengths.append( ( char ) ( pos - startCur ) );
                    lineWidths.append( ( char ) lineW );

                    lineW = 0;

                    // Skip over newline
                    ++pos;
                    startWord = pos;
                    startCur = pos;
                    continue;

                case '\u000b': // Centre alignment mark
                case '\u000c': // Right alignment mark
                    // Skip the mark at the start of a line
                    if ( lineW == 0 )
                    {
                        ++pos;
                        continue;
                    }

                    // Fallthrough

                case ' ':
                    startWord = pos; // Word separator position
                    break;
            }

            charWidth = BitmapFont.charWidth( ch );
            int oldW = lineW;
            lineW += charWidth;
            if ( lineW >= lineWidth )
            {
                lineStarts.append( ( char ) startCur );
                lineWidths.append( ( char ) oldW );
                if ( startCur == startWord )
                {
                    // Reached end of widest line with one word
                    // Break immediately
                    lineLengths.append( ( char ) ( pos - startCur ) );
                    startCur = startWord = pos;
                    lineW = BitmapFont.charWidth( chars[ pos ] );
                }
                else
                {
                    // Break at last word boundary incl. subsequent ws
                    lineLengths.append( ( char ) ( startWord - startCur ) );
                    if ( chars[ startWord ] == ' ' )
                        ++startWord;
                    lineW = BitmapFont.charsWidth( chars, startWord, pos + 1
                                                                     - startWord );
                    startCur = startWord;
                }
            }

            ++pos;
        }

        // Append any remaining text
        if ( limit - startCur > 0 )
        {
            lineStarts.append( ( char ) startCur );
            lineLengths.append( ( char ) ( limit - startCur ) );
            lineWidths.append( ( char ) BitmapFont.charsWidth( chars, startCur,
                                                             limit - startCur ) );
        }

        // Build wrapped text info
        wrappedLines = new char[][]
        {
                chars,
                lineStarts.toString().toCharArray(),
                lineLengths.toString().toCharArray(),
                lineWidths.toString().toCharArray()
        };

        int lineCount = wrappedLines[ 1 ].length, bottomOffset = height;

        if ( topText != null )
            bottomOffset -= getLineHeight();
        if ( middleText != null )
            bottomOffset -= getLineHeight();
        if ( bottomText != null )
            bottomOffset -= getLineHeight();

        visibleLines = Math.min( lineCount, bottomOffset / getLineHeight() );
        scrollRange = lineCount - visibleLines + 1;
        scrollOffset = 0;

        if ( ( flags & 0x40 ) != 0 )
        {
            // Shrink width to the widest line
            lineWidth = 0;
            for ( i = 0; i < wrappedLines[ 3 ].length; ++i )
                lineWidth = Math.max( wrappedLines[ 3 ][ i ], lineWidth );
        }
        else
            lineWidth = width;

        layout( lineWidth, visibleLines * getLineHeight() );
    }


    public static final String getCurrentLine()
    {
        String line = null;
        if ( mode == 1 )
            line = lines[ selectedIndex ];
        return line;
    }


    public static final void moveSelection( int direction )
    {
        if ( mode == 1 )
        {
            selectedIndex = ( direction + lines.length ) % lines.length;
            if ( selectedIndex < scrollOffset )
                scrollOffset = selectedIndex;
            else if ( selectedIndex >= scrollOffset + visibleLines )
                scrollOffset = selectedIndex - visibleLines + 1;
        }
    }


    public static final void handleKey( int elapsed )
    {
        // Ignore key if still initialising
        if ( !ready )
            return;

        boolean any = KeyHandler.keyBits != 0, up = KeyHandler.isKeyPressed( 256 ), down = KeyHandler.isKeyPressed( 128 ), fire = KeyHandler.isKeyPressed( 16777216 );
        switch ( mode )
        {
            case 1: // List
                // Advance animation
                if ( GameFlow.currentState == 22 )
                    if ( ++blinkTimer > 30 )
                        blinkTimer = 0;

                if ( up )
                    moveSelection( selectedIndex - 1 );
                else if ( down )
                    moveSelection( selectedIndex + 1 );
                break;

            case 2: // Message
            case 5: // Score
                if ( up )
                {
                    // Scroll backward
                    scrollOffset = Math.max( 0, scrollOffset - visibleLines );
                }
                else if ( down || fire )
                {
                    if ( scrollOffset < scrollRange - 1 )
                    {
                        // Scroll forward
                        scrollOffset += visibleLines;
                    }
                    else if ( fire && GameFlow.currentState == 101 )
                    {
                        // Confirmation dialog
                        if ( confirmExit )
                        {
                            if ( LevelState.active == 1 )
                            {
                                if ( GameBoard.isFirstLevel )
                                {
                                    if ( LevelState.active == 1 )
                                    {
                                        LevelState.stepIndex = 0;
                                        LevelState.applyStep();
                                        LevelState.applyFlags();
                                        LevelState.active = 2;
                                    }
                                }
                                else
                                {
                                    ready = false;
                                    LevelState.currentMessage = null;
                                    LevelState.active = 0;
                                }
                            }
                        }
                    }
                }
                break;

            case 3: // Progress
                break;

            case 4: // Contents
                if ( GraphicsUtil.flags[ 0 ] == 0 )
                {
                    // Start the display timer
                    GraphicsUtil.setFlag( 0, displayTime );
                }
                else if ( GraphicsUtil.decrementCounter( GraphicsUtil.flags, 0, elapsed )
                          || GameFlow.sequenceIndex == 1 && any
                          || GameFlow.sequenceIndex != 1
                             && KeyHandler.isKeyPressed( 1048576 ) )
                {
                    // In sequence 1 any key skips, otherwise only the
                    // dedicated key does.
                    mode = 6;
                }
                break;
        }
    }


    public static final void paint( Graphics g )
    {
        if ( !ready )
            return;
        if ( drawBackground )
            paintBackground( g );
        if ( !paintEnabled )
        {
            RandomUtil.sleep( 85L ); // Prevent hogging the CPU
            return;
        }

        int x, y, w, h, y1, y2, y3, sizeX;

        // Cache layout details
        x = originX;
        y = originY;
        w = width;
        h = height;

        y1 = y2 = y3 = y;
        int lineHeight = getLineHeight();
        sizeX = w;

        if ( bottomText != null )
        {
            y3 -= lineHeight;

            // Defer vertical alignment
            sizeX = Math.max( sizeX, BitmapFont.charsWidth( bottomText, 0,
                                                            bottomText.length ) );
            lineHeight = BitmapFont.lineSpacing;
        }

        if ( middleText != null )
        {
            y2 = y3 - lineHeight;

            sizeX = Math.max( sizeX, BitmapFont.charsWidth( middleText, 0,
                                                            middleText.length ) );
            lineHeight = BitmapFont.lineSpacing;
        }

        if ( topText != null )
        {
            y1 = y2 - lineHeight;

            sizeX = Math.max( sizeX, BitmapFont.charsWidth( topText, 0,
                                                            topText.length ) );
        }

        int sizeIncX = sizeX - w;
        if ( !drawBackground )
        {
            // Load panel
            g.setClip( x - sizeIncX / 2, y1, w + sizeIncX, h + ( y - y1 ) );
        }

        if ( topText != null )
        {
            // Title header
            BitmapFont.drawChars( g, topText, GameMain.screenWidth / 2, y1, 17 );
        }
        if ( middleText != null )
        {
            BitmapFont.drawChars( g, middleText, GameMain.screenWidth / 2,
                                  y2, 17 );
        }
        if ( bottomText != null )
        {
            BitmapFont.drawChars( g, bottomText, GameMain.screenWidth / 2,
                                  y3, 17 );
        }

        int printPos;
        switch ( mode )
        {
            case 1: // List
                // Draw selection cursor
                printPos = y + 1;
                g.setColor( 0x00F2B700 );
                selectionIcon.draw( g, margin, printPos
                                               + ( selectedIndex - scrollOffset )
                                               * getLineHeight()
                                               - ( getLineHeight()
                                                   - BitmapFont.lineSpacing >> 1 ) );

                // Fragment of middle portion
                GraphicsUtil.drawStrip( g, itemFont,
                                        GameMain.screenWidth - ( margin << 1 ),
                                        margin + selectionIcon.getWidth(),
                                        printPos + ( selectedIndex - scrollOffset )
                                                   * getLineHeight()
                                                   - ( getLineHeight()
                                                       - BitmapFont.lineSpacing >> 1 ),
                                        false, 0 );

                // Right border
                selectionIcon.drawAnchored( g, GameMain.screenWidth - margin,
                                            printPos
                                                    + ( selectedIndex - scrollOffset )
                                                    * getLineHeight()
                                                    - ( getLineHeight()
                                                        - BitmapFont.lineSpacing >> 1 ),
                                            2 );

                // fall through
            case 2: // Message
            case 5: // Scorecard
                printPos = y;
                if ( wrappedLines == null )
                    break;

                int printWidth = w, printHeight = h;

                // Print lines
                for ( int i = scrollOffset; i < Math.min( scrollOffset
                                                          + visibleLines,
                                                          visibleLines + scrollRange
                                                                  - 1 ); ++i )
                {
                    // Determine alignment
                    int anchor = 20;
                    int offset = 0;
                    int linePos = x;
                    switch ( wrappedLines[ 0 ][ wrappedLines[ 1 ][ i ] ] )
                    {
                        case '\u000b': // Centre alignment mark
                            // Center horizontally
                            anchor = 17;
                            offset = 1;

                            // Rough centroid
                            linePos = x + printWidth / 2 - 2 * ( printWidth % 2 );
                            break;

                        case '\u000c': // Right alignment mark
                            anchor = 24;
                            offset = 1;

                            linePos += width;
                            break;
                    }

                    if ( i == GameFlow.selectedIndex )
                    {
                        // Check blink period
                        boolean hideCursor = false;
                        if ( GameFlow.upSellLabel != null && GameFlow.currentState == 22
                             && i == GameFlow.selectedIndex && blinkTimer < 7 )
                            hideCursor = true;

                        // Draw the line unless blinked out
                        if ( !hideCursor )
                            BitmapFont.drawClipped( g,
                                                    wrappedLines[ 0 ],
                                                    wrappedLines[ 1 ][ i ]
                                                            + offset,
                                                    wrappedLines[ 2 ][ i ]
                                                            - offset, linePos,
                                                    printPos, x, y, printWidth,
                                                    printHeight, anchor );
                        printPos += getLineHeight();
                    }
                    else
                    {
                        BitmapFont.drawClipped( g,
                                                wrappedLines[ 0 ],
                                                wrappedLines[ 1 ][ i ] + offset,
                                                wrappedLines[ 2 ][ i ] - offset,
                                                linePos, printPos, x, y,
                                                printWidth, printHeight, anchor );
                        printPos += getLineHeight();
                    }
                }

                if ( GameFlow.currentState != 101 )
                {
                    ScreenUtil.resetClip( g );

                    // Draw up or down scroll arrows as needed
                    if ( scrollOffset > 0 || mode == 1
                                             && visibleLines < wrappedLines[ 1 ].length )
                        scrollArrows.drawTransformed( g,
                                                      GameMain.screenWidth >> 1,
                                                      GameMain.screenHeight - 1,
                                                      40, 3 );
                    if ( scrollOffset + visibleLines < wrappedLines[ 1 ].length
                         || mode == 1
                            && visibleLines < wrappedLines[ 1 ].length )
                        scrollArrows.drawAt( g, GameMain.screenWidth >> 1,
                                             GameMain.screenHeight - 1,
                                             36 );
                }
                break;

            case 3: // Progress
                // Print progress bar
                g.setColor( 0x00F2B700 );
                g.drawRect( x, y, w - 1, h - 1 );
                g.fillRect( x + 2, y + 2, ( w - 4 ) * progressPercent / 100,
                            h - 4 );

                paintEnabled = true;
                break;

            case 4: // Contents
                // Clear extra space if necessary
                if ( displayTime == Integer.MAX_VALUE
                     && ( contentView.getWidth() < GameMain.screenWidth || contentView.getHeight() < GameMain.screenHeight ) )
                {
                    ScreenUtil.resetClip( g );
                    ScreenUtil.fillScreen( g, 0x00EF008D );
                }

                contentView.draw( g, x, y );

                // Animate press key text
                if ( displayTime == Integer.MAX_VALUE )
                    if ( ( GraphicsUtil.flags[ 0 ] / 750 ) % 2 == 0 )
                        BitmapFont.drawChars( g,
                                              ImageAssets.pressKeyChars,
                                              GameMain.screenWidth - 2, GameMain.screenHeight
                                                                        - BitmapFont.lineSpacing, 24 );

                if ( GameMain.demoMode )
                {
                    // Print demo label
                    if ( loadingLabel == null )
                    {
                        loadingLabel = ResourceCache.getString( 570360338 );
                        loadingLabel = loadingLabel.toUpperCase();
                    }

                    String label = loadingLabel;
                    int labelX = GameMain.screenWidth / 2, labelY = ( GameMain.screenHeight << 1 ) / 3;
                    int alignment = Graphics.TOP | Graphics.HCENTER;

                    // Draw diamond outline
                    g.setColor( 0 );
                    g.drawString( label, labelX, labelY - 1, alignment );
                    g.drawString( label, labelX - 1, labelY, alignment );
                    g.drawString( label, labelX + 1, labelY, alignment );
                    g.drawString( label, labelX, labelY + 1, alignment );

                    // Print fill
                    g.setColor( 0x00FFFFFF );
                    g.drawString( label, labelX, labelY, alignment );
                }
        }
    }


    private static final int getLineHeight()
    {
        int lineHeight = BitmapFont.lineSpacing;
        if ( mode == 1 )
            lineHeight = itemFont.getHeight() + 2;
        return lineHeight;
    }


    public static final void setBounds( int newX, int newY, int newW, int newH,
                                        int newFlags )
    {
        originX = newX;
        originY = newY;
        width = newW;
        height = newH;
        flags = newFlags;

        computeAlign( originX, width, GameMain.screenWidth,
                      ( flags & 0x10 ) != 0,
                      ( flags & 2 ) != 0,
                      ( flags & 0x100 ) != 0,
                      ( flags & 0x40 ) != 0 );
        originX = layoutResult[ 0 ];
        width = layoutResult[ 1 ];
        computeAlign( originY, height, GameMain.screenHeight,
                      ( flags & 0x20 ) != 0,
                      ( flags & 8 ) != 0,
                      ( flags & 0x200 ) != 0,
                      ( flags & 0x80 ) != 0 );
        originY = layoutResult[ 0 ];
        height = layoutResult[ 1 ];

        refresh();
    }

    private static final void layout( int width, int height )
    {
        computeAlignSized( originX, TextPanel.width, width,
                           ( flags & 0x10 ) != 0,
                           ( flags & 2 ) != 0,
                           ( flags & 0x40 ) != 0 );
        originX = layoutResult[ 0 ];
        TextPanel.width = layoutResult[ 1 ];
        computeAlignSized( originY, TextPanel.height, height,
                           ( flags & 0x20 ) != 0,
                           ( flags & 8 ) != 0,
                           ( flags & 0x80 ) != 0 );
        originY = layoutResult[ 0 ];
        TextPanel.height = layoutResult[ 1 ];

        flags = 0;
    }


    private static final void computeAlign( int origin, int dimension,
                                            int maxAvail, boolean center,
                                            boolean alignEnd,
                                            boolean stretch,
                                            boolean fit )
    {
        if ( stretch || fit )
        {
            if ( center )
                dimension = maxAvail;
            else if ( alignEnd )
                dimension = origin;
            else
                dimension = maxAvail - origin;
        }

        if ( center )
            origin -= dimension / 2;
        else if ( alignEnd )
            origin -= dimension;

        layoutResult[ 0 ] = origin;
        layoutResult[ 1 ] = dimension;
    }


    private static final void computeAlignSized( int origin, int dimension,
                                                 int maxAvail,
                                                 boolean horzCenter,
                                                 boolean vertRight,
                                                 boolean vertStretch )
    {
        if ( vertStretch )
        {
            if ( horzCenter )
                origin += ( dimension - maxAvail ) / 2;
            else if ( vertRight )
                origin = dimension - maxAvail;
            dimension = maxAvail;
        }

        layoutResult[ 0 ] = origin;
        layoutResult[ 1 ] = dimension;
    }


    public static final void paintBackground( Graphics g )
    {
        // Draw highlight frame
        GraphicsUtil.drawFrame( g, TextPanel.border, TextPanel.background, 0,
                                0, GameMain.screenWidth, GameMain.screenHeight, 0x00FEFEC5 );

        // Draw title icon
        TextPanel.titleIcon.drawAt( g, GameMain.screenWidth >> 1, 2, 24 );
        TextPanel.titleIcon.drawAnchored( g, GameMain.screenWidth >> 1, 2,
                                          2 );
    }


    public static final boolean hasMoreInDirection( boolean backward )
    {
        return backward ? scrollOffset > 0
                : scrollOffset + visibleLines < wrappedLines[ 1 ].length;
    }


    /**
     * Fit panel to playable screen area.
     */
    public static void fitToScreen()
    {
        int startTop = Math.max( margin, titleIcon.getHeight() + 2 );
        if ( topText != null )
        {
            // Leave a line below title
            startTop += getLineHeight();
        }

        // Start below header
        setBounds( margin, // Fill available width 
                startTop, GameMain.screenWidth - ( margin << 1 ), // 
                GameMain.screenHeight - startTop - margin, // 
                5 );
    }
}
