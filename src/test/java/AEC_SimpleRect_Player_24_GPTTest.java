/*
 * Runs the sketch AEC_SimpleRect_Player_24_GPT through PApplet. Each test writes CSV animations
 * under animations/ in a temporary sketch folder, then calls start(). It checks the sketch's
 * fields (filenames, animation, aniFrameInterval, playbackIterator, pixels, aec) directly. step()
 * needs start() first, because it only redraws a sketch whose loop start() has already stopped.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Starts the real sketch in a window (under xvfb-run where there is no display) with its sketch
// folder in a temporary folder, and checks the sketch's own state.
class AEC_SimpleRect_Player_24_GPTTest {
  /**
   * The sketch path; the first test points it at a fresh subfolder to start a second sketch on an
   * empty folder.
   */
  @TempDir
  File dir;
  AEC_SimpleRect_Player_24_GPT sketch;

  /**
   * Writes animations/name, creating any subfolders in the name, with the header row followed by
   * the given rows.
   */
  void write(String name, String... rows) throws Exception {
    File file = new File(dir, "animations/" + name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "f,x,y,r,g,b,a\n" + String.join("\n", rows) + "\n");
  }

  /**
   * Polls every 20 ms, at most 500 times (about 10 s), then asserts once more so that a timeout
   * fails the test instead of passing silently.
   */
  static void await(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  // Runs setup() and the first draw(), which imports the first file and shows its first frame, then
  // stops the loop; the first frame is held for a second, so nothing has moved on since.
  void start() throws Exception {
    sketch = new AEC_SimpleRect_Player_24_GPT();
    PApplet.runSketch(new String[] { "--sketch-path=" + dir, "AEC_SimpleRect_Player_24_GPT" }, sketch);
    // A frameCount above 1 means setup() and the first draw() have finished.
    await(() -> sketch.frameCount > 1);
    sketch.noLoop();
    Thread.sleep(200);
  }

  // One more draw() whose frame time is due.
  void step() throws Exception {
    int count = sketch.frameCount;
    sketch.triggerframetime = 0;
    sketch.redraw();
    await(() -> sketch.frameCount > count);
  }

  /**
   * Only stops and hides the window; the first test also calls it by hand before starting a second
   * sketch.
   */
  @AfterEach
  void stop() {
    sketch.noLoop();
    sketch.getSurface().setVisible(false);
  }

  @Test
  void startFindsTheCsvFilesSortedOrMakesTheFolder() throws Exception {
    // c.csv, sub/a.csv and b.csv are written out of order, and notes.txt is not CSV; the expected
    // list is sorted by full path and leaves notes.txt out.
    write("c.csv");
    write("sub/a.csv");
    write("b.csv");
    Files.writeString(new File(dir, "animations/notes.txt").toPath(), "");
    start();
    String animations = new File(dir, "animations").getAbsolutePath();
    assertEquals(Arrays.asList(animations + "/b.csv", animations + "/c.csv", animations + "/sub/a.csv"),
        Arrays.asList(sketch.filenames.toArray()));

    stop();
    // The new subfolder has no animations folder, so start() must create it.
    dir = Files.createTempDirectory(dir.toPath(), "empty").toFile();
    start();
    assertTrue(new File(dir, "animations").isDirectory());
    assertEquals(0, sketch.filenames.size());
  }

  @Test
  void importSplitsFramesKeepsPixelsAndTakesTheRateFromTheName() throws Exception {
    // Rows are grouped into frames whenever f changes, so the second 7 starts a third frame. A new
    // frame keeps the previous frame's pixels: second[1][1] is still red. The row (3,60) lands at
    // [3][60], leaving [3][1] at 0. The 50 in the name gives 1000 / 50 = 20 ms.
    write("a wave 50.csv", "7,1,1,255,0,0,255", "7,2,1,0,255,0,255", "3,2,1,0,0,255,255", "3,60,1,9,9,9,255", "7,3,1,9,9,9,255");
    write("b.csv", "0,0,0,255,255,255,255");
    start();
    assertEquals(20, sketch.aniFrameInterval);
    assertEquals(3, sketch.animation.size());
    int red = sketch.color(255, 0, 0), green = sketch.color(0, 255, 0), blue = sketch.color(0, 0, 255);
    int[][] first = sketch.animation.get(0)._framepaintgrid, second = sketch.animation.get(1)._framepaintgrid;
    assertEquals(red, first[1][1]);
    assertEquals(green, first[2][1]);
    assertEquals(red, second[1][1]);
    assertEquals(blue, second[2][1]);
    assertEquals(0, second[3][1]);
    assertEquals(sketch.color(9, 9, 9), sketch.animation.get(2)._framepaintgrid[3][1]);

    // Index 1 is b.csv, whose name has no number, so the interval becomes 40.
    sketch.playbackIterator = 1;
    sketch.importFromFile();
    assertEquals(40, sketch.aniFrameInterval);
  }

  @Test
  void playbackPlaysEachFileThreeTimesThenTheNextSkipsOneWithoutFramesAndWraps() throws Exception {
    // Sorted order is "a 50.csv", "ab.csv", "b 50.csv", because a space sorts before 'b'. The two
    // frames of a, played three times, take the draw in start() plus five steps. The iterator then
    // sits on the empty ab.csv for one draw. The single frame of b, played three times, takes
    // three more draws before playback wraps to 0.
    write("a 50.csv", "0,0,0,255,0,0,255", "1,0,0,0,255,0,255");
    Files.writeString(new File(dir, "animations/ab.csv").toPath(), "f,x,y,r,g,b,a\n");
    write("b 50.csv", "0,0,0,0,0,255,255");
    start();
    int[] files = new int[9];
    for (int i = 0; i < files.length; i++) {
      files[i] = sketch.playbackIterator;
      step();
    }
    assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 1, 2, 2, 2 }, files);
    step();
    assertEquals(0, sketch.playbackIterator);
  }

  @Test
  void drawHandsTheFrameWithTheCsvColourToThePlugin() throws Exception {
    write("a.csv", "0,3,4,255,128,0,255");
    start();
    // This draw paints frame 0. The centre pixel of cell (3, 4) is at y = 4 * 10 + 5 = 45 and x =
    // 3 * 20 + 10 = 70.
    step();
    // The centre of grid cell (3, 4), each cell being 20 by 10 pixels.
    assertEquals(sketch.color(255, 128, 0), sketch.pixels[45 * sketch.width + 70]);
  }

  @Test
  void keyIShowsAndHidesTheWindowIds() throws Exception {
    start();
    // The event is handled on the sketch's thread, so the test waits for the flag; the second
    // press toggles it back.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 'I'));
    await(() -> sketch.aec.house.showIds);
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 'I'));
    await(() -> !sketch.aec.house.showIds);
  }
}
