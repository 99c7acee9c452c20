/*
 * Part of the stand-in for foobar2000 with its HTTP control plugin (foo_httpcontrol), used to run
 * and test the foobar2000 Controller app; NOT the real program (see Foobar2000Stub).
 *
 * A track: a music file under the music folder, or a stream URL. Tags come from the path
 * (<artist>/<album>/<nn> - <title>.<ext>); a WAV file's header gives the length, sample rate,
 * channels and codec; a cover.jpg beside the file is its album art.
 */
package foobar2000;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Track {
    private static final String PLAYABLE = "|wav|mp3|flac|ogg|oga|opus|m4a|aac|wma|ape|mpc|wv|aiff|aif|";
    private static final Pattern NUMBERED = Pattern.compile("^(\\d{1,3})\\s*(?:-\\s*|\\.\\s*|\\s+)(.+)$");

    final int id;
    final String path;   // %path%: a path as the app sees it ("/music/Artist/Album/01 - Title.wav") or a URL
    final File file;     // null for a stream
    String artist, album, trackNumber; // null when missing
    String title;        // never null: falls back to the file name or the URL
    String codec;
    long lengthMillis;   // 0 when unknown (streams, files other than WAV)
    int sampleRate, channels, bitsPerSample, rating; // rating 0: not set, else 1..5
    long fileSize;
    File cover;          // cover.jpg beside the file, or null

    /** A file; relParts are its path components below the music folder, the file name last. */
    Track(int id, String path, File file, String[] relParts) {
        this.id = id;
        this.path = path;
        this.file = file;
        String name = relParts[relParts.length - 1], ext = extension(name);
        String base = name.substring(0, name.length() - (ext.isEmpty() ? 0 : ext.length() + 1));
        Matcher m = NUMBERED.matcher(base);
        title = m.matches() ? m.group(2).trim() : base;
        if (m.matches()) trackNumber = (m.group(1).length() < 2 ? "0" : "") + m.group(1);
        if (relParts.length >= 2) artist = relParts[relParts.length - (relParts.length >= 3 ? 3 : 2)];
        if (relParts.length >= 3) album = relParts[relParts.length - 2];
        fileSize = file.length();
        codec = ext.equals("m4a") ? "AAC" : ext.startsWith("og") ? "Vorbis" : ext.toUpperCase(Locale.ROOT);
        if (ext.equals("wav")) readWavHeader();
        File[] beside = file.getParentFile().listFiles();
        for (File f : beside == null ? new File[0] : beside) if (f.getName().equalsIgnoreCase("cover.jpg")) cover = f;
    }

    /** A stream (internet radio etc.): no length, no tags. */
    Track(int id, String url) {
        this.id = id;
        this.path = url;
        this.file = null;
        this.title = url;
        this.codec = "MP3";
    }

    static String extension(String name) {
        return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isPlayable(String name) { return !extension(name).isEmpty() && PLAYABLE.contains("|" + extension(name) + "|"); }

    int lengthSeconds() { return (int) Math.round(lengthMillis / 1000.0); }

    int bitrateKbps() { return sampleRate * channels * bitsPerSample / 1000; }

    /** Reads the RIFF/WAVE header (in the first 64 KB): the "fmt " chunk and the size of the "data" chunk. */
    private void readWavHeader() {
        byte[] h = new byte[(int) Math.min(fileSize, 65536)];
        int got = h.length;
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            in.readFully(h);
            in.close();
        } catch (IOException e) {
            got = 0;
        }
        if (got < 12 || !new String(h, 0, 4).equals("RIFF") || !new String(h, 8, 4).equals("WAVE")) return;
        long byteRate = 0;
        for (int at = 12; at + 8 <= got; ) {
            String chunk = new String(h, at, 4);
            long size = le(h, at + 4, 4);
            if (chunk.equals("fmt ") && at + 24 <= got) {
                int format = (int) le(h, at + 8, 2);
                codec = format == 1 || format == 3 || format == 0xFFFE ? "PCM" : "WAV";
                channels = (int) le(h, at + 10, 2);
                sampleRate = (int) le(h, at + 12, 4);
                byteRate = le(h, at + 16, 4);
                bitsPerSample = (int) le(h, at + 22, 2);
            } else if (chunk.equals("data")) {
                if (byteRate > 0) lengthMillis = size * 1000 / byteRate;
                return;
            }
            at += 8 + size + (size & 1);
        }
    }

    /** Little-endian unsigned number of n bytes at off. */
    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[off + i] & 255);
        return v;
    }
}
