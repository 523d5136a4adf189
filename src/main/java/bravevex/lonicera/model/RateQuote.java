package bravevex.lonicera.model;

/**
 * One exchange rate from the server: units of the quote currency per one unit of the base currency.
 */
public class RateQuote {
    public final String base;
    public final String quote;
    public final double rate;

    public RateQuote(String base, String quote, double rate) {
        this.base = base;
        this.quote = quote;
        this.rate = rate;
    }
}
