package ralretra.io;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs stubs/module_standin.py on a port name and reads back what it was sent.
 */
final class StandIn implements AutoCloseable {

    /**
     * Folder that receives standin.log, commands.txt, flash.txt and web.bin; it must already
     * exist.
     */
    final Path out;
    private final Process process;

    StandIn(String port, Path out, String... options) throws Exception {
        this.out = out;
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/module_standin.py", port, "--out", out.toString()));
        cmd.addAll(Arrays.asList(options));
        // Standard error is merged into standard output, and both are written to standin.log.
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(out.toFile(), "standin.log")).start();
        // Polls at most 100 times, 50 ms apart, which is about 5 s; if the port never appears, the
        // constructor carries on anyway.
        for (int i = 0; i < 100 && !Files.exists(Path.of(port)); i++) {
            Thread.sleep(50);
        }
        Module.setPort(port);
    }

    /** The commands received, once the last one sent has arrived. */
    List<String> commands() throws Exception {
        // Arrival is not confirmed: a fixed 300 ms pause stands in for it.
        Thread.sleep(300);
        return Files.readAllLines(out.resolve("commands.txt"));
    }

    List<String> flash() throws Exception {
        return Files.readAllLines(out.resolve("flash.txt"));
    }

    byte[] web() throws Exception {
        return Files.readAllBytes(out.resolve("web.bin"));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
