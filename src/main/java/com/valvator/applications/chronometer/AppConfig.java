/*
 * Picks the server configuration the app runs with from up to three sources: the asset shipped
 * with the app, the last downloaded file kept in a flavor-specific cache directory, and a fresh
 * download fetched on a background thread. init must run before any getter, since every getter
 * reads the shared static bestConfig. init copies the asset into the cache directory, loads both
 * local files and keeps the higher version via chooseWinner. It then starts a thread that
 * downloads from the URL the current winner names, and if that download wins, the thread copies it
 * over the last-good file and replaces bestConfig. Values read after init can therefore change
 * once the download finishes, and cloudUrl moves hard-coded cloud URLs onto the host the config
 * names.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.telnonex.actrack.ServerConfig;

public final class AppConfig {

    /**
     * Used only for the URL download; the asset copy and the cached file are loaded through the
     * file constructor, which takes no key.
     */
    private static final String CIPHER_KEY = "YOUR_CONFIG_CIPHER_KEY";

    private static final String CACHE_DIR_NAME_ROOT = "config";
    private static final String CACHE_DIR_NAME_DEV = "dev";
    private static final String CACHE_DIR_NAME_STAGE = "stage";
    private static final String CACHE_DIR_NAME_PROD = "prod";

    private static final String BAKED_IN_FILE_NAME = "baked_in.cfg";
    private static final String LAST_GOOD_DOWNLOADED_CONFIG_FILE_NAME = "downloaded.config";
    /**
     * The download lands here first and is copied to the last-good file only when its version
     * wins, so a failed or older download never replaces the kept copy.
     */
    private static final String DOWNLOAD_FILE_NAME = "download.config";

    public static enum BuildFlavor {
        DEV, STAGE, PROD
    }

    /**
     * Fixed to PROD, so the cache directory resolves to files/config/prod and the asset read is
     * Config.plist.
     */
    public static BuildFlavor getFlavor() {
        return BuildFlavor.PROD;
    }

    /**
     * Set by init; getUrlsPrivacyPolicy resolves its string through it, so that call also needs
     * init first.
     */
    private static Context context;

    /**
     * Written by init and later by the download thread, so readers get whichever config was
     * assigned most recently.
     */
    private static ServerConfig bestConfig;

    public static void init(final Context context) {
        AppConfig.context = context;

        // paths
        final File configCacheDir = getConfigCacheDir(context);
        final File bakedInFile = new File(configCacheDir, BAKED_IN_FILE_NAME);
        final File previousServerFile = new File(configCacheDir, LAST_GOOD_DOWNLOADED_CONFIG_FILE_NAME);
        final File serverFile = new File(configCacheDir, DOWNLOAD_FILE_NAME);

        // The directory must exist before copyBakedInConfig opens a FileOutputStream inside it; if
        // it is already there, nothing changes.
        configCacheDir.mkdirs();

        // baked in
        ServerConfig bakedInConfig;
        // Any failure while copying or parsing leaves the baked-in config null, so chooseWinner
        // falls back to the previous download alone.
        try {
            copyBakedInConfig(context, bakedInFile);
            bakedInConfig = new ServerConfig(bakedInFile);
        } catch (final Exception e) {
            Log.e("CONFIG DEBUG", "baked in config failed: ", e);
            bakedInConfig = null;
        }

        // server previous
        ServerConfig previousServerConfig;
        try {
            // A missing file is not an error here and simply yields null.
            previousServerConfig = previousServerFile.exists() ? new ServerConfig(previousServerFile) : null;
        } catch (Exception e) {
            Log.e("CONFIG DEBUG", "server-previous config failed: ", e);
            previousServerConfig = null;
        }

        // choose the newest of baked in and previously downloaded
        bestConfig = chooseWinner(chooseWinner(null, bakedInConfig), previousServerConfig);

        // background download; a newer config replaces the previously downloaded file
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerConfig serverDownload;
                try {
                    // The update URL is read from the current best config; any exception,
                    // including a bad URL, is caught and the download counts as null.
                    final URL url = new URL(bestConfig.getString("ConfigFileUpdateURL"));
                    serverDownload = new ServerConfig(url, serverFile, CIPHER_KEY);
                } catch (final Exception e) {
                    Log.e("CONFIG DEBUG", "download fail!", e);
                    serverDownload = null;
                }
                final ServerConfig winner = chooseWinner(bestConfig, serverDownload);
                // Identity check: the download replaces the current config only when its version
                // is strictly higher, because on a tie chooseWinner returns bestConfig.
                if (winner == serverDownload) {
                    try {
                        // A failed copy is ignored, so the new config still serves this run, but
                        // the next init loads the older last-good file again.
                        ChronometerUtils.copyFile(serverFile, previousServerFile);
                    } catch (final IOException e) {
                        // continue
                    }

                    bestConfig = winner;
                }
            }
        }).start();
    }

    public static ServerConfig getConfig() {
        return bestConfig;
    }

    public static String getResetPasswordUrl() {
        return bestConfig.getString("ActrackServerForgotPassword");
    }

    public static String getTwitterConsumerKey() {
        return bestConfig.getString("TwitterConsumerKey");
    }

    public static String getTwitterConsumerSecret() {
        return bestConfig.getString("TwitterConsumerSecret");
    }

    public static String getFacebookApplicationId() {
        return bestConfig.getString("FacebookApplicationId");
    }

    public static String getUrlFeedback() {
        return bestConfig.getString("UrlFeedback");
    }
    
    public static String getUrlMarketplacePdfviewer() {
    	return bestConfig.getString("UrlMarketplacePdfviewer");
    }

    public static String getUrlDefaultTipLink() {
        return bestConfig.getString("UrlDefaultTipLink");
    }

    public static String[] getUrlsPrivacyPolicy() {
        // Read from string resources rather than from the server config, and wrapped as a
        // one-element array.
        return new String[] { context.getString(R.string.key_url_privacy_policy) };
    }

    /**
     * The theme supplies two attributes: index 0 is the config key whose value becomes ret[0], and
     * index 1 is returned unchanged as ret[1].
     */
    public static String[] getUrlsFAQ(final Context context) {

        // theme attributes give the config key of the FAQ url and its type
        final TypedArray a = context.obtainStyledAttributes(
        		new int[] {R.attr.ConfigParamFaqKey, R.attr.ConfigParamFaqTypeKey});
        
        Log.i("cfdd", String.valueOf(R.attr.ConfigParamFaqKey));
        Log.i("cfdd2", a.getString(0));
        Log.i("cfdd3", a.getString(1));
      
        final String[] ret = new String[2];
        ret[0] = bestConfig.getString(a.getString(0));
        ret[1] = a.getString(1);

        return ret;
    }
    
    
    /**
     * Same lookup as getUrlsFAQ, using a different pair of theme attributes.
     */
    public static String[] getUrlsFAQHybrid(final Context context) {

        final TypedArray a = context.obtainStyledAttributes(
        		new int[] {R.attr.ConfigParamFaqHubridKey, R.attr.ConfigParamFaqHubridTypeKey});
        
        Log.i("cfdd", String.valueOf(R.attr.ConfigParamFaqKey));
        Log.i("cfdd2", a.getString(0));
        Log.i("cfdd3", a.getString(1));
      
        final String[] ret = new String[2];
        ret[0] = bestConfig.getString(a.getString(0));
        ret[1] = a.getString(1);

        return ret;
    }
    
    
    /**
     * Same lookup as getUrlsFAQ, using a different pair of theme attributes.
     */
    public static String[] getUrlsFAQAlpinerX(final Context context) {

        final TypedArray a = context.obtainStyledAttributes(
        		new int[] {R.attr.ConfigParamFaqAlpinerKey, R.attr.ConfigParamFaqAlpinerTypeKey});
        
        Log.d("cfdd", String.valueOf(R.attr.ConfigParamFaqKey));
        Log.d("cfdd2", a.getString(0));
        Log.d("cfdd3", a.getString(1));
      
        final String[] ret = new String[2];
        ret[0] = bestConfig.getString(a.getString(0));
        ret[1] = a.getString(1);

        return ret;
    }
    
    
    /**
     * Same lookup as getUrlsFAQ, using a different pair of theme attributes.
     */
    public static String[] getUrlsFAQ_STRAP(final Context context) {

        final TypedArray a = context.obtainStyledAttributes(
        		new int[] {R.attr.ConfigParamFaqStrapKey, R.attr.ConfigParamFaqStrapTypeKey});
        
        Log.i("cfdd", String.valueOf(R.attr.ConfigParamFaqKey));
        Log.i("cfdd2", a.getString(0));
        Log.i("cfdd3", a.getString(1));
      
        final String[] ret = new String[2];
        ret[0] = bestConfig.getString(a.getString(0));
        ret[1] = a.getString(1);

        return ret;
    }
    
    
    
    public static String getString(String string) {
        return bestConfig.getString(string);
    }

    /**
     * The cloud URLs that the code names go to the server that the config's CloudServerURL names,
     * path and query kept; without that key, or before init, the URL stays as given.
     */
    public static String cloudUrl(String url) {
        String base = bestConfig == null ? null : bestConfig.getString("CloudServerURL");
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base == null ? url : base + (path < 0 ? "" : url.substring(path));
    }
    
    public static int getUniqueSyncDaysForReview() {
        // The default is passed as a long; here it is 20.
        return bestConfig.getInt("SyncDaysRequiredForReview", 20L);
    }

    public static int getSleepRecordingsForReview() {
        return bestConfig.getInt("SleepRecordingsRequiredForReview", 15L);
    }

    public static int getSyncDaysRequiredForReviewWhenUsingSleepRecordings() {
        return bestConfig.getInt("SyncDaysRequiredForReviewWhenUsingSleepRecordings", 3L);
    }

    public static int getSleepRecordingLengthRequiredForReviewInSeconds() {
        // 2L * 60 * 60 gives 7200 seconds, which is two hours.
        return bestConfig.getInt("SleepRecordingLengthRequiredForReviewInSeconds", 2L * 60 * 60);
    }

    /**
     * Flavor-specific config cache directory under the app's files directory, e.g. files/config/prod
     */
    private static File getConfigCacheDir(final Context context) {
        // getFilesDir is the app's persistent internal storage, so the last-good download survives
        // restarts.
        final File internalCacheDir = context.getFilesDir();
        final File configCacheDir = new File(internalCacheDir, CACHE_DIR_NAME_ROOT);
        switch (getFlavor()) {
            case DEV:
                return new File(configCacheDir, CACHE_DIR_NAME_DEV);
            case STAGE:
                return new File(configCacheDir, CACHE_DIR_NAME_STAGE);
            case PROD:
                return new File(configCacheDir, CACHE_DIR_NAME_PROD);
            default:
                // Unreachable while the enum has only these three values.
                return null;
        }
    }

    private static String getBakedInConfigName() {
        switch (getFlavor()) {
            case DEV:
                return "Config-Dev.plist";
            case STAGE:
                return "Config-Stage.plist";
            case PROD:
                return "Config.plist";
            default:
                return null;
        }
    }

    /**
     * Runs on every init and overwrites the previous copy, so the asset bundled with the installed
     * build is always what gets parsed.
     */
    private static void copyBakedInConfig(final Context context, final File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(getBakedInConfigName());
            out = new FileOutputStream(file);
            ChronometerUtils.copy(in, out);
        } finally {
            try {
                in.close();
                out.flush();
                out.close();
            } catch (final Exception e) {
                // we tried, nothing left to do
            }
        }
    }

    /**
     * A null side loses to the other, and a version that fails to parse counts as 0. The higher
     * version wins, and a tie goes to a, so with a=0 (unparsable) and b=3, b wins.
     */
    private static ServerConfig chooseWinner(final ServerConfig a, final ServerConfig b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            long aVersion;
            try {
                aVersion = a.getVersion();
            } catch (final NumberFormatException e) {
                aVersion = 0l;
            }
            long bVersion;
            try {
                bVersion = b.getVersion();
            } catch (final NumberFormatException e) {
                bVersion = 0l;
            }
            if (aVersion >= bVersion) {
                return a;
            } else {
                return b;
            }
        }
    }

}
