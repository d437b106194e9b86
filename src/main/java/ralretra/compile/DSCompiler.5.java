package ralretra.compile;

/**
 * Translates source text into two byte streams: pCode for the program body and pStartCode for
 * start-up commands. sIdx is the read position in code. Each step checks errlvl, and once it is
 * not NONE, later steps return early without emitting anything.
 */
public class DSCompiler extends CompilerBase {

    private final String code;
    private final StringBuilder Varmap = new StringBuilder();
    /**
     * Static, so the write position in pCode is shared by every instance of this compiler.
     */
    static int pIdx;
    private final byte[] pStartCode;
    private final byte[] pCode;
    long lineCnt;
    int sIdx;
    int pStartIdx;
    private Types.ErrLevels errlvl;

    /**
     * Reads one arithmetic or bitwise operator and moves sIdx past it. Returns ZILCH, and leaves
     * sIdx unchanged, when no operator is found or an error is already set. Two-character
     * operators read code.charAt(sIdx+1) without a bounds check.
     */
    private Types.Tokens CheckOperator() {
        skipWhite();

        if (this.errlvl != Types.ErrLevels.NONE) {return Types.Tokens.ZILCH;}

        if (code.charAt(sIdx) == '+') {
            sIdx++;
            return Types.Tokens.PLUS;
        }
        if (code.charAt(sIdx) == '-') {
            sIdx++;
            return Types.Tokens.MINUS;
        }
        if (code.charAt(sIdx) == '*') {
            sIdx++;
            return Types.Tokens.MULTIPLY;
        }
        // Checked before the single '/' test so that "//" is read as the modulus operator rather
        // than as two divisions.
        if (code.charAt(sIdx) == '/' && code.charAt(sIdx+1) == '/') {
            sIdx+=2;
            return Types.Tokens.MODULUS;
        }
        if (code.charAt(sIdx) == '/') {
            sIdx++;
            return Types.Tokens.DIVIDE;
        }
        if (code.charAt(sIdx) == '&') {
            sIdx++;
            return Types.Tokens.AND;
        }
        if (code.charAt(sIdx) == '|') {
            sIdx++;
            return Types.Tokens.OR;
        }
        if (code.charAt(sIdx) == '^') {
            sIdx++;
            return Types.Tokens.XOR;
        }
        // Only the doubled forms are operators here; a single '<' or '>' is left for doComparator.
        if (code.charAt(sIdx) == '<' && code.charAt(sIdx+1) == '<') {
            sIdx+=2;
            return Types.Tokens.SHIFTLEFT;
        }
        if (code.charAt(sIdx) == '>' && code.charAt(sIdx+1) == '>') {
            sIdx+=2;
            return Types.Tokens.SHIFTRIGHT;
        }

        return Types.Tokens.ZILCH;
    }

    /**
     * Parses "[const]" and returns the constant. A missing bracket sets ERROR and returns 0. Each
     * bracket test advances sIdx even when it fails.
     */
    private long GetSubscript() {
        long x;
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return  0;}

        if (code.charAt(sIdx++) != '[') {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '[' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
            return 0;
        }

        x = GetConst();

        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

