import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ResourceUtil {
    private static Random random = new Random();
    /**
     * range must be positive, since % by 0 throws ArithmeticException.
     */
    public static int randomInt(int range) {
		/**
		Returns a random integer from 0 up to, but
		not including, the provided range
		*/
  	  return Math.abs(random.nextInt() % range);
	}


    /**
     * Create an image, returning null if it cannot be loaded
     * @param sFileName The name of the image file
     * @return The image or null
     */
    public static Image loadImage(String sFileName) {
        Image oBuff;
        try {
            oBuff = Image.createImage(sFileName);
        } catch (Exception je) {
            oBuff = null;
        }
        return oBuff;
    }

    /**
     * Helper to take a list and fill with bytes (signed!)
     */
    public static void loadSignedBytesInto(int[] ar, String fname) {
        // Fills exactly ar.length entries, and bytes 128 to 255 become -128 to -1. Every
        // exception, a missing resource included, is swallowed, leaving ar partly or wholly
        // unchanged.
        try {
            InputStream in = GameCanvas.midlet.getClass().getResourceAsStream(fname);

            int len = ar.length;
            for (int i = 0; i < len; ++i) {
                ar[i] = (byte)in.read();
            }

            in.close();
        } catch (Exception exp) {
        }
    }

    // Reads little-endian unsigned 16-bit values
    public static void loadUnsignedShorts(int[] ar, String fname) {
        // For example, bytes 0x34 then 0x12 give 0x1234 (4660). Past the end of the stream, each
        // byte reads as 0xFF.
        try {
            InputStream in = GameCanvas.midlet.getClass().getResourceAsStream(fname);
            int len = ar.length;
            for (int i = 0; i < len; ++i) {
                ar[i] = (in.read() & 0xff);
                ar[i] |= ((in.read()) & 0xff) << 8;
            }
            in.close();
        } catch (Exception exp) {
        }
    }


    /**
     * Works like loadSignedBytesInto, but fills a byte array.
     */
    public static void loadByteArray(byte[] ar, String fname) {
        try {
            InputStream in = GameCanvas.midlet.getClass().getResourceAsStream(fname);

            int len = ar.length;
            for (int i = 0; i < len; ++i) {
                ar[i] = (byte)in.read();
            }

            in.close();
        } catch (Exception exp) {
        }
    }
}
