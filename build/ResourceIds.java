/*
 * Build step: Debian's aapt always puts an "attr" type at 0x7f01, while R.java starts with
 * drawable there. public.xml pins each resource one type higher, and this program lowers the
 * app's type ids by one in the packaged file, so they equal R.java's ids.
 * Usage: java build/ResourceIds.java in.ap_ out.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Copies an app archive entry by entry and rewrites resource ids whose top byte is 0x7f so that
 * their type byte drops by one. The resource table is rebuilt. The type string pool loses its
 * first offset, and chunks with type id 1 are dropped. The remaining chunks get their id byte and
 * their values' ids lowered, and the header sizes and offsets are recomputed. The manifest and
 * binary XML under res/layout and res/xml are patched in place, because only four-byte words
 * change there; every other entry is copied unchanged.
 */
public class ResourceIds {
    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = entry.getName();
                // table returns a new, shorter array, while xml edits data in place, so xml's
                // result is not needed.
                if (name.equals("resources.arsc")) data = table(data);
                else if (name.equals("AndroidManifest.xml")
                        || name.matches("res/(layout|xml)/.*\\.xml")) xml(data);
                ZipEntry copy = new ZipEntry(name);
                copy.setMethod(entry.getMethod());
                // A STORED entry must carry its size and CRC before putNextEntry, and they are
                // recomputed because table can change the length; ZipOutputStream computes them
                // itself for deflated entries.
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
    }

    private static ByteBuffer le(byte[] data) { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN); }

    /** Lowers a reference to the app's resources by one type. */
    private static void lower(ByteBuffer b, int at) {
        int value = b.getInt(at);
        // Only ids whose top byte is 0x7f change, and subtracting 0x10000 lowers the type byte:
        // 0x7f020005 becomes 0x7f010005.
        if (value >>> 24 == 0x7f) b.putInt(at, value - 0x10000);
    }

    private static void value(ByteBuffer b, int at) {
        // at points at an 8-byte value record with its type byte at +3 and its data word at +4;
        // only types 1 and 2 are passed on as ids.
        int type = b.get(at + 3);
        if (type == 1 || type == 2) lower(b, at + 4);
    }

    private static byte[] table(byte[] data) {
        ByteBuffer t = le(data);
        int tableHeader = t.getShort(2);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(data, 0, tableHeader);
        // Chunks are walked by the size word at +4 of the input, so a package chunk that comes out
        // shorter does not disturb the walk.
        for (int at = tableHeader; at < data.length; at += t.getInt(at + 4)) {
            int size = t.getInt(at + 4);
            if (t.getShort(at) != 0x0200) { result.write(data, at, size); continue; }
            byte[] pkg = packageChunk(data, at, size);
            result.write(pkg, 0, pkg.length);
        }
        byte[] out = result.toByteArray();
        // The total size at offset 4 is rewritten last, since package chunks come out at least 4
        // bytes shorter.
        le(out).putInt(4, out.length);
        return out;
    }

    private static byte[] packageChunk(byte[] data, int start, int size) {
        ByteBuffer b = le(data);
        int header = b.getShort(start + 2);
        int typePool = start + b.getInt(start + 0x10C);
        int keyPool = start + b.getInt(start + 0x114);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, start, header);
        // Type string pool without its first string ("attr"): one offset fewer.
        int count = b.getInt(typePool + 8);
        int stringsStart = b.getInt(typePool + 20);
        int poolSize = b.getInt(typePool + 4);
        // The new pool drops the first word of the offset array that follows the pool header.
        // String offsets are relative to the strings start, so they stay valid once that start
        // moves back by 4. With a 28-byte header and 5 offsets, stringsStart 48 becomes 44 and the
        // count 4.
        byte[] pool = new byte[poolSize - 4];
        int poolHeader = b.getShort(typePool + 2);
        System.arraycopy(data, typePool, pool, 0, poolHeader);
        System.arraycopy(data, typePool + poolHeader + 4, pool, poolHeader, poolSize - poolHeader - 4);
        ByteBuffer p = le(pool);
        p.putInt(4, pool.length);
        p.putInt(8, count - 1);
        p.putInt(20, stringsStart - 4);
        out.write(pool, 0, pool.length);
        // The key pool is written straight after the shortened type pool, so its new offset is the
        // header plus the pool length.
        int keyStart = header + pool.length;
        out.write(data, keyPool, b.getInt(keyPool + 4));
        for (int at = keyPool + b.getInt(keyPool + 4); at < start + size; at += b.getInt(at + 4)) {
            int type = b.getShort(at), chunk = b.getInt(at + 4);
            if (type == 0x0201 || type == 0x0202) {
                // Chunks whose id byte at +8 is 1 are left out; the rest have that byte lowered in
                // data itself before being copied.
                if (data[at + 8] == 1) continue;
                data[at + 8]--;
                if (type == 0x0201) entries(b, at);
            }
            out.write(data, at, chunk);
        }
        byte[] result = out.toByteArray();
        ByteBuffer r = le(result);
        r.putInt(4, result.length);
        // The type pool now follows the header directly; the word at 0x110 is lowered with the ids
        // only while it is above zero.
        r.putInt(0x10C, header);
        r.putInt(0x114, keyStart);
        if (r.getInt(0x110) > 0) r.putInt(0x110, r.getInt(0x110) - 1);
        return result;
    }

    /**
     * Follows a type chunk's offset array, placed after its header, to each present entry (-1
     * marks an absent one). A simple entry has one value after its entrySize-byte header. One with
     * flag bit 0 set has its parent id at +8 lowered and a count at +12, then 12-byte items whose
     * value starts 4 bytes in; item names stay unchanged.
     */
    private static void entries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2);
        int count = b.getInt(chunk + 12);
        int entriesStart = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(chunk + header + 4 * i);
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            int entrySize = b.getShort(entry) & 0xFFFF;
            if ((b.getShort(entry + 2) & 1) == 0) { value(b, entry + entrySize); continue; }
            lower(b, entry + 8);
            int maps = b.getInt(entry + 12);
            for (int m = 0; m < maps; m++) value(b, entry + entrySize + 12 * m + 4);
        }
    }

    /**
     * Walks the chunks from the file's header size; in each 0x0102 chunk the extension after the
     * chunk header gives attribute start, size and count, and each attribute's value record begins
     * 12 bytes in.
     */
    private static void xml(byte[] data) {
        ByteBuffer b = le(data);
        for (int at = b.getShort(2); at < data.length; at += b.getInt(at + 4)) {
            if (b.getShort(at) != 0x0102) continue;
            int ext = at + b.getShort(at + 2);
            int start = b.getShort(ext + 8), size = b.getShort(ext + 10), count = b.getShort(ext + 12);
            for (int i = 0; i < count; i++) value(b, ext + start + size * i + 12);
        }
    }
}
