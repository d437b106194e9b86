package ralretra.compile;

public class DSCompiler extends CompilerBase {
    private final String code;
    static int pIdx;
    private final byte[] pCode;
    long lineCnt;
    int sIdx;
    private Types.ErrLevels errlvl;

    //Reads a keyword, reporting an error if none is found
    private String GetKeyWord() {
        StringBuilder sb = new StringBuilder();
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return "";

        if (Character.isLetter(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
                sb.append(code.charAt(sIdx++));
            }
            return sb.toString();
        }
        // The reported symbol is always empty here, because nothing is appended before the letter
        // check fails.
        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
        errlvl = Types.ErrLevels.ERROR;
        return "";
    }

    private void doAssert() {

        // The assert record is the token, then the source line as 2 bytes high-first, so only the
        // low 16 bits of lineCnt survive. Line 70000 (0x11170) is stored as 0x11 0x70.
        pCode[pIdx++] = (byte) Types.Tokens.ASSERT.getValue();
        pCode[pIdx++] = (byte) (lineCnt >> 8);
        pCode[pIdx++] = (byte) (lineCnt & 0xFF);

        String key = GetKeyWord();
        if (errlvl != Types.ErrLevels.NONE) return;

        if (symbol.Exists(Types.SymTypes.SERIALPORT, key)) {
            long x = symbol.GetVal(Types.SymTypes.SERIALPORT, key);

            // The serial port value takes 3 bytes, high byte first, matching the layout GetSerial
            // emits.
            pCode[pIdx++] = (byte) (x >> 16);
            pCode[pIdx++] = (byte) (x >> 8);
            pCode[pIdx++] = (byte) x;

            // The compared value is either a numeric variable followed by a number, or a string
            // variable optionally followed by a quoted literal. If neither form matches, only the
            // port bytes are emitted.
            if (IsNumericVar()) {
                GetVar();
                if (errlvl != Types.ErrLevels.NONE) return;

                InsertNum(GetNum());
            } else if (IsStringVar()) {
                GetStringVar(false);
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return;

                // Literal characters are copied one byte each, truncated to the low 8 bits, and
                // terminated by a 0 byte. The loop copies at least one character before testing
                // for the closing quote, so an empty literal "" copies the closing quote and keeps
                // scanning.
                if (code.charAt(sIdx) == '"') {
                    sIdx++;
                    do {
                        pCode[pIdx++] = (byte) code.charAt(sIdx++);
                    } while (code.charAt(sIdx) != '\"');
                    pCode[pIdx++] = 0;
                    // This steps past the closing quote.
                    sIdx = sIdx + 1;
                }
            }
            return;
        }
        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Serial port expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
        errlvl = Types.ErrLevels.ERROR;
    }

    private boolean IsNumericVar() {
        String var;
        // The position is saved and restored so that this check only peeks at the keyword without
        // consuming it. The error state set by GetKeyWord still remains if no keyword is present.
        int x = sIdx;

        var = GetKeyWord();
        sIdx = x;
        if (errlvl != Types.ErrLevels.NONE) return false;

        if (symbol.Exists(Types.SymTypes.VAR, var)) {
            return true;
        }
        return false;
    }

