/*
 * Builds text from a template in three passes, all run by toString(). The first pass,
 * expandPlaceholders, replaces numbered placeholders with strings from the LanguageFile loader.
 * The second pass repeats each loop body once per collected row and fills that body from the row's
 * pairs. The last pass fills the whole result from the single values. put() sends a pair into the
 * current row between begin() and addRow(), and into the single values at any other time. The
 * first begin() after a render throws away the rows gathered so far.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fills a text template: $[n] and ${n} are taken from the loader, $(key) from the put values,
 * and each <!--#LOOP...--> block is repeated once per collected row.
 */
public final class TemplateBuilder
{
    /**
     * Single values; a repeated key overwrites the earlier one.
     */
    private Hashtable values = new Hashtable();
    
    /**
     * Each element is a Vector of String[]{key, value} pairs, one per addRow() call.
     */
    private Vector rows = new Vector();
    private Vector row = new Vector();
    
    private String template = "";
    private LanguageFile loader;
    
    /**
     * Set by begin() and cleared by addRow(); it decides where put() stores a pair.
     */
    private boolean collecting;
    private boolean rendered;
    
    private String loopBody = "";
  
    public TemplateBuilder(String template) {
        this.template = template;
    }

    public final void setLoader(LanguageFile loader)
    {
        this.loader = loader;
    }

    public final TemplateBuilder begin() {
        // Until a render happens, rows keep piling up across begin()/addRow() pairs.
        if (rendered) {
            rendered = false;
            rows.removeAllElements();
        }
        
        row.removeAllElements();
        collecting = true;
        
        return this;
    }
    
    public final TemplateBuilder addRow() {
        collecting = false;
        
        // row is reused and emptied by the next begin(), so a copy has to be stored.
        Vector copy = new Vector();
        
        for (int i = 0; i < row.size(); i++) {
            copy.addElement(row.elementAt(i));
        }
        
        rows.addElement(copy); 
        
        return this;
    }
    
    public final TemplateBuilder put(String key, String value) {
        if (collecting) {
            // A row may hold the same key twice; appendMatch uses the first matching pair.
            row.addElement(new String[] { key, value });
        } else {
            values.put(key, value);
        }
        
        return this;
    }
    
    public final TemplateBuilder putInt(String key, int value) {
        return put(key, Integer.toString(value));
    }
    
    public final String toString() {
        rendered = true;
        
        String source = expandPlaceholders();
        
        StringBuffer buffer = new StringBuffer();
        
        int pos;
        int start;
        
        for (pos = 0; (start = source.indexOf("<!--#LOOP", pos)) != -1;) {
            buffer.append(source.substring(pos, start));
            
            int end;
            
            if ((end = source.indexOf("-->", start)) == -1) {
                buffer.append(source.substring(start));
                pos = source.length();
                break;
            }
            
            // start + 9 skips the nine characters of "<!--#LOOP". For example,
            // "<!--#LOOP<b>$(n)</b>-->" gives the body "<b>$(n)</b>".
            loopBody = source.substring(start + 9, end);
            
            // With no rows collected, the loop block produces no output at all.
            for (int r = 0; r < rows.size(); r++) {
                buffer.append(substitute(loopBody, rows.elementAt(r)));
            }
            
            // end + 3 moves past the closing "-->".
            pos = end + 3;
        }
        
        // pos is never -1 here, so the else branch always runs. It appends the tail after the last
        // loop, or the whole source when there was none. An unclosed loop has appended the rest.
        if (buffer.length() == 0 && pos == -1) {
            buffer.append(source);
        } else {
            buffer.append(source.substring(pos));
        }
        
        // Row values are filled in first, so any "$(key)" left in the output, including text that
        // came from row values, is then filled from values.
        return substitute(buffer.toString(), values);  
    }
    
