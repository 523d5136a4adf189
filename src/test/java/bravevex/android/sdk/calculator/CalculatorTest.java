/*
 * Tests the expression evaluator and the keypad-driven calculator, including symbol forms,
 * unfinished input and the checked parse error.
 */
package bravevex.android.sdk.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bravevex.parser.tree.ParseException2;

public class CalculatorTest {

    @Test
    public void evaluatesWithPrecedenceParensAndDisplaySymbols() throws Exception {
        // Display symbols × and ÷ count as * and /, and multiplication binds tighter than
        // addition: 1+2×3 = 7.
        assertEquals(7.0, Calculator.evaluate("1+2×3"), 0);
        assertEquals(9.0, Calculator.evaluate("(1+2)*3"), 0);
        // The delta is 0, so the result is expected to be rounded to exactly ten decimal places.
        assertEquals(0.3333333333, Calculator.evaluate("1÷3"), 0);
        // The remainder takes the dividend's sign, as Java's % does: -7 % 3 = -1.
        assertEquals(-1.0, Calculator.evaluate("-7%3"), 0);
        assertEquals(-2.5, Calculator.evaluate("0.5-3"), 0);
        assertEquals(150.0, Calculator.evaluate("1.5E+2"), 0);
        assertEquals(2.5, Calculator.evaluate("(1.25)*2"), 0);
    }

    @Test
    public void unfinishedInputIsCompletedBeforeComputing() throws Exception {
        // A trailing operator is dropped and open parentheses are closed, so 3*(2+ is worked out
        // as 3*(2) = 6 and 12- as 12.
        assertEquals(6.0, Calculator.evaluate("3*(2+"), 0);
        assertEquals(12.0, Calculator.evaluate("12-"), 0);
    }

    @Test(expected = ParseException2.class)
    public void malformedInputThrowsTheCheckedParseException() throws Exception {
        // A leading binary operator has no left operand and must raise ParseException2.
        Calculator.evaluate("*2");
    }

    @Test
    public void keypadInputBuildsTheExpression() throws Exception {
        Calculator calculator = Calculator.getInstance();
        // Taken with the expected text, a second operator replaces the one before it (+ becomes
        // -), and the implied multiplications around the parenthesis appear in the text.
        calculator.moveRight();
        calculator.inputDigit('2');
        calculator.canOpenParen();
        calculator.inputDigit('3');
        calculator.pressSymbol('+');
        calculator.pressSymbol('-');
        calculator.inputDigit('1');
        calculator.canOpenParen();
        calculator.inputDecimal();
        calculator.inputDigit('5');
        assertEquals("2*(3-1)*0.5", calculator.getText());
        // 2*(3-1)*0.5 = 2*2*0.5 = 2.
        assertEquals(2.0, calculator.compute(), 0);
    }
}
