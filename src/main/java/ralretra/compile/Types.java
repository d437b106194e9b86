/*
 * Groups the compiler's numeric code tables as nested enums, each of which gives an int per
 * constant through getValue. Every enum numbers its constants with a counter kept in its own
 * private holder class. Constants are built in declaration order: a no-argument constructor takes
 * the counter's current value and bumps it, while a constructor with an argument first resets the
 * counter to that number. The numbers therefore depend on declaration order, so adding, removing
 * or moving a constant changes the value of every argument-free constant after it.
 */
package ralretra.compile;

public class Types {
    public enum Tokens {
        
        /**
         * ZILCH resets the counter to 0, so it gets 0, INT8 gets 1, INT8ASSIGN gets 2, and so on
         * down to SETCOUNTERS; each value here equals the constant's ordinal.
         */
        ZILCH (0),
        INT8, INT8ASSIGN, CREATEINT8ARY, INT8ARY, INT8ARYASSIGN,
        INT16, INT16ASSIGN, CREATEINT16ARY, INT16ARY, INT16ARYASSIGN,
        INT32, INT32ASSIGN, CREATEINT32ARY, INT32ARY, INT32ARYASSIGN,
        CREATESTRING, STRING, STRASSIGN, STRARYASSIGN, LITSTR, STRINGSECTION, STRINGPLUS,
        SYSTEM, SYSTEMASSIGN, 
        VARn, VARx, NUM1, NUM2, NUM4, BIN, DEC, HEX, CTL,
        OPENBRACKET, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, SHIFTLEFT, SHIFTRIGHT, AND, OR, XOR, CLOSEBRACKET,
        EVALBREAK, LESS, GREATEROREQ, LESSOREQ, EQUAL, NOTEQUAL, GREATER, LOGICALAND, LOGICALOR,
        ASSERT,
        GOTO, GOSUB, RETURN,
        FOR, NEXT,
        IF, THEN, ELSEIF, ELSE, ENDIF,
        DO, DOWHILE, DOUNTIL, LOOP, LOOPWHILE, LOOPUNTIL,
        SELECT, CASE, IS, TO, CASEELSE, ENDSELECT, SELECT2, CASE2,
        THREAD, CREATETHREAD, RUNSCHEDULER, THREADSTART, THREADSUSPEND, THREADSLEEP,
        ANALOGPORT, DIGITALPORT, FLEXPORT, FLEXPORTINIT,
        SERIALINIT, SERIAL, 
        TCPIP, HTTP,
        EMAIL, AES,
        EASYMAIL, EASYMAILWRITE, EASYMAILPROCESS,
        EMAILPORT, EMAILWRITE, EMAILPROCESS,
        CLIENTPORT, CLIENTWRITE, CLIENTPROCESS,
        UTCPORT, UTCPROCESS,
        FSOPEN, FSCLOSE, FSREAD,
        SETCOUNTERS;
        
