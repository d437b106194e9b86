package ralretra.compile;

/*
    This class takes a String of DScript source code as input and
    generates the DSPIC byte code.

 */
@SuppressWarnings({"PointlessBooleanExpression"})
public class DSCompiler extends CompilerBase {
    private final String code;
    private final StringBuilder map = new StringBuilder();
    private final StringBuilder Startmap = new StringBuilder();
    @SuppressWarnings({"CanBeFinal"})
    static int pIdx;

    // start-up byte code
    private final byte[] pStartCode;
    // DSPIC code
    private final byte[] pCode;
    long lineCnt;
    long mapLineCnt;
    int sIdx;
    @SuppressWarnings("CanBeFinal")
    int pStartIdx;
    int pIdxLast;
    private Types.ErrLevels errlvl;

    // Compiles system.X[index] = expr for Relays, Flags and Schedules. Emits SYSTEMASSIGN, a
    // sub-command byte, the index expression, the assign byte and the value expression, in that
    // order. Any other name after the dot is a syntax error.
    private void doSystemAssign() {
        if (!CheckChar('.')) return;
        pCode[pIdx++] = (byte) Types.Tokens.SYSTEMASSIGN.getValue();
        String s = CheckKeyWord();
        switch (s) {
            case "Relays":
                pCode[pIdx++] = (byte) Types.SubCmds.RELAYS.getValue();
                // Now we have relay port number
                if (!CheckChar('[')) return;
                doEval();
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(']')) return;
                if (!IsAssign()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - System assignment operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                // IsAssign leaves the assignment-type byte as the last emitted byte; system
                // variables accept only the plain '=' form, so any compound operator is rejected
                // here.
                if (pCode[pIdx - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '=' operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                doEval();
                break;
            case "Flags":
                pCode[pIdx++] = (byte) Types.SubCmds.FLAGS.getValue();
                // Now we have the flag index
                if (!CheckChar('[')) return;
                doEval();
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(']')) return;
                if (!IsAssign()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - System assignment operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                if (pCode[pIdx - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '=' operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                doEval();
                break;
            case "Schedules":
                pCode[pIdx++] = (byte) Types.SubCmds.SCHEDULES.getValue();
                // Now we have the schedule index
                if (!CheckChar('[')) return;
                doEval();
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(']')) return;
                if (!IsAssign()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - System assignment operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                if (pCode[pIdx - 1] != (byte) Types.AssignTypes.ASSIGNX.getValue()) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '=' operator expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                doEval();
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - System variable expected - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
        }
    }

    // Short map form: writes a 4-digit hex address and the bytes emitted since the given marks,
    // without the source text. Main code wins when both buffers grew; start-up code is mapped only
    // when no main bytes were added.
    private void mapByteCodes(int _pIdx, int _pStartIdx) {
        if (pIdx > _pIdx) {
            map.append(String.format("%04X ", _pIdx));
            for (int x = _pIdx; x < pIdx; x++)
                map.append(String.format("%02X ", pCode[x]));
        } else if (pStartIdx > _pStartIdx) {
            // Start-up addresses are shown offset by pIdxLast, so they appear after the main code
            // in the listing.
            Startmap.append(String.format("%04X ", _pStartIdx + pIdxLast));
            for (int x = _pStartIdx; x < pStartIdx; x++)
                Startmap.append(String.format("%02X ", pStartCode[x]));
        }
    }

    /*
      array[index] =  <expression>
      This assigns a value to one element of an array.

    */
    private void doAryAssign(long addr) {
        // Token followed by a 24-bit big-endian address; only the low three bytes of addr are
        // kept. For example, 0x012345 gives 01 23 45.
        pCode[pIdx++] = (byte) Types.Tokens.STRARYASSIGN.getValue();
        pCode[pIdx++] = (byte) (addr >> 16);
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 0XFF);
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return;
        // Steps over the character after the name, expected to be '[', without checking it.
        sIdx++;
        doEval();   // index value
        if (!CheckChar(']')) return;
        if (!IsAssign()) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Assignment operator expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
            return;
        }
        doEval();
        if (errlvl != Types.ErrLevels.NONE) return;
    }

    /*
     	variable = string concatenation

	A statement which starts with a string variable name.

	The string is built from several components joined with '~'.
	Each component may be preceded by a format specifier such as
	{H}, {D}, {B} or {C}, optionally followed by a leading '0' and a width.
	Components may be string literals, numbers or variables.
	A string assign fails if its literals exceed the string size.

*/
    private void doStrAssign(long addr, int size) {
        // Each pass of the loop compiles one member and then looks for '~'. The loop ends at the
        // first member not followed by '~'.
        boolean plusFound;
        // count is shared by every literal in the statement, so the size limit applies to the
        // total length of all literals. For example, with size 10, "abcd"~"efghij" overflows.
        int count = 0;
        pCode[pIdx++] = (byte) Types.Tokens.STRASSIGN.getValue();
        pCode[pIdx++] = (byte) (addr >> 16);
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 0XFF);
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return;
        if (code.charAt(sIdx++) != '=') {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '=' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
            return;
        }
        do {
            skipWhite();
            if (errlvl != Types.ErrLevels.NONE) return;
            // process each member of a string concatenation
            if (code.charAt(sIdx) == '{') {
                sIdx++;
                switch (code.charAt(sIdx++)) {
                    case 'H':
                    case 'h':
                        pCode[pIdx++] = (byte) Types.Tokens.HEX.getValue();
                        break;
                    case 'D':
                    case 'd':
                        pCode[pIdx++] = (byte) Types.Tokens.DEC.getValue();
                        break;
                    case 'B':
                    case 'b':
                        pCode[pIdx++] = (byte) Types.Tokens.BIN.getValue();
                        break;
                    case 'C':
                    case 'c':
                        pCode[pIdx++] = (byte) Types.Tokens.CTL.getValue();
                        break;
                    default:
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - unknown format specifier", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return;
                }
                // Now check for initial zeros
                if (code.charAt(sIdx) == '0') {
                    sIdx++;
                    pCode[pIdx++] = '0';
                } else
                    pCode[pIdx++] = ' ';
                if (!Character.isDigit(code.charAt(sIdx)))
                    pCode[pIdx++] = 0;
                else
                    pCode[pIdx++] = (byte) GetNum();

                if (!CheckChar('}')) return;
                skipWhite();
            }
            // process string literal
            if (code.charAt(sIdx) == '\"') {
                // addr is incremented but not used after this point in the method.
                addr++;
                sIdx++;
                pCode[pIdx++] = (byte) Types.Tokens.LITSTR.getValue();
                // Copies characters until the closing quote or until the shared count reaches
                // size. The terminating 0 is written in both cases.
                for (; code.charAt(sIdx) != '\"' && (count < size); count++)
                    pCode[pIdx++] = (byte) code.charAt(sIdx++);
                pCode[pIdx++] = 0;
                // Reaching size exactly counts as overflow, even when the closing quote is the
                // next character, so a literal may fill at most size-1 bytes in total.
                if (count == size) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - String overflow", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                sIdx++;
            } else if (Character.isDigit(code.charAt(sIdx)) || (code.charAt(sIdx) == '-')) {
                InsertNum(GetNum());
            } else {
                // process variables
                if (IsNumericVar())
                    doEval();
                else if (IsStringVar()) {
                    // Both IsStringVarn and IsStringVar are checked. IsStringVarn decides whether
                    // the string variable is compiled as an expression or emitted by GetStringVar.
                    if (IsStringVarn())
                        doEval();
                    else
                        GetStringVar(true);
                } else if (IsUTCVar())
                    doEval();
                else if (IsDigitalIO())
                    doEval();
                else if (IsFlexIO())
                    doEval();
                else if (IsAnalogIO())
                    doEval();
                else if (IsSystem2())
                    doEval();
            }

            if (errlvl != Types.ErrLevels.NONE) return;
            skipWhite();
            if (errlvl != Types.ErrLevels.NONE) return;
            if (code.charAt(sIdx) == '~') {
                sIdx++;
                pCode[pIdx++] = (byte) Types.Tokens.STRINGPLUS.getValue();
                plusFound = true;
            } else
                plusFound = false;
        } while (plusFound);
    }

    /*
      Check if the next var is a UTC variable followed by '.'.

	*/

    private boolean IsUTCVar() {
        // Looks ahead and then restores sIdx, so the caller's position does not change. The
        // character right after the name is captured before the restore.
        int x = sIdx;
        String var = GetKeyWord();
        char c = code.charAt(sIdx);
        sIdx = x;
        if (errlvl != Types.ErrLevels.NONE) return false;
        if (!symbol.Exists(Types.SymTypes.UTCPORT, var))
            return false;
        return c == '.';
    }


    /*
      Check if the next keyword is "system"
	*/
    private boolean IsSystem2() {
        boolean b;
        // Restores sIdx, so this is only a lookahead test.
        int idx = sIdx;
        b = "system".equals(CheckKeyWord());
        sIdx = idx;
        return b;
    }

    /*
     A statement which starts with a digital I/O variable.
	ie. D1 = 1;
	*/
    private void DigitalAssign(long port) {
        pCode[pIdx++] = (byte) Types.Tokens.DIGITALPORT.getValue();
        // Only the low byte of port is emitted.
        pCode[pIdx++] = (byte) port;
        // The result of CheckChar is ignored; only errlvl decides whether the value is compiled.
        CheckChar('=');
        if (errlvl != Types.ErrLevels.NONE) return;
        doEval();
    }

    /*
      A statement which starts with an FlexIO variable.
	*/
    private void FlexAssign(long port) {
        pCode[pIdx++] = (byte) Types.Tokens.FLEXPORT.getValue();
        pCode[pIdx++] = (byte) port;
        CheckChar('=');
        if (errlvl != Types.ErrLevels.NONE) return;
        doEval();
    }

    /*
     A statement which starts with an serial port variable.
	ie. Serial0.BaudRate = 9600;
	*/
    private void SerialAssign(long addr) {
        String function;
        pCode[pIdx++] = (byte) Types.Tokens.SERIAL.getValue();
        // Same 24-bit big-endian address layout as the string assigns.
        pCode[pIdx++] = (byte) (addr >> 16);
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 0XFF);
        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Serial.StopBits = value;
            case "StopBits":
                pCode[pIdx++] = (byte) Types.SubCmds.STOPBITS.getValue();
                if (!CheckChar('=')) return;
                doEval();
                break;
            // Serial.Parity = value;
            case "Parity":
                pCode[pIdx++] = (byte) Types.SubCmds.PARITY.getValue();
                if (!CheckChar('=')) return;
                doEval();
                break;
            // Serial.BaudRate = value;
            case "BaudRate":
                pCode[pIdx++] = (byte) Types.SubCmds.BAUDRATE.getValue();
                if (!CheckChar('=')) return;
                // BaudRate goes through GetBaud so that named constants compile to a number.
                GetBaud();
                break;
            // Serial.SetBreak();
            case "SetBreak":
                pCode[pIdx++] = (byte) Types.SubCmds.BREAK.getValue();
                if (!CheckChar('(')) return;
                if (!CheckChar(')')) return;
                break;
            // read(ary1,pos,size);
            case "Read":
                skipWhite();
                if (!CheckChar('(')) return;
                // GetStringVar(false) writes its own leading byte at idx; that byte is then
                // overwritten with SERIALREAD, so the string operand reuses the slot as the
                // sub-command.
                int idx = pIdx;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                pCode[idx] = (byte) Types.SubCmds.SERIALREAD.getValue();
                if (!CheckChar(',')) return;
                doEval();  // Position
                if (!CheckChar(',')) return;
                doEval();  // Size
                CheckChar(')');
                break;
            //  write(ary1,pos,size);
            case "Write":
                skipWhite();
                if (!CheckChar('(')) return;
                // Same in-place overwrite as Read, using SERIALWRITE.
                idx = pIdx;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                pCode[idx] = (byte) Types.SubCmds.SERIALWRITE.getValue();
                if (!CheckChar(',')) return;
                doEval();  // Position
                if (!CheckChar(',')) return;
                doEval();  // Size
                CheckChar(')');
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - UnKnown function - %s", lineCnt, function), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                break;
        }
    }

    /*
    BaudRate can be a number or a constant.
    A constant can be something like baud9600 or baud500k
    Constants handled here and return a number.
 */
    private void GetBaud() {
        // Named baud constants become fixed divisor numbers that roughly halve as the rate
        // doubles, for example baud9600 gives 2082 and baud19200 gives 1041. Anything that does
        // not start with a letter is compiled as a normal expression.
        String bConst;
        int baud = 0;

        skipWhite();
        if (Character.isLetter(code.charAt(sIdx))) {
            bConst = GetKeyWord();
            switch (bConst) {
                case "baud1200":
                    baud = 16666;
                    break;
                case "baud2400":
                    baud = 8332;
                    break;
                case "baud4800":
                    baud = 4166;
                    break;
                case "baud9600":
                    baud = 2082;
                    break;
                case "baud19200":
                    baud = 1041;
                    break;
                case "baud31250":
                    // midi
                    baud = 639;
                    break;
                case "baud38400":
                    baud = 520;
                    break;
                case "baud57600":
                    baud = 346;
                    break;
                case "baud115200":
                    baud = 173;
                    break;
                case "baud250k":
                    baud = 79;
                    break;
                case "baud500k":
                    baud = 39;
                    break;
                case "baud1M":
                    baud = 19;
                    break;
                case "baud2M":
                    baud = 9;
                    break;
                case "baud4M":
                    baud = 4;
                    break;
                case "baud5M":
                    baud = 3;
                    break;
                case "baud10M":
                    baud = 1;
                    break;
                default:
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - UnKnown baud symbol - %s", lineCnt, bConst), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    break;
            }
            // baud stays 0 after an unknown name, so no number is emitted for that case.
            if (baud > 0)
                InsertNum(baud);
        } else
            doEval();
    }

    /*
   Client.Write(address, port, data, result);
*/
    private void ClientAssign(long px) {
        // Only Write is handled. Any other function name emits nothing and raises no error.
        String function;

        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Client.Write(address, port, data, result);
            case "Write":
                if (!CheckChar('(')) return;
                pCode[pIdx++] = (byte) Types.Tokens.CLIENTWRITE.getValue();
                // px is made absolute by adding pIdxLast, then emitted as two bytes, high byte
                // first; only the low 16 bits are kept.
                px = px + pIdxLast;
                pCode[pIdx++] = (byte) (px >> 8);
                pCode[pIdx++] = (byte) (px);
                // ip address
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                doEval();           // Port
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                //  String to send
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                //  variable for results
                GetVarAddr();
                CheckChar(')');
                // CLIENTPROCESS is emitted after the closing ')' check, so it follows the result
                // address.
                pCode[pIdx++] = (byte) Types.Tokens.CLIENTPROCESS.getValue();
                break;
        }
    }

    /*
      Email.Send(string, string, result);
    */
    private void EmailAssign(long px) {
        String function;
        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Email.Send(string, string, result);
            case "Send":
                if (!CheckChar('(')) return;
                pCode[pIdx++] = (byte) Types.Tokens.EMAILWRITE.getValue();
                // Same absolute 16-bit operand as in ClientAssign.
                px = px + pIdxLast;
                pCode[pIdx++] = (byte) (px >> 8);
                pCode[pIdx++] = (byte) px;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                // Here EMAILPROCESS is emitted before the result variable. EasymailAssign emits
                // its process token after the result variable, so the two byte layouts differ.
                pCode[pIdx++] = (byte) Types.Tokens.EMAILPROCESS.getValue();
                if (!CheckChar(',')) return;
                // variable for results
                GetVarAddr();
                CheckChar(')');
                break;
        }
    }

    /*
      Easymail.Send(string, string, result);
    */
    private void EasymailAssign(long px) {
        String function;
        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Easymail.Send(string, string, result);
            case "Send":
                if (!CheckChar('(')) return;
                pCode[pIdx++] = (byte) Types.Tokens.EASYMAILWRITE.getValue();
                // Same absolute 16-bit operand as in ClientAssign.
                px = px + pIdxLast;
                pCode[pIdx++] = (byte) (px >> 8);
                pCode[pIdx++] = (byte) px;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                // variable for results
                GetVarAddr();
                pCode[pIdx++] = (byte) Types.Tokens.EASYMAILPROCESS.getValue();
                CheckChar(')');
                break;
        }
    }

    /*
    write a 4 digit hex address followed by the generated byte codes,
    padded to column 80, followed by the source line.
*/
    private void mapByteCodes(int _pIdx, int _pStartIdx, int _sIdx) {
        // col starts at 5 to cover the "XXXX " address prefix. Each byte adds 3 columns, and lines
        // are padded to column 80. Lines that reach 80 or more get no padding.
        int col = 5;

        // mapLineCnt is counted even for lines that are skipped. Its parity chooses space or dot
        // padding, so alternate source lines are easy to tell apart.
        mapLineCnt++;
        // An index past the end of the source maps nothing, which avoids charAt running beyond the
        // text.
        if (_sIdx >= code.length())
            return;
        if (pIdx > _pIdx) {
            map.append(String.format("%04X ", _pIdx));
            for (int x = _pIdx; x < pIdx; x++) {
                map.append(String.format("%02X ", pCode[x]));
                col += 3;
            }
            while (col < 80) {
                if ((mapLineCnt & 0x1) == 0) {
                    map.append(' ');
                } else {
                    map.append('.');
                }
                col++;
            }
            char c;
            // Copies the source from _sIdx through the next newline, or to the end of the text.
            do {
                c = code.charAt(_sIdx++);
                map.append(c);
            } while ((c != '\n') && (_sIdx != code.length()));
            // A final line with no trailing newline gets one, so the map always ends with a line
            // break. Only the main-code branch does this.
            if (_sIdx == code.length())
                map.append('\n');
        } else if (pStartIdx > _pStartIdx) {
            Startmap.append(String.format("%04X ", _pStartIdx + pIdxLast));
            for (int x = _pStartIdx; x < pStartIdx; x++) {
                Startmap.append(String.format("%02X ", pStartCode[x]));
                col += 3;
            }
            while (col < 80) {
                if ((mapLineCnt & 0x1) == 0) {
                    Startmap.append(' ');
                } else {
                    Startmap.append('.');
                }
                col++;
            }
            char c;
            do {
                c = code.charAt(_sIdx++);
                Startmap.append(c);
            } while ((c != '\n') && (_sIdx != code.length()));
        } else {
            // Lines that generate no bytes still appear in the map: 80 columns of padding and then
            // the source text.
            for (col = 0; col < 80; col++) {
                if ((mapLineCnt & 0x1) == 0) {
                    map.append(' ');
                } else {
                    map.append('.');
                }
            }
            char c;
            do {
                c = code.charAt(_sIdx++);
                map.append(c);
            } while ((c != '\n') && (_sIdx != code.length()));
        }
    }

}
