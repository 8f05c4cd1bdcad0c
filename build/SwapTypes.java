// Run by build/resources.sh as `java build/SwapTypes.java APK`. aapt v1 insists that attr is
// resource type 0x01, but the committed R.java files give anim 0x7f01 and attr 0x7f04. This swaps
// types 0x01 and 0x04 in the linked package: in resources.arsc the type and typeSpec chunk ids,
// the type-name order, and every reference (values, bag keys and parents); in each compiled XML
// file its resource map and typed attribute values.
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class SwapTypes {
    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]);
        Path swapped = Path.of(args[0] + ".swapped");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swapped))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(entry).readAllBytes();
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) {
                    table(buffer);
                } else if (entry.getName().endsWith(".xml") && data.length > 8 && buffer.getShort(0) == 0x0003) {
                    xml(buffer);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(swapped, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static int swap(int id) {
        if (id >>> 16 == 0x7f01) return id + 0x30000;
        if (id >>> 16 == 0x7f04) return id - 0x30000;
        return id;
    }

    static void swapAt(ByteBuffer b, int at) {
        b.putInt(at, swap(b.getInt(at)));
    }

    /** A Res_value: only references (1) and attribute references (2) hold resource ids. */
    static void value(ByteBuffer b, int at) {
        int dataType = b.get(at + 3) & 0xff;
        if (dataType == 1 || dataType == 2) swapAt(b, at + 4);
    }

    static void table(ByteBuffer b) {
        for (int p = b.getShort(2) & 0xffff; p < b.limit(); p += b.getInt(p + 4)) {
            if ((b.getShort(p) & 0xffff) == 0x0200) pkg(b, p);
        }
    }

    static void pkg(ByteBuffer b, int start) {
        // The type-name pool lists names by type id - 1: exchange the offsets of the 1st and 4th.
        int names = start + b.getInt(start + 268);
        int offsets = names + (b.getShort(names + 2) & 0xffff);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 12));
        b.putInt(offsets + 12, first);
        int end = start + b.getInt(start + 4);
        for (int p = start + (b.getShort(start + 2) & 0xffff); p < end; p += b.getInt(p + 4)) {
            int chunk = b.getShort(p) & 0xffff;
            if (chunk == 0x0201 || chunk == 0x0202) {
                int id = b.get(p + 8);
                b.put(p + 8, (byte) (id == 1 ? 4 : id == 4 ? 1 : id));
            }
            if (chunk == 0x0201) entries(b, p);
        }
    }

    static void entries(ByteBuffer b, int type) {
        int offsets = type + (b.getShort(type + 2) & 0xffff);
        int count = b.getInt(type + 12);
        int entriesStart = type + b.getInt(type + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(offsets + 4 * i);
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            int size = b.getShort(entry) & 0xffff;
            if ((b.getShort(entry + 2) & 0x0001) == 0) {
                value(b, entry + size);
                continue;
            }
            swapAt(b, entry + 8); // parent
            int maps = b.getInt(entry + 12);
            for (int m = entry + size; m < entry + size + 12 * maps; m += 12) {
                swapAt(b, m); // key
                value(b, m + 4);
            }
        }
    }

    static void xml(ByteBuffer b) {
        for (int p = b.getShort(2) & 0xffff; p < b.limit(); p += b.getInt(p + 4)) {
            int chunk = b.getShort(p) & 0xffff;
            int header = b.getShort(p + 2) & 0xffff;
            if (chunk == 0x0180) {
                for (int q = p + header; q < p + b.getInt(p + 4); q += 4) swapAt(b, q);
            } else if (chunk == 0x0102) {
                int ext = p + header;
                int attributes = ext + (b.getShort(ext + 8) & 0xffff);
                int size = b.getShort(ext + 10) & 0xffff;
                for (int i = 0; i < (b.getShort(ext + 12) & 0xffff); i++) value(b, attributes + i * size + 12);
            }
        }
    }
}
