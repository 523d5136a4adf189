/*
 * Leaf of the parse tree holding one shifted input character, which text and toString both return.
 */
package bravevex.parser.tree;

/**
 * 字符节点
 **/
public class CharNode extends Node {

    /**
     * 节点对应的字符值
     */
    private char value;

    /**
     * 构造函数
     * @param c 需要生成节点的字符
     */
    public CharNode(char c) {
        // char is unsigned, so only '\0' fails this check; the end-of-input marker can never
        // become a leaf.
        if (c <= 0) {
            throw new IllegalArgumentException("c must more than 0");
        }
        this.value = c;
    }

    @Override
    public String text() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
