package game2;

import actor.Actor;

public final class ScorePopups {

    // Shows the points won at a world position with the floating-number actor
    public static void add(int points, int worldX, int worldY) {
        // Positions carry 8 fractional bits, hence the shifts; the popup shows its damage field.
        Actor.spawn(700, -1, worldX << 8, worldY << 8, false).damage = points;
    }

    // Starts the white flash over the play area
    public static void setFlash(int rgb) {
        GameCanvas.flashing = true;
        GameCanvas.flashTicks = 4;
    }
}
