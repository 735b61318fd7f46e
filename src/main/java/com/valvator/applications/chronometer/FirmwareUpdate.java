/*
 * Copies firmware packages bundled as raw resources into a private firmware folder, records in
 * shared preferences which version each hardware platform can receive, and sends a stored package
 * to a connected band on a background thread. init, run directly or through initAsync, sets the
 * folder and preferences that the other file and preference methods read, so it has to run first.
 * Each bundled package goes through maybePutFirmwareInFilesystem, which skips writing when a valid
 * stored copy has an equal or newer version. doesDeviceNeedUpdate and
 * shouldWeBotherUserAboutUpdatingThisDevice compare that recorded version with the one the band
 * reports, and passFirmwareToDevice picks a package by platform, priority and BSL version. Each
 * send's progress lives in a SyncProgressState keyed by serial number: passFirmwareToDevice
 * creates it, its worker threads and updateFirmwareStatus update it from band events, and callers
 * read or clear it.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FirmwareUpdate {
    private static final boolean DEBUG_INIT = true;
    /**
     * Stage flags for the platform-34 sequence, set by passFirmwareToDevice's worker threads: both
     * false for a single-package send, OTA_BSL true while the BSL package is sent (step 1), and
     * OTA_FW true while the firmware is sent after the band reports BSL 10 (step 2).
     */
    private static Boolean OTA_BSL;
    private static Boolean OTA_FW;
    private static Context context;
    private static final String PREFS_LAST_COPY = "lastCopy";
    private static final String PREFS_NAME = "fwStore";

    private static File firmwareDir;
    /**
     * Holds three kinds of entries in one file: the app version of the last copy under lastCopy,
     * the stored package version under a platform key such as "34", "34_old" or "BSL", and, under
     * each band's serial number, the update version the user was last told about.
     */
    private static SharedPreferences prefs;
    /**
     * Send progress per band serial number. Entries are removed on a failed package check, on an
     * unexpected send result, on a FIRMWARE_DOWNLOAD_FAIL other than LOST_COMM, or by
     * clearFirmwareStatus.
     */
    private static final HashMap<String, SyncProgressState> firmwareStatus = new HashMap<String, SyncProgressState>(4);

    /**
     * Synchronized on the class, so overlapping init calls copy packages one after another, and
     * passFirmwareToDevice, which takes the same lock, waits until the copy ends.
     */
    public synchronized static void init(Context context) {
        if(DEBUG_INIT) {
            Log.d("BKC DEBUG", "FirmwareUpdate init() start");
        }
        FirmwareUpdate.context = context;
        // Packages go under the app's private files directory rather than its cache, so the system
        // does not delete them on its own.
        File cacheDir = FirmwareUpdate.context.getFilesDir();
        firmwareDir = new File(cacheDir,"firmware");
        // mkdirs just returns false when the folder already exists, so repeated init calls carry
        // on normally.
        firmwareDir.mkdirs();
        prefs = FirmwareUpdate.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On the first run nothing is stored, so the default "0.0.0" is used.
        String lastCopy = prefs.getString(PREFS_LAST_COPY, "0.0.0");

        String curVer = Version.getVersionString();
        compareVersionStrings(lastCopy, curVer);
        // Each entry of this array is a raw resource id of one bundled package, and each package
        // is read and offered for storage in turn.
        TypedArray firmwareResourceIds = FirmwareUpdate.context.getResources().obtainTypedArray(R.array.firmwares);
        int nFws = firmwareResourceIds.length();
        for(int iFw = 0; iFw < nFws; iFw++) {
            byte[] mxu = FirmwareUpdate.loadFirmwareFileFromResources(firmwareResourceIds.getResourceId(iFw,0));
            FirmwareUpdate.maybePutFirmwareInFilesystem(mxu);
        }
        // lastCopy is written only after every bundled package has been handled, and commit writes
        // it synchronously.
        prefs.edit().putString(PREFS_LAST_COPY, curVer).commit();
        if(DEBUG_INIT) {
            // With DEBUG_INIT set, every stored preference is logged, including the platform
            // version keys and the per-serial entries.
            for(Map.Entry<String,?> someKV : prefs.getAll().entrySet()) {
                Log.d("BKC DEBUG", "Prefs has : " + someKV);
            }
            Log.d("BKC DEBUG", "FirmwareUpdate init() end");
        }
    }

    public static void initAsync(final Context context) {
        // Preferences are opened on the calling thread before the worker starts, so that
        // firmwareVersionOfUpdate and the bother checks can read them while the copy is still
        // running.
        prefs = context.getSharedPreferences("fwStore", Context.MODE_PRIVATE);
        Thread t = new Thread() {
            @Override
            public void run() {
                FirmwareUpdate.init(context);
            }
        };
        t.start();
    }
    /**
     * Validates a package, writes it to its platform file, and records its version under a
     * platform key so that firmwareVersionOfUpdate can find it.
     */
    public static void maybePutFirmwareInFilesystem(byte[] newMxu) {
        int platform[] = new int[1];
        String version[] = new String[1];
        // The library reports the package's platform and version through the one-element arrays,
        // which act as output parameters.
        boolean valid = com.telnonex.band.LibraryMain.quickCheckMxuPackage(newMxu, platform,version);
        if(valid) {

            Log.d("hhxx", version[0]+"");
            boolean okToOverwrite = true;
            // For platform 34 each version gets its own file, for example "34_7.4.9.mxu". Every
            // other platform keeps a single "<platform>.mxu" that newer packages replace.
            File target = firmwareFileForPlatform(platform[0],version[0]);
            if(target.exists()) { // we already have some firmware on filesystem
                // If the stored copy fails the check, okToOverwrite stays true and the new package
                // replaces it.
                byte[] existingMxu = loadFirmwareFileFromFileSystem(platform[0]);
                int existingPlatform[] = new int[1];
                String existingVer[] = new String[1];
                valid = com.telnonex.band.LibraryMain.quickCheckMxuPackage(existingMxu, existingPlatform, existingVer);
                if(valid) {
                    // this means !okToOverwrite iff newMxu <= existingMxu based upon versions
                    if(compareVersionStrings(version[0], existingVer[0]) <= 0) {
                        okToOverwrite = false;
                    }
                }
            }
            if(okToOverwrite) {
                FileOutputStream file = null;
                try {
                    file = new FileOutputStream(target);
                    file.write(newMxu, 0, newMxu.length);
                    // For platform 34 the key depends on the version. The dots are removed, and a
                    // result under 1000 is multiplied by ten. "7.4.9" gives 749, then 7490, so the
                    // key is "34". "7.3.30" gives 7330, so the key is "34_old".
                    String key=String.valueOf(platform[0]);
                    if(platform[0]==34) {
                        int w=Integer.parseInt(version[0].replace(".", ""));
                       if(w<1000) w=w*10;
                       if(w>=7400) key="34";
                       else key="34_old";

                       // A bare "1" gives 10, which would pick "34_old", so it is caught here and
                       // stored as "1.0.0" under "BSL". The file was already written as
                       // "34_1.0.0.mxu" because firmwareFileForPlatform maps "1" the same way.
                       if(version[0].equals("1")) {
                           version[0]="1.0.0";
                           key="BSL";
                       }

                    }
                    prefs.edit().putString(key,version[0]).commit();
                } catch(IOException e) {
                    Log.e("BKC DEBUG", "Copying firmware to disk cache got exception:",e);
                    // A write failure is turned into an AssertionError, so a failed copy stops
                    // init instead of leaving a half-written package unnoticed.
                    throw new AssertionError(); // shouldn't happen
                } finally {
                    try {
                        file.close();
                    } catch(IOException e) {
                        throw new AssertionError();
                    }
                }
            }
        } else {
            Log.e("BKC DEBUG", "invalid mxu file, ignoring!");
        }
    }

    /**
     * Both branches run the same checks, so the result does not depend on which branch is taken.
     * It is false for a null band or a missing version, and otherwise true only when the stored
     * update is strictly newer than the band's firmware.
     */
    public static boolean doesDeviceNeedUpdate(Band device) {
        if("newFc".equals("alpinerX")) {
            if(device == null) return false;
            Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + device);
            String verOfUpdate = firmwareVersionOfUpdate(device);
            Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + verOfUpdate);
            if(verOfUpdate == null) return false;
            String verOfDevice = firmwareVersionOfDevice(device);
            Log.d("BKC DEBUG", "firmwareVersionOfDevice " + verOfDevice);
            if(verOfDevice == null) return false;
            // For example, update "7.4.9" against band "7.3.30" compares 4 with 3 and gives 1, so
            // an update is needed. Equal versions give 0 and return false.
            return compareVersionStrings(verOfUpdate, verOfDevice) > 0;
        } else {
            if(device == null) return false;
            Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + device);
            String verOfUpdate = firmwareVersionOfUpdate(device);
            Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + verOfUpdate);
            if(verOfUpdate == null) return false;
            String verOfDevice = firmwareVersionOfDevice(device);
            Log.d("BKC DEBUG", "firmwareVersionOfDevice " + verOfDevice);
            if(verOfDevice == null) return false;
            return compareVersionStrings(verOfUpdate, verOfDevice) > 0;
        }
    }
    /**
     * Applies the same test as doesDeviceNeedUpdate: null band or null versions give false,
     * otherwise the stored update must be strictly newer.
     */
    public static boolean doesDeviceNeedUpdateForCountDown(Band device) {
        if(device == null) return false;
        Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + device);
        String verOfUpdate = firmwareVersionOfUpdate(device);
        Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + verOfUpdate);
        if(verOfUpdate == null) return false;
        String verOfDevice = firmwareVersionOfDevice(device);
        Log.d("BKC DEBUG", "firmwareVersionOfDevice " + verOfDevice);
        if(verOfDevice == null) return false;
        return compareVersionStrings(verOfUpdate, verOfDevice) > 0;
    }
    public static String firmwareVersionOfUpdate(Band byFullPowerDevice) {
        // The key is the band's hardware version as text, matching the keys written by
        // maybePutFirmwareInFilesystem. With no package recorded the default "0.0.0" compares as
        // not newer than any non-negative three-part version, so no update is offered.
        return prefs.getString(String.valueOf(byFullPowerDevice.hardwareVersion()), "0.0.0");
    }
    public static String firmwareVersionOfDevice(Band byFullPowerDevice) {
        return byFullPowerDevice.firmwareVersion();
    }
    /**
     * Compares dot-separated numeric versions part by part. Only the sign of the result matters:
     * negative when A is older, zero when equal, positive when A is newer.
     */
    public static int compareVersionStrings(String versionA, String versionB) {
        // A bare "1" is treated as "1.0.0" so it can be compared with three-part versions.
        if(versionA.equals("1")) versionA="1.0.0";
        if(versionB.equals("1")) versionB="1.0.0";

        String splitA[] = versionA.split("\\.");
        String splitB[] = versionB.split("\\.");
        // Both versions must have the same number of parts. "7.4" against "7.4.9" throws
        // AssertionError, and a non-numeric part makes parseInt throw NumberFormatException.
        if(splitA.length != splitB.length) throw new AssertionError();
        for(int i = 0; i < splitA.length; i++) {
            int a = Integer.parseInt(splitA[i]);
            int b = Integer.parseInt(splitB[i]);
            if(a != b) {
                // Parts compare as numbers, not text. "7.3.30" against "7.3.9" returns 30 - 9 =
                // 21, so 7.3.30 is the newer one.
                return a - b;
            } else {
                continue;
            }
        }
        return 0;
    }
    /**
     * Records a fresh status for the band, then starts a worker thread that checks the chosen
     * package and sends it. The method returns before any data is sent, and the caller follows
     * progress through getFirmwareStatus.
     */
    public synchronized static void passFirmwareToDevice(final Band device) {
        final boolean isDownloadAndActivate = device.supportsDownloadAndActivate();
        final SyncProgressState status = new SyncProgressState();
        status.isDownloadAndActivate = isDownloadAndActivate;
        status.sendButtonPressTime = System.currentTimeMillis();
        // Any earlier status for the same serial number is replaced, so progress and error flags
        // start from zero.
        firmwareStatus.put(device.serialNumber(), status);
        OTA_BSL=false;
        OTA_FW=false;
        status.step=0;
        Log.d("OTA DEBUG","device"+device);
        Log.d("OTA DEBUG","actualFW"+device.firmwareVersion());


        final int localVersion;
        final int startBLS1;
       // Platform 34 picks among several stored packages by priority, update version and BSL
       // version. Every other platform sends its single "<platform>.mxu".
       if(device.hardwareVersion()==34) {
             if(device.needsMxu()) {
                 Log.e("BSL VERSION","BSL VERSION needsMxu: "+String.valueOf(device.begin_test_bsl()));
                 // The BSL version comes from begin_test_bsl when the band reports needsMxu, and
                 // from begin_get_bsl_version otherwise. The value later selects the package file.
                 startBLS1=device.begin_test_bsl();
             } else {
                 Log.e("BSL VERSION","BSL VERSION : "+String.valueOf(device.begin_get_bsl_version()));
                 startBLS1=device.begin_get_bsl_version();
             }
            String verOfUpdate=firmwareVersionOfUpdate(device);
            Log.d("BKC DEBUG", "firmwareVersionOfUpdate " + verOfUpdate);
            // The recorded update version is turned into the same number used for the pref key:
            // "7.4.9" gives 7490. With nothing recorded, "0.0.0" gives 0, which the threshold
            // below treats as below 7400.
            int fw_update=Integer.parseInt(verOfUpdate.replace(".", ""));
            if(fw_update<1000) fw_update=fw_update*10;
            localVersion=fw_update; //convert 470 to 4700

           Log.d("OTA DEBUG","localFW"+localVersion);
           // A userPriority other than 1 sends the package matching the reported BSL version as it
           // is. Priority 1 takes the staged path below.
           if(device.userPriority()!=1) {
               final int bslVersion1=startBLS1;
               // The send runs on its own thread and synchronized covers only the setup above. A
               // failed package check here is logged and ends the worker after the status was
               // cleared; it never reaches the caller.
               Thread t = new Thread() {
                   @Override
                   public void run() {
                       Log.d("OTA DEBUG","RECOVERY OTA");
                       OTA_BSL=false;
                       OTA_FW=false;
                       status.step=0;
                       // BSL values 1, 9 and 10 map to fixed file names in
                       // firmwareFileForPlatformAndBSL.
                       byte[] mxu = loadFirmwareFileFromFileSystemWithBSL(device.hardwareVersion(), bslVersion1);
                       String ver[] = new String[1];
                       DataFormat.ResultCode quickCheckResult = device.quickCheckMxuPackage(mxu, ver);
                       if(quickCheckResult != DataFormat.ResultCode.OK) {
                           clearFirmwareStatus(device);
                           Log.e("BKC DEBUG", "quickCheck got back result " + quickCheckResult + ", ver " + ver[0]);
                           return;
                       }
                       DataFormat.ResultCode sendResult;
                       if(isDownloadAndActivate) {
                           sendResult = device.downloadFirmwareFromMxuPackage(mxu);
                       } else {
                           sendResult = device.updateDeviceWithMxuPackage(mxu);
                       }
                       if(sendResult == DataFormat.ResultCode.OK) {
                           status.sendStartTime = System.currentTimeMillis();
                       } else if(sendResult == DataFormat.ResultCode.LOST_COMM || sendResult == DataFormat.ResultCode.NOCOMM) {
                           status.connectionError = true;
                       } else {
                           clearFirmwareStatus(device);
                           Log.wtf("BKC DEBUG", "Send firmware got result " + sendResult);
                       }
                   }
               };
               t.start();
           } else {
                   final int localVersion1=localVersion;
                   final int bslVersion2=startBLS1;
                   Thread t = new Thread() {
                       @Override
                       public void run() {
                           Log.d("OTA DEBUG","fw version 34");
                           // Below 7400 the package under BSL 9, "34_7.3.30.mxu", is sent in a
                           // single step.
                           if(localVersion1<7400) {
                               //update local FW
                               Log.d("OTA DEBUG","Normal ota");
                               OTA_BSL=false;
                               OTA_FW=false;
                               status.step=0;
                               byte[] mxu = loadFirmwareFileFromFileSystemWithBSL(device.hardwareVersion(), 9);
                               String ver[] = new String[1];
                               DataFormat.ResultCode quickCheckResult = device.quickCheckMxuPackage(mxu, ver);
                               if(quickCheckResult != DataFormat.ResultCode.OK) {
                                   clearFirmwareStatus(device);
                                   // The AssertionError is thrown on the worker thread after the
                                   // status entry was removed, so it ends that thread and never
                                   // reaches the caller of passFirmwareToDevice.
                                   throw new AssertionError("quickCheck got back result " + quickCheckResult + ", ver " + ver[0]);
                               }
                               DataFormat.ResultCode sendResult;
                               if(isDownloadAndActivate) {
                                   sendResult = device.downloadFirmwareFromMxuPackage(mxu);
                               } else {
                                   sendResult = device.updateDeviceWithMxuPackage(mxu);
                               }
                               if(sendResult == DataFormat.ResultCode.OK) {
                                   status.sendStartTime = System.currentTimeMillis();
                               } else if(sendResult == DataFormat.ResultCode.LOST_COMM || sendResult == DataFormat.ResultCode.NOCOMM) {
                                   status.connectionError = true;
                               } else {
                                   clearFirmwareStatus(device);
                                   Log.wtf("BKC DEBUG", "Send firmware got result " + sendResult);
                               }
                           } else {
                               Log.d("OTA DEBUG","I have fw > = 7400");
                               // When the band does not yet report BSL 10, the BSL package is sent
                               // first (step 1). A later call on a band that reports 10 takes the
                               // step-2 branch and sends the firmware.
                               if(bslVersion2!=10) {
                                   Log.d("OTA DEBUG","BSL is 9");
                                   OTA_BSL=true;
                                   OTA_FW=false;
                                   status.step=1;
                                   // BSL 1 selects "34_1.0.0.mxu", the file
                                   // maybePutFirmwareInFilesystem writes for a bundled package
                                   // whose version is "1".
                                   byte[] mxu = loadFirmwareFileFromFileSystemWithBSL(device.hardwareVersion(), 1);
                                   String ver[] = new String[1];
                                   DataFormat.ResultCode quickCheckResult = device.quickCheckMxuPackage(mxu, ver);
                                   if(quickCheckResult != DataFormat.ResultCode.OK) {
                                       clearFirmwareStatus(device);
                                       throw new AssertionError("quickCheck got back result " + quickCheckResult + ", ver " + ver[0]);
                                   }
                                   DataFormat.ResultCode sendResult;
                                   if(isDownloadAndActivate) {
                                       sendResult = device.downloadFirmwareFromMxuPackage(mxu);
                                   } else {
                                       sendResult = device.updateDeviceWithMxuPackage(mxu);
                                   }
                                   // An OK start stamps sendStartTime. LOST_COMM or NOCOMM keeps
                                   // the entry but flags connectionError, and any other result
                                   // drops the entry.
                                   if(sendResult == DataFormat.ResultCode.OK) {
                                       status.sendStartTime = System.currentTimeMillis();
                                   } else if(sendResult == DataFormat.ResultCode.LOST_COMM || sendResult == DataFormat.ResultCode.NOCOMM) {
                                       status.connectionError = true;
                                   } else {
                                       clearFirmwareStatus(device);
                                       Log.wtf("BKC DEBUG", "Send firmware got result " + sendResult);
                                   }
                               } else {
                                   Log.d("OTA DEBUG","Normal ota");
                                   OTA_BSL=false;
                                   OTA_FW=true;
                                   status.step=2;
                                   // BSL 10 selects "34_7.4.9.mxu", the newer firmware package.
                                   byte[] mxu = loadFirmwareFileFromFileSystemWithBSL(device.hardwareVersion(), 10);
                                   String ver[] = new String[1];
                                   DataFormat.ResultCode quickCheckResult = device.quickCheckMxuPackage(mxu, ver);
                                   if(quickCheckResult != DataFormat.ResultCode.OK) {
                                       clearFirmwareStatus(device);
                                       throw new AssertionError("quickCheck got back result " + quickCheckResult + ", ver " + ver[0]);
                                   }
                                   DataFormat.ResultCode sendResult;
                                   if(isDownloadAndActivate) {
                                       sendResult = device.downloadFirmwareFromMxuPackage(mxu);
                                   } else {
                                       sendResult = device.updateDeviceWithMxuPackage(mxu);
                                   }
                                   if(sendResult == DataFormat.ResultCode.OK) {
                                       status.sendStartTime = System.currentTimeMillis();
                                   } else if(sendResult == DataFormat.ResultCode.LOST_COMM || sendResult == DataFormat.ResultCode.NOCOMM) {
                                       status.connectionError = true;
                                   } else {
                                       clearFirmwareStatus(device);
                                       Log.wtf("BKC DEBUG", "Send firmware got result " + sendResult);
                                   }
                               }
                           }
                       }
                   };
                   t.start();
           }

       } else {
           Thread t = new Thread() {
               @Override
               public void run() {
                   OTA_BSL=false;
                   OTA_FW=false;
                   status.step=0;
                   // Platforms other than 34 use loadFirmwareFileFromFileSystem, which reads the
                   // single "<platform>.mxu" file.
                   byte[] mxu = loadFirmwareFileFromFileSystem(device.hardwareVersion());
                   String ver[] = new String[1];
                   DataFormat.ResultCode quickCheckResult = device.quickCheckMxuPackage(mxu, ver);
                   if(quickCheckResult != DataFormat.ResultCode.OK) {
                       clearFirmwareStatus(device);
                       throw new AssertionError("quickCheck got back result " + quickCheckResult + ", ver " + ver[0]);
                   }
                   DataFormat.ResultCode sendResult;
                   if(isDownloadAndActivate) {
                       sendResult = device.downloadFirmwareFromMxuPackage(mxu);
                   } else {
                       sendResult = device.updateDeviceWithMxuPackage(mxu);
                   }
                   // Only the start of the transfer is recorded here. Progress and completion
                   // arrive later as band events handled by updateFirmwareStatus.
                   if(sendResult == DataFormat.ResultCode.OK) {
                       status.sendStartTime = System.currentTimeMillis();
                   } else if(sendResult == DataFormat.ResultCode.LOST_COMM || sendResult == DataFormat.ResultCode.NOCOMM) {
                       status.connectionError = true;
                   } else {
                       clearFirmwareStatus(device);
                       Log.wtf("BKC DEBUG", "Send firmware got result " + sendResult);
                   }
               }
           };
           t.start();
       }
    }


    /**
     * Reads a whole raw resource into memory and returns null if reading fails. It uses the
     * application's resources rather than the stored context.
     */
    private static byte[] loadFirmwareFileFromResources(int id) {
        Resources resources = ChronometerApplication.getApplication().getResources();

        AssetFileDescriptor fd = resources.openRawResourceFd(id);
        long resourceSize = fd.getLength();
        int length = (int)resourceSize;
        InputStream stream = null;
        byte[] firmware = null;
        try {
            firmware = new byte[length];
            stream = fd.createInputStream();
            // A single read call must return the full length. A short read is treated as a failure
            // rather than retried, and the method returns null.
            int actualRead = stream.read(firmware,0,length);
            if(actualRead != length) {
                Log.e("BKC DEBUG", String.format("Read expected %d bytes but got %d", length, actualRead));
                firmware = null;
            }
        } catch(IOException e) {
            Log.e("BKC DEBUG", "trying to read raw resource got exception:", e);
            firmware = null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                }catch(IOException e) {
                }
            }
        }
        return firmware;
    }

    /*
     * PRIVATE -- load the firmware file for a platform and bootloader version from the file system.
     */
    private static byte[] loadFirmwareFileFromFileSystemWithBSL(int device,int bsl) {
        //load firmware from file system

        File loc1 = firmwareFileForPlatformAndBSL(device,bsl);
        Log.d("OTA DEBUG","localFW"+loc1);
        // File.length returns 0 for a missing file, so an absent package returns null at the next
        // check instead of failing to open.
        long resourceSize = loc1.length();
        int length = (int)resourceSize;
        Log.d("BKC DEBUG", "firmware length is " + length);
        if(length == 0) {
            return null;
        }
        InputStream stream = null;
        byte[] firmware=null;
        try {
            firmware = new byte[length];
            stream = new FileInputStream(loc1);
            // As with resources, a read that returns fewer bytes than the file size discards the
            // buffer and returns null.
            int actualRead = stream.read(firmware,0,length);
            if(actualRead != length) {
                Log.e("BKC DEBUG", String.format("Read expected %d bytes but got %d", length, actualRead));
                firmware = null;
            }
        } catch(IOException e) {
            Log.e("BKC DEBUG", "trying to read raw resource got exception:", e);
            firmware = null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                }catch(IOException e) {
                }
            }

        }
        return firmware;
    }



    /*
     * PRIVATE -- load the firmware file for a platform from the file system.
     */
    private static byte[] loadFirmwareFileFromFileSystem(int device) {
        //load firmware from file system

        File loc1 = firmwareFileForPlatform(device,"test");
        Log.d("OTA DEBUG","localFW"+loc1);
        // With the version "test", platform 34 resolves to "34_test.mxu" and every other platform
        // to "<platform>.mxu".
        long resourceSize = loc1.length();
        int length = (int)resourceSize;
        Log.d("BKC DEBUG", "firmware length is " + length);
        if(length == 0) {
            return null;
        }
        InputStream stream = null;
        byte[] firmware=null;
        try {
            firmware = new byte[length];
            stream = new FileInputStream(loc1);
            int actualRead = stream.read(firmware,0,length);
            if(actualRead != length) {
                Log.e("BKC DEBUG", String.format("Read expected %d bytes but got %d", length, actualRead));
                firmware = null;
            }
        } catch(IOException e) {
            Log.e("BKC DEBUG", "trying to read raw resource got exception:", e);
            firmware = null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                }catch(IOException e) {
                }
            }

        }
        return firmware;
    }

    /*
     * PRIVATE -- get the File holding the firmware for a given platform;
     * doesn't contain a null check inside, so version mustn't be null.
     */
    private static File firmwareFileForPlatform(int x,String version) {
        if(version.equals("1")) version="1.0.0";
        // Only platform 34 puts the version in the file name, so versions sit side by side there.
        // Other platforms overwrite one file.
        if(x==34) return new File(firmwareDir, String.valueOf(x)+"_"+version+".mxu");
        else return new File(firmwareDir,""+String.valueOf(x)+".mxu");
    }
    private static File firmwareFileForPlatformAndBSL(int x,int BSL) {
        // BSL values other than 1, 9 and 10 leave the name empty, so the returned File refers to
        // the firmware folder itself.
        String fw="";
        if(BSL==1) fw="34_1.0.0.mxu";
        else if(BSL==10) fw="34_7.4.9.mxu";
        else if(BSL==9) fw="34_7.3.30.mxu";

        return new File(firmwareDir,fw);
    }

    /**
     * Returns true when an update is needed and the user has not yet been told about this update
     * version.
     */
    public static boolean shouldWeBotherUserAboutUpdatingThisDevice(Band device) {
        if(!doesDeviceNeedUpdate(device)) return false;
        String latestBotheredVersion = prefs.getString(device.serialNumber(), null);
        if(latestBotheredVersion == null) {
            // On the first prompt the current update version is recorded under the serial number
            // before returning true.
            botheredUserAboutUpdating(device); return true;
        }
        // When a newer update than the recorded one exists, the result is true but nothing is
        // recorded, so it keeps returning true until botheredUserAboutUpdating is called.
        if(compareVersionStrings(firmwareVersionOfUpdate(device), latestBotheredVersion) > 0) return true;
        return false;
    }

    public static void botheredUserAboutUpdating(Band device) {
        // Stores the update version the user has now seen, keyed by serial number, so the same
        // version does not prompt again.
        prefs.edit().putString(device.serialNumber(), FirmwareUpdate.firmwareVersionOfUpdate(device)).commit();
    }

    public static void successfullyUpdatedDevice(Band device) {
        // Clearing the record means the next newer update prompts the user again.
        prefs.edit().remove(device.serialNumber()).commit();
    }
    /**
     * Applies band events to the status entry of the matching serial number. Progress and
     * completion events expect an entry created by passFirmwareToDevice. Disconnects ignore bands
     * with no entry, and any event type not listed throws.
     */
    public static void updateFirmwareStatus(BandEvent evt) {
        Band device = (Band)evt.device;
        switch(evt.event) {
            case CONNECTED: {
                return;
            }
            case FIRMWARE_DOWNLOAD_PROGRESS: {
                SyncProgressState status = firmwareStatus.get(evt.device.serialNumber());
                // param1 carries the download percentage as an Integer.
                status.progress = (Integer) evt.param1;
                status.downloadProgressTime = System.currentTimeMillis();
                return;
            }
            case FIRMWARE_DOWNLOAD_COMPLETE: {
                SyncProgressState status = firmwareStatus.get(evt.device.serialNumber());
                status.complete = true;
                status.sendCompleteTime = System.currentTimeMillis();
                status.progress = 100;
                // A download-and-activate send is finished here by activating the firmware. A
                // plain update is instead marked successful on the next disconnect.
                if(status.isDownloadAndActivate) {
                    DataFormat.ResultCode result = device.activateFirmware();
                    if(result != DataFormat.ResultCode.OK) {
                        throw new AssertionError("Couldn't activate firmware!  " + result);
                    }
                    status.success = true;
                    successfullyUpdatedDevice(device);
                }
                return;
            }
            case DISCONNECTED: {
                SyncProgressState status = firmwareStatus.get(evt.device.serialNumber());
                if(status == null) return;
                long now = System.currentTimeMillis();
                // initialDisconnectTime keeps the first disconnect after the send, while
                // disconnectTime is refreshed on each one.
                if(status.initialDisconnectTime == 0) status.initialDisconnectTime = now;
                status.disconnectTime = now;
                // For a plain update, a disconnect after progress reached 100 counts as success
                // and clears the bother record.
                if(status.progress == 100 && !status.isDownloadAndActivate) {
                    status.complete = true;
                    status.success = true;
                    status.sendCompleteTime = now;
                    successfullyUpdatedDevice(device);
                }
                return;
                
            }
            case FIRMWARE_DOWNLOAD_FAIL: {
                // A lost connection keeps the entry and sets connectionError so the caller can
                // tell it apart from a failed transfer. Any other failure code removes the entry.
                if(evt.param1 == DataFormat.ResultCode.LOST_COMM) {
                    SyncProgressState state = FirmwareUpdate.getFirmwareStatus(evt.device);
                    state.connectionError = true;
                    return;
                } else {
                    // difficulties in sending firmware
                    firmwareStatus.remove(evt.device.serialNumber());
                    Log.wtf("BKC DEBUG", "Got " + evt.event +" with unexpected code " + evt.param1);
                    return;
                }
            }
            case FIRMWARE_UPDATE_REQUIRED: {
                return;
            }
            default: {
                throw new AssertionError("Impossible default case!");
            }
        }
    }

    /**
     * Returns null when no send was started for this serial number or its entry was removed.
     */
    public static SyncProgressState getFirmwareStatus(Device device) {
        return firmwareStatus.get(device.serialNumber());
    }

    public static SyncProgressState getFirmwareStatus(String serialNumber) {
        return firmwareStatus.get(serialNumber);
    }

    /**
     * Removes the entry so later reads by serial number return null. Worker threads also call this
     * when a check or send fails.
     */
    public static void clearFirmwareStatus(Device device) {
        firmwareStatus.remove(device.serialNumber());
    }

    public static void clearFirmwareStatus(String serialNumber) {
        firmwareStatus.remove(serialNumber);
    }



}
