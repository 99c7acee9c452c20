/*
 * Part of the stand-in for foobar2000 with its HTTP control plugin (foo_httpcontrol), used to run
 * and test the foobar2000 Controller app; NOT the real program (see Foobar2000Stub).
 *
 * A subset of foobar2000's title formatting (%field%, [optional block], 'literal', $if, $if2, $if3,
 * $meta, $upper, $lower, $len, $num, $left, $not, $strcmp, $greater) and of its media library query
 * syntax (IS, HAS, EQUAL, GREATER, LESS, BEFORE, AFTER, SINCE, DURING, PRESENT, MISSING, AND, OR, NOT),
 * evaluated for one track.
 */
package foobar2000;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class TitleFormat {
    final Track track;        // null: no track; then only the player's state fields have a value
    boolean playing, paused;  // the player's state
    double elapsedSeconds;    // position, when the track is the playing one
    int listIndex = -1, listTotal = -1;
    String playlistName;
    boolean escape = true;    // HTML-escape field values (and quotes in literals) as foo_httpcontrol does

    private String src;
    private int pos;

    TitleFormat(Track track) { this.track = track; }

    /** Evaluation result: text, and truth (some field in it was found). */
    private static final class Out {
        final StringBuilder text = new StringBuilder();
        boolean found;
        Out(String s, boolean found) { text.append(s); this.found = found; }
    }

    String eval(String pattern) {
        src = pattern;
        pos = 0;
        return seq("").text.toString();
    }

    private Out seq(String stops) {
        Out o = new Out("", false);
        while (pos < src.length() && stops.indexOf(src.charAt(pos)) < 0) {
            char c = src.charAt(pos);
            int end = src.indexOf(c == '$' ? '(' : c, pos + 1);
            if (c == '%' && end > pos + 1) { // %field%
                String v = field(src.substring(pos + 1, end));
                o.text.append(v == null ? "?" : escape ? Foobar2000Stub.esc(v) : v);
                o.found |= v != null && !(src.substring(pos + 1, end).toLowerCase(Locale.ROOT).startsWith("is") && v.equals("0"));
                pos = end + 1;
            } else if (c == '[') { // shown only if some field inside was found
                pos++;
                Out in = seq("]");
                pos++;
                if (in.found) o.text.append(in.text);
                o.found |= in.found;
            } else if (c == '\'' && end > pos) {
                o.text.append(end == pos + 1 ? "'" : literal(src.substring(pos + 1, end)));
                pos = end + 1;
            } else if (c == '$' && end > pos + 1 && src.substring(pos + 1, end).matches("\\w+")) {
                String name = src.substring(pos + 1, end).toLowerCase(Locale.ROOT);
                List<Out> args = new ArrayList<Out>();
                pos = end;
                while (pos < src.length() && src.charAt(pos) != ')') {
                    pos++;
                    args.add(seq(",)"));
                }
                pos++;
                Out r = function(name, args);
                o.text.append(r.text);
                o.found |= r.found;
            } else {
                o.text.append(c == '%' && end == pos + 1 ? "%" : literal(String.valueOf(c)));
                pos += c == '%' && end == pos + 1 ? 2 : 1;
            }
        }
        return o;
    }

    /** Literal text is escaped as field values are: the app runs Html.fromHtml on the whole output (Fb2kAPI.FormatTag). */
    private String literal(String s) { return escape ? Foobar2000Stub.esc(s) : s; }

    private static long num(String s) {
        try { return Long.parseLong(s.trim().replaceFirst("^(-?\\d*).*$", "$1")); } catch (NumberFormatException e) { return 0; }
    }

    private Out function(String name, List<Out> a) {
        int given = a.size();
        while (a.size() < 3) a.add(new Out("", false));
        String s0 = a.get(0).text.toString(), s1 = a.get(1).text.toString();
        boolean f0 = a.get(0).found;
        if (name.equals("if")) return f0 ? a.get(1) : a.get(2);
        if (name.equals("if2")) return f0 ? a.get(0) : a.get(1);
        if (name.equals("if3")) {
            for (int i = 0; i < given - 1; i++) if (a.get(i).found) return a.get(i);
            return a.get(Math.max(0, given - 1));
        }
        if (name.equals("meta")) {
            // Only the tags listed here are read, and any other name gives empty text and false in
            // this stub, unlike foobar2000, whose $meta returns any tag by name.
            boolean tag = "|artist|album artist|album|title|tracknumber|genre|date|".contains("|" + s0.toLowerCase(Locale.ROOT) + "|");
            String v = tag ? field(s0) : null;
            return new Out(v == null ? "" : escape ? Foobar2000Stub.esc(v) : v, v != null);
        }
        if (name.equals("upper")) return new Out(s0.toUpperCase(Locale.ROOT), f0);
        if (name.equals("lower")) return new Out(s0.toLowerCase(Locale.ROOT), f0);
        if (name.equals("len")) return new Out("" + s0.length(), f0);
        if (name.equals("left")) return new Out(s0.substring(0, (int) Math.max(0, Math.min(s0.length(), num(s1)))), f0);
        if (name.equals("num")) {
            String n = "" + num(s0);
            while (n.length() < num(s1)) n = "0" + n;
            return new Out(n, f0);
        }
        if (name.equals("not")) return new Out("", !f0);
        if (name.equals("strcmp")) return new Out("", s0.equals(s1));
        if (name.equals("greater")) return new Out("", num(s0) > num(s1));
        return new Out("[UNKNOWN FUNCTION]", false);
    }

    /** The value of a field (names as in foobar2000, case-insensitive), or null when the track lacks it. */
    String field(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceFirst("^_(length|length_seconds)$", "$1").replace("album_artist", "album artist");
        if (n.equals("isplaying")) return playing || paused ? "1" : "0";
        if (n.equals("ispaused")) return paused ? "1" : "0";
        if (n.equals("_foobar2000_version")) return Foobar2000Stub.FOOBAR_VERSION;
        if (n.equals("playlist_name")) return playlistName;
        if (track == null) return null;
        Track t = track;
        int len = t.lengthSeconds(), el = (int) elapsedSeconds, left = Math.max(0, len - el);
        boolean known = t.lengthMillis > 0, file = t.file != null;
        String fileName = t.path.substring(t.path.lastIndexOf('/') + 1), dir = t.path.substring(0, Math.max(0, t.path.lastIndexOf('/')));
        if (n.equals("artist") || n.equals("album artist")) return t.artist;
        if (n.equals("album")) return t.album;
        if (n.equals("title")) return t.title;
        if (n.equals("tracknumber")) return t.trackNumber;
        // Only WAV headers set lengthMillis, so other files get no length and no remaining time in
        // this stub, unlike foobar2000, which reports the length of any file it can decode.
        if (n.equals("length")) return known ? Foobar2000Stub.time(len) : null;
        if (n.equals("length_seconds")) return known ? "" + len : null;
        if (n.equals("_time_elapsed") || n.equals("playback_time")) return Foobar2000Stub.time(el);
        if (n.equals("_time_elapsed_seconds") || n.equals("playback_time_seconds")) return "" + el;
        if (n.equals("_time_remaining") || n.equals("playback_time_remaining")) return known ? Foobar2000Stub.time(left) : null;
        if (n.equals("_time_remaining_seconds") || n.equals("playback_time_remaining_seconds")) return known ? "" + left : null;
        if (n.equals("rating")) return t.rating > 0 ? "" + t.rating : null;
        if (n.equals("path")) return t.path;
        if (n.equals("_path_raw")) return file ? "file://" + t.path : t.path;
        if (n.equals("filename_ext")) return fileName;
        if (n.equals("filename")) return fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        if (n.equals("directory")) return file ? dir.substring(dir.lastIndexOf('/') + 1) : null;
        if (n.equals("directory_path")) return file ? dir : null;
        if (n.equals("filesize")) return file ? "" + t.fileSize : null;
        if (n.equals("filesize_natural")) return file ? Foobar2000Stub.size(t.fileSize) : null;
        if (n.equals("codec") || n.equals("__codec")) return t.codec;
        // Only the PCM codec counts as lossless in this stub, so FLAC, APE or WavPack files report
        // lossy, unlike foobar2000, which reports those formats as lossless.
        if (n.equals("__encoding")) return t.codec.equals("PCM") ? "lossless" : "lossy";
        if (n.equals("samplerate") || n.equals("__samplerate")) return t.sampleRate > 0 ? "" + t.sampleRate : null;
        if (n.equals("bitspersample") || n.equals("__bitspersample")) return t.bitsPerSample > 0 ? "" + t.bitsPerSample : null;
        if (n.equals("__channels")) return t.channels > 0 ? "" + t.channels : null;
        if (n.equals("channels")) return t.channels == 1 ? "mono" : t.channels == 2 ? "stereo" : t.channels > 0 ? t.channels + "ch" : null;
        // The bitrate is computed from the PCM parameters, which only WAV headers supply, so
        // compressed files such as MP3 report no bitrate in this stub, unlike foobar2000.
        if (n.equals("bitrate") || n.equals("__bitrate")) return t.bitrateKbps() > 0 ? "" + t.bitrateKbps() : null;
        if (n.equals("list_index")) return listIndex >= 0 ? "" + (listIndex + 1) : null;
        if (n.equals("list_total")) return listTotal >= 0 ? "" + listTotal : null;
        return null;
    }

    /** Does the track match a media library query such as "%artist% IS Foo AND %rating% GREATER 2"? */
    boolean matches(String query) {
        escape = false;
        // The query is split on OR and then on AND, with no grouping by parentheses, unlike
        // foobar2000's query syntax, where parentheses group subexpressions.
        for (String alternative : query.trim().split(" OR ")) {
            boolean all = !alternative.trim().isEmpty();
            for (String term : alternative.split(" AND ")) all &= term(term.trim());
            if (all) return true;
        }
        return false;
    }

    private boolean term(String term) {
        while (term.startsWith("(") && term.endsWith(")")) term = term.substring(1, term.length() - 1).trim();
        if (term.startsWith("NOT ")) return !term(term.substring(4).trim());
        if (term.endsWith(" PRESENT")) return value(term.substring(0, term.length() - 8)) != null;
        if (term.endsWith(" MISSING")) return value(term.substring(0, term.length() - 8)) == null;
        int at = -1;
        String op = null;
        for (String o : new String[]{" IS ", " HAS ", " EQUAL ", " GREATER ", " LESS ", " BEFORE ", " AFTER ", " SINCE ", " DURING "}) {
            int i = term.indexOf(o);
            if (i >= 0 && (at < 0 || i < at)) {
                at = i;
                op = o.trim();
            }
        }
        if (op == null) { // plain words: each must be in the artist, album, title or path
            String all = (track.artist + "\n" + track.album + "\n" + track.title + "\n" + track.path).toLowerCase(Locale.ROOT);
            for (String word : term.toLowerCase(Locale.ROOT).split("\\s+")) if (!all.contains(word)) return false;
            return true;
        }
        String v = value(term.substring(0, at)), want = term.substring(at + op.length() + 2).trim();
        if (v == null) return false;
        if (op.equals("IS")) return v.equalsIgnoreCase(want);
        if (op.equals("HAS")) return v.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
        if (op.equals("DURING")) return v.startsWith(want);
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(v.replace(',', '.')), Double.parseDouble(want.replace(',', '.')));
        } catch (NumberFormatException e) {
            cmp = v.compareToIgnoreCase(want);
        }
        if (op.equals("EQUAL")) return cmp == 0;
        if (op.equals("GREATER") || op.equals("AFTER")) return cmp > 0;
        return op.equals("SINCE") ? cmp >= 0 : cmp < 0; // LESS, BEFORE
    }

    /** A query's left side, a %field% expression or a bare field name; null when missing. */
    private String value(String expr) {
        String e = expr.trim().replaceAll("^\"(.*)\"$", "$1");
        if (e.matches("%[^%]+%")) return field(e.substring(1, e.length() - 1));
        if (!e.contains("%") && !e.contains("$")) return field(e);
        String r = eval(e);
        return r.isEmpty() || r.equals("?") ? null : r;
    }
}
