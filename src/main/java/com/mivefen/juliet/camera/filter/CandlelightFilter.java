package com.mivefen.juliet.camera.filter;

/**
 * Warm candle glow through three curves: red lifted, green nearly kept, blue lowered with a raised
 * floor. Grey 128 becomes (152,131,93) and white (255,245,200).
 */
public class CandlelightFilter extends SamplingFilter {

    /** [0] blue, [1] green, [2] red, as SamplingFilter reads them. */
    private final int[][] map = new int[3][256];

    public CandlelightFilter() {
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            map[2][i] = (int) (255 * Math.pow(x, 0.75));
            map[1][i] = (int) (8 + 237 * Math.pow(x, 0.95));
            map[0][i] = (int) (20 + 180 * Math.pow(x, 1.3));
        }
    }

    @Override
    public String getName() {
        return "Candlelight";
    }

    @Override
    public String getShortName() {
        return "CL";
    }

    @Override
    public int[][] getMap() {
        return map;
    }
}
