/*
 * Splits a string into tokens around a set of delimiter characters and serves them as an
 * Enumeration of Strings. Each public query runs the private scan step repeatedly from the current
 * position until scan stops changing pos or atDelimiter. hasMoreTokens and countTokens then
 * restore the saved position, while nextToken and lookahead leave it advanced. With returnDelims
 * set, scan also yields empty tokens for a leading, trailing or doubled delimiter, and characters
 * in altDelimiters come back as one-character tokens of their own. tokenCount caches a count and
 * is reset to unknown whenever the input, the delimiters or the mode change.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration
{
   private DelimitedTokenizer(String in, String delimiters, String altDelimiters)
   {
      // The altDelimiters argument is ignored; no alternate delimiters are set.
      this(in, delimiters, null, false);
   }

   public DelimitedTokenizer(String in, String delimiters, String altDelimiters, boolean returnDelims)
   {
      setDelimiters(delimiters, altDelimiters);
      setString(in);
      setReturnDelims(returnDelims);
   }

   public DelimitedTokenizer(String in, String delimiters)
   {
      this(in, delimiters, null);
   }

   public final void setString(String in)
   {
      // An empty input sets pos to -1, the end marker, so scanning starts at the end.
      if (in == null)
         throw new NullPointerException();
      input = in;
      length = input.length();
      atDelimiter = false;
      pos = length > 0 ? 0 : -1;
      limit = 0;
      tokenCount = -1;
   }

   private void setDelimiters(String delimiters, String altDelimiters)
   {
      this.delimiters = delimiters;
      this.altDelimiters = altDelimiters;
      // limit marks where the next count starts, so the leading-delimiter checks in scan apply
      // from the current position rather than from index 0.
      limit = pos != -1 ? pos : length;
      maxDelimChar = 0;
      // maxDelimChar is the highest delimiter character, which lets scan reject any larger
      // character without searching the delimiter strings.
      for (int i = 0; delimiters != null && i < delimiters.length(); ++i)
         if (maxDelimChar < delimiters.charAt(i))
            maxDelimChar = delimiters.charAt(i);
      for (int i = 0; altDelimiters != null && i < altDelimiters.length(); ++i)
         if (maxDelimChar < altDelimiters.charAt(i))
            maxDelimChar = altDelimiters.charAt(i);
      tokenCount = -1;
   }

   public final boolean hasMoreTokens()
   {
      // A tokenCount of -1 means unknown; a value of 0 or more is a count cached by countTokens,
      // which nextToken decrements as it consumes tokens.
      if (tokenCount == 0)
         return false;
      if (tokenCount > 0)
         return true;
      int sPos = pos;
      boolean sAtDel = atDelimiter;
      int ePos = pos;
      boolean eAtDel = atDelimiter;
      boolean tokenFound = scan();
      // scan returns false while it skips a plain delimiter, so the loop goes on until a token
      // turns up or scan leaves the state unchanged, which means the end.
      while (pos != ePos || atDelimiter != eAtDel)
      {
         if (tokenFound)
         {
            pos = sPos;
            atDelimiter = sAtDel;
            return true;
         }
         ePos = pos;
         eAtDel = atDelimiter;
         tokenFound = scan();
      }
      pos = sPos;
      atDelimiter = sAtDel;
      return false;
   }

   public final String nextToken()
   {
      int sPos = pos;
      boolean sAtDel = atDelimiter;
      boolean tokenFound = scan();
      // Example with delimiter ',' and returnDelims set on "a,,b": successive calls return "a",
      // then "" for the doubled comma, then "b", and a fourth call throws NoSuchElementException.
      while (pos != sPos || atDelimiter != sAtDel)
      {
         if (tokenFound)
         {
            --tokenCount;
            if (atDelimiter)
               return "";
            // sPos is where the successful scan began and pos is where it stopped, with -1 meaning
            // the end of the input.
            return input.substring(sPos, pos != -1 ? pos : length);
         }
         sPos = pos;
         sAtDel = atDelimiter;
         tokenFound = scan();
      }
      throw new NoSuchElementException();
   }

   public final boolean lookahead()
   {
      // advance to the start of the next token without consuming it
      int sPos = pos;
      boolean sAtDel = atDelimiter;
      boolean tokenFound = scan();
      // Unlike hasMoreTokens, the position is not restored when no token remains.
      tokenCount = -1;
      while (pos != sPos || atDelimiter != sAtDel)
      {
         if (tokenFound)
         {
            pos = sPos;
            atDelimiter = sAtDel;
            return true;
         }
         sPos = pos;
         sAtDel = atDelimiter;
         tokenFound = scan();
      }
      return false;
   }

   public final int countTokens()
   {
      if (tokenCount >= 0)
         return tokenCount;
      int count = 0;
      int sPos = pos;
      boolean sAtDel = atDelimiter;
      int ePos = pos;
      boolean eAtDel = atDelimiter;
      boolean tokenFound = scan();
      while (pos != ePos || atDelimiter != eAtDel)
      {
         if (tokenFound)
            ++count;
         ePos = pos;
         eAtDel = atDelimiter;
         tokenFound = scan();
      }
      pos = sPos;
      atDelimiter = sAtDel;
      tokenCount = count;
      return count;
   }

   public final int countTokensOf(String delimiters)
   {
      // Replaces the delimiters, drops any alternate ones and counts from the current position.
      setDelimiters(delimiters, null);
      return countTokens();
   }

   private boolean scan()
   {
      char ch;
      if (returnDelims && !atDelimiter &&
         // at the scan start, an empty input or a leading delimiter yields an empty token
         (limit == pos || pos == -1 && length == limit))
      {
         // Both length == limit cases mean the scan starts at the end, so the input "" yields one
         // empty token.
         if (length == limit)
         {
            atDelimiter = true;
            return true;
         }
         ch = input.charAt(pos);
         if (ch <= maxDelimChar &&
            (delimiters != null && delimiters.indexOf(ch) != -1 ||
            altDelimiters != null && altDelimiters.indexOf(ch) != -1))
         {
            atDelimiter = true;
            return true;
         }
      }
      if (pos != -1)
      {
         ch = input.charAt(pos);
         // Between two adjacent delimiters the empty token is reported without moving pos;
         // atDelimiter then stops it from being reported again.
         if (returnDelims && !atDelimiter && pos > limit)
         {
            char prevCh = input.charAt(pos - 1);
            if (ch <= maxDelimChar && prevCh <= maxDelimChar &&
               (delimiters != null && delimiters.indexOf(ch) != -1 ||
               altDelimiters != null && altDelimiters.indexOf(ch) != -1) &&
               (delimiters != null && delimiters.indexOf(prevCh) != -1 ||
               altDelimiters != null && altDelimiters.indexOf(prevCh) != -1))
            {
               atDelimiter = true;
               return true;
            }
         }
         int newPos = -1;
         for (int i = pos + 1; i < length; ++i)
         {
            char nextCh = input.charAt(i);
            if (nextCh <= maxDelimChar &&
               (delimiters != null && delimiters.indexOf(nextCh) != -1 ||
               altDelimiters != null && altDelimiters.indexOf(nextCh) != -1))
            {
               newPos = i;
               break;
            }
         }
         // On a delimiter, step past it; only an alternate delimiter reports a token, and
         // nextToken then returns that single character.
         if (ch <= maxDelimChar &&
            (delimiters != null && delimiters.indexOf(ch) != -1 ||
            altDelimiters != null && altDelimiters.indexOf(ch) != -1))
         {
            atDelimiter = false;
            if (altDelimiters != null && altDelimiters.indexOf(ch) != -1)
            {
               pos = pos < length - 1 ? pos + 1 : -1;
               return true;
            }
            else
            {
               pos = pos < length - 1 ? pos + 1 : -1;
               return false;
            }
         }
         // A token runs from pos to the next delimiter found above, or to the end when none was
         // found.
         pos = newPos;
         atDelimiter = false;
         return true;
      }
      else if (returnDelims && !atDelimiter && length > 0)
      {
         // After the last character, a trailing delimiter yields one final empty token.
         ch = input.charAt(length - 1);
         if (ch <= maxDelimChar &&
            (delimiters != null && delimiters.indexOf(ch) != -1 ||
            altDelimiters != null && altDelimiters.indexOf(ch) != -1))
         {
            atDelimiter = true;
            return true;
         }
      }
      return false;
   }

   public final boolean hasMoreElements()
   {
      return hasMoreTokens();
   }

   public final Object nextElement()
   {
      return nextToken();
   }

   public final void setReturnDelims(boolean returnDelims)
   {
      // Changing the mode changes which empty tokens exist, so the cached count is dropped.
      tokenCount = -1;
      this.returnDelims = returnDelims;
   }

   public final String[] allTokens()
   {
      // Sizes the array by the count from the current position, then consumes the tokens with
      // nextToken.
      String[] tokens = new String[countTokens()];
      int i = 0;
      while (hasMoreTokens())
         tokens[i++] = nextToken();
      return tokens;
   }

   private String input;
   private int length;
   private String delimiters;
   private String altDelimiters;
   /**
    * Index of the next character to scan, or -1 once the input is used up.
    */
   private int pos;
   private boolean atDelimiter; // an empty token was returned at the current position
   private char maxDelimChar;
   private boolean returnDelims;
   private int limit; // position where scanning started
   private int tokenCount;
}
