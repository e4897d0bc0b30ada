/*
 * Builds the game's binary data files in memory and writes each one under OUT. Every table goes
 * through Data, a DataOutputStream over a byte buffer, so all multi-byte values are big-endian;
 * the only exception is the WAV header, whose fields are byte-reversed by hand. png and wav make
 * the raw art and sound bytes. frame and variations wrap an image in a frame entry that starts
 * with a type byte and a length, and save or raw puts the finished bytes on disk. The writers
 * share only the constants, but all of them need the directory that main creates first.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources in the layouts its loaders read
 * (GameCanvas, BitmapFont, SoundManager, GameScreen.loadLevelData, Sprite, TileMap).
 * Art is plain colour, sounds are silent. Run from the project's root:
 * java tools/DataGen.java
 */
public class DataGen {

    /**
     * raw drops the leading slash of a resource path and appends the rest, so "/lang" becomes
     * src/main/resources/lang, resolved against the working directory.
     */
    static final String OUT = "src/main/resources/";
    /**
     * The order matters: writeLang lists the codes in this order, and each code gets its own
     * message file and "/lp__" image.
     */
    static final String[] LANGS = { "en", "fr" };
    /**
     * Fixed length of every message table; indices up to 221 are addressed below, and any index at
     * or past this throws ArrayIndexOutOfBoundsException in label.
     */
    static final int MESSAGES = 222;

    public static void main(String[] args) throws IOException {
        // The boolean result of mkdirs is ignored; if the directory cannot be made, the first
        // FileOutputStream in raw throws FileNotFoundException instead.
        new File(OUT).mkdirs();
        writeLang();
        for (String lang : LANGS) {
            writeMessages(lang);
            raw("/lp__" + lang, png(40, 26, lang.equals("en") ? 0x2040c0 : 0xc02040));
        }
        writeFont();
        writeImagesSoundsLevels();
        writeSprites();
        writeMaps();
        // These images are written as bare PNG bytes, while the frame calls below add a
        // frame-entry header; each path uses the form its loader reads.
        raw("/br1", png(176, 208, 0x202020));
        raw("/br2", png(176, 208, 0x404040));
        raw("/spl", png(160, 80, 0xc08020));
        raw("/st", png(120, 30, 0x808080));
        raw("/thor", png(200, 60, 0xd0a000));
        frame("/i3", png(240, 480, 0x102040));
        frame("/i4", png(120, 40, 0xe0e0f0));
        frame("/i0", png(112, 16, 0x60a060));
        frame("/i1", png(16, 16, 0x40c040));
        frame("/i2", png(160, 120, 0x600000));
    }

    // ---- /lang: language codes, then key/value pairs until the end
    static void writeLang() throws IOException {
        // No count of key/value pairs is written, so whoever reads this file must stop at end of
        // stream.
        Data d = new Data();
        d.writeShort(LANGS.length);
        for (String lang : LANGS) {
            d.writeUTF(lang);
        }
        // the licence URL comes from the descriptor property MRC-URL (no property, no check);
        // the links point at this machine
        String[] keys = { "mrcURL", "jad:MRC-URL", "portalURL", "http://localhost/link1",
                "disneyURL", "http://localhost/link2", "rimURL", "http://localhost/info",
                "buyURL", "http://localhost/buy" };
        // keys is flat, with key and value alternating, so its length must stay even or every
        // later pair shifts by one string.
        for (String key : keys) {
            d.writeUTF(key);
        }
        for (String lang : LANGS) {
            d.writeUTF("demoURL__" + lang);
            d.writeUTF("http://localhost/demo/" + lang);
            d.writeUTF("demoMsg__" + lang);
            // The English demo message has no prefix, while other languages get theirs, e.g. "fr
            // Get the full game online.".
            d.writeUTF((lang.equals("en") ? "" : lang + " ") + "Get the full game online.");
        }
        d.save("/lang");
    }

