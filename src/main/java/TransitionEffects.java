/*
 * Runs full-screen picture transitions, plus a pan and zoom view, on a 132x176 screen, using data
 * from one packed resource. loadResources reads the entry offset table. run, on its own thread,
 * then loads five images and all frame bytes in file order, and only at its end creates the three
 * off-screen images and their graphics. A caller sets phase and calls tick; the first tick of an
 * effect calls setupState, which picks a mode, resets its counters and decodes the next or
 * previous frame into transitionImage, and each later tick advances one step until the effect sets
 * phase to -1. panView and zoomView move a 16.16 view rectangle over the current frame and redraw
 * it through drawScaled.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static; the one instance, created in loadResources, is the Runnable whose run loads
 * the data.
 */
public final class TransitionEffects implements Runnable {	
	public static DataInputStream dataFile;
	/**
	 * Ten slots, all enabled; activeSlots counts the true entries and is the upper bound when
	 * setupState draws a random mode.
	 */
	public static final boolean[] slotMask = {true, true, true, true, true, true, true, true, true, true};		
	/**
	 * Mode used when slideshowState is not 3; tick also tests it to decide whether to free the
	 * effect arrays.
	 */
	public static byte initialMode = 3;			
	/**
	 * currentMode is the mode the running effect draws; previousMode only holds the value compared
	 * in the re-roll loop of setupState.
	 */
	private static int currentMode;
	private static int previousMode;
	public static final byte slotMaskLength = (byte) slotMask.length;
	public static final byte activeSlots;						
	public static final byte halfSlots;
	public static final byte[] rowCounts;
	public static final int popupWidth;
	public static final int popupX;
	public static final byte[] borderCells;
	/**
	 * 1-based index of the frame in transitionImage; it is a byte, so stepping past 127 gives a
	 * negative value, which loadFrame maps to the last frame.
	 */
	public static byte frameIndex;
	// View rectangle over the 132x176 image, in 16.16 fixed point
	public static long viewX;
	public static long viewY;
	public static long viewWidth;
	public static long viewHeight;		
	public static boolean initialized;
	/**
	 * -1 means idle and tick returns at once; 0 runs an effect forward, 1 and 2 run it backward, 3
	 * and 4 zoom in and out. Effects and zoomView set it back to -1 when done.
	 */
	public static int phase;							
	/**
	 * Progress of the wipe, curtain and slide effects in screen pixels; setupState zeroes the one
	 * the chosen effect uses.
	 */
	public static int slideX;								
	public static int slideY;
	public static Image transitionImage;
	public static Image backBuffer;
	public static Image frontBuffer;
	public static Image scratchImage;
	/**
	 * targetGraphics paints backBuffer, bufferGraphics paints frontBuffer and scratchGraphics
	 * paints scratchImage; all three exist only after run has finished, and tick, panView and
	 * zoomView use them without checks.
	 */
	public static Graphics targetGraphics;
	public static Graphics bufferGraphics;
	public static Graphics scratchGraphics;
	/**
	 * Bytes of every frame, packed in file order from entry 7 on; loadFrame decodes one slice of
	 * it.
	 */
	public static byte[] frameData;
	public static int entryCount;
	/**
	 * entryCount + 1 boundaries: entry i spans entryOffsets[i] up to entryOffsets[i + 1], as
	 * absolute file offsets.
	 */
	public static int[] entryOffsets;
	/**
	 * Count of items run has finished. loadBusy is a handshake: run waits while it is true and
	 * clears it after each item, so other code can set it to hold back the next read.
	 */
	public static int loadProgress;
	public static boolean loadBusy;		
	public static TransitionEffects instance;
	public static int maxFrame;	
	/**
	 * Per-effect state built by setupState and dropped by tick when an effect ends: grid and
	 * columnFull for dropPiece, heights and columnFull for fillTile, heights as row speeds and
	 * offsets for scrollRowsRight, offsets for scrollRows; step counts filled cells or indexes
	 * borderCells.
	 */
	public static boolean[][] grid;
	public static boolean[] columnFull;
	public static byte[] heights;
	public static short[] offsets;
	public static Random random;
	public static short step;		

