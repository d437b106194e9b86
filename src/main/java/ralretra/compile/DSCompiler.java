package ralretra.compile;

import ralretra.io.Module;

public class DSCompiler extends CompilerBase
{
  public DSCompiler(String text)
  { code = text;
    mapLineCnt = lineCnt = 1;
  }

  private final String code;

  private final StringBuilder map = new StringBuilder();
  private final StringBuilder Startmap = new StringBuilder();
  private final StringBuilder Varmap = new StringBuilder();
  final int MAXSERIALPORTS = 3;
  final int MAXMEMORY = 0x10000;
  final int MAXEEPROM = 0x200;
  final int MAXFLASH = 0x4000;
  final int MAXNVM = (MAXEEPROM + MAXFLASH);
  static int pIdx, EEVarIdx, FLVarIdx, RamIdx;
  private final byte pStartCode[] = new byte[MAXMEMORY];
  private final byte pCode[] = new byte[MAXMEMORY];
  long lineCnt, mapLineCnt;
  int sIdx, pStartIdx, tIdx, stIdx, pIdxLast;

  private final byte[] RemoteModes = new byte[8];
  private final byte module_id = (byte) Module.getId();

  private Types.ErrLevels errlvl;              //error level

  public Types.ErrLevels getErrLevel()
  { return errlvl; }

  public byte[] getPcode()
  { return pCode; }

  public String getMap()
  { return map.toString(); }

  public int getProgramSize()
  { return pIdx; }

  /**
   * Integer percentage of MAXMEMORY, truncated. For example, 0x1800 bytes gives 6144*100/65536 =
   * 9.
   */
  public int getProgramUsed()
  {
    return pIdx * 100 / (MAXMEMORY);
  }

  public int getRamSize()
  {
    // RAM variables are allocated from MAXNVM (0x4200) upward, so subtracting MAXNVM gives the
    // bytes used.
    return RamIdx - MAXNVM; //ram starts after NVM
  }

  public int getRamUsed()
  {
    return (RamIdx - MAXNVM) * 100 / MAXMEMORY; //ram starts after NVM
  }

  public int getEEpromSize()
  {
    return EEVarIdx;
  }

  public int getEEpromUsed()
  {
    return EEVarIdx * 100 / MAXEEPROM;
  }

  public int getFlashVarSize()
  {
    // Flash variables start at MAXEEPROM (0x200), after the EEPROM variables.
    return FLVarIdx - MAXEEPROM;
  }

  public int getFlashVarUsed()
  {
    return (FLVarIdx - MAXEEPROM) * 100 / MAXFLASH;
  }

