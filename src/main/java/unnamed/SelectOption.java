/*
 * Holds a value and display text for one choice, builds HTML select markup from a Vector of such
 * choices, and parses choices from delimited text. In that text, fields are separated by ¦
 * (U+00A6) and, in parseOptions, options by ¤ (U+00A4). The value gets a group number and a space
 * in front, which parseOptions adds only for a non-negative group. Both parsers call lookahead
 * before setReturnDelims(true), so leading separators are skipped, but a field left empty between
 * two separators still comes back as an empty string.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class SelectOption
{
   public static String toHtml(Vector optionObjects, String title, String name,
                               String onChange, boolean autoIndexing,
                               String leadingMarkup)
   {
      // Returns "" only when a required input is missing and there is no leadingMarkup; with a
      // non-empty leadingMarkup, a select is emitted even if title, name or onChange are null.
      if ((optionObjects == null || optionObjects.size() == 0 || title == null || name == null || onChange == null) &&
          (leadingMarkup == null || leadingMarkup.length() == 0))
      {
         return "";
      }
      StringBuffer tags = new StringBuffer();
      tags.append("<select");
      tags.append(" title='").append(title).append("'");
      tags.append(" id='").append(name).append("'");
      tags.append(" onchange='").append(onChange).append("'");
      if (autoIndexing)
         tags.append(" search='t'");
      tags.append(">");
      if (leadingMarkup != null)
         tags.append(leadingMarkup);
      if (optionObjects != null)
         for (Enumeration e = optionObjects.elements(); e.hasMoreElements(); )
         {
            try
            {
               // An element that is not a SelectOption fails this cast before anything is
               // appended, and the catch below skips it.
               SelectOption option = (SelectOption)e.nextElement();
               tags.append("<option value='")
                  .append(option.value != null && option.value.length() > 0 ? option.value : option.text)
                  .append("'");
               if (autoIndexing)
               {
                  // The s attribute carries the text's first character, lowercased and passed
                  // through TextUtil.toAsciiChar, and is written only when that character is a
                  // letter from a to z.
                  char initial = option.text.length() > 0 ? TextUtil.toAsciiChar(option.text.toLowerCase().charAt(0)) : 0;
                  if (initial != 0 && initial >= 'a' && initial <= 'z')
                     tags.append(" s='").append(initial).append("'");
               }
               tags.append(">").append(option.text).append("<br>");
            }
            catch (Exception cce)
            {
            }
         }
      tags.append("</select>");
      return tags.toString();
   }

   public SelectOption(String value, String text)
   {
      // Null arguments become empty strings, so value and text start out non-null.
      this.value = value != null ? value : "";
      this.text = text != null ? text : "";
   }

   public String getText()
   {
      return text;
   }

   public static SelectOption parseOption(String selectOptionFormat, int groupID)
   {
      SelectOption option = null;
      try
      {
         DelimitedTokenizer optionFormatTokenizer = new DelimitedTokenizer(selectOptionFormat, "\u00A6");
         optionFormatTokenizer.lookahead();
         optionFormatTokenizer.setReturnDelims(true);
         // Example: "red¦Red" with groupID 3 gives value "3 red" and text "Red"; a missing second
         // field throws, and the method returns null.
         String groupPrefix = String.valueOf(groupID) + " ";
         String value = groupPrefix + optionFormatTokenizer.nextToken();
         String text = optionFormatTokenizer.nextToken();
         option = new SelectOption(value, text);
      }
      catch (Exception e)
      {
      }
      return option;
   }

   public static Vector parseOptions(String selectableOptionsFormat, int groupID)
   {
      String groupPrefix = "";
      // A negative groupID leaves the values without a prefix, unlike parseOption.
      if (groupID >= 0)
         groupPrefix = String.valueOf(groupID) + " ";
      Vector options = new Vector();
      DelimitedTokenizer allOptionsTokenizer = new DelimitedTokenizer(selectableOptionsFormat, "\u00A4");
      allOptionsTokenizer.lookahead();
      allOptionsTokenizer.setReturnDelims(true);
      DelimitedTokenizer optionFormatTokenizer = new DelimitedTokenizer("", "\u00A6");
      while (allOptionsTokenizer.hasMoreTokens())
      {
         try
         {
            optionFormatTokenizer.setString(allOptionsTokenizer.nextToken());
            optionFormatTokenizer.lookahead();
            optionFormatTokenizer.setReturnDelims(true);
            String value = groupPrefix + optionFormatTokenizer.nextToken();
            String text = optionFormatTokenizer.nextToken();
            // Each entry is stored as a StopRecord built from its value and text; an entry without
            // a second field throws in nextToken and is left out.
            StopRecord option = new StopRecord(value, text);
            options.addElement(option);
         }
         catch (Exception e)
         {
         }
      }
      return options;
   }

   public String value;
   public String text;
   public Icon icon;
}