        if (code.charAt(sIdx++) != ']') {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - ']' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
            return 0;
        }
        return x;
    }

    private long GetLabel() {
        long x;
        String label = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

        // Labels may be defined after they are used, so pass 1 returns 0 as a placeholder and only
        // pass 2 looks the name up and reports unknown labels.
        if (symbol.pass == 2) {
            if (symbol.Exists(Types.SymTypes.LABEL, label)) {
                x = symbol.GetVal(Types.SymTypes.LABEL, label);
            } else {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Label - %s", lineCnt, label), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                x = 0;
            }
        } else {
            x = 0;
        }
        return x;
    }

    private int GetThread() {
        String thread;
        int x;
        thread = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

        // As with labels, names are resolved only in pass 2. The result is the symbol's size, not
        // its value, narrowed to int.
        if (symbol.pass == 2) {
            if (symbol.Exists(Types.SymTypes.THREAD, thread)) {
                x = (int) symbol.GetSize(Types.SymTypes.THREAD, thread);
            } else {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown thread - %s", lineCnt, thread), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                x = 0;
            }
        } else {
            x = 0;
        }
        return x;
    }

    private long GetLabelThread() {
        long x;
        String label = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

        if (symbol.pass == 2) {
            if (symbol.Exists(Types.SymTypes.LABEL, label)) {
                x = symbol.GetVal(Types.SymTypes.LABEL, label);
            } else if (symbol.Exists(Types.SymTypes.THREAD, label)) {
                // A thread name is told apart from a label by adding 0x08000000 to its value. For
                // example, thread value 0x10 yields 0x08000010.
                x = 0x08_00_00_00 + symbol.GetVal(Types.SymTypes.THREAD, label);
            } else {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Label - %s", lineCnt, label), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                x = 0;
            }
        } else {
            x = 0;
        }
        return x;
    }

    /**
     * Emits an assignment opcode chosen by element size: 1 and 2 bytes get their own opcodes, and
     * any other size uses the 32-bit form. It then emits the target address, the assignment
     * operator and the right-hand expression. Scalars get a 2-byte address; arrays get a 3-byte
     * address followed by one index expression per dimension.
     */
    private void doAssign(long addr, int intSize, int declaredDims) {
        int dimensions = 0;
        if (declaredDims == 0) {
            switch (intSize) {
                case 1:
                    pCode[pIdx++] = (byte) Types.Tokens.INT8ASSIGN.getValue();
                    break;
                case 2:
                    pCode[pIdx++] = (byte) Types.Tokens.INT16ASSIGN.getValue();
                    break;
                default:
                    pCode[pIdx++] = (byte) Types.Tokens.INT32ASSIGN.getValue();
                    break;
            }
            // Only the low 16 bits of addr are written, high byte first. For example, 0x1234 is
            // written as 0x12 0x34.
            pCode[pIdx++] = (byte) (addr >> 8);
            pCode[pIdx++] = (byte) (addr & 0x0ffL);
        } else {
            switch (intSize) {
                case 1:
                    pCode[pIdx++] = (byte) Types.Tokens.INT8ARYASSIGN.getValue();
                    break;
                case 2:
                    pCode[pIdx++] = (byte) Types.Tokens.INT16ARYASSIGN.getValue();
                    break;
                default:
                    pCode[pIdx++] = (byte) Types.Tokens.INT32ARYASSIGN.getValue();
                    break;
            }
            // Array addresses take 24 bits, high byte first. For example, 0x012345 is written as
            // 0x01 0x23 0x45.
            pCode[pIdx++] = (byte) (addr >> 16);
            pCode[pIdx++] = (byte) (addr >> 8);
            pCode[pIdx++] = (byte) (addr & 0x0ffL);
            if (!CheckChar('[')) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '[' expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }

            do {
                doEval();
                dimensions++;
                skipWhite();
                if (code.charAt(sIdx) != ',' && code.charAt(sIdx) != ']') {
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - ',' or ']' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    this.errlvl = Types.ErrLevels.ERROR;
                    return;
                }
            } while (code.charAt(sIdx++) == ',');

            // The number of index expressions must match exactly. For example, a[1,2] on a 1-D
            // array reports "2 dimensions provided, 1 expected".
            if (declaredDims != dimensions) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - %d dimensions provided, %d expected", lineCnt, dimensions, declaredDims), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
        }
        if (!IsAssign()) {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Assignment operator expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
            return;
        }
        doEval();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
    }

    /**
     * Writes the assignment-type byte straight into pCode on a match. On no match it writes
     * nothing, returns false and leaves sIdx unchanged.
     */
    private boolean IsAssign() {
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}

        // Compound forms are tested before the bare '=' so that "+=" is not taken as '+' followed
        // by '='.
        if (code.charAt(sIdx) == '+' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNPLUS.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '-' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNMINUS.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '*' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNMULT.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '/' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNDIV.getValue();
            sIdx+=2;
            return true;
        }
        // Never reached: the "/=" test above matches first whenever the text is "//=", so
        // ASSIGNMOD is not emitted for that spelling.
        if (code.charAt(sIdx) == '/' && code.charAt(sIdx+1) == '/' && code.charAt(sIdx+2) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNMOD.getValue();
            sIdx+=3;
            return true;
        }
        if (code.charAt(sIdx) == '&' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNAND.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '|' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNOR.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '^' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNXOR.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '<' && code.charAt(sIdx+1) == '<' && code.charAt(sIdx+2) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNSHIFTLEFT.getValue();
            sIdx+=3;
            return true;
        }
        if (code.charAt(sIdx) == '>' && code.charAt(sIdx+1) == '>' && code.charAt(sIdx+2) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNSHIFTRIGHT.getValue();
            sIdx+=3;
            return true;
        }
        if (code.charAt(sIdx) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNX.getValue();
            sIdx++;
        } else {
            return false;
        }
        return true;

    }

    /**
     * Compiles one or more "expr [comparator expr]" terms joined by "or"/"and". The comparator and
     * its second operand are optional.
     */
    private void doCompare() {
        do {
            doEval();
            if (this.errlvl != Types.ErrLevels.NONE) {return;}
            if (doComparator())
                doEval();
            if (this.errlvl != Types.ErrLevels.NONE) {return;}
        } while (isLogicalOp());
    }

    private boolean doComparator() {
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}

        if (code.charAt(sIdx) == '=' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.Tokens.EQUAL.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '!' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.Tokens.NOTEQUAL.getValue();
            sIdx+=2;
            return true;
        }
        // "<=" and ">=" must be tested before the single-character '<' and '>'.
        if (code.charAt(sIdx) == '<' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.Tokens.LESSOREQ.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '>' && code.charAt(sIdx+1) == '=') {
            pCode[pIdx++] = (byte) Types.Tokens.GREATEROREQ.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == '<') {
            pCode[pIdx++] = (byte) Types.Tokens.LESS.getValue();
            sIdx++;
            return true;
        }
        if (code.charAt(sIdx) == '>') {
            pCode[pIdx++] = (byte) Types.Tokens.GREATER.getValue();
            sIdx++;
            return true;
        }
        return false;
    }

    private boolean isLogicalOp() {
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}

        // Matches "or" and "and" by their letters alone, so a name beginning with those letters
        // would also match.
        if (code.charAt(sIdx) == 'o' && code.charAt(sIdx+1) == 'r') {
            pCode[pIdx++] = (byte) Types.Tokens.LOGICALOR.getValue();
            sIdx+=2;
            return true;
        }
        if (code.charAt(sIdx) == 'a' && code.charAt(sIdx+1) == 'n' && code.charAt(sIdx+2) == 'd') {
            pCode[pIdx++] = (byte) Types.Tokens.LOGICALAND.getValue();
            sIdx+=3;
            return true;
        }
        return false;
    }

    /**
     * Looks ahead without consuming input: sIdx is restored whether or not a match is found. True
     * only for a known STRING symbol followed directly by '['.
     */
    private boolean IsStringVarn()
    {
        int x = sIdx;
        String var = GetKeyWord();
        char c = code.charAt(sIdx);
        sIdx = x;
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}
        if (symbol.Exists(Types.SymTypes.STRING, var) && c == '[') {
            return true;
        }
        return false;
    }

    /**
     * Writes the TCPIP token and then either a literal-string subcommand or a string-variable
     * subcommand, depending on whether a quote follows.
     */
    private void InsertTCPIPStrVar(Types.SubCmds strCmd, Types.SubCmds varCmd) {
        pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
        skipWhite();

        if (code.charAt(sIdx) == '"') {
            pStartCode[pStartIdx++] = (byte) strCmd.getValue();
            InsertStartString();
        } else {
            pStartCode[pStartIdx++] = (byte) varCmd.getValue();
            GetStartStringVar();
        }
    }

    /**
     * Copies printable ASCII (0x20 to 0x7E, except '"') into pStartCode and ends it with a 0 byte.
     * Returns false if either quote is missing.
     */
    private boolean InsertStartString() {
        if (!CheckChar('"')) {return false;}
        while (IsPasswordChar(code.charAt(sIdx)))
            pStartCode[pStartIdx++] = (byte) code.charAt(sIdx++);
        if (!CheckChar('"')) {return false;}
        pStartCode[pStartIdx++] = 0;
        return true;
    }

    private boolean IsPasswordChar(char c) {
        if (c == '"') {return false;}
        if (c < 0x20) {return false;}
        return !(c > 0x7E);
    }

    private void GetStartStringVar() {
        StringBuilder sb = new StringBuilder();
        long addr;
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}

        while (IsTextChar(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
        }

        if (symbol.Exists(Types.SymTypes.STRING, sb.toString())) {
            addr = symbol.GetVal(Types.SymTypes.STRING, sb.toString());
            pStartCode[pStartIdx++] = (byte) Types.Tokens.STRING.getValue();
            pStartCode[pStartIdx++] = (byte) (addr >> 16);
            pStartCode[pStartIdx++] = (byte) (addr >> 8);
            pStartCode[pStartIdx++] = (byte) (addr & 0x0ffL);
        } else {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
        }
    }

    /**
     * Same as InsertStartString, but passwordLen counts the bytes written, including the 0
     * terminator. For example, "abc" gives passwordLen 4.
     */
    private boolean InsertPasswordString() {
        passwordLen = 0;
        if (!CheckChar('"')) {return false;}
        while (IsPasswordChar(code.charAt(sIdx))) {
            pStartCode[pStartIdx++] = (byte) code.charAt(sIdx++);
            passwordLen++;
        }
        if (!CheckChar('"')) {return false;}
        pStartCode[pStartIdx++] = 0;
        passwordLen++;
        return true;
    }

    /**
     * A leading digit selects a 16-bit literal. Otherwise the name must be a scalar int32
     * variable, and its 16-bit address is emitted. The PARAMVAR byte is written before the name is
     * checked, so it stays in the stream even on error. An unknown symbol sets ERROR but still
     * returns true.
     */
    private boolean InsertStartNumVarParam() {
        StringBuilder sb;
        long addr;
        long size;
        long x;

        skipWhite();
        if (Character.isDigit(code.charAt(sIdx))) {
            pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMLIT.getValue();
            x = GetConst();
            // Only the low 16 bits of the constant are kept. For example, 70000 (0x11170) is
            // written as 0x11 0x70.
            pStartCode[pStartIdx++] = (byte) (x >> 8);
            pStartCode[pStartIdx++] = (byte) (x & 0x0ffL);
        } else {
            sb = new StringBuilder();
            if (this.errlvl != Types.ErrLevels.NONE) {return false;}
            pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMVAR.getValue();
            while (IsTextChar(code.charAt(sIdx)))
                sb.append(code.charAt(sIdx++));
            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Parameter must be single variable, not an array.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    this.errlvl = Types.ErrLevels.ERROR;
                    return false;
                }
                if (size != 4) {
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Parameter must be an int32 type.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    this.errlvl = Types.ErrLevels.ERROR;
                    return false;
                }
                pStartCode[pStartIdx++] = (byte) (addr >> 8);
                pStartCode[pStartIdx++] = (byte) (addr & 0x0ffL);
            } else {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
            }
        }
        return true;
    }

    /**
     * Accepts only a non-array variable of size 4 and emits its address as 2 bytes. The size is
     * checked before the dimensions.
     */
    private void GetStartVarAddr() {
        StringBuilder sb = new StringBuilder();
        long addr;
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
        while (IsTextChar(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
        }
        if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
            if (symbol.GetSize(Types.SymTypes.VAR, sb.toString()) != 4) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
            if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) != 0) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
            addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
            pStartCode[pStartIdx++] = (byte) (addr >> 8);
            pStartCode[pStartIdx++] = (byte) (addr & 0x0ffL);
        } else {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
        }
    }

    /**
     * Defines a named constant. The symbol is added only in pass 1, but the Varmap line is written
     * on every pass. The duplicate check looks only at VAR symbols, not at existing CONSTs.
     */
    private void GenConst() {
        String var;
        long x;
        var = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
        skipWhite();
        x = GetConst();
        if (symbol.pass == 1) {
            if (symbol.Exists(Types.SymTypes.VAR, var)) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, var), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
            symbol.Add(new SymbolEntry(Types.SymTypes.CONST, var, x));
        }
        // Varmap line format: the value as at least 4 hex digits, three spaces, then the name. For
        // example, 255 and "MAX" give "00FF   MAX".
        Varmap.append(String.format("%04X   %s\n", x, var));
    }
}
