package game2;

import game.Geometry;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {
    // Fade: 1 darkens the screen, 0 brightens it from black
    private static int fadeMode = -1;
    private static int fadeTicks;
    // Rain drawn over the play area
    private static boolean raining;
    private static int dropCount;
    private static boolean slanted;
    private static int dropSpeed;
    private static int rainTick;

    public static void startFade(int mode) {
        fadeMode = mode;
        fadeTicks = 0;
    }

    // Draws one step of the running fade; 0 while it runs (keys wait), 1 when idle
    public static int drawFade(Graphics g) {
        // -1 means no fade is running.
        if (fadeMode < 0) {
            return 1;
        }
        int alpha;
        if (fadeMode == 1) {
            // Black after 16 frames; callers change screens after 20, and it ends by itself after 24
            alpha = Math.min(255, fadeTicks << 4);
            if (fadeTicks >= 24) {
                fadeMode = -1;
            }
        } else {
            // Alpha falls 16 a frame (255, 239, ...) and is clamped to 0 at tick 16, which ends
            // the fade.
            alpha = Math.max(0, 255 - (fadeTicks << 4));
            if (alpha == 0) {
                fadeMode = -1;
            }
        }
        fadeTicks++;
        g.setClip(0, 0, 240, 320);
        // alpha << 24 is black at that opacity; alpha 0 draws nothing.
        Geometry.fillTranslucent(g, 0, 0, 240, 320, alpha << 24);
        // Read after the update, so the frame that ends a fade already returns 1.
        return fadeMode < 0 ? 1 : 0;
    }

    public static void configure(boolean rain, int drops, boolean slant, int speed) {
        raining = rain;
        dropCount = drops;
        slanted = slant;
        dropSpeed = speed;
    }

    // Levels past the first stage have no rain
    public static void update() {
        raining = false;
    }

    public static void drawEffects(Graphics g) {
        if (!raining) {
            return;
        }
        rainTick++;
        // Rain stays inside the play area, rows 48 to 271.
        g.setClip(0, 48, 240, 224);
        g.setColor(0xA0B0C0);
        for (int i = 0; i < dropCount; i++) {
            // The factors 73 and 131 spread the drops over the area. Slanted drops drift sideways
            // at half their fall rate: at speed 10 and tick 5 they fall 10 and drift 5.
            int x = (i * 73 + (slanted ? rainTick * dropSpeed / 10 : 0)) % 240;
            int y = 48 + (i * 131 + rainTick * dropSpeed / 5) % 224;
            g.drawLine(x, y, x - (slanted ? 2 : 0), y + 5);
        }
    }

    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }
}
