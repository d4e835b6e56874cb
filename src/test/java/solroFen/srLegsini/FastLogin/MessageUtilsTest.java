/*
 * Checks MessageUtils' two formatters with pair strings of "#"-separated token:value pairs.
 */
package solroFen.srLegsini.FastLogin;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import solroFen.srLegsini.FastLogin.util.MessageUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The replacement format that every message of the lang file goes through. */
class MessageUtilsTest {

    @Test
    void formatMessageJoinsLinesTurnsTokensAndReplacesPairs() {
        // Lines join with "\n", {new-Line} becomes "\n" and {new-Message} becomes "@". A value of
        // "remove" deletes its token, and "{T}:12:30" keeps only "12".
        assertEquals("a\nb@c Steve !\nat 12", MessageUtils.formatMessage(Arrays.asList("a{new-Line}b{new-Message}c {PLAYER} {X}!", "at {T}"),
                "{PLAYER}:Steve#{X}:remove#{T}:12:30"));
        assertEquals("a\nb", MessageUtils.formatMessage(Collections.singletonList("a{new-Line}b"), ""));
    }

    @Test
    void formatLineReplacesOnlyItsPairsAndNeedsOne() {
        // formatLine leaves {new-Message} as text and needs at least one pair.
        assertEquals("a{new-Message}b\n\n Steve", MessageUtils.formatLine(Arrays.asList("a{new-Message}b{new-Line}", "{PLAYER}"),
                "{new-Line}:\n#{PLAYER}: Steve"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> MessageUtils.formatLine(Collections.singletonList("a"), ""));
    }
}
