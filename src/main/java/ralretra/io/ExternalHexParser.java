/*
 * Loads a firmware image in Intel HEX format from a fixed file path, chosen by whether the
 * platform is Windows, into the inherited content list as a flat byte image. The constructor
 * parses at once, so getCodes returns the image as soon as construction succeeds. The list is
 * first filled with 0xff, then each data record's bytes are written at mapped offsets: program
 * flash from offset 0 and boot flash from 550000. HexFormatException is raised for a record not
 * starting with ':', an address outside the two accepted flash windows, or a bad checksum.
 */
package ralretra.io;

import ralretra.exception.HexFormatException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

public class ExternalHexParser extends HexParserBase {

	private final String HEX_PATH_MAC = "/Volumes/Design/acme_modules/dScript/eth3484/firmware/eth3484.X/dist/default/production/eth3484.X.production.hex";
	private final String HEX_PATH_WIN = "Z:\\acme_modules\\dScript\\eth3484\\firmware\\eth3484.X\\dist\\default\\production\\eth3484.X.production.hex";
	private final int HEX_SIZE = 524288;
    
	public ExternalHexParser() throws HexFormatException, FileNotFoundException, IOException {
		this.readHex();
	}

        
	private void readHex() throws HexFormatException, FileNotFoundException, IOException {
		FileInputStream fileStream = null;
		content.clear();
		byte c;
		long addr = 0;
                long addrL = 0;
		long addrH = 0;
		long chksum, databyte;
		int count, recordType;
		int line = 0;

        //pre-populate memory with 0xff
        for(int i =0; i < HEX_SIZE + 100000; i++) {
        	// The list holds HEX_SIZE + 100000 = 624288 entries, which covers the highest boot
        	// flash offset, 550000 + 0x2fff = 562287; bytes that no record writes stay 0xff.
        	content.add((byte)0xff);
        }
 
        try
        {  
        	if(SystemUtils.IS_OS_WINDOWS) 
        		fileStream = new FileInputStream(HEX_PATH_WIN);
        	else 
        		fileStream = new FileInputStream(HEX_PATH_MAC);
        	
        	// c holds the first character of the next record; it is read here for the first record
        	// and by the line-ending skip at the end of each pass.
        	c = (byte)fileStream.read();
            while(fileStream.available() > 0){
				line++;
				if (c != ':')  
					throw new HexFormatException(String.format("Address out of range - %X in line %d",addr,line));
				
				chksum = readByteFromHex(fileStream) & 0xff;
				count = (int) chksum;
				// A record whose byte count is zero, such as the end-of-file record, stops
				// parsing.
				if (count == 0) break;
				else{
					addrL = readByteFromHex(fileStream) & 0xff;
					addrL <<= 8;
					addrL |= readByteFromHex(fileStream) & 0xff;
					chksum += (addrL >> 8) & 0xff;
					chksum += addrL & 0xff;
					recordType = readByteFromHex(fileStream) & 0xff;
					chksum += recordType;  
					switch (recordType)
					{
					case 0x0: //Data Record
						// The upper 16 address bits come from the last 0x04 record and stay 0
						// until one is seen.
						addr = addrH | addrL;
						addr = Integer.toUnsignedLong((int)addr);
						// Accepted windows are 0x1d000000 to 0x1d076fff and 0x1fc00000 to
						// 0x1fc02fff.
						if ((addr < 0x1d000000) || (addr > 0x1fc02fff) || ((addr > 0x1d076fff) && (addr < 0x1fc00000))) 
							throw new HexFormatException(String.format("Address out of range - %X in line %d",addr,line));
						
						// boot flash records are placed after the program flash image, from
						// 550000 on, each at its offset into boot flash
						if( (addr >= 0x1FC00000) && (addr <= 0x1FC03000)) {
							addr = 550000 + (addr - 0x1FC00000);
						}
						else {
							// Program flash maps to offset 0, so 0x1d000010 goes to 16, while boot
							// flash address 0x1fc00004 goes to 550004 above.
							addr -= 0x1d000000;
						}
						for (int i = 0; i < count; i++){
							databyte = 0xff & readByteFromHex(fileStream);
							content.set((int)addr, (byte)(databyte & 0xff));
							chksum += (databyte & 0xff);
							addr++;
						}
						// A record's bytes plus its checksum sum to 0 modulo 256, so the expected
						// checksum is the two's complement of the running sum's low byte: a sum of
						// 0x1e3 needs 0x1d.
						if ((~chksum + 1 & 0xff) != (readByteFromHex(fileStream) & 0xff)) 
							throw new HexFormatException(String.format("Checksum Error in line %d",line));
						break;
					case 0x04://High Address Record
						addrH = readByteFromHex(fileStream) & 0xff;
						chksum += addrH;
						addrH <<= 8;
						databyte = readByteFromHex(fileStream) & 0xff;
						chksum += (databyte & 0xff);
						addrH |= databyte & 0xff;
						// Data bytes 0x1d and 0x00 give addrH 0x1d00, which is shifted to
						// 0x1d000000.
						addrH = addrH << 16;
						if ((~chksum + 1 & 0xff) != (readByteFromHex(fileStream) & 0xff))
							throw new HexFormatException(String.format("Checksum Error in line %d",line));
						break;
					default:
						// Other record types are skipped to the end of their line without a
						// checksum check.
						do{
							c = (byte)(fileStream.read() & 0xff);
						}while((c != '\n')&&(c!='\r'));
						break;
					}
					do{
						// Skips the CR and LF characters after a record and leaves the next
						// record's first character in c.
						c = (byte)(fileStream.read() & 0xff);
					}while((c == '\n')||(c=='\r'));
				}
        	}
        }
        finally 
        {
            if(fileStream != null)
            {
                fileStream.close();   
            }
        }
    } 



    private byte readByteFromHex(final FileInputStream fs) throws IOException{
		// Reads two ASCII hex digits, high nibble first, so "3F" gives 0x3f.
		byte b = (byte)(getnibble((byte)(fs.read()&0xff)) << 4);
		b |= getnibble((byte)(fs.read()&0xff));
		return b;
	}
    
    private byte getnibble(byte c)
	{	
		byte nibble;

		nibble = toupper(c);
		// Letters map by subtracting 55 and digits by subtracting 48: 'b' is upper-cased to 'B'
		// (66) and gives 11, and '7' (55) gives 7.
		if (nibble > '9')
			nibble -= 55;
		else
			nibble -= 48; 
		return nibble;
	}
	
	private byte toupper(byte c){
	     if ((c <= 'z') && (c >= 'a')){
	         // Clearing bit 0x20 turns an ASCII lowercase letter into its uppercase form.
	         c &= ~0x20;
	     }
	     return c;
	 }
}
