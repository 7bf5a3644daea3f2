/*
 * Holds a geoid grid's width, height, total length, offset, scale, longitude and latitude
 * resolutions and raw bytes; toString puts each on its own line and throws NullPointerException
 * while raw is null.
 */
package com.zaldelio.spyglass;

class geoid_data {

    int width;
    int height;
    int total_len;

    double offset;
    double scale;

    double lonres;
    double latres;

    byte[] raw;

    @Override
    public String toString() {
        return "geoid_data{" +
                "\nwidth=" + width +
                "\nheight=" + height +
                "\ntotal_len=" + total_len +
                "\noffset=" + offset +
                "\nscale=" + scale +
                "\nlonres=" + lonres +
                "\nlatres=" + latres +
                "\nraw len=" + raw.length +
                "\n}";
    }
}
