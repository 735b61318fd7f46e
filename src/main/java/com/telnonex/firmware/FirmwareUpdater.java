/*
 * Holds a parsed MXU package and the device's Generator, and reprograms the device along one of
 * three paths picked by the generator's DFU flavor. The MSP_2010 path goes through a control
 * register write or a bootloader link. The download-and-activate path stores the image over sync
 * with sendFirmwareForFlip and then activates it. The DIRECT_BURN_2014 path runs one metafile
 * phase per reprogramDevice call. initialize must succeed first, because reprogramDevice demands a
 * non-empty package and a valid generator; a successful send clears the package, and
 * nextExpectedAppearance tells the caller how the device should reappear.
 */
package com.telnonex.firmware;

import static com.telnonex.synchromesh.ErrorCode.*;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.Generator;
import com.telnonex.data.ProtocolVersion;
import com.telnonex.dfu.image.AppearanceState;
import com.telnonex.firmware.meta.Command;
import com.telnonex.firmware.meta.Metafile;
import com.telnonex.firmware.meta.Phase;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;
import com.telnonex.synchromesh.BandServices;
import com.telnonex.synchromesh.BandServices.HelloInfo;
import com.telnonex.synchromesh.BandServices.Timeout;
import com.telnonex.synchromesh.DeviceTransport;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.ProgressTracker;
import com.telnonex.synchromesh.ProgressTracker.ProgressListener;
import com.telnonex.synchromesh.SyncException;

import java.util.Arrays;

/**
 * Reprograms a device with the firmware from a loaded MXU package, using the
 * burn method that the device's generator calls for.
 */

public class FirmwareUpdater
{
  /**
   * The ways a device can be reached for reprogramming.
   */
  public static enum FirmwareMode
  {
    /**
     * FP_SYNC routes device calls through BandServices, while TI_BSL, FP_RAM_BSL and FP_NEW_DFU
     * route them through the FirmwareUpdater2 built on the transport.
     */
    FP_SYNC,
    TI_BSL,
    FP_RAM_BSL,
    FP_NEW_DFU;
  }


  private ActivityStore2                device;
  private BandServices                  services;
  private FirmwareUpdater2              dfuServices;
  /**
   * Cleared after a send validates or finds the image already stored, so empty() reports true from
   * then on.
   */
  private MxuPackageInfo                firmwarePackage = new MxuPackageInfo();
  private MxuPackageParser              helper = new MxuPackageParser();
  private AppearanceState               nextExpectedAppearance;
  private Generator                     gen;
  /**
   * Copied into the generator by activateFirmware, which runs after the package has already been
   * cleared.
   */
  private String                        versionSent;  // of the package whose send was validated
  private static final Logger2          log       = Logger2.getLogger(FirmwareUpdater.class);

  public FirmwareUpdater(ActivityStore2 device, BandServices svc, DeviceTransport xport)
  {
    this.device  = device;
    this.services = svc;
    dfuServices = new FirmwareUpdater2(xport);
    // Starts out expecting the old application; gen stays null until initialize succeeds.
    nextExpectedAppearance = AppearanceState.APP_OLD;
  }

  /**
   * Share resources with an older FirmwareUpdater
   *
   * @param newservices new services for the connected device
   * @param newxport the corresponding new connected transport
   * @param oldburn the updater whose generator, package and state are taken over
   */
  public FirmwareUpdater(BandServices newservices, DeviceTransport newxport, FirmwareUpdater oldburn)
  {
    this.device = oldburn.device;
    this.gen = oldburn.gen;
    this.services = newservices;
    // Only the transport link is rebuilt; the package object is shared by reference, so clearing
    // it through either updater affects both.
    dfuServices = new FirmwareUpdater2(newxport);
    nextExpectedAppearance = oldburn.nextExpectedAppearance;

    this.firmwarePackage = oldburn.firmwarePackage;
    this.versionSent = oldburn.versionSent;
  }


  /**
   * Loads a firmware package for the given generator.
   *
   * @param g the device's Generator
   * @param app raw package bytes
   * @return NOERR if a non-empty package was loaded
   */
  public ErrorCode initialize(Generator g, byte [] app)
  {
    ErrorCode err = NOERR;

    // The generator checks come before clear(), so a null or bad generator leaves the current
    // package and state untouched; once past them, any failure leaves the updater cleared with gen
    // null.
    if(g == null)
    {
      err = PARAM_ERR;
    }
    else if(!g.ok())
    {
      err = DB_ERROR;
    }
    else
    {
      clear();

      if(app == null || app.length == 0)
      {
        err = NO_DATA;
      }
      else
      {
        if ((err = helper.mxuRamToPackage(app, firmwarePackage))
              != NOERR)
        {
          // Discards whatever the failed parse had partly filled in.
          firmwarePackage.clear();
        }
        else if(firmwarePackage.empty())
        {
          err = NO_DATA;
        }
        else
        {
          // gen is set only on full success, and reprogramDevice checks exactly this.
          gen = g;
        }
      }
    }
    return err;
  }

