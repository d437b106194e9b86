/*
 * Base class whose symbol table, stack array and password length are static and so shared by every
 * instance, while the listener is per instance. Each constructor call runs init, which clears the
 * symbol table, zeroes the password length and replaces the stack array. Creating any new instance
 * therefore resets that shared state for all existing ones.
 */
package ralretra.compile;

//===============================================================================
public class CompilerBase
        { // -----------------------------------------------------------------------------

        /**
         * init allocates this many Stack entries and creates every one, so no slot is null.
         */
        private static final int MAX_STACK_SIZE = 100;

        // Global shared members
        protected static int passwordLen = 0;
        protected static SymbolTab symbol = new SymbolTab();
        protected static Stack[] stack;
        protected CompilerNotificationListener listener;

        public void addListener(CompilerNotificationListener e)
                { // -----------------------------------------------------------------------------
                listener = e;
                }

        CompilerBase()
                { // -----------------------------------------------------------------------------
                init();
                }

        // -----------------------------------------------------------------------------
        protected boolean IsTextChar(char c)
                {
                // Identifier characters are letters and digits as judged by Character, including
                // non-ASCII ones, plus the underscore.
                if(Character.isLetterOrDigit(c))return true;
                if(c=='_')return true;

                return false;
                }


        // -----------------------------------------------------------------------------
        private void init()
                { // -----------------------------------------------------------------------------
                symbol.Clear();
                passwordLen = 0;

                // init the stack
                stack = new Stack[MAX_STACK_SIZE];
                for(int x = 0; x< MAX_STACK_SIZE; x++)
                        { stack[x]= new Stack(); }

                }

        } //-- CompileBase
