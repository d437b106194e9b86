/*
 * Runs the token maker on single lines and checks the type and text of every token except
 * whitespace.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.jupiter.api.Test;

class DScriptTokenMakerTest {

    private static List<String> tokens(String line) {
        char[] a = line.toCharArray();
        List<String> out = new ArrayList<>();
        // Each line starts from Token.NULL at offset 0, and the walk ends at the closing null
        // token, which is not paintable.
        for (Token t = new DScriptTokenMaker().getTokenList(new Segment(a, 0, a.length), Token.NULL, 0);
                t != null && t.isPaintable(); t = t.getNextToken()) {
            if (t.getType() != Token.WHITESPACE) {
                out.add(t.getType() + ":" + t.getLexeme());
            }
        }
        return out;
    }

    @Test
    void highlightsEachKindOfToken() {
        // The quotes after ';' stay inside the comment token.
        assertEquals(List.of(Token.RESERVED_WORD + ":int32", Token.IDENTIFIER + ":count",
                Token.COMMENT_EOL + ":; a \"note\""), tokens("int32 count ; a \"note\""));
        // $, 0x and the % binary form are all reported with the hexadecimal number type.
        assertEquals(List.of(Token.IDENTIFIER + ":x", Token.OPERATOR + ":=",
                Token.LITERAL_NUMBER_HEXADECIMAL + ":$1F", Token.OPERATOR + ":+",
                Token.LITERAL_NUMBER_HEXADECIMAL + ":%101", Token.OPERATOR + ":+",
                Token.LITERAL_NUMBER_HEXADECIMAL + ":0x10", Token.OPERATOR + ":+",
                Token.LITERAL_NUMBER_DECIMAL_INT + ":7", Token.OPERATOR + ":+",
                Token.LITERAL_CHAR + ":'a'"), tokens("x = $1F + %101 + 0x10 + 7 + 'a'"));
        // A ';' inside a string does not start a comment, and Hour after "system." gets the member
        // word's function type.
        assertEquals(List.of(Token.IDENTIFIER + ":s", Token.OPERATOR + ":=",
                Token.LITERAL_STRING_DOUBLE_QUOTE + ":\"a ; b\"", Token.RESERVED_WORD + ":system",
                Token.SEPARATOR + ":.", Token.FUNCTION + ":Hour"), tokens("s = \"a ; b\" system.Hour"));
    }
}