        private final int value;
        /**
         * Reads the counter and then increments it, so the next constant constructed gets one
         * more.
         */
        Tokens(){ value = ValIndex.value_index++; }
        /**
         * Resets the counter so this constant takes start_value, and any argument-free constants
         * declared after it continue from start_value plus one.
         */
        Tokens(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        /**
         * The counter lives in a nested class because an enum constructor may not refer to a
         * non-constant static field of its own enum; the holder is initialised on first use,
         * before the first constant reads its value.
         */
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    public enum ErrLevels {
        /**
         * NONE is 0, EOF is 1 and ERROR is 2.
         */
        NONE, EOF, ERROR;
        
        private final int value;
        ErrLevels(){ value = ValIndex.value_index++; }
        ErrLevels(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    public enum ModuleID {
        /**
         * Each module passes its number explicitly, so the values are 30, 31, 32, 35, 34 and 36
         * exactly as written and do not follow declaration order; a new constant without an
         * argument would take one more than the constant before it, for instance 37 after tcp184.
         */
        dS3484 (30), dS1242 (31), dS1242w (32), dS378 (35), dS2824 (34), tcp184 (36);
        
        private final int value;
        ModuleID(){ value = ValIndex.value_index++; }
        ModuleID(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    public enum SubCmds {
        /**
         * With no explicit start the counter begins at 0, so NONE is 0, INSTDESPATCH is 1 and
         * BOOTTMR is 2; the trailing line comments only group constants and do not affect
         * numbering.
         */
        NONE,
        INSTDESPATCH, BOOTTMR,
        MODULEID, VERH, VERL, FLASHPENDING, RANDOM,
        RELAYS, FLAGS, SCHEDULES, MYIP,
        SERIALREAD, SERIALWRITE, BYTESTOREAD, BYTESTOWRITE, BYTESAVAIL, //serial port
        BAUDRATE, STOPBITS, PARITY, BREAK,
        HOSTNAMESTR, IPSTR, MASKSTR, GATEWAYSTR, DNS1STR, DNS2STR, TCPPORTSTR, //network config
        HOSTNAMEVAR, IPVAR, MASKVAR, GATEWAYVAR, DNS1VAR, DNS2VAR, TCPPORTVAR, DHCPCONST, DHCPVAR,
        TCPREAD, TCPWRITE, TCPREADMAC, //TCP port
        AESKEY, AESKEYVAR, AESENCRYPT, AESDECRYPT,
        HTTPPORT, HTTPPASSWORD, HTTPSETUP, //HTTP port
        HTTPPORTVAR, HTTPPASSVAR, HTTPSETVAR, //HTTP port
        EMAILSERVER, EMAILUSERNAME, EMAILPASSWORD, EMAILPORTNUM, EMAILSSL, EMAILFROM, //email
        EASYMAILTOSTR, EASYMAILTOVAR, //easy email
        PARAMLIT, PARAMVAR, //easy email
        LENGTH, SIZE, INDEX, GETNUMASCII, GETNUMBINARY, GETTEXT, TOLOWER, TOUPPER, MID, BOOLEVAL, ISBOOL, CRC, //string commands
        YEAR, MONTH, DAY, WDAY, HOUR, MINUTE, SECOND; //date & time
        
        private final int value;
        SubCmds(){ value = ValIndex.value_index++; }
        SubCmds(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    /**
     * ASSIGNX is 0, ASSIGNPLUS is 1, and so on up to ASSIGNSHIFTRIGHT at 10.
     */
    public enum AssignTypes { ASSIGNX, ASSIGNPLUS, ASSIGNMINUS, ASSIGNMULT, ASSIGNDIV, ASSIGNMOD, ASSIGNAND, ASSIGNOR, ASSIGNXOR, ASSIGNSHIFTLEFT, ASSIGNSHIFTRIGHT;
        private final int value;
        AssignTypes(){ value = ValIndex.value_index++; }
        AssignTypes(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    /**
     * ENDOFTHREADS is 0, RUNNING is 1, STOPPED is 2 and SUSPENDED is 3.
     */
    public enum ThreadStatus { ENDOFTHREADS, RUNNING, STOPPED, SUSPENDED;
        private final int value;
        ThreadStatus(){ value = ValIndex.value_index++; }
        ThreadStatus(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    /**
     * Because its counter starts at 1, CONST is 1 and VAR is 7, so here getValue is the ordinal
     * plus one.
     */
    public enum ThreadType { CONST, TIMER, TCPIP, PINHIGH, PINLOW, PINTOG, VAR;
        private final int value;
        ThreadType(){ value = ValIndex.value_index++; }
        ThreadType(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        // values start at 1
        private static class ValIndex {
            static int value_index = 1;
        }
    };
    /**
     * LABEL is 0 and CONST is 12, so getValue matches the ordinal.
     */
    public enum SymTypes { LABEL, VAR, STRING, THREAD, SERIALPORT, ANALOGPORT, DIGITALPORT, FLEXPORT, CLIENTPORT, UTCPORT, EASYMAIL, EMAILPORT, CONST;
        private final int value;
        SymTypes(){ value = ValIndex.value_index++; }
        SymTypes(int start_value){ ValIndex.value_index=start_value; this.value = ValIndex.value_index++; }
        public int getValue(){ return value; }
    
        private static class ValIndex {
            static int value_index = 0;
        }
    };
    
}
