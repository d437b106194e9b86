package ralretra.guielements;

import ralretra.InternalData;
import ralretra.ProjectDetails;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.SystemUtils;

/**
 *This class is used to open and save 
 * locations for files. For use when 
 * saving the dsi and dsj files.
 * 
 */
public class FileDialogues extends JFrame {

    /**
     * Path separator used only when joining the directory and name in webFileLocationDialogue.
     */
    private final char seperator;

    public FileDialogues() {
        if (SystemUtils.IS_OS_WINDOWS) {
            seperator = '\\';
        } else {
            seperator = '/';
        }
    }

    /**
     * This function is used to open fileChooser dialogue for dScript files
     * @return an ProjectDetails object containing the selected file or null if cancel selected
     */
    public ProjectDetails openFileLocationDialogue() {
        // Each dialog starts in the current project directory read from InternalData.
        JFileChooser c = new JFileChooser(new InternalData().getCurrentProjectDir());
        FileFilter filter_dsi = new FileNameExtensionFilter("dScript source (dsi)", "dsi");
        FileFilter filter_dsj = new FileNameExtensionFilter("dScript project (dsj)", "dsj");
       c.addChoosableFileFilter(filter_dsj);
       c.addChoosableFileFilter(filter_dsi);
        
        // Selects the dsj filter so project files are shown first.
        c.setFileFilter(filter_dsj);
        int rVal = c.showOpenDialog(this);
        
        switch (rVal) {
            case JFileChooser.APPROVE_OPTION:
                // Returns the chooser's current directory and the selected file's bare name, not
                // the file's own parent path.
                return new ProjectDetails(c.getCurrentDirectory().toString(), c.getSelectedFile().getName());
            case JFileChooser.CANCEL_OPTION:
                return null;
            default:
                return null;
        }
    }

    /**
     * This function is used to open a save fileChooser dialogue and returns 
     * the selected file location and name.
     * @return an ProjectDetails object containing the selected file or null if cancel selected
     */
    public ProjectDetails saveFileLocationDialog() {
        JFileChooser c = new JFileChooser(new InternalData().getCurrentProjectDir());
        FileFilter filter_dsi = new FileNameExtensionFilter("dScript source (dsi)", "dsi");
        FileFilter filter_dsj = new FileNameExtensionFilter("dScript project (dsj)", "dsj");
        
        // Drops the chooser's default filter so only the dsj and dsi filters are offered when
        // saving.
        c.removeChoosableFileFilter(c.getFileFilter());
        c.addChoosableFileFilter(filter_dsj);
        c.addChoosableFileFilter(filter_dsi);
        c.setFileFilter(filter_dsj);

        int rVal = c.showSaveDialog(this);
        switch (rVal) {
            case JFileChooser.APPROVE_OPTION:
                return new ProjectDetails(c.getCurrentDirectory().toString(), c.getSelectedFile().getName());
            case JFileChooser.CANCEL_OPTION:
                return null;
            default:
                return null;
        }
    }

    /**
     * 
     * @return The full path returned by the file chooser in the form
     * of String or the string "cancel" if the option is selected.
     */
    public String webFileLocationDialogue() {
        String filename = "";
        String dir = "";
        JFileChooser c = new JFileChooser(new InternalData().getCurrentProjectDir());
        c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int rVal = c.showOpenDialog(this);
        if (rVal == JFileChooser.APPROVE_OPTION) {
            filename = c.getSelectedFile().getName();
            dir = c.getCurrentDirectory().toString();
        }
        // Only an explicit cancel yields "cancel".
        if (rVal == JFileChooser.CANCEL_OPTION) {
            return "cancel";
        }

        return dir + seperator + filename;
    }

    /**
     * Asks the user whether the existing files should be overwritten.
     * 
     * @param dsi dsi file location
     * @param dsj dsj file location
     * @return true if overwrite selected
     */

    public boolean fileOverwriteCheckDialogue(String dsi, String dsj) {
        // With one name empty the two are concatenated to give the single name, e.g. "" and
        // "a.dsj" give "a.dsj".
        String message = "The file " + dsi + dsj + " exists , overwrite it?";
        if (!dsi.equals("") && !dsj.equals("")) {
            message = "The files " + dsi + " and " + dsj + " exist, overwrite them?";
        }
        int rVal = JOptionPane.showConfirmDialog(null, message, "Select an option", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        switch (rVal) {
            case JOptionPane.YES_OPTION:
                return true;
            case JOptionPane.NO_OPTION:
                return false;
            default:
                // Closing the dialog counts as a refusal to overwrite.
                return false;
        }
    }

}
