/**
 * Localized text tables for all supported languages.
 * Loads the string index and text data from resources and
 * measures the drawn width of a string.
 */
public class Texts {
    private static final String[] resourcePaths = {
        "/index_en.data", "/text_en.data",
        "/index_fr.data", "/text_fr.data",
        "/index_de.data", "/text_de.data"
    };
    public static int[] strings;
    public static byte[] charData;

    /**
     * Language 0, 1 or 2 picks the index and text paths at 2 * language. Entry 0 of the index
     * gives the size of the text data.
     */
    public static void setLanguage(int language) {
        int base = language << 1;
        ResourceUtil.loadUnsignedShorts(strings, resourcePaths[base]);
        // The old text is dropped before the new array is allocated.
        charData = null;
        charData = new byte[strings[0]];
        ResourceUtil.loadByteArray(charData, resourcePaths[base + 1]);
    }

    public static int length(int index) {
        return charData[strings[index]];
    }

    /**
     * Each entry starts with a count byte. Spaces add 5 and other bytes add 8, so "A B" measures
     * 21.
     */
    public static int width(int index) {
        int offset = strings[index];
        int count = charData[offset++];
        int width = 0;
        while (count != 0) {
            width += charData[offset++] == 32 ? 5 : 8;
            --count;
        }
        return width;
    }

    static {
        // This array is sized once for 95 entries and reused for every language.
        strings = new int[95];
    }
}
