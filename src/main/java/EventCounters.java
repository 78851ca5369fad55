import javax.microedition.lcdui.Canvas;

/**
 * Key state read by the game loop. Tallies (*Count) and raised flags (*Flag, 0 or 1) share one
 * mapping: the key code -7 (the right soft key) means special; otherwise the game action picks
 * up, left, right, down or fire. setFlag and clearFlag must stay in step.
 */
public class EventCounters {
	// Counting variables to hold values
	public static int upCount;
	public static int downCount;
	public static int fireCount;
	public static int rightCount;
	public static int leftCount;
	public static int specialCount;

	public static int upFlag;
	public static int downFlag;
	public static int fireFlag;
	public static int rightFlag;
	public static int leftFlag;
	public static int specialFlag;
	public static boolean countingDisabled;									
	public static boolean counted;//True once an event has been counted


	/**
	 * The *Flag flags are left alone here; resetFlags clears them.
	 */
	public static void resetCounts() {
		/*
		Description: Resets all the counts to zero
		*/
		countingDisabled = true;
		counted = false;
        specialCount = leftCount = rightCount = fireCount = downCount = upCount = 0;
		countingDisabled = false;

	}
    public static void resetFlags(){
        /*
        Resets all the flags to off
        */
        specialFlag = leftFlag = rightFlag = fireFlag = downFlag = upFlag = 0;
    }

	public static void setFlag(int keyCode, int gameAction) {
		/*
		Description: Records event on the correct variable
		Parameters: 
		keyCode - Integer - -7 records the special event
		gameAction - Integer - selects the counter for any other event
		*/
        int increment;
        // While countingDisabled is set, an event still raises its flag but adds nothing to the
        // tallies and leaves counted unchanged.
        if (countingDisabled) {
            increment = 0;
        } else {
            increment = 1;
            counted = true;
        }
		// -7 takes precedence over any game action, and unlisted actions record nothing.
		if (keyCode == -7) {
			specialCount+=increment;
			specialFlag = 1;
		} else {
			switch(gameAction) {
				case Canvas.UP:
					upCount+=increment;
					upFlag = 1;
					break;
				case Canvas.LEFT:
					leftCount+=increment;
					leftFlag = 1;
					break;
				case Canvas.RIGHT:
					rightCount+=increment;
					rightFlag = 1;
					break;
				case Canvas.DOWN:
					downCount+=increment;
					downFlag = 1;
					break;
				case Canvas.FIRE:
					fireCount+=increment;
					fireFlag = 1;
					break;
				default:
					//Do nothing here
					break;
			}
		}

    }

	public static void clearFlag(int keyCode, int gameAction) {
		if (keyCode == -7) {
			specialFlag = 0;
		} else {
			switch(gameAction) {
				case Canvas.UP:
					upFlag = 0;
					break;
				case Canvas.LEFT:
					leftFlag = 0;
					break;
				case Canvas.RIGHT:
					rightFlag = 0;
					break;
				case Canvas.DOWN:
					downFlag = 0;
					break;
				case Canvas.FIRE:
					fireFlag = 0;
					break;
				default:
					//Do nothing here
					break;
			}
		}
	}



}
