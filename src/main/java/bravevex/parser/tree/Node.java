/*
 * Base type of parse tree nodes: subclasses supply text, and TreeNode.addChild sets the parent
 * link.
 */
package bravevex.parser.tree;

/**
 * 节点类
 */
public abstract class Node {

    /**
     * 父节点
     */
    private TreeNode parent;

    // 节点的文本表示
    public abstract String text();

    /**
     * 节点设置父节点
     *
     * @param parent
     */
    public void setParent(TreeNode parent) {
        // Only a non-null parent is accepted, so this method can attach a node but never detach
        // it.
        if (parent == null) {
            throw new NullPointerException("Parent can't be null");
        }
        this.parent = parent;
    }

}
