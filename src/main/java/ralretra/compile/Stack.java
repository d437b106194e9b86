/*
 * Plain mutable record for one slot of CompilerBase's shared stack array.
 */
package ralretra.compile;

//===============================================================================
public class Stack
{

    public Types.Tokens token;
    public long Vaddr;
    public long Eaddr;
    public long lineCnt;
    public String str;
    public boolean CaseTypeString;
};
