package nl.quasaza.adfreezip;

public class Base64Decode {
    private static final String base64chars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Each decoded byte becomes one char with a value from 0 to 255, with no charset decoding, so
     * multi-byte UTF-8 text comes back as separate chars.
     */
    public static String decode(String base64) {

        // Remove non-base64 chars
        base64 = base64.replaceAll("[^" + base64chars + "=]", "");

        // Adjust padding according to Base64 specs
        String padding = "";
        // At least two characters must remain after filtering, or charAt throws. Trailing '='
        // becomes 'A' (value 0) so the bit math treats it as zero bits.
        if (base64.charAt(base64.length() - 1) == '=')
            padding = (base64.charAt(base64.length() - 2) == '=') ? "AA" : "A";
        base64 = base64.substring(0, base64.length() - padding.length()) + padding;

        // Increment over the length of this encoded string, 4 characters
        // at a time
        String decodecontent = "";
        // The length must be a multiple of 4, or charAt(c + 3) throws.
        for (int c = 0; c < base64.length(); c += 4) {
            // Each char carries 6 bits, so four chars make 24 bits, which is 3 bytes. For example,
            // "TWE=" becomes "TWEA", decodes to 3 chars, and one is then dropped.
            int charplace = (base64chars.indexOf(base64.charAt(c)) << 18) +
                    (base64chars.indexOf(base64.charAt(c + 1)) << 12) +
                    (base64chars.indexOf(base64.charAt(c + 2)) << 6) +
                    (base64chars.indexOf(base64.charAt(c + 3)));

            // Translate the int value to [up to 3] Ascii chars
            decodecontent = decodecontent + (char) ((charplace >>> 16) & 255) +
                    (char) ((charplace >>> 8) & 255) +
                    (char) (charplace & 255);
        }

        // Remove any zero padding that was added to make this a multiple of 24 bits
        decodecontent = decodecontent.substring(0, decodecontent.length() - padding.length());

        return decodecontent;
    }
}
