import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: swaps two resource type ids of package 0x7f in an aapt 1 resource apk (its
 * resources.arsc and compiled XML files) and in the R.java files aapt wrote. aapt 1 insists that
 * attr is type 0x01, while the committed R.java has anim there.
 * Usage: java SwapTypeIds.java A B resources.ap_ generated-sources-dir
 */
public class SwapTypeIds {
    static int a, b;

    public static void main(String[] args) throws Exception {
        a = Integer.decode(args[0]);
        b = Integer.decode(args[1]);
        Path apk = Path.of(args[2]);
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(buf);
                } else if (data.length > 8 && buf.getShort(0) == 0x0003) {
                    xml(buf);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
        List<Path> sources;
        try (var walk = Files.walk(Path.of(args[3]))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            Matcher m = id.matcher(Files.readString(source));
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                int type = swapType(Integer.parseInt(m.group(1), 16));
                m.appendReplacement(text, String.format("0x7f%02x%s", type, m.group(2)));
            }
            m.appendTail(text);
            Files.writeString(source, text);
        }
    }

    static int swapType(int type) {
        return type == a ? b : type == b ? a : type;
    }

    static int ref(int value) {
        if ((value >>> 24) != 0x7f) return value;
        return (value & 0xff00ffff) | (swapType((value >> 16) & 0xff) << 16);
    }

    /** A Res_value at pos: references and attribute references are swapped. */
    static void value(ByteBuffer buf, int pos) {
        int dataType = buf.get(pos + 3) & 0xff;
        if (dataType == 1 || dataType == 2 || dataType == 7 || dataType == 8) {
            buf.putInt(pos + 4, ref(buf.getInt(pos + 4)));
        }
    }

    static void table(ByteBuffer buf) {
        for (int chunk = buf.getShort(2); chunk < buf.limit(); chunk += buf.getInt(chunk + 4)) {
            if (buf.getShort(chunk) == 0x0200) pkg(buf, chunk);
        }
    }

    static void pkg(ByteBuffer buf, int start) {
        // Type names are looked up by id - 1 in the type string pool: swap their offsets.
        int pool = start + buf.getInt(start + 268);
        int offsets = pool + buf.getShort(pool + 2);
        int first = buf.getInt(offsets + 4 * (a - 1));
        buf.putInt(offsets + 4 * (a - 1), buf.getInt(offsets + 4 * (b - 1)));
        buf.putInt(offsets + 4 * (b - 1), first);
        int end = start + buf.getInt(start + 4);
        for (int chunk = start + buf.getShort(start + 2); chunk < end; chunk += buf.getInt(chunk + 4)) {
            int type = buf.getShort(chunk);
            if (type == 0x0202 || type == 0x0201) {
                buf.put(chunk + 8, (byte) swapType(buf.get(chunk + 8) & 0xff));
            }
            if (type == 0x0201) entries(buf, chunk);
        }
    }

    static void entries(ByteBuffer buf, int chunk) {
        int count = buf.getInt(chunk + 12);
        int entriesStart = chunk + buf.getInt(chunk + 16);
        int offsets = chunk + buf.getShort(chunk + 2);
        for (int i = 0; i < count; i++) {
            int offset = buf.getInt(offsets + 4 * i);
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            int size = buf.getShort(entry) & 0xffff;
            if ((buf.getShort(entry + 2) & 1) == 0) {
                value(buf, entry + size);
                continue;
            }
            buf.putInt(entry + 8, ref(buf.getInt(entry + 8)));
            int maps = buf.getInt(entry + 12);
            for (int m = 0, map = entry + size; m < maps; m++, map += 12) {
                buf.putInt(map, ref(buf.getInt(map)));
                value(buf, map + 4);
            }
        }
    }

    static void xml(ByteBuffer buf) {
        for (int chunk = buf.getShort(2); chunk < buf.limit(); chunk += buf.getInt(chunk + 4)) {
            int type = buf.getShort(chunk);
            int header = buf.getShort(chunk + 2);
            if (type == 0x0180) {
                for (int p = chunk + header; p < chunk + buf.getInt(chunk + 4); p += 4) {
                    buf.putInt(p, ref(buf.getInt(p)));
                }
            } else if (type == 0x0102) {
                int ext = chunk + header;
                int attrStart = buf.getShort(ext + 8), attrSize = buf.getShort(ext + 10);
                int attrCount = buf.getShort(ext + 12);
                for (int i = 0; i < attrCount; i++) {
                    value(buf, ext + attrStart + i * attrSize + 12);
                }
            }
        }
    }
}
