package unnamed;

/**
 * Text and encoding utilities – CSV splitting, string trimming/parsing, ASCII char mapping.
 */
public final class TextUtil
{
    /*--------------------------------------------------------------------------
    splits 'line' into an array of strings at 'delimiter',
    using a DelimitedTokenizer
    --------------------------------------------------------------------------*/
    public static final String[] splitCsvLine(String line,String delimiter)
    {
        DelimitedTokenizer tokenizer    =    new DelimitedTokenizer(line, delimiter, null, true);
        
        return    tokenizer.allTokens();
    }
    
    /*-------------------------------------------------------------
    similar to String.indexOf(), but also considers content between 
    double quotes. 'haystack' is the string we look for the 'needle'. 
    specify 'fromIndex' (0-based), to start the search that position.
    if 'needle' is not found, return -1,
    otherwise return index of 'needle' (0-based)
    -------------------------------------------------------------*/
    public static int indexOfUnquoted(String haystack,String needle,int fromIndex)
    {
        int idx            =    fromIndex;
        int size        =    haystack.length();
        int nextChar    =    -1;
        
        while (idx<size)
        {
            // subtle, but the search for next occurence 
            // of 'needle' has to start from found position
            if (nextChar<idx)    nextChar    =    haystack.indexOf(needle, idx);
            
            // 'needle' does not occur
            if (nextChar==-1)    return -1;
            
            // scan forward to spot the next double quote
            while ((idx=haystack.indexOf('"', idx))>0)
            {    // skip escaped
                if (idx>0) if (haystack.charAt(idx-1)!='\\') break;
                
                // An escaped quote is stepped over, and the scan continues only while still before
                // the needle.
                if (++idx<nextChar && idx<size) continue;
                
                break;
            }
            // if no more double quote is found, 
            // just return the position of 'needle'
            if (idx==-1) return nextChar;
            
            // if the next double quote is at or past 
            // 'needle', just return the position of 'needle'
            if (idx>=nextChar) return nextChar;
            
            // look for the next double quote
            // after the currently found one
            idx++;
            
            // This finds the matching closing quote. Escaped quotes inside the quoted span do not
            // close it.
            while ((idx=haystack.indexOf('"', idx))>0)
            {    // skip escaped
                if (idx>0)    if (haystack.charAt(idx-1)!='\\') break;
                // try the one after
                if (++idx<size) continue;
                
                break;
            }
            // the rest of the haystack is 
            // unbound with double quotes
            if (idx==-1) return -1;
            
            // continue after the closing quote
            idx++;
        }    
        // idx has run past the end, so 'needle' occurs only inside quotes
        return -1;
    }
    
    /*-------------------------------------------------------------
    trims all strings in the 'in' array
    -------------------------------------------------------------*/   
    public static String[] trimAll(String[]    in)
    {        
        String[] out    =    new String[in.length];
        
        for (int i=0; i<in.length; i++)
        {
            out[i]        =    (in[i]!=null)?in[i].trim():null;
        }
        return out;        
    }
    
