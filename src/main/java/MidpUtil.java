import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Exposes MIDP APIs to the platform-independent code.
 * 
 * Memory - freeMemory() - gc()
 * 
 * Noise and vibration - beep() - alert(String) - vibrate(int) - pause(int)
 * 
 * Time - getTimeMillis()
 * 
 * Memory copying - arraycopy()
 * 
 * Locale - getLocale()
 * 
 * Properties - getAppProperty2(String) - getMidletVersion()
 * 
 * Internet access - isSupported() - openUrlAndExit(String)
 * 
 * Data access - openDataStream(String) - openResource(String) -
 * readRecord(int index) - writeRecord(int index, byte[] buffer, int count) -
 * deleteRecord(int index)
 * 
 * Audio - createPlayer(int type, byte[] data) - createPlayer(int type, String
 * data)
 *
 * Graphics - getGraphics() - loadImage(int type, String filename) -
 * createBlankImage(int width, int height) - copyImage(ImageWrapper image, int
 * type) - imageFromBytes(int type, byte[] buffer, int offset, int length) -
 * createRgbImage(int[] rgb, int width, int height, boolean alpha)
 * 
 * Font / text metrics - getFontHeight(int type) - getFontBaseline(int type) -
 * getFontDescent(int type) - getStringWidth(int type, String s) -
 * getCharsWidth(int type, char[] data, int offset, int length)
 * 
 * Painting - repaintAndWait()
 * 
 * Debugging (currently unused) - logError(String message, Throwable throwable) -
 * logEvent(String category, String value) - check(boolean,
 * String) - assertTrue(boolean) - assertFalse(boolean) - assertMessage(boolean,
 * String)
 */
public class MidpUtil {

	/**
	 * Whether to do runtime assertions.
	 */
	public static final boolean ASSERTIONS_ENABLED = false;

	/**
	 * Whether to write debugging logs.
	 */
	public static final boolean DEBUG_LOG_ENABLED = false;

	/**
	 * Whether to write error logs.
	 */
	public static final boolean ERROR_LOG_ENABLED = false;

	public static final int MODE_NONE = 0;
	public static final int MODE_ACTIVE = 1;

	public static final int ALIGN_START = 0;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_MIDDLE = 1;
	public static final int LEVEL_FIVE = 5;
	public static final int LEVEL_THREE = 3;
	public static final int LEVEL_SIX = 6;
	public static final int INDEX_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;
	public static final int INDEX_4 = 4;
	public static final int INDEX_5 = 5;

	/** MIDI note played by beep(). */
	private static final int TONE_NOTE_A4 = 69;

	// Key codes
	public static final int KEY_NUM0 = 1;
	public static final int KEY_NUM1 = 2;
	public static final int KEY_NUM2 = 3;
	public static final int KEY_NUM3 = 4;
	public static final int KEY_NUM4 = 5;
	public static final int KEY_NUM5 = 6;
	public static final int KEY_NUM6 = 7;
	public static final int KEY_NUM7 = 8;
	public static final int KEY_NUM8 = 9;
	public static final int KEY_NUM9 = 10;
	public static final int KEY_STAR = 11;
	public static final int KEY_POUND = 12;
	public static final int KEY_ACTION_A = 13;
	public static final int KEY_ACTION_B = 14;
	public static final int KEY_ACTION_C = 15;
	public static final int KEY_ACTION_D = 16;
	public static final int KEY_UP_ARROW = 17;
	public static final int KEY_DOWN_ARROW = 18;
	public static final int KEY_LEFT_ARROW = 19;
	public static final int KEY_RIGHT_ARROW = 20;

	/** Index into fonts. */
	public static final int FONT_SMALL_PLAIN = 0;
	/** Index into fonts. */
	public static final int FONT_SMALL_BOLD = 1;

	/** Index into fonts. */
	public static final int FONT_MEDIUM_PLAIN = 2;
	/** Index into fonts. */
	public static final int FONT_MEDIUM_BOLD = 3;

	/** Index into fonts. */
	public static final int FONT_LARGE_PLAIN = 4;
	/** Index into fonts. */
	public static final int FONT_LARGE_BOLD = 5;

	/**
	 * MIDP-specific versions of data objects that are accessible to this class
	 * but not to the caller.
	 */
	static Graphics graphics;
	/**
	 * This one shared instance is what getGraphics() always returns.
	 */
	static final GraphicsWrapper graphicsWrapper = new GraphicsWrapper();
	static Font[] fonts;

