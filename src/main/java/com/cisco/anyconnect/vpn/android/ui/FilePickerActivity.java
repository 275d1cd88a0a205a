/*
 * Lets the user browse directories and returns the absolute path of a chosen file to the caller as
 * the "PICKED_FILE" extra with RESULT_OK. Browsing starts at external storage, or at the
 * filesystem root when storage cannot be read. mHistory is a stack whose top is the directory on
 * screen, and populateFiles fills the title and adapter from a directory, pushing it only on
 * success. The back key pops to the previously shown directory, while tapping the current
 * directory's parent moves up the tree. Either path cancels and finishes once nothing is left to
 * show.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.FileListAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.util.Stack;

public class FilePickerActivity extends ACActivity {

    private static final String ENTITY_NAME = "FilePickerActivity";

    private TextView mTitle;

    private FileListAdapter mAdapter;
    /**
     * The top is the directory currently listed and the entries below are directories shown before
     * it. A directory is pushed only after it has been listed successfully.
     */
    private final Stack<File> mHistory = new Stack<File>();

    /**
     * The parent test must come before the directory test, because the parent is also a directory.
     * Without it, a tap on the parent would push it as a new level instead of unwinding through
     * goUpDirectory.
     */
    AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            File f = (File) mAdapter.getItem(position);
            if (null == f) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null file returned from FileListAdapter");
                // A null item only sets a cancelled result; the activity stays open on the current
                // listing.
                setResult(RESULT_CANCELED);
            } else if (isParentOfCurrentDirectory(f))
                goUpDirectory();
            else if (f.isDirectory())
                populateFiles(f, true);
            else {
                Intent data = new Intent();
                // The caller reads the absolute path of the chosen file under the "PICKED_FILE"
                // key.
                data.putExtra("PICKED_FILE", f.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker_activity);

        // If either view is missing, the terminal error dialog finishes the activity when
        // answered, and the list is never wired up.
        mTitle = (TextView) findViewById(R.id.file_picker_tv_title);
        if (null == mTitle) {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            setResult(RESULT_CANCELED);
        } else {
            String instructionText;
            TextView instructionView = (TextView) findViewById(R.id.file_picker_tv_instruction_text);
            if (null == instructionView) {
                Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
                setResult(RESULT_CANCELED);
            } else {
                // INSTRUCTION_TEXT is an optional extra; when it is absent, the instruction view
                // is hidden.
                if (null != (instructionText = getIntent().getStringExtra("INSTRUCTION_TEXT"))) {
                    instructionView.setText(instructionText);
                    instructionView.setVisibility(View.VISIBLE);
                } else {
                    instructionView.setVisibility(View.GONE);
                    instructionView.setText("");
                }
                mAdapter = new FileListAdapter(this);

                String state = Environment.getExternalStorageState();
                File rootDir = Environment.getExternalStorageDirectory();
                // Falls back to "/" when the storage directory is unreadable or its state is
                // neither mounted nor mounted read-only, for example MEDIA_SHARED.
                if (!rootDir.canRead() || (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Cannot read sdcard, using filesystem root: " + state);
                    rootDir = new File("/");
                }

                // finishOnError is true here because an empty history leaves nothing to return to.
                // The list view gets its adapter and click listener only if this first listing
                // succeeds.
                if (populateFiles(rootDir, true, true)) {
                    ListView lv = (ListView) findViewById(android.R.id.list);
                    lv.setAdapter(mAdapter);
                    lv.setOnItemClickListener(mListItemClick);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean populateFiles(File dir, boolean addToHistory) {
        return populateFiles(dir, addToHistory, false);
    }

    /**
     * Returns true only when the directory was listed; then the title and adapter are updated, and
     * the history too if requested. Every failure leaves that state untouched and returns false,
     * and goUpDirectory relies on this to restore its pop.
     */
    private boolean populateFiles(final File dir, boolean addToHistory, boolean finishOnError) {
        if (null == dir) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null directory passed");
            setResult(RESULT_CANCELED);
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "populateFiles(): " + dir.getAbsolutePath());
            if (!dir.isDirectory()) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "could not populate the file list because a non-dir was passed : " + dir.getName());
                setResult(RESULT_CANCELED);
            } else {
                File[] files = dir.listFiles();
                if (null == files) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "could not populate the file list because system returned null file list");
                    String state = Environment.getExternalStorageState();
                    String msg = String.format(UITranslator.getString(R.string.could_not_list_files_in_dir), dir.getAbsolutePath());
                    // The storage-specific messages apply only when the failing directory is the
                    // external storage path or "/sdcard". MEDIA_SHARED picks the "mounted" text;
                    // otherwise one specific package name gets its own text.
                    if (dir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
                            dir.getAbsolutePath().equals("/sdcard")) {
                        if (state.equals(Environment.MEDIA_SHARED)) {
                            msg = String.format(UITranslator.getString(R.string.could_not_list_files_in_dir_mounted), dir.getAbsolutePath());
                        } else if (getPackageName().equals("com.cisco.anyconnect.vpn.android.htc")) {
                            msg = String.format(UITranslator.getString(R.string.could_not_list_files_in_dir_htc), dir.getAbsolutePath());
                        }
                    }
                    // On the first listing the error is terminal and finishes the activity; later
                    // errors only pop up while the previous listing stays on screen.
                    if (finishOnError) {
                        setResult(RESULT_CANCELED);
                        Globals.OnTerminalError(this, msg);
                    } else
                        Globals.PopupError(this, msg);
                } else {
                    if (addToHistory)
                        mHistory.push(dir);
                    mTitle.setText(dir.getAbsolutePath());
                    // getParentFile returns null at the filesystem root, so the adapter can
                    // receive null here.
                    mAdapter.setFiles(files, dir.getParentFile());
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        goBackDirectory();
    }

    /**
     * The directory below the current one is already on the stack, so it is listed without pushing
     * it again. For example, [/sdcard, /sdcard/a] becomes [/sdcard] with /sdcard shown; from
     * [/sdcard], the activity cancels and finishes.
     */
    private void goBackDirectory() {
        mHistory.pop();
        if (!mHistory.isEmpty()) {
            File parent = mHistory.peek();
            populateFiles(parent, false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Example: with history [/storage/emulated/0], tapping /storage/emulated pops to empty. The
     * parent is then taken from the filesystem and pushed, giving [/storage/emulated]. With a
     * deeper history, the entry below is shown and is not pushed again.
     */
    private void goUpDirectory() {
        File parent;
        File currentDir = mHistory.pop();
        if (mHistory.isEmpty()) {
            parent = currentDir.getParentFile();
            if (null == parent) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else
            parent = mHistory.peek();
        // The parent is pushed only when the stack is empty. If listing fails, the popped
        // directory goes back on, so the stack and the screen stay consistent.
        if (!populateFiles(parent, mHistory.isEmpty()))
            mHistory.push(currentDir);
    }

    /**
     * Returns false for a null file, a null current directory, or a current directory at the root
     * that has no parent.
     */
    private boolean isParentOfCurrentDirectory(File f) {
        if (null == f) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "file passed to isParentOfCurrentDirectory was null");
        } else {
            File currentDir = mHistory.peek();
            if (null == currentDir) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "current directory was null");
            } else {
                File parent = currentDir.getParentFile();
                if (null != parent) {
                    return f.equals(parent);
                }
            }
        }
        return false;
    }
}