    /*-------------------------------------------------------------
    splits 'in' into an array, by looking for the 'delimitchars'.
    if a quote appears in a string, then 'quote' folds all
    delimiters until the next occurance of a quote
    -------------------------------------------------------------*/
    public static String[] splitQuoted(String in, String delimitchars, char quote)
    {    
        char[] chars        =    in.toCharArray();
        int arraySize        =    1;
        boolean inQuote        =    false;
        char lastChar        =    '\0';
        char c;
        
        // determine how big the output 
        // array will be (note: escaped
        // quotes do not open a string)
        for (int i=0; i<chars.length-1; i++)
        {
            c    =    chars[i];
            
            if (inQuote==false)
            {    // a quote that is not escaped opens a string
                if (c==quote && lastChar!='\\')
                {
                    inQuote    =    true;
                }
                else
                {    // found a delimiter
                    if (delimitchars.indexOf(c)>=0) arraySize++;
                }
            }
            else
            {    // if we are inside a string and a quote 
                // occurs, and previous char is not escape
                if (c==quote && lastChar!='\\')
                {
                    inQuote    =    false;
                }
            }
            lastChar    =    c;
        }
        // each delimiter key word 
        // corresponds to a string
        String[] out    =    new    String[arraySize];
        int outputIdx    =    0;
        
        char[] delimits    =    delimitchars.toCharArray();
        
        int elementStart        =    -1;
        int quoteStart;
        int quoteEnd;
        int minIdx;
        
        for (int i=0; i<chars.length; i++)
        {    // assume no delimiter follows
            minIdx    =    chars.length;
            
            // look for first occurance of 
            // any of the delimiter characters
            for (int idx=0; idx<delimits.length; idx++)
            {
                // minIdx ends up as the earliest position of any delimiter character at or after
                // i.
                if ((quoteStart=in.indexOf(delimits[idx], i))>=0 && quoteStart<minIdx)    minIdx    =    quoteStart;
            }
            // if no delimiter occured, assume end of string
            if (minIdx==chars.length)
            {
                out[outputIdx]    =    in.substring((elementStart>=0)?elementStart:i, chars.length);
                break;
            }
            if ((quoteStart=in.indexOf(quote, i))>=0 && quoteStart<minIdx)
            {    // a quote occurs before the next delimiter

                // make sure the quote is not an escape sequence,
                // then manually seek the first regular quote appearance
                while (quoteStart>0 && in.charAt(quoteStart-1)=='\\')
                {
                    quoteStart    =    in.indexOf(quote, quoteStart+1);
                }
                if (quoteStart>=0 && quoteStart<minIdx)
                {    // a regular quote opens a string 
                    // before the next delimiter

                    // find closing quote
                    quoteEnd    =    in.indexOf(quote, quoteStart+1);
                    
                    // make sure the found quote is not an escape sequence
                    while (quoteEnd>0 && in.charAt(quoteEnd-1)=='\\')
                    {
                        quoteEnd    =    in.indexOf(quote, quoteEnd+1);
                    }    
                    // if there was no quote (or regular close quote)
                    // just grab the rest of the string and get out
                    if (quoteEnd<=0)
                    {
                        out[outputIdx]    =    in.substring((elementStart>=0)?elementStart:i, chars.length);
                        break;
                    }
                    // the next element starts here
                    // (note, we may NOT assign it i+1)
                    if (elementStart==-1)    elementStart    =    i;
                    
                    // and after the closing quote
                    // (here's where i is assigned i+1)
                    i    =    quoteEnd;    
                    
                    // quote is not followed by a delimiter,
                    // hence there's one more element... a string,
                    // that was not followed by a comma or other delimiter
                    if (quoteEnd+1==chars.length)
                    {
                        out[outputIdx++]    =    in.substring((elementStart>=0)?elementStart:i, chars.length);   
                    }    
                    continue;
                }
            }
            // reached the end of one element
            out[outputIdx++]        =    in.substring((elementStart>=0)?elementStart:i, minIdx);
            
            // the next element starts here
            // (note, we may NOT assign it i+1)
            elementStart    =    -1;
            
            // up to the found delimiter
            i    =    minIdx;
        }    
        return out;
    }
    
    /**
     * Each entry maps by index to the same position in ASCII_CHARS. Both must keep equal length
     * and order.
     */
    private static short[]        ACCENTED_CHARS    =    new short[] {0x105,0x107,0x119,0x142,0x144,0xF3,0x15B,0x17A,0x17C,
                                                        0x104,0x106,0x118,0x141,0x143,0xD3,0x15A,0x179,0x17B};
    
    private static final String    ASCII_CHARS        =    "acelnoszzACELNOSZZ";
 
    public static final String toAsciiSlug(String slug)
{
    StringBuffer sb = new StringBuffer(slug);
    
    // URL-encode spaces as %20
    for (int i = 0; i < sb.length(); i++)
    {
        // The buffer grows by two chars per space, and the loop re-reads the length each pass, so
        // the inserted "%20" is simply stepped over.
        if (sb.charAt(i) == ' ')
        {
            sb.deleteCharAt(i);
            sb.insert(i, "%20");
        }
    }
    
    // Convert Polish diacritics to ASCII
    for (int i = 0; i < sb.length(); i++)
    {
        char c = sb.charAt(i);
        
        for (int j = 0; j < ACCENTED_CHARS.length; j++)
        {
            if (c == ACCENTED_CHARS[j])
            {
                sb.deleteCharAt(i);
                sb.insert(i, ASCII_CHARS.charAt(j));
                break;
            }
        }
    }
    
    return sb.toString();
}

    /**
     * Any parse failure, including null input, returns defaultValue.
     */
    public static int parseIntOr(String s,int defaultValue){
        try{
            return Integer.parseInt(s);
        }catch(Exception e){
            return defaultValue;
        }
    }
    
    public static char toAsciiChar(char c){
        String from="\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
        int    idx = from.indexOf(c);
        if (idx >= 0) return "acelnoszzACELNOSZZ".charAt(idx);
        return c;
    }    
    
}
