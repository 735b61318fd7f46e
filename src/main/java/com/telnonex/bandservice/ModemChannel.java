/*
 * Adapts the shared ModemController to the DeviceTransport interface. open and close start and
 * stop the controller, and write(AbRequest, ...) passes request PDUs to it. The ioctl overloads
 * read or change FSK rate settings held in a ModemSettings object, along with the controller's
 * retry count. The ModemSettings object is looked up by reflection at construction, and
 * isImplemented reports, also by reflection, whether the modem audio session class can be loaded.
 */
package com.telnonex.bandservice;

import com.telnonex.modem.ModemSettings;
import com.telnonex.modem.ModemConfig.FskRate;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ModemChannel extends DeviceTransport {

    private static final Logger2 log = Logger2.getLogger(ModemChannel.class);
    private final ModemController protocolDriver;

    private boolean showVolumeWarning;

    private ModemSettings modemCaps;

    /**
     * Cache for isImplemented: testedImplementation records that the class lookup has already run,
     * and implemented holds its result.
     */
    private static boolean implemented = false;
    private static boolean testedImplementation = false;

    /**
     * Runs Class.forName only on the first call; any Exception it throws, such as
     * ClassNotFoundException, leaves the cached answer false for every later call.
     */
    public static boolean isImplemented() {
        if (testedImplementation) {
            return implemented;
        } else {
            testedImplementation = true;
            try {
                Class.forName("com.telnonex.modem.ModemAudioSessionImpl");
                implemented = true;
            } catch (Exception e) {
            }

            return implemented;
        }
    }

    /**
     * The controller kept is ModemController.sharedModem(). modemCaps comes from invoking the
     * static no-argument getModemCapabilities of ModemCapabilitiesImpl by reflection; if the class
     * or method is missing, inaccessible or throws, modemCaps is left null.
     */
    public ModemChannel(ModemController protocolDriver) {
        this.protocolDriver = ModemController.sharedModem();

        try {
            Class<?> mci = Class.forName("com.telnonex.modem.ModemCapabilitiesImpl");
            Method mth = mci.getMethod("getModemCapabilities");
            Object o = mth.invoke(null);
            this.modemCaps = (ModemSettings) o;
        } catch (ClassNotFoundException e) {
            this.modemCaps = null;
        } catch (NoSuchMethodException e) {
            this.modemCaps = null;
        } catch (IllegalAccessException e) {
            this.modemCaps = null;
        } catch (InvocationTargetException e) {
            this.modemCaps = null;
        }
    }

    /**
     * Starts the controller with the current showVolumeWarning setting. On failure it stops the
     * controller again and returns the general OPEN_FAIL; the controller's own error code is only
     * logged.
     */
    @Override
    public com.telnonex.common.ErrorCode open() {
        ErrorCode res = protocolDriver.start(showVolumeWarning);
        if (res != ErrorCode.NOERR) {
            log.error("Modem open had a problem: " + res);
            protocolDriver.stop();
            return com.telnonex.common.ErrorCode.OPEN_FAIL;
        }

        return com.telnonex.common.ErrorCode.NOERR;
    }


    @Override
    public com.telnonex.common.ErrorCode close() {
        protocolDriver.stop();
        return com.telnonex.common.ErrorCode.NOERR;
    }

    @Override
    public void cancel() {
        protocolDriver.cancel();
    }

    @Override
    public void resetCancel(){
        protocolDriver.resetCancel();
    }

    /**
     * Setting controls: USE_DEVICE_FSK turns value into an FskRate, records it in modemCaps and
     * applies it as the audio session's receive mode. SAVE_DEVICE_FSK stores the current speed,
     * and SET_RETRY_COUNT passes value to the controller. Any other code returns PARAM_ERR.
     */
    @Override
    public com.telnonex.common.ErrorCode ioctl(int what, int value) {
        com.telnonex.common.ErrorCode err = com.telnonex.common.ErrorCode.NOERR;

        switch (what) {
            case IOCTL_USE_DEVICE_FSK:
                FskRate newRate = FskRate.getModeForRate(value);
                modemCaps.useFskRate(newRate);
                protocolDriver.audioSession.setRxMode(newRate);
                break;
            case IOCTL_SAVE_DEVICE_FSK:
                // save good speeds
                modemCaps.saveModemSpeed();
                break;
            case IOCTL_SET_RETRY_COUNT:
                protocolDriver.setRetryCount(value);
                break;
            default:
                err = com.telnonex.common.ErrorCode.PARAM_ERR;
                break;

        }
        return err;
    }


    /**
     * Query controls that put their answer in value, either a rate from getRate() or 1/0 for
     * whether a modem speed has been set. A null value makes the call return NOERR without acting,
     * even for SAVE_DEVICE_FSK or an unknown code.
     */
    @Override
    public com.telnonex.common.ErrorCode ioctl(int what, Holder<Integer> value) {
        com.telnonex.common.ErrorCode err = com.telnonex.common.ErrorCode.NOERR;
        if (value != null) {
            switch (what) {
                case 1:
                    value.set(modemCaps.getCurrentFskRate().getRate());
                    break;
                case IOCTL_GET_SAVED_DEVICE_FSK:
                    value.set(modemCaps.getSavedFskRate().getRate());
                    break;
                case IOCTL_GET_NEXT_SLOWEST_DEVICE_FSK:
                    value.set(modemCaps.getNextSlowestFskRate().getRate());
                    break;
                case IOCTL_GET_FASTEST_DEVICE_FSK:
                    value.set(modemCaps.getMaxFskRate().getRate());
                    break;
                case IOCTL_HAS_DETERMINED_DEVICE_FSK:
                    value.set(modemCaps.hasSetModemSpeed() ? 1 : 0);
                    break;
                case IOCTL_SAVE_DEVICE_FSK:
                    // save recommended settings as saved
                    modemCaps.saveModemSpeed();
                    break;
                case IOCTL_GET_RETRY_COUNT:
                    value.set(protocolDriver.modemRetryCount);
                    break;
                default:
                    err = com.telnonex.common.ErrorCode.PARAM_ERR;
                    break;

            }
        }

        return err;
    }

    /**
     * Handles only IOCTL_GET_STATS, storing the controller's bandStats() in params[0]. Null or
     * empty params return NOERR without looking at what.
     */
    @Override
    public com.telnonex.common.ErrorCode ioctl(int what, Object ... params) {
        com.telnonex.common.ErrorCode err = com.telnonex.common.ErrorCode.NOERR;
        if (params != null && params.length > 0) {
            switch (what) {
                case IOCTL_GET_STATS:
                    params[0] = protocolDriver.bandStats();
                    break;
                default:
                    err = com.telnonex.common.ErrorCode.PARAM_ERR;
                    break;

            }
        }

        return err;
    }


    @Override
    public com.telnonex.common.ErrorCode write(ByteBuffer buf, byte[] buffer, Holder<Integer> offset, int timeout) {
        return com.telnonex.common.ErrorCode.NOERR;
    }

    /**
     * Forwards the request to the controller's writePdu, logs its result, and reduces every
     * failure code to WRITE_FAIL.
     */
    @Override
    public com.telnonex.common.ErrorCode write(AbRequest request, Response2[] responsesRef, int creqid) {
        ErrorCode err = protocolDriver.writePdu(request, responsesRef, creqid);
        log.info("ab write result " + err.toString());
        return err == ErrorCode.NOERR ? com.telnonex.common.ErrorCode.NOERR : com.telnonex.common.ErrorCode.WRITE_FAIL;
    }


    @Override
    public TransportType type() {
        return TransportType.Modem;
    }


    /**
     * Read by the next open(), so it must be set before open to affect that start.
     */
    void setShowVolumeWarning(boolean showVolumeWarning) {
        this.showVolumeWarning = showVolumeWarning;
    }
}
