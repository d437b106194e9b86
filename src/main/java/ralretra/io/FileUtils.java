package ralretra.io;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

final public class FileUtils {
    
    /**
     * Cuts at the last dot anywhere in the path, so a path whose only dot is in a folder name
     * loses that part.
     */
    public static String pathWithoutExtention(String pth) 
    {
        int dot = pth.lastIndexOf('.');
        if (dot < 0)
            return pth;
        String np = pth.substring(0, dot);
        return np;
    }
    
    /**
     * Check if a file exists at the given directory
     * @param dir File directory as a string
     * @return Boolean value whether the file exists or not
     */
    public static boolean doesFileExist(String dir)
    {
        if(dir == null)
            return false;
        
        File f = new File(dir);
        return f.exists();
    }

    /**
     * Get the absolute Directory for the target website directory
     * @param dsj Project path
     * @param web Website folder relative path
     * @return The absolute path for the end target device website folder
     */
    public static String getAbsoluteWebsitePathFtomPoject(String dsj, String web)
    {
        
        Path pp = FileSystems.getDefault().getPath(dsj);
        Path rp = pp.getParent().resolve(web);
        Path ap = rp.normalize();
        return ap.toString();
    }
    
    /**
     * Get the Relative Directory for the target website directory
     * @param dsj Project path
     * @param web Website folder absolute path
     * @return The relative path for the end target device website folder
     */
    public static String getRelativePathFromDSFileToWebDir(String dsj, String web)
    {
        // An empty web path stays empty rather than resolving to the project directory.
        if(web.equals(""))
            return "";
        Path pa = Paths.get(web).normalize();
        Path pb = Paths.get(dsj).getParent().normalize();
        Path pr = pb.relativize(pa);
        return pr.toString();
    }
}
