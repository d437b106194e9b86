/*
 * Compiles a line-based source language into a byte program in two passes over the same text.
 * compile() resets all indexes and runs Pass() once to build the symbol table (labels, variables,
 * strings, ports, constants). It then resets the indexes and runs Pass() again, so forward label
 * references resolve to real addresses. Pass() handles one statement per iteration: it skips
 * blanks and comments, consumes any labels, dispatches the keyword through doCmd(), and writes a
 * listing line. Runtime statements write tokens into pCode at pIdx. Declarations write records
 * into pStartCode, which is copied after the main program once pass two ends. Every helper shares
 * the scanner position sIdx, the write indexes, the control-structure stack and errlvl. Each
 * helper stops as soon as errlvl leaves NONE.
 */
package ralretra.compile;

import ralretra.io.Module;

/**
 * All compile state lives in instance fields, so one object compiles its one source text.
 * compile() may be called again because it clears the listings, the symbol table and every index
 * before each run.
 */
public class DSCompiler extends CompilerBase
{
  /**
   * Only the parity of mapLineCnt is ever used: it picks space or dot padding in the listing, so
   * alternate listing lines get different fill.
   */
  public DSCompiler(String text)
  { code = text;
    mapLineCnt = lineCnt = 1;
  }

  /**
   * The source text being compiled. sIdx and every saved scan position are character offsets into
   * this string, and lineCnt counts the newlines skipped so far.
   */
  private final String code;

  /**
   * Listing of main-program bytes beside their source lines. At the end of pass two the startup
   * listing and the variable map are appended to it, and getMap() returns the result.
   */
  private final StringBuilder map = new StringBuilder();
  /**
   * Listing of bytes written to pStartCode. Printed addresses add pIdxLast, so they show where
   * each startup byte lands once the startup block is copied after the program.
   */
  private final StringBuilder Startmap = new StringBuilder();
  /**
   * One line per declared variable, string, serial port or constant: its hex address (or, for a
   * constant, its value) followed by its name.
   */
  private final StringBuilder Varmap = new StringBuilder();
  final int MAXSERIALPORTS = 3;
  final int MAXMEMORY = 0x10000;
  final int MAXEEPROM = 0x200;
  final int MAXFLASH = 0x4000;
  /**
   * The address spaces sit back to back. EEPROM takes 0 to 0x1FF, flash variables take 0x200 to
   * 0x41FF, and RAM allocation starts at MAXNVM (0x4200). The size getters subtract these bases to
   * report sizes.
   */
  final int MAXNVM = (MAXEEPROM + MAXFLASH);
  /**
   * pIdx is the next write position in pCode. EEVarIdx, FLVarIdx and RamIdx are the next free
   * absolute addresses in EEPROM, flash and RAM. They are not byte counts.
   */
  int pIdx, EEVarIdx, FLVarIdx, RamIdx;
  /**
   * Filled by declarations during each pass. In pass two it is copied into pCode right behind the
   * main program code.
   */
  private final byte pStartCode[] = new byte[MAXMEMORY];
  /**
   * Output program. It is reused across compiles, and only the first pIdx bytes are written by the
   * latest run.
   */
  private final byte pCode[] = new byte[MAXMEMORY];
  /**
   * lineCnt is the current source line used in every error message. skipWhite increments it on
   * each newline, and control-stack entries save it so unclosed blocks report where they opened.
   */
  long lineCnt, mapLineCnt;
  /**
   * sIdx is the scan position in code. pStartIdx is the next write in pStartCode. tIdx is the
   * running thread number. stIdx is the top of the control stack, with 0 meaning empty because
   * every push pre-increments it. pIdxLast holds the pass-one program length.
   */
  int sIdx, pStartIdx, tIdx, stIdx, pIdxLast;

  /**
   * Cleared to zero at the start of every pass.
   */
  private final byte[] RemoteModes = new byte[8];
  /**
   * Read once when the object is built. Every module check treats an id of 0 as permitting all
   * module-specific features.
   */
  private final byte module_id = (byte) Module.getId();

  /**
   * NONE means keep parsing. EOF is set by skipWhite when the source runs out and ends a pass
   * normally. ERROR is set after a message has been sent to the listener, and it stops the
   * statement loop.
   */
  private Types.ErrLevels errlvl;              //error level

  public Types.ErrLevels getErrLevel()
  { return errlvl; }

  /**
   * Returns the internal buffer itself, sized MAXMEMORY. Only the first getProgramSize() bytes
   * belong to the latest compile.
   */
  public byte[] getPcode()
  { return pCode; }

  public String getMap()
  { return map.toString(); }

  /**
   * After a successful compile pIdx covers the main program plus the startup block copied behind
   * it.
   */
  public int getProgramSize()
  { return pIdx; }

  /**
   * Integer percentage of MAXMEMORY, truncated. For example, pIdx 6554 gives 6554*100/65536 = 10.
   */
  public int getProgramUsed()
  {
    return pIdx * 100 / (MAXMEMORY);
  }

  /**
   * RamIdx is an absolute address starting at MAXNVM, so the base is subtracted. For example,
   * RamIdx 0x4210 reports 16 bytes.
   */
  public int getRamSize()
  {
    return RamIdx - MAXNVM; //ram starts after NVM
  }

  /**
   * Same base subtraction as getRamSize, then an integer percentage of MAXMEMORY.
   */
  public int getRamUsed()
  {
    return (RamIdx - MAXNVM) * 100 / MAXMEMORY; //ram starts after NVM
  }

  /**
   * EEPROM allocation starts at address 0, so the index is already the byte count.
   */
  public int getEEpromSize()
  {
    return EEVarIdx;
  }

  /**
   * For example, EEVarIdx 0x80 gives 128*100/512 = 25 percent.
   */
  public int getEEpromUsed()
  {
    return EEVarIdx * 100 / MAXEEPROM;
  }

  /**
   * Flash variables start at MAXEEPROM, so that base is removed to give the byte count.
   */
  public int getFlashVarSize()
  {
    return FLVarIdx - MAXEEPROM;
  }

  /**
   * For example, FLVarIdx 0x2200 gives 0x2000 bytes, which is 8192*100/16384 = 50 percent.
   */
  public int getFlashVarUsed()
  {
    return (FLVarIdx - MAXEEPROM) * 100 / MAXFLASH;
  }