  public ErrorCode clear()
  {

    ErrorCode err = NOERR;

    firmwarePackage.clear();
    gen = null;
    // Resets to APP_OLD; always returns NOERR.
    nextExpectedAppearance = AppearanceState.APP_OLD;

    return err;
  }

  public boolean empty()
  {
    return firmwarePackage.empty();
  }

  public boolean notEmpty()
  {
    return !empty();
  }


  /**
   * Runs the next reprogramming step for the device's DFU flavor.
   *
   * @param burnability how the device is currently reached
   * @param burnProgressListener receives burn progress
   */
  public void reprogramDevice(final FirmwareMode burnability, final ProgressListener burnProgressListener) throws SyncException
  {
  	// Every throwable, checked or not, is rethrown unchanged by sneakyThrow, so SyncException and
  	// AssertionError reach the caller as they are.
  	try
  	{
	    // A send that validated, or found the image already present, clears the package, so
	    // calling again afterwards hits this AssertionError rather than resending.
	    if(empty())
	    {
	    	throw new AssertionError("BurningMan is empty when trying to reprogram");
	    }

	    if(gen == null || !gen.ok())
	    {
	    	throw new AssertionError("Bad Generator when trying to reprogram");
	    }

	    ProtocolVersion base = gen.dfuFlavor();

	    if(base == ProtocolVersion.MSP_2010)
	    {
	      if (burnability == FirmwareMode.FP_SYNC)
	      {
	        // This is the same register write that executeNdpPhase uses to command the device into
	        // its bootloader; a lost or absent connection counts as success because the device may
	        // drop the link.
	        ErrorCode connectionError = services.setControlRegister(5, 0x4476);

	        throwIfNotDisconErr(connectionError);
	      }
	      else if (burnability == FirmwareMode.TI_BSL)
	      {
	        // The link opened here stays open on success; any SyncException inside closes it
	        // before rethrowing.
	        throwIfErr(dfuServices.open());

	        try
	        {
	          Holder<Integer> pkgHwVer = new Holder<Integer>();

	          throwIfErr(dfuServices.getPackageHwVer(pkgHwVer));

	          // Compares the package's hardware version with the generator's platform, not with
	          // the device.
	          if(pkgHwVer.get().intValue() != gen.hwPlatformId())
	            throw new SyncException(ErrorCode.HW_VER_DIFFER);

	          throwIfErr(dfuServices.setUpdatePackage(firmwarePackage));
	          throwIfErr(dfuServices.deviceFirmwareUpdateFromFpPkg1());
	        }
	        catch (SyncException blex)
	        {
	          dfuServices.close();
	          throw blex;
	        }
	      }
	      else if(burnability == FirmwareMode.FP_RAM_BSL)
	      {
	        try
	        {
	          // Confirm hw ver from mxu.dat and from device still match.
	          Holder<Integer> rsp = new Holder<Integer>();

	          throwIfErr(dfuServices.fp_getHwVersion(rsp));

	          Holder<Integer> pkgHwVer = new Holder<Integer>();

	          throwIfErr(dfuServices.getPackageHwVer(pkgHwVer));

	          // A device platform that differs from the generator's is an AssertionError, while a
	          // device that differs from the package is HW_VER_DIFFER.
	          if (rsp.get().intValue() != gen.hwPlatformId())
	            throw new AssertionError("This is a bad Generator and device is out of sync");

	          if (rsp.get().intValue() != gen.hwPlatformId())
	            throw new SyncException(ErrorCode.DB_ERROR);

	          if (!rsp.get().equals(pkgHwVer.get()))
	            throw new SyncException(ErrorCode.HW_VER_DIFFER);

	          // Download the application image from the package.
	          
	          FirmwareImage pkgImage = firmwarePackage.getApplication();
	          
	          // Progress is scaled to the application image size; reportComplete is reached only
	          // if the transfer returns NOERR.
	          ProgressTracker burnProgress 
	              = new ProgressTracker(pkgImage.imageSize(), burnProgressListener);
            
            burnProgress.reportStart();  
	          
	          throwIfErr(dfuServices.deviceFirmwareUpdateFromFpPkg2(burnProgress));
	          
	          burnProgress.reportComplete();
	        }
	        catch (SyncException blex)
	        {
	          throw blex;
	        }
	      }
	      else
	      {
	        throw new SyncException(USAGE_ERROR);
	      }
	    }
	    else if(base == ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE
        && burnability == FirmwareMode.FP_SYNC)
	    {
	      // Allows a slice of 60*60 = 3600 seconds with Timeout(5) per request. A false return,
	      // such as an expired slice, becomes COMM_FAILED, so activation only follows an image
	      // that was validated or already present.
	      if(!sendFirmwareForFlip(burnProgressListener, 60*60, new BandServices.Timeout(5)))
	      {
	        throw new SyncException(ErrorCode.COMM_FAILED);
	      }

	      activateFirmware();

	      // Set only after activation succeeded or the link dropped.
	      nextExpectedAppearance = AppearanceState.APP_NEW;
	    }
	    else if(base == ProtocolVersion.DIRECT_BURN_2014)
	    {
	      Metafile mf = firmwarePackage.getMetaFile();

	      throwIf(!mf.ok(), DFU_FP_PACKAGE_INCOMPLETE);

	      // A pristine metafile gets its first phase from the mode: FP_SYNC starts at the
	      // application phase and FP_NEW_DFU at the bootloader phase; any other mode is a
	      // USAGE_ERROR.
	      if(mf.pristine())
	      {
	        if(burnability == FirmwareMode.FP_SYNC)
	        {
	            mf.setFirstPhaseApp();
	        }
	        else if(burnability == FirmwareMode.FP_NEW_DFU)
	        {
	            mf.setFirstPhaseBsl();
	        }
	        else
	        {
	          log.error("Cannot init metafile");
	          throw new SyncException(USAGE_ERROR);
	        }
	      }
	      if(burnability == FirmwareMode.FP_NEW_DFU)
        {
          burnProgressListener.reportProgress(0);
        }
	      Phase curPhase = mf.currentPhase();

	      executeNdpPhase(curPhase, burnability, burnProgressListener);

	      // Advances only when the phase ran without throwing, so a failed phase runs again on the
	      // next call; a VERIFY that returns early still advances.
	      mf.nextPhase();
	    }
	    else
	    {
	      throw new SyncException(USAGE_ERROR);
	    }
  	}
  	catch(Throwable t)
  	{
  	 throw sneakyThrow(t);
  	}
  }

