package bravevex.android.sdk.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.android.sdk.statement.DropTableStatement;
import bravevex.android.sdk.statement.Statement;
import bravevex.android.sdk.statement.UserVersionStatement;

@RunWith(RobolectricTestRunner.class)
public class ChangeSqlParserTest {

    @Test
    public void encodedChangesParseBackInOrderWithTypeAndSql() throws Exception {
        String encoded = ChangeSqlEncoder.encodeChanges(Arrays.<Statement>asList(
                new DropTableStatement("old_bill"), new UserVersionStatement(7)));
        List<Statement> parsed = ChangeSqlParser.parse(encoded);
        assertEquals(2, parsed.size());
        assertEquals(Statement.DROP_TABLE, parsed.get(0).getType());
        assertEquals("DROP TABLE IF EXISTS old_bill", parsed.get(0).getSql());
        assertEquals(Statement.PRAGMA_USER_VERSION, parsed.get(1).getType());
        assertEquals("PRAGMA user_version = 7", parsed.get(1).getSql());
    }

    @Test
    public void textThatIsNotEncodedChangesParsesToNull() {
        assertNull(ChangeSqlParser.parse("not gzip"));
        assertNull(ChangeSqlParser.parse(""));
    }
}
