/**
 * Key state read by the game loop. Tallies (*Count) and raised flags (*Flag, 0 or 1) share one
 * code mapping: iXDir is the key code, and -7 (the right soft key) means special; otherwise iYDir
 * is the game action, 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. setFlag and clearFlag must stay in
 * step.
 */
public class EventCounters {
	// Counting varaibles to hold values
	public static int type1Count;
	public static int type6Count;
	public static int type8Count;
	public static int type5Count;
	public static int type2Count;
	public static int specialCount;

	public static int type1Flag;
	public static int type6Flag;
	public static int type8Flag;
	public static int type5Flag;
	public static int type2Flag;
	public static int specialFlag;
	public static boolean countingDisabled;									
	public static boolean counted;//True once an event has been counted


	/**
	 * The f* flags are left alone here; resetFlags clears them.
	 */
	public static void resetCounts() {
		/*
		Description: Resets all the counts to zero
		*/
		countingDisabled = true;
		counted = false;
        specialCount = type2Count = type5Count = type8Count = type6Count = type1Count = 0;
		countingDisabled = false;

	}
    public static void resetFlags(){
        /*
        Resets all the flags to off
        */
        specialFlag = type2Flag = type5Flag = type8Flag = type6Flag = type1Flag = 0;
    }

	public static void setFlag(int iXDir, int iYDir) {
		/*
		Description: Records event on the correct varaible
		Parameters: 
		iXDir - Integer - -7 records the special event
		iYDir - Integer - selects the counter for any other event
		*/
        int m;
        // While countingDisabled is set, an event still raises its flag but adds nothing to the
        // tallies and leaves counted unchanged.
        if (countingDisabled) {
            m = 0;
        } else {
            m = 1;
            counted = true;
        }
		// -7 takes precedence over any iYDir, and unlisted iYDir values record nothing.
		if (iXDir == -7) {
			specialCount+=m;
			specialFlag = 1;
		} else {
			switch(iYDir) {
				case 1:
					type1Count+=m;
					type1Flag = 1;
					break;
				case 2:
					type2Count+=m;
					type2Flag = 1;
					break;
				case 5:
					type5Count+=m;
					type5Flag = 1;
					break;
				case 6:
					type6Count+=m;
					type6Flag = 1;
					break;
				case 8:
					type8Count+=m;
					type8Flag = 1;
					break;
				default:
					//Do nothing here
					break;
			}
		}

    }

	public static void clearFlag(int iXDir, int iYDir) {
		if (iXDir == -7) {
			specialFlag = 0;
		} else {
			switch(iYDir) {
				case 1:
					type1Flag = 0;
					break;
				case 2:
					type2Flag = 0;
					break;
				case 5:
					type5Flag = 0;
					break;
				case 6:
					type6Flag = 0;
					break;
				case 8:
					type8Flag = 0;
					break;
				default:
					//Do nothing here
					break;
			}
		}
	}



}