    private void GetVar() {
        int size;
        long addr;
        int dims = 0;
        int declaredDims;

        //skip white

        StringBuilder sb = new StringBuilder();
        skipWhite();

        if (errlvl != Types.ErrLevels.NONE) return;

        // The name is read without the letter-first check of GetKeyWord. The scan runs while
        // IsTextChar holds, so a name ending at the end of the source would read past its last
        // character.
        while (IsTextChar(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
        }

        if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
            size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
            addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
            declaredDims = symbol.GetDims(Types.SymTypes.VAR, sb.toString());
            // The token byte encodes both element size and whether the variable is an array. Any
            // size other than 1 or 2 falls through to the 32-bit forms. A size-4 scalar gets
            // INT32, and everything else left over, including unexpected sizes, gets INT32ARY.
            if ((size == 1) && (declaredDims == 0))

                pCode[pIdx++] = (byte) Types.Tokens.INT8.getValue();
            else if ((size == 1) && (declaredDims > 0))
                pCode[pIdx++] = (byte) Types.Tokens.INT8ARY.getValue();
            else if ((size == 2) && (declaredDims == 0))
                pCode[pIdx++] = (byte) Types.Tokens.INT16.getValue();
            else if ((size == 2) && (declaredDims > 0))
                pCode[pIdx++] = (byte) Types.Tokens.INT16ARY.getValue();
            else if ((size == 4) && (declaredDims == 0))
                pCode[pIdx++] = (byte) Types.Tokens.INT32.getValue();
            else
                pCode[pIdx++] = (byte) Types.Tokens.INT32ARY.getValue();

            // Scalars carry a 2-byte address, high byte first. Arrays carry a 3-byte address
            // followed by their index expressions. For example, addr 0x012345 as an array emits
            // 0x01 0x23 0x45, and as a scalar it emits 0x23 0x45.
            if (declaredDims == 0) {
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);

            } else {
                pCode[pIdx++] = (byte) (addr >> 16);
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);


                if (!CheckChar('[')) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '[' expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }
                // Each index expression is compiled in turn; the loop runs again only while the
                // separator just consumed is ','. On ']' the post-increment has already stepped
                // past it, so no further skip is needed.
                do {
                    doEval();
                    dims++;
                    skipWhite();
                    if ((code.charAt(sIdx) != ',') && (code.charAt(sIdx) != ']')) {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - ',' or ']' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return;
                    }
                } while (code.charAt(sIdx++) == ',');

                pCode[pIdx++] = (byte) Types.Tokens.EVALBREAK.getValue();