    // ---- /l18n__xx: empty image block, then the message table
    static void writeMessages(String lang) throws IOException {
        // Every slot first gets its own index as text, so an unlabelled entry reads e.g. "15"; a
        // null slot would make writeUTF throw NullPointerException.
        String[] m = new String[MESSAGES];
        for (int i = 0; i < MESSAGES; i++) {
            m[i] = String.valueOf(i);
        }
        // label is a plain assignment, so labelling the same index again overwrites the earlier
        // text.
        label(m, 1, "Main menu");
        label(m, 2, "Play");
        label(m, 3, "Statistics");
        label(m, 4, "Get the full game");
        label(m, 5, "Link 1");
        label(m, 6, "Link 2");
        label(m, 7, "Settings");
        label(m, 8, "Help");
        label(m, 9, "Info");
        label(m, 10, "Exit");
        label(m, 11, "Achievements");
        label(m, 12, "Secrets");
        label(m, 13, "Records");
        label(m, 14, "Bonus level");
        label(m, 16, "Bonus level");
        label(m, 17, "Results");
        // Fills indices 18 to 22 with "Chapter 1" to "Chapter 5".
        for (int i = 0; i < 5; i++) {
            label(m, 18 + i, "Chapter " + (i + 1));
        }
        label(m, 23, "Finished without damage");
        label(m, 25, "Link");
        label(m, 26, "About");
        label(m, 27, "Open the link?");
        label(m, 28, "Continue");
        label(m, 29, "New game");
        label(m, 30, "Chapters");
        label(m, 32, "Tutorial");
        label(m, 33, "Resume");
        label(m, 34, "Retry");
        label(m, 36, "Quit");
        label(m, 37, "Items");
        label(m, 38, "Controls");
        label(m, 39, "Time");
        label(m, 40, "Energy used");
        label(m, 41, "Kills");
        label(m, 42, "Damage dealt");
        label(m, 43, "Damage taken");
        label(m, 44, "Deaths");
        label(m, 45, "Damage taken");
        label(m, 46, "Attacks");
        label(m, 47, "Down attacks");
        label(m, 48, "Dashes");
        label(m, 49, "Power 1 uses");
        label(m, 50, "Power 2 uses");
        label(m, 51, "Power 3 uses");
        label(m, 52, "Power 4 uses");
        label(m, 55, "Sound");
        label(m, 56, "33%");
        label(m, 57, "66%");
        label(m, 58, "100%");
        label(m, 62, "On");
        label(m, 63, "Off");
        label(m, 64, "Language");
        label(m, 65, "Reset progress");
        label(m, 66, "Back");
        label(m, 67, "Yes");
        label(m, 68, "No");
        label(m, 69, "View");
        label(m, 75, "Paused");
        label(m, 77, "Start");
        label(m, 78, "Sound on?");
        label(m, 81, "Select");
        label(m, 82, "Star");
        label(m, 83, "Left");
        label(m, 84, "Right");
        label(m, 85, "Up");
        label(m, 86, "Down");
        label(m, 87, "Up-left");
        label(m, 88, "Up-right");
        label(m, 89, "Down-left");
        label(m, 90, "Down-right");
        label(m, 91, "Attack");
        label(m, 92, "Hash");
        label(m, 93, "Press ");
        label(m, 145, "Game");
        label(m, 146, "Placeholder data");
        label(m, 147, "Version");
        label(m, 148, "Quit?");
        label(m, 149, "Game over. Continue?");
        label(m, 150, "Start a new game? Saved progress is lost.");
        label(m, 151, "Reset all progress?");
        label(m, 152, "Orientation not supported");
        label(m, 154, "Open link 1?");
        label(m, 155, "Open link 2?");
        label(m, 156, "The game will close.");
        label(m, 157, "Demo version");
        label(m, 158, "Buy the full game?");
        label(m, 159, "Level complete");
        label(m, 160, "Tutorial complete");
        label(m, 161, "Best time");
        label(m, 162, "Survive as long as you can");
        label(m, 163, "Creatures");
        label(m, 165, "Notice");
        label(m, 181, "Loading");
        // Indices 169 to 174 get the secret texts and 175 to 180 the secret names.
        for (int i = 0; i < 6; i++) {
            label(m, 169 + i, "Secret text " + (i + 1));
            label(m, 175 + i, "Secret " + (i + 1));
        }
        // There are five task templates, one for each of the five event types the arena writes in
        // writeLevels; e.g. type 2 pairs with index 189, "Defeat <N> enemies in <T> min".
        String[] tasks = { "Survive <T> min", "Defeat <N> enemies", "Defeat <N> enemies in <T> min",
                "Survive <T> min without damage", "Defeat <N> enemies without damage" };
        for (int i = 0; i < 5; i++) {
            label(m, 182 + i, "Task " + (i + 1));
            label(m, 187 + i, tasks[i]);
        }
        // Names go to 192 to 201 and texts to 202 to 211; the texts for i 6 to 9 (indices 208 to
        // 211) use the <N> template.
        for (int i = 0; i < 10; i++) {
            label(m, 192 + i, "Achievement " + (i + 1));
            label(m, 202 + i, i >= 6 ? "Use a power <N> times" : "Achievement text " + (i + 1));
        }
        // Tips fill 212 to 221; the level hints in writeLevels point at 212 plus the level kind.
        for (int i = 0; i < 10; i++) {
            label(m, 212 + i, "Tip " + (i + 1));
        }
        // The messages go into a separate buffer first so their byte size can be written in front
        // of them.
        Data messages = new Data();
        messages.writeShort(m.length);
        for (String s : m) {
            // Non-English strings get the language prefix, so index 2 becomes "fr Play".
            messages.writeUTF(lang.equals("en") ? s : lang + " " + s);
        }
        Data d = new Data();
        d.writeShort(2);
        d.writeShort(0);
        // Length prefix of the message block, taken from the finished buffer.
        d.writeShort(messages.size());
        d.write(messages.toByteArray());
        d.save("/l18n__" + lang);
    }

