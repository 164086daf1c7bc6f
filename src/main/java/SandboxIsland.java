/*
 * A voxel sandbox game. It builds a random island of byte block ids, lets the player walk, jump,
 * break and place blocks, and draws the world with a software rasterizer into an int pixel array
 * that backs a BufferedImage. The loop thread repeats update (movement and collision), render
 * (clears pixels and zBuffer, draws each visible block face, then the HUD) and repaint, and
 * paintComponent copies the finished image to the panel. The Swing listeners set the key flags,
 * yaw, pitch and selectedBlock, and edit the world array, and the loop thread reads those same
 * fields. Block id 0 is air and 1 is water; every id above 1 counts as solid for collision and
 * raycasts.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SandboxIsland extends JPanel implements Runnable, KeyListener, MouseListener, MouseMotionListener {

    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private static final int WORLD_XZ = 64; 
    private static final int WORLD_Y = 24;  
    private static final int TEX_SIZE = 32;

    /**
     * Indexed [x][y][z] with y vertical; each entry is a block id that also indexes textures.
     */
    private final byte[][][] world = new byte[WORLD_XZ][WORLD_Y][WORLD_XZ];
    /**
     * Indexed by block id and stored row-major at TEX_SIZE per row; slot 0 is never loaded because
     * air is never drawn.
     */
    private final int[][] textures = new int[7][TEX_SIZE * TEX_SIZE];
    
    // Player Physics & Camera
    private double px = 32.5, py = 14.0, pz = 32.5;
    /**
     * Angles are in radians; vy is vertical speed in blocks per second, and pitch is clamped to
     * ±1.4 in mouseMoved.
     */
    private double vy = 0, yaw = 0, pitch = 0.2;
    private boolean onGround = false;
    /**
     * Held-key flags: keyPressed sets them, keyReleased clears them, and update reads them each
     * frame.
     */
    private boolean w, s, a, d, spaceJump;
    private byte selectedBlock = 4; 
    private boolean mouseLocked = false;
    /**
     * Stays null when Robot creation fails, and centerMouse then does nothing.
     */
    private Robot robot;
    private Cursor invisibleCursor;
    
    private long currentSeed;
    private final BufferedImage screen;
    /**
     * Shares memory with screen, so writes here show up in the image without a copy.
     */
    private final int[] pixels;
    /**
     * Per-pixel camera depth of the nearest face drawn so far, reset to 1000 at the start of each
     * frame.
     */
    private final double[] zBuffer; 

    public SandboxIsland() {
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        // Key events reach the panel only while it holds focus, which needs it to be focusable.
        setFocusable(true);
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        // getData returns the raster's live int array, one packed RGB int per pixel, in rows of
        // WIDTH.
        pixels = ((DataBufferInt) screen.getRaster().getDataBuffer()).getData();
        zBuffer = new double[pixels.length];

        // A new ARGB image starts fully transparent, so the cursor built from it draws nothing.
        BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImg, new Point(0, 0), "blank");

        // Any failure, such as running in a headless environment, is swallowed and leaves robot
        // null.
        try { robot = new Robot(); } catch (Exception ignored) {}

        loadAllTextures();
        generateIsland();
    }

    /**
     * Locking hides the cursor and warps the pointer to the panel centre, so mouseMoved can read
     * each movement as an offset from that centre.
     */
    private void setMouseLocked(boolean locked) {
        mouseLocked = locked;
        if (locked) {
            setCursor(invisibleCursor);
            centerMouse();
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void loadAllTextures() {
        loadTexture(1, new String[]{"water.jpeg", "water.jpg", "water.png"}, 0x2678D8); 
        loadTexture(2, new String[]{"sand.png", "sand.jpg", "sand.jpeg"}, 0xE6D28A);  
        loadTexture(3, new String[]{"grass.jpeg", "grass.png", "grass.jpg"}, 0x4BB04B);  
        loadTexture(4, new String[]{"wood.jpg", "wood.png", "wood.jpeg"}, 0x8F5A2B);  
        loadTexture(5, new String[]{"leaf.png", "leaf.jpg", "leaf.jpeg"}, 0x2D7A2D);  
        loadTexture(6, new String[]{"stone.png", "stone.jpg", "stone.jpeg"}, 0x80858A);  
    }

    /**
     * Tries each name in order, first as a classpath resource and then as a file in the working
     * directory, and stops at the first one that decodes. A loaded image is scaled to 32x32 and
     * copied into textures[id]. With no image, it fills the slot with noise seeded by id, so the
     * fallback looks the same on every run; factors from 0.85 to 1.15 are clamped to 1.0, so about
     * half the pixels keep the exact base colour.
     */
    private void loadTexture(int id, String[] names, int fallbackHex) {
        BufferedImage img = null;
        for (String name : names) {
            try (InputStream is = getClass().getResourceAsStream("/" + name)) {
                // ImageIO.read can return null for an unknown format, so the local file is tried
                // before giving up on this name.
                if (is != null) { img = ImageIO.read(is); if(img != null) {System.out.println("Loaded embedded texture: " + name); break;} }
            } catch (Exception ignored) {}
            
            File localFile = new File(name);
            if (localFile.exists() && localFile.isFile()) {
                try { img = ImageIO.read(localFile); if(img != null) {System.out.println("Loaded local texture: " + name); break;} } catch (Exception ignored) {}
            }
        }

        if (img != null) {
            BufferedImage scaled = new BufferedImage(TEX_SIZE, TEX_SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = scaled.createGraphics();
            g2d.drawImage(img, 0, 0, TEX_SIZE, TEX_SIZE, null);
            g2d.dispose();
            scaled.getRGB(0, 0, TEX_SIZE, TEX_SIZE, textures[id], 0, TEX_SIZE);
        } else {
            Random r = new Random(id * 777L);
            for (int i = 0; i < textures[id].length; i++) {
                double factor = 0.85 + r.nextDouble() * 0.3;
                textures[id][i] = shadeColor(fallbackHex, Math.min(1.0, factor));
            }
        }
    }

    /**
     * Smooth 2D value noise in [0,1]. It blends the hashed values of the four lattice corners
     * around (x,y) with the smoothstep weight 3t²−2t³; for example fx=0.5 gives sfx=0.5, an even
     * mix of v00 and v10.
     */
    private double valueNoise(double x, double y, long seed) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        double fx = x - x0;
        double fy = y - y0;
        double sfx = fx * fx * (3.0 - 2.0 * fx);
        double sfy = fy * fy * (3.0 - 2.0 * fy);
        double v00 = hash2D(x0, y0, seed);
        double v10 = hash2D(x0 + 1, y0, seed);
        double v01 = hash2D(x0, y0 + 1, seed);
        double v11 = hash2D(x0 + 1, y0 + 1, seed);
        double xTop = v00 + sfx * (v10 - v00);
        double xBot = v01 + sfx * (v11 - v01);
        return xTop + sfy * (xBot - xTop);
    }

    /**
     * Deterministic lattice value: long arithmetic wraps on overflow, and the low 16 bits of the
     * mixed hash are scaled to [0,1].
     */
    private double hash2D(int x, int y, long seed) {
        long h = x * 374761393L + y * 668265263L + seed * 1442695041L;
        h = (h ^ (h >> 13)) * 1274126177L;
        return ((h ^ (h >> 16)) & 0xFFFF) / 65535.0;
    }

    /**
     * Three octaves with weights 1, 0.45 and 0.2; dividing by their sum, 1.65, keeps the result in
     * [0,1], and the offset seeds keep the octaves uncorrelated.
     */
    private double fractalNoise(double x, double y, long seed) {
        double noise = 0;
        noise += 1.0 * valueNoise(x * 0.06, y * 0.06, seed);
        noise += 0.45 * valueNoise(x * 0.14, y * 0.14, seed + 101);
        noise += 0.20 * valueNoise(x * 0.30, y * 0.30, seed + 202);
        return noise / 1.65; 
    }

    /**
     * Each column's height is a dome that falls off linearly with distance from the centre,
     * perturbed by a noise warp and scaled by fractal noise. Example: at the centre with warp 0
     * and noise 0.5, dome=1 and height=(int)(6+6.5)=12; at distance 28 the dome is 0 and the
     * height is 0. Every call makes a new seed, and the player is moved back to the spawn column.
     */
    private synchronized void generateIsland() {
        Random rnd = new Random();
        currentSeed = rnd.nextInt(999999);
        // Emptied first, so air needs no write below and the leaves that a tree has already put
        // into a column filled after it stay.
        for (byte[][] plane : world) for (byte[] row : plane) Arrays.fill(row, (byte) 0);
        double centerX = WORLD_XZ / 2.0;
        double centerZ = WORLD_XZ / 2.0;
        int seaLevel = 4;

        for (int x = 0; x < WORLD_XZ; x++) {
            for (int z = 0; z < WORLD_XZ; z++) {
                // The warp lies in [−4,4] and shifts the coastline so the island is not a perfect
                // circle.
                double warp = (valueNoise(x * 0.08, z * 0.08, currentSeed + 55) - 0.5) * 8.0;
                double distNorm = (Math.hypot(x - centerX, z - centerZ) + warp) / 28.0; 
                double dome = Math.max(0, 1.0 - distNorm);
                int height = (int)(dome * (6.0 + fractalNoise(x, z, currentSeed) * 13.0));

                // Layering: a column of height 13 or more has stone on its top two cells, deeper
                // cells are stone, and the top three cells are sand when the column is at or below
                // seaLevel+1 and grass otherwise. Air above the terrain but at or below seaLevel
                // becomes water. Because y=0 always satisfies y<=height, every column has a block
                // at the bottom.
                for (int y = 0; y < WORLD_Y; y++) {
                    if (y <= height) {
                        if (height >= 13 && y >= height - 1) world[x][y][z] = 6; 
                        else if (y < height - 2) world[x][y][z] = 6; 
                        else if (height <= seaLevel + 1) world[x][y][z] = 2; 
                        else world[x][y][z] = 3; 
                    } else if (y <= seaLevel) {
                        world[x][y][z] = 1; 
                    }
                }

                double folliageNoise = valueNoise(x * 0.12, z * 0.12, currentSeed + 999);
                // Trees grow only on grass columns of height 6 to 11 in leafy noise regions, at a
                // 1 in 14 chance, and at least 3 cells from the edge so the 3x3 leaf layer stays
                // in bounds.
                if (height > seaLevel + 1 && height < 12 && folliageNoise > 0.52 && rnd.nextInt(14) == 0
                        && x > 2 && x < WORLD_XZ - 3 && z > 2 && z < WORLD_XZ - 3) {
                    int treeHeight = 2 + rnd.nextInt(2);
                    int trunkBase = height + 1;
                    // Ensures the trunk, the leaf layer and the single leaf on top all fit below
                    // WORLD_Y.
                    if (trunkBase + treeHeight + 2 < WORLD_Y) {
                        for (int th = 0; th < treeHeight; th++) world[x][trunkBase + th][z] = 4; 
                        int topY = trunkBase + treeHeight;
                        for (int dxL = -1; dxL <= 1; dxL++) {
                            for (int dzL = -1; dzL <= 1; dzL++) world[x + dxL][topY][z + dzL] = 5; 
                        }
                        world[x][topY + 1][z] = 5; 
                    }
                } 
                else if (height > seaLevel + 1 && rnd.nextInt(45) == 0 && height + 1 < WORLD_Y) {
                    world[x][height + 1][z] = 6; 
                }
            }
        }

        // Scans down the centre column for its highest solid block and puts the feet two cells
        // above it; if no block above 1 is found, startY stays WORLD_Y−2.
        int startX = 32, startZ = 32, startY = WORLD_Y - 2;
        for (int y = WORLD_Y - 1; y >= 0; y--) {
            if (world[startX][y][startZ] > 1) { startY = y + 2; break; }
        }
        px = startX + 0.5; py = startY; pz = startZ + 0.5; vy = 0;
    }

    // --- ENTITY MOVEMENT PHYSICS ---
    @Override
    public void run() {
        long lastTime = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            // Caps dt at 0.05 s, so after a stall one step moves at most 0.3 blocks horizontally,
            // and collision checks cannot be skipped past.
            double dt = Math.min(0.05, (now - lastTime) / 1_000_000_000.0);
            lastTime = now;
            update(dt);
            render();
            repaint();
            // The 16 ms sleep aims at about 60 frames per second on top of the frame's own cost.
            try { Thread.sleep(16); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Each held key adds a unit vector in x/z: W adds (sin yaw, cos yaw), the same heading
     * raycastBlock uses. The sum is normalised, so diagonals are not faster, and scaled to 6
     * blocks per second.
     */
    private synchronized void update(double dt) {
        double moveSpeed = 6.0 * dt;
        double moveX = 0, moveZ = 0;
        if (w) { moveX += Math.sin(yaw); moveZ += Math.cos(yaw); }
        if (s) { moveX -= Math.sin(yaw); moveZ -= Math.cos(yaw); }
        if (a) { moveX -= Math.cos(yaw); moveZ += Math.sin(yaw); }
        if (d) { moveX += Math.cos(yaw); moveZ -= Math.sin(yaw); }

        double len = Math.hypot(moveX, moveZ);
        if (len > 0) { moveX = moveX / len * moveSpeed; moveZ = moveZ / len * moveSpeed; }

        // Each axis is tested and applied on its own, so the player slides along a wall instead of
        // stopping dead.
        if (!collides(px + moveX, py, pz)) px += moveX;
        if (!collides(px, py, pz + moveZ)) pz += moveZ;

        // A jump speed of 7.4 against gravity of 18 reaches about 7.4²/(2·18) ≈ 1.5 blocks, enough
        // to climb onto one block.
        if (spaceJump && onGround) { vy = 7.4; onGround = false; }
        vy -= 18.0 * dt; 

        // Standing still, gravity pulls the feet into the floor every frame; the blocked move
        // zeroes vy and sets onGround again, which keeps jumping possible.
        if (!collides(px, py + vy * dt, pz)) { py += vy * dt; onGround = false; }
        else { if (vy < 0) onGround = true; vy = 0; }
    }

    /**
     * Samples 12 points: the four corners of a 0.56-wide square at the feet, mid-body and head
     * heights. Leaving the horizontal bounds counts as a hit, which acts as an invisible wall,
     * while cells above or below the world in y never do. Water is not solid. Example: nx=0.2 puts
     * the −r corner at −0.08, which floors to cell −1 and reports a collision.
     */
    private boolean collides(double nx, double ny, double nz) {
        double r = 0.28, h = 1.65; 
        for (double ox : new double[]{-r, r}) {
            for (double oz : new double[]{-r, r}) {
                for (double oy : new double[]{0, 0.8, h}) {
                    int bx = (int)Math.floor(nx + ox), by = (int)Math.floor(ny + oy), bz = (int)Math.floor(nz + oz);
                    if (bx < 0 || bz < 0 || bx >= WORLD_XZ || bz >= WORLD_XZ) return true;
                    if (by >= 0 && by < WORLD_Y && world[bx][by][bz] > 1) return true;
                }
            }
        }
        return false;
    }

    // --- 3D RENDERER ---
    private synchronized void render() {
        int skyBlue = 0x87C3F5;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = skyBlue;
            zBuffer[i] = 1000.0;
        }

        // The eye sits 1.5 above the feet, and raycastBlock uses the same height.
        double camY = py + 1.5;
        double cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        double cosP = Math.cos(pitch), sinP = Math.sin(pitch);
        
        // Projection scale in pixels
        double projectionScale = 520.0; 

        // Only blocks within 28 columns of the player are visited, since drawTexturedFace drops
        // anything with average depth above 26.
        int minX = Math.max(0, (int)px - 28), maxX = Math.min(WORLD_XZ - 1, (int)px + 28);
        int minZ = Math.max(0, (int)pz - 28), maxZ = Math.min(WORLD_XZ - 1, (int)pz + 28);

        for (int x = minX; x <= maxX; x++) {
            for (int y = 0; y < WORLD_Y; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    byte b = world[x][y][z];
                    if (b == 0) continue;
                    int[] tex = textures[b];

                    // A face is drawn only when its neighbour lets light through; faces are not
                    // sorted, and the zBuffer settles overlaps. The shade factors give fixed
                    // lighting: top 1.0, bottom 0.55, x sides 0.82, z sides 0.72.
                    if (isTransparent(x, y + 1, z, b)) drawTexturedFace(x, y, z, 0, tex, 1.0, camY, cosY, sinY, cosP, sinP, projectionScale);
                    if (isTransparent(x, y - 1, z, b)) drawTexturedFace(x, y, z, 1, tex, 0.55, camY, cosY, sinY, cosP, sinP, projectionScale);
                    if (isTransparent(x + 1, y, z, b)) drawTexturedFace(x, y, z, 2, tex, 0.82, camY, cosY, sinY, cosP, sinP, projectionScale);
                    if (isTransparent(x - 1, y, z, b)) drawTexturedFace(x, y, z, 3, tex, 0.82, camY, cosY, sinY, cosP, sinP, projectionScale);
                    if (isTransparent(x, y, z + 1, b)) drawTexturedFace(x, y, z, 4, tex, 0.72, camY, cosY, sinY, cosP, sinP, projectionScale);
                    if (isTransparent(x, y, z - 1, b)) drawTexturedFace(x, y, z, 5, tex, 0.72, camY, cosY, sinY, cosP, sinP, projectionScale);
                }
            }
        }

        // The HUD is drawn into the same image after the 3D pass, so it always sits on top.
        Graphics2D g2 = screen.createGraphics();
        
        // Crosshair
        g2.setColor(Color.WHITE);
        g2.drawLine(WIDTH/2 - 8, HEIGHT/2, WIDTH/2 + 8, HEIGHT/2);
        g2.drawLine(WIDTH/2, HEIGHT/2 - 8, WIDTH/2, HEIGHT/2 + 8);

        g2.setColor(new Color(0, 0, 0, 150));
        g2.fillRect(10, 10, 580, 55);
        g2.setColor(Color.WHITE);
        g2.setFont(new Font("Monospaced", Font.BOLD, 14));
        g2.drawString("SANDBOX ISLAND // Seed: " + currentSeed + " | Block: " + getBlockName(selectedBlock) + (mouseLocked ? "" : " [CLICK TO LOCK]"), 20, 30);
        g2.setFont(new Font("Monospaced", Font.PLAIN, 12));
        g2.drawString("WASD: Move | SPACE: Jump | L-Click: Break | R-Click: Place | 1-5: Block | R: New World", 20, 50);
        g2.dispose();
    }

    /**
     * Cells outside the world count as transparent, so faces on the world's edge are drawn. Water
     * counts as transparent next to any other block, so terrain under water is still drawn, but
     * two water cells hide the face they share.
     */
    private boolean isTransparent(int x, int y, int z, byte selfBlockId) {
        if (x < 0 || y < 0 || z < 0 || x >= WORLD_XZ || y >= WORLD_Y || z >= WORLD_XZ) return true;
        byte neighbor = world[x][y][z];
        if (neighbor == 0) return true;
        if (selfBlockId != 1 && neighbor == 1) return true;
        return false;
    }

    // --- FACE PROJECTION (projects a block face to the screen and fills it with its texture) ---
    private void drawTexturedFace(int x, int y, int z, int faceIndex, int[] tex, double shade, 
                                 double cy, double cosY, double sinY, double cosP, double sinP, double projectionScale) {
        // Corner order fixes the texture layout: corners 0,1,2,3 get (u,v) = (0,1), (1,1), (1,0),
        // (0,0) in the two triangle calls below.
        double[][] corners = new double[4][3];
        switch(faceIndex) {
            case 0 -> corners = new double[][]{{x,y+1,z}, {x+1,y+1,z}, {x+1,y+1,z+1}, {x,y+1,z+1}}; 
            case 1 -> corners = new double[][]{{x,y,z+1}, {x+1,y,z+1}, {x+1,y,z}, {x,y,z}}; 
            case 2 -> corners = new double[][]{{x+1,y,z}, {x+1,y,z+1}, {x+1,y+1,z+1}, {x+1,y+1,z}}; 
            case 3 -> corners = new double[][]{{x,y,z+1}, {x,y,z}, {x,y+1,z}, {x,y+1,z+1}}; 
            case 4 -> corners = new double[][]{{x+1,y,z+1}, {x,y,z+1}, {x,y+1,z+1}, {x+1,y+1,z+1}}; 
            case 5 -> corners = new double[][]{{x,y,z}, {x+1,y,z}, {x+1,y+1,z}, {x,y+1,z}}; 
        }

        double[] sx = new double[4];
        double[] sy = new double[4];
        double[] sz = new double[4];

        for (int i = 0; i < 4; i++) {
            double dx = corners[i][0] - px;
            double dy = corners[i][1] - cy;
            double dz = corners[i][2] - pz;

            // Moves the corner into camera space: first a rotation about the vertical axis by yaw,
            // then a tilt by pitch; rd is the depth along the view direction.
            double rx = dx * cosY - dz * sinY;
            double rz = dx * sinY + dz * cosY;
            double ry = dy * cosP - rz * sinP;
            double rd = dy * sinP + rz * cosP;

            if (rd <= 0.15) return; // Skip faces with a corner behind the near plane

            // Perspective divide: screen y grows downward, hence the minus.
            sx[i] = WIDTH / 2.0 + (rx * projectionScale) / rd;
            sy[i] = HEIGHT / 2.0 - (ry * projectionScale) / rd;
            sz[i] = rd;
        }

        // Screen bounding box of the face clamped to the window; a face entirely off one side
        // collapses to an empty box and is skipped below.
        int bX1 = Math.max(0, (int)Math.min(Math.min(sx[0], sx[1]), Math.min(sx[2], sx[3])));
        int bX2 = Math.min(WIDTH - 1, (int)Math.max(Math.max(sx[0], sx[1]), Math.max(sx[2], sx[3])));
        int bY1 = Math.max(0, (int)Math.min(Math.min(sy[0], sy[1]), Math.min(sy[2], sy[3])));
        int bY2 = Math.min(HEIGHT - 1, (int)Math.max(Math.max(sy[0], sy[1]), Math.max(sy[2], sy[3])));

        if (bX1 >= bX2 || bY1 >= bY2) return;

        double averageZ = (sz[0] + sz[1] + sz[2] + sz[3]) * 0.25;
        if (averageZ > 26.0) return; 

        // Fog rises linearly from 0 at depth 15 to 1 at depth 26; for example an average depth of
        // 20.5 gives 0.5.
        double fogIntensity = Math.max(0.0, Math.min(1.0, (averageZ - 15.0) / 11.0));

        // Fill the quad as two triangles
        fillTexturedTri(sx[0], sy[0], sz[0], 0.0, 1.0, sx[1], sy[1], sz[1], 1.0, 1.0, sx[2], sy[2], sz[2], 1.0, 0.0, tex, shade, fogIntensity, bX1, bX2, bY1, bY2);
        fillTexturedTri(sx[0], sy[0], sz[0], 0.0, 1.0, sx[2], sy[2], sz[2], 1.0, 0.0, sx[3], sy[3], sz[3], 0.0, 0.0, tex, shade, fogIntensity, bX1, bX2, bY1, bY2);
    }

    private void fillTexturedTri(double ax, double ay, double aw, double au, double av,
                                double bx, double by, double bw, double bu, double bv,
                                double cx, double cy, double cw, double cu, double cv,
                                int[] tex, double shade, double fog, int minX, int maxX, int minY, int maxY) {
        // Signed doubled area; because both barycentric weights are divided by it, either winding
        // fills correctly, so there is no backface culling.
        double area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (Math.abs(area) < 0.001) return;

        // Perspective-correct mapping: 1/w, u/w and v/w vary linearly in screen space, so they are
        // interpolated and then divided back per pixel.
        double iwA = 1.0 / aw, iwB = 1.0 / bw, iwC = 1.0 / cw;
        double uA = au * iwA, uB = bu * iwB, uC = cu * iwC;
        double vA = av * iwA, vB = bv * iwB, vC = cv * iwC;

        double invArea = 1.0 / area;

        // Each triangle scans the whole face bounding box and keeps only pixels whose three
        // barycentric weights are all non-negative.
        for (int y = minY; y <= maxY; y++) {
            int rowOffset = y * WIDTH;
            for (int x = minX; x <= maxX; x++) {
                double w0 = ((bx - x) * (cy - y) - (by - y) * (cx - x)) * invArea;
                double w1 = ((cx - x) * (ay - y) - (cy - y) * (ax - x)) * invArea;
                double w2 = 1.0 - w0 - w1;

                if (w0 >= 0 && w1 >= 0 && w2 >= 0) {
                    // pixelW recovers the camera depth at this pixel, and a face is drawn only
                    // where it is strictly nearer than what is already there.
                    double pixelW = 1.0 / (w0 * iwA + w1 * iwB + w2 * iwC);
                    int bufIdx = rowOffset + x;
                    if (pixelW < zBuffer[bufIdx]) {
                        zBuffer[bufIdx] = pixelW;
                        
                        double texU = (w0 * uA + w1 * uB + w2 * uC) * pixelW;
                        double texV = (w0 * vA + w1 * vB + w2 * vC) * pixelW;

                        // Clamping keeps edge pixels, where u or v reach exactly 1, inside the
                        // 32x32 texture.
                        int pu = Math.max(0, Math.min(TEX_SIZE - 1, (int)(texU * TEX_SIZE)));
                        int pv = Math.max(0, Math.min(TEX_SIZE - 1, (int)(texV * TEX_SIZE)));
                        int baseColor = tex[pv * TEX_SIZE + pu];

                        // Standard RGB Shading
                        int rb = (baseColor >> 16) & 0xFF;
                        int gb = (baseColor >> 8) & 0xFF;
                        int bb = baseColor & 0xFF;

                        // Add Fog Tone
                        rb = (int)(rb * shade * (1.0 - fog) + 135 * fog);
                        gb = (int)(gb * shade * (1.0 - fog) + 195 * fog);
                        bb = (int)(bb * shade * (1.0 - fog) + 245 * fog);

                        pixels[bufIdx] = (rb << 16) | (gb << 8) | bb;
                    }
                }
            }
        }
    }

    /**
     * Names the ids that keys 1–5 can select; any other id shows as "Block".
     */
    private String getBlockName(byte b) {
        return switch(b) {
            case 2 -> "Sand"; case 3 -> "Grass"; case 4 -> "Wood";
            case 5 -> "Leaves"; case 6 -> "Stone"; default -> "Block";
        };
    }

    /**
     * Scales each RGB channel by factor and truncates; loadTexture calls it only with factors from
     * 0.85 to 1.0.
     */
    private int shadeColor(int col, double factor) {
        int rb = (col >> 16) & 0xFF; int gb = (col >> 8) & 0xFF; int bb = col & 0xFF;
        return ((int)(rb * factor) << 16) | ((int)(gb * factor) << 8) | (int)(bb * factor);
    }

    /**
     * Marches from the eye in 0.05 steps for up to 6 units (120 steps) along the view direction,
     * checking the cell at each step. Breaking clears the first solid cell reached; placing writes
     * selectedBlock into the last non-solid cell crossed before it, which can be a water cell,
     * unless the player's box reaches that cell. Leaving the world ends the march with no change.
     */
    private void raycastBlock(boolean place) {
        double stepX = Math.sin(yaw) * Math.cos(pitch);
        double stepY = Math.sin(pitch);
        double stepZ = Math.cos(yaw) * Math.cos(pitch);
        double testX = px, testY = py + 1.5, testZ = pz;
        // Starts as the eye's own cell, so a block hit on the first step is placed there.
        int lastGx = (int)Math.floor(testX), lastGy = (int)Math.floor(testY), lastGz = (int)Math.floor(testZ);
        double reach = 6.0, step = 0.05;

        for (double dist = 0; dist < reach; dist += step) {
            testX += stepX * step; testY += stepY * step; testZ += stepZ * step;
            int gx = (int)Math.floor(testX), gy = (int)Math.floor(testY), gz = (int)Math.floor(testZ);
            if (gx < 0 || gy < 0 || gz < 0 || gx >= WORLD_XZ || gy >= WORLD_Y || gz >= WORLD_XZ) break;
            if (world[gx][gy][gz] > 1) {
                if (place) {
                    // The cells that collides samples for the player's box are left alone, so a
                    // placed block cannot shut the player in.
                    boolean inPlayer = Math.floor(px - 0.28) <= lastGx && lastGx <= Math.floor(px + 0.28) && Math.floor(pz - 0.28) <= lastGz && lastGz <= Math.floor(pz + 0.28)
                            && Math.floor(py) <= lastGy && lastGy <= Math.floor(py + 1.65);
                    if (!inPlayer && lastGx >= 0 && lastGy >= 0 && lastGz >= 0 && lastGx < WORLD_XZ && lastGy < WORLD_Y && lastGz < WORLD_XZ) world[lastGx][lastGy][lastGz] = selectedBlock;
                } else world[gx][gy][gz] = 0;
                return;
            }
            lastGx = gx; lastGy = gy; lastGz = gz;
        }
    }

    @Override protected void paintComponent(Graphics g) { super.paintComponent(g); g.drawImage(screen, 0, 0, null); }
    @Override public void mousePressed(MouseEvent e) {
        // While unlocked, a click only locks the mouse and edits no block.
        if (!mouseLocked) setMouseLocked(true);
        else if (SwingUtilities.isLeftMouseButton(e)) raycastBlock(false);
        else if (SwingUtilities.isRightMouseButton(e)) raycastBlock(true);
    }
    /**
     * Reads the pointer offset from the panel centre at 0.003 radians per pixel, then warps the
     * pointer back. The event caused by that warp has zero offset, so it changes nothing.
     */
    @Override public void mouseMoved(MouseEvent e) {
        if (!mouseLocked || !isShowing()) return;
        Point center = new Point(WIDTH / 2, HEIGHT / 2);
        
        int dx = e.getX() - center.x;
        int dy = e.getY() - center.y;
        
        if (dx != 0 || dy != 0) {
            yaw += dx * 0.003;
            pitch = Math.max(-1.4, Math.min(1.4, pitch - dy * 0.003));
            centerMouse();
        }
    }
    /**
     * getLocationOnScreen turns the panel centre into the screen coordinates Robot needs, and it
     * requires the panel to be showing.
     */
    private void centerMouse() { if (robot != null && isShowing()) { Point loc = getLocationOnScreen(); robot.mouseMove(loc.x + WIDTH / 2, loc.y + HEIGHT / 2); } }
    @Override public void keyPressed(KeyEvent e) {
        int k = e.getKeyCode();
        if (k == KeyEvent.VK_W) w = true;
        if (k == KeyEvent.VK_S) s = true;
        if (k == KeyEvent.VK_A) a = true;
        if (k == KeyEvent.VK_D) d = true;
        if (k == KeyEvent.VK_SPACE) spaceJump = true;
        if (k == KeyEvent.VK_ESCAPE) setMouseLocked(false);
        // Keys 1–5 map to ids 2–6, so water and air cannot be placed.
        if (k == KeyEvent.VK_1) selectedBlock = 2;
        if (k == KeyEvent.VK_2) selectedBlock = 3;
        if (k == KeyEvent.VK_3) selectedBlock = 4;
        if (k == KeyEvent.VK_4) selectedBlock = 5;
        if (k == KeyEvent.VK_5) selectedBlock = 6;
        // Rebuilds the world on the event thread between the loop thread's frames, and moves the
        // player to the new spawn point.
        if (k == KeyEvent.VK_R) generateIsland();
    }
    @Override public void keyReleased(KeyEvent e) {
        int k = e.getKeyCode();
        if (k == KeyEvent.VK_W) w = false; if (k == KeyEvent.VK_S) s = false;
        if (k == KeyEvent.VK_A) a = false; if (k == KeyEvent.VK_D) d = false;
        if (k == KeyEvent.VK_SPACE) spaceJump = false;
    }
    /**
     * Looking around keeps working while a button is held.
     */
    @Override public void mouseDragged(MouseEvent e) { mouseMoved(e); }
    @Override public void keyTyped(KeyEvent e) {}
    @Override public void mouseClicked(MouseEvent e) {} @Override public void mouseReleased(MouseEvent e) {}
    @Override public void mouseEntered(MouseEvent e) {} @Override public void mouseExited(MouseEvent e) {}

    public static void main(String[] args) {
        JFrame frame = new JFrame("Sandbox Island 3D");
        SandboxIsland game = new SandboxIsland();
        // pack sizes the frame to the panel's 800x600 preferred size before the non-resizable
        // frame is shown.
        frame.add(game); frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false); frame.setLocationRelativeTo(null); frame.setVisible(true);
        // The game loop runs on its own thread, apart from the Swing event thread.
        new Thread(game).start();
    }
}