	/**
	 * Stores the application image in the device's boot store, resuming or
	 * erasing whatever the device already holds, and validates it.
	 *
	 * @param burnProgressListener receives send progress
	 * @param sliceSeconds time allowed for sending
	 * @param guardTimeout timeout for each device request
	 * @return true if the device holds the complete, validated image
	 * @throws SyncException on a device error
	 */
	public boolean sendFirmwareForFlip(
	          ProgressListener burnProgressListener,
	          int              sliceSeconds,
	          Timeout          guardTimeout)
	throws SyncException
	{
	  log.info("sendFirmwareForFlip() enter");

    FirmwareImage image           = firmwarePackage.getApplication();
    boolean       success         = false;
    boolean       eraseFirst      = false;
    int           firstPkgByteToSend    = 0;
    int           pkgBytesToSend        = 0;
    int           deviceBytes     = 0;
    int           deviceCRC       = 0;

    // Fails early if the device cannot store and burn over the air, or if its hardware version
    // differs from the image's HW_VER.
    if(!services.deviceProtoSupport().storeAndBurnOverTheAirDFU())
    {
      throw new SyncException(ErrorCode.UNSUPPORTED_DEVICE);
    }

    // compare hardware version to ensure good match.
    if (image.getNumericValueForKey("HW_VER")
        != services.hardwareVersion())
    {
      throw new SyncException(ErrorCode.HW_VER_DIFFER);
    }

    // Selects boot store 0 and opens it before asking how many bytes it already holds and what
    // their CRC is.
    throwIfErr(services.fpBootStoreSet(0, guardTimeout));
    throwIfErr(services.fpBootStoreOpen(guardTimeout));

    Holder<Integer> numBytes = new Holder<Integer>();
    Holder<Integer> crc = new Holder<Integer>();

    throwIfErr(services.fpBootStoreTell(numBytes, null, crc, guardTimeout));

    deviceBytes = numBytes.get().intValue();
    deviceCRC   = crc.get().intValue();

    log.info("sendFirmware got past initial junk");

    // Chooses among four outcomes: a fresh send, an erase and full resend, a resume, or nothing.
    // The bigger-image test comes before the digest-size test, so the digest is read only from a
    // store holding at least MD5_DIGEST_SIZE bytes and no more than the image.
    if (deviceBytes == 0)
    {
      log.info("Device has no image on it.  Will send new image.");

      eraseFirst = false;
      firstPkgByteToSend = 0;
      pkgBytesToSend = image.flattenSize();
    }
    else if (deviceBytes > image.flattenSize())
    {
      log.info("Device has some other (bigger) firmware image on it. Erasing.");

      eraseFirst = true;
      firstPkgByteToSend = 0;
      pkgBytesToSend = image.flattenSize();
    }
    else if (deviceBytes < FirmwareImage.MD5_DIGEST_SIZE)
    {
        log.info("Device has " + deviceBytes + " bytes, too litle for MD5 digest. Erasing.");
        eraseFirst = true;
        firstPkgByteToSend = 0;
        pkgBytesToSend = image.flattenSize();
    }
    else
    {
      byte[] md5Device  = new byte[FirmwareImage.MD5_DIGEST_SIZE];
      // Reads MD5_DIGEST_SIZE bytes from the store to compare with the host's digest of the
      // flattened image.
      throwIfErr(services.fpBootStoreRead(FirmwareImage.MD5_DIGEST_SIZE, md5Device, guardTimeout));
      byte[] md5Host    = image.flattenMD5();
      
      log.info("Host   MD5: 0x%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", 
        md5Host[0],
        md5Host[1],
        md5Host[2],
        md5Host[3],
        md5Host[4],
        md5Host[5],
        md5Host[6],
        md5Host[7],
        md5Host[8],
        md5Host[9],
        md5Host[10],
        md5Host[11],
        md5Host[12],
        md5Host[13],
        md5Host[14],
        md5Host[15]);
      
      log.info("Device MD5: 0x%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", 
          md5Device[0],
          md5Device[1],
          md5Device[2],
          md5Device[3],
          md5Device[4],
          md5Device[5],
          md5Device[6],
          md5Device[7],
          md5Device[8],
          md5Device[9],
          md5Device[10],
          md5Device[11],
          md5Device[12],
          md5Device[13],
          md5Device[14],
          md5Device[15]);

      boolean md5Match = Arrays.equals(md5Device, md5Host);

      log.info("MD5 match? " + md5Match);

      if (deviceBytes == image.flattenSize())       // device has same number of bytes
      {
        // A matching length, digest and whole-image CRC means the image is already stored: the
        // package is cleared and the store is closed here, since nothing is sent and the close at
        // the end is skipped.
        if (md5Match && (image.flattenCrc(0, image.flattenSize()) == deviceCRC))
        {
          log.info("Device already has this image on it. Doing nothing.");

          versionSent = firmwarePackage.firmwareVersion();
          firmwarePackage.clear();
          throwIfErr(services.fpBootStoreClose(guardTimeout));

          eraseFirst = false;
          firstPkgByteToSend = 0;
          pkgBytesToSend = 0;
          success = true;
        }
        else
        {
          log.info("Device has image of right length, but mismatch. Erasing.");

          eraseFirst = true;
          firstPkgByteToSend = 0;
          pkgBytesToSend = image.flattenSize();
        }
      }
      else   // Device has fewer bytes
      {
        // Resume example: with a 1000-byte image and 400 stored bytes whose digest and CRC over
        // bytes 0..399 match, the send starts at offset 400 for 600 bytes.
        if (md5Match && (image.flattenCrc(0, deviceBytes) == deviceCRC))
        {
          log.info("Device has correctly received " + deviceBytes +
            " bytes of this image already. Continuing.");

          pkgBytesToSend = image.flattenSize() - deviceBytes;
          firstPkgByteToSend = deviceBytes;
        }
        else
        {
          log.info("Device has " + deviceBytes + " bytes already but " +
            (md5Match ? "they are corrupt (CRC mismatch)." : "they are not from this image."));

          eraseFirst = true;
          firstPkgByteToSend = 0;
          pkgBytesToSend = image.flattenSize();
        }
      }
    }

    if (eraseFirst)
    {
      log.info("Erase existing firmware image");
      // Reset empties the store so that the send that follows starts from offset 0.
      throwIfErr(services.fpBootStoreReset(guardTimeout));
    }

    if (pkgBytesToSend != 0)
    {
      log.info("Sending image from offset " + firstPkgByteToSend +
          " for " + pkgBytesToSend + " bytes.");
      
      Holder<Boolean> complete = new Holder<Boolean>();

      // complete comes back false when the slice runs out; the method then returns false with the
      // store closed, and the next call resumes from the stored byte count.
      throwIfErr(services.fpBootSendFirmware(image, firstPkgByteToSend, pkgBytesToSend,
          burnProgressListener, sliceSeconds, complete, guardTimeout));
      
      if (complete.get())
      {
        log.info("Send complete. Validate.");
        
        // Wrap up, validate
        throwIfErr(services.fpBootStoreTell(numBytes, null, crc, guardTimeout));

        int finalDeviceBytes = numBytes.get().intValue();
        int finalDeviceCRC  = crc.get().intValue();

        // Validation rechecks the whole store, not just the bytes sent in this call, against the
        // image's length and CRC.
        if (finalDeviceBytes == image.flattenSize()
            && image.flattenCrc(0, image.flattenSize()) == finalDeviceCRC)
        {
          log.info("Image validated OK");

          // Records the version before clearing the package, since activateFirmware needs it
          // afterwards.
          versionSent = firmwarePackage.firmwareVersion();
          firmwarePackage.clear();
          success = true;
        }
        else
        {
          throw new SyncException(ErrorCode.FPBOOT_VALIDATE_FAIL);
        }
      }
      else
      {
        // no throw on time slice expiration
        log.info("Time slice expired.  sendFirmware() exit.");
      }
      
      throwIfErr(services.fpBootStoreClose(guardTimeout));
    }

    log.info("sendFirmware end");

    return success;
	}

