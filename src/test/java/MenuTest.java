/*
 * Drives the booted MIDlet through Host's key presses and screen reads, checking menu navigation,
 * picture stepping, every effect, the effect chooser, slideshow, zoom and pan. It also calls
 * helpers of GameCore and TransitionEffects directly. All tests share one emulator run started
 * once in boot, and each begins only after menuIsIdle sees no transition, no slideshow, the panel
 * up and a still screen. Several tests write static state such as initialMode, the view rectangle
 * or slotMask, and some put it back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's jobs and the rules they rest on, in one run of the MIDlet. */
public class MenuTest {
  /**
   * The 132 by 176 screen in 16.16 fixed point, the units the view fields are compared in.
   */
  static final long FULL_WIDTH = 132L << 16, FULL_HEIGHT = 176L << 16;

  @BeforeClass
  public static void boot() {
    Host.boot();
  }

  @Before
  public void menuIsIdle() {
    // A test may end mid-transition, in a slideshow or with the panel hidden; settle then waits
    // out any panel slide so the next key is not ignored.
    Host.await(() -> TransitionEffects.phase < 0 && GameCore.slideshowState == 0 && Host.panelUp());
    Host.settle();
  }

  static int pictures() {
    // frameIndex runs from 1 to this value in the wrap arithmetic of step.
    return TransitionEffects.entryCount - 7;
  }

  /** Steps to the neighbouring picture with the chosen effect and checks it ends whole on screen. */
  static void step(boolean next) {
    // With 3 pictures, next from 3 gives 3 % 3 + 1 = 1 and previous from 1 gives (1 + 3 - 2) % 3 +
    // 1 = 3; adding pictures() first keeps the left operand of % non-negative.
    int expected = next ? TransitionEffects.frameIndex % pictures() + 1 : (TransitionEffects.frameIndex + pictures() - 2) % pictures() + 1;
    Host.fire(next ? 2 : 0);
    assertEquals(expected, TransitionEffects.frameIndex);
    // Only the top 153 rows are compared because the panel stays up over the rows below.
    Host.await(() -> Host.shows(Host.picture(), 153));
  }

  static void openChooser(int mode) {
    // Sets the effect the chooser opens on by writing the static rather than by keys.
    TransitionEffects.initialMode = (byte) mode;
    Host.select(6);
    Host.menuKey(Host.FIRE);
    // The chooser counts as open once this pixel shows its colour.
    Host.await(() -> Host.pixel(40, 76) == 0xCC1040);
  }

  /** Colour of the effect icon on the panel. */
  static int icon() {
    return Host.pixel(105, 165);
  }

  static int glyph(int mode) {
    int slot = mode - 1;
    // Each channel comes from the zero-based slot: red 25 * slot mod 256, green 255 - 20 * slot,
    // blue 60 + 15 * slot; mode 8 gives slot 7 and 0xAF73A5.
    return (25 * slot % 256) << 16 | (255 - 20 * slot) << 8 | (60 + 15 * slot);
  }

  @Test
  public void cursorMovesOverTheSevenItemsAndWraps() {
    Host.select(0);
    // Seven RIGHT presses from item 0 visit 1 to 6 and wrap to 0; LEFT from 0 then wraps to 6.
    for (int i = 1; i <= 7; i++) {
      Host.menuKey(Host.RIGHT);
      assertEquals(i % 7, GameCore.selectedItem);
    }
    Host.menuKey(Host.LEFT);
    assertEquals(6, GameCore.selectedItem);
  }

  @Test
  public void previousAndNextStepThroughThePicturesAndWrap() {
    // Starts from picture 1 so both wrap checks below begin at a known place.
    while (TransitionEffects.frameIndex != 1)
      step(true);
    step(false);
    assertEquals(pictures(), TransitionEffects.frameIndex);
    step(true);
    assertEquals(1, TransitionEffects.frameIndex);
  }

  @Test
  public void everyEffectEndsWithTheNextPictureWhole() {
    // One forward step per mode 1 to 10, each checked by step to end with the new picture whole.
    for (int mode = 1; mode <= 10; mode++) {
      TransitionEffects.initialMode = (byte) mode;
      step(true);
    }
  }

