/*
 * Compiles small source programs with Compile and checks the messages sent to a listener, the
 * program bytes, the memory map and the web image. The compile and texts helpers gather messages
 * in order into one shared list, which a test clears between builds. webFiles walks the web
 * image's directory table to recover each file's name and contents, so the web checks compare text
 * instead of raw offsets.
 */
package ralretra.compile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompileTest {

    @TempDir
    Path dir;

    private final List<CompilerMessage> messages = new ArrayList<>();

    /**
     * The empty web folder path builds no website, which the memory line reports as "Website 0
     * (0%)".
     */
    private Compile compile(String program) {
        Compile comp = new Compile();
        comp.addListener(messages::add);
        comp.compileAll(program, "");
        return comp;
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        messages.forEach(m -> out.add(m.getMessage()));
        return out;
    }

    /** The files of a web image by name, each with its contents, read from the directory table. */
    private static Map<String, String> webFiles(byte[] web) {
        // Each directory slot is 16 bytes: a big-endian content length at offset 0 and the address
        // of the file name at offset 4. A slot with both values zero ends the table. The name runs
        // up to a 0 byte, and the contents follow straight after it. For example, a length of 6
        // gives "body{}" after "style.css\0". The TreeMap keeps the names sorted.
        Map<String, String> files = new TreeMap<>();
        for (int slot = 0; ; slot += 16) {
            int length = word(web, slot);
            int addr = word(web, slot + 4);
            if (length == 0 && addr == 0) {
                return files;
            }
            int end = addr;
            while (web[end] != 0) {
                end++;
            }
            files.put(new String(web, addr, end - addr, StandardCharsets.US_ASCII),
                    new String(web, end + 1, length, StandardCharsets.US_ASCII));
        }
    }

    private static int word(byte[] b, int i) {
        // Masking with 0xff stops sign extension, so a byte of -1 adds 0xff rather than
        // 0xffffffff.
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    @Test
    void compilesProgramAndWebsiteAsTheCompileButtonDoes() throws Exception {
        Files.writeString(dir.resolve("index.htm"), "<html><head><title>t</title></head><body>~count~"
                + "<a href=\"dscript.cgi?count=5\">5</a><script>getValue(\"count\")</script></body></html>");
        Files.writeString(dir.resolve("style.css"), "body{}");
        // build.log and cache.db are written only to show that they are left out: the expected
        // file list below has neither.
        Files.writeString(dir.resolve("build.log"), "skipped");
        Files.writeString(dir.resolve("cache.db"), "skipped");

        Compile comp = new Compile();
        comp.addListener(messages::add);
        assertTrue(comp.compileAll("int32 count\nmain:\n count = 1\n goto main\n", dir.toString()));

        assertEquals("Build success!", texts().get(0));
        assertTrue(texts().get(1).startsWith("Memory Used - Program 29 (0%), Ram 4 (0%), EEprom 0 (0%), FlashVars 0 (0%), Website "));
        assertEquals(Types.ErrLevels.EOF, comp.getErrLevel());
        // The program takes 29 bytes, the figure the "Memory Used" line reports.
        assertEquals(29, comp.getProgSize());
        // thread count, then the jump to the start-up code that follows the program
        assertArrayEquals(new byte[] {1, 0x38, 0, 0x10}, Arrays.copyOf(comp.getPCode(), 4));
        assertTrue(comp.getMap().contains("Ram map:\n4200   count\n"));

        Map<String, String> files = webFiles(comp.getWeb());
        // Besides the two source files, the image holds generated files: the login pages,
        // dscript.cgi, dscript.js and index.xml.
        assertEquals(List.of("_auth_failed.htm", "_loggedout.htm", "_nopw.htm", "_pw.htm", "auth.htm",
                "dscript.cgi", "dscript.js", "index.htm", "index.xml", "style.css"), new ArrayList<>(files.keySet()));
        String page = files.get("index.htm");
        // The dscript.js script tag is inserted just before </head>.
        assertTrue(page.contains("<script src=\"dscript.js\" type=\"text/javascript\"></script>\n</head>"), page);
        // Both ~count~ and count= are rewritten as V16896, which is 0x4200, the RAM address of
        // count in the map.
        assertTrue(page.contains("<body>~V16896~<a href=\"dscript.cgi?V16896=5\">"), page);
        assertEquals("<response>\n<count>~V16896~</count>\n</response>\n", files.get("index.xml"));
        assertEquals("body{}", files.get("style.css"));
        assertTrue(files.get("dscript.js").contains("function getValue(name)"));
    }

    @Test
    void reportsEachSyntaxErrorWithItsLine() {
        compile("int32 a\nmain:\n a = 1\n b = 2\n");
        assertEquals(List.of("Line 4, Error - Unknown Symbol - b", "Build failed!"), texts());
        assertEquals(4, messages.get(0).getLineNumber());
        assertEquals(CompileMessageType.MessageType.SYNTAX_ERROR, messages.get(0).getMessageType());
        assertEquals(CompileMessageType.MessageType.FAIL, messages.get(1).getMessageType());

        messages.clear();
        // The program has no main label.
        compile("int32 a\nstart:\n a = 2\n");
        assertEquals(List.of("Error - Cannot find 'main' ", "Build failed!"), texts());

        messages.clear();
        compile("int32 a\nmain:\n for a = 1 to 5\n a = a\n goto main\n");
        // An unclosed for is reported at its own line, 3.
        assertEquals(List.of("Line 3, Error - 'for' without closing 'next'", "Build failed!"), texts());
        assertEquals(3, messages.get(0).getLineNumber());

        messages.clear();
        compile("");
        assertEquals(List.of("Error - No code to compile!", "Build failed!"), texts());
    }

    @Test
    void webPagesMustNameVariablesOfTheProgram() throws Exception {
        // ~missing~ names no program variable, so compileAll returns false with a WEB_ERROR.
        Files.writeString(dir.resolve("page.htm"), "<html><body>~missing~</body></html>");
        Compile comp = new Compile();
        comp.addListener(messages::add);
        assertFalse(comp.compileAll("int32 a\nmain:\n goto main\n", dir.toString()));
        assertEquals(List.of("Err - Symbol 'missing' in file 'page.htm' not defined in program", "Build failed!"), texts());
        assertEquals(CompileMessageType.MessageType.WEB_ERROR, messages.get(0).getMessageType());

        messages.clear();
        // The folder does not exist, and the message includes its full path.
        comp.compileAll("int32 a\nmain:\n goto main\n", dir.resolve("absent").toString());
        assertEquals("Unable to open web folder path - " + dir.resolve("absent"), texts().get(0));
        assertEquals("Build failed!", texts().get(1));
    }

    @Test
    void resolvesForwardLabelsInTheSecondPass() {
        // main is at 0x0004. goto later takes 3 bytes (4 to 6) and a = 1 takes 6 bytes (7 to
        // 0x0C), so later lands at 0x0D. That address is only known after the jump to it has been
        // emitted.
        Compile comp = compile("int32 a\nmain:\n goto later\n a = 1\nlater:\n goto main\n");
        byte[] p = comp.getPCode();
        // goto later (0x000D), a = 1, then at 0x000D goto main (0x0004)
        assertArrayEquals(new byte[] {0x38, 0, 0x0D}, Arrays.copyOfRange(p, 4, 7));
        assertArrayEquals(new byte[] {0x38, 0, 0x04}, Arrays.copyOfRange(p, 0x0D, 0x10));
    }

    @Test
    void readsEveryNumberFormIntoTheSmallestEncoding() {
        // The same value 31 is written in decimal, $ hex, 0x hex and % binary, and each form must
        // give identical bytes.
        for (String n : new String[] {"31", "$1F", "0x1F", "%11111"}) {
            byte[] p = compile("int32 a\nmain:\n a = " + n + "\n goto main\n").getPCode();
            assertArrayEquals(new byte[] {0x0C, 0x42, 0, 0, 0x1B, 0x1F}, Arrays.copyOfRange(p, 4, 10), n);
        }
        // Each assignment starts 4 bytes before its literal. 'A' (0x41) fits in one byte after
        // 0x1B. 300 needs two bytes, 0x012C, after 0x1C. 70000 needs four bytes, 0x00011170, after
        // 0x1D.
        byte[] p = compile("int32 a\nmain:\n a = 'A'\n a = 300\n a = 70000\n goto main\n").getPCode();
        assertArrayEquals(new byte[] {0x1B, 0x41}, Arrays.copyOfRange(p, 8, 10));
        assertArrayEquals(new byte[] {0x1C, 0x01, 0x2C}, Arrays.copyOfRange(p, 14, 17));
        assertArrayEquals(new byte[] {0x1D, 0, 0x01, 0x11, 0x70}, Arrays.copyOfRange(p, 21, 26));
    }

    @Test
    void placesEachVariableInItsMemoryAndCountsIt() {
        // The int8, int16 and int32 variables and the string go to RAM at 4200, 4201, 4204 and
        // 4208, counting 32 bytes. eeint32 goes to EEprom at 0000 (4 bytes), and flint16 goes to
        // FlashVars at 0200 (2 bytes).
        Compile comp = compile("int8 a\nint16 b\nint32 c\neeint32 d\nflint16 f\nstring s[20]\nmain:\n goto main\n");
        assertEquals("Memory Used - Program 29 (0%), Ram 32 (0%), EEprom 4 (0%), FlashVars 2 (0%), Website 0 (0%)",
                texts().get(1));
        assertTrue(comp.getMap().endsWith("Ram map:\n4200   a\n4201   b\n4204   c\n0000   d\n0200   f\n4208   s\n"),
                comp.getMap());
    }

    @Test
    void aNameAtTheVeryEndOfTheSourceIsReadToItsLastCharacter() {
        compile("int32 a\nmain:\n a = 1\n goto main\nb");
        assertEquals(List.of("Line 5, Error - Unknown Symbol - b", "Build failed!"), texts());
        // The sizes 30 and 33 show that trailing statements with no final newline are still
        // compiled.
        assertEquals(30, compile("int32 a\nmain:\n goto main\n a = a").getProgSize());
        assertEquals(33, compile("int32 a\nmain:\n goto main\n a = 1 + a").getProgSize());
    }

    @Test
    void anEmptyStringLiteralEndsAtItsClosingQuote() {
        // If the empty literal ran past its closing quote, the goto bytes after it would shift and
        // the expected slice would not match.
        byte[] p = compile("string s[10]\nmain:\n select s\n case \"\"\n goto main\n endselect\n goto main\n").getPCode();
        // CASE2, skip link, LITSTR and the 0 terminator, then goto main
        assertArrayEquals(new byte[] {0x4F, 0, 0x11, 0x14, 0, 0x38, 0, 0x04}, Arrays.copyOfRange(p, 9, 17));
        p = compile("string s[10]\nserialport com 1 63 63\nmain:\n assert com s \"\"\n goto main\n").getPCode();
        // the string variable, the empty literal's 0, then goto main
        assertArrayEquals(new byte[] {0x42, 0, 0, 0x38, 0, 0x04}, Arrays.copyOfRange(p, 12, 18));
    }
}
