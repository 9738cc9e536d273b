/*
 * Runs a 132x176 canvas as a screen state machine: a splash image, a wait, a loading bar, a wait
 * for a key, and then the main view, where a menu panel slides at the bottom and a slideshow, a
 * pan view and an options popup can be opened. A background thread repaints without end; each
 * paint draws the frame into an off-screen buffer through drawFrame and then copies the buffer to
 * the screen. Key handlers only set flags and sub-states such as nextState, slideshowState,
 * panState, moveDirection, slideDirection and optionsOpen. drawFrame then advances these through
 * updateSlideshow, updatePanView and updateMenu on later frames. Images, load progress, the view
 * rectangle, phase and initialMode are shared with TransitionEffects through static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
  /**
   * Screen state as drawFrame uses it: 1 splash, 2 create the panel, 3 wait 2.5 s, 4 loading bar,
   * 5 wait for a key, 6 main view.
   */
  public static byte state = 1;

  /**
   * Staged state, where 0 means none; it is applied at the start of the next drawFrame, so each
   * switch costs one frame.
   */
  public static byte nextState = 0;

  /**
   * Every frame is drawn into this image and then copied, so anything not redrawn stays from
   * earlier frames.
   */
  public static Image buffer = Image.createImage(132, 176);

  public static Graphics bufferGraphics = buffer.getGraphics();

  /**
   * X positions of the seven menu items, 14 px apart, indexed by selectedItem from 0 to 6; the
   * last one also holds the mode icon.
   */
  public static final short[] itemOffsets = new short[] { 17, 31, 45, 59, 73, 87, 101 };

  /**
   * Top edge of the 23 px menu panel: 153 (176 - 23) when fully shown; it slides down past 176 to
   * hide.
   */
  private static short panelY = 153;

  private static boolean exitRequested;

  public static byte selectedItem = 1;

  public static boolean moveActive = false;

  /**
   * Chooses which 14 px frame of cursorIcon updateMenu shows at the selected item.
   */
  public static boolean cursorMoved = true;

  /**
   * Asks for a full redraw from TransitionEffects.backBuffer; while set, left and right menu moves
   * are ignored.
   */
  public static boolean drawPending = true;

  public static Image background;

  public static Image cursorIcon;

  public static Image titleImage;

  public static Image iconImage;

  public static Image symbolImage;

  private static Image menuPanel;

  private static Image popupImage;

  private static Graphics menuGraphics;

  private static long timestamp;

  private static long stateTime;

  /**
   * Asks for the menu panel to be rebuilt and drawn; TransitionEffects.tick is skipped in frames
   * where it is set.
   */
  public static boolean needsRedraw = true;

  /**
   * 0 off, 1 start, 2 waiting for the panel to hide, 3 running, 4 closing.
   */
  public static byte slideshowState = 0;

  public static GameCore instance;

  /**
   * +1 slides the panel down (hide), -1 up (show), 0 still; each updateMenu call moves it 2 px.
   */
  private static byte slideDirection;

  private static byte panState;

  /**
   * Held pan direction: -2 up, 2 down, -1 left, 1 right, 0 none; keyReleased clears it.
   */
  private static byte moveDirection;

  private static boolean optionsOpen;

  private static byte savedMode;

  /**
   * Resources and the splash image are loaded before the repaint thread starts, so the first frame
   * already has transitionImage.
   */
  public GameCore() {
    instance = this;
    TransitionEffects.loadResources();
    TransitionEffects.transitionImage = TransitionEffects.loadImage(0);
    (new Thread(this)).start();
  }

  public final void paint(Graphics g) {
    // Drawing routines leave small clips behind, so the full clip is set back before each frame.
    resetClip(bufferGraphics);
    drawFrame(bufferGraphics);
    g.drawImage(buffer, 0, 0, 0);
  }

  public final void drawFrame(Graphics g) {
    try {
      // A staged change takes the whole frame; entering state 6 draws transitionImage into
      // targetGraphics and sets drawPending, so the first main frame is a full redraw.
      if (nextState > 0) {
        if (nextState == 6) {
          drawPending = true;
          TransitionEffects.loadFrame(true);
          TransitionEffects.targetGraphics.drawImage(TransitionEffects.transitionImage, 0, 0, 0);
        }
        state = nextState;
        nextState = 0;
      } else if (state == 1) {
        g.drawImage(TransitionEffects.transitionImage, 0, 0, 0);
        // Start time for the 2500 ms wait checked in state 3.
        stateTime = System.currentTimeMillis();
        nextState = 2;
      } else if (state == 2) {
        menuPanel = Image.createImage(132, 23);
        menuGraphics = menuPanel.getGraphics();
        nextState = 3;
      } else if (state == 3) {
        // After 2.5 s the second image is shown and the TransitionEffects instance runs on its own
        // thread while state 4 draws its progress.
        if (System.currentTimeMillis() - stateTime > 2500L) {
          TransitionEffects.transitionImage = TransitionEffects.loadImage(1);
          g.drawImage(TransitionEffects.transitionImage, 0, 0, 0);
          (new Thread(TransitionEffects.instance)).start();
          nextState = 4;
        }
      } else if (state == 4) {
        g.setColor(255);
        // Bar width is 132 * loadProgress / (entryCount - 3); with entryCount 13 and loadProgress
        // 5 it is 66 px.
        g.fillRect(0, 172, 132 * TransitionEffects.loadProgress / (TransitionEffects.entryCount - 3), 4);
        TransitionEffects.loadBusy = false;
        // Loading ends at entryCount - 2; with entryCount 13, state 5 follows once loadProgress
        // reaches 11.
        if (TransitionEffects.loadProgress >= TransitionEffects.entryCount - 2)
          nextState = 5;
      } else if (state == 5) {
        // Held until keyPressed stages state 6.
        g.drawImage(TransitionEffects.transitionImage, 0, 0, 0);
      } else if (state == 6) {
        if (slideshowState > 0) {
          updateSlideshow();
        } else if (panState > 0) {
          updatePanView();
        }
        if (!needsRedraw)
          TransitionEffects.tick();
        // The menu panel is not rebuilt while the slideshow or the pan view is in state 3.
        if (slideshowState != 3 && panState != 3)
          updateMenu();
        // Full redraw when the popup is closed and a redraw is pending, or on every frame while a
        // pan key is held.
        if ((!optionsOpen && drawPending) || moveActive) {
          g.drawImage(TransitionEffects.backBuffer, 0, 0, 0);
          // The view rectangle is 16.16 fixed point; >> 16 gives whole pixels, e.g. 0x00050000
          // becomes 5, and width and height get 1 more.
          int viewX = (int)(TransitionEffects.viewX >> 16L);
          int viewY = (int)(TransitionEffects.viewY >> 16L);
          int viewW = (int)((TransitionEffects.viewWidth >> 16L) + 1L);
          int viewH = (int)((TransitionEffects.viewHeight >> 16L) + 1L);
          if (panState == 3) {
            // Arrow symbol to highlight for the current pan direction
            int dir = -1;
            // Maps the held direction to the index of its arrow, matching where drawSymbol places
            // each one: 1 top, 0 bottom, 3 left, 2 right.
            if (moveDirection != 0) {
              if (moveDirection == -2) {
                dir = 1;
              } else if (moveDirection == 2) {
                dir = 0;
              } else if (moveDirection == -1) {
                dir = 3;
              } else if (moveDirection == 1) {
                dir = 2;
              }
              moveActive = true;
            } else {
              moveActive = false;
            }
            // An arrow is drawn only where the view can still move; e.g. viewX 100 and viewW 31
            // give 100 + 31 + 1 = 132, so no right arrow.
            boolean canUp = (viewY > 0);
            boolean canLeft = (viewX > 0);
            boolean canDown = (viewY + viewH + 1 < 176);
            boolean canRight = (viewX + viewW + 1 < 132);
            if (canUp)
              drawSymbol(g, 1, dir, 62, 0);
            if (canDown)
              drawSymbol(g, 0, dir, 62, 167);
            if (canLeft)
              drawSymbol(g, 3, dir, 0, 84);
            if (canRight)
              drawSymbol(g, 2, dir, 124, 84);
          }
          // A full redraw paints over the panel, so it must be drawn again in this frame.
          needsRedraw = true;
        }
        // The panel is drawn after the view so it sits on top; clearing drawPending lets left and
        // right moves through again.
        if (needsRedraw) {
          drawPanel(g);
          needsRedraw = false;
          drawPending = false;
        }
        if (optionsOpen)
          drawPopup(g);
        resetClip(g);
        g.setColor(0);
        g.drawLine(0, 175, 132, 175);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final void updateMenu() {
    if (needsRedraw)
      try {
        resetClip(menuGraphics);
        menuGraphics.drawImage(background, 0, 0, 0);
        // With cursorMoved the cursor's columns 0 to 13 show through the 14x14 clip, otherwise
        // columns 14 to 27.
        int dx = cursorMoved ? itemOffsets[selectedItem] : (itemOffsets[selectedItem] - 14);
        menuGraphics.setClip(itemOffsets[selectedItem], 8, 14, 14);
        menuGraphics.drawImage(cursorIcon, dx, 8, 0);
        resetClip(menuGraphics);
        menuGraphics.drawImage(titleImage, 21, 10, 0);
        drawModeIcon(menuGraphics);
        resetClip(menuGraphics);
        // Bar width is frameIndex * 124 / (entryCount - 7); with entryCount 17 and frameIndex 5 it
        // is 62 px.
        int w = TransitionEffects.frameIndex * 124 / (TransitionEffects.entryCount - 7);
        // Yellow bar (0xFFFF00) 2 px high, with an outline on rows 2 and 5 and end caps at x 3 and
        // 4 + w.
        menuGraphics.setColor(16776960);
        menuGraphics.fillRect(4, 3, w, 2);
        menuGraphics.setColor(13684747);
        menuGraphics.drawLine(4, 2, 4 + w - 1, 2);
        menuGraphics.drawLine(4, 5, 4 + w - 1, 5);
        menuGraphics.drawLine(3, 3, 3, 4);
        menuGraphics.drawLine(4 + w, 3, 4 + w, 4);
      } catch (Exception e) {
        e.printStackTrace();
      }
    // Hiding stops once the panel is below the screen, e.g. 153 reaches 177 after 12 calls;
    // showing clamps back to exactly 153.
    if (slideDirection != 0) {
      panelY = (short)(panelY + slideDirection * 2);
      if (slideDirection > 0 && panelY > 176)
        slideDirection = 0;
      if (slideDirection < 0 && panelY < 153) {
        panelY = 153;
        slideDirection = 0;
      }
      // The area the panel uncovers has to be refilled from the back buffer.
      drawPending = true;
    }
  }

  public static final void drawPanel(Graphics g) {
    try {
      if (panelY < 176)
        g.drawImage(menuPanel, 0, panelY, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void keyPressed(int keyCode) {
    // Any key leaves the loading screen.
    if (state == 5) {
      nextState = 6;
      return;
    }
    if (state == 6) {
      // In slideshowState 3, any key ends it: if a phase is running, the exit is left to
      // updateSlideshow; otherwise it happens at once.
      if (slideshowState == 3) {
        if (TransitionEffects.phase >= 0) {
          exitRequested = true;
        } else {
          needsRedraw = true;
          slideshowState = 4;
        }
        return;
      }
      // Keys are ignored while phase is non-negative, while the panel is sliding, and in slideshowState
      // 2 or 5.
      if (TransitionEffects.phase < 0 && slideDirection == 0 && slideshowState != 2 && slideshowState != 5) {
        // The case numbers are Canvas game actions (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE) plus
        // 200 and 201 from mapKey for the two soft keys.
        int action = mapKey(keyCode);
        // In the pan view keys count only while no direction is held; fire or either soft key
        // closes the view through panState 4.
        if (panState == 3) {
          if (moveDirection == 0) {
            switch (action) {
              case 1:
                moveDirection = -2;
                break;
              case 2:
                moveDirection = -1;
                break;
              case 200:
                panState = 4;
                cursorMoved = true;
                needsRedraw = true;
                break;
              case 5:
                moveDirection = 1;
                break;
              case 6:
                moveDirection = 2;
                break;
              case 8:
                panState = 4;
                cursorMoved = true;
                needsRedraw = true;
                break;
              case 201:
                panState = 4;
                cursorMoved = true;
                needsRedraw = true;
                break;
            } 
            return;
          } 
        } else {
          if (optionsOpen) {
            switch (action) {
              case 1:
                // Up moves back one row and is applied only when the mode is at least the first
                // row's count; the result never goes below 1.
                if (TransitionEffects.initialMode >= TransitionEffects.rowCounts[0]) {
                  TransitionEffects.initialMode -= TransitionEffects.rowCounts[0];
                  if (TransitionEffects.initialMode < 1)
                    TransitionEffects.initialMode = 1;
                } 
                break;
              case 2:
                // Left steps back one mode, never below 1.
                TransitionEffects.initialMode--;
                if (TransitionEffects.initialMode < 1)
                  TransitionEffects.initialMode = 1;
                break;
              case 200:
                optionsOpen = false;
                cursorMoved = true;
                needsRedraw = true;
                drawPending = true;
                popupImage = null;
                break;
              case 5:
                // Right steps forward one mode, never above activeSlots.
                TransitionEffects.initialMode++;
                if (TransitionEffects.initialMode > TransitionEffects.activeSlots)
                  TransitionEffects.initialMode = TransitionEffects.activeSlots;
                break;
              case 6:
                // Down adds the last row's count only if the result stays within activeSlots; e.g.
                // with activeSlots 10 and 5 in the last row, mode 5 goes to 10 and mode 6 does not
                // move.
                if (TransitionEffects.initialMode <= TransitionEffects.activeSlots - TransitionEffects.rowCounts[TransitionEffects.rowCounts.length - 1]) {
                  TransitionEffects.initialMode = (byte)(TransitionEffects.initialMode + TransitionEffects.rowCounts[TransitionEffects.rowCounts.length - 1]);
                  if (TransitionEffects.initialMode > TransitionEffects.activeSlots)
                    TransitionEffects.initialMode = TransitionEffects.activeSlots;
                } 
                break;
              case 8:
                optionsOpen = false;
                cursorMoved = true;
                needsRedraw = true;
                drawPending = true;
                popupImage = null;
                break;
              // Only this key puts back the mode saved when the popup opened; the other close
              // keys keep the new choice.
              case 201:
                optionsOpen = false;
                cursorMoved = true;
                needsRedraw = true;
                drawPending = true;
                TransitionEffects.initialMode = savedMode;
                popupImage = null;
                break;
            } 
            return;
          } 
          // Soft key -1 toggles the panel: hide it if fully shown, otherwise slide it back up.
          if (keyCode == -1) {
            if (panelY == 153) {
              slideDirection = 1;
              return;
            } 
            slideDirection = -1;
            return;
          } 
          if (keyCode == -4) {
            // Soft key -4 ends the MIDlet.
            MainMidlet.midlet.notifyDestroyed();
            return;
          } 
          switch (action) {
            case 1:
              return;
            case 2:
              // Left and right wrap the selection through items 0 to 6, and only once the pending
              // full redraw is done.
              if (!drawPending) {
                cursorMoved = true;
                selectedItem--;
                if (selectedItem < 0)
                  selectedItem = 6;
                needsRedraw = true;
              } 
              return;
            case 200:
              return;
            case 5:
              if (!drawPending) {
                cursorMoved = true;
                selectedItem++;
                if (selectedItem >= 7)
                  selectedItem = 0;
                needsRedraw = true;
              } 
              return;
            case 6:
              return;
            case 8:
              // On fire, item 1 starts the slideshow, items 2 to 4 set phase to the item
              // number, item 5 enters the pan view, and item 6 opens the popup with the current
              // mode kept for cancel.
              if (selectedItem == 1) {
                slideshowState = 1;
                exitRequested = false;
                cursorMoved = false;
                slideDirection = 1;
              } else if (selectedItem <= 4) {
                TransitionEffects.phase = selectedItem;
                cursorMoved = false;
              } else if (selectedItem == 5) {
                panState = 1;
                exitRequested = false;
                cursorMoved = false;
                slideDirection = 1;
              } else if (selectedItem == 6) {
                buildPopup();
                optionsOpen = true;
                cursorMoved = false;
                savedMode = TransitionEffects.initialMode;
              } 
              needsRedraw = true;
              break;
            case 201:
              return;
          } 
        } 
      } 
    } 
  }

  /**
   * Letting go of any key stops panning.
   */
  public final void keyReleased(int keyCode) {
    if (panState == 3)
      moveDirection = 0; 
  }

  public static final void resetClip(Graphics g) {
    g.setClip(0, 0, 132, 176);
  }

  /**
   * Resets the clip and asks for a full redraw on the next frame.
   */
  public static final void present(Graphics g) {
    resetClip(g);
    drawPending = true;
  }

  public static final void requestRedraw() {
    needsRedraw = true;
    cursorMoved = true;
  }

  /**
   * Called each main-view frame while slideshowState > 0; the panel must finish hiding before
   * state 3 starts.
   */
  public static final void updateSlideshow() {
    if (slideshowState == 1) {
      slideDirection = 1;
      slideshowState = 2;
      timestamp = System.currentTimeMillis();
      return;
    } 
    if (slideshowState == 2 && slideDirection == 0) {
      slideshowState = 3;
      return;
    } 
    if (slideshowState == 3) {
      // Every 4000 ms phase is set to 1 and the timer restarts.
      if (System.currentTimeMillis() - timestamp >= 4000L) {
        TransitionEffects.phase = 1;
        timestamp = System.currentTimeMillis();
      } 
      if (exitRequested) {
        needsRedraw = true;
        slideshowState = 4;
        return;
      } 
    } else if (slideshowState == 4) {
      // Closing starts the panel sliding up and turns the slideshow off in the same call.
      slideDirection = -1;
      slideshowState = 0;
    } 
  }

  /**
   * Same steps as the slideshow; TransitionEffects.panView runs once per frame while a direction
   * is held, so panning speed follows the frame rate.
   */
  public static final void updatePanView() {
    if (panState == 1) {
      slideDirection = 1;
      panState = 2;
      return;
    } 
    if (panState == 2 && slideDirection == 0) {
      panState = 3;
      drawPending = true;
      return;
    } 
    if (panState == 3) {
      if (moveDirection != 0)
        TransitionEffects.panView(moveDirection); 
      if (exitRequested) {
        needsRedraw = true;
        panState = 4;
        return;
      } 
    } else if (panState == 4) {
      slideDirection = -1;
      panState = 0;
      // Leaving the pan view also turns the slideshow off.
      slideshowState = 0;
    } 
  }

  public static final void buildPopup() {
    // The popup starts with the part of the back buffer it will cover at (popupX, 58), so the
    // scene shows outside the rounded corners.
    popupImage = Image.createImage(TransitionEffects.popupWidth + 1, 38);
    Graphics g = popupImage.getGraphics();
    g.drawImage(TransitionEffects.backBuffer, -TransitionEffects.popupX, -58, 0);
    g.setColor(13373504);
    g.fillRoundRect(0, 0, TransitionEffects.popupWidth - 1, 36, 10, 10);
    g.setColor(0);
    g.drawRoundRect(0, 0, TransitionEffects.popupWidth - 1, 36, 10, 10);
    g.setColor(-1);
    for (byte row = 0; row < 2; row++) {
      byte count = TransitionEffects.rowCounts[row];
      // Centers a short row; e.g. halfSlots 5 and count 3 give (2 * 14) >> 1 = 14 px, with icons
      // 17 px apart.
      int spacing = (TransitionEffects.halfSlots - count) * 14 >> 1;
      for (byte col = 0; col < count; col++)
        drawIcon(g, col + row * TransitionEffects.halfSlots + 1, 3 + col * 17 + spacing, 3 + row * 17); 
    } 
  }

  public static final void drawPopup(Graphics g) {
    resetClip(g);
    g.drawImage(popupImage, TransitionEffects.popupX, 58, 0);
    g.setColor(-1);
    // initialMode is 1-based; e.g. halfSlots 5 and mode 7 give col 1 and row 1.
    int col = (TransitionEffects.initialMode - 1) % TransitionEffects.halfSlots;
    int row = (TransitionEffects.initialMode - 1) / TransitionEffects.halfSlots;
    byte count = TransitionEffects.rowCounts[row];
    int spacing = (TransitionEffects.halfSlots - count) * 14 >> 1;
    int px = TransitionEffects.popupX + 3 + col * 17 + spacing;
    int py = 61 + row * 17;
    g.setClip(px, py, 14, 14);
    // Columns 28 to 41 of cursorIcon are the popup highlight; the icon is then drawn again over
    // it.
    g.drawImage(cursorIcon, px - 28, py, 0);
    drawIcon(g, col + row * TransitionEffects.halfSlots + 1, px, py);
  }

  // Integer square root by Newton iteration
  public static final int isqrt(int x) {
    // Starts from (x + 1) / 2 and runs a fixed eight steps; e.g. x = 16 goes 8, 5, 4, 4.
    int y = x + 1 >> 1;
    for (int i = 0; i < 8; i++)
      y = y + (x / y) >> 1; 
    return y;
  }

  // Index of the position-th set entry in the slot mask, or 0 if there is none
  public static final byte findIndex(int position) {
    int count = 0;
    byte result = 0;
    for (int i = 0; i < TransitionEffects.slotMaskLength; i++) {
      // E.g. with entries 0, 2 and 3 set, position 2 gives 2; a position of 0 or less gives the
      // first set entry.
      if (TransitionEffects.slotMask[i] && ++count >= position) {
        result = (byte) i;
        break;
      } 
    } 
    return result;
  }

  /**
   * The soft keys -1 and -4 get codes 200 and 201, outside the game action values.
   */
  public static final int mapKey(int keyCode) {
    if (keyCode == -1)
      return 200; 
    if (keyCode == -4)
      return 201; 
    return instance.getGameAction(keyCode);
  }

  public static final void drawIcon(Graphics g, int i, int x, int y) {
    byte slot = findIndex(i);
    // Shows one 8x8 icon from the iconImage strip, 3 px inside a 14 px cell, picked by its slot.
    g.setClip(x + 3, y + 3, 8, 8);
    // iconImage is a strip of 8-px icons; the clip shows the one chosen by slot, inset 3 px in a
    // 14-px cell.
    g.drawImage(iconImage, x - slot * 8 + 3, y + 3, 0);
  }

  public static final void drawModeIcon(Graphics g) {
    drawIcon(g, TransitionEffects.initialMode, itemOffsets[itemOffsets.length - 1], 8);
  }

  public static final void drawSymbol(Graphics g, int sym, int selected, int x, int y) {
    // symbolImage holds one 8 px column per arrow; the selected arrow is taken from the second 8
    // px row.
    int dy = (selected == sym) ? 8 : 0;
    g.setClip(x, y, 8, 8);
    g.drawImage(symbolImage, x - sym * 8, y - dy, 0);
  }

  public final void run() {
    // serviceRepaints waits for each paint to finish, so repaint requests do not pile up.
    while (true) {
      repaint();
      serviceRepaints();
    } 
  }

  /**
   * Once the canvas is shown again, the whole frame and the menu panel are redrawn.
   */
  public final void showNotify() {
    super.showNotify();
    drawPending = true;
    needsRedraw = true;
  }

  public final void hideNotify() {
    super.hideNotify();
  }
}
