/*
 * Stand-in for the catalog server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the paths the catalog screens call. It keeps the songs as <id>.drs files (Song JSON, as
 * the app saves them) in the folder it is given, and computes every GSONSong value from those
 * files. published.txt in that folder lists the ids of the songs published through it.
 *
 *   java -cp <gson jar> stubs/catalog/CatalogServer.java <folder> <port>
 *
 * Paths, under /drum-sequencer-catalog-apache/:
 *   gson/songs.php              all songs as a GSONSong array; ?songId=N that one song
 *   gson/songFile.php?songId=N  that song's file
 *   publishSong.php             POST the song file; answers the new song's GSONSong
 *   gson/userSongs.php          the songs published here, as {id, title}
 */
package catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CatalogServer {

    public static final String ROOT = "/drum-sequencer-catalog-apache/";
    private static final String PUBLISHED = "published.txt";

    private final File folder;
    private final HttpServer server;

    public CatalogServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT, this::handle);
    }

    public static void main(String[] args) throws IOException {
        new CatalogServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Catalog on http://127.0.0.1:" + args[1] + ROOT + ", songs in " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String answer;
        try {
            if (path.equals("gson/songs.php") && query.containsKey("songId")) {
                answer = gsonSong(Integer.parseInt(query.get("songId"))).toString();
            } else if (path.equals("gson/songs.php")) {
                JsonArray songs = new JsonArray();
                for (int id : ids()) {
                    songs.add(gsonSong(id));
                }
                answer = songs.toString();
            } else if (path.equals("gson/songFile.php")) {
                answer = new String(Files.readAllBytes(songFile(Integer.parseInt(query.get("songId"))).toPath()), StandardCharsets.UTF_8);
            } else if (path.equals("publishSong.php") && exchange.getRequestMethod().equals("POST")) {
                answer = publish(exchange.getRequestBody().readAllBytes()).toString();
            } else if (path.equals("gson/userSongs.php")) {
                answer = userSongs().toString();
            } else {
                throw new FileNotFoundException(path);
            }
        } catch (FileNotFoundException e) {
            status = 404;
            answer = "Not found: " + e.getMessage();
        } catch (Exception e) {
            status = 400;
            answer = "Bad request: " + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Ids of the stored songs, in order. */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (String name : Objects.requireNonNull(folder.list())) {
            if (name.matches("\\d+\\.drs")) {
                ids.add(Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        ids.sort(null);
        return ids;
    }

    private File songFile(int id) throws FileNotFoundException {
        File file = new File(folder, id + ".drs");
        if (!file.isFile()) {
            throw new FileNotFoundException("song " + id);
        }
        return file;
    }

    private JsonObject song(int id) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(songFile(id).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject gsonSong(int id) throws IOException {
        return gsonSong(id, song(id));
    }

    /** GSONSong's fields, from the song's own. */
    private static JsonObject gsonSong(int id, JsonObject song) {
        JsonObject gsonSong = new JsonObject();
        gsonSong.addProperty("songId", id);
        gsonSong.addProperty("songTitle", text(song, "Title"));
        gsonSong.addProperty("songTempo", song.get("Tempo").getAsInt());
        gsonSong.addProperty("songArtistName", text(song, "ArtistName"));
        gsonSong.addProperty("songDescription", text(song, "Description"));
        gsonSong.addProperty("songDuration", duration(song));
        return gsonSong;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * As the app's Song.getDuration: each sequencer entry adds its sequence's measures, each of
     * nbBeats at 60 / tempo seconds; the total is truncated to whole seconds.
     */
    private static int duration(JsonObject song) {
        float duration = 0.0f;
        for (JsonElement entry : song.getAsJsonObject("Sequencer").getAsJsonArray("Sequences")) {
            int sequenceId = entry.getAsJsonObject().get("SequenceId").getAsInt();
            for (JsonElement element : song.getAsJsonArray("Sequences")) {
                JsonObject sequence = element.getAsJsonObject();
                if (sequence.get("id").getAsInt() != sequenceId) {
                    continue;
                }
                int tempo = sequence.get("Tempo").getAsInt() > 0 ? sequence.get("Tempo").getAsInt() : sequence.get("SongTempo").getAsInt();
                float tempoInSecs = 60.f / (float) tempo;
                JsonArray measures = sequence.getAsJsonArray("Measures");
                for (int j = 0; j < sequence.get("MeasuresIdCpt").getAsInt(); j++) {
                    duration += (float) measures.get(j).getAsJsonObject().get("nbBeats").getAsInt() * tempoInSecs;
                }
            }
        }
        return (int) duration;
    }

    /** Stores the posted song file under the next id. */
    private JsonObject publish(byte[] file) throws IOException {
        List<Integer> ids = ids();
        int id = ids.isEmpty() ? 1 : ids.get(ids.size() - 1) + 1;
        JsonObject gsonSong = gsonSong(id, JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject());
        Files.write(new File(folder, id + ".drs").toPath(), file);
        Files.write(new File(folder, PUBLISHED).toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return gsonSong;
    }

    /** The songs published here, as the app's my-songs list reads them: {id, title}. */
    private JsonArray userSongs() throws IOException {
        JsonArray songs = new JsonArray();
        File published = new File(folder, PUBLISHED);
        if (published.isFile()) {
            for (String line : Files.readAllLines(published.toPath())) {
                int id = Integer.parseInt(line.trim());
                if (new File(folder, id + ".drs").isFile()) {
                    JsonObject song = new JsonObject();
                    song.addProperty("id", id);
                    song.addProperty("title", text(song(id), "Title"));
                    songs.add(song);
                }
            }
        }
        return songs;
    }
}
