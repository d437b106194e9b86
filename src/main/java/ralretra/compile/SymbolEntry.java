/*
 * Mutable symbol record holding a type, name, value, dimension count and size. The three
 * constructors set progressively more fields and leave the rest at zero.
 */
package ralretra.compile;

public class SymbolEntry
{

    public Types.SymTypes Type;
    public String Name;
    public long Value;
    public int Dims;
    public long Size;

    SymbolEntry(Types.SymTypes type, String name, long value)
    {
        this.Type = type;
        this.Name = name;
        this.Value = value;
    }

    SymbolEntry(Types.SymTypes type, String name, long value, long size)
    {
        this.Type = type;
        this.Name = name;
        this.Value = value;
        this.Size = size;
    }

    SymbolEntry(Types.SymTypes type, String name, long value, int dims, int size)
    {
        this.Type = type;
        this.Name = name;
        this.Value = value;
        this.Dims = dims;
        this.Size = size;
    }
}