  /**
   * Sends a HELLO to the bootloader and returns its software version.
   *
   * @return the bootloader software version
   * @throws SyncException if the hello fails or its reply is unusable
   */
  public int TestBSL() throws SyncException
  {
    HelloInfo hello = new HelloInfo();
    DeviceInfo info = new DeviceInfo();
    // The NDP hello fills a fresh DeviceInfo; a reply with a zero receive buffer size counts as
    // BAD_CONTENT.
    ErrorCode ec = dfuServices.NDP_Hello(info);

    throwIfErr(ec);

    throwIf(!info.ok(), BAD_CONTENT);


    return info.bslSoftwareVersion();
  }

  /**
   * Tells the device to activate the newly stored firmware and records
   * the package's firmware version in the generator.
   */
  public void activateFirmware() throws SyncException
  {
    log.info("activateFirmware()");

    ErrorCode connectionError = services.fpBootActivateNewFirmware(new Timeout());


    // Lost or absent communication is accepted because activation may drop the link; the generator
    // takes versionSent, which may come from an updater whose state this one took over.
    throwIfNotDisconErr(connectionError);
    if(gen != null)
    {
      gen.setFirmwareVersion(versionSent);
    }
  }


  public AppearanceState nextExpectedAppearance()
  {
    return nextExpectedAppearance;
  }


