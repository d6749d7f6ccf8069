/*
 * Splits a property string such as "a=1;b=(x=y)" into tokens, then folds the tokens into an
 * ordered list of names and a name-to-value table. A caller builds the tokenizer with the string,
 * calls one of the parse overloads, then reads getPropertyNames and getAllPropertyKeyValues; both
 * stay null until parsing runs. The no-argument parse uses ';' to start each key, while
 * parse(boolean) uses '&'; both split key from value at '='. The shared position field is the
 * cursor for the whole scan. When literal scanning stops, it leaves position one character before
 * the delimiter, so the main loop's increment lands on that delimiter.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class PropertyTokenizer {

   /**
    * These replace ';' and '=' when parse(boolean) runs. Their token objects reuse the key-start
    * and key-end types, so parseTokenDetails treats both separator styles alike.
    */
   private static final char SAP_TOKEN_KEY_START = '&';
   private static final char SAP_TOKEN_KEY_END = '=';

   private static final char TOKEN_KEY_START = ';';
   private static final char TOKEN_KEY_END = '=';
   public static final char TOKEN_BRACE_START = '(';
   public static final char TOKEN_BRACE_END = ')';
   /**
    * Delimiter tokens are shared constant objects added by reference; only literals get a new
    * Token per occurrence.
    */
   public static final int TYPE_KEY_START = 0;
   public static final Token TOKEN_KEY_START_OBJECT = new Token(String.valueOf(TOKEN_KEY_START), TYPE_KEY_START);
   public static final int TYPE_KEY_END = 1;
   public static final Token TOKEN_KEY_END_OBJECT = new Token(String.valueOf(TOKEN_KEY_END), TYPE_KEY_END);
   public static final int TYPE_BRACE_START = 4;
   public static final Token TOKEN_BRACE_START_OBJECT = new Token(String.valueOf(TOKEN_BRACE_START), TYPE_BRACE_START);
   public static final int TYPE_BRACE_END = 5;
   public static final Token TOKEN_BRACE_END_OBJECT = new Token(String.valueOf(TOKEN_BRACE_END), TYPE_BRACE_END);

   public static final Token SAP_TOKEN_KEY_START_OBJECT = new Token(String.valueOf(SAP_TOKEN_KEY_START), TYPE_KEY_START);
   public static final Token SAP_TOKEN_KEY_END_OBJECT = new Token(String.valueOf(SAP_TOKEN_KEY_END), TYPE_KEY_END);

   public static final int TYPE_LITERAL = 3;
   public static final int TYPE_EOF = -1;
   /**
    * Appended once after scanning; when parseTokenDetails reaches it, it commits the last pair and
    * stops.
    */
   public static final Token TOKEN_EOF_OBJECT = new Token("EOF", TYPE_EOF);
   private static final char TOKEN_COMMA = ',';
   private static final char TOKEN_BKSLASH = '\\';
   private static final char TOKEN_DQUOTE = '\"';
   private static final char TOKEN_SQUOTE = '\'';
   private final List<Token> tokenList = new ArrayList<Token>();
   private int tokenPosition = 0;

   private String propertyString;
   /**
    * Cursor shared by parse and parseLiteral; parseLiteral moves it to the end of the literal it
    * reads.
    */
   private int position = 0;
   /**
    * These stay null until parseTokenDetails fills them, and the getters return them as they are.
    */
   private ArrayList<String> propertyList = null;
   private Hashtable<String, String> propertyKeyValue = null;

   public PropertyTokenizer(String propertyString) {
      // Rejecting null here lets parse call length() without its own check.
      if (propertyString == null) {
         throw new NullPointerException("propertyString");
      }
      this.propertyString = propertyString;
   }

   public void parse() {
      int stringSize = propertyString.length();
      char ch;

      while (position < stringSize) {
         ch = propertyString.charAt(position);

         // Skip whitespace
         if (isWhiteSpace(ch)) {
            position++;
            continue;
         }

         switch (ch) {
         case TOKEN_KEY_START:
            tokenList.add(TOKEN_KEY_START_OBJECT);
            break;
         case TOKEN_KEY_END:
            tokenList.add(TOKEN_KEY_END_OBJECT);
            break;
         case TOKEN_BRACE_START:
            tokenList.add(TOKEN_BRACE_START_OBJECT);
            break;
         case TOKEN_BRACE_END:
            tokenList.add(TOKEN_BRACE_END_OBJECT);
            break;
         // These characters are dropped only between tokens; parseLiteral keeps them inside a
         // literal, so a="x" gives the value x" with the closing quote.
         case TOKEN_DQUOTE:
            // Double quotes are ignored
            break;
         case TOKEN_SQUOTE:
            // Single quotes are ignored
            break;
         case TOKEN_BKSLASH:
            // Back slashes are ignored
            break;
         case TOKEN_COMMA:
            // Commas are ignored
            break;
         default:
            // parseLiteral leaves position on the literal's last character, so the increment below
            // resumes at the delimiter that ended it.
            String literalValue = parseLiteral();
            addToken(literalValue, TYPE_LITERAL);
            break;
         }
         // Runs after every non-whitespace character, including after a literal, whose scan set
         // position one short of its delimiter.
         position++;
      }

      // Finally add EOF token to the end of token list
      tokenList.add(TOKEN_EOF_OBJECT);
      
      DataBaseUtils.logger.debug("[PropertyTokenizer - parse]: tokenList :"+tokenList);

      // Parse token details and set property information
      parseTokenDetails();
   }

   /**
    * Same scan as parse(), except '&' starts a key and ';' is ordinary text that ends up inside
    * literals; parseLiteral(boolean) stops at the matching characters.
    */
   public void parse(boolean sap) {
      int stringSize = propertyString.length();
      char ch;

      while (position < stringSize) {
         ch = propertyString.charAt(position);

         // Skip whitespace
         if (isWhiteSpace(ch)) {
            position++;
            continue;
         }

         switch (ch) {
         case SAP_TOKEN_KEY_START:
             tokenList.add(SAP_TOKEN_KEY_START_OBJECT);
             break;
         case SAP_TOKEN_KEY_END:
             tokenList.add(SAP_TOKEN_KEY_END_OBJECT);
             break;
         case TOKEN_BRACE_START:
            tokenList.add(TOKEN_BRACE_START_OBJECT);
            break;
         case TOKEN_BRACE_END:
            tokenList.add(TOKEN_BRACE_END_OBJECT);
            break;
         case TOKEN_DQUOTE:
            // Double quotes are ignored
            break;
         case TOKEN_SQUOTE:
            // Single quotes are ignored
            break;
         case TOKEN_BKSLASH:
            // Back slashes are ignored
            break;
         case TOKEN_COMMA:
            // Commas are ignored
            break;
         default:
            String literalValue = parseLiteral(sap);
            addToken(literalValue, TYPE_LITERAL);
            break;
         }
         position++;
      }

      // Finally add EOF token to the end of token list
      tokenList.add(TOKEN_EOF_OBJECT);
      
      DataBaseUtils.logger.debug("[PropertyTokenizer - parse]: tokenList :"+tokenList);

      // Parse token details and set property information
      parseTokenDetails();
   }

   /**
    * Reads one literal from position and trims trailing whitespace. If the previous token is '(',
    * the scan counts nested braces and runs to the unmatched ')', so '=' and ';' stay in the
    * value. Otherwise it stops at the first ';' or '='. Example: after the '(' in "b=(x=(y))", the
    * scan reaches depth 1, back to 0, then stops at the last ')' and returns "x=(y)".
    */
   private String parseLiteral() {
      String literalValue = null;
       boolean insideBrace = false;
       int lastTokenIndex = tokenList.size();

       if(lastTokenIndex > 0 &&  tokenList.get(lastTokenIndex - 1).getToken().equals("(")) {
           insideBrace = true;
       }

       // parse only calls here with position on a non-whitespace character, so this returns
       // position unchanged.
       int startIndex = trimLeft();
       int stringLength = propertyString.length();
       char ch;
       position = startIndex;
       int lastBraceCount = 0;
       while (position < stringLength) {
           ch = propertyString.charAt(position);
           if(insideBrace) {
               switch(ch) {

                   case '(':
                       lastBraceCount++;
                       break;
                   case ')':
                       if(lastBraceCount == 0) {
                           int endIndex = trimRight(position);
                           // Stepping back one lets parse's increment land on this ')', so it is
                           // emitted as a brace-end token.
                           position--;
                           return propertyString.substring(startIndex, endIndex);
                        } else {
                           lastBraceCount--;
                       }
                       break;
                   default:
               }
           } else {
               switch(ch) {
                   case TOKEN_KEY_END:
                   case TOKEN_KEY_START:
                       int endIndex = trimRight(position);
                       // Stepping back one lets parse's increment land on this delimiter, so it
                       // becomes its own token.
                       position--;
                       return propertyString.substring(startIndex, endIndex);
                   default:
               }
           }
          position++;
      }
      // Input ended without a delimiter, so position equals the length and parse's next increment
      // ends its loop.
      int endIndex = trimRight(position);
      return propertyString.substring(startIndex, endIndex);
   }

   /**
    * Same brace handling as parseLiteral(); an unbraced literal ends at '&' or '=' instead, and
    * any ';' stays in the text.
    */
   private String parseLiteral(boolean sap) {
      String literalValue = null;
       boolean insideBrace = false;
       int lastTokenIndex = tokenList.size();

       if(lastTokenIndex > 0 &&  tokenList.get(lastTokenIndex - 1).getToken().equals("(")) {
           insideBrace = true;
       }

       int startIndex = trimLeft();
       int stringLength = propertyString.length();
       char ch;
       position = startIndex;
       int lastBraceCount = 0;
       while (position < stringLength) {
           ch = propertyString.charAt(position);
           if(insideBrace) {
               switch(ch) {

                   case '(':
                       lastBraceCount++;
                       break;
                   case ')':
                       if(lastBraceCount == 0) {
                           int endIndex = trimRight(position);
                           position--;
                           return propertyString.substring(startIndex, endIndex);
                        } else {
                           lastBraceCount--;
                       }
                       break;
                   default:
               }
           } else {
               switch(ch) {
                   case SAP_TOKEN_KEY_END:
                   case SAP_TOKEN_KEY_START:
                       int endIndex = trimRight(position);
                       position--;
                       return propertyString.substring(startIndex, endIndex);
                   default:
               }
           }
          position++;
      }
      int endIndex = trimRight(position);
      return propertyString.substring(startIndex, endIndex);
   }

   /**
    * Returns the exclusive end with trailing whitespace dropped, and never goes below 0. Example:
    * for "ab  =" with endIndex 4 it steps back over indices 3 and 2 and returns 2.
    */
   private int trimRight(int endIndex) {
      int pos = endIndex;
      while (pos>0) {
         if (!isWhiteSpace(propertyString.charAt(pos-1))) {
            return pos;
         }
         pos--;
      }
      return pos;
   }

   /**
    * Returns the first non-whitespace index at or after position, or the length if there is none;
    * it reads position but does not move it.
    */
   private int trimLeft() {
      int length = propertyString.length();
      int pos = position;
      while (pos < length) {
         if (!isWhiteSpace(propertyString.charAt(pos))) {
            return pos;
         }
         pos++;
      }
      return pos;
   }

   private void addToken(String token, int type) {
      Token tokenObj = new Token(token, type);
      tokenList.add(tokenObj);
   }

   /**
    * Only space, tab, newline and carriage return count as whitespace; any other character is
    * treated as text.
    */
   private boolean isWhiteSpace(char ch) {
      switch (ch) {
      case ' ':
      case '\t':
      case '\n':
      case '\r':
         return true;
      }
      return false;
   }

   /**
    * Names are in input order and can repeat when a key occurs more than once.
    */
   public ArrayList<String> getPropertyNames() {
      return propertyList;
   }
   
   /**
    * For a repeated key, the later value replaces the earlier one in the table.
    */
   public Hashtable<String, String> getAllPropertyKeyValues() {
      return propertyKeyValue;
   }

   /**
    * A literal before '=' becomes the name, and a later literal overwrites it. Literals after '='
    * and all brace tokens are concatenated into the value. A key start or EOF commits the pair
    * only when both name and value are non-empty. Example: "a=;b=2" commits only b -> 2.
    */
   private void parseTokenDetails() {

      if (tokenList != null && tokenList.size() > 0) {

         int listSize = tokenList.size();
         int tokenType;
         String token = null;
         String propertyName = "";
         String propertyValue = "";
         boolean isKeyAssigned = false;
         Token tokenObj;
         propertyList = new ArrayList<String>();
         propertyKeyValue = new Hashtable<String, String>();

         for (int i = 0; i < listSize; i++) {
            tokenObj = (Token) tokenList.get(i);
            tokenType = tokenObj.getType();
            token = tokenObj.getToken();

            switch (tokenType) {
            case TYPE_KEY_START:
               // An empty name or value, as in ";=x" or "a=", drops the pair without a log entry.
               if (propertyName.length() > 0 && propertyValue.length() > 0) {
                  DataBaseUtils.logger.debug("[PropertyTokenizer - parseTokenDetails ] Key :" + propertyName + " = " + propertyValue);
                  propertyList.add(propertyName);
                  propertyKeyValue.put(propertyName, propertyValue);
               }
               propertyName = "";
               propertyValue = "";
               // Clearing the flag makes the next literal a name again.
               isKeyAssigned = false;               
               break;
            case TYPE_KEY_END:
               isKeyAssigned = true;
               break;
            case TYPE_LITERAL:
               if (isKeyAssigned) {
                  // Several literals after one '=' join with nothing between them: "a=b=c" gives
                  // the value bc, because the second '=' only sets the flag again.
                  propertyValue = propertyValue + token;
               } else {
                  propertyName = token;
               }
               break;
            case TYPE_BRACE_START:
            case TYPE_BRACE_END:
               // Append braces to the property value
               propertyValue = propertyValue + token;
               break;
            case TYPE_EOF:
               // The return ends the loop here, so any tokens after the first EOF are never read.
               if (propertyName.length() > 0 && propertyValue.length() > 0) {
                   DataBaseUtils.logger.debug("[PropertyTokenizer - parseTokenDetails ] Key :" + propertyName + " = " + propertyValue);
                  propertyList.add(propertyName);
                  propertyKeyValue.put(propertyName, propertyValue);
               }
               return;
            }
         } // End of for loop
      }
   }

}