    static void label(String[] m, int i, String text) {
        m[i] = text;
    }

    // ---- /font: one page shared by the 7 font slots; every glyph is a box on it
    static void writeFont() throws IOException {
        // The set holds 35 characters, which makes glyphs 52 + 35 + 10 = 97 below.
        String symbols = "0123456789.,:;!?'\"-+()/%&*#<>=_[]@$";
        Data d = new Data();
        d.writeShort(7);
        // The seven font slots share one 8x12 white image: the first entry carries it and six
        // empty entries follow.
        variations(d, png(8, 12, 0xffffff), 7);
        d.writeUTF("");
        d.writeUTF("");
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(0);
        d.writeUTF(symbols);
        int glyphs = 52 + symbols.length() + 10;
        d.writeShort(1);
        d.writeByte(1);
        // Byte size of the glyph records: five bytes each, so 97 * 5 = 485; the loop must write
        // exactly five bytes per glyph or this count is wrong.
        d.writeShort(glyphs * 5);
        for (int i = 0; i < glyphs; i++) {
            // The last ten glyphs, indices 87 to 96, get 2x2 boxes; every other glyph is 6x10.
            boolean accent = i >= glyphs - 10;
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(accent ? 2 : 6);
            d.writeByte(accent ? 2 : 10);
            d.writeByte(0);
        }
        d.save("/font");
    }

    // ---- /l: image table, sound table, level table
    static void writeImagesSoundsLevels() throws IOException {
        // There are 25 image slots; a slot left null is written as a type byte and a zero length
        // with no image bytes.
        int[][] sizes = new int[25][];
        sizes[3] = new int[] { 84, 12 };
        sizes[4] = new int[] { 16, 16 };
        sizes[5] = new int[] { 16, 16 };
        sizes[6] = new int[] { 16, 8 };
        sizes[7] = new int[] { 12, 6 };
        sizes[8] = new int[] { 12, 6 };
        sizes[9] = new int[] { 12, 12 };
        sizes[11] = new int[] { 16, 8 };
        for (int slot : new int[] { 12, 13, 14, 16, 17, 19, 20, 21, 23 }) {
            sizes[slot] = new int[] { 16, 16 };
        }
        sizes[15] = new int[] { 64, 16 };
        sizes[22] = new int[] { 12, 6 };
        Data d = new Data();
        d.writeByte(25);
        for (int i = 0; i < 25; i++) {
            if (sizes[i] == null) {
                d.writeByte(0);
                d.writeShort(0);
            } else {
                d.writeByte(0);
                // The colour steps with the slot so slots look different; e.g. slot 3 gives
                // 0x3070b0 + 3 * 0x060402 = 0x427cb6, and slot 24 peaks at 0xc0d0e0, still within
                // 24 bits.
                byte[] image = png(sizes[i][0], sizes[i][1], 0x3070b0 + i * 0x060402);
                d.writeShort(image.length);
                d.write(image);
            }
        }
        // sounds 0..12: 0 and 1 are the menu and level music, the rest effects; a sound with a
        // lower priority value interrupts one with a higher value, so the music comes last
        byte[] silence = wav();
        d.writeShort(13);
        for (int id = 0; id < 13; id++) {
            d.writeByte(1);
            d.writeShort(silence.length);
            d.write(silence);
            // Music ids 0 and 1 get priority value 13, above every effect value from 2 to 12, so
            // by the rule above any effect interrupts the music.
            d.writeByte(id <= 1 ? 13 : id);
            d.writeShort(1);
            d.writeByte(id);
            d.writeShort(0);
        }
        writeLevels(d);
        d.save("/l");
    }

