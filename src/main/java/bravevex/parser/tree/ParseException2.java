/*
 * Checked exception that carries only a message.
 */
package bravevex.parser.tree;

public class ParseException2 extends Exception {

    public ParseException2(String message) {
        super(message);
    }
}
