/*
 * Keeps the radio's saved stations and the ordered tile lists that point at them, all in the
 * "radio" SharedPreferences file. Stations live in an in-memory map keyed by Tuning.key, and the
 * whole map is rewritten as the "stations" JSON array after each change. The FM and AM tile lists
 * are JSON arrays of station keys, with "" marking an empty tile; they are re-read from
 * preferences on each access and written back right after each edit. Each station keeps a
 * user-chosen name apart from a received RDS name, and receivedName filters the received one.
 * Logos are PNG files named after the station key, and a zip backup carries stations, tiles and
 * logos together.
 */
package ru.alderia.fm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StationStore {
    /**
     * MAX_TILES caps each band's tile list, and addSlot, assign, firstEmptySlot and importBackup
     * all enforce it.
     */
    public static final int SLOT_COUNT = 18, MAX_TILES = 600;
    public final SharedPreferences prefs;
    private final Context context;
    /**
     * Insertion-ordered map from station key to station; a later put with the same key replaces
     * the value without moving its position.
     */
    private final LinkedHashMap<String, Station> stations = new LinkedHashMap<>();
    /**
     * Matches a whole string that is only a number, optionally preceded by FM or AM and followed
     * by MHz, kHz or their Cyrillic forms, case-insensitively; group 1 is the number, with a dot
     * or comma as separator.
     */
    private static final Pattern FREQUENCY_LABEL = Pattern.compile(
            "(?iu)(?:[FA]M\\s*)?([0-9]+(?:[.,][0-9]+)?)(?:\\s*(?:[mk]hz|[мк]гц))?");

    public static final class Station {
        /**
         * name is what gets displayed, rdsName holds the last accepted received name, and
         * customName marks name as user-chosen so received names no longer replace it.
         */
        public int band, frequency; public String name, rdsName = ""; public boolean favorite, customName;
        public Station(int band, int frequency, String name, boolean favorite) {
            this.band = band; this.frequency = frequency; this.name = name; this.favorite = favorite;
        }
        public String key() { return Tuning.key(band, frequency); }
    }

    public StationStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // A missing or unreadable stored list leaves the store empty instead of failing
        // construction.
        try { read(new JSONArray(prefs.getString("stations", "[]")), false); } catch (Exception ignored) {}
    }

    public Station get(int band, int frequency) { return stations.get(Tuning.key(band, frequency)); }

    /**
     * Replaces the station but keeps its received name; a blank trimmed name makes it auto-named,
     * so the displayed name falls back to rdsName, which may be "". A name is cut to the 100
     * characters that read accepts.
     */
    public Station save(int band, int frequency, String name, boolean favorite) {
        Station old = get(band, frequency);
        Station s = new Station(band, frequency, name.trim(), favorite);
        if (s.name.length() > 100) s.name = s.name.substring(0, 100);
        s.rdsName = old == null ? "" : old.rdsName;
        s.customName = !s.name.isEmpty();
        if (!s.customName) s.name = s.rdsName;
        stations.put(s.key(), s); persist(); return s;
    }

    /**
     * Creates an auto-named station only when none exists; an existing one keeps its name and
     * favorite flag and only gets a chance at an RDS update.
     */
    public Station saveAuto(int band, int frequency, String name, boolean favorite) {
        Station old = get(band, frequency);
        if (old != null) { updateRds(band, frequency, name); return old; }
        String received = receivedName(band, frequency, name);
        Station s = new Station(band, frequency, received, favorite); s.rdsName = received;
        stations.put(s.key(), s); persist(); return s;
    }

    public void updateRds(int band, int frequency, String name) {
        Station s = get(band, frequency);
        // Once an auto-named station has a received name it is kept; custom-named stations keep
        // refreshing rdsName without touching the displayed name.
        if (s == null || (!s.customName && !s.rdsName.isEmpty())) return;
        String received = receivedName(band, frequency, name);
        if (received.isEmpty() || received.equals(s.rdsName)) return;
        s.rdsName = received;
        if (!s.customName) s.name = received;
        persist();
    }

    /** Returns the trimmed name, or "" when it is empty, too long or only shows the station's own frequency. */
    static String receivedName(int band, int frequency, String name) {
        String cleaned = name == null ? "" : name.trim();
        if (cleaned.isEmpty() || cleaned.length() > 100) return "";
        Matcher matcher = FREQUENCY_LABEL.matcher(cleaned);
        if (!matcher.matches()) return cleaned;
        // BigDecimal.compareTo ignores scale, so 101.7 and 101.70 compare equal.
        BigDecimal shown = new BigDecimal(matcher.group(1).replace(',', '.'));
        boolean sameNumber = shown.compareTo(BigDecimal.valueOf(frequency)) == 0;
        // Example: band 0, frequency 10170, name "FM 101,7 MHz" gives group "101.7", which equals
        // 10170 at two decimals (101.70), so "" is returned. For band 2 only the raw number
        // counts, so "1044 kHz" at 1044 gives "". A different number, like "99.5" at 10170, is
        // kept as a name.
        boolean sameMhz = band != 2
                && shown.compareTo(BigDecimal.valueOf(frequency, 2)) == 0;
        return sameNumber || sameMhz ? "" : cleaned;
    }

    public void favorite(Station station, boolean favorite) { station.favorite = favorite; persist(); }

    public void remove(Station station) {
        // Clears every tile showing this station in both the FM and AM lists before dropping the
        // station and deleting its logo file.
        for (int band : new int[] {0, 2}) for (int i = 0; i < slotCount(band); i++) {
            Station s = slot(band, i); if (s != null && s.key().equals(station.key())) clearSlot(band, i);
        }
        stations.remove(station.key()); logo(station.key()).delete(); persist();
    }

    // Band 2 is AM, every other band shares the FM tiles.
    private String slotsKey(int band) { return band == 2 ? "tiles_AM" : "tiles_FM"; }

    /**
     * Returns a fresh parse of the stored list, so callers must write edits back with putString.
     * When nothing valid is stored, it builds a list from the band's stations in sorted order,
     * pads it with "" to at least six tiles, and stores it. SharedPreferences.apply updates the
     * in-memory values at once, so the next call sees the write.
     */
    private JSONArray slots(int band) {
        String json = prefs.getString(slotsKey(band), null);
        if (json != null) { try { return new JSONArray(json); } catch (Exception ignored) {} }
        JSONArray slots = new JSONArray();
        List<Station> old = list(band, false);
        for (int i = 0, count = Math.max(6, old.size()); i < count; i++)
            slots.put(i < old.size() ? old.get(i).key() : "");
        prefs.edit().putString(slotsKey(band), slots.toString()).apply();
        return slots;
    }

    public int slotCount(int band) { return slots(band).length(); }

    public int addSlot(int band) {
        // Appends one empty tile and returns its index, which equals the old length.
        JSONArray slots = slots(band); if (slots.length() >= MAX_TILES) throw new IllegalStateException("Достигнут предел плиток");
        int index = slots.length(); slots.put(""); prefs.edit().putString(slotsKey(band), slots.toString()).apply(); return index;
    }

    public void removeSlot(int band, int slot) {
        JSONArray slots = slots(band); if (slot < 0 || slot >= slots.length()) return;
        // JSONArray.remove shifts later tiles down by one. If no tile in either list still points
        // at the removed key, the station and its logo are deleted too.
        String key = slots.optString(slot, ""); slots.remove(slot); prefs.edit().putString(slotsKey(band), slots.toString()).apply();
        if (key.isEmpty()) return;
        for (int b : new int[] {0, 2}) for (int i = 0; i < slotCount(b); i++)
            if (key.equals(slots(b).optString(i, ""))) return;
        stations.remove(key); logo(key).delete(); persist();
    }

    public void removeEmptySlots(int band) {
        JSONArray slots = slots(band);
        // Walks backwards so that removing an entry never skips the one after it.
        for (int i = slots.length() - 1; i >= 0; i--) if (slots.optString(i, "").isEmpty()) slots.remove(i);
        prefs.edit().putString(slotsKey(band), slots.toString()).apply();
    }

    public Station slot(int band, int index) {
        if (index < 0 || index >= slotCount(band)) return null;
        // An empty tile, or a key with no saved station, yields null.
        return stations.get(slots(band).optString(index, ""));
    }

    public void assign(int band, int index, int frequency, String name) {
        // Indexes past the current end are allowed up to MAX_TILES - 1, and the list is padded
        // with "" up to that index. A new frequency becomes an auto-named station, and an existing
        // auto-named one may take the given name as its RDS name.
        if (index < 0 || index >= MAX_TILES) throw new IllegalArgumentException("Номер плитки");
        JSONArray slots = slots(band); while (slots.length() <= index) slots.put(""); Station s = get(band, frequency);
        if (s == null) s = saveAuto(band, frequency, name, false);
        else if (!s.customName) updateRds(band, frequency, name);
        // JSONArray.put(int, Object) throws a checked JSONException, which is rethrown as an
        // unchecked argument error.
        try { slots.put(index, s.key()); } catch (Exception invalid) { throw new IllegalArgumentException(invalid); }
        prefs.edit().putString(slotsKey(band), slots.toString()).apply();
    }

    public void clearSlot(int band, int index) {
        if (index < 0 || index >= slotCount(band)) return;
        JSONArray slots = slots(band); try { slots.put(index, ""); } catch (Exception invalid) { throw new IllegalArgumentException(invalid); }
        prefs.edit().putString(slotsKey(band), slots.toString()).apply();
    }

    public void moveSlot(int band, int from, int to) {
        if (from < 0 || to < 0 || from >= slotCount(band) || to >= slotCount(band)) throw new IllegalArgumentException("Номер плитки");
        if (from == to) return;
        JSONArray slots = slots(band); String key = slots.optString(from, "");
        try {
            // Dropping onto an empty tile moves the key there and leaves the source empty.
            // Otherwise the tiles in between shift one step toward the source, and the key lands
            // on the target. Example: [A,B,C,D,E] moving 1 to 4 becomes [A,C,D,E,B].
            if (slots.optString(to, "").isEmpty()) { slots.put(to, key); slots.put(from, ""); }
            else { int step = from < to ? 1 : -1; while (from != to) { int next = from + step; slots.put(from, slots.optString(next, "")); from = next; } slots.put(to, key); }
        } catch (Exception invalid) { throw new IllegalArgumentException(invalid); }
        prefs.edit().putString(slotsKey(band), slots.toString()).apply();
    }

    public int firstEmptySlot(int band) {
        // Tiles whose key names no saved station count as empty and get reused. When no tile is
        // empty a new one is appended, and -1 means the list is full.
        for (int i = 0; i < slotCount(band); i++) if (slot(band, i) == null) return i;
        return slotCount(band) < MAX_TILES ? addSlot(band) : -1;
    }

    /** Ставит станцию в первую свободную плитку, если её ещё нет ни в одной плитке диапазона. */
    public void placeIfMissing(int band, int frequency, String name) {
        for (int i = 0; i < slotCount(band); i++) {
            Station s = slot(band, i); if (s != null && s.key().equals(Tuning.key(band, frequency))) return;
        }
        // Does nothing when the tile list is already full.
        int slot = firstEmptySlot(band); if (slot >= 0) assign(band, slot, frequency, name);
    }

    private JSONObject tilesJson() throws Exception {
        // Band 0 stands for the FM list and band 2 for the AM list, as slotsKey maps them.
        JSONObject json = new JSONObject(); json.put("FM", slots(0)); json.put("AM", slots(2));
        return json;
    }

    public List<Station> list(int band, boolean favoritesOnly) {
        List<Station> out = new ArrayList<>();
        for (Station s : stations.values()) {
            // With favoritesOnly the band is ignored, so favorites of every band are returned;
            // otherwise AM and non-AM stations are kept apart.
            if (!favoritesOnly && (band == 2) != (s.band == 2)) continue;
            if (favoritesOnly && !s.favorite) continue;
            out.add(s);
        }
        // Sorts all non-AM stations first, then AM, each by ascending frequency.
        out.sort(Comparator.comparingInt((Station s) -> s.band == 2 ? 1 : 0).thenComparingInt(s -> s.frequency));
        return out;
    }

    public List<Station> playlist(int band, boolean favoritesOnly) {
        LinkedHashMap<String, Station> out = new LinkedHashMap<>();
        // Follows tile order; a station shown in several tiles appears once, at its first tile.
        for (int i = 0; i < slotCount(band); i++) { Station s = slot(band, i); if (s != null && (!favoritesOnly || s.favorite)) out.put(s.key(), s); }
        return new ArrayList<>(out.values());
    }

    /**
     * Rewrites the whole station list on every change.
     */
    private void persist() { prefs.edit().putString("stations", json().toString()).apply(); }

    private JSONArray json() {
        JSONArray array = new JSONArray();
        for (Station s : stations.values()) { JSONObject o = new JSONObject(); try {
            o.put("band", s.band); o.put("frequency", s.frequency); o.put("name", s.name);
            o.put("favorite", s.favorite); o.put("customName", s.customName); o.put("rdsName", s.rdsName);
        } catch (Exception ignored) {} array.put(o); }
        return array;
    }

    /**
     * Parses into a separate map, so a limit or format failure throws before the live stations
     * change. With merge false the store is replaced; with merge true, imported stations overwrite
     * those with the same key and the others stay. When a key repeats in the array, the later
     * entry wins.
     */
    private void read(JSONArray array, boolean merge) throws Exception {
        if (array.length() > 2_000) throw new IOException("Слишком много станций");
        LinkedHashMap<String, Station> next = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i); int band = o.getInt("band"); int frequency = o.getInt("frequency");
            if (band < 0 || band > 4 || frequency < 100 || frequency > 30_000) throw new IOException("Некорректная станция");
            String name = o.optString("name", ""); if (name.length() > 100) throw new IOException("Слишком длинное имя");
            Station s = new Station(band, frequency, name, o.optBoolean("favorite"));
            // Entries without a customName field count as custom when receivedName would keep
            // their name, that is, when it is neither empty nor just the frequency.
            s.customName = o.optBoolean("customName", !receivedName(band, frequency, name).isEmpty());
            s.rdsName = o.optString("rdsName", s.customName ? "" : name);
            if (s.rdsName.length() > 100) throw new IOException("Слишком длинное имя RDS");
            s.rdsName = receivedName(band, frequency, s.rdsName);
            // For auto-named entries the displayed name is rebuilt from the filtered RDS name,
            // falling back to the filtered stored name.
            if (!s.customName) {
                if (s.rdsName.isEmpty()) s.rdsName = receivedName(band, frequency, name);
                s.name = s.rdsName;
            }
            next.put(s.key(), s);
        }
        if (!merge) stations.clear(); stations.putAll(next);
    }

    public File logo(String key) {
        // Creates the logos directory on each call so callers can write straight to the returned
        // file.
        File directory = new File(context.getFilesDir(), "logos"); directory.mkdirs(); return new File(directory, key + ".png");
    }
    /**
     * BitmapFactory.decodeFile returns null when there is no readable logo.
     */
    public Bitmap bitmap(String key) { return BitmapFactory.decodeFile(logo(key).getAbsolutePath()); }

    public void importLogo(String key, Uri uri) throws IOException {
        // The first pass reads only the image size, and the stream is opened again for the real
        // decode.
        BitmapFactory.Options measure = new BitmapFactory.Options(); measure.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, measure); }
        if (measure.outWidth < 1 || measure.outHeight < 1) throw new IOException("Выберите PNG, JPEG или WebP");
        // Doubles the sample size until both sides fit within 768 pixels: a 3000×2000 image goes
        // through 1, 2 and 4 and decodes at 750×500.
        BitmapFactory.Options read = new BitmapFactory.Options(); read.inSampleSize = 1;
        while (measure.outWidth / read.inSampleSize > 768 || measure.outHeight / read.inSampleSize > 768) read.inSampleSize *= 2;
        Bitmap bitmap; try (InputStream in = context.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, read); }
        if (bitmap == null) throw new IOException("Не удалось открыть изображение");
        // Each logo is stored as PNG whatever the source format, and the bitmap is recycled even
        // if writing fails.
        try { writeLogo(key, bitmap); } finally { bitmap.recycle(); }
    }

    private void writeLogo(String key, Bitmap bitmap) throws IOException {
        // AtomicFile writes to a new file and swaps it in on finishWrite; failWrite discards it
        // and leaves any previous logo in place.
        AtomicFile file = new AtomicFile(logo(key)); FileOutputStream out = file.startWrite();
        try { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Ошибка изображения"); file.finishWrite(out); }
        catch (Exception e) { file.failWrite(out); throw new IOException(e); }
    }

    public void exportBackup(Uri uri) throws Exception {
        // The archive holds an indented stations.json, a tiles.json with FM and AM arrays, and
        // logos/<key>.png for each station that has a logo file.
        try (ZipOutputStream zip = new ZipOutputStream(context.getContentResolver().openOutputStream(uri))) {
            zip.putNextEntry(new ZipEntry("stations.json"));
            zip.write(json().toString(2).getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            zip.putNextEntry(new ZipEntry("tiles.json"));
            zip.write(tilesJson().toString().getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            for (Station station : stations.values()) if (logo(station.key()).isFile()) {
                zip.putNextEntry(new ZipEntry("logos/" + station.key() + ".png"));
                try (InputStream in = new FileInputStream(logo(station.key()))) {
                    byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) zip.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }

    public void importBackup(Uri uri) throws Exception {
        JSONArray json = null; JSONObject tiles = null; Map<String, byte[]> logos = new HashMap<>();
        // total counts uncompressed bytes across all entries, capped at 32 MiB overall and 2 MiB
        // per entry.
        long total = 0; int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            ZipEntry entry; while ((entry = zip.getNextEntry()) != null) {
                if (++entries > 2_002) throw new IOException("Слишком большой архив");
                String name = entry.getName();
                // Accepts only the two JSON files and logo names of the form logos/FM_ or
                // logos/AM_ followed by three to five digits and .png; anything else aborts before
                // any state changes.
                if (!name.equals("stations.json") && !name.equals("tiles.json") && !name.matches("logos/(FM|AM)_[0-9]{3,5}\\.png"))
                    throw new IOException("Неизвестный файл в архиве");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                while ((read = zip.read(buffer)) != -1) {
                    total += read; if (total > 32L * 1024 * 1024 || out.size() + read > 2 * 1024 * 1024) throw new IOException("Слишком большой архив");
                    out.write(buffer, 0, read);
                }
                byte[] data = out.toByteArray();
                if (name.equals("stations.json")) json = new JSONArray(new String(data, StandardCharsets.UTF_8));
                else if (name.equals("tiles.json")) tiles = new JSONObject(new String(data, StandardCharsets.UTF_8));
                else {
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 1024 || options.outHeight > 1024)
                        throw new IOException("Некорректный логотип");
                    // Strips the six-character "logos/" prefix and the ".png" suffix, so
                    // "logos/FM_10170.png" gives the key "FM_10170".
                    logos.put(name.substring(6, name.length() - 4), data);
                }
            }
        }
        if (json == null) throw new IOException("Нет stations.json");
        // Before anything is written, each non-empty tile key must begin with its list name plus
        // "_" and belong to a current or an imported station. A tiles.json lacking FM or AM fails
        // here.
        if (tiles != null) {
            Set<String> known = new HashSet<>(stations.keySet());
            for (int i = 0; i < json.length(); i++) {
                JSONObject station = json.getJSONObject(i);
                known.add(Tuning.key(station.getInt("band"), station.getInt("frequency")));
            }
            for (String name : new String[] {"FM", "AM"}) {
                JSONArray slots = tiles.getJSONArray(name);
                if (slots.length() > MAX_TILES) throw new IOException("Некорректные плитки");
                for (int i = 0; i < slots.length(); i++) {
                    String key = slots.getString(i);
                    if (!key.isEmpty() && (!key.startsWith(name + "_") || !known.contains(key)))
                        throw new IOException("Неизвестная станция в плитке");
                }
            }
        }
        // Merges the stations, then writes logos only for keys present after the merge; an
        // undecodable logo aborts, and logos written before it stay in place.
        read(json, true);
        for (Map.Entry<String, byte[]> logo : logos.entrySet()) if (stations.containsKey(logo.getKey())) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(logo.getValue(), 0, logo.getValue().length);
            if (bitmap == null) throw new IOException("Повреждённый логотип");
            try { writeLogo(logo.getKey(), bitmap); } finally { bitmap.recycle(); }
        }
        persist();
        // Tiles from the backup replace both lists whole. Without tiles.json, each imported
        // station goes to the first free tile of its band's list unless a tile there already shows
        // it.
        if (tiles != null) prefs.edit()
                .putString(slotsKey(0), tiles.getJSONArray("FM").toString())
                .putString(slotsKey(2), tiles.getJSONArray("AM").toString()).apply();
        else for (int i = 0; i < json.length(); i++) { JSONObject station = json.getJSONObject(i);
            placeIfMissing(station.getInt("band"), station.getInt("frequency"), station.optString("name", "")); }
    }
}