    private String substitute(String text, Object source)
    {
        StringBuffer buffer = new StringBuffer();
        
        int pos = 0;
        int length = text.length();
        
        int start;
        
        for (; (start = text.indexOf("$(", pos)) != -1;) {
            buffer.append(text.substring(pos, start));
            
            int end;
            
            // With no closing parenthesis the scan stops, and the trailing text from the "$(" onward
            // is appended unchanged below.
            if ((end = text.indexOf(")", start)) == -1) {
                pos = start;
                break;
            }
            
            // An unknown key leaves its token unchanged; for example "$(x)" stays "$(x)".
            if (!appendMatch(buffer, text, start, end, length, source)) {
                buffer.append(text.substring(start, end + 1));
            }
            
            pos = end + 1;
        }
        
        // pos 0 means nothing was consumed, so the whole text is appended; otherwise its tail.
        if (pos == 0) {
            buffer.append(text);
        } else {
            buffer.append(text.substring(pos));
        }
        
        return buffer.toString();
    }
    
    /**
     * Appends the value whose key equals the token between "$(" and ")"; equal length together
     * with indexOf amounts to string equality. For example, "$(name)" gives the token "name". A
     * Hashtable can match at most one key, whereas a Vector of row pairs returns at the first
     * match.
     */
    private static boolean appendMatch(StringBuffer buffer, String text, int start, int end, int length, Object source)
    {
        boolean found = false;
        
        if (source instanceof Hashtable) {
            Enumeration keys = ((Hashtable) source).keys();
            
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                
                if (end >= length) {
                    continue;
                }
                
                String token = text.substring(start + 2, end);
                
                if (key.length() == token.length() && key.indexOf(token) != -1) {
                    buffer.append(((Hashtable) source).get(key));
                    found = true;
                }
            }
        } else if (source instanceof Vector) {
            Enumeration elements = ((Vector) source).elements();
            
            String key;
            String value;
            
            while (elements.hasMoreElements()) {
                String[] row = (String[]) elements.nextElement();

                key = row[0];
                value = row[1];
                
                if (end >= length) {
                    continue;
                }
                
                String token = text.substring(start + 2, end);
                
                if (key.length() == token.length() && key.indexOf(token) != -1) {
                    buffer.append(value);
                    return true;
                }
            }
        }
        
        return found;
    }
    
    private String expandPlaceholders() {
        StringBuffer buffer = new StringBuffer();

        int pos = 0;

        for (;;) {
            int start;
            int end;
            
            boolean braces = false;
            
            if ((start = template.indexOf("$[", pos)) == -1) {
                if ((start = template.indexOf("${", pos)) == -1) {
                    break;
                }
                
                braces = true;
            } else {
                // When both kinds of placeholder occur, the one with the smaller index is handled
                // first.
                int braceStart = template.indexOf("${", pos);
                
                // take whichever placeholder comes first
                if (braceStart != -1 && start > braceStart) {
                    start = braceStart;
                    braces = true;
                }
            }
            
            buffer.append(template.substring(pos, start));
            // The closing character depends on the opening one. "${...}" must end with '}' and
            // "$[...]" with ']'.
            end = template.indexOf(braces ? "}" : "]", start);
            
            // With no closing bracket the rest of the template from the placeholder on is copied
            // literally below.
            if (end == -1) {
                pos = start;
                break;
            }
            
            // A non-numeric index or a failed loader call falls back to copying the placeholder
            // text literally.
            try {
                // For example, "${7}" appends loader.getString(7) and "$[7]" appends
                // loader.readString(7).
                int ref = Integer.parseInt(template.substring(start + 2, end));
                buffer.append(braces ? loader.getString(ref) : loader.readString(ref));
            } catch (Exception e) {
                buffer.append(template.substring(start, end + 1));
            }
            
            pos = end + 1;
        }
        
        if (pos == 0) {
            buffer.append(template);
        } else {
            buffer.append(template.substring(pos));
        }
        
        return buffer.toString();
    }    
}
