/*
 * Holds the program version read from a bundled text resource, and reads and writes user settings
 * through java.util.prefs in one user-root node named after the runtime class name. The version is
 * fixed at construction. Every other getter and setter opens the node afresh, so the values live
 * in the preferences store rather than in fields and are shared by all instances. String settings
 * fall back to "default" (the port falls back to an empty string), and window geometry and
 * split-pane fractions have numeric defaults. The recent-projects list is kept as one
 * newline-joined string that setRecentProject rebuilds from getRecentProjects.
 */
package ralretra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 *
 * The class used to store the internal data for the program
 */
public class InternalData
{

    /**
     * Upper bound on the entries setRecentProject keeps; a sixth new entry pushes out the oldest.
     */
    private static final int RECENT_ITEMS_ARRAY_SIZE = 5;

    /**
     * Text of the first line of version.txt, or "3.x" when that read yields nothing.
     */
    public final String version;

    public InternalData()
    {
        // The name is resolved relative to this class's package, so the resource is looked up
        // beside the class as ralretra/version.txt.
        InputStream is = InternalData.class.getResourceAsStream("version.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String v = null;

        try
        {
            // Only the first line is used; any further lines in the resource are ignored.
            v = br.readLine();
            br.close();
            is.close();
        }
        catch (IOException ex)
        {
            // On a read error v stays null, so the fallback below is chosen.
            Logger.getLogger(InternalData.class.getName()).log(Level.SEVERE, null, ex);
        }

        // readLine returns null for an empty resource, which also selects the fallback.
        if (v == null)
        {
            version = "3.x";
        }
        else
        {
            version = v;
        }
    }

    /**
     * Splits the version on dots and parses the first two parts as bytes, e.g. "3.12.1" gives {3,
     * 12}; each part must fit a signed byte, -128 to 127.
     */
    public byte[] getVersionAsBytes()
    {
        String[] vals = version.split("\\.");  // converts to versions seperated by '.'
        byte[] b = new byte[2];          // holds the byte array to return
        b[0] = Byte.parseByte(vals[0]);  // set major verion
        b[1] = Byte.parseByte(vals[1]);  // set minor version

        return b;
    }

    public void setCurrentProject(String pjct)
    {
        // All accessors open this same node, so every key below shares one namespace per class
        // name.
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("cur_project", pjct);

    }

    public String getCurrentProject()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // Returns "default" until a project has been stored.
        return prefs.get("cur_project", "default");

    }

    public void setCurrentSource(String src)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("cur_source", src);

    }

    public String getCurrentSource()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.get("cur_source", "default");

    }

    public void setPreviousProject(String pjct)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("prev_project", pjct);

    }

    public String getPreviousProject()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.get("prev_project", "default");
    }

    public void setPreviousSource(String src)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("prev_source", src);
    }

    public String getPreviousSource()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.get("prev_source", "default");
    }

    public void setCurrentProjectDir(String dir)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("project_dir", dir);
    }

    public String getCurrentProjectDir()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.get("project_dir", "default");
    }

    public void setPreviousProjectDir(String dir)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("prev_project_dir", dir);
    }

    public String getPreviousProjectDir()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.get("prev_project_dir", "default");
    }

    /**
     * Moves dir to the front of the stored list and writes the whole list back.
     */
    public void setRecentProject(String dir)
    {
        // get a list of all the existing items
        List<String> recents = getRecentProjects();

        // A repeat changes only the order, e.g. [a, b, c] with b becomes [b, a, c].
        if (recents.contains(dir))
        {
            // item already in the list, therefore remove it and add at the top
            recents.remove(dir);
            recents.add(0, dir);
        }
        else
        {
            // new item is not in the list, so add to the beggining and remove the last one if necessary
            recents.add(0, dir);
            // A new entry grows the list by one and the tail is cut past five, e.g. [a, b, c, d,
            // e] with f becomes [f, a, b, c, d].
            if (recents.size() > RECENT_ITEMS_ARRAY_SIZE)
            {
                recents.remove(recents.size() - 1);
            }
        }

        // remove all the blank items
        if (recents.contains(""))
        {
            // An empty dir would otherwise be stored as a blank first entry.
            recents.remove("");
        }

        // concatenate all the items
        String items = "";
        // Each item gets a trailing newline, starting from the empty string, e.g. [a, b] is stored
        // as "a\nb\n".
        items = recents.stream().map((st) -> st + "\n").reduce(items, String::concat);

        // and add to the preferences
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // getRecentProjects and clearRecentItems use this same key, space included.
        prefs.put("recent projects", items);
    }

    public List<String> getRecentProjects()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());

        // fetch from the memory and split up all items based on "\n"
        List<String> recents = new ArrayList<>(Arrays.asList(prefs.get("recent projects", "").split("\n")));

        // remove any items that are blank
        if (recents.contains(""))
        {
            // String.split drops trailing empty strings, so "a\nb\n" gives [a, b]; an unset key
            // yields "", which splits to [""], and this removal turns it into an empty list.
            recents.remove("");
        }
        
        // The result is a fresh ArrayList, so setRecentProject can add and remove items without
        // touching storage until it writes them back.
        return recents;

    }

    public void clearRecentItems()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // The empty string is read back by getRecentProjects as an empty list.
        prefs.put("recent projects", "");
    }

    public void setLastKnownPort(String p)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("last port", p);
    }

    public String getLastKnownPort()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // Unlike the other string settings, an unset port reads as an empty string.
        return prefs.get("last port", "");
    }

    public void setWindowWidth(int width)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putInt("WIDTH", width);

    }

    public int getWindowWidth()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // When unset, the window defaults to 900 by 500 at position (44, 10).
        return prefs.getInt("WIDTH", 900);
    }

    public void setWindowHeight(int height)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putInt("HEIGHT", height);
    }

    public int getWindowHeight()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.getInt("HEIGHT", 500);
    }

    public void setWindowX(int x)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putInt("XPOS", x);
    }

    public int getWindowX()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.getInt("XPOS", 44);
    }

    public void setWindowY(int x)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putInt("YPOS", x);
    }

    public int getWindowY()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.getInt("YPOS", 10);
    }

    public void setSplitPane1PC(double pc)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putDouble("SP1PC", pc);
    }

    public double getSplitPane1PC()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // Defaults to 0.80 when unset. The value is stored and returned as a double with no range
        // check here, as is the second pane's fraction, which defaults to 0.70.
        return prefs.getDouble("SP1PC", 0.80);
    }

    public void setSplitPane2PC(double pc)
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.putDouble("SP2PC", pc);
    }

    public double getSplitPane2PC()
    {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        return prefs.getDouble("SP2PC", 0.70);
    }
 
}
