/*
 * Keeps the app's points of interest in memory and mirrors them into the default SharedPreferences
 * so they survive restarts. Each poi lives in the pois map under its integer id, while ids holds
 * the display order, and the index field of a listed poi is kept equal to its position in ids by
 * load, create, delete, move, swap and the sorts. Stored state uses the keys poisMap.ids.size and
 * poisMap.ids.N for the order and poisMap.<id>.<field> for each field. The single-field update
 * methods write only their own key, while the create methods and whole-poi updates rewrite the id
 * order and every field. Temporary pois come from a separate counter and are neither kept in the
 * map nor persisted. The item* methods expose the ordered list to a row-based view, and the export
 * methods wrap per-poi text in KML or GPX envelopes.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Each construction reads the preferences again, so two instances hold separate in-memory copies
 * of the same stored data.
 */
public class XPois
{
    /**
     * Id given to the next created poi. After load it is one more than the largest stored id:
     * stored ids 0, 3 and 5 give 6, and with nothing stored it stays 0. clear also uses it as the
     * upper bound of the field keys it erases.
     */
    public int nextId;

    /**
     * All known pois by id. Lookups by id go here, while ordering lives in ids.
     */
    public HashMap<Integer, XPoi> pois;
    /**
     * Display order of poi ids: position i holds the id whose poi has index i. It is persisted as
     * poisMap.ids.size plus poisMap.ids.0, poisMap.ids.1 and so on.
     */
    public ArrayList<Integer> ids;

    /**
     * Within this class only the constructor sets it false and only createDestination sets it
     * true.
     */
    public boolean destinationChanged;

    /**
     * Poi with id 0. It is set when load meets id 0 or when createDestination builds one, and
     * cleared by removeDestination.
     */
    private XPoi destination;

    /**
     * Last observer position given to setCoordinate. has_coordinate turns true on the first such
     * call and is not reset anywhere here; itemComment reads it to decide whether distance and
     * azimuth are shown.
     */
    private CLLocationCoordinate2D coordinate;
    private boolean has_coordinate;
    /**
     * Observer altitude given to setAltitude; has_altitude turns true once a value different from
     * the current one arrives.
     */
    public float altitude;
    public boolean has_altitude;
    /**
     * Seconds since the epoch with a fractional part, rewritten by updateTimestamp after most
     * changes to the list.
     */
    public double timestamp;

    /**
     * Star name to spectral class letter, filled by loadSpectrum and read by itemImage. A key must
     * equal a poi's fullName exactly to match.
     */
    public HashMap<String,String> spectrum;

    public int units;

    /**
     * Counter for temporary poi ids. It restarts at 0 on every load and is independent of nextId.
     */
    public int tempId;

    /**
     * Used only to reach the default SharedPreferences.
     */
    Context context;

    /**
     * Reads the stored list first. When nothing is listed, reset erases any leftover keys and
     * starts from empty maps. destination is set to null before load so that load can assign it
     * when it meets id 0.
     */
    public XPois(Context c)
    {
        destinationChanged = false;
        destination = null;

        this.context = c;

        load();

        if (ids.size() == 0)
        {
            reset();
        }
    }

    /**
     * Plain factory with the same effect as the constructor.
     */
    public static XPois pois(Context c)
    {
        return new XPois(c);
    }

    /**
     * Builds an instance and then resets it. This erases the stored id order and all field keys
     * for ids below nextId, so the result always starts empty.
     */
    public static XPois defaultPois(Context c)
    {
        XPois s = XPois.pois(c);
        s.reset();
        return s;
    }

    /**
     * Builds the poi with the fixed id 0 as a big, GPS-style location marked primary, and stores
     * it under id 0, replacing any previous poi with that id. The ordering list is emptied first,
     * so afterwards ids and the persisted order hold only 0. Other entries stay in the pois map
     * but are no longer listed.
     */
    public XPoi createDestination(String name, boolean track, float latitude, float longitude, float altitude)
    {
        destination = new XPoi();

        destination.id = 0;
        destination.index = 0;
        destination.fullName = name;
        destination.shortName = XPoi.shortName(destination.fullName);
        destination.track = track;
        destination.big = true;
        destination.bearing = false;
        destination.gps_2 = true;
        destination.star = false;
        destination.latitude = latitude;
        destination.longitude = longitude;
        destination.altitude = altitude;
        destination.r0 = 0.f;
        destination.d0 = 0.f;
        destination.rs = 0.f;
        destination.ds = 0.f;
        destination.azimuth = 0.f;
        destination.elevation = 0.f;
        destination.primary = true;

        // Emptying ids before the add makes index 0 match the destination's position.
        ids.clear();
        Integer h = new Integer(destination.id);
        pois.put(h, destination);
        ids.add(h);
        savePoisIds();
        savePoi(destination);

        // Keeps id 0 from being handed out again: a nextId of 0 becomes 1, while a larger nextId
        // is left alone.
        if (nextId <= destination.id)
        {
            nextId = destination.id + 1;
        }

        destinationChanged = true;
        return destination;
    }

    /**
     * Deletes id 0 from the map, the order and the preferences through deletePoi. With no
     * destination, nothing happens.
     */
    public void removeDestination()
    {
        if (destination != null)
        {
            deletePoi(destination.id);
            destination = null;
        }
    }

    public XPoi destination()
    {
        return destination;
    }

    /**
     * Stores the reference only when there is no coordinate yet or when latitude or longitude
     * differ, so repeated identical fixes keep the first object. input must not be null, since its
     * fields are read.
     */
    public void setCoordinate(CLLocationCoordinate2D input)
    {
        if ((coordinate == null) || (input.latitude != coordinate.latitude) || (input.longitude != coordinate.longitude))
        {
            coordinate = input;
            has_coordinate = true;
        }
    }

    public CLLocationCoordinate2D getCoordinate()
    {
        return coordinate;
    }

    public boolean hasCoordinate()
    {
        return has_coordinate;
    }

