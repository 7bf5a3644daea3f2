package com.zaldelio.spyglass.geo;

//Letters range from C (south) to X (north) (omitting I and O)
public class Latitude_Band {
    long    letter;                       //Letter designator
    double  min_northing;           //minimum northing for latitude band (meters)
    double  north;                        //latitude of north edge (degrees)
    double  south;                        //latitude of south edge (degrees)
    double  northing_offset;        //Northing of 0 latitude (for S hemisphere this is the equivalent northing of 0 latitude with a false easting of 10^6 meters)

    /**
     * Leaves every field 0.
     */
    public Latitude_Band() {}
    /**
     * North comes before south, in the same order as the fields.
     */
    public Latitude_Band(long          letter,
                         double  min_northing,
                         double  north, double  south,
                         double  northing_offset) {
        this.letter         = letter;
        this.min_northing   = min_northing;
        this.north          = north;
        this.south          = south;
        this.northing_offset = northing_offset;
    }
}
