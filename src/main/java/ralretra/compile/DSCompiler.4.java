package ralretra.compile;

import ralretra.io.Module;

public class DSCompiler extends CompilerBase {

	// source
	private final String code;
	// memory map of the variables and their names
	private final StringBuilder Varmap = new StringBuilder();

	/**
	 * Write cursors into pCode and the three data spaces; static, so their values are shared by
	 * every instance and persist across compiles unless reset elsewhere.
	 */
	static int pIdx;
	static int EEVarIdx;
	static int FLVarIdx;
	static int RamIdx;

	// Start Code Buffer
	private final byte[] pStartCode;

	private final byte[] pCode;

	long lineCnt;

	// index to the current char in the source
	int sIdx;
	// index into the pStartCode buffer
	int pStartIdx;
	private final byte module_id = (byte) Module.getId();

	// current error level
	private Types.ErrLevels errlvl;

	/**
	 * Emits the smallest signed encoding that holds x: one byte for -128..127, two for
	 * -32768..32767, else four, all most significant byte first. E.g. 300 becomes NUM2, 0x01,
	 * 0x2C.
	 */
	private void InsertNum(long x) {
		// determine best options for this number
		if (x > -129 && x < 128) {
			pCode[pIdx++] = (byte) Types.Tokens.NUM1.getValue();
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
		else if (x > -32769 && x < 32768) {
			pCode[pIdx++] = (byte) Types.Tokens.NUM2.getValue();
			pCode[pIdx++] = (byte) ((x >> 8) & 0xFF);
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
		else {
			// Only the low 32 bits of x are written.
			pCode[pIdx++] = (byte) Types.Tokens.NUM4.getValue();
			pCode[pIdx++] = (byte) ((x >> 24) & 0xFF);
			pCode[pIdx++] = (byte) ((x >> 16) & 0xFF);
			pCode[pIdx++] = (byte) ((x >> 8) & 0xFF);
			pCode[pIdx++] = (byte) (x & 0xFF);
		}
	}

	/**
	 * Skips the leading '%' then reads binary digits; with no digits parseInt throws
	 * NumberFormatException. Values above 31 bits also throw, because parseInt is used.
	 */
	private int GetBinary() {
		StringBuilder sb = new StringBuilder();
		sIdx++;
		while (code.charAt(sIdx) == '0' || code.charAt(sIdx) == '1') {
			sb.append(code.charAt(sIdx++));
		}
		int x = Integer.parseInt(sb.toString(), 2);
		return x;
	}

	// $ or 0x prefixed hex number
	private long GetHex() {
		StringBuilder sb = new StringBuilder();
		sIdx++;
		if (code.charAt(sIdx) == 'x' || code.charAt(sIdx) == 'X') {
			sIdx++;
		}
		while (isHexChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		return Long.parseLong(sb.toString(), 16);
	}

	private boolean isHexChar(char c) {
		return ('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F');
	}

	// parses a single quoted char literal ('A') and returns its char code
	private int GetLiteralChar() {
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
	 * Reads an optional '-' and decimal digits. No digits returns 0, but a lone '-' reaches
	 * parseInt and throws.
	 */
	private int GetNum() {
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (code.charAt(sIdx) == '-') sb.append(code.charAt(sIdx++));
		while (Character.isDigit(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		if (sb.toString().length() == 0) {
			return 0;
		}
		int x = Integer.parseInt(sb.toString());
		return x;
	}

	/**
	 * Emits the operator token and consumes its characters. '//' and '<<', '>>' are tested before
	 * single chars, so order matters: moving '/' above '//' would turn modulus into divide.
	 */
	private boolean IsOperator() {
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return false;

		// A '+' followed by a string literal is left unconsumed and reported as no operator, so
		// the caller can treat it as string concatenation.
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
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return;

		while (IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}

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
	 * Maps option names to numbers. Some are limited to certain modules; module id 0 accepts all
	 * of them. A refused or unknown name sets an error and returns 0.
	 */
	private int constLookup(String s) {
		switch (s) {
			case "analogref3":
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
		return 0;
	}

	/**
	 * Looks ahead at the next word without consuming it; sIdx is restored before the symbol test.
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
	 * Emits STRING plus a 24-bit address. If a '.' follows, the token byte is rewritten in place
	 * to STRINGSECTION and a sub command byte is appended.
	 */
	private void GetStringVar(boolean SectionAlowed) {
		StringBuilder sb = new StringBuilder();
		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return;

		while (IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}

		if (symbol.Exists(Types.SymTypes.STRING, sb.toString())) {
			//get the memory address or index into RAM if this is a ram variable
			long addr = symbol.GetVal(Types.SymTypes.STRING, sb.toString());

			// set the token and addr
			int Idx = pIdx;
			pCode[pIdx++] = (byte) Types.Tokens.STRING.getValue();
			// address is written as 24 bits
			pCode[pIdx++] = (byte) (addr >> 16);
			pCode[pIdx++] = (byte) (addr >> 8);
			pCode[pIdx++] = (byte) (addr & 0xFF);

			skipWhite();
			if (code.charAt(sIdx) == '.') {
				// a section is only allowed where the caller permits it
				if (!SectionAlowed) {
					listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Sub Command not permitted here - %s", lineCnt, sb.toString()), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
					errlvl = Types.ErrLevels.ERROR;
					return;
				}

				pCode[Idx] = (byte) Types.Tokens.STRINGSECTION.getValue();

				// get the section routine either ToUpper, ToLower, Mid or GetText
				sIdx++;
				skipWhite();
				sb.setLength(0);
				while (IsTextChar(code.charAt(sIdx))) {
					sb.append(code.charAt(sIdx++));
				}

				// call the correct routine
				switch (sb.toString()) {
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
	 * Always leaves two values after the sub command: no arguments give 0,0 and one argument gets
	 * a second 0.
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
	 * Allocates a variable in EEPROM, RAM or FLASH and, for arrays, emits its create token,
	 * address and dimension sizes into pStartCode. Always returns INT32 unless an error stops it
	 * early.
	 */
	private Types.Tokens GenVar(int memSpace, int intSize) {
		int totalSize = 1; // total size of all dimensions
		int dimensions = 0; // number of array dimensions, max 4
		int MemIdx;
		int memSize;

		// get the dataSpace Pointer
		switch (memSpace) {
			case 0: // EEPROM
				MemIdx = EEVarIdx;
				memSize = 512;
				break;
			case 1: // RAM
				MemIdx = RamIdx;
				memSize = 65536;
				break;
			case 2: // FLASH
				MemIdx = FLVarIdx;
				memSize = 16896;
				break;
			default:
				MemIdx = RamIdx;
				memSize = 65536;
				break;
		}

		// getVar name
		String var = GetKeyWord();
		if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

		// check for array
		skipWhite();
		if (code.charAt(sIdx) == '[') {
			// set token
			switch (intSize) {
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
			pStartCode[pStartIdx++] = (byte) (MemIdx >> 8);
			pStartCode[pStartIdx++] = (byte) (MemIdx & 0xFF);

			// reserve room for number of dimensions in pStartCode
			int addr = pStartIdx++;

			do {
				sIdx++;

				// Each dimension is a constant expression folded at compile time; it is stored as
				// 16 bits, so a size above 65535 keeps only its low bits in pStartCode while
				// totalSize still uses the full value.
				long size = GetConst();
				if (errlvl != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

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

		// Symbols are only added on pass 1, so a later pass can re-run this without a duplicate
		// error while still advancing the memory indexes the same way.
		if (symbol.pass == 1) {
			// add the symbol, if dup is found then error
			if (symbol.Exists(Types.SymTypes.VAR, var)) {
				listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Duplicate Symbol - %s", lineCnt, var), lineCnt, CompileMessageType.MessageType.SYNTAX_ERROR));
				errlvl = Types.ErrLevels.ERROR;
				return Types.Tokens.ZILCH;
			}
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

		// The check runs after the index is advanced, so it compares the end of the new variable
		// against the space size; exactly filling the space is allowed.
		if (MemIdx > memSize) {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available", lineCnt, MemIdx, memSize), lineCnt, CompileMessageType.MessageType.WARNING));
			errlvl = Types.ErrLevels.ERROR;
		}

		// save the index after memory for this var allocated back to corresponding Idx var
		switch (memSpace) {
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
	 * Folds a constant expression strictly left to right with no precedence; e.g. 2+3*4 gives 20.
	 * Use parentheses to group.
	 */
	private long GetConst() {
		long v1, v2;
		v1 = v2 = 0;

		Types.Tokens op = Types.Tokens.ZILCH;

		skipWhite();

		if (errlvl != Types.ErrLevels.NONE) return 0;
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
			v1 = GetPredefinedVal();
		}

		if (errlvl != Types.ErrLevels.NONE) return 0;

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
						// A zero divisor here throws ArithmeticException rather than reporting a
						// syntax error.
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
	 * A name defined as a CONST symbol is used first; otherwise the built-in option names are
	 * tried.
	 */
	private long GetPredefinedVal() {
		StringBuilder sb = new StringBuilder();

		skipWhite();
		if (errlvl != Types.ErrLevels.NONE) return 0;

		while (IsTextChar(code.charAt(sIdx))) {
			sb.append(code.charAt(sIdx++));
		}
		if (symbol.Exists(Types.SymTypes.CONST, sb.toString())) {
			return symbol.GetVal(Types.SymTypes.CONST, sb.toString());
		}
		else return constLookup(sb.toString());
	}

}
