/*
 * Generates the packaged resource files in the output folder from a listing folder, in the order
 * main runs: config.ini and localized.ini are written with CRLF line ends, then one text table per
 * language code, then sms.ini re-encoded as UTF-16BE, then one generated placeholder per
 * sprites.txt line. The key field is the only state shared between steps; it changes only after
 * config.ini is written, so files written later through write use it. placeholder picks a
 * generator by file extension, and write, writeRaw and open do all file output.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import unnamed.GameResources;
import unnamed.Theme;
import unnamed.XorOutputStream;

/**
 * Build step: writes the packaged files under /res/ from the plain listing in src/main/res and
 * the text table from the constants holders, in the formats the game reads, XOR-encoded through the game's own XorOutputStream (sounds plain).
 * Arguments: the listing folder, the output folder.
 */
public final class ResourcePacker {
    /**
     * Root folder for every packaged name; open resolves names under it and creates any subfolders
     * they contain.
     */
    private final File out;
    /**
     * Key used by write for every file except config.ini; it keeps this starting value unless
     * config.ini has a res_key line.
     */
    private byte key = 97;

    private ResourcePacker(File out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // There is no argument check, so fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        File in = new File(args[0]);
        ResourcePacker packer = new ResourcePacker(new File(args[1]));
        // readAllLines drops line terminators and join adds CRLF only between lines, so the
        // written file never ends with a line break.
        List<String> config = Files.readAllLines(new File(in, "config.ini").toPath(), StandardCharsets.US_ASCII);
        // config.ini is always read with 97; res_key then decodes every later file
        packer.write("config.ini", String.join("\r\n", config).getBytes(StandardCharsets.US_ASCII));
        // If there are several res_key lines the last one wins; parseInt needs a decimal value and
        // the byte cast keeps its low 8 bits, e.g. 300 becomes 44.
        for (String line : config) {
            if (line.startsWith("res_key=")) {
                packer.key = (byte) Integer.parseInt(line.substring(8));
            }
        }
        List<String> localized = Files.readAllLines(new File(in, "localized.ini").toPath(), StandardCharsets.US_ASCII);
        packer.write("localized.ini", String.join("\r\n", localized).getBytes(StandardCharsets.US_ASCII));
        for (String line : localized) {
            if (line.startsWith("localized=")) {
                // Each ';'-separated code gets its own file, e.g. localized=en;de writes
                // lang_en.bin and lang_de.bin. languageTable takes no argument, so every copy has
                // the same content, and an empty list after '=' still writes lang_.bin.
                for (String code : line.substring(10).split(";")) {
                    packer.write("lang_" + code + ".bin", languageTable());
                }
            }
        }
        // sms.ini is UTF-16 with its byte order mark
        packer.write("sms.ini", ("\uFEFF" + String.join("\r\n",
                Files.readAllLines(new File(in, "sms.ini").toPath(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_16BE));
        for (String line : Files.readAllLines(new File(in, "sprites.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Lines are trimmed; blank lines and '#' lines are skipped; the rest split on
            // whitespace runs, with word 0 as the file name.
            if (!line.isEmpty() && !line.startsWith("#")) {
                packer.placeholder(line.split("\\s+"));
            }
        }
    }

    /**
     * The text table: short n, then n UTF strings; entry i is text id i. Each id shows the name
     * of its constant, the literal ids (0, 732..764) "text N".
     */
    private static byte[] languageTable() throws Exception {
        // 765 slots cover ids 0..764 set below; a constant with a larger id grows the array to id
        // + 1, so the count written is always the highest id plus one.
        String[] texts = new String[765];
        for (Class<?> holder : new Class<?>[] {Theme.class, GameResources.class}) {
            for (Field field : holder.getFields()) {
                // getFields lists only public fields, inherited ones included; getInt(null) throws
                // NullPointerException for a non-static field. When two constants share an id, the
                // later one wins (GameResources over Theme).
                if (field.getType() == int.class && Modifier.isFinal(field.getModifiers())) {
                    int id = field.getInt(null);
                    if (id >= texts.length) {
                        texts = Arrays.copyOf(texts, id + 1);
                    }
                    texts[id] = holder.getSimpleName() + "." + field.getName();
                }
            }
        }
        // These four entries and the literal ids below overwrite any constant name already at the
        // same id.
        for (int k = 1; k <= 4; k++) {
            texts[Theme.gradeTextBase + k] = "Theme.gradeTextBase+" + k;
        }
        texts[0] = "text 0";
        for (int id = 732; id <= 764; id++) {
            texts[id] = "text " + id;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // writeShort keeps only 16 bits of the count; writeUTF prefixes each string with its
        // 2-byte length, and ids with no name become empty strings.
        data.writeShort(texts.length);
        for (String text : texts) {
            data.writeUTF(text == null ? "" : text);
        }
        return bytes.toByteArray();
    }

    /**
     * Later words are parameters chosen by extension: .act takes a hex colour, .png takes WxH and
     * a hex colour, .map takes WxH and a decimal tile, and any other name is a sprite. A missing
     * word throws ArrayIndexOutOfBoundsException.
     */
    private void placeholder(String[] words) throws IOException {
        String name = words[0];
        if (name.endsWith(".wav")) {
            // Sounds go through writeRaw, which skips the XOR stream.
            writeRaw(name, silence());
        } else if (name.endsWith(".act")) {
            // 768 bytes make 256 RGB triples, all the same colour; e.g. ff8000 fills the table
            // with ff,80,00 repeated.
            byte[] table = new byte[768];
            int rgb = Integer.parseInt(words[1], 16);
            for (int i = 0; i < 768; i += 3) {
                table[i] = (byte) (rgb >> 16);
                table[i + 1] = (byte) (rgb >> 8);
                table[i + 2] = (byte) rgb;
            }
            write(name, table);
        } else if (name.endsWith(".png")) {
            String[] size = words[1].split("x");
            write(name, png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(words[2], 16)));
        } else if (name.endsWith(".map")) {
            // a room map: one byte per cell, row by row, each the tile index (TileMap.load)
            String[] size = words[1].split("x");
            byte[] cells = new byte[Integer.parseInt(size[0]) * Integer.parseInt(size[1])];
            // The decimal tile index is cut to a byte, so every cell holds the same value.
            Arrays.fill(cells, (byte) Integer.parseInt(words[2]));
            write(name, cells);
        } else {
            write(name, sprite(words));
        }
    }

    /** A .bin sprite: frames, animations and an image holding one flat box per distinct frame. */
    private byte[] sprite(String[] words) throws IOException {
        List<int[]> frames = new ArrayList<>(); // w, h, originX, originY, colour (-1 transparent)
        List<List<int[]>> anims = new ArrayList<>(); // frame, ms pairs
        boolean inAnims = false;
        // words[1] is the default frame colour (hex, or '-'); from index 2 come frame specs up to
        // a lone '|', then animation specs. A '*n' suffix repeats a spec n times, e.g.
        // 8x8:ff0000*3 adds three frames.
        for (int i = 2; i < words.length; i++) {
            String word = words[i];
            if (word.equals("|")) {
                inAnims = true;
                continue;
            }
            int times = 1;
            if (word.contains("*")) {
                times = Integer.parseInt(word.substring(word.indexOf('*') + 1));
                word = word.substring(0, word.indexOf('*'));
            }
            for (int t = 0; t < times; t++) {
                if (inAnims) {
                    anims.add(animation(word));
                } else {
                    frames.add(frame(word, words[1]));
                }
            }
        }
        // identical boxes share one place in the image
        Map<String, int[]> boxes = new LinkedHashMap<>();
        int width = 0;
        int height = 0;
        for (int[] f : frames) {
            // The key holds size and colour but not origin, so frames that differ only in origin
            // share a box. Boxes sit side by side on row 0; e.g. red 8x8, red 8x8 and blue 4x10
            // give boxes at x 0 and 8 in a 12x10 image.
            String box = f[0] + "x" + f[1] + ":" + f[4];
            if (!boxes.containsKey(box)) {
                boxes.put(box, new int[] {width, 0});
                width += f[0];
                height = Math.max(height, f[1]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(frames.size());
        for (int[] f : frames) {
            int[] at = boxes.get(f[0] + "x" + f[1] + ":" + f[4]);
            // Six shorts per frame in the order AnimatedSprite.read fills its frames array: size,
            // origin, then the box's top-left corner.
            for (int v : new int[] {f[0], f[1], f[2], f[3], at[0], at[1]}) {
                data.writeShort(v);
            }
        }
        data.writeShort(anims.size());
        for (List<int[]> anim : anims) {
            data.writeShort(anim.size());
            for (int[] step : anim) {
                data.writeShort(step[0]);
                data.writeShort(step[1]);
            }
        }
        byte[] png = new byte[0];
        // A default colour of '-' or zero total width writes no image, even for frames with their
        // own colour; the length 0 then tells the reader there is none.
        if (!words[1].equals("-") && width > 0) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int[] f : frames) {
                int[] at = boxes.get(f[0] + "x" + f[1] + ":" + f[4]);
                for (int y = 0; y < f[1]; y++) {
                    for (int x = 0; x < f[0]; x++) {
                        // Transparent frames get 0, meaning alpha 0; other colours get full alpha
                        // added.
                        image.setRGB(at[0] + x, y, f[4] == -1 ? 0 : 0xFF000000 | f[4]);
                    }
                }
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            ImageIO.write(image, "png", encoded);
            png = encoded.toByteArray();
        }
        data.writeInt(png.length);
        data.write(png);
        return bytes.toByteArray();
    }

    // WxH[c|b|l][:RRGGBB]
    private static int[] frame(String word, String colour) {
        if (word.contains(":")) {
            colour = word.substring(word.indexOf(':') + 1);
            word = word.substring(0, word.indexOf(':'));
        }
        // Only the last character is tested, so at most one anchor letter applies: c gives origin
        // (w/2, h/2), b gives (w/2, h), l gives (0, h/2), and no letter gives (0, 0). For example,
        // 10x7b gives (5, 7).
        boolean centred = word.endsWith("c");
        boolean standing = word.endsWith("b");
        boolean left = word.endsWith("l");
        String[] size = (centred || standing || left ? word.substring(0, word.length() - 1) : word).split("x");
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        return new int[] {w, h, centred || standing ? w / 2 : 0, centred || left ? h / 2 : standing ? h : 0,
            colour.equals("-") ? -1 : Integer.parseInt(colour, 16)};
    }

    // a,b-c@ms
    private static List<int[]> animation(String word) {
        // Each comma part is one frame or an inclusive range, and every step gets the same ms;
        // e.g. 0,2-4@100 gives (0,100),(2,100),(3,100),(4,100). A range written high-to-low gives
        // no steps.
        int ms = Integer.parseInt(word.substring(word.indexOf('@') + 1));
        List<int[]> steps = new ArrayList<>();
        for (String part : word.substring(0, word.indexOf('@')).split(",")) {
            String[] range = part.split("-");
            for (int f = Integer.parseInt(range[0]); f <= Integer.parseInt(range[range.length - 1]); f++) {
                steps.add(new int[] {f, ms});
            }
        }
        return steps;
    }

    /** An indexed PNG of one colour, so that a colour table can replace its palette. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] r = {(byte) (rgb >> 16), 0};
        byte[] g = {(byte) (rgb >> 8), 0};
        byte[] b = {(byte) rgb, 0};
        // A 1-bit indexed image whose palette has two entries, the colour and black. New pixels
        // are index 0, so the whole image shows the colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(image, "png", encoded);
        return encoded.toByteArray();
    }

    /** A short silent 8 kHz mono WAV. */
    private static byte[] silence() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("RIFF");
        // The RIFF size is the 36 header bytes after this field plus the data. WAV fields are
        // little-endian, hence reverseBytes around DataOutputStream's big-endian writes.
        data.writeInt(Integer.reverseBytes(36 + samples));
        data.writeBytes("WAVEfmt ");
        data.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then one channel.
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeInt(Integer.reverseBytes(8000));
        // Byte rate equals the sample rate, because each sample is one 8-bit mono byte; block
        // align is 1 and bits per sample is 8.
        data.writeInt(Integer.reverseBytes(8000));
        data.writeShort(Short.reverseBytes((short) 1));
        data.writeShort(Short.reverseBytes((short) 8));
        data.writeBytes("data");
        data.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 800 samples at 8000 Hz last 0.1 s; 128 is the midpoint of unsigned 8-bit PCM.
            data.write(128);
        }
        return bytes.toByteArray();
    }

    /** Writes a packaged file XOR-encoded; config.ini always with 97. */
    private void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (OutputStream stream = new XorOutputStream(open(name), (byte) (name.equals("config.ini") ? 97 : key))) {
            stream.write(data);
        }
    }

    private void writeRaw(String name, byte[] data) throws IOException {
        try (OutputStream stream = open(name)) {
            stream.write(data);
        }
    }

    private OutputStream open(String name) throws IOException {
        File file = new File(out, name);
        // mkdirs lets names such as a/b.bin create their folder; its result is ignored, so a
        // failure surfaces as FileNotFoundException here, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
