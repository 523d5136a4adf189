/*
 * Counts the guesses and hits for one strategy level and keeps their hit rate. The state
 * round-trips through the bracketed, colon-separated text that toString produces.
 */
package bravevex.lonicera.guess;

/**
 * 猜测记录
 */
public class GuessStat {
    private int total = 0;
    private int hits = 0;
    private float rate = 0.0f;
    private int level;

    public GuessStat(int level) {
        this.level = level;
    }

    /**
     * Parses the toString form: for example, "[3:10:4:0.4]" gives level 3, total 10, hits 4 and
     * rate 0.4. Malformed text throws.
     */
    public GuessStat(String s) {
        s = s.trim().substring(1, s.length() - 1);
        String[] frags = s.split(":");
        this.level = Integer.valueOf(frags[0].trim());
        this.total = Integer.valueOf(frags[1].trim());
        this.hits = Integer.valueOf(frags[2].trim());
        this.rate = Float.valueOf(frags[3].trim());
    }

    public int getLevel() {
        return level;
    }

    public void record(boolean hit) {
        total++;
        if (hit) {
            hits++;
        }
        // The rate is recomputed from the counts on every call, so 4 hits in 10 gives 0.4.
        rate = total > 0 ? (hits * 1.0f / total) : 0;
    }

    public int getTotal() {
        return total;
    }

    public int getHits() {
        return hits;
    }

    public float getRate() {
        return rate;
    }

    @Override
    public String toString() {
        return "[" + level + ":" + total + ":" + hits + ":" + rate + "]";
    }
}
