/*
 * Evaluates arithmetic text by feeding it, character by character or in pieces, to one
 * ParserEngine that each instance owns and reuses across calls. The input methods look at the last
 * accepted character to decide what to feed, which can mean inserting an implied `*`, a `+`
 * exponent sign or a leading `0`. compute() first trims and closes the text through isComplete(),
 * then walks the parse tree with a stack of BigDecimal operands. evaluate() does this in one step
 * on a fresh instance, after mapping `×` and `÷` to `*` and `/`.
 */
package bravevex.android.sdk.calculator;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Stack;

import bravevex.parser.tree.ParserEngine;
import bravevex.parser.tree.ParseException2;
import bravevex.parser.tree.TreeNode;

/**
 * 表达式计算器
 *
 */
public class Calculator {

    private static volatile Calculator instance;

    public static Calculator getInstance() {
        if (instance == null) {
            synchronized (Calculator.class) {
                if (instance == null) {
                    instance = new Calculator();
                }
            }
        }
        return instance;
    }

    /**
     * 计算表达式
     *
     * @param expression 表达式文本
     * @return 表达式值
     * @throws ParseException2 表达式格式错误
     */
    public static double evaluate(String expression) throws ParseException2 {
        // Empty or null text skips the symbol mapping and goes to the parser unchanged, so
        // compute() decides whether it is acceptable.
        String expressionTmp = expression;
        if (!TextUtils.isEmpty(expressionTmp)) {
            expressionTmp = expressionTmp.replaceAll("×", "\\*");
            expressionTmp = expressionTmp.replaceAll("÷", "\\/");
        }
        // A new instance is used rather than getInstance(), so a one-off evaluation never touches
        // the shared instance's parser state.
        Calculator calculator = new Calculator();
        calculator.inputText(expressionTmp);

        return calculator.compute();
    }

    private ParserEngine parser = new ExpressionGrammar();

    private Calculator() {
        parser.reset();
    }

    /**
     * Trailing operators, dots and `(` are undone onto a stack, then as many `)` as the parser
     * takes are appended. For example, `2*(3+` becomes `2*(3` and then `2*(3)`. On success the
     * trimmed, closed text stays in the parser for compute() to read.
     */
    private boolean isComplete() {
        if (parser.finish()) {
            return true;
        }

        Stack<Character> stack = new Stack<Character>();
        while (true) {
            int lastChar = parser.lastChar();
            if (lastChar != '+' && lastChar != '-' && lastChar != '*'
                    && lastChar != '/' && lastChar != '.' && lastChar != '(') {
                break;
            }
            parser.undoLast();
            stack.push((char) lastChar);
        }

        if (parser.finish()) {
            return true;
        }

        int rollbackCounter = 0;
        while (parser.tryChar(')')) {
            rollbackCounter++;
        }
        boolean complete = parser.finish();
        if (!complete) {
            // On failure the added `)` are rolled back and the stripped characters are fed again.
            // The stack pops the last-undone character first, which restores their original order.
            parser.rollback(rollbackCounter);
            while (!stack.isEmpty()) {
                parser.tryChar(stack.pop());
            }
        }
        return complete;
    }

    public boolean pressSymbol(char c) {
        if (parser.isComplete()) {
            parser.undoLast();
        }

        int lastChar = parser.lastChar();
        if (lastChar == '+' || lastChar == '-' || lastChar == '*'
                || lastChar == '/' || lastChar == '.') {
            return parser.accept(c);
        }

        // The text is a lone `0` (lookBack(1) is -1, no character before it), so a leading minus
        // goes through accept instead of tryChar.
        if (parser.lastChar() == '0' && parser.lookBack(1) == -1 && c == '-') {
            return parser.accept(c);
        }

        return parser.tryChar(c);
    }

    public String getText() {
        return parser.getText();
    }

    public boolean inputText(String text) {
        return parser.tryString(text);
    }

    public boolean inputDigit(char c) {
        // Zero has its own entry point, inputZero(), because it needs different handling after `)`
        // and exponents.
        if (!Character.isDigit(c) || c == '0') {
            throw new IllegalArgumentException("c must be 1~9");
        }

        if (parser.isComplete()) {
            parser.reset();
        }

        int lastChar = parser.lastChar();
        String currentText = getText();
        if (lastChar == '0' && currentText != null && currentText.length() == 1) {
            return parser.accept(c);
        }

        // After an exponent marker an explicit sign is inserted, so `1E` followed by 5 becomes
        // `1E+5`.
        if (lastChar == 'E' || lastChar == 'e') {
            return parser.tryString("+" + c);
        }

        // A digit after `)` implies multiplication, so `(2)` followed by 3 becomes `(2)*3`.
        if (lastChar == ')') {
            return parser.tryString("*" + c);
        }

        return parser.tryChar(c);
    }

