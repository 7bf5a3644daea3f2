package com.zaldelio.spyglass;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.IntContaner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XPoisDB  extends SQLiteOpenHelper {
    Context context;

    private XPoisDB(Context context, String name, SQLiteDatabase.CursorFactory sqLiteFactory, int ddnVersion) {
        super(context, name, sqLiteFactory, ddnVersion);
        this.context = context;
        if (!doesTableExist()) {
            SGLog.d("XPoisDB SQLiteDatabase table doesn't exist, creating new");
            createTable(dBase());
        }
        load();
    }

    private SQLiteDatabase dBase() {
        return this.getWritableDatabase();
    }

    public static XPoisDB pois(Context context) {
        String name = "pois.data";
        return new XPoisDB(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SGLog.d("XPoisDB SQLiteDatabase onCreate");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        SGLog.d("XPoisDB SQLiteDatabase onUpgrade");
        recreateTable(db);
    }

    private void updateTimestamp() {
        timestamp = System.currentTimeMillis() / 1000.0;
    }

    public List<XPoi> pois = new ArrayList<>();
    private long primaryTargetId = -1;
    public float primaryTargetDistance = 0f;
    public int tempId;
    public double timestamp;
    private void load() {
        SharedPreferences state_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        primaryTargetId = state_prefs.getLong("pois.primary.key", -1);
        loadPoisData();
    }

    public XPoi createPoi(XPoi poi_to_copy, String name) {
        XPoi poi = new XPoi();
        poi.id = poi_to_copy.id;
        poi.setName(name);
        poi.track = true;
        poi.big = false;
        poi.setType(poi_to_copy.type());
        poi.azimuth = poi_to_copy.azimuth;
        poi.elevation = poi_to_copy.elevation;
        poi.setLatitudeLongitude(poi_to_copy.latitude(), poi_to_copy.longitude());
        poi.altitude = poi_to_copy.altitude;
        poi.r0 = poi_to_copy.r0;
        poi.d0 = poi_to_copy.d0;
        poi.rs = poi_to_copy.rs;
        poi.ds = poi_to_copy.ds;
        poi.temporary = false;
        saveNewPoiData(poi);
        updateTimestamp();
        return poi;
    }

    public XPoi createPoiBearing(String name, boolean track, boolean big, float azimuth, float elevation){
        return createPoiBearing(false, name, track, big, azimuth, elevation);
    }

    public XPoi createPoiBearing(boolean temporary, String name, boolean track, boolean big, float azimuth, float elevation){
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.setName(name);
        poi.track = track;
        poi.big = big;
        poi.setType(1);
        poi.azimuth = azimuth;
        poi.elevation = elevation;
        poi.temporary = temporary;
        if (!temporary) {
            saveNewPoiData(poi);
        }
        updateTimestamp();
        tempId +=1;
        return poi;
    }

    public XPoi createPoiGps(String name, boolean track, boolean big, float latitude, float longitude){
        return createPoiGps(false, name, track, big, latitude, longitude, 0);
    }

    public XPoi createPoiGps(String name, boolean track, boolean big, float latitude, float longitude, float altitude){
        return createPoiGps(false, name, track, big, latitude, longitude, altitude);
    }

    public XPoi createPoiGps(boolean temporary, String name, boolean track, boolean big, float latitude, float longitude){
        return createPoiGps(temporary, name, track, big, latitude, longitude, 0);
    }

    public XPoi createPoiGps(boolean temporary, String name, boolean track, boolean big, float latitude, float longitude, float altitude){
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.setName(name);
        poi.track = track;
        poi.big = big;
        poi.setType(2);
        poi.setLatitudeLongitude(latitude, longitude);
        poi.altitude = altitude;
        poi.temporary = temporary;
        if (!temporary) {
            saveNewPoiData(poi);
        }
        updateTimestamp();
        tempId +=1;
        return poi;
    }

    public XPoi createPoiStar(String name, boolean track, boolean big, float r0, float d0, float rs, float ds){
        return createPoiStar(false, name, track, big, r0, d0, rs, ds);
    }

    public XPoi createPoiStar(boolean temporary, String name, boolean track, boolean big, float r0, float d0, float rs, float ds){
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.setName(name);
        poi.track = track;
        poi.big = big;
        poi.setType(3);
        poi.r0 = r0;
        poi.d0 = d0;
        poi.rs = rs;
        poi.ds = ds;
        poi.temporary = temporary;
        if (!temporary) {
            saveNewPoiData(poi);
        }
        updateTimestamp();
        tempId +=1;
        return poi;
    }

    public XPoi createPoiWithData(Map<String, String> data) {
        if (data == null) return null;
        String type = null;
        boolean track = true;
        boolean big = false;
        if (data.containsKey("type")) {
            type = data.get("type");
        }
        if (type == null) return null;
        if (data.containsKey("track")) {
            track = Boolean.parseBoolean(data.get("track"));
        }
        if (data.containsKey("big")) {
            big = Boolean.parseBoolean(data.get("big"));
        }

        switch (type) {
            case "location":
                return createPoiGps(true,
                        data.containsKey("n") ? data.get("n") : "",
                        track,
                        big,
                        data.containsKey("lat") ? Float.parseFloat(data.get("lat")) : 0,
                        data.containsKey("lon") ? Float.parseFloat(data.get("lon")) : 0,
                        data.containsKey("alt") ? Float.parseFloat(data.get("alt")) : 0
                        );
            case "bearing":
                return createPoiBearing(true,
                        data.containsKey("n") ? data.get("n") : "",
                        track,
                        big,
                        data.containsKey("azimuth") ? Float.parseFloat(data.get("azimuth")) : 0,
                        data.containsKey("elevation") ? Float.parseFloat(data.get("elevation")) : 0
                        );
            case "star":
                return createPoiStar(true,
                        data.containsKey("n") ? data.get("n") : "",
                        track,
                        big,
                        data.containsKey("r0") ? Float.parseFloat(data.get("r0")) : 0,
                        data.containsKey("d0") ? Float.parseFloat(data.get("d0")) : 0,
                        data.containsKey("rs") ? Float.parseFloat(data.get("rs")) : 0,
                        data.containsKey("ds") ? Float.parseFloat(data.get("ds")) : 0
                );
            default:
                return null;
        }
    }

    public XPoi lookupPoiById(Long id) {
        XPoi return_pos = null;
        for (XPoi poi : pois) {
            if (poi.id == id.longValue()) {
                return_pos = poi;
                break;
            }
        }
        return return_pos;
    }

    XPoi lookupPoiAtIndex(int index) {
        XPoi return_pos = null;
        if (index < pois.size()) {
            return_pos = pois.get(index);
        }
        return return_pos;
    }

    public XPoi primaryTarget() {
        XPoi target = null;
        if (primaryTargetId >= 0) {
            for (XPoi poi : pois) {
                if (poi.id == primaryTargetId) {
                    target = poi;
                    break;
                }
            }
        }
        return target;
    }

    void setPrimaryTargetId(Long id) {
        primaryTargetId = id;
        for (XPoi poi : pois) {
            poi.setPrimary(poi.id == primaryTargetId);
        }
        SharedPreferences state_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings_editor = state_prefs.edit();
        settings_editor.putLong("pois.primary.key", primaryTargetId);
        settings_editor.apply();
    }

    void updatePoi(XPoi poi) {
        if (poi == null) return;
        updatePoiData(poi);
        updateTimestamp();
        if (!poi.primary() && primaryTargetId == poi.id) {
            setPrimaryTargetId(-1L);
        } else if (poi.primary() && primaryTargetId != poi.id) {
            setPrimaryTargetId(poi.id);
        }
    }

    void removeAllPois() {
        for (XPoi poi : pois) {
            if (poi.markerInfo != null
            && poi.markerInfo.marker != null) {
                poi.markerInfo.marker.remove();
            }
        }
        setPrimaryTargetId(-1L);
        pois.clear();
        recreateTable(dBase());
        updateTimestamp();
    }

    void removePoiAtIndex(int index) {
        if (index >= pois.size()) return;
        XPoi poi = pois.get(index);
        if (removePoiData(poi)) {
            if (poi.markerInfo != null
                    && poi.markerInfo.marker != null) {
                poi.markerInfo.marker.remove();
            }
            if (primaryTargetId == poi.id) {
                setPrimaryTargetId(-1L);
            }
            pois.remove(poi);
            updatePoisIndexes();
        }
        updateTimestamp();
    }

    void movePoiFromAtoB(int index_a, int index_b) {
        if (index_a == index_b
                || index_a >= pois.size()
                || index_b >= pois.size()) return;
        XPoi poi = pois.get(index_a);
        pois.remove(index_a);
        pois.add(index_b, poi);
        updatePoisIndexes();
        updateTimestamp();
    }

    void movePoiTo(XPoi poi, int index) {
        if (index == poi.index
            || index >= pois.size()) return;
        pois.remove(poi);
        pois.add(index, poi);
        updatePoisIndexes();
        updateTimestamp();
    }

    void swapPois(int index_a, int index_b) {
        if (index_a == index_b) return;
        XPoi poi_a = pois.get(index_a);
        XPoi poi_b = pois.get(index_b);
        pois.remove(index_a);
        pois.add(index_a, poi_b);
        pois.remove(index_b);
        pois.add(index_b, poi_a);
        updatePoisIndexes();
        updateTimestamp();
    }

    private class comparatorByName implements Comparator<XPoi> {
        @Override
        public int compare(XPoi o1, XPoi o2) {
            return o1.name().compareToIgnoreCase(o2.name());
        }
    }

    void sortByName() {
        Collections.sort(pois, new comparatorByName());
        updatePoisIndexes();
        updateTimestamp();
    }

    private class comparatorByTypeName implements Comparator<XPoi> {
        @Override
        public int compare(XPoi o1, XPoi o2) {
            if (o1.type() < o2.type()) {
                return -1;
            } else if (o2.type() < o1.type()) {
                return 1;
            }
            return o1.name().compareToIgnoreCase(o2.name());
        }
    }

    void sortByTypeName() {
        Collections.sort(pois, new comparatorByTypeName());
        updatePoisIndexes();
        updateTimestamp();
    }

    private class comparatorByRangeVisibility implements Comparator<XPoi> {
        @Override
        public int compare(XPoi o1, XPoi o2) {
            // stars below the horizon go last
            int o1_type = o1.type() == XPoi.POI_TYPE_STAR && o1.elevation < 0 ? 1 : 0;
            int o2_type = o2.type() == XPoi.POI_TYPE_STAR && o2.elevation < 0 ? 1 : 0;
            if (o1_type < o2_type) {
                return -1;
            } else if (o2_type < o1_type) {
                return 1;
            }
            if (o1.type() < o2.type()) {
                return -1;
            } else if (o2.type() < o1.type()) {
                return 1;
            }
            if (o1.distance < o2.distance) {
                return -1;
            } else if (o2.distance < o1.distance) {
                return 1;
            }
            return o1.name().compareToIgnoreCase(o2.name());
        }
    }

    void sortByRangeVisibility() {
        Collections.sort(pois, new comparatorByRangeVisibility());
        updatePoisIndexes();
        updateTimestamp();
    }

    static String prefixUsingFormat(String format) {
        String s = null;
        if (format.equals("spyglass") || format.equals("txt")) {
            // do nothing
        } else if (format.equals("kml")) {
            s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                    + "<Document>\n"
                    + "<Folder>\n"
                    + "<name>Placemarks</name>\n"
            ;
        } else if (format.equals("gpx")) {
            s = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                    + "<gpx>\n"
            ;
        }
        return s;
    }

    static String suffixUsingFormat(String format) {
        String s = null;
        if (format.equals("spyglass") || format.equals("txt")) {
            // do nothing
        } else if (format.equals("kml")) {
            s = "</Folder>\n"
                    + "</Document>\n"
                    + "</kml>"
            ;
        } else if (format.equals("gpx")) {
            s = "</gpx>"
            ;
        }
        return s;
    }

    byte[] fileDataUsingFormat(String format, char g_type, boolean add_all) {
        return fileDataUsingFormat(format, g_type, add_all, null);
    }

    byte[] fileDataUsingFormat(String format, char g_type, boolean add_all, IntContaner counter) {
        StringBuilder body = new StringBuilder();
        String prefix = XPoisDB.prefixUsingFormat(format);
        if (prefix != null) {
            body.append(prefix);
        }

        for (XPoi poi : pois) {
            String s = poi.stringUsingFormat(format, g_type, add_all);
            if (s != null && s.length() > 0) {
                body.append(s);
                if (counter != null) {
                    counter.value++;
                }
            }
        }

        String suffix = XPoisDB.suffixUsingFormat(format);
        if (suffix != null) {
            body.append(suffix);
        }
        String body_string = String.valueOf(body);
        return body_string.getBytes();
    }

    // PRIVATE

    private boolean doesTableExist() {
        SGLog.d("SGTilesDBHandler doesTableExists");
        boolean result = false;
        try {
            SQLiteDatabase db = dBase();
            Cursor c = db.rawQuery("SELECT NAME FROM sqlite_master WHERE TYPE = 'table' and name = 'pois'", null);
            if (!c.isClosed()) {
                if (c.getCount() > 0) result = true;
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void createTable(SQLiteDatabase db) {
        SGLog.d("XPoisDB createTable");
        if (db.isOpen()) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS pois ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "ind INTEGER,"
                        + "type INTEGER,"
                        + "track INTEGER,"
                        + "big INTEGER,"
                        + "latitude REAL,"
                        + "longitude REAL,"
                        + "altitude REAL,"
                        + "r0 REAL,"
                        + "d0 REAL,"
                        + "rs REAL,"
                        + "ds REAL,"
                        + "azimuth REAL,"
                        + "elevation REAL,"
                        + "name BLOB);"
                        + "ANALYZE;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void recreateTable(SQLiteDatabase db) {
        SGLog.d("XPoisDB dropTable");
        if (db == null || !db.isOpen()) return;
        try {
            db.execSQL("DROP TABLE IF EXISTS pois; VACUUM;");
        } catch (Exception e) {
            e.printStackTrace();
        }
        createTable(db);
    }

    private void saveNewPoiData(XPoi poi) {
        poi.index = pois.size();
        byte[] name_data = poi.name().getBytes();
        SQLiteDatabase db = dBase();
        String sql = String.format(Locale.US,
                "INSERT INTO pois "
                + "(ind,type,track,big,latitude,longitude,altitude,r0,d0,rs,ds,azimuth,elevation,name) "
                + "VALUES (%d,%d,%d,%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,?);",
                poi.index,
                poi.type(),
                poi.track ? 1 : 0,
                poi.big ? 1 : 0,
                poi.latitude(),
                poi.longitude(),
                poi.altitude,
                poi.r0,
                poi.d0,
                poi.rs,
                poi.ds,
                poi.azimuth,
                poi.elevation
                );
        boolean result = executeWithNameData(db, sql, name_data);
        if (result) {
            poi.id = getLasPoiId();
            pois.add(poi);
        }
        SGLog.d("XPoisDB addNewPoi: " + result);
    }

    /**
     * Runs sql in a transaction of its own with name_data bound to its one parameter; false when
     * it throws.
     */
    private static boolean executeWithNameData(SQLiteDatabase db, String sql, byte[] name_data) {
        try {
            db.beginTransaction();
            try (SQLiteStatement stmt = db.compileStatement(sql)) {
                stmt.clearBindings();
                stmt.bindBlob(1, name_data);
                stmt.executeInsert();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updatePoisIndexes() {
        SQLiteDatabase db = dBase();
        for (int index = 0; index < pois.size(); index++) {
            XPoi poi = pois.get(index);
            if (poi.index == index) {
                SGLog.d("XPoisDB skip poi index: " + index);
                continue;
            }
            poi.index = index;
            String sql = String.format(Locale.US,
                    "UPDATE pois SET ind = %d WHERE id == %d;",
                    poi.index,
                    poi.id);
            boolean result = false;
            try {
                db.execSQL(sql);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            SGLog.d("XPoisDB update poi index: " + index + " " + result);
        }
    }

    private void updatePoiData(XPoi poi) {
        byte[] name_data = poi.name().getBytes();
        SQLiteDatabase db = dBase();
        String sql = String.format(Locale.US,
                "UPDATE pois SET "
                        + "ind = %d,"
                        + "type = %d,"
                        + "track = %d,"
                        + "big = %d,"
                        + "latitude = %f,"
                        + "longitude = %f,"
                        + "altitude = %f,"
                        + "r0 = %f,"
                        + "d0 = %f,"
                        + "rs = %f,"
                        + "ds = %f,"
                        + "azimuth = %f,"
                        + "elevation = %f,"
                        + "name = ?"
                        + " WHERE id == %d;",
                        poi.index,
                        poi.type(),
                        poi.track ? 1 : 0,
                        poi.big ? 1 : 0,
                        poi.latitude(),
                        poi.longitude(),
                        poi.altitude,
                        poi.r0,
                        poi.d0,
                        poi.rs,
                        poi.ds,
                        poi.azimuth,
                        poi.elevation,
                        poi.id
                );
        boolean result = executeWithNameData(db, sql, name_data);
        SGLog.d("XPoisDB updatePoi: " + result);
    }

    private boolean removePoiData(XPoi poi) {
        boolean result = false;
        String sql = String.format(Locale.US,
                "DELETE FROM pois WHERE id == %d;",
                poi.id);
        try {
            SQLiteDatabase db = dBase();
            db.execSQL(sql);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SGLog.d("XPoisDB removePoi: " + result);
        return result;
    }

    private long getLasPoiId() {
        long return_id = -1;
        try {
            SQLiteDatabase db = dBase();
            Cursor c = db.rawQuery("SELECT id FROM pois ORDER BY id DESC LIMIT 1",null);
            if (c != null ) {
                if  (c.moveToFirst()) {
                    return_id = c.getLong(0);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SGLog.d("XPoisDB getLasPoiId: " + return_id);
        return return_id;
    }

    private void loadPoisData() {
        pois.clear();
        try {
            SQLiteDatabase db = dBase();
            Cursor c = db.rawQuery("SELECT * FROM pois;", null);
            if (!c.isClosed() && c.moveToFirst() && c.getCount() > 0) {
                while (!c.isAfterLast()) {
                    XPoi poi = new XPoi();
                    poi.id = c.getInt(0);
                    poi.index = c.getInt(1);
                    poi.setType(c.getInt(2));
                    poi.track = c.getInt(3) == 1;
                    poi.big = c.getInt(4) == 1;
                    poi.setLatitudeLongitude(c.getFloat(5), c.getFloat(6));
                    poi.altitude = c.getFloat(7);
                    poi.r0 = c.getFloat(8);
                    poi.d0 = c.getFloat(9);
                    poi.rs = c.getFloat(10);
                    poi.ds = c.getFloat(11);
                    poi.azimuth = c.getFloat(12);
                    poi.elevation = c.getFloat(13);
                    poi.setName(new String(c.getBlob(14)));
                    poi.setPrimary(primaryTargetId == poi.id);
                    pois.add(poi);
                    c.moveToNext();
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(pois, new comparatorByIndex());
        SGLog.d("XPoisDB loadPois: " + pois.size());
        updateTimestamp();
    }

    private class comparatorByIndex implements Comparator<XPoi> {
        @Override
        public int compare(XPoi o1, XPoi o2) {
            if (o1.index < o2.index) {
                return -1;
            } else if (o2.index < o1.index) {
                return 1;
            }
            return 0;
        }
    }

    public static XPoi createPoiFromClipboard(Context context) {
        // Called to get/paste clipboard with spyglass pois
        String input_string = SGSettings.getTextFromClipboard(context);
        if (input_string == null || input_string.length() == 0) return null;

        XPoi new_poi = null;

        if (input_string.startsWith("bearing: ")) {

            SGLog.d("SGSettings: parse bearing");

            String[] words = input_string.split(" ");
            ArrayList<String> words_array = new ArrayList<>(Arrays.asList(words));
            if (2 >= words_array.size()) {
                return null;
            }

            words_array.remove(0);

            StringBuilder name_string_builder = null;
            while (2 < words_array.size()) {
                if (name_string_builder == null) {
                    name_string_builder = new StringBuilder(words_array.get(0));
                } else {
                    name_string_builder.append(" ").append(words_array.get(0));
                }
                words_array.remove(0);
            }

            DoubleContaner _azimuth = new DoubleContaner();
            DoubleContaner _elevation = new DoubleContaner();
            if (gps.string_to_degrees(words_array.get(0), _azimuth)
                    && gps.string_to_degrees(words_array.get(1), _elevation)
                    ) {
                new_poi = new XPoi();
                new_poi.setType(1);
                if (name_string_builder != null) {
                    new_poi.setName(name_string_builder.toString());
                }
                new_poi.azimuth = (float) _azimuth.value;
                new_poi.elevation = (float) _elevation.value;
            }
        } else if (input_string.startsWith("star: ")) {

            SGLog.d("SGSettings: parse star");

            String[] words = input_string.split(" ");
            ArrayList<String> words_array = new ArrayList<>(Arrays.asList(words));
            if (4 >= words_array.size()) {
                return null;
            }

            words_array.remove(0);

            StringBuilder name_string_builder = null;
            while (4 < words_array.size()) {
                if (name_string_builder == null) {
                    name_string_builder = new StringBuilder(words_array.get(0));
                } else {
                    name_string_builder.append(" ").append(words_array.get(0));
                }
                words_array.remove(0);
            }

            DoubleContaner _r0 = new DoubleContaner();
            DoubleContaner _d0 = new DoubleContaner();
            DoubleContaner _rs = new DoubleContaner();
            DoubleContaner _ds = new DoubleContaner();
            if (gps.string_to_degrees(words_array.get(0), _r0)
                    && gps.string_to_degrees(words_array.get(1), _d0)
                    && gps.string_to_degrees(words_array.get(2), _rs)
                    && gps.string_to_degrees(words_array.get(3), _ds)
                    ) {
                new_poi = new XPoi();
                new_poi.setType(3);
                if (name_string_builder != null) {
                    new_poi.setName(name_string_builder.toString());
                }
                new_poi.r0 = (float) _r0.value;
                new_poi.d0 = (float) _d0.value;
                new_poi.rs = (float) _rs.value;
                new_poi.ds = (float) _ds.value;
            }
        } else {
            new_poi = XPoisDB.parseLocationFromString(input_string);
        }

        return new_poi;
    }

    public static XPoi parseLocationFromString(String input_string) {
        double x = 0;
        double y = 0;
        double altitude = 0;
        boolean valid = false;
        String name = null;

        SGLog.d("SGSettings: parseLocationFromString: " + input_string);

        if (input_string.startsWith("location: ")) {

            SGLog.d("SGSettings: parse location");

            String[] words = input_string.split(" ");
            ArrayList<String> words_array = new ArrayList<>(Arrays.asList(words));

            words_array.remove(0);

            if (words_array.size() == 0) {
                return null;
            }

            if (words_array.get(words_array.size() - 1).endsWith(")")) {
                // collect the trailing "(...)" altitude words
                List<String> alt_words = new ArrayList<String>();
                boolean app_done = false;
                while (words_array.size() > 0) {
                    int alt_index = words_array.size() - 1;
                    String alt_word = words_array.get(alt_index);
                    words_array.remove(alt_index);
                    if (alt_word.endsWith(")")) {
                        alt_word = alt_word.substring(0, alt_word.length() - 1);
                    }
                    if (alt_word.startsWith("(")) {
                        alt_word = alt_word.substring(1, alt_word.length());
                        app_done = true;
                    }
                    alt_words.add(0, alt_word);
                    if (app_done) {
                        break;
                    }
                }
                if (alt_words.size() > 0) {
                    String sub = TextUtils.join(" ", alt_words.toArray());
                    char output_metric = SGSettings.metric() ? (char) 1 : (char) 0;
                    char azimuth_prefix = SGSettings.metric() ? '\0' : '\0';
                    DoubleContaner output = new DoubleContaner();
                    if (!gps.gps_parse_distance_format(sub, output_metric, azimuth_prefix, output)) {
                        altitude = 0;
                    } else {
                        altitude = gps.distance_to_units(output.value, '\u0001', '\0');
                    }
                }
            }

            if (words_array.size() == 0) return null;

            String intermediate_line = TextUtils.join(" ", words_array.toArray());
            DoubleContaner x_output = new DoubleContaner();
            DoubleContaner y_output = new DoubleContaner();
            if (gps.gps_parse_everything(intermediate_line, x_output, y_output)) {
                x = x_output.value;
                y = y_output.value;
                valid = true;
                int at = intermediate_line.lastIndexOf('@');
                name = at > 0 ? intermediate_line.substring(0, at) : null;
            }
        } else {
            Map<String, String> data = gps.gps_parse_spyglass_location(input_string);
            if (data != null) {
                SGLog.d("SGSettings: parse spyglass_location");
                x = data.containsKey("lat") ? Float.parseFloat(data.get("lat")) : 0;
                y = data.containsKey("lon") ? Float.parseFloat(data.get("lon")) : 0;
                altitude = data.containsKey("alt") ? Float.parseFloat(data.get("alt")) : 0;
                valid = true;
            } else {
                SGLog.d("SGSettings: parse everything");
                DoubleContaner x_output = new DoubleContaner();
                DoubleContaner y_output = new DoubleContaner();
                if (gps.gps_parse_everything(input_string, x_output, y_output)) {
                    if (SGSettings.grid == 4) {
                        gps.gps_parse_utm_and_fix_hemisphere_preference(input_string, x_output, y_output);
                    }
                    x = x_output.value;
                    y = y_output.value;
                    valid = true;
                } else {
                    SGLog.d("SGSettings: parse failed");
                }
            }
        }
        if (valid) {
            XPoi new_poi = new XPoi();
            new_poi.setType(2);
            new_poi.setName(name);
            new_poi.setLatitudeLongitude((float) x, (float) y);
            new_poi.altitude = (float) altitude;
            return new_poi;
        }
        return null;
    }
}
