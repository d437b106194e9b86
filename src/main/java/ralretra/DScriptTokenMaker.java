/*
 * Turns one line of the editor's text into a linked list of highlight tokens. getWordsToHighlight
 * builds the word table that the RSyntaxTextArea base class keeps as wordsToHighlight.
 * getTokenList scans the line once and picks each token's kind from its first character. It hands
 * every token to addToken, which swaps the identifier type for a word's own type when the table
 * holds that word. Nothing carries over from one line to the next, because initialTokenType is
 * never read, so each line starts in the plain state.
 */
package ralretra;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Splits a line of dScript into tokens for the editor's highlighting: ';' comments to the line end,
 * "..." strings, 'c' characters, numbers (decimal, $ or 0x hex, % binary), the compiler's reserved
 * words, identifiers, operators, separators and whitespace. EditorWindowBase registers it for
 * "text/dScript".
 */
public class DScriptTokenMaker extends AbstractTokenMaker {

    /**
     * The words DSCompiler reads as commands, declarations and settings.
     */
    private static final String[] RESERVED_WORDS = {
        "active", "aes", "analogport", "analogref3", "analogref4", "analogref5", "assert",
        "baud10M", "baud115200", "baud1200", "baud19200", "baud1M", "baud2400", "baud250k",
        "baud2M", "baud31250", "baud38400", "baud4800", "baud4M", "baud500k", "baud57600",
        "baud5M", "baud9600", "case", "clientport", "const", "counter", "counterpullup",
        "counters", "decrypt", "dhcp", "digitalnopullup", "digitalport", "digitalpullup", "dns",
        "dns1", "dns2", "do", "easymail", "eeint16", "eeint32", "eeint8", "eestring", "eevar",
        "else", "elseif", "email", "emailport", "encrypt", "endif", "endselect", "even",
        "flexport", "flint16", "flint32", "flint8", "flstring", "for", "from", "gateway", "gosub",
        "goto", "hostname", "html", "if", "inactive", "input", "int16", "int32", "int8", "ip",
        "key", "loop", "mask", "next", "none", "odd", "off", "on", "password", "port", "return",
        "select", "serialport", "server", "setup", "ssl", "string", "system", "tcpip", "then",
        "thread", "threadsleep", "threadstart", "threadsuspend", "until", "username", "var",
        "while"
    };

    /**
     * The members DSCompiler reads after a '.', such as system.Hour or port.Read.
     */
    private static final String[] MEMBER_WORDS = {
        "BaudRate", "BooleanEval", "Booting", "Break", "BytesAvailable", "BytesToRead",
        "BytesToWrite", "CRC", "Day", "DespatchCounter", "FSclose", "FSopen", "FSread", "Flags",
        "FlashPending", "GetNumAscii", "GetNumBinary", "GetText", "Hour", "Index", "IsBool",
        "Length", "Mid", "Minute", "ModuleID", "Month", "MyIP", "Parity", "Random", "Read",
        "ReadMacAddr", "Relays", "Schedules", "Second", "Send", "SetBreak", "Size", "StopBits",
        "ToLower", "ToUpper", "UTCport", "VerMajor", "VerMinor", "Wday", "Write", "Year"
    };

    @Override
    public TokenMap getWordsToHighlight() {
        // A TokenMap made this way is case-sensitive, so "int32" is a reserved word while "Int32"
        // stays a plain identifier.
        TokenMap map = new TokenMap();
        for (String w : RESERVED_WORDS) {
            map.put(w, Token.RESERVED_WORD);
        }
        // Member words match wherever they stand, not only after a '.', so a bare Hour is also
        // painted as a function.
        for (String w : MEMBER_WORDS) {
            map.put(w, Token.FUNCTION);
        }
        return map;
    }

    @Override
    public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {
        // Identifiers that are reserved words or members take the word's own type.
        if (tokenType == Token.IDENTIFIER) {
            // start and end are both inclusive; the lookup returns -1 when the text is not in the
            // table.
            int value = wordsToHighlight.get(segment, start, end);
            if (value != -1) {
                tokenType = value;
            }
        }
        super.addToken(segment, start, end, tokenType, startOffset);
    }

    @Override
    public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
        // Drops the tokens of the previous call, so firstToken below is the head of this line's
        // list only.
        resetTokenList();
        char[] array = text.array;
        int end = text.offset + text.count;
        // Turns an index into the segment's array into a document offset: with text.offset 10 and
        // startOffset 500 this is 490, so a token at index 12 starts at offset 502.
        int newStartOffset = startOffset - text.offset;
        int i = text.offset;

        while (i < end) {
            int start = i;
            char c = array[i];
            int type;
            // A ';' outside a string ends the scan: the rest of the line, quotes included, becomes
            // one comment token.
            if (c == ';') {
                i = end;
                type = Token.COMMENT_EOL;
            } else if (c == '"' || c == '\'') {
                // to the closing quote, or the line end when it is missing
                i++;
                // The post-increment also steps past the closing quote, so the token holds both
                // quotes; no escape character is handled, so the first matching quote closes the
                // literal.
                while (i < end && array[i++] != c) {
                }
                type = c == '"' ? Token.LITERAL_STRING_DOUBLE_QUOTE : Token.LITERAL_CHAR;
            } else if (Character.isWhitespace(c)) {
                while (i < end && Character.isWhitespace(array[i])) {
                    i++;
                }
                type = Token.WHITESPACE;
            } else if ((c == '$' && i + 1 < end && isHexChar(array[i + 1]))
                    || (c == '0' && i + 1 < end && (array[i + 1] == 'x' || array[i + 1] == 'X'))) {
                // Skips the one-character "$" or two-character "0x" prefix; "0x" with no hex
                // digits after it is still a hex token, so "0xG" gives "0x" and then the
                // identifier "G".
                i += c == '$' ? 1 : 2;
                while (i < end && isHexChar(array[i])) {
                    i++;
                }
                type = Token.LITERAL_NUMBER_HEXADECIMAL;
            } else if (c == '%' && i + 1 < end && (array[i + 1] == '0' || array[i + 1] == '1')) {
                i++;
                while (i < end && (array[i] == '0' || array[i] == '1')) {
                    i++;
                }
                // Binary numbers reuse the hexadecimal number type, so they are painted in the
                // same colour.
                type = Token.LITERAL_NUMBER_HEXADECIMAL;
            } else if (Character.isDigit(c)) {
                while (i < end && Character.isDigit(array[i])) {
                    i++;
                }
                type = Token.LITERAL_NUMBER_DECIMAL_INT;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < end && (Character.isLetterOrDigit(array[i]) || array[i] == '_')) {
                    i++;
                }
                // A leading digit is caught by the branch above, so names start with a letter or
                // '_', and "2abc" splits into the number 2 and the identifier abc.
                type = Token.IDENTIFIER;
            } else if ("()[]{},.:".indexOf(c) != -1) {
                i++;
                type = Token.SEPARATOR;
            } else {
                // Every remaining character is an operator of its own, so "<=" becomes two tokens.
                i++;
                type = Token.OPERATOR;
            }
            // addToken takes an inclusive end, hence i - 1.
            addToken(text, start, i - 1, type, newStartOffset + start);
        }
        // The null token marks the end of this line's list.
        addNullToken();
        return firstToken;
    }

    /**
     * True for any character that Character.digit reads as a base-16 digit, such as 0-9, a-f and
     * A-F.
     */
    private boolean isHexChar(char c) {
        return Character.digit(c, 16) != -1;
    }
}
