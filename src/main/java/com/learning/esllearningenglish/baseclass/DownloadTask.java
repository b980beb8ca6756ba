/*
 * Downloads one episode's audio to an .mp3 file in the background while a progress dialog and a
 * partial wake lock are held. The caller passes a primary URL and a fallback URL to execute.
 * doInBackground returns null on success or a message describing the failure, and onPostExecute
 * turns that into a true or false callback to the listener. The wake lock is taken in onPreExecute
 * and released in onPostExecute or onCancelled.
 */
package com.learning.esllearningenglish.baseclass;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.FileUtils;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.interfaces.onDownloadEpisodeComplete;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private String episodeId;
    private ProgressDialog mProgressDialog;
    private onDownloadEpisodeComplete listener;

    public DownloadTask(Context context, onDownloadEpisodeComplete listener, String episodeId, ProgressDialog mProgressDialog) {
        this.context = context;
        this.episodeId = episodeId;
        this.mProgressDialog = mProgressDialog;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // fall back to the second url; on failure report the current connection's status
                try {
                    url = new URL(sUrl[1]);
                    connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                } catch (Exception e) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
            }

            // this will be useful to display download percentage
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();

            File rootFile;
            // External storage is used only when the user's sync source is 1 and storage is both
            // writable and permitted; otherwise the app's private files directory holds the
            // ESLLISTENING folder.
            if (Utils.getUserSettings().getSyncSource() == 1 && FileUtils.isExternalStorageWritable() && FileUtils.isStoragePermissionGranted(context))
            {
                File sdCard = Environment.getExternalStorageDirectory();
                rootFile = new File(sdCard.getAbsolutePath() + "/" + "ESLLISTENING");
            }
            else{
                rootFile = new File(AppController.getInstance().getContext().getFilesDir(), "ESLLISTENING");
            }
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            File outputFile = new File(rootFile, episodeId + ".mp3");
            // Canonical paths resolve any ".." in the episode id, so an id such as "../x" would
            // land outside the folder and is rejected before any file is written.
            String rootPath = rootFile.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(rootPath)) {
                return "Invalid episode id: " + episodeId;
            }
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an I/O error, becomes the returned
            // message, which onPostExecute treats as a failed download.
            return e.toString();
        } finally {
            // Streams and the connection are closed on every exit path, including the early
            // returns for bad status, invalid id and cancellation.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The partial wake lock keeps the CPU running while the screen may turn off, so the
        // download continues.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so the lock and the dialog are released here.
        mWakeLock.release();
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String result) {

        mWakeLock.release();
        mProgressDialog.dismiss();

        // Any non-null result is an error message, so only a null result reports success.
        if (result != null) {
            listener.onDownloadEpisodeComplete(false);
        } else {
            listener.onDownloadEpisodeComplete(true);
        }
    }
}
