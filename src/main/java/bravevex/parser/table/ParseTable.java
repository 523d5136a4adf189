/*
 * Holds a shift-reduce parse table decoded from a field string: the start state, then a count and
 * that many action entries (state, character range set, action), then a count and that many goto
 * entries (state, nonterminal name, target state). parse wraps the string in a FieldReader and
 * hands it to DECODER. getAction picks the action for a state and an input character, and getGoto
 * gives the state reached after a nonterminal. Each action is read as four fields: kind, state,
 * nonterminal and length.
 */
package bravevex.parser.table;

import java.io.Serializable;
import java.util.List;

import bravevex.parser.util.Codec;
import bravevex.parser.util.FieldReader;
import bravevex.parser.util.RangeSet;
import bravevex.parser.util.Table;

/**
 * Shift-reduce ParseTable
 */
public class ParseTable implements Serializable, Codec {

    /**
     * The order of reads here is the encoded format, so reordering them makes existing table
     * strings decode into the wrong fields.
     */
    public static Decoder<ParseTable> DECODER = new Decoder<ParseTable>() {

        @Override
        public ParseTable decode(FieldReader r) {
            return readTable(r);
        }

        private ParseTable readTable(FieldReader r) {
            ParseTable table = new ParseTable();
            table.startState = r.readInt();
            // The count comes first, so the loop reads exactly that many three-part entries and
            // leaves the reader on the goto count.
            int actionCount = r.readInt();
            table.actionTable = new Table<Integer, RangeSet, ParseAction>();
            for (int i = 0; i < actionCount; i++) {
                Integer state = r.readInt();
                RangeSet cond = RangeSet.CODEC.decode(r);
                ParseAction action = ParseAction.DECODER.decode(r);
                // Entries are keyed by state and character range set, so getAction can test the
                // input character against each set.
                table.actionTable.put(state, cond, action);
            }

            int gotoCount = r.readInt();
            table.gotoTable = new Table<Integer, String, Integer>();
            for (int i = 0; i < gotoCount; i++) {
                Integer state = r.readInt();
                // Nonterminals are read as raw fields rather than ints, so goto lookups use the
                // same name strings that reduce actions carry.
                String nonterminal = r.readField();
                Integer newState = r.readInt();
                table.gotoTable.put(state, nonterminal, newState);
            }

            return table;
        }
    };
    private int startState;

    private Table<Integer, RangeSet, ParseAction> actionTable = new Table<Integer, RangeSet, ParseAction>();

    private Table<Integer, String, Integer> gotoTable = new Table<Integer, String, Integer>();

    public static ParseTable parse(String tableStr) {
        FieldReader r = new FieldReader(tableStr);
        return DECODER.decode(r);
    }

    public int getStartState() {
        return startState;
    }

    /**
     * The stored Integer is unboxed to int on return.
     */
    public int getGoto(int state, String nonterminal) {
        return gotoTable.get(state, nonterminal);
    }

    /**
     * Returns null when the state has no row. Otherwise it scans the table's column range sets in
     * list order and stops at the first set that contains ch, returning whatever this state holds
     * under that set. For example, if the sets are [a-z] then [0-9] and ch is '5', the second set
     * decides. If no set contains ch, the result is null.
     */
    public ParseAction getAction(int state, char ch) {
        if (!actionTable.containsRow(state)) {
            return null;
        }
        List<RangeSet> keys = actionTable.getColumnKeys();
        for (int i = 0; i < keys.size(); i++) {
            RangeSet keyRangeSet = keys.get(i);
            if (keyRangeSet.contains(ch)) {
                return actionTable.get(state, keyRangeSet);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("start at:").append(startState).append("\n");
        sb.append("action table:\n").append(actionTable.toString()).append("\n");
        sb.append("goto table:\n").append(gotoTable.toString());
        return sb.toString();
    }

    public static class ParseAction implements Serializable, Codec {

        public static Decoder<ParseAction> DECODER = new Decoder<ParseTable.ParseAction>() {

            @Override
            public ParseAction decode(FieldReader r) {
                return readAction(r);
            }

            // All four fields are read for every kind, so a shift still carries a nonterminal and
            // length, and a reduce still carries a state.
            private ParseAction readAction(FieldReader r) {
                ParseAction ac = new ParseAction();
                ac.kind = r.readInt();
                ac.state = r.readInt();
                ac.nonterminal = r.readField();
                ac.length = r.readInt();
                return ac;
            }
        };
        private int kind;
        private int state;
        private String nonterminal;
        private int length;

        public int getKind() {
            return kind;
        }

        public int getState() {
            return state;
        }

        public String getNonterminal() {
            return nonterminal;
        }

        public int getLength() {
            return length;
        }

        /**
         * Compares all four decoded fields, with a null-safe check on nonterminal. hashCode mixes
         * the same four fields, so equal actions hash alike.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ParseAction other = (ParseAction) obj;
            if (length != other.length)
                return false;
            if (nonterminal == null) {
                if (other.nonterminal != null)
                    return false;
            } else if (!nonterminal.equals(other.nonterminal))
                return false;
            if (kind != other.kind)
                return false;
            if (state != other.state)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + length;
            result = prime * result + ((nonterminal == null) ? 0 : nonterminal.hashCode());
            result = prime * result + kind;
            result = prime * result + state;
            return result;
        }

        /**
         * For example, kind 2 with nonterminal E and length 3 prints R(E,3), and kind 1 with state
         * 5 prints S(5).
         */
        @Override
        public String toString() {
            // kind 2 is a reduce, kind 1 a shift, anything else accepts
            if (kind == 2) {
                return new StringBuilder().append("R(").append(nonterminal).append(",").append(length).append(")").toString();
            }
            if (kind == 1) {
                return new StringBuilder().append("S(").append(state).append(")").toString();
            }
            return "ACCEPT";
        }

    }
}
