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

    @Test
    public void brokenDataIsAnIOException() throws IOException {
        byte[] data = gzip("abcabcabc".getBytes("UTF-8"), 9);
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
