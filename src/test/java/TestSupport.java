/*
 * Helpers shared by the game tests: private members read and called by reflection, handlers and
 * keys run on the event thread, the frame a game's main opened, the image its loop renders, a
 * one-colour image file, waits for the loop threads, and a check that an image shows a line of
 * HUD text.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

final class TestSupport {

    private TestSupport() {}

    interface Step { void run() throws Exception; }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try { return m.invoke(target, args); }
                catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) throw (Error) e.getCause();
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs a step on the event thread, where the games' handlers run, and passes on what it throws.
     */
    static void onEdt(Step step) throws Exception {
        Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { step.run(); } catch (Exception e) { thrown[0] = e; } });
        if (thrown[0] != null) throw thrown[0];
    }

    static void key(Component game, int code, boolean pressed) throws Exception {
        onEdt(() -> {
            KeyEvent e = new KeyEvent(game, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
            if (pressed) ((KeyListener) game).keyPressed(e); else ((KeyListener) game).keyReleased(e);
        });
    }

    /**
     * A copy of the 800x600 image that a game's loop renders into.
     */
    static BufferedImage screen(Object game) {
        BufferedImage copy = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage((BufferedImage) get(game, "screen"), 0, 0, null);
        return copy;
    }

    static void writeImage(File file, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) img.setRGB(i % 8, i / 8, rgb);
        ImageIO.write(img, "png", file);
    }

    static Frame frame(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) if (title.equals(f.getTitle()) && f.isShowing()) return f;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Polls for up to five seconds, for results that the games' own loop threads bring about.
     */
    static boolean eventually(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (check.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Draws text with the same font and colour at the same place into a blank image; the shot
     * shows it when the pixels of that colour match across the text's line, with room to spare
     * after it so a longer line does not pass.
     */
    static boolean hudShows(BufferedImage shot, String text, Font font, Color color, int x, int y) {
        BufferedImage ref = new BufferedImage(shot.getWidth(), shot.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ref.createGraphics();
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y);
        int width = g.getFontMetrics().stringWidth(text) + 30;
        int top = y - g.getFontMetrics().getAscent(), bottom = y + g.getFontMetrics().getDescent();
        g.dispose();
        int rgb = color.getRGB() & 0xFFFFFF;
        for (int py = Math.max(0, top); py < Math.min(shot.getHeight(), bottom); py++) {
            for (int px = x; px < Math.min(shot.getWidth(), x + width); px++) {
                if (((ref.getRGB(px, py) & 0xFFFFFF) == rgb) != ((shot.getRGB(px, py) & 0xFFFFFF) == rgb)) return false;
            }
        }
        return true;
    }
}
