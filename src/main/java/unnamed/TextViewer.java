package unnamed;

import Main.PPM;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class for displaying text on the device's screen.
 */
public final class TextViewer extends Canvas {
	/** Background color. */
	private static final int BACKGROUND_COLOR = 0xffffff;
	
	/** Stream used to retrieve file data. */
	private TextStream source = null;

	/** Reader used to read characters from the stream. */
	private TextReader textReader = null;

	/** Buffer size used to speed up stream operations. */
	private static int bufferSize = 2048;
	
	/** Character encoding used by the file */
	private String encoding = null;
	
	/** Stream positions of the first line and of the end of the current page. */
	private int pageStart;
	private int pageEnd;
	private int fontIndex = 1;
	private String title;
	
	/** Number of lines shown on the screen */
	private int linesPerPage;
	
	/** Screen width */
	private int screenWidth;
	
	/** Screen Height */
	private int screenHeight;
	
	/** Current font */
	private Font font;
	
	/** Current font height */
	private int lineHeight;
	
	/** Character width table for current font */
	private FontWidthCache charMetrics;
	
	/** Array with current page's text, split on lines */
	private String [] lines;
	
	/** Array with positions of each line in stream */
	private int [] lineOffsets;
	
	/** True if wrap-around is enabled, false otherwise. */
	private boolean wordWrap = true;
	
	/** Return to this screen when closing text viewer window. */
	private Displayable returnDisplayable;
	
	/** True if font, page size or other options are changed. */
	private boolean needsLayout;
	
	/** Space on the screen to leave empty. */
	private int topMargin, bottomMargin;
	
	/** Text scrollbar color. */
	private int scrollColor = 128;
	
	/** Fonts available. */
	private int fontCount = 6;
	
	/** Image loading enabled. */
	private boolean imagesEnabled = true;
	
	/**
	 * Default constructor.
	 */
	public TextViewer() {
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		lineHeight = font.getHeight();
		
		// Get character widths.
		charMetrics = FontWidthCache.getInstance(font);
		
		// Determine number of lines on the screen.
		linesPerPage = (screenHeight - (LabelPainter.getBarHeight() << 1)) / font.getHeight() - 1;

		// Initialize line table.
		lines = new String[linesPerPage];
		// The extra slot holds the stream position just past the last line, so the page end is
		// lineOffsets[linesPerPage].
		lineOffsets = new int[linesPerPage + 1];

		source = null;
		textReader = null;

		// Force reformatting.
		needsLayout = true;
		// Margins and the line count are settled by layout(), which overrides the count computed
		// above.
		layout(false);
	}

	/** 
	 * Rebuild internal structures after options have been changed.
	 */
	private void rebuildLayout() {
		// Get current font height.
		lineHeight = font.getHeight();
		
		// Get character widths.
		charMetrics = FontWidthCache.getInstance(font);
		
		// Determine number of lines on the screen.
		linesPerPage = (screenHeight - (LabelPainter.getBarHeight() << 1)) / font.getHeight() - 1;

		// Initialize line table.
		lines = new String[linesPerPage];
		lineOffsets = new int[linesPerPage + 1];

		// Force reformatting.
		needsLayout = true;
		layout(false);
	}
	
