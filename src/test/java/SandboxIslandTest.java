/*
 * SandboxIsland: the start and the mouse lock through the window and loop thread that main opens;
 * walking, editing, keys and textures on a panel of its own whose update and render are called
 * here, frame by frame, on a flat world of stone up to y = 5.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Only the start test is ordered, so it reads the spawn before other tests lock the mouse and turn
 * the view of the shown panel.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SandboxIslandTest {

    private static final Font TITLE_FONT = new Font("Monospaced", Font.BOLD, 14);
    /**
     * Block codes as the tests use them: 0 is air, 1 sea, and keys 1 to 5 select 2 to 6, sand to
     * stone.
     */
    private static final int STONE = 6;
    private static JFrame frame;
    /**
     * The panel main shows, with its loop running. Most tests instead build a panel of their own
     * with flatWorld.
     */
    private static SandboxIsland shown;

    @BeforeAll
    static void start() throws Exception {
        SandboxIsland.main(new String[0]);
        frame = (JFrame) TestSupport.frame("Sandbox Island 3D");
        shown = (SandboxIsland) frame.getContentPane().getComponent(0);
    }

    @AfterAll
    static void close() {
        frame.dispose();
    }

    @Test
    @Order(1)
    void startGeneratesAnIslandAndStandsThePlayerOnTheSpawnColumn() throws Exception {
        long seed = (long) TestSupport.get(shown, "currentSeed");
        // The seed lies in 0 to 999998.
        assertTrue(seed >= 0 && seed < 999999);
        // Spawn is the centre of column (32, 32).
        assertEquals(32.5, TestSupport.get(shown, "px"));
        assertEquals(32.5, TestSupport.get(shown, "pz"));
        int top = top(world(shown));
        // Spawned two cells above the column's top block, the player falls onto it.
        assertTrue(TestSupport.eventually(() -> {
            // Standing on the top block at height top, the feet are at top + 1, so the difference
            // must be under 0.05.
            double feet = (double) TestSupport.get(shown, "py") - (top + 1);
            return (boolean) TestSupport.get(shown, "onGround") && feet >= 0 && feet < 0.05;
        }));
        // From a high spawn the island can fall away below the view, so look down at the ground.
        TestSupport.set(shown, "pitch", -1.2);
        assertTrue(TestSupport.eventually(() -> {
            BufferedImage shot = TestSupport.screen(shown);
            int drawn = 0;
            // Counts pixels in the lower half that are not the sky colour; more than half of 800 *
            // 300 = 240000 must be drawn.
            for (int y = 300; y < 600; y++) for (int x = 0; x < 800; x++) if ((shot.getRGB(x, y) & 0xFFFFFF) != 0x87C3F5) drawn++;
            // The HUD check leaves room after the text, so the locked line without the tag fails
            // here and the unlocked line passes.
            return drawn > 800 * 300 / 2 && (shot.getRGB(400, 300) & 0xFFFFFF) == 0xFFFFFF
                    && TestSupport.hudShows(shot, "SANDBOX ISLAND // Seed: " + seed + " | Block: Wood [CLICK TO LOCK]", TITLE_FONT, Color.WHITE, 20, 30)
                    && TestSupport.hudShows(shot, "WASD: Move | SPACE: Jump | L-Click: Break | R-Click: Place | 1-5: Block | R: New World",
                            new Font("Monospaced", Font.PLAIN, 12), Color.WHITE, 20, 50);
        }));
    }

    @Test
    void clickLocksTheMouseToTurnTheViewAndEscapeUnlocks() throws Exception {
        // The first click on an unlocked panel only locks the mouse, so the solid count must not
        // change.
        int blocks = solid(world(shown));
        click(shown, MouseEvent.BUTTON1);
        assertTrue((boolean) TestSupport.get(shown, "mouseLocked"));
        assertEquals(blocks, solid(world(shown)), "the locking click edits no block");
        long seed = (long) TestSupport.get(shown, "currentSeed");
        // Once locked, the title drops the lock tag; a line that still had it would fail the room
        // check.
        assertTrue(TestSupport.eventually(() -> TestSupport.hudShows(TestSupport.screen(shown),
                "SANDBOX ISLAND // Seed: " + seed + " | Block: Wood", TITLE_FONT, Color.WHITE, 20, 30)));

        // Each turn is read within one event-thread task, so no real pointer event comes between.
        TestSupport.onEdt(() -> {
            double yaw = (double) TestSupport.get(shown, "yaw"), pitch = (double) TestSupport.get(shown, "pitch");
            // Turns are measured from the centre (400, 300). Here dx = 100 and dy = -50 give yaw +
            // 0.3 and pitch + 0.15, 0.003 per pixel, with up raising the pitch.
            move(shown, 500, 250);
            assertEquals(yaw + 0.3, (double) TestSupport.get(shown, "yaw"), 1e-9);
            assertEquals(pitch + 0.15, (double) TestSupport.get(shown, "pitch"), 1e-9);
            // 2000 pixels at 0.003 is 6 radians, so the pitch is held at -1.4 and then at 1.4.
            move(shown, 400, 300 + 2000);
            assertEquals(-1.4, TestSupport.get(shown, "pitch"));
            move(shown, 400, 300 - 2000);
            assertEquals(1.4, TestSupport.get(shown, "pitch"));
        });

        TestSupport.key(shown, KeyEvent.VK_ESCAPE, true);
        assertTrue(!(boolean) TestSupport.get(shown, "mouseLocked"));
        TestSupport.onEdt(() -> {
            double yaw = (double) TestSupport.get(shown, "yaw");
            // Same offset as before, now with no effect on yaw.
            move(shown, 500, 250);
            assertEquals(yaw, (double) TestSupport.get(shown, "yaw"), 1e-9, "unlocked, the mouse does not turn");
        });
    }

    @Test
    void walkingCollidesJumpingNeedsTheGroundAndGravityPullsDown() throws Exception {
        SandboxIsland game = flatWorld();
        byte[][][] world = world(game);
        // Two layers of stone, at y = 6 and 7, form a wall along z = 38 across every x.
        for (int x = 0; x < 64; x++) { world[x][6][38] = STONE; world[x][7][38] = STONE; }
        TestSupport.set(game, "py", 12.0);
        // 60 frames of 0.02 s give 1.2 s of fall from 12 down to the floor top at 6.
        frames(game, 60);
        assertTrue((boolean) TestSupport.get(game, "onGround"));
        assertEquals(6.0, (double) TestSupport.get(game, "py"), 0.02);

        // W walks along yaw 0, +z, at 6 blocks a second, until the wall at z = 38 stops the body.
        TestSupport.key(game, KeyEvent.VK_W, true);
        frames(game, 25);
        // 25 frames are 0.5 s; at 6 blocks a second that is 3 blocks, from 32.5 to 35.5.
        assertEquals(35.5, (double) TestSupport.get(game, "pz"), 0.01);
        frames(game, 50);
        TestSupport.key(game, KeyEvent.VK_W, false);
        // 50 more frames would carry the body to 41.5, but it stops 0.28 short of the wall's face.
        // x stays exactly 32.5, since yaw 0 moves only z.
        assertEquals(38 - 0.28, (double) TestSupport.get(game, "pz"), 0.13);
        assertEquals(32.5, TestSupport.get(game, "px"));
        // A walks to -x, up to the world's edge.
        TestSupport.set(game, "px", 2.0);
        TestSupport.key(game, KeyEvent.VK_A, true);
        frames(game, 50);
        TestSupport.key(game, KeyEvent.VK_A, false);
        // From 2.0, one second would reach -4; instead the body stops 0.28 from the edge at x = 0.
        assertEquals(0.28, (double) TestSupport.get(game, "px"), 0.13);

        // Held Space jumps once from the ground: in the air the speed only falls.
        TestSupport.key(game, KeyEvent.VK_SPACE, true);
        frames(game, 1);
        // Peak starts at the standing height of 6.
        double vy = (double) TestSupport.get(game, "vy"), peak = 6;
        for (int i = 0; i < 35; i++) {
            frames(game, 1);
            // Speed falls strictly on every one of these 35 frames, so with Space still held no
            // second jump happens.
            assertTrue((double) TestSupport.get(game, "vy") < vy);
            vy = (double) TestSupport.get(game, "vy");
            peak = Math.max(peak, (double) TestSupport.get(game, "py"));
        }
        TestSupport.key(game, KeyEvent.VK_SPACE, false);
        // The jump rises about 1.5 blocks above the floor.
        assertEquals(7.5, peak, 0.2);
        frames(game, 30);
        assertTrue((boolean) TestSupport.get(game, "onGround"));
        assertEquals(6.0, (double) TestSupport.get(game, "py"), 0.02);
    }

    @Test
    void lockedClicksBreakAndPlaceTheBlockInViewWithinReach() throws Exception {
        SandboxIsland game = flatWorld();
        byte[][][] world = world(game);
        int blocks = solid(world);
        click(game, MouseEvent.BUTTON1);
        // Being unlocked, this new panel takes the first click as the lock.
        assertEquals(blocks, solid(world));

        // Looking down 0.55 the view meets the floor in cell (32, 5, 34), entering it from above.
        TestSupport.set(game, "pitch", -0.55);
        click(game, MouseEvent.BUTTON1);
        assertEquals(0, world[32][5][34]);
        assertEquals(blocks - 1, solid(world));
        // The broken block is put back so the next click has the same floor face to place against.
        world[32][5][34] = STONE;
        TestSupport.key(game, KeyEvent.VK_1, true);
        click(game, MouseEvent.BUTTON3);
        // Key 1 chooses sand, code 2, which goes in the cell above the face hit, y = 6.
        assertEquals(2, world[32][6][34]);
        assertEquals(blocks + 1, solid(world));

        // Looking straight down, the cell above the floor is the player's own, so nothing is placed.
        world[32][6][34] = 0;
        TestSupport.set(game, "pitch", -1.4);
        click(game, MouseEvent.BUTTON3);
        // An unchanged count shows that no block was added anywhere.
        assertEquals(blocks, solid(world));

        // Looking down 0.2 the floor is 7.4 away, out of the reach of 6.
        TestSupport.set(game, "pitch", -0.2);
        click(game, MouseEvent.BUTTON1);
        click(game, MouseEvent.BUTTON3);
        // Neither click, break or place, changes any block.
        assertEquals(blocks, solid(world));
    }

    @Test
    void numberKeysChooseTheBlockNamedOnTheHud() throws Exception {
        SandboxIsland game = flatWorld();
        String[] names = {"Sand", "Grass", "Wood", "Leaves", "Stone"};
        for (int i = 0; i < 5; i++) {
            TestSupport.key(game, KeyEvent.VK_1 + i, true);
            // Key 1 + i selects block i + 2.
            assertEquals((byte) (i + 2), TestSupport.get(game, "selectedBlock"));
            // This panel has no loop of its own, so render is called to refresh the image before
            // reading the HUD.
            TestSupport.call(game, "render");
            assertTrue(TestSupport.hudShows(TestSupport.screen(game), "SANDBOX ISLAND // Seed: " + TestSupport.get(game, "currentSeed")
                    + " | Block: " + names[i] + " [CLICK TO LOCK]", TITLE_FONT, Color.WHITE, 20, 30));
        }
    }

    @Test
    void rBuildsANewIslandAndReturnsThePlayerToTheSpawnColumn() throws Exception {
        SandboxIsland game = flatWorld();
        // A seed of -1, outside the range, shows that R picks a new one.
        TestSupport.set(game, "currentSeed", -1L);
        TestSupport.set(game, "px", 5.0);
        TestSupport.set(game, "vy", -3.0);
        // A leaf high in the corner, written into the old world, must be gone after the rebuild.
        world(game)[0][23][0] = 5;
        TestSupport.key(game, KeyEvent.VK_R, true);
        long seed = (long) TestSupport.get(game, "currentSeed");
        assertTrue(seed >= 0 && seed < 999999);
        // The world is read again after R.
        byte[][][] world = world(game);
        assertEquals(1, world[0][1][0], "sea off the island's corner");
        assertEquals(0, world[0][23][0], "no leaf of the old world stays");
        // A trunk, a leaf, a leaf and air above marks a tree's leaf layer, which stays whole.
        for (int x = 1; x < 63; x++) for (int y = 1; y < 22; y++) for (int z = 1; z < 63; z++) {
            if (world[x][y - 1][z] != 4 || world[x][y][z] != 5 || world[x][y + 1][z] != 5 || world[x][y + 2][z] != 0) continue;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) assertTrue(world[x + dx][y][z + dz] != 0);
        }
        assertEquals(32.5, TestSupport.get(game, "px"));
        assertEquals(32.5, TestSupport.get(game, "pz"));
        // Spawn puts the feet two above the column's top block, and the fall speed is reset to 0.
        assertEquals(top(world) + 2.0, TestSupport.get(game, "py"));
        assertEquals(0.0, TestSupport.get(game, "vy"));
    }

    @Test
    void textureImagesReplaceTheFallbackFromFileOrClasspath() throws Exception {
        SandboxIsland game = flatWorld();
        // The outer array is read once; loadTexture's results are then read through textures[2]
        // after each call.
        int[][] textures = (int[][]) TestSupport.get(game, "textures");
        String[] sand = {"sand.png", "sand.jpg", "sand.jpeg"};
        File file = new File("sand.png");
        // sand.jpg sits at the root of the test classpath. It holds PNG data, as writeImage always
        // writes PNG.
        File resource = new File(new File(SandboxIslandTest.class.getResource("/").toURI()), "sand.jpg");
        try {
            TestSupport.writeImage(file, 0x336699);
            TestSupport.call(game, "loadTexture", 2, sand, 0xE6D28A);
            for (int texel : textures[2]) assertEquals(0x336699, texel & 0xFFFFFF);
            // Deleting the working-directory file leaves only the classpath copy to load.
            assertTrue(file.delete());
            TestSupport.writeImage(resource, 0x996633);
            TestSupport.call(game, "loadTexture", 2, sand, 0xE6D28A);
            for (int texel : textures[2]) assertEquals(0x996633, texel & 0xFFFFFF);
        } finally {
            file.delete();
            resource.delete();
        }
        // The fallback: the base colour with each channel scaled by 0.85 to 1.
        TestSupport.call(game, "loadTexture", 2, sand, 0xE6D28A);
        for (int texel : textures[2]) {
            for (int shift = 0; shift <= 16; shift += 8) {
                int channel = (texel >> shift) & 0xFF, base = (0xE6D28A >> shift) & 0xFF;
                // For red, base 230 gives channels from (int) 195.5 = 195 up to 230.
                assertTrue(channel <= base && channel >= (int) (base * 0.85));
            }
        }
    }

    private static SandboxIsland flatWorld() {
        // A panel built here shows no window, and only the calls made by the tests move it.
        SandboxIsland game = new SandboxIsland();
        byte[][][] world = world(game);
        // Stone fills y 0 to 5 and air fills y 6 to 23, so a player standing on the floor has py =
        // 6.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 24; y++) for (int z = 0; z < 64; z++) world[x][y][z] = (byte) (y <= 5 ? STONE : 0);
        TestSupport.set(game, "px", 32.5);
        TestSupport.set(game, "py", 6.0);
        TestSupport.set(game, "pz", 32.5);
        TestSupport.set(game, "yaw", 0.0);
        TestSupport.set(game, "pitch", 0.0);
        return game;
    }

    private static byte[][][] world(SandboxIsland game) {
        return (byte[][][]) TestSupport.get(game, "world");
    }

    private static int top(byte[][][] world) {
        int y = 23;
        while (world[32][y][32] <= 1) y--;
        return y;
    }

    private static int solid(byte[][][] world) {
        int n = 0;
        // Only codes above 1 count, so air and sea are left out.
        for (byte[][] plane : world) for (byte[] row : plane) for (byte b : row) if (b > 1) n++;
        return n;
    }

    private static void frames(SandboxIsland game, int count) throws Exception {
        // Each frame advances 0.02 s, so 50 frames are one second.
        for (int i = 0; i < count; i++) TestSupport.call(game, "update", 0.02);
    }

    private static void click(SandboxIsland game, int button) throws Exception {
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        // A press at the screen centre, with the button's mask set and no release.
        TestSupport.onEdt(() -> game.mousePressed(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, 0, mask, 400, 300, 1, false, button)));
    }

    /**
     * Called on the event thread, where the game's mouse handlers run.
     */
    private static void move(SandboxIsland game, int x, int y) {
        // No button is held during the move.
        game.mouseMoved(new MouseEvent(game, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
    }
}
