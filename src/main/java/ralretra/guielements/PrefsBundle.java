/*
 * Holds the font name, font size and update flag as public fields, loaded from the user
 * Preferences node named after this class and written back by updatePrefs.
 */
package ralretra.guielements;

import java.util.prefs.Preferences;

/**
 *Stores the font and autoupdate preferences 
 * 
 */
public class PrefsBundle {

    public String font_name;
    public float font_size;
    public boolean updates;

    public PrefsBundle() {
        this.setDefaults();
    }

    private void setDefaults() {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        // Missing keys fall back to "Default", 12.0 and true.
        font_name = prefs.get("FONT", "Default");
        font_size = prefs.getFloat("FONT_SIZE", 12.0f);
        updates = prefs.getBoolean("UPDATES", true);
    }

    public void updatePrefs() { 
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("FONT", font_name);
        prefs.putFloat("FONT_SIZE", font_size);
        prefs.putBoolean("UPDATES", updates);
    }

}
