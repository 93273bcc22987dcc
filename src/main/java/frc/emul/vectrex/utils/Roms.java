package frc.emul.vectrex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Vectrex ROM detection helper
 *
 * This class identifies ROM files by their header signature
 * and retrieves the cartridge name.
 */
public class Roms {

    /** Unknown ROM */
    public static final int TYPE_UNKNOWN = 0;

    /** System ROM */
    public static final int TYPE_SYSTEM = 1;

    /** Cartridge ROM */
    public static final int TYPE_CARTRIDGE = 2;
    
    // /////////////////////////////////////////////////////////////////////////
    // ----- ROM SIGNATURES
    // /////////////////////////////////////////////////////////////////////////
    
    private static final byte[] SIG_SYSTEM = { (byte)0xED, (byte)0x77, (byte)0xF8, (byte)0x50, (byte)0x30, (byte)0xE8 };
    
    private static final byte[] SIG_CARTRIDGE = { 'g', ' ', 'G', 'C', 'E', ' ' };

    /**
     * Return the type of a ROM file
     * @param file ROM file
     * @return One of the TYPE_xxx constants
     */
    public static int getRomType(final File file) throws IOException {

        InputStream in = null;

        try {

            // Open file
            in = new FileInputStream(file);

            // Return ROM type
            return getRomType(in);

        // Close file
        } finally {

            // Close
            if (in != null) { try { in.close(); } catch(IOException ignore) { } }
        }
    }

    /**
     * Return the type of a ROM file
     * @param in Input stream, must be positioned at the beginning
     *           of the ROM file
     * @return One of the TYPE_xxx constants
     */
    public static int getRomType(final InputStream in) throws IOException {

        // Header buffer
        byte[] header = new byte[6];

        if (readBytes(in, header, 0, 6)) {

            if (compare(header, SIG_CARTRIDGE)) { return TYPE_CARTRIDGE; } else
            if (compare(header, SIG_SYSTEM))    { return TYPE_SYSTEM; }
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Return the name of a ROM file
     * @param file ROM file
     * @return ROM name or null if not available or on error
     */
    public static String getRomName(final File file) throws IOException {

        InputStream in = null;

        try {

            // Open file
            in = new FileInputStream(file);

            // Return ROM name
            return getRomName(in);

        // Close file
        } finally {

            // Close
            if (in != null) { try { in.close(); } catch(IOException ignore) { } }
        }
    }

    /**
     * Return the name of a ROM file
     * @param in Input stream, must be positioned at the beginning
     *           of the ROM file
     * @return ROM name or null if not available or on error
     */
    public static String getRomName(final InputStream in) throws IOException {

        byte[] size1 = new byte[2];
        byte[] size2 = new byte[2];

        // Read header depending on type
        switch (getRomType(in)) {

            case TYPE_UNKNOWN:

                // Not ROM
                return null;

            case TYPE_SYSTEM:

                // Copy header
                System.arraycopy(SIG_SYSTEM, 2, size1, 0, 2);

                // Done
                break;

            case TYPE_CARTRIDGE:

                // Read first string
                if (readString(in) == null) { return null; }

                // Skip 2 bytes
                if (!skipBytes(in, 2)) { return null; }

                // Read size #1
                if (!readBytes(in, size1, 0, 2)) { return null; }

                // Skip 2 bytes
                if (!skipBytes(in, 2)) { return null; }

                // Done
                break;

            default:

                // Done
                break;
        }

        // Temporary buffer
        StringBuffer sb = new StringBuffer();

        // Run
        while (readString(in, sb) && readBytes(in, size2, 0, 2)) {

            // Same sizes?
            if (!compare(size1, size2) || (size2[0] == 0)) {

                // All right
                return sb.toString().trim();
            }

            // Append delimiter
            sb.append(' ');

            // Skip to next size
            if (!skipBytes(in, 2)) { break; }
        }

        // Failed
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ----- HELPERS
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Read bytes
     * @param in Input stream
     * @param data Read buffer
     * @param offset Offset
     * @param len Number of bytes to read
     * @return True on success, false otherwise
     * @exception IOException On error
     */
    public static boolean readBytes(final InputStream in, final byte[] data, int offset, int len)
            throws IOException {

        // Read
        while (len > 0) {

            // Read
            int got = in.read(data, offset, len);
            if (got < 0) { break; }

            // Count
            offset += got;
            len -= got;
        }

        // Result
        return len == 0;
    }

    /**
     * Read string
     * @param in Input stream
     * @return String read or null on error
     * @exception IOException On error
     */
    public static String readString(final InputStream in) throws IOException {

        // Temporary buffer
        StringBuffer sb = new StringBuffer();

        // Read
        return readString(in, sb) ? sb.toString() : null;
    }

    /**
     * Read string
     * @param in Input stream
     * @param sb Buffer to place string read
     * @return True on success, false otherwise
     * @exception IOException On error
     */
    public static boolean readString(final InputStream in, final StringBuffer sb) throws IOException {

        // Run
        while (true) {

            // Read byte
            int ch = in.read();

            // End of stream?
            if (ch < 0) { break; }

            // Termination?
            if (0x80 == ch) { return true; }

            // Done
            sb.append((char)ch);
        }

        // Failed
        return false;
    }

    /**
     * Skip bytes
     * @param in Input string
     * @param len Number of bytes to skip
     * @return True on success, false otherwise
     * @exception IOException On error
     */
    public static boolean skipBytes(final InputStream in, final int len) 
            throws IOException {

        // Skip
        long toSkip = len;
        while (toSkip > 0L) {

            // Skip (nothing skipped means end of stream)
            long done = in.skip(toSkip);
            if (done <= 0L) { break; }

            // Count
            toSkip -= done;
        }

        // Result
        return toSkip == 0L;
    }

    /**
     * Compare two buffers
     * @param data1 Source
     * @param data2 Reference
     * @return True if 'data1' == 'data2'
     */
    public static boolean compare(final byte[] data1, final byte[] data2) {

        // Compare
        for (int i=0; i<data1.length; i++) {

            // Compare
            if (data1[i] != data2[i]) { return false; }
        }

        // All right
        return true;
    }
}
