/*
 * Reads a packed resource of many entries and serves them by name. loadDataFile parses a
 * big-endian header and a table of 12-byte records, then in mode 0 reads the whole data block into
 * memory. seekEntry selects the record whose hash matches a name, and readBytes and remaining then
 * consume that entry in order. All state is static, so only one archive and one selected entry
 * exist at a time, and closeDataFile discards both.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class DataArchive {

    /**
     * One row per record: [0] the name's String.hashCode, [1] the entry's start within dataBuffer,
     * [2] its length in bytes.
     */
    private static int[][] hashTable;
    private static byte[] dataBuffer;
    private static int mode;
    private static InputStream stream;
    /**
     * -1 means no entry is selected, and readBytes and remaining throw NullPointerException while
     * it holds.
     */
    private static int currentIndex = -1;
    private static int entryOffset;
    private static int remainingBytes;

    public static void loadDataFile(String filename, int readMode) {
        mode = 0;
        currentIndex = -1;
        int tableOffset = 0;
        try {
            stream = new Object().getClass().getResourceAsStream(filename);
            // Each header int is built big-endian from four single reads; the first is the size of
            // the data block that follows the table.
            int dataSize = stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
            int tableCount = stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
            hashTable = new int[tableCount][3];
            byte[] tableBytes = new byte[tableCount * 12];
            // readFully is used because a plain read may return fewer bytes than the table needs.
            new DataInputStream(stream).readFully(tableBytes);
            for(int entry = 0; entry < tableCount; entry++) {
                hashTable[entry][0] = (tableBytes[tableOffset++] & 0xFF) << 24 | (tableBytes[tableOffset++] & 0xFF) << 16 | (tableBytes[tableOffset++] & 0xFF) << 8 | tableBytes[tableOffset++] & 0xFF;
                hashTable[entry][1] = (tableBytes[tableOffset++] & 0xFF) << 24 | (tableBytes[tableOffset++] & 0xFF) << 16 | (tableBytes[tableOffset++] & 0xFF) << 8 | tableBytes[tableOffset++] & 0xFF;
                hashTable[entry][2] = (tableBytes[tableOffset++] & 0xFF) << 24 | (tableBytes[tableOffset++] & 0xFF) << 16 | (tableBytes[tableOffset++] & 0xFF) << 8 | tableBytes[tableOffset++] & 0xFF;
            }
            // In mode 1 only the table is kept and the stream is closed; entry bytes then come
            // from the stream that seekEntry reopens.
            if(mode == 1) {
                stream.close();
                stream = null;
                System.gc();
                return;
            }
            System.gc();
            dataBuffer = new byte[dataSize];
            new DataInputStream(stream).readFully(dataBuffer);
            stream.close();
            stream = null;
            System.gc();
            DebugLog.trace("Tools.initDataFile(" + filename + ")");
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.setTitles(e.toString(), "initDataFile");
        }
    }

    public static void seekEntry(String filename) {
        // Only hashes are compared and the first match wins; a name with no record leaves the
        // selection at -1.
        int key = filename.hashCode();
        try {
            currentIndex = -1;
            entryOffset = 0;
            remainingBytes = 0;
            DebugLog.trace("hash_table.length = " + hashTable.length);
            for(int i = 0; i < hashTable.length; i++) {
                if(hashTable[i][0] == key) {
                    currentIndex = i;
                    entryOffset = hashTable[currentIndex][1];
                    remainingBytes = hashTable[currentIndex][2];
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.error("initInputStream");
        }
        if(mode == 1) {
            try {
                if(stream != null) {
                    stream.close();
                }
                stream = null;
                System.gc();
            } catch (Exception e2) {
                e2.printStackTrace();
                DebugLog.setTitles(e2.toString(), "initInputStream");
            }
            stream = new Object().getClass().getResourceAsStream(filename);
        }
    }

    public static void readBytes(byte[] buffer) {
        // Reads at most what is left of the entry: for a 10-byte entry and a 4-byte buffer,
        // successive calls copy 4, 4, 2 and then 0 bytes.
        int len = Math.min(buffer.length, remainingBytes);
        if(currentIndex == -1) {
            throw new NullPointerException();
        }
        switch(mode) {
        case 0:
            System.arraycopy(dataBuffer, entryOffset, buffer, 0, len);
            break;
        case 1:
            try {
                stream.read(buffer, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        entryOffset += len;
        remainingBytes -= len;
    }

    public static void closeDataFile() {
        hashTable = null;
        dataBuffer = null;
        currentIndex = -1;
        entryOffset = 0;
        remainingBytes = 0;
        if(stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.setTitles(e.toString(), "closeDatafile");
            }
        }
        System.gc();
    }

    public static int remaining() {
        if(currentIndex == -1) {
            throw new NullPointerException();
        }
        return remainingBytes;
    }

    public static final int isqrt(int n) {
        int result = n;
        if(n <= 0) return 0;
        // The first guess depends on which bytes of n are set: 0x3FFF, 0x03FF or 0x003F, then 7
        // above 4, or n itself.
        int x1 = (n&0xFFFF0000L) > 0L ? (n&0xFF000000L) > 0L ? 0x3FFF : 0x03FF :
            (n&0x0000FF00L) > 0L ? 0x003F : n > 4 ? 7 : n;
        // iterate while the rounded-up estimate keeps decreasing
        while(true) {
            int sum;
            // Each step averages x1 and n / x1, rounding up; for n = 10 the guesses go 7, 4, 3, 3
            // and 3 is returned, while for n = 8 they also end at 3, so the result can exceed the
            // floor root.
            x1 = ((sum = n / x1 + x1) >> 1) + (sum & 1);
            if(result <= x1) {
                break;
            }
            result = x1;
        }
        if(1 / result == result - 1 && 1 % result == 0) {
            result--;
        }
        return result;
    }
}
