/*
 * Holds one firmware image as a list of address-tagged data chunks plus KEY=value metadata taken
 * from its comment lines, and serializes the chunks into one MD5-prefixed byte buffer. setChunks
 * records the chunks, totals their data length and drops any cached serialization. setComments
 * stores the comment lines and merges their pairs into the map that isApplication, isRamBsl and
 * the key getters read. flatten builds and caches the buffer on first use. flattenSize, flattenCrc
 * and flattenMD5 all read that cache, so they reflect the chunks as of the last setChunks call.
 */
package com.telnonex.firmware;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirmwareImage
{
    private static final Logger2 log = Logger2.getLogger(FirmwareImage.class);

    /**
     * Digest length used to size the MD5 prefix of the flattened buffer; set once by the static
     * block, and left at 16 with only a logged error if MD5 cannot be obtained.
     */
    public static int MD5_DIGEST_SIZE;
    static
    {
        int digestSize = 16;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            digestSize = messageDigest.getDigestLength();
        }
        catch (NoSuchAlgorithmException e)
        {
            log.error("No MD5 algorithm?!?", e);
        }
        finally
        {
            // Assigned in finally so the field is set whether or not the lookup threw.
            MD5_DIGEST_SIZE = digestSize;
        }
    }
    public static final int FP_SS_FILENO_DFU_IMAGE = 0;

    /**
     * Sum of all chunk data lengths, recomputed only by setChunks; zero means empty.
     */
    int imageSize;
    /**
     * Cached results of flatten and flattenMD5; setChunks clears both together.
     */
    byte[] flattenedFirmware;
    byte[] flattenedMD5;
    ArrayList<String> vecComments = new ArrayList<String>();

    ArrayList<DataChunk> chunks;
    /**
     * Filled by parse_comments; entries are only added or overwritten, never removed.
     */
    Map<String, String>  mapKV = new HashMap<String, String>(10);

    public FirmwareImage()
    {
        chunks = new ArrayList<DataChunk>();
    }

    /**
     * Returns true if the image is empty.
     */
    public boolean empty()
    {
        return imageSize == 0;
    }

    public boolean notEmpty()
    {
        return !empty();
    }

    /**
     * Reads the comment map, so it reports false until setComments has supplied an APP_VER line;
     * isRamBsl works the same way with BSL.
     */
    public boolean isApplication()
    {
        return mapKV.containsKey("APP_VER");
    }

    public boolean isRamBsl()
    {
        return mapKV.containsKey("BSL");
    }
    /**
     * Returns the size of the image data in bytes.
     */
    public int imageSize()
    {
        return imageSize;
    }

    public int chunkCount()
    {
        return chunks.size();
    }

    /**
     * Sets the data chunks of the image.
     */
    public void setChunks(ArrayList<DataChunk> chunks)
    {
        // The list is kept by reference, not copied, so changes made to it after this call are not
        // reflected in imageSize or the caches until setChunks is called again.
        this.chunks = chunks;

        int size=0, chunksSize = chunks.size();
        for (int i=0; i<chunksSize; i++)
        {
            size += this.chunks.get(i).data.length;
        }

        imageSize = size;
        flattenedFirmware = null;                // invalidate cache
        flattenedMD5 = null;
    }

    public ArrayList<DataChunk> getChunks()
    {
        return chunks;
    }

    /**
     * Returns the image contents as a byte array.
     */
    public byte[] flatten()
    {
        if (flattenedFirmware == null)
        {
            // Two marker bytes written right after the digest slot.
            byte[] b2 = new byte[] { 'M', 'X' };
            // MD5, marker, terminating zero length and per chunk: length, address and crc fields
            int bufSize = MD5_DIGEST_SIZE + 2 + 4 + imageSize() + chunkCount() * 10;
            // Worked example: one 100-byte chunk gives 16 + 2 + 4 + 100 + 10 = 132 bytes, with the
            // digest in bytes 0 to 15 and the marker in bytes 16 and 17.
            byte[] buf = new byte[bufSize];

            int pos = MD5_DIGEST_SIZE;
            System.arraycopy(b2, 0, buf, pos, b2.length);
            pos += b2.length;
            try
            {
                for (DataChunk chunk: chunks)
                {
                    int length = chunk.data.length;
                    // An empty chunk would still reserve 10 bytes in bufSize, so it is rejected;
                    // AssertionError is an Error, not an Exception, so it escapes the catch below.
                    if (length == 0) throw new AssertionError();
                    // Each record's length field counts itself, the address and the CRC along with
                    // the data, so a 100-byte chunk is written as 110.
                    BinaryUtils.int32ToBytesBE(buf, pos, length + 2 + 4 + 4);
                    pos += 4;
                    BinaryUtils.int32ToBytesBE(buf, pos, chunk.address);
                    pos += 4;
                    System.arraycopy(chunk.data, 0, buf, pos, length);
                    pos += length;
                    // CRC is stored as two bytes, high byte first, keeping only its low 16 bits.
                    buf[pos] = (byte) (chunk.crc >> 8);
                    buf[pos + 1] = (byte) chunk.crc;
                    pos += 2;
                }
                // A zero length field ends the record list and fills the last four bytes of the
                // buffer.
                BinaryUtils.int32ToBytesBE(buf, pos, 0);
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.reset();
                // The digest covers everything after the digest slot, from the marker through the
                // terminator, and is then copied into the slot at the front.
                messageDigest.update(buf, MD5_DIGEST_SIZE, bufSize - MD5_DIGEST_SIZE);
                byte[] md5 = messageDigest.digest();
                System.arraycopy(md5, 0, buf, 0, MD5_DIGEST_SIZE);
                // Cached only on success; if anything throws, the error is logged, the method
                // returns null and the next call tries again.
                flattenedFirmware = buf;
            }
            catch (Exception e)
            {
                log.error("Exception in flatten()", e);
            }
        }

        return flattenedFirmware;
    }

    /**
     *
     * Returns the CRC for a given subset of the flattened image.
     *
     */
    public int flattenCrc(int start, int length)
    {
        // Start and length are offsets into the whole flattened buffer, digest prefix included.
        byte[] flatten = flatten();

        // the last chunk may stick out past the end of the flattened firmware
        if (start + length > flattenSize())
            length = flattenSize() - start;

        // For example, with a 132-byte buffer, start 100 and length 64 are clamped to 32 bytes.
        byte[] newByArray = new byte[length];
        System.arraycopy(flatten,start,newByArray,0,newByArray.length);

        return BinaryUtils.crc(newByArray);
    }

    /**
     * @return the size of the flattened firmware image in bytes.
     */
    public int flattenSize()
    {
        // Forces a flatten if none is cached, so before setChunks this is the 22-byte buffer of an
        // empty image when the digest is 16 bytes.
        return flatten().length;
    }

    /**
     * @return a copy of the firmware image's signature
     */
    public byte[] flattenMD5()
    {
        if (flattenedMD5 == null)
        {
            log.debug("BKC DEBUG MD5_DIGEST_SIZE = " + MD5_DIGEST_SIZE);
            // Rejects any digest length other than 16 before slicing the prefix.
            if (MD5_DIGEST_SIZE != 16) throw new AssertionError("MD5_DIGEST_SIZE = " + MD5_DIGEST_SIZE);
            byte[] flatten = flatten();
            byte[] mD5 = new byte[MD5_DIGEST_SIZE];
            System.arraycopy(flatten,0,mD5,0,MD5_DIGEST_SIZE);
            flattenedMD5 = mD5;
        }
        // A clone is returned so callers cannot alter the cached digest.
        return flattenedMD5.clone();
    }

    public void setComments(ArrayList<String> vec)
    {
        // Keeps the caller's list and merges its pairs into the existing map, so keys from an
        // earlier call stay unless overwritten.
        vecComments = vec;
        parse_comments();
    }

    public ArrayList<String> getComments()
    {
        return vecComments;
    }

    public String getStringValueForKey(String key)
    {
        return mapKV.get(key);
    }

    public int getNumericValueForKey(String key)
    {
        String value = mapKV.get(key);
        // Returns -1 when the key is absent; a present but non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return (value != null ? Integer.parseInt(value) : -1);
    }

    public boolean hasKey(String key)
    {
        return mapKV.containsKey(key);
    }

    /**
     * This is a key -> value mapping of the contents in the comments.
     * It is formed by removing all whitespace from the comments and
     * splitting key->value pairs in the form of: KEY=value
     */
    private void parse_comments()
    {
        final int vecSize = vecComments.size();
        final Pattern patWS = Pattern.compile("\\s+");
        for (int i=0; i<vecSize; i++)
        {
            String s = vecComments.get(i);
            // All whitespace is removed, including inside the value, so ' APP_VER = 1 2 ' becomes
            // key APP_VER with value 12.
            String filteredString = patWS.matcher(s).replaceAll("");
            // The split happens at the first '=', so 'A=B=C' yields key A and value B=C.
            int nEqual = filteredString.indexOf('=');

            // we MUST have an equal sign and it MUST not be the last char
            if ( nEqual != -1 &&  nEqual != filteredString.length()-1 )
            {
                // grab the KEY
                String key = filteredString.substring(0, nEqual);
                // grab the value
                String value = filteredString.substring(nEqual+1);
                // A later line with the same key overwrites the earlier value.
                mapKV.put(key, value);
            }
        }
    }

}
