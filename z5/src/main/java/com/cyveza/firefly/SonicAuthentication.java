/*
 * Turns a 16-hex-digit challenge into a response. It decodes the challenge to 8 values, then for
 * each of 8 seeds folds all 8 values through the permute table, and renders the 8 results as text.
 * Nothing is kept between calls.
 */
package com.cyveza.firefly;

// WARNING: Do not parse.
public class SonicAuthentication
{
    private static final char[] permute = {};

    private static final char[] init = {};

    // Primary Implementation
    private static char cipher(char[] data, int length, char seed)
    {
        char hash = seed;
        for(int i = 0; i < length; i ++)
        {
            // Each step's output becomes part of the next index, so the result depends on every
            // value and on their order.
            hash = permute[data[i] ^ hash];
        }

        return hash;
    }

    private static char[] HexStringToCharArray( String s )
    {
        int len = s.length();
        char[] data = new char[len / 2];
        for( int i = 0; i < len; i += 2 )
        {
            // Two hex digits per value, high nibble first. For example, "a1" gives (10<<4)+1 =
            // 161. An odd-length string throws at charAt(i + 1).
            data[i / 2] = (char) ((Character.digit( s.charAt( i ), 16 ) << 4)
                    + Character.digit( s.charAt( i + 1 ), 16 ));
        }
        return data;
    }

    private static String CharArrayToHexString(char[] in)
    {
        StringBuilder sb = new StringBuilder(in.length * 2);

        for (char anIn : in)
        {
            // Each value goes through the format string as an int. The capacity assumes two
            // characters per value.
            sb.append(String.format("", (int)anIn));
        }

        return sb.toString();
    }


    // 'c' - challenge
    private static String ResponseCompute(String c)
    {
        // Convert from hex.
        char[] challenge_array = HexStringToCharArray(c);

        // response_array to store response bytes.
        char[] response_array = new char[8];

        // Generate the response, byte by byte.
        for(int i = 0; i < 8; i ++)
        {
            // Reads exactly 8 decoded values and 8 seeds. A challenge shorter than 16 hex digits
            // throws.
            response_array[i] = cipher(challenge_array, 8, init[i]);
        }

        return CharArrayToHexString(response_array);

    }


    /*~~(Public Implementation)~~*/
    public static boolean isValidChallenge( String challenge )
    {
        // Checks only the length, not whether the characters are hex digits. A null argument
        // throws.
        return challenge.length() == 16;
    }

    public static String generateResponse( String challenge )
    {
        // Callers are expected to check isValidChallenge first, as FireflyThread does.
        return ResponseCompute( challenge );
    }
}
