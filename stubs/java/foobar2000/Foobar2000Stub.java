/*
 * A STAND-IN for foobar2000 (a Windows music player) with its HTTP control plugin foo_httpcontrol
 * and the app's template folder, for running and testing the foobar2000 Controller app.
 * It is NOT the real program and plays no sound: it keeps the player's state (playlists, playing
 * song and position, volume, queue, ratings, media library query, file browser), changed only by
 * the app's requests and by time, and computes every answer from it (see shared/protocol.md).
 *
 *   java -cp target/classes foobar2000.Foobar2000Stub --port 8888 --music stubs/music
 *        [--folder foobar2000controller] [--user U --pass P] [--bind 127.0.0.1] [--wol-port 9]
 *
 * Power commands (Shutdown, Reboot, Suspend, Hibernate) are only printed; Wake-on-LAN magic
 * packets received on the WOL UDP port are printed with their MAC. Uses only the JDK.
 */
package foobar2000;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Foobar2000Stub {
    public static final int DEFAULT_PORT = 8888, DEFAULT_WOL_PORT = 9;
    public static final String DEFAULT_FOLDER = "foobar2000controller", DEFAULT_BIND = "127.0.0.1";
    public static final String STATE_PLAYING = "playing", STATE_PAUSED = "paused", STATE_STOPPED = "stopped";
    static final String FOOBAR_VERSION = "foobar2000 v1.3.8";
    static final String HTTP_CONTROL_VERSION = "{\"versionName\":\"1.0\",\"versionCode\":\"1\"}";
    static final String INSTALLER_VERSION = "{\"versionName\":\"1.5\",\"versionCode\":\"5\"}";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String CRLF = "\r\n", RATING = "Playback Statistics/Rating/";
    private static final int STOP = 0, PLAY = 1, PAUSE = 2;
    /** A 1x1 PNG served as img/nocover.png (the app never downloads it). */
    private static final String NOCOVER_PNG = "89504e470d0a1a0a0000000d4948445200000001000000010806000000"
            + "1f15c4890000000d49444154789c6360000002000001e221bc330000000049454e44ae426082";

    static final class Playlist {
        String name;
        final List<Item> items = new ArrayList<Item>();
        List<Item> shuffle; // play sequence of the shuffle orders, rebuilt when the playlist changes
        Playlist(String name) { this.name = name; }
    }

    /** One entry of a playlist (a track may be in several). Compared by identity. */
    static final class Item {
        final Track track;
        Item(Track track) { this.track = track; }
    }

    static final class QueueEntry {
        final Playlist playlist;
        final Item item;
        QueueEntry(Playlist playlist, Item item) { this.playlist = playlist; this.item = item; }
    }

    private final String bindAddress, folder, user, password;
    private final int requestedPort, requestedWolPort;
    private final File musicDir;
    private final String rootPath; // the music folder as the app sees it, e.g. "/music/"
    private HttpServer server;
    private ExecutorService executor;
    private WolListener wol;

    private final List<Track> library = new ArrayList<Track>();
    private final Map<String, Track> tracksByPath = new HashMap<String, Track>();
    private int nextTrackId = 1;

    private final List<Playlist> playlists = new ArrayList<Playlist>();
    private Playlist active, playingList;
    private Item playingItem;     // playing or paused item; when stopped, the last one played
    private int playingHint = -1; // last known index of playingItem in playingList
    private int page = 1, itemsPerPage = 60, focus, state = STOP, volume = 100, order;
    private long positionNanos, clockNanos = System.nanoTime();
    private boolean muted, stopAfterCurrent;
    private final List<QueueEntry> queue = new ArrayList<QueueEntry>();
    private final List<Item> selection = new ArrayList<Item>(), history = new ArrayList<Item>();
    private Playlist undoPlaylist;
    private List<Item> undoItems;
    private final List<String> libraryPath = new ArrayList<String>(); // chosen artist, album
    private String search = "";
    private String browseDir; // null: the root list ("%20"), else a folder path ending in "/"
    private final List<String> powerCommands = new ArrayList<String>(), wolMacs = new ArrayList<String>();
    private final Random random = new Random();

    /**
     * @param bindAddress address to listen on (null: 127.0.0.1); port: 0 for an ephemeral one
     * @param folder      template folder name (null: foobar2000controller)
     * @param user        HTTP Basic user and password, both null for no authentication
     * @param musicDir    the music folder (<artist>/<album>/<nn> - <title>.wav)
     * @param wolPort     UDP port for Wake-on-LAN packets, 0 or -1 to disable
     */
    public Foobar2000Stub(String bindAddress, int port, String folder, String user, String password,
                          File musicDir, int wolPort) {
        this.bindAddress = bindAddress == null ? DEFAULT_BIND : bindAddress;
        this.requestedPort = port;
        this.folder = folder == null || folder.isEmpty() ? DEFAULT_FOLDER : folder;
        this.user = user;
        this.password = password;
        this.requestedWolPort = wolPort;
        try { this.musicDir = musicDir.getCanonicalFile(); } catch (IOException e) { throw new IllegalArgumentException(e); }
        if (!this.musicDir.isDirectory()) throw new IllegalArgumentException("music folder not found: " + musicDir);
        rootPath = "/" + this.musicDir.getName() + "/";
        List<File> files = new ArrayList<File>();
        collect(this.musicDir, true, files);
        Playlist all = new Playlist("Default"), mix = new Playlist("Mix & Match");
        for (File f : files) all.items.add(new Item(trackFor(f)));
        String lastAlbum = library.isEmpty() ? null : library.get(library.size() - 1).album;
        for (Track t : library) if (lastAlbum != null && lastAlbum.equals(t.album)) mix.items.add(new Item(t));
        playlists.add(all);
        playlists.add(mix);
        active = all;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(bindAddress, requestedPort), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "foobar2000-stub-http");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { Foobar2000Stub.this.handle(ex); }
        });
        server.start();
        if (requestedWolPort > 0) {
            try {
                wol = new WolListener(requestedWolPort, this);
                wol.start();
            } catch (IOException e) {
                System.err.println("foobar2000 stub: no Wake-on-LAN listener on UDP port " + requestedWolPort + ": " + e.getMessage());
            }
        }
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        if (wol != null) wol.close();
        server = null;
        wol = null;
    }

    public synchronized int getPort() { return server == null ? -1 : server.getAddress().getPort(); }

    /** The UDP port the Wake-on-LAN listener is bound to, or -1 when it is not running. */
    public synchronized int getWolPort() { return wol == null ? -1 : wol.getPort(); }

    // ------------------------------------------------------------ state, read only (for the app's tests)

    public synchronized int getActivePlaylistIndex() { return playlists.indexOf(active); }
    public synchronized List<String> getPlaylistNames() {
        List<String> r = new ArrayList<String>();
        for (Playlist p : playlists) r.add(p.name);
        return r;
    }

    public synchronized List<String> getPlaylistTitles(int playlist) { return column(playlist, false); }
    /** %path% of each item: "/music/Artist/Album/01 - Title.wav", or a stream URL. */
    public synchronized List<String> getPlaylistPaths(int playlist) { return column(playlist, true); }

    private List<String> column(int playlist, boolean paths) {
        tick();
        List<String> r = new ArrayList<String>();
        for (Item i : playlists.get(playlist).items) r.add(paths ? i.track.path : i.track.title);
        return r;
    }

    /** Index of the playlist of the playing (paused, or when stopped last played) item, or -1. */
    public synchronized int getPlayingPlaylistIndex() { tick(); return playingItem == null ? -1 : playlists.indexOf(playingList); }
    /** Index of the playing (paused, or when stopped last played) item in its playlist, or -1. */
    public synchronized int getPlayingIndex() { tick(); return playingIndex(); }
    /** Title of the playing or paused song, null when stopped. */
    public synchronized String getPlayingTitle() { tick(); return state == STOP ? null : playingItem.track.title; }
    /** STATE_PLAYING, STATE_PAUSED or STATE_STOPPED. */
    public synchronized String getPlaybackState() {
        tick();
        return state == PLAY ? STATE_PLAYING : state == PAUSE ? STATE_PAUSED : STATE_STOPPED;
    }

    public synchronized double getPositionSeconds() { tick(); return positionNanos / 1e9; }
    /** Volume level 0..100 (kept while muted; info.json then shows 0). */
    public synchronized int getVolume() { return volume; }
    public synchronized boolean isMuted() { return muted; }
    /** 0 Default, 1 Repeat (playlist), 2 Repeat (track), 3 Random, 4..6 Shuffle (tracks, albums, folders). */
    public synchronized int getPlaybackOrder() { return order; }
    public synchronized boolean isStopAfterCurrent() { tick(); return stopAfterCurrent; }
    /** The queue, each entry {playlist index, item index}: both -1 once the item left its playlist. */
    public synchronized List<int[]> getQueue() {
        tick();
        List<int[]> r = new ArrayList<int[]>();
        for (QueueEntry e : queue) r.add(where(e));
        return r;
    }

    /** Where the entry's item is: {playlist index, item index}, both -1 once the item left its playlist. */
    private int[] where(QueueEntry e) {
        int pi = playlists.contains(e.playlist) ? e.playlist.items.indexOf(e.item) : -1;
        return new int[]{pi < 0 ? -1 : playlists.indexOf(e.playlist), pi};
    }

    /** Ratings that are set (1..5), by track path (%path%). */
    public synchronized Map<String, Integer> getRatings() {
        Map<String, Integer> r = new LinkedHashMap<String, Integer>();
        for (Track t : tracksByPath.values()) if (t.rating > 0) r.put(t.path, t.rating);
        return r;
    }

    public synchronized int getPage() { return clampPage(); }
    public synchronized int getItemsPerPage() { return itemsPerPage; }
    /** Values chosen in the media library from the root down (artist, album). */
    public synchronized List<String> getLibraryPath() { return new ArrayList<String>(libraryPath); }
    /** The file browser's folder as the app sees it ("/music/Artist/"), null at the root list. */
    public synchronized String getBrowseFolder() { return browseDir; }
    public synchronized List<String> getPowerCommands() { return new ArrayList<String>(powerCommands); }
    /** MACs of the Wake-on-LAN magic packets received, as "AA:BB:CC:DD:EE:FF". */
    public synchronized List<String> getWakeOnLanMacs() { return new ArrayList<String>(wolMacs); }

    void wakeOnLanReceived(String mac, String from) {
        synchronized (this) {
            wolMacs.add(mac);
        }
        System.out.println("foobar2000 stub: Wake-on-LAN magic packet for MAC " + mac + " (from " + from + ")");
    }

    // ------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"foobar2000\"");
                send(ex, 401, "text/plain", "401 Unauthorized".getBytes(UTF8));
                return;
            }
            String raw = ex.getRequestURI().getRawPath(), prefix = "/" + folder;
            if (ex.getRequestURI().getRawQuery() != null) raw += "?" + ex.getRequestURI().getRawQuery();
            if (!(raw.equals(prefix) || raw.startsWith(prefix + "/") || raw.startsWith(prefix + "?"))) {
                send(ex, 404, "text/plain", "404 Not Found".getBytes(UTF8)); // another folder: "wrong folder"
                return;
            }
            String rest = raw.substring(prefix.length()).replaceFirst("^/", "");
            if (rest.startsWith("img/")) {
                send(ex, 200, rest.endsWith(".png") ? "image/png" : "image/jpeg", image(rest.substring(4)));
                return;
            }
            String[] reply;
            synchronized (this) {
                reply = process(params(rest));
            }
            send(ex, 200, reply[0], reply[1].getBytes(UTF8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("500 " + e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private boolean authorized(String header) {
        if (user == null && password == null) return true;
        String expected = base64((nz(user, "") + ":" + nz(password, "")).getBytes(UTF8));
        return header != null && header.trim().regionMatches(true, 0, "Basic ", 0, 6)
                && header.trim().substring(6).trim().equals(expected);
    }

    /**
     * The URL-decoded parameters. Also takes "?a=1?b=2" and the app's odd URL "folder/&a=1"
     * (no "?"); the literal value "null" (timer actions) counts as absent.
     */
    private static Map<String, String> params(String rest) {
        Map<String, String> r = new HashMap<String, String>();
        int q = rest.replace('&', '?').indexOf('?');
        if (q < 0) return r;
        for (String part : rest.substring(q + 1).split("[&?]")) {
            int eq = part.indexOf('=');
            String value = eq <= 0 ? "null" : decode(part.substring(eq + 1));
            if (!value.equals("null") && !r.containsKey(part.substring(0, eq))) r.put(part.substring(0, eq), value);
        }
        return r;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } // a stray "%": taken as it is
    }

    static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    /** Runs the command, then picks the body: {content type, text}. */
    private String[] process(Map<String, String> p) {
        tick();
        String cmd = p.get("cmd"), p3 = p.get("param3");
        if (cmd != null) {
            String body = command(cmd, p.get("param1"), p.get("param2"));
            tick();
            if (body != null) return new String[]{"text/plain", body}; // FormatTitles, GetQueue, Version...
        }
        String body = template(p.isEmpty() ? "info.json" : nz(p3, ""));
        return new String[]{"application/json", nz(body, "")};
    }

    private byte[] image(String name) throws IOException {
        File cover = null;
        synchronized (this) {
            for (Track t : tracksByPath.values()) if (name.equals("art_" + t.id + ".jpg")) cover = t.cover;
        }
        if (cover != null && cover.isFile()) return Files.readAllBytes(cover.toPath());
        byte[] png = new byte[NOCOVER_PNG.length() / 2];
        for (int i = 0; i < png.length; i++) png[i] = (byte) Integer.parseInt(NOCOVER_PNG.substring(2 * i, 2 * i + 2), 16);
        return png;
    }

    // ------------------------------------------------------------ commands (shared/protocol.md section 2)

    /** Executes a command; returns the body of the commands that have one, else null. */
    private String command(String cmd, String p1, String p2) {
        List<Item> items = active.items;
        int n1 = parseInt(p1, -1), n2 = parseInt(p2, -1);
        boolean valid1 = n1 >= 0 && n1 < items.size(), on = state != STOP;
        switch (cmd) {
            case "PlayOrPause":
                if (state == PLAY) state = PAUSE;
                else if (state == PAUSE) state = PLAY;
                else startCursor();
                break;
            case "Stop": stopPlayback(); break;
            case "StartNext":
                if (!queue.isEmpty()) playQueueHead();
                else if (playingItem == null) startCursor();
                else play(playingList, next(true));
                break;
            case "StartPrevious":
                if (playingItem == null) startCursor();
                else play(playingList, previous());
                break;
            case "StartRandom": if (!items.isEmpty()) play(active, items.get(random.nextInt(items.size()))); break;
            case "Start":
                if (valid1) play(active, items.get(focus = n1));
                break;
            case "Seek": // a percentage of the playing track
                double v = parseDouble(p1, -1);
                long length = on ? playingItem.track.lengthMillis : 0;
                if (length > 0 && v >= 0 && v <= 100) seekTo(v / 100 * length / 1000.0);
                break;
            case "SeekDelta": if (on && p1 != null) seekTo(positionNanos / 1e9 + parseDouble(p1, 0)); break;
            case "Volume": if (n1 >= 0) setVolume(n1); break;
            case "VolumeDelta": if (p1 != null) setVolume(volume + parseInt(p1, 0)); break;
            case "VolumeDB": if (p1 != null) setVolume(fromDb(parseDouble(p1, 0))); break;
            case "VolumeDBDelta": if (p1 != null) setVolume(fromDb(volumeDb() + parseDouble(p1, 0))); break;
            case "VolumeMuteToggle": muted = !muted; break;
            case "PlaybackOrder":
                if (n1 >= 0 && n1 <= 6) order = n1;
                for (Playlist pl : playlists) pl.shuffle = null;
                break;
            case "SAC": stopAfterCurrent = p1 == null ? !stopAfterCurrent : n1 > 0; break;
            case "PlayingCommand": if (on) rate(playingItem.track, p1); break;
            case "SelectionCommand": for (Item i : selection) rate(i.track, p1); break;
            case "SetSelection":
                selection.clear();
                for (int i : ints(p1)) if (i >= 0 && i < items.size()) selection.add(items.get(i));
                break;
            case "SetFocus": if (valid1) focus = n1; break;
            case "FocusOnPlaying":
                if (playingIndex() >= 0 && playlists.contains(playingList)) {
                    active = playingList;
                    focus = playingIndex();
                    page = focus / itemsPerPage + 1;
                }
                break;
            case "QueueItems": // an item, or "[a, b]"
                for (int i : ints(p1)) if (i >= 0 && i < items.size()) queue.add(new QueueEntry(active, items.get(i)));
                break;
            case "DequeueItems":
                for (int i : ints(p1)) {
                    for (int q = queue.size() - 1; q >= 0; q--) if (i >= 0 && i < items.size() && queue.get(q).item == items.get(i)) queue.remove(q);
                }
                break;
            case "QueueAlbum": // param1: an item (PlayControl sends 0) or an album name
                Track like = valid1 ? items.get(n1).track : null;
                String album = like != null ? like.album : p1;
                for (Item i : items) {
                    boolean same = album != null && album.equals(i.track.album) && (like == null || eq(like.artist, i.track.artist));
                    if (same) queue.add(new QueueEntry(active, i));
                }
                break;
            case "QueueRandomItems":
                for (int k = 0; k < n1 && !items.isEmpty(); k++) queue.add(new QueueEntry(active, items.get(random.nextInt(items.size()))));
                break;
            case "FlushQueue": queue.clear(); break;
            case "RemoveQueueItems": // queue positions, "0, 2"
                List<Integer> positions = ints(p1);
                Collections.sort(positions, Collections.reverseOrder());
                for (int q : positions) if (q >= 0 && q < queue.size()) queue.remove(q);
                break;
            case "GetQueue": return queueJson();
            case "SwitchPlaylist":
                if (n1 >= 0 && n1 < playlists.size()) {
                    active = playlists.get(n1);
                    page = 1;
                    focus = 0;
                    selection.clear();
                }
                break;
            case "SwitchPlaylistPage": page = Math.max(1, n1); clampPage(); break;
            case "PlaylistItemsPerPage": if (n1 > 0) itemsPerPage = n1; clampPage(); break;
            case "CreatePlaylist":
                int at = Math.max(0, Math.min(parseInt(p2, playlists.size()), playlists.size()));
                playlists.add(at, new Playlist(nz(p1, "New Playlist")));
                break;
            case "RemovePlaylist":
                if (n1 >= 0 && n1 < playlists.size()) {
                    Playlist gone = playlists.remove(n1);
                    if (playlists.isEmpty()) playlists.add(new Playlist("Default"));
                    if (gone == active) {
                        active = playlists.get(Math.min(n1, playlists.size() - 1));
                        page = 1;
                        focus = 0;
                    }
                    edited(gone);
                }
                break;
            case "RenamePlaylist": if (p1 != null && n2 >= 0 && n2 < playlists.size()) playlists.get(n2).name = p1; break;
            case "EmptyPlaylist": replaceActive(new ArrayList<Track>()); break;
            case "Del":
                if (valid1) {
                    saveUndo(active);
                    items.remove(n1);
                    edited(active);
                }
                break;
            case "Move": // item param1 moves by param2 places
                if (valid1) {
                    saveUndo(active);
                    Item it = items.remove(n1);
                    items.add(Math.max(0, Math.min(items.size(), n1 + parseInt(p2, 0))), it);
                    edited(active);
                }
                break;
            case "Undo":
                if (undoPlaylist != null && playlists.contains(undoPlaylist)) {
                    List<Item> current = new ArrayList<Item>(undoPlaylist.items);
                    undoPlaylist.items.clear();
                    undoPlaylist.items.addAll(undoItems);
                    undoItems = current;
                    edited(undoPlaylist);
                }
                break;
            case "Sort": case "SortDescending": if (p1 != null) sort(p1, cmd.equals("SortDescending")); break;
            case "SearchMediaLibrary": case "Search": if (p1 != null) searchLibrary(p1); break;
            case "QueryAdvance":
                for (String value : queryValues()) {
                    if (value.equals(p1) || value.equals(unescape(nz(p1, "")))) {
                        libraryPath.add(value);
                        if (libraryPath.size() == 2) fillFromLibrary();
                        break;
                    }
                }
                break;
            case "QueryRetrace": if (!libraryPath.isEmpty()) libraryPath.remove(libraryPath.size() - 1); break;
            case "Browse": browse(p1, p2); break;
            case "EnqueueDir": case "EnqueueDirSubdirs": browse(p1, cmd); break;
            case "FormatTitles": return formatTitles(p1, p2);
            case "CmdLine": // foobar2000's playback switches: /play /pause /playpause /stop /next /prev /rand
                for (String a : nz(p1, "").trim().split("\\s+")) {
                    boolean toggle = a.equals("/playpause") || a.equals(state == PLAY ? "/pause" : "/play");
                    String c = a.equals("/stop") ? "Stop" : a.equals("/next") ? "StartNext" : a.equals("/prev") ? "StartPrevious"
                            : a.equals("/rand") ? "StartRandom" : toggle ? "PlayOrPause" : null;
                    if (c != null) command(c, null, null);
                }
                break;
            case "Version": return HTTP_CONTROL_VERSION;
            case "FoobarVersion": return FOOBAR_VERSION;
            case "Shutdown": case "Reboot": case "Suspend": case "Hibernate":
                powerCommands.add(cmd);
                System.out.println("foobar2000 stub: power command received: " + cmd + " (not carried out)");
                break;
            default: // unknown commands are ignored, with a 200 like every request under the folder
        }
        return null;
    }

    // ------------------------------------------------------------ playback

    /** Moves the clock on: the position advances while playing; at a song's end the next one starts. */
    private void tick() {
        // Unlike foobar2000, whose playback runs by itself, this stub's position moves only when
        // tick() runs, on a request or a getter. A song's end, and the start of the next song, are
        // caught up at the next such call, up to 10000 songs in one loop.
        long now = System.nanoTime();
        if (state == PLAY) {
            positionNanos += now - clockNanos;
            for (int guard = 0; guard < 10000 && state == PLAY && playingItem.track.lengthMillis > 0; guard++) {
                long length = playingItem.track.lengthMillis * 1000000L;
                if (positionNanos < length) break;
                long over = positionNanos - length;
                if (stopAfterCurrent) {
                    stopAfterCurrent = false;
                    stopPlayback();
                } else if (!queue.isEmpty()) {
                    playQueueHead();
                } else {
                    play(playingList, next(false));
                }
                if (state == PLAY) positionNanos = over;
            }
        }
        clockNanos = now;
    }

    /** Plays an item from its start; a null item stops playback. */
    private void play(Playlist pl, Item item) {
        if (item == null) {
            stopPlayback();
            return;
        }
        playingList = pl;
        playingItem = item;
        playingHint = pl.items.indexOf(item);
        state = PLAY;
        positionNanos = 0;
        history.add(item);
        if (history.size() > 200) history.remove(0);
    }

    private void playQueueHead() {
        QueueEntry e = queue.remove(0);
        play(e.playlist, e.item);
    }

    private void stopPlayback() {
        state = STOP;
        positionNanos = 0;
    }

    /** Play when stopped: the last played item if it is still there, else the focused item of the active playlist. */
    private void startCursor() {
        boolean still = playingItem != null && playlists.contains(playingList) && playingList.items.contains(playingItem);
        if (still) play(playingList, playingItem);
        else if (!active.items.isEmpty()) play(active, active.items.get(Math.min(focus, active.items.size() - 1)));
    }

    private void seekTo(double secs) {
        long length = playingItem.track.lengthMillis * 1000000L, to = (long) (Math.max(0, secs) * 1e9);
        positionNanos = length > 0 ? Math.min(to, length) : to;
        tick();
    }

    private int playingIndex() {
        int i = playingItem == null ? -1 : playingList.items.indexOf(playingItem);
        if (i >= 0) playingHint = i;
        return i;
    }

    /** The next item by the playback order (manual: the Next button), or null to stop. */
    private Item next(boolean manual) {
        List<Item> items = playingList.items;
        int n = items.size(), i = playingIndex();
        if (n == 0 || !playlists.contains(playingList)) return null;
        int following = Math.max(0, i >= 0 ? i + 1 : playingHint); // if the item was removed: the one now at its place
        int mode = manual && order == 2 ? 1 : order;
        if (mode == 1) return items.get(following % n);
        if (mode == 2) return i >= 0 ? playingItem : following < n ? items.get(following) : null;
        if (mode == 3) return items.get(n > 1 ? (i + 1 + random.nextInt(n - 1)) % n : 0);
        if (mode >= 4) return shuffleStep(playingList, 1);
        return following < n ? items.get(following) : null;
    }

    private Item previous() {
        List<Item> items = playingList.items;
        int n = items.size(), i = playingIndex(), at = i >= 0 ? i : playingHint;
        if (n == 0 || !playlists.contains(playingList)) return null;
        if (order == 1) return items.get(((at - 1) % n + n) % n);
        if (order == 3) { // back through the random history
            if (history.size() >= 2) {
                history.remove(history.size() - 1);
                Item prev = history.remove(history.size() - 1);
                if (items.contains(prev)) return prev;
            }
            return i >= 0 ? playingItem : items.get(0);
        }
        if (order >= 4) return shuffleStep(playingList, -1);
        return items.get(Math.max(0, Math.min(n - 1, at - 1)));
    }

    /** Steps through the playlist's shuffle sequence (tracks, albums or folders in random order). */
    private Item shuffleStep(Playlist pl, int direction) {
        if (pl.shuffle == null || pl.shuffle.size() != pl.items.size()) pl.shuffle = buildShuffle(pl);
        int at = pl.shuffle.indexOf(playingItem), to = at + direction;
        if (at < 0 || to >= pl.shuffle.size()) {
            pl.shuffle = buildShuffle(pl);
            to = pl.shuffle.size() > 1 && pl.shuffle.get(0) == playingItem ? 1 : 0;
        }
        return to < 0 ? playingItem : pl.shuffle.get(to);
    }

    private List<Item> buildShuffle(Playlist pl) {
        Map<String, List<Item>> groups = new LinkedHashMap<String, List<Item>>();
        for (int k = 0; k < pl.items.size(); k++) {
            Track t = pl.items.get(k).track;
            String key = order == 5 ? t.artist + "\n" + t.album : order == 6 ? t.path.substring(0, t.path.lastIndexOf('/') + 1) : "#" + k;
            if (!groups.containsKey(key)) groups.put(key, new ArrayList<Item>());
            groups.get(key).add(pl.items.get(k));
        }
        List<List<Item>> shuffled = new ArrayList<List<Item>>(groups.values());
        Collections.shuffle(shuffled, random);
        List<Item> r = new ArrayList<Item>();
        for (List<Item> g : shuffled) r.addAll(g);
        return r;
    }

    private void setVolume(int v) {
        volume = Math.max(0, Math.min(100, v));
        muted = false;
    }

    /**
     * foobar2000 keeps its volume in decibels, but this stub stores a 0..100 level and converts
     * it. For example, VolumeDB -6 gives round(100·10^(-0.3)) = 50, which reads back as -6.02 dB.
     */
    private double volumeDb() { return volume == 0 ? -100 : 20 * Math.log10(volume / 100.0); }

    private static int fromDb(double db) { return db <= -100 ? 0 : (int) Math.round(100 * Math.pow(10, Math.min(0, db) / 20)); }

    /** Applies "Playback Statistics/Rating/<1..5>" or ".../<not set>". */
    private static void rate(Track t, String command) {
        String v = command != null && command.startsWith(RATING) ? command.substring(RATING.length()) : "";
        if (v.equals("<not set>")) t.rating = 0;
        else if (parseInt(v, -1) >= 1 && parseInt(v, -1) <= 5) t.rating = parseInt(v, -1);
    }

    // ------------------------------------------------------------ playlists, library, file browser

    private void saveUndo(Playlist pl) {
        undoPlaylist = pl;
        undoItems = new ArrayList<Item>(pl.items);
    }

    /** After a playlist changed: drop the selections of items that are gone. A queue entry holds its item and stays. */
    private void edited(Playlist pl) {
        pl.shuffle = null;
        selection.retainAll(active.items);
        focus = Math.max(0, Math.min(focus, active.items.size() - 1));
        clampPage();
    }

    private int pages() { return Math.max(1, (active.items.size() + itemsPerPage - 1) / itemsPerPage); }

    private int clampPage() { return page = Math.max(1, Math.min(page, pages())); }

    private void sort(String pattern, final boolean descending) {
        saveUndo(active);
        final Map<Item, String> keys = new HashMap<Item, String>();
        for (Item i : active.items) keys.put(i, formatter(i, active, false).eval(pattern));
        Collections.sort(active.items, new Comparator<Item>() {
            public int compare(Item a, Item b) { return (descending ? -1 : 1) * keys.get(a).compareToIgnoreCase(keys.get(b)); }
        });
        edited(active);
    }

    private void replaceActive(List<Track> tracks) {
        saveUndo(active);
        active.items.clear();
        for (Track t : tracks) active.items.add(new Item(t));
        page = 1;
        focus = 0;
        edited(active);
    }

    /** The matching library tracks go into the playlist "Search Results", which becomes the active one. */
    private void searchLibrary(String query) {
        search = query;
        List<Track> found = new ArrayList<Track>();
        for (Track t : library) if (new TitleFormat(t).matches(query)) found.add(t);
        active = null;
        for (Playlist pl : playlists) if (pl.name.equals("Search Results")) active = pl;
        if (active == null) playlists.add(active = new Playlist("Search Results"));
        replaceActive(found);
    }

    /** The values of the current library level: the artists, then the albums of the chosen artist, then none. */
    private List<String> queryValues() {
        List<String> values = new ArrayList<String>();
        for (Track t : library) {
            String v = libraryPath.isEmpty() ? nz(t.artist, "?") : nz(t.album, "?");
            boolean below = libraryPath.isEmpty() || (libraryPath.size() == 1 && libraryPath.get(0).equals(nz(t.artist, "?")));
            if (below && !values.contains(v)) values.add(v);
        }
        Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    /** At the leaf (artist and album chosen) the album's tracks replace the active playlist's contents. */
    private void fillFromLibrary() {
        List<Track> tracks = new ArrayList<Track>();
        for (Track t : library) {
            if (libraryPath.get(0).equals(nz(t.artist, "?")) && libraryPath.get(1).equals(nz(t.album, "?"))) tracks.add(t);
        }
        replaceActive(tracks);
    }

    /**
     * Browse: without a path it only renders; a folder is entered, "%20" goes to the root list; a file or
     * URL is appended to the active playlist; a folder with EnqueueDir / EnqueueDirSubdirs (param2) has
     * its playable files appended in browser order (subfolders too with EnqueueDirSubdirs).
     */
    private void browse(String target, String mode) {
        String t = nz(target, "").trim();
        if (target == null || (t.isEmpty() && mode != null)) return;
        List<Track> add = new ArrayList<Track>();
        File f = t.isEmpty() || t.contains("://") ? null : resolve(t);
        if (t.isEmpty()) {
            browseDir = null;
        } else if (t.contains("://")) { // a stream
            if (!tracksByPath.containsKey(t)) tracksByPath.put(t, new Track(nextTrackId++, t));
            add.add(tracksByPath.get(t));
        } else if (f == null || !f.exists()) {
            return;
        } else if (!f.isDirectory()) {
            if (Track.isPlayable(f.getName())) add.add(trackFor(f));
        } else if (mode != null && mode.startsWith("EnqueueDir")) {
            List<File> files = new ArrayList<File>();
            collect(f, mode.equals("EnqueueDirSubdirs"), files);
            for (File file : files) add.add(trackFor(file));
        } else {
            browseDir = virtualPath(f);
        }
        if (add.isEmpty()) return;
        saveUndo(active);
        for (Track track : add) active.items.add(new Item(track));
        edited(active);
    }

    /** A folder's entries in browser order: folders, then files, each by name; hidden ones left out. */
    private static List<File> listFolder(File dir) {
        File[] all = dir.listFiles();
        List<File> dirs = new ArrayList<File>(), files = new ArrayList<File>();
        for (File f : all == null ? new File[0] : all) if (!f.getName().startsWith(".")) (f.isDirectory() ? dirs : files).add(f);
        Comparator<File> byName = new Comparator<File>() {
            public int compare(File a, File b) {
                int c = a.getName().compareToIgnoreCase(b.getName());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        };
        Collections.sort(dirs, byName);
        Collections.sort(files, byName);
        dirs.addAll(files);
        return dirs;
    }

    /** The playable files of a folder in browser order (the subfolders' too, first, when recursive). */
    private static void collect(File dir, boolean recursive, List<File> out) {
        for (File f : listFolder(dir)) {
            if (f.isDirectory() && recursive) collect(f, true, out);
            else if (!f.isDirectory() && Track.isPlayable(f.getName())) out.add(f);
        }
    }

    private Track trackFor(File f) {
        String path = virtualPath(f);
        if (!tracksByPath.containsKey(path)) {
            Track t = new Track(nextTrackId++, path, f, path.substring(rootPath.length()).split("/"));
            tracksByPath.put(path, t);
            library.add(t);
        }
        return tracksByPath.get(path);
    }

    /** "/music/Artist/Album/" for a folder, "/music/Artist/Album/01 - Title.wav" for a file. */
    private String virtualPath(File f) {
        String base = musicDir.getPath(), p = f.getPath();
        if (p.equals(base)) return rootPath;
        return rootPath + p.substring(base.length() + 1).replace(File.separatorChar, '/') + (f.isDirectory() ? "/" : "");
    }

    /** A path from the app (virtual, or a real one inside the music folder) as a file; null if outside. */
    private File resolve(String path) {
        boolean virtual = path.startsWith(rootPath) || path.equals("/" + musicDir.getName());
        File f = virtual ? new File(musicDir, path.substring(Math.min(path.length(), rootPath.length()))) : new File(path);
        try { f = f.isAbsolute() ? f.getCanonicalFile() : null; } catch (IOException e) { return null; }
        return f != null && (f.equals(musicDir) || f.getPath().startsWith(musicDir.getPath() + File.separator)) ? f : null;
    }

    // ------------------------------------------------------------ templates (shared/protocol.md section 3)

    private String template(String name) {
        String playlist = "\"playlist\":" + playlistObject() + "," + CRLF, playlists = "\"playlists\":" + playlistsObject() + CRLF + "}";
        if (name.equals("info.json")) return "{" + CRLF + infoMembers() + CRLF + "}";
        if (name.equals("state.json")) return "{" + CRLF + infoMembers() + "," + CRLF + playlist + playlists;
        if (name.equals("playlist.json")) return "{" + CRLF + playlist + playlists;
        if (name.equals("playlists.json")) return "{" + CRLF + playlists;
        if (name.equals("playlist_options.json")) return "{" + playlistOptions() + "}";
        if (name.equals("library.json")) {
            return "{" + CRLF + "\"queryInfo\":\t" + stringArray(libraryPath) + "," + CRLF + "\"query\":\t" + stringArray(queryValues()) + CRLF + "}";
        }
        if (name.equals("browser.json")) return browserJson();
        if (name.equals("version.json")) return INSTALLER_VERSION;
        return null;
    }

    private String infoMembers() {
        boolean on = state != STOP;
        Track t = on ? playingItem.track : null;
        String art = on && t.cover != null ? "art_" + t.id + ".jpg" : "nocover.png"; // a URL of its own per track
        return kv("," + CRLF, "isPlaying", state == PLAY ? "1" : "0", "isPaused", state == PAUSE ? "1" : "0",
                "codec", on ? esc(t.codec) : "",
                "helper2", on ? esc(nz(t.artist, "?")) + " - " + esc(t.title) + " - " + esc(nz(t.album, "?")) : "",
                "trackLength", on ? "" + t.lengthSeconds() : "0", "elapsedTime", on ? "" + positionNanos / 1000000000L : "0",
                "volume", "" + (muted ? 0 : volume), "volumeDB", "" + (muted ? -100 : Math.round(volumeDb())),
                "search", esc(search), "sac", stopAfterCurrent ? "1" : "0", "nowPlayingRating", on && t.rating > 0 ? "" + t.rating : "?",
                "order", "" + order, "albumArt", "/" + folder + "/img/" + art,
                "itemplaying", "" + activePlayingIndex(), "page", "" + clampPage(), "itemsPage", "" + itemsPerPage);
    }

    /** "k1":"v1","k2":"v2"... joined by the separator; the values must be escaped already. */
    private static String kv(String separator, String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? separator : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        }
        return b.toString();
    }

    /** Index of the playing item in the active playlist; -1 when stopped or playing from another playlist. */
    private int activePlayingIndex() { return state == STOP || playingList != active ? -1 : playingIndex(); }

    /** The active playlist's current page of items, then its options. */
    private String playlistObject() {
        int from = (clampPage() - 1) * itemsPerPage;
        StringBuilder b = new StringBuilder("{\"js\":[");
        for (int i = from; i < Math.min(active.items.size(), from + itemsPerPage); i++) {
            Track t = active.items.get(i).track;
            b.append(i > from ? "," : "").append("{").append(kv(",", "track", esc(t.title), "artist", esc(nz(t.artist, "?")),
                    "album", esc(nz(t.album, "?")), "len", time(t.lengthSeconds()), "rating", t.rating > 0 ? "" + t.rating : "?",
                    "queued", queued(active.items.get(i)))).append("}");
        }
        return b.append("],").append(playlistOptions()).append('}').toString();
    }

    /** "t" (total time) must come first: the app's text parser looks for it. */
    private String playlistOptions() {
        long total = 0;
        for (Item i : active.items) total += i.track.lengthSeconds();
        return kv(",", "t", time(total), "pa", "" + playlists.indexOf(active), "pp", "" + (playingItem == null ? -1 : playlists.indexOf(playingList)),
                "page", "" + clampPage(), "pages", "" + pages(), "foc", "" + (active.items.isEmpty() ? -1 : focus),
                "ip", "" + activePlayingIndex(), "ipp", "" + itemsPerPage, "ic", "" + active.items.size());
    }

    private String playlistsObject() {
        StringBuilder b = new StringBuilder();
        for (Playlist p : playlists) {
            b.append(b.length() > 0 ? "," : "").append("{").append(kv(",", "name", esc(p.name), "count", "" + p.items.size())).append("}");
        }
        return "{\"js\":[" + b + "]}";
    }

    /** "(1)" for the head of the queue, "(2,5)" for an item queued twice, "" when not queued. */
    private String queued(Item item) {
        StringBuilder b = new StringBuilder();
        for (int q = 0; q < queue.size(); q++) if (queue.get(q).item == item) b.append(b.length() == 0 ? "(" : ",").append(q + 1);
        return b.length() == 0 ? "" : b.append(')').toString();
    }

    private String queueJson() {
        StringBuilder b = new StringBuilder();
        for (int q = 0; q < queue.size(); q++) {
            Track t = queue.get(q).item.track;
            int[] at = where(queue.get(q));
            b.append(q > 0 ? "," : "").append("{").append(kv(",", "al", queueEsc(nz(t.album, "?")), "a", queueEsc(nz(t.artist, "?")),
                    "t", queueEsc(t.title), "l", time(t.lengthSeconds()), "r", t.rating > 0 ? "" + t.rating : "?"))
                    .append(",\"qi\":").append(q).append(",\"pi\":").append(at[1])
                    .append(",\"pl\":").append(at[0]).append('}');
        }
        return "[" + b + "]";
    }

    /** ["v1","v2",...]: each "|"-separated part evaluated for item param2 of the active playlist, else the playing song. */
    private String formatTitles(String pattern, String index) {
        if (pattern == null) return "[]";
        int i = parseInt(index, -1);
        boolean item = index != null && i >= 0 && i < active.items.size(), playing = index == null && state != STOP;
        TitleFormat tf = formatter(item ? active.items.get(i) : playing ? playingItem : null, item ? active : playingList, true);
        StringBuilder b = new StringBuilder("[");
        for (String part : pattern.split("\\|", -1)) b.append(b.length() > 1 ? "," : "").append('"').append(tf.eval(part)).append('"');
        return b.append(']').toString();
    }

    private TitleFormat formatter(Item item, Playlist pl, boolean escape) {
        TitleFormat tf = new TitleFormat(item == null ? null : item.track);
        tf.escape = escape;
        tf.playing = state == PLAY;
        tf.paused = state == PAUSE;
        if (item != null && item == playingItem && state != STOP) tf.elapsedSeconds = positionNanos / 1e9;
        if (item != null && pl != null) {
            tf.listIndex = pl.items.indexOf(item);
            tf.listTotal = pl.items.size();
            tf.playlistName = pl.name;
        }
        return tf;
    }

    private String browserJson() {
        File dir = browseDir == null ? null : resolve(browseDir);
        if (dir == null || !dir.isDirectory()) browseDir = null;
        StringBuilder crumbs = new StringBuilder("[ {" + kv(",", "cmd", "%20", "path", "Computer") + "}"), list = new StringBuilder();
        String current = "%20", parent = "%20", sofar = rootPath;
        if (browseDir == null) {
            list.append("{").append(kv(",", "p", jsonEsc(rootPath), "pu", encode(rootPath), "fs", "", "cm", "", "ft", "")).append("}");
        } else {
            current = encode(browseDir);
            if (!browseDir.equals(rootPath)) parent = encode(browseDir.substring(0, browseDir.lastIndexOf('/', browseDir.length() - 2) + 1));
            crumbs.append(", {").append(kv(",", "cmd", encode(rootPath), "path", jsonEsc(rootPath))).append("}");
            for (String part : browseDir.substring(rootPath.length()).split("/")) {
                sofar += part + "/";
                if (!part.isEmpty()) crumbs.append(", {").append(kv(",", "cmd", encode(sofar), "path", jsonEsc(part))).append("}");
            }
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (File f : listFolder(dir)) {
                boolean d = f.isDirectory(), playable = !d && Track.isPlayable(f.getName());
                list.append(list.length() > 0 ? ", {" : "{").append(kv(",", "p", jsonEsc(f.getName()), "pu", encode(virtualPath(f)),
                        "fs", d ? "" : size(f.length()), "cm", playable ? "Browse" : "",
                        "ft", d ? "" : date.format(new Date(f.lastModified())))).append("}");
            }
        }
        return "{" + CRLF + "\"pathcurrent\":\t\"" + current + "\"," + CRLF + "\"path\":\t" + crumbs + " ]," + CRLF
                + "\"parent\": \"" + parent + "\"," + CRLF + "\"browser\": [ " + list + (list.length() > 0 ? " ]" : "]") + CRLF + "}";
    }

    // ------------------------------------------------------------ text helpers

    /** HTML-escapes a value as foo_httpcontrol's templates do; the app decodes these entities. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int k = "&'\\\"><".indexOf(c);
            b.append(k >= 0 ? new String[]{"&amp;", "&#39;", "&#92;", "&quot;", "&gt;", "&lt;"}[k] : c < ' ' ? " " : "" + c);
        }
        return b.toString();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#92;", "\\").replace("&#39;", "'").replace("&amp;", "&");
    }

    static String jsonEsc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        return b.toString();
    }

    /** GetQueue's body goes through Html.fromHtml before JSON parsing: JSON escapes, entities only for & < >. */
    private static String queueEsc(String s) { return jsonEsc(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String stringArray(List<String> values) {
        StringBuilder b = new StringBuilder("[");
        for (String v : values) b.append(b.length() > 1 ? "," : "").append('"').append(esc(v)).append('"');
        return b.append(']').toString();
    }

    /** m:ss, or h:mm:ss from an hour on. */
    static String time(long secs) {
        String ms = (secs / 60 % 60) + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
        return secs >= 3600 ? secs / 3600 + ":" + (secs / 60 % 60 < 10 ? "0" : "") + ms : ms;
    }

    static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        return bytes < 1048576 ? (bytes + 512) / 1024 + " KB" : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    private static String nz(String s, String dflt) { return s == null ? dflt : s; }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    private static int parseInt(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static double parseDouble(String s, double dflt) {
        try { return s == null ? dflt : Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return dflt; }
    }

    /** All integers in "3", "[1, 4]", "1, 4". */
    private static List<Integer> ints(String s) {
        List<Integer> r = new ArrayList<Integer>();
        for (String part : nz(s, "").split("[^0-9-]+")) if (parseInt(part, Integer.MIN_VALUE) != Integer.MIN_VALUE) r.add(parseInt(part, 0));
        return r;
    }

    private static String base64(byte[] d) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < d.length; i += 3) {
            int v = (d[i] & 255) << 16 | (i + 1 < d.length ? (d[i + 1] & 255) << 8 : 0) | (i + 2 < d.length ? d[i + 2] & 255 : 0);
            b.append(a.charAt(v >> 18 & 63)).append(a.charAt(v >> 12 & 63));
            b.append(i + 1 < d.length ? a.charAt(v >> 6 & 63) : '=').append(i + 2 < d.length ? a.charAt(v & 63) : '=');
        }
        return b.toString();
    }

    // ------------------------------------------------------------ command line

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT, wolPort = DEFAULT_WOL_PORT;
        String folder = DEFAULT_FOLDER, bind = DEFAULT_BIND, user = null, pass = null, music = "stubs/music";
        for (int i = 0; i < args.length; i += 2) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null || !a.matches("--(port|music|folder|user|pass|bind|wol-port)")) {
                System.out.println("usage: java foobar2000.Foobar2000Stub [--port 8888] [--music stubs/music] [--folder foobar2000controller]"
                        + " [--user U --pass P] [--bind 127.0.0.1] [--wol-port 9 (0: none)]");
                return;
            }
            if (a.equals("--port")) port = Integer.parseInt(v);
            if (a.equals("--music")) music = v;
            if (a.equals("--folder")) folder = v;
            if (a.equals("--user")) user = v;
            if (a.equals("--pass")) pass = v;
            if (a.equals("--bind")) bind = v;
            if (a.equals("--wol-port")) wolPort = Integer.parseInt(v);
        }
        Foobar2000Stub stub = new Foobar2000Stub(bind, port, folder, user, pass, new File(music), wolPort);
        stub.start();
        System.out.println("foobar2000 stand-in (not the real foobar2000) at http://" + bind + ":" + stub.getPort() + "/" + folder + "/, "
                + stub.library.size() + " tracks from " + stub.musicDir + (user != null || pass != null ? ", HTTP Basic auth" : "")
                + (stub.getWolPort() > 0 ? ", Wake-on-LAN on UDP port " + stub.getWolPort() : ""));
    }
}
