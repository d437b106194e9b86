/*
 * List-backed symbol table searched linearly. Entries are matched by type plus name, or by type
 * plus value in SetToThread and GetString. Add never checks for duplicates, so a lookup may meet
 * several matching entries.
 */
package ralretra.compile;

import java.util.ArrayList;
import java.util.List;

public class SymbolTab
{

    List<SymbolEntry> symbols = new ArrayList<>();
    public int pass;

    SymbolTab()
    {
    }

    public boolean Exists(Types.SymTypes t, String s)
    {
        for (SymbolEntry ent : symbols)
        {
            if (ent.Type == t && ent.Name.equals(s))
            {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------
    public void Clear()
    {
        symbols.clear();
    }

    //------------------------------------------------------
    public void Add(SymbolEntry sym)
    {
        symbols.add(sym);
    }

    //------------------------------------------------------
    public long GetVal(Types.SymTypes t, String s)
    {
        SymbolEntry sym = null;

        // The loop does not stop at a match, so the entry added last with this type and name wins.
        for (SymbolEntry ent : symbols)
        {
            if (ent.Type == t && ent.Name.equals(s))
            {
                sym = ent;
            }
        }

        if (sym == null)
        {
            // A missing symbol reads as 0, the same as a stored value of 0; Exists tells the two
            // apart.
            return 0;
        }
        return sym.Value;
    }

    //------------------------------------------------------
    public int GetSize(Types.SymTypes t, String s)
    {
        SymbolEntry sym = null;

        for (SymbolEntry ent : symbols)
        {
            if (ent.Type == t && ent.Name.equals(s))
            {
                sym = ent;
            }
        }

        if (sym == null)
        {
            return 0;
        }
        // Size is stored as a long and is truncated to int here.
        return (int) sym.Size;
    }

    //------------------------------------------------------
    public int GetDims(Types.SymTypes t, String s)
    {
        SymbolEntry sym = null;

        for (SymbolEntry ent : symbols)
        {
            if (ent.Type == t && ent.Name.equals(s))
            {
                sym = ent;
            }
        }

        if (sym == null)
        {
            return 0;
        }
        return sym.Dims;
    }

    //------------------------------------------------
    public void SetToThread(Types.SymTypes t, long v, int size)
    {
        int idx = 0;

        for (SymbolEntry ent : symbols)
        {
            // Matches on value rather than name, and the last matching entry is the one changed.
            if (ent.Type == t && ent.Value == v)
            {
                idx = symbols.indexOf(ent);
            }
        }

        symbols.get(idx).Size = size;
        // After retyping, the entry is found only by lookups that ask for THREAD.
        symbols.get(idx).Type = Types.SymTypes.THREAD;
    }

    //------------------------------------------------
    public String GetString(Types.SymTypes t, int v)
    {
        SymbolEntry sym = null;

        for (SymbolEntry ent : symbols)
        {
            // The int v is widened to long for the comparison with Value.
            if (ent.Type == t && ent.Value == v)
            {
                sym = ent;
            }
        }

        if (sym == null)
        {
            // An unmatched value gives the placeholder name "??".
            return "??";
        }
        return sym.Name;
    }

}
