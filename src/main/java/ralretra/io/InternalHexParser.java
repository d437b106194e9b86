/*
 * Fills the inherited byte list from a firmware resource bundled with this class, chosen by module
 * name and stored as comma-separated hex values. Unknown names leave the list empty, and a read
 * failure is logged rather than thrown.
 */
package ralretra.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class InternalHexParser extends HexParserBase{

	public InternalHexParser(final String mod) {
                try{
                        this.parseModule(mod);
                }
                catch(IOException ex){
                        Logger.getLogger(InternalHexParser.class.getName()).log(Level.SEVERE, null, ex);
                }
	}

	private void parseModule(final String mod) throws IOException {
		InputStream stream;
                
		// Matching is case-insensitive, and the resource names are relative, so they resolve in
		// this class's package.
		switch(mod.toUpperCase()) {
			case "DS1242":
				stream = InternalHexParser.class.getResourceAsStream("ds1242");
				break;
			case "DS378":
				stream = InternalHexParser.class.getResourceAsStream("ds378");
				break;
			case "DS3484":
				stream = InternalHexParser.class.getResourceAsStream("ds3484");
				break;
			case "DS2824":
				stream = InternalHexParser.class.getResourceAsStream("ds2824");
				break;
                        case "TCP184":
				stream = InternalHexParser.class.getResourceAsStream("tcp184");
				break;
			default:
				return;
		}
                String text = IOUtils.toString(stream, "US-ASCII");
                stream.close();
                
		// Each token becomes one byte, so "ff" gives -1. Parsing stops at the first token that is
		// not plain hex, such as one containing whitespace, and the bytes read before it are kept.
		final String[] values = text.split(",");
		for(String token: values) 
			try {
				content.add((byte)(Integer.parseInt(token, 16) & 0xff));
			} 
			catch(NumberFormatException e) {
				break; 
			}
	}
}
