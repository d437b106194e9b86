/*
 * Tests how a project's files are written and read. Source saves through DScriptFileHandeler keep
 * a backup, and a failed open resets the current project. The project XML file stores the web
 * folder relative to itself, and FileUtils turns it back into an absolute path. ProjectDetails
 * derives both project file paths from one folder and file name.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.InternalData;
import ralretra.ProjectDetails;
import ralretra.exception.OpenFileException;
import ralretra.exception.XMLFileException;

class ProjectFilesTest {

    /**
     * JUnit gives each test a fresh empty folder, so files such as p.dsi and p.dbk never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void sourceSavesKeepTheLastVersionAsBackupAndFailedOpensForgetTheProject() throws Exception {
        String dsi = dir.resolve("p.dsi").toString();
        DScriptFileHandeler files = new DScriptFileHandeler();
        files.saveDocumentToFile("one\n", dsi);
        // The first save has no earlier content, so no backup file is created yet.
        assertFalse(Files.exists(dir.resolve("p.dbk")));
        files.saveDocumentToFile("two\n", dsi);
        assertEquals("two\n", files.readFileAtDir(dsi));
        // The second save puts the previous content into a .dbk file beside the .dsi, so only the
        // last earlier version is kept.
        assertEquals("one\n", Files.readString(dir.resolve("p.dbk")));

        // The project is set and then read through separate InternalData instances, so the current
        // project must be visible across instances.
        new InternalData().setCurrentProject(dir.resolve("p.dsj").toString());
        // Opening a missing file throws OpenFileException and also resets the current project to
        // "default".
        assertThrows(OpenFileException.class, () -> files.readFileAtDir(dir.resolve("gone.dsi").toString()));
        assertEquals("default", new InternalData().getCurrentProject());
    }

    @Test
    void projectFileHoldsTheWebFolderRelativeToItself() throws Exception {
        String dsj = dir.resolve("p.dsj").toString();
        XMLFileHandeler xml = new XMLFileHandeler(dsj);
        xml.createDefaultDSJ();
        assertEquals("", xml.getWebDirectoryFromXML());
        // An empty stored web folder resolves to the folder that holds the project file.
        assertEquals(dir.toString(), FileUtils.getAbsoluteWebsitePathFtomPoject(dsj, ""));

        String web = FileUtils.getRelativePathFromDSFileToWebDir(dsj, dir.resolve("site/www").toString());
        assertEquals("site/www", web);
        xml.createDSJWithWebDirectory(web);
        // a default project file never overwrites an existing one
        xml.createDefaultDSJ();
        assertEquals(dir.resolve("site/www").toString(),
                FileUtils.getAbsoluteWebsitePathFtomPoject(dsj, xml.getWebDirectoryFromXML()));
        // An empty web folder stays empty when made relative.
        assertEquals("", FileUtils.getRelativePathFromDSFileToWebDir(dsj, ""));

        Files.writeString(dir.resolve("bad.dsj"), "not xml");
        // Content that is not XML fails only when it is read, as an XMLFileException.
        assertThrows(XMLFileException.class, () -> new XMLFileHandeler(dir.resolve("bad.dsj").toString()).getWebDirectoryFromXML());
    }

    @Test
    void projectDetailsNameBothFilesOfAProject() {
        // The first argument is the folder and the second the project file name; each full path
        // swaps in its own extension.
        ProjectDetails p = new ProjectDetails("/work/blink", "blink.dsj");
        assertEquals("/work/blink/blink.dsi", p.getFullDSIPath());
        assertEquals("/work/blink/blink.dsj", p.getFullDSJPath());
        assertEquals("dsj", p.getExtension());
    }
}
