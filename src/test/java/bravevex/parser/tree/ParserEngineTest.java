/*
 * Checks ParserEngine through the calculator's ExpressionGrammar, fed with tryString and tryChar.
 * A rejected string leaves the text as it was, undoLast takes back the last character, and finish
 * fails on an incomplete expression. The finished tree prints as rows of node names centred over
 * their children.
 */
package bravevex.parser.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bravevex.android.sdk.calculator.ExpressionGrammar;

public class ParserEngineTest {

    @Test
    public void rejectedCharactersAndUndoLeaveTheStateAsBefore() {
        ParserEngine parser = new ExpressionGrammar();
        parser.reset();
        assertTrue(parser.tryString("1+2"));
        assertFalse(parser.tryString("+*"));
        assertEquals("1+2", parser.getText());
        // Undo removes the "2", leaving "1+", which cannot finish, and a '4' then completes "1+4".
        parser.undoLast();
        assertFalse(parser.finish());
        assertTrue(parser.tryChar('4'));
        assertTrue(parser.finish());
        assertEquals("1+4", parser.currentTree().text());
    }

    @Test
    public void treeDrawsCenteredNamesOverItsChildren() {
        ParserEngine parser = new ExpressionGrammar();
        parser.reset();
        parser.tryString("1*2");
        parser.finish();
        String[] rows = parser.currentTree().toString().split("\n");
        assertEquals(17, rows.length);
        assertEquals("    _start     ", rows[0]);
        assertEquals("       |       ", rows[1]);
        assertEquals("  T    *   F   ", rows[6]);
        assertEquals("  1            ", rows[16]);
    }
}
