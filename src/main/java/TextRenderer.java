/*
 * Draws text and numbers by cutting glyphs out of sprite sheets, which loadImages must load before
 * any draw call. Text uses a font sheet of 7 by 8 glyphs laid out 8 per row and indexed by
 * charIndex. Numbers are drawn right-aligned, last digit first, into a fixed count of 8-pixel
 * slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer
{
    private static Image redDigits;
    private static Image bloodImage;
    private static Image greenDigits;
    private static Image fontImage;

    public static void loadImages()
    {
        redDigits = ResourceUtil.loadImage("/numbers_red.png");
        bloodImage = ResourceUtil.loadImage("/blood.png");
        greenDigits = ResourceUtil.loadImage("/numbers_green.png");
        fontImage = ResourceUtil.loadImage("/font.png");
    }

    /**
     * Draws a length-prefixed string: bytes[offset] holds the length as an unsigned byte, and the
     * characters follow it. A space advances 5 pixels, any other byte 8.
     */
    public static void drawBytes(Graphics graphics, int x, int y, byte[] bytes, int offset)
    {
        int pos = offset + (bytes[offset] & 255);

        for (int i = offset + 1; i <= pos; i++)
        {
            byte b;

            if ((b = bytes[i]) != 32)
            {
                int glyph = charIndex(b);
                // Glyph g sits at column g & 7 and row g >> 3 of the sheet: K, index 10, is at
                // column 2, row 1, so the sheet is drawn 14 pixels left and 8 up.
                int srcX = (glyph & 7) * 7;
                int srcY = (glyph >> 3) * 8;

                graphics.setClip(x, y, 7, 8);
                graphics.drawImage(fontImage, x - srcX, y - srcY, 20);
                x += 8;
            }
            else
            {
                x += 5;
            }
        }
    }

    public static void drawString(Graphics graphics, int x, int y, int offset)
    {
        drawBytes(graphics, x, y, Texts.charData, offset);
    }

    /**
     * Writes value right-aligned in digitCount slots, stopping when digits or slots run out, so no
     * leading zeros appear and the do loop still draws one 0 for zero. Example: value 7 in 2 slots
     * draws only 7 in the right slot.
     */
    public static void drawGreenNumber(Graphics graphics, int x, int y, int digitCount, int value)
    {
        digitCount--;
        x += digitCount * 8;

        do
        {
            graphics.setClip(x, y, 8, 14);
            graphics.drawImage(greenDigits, x - 8 * (value % 10), y, 20);
            x -= 8;
        }
        while ((value /= 10) != 0 && --digitCount >= 0);
    }

    /**
     * Overlays blood frame 9 - animStep on each slot whose digit differs between curr and prev.
     * The loop follows curr's digits, so digits of prev beyond them are not compared.
     */
    public static void drawScoreDelta(Graphics graphics, int x, int y, int digitCount, int curr, int prev, int animStep)
    {
        digitCount--;
        x += digitCount * 8;

        do
        {
            if (curr % 10 != prev % 10)
            {
                graphics.setClip(x, y, 8, 13);
                graphics.drawImage(bloodImage, x - (9 - animStep) * 12, y, 20);
            }

            x -= 8;
            prev /= 10;
        }
        while ((curr /= 10) != 0 && --digitCount >= 0);
    }

    /**
     * Draws one font character without advancing; a space draws nothing.
     */
    public static void drawArrow(Graphics graphics, int x, int y, int ch)
    {
        if (ch != 32)
        {
            int glyph = charIndex(ch);
            int srcX = (glyph & 7) * 7;
            int srcY = (glyph >> 3) * 8;

            graphics.setClip(x, y, 7, 8);
            graphics.drawImage(fontImage, x - srcX, y - srcY, 20);
        }
    }

    public static void drawNumber(Graphics graphics, int x, int y, int padding, int value)
    {
        padding--;
        x += padding * 8;

        do
        {
            graphics.setClip(x, y, 7, 8);

            // Digit glyphs follow the 26 letters in the font.
            int glyph = 26 + value % 10;

            graphics.drawImage(fontImage, x - (glyph & 7) * 7, y - (glyph >> 3) * 8, 20);
            x -= 8;
        }
        while ((value /= 10) != 0 && --padding >= 0);
    }

    /**
     * Maps A to Z to 0 to 25 and 0 to 9 to 26 to 35, then the period to 36, the hyphen to 37, a
     * zero byte to 38 and anything else to 39.
     */
    private static int charIndex(int ch)
    {
        if (ch >= 65 && ch <= 90)
        {
            return ch - 65;
        }
        if (ch >= 48 && ch <= 57)
        {
            return ch - 48 + 26;
        }
        if (ch == 46)
        {
            return 36;
        }
        if (ch == 45)
        {
            return 37;
        }
        if (ch == 0)
        {
            return 38;
        }

        return 39;
    }

    /**
     * Same layout as drawGreenNumber, with the red digit sheet and 13-pixel slots.
     */
    public static void drawRedNumber(Graphics graphics, int x, int y, int digitCount, int value)
    {
        digitCount--;
        x += digitCount * 8;

        do
        {
            graphics.setClip(x, y, 8, 13);
            graphics.drawImage(redDigits, x - 8 * (value % 10), y, 20);
            x -= 8;
        }
        while ((value /= 10) != 0 && --digitCount >= 0);
    }
}
