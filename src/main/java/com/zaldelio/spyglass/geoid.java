package com.zaldelio.spyglass;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// EGM geoid undulation from a 16-bit PGM grid asset (GeographicLib layout), bilinear.
public class geoid {

    static geoid_data geoid_grid = null;    // null until loaded: heights are then 0

    // Loads the grid from the app assets; on failure the previous grid (or none) stays.
    public static void geoid_initialize(Context ctx, String assetPath) {
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            geoid_grid = geoid_load(in);
        } catch (IOException e) {
            SGLog.e("geoid: cannot load " + assetPath + ": " + e);
        }
    }

    // Parses a binary PGM (P5, maxval 65535) with "# Offset" and "# Scale" comments. Row 0 is
    // 90N, column 0 is 0E; N = offset + scale * pixel.
    static geoid_data geoid_load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        geoid_data g = new geoid_data();
        g.offset = 0.0;
        g.scale = 1.0;
        if (in.read() != 'P' || in.read() != '5') throw new IOException("not a P5 PGM");
        int[] dims = new int[3];    // width, height, maxval
        int c = in.read();
        for (int k = 0; k < 3; ) {
            if (c == '#') {
                StringBuilder line = new StringBuilder();
                while ((c = in.read()) != '\n' && c != -1) line.append((char) c);
                String s = line.toString().trim();
                if (s.startsWith("Offset ")) g.offset = Double.parseDouble(s.substring(7).trim());
                if (s.startsWith("Scale ")) g.scale = Double.parseDouble(s.substring(6).trim());
            } else if (c >= '0' && c <= '9') {
                int v = 0;
                while (c >= '0' && c <= '9') { v = v * 10 + (c - '0'); c = in.read(); }
                dims[k++] = v;
                continue;   // c is the byte after the number
            } else if (c == -1) {
                throw new IOException("truncated PGM header");
            }
            c = in.read();
        }
        // exactly one whitespace byte (already read into c) separates the header from the pixels
        g.width = dims[0];
        g.height = dims[1];
        g.total_len = g.width * g.height;   // pixel count
        g.lonres = g.width / 360.0;
        g.latres = (g.height - 1) / 180.0;
        g.raw = new byte[2 * g.total_len];
        in.readFully(g.raw);
        return g;
    }

    // Geoid height above the WGS-84 ellipsoid in metres; 0 when no grid is loaded.
    public static double geoid_height(double latDeg, double lonDeg) {
        geoid_data g = geoid_grid;
        if (g == null) return 0.0;
        double fx = (lonDeg % 360.0 + 360.0) % 360.0 * g.lonres;
        double fy = (90.0 - latDeg) * g.latres;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy);
        if (iy > g.height - 2) iy = g.height - 2;   // the south pole row uses the last cell
        double dx = fx - ix, dy = fy - iy;
        ix %= g.width;
        int ix1 = (ix + 1) % g.width;
        double v00 = geoid_pixel(g, iy, ix), v01 = geoid_pixel(g, iy, ix1);
        double v10 = geoid_pixel(g, iy + 1, ix), v11 = geoid_pixel(g, iy + 1, ix1);
        double v = (1 - dy) * ((1 - dx) * v00 + dx * v01) + dy * ((1 - dx) * v10 + dx * v11);
        return g.offset + g.scale * v;
    }

    static int geoid_pixel(geoid_data g, int row, int col) {
        int i = 2 * (row * g.width + col);
        return ((g.raw[i] & 0xff) << 8) | (g.raw[i + 1] & 0xff);
    }
}