    static void writeLevels(Data d) throws IOException {
        d.writeShort(0);
        // two chapters of two levels; a level's kind is its map "/a<kind>"
        d.writeShort(2);
        for (int chapter = 0; chapter < 2; chapter++) {
            d.writeShort(2);
            for (int level = 0; level < 2; level++) {
                // Kinds 0 to 3 (chapter * 2 + level) select maps /a0 to /a3, which writeMaps
                // writes in its first loop.
                d.writeByte(chapter * 2 + level);
                d.writeShort(2);
                d.writeByte(1);
                d.writeInt(0x203020);
                d.writeByte(6);
                d.writeUTF("Level " + (chapter * 2 + level + 1));
            }
        }
        // one tutorial level (100) on map 4
        d.writeShort(1);
        // Kind 4 is map /a4, the tutorial map from writeMaps.
        d.writeByte(4);
        d.writeShort(1);
        d.writeByte(2);
        d.writeByte(4);
        // the arena (200) on map 5, one event of each bonus-task type: {type, N, T}
        d.writeShort(1);
        // Kind 5 is map /a5, the arena.
        d.writeByte(5);
        d.writeShort(0);
        // Each row is {type, N, T}; e.g. {2, 5, 1} asks for 5 enemies in 1 minute, using the
        // template at message 189.
        int[][] events = { { 0, 0, 0 }, { 1, 5, 0 }, { 2, 5, 1 }, { 3, 0, 0 }, { 4, 3, 0 } };
        d.writeShort(events.length);
        for (int[] e : events) {
            d.writeByte(e[0]);
            d.writeShort(2);
            d.writeByte(0);
            d.writeInt(e[1]);
            d.writeByte(1);
            d.writeInt(e[2]);
        }
        // level hints: every level needs one (GameMenuScreen.prepareLoadingText); level k shows tip k + 1
        d.writeShort(4);
        // One hint per campaign kind; kind 0 points to message 212, "Tip 1", and kind 3 to 215.
        for (int kind = 0; kind < 4; kind++) {
            d.writeShort(1);
            d.writeByte(kind);
            d.writeInt(212 + kind);
            d.writeShort(0);
        }
    }

    // ---- /spr: one art slot and one part per sprite; every sprite has the same frames, six to a
    // sequence
    static final int SPRITES = 12;
    /**
     * Number of sequences per sprite; each sequence writes six frame records of four shorts.
     */
    static final int SEQUENCES = 24;

    static void writeSprites() throws IOException {
        Data d = new Data();
        d.writeShort(SPRITES);
        d.writeShort(SPRITES);
        d.writeShort(SPRITES);
        // Each art entry also writes its image file /s<art> as a frame entry, 16 by 24, matching
        // the width and height bytes written just before it.
        for (int art = 0; art < SPRITES; art++) {
            d.writeShort(1);
            d.writeByte(art);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(16);
            d.writeByte(24);
            frame("/s" + art, png(16, 24, 0x808080 + art * 0x0a0804));
        }
        d.writeShort(SPRITES);
        for (int id = 0; id < SPRITES; id++) {
            d.writeShort(0);
            d.writeShort(0);
            // flag 8: boxes follow; the one frame has box 0 (its reach) and box 1 (its body)
            d.writeLong(8);
            d.writeShort(1);
            d.writeShort(1);
            d.write(new byte[] { 0x0c, -8, -24, 8, 0, -8, -24, 0, (byte) id });
            d.writeShort(SEQUENCES);
            // sequences 0 and 1 (standing, walking) loop; the others play once
            for (int seq = 0; seq < SEQUENCES; seq++) {
                d.writeShort(6);
                d.writeByte(0);
                // The loop flag byte is 0 for sequences 0 and 1 and 1 for all the others.
                d.writeByte(seq <= 1 ? 0 : 1);
                d.writeByte(0);
                for (int f = 0; f < 6; f++) {
                    d.writeShort(1);
                    d.writeShort(0);
                    d.writeShort(0);
                    d.writeShort(0);
                }
            }
            d.writeShort(0);
            d.write(new byte[] { 0, -20, 48, 0, -8, -24, 8, 0 });
        }
        d.save("/spr");
    }

