/*
 * Runs the serial-port and firmware jobs against a StandIn module opened on a port name and
 * options chosen by each test, then checks what the module recorded: the commands it received, the
 * web bytes and the flash words. Port and identity are read back from Module's static getters, and
 * each test uses its own port name. Every notification is logged as its type followed by its text,
 * so "DONE Done!" is type DONE with text "Done!".
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.compile.Compile;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;

/**
 * The module jobs against the stand-in module of stubs/module_standin.py.
 */
class ModuleSerialPortTest {

    @TempDir
    Path dir;

    private final List<String> log = new ArrayList<>();

    private final IONotificationListener listener = (s, t, extras) -> log.add(t + " " + s);

    @Test
    void findsTheModuleAndReadsItsIdVersionAndIp() throws Exception {
        // The options give the module id 30, version 3.0 and the IP address that the getters below
        // must report.
        try (StandIn module = new StandIn("/dev/ttyUSB91", dir, "--id", "30", "--version", "3.0", "--ip", "10.0.0.7")) {
            ModuleSerialPort msp = new ModuleSerialPort(listener);
            assertTrue(Arrays.asList(msp.getPortList()).contains("/dev/ttyUSB91"));
            msp.checkPortExists();
            msp.testPort();
            assertEquals(30, Module.getId());
            // Version 3.0 is shown as "v3.00".
            assertEquals("dS3484 v3.00", Module.getIDString());
            assertEquals("ip: 10.0.0.7", Module.getIp());
            // testPort sends GET_VER and then GET_IP, and nothing else.
            assertEquals(List.of("GET_VER", "GET_IP"), module.commands());
        }
    }

    @Test
    void rejectsRepliesOfTheWrongLengthOrFormAndMissingPorts() throws Exception {
        try (StandIn module = new StandIn("/dev/ttyUSB92", dir, "--fault", "short")) {
            // jssc waits for all six bytes, so a short reply ends in its timeout
            SerialPortTestExecption ex = assertThrows(SerialPortTestExecption.class, () -> new ModuleSerialPort(listener).testPort());
            assertTrue(ex.getMessage().contains("timeout"), ex.getMessage());
        }
        // With the "form" fault the reply arrives but in the wrong form, which gives a different
        // message from the timeout.
        try (StandIn module = new StandIn("/dev/ttyUSB92", dir, "--fault", "form")) {
            SerialPortTestExecption ex = assertThrows(SerialPortTestExecption.class, () -> new ModuleSerialPort(listener).testPort());
            assertEquals("Data in incorrect format", ex.getMessage());
        }
        // No module is opened on this port, so checkPortExists throws and names the port.
        Module.setPort("/dev/ttyUSB93");
        SerialPortDoesNotExistException ex = assertThrows(SerialPortDoesNotExistException.class,
                () -> new ModuleSerialPort(listener).checkPortExists());
        assertEquals("/dev/ttyUSB93", ex.get_port());
    }

    @Test
    void uploadsTheWebImageAndProgramThatCompileMade() throws Exception {
        Path web = Files.createDirectories(dir.resolve("web"));
        Files.writeString(web.resolve("index.htm"), "<html><head></head><body>~count~</body></html>");
        Compile comp = new Compile();
        comp.addListener(m -> { });
        // The web image and program come from a real compile, so the upload uses what Compile
        // produces.
        assertTrue(comp.compileAll("int32 count\nmain:\n count = count + 1\n goto main\n", web.toString()));

        try (StandIn module = new StandIn("/dev/ttyUSB94", Files.createDirectories(dir.resolve("module")))) {
            new FirmwareUpdater(listener).uploadToModule(comp.getWeb(), comp.getWebSize(), comp.getPCode(), comp.getProgSize());
            assertEquals("RUN_APPLICATION", module.commands().get(module.commands().size() - 1));
            // Only the first getWebSize bytes are compared.
            assertArrayEquals(Arrays.copyOf(comp.getWeb(), comp.getWebSize()), Arrays.copyOf(module.web(), comp.getWebSize()));
            byte[] p = comp.getPCode();
            List<String> words = new ArrayList<>();
            for (int i = 0; i < comp.getProgSize(); i += 4) {
                // Each 4 program bytes form one flash word at 0x9D070000 plus the offset, printed
                // with the bytes reversed: bytes 01 02 03 04 appear as 04030201.
                words.add(String.format("%08X %02X%02X%02X%02X", 0x9D070000L + i, p[i + 3], p[i + 2], p[i + 1], p[i]));
            }
            assertEquals(words, module.flash());
            assertEquals(List.of("WEB_ERASE", "DSCRIPT_ERASE", "RUN_BOOTLOADER", "RUN_APPLICATION"),
                    module.commands().stream().filter(c -> !c.startsWith("WEB_LOAD") && !c.startsWith("WEB_PROG")
                            && !c.equals("PROGRAM_WORD")).toList());
            assertEquals("DONE Done!", log.get(log.size() - 1));
        }
    }

    @Test
    void aRefusedProgramBlockStopsTheUpload() throws Exception {
        try (StandIn module = new StandIn("/dev/ttyUSB95", dir, "--fault", "refuse")) {
            byte[] prog = {1, 2, 3, 4};
            FirmwareProgramException ex = assertThrows(FirmwareProgramException.class,
                    () -> new FirmwareUpdater(listener).uploadToModule(new byte[1024], 0, prog, 4));
            assertEquals("Flash Program failed at address 0x9D070000", ex.getProgram_error());
            assertTrue(log.contains("PROGRESS_CANCEL null"));
        }
    }

    @Test
    void updatesTheSystemFirmwareFromTheBundledImage() throws Exception {
        try (StandIn module = new StandIn("/dev/ttyUSB96", dir)) {
            new FirmwareUpdater(listener).updateSystemFirmware(new InternalHexParser("ds3484").getCodes());
            // Two encrypted-word commands write 16 flash words, the first at 9D009000 being
            // FFFFFFFF.
            assertEquals(List.of("RUN_BOOTLOADER", "FLASH_ERASE", "PROGRAM_ENCRYPTED_WORD", "PROGRAM_ENCRYPTED_WORD",
                    "RUN_APPLICATION"), module.commands());
            assertEquals(16, module.flash().size());
            assertEquals("9D009000 FFFFFFFF", module.flash().get(0));
        }
    }

    @Test
    void burnsAnExternalHexFile() throws Exception {
        // The 8 data bytes at 0x1D000000 become two flash words from 9D009000, so image offset 0
        // maps to that address.
        HexParserTest.writeHex(HexParserTest.record(4, 0, 0x1D, 0x00),
                HexParserTest.record(0, 0x0000, 1, 2, 3, 4, 5, 6, 7, 8), HexParserTest.record(1, 0));
        try (StandIn module = new StandIn("/dev/ttyUSB97", dir)) {
            new FirmwareUpdater(listener).burnHex(new ExternalHexParser().getCodes());
            assertEquals(List.of("RUN_BOOTLOADER", "FLASH_ERASE", "PROGRAM_WORD", "RUN_APPLICATION"), module.commands());
            assertEquals(List.of("9D009000 04030201", "9D009004 08070605"), module.flash());
        } finally {
            // removeHex uses the static field created, so a new instance is enough to delete what
            // writeHex made.
            new HexParserTest().removeHex();
        }
    }
}