  @Test
  public void effectChooserKeepsOrRestoresTheChoice() {
    openChooser(3);
    // Moves write initialMode as they happen: from 3, RIGHT gives 4 and DOWN adds 5 to reach 9,
    // consistent with two rows of five modes.
    Host.press(Host.RIGHT);
    Host.press(Host.DOWN);
    assertEquals(9, TransitionEffects.initialMode);
    Host.press(Host.UP);
    Host.press(Host.LEFT);
    assertEquals(3, TransitionEffects.initialMode);
    // DOWN from 3 gives 8 and FIRE keeps it, so the panel icon takes mode 8's colour.
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.await(() -> Host.shows(Host.picture(), 153) && icon() == glyph(8));
    openChooser(8);
    Host.press(Host.LEFT);
    // The left soft key keeps the choice too, here 7.
    Host.press(Host.LEFT_SOFT);
    Host.await(() -> Host.shows(Host.picture(), 153) && icon() == glyph(7));
    openChooser(7);
    Host.press(Host.RIGHT);
    // The right soft key drops the move to 8 and brings back the mode the chooser opened on.
    Host.press(Host.RIGHT_SOFT);
    Host.await(() -> Host.shows(Host.picture(), 153));
    assertEquals(7, TransitionEffects.initialMode);
    assertEquals(glyph(7), icon());
  }

  @Test
  public void effectChooserRefusesMovesPastItsRows() {
    openChooser(3);
    // UP from the top row is refused, and the second DOWN from 8 is refused too.
    Host.press(Host.UP);
    assertEquals(3, TransitionEffects.initialMode);
    Host.press(Host.DOWN);
    Host.press(Host.DOWN);
    assertEquals(8, TransitionEffects.initialMode);
    Host.press(Host.RIGHT);
    // Three RIGHT presses from 8 stop at 10, the last mode.
    Host.press(Host.RIGHT);
    Host.press(Host.RIGHT);
    assertEquals(10, TransitionEffects.initialMode);
    TransitionEffects.initialMode = 1;
    Host.press(Host.LEFT);
    assertEquals(1, TransitionEffects.initialMode);
    // Closes the chooser so the next test finds the menu idle.
    Host.press(Host.RIGHT_SOFT);
  }

  @Test
  public void slideshowStepsEveryFourSecondsUntilAKey() {
    int first = TransitionEffects.frameIndex;
    Host.select(1);
    Host.menuKey(Host.FIRE);
    // Timing starts once state 3 is reached and the picture covers the screen without the panel.
    Host.await(() -> GameCore.slideshowState == 3 && Host.shows(Host.picture(), 175));
    long start = System.currentTimeMillis();
    Host.await(() -> TransitionEffects.frameIndex != first);
    long waited = System.currentTimeMillis() - start;
    // The 3 to 8 s window allows for emulator delay around the four-second step.
    assertTrue("about 4 s: " + waited, waited > 3000 && waited < 8000);
    assertEquals(first % pictures() + 1, TransitionEffects.frameIndex);
    Host.await(() -> TransitionEffects.phase < 0 && Host.shows(Host.picture(), 175));
    // A key ends the slideshow and brings the panel back; the 4.5 s sleep shows no later step
    // starts.
    Host.press(Host.FIRE);
    Host.await(() -> GameCore.slideshowState == 0 && Host.panelUp());
    Host.sleep(4500);
    assertEquals(0, GameCore.slideshowState);
  }

