package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Geometry {

    // True when segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4)
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // d1 and d2 give which side of segment 3-4 the endpoints 1 and 2 lie on; opposite signs
        // mean segment 1-2 straddles that line.
        long d1 = side(x3, y3, x4, y4, x1, y1);
        long d2 = side(x3, y3, x4, y4, x2, y2);
        long d3 = side(x1, y1, x2, y2, x3, y3);
        long d4 = side(x1, y1, x2, y2, x4, y4);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // A zero value means the point is collinear, and the box test then decides whether it lies
        // on the segment, so touching endpoints and collinear overlaps count as crossing.
        return (d1 == 0 && within(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && within(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && within(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && within(x1, y1, x2, y2, x4, y4));
    }

    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        // The products are taken in long so that large coordinate differences don't overflow int.
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    private static boolean within(int ax, int ay, int bx, int by, int px, int py) {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx) && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    // amplitude * sin(angle), where an angle of 256 is a full turn
    public static int scaledSine(int amplitude, int angle) {
        // 128 is half a turn, so angle 64 gives +amplitude and 192 gives -amplitude; the cast
        // truncates toward zero.
        return (int) (amplitude * Math.sin(angle * Math.PI / 128));
    }

    // Fills a rectangle with an ARGB colour; alpha 0 draws nothing
    public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int argb) {
        if (argb >>> 24 == 0 || width <= 0 || height <= 0) {
            return;
        }
        // The row is built once and drawn height times.
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        // Drawn as an image, which blends its alpha (drawRGB may not)
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(line, x, y + j, 0);
        }
    }
}