    // ---- /a<n>: the maps; /ts0: their tile set (floor, wall)
    static final int COLS = 60, ROWS = 40, TILE = 16;
    /**
     * Sprite numbers used in the actors' second field; all are below SPRITES (12), so each names a
     * sprite that writeSprites writes.
     */
    static final int PLAYER = 5, NPC = 10, MELEE = 2, SHOOTER = 3, ITEM = 4;
    // script opcodes (ActorController.runScript)
    static final int KD = 3, SKE = 5, TO = 7, JU = 8, SS = 16, ES = 17, RP = 20, CTO = 37, SF = 41;

    static void writeMaps() throws IOException {
        // The tile image is two tiles side by side, floor on the left and wall on the right,
        // matching the cell values 1 and 2 that writeMap writes.
        BufferedImage tiles = new BufferedImage(2 * TILE, TILE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < 2 * TILE; x++) {
                tiles.setRGB(x, y, x < TILE ? 0x506050 : 0x805030);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tiles, "png", out);
        raw("/ts0", out.toByteArray());

        // campaign levels 0..3: the player, a character who speaks, a walker, a shooter,
        // the three pickups, and a trigger at the east end that ends the level (level 3 ends
        // the game with 99); level 1 has a boss. The start script locks power 3, speaks,
        // moves the camera to the speaker and back, then shows a dialog until 5 is pressed.
        for (int level = 0; level < 4; level++) {
            // In the last row, level 1 uses kind 13 (the boss), while the other levels use kind 1.
            int[][] actors = {
                    { 1, PLAYER, 200, 320, 0 }, { 0, NPC, 480, 300, 0 }, { 2, MELEE, 100, 560, 1 },
                    { 2, SHOOTER, 700, 120, 3 }, { 5, ITEM, 200, 240, 0 }, { 5, ITEM, 240, 240, 1 },
                    { 5, ITEM, 280, 240, 2 }, { 2, MELEE, 60, 600, level == 1 ? 13 : 1 } };
            short[][] scripts = {
                    { 1, SF, 0, 0x100, CTO, 0, 1, 7, 120, SS, 0, 1, 100, SKE, 0, 20, ES, 1, 100,
                            KD, 1, 6, 146, 1 },
                    { 1, RP, 0, 0, TO, 0, (short) (level == 3 ? 99 : level + 1), 0 } };
            writeMap(level, actors, scripts);
        }
        // the tutorial (level 100) leads to level 0
        writeMap(4, new int[][] { { 1, PLAYER, 200, 320, 0 }, { 2, MELEE, 600, 320, 1 } },
                new short[][] { { 1, KD, 1, 6, 146, 1 }, { 1, RP, 0, 0, TO, 0, 0, 0 } });
        // the arena (level 200): a wave starts every 140 frames
        writeMap(5, new int[][] { { 1, PLAYER, 200, 320, 0 }, { 2, MELEE, 500, 320, 1 },
                { 2, SHOOTER, 600, 260, 3 }, { 2, MELEE, 700, 380, 1 } },
                new short[][] { { 0, SKE, 0, 140, JU, 0, 1 }, { 1, CTO, 0, 1, 0, 0 },
                        { 1, RP, 0, 0 } });
    }

