/**
 * Tallies (ct*) and raised flags (f*, 0 or 1) share one code mapping. iXDir -7 means boss;
 * otherwise iYDir 1 is pillar, 2 circle, 5 absorb, 6 swap and 8 heart. recordEvent and clearFlag
 * must stay in step.
 */
public class EventCounters {
	// Counting varaibles to hold values
	public static int ctPillar;
	public static int ctSwap;
	public static int ctHeart;
	public static int ctAbsorb;
	public static int ctCircle;
	public static int ctBoss;

	public static int fPillar;
	public static int fSwap;
	public static int fHeart;
	public static int fAbsorb;
	public static int fCircle;
	public static int fBoss;
	public static boolean cOff;									
	public static boolean flagCount;//True once an event has been counted


	/**
	 * The f* flags are left alone here; resetFlags clears them.
	 */
	public static void resetCounts() {
		/*
		Description: Resets all the counts to zero
		*/
		cOff = true;
		flagCount = false;
        ctBoss = ctCircle = ctAbsorb = ctHeart = ctSwap = ctPillar = 0;
		cOff = false;

	}
    public static void resetFlags(){
        /*
        Resets all the flags to off
        */
        fBoss = fCircle = fAbsorb = fHeart = fSwap = fPillar = 0;
    }

	public static void recordEvent(int iXDir, int iYDir) {
		/*
		Description: Records event on the correct varaible
		Parameters: 
		iXDir - Integer - -7 records the boss event
		iYDir - Integer - selects the counter for any other event
		*/
        int m;
        // While cOff is set, an event still raises its flag but adds nothing to the tallies and
        // leaves flagCount unchanged.
        if (cOff) {
            m = 0;
        } else {
            m = 1;
            flagCount = true;
        }
		// -7 takes precedence over any iYDir, and unlisted iYDir values record nothing.
		if (iXDir == -7) {
			ctBoss+=m;
			fBoss = 1;
		} else {
			switch(iYDir) {
				case 1:
					ctPillar+=m;
					fPillar = 1;
					break;
				case 2:
					ctCircle+=m;
					fCircle = 1;
					break;
				case 5:
					ctAbsorb+=m;
					fAbsorb = 1;
					break;
				case 6:
					ctSwap+=m;
					fSwap = 1;
					break;
				case 8:
					ctHeart+=m;
					fHeart = 1;
					break;
				default:
					//Do nothing here
					break;
			}
		}

    }

	public static void clearFlag(int iXDir, int iYDir) {
		if (iXDir == -7) {
			fBoss = 0;
		} else {
			switch(iYDir) {
				case 1:
					fPillar = 0;
					break;
				case 2:
					fCircle = 0;
					break;
				case 5:
					fAbsorb = 0;
					break;
				case 6:
					fSwap = 0;
					break;
				case 8:
					fHeart = 0;
					break;
				default:
					//Do nothing here
					break;
			}
		}
	}



}
