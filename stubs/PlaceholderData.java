// Generator of the game's placeholder data: blank one-colour rectangles in the sprite files'
// own format, no art. Writes src/main/resources/rs, /Ray, /Jer, /RVD and stubs/server/Test.
// Run from the repository's root: java stubs/PlaceholderData.java
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PlaceholderData {
    // Lengths of Fighter's 34 frame tables, in the order SpriteCache.loadFile reads them.
    static final int[] TABLES = {5, 3, 3, 4, 4, 5, 4, 4, 4, 7, 6, 2, 2, 4, 3, 3, 3, 4, 4, 4, 5, 4, 7, 7, 8, 4, 8, 9, 9, 4, 4, 7, 7, 13};
    // Frame kind of each table: 0 stand, 1 walk, 2 attack, 3 hurt, 4 lying, 5 lifted, 6 block.
    static final int[] KINDS = {1, 6, 2, 2, 2, 3, 2, 3, 2, 0, 4, 0, 4, 2, 1, 1, 1, 4, 2, 2, 3, 3, 2, 5, 2, 2, 5, 2, 5, 2, 5, 2, 5, 0};
    // Image size per frame kind; frames 10k..10k+9 show image k.
    static final int[][] POSES = {{20, 40}, {22, 40}, {30, 38}, {20, 38}, {40, 12}, {36, 16}, {18, 40}};

    public static void main(String[] args) throws IOException {
        int[][] rs = {{52, 36}, {52, 36}, {52, 36}, {52, 36}, {75, 25}, {60, 72}, {25, 100}, {118, 11},
            {24, 6}, {16, 5}, {24, 10}, {40, 20}, {100, 18}, {32, 57}, {32, 57}, {35, 79}, {21, 8}, {13, 11},
            {21, 4}, {12, 24}};
        int[] rsColours = {1, 2, 3, 4, 5, 6, 7, 5, 7, 7, 3, 3, 1, 6, 4, 7, 2, 2, 7, 1};
        int[] palette = {0x000000, 0xC03030, 0x3060C0, 0xD0A020, 0x30A050, 0x808080, 0x505050, 0x202020};
        write("src/main/resources/rs", bank(palette, rs, rsColours));
        String[] names = {"src/main/resources/Ray", "src/main/resources/Jer", "stubs/server/Test", "src/main/resources/RVD"};
        for (int f = 0; f < 4; f++) {
            // Each superstar's poses in shades of its own colour.
            int base = palette[f + 1];
            int[] shades = new int[8];
            int[] colours = new int[POSES.length];
            for (int k = 0; k < POSES.length; k++) {
                int scale = 100 - 10 * k;
                shades[k + 1] = ((base >> 16 & 255) * scale / 100) << 16 | ((base >> 8 & 255) * scale / 100) << 8 | (base & 255) * scale / 100;
                colours[k] = k + 1;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            byte[] frameImages = new byte[70];
            byte[] frameOffsets = new byte[70];
            for (int frame = 0; frame < 70; frame++) {
                frameImages[frame] = (byte) (frame / 10);
                frameOffsets[frame] = (byte) (-POSES[frame / 10][0] / 2);
            }
            data.write(frameImages);
            data.write(frameOffsets);
            data.write(bank(shades, POSES, colours));
            for (int t = 0; t < TABLES.length; t++) {
                byte[] table = new byte[TABLES[t]];
                table[0] = (byte) (TABLES[t] - 1);
                // Distinct frames within a table, from its kind's ten and on into the next kind's.
                for (int step = 1; step < table.length; step++) {
                    table[step] = (byte) ((10 * KINDS[t] + step) % 70);
                }
                data.write(table);
            }
            write(names[f], out.toByteArray());
        }
    }

    /** A bank as SpriteCache reads it: count, PLTE chunk, frame table, then the pixel bytes. */
    static byte[] bank(int[] palette, int[][] sizes, int[] colours) throws IOException {
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        for (int rgb : palette) {
            plte.write(rgb >> 16);
            plte.write(rgb >> 8);
            plte.write(rgb);
        }
        byte[] plteChunk = chunk("PLTE", plte.toByteArray());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(sizes.length);
        data.writeShort(plteChunk.length);
        data.write(plteChunk);
        for (int i = 0; i < sizes.length; i++) {
            int w = sizes[i][0];
            int h = sizes[i][1];
            byte[] ihdr = chunk("IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                for (int x = 1; x <= w; x++) {
                    raw[y * (w + 1) + x] = (byte) colours[i];
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            byte[] buffer = new byte[raw.length + 64];
            int n = deflater.deflate(buffer);
            byte[] idat = new byte[n];
            System.arraycopy(buffer, 0, idat, 0, n);
            byte[] idatChunk = chunk("IDAT", idat);
            int start = pixels.size();
            // The IHDR CRC, then the IDAT data and its CRC; buildImage adds the rest.
            pixels.write(ihdr, ihdr.length - 4, 4);
            pixels.write(idatChunk, 8, idatChunk.length - 8);
            data.writeShort(w);
            data.writeShort(h);
            data.writeShort(start);
            data.writeShort(pixels.size() - start);
        }
        data.write(pixels.toByteArray());
        return out.toByteArray();
    }

    static byte[] chunk(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        data.writeInt((int) crc.getValue());
        return out.toByteArray();
    }

    static void write(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }
}
