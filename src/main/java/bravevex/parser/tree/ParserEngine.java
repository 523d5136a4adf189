/*
 * Runs an LR parse one character at a time against a ParseTable loaded from the shared tableName.
 * step looks up the action for the top state and the character: a shift pushes a CharNode, a
 * reduce pops children into a TreeNode and follows the goto, and an accept on '\0' wraps the stack
 * into the root. Each accepted character's changes are recorded as Undo closures on one stack, and
 * that stack is pushed onto undoStack so undoLast can reverse exactly one character. reset must
 * run before the first character, because states starts empty and step peeks at it.
 */
package bravevex.parser.tree;

import java.util.Stack;

import bravevex.parser.table.ParseTable;

public class ParserEngine {

    /**
     * Shared by every engine; it must be set before construction or the constructor throws.
     */
    protected static String tableName;

    /**
     * 状态堆栈
     */
    private Stack<Integer> states = new Stack<>();
    /**
     * 节点储存堆栈
     */
    private Stack<Node> nodes = new Stack<>();
    /**
     * 回退栈
     */
    private Stack<Stack<Undo>> undoStack = new Stack<>();
    /**
     * Holds only shifted characters, one per shift; reductions and accept leave it unchanged.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Set by a successful accept and cleared by reset or by undoing that accept.
     */
    private volatile boolean complete = false;

    /**
     * 暂存解析表
     */
    private ParseTable table;

    public ParserEngine() {        
        if (tableName == null) {
            throw new NullPointerException("StateTable is null.");
        }
        table = ParseTable.parse(tableName);
    }
    /**
     * Pops and runs every recorded action, newest first, so a partly processed character is rolled
     * back completely; the stack is then dropped from undoStack if it was registered there.
     */
    private void undo(Stack<Undo> undo) {
        while (!undo.isEmpty()) {
            undo.pop().undo();
        }
        if (undoStack.contains(undo)) {
            undoStack.remove(undo);
        }
    }

