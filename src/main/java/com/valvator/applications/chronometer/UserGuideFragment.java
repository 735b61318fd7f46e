/*
 * Shows a user-guide PDF inside a WebView through the pdf.js viewer bundled in the app assets.
 * onCreateView picks a language name from the default locale and builds a cache path in the app
 * files directory. It then deletes guide files that do not match that path. If the cached PDF is
 * missing it starts PdfDownloadTask, which picks a URL from the language and the device and
 * streams the file into a ".part" file while a progress dialog shows percentages. It then renames
 * the file to the cache path. onPostExecute either loads the PDF or shows a no-internet dialog.
 * pathName, pDialog, device and mContext are shared between the UI-thread callbacks and the
 * background task.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class UserGuideFragment extends BaseScreen {

    /**
     * Base name that prefixes every cached guide, for example "userguide8_italiano.pdf". Pruning
     * and deletion match against it.
     */
    private String currentFileName;
    /**
     * Either a display-language name from the supported set or the literal "english". It is part
     * of the file name and is also the download task's parameter.
     */
    private String currentFilesLanguage;
    /**
     * Full cache path, set in onCreateView before any read. loadPdfUri, the existence check and
     * the download task all use it.
     */
    private String pathName;
    /**
     * Kept so onDestroy can tell whether a download is still running.
     */
    PdfDownloadTask downloadFileFromURL;
    /**
     * Created in onPreExecute and dismissed from several places, so every dismiss checks for null.
     */
    ProgressDialog pDialog;
    WebView myWebView;
    /**
     * A null device makes the download task use the generic guide URLs. Otherwise
     * hardwareVersion() chooses the URL set.
     */
    private Band device;
    /**
     * Captured at the end of onCreateView and used by the task's failure cleanup and by the
     * no-internet dialog.
     */
    private Context mContext;
    private View root;
    /**
     * Fixed per-language guide URLs that doInBackground chooses from. Each set has its own
     * language coverage.
     */
    private static String file_url_russian_alpinerx =
            "https://vendor.example/legal/alpinerx-user-guide_ru.pdf";
    private static String file_url_italian_alpinerx =
            "https://vendor.example/legal/alpinerx-user-guide_it.pdf";
    private static String file_url_espagnol_alpinerx =
            "https://vendor.example/legal/alpinerx-user-guide_sp.pdf";
    private static String file_url_francais_alpinerx =
            "https://vendor.example/legal/alpinerx-user-guide_fr.pdf";
    private static String file_url_german_alpinerx =
            "https://vendor.example/legal/alpinerx-user-guide_de.pdf";
    private static String file_url_english_alpinerx =
            "https://www.vendor.example/legal/alpinerx-user-guide.pdf";
    private static String file_url_russian_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_ru.pdf";
    private static String file_url_italian_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_it.pdf";
    private static String file_url_korean_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_ko.pdf";
    private static String file_url_espagnol_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_sp.pdf";
    private static String file_url_francais_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_fr.pdf";
    private static String file_url_german_hybrid =
            "https://vendor.example/legal/hybrid-user-guide_de.pdf";
    private static String file_url_english_hybrid =
            "https://www.vendor.example/legal/hybrid-user-guide.pdf";

    private static String file_url_italian_fc =
            "https://vendor.example/legal/FC_GUIDE_HSW_IT.pdf";
    private static String file_url_korean_fc =
            "https://vendor.example/legal/FC_GUIDE_HSW_KO.pdf";
    private static String file_url_francais_fc =
            "https://vendor.example/legal/FC_GUIDE_HSW_FR.pdf";
    private static String file_url_german_fc =
            "https://vendor.example/legal/FC_GUIDE_HSW_DE.pdf";
    private static String file_url_english_fc =
            "https://www.vendor.example/legal/FC_GUIDE_HSW_EN.pdf";

    /**
     * Inflates the View and displays it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.user_guide_layout, container, false);

        Bundle args = getArguments();
        if (device == null && args != null) {
            String serial = args.getString("serial");
            device = (Band)Database.database().deviceForSerial(serial);
        }
        // The value used from here on is whatever WatchHelper returns, and it replaces any device
        // found from the "serial" argument.
        device = WatchHelper.whichWatchForMyWatch();

        myWebView = root.findViewById(R.id.webview);

        currentFileName = new String("userguide8");

        // getDisplayLanguage() returns the language name as rendered in the default display
        // locale, so a device set to Italian yields "italiano". A name outside the six listed ones
        // falls back to "english".
        if(Locale.getDefault().getDisplayLanguage().equals("русский")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        } else if(Locale.getDefault().getDisplayLanguage().equals("italiano")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        } else if(Locale.getDefault().getDisplayLanguage().equals("español")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        } else if(Locale.getDefault().getDisplayLanguage().equals("français")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        } else if(Locale.getDefault().getDisplayLanguage().equals("Deutsch")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        } else if(Locale.getDefault().getDisplayLanguage().equals("한국어")){
            currentFilesLanguage = Locale.getDefault().getDisplayLanguage();
        }
        else {
            currentFilesLanguage = new String("english");
        }

        // With "italiano" this gives "<filesDir>/userguide8_italiano.pdf". The download task
        // compares against the same language string.
        pathName = getContext().getFilesDir().toString()+ "/" +currentFileName + "_" + currentFilesLanguage +".pdf";
        // Pruning has to run before the existence check so that only the current language's guide
        // can remain in the cache.
        showTheContentOfTheFolder(getContext().getFilesDir());
        // A cached file is displayed straight away. Otherwise the language name is handed to the
        // task as its single parameter.
        if(!returnsIfAFileExist()) {
            downloadFileFromURL = new PdfDownloadTask();
            downloadFileFromURL.execute(currentFilesLanguage);
        }
        else {
            loadPdfUri();
        }

        mContext = getContext();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getResources().getString(R.string.device_user_guide_title));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A download that is still running when the fragment is destroyed may have left a partial
        // file. Every file whose name contains "userguide" is removed, including the ".part" file
        // and any finished guide.
        if(downloadFileFromURL != null && downloadFileFromURL.getStatus() == AsyncTask.Status.RUNNING) {
            // activity destroyed or app killed
            //Delete temporal files, but not other pdf
            String path = getContext().getFilesDir().toString();
            Log.d("PDF", "Path: " + path);
            File f = new File(path);
            File file[] = f.listFiles();
            Log.d("PDF", "Size: "+file.length);
            for (int i=0; i < file.length; i++) {
                Log.d("PDF", "FileName:" + file[i].getName());
                if(file[i].getName().contains("userguide")){
                    file[i].delete();
                }
            }
        }

        // The dialog is dismissed so it does not outlive the fragment's window.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Loads the current PDF Uri into the WebView
     */
    private void loadPdfUri(){
        // The local file URI is URL-encoded into the viewer's "file" query parameter, so its
        // slashes and colon stay inside one parameter value.
        Uri path = Uri.fromFile(new File(pathName));
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(true);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        try {
            myWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + (URLEncoder.encode(path.toString(), "UTF-8")));
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            Log.d("PDFLoader","e: "+e.getMessage());
        }
    }

    /**
     * Only presence is checked, not size or content. A completed download is the only thing the
     * task renames to this path.
     */
    private boolean returnsIfAFileExist(){
        File file = new File(pathName);
        if(file.exists()){
            // It exist, so it's not necessary to download it
            return true;
        }
        return false;
    }

    /**
     * Shows the no-internet title and text with an OK button that only closes the dialog. It is
     * called after a failed download. Any exception while building or showing the dialog is
     * printed and swallowed.
     */
    private void showDeleteBandDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity());

        try {
            builder.setCancelable(true);
            builder.setTitle(mContext.getResources().getString(R.string.free_breath_no_internet_title));
            builder.setMessage(mContext.getResources().getString(R.string.free_breath_no_internet_text));

            builder.setPositiveButton(mContext.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the folder to the log, prunes it, and lists it again. With "italiano", the files
     * "userguide8_italiano.pdf" and "userguide8_italiano.pdf.part" are kept.
     * "userguide8_english.pdf" is deleted for its language, and "userguide7_en.pdf" is deleted
     * because it contains "userguide".
     */
    private void showTheContentOfTheFolder(File folder){
        String path = folder.toString();
        Log.d("FilesLast", "Path: " + path);
        File f = new File(path);
        File file[] = f.listFiles();
        Log.d("FilesLast", "Size: "+file.length);
        for (int i=0; i < file.length; i++)
        {
            Log.d("FilesLast", "FileName:" + file[i].getName());
        }

        for (int i=0; i < file.length; i++)
        {
            if(file[i].getName().contains(currentFileName)){
                Log.d("Language", Locale.getDefault().getDisplayLanguage());

                if(!file[i].getName().contains(currentFileName + "_" + currentFilesLanguage)){
                    file[i].delete();
                }

            } else if(file[i].getName().contains("userguide")){
                file[i].delete();
            }
        }

        // The folder is listed again only to log what is left after deletion.
        File f2 = new File(path);
        File file2[] = f2.listFiles();
        Log.d("FilesNew", "Size: "+ file2.length);
        for (int i=0; i < file2.length; i++)
        {
            Log.d("FilesNew", "FileName:" + file2[i].getName());
        }
    }

    /**
     * Background Async Task to download file
     * */
    class PdfDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Written on the background thread when any exception occurs, then read in onPostExecute
         * to choose between loading the PDF and showing the dialog.
         */
        boolean problem;
        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset here because the flag is set only on failure, never cleared later.
            problem = false;
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.file_downloading));
            pDialog.setIndeterminate(false);
            // A 0–100 scale, matching the percentage strings sent by publishProgress.
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                    URL url;

                    //Check if this build is the Fc or the AlpineX

                    if("newFc".equals("alpinerX")){
                        if(f_url[0].equals("русский")){
                            url = new URL(file_url_russian_alpinerx);
                        } else if(f_url[0].equals("italiano")){
                            url = new URL(file_url_italian_alpinerx);
                        } else if(f_url[0].equals("español")){
                            url = new URL(file_url_espagnol_alpinerx);
                        } else if(f_url[0].equals("français")){
                            url = new URL(file_url_francais_alpinerx);
                        } else if(f_url[0].equals("Deutsch")){
                            url = new URL(file_url_german_alpinerx);
                        } else {
                            url = new URL(file_url_english_alpinerx);
                        }
                    } else if("newFc".equals("newFc")){

                        //In the newFc flavor it's is necessary to check if it's the Hybrid or in the other case,
                        //Check the information of his own case

                        if(device == null) {
                            if(f_url[0].equals("italiano")){
                                url = new URL(file_url_italian_fc);
                            } else if(f_url[0].equals("한국어")){
                                url = new URL(file_url_korean_fc);
                            } else if(f_url[0].equals("français")){
                                url = new URL(file_url_francais_fc);
                            } else if(f_url[0].equals("Deutsch")){
                                url = new URL(file_url_german_fc);
                            }
                            else {
                                url = new URL(file_url_english_fc);
                            }
                        } else {
                            if (device.hardwareVersion() == 33) {
                                if (f_url[0].equals("русский")) {
                                    url = new URL(file_url_russian_hybrid);

                                } else if (f_url[0].equals("italiano")) {
                                    url = new URL(file_url_italian_hybrid);

                                } else if (f_url[0].equals("한국어")) {
                                    url = new URL(file_url_korean_hybrid);

                                } else if (f_url[0].equals("español")) {
                                    url = new URL(file_url_espagnol_hybrid);
                                } else if (f_url[0].equals("français")) {
                                    url = new URL(file_url_francais_hybrid);
                                } else if (f_url[0].equals("Deutsch")) {
                                    url = new URL(file_url_german_hybrid);
                                } else {
                                    url = new URL(file_url_english_hybrid);
                                }
                            } else {
                                if(f_url[0].equals("italiano")){
                                    url = new URL(file_url_italian_fc);
                                } else if(f_url[0].equals("한국어")){
                                    url = new URL(file_url_korean_fc);
                                } else if(f_url[0].equals("français")){
                                    url = new URL(file_url_francais_fc);
                                } else if(f_url[0].equals("Deutsch")){
                                    url = new URL(file_url_german_fc);
                                }
                                else {
                                    url = new URL(file_url_english_fc);
                                }
                            }
                        }
                    } else {
                        if(f_url[0].equals("italiano")){
                            url = new URL(file_url_italian_fc);
                        } else if(f_url[0].equals("한국어")){
                            url = new URL(file_url_korean_fc);
                        } else if(f_url[0].equals("français")){
                            url = new URL(file_url_francais_fc);
                        } else if(f_url[0].equals("Deutsch")){
                            url = new URL(file_url_german_fc);
                        }
                        else {
                            url = new URL(file_url_english_fc);
                        }
                    }

                    // The first connection supplies only the content length. The body is read
                    // through a separate url.openStream() call.
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // Bytes are written to a temporary file that is renamed to the cached path only
                    // once complete, so an interrupted download never leaves a file at pathName.
                    File partFile = new File(pathName + ".part");
                    // Writing to the ".part" sibling keeps pathName absent until the rename, so
                    // returnsIfAFileExist stays false after a broken download.
                    OutputStream output = new FileOutputStream(partFile);
                    Log.d("PDF", getContext().getFilesDir().toString());
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        // total is a long, so total * 100 cannot overflow int on large files. For
                        // example, 524288 bytes read of 1048576 publishes "50".
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // A failed rename is turned into an exception so it goes through the same
                    // cleanup and failure path as network errors.
                    if (!partFile.renameTo(new File(pathName))) {
                        throw new Exception("Could not move downloaded guide");
                    }

            } catch (Exception e) {
                // Any failure, including URL, network, file or rename errors, ends up here. The
                // dialog is dismissed, the failure is flagged, and every "userguide" file is
                // removed, including other cached guides.
                Log.d("PDFLoader","Problem");
                if(pDialog != null){
                    pDialog.dismiss();
                }
                problem = true;
                //Delete temporal files, but not other pdf
                String path = mContext.getFilesDir().toString();
                Log.d("PDF", "Path: " + path);
                File f = new File(path);
                File file[] = f.listFiles();
                Log.d("PDF", "Size: "+file.length);
                for (int i=0; i < file.length; i++) {
                    Log.d("PDF", "FileName:" + file[i].getName());
                    if(file[i].getName().contains("userguide")){
                        file[i].delete();
                    }
                }

            }

            // The result is always null, and onPostExecute does not use it.
            return null;
        }

        /**
         * what is done while the thread is doing things behind the scene.
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            if(pDialog!=null && pDialog.isShowing()) {

                // The dialog may already have been dismissed by the failure path, so isShowing is
                // checked first.
                pDialog.dismiss();

            }
            // On failure no file exists at pathName, so the dialog is shown instead of loading an
            // empty viewer.
            if(problem){
                showDeleteBandDialog();
            }
            else {

                // The rename has completed at this point, so the file at pathName is the full
                // download.
                loadPdfUri();

            }
        }

    }
}
