/*
 * Inner parse tree node named by a nonterminal, with ordered children that the engine inserts at
 * index 0. text joins the leaf characters, accept walks the tree children first, and toString
 * draws the tree into a CharGrid. To draw it, measureWidth computes each subtree's column width
 * and render writes the name, a "|" row and the children two rows lower.
 */
package bravevex.parser.tree;

import java.util.ArrayList;
import java.util.List;

import bravevex.parser.name.NodeName;
import bravevex.parser.util.CharGrid;
import bravevex.parser.util.Padding;

public class TreeNode extends Node {

    /**
     * 子节点
     */
    private List<Node> children;
    /**
     * 非终结符子节点的数量
     */
    private int compositeCount;
    /**
     * 节点名称/非终结符
     */
    private String name;

    /**
     * The name must be non-empty and a valid identifier: "_start" passes, "a-b" is rejected.
     */
    public TreeNode(String name) {
        if (name == null || "".equals(name)) {
            throw new IllegalArgumentException("name can't be null");
        }
        if (!NodeName.isValidName(name)) {
            throw new IllegalArgumentException("Invalid node name:" + name);
        }
        this.name = name;
    }

    /**
     * Each level takes two rows, the name and the "|" beneath it, with children starting at row+2.
     */
    private void render(CharGrid data, int row, int col, int width, int space) {
        // 1.渲染节点名称
        data.setText(row, col, Padding.center(name, width));
        // 2.渲染节点名称下面的树结构
        data.setText(row + 1, col, Padding.center("|", width));
        if (childCount() <= 0) {
            return;
        }
        // 3.计算children的总宽度，便于居中
        int sumWidth = sumWidth(space);
        // 4.计算children居中后的起始列
        if (width > sumWidth) {
            // Centres the children under a wider name: with width 10 and children 6 wide, they
            // start 2 columns in.
            col += (width - sumWidth) / 2;
        }
        // 5.渲染children
        for (int i = 0; i < childCount(); i++) {
            Node child = childAt(i);
            if (child instanceof CharNode) {
                int childWidth = child.text().length();
                data.setText(row + 2, col, Padding.center(child.text(), childWidth));
                // Each child is advanced by its own width plus the gap, so siblings never overlap.
                col += childWidth + space;
            } else {
                TreeNode treeNode = ((TreeNode) child);
                int childWidth = treeNode.measureWidth(space);
                treeNode.render(data, row + 2, col, childWidth, space);
                col += childWidth + space;
            }
        }
    }

    /**
     * A childless node is as wide as its name. For "expr" with children 'a','+','b' and space 1 it
     * is 1+1+1+2 gaps=5, and max(5,4)=5.
     */
    private int measureWidth(int space) {
        int count = childCount();
        if (count <= 0) {
            return name.length();
        }
        int width = 0;
        for (int i = 0; i < count; i++) {
            Node child = childAt(i);
            if (child instanceof CharNode) {
                width += child.text().length();
            } else {
                width += ((TreeNode) child).measureWidth(space);
            }
        }
        width += space * (count - 1);
        return Math.max(width, name.length());
    }

    /**
     * Like measureWidth but without the floor from the node's own name, and 0 with no children;
     * render uses it only for centring.
     */
    private int sumWidth(int space) {
        int count = childCount();
        if (count <= 0) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < count; i++) {
            Node child = childAt(i);
            if (child instanceof CharNode) {
                width += child.text().length();
            } else {
                width += ((TreeNode) child).measureWidth(space);
            }
        }
        width += space * (count - 1);
        return width;
    }

    /**
     * 获得节点文本表示
     */
    @Override
    public String text() {
        // A childless node has no text, and its parent skips that null; children 'a', an empty
        // subtree and 'b' give "ab".
        if (childCount() <= 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < childCount(); i++) {
            String childText = childAt(i).text();
            if (childText == null || "".equals(childText)) {
                continue;
            }
            text.append(childText);
        }
        return text.toString();
    }

    /**
     * 获得指定索引的子节点
     */
    public Node childAt(int index) {
        // index must be below childCount(); until the first addChild the list is still null.
        return children.get(index);
    }

    /**
     * 添加子节点
     */
    public void addChild(int index, Node child) {
        // Insertion at index shifts later children right, which is how the engine's repeated
        // index-0 inserts rebuild left-to-right order.
        if (child == null) {
            throw new NullPointerException();
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParent(this);
        if (child instanceof TreeNode) {
            compositeCount += 1;
        }
        children.add(index, child);
    }

    /**
     * Post-order: TreeNode children are visited left to right before this node, and CharNode
     * children are never visited. A null visitor walks the tree without any calls.
     */
    public void accept(Visitor visitor) {
        int count = childCount();
        if (count <= 0) {
            if (visitor != null) {
                visitor.visit(this, this.name, this.getContent(), this.text());
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            Node child = childAt(i);
            if (child instanceof TreeNode) {
                ((TreeNode) child).accept(visitor);
            }
        }
        if (visitor != null) {
            visitor.visit(this, this.name, this.getContent(), this.text());
        }
    }

    public String getName() {
        return name;
    }

    public int childCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Summarises the right-hand side, for example "expr+term" for children expr, '+' and term.
     */
    public String getContent() {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < childCount(); i++) {
            Node child = childAt(i);
            content.append(child instanceof TreeNode ? ((TreeNode) child).getName() : child.text());
        }
        return content.toString();
    }

    @Override
    public String toString() {
        CharGrid data = new CharGrid();
        // Starts at the grid origin with a one-space gap between siblings.
        render(data, 0, 0, measureWidth(1), 1);
        return data.toString();
    }

    /**
     * Receives the node, its name, its getContent summary and its text.
     */
    public interface Visitor {
        void visit(TreeNode node, String name, String content, String text);
    }
}