  @Test
  public void zoomInShrinksTheViewByAFifthAndZoomOutGrowsItBack() {
    TransitionEffects.resetView();
    Host.fire(3);
    // Zoom-in takes four fifths: width 8650752 (132 px) becomes 6920601 (105.6 px), within 1 for
    // rounding.
    assertEquals(FULL_WIDTH * 4 / 5, TransitionEffects.viewWidth, 1);
    assertEquals(FULL_HEIGHT * 4 / 5, TransitionEffects.viewHeight, 1);
    // The view's centre must stay at the screen centre.
    assertEquals(FULL_WIDTH / 2, TransitionEffects.viewX + TransitionEffects.viewWidth / 2, 1);
    assertEquals(FULL_HEIGHT / 2, TransitionEffects.viewY + TransitionEffects.viewHeight / 2, 1);
    Host.fire(4);
    Host.fire(4);
    // After two zoom-outs the view must be exactly the full picture at the origin, not larger.
    assertEquals(FULL_WIDTH, TransitionEffects.viewWidth);
    assertEquals(FULL_HEIGHT, TransitionEffects.viewHeight);
    assertEquals(0, TransitionEffects.viewX);
    assertEquals(0, TransitionEffects.viewY);
  }

  @Test
  public void zoomStopsAtItsSmallestViewAndKeepsTheViewInsideThePicture() {
    long width;
    // Zooms in until the width stops changing, which is the smallest view.
    do {
      width = TransitionEffects.viewWidth;
      Host.fire(3);
    } while (TransitionEffects.viewWidth != width);
    // With W in 16.16 units, 10 * W / 132 >> 16 >= 2 needs W of at least 26.4 px and the second
    // test needs W below 33 px, so one more fifth off would drop under the limit.
    assertTrue(10 * width / 132 >> 16 >= 2 && 10 * (width * 4 / 5) / 132 >> 16 < 2);
    // Parks the view in the bottom-right corner; zooming out must grow it without passing the
    // right or bottom edge.
    TransitionEffects.viewX = FULL_WIDTH - width;
    TransitionEffects.viewY = FULL_HEIGHT - TransitionEffects.viewHeight;
    Host.fire(4);
    assertEquals(FULL_WIDTH, TransitionEffects.viewX + TransitionEffects.viewWidth);
    assertEquals(FULL_HEIGHT, TransitionEffects.viewY + TransitionEffects.viewHeight);
    for (int i = 0; i < 12; i++)
      Host.fire(4);
    assertEquals(0, TransitionEffects.viewX);
    assertEquals(FULL_WIDTH, TransitionEffects.viewWidth);
  }

  @Test
  public void panMovesTheViewWhileAnArrowIsHeldUpToThePictureEdge() {
    TransitionEffects.resetView();
    // Zooms in once so there is room to pan, then item 5 enters pan mode with the panel hidden.
    Host.fire(3);
    Host.select(5);
    Host.menuKey(Host.FIRE);
    // The arrows show which way the view can still move.
    Host.await(() -> !Host.panelUp() && Host.pixel(125, 85) == 0xC8C800);
    GameCore.instance.keyPressed(Host.RIGHT);
    // Holding RIGHT keeps the view moving until its right edge is within a pixel of the picture's.
    Host.await(() -> TransitionEffects.viewX + TransitionEffects.viewWidth > FULL_WIDTH - (1 << 16));
    Host.sleep(200);
    assertTrue(TransitionEffects.viewX + TransitionEffects.viewWidth <= FULL_WIDTH);
    // The right arrow is gone once the edge is reached, so that pixel shows the picture.
    assertEquals(Host.picture(), Host.pixel(125, 85));
    GameCore.instance.keyReleased(Host.RIGHT);
    // Released at once, the view moves a step at most and stops well short of the left edge.
    Host.press(Host.LEFT);
    Host.sleep(200);
    assertTrue(TransitionEffects.viewX > 0);
    // FIRE leaves pan mode, and the panel and the picture's top row return.
    Host.press(Host.FIRE);
    Host.await(() -> Host.panelUp() && Host.pixel(63, 1) == Host.picture());
  }

