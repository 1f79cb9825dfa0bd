/*
 * Lists the app's downloads from the MediaStore downloads collection, splits them into in-progress
 * and finished lists shown in two RecyclerViews, and offers open, share, rename, move, delete and
 * cancel actions on them. onResume reloads: loadFileList → loadFiles clears mosaicFiles and fills
 * it through listFilesPostAndroid10, then updateFileList partitions mosaicFiles into the two
 * adapter lists, sorts them, notifies the adapters and refreshes the labels and empty-state view.
 * The lists handed to the adapters are cleared and refilled in place rather than replaced. Actions
 * find a file by matching its display name in MediaStore and turn the returned DATA path into a
 * FileProvider URI. After any change, the same reload-then-partition pair runs again.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.DownloadsCurrentListAdapter;
import nu.draranor.inbrowser.lib.adapter.DownloadsListAdapter;
import nu.draranor.inbrowser.lib.async.DownloadAsyncInterface;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Utils;

/**
 * Built through newInstance so the starting path arrives in the arguments. currentPath drives the
 * path label, the empty-state check, the move targets and the toolbar restore, while the listing
 * itself always covers the whole downloads collection.
 */
public class DownloadsPostAndroidQFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read back by readBundle.
     */
    private static final String ARG_VAR_PATH = "path";
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the periodic
     * refresh started in onActivityCreated, and onDestroyView clears its queue.
     */
    private Handler mHandler = new Handler();
    private TextView filebrowserPath;
    private TextView filebrowserPathStatistics;
    /**
     * Set from the arguments, then reassigned by loadFiles after each successful listing. It is
     * compared with Inbrowser.getDownloadPath() in several places, so it must hold the exact same
     * string for the root case to match.
     */
    private String currentPath;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerViewCurrentDownloads;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mLayoutManagerCurrentDownloads;
    /**
     * Full result of the last MediaStore query. The two lists below are always rebuilt from it and
     * never filled directly.
     */
    List<FileModel> mosaicFiles = new LinkedList<>();
    /**
     * Backing list of currentListAdapter. Positions passed to its click listener index into this
     * list.
     */
    List<FileModel> currentDownloadingFiles = new LinkedList<>();
    /**
     * Backing list of listAdapter. Positions from tap, long press and overflow clicks index into
     * this list.
     */
    List<FileModel> downloadedFiles = new LinkedList<>();
    DownloadsListAdapter listAdapter;
    DownloadsCurrentListAdapter currentListAdapter;
    private RelativeLayout nothingFoundUi;
    private Toolbar originalToolbar;
    /**
     * Row count of the last query, including rows skipped for empty columns, so the label can show
     * more files than the list holds.
     */
    private Integer totalFiles = 0;

    /**
     * container must not be null, since the activity's toolbar is looked up through it before the
     * fragment's own toolbar replaces it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs first because currentPath is read by later refreshes and by onDestroyView.
        readBundle(getArguments());

        View rootView = inflater.inflate(R.layout.fragment_downloads_post_android_q, container, false);

        // Kept so onDestroyView can show the activity toolbar again when leaving from the download
        // root.
        originalToolbar = container.findViewById(R.id.toolbar);

        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        Toolbar downloadsToolbar = rootView.findViewById(R.id.downloads_toolbar);

        downloadsToolbar.setTitle(getString(R.string.downloads));

        FragmentUtils.showBackArrow(downloadsToolbar, getActivity());

        mRecyclerView = rootView.findViewById(R.id.downloaded_list_recyclerview);
        // A fixed size lets RecyclerView skip re-measuring itself each time the adapter reports
        // changes, which happens on every refresh tick.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Only the finished-downloads list has nested scrolling turned off; the current-downloads
        // list keeps the default.
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerViewCurrentDownloads = rootView.findViewById(R.id.downloaded_current_list_recyclerview);
        mRecyclerViewCurrentDownloads.setHasFixedSize(true);

        mLayoutManagerCurrentDownloads = new LinearLayoutManager(getContext());
        mRecyclerViewCurrentDownloads.setLayoutManager(mLayoutManagerCurrentDownloads);

        filebrowserPath = rootView.findViewById(R.id.filebrowserPath);

        filebrowserPathStatistics = rootView.findViewById(R.id.filebrowserPathStatistics);

        ImageButton mainMenuButton = rootView.findViewById(R.id.downloadsMainMenuButton);

        nothingFoundUi = rootView.findViewById(R.id.file_nothing_found_ui);

        // Each adapter gets one of the partition lists, which updateFileList refills in place
        // before calling notifyDataSetChanged.
        listAdapter = new DownloadsListAdapter(downloadedFiles, getContext());
        mRecyclerView.setAdapter(listAdapter);

        currentListAdapter = new DownloadsCurrentListAdapter(currentDownloadingFiles, getContext());
        mRecyclerViewCurrentDownloads.setAdapter(currentListAdapter);

        TabLayout mainTabLayout = rootView.findViewById(R.id.downloads_tabs);
        ViewPager mainViewPager = rootView.findViewById(R.id.downloads_tabs_viewpager);

        TabLayout.Tab tab = mainTabLayout.newTab();
        // The count is taken from mosaicFiles when the view is built, before onResume has loaded
        // anything for a new instance.
        tab.setText(mosaicFiles.size() + " " + getString(R.string.downloads));
        mainTabLayout.addTab(tab);

        TabLayout.Tab tab2 = mainTabLayout.newTab();
        tab2.setText(getString(R.string.current_downloads));
        mainTabLayout.addTab(tab2);

        mainTabLayout.setVisibility(View.GONE);

        // Long press on an in-progress download asks whether to cancel it.
        currentListAdapter.setOnItemClickListener(new DownloadsCurrentListAdapter.ClickListener() {
            @Override
            public void onItemLongClick(int position, View v) {

                final FileModel fileItem;

                // Resolved against currentDownloadingFiles, the list this adapter displays.
                fileItem = currentDownloadingFiles.get(position);

                if (fileItem == null) {
                    return;
                }

                confirmCancelDownload(fileItem);

            }
        });

        // For finished downloads, a tap opens the file, while a long press and the row's overflow
        // button both show the same popup menu.
        listAdapter.setOnItemClickListener(new DownloadsListAdapter.ClickListener() {

            @Override
            public void onItemClick(int position, View v) {
                openFilePostAndroid10(position, v);
            }

            @Override
            public void onItemLongClick(int position, View v) {

                showPopupMenu(v, R.menu.download_overflow_menu_post_android_q, position);
            }

            @Override
            public void submenuButtonOnClick(int position, View v) {

                showPopupMenu(v, R.menu.download_overflow_menu_post_android_q, position);

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first refresh runs one second after creation. The runnable reposts itself every
        // second only while DownloadAsyncTask reports running downloads. Example: with two
        // downloads running, each tick refreshes and reposts; on the first tick where the count is
        // 0, the list is refreshed once more and polling stops. Each tick only re-partitions
        // mosaicFiles by each model's isDownloading state and does not query MediaStore again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                updateFileList();

                if (DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
                    mHandler.postDelayed(this, 1000);
                }


            }
        }, 1000);

    }

    /**
     * Example: if currentPath equals the download path, the label shows the localized "downloads"
     * string. If currentPath is the download path followed by "Sub", the prefix is stripped and
     * "Sub" is shown. currentPath must not be null here.
     */
    private void updateFilePath() {
        // Refresh ticks can arrive after the fragment is detached, and getString would fail
        // without an activity.
        if (getActivity() == null) {
            return;
        }

        String p = currentPath;

        if (p.equals(Inbrowser.getDownloadPath())) {
            p = p.replace(Inbrowser.getDownloadPath(), getString(R.string.downloads));
        } else {
            p = p.replace(Inbrowser.getDownloadPath(), "");
        }

        filebrowserPath.setText(p);
        filebrowserPathStatistics.setText(totalFiles + " " + getString(R.string.files) + ".");

    }

    /**
     * Any failure while listing shows a snackbar and finishes the whole host activity, not just
     * this fragment.
     */
    private void loadFileList() {

        try {
            loadFiles(currentPath);
        } catch (Exception e) {

            Utils.showSnackBar(getString(R.string.unable_to_read_sd_file), -1, null);
            Log.w("Filebrowser", "Error loading files", e);
            getActivity().finish();
        }

    }

    /**
     * The order is partition, sort by FileModel's natural ordering, notify both adapters, then
     * update the labels. Running the notify step before the lists are rebuilt would show stale
     * rows.
     */
    private void updateFileList() {

        currentDownloadingFiles.clear();
        downloadedFiles.clear();

        // Iterate through each item and add all files being downloaded into the current list,
        // and all downloaded (or not downloading) into the downloaded list
        for (FileModel item : mosaicFiles) {

            if (item.isDownloading()) {
                currentDownloadingFiles.add(item);
            } else {
                downloadedFiles.add(item);
            }
        }

        Collections.sort(currentDownloadingFiles);
        Collections.sort(downloadedFiles);

        listAdapter.notifyDataSetChanged();
        currentListAdapter.notifyDataSetChanged();

        updateFilePath();

        // The empty-state view appears only when the query found nothing and the fragment is at
        // the download root. TextUtils.equals also tolerates a null currentPath.
        if (mosaicFiles.size() == 0 && TextUtils.equals(currentPath, Inbrowser.getDownloadPath())) {
            nothingFoundUi.setVisibility(View.VISIBLE);
        } else {
            nothingFoundUi.setVisibility(View.GONE);
        }

    }

    /**
     * Re-queries MediaStore on every resume, so files added or removed while the app was in the
     * background show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadFileList();
        updateFileList();

    }

    private void showPopupMenu(View v, int menuResource, int position) {

        View finalView = v;
        PopupMenu popup = new PopupMenu(getContext(), v);
        // The position is resolved against downloadedFiles when the menu is opened, so a refresh
        // that re-sorts the list meanwhile does not change the file acted on.
        final FileModel fileItem = downloadedFiles.get(position);

        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(menuResource, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Fetched up front because the rename dialog's callbacks and the keyboard toggle
                // below share it.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (fileItem == null) {
                    return false;
                }

                String name = fileItem.getName();

                // The path is built by plain concatenation, so the download path must end with a
                // separator. For example, the download path followed by "a.pdf" becomes one file
                // path. Opening goes through confirmedStartActivity, which may ask the user first.
                if (item.getItemId() == R.id.downloadMenuOpenAs) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority is the package name plus ".provider".
                    // FileProvider.getUriForFile throws IllegalArgumentException for files outside
                    // the provider's configured paths.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider",
                            new File(Inbrowser.getDownloadPath() + fileItem.getName())), fileItem.getMimetype());

                    confirmedStartActivity(intent);

                } else if (item.getItemId() == R.id.downloadMenuDelete) {
                    confirmRemoveFile(fileItem);
                } else if (item.getItemId() == R.id.downloadMenuMove) {

                    // Move targets are the subfolders of currentPath, excluding one named like the
                    // selected item, plus a "previous folder" entry except at the download root.
                    List<String> items = new ArrayList<>();

                    File path = new File(currentPath);
                    File[] files = path.listFiles();

                    if (currentPath.equals(Inbrowser.getDownloadPath()) == false) {
                        items.add(getString(R.string.file_folder_previous));
                    }

                    for (File f : files) {
                        if (f.isDirectory()) {
                            if (f.getName().equals(fileItem.getName()) == false) {
                                items.add(f.getName());
                            }
                        }
                    }

                    // When there is nowhere to move the item, a snackbar is shown and no dialog
                    // opens.
                    if (items.size() == 0) {
                        Utils.showSnackBar(getString(R.string.file_unabletomove), -1, null);
                        return false;
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
                    builder.title(R.string.file_move);

                    builder.negativeText(android.R.string.cancel);

                    builder.items(items);

                    builder.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                            // The localized "previous folder" label is mapped to "..", so the
                            // destination resolves against the parent. Example: with currentPath
                            // "/d/Sub", file "a.txt" and the previous entry picked, moveFile
                            // copies to "/d/Sub/../a.txt". A folder instead is renamed to
                            // "<target>/<name>" in a single step.
                            File oldFile = new File(currentPath + "/" + fileItem.getName());

                            try {

                                String s = text.toString();

                                if (text.equals(getString(R.string.file_folder_previous))) {
                                    s = "..";
                                }

                                if (oldFile.isDirectory()) {
                                    File destFile = new File(currentPath + "/" + s + "/" + fileItem.getName());
                                    moveFolder(oldFile, destFile);

                                } else {
                                    File destFile = new File(currentPath + "/" + s + "/");
                                    moveFile(oldFile, destFile);

                                }

                                // Reload and repartition so the moved item disappears from the
                                // current view.
                                loadFiles(currentPath);

                                updateFileList();

                            } catch (IOException e) {
                                e.printStackTrace();
                                Utils.showSnackBar(getString(R.string.unable_to_rename_file), -1, null);
                            }

                        }

                    });

                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                        }
                    });

                    builder.show();

                } else if (item.getItemId() == R.id.downloadMenuShare) {
                    shareFilePostAndroid10(fileItem);
                } else if (item.getItemId() == R.id.downloadMenuRename) {

                    // Dialog with a custom layout holding the field for the new file name
                    @SuppressLint("InflateParams") final View v = LayoutInflater.from(finalView.getContext()).inflate(R.layout.dialog_rename_file, null);

                    TextView mRenameTextView = v.findViewById(R.id.file_rename_edit);
                    mRenameTextView.setText(name);

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(finalView.getContext());
                    builder.title(finalView.getContext().getString(R.string.file_rename_header));
                    builder.customView(v, true);
                    builder.positiveText(android.R.string.ok);
                    builder.negativeText(android.R.string.cancel);

                    // OK renames using the dialog's field; Cancel hides the keyboard that was
                    // forced open below.
                    builder.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            renameFilePostAndroid10(fileItem, v);

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                            imm.hideSoftInputFromWindow(mRenameTextView.getWindowToken(), 0);
                        }

                    });

                    builder.build().show();

                    // Focus and force the soft keyboard open so typing can start without tapping
                    // the field.
                    mRenameTextView.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                return true;
            }
        });
        // Force the popup menu to show its icons
        try {
            // Reads the private "mPopup" field of the support PopupMenu by reflection. Any failure
            // is swallowed, and the menu then shows without icons.
            Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
        }

        popup.show();
    }

    /**
     * Shows a yes/no dialog; only "yes" cancels the download.
     */
    private void confirmCancelDownload(final FileModel item) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.confirm_cancel_download_title));
        // The file name is passed as the format argument of the confirmation text.
        builder.content(getString(R.string.cancel_download_confirmation, item.getName()));
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                try {

                    // When cancelDownload returns false, the file at the download path plus its
                    // name is deleted from disk; when it returns true, the task deleted it. The
                    // lists are reloaded either way.
                    if (DownloadAsyncTask.cancelDownload(item.getName()) == false) {

                        File fileToDelete = new File(Inbrowser.getDownloadPath() + item.getName());
                        fileToDelete.delete();

                        // List removal uses FileModel equality. The reload that follows rebuilds
                        // downloadedFiles from MediaStore either way.
                        downloadedFiles.remove(item);

                    }
                    loadFileList();
                    updateFileList();

                } catch (ActivityNotFoundException anfe) {
                    Utils.showSnackBar(getString(R.string.unable_to_delete_file), -1, null);
                }

            }

        });

        builder.show();

    }

    private void confirmRemoveFile(final FileModel item) {

        // Deletion always goes through the MediaStore path.
        confirmRemoveFilePostAndroid10(item);

    }

    /**
     * resolveActivity returning null means no app can handle the intent, which gives the same
     * snackbar as a failure thrown while starting it.
     */
    public void openIntentProxy(Intent intent) {

        try {

            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), -1, null);
            }

        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_open_file), -1, null);
            e.printStackTrace();
        }

    }

    /**
     * Asks before leaving the app when Terminator is enabled and either getRibDelay() is at most 0
     * or getprefBackground() is false. Example: enabled with delay 5 and background true opens
     * directly, while enabled with delay 0 shows the dialog. Cancel simply drops the intent.
     */
    public void confirmedStartActivity(final Intent intent) {

        if (Terminator.isEnabled() && (PreferencesHandler.getInstance().getRibDelay() <= 0 || PreferencesHandler.getInstance().getprefBackground() == false)) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)));
            builder.content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)));
            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {

                    openIntentProxy(intent);

                }

            });

            builder.show();

        } else {
            openIntentProxy(intent);
        }

    }

    private void listFiles(String path) throws IOException {

        // The listing comes from listFilesPostAndroid10, which reads the whole downloads
        // collection.
        listFilesPostAndroid10();

    }

    private void loadFiles(String path) throws IOException {

        // Cleared first so repeated reloads do not duplicate entries.
        if (mosaicFiles.isEmpty() == false) {
            mosaicFiles.clear();
        }

        listFiles(path);

        // Assigned only after listing returns, so if listing throws, currentPath keeps its
        // previous value.
        this.currentPath = path;

    }

    /**
     * target is a directory, and the file keeps its name inside it. The bytes are copied with one
     * transferTo call and the source is then deleted.
     */
    private void moveFile(File source, File target) throws IOException {

        File targetFile = new File(target, source.getName());

        FileChannel out = null;
        FileChannel in = null;

        try {

            out = new FileOutputStream(targetFile).getChannel();
            in = new FileInputStream(source).getChannel();

            in.transferTo(0, in.size(), out);

            // The input channel is closed before the delete. Closing it again in the finally block
            // has no effect, because closing an already closed channel does nothing.
            in.close();
            source.delete();


        } finally {

            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }

    }

    /**
     * A single File.renameTo call, which returns false when the rename cannot be done, for example
     * across file systems.
     */
    private boolean moveFolder(File oldfile, File newfile) throws IOException {

        return oldfile.renameTo(newfile);

    }

    /**
     * The path travels in the arguments Bundle, which Android restores when it recreates the
     * fragment.
     */
    public static DownloadsPostAndroidQFragment newInstance(String path) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_VAR_PATH, path);

        DownloadsPostAndroidQFragment instance = new DownloadsPostAndroidQFragment();
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * With no arguments, currentPath stays null.
     */
    private void readBundle(Bundle bundle) {


        if (bundle != null) {
            currentPath = bundle.getString(ARG_VAR_PATH);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The once-a-second refresh stops with the view; onActivityCreated starts it again.
        mHandler.removeCallbacksAndMessages(null);

        // The activity toolbar is restored only when leaving from the download root.
        if (currentPath.equals(Inbrowser.getDownloadPath())) {
            FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        }

    }

    /**
     * Finds the file's DATA path by exact display-name match and shares it as a FileProvider URI
     * inside a chooser. Matching is by name only, so if several rows share the name, the first row
     * the query returns is used.
     */
    private void shareFilePostAndroid10(FileModel fileItem) {

        Context baseContext = getActivity().getApplicationContext();

        if (baseContext == null) {
            Log.w("DownloadsFragment", "shareFilePostAndroid10 invalid context");
            return;
        }

        ContentResolver resolver = baseContext.getContentResolver();

        if (resolver == null) {
            Log.w("DownloadsFragment", "shareFilePostAndroid10 invalid content resolver");
            return;
        }

        if (fileItem == null) {
            return;
        }

        String name = fileItem.getName();

        if (name == null) {
            return;
        }

        Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads.DATA},
                MediaStore.Downloads.DISPLAY_NAME + " = ? ",
                new String[]{name},
                null
        );

        // A null cursor means the query could not run; sharing quietly does nothing.
        if (cursor == null) {
            return;
        }

        cursor.moveToFirst();

        // Column 0 is DATA, the only projected column.
        String data = cursor.getString(0);

        if (TextUtils.isEmpty(data)) {
            Log.w("DownloadsFragment", "shareFilePostAndroid10 invalid data");
            return;
        }

        cursor.close();

        File file = new File(data);

        Uri imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // A wildcard type lets any receiving app accept the stream.
        sendIntent.setType("*/*");

        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        confirmedStartActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));

    }

    /**
     * Example: a file at "<dir>/a.pdf" with "b.pdf" typed in the field is renamed to
     * "<dir>/b.pdf". Any exception, including one from Utils.renameFile, is reported as a failed
     * rename.
     */
    private void renameFilePostAndroid10(FileModel fileItem, View v) {

        try {

            TextView editText = v.findViewById(R.id.file_rename_edit);

            Context baseContext = getActivity().getApplicationContext();

            if (baseContext == null) {
                Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid context");
                return;
            }

            ContentResolver cr = baseContext.getContentResolver();

            if (cr == null) {
                Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid content resolver");
                return;
            }

            if (fileItem == null) {
                return;
            }

            String name = fileItem.getName();

            if (name == null) {
                return;
            }

            Cursor cursor = cr.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Downloads.DATA},
                    MediaStore.Downloads.DISPLAY_NAME + " = ? ",
                    new String[]{name},
                    null
            );

            if (cursor == null) {
                return;
            }

            cursor.moveToFirst();

            String data = cursor.getString(0);

            // Closed before the empty check so the cursor is released on both paths.
            cursor.close();

            if (TextUtils.isEmpty(data)) {
                Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid data");
                return;
            }

            File fileToRename = new File(data);

            Utils.renameFile(fileToRename, new File(fileToRename.getParent() + "/" + editText.getText().toString()));
            Utils.showSnackBar(getString(R.string.file_renamed, editText.getText().toString()), -1, null);

            // Reload so the list shows the new name.
            loadFiles(currentPath);

            updateFileList();

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showSnackBar(getString(R.string.unable_to_rename_file), -1, null);
        }

    }

    /**
     * Resolves the MediaStore _ID before any dialog appears. If no row matches the name, the user
     * only sees an error snackbar.
     */
    private void confirmRemoveFilePostAndroid10(FileModel fileItem) {

        Context baseContext = getActivity().getApplicationContext();

        if (baseContext == null) {
            Log.w("DownloadsFragment", "confirmRemoveFilePostAndroid10 invalid context");
            return;
        }

        ContentResolver resolver = baseContext.getContentResolver();

        if (resolver == null) {
            Log.w("DownloadsFragment", "confirmRemoveFilePostAndroid10 invalid content resolver");
            return;
        }

        Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + " = ? ",
                new String[]{fileItem.getName()},
                null
        );

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            Utils.showSnackBar(getString(R.string.unable_to_delete_file), -1, null);
            return;
        }

        cursor.moveToFirst();

        // _ID is read as a string and parsed back into a long when the delete runs.
        String identifier = cursor.getString(0);

        cursor.close();

        if (TextUtils.isEmpty(identifier)) {
            Log.w("DownloadsFragment", "confirmRemoveFilePostAndroid10 invalid identifier");
            return;
        }

        String title = getString(R.string.confirm_removefile_title);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(title);
        builder.content(getString(R.string.remove_file_confirmation, fileItem.getName()));
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                // Deletes through the content URI with the id appended; for example, id "42"
                // targets the collection URI followed by "/42". A row count above 0 counts as
                // success.
                int numRows = resolver.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Long.parseLong(identifier)), null, null);

                if (numRows > 0) {

                    downloadedFiles.remove(fileItem);
                    // Reload so the list drops the deleted entry.
                    loadFileList();
                    updateFileList();
                } else {
                    Utils.showSnackBar(getString(R.string.unable_to_delete_file), -1, null);
                }

            }

        });

        builder.show();

    }

    private void openFilePostAndroid10(int position, View view) {

        // MediaStore.Downloads exists only from Android 10 (API 29), so older versions return
        // without any feedback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            return;
        }

        Context baseContext = getActivity().getApplicationContext();

        if (baseContext == null) {
            Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid context");
            return;
        }

        ContentResolver cr = baseContext.getContentResolver();

        if (cr == null) {
            Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid content resolver");
            return;
        }

        final FileModel fileItem;

        // A position that no longer exists in downloadedFiles is ignored quietly.
        try {

            fileItem = downloadedFiles.get(position);

            if (fileItem == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        String name = fileItem.getName();

        if (name == null) {
            return;
        }

        Cursor cursor = cr.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATA},
                MediaStore.Downloads.DISPLAY_NAME + " = ? ",
                new String[]{name},
                null
        );

        if (cursor == null) {
            return;
        }

        cursor.moveToFirst();

        // Both values come from the first matching row. The display name is only checked for
        // emptiness; the path opened comes from DATA.
        String displayName = cursor.getString(0);

        String data = cursor.getString(1);

        cursor.close();

        if (TextUtils.isEmpty(displayName)) {
            Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid filename");
            return;
        }

        if (TextUtils.isEmpty(data)) {
            Log.w("DownloadsFragment", "clickFilePostAndroid10 invalid data");
            return;
        }

        File file = new File(data);

        Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

        if (contentUri == null) {
            return;
        }

        try {

            // The MIME type is the one FileModel got from MediaStore when the list was built.
            String mimeType = fileItem.getMimetype();

            if (mimeType == null) {

                Utils.showSnackBar(getString(R.string.unable_to_open_file), -1, null);
                return;
            }

            // Videos and images open inside the app; everything else goes to an external viewer
            // through ACTION_VIEW.
            if (mimeType.startsWith("video")) {

                // While a picture-in-picture video runs (Inbrowser.isPipVideo), a second video is
                // refused with a snackbar.
                if (Inbrowser.isPipVideo == false) {

                    Fragment video = VideoFragment.newInstance(contentUri.toString());

                    FragmentUtils.showFragment("InBrowserVideoFragment", video, false, getFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, getContext());

                } else {
                    Utils.showSnackBar(getString(R.string.pip_video_running), -1, null);
                }
            } else if (mimeType.startsWith("image")) {

                Fragment image = ImageFragment.newInstance(name, contentUri);

                FragmentUtils.showFragment("InBrowserFragment", image, false, getFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, getContext());

            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The receiving app needs the read grant to open the FileProvider URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setDataAndType(contentUri, mimeType);

                // With Terminator enabled, opening goes through the confirmation check; otherwise
                // the intent is started directly.
                if (Terminator.isEnabled()) {
                    confirmedStartActivity(intent);
                } else {
                    try {
                        openIntentProxy(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showSnackBar(getString(R.string.unable_to_open_file), -1, null);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showSnackBar(getString(R.string.unable_to_open_file), -1, null);
        }

    }

    /**
     * Queries every row of the downloads collection for name, size, date added and MIME type,
     * builds one FileModel per usable row, and appends it to mosaicFiles. Rows with any of these
     * four columns empty are logged and skipped.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void listFilesPostAndroid10() throws IOException {

        Context baseContext = getContext().getApplicationContext();

        if (baseContext == null) {
            Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid context");
            return;
        }

        ContentResolver resolver = baseContext.getContentResolver();

        if (resolver == null) {
            Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid content resolver");
            return;
        }

        Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.SIZE, MediaStore.Downloads.DATE_ADDED, MediaStore.Downloads.MIME_TYPE},
                null,
                null,
                null
        );

        // Counted before filtering. Example: 10 rows with 2 lacking a MIME type give 8 list
        // entries but a "10 files." label.
        totalFiles = cursor.getCount();

        while (cursor.moveToNext()) {

            String name = cursor.getString(0);

            if (TextUtils.isEmpty(name)) {
                Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid filename");
                continue;
            }

            String size = cursor.getString(1);

            if (TextUtils.isEmpty(size)) {
                Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid size");
                continue;
            }

            String dateAdded = cursor.getString(2);

            if (TextUtils.isEmpty(dateAdded)) {
                Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid date");
                continue;
            }

            String mimeType = cursor.getString(3);

            if (TextUtils.isEmpty(mimeType)) {
                Log.w("DownloadsFragment", "listFilesPostAndroid10 invalid mime");
                continue;
            }

            int icon;
            int roundButton;

            // Uses a substring match, unlike the prefix match when opening. Example: "image/png"
            // gets the image icon and round button.
            if (mimeType.contains("image")) {

                icon = R.drawable.ic_file_image;
                roundButton = R.drawable.roundbutton_images;
            } else if (mimeType.contains("video")) {

                icon = R.drawable.ic_file_video;
                roundButton = R.drawable.roundbutton_videos;
            } else {

                icon = R.drawable.ic_file;
                roundButton = R.drawable.roundbutton;

            }

            // date_added is stored in seconds
            Date lastModified = new Date(Long.parseLong(dateAdded) * 1000);

            // Pairs the row with whatever DownloadAsyncTask.getTask returns for this same name.
            DownloadAsyncInterface task = DownloadAsyncTask.getTask(name);

            // SIZE is parsed as a long from its string form; the last constructor argument is
            // always false for rows built here.
            mosaicFiles.add(new FileModel(name, lastModified, mimeType, icon, roundButton, task, Long.parseLong(size), false));
        }

        cursor.close();

    }

}