	/**
	 * Nearest-pixel scaling in two passes: each of the dw columns of scratchImage gets one source
	 * column, then each of the dh rows of frontBuffer gets one scratch row. The accumulators start
	 * at half a step. Example: a 66-pixel-wide source into 132 columns gives stepX 0.5, so columns
	 * 0 and 1 read source column 0, and columns 2 and 3 read column 1. Fractions of the source
	 * rectangle are dropped.
	 */
	public static final void drawScaled(Image source, long sx, long sy, long sw, long sh, int dw, int dh) {
		int isx = (int)(sx >> 16);
		int isy = (int)(sy >> 16);
		int isw = (int)(sw >> 16);	
		int ish = (int)(sh >> 16);
		long stepX = (isw << 16) / dw;
		long accX = stepX / 2;
		
		for (int dx = 0; dx < dw; dx++) {
			// The one-pixel clip limits the whole-image draw to column dx; the shift puts source
			// column isx + (accX >> 16) there.
			scratchGraphics.setClip(dx, 0, 1, ish);
			scratchGraphics.drawImage(source, (int)(dx - (accX >> 16) - isx), -isy, Graphics.LEFT | Graphics.TOP);
			accX += stepX;
		}
		
		long stepY = (ish << 16) / dh;
		long accY = stepY / 2;
		
		for (int dy = 0; dy < dh; dy++) {			
			bufferGraphics.setClip(0, dy, dw, 1);
			// Scratch rows already start at source row isy, so only the accumulated offset is
			// subtracted here.
			bufferGraphics.drawImage(scratchImage, 0, (int)(dy - (accY >> 16)), Graphics.LEFT | Graphics.TOP);
			accY += stepY;
		}
	}

	/**
	 * Scrolls the view by ten screen pixels' worth: -2 up, 2 down, 1 right, any other value left.
	 * It shifts the picture already in backBuffer by the strip's screen size and scales only the
	 * newly exposed source strip.
	 */
	public static final void panView(int direction) {
		int clipX = 0, clipY = 0;
		long shiftX, shiftY, shiftW, shiftH;
		int width, height;
		
		if (Math.abs(direction) == 2) {
			// Source height that maps to 10 screen pixels at the current zoom; with the full
			// 176-pixel view this is 10 << 16, so height below becomes 10 * 176 / 176 + 1 = 11.
			long maxDelta = (10 * viewHeight / 176);	
			long delta;
			
			if (direction == -2) {
				delta = Math.min(maxDelta, viewY);	
				
				// Less than one source pixel left before the edge: nothing moves and nothing is
				// drawn.
				if (delta >> 16 < 1) return;
				
				// shiftY is the top of the uncovered strip, taken before viewY moves; moving down,
				// it starts at the old bottom edge.
				shiftY = viewY - delta;
				viewY -= delta;
			} else {
				delta = Math.min(maxDelta, 11534336 - (viewY + viewHeight));
				
				if (delta >> 16 < 1) return;
				
				shiftY = viewY + viewHeight;
				viewY += delta;
			}
			
			shiftX = viewX;
			shiftW = viewWidth;
			shiftH = delta;	
			width = 132;			
			height = (int)(delta * 176 / viewHeight + 1);
		} else {
			long maxDelta = (10 * viewWidth / 132);	
			long delta;
			
			if (direction == 1) {	
				delta = Math.min(maxDelta, 8650752 - (viewX + viewWidth));	
				
				if (delta >> 16 < 1) return;
				
				shiftX = viewX + viewWidth;	
				viewX += delta;
			} else {	
				delta = Math.min(maxDelta, viewX);
				
				if (delta >> 16 < 1) return;
												
				shiftX = viewX - delta;
				viewX -= delta;
			}
			
			shiftY = viewY;
			shiftW = delta;
			shiftH = viewHeight;	
			width = (int)(delta * 132 / viewWidth + 1);
			height = 176;			
		}
			
		targetGraphics.setClip(0, 0, 132, 176);
		bufferGraphics.setClip(0, 0, 132, 176);
		
		// For up and left, backBuffer is first copied into frontBuffer so it can be drawn back
		// shifted; this must come before drawScaled, which overwrites the top-left of frontBuffer
		// with the strip.
		if (direction == -2) {
			bufferGraphics.drawImage(backBuffer, 0, 0, 0);
			targetGraphics.drawImage(frontBuffer, 0, height, 0);
		} else if (direction == 2) {
			targetGraphics.drawImage(backBuffer, 0, -height, 0);
			clipY = 176 - height;
		} else if (direction == 1) {
			targetGraphics.drawImage(backBuffer, -width, 0, 0);
			clipX = 132 - width;
		} else {
			bufferGraphics.drawImage(backBuffer, 0, 0, 0);
			targetGraphics.drawImage(frontBuffer, width, 0, 0);
		}
		
		drawScaled(transitionImage, shiftX, shiftY, shiftW, shiftH, width, height);
		
		// clipX and clipY place the strip at the uncovered edge: 0 for up and left, 176 - height
		// or 132 - width for down and right. The strip sits at the top-left of frontBuffer, which
		// is drawn at that same point.
		targetGraphics.setClip(clipX, clipY, width, height);
		targetGraphics.drawImage(frontBuffer, clipX, clipY, 0);
		GameCore.present(targetGraphics);
		
		System.gc();
		GameCore.needsRedraw = true;
	}
	