  @Test
  public void panMovesNothingWithLessThanAPixelLeft() {
    TransitionEffects.viewWidth = FULL_WIDTH * 4 / 5;
    TransitionEffects.viewHeight = FULL_HEIGHT * 4 / 5;
    // Right edge one pixel short of the picture, so panView(1) closes exactly that pixel.
    TransitionEffects.viewX = FULL_WIDTH - TransitionEffects.viewWidth - (1 << 16);
    // Half a pixel from the top, less than the whole pixel a move takes.
    TransitionEffects.viewY = 0x8000;
    TransitionEffects.panView(1);
    assertEquals(FULL_WIDTH, TransitionEffects.viewX + TransitionEffects.viewWidth);
    // Cleared so the check below shows that the two refused moves ask for no drawing.
    GameCore.drawPending = false;
    // Neither call may change a coordinate or set drawPending.
    TransitionEffects.panView(1);
    TransitionEffects.panView(-2);
    assertEquals(FULL_WIDTH, TransitionEffects.viewX + TransitionEffects.viewWidth);
    assertEquals(0x8000, TransitionEffects.viewY);
    assertTrue("nothing drawn", !GameCore.drawPending);
    // Puts back the full view for later tests.
    TransitionEffects.resetView();
  }

  @Test
  public void leftSoftKeyTogglesThePanel() {
    // Hiding the panel lets the picture fill the 175 checked rows; a second press shows it again.
    Host.menuKey(Host.LEFT_SOFT);
    Host.await(() -> Host.shows(Host.picture(), 175));
    Host.menuKey(Host.LEFT_SOFT);
    Host.await(Host::panelUp);
  }

  @Test
  public void isqrtIsTheFloorOfTheRootForTheScrollEffectsInputs() {
    // Inputs are 81 * (100 - i * i); i = 3 gives 7371, whose floor root is 85.
    for (int i = 0; i < 10; i++)
      assertEquals((int) Math.sqrt(8100 - 81 * i * i), GameCore.isqrt(8100 - 81 * i * i));
  }

  @Test
  public void findIndexSkipsUnsetSlotsAndGivesZeroWhenThereIsNone() {
    // Read as the position of the n-th set slot as booted: n = 1 gives 0, n = 10 gives 9, and n =
    // 11 finds none and gives 0.
    assertEquals(0, GameCore.findIndex(1));
    assertEquals(9, GameCore.findIndex(10));
    assertEquals(0, GameCore.findIndex(11));
    // With slot 2 cleared the third set slot is index 3, and there is no longer a tenth.
    TransitionEffects.slotMask[2] = false;
    try {
      assertEquals(3, GameCore.findIndex(3));
      assertEquals(0, GameCore.findIndex(10));
    } finally {
      // Restored in finally, even when an assertion fails, because later tests share this static
      // array.
      TransitionEffects.slotMask[2] = true;
    }
  }

  @Test
  public void randomInRangeStaysWithinItsBounds() {
    // Equal bounds give that value; with 5 above 2 the result is the first argument.
    assertEquals(4, TransitionEffects.randomInRange(4, 4));
    assertEquals(5, TransitionEffects.randomInRange(5, 2));
    boolean low = false, high = false;
    // Across 2000 draws both ends must occur, so 10 is inclusive.
    for (int i = 0; i < 2000; i++) {
      int r = TransitionEffects.randomInRange(1, 10);
      assertTrue(r >= 1 && r <= 10);
      low |= r == 1;
      high |= r == 10;
    }
    assertTrue(low && high);
  }

  @Test
  public void findFreeRowWrapsAndMarksAFullColumn() {
    // Fresh grid, indexed [row][column] here; with rows 2 and 3 of column 1 taken, a search from
    // row 2 wraps to row 0.
    TransitionEffects.grid = new boolean[4][5];
    TransitionEffects.columnFull = new boolean[5];
    TransitionEffects.grid[2][1] = true;
    TransitionEffects.grid[3][1] = true;
    assertEquals(0, TransitionEffects.findFreeRow(2, 1));
    TransitionEffects.grid[0][1] = true;
    TransitionEffects.grid[1][1] = true;
    // With all four rows taken the search gives -1 and marks the column full.
    assertEquals(-1, TransitionEffects.findFreeRow(2, 1));
    assertTrue(TransitionEffects.columnFull[1]);
    TransitionEffects.grid[0][1] = false;
    // Once marked, the column gives -1 even after row 0 is freed.
    assertEquals(-1, TransitionEffects.findFreeRow(0, 1));
  }
}
