/*
 * Plain holder for a count and separate outgoing and incoming amounts.
 */
package bravevex.lonicera.model;

/**
 * Represents amount statistics
 */
public class AmountSummary {

    public int count;
    public double outAmount;
    public double inAmount;

}