  private void executeNdpPhase(Phase phase, FirmwareMode mode, ProgressListener burnProgressListener)
  throws SyncException
  {
    Command cmd;
    HelloInfo hello = new HelloInfo();
    DeviceInfo info = new DeviceInfo();

    // Only one hello runs, chosen by mode, so only hello or only info is filled: BURN needs the
    // info from FP_NEW_DFU, and VERIFY uses hello when it is ok and info otherwise.
    if(mode == FirmwareMode.FP_SYNC)
    {
      throwIfErr(services.hello(hello, true));
    }
    else if(mode == FirmwareMode.FP_NEW_DFU)
    {
      throwIfErr(dfuServices.NDP_Hello(info));

      throwIf(!info.ok(), ErrorCode.BAD_CONTENT);
    }
    else
    {
      throw new SyncException(UNSUPPORTED_OPERATION);
    }

    // Runs commands until the phase returns one that isn't ok; a thrown error stops the remaining
    // commands.
    for(cmd = phase.firstCommand(); cmd.ok(); cmd = phase.nextCommand())
    {
      log.info("Execute phase command: " + cmd);

      switch(cmd.what())
      {
        case ERASE:

          // Argument 0 is the base address and argument 2 the page count; argument 1 is not read
          // here.
          int erStart = cmd.arg(0).toInt();
          int erPages = cmd.arg(2).toInt();
          log.info("Base=0x%X Pages=%d", erStart, erPages);
          throwIfErr(dfuServices.NDP_EraseFlash(erStart, erPages));
          break;

        case ACTIVATE:

          // Uses gen without a null check, relying on reprogramDevice having verified it; a
          // dropped link is accepted, and the generator then records the package's firmware
          // version.
          throwIfNotDisconErr(dfuServices.NDP_ActivateImage(gen.hwPlatformId()));
          gen.setFirmwareVersion(firmwarePackage.firmwareVersion());
          break;

        case DISCONNECT:

          String appearance = cmd.arg(0).toString();

          // APP_NEW and APP_OLD drop the DFU link. BSL writes the control register through
          // BandServices and does not call disconnect. Any other value is only logged and leaves
          // nextExpectedAppearance unchanged.
          if(appearance.equals("APP_NEW"))
          {
            nextExpectedAppearance = AppearanceState.APP_NEW;
            dfuServices.disconnect();
          }
          else if(appearance.equals("APP_OLD"))
          {
            nextExpectedAppearance = AppearanceState.APP_OLD;
            dfuServices.disconnect();
          }
          else if(appearance.equals("BSL"))
          {
            nextExpectedAppearance = AppearanceState.BSL;

                          // Control register might disconnect or get
                          // dropped connection or succeed, all normal.
                          log.info("------ COMMAND DEVICE TO ENTER BSL -------");
              ErrorCode toBslErr = services.setControlRegister(5, 0x4476);

              throwIfNotDisconErr(toBslErr);
          }
          else
          {
            log.error("Don't know how to disconnect to '%s'", appearance);
          }
          break;

        case BURN:

          // Burning needs the bootloader's DeviceInfo, which only the FP_NEW_DFU hello fills; its
          // receive buffer size is passed to sendChunks with the image's chunks.
          throwIf(!info.ok(), ErrorCode.USAGE_ERROR);

          log.info(info.toString());

          // The image is looked up by the content item name in argument 0.
          FirmwareImage image = firmwarePackage.firmwareByContentItemName(cmd.arg(0).toString());

          ProgressTracker burnProgress = new ProgressTracker(image.imageSize(), burnProgressListener);
          
          burnProgress.reportStart();

          throwIfErr(dfuServices.sendChunks(image.getChunks(), FirmwareUpdater2.UpdateTarget.FP_NEW_DFU,
              info.remoteReceiveBufferSize(), burnProgress));
          
          burnProgress.reportComplete();
          
          break;

        case VERIFY:

          // Takes the device's hardware version from the sync hello when that is ok, otherwise
          // from the bootloader's DeviceInfo.
          int deviceHwVer = (hello.ok()
              ? (int) hello.bandHardwareVersion
              : info.hwPlatformId());
          FirmwareImage app = firmwarePackage.getApplication();

          if(app.empty())
          {
            log.error("Huh? No Application in MXU package! Doing nothing. Leaving in DFU mode");
            // Returning here skips the phase's remaining commands without an error.
            return;
          }
          else
          {
            throwIf(!app.hasKey("HW_VER"), DFU_FP_PACKAGE_INCOMPLETE);

            int pkgHwVer = app.getNumericValueForKey("HW_VER");

            throwIf(pkgHwVer != deviceHwVer, HW_VER_DIFFER);

            log.info("mxu == device at hardware platform " + pkgHwVer);
          }
          break;
        default:

          log.warn("Skipping unknown command " + cmd);
      }
    }
  }


  /**
   * Treats LOST_COMM and NOCOMM like NOERR, for requests after which the device may drop the
   * connection.
   */
  private void throwIfNotDisconErr(ErrorCode err) throws SyncException
  {
    if(err != ErrorCode.NOERR && err != ErrorCode.LOST_COMM && err != NOCOMM)
    {
      log.error("Throwing " + err);
      throw new SyncException(err);
    }
  }


  private void throwIfErr(ErrorCode err) throws SyncException
  {
    if(err != ErrorCode.NOERR)
    {
      log.error("Throwing " + err);
      throw new SyncException(err);
    }
  }

  private void throwIf(boolean b, ErrorCode err) throws SyncException
  {
    if(b)
    {
      log.error("Throwing " + err);
      throw new SyncException(err);
    }
  }

	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T
	{
	    // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
	    // throwable leaves without being declared or wrapped; the RuntimeException return type
	    // only lets callers write throw sneakyThrow(t).
	    throw (T)t;
	}


}
