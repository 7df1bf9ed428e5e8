package com.velsavia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to parse a comma-separated list of floating point numbers.
 * White space is ignored.
 * <p>
 * The order of values in the list is maintained.
 *
 */
public class FloatListParser
{
   /**
    * Tokenizer.
    */
   private final StreamTokenizer tokenizer;

   /**
    * Constructor.
    *
    * @param listString a string which contains the list to be parsed.
    * @throws InvalidArgumentException if value is null, or there are
    *                                  no characters in it.
    */
   public FloatListParser(final String listString)
         throws InvalidArgumentException
   {
      if (listString == null)
         throw new InvalidArgumentException("empty list of values");

      final String trimmed = listString.trim();

      if (trimmed.length() == 0)
         throw new InvalidArgumentException("no values in list");

      this.tokenizer = new StreamTokenizer(new BufferedReader(new StringReader(trimmed)));

      // After resetSyntax every character is ordinary, so nextToken returns one character code at
      // a time. getList therefore builds the numbers and skips blanks, newlines included, by
      // itself.
      this.tokenizer.resetSyntax();
      this.tokenizer.eolIsSignificant(false);
   }

   /**
    * Parses the list, picking out the given float values.
    *
    * @param min Minimum acceptable value.
    * @param max Maximum acceptable value.
    * @return float array of numbers found in list.
    * @throws ParseException  if a character is found which is not valid in a decimal list,
    *                         a value is not a valid floating point number, or a value is out of range.
    *
    */
   public float[] getList(final float min, final float max)
         throws ParseException
   {
      final List<Float> list = new LinkedList<>();

      Float next = null;

      // Counts every character read, blanks included, so the error offset is the 1-based position
      // in the trimmed string.
      int tokenCount = 0; // use to report errors
      try
      {
         String str = "";
         int token;
         // The tokenizer is never reset, so a second call sees only end of input and throws
         // ParseException.
         while ((token = tokenizer.nextToken()) != StreamTokenizer.TT_EOF)
         {
            tokenCount++;

            // Whitespace is dropped even inside a number, so "1 2" is read as 12.
            if (Character.isWhitespace((char)token))
               continue; // skip whitespace

            switch (token)
            {
               // Only these characters build a number. Whether they form a valid one is checked by
               // Float.valueOf at the next comma or at the end.
               case 48:
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
               case 46:
               case 45:
               case 101:
               case 69:
                  // add to number string
                  str += (char)token;
                  continue;
               case 44: // comma
                  // An empty number string fails in Float.valueOf, so a leading or doubled comma
                  // raises ParseException.
                  next = Float.valueOf(str);
                  // Bounds are inclusive. A value too large for a float, such as 1e39, parses to
                  // infinity and is rejected even when max is Float.MAX_VALUE.
                  if ((next < min) || (next > max))
                     throw new ParseException("value " + next + " is outside range allowed " +
                           ((min == -Float.MAX_VALUE)?"-inf":Float.toString(min)) + ":" +
                           ((max == Float.MAX_VALUE)?"inf":Float.toString(max)), tokenCount);
                  list.add(next);
                  str = "";
                  continue;
               default:
                  throw new ParseException("invalid character \"" + (char)token +
                                                "\" in list of decimal values", tokenCount);
            }
         }

         // The last value has no comma after it, so it is checked here. A trailing comma leaves an
         // empty string, which fails.
         next = Float.valueOf(str);
         if ((next < min) || (next > max))
            throw new ParseException("value " + next + " is outside range allowed " +
                                          ((min == -Float.MAX_VALUE)?"-inf":Float.toString(min)) + ":" +
                                          ((max == Float.MAX_VALUE)?"inf":Float.toString(max)), tokenCount);
         list.add(next);
      }
      catch (NumberFormatException ex) // raised by Float.valueOf()
      {
         throw new ParseException("error parsing " + tokenizer.toString() + " (comma-separated list?)", tokenCount);
      }
      catch (IOException ex) // spec'd by StreamTokenizer
      {
         throw new ParseException("error parsing " + tokenizer.toString(), tokenCount);
      }

      final float[] floatList = new float[list.size()];
      for (int i = 0; i < floatList.length; i++)
      {
         floatList[i] = list.get(i);
      }

      return floatList;
   }
}
