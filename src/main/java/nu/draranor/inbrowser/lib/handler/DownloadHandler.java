/*
 * Receives WebView download requests and routes them by MIME type. Video types open a
 * VideoFragment for the URL; everything else goes to handleDownload. handleDownload runs
 * GetFileNameTask behind a progress dialog, then shows a confirmation dialog with the name, size,
 * type and HTTPS state the task returned. Only on OK does it pass the URL and name to
 * DownloadAsyncTask.confirmCreateAndExecute. All dialogs, strings and drawables come from the
 * Inbrowser activity given to the constructor.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.async.GetFileNameTask;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.lib.model.DownloadFileInformation;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;

public class DownloadHandler implements DownloadListener {
    /**
     * Serves as the context for dialogs and resources and supplies the fragment manager.
     */
    private Inbrowser inbrowser;

    public DownloadHandler(Inbrowser inbrowser) {
        this.inbrowser = inbrowser;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long contentLength) {
        // All parameters are logged, but only url and mimeType are used afterwards.
        Log.d("DownloadHandler", String.format("url = %1$s useragent = %2$s disposition = %3$s mimeType = %4$s contentLength = %5$s", url, userAgent, disposition, mimeType, contentLength + ""));
        //We need to know exactly what kind of file this is
        contentHandler(url, mimeType);
    }

    public void contentHandler(String url, String mimetype) {
        // startsWith is case-sensitive, so "video/mp4" opens the player while a null or empty type
        // falls through to a download.
        if (!Strings.isNullOrEmpty(mimetype) && mimetype.startsWith("video")) {
            final android.support.v4.app.Fragment videoFragment = VideoFragment.newInstance(url);
            FragmentUtils.showFragment("InBrowserVideoFragment", videoFragment, false, inbrowser.getSupportFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, inbrowser.getApplicationContext());
        } else {
            handleDownload(url);
        }
    }

    //Handles just about everything except video
    public void handleDownload(final String url) {

        //Extract the file name from the URL
        String urlFileName = "-Unknown filename-";
        try{
            URL urlFilePathAndName = new URL(url);
            urlFileName = urlFilePathAndName.getFile().substring(urlFilePathAndName.getFile().lastIndexOf("/"));
        }
        catch (Exception ignored){}

        //Fetch the content-type to validate that it actually is available (and get name)
        new GetFileNameTask(inbrowser) {
            ProgressDialog dialog;

            // The task is executed with the URL and the name derived above. The progress dialog is
            // created here on the UI thread and dismissed first thing in onPostExecute.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(inbrowser);
                dialog.setIndeterminate(true);
                dialog.setMessage(inbrowser.getString(R.string.download_handle_progress_dialog_message));
                dialog.show();
            }

            @Override
            protected void onPostExecute(final DownloadFileInformation downloadFileInformation) {
                super.onPostExecute(downloadFileInformation);
                dialog.dismiss();

                // Without a name from the task, the last path segment of the original URL is used,
                // not that of nextURL.
                if (TextUtils.isEmpty(downloadFileInformation.getFileName()))
                    downloadFileInformation.setFileName(Uri.parse(url).getLastPathSegment());

                //Build the shown text:
                float downloadFileSizeUnits = (float)downloadFileInformation.getFileLength() / 1024.0f;
                // Sizes start in KB and are divided by 1024 while above 1024, with this index
                // tracking the unit. For example, 5,242,880 bytes gives 5120 KB, then 5 MB at
                // index 1. Exactly 1024 KB stays as "1024KB".
                int downloadFileSizeUnitIndex = 0;

                while (downloadFileSizeUnits > 1024) {
                    downloadFileSizeUnits = downloadFileSizeUnits / 1024;
                    downloadFileSizeUnitIndex++;
                }

                List<String> units = new ArrayList<>();
                units.add("KB");
                units.add("MB");
                units.add("GB");
                units.add("TB");
                String downloadFileSizeAsString = "";
                DecimalFormat onlyTwoDecimals = new DecimalFormat("#.##");
                // A length of zero or below, such as -1 for an unknown size, shows the
                // unknown-size string instead. "#.##" drops trailing zeros and adds no space, so
                // 1.50 MB becomes "1.5MB".
                if (downloadFileSizeUnits > 0) {
                    downloadFileSizeAsString = onlyTwoDecimals.format(downloadFileSizeUnits) + units.get(downloadFileSizeUnitIndex);
                } else {
                    downloadFileSizeAsString = inbrowser.getString(R.string.file_size_unknown);
                }

                // The download uses the task's nextURL when it is present, otherwise the requested
                // URL.
                String nextURL = url;
                if (!TextUtils.isEmpty(downloadFileInformation.getNextURL()))
                    nextURL = downloadFileInformation.getNextURL();

                View dialogView = LayoutInflater.from(inbrowser).inflate(R.layout.dialog_download_file, null);
                TextView downloadFileText = (TextView)dialogView.findViewById(R.id.dialog_download_text);
                TextView downloadFileSize = (TextView)dialogView.findViewById(R.id.dialog_download_file_size_text);
                TextView downloadHttpsStatus = (TextView)dialogView.findViewById(R.id.dialog_download_https_text);
                ImageView downloadHttpsStatusImageView = (ImageView)dialogView.findViewById(R.id.dialog_download_https_image);
                TextView downloadFileType = (TextView)dialogView.findViewById(R.id.dialog_download_file_type_text);

                LinearLayout roundButtonBackground = (LinearLayout)dialogView.findViewById(R.id.dialog_download_roundButtonBackground);
                ImageView roundButtonImageView = (ImageView)dialogView.findViewById(R.id.dialog_download_imageView);
                Integer drawableIcon;
                Integer roundButton;

                // getMimetype is read without a null check. contains matches anywhere in the type,
                // and image is tested before video.
                if (downloadFileInformation.getMimetype().contains("image")) {
                    drawableIcon = R.drawable.ic_file_image;
                    roundButton = R.drawable.roundbutton_images;
                } else if (downloadFileInformation.getMimetype().contains("video")) {
                    drawableIcon = R.drawable.ic_file_video;
                    roundButton = R.drawable.roundbutton_videos;
                } else {
                    drawableIcon = R.drawable.ic_file;   //Default and cant be null
                    roundButton = R.drawable.roundbutton;
                }

                /*
                 * Set the background.
                 * Only one call will actually be used, based on which Android version is running.
                 */
                final int verCode = android.os.Build.VERSION.SDK_INT;
                // setBackground needs API 16; older releases use the deprecated
                // setBackgroundDrawable.
                if (verCode < Build.VERSION_CODES.JELLY_BEAN) {
                    roundButtonBackground.setBackgroundDrawable(ContextCompat.getDrawable(inbrowser, roundButton));
                } else {
                    roundButtonBackground.setBackground(ContextCompat.getDrawable(inbrowser, roundButton));
                }

                roundButtonImageView.setImageDrawable(ContextCompat.getDrawable(inbrowser, drawableIcon));

                downloadFileText.setText(inbrowser.getString(R.string.confirm_download_body, downloadFileInformation.getFileName()));
                downloadFileSize.setText(downloadFileSizeAsString);
                downloadFileType.setText(downloadFileInformation.getMimetype());
                downloadHttpsStatus.setText(downloadFileInformation.isHttps() ? inbrowser.getString(R.string.secure_https) : inbrowser.getString(R.string.insecure_http));
                downloadHttpsStatusImageView.setImageResource(downloadFileInformation.isHttps() ? R.drawable.ic_lock : R.drawable.ic_lock_unlocked);

                //Prompt before start download
                final String endUrl = nextURL;
                // endUrl is a final copy so the anonymous callback can capture it.
                final MaterialDialog downloadConfirmDialog = new MaterialDialog.Builder(inbrowser)
                        .title(R.string.confirm_download_title)
                        .customView(dialogView, true)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Only the positive button starts the download; cancel just closes
                                // the dialog.
                                DownloadAsyncTask.confirmCreateAndExecute(inbrowser, endUrl, downloadFileInformation.getFileName());
                            }
                        })
                        .build();
                downloadConfirmDialog.show();
                // The window exists only after show, so the soft-input mode is set afterwards.
                downloadConfirmDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }.execute(url, urlFileName);
    }
}
