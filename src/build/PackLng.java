import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs the language source (src/main/lng/pl.txt) into the %LNG file unnamed.LanguageFile reads.
 * Usage: java src/build/PackLng.java <source.txt> <out.lng>
 *
 * Output: short 1, UTF "%LNG", short 1, UTF language code, UTF language name, short 0, short N (entries),
 * byte R (templates), N shorts (offsets), then the UTF-8 bytes of all entries back to back. Entries 0..N-R-1
 * are the "@@ string" blocks ($[n]); the last R are the "@@ template" blocks (SessionFacade.fetchItem(n), ${n}).
 * Offsets as the reader walks them: offset[0] = 0, offset[i] = start of entry i - 1 for i >= 1.
 */
public class PackLng {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: PackLng <source.txt> <out.lng>");
        }
        String code = null, name = null;
        List<String> strings = new ArrayList<>(), templates = new ArrayList<>();
        StringBuilder body = null;
        List<String> target = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            // Lines starting with # are dropped everywhere, including inside a block, so no block
            // line can begin with #.
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("%lang ")) {
                // The limit of 3 keeps spaces in the name: "%lang xx Some name" gives code xx and
                // name "Some name". A line with fewer than three parts throws.
                String[] p = line.split(" ", 3);
                code = p[1];
                name = p[2];
            } else if (line.startsWith("@@ ")) {
                if (target != null) {
                    // A block ends where the next @@ line begins. The last block is closed after
                    // the loop.
                    target.add(body.toString());
                }
                // "@@ string <n> comment" / "@@ template <n> comment": the numbers must run 0, 1, 2... in order
                String[] p = line.split("\\s+", 4);
                target = p[1].equals("string") ? strings : p[1].equals("template") ? templates : null;
                // parseInt throws on a non-numeric block number, which stops the build.
                if (target == null || Integer.parseInt(p[2]) != target.size()) {
                    throw new IOException(args[0] + ":" + lineNo + ": expected " + p[1] + " " + (target == null ? "?" : target.size()));
                }
                if (target == strings && !templates.isEmpty()) {
                    throw new IOException(args[0] + ":" + lineNo + ": strings must come before the templates");
                }
                body = new StringBuilder();
            } else if (target != null) {
                // lines of a block are joined without a separator: line breaks in pages are written as <br>
                body.append(line);
            } else if (line.trim().length() > 0) {
                throw new IOException(args[0] + ":" + lineNo + ": text outside a block");
            }
        }
        if (target != null) {
            target.add(body.toString());
        }
        // Strings may be empty. The template count must fit the single signed byte written below.
        if (code == null || templates.isEmpty() || templates.size() > 127) {
            throw new IOException("need a %lang line and 1..127 templates");
        }

        List<String> entries = new ArrayList<>(strings);
        entries.addAll(templates);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        short[] offsets = new short[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            // Example: entries of 5, 3 and 4 bytes start at 0, 5 and 8 and get offsets 0, 4 and 7.
            // The short cast wraps past 32767; the file size check below keeps every offset under
            // that.
            offsets[i] = (short) (i == 0 ? 0 : data.size() - 1);
            // the reader adds 1 to the length of the entry whose offset is 0: only entry 0 may have it
            if (i > 0 && offsets[i] == 0) {
                throw new IOException("entry 0 must not be exactly 1 byte long");
            }
            data.write(entries.get(i).getBytes(StandardCharsets.UTF_8));
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(1);
        out.writeUTF("%LNG");
        out.writeShort(1);
        out.writeUTF(code);
        out.writeUTF(name);
        out.writeShort(0);
        out.writeShort(entries.size());
        out.writeByte(templates.size());
        for (short o : offsets) {
            out.writeShort(o);
        }
        data.writeTo(out);
        out.flush();
        // The limit counts the whole file, header and offset table included.
        if (file.size() > 32767) {
            throw new IOException("packed file is " + file.size() + " bytes; the reader takes at most 32767");
        }
        File dest = new File(args[1]);
        // getAbsoluteFile gives a bare file name a parent directory to create.
        dest.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            file.writeTo(fos);
        }
        System.out.println("PackLng: " + dest + ": " + strings.size() + " strings, " + templates.size() + " templates, "
                + file.size() + " bytes");
    }
}
