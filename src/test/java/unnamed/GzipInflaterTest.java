package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Pages are asked for with gzip=1; TileDownloader inflates every gzip reply through GzipInflater. */
public class GzipInflaterTest {

    private static byte[] gzip(byte[] data, final int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out) {
            {
                // def is the Deflater of DeflaterOutputStream, set here before any write. Level 0
                // gives stored blocks.
                def.setLevel(level);
            }
        };
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < 3000; i++) {
            // 3000 varied lines with multi-byte UTF-8 make the input large enough for the larger
            // block types.
            page.append("<a href='mapGoto(").append(500000 + i * 37 % 911).append(",400000,2);'>Żółć ")
                .append(i % 17).append("</a><br>\u00a6\u00a4");
        }
        byte[] big = page.toString().getBytes("UTF-8");
        byte[] small = "0\u00a6ok".getBytes("UTF-8"); // short input: one fixed-Huffman block
        int[] levels = { 0, 1, 9 };
        for (int i = 0; i < levels.length; i++) {
            assertArrayEquals("level " + levels[i], big, GzipInflater.inflate(gzip(big, levels[i])));
            assertArrayEquals("level " + levels[i], small, GzipInflater.inflate(gzip(small, levels[i])));
        }
    }

    /** A repeat of code lengths may run from the literal lengths on into the distance lengths. */
    @Test
    public void repeatAcrossLiteralAndDistanceLengths() throws IOException {
        // Stream bits are written LSB first, so BTYPE 2 (dynamic) appears as "01".
        StringBuilder bits = new StringBuilder("1" + "01"); // last block, dynamic
        // HLIT 258, HDIST 4, HCLEN 16: code length codes 18 = "0", 2 = "10", 16 = "11"
        bits.append(lsb(1, 5)).append(lsb(3, 5)).append(lsb(12, 4)).append(lsb(2, 3)).append(lsb(0, 3)).append(lsb(1, 3));
        for (int i = 0; i < 12; i++) {
            bits.append(lsb(0, 3));
        }
        bits.append(lsb(2, 3));
        // 65 zeros, 'A' and 'B' 2, 189 zeros, 256 2, then 16: 2 five times (257 and the four distances)
        bits.append("0").append(lsb(54, 7)).append("1010").append("0").append(lsb(127, 7)).append("0").append(lsb(40, 7));
        // Code 16 with extra value 2 repeats the last length 3 + 2 = 5 times, running past symbol
        // 257 into the distance lengths.
        bits.append("10").append("11").append(lsb(2, 2));
        // The four length-2 codes in symbol order are A = 00, B = 01, 256 = 10 and 257 = 11, with
        // Huffman codes written MSB first. Length 3 at distance 1 copies B three times.
        bits.append("00" + "01" + "11" + "00" + "10"); // A, B, length 3 at distance 1, end of block
        // The layout is a 10-byte header, the bits rounded up to whole bytes, and an 8-byte
        // trailer.
        byte[] gz = new byte[10 + (bits.length() + 7) / 8 + 8];
        gz[0] = 0x1f;
        gz[1] = (byte) 0x8b;
        // CM 8 is deflate. Flags 0 mean no optional header fields.
        gz[2] = 8;
        for (int i = 0; i < bits.length(); i++) {
            gz[10 + i / 8] |= (bits.charAt(i) - '0') << (i % 8);
        }
        // ISIZE is little-endian, so 5 goes in the first of the last four bytes.
        gz[gz.length - 4] = 5;
        assertArrayEquals("ABBBB".getBytes("UTF-8"), GzipInflater.inflate(gz));
    }

    /** n bits of v, least significant first, as the stream carries numbers. */
    private static String lsb(int v, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append((v >> i) & 1);
        }
        return b.toString();
    }

    @Test
    public void brokenDataIsAnIOException() throws IOException {
        byte[] data = gzip("abcabcabc".getBytes("UTF-8"), 9);
        // The header and trailer are kept, and the deflate data is replaced by 9 fewer zero bytes.
        byte[] cut = new byte[data.length - 9];
        System.arraycopy(data, 0, cut, 0, 10);
        System.arraycopy(data, data.length - 8, cut, cut.length - 8, 8);
        try {
            GzipInflater.inflate(cut);
            fail("truncated deflate data must not inflate");
        } catch (IOException expected) {
        }
        try {
            GzipInflater.inflate("plain text, not gzip".getBytes("UTF-8"));
            fail("missing gzip magic must be refused");
        } catch (IOException expected) {
        }
    }
}
