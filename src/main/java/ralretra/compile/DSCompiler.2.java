package ralretra.compile;

import ralretra.io.Module;

/**
 * Compiles module source into two byte streams: pStartCode holds the startup records (threads,
 * strings, ports, network settings) and pCode holds the run-time program. Symbols are added only
 * when symbol.pass == 1, so a second pass can resolve forward labels while emitting the same bytes
 * at the same offsets.
 */
public class DSCompiler extends CompilerBase {

    private final String code;
    private final StringBuilder Varmap = new StringBuilder();
	/**
	 * These indexes are static, so every DSCompiler instance shares them. They must be reset
	 * before each compile pass, or addresses from an earlier pass carry over.
	 */
	static int pIdx;								// program code index
	static int EEVarIdx;							// address of current eemem variable
	static int FLVarIdx;							// address of current flash variable
	static int RamIdx;								// address of current ram variable
	private final byte[] pStartCode;				// startup program code (threads, ports, strings etc).
	private final byte[] pCode;
	long lineCnt;
	int sIdx;                               // index into module code
	int pStartIdx;									// index into startup code
	int tIdx;                               // current thread index
	int stIdx;                              // keyword stack index
	private final byte module_id = (byte) Module.getId();
	private Types.ErrLevels errlvl;



    /**
     * Reads one keyword and emits its code, returning the token that the caller and the recursive
     * "if" path use to tell what was compiled. On a syntax error it sets errlvl and usually
     * returns ZILCH. Callers must check errlvl, because some branches return their normal token
     * even after an error.
     */
    private Types.Tokens doCmd() {
        String key = GetKeyWord();

        // A failed GetKeyWord (error or end of input) stops here, before any bytes are emitted.
        if(errlvl != Types.ErrLevels.NONE)
            return Types.Tokens.ZILCH;

        switch(key) {
            case "assert" -> {
                doAssert();
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.ZILCH;
                else
                    return Types.Tokens.ASSERT;
            }
            case "flint8" -> {
                return GenVar(2, 1);
            }
            case "eeint8" -> {
                return GenVar(0, 1);
            }
            case "int8" -> {
                return GenVar(1, 1);
            }
            case "eeint16" -> {
                return GenVar(0, 2);
            }
            case "flint16" -> {
                return GenVar(2, 2);
            }
            case "int16" -> {
                return GenVar(1, 2);
            }
            case "flint32" -> {
                return GenVar(2, 4);
            }
            // "var" and "int32" are aliases: both are 4-byte RAM variables.
            case "var", "int32" -> {
                return GenVar(1, 4);
            }
            case "eeint32", "eevar" -> {
                return GenVar(0, 4);
            }
            // All three string kinds share one path. Only the base index and the region limit
            // differ, and at the end the advanced index is written back to the matching region
            // counter.
            case "flstring", "eestring", "string" -> {
                int MemIdx;
                int memSize;
                String str = GetKeyWord();
                switch (key) {
                    case "eestring" -> {
                        MemIdx = EEVarIdx;
                        // The limit is compared against MemIdx after the string is added. The
                        // limit is therefore the end address of the region, not the number of
                        // bytes left.
                        memSize = 512;
                    }
                    case "flstring" -> {
                        MemIdx = FLVarIdx;
                        memSize = 16896;
                    }
                    default -> {
                        MemIdx = RamIdx;
                        memSize = 65536;
                    }
                }
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.ZILCH;

                // Read the size before the symbol is added so that the recorded symbol size
                // includes the minimum clamp below.
                long size = GetSubscript();

                // A missing or tiny subscript still reserves 2 characters. For example, "string s"
                // and "string s[1]" both reserve size 2, which takes 6 bytes with the 4-byte
                // overhead.
                if (size < 2) size = 2; // minimum string size of 2 chars

                // Strings are registered only in pass 1. In pass 2 the same MemIdx is recomputed
                // from the same sequence of declarations, so the symbol value and the emitted
                // address agree.
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.STRING, str)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Duplicate Symbol - %s",
                                        lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.ZILCH;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.STRING, str, MemIdx, size));
                }
                // The varmap line is appended on every pass that reaches here, not only pass 1.
                Varmap.append(String.format("%04X   %s\n", MemIdx, str));
                // CREATESTRING record: token, 24-bit big-endian address, then 16-bit big-endian
                // size. For example, address 0x000120 with size 20 emits 00 01 20 00 14 after the
                // token. Sizes above 65535 lose their upper bits here.
                pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATESTRING.getValue();
                pStartCode[pStartIdx++] = (byte) (MemIdx >> 16);
                pStartCode[pStartIdx++] = (byte) (MemIdx >> 8);
                pStartCode[pStartIdx++] = (byte) (MemIdx & 0xFF);
                pStartCode[pStartIdx++] = (byte) (size >> 8);
                pStartCode[pStartIdx++] = (byte) (size & 0xFF);
                // Each string takes its size plus 4 bytes. A 20-char string at 0x120 moves the
                // next free address to 0x138.
                MemIdx += (int) (size + 4);
                // The allocation is recorded and emitted before this check, so an overflow still
                // leaves the record in pStartCode and only sets the error level.
                if (MemIdx > memSize) {
                    // For flash strings, 512 is taken off both the required and available figures
                    // before they are reported.
                    if ("flstring".equals(key)) {
                        MemIdx -= 512;
                        memSize -= 512;
                    }
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available",
                                    lineCnt, MemIdx, memSize), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                }
                // The advanced index is stored back only in the counter for this region. The other
                // two regions are unaffected.
                if ("string".equals(key)) RamIdx = MemIdx;
                else
                if ("eestring".equals(key)) EEVarIdx = MemIdx;
                else
                    FLVarIdx = MemIdx;
                return Types.Tokens.CREATESTRING;
            }
            // A thread declaration emits a fixed 12-byte CREATETHREAD record into startup code.
            // The thread number is tIdx, which counts up in declaration order.
            case "thread" -> {
                byte Ttype;
                long Tstartidx;
                long Ttmrreload;
                long Tpinnum;
                byte Tstatus;

                // creates a thread
                Tstatus = (byte) Types.ThreadStatus.STOPPED.getValue();
                Ttype = 0;
                Ttmrreload = 0;
                Tpinnum = 0;
                Tstartidx = GetLabel();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // Labels only have final addresses in pass 2, so the label is tagged as belonging
                // to thread tIdx only then.
                if (symbol.pass == 2)
                    symbol.SetToThread(Types.SymTypes.LABEL, Tstartidx, tIdx);
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                // The first character picks the trigger kind. A digit means a timer reload
                // constant. Otherwise an optional '!' (pin low) or '^' (pin toggle) prefix comes
                // before a keyword or variable name, and pin high is the default.
                if (Character.isDigit(code.charAt(sIdx))) {
                    // its a simple timer event
                    Ttype = (byte) Types.ThreadType.TIMER.getValue();
                    Ttmrreload = GetConst();
                } else {
                    // pin level, const, tcpip, input or variable event
                    Ttype = (byte) Types.ThreadType.PINHIGH.getValue();
                    if (code.charAt(sIdx) == '!') {
                        sIdx++;
                        Ttype = (byte) Types.ThreadType.PINLOW.getValue();
                    } else {
                        if (code.charAt(sIdx) == '^') {
                            sIdx++;
                            Ttype = (byte) Types.ThreadType.PINTOG.getValue();
                        }
                    }
                    String str = GetKeyWord();
                    switch (str) {
                        // "const" and "tcpip" override any '!' or '^' prefix already read, because
                        // Ttype is simply reassigned.
                        case "const" -> Ttype = (byte) Types.ThreadType.CONST.getValue();
                        case "tcpip" -> Ttype = (byte) Types.ThreadType.TCPIP.getValue();
                        // "input" keeps the pin-level type chosen from the prefix and only
                        // supplies the pin number.
                        case "input" -> Tpinnum = GetConst();
                        default -> {

                            if (symbol.Exists(Types.SymTypes.VAR, str)) {
                                if (symbol.GetDims(Types.SymTypes.VAR, str) == 0) {
                                    // For a variable trigger, the fields are reused: Tpinnum
                                    // carries the variable's byte size and Ttmrreload carries its
                                    // address.
                                    Ttype = (byte) Types.ThreadType.VAR.getValue();
                                    Tpinnum = symbol.GetSize(Types.SymTypes.VAR, str);
                                    Ttmrreload = symbol.GetVal(Types.SymTypes.VAR, str);
                                } else {
                                    // Symbol is an array var
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("Line %d, Error - cannot use array var as thread event trigger - %s",
                                                    lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.ZILCH; // error
                                }
                            } else {
                                // Symbol does not exist. Can't event on unknown thing
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("Line %d, Error - unknown thread event trigger - %s",
                                                lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                                return Types.Tokens.ZILCH;
                            }
                        }
                    }
                }
                // Record layout: token, thread index (2 bytes), type, status, start label (2
                // bytes), reload or variable address (4 bytes big-endian), pin number or variable
                // size (1 byte). Every thread starts STOPPED.
                pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATETHREAD.getValue();
                pStartCode[pStartIdx++] = (byte) (tIdx >> 8);
                pStartCode[pStartIdx++] = (byte) (tIdx & 0xFF);
                pStartCode[pStartIdx++] = Ttype;
                pStartCode[pStartIdx++] = Tstatus;
                pStartCode[pStartIdx++] = (byte) (Tstartidx >> 8);
                pStartCode[pStartIdx++] = (byte) (Tstartidx & 0xFF);
                pStartCode[pStartIdx++] = (byte) (Ttmrreload >> 24);
                pStartCode[pStartIdx++] = (byte) (Ttmrreload >> 16);
                pStartCode[pStartIdx++] = (byte) (Ttmrreload >> 8);
                pStartCode[pStartIdx++] = (byte) (Ttmrreload & 0xFF);
                // Only the low byte of Tpinnum is stored, so pin numbers above 255 wrap.
                pStartCode[pStartIdx++] = (byte) Tpinnum;
                tIdx++;
                return Types.Tokens.THREAD;
            }
            case "threadstart" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSTART.getValue();
                // The THREADSTART token is written before the thread name is resolved, so it is
                // emitted even if resolution fails.
                long idx = GetThread();
                pCode[pIdx++] = (byte) (idx >> 8);
                pCode[pIdx++] = (byte) (idx & 0xFF);
                return Types.Tokens.THREADSTART;
            }
            case "threadsleep" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSLEEP.getValue();
                // The sleep duration is whatever expression follows. doEval emits it directly
                // after the token.
                doEval();
                return Types.Tokens.THREADSLEEP;
            }
            case "threadsuspend" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSUSPEND.getValue();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                return Types.Tokens.THREADSUSPEND;
            }
            case "goto" -> {
                // Resolve the target before emitting anything, so a bad label leaves pCode
                // unchanged.
                long addr = GetLabelThread();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);
                return Types.Tokens.GOTO;
            }
            case "gosub" -> {
                long addr = GetLabelThread();

                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // Values above 65535 from GetLabelThread are rejected for gosub. Only 16-bit label
                // addresses are accepted as call targets.
                if (addr > 65535) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - Thread name cannot be target of a gosub call.",
                                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                pCode[pIdx++] = (byte) Types.Tokens.GOSUB.getValue();
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);
                return Types.Tokens.GOSUB;
            }
            case "return" -> {
                pCode[pIdx++] = (byte) Types.Tokens.RETURN.getValue();
                return Types.Tokens.RETURN;
            }
            case "for" -> {
                // The position is saved before doAssign so the first byte of the assignment it
                // emits can be overwritten with FOR afterwards. The loop opcode and the counter
                // initialisation then share one instruction.
                final long addr = pIdx;
                String str = GetKeyWord();
                // The counter must be a 4-byte variable, because NEXT at run time updates it by
                // address.
                if (symbol.GetSize(Types.SymTypes.VAR, str) != 4) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - 'for' must use an int32 as loop counter.",
                                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // store the key info then process it
                stack[++stIdx].Vaddr = symbol.GetVal(Types.SymTypes.VAR, str);
                stack[stIdx].token = Types.Tokens.FOR;
                stack[stIdx].lineCnt = lineCnt;
                doAssign(stack[stIdx].Vaddr, 4, 0);
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                pCode[(int) addr] = (byte) Types.Tokens.FOR.getValue();
                if ("to".equals(GetKeyWord())) {
                    stack[stIdx].Eaddr = pIdx;
                    doEval();
                }
                return Types.Tokens.FOR;
            }
            case "next" -> {
                // Only the innermost frame is checked, so a for loop cannot be closed across an
                // unclosed if, do or select.
                if (stack[stIdx].token != Types.Tokens.FOR) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - 'next' does not have matching 'for'.",
                                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // NEXT record: token, counter address (2 bytes), address of the limit expression
                // (2 bytes). The for frame is popped as the last byte is written.
                pCode[pIdx++] = (byte) Types.Tokens.NEXT.getValue();
                pCode[pIdx++] = (byte) (stack[stIdx].Vaddr >> 8);   // variable address
                pCode[pIdx++] = (byte) (stack[stIdx].Vaddr);
                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);   // jump address
                pCode[pIdx++] = (byte) (stack[stIdx--].Eaddr);
                return Types.Tokens.NEXT;
            }
            // The IF token is followed by a 2-byte placeholder (saved in Eaddr) for the
            // false-branch jump. It is filled in later by else, elseif or endif, or below for a
            // one-line if.
            case "if" -> {
                pCode[pIdx++] = (byte) Types.Tokens.IF.getValue();
                stack[++stIdx].token = Types.Tokens.IF;
                stack[stIdx].lineCnt = lineCnt;
                stack[stIdx].Eaddr = pIdx;
                pIdx += 2;
                doCompare();
                {
                    // The statement after the condition is compiled by a recursive call. If it is
                    // not "then", the if is a single statement and its placeholder is patched
                    // straight away to the address just past that statement.
                    Types.Tokens temp = doCmd();
                    if (temp != Types.Tokens.THEN) {
                        // single statement if
                        // write addr of next line to if expression to skip this single command
                        pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                        stIdx--; // remove if entry from stack
                        return Types.Tokens.IF;
                    }
                }
                // A block if keeps its frame on the stack for elseif, else and endif.
                return Types.Tokens.THEN;
            }
            case "then" -> {
                return Types.Tokens.THEN;
            }
            case "elseif" -> {
                // Each elseif ends the preceding branch with a GOTO whose target is unknown yet.
                // Those GOTOs are chained: each one's operand (Vaddr) is patched to point at the
                // next GOTO, until endif patches the last one to the end. The chain therefore
                // leads from every branch end to endif.
                if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                    if (stack[stIdx].token == Types.Tokens.ELSEIF) { // write jump to next
                        pCode[(int) stack[stIdx].Vaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Vaddr] = (byte) (pIdx & 0xFF);
                    }
                    // Jump emitted at the end of the previous branch, with its operand left as a
                    // placeholder.
                    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                    stack[stIdx].Vaddr = pIdx;

                    pIdx += 2;
                    // The previous condition's false jump is patched to land just after that GOTO,
                    // which is where this elseif's test begins.
                    pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8);
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                    stack[stIdx].token = Types.Tokens.ELSEIF;
                    stack[stIdx].lineCnt = lineCnt;
                    // The new test gets its own IF-style placeholder for its false jump.
                    pCode[pIdx++] = (byte) Types.Tokens.ELSEIF.getValue();
                    stack[stIdx].Eaddr = pIdx;
                    pIdx += 2;
                    doCompare();
                    return Types.Tokens.ELSEIF;
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("Line %d, Error - 'elseif' does not follow 'then'. Possible use of single statement 'if'.",
                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }
            case "else" -> {
                // For if/elseif, else closes the previous branch the same way elseif does: chain
                // the branch-end GOTO, then point the pending false jump at the start of the else
                // body.
                if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                    if (stack[stIdx].token == Types.Tokens.ELSEIF) { // write jump to next
                        pCode[(int) stack[stIdx].Vaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Vaddr] = (byte) (pIdx & 0xFF);
                    }
                    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                    stack[stIdx].Vaddr = pIdx;
                    pIdx += 2;
                    pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8);
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                    // After this the frame has no pending false jump. endif only patches the GOTO
                    // chain.
                    stack[stIdx].token = Types.Tokens.ELSE;
                    stack[stIdx].lineCnt = lineCnt;
                    return Types.Tokens.ELSE;
                }
                // Inside a select, "else" acts as the default case. It ends the previous case with
                // a GOTO to the end-select label and points that case's skip link at the default
                // body.
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.CASE2)) {
                    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                    // The end-select label is added only when endselect is compiled. The address
                    // is therefore only meaningful on the pass after it has been recorded.
                    long addr = symbol.GetVal(Types.SymTypes.LABEL, stack[stIdx].str);   // get end select label
                    pCode[pIdx++] = (byte) (addr >> 8);
                    pCode[pIdx++] = (byte) (addr & 0xFF);
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);   // patch link to this point
                    pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                    stack[stIdx].token = Types.Tokens.CASEELSE;
                    stack[stIdx].lineCnt = lineCnt;
                    return Types.Tokens.ELSE;
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("Line %d, Error - 'else' does not follow 'then' or 'case'. Possible use of single statement 'if'.",
                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                return Types.Tokens.ZILCH;
            }
            case "endif" -> {
                // endif resolves whatever is still pending: the GOTO chain for else or elseif
                // frames, and the false jump for if or elseif frames. Both land on the current
                // address.
                if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF) || (stack[stIdx].token == Types.Tokens.ELSE)) {
                    if ((stack[stIdx].token == Types.Tokens.ELSE) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                        pCode[(int) stack[stIdx].Vaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Vaddr] = (byte) (pIdx & 0xFF);
                    }
                    if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                        pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8); // set return address of iffalse
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                    }
                    // If the innermost frame is not an if, elseif or else, nothing is patched or
                    // popped and no error is reported.
                    stIdx--;
                }
                // endif returns the ELSE token, not an endif token.
                return Types.Tokens.ELSE;
            }
            case "select" -> {
                // A string variable that is not a numeric string variable selects the string form
                // (SELECT2/CASE2). Anything else is compiled as a numeric expression.
                if (IsStringVar() && !IsStringVarn()) {
                    pCode[pIdx++] = (byte) Types.Tokens.SELECT2.getValue();
                    stack[++stIdx].token = Types.Tokens.SELECT2;
                    stack[stIdx].lineCnt = lineCnt;
                    // The end label name is built from the source line number. Each select needs
                    // its own line to get a distinct label.
                    stack[stIdx].str = String.format("__select%d", lineCnt);
                    GetStringVar(false);
                } else {
                    pCode[pIdx++] = (byte) Types.Tokens.SELECT.getValue();
                    stack[++stIdx].token = Types.Tokens.SELECT;
                    stack[stIdx].lineCnt = lineCnt;
                    stack[stIdx].str = String.format("__select%d", lineCnt);
                    doEval();
                }
                return Types.Tokens.SELECT;
            }
            case "case" -> {
                // A numeric case record is: CASE token, 2-byte skip link, then either IS, a
                // comparator and an expression, or an expression with an optional TO and an
                // upper-bound expression.
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.SELECT)) {
                    // Every case after the first first closes the previous case: a GOTO to
                    // end-select, then the previous case's skip link is patched to point here.
                    if (stack[stIdx].token == Types.Tokens.CASE) { // write jump to next
                        pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                        long addr = symbol.GetVal(Types.SymTypes.LABEL, stack[stIdx].str);   // get end select label
                        pCode[pIdx++] = (byte) (addr >> 8);
                        pCode[pIdx++] = (byte) (addr & 0xFF);
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);   // patch link to this point
                        pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                    }
                    pCode[pIdx++] = (byte) Types.Tokens.CASE.getValue();
                    stack[stIdx].token = Types.Tokens.CASE;
                    stack[stIdx].lineCnt = lineCnt;
                    stack[stIdx].Eaddr = pIdx;

                    // The skip link starts at zero and is patched by the next case, else or
                    // endselect.
                    pCode[pIdx++] = 0;
                    pCode[pIdx++] = 0;
                    // CheckKeyWord consumes input, so the source index is saved to rewind when the
                    // word is not "is" or "to".
                    long addr = sIdx;
                    String str = CheckKeyWord();
                    if ("is".equals(str)) {
                        pCode[pIdx++] = (byte) Types.Tokens.IS.getValue();
                        if (!doComparator()) {
                            // Expected comparator
                            listener.compilerStatusUpdate(new CompilerMessage(
                                    String.format("Line %d, Error - Compare operator expected",
                                            lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                            errlvl = Types.ErrLevels.ERROR;
                            return Types.Tokens.ZILCH;
                        }
                        doEval();
                    } else {
                        sIdx = (int) addr;
                        doEval();
                        addr = sIdx;
                        str = CheckKeyWord();
                        if ("to".equals(str)) { // optional to
                            pCode[pIdx++] = (byte) Types.Tokens.TO.getValue();
                            doEval();
                        } else sIdx = (int) addr;
                    }
                } else if ((stack[stIdx].token == Types.Tokens.CASE2) || (stack[stIdx].token == Types.Tokens.SELECT2)) {
                    if (stack[stIdx].token == Types.Tokens.CASE2) { // write jump to next
                        pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                        long addr = symbol.GetVal(Types.SymTypes.LABEL, stack[stIdx].str);   // get end select label
                        pCode[pIdx++] = (byte) (addr >> 8);
                        pCode[pIdx++] = (byte) (addr & 0xFF);
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);   // patch link to this point
                        pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                    }
                    pCode[pIdx++] = (byte) Types.Tokens.CASE2.getValue();
                    stack[stIdx].token = Types.Tokens.CASE2;
                    stack[stIdx].lineCnt = lineCnt;
                    stack[stIdx].Eaddr = pIdx;

                    pCode[pIdx++] = 0;
                    pCode[pIdx++] = 0;
                    long addr = sIdx;
                    skipWhite();
                    // A string case takes only a quoted literal, emitted as LITSTR followed by the
                    // bytes and a 0 terminator. At most 256 characters are copied, and each char
                    // is cast to one byte.
                    if (code.charAt(sIdx) == '"') {
                        int i = 0;
                        int j = 256;
                        addr += 1;
                        sIdx++;
                        pCode[pIdx++] = (byte) Types.Tokens.LITSTR.getValue();
                        do {
                            pCode[pIdx++] = (byte) code.charAt(sIdx++);
                            i++;
                        } while ((code.charAt(sIdx) != '"') && (i < j));
                        pCode[pIdx++] = 0;
                        // Hitting the 256 limit means no closing quote was found within range,
                        // which is reported as an overflow.
                        if (i == j) {
                            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - String overflow", lineCnt),
                                    lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                            errlvl = Types.ErrLevels.ERROR;
                            return Types.Tokens.ZILCH;
                        }
                        // Skip the closing quote.
                        sIdx++;
                    } else {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Literal string expected", lineCnt),
                                lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                    }
                } else {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - 'case' without 'select'", lineCnt),
                            lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                }
                // Errors in this branch still return CASE. Callers must rely on errlvl.
                return Types.Tokens.CASE;
            }
            case "endselect" -> {
                // The last case's skip link is pointed at the ENDSELECT opcode, so a value that
                // matches no case falls through to the end.
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.CASE2)) {
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);
                    pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                }
                // The label is recorded at the ENDSELECT opcode, so case-end GOTOs land on it.
                // This add is not guarded by pass == 1 and runs on every pass. It pops the frame
                // whatever its token, even if no select is open.
                symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, stack[stIdx--].str, pIdx));
                pCode[pIdx++] = (byte) Types.Tokens.ENDSELECT.getValue();
                return Types.Tokens.ENDSELECT;
            }
            case "do" -> {
                skipWhite();
                // At end of input the DO token is returned without pushing a frame.
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.DO;

                // The position is saved so a word that is not "while" or "until" can be pushed
                // back as the loop body's first statement.
                long addr = sIdx;
                String str = GetKeyWord();
                switch (str) {
                    case "while" -> {
                        stack[++stIdx].Eaddr = pIdx;
                        stack[stIdx].token = Types.Tokens.DOWHILE;
                        stack[stIdx].lineCnt = lineCnt;
                        // The DOWHILE and DOUNTIL records are token, 2-byte exit placeholder, then
                        // the condition. The placeholder is patched by "loop" to the address after
                        // the loop.
                        pCode[pIdx++] = (byte) Types.Tokens.DOWHILE.getValue();
                        pCode[pIdx++] = 0;
                        pCode[pIdx++] = 0;
                        doCompare();
                    }
                    case "until" -> {
                        stack[++stIdx].Eaddr = pIdx;
                        stack[stIdx].token = Types.Tokens.DOUNTIL;
                        stack[stIdx].lineCnt = lineCnt;
                        pCode[pIdx++] = (byte) Types.Tokens.DOUNTIL.getValue();
                        pCode[pIdx++] = 0;
                        pCode[pIdx++] = 0;
                        doCompare();
                    }
                    default -> {
                        sIdx = (int) addr;
                        stack[++stIdx].token = Types.Tokens.DO;
                        stack[stIdx].lineCnt = lineCnt;
                        // A plain do emits nothing. It only records where the body starts, for the
                        // closing jump.
                        stack[stIdx].Eaddr = pIdx; //loop address
                    }
                }
                return stack[stIdx].token;
            }
            case "loop" -> {
                if ((stack[stIdx].token == Types.Tokens.DO) || (stack[stIdx].token == Types.Tokens.DOWHILE) || (stack[stIdx].token == Types.Tokens.DOUNTIL)) {
                    skipWhite();
                    if (errlvl == Types.ErrLevels.ERROR)
                        return Types.Tokens.DO;
                    String str;
                    long addr = sIdx;
                    // At end of input a blank word sends control to the default branch, so a final
                    // "loop" with nothing after it still closes the loop.
                    if (errlvl == Types.ErrLevels.EOF)
                        str = " ";
                    else
                        str = GetKeyWord();
                    switch (str) {
                        case "while" -> {
                            // A trailing condition is allowed only on a plain do. LOOPWHILE or
                            // LOOPUNTIL carries the 2-byte body start, followed by the condition.
                            if (stack[stIdx].token == Types.Tokens.DO) {
                                addr = stack[stIdx].Eaddr; // original do loop back address
                                pCode[pIdx++] = (byte) Types.Tokens.LOOPWHILE.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr);
                                doCompare();
                                stIdx--;
                            } else { // cannot have conditions at both ends
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("Line %d, Error - Cannot have conditions both ends of the loop",
                                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                            }
                            return Types.Tokens.LOOP;
                        }
                        case "until" -> {
                            if (stack[stIdx].token == Types.Tokens.DO) {
                                addr = stack[stIdx].Eaddr; // original do loop back address
                                pCode[pIdx++] = (byte) Types.Tokens.LOOPUNTIL.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr);
                                doCompare();
                                stIdx--;
                            } else { // cannot have conditions at both ends
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("Line %d, Error - Cannot have conditions both ends of the loop",
                                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                            }
                            return Types.Tokens.LOOP;
                        }
                        default -> {
                            sIdx = (int) addr;
                            if ((stack[stIdx].token == Types.Tokens.DOWHILE) || (stack[stIdx].token == Types.Tokens.DOUNTIL)) {
                                // For a head-tested loop, jump back to the DOWHILE or DOUNTIL
                                // opcode so the test runs again. Then patch its exit placeholder
                                // (opcode address + 1 and + 2) to the current address, which is
                                // the first byte after the loop.
                                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr);
                                addr = stack[stIdx--].Eaddr; // DOWHILE/DOUNTIL address (while eval jump address)
                                pCode[(int) ++addr] = (byte) (pIdx >> 8);    // patch DOWHILE/DOUNTIL jump address
                                pCode[(int) ++addr] = (byte) (pIdx & 0xFF);  // to loop exit (skip loop)
                            } else {
                                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx--].Eaddr);
                            }
                            // After the pop this returns the token of the enclosing frame, not
                            // LOOP.
                            return stack[stIdx].token;
                        }
                    }
                }
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("Line %d, Error - 'loop' out of context",
                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                return Types.Tokens.LOOP;
            }
            // Port declarations only create a symbol holding the port number. No code is emitted
            // for them.
            case "analogport" -> {
                String name = GetKeyWord();
                long port = GetConst();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.ANALOGPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, name),
                                lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.ANALOGPORT;
                    } else symbol.Add(new SymbolEntry(Types.SymTypes.ANALOGPORT, name, port));
                }
                return Types.Tokens.ANALOGPORT;
            }
            case "digitalport" -> {
                String name = GetKeyWord();
                long port = GetConst();
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.DIGITALPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, name), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.DIGITALPORT;
                    } else
                        symbol.Add(new SymbolEntry(Types.SymTypes.DIGITALPORT, name, port));
                }
                return Types.Tokens.DIGITALPORT;
            }
            case "flexport" -> {
                String name;
                long port, size, mode, idx;

                // only if flexport model
                if ((module_id != (byte) Types.ModuleID.dS2824.getValue()) && (module_id != (byte) Types.ModuleID.dS378.getValue()) && (module_id != (byte) Types.ModuleID.tcp184.getValue()) &&
                        (module_id != 0)) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Flexport not available on this module", lineCnt), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.FLEXPORTINIT;
                }
                name = GetKeyWord();
                port = GetConst();
                // Ports 1 to 16 exist. Ports 1 to 8 take a mode (a variable or a constant), and
                // ports 9 to 16 always get a constant mode of 0.
                if ((port > 0) && (port < 17)) { // make sure port exists
                    // The FLEXPORTINIT record is token, port, then either INT8/INT16/INT32 with a
                    // 2-byte variable address, or NUM1 with a one-byte mode.
                    pStartCode[pStartIdx++] = (byte) Types.Tokens.FLEXPORTINIT.getValue();
                    pStartCode[pStartIdx++] = (byte) port;
                    if ((port > 0) && (port < 9)) {
                        // flexport mode
                        skipWhite();
                        // must be a register name, or a number
                        idx = sIdx;
                        String str = GetKeyWord();
                        if (symbol.Exists(Types.SymTypes.VAR, str)) {
                            size = symbol.GetSize(Types.SymTypes.VAR, str);
                            // is var - setup for 8, 16 or 32bit read
                            idx = symbol.GetVal(Types.SymTypes.VAR, str);
                            if (symbol.GetDims(Types.SymTypes.VAR, str) > 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s", lineCnt, name),
                                        lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                                return Types.Tokens.TCPIP;
                            }
                            // A variable whose size is not 1, 2 or 4 gets no type byte, only its
                            // address.
                            if (size == 1) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                            else {
                                if (size == 2) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                else {
                                    if (size == 4) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                }
                            }
                            pStartCode[pStartIdx++] = (byte) (idx >> 8);
                            pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                        } else {
                            // is const
                            sIdx = (int) idx;
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.NUM1.getValue();
                            mode = GetConst();
                            switch ((int) mode) {
                                // Only these mode numbers are accepted. Any other value is an
                                // error.
                                case 0, 1, 3, 4, 5, 7, 8 -> pStartCode[pStartIdx++] = (byte) (mode);
                                default -> {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("Line %d, Error - Unknown mode - %d", lineCnt, mode),
                                            lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.FLEXPORTINIT;
                                }
                            }
                        }
                    } else {
                        // ports 9 to 16 take no mode
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.NUM1.getValue();
                        pStartCode[pStartIdx++] = 0; // default
                    }
                    if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    // The symbol is added after the startup record has been emitted, and only in
                    // pass 1. A duplicate still leaves its record in pStartCode.
                    if (symbol.pass == 1) {
                        if (symbol.Exists(Types.SymTypes.FLEXPORT, name)) {
                            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, name),
                                    lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                            errlvl = Types.ErrLevels.ERROR;
                            return Types.Tokens.FLEXPORTINIT;
                        } else symbol.Add(new SymbolEntry(Types.SymTypes.FLEXPORT, name, port));
                    }
                    return Types.Tokens.FLEXPORTINIT;
                }
                // port does not exist
                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Port does not exist - %d", lineCnt, port),
                        lineCnt, CompileMessageType.MessageType.WARNING));
                errlvl = Types.ErrLevels.ERROR;
                return Types.Tokens.FLEXPORTINIT;
            }
            case "serialport" -> {
                String name;
                long port, RxFifoSize, TxFifoSize;

                while ((RamIdx & 3) > 0) RamIdx++; // word align
                name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.SERIALPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, name),
                                lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.SERIALINIT;
                    }
                    // The symbol value is the aligned RAM base of the port's buffer block.
                    // Assignments to the port later use that base.
                    symbol.Add(new SymbolEntry(Types.SymTypes.SERIALPORT, name, RamIdx)); // symbol name is used to access port, value is RAM index
                }
                port = GetConst(); // port
                RxFifoSize = GetConst(); // RxFifoSize
                TxFifoSize = GetConst(); // TxFifoSize
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // check if valid
                if ((port < 1) || (port > 3)) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Serial port out of range", lineCnt), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.SERIALINIT;
                }

                // Each FIFO gets one byte more than requested, with a minimum of 4. A request of
                // 63 gives 64, and a request of 0 gives 4.
                RxFifoSize += 1;
                TxFifoSize += 1;
                if (RxFifoSize < 4) RxFifoSize = 4; // minimum is 4
                if (TxFifoSize < 4) TxFifoSize = 4;
                Varmap.append(String.format("%04X   %s\n", RamIdx, name));
                // SERIALINIT record: token, 24-bit RAM base, port, 24-bit RX size, 24-bit TX size,
                // all big-endian.
                pStartCode[pStartIdx++] = (byte) Types.Tokens.SERIALINIT.getValue();
                pStartCode[pStartIdx++] = (byte) (RamIdx >> 16);
                pStartCode[pStartIdx++] = (byte) (RamIdx >> 8);
                pStartCode[pStartIdx++] = (byte) (RamIdx & 0xFF);
                pStartCode[pStartIdx++] = (byte) port;
                pStartCode[pStartIdx++] = (byte) (RxFifoSize >> 16);
                pStartCode[pStartIdx++] = (byte) (RxFifoSize >> 8);
                pStartCode[pStartIdx++] = (byte) (RxFifoSize & 0xFF);
                pStartCode[pStartIdx++] = (byte) (TxFifoSize >> 16);
                pStartCode[pStartIdx++] = (byte) (TxFifoSize >> 8);
                pStartCode[pStartIdx++] = (byte) (TxFifoSize & 0xFF);
                // calculate size in RAM memory
                RamIdx += RxFifoSize + TxFifoSize + 44;
                // Unlike strings, the serial check always uses the RAM limit of 65536.
                if (RamIdx > 65536) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available",
                                    lineCnt, RamIdx, 65536), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                }
                return Types.Tokens.SERIALINIT;
            }
            case "tcpip" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH; // expected '.'
                str = GetKeyWord();
                long idx;
                switch (str) {
                    case "hostname" -> InsertTCPIPStrVar(Types.SubCmds.HOSTNAMESTR, Types.SubCmds.HOSTNAMEVAR);
                    case "ip" -> InsertTCPIPStrVar(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                    case "mask" -> InsertTCPIPStrVar(Types.SubCmds.MASKSTR, Types.SubCmds.MASKVAR);
                    case "gateway" -> InsertTCPIPStrVar(Types.SubCmds.GATEWAYSTR, Types.SubCmds.GATEWAYVAR);
                    case "dns", "dns1" -> InsertTCPIPStrVar(Types.SubCmds.DNS1STR, Types.SubCmds.DNS1VAR);
                    case "dns2" -> InsertTCPIPStrVar(Types.SubCmds.DNS2STR, Types.SubCmds.DNS2VAR);
                    case "port" -> {
                        skipWhite();
                        // A leading digit means a literal port, stored as 2 bytes. Otherwise the
                        // name is read character by character, and the variable is encoded as a
                        // type byte plus a 2-byte address.
                        if (Character.isDigit(code.charAt(sIdx))) {
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.TCPPORTSTR.getValue();
                            long port = GetConst();
                            pStartCode[pStartIdx++] = (byte) (port >> 8);
                            pStartCode[pStartIdx++] = (byte) (port & 0xFF);
                        } else {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            // The TCPIP token is written only after this check, so an earlier
                            // error emits nothing for a variable port.
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.TCPPORTVAR.getValue();
                            while (IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                                long size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                                idx = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s", lineCnt, str),
                                            lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.TCPIP;
                                }
                                if (size == 1) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                                else {
                                    if (size == 2) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                    else {
                                        if (size == 4) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                    }
                                }
                                pStartCode[pStartIdx++] = (byte) (idx >> 8);
                                pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                            } else {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("Line %d, Error - Unknown Symbol - %s",
                                                lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    case "dhcp" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        skipWhite();
                        if (IsNumericVar()) {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.DHCPVAR.getValue();
                            while (IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            // An unknown variable name here leaves the DHCPVAR subcommand with no
                            // operand and reports no error.
                            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                                long size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                                idx = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(
                                            String.format("Line %d, Error - Must be single variable, not an array - %s",
                                                    lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.TCPIP;
                                }
                                if (size == 1) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                                else {
                                    if (size == 2) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                    else {
                                        if (size == 4) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                    }
                                }
                                pStartCode[pStartIdx++] = (byte) (idx >> 8);
                                pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                            }
                        } else {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.DHCPCONST.getValue();
                            long port = GetConst();
                            // Any nonzero constant is stored as 1, so the flag byte is always 0 or
                            // 1.
                            if (port != 0L) port = 1L;
                            pStartCode[pStartIdx++] = (byte) port;
                        }
                    }
                    case "Read" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!CheckChar('(')) return Types.Tokens.TCPIP;
                        // The subcommand byte is written after GetStringVar, at the position saved
                        // before it. This overwrites the first byte that GetStringVar emitted.
                        // Keep the save, the call and the overwrite in this order.
                        idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        pCode[(int) idx] = (byte) Types.SubCmds.TCPREAD.getValue();
                        if (!CheckChar(',')) return Types.Tokens.TCPIP;
                        GetVarAddr();
                        CheckChar(')');
                    }
                    case "Write" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!CheckChar('(')) return Types.Tokens.TCPIP;
                        idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        pCode[(int) idx] = (byte) Types.SubCmds.TCPWRITE.getValue();
                        if (!CheckChar(',')) return Types.Tokens.TCPIP;
                        doEval();
                        CheckChar(')');
                    }
                    case "ReadMacAddr" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!CheckChar('(')) return Types.Tokens.TCPIP;
                        idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        pCode[(int) idx] = (byte) Types.SubCmds.TCPREADMAC.getValue();
                        CheckChar(')');
                    }
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Unknown tcpip parameter - %s",
                                        lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }
            case "html" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH; // expected '.'
                str = GetKeyWord();
                long idx;
                switch (str) {
                    case "password" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.HTTP.getValue();
                        skipWhite();
                        // A quoted password is stored literally. Anything else is taken as a
                        // string variable reference in startup code.
                        if (code.charAt(sIdx) == '"') {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPASSWORD.getValue();
                            InsertPasswordString();
                        } else {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPASSVAR.getValue();
                            GetStartStringVar();
                        }
                    }
                    case "port" -> {
                        skipWhite();
                        if (Character.isDigit(code.charAt(sIdx))) {
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.HTTP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPORT.getValue();
                            long port = GetConst();
                            pStartCode[pStartIdx++] = (byte) (port >> 8);
                            pStartCode[pStartIdx++] = (byte) (port & 0xFF);
                        } else {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE)
                                return Types.Tokens.HTTP;
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.HTTP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPORTVAR.getValue();
                            while (IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                                long size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                                idx = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s", lineCnt, str),
                                            lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.HTTP;
                                }
                                if (size == 1) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                                else {
                                    if (size == 2) pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                    else {
                                        if (size == 4)
                                            pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                    }
                                }
                                pStartCode[pStartIdx++] = (byte) (idx >> 8);
                                pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                            } else {
                                listener.compilerStatusUpdate(new CompilerMessage(
                                        String.format("Line %d, Error - Unknown Symbol - %s",
                                                lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                errlvl = Types.ErrLevels.ERROR;
                            }
                        }
                    }
                    case "setup" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.HTTP.getValue();
                        skipWhite();
                        if (IsNumericVar()) {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.HTTP;
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPSETVAR.getValue();
                            while (IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                                long size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                                idx = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s",
                                            lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.TCPIP;
                                }
                                // A size other than 1, 2 or 4 emits no type byte before the
                                // address.
                                switch ((int) size) {
                                    case 1 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                                    case 2 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                    case 4 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                }
                                pStartCode[pStartIdx++] = (byte) (idx >> 8);
                                pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                            }
                        } else {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPSETUP.getValue();
                            long port = GetConst();
                            // Normalised to 0 or 1, the same as dhcp.
                            if (port != 0L) port = 1L;
                            pStartCode[pStartIdx++] = (byte) port;
                        }
                    }
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Unknown http parameter - %s",
                                        lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                    }
                }
                // html statements return the TCPIP token.
                return Types.Tokens.TCPIP;
            }
            case "clientport" -> {
                String name;

                name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.CLIENTPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.CLIENTPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Duplicate Symbol - %s",
                                        lineCnt, name), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.CLIENTPORT;
                    }
                    // The symbol value is this port's offset in startup code, which is where its
                    // CLIENTPORT record starts. Port operations find their settings through it.
                    symbol.Add(new SymbolEntry(Types.SymTypes.CLIENTPORT, name, pStartIdx)); // symbol name is used to access port, value is startup Program Index
                }
                pStartCode[pStartIdx++] = (byte) Types.Tokens.CLIENTPORT.getValue();
                // OK lets get the semantics and build the code
                skipWhite();
                // The first parameter is either a literal string (PARAMLIT) or a string variable
                // (PARAMVAR).
                if (code.charAt(sIdx) == '"') {
                    // literal string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    if (!InsertStartString())
                        return Types.Tokens.CLIENTPORT;
                } else {
                    // var string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    GetStartStringVar();
                    if (errlvl != Types.ErrLevels.NONE)
                        return Types.Tokens.CLIENTPORT;
                }
                // A second numeric parameter is read only if the first call returns true.
                if (InsertStartNumVarParam())
                    InsertStartNumVarParam();
                return Types.Tokens.CLIENTPORT;
            }
            case "easymail" -> {
                String name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.EASYMAIL;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.EASYMAIL, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Duplicate Symbol - %s",
                                        lineCnt, name), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.EASYMAIL;
                    }
                    // As with clientport, the symbol records the startup-code offset of this
                    // record.
                    symbol.Add(new SymbolEntry(Types.SymTypes.EASYMAIL, name, pStartIdx)); // symbol name is used to access port, value is StartUp Program Index
                }
                pStartCode[pStartIdx++] = (byte) Types.Tokens.EASYMAIL.getValue();
                skipWhite();
                if (code.charAt(sIdx) == '"') {
                    // literal string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.EASYMAILTOSTR.getValue();
                    InsertStartString();
                } else {
                    // var string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.EASYMAILTOVAR.getValue();
                    GetStartStringVar();
                }
                return Types.Tokens.EASYMAIL;
            }
            case "emailport" -> {
                String name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.EMAILPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.EMAILPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Duplicate Symbol - %s",
                                        lineCnt, name), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.EMAILPORT;
                    }
                    symbol.Add(new SymbolEntry(Types.SymTypes.EMAILPORT, name, pStartIdx)); // symbol name is used to access port, value is StartUp Program Index
                }
                pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAILPORT.getValue();
                // OK lets get the semantics and build the code
                InsertStartString();
                return Types.Tokens.EMAILPORT;
            }
            case "email" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH;
                str = GetKeyWord();
                // Unknown email sub-keywords fall through silently with nothing emitted and no
                // error.
                switch (str) {
                    case "server" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILSERVER.getValue();
                        InsertStartString();
                    }
                    case "username" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILUSERNAME.getValue();
                        InsertStartString();
                    }
                    case "password" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILPASSWORD.getValue();
                        InsertStartString();
                    }
                    case "port" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILPORTNUM.getValue();
                        long port = GetConst();
                        pStartCode[pStartIdx++] = (byte) (port >> 8);
                        pStartCode[pStartIdx++] = (byte) (port & 0xFF);
                    }
                    case "ssl" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILSSL.getValue();
                        long port = GetConst();
                        // SSL is stored as a 0 or 1 flag.
                        if (port != 0L) port = 1L;
                        pStartCode[pStartIdx++] = (byte) port;
                    }
                    case "from" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILFROM.getValue();
                        InsertStartString();
                    }
                }
                return Types.Tokens.TCPIP;
            }
            case "UTCport" -> {
                String name;

                name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.UTCPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Duplicate Symbol - %s",
                                        lineCnt, name), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.UTCPORT;
                    }
                    // UTCport stores 0 as its symbol value. The port is found by name only.
                    symbol.Add(new SymbolEntry(Types.SymTypes.UTCPORT, name, 0L)); // symbol name is used to access port
                }
                pStartCode[pStartIdx++] = (byte) Types.Tokens.UTCPORT.getValue();
                // OK lets get the semantics and build the code
                skipWhite();
                // The offset is either a string variable followed by a variable address, or a
                // literal hour offset with optional ":mm".
                if (IsStringVar()) {
                    // var string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    GetStartStringVar();
                    if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                    GetStartVarAddr();
                } else {
                    // immediate GMT offset in hr
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    long offset = GetConst();
                    // Hours are clamped to the range -11 to +14 before being turned into seconds.
                    if (offset > 14) offset = 14;
                    if (offset < -11) offset = -11;
                    offset *= 3600;
                    // check hh:mm fractional section
                    skipWhite();
                    if (code.charAt(sIdx) == ':') {
                        sIdx++;
                        long hh = GetConst();
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                        if (hh < 0) hh = 0;
                        if (hh > 59) hh = 59;
                        // Minutes are clamped to 0 to 59 and added as seconds. For example, "5:30"
                        // gives 5*3600 + 30*60 = 19800. The minutes are added even when the hour
                        // is negative, so "-3:30" gives -10800 + 1800 = -9000.
                        hh *= 60;
                        offset += hh;
                    }
                    // The offset is stored as 4 bytes big-endian, followed by one byte from the
                    // next constant.
                    pStartCode[pStartIdx++] = (byte) (offset >> 24);
                    pStartCode[pStartIdx++] = (byte) (offset >> 16);
                    pStartCode[pStartIdx++] = (byte) (offset >> 8);
                    pStartCode[pStartIdx++] = (byte) offset;
                    offset = GetConst();
                    pStartCode[pStartIdx++] = (byte) offset;
                }
                return Types.Tokens.UTCPORT;
            }
            case "const" -> {
                GenConst();
                return Types.Tokens.NUM1;
            }
            case "aes" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH;
                str = GetKeyWord();
                switch (str) {
                    case "key" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.AES.getValue();
                        skipWhite();
                        if (code.charAt(sIdx) == '"') {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.AESKEY.getValue();
                            InsertStartString();
                        } else {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.AESKEYVAR.getValue();
                            GetStartStringVar();
                        }
                    }
                    case "encrypt" -> {
                        // For encrypt and decrypt, the subcommand overwrites the first byte
                        // emitted by GetStringVar, the same as tcpip Read and Write.
                        pCode[pIdx++] = (byte) Types.Tokens.AES.getValue();
                        if (!CheckChar('(')) return Types.Tokens.AES;
                        long idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.AES;
                        pCode[(int) idx] = (byte) Types.SubCmds.AESENCRYPT.getValue();
                        if (!CheckChar(',')) return Types.Tokens.AES;
                        doEval();
                        CheckChar(')');
                    }
                    case "decrypt" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.AES.getValue();
                        if (!CheckChar('(')) return Types.Tokens.AES;
                        long idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.AES;
                        pCode[(int) idx] = (byte) Types.SubCmds.AESDECRYPT.getValue();
                        if (!CheckChar(',')) return Types.Tokens.AES;
                        doEval();
                        CheckChar(')');
                    }
                }
                return Types.Tokens.AES;
            }
            case "FSopen" -> {
                if (!CheckChar('(')) return Types.Tokens.FSOPEN;
                // The opening '(' is checked before the token is emitted, so a missing '(' leaves
                // pCode unchanged.
                pCode[pIdx++] = (byte) Types.Tokens.FSOPEN.getValue();
                GetVarAddr();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                if (!CheckChar(',')) return Types.Tokens.FSOPEN;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                CheckChar(')');
                return Types.Tokens.FSOPEN;
            }
            case "FSclose" -> {
                if (!CheckChar('(')) return Types.Tokens.FSCLOSE;
                pCode[pIdx++] = (byte) Types.Tokens.FSCLOSE.getValue();
                GetVarAddr();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSCLOSE;
                CheckChar(')');
                return Types.Tokens.FSCLOSE;
            }
            case "FSread" -> {
                if (!CheckChar('(')) return Types.Tokens.FSREAD;
                pCode[pIdx++] = (byte) Types.Tokens.FSREAD.getValue();
                GetVarAddr();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
                if (!CheckChar(',')) return Types.Tokens.FSREAD;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
                if (!CheckChar(',')) return Types.Tokens.FSREAD;
                GetVarAddr();
                CheckChar(')');
                return Types.Tokens.FSREAD;
            }
            case "counters" -> {
                long idx;
                pStartCode[pStartIdx++] = (byte) Types.Tokens.SETCOUNTERS.getValue();
                // The counter count byte is reserved first and incremented once per variable read.
                idx = pStartIdx;
                pStartCode[pStartIdx++] = 0;
                for (; ; ) {
                    // The next word is peeked and the index rewound, so GetStartVarAddr reads the
                    // name itself.
                    int x = sIdx;
                    String str = CheckKeyWord();
                    sIdx = x;
                    if (symbol.Exists(Types.SymTypes.VAR, str)) {
                        GetStartVarAddr();
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.SETCOUNTERS;
                        pStartCode[(int) idx]++;
                        // At most 8 counter variables are taken. A ninth name is left for the next
                        // statement.
                        if (pStartCode[(int) idx] >= 8) break;
                        continue;
                    }
                    break;
                }
                return Types.Tokens.SETCOUNTERS;
            }
            default -> {
                // A name is checked against the symbol kinds in this order: numeric variable,
                // string, digital port, flexport, serial port, client port, email port, easymail,
                // then "system". A name defined as more than one kind resolves to the first match.
                if (symbol.Exists(Types.SymTypes.VAR, key)) {
                    doAssign(symbol.GetVal(Types.SymTypes.VAR, key), symbol.GetSize(Types.SymTypes.VAR, key),
                            symbol.GetDims(Types.SymTypes.VAR, key));
                    if (errlvl != Types.ErrLevels.NONE)
                        return Types.Tokens.ZILCH;
                } else if (symbol.Exists(Types.SymTypes.STRING, key)) {
                    // A '[' directly after a string name, with no whitespace, assigns a single
                    // character. Otherwise the whole string is assigned.
                    if (code.charAt(sIdx) == '[') { // is a char element of a string
                        doAryAssign(symbol.GetVal(Types.SymTypes.STRING, key));
                        if (errlvl != Types.ErrLevels.NONE)
                            return Types.Tokens.ZILCH;
                    } else { // is a string
                        doStrAssign(symbol.GetVal(Types.SymTypes.STRING, key),
                                symbol.GetSize(Types.SymTypes.STRING, key));
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    }
                } else {
                    if (symbol.Exists(Types.SymTypes.DIGITALPORT, key)) { // digitalport
                        DigitalAssign(symbol.GetVal(Types.SymTypes.DIGITALPORT, key));
                    } else {
                        if (symbol.Exists(Types.SymTypes.FLEXPORT, key)) { // flexport
                            FlexAssign(symbol.GetVal(Types.SymTypes.FLEXPORT, key));
                        } else {
                            if (symbol.Exists(Types.SymTypes.SERIALPORT, key)) { // SerialPort
                                SerialAssign(symbol.GetVal(Types.SymTypes.SERIALPORT, key));
                            } else {
                                if (symbol.Exists(Types.SymTypes.CLIENTPORT, key)) { // ClientPort
                                    ClientAssign(symbol.GetVal(Types.SymTypes.CLIENTPORT, key));
                                } else {
                                    if (symbol.Exists(Types.SymTypes.EMAILPORT, key)) { // EmailPort
                                        EmailAssign(symbol.GetVal(Types.SymTypes.EMAILPORT, key));
                                    } else {
                                        if (symbol.Exists(Types.SymTypes.EASYMAIL, key)) { // EasyMail
                                            EasymailAssign(symbol.GetVal(Types.SymTypes.EASYMAIL, key));
                                        } else {
                                            if ("system".equals(key)) { // system
                                                doSystemAssign();
                                            } else {
                                                listener.compilerStatusUpdate(new CompilerMessage(
                                                        String.format("Line %d, Error - Unknown Symbol - %s",
                                                                lineCnt, key), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                                errlvl = Types.ErrLevels.ERROR;
                                                return Types.Tokens.ZILCH;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every successful assignment returns STRASSIGN, whatever kind of symbol was
                // assigned.
                return Types.Tokens.STRASSIGN;
            }
        }
    }
}
