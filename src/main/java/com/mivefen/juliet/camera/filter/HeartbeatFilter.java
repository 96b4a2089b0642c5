package com.mivefen.juliet.camera.filter;

/**
 * Strong contrast with a red cast: an S-curve darkens shadows and brightens highlights, red gets
 * an extra lift and blue is held lowest. Grey 128 becomes (148,118,98).
 */
public class HeartbeatFilter extends SamplingFilter {

    /** [0] blue, [1] green, [2] red, as SamplingFilter reads them. */
    private final int[][] map = new int[3][256];

    public HeartbeatFilter() {
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double s = x < 0.5 ? 2 * x * x : 1 - 2 * (1 - x) * (1 - x);
            map[2][i] = Math.min(255, (int) (20 + 255 * s));
            map[1][i] = (int) (235 * s);
            map[0][i] = (int) (210 * Math.pow(s, 1.1));
        }
    }

    @Override
    public String getName() {
        return "Heartbeat";
    }

    @Override
    public String getShortName() {
        return "HB";
    }

    @Override
    public int[][] getMap() {
        return map;
    }
}
