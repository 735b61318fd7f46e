/*
 * Reads firmware package files and loose firmware text files into MxuPackageInfo and FirmwareImage
 * objects. A package file is read whole into memory, decrypted with a key derived from
 * byObscuredKey, then gunzipped and untarred. The tar must hold exactly two entries: either a
 * META.TXT metafile plus one firmware file, or two firmware files recognized as application and
 * RAM BSL. Each firmware file is text that parse_ascii_ti_file_in_ram_to_chunks turns into
 * address-tagged chunks and comment lines, which then fill a FirmwareImage. Outcomes are reported
 * as ErrorCode values.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.meta.MetafileParser;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;
import com.telnonex.synchromesh.ErrorCode;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class MxuPackageParser
{
    private static final Logger2 log = Logger2.getLogger(MxuPackageParser.class);
    // key material, each key byte is the XOR of two neighbouring bytes
    private static final byte[] byObscuredKey = {
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };
    /**
     * Upper bound passed to each tar read call, counted from the start of the entry's buffer.
     */
    private static final int MAX_OUT_TAR_SIZE = 700 * 1024;

    /**
     * Parses into a throwaway package, so the only result is whether reading succeeded and the
     * package came out complete.
     */
    public boolean validPackageFile(String filename)
    {
        MxuPackageInfo packageInfo = new MxuPackageInfo();
        ErrorCode errorCode = fileToPackage(filename, packageInfo);

        return (errorCode == ErrorCode.NOERR) && (packageInfo.isComplete());
    }

    public ErrorCode fileToFirmware(String filename, FirmwareImage _mockFWImage)
    {
        ArrayList<DataChunk> arrayList;
        ErrorCode errorCode;
        ArrayList<String> arrayList2;
        Holder<String> holder;

        holder = new Holder<String>();
        // Reads the file with a trailing zero byte and turns it into a String using the platform's
        // default charset.
        errorCode = file_to_ram_string(filename, holder);

        if (errorCode == ErrorCode.NOERR)
        {
            arrayList2 = new ArrayList<String>();
            arrayList = new ArrayList<DataChunk>();
            errorCode = parse_ascii_ti_file_in_ram_to_chunks(holder.get(), arrayList, arrayList2);
            if (errorCode == ErrorCode.NOERR)
            {
                // The image is updated only when parsing succeeds; on a syntax error it is left as
                // it was.
                _mockFWImage.setChunks(arrayList);
                _mockFWImage.setComments(arrayList2);
            }
        }

        return errorCode;
    }

    /**
     * Decrypts and unpacks a firmware tarball held in memory into a package entity.
     */
    public ErrorCode mxuRamToPackage(byte[] byMxuRam, MxuPackageInfo _packageInfo)
    {
        int nfirstMetaIndex;
        int i;

        ErrorCode uErrorCodeToReturn = ErrorCode.NOERR;

        byte[] key = new byte[16];
        // Walks down from 16 to 1 so key[i-1] is the XOR of byObscuredKey[i] and
        // byObscuredKey[i-1], turning 17 stored bytes into 16 key bytes.
        for (i = 16; i > 0; i--)
        {
            key[i-1] = (byte)(byObscuredKey[i] ^ byObscuredKey[i-1]);
        }

        final Rc4Cipher rc4Cipher = new Rc4Cipher(key);
        // Decryption must come first, because the gzip stream below reads the decrypted bytes;
        // input that does not decrypt to gzip data fails there with an IOException.
        byMxuRam = rc4Cipher.decrypt(byMxuRam);

        // now fill the key with zeros
        Arrays.fill(key, (byte) 0);

        // Entry contents in tar order, sized for the two files a package must hold.
        ArrayList<byte[]> fileArrayList = new ArrayList<byte[]>(2);

        try
        {
            /******************************************/
            /** UNPACK PACKAGE **/
            /******************************************/

            ByteArrayInputStream input=new ByteArrayInputStream(byMxuRam);
            GZIPInputStream gzipStream=new GZIPInputStream(input);
            TarInputStream tarInputStream = new TarInputStream(gzipStream);
            int tarStatus;
            TarEntry tentry;
            nfirstMetaIndex = -1;

            // i counts entries, and each successful entry is appended, so i equals that entry's
            // index in fileArrayList.
            for (i=0; (tentry = tarInputStream.getNextEntry()) != null; i++)
            {
                long ulength = tentry.getSize();
                // The buffer is sized from the entry's size in the tar header.
                byte[] content = new byte[(int) ulength];
                int outIndex;
                outIndex = 0;

                // Keeps reading until the buffer holds the whole entry or a read returns zero or
                // less, since one read may deliver only part of it.
                do
                {
                    tarStatus = tarInputStream.read(content, outIndex, MAX_OUT_TAR_SIZE-outIndex);
                    if (tarStatus > 0)
                        outIndex += tarStatus;
                } while (tarStatus > 0 && outIndex < ulength);

                // A short entry aborts with IOERR before anything is put into the package.
                if (outIndex != ulength)
                {
                    log.error("mxuRamToPackage failed to unzip, amountRead = %d, expected %d", outIndex, ulength);
                    return ErrorCode.IOERR;
                }
                else // success!
                {
                    // The name match ignores case; if META.TXT appeared twice, the later index
                    // would be kept.
                    if ((tentry.getName()).equalsIgnoreCase("META.TXT"))
                        nfirstMetaIndex = i;
                    fileArrayList.add(content);
                }
            }

            tarInputStream.close();
        }
        catch (IOException e)
        {
            // Any gzip or tar failure ends here, also before the package is touched.
            log.error("mxuRamToPackage failed to unzip due to:", e);
            return ErrorCode.IOERR;
        }

        // we should get exactly 2 files back
        if (fileArrayList.size() != 2)
        {
            log.error("mxuRamToPackage failed because got %d files in tar", fileArrayList.size());
            // Returns before the package is touched, whether or not one of the entries is the
            // metafile.
            return ErrorCode.FILE_NOT_FOUND;
        }

        // if we have a meta file, then this has multiple content items
        final boolean bNewMetaFileVersion = (nfirstMetaIndex != -1);
        int fileIndex;
        FirmwareImage entry;
        for(fileIndex=0; fileIndex < fileArrayList.size(); fileIndex++)
        {
            byte[] data = fileArrayList.get(fileIndex);
            // Each entry is decoded as text with the platform default charset.
            String mockFileString = new String(data);

            if (nfirstMetaIndex == fileIndex) // pull out the metafile
            {
                MetafileParser metaParser = new MetafileParser();
                try
                {
                    // A metafile that parses is attached even if it reports not ok; hasMeta and
                    // isComplete then fall back to the non-metafile rules.
                    _packageInfo.setMetaFile(metaParser.parse(mockFileString));
                }
                catch (ParseException e)
                {
                    uErrorCodeToReturn = ErrorCode.PARSE_ERROR;
                    log.error("Metadata parse error: '%s'", e.getMessage());
                    // break stops the loop, and the completeness check below may still replace
                    // this error code with DFU_FP_PACKAGE_INCOMPLETE.
                    break;
                }
            }
            else // treat it as a firmware file
            {
                entry = new FirmwareImage();

                ArrayList<DataChunk> _arrayListToLoadInto;
                ArrayList<String> vecToLoadInto;

                vecToLoadInto = new ArrayList<String>();
                _arrayListToLoadInto = new ArrayList<DataChunk>();
                // On a syntax error the entry is dropped and the loop moves on to the next file.
                uErrorCodeToReturn = parse_ascii_ti_file_in_ram_to_chunks(mockFileString, _arrayListToLoadInto, vecToLoadInto);
                if (uErrorCodeToReturn == ErrorCode.NOERR)
                {
                    entry.setChunks(_arrayListToLoadInto);
                    entry.setComments(vecToLoadInto);

                    // make sure we have at least APP or RAMBSL
                    if (bNewMetaFileVersion)
                        _packageInfo.setContentItem(entry);
                    else if (entry.isApplication())
                        _packageInfo.setApplication(entry);
                    else if (entry.isRamBsl())
                        _packageInfo.setRamBsl(entry);
                    else
                    {
                        // Without a metafile, a firmware file with neither APP_VER nor BSL in its
                        // comments makes the package invalid.
                        uErrorCodeToReturn = ErrorCode.NOT_FOUND;
                        log.error(uErrorCodeToReturn + " error while unpacking .mxu. Bad firmware, missing key.");
                        break;
                    }
                }
            }
        }

        // Only the metafile path defers role assignment, so only it needs the index scan.
        if (bNewMetaFileVersion)
            _packageInfo.finalizeContentItems();

        // Runs on every path that reaches here, so an incomplete package reports
        // DFU_FP_PACKAGE_INCOMPLETE even over an earlier error code.
        if (_packageInfo.isNotComplete())
            uErrorCodeToReturn = ErrorCode.DFU_FP_PACKAGE_INCOMPLETE;

        // Any failure clears the package, so partly filled results are not left behind.
        if (uErrorCodeToReturn != ErrorCode.NOERR)
            _packageInfo.clear();

        return uErrorCodeToReturn;
    }

    /**
     * Reads the MXU package file into a newly created package entity.
     */
    public ErrorCode fileToPackage(String filename, MxuPackageInfo _packageInfo)
    {
        Holder<byte[]> holder;
        ErrorCode errorCode;
        holder = new Holder<byte[]>();

        // Reads raw bytes without the trailing zero, since the data is binary.
        errorCode = file_to_ram(filename, holder);
        if (errorCode == ErrorCode.NOERR)
        {
            errorCode = mxuRamToPackage(holder.get(), _packageInfo);
        }

        return errorCode;
    }


    private ErrorCode file_to_ram(String filename, Holder<byte[]> byteReturnBuffer)
    {
        return file_to_ram_worker(filename, byteReturnBuffer, false);
    }

    /**
     * Reads the file into a String
     */
    private ErrorCode file_to_ram_string(String filename, Holder<String> stringReturnBuffer)
    {
        ErrorCode errorCode;
        Holder<byte[]> holderToPopulate;

        holderToPopulate = new Holder<byte[]>();

        // The extra zero byte becomes a trailing character of the resulting String.
        errorCode = file_to_ram_worker(filename, holderToPopulate, true);
        if (errorCode == ErrorCode.NOERR)
        {
            stringReturnBuffer.set(new String(holderToPopulate.get()));
        }

        return errorCode;
    }

    private ErrorCode file_to_ram_worker(String filename, Holder<byte[]> byteReturnBuffer, boolean bNullTerminate)
    {
        ErrorCode errorCode;

        BufferedInputStream inStream = null;
        try
        {
            File mockFileHandle = new File(filename);

            // File.length is cast to int and is 0 for a missing file; the FileInputStream below
            // then throws and the result is FILE_NOT_FOUND.
            int nLength = (int) mockFileHandle.length();
            int nLengthToRead = nLength;

            if (bNullTerminate)
                nLengthToRead++;

            // With bNullTerminate the buffer is one byte longer, and that last byte stays zero.
            byte[] returnBuffer = new byte[nLengthToRead];

            inStream = new BufferedInputStream(new FileInputStream(mockFileHandle));

            // A single read call; a count other than the file length is reported as IOERR rather
            // than retried.
            int nRead = inStream.read(returnBuffer, 0, nLength);

            if (nRead == nLength)
            {
                // The holder is set only on success, so on any error it keeps its previous
                // contents.
                byteReturnBuffer.set(returnBuffer);
                if (bNullTerminate)
                    returnBuffer[nLength] = 0;
                errorCode = ErrorCode.NOERR;
            }
            else
            {
                log.error("Read expected %d bytes but got %d", nLength, nRead);
                errorCode = ErrorCode.IOERR;
            }
        }
        catch (IOException e)
        {
            // Every IOException, not only a missing file, is reported as FILE_NOT_FOUND.
            errorCode = ErrorCode.FILE_NOT_FOUND;
        }
        finally
        {
            // The error code is already decided, so a failure while closing does not change it.
            if (inStream != null)
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
        }

        return (errorCode);
    }


    /**
     * Tokenizes the text and builds chunks: an AT token followed by a NUMBER starts a new chunk at
     * that address, each following NUMBER adds one byte, COMMENT lexemes go to vecOfStrings, and
     * after QUIT only comments may follow. Both lists belong to the caller and may hold partial
     * results when SYNTAX_ERR is returned.
     */
    private ErrorCode parse_ascii_ti_file_in_ram_to_chunks(String text, ArrayList<DataChunk> vecChunks, ArrayList<String> vecOfStrings)
    {
        ArrayList<Byte> arraylistbyte1;
        ArrayList<Byte> arraylistbyte;
        Tokenizer tokenizer;
        Tokenizer.TokenType uTokenType;
        ErrorCode uErrorCodeToReturn;
        int n;
        int nNumBytes;
        boolean bDoQuit;

        arraylistbyte = new ArrayList<Byte>();
        arraylistbyte1 = new ArrayList<Byte>();
        tokenizer = new Tokenizer(text);
        // n is the start address of the chunk being filled, 0 meaning none yet; nNumBytes is the
        // address of the next byte.
        n = 0;
        bDoQuit = false;
        nNumBytes = 0;

        uTokenType = tokenizer.nextToken();
        while (uTokenType != Tokenizer.TokenType.EOI && uTokenType != Tokenizer.TokenType.ERROR)
        {
            switch (uTokenType)
            {
                default:
                    break;
                case COMMENT:
                    vecOfStrings.add(new String(tokenizer.lexeme()));
                    uTokenType = tokenizer.nextToken();
                    break;
                case QUIT:
                    bDoQuit = true;
                    uTokenType = tokenizer.nextToken();
                    break;
                case AT:
                    // An address after QUIT is a syntax error.
                    if (bDoQuit)
                    {
                        uTokenType = Tokenizer.TokenType.ERROR;
                    }
                    else
                    {
                        // Flushes the bytes gathered so far as a chunk at the old start address
                        // before switching; an AT with no bytes since the previous one adds no
                        // chunk.
                        if (arraylistbyte.size() != 0)
                        {
                            byte[] datarray = BinaryUtils.unbox(arraylistbyte);
                            vecChunks.add(new DataChunk(n, datarray));
                            arraylistbyte.clear();
                        }
                    }

                    // AT must be followed by a NUMBER giving the address; anything else ends
                    // parsing with an error.
                    if (tokenizer.nextToken() != Tokenizer.TokenType.NUMBER)
                    {
                        uTokenType = Tokenizer.TokenType.ERROR;
                    }
                    else
                    {
                        nNumBytes = tokenizer.value();
                        n = nNumBytes;
                        uTokenType = tokenizer.nextToken();
                    }
                    break;
                case NUMBER:
                    // A byte after QUIT, before any AT, or after an AT whose address is 0 is an
                    // error.
                    if (bDoQuit || n == 0 )
                    {
                        uTokenType = Tokenizer.TokenType.ERROR;
                    }
                    else
                    {
                        // Bytes landing at addresses 65534 and 65535 go to a separate list, which
                        // becomes its own chunk at 65534 once parsing ends.
                        if ((nNumBytes == 65534) || (nNumBytes == 65535))
                        {
                            arraylistbyte1.add( tokenizer.byteValue() );
                            if (nNumBytes == 65534)
                            {
                                // The byte at 65534 ends the current chunk, which is flushed with
                                // its original start address.
                                if (arraylistbyte.size() != 0)
                                {
                                    byte[] datarray = BinaryUtils.unbox(arraylistbyte);
                                    vecChunks.add(new DataChunk(n, datarray));
                                    arraylistbyte.clear();
                                }
                                nNumBytes++;
                            }
                            else
                            {
                                // After 65535 the next byte starts a fresh chunk at 65536.
                                // Example: AT 65520 followed by 18 bytes gives a 14-byte chunk at
                                // 65520, a 2-byte chunk at 65536, and finally the 2-byte chunk at
                                // 65534.
                                n = 65536;
                                nNumBytes = 65536;
                            }

                        }
                        else
                        {
                            arraylistbyte.add( tokenizer.byteValue() );
                            nNumBytes++;
                        }
                        uTokenType = tokenizer.nextToken();
                    }
                    break;
            }
        }

        // Stopping on ERROR, including an AT not followed by a number, yields SYNTAX_ERR.
        if (uTokenType != Tokenizer.TokenType.EOI)
        {
            uErrorCodeToReturn = ErrorCode.SYNTAX_ERR;
        }
        else
        {
            // The last chunk is added whenever an address was set, even if no bytes followed it.
            if (n != 0)
            {
                byte[] datarray = BinaryUtils.unbox(arraylistbyte);
                vecChunks.add(new DataChunk(n, datarray));
            }

            // The chunk at 65534 is appended after all other chunks, including those at higher
            // addresses.
            if (arraylistbyte1.size() != 0)
            {
                byte[] datarray = BinaryUtils.unbox(arraylistbyte1);
                vecChunks.add(new DataChunk(65534, datarray));
            }

            uErrorCodeToReturn = ErrorCode.NOERR;
        }


        return uErrorCodeToReturn;
    }

}