  /**
   * Returns true only when pass two reaches the end of the source with no error and no block left
   * open. Pass one alone can only fail. Messages go to the listener as they are found.
   */
  public boolean compile()
  {
    long x;
    // The listings are cleared before pass one and again before pass two, so only pass-two text
    // survives.
    map.setLength(0);
    Startmap.setLength(0);
    Varmap.setLength(0);

    // An empty source is rejected before any state is reset, so the earlier errlvl and buffers
    // stay as they were.
    if (code.length() == 0)
    { listener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!",
            0, CompileMessageType.MessageType.SYNTAX_ERROR));
      return false;
    }

    // The symbol table is cleared only here. Pass two therefore sees every symbol pass one
    // defined, which is how labels declared later in the source resolve in pass two.
    symbol.Clear(); //delete key-value pairs
    pIdx = 0;
    pStartIdx = 0;
    pIdxLast = 0;
    // Thread numbering restarts at 1 for each pass. Each thread declaration increments it, so
    // after pass one it is 1 plus the number of thread statements.
    tIdx = 1; //running thread 0 in scheduler
    sIdx = 0;
    stIdx = 0;
    // Each allocator starts at the base of its own address space.
    RamIdx = MAXNVM;
    EEVarIdx = 0;
    FLVarIdx = MAXEEPROM;
    lineCnt = 1;
    // In pass 1 label and thread lookups return 0 instead of failing, and declarations register
    // their symbols.
    symbol.pass = 1;
    errlvl = Types.ErrLevels.NONE;

  /*link with main thread */
    pCode[pIdx++] = (byte) tIdx;
    // Pass one writes the same four lead bytes that pass two writes (count byte, GOTO, 16-bit
    // target), only as placeholders. This keeps every label address recorded in pass one equal to
    // its pass-two address.
    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
    pCode[pIdx++] = 0;
    pCode[pIdx++] = 0;
    // Reserves the 12 bytes of the main-thread CREATETHREAD record that pass two writes first.
    // Startup offsets stored as symbol values (clientport, easymail, emailport) then match in both
    // passes.
    pStartIdx += 12; //reserve room for the create main thread code

    // First pass. It registers symbols and measures the program, and the emitted bytes are
    // overwritten later.
    Pass();

    // The pass-one startup block is closed like the pass-two one. The buffer is discarded when
    // pStartIdx is reset below.
    pStartCode[pStartIdx++] = (byte) Types.Tokens.RUNSCHEDULER.getValue();
    // Pass two runs only when pass one ended at the end of the source without an error.
    if (errlvl == Types.ErrLevels.EOF)
    {
      //clear vars
      map.setLength(0);
      Startmap.setLength(0);
      Varmap.setLength(0);
      errlvl = Types.ErrLevels.NONE;
      // Saves the pass-one program length. The code relies on each statement emitting the same
      // number of bytes in both passes, so this is also where the startup block will start after
      // the copy.
      pIdxLast = pIdx;
      pStartIdx = 0;
      pIdx = 0; //set to start of userprogram
      int _pIdx = pIdx;
      int _pStartIdx = pStartIdx;
      // The first program byte is the thread count from pass one: 1 plus one per thread statement.
      // For example, two thread declarations give 3.
      pCode[pIdx++] = (byte) tIdx;
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added: Number of threads in 1st program byte \n");
      tIdx = 1; //running thread 0 in scheduler
      sIdx = 0;
      stIdx = 0;
      RamIdx = MAXNVM;
      EEVarIdx = 0;
      FLVarIdx = MAXEEPROM;
      lineCnt = 1;
      // From here on, label lookups return real addresses and declarations skip the duplicate
      // checks.
      symbol.pass = 2;
  //link with main thread no CollectStart data
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      // Big-endian jump over the whole main program to the startup block. For example, a pass-one
      // length of 0x0312 gives GOTO 03 12.
      pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
      pCode[pIdx++] = (byte) (pIdxLast >> 8);
      pCode[pIdx++] = (byte) (pIdxLast & 0x00ff);
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added:  Jump to start-up code \n\n");

      // startup code, add here because we known the address of main now
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      // The main-thread record fills the 12 bytes reserved in pass one. It can only be built now,
      // because the address of the label main is known from pass one.
      pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATETHREAD.getValue();
      pStartCode[pStartIdx++] = 0; //id LSB for main
      pStartCode[pStartIdx++] = 1; //id MSB main
      pStartCode[pStartIdx++] = (byte) Types.ThreadType.CONST.getValue();
      pStartCode[pStartIdx++] = (byte) Types.ThreadStatus.RUNNING.getValue();
      // Value of the label main recorded by checkLabel in pass one, written big-endian into the
      // record.
      x = symbol.GetVal(Types.SymTypes.LABEL, "main");
      pStartCode[pStartIdx++] = (byte) (x >> 8);
      pStartCode[pStartIdx++] = (byte) (x & 255L);
      pStartCode[pStartIdx++] = 0; //parameter
      pStartCode[pStartIdx++] = 0; //expression stack pointer
      pStartCode[pStartIdx++] = 0; //program stack pointer
      pStartCode[pStartIdx++] = 0; //incaller
      pStartCode[pStartIdx++] = 0;
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added: Create main thread code \n");
      //end of startup code
      tIdx++; //Adjust number of startup threads
      // Second pass. It emits final code with resolved addresses and appends declaration records
      // after the main-thread record.
      Pass();
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      pStartCode[pStartIdx++] = (byte) Types.Tokens.RUNSCHEDULER.getValue();
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added: Run scheduler code \n");
      //copy start up code
      for (sIdx = 0; sIdx < pStartIdx; sIdx++)
      { pCode[pIdx++] = pStartCode[sIdx];
      }

      // The startup listing and the variable map are attached below the program listing only after
      // the second pass.
      map.append("\nStart up Code:\n");
      map.append(Startmap);
      map.append("\nRam map:\n");
      map.append(Varmap);

      //test for stack errors
      if (errlvl != Types.ErrLevels.ERROR && stIdx > 0)
      {
        // Only the innermost open block is reported, using the line saved when it was pushed. Only
        // the opening tokens listed below produce a message.
        switch (stack[stIdx].token)
        {
          case FOR ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'for\' without closing \'next\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case IF ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'if/then\' without closing \'endif\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case ELSEIF ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'elseif\' without closing \'endif\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case ELSE ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'else\' without closing \'endif\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case SELECT ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'select\' without closing \'endselect\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case CASE ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'case\' without closing \'endselect\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case CASEELSE ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'else\' without closing \'endselect\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case DO ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'do\' without closing \'loop\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case DOUNTIL ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'do/until\' without closing \'loop\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
          case DOWHILE ->
          { lineCnt = stack[stIdx].lineCnt;
            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - \'do/while\' without closing \'loop\'",
                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            errlvl = Types.ErrLevels.ERROR;
          }
        }
      }
      // errlvl still equal to EOF means both passes ended cleanly at the end of the source.
      if (errlvl == Types.ErrLevels.EOF)
      {
        return true;
      }
    }
    // Reached after an error in either pass or after a reported open block.
    return false;
  }

  /**
   * Compiles statements until skipWhite sets EOF or some helper sets ERROR. Each iteration handles
   * optional labels and one statement, then writes that statement's listing line.
   */
  private void Pass()
  {
    // Cleared at the start of every pass.
    for (int x = 0; x < 8; x++)
    {
      RemoteModes[x] = 0; //reset remote modes
    }
    do
    {
      // Start of the statement text, saved so that trailing blanks can be undone when the end of
      // the source is reached.
      int _sIdx = sIdx;
      // When only blanks or comments remain, EOF is cleared and sIdx is restored. The listing line
      // below then takes the trailing text, and checkLabel's own skipWhite sets EOF again.
      skipWhite();
      if (errlvl == Types.ErrLevels.EOF)
      { errlvl = Types.ErrLevels.NONE;
        sIdx = _sIdx;
      }
      // The source text from this position to the next newline is copied into the listing beside
      // this statement's bytes.
      _sIdx = sIdx;

      int _pStartIdx;
      // Snapshots of both write indexes, so that only the bytes this statement emits are listed.
      int _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      boolean LabelFlg;
      // Any number of labels may precede a statement. For example, "a: b: x = 1" registers a and b
      // at the same address.
      do
      { LabelFlg = checkLabel();
      } while (LabelFlg);
      // doCmd runs only when no label error occurred and the source did not end after the labels.
      if (errlvl == Types.ErrLevels.NONE)
      { doCmd();
      }
      mapByteCodes(_pIdx, _pStartIdx, _sIdx);
      // End of source: a GOTO to its own address is appended, so execution stays parked after the
      // last statement. For example, at pIdx 0x0120 the bytes are GOTO 01 20.
      if (errlvl == Types.ErrLevels.EOF)
      { //compiler generated jump to itself at the end of the program
        int addr = pIdx;

        _pIdx = pIdx;
        pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 255);
        // The two-argument overload lists the bytes without padding or source text.
        mapByteCodes(_pIdx, _pStartIdx);
        map.append('\n');
        // Checked in both passes, so a program without the label main fails in pass one.
        if (!symbol.Exists(Types.SymTypes.LABEL, "main"))
        { listener.compilerStatusUpdate(new CompilerMessage("Error - Cannot find 'main' ",
                0, CompileMessageType.MessageType.SYNTAX_ERROR));
          errlvl = Types.ErrLevels.ERROR;
        }
      }

    } while (errlvl == Types.ErrLevels.NONE);
  }

  /**
   * Lists bytes the compiler inserted itself, followed by the note s. pCode bytes go to map;
   * otherwise new pStartCode bytes go to Startmap. If neither buffer grew, nothing is listed.
   */
  private void mapByteCodes(int _pIdx, int _pStartIdx, String s)
  {
    // Incremented for each listed line, so consecutive lines alternate between space and dot
    // padding.
    mapLineCnt++;
    // Column count starts at 5 for the "XXXX " address, and each byte adds 3. For example, 3 bytes
    // reach column 14 and get 66 fill characters.
    int col = 5;
    if (pIdx > _pIdx)
    {
      map.append(String.format("%04X ", _pIdx));
      for (int x = _pIdx; x < pIdx; x++)
      { map.append(String.format("%02X ", pCode[x]));
        col += 3;
      }
      // Padding up to column 80 lines up the notes, whatever number of bytes precedes them.
      for (; col < 80; col++)
      { if ((mapLineCnt & 1) == 0)
          map.append(' ');
        else
          map.append('.');
      }
      map.append(s);
    }
    else
    {
      if (pStartIdx > _pStartIdx)
      {
        // Startup offsets are shifted by pIdxLast, the address where the startup block ends up
        // after the copy.
        Startmap.append(String.format("%04X ", _pStartIdx + pIdxLast));
        for (int x = _pStartIdx; x < pStartIdx; x++)
        { Startmap.append(String.format("%02X ", pStartCode[x]));
          col += 3;
        }
        for (; col < 80; col++)
        { if ((mapLineCnt & 1) == 0)
            Startmap.append(' ');
          else
            Startmap.append('.');
        }
        Startmap.append(s);
      }
    }
  }

  /**
   * Advances sIdx past whitespace and ';' comments, which run to the end of the line, and leaves
   * sIdx on the next significant character. Sets EOF when nothing significant remains. Callers
   * that look at code.charAt(sIdx) first check errlvl.
   */
  private void skipWhite()
  {
    boolean comment = false;

    // Already at the end: EOF is set without scanning.
    if (sIdx == code.length())
    { //clean up at EOF
      errlvl = Types.ErrLevels.EOF;
      return;
    }
    // The comment flag makes every character up to the newline count as blank, whatever it is.
    do
    { if (Character.isWhitespace(code.charAt(sIdx)) || code.charAt(sIdx) == ';' || comment)
    { //check for comment or white space
        // A newline counts a source line and ends any comment.
        if (code.charAt(sIdx) == '\n')
        { lineCnt++;
          comment = false;
        }
        // Tested after the newline check, so a ';' starts a comment that the next newline closes.
        if (code.charAt(sIdx) == ';') comment = true;
        sIdx++;
      }
      else
      { return;
      }
    } while (sIdx != code.length());
    // Reached only when the loop ran off the end of the source.
    errlvl = Types.ErrLevels.EOF;
  }

  /**
   * Looks ahead for "name:" with the colon directly after the name. Only when the colon is there
   * is the label consumed; otherwise sIdx is left at the name so doCmd reads it as a keyword.
   * Returns true when a label was consumed, so Pass loops for another one.
   */
  private boolean checkLabel()
  { StringBuilder sb = new StringBuilder();
    boolean LabelFlg = false;
    skipWhite();
    if (errlvl != Types.ErrLevels.NONE)
    { return LabelFlg;
    }
    // Scans with a local copy of the position, so a non-label leaves sIdx untouched.
    int x = sIdx;
    if (Character.isLetter(code.charAt(x)))
    { sb.append(code.charAt(x++));
      // A name that runs to the end of the source is not a label and is left unconsumed.
      while ((x != code.length()) && IsTextChar(code.charAt(x)))
      { sb.append(code.charAt(x++));
        if (x == code.length())
        { return LabelFlg;
        }
      }
      if ((x != code.length()) && (code.charAt(x) == ':'))
      { LabelFlg = true;
        // Labels are registered only in pass 1. In pass 2 they already exist, and adding them
        // again would trip the duplicate check.
        if (symbol.pass == 1)
        { if (symbol.Exists(Types.SymTypes.LABEL, sb.toString()))
          {
        	 listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Label - %s",
                     lineCnt,sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
             errlvl = Types.ErrLevels.ERROR;
            return false;
          }
          // The value is pIdx, the address of the first byte of whatever statement follows the
          // label.
          symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, sb.toString(), pIdx));
        }
        // Moves past the name and the ':' so the following statement starts after it.
        sIdx = x + 1;  //consumed char + ':' to sidx
      }
    }
    return LabelFlg;
  }



    /**
     * Reads the first keyword of a statement and compiles it. Built-in keywords are matched
     * case-sensitively, and any other name is treated as the target of an assignment. The returned
     * token matters to the "if" case, which calls doCmd on the following word and treats THEN as
     * the start of a block. ZILCH is returned after most errors.
     */
    private Types.Tokens doCmd() {
        // At the end of the source this returns an empty string with errlvl EOF, so the check
        // below returns without reporting anything.
        String key = GetKeyWord();

        if(errlvl != Types.ErrLevels.NONE)
            return Types.Tokens.ZILCH;

        switch(key) {
            // Assertion code goes into pCode. errlvl decides between ZILCH and ASSERT.
            case "assert" -> {
                doAssert();
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.ZILCH;
                else
                    return Types.Tokens.ASSERT;
            }
            // GenVar(memory space, bytes): 0 is EEPROM, 1 is RAM, 2 is flash. The byte size is 1,
            // 2 or 4.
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
            // "var" is the same as "int32": a 4-byte variable in RAM.
            case "var", "int32" -> {
                return GenVar(1, 4);
            }
            // "eevar" is the same as "eeint32": a 4-byte variable in EEPROM.
            case "eeint32", "eevar" -> {
                return GenVar(0, 4);
            }
            // String declaration: "string name[size]". The prefix picks the memory space. MemIdx
            // is the next free address there, and memSize is the upper address bound of that
            // space.
            case "flstring", "eestring", "string" -> {
                int MemIdx;
                int memSize;
                // The string name is read before the space is chosen. An error here is checked
                // only after the switch.
                String str = GetKeyWord();
                switch (key) {
                    case "eestring" -> {
                        MemIdx = EEVarIdx;
                        memSize = MAXEEPROM;
                    }
                    case "flstring" -> {
                        MemIdx = FLVarIdx;
                        memSize = MAXNVM;
                    }
                    default -> {
                        MemIdx = RamIdx;
                        memSize = MAXMEMORY;
                    }
                }
                if (errlvl != Types.ErrLevels.NONE)
                    return Types.Tokens.ZILCH;

                // The size must be a bracketed compile-time constant; GetConst accepts expressions
                // and named constants.
                long size = GetSubscript();

                // For example, "string s[0]" and "string s[1]" both reserve 2 characters.
                if (size < 2) size = 2; // minimum string size of 2 chars

                // Duplicates are rejected only within the STRING table, and only in pass one.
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
                // Listed in both passes; pass one's lines are cleared before pass two.
                Varmap.append(String.format("%04X   %s\n", MemIdx, str));
                // CREATESTRING record in the startup code: a 24-bit address followed by a 16-bit
                // size.
                pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATESTRING.getValue();
                pStartCode[pStartIdx++] = (byte) (MemIdx >> 16);
                pStartCode[pStartIdx++] = (byte) (MemIdx >> 8);
                pStartCode[pStartIdx++] = (byte) (MemIdx & 0xFF);
                pStartCode[pStartIdx++] = (byte) (size >> 8);
                pStartCode[pStartIdx++] = (byte) (size & 0xFF);
                // Each string takes size + 4 bytes. For example, "string s[10]" at RAM 0x4200
                // moves the next free address to 0x420E.
                MemIdx += (int) (size + 4);
                // The error is raised after the record has already been written.
                if (MemIdx > memSize) {
                    // For flash strings, MAXEEPROM is taken off both the required and available figures
                    // before they are reported.
                    if ("flstring".equals(key)) {
                        MemIdx -= MAXEEPROM;
                        memSize -= MAXEEPROM;
                    }
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available",
                                    lineCnt, MemIdx, memSize), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                }
                // The advanced index is stored back into the allocator of the space it came from.
                if ("string".equals(key)) RamIdx = MemIdx;
                else
                if ("eestring".equals(key)) EEVarIdx = MemIdx;
                else
                    FLVarIdx = MemIdx;
                return Types.Tokens.CREATESTRING;
            }
            // "thread label event" declares a thread whose start address is the label. The event
            // is a number (timer reload), an optional '!' or '^' pin prefix followed by "const",
            // "tcpip", "input n", or the name of a scalar variable. The 12-byte CREATETHREAD
            // record goes into the startup code.
            case "thread" -> {
                byte Ttype;
                long Tstartidx;
                long Ttmrreload;
                long Tpinnum;
                byte Tstatus;

                // creates a thread
                Tstatus = (byte) Types.ThreadStatus.STOPPED.getValue();
                // Defaults that remain when the event form does not set them. For example, "const"
                // leaves the reload and pin bytes at 0.
                Ttype = 0;
                Ttmrreload = 0;
                Tpinnum = 0;
                // Returns 0 in pass one, so the start address is only meaningful in pass two.
                Tstartidx = GetLabel();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // Only in pass two is the label's address passed to SetToThread together with the
                // thread number tIdx.
                if (symbol.pass == 2)
                    symbol.SetToThread(Types.SymTypes.LABEL, Tstartidx, tIdx);
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                // A leading digit makes it a timer thread. The constant, which may be an
                // expression, becomes the 32-bit reload value.
                if (Character.isDigit(code.charAt(sIdx))) {
                    // its a simple timer event
                    Ttype = (byte) Types.ThreadType.TIMER.getValue();
                    Ttmrreload = GetConst();
                } else {
                    // pin level, const, tcpip, input or variable event
                    Ttype = (byte) Types.ThreadType.PINHIGH.getValue();
                    // The pin type defaults to high level. '!' selects low level and '^' selects
                    // toggle, and the prefix character is consumed.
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
                    // "input n" keeps the pin type chosen above and stores n in the pin byte.
                    // "const" and "tcpip" replace the type.
                    switch (str) {
                        case "const" -> Ttype = (byte) Types.ThreadType.CONST.getValue();
                        case "tcpip" -> Ttype = (byte) Types.ThreadType.TCPIP.getValue();
                        case "input" -> Tpinnum = GetConst();
                        default -> {

                            // A scalar variable makes a variable-event thread. Its byte size goes
                            // into the pin byte and its address into the reload field.
                            if (symbol.Exists(Types.SymTypes.VAR, str)) {
                                if (symbol.GetDims(Types.SymTypes.VAR, str) == 0) {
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
                // Record layout: opcode, 16-bit thread number (big-endian), type, status, 16-bit
                // start address, 32-bit reload, pin byte. This is the same 12-byte shape as the
                // main-thread record that compile() builds.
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
                pStartCode[pStartIdx++] = (byte) Tpinnum;
                // Each declared thread takes the next number.
                tIdx++;
                return Types.Tokens.THREAD;
            }
            // "threadstart name" emits the opcode followed by a 16-bit value from GetThread. In
            // pass one that value is 0.
            case "threadstart" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSTART.getValue();
                long idx = GetThread();
                pCode[pIdx++] = (byte) (idx >> 8);
                pCode[pIdx++] = (byte) (idx & 0xFF);
                return Types.Tokens.THREADSTART;
            }
            // The sleep operand is a full runtime expression, not a constant.
            case "threadsleep" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSLEEP.getValue();
                doEval();
                return Types.Tokens.THREADSLEEP;
            }
            // Single opcode with no operand.
            case "threadsuspend" -> {
                pCode[pIdx++] = (byte) Types.Tokens.THREADSUSPEND.getValue();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                return Types.Tokens.THREADSUSPEND;
            }
            // "goto name": the target is a label address or, for a thread name, a value marked
            // with 0x08000000. Only the low 16 bits are written after the opcode.
            case "goto" -> {
                long addr = GetLabelThread();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                pCode[pIdx++] = (byte) (addr >> 8);
                pCode[pIdx++] = (byte) (addr & 0xFF);
                return Types.Tokens.GOTO;
            }
            // "gosub name" accepts only labels.
            case "gosub" -> {
                long addr = GetLabelThread();

                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // Thread names come back from GetLabelThread above 65535, so this rejects them. In
                // pass one every address is 0, so the check only applies in pass two.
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
            // Single opcode with no operand.
            case "return" -> {
                pCode[pIdx++] = (byte) Types.Tokens.RETURN.getValue();
                return Types.Tokens.RETURN;
            }
            // "for v = start to limit": v must be an int32.
            case "for" -> {
                // Records where the statement starts. doAssign writes an assignment opcode there,
                // and the FOR opcode later replaces it.
                final long addr = pIdx;
                String str = GetKeyWord();
                // The loop variable must be 4 bytes wide.
                if (symbol.GetSize(Types.SymTypes.VAR, str) != 4) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - 'for' must use an int32 as loop counter.",
                                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                // store the key info then process it
                stack[++stIdx].Vaddr = symbol.GetVal(Types.SymTypes.VAR, str);
                // The entry keeps the variable address (Vaddr), the FOR token and the opening line
                // for the unclosed-block check in compile().
                stack[stIdx].token = Types.Tokens.FOR;
                stack[stIdx].lineCnt = lineCnt;
                // Emits the start assignment "v = start": assignment opcode, address, assignment
                // operator, expression.
                doAssign(stack[stIdx].Vaddr, 4, 0);
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // Overwrites the assignment opcode just written, so the statement begins with FOR
                // while keeping the address and expression bytes.
                pCode[(int) addr] = (byte) Types.Tokens.FOR.getValue();
                // Eaddr is the address of the limit expression. The matching NEXT stores it as the
                // address to jump back to.
                if ("to".equals(GetKeyWord())) {
                    stack[stIdx].Eaddr = pIdx;
                    doEval();
                }
                return Types.Tokens.FOR;
            }
            // Closes the innermost for. Emits NEXT, the loop variable's 16-bit address and the
            // 16-bit jump address saved in Eaddr, then pops the entry.
            case "next" -> {
                // The top of the stack must be a FOR, so a next inside an open if or do block is
                // rejected.
                if (stack[stIdx].token != Types.Tokens.FOR) {
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - 'next' does not have matching 'for'.",
                                    lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.ZILCH;
                }
                pCode[pIdx++] = (byte) Types.Tokens.NEXT.getValue();
                pCode[pIdx++] = (byte) (stack[stIdx].Vaddr >> 8);   // variable address
                pCode[pIdx++] = (byte) (stack[stIdx].Vaddr);
                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);   // jump address
                pCode[pIdx++] = (byte) (stack[stIdx--].Eaddr);
                return Types.Tokens.NEXT;
            }
            // "if condition": emits IF, leaves 2 bytes at Eaddr for the address to use when the
            // condition is false, then compiles the condition. The next statement is compiled
            // right away to see whether it is "then".
            case "if" -> {
                pCode[pIdx++] = (byte) Types.Tokens.IF.getValue();
                stack[++stIdx].token = Types.Tokens.IF;
                stack[stIdx].lineCnt = lineCnt;
                // Eaddr points at the placeholder; it is patched with the false-branch address
                // later.
                stack[stIdx].Eaddr = pIdx;
                pIdx += 2;
                // Writes the condition tokens after the placeholder.
                doCompare();
                {
                    // The next word is compiled here. For "then" nothing is emitted and the if
                    // stays open as a block; any other statement becomes the single statement that
                    // the condition guards.
                    Types.Tokens temp = doCmd();
                    if (temp != Types.Tokens.THEN) {
                        // single statement if
                        // write addr of next line to if expression to skip this single command
                        pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8);
                        // Single-statement form: the placeholder receives the address right after
                        // that statement. For example, IF at 0x0100 with a body ending at 0x010E
                        // stores 01 0E at 0x0101.
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                        // A single-statement if leaves nothing open, so a following elseif, else
                        // or endif no longer finds it.
                        stIdx--; // remove if entry from stack
                        return Types.Tokens.IF;
                    }
                }
                return Types.Tokens.THEN;
            }
            case "then" -> {
                return Types.Tokens.THEN;
            }
            // "elseif condition" after an if or elseif block. It ends the previous branch with a
            // GOTO whose target is patched later (Vaddr). It points the previous false branch at
            // the new ELSEIF, then opens a new placeholder and condition.
            case "elseif" -> {
                if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                    // The exit GOTO of an earlier branch is pointed at this new GOTO. The exits
                    // form a chain of jumps that the endif patch finally ends.
                    if (stack[stIdx].token == Types.Tokens.ELSEIF) { // write jump to next
                        pCode[(int) stack[stIdx].Vaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Vaddr] = (byte) (pIdx & 0xFF);
                    }
                    // Exit jump of the branch that just finished; its two address bytes are filled
                    // in later.
                    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                    stack[stIdx].Vaddr = pIdx;

                    pIdx += 2;
                    // The previous condition's false branch now lands just after that GOTO, which
                    // is where the ELSEIF opcode goes.
                    pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8);
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                    // The entry's token and line now describe this elseif.
                    stack[stIdx].token = Types.Tokens.ELSEIF;
                    stack[stIdx].lineCnt = lineCnt;
                    pCode[pIdx++] = (byte) Types.Tokens.ELSEIF.getValue();
                    // New 2-byte placeholder for this condition's false branch.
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
            // "else" closes either an if/elseif chain or a numeric or string case list.
            case "else" -> {
                // For if blocks: emits the exit GOTO, points the pending false branch just past
                // it, and leaves only the GOTO placeholder pending. endif fills it in.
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
                    stack[stIdx].token = Types.Tokens.ELSE;
                    stack[stIdx].lineCnt = lineCnt;
                    return Types.Tokens.ELSE;
                }
                // For case lists: the previous case body jumps to the end-select label, and the
                // previous case's skip link is pointed at the else body.
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.CASE2)) {
                    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                    // The label named in str is added at endselect. In pass two it holds the
                    // ENDSELECT address found in pass one.
                    long addr = symbol.GetVal(Types.SymTypes.LABEL, stack[stIdx].str);   // get end select label
                    pCode[pIdx++] = (byte) (addr >> 8);
                    pCode[pIdx++] = (byte) (addr & 0xFF);
                    // CASE links are patched with direct byte indexes instead of Eaddr++, so Eaddr
                    // still points at the link afterwards.
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);   // patch link to this point
                    pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                    // CASEELSE leaves no link pending, so endselect only adds the label.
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
            // Closes an if block by patching whatever is pending with the current address. After
            // an else or elseif that is the exit GOTO chain (Vaddr). After an if or elseif that is
            // the false-branch placeholder (Eaddr). The entry is popped only if the top is an
            // if-type entry.
            case "endif" -> {
                if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF) || (stack[stIdx].token == Types.Tokens.ELSE)) {
                    // For an elseif both patches apply: its exit chain and its condition's false
                    // branch both end here.
                    if ((stack[stIdx].token == Types.Tokens.ELSE) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                        pCode[(int) stack[stIdx].Vaddr++] = (byte) (pIdx >> 8);
                        pCode[(int) stack[stIdx].Vaddr] = (byte) (pIdx & 0xFF);
                    }
                    if ((stack[stIdx].token == Types.Tokens.IF) || (stack[stIdx].token == Types.Tokens.ELSEIF)) {
                        pCode[(int) stack[stIdx].Eaddr++] = (byte) (pIdx >> 8); // set return address of iffalse
                        pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx & 0xFF);
                    }
                    stIdx--;
                }
                // Returns ELSE, which is not THEN, so the caller treats endif like any other
                // statement.
                return Types.Tokens.ELSE;
            }
            // "select expr" opens a case list. A plain string variable (not indexed with '[')
            // makes a string select (SELECT2). Anything else is compiled as a numeric expression.
            case "select" -> {
                // An indexed string "s[i]" names one character, which counts as numeric, so it
                // takes the numeric branch.
                if (IsStringVar() && !IsStringVarn()) {
                    pCode[pIdx++] = (byte) Types.Tokens.SELECT2.getValue();
                    stack[++stIdx].token = Types.Tokens.SELECT2;
                    stack[stIdx].lineCnt = lineCnt;
                    // The end label's name includes the source line, so each select on its own
                    // line gets a unique end target.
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
            // "case" inside a numeric select accepts "is <comparator> expr", "expr" or "expr to
            // expr". Inside a string select it accepts a string literal. Each case starts with its
            // opcode and a 2-byte link that the next case, else or endselect patches to skip this
            // case's body.
            case "case" -> {
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.SELECT)) {
                    // Not the first case: the previous case body jumps to the end-select label,
                    // and its link is pointed at this new case.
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
                    // Eaddr marks the 2-byte link, written as zeros until it is patched.
                    stack[stIdx].Eaddr = pIdx;

                    pCode[pIdx++] = 0;
                    pCode[pIdx++] = 0;
                    // Saved so the text can be re-read when the next word is not "is".
                    long addr = sIdx;
                    // Peek without reporting an error: an expression beginning with a digit
                    // returns an empty string.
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
                        // Rewinds so the keyword check does not consume the start of the case
                        // expression.
                        sIdx = (int) addr;
                        doEval();
                        // After the first expression, an optional "to" adds a range; without it
                        // the scan position is restored.
                        addr = sIdx;
                        str = CheckKeyWord();
                        if ("to".equals(str)) { // optional to
                            pCode[pIdx++] = (byte) Types.Tokens.TO.getValue();
                            doEval();
                        } else sIdx = (int) addr;
                    }
                } else if ((stack[stIdx].token == Types.Tokens.CASE2) || (stack[stIdx].token == Types.Tokens.SELECT2)) {
                    // Same chaining as the numeric case, but for string case lists.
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
                    // A string case must be a literal in double quotes.
                    if (code.charAt(sIdx) == '"') {
                        int i = 0;
                        int j = 256;
                        addr += 1;
                        sIdx++;
                        // LITSTR, then up to 256 characters copied one byte each, then a 0
                        // terminator.
                        pCode[pIdx++] = (byte) Types.Tokens.LITSTR.getValue();
                        while ((code.charAt(sIdx) != '"') && (i < j)) {
                            pCode[pIdx++] = (byte) code.charAt(sIdx++);
                            i++;
                        }
                        pCode[pIdx++] = 0;
                        // No closing quote within the 256 characters is reported as an overflow.
                        if (code.charAt(sIdx) != '"') {
                            listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - String overflow", lineCnt),
                                    lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                            errlvl = Types.ErrLevels.ERROR;
                            return Types.Tokens.ZILCH;
                        }
                        // Moves past the closing quote.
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
                return Types.Tokens.CASE;
            }
            // Closes the select: a pending case link is pointed here, the end label is defined at
            // the ENDSELECT opcode, and the entry is popped.
            case "endselect" -> {
                if ((stack[stIdx].token == Types.Tokens.CASE) || (stack[stIdx].token == Types.Tokens.CASE2)) {
                    pCode[(int) stack[stIdx].Eaddr] = (byte) (pIdx >> 8);
                    pCode[(int) stack[stIdx].Eaddr + 1] = (byte) pIdx;
                }
                // The label is added in both passes. Pass two's case GOTOs read the address
                // recorded in pass one.
                symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, stack[stIdx--].str, pIdx));
                pCode[pIdx++] = (byte) Types.Tokens.ENDSELECT.getValue();
                return Types.Tokens.ENDSELECT;
            }
            // "do", "do while cond" and "do until cond". The conditional forms emit their opcode
            // and a 2-byte exit placeholder followed by the condition. The plain form emits
            // nothing and only records the loop-back address.
            case "do" -> {
                // At the end of the source this returns without pushing anything.
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.DO;

                // Saved so a plain do can give back the word it peeked.
                long addr = sIdx;
                String str = GetKeyWord();
                switch (str) {
                    case "while" -> {
                        // Eaddr is the opcode address. The closing loop jumps back there, and the
                        // exit placeholder sits at Eaddr+1 and Eaddr+2.
                        stack[++stIdx].Eaddr = pIdx;
                        stack[stIdx].token = Types.Tokens.DOWHILE;
                        stack[stIdx].lineCnt = lineCnt;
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
                        // Plain do: the word read was the next statement's keyword, so the scan is
                        // rewound.
                        sIdx = (int) addr;
                        stack[++stIdx].token = Types.Tokens.DO;
                        stack[stIdx].lineCnt = lineCnt;
                        stack[stIdx].Eaddr = pIdx; //loop address
                    }
                }
                // Returns the token of the entry just pushed.
                return stack[stIdx].token;
            }
            // "loop", "loop while cond" or "loop until cond" closes the innermost do. A condition
            // at the bottom is allowed only after a plain do.
            case "loop" -> {
                if ((stack[stIdx].token == Types.Tokens.DO) || (stack[stIdx].token == Types.Tokens.DOWHILE) || (stack[stIdx].token == Types.Tokens.DOUNTIL)) {
                    // Blanks before the optional word; reaching the end of the source is handled
                    // below instead of returning.
                    skipWhite();
                    if (errlvl == Types.ErrLevels.ERROR)
                        return Types.Tokens.DO;
                    String str;
                    long addr = sIdx;
                    // At the end of the source a blank string sends the switch to the plain loop
                    // form.
                    if (errlvl == Types.ErrLevels.EOF)
                        str = " ";
                    else
                        str = GetKeyWord();
                    switch (str) {
                        case "while" -> {
                            if (stack[stIdx].token == Types.Tokens.DO) {
                                addr = stack[stIdx].Eaddr; // original do loop back address
                                // Bottom-tested loop: opcode, 16-bit loop-back address, then the
                                // condition. Popping closes the do.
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
                        // Plain loop: rewinds over the peeked word, which belongs to the next
                        // statement.
                        default -> {
                            sIdx = (int) addr;
                            // Top-tested loop: a GOTO back to the DOWHILE/DOUNTIL opcode, then its
                            // exit placeholder is pointed just past that GOTO. For example,
                            // DOWHILE at 0x0200 with the GOTO at 0x0230–0x0232 stores 02 33 at
                            // 0x0201.
                            if ((stack[stIdx].token == Types.Tokens.DOWHILE) || (stack[stIdx].token == Types.Tokens.DOUNTIL)) {
                                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr);
                                addr = stack[stIdx--].Eaddr; // DOWHILE/DOUNTIL address (while eval jump address)
                                // Pre-increment skips the opcode byte at Eaddr and writes the two
                                // address bytes after it.
                                pCode[(int) ++addr] = (byte) (pIdx >> 8);    // patch DOWHILE/DOUNTIL jump address
                                pCode[(int) ++addr] = (byte) (pIdx & 0xFF);  // to loop exit (skip loop)
                            } else {
                                // Plain do/loop: an unconditional jump back to the recorded loop
                                // address.
                                pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
                                pCode[pIdx++] = (byte) (stack[stIdx].Eaddr >> 8);
                                pCode[pIdx++] = (byte) (stack[stIdx--].Eaddr);
                            }
                            // Returns the token of the entry now on top, after the pop.
                            return stack[stIdx].token;
                        }
                    }
                }
                // Reached when the top entry is not a do of any kind.
                listener.compilerStatusUpdate(new CompilerMessage(
                        String.format("Line %d, Error - 'loop' out of context",
                                lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                errlvl = Types.ErrLevels.ERROR;
                return Types.Tokens.LOOP;
            }
            // "analogport name n" only defines a name for port n. It emits no code; later reads
            // emit ANALOGPORT and the low byte of n.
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
            // "digitalport name n" only defines a name for port n; reads and assignments emit the
            // port byte.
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
            // "flexport name port [mode]": allowed only on the listed modules or when module_id is
            // 0. Ports 1 to 16 exist. Ports 1 to 8 take a mode given either as a scalar variable
            // or as a constant. The FLEXPORTINIT record goes into the startup code.
            case "flexport" -> {
                String name;
                long port, size, mode, idx;

                // only if flexport model
                if ((module_id != (byte) Types.ModuleID.dS2824.getValue()) && (module_id != (byte) Types.ModuleID.dS378.getValue()) && (module_id != (byte) Types.ModuleID.tcp184.getValue()) &&
                        (module_id != 0)) {
                    // Sent as a warning, yet errlvl is set to ERROR, so compilation still stops.
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Flexport not available on this module", lineCnt), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.FLEXPORTINIT;
                }
                // Name and port are read before the checks; the name is registered only at the
                // end.
                name = GetKeyWord();
                port = GetConst();
                // Ports outside 1 to 16 fall through to the "Port does not exist" error at the
                // end.
                if ((port > 0) && (port < 17)) { // make sure port exists
                    pStartCode[pStartIdx++] = (byte) Types.Tokens.FLEXPORTINIT.getValue();
                    pStartCode[pStartIdx++] = (byte) port;
                    if ((port > 0) && (port < 9)) {
                        // flexport mode
                        skipWhite();
                        // must be a register name, or a number
                        idx = sIdx;
                        // If the word names a variable, the record gets its width token and 16-bit
                        // address. Otherwise the scan is rewound and the word is read as a
                        // constant.
                        String str = GetKeyWord();
                        if (symbol.Exists(Types.SymTypes.VAR, str)) {
                            size = symbol.GetSize(Types.SymTypes.VAR, str);
                            // is var - setup for 8, 16 or 32bit read
                            idx = symbol.GetVal(Types.SymTypes.VAR, str);
                            // Array variables are rejected.
                            if (symbol.GetDims(Types.SymTypes.VAR, str) > 0) {
                                listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s", lineCnt, name),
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
                            // is const
                            sIdx = (int) idx;
                            // Constant mode: NUM1 followed by one byte. Named constants work
                            // through GetConst. For example, analogref3 gives 3, counter gives 7
                            // and counterpullup gives 8.
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.NUM1.getValue();
                            mode = GetConst();
                            switch ((int) mode) {
                                // Only these mode values are accepted.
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
                        // Ports 9 to 16 always get NUM1 0 for their mode.
                        pStartCode[pStartIdx++] = 0; // default
                    }
                    if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    // The name is registered only in pass one, and only after the record was
                    // written.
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
            // "serialport name port rx tx" reserves a RAM block holding both FIFOs plus 44 bytes.
            // The symbol's value is the block's RAM address, which later serial reads, writes and
            // assertions emit as 24 bits.
            case "serialport" -> {
                String name;
                long port, RxFifoSize, TxFifoSize;

                while ((RamIdx & 3) > 0) RamIdx++; // word align
                // RAM is first moved up to a multiple of 4. For example, 0x4203 becomes 0x4204.
                name = GetKeyWord();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                if (symbol.pass == 1) {
                    if (symbol.Exists(Types.SymTypes.SERIALPORT, name)) {
                        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, name),
                                lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                        return Types.Tokens.SERIALINIT;
                    }
                    // The value is the already aligned RAM address.
                    symbol.Add(new SymbolEntry(Types.SymTypes.SERIALPORT, name, RamIdx)); // symbol name is used to access port, value is RAM index
                }
                // Three constants in order: port number, receive size, transmit size.
                port = GetConst(); // port
                RxFifoSize = GetConst(); // RxFifoSize
                TxFifoSize = GetConst(); // TxFifoSize
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                // check if valid
                if ((port < 1) || (port > MAXSERIALPORTS)) {
                    // Only ports 1 to MAXSERIALPORTS are accepted.
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Serial port out of range", lineCnt), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                    return Types.Tokens.SERIALINIT;
                }

                // Each size grows by one and is raised to at least 4. For example, "serialport s 1
                // 63 63" gives 64 and 64, so RamIdx grows by 64 + 64 + 44 = 172.
                RxFifoSize += 1;
                TxFifoSize += 1;
                if (RxFifoSize < 4) RxFifoSize = 4; // minimum is 4
                if (TxFifoSize < 4) TxFifoSize = 4;
                Varmap.append(String.format("%04X   %s\n", RamIdx, name));
                // SERIALINIT record: 24-bit RAM address, port byte, then each FIFO size as 24
                // bits.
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
                // Unlike strings, the serial check always uses the RAM limit, MAXMEMORY.
                if (RamIdx > MAXMEMORY) {
                    // Sent as a warning but sets ERROR.
                    listener.compilerStatusUpdate(new CompilerMessage(
                            String.format("Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available",
                                    lineCnt, RamIdx, MAXMEMORY), lineCnt, CompileMessageType.MessageType.WARNING));
                    errlvl = Types.ErrLevels.ERROR;
                }
                return Types.Tokens.SERIALINIT;
            }
            // "tcpip.<setting>". Network settings go into the startup code as a literal string or
            // a string variable. port and dhcp take a constant or a scalar variable. Read, Write
            // and ReadMacAddr emit runtime code in pCode.
            case "tcpip" -> {
                String str;
                // The '.' is required right after the keyword, apart from blanks.
                if (!CheckChar('.')) return Types.Tokens.ZILCH; // expected '.'
                str = GetKeyWord();
                long idx;
                switch (str) {
                    // Each pair gives the subcommand for the literal form and for the variable
                    // form.
                    case "hostname" -> InsertTCPIPStrVar(Types.SubCmds.HOSTNAMESTR, Types.SubCmds.HOSTNAMEVAR);
                    case "ip" -> InsertTCPIPStrVar(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                    case "mask" -> InsertTCPIPStrVar(Types.SubCmds.MASKSTR, Types.SubCmds.MASKVAR);
                    case "gateway" -> InsertTCPIPStrVar(Types.SubCmds.GATEWAYSTR, Types.SubCmds.GATEWAYVAR);
                    case "dns", "dns1" -> InsertTCPIPStrVar(Types.SubCmds.DNS1STR, Types.SubCmds.DNS1VAR);
                    case "dns2" -> InsertTCPIPStrVar(Types.SubCmds.DNS2STR, Types.SubCmds.DNS2VAR);
                    case "port" -> {
                        skipWhite();
                        // A leading digit means a literal port, stored as 16 bits. Otherwise a
                        // scalar variable name is read.
                        if (Character.isDigit(code.charAt(sIdx))) {
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.TCPPORTSTR.getValue();
                            long port = GetConst();
                            pStartCode[pStartIdx++] = (byte) (port >> 8);
                            pStartCode[pStartIdx++] = (byte) (port & 0xFF);
                        } else {
                            // The variable name is read with IsTextChar only, so the first
                            // character is not checked to be a letter.
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.TCPPORTVAR.getValue();
                            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            // The record gets the variable's width token (INT8, INT16 or INT32)
                            // and its 16-bit address.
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
                        // The TCPIP opcode is written before the form of the dhcp operand is
                        // known.
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        skipWhite();
                        // A scalar variable selects DHCPVAR. Anything else is read as a constant
                        // flag.
                        if (IsNumericVar()) {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.DHCPVAR.getValue();
                            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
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
                            // Any nonzero value is stored as 1. For example, "tcpip.dhcp 5" stores
                            // 1.
                            if (port != 0L) port = 1L;
                            pStartCode[pStartIdx++] = (byte) port;
                        }
                    }
                    // Runtime read: TCPIP, then the string operand. Its STRING token is replaced
                    // with the TCPREAD subcommand, and an int32 variable address follows.
                    case "Read" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!CheckChar('(')) return Types.Tokens.TCPIP;
                        // Remembers where GetStringVar will put its STRING token, so that byte can
                        // be overwritten with the subcommand.
                        idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        // Resulting bytes: TCPIP, TCPREAD, 24-bit string address.
                        pCode[(int) idx] = (byte) Types.SubCmds.TCPREAD.getValue();
                        if (!CheckChar(',')) return Types.Tokens.TCPIP;
                        GetVarAddr();
                        CheckChar(')');
                    }
                    // Same overwrite as Read, but followed by a runtime expression instead of a
                    // variable address.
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
                    // Only a string operand, whose STRING token becomes TCPREADMAC.
                    case "ReadMacAddr" -> {
                        pCode[pIdx++] = (byte) Types.Tokens.TCPIP.getValue();
                        if (!CheckChar('(')) return Types.Tokens.TCPIP;
                        idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                        pCode[(int) idx] = (byte) Types.SubCmds.TCPREADMAC.getValue();
                        CheckChar(')');
                    }
                    // Unknown names, including different capitalisation of these names, are
                    // reported here.
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Unknown tcpip parameter - %s",
                                        lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }
            // "html.<setting>" writes HTTP records into the startup code: a password as a literal
            // or string variable, a port as a literal or scalar variable, or a setup flag as a
            // variable or constant.
            case "html" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH; // expected '.'
                str = GetKeyWord();
                long idx;
                switch (str) {
                    case "password" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.HTTP.getValue();
                        skipWhite();
                        // A quote selects the literal password, which also counts its bytes into
                        // passwordLen.
                        if (code.charAt(sIdx) == '"') {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPASSWORD.getValue();
                            InsertPasswordString();
                        } else {
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPPASSVAR.getValue();
                            GetStartStringVar();
                        }
                    }
                    // Same literal-or-variable handling as tcpip.port, with the HTTP subcommands.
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
                            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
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
                        // A scalar variable gives HTTPSETVAR plus width token and address.
                        // Otherwise a constant is stored as a 0 or 1 byte.
                        if (IsNumericVar()) {
                            StringBuilder sb = new StringBuilder();  // build var name in sb
                            if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.HTTP;
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPSETVAR.getValue();
                            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) sb.append(code.charAt(sIdx++));
                            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                                long size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                                idx = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Must be single variable, not an array - %s",
                                            lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                                    errlvl = Types.ErrLevels.ERROR;
                                    return Types.Tokens.TCPIP;
                                }
                                switch ((int) size) {
                                    case 1 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT8.getValue();
                                    case 2 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT16.getValue();
                                    case 4 -> pStartCode[pStartIdx++] = (byte) Types.Tokens.INT32.getValue();
                                }
                                pStartCode[pStartIdx++] = (byte) (idx >> 8);
                                pStartCode[pStartIdx++] = (byte) (idx & 0xFF);
                            }
                        } else {
                            // For example, "html.setup 3" stores 1.
                            pStartCode[pStartIdx++] = (byte) Types.SubCmds.HTTPSETUP.getValue();
                            long port = GetConst();
                            if (port != 0L) port = 1L;
                            pStartCode[pStartIdx++] = (byte) port;
                        }
                    }
                    // Returns TCPIP for every html form.
                    default -> {
                        listener.compilerStatusUpdate(new CompilerMessage(
                                String.format("Line %d, Error - Unknown http parameter - %s",
                                        lineCnt, str), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errlvl = Types.ErrLevels.ERROR;
                    }
                }
                return Types.Tokens.TCPIP;
            }
            // "clientport name host p1 [p2]" writes a CLIENTPORT record into the startup code. The
            // symbol's value is the record's offset in the startup buffer. ClientAssign adds
            // pIdxLast to it to get the record's final program address.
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
                    // Uses pStartIdx before the opcode is written, so the value points at the
                    // record's first byte.
                    symbol.Add(new SymbolEntry(Types.SymTypes.CLIENTPORT, name, pStartIdx)); // symbol name is used to access port, value is startup Program Index
                }
                pStartCode[pStartIdx++] = (byte) Types.Tokens.CLIENTPORT.getValue();
                // OK lets get the semantics and build the code
                skipWhite();
                // The host is either a quoted literal (PARAMLIT) or a string variable (PARAMVAR).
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
                // A first numeric parameter, literal or int32 variable, is always read. The second
                // is read only when the first returned true.
                if (InsertStartNumVarParam())
                    InsertStartNumVarParam();
                return Types.Tokens.CLIENTPORT;
            }
            // "easymail name to" writes an EASYMAIL record into the startup code with a literal or
            // variable recipient string. As with clientport, the symbol keeps the record's startup
            // offset.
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
                    // The startup offset stored here is turned into an absolute address by
                    // EasymailAssign.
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
            // "emailport name text" takes only a quoted literal. The symbol keeps the record's
            // startup offset for EmailAssign.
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
            // "email.<setting>" writes one EMAIL startup record per line. server, username,
            // password and from take quoted literals, port is a 16-bit constant and ssl is a 0 or
            // 1 flag. Other names emit nothing.
            case "email" -> {
                String str;
                if (!CheckChar('.')) return Types.Tokens.ZILCH;
                str = GetKeyWord();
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
                    // For example, "email.port 587" stores 02 4B.
                    case "port" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILPORTNUM.getValue();
                        long port = GetConst();
                        pStartCode[pStartIdx++] = (byte) (port >> 8);
                        pStartCode[pStartIdx++] = (byte) (port & 0xFF);
                    }
                    // Any nonzero value is stored as 1.
                    case "ssl" -> {
                        pStartCode[pStartIdx++] = (byte) Types.Tokens.EMAIL.getValue();
                        pStartCode[pStartIdx++] = (byte) Types.SubCmds.EMAILSSL.getValue();
                        long port = GetConst();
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
            // "UTCport name ..." takes either a string variable plus an int32 variable address, or
            // a literal hour offset with optional ":minutes" plus one more constant byte. The
            // symbol value is always 0 and is used only to recognise the name.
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
                    symbol.Add(new SymbolEntry(Types.SymTypes.UTCPORT, name, 0L)); // symbol name is used to access port
                }
                // The UTCPORT opcode goes in before the operand form is known.
                pStartCode[pStartIdx++] = (byte) Types.Tokens.UTCPORT.getValue();
                // OK lets get the semantics and build the code
                skipWhite();
                // The string-variable form has no clamping.
                if (IsStringVar()) {
                    // var string
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMVAR.getValue();
                    GetStartStringVar();
                    if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                    // GetStartVarAddr accepts only a scalar int32 and writes its 16-bit address.
                    GetStartVarAddr();
                } else {
                    // immediate GMT offset in hr
                    pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMLIT.getValue();
                    long offset = GetConst();
                    // Hours are clamped to -11..14 before being turned into seconds. For example,
                    // 20 becomes 14 and gives 50400.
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
                        // Minutes are clamped to 0 to 59 and taken as seconds in the hour's
                        // direction. For example, "5:30" gives 5*3600 + 30*60 = 19800 and "-3:30"
                        // gives -10800 - 1800 = -12600.
                        hh *= 60;
                        offset += (offset < 0) ? -hh : hh;
                    }
                    // The offset is written as a 32-bit big-endian number of seconds. For example,
                    // 19800 gives 00 00 4D 58.
                    pStartCode[pStartIdx++] = (byte) (offset >> 24);
                    pStartCode[pStartIdx++] = (byte) (offset >> 16);
                    pStartCode[pStartIdx++] = (byte) (offset >> 8);
                    pStartCode[pStartIdx++] = (byte) offset;
                    // The next constant is stored as a single byte, keeping only its low 8 bits.
                    offset = GetConst();
                    pStartCode[pStartIdx++] = (byte) offset;
                }
                return Types.Tokens.UTCPORT;
            }
            // "const name expr" defines a compile-time value and emits no code.
            case "const" -> {
                GenConst();
                return Types.Tokens.NUM1;
            }
            // "aes.key" writes a literal or string-variable key into the startup code.
            // "aes.encrypt" and "aes.decrypt" emit runtime code whose STRING token is replaced by
            // the subcommand.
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
                        pCode[pIdx++] = (byte) Types.Tokens.AES.getValue();
                        if (!CheckChar('(')) return Types.Tokens.AES;
                        // Position of the STRING token that GetStringVar is about to write.
                        long idx = pIdx;
                        GetStringVar(false);
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.AES;
                        // Resulting bytes: AES, AESENCRYPT, 24-bit string address, then the
                        // expression.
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
            // "FSopen(v, s)": FSOPEN, the 16-bit address of int32 v, then the STRING token and
            // 24-bit address of s. The opening parenthesis is checked before any byte is written.
            case "FSopen" -> {
                if (!CheckChar('(')) return Types.Tokens.FSOPEN;
                pCode[pIdx++] = (byte) Types.Tokens.FSOPEN.getValue();
                GetVarAddr();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                if (!CheckChar(',')) return Types.Tokens.FSOPEN;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
                CheckChar(')');
                return Types.Tokens.FSOPEN;
            }
            // "FSclose(v)": FSCLOSE followed by the 16-bit address of an int32 variable.
            case "FSclose" -> {
                if (!CheckChar('(')) return Types.Tokens.FSCLOSE;
                pCode[pIdx++] = (byte) Types.Tokens.FSCLOSE.getValue();
                GetVarAddr();
                if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.FSCLOSE;
                CheckChar(')');
                return Types.Tokens.FSCLOSE;
            }
            // "FSread(v, s, w)": two int32 addresses around a string operand.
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
            // "counters v1 v2 ...": SETCOUNTERS, a count byte, then the 16-bit address of each
            // int32 variable. The list ends at the first word that is not a variable, or after 8
            // entries.
            case "counters" -> {
                long idx;
                pStartCode[pStartIdx++] = (byte) Types.Tokens.SETCOUNTERS.getValue();
                // The count byte starts at 0 and is incremented in place as each variable is
                // added.
                idx = pStartIdx;
                pStartCode[pStartIdx++] = 0;
                for (; ; ) {
                    int x = sIdx;
                    // Peeks at the next word and restores the position, so GetStartVarAddr reads
                    // the name itself.
                    String str = CheckKeyWord();
                    sIdx = x;
                    if (symbol.Exists(Types.SymTypes.VAR, str)) {
                        GetStartVarAddr();
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.SETCOUNTERS;
                        pStartCode[(int) idx]++;
                        // For example, with ten variables listed only the first eight are taken;
                        // the scan stops before the ninth.
                        if (pStartCode[(int) idx] >= 8) break;
                        continue;
                    }
                    break;
                }
                return Types.Tokens.SETCOUNTERS;
            }
            // Any other keyword must name an assignable symbol. The tables are tried in a fixed
            // order (variables, strings, ports, then "system"), so a name found in an earlier
            // table wins.
            default -> {
                // Numeric variables pass their address, byte size and number of dimensions to
                // doAssign.
                if (symbol.Exists(Types.SymTypes.VAR, key)) {
                    doAssign(symbol.GetVal(Types.SymTypes.VAR, key), symbol.GetSize(Types.SymTypes.VAR, key),
                            symbol.GetDims(Types.SymTypes.VAR, key));
                    if (errlvl != Types.ErrLevels.NONE)
                        return Types.Tokens.ZILCH;
                } else if (symbol.Exists(Types.SymTypes.STRING, key)) {
                    // '[' is tested without skipping blanks, so it must directly follow the name
                    // to address one character.
                    if (code.charAt(sIdx) == '[') { // is a char element of a string
                        doAryAssign(symbol.GetVal(Types.SymTypes.STRING, key));
                        if (errlvl != Types.ErrLevels.NONE)
                            return Types.Tokens.ZILCH;
                    } else { // is a string
                        // Whole-string assignment needs the string's declared size for the literal
                        // overflow check.
                        doStrAssign(symbol.GetVal(Types.SymTypes.STRING, key),
                                symbol.GetSize(Types.SymTypes.STRING, key));
                        if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
                    }
                } else {
                    // The port and mail assignments receive the symbol's value. For serial ports
                    // that is a RAM address; for client, email and easymail ports it is a startup
                    // offset.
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
                                            // "system" is not a symbol, so it is matched by name.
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
                // Every successful assignment returns STRASSIGN, whatever its target type.
                return Types.Tokens.STRASSIGN;
            }
        }
    }

    //Reads a keyword, reporting an error if none is found
    private String GetKeyWord() {
        // Reads a name that starts with a letter and continues while IsTextChar accepts
        // characters, leaving sIdx after it. At the end of the source it returns an empty string
        // with errlvl EOF and no message.
        StringBuilder sb = new StringBuilder();
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return "";

        // A non-letter start is an error, and the empty name appears in the message.
        if (Character.isLetter(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
                sb.append(code.charAt(sIdx++));
            }
            return sb.toString();
        }
        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
        errlvl = Types.ErrLevels.ERROR;
        return "";
    }

    /**
     * "assert port operand": emits ASSERT, the 16-bit source line, and the serial port's 24-bit
     * RAM address. It then takes either a numeric variable followed by a decimal number, or a
     * string variable followed by an optional quoted literal.
     */
    private void doAssert() {

        pCode[pIdx++] = (byte) Types.Tokens.ASSERT.getValue();
        // The line number where the assert appears is stored in the code.
        pCode[pIdx++] = (byte) (lineCnt >> 8);
        pCode[pIdx++] = (byte) (lineCnt & 0xFF);

        String key = GetKeyWord();
        if (errlvl != Types.ErrLevels.NONE) return;

        // The first name must be a declared serial port; otherwise the error at the end is
        // reported.
        if (symbol.Exists(Types.SymTypes.SERIALPORT, key)) {
            long x = symbol.GetVal(Types.SymTypes.SERIALPORT, key);

            pCode[pIdx++] = (byte) (x >> 16);
            pCode[pIdx++] = (byte) (x >> 8);
            pCode[pIdx++] = (byte) x;

            // The variable is compiled as an expression operand, then GetNum reads a plain decimal
            // number. If no digits follow, the number is 0.
            if (IsNumericVar()) {
                GetVar();
                if (errlvl != Types.ErrLevels.NONE) return;

                InsertNum(GetNum());
            } else if (IsStringVar()) {
                // The string operand takes no ".section" suffix.
                GetStringVar(false);
                skipWhite();
                if (errlvl != Types.ErrLevels.NONE) return;

                // Literal characters are copied one byte each, truncated to the low 8 bits, and
                // terminated by a 0 byte. An empty literal "" gives only the 0 byte.
                if (code.charAt(sIdx) == '"') {
                    sIdx++;
                    while (code.charAt(sIdx) != '\"') {
                        pCode[pIdx++] = (byte) code.charAt(sIdx++);
                    }
                    pCode[pIdx++] = 0;
                    sIdx = sIdx + 1;
                }
            }
            return;
        }
        listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Serial port expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
        errlvl = Types.ErrLevels.ERROR;
    }

    /**
     * Peeks whether the next word is a declared numeric variable. The position is restored
     * whatever the result.
     */
    private boolean IsNumericVar() {
        String var;
        int x = sIdx;

        var = GetKeyWord();
        // Restored before errlvl is checked, so a failed read leaves the scan position unchanged.
        sIdx = x;
        if (errlvl != Types.ErrLevels.NONE) return false;

        if (symbol.Exists(Types.SymTypes.VAR, var)) {
            return true;
        }
        return false;
    }

    /**
     * Emits one expression operand for a name. Numeric variables become a width token and an
     * address, with index expressions for arrays. Indexed or dotted strings become VARn or VARx
     * forms. UTC ports become date and time fields. Any other name is emitted as a constant
     * number.
     */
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
        // IsTextChar holds, up to the end of the source.
        while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
            sb.append(code.charAt(sIdx++));
        }

        // VAR is checked first, so a name also declared as a string or constant is read as a
        // variable.
        if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
            size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
            addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
            declaredDims = symbol.GetDims(Types.SymTypes.VAR, sb.toString());
            // Width and arrayness pick the token. Any other size with no dimensions falls through
            // to INT32ARY.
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

            // Scalars use a 16-bit address, while arrays use 24 bits followed by bracketed index
            // expressions.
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
                // Each index is a full runtime expression. The loop condition consumes the ',' or
                // ']' after it. For example, "a[i, j+1]" counts 2 dimensions.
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

                // EVALBREAK ends the index list.
                pCode[pIdx++] = (byte) Types.Tokens.EVALBREAK.getValue();

                // The number of indexes must equal the declared number of dimensions.
                if (declaredDims != dims) {
                    listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - %d dimensions provided, %d expected", lineCnt, dims, declaredDims), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errlvl = Types.ErrLevels.ERROR;
                    return;
                }

            }


        } else if (symbol.Exists(Types.SymTypes.STRING, sb.toString())) {
            addr = symbol.GetVal(Types.SymTypes.STRING, sb.toString());
            skipWhite();
            // "s[expr]" reads one character: VARn, the 24-bit address, the index expression, then
            // EVALBREAK.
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
                // "s.Function" emits VARx, the 24-bit address and a subcommand. Some subcommands
                // take arguments.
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
                    // The argument is the 16-bit address of an int32 variable.
                    case "GetNumAscii":
                        pCode[pIdx++] = (byte) Types.SubCmds.GETNUMASCII.getValue();
                        if (!CheckChar('(')) return;
                        GetVarAddr();
                        if (errlvl != Types.ErrLevels.NONE) return;

                        CheckChar(')');
                        break;
                    // An int32 variable address, then an expression.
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
                    // A required first expression and an optional second one; without the second,
                    // a constant is inserted as the existing comment says.
                    case "CRC":
                        pCode[pIdx++] = (byte) Types.SubCmds.CRC.getValue();
                        if (!CheckChar('(')) return;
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
            // A UTC port name must be followed by '.' and a date or time field name.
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
            // A name found in no table is looked up as a constant. User CONST symbols win over the
            // built-in names in constLookup, and unknown names end in its error.
            if (symbol.Exists(Types.SymTypes.CONST, sb.toString()))
                InsertNum(symbol.GetVal(Types.SymTypes.CONST, sb.toString()));
            else
                InsertNum(constLookup(sb.toString()));
        }
    }

    /**
     * Skips blanks and then consumes exactly one character, even when it is not the expected one.
     * On a mismatch it reports "'c' expected" and sets ERROR.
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
     * Compiles one operand and, if an operator follows, recurses for the rest. Tokens are emitted
     * in source order. For example, "a + 2 * b" gives operand a, PLUS, NUM1 2, MULTIPLY, operand
     * b.
     */
    private void doEval() {
        skipWhite();

        // At the end of the source nothing is emitted.
        if (errlvl != Types.ErrLevels.NONE) return;

        //Starts with a letter - text operand
        if (Character.isLetter(code.charAt(sIdx))) {
            // Each Is* test peeks at the word and rewinds, except IsTcpip and IsSystem, which
            // leave sIdx after the keyword when they match. GetTcpip and GetSystem therefore start
            // at the '.'.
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
                // Everything else with a letter start, including constants and named values, goes
                // through GetVar.
                GetVar();
            }
        }
        // % is a Binary Constant
        else if (code.charAt(sIdx) == '%') {
            // Numeric literals of every base are emitted by InsertNum in the smallest encoding.
            InsertNum(GetBinary());
        }
        // $ is a Hex Constant
        else if (code.charAt(sIdx) == '$') {
            InsertNum(GetHex());
        }
        // 0x is also a Hex Constant
        else if ((code.charAt(sIdx) == '0') && (code.charAt(sIdx + 1) == 'x')) {
            // Only a lowercase x after 0 is treated as hex here.
            InsertNum(GetHex());
        }
        // Begins with a ' is a char literal
        else if (code.charAt(sIdx) == '\'') {

            // For example, 'A' emits NUM1 41.
            InsertNum(GetLiteralChar());

        }
        //Standard base 10 number. May or may not have a - for negative
        else if (Character.isDigit(code.charAt(sIdx)) || (code.charAt(sIdx) == '-')) {
            // A leading '-' is read as part of the number, not as a unary operator.
            InsertNum(GetNum());
        }
        //Open Brackets, recurse out to another doEval
        else if (code.charAt(sIdx) == '(') {
            // Parentheses are kept as tokens around the nested expression. The ')' is required
            // right after it, and only blanks may come before it.
            pCode[pIdx++] = (byte) Types.Tokens.OPENBRACKET.getValue();
            sIdx++;
            doEval();
            if (errlvl != Types.ErrLevels.NONE) return;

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
        // Blanks after the operand, so the operator test sees the next real character.
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return;
        //If the operand is followed by an operator, evaluate the rest

        if (IsOperator())
            doEval();
    }

    //Looks forward to see if we have a Digital KeyWord
    private boolean IsDigitalIO() {
        // Peeks at the next word and reports whether it is a declared digital port. sIdx is always
        // restored.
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
        // Like GetKeyWord, but a non-letter start returns an empty string without an error.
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
        return "";
    }

    /**
     * DIGITALPORT followed by the low byte of the port number from the declaration.
     */
    private void GetDigitalIO() {
        String s;
        long port;
        s = CheckKeyWord();
        port = symbol.GetVal(Types.SymTypes.DIGITALPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.DIGITALPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a Analog KeyWord
    private boolean IsAnalogIO() {
        // Same peek as IsDigitalIO, against analog port names.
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

    /**
     * ANALOGPORT followed by the low byte of the declared port number.
     */
    private void GetAnalogIO() {
        String s;
        long port;
        s = CheckKeyWord();
        port = symbol.GetVal(Types.SymTypes.ANALOGPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.ANALOGPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a FLEXIO KeyWord
    private boolean IsFlexIO() {
        // Same peek, against flexport names.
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

    /**
     * FLEXPORT followed by the low byte of the declared port.
     */
    private void GetFlexIO() {
        String s;
        long port;

        s = CheckKeyWord();
        port = symbol.GetVal(Types.SymTypes.FLEXPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.FLEXPORT.getValue();
        pCode[pIdx++] = (byte) (port & 0xFF);
    }

    //Looks forward to see if we have a Serial KeyWord
    private boolean IsSerial() {
        // Matches only a serial port name that is followed by '.'. The position is restored either
        // way.
        String s;
        int idx;
        boolean b = false;

        idx = sIdx;
        s = CheckKeyWord();
        if (symbol.Exists(Types.SymTypes.SERIALPORT, s)) {
            if (CheckChar('.'))
                b = true;
        }
        sIdx = idx;
        return b;
    }

    /**
     * SERIAL, the port's 24-bit RAM address, then one property subcommand. The name is re-read
     * from the position IsSerial restored.
     */
    private void GetSerial() {
        String s;
        long port;
        s = CheckKeyWord();
        port = symbol.GetVal(Types.SymTypes.SERIALPORT, s);
        pCode[pIdx++] = (byte) Types.Tokens.SERIAL.getValue();
        pCode[pIdx++] = (byte) (port >> 16);
        pCode[pIdx++] = (byte) (port >> 8);
        pCode[pIdx++] = (byte) port;
        // The '.' was already confirmed by IsSerial and is consumed here.
        CheckChar('.');
        s = CheckKeyWord();

        // Read-only properties. Any other name is reported as an unknown serial value.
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
        // On a match, sIdx is deliberately left after "tcpip" for GetTcpip; otherwise it is
        // restored.
        String s;
        int idx;

        idx = sIdx;
        s = CheckKeyWord();
        if (s.equals("tcpip"))
            return true;

        sIdx = idx;
        return false;
    }

    //get values associated with tcpip
    private void GetTcpip() {
        // TCPIP followed by a subcommand. Only Length is readable in expressions.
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
        // Like IsTcpip: on a match, sIdx is left after "system" for GetSystem.
        String s;
        int idx;

        idx = sIdx;
        s = CheckKeyWord();
        if (s.equals("system"))
            return true;

        sIdx = idx;
        return false;
    }

    //get values associated with system
    private void GetSystem() {
        // SYSTEM followed by one subcommand. Relays, Flags and Schedules also take a bracketed
        // index expression.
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

	/**
	 * Picks the shortest encoding that holds x, written big-endian. For example, 100 gives NUM1
	 * 64, 300 gives NUM2 01 2C, 70000 gives NUM4 00 01 11 70, and -1 gives NUM1 FF.
	 */
	private void InsertNum(long x) {
		// determine best options for this number
		if (x > -129 && x < 128) {
			pCode[pIdx++] = (byte) Types.Tokens.NUM1.getValue();
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
		else if (x > -32769 && x < 32768) {
			// Two bytes cover -32768 to 32767.
			pCode[pIdx++] = (byte) Types.Tokens.NUM2.getValue();
			pCode[pIdx++] = (byte) ((x >> 8) & 0xFF);
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
		else {
			// Anything wider keeps only the low 32 bits.
			pCode[pIdx++] = (byte) Types.Tokens.NUM4.getValue();
			pCode[pIdx++] = (byte) ((x >> 24) & 0xFF);
			pCode[pIdx++] = (byte) ((x >> 16) & 0xFF);
			pCode[pIdx++] = (byte) ((x >> 8) & 0xFF);
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
	}

	/**
	 * Skips the '%' and parses the following 0 and 1 digits as base 2. For example, "%1010" gives
	 * 10.
	 */
	private int GetBinary() {
		StringBuilder sb = new StringBuilder();
		sIdx++;
		while ((sIdx != code.length()) && (code.charAt(sIdx) == '0' || code.charAt(sIdx) == '1')) {
			sb.append(code.charAt(sIdx++));
		}
		int x = Integer.parseInt(sb.toString(), 2);
		return x;
	}

	// $ or 0x prefixed hex number
	private long GetHex() {
		// Skips the first character ('$', or the 0 of "0x"), skips an x or X if present, and
		// parses hex digits. For example, both "$1F" and "0x1F" give 31.
		StringBuilder sb = new StringBuilder();
		sIdx++;
		if (code.charAt(sIdx) == 'x' || code.charAt(sIdx) == 'X') {
			sIdx++;
		}
		while ((sIdx != code.length()) && isHexChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		return Long.parseLong(sb.toString(), 16);
	}

	/**
	 * Accepts 0-9, a-f and A-F.
	 */
	private boolean isHexChar(char c) {
		return ('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F');
	}

	// parses a single quoted char literal ('A') and returns its char code
	private int GetLiteralChar() {
		// Reads one character between single quotes and returns its code. For example, 'A' gives
		// 65. A missing closing quote is reported after that character has been consumed.
		sIdx++;
		int x = code.charAt(sIdx++);

		// closing quote
		if (code.charAt(sIdx++) != '\'') {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - const number expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
			errlvl = Types.ErrLevels.ERROR;
		}

		return x;
	}

	/**
	 * Reads an optional '-' and decimal digits into an int. When no characters are read at all, it
	 * returns 0.
	 */
	private int GetNum() {
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (code.charAt(sIdx) == '-') sb.append(code.charAt(sIdx++));
		while ((sIdx != code.length()) && Character.isDigit(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		if (sb.toString().length() == 0) {
			return 0;
		}
		int x = Integer.parseInt(sb.toString());
		return x;
	}

	/**
	 * Emits an arithmetic or bitwise operator token and consumes it. Two-character forms ("//" for
	 * modulus, "<<", ">>") are tested before their one-character prefixes. Single '<' and '>' are
	 * left for doComparator.
	 */
	private boolean IsOperator() {
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return false;

		// A '+' followed by a string literal is not taken as an operator. The position is put back
		// on the '+' and false is returned.
		if (code.charAt(sIdx) == '+') {
			int idx = sIdx++;
			skipWhite();
			if (code.charAt(sIdx) != '"') {
				pCode[pIdx++] = (byte) Types.Tokens.PLUS.getValue();
				return true;
			}

			// back up if a string follows
			sIdx = idx;
		}

		else if (code.charAt(sIdx) == '-') {
			pCode[pIdx++] = (byte) Types.Tokens.MINUS.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '*') {
			pCode[pIdx++] = (byte) Types.Tokens.MULTIPLY.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '/' && code.charAt(sIdx + 1) == '/') {
			// "//" is modulus, so it must be matched before "/" is taken as divide.
			pCode[pIdx++] = (byte) Types.Tokens.MODULUS.getValue();
			sIdx += 2;
			return true;
		}

		else if (code.charAt(sIdx) == '/') {
			pCode[pIdx++] = (byte) Types.Tokens.DIVIDE.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '&')  // and
		{
			pCode[pIdx++] = (byte) Types.Tokens.AND.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '|')  // or
		{
			pCode[pIdx++] = (byte) Types.Tokens.OR.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '^')  // xor
		{
			pCode[pIdx++] = (byte) Types.Tokens.XOR.getValue();
			sIdx++;
			return true;
		}

		else if (code.charAt(sIdx) == '<' && code.charAt(sIdx + 1) == '<')  // shift left
		{
			pCode[pIdx++] = (byte) Types.Tokens.SHIFTLEFT.getValue();
			sIdx += 2;
			return true;
		}

		else if (code.charAt(sIdx) == '>' && code.charAt(sIdx + 1) == '>')  // shift right
		{
			pCode[pIdx++] = (byte) Types.Tokens.SHIFTRIGHT.getValue();
			sIdx += 2;
			return true;
		}

		else {
			return false;
		}
		return false;
	}

	// gets a variables address, needs to be int32, non array
	private void GetVarAddr() {
		// Writes only the 16-bit address of a scalar int32 variable, with no type token.
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return;

		while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}

		// Other widths and arrays are rejected with separate messages.
		if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
			if (symbol.GetSize(Types.SymTypes.VAR, sb.toString()) != 4) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				return;
			}
			if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) != 0) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				return;
			}
			//get the memory address or index into RAM if this is a ram variable
			long addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());

			// address is written as 16 bits
			pCode[pIdx++] = (byte) (addr >> 8);
			pCode[pIdx++] = (byte) (addr & 0xFF);
		}
		else {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
			errlvl = Types.ErrLevels.ERROR;
		}
	}

	/**
	 * Built-in named values. Some are accepted only on certain modules, or on any module when
	 * module_id is 0. A rejected or unknown name sets ERROR and returns 0.
	 */
	private int constLookup(String s) {
		switch (s) {
			case "analogref3":
				// For example, analogref3 gives 3 only on the dS378 module or when module_id is 0.
				if (module_id != (byte) Types.ModuleID.dS378.getValue() && module_id != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error -invalid option for this module - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.WARNING));
					errlvl = Types.ErrLevels.ERROR;
				}
				else return 3;
				break;
			case "analogref4":
				if (module_id != (byte) Types.ModuleID.dS2824.getValue() && module_id != (byte) Types.ModuleID.tcp184.getValue() && module_id != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error -invalid option for this module - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.WARNING));
					errlvl = Types.ErrLevels.ERROR;
				}
				else return 4;
				break;
			case "analogref5":
				if (module_id != (byte) Types.ModuleID.dS2824.getValue() && module_id != (byte) Types.ModuleID.tcp184.getValue() && module_id != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error -invalid option for this module - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.WARNING));
					errlvl = Types.ErrLevels.ERROR;
				}
				else return 5;
				break;
			case "counter":
				if (module_id != (byte) Types.ModuleID.tcp184.getValue() && module_id != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error -invalid option for this module - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.WARNING));
					errlvl = Types.ErrLevels.ERROR;
				}
				else return 7;
				break;
			// Synonyms share one value: on, even, active and digitalpullup all give 1.
			case "on":
			case "even":
			case "active":
			case "digitalpullup":
				return 1;
			case "off":
			case "none":
			case "inactive":
			case "digitalnopullup":
				return 0;
			case "odd":
				return 2;
			case "counterpullup":
				if (module_id != (byte) Types.ModuleID.tcp184.getValue() && module_id != 0) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error -invalid option for this module - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.WARNING));
					errlvl = Types.ErrLevels.ERROR;
				}
				else return 8;
				break;
			default:
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, s), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				break;
		}
		// Reached after an error.
		return 0;
	}

	/**
	 * Peeks whether the next word names a declared string. The position is restored before errlvl
	 * is checked.
	 */
	private boolean IsStringVar() {
		int x = sIdx;
		String var = CheckKeyWord();
		sIdx = x;
		if (errlvl != Types.ErrLevels.NONE) return false;

		if (symbol.Exists(Types.SymTypes.STRING, var)) {
			return true;
		}
		return false;
	}

	/**
	 * Emits STRING and a 24-bit address for a named string. When SectionAlowed is true,
	 * ".ToUpper", ".ToLower", ".Mid" or ".GetText" may follow: the token becomes STRINGSECTION and
	 * a subcommand with arguments is added. Several callers overwrite the STRING token afterwards
	 * with their own subcommand.
	 */
	private void GetStringVar(boolean SectionAlowed) {
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return;

		while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}

		// The name is read with IsTextChar only; an unknown name is reported at the end.
		if (symbol.Exists(Types.SymTypes.STRING, sb.toString())) {
			//get the memory address or index into RAM if this is a ram variable
			long addr = symbol.GetVal(Types.SymTypes.STRING, sb.toString());

			// set the token and addr
			int Idx = pIdx;
			// Idx remembers the token position so a section suffix can change it in place.
			pCode[pIdx++] = (byte) Types.Tokens.STRING.getValue();
			// address is written as 24 bits
			pCode[pIdx++] = (byte) (addr >> 16);
			pCode[pIdx++] = (byte) (addr >> 8);
			pCode[pIdx++] = (byte) (addr & 0xFF);

			skipWhite();
			// A '.' right after the string, apart from blanks, starts a section.
			if ((sIdx != code.length()) && (code.charAt(sIdx) == '.')) {
				// a section is only allowed where the caller permits it
				if (!SectionAlowed) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Sub Command not permitted here - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
					errlvl = Types.ErrLevels.ERROR;
					return;
				}

				// The STRING token written above becomes STRINGSECTION, and the address bytes stay
				// in place.
				pCode[Idx] = (byte) Types.Tokens.STRINGSECTION.getValue();

				// get the section routine either ToUpper, ToLower, Mid or GetText
				sIdx++;
				skipWhite();
				sb.setLength(0);
				while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
					sb.append(code.charAt(sIdx++));
				}

				// call the correct routine
				switch (sb.toString()) {
					// ToUpper, ToLower and Mid all take the same optional pair of range arguments.
					case "ToUpper":
						pCode[pIdx++] = (byte) Types.SubCmds.TOUPPER.getValue();
						GetStrMidParameters();
						break;

					case "ToLower":
						pCode[pIdx++] = (byte) Types.SubCmds.TOLOWER.getValue();
						GetStrMidParameters();
						break;

					case "Mid":
						pCode[pIdx++] = (byte) Types.SubCmds.MID.getValue();
						GetStrMidParameters();
						break;

					// The argument is the 16-bit address of an int32 variable.
					case "GetText":
						pCode[pIdx++] = (byte) Types.SubCmds.GETTEXT.getValue();
						if (!CheckChar('(')) return;
						GetVarAddr();
						if (errlvl != Types.ErrLevels.NONE) return;
						CheckChar(')');
						break;

					default:
						listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Sub Command - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
						errlvl = Types.ErrLevels.ERROR;
						break;
				}
			}
		}
		else {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Unknown Symbol - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
			errlvl = Types.ErrLevels.ERROR;
		}
	}

	/**
	 * Always emits exactly two values, so the range has a fixed shape. "()" gives 0 and 0, "(a)"
	 * gives a and 0, and "(a, b)" gives both expressions.
	 */
	private void GetStrMidParameters() {
		if (!CheckChar('(')) return;

		// if no arg, insert two zeros
		skipWhite();
		if (code.charAt(sIdx) != ')') {
			// else get start,end indexes
			doEval();

			// get second param if it exists
			skipWhite();
			if (code.charAt(sIdx) == ',') {
				sIdx++;
				doEval();
			}
			else InsertNum(0);
		}
		else {
			InsertNum(0);
			InsertNum(0);
		}

		CheckChar(')');
	}

	/**
	 * Declares a numeric variable or array in the given space. Arrays get a CREATE...ARY startup
	 * record with their dimensions, while scalars emit no code. Both get an address, a symbol in
	 * pass one, and a line in Varmap. The space's allocator is then advanced.
	 */
	private Types.Tokens GenVar(int memSpace, int intSize) {
		int totalSize = 1; // total size of all dimensions
		int dimensions = 0; // number of array dimensions, max 4
		int MemIdx;
		int memSize;

		// get the dataSpace Pointer
		switch (memSpace) {
			// MemIdx is the next free address in the chosen space, and memSize is that space's
			// upper address bound.
			case 0: // EEPROM
				MemIdx = EEVarIdx;
				memSize = MAXEEPROM;
				break;
			case 1: // RAM
				MemIdx = RamIdx;
				memSize = MAXMEMORY;
				break;
			case 2: // FLASH
				MemIdx = FLVarIdx;
				memSize = MAXNVM;
				break;
			default:
				MemIdx = RamIdx;
				memSize = MAXMEMORY;
				break;
		}

		// getVar name
		String var = GetKeyWord();
		// The name is read before any array brackets.
		if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

		// check for array
		skipWhite();
		// '[' starts a declaration of up to 4 dimension sizes.
		if ((sIdx != code.length()) && (code.charAt(sIdx) == '[')) {
			// set token
			switch (intSize) {
				// The record token depends on the element width.
				case 1:
					pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATEINT8ARY.getValue();
					break;
				case 2:
					pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATEINT16ARY.getValue();
					break;
				case 4:
					pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATEINT32ARY.getValue();
					break;
			}

			// insert the index to the Variable address
			pStartCode[pStartIdx++] = (byte) (MemIdx >> 16);
			// 24-bit base address, then a dimension-count byte filled in after the sizes have been
			// read.
			pStartCode[pStartIdx++] = (byte) (MemIdx >> 8);
			pStartCode[pStartIdx++] = (byte) (MemIdx & 0xFF);

			// reserve room for number of dimensions in pStartCode
			int addr = pStartIdx++;

			// Each pass of the loop first skips the '[' or ',' in front of the next size.
			do {
				sIdx++;

				// Each size is a constant expression, written as 16 bits.
				long size = GetConst();
				if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

				// totalSize is the product of all the sizes. For example, [3,4] gives 12 elements.
				totalSize *= size;

				pStartCode[pStartIdx++] = (byte) (size >> 8);
				pStartCode[pStartIdx++] = (byte) (size & 0xFF);
				dimensions++;

				// expect ',' or ']'
				skipWhite();
				if (code.charAt(sIdx) != ',' && code.charAt(sIdx) != ']') {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - ',' or ']' expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
					errlvl = Types.ErrLevels.ERROR;
					return Types.Tokens.ZILCH;
				}
			} while (code.charAt(sIdx) == ',');

			// eat the ']'
			sIdx++;

			// now that we know the number of dimensions, add it in pStartCode
			pStartCode[addr] = (byte) dimensions;

			// out of bounds
			if (dimensions > 4) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Too Many dimensions - %d, Max is 4", lineCnt, dimensions), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				return Types.Tokens.ZILCH;
			}
		}

		// a non-array int32 is aligned to 4 bytes
		if (dimensions == 0 && intSize == 4) {
			while ((MemIdx & 0x03) > 0) MemIdx++;
		}

		// Duplicates are checked only in pass one, and only against other variables.
		if (symbol.pass == 1) {
			// add the symbol, if dup is found then error
			if (symbol.Exists(Types.SymTypes.VAR, var)) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, var), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				return Types.Tokens.ZILCH;
			}
			// The symbol keeps the address, the dimension count and the element width, which
			// GetVar and doAssign read back.
			symbol.Add(new SymbolEntry(Types.SymTypes.VAR, var, MemIdx, dimensions, intSize));
		}

		// Varmap shows memory mapped over to its var names
		Varmap.append(String.format("%04X   %s\n", MemIdx, var));

		// update MemIdx
		if (dimensions > 0) {
			// update the MemIdx for the next use of this space over for any future vars
			MemIdx += totalSize * intSize;

			// move MemIdx past the meta data for the array
			MemIdx += (dimensions * 2) + 1;
		}
		else MemIdx += intSize;

		// The limit is checked after the symbol and record have been written. For example, "int16
		// a[3,4]" at RAM 0x4200 needs 24 data bytes plus 2*2+1 bytes of size data, so the next
		// free address is 0x421D.
		if (MemIdx > memSize) {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available", lineCnt, MemIdx, memSize), lineCnt, CompileMessageType.MessageType.WARNING));
			errlvl = Types.ErrLevels.ERROR;
		}

		// save the index after memory for this var allocated back to corresponding Idx var
		switch (memSpace) {
			// The advanced index goes back into the allocator of the space it came from.
			case 1: // RAM
				RamIdx = MemIdx;
				break;
			case 2: // FLASH
				FLVarIdx = MemIdx;
				break;
			default: // EEPROM
				EEVarIdx = MemIdx;
				break;
		}

		// all var returns the lValue or error
		return Types.Tokens.INT32;
	}

	/**
	 * Evaluates a compile-time constant expression strictly left to right, with parentheses for
	 * grouping. For example, "2 + 3 * 4" gives 20 while "2 + (3 * 4)" gives 14. Operands are
	 * decimal, '%' binary, '$' or "0x" hex, or a name. Returns 0 once an error is set.
	 */
	private long GetConst() {
		long v1, v2;
		v1 = v2 = 0;

		Types.Tokens op = Types.Tokens.ZILCH;

		skipWhite();

		if (errlvl != Types.ErrLevels.NONE) return 0;
		// A parenthesised group is evaluated recursively and must end with ')'.
		if (code.charAt(sIdx) == '(') {
			sIdx++;
			v1 = GetConst();

			if (errlvl != Types.ErrLevels.NONE) return 0;
			if (!CheckChar(')')) return 0;
		}

		else if (code.charAt(sIdx) == '%') {
			v1 = GetBinary();
		}

		else if (code.charAt(sIdx) == '$') {
			v1 = GetHex();
		}

		else if (code.charAt(sIdx) == '0' && code.charAt(sIdx + 1) == 'x') {
			v1 = GetHex();
		}

		else if (Character.isDigit(code.charAt(sIdx)) || code.charAt(sIdx) == '-') {
			v1 = GetNum();
		}

		else if (Character.isLetter(code.charAt(sIdx))) {
			// Names are resolved through user constants first, then the built-in names.
			v1 = GetPredefinedVal();
		}

		// An operand that matches none of the forms leaves v1 at 0.
		if (errlvl != Types.ErrLevels.NONE) return 0;

		// Each operator applies to the running result and the next operand, in order.
		do {
			op = CheckOperator();
			if (op != Types.Tokens.ZILCH) {
				skipWhite();
				if (code.charAt(sIdx) == '(') {
					sIdx++;
					v2 = GetConst();

					if (errlvl != Types.ErrLevels.NONE) return 0;
					if (!CheckChar(')')) return 0;
				}

				else if (code.charAt(sIdx) == '%') {
					v2 = GetBinary();
				}

				else if (code.charAt(sIdx) == '$') {
					v2 = GetHex();
				}

				else if (code.charAt(sIdx) == '0' && code.charAt(sIdx + 1) == 'x') {
					v2 = GetHex();
				}

				else if (Character.isDigit(code.charAt(sIdx)) || code.charAt(sIdx) == '-') {
					v2 = GetNum();
				}

				else if (Character.isLetter(code.charAt(sIdx))) {
					v2 = GetPredefinedVal();
				}

				if (errlvl != Types.ErrLevels.NONE) return 0;

				// Arithmetic is done on long values. Integer division truncates toward zero.
				switch (op) {
					case PLUS:
						v1 += v2;
						break;
					case MINUS:
						v1 -= v2;
						break;
					case MULTIPLY:
						v1 *= v2;
						break;
					case DIVIDE:
						v1 /= v2;
						break;
					case MODULUS:
						v1 %= v2;
						break;
					case AND:
						v1 &= v2;
						break;
					case OR:
						v1 |= v2;
						break;
					case XOR:
						v1 ^= v2;
						break;
					case SHIFTLEFT:
						v1 <<= v2;
						break;
					case SHIFTRIGHT:
						v1 >>= v2;
						break;
				}
			}
		} while (op != Types.Tokens.ZILCH);

		return v1;
	}

	/**
	 * Resolves a name to a number. User CONST symbols come first, then constLookup, which reports
	 * unknown names.
	 */
	private long GetPredefinedVal() {
		StringBuilder sb = new StringBuilder();

		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return 0;

		while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		if (symbol.Exists(Types.SymTypes.CONST, sb.toString())) {
			return symbol.GetVal(Types.SymTypes.CONST, sb.toString());
		}
		else return constLookup(sb.toString());
	}

    /**
     * Recognises the same operators as IsOperator but only returns the token and consumes it;
     * nothing is written to pCode. A '+' is always taken here, even before a quote.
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
     * Reads "[const]", for example a string's declared size. The brackets are required, and each
     * check consumes the character it tests.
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

        // The size may be any constant expression, such as "[BUFSIZE*2]".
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

    /**
     * Resolves a label name to its address in pass two. Pass one returns 0 because the label may
     * be defined further down.
     */
    private long GetLabel() {
        long x;
        String label = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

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

    /**
     * In pass two this returns the THREAD symbol's size field for the name; in pass one it returns
     * 0.
     */
    private int GetThread() {
        String thread;
        int x;
        thread = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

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

    /**
     * Like GetLabel, but it also accepts thread names. Those come back as the THREAD symbol's
     * value plus 0x08000000, above any 16-bit address, which is how gosub rejects them.
     */
    private long GetLabelThread() {
        long x;
        String label = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return 0;}

        if (symbol.pass == 2) {
            if (symbol.Exists(Types.SymTypes.LABEL, label)) {
                x = symbol.GetVal(Types.SymTypes.LABEL, label);
            } else if (symbol.Exists(Types.SymTypes.THREAD, label)) {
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
     * Emits an assignment to a numeric variable: a width token (scalar or array form), the address
     * (16 bits for scalars, 24 for arrays), any bracketed indexes, the assignment operator byte
     * from IsAssign, and the value expression. Unlike GetVar, no EVALBREAK follows the indexes.
     */
    private void doAssign(long addr, int intSize, int declaredDims) {
        int dimensions = 0;
        // Any width other than 1 or 2 is treated as int32.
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
            pCode[pIdx++] = (byte) (addr >> 16);
            pCode[pIdx++] = (byte) (addr >> 8);
            pCode[pIdx++] = (byte) (addr & 0x0ffL);
            // An array name must be followed by '['. The error reported by CheckChar is followed
            // here by a second one.
            if (!CheckChar('[')) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - '[' expected.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }

            // Same index loop as in GetVar: each expression is followed by ',' or ']', consumed by
            // the loop condition.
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

            if (declaredDims != dimensions) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - %d dimensions provided, %d expected", lineCnt, dimensions, declaredDims), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
        }
        // The assignment operator is checked for and emitted before the value.
        if (!IsAssign()) {
            this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Assignment operator expected", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
            this.errlvl = Types.ErrLevels.ERROR;
            return;
        }
        doEval();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
    }

    /**
     * Emits one assignment operator byte and consumes it. Compound forms such as "+=", "//=",
     * "<<=" and ">>=" are tested before plain "="; a lone '=' is tested last.
     */
    private boolean IsAssign() {
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}

        // Each two- or three-character form is compared character by character at sIdx.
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
        // Plain assignment.
        if (code.charAt(sIdx) == '=') {
            pCode[pIdx++] = (byte) Types.AssignTypes.ASSIGNX.getValue();
            sIdx++;
        } else {
            return false;
        }
        return true;

    }

    /**
     * Compiles a condition: operand [comparator operand], optionally joined to more such tests by
     * "or" or "and". For example, "a > 1 and b == 2" gives a, GREATER, 1, LOGICALAND, b, EQUAL, 2.
     */
    private void doCompare() {
        do {
            doEval();
            if (this.errlvl != Types.ErrLevels.NONE) {return;}
            // The comparator is optional, so a bare expression is also a condition.
            if (doComparator())
                doEval();
            if (this.errlvl != Types.ErrLevels.NONE) {return;}
        } while (isLogicalOp());
    }

    /**
     * Two-character comparators are tested before '<' and '>' alone, so "<=" is not read as LESS
     * followed by '='.
     */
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
        // A lone '<' or '>' is accepted only after the two-character forms have failed.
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

    /**
     * Matches the letters "or" or "and" at the scan position and emits the logical token.
     */
    private boolean isLogicalOp() {
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}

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
     * True when the next word is a declared string followed directly by '['. The position is
     * restored.
     */
    private boolean IsStringVarn()
    {
        int x = sIdx;
        String var = GetKeyWord();
        // At the end of the source a 0 character stands in, so the '[' test fails.
        char c = (sIdx != code.length()) ? code.charAt(sIdx) : 0;
        sIdx = x;
        if (this.errlvl != Types.ErrLevels.NONE) {return false;}
        if (symbol.Exists(Types.SymTypes.STRING, var) && c == '[') {
            return true;
        }
        return false;
    }

    /**
     * Startup record for a network text setting: TCPIP, then the literal subcommand with a quoted
     * string, or the variable subcommand with a string variable's STRING token and address.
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
     * Copies a quoted literal into the startup code with a 0 terminator. Copying stops at the
     * first character outside printable ASCII or at the quote, and a closing quote is then
     * required.
     */
    private boolean InsertStartString() {
        if (!CheckChar('"')) {return false;}
        // Copies one byte per character. For example, "abc" becomes 61 62 63 00.
        while (IsPasswordChar(code.charAt(sIdx)))
            pStartCode[pStartIdx++] = (byte) code.charAt(sIdx++);
        if (!CheckChar('"')) {return false;}
        pStartCode[pStartIdx++] = 0;
        return true;
    }

    /**
     * Printable ASCII 0x20 to 0x7E, except the double quote.
     */
    private boolean IsPasswordChar(char c) {
        if (c == '"') {return false;}
        if (c < 0x20) {return false;}
        return !(c > 0x7E);
    }

    /**
     * Startup form of a string operand: STRING and a 24-bit address. Unknown names are reported.
     */
    private void GetStartStringVar() {
        StringBuilder sb = new StringBuilder();
        long addr;
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}

        while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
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
     * Same copy as InsertStartString, but passwordLen counts every byte written, including the
     * terminator. For example, "abc" gives 4.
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
     * One numeric parameter of a startup record. A leading digit gives PARAMLIT and a 16-bit
     * constant; anything else gives PARAMVAR and the 16-bit address of a scalar int32. Returns
     * false only for an error found before the variable check, an array or a wrong width.
     */
    private boolean InsertStartNumVarParam() {
        StringBuilder sb;
        long addr;
        long size;
        long x;

        skipWhite();
        // Only a leading digit selects the literal form, so a negative number takes the variable
        // path.
        if (Character.isDigit(code.charAt(sIdx))) {
            pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMLIT.getValue();
            x = GetConst();
            pStartCode[pStartIdx++] = (byte) (x >> 8);
            pStartCode[pStartIdx++] = (byte) (x & 0x0ffL);
        } else {
            sb = new StringBuilder();
            if (this.errlvl != Types.ErrLevels.NONE) {return false;}
            pStartCode[pStartIdx++] = (byte) Types.SubCmds.PARAMVAR.getValue();
            while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx)))
                sb.append(code.charAt(sIdx++));
            if (symbol.Exists(Types.SymTypes.VAR, sb.toString())) {
                size = symbol.GetSize(Types.SymTypes.VAR, sb.toString());
                addr = symbol.GetVal(Types.SymTypes.VAR, sb.toString());
                if (symbol.GetDims(Types.SymTypes.VAR, sb.toString()) > 0) {
                    this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Parameter must be single variable, not an array.", lineCnt), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                    this.errlvl = Types.ErrLevels.ERROR;
                    return false;
                }
                // Only 4-byte variables are accepted.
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
     * Startup-code version of GetVarAddr: writes only the 16-bit address of a scalar int32 into
     * pStartCode.
     */
    private void GetStartVarAddr() {
        StringBuilder sb = new StringBuilder();
        long addr;
        skipWhite();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
        while ((sIdx != code.length()) && IsTextChar(code.charAt(sIdx))) {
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
     * "const name expr" stores the evaluated expression as a CONST symbol in pass one and lists it
     * in Varmap. The duplicate check looks only at the VAR table.
     */
    private void GenConst() {
        String var;
        long x;
        var = GetKeyWord();
        if (this.errlvl != Types.ErrLevels.NONE) {return;}
        skipWhite();
        x = GetConst();
        // In pass two the value is evaluated again but the table is left unchanged.
        if (symbol.pass == 1) {
            if (symbol.Exists(Types.SymTypes.VAR, var)) {
                this.listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, var), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
                this.errlvl = Types.ErrLevels.ERROR;
                return;
            }
            symbol.Add(new SymbolEntry(Types.SymTypes.CONST, var, x));
        }
        // The listing shows the constant's value, not an address.
        Varmap.append(String.format("%04X   %s\n", x, var));
    }

    /**
     * "system.Relays[i] = expr", "system.Flags[i] = expr" or "system.Schedules[i] = expr":
     * SYSTEMASSIGN, subcommand, index expression, the '=' byte and the value. Only plain '=' is
     * allowed.
     */
    private void doSystemAssign() {
        if (!CheckChar('.')) return;
        // The opcode is written after the '.' check and before the name is read.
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
                // IsAssign has already emitted an operator byte, and this reads it back to reject
                // compound forms such as "+=".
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

    /**
     * Lists a statement's bytes with no padding or source text. It is used for the closing
     * self-jump in Pass.
     */
    private void mapByteCodes(int _pIdx, int _pStartIdx) {
        if (pIdx > _pIdx) {
            map.append(String.format("%04X ", _pIdx));
            for (int x = _pIdx; x < pIdx; x++)
                map.append(String.format("%02X ", pCode[x]));
        } else if (pStartIdx > _pStartIdx) {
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
        // "s[i] = expr" on one character: STRARYASSIGN, the string's 24-bit address, the index
        // expression, an assignment operator and the value.
        pCode[pIdx++] = (byte) Types.Tokens.STRARYASSIGN.getValue();
        pCode[pIdx++] = (byte) (addr >> 16);
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 0XFF);
        skipWhite();
        if (errlvl != Types.ErrLevels.NONE) return;
        // Skips the '[' that doCmd already found right after the name.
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
        // Builds a string from components joined by '~'. count adds up the literal characters over
        // the whole statement, and that total must stay below the declared size.
        boolean plusFound;
        int count = 0;
        // STRASSIGN and the target's 24-bit address come first; only plain '=' may follow.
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
        // One loop iteration per component. A '~' after a component emits STRINGPLUS and continues
        // the loop.
        do {
            skipWhite();
            if (errlvl != Types.ErrLevels.NONE) return;
            // process each member of a string concatenation
            if (code.charAt(sIdx) == '{') {
                sIdx++;
                // The letter after '{' chooses the format token, and upper or lower case are both
                // accepted.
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
                    // The fill-character byte is '0' when the width starts with 0 and a space
                    // otherwise. For example, "{H04}" gives HEX, '0', 4.
                    pCode[pIdx++] = '0';
                } else
                    pCode[pIdx++] = ' ';
                // Without digits the width byte is 0. For example, "{D}" gives DEC, ' ', 0.
                if (!Character.isDigit(code.charAt(sIdx)))
                    pCode[pIdx++] = 0;
                else
                    pCode[pIdx++] = (byte) GetNum();

                // The format must close with '}' before the component it applies to.
                if (!CheckChar('}')) return;
                skipWhite();
            }
            // process string literal
            if (code.charAt(sIdx) == '\"') {
                addr++;
                sIdx++;
                pCode[pIdx++] = (byte) Types.Tokens.LITSTR.getValue();
                // Literal characters are copied until the quote or until the running total reaches
                // the size.
                for (; code.charAt(sIdx) != '\"' && (count < size); count++)
                    pCode[pIdx++] = (byte) code.charAt(sIdx++);
                pCode[pIdx++] = 0;
                // Reaching the size counts as overflow. For example, with size 10, "abc" ~
                // "defghij" reaches 10 in the second literal and is rejected.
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
                    // An indexed string "s[i]" is a single character and is compiled as an
                    // expression. A whole string may carry a section suffix such as
                    // ".ToUpper(...)".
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
            // A '~' continues the concatenation.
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
        // Peeks whether the next word is a UTC port name followed directly by '.'. The position is
        // restored.
        int x = sIdx;
        String var = GetKeyWord();
        char c = (sIdx != code.length()) ? code.charAt(sIdx) : 0;
        sIdx = x;
        if (errlvl != Types.ErrLevels.NONE) return false;
        if (!symbol.Exists(Types.SymTypes.UTCPORT, var))
            return false;
        // The '.' must come right after the name, with no blanks between.
        return c == '.';
    }


    /*
      Check if the next keyword is "system"
	*/
    private boolean IsSystem2() {
        // Unlike IsSystem, this always restores the position, so doEval reads "system" again
        // itself.
        boolean b;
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
        // DIGITALPORT, the low byte of the port number, then the value expression. Only plain '='
        // is accepted.
        pCode[pIdx++] = (byte) Types.Tokens.DIGITALPORT.getValue();
        pCode[pIdx++] = (byte) port;
        // A missing '=' is reported by CheckChar and stops before the value.
        CheckChar('=');
        if (errlvl != Types.ErrLevels.NONE) return;
        doEval();
    }

    /*
      A statement which starts with an FlexIO variable.
	*/
    private void FlexAssign(long port) {
        // Same layout as DigitalAssign, but with the FLEXPORT opcode.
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
        // SERIAL, the port's 24-bit RAM address, then one property or method subcommand with its
        // operands.
        String function;
        // The RAM address comes from the serialport declaration.
        pCode[pIdx++] = (byte) Types.Tokens.SERIAL.getValue();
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
                // BaudRate also accepts the named baud constants handled by GetBaud.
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
                // Read and Write have the same shape: the string operand's STRING token is
                // overwritten with the subcommand, and a position expression and a size expression
                // follow.
                skipWhite();
                if (!CheckChar('(')) return;
                int idx = pIdx;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                // Resulting bytes: SERIAL, address, SERIALREAD, string address, then the two
                // expressions.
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
        // A name is looked up in a fixed table and emitted as a number. Any other operand is
        // compiled as an ordinary expression.
        String bConst;
        int baud = 0;

        skipWhite();
        // Only a letter start is treated as a named constant, so variables cannot be used for the
        // baud rate here.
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
            // For example, baud9600 gives 2082, emitted as NUM2 08 22. An unknown name emits
            // nothing.
            if (baud > 0)
                InsertNum(baud);
        } else
            doEval();
    }

    /*
   Client.Write(address, port, data, result);
*/
    private void ClientAssign(long px) {
        // "name.Write(ip, port, data, result)": CLIENTWRITE, the absolute address of the port's
        // startup record, the ip string, the port expression, the data string and an int32 result
        // address, then CLIENTPROCESS.
        String function;

        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Client.Write(address, port, data, result);
            case "Write":
                if (!CheckChar('(')) return;
                pCode[pIdx++] = (byte) Types.Tokens.CLIENTWRITE.getValue();
                // The symbol's startup offset plus pIdxLast gives the record's program address.
                // For example, offset 0x0020 with a program length of 0x0300 gives 03 20.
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
                // CLIENTPROCESS is written after the ')' check, whatever its outcome.
                pCode[pIdx++] = (byte) Types.Tokens.CLIENTPROCESS.getValue();
                break;
        }
    }

    /*
      Email.Send(string, string, result);
    */
    private void EmailAssign(long px) {
        // "name.Send(s1, s2, result)": EMAILWRITE, the record address, two string operands,
        // EMAILPROCESS, then the result variable's address.
        String function;
        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Email.Send(string, string, result);
            case "Send":
                if (!CheckChar('(')) return;
                // The record address is built the same way as in ClientAssign.
                pCode[pIdx++] = (byte) Types.Tokens.EMAILWRITE.getValue();
                px = px + pIdxLast;
                pCode[pIdx++] = (byte) (px >> 8);
                pCode[pIdx++] = (byte) px;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                if (!CheckChar(',')) return;
                GetStringVar(false);
                if (errlvl != Types.ErrLevels.NONE) return;
                // Here the process token comes before the result address, unlike the client and
                // easymail forms.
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
        // "name.Send(s1, s2, result)": EASYMAILWRITE, the record address, two strings, the result
        // address, then EASYMAILPROCESS.
        String function;
        if (!CheckChar('.')) return;
        function = GetKeyWord();
        switch (function) {
            // Easymail.Send(string, string, result);
            case "Send":
                if (!CheckChar('(')) return;
                // The record address is built the same way as in ClientAssign.
                pCode[pIdx++] = (byte) Types.Tokens.EASYMAILWRITE.getValue();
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
                // The process token is written before the ')' check.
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
        // Writes one listing line for a statement: its address and bytes in map (or in Startmap
        // when only startup bytes were written), padding to column 80, then the source text from
        // _sIdx up to and including the newline. Statements with no bytes get a fully padded line
        // in map.
        int col = 5;

        // Counted even when nothing is listed, so the fill pattern keeps alternating.
        mapLineCnt++;
        // A statement that starts at the end of the source has no text to show.
        if (_sIdx >= code.length())
            return;
        // pCode takes priority; startup bytes are listed only when the statement wrote none to
        // pCode.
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
            // Copies characters until the newline is copied or the source ends.
            char c;
            do {
                c = code.charAt(_sIdx++);
                map.append(c);
            } while ((c != '\n') && (_sIdx != code.length()));
            // Makes sure the last program line ends with a newline.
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
            // Declarations with no output, such as labels, scalar variables and constants, still
            // list their source line after 80 fill characters.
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