                // The dimension count is checked only after all index expressions are emitted. On
                // a mismatch the bytes already written stay in pCode, and the error level is what
                // stops further use.
                if (declaredDims != dims) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - %d dimensions provided, %d expected", lineCnt, dims, declaredDims), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }

            }


        } else if (symbol.Exists(Types.SymTypes.STRING, sb.toString())) {
            addr = symbol.GetVal(Types.SymTypes.STRING, sb.toString());
            skipWhite();
            // An indexed string emits VARn, a 3-byte address, and the index expression. A '.'
            // emits VARx, the address, and a sub-command byte with any arguments. A bare string
            // name with neither emits nothing.
            if (code.charAt(sIdx) == '[') {
                sIdx++;
                pCode[pIdx++] = (byte) Types.Tokens.VARn.getValue();
                pCode[pIdx++] = (byte) (addr >> 16);
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return;

                doEval();

                if (!CheckChar(']')) return;

                pCode[pIdx++] = (byte) Types.Tokens.EVALBREAK.getValue();
            } else if (code.charAt(sIdx) == '.') {
                sIdx++;
                pCode[pIdx++] = (byte) Types.Tokens.VARx.getValue();
                pCode[pIdx++] = (byte) (addr >> 16);
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);
                skipWhite();
                //Must be a function
                String function = GetKeyWord();

                switch (function) {
                    case "Length":
                        pCode[pIdx++] = (byte) Types.SubCmds.LENGTH.getValue();
                        break;
                    case "Size":
                        pCode[pIdx++] = (byte) Types.SubCmds.SIZE.getValue();
                        break;
                    case "GetNumAscii":
                        pCode[pIdx++] = (byte) Types.SubCmds.GETNUMASCII.getValue();
                        if (!CheckChar('(')) return;
                        GetVarAddr();
                        if (errlvl != Types.ErrLevels.NONE) return;

                        CheckChar(')');
                        break;
                    case "GetNumBinary":
                        pCode[pIdx++] = (byte) Types.SubCmds.GETNUMBINARY.getValue();
                        if (!CheckChar('(')) return;
                        GetVarAddr();
                        if (errlvl != Types.ErrLevels.NONE) return;

                        CheckChar(',');
                        if (errlvl != Types.ErrLevels.NONE) return;

                        doEval();

                        CheckChar(')');
                        break;
                    case "Index":
                        pCode[pIdx++] = (byte) Types.SubCmds.INDEX.getValue();
                        break;
                    case "BooleanEval":
                        pCode[pIdx++] = (byte) Types.SubCmds.BOOLEVAL.getValue();
                        if (!CheckChar('(')) return;
                        CheckChar(')');
                        break;
                    case "IsBool":
                        pCode[pIdx++] = (byte) Types.SubCmds.ISBOOL.getValue();
                        if (!CheckChar('(')) return;
                        CheckChar(')');
                        break;
                    case "CRC":
                        pCode[pIdx++] = (byte) Types.SubCmds.CRC.getValue();
                        if (!CheckChar('(')) return;
                        // The CRC arguments are a data expression and an optional polynomial. When
                        // the polynomial is omitted, 0xA001 is inserted, so the emitted form
                        // always has two values.
                        doEval();
                        skipWhite();
                        //default polynomial 0xA001 when none is given
                        if (code.charAt(sIdx) == ',') {
                            sIdx++;
                            doEval();
                        } else
                            InsertNum(0xA001L);
                        CheckChar(')');
                        break;
                    default:
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Sub Command - %s", lineCnt, function), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        break;
                }

            }
        } else if (symbol.Exists(Types.SymTypes.UTCPORT, sb.toString())) {
            // A UTC port reference must be followed by '.', and it emits only UTCPROCESS and a
            // field byte, with no port number.
            if (!CheckChar('.')) return;
            pCode[pIdx++] = (byte) Types.Tokens.UTCPROCESS.getValue();
            skipWhite();
            String function = GetKeyWord();
            switch (function) {
                case "Year":
                    pCode[pIdx++] = (byte) Types.SubCmds.YEAR.getValue();
                    break;
                case "Month":
                    pCode[pIdx++] = (byte) Types.SubCmds.MONTH.getValue();
                    break;
                case "Day":
                    pCode[pIdx++] = (byte) Types.SubCmds.DAY.getValue();
                    break;
                case "Wday":
                    pCode[pIdx++] = (byte) Types.SubCmds.WDAY.getValue();
                    break;
                case "Hour":
                    pCode[pIdx++] = (byte) Types.SubCmds.HOUR.getValue();
                    break;
                case "Minute":
                    pCode[pIdx++] = (byte) Types.SubCmds.MINUTE.getValue();
                    break;
                case "Second":
                    pCode[pIdx++] = (byte) Types.SubCmds.SECOND.getValue();
                    break;
                default:
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Sub Command - %s", lineCnt, function), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    break;
            }
        } else {
            // A name found in no table becomes a number. Declared constants are tried first, then
            // constLookup.
            if (symbol.Exists(Types.SymTypes.CONST, sb.toString()))
                InsertNum(symbol.GetVal(Types.SymTypes.CONST, sb.toString()));
            else
                InsertNum(constLookup(sb.toString()));
        }
    }

    /**
     * This skips whitespace and then always consumes one character, even when it does not match,
     * so sIdx has moved past the bad character once the error is reported.
     */
    private boolean CheckChar(char c) {
        skipWhite();
        if (code.charAt(sIdx++) != (byte) c) {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '%c' expected", lineCnt, c), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
            return false;
        }
        return true;
    }

    /**
     * This compiles an operand, then recursively compiles the rest of the expression while an
     * operator follows. Operator precedence is therefore not resolved here, and the emitted tokens
     * keep source order.
     */
    private void doEval() {
        skipWhite();

        if (errlvl != Types.ErrLevels.NONE) return;

        //Starts with a letter - text operand
        if (Character.isLetter(code.charAt(sIdx))) {
            if (IsDigitalIO())
                GetDigitalIO();
            else if (IsAnalogIO())
                GetAnalogIO();
            else if (IsFlexIO())
                GetFlexIO();
            else if (IsSerial())
                GetSerial();
            else if (IsTcpip())
                GetTcpip();
            else if (IsSystem())
                GetSystem();
            else {
                GetVar();
            }
        }
        // % is a Binary Constant
        else if (code.charAt(sIdx) == '%') {
            InsertNum(GetBinary());
        }
        // $ is a Hex Constant
        else if (code.charAt(sIdx) == '$') {
            InsertNum(GetHex());
        }
        // 0x is also a Hex Constant
        else if ((code.charAt(sIdx) == '0') && (code.charAt(sIdx + 1) == 'x')) {
            InsertNum(GetHex());
        }
        // Begins with a ' is a char literal
        else if (code.charAt(sIdx) == '\'') {

            InsertNum(GetLiteralChar());

        }
        //Standard base 10 number. May or may not have a - for negative
        else if (Character.isDigit(code.charAt(sIdx)) || (code.charAt(sIdx) == '-')) {
            InsertNum(GetNum());
        }
        //Open Brackets, recurse out to another doEval
        else if (code.charAt(sIdx) == '(') {
            pCode[pIdx++] = (byte) Types.Tokens.OPENBRACKET.getValue();
            sIdx++;
            doEval();
            if (errlvl != Types.ErrLevels.NONE) return;

            // The inner doEval has already skipped trailing whitespace, so the closing bracket is
            // expected at sIdx directly.
            if (code.charAt(sIdx) != ')') {
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - ')' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                return;
            }
            pCode[pIdx++] = (byte) Types.Tokens.CLOSEBRACKET.getValue();
            sIdx++;
        } else {
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Rvalue expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
            return;
        }
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return;
        //If the operand is followed by an operator, evaluate the rest

        if (IsOperator())
            doEval();
    }

    //Looks forward to see if we have a Digital KeyWord
    private boolean IsDigitalIO() {
        String s;
        int idx;
        boolean b = false;

        idx = sIdx;
        s = CheckKeyWord();
        if (symbol.Exists(Types.SymTypes.DIGITALPORT, s))
            b = true;
        sIdx = idx;
        return b;
    }

    //See if it is a Keyword
    private String CheckKeyWord() {
        // This works like GetKeyWord but reports no error and returns "" when no letter starts the
        // text. That makes it usable for look-ahead.
        StringBuilder sb = new StringBuilder();
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return "";

        if (Character.isLetter(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
            while (IsTextChar(code.charAt(sIdx))) {
                sb.append(code.charAt(sIdx++));
            }
            return sb.toString();
        }
        return "";
    }

    private void GetDigitalIO() {
        String s;
        long port;
        s = CheckKeyWord();
        // The caller must have confirmed the name with IsDigitalIO first. Only the low byte of the
        // port value is emitted.
        port = symbol.GetVal(Types.SymTypes.DIGITALPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.DIGITALPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a Analog KeyWord
    private boolean IsAnalogIO() {
        String s;
        int idx;
        boolean b = false;

        idx = sIdx;
        s = CheckKeyWord();
        if (symbol.Exists(Types.SymTypes.ANALOGPORT, s))
            b = true;
        sIdx = idx;
        return b;
    }

    private void GetAnalogIO() {
        String s;
        long port;
        s = CheckKeyWord();
        // Only the low byte of the port value is emitted, and the name must already be known as an
        // analog port.
        port = symbol.GetVal(Types.SymTypes.ANALOGPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.ANALOGPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a FLEXIO KeyWord
    private boolean IsFlexIO() {
        String s;
        int idx;
        boolean b = false;

        idx = sIdx;
        s = CheckKeyWord();
        if (symbol.Exists(Types.SymTypes.FLEXPORT, s))
            b = true;
        sIdx = idx;
        return b;
    }

    private void GetFlexIO() {
        String s;
        long port;

        s = CheckKeyWord();
        // Only the low byte of the port value is emitted, and the name must already be known as a
        // flex port.
        port = symbol.GetVal(Types.SymTypes.FLEXPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.FLEXPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a Serial KeyWord
    private boolean IsSerial() {
        String s;
        int idx;
        boolean b = false;

        idx = sIdx;
        s = CheckKeyWord();
        // A serial port only counts as an operand when a '.' follows its name. If the dot is
        // missing, CheckChar still sets the error level even though the position is restored.
        if (symbol.Exists(Types.SymTypes.SERIALPORT, s)) {
            if (CheckChar('.'))
                b = true;
        }
        sIdx = idx;
        return b;
    }

    private void GetSerial() {
        String s;
        long port;
        s = CheckKeyWord();
        port = symbol.GetVal(Types.SymTypes.SERIALPORT, s);
        // The serial operand is the token, a 3-byte port, and one sub-command byte.
        pCode[pIdx++] = (byte) Types.Tokens.SERIAL.getValue();
        pCode[pIdx++] = (byte) (port >> 16);
        pCode[pIdx++] = (byte) (port >> 8);
        pCode[pIdx++] = (byte) port;
        CheckChar('.');
        s = CheckKeyWord();

        switch (s) {
            case "BytesToRead":
                pCode[pIdx++] = (byte) Types.SubCmds.BYTESTOREAD.getValue();
                break;
            case "BytesToWrite":
                pCode[pIdx++] = (byte) Types.SubCmds.BYTESTOWRITE.getValue();
                break;
            case "BytesAvailable":
                pCode[pIdx++] = (byte) Types.SubCmds.BYTESAVAIL.getValue();
                break;
            case "Break":
                pCode[pIdx++] = (byte) Types.SubCmds.BREAK.getValue();
                break;
            case "BaudRate":
                pCode[pIdx++] = (byte) Types.SubCmds.BAUDRATE.getValue();
                break;
            case "StopBits":
                pCode[pIdx++] = (byte) Types.SubCmds.STOPBITS.getValue();
                break;
            case "Parity":
                pCode[pIdx++] = (byte) Types.SubCmds.PARITY.getValue();
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Serial Value - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
        }
    }

    //Looks forward to see if we have a tcpip KeyWord
    private boolean IsTcpip() {
        String s;
        int idx;

        idx = sIdx;
        s = CheckKeyWord();
        // On a match the keyword is left consumed, and sIdx is not restored. GetTcpip relies on
        // this and starts straight at the '.'.
        if (s.equals("tcpip"))
            return true;

        sIdx = idx;
        return false;
    }

    //get values associated with tcpip
    private void GetTcpip() {
        String Sys;
        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
        if (!CheckChar('.')) return;

        Sys = GetKeyWord();

        switch (Sys) {
            case "Length":
                pCode[pIdx++] = (byte) Types.SubCmds.LENGTH.getValue();
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown TCPIP Value - %s", lineCnt, Sys), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
        }
    }

    //Looks forward to see if we have a system KeyWord
    private boolean IsSystem() {
        String s;
        int idx;

        idx = sIdx;
        s = CheckKeyWord();
        // As with IsTcpip, "system" stays consumed on a match so that GetSystem starts at the '.'.
        if (s.equals("system"))
            return true;

        sIdx = idx;
        return false;
    }

    //get values associated with system
    private void GetSystem() {
        String Sys;
        pCode[pIdx++] = (byte) Types.Tokens.SYSTEM.getValue();
        if (!CheckChar('.')) return;

        Sys = GetKeyWord();

        switch (Sys) {
            case "DespatchCounter":
                pCode[pIdx++] = (byte) Types.SubCmds.INSTDESPATCH.getValue();
                break;
            case "Booting":
                pCode[pIdx++] = (byte) Types.SubCmds.BOOTTMR.getValue();
                break;
            case "ModuleID":
                pCode[pIdx++] = (byte) Types.SubCmds.MODULEID.getValue();
                break;
            case "VerMajor":
                pCode[pIdx++] = (byte) Types.SubCmds.VERH.getValue();
                break;
            case "VerMinor":
                pCode[pIdx++] = (byte) Types.SubCmds.VERL.getValue();
                break;
            case "FlashPending":
                pCode[pIdx++] = (byte) Types.SubCmds.FLASHPENDING.getValue();
                break;
            case "Random":
                pCode[pIdx++] = (byte) Types.SubCmds.RANDOM.getValue();
                break;
            // Relays, Flags and Schedules take one bracketed index expression after the
            // sub-command byte.
            case "Relays":
                pCode[pIdx++] = (byte) Types.SubCmds.RELAYS.getValue();
                if (!CheckChar('[')) return;
                doEval();
                CheckChar(']');
                break;
            case "Flags":
                pCode[pIdx++] = (byte) Types.SubCmds.FLAGS.getValue();
                if (!CheckChar('[')) return;
                doEval();
                CheckChar(']');
                break;
            case "Schedules":
                pCode[pIdx++] = (byte) Types.SubCmds.SCHEDULES.getValue();
                if (!CheckChar('[')) return;
                doEval();
                CheckChar(']');
                break;
            case "MyIP":
                pCode[pIdx++] = (byte) Types.SubCmds.MYIP.getValue();
                break;
            default:
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown System Value - %s", lineCnt, Sys), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
        }
    }
}