	/** 
	 * Recalculate line table.
	 * Do this once after constructor or rebuildLayout() is called.
	 * @param resetOffsets Not used.
	 */
	private void layout(boolean resetOffsets) {
		if (needsLayout) {
			// The flag is cleared first, so the check just below always takes the bar-height
			// branch.
			needsLayout = false;

			// Set margins.
			if (!needsLayout) {
				topMargin = LabelPainter.getBarHeight();
				bottomMargin =  LabelPainter.getBarHeight();
			} else {
				topMargin = 0;
				bottomMargin = 0;
			}
			
			// Determine number of lines on the screen.
			linesPerPage = (screenHeight - topMargin - bottomMargin - 2) / font.getHeight() - 1;

			// Initialize line table.
			lines = new String[linesPerPage];
			lineOffsets = new int[linesPerPage + 1];

			// Recalculate layout if a file is currently open
			if (source != null) {
				try {
					// Force reformatting
					TextStream.position = pageStart;
					fillLines(wordWrap);
				} catch (Exception e) {
				}
			}
			
			repaint();
		}
	}

	
    /**
     * Open a file from our input stream.
     * @return True if open succeeded, false otherwise.
     */
	private boolean openStream(InputStream is, String encoding, boolean messageSript) {
        // Clearing every slot keeps stale text from a previous file off the screen if the new
        // stream is shorter.
        for (int c = 0; c < linesPerPage; c++) {
            lineOffsets[c] = 0;
            lines[c] = null;
        }
        
        lineOffsets[linesPerPage] = 0;
		if (source != null) {
			source = null;
		}

		try {
			source = new TextStream(bufferSize, is, messageSript);
			
			// Detect the encoding if none is given.
	        if (encoding == null) {
	        		// Default encoding
	        		this.encoding = "windows-1251";
	        		
	        		int charsToSkip = 0;
	        		// The UTF-8 byte order mark is detected from the first three buffered bytes; a
	        		// buffer shorter than three bytes makes this lookup throw and the open fails.
	        		if ((TextStream.buffer[0] == (byte) 0xef) &&
	        				(TextStream.buffer[1] == (byte) 0xbb) &&
	        				(TextStream.buffer[2] == (byte) 0xbf)) {
	        			// UTF-8 byte order mark
	        			charsToSkip = 3;
	        			this.encoding = "UTF-8";
	        		} else if (containsCyrillic() | title.endsWith("class")) {
	        			this.encoding = "UTF-8";
	        		}
	        		
	    			encoding = this.encoding;	
	        }
	        // An explicit encoding from the caller is kept as given; only a null one goes through
	        // detection.
	        this.encoding = encoding;
	        
			textReader = new TextReader(source, encoding);

			// With a null stream the reader is still set up, but no text is read or shown.
			if (is != null) {
				fillLines(wordWrap);
				repaint();
			}
			
			PPM.dsp.setCurrent(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
     * Check if we have cyrillic letters in the stream.
     * Check in UTF-8.
     * @return True if at least one of the letters was found.
     */
    private boolean containsCyrillic() {
    	if (source.available() <= 0) {
    		return false;
    	}
    	
    	// Each of these letters is encoded to UTF-8 and searched for in the buffered bytes; one
    	// hit is enough to switch to UTF-8.
    	String letters = "\u0410\u0415\u0418\u0419\u041e\u0423\u042d\u042e\u042f\u0430\u0435\u0438\u0439\u043e\u0443\u044d\u044e\u044f";
    	
    	// Try UTF-8
    	int lettersFound = 0;
        for (int i = 0; i < letters.length(); i++) {
            try {
            	String s = "" + letters.charAt(i);
            	byte[] bytes = s.getBytes("UTF-8");
            	
                // Did we find a single cyrillic letter?
                if (TextStream.find(bytes)) {
                    lettersFound++;
                }
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		
    		// The search moves the shared stream position, so it is rewound to the start after
    		// every letter.
    		TextStream.position = 0;
    	}
        
        // Cyrillic found
        if (lettersFound != 0) {
        	return true;
        }
    	
		return false;
	}

	public final void loadFile(String name, Displayable returnDisplayable, String title)
	{
		// Save args.
		this.returnDisplayable = returnDisplayable;
		this.title = title;
		
		// Start own thread.
		Thread t = new Thread(new LoadTask(this, name));
		t.start();
	}

	/**
	 * Returns text that can fit in one line.
	 * @param wordWrap Enable word wrap-around.
	 * @return Formatted line.
	 */
	private String nextLine(boolean wordWrap) {
		String line = "";
		
		int width = 0;
		int lineWidth = 0;
		
		/*
		 * If wrap indicated that the last character causes a word/line
		 * wrap, trim the end of the line back to the position.
		 */
		int operation = 0;
		char c;

		// Leave space for scroll bar.
		int scrollbarMargin = 7;
		
		/*
		 * Determine index (if any) of space character in character
		 * listing for line.
		 */
		int spaceIndex = -1;

		try {
			// Return null if EOF is reached.
			if ((source == null) || (source.available() <= 0)) {
				return null;
			}

			while (true) {
				// Grab next character.
				c = textReader.nextChar();
				
				// Build line with text reader, skipping the EOF marker.
				if ((c != 0xffff) && (c != '\r')) {
					line += c;
					width += charMetrics.charWidth(c);
				}
				
				if ((c == 0xffff) || (c == '\n')) {
					// Line is broken by EOF or new line character, no wrapping needed.
					wordWrap = false;
					break;
				} else if (c == ' ') {
					// spaceIndex counts the characters after the last space, so trimming that many
					// leaves the line ending at the space.
					spaceIndex = 0;
				} else {
					// Increment space index along with char index if we already encountered the space.
					if	 (spaceIndex >= 0) {
						spaceIndex++;
					}
				}

				// Check if line width is reached.
				if (width >= screenWidth - scrollbarMargin) {
					break;
				}
			}
			
			// Example: for "the quick br" cut off at the width, spaceIndex is 2, so "br" is
			// trimmed and read again for the next line.
			if (wordWrap && (spaceIndex >= 0)) {
				operation += spaceIndex;
			} else if ((width > screenWidth - scrollbarMargin) && (c != ' ' )) {
				/*
				 * We ended on a non-space char beyond the width of
				 * the line, so trim off the last character.
				 */
				operation++;
			}
			
			/*
			 * Do any necesssary trimming off the end of the line,
			 * positioning the offset to re-read any trimmed characters.
			 */
			if (operation > 0) {
				line = line.substring(0, line.length() - operation);
				
				// Move back while skipping bytes to land on Unicode bounds.
				if (encoding.compareTo("UTF-8") != 0) {
					TextStream.position = source.getPosition() - operation;
				} else {
					for (int i = 0; i < operation; i++) {
						textReader.previousChar();
					}
				}
			}
	
			return line;
			
		} catch (java.io.IOException e) {
		}

		return null;
	}

	/**
	 * Returns text of the line that ends at the current stream position.
	 * 
	 * @param wordWrap Enable word wrap-around
	 */
	private String previousLine(boolean wordWrap) {
		String line = "";

		int width = 0;
		int lineWidth = 0;

		/*
		 * If wrap indicated that the last character causes a word/line
		 * wrap, trim the end of the line back to the position.
		 */
		int operation = 0;
		char c;
		
		// Leave space for scroll bar.
		int scrollbarMargin = 7;
		
		/*
		 * Determine index (if any) of space character in character
		 * listing for line.
		 */
		int spaceIndex = -1;

		try {
			// Return null if file start is reached.
			if ((source == null) || (source.getPosition() <= 0)) {
				return null;
			}

			while (true) {
				// Grab previous character, skipping the EOF marker.
				if (((c = textReader.previousChar()) != 0xffff) && (c != '\r')) {
					line = "" + c + line;
					width += charMetrics.charWidth(c);
				}

				// The newline that ends the previous line is read first; it only stops the scan
				// once some text has been gathered before it.
				if ((c == 0xffff) || ((c == '\n') && (line.length() > 1))) {
					// Line is broken by file start or newline character, no wrapping needed.
					wordWrap = false;
					break;
				} else if (c == ' ') {
					// Starting at 1 counts the space itself, so trimming from the front leaves the
					// line starting at the first word.
					spaceIndex = 1;
				} else if (c == '\n') {
					spaceIndex = 0;
				} else {
					// Increment space index along with char index if we already encountered the space.
					if	 (spaceIndex >= 0) {
						spaceIndex++;
					}
				}
				
				// Check if line width is reached.
				if (width >= screenWidth - scrollbarMargin) {
					break;
				}
			}

			// The length check keeps substring from removing the whole line.
			if (wordWrap && (spaceIndex >= 0) && (line.length() > spaceIndex)) {
				operation += spaceIndex;
			} else if (((width > screenWidth - scrollbarMargin) && (c != ' ')) || ((c == '\n') && (line.length() > 1))) {
				/*
				 * We ended on a non-space char beyond the width of
				 * the line, so trim off the first character.
				 */
				operation++;
			}

			/*
			 * Do any necesssary trimming off the start of the line,
			 * positioning the offset to re-read any trimmed characters.
			 */
			if (operation > 0) {
				// Trimming at the front, then stepping the stream forward, puts the stream at the
				// start of the kept text, which scrollUp records as the new first-line offset.
				line = line.substring(operation, line.length());

				/*
				 * Move forward while skipping bytes to land on Unicode
				 * bounds.
				 */
				if (encoding.compareTo("UTF-8") != 0) {
					TextStream.position = source.getPosition() + operation;
				} else {
					for (int i = 0; i < operation; i++) {
						textReader.nextChar();
					}
				}
			}

			return line;

		} catch (java.io.IOException e) {
		}

		return null;
	}
	

	/**
	 * Populate line buffer array.
	 * 
	 * @param wordWrap Enable word wrap-around
	 */
	private void fillLines(boolean wordWrap) {
		// Populate line buffer and offset array.
		for (int line = 0; line < linesPerPage; line++)
		{
			// Each line's starting offset is recorded before it is read, so scrolling can later
			// jump back to any visible line.
			lineOffsets[line] = source.getPosition();
			lines[line] = nextLine(wordWrap);
		}

		lineOffsets[linesPerPage] = source.getPosition();
		
		// Remember start and end of this page.
		pageStart = lineOffsets[0];
		pageEnd = lineOffsets[linesPerPage];
	}

	/**
	 * Moves displayed text up one line.
	 */
	private void scrollUp() {
		if (pageStart > 0) {
			// Reposition to start of window.
			TextStream.position = pageStart;

			// Shift page back by one line.
			lineOffsets[linesPerPage] = lineOffsets[linesPerPage - 1];
			pageEnd = lineOffsets[linesPerPage];

			for (int line = linesPerPage - 1; line > 0; line--) {
				lines[line] = lines[line - 1];
				lineOffsets[line] = lineOffsets[line - 1];
			}

			// Add new line to beginning of window.
			lines[0] = previousLine(wordWrap);
			lineOffsets[0] = source.getPosition();
			pageStart = lineOffsets[0];

			// Restore stream position to the end of the page.
			TextStream.position = pageEnd;
		}
	}
	
	/**
	 * Moves displayed text down one line.
	 */
	private void scrollDown() {
		// Nothing is scrolled once the page already ends at the end of the stream.
		if (pageEnd < TextStream.size) {
			// Shift page forward by one line.
			pageStart = lineOffsets[1];

			for (int line = 0; line < linesPerPage - 1; line++) {
				lines[line] = lines[line + 1];
				lineOffsets[line] = lineOffsets[line + 1];
			}

			// Add new line to bottom of window.
			lineOffsets[linesPerPage - 1] = lineOffsets[linesPerPage];
			lines[linesPerPage - 1] = nextLine(wordWrap);
			lineOffsets[linesPerPage] = source.getPosition();

			pageEnd = lineOffsets[linesPerPage];
		}
	}

	/**
	 * Scroll text page up.
	 */
	private void pageUp() {
		try {
			/*
			 * Set the position to the top line of text,
			 * move backwards by one page, then update
			 * the line buffer.
			 */
			TextStream.position = pageStart;

			// Lines are walked back without word wrap, so the page may not end exactly on the old
			// first line.
			for (int i = 0; i < linesPerPage; i++)
			{
				previousLine(false);
			}

			fillLines(wordWrap);
		} catch (Exception e) {
		}
	}

	/**
	 * Scroll text page down. 
	 */
	private void pageDown() {
		try {
			// fillLines() reads from the current stream position, which is already at the old page
			// end.
			if (pageEnd < TextStream.size) {
				// Note that within fillLines, pageStart and pageEnd are updated.
				fillLines(wordWrap);
			}
		} catch (Exception e) {
		}
	}

	protected final void paint(Graphics g) {
		// Erase background.
		g.setColor(BACKGROUND_COLOR);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Draw text lines.
		g.setColor(0, 0, 0);
		
		g.setFont(font);

		for (int line = 0; line < linesPerPage; line++) {
			if	 (lines[line] != null) {
				try {
					/*
					 * Break up each line as defined by individual words separated
					 * by spaces, since g.drawString() does not process spaces for
					 * justification.
					 */
					int x = 0;
					String currentLine = lines[line];
					
					// Draw each word from line.
					int x2 = 2;
					// Rows are one pixel further apart than the font height and start two pixels
					// below the top bar.
					int y = topMargin + 2 + line * (lineHeight + 1);


					// Graphics variable.
					Graphics g2 = g;
					
					/**
					 * Full line (before breaking into words).
					 */
					String fullLine = currentLine;
					
					/**
					 * Word termination character(s).
					 */
					char terminator = ' ';
							

					/**
					 * Parse string into Vector of Strings.
					 */
					Vector lineChunks = new Vector();
					int lineSize = fullLine.length();
					String word = "";

					for (int c = 0 ; c < lineSize ; c++) {
						char character = fullLine.charAt(c);

						/**
						 * If character doesn't match terminator character,
						 * add to word.
						 */
						if (character == terminator) {
							// Process word, then reset for next word.
							if	 (word.length() > 0) {
								lineChunks.addElement(word);
								word = "";
							}
						} else {
							word += String.valueOf(character);
						}
					}
			
					// Add last word if any and treat as last sub-string.
					if	 (word.length() > 0) {
						lineChunks.addElement(word);
					}

					/**
					 * Convert Vector to array.
					 */
					String[] lineArray = new String[lineChunks.size()];
					lineChunks.copyInto(lineArray);

					for (int i = 0; i < lineArray.length; i++) {
						String word2 = lineArray[i].toLowerCase();
						
						// Words that start with "img" are image markers; the rest of the word is
						// the resource path.
						if	 (word2.startsWith("img")) {
							
							// Image flag.
							if	 (imagesEnabled) {
								Image image = loadImage(lineArray[i].substring(3).trim());
								g2.drawImage(image, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
								// The frame uses the image's actual size, which is 1 by 1 when the
								// image could not be loaded.
								g2.drawRect(screenWidth / 2 - (image.getWidth() / 2), y, image.getWidth(), image.getHeight());
							}
							
						} else if (word2.startsWith("#")) {
							//	Color flag.
							word2 = word2.substring(1).toLowerCase();
							if	 (word2.equals("yellow")) 
								g2.setColor(0xffff00);
							else if (word2.equals("pink")) 
								g2.setColor(0xffc0cb);
							else if (word2.equals("orange")) 
								g2.setColor(0xffa500);

							else if (word2.equals("gold")) 
								g2.setColor(0xffd700);
							else if (word2.equals("lime")) 
								g2.setColor(0x00ff00);
							else if (word2.equals("red")) 
								g2.setColor(0xff0000);

							else if (word2.equals("green")) 
								g2.setColor(0x008000);
							else if (word2.equals("blue")) 
								g2.setColor(0x0000ff);
							else if (word2.equals("black")) 
								g2.setColor(0x000000);
							else if (word2.equals("white")) 
								g2.setColor(0xffffff);

							else if (word2.equals("purple")) 
								g2.setColor(0x800080);
							else if (word2.equals("maroon")) 
								g2.setColor(0x800000);
							else if (word2.equals("0")) 
								g2.setColor(0x000000);

							// Any other six-character value is read as a hex RGB colour; a value
							// that is not hex throws, and the plain line is drawn instead.
							else if	 (word2.length() == 6) {
								int rgb = Integer.parseInt(word2, 16);
								g2.setColor(rgb);
							}
							
						} else {
							// Print string.
							int strWidth = font.stringWidth(lineArray[i] + " ");
							g2.drawString(lineArray[i].replace('\n', ' '), x2 + x, y, Graphics.TOP | Graphics.LEFT);
							x += strWidth;
						}
					}
					
				} catch (Exception e) {
					// Make sure we still see line.
					g.drawString(lines[line], 2, topMargin + 2 + line * (lineHeight + 1), 
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		// Graphics variable
		Graphics g2 = g;
		
		// Redraw the scroller to indicate text position in the listing.
		g2.setColor(scrollColor);
		final int trackHeight = screenHeight - topMargin - bottomMargin;
		
		try {
			// The bar covers the page's share of the stream; the catch below handles an empty
			// stream, where the size is zero.
			final int barTop = topMargin + trackHeight * pageStart / TextStream.size;
			int barBottom = topMargin + trackHeight * pageEnd / TextStream.size;

			// The bottom is clamped so it never runs into the bottom bar.
			if (barBottom > screenHeight - bottomMargin) {
				barBottom = screenHeight - bottomMargin;
			}

			g2.drawLine(screenWidth - 1, barTop, screenWidth - 1, barBottom);
		} catch (Exception e) {
			// Division by zero
		}

		// Draw "Back" softkey
		LabelPainter.drawHeader(g, title, "\u041d\u0430\u0437\u0430\u0434");
	}
	
	/**
	 * Buttons and stylus events.
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final void keyPressed(int keyCode) {
		int action;
		
		try {
			// Some devices throw for key codes that are not game keys; those are treated as no
			// action.
			action = getGameAction(keyCode);
		} catch	(Exception e) {
			action = 0;
		}
		
		// Handle number keys.
		if	(keyCode == Canvas.KEY_NUM1) {
			// "1" - Jump to beginning.
			TextStream.position = 0;
			pageStart = 0;
			
			// Update screen.
			fillLines(wordWrap);
		} else if	(keyCode == Canvas.KEY_NUM3) {
			/*
			 * "3" - Set next font.
			 */
			fontIndex++;
			
			// Font indexes go from 1 to fontCount, and wrap round at each end.
			if	(fontIndex > fontCount) {
				fontIndex = 1;
			}
			
			applyFont();
		} else if	(keyCode == Canvas.KEY_NUM9) {
			// "9" - Set previous font.
			fontIndex--;
			
			if	(fontIndex < 1) {
				fontIndex = fontCount;
			}

			applyFont();
		} else if	(keyCode == Canvas.KEY_NUM7) {
			// "7" - Jump to end.
			TextStream.position = TextStream.size - 3;
			
			// Update screen.
			fillLines(wordWrap);
		}
		
		if	(action == Canvas.UP) {
			scrollUp();
		} else if	(action == Canvas.DOWN) {
			scrollDown();
		} else if	(action == Canvas.RIGHT){
			pageDown();
		} else if	(action == Canvas.LEFT){
			pageUp();
		} else if (keyCode == Canvas.KEY_STAR) {
			imagesEnabled = !imagesEnabled;
		} else if	((keyCode == Main.DeviceConfig.leftSoftKey) || (keyCode == Main.DeviceConfig.rightSoftKey) || (keyCode == Canvas.KEY_NUM0)) {
			this.closeFile();
		}

		repaint();
	}
	
	/**
	 * Handles repeated key presses.
	 */
	protected final void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		
		// Handle up and down key presses.
		if (action == Canvas.UP) {
			scrollUp();
		} else if (action == Canvas.DOWN) {
			scrollDown();
		} else if (action == Canvas.RIGHT){
			pageDown();
		} else if (action == Canvas.LEFT){
			pageUp();
		}
		
		repaint();
	}
	
	/**
	 * Opens the stream, shows the viewer window.
	 */
	static boolean openFromStream(TextViewer viewer, InputStream is, String encoding, boolean messageSript) {
		// The encoding and flag passed in are not used; detection always runs and the flag is
		// always false.
		return viewer.openStream(is, null, false);
	}

	private void closeFile() {
		// Close stream
		if	(source != null) {
			try {
				source.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			source = null;
		}

		// Return to previous screen
		if	(returnDisplayable != null) {
			PPM.dsp.setCurrent(returnDisplayable);
			returnDisplayable = null;
		}
	}
	
	private static Image loadImage(String path) {
		// A 1x1 blank image is returned when loading fails, so callers always get an image to
		// draw.
		Image thumbnail = Image.createImage(1, 1);
		
        try {
        	thumbnail = Image.createImage(path);
		} catch	 (IOException e) {
			e.printStackTrace();
		}
        
		return thumbnail;
	}
		
	private void applyFont() {
		// Set new font and index
		switch	(fontIndex) {
			
			// Small
			case 1:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				rebuildLayout();
				break;
			case 2:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				rebuildLayout();
				break;
			
			// Medium 
			case 3:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				rebuildLayout();
				break;
			case 4:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				rebuildLayout();
				break;
				
			//	Large 
			case 5:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				rebuildLayout();
				break;
			case 6:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				rebuildLayout();
				break;
		}
	}
}
