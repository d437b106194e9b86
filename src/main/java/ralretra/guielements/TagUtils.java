/*
 * Finds labels in source text, where a label is the text up to and including the first ':' on a
 * line once comments and quoted text are cut away. processLine reduces one line to such a label or
 * to null. getTagsFromText turns every label in a text into an insert edit for the tag list.
 * findLineOfTag locates one label and reports its line and caret offset.
 */
package ralretra.guielements;

import java.util.ArrayList;
import java.util.List;

public final class TagUtils {
              
        public static String processLine(String ln)
        {
                // Cuts at the first ';', then at the first double quote, then at the first single
                // quote, and finally keeps text up to the first ':'. A result containing a space
                // is rejected. For example "loop: mov a ; x" gives "loop:", "jmp loop" gives null
                // and "a b: x" gives null.
                if (ln == null)
                        return null;
                if (ln.contains(";")){
                        int startOfComment = ln.indexOf(";");
                        ln = ln.substring(0,startOfComment);
                        ln = ln.trim();
                }
                if (ln.contains("\"")){
                        int startOfComment = ln.indexOf("\"");
                        ln = ln.substring(0,startOfComment);
                        ln = ln.trim();
                }
                if (ln.contains("'")){
                        int startOfComment = ln.indexOf("'");
                        ln = ln.substring(0,startOfComment);
                        ln = ln.trim();
                }
                if (ln.contains(":")){
                        int indexOfChar = ln.indexOf(":");
                        ln = ln.substring(0,indexOfChar + 1);
                        if (ln.contains(" "))
                                return null;
                        return ln;
                }
                return null;
        }

        public static List<TagEditContext> getTagsFromText(String text)
        {
                List<TagEditContext> con_list = new ArrayList<>();

                for(String ln: text.split("\n"))
                {
                    if ((ln != null)&&(ln.contains(":")))
                    {
                            ln = ln.trim();
                            ln = processLine(ln);
                            if (ln != null)
                            {
                                // Old tag is null because these contexts only describe additions;
                                // every label found, duplicates included, becomes one INSERT_TAG
                                // context.
                                TagEditContext context = new TagEditContext(null,ln);
                                context.setEditType(TagEditContext.EditType.INSERT_TAG);
                                con_list.add(context);
                            }
                    }
                }
                return con_list;
        }

        
        public static TagSearchContext findLineOfTag(String text,String tag)
        {
                int len = 0;
                int lineNumber = 0;
                int indexOfChar;
                // len is the offset where the current line starts, counting one character for each
                // '\n' removed by split.
                for(String line: text.split("\n")){
                        String ln = line;
                        if (ln.contains(tag)){
                                ln = ln.trim();
                                ln = processLine(ln);
                                if (ln != null){
                                        indexOfChar = ln.indexOf(":");
                                        String sym = ln.substring(0,indexOfChar + 1);
                                        if (sym.equals(tag)){
                                                return new TagSearchContext(tag,lineNumber,len+ln.length());
                                        }
                                }
                        }
                        len += line.length() + 1;
                        lineNumber++;
                }
                return null;
        }
    
}
