/*
 * Keeps a GuessStat for each level of the current book and stores them in preferences as a
 * comma-joined string under a key built from the book id. The constructor loads them, and each
 * record call updates one level and saves at once. Guesser passes strategy weights as the levels
 * and sorts its strategies by these rates.
 */
package bravevex.lonicera.guess;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import bravevex.android.sdk.prefs.PrefsStore;
import bravevex.lonicera.LoniceraApplication;

/**
 * 统计猜测策略的准确性。
 */
public class GuessStats {
    private Map<Integer, GuessStat> stats = new HashMap<Integer, GuessStat>();
    private LoniceraApplication app;
    private PrefsStore prefs;

    public GuessStats(LoniceraApplication app) {
        this.app = app;
        this.prefs = app.getSettings().getPrefs();
        load();
    }

    /**
     * An empty map is never written, so clearing the stats in memory leaves the stored string
     * untouched.
     */
    private void save() {
        if (stats.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (GuessStat stat : stats.values()) {
            String s = stat.toString();
            builder.append(s).append(",");
        }
        String str = builder.toString();
        // Entries are joined in HashMap iteration order, for example "[1:5:2:0.4],[3:2:2:1.0]".
        if (str.endsWith(",")) {
            str = str.substring(0, str.length() - 1);
        }

        prefs.putString(statsKey(), str);
    }

    private String statsKey() {
        // The book is read at call time, so save and load follow whichever book is current then,
        // not the one current at construction.
        return "guess_stat_results_" + app.getCurrentBook().id;
    }

    /**
     * A level that has never been recorded counts as 0, so it sorts after any level with a
     * positive rate.
     */
    public float getRate(int level) {
        GuessStat s = stats.get(level);
        if (s == null) {
            return 0.0f;
        }
        return s.getRate();
    }

    public int getTotal() {
        if (stats.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (GuessStat s : stats.values()) {
            total += s.getTotal();
        }
        return total;
    }

    public void record(int level, boolean hit) {
        GuessStat s = stats.get(level);
        if (s == null) {
            s = new GuessStat(level);
            stats.put(level, s);
        }
        s.record(hit);
        save();
    }

    public void sortByRate(GuessStrategy[] strategies, int fromIndex, int toIndex) {
        if (strategies == null || strategies.length <= 0) {
            return;
        }

        // Sorts by highest rate first. Equal rates compare as 0, and Arrays.sort is stable for
        // objects, so tied strategies keep their existing order; toIndex is exclusive.
        Arrays.sort(strategies, fromIndex, toIndex, new Comparator<GuessStrategy>() {
            @Override
            public int compare(GuessStrategy s1, GuessStrategy s2) {
                float r1 = getRate(s1.getWeight());
                float r2 = getRate(s2.getWeight());
                if (r1 > r2) {
                    return -1;
                } else if (r1 < r2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    public int getHits() {
        if (stats.isEmpty()) {
            return 0;
        }

        int hits = 0;
        for (GuessStat s : stats.values()) {
            hits += s.getHits();
        }
        return hits;
    }

    public void load() {
        // Clearing first drops the stats of any previous book, even when nothing is stored for
        // this one.
        stats.clear();

        String str = prefs.getString(statsKey(), null);
        if (TextUtils.isEmpty(str)) {
            return;
        }

        String[] frags = str.split(",");
        if (frags == null || frags.length <= 0) {
            return;
        }

        for (int i = 0; i < frags.length; i++) {
            String s = frags[i].trim();
            // Each fragment must be a complete GuessStat string; a malformed one throws and stops
            // the load.
            GuessStat gs = new GuessStat(s);
            this.stats.put(gs.getLevel(), gs);
        }
    }

    @Override
    public String toString() {
        if (stats.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int total = getTotal();
        int hits = getHits();
        // The header gives total, hits and the overall rate, for example "[10  4  0.4]", followed
        // by one line per level.
        sb.append("[").append(total).append("  ").append(hits).append("  ").append(total > 0 ? (hits * 1.0f / total) : 0).append("]\n");

        for (GuessStat gs : stats.values()) {
            sb.append(gs.toString()).append("\n");
        }

        return sb.toString();
    }
}