    /**
     * LR解析
     */
    private boolean step(char c, Stack<Undo> undo) {
        // No action means the character is not allowed in this state; everything already done for
        // this character, such as earlier reductions, is undone.
        ParseTable.ParseAction action = table.getAction(states.peek(), c);
        if (action == null) {
            undo(undo);
            return false;
        }
        switch (action.getKind()) {
            // 移进
            case 1: {
                // The shift is mirrored by its Undo closure, which pops the node and the state and
                // trims the buffer.
                states.push(action.getState());
                nodes.push(new CharNode(c));
                buffer.append(c);
                undo.push(new Undo() {
                    @Override
                    public void undo() {
                        nodes.pop();
                        states.pop();
                        if (buffer.length() > 0) {
                            buffer.deleteCharAt(buffer.length() - 1);
                        }
                    }
                });
                // Only a shift or an accept registers the stack, so undoStack gets one entry per
                // accepted character.
                undoStack.push(undo);
                return true;
            }
            // 归约
            case 2: {
                Stack<Node> holdNodes = new Stack<>();
                Stack<Integer> holdStates = new Stack<>();
                TreeNode node = new TreeNode(action.getNonterminal());
                // Inserting each popped node at index 0 keeps source order: with nodes a,b,c on
                // top, the pops give [c], then [b,c], then [a,b,c]. The hold stacks keep the pop
                // order, so undo pushes the nodes back as a,b,c.
                for (int i = 0; i < action.getLength(); i++) {
                	Node current = nodes.pop();
                    node.addChild(0, current);
                    Integer state = states.pop();
                    holdNodes.push(current);
                    holdStates.push(state);
                }
                nodes.push(node);
                // The goto is taken from the state exposed after popping the right-hand side.
                int gotoState = table.getGoto(states.peek(), action.getNonterminal());
                states.push(gotoState);
                undo.push(new Undo() {
                    @Override
                    public void undo() {
                        nodes.pop();
                        while (!holdNodes.isEmpty()) {
                            nodes.push(holdNodes.pop());
                        }
                        states.pop();
                        while (!holdStates.isEmpty()) {
                            states.push(holdStates.pop());
                        }
                    }
                });
                // A reduce does not consume the character, so step repeats with the same character
                // until a shift, an accept or an error. All these steps share one undo stack, so a
                // later failure also reverts these reductions.
                return step(c, undo);
            }
            // 接受，只在输入结束符时生效
            case 3: {
                // Accept wraps the remaining nodes without popping states; for any other character
                // it falls through to the rollback below.
                if (c == '\0') {
                	TreeNode node = new TreeNode(action.getNonterminal());
                    Stack<Node> holdNodes = new Stack<>();
                    for (int i = 0; i < action.getLength(); i++) {
                        Node nd = nodes.pop();
                        node.addChild(0, nd);
                        holdNodes.push(nd);
                    }
                    nodes.push(node);
                    undo.push(new Undo() {
                        @Override
                        public void undo() {
                            complete = false;
                            nodes.pop();
                            while (!holdNodes.isEmpty()) {
                                nodes.push(holdNodes.pop());
                            }
                        }
                    });
                    undoStack.push(undo);
                    // After accept exactly one node, the root, must remain.
                    if (nodes.isEmpty() || nodes.size() != 1) {
                        throw new IllegalStateException("Node stack data error");
                    }
                    complete = true;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        undo(undo);
        return false;
    }

    /**
     * Returns -1 when nothing has been shifted.
     */
    public int lastChar() {
        return lookBack(0);
    }

    /**
     * lookBack(0) is the last character and lookBack(1) the one before; positions out of range
     * give -1.
     */
    public int lookBack(int i) {
        return charAt(buffer.length() - 1 - i);
    }

    /**
     * Replaces the last accepted character with c. For buffer "ab", accept('c') undoes 'b' and
     * tries 'c'; if that fails it feeds 'b' again, leaving "ab".
     */
    public boolean accept(char c) {
        int current = -1;
        if (buffer.length() > 0) {
            current = buffer.charAt(buffer.length() - 1);
        }
        undoLast();
        if (!tryChar(c)) {
            if (current != -1) {
                tryChar((char) current);
            }
            return false;
        }
        return true;
    }

    /**
     * Same replacement, but with a whole string; on failure tryString has already rolled back the
     * characters it accepted.
     */
    public boolean acceptString(String text) {
        int current = -1;
        if (buffer.length() > 0) {
            current = buffer.charAt(buffer.length() - 1);
        }
        undoLast();
        if (!tryString(text)) {
            if (current != -1) {
                tryChar((char) current);
            }
            return false;
        }
        return true;
    }

    /**
     * Any index outside 0..length-1 gives -1, so callers need no bounds check.
     */
    public int charAt(int index) {
        if (buffer.length() > 0 && index < buffer.length() && index >= 0) {
            return buffer.charAt(index);
        }
        return -1;
    }

    public String getText() {
        return buffer.toString();
    }

    /**
     * Each character gets a fresh undo stack, which step registers only on success.
     */
    public boolean tryChar(char c) {
        Stack<Undo> undo = new Stack<>();
        boolean success = step(c, undo);
        return success;
    }

    /**
     * A null or empty string fails without changing anything. If "abc" fails at 'c' (i=2), step
     * has already undone 'c' and rollback(2) reverts 'b' and 'a'.
     */
    public boolean tryString(String text) {
        if (text == null || "".equals(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!tryChar(text.charAt(i))) {
                rollback(i);
                return false;
            }
        }
        return true;
    }

    /**
     * Each call reverts one accepted character; calls made once undoStack is empty do nothing.
     */
    public void rollback(int i) {
        for (int c = 0; c < i; c++) {
            undoLast();
        }
    }

    /**
     * Looks only at the buffer, so a state changed only by reductions still counts as empty.
     */
    public boolean isEmpty() {
        return buffer.length() <= 0;
    }

    /**
     * The cast holds because accept leaves the root TreeNode alone on the node stack.
     */
    @SuppressWarnings("unchecked")
    public TreeNode currentTree() {
        if (complete) {
            return (TreeNode) nodes.peek();
        }
        return null;
    }

    public void reset() {
        states.clear();
        // The start state must be on the stack before any step can peek at it.
        states.push(table.getStartState());
        nodes.clear();
        undoStack.clear();
        buffer.delete(0, buffer.length());
        complete = false;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Reverts one recorded character in reverse order, including an accept if that was the last
     * entry.
     */
    public void undoLast() {
        if (undoStack != null && !undoStack.isEmpty()) {
            Stack<Undo> undo = undoStack.pop();
            while (!undo.isEmpty()) {
                undo.pop().undo();
            }
        }
    }

    /**
     * Feeds the '\0' end marker; a later call after success returns true without stepping again.
     */
    public boolean finish() {
        if (complete) {
            return true;
        }
        return tryChar('\0');
    }

    /**
     * Closure that reverts one change to the stacks, the buffer or the complete flag.
     */
    private static interface Undo {
        void undo();
    }
}
