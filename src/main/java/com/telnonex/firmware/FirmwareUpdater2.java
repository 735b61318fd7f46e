/*
 * Drives device firmware updates over a DeviceTransport with three framings: a TI bootstrap
 * loader, an FP RAM loader, and a newer length-prefixed DFU protocol. setUpdatePackage must accept
 * a complete package before either update sequence runs. The first sequence erases and unlocks the
 * TI loader, loads the RAM loader's chunks and jumps to it. The second sequence streams the
 * application chunks through the FP loader and then boots them. Every transfer goes through
 * burn_it and write, and these share one 64-byte I/O buffer and the last-NAK fields. Calls
 * therefore must not overlap, and a reply must be read before the next command is sent.
 */
package com.telnonex.firmware;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;
import com.telnonex.core.values.IntValued;
import com.telnonex.dfu.protocol.BootOpRequest;
import com.telnonex.dfu.protocol.DfuRequest;
import com.telnonex.dfu.protocol.DfuResponse;
import com.telnonex.dfu.protocol.EraseFlashRequest;
import com.telnonex.dfu.protocol.FlashUtilityRequest;
import com.telnonex.dfu.protocol.FlashUtilityResponse;
import com.telnonex.dfu.protocol.HelloResponse;
import com.telnonex.dfu.protocol.NakResponse;
import com.telnonex.dfu.protocol.WriteMemRequest;
import com.telnonex.ramdfu.messages.CommandMessage;
import com.telnonex.ramdfu.messages.CrcRequest;
import com.telnonex.ramdfu.messages.RamDfuResponse;
import com.telnonex.ramdfu.messages.SetMemRequest;
import com.telnonex.ramdfu.messages.VersionResponse;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.ProgressTracker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class FirmwareUpdater2 {
    private static final Logger2 log = Logger2.getLogger(FirmwareUpdater2.class);

    /**
     * Selects how burn_it frames each data block and how send_chunk checks a chunk once it has
     * been written.
     */
    public enum UpdateTarget { 
        TI_BSL,
        FP_BSL,
        FP_NEW_DFU
    }

    /**
     * Details of the most recent NAK. NDP_IsNak and check_fp_result set them, and burn_it clears
     * them at the start of every block, so after a failure they describe the block that failed.
     */
    public int nakCode;
    public int nakParam32;
    public int nakParam16;

    /**
     * The password frame is one length byte, one command byte and these 32 bytes, which is 34
     * bytes in all.
     */
    private static final int PASSWORD_SIZE = 32;
    private static final int TI_DFU_REPORT_ID = 63;
    private static final int BCMD_RX_PASSWORD = 0x11;
    private static final int BCMD_LOAD_PC = 0x17;
    private static final int BCMD_RX_DATA_BLOCK_FAST = 0x1B;
    private static final int BRSP_DATA_REPLY = 58;
    private static final int BRSP_MESSAGE_REPLY = 59;
    /**
     * send_array uses these as the largest payload per block. At 48 bytes, a TI frame is 5 + 48 =
     * 53 bytes, which fits in the 64-byte I/O buffer.
     */
    private static final int TI_MAX_DATA_BLOCK_SIZE = 48;
    private static final int FP_MAX_DATA_BLOCK_SIZE = 57;
    
    private DeviceTransport channel;
    private MxuPackageInfo updatePkg;
    private MxuPackageParser firmwareHelper;
    /**
     * Shared transmit and receive buffer. Many commands write their reply back into it, so every
     * command overwrites the previous contents.
     */
    private byte[] byIoBuffer = new byte[64];

    public FirmwareUpdater2(DeviceTransport c) {
        channel = c;
    }

    /**
     * With no channel this returns CHAN_OPEN_FAIL. Otherwise it maps the channel's status code to
     * an ErrorCode.
     */
    ErrorCode open () {
        ErrorCode e = ErrorCode.CHAN_OPEN_FAIL;
        if ( null != channel ) {
            e = ErrorCode.getErrorFromCode(channel.open().getCode());
        }
        return e;
    }

    /**
     * close and disconnect return GENERAL_ERR when there is no channel. Otherwise they map the
     * channel's own status code.
     */
    ErrorCode close() {
        ErrorCode e = ErrorCode.GENERAL_ERR;
        if ( null != channel ) {
            e = ErrorCode.getErrorFromCode(channel.close().getCode());
        }
        return e;
    }

    ErrorCode disconnect() {
        ErrorCode e = ErrorCode.GENERAL_ERR;
        if ( null != channel ) {
            e = ErrorCode.getErrorFromCode(channel.ioctl(DeviceTransport.IOCTL_DISCONNECT, 0).getCode());
        }
        return e;
    }

    /**
     * Only a non-null, complete package replaces the stored one. When a package is rejected, the
     * earlier package stays in effect.
     */
    ErrorCode setUpdatePackage(MxuPackageInfo pkg) {
        ErrorCode err = ErrorCode.DFU_FP_PACKAGE_INCOMPLETE;

        if ( null != pkg && pkg.isComplete() ) {
            err = ErrorCode.NOERR;
            updatePkg = pkg;
        }
        return err;
    }

    /**
     * Reads the package's HW_VER value into the holder. It needs an accepted package, because it
     * dereferences updatePkg directly.
     */
    ErrorCode getPackageHwVer(final Holder<Integer> hwVer) {
        ErrorCode err = ErrorCode.NOERR;
        if ( ((null == hwVer)) ) {
            err = ErrorCode.PARAM_ERR;
        } else if (!updatePkg.isComplete()) {
            err = ErrorCode.DFU_FP_PACKAGE_INCOMPLETE;
        } else {
            Integer hw_ver = updatePkg.getNumericValueForKey("HW_VER");
            hwVer.set(hw_ver);
        }
        return err;
    }

    /**
     * The steps run in order and stop at the first error: erase, unlock, send the RAM loader's
     * chunks over TI_BSL, then jump. No progress is reported.
     */
    ErrorCode deviceFirmwareUpdateFromFpPkg1() {
        ErrorCode err = ErrorCode.NOERR;

        if ( !updatePkg.isComplete() ) {
            throw new AssertionError("Update package is not complete in deviceFirmwareUpdateFromFpPkg1()");
        }

        err = ti_eraseDevice();
        if ( ErrorCode.NOERR == err ) {
            err = ti_unlockDevice();
        }
        if ( ErrorCode.NOERR == err ) {
            err = sendChunks(updatePkg.getRamBsl().getChunks(), UpdateTarget.TI_BSL, TI_MAX_DATA_BLOCK_SIZE, null);
        }
        if( ErrorCode.NOERR == err ) {
            // The jump is sent without waiting for a reply, so NOERR here only means the frame was
            // written to the channel.
            err = ti_setDevicePC(9476, false);
        }
        return err;
    }

    /**
     * The dog_io calls always return NOERR. The outcome therefore depends on the application chunk
     * transfer, which reports progress, and on the final boot command.
     */
    ErrorCode deviceFirmwareUpdateFromFpPkg2(ProgressTracker prog) {
        ErrorCode err = ErrorCode.NOERR;
        if ( !updatePkg.isComplete() ) {
            throw new AssertionError("Update package is not complete in deviceFirmwareUpdateFromFpPkg2()");
        }

        err = dog_io(4);
        if ( err == ErrorCode.NOERR ) {
            err = sendChunks( updatePkg.getApplication().getChunks(), UpdateTarget.FP_BSL, FP_MAX_DATA_BLOCK_SIZE, prog );
            if ( err == ErrorCode.NOERR ) {
                err = dog_io(5);
                if (err == ErrorCode.NOERR) {
                    err = fp_bootApp();
                }
            }
        }
        return err;
    }

    /**
     * Chunks are sent in list order and the loop stops at the first chunk that fails. An empty
     * list returns NOERR.
     */
    ErrorCode sendChunks(ArrayList<com.telnonex.firmware.DataChunk> chunks, UpdateTarget updateTarget, int max_block_size, ProgressTracker prog) {
        ErrorCode err = ErrorCode.NOERR;
        int numChunks = chunks.size();

        for ( int c = 0; (err == ErrorCode.NOERR) && (c < numChunks); ++c ) {
            err = send_chunk(chunks.get(c), updateTarget, max_block_size, prog);
        }
        return err;
    }

    /**
     * Sends a password that is deliberately wrong, with its last two bytes zeroed.
     */
    ErrorCode ti_eraseDevice() {
        byte[] bogusPassword = new byte[PASSWORD_SIZE];
        Arrays.fill(bogusPassword, (byte) 0xFF);
        bogusPassword[(PASSWORD_SIZE-2)] = 0;
        bogusPassword[(PASSWORD_SIZE-1)] = 0;

        Holder<Integer> bytesXfered = new Holder<Integer>();
        bytesXfered.set(PASSWORD_SIZE + 2);

        // The first byte counts the command plus its payload: 1 + 32 = 33. The 34 bytes written
        // add the count byte itself.
        byIoBuffer[0] = (byte)((PASSWORD_SIZE+1)&0xff);
        byIoBuffer[1] = (byte)BCMD_RX_PASSWORD;

        System.arraycopy(bogusPassword, 0, byIoBuffer, 2, PASSWORD_SIZE);

        ErrorCode err = write_ti_and_check_rsp(byIoBuffer, bytesXfered);
        // A password error is the expected outcome and is treated as success, because
        // write_ti_and_check_rsp logs that reply as the device having been erased.
        if (err == ErrorCode.DFU_TI_PASSWORD_ERROR) {
            err = ErrorCode.NOERR;
        }

        return err;
    }

    /**
     * Sends an all-0xFF password after the erase. Any BSL status other than NoErr is returned as a
     * failure.
     */
    ErrorCode ti_unlockDevice() {
        byte[] bogusPassword = new byte[PASSWORD_SIZE];
        Arrays.fill(bogusPassword, (byte)0xff);

        Holder<Integer> bytesXfered = new Holder<Integer>();
        bytesXfered.set(PASSWORD_SIZE + 2);

        byIoBuffer[0] = (byte)((PASSWORD_SIZE+1)&0xff);
        byIoBuffer[1] = (byte)BCMD_RX_PASSWORD;

        System.arraycopy(bogusPassword, 0, byIoBuffer, 2, PASSWORD_SIZE);

        return write_ti_and_check_rsp(byIoBuffer, bytesXfered);
    }

    ErrorCode ti_setDevicePC( int adrs ) {
        return ti_setDevicePC(adrs, true);
    }

    /**
     * The address is sent as three little-endian bytes. For example, 0x012345 goes out as 0x45,
     * 0x23, 0x01, and any bits above bit 23 are dropped.
     */
    ErrorCode ti_setDevicePC( int adrs, boolean bCheckRsp ) {
        Holder<Integer> bytesXfered = new Holder<Integer>();
        bytesXfered.set(5);

        byIoBuffer[0] = 4;
        byIoBuffer[1] = BCMD_LOAD_PC;
        byIoBuffer[2] = (byte)(adrs & 0xff);
        byIoBuffer[3] = (byte)((adrs >> 8) & 0xff);
        byIoBuffer[4] = (byte)((adrs >> 16) & 0xff);

        // Without a reply check, only the 5 frame bytes are written and nothing is read back.
        if(bCheckRsp)
            return write_ti_and_check_rsp(byIoBuffer, bytesXfered);
        else
            return write(byIoBuffer, 5, null, null, 0);
    }

    /**
     * Switches the channel to output report 1, sends the one-byte boot command, and reads a
     * one-byte ACK or NAK into the shared buffer for check_fp_result.
     */
    ErrorCode fp_bootApp() {
        Holder<Integer> ioctlResult = new Holder<Integer>();

        if ( null != channel ) {
            channel.ioctl(DeviceTransport.IOCTL_SET_REPORT_ID, DeviceTransport.RPT_OUT_ID_1);
        }

        CommandMessage bootCmd = new CommandMessage(CommandMessage.BOOT_APP);
        bootCmd.fillBytes(byIoBuffer, 0);

        ErrorCode err = write(byIoBuffer, 1, byIoBuffer, ioctlResult, 1);

        if ( err == ErrorCode.NOERR ) {
            err = check_fp_result(byIoBuffer);
        }

        return err;
    }

    /**
     * Sends the hardware version command over report 1, and on ACK parses the version reply from
     * the shared buffer.
     */
    ErrorCode fp_getHwVersion(final Holder<Integer> pHwVer) {
        Holder<Integer> ioctlResult = new Holder<Integer>();

        ErrorCode retE = ErrorCode.NOERR;

        // A null holder returns NOERR without sending anything.
        if ( null == pHwVer ) {
            retE = ErrorCode.NOERR;
        } else {

            if (null != channel) {
                channel.ioctl(DeviceTransport.IOCTL_SET_REPORT_ID, DeviceTransport.RPT_OUT_ID_1);
            }

            CommandMessage versionCmd = new CommandMessage(CommandMessage.HW_VER);
            versionCmd.fillBytes(byIoBuffer, 0);
            retE = write(byIoBuffer, 1, byIoBuffer, ioctlResult, 1);

            if (retE == ErrorCode.NOERR) {
                retE = check_fp_result(byIoBuffer);
            }
            if (retE != ErrorCode.NOERR) {
                pHwVer.set(0xff);  // Indicate unknown HW version
            } else {
                // The version reply is parsed from offset 1, after the ACK status byte at offset
                // 0.
                VersionResponse rsp = (VersionResponse) RamDfuResponse.getResponse(byIoBuffer, 1);
                pHwVer.set(rsp.version);
            }
        }

        return retE;
    }

    /**
     * Exchanges a HELLO request. pResult is filled only when the reply parses as a HelloResponse;
     * any other reply still returns NOERR and leaves pResult unchanged.
     */
    ErrorCode NDP_Hello(DeviceInfo pResult) {
        ErrorCode retE = ErrorCode.NOERR;
        Holder<byte[]> pResp = null;

        if ( null == pResult ) {
            retE = ErrorCode.PARAM_ERR;
        } else {
            DfuRequest hello = DfuRequest.getRequest(DfuRequest.HELLO);

            pResp = new Holder<byte[]>();
            retE = NDP_exchange( hello, pResp );
            if ( retE == ErrorCode.NOERR ) {
                DfuResponse rsp = DfuResponse.getResponse(pResp.get());

                if ( null != rsp ) {
                    if (rsp instanceof HelloResponse ) {
                        HelloResponse hr = (HelloResponse) rsp;
                        pResult.assignFrom(hr);
                    }
                }
            }
        }
        return retE;
    }

    /**
     * The reply is discarded, so the caller sees only the exchange status, which is NAK if the
     * device refused.
     */
    public ErrorCode NDP_EraseFlash( int pageAlignedStartAddr, int pagesToErase ) {
        Holder<byte[]> pResp = null;
        EraseFlashRequest eraseRequest = new EraseFlashRequest();
        eraseRequest.pageAlignedStartAddr = pageAlignedStartAddr;
        eraseRequest.pagesToErase = pagesToErase;

        pResp = new Holder<byte[]>();
        return NDP_exchange( eraseRequest, pResp );
    }

    /**
     * A null holder throws AssertionError. On NOERR the CRC is stored only if the reply is a
     * FlashUtilityResponse, so the holder may stay empty.
     */
    ErrorCode NDP_Crc(int startAddress, int bytesToCrc, Holder<Integer> pOutCrc) {
        Holder<byte[]> pResp;
        ErrorCode retE = ErrorCode.NOERR;

        if( null == pOutCrc ) {
            throw new AssertionError("OutCrc is null in NDP_Crc");
        } else {
            FlashUtilityRequest ndpCrc = new FlashUtilityRequest();

            ndpCrc.op = 4;  // CRC operation
            ndpCrc.startAddress = startAddress;
            ndpCrc.count = bytesToCrc;

            pResp = new Holder<byte[]>();
            retE = NDP_exchange( ndpCrc, pResp );
            if ( retE == ErrorCode.NOERR ) {
                DfuResponse rsp = DfuResponse.getResponse(pResp.get());
                if( rsp instanceof FlashUtilityResponse ) {
                    FlashUtilityResponse results = (FlashUtilityResponse) rsp;
                    if ( pOutCrc != null ) {
                        pOutCrc.set(results.crc16);
                    }
                }
            }
        }
        return retE;
    }

    /**
     * Hardware types outside the listed cases are logged and rejected with UNSUPPORTED_DEVICE, and
     * nothing is sent.
     */
    ErrorCode NDP_ActivateImage(int hwType) {
        ErrorCode err = ErrorCode.NOERR;
        BootOpRequest bor = new BootOpRequest();
        Holder<byte[]> pResp;

        // Hardware types that support image activation
        switch (hwType) {
            case 16:
            case 18:
            case 30:
            case 31:
            case 21:
            case 22:
            case 33:
            case 34:
                break;
            default:
                log.error("NDP_ActivateImage() unsupported h/w type: " + hwType);
                err = ErrorCode.UNSUPPORTED_DEVICE;
                break;
        }
        if ( ErrorCode.NOERR == err ) {
            bor.op = 1;  // Boot ACTIVATE image

            pResp = new Holder<byte[]>();
            err = NDP_exchange( bor, pResp );
        }
        return err;
    }

    /**
     * A null response counts as a NAK, but only a parsed NakResponse updates the NAK fields.
     */
    public boolean NDP_IsNak(byte[] resp) {
        boolean bNak = false;
        if (null == resp) {
            bNak = true;
        } else {
            DfuResponse rsp = DfuResponse.getResponse(resp);
            if (null != rsp) {
                if (rsp instanceof NakResponse) {
                    bNak = true;
                    NakResponse nak = (NakResponse) rsp;
                    nakCode = nak.errorCode;
                    nakParam32 = nak.param32;
                    nakParam16 = nak.param16;
                }
            }
        }
        return bNak;
    }

    /**
     * Reads the reply in two stages. The request goes out and a 4-byte length header comes back,
     * then exactly that many body bytes are read. The result is rebuilt as header plus body,
     * because DfuResponse.getResponse parses the whole buffer. A short read gives NO_DATA, a NAK
     * gives NAK, and only a good reply is placed in pResp.
     */
    private ErrorCode NDP_exchange(DfuRequest req, final Holder<byte[]> pResp) {
        ErrorCode err = ErrorCode.NOERR;
        byte[] tmp = null;
        Holder<Integer> pio_len = new Holder<Integer>();
        pio_len.set(4);
        tmp = new byte[4];

        byte[] p = req.getByteStream();
        int txLen = req.transmitLength();

        err = write(p, txLen, tmp, pio_len, 2);
        if ( ErrorCode.NOERR == err ) {
            if ( pio_len.get() != 4 ) {
                err = ErrorCode.NO_DATA;
            } else {
                int rspLen = BinaryUtils.bytesToInt32(tmp, 0);
                // Rejects negative lengths, and lengths where adding the 4 header bytes would
                // overflow an int.
                if ( rspLen < 0 || rspLen > Integer.MAX_VALUE - 4 ) {
                    err = ErrorCode.BAD_RSP;
                } else {
                    byte[] rsp = new byte[rspLen+4];
                    pio_len.set(rspLen);
                    // With a null transmit buffer this call only receives, filling rsp from offset
                    // 0.
                    err = write(null, 0, rsp, pio_len, 1);
                    // Shift the body behind the 4-byte length header
                    System.arraycopy(rsp, 0, rsp, 4, rspLen);
                    // For example, a header of 12 gives a 16-byte rsp: the 4 header bytes followed
                    // by the 12 body bytes.
                    System.arraycopy(tmp, 0, rsp, 0, 4);
                    if ( ErrorCode.NOERR == err ) {
                        if ( pio_len.get() != rspLen ) {
                            err = ErrorCode.NO_DATA;
                        } else {
                            if ( NDP_IsNak(rsp) ) {
                                err = ErrorCode.NAK;
                            } else {
                                err = ErrorCode.NOERR;
                                pResp.set(rsp);
                            }
                        }
                    }
                }
            }
        }
        return err;
    }

    private ErrorCode dog_io( int dir ) {
        return ErrorCode.NOERR;
    }

    /**
     * Byte 0 of the result decides the outcome: ACK gives NOERR, and any byte other than ACK or
     * NAK gives BAD_RSP. A NAK is parsed, its details are recorded in the NAK fields, and its code
     * is mapped.
     */
    private ErrorCode check_fp_result( byte[] result ) {
        ErrorCode retE = ErrorCode.NOERR;

        if ( (result[0] & 0xff) == RamDfuResponse.ACK ) {
            retE = ErrorCode.NOERR;
        } else if ( (result[0] & 0xff) != RamDfuResponse.NAK ) {
            retE = ErrorCode.BAD_RSP;
        } else {
            com.telnonex.ramdfu.messages.NakResponse nak = (com.telnonex.ramdfu.messages.NakResponse) RamDfuResponse.getResponse(result);
            nakCode = nak.code;
            nakParam32 = nak.param32;
            nakParam16 = nak.param16;
            // NAK codes that are not listed here become BAD_RSP.
            switch ( nak.code ) {
                case com.telnonex.ramdfu.messages.NakResponse.VECTOR_NOT_4400:
                    retE = ErrorCode.DFU_FP_BAD_RESET_VECTOR;
                    break;
                case com.telnonex.ramdfu.messages.NakResponse.CRC_FAIL:
                    retE = ErrorCode.DFU_FP_CRC_FAIL;
                    break;
                case com.telnonex.ramdfu.messages.NakResponse.MEMCMP_FAIL:
                    retE = ErrorCode.DFU_FP_MEMCMP_FAIL;
                    break;
                case com.telnonex.ramdfu.messages.NakResponse.BAD_CMD:
                    retE = ErrorCode.DFU_FP_UNKOWN_COMMAND;
                    break;
                default:
                    retE = ErrorCode.BAD_RSP;
                    break;
            }
        }
        return retE;
    }

    /**
     * Writes one block, count bytes taken from pbyData at offset, to device address adrs, using
     * the framing of the chosen target. An unknown target returns PARAM_ERR. The report ID is set
     * to the TI report for every target.
     */
    ErrorCode burn_it(int adrs, int count, byte[] pbyData, int offset, UpdateTarget updateTarget) {
        ErrorCode retE = ErrorCode.NOERR;

        // Clearing these first means any NAK values seen afterwards belong to this block.
        nakCode = 0;
        nakParam32 = 0;
        nakParam16 = 0;

        if ( null != channel ) {
            channel.ioctl(DeviceTransport.IOCTL_SET_REPORT_ID, TI_DFU_REPORT_ID);
        }

        if ( updateTarget == UpdateTarget.TI_BSL ) {

            // For example, with count 48, protLen is 52 (command, 3 address bytes and 48 data
            // bytes), and 53 bytes are written including the length byte.
            int protLen = count + 4; //report ID is implied
            byIoBuffer[0] = (byte)protLen;
            byIoBuffer[1] = (byte)BCMD_RX_DATA_BLOCK_FAST;

            BinaryUtils.int24ToBytes(byIoBuffer, 2, adrs);
            System.arraycopy(pbyData, offset, byIoBuffer, 5, count );

            // The TI path reads no reply, so a failed flash write is not detected per block.
            retE = write(byIoBuffer, protLen+1, null, null, 0);

        } else if ( updateTarget == UpdateTarget.FP_BSL ) {

            SetMemRequest mr = new SetMemRequest();
            mr.address = adrs;
            mr.dataLen = count;
            mr.data = new byte[count];
            System.arraycopy(pbyData, offset, mr.data, 0, count);
            mr.fillBytes(byIoBuffer, 0);

            byte[] inBuffer = new byte[64];

            Holder<Integer> i = new Holder<Integer>();

            // The reply goes into a fresh buffer, so byIoBuffer still holds the request while the
            // reply is checked.
            retE = write(byIoBuffer, mr.transmitLength(), inBuffer, i, 2);
            if (retE == ErrorCode.NOERR) {
                retE = check_fp_result(inBuffer);
            }
        } else if ( updateTarget == UpdateTarget.FP_NEW_DFU ) {
            byte [] inBuffer = new byte[count + 16];
            WriteMemRequest writeRequest = new WriteMemRequest();
            // The header length is the payload plus 12 bytes.
            writeRequest.header.len = count + 12;
            writeRequest.address = adrs;
            writeRequest.count = count;
            writeRequest.data = new byte[count];
            System.arraycopy(pbyData, offset, writeRequest.data, 0, count);
            retE = NDP_exchange(writeRequest, new Holder<byte[]>());
        } else {
            retE = ErrorCode.PARAM_ERR;
        }
        return retE;
    }

    /**
     * Splits data into blocks of at most max_block_size and advances the device address with each
     * one. For example, 100 bytes at a size of 48 go out as 48, 48 and 4. The loop stops after the
     * first failing block. Empty data sends nothing and returns NOERR.
     */
    ErrorCode send_array( int startAddrToBurnIn, byte[] data, UpdateTarget updateTarget, int max_block_size, ProgressTracker prog ) {
        ErrorCode err = ErrorCode.NOERR;
        int byteToTx = data.length;
        int xfered = 0; // bytes sent from in buffer.
        int bytesToSend;

        while ( (byteToTx != 0) && (err == ErrorCode.NOERR) ) {
            if (updateTarget != UpdateTarget.FP_NEW_DFU) {
                bytesToSend = Math.min(byteToTx, max_block_size);
            } else {
                // With FP_NEW_DFU, 16 bytes of each block are kept for the header. At a size of
                // 64, each block carries at most 48 data bytes.
                bytesToSend = Math.min(byteToTx, max_block_size - 16); // Exclude header length from payload size
            }
            err = burn_it(startAddrToBurnIn, bytesToSend, data, xfered, updateTarget);
            xfered += bytesToSend;
            startAddrToBurnIn +=  bytesToSend;
            byteToTx -= bytesToSend;
            if ( prog != null ) {
                prog.reportJustDid( bytesToSend );
            }
        }
        return err;
    }

    /**
     * Writes the chunk, then verifies it according to the target. FP_BSL has the device compare
     * against the expected CRC. FP_NEW_DFU reads the CRC back and compares it here. TI_BSL has no
     * check.
     */
    ErrorCode send_chunk(final com.telnonex.firmware.DataChunk chunk, UpdateTarget updateTarget, int max_block_size, ProgressTracker prog) {

        ErrorCode ret = send_array( chunk.address, chunk.data, updateTarget, max_block_size, prog);

        if ( ret == ErrorCode.NOERR ) {

            if ( null != channel ) {
                channel.ioctl(DeviceTransport.IOCTL_SET_REPORT_ID, TI_DFU_REPORT_ID);
            }

            // The device answers with an ACK or NAK in the shared buffer, and a CRC mismatch
            // arrives as a NAK that maps to DFU_FP_CRC_FAIL.
            if ( updateTarget == UpdateTarget.FP_BSL ) {
                Holder<Integer> rdLen = new Holder<Integer>();
                CrcRequest crc = new CrcRequest();
                crc.dataLen = chunk.data.length;
                crc.address = chunk.address;
                crc.expectedCrc = chunk.crc;

                crc.fillBytes(byIoBuffer, 0);

                ret = write(byIoBuffer, crc.transmitLength(), byIoBuffer, rdLen, 1);
                if (ret == ErrorCode.NOERR) {
                    ret = check_fp_result(byIoBuffer);
                }
            } else if ( updateTarget == UpdateTarget.FP_NEW_DFU ) {
                // A mismatch is reported as DFU_FP_CRC_FAIL, just as the FP_BSL path reports it.
                Holder<Integer> crc = new Holder<Integer>();

                ret = NDP_Crc( chunk.address, chunk.data.length, crc);
                if ( ErrorCode.NOERR == ret ) {
                    if( crc.get().intValue() != chunk.crc ) {
                        ret = ErrorCode.DFU_FP_CRC_FAIL;
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Sends bufferLen bytes from data on the TI report, then reads the reply back into data.
     * bufferLen is overwritten with the number of bytes received.
     */
    ErrorCode write_ti_and_check_rsp(byte[] data, Holder<Integer> bufferLen ) {
        ErrorCode retE = ErrorCode.NOERR;

        if ( null != channel ) {
            channel.ioctl(DeviceTransport.IOCTL_SET_REPORT_ID, TI_DFU_REPORT_ID);
        }

        Holder<Integer> rdLen = new Holder<Integer>();

        // The reply overwrites the request in the same array, so callers must not reuse its
        // contents afterwards.
        retE = write(data, bufferLen.get(), data, rdLen, 1);

        if ( retE == ErrorCode.NOERR ) {

            if( bufferLen != null ) {
                bufferLen.set(rdLen.get());
            }
            // A message reply has its status code at byte 2. Any other reply type is returned as
            // BAD_RSP.
            if ( data[1] == (byte)BRSP_MESSAGE_REPLY ) {
                BslReply r = BslReply.fromValue(data[2]);

                log.debug("TI BSL result: "+r);

                switch( r ) {
                    case NoErr:
                        log.debug("A-OK");
                        break;
                    case FlashWriteCheckFail:
                        retE = ErrorCode.DFU_TI_FLASH_WRITE_CHECK_FAIL;
                        log.debug("Flash write CRC check failed");
                        break;
                    case FlashFailBitSet:
                        retE = ErrorCode.DFU_TI_FLASH_FAIL_BIT_SET;
                        log.debug("Flash controller fail bit set");
                        break;
                    case VoltageChangeDuringProgram:
                        retE = ErrorCode.DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM;
                        log.debug("Voltage change while writing - VPE set");
                        break;
                    case BslLocked:
                        retE = ErrorCode.DFU_TI_BSL_LOCKED;
                        log.debug("BSL is locked");
                        break;
                    case PasswordError:
                        retE = ErrorCode.DFU_TI_PASSWORD_ERROR;
                        log.debug("Password error - device erased");
                        break;
                    case WriteForbidden:
                        retE = ErrorCode.DFU_TI_WRITE_FORBIDDEN;
                        log.debug("Write forbidden");
                        break;
                    case UnknownCommand:
                        retE = ErrorCode.DFU_TI_UNKNOWN_COMMAND;
                        log.debug("Unknown command");
                        break;
                    case TooBigForBuff:
                        retE = ErrorCode.DFU_TI_TOO_BIG_FOR_BUFF;
                        log.debug("Request too big for BSL input buffer");
                        break;
                    // A status code without a case is only logged, and the result stays NOERR.
                    default:
                        log.debug("??? (0x%02X)", data[2]);
                        break;
                }
                log.debug("\n");

            } else if ( data[1] == (byte)BRSP_DATA_REPLY ) {
                log.debug("TI Data replies are not requested or supported\n");
                retE = ErrorCode.BAD_RSP;
            } else {
                log.debug("Unkonwn TI core response: 0x%02X\n", data[1]);
                retE = ErrorCode.BAD_RSP;
            }
        } else {
            log.debug("Channel error: "+retE);
        }
        return retE;
    }

    /**
     * Wraps the first txBytes bytes of txBuf for the channel. A null txBuf sends nothing and only
     * receives. The flags value is passed to the channel unchanged. With no channel the result is
     * NOCOMM.
     */
    ErrorCode write(byte[] txBuf, int txBytes, byte[] rxBuf, Holder<Integer> rxBytes, int flags ) {
        ByteBuffer l_rxBuf = null;

        if ( null != txBuf) {
            ByteBuffer b = ByteBuffer.wrap(txBuf);
            ((Buffer) b).limit(txBytes);
            l_rxBuf = b;
        }
        ErrorCode retE = ErrorCode.NOCOMM;

        if ( null != channel ) {
            retE = ErrorCode.getErrorFromCode(channel.write(l_rxBuf, rxBuf, rxBytes, flags).getCode());
        }
        return retE;
    }

    /**
     * Status codes from a TI message reply. fromValue maps byte 2 of the reply to one of these.
     */
    enum BslReply implements IntValued
    {
        TooBigForBuff             (0x08),
        UnknownCommand            (0x07),
        WriteForbidden            (0x06),
        PasswordError             (0x05),
        BslLocked                 (0x04),
        VoltageChangeDuringProgram(0x03),
        FlashFailBitSet           (0x02),
        FlashWriteCheckFail       (0x01),
        NoErr                     (0x00);

        static private BslReply values[] = null;

        private final int VALUE;

        BslReply( int value )
        {
            this.VALUE = value;
        }

        @Override
        public int value() {return this.VALUE;}

        /**
         * The values array is built once on first use and reused for later lookups through
         * ValueFinder.
         */
        static BslReply fromValue ( int v ) {
            if ( null == values ) values = BslReply.values();
            return com.telnonex.core.values.ValueFinder.findValue( values, v );
        }
    }
}
