package bravevex.android.sdk.text.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextParserTest {

    private static String withoutYear(String pattern) {
        TextParser parser = new TextParser(pattern);
        parser.collapseYTokens();
        return parser.getText();
    }

    private static String withoutDay(String pattern) {
        TextParser parser = new TextParser(pattern);
        parser.collapseDTokens();
        return parser.getText();
    }

    @Test
    public void yearOrDayIsCutFromDatePatternsWithTheirSeparators() {
        assertEquals("MMM d", withoutYear("MMM d, y"));
        assertEquals("MMM y", withoutDay("MMM d, y"));
        assertEquals("M月d日", withoutYear("y年M月d日"));
        assertEquals("y年M月", withoutDay("y年M月d日"));
        assertEquals("dd.MM", withoutYear("dd.MM.yyyy"));
        assertEquals("yyyy-MM", withoutDay("yyyy-MM-dd"));
    }

    @Test(timeout = 10000)
    public void aLineBreakIsReadAsASeparator() {
        assertEquals("MMM d\ny", new TextParser("MMM d\ny").getText());
    }
}