	/**
	 * Picks the effect for this transition and resets its per-effect state. Phase 0 runs forward;
	 * any other phase runs backward. In slideshowState 3 the mode is re-rolled until it
	 * differs from initialMode.
	 */
	public static final void setupState() {				
		// forward is false only in phase 0, so phase 0 loads the previous frame and phases 1 and 2
		// the next one.
		boolean forward = phase != 0;
		
		currentMode = initialMode;		
		
		if (GameCore.slideshowState == 3) {
			previousMode = currentMode;
			
			while (previousMode == currentMode) currentMode = randomInRange(1, activeSlots);
		}			
			
		// The case number is the slot position of the mode plus one, matching the dispatch in
		// drawEffect.
		switch (GameCore.findIndex(currentMode) + 1) {
			case 1:
				slideX = 0;
				break;
			case 2:				
				slideY = 0;
				break;
			case 3:				
				slideX = 0;
				break;
			case 4:
				slideY = 0;
				break;
			case 5:
				slideX = 0;
				break;
			case 6:
				// dropPiece's board of 4 by 5 cells, each 36 pixels.
				grid = new boolean[4][5];				
				columnFull = new boolean[5];
				step = 0;
				break;
			case 7:
				// One stack height per 10-pixel column for fillTile; 14 columns cover the
				// 132-pixel width.
				heights = new byte[14];				
				columnFull = new boolean[14];
				step = 0;
				break;
			case 8:
				heights = new byte[18];
				offsets = new short[18];				
				// Row speeds for scrollRowsRight: row i moves 15 + i pixels a tick, from 15 up to
				// 32.
				heights[0] = 15;
				
				for (int i = 1; i < 18; i++) heights[i] = (byte)(heights[i - 1] + 1);
				
				break;
			case 9:
				offsets = new short[20];				
				
				for (int i = 0; i < 10; i++) {
					// The value for distance i from the middle is written to both mirrored rows, 9
					// - i and 10 + i, so the start positions are symmetric.
					int o = GameCore.isqrt(8100 - 9 * 9 * i * i);
					offsets[9 - i] = (short)o;					
					offsets[10 + i] = (short)o;
				}
				
				// step only holds the middle row's value here; subtracting it makes rows 9 and 10
				// start at 0 and places every other row relative to them.
				step = offsets[10];				
				
				for (int i = 0; i < 20; i++) offsets[i] -= step;
				
				break;
			case 10:
				// Phase 0 walks borderCells from the first pair and the other phases from the last
				// pair, index 48, so revealSpiral runs the same 25 cells in reverse.
				if (!forward) step = 0;
				else step = (short)(borderCells.length - 2);				
				
				break;
		}							
		
		GameCore.present(targetGraphics);					
		resetView();				
		// The frame is loaded after the state reset and before initialized is set, so the first
		// draw of an effect already has the new transitionImage.
		loadFrame(forward);
		initialized = true;
	}

