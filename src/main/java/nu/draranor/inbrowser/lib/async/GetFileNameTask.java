/*
 * Works out, before a download, the name, MIME type, length, status, https flag and follow-up URL
 * of a link, and returns them in a DownloadFileInformation. doInBackground takes the link and a
 * proposed name and cleans the name from the URL text (an url= parameter, a query string). It then
 * sends a HEAD request and refines the result from Content-Length, Content-Disposition,
 * Content-Type and Location, finally adding an extension when the name has none. If the request
 * fails and the link is a base64 data URL, the fields are filled from the data URL itself. The two
 * private helpers pick a name from a URL and look up a header.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.model.DownloadFileInformation;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class GetFileNameTask extends AsyncTask<String, Void, DownloadFileInformation> {

    /**
     * Resource text used as the MIME type until a better one is found.
     */
    private String unknownText;

    public GetFileNameTask(Context context) {
        unknownText = context.getString(R.string.unknown_file_type);
    }

    @Override
    protected DownloadFileInformation doInBackground(String... params) {
        String url = params[0];
        String fileName = params[1];

        // params[1] may be a path such as /f.zip; the leading slash is dropped to give f.zip.
        if(fileName.charAt(0) == '/') {
            fileName = fileName.substring(1);
        }

        String nextUrl = null;
        try {
            if(fileName.contains("url=")) {
                String[] split = url.split("url=");
                Log.d("GetFileNameTask", "split1 = " + Arrays.toString(split));
                if(split.length > 1) {
                    String nextURL = split[1];
                    split = nextURL.split("&");
                    Log.d("GetFileNameTask", "split2 = " + Arrays.toString(split));
                    nextURL = split[0];
                    nextUrl = URLDecoder.decode(nextURL, "UTF-8");
                    fileName = getFileNameFromLocationOrFailure(fileName, nextUrl);
                }
            }
        } catch(Exception ignored) {

        }

        // a.zip?v=2 becomes a.zip. A name starting with ? is kept, since splitting it would leave
        // an empty first part.
        if(fileName.contains("?") && !fileName.startsWith("?")) {
            String[] split = fileName.split("\\?");
            if(split.length > 0) {
                fileName = split[0];
            }
        }

        DownloadFileInformation info = new DownloadFileInformation();
        info.setMimetype(unknownText);
        info.setFileName(fileName);
        info.setNextURL(nextUrl);
        // True if either the link or the url= target uses https.
        info.setHttps(url.startsWith("https") || (nextUrl != null && nextUrl.startsWith("https")));

        try {
            URL downloadUrl = new URL(url);
            // HEAD asks only for headers, so no body is transferred here.
            Response response = OkHttpHandler.getInstance().newCall(new Request.Builder().head().url
                    (downloadUrl).build()).execute();

            Log.d("GetFileNameTask", "status = " + response.code());
            info.setStatus(response.code());

            if (info.isSuccessful()) {
                Headers headers = response.headers();
                String header = getHeaderWithoutCasing(headers, "Content-Disposition");
                String contentType = getHeaderWithoutCasing(headers, "Content-Type");
                String contentLengthString = getHeaderWithoutCasing(headers, "Content-Length");
                String location = getHeaderWithoutCasing(headers, "Location");

                for(int i = 0; i < headers.size(); i++) {
                    Log.d("GetFileNameTask", headers.name(i) + ": " + headers.value(i));
                }

                if(!TextUtils.isEmpty(contentLengthString)) {
                    // An unparsable length leaves the file length unset.
                    Long length;
                    try {
                        length = Long.parseLong(contentLengthString);
                    } catch(NumberFormatException e) {
                        length = null;
                    }
                    //noinspection ConstantConditions
                    if(length != null) {
                        info.setFileLength(length);
                    }
                }

                if (!TextUtils.isEmpty(header) && header.contains("attachment;")) {
                    // The parts are checked in order, and the last one holding filename= wins.
                    String[] contentValues = header.split(";");
                    String fileNameTmp = header;
                    for (String contentValue : contentValues) {
                        if (contentValue.contains("filename=")) {
                            // Quotes and surrounding spaces are dropped. For example, `
                            // filename="a.pdf"` leaves `a.pdf`.
                            fileNameTmp = contentValue.replace("filename=", "").replace("\"", "").trim();
                        }
                    }
                    Log.d("GetFileNameTask", "fileName = " + fileNameTmp);
                    if (!TextUtils.isEmpty(fileNameTmp)) {
                        info.setFileName(fileNameTmp);
                    }
                }

                if(!TextUtils.isEmpty(contentType)) {
                    // Parameters are cut off, so text/html; charset=utf-8 gives text/html.
                    String[] contentTypeValues = contentType.split(";");
                    if(contentTypeValues.length >= 1) {
                        info.setMimetype(contentTypeValues[0]);
                    }
                } else if(!TextUtils.isEmpty(info.getFileName())) {
                    // Without Content-Type, the text from the first dot is used, so a.tar.gz gives
                    // .tar.gz; a name starting with a dot is skipped.
                    int index = info.getFileName().indexOf(".");
                    if(index > 0) {
                        info.setMimetype(info.getFileName().substring(index));
                    }
                }

                // Location is used only when no url= target was found. It then sets the https
                // flag, and its last path segment becomes the name when it is a valid URL.
                if(TextUtils.isEmpty(info.getNextURL()) && !TextUtils.isEmpty(location)) {
                    info.setNextURL(location);
                    info.setHttps(location.startsWith("https"));
                    info.setFileName(getFileNameFromLocationOrFailure(fileName, location));
                }

                if(!TextUtils.isEmpty(info.getFileName()) && !TextUtils.isEmpty(info.getMimetype())) {
                    String fileNameFromInfo = info.getFileName();
                    String[] splitFileName = fileNameFromInfo.split("\\.");
                    // A name with no dot gets an extension, first from the MIME type, then from
                    // the link: report with application/pdf becomes report.pdf.
                    if(splitFileName.length <= 1) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                        String mimeExtension = mime.getExtensionFromMimeType(info.getMimetype());

                        if(mimeExtension != null) {
                            info.setFileName(fileNameFromInfo + "." + mimeExtension);
                        } else if(fileExtension != null) {
                            info.setFileName(fileNameFromInfo + "." + fileExtension);
                        }

                    }
                }

            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();

            // A data URL has no java.net.URL handler, so new URL throws and this branch fills the
            // info. data:image/png;base64,AAAA gives the type image/png (substring(5) drops
            // data:), the extension png and the name untitled.png. The length is that of the
            // base64 text, not of the decoded bytes, and the status is set to 200.
            if(!TextUtils.isEmpty(url) && url.startsWith("data:") && url.contains("base64")) {
                String[] split = url.split(";");
                String mimeTypeFull = split[0];
                String mimeType = mimeTypeFull.substring(5);
                String imageType = mimeTypeFull.replace("data:image/", "");
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeExtension = mime.getExtensionFromMimeType(mimeType);
                if(mimeExtension != null) {
                    imageType = mimeExtension;
                }
                String base64Object = split[1].substring(7);
                info.setFileName("untitled." + imageType);
                info.setFileLength(base64Object.length());
                info.setMimetype(mimeType);
                info.setStatus(200);
                Log.d("GetFileNameTask", "base64 bytes = " + Base64.decode(base64Object, Base64.DEFAULT).length);
            }
        }

        Log.d("GetFileNameTask", "info = " + info.toString());

        return info;
    }

    @SuppressWarnings("ConstantConditions")
    private String getFileNameFromLocationOrFailure(String fileName, String location) {
        if(URLUtil.isValidUrl(location)) {
            fileName = location.substring(location.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    /**
     * Tries the key as written, then in lower case; an empty value counts as missing.
     */
    private String getHeaderWithoutCasing(Headers headers, String key) {
        String header = headers.get(key);
        if(TextUtils.isEmpty(header)) {
            header = headers.get(key.toLowerCase());
        }
        return header;
    }

}