  public boolean compile()
  {
    long x;
    map.setLength(0);
    Startmap.setLength(0);
    Varmap.setLength(0);

    if (code.length() == 0)
    { listener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!",
            0, CompileMessageType.MessageType.SYNTAX_ERROR));
      return false;
    }

    symbol.Clear(); //delete key-value pairs
    pIdx = 0;
    pStartIdx = 0;
    pIdxLast = 0;
    tIdx = 1; //running thread 0 in scheduler
    sIdx = 0;
    stIdx = 0;
    RamIdx = MAXNVM;
    EEVarIdx = 0;
    FLVarIdx = MAXEEPROM;
    lineCnt = 1;
    symbol.pass = 1;
    errlvl = Types.ErrLevels.NONE;

  /*link with main thread */
    pCode[pIdx++] = (byte) tIdx;
    pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
    pCode[pIdx++] = 0;
    pCode[pIdx++] = 0;
    // Leaves 12 bytes so that pass 1 startup offsets match pass 2, where the 12 byte create main
    // thread block is written first.
    pStartIdx += 12; //reserve room for the create main thread code

    Pass();

    pStartCode[pStartIdx++] = (byte) Types.Tokens.RUNSCHEDULER.getValue();
    if (errlvl == Types.ErrLevels.EOF)
    {
      //clear vars
      map.setLength(0);
      Startmap.setLength(0);
      Varmap.setLength(0);
      errlvl = Types.ErrLevels.NONE;
      pIdxLast = pIdx;
      pStartIdx = 0;
      // Pass 2 overwrites the user program from offset 0. The pass 1 bytes only supply sizes and
      // label addresses.
      pIdx = 0; //set to start of userprogram
      int _pIdx = pIdx;
      int _pStartIdx = pStartIdx;
      // tIdx still holds the thread count reached in pass 1. The first program byte therefore
      // records all threads, which pass 1 could only write as a placeholder.
      pCode[pIdx++] = (byte) tIdx;
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added: Number of threads in 1st program byte \n");
      tIdx = 1; //running thread 0 in scheduler
      sIdx = 0;
      stIdx = 0;
      RamIdx = MAXNVM;
      // Pass 2 rebuilds memory from the same starting points as pass 1, so addresses taken from
      // pass 1 labels match the code pass 2 writes.
      EEVarIdx = 0;
      FLVarIdx = MAXEEPROM;
      lineCnt = 1;
      symbol.pass = 2;
  //link with main thread no CollectStart data
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
      // Jumps to pIdxLast, the end of the pass 1 user code, which is where the startup code is
      // copied after pass 2. This holds only while both passes emit the same number of bytes.
      pCode[pIdx++] = (byte) (pIdxLast >> 8);
      pCode[pIdx++] = (byte) (pIdxLast & 0x00ff);
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added:  Jump to start-up code \n\n");

      // startup code, add here because we known the address of main now
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      pStartCode[pStartIdx++] = (byte) Types.Tokens.CREATETHREAD.getValue();
      pStartCode[pStartIdx++] = 0; //id LSB for main
      pStartCode[pStartIdx++] = 1; //id MSB main
      pStartCode[pStartIdx++] = (byte) Types.ThreadType.CONST.getValue();
      pStartCode[pStartIdx++] = (byte) Types.ThreadStatus.RUNNING.getValue();
      // The main label address comes from the pass 1 symbol table and is split big-endian into two
      // bytes. For example, 0x0123 becomes 0x01, 0x23.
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
      Pass();
      _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      pStartCode[pStartIdx++] = (byte) Types.Tokens.RUNSCHEDULER.getValue();
      mapByteCodes(_pIdx, _pStartIdx, "Compiler added: Run scheduler code \n");
      //copy start up code
      for (sIdx = 0; sIdx < pStartIdx; sIdx++)
      { pCode[pIdx++] = pStartCode[sIdx];
      }

      map.append("\nStart up Code:\n");
      map.append(Startmap);
      map.append("\nRam map:\n");
      map.append(Varmap);

      //test for stack errors
      if (errlvl != Types.ErrLevels.ERROR && stIdx > 0)
      {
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
      // A pass that ends cleanly leaves errlvl at EOF, so EOF here means success. ERROR means
      // failure.
      if (errlvl == Types.ErrLevels.EOF)
      {
        return true;
      }
    }
    // Also reached when pass 1 stops with ERROR. In that case pass 2 never runs.
    return false;
  }

  private void Pass()
  {
    for (int x = 0; x < 8; x++)
    {
      RemoteModes[x] = 0; //reset remote modes
    }
    do
    {
      int _sIdx = sIdx;
      skipWhite();
      // The EOF here is cleared and sIdx is restored so the statement parsing below is still
      // reached. checkLabel's skipWhite then sets EOF again at the end of the text.
      if (errlvl == Types.ErrLevels.EOF)
      { errlvl = Types.ErrLevels.NONE;
        sIdx = _sIdx;
      }
      _sIdx = sIdx;

      int _pStartIdx;
      int _pIdx = pIdx;
      _pStartIdx = pStartIdx;
      boolean LabelFlg;
      // More than one label may sit in front of a statement, and each one is consumed in turn.
      do
      { LabelFlg = checkLabel();
      } while (LabelFlg);
      if (errlvl == Types.ErrLevels.NONE)
      { doCmd();
      }
      mapByteCodes(_pIdx, _pStartIdx, _sIdx);
      if (errlvl == Types.ErrLevels.EOF)
      { //compiler generated jump to itself at the end of the program
        // GOTO to its own address, so a thread that runs past the last statement spins in place
        // instead of running into the startup code.
        int addr = pIdx;

        _pIdx = pIdx;
        pCode[pIdx++] = (byte) Types.Tokens.GOTO.getValue();
        pCode[pIdx++] = (byte) (addr >> 8);
        pCode[pIdx++] = (byte) (addr & 255);
        mapByteCodes(_pIdx, _pStartIdx);
        map.append('\n');
        // Checked in both passes. In pass 2, compile would otherwise read an absent main address.
        if (!symbol.Exists(Types.SymTypes.LABEL, "main"))
        { listener.compilerStatusUpdate(new CompilerMessage(String.format("Error - Cannot find 'main' "),
                0, CompileMessageType.MessageType.SYNTAX_ERROR));
          errlvl = Types.ErrLevels.ERROR;
        }
      }

    } while (errlvl == Types.ErrLevels.NONE);
  }

  private void mapByteCodes(int _pIdx, int _pStartIdx, String s)
  {
    mapLineCnt++;
    int col = 5;
    // Bytes written to pCode go to the program map. Otherwise any bytes added to pStartCode go to
    // the startup map.
    if (pIdx > _pIdx)
    {
      map.append(String.format("%04X ", _pIdx));
      for (int x = _pIdx; x < pIdx; x++)
      { map.append(String.format("%02X ", pCode[x]));
        col += 3;
      }
      // Pads the line to column 80 with a fill that alternates per line (spaces, then dots) so
      // that long rows are easier to follow.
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
        // Startup bytes are shown at their final address, after the user program.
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

  private void skipWhite()
  {
    boolean comment = false;

    if (sIdx == code.length())
    { //clean up at EOF
      errlvl = Types.ErrLevels.EOF;
      return;
    }
    do
    { if (Character.isWhitespace(code.charAt(sIdx)) || code.charAt(sIdx) == ';' || comment)
    { //check for comment or white space
        if (code.charAt(sIdx) == '\n')
        { lineCnt++;
          comment = false;
        }
        if (code.charAt(sIdx) == ';') comment = true;
        sIdx++;
      }
      else
      { return;
      }
    } while (sIdx != code.length());
    // Text that ends in whitespace or a comment also counts as EOF.
    errlvl = Types.ErrLevels.EOF;
  }

  private boolean checkLabel()
  { StringBuilder sb = new StringBuilder();
    boolean LabelFlg = false;
    skipWhite();
    if (errlvl != Types.ErrLevels.NONE)
    { return LabelFlg;
    }
    int x = sIdx;
    if (Character.isLetter(code.charAt(x)))
    { sb.append(code.charAt(x++));
      while (IsTextChar(code.charAt(x)))
      { sb.append(code.charAt(x++));
        // A name that runs to the end of the text is not a label. Returning here also keeps charAt
        // from reading past the end.
        if (x == code.length())
        { return LabelFlg;
        }
      }
      if (code.charAt(x) == ':')
      { LabelFlg = true;
        // Labels are recorded only in pass 1, at the current pIdx. Pass 2 just consumes them, so a
        // repeat there is not reported as a duplicate.
        if (symbol.pass == 1)
        { if (symbol.Exists(Types.SymTypes.LABEL, sb.toString()))
          {
        	 listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Label - %s",
                     lineCnt,sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
             errlvl = Types.ErrLevels.ERROR;
            return false;
          }
          symbol.Add(new SymbolEntry(Types.SymTypes.LABEL, sb.toString(), pIdx));
        }
        sIdx = x + 1;  //consumed char + ':' to sidx
      }
    }
    return LabelFlg;
  }

}