	/**
	 * Steps frameIndex and wraps it within 1..entryCount-7. Frame k occupies
	 * entryOffsets[k+6]..[k+7] of the file, and frameData starts at file offset entryOffsets[7].
	 * So frame 1 begins at byte 0 of frameData.
	 */
	public static final void loadFrame(boolean forward) {		
		try {						
			// The old image is dropped before the new one is decoded, so both are not held at
			// once.
			transitionImage = null;
			
			if (forward) ++frameIndex;			
			else --frameIndex;			
			
			// With entryCount 17 there are 10 frames: stepping forward from 10 gives 1, and
			// stepping back from 1 gives 10.
			if (frameIndex > entryCount - 7) frameIndex = 1;
			else if (frameIndex < 1) frameIndex = (byte)(entryCount - 7);
			
			transitionImage = Image.createImage(frameData, entryOffsets[frameIndex + 6] - entryOffsets[7], entryOffsets[frameIndex + 7] - entryOffsets[frameIndex + 6]);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Does nothing while phase is negative. Phases 0 to 2 run setupState only on their first step,
	 * tracked by initialized; phases 3 and 4 skip it and zoom the frame already loaded.
	 */
	public static final void tick() {							
		if (phase < 0) return;
		
		GameCore.present(bufferGraphics);
		GameCore.present(targetGraphics);					
		
		if (!initialized && phase < 3) setupState();
							
		switch (phase) {
			case 0:
				drawEffect(false);
				break;
			case 1:												
			case 2:												
				drawEffect(true);
				break;		
			case 3:
				zoomView(true);
				break;
			case 4:
				zoomView(false);
				break;
		}		
		
		// The step just run ended the transition, so state is cleared and the next transition runs
		// setupState again.
		if (phase < 0) {						
			if (GameCore.findIndex(initialMode) + 1 <= 6) {
				grid = null;				
				columnFull = null;
				heights = null;
				offsets = null;
			}					
			
			initialized = false;			
			
			GameCore.requestRedraw();
			
			System.gc();
		}				
	}

	/**
	 * Only slideHorizontal composes in frontBuffer and needs it copied to backBuffer afterwards;
	 * on its last step it returns false because it has drawn the full frame itself. A mode with no
	 * case also gets the copy.
	 */
	public static final void drawEffect(boolean backwards) {
		boolean present = true;
			
		switch (GameCore.findIndex(currentMode) + 1) {
			case 1:
				wipeHorizontal(backwards);
				present = false;
				break;
			case 2:
				wipeVertical(backwards);
				present = false;
				break;
			case 3:
				closeCurtain(backwards);
				present = false;
				break;
			case 4:
				curtainWipe(backwards);
				present = false;
				break;
			case 5:
				present = slideHorizontal(backwards);
				break;
			case 6:
				dropPiece();
				present = false;
				break;
			case 7:
				fillTile();
				present = false;
				break;
			case 8:
				scrollRowsRight(backwards);
				present = false;
				break;
			case 9:
				scrollRows(backwards);
				present = false;
				break;
			case 10:
				revealSpiral(backwards);
				present = false;
				break;
			default:
				break;
		}

		if (present) targetGraphics.drawImage(frontBuffer, 0, 0, 0);				
			
		GameCore.needsRedraw = true;
	}

	/**
	 * Squeezes the full 132-pixel width of i into the left 33 * c columns of frontBuffer, copying
	 * strips of 2, 4 or 6 pixels, each taken at one sampled offset. Example c = 1: stretch is 4.0
	 * and by starts at 2, so x 0 to 1 show source columns 2 to 3, and x 2 to 3 show columns 10 to
	 * 11. A c outside 1 to 3 draws nothing.
	 */
	public static final void drawColumns(Image i, int c) {
		int dw = 33 * c;
		long stretch = 132 * 65536 / dw;			
		long by = stretch / 2;
		
		if (c == 1) {
			for (int bx = 0; bx < dw; bx += 2) {
				bufferGraphics.setClip(bx, 0, 2, 176);
				bufferGraphics.drawImage(i, (int)(bx - (by >> 16)), 0, Graphics.LEFT | Graphics.TOP);
				by += 2 * stretch;
			}
		}
		
		if (c == 2) {
			for (int bx = 0; bx < dw; bx += 4) {
				bufferGraphics.setClip(bx, 0, 4, 176);
				bufferGraphics.drawImage(i, (int)(bx - (by >> 16)), 0, Graphics.LEFT | Graphics.TOP);					
				by += 4 * stretch;
			}					
		} else if (c == 3) {
			for (int bx = 0; bx < dw; bx += 6) {
				bufferGraphics.setClip(bx, 0, 6, 176);
				bufferGraphics.drawImage(i, (int)(bx - (by >> 16)), 0, Graphics.LEFT | Graphics.TOP);																
				by += 6 * stretch;							
			}
		}										
	}

	/**
	 * drawColumns on the vertical axis: the full 176-pixel height is squeezed into the top 44 * c
	 * rows of frontBuffer; shifting left by 1 and 2 multiplies stretch by the strip heights 2 and
	 * 4.
	 */
	public static final void drawRows(Image i, int c) {
		int dh = 44 * c;
		long stretch = 176 * 65536 / dh;			
		long bx = stretch / 2;
		
		if (c == 1) {						
			for (int by = 0; by < dh; by += 2) {
				bufferGraphics.setClip(0, by, 132, 2);
				bufferGraphics.drawImage(i, 0, (int)(by - (bx >> 16)), Graphics.LEFT | Graphics.TOP);
				bx += stretch << 1;
			}						
		}
		
		if (c == 2) {
			for (int by = 0; by < dh; by += 4) {
				bufferGraphics.setClip(0, by, 132, 4);
				bufferGraphics.drawImage(i, 0, (int)(by - (bx >> 16)), Graphics.LEFT | Graphics.TOP);
				bx += stretch << 2;
			}
		} else if (c == 3) {						
			for (int by = 0; by < dh; by += 6) {
				bufferGraphics.setClip(0, by, 132, 6);
				bufferGraphics.drawImage(i, 0, (int)(by - (bx >> 16)), Graphics.LEFT | Graphics.TOP);
				bx += 6 * stretch;	
			}
		}				
	}

	/**
	 * Changes the view by 20 percent of its current size about its centre, redraws it over the
	 * whole screen and ends the phase, so each zoom phase is one step. The step is a share of the
	 * current size, so zooming out does not undo zooming in: width 132 goes to 105.6 and back only
	 * to 126.72.
	 */
	public static final void zoomView(boolean in) {				
		long deltaW = 20L * viewWidth / 100;
		long deltaH = 20L * viewHeight / 100;
		
		if (in) {					
			long newW = viewWidth - deltaW;
			long newH = viewHeight - deltaH;
			
			// A zoom-in step is refused once 10 screen pixels would show fewer than 2 source
			// pixels, that is below about 26.4 pixels of width or 35.2 of height; the view is
			// still redrawn.
			if ((10 * newW / 132 >> 16) >= 2 && (10 * newH / 176 >> 16) >= 2) {
				// Shrinking about the centre only moves the left and top edges inward, so only the
				// right and bottom edges need clamping.
				viewX += deltaW >> 1;
				viewY += deltaH >> 1;
				viewWidth = newW;
				viewHeight = newH;						
			
				if (viewX + viewWidth > 8650752) viewX = 8650752 - viewWidth;
				if (viewY + viewHeight > 11534336) viewY = 11534336 - viewHeight;
			}
		} else {
			// Growing can push the view past any edge. The clamps run right and bottom first, then
			// the full-size cap, then left and top at 0, so a view as large as the image ends at
			// 0.
			viewX -= deltaW >> 1;
			viewY -= deltaH >> 1;
			viewWidth += deltaW;
			viewHeight += deltaH;
			
			if (viewX + viewWidth > 8650752) viewX = 8650752 - viewWidth;
			if (viewY + viewHeight > 11534336) viewY = 11534336 - viewHeight;
			
			if (viewWidth > 8650752) {
				viewX = 0;
				viewWidth = 8650752;
			}
			
			if (viewHeight > 11534336) {
				viewY = 0;
				viewHeight = 11534336;
			}
			
			if (viewX < 0) viewX = 0;
			if (viewY < 0) viewY = 0;
		}		
		
		drawScaled(transitionImage, viewX, viewY, viewWidth, viewHeight, 132, 176);
		targetGraphics.drawImage(frontBuffer, 0, 0, 0);					
		
		phase = -1;
		GameCore.needsRedraw = true;
		
		System.gc();
	}
	
	public static final void resetView() {
		viewX = 0;
		viewY = 0;
		viewWidth = 8650752;
		viewHeight = 11534336;
	}
	
	/**
	 * Must run before run: it skips one int, reads an unsigned 16-bit count and entryCount + 1
	 * offsets, and leaves the stream just past them for run's sequential reads. maxFrame counts
	 * the entries from index 7 on, which are the frames.
	 */
	public static final void loadResources() {
		instance = new TransitionEffects();
		dataFile = openResources();			
		
		try {
			dataFile.readInt();
			
			entryCount = dataFile.readUnsignedShort();
			entryOffsets = new int[entryCount + 1];
			
			for (int i = 0; i <= entryCount; i++) entryOffsets[i] = dataFile.readInt();			
			
			maxFrame = (byte)(entryCount - 7);
		} catch (IOException e) {
			e.printStackTrace();	
		}
	}			

	/**
	 * Reads the next block from the stream. The stream must already sit at
	 * entryOffsets[itemIndex], so items must be loaded in file order.
	 */
	public static final Image loadImage(int itemIndex) {
		byte[] imageData = null;
		
		try {
			// Entry size is the gap to the next boundary; if the read fails, the partly filled
			// array is still decoded.
			imageData = new byte[entryOffsets[itemIndex + 1] - entryOffsets[itemIndex]];
			dataFile.readFully(imageData);						
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		return Image.createImage(imageData, 0, imageData.length);		
	}
	
	/**
	 * The stream is only read forward, so reads must follow the file's order.
	 */
	public static final DataInputStream openResources() {
		InputStream inputStream = MainMidlet.midlet.getClass().getResourceAsStream("/files");		
		return new DataInputStream(inputStream);
	}
	
	/**
	 * Loads entries 2 to 6 into GameCore's images and then every frame, in file order, because
	 * loadImage and the frame loop read the stream sequentially. Each item waits on loadBusy, then
	 * clears it and bumps loadProgress, so progress ends at 5 + maxFrame. The off-screen images
	 * are made last, after the stream is closed.
	 */
	public final void run() {
		waitWhileBusy();
		GameCore.background = loadImage(2);
		loadBusy = false;
		loadProgress++;
		
		waitWhileBusy();
		GameCore.cursorIcon = loadImage(3);
		loadBusy = false;
		loadProgress++;				
		
		waitWhileBusy();
		GameCore.titleImage = loadImage(4);
		loadBusy = false;
		loadProgress++;
		
		waitWhileBusy();
		GameCore.iconImage = loadImage(5);
		loadBusy = false;
		loadProgress++;
		
		waitWhileBusy();
		GameCore.symbolImage = loadImage(6);
		loadBusy = false;
		loadProgress++;
		
		frameData = null;
		// One buffer for all frames, indexed from the start of entry 7.
		frameData = new byte[entryOffsets[entryCount] - entryOffsets[7]];
		
		try {
			for (int i = 7; i < maxFrame + 7; i++) {				
				waitWhileBusy();
				// Each frame lands at its file offset minus entryOffsets[7], where loadFrame later
				// looks for it.
				dataFile.readFully(frameData, entryOffsets[i] - entryOffsets[7], entryOffsets[i + 1] - entryOffsets[i]);
				loadBusy = false;
				loadProgress++;				
			}
			dataFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		dataFile = null;		
		
		System.gc();
		
		backBuffer = Image.createImage(132, 176);
		targetGraphics = backBuffer.getGraphics();				
		frontBuffer = Image.createImage(132, 176);
		bufferGraphics = frontBuffer.getGraphics();
		scratchImage = Image.createImage(132, 176);
		scratchGraphics = scratchImage.getGraphics();				
	}
	
	/**
	 * Polls every 20 ms; it returns at once when loadBusy is false and otherwise blocks until
	 * other code clears it.
	 */
	public static final void waitWhileBusy() {		
		while (loadBusy) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}		
	
	/**
	 * Returns lo to hi inclusive; masking the sign bit keeps the remainder non-negative. Example
	 * (1, 10): 1 plus a remainder of 10, so 1 to 10. lo at or above hi returns lo.
	 */
	public static final int randomInRange(int lo, int hi) {
		if (lo >= hi) return lo;
		
		return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
	}

	/**
	 * Scans the column from startRow to row 3, then wraps to the rows above startRow, and returns
	 * the first empty row. A column with no empty row is marked in columnFull, so later calls
	 * answer -1 without scanning.
	 */
	public static final int findFreeRow(int startRow, int column) {		
		if (columnFull[column]) return -1;
		
		for (int row = startRow; row < 4; row++) {
			if (!grid[row][column]) return row;
		}
								
		for (int row = 0; row < startRow; row++) {
			if (!grid[row][column]) return row;
		}
											
		columnFull[column] = true;
		
		return -1;
	}

	/**
	 * Pushes the old picture 33 pixels a tick while the new frame, squeezed by drawColumns to 33,
	 * 66 and then 99 pixels, enters from the left, or from the right when backwards. Four ticks
	 * reach 132 and draw the frame unsqueezed; the fifth ends the phase.
	 */
	public static final void wipeHorizontal(boolean backwards) {
		if (slideX >= 132) {
			phase = -1;
			return;
		}		
		
		slideX += 132 / 4;
		
		int offsetX = 0, fillX = 0;
		
		if (backwards) {
			offsetX = -33;
			fillX = 132 - slideX;
		} else {
			offsetX = 33;
			fillX = 0;
		}
		
		// frontBuffer gets the old picture shifted one step and is copied back, so the shift
		// builds up in backBuffer from tick to tick.
		bufferGraphics.drawImage(backBuffer, offsetX, 0, 0);
		targetGraphics.drawImage(frontBuffer, 0, 0, 0);		
		
		if (slideX >= 132) {
			targetGraphics.drawImage(transitionImage, 0, 0, 0);			
		} else {							
			drawColumns(transitionImage, slideX / 33);						
			// Backwards, the squeezed part at the left of frontBuffer is drawn so it ends at the
			// right edge; the rest falls off screen.
			targetGraphics.drawImage(frontBuffer, fillX, 0, 0);
		}		
	}

	/**
	 * Vertical form of wipeHorizontal in 44-pixel steps, four ticks to 176. Forward, the new frame
	 * grows from the bottom and pushes the old one up; backwards, it grows from the top.
	 */
	public static final void wipeVertical(boolean backwards) {
		if (slideY >= 176) {
			phase = -1;
			return;
		}		
		
		int deltaH = Math.min(176 / 4, 176 - slideY);
		
		slideY += deltaH;
		
		int offsetY = 0, fillY = 0;
		
		if (!backwards) {
			offsetY = -44;
			fillY = 176 - slideY;
		} else {
			offsetY = 44;
			fillY = 0;
		}
		
		bufferGraphics.drawImage(backBuffer, 0, offsetY, 0);
		targetGraphics.drawImage(frontBuffer, 0, 0, 0);		
		
		if (slideY >= 176) {					
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
		} else {						
			drawRows(transitionImage, slideY / 44);					
			targetGraphics.drawImage(frontBuffer, 0, fillY, 0);			
		}				
	}

	/**
	 * Forward draws two growing bands of the new frame from the left and right edges, each slideX
	 * / 2 wide; backwards draws one centred band slideX wide. slideX grows 11 a tick, so twelve
	 * ticks reach 132.
	 */
	public static final void closeCurtain(boolean backwards) {
		if (slideX >= 132) {
			phase = -1;
			return;
		}		
		
		int deltaW = Math.min(11, 132 - slideX);
		
		slideX += deltaW;		

		if (!backwards) {
			int x1 = slideX >> 1;
			int x2 = 132 - x1;
								
			targetGraphics.setClip(0, 0, x1, 176);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);		
			
			targetGraphics.setClip(x2, 0, x1, 176);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);		
		} else {
			int x1 = (132 - slideX) >> 1;
			
			targetGraphics.setClip(x1, 0, slideX, 176);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);		
		}
		
		if (slideX >= 132) {
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
		}
	}

	/**
	 * Vertical curtain in 14-row steps: twelve ticks reach 168 and a thirteenth adds the last 8.
	 * Backwards, one band opens from the middle; forward, two bands close from the top and bottom.
	 */
	public static final void curtainWipe(boolean backwards) {
		if (slideY >= 176) {
			phase = -1;
			return;
		}		
				
		slideY += Math.min(14, 176 - slideY);
		
		if (backwards) {
			int y1 = 88 - (slideY >> 1);
			
			targetGraphics.setClip(0, y1, 132, slideY);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);				
		} else {
			int y1 = slideY >> 1;
			int y2 = 176 - y1;
							
			targetGraphics.setClip(0, 0, 132, y1);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);		
			
			targetGraphics.setClip(0, y2, 132, y1);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
		}
		
