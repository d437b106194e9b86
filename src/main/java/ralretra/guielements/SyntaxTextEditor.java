/*
 * Extends the syntax-highlighting text area with editing helpers. It can move the caret to a tag
 * offset or to a line and scroll that line to the middle of the enclosing viewport. It can add or
 * remove a leading ';' on every line the selection touches, and read, replace, clear or append the
 * whole document text. An inner document listener sets an edit flag on every insert, remove or
 * attribute change, and only clearEditFlag resets it. Because setDocumentText itself fires these
 * events, a caller that loads text and wants it to count as unmodified must clear the flag
 * afterwards.
 */
package ralretra.guielements;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class SyntaxTextEditor extends RSyntaxTextArea {

    /**
     * Shared edit-state listener, attached in the constructor to the document the text area starts
     * with.
     */
    private final MiniEditListener mel = new MiniEditListener();
    
    public SyntaxTextEditor() {
        super();
        this.getDocument().addDocumentListener(mel);
    }
    
    /**
     * Places the caret at the offset held in the search context, for example just after a label's
     * colon as TagUtils.findLineOfTag computes it, then scrolls that line to the middle of the
     * view.
     */
    public void gotoTag(TagSearchContext ct){
            this.setCaretPosition(ct.getOffset());
            centerOnLine();
    }
    
    public void commentSelectedText()
    {
    
            int start,end;
            
            start = this.getSelectionStart();
            end = this.getSelectionEnd();
            
            // Moving the caret to each end of the selection lets the current-line helpers find the
            // start of the first selected line and the end of the last one, so a partial selection
            // grows to whole lines before the text is rewritten.
            this.setCaretPosition(start);
            int lineStart = this.getLineStartOffsetOfCurrentLine();
            this.setCaretPosition(end);
            int lineEnd = this.getLineEndOffsetOfCurrentLine();
            this.select(lineStart,lineEnd);
            
            String text = "";
            // Each line gets ';' in front and '\n' after it, so "a\nb" becomes ";a\n;b\n". split
            // drops trailing empty strings, so empty lines at the end of the selection are not
            // marked.
            String [] lines = this.getSelectedText().split("\n"); 
            for(String line: lines){
                    text = text + ";" + line + "\n";
            }
            this.replaceRange(text, lineStart, lineEnd);
            // The new selection covers the rewritten lines minus the final added newline: with the
            // 6-character text above it spans lineStart to lineStart + 5.
            this.select(lineStart, lineStart + text.length() - 1);
    }
    
    public void unCommentSelectedText()
    {

            int start,end;

            start = this.getSelectionStart();
            end = this.getSelectionEnd();

            this.setCaretPosition(start);
            int lineStart = this.getLineStartOffsetOfCurrentLine();
            this.setCaretPosition(end);
            int lineEnd = this.getLineEndOffsetOfCurrentLine();
            this.select(lineStart,lineEnd);

            String text = "";
            String [] lines = this.getSelectedText().split("\n"); 
            for(String ln: lines){
                    // Only one leading ';' is removed per line, so ";;x" becomes ";x", and a line
                    // with spaces before its ';' is left as it is.
                    if (ln.startsWith(";"))
                            ln = ln.substring(1);
                    text = text + ln + "\n";
            }
            this.replaceRange(text, lineStart, lineEnd);
            this.select(lineStart, lineStart + text.length() - 1);
    }
    
    public String getDocumentText() {
        try {
            // After logging, returns null instead of throwing when the range is rejected.
            return this.getDocument().getText(0,this.getDocument().getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(SyntaxTextEditor.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    public void setDocumentText(String text) {
        // Clearing first and then inserting at 0 fires a remove event and an insert event, and
        // each of them sets the edit flag.
        this.clearDocumentText();
        try {
            this.getDocument().insertString(0, text, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(SyntaxTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void clearDocumentText() {
        try {
            this.getDocument().remove(0, this.getDocument().getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(SyntaxTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void appendToDocumentText(String text) {
        try {
            // Inserting at the current length puts the text after everything already there, with
            // no separator added.
            this.getDocument().insertString(this.getDocument().getLength(), text, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(SyntaxTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void gotoLine(long line) {
            Element root = this.getDocument().getDefaultRootElement();

            line = Math.max(line, 1);
            line = Math.min(line, root.getElementCount());
            int startOfLineOffset = root.getElement((int)line - 1).getStartOffset();

            this.setCaretPosition(startOfLineOffset);
            centerOnLine();
    }
    
    private void centerOnLine() {
            Container container = SwingUtilities.getAncestorOfClass(JViewport.class, this);
            // Does nothing when the editor is not inside a viewport.
            if (container == null) return;

            try {
                Rectangle r = modelToView( getCaretPosition() );
                JViewport viewport = (JViewport)container;
                int extentHeight = viewport.getExtentSize().height;
                int viewHeight = viewport.getViewSize().height;

                // Places the caret rectangle so half of the free space lies above it, then stops
                // the position from passing the bottom of the view. With r.y 1000, r.height 16 and
                // an extent of 400, y is 1000 - 192 = 808, and a view height of 900 limits it to
                // 500. The x position is reset to 0.
                int y = Math.max(0, r.y - ((extentHeight - r.height) / 2));
                y = Math.min(y, viewHeight - extentHeight);

                viewport.setViewPosition(new Point(0, y));
                viewport.repaint();
                this.repaint();
            } catch(BadLocationException ble) {}
    }
    
     public void appendToDocumentTextLN(String text) {
        // The newline goes before the text, so the appended text starts on a new line and no line
        // break follows it.
        appendToDocumentText("\n" + text);
    }
     
        public boolean isEditFlag() {
            return mel.isEdit();
        }
         
        public void clearEditFlag(){
            mel.clearEdit();
        }

        /**
         * Tracks whether the document changed since the last clearEdit; every kind of document
         * event sets the flag, and only clearEdit resets it.
         */
        private class MiniEditListener implements DocumentListener{

            private boolean edit = false;

            public MiniEditListener(){
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                edit = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edit = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                edit = true;
            }

            public void clearEdit(){
                edit = false;
            }

            public boolean isEdit(){
                return edit;
            }
        };
}