    /**
     * Uses an exact float comparison, so any change, however small, is stored and sets
     * has_altitude. Because altitude starts at 0, an input of exactly 0 before any other value
     * leaves has_altitude false.
     */
    void setAltitude(float input)
    {
        if (input != altitude)
        {
            altitude = input;
            has_altitude = true;
        }
    }

    void updateTimestamp()
    {
        // Converts milliseconds to seconds with a fraction: 1500 ms gives 1.5.
        timestamp = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Erases the persisted list in one editor. It removes the order slots, then all fifteen field
     * keys for every id from 0 to nextId-1, and commits before emptying the in-memory state. Ids
     * at or above nextId are not visited, so the erase relies on nextId exceeding every stored id,
     * which load and the create methods keep true.
     */
    void clear()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Reads the stored size rather than ids.size(), so every slot written by an earlier save
        // is removed even when the in-memory list differs.
        int size = sp.getInt("poisMap.ids.size", 0);
        for (int i = 0; i < size; i++)
        {
            editor.remove("poisMap.ids." + i);
        }
        editor.remove("poisMap.ids.size");

        // With nextId 4, the field keys for ids 0, 1, 2 and 3 are removed.
        for (int id = 0; id < nextId; id++)
        {
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.name", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.track", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.big", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.bearing", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.gps", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.star", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.latitude", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.longitude", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.altitude", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.r0", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.d0", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.rs", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.ds", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.azimuth", id));
            editor.remove(String.format(Locale.getDefault(),"poisMap.%d.elevation", id));
        }

        // commit writes synchronously, so a load right after this sees the erased state.
        editor.commit();

        // Reset only after the erase loop, because the loop needs the old value as its bound.
        nextId = 0;
        ids = new ArrayList<Integer>(10);
        pois = new HashMap<Integer,XPoi>(10);

        updateTimestamp();
    }

    /**
     * Same effect as clear.
     */
    void reset()
    {
        clear();
    }

    /**
     * Fills the star-name to spectral-class table used by itemImage. load calls it first, so the
     * table exists before any poi is read. Names with Greek letters must match a poi's fullName
     * character for character.
     */
    void loadSpectrum() {
        spectrum = new HashMap<String, String>(100);
        spectrum.put("Achernar", "B");
        spectrum.put("Adara", "B");
        spectrum.put("Agena", "B");
        spectrum.put("Aldebaran", "K");
        spectrum.put("Alderamin", "A");
        spectrum.put("Algieba", "K");
        spectrum.put("Algol", "B");
        spectrum.put("Alhena", "A");
        spectrum.put("Alioth", "A");
        spectrum.put("Alkaid", "B");
        spectrum.put("Almach", "K");
        spectrum.put("Alnair", "B");
        spectrum.put("Alnilam", "B");
        spectrum.put("Alnitak", "O");
        spectrum.put("α Centauri (A)", "G");
        spectrum.put("α Centauri (B)", "K");
        spectrum.put("α Crucis (A)", "B");
        spectrum.put("α Crucis (B)", "B");
        spectrum.put("α Lupi", "B");
        spectrum.put("Alphard", "K");
        spectrum.put("Alphecca", "A");
        spectrum.put("Alpheratz", "B");
        spectrum.put("Altair", "A");
        spectrum.put("Aludra", "B");
        spectrum.put("Ankaa", "K");
        spectrum.put("Antares", "M");
        spectrum.put("Arcturus", "K");
        spectrum.put("Aspidiske", "A");
        spectrum.put("Atria", "K");
        spectrum.put("Avior", "K");
        spectrum.put("Bellatrix", "B");
        spectrum.put("β Gruis", "M");
        spectrum.put("β Tauri", "B");
        spectrum.put("Betelgeuse", "M");
        spectrum.put("Canopus", "F");
        spectrum.put("Capella (A)", "G");
        spectrum.put("Capella (B)", "G");
        spectrum.put("Caph", "F");
        spectrum.put("Castor", "A");
        spectrum.put("δ Velorum", "A");
        spectrum.put("Deneb Kaitos", "K");
        spectrum.put("Deneb", "A");
        spectrum.put("Denebola", "A");
        spectrum.put("Dschubba", "B");
        spectrum.put("Dubhe", "K");
        spectrum.put("Enif", "K");
        spectrum.put("ε Centauri", "B");
        spectrum.put("η Centauri", "B");
        spectrum.put("Etamin", "K");
        spectrum.put("Fomalhaut", "A");
        spectrum.put("γ Cassiopeiae", "B");
        spectrum.put("γ Crucis", "M");
        spectrum.put("γ Velorum", "W");
        spectrum.put("Gienah", "K");
        spectrum.put("Girtab", "B");
        spectrum.put("Hamal", "K");
        spectrum.put("κ Velorum", "B");
        spectrum.put("Kaus Australis", "B");
        spectrum.put("Kochab", "K");
        spectrum.put("λ Velorum", "K");
        spectrum.put("Markab", "B");
        spectrum.put("Menkent", "K");
        spectrum.put("Merak", "A");
        spectrum.put("Miaplacidus", "A");
        spectrum.put("Mimosa", "B");
        spectrum.put("Mirach", "M");
        spectrum.put("Mirfak", "F");
        spectrum.put("Mizar", "A");
        spectrum.put("Murzim", "B");
        spectrum.put("Naos", "O");
        spectrum.put("Nunki", "B");
        spectrum.put("Peacock", "B");
        spectrum.put("Phecda", "A");
        spectrum.put("Polaris", "F");
        spectrum.put("Pollux", "K");
        spectrum.put("Procyon", "F");
        spectrum.put("Ras Alhague", "A");
        spectrum.put("Regulus", "B");
        spectrum.put("Rigel", "B");
        spectrum.put("Sadr", "F");
        spectrum.put("Saiph", "B");
        spectrum.put("Sargas", "F");
        spectrum.put("Scheat", "M");
        spectrum.put("Schedar", "K");
        spectrum.put("Shaula", "B");
        spectrum.put("Sirius", "A");
        spectrum.put("Spica", "B");
        spectrum.put("Vega", "A");
        spectrum.put("Wei", "K");
        spectrum.put("Wezen", "F");
    }

    /**
     * Rebuilds the in-memory list from preferences. It reads the stored id order, then reads the
     * fifteen field keys for each id with defaults of false, 0 and an empty name, so a missing key
     * yields a default rather than an error. A missing poisMap.ids.N slot reads as id 0.
     */
    void load()
    {
        loadSpectrum();

        // Both counters restart at 0 because neither is stored; nextId is recomputed from the
        // stored ids below.
        tempId = 0;
        nextId = 0;

        ids = new ArrayList<Integer>(10);
        pois = new HashMap<Integer, XPoi>(10);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int size = sp.getInt("poisMap.ids.size", 0);
        ArrayList<Integer> persistentIds = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++)
        {
            persistentIds.add(sp.getInt("poisMap.ids." + i, 0));
        }
        SGLog.d( "XPois persistentIds size: " + persistentIds.size()  );

        // With nothing stored, nextId stays 0 and the timestamp is not touched.
        if (persistentIds.size() != 0)
        {
            for (Integer id : persistentIds)
            {
                // Tracks the largest id seen; the nextId++ after the loop turns it into the first
                // free id.
                if (nextId < id)
                {
                    nextId = id;
                }

                XPoi poi = new XPoi();
                poi.id = id;
                // Taken before the add, so it equals the position this id is about to occupy.
                poi.index = ids.size();
                poi.fullName = sp.getString( String.format(
                        Locale.getDefault(),"poisMap.%d.name", poi.id), "" );
                poi.shortName = XPoi.shortName(poi.fullName);
                poi.track = sp.getBoolean(
                        String.format(Locale.getDefault(),"poisMap.%d.track", poi.id), false);
                poi.big = sp.getBoolean(
                        String.format(Locale.getDefault(),"poisMap.%d.big", poi.id), false);
                poi.bearing = sp.getBoolean(
                        String.format(Locale.getDefault(),"poisMap.%d.bearing", poi.id), false);
                poi.gps_2 = sp.getBoolean(
                        String.format(Locale.getDefault(),"poisMap.%d.gps", poi.id), false);
                poi.star = sp.getBoolean(
                        String.format(Locale.getDefault(),"poisMap.%d.star", poi.id), false);
                poi.latitude =  sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.latitude", poi.id),0.f);
                poi.longitude = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.longitude", poi.id),0.f);
                poi.altitude = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.altitude", poi.id),0.f);
                poi.r0 = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.r0", poi.id),0.f);
                poi.d0 = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.d0", poi.id),0.f);
                poi.rs = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.rs", poi.id),0.f);
                poi.ds = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.ds", poi.id),0.f);
                poi.azimuth = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.azimuth", poi.id),0.f);
                poi.elevation = sp.getFloat(
                        String.format(Locale.getDefault(),"poisMap.%d.elevation", poi.id),0.f);

                // A duplicated stored id would appear twice in ids but map to one poi, the one
                // read last, whose index is the later position.
                pois.put(id, poi);
                ids.add(id);

                // the poi stored under id 0 is the destination
                if (poi.id == 0)
                {
                    destination = poi;
                    destination.primary = true;
                }
            }

            // With stored ids 0, 3 and 5, nextId is 5 here and 6 after the increment.
            nextId++;

            updateTimestamp();
        }
    }

    /**
     * Writes the id order and every listed poi through one editor and one commit. Pois that are in
     * the map but not in ids are not written.
     */
    void save()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        savePoisIds(editor);

        for (Integer id : ids)
        {
            XPoi poi = pois.get(id);
            savePoi(poi,editor);
        }

        editor.commit();
    }

    /**
     * Commits only the id order; field keys are untouched.
     */
    void savePoisIds()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        savePoisIds(editor);

        editor.commit();
    }

    /**
     * Writes the size and one slot per position. When the list shrinks, the old slots beyond the
     * new size stay in storage, but load reads only up to the stored size. Going from 3 ids to 2
     * keeps poisMap.ids.2, and size 2 hides it.
     */
    void savePoisIds(SharedPreferences.Editor editor)
    {
        editor.putInt("poisMap.ids.size", ids.size());
        for (int i = 0; i < ids.size(); i++)
        {
            editor.putInt("poisMap.ids." + i, ids.get(i));
        }
    }

    /**
     * Saves one poi's fields with its own commit.
     */
    void savePoi(XPoi poi)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        savePoi(poi, editor);

        editor.commit();
    }

    /**
     * Writes the fifteen field keys of one poi into the caller's editor without committing. The
     * key names must match those read in load and erased in clear and removePoi; the gps key holds
     * gps_2.
     */
    void savePoi(XPoi poi, SharedPreferences.Editor editor)
    {
        editor.putString(
                String.format(Locale.getDefault(),
                        "poisMap.%d.name", poi.id), poi.fullName);
        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.track", poi.id), poi.track);
        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.big", poi.id), poi.big);
        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.bearing", poi.id), poi.bearing);
        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.gps", poi.id), poi.gps_2);
        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.star", poi.id), poi.star);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.latitude", poi.id), poi.latitude);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.longitude", poi.id), poi.longitude);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.altitude", poi.id), poi.altitude);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.r0", poi.id), poi.r0);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.d0", poi.id), poi.d0);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.rs", poi.id), poi.rs);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.ds", poi.id), poi.ds);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.azimuth", poi.id), poi.azimuth);
        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.elevation", poi.id), poi.elevation);
    }

    /**
     * Erases one poi's field keys with its own commit.
     */
    void removePoi(XPoi poi)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        removePoi(poi,editor);

        editor.commit();
    }

    /**
     * Removes the same fifteen keys that savePoi writes. The id order is not touched, so callers
     * must also update ids, as deletePoi does.
     */
    void removePoi(XPoi poi, SharedPreferences.Editor editor)
    {
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.name", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.track", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.big", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.bearing", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.gps", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.star", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.latitude", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.longitude", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.altitude", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.r0", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.d0", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.rs", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.ds", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.azimuth", poi.id));
        editor.remove(String.format(Locale.getDefault(),"poisMap.%d.elevation", poi.id));
    }

    /**
     * Builds a bearing poi from azimuth and elevation using tempId instead of nextId. It is not
     * put in pois or ids, is not persisted, and its index is not assigned here, so its id can
     * equal that of a stored poi.
     */
    public XPoi temporaryPoiWithAE(String name, boolean track, float azimuth, float elevation)
    {
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = true;
        poi.gps_2 = false;
        poi.star = false;
        poi.latitude = 0.f;
        poi.longitude = 0.f;
        poi.altitude = 0.f;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = azimuth;
        poi.elevation = elevation;
        poi.setTemporary(true);

        tempId ++;
        return poi;
    }

    /**
     * GPS-style temporary poi at altitude 0, with the same id and storage rules as
     * temporaryPoiWithAE.
     */
    public XPoi temporaryPoiWithLL(String name, boolean track, float latitude, float longitude)
    {
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = true;
        poi.star = false;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.altitude = 0.f;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;
        poi.setTemporary(true);

        tempId ++;
        return poi;
    }

    /**
     * Same as the four-argument form but keeps the given altitude.
     */
    public XPoi temporaryPoiWithLL(String name, boolean track, float latitude, float longitude, float altitude)
    {
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = true;
        poi.star = false;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.altitude = altitude;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;
        poi.setTemporary(true);

        tempId ++;
        return poi;
    }

    /**
     * Star temporary poi built from r0, d0, rs and ds with all location and bearing values zero.
     * It follows the same id and storage rules as the other temporary builders.
     */
    public XPoi temporaryPoiWithRD(String name, boolean track, float r0, float d0, float rs, float ds)
    {
        XPoi poi = new XPoi();
        poi.id = tempId;
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = false;
        poi.star = true;
        poi.latitude = 0.f;
        poi.longitude = 0.f;
        poi.altitude = 0.f;
        poi.r0 = r0;
        poi.d0 = d0;
        poi.rs = rs;
        poi.ds = ds;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;
        poi.setTemporary(true);

        tempId ++;
        return poi;
    }

    /**
     * Appends a bearing poi with id nextId, commits the id order and its fields separately, then
     * advances nextId. With ids [0, 2] and nextId 3, the new poi gets id 3 and index 2, and nextId
     * becomes 4.
     */
    public XPoi createPoiWithAE (String name, boolean track, float azimuth, float elevation)
    {
        XPoi poi = new XPoi();
        poi.id = nextId;
        poi.index = ids.size();
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = true;
        poi.gps_2 = false;
        poi.star = false;
        poi.latitude = 0.f;
        poi.longitude = 0.f;
        poi.altitude = 0.f;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = azimuth;
        poi.elevation = elevation;

        Integer h = new Integer(nextId);
        pois.put(h, poi);
        ids.add(h);
        savePoisIds();
        savePoi(poi);

        // Advanced only after the poi is stored, so the id written above is the value just used.
        nextId ++;

        updateTimestamp();

        return poi;
    }

    /**
     * Same flow as createPoiWithAE but for a GPS-style location with altitude 0.
     */
    public XPoi createPoiWithLL(String name, boolean track, float latitude, float longitude)
    {
        XPoi poi = new XPoi();
        poi.id = nextId;
        poi.index = ids.size();
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = true;
        poi.star = false;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.altitude = 0.f;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;

        Integer h = new Integer(nextId);
        pois.put(h, poi);
        ids.add(h);
        savePoisIds();
        savePoi(poi);

        nextId ++;

        updateTimestamp();

        return poi;
    }

    /**
     * Same as the four-argument form but stores the given altitude.
     */
    public XPoi createPoiWithLL(String name, boolean track, float latitude, float longitude, float altitude)
    {
        XPoi poi = new XPoi();
        poi.id = nextId;
        poi.index = ids.size();
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = true;
        poi.star = false;
        poi.latitude = latitude;
        poi.longitude = longitude;
        poi.altitude = altitude;
        poi.r0 = 0.f;
        poi.d0 = 0.f;
        poi.rs = 0.f;
        poi.ds = 0.f;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;

        Integer h = new Integer(nextId);
        pois.put(h, poi);
        ids.add(h);
        savePoisIds();
        savePoi(poi);

        nextId ++;

        updateTimestamp();

        return poi;
    }

    /**
     * Same flow as createPoiWithAE but for a star given by r0, d0, rs and ds, with all location
     * and bearing values zero.
     */
    public XPoi createPoiWithRD(String name, boolean track, float r0, float d0, float rs, float ds)
    {
        XPoi poi = new XPoi();
        poi.id = nextId;
        poi.index = ids.size();
        poi.fullName = name;
        poi.shortName = XPoi.shortName(poi.fullName);
        poi.track = track;
        poi.big = false;
        poi.bearing = false;
        poi.gps_2 = false;
        poi.star = true;
        poi.latitude = 0.f;
        poi.longitude = 0.f;
        poi.altitude = 0.f;
        poi.r0 = r0;
        poi.d0 = d0;
        poi.rs = rs;
        poi.ds = ds;
        poi.azimuth = 0.f;
        poi.elevation = 0.f;

        Integer h = new Integer(nextId);
        pois.put(h, poi);
        ids.add(h);
        savePoisIds();
        savePoi(poi);

        nextId ++;

        updateTimestamp();

        return poi;
    }

    /**
     * Builds a stored poi from a string map whose type key is location, bearing or star. It
     * returns null for a null map, a missing type or any other type. Numbers go through
     * Float.parseFloat, so non-numeric text throws NumberFormatException before anything is
     * stored. Flags go through Boolean.parseBoolean, so unreadable text for track or big simply
     * reads as false.
     */
    public XPoi createPoiWithData(HashMap<String,String> d)
    {
        if (d != null)
        {
            String t = null;
            if (d.containsKey("type"))
            {
                t = d.get("type");
            }

            if (t != null)
            {
                // When their keys are absent, track defaults to true and big to false.
                boolean track = true;
                if (d.containsKey("track"))
                {
                    track = Boolean.parseBoolean(d.get("track"));
                }

                boolean big = false;
                if (d.containsKey("big"))
                {
                    big = Boolean.parseBoolean(d.get("big"));
                }

                if (t.equals("location"))
                {
                    String nam = "";
                    if (d.containsKey("n"))
                    {
                        nam = d.get("n");
                    }

                    float lat = 0.f;
                    if (d.containsKey("lat"))
                    {
                        lat = Float.parseFloat(d.get("lat"));
                    }
                    float lon = 0.f;
                    if (d.containsKey("lon"))
                    {
                        lon = Float.parseFloat(d.get("lon"));
                    }
                    float alt = 0.f;
                    if (d.containsKey("alt"))
                    {
                        alt = Float.parseFloat(d.get("alt"));
                    }

                    // The create call stores big as false, so big is written a second time here
                    // with the requested value.
                    XPoi p = createPoiWithLL(nam, track, lat, lon, alt);
                    updatePoiBig(p.id, big);
                    return p;
                }
                else if (t.equals("bearing"))
                {
                    String nam = "";
                    if (d.containsKey("n"))
                    {
                        nam = d.get("n");
                    }

                    float azi = 0.f;
                    if (d.containsKey("azimuth"))
                    {
                        azi = Float.parseFloat(d.get("azimuth"));
                    }
                    float ele = 0.f;
                    if (d.containsKey("elevation"))
                    {
                        ele = Float.parseFloat(d.get("elevation"));
                    }

                    XPoi p = createPoiWithAE(nam, track, azi, ele);
                    updatePoiBig(p.id, big);
                    return p;
                }
                else if (t.equals("star"))
                {
                    String nam = "";
                    if (d.containsKey("n"))
                    {
                        nam = d.get("n");
                    }

                    float r0 = 0.f;
                    if (d.containsKey("r0"))
                    {
                        r0 = Float.parseFloat(d.get("r0"));
                    }
                    float d0 = 0.f;
                    if (d.containsKey("d0"))
                    {
                        d0 = Float.parseFloat(d.get("d0"));
                    }
                    float rs = 0.f;
                    if (d.containsKey("rs"))
                    {
                        rs = Float.parseFloat(d.get("rs"));
                    }
                    float ds = 0.f;
                    if (d.containsKey("ds"))
                    {
                        ds = Float.parseFloat(d.get("ds"));
                    }

                    XPoi p = createPoiWithRD(nam, track, r0, d0, rs, ds);
                    updatePoiBig(p.id, big);
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id.
     */
    public XPoi lookupPoi(int id)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            return pois.get(h);
        }
        return null;
    }

    /**
     * Only the upper bound is checked, so index must not be negative. An index at or past the end
     * gives null.
     */
    public XPoi lookupPoiAtIndex(int index)
    {
        if (index < ids.size())
        {
            return pois.get(ids.get(index));
        }
        return null;
    }

    /**
     * Writes the single key poisMap.<id>.<key> and commits; id 7 with key name gives
     * poisMap.7.name. key must be one of the field names savePoi uses, or load will not read it
     * back.
     */
    void savePoiParameterString(int id, String param, String key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(
                String.format(Locale.getDefault(),
                        "poisMap.%d.%s", id, key), param);

        editor.commit();
    }

    /**
     * Boolean counterpart of savePoiParameterString, with the same key rules.
     */
    void savePoiParameterBoolean(int id, boolean param, String key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(
                String.format(Locale.getDefault(),
                        "poisMap.%d.%s", id, key), param);

        editor.commit();
    }

    /**
     * Float counterpart of savePoiParameterString, with the same key rules.
     */
    void savePoiParameterFloat(int id, float param, String key)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putFloat(
                String.format(Locale.getDefault(),
                        "poisMap.%d.%s", id, key), param);

        editor.commit();
    }

    /**
     * Changes the name and its derived short name in memory but persists only the name key, since
     * load recomputes shortName. Unknown ids are ignored without touching the timestamp.
     */
    void updatePoiName(int id, String name)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.fullName = name;
            poi.shortName = XPoi.shortName(poi.fullName);
            savePoiParameterString(poi.id, poi.fullName, "name");

            updateTimestamp();
        }
    }

    /**
     * Like the other single-field updates, it ignores unknown ids and persists only its own key.
     */
    void updatePoiTrack(int id, boolean track)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.track = track;
            savePoiParameterBoolean(poi.id, poi.track, "track");

            updateTimestamp();
        }
    }

    /**
     * Also called by createPoiWithData right after creation to apply the requested big flag.
     */
    void updatePoiBig(int id, boolean big)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.big = big;
            savePoiParameterBoolean(poi.id, poi.big, "big");

            updateTimestamp();
        }
    }

    void updatePoiBearing(int id, boolean bearing)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.bearing = bearing;
            savePoiParameterBoolean(poi.id, poi.bearing, "bearing");

            updateTimestamp();
        }
    }

    /**
     * The flag is stored under the key gps, matching savePoi and load.
     */
    void updatePoiGps(int id, boolean gps)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.gps_2 = gps;
            savePoiParameterBoolean(poi.id, poi.gps_2, "gps");

            updateTimestamp();
        }
    }

    void updatePoiStar(int id, boolean star)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.star = star;
            savePoiParameterBoolean(poi.id, poi.star, "star");

            updateTimestamp();
        }
    }

    void updatePoiLatitude(int id, float latitude)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.latitude = latitude;
            savePoiParameterFloat(poi.id, poi.latitude, "latitude");

            updateTimestamp();
        }
    }

    void updatePoiLongitude(int id, float longitude)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.longitude = longitude;
            savePoiParameterFloat(poi.id, poi.longitude, "longitude");

            updateTimestamp();
        }
    }

    void updatePoiAltitude(int id, float altitude)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.altitude = altitude;
            savePoiParameterFloat(poi.id, poi.altitude, "altitude");

            updateTimestamp();
        }
    }

    void updatePoiR0(int id, float r0)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.r0 = r0;
            savePoiParameterFloat(poi.id, poi.r0, "r0");

            updateTimestamp();
        }
    }

    void updatePoiD0(int id, float d0)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.d0 = d0;
            savePoiParameterFloat(poi.id, poi.d0, "d0");

            updateTimestamp();
        }
    }

    void updatePoiRS(int id, float rs)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.rs = rs;
            savePoiParameterFloat(poi.id, poi.rs, "rs");

            updateTimestamp();
        }
    }

    void updatePoiDS(int id, float ds)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.ds = ds;
            savePoiParameterFloat(poi.id, poi.ds, "ds");

            updateTimestamp();
        }
    }

    void updatePoiAzimut(int id, float azimuth)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.azimuth = azimuth;
            savePoiParameterFloat(poi.id, poi.azimuth, "azimuth");

            updateTimestamp();
        }
    }

    void updatePoiElevation(int id, float elevation)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);
            poi.elevation = elevation;
            savePoiParameterFloat(poi.id, poi.elevation, "elevation");

            updateTimestamp();
        }
    }

    /**
     * Turns an existing poi into a bearing entry in place. The type flags switch to bearing only,
     * the location and star values are zeroed, and all fields plus the id order are rewritten. id,
     * index and big keep their values.
     */
    void updatePoiAE(int id, String name, boolean track, float azimuth, float elevation)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            poi.fullName = name;
            poi.shortName = XPoi.shortName(poi.fullName);
            poi.track = track;
            poi.bearing = true;
            poi.gps_2 = false;
            poi.star = false;
            poi.latitude = 0.f;
            poi.longitude = 0.f;
            poi.altitude = 0.f;
            poi.r0 = 0.f;
            poi.d0 = 0.f;
            poi.rs = 0.f;
            poi.ds = 0.f;
            poi.azimuth = azimuth;
            poi.elevation = elevation;

            savePoisIds();
            savePoi(poi);

            updateTimestamp();
        }
    }

    /**
     * Turns an existing poi into a GPS-style entry in place, zeroing star and bearing values.
     * Unlike the five-argument form, altitude keeps its previous value.
     */
    void updatePoiLL(int id, String name, boolean track, float latitude, float longitude)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            poi.fullName = name;
            poi.shortName = XPoi.shortName(poi.fullName);
            poi.track = track;
            poi.bearing = false;
            poi.gps_2 = true;
            poi.star = false;
            poi.latitude = latitude;
            poi.longitude = longitude;
            poi.r0 = 0.f;
            poi.d0 = 0.f;
            poi.rs = 0.f;
            poi.ds = 0.f;
            poi.azimuth = 0.f;
            poi.elevation = 0.f;

            savePoisIds();
            savePoi(poi);

            updateTimestamp();
        }
    }

    /**
     * Same as the four-argument form but also replaces altitude.
     */
    void updatePoiLL(int id, String name, boolean track, float latitude, float longitude, float altitude)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            poi.fullName = name;
            poi.shortName = XPoi.shortName(poi.fullName);
            poi.track = track;
            poi.bearing = false;
            poi.gps_2 = true;
            poi.star = false;
            poi.latitude = latitude;
            poi.longitude = longitude;
            poi.altitude = altitude;
            poi.r0 = 0.f;
            poi.d0 = 0.f;
            poi.rs = 0.f;
            poi.ds = 0.f;
            poi.azimuth = 0.f;
            poi.elevation = 0.f;

            savePoisIds();
            savePoi(poi);

            updateTimestamp();
        }
    }

    /**
     * Turns an existing poi into a star entry in place, zeroing location and bearing values and
     * keeping id, index and big.
     */
    void updatePoiRD(int id, String name, boolean track, float r0, float d0, float rs, float ds)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            poi.fullName = name;
            poi.shortName = XPoi.shortName(poi.fullName);
            poi.track = track;
            poi.bearing = false;
            poi.gps_2 = false;
            poi.star = true;
            poi.latitude = 0.f;
            poi.longitude = 0.f;
            poi.altitude = 0.f;
            poi.r0 = r0;
            poi.d0 = d0;
            poi.rs = rs;
            poi.ds = ds;
            poi.azimuth = 0.f;
            poi.elevation = 0.f;

            savePoisIds();
            savePoi(poi);

            updateTimestamp();
        }
    }

    /**
     * Removes the poi from ids by position, moves each later entry's index down by one, drops the
     * poi from the map, then commits the new order and erases its field keys. Deleting 7 from [4,
     * 7, 9] leaves [4, 9] with poi 9 now at index 1. This relies on poi.index matching its
     * position.
     */
    void deletePoi(int id)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            // poi.index is an int, so this is the positional remove, not removal of an equal
            // Integer.
            ids.remove(poi.index);

            for (int i = poi.index; i < ids.size(); i++)
            {
                Integer t = ids.get(i);
                XPoi p = pois.get(t);
                p.index = i;
            }

            pois.remove(h);

            savePoisIds();
            removePoi(poi);

            updateTimestamp();
        }
    }

    /**
     * Moves the entry at position a to position b, shifting the entries between them by one, then
     * renumbers only that range. [A, B, C, D] with a 1 and b 3 becomes [A, C, D, B], and indices 1
     * to 3 are rewritten. Both positions must lie within the list, and only the order is
     * persisted.
     */
    void movePoiFromAtoB(int a, int b)
    {
        if (a != b)
        {
            Integer h = ids.get(a);
            // This is a positional remove because a is an int. b is then applied to the shortened
            // list, which lands the entry exactly at b.
            ids.remove(a);
            ids.add(b, h);

            if (a < b)
            {
                for (int i = a; i <= b; i++)
                {
                    XPoi poi = lookupPoiAtIndex(i);
                    poi.index = i;
                }
            }
            else
            {
                for (int i = b; i <= a; i++)
                {
                    XPoi poi = lookupPoiAtIndex(i);
                    poi.index = i;
                }
            }

            savePoisIds();

            updateTimestamp();
        }
    }

    /**
     * Exchanges the ids at positions a and b by removing and reinserting at the same position, so
     * the list length is unchanged after each pair of steps. It then swaps the two index fields
     * and commits the order. [A, B, C] with a 0 and b 2 gives [C, B, A].
     */
    void swapPois(int a, int b)
    {
        if (a != b)
        {
            Integer hA = ids.get(a);
            Integer hB = ids.get(b);
            ids.remove(a);
            ids.add(a, hB);
            ids.remove(b);
            ids.add(b, hA);

            XPoi poiA = pois.get(hA);
            XPoi poiB = pois.get(hB);
            poiA.index = b;
            poiB.index = a;

            savePoisIds();

            updateTimestamp();
        }
    }

    /**
     * Swaps the poi with the previous entry. At index 0 the order is kept, but the timestamp still
     * changes.
     */
    void movePoiUp(int id)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            if (poi.index != 0)
            {
                swapPois(poi.index -1, poi.index);
            }

            updateTimestamp();
        }
    }

    /**
     * Swaps the poi with the next entry. At the last index the order is kept, but the timestamp
     * still changes.
     */
    void movePoiDown(int id)
    {
        Integer h = new Integer(id);
        if (pois.containsKey(h))
        {
            XPoi poi = pois.get(h);

            if (poi.index != (ids.size() - 1))
            {
                swapPois(poi.index,poi.index + 1);
            }

            updateTimestamp();
        }
    }

    int itemCount()
    {
        return ids.size();
    }

    /**
     * Every row has the same height; index is not used.
     */
    float itemHeight(int index)
    {
        return Globals.X_CELL_HEIGHT;
    }

    /**
     * Picks the icon by testing flags in a fixed order, bearing then GPS then star, so a poi with
     * several flags shows the first match. A star named in spectrum gets icon.star.<class>.png, so
     * Vega gives icon.star.A.png. Other stars get the generic star icon. A poi with no flag, or an
     * index past the end, gives null.
     */
    String itemImage(int index)
    {
        XPoi poi = lookupPoiAtIndex(index);
        if (poi != null)
        {
            if (poi.bearing == true)
            {
                return Globals.X_IMG_ICON_BEARING;
            }

            if (poi.gps_2 == true)
            {
                return Globals.X_IMG_ICON_GPS;
            }

            if (poi.star == true)
            {
                if (spectrum.containsKey(poi.fullName))
                {
                    String starType = spectrum.get(poi.fullName);
                    String icon = String.format(Locale.getDefault(), "icon.star.%s.png", starType);
                    return icon;
                }
                else
                {
                    return Globals.X_IMG_ICON_STAR;
                }
            }
        }
        return null;
    }

    String itemName(int index)
    {
        XPoi poi = lookupPoiAtIndex(index);
        return poi != null ? poi.fullName : null;
    }

    int itemNameColor(int index)
    {
        return Globals.X_COLOR_CELL_NAME_DEFAULT;
    }

    /**
     * No row has extra text.
     */
    String itemExtra(int index)
    {
        return null;
    }

    /**
     * Builds the row's secondary text, testing flags in the same order as itemImage. Bearings show
     * azimuth with one decimal, its compass text and elevation. GPS entries show the position in
     * the geo format from SGSettings, plus distance and azimuth once a coordinate is set. Stars
     * show r0 as hours-minutes-seconds and d0 as degrees-minutes-seconds. Other cases give null.
     */
    String itemComment(int index)
    {
        XPoi poi = lookupPoiAtIndex(index);
        if (poi != null)
        {
            if (poi.bearing == true)
            {
                return String.format(Locale.getDefault(),"%3.1f°%s %3.1f°",
                        poi.azimuth, gps.azimuth_to_bearing(poi.azimuth), poi.elevation);
            }

            if (poi.gps_2 == true)
            {
                String s = String.format(Locale.getDefault(),"%s",
                        gps.ll_to_geo_format(poi.latitude, poi.longitude, (char) SGSettings.geo));

                // has_coordinate, not a null check on coordinate, decides whether distance and
                // azimuth are appended.
                if (has_coordinate == true)
                {
                    String sd = SGSettings.format_distance(poi.distance);
                    String sa = String.format(Locale.getDefault(),"%3.1f°%s", poi.azimuth, gps.azimuth_to_bearing(poi.azimuth));
                    s = String.format(Locale.getDefault(),"%s %s %s", s, sd, sa);
                }
                return s;
            }

            if (poi.star == true)
            {
                return String.format(Locale.getDefault(),"%s %s",
                        astro.astro_degrees_to_hms(poi.r0), astro.astro_degrees_to_dms(poi.d0));
            }

        }
        return null;
    }

    int itemCommentColor(int index)
    {
        return Globals.X_COLOR_CELL_COMMENT_DEFAULT;
    }

    void itemMoveFromAtoB(int a, int b)
    {
        movePoiFromAtoB(a, b);
    }

    void itemSwap(int a, int b)
    {
        swapPois(a,b);
    }

    /**
     * True when a poi existed at index and was deleted, false past the end.
     */
    boolean itemDelete(int index)
    {
        XPoi poi = lookupPoiAtIndex(index);
        if (poi != null)
        {
            deletePoi(poi.id);
            return true;
        }
        return false;
    }

    /**
     * Erases everything through clear and always returns false.
     */
    public boolean itemDeleteAll()
    {
        clear();
        return false;
    }

    //	sorting

    void sortByName()
    {
        // Sorts the id order by case-insensitive name, renumbers every index and commits only the
        // order. Field keys stay valid because the ids themselves do not change.
        Collections.sort(ids, new compareByName(pois));

        for (int i = 0; i < ids.size(); i++)
        {
            XPoi poi = lookupPoiAtIndex(i);
            poi.index = i;
        }

        savePoisIds();

        updateTimestamp();
    }

    void sortByTypeName()
    {
        // Puts bearings and unflagged entries first, GPS locations next and stars last, each group
        // sorted by name, then renumbers and commits the order.
        Collections.sort(ids, new compareByTypeName(pois));

        for (int i = 0; i < ids.size(); i++)
        {
            XPoi poi = lookupPoiAtIndex(i);
            poi.index = i;
        }

        savePoisIds();

        updateTimestamp();
    }

    void sortByRangeVisibility()
    {
        // Sorts by visibility, type, distance and name, then renumbers and commits the order.
        Collections.sort(ids, new compareByRangeVisibility(pois));

        for (int i = 0; i < ids.size(); i++)
        {
            XPoi poi = lookupPoiAtIndex(i);
            poi.index = i;
        }

        savePoisIds();

        updateTimestamp();
    }

    /**
     * Compares ids by the names of the pois they map to. Every sorted id must be in the map and
     * have a non-null name.
     */
    class compareByName implements Comparator<Integer>
    {
        HashMap<Integer,XPoi> d;
        public compareByName(HashMap<Integer,XPoi> data)
        {
            super();
            d = data;
        }
        public int compare(Integer a, Integer b)
        {
            XPoi pa = d.get(a);
            XPoi pb = d.get(b);
            return pa.fullName.compareToIgnoreCase(pb.fullName);
        }
    }

    /**
     * Ranks bearing or unflagged pois 0, GPS 1 and star 2. Star is tested last, so a poi with both
     * GPS and star ranks 2. Equal ranks fall back to case-insensitive name, so a star named Altair
     * still sorts after a GPS entry named Zed.
     */
    class compareByTypeName implements Comparator<Integer>
    {
        HashMap<Integer,XPoi> d;
        public compareByTypeName(HashMap<Integer,XPoi> data)
        {
            super();
            d = data;
        }
        public int compare(Integer a, Integer b)
        {
            XPoi pa = d.get(a);
            XPoi pb = d.get(b);

            int ta = 0;
            if (pa.gps_2)
            {
                ta = 1;
            }
            if (pa.star)
            {
                ta = 2;
            }
            int tb = 0;
            if (pb.gps_2)
            {
                tb = 1;
            }
            if (pb.star)
            {
                tb = 2;
            }

            return (ta < tb) ? -1 : ((tb < ta) ? 1 : pa.fullName.compareToIgnoreCase(pb.fullName));
        }
    }

    /**
     * Orders in four steps: stars with negative elevation go after everything else, then the type
     * rank used by compareByTypeName, then smaller distance first, then name. Two GPS entries at
     * distances 2 and 5 keep that order whatever their names. A bearing with negative elevation is
     * not moved to the end, because only stars are tested.
     */
    class compareByRangeVisibility implements Comparator<Integer>
    {
        HashMap<Integer,XPoi> d;
        public compareByRangeVisibility(HashMap<Integer,XPoi> data)
        {
            super();
            d = data;
        }
        public int compare(Integer a, Integer b)
        {
            XPoi pa = d.get(a);
            XPoi pb = d.get(b);

            // stars below the horizon go after everything else
            int va = 0;
            if ((pa.star) && (pa.elevation < 0.f))
            {
                va = 1;
            }
            int vb = 0;
            if ((pb.star) && (pb.elevation < 0.f))
            {
                vb = 1;
            }
            if (va < vb)
            {
                return -1;
            }
            else if (vb < va)
            {
                return 1;
            }
            else
            {
                int ta = 0;
                if (pa.gps_2)
                {
                    ta = 1;
                }
                if (pa.star)
                {
                    ta = 2;
                }
                int tb = 0;
                if (pb.gps_2)
                {
                    tb = 1;
                }
                if (pb.star)
                {
                    tb = 2;
                }
                if (ta < tb)
                {
                    return -1;
                }
                else if (tb < ta)
                {
                    return 1;
                }
                else
                {
                    if (pa.distance < pb.distance)
                    {
                        return -1;
                    }
                    else if (pb.distance < pa.distance)
                    {
                        return 1;
                    }
                    return pa.fullName.compareToIgnoreCase(pb.fullName);
                }
            }
        }
    }

    /**
     * Opening text for an export. For kml it is an XML declaration plus kml, Document and Folder
     * elements with a name. For gpx it is an XML declaration plus the gpx element. spyglass, txt
     * and any other value give null. format must not be null, because equals is called on it.
     */
    public static String prefixUsingFormat(String format)
    {
        String prefix = null;

        if (format.equals("spyglass"))
        {
        }

        if (format.equals("txt"))
        {
        }

        if (format.equals("kml"))
        {
            prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                    "<Document>\n" +
                    "<Folder>\n" +
                    "<name>Placemarks</name>\n";
        }

        if (format.equals("gpx"))
        {
            prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<gpx>\n";
        }

        return prefix;
    }

    /**
     * Closing text matching prefixUsingFormat: closes Folder, Document and kml for kml, closes gpx
     * for gpx, and gives null otherwise.
     */
    public static String suffixUsingFormat(String format)
    {
        String suffix = null;

        if (format.equals("spyglass"))
        {
        }

        if (format.equals("txt"))
        {
        }

        if (format.equals("kml"))
        {
            suffix = "</Folder>\n" +
                    "</Document>\n" +
                    "</kml>";
        }

        if (format.equals("gpx"))
        {
            suffix = "</gpx>";
        }

        return suffix;
    }

    /**
     * Joins the prefix, the text each poi returns from stringUsingFormat and the suffix, skipping
     * any null part, and encodes the result with the platform default charset. The pois come from
     * SGAppState.shared.poisMap rather than this object's pois field, so entries follow that map's
     * iteration order, not ids. gf and metric are passed unchanged to each poi.
     */
    public byte[] fileDataUsingFormat(String format, char gf, boolean metric)
    {
        StringBuilder bytes = new StringBuilder();

        String pfx = prefixUsingFormat(format);
        if (pfx != null)
        {
            bytes.append(pfx);
        }

        Iterator it = SGAppState.shared.poisMap.entrySet().iterator();
        while (it.hasNext())
        {
            // Raw iterator with casts, so each value in that map must be an XPoi.
            Map.Entry pairs = (Map.Entry)it.next();
            XPoi p = (XPoi)pairs.getValue();
            String obj = p.stringUsingFormat(format, gf, metric);
            if (obj != null)
            {
                bytes.append(obj);
            }
        }

        String sfx = suffixUsingFormat(format);
        if (sfx != null)
        {
            bytes.append(sfx);
        }

        return String.valueOf(bytes).getBytes();
    }
}
