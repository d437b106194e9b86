/*
 * Holds parsed firmware bytes in a growable list that subclasses fill, and returns them as a
 * primitive byte array.
 */
package ralretra.io;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HexParserBase {
	
	protected List<Byte> content;
	
	public HexParserBase() {
            content = new ArrayList<Byte>();
	}

	public byte[] getCodes() {
        return ArrayUtils.toPrimitive(content.toArray(new Byte[0]));
	}
	
}