	static final String RECORD_PREFIX = "RMS";

	/**
	 * This must run before any font-metric method. Until then fonts is null, and those methods
	 * throw NullPointerException. The six slots are indexed by the FONT_* constants 0 to 5.
	 */
	static void init() {
		fonts = new Font[6];
		fonts[FONT_SMALL_PLAIN] = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[FONT_SMALL_BOLD] = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[FONT_MEDIUM_PLAIN] = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[FONT_MEDIUM_BOLD] = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fonts[FONT_LARGE_PLAIN] = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fonts[FONT_LARGE_BOLD] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
	}

	/**
	 * Exit the app.
	 */
	public static void exit() {
		// Exit goes through the canvas's stop(); MIDlet destruction is not called here.
		GameCanvas2.instance.stop();
	}

	/**
	 * Perform a garbage collection.
	 */
	public static void gc() {
		System.gc();
	}

	public int freeMemory() {
		// Runtime.freeMemory() returns a long, and it is narrowed to int here. Unlike the other
		// helpers, this is an instance method.
		return (int) Runtime.getRuntime().freeMemory();
	}

	/**
	 * Play a short beep.
	 */
	public static void beep() {
		// playTone() may throw; failures are ignored.
		try {
			// This plays MIDI note 69 for 500 ms at volume 100, the top of the MIDP volume range.
			Manager.playTone(TONE_NOTE_A4, 500, 100);
		} catch (Exception exception) {
		}
	}

