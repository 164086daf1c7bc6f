/*
 * Renders a first-person view of a fixed 16x16 grid maze by casting one ray per screen column and
 * drawing a shaded, textured vertical wall strip for each column. The constructor prepares the
 * pixel buffer and loads a 64x64 wall texture, then starts a thread that loops update, render and
 * repaint about every 16 ms. The key listeners set movement flags that update reads to move or
 * turn the player. render writes straight into the int array behind the off-screen image, and
 * paint copies that image to the frame. Position, direction and camera-plane fields are shared
 * between update and render.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Aerospace extends JFrame implements Runnable, KeyListener {

    // UI & State
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private static final int TEX_SIZE = 64;
    private final BufferedImage screen;
    private final int[] screenPixels;
    /**
     * Row-major texels indexed texY * TEX_SIZE + texX; TEX_SIZE must stay a power of two because
     * render wraps texY with a bit mask.
     */
    private int[] wallTex = new int[TEX_SIZE * TEX_SIZE];

    // Map: 2 = Flat-coloured walls, 1 = Textured walls, 0 = Floor
    private final int[][] map = {
        {2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2}, // Top border (Level edge)
        {2,0,0,0,0,0,1,0,0,0,0,0,0,0,0,2},
        {2,0,1,1,0,0,1,0,1,1,1,0,1,1,0,2},
        {2,0,1,0,0,0,0,0,0,0,1,0,0,1,0,2},
        {2,0,1,0,1,1,1,1,0,0,1,1,0,1,0,2},
        {2,0,0,0,0,0,0,1,0,0,0,0,0,0,0,2},
        {2,1,1,0,1,0,0,1,0,2,2,2,0,1,1,2},
        {2,0,0,0,1,0,0,0,0,2,0,0,0,0,0,2},
        {2,0,1,1,1,0,1,1,0,2,0,2,2,2,0,2},
        {2,0,0,0,0,0,1,0,0,0,0,0,0,2,0,2},
        {2,0,1,0,1,0,1,0,1,1,1,1,0,2,0,2},
        {2,0,1,0,1,0,0,0,0,0,0,1,0,0,0,2},
        {2,0,1,0,1,1,1,0,1,0,0,1,1,1,0,2},
        {2,0,0,0,0,0,0,0,1,0,0,0,0,0,0,2},
        {2,0,1,1,1,0,1,0,0,0,1,1,0,0,0,2},
        {2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2}
    };

    // Player
    private double posX = 1.5, posY = 1.5;
    /**
     * Unit facing vector; update rotates it together with the camera plane.
     */
    private double dirX = 1.0, dirY = 0.0;
    /**
     * Kept perpendicular to dir; its length against dir's length sets the field of view, and 0.66
     * against 1 gives about 66 degrees.
     */
    private double planeX = 0.0, planeY = -0.66; 

    // Inputs
    private boolean forward, backward, left, right;
    /**
     * Changes how far render's light reaches and turns on dimming toward the screen edges.
     */
    private boolean flashlightOn = true; // Toggle this with 'F'

    public Aerospace() {
        setTitle("AEROSPACE // SECTOR 0");
        setSize(WIDTH, HEIGHT);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);
        setLocationRelativeTo(null);
        addKeyListener(this);

        screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        // This is the image's live backing array, so writes in render change the image without
        // setRGB; the cast holds because the image is TYPE_INT_RGB.
        screenPixels = ((DataBufferInt) screen.getRaster().getDataBuffer()).getData();

        // Must finish before the thread starts, since render reads wallTex on its first frame.
        loadWallTexture();
        setVisible(true);
        new Thread(this).start();
    }

    /**
     * Tries the names in order and keeps the first file ImageIO can decode; it is scaled into
     * 64x64 and copied into wallTex, otherwise wallTex is filled with one fallback colour.
     */
    private void loadWallTexture() {
        String[] searchNames = {
            "backrooms", 
            "backrooms.png",
            "backrooms.jpg",
            "backrooms.jpeg",
            "backrooms.bmp"
        };

        BufferedImage srcImg = null;

        // Auto-hunting for the file without needing arguments
        for (String name : searchNames) {
            File f = new File(name);
            if (f.exists() && f.isFile()) {
                try {
                    // read returns null when no reader handles the format, so the loop moves on to
                    // the next name just as it does after an exception.
                    srcImg = ImageIO.read(f);
                    if (srcImg != null) {
                        System.out.println("Loaded texture: " + name);
                        break; 
                    }
                } catch (Exception e) { /* Ignore unreadable files */ }
            }
        }

        if (srcImg != null) {
            // Resize to 64x64
            BufferedImage scaled = new BufferedImage(TEX_SIZE, TEX_SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(srcImg, 0, 0, TEX_SIZE, TEX_SIZE, null);
            g.dispose();
            // Copies packed ARGB ints row by row with scansize TEX_SIZE; render masks out each
            // channel, so the alpha byte is ignored.
            scaled.getRGB(0, 0, TEX_SIZE, TEX_SIZE, wallTex, 0, TEX_SIZE);
        } else {
            System.out.println("WARNING: Could not find 'backrooms' file. Using fallback yellow.");
            for (int i = 0; i < wallTex.length; i++) wallTex[i] = 0xCDBE5F; // Classic Yellow
        }
    }

    @Override
    public void run() {
        long lastTime = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            // Seconds since the last frame, about 0.016 to 0.02 with the 16 ms sleep, so movement
            // speed does not depend on frame rate.
            double elapsed = (now - lastTime) / 1_000_000_000.0;
            lastTime = now;

            update(elapsed);
            render();
            repaint();

            try { Thread.sleep(16); } catch (InterruptedException e) {}
        }
    }

    private void update(double dt) {
        // Speeds are per second: at dt 0.016 a step is 0.056 cells and a turn 0.035 radians.
        double moveDist = 3.5 * dt;
        double turnAngle = 2.2 * dt;

        // Independent X and Y axis collision (allows sliding along walls)
        if (forward) {
            // The map is indexed map[x][y]; each axis is tested on its own, so a move blocked in X
            // can still slide in Y. The border ring keeps indices in range while a step stays
            // under one cell.
            if (map[(int)(posX + dirX * moveDist)][(int)posY] == 0) posX += dirX * moveDist;
            if (map[(int)posX][(int)(posY + dirY * moveDist)] == 0) posY += dirY * moveDist;
        }
        if (backward) {
            if (map[(int)(posX - dirX * moveDist)][(int)posY] == 0) posX -= dirX * moveDist;
            if (map[(int)posX][(int)(posY - dirY * moveDist)] == 0) posY -= dirY * moveDist;
        }
        if (right) {
            // Standard 2D rotation; dirX is saved because it is overwritten before dirY uses it,
            // and the plane is turned by the same angle so the view width stays constant.
            double oldDirX = dirX;
            dirX = dirX * Math.cos(-turnAngle) - dirY * Math.sin(-turnAngle);
            dirY = oldDirX * Math.sin(-turnAngle) + dirY * Math.cos(-turnAngle);
            double oldPlaneX = planeX;
            planeX = planeX * Math.cos(-turnAngle) - planeY * Math.sin(-turnAngle);
            planeY = oldPlaneX * Math.sin(-turnAngle) + planeY * Math.cos(-turnAngle);
        }
        if (left) {
            double oldDirX = dirX;
            dirX = dirX * Math.cos(turnAngle) - dirY * Math.sin(turnAngle);
            dirY = oldDirX * Math.sin(turnAngle) + dirY * Math.cos(turnAngle);
            double oldPlaneX = planeX;
            planeX = planeX * Math.cos(turnAngle) - planeY * Math.sin(turnAngle);
            planeY = oldPlaneX * Math.sin(turnAngle) + planeY * Math.cos(turnAngle);
        }
    }

    private void render() {
        int floorCol = 0x161614; // Lower half of the screen
        int ceilCol = 0x262216;  // Upper half of the screen

        // Fill the two screen halves
        for (int y = 0; y < HEIGHT / 2; y++) {
            // Overwrites the whole previous frame before the wall strips are drawn over it.
            for (int x = 0; x < WIDTH; x++) screenPixels[y * WIDTH + x] = ceilCol;
        }
        for (int y = HEIGHT / 2; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) screenPixels[y * WIDTH + x] = floorCol;
        }

        // Raycasting Phase
        for (int x = 0; x < WIDTH; x++) {
            // Runs from -1 at the left column through 0 at x = 400 to 0.9975 at x = 799, spreading
            // the rays across the camera plane.
            double cameraX = 2 * x / (double) WIDTH - 1;
            double rayDirX = dirX + planeX * cameraX;
            double rayDirY = dirY + planeY * cameraX;

            int mapX = (int) posX;
            int mapY = (int) posY;

            // Ray length between successive X (or Y) gridlines; 1e30 for an axis-parallel ray
            // means that axis is never the nearer one.
            double deltaDistX = (rayDirX == 0) ? 1e30 : Math.abs(1 / rayDirX);
            double deltaDistY = (rayDirY == 0) ? 1e30 : Math.abs(1 / rayDirY);

            int hit = 0;
            int side = 0;
            int stepX, stepY;
            double sideDistX, sideDistY;

            // Distance from the player to the first gridline, e.g. posX 1.5 with deltaDistX 1
            // gives 0.5 either way.
            if (rayDirX < 0) { stepX = -1; sideDistX = (posX - mapX) * deltaDistX; } 
            else { stepX = 1; sideDistX = (mapX + 1.0 - posX) * deltaDistX; }
            
            if (rayDirY < 0) { stepY = -1; sideDistY = (posY - mapY) * deltaDistY; } 
            else { stepY = 1; sideDistY = (mapY + 1.0 - posY) * deltaDistY; }

            // DDA Loop
            while (hit == 0) {
                // Steps into whichever gridline is nearer and records the crossed axis in side;
                // the loop ends because the outer ring is all walls, which also keeps mapX and
                // mapY in range.
                if (sideDistX < sideDistY) { sideDistX += deltaDistX; mapX += stepX; side = 0; } 
                else { sideDistY += deltaDistY; mapY += stepY; side = 1; }
                
                if (map[mapX][mapY] > 0) hit = map[mapX][mapY];
            }

            // Backing off one delta gives the distance to the hit gridline measured along dir
            // rather than along the ray, which keeps walls from bowing.
            double perpWallDist = (side == 0) ? (sideDistX - deltaDistX) : (sideDistY - deltaDistY);
            // E.g. distance 2 gives a 300-pixel strip from row 150 to 450; closer than 1 the strip
            // exceeds the screen and is clamped.
            int lineHeight = (int) (HEIGHT / perpWallDist);

            int drawStart = Math.max(0, -lineHeight / 2 + HEIGHT / 2);
            int drawEnd = Math.min(HEIGHT - 1, lineHeight / 2 + HEIGHT / 2);

            // Texture Math
            double wallX = (side == 0) ? posY + perpWallDist * rayDirY : posX + perpWallDist * rayDirX;
            // The fractional part of the exact hit coordinate picks the texel column, e.g. wallX
            // 3.25 gives texX 16.
            int texX = (int)((wallX - Math.floor(wallX)) * TEX_SIZE);
            
            // Flip mirrored textures
            if ((side == 0 && rayDirX > 0) || (side == 1 && rayDirY < 0)) {
                // Mirrors the column on these faces so the texture reads the same way on opposite
                // sides of a block.
                texX = TEX_SIZE - texX - 1;
            }

            // Setup Lighting Buffer
            double brightness = Math.max(0.0, 1.0 - (perpWallDist / (flashlightOn ? 8.5 : 2.5)));
            
            // Flashlight cone simulation: Dim towards screen edges, bright in middle if on
            if (flashlightOn) {
                // Distance falloff reaches zero at 8.5 cells with the flashlight and 2.5 without;
                // e.g. 4.25 cells gives 0.5, and at the left edge this cone factor is 0.55, making
                // 0.275. Y-side faces are then darkened by 0.75.
                brightness *= Math.max(0.2, 1.0 - Math.abs(cameraX) * 0.45);
            }
            
            // Pseudo directional shading
            if (side == 1) brightness *= 0.75;

            // Texels per screen pixel; texPos starts at the texel of drawStart, so with lineHeight
            // 1200 drawing begins at row 0 and texel 300 * 64 / 1200 = 16.
            double step = 1.0 * TEX_SIZE / lineHeight;
            double texPos = (drawStart - HEIGHT / 2 + lineHeight / 2) * step;

            // Vertical slice rendering
            for (int y = drawStart; y <= drawEnd; y++) {
                // The mask keeps texY within 0 to 63 even when rounding pushes texPos past the
                // last texel.
                int texY = ((int) texPos) & (TEX_SIZE - 1);
                texPos += step;

                // Only wall code 1 is textured; any other wall code gets the flat colour.
                int color = (hit == 1) ? wallTex[texY * TEX_SIZE + texX] : 0x6E7882; // flat colour for type 2 walls

                // brightness stays between 0 and 1, so each scaled channel stays within 0 to 255
                // and repacking cannot spill into another channel.
                int r = (int)(((color >> 16) & 0xFF) * brightness);
                int g = (int)(((color >> 8) & 0xFF) * brightness);
                int b = (int)((color & 0xFF) * brightness);

                screenPixels[y * WIDTH + x] = (r << 16) | (g << 8) | b;
            }
        }

        // HUD Overlay rendering on top of pixel buffer
        Graphics2D g = screen.createGraphics();
        // The text is drawn into the same image after the pixel writes, so it appears over the
        // walls.
        g.setColor(new Color(180, 180, 160));
        g.setFont(new Font("Monospaced", Font.PLAIN, 14));
        g.drawString("AEROSPACE // LEVEL 0", 15, 25);
        g.drawString("WASD / ARROWS: Move   |   F: Flashlight (" + (flashlightOn ? "ON" : "OFF") + ")", 15, HEIGHT - 20);
        g.dispose();
    }

    @Override
    public void paint(Graphics graphics) {
        // The finished image is drawn without clearing first, since it covers the whole drawing
        // area.
        graphics.drawImage(screen, 0, 0, null);
    }

    @Override public void keyPressed(KeyEvent e) {
        int k = e.getKeyCode();
        // Held-key flags stay set until keyReleased, so update keeps moving every frame while a
        // key is down.
        if (k == KeyEvent.VK_W || k == KeyEvent.VK_UP)    forward = true;
        if (k == KeyEvent.VK_S || k == KeyEvent.VK_DOWN)  backward = true;
        if (k == KeyEvent.VK_A || k == KeyEvent.VK_LEFT)  left = true;
        if (k == KeyEvent.VK_D || k == KeyEvent.VK_RIGHT) right = true;
        // Toggles on each press event, unlike the movement flags.
        if (k == KeyEvent.VK_F) flashlightOn = !flashlightOn; 
    }

    @Override public void keyReleased(KeyEvent e) {
        int k = e.getKeyCode();
        if (k == KeyEvent.VK_W || k == KeyEvent.VK_UP)    forward = false;
        if (k == KeyEvent.VK_S || k == KeyEvent.VK_DOWN)  backward = false;
        if (k == KeyEvent.VK_A || k == KeyEvent.VK_LEFT)  left = false;
        if (k == KeyEvent.VK_D || k == KeyEvent.VK_RIGHT) right = false;
    }

    @Override public void keyTyped(KeyEvent e) {}

    public static void main(String[] args) {
        // The constructor shows the frame and starts the render thread, so main can return at
        // once.
        new Aerospace();
    }
}
