/*
 * Runs a falling-sand simulation on a grid of cell codes, drawn as 6-pixel squares in a Swing
 * panel. A Swing timer fires about every 16 ms on the event thread; each tick paints the brush
 * into the grid while a mouse button is held, advances the physics unless paused, then repaints.
 * Mouse handlers record the button and position the brush uses, and key handlers pick the element,
 * brush size and pause state or rebuild or clear the grid. The grid is the single state that
 * brush, physics, painting and keys all read or replace.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SandboxGame extends JPanel implements ActionListener, MouseListener, MouseMotionListener, KeyListener {

    private static final int CELL_SIZE = 6;
    /**
     * 780 / 6 gives 130 columns and 570 / 6 gives 95 rows.
     */
    private static final int COLS = 780 / CELL_SIZE;
    private static final int ROWS = 570 / CELL_SIZE;

    // Elements
    private static final int EMPTY = 0, SAND = 1, WATER = 2, STONE = 3, WOOD = 4, FIRE = 5;
    
    /**
     * Indexed grid[row][col] holding codes 0 to 5; paintComponent's names array relies on that
     * order.
     */
    private int[][] grid = new int[ROWS][COLS];
    private int currentElement = SAND;
    /**
     * Half-width of the square brush: size 2 paints 5x5 cells, 0 a single cell; keys clamp it to
     * 0..8.
     */
    private int brushSize = 2;
    private boolean paused = false;
    private boolean mouseDown = false;
    private int mouseButton = MouseEvent.BUTTON1;
    /**
     * Panel pixel coordinates, turned into cells in applyBrush.
     */
    private int mouseX, mouseY;

    private final Timer timer;
    private final Random random = new Random();

    public SandboxGame() {
        setPreferredSize(new Dimension(COLS * CELL_SIZE, ROWS * CELL_SIZE));
        setBackground(new Color(135, 195, 235)); // Sky blue fallback
        // Needed for the panel to take keyboard focus and receive key events.
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);

        buildStarterIsland();

        // The timer fires on the event thread, so the grid is only touched from that one thread.
        timer = new Timer(16, this); // ~60 FPS
        timer.start();
    }

    private void buildStarterIsland() {
        // baseY is 71 and centerX 65, and the loop covers rows 77 to 94. For columns 33 to 97 the
        // threshold 71 + |x - 65| / 5 never exceeds 77, so those columns are land on every row:
        // sand for rows 77 to 83, stone from 84 down. Other columns are water from row 79 down.
        grid = new int[ROWS][COLS];
        
        // Draw a cool little starting island
        int baseY = ROWS - 24;
        int centerX = COLS / 2;

        // Island and surrounding ocean
        for (int y = ROWS - 18; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                if (x > 32 && x < 98 && y >= (baseY + Math.abs(x - centerX) / 5)) {
                    // Stone core, Sand shell
                    grid[y][x] = (y > baseY + 12) ? STONE : SAND;
                } else if (y >= baseY + 8) {
                    grid[y][x] = WATER; // Fill beneath/around
                }
            }
        }
        
        // Add a tree!
        for (int i = 0; i <= 10; i++) {
            // Fills column 65 from row 61 to 71; WOOD has no physics rule, so it stays where
            // placed.
            grid[baseY - i][centerX] = WOOD;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The brush runs before, and independently of, the pause check, so painting still works
        // while paused.
        if (mouseDown) applyBrush();
        if (!paused) updatePhysics();
        repaint();
    }

    private void applyBrush() {
        // E.g. mouse at (100, 50) maps to cell (16, 8); with brush 2 that paints rows 6 to 10,
        // columns 14 to 18, skipping cells off the grid.
        int cx = mouseX / CELL_SIZE;
        int cy = mouseY / CELL_SIZE;

        for (int y = cy - brushSize; y <= cy + brushSize; y++) {
            for (int x = cx - brushSize; x <= cx + brushSize; x++) {
                if (y >= 0 && y < ROWS && x >= 0 && x < COLS) {
                    // Right button erases; any button other than left or right does nothing.
                    if (mouseButton == MouseEvent.BUTTON3) {
                        grid[y][x] = EMPTY; // Eraser
                    } else if (mouseButton == MouseEvent.BUTTON1) {
                        // Only stone and wood overwrite occupied cells
                        if (grid[y][x] == EMPTY || currentElement == STONE || currentElement == WOOD) {
                             // Sand, water and fire only fill empty cells.
                             grid[y][x] = currentElement;
                        }
                    }
                }
            }
        }
    }

    private void updatePhysics() {
        // Bottom-to-Top loop for correct falling behavior
        boolean[][] moved = new boolean[ROWS][COLS];

        // The bottom row is scanned too; its checks below are bounds-checked, so sand there stays
        // put while water spreads and fire burns. moved marks destinations so a particle carried
        // to a cell scanned later this tick, above or to the right, is not processed twice.
        for (int y = ROWS - 1; y >= 0; y--) {
            for (int x = 0; x < COLS; x++) {
                if (moved[y][x]) continue;
                int type = grid[y][x];

                if (type == SAND) {
                    if (canMoveSand(y + 1, x)) {
                        // Swapping with water lets sand sink while the water rises into the sand's
                        // old cell.
                        swap(y, x, y + 1, x, moved); // Fall straight down
                    } else {
                        // Slide diagonally
                        int dir = random.nextBoolean() ? -1 : 1;
                        // Trying a random side first keeps piles from always leaning one way;
                        // canMoveSand bounds-checks x plus or minus 1.
                        if (canMoveSand(y + 1, x + dir)) swap(y, x, y + 1, x + dir, moved);
                        else if (canMoveSand(y + 1, x - dir)) swap(y, x, y + 1, x - dir, moved);
                    }
                } 
                else if (type == WATER) {
                    if (isValidEmpty(y + 1, x)) {
                        swap(y, x, y + 1, x, moved); // Fall
                    } else {
                        // After the diagonals, water may move sideways into empty cells, which
                        // spreads it flat across a surface.
                        int dir = random.nextBoolean() ? -1 : 1;
                        // Flow down diagonal, or flow side-to-side
                        if (isValidEmpty(y + 1, x + dir)) swap(y, x, y + 1, x + dir, moved);
                        else if (isValidEmpty(y + 1, x - dir)) swap(y, x, y + 1, x - dir, moved);
                        else if (isValidEmpty(y, x + dir)) swap(y, x, y, x + dir, moved);
                        else if (isValidEmpty(y, x - dir)) swap(y, x, y, x - dir, moved);
                    }
                }
                else if (type == FIRE) {
                    // A 1 in 12 chance per tick gives an average life of about 12 ticks, roughly
                    // 0.2 seconds.
                    if (random.nextInt(12) == 0) {
                        grid[y][x] = EMPTY; // Fire dies out
                        continue;
                    }
                    // Spread or rise
                    int spreadY = y + (random.nextInt(3) - 1);
                    // Offsets of -1 to 1 on both axes pick one of nine cells, the fire's own cell
                    // included; off-grid picks do nothing.
                    int spreadX = x + (random.nextInt(3) - 1);
                    
                    if (spreadY >= 0 && spreadY < ROWS && spreadX >= 0 && spreadX < COLS) {
                        if (grid[spreadY][spreadX] == WATER) {
                            // It is this fire cell that is cleared; the water stays.
                            grid[y][x] = EMPTY; // Fire dies on water
                        } else if (grid[spreadY][spreadX] == WOOD && random.nextInt(4) == 0) {
                            grid[spreadY][spreadX] = FIRE; // Sets wood on fire
                            // Marked so the new fire does not act again if the scan reaches it
                            // later this tick.
                            moved[spreadY][spreadX] = true;
                        } else if (spreadY == y - 1 && grid[spreadY][spreadX] == EMPTY && random.nextBoolean()) {
                            // Fire only rises into an empty cell above, on half of the tries.
                            swap(y, x, spreadY, spreadX, moved); // Fire rises
                        }
                    }
                }
            }
        }
    }

    private boolean canMoveSand(int y, int x) {
        // Sand may enter empty or water cells; off-grid coordinates give false before the grid is
        // read.
        return y >= 0 && y < ROWS && x >= 0 && x < COLS && (grid[y][x] == EMPTY || grid[y][x] == WATER);
    }

    private boolean isValidEmpty(int y, int x) {
        return y >= 0 && y < ROWS && x >= 0 && x < COLS && grid[y][x] == EMPTY;
    }

    /**
     * Only the destination is marked, since the source cell now holds whatever was displaced.
     */
    private void swap(int y1, int x1, int y2, int x2, boolean[][] moved) {
        int temp = grid[y1][x1];
        grid[y1][x1] = grid[y2][x2];
        grid[y2][x2] = temp;
        moved[y2][x2] = true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Clears to the background colour, which is what empty cells show.
        super.paintComponent(g);

        // Draw Pixels
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                int type = grid[y][x];
                if (type == EMPTY) continue;

                if (type == SAND) g.setColor(new Color(240, 205, 115));
                else if (type == WATER) g.setColor(new Color(45, 135, 225));
                else if (type == STONE) g.setColor(new Color(115, 120, 130));
                else if (type == WOOD) g.setColor(new Color(130, 82, 45));
                else if (type == FIRE) g.setColor(random.nextBoolean() ? new Color(255, 110, 30) : new Color(255, 200, 50));

                g.fillRect(x * CELL_SIZE, y * CELL_SIZE, CELL_SIZE, CELL_SIZE);
            }
        }

        // UI overlay bar
        g.setColor(new Color(20, 30, 45, 190));
        // Alpha 190 leaves the grid's top rows faintly visible under the bar.
        g.fillRect(0, 0, getWidth(), 32);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));

        String[] names = {"EMPTY", "SAND", "WATER", "STONE", "WOOD", "FIRE"};
        String status = paused ? " [PAUSED]" : "";
        g.drawString("[1-5]: " + names[currentElement] + " | Brush [+/-]: " + brushSize + " | [Space]: Pause | [R]: Reset Island | [C]: Clear" + status, 10, 21);
    }

    // Mouse/Key event boilerplate
    @Override public void mousePressed(MouseEvent e) { mouseDown = true; mouseButton = e.getButton(); mouseX = e.getX(); mouseY = e.getY(); }
    /**
     * Stops the brush; the stored position is kept.
     */
    @Override public void mouseReleased(MouseEvent e) { mouseDown = false; }
    /**
     * mouseMoved is empty, so the brush position updates only while dragging.
     */
    @Override public void mouseDragged(MouseEvent e) { mouseX = e.getX(); mouseY = e.getY(); }
    @Override public void keyPressed(KeyEvent e) {
        int k = e.getKeyCode();
        if (k == KeyEvent.VK_1) currentElement = SAND;
        else if (k == KeyEvent.VK_2) currentElement = WATER;
        else if (k == KeyEvent.VK_3) currentElement = STONE;
        else if (k == KeyEvent.VK_4) currentElement = WOOD;
        else if (k == KeyEvent.VK_5) currentElement = FIRE;
        else if (k == KeyEvent.VK_EQUALS || k == KeyEvent.VK_ADD) brushSize = Math.min(8, brushSize + 1);
        else if (k == KeyEvent.VK_MINUS || k == KeyEvent.VK_SUBTRACT) brushSize = Math.max(0, brushSize - 1);
        else if (k == KeyEvent.VK_SPACE) paused = !paused;
        else if (k == KeyEvent.VK_R) buildStarterIsland();
        else if (k == KeyEvent.VK_C) grid = new int[ROWS][COLS];
    }
    @Override public void mouseClicked(MouseEvent e) {} @Override public void mouseEntered(MouseEvent e) {} @Override public void mouseExited(MouseEvent e) {} @Override public void mouseMoved(MouseEvent e) {}
    @Override public void keyTyped(KeyEvent e) {} @Override public void keyReleased(KeyEvent e) {}

    public static void main(String[] args) {
        // Builds the frame on the event thread; pack sizes it to the panel's preferred 780x570.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Sandbox Island");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setResizable(false);
            frame.add(new SandboxGame());
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
