/*
 * Produces random strings of 0-9 and a-z characters, of a length fixed at construction, by filling
 * one reused char buffer and copying it into a new String.
 */
package unnamed;

import java.util.Random;

/**
 * Generates strings of random alphanumeric characters.
 */
public class RandomStringGenerator {

    private static char[] alphabet;

    static {
        // Built once at class load as the ten digits followed by the lowercase letters, 36
        // characters in all, so index 0 is '0' and index 10 is 'a'.
        StringBuilder sb = new StringBuilder();
        for (int i = '0'; i <= '9'; i++)
            sb.append((char) i);
        for (int i = 'a'; i <= 'z'; i++)
            sb.append((char) i);
        alphabet = sb.toString().toCharArray();
    }

    private final char[] buffer;
    private final Random random;

    public RandomStringGenerator(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        random = new Random();
        buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; ++i)
            buffer[i] = alphabet[random.nextInt(alphabet.length)];
        return new String(buffer);
    }
}
