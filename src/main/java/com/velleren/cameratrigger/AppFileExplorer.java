/*
 * Lets the user browse a folder, open, share or delete its entries, and optionally pick one file
 * to hand back to the caller. prepareApp reads the launch extras into a request mode and a start
 * folder, then calls LoadFileInfoList, which lists the folder, sorts it and binds a fresh adapter
 * with row callbacks. Sorting, entering a folder, the up button, deleting and clearing thumbnails
 * all refresh through LoadFileInfoList. State is shared through statics:
 * AppShared.SelectedFilePath is both the folder being shown and, in a request mode, the chosen
 * file returned to the caller with RESULT_OK. MyListAdapters holds the current root File and the
 * row list.
 */
package com.velleren.cameratrigger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velleren.cameratrigger.classes.MyListAdapters;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AppFileExplorer extends AppCompatActivity {
    private AdService.BannerFragment adFragment; // banner ad
    private InterstitialAd fullscreenAd; // full screen ad

    private CollapsingToolbarLayout toolbarLayout; // layout
    private TextView textViewFolderName; // folder name
    private static RelativeLayout layoutFileList; // layout which contains the file list
    private static RecyclerView recyclerViewFileList; // list that holds the files
    // for custom list adapters
    private LinearLayoutManager layoutManagerFileInfoList = null;
    /**
     * Static, so the chosen order survives closing and reopening the explorer while the process
     * lives. The sort menu item cycles it 0, 1, 2, 3 and back to 0.
     */
    private static int SortModeFiles = 0; // Sort Files, 0 = by name ascending (default), 1 = by name descending, 2 = by date ascending, 3 = by date descending
    private MyListAdapters myListAdaptersFile = null; // custom list array adapters
    private MyListAdapters.FileExplorerListAdapter mFileInfoListAdapter = null; // show detailed info for each file and directory
    private GridLayoutManager layoutManagerGrid = null;
    /**
     * Static, so prepareApp resets it to -1 on a launch without extras; otherwise an earlier
     * request would carry over into a plain browse.
     */
    private static int FilePathRequest = -1; // requested path mode from the intent, -1 none
    /**
     * prepareApp stores it from FilePathRequest in mixed case; every check lower-cases it first.
     */
    private String mRequestFileMode = null; // "requestfilepath", "requestfilepathdc", "requestfilepathol"
    /**
     * It is not created in this class; it is only cancelled and dismissed, after each list load
     * and before finishing with a result.
     */
    public static ProgressDialog mProgress;
    /**
     * Static copies of this activity, used by the anonymous callbacks and the delayed ad runnable;
     * they are reassigned on every onCreate.
     */
    private static Context mContext = null;
    private static Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_xfile_explorer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("File Explorer");

        mContext = this;
        mActivity = this;
        // AppShared.gContext is later passed to FileProvider when a file is opened or shared on
        // Android 7 and up.
        AppShared.gContext = this;
        AppShared.gResources = getResources();

        UtilGeneralHelper.LoadPreferenceSetting(this); // load preference settings
        UtilGeneralHelper.CheckAndCreateAppFolders(); // check and create app folders

        // Must follow setContentView, because prepareApp looks up the button, title and list views
        // and loads the first listing right away.
        prepareApp();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ad errors are only logged, so they never stop the activity from becoming visible.
        try {
            loadAd(); // ads
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        try {
            loadAd(); // ads
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_file_explorer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            // Advances the order and reloads so the new order shows at once. For example, from 3
            // the increment gives 4, which wraps to 0.
            ++SortModeFiles;
            if (SortModeFiles > 3)
                SortModeFiles = 0;

            LoadFileInfoList(); // load file list
        }
        else if (id == R.id.action_info) {
            // Shows the full path of the current folder, or of the file returned in request mode.
            Snackbar.make(textViewFolderName, AppShared.SelectedFilePath, Snackbar.LENGTH_LONG)
                    .setActionTextColor(getResources().getColor(R.color.bwee))
                    .setAction(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
        }
        else if (id == R.id.action_delete_thumbs) { // delete cached thumbnail images
            ActionDeleteThumbs();
        }

        // The superclass still runs after an item is handled, so its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private void loadAd() {
        try {
            RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.layoutAdContainer);
            // When ads are turned off, the container is hidden rather than left as an empty gap.
            if (AppShared.ShowAdView) {
                Handler handler = new Handler();
                // The runnable runs on the main thread after 50 ms. If the device is offline at
                // that moment, no banner fragment is added and the container keeps its layout.
                handler.postDelayed(new Runnable() {
                    public void run() // wait for a short time (50ms) and then load this ad
                    {
                        if (UtilNetwork.IsOnline(mContext)) {
                            adFragment = AdService.BannerFragment.newInstance();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // replace rather than add, so calls from both onStart and onRestart
                            // leave one banner in the slot.
                            ft.replace(R.id.layoutAdFileExplorer, adFragment);
                            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                            ft.commit();
                        }
                    }
                }, 50);
            }
            else {
                layoutContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            // just do nothing
        }
    }

    private void requestFullscreenAd() {
        try {
            // Builds a request that marks the emulator as a test device.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

            fullscreenAd.loadAd(adRequest); // load ad
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception is only logged, which can leave the screen partly set up, for example with no
     * list loaded.
     */
    private void prepareApp() {
        try {
            Bundle b = getIntent().getExtras();

            // With no extras this is a plain browse: the request mode is cleared, and the last
            // SelectedFilePath is kept, or RootFolder is used if none was set.
            if (b == null) { // get data from intent
                FilePathRequest = -1;
                mRequestFileMode = null;
                if (AppShared.SelectedFilePath == null || AppShared.SelectedFilePath.length() < 1) // set file root folder to app folder if none has been set
                    AppShared.SelectedFilePath = AppShared.RootFolder;
            }
            else {
                // getInt returns 0 when REQUESTFILEPATH is missing. A 0 maps to the plain
                // RequestFilePath mode below, in which only .mp4 files can be returned.
                FilePathRequest = b.getInt("REQUESTFILEPATH");
                String folderToStart = b.getString("STARTFOLDER");
                // A missing or empty STARTFOLDER keeps the previous SelectedFilePath, so the
                // explorer reopens where it was left.
                if (folderToStart != null && folderToStart.length() > 0) {
                    AppShared.SelectedFilePath = folderToStart;
                }

                AppShared.FileViewPrevious = b.getInt("FileViewPrevious"); // previous file view mode
                // 1 requests a video with its gps file, 2 an image; any other value a file path
                mRequestFileMode = FilePathRequest == 1 ? "RequestFilePathDC" : FilePathRequest == 2 ? "RequestFilePathOL" : "RequestFilePath";
            }

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes up from the folder currently listed. For example,
                    // /storage/emulated/0/App becomes /storage/emulated/0 and the list reloads.
                    // For the filesystem root, getParent returns null and the tap is ignored.
                    String parentDir = MyListAdapters.FileInfoListRootFile.getParent();
                    if (parentDir == null || parentDir.trim().length() < 1) { // top level folder (is root folder)
                        // do nothing
                    }
                    else { // not root folder
                        AppShared.SelectedFilePath = parentDir;
                        LoadFileInfoList();
                    }
                }
            });

            textViewFolderName = (TextView) findViewById(R.id.textViewFolderName);
            toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
            recyclerViewFileList = (RecyclerView) findViewById(R.id.recyclerViewFileList);

            LoadFileInfoList(); // load file list
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void DeleteAllFiles() {
        boolean success = true;
        try {
            File[] files = MyListAdapters.FileInfoListRootFile.listFiles(AppShared.FileListFilter);
            if (files == null || files.length <= 0) {
                // ignore
            }
            else {
                for (File file : files) {
                    boolean result = file.delete();
                    if (!result)
                        success = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (success)
                Toast.makeText(mContext, "All files are deleted successfully.", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, "Some file(s) are not deleted, please try again.", Toast.LENGTH_SHORT).show();

            LoadFileInfoList(); // reload list data
        }
    }

    /**
     * Rebuilds the whole listing from SelectedFilePath on every call: a new layout manager, a new
     * row list, a filtered and sorted directory listing, and a new adapter with its callbacks.
     * Those callbacks call back into this method to navigate or refresh after a delete.
     */
    private void LoadFileInfoList()  {
        try {
            try {
                // Fetched once and reused. FileInfo and FileExplorerListAdapter are inner classes,
                // so creating them needs this enclosing instance.
                if (myListAdaptersFile == null) {
                    myListAdaptersFile = MyListAdapters.getInstance();
                }

                recyclerViewFileList.setHasFixedSize(true); // set recycler size to fixed
                // use a grid layout manager with a single column
                layoutManagerGrid = new GridLayoutManager(mContext, 1);
                layoutManagerGrid.setSmoothScrollbarEnabled(true); // for scroll bar (slider)
                recyclerViewFileList.setLayoutManager(layoutManagerGrid);

                // set item animator to DefaultAnimator
                recyclerViewFileList.setItemAnimator(new DefaultItemAnimator());

                if (MyListAdapters.FileInfoListRootFile == null) {
                }

                // Stored statically on MyListAdapters so the up button reads the folder that is
                // now shown.
                MyListAdapters.FileInfoListRootFile = new File(AppShared.SelectedFilePath);
                textViewFolderName.setText(AppShared.SelectedFilePath);

                // A new list each call, so rows from the previous folder never carry over. If the
                // folder yields nothing, the adapter gets this empty list.
                MyListAdapters.FileInfoArrayList = new ArrayList<>();
                File[] files = null;
                // The request mode picks the filter. A plain path request and no request both use
                // FileListFilter, DC mode uses GpsFileListFilter, and OL mode uses
                // ImageFileListFilter. The comparisons lower-case the stored mixed-case mode
                // first.
                if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepath")) { // user select a file, it requests a file path
                    files = MyListAdapters.FileInfoListRootFile.listFiles(AppShared.FileListFilter);
                }
                else if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepathdc")) { // user select a file, it requests a video/gps file path
                    files = MyListAdapters.FileInfoListRootFile.listFiles(AppShared.GpsFileListFilter);
                }
                else if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepathol")) { // user select a file, it requests an image file path
                    files = MyListAdapters.FileInfoListRootFile.listFiles(AppShared.ImageFileListFilter);
                }
                else {
                    files = MyListAdapters.FileInfoListRootFile.listFiles(AppShared.FileListFilter);
                }

                // listFiles returns null when the path is not a readable directory, and that case
                // is shown like an empty folder.
                if (files != null && files.length > 0) {
                    // Sort Files, 0 = by name ascending (default), 1 = by name descending, 2 = by date ascending, 3 = by date descending
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(final File lhs, final File rhs) {
                            int comp = 0;

                            if (SortModeFiles == 0) // sort by name ascending
                            {
                                if (lhs.isFile() && rhs.isFile()) // do additional sort
                                {
                                    // Splitting on a literal dot and taking element 0 keeps the
                                    // text before the first dot. For example, 00123.mp4 gives
                                    // 00123, which parses as 123.
                                    String l = lhs.getName().toLowerCase().split("\\.")[0];
                                    String r = rhs.getName().toLowerCase().split("\\.")[0];
                                    if (UtilGeneralHelper.IsNumeric(l) && UtilGeneralHelper.IsNumeric(r)) {
                                        long ln = Long.parseLong(l);
                                        long rn = Long.parseLong(r);
                                        comp = Long.valueOf(ln).compareTo(rn);
                                    }
                                    else
                                        comp = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                                }
                                else
                                    comp = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                            }
                            else if (SortModeFiles == 1) // sort by name descending
                            {
                                if (lhs.isFile() && rhs.isFile()) // do additional sort
                                {
                                    String l = lhs.getName().toLowerCase().split("\\.")[0];
                                    String r = rhs.getName().toLowerCase().split("\\.")[0];
                                    if (UtilGeneralHelper.IsNumeric(l) && UtilGeneralHelper.IsNumeric(r)) {
                                        long ln = Long.parseLong(l);
                                        long rn = Long.parseLong(r);
                                        // Operands are swapped relative to mode 0 to reverse the
                                        // order; the same holds for the text comparison below.
                                        comp = Long.valueOf(rn).compareTo(ln);
                                    }
                                    else
                                        comp = rhs.getName().toLowerCase().compareTo(lhs.getName().toLowerCase());
                                }
                                else
                                    comp = rhs.getName().toLowerCase().compareTo(lhs.getName().toLowerCase());
                            }
                            else if (SortModeFiles == 2) // sort by date ascending
                            {
                                // Arrays.sort on objects is stable, so entries with equal
                                // timestamps keep their listFiles order.
                                comp = Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                            }
                            else if (SortModeFiles == 3) // sort by date descending
                            {
                                comp = Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                            }

                            // Any value outside 0 to 3 leaves comp at 0, which keeps listFiles
                            // order. The menu handler only produces 0 to 3.
                            return comp;
                        }
                    });

                    // add directories first into the list
                    for (File file : files) {
                        if (file.isDirectory()) {
                            MyListAdapters.FileInfo fileInfo = myListAdaptersFile.new FileInfo(file, false);
                            MyListAdapters.FileInfoArrayList.add(fileInfo);
                        }
                    }

                    // then add files into list
                    for (File file : files) {
                        if (file.isFile()) {
                            MyListAdapters.FileInfo fileInfo = myListAdaptersFile.new FileInfo(file, false);
                            MyListAdapters.FileInfoArrayList.add(fileInfo);
                        }
                    }
                }


                // specify an adapter
                mFileInfoListAdapter = myListAdaptersFile.new FileExplorerListAdapter(mContext, MyListAdapters.FileInfoArrayList);
                recyclerViewFileList.setAdapter(mFileInfoListAdapter);

                // set function call back functions for click events (click, delete and share)
                mFileInfoListAdapter.SetItemEvents(new MyListAdapters.AdapterItemEvents() {
                    @Override
                    public void ItemViewClicked(MyListAdapters.FileInfo fileInfo) { // handle file item click
                        try {
                            final File file = fileInfo.GetFile();
                            // Entering a folder only moves SelectedFilePath and rebuilds the list.
                            // No back stack is kept; the up button walks to parents instead.
                            if (file.isDirectory()) // change directory
                            {
                                AppShared.SelectedFilePath = file.getPath();
                                LoadFileInfoList();
                            }
                            else { // file item
                                // return the requested file path, or let the user choose an app to view the file
                                if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepathol")) { // user select a file which requests an image file path
                                    // The path is lower-cased first, so PHOTO.JPG is accepted;
                                    // .jpeg is not.
                                    if (file.getPath().toLowerCase().endsWith(".jpg") || file.getPath().toLowerCase().endsWith(".png") ) { // support image files only
                                        AppShared.SelectedFilePath = file.getPath();
                                        Intent resultIntent = new Intent();
                                        mActivity.setResult(RESULT_OK, resultIntent);

                                        // The dialog is cleared before finishing so it is not left
                                        // on a closing activity.
                                        if (mProgress != null && mProgress.isShowing()) {
                                            mProgress.cancel();
                                            mProgress.dismiss();
                                            mProgress = null;
                                        }

                                        mActivity.finish(); // close this activity
                                    }
                                }
                                else if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepathdc")) { // user select a file which requests a video file path with its gps file path
                                    if (file.getPath().toLowerCase().endsWith(".mp4") || file.getPath().toLowerCase().endsWith(".gps")) { // support mp4 and gps files only
                                        AppShared.SelectedFilePath = file.getPath();
                                        // Either file of a pair can be tapped. For example,
                                        // tapping /x/clip1.gps gives SelectedFilePath /x/clip1.mp4
                                        // and SelectedGpsPath /x/clip1.gps, and tapping clip1.mp4
                                        // gives the same two paths.
                                        AppShared.SelectedFilePath = AppShared.SelectedFilePath.replace(".gps", ".mp4");
                                        AppShared.SelectedGpsPath = AppShared.SelectedFilePath.replace(".mp4", ".gps");

                                        Intent resultIntent = new Intent();
                                        mActivity.setResult(RESULT_OK, resultIntent);

                                        if (mProgress != null && mProgress.isShowing()) {
                                            mProgress.cancel();
                                            mProgress.dismiss();
                                            mProgress = null;
                                        }

                                        mActivity.finish(); // close this activity
                                    }
                                }
                                else if (mRequestFileMode != null && mRequestFileMode.toLowerCase().equals("requestfilepath")) { // user select a file which requests a file path
                                    // Only .mp4 files are returned here. Other files that
                                    // FileListFilter lets through are listed but ignored when
                                    // tapped.
                                    if (file.getPath().toLowerCase().endsWith(".mp4") ) { // support video mp4 files only
                                        AppShared.SelectedFilePath = file.getPath();
                                        Intent resultIntent = new Intent();
                                        mActivity.setResult(RESULT_OK, resultIntent);

                                        if (mProgress != null && mProgress.isShowing()) {
                                            mProgress.cancel();
                                            mProgress.dismiss();
                                            mProgress = null;
                                        }

                                        mActivity.finish(); // close this activity
                                    }
                                }
                                else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) { // for Android Nougat (7) and up use file provider
                                    Uri photoURI = FileProvider.getUriForFile(AppShared.gContext, "com.velleren.cameratrigger.FileProvider", file);

                                    // The extension comes from the lower-cased path. The .gps and
                                    // .gpx tracks are mapped to txt so that text viewers are
                                    // offered.
                                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath().toLowerCase());
                                    if (extension.toLowerCase().endsWith("gps") || extension.toLowerCase().endsWith("gpx")) {
                                        extension = "txt";
                                    }
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if (extension == "pdf" || file.getAbsolutePath().toLowerCase().endsWith("pdf")) {
                                        mimeType = "application/pdf";
                                    }
                                    if (extension == "dng" || file.getAbsolutePath().toLowerCase().endsWith(".dng")) {
                                        mimeType = "image/*";
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(photoURI, mimeType);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    mContext.startActivity(Intent.createChooser(intent, "Select Viewer"));
                                }
                                else { // below Android Nougat (7) use a file uri
                                    // Before Android 7 a plain file URI is accepted, so no
                                    // permission flag is set; the type rules match the branch
                                    // above.
                                    Uri photoURI = Uri.fromFile(file);

                                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath().toLowerCase());
                                    if (extension.toLowerCase().endsWith("gps") || extension.toLowerCase().endsWith("gpx")) {
                                        extension = "txt";
                                    }
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if (extension == "pdf" || file.getAbsolutePath().toLowerCase().endsWith("pdf")) {
                                        mimeType = "application/pdf";
                                    }
                                    if (extension == "dng" || file.getAbsolutePath().toLowerCase().endsWith(".dng")) {
                                        mimeType = "image/*";
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(photoURI, mimeType);
                                    mContext.startActivity(Intent.createChooser(intent, "Select Viewer"));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void ItemDeleteClicked(MyListAdapters.FileInfo fileInfo) { // handle file item delete button clicks
                        try {
                            final File file = fileInfo.GetFile();

                            // Existence is checked again in the confirm handler because the entry
                            // can change between the tap and the confirmation.
                            if (file.exists()) {
                                if (file.isDirectory()) { // folder maybe selected
                                    boolean folders = false;
                                    for (File f : file.listFiles()) {
                                        if (f.isDirectory()) {
                                            folders = true;
                                            break;
                                        }
                                    }

                                    if (folders) { // has sub folder
                                        Toast.makeText(mContext, "Folder has sub folder (directory), please delete sub folder(s) and try again.", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }

                                Snackbar.make(recyclerViewFileList, "Delete file (folder): " + file.getName(), Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction("DELETE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            if (file.exists()) {
                                                if (file.isDirectory()) {
                                                    // Contents are deleted first because File.delete
                                                    // fails on a non-empty directory. A file that cannot
                                                    // be removed makes the folder delete return false,
                                                    // and then the list is not reloaded.
                                                    for (File f : file.listFiles()) {
                                                        f.delete(); // remove all files inside
                                                    }
                                                }

                                                // Only a successful delete refreshes the list; a
                                                // failure leaves the row in place.
                                                boolean success = file.delete();
                                                if (success) {
                                                    LoadFileInfoList();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void ItemShareClicked(MyListAdapters.FileInfo fileInfo) { // handle file item share button clicks
                        try {
                            final File file = fileInfo.GetFile();
                            if (!file.isDirectory()) {
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) { // for Android Nougat (7) and up use file provider
                                    Uri photoURI = FileProvider.getUriForFile(AppShared.gContext, "com.velleren.cameratrigger.FileProvider", file);

                                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath().toLowerCase());
                                    if (extension.toLowerCase().endsWith("gps") || extension.toLowerCase().endsWith("gpx")) {
                                        extension = "txt";
                                    }
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if (extension == "pdf" || file.getAbsolutePath().toLowerCase().endsWith("pdf")) {
                                        mimeType = "application/pdf";
                                    }
                                    if (extension == "dng" || file.getAbsolutePath().toLowerCase().endsWith(".dng")) {
                                        mimeType = "image/*";
                                    }

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SHARE");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                    // The read grant lets the receiving app open the content URI.
                                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // When no MIME type is found, the share is skipped without any
                                    // message, for example for an extension the platform does not
                                    // map.
                                    if ((mimeType != null && mimeType.length() > 0) || file.getName().endsWith(".dng"))
                                    {
                                        shareIntent.setType(mimeType);
                                        mContext.startActivity(Intent.createChooser(shareIntent, "Send To"));
                                    }
                                }
                                else {
                                    Uri photoURI = Uri.fromFile(file);

                                    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath().toLowerCase());
                                    if (extension.toLowerCase().endsWith("gps") || extension.toLowerCase().endsWith("gpx")) {
                                        extension = "txt";
                                    }
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if (extension == "pdf" || file.getAbsolutePath().toLowerCase().endsWith("pdf")) {
                                        mimeType = "application/pdf";
                                    }
                                    if (extension == "dng" || file.getAbsolutePath().toLowerCase().endsWith(".dng")) {
                                        mimeType = "image/*";
                                    }

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SHARE");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                                    // Same type check as the Android 7 branch, without the grant
                                    // flag, since a file URI needs none here.
                                    if ((mimeType != null && mimeType.length() > 0) || file.getName().endsWith(".dng"))
                                    {
                                        shareIntent.setType(mimeType);
                                        mContext.startActivity(Intent.createChooser(shareIntent, "Send To"));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Runs after every load, including one that threw, so a progress dialog shown before a
            // reload is closed.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.cancel();
                mProgress.dismiss();
            }
        }
    }

    /**
     * Clears the cached thumbnails through UtilGeneralHelper, then reloads so the rows are rebuilt
     * after the cache is emptied. Errors are only logged.
     */
    private void ActionDeleteThumbs() {
        try {
            UtilGeneralHelper.ClearThumbImages();
            LoadFileInfoList(); // load file list
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
