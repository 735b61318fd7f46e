/*
 * Collects the firmware images of one package and decides whether the set is complete. Images sit
 * in one list, and the application and RAM BSL are found through indexApp and indexRamBsl. The
 * parser sets these either directly through setApplication and setRamBsl or, when a metafile is
 * present, by adding content items and then calling finalizeContentItems to scan their keys.
 * Completeness is checked against the metafile's content IDs when one parsed correctly, and
 * otherwise from the application's HW_VER value. Key lookups search the images in list order and
 * use the first image that has the key.
 */
package com.telnonex.firmware;

import com.telnonex.firmware.meta.Metafile;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.SyncException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides access to firmware image contents, name and version of the firmware images.
 */
public class MxuPackageInfo
{
    /**
     * -1 means no image holds that role; otherwise it is an index into firmware.
     */
    private int indexApp;
    private int indexRamBsl;
    private ArrayList<FirmwareImage> firmware;
    private Metafile metaFile;

    public MxuPackageInfo()
    {
        firmware = new ArrayList<FirmwareImage>();
        indexRamBsl = indexApp = -1;
    }

    public void clear()
    {
        // The metafile reference is kept and only its contents are cleared.
        indexApp = indexRamBsl = -1;
        firmware.clear();
        if (metaFile != null)
            metaFile.clear();
    }

    public int size()
    {
        return firmware.size();
    }

    public boolean isComplete()
    {
        boolean bComplete;

        // With a valid metafile, every content ID must match the CONTENT_NAME of some image;
        // bComplete doubles as the per-ID found flag, so the outer loop stops at the first
        // unmatched ID, and an empty ID list counts as complete.
        if ((metaFile != null) && (metaFile.ok()))
        {
            Iterator<String> it;
            bComplete = true;

            for (it = metaFile.contentIDs().iterator(); bComplete && it.hasNext(); /* nop */)
            {
                bComplete = false;
                String str = it.next();
                Iterator<FirmwareImage> it2;
                for (it2 = firmware.iterator(); !bComplete && it2.hasNext(); /* nop */)
                {
                    bComplete = str.equals(it2.next().getStringValueForKey("CONTENT_NAME"));
                }
            }
        }
        else
        {
            bComplete = false;
            // Without metadata the application must hold data; HW_VER values 0 and 6 also require
            // a non-empty RAM BSL, while any other value, including -1 when HW_VER is missing,
            // does not. For example, HW_VER=6 with no RAM BSL is incomplete.
            if (getApplication().notEmpty())
            {
                int numericValueForKey;
                numericValueForKey = getApplication().getNumericValueForKey("HW_VER");
                bComplete = (numericValueForKey != 0 && numericValueForKey != 6) ? true : getRamBsl().notEmpty();
            }
        }

        return bComplete;
    }

    public boolean isNotComplete()
    {
        return !isComplete();
    }

    public boolean empty()
    {
        // A package with no images counts as empty.
        boolean bEmpty = true;
        for(FirmwareImage image: firmware)
            bEmpty = bEmpty && image.empty();

        return bEmpty;
    }

    public boolean notEmpty()
    {
        return !empty();
    }

    public void setContentItem(FirmwareImage image)
    {
        // Appends without touching indexApp or indexRamBsl; finalizeContentItems sets those later.
        firmware.add(image);
    }

    public FirmwareImage firmwareByContentItemName(String s) throws SyncException
    {
        FirmwareImage entry = null;
        boolean bFound = false;
        // A null name skips the search and returns null without throwing.
        if (s != null)
        {
            Iterator<FirmwareImage> it;

            for (it = firmware.iterator(); !bFound && it.hasNext(); /* nop */)
            {
                entry = it.next();
                bFound = s.equals(entry.getStringValueForKey("CONTENT_NAME"));
            }
        }

        // A non-null name with no matching CONTENT_NAME throws; when names repeat, the first match
        // wins.
        if (s != null && !bFound) throw new SyncException(ErrorCode.DFU_FP_PACKAGE_INCOMPLETE);

        return entry;
    }

    public void finalizeContentItems()
    {
        // Scans every image, so if several carry APP_VER or BSL the last one wins; an image with
        // both keys counts only as the application.
        for(int i=0; i != firmware.size(); i++)
        {
            final FirmwareImage image = firmware.get(i);
            if (image.isApplication())
                indexApp = i;
            else if (image.isRamBsl())
                indexRamBsl = i;
        }
    }

    public void setApplication(FirmwareImage app)
    {
        if (indexApp == -1)
        {
            indexApp = firmware.size();
            firmware.add(app);
        }
        else
        {
            // Pads the list with empty images in case the stored index lies beyond the current
            // list size.
            ensureFwSlots(indexApp);
            firmware.set(indexApp, app);
        }
    }

    public void setRamBsl(FirmwareImage rambsl)
    {
        if (indexRamBsl == -1)
        {
            indexRamBsl = firmware.size();
            firmware.add(rambsl);
        }
        else
        {
            ensureFwSlots(indexRamBsl);
            firmware.set(indexRamBsl, rambsl);
        }
    }

    public FirmwareImage getApplication()
    {
        // Returns a fresh empty image rather than null when no application is set, so callers can
        // call notEmpty directly; changes to that placeholder are not stored in the package.
        return indexApp != -1 ? firmware.get(indexApp) : new FirmwareImage();
    }

    public FirmwareImage getRamBsl()
    {
        return indexRamBsl != -1 ? firmware.get(indexRamBsl) : new FirmwareImage();
    }

    public String getStringValueForKey(String key)
    {
        FirmwareImage image;
        String value;

        // Defaults to a new empty string, not null, when no image has the key.
        value = new String();
        image = fwWithKey(key);
        if (image != null)
            value = image.getStringValueForKey(key);

        return value;
    }

    public int getNumericValueForKey(String key)
    {
        int value;
        FirmwareImage image;

        // Defaults to 0 when no image has the key, unlike FirmwareImage, which returns -1.
        value = 0;

        image = fwWithKey(key);
        if (image != null)
            value = image.getNumericValueForKey(key);

        return (value);
    }

    public boolean hasKey(String key)
    {
        FirmwareImage firmwareImage = fwWithKey(key);
        return firmwareImage != null;
    }


    /**
     * Package-private, so only code in this package, such as the parser, can attach the metafile.
     */
    void setMetaFile(Metafile metafile)
    {
        metaFile = metafile;
    }

    public Metafile getMetaFile()
    {
        return metaFile;
    }

    public boolean hasMeta()
    {
        return metaFile != null ? metaFile.ok() : false;
    }

    public String firmwareVersion()
    {
        String s;

        // Prefers the metafile's version when it parsed correctly; otherwise reads APP_VER from
        // the application, which gives null when no application is set.
        if (hasMeta())
            s = getMetaFile().firmwareVersion();
        else
            s = getApplication().getStringValueForKey("APP_VER");

        return s;
    }

    private FirmwareImage fwWithKey(String key)
    {
        FirmwareImage _mockFWImage = null;
        boolean bFound = false;

        if (key != null)
        {
            Iterator<FirmwareImage> it;

            for (it = firmware.iterator(); !bFound && it.hasNext(); /* nop */)
            {
                _mockFWImage = it.next();
                bFound = _mockFWImage.hasKey(key);
            }
        }

        // Null when the key is null or no image has it, so the last visited image is not returned
        // on a miss.
        return (bFound ? _mockFWImage : null);
    }

    private void ensureFwSlots(int appOffset)
    {
        // Adds empty images until appOffset is a valid index.
        while(appOffset >= firmware.size())
        {
            firmware.add(new FirmwareImage());
        }
    }

}