	/**
	 * Pop up an alert window, wait for it to be dismissed, then return to the
	 * canvas.
	 */
	public static void alert(String message) {
		Alert alert = new Alert(message);
		alert.setType(AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// Only this listener reacts to the alert's commands. Because the timeout is FOREVER, the
		// alert stays up until a command is chosen.
		alert.setCommandListener(new DisplayRestorer());
		Display display = PlatformMIDlet.display;
		display.setCurrent(alert);
		// wait for the canvas to get focus back
		try {
			// The loop sleeps at least once, then polls every second until the canvas is current
			// again. If the canvas never returns, this call blocks indefinitely. An interrupt or
			// other exception ends the wait early without notice.
			do {
				Thread.sleep(1000);
			} while (display.getCurrent() != PlatformMIDlet.canvas);
		} catch (Exception exception) {
			// do nothing
		}
	}

	/**
	 * Use the device's vibrator (if it has one).
	 * 
	 * @param millis
	 *            number of milliseconds
	 */
	public static void vibrate(int millis) {
		PlatformMIDlet.display.vibrate(millis);
		return;
	}

	/**
	 * Pause for the given number of milliseconds, or just yield to other
	 * threads if given a non-positive value.
	 * 
	 * @param millis
	 *            number of milliseconds
	 */
	public static void pause(int millis) {
		// Zero and negative values only yield the thread and never sleep.
		if (millis <= 0) {
			Thread.yield();
		} else {
			try {
				// An interrupt ends the sleep early without notice, so the actual pause may be
				// shorter than millis.
				Thread.sleep(millis);
			} catch (InterruptedException exception) {
				// do nothing
			}
		}
	}

	/**
	 * Get a time stamp in milliseconds.
	 * 
	 * @return current time stamp
	 */
	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Copy elements from one array to another by System.arraycopy().
	 * 
	 * @param src
	 *            source array
	 * @param srcIndex
	 *            source index
	 * @param dest
	 *            destination array
	 * @param destIndex
	 *            destination index
	 * @param length
	 *            number of array elements to copy
	 */
	public static void arraycopy(Object src, int srcIndex, Object dest,
			int destIndex, int length) {
		System.arraycopy(src, srcIndex, dest, destIndex, length);
	}

	/**
	 * Return the locale code.
	 */
	public static String getLocale() {
		// The result can be null on devices that don't define this system property.
		return System.getProperty("microedition.locale");
	}

	/**
	 * Get a MIDlet application property as a string.
	 * 
	 * @param property
	 *            a string key value
	 * @return the property value
	 */
	public static String getAppProperty2(String property) {
		// A property that isn't defined in the descriptor or manifest yields null.
		return ((MIDlet) PlatformMIDlet.midlet).getAppProperty(property);
	}

	/**
	 * Get the MIDlet-Version application property.
	 * 
	 * @return MIDlet-Version property value
	 */
	public static String getMidletVersion() {
		return getAppProperty2("MIDlet-Version");
	}

	/**
	 * Checks whether the device should be displaying HTTP buttons; always
	 * false.
	 * 
	 * @return whether the device should be displaying its HTTP buttons
	 */
	public static boolean isSupported() {
		return false;
	}

	/**
	 * Resolve a color value for this device; the value is returned unchanged.
	 * 
	 * @param color
	 *            a packed RGB value
	 * @return the packed RGB value used on the device
	 */
	public static int resolveColor(int color) {
		return color;
	}

	/**
	 * Write an event to the log. Currently does nothing.
	 * 
	 * @param category
	 *            category string
	 * @param value
	 *            value to log
	 */
	public static void logEvent(String category, String value) {
	}

	public static void openUrlAndExit(String url) {
		// Audio is stopped before control is handed to the platform. The app is destroyed even if
		// the platform request throws.
		Player2.stopAll();

		try {
			PlatformMIDlet.midlet.platformRequest(url);
		} catch (Exception e) {
		}

		// This 300 ms pause sits between the platform request and destroyApp(true).
		// destroyApp(true) is unconditional, so the app always exits here.
		MidpUtil.pause(300);
		PlatformMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Open the given URL for data input.
	 * 
	 * @param url
	 *            URI string
	 * @return data reader; its stream is null if the URL could not be opened
	 */
	public static DataReader openDataStream(String url) {
		DataInputStream input = null;
		try {
			// Any failure in opening the connection leaves input null. The caller then gets a
			// DataReader around a null stream rather than an exception.
			input = ((ContentConnection) Connector.open(url))
					.openDataInputStream();
		} catch (Exception exception) {
		}

		return new DataReader(input);
	}

	/**
	 * Unlike openDataStream, a missing resource returns null instead of a reader.
	 */
	public static DataReader openResource(String res) {
		Class midletClass = PlatformMIDlet.midlet.getClass();
		InputStream input = midletClass.getResourceAsStream(res);
		// getResourceAsStream yields null for a missing resource, so null here means the file is
		// absent.
		if (input == null)
			return null;
		return new DataReader(new DataInputStream(input));
	}

	/**
	 * Read the first record of the record store for the given index.
	 * 
	 * @param index
	 *            record store index
	 * @return record data, or null if missing
	 */
	public static byte[] readRecord(int index) {
		// The store name is RECORD_PREFIX followed by the decimal index. For example, index 3 uses
		// store "RMS3", and only its first record is read.
		return readStoreRecord(RECORD_PREFIX + index, 0);
	}

	/**
	 * Write data as the first record of the record store for the given index.
	 * 
	 * @param index
	 *            record store index
	 * @param data
	 *            source buffer
	 * @param length
	 *            number of valid bytes in buffer array
	 */
	public static void writeRecord(int index, byte[] data, int length) {
		try {
			writeStoreRecord(RECORD_PREFIX + index, 0, data, length);
		} catch (Exception e) {
		}
	}

	/**
	 * Remove the record store for the given index.
	 */
	public static void deleteRecord(int index) {
		// This removes the whole store, not only the first record. A store that doesn't exist is
		// ignored.
		deleteRecordStore(RECORD_PREFIX + index);
	}

	/**
	 * Remove a record store.
	 * 
	 * @param name
	 *            name of record store
	 */
	private static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Read a record from the named record store.
	 * 
	 * @param name
	 *            name of record store
	 * @param index
	 *            index into record store
	 * @return record data, or null if missing
	 */
	private static byte[] readStoreRecord(String name, int index) {
		RecordStore record = null;
		try {
			// Passing false means a store that doesn't exist throws instead of being created. The
			// catch below turns that into a null result.
			record = RecordStore.openRecordStore(name, false);
			// RMS record IDs start at 1, so slot index maps to record ID 1 + index. This assumes
			// the IDs in the store are contiguous from 1. A store with fewer records than the slot
			// needs reads as missing and returns null.
			if (record.getNumRecords() < 1 + index) {
				return null;
			} else {
				return record.getRecord(1 + index);
			}
		} catch (Exception exception) {

			return null;
		} finally {

			// The store is closed on every path, including the early null return. Each open must
			// be matched by a close for the store to be released.
			if (record != null) {
				try {
					record.closeRecordStore();
				} catch (RecordStoreException exception) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Write a record to the named record store, padding missing records before
	 * it with one-byte records.
	 * 
	 * @param name
	 *            name of record store
	 * @param index
	 *            index into record store
	 * @param data
	 *            source array
	 * @param length
	 *            number of octets to write
	 */
	private static void writeStoreRecord(String name, int index, byte[] data,
			int length) {
		RecordStore record = null;
		try {
			// Passing true creates the store on first write. Any failure while writing is
			// swallowed, so the caller cannot tell whether the data was stored.
			record = RecordStore.openRecordStore(name, true);
			if (record.getNumRecords() < index + 1) {
				// The padding count equals index minus the current record count. For example,
				// index 2 in an empty store adds two one-byte padding records and then the data as
				// record ID 3. Each padding record copies the first byte of data, so data needs at
				// least one byte whenever padding happens.
				int missing = index + 1 - record.getNumRecords() - 1;
				for (int i = 0; i < missing; ++i) {
					record.addRecord(data, 0, 1);
				}
				record.addRecord(data, 0, length);
			} else {
				// An existing slot is overwritten in place, so the record count stays the same.
				record.setRecord(1 + index, data, 0, length);
			}
		} catch (Exception exception) {
		} finally {
			if (record != null) {
				try {
					record.closeRecordStore();
				} catch (RecordStoreException exception) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Create an audio object from a byte array.
	 * 
	 * @param type
	 *            audio type, 0 to 5
	 * @param data
	 *            audio data
	 */
	public static Player2 createPlayer(int type, byte[] data) {
		// check() does nothing, so an out-of-range type is not rejected here.
		assertTrue(type >= 0 && type <= 5);
		return new AudioPlayer(type, data);
	}

	/**
	 * Create an audio object from a string.
	 * 
	 * @param type
	 *            type of audio, 0 to 5
	 * @param data
	 *            audio data
	 */
	public static Player2 createPlayer(int type, String data) {
		assertTrue(type >= 0 && type <= 5);
		return new AudioPlayer(type, data);
	}

	/**
	 * Access the current graphics settings.
	 */
	public static GraphicsWrapper getGraphics() {
		return graphicsWrapper;
	}

	/**
	 * Get the current display width.
	 * 
	 * @return width in pixels
	 */
	public static int getDisplayWidth() {
		return GameCanvas2.width;
	}

	/**
	 * Get the current display height.
	 * 
	 * @return height in pixels
	 */
	public static int getDisplayHeight() {
		return GameCanvas2.height;
	}

	/**
	 * Create an image from an array of encoded image bytes.
	 * 
	 * @param type
	 *            image type; unused
	 * @param data
	 *            encoded image data
	 * @param offset
	 *            offset into the array
	 * @param length
	 *            number of bytes
	 */
	public static ImageWrapper imageFromBytes(int type, byte[] data,
			int offset, int length) {
		// Only length bytes from offset are decoded. The type argument is ignored, and the format
		// is taken from the data itself.
		return new ImageWrapper(Image.createImage(data, offset, length));
	}

	/**
	 * Load an ImageWrapper from a resource file name.
	 * 
	 * @param type
	 *            image type; unused
	 * @param filename
	 *            image file name
	 * @return the given image; otherwise, null
	 */
	public static ImageWrapper loadImage(int type, String filename) {
		Image image = getResourceImage(filename);
		return image == null ? null : new ImageWrapper(image);
	}

	/**
	 * Get the given resource image from file.
	 * 
	 * @param filename
	 *            image file name
	 * @return the given image; otherwise, null
	 */
	private static Image getResourceImage(String filename) {
		Class midletClass = PlatformMIDlet.midlet.getClass();
		InputStream input = midletClass.getResourceAsStream(filename);

		if (input == null)
			return null;
		return loadImageStream(input);
	}

	/**
	 * Load the image from an opened image stream and close the stream.
	 * 
	 * @param input
	 *            image input stream
	 */
	private static Image loadImageStream(InputStream input) {
		try {
			// Decoding failures return null. In both cases the finally block closes the stream.
			Image image = Image.createImage(input);
			// short pause after decoding
			pause(50);
			return image;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				input.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Create a horizontally mirrored copy of a game image.
	 * 
	 * @param original
	 *            original image
	 * @param key
	 *            unused
	 * @return the mirrored image
	 */
	public static ImageWrapper copyImage(ImageWrapper original, int key) {
		// TRANS_MIRROR flips the whole image left to right. The key argument has no effect on the
		// result.
		return new ImageWrapper(Image.createImage(original.image, 0, 0,
				original.getWidth(), original.getHeight(),
				javax.microedition.lcdui.game.Sprite.TRANS_MIRROR));
	}

	/**
	 * Create a new mutable image and mark its graphics as available.
	 * 
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @return the new image
	 */
	public static ImageWrapper createBlankImage(int width, int height) {
		// Image.createImage(width, height) returns a mutable image, which is the only kind that
		// allows getGraphics(). The images from the other factories here are left without the
		// hasGraphics flag.
		ImageWrapper image = new ImageWrapper(Image.createImage(width, height));
		image.hasGraphics = true;
		return image;
	}
	
	public static ImageWrapper createRgbImage(int[] rgb, int width, int height, boolean alpha) {
		// Pixels are packed ARGB when alpha is true. When alpha is false, the top byte is ignored
		// and the image is fully opaque.
		return new ImageWrapper(Image.createRGBImage(rgb, width, height, alpha));
	}

	/** Paint one frame and wait until it is on the screen. */
	public static void repaintAndWait() {
		GameCanvas2.repaintAndWait();
	}

	/**
	 * Get the height of a system font in the given font-type.
	 * 
	 * @param type
	 *            font index, like FONT_SMALL_PLAIN
	 * @return the height of the font, measured in pixels
	 */
	public static int getFontHeight(int type) {
		// The type must be a FONT_* index from 0 to 5; other values throw
		// ArrayIndexOutOfBoundsException.
		return fonts[type].getHeight();
	}

	/**
	 * Get the font baseline for a system font in the given font-type.
	 * 
	 * @param type
	 *            font index, like FONT_SMALL_PLAIN
	 * @return the baseline, measured in pixels from the top of the font
	 */
	public static int getFontBaseline(int type) {
		return fonts[type].getBaselinePosition();
	}

	/**
	 * Get the font descent for a system font in the given font-type.
	 * 
	 * @param type
	 *            font index, like FONT_SMALL_PLAIN
	 * @return the distance in pixels from the baseline to the bottom of the font
	 */
	public static int getFontDescent(int type) {
		Font font = fonts[type];
		// Descent is height minus baseline. For example, a height of 16 and a baseline of 13 give
		// a descent of 3.
		return font.getHeight() - font.getBaselinePosition();
	}

	/**
	 * Measure the width of a string using the indicated system font.
	 * 
	 * @param type
	 *            font index, like FONT_SMALL_PLAIN
	 * @param string
	 *            text to measure
	 * @return width of string in pixels
	 */
	public static int getStringWidth(int type, String string) {
		return fonts[type].stringWidth(string);
	}

	public static int getCharsWidth(int type, char[] field, int start, int count) {
		// This measures count characters of field starting at start, using the font chosen by
		// type.
		return fonts[type].charsWidth(field, start, count);
	}

	public static void incrementCounter(String name) {
		// The name is ignored; every call increments the same single counter.
		++counter;
	}

	static private int counter = 0;

	/**
	 * Log an error. Currently does nothing.
	 * 
	 * @param message
	 *            error message.
	 * @param throwable
	 *            a throwable that may or may not have been thrown.
	 */
	static void logError(String message, Throwable throwable) {
	}

	/**
	 * Check an assertion. Currently does nothing.
	 * 
	 * @param condition
	 *            a predicate that must be true for the game to continue.
	 * @param message
	 *            a brief text description of the assertion.
	 */
	public static void check(boolean condition, String message) {
	}

	/**
	 * Define an assertion that fails if it evaluates to false.
	 * 
	 * @param condition
	 *            a predicate that must be true for the game to continue.
	 */
	public static void assertTrue(boolean condition) {
		check(condition, null);
	}

	/**
	 * Define an assertion that fails if it evaluates to true. This calls
	 * check().
	 * 
	 * @param condition
	 *            a predicate that must be false for the game to continue.
	 */
	public static void assertFalse(boolean condition) {
		// This passes the negated condition, so it holds only when condition is false.
		check(!condition, null);
	}

	/**
	 * Define an assertion with a failure message that fails if it evaluates to
	 * true.
	 * 
	 * @param condition
	 *            a predicate that must be false for the game to continue.
	 * @param message
	 *            a brief text description of the assertion.
	 */
	public static void assertMessage(boolean condition, String message) {
		// As with assertFalse, the condition is negated, so a true value is treated as the failure
		// case.
		check(!condition, message);
	}
}
