/*
 * Writes small Intel HEX files to the fixed path HEX that ExternalHexParser reads, then checks the
 * byte image it builds and the errors it raises; it also checks InternalHexParser with an unknown
 * module name. record builds each line with a correct checksum. writeHex remembers in created the
 * topmost folder it had to make, so removeHex can delete it after each test. ModuleSerialPortTest
 * reuses these helpers.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ralretra.exception.HexFormatException;

class HexParserTest {

    /** Where ExternalHexParser reads the firmware on this system. */
    static final Path HEX = Path.of("/Volumes/Design/acme_modules/dScript/eth3484/firmware/eth3484.X/dist/default/production/eth3484.X.production.hex");

    /** One Intel HEX record with its checksum. */
    static String record(int type, int addr, int... data) {
        // The checksum is the two's complement of the low byte of the sum of count, address bytes,
        // type and data. For example, record(1, 0) sums to 1 and gives ":00000001FF".
        int sum = data.length + (addr >> 8) + (addr & 0xff) + type;
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
        for (int b : data) {
            sb.append(String.format("%02X", b));
            sum += b;
        }
        return sb.append(String.format("%02X\r\n", -sum & 0xff)).toString();
    }

    /** The topmost folder that writeHex created. */
    static Path created;

    static void writeHex(String... records) throws Exception {
        // The loop walks up from the parent while folders are missing, and the last one assigned
        // is the topmost. If the parent already exists, created stays unchanged.
        for (Path p = HEX.getParent(); !Files.exists(p); p = p.getParent()) {
            created = p;
        }
        Files.createDirectories(HEX.getParent());
        Files.writeString(HEX, String.join("", records));
    }

    @AfterEach
    void removeHex() {
        // This deletes the whole created folder tree, or only the file when no folders were made.
        FileUtils.deleteQuietly((created == null ? HEX : created).toFile());
        created = null;
    }

    @Test
    void readsDataRecordsAtTheirExtendedAddressesAndSkipsUnknownRecords() throws Exception {
        // A type 4 record sets the upper address half, so 0x1D00 puts the first data at image
        // offset 0. The type 5 record is skipped, and 0x1FC0 selects boot flash.
        writeHex(record(4, 0, 0x1D, 0x00), record(0, 0x0000, 1, 2, 3, 4), record(5, 0, 0x1D, 0, 0, 0),
                record(0, 0x0010, 0xAA, 0xBB), record(4, 0, 0x1F, 0xC0), record(0, 0x0000, 0x11, 0x22),
                record(0, 0x0002, 0x33), record(1, 0));
        byte[] codes = new ExternalHexParser().getCodes();
        // The byte after the four data bytes is expected to read 0xFF, as for an unwritten byte.
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1}, Arrays.copyOfRange(codes, 0, 5));
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, Arrays.copyOfRange(codes, 16, 18));
        // boot flash is placed after the program flash image, each record at its offset
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, Arrays.copyOfRange(codes, 550000, 550003));
    }

    @Test
    void rejectsChecksumErrorsAndAddressesOutOfRange() throws Exception {
        String good = record(0, 0x0000, 1, 2);
        writeHex(record(4, 0, 0x1D, 0x00), good.substring(0, good.length() - 4) + "00\r\n", record(1, 0));
        assertEquals("Checksum Error in line 2", assertThrows(HexFormatException.class, ExternalHexParser::new).getMessage());

        // 0x1E000000 lies outside the accepted address ranges.
        writeHex(record(4, 0, 0x1E, 0x00), record(0, 0x0000, 1), record(1, 0));
        assertEquals("Address out of range - 1E000000 in line 2",
                assertThrows(HexFormatException.class, ExternalHexParser::new).getMessage());
    }

    @Test
    void anUnknownModuleNameGivesNoImage() {
        // An unknown name gives an empty array rather than an exception.
        assertEquals(0, new InternalHexParser("unknown").getCodes().length);
    }
}
