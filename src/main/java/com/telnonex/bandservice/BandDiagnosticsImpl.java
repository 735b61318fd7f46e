/*
 * Runs diagnostics on a band through a BandServices session. A caller turns diagnostic mode on
 * with diagnosticModeEnable(true), issues LED, vibrate, button, accelerometer, fault-code,
 * shipping-mode, flash and production-data requests, then turns the mode off again. Every request
 * method first checks the isOn flag kept by diagnosticModeEnable and returns CHAN_OPEN_FAIL while
 * it is false. The object is built around either a FullpowerSynchronizer, which wraps the active
 * ChannelSelector channel and claims the audio modem while the session is open, or a SyncHelper,
 * whose connected() check each request adds before talking to the band. Transport errors come back
 * as ResultCode values through ResultCode.getResultForError.
 */
package com.telnonex.bandservice;

import com.telnonex.band.DataFormat.FaultCode;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.synchromesh.BandServices;
import com.telnonex.synchromesh.BandServices.FlashInfo;
import com.telnonex.synchromesh.BandServices.Timeout;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.SyncHelper;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class BandDiagnosticsImpl implements BandDiagnostics {

    private static final Logger2 log = Logger2.getLogger(BandDiagnosticsImpl.class);

    /**
     * Both values feed the Timeout constructor: the SyncHelper constructor uses TIMEOUT_NORMAL_BLE
     * (5) and the FullpowerSynchronizer constructor uses TIMEOUT_NORMAL (1).
     */
    private static final int TIMEOUT_NORMAL_BLE = 5;
    private static final int TIMEOUT_NORMAL = 1;

    private final static Timeout HT_NORMAL = new Timeout(TIMEOUT_NORMAL_BLE);
    /**
     * Static, so one value is shared by every instance. Each constructor that runs to its end
     * overwrites it, and whichever ran last sets the timeout that all instances pass to
     * setControlRegister.
     */
    private static Timeout gHtNormal;

    /**
     * testAccelerometer averages A2D_AVG readings and passes only when the average lies strictly
     * between A2D_MINVALOK and A2D_MAXVALOK; an average equal to either bound fails.
     */
    private static final int A2D_AVG = 3;
    private static final int A2D_MINVALOK = 550;
    private static final int A2D_MAXVALOK = 1700;

    // direct monitor command ids
    private static final byte DIAC_REASON_SETVIBRATE = 2;
    private static final byte DIAC_REASON_TESTACCEL = 3;
    private static final byte DIAC_REASON_SET_SHIPPING_MODE = 4;
    private static final byte DIAC_REASON_READ_SWITCH = 5;

    /**
     * Non-null only when built from a SyncHelper; each request method then takes its first branch,
     * which returns LOST_COMM before sending anything if syncHelper.connected() is false.
     */
    private SyncHelper syncHelper;
    /**
     * Set only by the first constructor; when present, diagnosticModeEnable also sends hello and
     * keeps the synchronizer's audio-modem-in-use flag raised while the session is open.
     */
    private FullpowerSynchronizer synchronizer;
    /**
     * Null only when the first constructor returned early; diagnosticModeEnable then reports
     * CHAN_OPEN_FAIL and isOn never becomes true.
     */
    private BandServices services;
    /**
     * True from a fully successful diagnosticModeEnable(true) until the next
     * diagnosticModeEnable(false).
     */
    private boolean isOn;

    /**
     * Returns before building services when synchronizer is null or already reports the audio
     * modem in use, which leaves services null. Otherwise it wraps the channel ChannelSelector
     * currently reports as active in a BandServices for the ON_OTHER_MOBILE platform; the channel
     * is not opened here, diagnosticModeEnable opens it.
     */
    public BandDiagnosticsImpl(FullpowerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        if (synchronizer == null || synchronizer.isAudioModemInUse()) return;
        syncHelper = null;
        ChannelSelector sel = ChannelSelector.getChannelSelector();
        DeviceTransport dev = sel.getActiveChannel();
        services = new BandServices(dev, BandServices.PlatformType.ON_OTHER_MOBILE);
        if (services == null) {
            throw new AssertionError();
        }
        gHtNormal = new Timeout(TIMEOUT_NORMAL);
    }

    /**
     * Uses the BandServices the helper supplies for diagnostics and throws AssertionError when
     * either the helper or those services are null. synchronizer stays null, so enabling sends no
     * hello and touches no audio-modem flag.
     */
    public BandDiagnosticsImpl(SyncHelper sh) {
        if (sh == null) {
            throw new AssertionError();
        }
        syncHelper = sh;
        services = syncHelper.svcsForDiagnostics();
        if (services == null) {
            throw new AssertionError("Could not get services for diagnostics");
        }
        gHtNormal = new Timeout(TIMEOUT_NORMAL_BLE);
    }

    /**
     * Enabling opens services, sends hello when a synchronizer is present, then writes 1 to
     * control register 17; disabling writes 0 to that register and closes services. A call that
     * asks for the state already in force (enable while on, disable while off) does nothing and
     * returns OK.
     */
    @Override
    public ResultCode diagnosticModeEnable(boolean enable) {
        ErrorCode ec;
        if (enable && !isOn) {
            if (services == null) {
                return ResultCode.CHAN_OPEN_FAIL;
            }
            // The audio-modem flag is raised before open and lowered again on each failure path
            // below, so it stays raised only while the session is actually on.
            if (synchronizer != null) {
                synchronizer.setAudioModemInUse(true);
            }
            ec = services.open();
            if (ec != ErrorCode.NOERR) {
                if (synchronizer != null) {
                    synchronizer.setAudioModemInUse(false);
                }
                log.error("diagnosticModeEnable failed (1) with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            if (synchronizer != null) {
                BandServices.HelloInfo hi = new BandServices.HelloInfo();
                ec = services.hello(hi, false);
                if (ec != ErrorCode.NOERR) {
                    // open already succeeded, so the channel is closed again before the failure is
                    // reported.
                    services.close();
                    synchronizer.setAudioModemInUse(false);
                    log.error("diagnosticModeEnable failed (2) with error " + ec);
                    return ResultCode.getResultForError(ec);
                }
            }
            ec = services.setControlRegister(17, 1, null, gHtNormal);
            if (ec != ErrorCode.NOERR) {
                services.close();
                if (synchronizer != null) {
                    synchronizer.setAudioModemInUse(false);
                }
                log.error("diagnosticModeEnable failed (3) with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            // Reached only after every step succeeded, so a failed enable leaves isOn false and
            // the channel closed.
            isOn = true;
        } else if (!enable && isOn) {
            // The results of the register write and of close are ignored; disabling always ends
            // with isOn false and returns OK.
            services.setControlRegister(17, 0, null, gHtNormal);
            services.close();
            if (synchronizer != null) {
                synchronizer.setAudioModemInUse(false);
            }
            isOn = false;
        }
        return ResultCode.OK;
    }

    /**
     * Sends monitor command 1 with the 4-byte payload {whichLED, which1to5, 0, 0} and an 8-byte
     * reply buffer whose capacity, 8, is passed in len; the reply is not read. whichLED must be at
     * most 5 or exactly 255, and which1to5 at most 100. For example, setLED(3, 50) sends {3, 50,
     * 0, 0}, while setLED(6, 50) returns PARAM_ERR without contacting the band.
     */
    @Override
    public ResultCode setLED(int whichLED, int which1to5) {
        ErrorCode ec = ErrorCode.NOERR;

        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (which1to5 > 100 || (whichLED > 5 && whichLED != 255)) {
            return ResultCode.PARAM_ERR;
        }
        // Both branches build the same command; the SyncHelper branch only adds the connection
        // check first, a pattern every request method below repeats.
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            byte[] ctar = new byte[4];
            ByteBuffer cmd = ByteBuffer.wrap(ctar);
            cmd.position(0);
            // The byte casts keep only the low 8 bits, so LED 255 goes out as 0xFF.
            cmd.put((byte) whichLED);
            cmd.put((byte) which1to5);
            byte[] btar = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(btar);
            byte[] len = new byte[]{(byte) buf.capacity()};
            ec = services.monitorDirectCommand(1,
                    ctar, btar, len);
            if (ec != ErrorCode.NOERR) {
                log.error("setLED failed with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            return ResultCode.OK;
        }
        // Reached only for an instance built from a FullpowerSynchronizer, so no connection check
        // precedes the command.
        byte[] ctar = new byte[4];
        ByteBuffer cmd = ByteBuffer.wrap(ctar);
        cmd.position(0);
        cmd.put((byte) whichLED);
        cmd.put((byte) which1to5);
        byte[] btar = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(btar);
        byte[] len = new byte[]{(byte) buf.capacity()};
        ec = services.monitorDirectCommand(1,
                ctar, btar, len);
        if (ec != ErrorCode.NOERR) {
            log.error("setLED failed with error " + ec);
            return ResultCode.getResultForError(ec);
        }
        return ResultCode.OK;
    }

    /**
     * Sends DIAC_REASON_SETVIBRATE with payload byte 0 set to 1 for on or 0 for off; the other
     * three payload bytes stay 0, and the 8-byte reply is not read.
     */
    @Override
    public ResultCode setVibrate(boolean on) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            byte[] ctar = new byte[4];
            ByteBuffer cmd = ByteBuffer.wrap(ctar);
            cmd.position(0);
            byte pl = 1;
            cmd.put(on ? pl : (byte) 0);
            byte[] btar = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(btar);
            byte[] len = new byte[]{(byte) buf.capacity()};
            ec = services.monitorDirectCommand(
                    DIAC_REASON_SETVIBRATE, ctar, btar, len);
            if (ec != ErrorCode.NOERR) {
                log.error("setVibrate failed with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            return ResultCode.OK;
        }
        byte[] ctar = new byte[4];
        ByteBuffer cmd = ByteBuffer.wrap(ctar);
        cmd.position(0);
        byte pl = 1;
        cmd.put(on ? pl : (byte) 0);
        byte[] btar = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(btar);
        byte[] len = new byte[]{(byte) buf.capacity()};
        ec = services.monitorDirectCommand(
                DIAC_REASON_SETVIBRATE, ctar, btar, len);
        if (ec != ErrorCode.NOERR) {
            log.error("setVibrate failed with error " + ec);
            return ResultCode.getResultForError(ec);
        }
        return ResultCode.OK;
    }

    /**
     * Sends DIAC_REASON_READ_SWITCH with an all-zero payload. Only on success does it decode the
     * 8-byte reply into buttonState: a nonzero byte 0 means closed, and the 32-bit value that
     * bytesToInt32BE reads from offsets 1 to 4 becomes lastPressedTime. A failed command leaves
     * buttonState untouched.
     */
    @Override
    public ResultCode readButtonStateTo(ButtonState buttonState) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (buttonState == null) {
            return ResultCode.PARAM_ERR;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            byte[] ctar = new byte[4];
            ByteBuffer cmd = ByteBuffer.wrap(ctar);
            cmd.position(0);
            byte[] btar = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(btar);
            byte[] len = new byte[1];
            len[0] = (byte) buf.capacity();
            ec = services.monitorDirectCommand(DIAC_REASON_READ_SWITCH, ctar,
                    btar, len);
            if (ec != ErrorCode.NOERR) {
                log.error("readButtonStateTo failed with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            // monitorDirectCommand fills btar directly, so buf's position is still 0 and get()
            // reads reply byte 0.
            buf.position(0);
            buttonState.closed = buf.get() != 0;
            buttonState.lastPressedTime = BinaryUtils.bytesToInt32BE(btar, 1);
            return ResultCode.OK;
        }
        byte[] ctar = new byte[4];
        ByteBuffer cmd = ByteBuffer.wrap(ctar);
        cmd.position(0);
        byte[] btar = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(btar);
        byte[] len = new byte[1];
        len[0] = (byte) buf.capacity();
        ec = services.monitorDirectCommand(DIAC_REASON_READ_SWITCH, ctar,
                btar, len);
        if (ec != ErrorCode.NOERR) {
            log.error("readButtonStateTo failed with error " + ec);
            return ResultCode.getResultForError(ec);
        }
        buf.position(0);
        buttonState.closed = buf.get() != 0;
        buttonState.lastPressedTime = BinaryUtils.bytesToInt32BE(btar, 1);
        return ResultCode.OK;
    }

    /**
     * Requests A2D_AVG (3) readings with DIAC_REASON_TESTACCEL and all-zero payloads. For each
     * reading it takes the magnitude sqrt(x²+y²+z²) of the three 16-bit values at reply offsets 0,
     * 2 and 4, then averages the three magnitudes. A failed request returns its mapped error at
     * once, so no partial average is ever judged.
     */
    @Override
    public ResultCode testAccelerometer() {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            byte[] ctar = new byte[4];
            ByteBuffer cmd = ByteBuffer.wrap(ctar);
            cmd.position(0);
            byte[] btar = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(btar);
            byte[] len = new byte[]{(byte) buf.capacity()};
            double fAvg = 0.0;
            for (int i = 0; i < A2D_AVG; i++) {
                ec = services.monitorDirectCommand(DIAC_REASON_TESTACCEL,
                        ctar, btar, len);
                if (ec != ErrorCode.NOERR) {
                    log.error("testAccelerometer failed with error " + ec);
                    return ResultCode.getResultForError(ec);
                }
                // btar is reused, and each request overwrites it before these reads.
                double x = BinaryUtils.bytesToInt16BE(btar, 0);
                double y = BinaryUtils.bytesToInt16BE(btar, 2);
                double z = BinaryUtils.bytesToInt16BE(btar, 4);
                double val = Math.sqrt(x * x + y * y + z * z);
                log.info("testAccelerometer got (" + x + ", " + y + ", "
                        + z + ") --> " + val);
                fAvg += val;
            }
            // For example, three readings of (0, 0, 1000) average 1000 and pass, while readings of
            // (300, 400, 0) give magnitude 500 each time, fall below 550 and return TEST_FAILED.
            fAvg /= (double) A2D_AVG;
            log.info("testAccelerometer average = "
                    + fAvg);
            if (fAvg <= (double) A2D_MINVALOK
                    || fAvg >= (double) A2D_MAXVALOK) {
                return ResultCode.TEST_FAILED;
            }
            return ResultCode.OK;
        }
        byte[] ctar = new byte[4];
        ByteBuffer cmd = ByteBuffer.wrap(ctar);
        cmd.position(0);
        byte[] btar = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(btar);
        byte[] len = new byte[]{(byte) buf.capacity()};
        double fAvg = 0.0;
        for (int i = 0; i < A2D_AVG; i++) {
            ec = services.monitorDirectCommand(DIAC_REASON_TESTACCEL,
                    ctar, btar, len);
            if (ec != ErrorCode.NOERR) {
                log.error("testAccelerometer failed with error " + ec);
                return ResultCode.getResultForError(ec);
            }
            double x = BinaryUtils.bytesToInt16BE(btar, 0);
            double y = BinaryUtils.bytesToInt16BE(btar, 2);
            double z = BinaryUtils.bytesToInt16BE(btar, 4);
            double val = Math.sqrt(x * x + y * y + z * z);
            log.info("testAccelerometer got (" + x + ", " + y + ", "
                    + z + ") --> " + val);
            fAvg += val;
        }
        fAvg /= (double) A2D_AVG;
        log.info("testAccelerometer average = "
                + fAvg);
        // Same bounds as the SyncHelper branch: an average of exactly 550 or exactly 1700 fails.
        if (fAvg <= (double) A2D_MINVALOK
                || fAvg >= (double) A2D_MAXVALOK) {
            return ResultCode.TEST_FAILED;
        }
        return ResultCode.OK;
    }

    /**
     * Reads control register (byte) -56 and, only when the read succeeds, converts its value with
     * FaultCode.fromValue into fc[0]. fc needs at least one element, later elements are never
     * written, and fc keeps its old contents on failure.
     */
    @Override
    public ResultCode readBandFaultCodeTo(FaultCode[] fc) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (fc == null || fc.length == 0) {
            return ResultCode.PARAM_ERR;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            int[] cv = new int[1];
            ec = services.getControlRegister((byte) -56, cv);
            if (ec == ErrorCode.NOERR) {
                fc[0] = FaultCode.fromValue(cv[0]);
            }
            return ResultCode.getResultForError(ec);
        }
        int[] cv = new int[1];
        ec = services.getControlRegister((byte) -56, cv);
        if (ec == ErrorCode.NOERR) {
            fc[0] = FaultCode.fromValue(cv[0]);
        }
        return ResultCode.getResultForError(ec);
    }

    /**
     * Sends DIAC_REASON_SET_SHIPPING_MODE with payload {1, delay, 0, 0}; the reply is not read.
     * delay must lie in 5 to 255 inclusive, so 4 or 256 return PARAM_ERR. Delays of 128 and up
     * become negative Java bytes but keep their low 8 bits; for example, 200 goes out as 0xC8.
     */
    @Override
    public ResultCode setShippingModeAfterSecsDelay(int delay) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (delay < 5 || delay > 255) {
            return ResultCode.PARAM_ERR;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            byte[] ctar = new byte[4];
            ByteBuffer cmd = ByteBuffer.wrap(ctar);
            cmd.position(0);
            cmd.put((byte) 1);
            cmd.put((byte) delay);
            byte[] btar = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(btar);
            byte[] len = new byte[]{(byte) buf.capacity()};
            ec = services.monitorDirectCommand(DIAC_REASON_SET_SHIPPING_MODE,
                    ctar, btar, len);
            if (ec != ErrorCode.NOERR) {
                log.error("setShippingModeAfterSecsDelay: failed with error=%s", ec.toString());
                return ResultCode.getResultForError(ec);
            }
            return ResultCode.OK;
        }
        byte[] ctar = new byte[4];
        ByteBuffer cmd = ByteBuffer.wrap(ctar);
        cmd.position(0);
        cmd.put((byte) 1);
        cmd.put((byte) delay);
        byte[] btar = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(btar);
        byte[] len = new byte[]{(byte) buf.capacity()};
        ec = services.monitorDirectCommand(DIAC_REASON_SET_SHIPPING_MODE,
                ctar, btar, len);
        if (ec != ErrorCode.NOERR) {
            log.error("setShippingModeAfterSecsDelay: failed with error=%s", ec.toString());
            return ResultCode.getResultForError(ec);
        }
        return ResultCode.OK;
    }

    /**
     * Lets services.getFlashInfo fill the caller's FlashInfo and returns the mapped result; fi
     * must not be null, and no monitor command is involved.
     */
    public ResultCode flashInfo(FlashInfo fi) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (fi == null) {
            return ResultCode.PARAM_ERR;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            ec = services.getFlashInfo(fi);
            return ResultCode.getResultForError(ec);
        }
        ec = services.getFlashInfo(fi);
        return ResultCode.getResultForError(ec);
    }

    /**
     * Asks services for the production year, month and day in a 3-element array. Only on success
     * does it overwrite the caller's existing Date in place through setTime, so the caller must
     * pass a Date object to receive the result; on failure the Date keeps its old value.
     */
    @Override
    public ResultCode readProductionDate(Date date) {
        ErrorCode ec = ErrorCode.NOERR;
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (date == null) {
            return ResultCode.PARAM_ERR;
        }
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            int[] vals = new int[3];
            ec = services.readProductionDate(vals);
            if (ec == ErrorCode.NOERR) {
                // vals holds year, 1-based month and day. MONTH is 0-based, so month 1 becomes 0.
                // The default time zone applies.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, vals[0]);
                cal.set(Calendar.MONTH, vals[1] - 1);
                cal.set(Calendar.DAY_OF_MONTH, vals[2]);
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                date.setTime(cal.getTimeInMillis());
            }
            return ResultCode.getResultForError(ec);
        }
        int[] vals = new int[3];
        ec = services.readProductionDate(vals);
        if (ec == ErrorCode.NOERR) {
            // Same conversion as in the SyncHelper branch: for example, vals[1] of 3 becomes MONTH
            // 2, which is March.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, vals[0]);
            cal.set(Calendar.MONTH, vals[1] - 1);
            cal.set(Calendar.DAY_OF_MONTH, vals[2]);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            date.setTime(cal.getTimeInMillis());
        }
        return ResultCode.getResultForError(ec);
    }

    /**
     * Each of the four readProduction methods that take an int[] follows one pattern: services
     * fills a Holder<Integer>, and on success its value is unboxed into intRef[0]. intRef needs at
     * least one element and is left unchanged on failure.
     */
    @Override
    public ResultCode readProductionHwRev(int[] intRef) {
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (intRef == null || intRef.length == 0) {
            return ResultCode.PARAM_ERR;
        }
        ErrorCode ec = ErrorCode.NOERR;
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            Holder<Integer> h = new Holder<>();
            ec = services.readProductionHwRev(h);
            if (ec == ErrorCode.NOERR) {
                intRef[0] = h.get().intValue();
            }
            return ResultCode.getResultForError(ec);
        }
        Holder<Integer> h = new Holder<>();
        ec = services.readProductionHwRev(h);
        if (ec == ErrorCode.NOERR) {
            intRef[0] = h.get().intValue();
        }
        return ResultCode.getResultForError(ec);
    }

    /**
     * Same pattern as readProductionHwRev, filled by services.readProductionConfig.
     */
    @Override
    public ResultCode readProductionConfig(int[] intRef) {
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (intRef == null || intRef.length == 0) {
            return ResultCode.PARAM_ERR;
        }
        ErrorCode ec = ErrorCode.NOERR;
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            Holder<Integer> h = new Holder<>();
            ec = services.readProductionConfig(h);
            if (ec == ErrorCode.NOERR) {
                intRef[0] = h.get().intValue();
            }
            return ResultCode.getResultForError(ec);
        }
        Holder<Integer> h = new Holder<>();
        ec = services.readProductionConfig(h);
        if (ec == ErrorCode.NOERR) {
            intRef[0] = h.get().intValue();
        }
        return ResultCode.getResultForError(ec);
    }

    /**
     * Same pattern as readProductionHwRev, filled by services.readProductionTestInfo.
     */
    @Override
    public ResultCode readProductionTestInfo(int[] intRef) {
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (intRef == null || intRef.length == 0) {
            return ResultCode.PARAM_ERR;
        }
        ErrorCode ec = ErrorCode.NOERR;
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            Holder<Integer> h = new Holder<>();
            ec = services.readProductionTestInfo(h);
            if (ec == ErrorCode.NOERR) {
                intRef[0] = h.get().intValue();
            }
            return ResultCode.getResultForError(ec);
        }
        Holder<Integer> h = new Holder<>();
        ec = services.readProductionTestInfo(h);
        if (ec == ErrorCode.NOERR) {
            intRef[0] = h.get().intValue();
        }
        return ResultCode.getResultForError(ec);
    }

    /**
     * Same pattern as readProductionHwRev, filled by services.readProductionOther.
     */
    @Override
    public ResultCode readProductionOther(int[] intRef) {
        if (!isOn) {
            return ResultCode.CHAN_OPEN_FAIL;
        }
        if (intRef == null || intRef.length == 0) {
            return ResultCode.PARAM_ERR;
        }
        ErrorCode ec = ErrorCode.NOERR;
        if (syncHelper != null) {
            if (!syncHelper.connected()) {
                return ResultCode.LOST_COMM;
            }
            Holder<Integer> h = new Holder<>();
            ec = services.readProductionOther(h);
            if (ec == ErrorCode.NOERR) {
                intRef[0] = h.get().intValue();
            }
            return ResultCode.getResultForError(ec);
        }
        Holder<Integer> h = new Holder<>();
        ec = services.readProductionOther(h);
        if (ec == ErrorCode.NOERR) {
            intRef[0] = h.get().intValue();
        }
        return ResultCode.getResultForError(ec);
    }
}
