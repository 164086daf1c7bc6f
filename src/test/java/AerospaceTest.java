/*
 * Aerospace as its main opens it: the frame shows itself and its loop thread moves, turns and
 * renders on its own, so keys are held for a while and the results read once the loop has run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AerospaceTest {

    private static final Font HUD_FONT = new Font("Monospaced", Font.PLAIN, 14);
    private static final Color HUD_COLOR = new Color(180, 180, 160);
    /**
     * The fallback yellow lit at 1 - 4.5 / 8.5, as the flashlight shows a wall 4.5 cells ahead.
     */
    private static final int LIT_WALL = 0x60592C;
    private static Aerospace game;

    @BeforeAll
    static void start() throws Exception {
        Aerospace.main(new String[0]);
        game = (Aerospace) TestSupport.frame("AEROSPACE // SECTOR 0");
    }

    @AfterAll
    static void close() {
        game.dispose();
    }

    @Test
    @Order(1)
    void startShowsTheMazeWithTheHud() throws Exception {
        for (int texel : (int[]) TestSupport.get(game, "wallTex")) assertEquals(0xCDBE5F, texel);
        // Down the corridor the textured wall 4.5 cells ahead fills the centre, above it the ceiling,
        // and the HUD lines over both.
        assertTrue(TestSupport.eventually(() -> {
            BufferedImage shot = TestSupport.screen(game);
            return hudShows("ON") && centre() == LIT_WALL && (shot.getRGB(400, 0) & 0xFFFFFF) == 0x262216
                    && TestSupport.hudShows(shot, "AEROSPACE // LEVEL 0", HUD_FONT, HUD_COLOR, 15, 25);
        }));
    }

    @Test
    void movesForwardAndBackSlidingAlongWalls() throws Exception {
        // Heading at a slant into the border wall above row 1, with a wall at x = 6 ahead.
        place(3.5, 1.5, Math.sqrt(0.5), -Math.sqrt(0.5));
        hold(KeyEvent.VK_W, 1500);
        double x = (double) TestSupport.get(game, "posX"), y = (double) TestSupport.get(game, "posY");
        assertTrue(x > 5.5 && x < 6.0, "slides in x up to the wall: " + x);
        assertTrue(y >= 1.0 && y < 1.2, "held off the border in y: " + y);
        hold(KeyEvent.VK_DOWN, 300);
        assertTrue((double) TestSupport.get(game, "posX") < x - 0.3);
        assertTrue((double) TestSupport.get(game, "posY") > y + 0.3);
    }

    @Test
    void turnsTowardTheScreenSideOfItsKey() throws Exception {
        place(1.5, 1.5, 1, 0);
        // The screen's left edge shows the ray dir - plane; turning left brings it toward the centre.
        double edgeX = 1 - (double) TestSupport.get(game, "planeX");
        double edgeY = -(double) TestSupport.get(game, "planeY");
        hold(KeyEvent.VK_LEFT, 300);
        double dirX = (double) TestSupport.get(game, "dirX"), dirY = (double) TestSupport.get(game, "dirY");
        assertTrue(dirX * edgeX + dirY * edgeY > 1 + 0.1, "turned toward the left edge");
        assertPlaneTurnedWithDirection();
        hold(KeyEvent.VK_D, 600);
        assertTrue(Math.atan2((double) TestSupport.get(game, "dirY"), (double) TestSupport.get(game, "dirX"))
                < Math.atan2(dirY, dirX) - 0.2, "turned back the other way");
        assertPlaneTurnedWithDirection();
    }

    @Test
    void flashlightTogglesReachAndHud() throws Exception {
        place(1.5, 1.5, 1, 0);
        TestSupport.key(game, KeyEvent.VK_F, true);
        // Without the flashlight the light reaches 2.5 cells, so the wall 4.5 cells ahead is dark.
        assertTrue(TestSupport.eventually(() -> hudShows("OFF") && centre() == 0));
        TestSupport.key(game, KeyEvent.VK_F, true);
        assertTrue(TestSupport.eventually(() -> hudShows("ON") && centre() == LIT_WALL));
    }

    @Test
    void backroomsImageTexturesTheWallsAndUnreadableFilesAreSkipped() throws Exception {
        File unreadable = new File("backrooms"), png = new File("backrooms.png");
        try {
            Files.write(unreadable.toPath(), "not an image".getBytes());
            TestSupport.writeImage(png, 0x336699);
            TestSupport.call(game, "loadWallTexture");
            for (int texel : (int[]) TestSupport.get(game, "wallTex")) assertEquals(0x336699, texel & 0xFFFFFF);
        } finally {
            unreadable.delete();
            png.delete();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            TestSupport.call(game, "loadWallTexture");
        } finally {
            System.setOut(out);
        }
        for (int texel : (int[]) TestSupport.get(game, "wallTex")) assertEquals(0xCDBE5F, texel);
        assertTrue(printed.toString().contains("WARNING: Could not find 'backrooms' file."));
    }

    private static void assertPlaneTurnedWithDirection() {
        double dirX = (double) TestSupport.get(game, "dirX"), dirY = (double) TestSupport.get(game, "dirY");
        double planeX = (double) TestSupport.get(game, "planeX"), planeY = (double) TestSupport.get(game, "planeY");
        assertEquals(1, Math.hypot(dirX, dirY), 1e-9);
        assertEquals(0.66, Math.hypot(planeX, planeY), 1e-9);
        assertEquals(0, dirX * planeX + dirY * planeY, 1e-9);
    }

    /**
     * With no key held the loop leaves position and heading alone, so they can be set from here;
     * the camera plane is turned with the direction, keeping the side the game gave it.
     */
    private static void place(double x, double y, double dirX, double dirY) throws Exception {
        double turn = Math.atan2(dirY, dirX) - Math.atan2((double) TestSupport.get(game, "dirY"), (double) TestSupport.get(game, "dirX"));
        double planeX = (double) TestSupport.get(game, "planeX"), planeY = (double) TestSupport.get(game, "planeY");
        TestSupport.set(game, "planeX", planeX * Math.cos(turn) - planeY * Math.sin(turn));
        TestSupport.set(game, "planeY", planeX * Math.sin(turn) + planeY * Math.cos(turn));
        TestSupport.set(game, "posX", x);
        TestSupport.set(game, "posY", y);
        TestSupport.set(game, "dirX", dirX);
        TestSupport.set(game, "dirY", dirY);
        Thread.sleep(100);
    }

    private static void hold(int code, long millis) throws Exception {
        TestSupport.key(game, code, true);
        Thread.sleep(millis);
        TestSupport.key(game, code, false);
        Thread.sleep(100);
    }

    private static int centre() {
        return TestSupport.screen(game).getRGB(400, 300) & 0xFFFFFF;
    }

    private static boolean hudShows(String flashlight) {
        return TestSupport.hudShows(TestSupport.screen(game), "WASD / ARROWS: Move   |   F: Flashlight (" + flashlight + ")",
                HUD_FONT, HUD_COLOR, 15, 580);
    }
}
