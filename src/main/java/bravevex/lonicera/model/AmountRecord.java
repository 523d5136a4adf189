/*
 * Serializable holder for one amount with its index, sequence and selection flag.
 */
package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * 金额记录
 *
 */
public class AmountRecord implements Serializable {

    public boolean selected;

    public int index;

    public int sequence;

    public double value;

}
