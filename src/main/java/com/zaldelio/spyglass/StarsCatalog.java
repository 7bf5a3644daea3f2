/*
 * Holds a fixed table of named stars, each with a spectral letter, a position and a proper motion,
 * built once in the private constructor and kept in a map keyed by name. A lazily created single
 * instance backs every public static method, so callers never construct the catalog themselves.
 * starsList returns the stars sorted by name, while starIconId and starIconName turn a star's
 * spectral letter into a mipmap icon id or icon name.
 */
package com.zaldelio.spyglass;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarsCatalog {

    /**
     * Non-static inner class, so each Star belongs to an enclosing catalog instance and can only
     * be built where one exists, as in the private constructor. All fields are public and mutable,
     * and starsList hands out these same objects.
     */
    public class Star {
        public String name;
        public String spectrum;     // spectral class letter
        public float r0;            // right ascension in degrees
        public float d0;            // declination in degrees
        public float rs;            // proper motion in right ascension
        public float ds;            // proper motion in declination

        /**
         * Takes doubles and narrows each one to float, which keeps about seven significant digits.
         * A right ascension near 104 degrees, as for Adara, is stored in steps of roughly 8e-6
         * degree, so the longer decimals in the table are rounded.
         */
        public Star(String name, String spectrum, double r0, double d0, double rs, double ds) {
            this.name = name;
            this.spectrum = spectrum;
            this.r0 = (float) r0;
            this.d0 = (float) d0;
            this.rs = (float) rs;
            this.ds = (float) ds;
        }
    }

    /**
     * Orders stars by name ignoring case, comparing character by character. Names that begin with
     * a Greek letter, such as α Centauri (A), sort after every name that begins with a Latin
     * letter, such as Wezen, because α has a higher character code than any Latin letter.
     */
    private static class comparatorByName implements Comparator<Star> {
        @Override
        public int compare(Star a, Star b) { return a.name.compareToIgnoreCase(b.name); }
    }

    /**
     * Single catalog instance, which stays null until the first call to shared() creates it;
     * nothing shown resets it.
     */
    private static StarsCatalog shared = null;
    /**
     * Keyed by the exact star name, which is also stored in Star.name. Lookups are case-sensitive,
     * so "Sirius" is found but "sirius" is not. A second put with the same key would replace the
     * earlier star.
     */
    private Map<String, Star> stars = new HashMap<String, Star>();

    public static List<Star> starsList() {
        // Copies the map's values into a new list, so callers may reorder or trim the result
        // without changing the catalog, though the Star objects inside are the shared ones.
        List<Star> list = new ArrayList<Star>(shared().stars.values());
        // HashMap values come back in no defined order, so this sort is what makes the list
        // alphabetical.
        Collections.sort(list, new comparatorByName());
        return list;
    }

    /**
     * Resolves the icon resource for a star. Names that are not in the catalog, including null (a
     * HashMap containsKey query accepts null), keep the generic icon_star id.
     */
    public static int starIconId(Context context, String starName) {
        int id = R.mipmap.icon_star;
        if (shared().stars.containsKey(starName)) {
            String spectrum = shared().stars.get(starName).spectrum.toLowerCase();
            // Builds the resource name from the lowercased spectral letter: Sirius with "A" gives
            // icon_star_a, and γ Velorum with "W" gives icon_star_w. getIdentifier returns 0 when
            // no mipmap of that name exists, and that 0 then replaces the default id.
            id = context.getResources().getIdentifier("icon_star_" + spectrum, "mipmap", context.getPackageName());
        }
        return id;
    }

    /**
     * Returns the same name that starIconId looks up, without resolving it, so the two methods
     * must build the name the same way. Antares, with spectrum "M", yields icon_star_m, and any
     * name not in the catalog yields icon_star.
     */
    public static String starIconName(String starName) {
        String name = "icon_star";
        if (shared().stars.containsKey(starName)) {
            String spectrum = shared().stars.get(starName).spectrum.toLowerCase();
            name = "icon_star_" + spectrum;
        }
        return name;
    }

    /**
     * Creates the catalog on first use and returns the same instance afterwards. Every public
     * method goes through here, so the table is built on the first lookup rather than when the
     * class loads.
     */
    private static StarsCatalog shared() {
        if (shared == null) {
            shared = new StarsCatalog();
        }
        return shared;
    }

    /**
     * Private, so the only instance comes from shared(). It fills the map with one Star per name,
     * passing each name twice so that the key and Star.name match. Multiple-star systems appear as
     * separate entries whose names end in a component letter such as (A) or (B), and callers must
     * use that full name.
     */
    private StarsCatalog() {
        stars.put("Achernar", new Star("Achernar", "B", 24.4285275, -57.2367575, 88.02, -40.08));
        stars.put("Adara", new Star("Adara", "B", 104.65645208333333, -28.97208361111111, 2.63, 2.29));
        stars.put("Agena", new Star("Agena", "B", 210.95585208333335, -60.373039444444444, -33.96, -25.06));
        stars.put("Aldebaran", new Star("Aldebaran", "K", 68.98016125, 16.50930138888889, 62.78, -189.35));
        stars.put("Alderamin", new Star("Alderamin", "A", 319.64488125, 62.585572500000005, 149.91, 48.27));
        stars.put("Algieba", new Star("Algieba", "K", 154.99314375, 19.84148861111111, 310.77, -152.88));
        stars.put("Algol", new Star("Algol", "B", 47.04221458333333, 40.95564777777778, 2.39, -1.44));
        stars.put("Alhena", new Star("Alhena", "A", 99.42792125000001, 16.399252222222223, -2.04, -66.92));
        stars.put("Alioth", new Star("Alioth", "A", 193.50728916666665, 55.95982111111111, 111.74, -8.99));
        stars.put("Alkaid", new Star("Alkaid", "B", 206.885, 49.31333333333333, -121.23, -15.56));
        stars.put("Almach", new Star("Almach", "K", 30.97480458333333, 42.329724722222224, 43.08, -50.85));
        stars.put("Alnair", new Star("Alnair", "B", 332.0582729166666, -46.96097555555556, 127.6, -147.91));
        stars.put("Alnilam", new Star("Alnilam", "B", 84.05338958333333, -1.2019197222222222, 1.49, -1.06));
        stars.put("Alnitak", new Star("Alnitak", "O", 85.1897125, -1.9426416666666666, 7.0, -2.0));
        // The two α Centauri components have the largest proper motions in right ascension in the
        // table, -3679.26 and -3601.08, and their positions lie less than a hundredth of a degree
        // apart.
        stars.put("α Centauri (A)", new Star("α Centauri (A)", "G", 219.90206291666667, -60.83397444444444, -3679.26, 483.03));
        stars.put("α Centauri (B)", new Star("α Centauri (B)", "K", 219.89616791666668, -60.837155833333334, -3601.08,  953.36));
        stars.put("α Crucis (A)", new Star("α Crucis (A)", "B", 186.6494625, -63.099050000000005, -35.3, -12.0));
        stars.put("α Crucis (B)", new Star("α Crucis (B)", "B", 186.65208333333334, -63.09916666666667, -35.0, -18.0));
        stars.put("α Lupi", new Star("α Lupi", "B", 220.482315, -47.3882, -21.15, -24.22));
        stars.put("Alphard", new Star("Alphard", "K", 141.89684708333334, -8.6586025, -14.49, 33.25));
        stars.put("Alphecca", new Star("Alphecca", "A", 233.67195041666668, 26.714693055555554, 120.38, -89.44));
        stars.put("Alpheratz", new Star("Alpheratz", "B", 2.0969108333333333, 29.090431944444443, 135.68, -162.95));
        stars.put("Altair", new Star("Altair", "A", 297.6958291666666, 8.868321944444444, 536.87, 385.57));
        stars.put("Aludra", new Star("Aludra", "B", 111.02376041666668, -29.303103611111112, -3.76, 6.66));
        stars.put("Ankaa", new Star("Ankaa", "K", 6.571045416666666, -42.30598138888889, 232.75, -353.62));
        stars.put("Antares", new Star("Antares", "M", 247.35192041666667, -26.432002500000003, -10.16, -23.21));
        stars.put("Arcturus", new Star("Arcturus", "K", 213.9153, 19.18241027777778, -1093.43, -1999.43));
        stars.put("Aspidiske", new Star("Aspidiske", "A", 139.27252791666666, -59.27522916666666, -19.03, 13.11));
        stars.put("Atria", new Star("Atria", "K", 252.16622875, -69.027715, 17.85, -32.92));
        stars.put("Avior (A)", new Star("Avior (A)", "K", 125.62848166666667, -59.509483055555556, -25.34, 22.72));
        stars.put("Bellatrix", new Star("Bellatrix", "B", 81.28276291666667, 6.349702222222222, -8.75, -13.28));
        stars.put("β Gruis", new Star("β Gruis", "M", 340.6668779166667, -46.88457694444445, 135.68, -4.51));
        stars.put("β Tauri", new Star("β Tauri", "B", 81.5729725, 28.60745, 23.28, -174.22));
        stars.put("Betelgeuse", new Star("Betelgeuse", "M", 88.79293875, 7.407062777777778, 24.95, 9.56));
        stars.put("Canopus", new Star("Canopus", "F", 95.98795791666667, -52.695660555555556, 19.99, 23.67));
        stars.put("Capella (A)", new Star("Capella (A)", "G", 79.17233333333333, 45.99805555555556, 75.52, -427.11));
        stars.put("Capella (B)", new Star("Capella (B)", "G", 79.1725, 45.99805555555556, 77.0, -424.0));
        stars.put("Caph", new Star("Caph", "F", 2.29452125, 59.14977972222222, 523.38, -180.44));
        stars.put("Castor", new Star("Castor", "A", 113.64952083333333, 31.888388888888887, -174.0, -102.0));
        stars.put("δ Velorum", new Star("δ Velorum", "A", 131.17594333333332, -54.708821111111114, 28.78, -104.14));
        stars.put("Deneb Kaitos", new Star("Deneb Kaitos", "K", 10.897379583333334, -17.98660472222222, 232.79, 32.71));
        stars.put("Deneb", new Star("Deneb", "A", 310.35797791666664, 45.28033805555555, 1.56, 1.55));
        stars.put("Denebola", new Star("Denebola", "A", 177.26490666666666, 14.572060277777778, -499.02, -113.78));
        stars.put("Dschubba", new Star("Dschubba", "B", 240.08335958333333, -22.62171, -8.67, -36.9));
        stars.put("Dubhe", new Star("Dubhe", "K", 165.93195291666666, 61.75103333333333, -136.46, -35.25));
        stars.put("Enif", new Star("Enif", "K", 326.0464920833333, 9.87501138888889, 30.02, 1.38));
        stars.put("ε Centauri", new Star("ε Centauri", "B", 204.97191, -53.466393888888895, -14.6, -12.79));
        stars.put("η Centauri", new Star("η Centauri", "B", 218.87676583333334, -42.157824444444444, -35.31, -32.44));
        stars.put("Etamin", new Star("Etamin", "K", 269.15154125000004, 51.488895, -8.52, -23.05));
        stars.put("Fomalhaut", new Star("Fomalhaut", "A", 344.41269375, -29.62223611111111, 329.22, -164.21));
        stars.put("γ Cassiopeiae", new Star("γ Cassiopeiae", "B", 14.177215416666668, 60.71674027777778, 25.65, -3.82));
        stars.put("γ Crucis", new Star("γ Crucis", "M", 187.79149708333333, -57.113211666666665, 27.94, -264.33));
        // Spectral letter W lies outside the letters O, B, A, F, G, K and M used by every other
        // entry, so this star's icon name is icon_star_w.
        stars.put("γ Velorum", new Star("γ Velorum", "W", 122.38312625, -47.33658777777778, -5.93, 9.9));
        stars.put("Gienah", new Star("Gienah", "K", 311.5528445833333, 33.97025611111111, 356.17, 330.28));
        stars.put("Girtab", new Star("Girtab", "B", 265.62197875, -39.029983055555554, -6.49, -25.55));
        stars.put("Hamal", new Star("Hamal", "K", 31.793362916666666, 23.462423055555554, 190.73, -145.77));
        stars.put("κ Velorum", new Star("κ Velorum", "B", 140.52840958333334, -55.010668055555556, -10.72, 11.24));
        stars.put("Kaus Australis", new Star("Kaus Australis", "B", 276.04299291666666, -34.38461611111111, -39.61, -124.05));
        stars.put("Kochab", new Star("Kochab", "K", 222.67636000000002, 74.155505, -32.29, 11.91));
        stars.put("λ Velorum", new Star("λ Velorum", "K", 136.99899375, -43.43258944444444, -23.21, 14.28));
        stars.put("Markab", new Star("Markab", "B", 346.19022416666667, 15.205264444444444, 61.1, -42.56));
        stars.put("Menkent", new Star("Menkent", "K", 211.67061875, -36.369954444444446, -519.3, -517.86));
        stars.put("Merak", new Star("Merak", "A", 165.46032000000002, 56.38242666666667, 81.66, 33.74));
        stars.put("Miaplacidus", new Star("Miaplacidus", "A", 138.29989791666668, -69.71720777777777, -157.66, 108.91));
        stars.put("Mimosa", new Star("Mimosa", "B", 191.93026291666666, -59.688763611111106, -48.24, -12.82));
        stars.put("Mirach", new Star("Mirach", "M", 17.433014999999997, 35.620557777777776, 175.59, -112.23));
        stars.put("Mirfak", new Star("Mirfak", "F", 51.08070958333334, 49.861179722222225, 24.11, -26.01));
        stars.put("Mizar", new Star("Mizar", "A", 200.98142875, 54.92536166666667, 121.23, -22.01));
        stars.put("Murzim", new Star("Murzim", "B", 95.67493875, -17.955917777777778, -3.45, -0.47));
        stars.put("Naos", new Star("Naos", "O", 120.89602791666667, -40.00314777777778, -30.82, 16.77));
        stars.put("Nunki", new Star("Nunki", "B", 283.81635708333334, -26.296722222222225, 13.87, -52.65));
        stars.put("Peacock", new Star("Peacock", "B", 306.41190750000004, -56.73509, 7.71, -86.15));
        stars.put("Phecda", new Star("Phecda", "A", 178.45769791666666, 53.694759999999995, 107.76, 11.16));
        stars.put("Polaris", new Star("Polaris", "F", 37.954515416666666, 89.26410944444444, 44.22, -11.75));
        stars.put("Pollux", new Star("Pollux", "K", 116.32895958333333, 28.02619861111111, -625.69, -45.96));
        stars.put("Procyon", new Star("Procyon", "F", 114.82549291666668, 5.224993055555555, -716.58, -1034.6));
        stars.put("Ras Alhague", new Star("Ras Alhague", "A", 263.7336270833333, 12.560034722222223, 110.08, -222.61));
        stars.put("Regulus", new Star("Regulus", "B", 152.09296124999997, 11.967206944444445, -249.4, 4.91));
        stars.put("Rigel", new Star("Rigel", "B", 78.63446791666667, -8.201640555555555, 1.87, -0.56));
        stars.put("Sadr", new Star("Sadr", "F", 305.55709125000004, 40.256679166666665, 2.43, -0.93));
        stars.put("Saiph", new Star("Saiph", "B", 86.93912041666667, -9.669604722222221, 1.55, -1.2));
        stars.put("Sargas", new Star("Sargas", "F", 264.3297108333333, -42.99782388888889, 6.06, -0.95));
        stars.put("Scheat", new Star("Scheat", "M", 345.94357291666665, 28.082789166666668, 187.76, 137.61));
        stars.put("Schedar", new Star("Schedar", "K", 10.126835416666667, 56.53733111111111, 50.36, -32.17));
        stars.put("Shaula", new Star("Shaula", "B", 263.4021666666667, -37.10382111111111, -8.9, -29.95));
        // σ Octantis has the declination closest to -90 in the table, at about -88.96, just as
        // Polaris, at about +89.26, has the one closest to +90.
        stars.put("σ Octantis", new Star("σ Octantis", "F", 317.1951637083333, -88.95649905555555, 25.75, 4.98));
        stars.put("Sirius", new Star("Sirius", "A", 101.28715541666668, -16.716115833333333, -546.05, -1223.14));
        stars.put("Spica", new Star("Spica", "B", 201.29824708333334, -11.161321944444445, -42.5, -31.73));
        stars.put("Vega", new Star("Vega", "A", 279.234735, 38.78369194444444, 201.03, 287.47));
        stars.put("Wei", new Star("Wei", "K", 252.54088749999997, -34.293231666666664, -611.84, -255.86));
        stars.put("Wezen", new Star("Wezen", "F", 107.09785125, -26.39319972222222, -2.75, 3.33));
    }

}
