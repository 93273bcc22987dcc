package frc.emul.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte-addressed memory running from getFirstAddress to getLastAddress, getSize bytes in all.
 * Signed reads return values sign extended to int, so a stored byte 0xFF reads as -1 through
 * readS8 and as 255 through readU8; 16-bit reads work the same way at their width. Bounds and
 * access rights are separate queries: isValidArea says whether an area lies inside the memory,
 * while canRead, canWrite and canExecute say what may be done there. Each takes a start address
 * and a byte count. Loading from a stream overwrites the whole content. save with aForce false may
 * skip content that was not modified, while dump has no such flag.
 */
public interface IMemory {

	/**
	 * Reads the signed byte at the given address.
	 * @param aAddr The address to read from.
	 * @return The value (already sign extended to 32 bits).
	 */
    int readS8(int aAddr);

    /**
     * Reads the unsigned byte at the given address.
     * @param aAddr The address to read from.
     * @return The value.
     */
    int readU8(int aAddr);

    /**
     * Writes a byte at the given address.
     * @param aAddr The address to write to.
     * @param aVal The byte value.
     */
    void write8(int aAddr, int aVal);

	/**
	 * Reads the signed short at the given address.
	 * @param aAddr The address to read from.
	 * @return The value (already sign extended to 32 bits).
	 */
    int readS16(int aAddr);

    /**
     * Reads the unsigned short at the given address.
     * @param aAddr The address to read from.
     * @return The value.
     */
    int readU16(int aAddr);

    /**
     * Writes a short at the given address.
     * @param aAddr The address to write to.
     * @param aVal The value.
     */
    void write16(int aAddr, int aVal);

    /**
     * Determines if the given memory area is within the bounds of the memory.
     * @param aAddr The start address.
     * @param aSize The number of bytes to check.
     * @return True if is valid.
     */
    boolean isValidArea(int aAddr, int aSize);

    /**
     * Determines if the given memory area is readable.
     * @param aAddr The start address.
     * @param aSize The number of bytes to check.
     * @return True if readable.
     */
    boolean canRead(int aAddr, int aSize);

    /**
     * Determines if the given memory area is writable.
     * @param aAddr The start address.
     * @param aSize The number of bytes to check.
     * @return True if writable.
     */
    boolean canWrite(int aAddr, int aSize);

    /**
     * Determines if the given memory area can be executed.
     * @param aAddr The start address.
     * @param aSize The number of bytes to check.
     * @return True if executable.
     */
    boolean canExecute(int aAddr, int aSize);

    /**
     * Gets the number of bytes that constitute this memory.
     * @return The total size of the memory.
     */
    int getSize();

    /**
     * Gets the first address of this memory.
     * @return The initial address.
     */
    int getFirstAddress();

    /**
     * Gets the last address of this memory.
     * @return The final address.
     */
    int getLastAddress();

    /**
     * The entire memory content gets filled with the given value.
     * @param aValue The value.
     */
    void fill(byte aValue);

    /**
     * Dumps the entire memory content into the provided stream.
     * @param aOutput the target stream.
     * @return True if successful.
     */
    boolean dump(OutputStream aOutput) throws IOException;
    
    /**
     * Saves the entire memory content into the provided stream.
     * @param aOutput the target stream.
     * @param aForce True to force save content even if not modified.
     * @return True if successful.
     */
    boolean save(OutputStream aOutput, boolean aForce) throws IOException;

    /**
     * Loads the entire memory content from the provided stream.
     * <b>NOTE<b>: the original content will be entirely overwritten.
     * @param aInput the source stream.
     * @param aClearUnloadedPart True if the unloaded part must be cleared.
     * @return True if successful.
     */
    boolean load(InputStream aInput, boolean aClearUnloadedPart) throws IOException;

    /**
     * Load some content from a byte array.
     * @param aSrc The byte array.
     * @param aOffset First byte to read.
     * @param aDstAddr The target address in the memory.
     * @param aSize How many bytes to read.
     * @return True if successful.
     */
    boolean load(byte[] aSrc, int aOffset, int aDstAddr, int aSize);
}
