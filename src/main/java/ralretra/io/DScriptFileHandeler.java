package ralretra.io;

import ralretra.InternalData;
import ralretra.exception.OpenFileException;
import ralretra.exception.SaveFileException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class DScriptFileHandeler {
    
    
    /**
     * Read a file from disk and create a String document.
     * @param dir directory of the file to read
     * @return The file contents as a string
     * @throws OpenFileException Programmer defined error if the file could not be opened
     */
    public String readFileAtDir(String dir) throws OpenFileException
    {
        try {
            // Content that contains an RTF header is read again through the RTF kit, so only its
            // plain text is returned.
            String content = new String (Files.readAllBytes(Paths.get(dir)));
            if (content.contains("{\\rtf"))
                return readRTF(dir);
            return content;
            
            
        }
        catch (IOException ex)
        {
            // Any failed open resets the current project and source to "default" before the error
            // is passed up.
            new InternalData().setCurrentProject("default");
            new InternalData().setCurrentSource("default");
            throw new OpenFileException("Error opening file", dir);
        }
        catch (BadLocationException ex)
        {
            new InternalData().setCurrentProject("default");
            new InternalData().setCurrentSource("default");
            throw new OpenFileException("File you are trying to open does not exist", dir);
        }
    }
    
    /**
     * Save a string document to a path location, If the file alread exists
     * the original file is copied to a .dbk extension to act as a backup.
     * A verification check is performed at the end to make sure the new file 
     * saved to disk matches the document in the editor.
     * @param content The document to save as a string
     * @param dir The path to save the file as a string
     * @throws SaveFileException Programmer defined error if the file could not be saved
     */
    public void saveDocumentToFile(String content, String dir) throws SaveFileException
    {
          
        String dbk = FileUtils.pathWithoutExtention(dir) + ".dbk";
        
        // Files.copy throws if the target exists, so any stale backup must be removed first.
        if(FileUtils.doesFileExist(dbk))
            new File(dbk).delete();
        
        if (FileUtils.doesFileExist(dir)){
            try
            {
                Files.copy (new File(dir).toPath(),new File(dbk).toPath());
            }
            catch(IOException ex)
            {
                 Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
                 throw new SaveFileException("Error saving file", dir);
            }

        }
        
 
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(dir));
            writer.write(content);
        }
        catch(IOException e)            
        {
            // The writer is still closed in finally when the write fails.
            throw new SaveFileException("Error saving file", dir);
        }
        finally
        {
            try
            {
                if(writer != null)
                    writer.close();
            }
            catch(IOException ex)
            {
                Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
                throw new SaveFileException("Error saving file", dir);
            }
        }
        
        try 
        {
            // Read-back check. Both sides use the platform charset, so a mismatch means that the
            // saved bytes differ from the editor text.
            String c = new String (Files.readAllBytes(Paths.get(dir)));
            if (!content.equals(c)) {
                JOptionPane.showMessageDialog(null, "There was a problem saving the file", "Save error", JOptionPane.PLAIN_MESSAGE);
                new File(dir).delete();
                // This assumes that a .dbk exists. For a brand-new file there is no backup and the
                // copy throws.
                Files.copy (new File(dbk).toPath(),new File(dir).toPath());
            } 
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
            throw new SaveFileException("Error saving file", dir);
        }
    }
    
    private String readRTF(String dir) throws BadLocationException, IOException
    {
        try
        {
            RTFEditorKit rtf = new RTFEditorKit();
            Document doc = rtf.createDefaultDocument();
            try (FileInputStream fis = new FileInputStream(dir)) {
                rtf.read(fis, doc, 0);
            }
            return doc.getText(0, doc.getLength());
        }
        catch (BadLocationException | IOException ex)
        {
            new InternalData().setCurrentProject("default");
            new InternalData().setCurrentSource("default");
            throw ex;
        }
    }
}
