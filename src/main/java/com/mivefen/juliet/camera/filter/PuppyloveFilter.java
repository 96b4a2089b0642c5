package com.mivefen.juliet.camera.filter;

/**
 * Faded pastel pink: every channel has a raised floor, red the most, and green is capped lowest.
 * Black becomes (45,25,50), grey 128 (161,125,148) and white (255,225,240).
 */
public class PuppyloveFilter extends SamplingFilter {

    /** [0] blue, [1] green, [2] red, as SamplingFilter reads them. */
    private final int[][] map = new int[3][256];

    public PuppyloveFilter() {
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            map[2][i] = (int) (45 + 210 * Math.pow(x, 0.85));
            map[1][i] = (int) (25 + 200 * x);
            map[0][i] = (int) (50 + 190 * Math.pow(x, 0.95));
        }
    }

    @Override
    public String getName() {
        return "Puppylove";
    }

    @Override
    public String getShortName() {
        return "PL";
    }

    @Override
    public int[][] getMap() {
        return map;
    }
}
