/*
 * Scans a string one token at a time: each nextToken call skips whitespace and returns a token
 * type, leaving the matched text in lexeme() and, for numbers, the parsed value in value(). Both
 * keep the last token's data until a later token replaces them.
 */
package com.telnonex.firmware;

/**
 * Splits text made of '@' marks, hexadecimal numbers, comments and a
 * quit mark into tokens.
 */
class Tokenizer
{
    enum TokenType
    {
        AT,             //< Ascii@
        NUMBER,         //< Hexadecimal
        COMMENT,        //< ';' or '#' to eol
        QUIT,           //< 'Q' or 'q'
        EOI,            //< End of input
        ERROR;          //< Unrecognised character
    }

    private final String input;
    private final int    length;
    private int          index;
    private int          value;
    private String       lexeme;

    Tokenizer(String input)
    {
        this.input = input;
        length = input.length();
    }

    TokenType nextToken()
    {
        // Skip Whitespace. Newlines are just whitespace in our language
        while(index < length && ((int)input.charAt(index)) <= ' ')
        {
            ++index;
        }
        if(index >= length)
        {
            return TokenType.EOI;
        }

        char c = input.charAt(index);

        if(c == 'Q' || c == 'q')
        {
            lexeme = Character.toString(c);
            ++index;
            return TokenType.QUIT;
        }
        else if(isxdigit(c))
        {
            int begin = index;

            while(++index < length && isxdigit(input.charAt(index)));

            lexeme = input.substring(begin, index);
            // A hex run is parsed in base 16, so "1F" gives 31; a run worth more than
            // Integer.MAX_VALUE, such as "80000000", makes parseInt throw NumberFormatException.
            value = Integer.parseInt(lexeme, 16);
            return TokenType.NUMBER;
        }
        else if(c == '@')
        {
            lexeme = Character.toString(c);
            ++index;
            return TokenType.AT;
        }
        else if(c == '#' || c == ';')    // comment to end of line
        {
            int begin = ++index;
            char c2;
            do
            {
                c2 = input.charAt(index++);
            }
            while(index < length && c2 != '\r' && c2 != '\n');
            // The lexeme runs from just after the marker through the line end, and trim() strips
            // that line end along with surrounding spaces.
            lexeme = input.substring(begin, index).trim();
            return TokenType.COMMENT;
        }

        // ERROR does not advance index, so calling again returns ERROR for the same character.
        return TokenType.ERROR;
    }

    String lexeme()
    {
        return lexeme;
    }

    int value()
    {
        return value;
    }

    byte byteValue()
    {
        // Narrows the last number to a signed byte, so 0xFF gives -1; values outside 0..255 raise
        // AssertionError.
        if(value < 0 || value > 255)
            throw new AssertionError();

        return (byte)value;
    }


    private static boolean isxdigit(char c)
    {
        // 0-9 A-F a-f
        return Character.isDigit(c) || 'A' <= c && c <= 'F' || 'a' <= c && c <= 'f';
    }


}
