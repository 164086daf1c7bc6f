/*
 * SandboxGame as its main opens it. The Swing timer is stopped before its first tick, so each tick
 * here is an actionPerformed call made on the event thread, as the timer would make it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the start test carries an order, so it runs before the rest. All tests share one game and
 * its grid, and the rebuild test compares against the island that the start test saves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SandboxGameTest {

    /**
     * These are the cell codes the grid holds; keys 1 to 5 choose codes 1 to 5, SAND to FIRE, as
     * the key test checks.
     */
    private static final int EMPTY = 0, SAND = 1, WATER = 2, STONE = 3, WOOD = 4, FIRE = 5;
    private static JFrame frame;
    private static SandboxGame game;
    /**
     * A row-by-row copy of the grid as the game starts, taken before any test edits it.
     */
    private static int[][] island;

    @BeforeAll
    static void start() throws Exception {
        // The timer starts in the constructor inside main's event-thread task; a task queued from
        // the same event-thread step runs right after that one, before the timer's first tick.
        TestSupport.onEdt(() -> {
            SandboxGame.main(new String[0]);
            SwingUtilities.invokeLater(() -> {
                // The frame is found by its title among all open frames, and the game is the first
                // component of its content pane.
                for (Frame f : Frame.getFrames()) if ("Sandbox Island".equals(f.getTitle())) frame = (JFrame) f;
                game = (SandboxGame) frame.getContentPane().getComponent(0);
                ((Timer) TestSupport.get(game, "timer")).stop();
            });
        });
        // The empty step waits until the queued lookup and the timer stop have run, because
        // invokeAndWait returns only after the events queued ahead of it. That way frame and game
        // are set before any test.
        TestSupport.onEdt(() -> {});
    }

    @AfterAll
    static void close() {
        frame.dispose();
    }

    @Test
    @Order(1)
    void startBuildsTheIslandAndNamesTheElement() throws Exception {
        assertTrue(frame.isShowing());
        // The grid is indexed [row][column], with 95 rows of 130 columns.
        int[][] g = grid();
        for (int y = 0; y < 95; y++) {
            for (int x = 0; x < 130; x++) {
                int expected = EMPTY;
                // The island block is checked first, so its cells from row 79 down are sand or
                // stone, not water. For example, row 80, column 50 is sand; row 90, column 50 is
                // stone; row 80, column 20 is water.
                if (x >= 33 && x <= 97 && y >= 77) expected = y <= 83 ? SAND : STONE;
                else if (y >= 79) expected = WATER;
                else if (x == 65 && y >= 61 && y <= 71) expected = WOOD;
                assertEquals(expected, g[y][x], "cell row " + y + " column " + x);
            }
        }
        // Later tests change the live grid in place, so the start layout is kept as a copy.
        island = copy(g);
        assertTrue(hudShows("SAND", 2, ""));
    }

    @Test
    void brushPaintsOrErasesItsSquareAndStillPaintsWhilePaused() throws Exception {
        key(KeyEvent.VK_C);
        // Brush size 2 gives a 5x5 square, two cells each way from the centre.
        TestSupport.set(game, "brushSize", 2);
        // Space toggles the pause, so paused is cleared first to make this press pause, whatever
        // earlier tests left.
        TestSupport.set(game, "paused", false);
        key(KeyEvent.VK_SPACE);
        assertTrue(hudShows("SAND", 2, " [PAUSED]"));

        // Cell (0, 0): of the 5x5 square only rows and columns 0 to 2 are on the grid.
        key(KeyEvent.VK_3);
        // The tests take a cell as 6 pixels, so (1, 1) is cell (0, 0) and 3 * 6 + 1 = 19 is column
        // 3. Only the 3x3 corner, rows and columns 0 to 2, fits on the grid, which gives 9.
        paint(MouseEvent.BUTTON1, 1, 1);
        assertEquals(9, count(STONE));
        // Centred on column 3: sand fills only the empty columns 3 to 5.
        key(KeyEvent.VK_1);
        paint(MouseEvent.BUTTON1, 3 * 6 + 1, 1);
        assertEquals(9, count(STONE));
        // Sand skips the stone in column 3, so stone stays at 9 and sand adds 9.
        assertEquals(9, count(SAND));
        // Wood, centred on column 2, overwrites stone and sand in columns 0 to 4.
        key(KeyEvent.VK_4);
        paint(MouseEvent.BUTTON1, 2 * 6 + 1, 1);
        // Columns 0 to 4 over rows 0 to 2 make 15 wood. The 9 stone cells and the sand in columns
        // 3 and 4 are overwritten, leaving sand only in column 5, 3 cells.
        assertEquals(15, count(WOOD));
        assertEquals(0, count(STONE));
        assertEquals(3, count(SAND));
        // The right button, dragged to column 1, erases columns 0 to 3.
        press(MouseEvent.BUTTON3, 400, 300);
        TestSupport.onEdt(() -> game.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 0, 6 + 1, 1)));
        tick();
        TestSupport.onEdt(() -> game.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 7, 1)));
        // Clearing columns 0 to 3 leaves the wood in column 4; row 2, column 3 was wood.
        assertEquals(3, count(WOOD));
        assertEquals(3, count(SAND));
        assertEquals(EMPTY, grid()[2][3]);
        tick();
        // Cell (0, 0) was just erased, so only a brush run could fill it again.
        assertEquals(EMPTY, grid()[0][0], "a released button paints nothing");
        assertEquals(SAND, grid()[0][5], "paused physics");

        // Space resumes, and the sand column in column 5 falls one row in a tick.
        key(KeyEvent.VK_SPACE);
        // The HUD names wood, the last element chosen, and the pause mark is gone.
        assertTrue(hudShows("WOOD", 2, ""));
        tick();
        assertEquals(EMPTY, grid()[0][5]);
        // The whole three-cell sand column moves down one row: row 0 empties and row 3 fills.
        assertEquals(SAND, grid()[3][5]);
    }

    @Test
    void keysChooseTheElementAndSizeTheBrushWithinItsBounds() throws Exception {
        int[] keys = {KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            // Key 1 + i chooses element i + 1.
            assertEquals(i + 1, TestSupport.get(game, "currentElement"));
        }
        TestSupport.set(game, "brushSize", 1);
        key(KeyEvent.VK_MINUS);
        key(KeyEvent.VK_SUBTRACT);
        // Both minus keys lower the size, which stops at 0: 1, then 0, then still 0.
        assertEquals(0, TestSupport.get(game, "brushSize"));
        key(KeyEvent.VK_ADD);
        assertEquals(1, TestSupport.get(game, "brushSize"));
        for (int i = 0; i < 9; i++) key(KeyEvent.VK_EQUALS);
        // Starting from 1, nine presses would reach 10, but the size stops at 8.
        assertEquals(8, TestSupport.get(game, "brushSize"));
        // Clearing paused keeps any pause mark out of the HUD line checked next.
        TestSupport.set(game, "paused", false);
        assertTrue(hudShows("FIRE", 8, ""));
        // Restores the start size for the tests that run after this one.
        TestSupport.set(game, "brushSize", 2);
    }

    @Test
    void rRebuildsTheIslandAndCClearsTheGrid() throws Exception {
        key(KeyEvent.VK_C);
        // All 95 * 130 = 12350 cells are empty.
        assertEquals(95 * 130, count(EMPTY));
        key(KeyEvent.VK_R);
        // Rebuilding gives the same layout, cell for cell, as at start.
        assertArrayEquals(island, grid());
    }

    @Test
    void sandAndWaterFallSlideAndSpread() throws Exception {
        key(KeyEvent.VK_C);
        TestSupport.set(game, "paused", false);
        // The returned array is the game's own, so the writes below change the grid that the next
        // tick works on.
        int[][] g = grid();
        g[10][10] = SAND;                                         // over empty: falls
        g[10][20] = SAND; g[11][20] = WATER;                      // over water: swaps with it
        // The stones beside and under the water leave it no move of its own, so in this cup only
        // the sand's swap changes anything.
        g[11][19] = STONE; g[11][21] = STONE;
        g[12][19] = STONE; g[12][20] = STONE; g[12][21] = STONE;
        g[30][40] = SAND; g[31][40] = STONE;                      // on stone: slides down a diagonal
        g[40][50] = SAND; g[41][49] = STONE; g[41][50] = STONE; g[41][51] = STONE; // held: stays
        g[50][60] = WATER;                                        // over empty: falls
        g[70][80] = WATER; g[71][79] = STONE; g[71][80] = STONE; g[71][81] = STONE; // spreads sideways
        tick();
        g = grid();
        assertEquals(SAND, g[11][10]);
        assertEquals(EMPTY, g[10][10]);
        assertEquals(SAND, g[11][20]);
        assertEquals(WATER, g[10][20]);
        assertEquals(EMPTY, g[30][40]);
        // The slide may take either diagonal, so both are accepted.
        assertTrue(g[31][39] == SAND || g[31][41] == SAND);
        assertEquals(SAND, g[40][50]);
        assertEquals(WATER, g[51][60]);
        assertEquals(EMPTY, g[70][80]);
        assertTrue(g[70][79] == WATER || g[70][81] == WATER);
    }

    @Test
    void fireRisesBurnsWoodDiesOnWaterAndBurnsOut() throws Exception {
        // Each rule below is a roll per cell; over a row of 130 fires, or over many ticks, the
        // outcome is certain in practice.
        key(KeyEvent.VK_C);
        TestSupport.set(game, "paused", false);
        int[][] g = grid();
        // Rows 60 and 94 are all fire, and rows 20 to 30 are wood except row 25, so 10 * 130 =
        // 1300 wood cells.
        for (int x = 0; x < 130; x++) {
            g[60][x] = FIRE;
            g[94][x] = FIRE;                                      // the bottom row burns out too
            for (int y = 20; y <= 30; y++) g[y][x] = y == 25 ? FIRE : WOOD;
        }
        tick();
        assertTrue(count(FIRE, 59) > 0, "fire rises into the empty row above");
        assertTrue(count(WOOD) < 10 * 130, "fire sets wood alight");
        for (int i = 0; i < 600; i++) tick();
        assertEquals(0, count(FIRE), "fire burns out");

        key(KeyEvent.VK_C);
        g = grid();
        // Paused is still false from above. Rows 40 to 94 are water across the full width, so it
        // has no room to fall or spread; the fire replaces one of its cells.
        for (int y = 40; y < 95; y++) for (int x = 0; x < 130; x++) g[y][x] = WATER;
        g[60][65] = FIRE;
        // Counted after the fire is placed: 55 * 130 - 1 = 7149.
        int water = count(WATER);
        for (int i = 0; i < 40; i++) tick();
        assertEquals(0, count(FIRE));
        assertEquals(water, count(WATER), "fire beside water dies and leaves the water");
    }

    private static int[][] grid() {
        // Reflection returns the field's array itself, so callers read and write the game's live
        // grid.
        return (int[][]) TestSupport.get(game, "grid");
    }

    private static int[][] copy(int[][] g) {
        // Each row is cloned; cloning only the outer array would share the row arrays with the
        // game.
        int[][] c = new int[g.length][];
        for (int y = 0; y < g.length; y++) c[y] = g[y].clone();
        return c;
    }

    private static int count(int type) {
        int n = 0;
        for (int y = 0; y < 95; y++) n += count(type, y);
        return n;
    }

    private static int count(int type, int row) {
        int n = 0;
        for (int cell : grid()[row]) if (cell == type) n++;
        return n;
    }

    private static void tick() throws Exception {
        // One tick, made as the timer would make it, on the event thread.
        TestSupport.onEdt(() -> game.actionPerformed(new ActionEvent(game, ActionEvent.ACTION_PERFORMED, null)));
    }

    private static void key(int code) throws Exception {
        // Sends only the press; the game gets no release.
        TestSupport.key(game, code, true);
    }

    private static MouseEvent mouse(int id, int button, int x, int y) {
        // The event carries no modifier mask, only the button, the position and a click count of
        // 1.
        return new MouseEvent(game, id, 0, 0, x, y, 1, false, button);
    }

    private static void press(int button, int x, int y) throws Exception {
        TestSupport.onEdt(() -> game.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, button, x, y)));
    }

    /**
     * Press, one tick, release: the brush runs once at the pressed position.
     */
    private static void paint(int button, int x, int y) throws Exception {
        press(button, x, y);
        tick();
        TestSupport.onEdt(() -> game.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, button, x, y)));
    }

    private static boolean hudShows(String element, int brush, String status) throws Exception {
        BufferedImage shot = new BufferedImage(780, 570, BufferedImage.TYPE_INT_RGB);
        // The game paints into an off-screen 780x570 image on the event thread, and the HUD line
        // is checked at (10, 21) in bold white SansSerif.
        TestSupport.onEdt(() -> game.paint(shot.createGraphics()));
        return TestSupport.hudShows(shot, "[1-5]: " + element + " | Brush [+/-]: " + brush
                + " | [Space]: Pause | [R]: Reset Island | [C]: Clear" + status,
                new Font("SansSerif", Font.BOLD, 13), Color.WHITE, 10, 21);
    }
}
