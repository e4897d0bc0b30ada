/**
 * Gathers compile-time debug switches, single-bit level masks and a table of bracketed log tags.
 * It sits beside static entry points for logging a message and for drawing a list of strings
 * through GraphicsWrapper.
 */
public class GameLog
{
	/**
	 * Of the DEBUG switches, only DEBUG_ENABLED is true.
	 */
	public static final boolean DEBUG_OPTION_1 = false;
	public static final boolean DEBUG_ENABLED = true;
	public static final boolean DEBUG_OPTION_3 = false;
	public static final boolean DEBUG_OPTION_4 = false;
	public static final boolean DEBUG_OPTION_5 = false;
	public static final boolean DEBUG_OPTION_6 = false;
	public static final boolean DEBUG_OPTION_7 = false;
	public static final boolean DEBUG_OPTION_8 = false;
	public static final boolean DEBUG_OPTION_9 = false;
	public static final boolean DEBUG_OPTION_10 = false;
	/**
	 * LEVEL_BIT values are 1 << 0 through 1 << 16, seventeen distinct bits that can be OR-ed into
	 * one mask.
	 */
	public static final int LEVEL_BIT_1 = 1;
	public static final int LEVEL_BIT_2 = 2;
	public static final int LEVEL_BIT_4 = 4;
	public static final int LEVEL_BIT_8 = 8;
	public static final int LEVEL_BIT_16 = 16;
	public static final int LEVEL_BIT_32 = 32;
	public static final int LEVEL_BIT_64 = 64;
	public static final int LEVEL_BIT_128 = 128;
	public static final int LEVEL_BIT_256 = 256;
	public static final int LEVEL_BIT_512 = 512;
	public static final int LEVEL_BIT_1024 = 1024;
	public static final int LEVEL_BIT_2048 = 2048;
	public static final int LEVEL_BIT_4096 = 4096;
	public static final int LEVEL_BIT_8192 = 8192;
	public static final int LEVEL_BIT_16384 = 16384;
	public static final int LEVEL_BIT_32768 = 32768;
	public static final int LEVEL_BIT_65536 = 65536;
	
	/**
	 * 0x011 is 17, which is LEVEL_BIT_16 | LEVEL_BIT_1.
	 */
	public static final int ALL_LEVEL_FLAGS_17 = 0x011;
	/**
	 * After the first entry, each tag is padded with spaces to eight characters so messages line
	 * up in columns. The exception is [EXCEPTION], which is eleven characters.
	 */
	private static final String[] LOG_TAGS = new String[]{"","[LOAD]  ", "[MENU]  ", "[GAME]  ", "[SOUND] ", "[LOAD2] ", "[KEY]   ", "[AI]    ", "[PAINT] ", "[AI ROU]", "[SCRIPT]", "[HANDL] ", "[OVERT] ", "[RESULT]", "[S_COL] ", "[TXT]   ", "[ACHIE] ", "[EXCEPTION]", };
	public static final int LOG_VERBOSE = 1;
	/**
	 * Not assigned in this class, so it stays null until other code sets it.
	 */
	public static String[] logBuffer;
	public GameLog()
	{
	}
	public static void logInfo(int loglevel, String message)
	{
	}
	public static void logDetail(int loglevel, String message, Object warningLevel)
	{
	}
	private static int indexOfLowestSetBit(int i)
	{
		int j = -1;
		for (i &= LEVEL_BIT_1; (i & (1 << ++j)) == 0 && j < 16;);
		return j;
	}
	public static void drawList(GraphicsWrapper g, String[] strList, int indentation, int baseY, int drawPriority)
	{
	}
}
