package net.evsavo.format.pdf;

class Latin1Checker {

    /**  Returns true if and only if the specified string contains only
     * Latin-1 characters.
     *
     * @param text The text to check for Latin1 only characters.
     *
     * @return true if and only if the specified string contains only
     * Latin-1 characters.
     */
    boolean isLatin1(String text) {
        for (int ind = 0; ind < text.length(); ind++) {
            // A char above 255 is outside Latin-1. An empty string returns true.
            if (text.charAt(ind) > 255)
                return false;
        }
        return true;
    }
}
