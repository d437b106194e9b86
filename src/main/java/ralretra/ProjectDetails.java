/*
 * Holds a project directory and a source file name, and derives sibling file names and paths from
 * them. It does this by swapping the extension for .dsi or .dsj and joining the result to the
 * directory with the host's path separator.
 */
package ralretra;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 *
 * The class used to store all the details of the project
 */
public class ProjectDetails
{

    private final String directory;        // directory of the project
    private final String file_name;        // name of the source code (including extension)
    private final char seperator;

    public ProjectDetails(String dir, String fn)
    {
        directory = dir;
        file_name = fn;

        // The separator is fixed at construction from the running OS: a backslash on Windows, a
        // slash elsewhere.
        if (SystemUtils.IS_OS_WINDOWS)
        {
            seperator = '\\';
        }
        else
        {
            seperator = '/';
        }
    }

    public String getDirectoryOfProject()
    {

        return directory;
    }

    public String getExtensionlessFileName()
    {

        return FilenameUtils.removeExtension(file_name);
    }

    public String getExtension()
    {

        return FilenameUtils.getExtension(file_name);
    }

    public String getDSIName()
    {
        // removeExtension strips only the last extension, e.g. "prog.v1.txt" gives "prog.v1.dsi".
        String dsi = FilenameUtils.removeExtension(file_name);
        dsi = dsi + ".dsi";
        return dsi;
    }

    public String getDSJName()
    {
        String dsj = FilenameUtils.removeExtension(file_name);
        dsj = dsj + ".dsj";
        return dsj;
    }

    public String getFullDSIPath()
    {
        // Plain concatenation, e.g. directory "/work/p" and file "prog.txt" give
        // "/work/p/prog.dsi" on a non-Windows host.
        return directory + seperator + getDSIName();
    }

    public String getFullDSJPath()
    {
        return directory + seperator + getDSJName();
    }
}