    public void moveRight() {
        parser.reset();
    }

    public void moveLeft() {
        parser.undoLast();
    }

    public boolean canDelete() {
        return parser.isEmpty();
    }

    public boolean canOpenParen() {
        if (parser.isComplete()) {
            parser.undoLast();
        }

        int lastChar = parser.lastChar();
        if (lastChar == '0' && parser.lookBack(1) == -1) {
            return parser.acceptString("(");
        }

        if (lastChar == -1 || lastChar == '+' || lastChar == '-'
                || lastChar == '*' || lastChar == '/' || lastChar == '(') {
            return parser.tryChar('(');
        }

        if (lastChar == '.') {
            if (parser.accept(')')) {
                return true;
            }
            return parser.acceptString("*(");
        }

        // After a digit or `)` the button first tries to close a group. For example, `(2` becomes
        // `(2)`. If `)` is not taken, it opens a multiplied group instead, so `2` becomes `2*(`.
        if (Character.isDigit(lastChar) || lastChar == ')') {
            if (parser.tryChar(')')) {
                return true;
            }
            return parser.tryString("*(");
        }

        return false;
    }

    public boolean inputZero() {
        if (parser.isComplete()) {
            parser.reset();
        }

        int lastChar = parser.lastChar();
        if (lastChar == ')') {
            return parser.tryString("*0");
        }

        if (lastChar == 'E' || lastChar == 'e') {
            return parser.tryString("+0");
        }

        return parser.tryChar('0');
    }

    public boolean inputDecimal() {
        if (parser.isComplete()) {
            parser.reset();
        }

        int lastChar = parser.lastChar();
        // A decimal point with no digit before it gets a leading zero, so `3+` becomes `3+0.`.
        if (lastChar == -1 || lastChar == '+' || lastChar == '-'
                || lastChar == '*' || lastChar == '/' || lastChar == '(') {
            return parser.tryString("0.");
        }

        if (lastChar == ')') {
            return parser.tryString("*0.");
        }

        return parser.tryChar('.');
    }

    public boolean isEnd() {
        return parser.finish();
    }

    public boolean isAtStart() {
        return parser.isComplete();
    }

    public double compute() throws ParseException2 {
        if (!isComplete()) {
            throw new ParseException2("error format.");
        }

        TreeNode root = parser.currentTree();
        final Stack<BigDecimal> values = new Stack<BigDecimal>();
        // The visitor pops operands that child nodes have already pushed, so it relies on children
        // being visited before their parent.
        root.accept(new TreeNode.Visitor() {

            @Override
            public void visit(TreeNode node, String symbol, String rule,
                              String text) {
                if ("E".equals(symbol)) {
                    if ("E+T".equals(rule)) {
                        // The first pop is the right operand. For `8-3`, 8 and 3 are pushed, o1=3
                        // and o2=8, and 5 is pushed back.
                        BigDecimal o1 = values.pop();
                        BigDecimal o2 = values.pop();
                        values.push(o2.add(o1));
                    } else if ("E-T".equals(rule)) {
                        BigDecimal o1 = values.pop();
                        BigDecimal o2 = values.pop();
                        values.push(o2.subtract(o1));
                    }
                } else if ("T".equals(symbol)) {
                    if ("T*F".equals(rule)) {
                        BigDecimal o1 = values.pop();
                        BigDecimal o2 = values.pop();
                        values.push(o2.multiply(o1));

                    } else if ("T/F".equals(rule)) {
                        BigDecimal o1 = values.pop();
                        BigDecimal o2 = values.pop();
                        // The quotient is kept to 10 decimal places, so 1/3 gives 0.3333333333. A
                        // zero divisor makes BigDecimal throw ArithmeticException, not
                        // ParseException2.
                        values.push(o2.divide(o1, 10, RoundingMode.HALF_UP));
                    } else if ("T%F".equals(rule)) {
                        BigDecimal o1 = values.pop();
                        BigDecimal o2 = values.pop();
                        // The remainder from divideAndRemainder takes the sign of the dividend, so
                        // `-7%3` gives -1.
                        values.push(o2.divideAndRemainder(o1)[1]);
                    }
                } else if ("F".equals(symbol)) {
                    if ("-value".equals(rule)) {
                        values.push(values.pop().negate());
                    }
                } else if ("value".equals(symbol)) {
                    // BigDecimal parses the token text exactly. Text it cannot parse throws
                    // NumberFormatException, not ParseException2.
                    values.push(new BigDecimal(text));
                }
            }
        });

        // Anything other than exactly one value left means the tree did not reduce to a single
        // result.
        if (values.size() != 1) {
            throw new ParseException2("error format.");
        }

        // The exact BigDecimal result is narrowed to double only here, so it may lose digits.
        return values.peek().doubleValue();
    }
}