    /** actors: {category, sprite, x, y, kind}; script 0 starts with the level, 1 is the exit. */
    static void writeMap(int n, int[][] actors, short[][] scripts) throws IOException {
        Data d = new Data();
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(TILE);
        d.writeShort(COLS);
        d.writeShort(ROWS);
        // Cells are written row by row, 60 * 40 = 2400 bytes; walls are the border plus column 20
        // in rows 10 to 15.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                boolean wall = row == 0 || col == 0 || row == ROWS - 1 || col == COLS - 1
                        || (col == 20 && row >= 10 && row < 16);
                d.writeByte(wall ? 2 : 1);
            }
        }
        d.writeByte(2);
        writeUInt24(d, 0);
        // Through writeUInt24 this becomes the bytes 01 00 01.
        writeUInt24(d, 0x010000 | 1);
        // objects: start script 0; one trigger (cells 56..57, 15..24) running script 1
        d.writeShort(0);
        d.writeShort(1);
        // The trigger's corner is cell (56, 15); with the size bytes 2 and 10 that follow, it
        // covers columns 56 to 57 and rows 15 to 24.
        d.writeShort(56);
        d.writeShort(15);
        d.writeByte(2);
        d.writeByte(10);
        d.writeInt(1 << 8);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(actors.length);
        // Each actor record is 16 bytes: two bytes, two shorts, five bytes, two shorts and the
        // kind byte.
        for (int[] a : actors) {
            d.writeByte(a[0]);
            d.writeByte(a[1]);
            d.writeShort(a[2]);
            d.writeShort(a[3]);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            // writeByte keeps the low eight bits, so -1 is stored as 0xff.
            d.writeByte(-1);
            // enemies start in state 3, the fight
            d.writeByte(a[0] == 2 ? 3 : 0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(a[4]);
        }
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(scripts.length);
        for (short[] script : scripts) {
            // Each script is prefixed by its length in bytes, two per value; e.g. the tutorial
            // start script of 6 values gives 12.
            d.writeShort(2 * script.length);
            for (short v : script) {
                d.writeShort(v);
            }
        }
        d.writeShort(0);
        d.save("/a" + n);
    }

    /**
     * Writes a 3-byte big-endian value: the high byte first, then writeShort stores the low 16
     * bits, so bits above 23 are lost.
     */
    static void writeUInt24(Data d, int v) throws IOException {
        d.writeByte(v >> 16);
        d.writeShort(v);
    }

    // ---- helpers

    static byte[] png(int w, int h, int rgb) throws IOException {
        // Every pixel gets the same colour, so the PNG is a single solid block of w by h pixels.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A silent 8-bit mono WAV of half a second. */
    static byte[] wav() throws IOException {
        // 4000 one-byte samples at 8000 Hz last half a second; the RIFF size field is 36 + 4000 =
        // 4036.
        int samples = 4000;
        Data d = new Data();
        d.write("RIFF".getBytes());
        // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream
        // writes it big-endian.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.write("WAVEfmt ".getBytes());
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        // Byte rate = 8000 samples a second * 1 channel * 1 byte.
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.write("data".getBytes());
        d.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // In 8-bit unsigned PCM, 128 is the midpoint, so every sample is silence.
            d.writeByte(128);
        }
        return d.toByteArray();
    }

    /** A frame entry (MathUtil.loadFrame) holding one image. */
    static void frame(String path, byte[] image) throws IOException {
        Data d = new Data();
        // Type byte 0 marks an entry holding a single image.
        d.writeByte(0);
        d.writeShort(image.length);
        d.write(image);
        d.save(path);
    }

    /** A frame entry whose image fills count slots, all alike. */
    static void variations(Data d, byte[] image, int count) throws IOException {
        // Type 2 entry: the image, then count, then count - 1 empty entries of a zero byte and a
        // zero short, so for 7 slots there are six.
        d.writeByte(2);
        d.writeShort(image.length);
        d.write(image);
        d.writeShort(count);
        for (int i = 1; i < count; i++) {
            d.writeByte(0);
            d.writeShort(0);
        }
    }

    static void raw(String path, byte[] bytes) throws IOException {
        // try-with-resources closes the file even if write throws; an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(OUT + path.substring(1))) {
            out.write(bytes);
        }
    }

    /**
     * Buffers every write in memory until save or toByteArray is called; save does not clear the
     * buffer.
     */
    static final class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            // out is the protected field of FilterOutputStream holding the stream passed to super,
            // so the cast always succeeds here.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void save(String path) throws IOException {
            raw(path, toByteArray());
        }
    }
}
