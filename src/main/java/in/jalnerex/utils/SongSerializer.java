/*
 * Converts songs and play queues to and from JSON in two styles. SongFileStore builds Gson trees
 * and reads or writes files. readQueueState and writeQueueState handle a whole stack of queues
 * plus one index. Each queue goes through readQueue or toQueueMap, and each queue's songs through
 * fromSongMap or toSongMap, which lay songs out as parallel per-field arrays. SongJson uses
 * org.json instead, writes each song as its own object, and has several near-identical converters
 * for different song and queue classes that all emit the same key names. Most methods catch their
 * own exceptions, print them, and return null, an empty result or a partly filled object.
 */
package in.jalnerex.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsanor.player.free.download.Song;
import com.norsanor.player.free.download.SongItem;
import com.norsanor.player.free.download.SongItemQueue;
import com.norsanor.player.free.download.SongItemQueue2;
import com.norsanor.player.free.download.SongQueue;
import com.norsanor.player.free.download.SongQueue2;
import com.norsanor.player.free.download.SongQueue3;
import com.norsanor.player.free.download.SongRecord;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSerializer {

    public static class SongFileStore {

        /**
         * One parser and one Gson instance serve every read and write in this class.
         */
        private static JsonParser parser = new JsonParser();
        private static Gson writer = new Gson();


        /**
         * Pairs the saved stack of queues with index, which is stored as S0_CPQ and read back
         * unchanged; nothing here checks that index falls within the queue stack.
         */
        public static class QueueState {
            public Stack<SongQueue> queue;
            public int              index;

            public QueueState(Stack<SongQueue> queue, int index) {
                this.queue = queue;
                this.index = index;
            }
        }



        /**
         * Returns the parsed root, or null if the file cannot be opened or parsed. Callers call
         * getAsJsonObject on the result inside their own try, so a null becomes a caught exception
         * and a null or empty return.
         */
        private static JsonElement readJsonFile(File f) {
            try (FileReader fr = new FileReader(f)) {
                return parser.parse(fr);
            } catch (Throwable e) { e.printStackTrace(); }
            return null;
        }
        // Writes to a temporary file first, then replaces the target with it
        private static synchronized void writeJsonFile(JsonElement je, File f) {
            // The method is static synchronized, so all writes in this class take the same class
            // lock and two writers never use the same .tmp file at once.
            try {
                // The temp file sits beside the target: for example, state.json is first written
                // as state.json.tmp in the same directory.
                File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
                try (FileWriter fw = new FileWriter(tmp, false)) {
                    writer.toJson(je, fw);
                }
                // The target is removed first so that renameTo can give the finished temp file its
                // name.
                f.delete();
                tmp.renameTo(f);
            } catch (Throwable e) { e.printStackTrace(); }
        }



        /**
         * Expects a root object with S0_CPQ, an int, and S0_PQ, an array of queue objects; this is
         * the shape writeQueueState produces. A missing key or wrong type lands in the catch and
         * yields null.
         */
        public static QueueState readQueueState(File f) {
            try {
                JsonObject m = readJsonFile(f).getAsJsonObject();
                int ci = m.get("S0_CPQ").getAsInt();
                JsonArray pqs = m.get("S0_PQ").getAsJsonArray();
                Stack<SongQueue> queue = new Stack<>();

                // Queues are added in array order, so element 0 ends up at the bottom of the
                // stack, matching the bottom-to-top order writeQueueState emits. A queue that
                // fails to parse is added as null, because readQueue returns null rather than
                // throwing.
                for (int i = 0; i < pqs.size(); i++)
                    queue.add(readQueue(pqs.get(i).getAsJsonObject()));

                return new QueueState(queue, ci);
            } catch (Throwable e) { e.printStackTrace(); }
            return null;
        }
        public static void writeQueueState(QueueState qs, File f) {
            try {
                JsonObject m = new JsonObject();
                m.addProperty("S0_CPQ", qs.index);
                // The size passed to JsonArray is only a capacity hint; the array starts empty.
                JsonArray pqs = new JsonArray(qs.queue.size());
                // Walks the Stack by index instead of popping it, so the caller's stack is left
                // intact.
                for (int i = 0; i < qs.queue.size(); i++)
                    pqs.add(toQueueMap(qs.queue.get(i)));
                m.add("S0_PQ", pqs);
                writeJsonFile(m, f);
            } catch (Throwable e) { e.printStackTrace(); }
        }


        /**
         * Returns null if the file is unreadable or its root is not an object. A root without the
         * song columns gives an empty list instead, because fromSongMap never returns null.
         */
        public static ArrayList<Song> readSongs(File f) {
            try {
                JsonObject m = readJsonFile(f).getAsJsonObject();
                return fromSongMap(m);
            } catch (Throwable e) { e.printStackTrace(); }
            return null;
        }
        /**
         * Errors from building or writing are printed and not passed to the caller.
         */
        public static void writeSongs(ArrayList<Song> songs, File f) {
            try { writeJsonFile(toSongMap(songs), f); } catch (Throwable e) { e.printStackTrace(); }
        }

        /**
         * Reads one queue object: the name from S0_PQ_T, position from S0_PQ_CPS, progress from
         * S0_PQ_LKP and songs from S0_PQ_OQS in the column layout. Progress is applied with
         * setProgress after construction, since the constructor takes only songs, position and
         * name.
         */
        public static SongQueue readQueue(JsonObject m) {
            try {
                String qName   = m.get("S0_PQ_T").getAsString();
                int cps        = m.get("S0_PQ_CPS").getAsInt();
                int lkp        = m.get("S0_PQ_LKP").getAsInt();
                ArrayList<Song> oqs = fromSongMap(m.get("S0_PQ_OQS").getAsJsonObject());

                SongQueue q = new SongQueue(oqs, cps, qName);
                q.setProgress(lkp);
                return q;
            } catch (Throwable e) { e.printStackTrace(); }
            return null;
        }
        /**
         * Mirror of readQueue. If a field throws midway, the partly filled object is still
         * returned, and readQueue would then fail on the missing key.
         */
        public static JsonObject toQueueMap(SongQueue q) {
            JsonObject m = new JsonObject();
            try {
                m.addProperty("S0_PQ_T",   q.queueName);
                m.addProperty("S0_PQ_CPS", q.position);
                m.addProperty("S0_PQ_LKP", q.progressMils);
                m.add("S0_PQ_OQS", toSongMap(q.songs));
            } catch (Throwable e) { e.printStackTrace(); }
            return m;
        }

        // Stores the songs column-wise: one array per field
        public static JsonObject toSongMap(ArrayList<Song> songs) {
            // For two songs the result looks like {S_P:[p0,p1], S_T:[t0,t1], ...}. Index i in
            // every array belongs to song i, so all five arrays must keep the same length and
            // order.
            JsonObject m = new JsonObject();
            try {
                // A null list throws on songs.size(), and the catch returns the still-empty
                // object. fromSongMap reads that back as an empty list.
                JsonArray S_P  = new JsonArray(songs.size());
                JsonArray S_T  = new JsonArray(songs.size());
                JsonArray S_AL = new JsonArray(songs.size());
                JsonArray S_AR = new JsonArray(songs.size());
                JsonArray S_D  = new JsonArray(songs.size());

                for (int i = 0; i < songs.size(); i++) {
                    Song s = songs.get(i);
                    S_P .add(s.path);
                    S_T .add(s.title);
                    S_AL.add(s.album);
                    S_AR.add(s.artist);
                    S_D .add(s.durationMils);
                }

                m.add("S_P",  S_P);
                m.add("S_T",  S_T);
                m.add("S_AL", S_AL);
                m.add("S_AR", S_AR);
                m.add("S_D",  S_D);

            } catch (Throwable e) { e.printStackTrace(); }
            return m;
        }

        /**
         * The song count is taken from the length of S_P alone. If another column is shorter,
         * get(i) throws, and the songs built so far are returned.
         */
        public static ArrayList<Song> fromSongMap(JsonObject m) {
            ArrayList<Song> songs = null;

            try {
                JsonArray S_P  = m.get("S_P").getAsJsonArray();
                JsonArray S_T  = m.get("S_T").getAsJsonArray();
                JsonArray S_AL = m.get("S_AL").getAsJsonArray();
                JsonArray S_AR = m.get("S_AR").getAsJsonArray();
                JsonArray S_D  = m.get("S_D").getAsJsonArray();

                songs = new ArrayList<>(S_P.size());

                for (int i = 0; i < S_P.size(); i++) {
                    String P  = S_P .get(i).getAsString();
                    String T  = S_T .get(i).getAsString();
                    String AL = S_AL.get(i).getAsString();
                    String AR = S_AR.get(i).getAsString();
                    int    D  = S_D .get(i).getAsInt();
                    // The last argument is 0 because the column layout stores no S_ALID value.
                    songs.add(new Song(P, T, AL, AR, D, 0));
                }

            } catch (Throwable e) { e.printStackTrace(); }

            // Returns an empty list only when a column lookup fails before the list is created.
            return songs == null ? new ArrayList<Song>() : songs;
        }

    }























    public static class SongJson {
        /**
         * All six keys are required: getString, getInt and getLong throw if a key is missing or
         * has the wrong type, and the method then returns null.
         */
        public static Song songFromJson(JSONObject song) {
            try {
                String S_T  = song.getString("S_T");
                String S_AL = song.getString("S_AL");
                String S_AR = song.getString("S_AR");
                String S_P  = song.getString("S_P");
                int    S_D  = song.getInt   ("S_D");
                long   S_ALID = song.getLong   ("S_ALID");
                return new Song(S_P, S_T, S_AL, S_AR, S_D, S_ALID);
            } catch (JSONException e) { e.printStackTrace();}
            return null;
        }
        public static JSONObject songToJson(Song song) {
            JSONObject jo = new JSONObject();

            try {

                // A null song yields an empty object rather than an exception, and songFromJson
                // would return null for that object.
                if (song != null) {
                    jo.put("S_T",  song.title);
                    jo.put("S_AL", song.album);
                    jo.put("S_AR", song.artist);
                    jo.put("S_P",  song.path);
                    jo.put("S_D",  song.durationMils);
                    jo.put("S_ALID",  song.albumID);
                }

            }catch (JSONException e) { e.printStackTrace(); } catch (NullPointerException e) { Log.e("JSTMUSIC2", e.toString()); }

            return jo;
        }

        /**
         * Emits the same six keys as songToJson, taken from SongItem fields; a null record yields
         * an empty object.
         */
        public static JSONObject songRecordToJson(SongItem record) {
            JSONObject jo = new JSONObject();

            try {

                if (record != null) {
                    jo.put("S_T",  record.title);
                    jo.put("S_AL", record.album);
                    jo.put("S_AR", record.artist);
                    jo.put("S_P",  record.path);
                    jo.put("S_D",  record.duration);
                    jo.put("S_ALID",  record.dateAdded);
                }

            }catch (JSONException e) { e.printStackTrace(); } catch (NullPointerException e) { Log.e("JSTMUSIC2", e.toString()); }

            return jo;
        }

        /**
         * Same key set again, filled from a SongRecord; a null snapshot yields an empty object.
         */
        public static JSONObject songSnapshotToJson(SongRecord snapshot) {
            JSONObject jo = new JSONObject();

            try {

                if (snapshot != null) {
                    jo.put("S_T",  snapshot.title);
                    jo.put("S_AL", snapshot.album);
                    jo.put("S_AR", snapshot.artist);
                    jo.put("S_P",  snapshot.path);
                    jo.put("S_D",  snapshot.duration);
                    jo.put("S_ALID",  snapshot.dateAdded);
                }

            }catch (JSONException e) { e.printStackTrace(); } catch (NullPointerException e) { Log.e("JSTMUSIC2", e.toString()); }

            return jo;
        }

        /**
         * Elements that are not objects or lack a key are skipped, so the result can be shorter
         * than arr. For example, an array of three where the middle entry lacks S_ALID yields two
         * songs.
         */
        public static ArrayList<Song> songsFromJson(JSONArray arr) {
            ArrayList<Song> songs = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                try {
                    Song s = songFromJson(arr.getJSONObject(i));

                    if (s != null)
                        songs.add(s);

                } catch (JSONException e) { e.printStackTrace(); }
            }
            return songs;
        }
        /**
         * A null entry becomes an empty object, so positions stay aligned with the list. A null
         * list is caught and gives an empty array.
         */
        public static JSONArray songsToJson(ArrayList<Song> songs) {

            JSONArray arr = new JSONArray();

            try {
                for (Song s : songs)
                    arr.put(songToJson(s));
            }catch (Throwable e) { e.printStackTrace(); }

            return arr;
        }

        /**
         * There is no catch here, so a null list throws NullPointerException to the caller, unlike
         * songsToJson.
         */
        public static JSONArray songRecordsToJson(ArrayList<SongItem> songs) {

            JSONArray arr = new JSONArray();

            for (SongItem s : songs)
                arr.put(songRecordToJson(s));

            return arr;
        }
        public static JSONArray songSnapshotsToJson(ArrayList<SongRecord> songs) {

            JSONArray arr = new JSONArray();

            for (SongRecord s : songs)
                arr.put(songSnapshotToJson(s));

            return arr;
        }

        /**
         * Here S0_PQ_OQS is an array of per-song objects, not the column object that readQueue
         * expects. Songs that fail to parse are dropped by songsFromJson.
         */
        public static SongQueue queueFromJson(JSONObject page) {

            try {
                String S0_PQ_T   = page.getString("S0_PQ_T");
                int S0_PQ_LKP = page.getInt("S0_PQ_LKP");
                int S0_PQ_CPS = page.getInt("S0_PQ_CPS");
                ArrayList<Song> S0_PQ_OQS = songsFromJson(page.getJSONArray("S0_PQ_OQS"));

                SongQueue mq = new SongQueue(S0_PQ_OQS, S0_PQ_CPS, S0_PQ_T);
                mq.setProgress(S0_PQ_LKP);
                return mq;
            } catch (JSONException e) { e.printStackTrace(); }

            return null;
        }
        /**
         * Writes the four queue keys, with the song list built per song by songRecordsToJson. A
         * JSONException leaves a partly filled object.
         */
        public static JSONObject queueArchiveToJson(SongItemQueue q) {

            JSONObject jo = new JSONObject();

            try {
                jo.put("S0_PQ_T",   q.name);
                jo.put("S0_PQ_LKP", q.repeatMode);
                jo.put("S0_PQ_CPS", q.currentIndex);
                jo.put("S0_PQ_OQS", songRecordsToJson(q.songs));
            } catch (JSONException e) { e.printStackTrace(); }

            return jo;
        }

        /**
         * Same four keys for a SongQueue2, with songs written through songToJson.
         */
        public static JSONObject queueSongsToJson(SongQueue2 q) {

            JSONObject jo = new JSONObject();

            try {
                jo.put("S0_PQ_T",   q.name);
                jo.put("S0_PQ_LKP", q.repeatMode);
                jo.put("S0_PQ_CPS", q.currentIndex);
                jo.put("S0_PQ_OQS", songsToJson(q.songs));
            } catch (JSONException e) { e.printStackTrace(); }

            return jo;
        }

        /**
         * Same four keys for a SongItemQueue2, with the position taken from index and songs
         * written through songSnapshotToJson.
         */
        public static JSONObject queueRecordsToJson(SongItemQueue2 q) {

            JSONObject jo = new JSONObject();

            try {
                jo.put("S0_PQ_T",   q.name);
                jo.put("S0_PQ_LKP", q.repeatMode);
                jo.put("S0_PQ_CPS", q.index);
                jo.put("S0_PQ_OQS", songSnapshotsToJson(q.songs));
            } catch (JSONException e) { e.printStackTrace(); }

            return jo;
        }

        /**
         * Same four keys for a SongQueue3, with songs written through songToJson.
         */
        public static JSONObject queueListToJson(SongQueue3 q) {

            JSONObject jo = new JSONObject();

            try {
                jo.put("S0_PQ_T",   q.name);
                jo.put("S0_PQ_LKP", q.repeatMode);
                jo.put("S0_PQ_CPS", q.index);
                jo.put("S0_PQ_OQS", songsToJson(q.songs));
            } catch (JSONException e) { e.printStackTrace(); }

            return jo;
        }

    }
}