		if (slideY >= 176) {
			targetGraphics.setClip(0, 0, 132, 176);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
		}
	}	

	/**
	 * Pushes old and new together 9 pixels a tick inside frontBuffer and returns true, so
	 * drawEffect copies the result to backBuffer. 9 does not divide 132, so the fifteenth tick
	 * overshoots to 135 and draws the frame directly instead.
	 */
	public static final boolean slideHorizontal(boolean backwards) {
		if (slideX >= 132) {
			phase = -1;
			return false;
		}		
		
		slideX += 9;					
		
		if (backwards) {				
			int x1 = 132 - slideX;
						
			bufferGraphics.drawImage(backBuffer, -9, 0, 0);
			bufferGraphics.drawImage(transitionImage, x1, 0, 0);										
		} else {			
			bufferGraphics.drawImage(backBuffer, 9, 0, 0);
			bufferGraphics.setClip(0, 0, slideX, 176);
			bufferGraphics.drawImage(transitionImage, slideX - 132, 0, 0);			
		}			
		
		if (slideX >= 132) {
			targetGraphics.drawImage(transitionImage, 0, 0, 0);			
			return false;
		}
		
		return true;
	}

	/**
	 * Uncovers one 36-pixel cell of the 4 by 5 board a tick. If the random cell is taken, the
	 * search moves through the rows of that column and then across columns, wrapping, so each tick
	 * that finds a cell fills one. After all 20 cells, the next tick ends the phase.
	 */
	public static final void dropPiece() {
		if (step >= 5 * 4) {
			phase = -1;
			return;
		}
				
		int idx1 = randomInRange(0, 4 - 1);
		int idx2 = randomInRange(0, 5 - 1);
		int freeRow = -1;								
		int freeCol = -1;								
		
		for (int j = idx2; j < 5; j++) {
			freeRow = findFreeRow(idx1, j);
			
			if (freeRow >= 0) {
				freeCol = j;
				break;
			}
		}			
		
		if (freeCol == -1) {
			for (int j = 0; j < idx2; j++) {
				freeRow = findFreeRow(idx1, j);
				
				if (freeRow >= 0) {
					freeCol = j;
					break;
				}
			}
		}			
		
		if (freeCol >= 0) {					
			grid[freeRow][freeCol] = true;		
			step++;
			// The row index sets x and the column index sets y: 4 cells of 36 span 144 pixels
			// across and 5 span 180 down, both past the screen.
			targetGraphics.setClip(freeRow * 36, freeCol * 36, 36, 36);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
		}		
	}

	/**
	 * Stacks five 10 by 15 blocks a tick onto random columns, each moving on to the next free
	 * column when its pick is full. A column is full at 12 blocks (180 pixels), and the phase ends
	 * once all 14 columns are full.
	 */
	public static final void fillTile() {		
		if (step >= 14) {			
			phase = -1;
			return;
		}
		
		for (int i = 0; i < 5; i++) {					
			int idx = randomInRange(0, 14 - 1);
			int column = -1;							
			
			for (int j = idx; j < 14; j++) {								
				if (!columnFull[j]) {					
					++heights[j];				
					column = j;										
					
					break;
				}
			}
			
			if (column == -1) {					
				for (int j = 0; j < idx; j++) {												
					if (!columnFull[j]) {					
						++heights[j];				
						column = j;																			
						
						break;
					}
				}
			}
			
			// Blocks stack from the top: the nth block in a column lands at y (n - 1) * 15.
			targetGraphics.setClip(column * 10, (heights[column] - 1) * 15, 10, 15);
			targetGraphics.drawImage(transitionImage, 0, 0, 0);
			
			if (heights[column] >= 12) {
				columnFull[column] = true;
				step++;
				
				// Leaves the loop once every column is full, where no free column would be found
				// and column would stay -1.
				if (step >= 14) return;
			}
		}		
	}

	/**
	 * Eighteen 10-pixel rows slide the new frame in at their own speeds from heights, clamped at
	 * 132: from the left forward, from the right backwards. Row 0 is slowest at 15 a tick, so it
	 * reaches 132 on the ninth tick (135 clamped), and the tenth ends the phase.
	 */
	public static final void scrollRowsRight(boolean backwards) {
		if (offsets[0] >= 132) {
			phase = -1;
			return;
		}		
		
		if (backwards) {
			for (int i = 0; i < 18; i++) {
				offsets[i] += heights[i];
				
				if (offsets[i] > 132) offsets[i] = 132;				
				
				targetGraphics.setClip(132 - offsets[i], i * 10, offsets[i], 10);
				targetGraphics.drawImage(transitionImage, 132 - offsets[i], 0, 0);
			}
		} else {
			for (int i = 0; i < 18; i++) {
				offsets[i] += heights[i];
				
				if (offsets[i] > 132) offsets[i] = 132;
				
				targetGraphics.setClip(0, i * 10, offsets[i], 10);
				targetGraphics.drawImage(transitionImage, offsets[i] - 132, 0, 0);
			}
		}		
	}

	/**
	 * Twenty 9-pixel rows each advance 10 a tick from the starts set by setupState, clamped at
	 * 132; the phase ends once row 0 reaches 132. Forward, the frame slides in from the left;
	 * backwards, from the right.
	 */
	public static final void scrollRows(boolean backwards) {
		if (offsets[0] >= 132) {
			phase = -1;
			return;
		}		
		
		if (backwards) {
			for (int i = 0; i < 20; i++) {
				offsets[i] += 10;
				
				if (offsets[i] > 132) offsets[i] = 132;
				
				targetGraphics.setClip(132 - offsets[i], i * 9, offsets[i], 9);
				targetGraphics.drawImage(transitionImage, 132 - offsets[i], 0, 0);
			}
		} else {
			for (int i = 0; i < 20; i++) {
				offsets[i] += 10;
				
				if (offsets[i] > 132) offsets[i] = 132;
				
				targetGraphics.setClip(0, i * 9, offsets[i], 9);
				targetGraphics.drawImage(transitionImage, offsets[i] - 132, 0, 0);
			}
		}		
	}

	/**
	 * Reveals one 27 by 36 cell of a 5 by 5 grid a tick, taking its x and y from the next pair in
	 * borderCells. The pairs trace the outer ring clockwise from the top-left and wind inward to
	 * the centre, so 25 ticks uncover the frame, and the next, with step at 50 or -2, ends the
	 * phase.
	 */
	public static final void revealSpiral(boolean backwards) {
		if (step > borderCells.length - 2 || step < 0) {
			phase = -1;
			return;
		}
		
		byte nx = borderCells[step];		
		byte ny = borderCells[step + 1];
		
		if (!backwards) step += 2;
		else step -= 2;
		
		targetGraphics.setClip(nx * 27, ny * 36, 27, 36);
		targetGraphics.drawImage(transitionImage, 0, 0, 0);
		GameCore.present(targetGraphics);
	}

	static {
		// Fixes the slot counts, popup layout and spiral table, and starts idle (phase -1) with
		// the full view and loadBusy set, so run blocks before its first read until loadBusy is
		// cleared.
		int count = 0;
		
		for (int i = 0; i < slotMask.length; i++) {
			if (slotMask[i]) count++;
		}
		activeSlots = (byte)count;
		// Rounded-up half of activeSlots; with 10 slots this is 5. rowCounts then holds the two
		// halves, {5, 5}.
		halfSlots = (byte)(((activeSlots - 1) / 2) + 1);
		
		rowCounts = new byte[2];
		for (int i = 0; i < rowCounts.length - 1; i++) rowCounts[i] = halfSlots;		
		rowCounts[rowCounts.length - 1] = (byte)(activeSlots - ((rowCounts.length - 1) * halfSlots));
		
		// With 5 slots this gives 5*14 + 6 + 4*3 = 88, and popupX (132 - 88) >> 1 = 22.
		popupWidth = halfSlots * 14 + 6 + (halfSlots - 1) * 3;
		popupX = 132 - popupWidth >> 1;		
		borderCells = new byte[] {0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4, 0, 4, 0, 3, 0, 2, 0, 1, 1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2, 2, 2};
		// 125 is above the frame range when there are fewer than 124 frames, so the first
		// loadFrame in either direction wraps to frame 1.
		frameIndex = 125;
		viewX = 0;
		viewY = 0;
		viewWidth = 8650752;
		viewHeight = 11534336;
		phase = -1;
		loadBusy = true;		
		random = new Random();		
	}
}
